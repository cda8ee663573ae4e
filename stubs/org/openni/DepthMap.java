// Stands in for OpenNI's DepthMap: one frame of a depth generator.
package org.openni;

public class DepthMap
{
	private final short[] depths;
	private final int offset, xRes;
	private final boolean mirror;

	DepthMap(short[] depths, int offset, int xRes, boolean mirror) {
		this.depths = depths;
		this.offset = offset;
		this.xRes = xRes;
		this.mirror = mirror;
	}

	/** The depth in mm at column x, row y. */
	public short readPixel(int x, int y) {
		return depths[offset + xRes * y + (mirror ? xRes - 1 - x : x)];
	}
}
