/*
 * Builds and walks one node of a kd-tree over triangle geometry, where each node holds an
 * axis-aligned box and a list of objects whose faces carry their own boxes. A node is built from
 * the geometry, from an object list, or from a parent whose box is cut at the parent's split
 * plane. A split uses a set `axis`, then `sortObjects` (so `calcSplit` can take a median face),
 * then `calcSplit` or `lop` to choose `splitPlane`, then `splitList` to fill `list1`/`list2` for
 * the children. Finished trees are walked by `count`, `convertFaceIndices` and `draw`, which treat
 * `axis == KDTree.AXIS_NONE` as a leaf.
 */
package net.dalmedex.render.kdtree;

import java.util.ArrayList;
import java.util.Stack;

import javax.media.opengl.GL;

import net.dalmedex.render.baking.ao.AoGeometry;

public class KDTreeNode {
	/**
	 * Static, so these totals are shared by every node and only grow as `count` runs; nothing here
	 * resets them.
	 */
	public static long KD_TREE_NODE_COUNT = 0;
	public static long KD_TREE_LEAF_COUNT = 0;
	public static long KD_TREE_LEAF_FACE_COUNT = 0;
	
	/**
	 * Face total of a leaf, set only by `count` and read by `draw` to choose the box colour.
	 */
	public int numFaces = 0;
	/**
	 * Set to null by `splitList` once the objects have been handed to `list1` and `list2`.
	 */
	public KDTreeObject[] objList;
	public KDTreeNode left;
	public KDTreeNode right;
	
	public int axis;
	public float splitPlane;
	public float[] maxbb;
	public float[] minbb;
	
	public float totalCost;
	
	/**
	 * Left-side and right-side objects produced by `splitList`, split at `splitPlane` along
	 * `axis`.
	 */
	ArrayList<KDTreeObject> list1;
	ArrayList<KDTreeObject> list2;
	
	/**
	 * Depth used by `count` as an index into `kdtree.bucket_levels`; nothing in this class assigns
	 * it.
	 */
	long level = 0;
	
	/**
	 * Box is the union of the object boxes; with a null or empty list both arrays stay at Java's
	 * default zeros.
	 */
	public void initBB() {
		minbb = new float[3];
		maxbb = new float[3];
		
		if(objList != null) {
			if(objList.length > 0) {
				minbb[0] = objList[0].minbb[0];
				minbb[1] = objList[0].minbb[1];
				minbb[2] = objList[0].minbb[2];
				
				maxbb[0] = objList[0].maxbb[0];
				maxbb[1] = objList[0].maxbb[1];
				maxbb[2] = objList[0].maxbb[2];
				
				for(int i = 1; i < objList.length; i++) {
					if(minbb[0] > objList[i].minbb[0])
						minbb[0] = objList[i].minbb[0];
					if(minbb[1] > objList[i].minbb[1])
						minbb[1] = objList[i].minbb[1];
					if(minbb[2] > objList[i].minbb[2])
						minbb[2] = objList[i].minbb[2];
					
					if(maxbb[0] < objList[i].maxbb[0])
						maxbb[0] = objList[i].maxbb[0];
					if(maxbb[1] < objList[i].maxbb[1])
						maxbb[1] = objList[i].maxbb[1];
					if(maxbb[2] < objList[i].maxbb[2])
						maxbb[2] = objList[i].maxbb[2];
				}
			}
		}
	}
			
