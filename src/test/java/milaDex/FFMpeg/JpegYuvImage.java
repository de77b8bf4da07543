package milaDex.FFMpeg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Robolectric's YuvImage.compressToJpeg answers false; this one turns the whole NV21 frame into a JPEG. */
@Implements(YuvImage.class)
public class JpegYuvImage {
	@RealObject
	YuvImage real;

	static int clamp(float c) {
		return Math.max(0, Math.min(255, Math.round(c)));
	}

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		int w = real.getWidth(), h = real.getHeight();
		byte[] nv21 = real.getYuvData();
		int[] argb = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			int vu = w * h + i / w / 2 * w + (i % w & ~1);
			float y = nv21[i] & 255, v = (nv21[vu] & 255) - 128, u = (nv21[vu + 1] & 255) - 128;
			argb[i] = Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
