// Stands in for OpenNI's NodeType: the types a config's <Node type="..."> names.
package org.openni;

public enum NodeType
{
	DEPTH, IMAGE
}
