/*
 * Wraps a file output stream in a 64 KiB buffer, so many small writes reach the file in large
 * chunks.
 */
package net.dalmedex.common.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A buffered output stream to a file.
 */
public class FastFileOutputStream extends BufferedOutputStream {

	public FastFileOutputStream(File file) throws FileNotFoundException {
		super(new FileOutputStream(file), 64 * 1024);
	}
}
