// Stands in for OpenNI's OpenNIHelper: lists USB devices and asks for their permission through the UsbManager.
package org.openni.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * A receiver registered in the constructor reports the answer to the last request, because a new
 * request replaces the stored device and listener. Devices that already have permission are
 * granted at once, and shutdown unregisters the receiver.
 */
public class OpenNIHelper
{
	private static final String ACTION_USB_PERMISSION = "org.openni.android.USB_PERMISSION";

	public interface DevicePermissionListener {
		void onDevicePermissionGranted(UsbDevice device);
		void onDevicePermissionDenied(UsbDevice device);
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private UsbDevice mDevice;
	private DevicePermissionListener mListener;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
				mListener.onDevicePermissionGranted(mDevice);
			else
				mListener.onDevicePermissionDenied(mDevice);
		}
	};

	public OpenNIHelper(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		context.registerReceiver(mReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
	}

	public HashMap<String, UsbDevice> getDeviceList() {
		return mUsbManager.getDeviceList();
	}

	public void requestDevicePermission(UsbDevice device, DevicePermissionListener listener) {
		if (mUsbManager.hasPermission(device)) {
			listener.onDevicePermissionGranted(device);
			return;
		}
		mDevice = device;
		mListener = listener;
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
	}

	public UsbDeviceConnection openDevice(UsbDevice device) {
		return mUsbManager.openDevice(device);
	}

	public void shutdown() {
		mContext.unregisterReceiver(mReceiver);
	}
}
