package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	private LinearLayout startMainScreen() {
		RoadEyesActivity activity = Robolectric.buildActivity(RoadEyesActivity.class).setup().get();
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.LL_AD);
		assertTrue(ad.getChildAt(0) instanceof AdBanner);
		assertEquals(View.VISIBLE, ad.getVisibility());
		return ad;
	}

	@Test
	public void aTapOnTheBannerHidesIt() {
		LinearLayout ad = startMainScreen();
		long now = SystemClock.uptimeMillis();
		ad.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void theBannerHidesTenMinutesAfterAnAdArrives() {
		LinearLayout ad = startMainScreen();
		shadowOf(Looper.getMainLooper()).idle(); // the banner arrives
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
		assertEquals(View.VISIBLE, ad.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, ad.getVisibility());
	}
}
