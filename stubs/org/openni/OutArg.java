// Stands in for OpenNI's OutArg: a value handed back through an argument.
package org.openni;

public class OutArg<T>
{
	public T value;
}
