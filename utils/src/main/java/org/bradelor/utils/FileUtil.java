/*
 * Static helpers for reading, writing, copying, deleting and measuring files. getFileBytes
 * memory-maps a region of a file and copies it into a new array. The directory walkers recurse
 * into subdirectories when asked. DirCapacityChecker combines getDirectorySize and findOldestFile
 * to trim a tree. The B, KB, MB and GB constants choose the unit that getDirectorySize divides its
 * byte total by.
 */
package org.bradelor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;

/**
 * 
 * 
 *         Utility class for managing and reading files
 * 
 */
public class FileUtil {

	private static final int BUFFSIZE = 8192;
	
	public static final int B = 0;
	public static final int KB = 1;
	public static final int MB = 2;
	public static final int GB = 3;
	
	/**
	 * A size of -1 reads from the start of the file, ignoring offset, up to Integer.MAX_VALUE
	 * bytes. Otherwise the region is clipped at the end of the file: offset 90 with size 20 on a
	 * 100-byte file returns 10 bytes. A missing file returns null.
	 */
	public static byte[] getFileBytes(File file, long offset, int size) throws IOException {
		byte[] theBytes = null;
		if (file.exists()) {
			FileInputStream fis = null;
			FileChannel fcin = null;
			MappedByteBuffer mbb = null;
			try {
				fis = new FileInputStream(file);
				fcin = fis.getChannel();
				
				if (size == -1) {
					// read max
					if (fcin.size() < Integer.MAX_VALUE) {
						mbb = fcin.map(FileChannel.MapMode.READ_ONLY, 0,
								fcin.size());
						theBytes = new byte[(int) fcin.size()];
					} else {
						mbb = fcin.map(FileChannel.MapMode.READ_ONLY, 0,
								Integer.MAX_VALUE);
						theBytes = new byte[Integer.MAX_VALUE];
					}
				} else {
					if (offset + size > fcin.size()) {
						mbb = fcin.map(FileChannel.MapMode.READ_ONLY, offset, fcin.size() - offset);
						theBytes = new byte[(int) (fcin.size() - offset)];
					} else {
						mbb = fcin.map(FileChannel.MapMode.READ_ONLY, offset, size);
						theBytes = new byte[size];
					}
				}

				if (mbb != null) {
					mbb.get(theBytes);
				}
			} finally {
				if (mbb != null) {
					mbb.clear();
					mbb = null;
				}
				if (fcin != null) {
					fcin.close();
					fcin = null;
				}
				if (fis != null) {
					fis.close();
					fis = null;
				}
			}

		}
		return theBytes;
	}

	public static void saveFile(InputStream in, File file) throws IOException {

		// Any existing file is deleted first. If createNewFile then returns false, nothing is
		// written and no error is raised. The input stream is read to its end but left open for
		// the caller.
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = null;
		byte[] buffer = new byte[BUFFSIZE];
		int len = 0;
		try {
			if (file.createNewFile()) {
				fos = new FileOutputStream(file);

				while (true) {
					len = in.read(buffer, 0, BUFFSIZE);
					if (len < 0) {
						break;
					}

					fos.write(buffer, 0, len);
				}
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static void copyFile(String sourceFile, String destFile)
			throws IOException {
		FileChannel srcChannel = null;

		FileChannel dstChannel = null;

		try {
			// Create channel on the source
			srcChannel = new FileInputStream(sourceFile).getChannel();

			// Create channel on the destination
			dstChannel = new FileOutputStream(destFile).getChannel();

			// Copy file contents from source to destination
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

		} finally {
			// Close the channels
			if (srcChannel != null) {
				srcChannel.close();
			}
			if (dstChannel != null) {
				dstChannel.close();
			}
		}
	}

	/**
	 * Always reports KB or MB in the default locale, with at most two decimals. For example, 1536
	 * bytes gives 1.5 KB and 2,621,440 bytes gives 2.5 MB.
	 */
	public static String formatFileSize(long size) {
		double fl = size / 1024.0;
		String units = " KB";
		if (fl >= 1024) {
			fl /= 1024;
			units = " MB";
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		return format.format(fl) + units;
	}

	/**
	 * Deletes children depth first, then the directory itself. A file that will not delete stops
	 * the walk and returns false. A plain file is deleted directly.
	 */
	public static boolean deleteDirectory(File phyfile) {
		if (phyfile.exists() && phyfile.isDirectory()) {
			File[] files = phyfile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else if (!files[i].delete()) {
					return false;
				}
			}
		}
		if (!phyfile.delete())
			return false;
		return true;
	}

	public static long getDirectorySize(File dir, int units, boolean doSub) {

		long size = 0;

		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && doSub) {
					// Subdirectories are summed in bytes and converted once at the end, so
					// rounding to KB or MB happens a single time.
					size += getDirectorySize(files[i], B, doSub);
				} else {
					size += files[i].length();
				}
			}

		}

		// Integer division rounds down: 1,500,000 bytes in MB gives 1. An unknown unit leaves the
		// total in bytes.
		switch (units) {

		case KB:
			size /= 1024;
			break;
		case MB:
			size /= (1024 * 1024);
			break;
		case GB:
			size /= (1024 * 1024 * 1024);
			break;
		}

		return size;
	}

	public static File findOldestFile(File dir, boolean doSub) {

		File oldest = null;
		// Starting at Long.MAX_VALUE makes the first file seen the oldest, and ties keep the first
		// one found. A missing or empty directory returns null. When doSub is false,
		// subdirectories themselves count as candidates.
		long oldestdate = Long.MAX_VALUE;

		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && doSub) {
					File otemp = findOldestFile(files[i], doSub);
					if (otemp != null && otemp.lastModified() < oldestdate) {
						oldest = otemp;
						oldestdate = otemp.lastModified();
					}
				} else {
					if (files[i].lastModified() < oldestdate) {
						oldest = files[i];
						oldestdate = files[i].lastModified();
					}
				}
			}
		}
		return oldest;
	}
}
