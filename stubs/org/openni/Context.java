// Stands in for OpenNI's Context: reads an OpenNI XML config and plays its depth node's recording.
package org.openni;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Context
{
	private final Element config;
	DepthGenerator depth;

	private Context(Element config) {
		this.config = config;
	}

	public static Context createFromXmlFile(String path, OutArg<ScriptNode> scriptNode) throws GeneralException {
		try {
			Context context = new Context(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement());
			scriptNode.value = new ScriptNode();
			return context;
		} catch (Exception e) {
			throw new GeneralException("Can't read " + path + ": " + e);
		}
	}

	public Element findExistingNode(NodeType type) throws GeneralException {
		NodeList nodes = config.getElementsByTagName("Node");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			if (type.name().equalsIgnoreCase(node.getAttribute("type")))
				return node;
		}
		return null;
	}

	/** Waits one frame period, then moves the depth generator to its next frame. */
	public void waitAnyUpdateAll() throws StatusException {
		try {
			Thread.sleep(1000 / depth.fps);
		} catch (InterruptedException e) {
			throw new StatusException("Interrupted");
		}
		depth.nextFrame();
	}

	public void dispose() {
		depth = null;
	}
}
