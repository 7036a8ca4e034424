/*
 * Holds the single static client slot that the scene-graph code calls through.
 */
package net.dalmedex.icescenegraph;

public class Ice3d {
    public static Ice3dBaseClass ice3dClient;
}
