/*
 * Tests FileUtil's static helpers on files in a JUnit temporary folder: saving a stream, copying,
 * reading byte ranges, sizing a directory tree in B, KB or MB, finding the oldest file, deleting a
 * tree and formatting sizes. The file helper writes i cast to a byte at each position and sets the
 * modification time, so the age order of the files is fixed.
 */
package org.bradelor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(File dir, String name, int size, long modified) throws Exception {
		File f = new File(dir, name);
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) i;
		}
		Files.write(f.toPath(), b);
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void saveCopyAndReadBack() throws Exception {
		File saved = new File(tmp.getRoot(), "saved.bin");
		byte[] data = "0123456789abcdef".getBytes("US-ASCII");
		FileUtil.saveFile(new ByteArrayInputStream(data), saved);
		File copy = new File(tmp.getRoot(), "copy.bin");
		FileUtil.copyFile(saved.getPath(), copy.getPath());

		// getFileBytes takes an offset and a length, with -1 reading to the end; offset 4 and
		// length 3 of "0123456789abcdef" give "456".
		assertArrayEquals(data, FileUtil.getFileBytes(copy, 0, -1));
		assertEquals("456", new String(FileUtil.getFileBytes(copy, 4, 3), "US-ASCII"));
		// asking past the end gives what is left
		assertEquals("def", new String(FileUtil.getFileBytes(copy, 13, 10), "US-ASCII"));
		// A missing file gives null rather than an exception.
		assertNull(FileUtil.getFileBytes(new File(tmp.getRoot(), "none"), 0, -1));
	}

	@Test
	public void saveReplacesAnExistingFile() throws Exception {
		File f = file(tmp.getRoot(), "old.bin", 100, System.currentTimeMillis());
		FileUtil.saveFile(new ByteArrayInputStream(new byte[] {1, 2, 3}), f);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void directorySizeOldestFileAndDelete() throws Exception {
		File dir = tmp.newFolder("rec");
		File sub = new File(dir, "sub");
		sub.mkdir();
		long now = System.currentTimeMillis();
		file(dir, "a", 2048, now - 10000);
		File oldest = file(sub, "b", 1024, now - 50000);
		file(dir, "c", 1024 * 1024, now);

		// With recursion on, sizes add up over both levels: 2048 + 1024 + 1048576 bytes.
		assertEquals(2048 + 1024 + 1024 * 1024, FileUtil.getDirectorySize(dir, FileUtil.B, true));
		// In KB the same files give 2 + 1 + 1024 = 1027.
		assertEquals(2 + 1 + 1024, FileUtil.getDirectorySize(dir, FileUtil.KB, true));
		// 1051648 bytes is a little over 1 MB, and the assert expects exactly 1, so the result is
		// a whole number of units.
		assertEquals(1, FileUtil.getDirectorySize(dir, FileUtil.MB, true));
		// b in sub is the oldest, 50 seconds back, and is found only because recursion is on.
		assertEquals(oldest, FileUtil.findOldestFile(dir, true));
		// without sub-directories the oldest is "a" (the directory "sub" itself is newer)
		assertEquals("a", FileUtil.findOldestFile(dir, false).getName());

		assertTrue(FileUtil.deleteDirectory(dir));
		assertFalse(dir.exists());
	}

	@Test
	public void formatFileSizeInKilobytesThenMegabytes() {
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.UK);
			// 1536 / 1024 = 1.5 KB and 2359296 / 1048576 = 2.25 MB; the UK locale makes the
			// decimal separator a point, and finally restores the old default so other tests are
			// not affected.
			assertEquals("1.5 KB", FileUtil.formatFileSize(1536));
			assertEquals("2.25 MB", FileUtil.formatFileSize(2359296));
		} finally {
			Locale.setDefault(old);
		}
	}
}
