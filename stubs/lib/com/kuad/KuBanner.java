// Stand-in for the KuAd banner SDK (com.kuad), which no registry serves. No ad service: it shows a
// plain bar with the word "AD", and once appStart is called it reports one received banner to its
// listener on the main thread.
package com.kuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class KuBanner extends View {
	private kuADListener listener;
	private String apid;

	public KuBanner(Context context) {
		super(context);
	}

	public KuBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAPID(String apid) {
		this.apid = apid;
	}

	public void setkuADListener(kuADListener listener) {
		this.listener = listener;
	}

	public void appStart() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onRecevie(apid);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (50 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("AD", getWidth() / 2f, getHeight() * 0.68f, paint);
	}
}
