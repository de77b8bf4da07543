/*
 * Checks that SettingActivity shows the defaults and writes each control change into GlobalVar at
 * once. It also checks that the activity saves to the database when it stops. After GlobalVar is
 * reset to defaults, the test runs the launcher and the main screen so they load the saved values,
 * reopens the screen, and expects every changed control to show the saved value.
 */
package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<SettingActivity> screen;

	private SettingActivity open() {
		screen = Robolectric.buildActivity(SettingActivity.class).setup();
		// Idling lets listeners posted during setup run before the controls are read.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	private Object selected(int spinner) {
		return ((Spinner) screen.get().findViewById(spinner)).getSelectedItem();
	}

	private void choose(int spinner, int position) {
		((Spinner) screen.get().findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean checked(int box) {
		return ((CheckBox) screen.get().findViewById(box)).isChecked();
	}

	@Test
	public void changesAreSavedOnLeavingAndShownAfterTheNextStart() throws Exception {
		String path = GlobalVar.get_SavePath();
		SettingActivity s = open(); // the defaults
		// The recording-time bar stores minutes minus one: progress 4 shows 5 minutes, and
		// progress 9 below shows 10 minutes and gives 600000 ms.
		assertEquals(4, s.SB_RecTime.getProgress()); // 5 minutes
		// Progress 3 corresponds to a G-sensor value of 16, and progress 5 below gives 12.
		assertEquals(3, s.SB_Gsensor.getProgress()); // 16
		assertFalse(checked(R.id.CB_Dropbox));
		assertTrue(checked(R.id.CB_TTS));
		assertEquals("1000", selected(R.id.SPN_HighWayCAM));
		assertEquals("500", selected(R.id.SPN_RoadCCTV));
		assertEquals(path, s.ET_SavePath.getText().toString());

		s.SB_RecTime.setProgress(9);
		assertEquals("每段錄影長度（分鐘） : 10", ((TextView) s.findViewById(R.id.TV_RecTime)).getText().toString());
		s.SB_Gsensor.setProgress(5);
		// A click toggles each box, flipping the defaults: Dropbox, CarManager and RecycleREC
		// become checked and TTS becomes unchecked.
		for (int box : new int[] { R.id.CB_Dropbox, R.id.CB_TTS, R.id.CB_CarManager, R.id.CB_RecycleREC })
			s.findViewById(box).performClick();
		// choose idles the looper so the spinner's selection listener runs. Position 3 of the
		// highway camera list gives 2000, as the assertions below show.
		choose(R.id.SPN_HighWayCAM, 3);
		choose(R.id.SPN_RoadCAM, 0);
		choose(R.id.SPN_HighWayCCTV, 2);
		choose(R.id.SPN_RoadCCTV, 3);
		choose(R.id.SPN_HighWayAccident, 3);
		choose(R.id.SPN_RoadAccident, 1);
		choose(R.id.SPN_VideoQuality, 2);
		((EditText) s.findViewById(R.id.ET_SavePath)).setText(path + "2");
		assertEquals(600000, GlobalVar.get_RecTime());
		assertEquals(12f, GlobalVar.get_GSensor(), 0);
		assertEquals(2000, GlobalVar.get_HighWay_Aleart_CAM());
		screen.pause().stop(); // leaving saves

		// the next start: a fresh process has the defaults, the launcher (offline) and the main screen load the rest
		GlobalVar.set_RecTime(300000);
		GlobalVar.set_GSensor(16);
		GlobalVar.set_useDropbox(false);
		GlobalVar.set_useTTS(true);
		GlobalVar.set_useCarManager(false);
		GlobalVar.set_RecycleREC(false);
		GlobalVar.set_HighWay_Aleart_CAM(1000);
		GlobalVar.set_Road_Aleart_CAM(500);
		GlobalVar.set_HighWay_Aleart_CCTV(1000);
		GlobalVar.set_Road_Aleart_CCTV(500);
		GlobalVar.set_HighWay_Aleart_Accident(1000);
		GlobalVar.set_Road_Aleart_Accident(500);
		GlobalVar.set_VideoQuality(0);
		GlobalVar.set_SavePath(path);
		// With no active network the launcher skips the table download but still reads the
		// settings before starting the sign-in activity, which the loop below waits for.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(StartPage.class).setup();
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++)
			Thread.sleep(100); // until the settings are read and the sign-in starts
		Robolectric.buildActivity(RoadEyesActivity.class).setup();

		s = open();
		assertEquals(9, s.SB_RecTime.getProgress());
		assertEquals(5, s.SB_Gsensor.getProgress());
		assertTrue(checked(R.id.CB_Dropbox));
		assertFalse(checked(R.id.CB_TTS));
		assertTrue(checked(R.id.CB_CarManager));
		assertTrue(checked(R.id.CB_RecycleREC));
		assertEquals("2000", selected(R.id.SPN_HighWayCAM));
		assertEquals("200", selected(R.id.SPN_RoadCAM));
		assertEquals("2000", selected(R.id.SPN_HighWayCCTV));
		assertEquals("1000", selected(R.id.SPN_RoadCCTV));
		assertEquals("3000", selected(R.id.SPN_HighWayAccident));
		assertEquals("300", selected(R.id.SPN_RoadAccident));
		assertEquals(2, ((Spinner) s.findViewById(R.id.SPN_VideoQuality)).getSelectedItemPosition());
		assertEquals(path + "2", s.ET_SavePath.getText().toString());

		// Saving a second time must update rather than add rows, so exactly one RecTime row
		// remains, holding 600000.
		screen.pause().stop(); // saved again: still one row a setting
		DBUtility db = new DBUtility(app);
		assertEquals(1, db.find_Setting("Setting = 'RecTime'").getCount());
		assertEquals("600000", db.getSetting("RecTime"));
		db.close();
	}
}
