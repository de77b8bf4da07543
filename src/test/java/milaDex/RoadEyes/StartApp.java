/*
 * Runs the whole app under Robolectric as a printed walkthrough rather than a set of assertions.
 * It fakes the device (camera, camcorder profile, media durations, GPS, geocoder) and starts the
 * launch intent's activity. It then follows the chain of started activities through the Dropbox
 * sign-in to the main screen and feeds that screen a GPS fix. After each activity starts, show
 * draws its window into target/screens/<name>.png and prints its visible texts; at the end it
 * prints everything spoken and each shown dialog's texts.
 */
package milaDex.RoadEyes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import stubserver.StubServer;

/**
 * The start example (README: mvn test -Dtest=StartApp): the app starts as a phone starts it, with
 * Robolectric as the host. This class does only the host's and the device's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		StubServer.start();
		// the device: a back camera with a profile, GPS on and, later, a fix
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Every media source reports a 550 ms duration with no preparation delay, so the tone can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(550, 0)); // the warning tone plays
		// Registers a high-quality profile for camera 0: MPEG-4 with H.264 at 640x480, 15 fps and
		// 2 Mbps, plus mono AAC at 96 kbps and 44.1 kHz.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
						MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 15, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		LocationManager lm = (LocationManager) app.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> startPage = start(launcher);
		speechEngineReady();
		// Waits up to about 10 s for the launcher to start its next activity, idling the main
		// looper between checks.
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			idle();
		}
		// the Dropbox sign-in covers the start page, accepts and finishes; the start page comes back
		Intent signIn = shadowOf(app).getNextStartedActivity();
		// The start page is stopped while the sign-in runs and then brought back through restart.
		// The activity it starts on return is the main screen.
		startPage.pause().stop();
		start(signIn);
		startPage.restart().start().resume();
		ActivityController<? extends Activity> main = start(shadowOf(startPage.get()).getNextStartedActivity());
		speechEngineReady();

		// the device's geocoder knows the address of the fix
		Address address = new Address(Locale.TRADITIONAL_CHINESE);
		address.setAddressLine(0, "台北市中正區忠孝西路一段49號");
		// gc is a static field, read with get(null), so the canned address is what every lookup
		// through that geocoder returns.
		Field gc = RoadEyesActivity.class.getDeclaredField("gc");
		gc.setAccessible(true);
		shadowOf((Geocoder) gc.get(null)).setFromLocation(Collections.singletonList(address));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.0478);
		fix.setLongitude(121.5170);
		fix.setSpeed(12);
		fix.setBearing(90);
		fix.setAccuracy(15);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Advances the main looper's clock by 2 s so that tasks delayed up to then, including the
		// reaction to the fix, run before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		show(main.get());
		System.out.println("== spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			System.out.println("== dialog");
			texts(d.getWindow().getDecorView());
		}
	}

	ActivityController<? extends Activity> start(Intent intent) throws Exception {
		// Resolves the activity class from the intent's component name, so any activity the app
		// starts can be built.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent).setup();
		idle();
		show(a.get());
		return a;
	}

	/** The device's speech engine reports that it is up (Robolectric's never does). */
	void speechEngineReady() {
		// The last TextToSpeech created is the one the activity just built, and its init listener
		// is told the engine succeeded.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		// A view that has not been laid out can report zero width or height. createBitmap rejects
		// a zero size, so each dimension is at least 1.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File png = new File("target/screens/" + a.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + a.getClass().getSimpleName() + " (" + png + ")");
		texts(root);
	}

	/**
	 * Walks the view tree depth-first and prints each shown TextView with non-empty text. Buttons
	 * and EditTexts are TextViews, so their text is printed too.
	 */
	void texts(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
	}
}
