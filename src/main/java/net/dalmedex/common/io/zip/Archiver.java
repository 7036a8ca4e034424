package net.dalmedex.common.io.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip archives.
 */
public class Archiver {

	/**
	 * Zips the given files of the folder, or with null files the whole folder with its subfolders.
	 * Entry names are relative to the folder, behind the folder's own name when includeFolderName
	 * is set.
	 */
	public static void zipFilesOrFolder(File[] files, String folder, boolean includeFolderName, String zipPath) throws IOException {
		File root = new File(folder);
		if (files == null)
			files = root.listFiles();
		String prefix = includeFolderName ? root.getName() + "/" : "";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (File file : files) {
				addToZip(zip, file, prefix);
			}
		}
	}

	private static void addToZip(ZipOutputStream zip, File file, String prefix) throws IOException {
		String name = prefix + file.getName();
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			for (File child : file.listFiles()) {
				addToZip(zip, child, name + "/");
			}
		} else {
			zip.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}
}
