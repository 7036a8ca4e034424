package net.dalmedex.render.baking.ao;

import java.util.ArrayList;

/**
 *
 * Ambient Occlusion Options
 * 
 * Also contains some static options.
 *
 */
// should be able to have multiple ones of this, you can have separate opions objects for
// components but fill them from a global library for a scene.
public class AmbientOcclusionOptions {

	/**
	 * The index of each label equals its ORIGINS_* constant (0..3); reorder both together.
	 */
	public static final String[] originsStrings = {"Use Random Origins","Use 1 Face","Use All Faces","Use Random Origins From All Faces"};
	
	public static final int ORIGINS_RANDOM = 0; 
	public static final int ORIGINS_ONE_FACE = 1; 
	public static final int ORIGINS_ALL_FACES = 2; 
	public static final int ORIGINS_RANDOM2 = 3; 
	
	private int originsSource = ORIGINS_ALL_FACES; // 0 = random, 1 = one face, 2 = all faces, 3 = random from all faces.
	
	/**
	 * Static, so it applies to every options instance at once, unlike clampAO.
	 */
	public static boolean DEBUG_HACK_CLAMP_AO = false; // debug hack
	private boolean clampAO = true; 
	
	
	public static enum PlaneOrientation{
		XY_PLANE,
		XZ_PLANE
	}

	/**
	 * A flat plane given by an orientation and an offset along the axis it faces; the default XY
	 * floor sits at -0.5.
	 */
	public static class GhostPlane{
		public GhostPlane(PlaneOrientation planeOrientation, double floorDistance) {
			ghostFloorOrientation = planeOrientation;
			this.floorDistance = floorDistance; 
		}

		PlaneOrientation ghostFloorOrientation = PlaneOrientation.XY_PLANE;
		double floorDistance = -0.5;
		
		
		public PlaneOrientation getGhostFloorOrientation() {
			return ghostFloorOrientation;
		}
		public void setGhostFloorOrientation(PlaneOrientation ghostFloorOrientation) {
			this.ghostFloorOrientation = ghostFloorOrientation;
		}
		public double getFloorDistance() {
			return floorDistance;
		}
		public void setFloorDistance(double floorDistance) {
			this.floorDistance = floorDistance;
		}
	}
	
	ArrayList<GhostPlane> ghostPlanes = new ArrayList<GhostPlane>(); // XY Axis is for z==-0.5
	
	private double shadingDistance = 8.0;
	
	private boolean overrideTextureSize = false;
	private int overridingTextureSize = 256;
	
	/**
	 * Every instance starts with one XY floor at -0.5; call clearGhostFloors to remove it.
	 */
	public AmbientOcclusionOptions(){
		// default floor is on Z or depth axis
		ghostPlanes.add(new GhostPlane(PlaneOrientation.XY_PLANE, -0.5));
	}

	public AmbientOcclusionOptions(int originsSource, boolean clampAO) {
		// this() runs first, so this constructor also gets the default floor.
		this();
		this.originsSource = originsSource;
		this.clampAO = clampAO;
	}

	public void clearGhostFloors(){
		ghostPlanes.clear();
	}

	public int getOriginsSource() {
		return originsSource;
	}
	
	public boolean doClampAO() {
		return clampAO;
	}

	/**
	 * Returns the live list, not a copy; changes made through it change these options.
	 */
	public ArrayList<GhostPlane> getGhostFloors() {
		return ghostPlanes;
	}

	/**
	 * Add a floor to represent a plane the mesh shouldn't go under for shading.
	 * 
	 * Currently, doesn't test if you have a floor already on that axis.  It would
	 * throw the shading off if you did that.
	 * 
	 * @param planeOrientation
	 * @param floorDistance
	 */
	public void addGhostFloor(PlaneOrientation planeOrientation, double floorDistance ) {
		// No duplicate check: a second floor on the same orientation is simply appended.
		ghostPlanes.add(new GhostPlane(planeOrientation,floorDistance));
	}

	public double getShadingDistance() {
		return shadingDistance;
	}

	public void setShadingDistance(double shadingDistance) {
		this.shadingDistance = shadingDistance;
	}

	public boolean isOverrideTextureSize() {
		return overrideTextureSize;
	}

	public void setOverrideTextureSize(boolean overrideTextureSize) {
		this.overrideTextureSize = overrideTextureSize;
	}

	public int getOverridingTextureSize() {
		return overridingTextureSize;
	}

	public void setOverridingTextureSize(int overridingTextureSize) {
		this.overridingTextureSize = overridingTextureSize;
	}


	
}
