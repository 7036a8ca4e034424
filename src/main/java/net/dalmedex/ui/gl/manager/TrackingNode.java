/*
 * Holds one bookmark's slot on the animation timeline: its index, the second at which it starts,
 * and its fly and wait durations, all set by the constructor and changeable through setters.
 */
package net.dalmedex.ui.gl.manager;

class TrackingNode {
   private int index = -1;
   /**
    * In seconds from the start of the timeline; TrackBarController sets it to the sum of the fly
    * and wait times of the nodes before it.
    */
   private float startvalue = 0;
   private float actualFlyTime = 0;
   private float actualWaitTime = 0;

   public int getIndex() {
      return index;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public float getStartvalue() {
      return startvalue;
   }

   public void setStartvalue(float startvalue) {
      this.startvalue = startvalue;
   }

   public float getActualFlyTime() {
      return actualFlyTime;
   }

   public void setActualFlyTime(float actualFlyTime) {
      this.actualFlyTime = actualFlyTime;
   }

   public float getActualWaitTime() {
      return actualWaitTime;
   }

   public void setActualWaitTime(float actualWaitTime) {
      this.actualWaitTime = actualWaitTime;
   }

   public TrackingNode(int index, float startvalue, float actualFlyTime,
         float actualWaitTime) {
      super();
      this.index = index;
      this.startvalue = startvalue;
      this.actualFlyTime = actualFlyTime;
      this.actualWaitTime = actualWaitTime;
   }

}
