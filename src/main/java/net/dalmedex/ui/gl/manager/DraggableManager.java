/*
 * Forwards each mouse move, both its deltas and the cursor position, to every registered draggable
 * in the order they were added, unless the public enabled flag is off.
 */
package net.dalmedex.ui.gl.manager;

import java.util.ArrayList;
import java.util.Iterator;

import net.dalmedex.ui.gl.IDraggable;

public class DraggableManager {
	/**
	 * Duplicates are allowed, so an item added twice gets each move twice; delete removes only the
	 * first occurrence.
	 */
	private ArrayList<IDraggable> list;
	public boolean enabled = true;
	private boolean started = false;

	public DraggableManager() {
		list = new ArrayList<IDraggable>();
	}

	public void add(IDraggable s) {
		list.add(s);
	}

	public void delete(IDraggable s) {
		list.remove(s);
	}

	public void mouseMoved(float dx, float dy, float mx, float my) {
		if (enabled) {
			Iterator<IDraggable> i = list.iterator();
			while (i.hasNext()) {
				IDraggable d = i.next();
				d.processMouseMove(dx, dy, mx, my);
			}
		}
	}
}
