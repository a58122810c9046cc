/*
 * Tests JarUtils.extractAll on a jar built in the temporary folder with one directory entry and
 * two text files, all stamped with a chosen time. The entry time lets a test make the jar older
 * than a file already on disk, then check that extraction leaves that file as it is.
 */
package org.bradelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File makeJar(long entryTime) throws Exception {
		File jar = new File(tmp.getRoot(), "skin.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// Each pair is an entry name and its text; null marks the directory entry, which gets no
		// data, and its name ends in "/" as zip directory entries do.
		String[][] entries = {{"images/", null}, {"images/a.txt", "image a"}, {"page.wm", "<html>$title</html>"}};
		for (int i = 0; i < entries.length; i++) {
			ZipEntry ze = new ZipEntry(entries[i][0]);
			ze.setTime(entryTime);
			out.putNextEntry(ze);
			if (entries[i][1] != null) {
				out.write(entries[i][1].getBytes("US-ASCII"));
			}
			out.closeEntry();
		}
		out.close();
		return jar;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "US-ASCII");
	}

	@Test
	public void extractsEveryEntry() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		JarUtils.extractAll(makeJar(System.currentTimeMillis()), out);
		assertTrue(new File(out, "images").isDirectory());
		assertEquals("image a", read(new File(out, "images/a.txt")));
		assertEquals("<html>$title</html>", read(new File(out, "page.wm")));
	}

	@Test
	public void keepsAFileNewerThanItsEntry() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		out.mkdirs();
		File page = new File(out, "page.wm");
		Files.write(page.toPath(), "edited".getBytes("US-ASCII"));
		// The entries are stamped an hour in the past, so the freshly written page.wm is newer and
		// must keep "edited", while a.txt, absent on disk, is still extracted.
		JarUtils.extractAll(makeJar(System.currentTimeMillis() - 3600000L), out);
		assertEquals("edited", read(page));
		assertEquals("image a", read(new File(out, "images/a.txt")));
	}

	@Test
	public void missingJarExtractsNothing() {
		File out = new File(tmp.getRoot(), "out");
		// A jar that does not exist must not throw and must not create the output directory.
		JarUtils.extractAll(new File(tmp.getRoot(), "none.jar"), out);
		assertFalse(out.exists());
	}
}
