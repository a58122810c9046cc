/*
 * Tests JPEGUtil's scaling and rotation by drawing a known image, passing it through JPEGUtil and
 * reading the result back with ImageIO. Each test then checks the size and the colour at chosen
 * pixels. Because JPEG is lossy, colours are matched with the loose thresholds in reddish and
 * bluish, not exact values.
 */
package org.bradelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JPEGUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 40 wide, 20 high: red on the left half, blue on the right. */
	private static BufferedImage halves() {
		BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.BLUE);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		return bi;
	}

	private static boolean reddish(int rgb) {
		// Red is bits 16 to 23 and blue bits 0 to 7; red above 180 with blue below 80 accepts a
		// JPEG-shifted red such as 0xF00A10 (red 240, blue 16).
		return ((rgb >> 16) & 0xff) > 180 && (rgb & 0xff) < 80;
	}

	private static boolean bluish(int rgb) {
		return (rgb & 0xff) > 180 && ((rgb >> 16) & 0xff) < 80;
	}

	@Test
	public void scaleKeepsTheRatioAndWritesAJPEG() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The third argument is a target height: 10 high from the 40 by 20 source keeps the 2:1
		// ratio, giving 20 wide; (3,5) and (16,5) sit well inside the left and right halves, away
		// from the soft edge at x = 10.
		assertTrue(JPEGUtil.scale(halves(), out, 10, 0.9f));
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(10, back.getHeight());
		assertEquals(20, back.getWidth());
		assertTrue(reddish(back.getRGB(3, 5)));
		assertTrue(bluish(back.getRGB(16, 5)));
	}

	@Test
	public void scaleFromAFileOpenedByName() throws Exception {
		File src = tmp.newFile("photo.jpg");
		ImageIO.write(halves(), "jpg", src);
		Image photo = JPEGUtil.open(src.getPath());
		File dst = new File(tmp.getRoot(), "thumb.jpg");
		// A target height of 40 doubles the 20-high source, so the width becomes 80: scale
		// enlarges as well as shrinks.
		assertTrue(JPEGUtil.scale(photo, dst.getPath(), 40, 0.8f));
		BufferedImage back = ImageIO.read(dst);
		assertEquals(40, back.getHeight());
		assertEquals(80, back.getWidth());
	}

	@Test
	public void lowerQualityGivesASmallerFile() {
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same noise, and so the same file sizes, on every run; noise
		// compresses poorly, so the quality setting shows in the output size.
		Random r = new Random(1);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				noise.setRGB(x, y, r.nextInt(0xffffff));
			}
		}
		ByteArrayOutputStream low = new ByteArrayOutputStream();
		ByteArrayOutputStream high = new ByteArrayOutputStream();
		JPEGUtil.scale(noise, low, 64, 0.1f);
		JPEGUtil.scale(noise, high, 64, 0.95f);
		assertTrue(low.size() + " < " + high.size(), low.size() < high.size());
	}

	@Test
	public void scaleOfNoImageFails() {
		// The cast selects the BufferedImage overload; a null image gives false instead of an
		// exception.
		assertFalse(JPEGUtil.scale((BufferedImage) null, new ByteArrayOutputStream(), 10, 0.5f));
	}

	@Test
	public void rotateQuarterTurnClockwise() throws Exception {
		File f = tmp.newFile("rot.jpg");
		ImageIO.write(halves(), "jpg", f);
		// Rotation rewrites the file in place and turns 40 by 20 into 20 by 40; a clockwise
		// quarter turn moves the left red half to the top, so (10,5) lies in the red half and
		// (10,34) in the blue.
		JPEGUtil.rotate(f, 90, Color.WHITE);
		BufferedImage back = ImageIO.read(f);
		assertEquals(20, back.getWidth());
		assertEquals(40, back.getHeight());
		// the left (red) half is now on top
		assertTrue(reddish(back.getRGB(10, 5)));
		assertTrue(bluish(back.getRGB(10, 34)));
	}

	@Test
	public void rotateNegativeAngleTurnsTheOtherWay() throws Exception {
		File f = tmp.newFile("rotneg.jpg");
		ImageIO.write(halves(), "jpg", f);
		// -90 turns counter-clockwise, so the right blue half ends up on top.
		JPEGUtil.rotate(f, -90, Color.WHITE);
		BufferedImage back = ImageIO.read(f);
		assertEquals(20, back.getWidth());
		assertEquals(40, back.getHeight());
		assertTrue(bluish(back.getRGB(10, 5)));
		assertTrue(reddish(back.getRGB(10, 34)));
	}

	@Test
	public void rotateHalfTurnKeepsTheSize() throws Exception {
		File f = tmp.newFile("rot180.jpg");
		ImageIO.write(halves(), "jpg", f);
		// A half turn swaps left and right, putting blue at x = 5 and red at x = 34, while width
		// and height stay the same.
		JPEGUtil.rotate(f, 180, Color.WHITE);
		BufferedImage back = ImageIO.read(f);
		assertEquals(40, back.getWidth());
		assertEquals(20, back.getHeight());
		assertTrue(bluish(back.getRGB(5, 10)));
		assertTrue(reddish(back.getRGB(34, 10)));
	}
}
