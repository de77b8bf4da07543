package milaDex.RoadEyes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 在 SurfaceView 上以自己的執行緒播放 MJPEG 畫面
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	public final static int SIZE_BEST_FIT = 4;	// 依畫面大小等比例縮放

	private SurfaceHolder mSurfaceHolder;
	private volatile boolean mRun = false;
	private boolean showFps = false;
	private int displayMode;
	private Paint fpsPaint;

	public MjpegView(Context context) {
		super(context);
		init();
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		fpsPaint = new Paint();
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(20);
	}

	// 畫面要畫在 canvas 上的位置
	private Rect destRect(int bmw, int bmh, int w, int h) {
		if (displayMode == SIZE_BEST_FIT) {
			float ratio = (float) bmw / bmh;
			bmw = w;
			bmh = (int) (w / ratio);
			if (bmh > h) {
				bmh = h;
				bmw = (int) (h * ratio);
			}
			int x = (w - bmw) / 2;
			int y = (h - bmh) / 2;
			return new Rect(x, y, x + bmw, y + bmh);
		}
		return new Rect(0, 0, bmw, bmh);
	}

	// 播放執行緒：讀一張畫一張，串流結束或停止時關閉串流
	class MjpegViewThread extends Thread {
		private MjpegInputStream in;

		MjpegViewThread(MjpegInputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			int frameCounter = 0;
			String fps = "";
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			try {
				while (mRun) {
					Bitmap bm = in.readMjpegFrame();
					frameCounter++;
					if (System.currentTimeMillis() - start >= 1000) {
						fps = frameCounter + " fps";
						frameCounter = 0;
						start = System.currentTimeMillis();
					}
					Canvas c = mSurfaceHolder.lockCanvas();
					if (c == null) // Surface 尚未就緒，略過這張
						continue;
					try {
						Rect destRect = destRect(bm.getWidth(), bm.getHeight(), c.getWidth(), c.getHeight());
						c.drawColor(Color.BLACK);
						c.drawBitmap(bm, null, destRect, p);
						if (showFps)
							c.drawText(fps, destRect.left + 5, destRect.top + 25, fpsPaint);
					} finally {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setSource(MjpegInputStream source) {
		mRun = true;
		new MjpegViewThread(source).start();
	}

	public void setDisplayMode(int s) {
		displayMode = s;
	}

	public void showFps(boolean b) {
		showFps = b;
	}

	// 停止播放；執行緒讀完手上這張後結束並關閉串流
	public void stopPlayback() {
		mRun = false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPlayback();
	}
}
