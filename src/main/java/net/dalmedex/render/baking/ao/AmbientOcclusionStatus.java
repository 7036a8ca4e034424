package net.dalmedex.render.baking.ao;

/**
 * 
 * AmbientOcclusionStatus enum to hold status of a current AO render.
 * 
 * 
 *
 */
public enum AmbientOcclusionStatus {
	/**
	 * Only two outcomes exist; there is no in-progress or partial state.
	 */
	OK,
	ERROR
}
