package net.dalmedex.i3d.io;

/**
 * How the textures of an export are written.
 */
public enum I3dTextureType {
	/// Written as jpg.
	TEXTURE_TYPE_LOSSY,
	/// Written as png.
	TEXTURE_TYPE_LOSSLESS;
}
