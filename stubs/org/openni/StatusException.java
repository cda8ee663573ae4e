// Stands in for OpenNI's StatusException.
package org.openni;

public class StatusException extends GeneralException
{
	public StatusException(String message) {
		super(message);
	}
}
