/*
 * Public container of ambient occlusion float arrays, null until assigned, with vertsPerFace
 * defaulting to 3; the vec3/vec4 fields mirror the vec1/vec2 fields, with no face area
 * counterpart.
 */
package net.dalmedex.render.baking.ao;

/**
 * Simple container to hold all the arrays ao needs.
 */
public class AoShadingData {
	public int vertsPerFace = 3;
	public float[] vec1s;
	public float[] vec2s;
	public float[] vec1_vec1;
	public float[] vec2_vec2;
	public float[] vec1_vec2;
	public float[] vecs_denom_inv;
	public float[] faceSurfaceArea;

	public float[] vec3s;
	public float[] vec4s;
	public float[] vec3_vec3;
	public float[] vec4_vec4;
	public float[] vec3_vec4;
	public float[] vecs34_denom_inv;

}
