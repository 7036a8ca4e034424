/*
 * Builds a UV-mapped sphere or hemisphere as a flat run of quads, appending four points and four
 * UVs per quad to caller-supplied lists. The body is cut into stacks along z and slices around z.
 * Each quad takes its z values from the angles of its stack's lower and upper edges, and its x and
 * y from the ring scale times the slice direction. Pole quads are shrunk toward a point rather
 * than skipped. The shorter overloads use 16 stacks, 16 slices and a span of pi/2.
 */
package net.dalmedex.icescenegraph.geometry.primitives;

import java.util.ArrayList;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

public class SphereGeneration {
	
	public static enum SphereType{SPHERE,HEMISPHERE_TOP,HEMISPHERE_BOTTOM};
	
	public static void generateSphereCoordinates(double radius, SphereType type, 
			ArrayList<Point3f> points, ArrayList<Point2f> uvs){
		generateSphereCoordinates(radius, null, type, points, uvs);
	}
	
	public static void generateSphereCoordinates(double radius, Point3f offset, SphereType type, 
			ArrayList<Point3f> points, ArrayList<Point2f> uvs){
		generateSphereCoordinates(radius,offset, 16, 16, type, Math.PI/2, points, uvs);
	}
	
	public static void generateSphereCoordinates(double radius, Point3f offset, int stacks, int slices, SphereType type, double hemisphereSpan, 
			ArrayList<Point3f> points, ArrayList<Point2f> uvs){
		// A full sphere sweeps pi from pole to pole; a hemisphere sweeps hemisphereSpan.
		double spanAngle;
		if(type == SphereType.SPHERE){
			spanAngle = Math.PI;
		}else{
			spanAngle = hemisphereSpan;
		}
		double[] z = new double[4];
		double[] x = new double[4];
		double[] y = new double[4];
		double[] u = new double[4];
		double[] v = new double[4];
		
		double zProjLower;
		double zProjUpper;
		for(int i = 0; i < stacks; i++){
			double percentLower = (double)i/(double)stacks;
			double percentUpper = (double)(i+1)/(double)stacks;
			
			// Keeps v inside 0.005 to 0.995. With 16 stacks, for example, stack 0 spans v 0.005 to
			// 0.066875.
			final double qBorder = .005;
			final double rBorder = 1-(qBorder*2);
			
			//handle texture stuff
			v[0] = percentLower*rBorder+qBorder;
			v[1] = v[0];
			v[2] = percentUpper*rBorder+qBorder;
			v[3] = v[2];
			
			//figure out z values
			if(i == 0){
				//handle top special case
				if(type == SphereType.SPHERE || type == SphereType.HEMISPHERE_BOTTOM){
					// Stack 0 starts at the -z pole for a sphere or bottom hemisphere. For a top
					// hemisphere it starts on the z=0 rim with a full-radius ring.
					z[0] = -radius;
					z[1] = -radius;
					zProjLower = 0;
				}else{
					z[0] = 0;
					z[1] = 0;
					zProjLower = 1;
				}
			}else{
				// A sphere's lower half is measured from the -z pole and the rest from +z; a
				// bottom hemisphere is always measured from -z. With 16 stacks, stack 4 is at
				// angle pi/4, giving z about -0.707r and a ring scale of about 0.707.
				if((type == SphereType.SPHERE && percentLower < .5)|| type == SphereType.HEMISPHERE_BOTTOM){
					//handle bottom xfer
					double ang = percentLower * spanAngle;
					z[0] = -radius*Math.cos(ang);
					z[1] = z[0];
					zProjLower = Math.sin(ang);
				}else{
					//handl top xfer
					double ang = spanAngle - (percentLower *  spanAngle);
					z[0] = radius*Math.cos(ang);
					z[1] = z[0];
					zProjLower = Math.sin(ang);
				}
			}
			
			//Upper half of b-spine
			if((i+1) == stacks){
				//handle bottom special case
				if(type == SphereType.SPHERE || type == SphereType.HEMISPHERE_TOP){
					// The last stack ends at the +z pole, except for a bottom hemisphere, which
					// ends on the z=0 rim.
					z[2] = radius;
					z[3] = z[2];
					zProjUpper = 0;
				}else{
					z[2] = 0;
					z[3] = 0;
					zProjUpper = 1;
				}
			}else{
				if((type == SphereType.SPHERE && percentUpper < .5)|| type == SphereType.HEMISPHERE_BOTTOM){
					double ang = percentUpper * spanAngle;
					z[2] = -radius*Math.cos(ang);
					z[3] = z[2];
					zProjUpper = Math.sin(ang);
				}else{
					double ang = spanAngle - (percentUpper *  spanAngle);
					z[2] = radius*Math.cos(ang);
					z[3] = z[2];
					zProjUpper = Math.sin(ang);
				}
			}
			
			//TODO: This only draws a circle.  Need to augment to work fo oblong
			for(int j = 0; j < slices; j++){
				double per1 = (double)j/(double)slices;
				double per2 = (double)(j+1)/(double)slices;
				// Ring points are computed only for stack edges that are not poles; pole edges are
				// filled in below.
				if(i != 0 || type == SphereType.HEMISPHERE_TOP){
					x[0] = zProjLower*radius*angToX(per1);
					x[1] = zProjLower*radius*angToX(per2);
					y[0] = zProjLower*radius*angToY(per1);
					y[1] = zProjLower*radius*angToY(per2);
				}
				if(i+1 != stacks || type == SphereType.HEMISPHERE_BOTTOM){
					x[2] = zProjUpper*radius*angToX(per2);
					x[3] = zProjUpper*radius*angToX(per1);
					y[2] = zProjUpper*radius*angToY(per2);
					y[3] = zProjUpper*radius*angToY(per1);
				}
				// At a pole, one corner sits on the axis and its neighbor at 1% of the opposite
				// edge's x and y. The quad becomes a thin sliver with no two identical corners.
				if(i == 0 && type != SphereType.HEMISPHERE_TOP){
					//handle top degenerate case
					x[0] = 0;
					x[1] = .01*x[2];
					y[0] = 0;
					y[1] = .01*y[2];
				}
				if(i+1 == stacks && type != SphereType.HEMISPHERE_BOTTOM){
					//handle bottom degenerate case
					x[2] = 0;
					x[3] = .01*x[0];
					y[2] = 0;
					y[3] = .01*y[0];
				}
				// u falls from 1 to 0 as j rises, so the texture wraps once around z.
				u[0] = 1-per1;
				u[1] = 1-per2;
				u[2] = u[1];
				u[3] = u[0];
				// Corners go out as lower per1, lower per2, upper per2, upper per1, and the
				// offset, if given, is added to each point.
				for(int k =0; k < 4; k++){
					Point3f point = new Point3f((float)x[k], (float)y[k], (float)z[k]);
					if(offset != null)point.add(offset);
					points.add(point);
					uvs.add(new Point2f((float)u[k], (float)v[k]));
				}
			}
		}
	}
	
	/**
	 * Equals cos(2*pi*percent) written per quadrant. For example, 0.375 gives -cos(pi/4), about
	 * -0.707, which is cos(0.75*pi).
	 */
	private static double angToX(double percent){
		double rv;
		if(percent < .25){
			rv = Math.cos(percent*Math.PI*2);
		}else if(percent < .5){
			rv = -Math.cos((Math.PI) - percent*Math.PI*2);
		}else if(percent < .75){
			rv = -Math.cos((percent*Math.PI*2) - Math.PI);
		}else{
			rv = Math.cos(2*Math.PI - percent*Math.PI*2);
		}
		return rv;
	}
	
	/**
	 * Equals sin(2*pi*percent). Together with angToX it gives a unit direction around z; for
	 * example, 0.25 gives (0, 1).
	 */
	private static double angToY(double percent){
		double rv;
		if(percent < .25){
			rv = Math.sin(percent*Math.PI*2);
		}else if(percent < .5){
			rv = Math.sin((Math.PI) - percent*Math.PI*2);
		}else if(percent < .75){
			rv = -Math.sin((percent*Math.PI*2) - Math.PI);
		}else{
			rv = -Math.sin(2*Math.PI -percent*Math.PI*2);
		}
		return rv;
	}
}
