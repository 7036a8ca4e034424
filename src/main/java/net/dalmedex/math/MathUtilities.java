/*
 * Static geometry helpers used by rendering code. They cover tolerance comparisons of floats,
 * points and vectors; bounding boxes built from point collections or flat xyz arrays; triangle
 * area and point-in-triangle tests; slab-based ray/box tests in float and double precision that
 * report through the mutable FloatObj/DoubleObj holders; separating-axis overlap built on
 * point-to-line projection; power-of-two rounding; plane-projection angle helpers that chain into
 * a rotation matrix built from an axis; and a ray/face test against AoGeometry that reads per-face
 * data precomputed in AoShadingData. pointInTriangle writes its edge vectors into the public
 * static fields v1 and v2, and a static initializer fills the shared identity matrix before
 * isIdentity can compare against it.
 */
package net.dalmedex.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import net.dalmedex.render.baking.ao.AoGeometry;
import net.dalmedex.render.baking.ao.AoShadingData;

/**
 * All methods here are static; the only instance state belongs to the nested holder classes.
 */
public class MathUtilities 
{
    /**
     * Each axis is checked on its own, so this is a box test rather than a Euclidean distance
     * test. For example, (1,2,3) and (1.005,2,3) with tolerance 0.01 match.
     */
    public static boolean isSamePoint(Point3f p1, Point3f p2, float tolerance)
    {
        return(isSameFloat(p1.x,p2.x,tolerance) &&
               isSameFloat(p1.y,p2.y,tolerance) &&
               isSameFloat(p1.z,p2.z,tolerance));
    }

    /**
     * The same test on points given as {x, y, z} arrays.
     */
    public static boolean isSamePoint(float[] p1, float[] p2, float tolerance)
    {
        // Only the first three elements of each array are read, so each array needs at least
        // three.
        return(isSameFloat(p1[0],p2[0],tolerance) &&
               isSameFloat(p1[1],p2[1],tolerance) &&
               isSameFloat(p1[2],p2[2],tolerance));
    }
    

    /**
     * The bound is inclusive, so a tolerance of 0 requires exact equality. If either input is NaN,
     * dif is NaN, both comparisons are false, and the result is false.
     */
    public static boolean isSameFloat(float f1, float f2, float tolerance)
    {
        float dif = f1 - f2;
        if (dif < 0) dif = -dif;
        return dif <= tolerance;
    }
 

    /**
     * Each component is computed as start + (end - start) / 2 into a new point, leaving both
     * inputs untouched. For example, (0,0,0) and (4,2,-2) give (2,1,-1).
     */
    public static Point3f calculateMidpoint(Point3f startPoint, Point3f endPoint)
    {
        float x = ((endPoint.x - startPoint.x)/2.0f + startPoint.x);
        float y = ((endPoint.y - startPoint.y)/2.0f + startPoint.y);
        float z = ((endPoint.z - startPoint.z)/2.0f + startPoint.z);
        return (new Point3f(x, y, z));
    }
    

    /**
     * Uses the same per-component inclusive test as isSamePoint.
     */
    public static boolean isSameVector3f(Vector3f v1, Vector3f v2, float tolerance)
    {
        return(isSameFloat(v1.x,v2.x,tolerance) &&
               isSameFloat(v1.y,v2.y,tolerance) &&
               isSameFloat(v1.z,v2.z,tolerance));
    }
    
    /**
     * Calculates the axis aligned bounding rectangle in the XY plane
     * @param pointCloud Collection of Point3f objects
     * @return The array of two points that define the rectangle's opposite corners
     */
    public static Point3f[] calcAxisAlignedBoundingRectXY(Collection<Point3f> pointCloud)
    {
        // The infinite seeds let the first point replace both the minimum and the maximum on each
        // axis.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        if (pointCloud.size() != 0)
        {
            for (Iterator<Point3f> iterator = pointCloud.iterator(); iterator.hasNext(); )
            {
                Point3f currPoint = iterator.next();
                if (currPoint.x < minX) minX = currPoint.x;
                if (currPoint.y < minY) minY = currPoint.y;
                if (currPoint.x > maxX) maxX = currPoint.x;
                if (currPoint.y > maxY) maxY = currPoint.y;
            }
            // Both corners get z = 0, so the z values of the input points never affect the result.
            Point3f[] result = {new Point3f(minX, minY, 0),
                               new Point3f(maxX, maxY, 0)};
            return result;
        }

        // An empty collection yields two origin points rather than the infinite seeds.
        Point3f[] result = {new Point3f(0,0,0),
                           new Point3f(0,0,0)};
        return result;
    }
    


    /**
     * This is the 3D form of calcAxisAlignedBoundingRectXY. It returns {min corner, max corner},
     * or two origin points for an empty collection.
     */
    public static Point3f[] calcAABBXYZ(Collection<Point3f> pointCloud)
    {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        if (pointCloud.size() != 0)
        {
            for (Iterator<Point3f> iterator = pointCloud.iterator(); iterator.hasNext(); )
            {
                Point3f currPoint = iterator.next();
                if (currPoint.x < minX) minX = currPoint.x;
                if (currPoint.y < minY) minY = currPoint.y;
                if (currPoint.x > maxX) maxX = currPoint.x;
                if (currPoint.y > maxY) maxY = currPoint.y;
                if (currPoint.z > maxZ) maxZ = currPoint.z;
                if (currPoint.z < minZ) minZ = currPoint.z;
            }
            Point3f[] result = {new Point3f(minX, minY, minZ),
                               new Point3f(maxX, maxY, maxZ)};
            return result;
        }

        Point3f[] result = {new Point3f(0,0,0),
                           new Point3f(0,0,0)};
        return result;
    }
    