	/**
	 * Computes a tighter box from the individual face boxes rather than the object boxes, and
	 * replaces the fields only if at least one face was seen, since otherwise min x is still
	 * positive infinity.
	 */
	public void calcBB() {
		float[] minbb = new float[3];
		float[] maxbb = new float[3];
		minbb[0] = Float.POSITIVE_INFINITY;
		minbb[1] = Float.POSITIVE_INFINITY;
		minbb[2] = Float.POSITIVE_INFINITY;

		maxbb[0] = Float.NEGATIVE_INFINITY;
		maxbb[1] = Float.NEGATIVE_INFINITY;
		maxbb[2] = Float.NEGATIVE_INFINITY;

		if(objList != null) {
			if(objList.length > 0) {
				for(int i = 0; i < objList.length; i++) {
					for(int f = 0; f < objList[i].facesKD.length; f++) {
						if(minbb[0] > objList[i].facesKD[f].minbb_x)
							minbb[0] = objList[i].facesKD[f].minbb_x;
						if(minbb[1] > objList[i].facesKD[f].minbb_y)
							minbb[1] = objList[i].facesKD[f].minbb_y;
						if(minbb[2] > objList[i].facesKD[f].minbb_z)
							minbb[2] = objList[i].facesKD[f].minbb_z;

						if(maxbb[0] < objList[i].facesKD[f].maxbb_x)
							maxbb[0] = objList[i].facesKD[f].maxbb_x;
						if(maxbb[1] < objList[i].facesKD[f].maxbb_y)
							maxbb[1] = objList[i].facesKD[f].maxbb_y;
						if(maxbb[2] < objList[i].facesKD[f].maxbb_z)
							maxbb[2] = objList[i].facesKD[f].maxbb_z;
					}
				}
			}
		}
		if(minbb[0] != Float.POSITIVE_INFINITY) {
			this.minbb = minbb;
			this.maxbb = maxbb;
		}
	}
	
	/**
	 * Each object keeps only faces whose normal has some component of magnitude 0.000001 or more.
	 * For example, with 4 triangles where triangle 2 has a zero normal, `faces` becomes {0,1,-1,3}
	 * and is compacted to {0,1,3}. The local `numFaces` shadows the field, so the field is not
	 * changed here.
	 */
	public KDTreeNode(AoGeometry[] list) {
		axis = KDTree.AXIS_NONE;

		objList = new KDTreeObject[list.length];
		for(int i = 0; i < objList.length; i++) {
			float[] faceN = list[i].getFaceNormals();
			int numFaces = list[i].getTriangleCount();
			int[] faces = new int[numFaces];
			int count_good = 0;
			for(int j = 0; j < numFaces; j++) {
				if(Math.abs(faceN[(j*3)+0]) < 0.000001 && Math.abs(faceN[(j*3)+1]) < 0.000001 && Math.abs(faceN[(j*3)+2]) < 0.000001) {
					faces[j] = -1;
				} else {
					faces[j] = j;
					count_good++;
				}
			}

			// Compact only when some face was dropped, removing the -1 markers.
			if(count_good != numFaces) {
				int[] new_faces = new int[count_good];

				int k = 0;
				for(int j = 0; j < numFaces; j++) {
					if(faces[j] != -1) {
						new_faces[k] = faces[j];
						k++;
					}
				}
				faces = new_faces;
				numFaces = count_good;
			}

			objList[i] = new KDTreeObject(list[i], i, faces);
		}
		initBB();
	}
	
	/**
	 * Stores the given array itself, so changes through `objList` are seen by the caller.
	 */
	public KDTreeNode(KDTreeObject[] list) {
		objList = list;
		axis = KDTree.AXIS_NONE;
		initBB();
	}
		
	/**
	 * Copies the parent box and cuts it along the parent's axis, so `parent.splitPlane` and
	 * `parent.axis` must already be set. For example, a parent spanning x [0,10] split at 4 gives
	 * a left child of [0,4] and a right child of [4,10]. `objList` stays null until the caller
	 * fills it.
	 */
	public KDTreeNode(KDTreeNode parent, boolean left) {
		this.objList = null;
		this.axis = KDTree.AXIS_NONE;
		
		minbb = new float[3];
		maxbb = new float[3];
		minbb[0] = parent.minbb[0];
		minbb[1] = parent.minbb[1];
		minbb[2] = parent.minbb[2];
		maxbb[0] = parent.maxbb[0];
		maxbb[1] = parent.maxbb[1];
		maxbb[2] = parent.maxbb[2];
		if(left)
			maxbb[parent.axis] = parent.splitPlane;
		else
			minbb[parent.axis] = parent.splitPlane;
	}
	
