package net.dalmedex.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers shared by the exporter, the image utilities and the audio player.
 */
public class FileUtilities {

	/// The user's temp folder.
	public static final String USER_TEMP_DIRECTORY_STRING = System.getProperty("java.io.tmpdir");

	/**
	 * Copies the file to a new file of unique name in the temp folder, deleted when the JVM exits.
	 * @param extension the extension of the copy, without the dot.
	 */
	public static File copyFileToUniqueTemp(File source, String prefix, String extension) throws IOException {
		File copy = File.createTempFile(prefix, "." + extension);
		copy.deleteOnExit();
		Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	/**
	 * Deletes the file, or the folder with all that it holds.
	 */
	public static void deleteAllFilesTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFilesTree(child);
			}
		}
		file.delete();
	}
}