    /**
     * The array is read as consecutive x,y,z triples, so its length must be a multiple of three;
     * otherwise reading i+1 or i+2 at the last step runs past the end and throws. For example,
     * {0,5,1, 2,-1,3} gives min (0,-1,1) and max (2,5,3).
     */
    public static Point3f[] calcAABBXYZ(float[] arrayPoints)
    {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        if (arrayPoints.length > 0)
        {
            for (int i=0; i < arrayPoints.length; i += 3)
            {
                if (arrayPoints[i] < minX) minX = arrayPoints[i];
                if ((arrayPoints[i+1] < minY)) minY = arrayPoints[i+1];
                if (arrayPoints[i] > maxX) maxX = arrayPoints[i];
                if (arrayPoints[i+1] > maxY) maxY = arrayPoints[i+1];
                if (arrayPoints[i+2] > maxZ) maxZ = arrayPoints[i+2];
                if (arrayPoints[i+2] < minZ) minZ = arrayPoints[i+2];
            }
        
            Point3f[] result = {new Point3f(minX, minY, minZ),
                               new Point3f(maxX, maxY, maxZ)};
            return result;
        }

        Point3f[] result = {new Point3f(0,0,0),
                           new Point3f(0,0,0)};
        return result;
    }


   /**
     * Returns the area of the triangle defined by the three points,
     * computed from the determinants of its projections onto the
     * YZ, ZX and XY planes.
     */
    public static float getTriangleArea(Point3f p1, Point3f p2, Point3f p3)
    {
        // Each determinant below equals twice the signed area of the triangle's shadow on one
        // coordinate plane. Together the three are the components of the cross product (p2-p1) x
        // (p3-p1).
        Matrix3f mat1 = new Matrix3f();
        Matrix3f mat2 = new Matrix3f();
        Matrix3f mat3 = new Matrix3f();

        mat1.setRow(0, p1.y, p1.z, 1);
        mat1.setRow(1, p2.y, p2.z, 1);
        mat1.setRow(2, p3.y, p3.z, 1);

        mat2.setRow(0, p1.z, p1.x, 1);        
        mat2.setRow(1, p2.z, p2.x, 1);
        mat2.setRow(2, p3.z, p3.x, 1);

        mat3.setRow(0, p1.x, p1.y, 1);        
        mat3.setRow(1, p2.x, p2.y, 1);
        mat3.setRow(2, p3.x, p3.y, 1);
        
        // Half the length of that cross product is the area. For example, (0,0,0), (1,0,0),
        // (0,1,0) give determinants 0, 0 and 1, so the area is 0.5. Collinear points give 0.
        return (float)(0.5*Math.sqrt(
                               Math.pow(mat1.determinant(),2) +
                               Math.pow(mat2.determinant(),2) +
                               Math.pow(mat3.determinant(),2)));
    }
    

   /**
     * Computes if a given point lies inside the provided
     * triangle, using barycentric coordinates.
     *
     * The point p is tested to lie within the triangle
     * defined by the points vertA, vertB, vertC
     *
     * Returns true if point is inside; false if outside
     */
    public static Vector3f v1 = new Vector3f();
    /**
     * Scratch edge vector C - A, shared with v1 (B - A). After a call, both hold the edges of the
     * last triangle tested.
     */
    public static Vector3f v2 = new Vector3f();

    /**
     * Solves w = s*(B-A) + t*(C-A) through the dot-product normal equations, where w = p - A.
     * Because only dot products with the edges are used, a point off the triangle's plane is
     * judged by its projection onto that plane. For A=(0,0,0), B=(1,0,0), C=(0,1,0) and
     * p=(0.25,0.25,0): denom is -1, s and t are 0.25, and s+t = 0.5, so p is inside.
     */
    public static boolean pointInTriangle(Point3f p,
                                        Point3f vertA, Point3f vertB, Point3f vertC)
    {
        float w_x = p.x - vertA.x;
        float w_y = p.y - vertA.y;
        float w_z = p.z - vertA.z;

        v1.x = vertB.x - vertA.x;
        v1.y = vertB.y - vertA.y;
        v1.z = vertB.z - vertA.z;

        v2.x = vertC.x - vertA.x;
        v2.y = vertC.y - vertA.y;
        v2.z = vertC.z - vertA.z;
        
        float vec1_vec1 = v1.dot(v1);
        float vec1_vec2 = v1.dot(v2);
        float vec2_vec2 = v2.dot(v2);
        // For collinear vertices denom is 0, so the inverse is infinite. s then becomes infinite
        // or NaN, fails the range test, and the method returns false.
        float denom     = vec1_vec2*vec1_vec2 - vec1_vec1*vec2_vec2;
        float vecs_denom_inv = 1.0f/denom;

        float w_dot_vec2 = w_x*v2.x + w_y*v2.y + w_z*v2.z;
        float w_dot_vec1 = w_x*v1.x + w_y*v1.y + w_z*v1.z;
        float s        = vec1_vec2*w_dot_vec2 - vec2_vec2*w_dot_vec1;
        s = (s * vecs_denom_inv);

        // Edges and vertices count as inside because all bounds are inclusive.
        if (s >= 0 && s <= 1)
        {
            float t = vec1_vec2*w_dot_vec1 - vec1_vec1*w_dot_vec2;
            t = (t * vecs_denom_inv);

            if (t >= 0 && s + t <= 1)
            {
                return true;
            }
        }
        return false;
    }


