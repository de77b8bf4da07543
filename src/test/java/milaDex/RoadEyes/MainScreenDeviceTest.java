/*
 * Drives RoadEyesActivity's main screen under Robolectric through MainScreen's helpers, then reads
 * the activity's static views and fields, imported statically, to check what each step changed.
 * Time moves only when a test calls idle or fix, so timers fire at the idle calls that cross them,
 * such as the clip length, the clock, the one-minute recycling check and the jolt's cut and
 * upload. Settings go through GlobalVar's static setters, and the recycling test sets RecycleREC
 * back to false at its end. Work that ends on another thread, such as road events or the upload,
 * is polled with Thread.sleep, up to 100 times of 100 ms.
 */
package milaDex.RoadEyes;

import static milaDex.RoadEyes.RoadEyesActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dropbox.client2.android.AuthActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import milaDex.DropBox.DropboxUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "milaDex.RoadEyes") // the app reads Robolectric's clock
public class MainScreenDeviceTest {
	/**
	 * Native graphics mode lets the circle overlay really draw into a bitmap, so its pixels can be
	 * read back at the end of this test.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachFixShowsSpeedAccuracyAddressAndPositionAndTheClockAndBatteryTick() throws Exception {
		RoadEyesActivity activity = MainScreen.start();
		assertEquals(Color.RED, TV_Speed.getCurrentTextColor()); // no fix yet
		MainScreen.address("台北市中正區");
		MainScreen.fix(25, 121.5, 20, 90, 10); // 72 km/h
		// 20 m/s times 3.6 gives 72 km/h, shown without a decimal, while the 2 m/s fix below shows
		// 7.2 and a fix with no speed shows 0.0.
		assertEquals("72", TV_Speed.getText().toString());
		assertEquals(Color.YELLOW, TV_Speed.getCurrentTextColor());
		assertEquals(" 誤差 10 公尺 ", TV_gps.getText().toString());
		assertEquals(Color.GREEN, TV_gps.getCurrentTextColor());
		assertEquals("台北市中正區", TV_address.getText().toString());
		MapView map = mapView1;
		assertAt(25, 121.5, map.getMapCenter());
		// The zoom follows speed: 16 at 72 km/h here, 19 after the 7.2 km/h fix below.
		assertEquals(16, map.getZoomLevel());
		// The own-position marker iv is a map child laid out at the fix's point, so its layout
		// params carry the GeoPoint.
		assertAt(25, 121.5, ((MapView.LayoutParams) iv.getLayoutParams()).point);
		assertTrue(map.getOverlays().contains(myCircleOverlay));

		MainScreen.fix(25.5, 121.25, 2, 90, 50); // 7.2 km/h
		assertEquals("7.2", TV_Speed.getText().toString());
		assertEquals(19, map.getZoomLevel());
		// Accuracy went from 10 m to 50 m, so the accuracy text turns from green to yellow.
		assertEquals(Color.YELLOW, TV_gps.getCurrentTextColor());
		// One second passes, as fix() would do, before the hand-made location below.
		idle(1);
		// Built by hand because fix() always sets a speed; this one has no speed, no position and
		// an accuracy of 150 m, which turns both texts red.
		Location noSpeed = new Location(LocationManager.GPS_PROVIDER);
		noSpeed.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		noSpeed.setAccuracy(150);
		shadowOf(MainScreen.gps()).simulateLocation(noSpeed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0.0", TV_Speed.getText().toString());
		assertEquals(Color.RED, TV_Speed.getCurrentTextColor());
		assertEquals(Color.RED, TV_gps.getCurrentTextColor());
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		map.layout(0, 0, 200, 200); // 150 m are ~500 px at zoom 19: the circle covers it, bluer outwards
		myCircleOverlay.draw(new Canvas(bitmap), map, false);
		// Pixel (0,0) is about 140 px from the center (99,99) of the 200 by 200 view, still inside
		// the circle, so it must be full blue and more opaque than the center.
		int edge = bitmap.getPixel(0, 0);
		assertTrue(Color.blue(edge) == 255 && Color.alpha(edge) > Color.alpha(bitmap.getPixel(99, 99)));

		// Cleared first, so text found one second later proves the clock timer wrote it again.
		TV_time.setText("");
		idle(1);
		Date shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TV_time.getText().toString());
		// One second of tolerance, as the shown time has whole seconds only.
		assertEquals(ShadowSystem.currentTimeMillis(), shown.getTime(), 1000);
		// Battery temperature comes in tenths of a degree: 315 is 31.5 °C and is shown as 31.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
				.putExtra("temperature", 315).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BAT:充電中 80% 31°C", TV_Battery.getText().toString());
	}

	@Test
	public void whereTheGeocoderKnowsNoAddressTheLastOneStays() {
		MainScreen.start();
		MainScreen.fix(25, 121.5, 10, 0, 5);
		// The geocoder now answers with an empty list.
		MainScreen.address(null);
		idle(3);
		MainScreen.fix(25.5, 121.5, 20, 0, 5);
		// 20 m/s gives 72, proving the second fix was handled although no address came for it.
		assertEquals("72", TV_Speed.getText().toString());
		assertEquals("Addr", TV_address.getText().toString());
	}

	static void assertAt(double lat, double lon, GeoPoint point) {
		// Microdegrees cut by the int cast: 25 becomes 25000000 and 121.5 becomes 121500000.
		assertEquals((int) (lat * 1E6), point.getLatitudeE6());
		assertEquals((int) (lon * 1E6), point.getLongitudeE6());
	}

	@Test
	public void recRecordsClipsAtTheChosenSizeWithATrackLogAndShowsErrors() throws Exception {
		// Quality 3 is expected to record at 1280x720; clips last 60000 ms.
		GlobalVar.set_VideoQuality(3);
		GlobalVar.set_RecTime(60000);
		MainScreen.start();
		MainScreen.address("Road");
		// A fix before recording, so the track log starts with a position and the address Road.
		MainScreen.fix(25, 121.5, 10, 45, 5);
		BTN_Rec.performClick();
		ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(1280, recorder.getVideoWidth());
		assertEquals(720, recorder.getVideoHeight());
		String clip = recorder.getOutputPath();
		// The clip is named after the device clock at the click, in SavePath/Video, and its log
		// has the same name ending in .txt.
		assertEquals(new File(GlobalVar.get_SavePath(), "Video/" + new SimpleDateFormat("yyyyMMddHHmmss").format(ShadowSystem.currentTimeMillis()) + ".mp4").getPath(), clip);
		assertButton(R.drawable.bg1, R.drawable.rec1a);
		MainScreen.fix(25.5, 121.25, 20, 90, 5);
		List<String> log = Files.readAllLines(new File(clip.replace(".mp4", ".txt")).toPath());
		assertEquals(2, log.size());
		// Longitude comes before latitude; 10 m/s times 3.6 gives 36.0, then bearing 45.0 and the
		// address.
		assertTrue(log.get(0), log.get(0).matches("0,\\d+,121.5,25.0,36.0,45.0,Road"));

		// One second in the fix above plus 59 here makes the clip 60 s old, its RecTime.
		idle(59); // RecTime: a new clip
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// mediaRecorder now holds a new recorder, so it is shadowed again.
		recorder = shadowOf(mediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertNotEquals(clip, recorder.getOutputPath());
		// More than 50 lines after only two fixes: the log gained lines over the idle minute, not
		// only on fixes.
		assertTrue(Files.readAllLines(new File(clip.replace(".mp4", ".txt")).toPath()).size() > 50);

		BTN_Rec.performClick();
		assertFalse(isRec);
		assertButton(R.drawable.bg, R.drawable.rec1b);
		BTN_Rec.performClick();
		recorder = shadowOf(mediaRecorder);
		// A recorder error stops recording and leaves the error background on the button.
		recorder.getErrorListener().onError(mediaRecorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertFalse(isRec);
		assertEquals(R.drawable.bg_err, res(BTN_Rec.getBackground()));
	}

	@Test
	public void eachMinuteRecyclingDropsTheOldestFilesWhileUnder200MBAreFree() throws Exception {
		GlobalVar.set_RecycleREC(true);
		GlobalVar.set_SavePath(Files.createTempDirectory("save").toString());
		File video = new File(GlobalVar.get_SavePath(), "Video");
		video.mkdirs();
		// Five files: 20240101.mp4, 20240101.txt, 20240102.mp4, 20240102.txt and 20240103.mp4.
		for (String name : "1.mp4 1.txt 2.mp4 2.txt 3.mp4".split(" ")) new File(video, "2024010" + name).createNewFile();
		ShadowStatFs.registerStats(GlobalVar.get_SavePath(), 100000, 60000, 60000); // 4 KB blocks: 234 MB
		MainScreen.start();
		// A minute with 234 MB free deletes nothing.
		idle(60);
		assertEquals(5, video.list().length);
		ShadowStatFs.registerStats(GlobalVar.get_SavePath(), 100000, 40000, 40000); // 156 MB
		idle(60);
		String[] left = video.list();
		Arrays.sort(left);
		// After the next minute at 156 MB, the three names that sort first are gone.
		assertArrayEquals(new String[] {"20240102.txt", "20240103.mp4"}, left);
		// RecycleREC is static, so it is switched off again here.
		GlobalVar.set_RecycleREC(false);
	}

	@Test
	public void aJoltWhileRecordingIsSpokenCutsTheClipAndUploadsIt() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before start(), so the screen finds it when it starts.
		shadowOf(sensors).addSensor(accelerometer);
		GlobalVar.set_useDropbox(true);
		RoadEyesActivity activity = MainScreen.start();
		GlobalVar.DU = new DropboxUploader(activity.getApplicationContext(), GlobalVar.get_DropboxPath()); // as StartPage
		// Runs the authorization screen that the uploader started, so uploads can follow.
		Robolectric.buildActivity(AuthActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		BTN_Rec.performClick();
		// The clip's name is kept to check that the jolt cuts it and that this name is uploaded.
		String clip = recProfix;
		Files.write(new File(recFile).toPath(), new byte[] {1, 2, 3}); // the camera's part
		idle(17);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A reading at rest, then one where x jumps by 15 and z by 10: only the second is a jolt,
		// and it is spoken.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {15, 9.8f, 10}).build());
		assertEquals(activity.getString(R.string.Spk_GSensor), shadowOf(tts).getLastSpokenText());
		idle(10);
		// Ten seconds later a new clip has started under a new name, and recording goes on.
		assertNotEquals(clip, recProfix);
		assertTrue(isRec);
		idle(8);
		assertEquals(activity.getString(R.string.Spk_AutoUpload), shadowOf(tts).getLastSpokenText());
		File dropbox = new File(Environment.getExternalStorageDirectory(), "Dropbox" + GlobalVar.get_DropboxPath());
		// The upload runs on another thread; this waits up to ten seconds for the clip under the
		// Dropbox folder of external storage.
		for (int i = 0; i < 100 && !new File(dropbox, clip + ".mp4").exists(); i++) Thread.sleep(100);
		// The three bytes written into the clip.
		assertEquals(3, new File(dropbox, clip + ".mp4").length());
		assertTrue(new File(dropbox, clip + ".txt").length() > 0);
		// Stops the recording this test began.
		BTN_Rec.performClick();
	}

	@Test
	public void roadTypeFollowingDraggingAndPanelsChangeTheMap() throws Exception {
		RoadEyesActivity activity = MainScreen.start();
		// CAM 0 is road type 0 at 25.25 and CAM 1 is road type 1 at 25.5, both at longitude 121.5.
		GlobalVar.set_CAMs(new ArrayList<CAM>(Arrays.asList(cam(0, 25.25), cam(1, 25.5))));
		MainScreen.fix(25, 121.5, 10, 0, 5);
		for (int i = 0; i < 100 && roads.size() < 2; i++) Thread.sleep(100); // the server's events
		BTN_South.performClick();
		assertEquals(R.drawable.south1a, res(BTN_South.getDrawable()));
		assertEquals(R.drawable.bg1, res(BTN_South.getBackground()));
		assertEquals(R.drawable.normal1b, res(BTN_Normal.getDrawable()));
		assertEquals(activity.getString(R.string.Spk_South), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals("國道南下", ShadowToast.getTextOfLatestToast());
		MapView map = mapView1;
		// the south CAM, the server's south accident and road event, then the own position
		assertEquals(Arrays.asList(25500000, 25070000, 25069000, 25000000), lats(map));
		// The own-position marker is the last child, after the southbound icons.
		assertSame(iv, map.getChildAt(3));
		BTN_Normal.performClick();
		// Normal mode shows the type 0 CAM at 25.25 and other events, still with the own position
		// last.
		assertEquals(Arrays.asList(25250000, 25046000, 25049000, 25000000), lats(map));

		// Dragging from x 100 to 50 moves the center east and stops the map following GPS.
		drag(map, MotionEvent.ACTION_DOWN, 100);
		drag(map, MotionEvent.ACTION_MOVE, 50);
		drag(map, MotionEvent.ACTION_UP, 50);
		assertEquals(R.drawable.gps1b, res(BTN_GPS.getDrawable()));
		assertTrue(map.getMapCenter().getLongitudeE6() > 121500000);
		// A fix while not following leaves the center where the drag put it.
		MainScreen.fix(25.5, 121, 10, 0, 5);
		assertTrue(map.getMapCenter().getLongitudeE6() > 121500000);
		BTN_GPS.performClick();
		assertEquals(R.drawable.gps1a, res(BTN_GPS.getDrawable()));
		// The GPS button follows again and centers on the last fix.
		assertAt(25.5, 121, map.getMapCenter());

		View[] panels = {SV1, LL2, LL3};
		ViewGroup[] holders = {LL1, LL2, LL3};
		for (int i = 0; i < 3; i++) {
			// Each panel click moves the map into its holder; a touch on the map puts it back into
			// LLMain.
			panels[i].performClick();
			assertSame(holders[i], map.getParent());
			drag(map, MotionEvent.ACTION_DOWN, 0);
			assertSame(LLMain, map.getParent());
		}
	}

	@Test
	public void theMenuOpensEachScreenAndBackAsksBeforeLeaving() {
		RoadEyesActivity activity = MainScreen.start();
		MainScreen.fix(25, 121.5, 10, 0, 5);
		int[] items = {R.id.Menu_Route, R.id.Menu_CarManager, R.id.Menu_Bulletin, R.id.Menu_Setting, R.id.Menu_About};
		Class<?>[] screens = {RouteActivity.class, CarManagerActivity.class, BulletinActivity.class, SettingActivity.class, AboutActivity.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Only the route screen gets the position, as "lat,lon".
			if (i == 0) assertEquals("25.0,121.5", intent.getStringExtra("myLocation"));
		}
		// Recording is started so the exit below has a recorder to release.
		BTN_Rec.performClick();
		MediaRecorder recorder = mediaRecorder;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.AskExitApp), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		// A fix after leaving is ignored: last_Location keeps latitude 25.
		MainScreen.fix(26, 121.5, 10, 0, 5);
		assertEquals(25, last_Location.getLatitude(), 0);
		MainScreen.controller.pause().stop().destroy();
		assertFalse(isRec);
	}

	static List<Integer> lats(MapView map) { // where the map's icons are
		List<Integer> lats = new ArrayList<Integer>();
		// Latitudes in child order, which is the order the icons were added.
		for (int i = 0; i < map.getChildCount(); i++) lats.add(((MapView.LayoutParams) map.getChildAt(i).getLayoutParams()).point.getLatitudeE6());
		return lats;
	}

	static CAM cam(int roadType, double lat) {
		CAM cam = new CAM();
		cam.RoadType = roadType;
		cam.Latitude = lat;
		// Longitude is the same for all, so only latitude and road type tell CAMs apart.
		cam.Longitude = 121.5;
		return cam;
	}

	static void drag(View map, int action, float x) {
		// A touch at height 100 with zero times; only the action and x change.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static int res(Drawable drawable) {
		// The drawable's resource id, so images can be compared by id.
		return shadowOf(drawable).getCreatedFromResId();
	}

	static void assertButton(int background, int image) {
		assertEquals(background, res(BTN_Rec.getBackground()));
		assertEquals(image, res(BTN_Rec.getDrawable()));
	}
}
