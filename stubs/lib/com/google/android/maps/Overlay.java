// Stand-in for the Google Maps add-on v1 (com.google.android.maps), which no registry serves:
// something drawn over the map; MapView calls draw twice per frame, shadow pass first.
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
