/*
 * Tests the launcher StartPage against the stub server. Each test seeds settings or table rows in
 * the database, then starts the page and reports its speech engine as ready. It waits until the
 * page opens the sign-in, which happens after settings are loaded and the CCTV and CAM tables are
 * checked against the server's versions. The first test also follows the sign-in back to the main
 * screen; the second checks that an older or failed download leaves a table unchanged.
 */
package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.dropbox.client2.android.AuthActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
	Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		// Runs once for the class, so both tests share one server.
		StubServer.start();
	}

	/** Starts the launcher and waits until its sync is done (it then opens the Dropbox sign-in). */
	private ActivityController<StartPage> start() throws Exception {
		ActivityController<StartPage> c = Robolectric.buildActivity(StartPage.class).setup();
		// mTTS is the page's own engine, and reporting SUCCESS lets its start-up continue.
		shadowOf(c.get().mTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		// Polls for up to about 10 s until the page has started its next activity.
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs whatever the page posted just after starting the sign-in.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	@Test
	public void firstStartWritesThePromptsLoadsSettingsRefreshesTablesSignsInAndOpensTheMainScreen() throws Exception {
		DBUtility db = new DBUtility(app);
		db.updateSetting("RecTime", 120000L);
		db.updateSetting("Gsensor", 8f);
		db.updateSetting("UseDropbox", true);
		db.updateSetting("UseTTS", false);
		db.updateSetting("HighWayCAM", 1500);
		db.updateSetting("RoadCAM", 300);
		db.close();
		ActivityController<StartPage> c = start();

		// Nineteen prompt files are written to the Voice folder, and StartPage.wav is not empty.
		assertEquals(19, new File(GlobalVar.get_SavePath() + "/Voice").list().length);
		assertTrue(new File(GlobalVar.get_SavePath() + "/Voice/StartPage.wav").length() > 0);
		assertEquals(120000, GlobalVar.get_RecTime());
		assertEquals(8f, GlobalVar.get_GSensor(), 0);
		assertTrue(GlobalVar.is_useDropbox());
		assertFalse(GlobalVar.is_useTTS());
		assertEquals(1500, GlobalVar.get_HighWay_Aleart_CAM());
		assertEquals(300, GlobalVar.get_Road_Aleart_CAM());
		assertTrue(ShadowToast.showedToast("更新 CCTV 資料庫中...."));
		assertTrue(ShadowToast.showedToast("更新 CAM 資料庫中...."));
		db = new DBUtility(app);
		assertEquals(5, db.getAllCCTV().size());
		assertEquals("台北市 忠孝東路 復興南路口", db.getAllCCTV().get(0).Where);
		assertEquals(5, db.getAllCAM().size()); // the last one without its two optional fields
		assertTrue(db.getAllCAM().get(0).viaduct);
		// The server's versions are stored as strings once its tables are taken.
		assertEquals("1", db.getSetting("CCTVVersion"));
		assertEquals("1", db.getSetting("CAMVersion"));
		db.close();

		Intent signIn = shadowOf(app).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
		// Running the stub AuthActivity records a token; restarting the page then makes it finish
		// and start the main screen.
		Robolectric.buildActivity(AuthActivity.class, signIn).setup();
		c.pause().stop().restart(); // back from the sign-in
		assertTrue(c.get().isFinishing());
		assertEquals(RoadEyesActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// After the return from the sign-in, the app's Dropbox helper reports being signed in.
		assertTrue(GlobalVar.DU.LogIn());
	}

	@Test
	public void tablesAreReplacedOnlyByANewerServerVersionAndAFailedDownloadKeepsTheOldTable() throws Exception {
		DBUtility db = new DBUtility(app);
		// Seeds one old CCTV row and one old CAM row, so any refresh shows up as a change in count
		// or content.
		db.insert_CCTV(0, "old", "cctv", 121, 25, "http://old", 0, 0);
		db.insert_CAM(9, "old cam", 121, 25, 50, "L", 0);
		db.updateSetting("CCTVVersion", "1"); // as the server's
		db.updateSetting("CAMVersion", "5"); // newer than the server's
		db.close();
		start();
		db = new DBUtility(app);
		assertEquals("old cctv", db.getAllCCTV().get(0).Where);
		assertEquals(1, db.getAllCCTV().size());
		assertEquals(1, db.getAllCAM().size());
		// No refresh toast was shown, so neither table was downloaded.
		assertEquals(0, ShadowToast.shownToastCount());

		// a newer CCTV list that cannot be fetched: the old table and its version stay, the CAMs still refresh
		db.updateSetting("CCTVVersion", "0");
		db.updateSetting("CAMVersion", "0");
		db.close();
		// Clearing the started activities makes the wait in start watch for this run's sign-in
		// rather than the first run's.
		shadowOf(app).clearNextStartedActivities();
		String list = GlobalVar.CCTVServer;
		// Points the CCTV list at a page the server does not have. The finally block restores it
		// because GlobalVar's field is static and other tests read it.
		GlobalVar.CCTVServer = list.replace("CCTV.aspx", "NoSuchList.aspx");
		try {
			start();
		} finally {
			GlobalVar.CCTVServer = list;
		}
		db = new DBUtility(app);
		assertEquals("old cctv", db.getAllCCTV().get(0).Where);
		// The failed download leaves the version at 0, below the server's 1.
		assertEquals("0", db.getSetting("CCTVVersion"));
		assertEquals(5, db.getAllCAM().size());
		db.updateSetting("MyName", "x"); // the database is not left locked
		db.close();
	}
}
