// Stands in for OpenNI's DepthGenerator: plays in a loop the recording that the config's depth node names.
package org.openni;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.w3c.dom.Element;

/**
 * Until startGenerating, getDepthMap throws, and each Context.waitAnyUpdateAll sleeps 1000/FPS ms
 * and then steps the frame, wrapping to the first. Raw little-endian shorts past the last whole
 * frame are dropped, and dispose stops it again.
 */
public class DepthGenerator
{
	final int fps;
	private final int xRes, size;
	/** Frames of xRes*yRes depths in mm back to back, row by row. */
	private final short[] frames;
	private volatile int frame = -1;
	boolean mirror;

	private DepthGenerator(Element node, byte[] bytes) {
		xRes = Integer.parseInt(read(node, "MapOutputMode", "xRes"));
		size = xRes * Integer.parseInt(read(node, "MapOutputMode", "yRes"));
		fps = Integer.parseInt(read(node, "MapOutputMode", "FPS"));
		frames = new short[bytes.length / 2 / size * size];
		if (frames.length == 0)
			throw new IllegalArgumentException("no whole frame");
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frames);
		mirror = "true".equals(read(node, "Mirror", "on"));
	}

	public static DepthGenerator create(Context context) throws GeneralException {
		Element node = context.findExistingNode(NodeType.DEPTH);
		String file = node == null ? "" : read(node, "Recording", "file");
		if (file.isEmpty())
			throw new GeneralException("The config names no depth recording");
		try {
			context.depth = new DepthGenerator(node, Files.readAllBytes(new File(file).toPath()));
		} catch (IOException | RuntimeException e) {
			throw new GeneralException("Can't play " + file + ": " + e);
		}
		return context.depth;
	}

	private static String read(Element node, String tag, String attribute) {
		Element element = (Element) node.getElementsByTagName(tag).item(0);
		return element == null ? "" : element.getAttribute(attribute);
	}

	public void startGenerating() {
		frame = 0;
	}

	void nextFrame() {
		if (frame >= 0)
			frame = (frame + 1) % (frames.length / size);
	}

	public DepthMap getDepthMap() throws GeneralException {
		int current = frame;
		if (current < 0)
			throw new GeneralException("The depth generator is not generating");
		return new DepthMap(frames, current * size, xRes, mirror);
	}

	public void dispose() {
		frame = -1;
	}
}
