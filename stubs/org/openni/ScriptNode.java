// Stands in for OpenNI's ScriptNode: the script a config was read from.
package org.openni;

public class ScriptNode
{
	public void dispose() {
	}
}
