/*
 * Rotates points about an axis through a chosen center using a unit quaternion. The axis is
 * normalized. setAngle converts degrees to radians and stores cos(θ/2) in a and axis·sin(θ/2) in
 * b, c and d. rotate shifts the point relative to the center, computes q·p·q*, and shifts the
 * result back. setAxis changes only the axis, so setAngle must follow it before the new axis
 * affects rotation.
 */
package net.dalmedex.math;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/*
Usage:
Quat q = new Quat(new Vector3f(1f,0f,0f), 90f);
Point3f rotatedPoint = q.rotate(new Point3f(0f,1f,0f));
System.err.println("Rotated point = " + rotatedPoint);

Would give 0.000000, 0.000000, 1.000000
 */
public class Quat {

    private float a;
    private float b;
    private float c;
    private float d;
    private float angle = 0f;
    private Vector3f axis = new Vector3f();
    private Point3f centerOfRotation = new Point3f();

    public Quat(Vector3f axis, float angleDegrees) {
        this.axis = (Vector3f) axis.clone();
        this.axis.normalize();
        setAngle(angleDegrees);
    }

    /**
     * Keeps the passed center object itself, so later setCenterOfRotation calls write into the
     * caller's point.
     */
    public Quat(Vector3f axis, float angleDegrees, Point3f centerOfRotation) {
        this.axis = (Vector3f) axis.clone();
        this.axis.normalize();
        setAngle(angleDegrees);
        this.centerOfRotation = centerOfRotation;
    }

    public void setAxis(float axisX, float axisY, float axisZ) {
        this.axis.x = axisX;
        this.axis.y = axisY;
        this.axis.z = axisZ;
        this.axis.normalize();
    }
    
    public void setCenterOfRotation(Point3f center)
    {
        // Null is ignored and the current center is kept.
        if (center == null)
            return;
        this.centerOfRotation.x = center.x;
        this.centerOfRotation.y = center.y;
        this.centerOfRotation.z = center.z;
    }

    public void setAngle(float angle) {
        this.angle = (float) Math.toRadians(angle);
        // For example, 180° about z gives a ≈ 0 and d = 1.
        float sinPart = (float) Math.sin((this.angle / 2f));
        float cosPart = (float) Math.cos((this.angle / 2f));

        this.a = cosPart;
        this.b = axis.x * sinPart;
        this.c = axis.y * sinPart;
        this.d = axis.z * sinPart;

    }

    public Point3f rotate(Point3f pointToRotate) {
        Point3f pointToRotateFinal = (Point3f) pointToRotate.clone();        
        //Translate the point so we can use our center of rotation
        pointToRotateFinal.sub(centerOfRotation);
        float[] thisQuat = new float[]{a, b, c, d};
        float[] conjugate = new float[]{a, -b, -c, -d};
        // For a unit quaternion the point's scalar part passes through unchanged, so only
        // components 1 to 3 are read back.
        float[] point = new float[]{1, pointToRotateFinal.x, pointToRotateFinal.y, pointToRotateFinal.z};
        float[] res = mulQuats(thisQuat, point);
        float[] retPoint = mulQuats(res, conjugate);
        Point3f rotatedPoint = new Point3f(retPoint[1], retPoint[2], retPoint[3]);
        //Translate rotated point back to where it belongs
        rotatedPoint.add(centerOfRotation);
        return rotatedPoint;
    }

    /**
     * Hamilton product with arrays ordered w, x, y, z. Argument order matters because quaternion
     * multiplication does not commute.
     */
    public float[] mulQuats(float[] quat1, float[] quat2) {

        float w1 = quat1[0];
        float x1 = quat1[1];
        float y1 = quat1[2];
        float z1 = quat1[3];
        float w2 = quat2[0];
        float x2 = quat2[1];
        float y2 = quat2[2];
        float z2 = quat2[3];

        float w, x, y, z;

        w = w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2;
        x = w1 * x2 + w2 * x1 + y1 * z2 - z1 * y2;
        y = w1 * y2 + y1 * w2 + z1 * x2 - x1 * z2;
        z = w1 * z2 + z1 * w2 + x1 * y2 - y1 * x2;

        return new float[]{w, x, y, z};
    }
}
