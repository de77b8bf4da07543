package milaDex.FFMpeg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordAndPlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();

	// a 320x240 camera whose preview frames are plain red NV21
	Camera redCamera(byte[] frame) {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(320, 240);
		camera.setParameters(params);
		Arrays.fill(frame, 0, 320 * 240, (byte) 76);
		for (int i = 320 * 240; i < frame.length; i += 2) {
			frame[i] = (byte) 255; // V
			frame[i + 1] = (byte) 85; // U
		}
		return camera;
	}

	static boolean isRed(int c) {
		return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
	}

	// Robolectric's own holder gives no canvas and no surface, so the player's view draws into a bitmap
	SurfaceView screen(final Bitmap shown) {
		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { SurfaceHolder.class }, (proxy, m, args) -> m.getName().equals("lockCanvas")
						? new Canvas(shown) : m.getName().equals("getSurface") ? new Surface() : null);
		SurfaceView view = new SurfaceView(context) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		view.layout(0, 0, shown.getWidth(), shown.getHeight());
		return view;
	}

	@Test
	public void recordedPreviewPlaysBackAtItsSize() throws Exception {
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Camera camera = redCamera(frame);
		FFMpegEncoder encoder = new FFMpegEncoder(camera, new SurfaceView(context));
		File clip = new File(tmp.getRoot(), "rec.mp4");
		encoder.StartRec(clip.getPath());
		for (int i = 0; i < 10; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
		}
		encoder.StopRec();

		final List<String> events = new ArrayList<String>();
		FFMpegPlayer player = new FFMpegPlayer(context);
		player.setSurfaceView(screen(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		player.setOnPlayedListener(new FFMpegPlayer.OnPlayedListener() {
			public void OnFFmpegPrepared(FFMpegPlayer p) { events.add("Prepared"); }
			public void OnFFmpegPrepare(FFMpegPlayer p) { events.add("Prepare"); }
			public void OnFFmpegPlayed(FFMpegPlayer p) { events.add("Played"); }
			public void OnFFmpegStop(FFMpegPlayer p) { events.add("Stop"); }
			public void OnFFmpegDecodeError(FFMpegPlayer p, int e) { events.add("Error" + e); }
			public void OnFFmpegFoundVoice(FFMpegPlayer p) { events.add("Voice"); }
		});
		player.playURL(clip.getPath());
		// the end of the clip stops the player
		for (int i = 0; i < 500 && player.isPlaying(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// a Prepared handled after the first frame makes the next frame report Played again
		assertEquals("[Prepare, Prepared, Played, Stop]", new ArrayList<String>(new LinkedHashSet<String>(events)).toString());

		Bitmap last = player.getBitmap();
		assertEquals(320, last.getWidth());
		assertEquals(240, last.getHeight());
		assertTrue(isRed(last.getPixel(160, 200)));
		// the date stamp's black text in the top left corner
		int dark = 0;
		for (int x = 6; x < 120; x++) {
			for (int y = 5; y < 19; y++) {
				dark += Color.red(last.getPixel(x, y)) < 100 ? 1 : 0;
			}
		}
		assertTrue("dark pixels " + dark, dark > 50);
	}

	@Test
	public void recoderGivesThePreviewFrame() throws Exception {
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Camera camera = redCamera(frame);
		Recoder recoder = new Recoder(context, camera, new SurfaceView(context));
		recoder.StartRec(new File(tmp.getRoot(), "rec.mp4").getPath());
		shadowOf(camera).invokePreviewCallback(frame);
		Bitmap picture = recoder.GetPicture();
		assertEquals(320, picture.getWidth());
		assertTrue(isRed(picture.getPixel(10, 10)));
	}
}