	// heap sort of the faces by their centre along the split axis
	public void siftDown(KDTreeFace[] faces_list, int start, int end) {
		// Sifts down in a max-heap keyed on face centre ((min+max)/2) along `axis`, with `end`
		// inclusive. Ties also swap because the comparison is <=.
		int root = start;
		int child = 0;

		while(root*2+1 <= end) {
			child = root*2+1;
			if((child+1 <= end) && 
					(
							(axis == 0 && ((faces_list[child].maxbb_x+faces_list[child].minbb_x)*0.5f) <= ((faces_list[child+1].maxbb_x+faces_list[child+1].minbb_x)*0.5f))
							|| (axis == 1 && ((faces_list[child].maxbb_y+faces_list[child].minbb_y)*0.5f) <= ((faces_list[child+1].maxbb_y+faces_list[child+1].minbb_y)*0.5f))
							|| (axis == 2 && ((faces_list[child].maxbb_z+faces_list[child].minbb_z)*0.5f) <= ((faces_list[child+1].maxbb_z+faces_list[child+1].minbb_z)*0.5f))
					)) { 
				child += 1;
			}

			if(
					(axis == 0 && ((faces_list[root].maxbb_x+faces_list[root].minbb_x)*0.5f) <= ((faces_list[child].maxbb_x+faces_list[child].minbb_x)*0.5f))
					|| (axis == 1 && ((faces_list[root].maxbb_y+faces_list[root].minbb_y)*0.5f) <= ((faces_list[child].maxbb_y+faces_list[child].minbb_y)*0.5f))
					|| (axis == 2 && ((faces_list[root].maxbb_z+faces_list[root].minbb_z)*0.5f) <= ((faces_list[child].maxbb_z+faces_list[child].minbb_z)*0.5f))
					) {
				KDTreeFace tmp = faces_list[root];
				faces_list[root] = faces_list[child];
				faces_list[child] = tmp;
				root = child;
			} else {
				return;
			}
		}
	}
	
	public void heapify(KDTreeFace[] faces_list, int count) {
		// `start` is the last parent index. For a count of 5 it is 1, so nodes 1 and 0 are sifted.
		// A count of 1 gives 0 with nothing to sift, and 0 gives -1, which skips the loop.
		int start = (count-2)/2;
		
		while(start >= 0) {
			siftDown(faces_list, start, count-1);
			start -= 1;
		}
	}
	
	/**
	 * Sorts the first `count` faces of `obj` in place, ascending by centre, by repeatedly moving
	 * the heap maximum to the end of the shrinking range.
	 */
	public void heapSort(KDTreeObject obj, int count) {
		KDTreeFace[] faces_list = obj.facesKD;
		
		heapify(faces_list, count);
		
		int end = count-1;
		while(end > 0) {
			KDTreeFace tmp = faces_list[0];
			faces_list[0] = faces_list[end];
			faces_list[end] = tmp;
			end -= 1;
			siftDown(faces_list, 0, end);
		}
	}

	/**
	 * Pending inclusive index range, kept on an explicit stack instead of recursing.
	 */
	private class SortRange {
		int low;
		int high;
	}
	
	/**
	 * Iterative quicksort of objects, ascending by box centre along `axis`, using the last element
	 * of each range as the pivot.
	 */
	public void quickSort(KDTreeObject[] list, int low, int high) {
		Stack<SortRange> stack = new Stack<SortRange>();
		SortRange sortRange = new SortRange();
				
		int i, j, q;

		sortRange.low = low;
		sortRange.high = high;
		
		stack.push(sortRange);
		
		while(!stack.isEmpty()) {
			sortRange = stack.pop();
			
			low = sortRange.low;
			high = sortRange.high;
			
			i = low;
			j = high;

			KDTreeObject test = list[high];

			// Lomuto partition: elements whose centre is <= the pivot centre are swapped into the
			// prefix ending at `i`, then the pivot moves to `i+1`.
			i = low-1; // i will point to smaller elemetns

			// compare all with the chosen test element (pivot)
			for(j = low; j < high; j++) {
				if(
						(axis == 0 && (((list[j].maxbb[0]+list[j].minbb[0])*0.5f) <= ((test.maxbb[0]+test.minbb[0])*0.5f)))
						|| (axis == 1 && (((list[j].maxbb[1]+list[j].minbb[1])*0.5f) <= ((test.maxbb[1]+test.minbb[1])*0.5f)))
						|| (axis == 2 && (((list[j].maxbb[2]+list[j].minbb[2])*0.5f) <= ((test.maxbb[2]+test.minbb[2])*0.5f)))
						) {
					i++;

					KDTreeObject tmp = list[j];
					list[j] = list[i];
					list[i] = tmp;
				}
			}
			KDTreeObject tmp = list[i+1];
			list[i+1] = list[high];
			list[high] = tmp;

			q = i+1;

			// Only non-empty sides are pushed, so each range shrinks and the loop ends.
			if(low < high) {
				if(low < q) {
					sortRange = new SortRange();
					sortRange.low = low;
					sortRange.high = q-1;
					stack.push(sortRange);
				}
				if(q < high) {
					sortRange = new SortRange();
					sortRange.low = q+1;
					sortRange.high = high;
					stack.push(sortRange);
				}
			}
		}
	}
	
