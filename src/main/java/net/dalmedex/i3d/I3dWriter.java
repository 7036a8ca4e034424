package net.dalmedex.i3d;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import net.dalmedex.i3d.model.I3dExportable;

/**
 * Writes an .i3d stream: the options header, then the scene tree from its root, as serialized
 * objects that an ObjectInputStream reads back in the same order.
 */
public class I3dWriter {

	private ObjectOutputStream out;

	/**
	 * Writes the header and the tree at once.
	 * @param progressBar may be null.
	 */
	public I3dWriter(OutputStream stream, I3dOptionsHeader header, I3dExportable root, I3dProgressBarInterface progressBar) throws IOException {
		out = new ObjectOutputStream(stream);
		if (progressBar != null)
			progressBar.startProgress("Writing model...", 2);
		out.writeObject(header);
		if (progressBar != null)
			progressBar.updateProgress(1);
		out.writeObject(root);
		if (progressBar != null)
			progressBar.updateProgress(2);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
