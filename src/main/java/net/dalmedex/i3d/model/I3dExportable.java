package net.dalmedex.i3d.model;

import java.io.Serializable;

/**
 * A node of the scene tree that an .i3d stream holds. The writer writes the node with all the
 * nodes it refers to.
 */
public interface I3dExportable extends Serializable {
}