	/**
	 * Both sorts key on the current `axis`, so it has to be called again after `axis` changes.
	 */
	public void sortObjects() {
		quickSort(objList, 0, objList.length-1);
		for(int i = 0; i < objList.length; i++) {
			heapSort(objList[i], objList[i].facesKD.length);
		}
	}
	
	/**
	 * Chooses `splitPlane`. Two objects that do not overlap along the axis are split in the middle
	 * of the gap (max 3 and min 5 give 4). Otherwise the object with the most faces is used; with
	 * two objects a tie goes to object 1, and with more the first maximum wins.
	 */
	public void calcSplit() {
		int i = 0;

		if(objList.length == 2) {
			if(objList[0].maxbb[axis] < objList[1].minbb[axis]) {
				splitPlane = (objList[0].maxbb[axis]+objList[1].minbb[axis])*0.5f;
				return;
			}
			else if(objList[1].maxbb[axis] < objList[0].minbb[axis]) { 
				splitPlane = (objList[1].maxbb[axis]+objList[0].minbb[axis])*0.5f;
				return;
			} else {
				if(objList[0].facesKD.length > objList[1].facesKD.length)
					i = 0;
				else
					i = 1;
			}
		} else if(objList.length > 1) {
			int maxFaces = objList[0].facesKD.length;
			int max_i = 0;
			for(int j = 1; j < objList.length; j++) {
				if(maxFaces < objList[j].facesKD.length) {
					maxFaces = objList[j].facesKD.length;
					max_i = j;
				}
			}
			i = max_i;
		}

		// special cases
		if(objList[i].facesKD.length == 0) {
			System.err.println("special case E: WEIRD, object has no faces");
			boolean found = false;
			for(i = 0; i < objList.length; i++) {
				if(objList[i].facesKD.length > 0) {
					found = true;
					break;
				} 
			}
			if(!found) {
				System.err.println("special case F: WEIRD, no object in list has a face");
				splitPlane = (maxbb[axis]+minbb[axis])*0.5f;
				return;
			}
		}

		// i is the index to the largest number of faces in an object
		int j = objList[i].facesKD.length/2;
		if(objList[i].facesKD.length == 0) {
			System.err.println("Faces should exist, but don't.");
		}
		switch(axis) {
		case 0: { // X 
			if(j == 0) {
				splitPlane = (objList[i].facesKD[j].maxbb_x+objList[i].facesKD[j].minbb_x)*0.5f;
			} else {
				if(objList[i].facesKD[j].minbb_x > objList[i].facesKD[j-1].maxbb_x) {
					splitPlane = (objList[i].facesKD[j].minbb_x+objList[i].facesKD[j-1].maxbb_x)*0.5f;
				} else {
					splitPlane = (objList[i].facesKD[j].minbb_x+objList[i].facesKD[j].maxbb_x)*0.5f;
				}
			}
		};break;
		case 1: { // Y
			if(j == 0) {
				splitPlane = (objList[i].facesKD[j].maxbb_y+objList[i].facesKD[j].minbb_y)*0.5f;
			} else {
				if(objList[i].facesKD[j].minbb_y > objList[i].facesKD[j-1].maxbb_y) {
					splitPlane = (objList[i].facesKD[j].minbb_y+objList[i].facesKD[j-1].maxbb_y)*0.5f;
				} else {
					splitPlane = (objList[i].facesKD[j].minbb_y+objList[i].facesKD[j].maxbb_y)*0.5f;
				}
			}
		};break;
		case 2: { // Z 
			if(j == 0) {
				splitPlane = (objList[i].facesKD[j].maxbb_z+objList[i].facesKD[j].minbb_z)*0.5f;
			} else {
				if(objList[i].facesKD[j].minbb_z > objList[i].facesKD[j-1].maxbb_z) {
					splitPlane = (objList[i].facesKD[j].minbb_z+objList[i].facesKD[j-1].maxbb_z)*0.5f;
				} else {
					splitPlane = (objList[i].facesKD[j].minbb_z+objList[i].facesKD[j].maxbb_z)*0.5f;
				}
			}
		};break;
		}
	}
	
