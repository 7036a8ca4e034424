/*
 * Stores a plane as ax + by + cz + d = 0, by default x = 0. It is built from a normal and a point,
 * and can be scaled to a unit normal.
 */
package net.dalmedex.math;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Plane
{
    public float a = 1;
    public float b = 0;
    public float c = 0;
    public float d = 0;

    public void setCoefficients(Vector3f normal, Point3f point)
    {
        //f(x,y,z) = ax + by + cz +d
        a = normal.x;
        b = normal.y;
        c = normal.z;
        // For example, normal (0,0,1) through (0,0,5) gives d = -5, the plane z = 5.
        d = -a * point.x - b * point.y - c * point.z;
    }

    public void normalize()
    {
        float norm = a * a + b * b + c * c;
        norm = (float)Math.sqrt(norm);
        if (norm > 1E-6f)
        {
            a = a / norm;
            b = b / norm;
            c = c / norm;
            d = d / norm;
        }
    }
}
