/*
 * Extends a KuBanner ad view so that pressing it hides a given LinearLayout container and records
 * the press in a static flag shared by all banners.
 */
package milaDex.RoadEyes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.kuad.KuBanner;

public class AdBanner extends KuBanner {

	private LinearLayout LL_Banner;
	/**
	 * Static, so isPress on any instance reports a press on any banner; nothing here resets it.
	 */
	public static boolean hasPress = false;

	public AdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AdBanner(Context context) {
		super(context);
	}

	public AdBanner(Context context, LinearLayout LL) {
		super(context);
		LL_Banner = LL;

		// A click on the container itself also counts as a press and hides it.
		LL_Banner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hasPress = true;
				LL_Banner.setVisibility(View.GONE);
				invalidate();
			}

		});
	}

	public void onClick(View v) {
		hasPress = true;
		if (LL_Banner != null)
			LL_Banner.setVisibility(View.GONE);
		invalidate();
	}

	public boolean isPress() {
		return hasPress;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// Moves go straight to the base view, so a drag neither sets the flag nor hides the
		// container.
		if (e.getAction() == MotionEvent.ACTION_MOVE)
			return super.onTouchEvent(e);

		// The press counts on touch down, before the finger lifts.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			hasPress = true;
			if (LL_Banner != null)
				LL_Banner.setVisibility(View.GONE);
			invalidate();
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			invalidate();
		}

		return super.onTouchEvent(e);
	}
}