	/**
	 * Returns true and sets `splitPlane` when the average face extent along the axis is under 15%
	 * of the node extent. The cut lands 80% of the way from the box edge toward the average face
	 * bound on the emptier side. For example, with a box [0,10], average min 6 and average max 7,
	 * the ratio is 0.1 and the low gap 6 exceeds the high gap 3, so the split is 0.2*0 + 0.8*6 =
	 * 4.8.
	 */
	public boolean lop() {
		boolean do_lop = false;

		float[] avgbb = new float[2];
		float[] bb = new float[2];
		for(int i = 0; i < avgbb.length; i++) {
			avgbb[i] = 0.0f;
			bb[i] = 0.0f;
		}

		long tot = 0;
		int incr = 0;
		for(int i = 0; i < objList.length; i++) {
			for(int j = 0; j < objList[i].facesKD.length; j++) {
				incr = 0;
				if(axis == 0) {
					avgbb[incr++] += objList[i].facesKD[j].minbb_x;
					avgbb[incr++] += objList[i].facesKD[j].maxbb_x;
				} else if(axis == 1) {
					avgbb[incr++] += objList[i].facesKD[j].minbb_y;
					avgbb[incr++] += objList[i].facesKD[j].maxbb_y;
				} else if(axis == 2) {
					avgbb[incr++] += objList[i].facesKD[j].minbb_z;
					avgbb[incr++] += objList[i].facesKD[j].maxbb_z;
				}
				tot++;
			}
		}
		// With no faces the averages become NaN, and with a zero-width box the ratio is infinite
		// or NaN; in both cases the test below is false and `splitPlane` is left as it was.
		for(int i = 0; i < avgbb.length; i++)
			avgbb[i] = avgbb[i] / ((float)tot);

		incr = 0;
		if(axis == 0) {
			bb[incr++] = minbb[0];
			bb[incr++] = maxbb[0];
		} else if(axis == 1) {
			bb[incr++] = minbb[1];
			bb[incr++] = maxbb[1];
		} else if(axis == 2) {
			bb[incr++] = minbb[2];
			bb[incr++] = maxbb[2];
		}

		float avg_dist = avgbb[1] - avgbb[0];
		float tot_dist = bb[1] - bb[0];
		if(avg_dist / tot_dist < 0.15) {
			do_lop = true;
			if(avgbb[0] - bb[0] > bb[1] - avgbb[1])
				splitPlane = bb[0] * 0.2f + avgbb[0] * 0.8f;
			else
				splitPlane = bb[1] * 0.2f + avgbb[1] * 0.8f;
		}

		return do_lop;
	}
	
