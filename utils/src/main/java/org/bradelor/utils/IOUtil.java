package org.bradelor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtil {

	/**
	 * Copies from in to out, at most max bytes; -1 copies all.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, long max) throws IOException {
		byte[] buf = new byte[4096];
		long total = 0;
		while (max < 0 || total < max) {
			int len = (max < 0) ? buf.length : (int) Math.min(buf.length, max - total);
			int read = in.read(buf, 0, len);
			if (read == -1) {
				break;
			}
			out.write(buf, 0, read);
			total += read;
		}
		return total;
	}

	/**
	 * Closes both streams, either may be null; failures are ignored.
	 */
	public static void close(InputStream in, OutputStream out) {
		if (in != null) {
			try {in.close();} catch (IOException e) {}
		}
		if (out != null) {
			try {out.close();} catch (IOException e) {}
		}
	}
}
