/*
 * Tests DirCapacityChecker by starting it, queuing a directory and a limit with requestCheck, then
 * polling the file system until the expected deletion shows. The tests poll for the result instead
 * of reading it as soon as requestCheck returns. Files are written with chosen sizes and
 * modification times so that their age order is known. The checker is stopped after each test.
 */
package org.bradelor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirCapacityCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DirCapacityChecker checker = new DirCapacityChecker();

	@After
	public void stop() {
		checker.stop();
	}

	private File file(File dir, String name, int size, long modified) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[size]);
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Polls every 50 ms, up to 100 times (about 5 seconds), until the file's existence matches; on
	 * timeout it returns silently, so the asserts that follow report the failure.
	 */
	private static void waitFor(File f, boolean exists) throws InterruptedException {
		for (int i = 0; i < 100 && f.exists() != exists; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void removesOldestFilesUntilUnderTheLimit() throws Exception {
		File dir = tmp.newFolder("recordings");
		long now = System.currentTimeMillis();
		// Three files of 600 KB each make 1800 KB, with first the oldest; the asserts fit a limit
		// of 1 MB: removing first leaves 1200 KB, still over 1024, so second goes too, leaving 600
		// KB.
		File first = file(dir, "first", 600 * 1024, now - 30000);
		File second = file(dir, "second", 600 * 1024, now - 20000);
		File third = file(dir, "third", 600 * 1024, now - 10000);

		checker.start();
		checker.requestCheck(dir.getPath(), 1);
		// Waits on second, the last file expected to go, since first is older and goes before it.
		waitFor(second, false);

		assertFalse(first.exists());
		assertFalse(second.exists());
		assertTrue(third.exists());
	}

	@Test
	public void zeroLimitRemovesTheDirectory() throws Exception {
		File dir = tmp.newFolder("old");
		file(dir, "x", 10, System.currentTimeMillis());

		checker.start();
		// A limit of 0 is expected to remove the directory itself, not only its files.
		checker.requestCheck(dir.getPath(), 0);
		waitFor(dir, false);

		assertFalse(dir.exists());
	}

	@Test
	public void underTheLimitNothingIsRemoved() throws Exception {
		File dir = tmp.newFolder("small");
		File keep = file(dir, "keep", 1024, System.currentTimeMillis());
		File marker = tmp.newFolder("marker");

		checker.start();
		checker.requestCheck(dir.getPath(), 1);
		Thread.sleep(200);
		// a later request, handled after the first one
		checker.requestCheck(marker.getPath(), 0);
		waitFor(marker, false);

		// Once marker is gone, the first request for dir has been handled, so keep still existing
		// shows that a 1 KB file under a limit of 1 is left alone.
		assertFalse(marker.exists());
		assertTrue(keep.exists());
	}
}
