package net.dalmedex.ui.gl.manager;

import net.dalmedex.ui.gl.UILoadingBox;

/**
 * Lays out loading boxes in five horizontal slots on one row at ytop.
 */
public class UIHorizontalLoadingBoxManager {

	//positions and properties shared by several loading boxes

	//default position

	public float ytop=500,xleft=-500,xleft2,xmiddle=0,xright=500,xright2;
	public float opactive,opinactive;
	public float destxa,destxb,destxc;
	public float destopa,destopb,destopc;

	public float spinstep,movestep,opacitystep;
	
	public UIHorizontalLoadingBoxManager(){
		
		xleft2=-300;
		xright2=300;
		
		opactive=.8f;
		opinactive=.5f;
		
		spinstep=10;
		movestep=50f;
		opacitystep=.02f;
	}
	
	/**
	 * posindex 1 to 5 picks a slot from left to right, and any other value falls back to the
	 * middle. Position, opacity and text change only when visible, but the hidden flag is always
	 * set.
	 */
	public void makeActive(UILoadingBox box, int posindex, boolean visible, String message,
			String etl){
		//action item becomes more opaque, spins and shows the message and time left
		if (visible) {
			float x;
			if(posindex==1){
				x=xleft;
			}
			else if (posindex==2){
				x=xleft2;
			}
			else if(posindex==4){
				x=xright2;
			}
			else if (posindex==5){
				x=xright;
			}
			else{
				//assume position 3 in 1-5 which is in the middle
				x=xmiddle;
			}
			
			box.animateOpacityTo(opactive, opacitystep);
			box.animatePosTo(x, ytop, movestep);
			box.setTaskFinished(false);
			box.setShowspinner(true);
			box.spinSpinner(spinstep);
			box.setMessage(message);
			box.setTimeleft(etl);
		}
		box.setHidden(!visible);
	}
	
	/**
	 * Uses the same slots as makeActive, but dims the box, hides the spinner and clears the time
	 * left.
	 */
	public void makeInactive(UILoadingBox box,int posindex, boolean visible, String message){
		
		//action item dims, hides the spinner and clears the time left
		if (visible) {
			float x;
			if(posindex==1){
				x=xleft;
			}
			else if (posindex==2){
				x=xleft2;
			}
			else if(posindex==4){
				x=xright2;
			}
			else if (posindex==5){
				x=xright;
			}
			else{
				//assume position 3 in 1-5 which is in the middle
				x=xmiddle;
			}
			
			box.animateOpacityTo(opinactive, opacitystep);
			box.animatePosTo(x, ytop, movestep);
			box.setTaskFinished(false);
			box.setShowspinner(false);
			box.setMessage(message);
			box.setTimeleft("");
		}
		box.setHidden(!visible);
	}
	/**
	 * Like makeInactive, but marks the task finished and keeps the spinner shown.
	 */
	public void makeDoneInactive(UILoadingBox box,int posindex, boolean visible, String message){
		
		//action item dims, is marked finished and clears the time left
		if (visible) {
			float x;
			if(posindex==1){
				x=xleft;
			}
			else if (posindex==2){
				x=xleft2;
			}
			else if(posindex==4){
				x=xright2;
			}
			else if (posindex==5){
				x=xright;
			}
			else{
				//assume position 3 in 1-5 which is in the middle
				x=xmiddle;
			}
			
			box.animateOpacityTo(opinactive, opacitystep);
			box.animatePosTo(x, ytop, movestep);
			box.setTaskFinished(true);
			box.setShowspinner(true);
			box.setMessage(message);
			box.setTimeleft("");
		}
		box.setHidden(!visible);
	}
	
	
}
