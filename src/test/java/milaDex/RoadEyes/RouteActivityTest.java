/*
 * Drives RouteActivity the way the main screen opens it. A stub server answers the route plans,
 * GlobalVar holds a TextToSpeech whose spoken text is read back, and the start position arrives as
 * the "myLocation" extra. Helpers feed speech-recognition results to the microphone buttons, and
 * plan taps start and pumps the main looper until the wait dialog closes. The tests then check the
 * toast, the spoken text, the fields, GlobalVar's end position and route paths, and whether the
 * screen finishes.
 */
package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {
	RouteActivity screen;

	@Before
	public void openFromTheMainScreen() {
		StubServer.start();
		GlobalVar.set_TTS(new TextToSpeech(RuntimeEnvironment.getApplication(), null)); // as the main screen does
		GlobalVar.set_EndPosition("西門町");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class);
		intent.putExtra("myLocation", "25.0478,121.5170"); // as the main screen's route menu passes it
		screen = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
	}

	/**
	 * Clicks a microphone button and takes the recognizer intent that the activity started for a
	 * result. It then hands back the given phrases as EXTRA_RESULTS; the test below expects the
	 * first phrase to land in the field.
	 */
	private void say(int button, String... heard) {
		screen.findViewById(button).performClick();
		ShadowActivity s = shadowOf(screen);
		Intent asked = s.getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(heard)));
		s.receiveResult(asked, RouteActivity.RESULT_OK, result);
	}

	private String field(int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** Taps start: the wait dialog shows while the plan is fetched off the main thread, then closes. */
	private void plan() throws Exception {
		screen.findViewById(R.id.BTN_Start).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Polls up to 100 times at 100 ms (about 10 s). Each pass idles the main looper so the
		// result posted back from the background fetch can run and close the dialog.
		for (int i = 0; i < 100 && wait.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(wait.isShowing());
	}

	private String spoken() {
		return shadowOf(GlobalVar.get_TTS()).getLastSpokenText();
	}

	@Test
	public void aSpokenDestinationIsPlannedSpokenShownAndDrawnAndTheScreenCloses() throws Exception {
		assertEquals("25.0478,121.5170", field(R.id.ET_StartPos));
		assertEquals("西門町", field(R.id.ET_EndPos));
		say(R.id.IB_EndPos, "台北101", "台北");
		assertEquals("台北101", field(R.id.ET_EndPos));

		plan();
		String shown = ShadowToast.getTextOfLatestToast();
		// The pattern allows any minutes and any metres but requires 5 km, which matches the stub
		// server's reply for this route.
		assertTrue(shown, shown.matches("行車時間約 \\d+ 分鐘\n距離約 5 公里 \\d+ 公尺"));
		// The spoken sentence is a fixed prefix followed by the toast text, with the toast's line
		// break turned into a comma.
		assertEquals("路徑規劃完成，" + shown.replace("\n", "，"), spoken());
		assertTrue(screen.isFinishing());
		assertEquals("台北101", GlobalVar.get_EndPosition());
		// The first of the three paths starts at the latitude passed in as myLocation, 25.0478.
		assertEquals(3, GlobalVar.get_RoutePaths().size()); // what the main screen's map draws
		assertEquals(25.0478, GlobalVar.get_RoutePaths().get(0).fromLatitude, 1e-4);
	}

	@Test
	public void aFailedPlanSaysSoAndKeepsTheFields() throws Exception {
		say(R.id.IB_StartPos, "台北車站");
		assertEquals("台北車站", field(R.id.ET_StartPos));
		((EditText) screen.findViewById(R.id.ET_EndPos)).setText("NoSuchPlaceAnywhere");
		plan();
		assertEquals("規劃錯誤", ShadowToast.getTextOfLatestToast());
		assertEquals("路徑規劃錯誤", spoken());
		assertFalse(screen.isFinishing());
		assertEquals("台北車站", field(R.id.ET_StartPos));
		assertEquals("NoSuchPlaceAnywhere", field(R.id.ET_EndPos));
		// The failed plan leaves GlobalVar's end position at the value set in setup.
		assertEquals("西門町", GlobalVar.get_EndPosition());
	}
}