	/**
	 * Objects lying wholly on one side of the plane are copied to that side. For straddling
	 * objects, each face is put to the left, to the right, or to both (the third group). For
	 * example, splitting at 4, a face spanning x [3,5] goes to both sides, clipped to max 4 on the
	 * left and min 4 on the right.
	 */
	public boolean splitList(boolean careAboutGood) {
		boolean good_split = false;
		list1 = new ArrayList<KDTreeObject>();
		list2 = new ArrayList<KDTreeObject>();

		int i = 0;
		for(i = 0; i < objList.length; i++) {
			// An object that touches the plane only at its max goes left; this is checked first,
			// so a flat object lying on the plane also goes left.
			if((axis == 0 && objList[i].maxbb[0] <= splitPlane)
					|| (axis == 1 && objList[i].maxbb[1] <= splitPlane)
					|| (axis == 2 && objList[i].maxbb[2] <= splitPlane)) {
				list1.add(new KDTreeObject(objList[i]));
				good_split = true;
			} else if((axis == 0 && objList[i].minbb[0] >= splitPlane)
					|| (axis == 1 && objList[i].minbb[1] >= splitPlane)
					|| (axis == 2 && objList[i].minbb[2] >= splitPlane)) {
				list2.add(new KDTreeObject(objList[i]));
				good_split = true;
			} else {
				// object straddles the split plane: distribute its faces
				boolean[] tmpFaces1 = new boolean[objList[i].facesKD.length];
				boolean[] tmpFaces2 = new boolean[objList[i].facesKD.length];
				boolean[] tmpFaces3 = new boolean[objList[i].facesKD.length];
				int countFaces1 = 0;
				int countFaces2 = 0;
				int countFaces3 = 0;
				for(int j = 0; j < objList[i].facesKD.length; j++) {
					if(
							(axis == 0 && objList[i].facesKD[j].maxbb_x <= splitPlane)
							|| (axis == 1 && objList[i].facesKD[j].maxbb_y <= splitPlane)
							|| (axis == 2 && objList[i].facesKD[j].maxbb_z <= splitPlane)
							) {
						tmpFaces1[j] = true;
						countFaces1++;
					} else if(
							(axis == 0 && objList[i].facesKD[j].minbb_x >= splitPlane)
							|| (axis == 1 && objList[i].facesKD[j].minbb_y >= splitPlane) 
							|| (axis == 2 && objList[i].facesKD[j].minbb_z >= splitPlane)
							) {
						tmpFaces2[j] = true;
						countFaces2++;
					} else {
						tmpFaces3[j] = true;
						countFaces3++;
					}
				}
				
				// A split counts as good once some object or face lies wholly on one side, not
				// just across the plane.
				if(countFaces1 > 0) 
					good_split = true;
				if((countFaces1 + countFaces3) > 0) {
					KDTreeFace[] newFaces = new KDTreeFace[countFaces1 + countFaces3];
					int iter = 0;
					for(int j = 0; j < objList[i].facesKD.length && iter < newFaces.length; j++) {
						if(tmpFaces1[j]) {
							newFaces[iter] = new KDTreeFace(objList[i].facesKD[j]);
							iter++;
						} else if(tmpFaces3[j]) {
							newFaces[iter] = new KDTreeFace(objList[i].facesKD[j]);
							newFaces[iter].setMax(axis, splitPlane);
							iter++;
						}
					}
					// Each side gets a new object holding only its faces, and its box is clipped
					// to the plane.
					KDTreeObject newObj = new KDTreeObject(objList[i], newFaces);
					newObj.setMax(axis, splitPlane);
					list1.add(newObj);
				}

				if(countFaces2 > 0) 
					good_split = true;
				if((countFaces2 + countFaces3) > 0) {
					KDTreeFace[] newFaces = new KDTreeFace[countFaces2 + countFaces3];
					int iter = 0;
					for(int j = 0; j < objList[i].facesKD.length && iter < newFaces.length; j++) {
						if(tmpFaces2[j]) {
							newFaces[iter] = new KDTreeFace(objList[i].facesKD[j]);
							iter++;
						} else if(tmpFaces3[j]) {
							newFaces[iter] = new KDTreeFace(objList[i].facesKD[j]);
							newFaces[iter].setMin(axis, splitPlane);
							iter++;
						}
					}
					KDTreeObject newObj = new KDTreeObject(objList[i], newFaces);
					newObj.setMin(axis, splitPlane);
					list2.add(newObj);
				}
			}
		}

		// Equivalent to `!careAboutGood || good_split`. A rejected split leaves `objList` intact
		// so the caller can try again, while `list1`/`list2` hold that attempt.
		if(!careAboutGood || (careAboutGood && good_split)) {
			objList = null;
		}

		return good_split;
	}
	
