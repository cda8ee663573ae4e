/*
 * Robolectric tests that drive MainActivity through its lifecycle against a recorded depth frame
 * instead of a live sensor. start writes one frame and an OpenNI config into external storage,
 * optionally registers a USB device, then sets the activity up. The controller and activity it
 * keeps in fields are shared with the test body and with stop(), which tears the activity down
 * after each test. To swap in a new scene, a test rewrites the recording and pauses and resumes
 * the activity. The tests check the sensor thread, the alert, the receiver count and the points,
 * camera position and mesh that the SLAM calls return.
 */
package com.example.vgislam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Robolectric's external storage directory, where both the config and the recording are
	 * written.
	 */
	private final File storage = Environment.getExternalStorageDirectory();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	static void attach(boolean permitted) {
		// Fixed vendor and product ids; the device only needs to appear in the UsbManager's device
		// list.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d27, 0x0600, 0, 0, 0, "", "", "1", new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// permitted decides what hasPermission answers for this device, and so whether the helper
		// grants at once or sends a permission request.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
	}

	/** Records one frame and starts the activity; its config has mirroring on, for the activity to turn off. */
	private void start(short[] frame, Boolean permitted) throws Exception {
		record(frame);
		Files.write(new File(storage, "SamplesConfig.xml").toPath(), ("<OpenNI><Node type=\"Depth\"><MapOutputMode xRes=\"160\" yRes=\"120\" FPS=\"30\"/><Mirror on=\"true\"/><Recording file=\""
				+ storage + "/depth.raw\"/></Node></OpenNI>").getBytes());
		// null attaches no device at all, which leads to the no-sensor alert; false attaches one
		// whose permission is refused.
		if (permitted != null)
			attach(permitted);
		// setup() runs create, start and resume, so the sensor is already opened when start
		// returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void record(short[] frame) throws Exception {
		// Two bytes per depth, little-endian, as the depth generator stub decodes them; with one
		// frame written, every update yields that same frame.
		ByteBuffer bytes = ByteBuffer.allocate(frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(frame);
		Files.write(new File(storage, "depth.raw").toPath(), bytes.array());
	}

	/** A frame whose first n pixels are at depth mm, the rest at rest mm. */
	private static short[] frame(int n, int depth, int rest) {
		// 160 * 120 = 19200 pixels, matching the config's xRes and yRes.
		short[] frame = new short[160 * 120];
		Arrays.fill(frame, (short) rest);
		// The rest value is written first so that the first n pixels override it; n = 0 leaves the
		// whole frame at rest.
		Arrays.fill(frame, 0, n, (short) depth);
		return frame;
	}

	private static boolean looping() {
		// Scans every live JVM thread for one with the sensor loop's name.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("OpenNI MainLoop Thread") && thread.isAlive())
				return true;
		return false;
	}

	@After
	public void stop() {
		// Some tests destroy the activity themselves, so this skips a second destroy; a finishing
		// activity is not yet destroyed and still gets torn down here.
		if (!activity.isDestroyed())
			controller.pause().destroy();
	}

	@Test
	public void startsWithSensor() throws Exception {
		start(frame(0, 0, 1000), true);
		assertTrue(new File(storage, "VGIOUT").isDirectory());
		assertTrue(looping());
		assertTrue(activity.StartSLAM());
	}

	@Test
	public void noSensorAlertsAndOkFinishes() throws Exception {
		start(frame(0, 0, 1000), null);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No OpenNI-compliant device found.", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedPermissionOpensNothingAndIsAskedAgain() throws Exception {
		start(frame(0, 0, 1000), false);
		// The broadcast carries no EXTRA_PERMISSION_GRANTED, which the helper reads as false, so
		// it reports a denial.
		activity.sendBroadcast(new Intent("org.openni.android.USB_PERMISSION").setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(looping());
		attach(true);
		// Pausing and resuming makes the activity ask again, now for a permitted device.
		controller.pause().resume();
		assertTrue(looping());
	}

	@Test
	public void pauseStopsResumeReopensDestroyShutsDown() throws Exception {
		start(frame(0, 0, 1000), true);
		controller.pause();
		assertFalse(looping());
		controller.resume();
		assertTrue(looping());
		assertTrue(activity.StartSLAM());
		// Receivers are counted before destroy, which must unregister exactly one of them.
		int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
		controller.pause().destroy();
		assertEquals(receivers - 1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void configInExternalStorageWinsAndNoneOpensNothing() throws Exception {
		start(frame(0, 0, 1000), true);
		assertEquals(storage + "/SamplesConfig.xml", activity.getXmlFilePath());
		// With the external config gone, the path falls back to the app's files directory, where
		// no config was written, so the resume below opens nothing.
		new File(storage, "SamplesConfig.xml").delete();
		assertEquals(activity.getFilesDir() + "/SamplesConfig.xml", activity.getXmlFilePath());
		controller.pause().resume();
		assertFalse(looping());
		assertFalse(activity.StartSLAM());
		controller.pause().destroy();
	}

	@Test
	public void startSLAMKeepsFrom400To1399AndNeedsMoreThan200() throws Exception {
		// 200 pixels at 400 mm, the rest at 399, which is just below the range. That gives 200
		// usable points, not enough, so StartSLAM returns false.
		start(frame(200, 400, 399), true);
		activity.InitializeSLAM();
		activity.slamrtpts(new float[] {1, 2, 3}, true);
		assertFalse(activity.StartSLAM());
		// 201 pixels at 1399 mm, the rest at 1400, just above the range, so 201 points are kept:
		// 201 * 3 = 603 floats.
		record(frame(201, 1399, 1400));
		// The recording is read when the sensor is opened, so a pause and resume is needed to pick
		// up the new file.
		controller.pause().resume();
		assertTrue(activity.StartSLAM());
		assertEquals(201 * 3, activity.GlobalPTS().length);
	}

	@Test
	public void camPosFollowsTheWall() throws Exception {
		start(frame(0, 0, 1000), true);
		activity.InitializeSLAM();
		activity.StartSLAM();
		// The wall moves from 1000 mm to 800 mm, so the camera is expected to have advanced 1000 -
		// 800 = 200 mm along z.
		record(frame(0, 0, 800));
		controller.pause().resume();
		activity.StartSLAM();
		assertArrayEquals(new float[] {0, 0, 200}, activity.CamPos(), 0.01f);
	}

	@Test
	public void pointsAreTheScanUnmirrored() throws Exception {
		short[] leftHalf = new short[160 * 120];
		// Columns 0 to 79 of each row are at 1000 mm, and the right half stays 0, which is
		// dropped: 80 * 120 points of 3 floats each.
		for (int y = 0; y < 120; y++)
			Arrays.fill(leftHalf, 160 * y, 160 * y + 80, (short) 1000);
		start(leftHalf, true);
		activity.InitializeSLAM();
		activity.StartSLAM();
		float[] source = activity.SourcePTS();
		assertEquals(80 * 120 * 3, source.length);
		// Pixel (0, 0) back-projected about centre (79.5, 59.5) with a factor of 144: x = -79.5 *
		// 1000 / 144. Had mirroring stayed on, the stub would flip columns and the filled half
		// would land at x > 0.
		assertArrayEquals(new float[] {-79.5f * 1000 / 144, -59.5f * 1000 / 144, 1000}, Arrays.copyOf(source, 3), 0.01f);
		for (int n = 0; n < source.length; n += 3)
			assertTrue(source[n] < 0);
		// On the first scan the global cloud is just this scan.
		assertArrayEquals(source, activity.GlobalPTS(), 0);
	}

	@Test
	public void stopSLAMWritesTheMesh() throws Exception {
		start(frame(0, 0, 1000), true);
		activity.InitializeSLAM();
		activity.StartSLAM();
		activity.StopSLAM();
		assertEquals(storage + "/VGIOUT/GlobalMesh.obj", activity.MeshFilePath());
		String mesh = new String(Files.readAllBytes(new File(activity.MeshFilePath()).toPath()));
		// split gives one more piece than there are "\nv " matches, so 19200 pieces means 19199
		// matched vertex lines. Faces are counted as matches: 2 * 159 * 119 = 37842, two triangles
		// per grid cell.
		assertEquals(160 * 120, mesh.split("\nv ").length);
		assertEquals(2 * 159 * 119, mesh.split("\nf ").length - 1);
	}

	@Test
	public void slamrtptsAddsPointsGivenStraight() throws Exception {
		start(frame(0, 0, 1000), true);
		// A single all-zero point returns false; in the second call the zero triple is dropped and
		// the other two points are kept.
		assertFalse(activity.slamrtpts(new float[3], true));
		assertTrue(activity.slamrtpts(new float[] {1, 2, 3, 0, 0, 0, 4, 5, 6}, true));
		assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, activity.GlobalPTS(), 0);
	}
}
