/*
 * Tests the main screen's server-backed features with StubServer, the main looper and the
 * activity's worker pool. bulletins copies the server's data files once before the class, adds a
 * bulletin list and points the stub.data property at the copy; freshProcess resets the activity's
 * static fields before each test and counts every sound handed to the media player. start()
 * launches through MainScreen and keeps the speech shadow; drive() sends a fix, waits until the
 * three pool threads are free and runs the main looper so results reach the views. until() polls
 * for work that ends on other threads or on the server.
 */
package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The main screen's warnings, CCTV, report, start-up prompts and fleet, driven through MainScreen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServerTest {
	RoadEyesActivity activity;
	ShadowTextToSpeech tts;
	/**
	 * Raised by the media info provider for each sound the player is given.
	 */
	int sounds;

	@BeforeClass
	public static void bulletins() throws Exception {
		// the stand-in's data with bulletins for other app versions too
		File data = Files.createTempDirectory("data").toFile();
		for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		// A header line and four rows of id, text, min and max; at start-up only rows 1 and 3 are
		// expected, and row 4 has a min that is not a number.
		Files.write(new File(data, "bulletin.txt").toPath(), ("; id,text,min,max\n1,給所有版本,5,0\n2,給第2到9版,2,9\n"
				+ "3,給第1版,1,1\n4,格式錯誤,x,1\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("stub.data", data.getPath());
	}

	@Before
	public void freshProcess() {
		// what a new app process starts with
		RoadEyesActivity.last_Location = null;
		// Static fields keep their values across tests, so each is reset here.
		RoadEyesActivity.RoadType = 0;
		RoadEyesActivity.lastBitmap = null;
		GlobalVar.set_useCarManager(false);
		// the device plays any sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> { sounds++; return new ShadowMediaPlayer.MediaInfo(60000, 0); });
	}

	void start() {
		activity = MainScreen.start();
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
	}

	void drive(double lat, double lon, float bearing) throws InterruptedException {
		RoadEyesActivity.runCheck = 0; // every check runs on this fix
		MainScreen.fix(lat, lon, 10, bearing, 10);
		// the checks run on the screen's three pool threads: all three free means all are done
		CountDownLatch free = new CountDownLatch(3);
		// Each task counts down and then waits for the others, so the latch reaches zero only when
		// three tasks run at once, that is, when every pool thread has finished what it had queued
		// before; with fewer than three threads the await below would never return.
		for (int i = 0; i < 3; i++) activity.pool.execute(() -> { free.countDown(); try { free.await(); } catch (InterruptedException e) {} });
		free.await();
		// Runs what the checks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> spokenSince(int n) {
		List<String> s = tts.getSpokenTextList();
		// A copy from index n on, so later speech does not change the list.
		return new ArrayList<String>(s.subList(n, s.size()));
	}

	String said() {
		return tts.getLastSpokenText();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, ten seconds in all, running the main looper in each, then
		// asserts the condition.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static List<View> onMap(double lat, double lon) {
		List<View> at = new ArrayList<View>();
		for (int i = 0; i < RoadEyesActivity.mapView1.getChildCount(); i++) {
			View v = RoadEyesActivity.mapView1.getChildAt(i);
			GeoPoint p = ((MapView.LayoutParams) v.getLayoutParams()).point;
			// A view matches only at the exact microdegree point after the int cast.
			if (p.getLatitudeE6() == (int) (lat * 1E6) && p.getLongitudeE6() == (int) (lon * 1E6)) at.add(v);
		}
		return at;
	}

	// the name on a fleet member's marker at a point
	static String named(double lat, double lon) {
		for (View v : onMap(lat, lon))
			if (v instanceof LinearLayout) return ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString();
		return null;
	}

	static byte[] get(String url) throws Exception {
		return GlobalVar.httpGetStream(url).readAllBytes();
	}

	@Test
	public void aSpeedCameraAheadBlinksSoundsAndSpeaksItsLimitUntilPassed() throws Exception {
		DBUtility db = new DBUtility(RuntimeEnvironment.getApplication());
		// Camera 11 at 25.0400, 121.5300 with a limit of 105; camera 12 at 25.0500, 121.5600 with
		// a limit of 70.
		db.insert_CAM(11, "高架", 121.5300, 25.0400, 105, "H", 0);
		db.insert_CAM(12, "平面", 121.5600, 25.0500, 70, "L", 0);
		db.close();
		start();
		int n = tts.getSpokenTextList().size(), s = sounds;
		drive(25.0385, 121.5300, 0); // 167 m short of the viaduct camera, heading for it
		assertEquals(View.VISIBLE, RoadEyesActivity.IV_Cam.getVisibility());
		assertEquals(s + 1, sounds);
		// The limit 105 is spoken as "1百零5".
		assertEquals(Arrays.asList(activity.getString(R.string.Spk_CAM2), "，限速1百零5公里。"), spokenSince(n));
		n = tts.getSpokenTextList().size();
		drive(25.0500, 121.5580, 90); // 200 m short of the other
		idleFor(1000); // its first blink
		// The limit 70 is spoken as "7拾".
		assertEquals(Arrays.asList(activity.getString(R.string.Spk_CAM), "，限速7拾公里。"), spokenSince(n));
		n = tts.getSpokenTextList().size();
		drive(25.0500, 121.5580, 270); // turned away: none ahead
		// Six half-second steps, three seconds in all, in which the icon never shows again and
		// nothing more is said.
		for (int i = 0; i < 6; i++) {
			idleFor(500);
			assertEquals(View.INVISIBLE, RoadEyesActivity.IV_Cam.getVisibility());
		}
		assertEquals(n, tts.getSpokenTextList().size());
	}

	@Test
	public void theAccidentOrRoadEventAheadIsAnnouncedAndTheListsRefetched() throws Exception {
		start();
		until(() -> !onMap(25.0460, 121.5300).isEmpty()); // fetched at start: accident 1 on the map

		int n = tts.getSpokenTextList().size(), s = sounds;
		drive(25.0420, 121.5300, 0); // 444 m short of accident 1
		assertEquals(View.VISIBLE, RoadEyesActivity.IV_Accident.getVisibility());
		assertEquals(Arrays.asList(activity.getString(R.string.Spk_Accident)), spokenSince(n));
		assertEquals(s + 1, sounds);
		// its picture, for the accident panel
		until(() -> RoadEyesActivity.lastBitmap != null);
		assertTrue(RoadEyesActivity.lastAccidentUrl.endsWith("/RoadEyes/Report/1.jpg"));
		// The accident picture, fetched on another thread, is 320 px wide.
		assertEquals(320, RoadEyesActivity.lastBitmap.getWidth());

		turnAway(25.0420, 121.5300, 180);
		n = tts.getSpokenTextList().size();
		drive(25.0530, 121.5360, 200); // 538 m short of the roadworks, accident 1 out of range
		assertEquals(View.VISIBLE, RoadEyesActivity.IV_Accident.getVisibility());
		assertEquals(Arrays.asList(activity.getString(R.string.Spk_Working)), spokenSince(n));
		turnAway(25.0530, 121.5360, 20);

		// fetched again every five minutes
		RoadEyesActivity.accidents.clear();
		// Five minutes are 300000 ms.
		idleFor(300000);
		until(() -> !RoadEyesActivity.accidents.isEmpty());
	}

	// nothing ahead any more: nothing more is shown, sounded or said
	void turnAway(double lat, double lon, float bearing) throws InterruptedException {
		int n = tts.getSpokenTextList().size(), s = sounds;
		drive(lat, lon, bearing);
		// Three seconds pass so any late blink, sound or speech would show up.
		idleFor(3000);
		assertEquals(View.INVISIBLE, RoadEyesActivity.IV_Accident.getVisibility());
		assertEquals(n, tts.getSpokenTextList().size());
		assertEquals(s, sounds);
	}

	@Test
	@Config(shadows = MjpegScreen.class)
	public void theCctvButtonShowsTheCameraAheadAndCountsTaipeiViews() throws Exception {
		DBUtility db = new DBUtility(RuntimeEnvironment.getApplication());
		db.insert_CCTV(0, "台北市", "忠孝東路 復興南路口", 121.5437, 25.0415, "http://cctv.example/cctv/1.mjpg", 90, 0);
		db.insert_CCTV(2, "國道1號", "五股 33K 北向", 121.4481, 25.0829, "http://localhost/cctv/stream.mp4", 0, 1);
		db.close();
		StubServer.start();
		// The counter read before the test, so only this test's views are counted.
		int views = Integer.parseInt(new String(get(GlobalVar.TaipeiCounterServer)));
		start();
		RoadEyesActivity.BTN_Cctv.performClick(); // no camera chosen yet: its request fails
		until(() -> RoadEyesActivity.httpclient != null);
		Thread.sleep(200); // before the next fix chooses one
		drive(25.0415, 121.5400, 90); // 375 m short of the Taipei camera
		// More than two frames posted by the MJPEG view means the Taipei stream played.
		until(() -> MjpegScreen.posts > 2);
		// The counter rose by two during the test.
		assertEquals(views + 2, Integer.parseInt(new String(get(GlobalVar.TaipeiCounterServer))));
		// northbound on the freeway the stream camera ahead takes its place
		RoadEyesActivity.BTN_North.performClick();
		drive(25.0760, 121.4481, 0); // 767 m short of it
		Thread.sleep(500); // the MJPEG view's last frame
		int posts = MjpegScreen.posts;
		assertEquals(View.VISIBLE, RoadEyesActivity.SV2.getVisibility());
		until(() -> RoadEyesActivity.FFMP.getBitmap() != null);
		// No frame was posted since the stream camera took over, so the MJPEG view stopped.
		assertEquals(posts, MjpegScreen.posts);
		RoadEyesActivity.BTN_Cctv.performClick();
		// A second click turns the CCTV off and stops the player.
		assertFalse(RoadEyesActivity.FFMP.isPlaying());
	}

	/** The camera's part of a report: a picture, where ShadowCamera gives an empty one. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A 640x480 bitmap saved as a JPEG at quality 90 and handed straight to the jpeg
			// callback; shutter and raw are not called.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	@Config(shadows = PictureCamera.class)
	public void aReportSendsPictureAndPositionUnlessCancelledOrWithoutAFix() throws Exception {
		new File(GlobalVar.get_SavePath()).mkdirs(); // StartPage made it
		start();
		RoadEyesActivity.BTN_Report.performClick(); // no fix yet
		assertEquals(activity.getString(R.string.Spk_Report), said());
		// Five seconds with no fix ends the report as failed, and the button shows again.
		idleFor(5000);
		assertEquals(activity.getString(R.string.Spk_ReportFail), said());
		assertEquals(View.VISIBLE, RoadEyesActivity.BTN_Report.getVisibility());

		drive(25.0600, 121.5000, 45);
		// Accident list lines before the report, to show that a cancelled report adds none.
		int listed = new String(get(GlobalVar.AccidentServer1)).split("\n").length;
		RoadEyesActivity.BTN_Report.performClick();
		// The positive button cancels the report.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals(activity.getString(R.string.Spk_ReportCancel), said());
		// Six seconds later the speech is still the cancel and the list has not grown.
		idleFor(6000);
		assertEquals(activity.getString(R.string.Spk_ReportCancel), said());
		assertEquals(listed, new String(get(GlobalVar.AccidentServer1)).split("\n").length);

		RoadEyesActivity.BTN_Report.performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The button hides while a report is under way.
		assertEquals(View.INVISIBLE, RoadEyesActivity.BTN_Report.getVisibility());
		// With the offer left unanswered, the dialog closes itself after five seconds and the
		// report is sent.
		idleFor(5000);
		assertFalse(offer.isShowing());
		// Two views at the point: the own-position marker and the report's icon.
		until(() -> onMap(25.0600, 121.5000).size() == 2); // the report's icon under the car
		until(() -> activity.getString(R.string.Spk_ReportFinish).equals(said()));
		assertEquals(View.VISIBLE, RoadEyesActivity.BTN_Report.getVisibility());
		Accident report = null;
		for (Accident acc : RoadEyesActivity.accidents) if (acc.Latitude == 25.06 && acc.Longitude == 121.5) report = acc;
		// The picture on the server must match the Report.jpg saved on the device, byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(GlobalVar.get_SavePath(), "Report.jpg").toPath()),
				get("https://app.example:450/RoadEyes/Report/" + report.Pic));
	}

	@Test
	@Config(shadows = PictureCamera.class)
	public void aFailedReportUploadIsAnnouncedAndTheButtonComesBack() throws Exception {
		new File(GlobalVar.get_SavePath()).mkdirs();
		start();
		drive(25.0600, 121.5000, 45);
		String server = GlobalVar.ReportServer;
		GlobalVar.ReportServer = server.replace("Report.aspx", "NoSuchPage.aspx"); // answers 404
		RoadEyesActivity.BTN_Report.performClick();
		idleFor(5000);
		until(() -> activity.getString(R.string.Spk_ReportFail).equals(said()));
		shadowOf(Looper.getMainLooper()).idle(); // the button's message is sent just before the speech
		// ReportServer is static, so it is set back before the asserts can fail.
		GlobalVar.ReportServer = server;
		assertEquals(View.VISIBLE, RoadEyesActivity.BTN_Report.getVisibility());
		assertFalse(RoadEyesActivity.startReport); // a new report can start
	}

	@Test
	public void atStartBulletinsForThisVersionGpsOffPromptSpeechDataCheckAndPromptFiles() throws Exception {
		File voice = new File(GlobalVar.get_SavePath(), "Voice");
		voice.mkdirs();
		new File(voice, "StartPage.wav").createNewFile(); // StartPage wrote these
		new File(voice, "Cam.wav").createNewFile();
		StubServer.start();
		shadowOf(MainScreen.gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Built directly, not through MainScreen.start(), which would switch GPS on.
		activity = Robolectric.buildActivity(RoadEyesActivity.class).setup().get();
		AlertDialog bulletin = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		// Rows are numbered by position, not by id: row 3 is shown as 2.
		assertEquals("1.給所有版本\n2.給第1版", shadowOf(bulletin).getMessage().toString());

		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.GPSnotOpen), shadowOf(gps).getTitle().toString());
		assertEquals(activity.getString(R.string.SettingGPS), shadowOf(gps).getMessage().toString());
		Intent check = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// A passed data check starts nothing; a failed one starts the data install.
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		String welcome = "歡迎使用" + activity.getString(R.string.app_name) + "，開車時請勿操作手機。";
		// The engine's map of texts to sound files: each prompt file found in Voice is tied to its
		// text.
		Map<CharSequence, Uri> files = ReflectionHelpers.getField(engine, "mUtterances");
		assertEquals(2, files.size());
		assertEquals(Uri.parse(voice + "/StartPage.wav"), files.get(welcome));
		assertEquals(Uri.parse(voice + "/Cam.wav"), files.get(activity.getString(R.string.Spk_CAM)));
		assertEquals(welcome, shadowOf(engine).getLastSpokenText());
	}

	@Test
	public void theFleetGetsOurPositionAndIsDrawnWithNames() throws Exception {
		GlobalVar.set_useCarManager(true);
		GlobalVar.set_MemberID("1001");
		GlobalVar.set_CurrentCade("C01");
		start();
		// getCPU's value, decoded, is the device name the server knows for member 1001.
		String me = URLDecoder.decode((String) ReflectionHelpers.callInstanceMethod(activity, "getCPU"), "UTF-8");
		// Member 1001 is this device, and member 1002 is at 25.0478, 121.5170; both belong to
		// fleet C01.
		StubServer.loadFleets("M,1001," + me + ",阿明\nM,1002,Acme-Phone2-x,小華,121.5170,25.0478,35.5,90\n"
				+ "F,C01,1001,阿明車隊,2025/12/31,3\nJ,C01,1002,1\n");
		until(() -> !onMap(25.0460, 121.5300).isEmpty()); // the accidents are drawn
		drive(25.0330, 121.5650, 90);
		// Ten seconds pass so the fleet positions are fetched and drawn.
		idleFor(10000);
		until(() -> "阿明".equals(named(25.0330, 121.5650)) && "小華".equals(named(25.0478, 121.5170)));
	}
}
