/*
 * Prepares one mesh for ambient occlusion baking. In texture-based mode, the geometry constructor
 * works on a shallow copy while holding the scene graph lock. It groups connected triangles whose
 * normals stay within 40 degrees of each region's first face, projects every region onto the axis
 * plane its average normal faces, packs those rectangles into a square texture, writes new AO UVs
 * and copies the arrays back. It then fills per-corner ray origins, per-face edge data and
 * normals, and per-corner tangent pairs. During baking, computeIntersectionGivenTexel widens each
 * region's pixel bounds and regionBordering, which reads them, runs last.
 */
package net.dalmedex.render.baking.ao;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.icescenegraph.geometry.IntHashMap;
import net.dalmedex.icescenegraph.geometry.VertexIndexList;
import net.dalmedex.icescenegraph.geometry.VertexIndexListArray;
import net.dalmedex.math.MathUtilities;
import net.dalmedex.render.RenderingLoop;

/**
 * Contains everything to compute for an object the amnbient occlusion shading.
 */
public class AmbientOcclusionObject{
	
	/**
	 * Set only by the aabb constructor; the console messages read extents from object.getAABB()
	 * instead.
	 */
	public float aabb[];//mins and maxes of extents
	public AoGeometry object = null;
	/**
	 * Three floats per face corner, indexed by index position times 3; the geometry constructor
	 * sizes it and calcOrigins fills it.
	 */
	public float[] origins = null;
	/**
	 * Allocated by calcVNormalOrthos with one flag per vertex normal, that is one per three floats
	 * of the vertex normal array.
	 */
	public boolean[] did_vnormals = null;
	/**
	 * Per index entry, three floats of a unit vector perpendicular to that corner's vertex normal;
	 * ortho2 holds the second, perpendicular to both.
	 */
	public float[] ortho1 = null;
	public float[] ortho2 = null;
	/**
	 * One value per vertex, started at -1 by the geometry constructor.
	 */
	public float[] occlusionValues = null;
	public boolean[] debugOcclusionValues = null;
	/**
	 * Out-parameter handed to MathUtilities.intersectFace; it is reset to negative infinity before
	 * every call, so a stale distance never carries over to the next face.
	 */
	private MathUtilities.FloatObj tNearObj = new MathUtilities.FloatObj(
			Float.NEGATIVE_INFINITY);
	//3 or 4 verts per face
	public int vertsPerFace;
	/**
	 * Triangle count taken from the geometry in the constructor; calcOrigins, calcVNormalOrthos
	 * and subdivideFace index by it together with vertsPerFace.
	 */
	public int numFaces = 0;
	public int origNumFaces = 0;
	/**
	 * When set and its override flag is on, its size replaces the computed texture size in
	 * createTextureWithUVMapping.
	 */
	private AmbientOcclusionOptions aoOptions = null;
	/**
	 * Per face, two unit vectors perpendicular to the face normal and to each other, filled by
	 * precomputeIntersectData when doNormals is true.
	 */
	public float[] normals_ortho1 = null;
	public float[] normals_ortho2 = null;
	/**
	 * Filled with the identity mapping, so entry i is face i.
	 */
	public int[] sourceFaces = null;// an index per face
	
	/**
	 * One shading value per texel in row-major order (y * textureWidth + x);
	 * createTextureWithUVMapping starts every texel at 1.0.
	 */
	private float[] texture = null;
	/**
	 * Two floats per vertex; after createTextureWithUVMapping it is reread from the geometry, so
	 * it refers to the array the geometry holds.
	 */
	private float[] uvs = null;
	/**
	 * Starting size only; createTextureWithUVMapping replaces both dimensions, and its packing
	 * loop may double them.
	 */
	private int textureWidth = 64;
	private int textureHeight = 64;
	
	/**
	 * Midpoint scratch shared by every instance because it is static; subdivideFace overwrites it
	 * on each call and Face copies the values at construction.
	 */
	public static Point3f midA = new Point3f();
	public static Point3f midB = new Point3f();
	public static Point3f midC = new Point3f();
	public static Point3f midD = new Point3f();
	public static Point3f midE = new Point3f();
	public static Vector3f vecA = new Vector3f();
	public static Vector3f vecB = new Vector3f();
	public static Vector3f vecC = new Vector3f();
	public static Vector3f vecD = new Vector3f();
	public static Vector3f vecE = new Vector3f();
	
	/**
	 * Static, so it affects every instance built after setRenderingLoop; when non-null the
	 * texture-based constructor locks the scene graph around the copy-back.
	 */
	private static RenderingLoop renderingLoop = null;
	
	private int regMap[][] = null;
	/**
	 * After createTextureWithUVMapping returns, regions[i].id == i, which is what regionForPixel,
	 * regionForVertex and the region arguments of the texel methods rely on.
	 */
	private Region[] regions = null;
	/**
	 * Region id per index position: -1 for not yet assigned and -2 for a corner of a face whose
	 * normal is infinite or NaN; negative entries are skipped when bounds and UVs are built.
	 */
	private int[] regionForVertex = null;
	public BufferedImage debugTexture = null;
	/**
	 * Region id per texel, or -1 for texels no region covers; filled during packing and read by
	 * getRegionGivenXY.
	 */
	private int[] regionForPixel = null;
	
	/**
	 * Stores region's normal and other info about region.
	 * A region is a collection of faces in the object, that share largely the same normal.
	 * Faces are grouped into regions based on being connected in the mesh
	 * and having similar face normals (within a threshold).  A face can only belong to one
	 * region.  
	 */
	private class Region implements Comparable{
		/** Normal shared across all faces in this region. */
		Vector3f normal = new Vector3f();
		/** Range of u texture coords of this region. */
		float rangeU = 1f;
		/** Range of v texture coords of this region. */
		float rangeV = 1f;
		/** Min u texture coord of this region. */
		float minU = 0f;
		/** Min v texture coord of this region. */
		float minV = 0f;
		/** Max u texture coord of this region. */
		float maxU = 1f;
		/** Max v texture coord of this region. */
		float maxV = 1f;
		/** While texture regions are being calculated, records the min pixel location x value.*/
		int minPixelX = Integer.MAX_VALUE;
		/** While texture regions are being calculated, records the min pixel location y value.*/
		int minPixelY = Integer.MAX_VALUE;
		/** While texture regions are being calculated, records the max pixel location x value.*/
		int maxPixelX = Integer.MIN_VALUE;
		/** While texture regions are being calculated, records the max pixel location y value.*/
		int maxPixelY = Integer.MIN_VALUE;
		
		/** Range of u coords per region. */
		float rangeCoordU = 1f;
		/** Range of v coords per region. */
		float rangeCoordV = 1f;
		/** Range of axis coords per region. */
		float rangeCoordAxis = 1f;
		/** Min u coord per region. */
		float minCoordU = Float.POSITIVE_INFINITY;
		/** Min v coord per region. */
		float minCoordV = Float.POSITIVE_INFINITY;
		/** Max u coord per region. */
		float maxCoordU = Float.NEGATIVE_INFINITY;
		/** Max v coord per region. */
		float maxCoordV = Float.NEGATIVE_INFINITY;
		/** Min axis coord per region. */
		float minCoordAxis = Float.POSITIVE_INFINITY;
		/** Max axis coord per region. */
		float maxCoordAxis = Float.NEGATIVE_INFINITY;
		/** Axis the region normal is pointing towards. */
		int regionDir = -1;
		/** U axis (horizontal axis in the texture) for this region. */
		int regionU = -1;
		/** V axis (vertical axis in the texture) for this region. */
		int regionV = -1;
		/** true = positive in region pointing direction */
		boolean positiveDir = true;
		/** Area of the region's 2D bounding box.  */
		float area = 0f;
		/** dimension width*/
		float dimW = 0f;
		/** dimension height*/
		float dimH = 0f;
		/** share of the texture, value from 0 to 1 */
		float coverage = 0f;
		float coverageW = 0f;
		float coverageH = 0f;
		/** List of face indices for faces in this region */
		int[] facesInRegion = null;
		
		/** stores region id, kept when the region list is sorted. */
		int id = -1;
		
		/** actual assigned pixel width for region */
		public int regionWidth;
		/** actual assigned pixel height for region */
		public int regionHeight;
		/** pixel location of the upper left corner of region */
		public Location location;
		
