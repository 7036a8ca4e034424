/*
 * Declares a paired lock and unlock for the scene graph.
 */
package net.dalmedex.render;

public interface RenderingLoop 
{
    public void lockSceneGraph();
    public void unlockSceneGraph();
}
