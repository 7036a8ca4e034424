/*
 * Declares what an ambient occlusion worker exposes: its shading style, the objects and options to
 * shade, a KD tree, reusable scratch values for tree intercepts, and a traversal stack.
 */
package net.dalmedex.render.baking.ao;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.math.MathUtilities;
import net.dalmedex.render.kdtree.KDStackElem;
import net.dalmedex.render.kdtree.KDTree;
import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

/**
 * interface does not mean much, it's just easier to remember.
 * 
 *
 */
public interface AOWorker {
	
	public RenderStyleShadingEnum getCurrentlySolving();
	public int getId();
	public void setAoObjs(AmbientOcclusionObject[] aoObjects);
	public AmbientOcclusionObject[] getAoObjs();
	public void startTime();
	public void setKdTree(KDTree kdTree);
	public void endTime();
	public void initKDStack();
	public void setAoOptions(AmbientOcclusionOptions aoOptions);
	public AmbientOcclusionOptions getAoOptions();
	public KDTree getKdTree();
	public Vector3f getRuntimeDirInv();
	public MathUtilities.FloatObj getTNearObj();
	public MathUtilities.FloatObj getTFarObj();
	/**
	 * Pops the top traversal element. It pairs with getLastStackElem, which pushes and returns the
	 * next free element.
	 */
	public KDStackElem popKDStack();
	public KDStackElem getLastStackElem();
	public void debugLines(float[] color, Point3f start, Point3f end);

}
