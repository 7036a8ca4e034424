/*
 * Supplies what I3dExporter needs from the application: the scene root and header to write, the
 * texture list and format settings, the frame for the overwrite dialog, background and
 * render-style sources, and a hook called once the progress bar starts.
 */
package net.dalmedex.utils.export;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import net.dalmedex.i3d.I3dOptionsHeader;
import net.dalmedex.i3d.I3dProgressBarInterface;
import net.dalmedex.i3d.io.I3dTextureType;
import net.dalmedex.i3d.model.I3dExportable;
import net.dalmedex.i3d.model.I3dExportableTexture;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.utils.RenderStylePropertiesHost;

public interface I3dExporterHost {

	/**
	 * Called before writing when raw triangles are requested; reIndexI3dGeometryFromRoot follows
	 * even if writing fails.
	 */
	public void explodeI3dGeometryFromRoot();

	public List<Animation> getAllAnimations();

	public I3dOptionsHeader getDataHeadder();

	public I3dExportable getRoot();

	public void reIndexI3dGeometryFromRoot();

	public ArrayList<I3dExportableTexture> getTextureList();

	public JFrame getFrame();

	public float getTextureCompressionQuality();

	public I3dTextureType getTextureType();

	public I3dExportableTexture getUserBackgroundImage();

	public void prepareTextureFileForUpload(I3dExportableTexture texture,
			String targetImageExtensionString, boolean writeOriginal);

	public void notifyProgressAfterStart(I3dProgressBarInterface progressBar);

	public RenderStylePropertiesHost getRenderStylePropertesHost();

	public boolean shouldWriteBackgroundFiles();
	
	
}
