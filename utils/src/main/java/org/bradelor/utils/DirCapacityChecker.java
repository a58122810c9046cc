/*
 * Trims directories down to a size limit on a background daemon thread. requestCheck queues work
 * keyed by the directory path and wakes the worker. The run loop swaps the pending map for a
 * private copy under the map's lock. It then calls checkRecordingCap on each entry outside the
 * lock, so new requests can arrive while deletions run. start must be called before queued
 * requests are processed. stop sets the flag and wakes the worker so it leaves its wait.
 */
package org.bradelor.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 
 *         Thread used to check recording capacities
 * 
 */
public class DirCapacityChecker implements Runnable {

	private static final Log m_logger = LogFactory.getLog(DirCapacityChecker.class);

	private boolean m_stop;

	private Map m_requestCheck;

	public DirCapacityChecker() {
		// Starts true so that the first start call spawns the worker; later start calls do nothing
		// while it runs.
		m_stop = true;
		m_requestCheck = new HashMap();
	}

	public synchronized void start() {
		if (m_stop) {
			m_stop = false;
			Thread t = new Thread(this, "Recording Capacity");
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public void stop() {
		// The flag is set before notifyAll, so a worker woken from wait sees it and leaves the
		// loop.
		m_stop = true;
		synchronized (m_requestCheck) {
			m_requestCheck.notifyAll();
		}
	}

	public void requestCheck(String path, int maxSize) {
		synchronized (m_requestCheck) {
			File dir = new File(path);
			// Requests for missing paths are dropped, and a path already pending keeps its first
			// maxSize.
			if (dir.exists() && !m_requestCheck.containsKey(dir.getPath())) {
				m_requestCheck.put(dir.getPath(), new DirCheckDetails(path,
						maxSize));
				m_requestCheck.notifyAll();
			}
		}
	}

	public static boolean checkRecordingCap(DirCheckDetails dcd) {
		boolean ok = false;
		if (dcd != null) {
			File dir = new File(dcd.getPath());
			if (dir.exists() && dir.isDirectory()) {
				int sizeMB = dcd.getMaxSize();
				// A limit of zero deletes the whole directory instead of trimming it.
				if (sizeMB != 0) {
					long sizeTot = FileUtil.getDirectorySize(dir,
							FileUtil.B, true);
					// The limit is in megabytes: 5 becomes 5,242,880 bytes. The long cast keeps
					// large limits from overflowing int.
					long size = ((long) sizeMB * 1024 * 1024);
					// Removes files oldest first by modification time, subdirectories included,
					// until the running total is at or below the limit.
					while (sizeTot > size) {
						File oldest = FileUtil.findOldestFile(dir, true);
						sizeTot -= oldest.length();
						oldest.delete();
					}

				} else {
					FileUtil.deleteDirectory(dir);
				}
			}
		}
		return ok;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while (!m_stop) {

			Map copy = null;
			synchronized (m_requestCheck) {
				if (m_requestCheck.size() > 0) {
					copy = new HashMap();
					copy.putAll(m_requestCheck);
					m_requestCheck.clear();
				}
			}

			if (copy != null && copy.size() > 0) {
				Iterator iter = copy.values().iterator();
				while (iter.hasNext()) {
					DirCheckDetails dcd = (DirCheckDetails) iter.next();
					try {
						checkRecordingCap(dcd);
					} catch (Throwable t) {
						m_logger.fatal(
								"Unexpected error in recording capacity checker",
								t);
					}
				}
			}

			copy = null;
			synchronized (m_requestCheck) {
				// if we don't have any more then block until we get some, unless stopped meanwhile
				if (m_requestCheck.size() == 0 && !m_stop) {
					try {
						m_requestCheck.wait();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
		}
	}

	private class DirCheckDetails {

		private String m_path = null;

		private int m_maxSize = 0;

		/**
		 * @param path
		 * @param maxSize
		 */
		public DirCheckDetails(String path, int maxSize) {
			m_path = path;
			m_maxSize = maxSize;
		}

		/**
		 * @return the maxSize
		 */
		public int getMaxSize() {
			return m_maxSize;
		}

		/**
		 * @return the path
		 */
		public String getPath() {
			return m_path;
		}
	}
}
