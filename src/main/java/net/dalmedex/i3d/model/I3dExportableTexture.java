package net.dalmedex.i3d.model;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A texture image of the scene, written beside the model on export.
 */
public interface I3dExportableTexture {

	/**
	 * @return the texture's file; its name is the name the texture is written under.
	 */
	public File getFile();

	public BufferedImage getTextureImage();
}
