/*
 * Adds a settable finished-updating flag to the AWT image observer contract.
 */
package net.dalmedex.images;

import java.awt.image.ImageObserver;

public interface GLImageObserver extends ImageObserver
{
    public boolean isFinishedUpdating();
    public void setFinishedUpdating(boolean isFinishedUpdating);
}
