/*
 * All three steps use row-major order, index y * width + x, so the output of each step feeds the
 * next; width and height must match the arrays.
 */
package com.bratatix.mqttprint.print;

import java.awt.image.BufferedImage;

/**
 * Turns an image into printer raster commands: gray bytes, then black and white pixels, then one
 * raster bit image command per pixel row.
 */
public class ImageProcessing {
	// A pixel whose gray is below this is printed black.
	private static final int GRAY_THRESHOLD = 128;

	/**
	 * One gray byte (0 black to 255 white) per pixel, row by row.
	 */
	public static byte[] BufferedImageToGrayBytes(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] gray = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// getRGB packs ARGB, and alpha is dropped, so a transparent pixel is judged by its
				// colour bits.
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				// These are the luma weights in thousandths; white gives 255, which still fits an
				// unsigned byte, and 0x202020 gives 32.
				gray[y * width + x] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
			}
		}
		return gray;
	}

	/**
	 * Sets out[i] to true, black, where gray[i] is below the threshold.
	 */
	public static void format_K_threshold(int width, int height, byte[] gray, boolean[] out) {
		for (int i = 0; i < width * height; i++) {
			// The mask reads the byte back as 0 to 255, so gray 127 is black and 128 is white.
			out[i] = (gray[i] & 0xff) < GRAY_THRESHOLD;
		}
	}

	/**
	 * Each pixel row becomes GS v 0 with m = 0, xL xH = bytes per row, yL yH = 1, then the row's
	 * bits, most significant bit first, 1 for black.
	 */
	public static byte[] eachLinePixToCompressCmd(boolean[] pixels, int width) {
		// Rounds up: width 10 needs 2 bytes, and the last 6 bits are padding.
		int bytesPerRow = (width + 7) / 8;
		// Integer division drops any partial last row.
		int height = pixels.length / width;
		int lineLength = 8 + bytesPerRow;
		// A new array is zero-filled, so white pixels need no write.
		byte[] data = new byte[lineLength * height];
		for (int y = 0; y < height; y++) {
			int offset = y * lineLength;
			data[offset + 0] = 0x1D;
			data[offset + 1] = 0x76;
			data[offset + 2] = 0x30;
			data[offset + 3] = 0x00;
			data[offset + 4] = (byte) (bytesPerRow & 0xff);
			data[offset + 5] = (byte) ((bytesPerRow >> 8) & 0xff);
			data[offset + 6] = 0x01;
			data[offset + 7] = 0x00;
			for (int x = 0; x < width; x++) {
				if (pixels[y * width + x]) {
					// x = 9 sets 0x80 >> 1 = 0x40 in byte 1.
					data[offset + 8 + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
