/*
 * Pairs a tree node with two float bounds, tNear and tFar, as one entry.
 */
package net.dalmedex.render.kdtree;

public class KDStackElem {
	public KDTreeNode node;
	public float tNear;
	public float tFar;
}
