// Stand-in for the Google Maps add-on v1 (com.google.android.maps), which no registry serves:
// turns points and distances into the MapView's pixels at its current centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	float metersToEquatorPixels(float meters);
}
