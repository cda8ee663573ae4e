// Stands in for OpenNI's GeneralException.
package org.openni;

public class GeneralException extends Exception
{
	public GeneralException(String message) {
		super(message);
	}
}
