package net.dalmedex.render.baking.ao;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.math.MathUtilities;
import net.dalmedex.render.kdtree.KDStackElem;
import net.dalmedex.render.kdtree.KDTree;
import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

/**
 * Base implementation of the AOWorker interface.
 *
 */
public class AOWorkerBase implements AOWorker {

	private int id;
	private RenderStyleShadingEnum shadingStyle;
	private AmbientOcclusionObject[] aoObjects;
	private KDTree kdTree;

	/**
	 * kdStackNumElems is the array's capacity; the depth in use is kdTree.stackCount, which must
	 * stay at or below it.
	 */
	public KDStackElem[] kdStack = null;
	public int kdStackNumElems = 0;
	
	private AmbientOcclusionOptions aoOptions;
	
	private Vector3f dir_inv = new Vector3f(); // for kdTree Intercept
	private MathUtilities.FloatObj tNearObj = new MathUtilities.FloatObj(); // for kdTree Intercept 
	private MathUtilities.FloatObj tFarObj = new MathUtilities.FloatObj();	// for kdTree Intercept

	public AOWorkerBase(RenderStyleShadingEnum shadingStyle){
		this.shadingStyle = shadingStyle;
	}

	public RenderStyleShadingEnum getCurrentlySolving() {
		return shadingStyle;
	}

	public void setAoObjs(AmbientOcclusionObject[] aoObjects) {
		this.aoObjects = aoObjects;
	}

	public AmbientOcclusionObject[] getAoObjs() {
		return aoObjects;
	}

	public void startTime() {
	}

	public void setKdTree(KDTree kdTree) {
		this.kdTree = kdTree;
	}
	
	public void endTime() {
	}


	/**
	 * Must run before getLastStackElem, which would otherwise dereference a null array. It
	 * allocates only once, and the slots stay null until getLastStackElem fills them.
	 */
	public void initKDStack() {
		if( kdStack==null ){
			kdStackNumElems = 10;
			kdStack = new KDStackElem[kdStackNumElems];
		}
	}

	public void setAoOptions(AmbientOcclusionOptions aoOptions) {
		this.aoOptions = aoOptions;
	}

	public AmbientOcclusionOptions getAoOptions() {
		return aoOptions;
	}

	public KDTree getKdTree() {
		return kdTree;
	}

	public Vector3f getRuntimeDirInv() {
		return dir_inv;
	}

	public MathUtilities.FloatObj getTNearObj() {
		return tNearObj;
	}

	public MathUtilities.FloatObj getTFarObj() {
		return tFarObj;
	}

	/**
	 * removes topmost level of stack.  assumes there is at least one
	 * 
	 * @return
	 */
	public KDStackElem popKDStack() {
		// Precondition: stackCount >= 1, otherwise index -1 throws. The element stays in the array
		// so a later push can reuse it.
		KDStackElem se = kdStack[kdTree.stackCount-1];
		kdTree.stackCount--;
		return se;
	}

	/**
	 * returns a new level in the stack ready to be filled
	 * 
	 * @return
	 */
	public KDStackElem getLastStackElem() {
		// Capacity doubles when the next push would overflow, e.g. 10 -> 20 when stackCount
		// reaches 10. Existing elements move across, so they are still reused.
		if( kdTree.stackCount+1 > kdStackNumElems ){ // we need a bigger stack
			kdStackNumElems*=2;
			KDStackElem newStack[] = new KDStackElem[kdStackNumElems];
			// copy in, missing entries are created lazily below
			for( int kd=0; kd<kdStack.length; kd++ ) newStack[kd] = kdStack[kd];
			kdStack = newStack;
		}

		// Each slot is allocated on first use and then reused, so repeated traversals allocate
		// nothing new.
		if (kdStack[kdTree.stackCount]==null){
			kdStack[kdTree.stackCount] = new KDStackElem();
		}
		KDStackElem se = kdStack[kdTree.stackCount];
		kdTree.stackCount++;
		return se;
	}

	/**
	 * id is never assigned in this class, so this returns 0 unless a subclass overrides it.
	 */
	public int getId() {
		return id;
	}

	public void debugLines(float[] color,Point3f start, Point3f end) {
		// do nothing!
	}
}
