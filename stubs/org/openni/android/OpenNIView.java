// Stands in for OpenNI's OpenNIView: nothing here creates one, so it only keeps the context it would show.
package org.openni.android;

import org.openni.Context;

public class OpenNIView
{
	private Context mContext;

	public void setOpenNIContext(Context context) {
		mContext = context;
	}
}
