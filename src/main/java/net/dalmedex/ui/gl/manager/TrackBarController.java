package net.dalmedex.ui.gl.manager;

import java.util.ArrayList;
import java.util.Collections;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.ui.gl.UIView;

/**
 * Keeps a media bar's width in step with playback time across a list of bookmarks.
 */
public class TrackBarController {
   UIView bar;
   float minw = 0, maxw = 0;
   float pfactor = 0;
   float currentValue = 0;
   float maxSeconds = 0;
   int previousBookmarkCount = 0;
   public static boolean SKIPHAPPENED = false;
   private DimensionBounds currentMaxWidth;
   float MEDIABAR_UPDATERATE = 100f;// milliseconds
   ArrayList<TrackingNode> tnodes = new ArrayList<TrackingNode>();

   // will calculate the max time for this animation and update the controlbar
   // on the
   // interface to give the user visual representation for how much time is
   // left in the animation.

   public TrackBarController(UIView bar, float minwidth, float maxwidth,
         DimensionBounds maxWidth) {
      this.bar = bar;
      minw = minwidth;
      maxw = maxwidth;
      currentMaxWidth = maxWidth;
   }

   public String getCurrentSeconds() {
      // Formats currentValue as hh:mm:ss with fractions dropped; for example, 3725.6 s gives
      // 01:02:05.
      int hours = (int) currentValue / 3600;
      int remainder = (int) currentValue % 3600;
      int minutes = remainder / 60;
      int seconds = remainder % 60;

      return ((hours < 10 ? "0" : "") + hours + ":"
            + (minutes < 10 ? "0" : "") + minutes + ":"
            + (seconds < 10 ? "0" : "") + seconds);
   }

   /**
    * The max must be computed first, because the current value indexes the nodes built there.
    */
   public void process(ArrayList<BookmarkScene> bookmarks) {
      calcMaxValue(bookmarks);
      calcCurrentValue(bookmarks);
      bar.setWidth(minw + currentValue * pfactor);
      bar.getBounds().setMinWidthPixels(
            maxSeconds > 0 ? (currentValue / maxSeconds) * getCurrentMaxWidth() : 0);
   }

   public float getCurrentMaxWidth() {
      return currentMaxWidth.getWidth();
   }

   /**
    * Returns early when the bookmark count equals previousBookmarkCount. The first bookmark adds
    * only its wait time. Later ones add fly plus wait. Each time is the current animation's default
    * unless the bookmark sets its own. Every call sets the update interval to 400 ms.
    */
   public void calcMaxValue(ArrayList<BookmarkScene> bookmarks) {
      MEDIABAR_UPDATERATE = 400f;
      int bmksize = bookmarks.size();
      if (previousBookmarkCount == bmksize)
         return;

      maxSeconds = 0;
      tnodes.clear();
      for (int i = 0; i < bmksize; i++) {
         // Built in play order, so a reverse play takes its times from the last bookmark first.
         BookmarkScene bmk = bookmarks.get(Animation.currentDirection != 1 ? bmksize - 1 - i : i);
         float fly = 0;
         float wait = 0;
         if (i == 0) {
            wait = bmk.getUseWaitTime() ? bmk.getWaitTime() : Ice3d.ice3dClient.getCurrentAnimation().getWaitTime();
         } else {
            if (bmk.getUseFlyToTime())
               fly += bmk.getFlyToTime();
            else
               fly += Ice3d.ice3dClient.getCurrentAnimation().getFlyToTime();

            if (bmk.getUseWaitTime())
               wait += bmk.getWaitTime();
            else
               wait += Ice3d.ice3dClient.getCurrentAnimation().getWaitTime();
         }

         // arrange so that index starts at 0...
         tnodes.add(new TrackingNode(i, maxSeconds, fly, wait));
         // Each node starts at the sum of all earlier fly and wait times. For example, a first
         // wait of 2 then fly 3 and wait 4 gives starts 0 and 2 and a total of 9.
         maxSeconds += fly + wait;
      }
      // if reversed, we need to fix it.
      if (Animation.currentDirection != 1) {
         // In reverse direction the nodes were built in play order, so flipping them lines list
         // positions up with bookmark indexes again.
         Collections.reverse(tnodes);
      }
      // Pixels per second of playback across the span between minimum and maximum bar width.
      pfactor = maxSeconds > 0 ? (maxw - minw) / maxSeconds : 0;
   }

   long prevtick = 0;

   private boolean isTimeToTick() {
      boolean result = false;
      long newtick = System.currentTimeMillis();
      if ((newtick - prevtick) >= MEDIABAR_UPDATERATE)
         result = true;

      return result;
   }

   int trackedindex = 0;

   private void calcCurrentValue(ArrayList<BookmarkScene> bookmarks) {

      // A stopped animation, or one neither playing nor paused, resets the value to zero.
      if (Animation.tstopped || (!Animation.tplaying && !Camera.isPaused())) {
         currentValue = 0;
         return;
      }
      if (Animation.tstopped)
         return;
      // Advances at most once per update interval. Each tick adds the interval in seconds, so 400
      // ms adds 0.4 s.
      if (isTimeToTick()) {
         prevtick = System.currentTimeMillis();
         int i = BookmarkScene.currentbookmarkindex;
         if (i < bookmarks.size() && i >= 0) {
            BookmarkScene currentbmk = bookmarks.get(i);

            if (SKIPHAPPENED) {
               currentValue = tnodes.get(i).getStartvalue()
                     + tnodes.get(i).getActualFlyTime();
               SKIPHAPPENED = false;
               System.out.println("TRACKING: jumped to " + currentValue);
            }

            // While flying, the value is interpolated across the current node's fly time by the
            // camera's progress.
            if (Camera.getIsGoingTo()) {
               currentValue = tnodes.get(i).getStartvalue()
                     + Camera.percentDist * tnodes.get(i).getActualFlyTime();
            } else {
               if (!Camera.isPaused()) {
                  currentValue += MEDIABAR_UPDATERATE / 1000;
                  if (currentValue > maxSeconds)
                     currentValue = maxSeconds;
               }
            }

            // Flying to the first bookmark going forward, or to the last going in reverse, counts
            // as a restart, so the value goes back to zero.
            if (((i == 0 && Animation.currentDirection == 1) || (i == bookmarks
                  .size() - 1 && Animation.currentDirection != 1))
                  && Camera.getIsGoingTo()) {
               currentValue = 0;
            }
         }
      }
   }
}
