/*
 * Records the window size on the first resize as a baseline, and on each later resize passes every
 * registered stretchable the ratio of the new size to that baseline.
 */
package net.dalmedex.ui.gl.manager;

import java.util.ArrayList;
import java.util.Iterator;

import net.dalmedex.ui.gl.IStretchable;

public class StretchableManager {

	private ArrayList<IStretchable> list;
	private float initW = 0, initH = 0;
	private float prevW = 0, prevH = 0;
	private boolean started = false;

	public StretchableManager(int initW, int initH) {
		this.initW = initW;
		this.initH = initH;
		list = new ArrayList<IStretchable>();
	}

	public float getInitW() {
		return initW;
	}

	public void setInitW(int initw) {
		this.initW = initw;
	}

	public float getInitH() {
		return initH;
	}

	public void setInitH(int inith) {
		this.initH = inith;
	}

	public void add(IStretchable s) {
		list.add(s);
	}

	public void delete(IStretchable s) {
		list.remove(s);
	}

	/**
	 * The first call only stores the baseline, replacing the values given to the constructor.
	 * Later calls divide by it in float arithmetic. Example: a baseline of 800×600 and a window of
	 * 1600×600 give factors of 2.0 and 1.0. The factors are always taken against the baseline,
	 * never against the previous size.
	 */
	public void resize(int windowW, int windowH) {
		if (started) {
			float horifact = windowW / initW;
			float vertifact = windowH / initH;
			System.out.println("initW: " + initW);
			System.out.println("initH: " + initH);
			System.out.println("windowW: " + windowW);
			System.out.println("windowH: " + windowH);
			System.out.println(horifact + " " + vertifact);
			Iterator<IStretchable> i = list.iterator();
			while (i.hasNext()) {
				IStretchable s = i.next();
				s.refactorDimensions(horifact, vertifact);
			}
		} else {
			initW = windowW;
			initH = windowH;
			prevW = initW;
			prevH = initH;
			started = true;
		}
	}
}
