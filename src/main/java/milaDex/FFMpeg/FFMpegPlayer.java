/*
 * Plays a network video stream through native decoding libraries, drawing decoded frames onto a
 * SurfaceView and playing 8000 Hz mono 16-bit PCM through an AudioTrack. playURL starts a
 * PlayThread, which initialises the native decoder, opens the URL and calls DrawFrame in a loop
 * while mRun is true. It also starts a CheckThread, which reports the stream as preparing again
 * when no frame has been drawn for diffTime milliseconds. Worker threads pass integer status codes
 * through doCallBack to a Handler, and send_CallBack turns them into OnPlayedListener calls, so
 * setOnPlayedListener must be called before playURL. stopPlay clears mRun, which ends both loops.
 */
package milaDex.FFMpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FFMpegPlayer {

	private Context context;
	private SurfaceView SV = null;
	private SurfaceHolder SH = null;

	/**
	 * Starts at 640x480. setSurfaceView zeroes both values so that DrawFrame's first pass takes on
	 * the surface's real size.
	 */
	private int videoWidth = 640;
	private int videoHeight = 480;

	private int volume = 0;
	private String url = null;
	private boolean load_library = false;
	/**
	 * Volatile because the caller's thread writes it while the PlayThread and CheckThread loops
	 * read it.
	 */
	private volatile boolean mRun = false;
	private PlayThread PT = null;
	private SoundThread ST = null;
	private CheckThread CT = null;
	private int socket_port = 80;

	private AudioManager m_amAudioManager;
	/**
	 * Volatile because setSpeaker writes it on the caller's thread and SoundThread polls it as its
	 * loop condition.
	 */
	private volatile boolean playsnd = false;
	private boolean ffmpeg_init = false;
	private int audio_codec_type = 0;
	/**
	 * SoundThread takes entries from this list while synchronized on the list itself.
	 */
	private List<byte[]> audioList = new ArrayList<byte[]>();
	private Bitmap mBitmap = null;

	private boolean TaskFinish = true;
	private boolean isPlayed = false;
	private int VideoMode = 0;
	private boolean audioTrackStart = false;
	/**
	 * LTime holds when the last frame was drawn, STime holds when the current FPS window began,
	 * and diffTime is the stall threshold in milliseconds that CheckThread uses.
	 */
	private long LTime = 0, STime = 0, diffTime = 2000;
	private int FrameCount = 0;
	/**
	 * Frames per second over a window of about one second, recomputed by PlayThread.
	 */
	public float FPS = 0f;
	private String PlayUrl = null;
	private int codec_type = 0;
	private int error_count = 0;
	private Bitmap bm = null;
	private Bitmap bm1 = null;

	public static final int Code_MJPEG = 0;
	public static final int Code_MPEG4 = 1;
	public static final int Code_H264 = 2;

	/**
	 * These codes travel as Message.arg1 from doCallBack to send_CallBack.
	 */
	public static final int ErrorMessage_OpenFault = 100;
	public static final int ErrorMessage_isPerparing = 200;
	public static final int ErrorMessage_isPerpared = 201;
	public static final int ErrorMessage_isPlayed = 202;
	public static final int ErrorMessage_isStop = 300;
	public static final int ErrorMessage_hasVoice = 500;
	// 401Error is DecodeError
	public static final int ErrorMessage_DecodeError = 401;

	/**
	 * Keys looked up after a header block has been loaded as java.util.Properties.
	 */
	private final String CONTENT_LENGTH = "Content-Length";
	private final String CONTENT_TYPE = "Content-Type";
	private final String RESOLUTION = "Resolution";
	private final String FPS_STR = "FPS";

	private final byte SOI_MARKER[] = { 0xd, 0xa, 0xd, 0xa };
	private final String EOF_MARKER = "--myboundary";
	private static final int HEADER_MAX_LENGTH = 100;
	/**
	 * Caps each sequence search at 40100 bytes.
	 */
	private static final int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;

	private AudioTrack audioTrack;
	int playBufSize = 0;
	private Socket s;
	private String socket_IP;
	private BufferedReader br;
	private BufferedWriter bw;
	private InputStream is;
	private InputStreamReader isr;
	private FFMpegPlayer mFFmpegPlayer;

	private boolean hasDraw = false;

	/**
	 * playFrame holds this lock, so concurrent calls cannot overwrite the shared bm between
	 * decoding and drawing.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	private boolean lockFlag = true;

	public interface OnPlayedListener {
		void OnFFmpegPrepared(FFMpegPlayer mFFMpegPlayer);

		void OnFFmpegPrepare(FFMpegPlayer mFFMpegPlayer);

		void OnFFmpegPlayed(FFMpegPlayer mFFMpegPlayer);

		void OnFFmpegStop(FFMpegPlayer mFFMpegPlayer);

		void OnFFmpegDecodeError(FFMpegPlayer mFFMpegPlayer, int ErrorMessage);

		void OnFFmpegFoundVoice(FFMpegPlayer mFFMpegPlayer);

	}

	private OnPlayedListener mOnPlayedListener;

	// constructor
	public FFMpegPlayer(Context context, AttributeSet attrs) {
		this.context = context;
		loadLib();
	}

	public FFMpegPlayer(Context context) {
		this.context = context;
		loadLib();
	}

	// load library ffmpeg
	private void loadLib() {
		// load_library is an instance field, so each new player tries the load again.
		if (!load_library) {
			try {
				System.loadLibrary("ffmpeg");
				System.loadLibrary("ffmpegutil");
				load_library = true;
			} catch (UnsatisfiedLinkError ule) {
				Log.e("FFMpeg Player", ule.getLocalizedMessage());
			}
			// Runs even when loading failed because it only sets up audio, which needs no native
			// code.
			init();
		}
	}

	public void setSurfaceView(SurfaceView surfaceview) {
		SV = surfaceview;
		SH = SV.getHolder();
		videoHeight = 0;
		videoWidth = 0;
	}

	public void setDisplay(SurfaceHolder surfaceHolder) {
		SH = surfaceHolder;
		// Reads SV, so setSurfaceView must have been called first.
		videoHeight = SV.getHeight();
		videoWidth = SV.getWidth();
	}

	public SurfaceView getSurfaceView() {
		return this.SV;
	}

	public Bitmap getBitmap() {
		return this.bm1;
	}

	public void setVideoSize(int VideoWidth, int VideoHeight) {
		videoHeight = VideoHeight;
		videoWidth = VideoWidth;
		setVideoImageSize(videoWidth, videoHeight);
	}

	public int getVideoHeight() {
		// Returns the size the native decoder reports for the source, not the display size set by
		// setVideoSize.
		return getOriginVideoHeight();
	}

	public int getVideoWidth() {
		return getOriginVideoWidth();
	}

	/**
	 * PlayFrame With Decoder
	 * 
	 * @param data
	 * @param length
	 */
	private void playFrame(byte[] data, int length) {
		// The lock is taken before the try and released in finally, so an exception while decoding
		// or drawing cannot leave it held.
		lock.lock();
		bm = null;

		try {
			if (!isPlayed) {
				// Prepared is reported on every call until the first frame has been drawn.
				doCallBack(ErrorMessage_isPerpared);
			}
			if (openDecoder(VideoMode)) {
				bm = decodeImage(data, length);
			}

			if (bm == null) {
				error_count++;
				Log.e("FFmpegPlayer", "Decode ERROR");
				// More than 20 failed decodes in a row stop playback. A successful draw resets the
				// count.
				if (error_count > 20) {
					stopPlay();
				}
			} else {
				// display the image
				Canvas c = null;
				SH.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
				try {
					c = SH.lockCanvas();
					synchronized (SH) {
						try {
							c.drawBitmap(bm, 0, 0, null);
							if (!isPlayed) {
								isPlayed = true;
								doCallBack(ErrorMessage_isPlayed);
							}
							error_count = 0;
						} catch (NullPointerException e) {
							Log.e("FFmpegPlayer", "PlayFrame NullPointerException");
						}
					}
				} finally {
					if (c != null) {
						SH.unlockCanvasAndPost(c);
					}
				}
			}
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Runs on the Handler's thread and calls mOnPlayedListener without a null check.
	 */
	private void send_CallBack(final int ErrorCode) {
		switch (ErrorCode) {
		case ErrorMessage_OpenFault:
			mOnPlayedListener.OnFFmpegDecodeError(FFMpegPlayer.this, ErrorMessage_OpenFault);
			if (isPlayed) {
				stopPlay();
			}
			break;

		case ErrorMessage_isPerparing:
			mOnPlayedListener.OnFFmpegPrepare(FFMpegPlayer.this);
			isPlayed = false;
			break;

		case ErrorMessage_isPerpared:
			mOnPlayedListener.OnFFmpegPrepared(FFMpegPlayer.this);
			isPlayed = false;
			break;

		case ErrorMessage_isPlayed:
			// A played message that arrives after stopPlay is not forwarded.
			if (mRun) {
				mOnPlayedListener.OnFFmpegPlayed(FFMpegPlayer.this);
			}
			break;
		case ErrorMessage_isStop:
			mOnPlayedListener.OnFFmpegStop(FFMpegPlayer.this);
			isPlayed = false;
			break;

		case ErrorMessage_DecodeError:
			if (isPlayed) {
				mOnPlayedListener.OnFFmpegDecodeError(FFMpegPlayer.this, ErrorMessage_DecodeError);
				// A decode error after playback has begun also reports preparing, which clears
				// isPlayed, so the next good frame raises OnFFmpegPlayed again.
				send_CallBack(ErrorMessage_isPerparing);
			}
			break;

		case ErrorMessage_hasVoice:
			mOnPlayedListener.OnFFmpegFoundVoice(FFMpegPlayer.this);
			break;

		}
	}

	/**
	 * decode NAL and draw in to the image
	 * 
	 * @param data
	 * @param length
	 * @return
	 */
	private Bitmap decodeImage(byte[] data, int length) {
		// Allocates a new RGB_565 bitmap on every call. Bitmap.createBitmap throws
		// IllegalArgumentException when the width or height is 0.
		mBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
		// decode NAL with ffmpeg
		if (decodeNal(data, length, mBitmap)) {
			return mBitmap;
		} else {
			return null;
		}

	}

	/**
	 * stop play
	 */
	public void stopPlay() {
		// Clearing mRun ends the PlayThread loop. That thread then frees the native decoder.
		mRun = false;
		isPlayed = false;
		// audioTrack is built by init during construction, so it exists here.
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
	}

	/**
	 * The return value is always true. An open failure is reported later, as OnFFmpegDecodeError
	 * with ErrorMessage_OpenFault.
	 */
	public boolean playURL(String url, int CodeType) {
		PlayUrl = url;
		send_CallBack(ErrorMessage_isPerparing);
		mRun = true;
		// PlayThread reads codec_type when it calls ffmpInit. The overload without a codec keeps
		// the previous value, which starts at 0 (Code_MJPEG).
		codec_type = CodeType;
		PT = new PlayThread();
		CT = new CheckThread();
		PT.start();
		CT.start();
		return true;
	}

	public boolean playURL(String url) {
		PlayUrl = url;
		send_CallBack(ErrorMessage_isPerparing);
		mRun = true;
		PT = new PlayThread();
		CT = new CheckThread();
		PT.start();
		CT.start();
		return true;
	}

	// play PCM sound
	void playSound(byte[] buf, int size) {
		// The track is started lazily on its first write.
		if (audioTrack.getPlayState() != audioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
		audioTrack.write(buf, 0, size);
	}

	void playSound(short[] buf, int size) {
		if (audioTrack.getPlayState() != audioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
		// For this overload, size counts shorts rather than bytes.
		audioTrack.write(buf, 0, size);
	}

	/**
	 * DrawFrame With Decoder
	 * 
	 * @param mContentType
	 * @param rawdata
	 */
	private void DrawFrame(int mContentType, byte[] rawdata) {
		int ret = -999;
		final byte[] bytes = new byte[playBufSize];
		// When the stored size differs from the surface, this pass only adopts the new size and
		// draws nothing. For example, after setSurfaceView the stored size is 0x0, so on a
		// 720x1280 surface it becomes 720x1280, setVideoImageSize is called, and the next pass
		// decodes.
		if (videoHeight <= 0 || videoWidth <= 0 || videoWidth != SV.getWidth()
				|| videoHeight != SV.getHeight()) {
			videoWidth = SV.getWidth();
			videoHeight = SV.getHeight();
			if (videoHeight > 0 && videoWidth > 0) {
				setVideoImageSize(videoWidth, videoHeight);
			}
		} else {
			bm = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
			// -1 selects drawFrame2, which reads from the stream that openFile opened. Any other
			// value decodes the caller's rawdata. PlayThread always passes -1.
			if (mContentType == -1) {
				ret = drawFrame2(bm, bytes);
			} else {
				ret = drawFrame(bm, mContentType, rawdata);
			}

			if (mRun) {
				switch (ret) {
				case -1: // got audio data
					// getAudio fills up to this buffer and returns how many bytes to write.
					byte[] b = new byte[8192];
					int size = getAudio(b);
					if (b != null) {
						playSound(b, size);
					}
					break;
				case 0: // ok
					hasDraw = true;
					bm1 = bm;
					Canvas c = null;
					SH.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
					try {
						synchronized (SH) {
							c = SH.lockCanvas();
							try {
								if (bm != null && c != null) {
									c.drawColor(Color.BLACK);
									// Centres the frame vertically. For example, a canvas 1280
									// pixels high with a 720-pixel bitmap gives y = 280.
									int y = (c.getHeight() - bm.getHeight()) / 2;
									c.drawBitmap(bm, 0, y, null);
									if (!isPlayed) {
										doCallBack(ErrorMessage_isPlayed);
										isPlayed = true;
									}
									FrameCount++;
									float a1 = getFPS();

									if (a1 != 0) {
										a1 = 1000 / a1;
									}
									long delay = (long) (a1) - (System.currentTimeMillis() - LTime);
									error_count = 0;
									// CheckThread compares against this timestamp to detect a
									// stall.
									LTime = System.currentTimeMillis();
								}
							} catch (NullPointerException e) {
								doCallBack(ErrorMessage_DecodeError);
								if (error_count > 20) {
									stopPlay();
								}
								Log.e("FFmpegPlayer", "PlayFrame NullPointerException");
							}
						}
					} finally {
						if (c != null) {
							SH.unlockCanvasAndPost(c);
						}
					}
					break;
				case 1:
					doCallBack(ErrorMessage_DecodeError);
					break;
				case 2:
					doCallBack(ErrorMessage_DecodeError);
					error_count++;
					if (error_count > 20) {
						stopPlay();
					}
					Log.e("FFmpegPlayer", "Decode ERROR");
					break;
				// After more than 3 of these errors, the stop is reported, playback stops, and
				// after 1.5 s the surface is painted black.
				case 3: // 圖片解碼錯誤
					error_count++;
					if (error_count > 3) {
						doCallBack(ErrorMessage_isStop);
						stopPlay();
						// The surface may already be gone, in which case there is nothing to
						// paint.
						if (SH.getSurface().isValid() == false) {
							break;
						}
						Canvas c1 = null;
						SH.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
						try {
							// This sleep runs on PlayThread, which has already been told to stop.
							Thread.sleep(1500);

							c1 = SH.lockCanvas();
							synchronized (SH) {
								try {
									// 刷成黑色
									c1.drawColor(Color.BLACK);
								} catch (NullPointerException e) {
									Log.e("FFmpegPlayer", "PlayFrame NullPointerException");
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							if (c1 != null) {
								SH.unlockCanvasAndPost(c1);
							}
						}
					}
					Log.e("FFmpegPlayer", "Decode ERROR");
					break;
				case 4:
					doCallBack(ErrorMessage_DecodeError);
					Log.e("FFmpegPlayer", "Decode ERROR");
					break;
				case 5:
					Log.e("FFmpegPlayer", "Return 5");
					break;
				default:
					doCallBack(ErrorMessage_DecodeError);
					Log.e("FFmpegPlayer", "Decode ERROR");
					break;
				}
			}
		}
	}

	// send message to handler
	private void doCallBack(int status) {
		// Posts the code so the listener runs on the Handler's thread rather than on a worker
		// thread.
		Message msg = new Message();
		msg.arg1 = status;
		mHandler.sendMessage(msg);
	}

	// send CallBack to code which open FFmpegPlayer
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			send_CallBack(msg.arg1);
		}

	};

	private static final int frequency = 8000;
	private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * initialization
	 */
	public void init() {

		// Gets the minimum buffer size for 8000 Hz mono 16-bit audio. DrawFrame also uses this
		// size for its bytes array.
		playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration,
				audioEncoding, playBufSize, AudioTrack.MODE_STREAM);
		audioTrackStart = true;

		m_amAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Speakerphone is on by default.
		m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
		m_amAudioManager.setSpeakerphoneOn(true);
	}

	public void setSpeaker(boolean on) {
		m_amAudioManager.setSpeakerphoneOn(on);
		playsnd = on;
		// Every call with true starts another SoundThread. Passing false only clears playsnd,
		// which ends the running loop.
		if (playsnd) {
			ST = new SoundThread();
			ST.start();
		} else {
			ST = null;
		}
	}

	public boolean getSpeaker() {
		return playsnd;
	}

	/**
	 * Search the end of the data
	 */
	private static int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {
		// Matches sequence byte by byte and returns the number of bytes read up to and including
		// the match. For example, two bytes followed by a four-byte sequence gives 6. It returns
		// -1 after FRAME_MAX_LENGTH bytes, and readByte throws EOFException at the end of the
		// stream.
		int seqIndex = 0;
		byte c;
		String ss = "";
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = in.readByte();
			ss += new String(new byte[] { c });
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else {
				seqIndex = 0;
			}
		}
		return -1;
	}

	// 抓到內容

	private static String getHeader(DataInputStream in, byte[] sequence) throws IOException {
		// Returns every byte read, up to and including the sequence, or all FRAME_MAX_LENGTH bytes
		// read when there is no match.
		int seqIndex = 0;
		byte c;
		String ss = "";
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = in.readByte();
			ss += new String(new byte[] { c });
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length) {
					return ss;
				}
			} else {
				seqIndex = 0;
			}
		}
		return ss;
	}

	/**
	 * parsing the header
	 * 
	 * @return Content-Length value
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
		// Properties accepts ':' as a key separator, so header lines parse as key and value. A
		// missing key passes null to parseInt, which throws NumberFormatException.
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	/**
	 * parsing the header
	 * 
	 * @return Content-Type value
	 */
	private String parseContentType(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return props.getProperty(CONTENT_TYPE);
	}

	/**
	 * parsing the header
	 * 
	 * @return Resolution value
	 */
	private String parseResolution(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return props.getProperty(RESOLUTION);
	}

	/**
	 * parsing the header
	 * 
	 * @return FPS value
	 */
	private int parseFps(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(FPS_STR));
	}

	private boolean openURL(String url) {
		// Reports preparing before the native open, which may block.
		doCallBack(ErrorMessage_isPerparing);
		return openFile(url);
	}

	public void setOnPlayedListener(OnPlayedListener listener) {
		mOnPlayedListener = listener;
	}

	public boolean isPlaying() {
		return mRun;
	}

	// Play thread for read and decode Frame
	private class PlayThread extends Thread {
		@Override
		public void run() {
			boolean is_play = false;
			boolean not_free = true;
			// When ffmpInit fails, openURL is skipped and the else branch reports the open fault.
			if (ffmpInit(codec_type, 240, 320, 0) == false) {
				is_play = false;
			} else {
				is_play = openURL(PlayUrl);
			}
			if (is_play) {
				doCallBack(ErrorMessage_isPerpared);
				if (not_free) {
					hasDraw = false;

					while (mRun) {
						DrawFrame(-1, null);
						// For example, 25 frames over 1000 ms give an FPS of 25.0. STime starts at
						// 0, so the first check fires at once.
						if ((System.currentTimeMillis() - STime) >= 1000) {
							FPS = FrameCount * 1000.0f / (System.currentTimeMillis() - STime);
							FrameCount = 0;
							STime = System.currentTimeMillis();
							Log.i("FPS", String.valueOf(FPS));
						}
					}
					// The decoder is released only after the loop has exited, so DrawFrame is no
					// longer using it.
					if (not_free) {
						if (mRun == false) {
							freeMemory();
							closeDecoder();
						}
					}
				}
			} else {
				// Frees native state even after a partial init, then reports
				// ErrorMessage_OpenFault.
				freeMemory();
				closeDecoder();
				doCallBack(ErrorMessage_OpenFault);
			}
		}
	}

	// report preparing again when no frame was drawn for diffTime
	private class CheckThread extends Thread {
		@Override
		public void run() {
			while (mRun) {
				try {
					// An interrupt ends the thread.
					Thread.sleep(diffTime);
				} catch (InterruptedException e) {
					return;
				}
				// LTime starts at 0, so a stream that has drawn no frame yet is reported as
				// preparing after the first sleep.
				if ((System.currentTimeMillis() - LTime) > diffTime & mRun) {
					doCallBack(ErrorMessage_isPerparing);
				}
			}
		}
	}

	// drains the queued audio buffers while sound is on
	private class SoundThread extends Thread {
		@Override
		public void run() {
			while (playsnd) {
				// The size is checked outside the lock, so an emptied list is handled by the
				// IndexOutOfBoundsException catch.
				if (audioList.size() > 0) {
					synchronized (audioList) {
						try {
							byte[] bs = audioList.get(0);
							audioList.remove(0);

						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * These methods are bound to the libraries loaded in loadLib. Calling any of them when loading
	 * failed throws UnsatisfiedLinkError.
	 */
	private native boolean ffmpInit(int codecType, int width, int height, int gop);

	private native boolean ffmpReset();

	private native void closeDecoder();

	private native void freeMemory();

	private native boolean openDecoder(int codecType);

	private native boolean decodeNal(byte[] data, int length, Bitmap bmp);

	private native boolean decodeAudio(byte[] data, byte[] pcm, int len);

	private native boolean openFile(String url);

	private native int drawFrame(Bitmap bmp, int len, byte[] raw);

	private native int drawFrame2(Bitmap bmp, byte[] pcm);

	private native int setVideoImageSize(int video_width, int video_height);

	private native int getOriginVideoWidth();

	private native int getOriginVideoHeight();

	private native int getAudio(byte[] Audio);

	private native float getFPS();

	private native int getFrames();

	private native int getDuration();

}
