// Stand-in for the Google Maps add-on v1 (com.google.android.maps), which no registry serves.
// No tiles: it draws a plain background, then its overlays, then its child views, each child at
// the pixel of its LayoutParams' GeoPoint (Web Mercator, 256-px tiles, at the current centre and
// zoom) aligned by its Gravity alignment. Dragging a finger moves the centre with it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final float EQUATOR_METERS = 40075016.686f;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float lastX, lastY;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			double world = worldSize();
			out.x = (int) Math.round(worldX(in, world) - worldX(center, world) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in, world) - worldY(center, world) + getHeight() / 2.0);
			return out;
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize() / EQUATOR_METERS);
		}
	};

	/**
	 * Unlike the Maps add-on, whose MapView throws unless it gets an apiKey attribute and is
	 * created inside a MapActivity, this constructor reads no attributes of its own and accepts
	 * any Context.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Does nothing in this stub, whereas the add-on's MapView shows live traffic over the map when
	 * this is turned on.
	 */
	public void setTraffic(boolean on) {
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		// Any zoom is kept as given, even zero or negative, whereas the add-on's
		// MapController.setZoom clamps it to the levels the map has.
		zoom = zoomLevel;
		requestLayout();
		invalidate();
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(GeoPoint p, double world) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * world;
	}

	private static double worldY(GeoPoint p, double world) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			double world = worldSize();
			double x = worldX(center, world) - (event.getX() - lastX);
			double y = worldY(center, world) - (event.getY() - lastY);
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
			double lon = x / world * 360 - 180;
			moveTo(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), zoom);
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			projection.toPixels(lp.point, p);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = p.x, y = p.y;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL: x -= w / 2; break;
				case Gravity.RIGHT: x -= w; break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL: y -= h / 2; break;
				case Gravity.BOTTOM: y -= h; break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/** A child's place on the map: its GeoPoint and a Gravity alignment relative to that point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
