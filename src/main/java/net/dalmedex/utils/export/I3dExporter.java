/*
 * Produces i3D exports. exportI3D writes the host's header and scene root to a stream. exportI3DX
 * stages that .i3d file in a temporary directory with render-style, background and texture folders
 * named after it, zips the directory into a .i3Dx archive, and reports each step to a progress
 * bar. The static set of written texture paths is created by exportI3D, read by the texture loop
 * in exportI3DX and cleared in its finally block, so exportI3D must run before textures are
 * written.
 */
package net.dalmedex.utils.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JOptionPane;

import net.dalmedex.common.io.FastFileOutputStream;
import net.dalmedex.common.io.zip.Archiver;
import net.dalmedex.i3d.I3dProgressBarInterface;
import net.dalmedex.i3d.I3dWriter;
import net.dalmedex.i3d.io.I3dTextureType;
import net.dalmedex.i3d.model.I3dExportableTexture;
import net.dalmedex.ui.backgrounds.BackgroundsDialog;
import net.dalmedex.ui.backgrounds.BackgroundsPropertyManager;
import net.dalmedex.utils.FileUtilities;
import net.dalmedex.utils.ImageUtilities;
import net.dalmedex.utils.RenderStyleProperties;
import net.dalmedex.utils.RenderStylePropertiesHost;

public class I3dExporter {

	/**
	 * When rawTriangles is set, geometry is exploded first and re-indexed in the finally block, so
	 * it is restored even if writing throws. close chooses between closing the writer and only
	 * flushing it; if the writer could not be created and close is set, the stream is closed
	 * directly.
	 */
	public static void exportI3D(I3dExporterHost host, OutputStream out, boolean rawTriangles, boolean close, I3dProgressBarInterface i3dProgressBar) throws IOException {
		if (rawTriangles) {
			host.explodeI3dGeometryFromRoot();
		}
	    I3dWriter writer = null;
	    try {
	        writer = new I3dWriter(out, host.getDataHeadder(), host.getRoot(), i3dProgressBar);
	        alreadyWrittenTextures = new HashSet<String>();
	    } finally {
	        if (writer != null) {
	        	if (close) {
	        		writer.close();
	        	} else {
	        		writer.flush();
	        	}
	        } else if (close) {
	        	out.close();
	        }
	        if (rawTriangles) {
	        	host.reIndexI3dGeometryFromRoot();
	        }
	    }
	}
	
	/**
	 * Absolute destination paths of textures already written in the current export; null once an
	 * export ends.
	 */
	static HashSet<String> alreadyWrittenTextures ;
	
	/**
	 * The more generic export method that outputs an .i3Dx file along with the .bg/.textures etc.
	 */
	public static int exportI3DX(I3dExporterHost host, File dstOutputArchiveFile, boolean rawTriangles, boolean overwrite, I3dProgressBarInterface progressBar) throws IOException {
		// Passes true, so an existing file is only replaced after the user confirms.
		return exportI3DX(host, dstOutputArchiveFile, rawTriangles, overwrite, progressBar, true);
	}
	