		/**
		 * Orders regions by decreasing rangeCoordV, so the tallest projected region comes first.
		 * For example, ranges 5 and 3 give -1, placing the 5 first. Arrays.sort on objects is
		 * stable, so regions with equal heights keep their id order.
		 */
		@Override
		public int compareTo(Object obj) {
			Region other = (Region)obj;
			if (rangeCoordV < other.rangeCoordV){
				return 1;
			}else if (rangeCoordV > other.rangeCoordV){
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Utility method to get face index for particular face in particular region.
	 * @param region
	 * @param regionFaceIndex
	 * @return Face index for particular face in particular region.
	 */
	public int getFaceIndexFromRegion(int region, int regionFaceIndex){
		// No bounds checks: region must be below getRegionCount() and regionFaceIndex below that
		// region's face count.
		return regions[region].facesInRegion[regionFaceIndex];
	}
	
	/**
	 * Returns number of regions for this object.
	 * @return
	 */
	public int getRegionCount() {
		// Zero until createTextureWithUVMapping has built the regions.
		if (regions != null) {
			return regions.length;
		} else {
			return 0;
		}
	}
	
	/**
	 * Leaves object null, so any method that reads the geometry needs object set through its
	 * public field first.
	 */
	public AmbientOcclusionObject(float[] aabb){
		this.aabb = aabb;
	}
	
	/**
	 * Create a texture based on region grouping.
	 * Regions are packed into the texture with a small inset so they do not touch.
	 */
	public void createTextureWithUVMapping() {
		// The object must already have its vertex-position hash map; computeVertexRegion walks it
		// to grow regions.
		float verts[] = object.getCoords();
		float[] colorUvs = object.getUvCoords();
		float[] oldAoUvs = object.getAoUvCoords();//unused
		object.getVNormals();
		float faceNormals[] = object.getFaceNormals();
		IntHashMap hm_vnormals = object.getVNormalsHashMap();
		int[] indices = object.getIndices();
		int numCoords = object.getCoordCount();
		HashMap<Integer,ArrayList<Vector3f>> regionNormals = new HashMap<Integer,ArrayList<Vector3f>>();
		HashMap<Integer,ArrayList<Integer>> regionFaces = new HashMap<Integer,ArrayList<Integer>>();
		
		// Every three consecutive index entries form one triangle, and regionForVertex gets one
		// slot per coordinate, so index positions and coordinate count are treated as equal here.
		int numTris = numCoords/3;
		int currentRegion = computeVertexRegion(verts,colorUvs,oldAoUvs,faceNormals,hm_vnormals,indices,numCoords,regionNormals,regionFaces,numTris);

		//create regions
		regions = new Region[currentRegion];
		for (int r=0;r<regions.length;r++){
			regions[r] = new Region();
			// The region normal is the average of its faces' unit normals, renormalized.
			Vector3f avgNormal = new Vector3f();
			ArrayList<Vector3f> normalsInRegion = regionNormals.get(r);
			for (Vector3f normalInRegion : normalsInRegion){
				avgNormal.x += normalInRegion.x;
				avgNormal.y += normalInRegion.y;
				avgNormal.z += normalInRegion.z;
			}
			avgNormal.x /= normalsInRegion.size();
			avgNormal.y /= normalsInRegion.size();
			avgNormal.z /= normalsInRegion.size();
			avgNormal.normalize();
			//copy
			regions[r].normal.x = avgNormal.x;
			regions[r].normal.y = avgNormal.y;
			regions[r].normal.z = avgNormal.z;
			
			//set facesInRegion
			ArrayList<Integer> facesInRegion = regionFaces.get(r);
			regions[r].facesInRegion = new int[facesInRegion.size()];
			for (int f=0;f<facesInRegion.size();f++){
				regions[r].facesInRegion[f] = facesInRegion.get(f);
			}
			
			// The id survives the sort below and is what fillRegion writes into regionForPixel.
			regions[r].id = r;
		}

		for (int r=0;r<regions.length;r++){
			//reset min/max for finding min/max coords
			regions[r].minCoordU = Float.POSITIVE_INFINITY;
			regions[r].minCoordV = Float.POSITIVE_INFINITY;
			regions[r].maxCoordU = Float.NEGATIVE_INFINITY;
			regions[r].maxCoordV = Float.NEGATIVE_INFINITY;
			regions[r].minCoordAxis = Float.POSITIVE_INFINITY;
			regions[r].maxCoordAxis = Float.NEGATIVE_INFINITY;
			//determine region axes
			Vector3f curNormal = regions[r].normal;
			//region direction set based on biggest normal component
			if ((java.lang.Math.abs(curNormal.x)>java.lang.Math.abs(curNormal.y)) &&
					(java.lang.Math.abs(curNormal.x)>java.lang.Math.abs(curNormal.z))){
				//use y and z axes
				regions[r].regionDir = 0;
				regions[r].regionU = 1;
				regions[r].regionV = 2;
				if (curNormal.x>=0){
					regions[r].positiveDir = true;
				}else{
					regions[r].positiveDir = false;
				}
			}else if ((java.lang.Math.abs(curNormal.y)>java.lang.Math.abs(curNormal.x)) &&
					(java.lang.Math.abs(curNormal.y)>java.lang.Math.abs(curNormal.z))){
				//use x and z axes
				regions[r].regionDir = 1;
				regions[r].regionU = 0;
				regions[r].regionV = 2;
				if (curNormal.y>=0){
					regions[r].positiveDir = true;
				}else{
					regions[r].positiveDir = false;
				}
			}else{
				//use x and y axes
				regions[r].regionDir = 2;
				regions[r].regionU = 0;
				regions[r].regionV = 1;
				if (curNormal.z>=0){
					regions[r].positiveDir = true;
				}else{
					regions[r].positiveDir = false;
				}
			}
		}
		
		//iterate through all vertices to get min/max coord values
		for (int index=0;index<regionForVertex.length;index++){
			int vertexRegion = regionForVertex[index];
			if (vertexRegion>=0){
				if (regions[vertexRegion].minCoordU>verts[indices[index]*3+regions[vertexRegion].regionU]){
					regions[vertexRegion].minCoordU = verts[indices[index]*3+regions[vertexRegion].regionU];
				}
				if (regions[vertexRegion].minCoordV>verts[indices[index]*3+regions[vertexRegion].regionV]){
					regions[vertexRegion].minCoordV = verts[indices[index]*3+regions[vertexRegion].regionV];
				}
				if (regions[vertexRegion].minCoordAxis>verts[indices[index]*3+regions[vertexRegion].regionDir]){
					regions[vertexRegion].minCoordAxis = verts[indices[index]*3+regions[vertexRegion].regionDir];
				}
				if (regions[vertexRegion].maxCoordU<verts[indices[index]*3+regions[vertexRegion].regionU]){
					regions[vertexRegion].maxCoordU = verts[indices[index]*3+regions[vertexRegion].regionU];
				}
				if (regions[vertexRegion].maxCoordV<verts[indices[index]*3+regions[vertexRegion].regionV]){
					regions[vertexRegion].maxCoordV = verts[indices[index]*3+regions[vertexRegion].regionV];
				}
				if (regions[vertexRegion].maxCoordAxis<verts[indices[index]*3+regions[vertexRegion].regionDir]){
					regions[vertexRegion].maxCoordAxis = verts[indices[index]*3+regions[vertexRegion].regionDir];
				}
			}
		}

		// A region whose vertices share one U or V value gets a range of zero here.
		for (int r=0;r<regions.length;r++){
			regions[r].rangeCoordU = regions[r].maxCoordU - regions[r].minCoordU;
			regions[r].rangeCoordV = regions[r].maxCoordV - regions[r].minCoordV;
			regions[r].rangeCoordAxis = regions[r].maxCoordAxis - regions[r].minCoordAxis;
		}
		
		//compute relative sizes w/ 2D bounding box as well as area
		double totalArea = 0;
		float totalW = 0;
		float totalH = 0;
		for (int r=0;r<regions.length;r++){
			regions[r].area = regions[r].rangeCoordU*regions[r].rangeCoordV;
			totalArea += regions[r].area;
			
			regions[r].dimW = regions[r].rangeCoordU;
			totalW += regions[r].rangeCoordU;
			
			regions[r].dimH = regions[r].rangeCoordV;
			totalH += regions[r].rangeCoordV;
		}
		
		double sqrtReg = Math.sqrt(regions.length);
		int roundUp = (int)Math.ceil(sqrtReg);
		int availSlots = roundUp * roundUp;
		
		// maxDim is the side of a square whose area equals all region rectangles together.
		float maxDim = (float)Math.sqrt(totalArea);
		
		boolean AREA_REGIONS = true;
		// World units per texel. Dividing maxDim by it gives a pixel count for
		// MathUtilities.nearestPowerOfTwo; for example, a total area of 10000 gives maxDim 100 and
		// 50 pixels.
		float inchesPerPixel = 2f;
		float pixels = maxDim / inchesPerPixel;
		int pixelsPerTextureDimension = MathUtilities.nearestPowerOfTwo((int)Math.ceil(pixels), 256, true);
		textureWidth = pixelsPerTextureDimension;
		textureHeight = pixelsPerTextureDimension;
		if (aoOptions != null && aoOptions.isOverrideTextureSize()){
			textureWidth =  aoOptions.getOverridingTextureSize();
			textureHeight =  aoOptions.getOverridingTextureSize();
		}
		// Neither side of a packed region may drop below this many texels.
		int minRegionSize = 3;//min region size in pixels
		totalW = (float)Math.sqrt(totalW);
		totalH = (float)Math.sqrt(totalH);
		// coverage is each region's share of the total rectangle area, floored at a 3x3 patch. On
		// a 64x64 texture that floor is 9 / 4096, about 0.0022.
		for (int r=0;r<regions.length;r++){
			regions[r].coverage = Math.max((float)(regions[r].area / totalArea),
					((float)(minRegionSize*minRegionSize) / (textureWidth * textureHeight)));//set min to 3x3 pixel type size region
		}
		
		//store unsorted list first (copy)
		Region[] unsortedRegions = new Region[regions.length];
		for (int i=0;i<unsortedRegions.length;i++){
			unsortedRegions[i] = regions[i];
		}
		// Placing the tallest regions first leaves the smaller ones to fill the gaps.
		Arrays.sort(regions);//sort by largest range v first.

		System.out.println("# regions: " + regions.length + ", # faces: " + numTris + String.format(", size: (%,.2f,%,.2f,%,.2f)",object.getAABB()[3]-object.getAABB()[0],object.getAABB()[4]-object.getAABB()[1],object.getAABB()[5]-object.getAABB()[2]) + " tex(" + textureWidth + "x" + textureHeight + ")");

		// Each pass sizes every region at the current inchesPerPixel. It shrinks if a region is
		// wider or taller than the texture minus 4, if the summed pixel area reaches 90% of the
		// texture, or if a sqrt(n) by sqrt(n) grid of minimum regions cannot fit. Otherwise it
		// clears the pixel map and places regions greedily. A full fit under 87% usage grows the
		// regions again until the first shrink; after that, the next full fit ends the loop.
		boolean determineRegions = true;
		boolean haveShrunkBefore = false;
		// For example, 50 regions give 7, and 7 * 3 = 21 texels must fit across each dimension.
		int numRegDim = (int)Math.max(1, Math.sqrt(regions.length));
		// At 200 passes a last placement is forced whatever the sizes are.
		int safety = 0;//iteration guard
		while(determineRegions){
			boolean doShrink = false;
			float numMinPercentage = 0;
			int countMin = 0;//regions at minimum size
			int totalPixelArea = 0;
			for (int r=0;r<regions.length;r++){
				//determine region pixel size given current scale.
				regions[r].regionWidth = Math.max(minRegionSize,(int)Math.ceil(regions[r].rangeCoordU / inchesPerPixel));
				regions[r].regionHeight = Math.max(minRegionSize,(int)Math.ceil(regions[r].rangeCoordV / inchesPerPixel));
				int regionArea = regions[r].regionWidth * regions[r].regionHeight;
				totalPixelArea += regionArea;
				// A region counts as minimum-sized when either side is at the floor; the share of
				// such regions decides between doubling the texture and scaling the regions down.
				if (regions[r].regionWidth == minRegionSize || regions[r].regionHeight == minRegionSize){
					countMin++;
				}
				// Keeps a 4-texel margin so a single region never fills a whole dimension.
				if (regions[r].regionWidth>textureWidth-4 || regions[r].regionHeight>textureHeight-4){
					doShrink = true;
				}
			}
			numMinPercentage = (float)countMin / (float)regions.length;
			//not enough slots even at min space
			if ((numRegDim * minRegionSize > textureWidth) || (numRegDim * minRegionSize > textureHeight)){
				doShrink = true;
			}
			// The 10% headroom allows for packing gaps; at the safety limit the placement runs
			// even when this test fails.
			if ((doShrink == false && totalPixelArea < textureWidth * textureHeight * 0.9) || safety>=200){
				// The pixel map is reallocated only when the texture size changes, and it is
				// cleared to -1 on every attempt.
				if (regionForPixel == null || regionForPixel.length != textureWidth * textureHeight){
					regionForPixel = new int[textureWidth * textureHeight];
				}
				for (int y=0;y<textureHeight;y++){
					for (int x=0;x<textureWidth;x++){
						regionForPixel[y*textureWidth+x] = -1;
					}
				}
				// On normal passes the first region that finds no free spot stops this attempt,
				// because a shrink is needed anyway. On the forced final pass every region still
				// gets its try.
				for (int r=0;r<regions.length;r++){
					regions[r].location = null;
					findLocationForRegion(regionForPixel,regions[r]);
					if (regions[r].location == null){
						doShrink = true;
						if (safety<200){
							break;//no need to continue as need to shrink at least
						}
					}
				}
				boolean escape = false;
				if (safety>=200){
					escape = true;
				}
				if (escape == false && doShrink == false){
					boolean doGrow = true;
					// Once a shrink has happened, growing is not tried again, so the loop cannot
					// swing back and forth between sizes.
					if (haveShrunkBefore){
						escape = true;//no more re-growth allowed
					}else if ((float)totalPixelArea / (textureWidth * textureHeight) < 0.87){
						inchesPerPixel *= 0.9f;//decrease to maximize texture coverage
						for (int r=0;r<regions.length;r++){
							regions[r].coverage *= 1.1f;
						}
					}else{
						escape = true;//acceptable settings
					}
				}
				if (escape){
					System.out.println("# regions: " + regions.length + ", # faces: " + numTris + String.format(", size: (%,.2f,%,.2f,%,.2f)",object.getAABB()[3]-object.getAABB()[0],object.getAABB()[4]-object.getAABB()[1],object.getAABB()[5]-object.getAABB()[2]) + " tex(" + textureWidth + "x" + textureHeight + ")");
					System.out.println("INCHES PER PIXEL = " + inchesPerPixel);
					System.out.println("AREA UTILIZATION = " + (float)totalPixelArea / (textureWidth * textureHeight));
					break;
				}
			}else{
				// Reached when a region was too big or the summed area reached 90% of the texture.
				doShrink = true;
			}
			if (doShrink){
				// When more than 75% of regions are already at 3 texels, scaling down gains
				// nothing, so the texture doubles instead (64 becomes 128) up to 512. This clears
				// haveShrunkBefore, so growing is allowed again at the new size.
				if (numMinPercentage > 0.75 && textureWidth<512 && textureHeight<512){
					//mostly tiny regions: double the texture size
					textureWidth *= 2;
					textureHeight *= 2;
					haveShrunkBefore = false;
				}else{
					haveShrunkBefore = true;

					// Each shrink makes regions about 9% smaller in texels.
					inchesPerPixel *= 1.1f;
					for (int r=0;r<regions.length;r++){
						regions[r].coverage *= 0.9f;
					}
				}
			}
			safety++;
		}
		if (safety>=200){
			System.err.println("Too many iterations during region coverage calculation:" + safety);
		}
		// After the forced pass some regions may still lack a spot; they are pinned one texel
		// inside the bottom-right corner, where they can overlap others.
		for (int r=0;r<regions.length;r++){
			if (regions[r].location == null){
				System.err.println("Region[" + r + "] missing location in texture.");
				regions[r].location = new Location(textureWidth - regions[r].regionWidth - 1, textureHeight - regions[r].regionHeight - 1);
			}
			if (r<5 || (r>=regions.length - 5)){
				System.out.println("Region " + r + " " + regions[r].regionWidth + " x " + regions[r].regionHeight);
			}
			
			//set u and v range of region in texture
			regions[r].minU = (float)regions[r].location.x / (float)textureWidth;
			regions[r].minV = (float)regions[r].location.y / (float)textureHeight;
			regions[r].maxU = (float)(regions[r].location.x + regions[r].regionWidth) / (float)textureWidth;
			regions[r].maxV = (float)(regions[r].location.y + regions[r].regionHeight) / (float)textureHeight;
			//inset from the region edges
			regions[r].minU += (1.1f)/((float)textureWidth);
			regions[r].minV += (1.1f)/((float)textureHeight);
			regions[r].maxU -= (1.1f)/((float)textureWidth);
			regions[r].maxV -= (1.1f)/((float)textureHeight);
			// Reports any region where the inset makes its UV span negative.
			if (regions[r].maxU<regions[r].minU){
				System.err.println("bad region:" + r);
			}
			if (regions[r].maxV<regions[r].minV){
				System.err.println("bad region:" + r);
			}
			regions[r].rangeU = regions[r].maxU - regions[r].minU;
			regions[r].rangeV = regions[r].maxV - regions[r].minV;
		}
		
		// Debug display, off by this constant. The first window paints every assigned texel white;
		// the second fills each region's inset UV rectangle with a random colour and can become
		// debugTexture.
		boolean showRegions = false;
		if (showRegions){
			BufferedImage regionView = new BufferedImage(textureWidth,textureHeight,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)regionView.getGraphics();
			g2.setColor(Color.black);
			g2.fillRect(0,0,textureWidth,textureHeight);
			for (int y=0;y<textureHeight;y++){
				for (int x=0;x<textureWidth;x++){
					if (regionForPixel[y*textureWidth+x]!=-1){
						regionView.setRGB(x, y, 0xFFFFFFFF);
					}
				}
			}
			//show win
			JFrame frame = new JFrame("View pixel coverage for regions " + textureWidth + " x " + textureHeight);
			frame.setSize(textureWidth+100,textureHeight+100);
			frame.getContentPane().setBackground(new Color(60,70,60));
			frame.add(new JLabel(new ImageIcon(regionView)));
			frame.setVisible(true);
			//other image
			regionView = new BufferedImage(textureWidth,textureHeight,BufferedImage.TYPE_INT_ARGB);
			g2 = (Graphics2D)regionView.getGraphics();
			g2.setColor(Color.black);
			g2.fillRect(0,0,textureWidth,textureHeight);
			for (int r=0;r<regions.length;r++){
				int red = (int)(Math.random()*175+50);
				int g = (int)(Math.random()*175+50);
				int b = (int)(Math.random()*175+50);
				int minx = (int)(regions[r].minU * textureWidth);
				int miny = (int)(regions[r].minV * textureHeight);
				int maxX = (int)(regions[r].maxU * textureWidth);
				int maxY = (int)(regions[r].maxV * textureHeight);
				for (int y=miny;y<=maxY && y < textureHeight;y++){
					for (int x=minx;x<=maxX && x < textureWidth;x++){
						int pixel = 0xFF << 24 | (red & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
						regionView.setRGB(x, y, pixel);
					}
				}
				
			}
			//show win
			frame = new JFrame("View regions " + textureWidth + " x " + textureHeight);
			frame.setSize(textureWidth+100,textureHeight+100);
			frame.getContentPane().setBackground(new Color(60,70,60));
			frame.add(new JLabel(new ImageIcon(regionView)));
			frame.setVisible(true);
			boolean visualizeRegionsOnObjects = false;
			if (visualizeRegionsOnObjects){
				debugTexture = regionView;
			}
		}
		
		// Restores id order, so regions[r] is again the region whose id r is stored in
		// regionForPixel and regionForVertex.
		for (int i=0;i<regions.length;i++){
			regions[i] = unsortedRegions[i];
		}
		
		//init texture to fully lit
		texture = new float[textureWidth * textureHeight];
		for (int i=0;i<texture.length;i++){
			texture[i] = 1.0f;
		}
		
		// Coordinates and indices are reread after explodeIndices and the UV array is sized from
		// the new coordinate count. regionForVertex is still read by index position.
		object.explodeIndices();
		verts = object.getCoords();
		indices = object.getIndices();
		//new UV coords, 2 per vertex
		uvs = new float[(verts.length/3)*2];
		int countBadUVs = 0;
		for (int index=0;index<regionForVertex.length;index++){
			int vertexRegion = regionForVertex[index];
			if (vertexRegion>=0){
				// Maps a vertex from its region's world rectangle into the region's inset texture
				// rectangle. For example, U = 5 with minCoordU = 2 and rangeCoordU = 6 gives 0.5;
				// with minU = 0.2 and rangeU = 0.1 that becomes 0.25.
				float normalizedCoordU = (verts[indices[index]*3+ regions[vertexRegion].regionU] - regions[vertexRegion].minCoordU) / regions[vertexRegion].rangeCoordU;
				uvs[indices[index]*2+0] =  normalizedCoordU * regions[vertexRegion].rangeU + regions[vertexRegion].minU;
				float normalizedCoordV = (verts[indices[index]*3+ regions[vertexRegion].regionV] - regions[vertexRegion].minCoordV) / regions[vertexRegion].rangeCoordV;
				uvs[indices[index]*2+1] =  normalizedCoordV * regions[vertexRegion].rangeV + regions[vertexRegion].minV;
				// Only the first out-of-range UV is printed in full; the rest are counted and
				// reported once.
				if (uvs[indices[index]*2+0] < regions[vertexRegion].minU || uvs[indices[index]*2+0] > regions[vertexRegion].maxU || uvs[indices[index]*2+1] < regions[vertexRegion].minV || uvs[indices[index]*2+1] > regions[vertexRegion].maxV){
					if (countBadUVs == 0){
						System.err.println("Bad uv, not in region! " + index + " " + uvs[indices[index]*2+0] + "," + uvs[indices[index]*2+1] + " region = " + vertexRegion + " u=" + regions[vertexRegion].minU + ".." + regions[vertexRegion].maxU + " v=" + regions[vertexRegion].minV + ".." + regions[vertexRegion].maxV);
					}
					countBadUVs++;
				}
			}
		}
		if (countBadUVs>0){
			System.err.println(countBadUVs + " bad UVs, not in regions!!");
		}
		//apply to geom:
		object.setAoUvCoords(uvs);
		object.createVertexNormalsAndSharedIndices(true);
		uvs = object.getAoUvCoords();
	}
	
	/**
	 * Upper-left texel of a packed region; both coordinates are -1 unless set.
	 */
	private static class Location{
		public Location(){
			
		}
		public Location(int x, int y){
			this.x = x;
			this.y = y;
		}
		int x = -1;
		int y = -1;
	}
	/**
	 * Scans column by column (x outer, y inner) and takes the first free texel where the whole
	 * rectangle fits, so regions gather toward the left edge. If nothing fits, region.location
	 * stays null, which the packing loop treats as a reason to shrink.
	 */
	private void findLocationForRegion(int[] regionForPixel, Region region) {
		boolean found = false;
		for (int x=0;x<textureWidth && found==false;x++){
			for (int y=0;y<textureHeight && found==false;y++){
				if (regionForPixel[y*textureWidth + x] == -1){
					int potentialStartX = x;
					int potentialStartY = y;
					boolean fits = doesRegionFit(regionForPixel, region, potentialStartX,potentialStartY);
					if (fits){
						fillRegion(regionForPixel,region,potentialStartX, potentialStartY);
						found = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Does no bounds or overlap checks of its own; callers run doesRegionFit first.
	 */
	private void fillRegion(int[] regionForPixel, Region region, int startX,
			int startY) {
		for (int y=startY; y < startY + region.regionHeight; y++){
			for (int x=startX; x < startX + region.regionWidth; x++){
				regionForPixel[y*textureWidth+x] = region.id;
			}
		}
		region.location = new Location(startX,startY);
	}

	/**
	 * The bounds test comes first, so the overlap scan never indexes outside the texture.
	 */
	private boolean doesRegionFit(int[] regionForPixel, Region region, int startX, int startY) {
		if (startY + region.regionHeight <= textureHeight && startX + region.regionWidth <= textureWidth){
			for (int y=startY; y < startY + region.regionHeight; y++){
				for (int x=startX; x < startX + region.regionWidth; x++){
					if (regionForPixel[y*textureWidth + x] != -1){
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Groups the faces into regions and records the region id for each vertex in regionForVertex.
	 * @param verts
	 * @param colorUvs
	 * @param oldAoUvs unused
	 * @param faceNormals
	 * @param hm_vnormals
	 * @param indices
	 * @param numCoords
	 * @param regionNormals Returned
	 * @param regionFaces Returned
	 * @param numTris
	 * @return Returns the number of regions found.
	 */
	private int computeVertexRegion(float[] verts,float[] colorUvs, float[] oldAoUvs, float[] faceNormals, IntHashMap hm_vnormals, int[] indices,int numCoords,HashMap<Integer,ArrayList<Vector3f>> regionNormals, HashMap<Integer,ArrayList<Integer>> regionFaces,int numTris) {
		// Becomes the region count returned; it advances only after a pass that accepted at least
		// one face.
		int currentRegion = 0;
		//keep track of region number for face.  init to -1
		int[] regionForFace = new int[numTris];
		for (int i=0;i<regionForFace.length;i++){
			regionForFace[i] = -1;
		}
		//keep track of region number for vertex.  init to -1
		regionForVertex = new int[numCoords];
		for (int i=0;i<regionForVertex.length;i++){
			regionForVertex[i] = -1;
		}
		//keep track of current region normal
		Vector3f currentRegionNormal = new Vector3f();
		// Stack of vertex-position groups still to examine for the region being grown.
		ArrayList<VertexIndexListArray> potentialForRegion = new ArrayList<VertexIndexListArray>();
		// cos 40 degrees is about 0.766. A face joins the region when its normal is within that
		// angle of the region's first face normal, not of the running average.
		float maxCosAngle = (float)Math.cos(Math.toRadians(40));

		Vector3f normal = new Vector3f();
		ArrayList<VertexIndexListArray> queueOfAllVerticesToCheck = null;
		// Each value groups the index positions whose vertex lies at one position. Without this
		// map no region is built, and every vertex is later reported as unassigned.
		if (hm_vnormals != null){
			queueOfAllVerticesToCheck = hm_vnormals.getValues();
		}
		if (queueOfAllVerticesToCheck != null){
			// Each outer pass seeds a new region from the last queued position group and floods
			// outward from it.
			while (queueOfAllVerticesToCheck.isEmpty() == false){
				boolean firstFaceInRegionFound = false;
				//grab the last one
				VertexIndexListArray ilistarray = queueOfAllVerticesToCheck.remove(queueOfAllVerticesToCheck.size()-1);
				potentialForRegion.add(ilistarray);
				// Flood fill: pop a group and, for each of its lists, test the first face that is
				// still unassigned. An accepted face pushes the position groups of its other
				// corners. A rejected face sends the group back to the outer queue for a later
				// region.
				while (potentialForRegion.isEmpty() == false){
					ilistarray = potentialForRegion.remove(potentialForRegion.size()-1);
					if (ilistarray == null){
						System.out.println("ilistarray=" + ilistarray);
					}
					boolean backOnQueue = false;
					VertexIndexList[] indexLists = ilistarray.getLists();
					for (int i=0;i<indexLists.length;i++){
						VertexIndexList ilist = indexLists[i];
						int numVs = ilist.getSize();
						int firstNotVisited = -1;
						int faceIndex = -1;
						for (int j=0;j<numVs;j++){
							int vertex = ilist.getVertexIndex(j);
							// Faces are three consecutive index positions, so position 7 belongs
							// to face 2.
							faceIndex = vertex/3;
							if (regionForFace[faceIndex] == -1){
								firstNotVisited = vertex;
								break;
							}
						}
						if (firstNotVisited != -1 && regionForFace[faceIndex] == -1){
							normal.x = faceNormals[faceIndex*3 + 0];
							normal.y = faceNormals[faceIndex*3 + 1];
							normal.z = faceNormals[faceIndex*3 + 2];
							boolean compatible = false;
							// A non-finite normal leaves the face and its three corners out of
							// every region.
							if (Float.isInfinite(normal.x) || Float.isNaN(normal.x)){
								//invalid normal, exclude face from regions
								regionForFace[faceIndex] = -2;
								regionForVertex[firstNotVisited] = -2;
								regionForVertex[getConnectedVertex(firstNotVisited,1)] = -2;
								regionForVertex[getConnectedVertex(firstNotVisited,2)] = -2;
							}else if (firstFaceInRegionFound == false){
								firstFaceInRegionFound = true;
								currentRegionNormal.x = normal.x;
								currentRegionNormal.y = normal.y;
								currentRegionNormal.z = normal.z;
								if (Float.isNaN(normal.x)){
									System.err.println("bad normal");
								}
								compatible = true;
							}else{
								// Example: region normal (0, 0, 1) and face normal (0, 0.6, 0.8)
								// give 0.8, which is at least 0.766, so the face joins. (0,
								// 0.7071, 0.7071) gives 0.707 and is rejected. The dotProd > 0
								// test also rejects opposite-facing faces.
								float dotProd = normal.x * currentRegionNormal.x + normal.y * currentRegionNormal.y + normal.z * currentRegionNormal.z;
								//cap if over due to precision issues
								if (dotProd > 1.0f){
									dotProd = 1.0f;
								}
								if (dotProd > 0 && dotProd >= maxCosAngle){
									compatible = true;
								}
							}
							if (compatible){
								regionForFace[faceIndex] = currentRegion;
								boolean addedConnectedForFace = false;
								ArrayList<Vector3f> normalList = regionNormals.get(currentRegion);
								if (normalList == null){
									normalList = new ArrayList<Vector3f>(0);
									regionNormals.put(currentRegion, normalList);
								}
								normalList.add(new Vector3f(normal));
								ArrayList<Integer> facesList = regionFaces.get(currentRegion);
								if (facesList == null){
									facesList = new ArrayList<Integer>(0);
									regionFaces.put(currentRegion, facesList);
								}
								facesList.add(faceIndex);
								//mark vertices of the triangle as region
								regionForVertex[firstNotVisited] = currentRegion;
								int otherVertex1 = getConnectedVertex(firstNotVisited,1);
								regionForVertex[otherVertex1] = currentRegion;
								int otherVertex2 = getConnectedVertex(firstNotVisited,2);
								regionForVertex[otherVertex2] = currentRegion;
								for (int j=0;j<numVs;j++){
									int vertex = ilist.getVertexIndex(j);
									otherVertex1 = getConnectedVertex(vertex,1);
									otherVertex2 = getConnectedVertex(vertex,2);
									int connectedFaceIndex = vertex/3;
									// Pushes neighbours for the accepted face itself once, and for
									// any other face in this list that is still unassigned, so the
									// fill spreads across every face touching this position.
									if ((faceIndex == connectedFaceIndex && addedConnectedForFace == false) || regionForFace[connectedFaceIndex] == -1){
										if ((faceIndex == connectedFaceIndex)){
											addedConnectedForFace = true;
										}
										//add the vertices sharing a position with the other corners to the potential queue
										IntHashMap.HashKey hashKey = VertexIndexListArray.makeHashKey(verts,(float[][])null,indices[otherVertex1]);
										VertexIndexListArray vertsSameHashKeyList = (VertexIndexListArray)hm_vnormals.get(hashKey);
										potentialForRegion.add(vertsSameHashKeyList);
										hashKey = VertexIndexListArray.makeHashKey(verts,(float[][])null,indices[otherVertex2]);
										vertsSameHashKeyList = (VertexIndexListArray)hm_vnormals.get(hashKey);
										potentialForRegion.add(vertsSameHashKeyList);
									}
								}
							}else{
								backOnQueue = true;
							}
						}
					}
					// The group stays available to seed or extend later regions; the contains test
					// keeps it from being queued twice.
					if (backOnQueue){
						//NOT compatible, mark as needing computing for another region
						if (queueOfAllVerticesToCheck.contains(ilistarray) == false){
							queueOfAllVerticesToCheck.add(ilistarray);
						}
					}
				}
				//proceed to next region
				if (firstFaceInRegionFound){
					currentRegion++;
				}
			}
		}
		// Checks that every vertex got a region and that the three corners of each triangle agree.
		for (int index=0;index<regionForVertex.length;index++){
			int vertexRegion = regionForVertex[index];
			if (vertexRegion == -1){
				System.err.println("Did not compute regions properly. " + index);
			}
			if (index % 3 == 0){
				if (regionForVertex[index] != regionForVertex[index+1] || regionForVertex[index] != regionForVertex[index+2] || regionForVertex[index+1] != regionForVertex[index+2]){
					System.err.println("Did not compute regions properly. " + index + " Face has differing regions...");
				}
			}
		}
		
		return currentRegion;
		
	}

	/**
	 * Returns another corner of the same triangle from an index position. Corner 0 adds the
	 * offset, corner 1 gives corner 2 or corner 0, and corner 2 gives corner 0 or corner 1. For
	 * example, index 7 is corner 1 of triangle 2, so offset 1 gives 8 and offset 2 gives 6.
	 */
	private int getConnectedVertex(int index, int offset) {
		int indexMod3 = index % 3;
		//triangle -> assumes modulo 3
		if (indexMod3 % 3 == 0){
			return index + offset;
		}else if (indexMod3 % 3 == 1){
			if (offset == 1){
				return index + 1;
			}else {
				return index - 1;
			}
		}else if (indexMod3 % 3 == 2){
			if (offset == 1){
				return index - 2;
			}else{
				return index - 1;
			}
		}
		return index;
	}

	//utilities for precompute
	private float[] tempOriginArray = new float[3];
	private Vector3f tempNormal = new Vector3f();
	private Point3f tempOrigin = new Point3f();

	private static class PixelLocation{
		public PixelLocation(int x, int y){
			this.x = x;
			this.y = y;
		}
		public int x;
		public int y;
	}
	
	/**
	 * Fills unset texels (-1) from their set neighbors, then smooths each region
	 * horizontally and vertically.
	 */
	public void regionBordering(){
		// The first pass collects texels holding -1, which only appear where the caller stored -1
		// through storeAverageShadingInTexel. It then grows values into them from filled
		// neighbours and finally low-pass filters each region.
		float[] neighbors = new float[4];//top, bottom, left, right
		float[] tempTexture = new float[texture.length];
		ArrayList<PixelLocation> list = new ArrayList<PixelLocation>();
		for (int y=0;y<textureHeight;y++){
			for (int x=0;x<textureWidth;x++){
				if (texture[y*textureWidth+x] == -1){
					PixelLocation loc = new PixelLocation(x,y);
					list.add(loc);
				}
				tempTexture[y*textureWidth+x] = -1;
			}
		}
		//backup as array
		PixelLocation[] listBackup = new PixelLocation[list.size()];
		for (int i=0;i<list.size();i++){
			listBackup[i] = list.get(i);
		}
		// Each pass sets every pending texel to the average of its non -1 up, down, left and right
		// neighbours. Edge clamping makes an out-of-range neighbour the texel itself, which is
		// still -1 and so ignored. For example, neighbours 0.4, -1, 0.8, -1 give 0.6.
		while (list.isEmpty() == false){
			int countRemoved = 0;
			int countInList = list.size();
			for (int i=0;i<list.size();i++){
				PixelLocation loc = list.get(i);
				neighbors[0] = texture[Math.max(0,loc.y-1)*textureWidth+loc.x];
				neighbors[1] = texture[Math.min(textureHeight-1,loc.y+1)*textureWidth+loc.x];
				neighbors[2] = texture[loc.y*textureWidth+Math.max(0,loc.x-1)];
				neighbors[3] = texture[loc.y*textureWidth+Math.min(textureWidth-1,loc.x+1)];
				//if filled, store into temp array (so does not influence mid-way)
				float avg = 0f;
				int countAvg = 0;
				for (int n=0;n<4;n++){
					float neighborValue = neighbors[n];
					if (neighborValue != -1){
						avg += neighborValue;
						countAvg++;
					}
				}
				if (countAvg>=1){
					avg /= countAvg;
					tempTexture[loc.y*textureWidth+loc.x] = avg;
				}
			}
			//iterate, update texture if temp texture changed
			for (int i=0;i<list.size();i++){
				PixelLocation loc = list.get(i);
				if (tempTexture[loc.y*textureWidth+loc.x] != -1){
					if (texture[loc.y*textureWidth+loc.x] == -1){
						texture[loc.y*textureWidth+loc.x] = tempTexture[loc.y*textureWidth+loc.x];
					}
					//remove from list
					listBackup[i] = null;
					countRemoved++;
				}
			}
			// Every remaining texel got a value in this pass, so the filling is complete.
			if (countRemoved == countInList){
				break;//none left to modify
			}
			//rebuild the list from the remaining entries
			list.clear();
			for (int i=0;i<countInList;i++){
				if (listBackup[i] != null){
					list.add(listBackup[i]);
				}
			}
			for (int i=0;i<list.size();i++){
				listBackup[i] = list.get(i);
			}
		}
		
		
		// Each row and then each column of a region's recorded pixel bounds goes through a 1-2-1
		// filter, with the region's border texels repeating themselves. For example, 0.2, 0.6, 1.0
		// gives 0.25 * 1.2 + 0.5 * 0.6 = 0.6 in the middle. A region no texel was recorded for
		// keeps inverted bounds and is skipped.
		float[] newTexture = new float[texture.length];
		//smooth rows then columns, only over each region's pixel range
		for (int r=0;r<regions.length;r++){
			int minx = regions[r].minPixelX;
			int miny = regions[r].minPixelY;
			int maxx = regions[r].maxPixelX;
			int maxy = regions[r].maxPixelY;
			for (int y=miny;y<=maxy;y++){
				for (int x=minx;x<=maxx;x++){
					float beforeValue = texture[y*textureWidth + Math.max(minx,x-1)];
					float afterValue = texture[y*textureWidth + Math.min(maxx,x+1)];
					//low pass
					float avg = 0.25f * (beforeValue+afterValue) + 0.5f * texture[y*textureWidth+x];
					newTexture[y*textureWidth + x] = avg;
				}
				// Writing back after each full row keeps the horizontal pass reading only
				// unfiltered values within that row.
				for (int x=minx;x<=maxx;x++){
					texture[y*textureWidth + x] = newTexture[y*textureWidth + x];
				}
			}
			for (int x=minx;x<=maxx;x++){
				for (int y=miny;y<=maxy;y++){
					float beforeValue = texture[Math.max(miny,y-1)*textureWidth + x];
					float afterValue = texture[Math.min(maxy,y+1)*textureWidth + x];
					//low pass
					float avg = 0.25f * (beforeValue+afterValue) + 0.5f * texture[y*textureWidth+x];
					newTexture[y*textureWidth + x] = avg;
				}
				for (int y=miny;y<=maxy;y++){
					texture[y*textureWidth + x] = newTexture[y*textureWidth + x];
				}
			}
		}
		
	}
	
	
	/**
	 * Computes intersection point for input texel for each sample 
	 * number from 0 to numSamplesImportant-1, and store result in 
	 * intersectionPoint.
	 * indexInRegionFaces is used to continue the face search where the last
	 * hit was found.
	 * @param x
	 * @param y
	 * @param region
	 * @param intersectionPoint
	 * @param indexInRegionFaces
	 * @param foundCount
	 * @param intersectionHitResults
	 */
	public void computeIntersectionGivenTexel(int x, int y, int region, Point3f[] intersectionPoint, int[] indexInRegionFaces, int[] foundCount, int[] intersectionHitResults){
		
		// Counts samples that hit a face; it is also the slot index into the output arrays.
		// Callers must supply at least AmbientOcclusion.numSamplesImportant non-null points and
		// index slots.
		int found = 0;
		// With region -1 no ray is cast and foundCount ends as 0.
		if (region != -1){
			// These bounds are what regionBordering later filters over, so every texel that
			// belongs to a region should pass through here first.
			if (regions[region].minPixelX > x){
				regions[region].minPixelX = x;
			}
			if (regions[region].minPixelY > y){
				regions[region].minPixelY = y;
			}
			if (regions[region].maxPixelX < x){
				regions[region].maxPixelX = x;
			}
			if (regions[region].maxPixelY < y){
				regions[region].maxPixelY = y;
			}
			
			//ray direction opposite to the region direction
			if (regions[region].positiveDir){
				switch(regions[region].regionDir){
					case 0:
						tempNormal.x = -1;
						tempNormal.y = 0;
						tempNormal.z = 0;
						break;
					case 1:
						tempNormal.x = 0;
						tempNormal.y = -1;
						tempNormal.z = 0;
						break;
					case 2:
						tempNormal.x = 0;
						tempNormal.y = 0;
						tempNormal.z = -1;
						break;
				}
			}else{
				switch(regions[region].regionDir){
				case 0:
					tempNormal.x = 1;
					tempNormal.y = 0;
					tempNormal.z = 0;
					break;
				case 1:
					tempNormal.x = 0;
					tempNormal.y = 1;
					tempNormal.z = 0;
					break;
				case 2:
					tempNormal.x = 0;
					tempNormal.y = 0;
					tempNormal.z = 1;
					break;
				}
			}
		}
		// Samples stop once numSamplesImportant hits are collected or all numSamples offsets are
		// used. A missed sample leaves its slot to be overwritten by the next try.
		for (int i=0; found < AmbientOcclusion.numSamplesImportant && i < AmbientOcclusion.numSamples; i++) {
			
			double u,v;
			intersectionHitResults[found] = 1;//start as missed
			if (region != -1){
				// Example: x = 10 with offset 0.5 on a 64-wide texture gives u = 0.1640625. With
				// minU 0.15 and rangeU 0.1 that is 0.140625 of the region. With minCoordU -4 and
				// rangeCoordU 8 the origin's U coordinate is -2.875.
				u = (x + AmbientOcclusion.z1[i])/textureWidth;
				v = (y + AmbientOcclusion.z2[i])/textureHeight;
				double uRegion = (u - regions[region].minU)/regions[region].rangeU;
				double vRegion = (v - regions[region].minV)/regions[region].rangeV;
				
				//start ray 1 unit beyond the region's bounding box
				tempOriginArray[regions[region].regionU] = (float)(uRegion * regions[region].rangeCoordU + regions[region].minCoordU);
				tempOriginArray[regions[region].regionV] = (float)(vRegion * regions[region].rangeCoordV + regions[region].minCoordV);
				// The origin sits 1 unit beyond the region's extent along the dominant axis, so
				// every face of the region lies ahead of the ray.
				tempOriginArray[regions[region].regionDir] = (regions[region].positiveDir ? (regions[region].maxCoordAxis + 1f) : (regions[region].minCoordAxis - 1f));
				tempOrigin.x = tempOriginArray[0];
				tempOrigin.y = tempOriginArray[1];
				tempOrigin.z = tempOriginArray[2];
				
				int[] facesInRegion = regions[region].facesInRegion;
				// Starts from the face that this sample slot hit last time, since a nearby texel
				// usually hits the same face. The index wraps, so each face is tried at most once.
				int index = indexInRegionFaces[found];//continue at face index
				for (int count=0;count<facesInRegion.length;count++){
					if (index >= facesInRegion.length){
						index = index % facesInRegion.length;
					}
					int face = facesInRegion[index];
					tNearObj.f = Float.NEGATIVE_INFINITY;
					int intersectResult = MathUtilities.intersectFace(object, face, tempNormal, tempOrigin,
							Float.POSITIVE_INFINITY, tNearObj, false);
					// A result of 0 is taken as a hit; the point is origin + direction * tNear,
					// and the face index is kept for the next texel.
					if (intersectResult == 0){
						intersectionPoint[found].x = tempOrigin.x + tempNormal.x * tNearObj.f;
						intersectionPoint[found].y = tempOrigin.y + tempNormal.y * tNearObj.f;
						intersectionPoint[found].z = tempOrigin.z + tempNormal.z * tNearObj.f;
						indexInRegionFaces[found] = index;//keep current index
						intersectionHitResults[found] = 0;//found
						found++;
						break;//found an intersection
					}
					
					index++;
				}
				
			}

		}
		foundCount[0] = found;
	}

	public void storeAverageShadingInTexel(int x, int y, float shadingVal) {
		// No region check is made; callers pass the texel they just sampled.
		texture[y*textureWidth+x] = shadingVal;
	}
	
	public int getRegionGivenXY(int x, int y){
		// Valid only after createTextureWithUVMapping; returns the packed region id or -1 for
		// empty texels.
		return regionForPixel[y*textureWidth+x];
	}

	/**
	 * Linear search over the inset UV rectangles with half-open bounds, returning the first match.
	 * UVs inside a region's 1.1-texel inset border, or outside every region, give -1.
	 */
	public int getRegionGivenUV(double u, double v) {
		int rv = -1;
		for (int r=0;r<regions.length;r++){
			if (u >= regions[r].minU && u < regions[r].maxU){
				if (v >= regions[r].minV && v < regions[r].maxV){
					rv = r;
					break;
				}
			}
		}
		return rv;
	}
	
	/**
	 * Scratch vectors reused by calcVNormalOrthos.
	 */
	Vector3f v1 = new Vector3f();
	Vector3f v2 = new Vector3f();
	Vector3f res = new Vector3f();
	/**
	 * For each index entry, ortho1 = normalize(any x n) and ortho2 = normalize(ortho1 x n).
	 * Example: n = (0, 0, 1) with any the normalized (-1, -1, -1) gives ortho1 = (-0.7071, 0.7071,
	 * 0) and ortho2 = (0.7071, 0.7071, 0). When |any · n| exceeds 0.98, any switches to (1, -1, 1)
	 * so the cross product does not vanish.
	 */
	public void calcVNormalOrthos(){
		float[] vnormals = object.getVNormals();
		int[] indices = object.getIndices();
		Vector3f any = new Vector3f();//used to find orthonormal
		Vector3f any_orig = new Vector3f(-1.0f, -1.0f, -1.0f);
		any_orig.normalize();
		
		// Without vertex normals, ortho1, ortho2 and did_vnormals keep their previous values.
		if (vnormals != null){
			did_vnormals = new boolean[vnormals.length/3];//3 floats per coordinate
			ortho1 = new float[numFaces*vertsPerFace*3];
			ortho2 = new float[numFaces*vertsPerFace*3];
			for (int i=0;i<indices.length;i++){
				any.x = any_orig.x;
				any.y = any_orig.y;
				any.z = any_orig.z;
				float dotProd = vnormals[indices[i]*3]*any.x + vnormals[indices[i]*3+1]*any.y + vnormals[indices[i]*3+2]*any.z;
				if (java.lang.Math.abs(dotProd)>0.98){
					//pick something different, not parallel
					any.x = 1;
					any.y = -1;
					any.z = 1;
				}
				v2.x = vnormals[indices[i]*3];
				v2.y = vnormals[indices[i]*3+1];
				v2.z = vnormals[indices[i]*3+2];
				res.cross(any, v2);
				res.normalize();
				ortho1[i*3] = res.x;
				ortho1[i*3+1] = res.y;
				ortho1[i*3+2] = res.z;
				
				v1.x = res.x;
				v1.y = res.y;
				v1.z = res.z;
				res.cross(v1,v2);
				res.normalize();
				ortho2[i*3] = res.x;
				ortho2[i*3+1] = res.y;
				ortho2[i*3+2] = res.z;
			}
		}
	}
	
	/**
	 * Static, and writes into aoo only when doNormals is true, so aoo is not touched otherwise. A
	 * new AoShadingData replaces whatever the geometry held. Faces are walked with
	 * shadingData.vertsPerFace corners each.
	 */
	public static void precomputeIntersectData(AoGeometry object, AmbientOcclusionObject aoo, boolean doNormals){
		Vector3f any = new Vector3f();//used to find orthonormal
		Vector3f any_orig = new Vector3f(-1.0f, -1.0f, -1.0f);
		any_orig.normalize();
		float[] verts = object.getCoords();
		int[] indices = object.getIndices();
		float[] normals = null;
		Vector3f v1 = new Vector3f();
		Vector3f v2 = new Vector3f();
		Vector3f res = new Vector3f();
		
		//create shading data
		AoShadingData shadingData = new AoShadingData();
		object.setAoShadingData(shadingData);
		
		int numFaces = object.getTriangleCount();
		shadingData.vec1s = new float[numFaces * 3];
		shadingData.vec2s = new float[numFaces * 3];
		// Face normals, their two orthogonals and sourceFaces are produced only when doNormals is
		// set; the normals are handed to the geometry at the end.
		if (doNormals){
			normals = new float[numFaces * 3];
			//orthogonals to each face normal
			aoo.normals_ortho1 = new float[numFaces * 3];
			aoo.normals_ortho2 = new float[numFaces * 3];
			aoo.sourceFaces = new int[numFaces];//1 per face
		}
		shadingData.vec1_vec1 = new float[numFaces];
		shadingData.vec1_vec2 = new float[numFaces];
		shadingData.vec2_vec2 = new float[numFaces];
		shadingData.vecs_denom_inv = new float[numFaces];
		shadingData.faceSurfaceArea = new float[numFaces];
		if (shadingData.vertsPerFace == 4){
			shadingData.vec3s = new float[numFaces * 3];
			shadingData.vec4s = new float[numFaces * 3];
			shadingData.vec3_vec3 = new float[numFaces];
			shadingData.vec3_vec4 = new float[numFaces];
			shadingData.vec4_vec4 = new float[numFaces];
			shadingData.vecs34_denom_inv = new float[numFaces];
		}
		Vector3f cross = new Vector3f();
		for (int i=0;i<numFaces;i++){
			shadingData.vec1s[i*3] = 0.0f;
			shadingData.vec1s[i*3+1] = 0.0f;
			shadingData.vec1s[i*3+2] = 0f;
			shadingData.vec2s[i*3] = 0.0f;
			shadingData.vec2s[i*3+1] = 0.0f;
			shadingData.vec2s[i*3+2] = 0f;
			if (doNormals){
				aoo.sourceFaces[i] = i;
			}
			if (shadingData.vertsPerFace == 4){
				shadingData.vec3s[i*3] = 0.0f;
				shadingData.vec3s[i*3+1] = 0.0f;
				shadingData.vec3s[i*3+2] = 0f;
				shadingData.vec4s[i*3] = 0.0f;
				shadingData.vec4s[i*3+1] = 0.0f;
				shadingData.vec4s[i*3+2] = 0f;
			}
			int vertIndex3ofFace = i*shadingData.vertsPerFace+3;
			int vertIndex2ofFace = i*shadingData.vertsPerFace+2;
			int vertIndex1ofFace = i*shadingData.vertsPerFace+1;
			int vertIndex0ofFace = i*shadingData.vertsPerFace+0;
			int comp0 = indices[vertIndex0ofFace] * 3;
			int comp1 = indices[vertIndex1ofFace] * 3;
			int comp2 = indices[vertIndex2ofFace] * 3;
			int comp3 = 0;
			if (shadingData.vertsPerFace == 4){
				comp3 = indices[vertIndex3ofFace] * 3;
			}
			// vec1 = p1 - p0 and vec2 = p2 - p0. Their dot products and inverse determinant below
			// are the terms needed for barycentric coordinates of a point in the face's plane.
			shadingData.vec2s[i*3] = verts[comp2] - verts[comp0];
			shadingData.vec2s[i*3+1] = verts[comp2+1] - verts[comp0+1];
			shadingData.vec2s[i*3+2] = verts[comp2+2] - verts[comp0+2];
			shadingData.vec1s[i*3] = verts[comp1] - verts[comp0];
			shadingData.vec1s[i*3+1] = verts[comp1+1] - verts[comp0+1];
			shadingData.vec1s[i*3+2] = verts[comp1+2] - verts[comp0+2];
			if (doNormals){
				// Component-wise vec1 x vec2. Its length is twice the triangle area, so halving it
				// gives faceSurfaceArea.
				normals[i*3] = shadingData.vec1s[i*3+1] * shadingData.vec2s[i*3+2] - shadingData.vec1s[i*3+2] * shadingData.vec2s[i*3+1];
				normals[i*3+1] = -(shadingData.vec1s[i*3] * shadingData.vec2s[i*3+2] - shadingData.vec1s[i*3+2] * shadingData.vec2s[i*3]);
				normals[i*3+2] = shadingData.vec1s[i*3] * shadingData.vec2s[i*3+1] - shadingData.vec1s[i*3+1] * shadingData.vec2s[i*3];
				float norm = (float)Math.sqrt(normals[i*3]*normals[i*3] + normals[i*3+1]*normals[i*3+1] + normals[i*3+2]*normals[i*3+2]);
				shadingData.faceSurfaceArea[i] = norm * 0.5f;
				// Degenerate faces keep their tiny unnormalized normal rather than being divided
				// by nearly zero.
				if (norm > 0.000001){
					normals[i*3] /= norm;
					normals[i*3+1] /= norm;
					normals[i*3+2] /= norm;
				}
				//get ortho
				any.x = any_orig.x;
				any.y = any_orig.y;
				any.z = any_orig.z;
				float dotP = normals[i*3]*any.x + normals[i*3+1]*any.y + normals[i*3+2]*any.z;
				if (java.lang.Math.abs(dotP)>0.98){
					//pick something different, not parallel
					any.x = 1;
					any.y = -1;
					any.z = 1;
				}
				v2.x = normals[i*3];
				v2.y = normals[i*3+1];
				v2.z = normals[i*3+2];
				res.cross(any, v2);
				// v1 keeps the unnormalized cross product; normalizing only rescales it, so ortho2
				// still comes out perpendicular to both the normal and ortho1.
				v1.x = res.x;
				v1.y = res.y;
				v1.z = res.z;
				res.normalize();
				aoo.normals_ortho1[i*3] = res.x;
				aoo.normals_ortho1[i*3+1] = res.y;
				aoo.normals_ortho1[i*3+2] = res.z;
				
				res.cross(v1,v2);
				res.normalize();
				aoo.normals_ortho2[i*3] = res.x;
				aoo.normals_ortho2[i*3+1] = res.y;
				aoo.normals_ortho2[i*3+2] = res.z;
			}
			shadingData.vec1_vec1[i] = shadingData.vec1s[i*3]*shadingData.vec1s[i*3] + shadingData.vec1s[i*3+1]*shadingData.vec1s[i*3+1] + shadingData.vec1s[i*3+2]*shadingData.vec1s[i*3+2];
			shadingData.vec2_vec2[i] = shadingData.vec2s[i*3]*shadingData.vec2s[i*3] + shadingData.vec2s[i*3+1]*shadingData.vec2s[i*3+1] + shadingData.vec2s[i*3+2]*shadingData.vec2s[i*3+2];
			shadingData.vec1_vec2[i] = shadingData.vec1s[i*3]*shadingData.vec2s[i*3] + shadingData.vec1s[i*3+1]*shadingData.vec2s[i*3+1] + shadingData.vec1s[i*3+2]*shadingData.vec2s[i*3+2];
			float denom = shadingData.vec1_vec2[i] * shadingData.vec1_vec2[i] - shadingData.vec1_vec1[i] * shadingData.vec2_vec2[i];
			shadingData.vecs_denom_inv[i] = 1.0f/denom;//no div by 0 check
			// For quads, vec3 = p2 - p0 and vec4 = p3 - p0 describe the second triangle (0, 2, 3),
			// whose area is added, so faceSurfaceArea covers the whole quad.
			if (shadingData.vertsPerFace == 4){
				shadingData.vec4s[i*3] = verts[comp3] - verts[comp0];
				shadingData.vec4s[i*3+1] = verts[comp3+1] - verts[comp0+1];
				shadingData.vec4s[i*3+2] = verts[comp3+2] - verts[comp0+2];
				shadingData.vec3s[i*3] = verts[comp2] - verts[comp0];
				shadingData.vec3s[i*3+1] = verts[comp2+1] - verts[comp0+1];
				shadingData.vec3s[i*3+2] = verts[comp2+2] - verts[comp0+2];
				cross.cross(new Vector3f(shadingData.vec3s[i*3],shadingData.vec3s[i*3+1],shadingData.vec3s[i*3+2]),new Vector3f(shadingData.vec4s[i*3],shadingData.vec4s[i*3+1],shadingData.vec4s[i*3+2]));
				if (doNormals){
					float norm = (float)Math.sqrt(cross.x*cross.x+cross.y*cross.y+cross.z*cross.z);
					shadingData.faceSurfaceArea[i] += norm * 0.5f;
				}
				shadingData.vec3_vec3[i] = shadingData.vec3s[i*3]*shadingData.vec3s[i*3] + shadingData.vec3s[i*3+1]*shadingData.vec3s[i*3+1] + shadingData.vec3s[i*3+2]*shadingData.vec3s[i*3+2];
				shadingData.vec4_vec4[i] = shadingData.vec4s[i*3]*shadingData.vec4s[i*3] + shadingData.vec4s[i*3+1]*shadingData.vec4s[i*3+1] + shadingData.vec4s[i*3+2]*shadingData.vec4s[i*3+2];
				shadingData.vec3_vec4[i] = shadingData.vec3s[i*3]*shadingData.vec4s[i*3] + shadingData.vec3s[i*3+1]*shadingData.vec4s[i*3+1] + shadingData.vec3s[i*3+2]*shadingData.vec4s[i*3+2];
				denom = shadingData.vec3_vec4[i] * shadingData.vec3_vec4[i] - shadingData.vec3_vec3[i] * shadingData.vec4_vec4[i];
				shadingData.vecs34_denom_inv[i] = 1.0f/denom;//no div by 0 check
			}
		}
		if (doNormals){
			object.setFaceNormals(normals);
		}
	}
	
	/**
	 * Filled by subdivideFace and created on first use: newFaces holds the pieces and oldFaces the
	 * index of each face that was split.
	 */
	public ArrayList<Face> newFaces = null;
	public ArrayList<Integer> oldFaces = null;
	
	/**
	 * Lomuto partition around the element at high, sorting ascending in place. Example: [5, 2, 8,
	 * 3] pivots on 3, becomes [2, 3, 8, 5] with the pivot at 1, then recurses on the right part
	 * [8, 5].
	 */
	public void quickSort(ArrayList<Integer> faces, int low, int high){
		int i = low;
		int j = high;
		Integer test = faces.get(high);
		
		i=low-1;
		for(j=low; j<high; ++j)
		{
			Integer face_j = faces.get(j);
			if(face_j <= test)
			{
				++i;
				// swap
				Integer temp = face_j;
				faces.set(j, faces.get(i));
				faces.set(i, temp);
			}
		}

		//move pivot into place
		Integer temp = faces.get(i+1);
		faces.set(i+1, faces.get(high));
		faces.set(high, temp);
		
		int q = i+1;
		
		// recursively sort subsets around pivot
		if (low<high) {
			if(low < q)
			{
				quickSort(faces, low, (q-1));
			}
			if(q < high)
			{
				quickSort(faces, (q+1), high);
			}
		}
	}
	
	/**
	 * Sorts oldFaces in ascending order.
	 */
	public void sortFaces(){
		// Call only after subdivideFace has run, since oldFaces is null until then and needs at
		// least one entry.
		quickSort(oldFaces, 0, oldFaces.size()-1);
	}
	
	/**
	 * Inner class so the copying constructors can read the outer object's geometry. p4 is null for
	 * triangles, and an origVIndex of -1 marks a corner that is a new midpoint rather than an
	 * existing vertex.
	 */
	private class Face{
		int sourceFace;
		int origFace;
		int origVIndex1;
		int origVIndex2;
		int origVIndex3;
		int origVIndex4;
		Point3f p1;
		Point3f p2;
		Point3f p3;
		Point3f p4;
		Face(int sourceFace, int face, Point3f first, Point3f second, Point3f third){
			this.sourceFace = sourceFace;
			origFace = face;
			origVIndex1 = -1;
			origVIndex2 = -1;
			origVIndex3 = -1;
			origVIndex4 = -1;
			this.p1 = new Point3f(first);
			this.p2 = new Point3f(second);
			this.p3 = new Point3f(third);
		}
		//first point copied from vertex index
		Face(int sourceFace, int face, int vIndexCopy, Point3f second, int orig2, Point3f third, int orig3){
			// The first corner is copied from the vertex at index position vIndexCopy and keeps
			// that position in origVIndex1.
			float[] verts = object.getCoords();
			int[] indices = object.getIndices();
			this.sourceFace = sourceFace;
			origFace = face;
			origVIndex1 = vIndexCopy;
			origVIndex2 = orig2;
			origVIndex3 = orig3;
			this.p1 = new Point3f(verts[indices[vIndexCopy]*3],verts[indices[vIndexCopy]*3+1],verts[indices[vIndexCopy]*3+2]);
			this.p2 = new Point3f(second);
			this.p3 = new Point3f(third);
		}
		//quad, first point copied from vertex index
		Face(int sourceFace, int face, int vIndexCopy, Point3f second, int orig2, Point3f third, int orig3, Point3f fourth, int orig4){
			this(sourceFace, face, vIndexCopy, second,orig2,third,orig3);
			this.p4 = new Point3f(fourth);
			this.origVIndex4 = orig4;
		}
	}
	
	/**
	 * Subdivides the given face at the midpoints of the edges selected by the
	 * edges bit mask and adds the resulting faces to newFaces.
	 * @param face
	 * @param edges bit mask of the edges to split
	 */
	public void subdivideFace(int sourceFace, int face, boolean smoothShading, int edges) {
		
		// Triangle bits: 0x01 splits edge 0-1 (midA), 0x02 edge 1-2 (midB), 0x04 edge 0-2 (midC),
		// and 0x07 gives three corner triangles plus the middle one. Quad bits: 0x01 splits edges
		// 0-1 and 2-3, 0x02 splits 1-2 and 3-0, and 0x03 adds the centre for four quads.
		float verts[] = object.getCoords();
		int[] indices = object.getIndices();

		int vertIndex3ofFace = face*vertsPerFace+3;
		int vertIndex2ofFace = face*vertsPerFace+2;
		int vertIndex1ofFace = face*vertsPerFace+1;
		int vertIndex0ofFace = face*vertsPerFace+0;

		int comp0 = indices[vertIndex0ofFace] * 3;
		int comp1 = indices[vertIndex1ofFace] * 3;
		int comp2 = indices[vertIndex2ofFace] * 3;
		int comp3 = vertsPerFace == 4 ? indices[vertIndex3ofFace] * 3 : 0;
		
		if ((edges & 0x01) != 0){
			midA.x = (verts[comp1]+verts[comp0]) * 0.5f;
			midA.y = (verts[comp1+1]+verts[comp0+1]) * 0.5f;
			midA.z = (verts[comp1+2]+verts[comp0+2]) * 0.5f;
		}
		if ((edges & 0x02) != 0){
			midB.x = (verts[comp1]+verts[comp2]) * 0.5f;
			midB.y = (verts[comp1+1]+verts[comp2+1]) * 0.5f;
			midB.z = (verts[comp1+2]+verts[comp2+2]) * 0.5f;
		}

		if (newFaces == null){
			newFaces = new ArrayList<Face>();
		}
		if (oldFaces == null){
			oldFaces = new ArrayList<Integer>();
		}
		// The face is recorded even when edges matches no case, in which case no new faces are
		// added.
		oldFaces.add(new Integer(face));
		if (vertsPerFace == 3){
			if ((edges & 0x04) != 0){
				midC.x = (verts[comp0]+verts[comp2]) * 0.5f;
				midC.y = (verts[comp0+1]+verts[comp2+1]) * 0.5f;
				midC.z = (verts[comp0+2]+verts[comp2+2]) * 0.5f;
			}
			if (edges == 0x07){
				newFaces.add(new Face(sourceFace, face, vertIndex0ofFace, midA, -1, midC, -1));
				newFaces.add(new Face(sourceFace, face, vertIndex1ofFace, midB, -1, midA, -1));
				newFaces.add(new Face(sourceFace, face, vertIndex2ofFace, midC, -1, midB, -1));
				newFaces.add(new Face(sourceFace, face, midA, midB, midC));
			}else if(edges == 0x01){
				//split AB
				Point3f p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midA,-1,p,vertIndex2ofFace));
				p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex1ofFace,p,vertIndex2ofFace,midA,-1));
			}else if(edges == 0x02){
				//split BC
				Point3f p = new Point3f(verts[comp1],verts[comp1+1],verts[comp1+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,p,vertIndex1ofFace,midB,-1));
				p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midB,-1,p,vertIndex2ofFace));
			}else if(edges == 0x04){
				//split AC
				Point3f p = new Point3f(verts[comp1],verts[comp1+1],verts[comp1+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,p,vertIndex1ofFace,midC,-1));
				p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex1ofFace,p,vertIndex2ofFace,midC,-1));
			}else if(edges == 0x03){
				//split AB and BC
				Point3f p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				// With edges 0x03 the pieces are (v0, midA, v2), (v1, midB, midA) and (v2, midA,
				// midB).
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midA,-1,p,vertIndex2ofFace));
				newFaces.add(new Face(sourceFace, face,vertIndex1ofFace,midB,-1,midA,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex2ofFace,midA,-1,midB,-1));
			}else if(edges == 0x05){
				//split AB and AC
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midA,-1,midC,-1));
				Point3f p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex1ofFace,p,vertIndex2ofFace,midA,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex2ofFace,midC,-1,midA,-1));
			}else if(edges == 0x6){
				//split BC and AC
				Point3f p = new Point3f(verts[comp1],verts[comp1+1],verts[comp1+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,p,vertIndex1ofFace,midB,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex2ofFace,midC,-1,midB,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midB,-1,midC,-1));
			}
		}else{
			// For quads midC is the midpoint of edges 2-3 and midD of edges 3-0, reusing the
			// triangle labels for different edges.
			if ((edges & 0x01) != 0){
				midC.x = (verts[comp3]+verts[comp2]) * 0.5f;
				midC.y = (verts[comp3+1]+verts[comp2+1]) * 0.5f;
				midC.z = (verts[comp3+2]+verts[comp2+2]) * 0.5f;
			}
			if ((edges & 0x02) != 0){
				midD.x = (verts[comp3]+verts[comp0]) * 0.5f;
				midD.y = (verts[comp3+1]+verts[comp0+1]) * 0.5f;
				midD.z = (verts[comp3+2]+verts[comp0+2]) * 0.5f;
			}
			if (edges == 0x03){
				// The centre is the average of the four corners, used only when both edge pairs
				// are split.
				midE.x = (verts[comp0] + verts[comp1] + verts[comp2] + verts[comp3])*0.25f;
				midE.y = (verts[comp0+1] + verts[comp1+1] + verts[comp2+1] + verts[comp3+1])*0.25f;
				midE.z = (verts[comp0+2] + verts[comp1+2] + verts[comp2+2] + verts[comp3+2])*0.25f;
			}
			
			if (edges == 0x03){
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midA,-1,midE,-1,midD,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex1ofFace,midB,-1,midE,-1,midA,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex2ofFace,midC,-1,midE,-1,midB,-1));
				newFaces.add(new Face(sourceFace, face,vertIndex3ofFace,midD,-1,midE,-1,midC,-1));
			}else if(edges == 0x01){
				// Splitting edges 0-1 and 2-3 gives (v0, midA, midC, v3) and (v1, v2, midC, midA).
				Point3f p = new Point3f(verts[comp3],verts[comp3+1],verts[comp3+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,midA,-1,midC,-1,p,vertIndex3ofFace));
				p = new Point3f(verts[comp2],verts[comp2+1],verts[comp2+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex1ofFace,p,vertIndex2ofFace,midC,-1,midA,-1));
			}else if(edges == 0x02){
				Point3f p = new Point3f(verts[comp1],verts[comp1+1],verts[comp1+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex0ofFace,p,vertIndex1ofFace,midB,-1,midD,-1));
				p = new Point3f(verts[comp3],verts[comp3+1],verts[comp3+2]);
				newFaces.add(new Face(sourceFace, face,vertIndex2ofFace,p,vertIndex3ofFace,midD,-1,midB,-1));
			}
			
		}
		
	}
	
	/**
	 * Finds up to two faces containing both given vertices and returns triples of (face, corner of
	 * v1's entry, corner of v2's entry). Unused slots stay -1. v1 and v2 serve both as the
	 * coordinate index for the position key and as the entry searched for in the lists.
	 */
	public int[] getFaces(int v1, int v2){
		float[] verts = object.getCoords();
		IntHashMap hm_vnormals = object.getVNormalsHashMap();
		
		int numRVs = 6;//room for 2 faces, 3 values each
		int[] rv = new int[numRVs];
		int rvIndex = 0;
		for (int i=0;i<numRVs;i++){
			rv[i] = -1;
		}
		
		IntHashMap.HashKey key1 = VertexIndexListArray.makeHashKey(verts, (float[][])null, v1);
		VertexIndexListArray iListArray1 = (VertexIndexListArray)hm_vnormals.get(key1);
		IntHashMap.HashKey key2 = VertexIndexListArray.makeHashKey(verts, (float[][])null, v2);
		VertexIndexListArray iListArray2 = (VertexIndexListArray)hm_vnormals.get(key2);
		// Either position missing from the map gives the all -1 result.
		if (iListArray1 == null || iListArray2 == null){
			return rv;
		}
		
		VertexIndexList[] indexLists1 = iListArray1.getLists();
		VertexIndexList[] indexLists2 = iListArray2.getLists();
		VertexIndexList ilist1 = null;
		VertexIndexList ilist2 = null;
		
		// Picks the list at this position that actually contains v1; if none does, ilist1 ends
		// null and no faces are returned.
		for (int i=0;i<indexLists1.length;i++){
			ilist1 = indexLists1[i];
			if (ilist1.hasVertexIndex(v1)){
				break;
			}
			ilist1 = null;
		}
		for (int i=0;i<indexLists2.length;i++){
			ilist2 = indexLists2[i];
			if (ilist2.hasVertexIndex(v2)){
				break;
			}
			ilist2 = null;
		}
		//find common faces
		if (ilist1 != null && ilist2 != null){
			// Example with three corners per face: entries 12 and 14 both lie in face 4, giving 4,
			// 0, 2. Both loops stop once six values are written.
			for (int i=0;rvIndex<numRVs && i<ilist1.getSize();i++){
				int edge_v1 = ilist1.getVertexIndex(i);
				int potenFace = edge_v1 / vertsPerFace;
				for (int j=0;rvIndex<numRVs && j<ilist2.getSize();j++){
					int edge_v2 = ilist2.getVertexIndex(j);
					if ((edge_v2 / vertsPerFace) == potenFace){
						rv[rvIndex] = potenFace;
						rv[rvIndex+1] = edge_v1 % vertsPerFace;
						rv[rvIndex+2] = edge_v2 % vertsPerFace;
						rvIndex+=3;
					}
				}
			}
		}
		return rv;
	}
	
	public void debugAdjustTextureBeforeApplying(BufferedImage image){
		
	}

	/**
	 * Writes the indices and then the coordinate, face normal, vertex normal, colour, UV, AO UV
	 * and occlusion arrays. Each array takes a line with its length and a line of comma-separated
	 * values, in a file named after this object's hash code. If the file cannot be opened, the
	 * stack trace is printed and nothing is written.
	 */
	public void debugOutputAoObject() {
		File f = new File("C:\\tempAO\\");
		//make dir if necessary
		f.mkdirs();
		PrintWriter pw = null;
		File file = new File(f,"aoObject_" + hashCode() + ".txt");
		try {
			pw= new PrintWriter( new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (pw != null){
			printInts(pw,object.getIndices());
			printFloats(pw,object.getCoords());
			printFloats(pw,object.getFaceNormals());
			printFloats(pw,object.getVNormals());
			printFloats(pw,object.getColors());
			printFloats(pw,object.getUvCoords());
			printFloats(pw,object.getAoUvCoords());
			printFloats(pw,object.getOcclusionValues());
			
			pw.close();
		}
	}

	private void printInts(PrintWriter pw, int[] values){
		// A null array is written as a count of 0 followed by an empty line, so readers can still
		// count sections.
		pw.println((values!=null?values.length:0));
		if (values != null){
			for (int i=0;i<values.length;i++){
				if (i != 0){
					pw.print(",");
				}
				pw.print(values[i]);
			}
		}
		pw.println();
	}

	private void printFloats(PrintWriter pw, float[] values){
		pw.println((values!=null?values.length:0));
		if (values != null){
			for (int i=0;i<values.length;i++){
				if (i != 0){
					pw.print(",");
				}
				pw.print(values[i]);
			}
		}
		pw.println();
	}
	
	public AmbientOcclusionOptions getAoOptions() {
		return aoOptions;
	}

	public void setAoOptions(AmbientOcclusionOptions aoOptions) {
		this.aoOptions = aoOptions;
	}

	public float[] getTexture() {
		return texture;
	}

	public float[] getUVs() {
		return uvs;
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}
	
	/**
	 * Precompute ray origins for each face corner, slightly moved from the corner
	 * towards the other corners of the face.
	 */
	public void calcOrigins() {
		// Each corner's origin takes 0.999 of its own position and 0.0005 of each of two other
		// corners. The weights sum to 1, so the point stays in the face's plane just inside the
		// corner. Example: corners (0,0,0), (10,0,0), (0,10,0) give (0.005, 0.005, 0) for the
		// first. Requires origins of at least numFaces * vertsPerFace * 3 floats.
		int comp4 = 0;
		int o3 = 0;
		float verts[] = object.getCoords();
		int[] indices = object.getIndices();
		for (int face_i=0;face_i<numFaces;face_i++){
			int vindex = face_i*vertsPerFace;
			// comp1 to comp4 are the coordinate offsets of corners 0 to 3.
			int comp1 = indices[vindex]*3;
			int comp2 = indices[vindex+1]*3;
			int comp3 = indices[vindex+2]*3;
			if (vertsPerFace == 4){
				comp4 = indices[vindex+3]*3;
			}
			int o0 = vindex*3;
			int o1 = (vindex+1)*3;
			int o2 = (vindex+2)*3;
			if (vertsPerFace == 4){
				o3 = (vindex+3)*3;
			}
			origins[o0] = verts[comp1]*0.999f + verts[comp2]*(0.0005f)  + verts[comp3]*(0.0005f) ;
			origins[o0+1] = verts[comp1+1]*0.999f + verts[comp2+1]*(0.0005f)  + verts[comp3+1]*(0.0005f) ;
			origins[o0+2] = verts[comp1+2]*0.999f + verts[comp2+2]*(0.0005f)  + verts[comp3+2]*(0.0005f) ;
			origins[o1] = verts[comp1]*0.0005f + verts[comp2]*(0.999f)  + verts[comp3]*(0.0005f) ;
			origins[o1+1] = verts[comp1+1]*0.0005f + verts[comp2+1]*(0.999f)  + verts[comp3+1]*(0.0005f) ;
			origins[o1+2] = verts[comp1+2]*0.0005f + verts[comp2+2]*(0.999f)  + verts[comp3+2]*(0.0005f) ;
			origins[o2] = verts[comp1]*0.0005f + verts[comp2]*(0.0005f)  + verts[comp3]*(0.999f) ;
			origins[o2+1] = verts[comp1+1]*0.0005f + verts[comp2+1]*(0.0005f)  + verts[comp3+1]*(0.999f) ;
			origins[o2+2] = verts[comp1+2]*0.0005f + verts[comp2+2]*(0.0005f)  + verts[comp3+2]*(0.999f) ;
			if (vertsPerFace == 4){
				// Quad corner 3 is nudged toward corners 0 and 2.
				origins[o3] = verts[comp1]*0.0005f + verts[comp3]*(0.0005f)  + verts[comp4]*(0.999f) ;
				origins[o3+1] = verts[comp1+1]*0.0005f + verts[comp3+1]*(0.0005f)  + verts[comp4+1]*(0.999f) ;
				origins[o3+2] = verts[comp1+2]*0.0005f + verts[comp3+2]*(0.0005f)  + verts[comp4+2]*(0.999f) ;
			
			}
		}
	}

	/**
	 * Applies to every instance constructed afterwards.
	 */
	public static void setRenderingLoop(RenderingLoop rl) {
		renderingLoop = rl;
	}

	public AmbientOcclusionObject(AoGeometry obj, boolean textureBased, AmbientOcclusionOptions aoOptions){
		this.setAoOptions(aoOptions);
		object = obj;
		if (textureBased){
			// The unlock in finally runs even if texture building throws, so the scene graph is
			// never left locked.
			try{
				if (renderingLoop != null){
					renderingLoop.lockSceneGraph();
				}
				System.out.println("obj has uv coords=" + obj.getUvCoords());
				AoGeometry originalObject = obj;
				//work on a copy
				object = obj.shallowCopy();
				// Earlier AO UVs are dropped and the shared indices rebuilt, so regions are always
				// computed from fresh geometry.
				if (object.getAoUvCoords() != null){
					//redo regions if computed earlier
					object.setAoUvCoords(null);
					object.explodeIndices();
					object.createVertexNormalsAndSharedIndices(true);
				}
				createTextureWithUVMapping();
				//copy over changed values
				originalObject.setCoords(object.getCoords());
				originalObject.setUvCoords(object.getUvCoords());
				originalObject.setAoUvCoords(object.getAoUvCoords());
				originalObject.setFaceNormals(object.getFaceNormals());
				originalObject.setIndices(object.getIndices());
				originalObject.setVNormals(object.getVNormals());
				originalObject.setVNormalsHashMap(object.getVNormalsHashMap());
				if (object.getOcclusionValues() != null){
					originalObject.setOcclusionValues(object.getOcclusionValues());
				}
				originalObject.updateColorsAccordingToOptions();
				object = originalObject;
			}finally{
				if (renderingLoop != null){
					renderingLoop.unlockSceneGraph();
				}
			}
		}
		//set num faces
		vertsPerFace = 3;
		float verts[] = object.getCoords();
		int numCoords = object.getCoordCount();
		origins = new float[numCoords * 3];
		numFaces = object.getTriangleCount();
		origNumFaces = numFaces;
		occlusionValues = new float[verts.length/3];//indexed by vertex
		for (int i=0;i<occlusionValues.length;i++){
			occlusionValues[i] = -1;
		}
		// calcOrigins needs origins, numFaces and vertsPerFace set above, and calcVNormalOrthos
		// sizes its arrays from numFaces, so these calls must follow the assignments.
		calcOrigins();
		precomputeIntersectData(object, this, true);
		calcVNormalOrthos();
		
	}
}