    /** Mutable holder for a double, used to return tNear and tFar values. */
    public static class DoubleObj
    {
        /**
         * Callers pass these holders in and read d after the intersection call returns.
         */
        public DoubleObj(double _d) {d = _d;}
        public DoubleObj() {d =0;}
        public double d;
    }
    

    /** Calculates intersection between ray and bounding box in double precision.
      * Returns 1 if the box is not intersected.
      * Returns 2 if ray origin is inside the box and forceGetNearFar is false;
      * tNear and tFar are then left at -infinity and +infinity.
      * Returns 3 if the box is intersected; tNear and tFar are filled in.
      */
    public static int intersectBBprecise(Vector3d dir, Vector3d dir_inv,
                                  Point3d origin, double distance,
                                  double[] minbb, double[] maxbb,
                                  DoubleObj tNearObj, DoubleObj tFarObj,
                                  boolean forceGetNearFar)
    {
        // Uses the slab method. [tNear, tFar] is the range of ray parameters that lies inside
        // every slab checked so far, and each axis can only narrow it. dir_inv must hold the
        // per-axis reciprocals of dir; they are used only on axes where |dir| is at least epsilon.
        // For example, origin (-5,0.5,0.5), dir (1,0,0) and box [0,1]^3 give tNear 5 and tFar 6 on
        // X; Y and Z are parallel with the origin inside, so the method returns 3.
        final double epsilon = 1e-6;

        double tNear = Double.NEGATIVE_INFINITY;
        double tFar  = Double.POSITIVE_INFINITY;

        // The holders are written first so that every early return leaves defined values in them.
        tNearObj.d = tNear;
        tFarObj.d  = tFar;        

        // Bounds are inclusive, so an origin lying on a face counts as inside. These flags also
        // decide the parallel-axis cases below.
        boolean insideX = origin.x >= minbb[0] && origin.x <= maxbb[0];
        boolean insideY = origin.y >= minbb[1] && origin.y <= maxbb[1];
        boolean insideZ = origin.z >= minbb[2] && origin.z <= maxbb[2];

        // With forceGetNearFar set, an inside origin goes through the slab steps instead and
        // returns 3 with a negative tNear.
        if ((!forceGetNearFar) && insideX && insideY && insideZ)
        {
            return 2;
        }

        double t1,t2;
        double a_dir_x = dir.x;
        if (a_dir_x < 0) {a_dir_x = -a_dir_x;}

        // A ray nearly parallel to this axis never crosses its two planes. It can hit the box only
        // if the origin already lies between them, and the interval is left unchanged.
        if (a_dir_x < epsilon)
        {
            if (!insideX)
            {
                // Ray is parallel to the two planes, and outside, return that info
                return 1;
            }
        }
        else
        {
            t1 = (minbb[0] - origin.x)*dir_inv.x;
            t2 = (maxbb[0] - origin.x)*dir_inv.x;

            // A negative direction component makes the max plane the entry plane, so the two
            // parameters are swapped to keep t1 <= t2.
            if (t1 > t2) {double ttemp=t1; t1=t2; t2=ttemp;}
            
            if (t1 > tNear) {tNear = t1;}
            if (t2 < tFar)  {tFar  = t2;}

            // An empty interval means the slabs do not share any part of the ray, so the box is
            // missed.
            if (tNear > tFar)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }

            // The whole interval lies behind the origin, so the box is behind the ray.
            if (tFar < 0)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }
        }

        double a_dir_y = dir.y;
        if (a_dir_y < 0) { a_dir_y = -a_dir_y;};

        if (a_dir_y < epsilon)
        {
            if (!insideY)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }
        }
        else
        {
            t1 = (minbb[1] - origin.y)*dir_inv.y;
            t2 = (maxbb[1] - origin.y)*dir_inv.y;

            if (t1 > t2) {double ttemp=t1; t1=t2; t2=ttemp;}
            
            if (t1 > tNear){tNear = t1;}
            if (t2 < tFar) {tFar  = t2;}

            if (tNear > tFar)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }

            if (tFar < 0)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }
        }

        double a_dir_z = dir.z;
        if (a_dir_z < 0) {a_dir_z = -a_dir_z;}

        if (a_dir_z < epsilon)
        {
            if (!insideZ)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }
        }
        else
        {
            t1 = (minbb[2] - origin.z)*dir_inv.z;
            t2 = (maxbb[2] - origin.z)*dir_inv.z;

            if (t1 > t2) { double ttemp=t1; t1=t2; t2=ttemp;}

            if (t1 > tNear) {tNear = t1;}
            if (t2 < tFar)  {tFar  = t2;}

            if (tNear > tFar)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }

            if (tFar < 0)
            {
                tNearObj.d = tNear;
                tFarObj.d  = tFar;        
                return 1;
            }
        }        
        // All three slabs left a non-empty interval with tFar >= 0. tNear may still be negative
        // when forceGetNearFar let an inside origin through.
        tNearObj.d = tNear;
        tFarObj.d  = tFar;        
        return 3;
    }

    /** Mutable holder for a float, used to return tNear and tFar values. */
    public static class FloatObj
    {
        /**
         * Float counterpart of DoubleObj, filled in by intersectBB.
         */
        public FloatObj(float _f) {f = _f;}
        public FloatObj() {f =0;}
        public float f;
    }
    
    /** Calculates intersection between ray and bounding box.
      * Returns 1 if the box is not intersected.
      * Returns 2 if ray origin is inside the box and forceGetNearFar is false;
      * tNear and tFar are then left at -infinity and +infinity.
      * Returns 3 if the box is intersected; tNear and tFar are filled in.
      */
    public static int intersectBB(Vector3f dir, Vector3f dir_inv,
                                  Point3f origin, float distance,
                                  float[] minbb, float[] maxbb,
                                  FloatObj tNearObj, FloatObj tFarObj,
                                  boolean forceGetNearFar)
    {
        // Runs the same steps and return codes as intersectBBprecise, but on floats. The double
        // epsilon is compared against float magnitudes promoted to double.
        final double epsilon = 1e-6;

        float tNear = Float.NEGATIVE_INFINITY;
        float tFar  = Float.POSITIVE_INFINITY;

        tNearObj.f = tNear;
        tFarObj.f  = tFar;        

        boolean insideX = origin.x >= minbb[0] && origin.x <= maxbb[0];
        boolean insideY = origin.y >= minbb[1] && origin.y <= maxbb[1];
        boolean insideZ = origin.z >= minbb[2] && origin.z <= maxbb[2];

        if ((!forceGetNearFar) && insideX && insideY && insideZ)
        {
            return 2;
        }

        float t1,t2;
        float a_dir_x = dir.x;
        if (a_dir_x < 0) {a_dir_x = -a_dir_x;}

        // Same parallel-axis rule as in the double version: the ray hits only if the origin is
        // already inside this slab.
        if (a_dir_x < epsilon)
        {
            if (!insideX)
            {
                // Ray is parallel to the two planes, and outside, return that info
                return 1;
            }
        }
        else
        {
            t1 = (minbb[0] - origin.x)*dir_inv.x;
            t2 = (maxbb[0] - origin.x)*dir_inv.x;

            // Swapped so that t1 is the entry parameter on this axis.
            if (t1 > t2) {float ttemp=t1; t1=t2; t2=ttemp;}
            
            if (t1 > tNear) {tNear = t1;}
            if (t2 < tFar)  {tFar  = t2;}

            // Once the interval is empty, no later axis can reopen it, so the method stops here.
            if (tNear > tFar)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }

            if (tFar < 0)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }
        }

        float a_dir_y = dir.y;
        if (a_dir_y < 0) { a_dir_y = -a_dir_y;};

        if (a_dir_y < epsilon)
        {
            if (!insideY)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }
        }
        else
        {
            t1 = (minbb[1] - origin.y)*dir_inv.y;
            t2 = (maxbb[1] - origin.y)*dir_inv.y;

            if (t1 > t2) {float ttemp=t1; t1=t2; t2=ttemp;}
            
            if (t1 > tNear){tNear = t1;}
            if (t2 < tFar) {tFar  = t2;}

            if (tNear > tFar)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }

            if (tFar < 0)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }
        }

        float a_dir_z = dir.z;
        if (a_dir_z < 0) {a_dir_z = -a_dir_z;}

        if (a_dir_z < epsilon)
        {
            if (!insideZ)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }
        }
        else
        {
            t1 = (minbb[2] - origin.z)*dir_inv.z;
            t2 = (maxbb[2] - origin.z)*dir_inv.z;

            if (t1 > t2) { float ttemp=t1; t1=t2; t2=ttemp;}

            if (t1 > tNear) {tNear = t1;}
            if (t2 < tFar)  {tFar  = t2;}

            if (tNear > tFar)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }

            if (tFar < 0)
            {
                tNearObj.f = tNear;
                tFarObj.f  = tFar;        
                return 1;
            }
        }        
        // On a hit, tNear is the entry parameter and tFar is the exit parameter.
        tNearObj.f = tNear;
        tFarObj.f  = tFar;        
        return 3;
    }

    /**
     * Big-endian: the most significant byte comes first. For example, 0x01020304 gives {1,2,3,4}
     * and -1 gives four bytes of -1. The cast keeps only the low eight bits, so >>> and >> would
     * give the same bytes here.
     */
    public static final byte[] intToByteArray(int value) 
    {
        return new byte[] 
        {
                    (byte)(value >>> 24),
                    (byte)(value >>> 16),
                    (byte)(value >>> 8),
                    (byte)value};
    }    
    

   /**
    * Each int becomes four consecutive big-endian bytes in input order, so the output length is
    * 4n; an empty array gives an empty result.
    */
   public static byte[] intArrayToByteArray(int[] intArray)
   {
       byte[] byteArray = new byte[intArray.length * 4];
       int byteIndex = 0;
       for (int i=0; i<intArray.length; i++)
       {
           byte[] intBytes = MathUtilities.intToByteArray(intArray[i]);
           byteArray[byteIndex++] = intBytes[0];
           byteArray[byteIndex++] = intBytes[1];
           byteArray[byteIndex++] = intBytes[2];
           byteArray[byteIndex++] = intBytes[3];
       }
       return byteArray;
   }

    /** Converts array of ABBmin, ABBmax in {xmin, ymin, zmin.. etc} format
     * to two Point3f objects in a simple array datatype with indecies
     * 0 = Point3f(xmin, ymin, zmin)
     * 1 = Point3f(xmax, ymax, zmax);
     */
    public static Point3f[] getAABBP3f(float[] AABB)
    {
        // Reads six elements, min xyz then max xyz, so AABB must have at least six.
        Point3f[] p3fArray = new Point3f[2];
        p3fArray[0] = new Point3f(AABB[0], AABB[1], AABB[2]);
        p3fArray[1] = new Point3f(AABB[3], AABB[4], AABB[5]);
        return p3fArray;
    }
    

    /**
     * Projects anyPoint onto the infinite line through startPoint and endPoint. u =
     * (P3-P1)·(P2-P1) / |P2-P1|^2 is not clamped, so the result can lie beyond either end. For
     * example, (0,0,0), (2,0,0) and (1,5,0) give u = 0.5 and the point (1,0,0). If the two line
     * points coincide, u is 0/0 and the result is NaN.
     */
    public static Point3f calculatePointNormalProjection3D(Point3f startPoint, Point3f endPoint, Point3f anyPoint)
    {
        // equation is
        // x = x1 + u*(x2 - x1), y = y1 + u*(y2 - y1), z = z1 + u*(z2 - z1)

        Point3f p1 = startPoint;
        Point3f p2 = endPoint;

        float x1 = p1.x;
        float y1 = p1.y;
        float z1 = p1.z;
        float x2 = p2.x;
        float y2 = p2.y;
        float z2 = p2.z;
        float x3 = anyPoint.x;
        float y3 = anyPoint.y;
        float z3 = anyPoint.z;

        //reworking the equation gives:
        float u = ((x3 - x1)*(x2 - x1) + (y3 - y1)*(y2 - y1) + (z3 - z1)*(z2 - z1))/
                ((float)( Math.pow((x2 - x1),2) + 
                          Math.pow((y2 - y1),2) + 
                          Math.pow((z2 - z1),2))
                );
                
        Point3f calcPoint = new Point3f(x1 + u*(x2 - x1), y1 + u*(y2 - y1), z1 + u*(z2 - z1));
        return calcPoint;
    }


    /** Method to determine if two vertex lists overlap when projected
     *  onto each of the given axes. Projection axes are defined as (point1, point2) pairs
     */
    public static boolean geometriesIntersect(ArrayList<Point3f> g1, ArrayList<Point3f> g2, ArrayList<Point3f> projectionAxes)
    {
        //foreach axis
        for (int i = 0; i < projectionAxes.size(); i+=2) {

            //get projection axis
            Point3f axisP1 = projectionAxes.get(i);
            Point3f axisP2 = projectionAxes.get(i+1);

            // Only the line through the two axis points matters for projection; the direction
            // vector is used only to place referencePt.
            Vector3f direction = new Vector3f(axisP1.x - axisP2.x, axisP1.y - axisP2.y, axisP1.z - axisP2.z);
            direction.normalize();
            // Projected points are ordered by their distance to this point, which lies one million
            // units from the world origin along the axis direction. The nearest and farthest
            // projections become the ends of each geometry's segment.
            Point3f referencePt = new Point3f(
                    1000000 * direction.x,
                    1000000 * direction.y,
                    1000000 * direction.z);

            Point3f g1Min = null;
            Point3f g1Max = null;
            Point3f g2Min = null;
            Point3f g2Max = null;
            float distance;
            float minDist = Float.MAX_VALUE;
            // maxDist starts at 0, so a projection at distance exactly 0 would never be recorded
            // as the maximum.
            float maxDist = 0;

            //foreach vertex in g1, project onto the axis and track the extremes
            for (Point3f currG1Pt : g1) {
                Point3f projectionPt = calculatePointNormalProjection3D(axisP1, axisP2, currG1Pt);
                distance = referencePt.distance(projectionPt);

                if (distance < minDist) {
                    g1Min = (Point3f) projectionPt.clone();
                    minDist = distance;
                }

                if (distance > maxDist) {
                    g1Max = (Point3f) projectionPt.clone();
                    maxDist = distance;
                }
            }

            // Both trackers are reset so that g2's extremes are found independently of g1's.
            minDist = Float.MAX_VALUE;
            maxDist = 0;

            //foreach vertex in g2, project onto the axis and track the extremes
            for (Point3f currG2Pt : g2) {
                Point3f projectionPt = calculatePointNormalProjection3D(axisP1, axisP2, currG2Pt);
                distance = referencePt.distance(projectionPt);

                if (distance < minDist) {
                    g2Min = (Point3f)projectionPt.clone();
                    minDist = distance;
                }

                if (distance > maxDist) {
                    g2Max = (Point3f)projectionPt.clone();
                    maxDist = distance;
                }
            }

            //if the projected g1 and g2 segments don't overlap on this axis, the geometries don't intersect
            if (!lineSegmentsOverlap(g1Min, g1Max, g2Min, g2Max)) {
                // Separating-axis rule: one axis with disjoint projections is enough to prove
                // there is no intersection, so the remaining axes are skipped.
                return false;
            }
        }

        return true;
    }

    /**
     * For collinear points, a point X lies on segment AB exactly when |XA| + |XB| = |AB|. The
     * method returns false only if none of the four endpoints lies on the other segment within the
     * absolute tolerance of 0.002. Containment and partial overlap each put at least one endpoint
     * on the other segment. For example, segments [0,1] and [2,3] on the x axis give sums 5, 3, 3
     * and 5, all above 1.002, so the result is false.
     */
    public static boolean lineSegmentsOverlap(Point3f p1, Point3f p2, Point3f p3, Point3f p4)
    {
        float tolerance = 0.002f;

        float p1p2 = p1.distance(p2);
        float p3p4 = p3.distance(p4);

        float p1p3 = p1.distance(p3);
        float p1p4 = p1.distance(p4);
        float p2p3 = p2.distance(p3);
        float p2p4 = p2.distance(p4);

        //if there is no overlap with this dimension than return false
        if ((p1p3 + p1p4 > (p3p4 + tolerance)) &&
            (p2p3 + p2p4 > (p3p4 + tolerance)) &&
            (p1p3 + p2p3 > (p1p2 + tolerance)) &&
            ((p1p4 + p2p4) > (p1p2 + tolerance))) {

            return false;
        } else {
            return true;
        }
    }
    
    /** Simple check for power of two
     * 
     * @param integer Integer to check.
     * @return True if power of two.
     *          False if not power of two.
     */
    public static boolean isPowerOfTwo(int integer)
    {
        boolean rv = false;
        if (integer > 0)
        {
            // x & (x-1) clears the lowest set bit, so the result is zero only when a single bit is
            // set. For example, 8 & 7 = 0, but 12 & 11 = 8. Zero and negative values, including
            // Integer.MIN_VALUE, are rejected by the check above.
            if ((integer & (integer-1)) == 0)
            {
                rv = true;
            }
        }
        return rv;
    }
    

    /**
     * Non-positive input returns 1 without applying the max clamp. Positive input is clamped to
     * max at the end, and max itself need not be a power of two.
     */
    public static int nearestPowerOfTwo(int integer, int max, boolean roundUpOnly)
    {
        int rv = 1;
        if (integer > 0)
        {
            // Get most significant bit
            int mostSignificantBit = 0;
            // Scans from the top bit downward, so the first set bit found is the highest one.
            for (int i=31; i>=0; i--)
            {
                if (((integer >> i)&1) == 1)
                {
                    mostSignificantBit = i;
                    break;
                }
            }

            if (mostSignificantBit > 30)
            {
                rv = max;
            }
            else if (mostSignificantBit > 0)
            {
                // Returns twice the highest set bit; for example, 5 gives 8.
                if (roundUpOnly)
                {
                    rv = (1 << (mostSignificantBit+1));
                }
                else
                {
                    int lowerPowerOfTwo  = (1 << mostSignificantBit);
                    int higherPowerOfTwo = (1 << (mostSignificantBit+1));

                    // Ties go to the higher power because the test is strict. For example, 5 gives
                    // 4 (distances 1 versus 3), while 6 gives 8 (distances 2 and 2).
                    if (Math.abs(lowerPowerOfTwo - integer) < Math.abs(higherPowerOfTwo - integer))
                    {
                        rv = lowerPowerOfTwo;
                    }
                    else
                    {
                        rv = higherPowerOfTwo;
                    }
                }
            }
            else
            {
                // A value of 1 (highest bit 0) takes this branch and yields 2.
                rv = (1 << (mostSignificantBit+1));
            }

            if (rv > max)
            {
                rv = max;
            }
        }
        return rv;
    }
    
    public enum ProjectionPlane{XZ_PLANE, YZ_PLANE, XY_PLANE};

    /**
     * Matrix4f's no-argument constructor gives a zero matrix, so the static block below must set
     * the diagonal before isIdentity can rely on this field.
     */
    private static Matrix4f identity = new Matrix4f();
    private static final double EXTREMELY_LONG_TRIANGLES_EPSILON = 1e-05;
    
    static
    {
        identity.setIdentity();
    }

    /**
     * Matrix4f.equals compares all sixteen elements exactly, so any rounding error makes the
     * result false.
     */
    public static boolean isIdentity(Matrix4f matrix)
    {
        boolean rv = false;
        if (matrix.equals(identity))
        {
            rv = true;
        }
        return rv;
    }

    /**
     * The plane is given as {a,b,c,d} with ax+by+cz+d = 0. The result is a true distance only when
     * (a,b,c) has unit length; otherwise it is scaled by that length. For example, {0,0,1,-2} and
     * point (5,5,5) give 3.
     */
    public static float distanceBetweenPointAndPlane(float[] plane, float[] point)
    {
        return Math.abs(plane[0]*point[0] + plane[1]*point[1] + plane[2]*point[2] + plane[3]);
    }

    /**
     * Zeroes the component along the chosen plane's normal, then normalizes what remains. If every
     * remaining component is within 0.0001 of zero, dest keeps those tiny unnormalized values and
     * the method returns false.
     */
    public static boolean projectVectorToPlane( ProjectionPlane plane, Vector3f source, Vector3f dest)
    {
        // Copy contents of source vector to dest vector on appropriate
        // components, then calc normalize.

        boolean nonZero = true;

        switch(plane)
        {
        case XZ_PLANE:
            dest.x = source.x;
            dest.y = 0;
            dest.z = source.z;
            break;

        case YZ_PLANE:
            dest.x = 0;
            dest.y = source.y;
            dest.z = source.z;
            break;

        case XY_PLANE:
            dest.x = source.x;
            dest.y = source.y;
            dest.z = 0;
            break;
        }

        if (Math.abs(dest.x) > 0.0001f || 
            Math.abs(dest.y) > 0.0001f ||
            Math.abs(dest.z) > 0.0001f)
        {
            dest.normalize();
            nonZero = true;
        }
        else
        {
            nonZero = false;
        }

        return(nonZero);
    }

    /**
     * Calculates the angle rotation required around a particular axis
     * given the current vector and the vector to direct it towards
     */
    public static float getAngleToRotateAboutAxis(
            ProjectionPlane plane,
            Vector3f axis,
            Vector3f vec)
    {
        // vec should be unit length, because calcAngleBetweenVectors treats the raw dot product as
        // a cosine.
        Vector3f projAxis = new Vector3f();
        boolean nonZero = MathUtilities.projectVectorToPlane(plane, axis, projAxis);
        
        float angle = 0;
        if (nonZero) 
        {
            // The acos result is always in [0, π]. The sign is then set per plane; XY_PLANE gets
            // no sign change.
            angle = MathUtilities.calcAngleBetweenVectors(vec, projAxis);
            switch(plane)
            {
                case XZ_PLANE:
                    if (projAxis.x > 0)
                    {
                        angle *= -1;
                    }
                    break;

                case YZ_PLANE:
                    if (projAxis.y < 0)
                    {
                        angle *= -1;
                    }
                    break;
            }
        } 
        else
        {
            // If the axis has no component in the plane, there is no angle to measure, so 0 is
            // returned.
            angle = 0;
        }
        return angle;
    }
        

    public static Matrix4f calcRotationToZMatrixGivenAxis(Vector3f axisParam)
    {
        // Working on a copy leaves the caller's vector unchanged when it is rotated below.
        Vector3f axis = new Vector3f(axisParam);
        Vector3f vec = new Vector3f();

        vec.x = 0;
        vec.y = 0;
        vec.z = 1;

        // Measured first in the YZ plane, giving a rotation about X. For example, axis (0,1,0)
        // gives π/2, which rotates it to (0,0,1).
        float angleX = MathUtilities.getAngleToRotateAboutAxis(ProjectionPlane.YZ_PLANE, axis, vec);
        
        Matrix4f matX = new Matrix4f();
        matX.rotX(angleX);
        matX.transform(axis);
        
        // Measured on the already X-rotated axis. For the (0,1,0) example this angle is 0, and for
        // (1,0,0) it is -π/2.
        float angleY = MathUtilities.getAngleToRotateAboutAxis(ProjectionPlane.XZ_PLANE, axis, vec);
        Matrix4f matY = new Matrix4f();
        matY.rotY(angleY);

        Matrix4f mat = new Matrix4f();
        mat.setIdentity();
        // Composing as I·matY·matX means a transformed vector gets the X rotation first and then
        // the Y rotation, matching the order in which the angles were found.
        mat.mul(matY);
        mat.mul(matX);
        
        return mat;
    }
    
    /**
     * result is overwritten even on the early exit, so it always starts as a copy of startVector.
     * toUnitSpace and invToUnitSpace must be inverses of each other, so that the rotation about Z
     * by percent*totalAngle is applied in unit space and then mapped back. For example, percent
     * 0.5 with totalAngle π/2 rotates by π/4.
     */
    public static void calcInterpolatedVector(Vector3f startVector, Matrix4f toUnitSpace, Matrix4f invToUnitSpace, float totalAngle, float percent, Vector3f result)
    {
        result.x = startVector.x;
        result.y = startVector.y;
        result.z = startVector.z;
        
        if (Math.abs(totalAngle) < 0.0001f)
        {
            return;
        }
        float curAngle = percent*totalAngle;
        Matrix4f mat = new Matrix4f();
        mat.rotZ(curAngle);

        // Matrix4f.transform on a Vector3f uses only the upper 3x3 part, so any translation in
        // these matrices is ignored.
        toUnitSpace.transform(result);
        mat.transform(result);
        invToUnitSpace.transform(result);
    }

    public static float calcAngleBetweenVectors(Vector3f v1, Vector3f v2)
    {
        float cos_ang = v1.dot(v2);

        // With unit inputs, float rounding can push the dot product slightly past ±1, where acos
        // returns NaN; clamping prevents that. With non-unit inputs the clamped value is not a
        // cosine.
        if (cos_ang > 1) {cos_ang = 1;}
        else if (cos_ang < -1) {cos_ang = -1;}

        float totalAngle = (float)Math.acos(cos_ang);
        return totalAngle;
    }

    public static float calcAngleBetweenVectors(Vector2f v1, Vector2f v2)
    {
        float cos_ang = v1.dot(v2);

        if (cos_ang > 1) {cos_ang = 1;}
        else if (cos_ang < -1) {cos_ang = -1;}

        float totalAngle = (float)Math.acos(cos_ang);
        return totalAngle;
    }
    

    /**
     * Writes a unit axis perpendicular to both input vectors into axis.
     */
    public static void calcAxisBetweenVectors(Vector3f startUp,
                                               Vector3f destUp,
                                               Vector3f axis)
    {
        float dot_r = startUp.dot(destUp);

        // When the dot product reaches ±1, the cross product is zero and normalizing it would give
        // NaN. Only a dot product of exactly ±1 or beyond in float takes this branch.
        if (dot_r >= 1.0 || dot_r <= -1.0)
        {
            // Vectors are parallel; cross startUp with a perturbed
            // copy of itself to get a perpendicular axis.
            Vector3f v = new Vector3f();
            v.x = startUp.x;
            v.y = startUp.y;
            v.z = startUp.z;
            // Along Z a z perturbation keeps v parallel, so x is perturbed there instead.
            if (Math.abs(startUp.z) > 0.9f) v.x += 1.0f; else v.z += 1.0f;
            v.normalize();
            axis.cross(startUp, v);
        }
        else
        {
            axis.cross(startUp, destUp);
        }
        axis.normalize();
    }

    /** Returns the number of times value can be halved before dropping
     *  below 1, i.e. floor(log2(value)) + 1 for positive values, 0 otherwise */
    public static int log2(int value)
    {
        // For example, 8 halves through 8, 4, 2, 1 and gives 4, while 7 goes through 7, 3, 1 and
        // gives 3.
        int count = 0;
        for (; value >= 1; value/=2)
        {
            count++;
        }
        return count;
    }

    public static boolean isVectorInXYPlane(Vector3f v)
    {
        boolean rv = false;
        // The thresholds are absolute, so the vector's scale matters. The zero vector is rejected
        // by the second condition.
        if (Math.abs(v.z) < 0.01f && (Math.abs(v.x) > 0.01f || Math.abs(v.y) > 0.01f))
        {
            rv = true;
        }
        return rv;
    }
    
    public static boolean isVectorInXZPlane(Vector3f v)
    {
        boolean rv = false;
        // Same rule as isVectorInXYPlane with y as the out-of-plane axis.
        if (Math.abs(v.y) < 0.01f && (Math.abs(v.x) > 0.01f || Math.abs(v.z) > 0.01f))
        {
            rv = true;
        }
        return rv;
    }
    
    /**
     * Returns 0 on a hit and 1 on a miss, the reverse of intersectBB's convention. tNearObj
     * receives the ray parameter of the plane hit whenever the facing test passes, even if the hit
     * is then rejected. For example, normal (0,0,1), dir (0,0,-1), origin (0,0,5) and a vertex at
     * z = 0 give a parameter of 5.
     */
    public static int intersectFace(AoGeometry geomObject, int f, Vector3f dir, Point3f origin, float distance,
            FloatObj tNearObj, boolean treatAsDoubleSided)
    {
        final double epsilon = 1e-05;
        final double epsilon2 = 1.00001;

        // Dot product of the face normal and the ray direction
        int f_3 = f*3;
        float[] faceNormals = geomObject.getFaceNormals();

        // Face normals, like the per-face shading vectors, are stored as three floats per face
        // starting at index f*3.
        float r = faceNormals[f_3  ]*dir.x + faceNormals[f_3+1]*dir.y + 
                  faceNormals[f_3+2]*dir.z;

        // A negative dot product means the ray meets the front of the face. Back faces are
        // accepted only when treatAsDoubleSided is set. Near-parallel rays, within epsilon, always
        // miss.
        if (r < -epsilon || (treatAsDoubleSided && r > epsilon))
        {
            float[] verts = geomObject.getCoords();
            int[]   indices = geomObject.getIndices();

            // Find the point on the plane using a vertex
            int firstVertIndex = f_3;
            // The face's first vertex index is read at indices[f*3], and each vertex takes three
            // floats in coords.
            int comp0 = indices[firstVertIndex]*3;

            float originToPlane_x = verts[comp0 + 0] - origin.x;
            float originToPlane_y = verts[comp0 + 1] - origin.y;
            float originToPlane_z = verts[comp0 + 2] - origin.z;

            // Line and plane intersect, check if intersection point
            // is in the triangle itself or is outside part of triangle.

            r = (faceNormals[f_3  ]*originToPlane_x +
                 faceNormals[f_3+1]*originToPlane_y +
                 faceNormals[f_3+2]*originToPlane_z) / r;

            tNearObj.f = r;
            // The lower bound of 0.0001 rejects hits at, or just in front of, the ray origin; the
            // upper bound limits hits to the given distance.
            if (r > 0.0001 && r <= distance)
            {
                // First test in terms of the triangle.
                float pointIntersection_x = origin.x + r*(dir.x);
                float pointIntersection_y = origin.y + r*(dir.y);
                float pointIntersection_z = origin.z + r*(dir.z);

                // w is measured from the face's first vertex. The precomputed edge vectors for
                // both triangles must start from that same vertex.
                float w_x = pointIntersection_x - verts[comp0+0];
                float w_y = pointIntersection_y - verts[comp0+1];
                float w_z = pointIntersection_z - verts[comp0+2];

                AoShadingData shadingData = geomObject.getAoShadingData();

                float w_dot_vec2 = w_x*(shadingData.vec2s[f_3  ]) + w_y*(shadingData.vec2s[f_3+1]) + w_z*(shadingData.vec2s[f_3+2]);
                float w_dot_vec1 = w_x*(shadingData.vec1s[f_3  ]) + w_y*(shadingData.vec1s[f_3+1]) + w_z*(shadingData.vec1s[f_3+2]);

                // Uses the same barycentric formulas as pointInTriangle, with per-face products
                // read from shadingData. The epsilon slack lets points on or just past an edge
                // still count as hits.
                float s = (shadingData.vec1_vec2[f]*w_dot_vec2 - shadingData.vec2_vec2[f]*w_dot_vec1);
                s = (s * shadingData.vecs_denom_inv[f]);
                if (s >= -epsilon && s <= epsilon2)
                {
                    float t = (shadingData.vec1_vec2[f]*w_dot_vec1 - shadingData.vec1_vec1[f]*w_dot_vec2);
                    t = (t * shadingData.vecs_denom_inv[f]);
                    if (t >= -epsilon && s + t <= epsilon2)
                    {
                        return 0;
                    }
                }

                // A quad is tested as a second triangle using the vec3s and vec4s edges. This runs
                // only after the first triangle has missed.
                if (shadingData.vertsPerFace==4)
                {
                    // Test the other part of the quad
                    float w_dot_vec4 = w_x*(shadingData.vec4s[f_3  ]) + w_y*(shadingData.vec4s[f_3+1]) + w_z*(shadingData.vec4s[f_3+2]);
                    float w_dot_vec3 = w_x*(shadingData.vec3s[f_3  ]) + w_y*(shadingData.vec3s[f_3+1]) + w_z*(shadingData.vec3s[f_3+2]);

                    s = (shadingData.vec3_vec4[f]*w_dot_vec4 - shadingData.vec4_vec4[f]*w_dot_vec3);
                    
                    s = (s * shadingData.vecs34_denom_inv[f]);
                    if (s >= -epsilon && s <= epsilon2)
                    {
                        float t = (shadingData.vec3_vec4[f]*w_dot_vec3 - shadingData.vec3_vec3[f]*w_dot_vec4);
                        t = (t * shadingData.vecs34_denom_inv[f]);
                        if (t >= -epsilon && s + t <= epsilon2)
                        {
                            return 0;
                        }
                    }
                }
            }
        }
        return 1;
    }
}
