/*
 * Runs a hover, press and release cycle over the registered buttons. checkHover asks each enabled
 * button whether the mouse is over it, while checkPressed and checkReleased act on enabled buttons
 * that report being hovered. The public enabled flag turns all three into no-ops.
 */
package net.dalmedex.ui.gl.manager;

import java.util.ArrayList;
import java.util.Iterator;

import net.dalmedex.ui.gl.UIButton;

public class UIClickableManager {
   ArrayList<UIButton> list;
   public boolean enabled = true;

   public UIClickableManager() {
      list = new ArrayList<UIButton>();
   }

   public void add(UIButton b) {
      list.add(b);
   }

   public void delete(UIButton b) {
      list.remove(b);
   }

   /**
    * Every enabled button is asked, even after one reports a hit, so overlapping buttons are all
    * checked. Returns true if any is under the mouse, and false when the manager is disabled.
    */
   public boolean checkHover(float mx, float my, int winw, int winh) {
      boolean hover = false;
      if (enabled) {
         Iterator<UIButton> i = list.iterator();
         while (i.hasNext()) {
            UIButton b = i.next();
            if (b.isEnabled()) {
               if (b.isUnderMouse(mx, my, winw, winh)) {
                  hover = true;
               }
            }
         }
      }
      return hover;
   }

   public void checkPressed() {
      if (enabled) {
         Iterator<UIButton> i = list.iterator();
         while (i.hasNext()) {
            UIButton b = i.next();
            if (b.isEnabled()) {
               if (b.isHovered()) {
                  b.doPressed();
               }
            }
         }
      }
   }

   /**
    * Release needs both the hover flag and the button's mouseClicked flag, so a hovered button
    * without mouseClicked set gets no doReleased.
    */
   public void checkReleased() {
      if (enabled) {
         Iterator<UIButton> i = list.iterator();
         while (i.hasNext()) {
            UIButton b = i.next();
            if (b.isEnabled()) {
               if (b.isHovered() && b.mouseClicked) {
                  b.doReleased();
               }
            }
         }
      }
   }
}
