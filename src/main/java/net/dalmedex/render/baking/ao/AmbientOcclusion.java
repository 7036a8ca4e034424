/*
 * Computes ambient occlusion for meshes by casting rays over the hemisphere above each surface
 * point and recording the fraction that escape, either per texel of an occlusion texture or per
 * mesh vertex. computeAmbientOcclusionInit must run first: it wraps each geometry for the worker,
 * fills the shared sample arrays once per process under lock, builds the worker's kd-tree and
 * prepares its traversal stack. computeAmbientOcclusionExec then shades one object index, calling
 * shadeOneSample for every ray, and computeAmbientOcclusionEnd destroys the tree. Sample arrays,
 * counters and flags are static and shared by every worker, while the tree, stack and scratch ray
 * values belong to the AOWorker.
 */
package net.dalmedex.render.baking.ao;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.common.utilities.MemoryWarningSystem;
import net.dalmedex.i3d.I3dProgressBarInterface;
import net.dalmedex.icescenegraph.geometry.IntHashMap;
import net.dalmedex.icescenegraph.geometry.VertexIndexList;
import net.dalmedex.icescenegraph.geometry.VertexIndexListArray;
import net.dalmedex.math.MathUtilities;
import net.dalmedex.render.kdtree.KDStackElem;
import net.dalmedex.render.kdtree.KDTree;
import net.dalmedex.render.kdtree.KDTreeNode;
import net.dalmedex.render.kdtree.KDTreeOptions;
import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

public class AmbientOcclusion {
	/**
	 * Guards the one-time build of the shared sample arrays and every kd-tree construction, so two
	 * workers never fill the samples or change KDTree.SCALE at the same time.
	 */
	public static Object lock = new Object();
	/**
	 * Guards only the running countVertices total that is added to at the end of each vertex pass.
	 */
	public static Object lock2 = new Object();
	/**
	 * Set true inside lock once every sample array is filled; an early ERROR return leaves it
	 * false, so the next Init builds the samples again from the start.
	 */
	public static boolean alreadyInitialized = false;
	/**
	 * Polled by the kd-tree rebuild loop and after each face in vertex shading; once true, vertex
	 * shading returns OK with only the faces finished so far filled in.
	 */
	public static boolean isInterrupted = false;
	
	//////////////////////////////////////////////////////
	//
	// Stats and timing...
	// 
	//////////////////////////////////////////////////////
	public static long freeMem1, freeMem2, sampleTime, bbTime, faceTime, computeTime;
	/**
	 * Faces finished in the current vertex pass; reset at the start of each pass and counted after
	 * every face.
	 */
	public static long totalFacesCompleted;
	/**
	 * Taken from System.nanoTime when each object's texel or vertex pass begins.
	 */
	public static long aoStartTime = 0;
	public static long aoRunStart = 0;
	public static long aoRunEnd = 0;
	public static long aoLastEstimate = 0;
	/**
	 * Ray-test counters are reset to zero at the end of Init; the no-tree path in shadeOneSample
	 * adds to countBBHit, countFaceMiss and countObjMiss without any lock.
	 */
	public static long countBBTest, countBBHit,
						countFaceTest, countFaceInnerTest, countFaceHit, 
						countQuadHit, countFaceMiss, countObjMiss;	
    public static long countTrueFaceHit;
    /**
     * Running total of face corners shaded across all vertex passes, updated under lock2.
     */
    public static long countVertices;

	//////////////////////////////////////////////////////
	//
	// Shared sample set: unit-square samples (z1, z2),
	// hemisphere directions (xD, yD, zD) and small
	// origin offsets (xP, yP, zP)
	//
	//////////////////////////////////////////////////////
	static double[] z1;
	static double[] z2;
	static double[] xD;
	static double[] yD;
	static double[] zD;
	static double[] xP;
	static double[] yP;
	static double[] zP;
	/**
	 * Reciprocal of numSamples, used to turn a sum of 0 or 1 sample results into an average.
	 */
	static double numSamples_inverse;
	static int numSamples;

	/**
	 * Number of leading samples tried first for each texel; if they all agree the remaining
	 * samples are skipped. The Poisson branch of Init replaces 24 with 16, one per cell of a 4x4
	 * grid.
	 */
	static int numSamplesImportant = 24;
	static double numSamplesImportant_inverse = 1.0 / numSamplesImportant;

	/**
	 * Returns the corners of one triangle at basePoint with edges 0.2 along vec1 and 2.0 along
	 * normal, listed twice: points 0..2 in one order and points 3..5 with the last two corners
	 * swapped, so the same triangle appears in both vertex orders.
	 */
	public static Point3f[] getVectorPoints(Point3f basePoint, Vector3f vec1, Vector3f normal) {
		Point3f[] points = new Point3f[6];
		points[0] = new Point3f(basePoint);
		points[1] = new Point3f(basePoint.x + 0.2f*vec1.x, basePoint.y + 0.2f*vec1.y, basePoint.z + 0.2f*vec1.z);
		points[2] = new Point3f(basePoint.x + 2.0f*normal.x, basePoint.y + 2.0f*normal.y, basePoint.z + 2.0f*normal.z);
		points[3] = new Point3f(basePoint);
		points[4] = new Point3f(basePoint.x + 2.0f*normal.x, basePoint.y + 2.0f*normal.y, basePoint.z + 2.0f*normal.z);
		points[5] = new Point3f(basePoint.x + 0.2f*vec1.x, basePoint.y + 0.2f*vec1.y, basePoint.z + 0.2f*vec1.z);
		return points;
	}

	/**
	 * Returns 36 corners of the axis-aligned box from minPoint to maxPoint as two triangles per
	 * side: slots 0-5 lie on the min-x side, 6-11 on max-z, 12-17 on max-x, 18-23 on min-z, 24-29
	 * on max-y and 30-35 on min-y.
	 */
	public static Point3f[] getBoxPoints(Point3f minPoint, Point3f maxPoint) {
		Point3f[] points = new Point3f[36];
		points[2] = new Point3f(minPoint.x, minPoint.y, minPoint.z);
		points[1] = new Point3f(minPoint.x, minPoint.y, maxPoint.z);
		points[0] = new Point3f(minPoint.x, maxPoint.y, minPoint.z);
		points[5] = new Point3f(minPoint.x, maxPoint.y, maxPoint.z);
		points[4] = new Point3f(minPoint.x, maxPoint.y, minPoint.z);
		points[3] = new Point3f(minPoint.x, minPoint.y, maxPoint.z);
		points[8] = new Point3f(minPoint.x, minPoint.y, maxPoint.z);
		points[7] = new Point3f(maxPoint.x, minPoint.y, maxPoint.z);
		points[6] = new Point3f(minPoint.x, maxPoint.y, maxPoint.z);
		points[11] = new Point3f(maxPoint.x, maxPoint.y, maxPoint.z);
		points[10] = new Point3f(minPoint.x, maxPoint.y, maxPoint.z);
		points[9] = new Point3f(maxPoint.x, minPoint.y, maxPoint.z);
		points[14] = new Point3f(maxPoint.x, minPoint.y, maxPoint.z);
		points[13] = new Point3f(maxPoint.x, minPoint.y, minPoint.z);
		points[12] = new Point3f(maxPoint.x, maxPoint.y, maxPoint.z);
		points[17] = new Point3f(maxPoint.x, maxPoint.y, minPoint.z);
		points[16] = new Point3f(maxPoint.x, maxPoint.y, maxPoint.z);
		points[15] = new Point3f(maxPoint.x, minPoint.y, minPoint.z);
		points[20] = new Point3f(maxPoint.x, minPoint.y, minPoint.z);
		points[19] = new Point3f(minPoint.x, minPoint.y, minPoint.z);
		points[18] = new Point3f(maxPoint.x, maxPoint.y, minPoint.z);
		points[23] = new Point3f(minPoint.x, maxPoint.y, minPoint.z);
		points[22] = new Point3f(maxPoint.x, maxPoint.y, minPoint.z);
		points[21] = new Point3f(minPoint.x, minPoint.y, minPoint.z);
		points[26] = new Point3f(minPoint.x, maxPoint.y, minPoint.z);
		points[25] = new Point3f(minPoint.x, maxPoint.y, maxPoint.z);
		points[24] = new Point3f(maxPoint.x, maxPoint.y, minPoint.z);
		points[29] = new Point3f(maxPoint.x, maxPoint.y, maxPoint.z);
		points[28] = new Point3f(maxPoint.x, maxPoint.y, minPoint.z);
		points[27] = new Point3f(minPoint.x, maxPoint.y, maxPoint.z);
		points[32] = new Point3f(maxPoint.x, minPoint.y, maxPoint.z);
		points[31] = new Point3f(minPoint.x, minPoint.y, maxPoint.z);
		points[30] = new Point3f(maxPoint.x, minPoint.y, minPoint.z);
		points[35] = new Point3f(minPoint.x, minPoint.y, minPoint.z);
		points[34] = new Point3f(maxPoint.x, minPoint.y, minPoint.z);
		points[33] = new Point3f(minPoint.x, minPoint.y, maxPoint.z);
		return points;
	}