	/**
	 * Visits the whole subtree. A leaf sums faces from `facesKD`, or from `faceIndices` when
	 * `facesKD` is null. Its face total goes into a histogram bucket of `numFaces / bucket_incr`,
	 * clamped to the last bucket; for example, an increment of 100 and 350 faces give bucket 3.
	 */
	public void count(KDTree kdtree) {
		if(axis == KDTree.AXIS_NONE) {
			KD_TREE_LEAF_COUNT++;

			numFaces = 0;
			for(int i = 0; i < objList.length; i++) {
				if(objList[i].facesKD != null)
					numFaces += objList[i].facesKD.length;
				else if(objList[i].faceIndices != null)
					numFaces += objList[i].faceIndices.length;
			}

			KD_TREE_LEAF_FACE_COUNT += this.numFaces;

			int bucket = numFaces / kdtree.bucket_incr;
			if(bucket >= kdtree.bucket_count.length)
				bucket = kdtree.bucket_count.length - 1;
			kdtree.bucket_count[bucket]++; 
			kdtree.bucket_avg_d[bucket] += (float) level;
			kdtree.bucket_levels[(int) level]++;
		}
		KD_TREE_NODE_COUNT++;
		if(left != null)
			left.count(kdtree);
		if(right != null)
			right.count(kdtree);
	}
	
	/**
	 * Only leaves that still hold objects convert their faces; the children are visited right
	 * first, then left.
	 */
	public void convertFaceIndices() {
		if(axis == KDTree.AXIS_NONE && objList != null) {
			for(int i = 0; i < objList.length; i++) {
				objList[i].convertIndices();
			}
		}
		if(right != null)
			right.convertFaceIndices();
		if(left != null)
			left.convertFaceIndices();
	}
	
	/**
	 * For each leaf, draws four faces of its box: y-min, x-max, y-max and x-min. The two z faces
	 * are not drawn. The colour runs from green to red by `numFaces`, so `count` must run first or
	 * every leaf shows as green.
	 */
	public void draw(GL gl) {
		if(axis == KDTree.AXIS_NONE) {
			gl.glBegin(GL.GL_QUADS);

				if(numFaces < 200) {
					gl.glColor3f(0f, 1f, 0f);
				} else if(numFaces < 500) {
					gl.glColor3f(1f, 1f, 0f);
				} else if(numFaces < 1000) {
					gl.glColor3f(1f, 0.75f, 0f);
				} else if(numFaces < 2000) {
					gl.glColor3f(1f, 0.35f, 0f);
				} else {
					gl.glColor3f(1f, 0f, 0f);
				}

				gl.glVertex3f(minbb[0], minbb[1], minbb[2]);
				gl.glVertex3f(maxbb[0], minbb[1], minbb[2]);
				gl.glVertex3f(maxbb[0], minbb[1], maxbb[2]);
				gl.glVertex3f(minbb[0], minbb[1], maxbb[2]);

				gl.glVertex3f(maxbb[0], minbb[1], minbb[2]);
				gl.glVertex3f(maxbb[0], maxbb[1], minbb[2]);
				gl.glVertex3f(maxbb[0], maxbb[1], maxbb[2]);
				gl.glVertex3f(maxbb[0], minbb[1], maxbb[2]);

				gl.glVertex3f(maxbb[0], maxbb[1], minbb[2]);
				gl.glVertex3f(minbb[0], maxbb[1], minbb[2]);
				gl.glVertex3f(minbb[0], maxbb[1], maxbb[2]);
				gl.glVertex3f(maxbb[0], maxbb[1], maxbb[2]);

				gl.glVertex3f(minbb[0], maxbb[1], minbb[2]);
				gl.glVertex3f(minbb[0], minbb[1], minbb[2]);
				gl.glVertex3f(minbb[0], minbb[1], maxbb[2]);
				gl.glVertex3f(minbb[0], maxbb[1], maxbb[2]);

			gl.glEnd();
		}

		if(right != null)
			right.draw(gl);
		if(left != null)
			left.draw(gl);

	}
}
