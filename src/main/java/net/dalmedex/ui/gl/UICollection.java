package net.dalmedex.ui.gl;

import java.util.ArrayList;

import net.dalmedex.ui.gl.manager.DimensionBounds;

/**
 * An collection of {@link DimensionBounds} that intereact with each other
 */
public class UICollection {
	
	private ArrayList<DimensionBounds> boundsList;
	private int countStretchable;
	private float stretchedWidth;
	
	public UICollection(){
		boundsList = new ArrayList<DimensionBounds>();
		countStretchable = 0;
		stretchedWidth = 0;
	}
	
	public void addChild(DimensionBounds b){
		boundsList.add(b);
		b.addToCollection(this);
	}

	/**
	 * Calculates the width that each stretchable {@link DimensionBounds}
	 * will have. Every stretchable {@link DimensionBounds} uses this when needed
	 * dynamically.
	 * 
	 */
	public void calculateStretchWidth(){
		countStretchable = 0;
		float width = 0.0f;
			
		// Manual-width children are ignored. Fixed children add their x offset plus their width.
		for(int i = boundsList.size()-1; i >= 0; i--) {
			DimensionBounds b = boundsList.get(i);
			if(! b.isManualWidth()) {
				if(!b.isStretchableWidth()) {
					width += b.getXLocal();
					width += b.getWidth();
				} else {
					countStretchable++;
				}
			}
		}
		stretchedWidth = 0;
		if(countStretchable > 0) {
			// The remaining HUD width is split evenly. For example, a width of 1000 with 400 fixed
			// and 3 stretchable gives 200 each. The result goes negative if the fixed parts exceed
			// the width.
			stretchedWidth = (IvHud.getWidth() * 1 - width) / countStretchable;
		}
	}
	
	public float getStretchedWidth() {
		return stretchedWidth;
	}
	
}
