// Stands in for OpenNI's MirrorCapability: turns a depth generator's mirroring on or off.
package org.openni;

public class MirrorCapability
{
	private final DepthGenerator generator;

	public MirrorCapability(DepthGenerator generator) {
		this.generator = generator;
	}

	public void setMirror(boolean on) throws StatusException {
		generator.mirror = on;
	}
}
