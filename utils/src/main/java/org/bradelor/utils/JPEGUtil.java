/*
 * Loads, scales, rotates and writes JPEG images using AWT and Image I/O. Both scale methods fix
 * the output height and derive the width from the source's aspect ratio. They draw into an RGB
 * buffer and pass it to encode, which writes it with an explicit compression quality. rotate
 * rewrites a file in place on a canvas enlarged to hold the turned image. Failures are logged
 * rather than thrown.
 */
package org.bradelor.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 
 *         Utilities for manipulating jpeg images
 * 
 */
public class JPEGUtil {

	private static final Log m_logger = LogFactory.getLog(JPEGUtil.class);

	public static Image open(String filename) {

		// ImageIcon waits for the image to finish loading, so the width and height that scale
		// reads are ready.
		ImageIcon temp = new ImageIcon(filename);

		return temp.getImage();
	}

	public static boolean scale(Image photo, String outFileName, int height,
			float quality) {

		boolean ok = false;
		if (photo != null) {

			int curHeight = photo.getHeight(null);
			int curWidth = photo.getWidth(null);

			// keep ratio width by height
			float scale = (float) height / curHeight;
			int nWidth = Math.round(curWidth * scale);

			BufferedImage bi = new BufferedImage(nWidth, height,
					BufferedImage.TYPE_INT_RGB);
			if (bi != null) {
				Graphics2D g2 = bi.createGraphics();
				g2.drawImage(photo, 0, 0, nWidth, height, null, null);

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(outFileName);
					// quality is a value in [0.0, 1.0]
					encode(bi, out, quality);
					ok = true;
				} catch (Exception ex) {
					m_logger.fatal("Failed to generate JPEG", ex);
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							m_logger.fatal(
									"Fialed to close jpeg output file correctly",
									e);
						}
					}
					// The caller's source image is flushed here, so its pixel data is not kept
					// loaded afterwards.
					photo.flush();
					photo = null;
					g2.dispose();
					g2 = null;
					bi.flush();
					bi = null;
				}

			}

		}

		return ok;
	}

	/**
	 * Unlike the file variant, this closes the caller's stream once done, whether or not encoding
	 * succeeded.
	 */
	public static boolean scale(BufferedImage image, OutputStream out,
			int height, float quality) {

		boolean ok = false;
		if (image != null) {

			int curHeight = image.getHeight(null);
			int curWidth = image.getWidth(null);

			// keep ratio width by height
			float scale = (float) height / curHeight;
			int nWidth = Math.round(curWidth * scale);

			BufferedImage bi = new BufferedImage(nWidth, height,
					BufferedImage.TYPE_INT_RGB);
			if (bi != null) {
				Graphics2D g2 = bi.createGraphics();
				g2.drawImage(image, 0, 0, nWidth, height, null, null);

				try {
					// quality is a value in [0.0, 1.0]
					encode(bi, out, quality);
					ok = true;
				} catch (Exception ex) {
					m_logger.fatal("Failed to generate JPEG", ex);
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							m_logger.fatal(
									"Fialed to close jpeg output file correctly",
									e);
						}
					}
					image.flush();
					image = null;
					g2.dispose();
					g2 = null;
					bi.flush();
					bi = null;
				}

			}

		}

		return ok;
	}
	
	public static void rotate(File f, double degrees, Color backgroundColor) {

		if (f.exists()) {
			try {
				BufferedImage bi = ImageIO.read(f);

				// For example, -90 becomes 270 and 450 becomes 90.
				double positiveDegrees = (degrees % 360) + (degrees < 0 ? 360 : 0);
				double degreesMod90 = positiveDegrees % 90;
				
				double radians = Math.toRadians(positiveDegrees);
				double radiansMod90 = Math.toRadians(degreesMod90);

				// A zero turn leaves the file untouched.
				if (positiveDegrees == 0) {
				    return;
				}

				int quadrant = 0;
				if (positiveDegrees < 90) quadrant = 1;
				else if (positiveDegrees >= 90 && positiveDegrees < 180) quadrant = 2;
				else if (positiveDegrees >= 180 && positiveDegrees < 270) quadrant = 3;
				else if (positiveDegrees >= 270) quadrant = 4;
				
				int height = bi.getHeight();
				int width = bi.getWidth();
				
				// A w x h image turned by the angle within its quadrant needs a box of (w cos + h
				// sin) by (h cos + w sin), and quadrants 2 and 4 swap the two sides. For example,
				// a 400x300 image at 90 degrees has a remainder angle of 0 and falls in quadrant
				// 2, giving a 300x400 canvas.
				double side1 = Math.sin(radiansMod90)*height + Math.cos(radiansMod90)*width;
				double side2 = Math.cos(radiansMod90)*height + Math.sin(radiansMod90)*width;
				
				double h = 0d;
				int newWidth = 0, newHeight = 0;
				if (quadrant == 1 || quadrant == 3) {
					h = Math.sin(radiansMod90)*height;
					newWidth = (int)side1;
					newHeight = (int)side2;
				} else {
					h = Math.sin(radiansMod90)*width;
					newWidth = (int)side2;
					newHeight = (int)side1;
				}

				// The shift moves the image so that, after the canvas is turned about its origin,
				// it lands inside the new bounds. In the 90-degree example h is 0, so shiftX is 0
				// and shiftY is the height 300. The image is drawn at (0, -300) in rotated
				// coordinates, which maps onto the 300x400 canvas.
				int shiftX = (int)(Math.cos(radians)*h) - (quadrant == 3 || quadrant == 4 ? width : 0);
				int shiftY = (int)(Math.sin(radians)*h) + (quadrant == 2 || quadrant == 3 ? height : 0);
				
				BufferedImage newbi = new BufferedImage(newWidth, newHeight, bi.getType());
				
				Graphics2D g2d = newbi.createGraphics();
				// clearRect runs before the rotation is set, so the whole canvas starts in the
				// background colour and the uncovered corners keep it.
				g2d.setBackground(backgroundColor);
				g2d.clearRect(0, 0, newWidth, newHeight);
				g2d.rotate(radians);
				g2d.drawImage(bi, shiftX, -shiftY, null);
				
				bi = newbi;
				
				// The file is overwritten in place as JPG, whatever its format was.
				ImageIO.write(bi, "JPG", f);
			} catch (IOException e) {
				m_logger.fatal("Failed to rotate image", e);
			}
		} else {
			m_logger.fatal("Failed to find image for rotation");
		}
	}
	/**
	 * Uses the first JPEG writer that Image I/O offers. Quality runs from 0.0, smallest, to 1.0,
	 * best. Only the image stream is flushed here; the caller's stream stays open.
	 */
	private static void encode(BufferedImage bi, OutputStream out, float quality) throws IOException {
		ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = encoder.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		encoder.setOutput(ios);
		encoder.write(null, new IIOImage(bi, null, null), param);
		ios.flush();
		encoder.dispose();
	}

}