	/**
	 * An undirected edge with its smaller vertex index in lo; the no-argument form marks an empty
	 * edge with -1 in both fields.
	 */
	private static class FaceEdgeHelper {
		int lo;
		int hi;

		FaceEdgeHelper() {
			lo = -1;
			hi = -1;
		}

		FaceEdgeHelper(int lo, int hi) {
			this.lo = lo;
			this.hi = hi;
		}
	}

	/**
	 * Pairs a face index with the distinct edges recorded for it; the edge list starts with room
	 * for one entry.
	 */
	private static class FaceHelper {
		int face;
		ArrayList<FaceEdgeHelper> edges;

		FaceHelper(int f) {
			face = f;
			edges = new ArrayList<FaceEdgeHelper>(1);
		}

		FaceHelper(int f, int v1, int v2) {
			this(f);
			addEdge(v1, v2);
		}

		// stores the edge with its lower vertex first, skipping duplicates
		private void addEdge(int v1, int v2) {
			int lo, hi;
			if(v1 < v2) {
				lo = v1;
				hi = v2;
			} else {
				lo = v2;
				hi = v1;
			}
			// Example: with (3, 7) stored, addEdge(7, 3) normalises to lo 3, hi 7, matches the
			// stored edge in the linear scan and adds nothing.
			boolean doAdd = true;
			for(int i=0; i<edges.size(); i++) {
				FaceEdgeHelper feh = edges.get(i);
				if(feh.lo == lo && feh.hi == hi) {
					doAdd = false;
					break;
				}
			}
			if(doAdd) {
				edges.add(new FaceEdgeHelper(lo, hi));
			}
		}
	}

	/**
	 * Prepares a worker for shading: wraps each geometry in an AmbientOcclusionObject, with
	 * texture data when the worker is solving TEXTURE_AO_SHADED, fills the shared sample arrays if
	 * no earlier call has, optionally builds the kd-tree, then resets the counters and the
	 * worker's traversal stack. With cancelIfMemoryLow set, any low-memory check returns ERROR at
	 * once and the later steps are left undone.
	 */
	public static AmbientOcclusionStatus computeAmbientOcclusionInit(AOWorker aoWorker, 
			ArrayList<AoGeometry> objs_in_range, 
			int numSamplesSize, 
			boolean random, 
			boolean useKDTree,
			I3dProgressBarInterface progressBar,
			KDTreeOptions options,
			boolean cancelIfMemoryLow) {

		MemoryWarningSystem.resetFlags();

		AmbientOcclusionStatus status = AmbientOcclusionStatus.OK;
		if(progressBar != null) {
			progressBar.startProgress("Initializing Shading...", 1);
			progressBar.updateProgress(0);
		}
		
		// Copied into an array so each object keeps a fixed position; the no-tree path in
		// shadeOneSample compares these positions with originalObj.
		AoGeometry[] objs = new AoGeometry[objs_in_range.size()];
		objs_in_range.toArray(objs);
		
		AmbientOcclusionObject[] aoObjs = new AmbientOcclusionObject[objs.length];
		int numTris = 0;
		for(int i=0; i<objs.length; i++) {
			aoObjs[i] = new AmbientOcclusionObject(objs[i], 
										aoWorker.getCurrentlySolving() == RenderStyleShadingEnum.TEXTURE_AO_SHADED, 
										aoWorker.getAoOptions());
			// numTris totals the triangles over all objects; the kd-tree loop below compares its
			// leaf count with a tenth of this total.
			numTris += objs[i].getTriangleCount();
			
			if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
				return AmbientOcclusionStatus.ERROR;
			}
		}
		
		// Stored on the worker before the samples and tree exist; Exec and shadeOneSample read the
		// objects back from the worker.
		aoWorker.setAoObjs(aoObjs);
		
		//////////////////////////////////////////////////////
		//
		// This synchronized block does the random samples
		// set, and it's assumed that the samples set is
		// the same for all runs of this method
		// (otherwise locks aren't needed)
		//
		//////////////////////////////////////////////////////
		synchronized(lock) {
			// The flag is set once per process, when the samples are complete, so later calls
			// reuse the arrays and counts, including numSamplesImportant. numSamplesSize and
			// random are read only by the stratified branch.
			if(!alreadyInitialized) {
				
				// Chooses between a numSamplesSize-by-numSamplesSize grid of jittered or centred
				// points and Poisson-disc sampling; the false value selects the Poisson branch.
				boolean StratifiedRandomSampling = false;
				if(StratifiedRandomSampling) {
					numSamples = numSamplesSize * numSamplesSize;
					numSamples_inverse = 1.0 / numSamples;
					z1 = new double[numSamples];
					z2 = new double[numSamples];
					xD = new double[numSamples];
					yD = new double[numSamples];
					zD = new double[numSamples];
					xP = new double[numSamples];
					yP = new double[numSamples];
					zP = new double[numSamples];
					for(int i=0; i<numSamplesSize; i++) {
						for(int j=0; j<numSamplesSize; j++) {
							int index = i*numSamplesSize + j;
							if(random) {
								// Jittered: a random point inside cell (i, j), each cell being
								// 1/numSamplesSize wide.
								z1[index] = Math.random() * (1.0/numSamplesSize) + (double)i/numSamplesSize;
								z2[index] = Math.random() * (1.0/numSamplesSize) + (double)j/numSamplesSize;
							} else {
								// Centred: with numSamplesSize 4, row i = 1 gives 0.25 + 0.125 =
								// 0.375.
								z1[index] = (double)i/numSamplesSize + 1.0/(2*numSamplesSize);
								z2[index] = (double)j/numSamplesSize + 1.0/(2*numSamplesSize);
							}
							if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
								return AmbientOcclusionStatus.ERROR;
							}
						}
					}
				} else {
					// Poisson-disc samples over the unit square
					ArrayList<Point3d> samples = new ArrayList<Point3d>();
					// The first sample lies anywhere in the square and seeds the active list,
					// which holds indices of samples that may still have room around them.
					Point3d sample = new Point3d(Math.random(), Math.random(), 0.0);
					ArrayList<Integer> activeList = new ArrayList<Integer>(1);
					samples.add(sample);
					activeList.add(Integer.valueOf(0));
					
					// r is the minimum distance between samples. A cell of side r/sqrt(2) has a
					// diagonal of exactly r, so no cell can hold two samples: here cellSize is
					// about 0.0884 and dim = ceil(11.31) = 12, giving a 12x12 grid of sample
					// indices with -1 for empty.
					double r = 0.125;
					double sqrt2 = Math.sqrt(2.0);
					double cellSize = r / sqrt2;
					int dim = (int)Math.ceil(1.0 / cellSize);
					int[][] grid = new int[dim][dim];
					for(int i=0; i<dim; i++) {
						grid[i] = new int[dim];
						for(int j=0; j<dim; j++) {
							grid[i][j] = -1;
							if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
								return AmbientOcclusionStatus.ERROR;
							}
						}
						if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
							return AmbientOcclusionStatus.ERROR;
						}
					}
					// The grid is indexed as [row from y][column from x].
					int cellX = (int)(sample.x * dim);
					int cellY = (int)(sample.y * dim);
					grid[cellY][cellX] = 0;
					
