/*
 * Unpacks every entry of a zip or jar archive into an output directory, creating parent folders as
 * needed. Each entry is handled in its own try, so a failing entry is logged and the remaining
 * entries still extract. An existing file is overwritten only when the entry's timestamp is newer
 * than the file's modification time, so repeated extraction skips unchanged files.
 */
package org.bradelor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 
 *         Utilities for dealing with jar files
 * 
 */
public class JarUtils {

	private static final Log m_logger = LogFactory.getLog(JarUtils.class);

	public static void extractAll(File jarFile, File outputDir) {

		if (jarFile.exists()) {

			ZipFile theJar = null;

			try {
				theJar = new ZipFile(jarFile);
			} catch (IOException e1) {
				m_logger.fatal(
						"Failed to open jar file: " + jarFile.getName(), e1);
				return;
			}

			InputStream is = null;
			FileOutputStream fout = null;

			Enumeration ents = theJar.entries();

			while (ents.hasMoreElements()) {
				try {
					ZipEntry ze = (ZipEntry) ents.nextElement();
					File file = new File(outputDir, ze.getName());
					// an entry's name must keep it inside the output folder
					if (!file.getCanonicalFile().toPath().startsWith(outputDir.getCanonicalFile().toPath())) {
						throw new IOException("Entry outside the output folder: " + ze.getName());
					}

					is = theJar.getInputStream(ze);

					// must be file
					if (!ze.isDirectory() && is != null) {

						// check its directory exsits
						File dir = new File(file.getParent());
						if (!dir.exists()) {
							dir.mkdirs();
						}

						if (!file.exists() || file.lastModified() < ze.getTime()) {
							fout = new FileOutputStream(file);

							IOUtil.copy(is, fout, -1);
							fout.flush();
						}
					} else {
						// directory entry
						if (!file.exists()) {
							file.mkdirs();
						}
					}
				} catch (IOException e) {
					m_logger.fatal(
							"Failed while expanding jar file: "
									+ theJar.getName(), e);
				} finally {
					// Closing in finally releases each entry's streams, including after a failure,
					// before the next entry opens new ones.
					IOUtil.close(is, fout);
				}
			}
			try {
				theJar.close();
			} catch (IOException e) {
				// every entry is written: a failed close loses nothing
			}
		}
	}
}
