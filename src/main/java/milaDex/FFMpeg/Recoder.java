/*
 * Turns camera preview frames into a packed YUV array with a timestamp drawn on them, and records
 * microphone audio on a separate thread. StartRec installs the preview callback, starts the
 * preview and sets Recording, which the RecordThread loop reads. Each NV21 frame is compressed to
 * JPEG and decoded into bm, copied with the overlay into bm1, converted to three bytes per pixel,
 * and then LoadLib is called. A camera must be set, through a constructor or SetCamera, before
 * StartRec, SetSurfaceView or SetParamters are called.
 */
package milaDex.FFMpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Recoder {

	Context context;
	SurfaceView mSV;
	Camera camera;
	Bitmap bm = null;
	Bitmap bm1 = null;
	Location location = null;
	String FileName = null;
	boolean Recording = false;
	/**
	 * Static, so every Recoder shares one recorder; RecordThread creates it and releases it when
	 * it finishes.
	 */
	static AudioRecord audioRecord;
	int recBufSize;
	static final int frequency = 8000;
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * LoadLib tries to load the library only while this flag is false.
	 */
	static boolean isLibReaded = false;

	public Recoder(Context context) {
		this.context = context;
	}

	public Recoder(Context context, Camera camera) {
		this.context = context;
		this.camera = camera;
	}

	public Recoder(Context context, Camera camera, SurfaceView surfaceView)
			throws IOException {
		this.context = context;
		this.camera = camera;
		this.mSV = surfaceView;
		// Needs a non-null camera; an IOException from binding the holder is passed on to the
		// caller.
		this.camera.setPreviewDisplay(mSV.getHolder());
	}

	private void LoadLib() {
		if (!isLibReaded){
			try{
				// A load failure is only logged, so the preview callback keeps running afterwards.
				System.loadLibrary("FFMpegEncoder");
			}catch(UnsatisfiedLinkError e){
				Log.e("Load library error",e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Its body comes from the native library, so it can only be called once that library has
	 * loaded.
	 */
	private static native boolean openFile(String fileName);

	class RecordThread extends Thread {

		@Override
		public void run() {
			try{
				// Gets the smallest buffer for 8000 Hz mono 16-bit input; the recorder is created
				// with exactly this size.
				recBufSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						frequency, channelConfiguration, audioEncoding,
						recBufSize);
				audioRecord.startRecording();
				int frame_size = 1024;
				byte[] buffer = new byte[frame_size];
				// Each pass reads up to 1024 bytes (512 samples) into the same buffer, overwriting
				// the last chunk; the loop ends only when Recording turns false.
				while(Recording){
					audioRecord.read(buffer, 0, frame_size);
				}
				audioRecord.stop();
				audioRecord.release();
			}catch(Exception e){
				e.printStackTrace();
				// release also stops a recorder that started
				if (audioRecord != null)
					audioRecord.release();
			}
		}

	}

	private Camera.PreviewCallback PCB = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			if (data != null) {
				Camera.Parameters parameters = camera.getParameters();
				// Read on every frame, because the preview format can change between frames.
				int imageFormat = parameters.getPreviewFormat();
				Log.i("map", "Image Format: " + imageFormat);
				Log.i("CameraPreviewCallback", "data length:" + data.length);
				if (imageFormat == ImageFormat.NV21) {
					int w = parameters.getPreviewSize().width;
					int h = parameters.getPreviewSize().height;
					Rect rect = new Rect(0, 0, w, h);
					YuvImage img = new YuvImage(data, ImageFormat.NV21, w, h,
							null);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The frame goes through JPEG at quality 100 to become a Bitmap; if
					// compression fails, or the format is not NV21, bm keeps the previous frame.
					if (img.compressToJpeg(rect, 100, baos)) {
						bm = BitmapFactory.decodeByteArray(baos.toByteArray(),
								0, baos.size());
					}
				}

				// no frame decoded yet
				if (bm == null)
					return;

				// Drawing on an RGB_565 copy leaves bm, which GetPicture returns, without the
				// overlay.
				bm1 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
						Bitmap.Config.RGB_565);
				Canvas cv = new Canvas(bm1);
				cv.drawBitmap(bm, 0, 0, null);
				// timestamp overlay
				Paint p = new Paint();
				p.setTextSize(15);
				p.setColor(Color.BLACK);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String dateText = sdf.format(System.currentTimeMillis());
				float len = p.measureText(dateText);
				Paint p2 = new Paint();
				p2.setARGB(50, 50, 50, 50);
				// Translucent box (alpha 50) behind the text. At text size 15 it spans y from 5 to
				// 19 and x from 5 to len + 7, one pixel past the text's end at len + 6.
				cv.drawRect(5, 5, len + 7, (int) (p.getTextSize() + 2) + 2, p2);
				// The baseline at y 14 keeps the text inside the box.
				cv.drawText(dateText, 6, 14, p);
				cv.save(Canvas.ALL_SAVE_FLAG);
				cv.restore();
				// The pixels fill row by row with a stride equal to the width, so pixel i lands at
				// yuv index 3i; a 640x480 frame gives 921600 bytes.
				int argb[] = new int[bm1.getWidth() * bm1.getHeight()];
				bm1.getPixels(argb, 0, bm1.getWidth(), 0, 0, bm1.getWidth(),
						bm1.getHeight());
				// RGBToYUV Color Convert
				byte[] yuv = new byte[bm1.getWidth() * bm1.getHeight() * 3];
				for (int i = 0; i < argb.length; i++) {
					// RGB to YUV, three bytes per pixel
					yuv[i * 3] = convertRGB2YUV(argb[i])[0];
					yuv[i * 3 + 1] = convertRGB2YUV(argb[i])[1];
					yuv[i * 3 + 2] = convertRGB2YUV(argb[i])[2];
				}

				// Runs once per frame, after the conversion.
				LoadLib();
			}
		}
	};
	
	/**
	 * RGB2YUV
	 */
	private byte[] convertRGB2YUV(int color) {
		// setRGB2YUV fills a 4x5 matrix whose first three entries of rows 0, 1 and 2 (indices 0-2,
		// 5-7, 10-12) weight Y, U and V. U and V are signed, so 127 is added. For white
		// (255,255,255), Y rounds to 255, stored as byte -1, and U and V both come out at 127.
		ColorMatrix cm = new ColorMatrix();
		cm.setRGB2YUV();
		float[] yuvArray = cm.getArray();
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		byte[] result = new byte[3];
		int Y = floatToByte(yuvArray[0] * red + yuvArray[1] * green
				+ yuvArray[2] * blue);
		int U = floatToByte(yuvArray[5] * red + yuvArray[6] * green
				+ yuvArray[7] * blue) + 127;
		int V = floatToByte(yuvArray[10] * red + yuvArray[11] * green
				+ yuvArray[12] * blue) + 127;
		result[0] = (byte) Y;
		result[1] = (byte) U;
		result[2] = (byte) V;
		return result;
	}

	private int floatToByte(float x) {
		return Math.round(x);
	}

	public void StartRec(String FileName) throws Exception {
		// The callback is set before the preview starts, so the first frames reach it; StartRec
		// does not start a RecordThread itself.
		camera.setPreviewCallback(PCB);
		camera.startPreview();
		Recording = true;
		this.FileName = FileName;
	}

	public void SetCamera(Camera C) throws Exception {
		camera = C;
	}

	public void SetSurfaceView(SurfaceView SV) throws IOException {
		mSV = SV;
		camera.setPreviewDisplay(mSV.getHolder());
	}

	public Bitmap GetPicture() {
		// The last decoded frame without the overlay, or null before any frame has been decoded.
		return bm;
	}

	public Camera GetCamera() {
		return camera;
	}

	public void SetParamters(Camera.Parameters params) {
		camera.setParameters(params);
	}

	public void SetLocation(Location L) {
		location = L;
	}

}