					activeLoop:
					while(!activeList.isEmpty()) {
						// Each round picks a random active sample and throws candidate points
						// around it.
						int randomIndex = (int)(Math.random() * activeList.size());
						int activeIndex = activeList.get(randomIndex).intValue();
						Point3d activeSample = samples.get(activeIndex);
						// k counts only candidates that fall outside the square or into an
						// occupied cell; a candidate rejected as too near a neighbour, or one
						// accepted, leaves k unchanged. After 30 such misses the active sample is
						// dropped from the list.
						int k = 0;
						do {
							if(k >= 30) {
								// no more room around this sample
								activeList.remove(randomIndex);
								continue activeLoop;
							}
							// The candidate lies at angle t and distance q in [r, 2r) from the
							// active sample; u is a product of two uniform values, so distances
							// nearer r are more likely. Example: u = 0.25 gives q = 0.25*0.125 +
							// 0.125 = 0.15625.
							double t = 2.0 * Math.PI * Math.random();
							double u = Math.random() * Math.random();
							double q = u > 1.0 ? 2.0 - u : u;
							q = q * r + r;
							double newX = activeSample.x + q * Math.cos(t);
							double newY = activeSample.y + q * Math.sin(t);
							if(newX >= 0.0 && newX <= 1.0 && newY >= 0.0 && newY <= 1.0) {
								cellX = (int)(newX * dim);
								cellY = (int)(newY * dim);
								if(grid[cellY][cellX] == -1) {
									Point3d newSample = new Point3d(newX, newY, 0.0);
									boolean isFarEnough = true;
									// Only the 3x3 block of cells around the candidate is searched
									// for a sample closer than r, and the loop conditions stop the
									// search at the first one found.
									for(int row = cellY-1; isFarEnough && row <= cellY+1; row++) {
										for(int col = cellX-1; isFarEnough && col <= cellX+1; col++) {
											if((row != cellY || col != cellX) && row >= 0 && row < dim && col >= 0 && col < dim) {
												int testIndex = grid[row][col];
												if(testIndex != -1) {
													double dist = samples.get(testIndex).distance(newSample);
													if(dist < r) {
														isFarEnough = false;
														break;
													}
												}
											}
											if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
												return AmbientOcclusionStatus.ERROR;
											}
										}
									}
									// An accepted candidate gets the next index, is written into
									// its cell and becomes active itself.
									if(isFarEnough) {
										int index = samples.size();
										samples.add(newSample);
										grid[cellY][cellX] = index;
										activeList.add(Integer.valueOf(index));
									}
								} else {
									k++;
								}
							} else {
								k++;
							}
						} while(!cancelIfMemoryLow || !MemoryWarningSystem.isMemoryLow());
						// Reached only when the do-while condition fails, that is when
						// cancelIfMemoryLow is set and memory is low; every normal exit from the
						// inner loop goes through continue activeLoop.
						return AmbientOcclusionStatus.ERROR;
					}
					
					// The number of samples depends on the random placement rather than
					// numSamplesSize, so numSamples and its inverse are taken from the final list.
					numSamples = samples.size();
					numSamples_inverse = 1.0 / numSamples;
					// Sixteen important samples, one for each cell of the 4x4 grid filled by the
					// first pass below.
					numSamplesImportant = 16;
					numSamplesImportant_inverse = 1.0 / numSamplesImportant;
					z1 = new double[numSamples];
					z2 = new double[numSamples];
					xD = new double[numSamples];
					yD = new double[numSamples];
					zD = new double[numSamples];
					xP = new double[numSamples];
					yP = new double[numSamples];
					zP = new double[numSamples];
					for(int s=0; s<numSamples; s++) {
						z1[s] = samples.get(s).x;
						z2[s] = samples.get(s).y;
						if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
							return AmbientOcclusionStatus.ERROR;
						}
					}
					
					// shuffle the samples
					for(int s=0; s<numSamples; s++) {
						// Each position is swapped with a uniformly chosen position anywhere in
						// the array, moving z1 and z2 together so each pair stays intact.
						int scramble = (int)(Math.random() * numSamples);
						double swap = z1[s];
						z1[s] = z1[scramble];
						z1[scramble] = swap;
						swap = z2[s];
						z2[s] = z2[scramble];
						z2[scramble] = swap;
						if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
							return AmbientOcclusionStatus.ERROR;
						}
					}
					
					// Move to the front one sample per cell of a 4x4 grid, twice,
					//    so the important samples are spread over the square
					int safe = -1;
					for(int pass=0; pass<2; pass++) {
						for(int k=0; k<4; k++) {
							for(int j=0; j<4; j++) {
								double x1 = j / 4.0;
								double y1 = k / 4.0;
								double x2 = (j+1) / 4.0;
								double y2 = (k+1) / 4.0;
								for(int s=safe+1; s<numSamples; s++) {
									// Cells are half-open, so a coordinate of exactly 1.0 matches
									// no cell.
									if(z1[s] >= x1 && z1[s] < x2 && z2[s] >= y1 && z2[s] < y2) {
										safe++;
										double swap = z1[s];
										z1[s] = z1[safe];
										z1[safe] = swap;
										swap = z2[s];
										z2[s] = z2[safe];
										z2[safe] = swap;
										break;
									}
									if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
										return AmbientOcclusionStatus.ERROR;
									}
								}
							}
						}
					}
				}
				
				boolean debugDisplayRandomSamples = false;
				// When switched on, draws every sample as a small circle in a 512-pixel window,
				// with the important ones in green.
				if(debugDisplayRandomSamples) {
					BufferedImage im = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = (Graphics2D)im.getGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, im.getWidth(), im.getHeight());
					g.setColor(Color.black);
					for(int i=0; i<numSamples; i++) {
						if(i < numSamplesImportant) {
							g.setColor(Color.green);
						} else {
							g.setColor(Color.black);
						}
						int pixel = 0xFF000000;
						int x = (int)(z1[i] * im.getWidth());
						int y = (int)(z2[i] * im.getHeight());
						g.drawOval(x-2, y-2, 5, 5);
						if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
							return AmbientOcclusionStatus.ERROR;
						}
					}
					JFrame frame = new JFrame("random dist");
					frame.add(new JLabel(new ImageIcon(im)));
					frame.setSize(600, 600);
					frame.setVisible(true);
				}
				
				// map the square samples onto unit hemisphere directions
				for(int i=0; i<numSamples; i++) {
					// yD = 1 - z1 is the component along the normal and the other two lie on a
					// circle of radius sqrt(z1(2 - z1)), so the squares sum to exactly 1; heights
					// uniform over (0, 1] spread the directions evenly over the hemisphere's area.
					// Example: z1 0.5, z2 0.25 gives (0, 0.5, 0.866).
					double z_f = z1[i] * (2.0 - z1[i]);
					z_f = Math.sqrt(z_f);
					double z_f2 = 2.0 * Math.PI * z2[i];
					xD[i] = z_f * Math.cos(z_f2);
					yD[i] = 1.0 - z1[i];
					zD[i] = z_f * Math.sin(z_f2);
					// The length is already 1 apart from rounding, so this division only removes
					// rounding error, and the guard avoids dividing by a near-zero length.
					double norm = Math.sqrt(xD[i]*xD[i] + yD[i]*yD[i] + zD[i]*zD[i]);
					if(norm > 1e-06) {
						xD[i] /= norm;
						yD[i] /= norm;
						zD[i] /= norm;
					}
					if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
						return AmbientOcclusionStatus.ERROR;
					}
				}
				
				// shuffle the directions, the important ones among themselves so they stay spread
				int important = Math.min(numSamplesImportant, numSamples);
				// Only the direction arrays are permuted, so after this index i of xD/yD/zD and
				// index i of z1/z2 no longer come from the same square point; the origin offsets
				// built below from z1/z2 are therefore not tied to the direction they are paired
				// with.
				for(int i=0; i<numSamples; i++) {
					int first = i < important ? 0 : important;
					// Example: with important 16 and numSamples 60, i = 20 picks scramble in
					// 16..59 and i = 5 picks it in 0..15.
					int scramble = first + (int)(Math.random() * ((first == 0 ? important : numSamples) - first));
					double swap = xD[i];
					xD[i] = xD[scramble];
					xD[scramble] = swap;
					swap = yD[i];
					yD[i] = yD[scramble];
					yD[scramble] = swap;
					swap = zD[i];
					zD[i] = zD[scramble];
					zD[scramble] = swap;
					if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
						return AmbientOcclusionStatus.ERROR;
					}
				}
				
				if(StratifiedRandomSampling) {
					for(int i=0; i<numSamplesSize; i++) {
						for(int j=0; j<numSamplesSize; j++) {
							int index = i*numSamplesSize + j;
							if(random) {
								z1[index] = Math.random() * (1.0/numSamplesSize) + (double)i/numSamplesSize;
								z2[index] = Math.random() * (1.0/numSamplesSize) + (double)j/numSamplesSize;
							} else {
								z1[index] = (double)i/numSamplesSize + 1.0/(2*numSamplesSize);
								z2[index] = (double)j/numSamplesSize + 1.0/(2*numSamplesSize);
							}
							if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
								return AmbientOcclusionStatus.ERROR;
							}
						}
					}
				}
				
				// small disc of origin offsets, lifted slightly along the normal
				for(int index=0; index<numSamples; index++) {
					// sqrt(z1) spreads points evenly over the disc's area; the disc has radius
					// 0.01 in the two side axes and sits 0.005 up the y axis, which Exec maps onto
					// the normal. Example: z1 0.25, z2 0 gives (0.005, 0.005, 0).
					double z_f = Math.sqrt(z1[index]);
					double z_f2 = 2.0 * Math.PI * z2[index];
					xP[index] = z_f * Math.cos(z_f2) * 0.01f;
					yP[index] = 0.005f;
					zP[index] = z_f * Math.sin(z_f2) * 0.01f;
					if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
						return AmbientOcclusionStatus.ERROR;
					}
				}
				alreadyInitialized = true;
			}
		}
		// end synch block		
		
		//////////////////////////////////////////////////////
		//
		// Build the KD-Tree from the objects, if not empty
		//
		//////////////////////////////////////////////////////
		if(aoWorker.getAoObjs() != null) {
			if(useKDTree) {
				// The tree is built under the same lock because KDTree.SCALE and
				// KDTree.maxFacesInNode are static and shared by every build.
				synchronized(lock) {
					int safety=0;
					
					aoWorker.startTime();

					KDTree.SCALE = options.getNodeLargestSize();

					// Each round builds a tree at the current SCALE and counts its nodes; with
					// fewer leaves than a tenth of numTris the tree is destroyed, SCALE halved and
					// the build repeated, with at most seven builds since the check breaks once
					// safety exceeds 5. Example: 10,000 triangles and 600 leaves give 600 < 1000,
					// so SCALE halves. The tree kept is the last one stored on the worker.
					while(!isInterrupted) {
						KDTree.maxFacesInNode = 0;
						KDTree kdTree = new KDTree(options);
						aoWorker.setKdTree(kdTree);

						AmbientOcclusionStatus status2 = kdTree.constructKDTree(objs_in_range, cancelIfMemoryLow);
						if(status2 == AmbientOcclusionStatus.ERROR) {
							return status2;
						}
												
						// The node counters are static and reset before each count, so they
						// describe only the tree just built.
						KDTreeNode.KD_TREE_NODE_COUNT = 0;
						KDTreeNode.KD_TREE_LEAF_COUNT = 0;
						KDTreeNode.KD_TREE_LEAF_FACE_COUNT = 0;
						kdTree.root.count(kdTree);
						for(int i=0; i<kdTree.bucket_levels.length; i++) {
							if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
								return AmbientOcclusionStatus.ERROR;
							}
						}
						for(int i=0; i<kdTree.bucket_count.length; i++) {
							if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
								return AmbientOcclusionStatus.ERROR;
							}
						}
						// rebuild with smaller nodes while there are too few leaves
						if(safety > 5 || !(KDTreeNode.KD_TREE_LEAF_COUNT < 0.1*numTris)) {
							break;
						}
						KDTree.SCALE = KDTree.SCALE/2.0f;

						kdTree.destroyKDTree();
						safety++;

						if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
							return AmbientOcclusionStatus.ERROR;
						}				
					}
										
					aoWorker.endTime();
				}
			}
			
			// These counters are static, so the reset clears the totals for every worker, not only
			// this one.
			countBBTest = countBBHit = 
				countFaceTest = countFaceInnerTest = countFaceHit =
				countQuadHit = countFaceMiss = countObjMiss = countTrueFaceHit = 0;

			// Prepares the worker's stack that shadeOneSample uses to hold kd-tree nodes still to
			// be visited.
			aoWorker.initKDStack();
		}
		
		//////////////////////////////////////////////////////
		//
		// Return empty report, just init'ing not solving
		//
		//////////////////////////////////////////////////////
		if(progressBar != null) {
			progressBar.updateProgress(1);
			progressBar.endStatusDisplay();
		}
		
		return status;
	}
	
	/**
	 * Shades object aoIndex of the worker's objects. For TEXTURE_AO_SHADED it walks every texel of
	 * the object's occlusion texture; for VERTEX_AO_SHADED it shades each shared vertex once and
	 * may then even out AO across short edges of thin triangles. It relies on numSamples and the
	 * sample arrays from a completed Init; currentNumberOfPixels and totalNumberOfPixels only
	 * scale the progress bar.
	 */
	public static AmbientOcclusionStatus computeAmbientOcclusionExec(AOWorker aoWorker, 
			int aoIndex, 
			float distance,
			boolean smoothShading,
			boolean treatAsDoubleSided,
			boolean doAdaptiveTess,
			int adaptiveFaces,
			float adaptiveDist,
			float adaptiveDiff,
			int adaptiveSubdivideLevel,
			I3dProgressBarInterface progressBar,
			long currentNumberOfPixels,
			long totalNumberOfPixels,
			boolean cancelIfMemoryLow) {
		
		MemoryWarningSystem.resetFlags();
		
		AmbientOcclusionStatus status = AmbientOcclusionStatus.OK;
		
		boolean smoothShadingObj = true;// if AO to be computed 
										//   using smooth shading (vertex normals),
										//   turned off below if vertex normals not available

		int startF = 0;
		int trySubdivide = 0;
		
		// Reused for every texel and vertex; each shadeOneSample result is 0 or 1, so an average
		// is the fraction of rays that were not blocked.
		double sum = 0, sampleValue = 0;

		Vector3f dir = new Vector3f();
		Point3f org = new Point3f();
		// Holds up to numSamples ray origins for one texel, filled by
		// computeIntersectionGivenTexel.
		Point3f[] orgs = new Point3f[numSamples];
		for(int j=0; j<orgs.length; j++) {
			orgs[j] = new Point3f();
		}
		boolean normalFirst = false;
		// Both random-origin modes build an offset from the xP/yP/zP disc before adding a base
		// point to it.
		boolean computeRandomOrigins = aoWorker.getAoOptions().getOriginsSource() == AmbientOcclusionOptions.ORIGINS_RANDOM 
			|| aoWorker.getAoOptions().getOriginsSource() == AmbientOcclusionOptions.ORIGINS_RANDOM2;
		
		AmbientOcclusionObject[] aoObjs = aoWorker.getAoObjs();
		
		if(aoWorker.getCurrentlySolving() == RenderStyleShadingEnum.TEXTURE_AO_SHADED
		   && aoObjs[aoIndex] != null) {
			aoStartTime = System.nanoTime();
			
			float[] verts = aoObjs[aoIndex].object.getCoords();
			int[] indices = aoObjs[aoIndex].object.getIndices();
			float[] faceNormals = aoObjs[aoIndex].object.getFaceNormals();
			float[] vnormals = aoObjs[aoIndex].object.getVNormals();
			
			int[] indexInRegionFaces = new int[numSamples];// the array index of the face-from-region
														   //   has to be saved because the face
														   //   and the region may be different
														   
	        int textureWidth = aoObjs[aoIndex].getTextureWidth();
	        int textureHeight = aoObjs[aoIndex].getTextureHeight();
	        		        
	        int maxX = -1;
	        int maxY = -1;
	        int minX = textureWidth;
	        int minY = textureHeight;
	 
	        int totalPixels = textureWidth * textureHeight;
			
	        int countPixels = 0;
	        int thresholdIncrement = 50000;
	        int threshold = thresholdIncrement;
	        int countThreshold = 1;
	        
	        // Sized from numSamplesImportant as read at this point, so Init must already have set
	        // its final count.
	        int[] intersectionHitResults = new int[numSamplesImportant];
	        
	        boolean debugOutputObject = false;
	        if(debugOutputObject) {
	        	aoObjs[aoIndex].debugOutputAoObject();
	        }
	        
	        for(int y=0; y<textureHeight; y++) {
		        for(int x=0; x<textureWidth; x++) {
		        	countPixels++;
		        	
		        	float[] color = new float[]{(float)Math.random(), (float)Math.random(), (float)Math.random()};
		        	// A texel outside every region gets -1 stored in place of a shading value.
		        	int region = aoObjs[aoIndex].getRegionGivenXY(x, y);
		        	
		        	if(region == -1) {
		        		aoObjs[aoIndex].storeAverageShadingInTexel(x, y, -1);
		        	} else {
			        	int[] foundCount = new int[1]; // the number actually corresponding to triangle-entries in list
						// Fills orgs with surface points for this texel, indexInRegionFaces with
						// the matching face slot in the region, and foundCount[0] with how many
						// were found.
						aoObjs[aoIndex].computeIntersectionGivenTexel(x, y, region, orgs, indexInRegionFaces, foundCount, intersectionHitResults);
					
						if(foundCount[0] == 0) {
							// texel in texture-space does not correspond to a point in the triangle-grid
			        		aoObjs[aoIndex].storeAverageShadingInTexel(x, y, -1);
						} else {
				        	// move the origin out along the face normal
							int s;
							// Each found origin is moved 0.0001 along its face normal so it sits
							// just off the surface it lies on.
							for(s=0; s<foundCount[0]; s++) {
								int orgIndex = s%foundCount[0];
					        	int indexIntoRegionFaces = indexInRegionFaces[orgIndex];
								int f = aoObjs[aoIndex].getFaceIndexFromRegion(region, indexIntoRegionFaces); 
								
					        	orgs[s].x += faceNormals[f*3]*0.0001f;
					        	orgs[s].y += faceNormals[f*3+1]*0.0001f;
					        	orgs[s].z += faceNormals[f*3+2]*0.0001f;
							}
							
							double maxSample = -Double.MAX_VALUE;
							double minSample = Double.MAX_VALUE;
							
							int countValid = 0;
				    		sum = 0;
				    		
							// First, do the important random samples...
				    		for(s=0; s<numSamplesImportant; s++) {
								// Origins are used in turn: with foundCount 3, samples 0..15 start
								// from origins 0, 1, 2, 0, 1, ... and each uses the frame of its
								// own origin's face.
								int orgIndex = s%foundCount[0];
					        	int indexIntoRegionFaces = indexInRegionFaces[orgIndex];
								int f = aoObjs[aoIndex].getFaceIndexFromRegion(region, indexIntoRegionFaces); 

								countValid++;
			
								// The local sample is turned into world space with yD along the
								// face normal and xD, zD along the face's other two axes
								// normals_ortho1 and normals_ortho2.
								dir.x = (float)(aoObjs[aoIndex].normals_ortho1[f*3] * xD[s] +
						    		  			aoObjs[aoIndex].normals_ortho2[f*3] * zD[s] +
						    		  			faceNormals[f*3] * yD[s]);
						    	dir.y = (float)(aoObjs[aoIndex].normals_ortho1[f*3+1] * xD[s] +
					    	    				aoObjs[aoIndex].normals_ortho2[f*3+1] * zD[s] +
					    	    				faceNormals[f*3+1] * yD[s]);
							    dir.z = (float)(aoObjs[aoIndex].normals_ortho1[f*3+2] * xD[s] +
						    		  			aoObjs[aoIndex].normals_ortho2[f*3+2] * zD[s] +
						    		  			faceNormals[f*3+2] * yD[s]);
								
								// sourceFaces[f] is passed as the originating face, which
								// shadeOneSample excludes from hits on this object.
								sampleValue = shadeOneSample(aoWorker, 
														aoWorker.getKdTree(), 
														dir, 
														orgs[orgIndex], 
														distance,
														aoIndex,
														aoObjs[aoIndex].sourceFaces[f],
														treatAsDoubleSided);
								sum += sampleValue;

								if(maxSample < sampleValue) {
									maxSample = sampleValue;
								}
								if(minSample > sampleValue) {
									minSample = sampleValue;
								}
							}
				    		
				    		// Each result is 0 or 1, so equal max and min means every important
				    		// ray was blocked or every one escaped, and the average is then taken
				    		// over those rays alone. Example: 16 clear rays give sum 16, times
				    		// 1/16 = 1.0.
				    		if(Math.abs(maxSample - minSample) < 0.0001) {
				    			// The important samples all agree,
				    			//    so assume the rest would too
						    	if(countValid == numSamplesImportant) {
						        	sum *= numSamplesImportant_inverse;
						    	} else if(countValid > 0) {
						    		sum *= (1.0/countValid);
						    	} // otherwise, just let the sum be what it is
				    		} else {				
								// Next, do the rest of the random samples...
					    		for(s=numSamplesImportant; s<numSamples; s++) {				    		
									int orgIndex = s%foundCount[0];
						        	int indexIntoRegionFaces = indexInRegionFaces[orgIndex];
									int f = aoObjs[aoIndex].getFaceIndexFromRegion(region, indexIntoRegionFaces); 
					    		
									countValid++;

									dir.x = (float)(aoObjs[aoIndex].normals_ortho1[f*3] * xD[s] +
							    		  			aoObjs[aoIndex].normals_ortho2[f*3] * zD[s] +
							    		  			faceNormals[f*3] * yD[s]);
							    	dir.y = (float)(aoObjs[aoIndex].normals_ortho1[f*3+1] * xD[s] +
						    	    				aoObjs[aoIndex].normals_ortho2[f*3+1] * zD[s] +
						    	    				faceNormals[f*3+1] * yD[s]);
								    dir.z = (float)(aoObjs[aoIndex].normals_ortho1[f*3+2] * xD[s] +
							    		  			aoObjs[aoIndex].normals_ortho2[f*3+2] * zD[s] +
							    		  			faceNormals[f*3+2] * yD[s]);
							
									sampleValue = shadeOneSample(aoWorker, 
															aoWorker.getKdTree(), 
															dir, 
															orgs[orgIndex], 
															distance,
															aoIndex,
															aoObjs[aoIndex].sourceFaces[f],
															treatAsDoubleSided);
									sum += sampleValue;
								}
				
						    	if(countValid == numSamples) {
						        	sum *= numSamples_inverse;
						    	} else if(countValid > 0) {
						    		sum *= (1.0/countValid);
						    	} else {
						    		sum = 1.0;
						    	}
				    		}
	
				    		if(sum > 1.0) {
				    			sum = 1.0;
				    		} else if(sum < 0.0) {
				    			sum = 0.0;
				    		}
				    		
							aoObjs[aoIndex].storeAverageShadingInTexel(x, y, (float)sum);
		        			
							if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
								return AmbientOcclusionStatus.ERROR;
							}
	
						}
		        	}
		        }

		        if(countPixels > threshold) {
		        	threshold += thresholdIncrement;
		        }

				if(progressBar != null) {
					// Progress is a percentage of all pixels across objects, updated once per
					// texture row: 250,000 earlier pixels, 50,000 here and 1,000,000 in total show
					// 30.
					int currentValue = (int)(100 * ((double)(currentNumberOfPixels + countPixels) / (double)totalNumberOfPixels)); 
					progressBar.updateProgress(currentValue);
				}
	        }
	        
	        // Called once, after every texel of the object has a value stored.
	        aoObjs[aoIndex].regionBordering();
		}
		
		// Read once; it decides both how each ray origin is built and whether origins cycle
		// through coincident corners.
		int originSourceSetting = aoWorker.getAoOptions().getOriginsSource();
		// When the object is present the body runs once, leaving through the break at its end or
		// an earlier return.
		while(aoWorker.getCurrentlySolving() == RenderStyleShadingEnum.VERTEX_AO_SHADED) {
			if(aoObjs[aoIndex]==null) {
				if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
					return AmbientOcclusionStatus.ERROR;
				}
				continue;
			}

			float[] verts = aoObjs[aoIndex].object.getCoords();
			float[] texcoords = aoObjs[aoIndex].object.getUvCoords();
			float[] ao_texcoords = aoObjs[aoIndex].object.getAoUvCoords();
			int[] indices = aoObjs[aoIndex].object.getIndices();
			float[] faceNormals = aoObjs[aoIndex].object.getFaceNormals();
			float[] vnormals = aoObjs[aoIndex].object.getVNormals();
			IntHashMap hm_vnormals = aoObjs[aoIndex].object.getVNormalsHashMap();
			
			// Smooth shading needs vertex normals; without them every vertex uses its face's
			// frame.
			smoothShadingObj = smoothShading;
			if(vnormals==null)smoothShadingObj=false;
	    	
			HashMap<String, FaceHelper> facesMap = new HashMap<String, FaceHelper>();
			
			aoStartTime = System.nanoTime();
			
			totalFacesCompleted = 0L;
			
			for(int f=startF; f<aoObjs[aoIndex].numFaces; f++) {
				int firstVIndex = f * aoObjs[aoIndex].vertsPerFace;
				
				for(int v=0; v<aoObjs[aoIndex].vertsPerFace; v++) {
					int vIndex = firstVIndex + v;

					// occlusionValues is indexed by shared vertex index and any value other than
					// -1 counts as done, so a vertex used by several faces is shaded only at the
					// first corner that reaches it.
					if(aoObjs[aoIndex].occlusionValues[indices[vIndex]] != -1) {
						// already computed
						continue;
					}
					if(smoothShadingObj) {
						if(aoObjs[aoIndex].did_vnormals[indices[vIndex]] == true) {
							aoObjs[aoIndex].occlusionValues[indices[vIndex]] = aoObjs[aoIndex].occlusionValues[indices[vIndex]];
							continue;
						}
					}
					
					// Go through and get list of vertices sharing this vertex position
					VertexIndexList vil = VertexIndexListArray.getListWithVertex(hm_vnormals, 
																	verts, 
																	(float[][])null,
																	indices[vIndex], 
																	vIndex);
					
					// orgIndex walks vil in ORIGINS_RANDOM2 and ORIGINS_ALL_FACES: with three
					// coincident corners the samples take origins from corners 0, 1, 2, 0, ... in
					// turn.
					int orgIndex = 0;
					// Compute occlusion for the current vertex
					sum = 0;
					for(int s=0; s<numSamples; s++) {
						if(smoothShadingObj) {								
							// Smooth frame: the per-corner axes ortho1 and ortho2, indexed by
							// corner vIndex, and the vertex normal, indexed by shared vertex, with
							// yD along the normal.
							dir.x = (float) (aoObjs[aoIndex].ortho1[vIndex*3] * xD[s] +
					    	  				 aoObjs[aoIndex].ortho2[vIndex*3] * zD[s] +
					    	  				 vnormals[indices[vIndex]*3] * yD[s]);
							dir.y = (float) (aoObjs[aoIndex].ortho1[vIndex*3+1] * xD[s] +
											 aoObjs[aoIndex].ortho2[vIndex*3+1] * zD[s] +
											 vnormals[indices[vIndex]*3+1] * yD[s]);
							dir.z = (float) (aoObjs[aoIndex].ortho1[vIndex*3+2] * xD[s] +
											 aoObjs[aoIndex].ortho2[vIndex*3+2] * zD[s] +
											 vnormals[indices[vIndex]*3+2] * yD[s]);
							// The origin offset is built in the same frame from the disc offsets,
							// so it lies across the surface and a little above it.
							if(computeRandomOrigins) {
						    	org.x = (float) (aoObjs[aoIndex].ortho1[vIndex*3] * xP[s] +
						    			  		 aoObjs[aoIndex].ortho2[vIndex*3] * zP[s] +
						    			  		 vnormals[indices[vIndex]*3] * yP[s]);
						    	org.y = (float) (aoObjs[aoIndex].ortho1[vIndex*3+1] * xP[s] +
					    						 aoObjs[aoIndex].ortho2[vIndex*3+1] * zP[s] +
					    						 vnormals[indices[vIndex]*3+1] * yP[s]);
						    	org.z = (float) (aoObjs[aoIndex].ortho1[vIndex*3+2] * xP[s] +
						    			  		 aoObjs[aoIndex].ortho2[vIndex*3+2] * zP[s] +
						    			  		 vnormals[indices[vIndex]*3+2] * yP[s]);
							}
						} else {
							// Flat frame: the face normal and the face's two other axes, identical
							// for every corner of face f.
							dir.x = (float)(aoObjs[aoIndex].normals_ortho1[f*3] * xD[s] +
					    		  			aoObjs[aoIndex].normals_ortho2[f*3] * zD[s] +
					    		  			faceNormals[f*3] * yD[s]);
					    	dir.y = (float)(aoObjs[aoIndex].normals_ortho1[f*3+1] * xD[s] +
				    	    				aoObjs[aoIndex].normals_ortho2[f*3+1] * zD[s] +
				    	    				faceNormals[f*3+1] * yD[s]);
						    dir.z = (float)(aoObjs[aoIndex].normals_ortho1[f*3+2] * xD[s] +
					    		  			aoObjs[aoIndex].normals_ortho2[f*3+2] * zD[s] +
					    		  			faceNormals[f*3+2] * yD[s]);

							if(computeRandomOrigins) {
						    	org.x = (float)(aoObjs[aoIndex].normals_ortho1[f*3] * xP[s] +
					    			  		 	aoObjs[aoIndex].normals_ortho2[f*3] * zP[s] +
					    			  		 	faceNormals[f*3] * yP[s]);
						    	org.y = (float)(aoObjs[aoIndex].normals_ortho1[f*3+1] * xP[s] +
					    						aoObjs[aoIndex].normals_ortho2[f*3+1] * zP[s] +
					    						faceNormals[f*3+1] * yP[s]);
						    	org.z = (float)(aoObjs[aoIndex].normals_ortho1[f*3+2] * xP[s] +
					    			  		 	aoObjs[aoIndex].normals_ortho2[f*3+2] * zP[s] +
					    			  		 	faceNormals[f*3+2] * yP[s]);
							}
						}
	
						// offset the random origin by the vertex or its origin
						if(originSourceSetting == AmbientOcclusionOptions.ORIGINS_RANDOM) {
							// ORIGINS_RANDOM centres the disc on the vertex position itself;
							// ORIGINS_RANDOM2 centres it on the precomputed origin of the current
							// coincident corner.
							org.x += verts[indices[vIndex]*3];
							org.y += verts[indices[vIndex]*3+1];
							org.z += verts[indices[vIndex]*3+2];
						} else if(originSourceSetting == AmbientOcclusionOptions.ORIGINS_RANDOM2) {
							int vert = vil.getVertexIndex(orgIndex);
							org.x += aoObjs[aoIndex].origins[vert * 3 + 0];
							org.y += aoObjs[aoIndex].origins[vert * 3 + 1];
							org.z += aoObjs[aoIndex].origins[vert * 3 + 2];
						}
						
						// Origins taken directly from the precomputed list
					    switch(originSourceSetting) {
						    // ORIGINS_ONE_FACE overwrites any offset with this corner's
						    // precomputed origin; ORIGINS_ALL_FACES uses the origin of the
						    // coincident corner at orgIndex, so its samples rotate over every face
						    // meeting at the vertex.
						    case AmbientOcclusionOptions.ORIGINS_ONE_FACE:
								org.x = aoObjs[aoIndex].origins[vIndex*3];
								org.y = aoObjs[aoIndex].origins[vIndex*3+1];
								org.z = aoObjs[aoIndex].origins[vIndex*3+2];
							    break;
						    case AmbientOcclusionOptions.ORIGINS_ALL_FACES: {
								int vert = vil.getVertexIndex(orgIndex);
								org.x = aoObjs[aoIndex].origins[vert*3];
								org.y = aoObjs[aoIndex].origins[vert*3+1];
								org.z = aoObjs[aoIndex].origins[vert*3+2];
							    break;
						    }
						    default:
						    	break;
						}
						
						sampleValue = shadeOneSample(aoWorker, 
													 aoWorker.getKdTree(), 
													 dir, 
													 org, 
													 distance,
													 aoIndex,
													 aoObjs[aoIndex].sourceFaces[f],
													 treatAsDoubleSided);
	
						sum+=sampleValue;
	
						// The corner index advances and wraps after each sample only in the modes
						// that read vil.
						if(originSourceSetting == AmbientOcclusionOptions.ORIGINS_RANDOM2
						   || originSourceSetting == AmbientOcclusionOptions.ORIGINS_ALL_FACES) {
							
							orgIndex++;
							if(orgIndex >= vil.getSize()) {
								orgIndex = 0;
							}
						}
					}
	
					// compute average
					sum *= numSamples_inverse;
	
					// The average is written by shared vertex index, so every corner referring to
					// that vertex gets the same value; under smooth shading did_vnormals marks it
					// as well.
					if(smoothShadingObj) {
						aoObjs[aoIndex].occlusionValues[indices[vIndex]] = (float)sum;
						aoObjs[aoIndex].did_vnormals[indices[vIndex]] = true;
					}
					aoObjs[aoIndex].occlusionValues[indices[vIndex]] = (float)sum;
	
				}
				
				// Checked after each whole face, so an interrupt leaves that face's corners shaded
				// and the rest untouched, and returns OK rather than ERROR.
				if(isInterrupted == true) {
					aoIndex = aoObjs.length;
					return status;
				}
				
				totalFacesCompleted++;
			}
			facesMap.clear();

			int currentVerts = 0;
			if(aoObjs[aoIndex].newFaces == null) {
				currentVerts = aoObjs[aoIndex].numFaces;
			} else {
				currentVerts = (aoObjs[aoIndex].newFaces.size() + (aoObjs[aoIndex].numFaces - aoObjs[aoIndex].oldFaces.size()))
									* 3;
			}
			
			// Even out AO along the short edge of long thin triangles
			if(aoWorker.getAoOptions().doClampAO() && aoObjs[aoIndex].vertsPerFace==3) {
				if(AmbientOcclusionOptions.DEBUG_HACK_CLAMP_AO) {
					aoObjs[aoIndex].debugOcclusionValues = new boolean[aoObjs[aoIndex].occlusionValues.length];
				}
				
				for(int f=0; f<aoObjs[aoIndex].numFaces; f++) {
					int firstVIndex = f * aoObjs[aoIndex].vertsPerFace;
					int vIndex = firstVIndex + 0;
					int vIndex2 = firstVIndex + 1;
					
					AoShadingData shadingData = aoObjs[aoIndex].object.getAoShadingData();
					// side1 and side3 are square roots of squared lengths kept in the shading
					// data; the code pairs side1 with corners 0-1 and side3 with corners 2-0,
					// while side2, for corners 1-2, is measured from the vertex positions.
					float side1 = shadingData.vec1_vec1[f];
					side1 = (float)Math.sqrt(side1);
					
					vIndex = firstVIndex + 1;
					vIndex2 = firstVIndex + 2;
					float side2 = ((verts[indices[vIndex]*3]-verts[indices[vIndex2]*3])*(verts[indices[vIndex]*3]-verts[indices[vIndex2]*3])) + ((verts[indices[vIndex]*3+1]-verts[indices[vIndex2]*3+1])*(verts[indices[vIndex]*3+1]-verts[indices[vIndex2]*3+1])) + ((verts[indices[vIndex]*3+2]-verts[indices[vIndex2]*3+2])*(verts[indices[vIndex]*3+2]-verts[indices[vIndex2]*3+2])); 
					side2 = (float)Math.sqrt(side2);
					
					vIndex = firstVIndex + 2;
					vIndex2 = firstVIndex + 0;
					float side3 = shadingData.vec2_vec2[f];
					side3 = (float)Math.sqrt(side3);

					float shortside = 1.0f;
					float longside = 1.0f;
					// shortside takes the first side no longer than the other two, but longside
					// needs a strict maximum, so a tie for longest leaves it at 1.0. Example:
					// sides 1, 6, 7 give a ratio of 7, above 5; sides 1, 10, 10 give a ratio of 1
					// and no smoothing.
					if((side1 <= side2)&&(side1 <= side3)) {
						shortside = side1;
					} else if((side2 <= side1)&&(side2 <= side3)) {
						shortside = side2;
					} else if((side3 <= side1)&&(side3 <= side2)) {
						shortside = side3;
					}
					if((side1 > side2)&&(side1 > side3)) {
						longside = side1;
					} else if((side2 > side1)&&(side2 > side3)) {
						longside = side2;
					} else if((side3 > side1)&&(side3 > side2)) {
						longside = side3;
					}
					
					if((longside / shortside) > 5.0f) {
						float occlDiff = 0.0f;
						// The equality tests are tried in the order side1, side2, side3, so when
						// two short sides are equal the earlier one names the edge.
						if(shortside == side1) {
							vIndex = firstVIndex + 0;
							vIndex2 = firstVIndex + 1;
						} else if(shortside == side2) {
							vIndex = firstVIndex + 1;
							vIndex2 = firstVIndex + 2;
						} else if(shortside == side3) {
							vIndex = firstVIndex + 2;
							vIndex2 = firstVIndex + 0;
						}
						occlDiff = aoObjs[aoIndex].occlusionValues[indices[vIndex]] -
									aoObjs[aoIndex].occlusionValues[indices[vIndex2]];
						occlDiff = occlDiff < 0 ? -occlDiff : occlDiff;
						
						if(occlDiff > 0.01f) {

							// Debug mode only marks the two vertices and leaves their values
							// unchanged.
							if(AmbientOcclusionOptions.DEBUG_HACK_CLAMP_AO) {
								aoObjs[aoIndex].debugOcclusionValues[indices[vIndex]] = true;
								aoObjs[aoIndex].debugOcclusionValues[indices[vIndex2]] = true;
								continue;								
							}
								
					    	float sum_ao = 0f;
					    	int count = 0;
						    
				    		VertexIndexList vil1 = null;
					    	VertexIndexList vil2 = null;
						    // For each end of the short edge, every coincident corner other than
						    // that end, or the end itself when it stands alone, adds the AO of the
						    // two other corners of its triangle. Triangles occupy three
						    // consecutive index slots, so v%3 locates the corner: slot 14 has v%3
						    // = 2 and adds slots 12 and 13.
						    for(int w=0; w<2; w++) {
						    	VertexIndexList vil;
					    		
						    	if(w==0) {
							    	vil1 = vil = VertexIndexListArray.getListWithVertex(hm_vnormals,
							    														verts, 
							    														(float[][])null,
							    														indices[vIndex], 
							    														vIndex);
						    	} else {
							    	vil2 = vil = VertexIndexListArray.getListWithVertex(hm_vnormals,
						    															verts, 
						    															(float[][])null,
						    															indices[vIndex2], 
						    															vIndex2);
						    	}
						    	
						    	for(int v=0; v<vil.getSize(); v++) {
						    		int v_normalFirst = vil.getVertexIndex(v);
						    		
									if(vil.getSize() > 1 && ((w == 0 && v_normalFirst!=vIndex) || (w==1 && v_normalFirst!=vIndex2))
									   ||
									   vil.getSize() == 1) {
										int ov1, ov2;
										
										if((v_normalFirst%3) == 0) {
											ov1=1;
											ov2=2;
										} else if((v_normalFirst%3) == 1) {
											ov1=-1;
											ov2=1;
										} else {
											ov1=-2;
											ov2=-1;
										}

										sum_ao += aoObjs[aoIndex].occlusionValues[indices[v_normalFirst + ov1]];
										sum_ao += aoObjs[aoIndex].occlusionValues[indices[v_normalFirst + ov2]]; // neighboring tris
										count += 2;
									}
						    	}
						    }
						    // The two ends are added as well. Example: four neighbour values plus
						    // the two ends give count 6, and newValue is their mean.
						    sum_ao += aoObjs[aoIndex].occlusionValues[indices[vIndex]]; // current tri
						    sum_ao += aoObjs[aoIndex].occlusionValues[indices[vIndex2]]; // current tri
						    count += 2;
						    	
						    float newValue = sum_ao / count;
						    // The mean is then held between the two end values: ends 0.2 and 0.8
						    // with a mean of 0.9 give 0.8, a mean of 0.1 gives 0.2, and a mean in
						    // between is kept.
						    if(newValue > aoObjs[aoIndex].occlusionValues[indices[vIndex]] &&
						    		newValue > aoObjs[aoIndex].occlusionValues[indices[vIndex2]]) {
						    	newValue = Math.max(aoObjs[aoIndex].occlusionValues[indices[vIndex]], 
						    				aoObjs[aoIndex].occlusionValues[indices[vIndex2]]);
						    } else if(newValue < aoObjs[aoIndex].occlusionValues[indices[vIndex]] &&
					    				  newValue < aoObjs[aoIndex].occlusionValues[indices[vIndex2]]) {
						    	newValue = Math.min(aoObjs[aoIndex].occlusionValues[indices[vIndex]], 
				    				aoObjs[aoIndex].occlusionValues[indices[vIndex2]]);
						    }
						    // The new value goes to every corner coincident with either end, so
						    // all faces sharing those positions read the same AO.
						    for(int v=0; v<vil1.getSize(); v++) {
					    		int v_normalFirst = vil1.getVertexIndex(v);
					    		aoObjs[aoIndex].occlusionValues[indices[v_normalFirst]] = newValue;
						    }
						    for(int v=0; v<vil2.getSize(); v++) {
					    		int v_normalFirst = vil2.getVertexIndex(v);
					    		aoObjs[aoIndex].occlusionValues[indices[v_normalFirst]] = newValue;
						    }
						}
					}
				}
			}
			
			startF = 0;
			trySubdivide = 0;
			
			// countVertices adds face corners, numFaces times vertsPerFace, not distinct vertices,
			// and is shared by all workers.
			synchronized(lock2) {
				countVertices += (aoObjs[aoIndex].numFaces * aoObjs[aoIndex].vertsPerFace);
			}
			break;
		}
	        
		return status;
	}
	
	/**
	 * Destroys the worker's kd-tree when the tree was in use and one exists; the objects
	 * themselves stay on the worker.
	 */
	public static void computeAmbientOcclusionEnd(AOWorker aoWorker, boolean useKDTree) {
		
		//////////////////////////////////////////////////////
		//
		// Clean up KD Tree
		//
		//////////////////////////////////////////////////////
		if(aoWorker.getAoObjs() != null) {
			if(useKDTree) {
				if(aoWorker.getKdTree() != null) {
					aoWorker.getKdTree().destroyKDTree();
				}
			}
		}

		AmbientOcclusionObject[] aoObjs = aoWorker.getAoObjs(); 
		if(aoObjs != null) {
			for(int i=0; i<aoObjs.length; i++) {
				if(aoObjs[i] != null) {
					for(int f=0; f<aoObjs[i].numFaces; f++) {
					}
				}
			}
		}

	}
	
	static KDTreeNode[] missedNodes = new KDTreeNode[4];
	static int[] missedObjects = new int[4];
	static int missedObjectsIndex = 0;
	static int missedObject;
	
	/**
	 * Casts one sample ray from the origin along dir and returns 0 if
	 * anything other than the originating face is hit within distance,
	 * otherwise 1. Uses the kd-tree when given, else tests every object.
	 */
	static public float shadeOneSample(AOWorker aoWorker,
			KDTree tree, Vector3f dir, Point3f org, float distance,
			int originalObj, int originalFace,
			boolean treatAsDoubleSided) {
		

		// rv is the result when nothing blocks the ray: 1 for an escaped ray.
		float rv = 1.0f;
		
		// The reciprocal direction lives in the worker's own vector rather than static state; a
		// zero component gives an infinite reciprocal, since float division does not throw.
		Vector3f dir_inv = aoWorker.getRuntimeDirInv();
		dir_inv.x = 1.0f/dir.x;
		dir_inv.y = 1.0f/dir.y;
		dir_inv.z = 1.0f/dir.z;

		MathUtilities.FloatObj tNearObj = aoWorker.getTNearObj();
		MathUtilities.FloatObj tFarObj = aoWorker.getTFarObj();
		// Entry and exit distances start unbounded, and each box test then writes them.
		tNearObj.f = Float.NEGATIVE_INFINITY;
		tFarObj.f = Float.POSITIVE_INFINITY;

		missedObject = -1;
		
		if(tree != null) {

			// Each ray starts with no pending nodes.
			tree.stackCount = 0;

			int result;
			
			//////////////////////////////////////////////////////////////
			//
			// Test against the root bounding box first; if the ray
			// misses it, there is nothing to hit
			//
			//////////////////////////////////////////////////////////////
			result = MathUtilities.intersectBB(dir, dir_inv, org, distance, tree.root.minbb, tree.root.maxbb, tNearObj, tFarObj, true);
			
			// A result of 1 from the root box is treated as a miss, so the ray counts as unblocked
			// without visiting any node.
			if(result == 1) {
				return 1.0f;
			}
			
			//////////////////////////////////////////////////////////////
			//
			// Run through kdtree stack, testing nodes, until a hit
			// or no intersections
			//
			//////////////////////////////////////////////////////////////
			float tNear = tNearObj.f;
			float tFar = tFarObj.f;
			KDTreeNode curNode = tree.root;
			
			while(curNode != null) {
				if(curNode.axis == KDTree.AXIS_NONE) {
					// leaf node
					if(tNear <= distance) {
						if(curNode.objList != null) {
							for(int i=0; i<curNode.objList.length; i++) {
								// Objects other than the origin's own are first tested by box:
								// inside the switch, continue moves on to the next object while
								// break leaves only the switch, so result 1 skips the object and
								// result 3 skips it only when the box entry lies beyond distance.
								// The origin's own object skips the box test and goes straight to
								// its faces.
								if(curNode.objList[i].isgObjectIndex != originalObj) {
									result = MathUtilities.intersectBB(dir, 
																	dir_inv, 
																	org, 
																	distance, 
																	curNode.objList[i].minbb, 
																	curNode.objList[i].maxbb,
																	tNearObj,
																	tFarObj,
																	false);
									switch (result) {
									case 1:
										continue;
									case 3:
										if(tNearObj.f <= distance) {
											break;
										}
										continue;
									default:
										break;
									}

									// a hit on a box under one unit in every axis counts as occluded
									if((curNode.objList[i].maxbb[2] - curNode.objList[i].minbb[2]) < 1.0f
											&& (curNode.objList[i].maxbb[1] - curNode.objList[i].minbb[1]) < 1.0f
											&& (curNode.objList[i].maxbb[0] - curNode.objList[i].minbb[0]) < 1.0f) {
										return 0.0f;
									}
								}
								
								// Small boxes with many faces only get a subset of their faces tested
								float incr = 1;
								if((curNode.objList[i].maxbb[2] - curNode.objList[i].minbb[2]) < 120.0f
										&& (curNode.objList[i].maxbb[1] - curNode.objList[i].minbb[1]) < 120.0f
										&& (curNode.objList[i].maxbb[0] - curNode.objList[i].minbb[0]) < 120.0f
										&& (curNode.objList[i].faceIndices.length > 500)) {
									
									float maxd = Math.max(curNode.objList[i].maxbb[2] - curNode.objList[i].minbb[2],
														  Math.max((curNode.objList[i].maxbb[1] - curNode.objList[i].minbb[1]),
																  curNode.objList[i].maxbb[0] - curNode.objList[i].minbb[0]));
									// incr makes the loop test about maxd*2.5 + 200 faces, between
									// 200 and 500 since maxd is under 120, and incr is always
									// above 1 because there are over 500 faces. Example: 2,000
									// faces and maxd 60 give 2000/350, about 5.71, so roughly 350
									// faces are tested.
									incr = curNode.objList[i].faceIndices.length / ((maxd*300f/120f) + 200f);
								}

								int f = 0;
								// ff advances by the fractional step and is truncated to choose
								// each face, so the tested faces are spread evenly through the
								// list; with incr 1 every face is tested.
								for(float ff=0; ff<curNode.objList[i].faceIndices.length; 
										ff+=incr) {
									f = (int)ff;
									
									tNearObj.f = Float.NEGATIVE_INFINITY;
									result = MathUtilities.intersectFace(curNode.objList[i].isgObject,
																	 curNode.objList[i].faceIndices[f], 
																	 dir, 
																	 org, 
																	 distance,
																	 tNearObj,
																	 treatAsDoubleSided);
									// a hit on the face the ray started from does not count
									if(result == 0 && (originalObj != curNode.objList[i].isgObjectIndex
											|| originalFace != curNode.objList[i].faceIndices[f])) {
										return 0.0f;
									}
								}
							}
						}
					}
						
					// A finished leaf with no pending nodes means nothing blocked the ray anywhere
					// along it.
					if(tree.stackCount == 0) {
						return 1.0f;
					}
					// Otherwise traversal resumes at the most recently stored far child with its
					// own stretch of the ray.
					KDStackElem se = aoWorker.popKDStack();
					curNode = se.node;
					tNear = se.tNear;
					tFar = se.tFar;

				} else {
					// tHitPlane is the ray parameter where it crosses the split plane; a direction
					// component within 1e-06 of zero leaves it at negative infinity. The child on
					// the origin's side is visited first: the left one when the origin is on or
					// below the plane.
					int axis = curNode.axis;
					
					boolean belowFirst = false;
					float tHitPlane = Float.NEGATIVE_INFINITY;
					switch(axis) {
					case 0:
						// Compute parametric distance along ray to split plane
						if((dir.x > 1e-06) || (-dir.x > 1e-06)) {
							tHitPlane = (curNode.splitPlane - org.x) * dir_inv.x;
						}
						
						// Check for hits only on one side of splitting plane,
						//   for efficiency
						if(org.x <= curNode.splitPlane) belowFirst = true;
						break;
					case 1:
						if ((dir.y > 1e-06) || (-dir.y > 1e-06)) {
							tHitPlane = (curNode.splitPlane - org.y) * dir_inv.y;
						}
						
						if(org.y <= curNode.splitPlane) belowFirst = true;
						break;
					case 2:
						if ((dir.z > 1e-06) || (-dir.z > 1e-06)) {
							tHitPlane = (curNode.splitPlane - org.z) * dir_inv.z;
						}

						if(org.z <= curNode.splitPlane) belowFirst = true;
						break;
					default:
						break;
					}
					
					KDTreeNode firstChild;
					KDTreeNode secondChild;
					if (belowFirst) {
						firstChild = curNode.left;
						secondChild = curNode.right;
					} else {
						firstChild = curNode.right;
						secondChild = curNode.left;
					}
					
					// Advance to next child node, see if need to process both
					// or one child only
					if (tHitPlane > tFar + 1e-06 || tHitPlane < -1e-06 || secondChild == null) {
						curNode = firstChild;
					} else if (tHitPlane < tNear - 1e-06 || firstChild == null) {
						curNode = secondChild;
					} else {
						// Enqueue second child for processing later
						if(tHitPlane <= distance) {
							KDStackElem se = aoWorker.getLastStackElem();
							se.node = secondChild;
							se.tNear = tHitPlane;
							se.tFar  = tFar;
						}
						
						// Process first child now
						curNode = firstChild;
						tFar = tHitPlane;
					}
					
					// A missing child ends this branch; the next pending node is taken if there is
					// one, otherwise the loop ends and the ray counts as unblocked.
					if(curNode == null && tree.stackCount > 0) {
						KDStackElem se = aoWorker.popKDStack();
						curNode = se.node;
						tNear = se.tNear;
						tFar = se.tFar;
					}
				}// if axis type: normal node or leaf
			}// while(curNode != null) from top of kdtree to leaf to back up
		} else {
			// No kd-tree: test every object and face
			AmbientOcclusionObject[] aoObjs = aoWorker.getAoObjs();
			// Every object other than the origin's own is first tested against its bounding box,
			// read from six floats as minimum corner then maximum corner.
			for(int i=0; i<aoObjs.length; i++) {
				if(i != originalObj) {
					float[] bb = aoObjs[i].object.getAABB();
					float[] minbb = new float[]{bb[0], bb[1], bb[2]};
					float[] maxbb = new float[]{bb[3], bb[4], bb[5]};
					int result = MathUtilities.intersectBB(dir, dir_inv, org, distance, minbb, maxbb, tNearObj, tFarObj, false);
					switch (result) {
					case 1:
						continue;
					case 3:
						if(tNearObj.f <= distance) {
							countBBHit++;
							break;
						}
						continue;
					default:
						break;
					}
				}
				// Every face of an object that passed is tested except the origin's own face, and
				// the first hit returns 0; the counters here are static and updated without a
				// lock.
				for(int f=0; f<aoObjs[i].numFaces; f++) {
					if(originalObj != i || originalFace != f) {
						int result = MathUtilities.intersectFace(aoObjs[i].object, f, dir, org, distance, tNearObj, treatAsDoubleSided);
						if(result == 0) {
							return 0.0f;
						}
						countFaceMiss++;
					}
				}
				countObjMiss++;
			}
		}

		return rv;
	}

}
