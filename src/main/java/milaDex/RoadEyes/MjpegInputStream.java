package milaDex.RoadEyes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 讀取 MJPEG (multipart) 串流，一次取出一張 JPEG 畫面
 */
public class MjpegInputStream extends DataInputStream {
	private final byte SOI_MARKER[] = { (byte) 0xFF, (byte) 0xD8 };	// JPEG 開頭
	private final byte EOF_MARKER[] = { (byte) 0xFF, (byte) 0xD9 };	// JPEG 結尾
	private final String CONTENT_LENGTH = "Content-Length";
	private static final int HEADER_MAX_LENGTH = 100;
	private static final int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	// 回傳讀到 sequence 最後一個 byte 為止的長度，找不到回傳 -1
	private static int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = in.readByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else {
				seqIndex = c == sequence[0] ? 1 : 0;
			}
		}
		return -1;
	}

	private static int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int end = getEndOfSeqeunce(in, sequence);
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	// 解析標頭的 Content-Length，沒有時 parseInt(null) 丟出 NumberFormatException
	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	/**
	 * 讀取下一張畫面；串流結束時丟出 EOFException
	 */
	public Bitmap readMjpegFrame() throws IOException {
		mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(this, SOI_MARKER);
		reset();
		byte[] header = new byte[headerLen];
		readFully(header);
		int contentLength;
		try {
			contentLength = parseContentLength(header);
		} catch (NumberFormatException e) {
			// 沒有 Content-Length：找 JPEG 結尾
			mark(FRAME_MAX_LENGTH);
			contentLength = getEndOfSeqeunce(this, EOF_MARKER);
			reset();
		}
		byte[] frameData = new byte[contentLength];
		readFully(frameData);
		return BitmapFactory.decodeByteArray(frameData, 0, contentLength);
	}
}
