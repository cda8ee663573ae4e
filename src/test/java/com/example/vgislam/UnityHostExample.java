/*
 * Runs MainActivity end to end on a config file named by a system property. It copies that config
 * into external storage, attaches a permitted device and calls StartSLAM once per frame period. It
 * then prints each result, stops SLAM and reports the mesh's line counts before destroying the
 * activity.
 */
package com.example.vgislam;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Does Unity's part: hosts MainActivity on the sensor that -Dconfig names and calls it as the game's C# side does. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void play() throws Exception {
		// Sends Android log output to the console.
		ShadowLog.stream = System.out;
		MainActivityTest.attach(true);
		String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))));
		Files.write(new File(Environment.getExternalStorageDirectory(), "SamplesConfig.xml").toPath(), config.getBytes());
		Matcher fps = Pattern.compile("FPS=\"(\\d+)").matcher(config);
		// The config must contain an FPS="digits" attribute; otherwise group(1) below throws
		// IllegalStateException.
		fps.find();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.InitializeSLAM();
		// The number of scans defaults to 30 when the scans property is unset.
		for (int n = Integer.getInteger("scans", 30); n > 0; n--) {
			// Integer division: at 30 FPS this sleeps 1000 / 30 = 33 ms.
			Thread.sleep(1000 / Integer.parseInt(fps.group(1)));
			System.out.println("StartSLAM " + activity.StartSLAM() + ", CamPos " + Arrays.toString(activity.CamPos()));
		}
		System.out.println("GlobalPTS " + activity.GlobalPTS().length / 3 + " points, SourcePTS " + activity.SourcePTS().length / 3 + " points");
		activity.StopSLAM();
		String mesh = new String(Files.readAllBytes(Paths.get(activity.MeshFilePath())));
		System.out.println(activity.MeshFilePath() + ": " + mesh.split("\nv ").length + " v lines, " + (mesh.split("\nf ").length - 1) + " f lines");
		controller.pause().destroy();
	}
}
