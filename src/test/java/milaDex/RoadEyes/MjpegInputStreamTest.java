/*
 * Builds an in-memory multipart MJPEG stream from two solid-colour 16x12 JPEGs and reads it back
 * through MjpegInputStream. The first part declares its size with Content-Length and the second is
 * delimited only by the next boundary. The test checks that the frames come back in order and that
 * a read past the last part throws EOFException.
 */
package milaDex.RoadEyes;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {
	/**
	 * Fills a 16x12 bitmap with one colour and encodes it as JPEG at quality 90. JPEG is lossy, so
	 * the checks below use channel thresholds rather than exact pixel values.
	 */
	static byte[] jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	@Test
	public void readsEachPartWithOrWithoutContentLengthThenEnds() throws Exception {
		byte[] red = jpeg(Color.RED), blue = jpeg(Color.BLUE);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + red.length + "\r\n\r\n").getBytes());
		s.write(red);
		s.write("\r\n--myboundary\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		s.write(blue);
		// This trailing boundary is the only thing that ends the blue part, since that part has no
		// Content-Length.
		s.write("\r\n--myboundary\r\n".getBytes());
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(s.toByteArray()));

		Bitmap first = in.readMjpegFrame();
		assertEquals(16, first.getWidth());
		// Samples the centre pixel (8,6). Requiring red above 200 and blue below 60 leaves room
		// for compression drift.
		assertTrue(Color.red(first.getPixel(8, 6)) > 200 && Color.blue(first.getPixel(8, 6)) < 60);
		Bitmap second = in.readMjpegFrame();
		assertEquals(12, second.getHeight());
		assertTrue(Color.blue(second.getPixel(8, 6)) > 200 && Color.red(second.getPixel(8, 6)) < 60);
		// After the closing boundary no bytes remain, so a third read must end in EOFException.
		try {
			in.readMjpegFrame();
			fail("no third frame");
		} catch (EOFException e) {
			// the view's thread ends on this
		}
		in.close();
	}
}
