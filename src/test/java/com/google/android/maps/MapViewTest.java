package com.google.android.maps;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	@Test
	public void theCentreIsInTheMiddleAndEastIsToTheRight() {
		MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
		GeoPoint taipei = new GeoPoint(25047800, 121517000);
		map.getController().setCenter(taipei);
		map.getController().setZoom(18);
		View marker = new View(RuntimeEnvironment.getApplication());
		marker.setMinimumWidth(20);
		marker.setMinimumHeight(10);
		map.addView(marker, new MapView.LayoutParams(-2, -2, taipei, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		map.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		map.layout(0, 0, 200, 100);

		Point p = map.getProjection().toPixels(taipei, null);
		assertEquals(100, p.x);
		assertEquals(50, p.y);
		p = map.getProjection().toPixels(new GeoPoint(25047800, 121518000), null);
		assertTrue(p.x > 100);
		assertEquals(50, p.y);
		// standing on its point, centred above it
		assertEquals(90, marker.getLeft());
		assertEquals(50, marker.getBottom());
	}
}