	/**
	 * @param checkFileOverride If file should be overridden automatically or 
	 * if user interaction should determine override preference.
	 */
	public static int exportI3DX(I3dExporterHost host,
								File dstOutputArchiveFile,
								boolean rawTriangles,
								boolean overwrite,
								I3dProgressBarInterface progressBar,
								boolean checkFileOverride)
	throws IOException {
		int rv = 0;
		
		ArrayList<I3dExportableTexture> textures = host.getTextureList();		
		int currentProgress = 0;
		
		// check and add the correct suffix to the file name if needed
		String dstOutputArchiveFileString = dstOutputArchiveFile.getName();
		// Names no longer than the suffix always get it appended; otherwise the last five
		// characters are compared ignoring case: "scene.I3DX" is kept, "scene.zip" becomes
		// "scene.zip.i3Dx", "model" becomes "model.i3Dx".
		boolean shortName = (dstOutputArchiveFileString.length() <= ".i3Dx".length());
		String ending = null;
		if(shortName == false)
			ending = dstOutputArchiveFileString.substring(dstOutputArchiveFileString.length()-".i3Dx".length(), dstOutputArchiveFileString.length());
		if(shortName == true || ending.equalsIgnoreCase(".i3Dx") == false)
		{
			dstOutputArchiveFile = new java.io.File(dstOutputArchiveFile.getAbsolutePath()+".i3Dx");
		}
				
		// if there is already a file present
		if (dstOutputArchiveFile.exists())
		{
			// With checkFileOverride false, result stays YES_OPTION, so an
			// existing file is overwritten without asking.
			int result = JOptionPane.YES_OPTION;
			if(checkFileOverride)
				result = JOptionPane.showConfirmDialog(host.getFrame(),"Would you like to overwrite the existing file?");
			if (result == JOptionPane.YES_OPTION) {
				// A confirmed overwrite throws if the path is not a regular file or cannot be
				// deleted; declining or cancelling sets rv to -1, so nothing is exported.
				if (!dstOutputArchiveFile.isFile() || dstOutputArchiveFile.delete() == false) {
					rv = -1;
					throw new IOException("Unable to overwrite file " + dstOutputArchiveFile.getAbsolutePath());
				}
			}
			else {
				rv = -1;
			}
		}

		if (rv == 0)
		{			
			File tmpDir = null;
			try {
				Path tmpPath = Files.createTempDirectory("ICEvision_");
				tmpDir = tmpPath.toFile();
				tmpDir.deleteOnExit();
				
				float textureQuality = host.getTextureCompressionQuality();
				String TARGET_IMAGE_EXTENSION_STRING;
				// Lossy texture types are written as JPEG, any other type as PNG.
				if (host.getTextureType() == I3dTextureType.TEXTURE_TYPE_LOSSY) {
					TARGET_IMAGE_EXTENSION_STRING = "jpg";
				} else {
					TARGET_IMAGE_EXTENSION_STRING = "png";
				}
				
				boolean hasUserBackgroundImage = false;
				I3dExportableTexture userBackgroundImage = null;
				if (host.shouldWriteBackgroundFiles()) {
					hasUserBackgroundImage = BackgroundsDialog.isUsingUserImage();
					if (hasUserBackgroundImage) {
						userBackgroundImage = host.getUserBackgroundImage();
					}
				}
				
				// Progress total: the fixed steps, one more with background files, one per
				// texture, and one for the user background image.
				int numFiles = 3 + (host.shouldWriteBackgroundFiles()? 1 : 0) + textures.size() + (hasUserBackgroundImage? 1 : 0);
				
				
				boolean makeDir;
				
				// prepare the user's background image if needed
				if (hasUserBackgroundImage) {
					// Preparation runs before the .i3d is written and before getFile is read
					// below; the user background passes true for writeOriginal, ordinary textures
					// false.
					host.prepareTextureFileForUpload(userBackgroundImage, TARGET_IMAGE_EXTENSION_STRING, true);
				}
				
				// prepare the texture files
				for (
						I3dExportableTexture texture : textures) {
					host.prepareTextureFileForUpload(texture, TARGET_IMAGE_EXTENSION_STRING, false);
				}
				
				// Created inside the temporary directory so the sidecar folders named from its
				// path land in the same archive.
				File tmpI3dFile = Files.createTempFile(tmpPath, "", ".i3d").toFile();
				tmpI3dFile.deleteOnExit();
				exportI3D(host, new FastFileOutputStream(tmpI3dFile), rawTriangles, true, progressBar);
				
				progressBar.startProgress("Exporting model...",numFiles);
				host.notifyProgressAfterStart(progressBar);
				
				// With background files, a user image and four textures the total is 3+1+4+1 = 9,
				// matched by the .i3d, render styles, .bg file, user image, four textures and
				// archive when both property files are saved.
				currentProgress++;
				progressBar.updateProgress(currentProgress);

				makeDir = true;
				File textureFolder = new File(tmpI3dFile.getAbsolutePath() + ".renderstyles" + File.separator);
				try {
					if (makeDir) {
						textureFolder.mkdirs();
						makeDir = false;
						
						RenderStylePropertiesHost rsHost = host.getRenderStylePropertesHost();
						File rsFile = RenderStyleProperties.saveFile(rsHost, textureFolder.getAbsolutePath());
						
						if( rsFile != null ) {
							currentProgress++;
							progressBar.updateProgress(currentProgress);
						}
					}
		    	} catch (SecurityException s) {
		    		// A directory failure only marks the result as -1; the export goes on.
		    		System.err.println("Could not make backgrounds directory " + textureFolder.getAbsolutePath());
		    		System.err.println(s.getMessage());
		    		rv = -1;
		    	}

				if (host.shouldWriteBackgroundFiles()) {
					makeDir = true;
					textureFolder = new File(tmpI3dFile.getAbsolutePath() + ".bg" + File.separator);
					try {
						if (makeDir) {
							textureFolder.mkdirs();
							makeDir = false;
							
							File bgFile = BackgroundsPropertyManager.saveFile(textureFolder.getAbsolutePath());
							
							if( bgFile != null ) {
								//progress bar
								currentProgress++;
								progressBar.updateProgress(currentProgress);
							}
							
							if (hasUserBackgroundImage) {
								File textureFileOldPath = userBackgroundImage.getFile();
								File file = new File(textureFolder.getAbsolutePath(), textureFileOldPath.getName());
								ImageUtilities.writeOutAndCountBytes(
										file,
										userBackgroundImage,
										textureQuality);
								//progress bar
								currentProgress++;
								progressBar.updateProgress(currentProgress);
							}
						}
			    	} catch (SecurityException s) {
			    		System.err.println("Could not make backgrounds directory " + textureFolder.getAbsolutePath());
			    		System.err.println(s.getMessage());
			    		rv = -1;
			    	}
				}
				
				// write out to disk
				makeDir = true;
				// makeDir is reset here so the textures folder is created on the first pass only.
				for (I3dExportableTexture texture : textures) {
					textureFolder = new File(tmpI3dFile.getAbsolutePath() + ".textures" + File.separator);
					try {
						if (makeDir) {
							textureFolder.mkdirs();
							makeDir = false;
						}
			    	} catch (SecurityException s) {
			    		System.err.println("Could not make texture directory " + textureFolder.getAbsolutePath());
			    		System.err.println(s.getMessage());
			    		rv = -1;
			    		break;
			    	}
					File textureFileOldPath = texture.getFile();
					File file = new File(textureFolder.getAbsolutePath(), textureFileOldPath.getName());
					// Textures mapping to the same destination name are written once, but each
					// still advances the progress bar.
					if( !alreadyWrittenTextures.contains(file.getAbsolutePath())) {
						ImageUtilities.writeOutAndCountBytes(
								file,
								texture,
								textureQuality);
						alreadyWrittenTextures.add(file.getAbsolutePath());
					}
					//progress bar
					currentProgress++;
					progressBar.updateProgress(currentProgress);
				}
				
				dstOutputArchiveFile.getAbsoluteFile().getParentFile().mkdirs();
				Archiver.zipFilesOrFolder(null, tmpDir.getAbsolutePath(), false, dstOutputArchiveFile.getAbsolutePath());
				currentProgress++;
				progressBar.updateProgress(currentProgress);
			} finally {
				// Runs on success and failure alike: the progress display closes, the path set is
				// dropped and the temporary tree removed.
				progressBar.endStatusDisplay();
				alreadyWrittenTextures = null;
				if (tmpDir != null) {
					FileUtilities.deleteAllFilesTree(tmpDir);
				}
			}
		}
		
		// 0 on success, -1 if overwrite was declined or a directory could not be made.
		return rv;
	}

}
