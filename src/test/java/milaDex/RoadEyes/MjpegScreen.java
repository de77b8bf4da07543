package milaDex.RoadEyes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView holder never gives a canvas, so an MjpegView draws nothing. With
 * {@code @Config(shadows = MjpegScreen.class)} and {@code @GraphicsMode(NATIVE)} every MjpegView's
 * holder draws into {@link #shown} (320x240) and counts each posted frame in {@link #posts};
 * other SurfaceViews keep Robolectric's holder.
 */
@Implements(SurfaceView.class)
public class MjpegScreen extends ShadowSurfaceView {
	public static final Bitmap shown = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
	public static volatile int posts;
	@RealObject SurfaceView real;
	final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return new Canvas(shown);
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			posts++;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return real instanceof MjpegView ? holder : super.getHolder();
	}
}
