package milaDex.RoadEyes;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.location.*;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;
import java.util.*;

/** start(): StubServer, clock at now, a back camera with a QUALITY_HIGH 1920x1080 profile,
 * GPS on; returns RoadEyesActivity resumed, speech engine up. address(line): what the geocoder
 * answers (start: "Addr"; null: no address). fix(lat, lon, m/s, bearing, accuracy m): 1 s on, a GPS fix, idle. */
public class MainScreen {
	public static ActivityController<RoadEyesActivity> controller; // the last start()'s

	public static RoadEyesActivity start() {
		stubserver.StubServer.start();
		SystemClock.setCurrentTimeMillis(new Date().getTime()); // device clock: now, not 1970
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		controller = Robolectric.buildActivity(RoadEyesActivity.class).setup();
		address("Addr");
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return controller.get();
	}

	public static void address(String line) {
		Address address = new Address(Locale.TRADITIONAL_CHINESE);
		address.setAddressLine(0, line);
		shadowOf((Geocoder) ReflectionHelpers.getStaticField(RoadEyesActivity.class, "gc")).setFromLocation(line == null ? new ArrayList<Address>() : Arrays.asList(address));
	}

	public static Location fix(double lat, double lon, float speed, float bearing, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // GPS asked for 1 fix/s
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(accuracy);
		shadowOf(gps()).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	static LocationManager gps() {
		return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
	}
}
