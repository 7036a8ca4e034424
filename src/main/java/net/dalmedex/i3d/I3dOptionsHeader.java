package net.dalmedex.i3d;

import java.io.Serializable;

/**
 * The options header that an .i3d stream starts with. Hosts extend it with the options of their
 * scene.
 */
public class I3dOptionsHeader implements Serializable {
	private static final long serialVersionUID = 1L;
}
