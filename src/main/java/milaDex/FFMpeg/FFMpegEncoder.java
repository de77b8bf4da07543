/*
 * Records camera preview frames through a native encoding library that the static block loads.
 * StartRec registers the preview callback and starts the preview, then opens the native codec and
 * output file; StopRec stops the preview, clears Recording and closes the file. For each frame,
 * the callback decodes NV21 data into bm and paints it on the SurfaceView. It then stamps the
 * current date on an RGB_565 copy, converts every pixel to three YUV bytes and passes them to
 * WriteVideoFrame. A camera and a SurfaceView must be set before frames arrive, because the
 * callback draws to mSV. RecordThread reads from the microphone for as long as Recording is true.
 */
package milaDex.FFMpeg;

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

public class FFMpegEncoder {
	   /**
	    * Audio is captured at 8000 Hz, mono, as 16-bit PCM.
	    */
	   static final int frequency = 8000;
	    static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	 static boolean isLibReaded = false;
	    int recBufSize;
		static AudioRecord audioRecord;
		
		static final int CodeType_MPEG4 = 0;
		static final int CodeType_H263 = 1;
		static final int CodeType_H264 = 2;
		
	Camera camera ;
	 SurfaceView mSV ;
	 /**
	  * bm holds the most recently decoded frame, which GetPicture returns; bm1 is the date-stamped
	  * copy that gets encoded.
	  */
	 Bitmap bm =null;
	 Bitmap bm1 = null;
	 Location location = null;
	 String FileName = null;
	 boolean Recording = false;
	
	   
	 static {
      // This runs when the class is loaded, so a missing library makes that load fail with
      // UnsatisfiedLinkError.
      System.loadLibrary("FFMpegEncoder");
}
	 

	 
	 public FFMpegEncoder()
	 {
	 }
	 
	 public FFMpegEncoder(Camera camera)
	 {
		 this.camera = camera;
	 }
	 public FFMpegEncoder (Camera camera, SurfaceView surfaceview) throws IOException
		{
			this.camera = camera;
			mSV = surfaceview;
			// This throws IOException if the surface cannot be used for the preview.
			camera.setPreviewDisplay(mSV.getHolder());
		}
	 
	  /**
	   * A failed load is logged here rather than thrown.
	   */
	  private void LoadLib()
	    {
	    	if(!isLibReaded)
	    	{
	    		try
	    		{
	    			
	    			System.loadLibrary("FFMpegEncoder");
	    		} catch (UnsatisfiedLinkError ule)
		    	{
		    		Log.e("Load library error", ule.getLocalizedMessage()); 
		    	}
	    	}
			
	    }
	 
	 private Camera.PreviewCallback PCB = new Camera.PreviewCallback()
	 {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			 //到這裡已經抓到frame了，但是我們要把frame轉成bitmap
			if(data!=null)
			{
				   // The parameters are read again for every frame, so a change made through
				   // SetParamters applies to the next frame.
				   Camera.Parameters parameters = camera.getParameters(); 
				    int imageFormat = parameters.getPreviewFormat();
		            Log.i("map", "Image Format: " + imageFormat) ;
				    
				    
				    
				     if (data != null)  
				        {  
				    	 Log.i("CameraPreviewCallback", "data length:" + data.length);
				    	 
				        }  
				     // Other formats skip decoding and drawing, but a bm left over from an earlier
				     // frame is still stamped and encoded below.
				     if (imageFormat == ImageFormat.NV21) 
				        {  
				        
				        //We only accept the NV21(YUV420) format. 
				        
				        int w = parameters.getPreviewSize().width; 
				        int h = parameters.getPreviewSize().height; 
				           
				        Rect rect = new Rect(0, 0, w, h); 
				        // The NV21 data is compressed to JPEG at quality 100 and decoded again,
				        // which turns it into an RGB Bitmap.
				        YuvImage img = new YuvImage(data, ImageFormat.NV21, w, h, null); 
				        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				        if (img.compressToJpeg(rect, 100, baos)) 
				        { 
				                
				         bm = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size()); 
				            
				        Canvas c = null;  
				        try
				        {  
				            // lockCanvas can return null; drawColor then throws the
				            // NullPointerException caught below, and the finally block skips the
				            // unlock.
				            c = mSV.getHolder().lockCanvas();  
				            synchronized (mSV.getHolder())  
				            {  
				                try
				                {  
				                   
				                    c.drawColor(Color.BLACK);  
				                   
				                    Paint vPaint = new Paint(); 
				                    // An alpha of 254 out of 255 draws the frame almost fully
				                    // opaque.
				                    vPaint.setAlpha(254);
				                    c.drawBitmap(bm, 0, 0, vPaint);  
				                }  
				                catch (NullPointerException npe)  
				                {  
				                    Log.e("FFmpegPlayer", "PlayFrame NullPointerException");  
				                }  
				            }  
				        }  
				        finally
				        {  
				            if (c != null)  
				            {  
				                mSV.getHolder().unlockCanvasAndPost(c);  
				            }  
				        }  
				       
				        }  
				       
				        }  
				 
				     
				     // no frame decoded yet
				     if (bm == null)
				    	 return;
				     // Stamp the date on a copy of the frame and hand it to the encoder as YUV
						bm1= Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
					   Canvas cv = new Canvas(bm1);
					   cv.drawBitmap(bm, 0, 0, null);
					   
					   //draw date
					   Paint p = new Paint();
					   p.setTextSize(15);  
					   p.setColor(Color.BLACK);
					   SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					   String datetime = fm.format(System.currentTimeMillis());
					   
					   float horizontalOffset = p.measureText(datetime);  
					   Paint p2 = new Paint();  
					   
					   // translucent background behind the date text
					   p2.setARGB(50, 50, 50, 50);
					   // The background box runs from (5,5) to the text width plus 7 across, one
					   // pixel past the text that starts at 6, and down to 19 for a 15px text size.
					   cv.drawRect(5, 5, horizontalOffset+7, (int) (p.getTextSize()+2) + 2,
					                   p2);
					   // The baseline at y=14 puts 15px text just inside the box that starts at
					   // y=5.
					   cv.drawText(datetime, 6, 14, p);
					   cv.save(Canvas.ALL_SAVE_FLAG);	
					   cv.restore();
					   
					   // Example for 640x480: 307200 pixels give a 921600-byte array, filled as
					   // interleaved Y, U, V per pixel rather than as planar NV21.
					   int[] pixels = new int[bm1.getWidth()*bm1.getHeight()];
					   bm1.getPixels(pixels, 0, bm1.getWidth(), 0, 0, bm1.getWidth(), bm1.getHeight());
					   byte[] yuv =  new byte[bm1.getWidth()*bm1.getHeight()*3];
					   int i =0;
					   for(i = 0; i< pixels.length;i++)
					   {
						   // Each of these three lines calls convertRGB2YUV again and keeps one
						   // byte of its result.
						   yuv[i*3] = convertRGB2YUV(pixels[i])[0]; 
						   yuv[i*3+1] = convertRGB2YUV(pixels[i])[1]; 
						   yuv[i*3+2] = convertRGB2YUV(pixels[i])[2]; 
					   }
					   
					   // The boolean result of the native write is not checked.
					   WriteVideoFrame(yuv);
					   return;
				          
			}
			
		}
	 
	 };
	 
	 /**
	  * setRGB2YUV fills a 4x5 matrix whose rows begin at indices 0, 5 and 10, so Y uses 0-2, U
	  * uses 5-7 and V uses 10-12. U and V are centred on zero, so 127 is added to shift them.
	  * White (255,255,255) gives Y=255 and U=V=0, which become 127. Pure blue gives U=127.5, which
	  * rounds to 128 and becomes 255 after the offset.
	  */
	 private byte[] convertRGB2YUV(int color)
	 {
		 
		 ColorMatrix cm = new ColorMatrix();
		 cm.setRGB2YUV();
		 float[] YUVarray = cm.getArray();
		 
		 int R = Color.red(color);
		 int G = Color.green(color);
		 int B = Color.blue(color);
		 
		 byte[] YUVData = new byte[3];
		
		YUVData[0] = (byte) floatToByte(R*YUVarray[0]+G*YUVarray[1]+B*YUVarray[2]);  
		YUVData[1] = (byte)(floatToByte(R*YUVarray[5]+G*YUVarray[6]+B*YUVarray[7]) + 127);  
		YUVData[2] = (byte)(floatToByte(R*YUVarray[10]+G*YUVarray[11]+B*YUVarray[12]) + 127);  
		
		return YUVData;
	 }
	 
	 /**
	  * There is no clamping; the caller's byte cast keeps only the low 8 bits, so 255 is stored as
	  * the byte -1 (0xFF).
	  */
	 private int floatToByte(float x) {  
		    return Math.round(x); 
		        
		}
	 
	 /**
	  * The callback and the preview start before openCodex and openFile run, and the native
	  * results are not checked.
	  */
	 public void StartRec(String FileName) throws Exception
	 {
		camera.setPreviewCallback(PCB);
		camera.startPreview();
		Recording = true;
		this.FileName = FileName;
		openCodex();
		openFile(FileName);
	 }
	 
	 /**
	  * Clearing Recording ends RecordThread's loop; the preview is stopped before the file is
	  * closed, so no further frames are written.
	  */
	 public void StopRec() throws Exception
	 {
		Recording = false;
		camera.stopPreview();
		closeFile();
	 }
	 public void SetCamera(Camera camera) throws Exception
	 {
		 this.camera = camera;
	 }
	 
	 public void SetSurfaceView( SurfaceView surfaceview) throws IOException
	 {
		mSV = surfaceview;
		// This dereferences camera, so a camera must already be set.
		camera.setPreviewDisplay(mSV.getHolder());
	
	 }
	 
	 public Bitmap GetPicture()
	 {
		 return bm;
	 }
	 
	 public Camera GetCamera()
	 {
		 return camera;
	 }
	 
	 public void SetParamters(Camera.Parameters params)
	 {
		 camera.setParameters(params);
	 }
	 
	 public void SetLocation(Location loc)
	 {
		 this.location = loc;
	 }
	 /**
	  * These are implemented in the native library loaded by the static block.
	  */
	 private static native boolean init(int codecType);
	 private static native  boolean  openCodex();
	 private static native  boolean  closeFile();
	 private static native  boolean  openFile(String filename);
	 private static native  boolean  setSize(int Height, int Width);
	 private static native  boolean  setFPS(int fps);
	 private static native boolean WriteVideoFrame(byte[] data);
	 
	 class RecordThread extends Thread {  
        
        @Override
        public void run() {  
            try {  
                     recBufSize = AudioRecord.getMinBufferSize(frequency,  
                             channelConfiguration, audioEncoding);  
                   audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,  
                             frequency, channelConfiguration, audioEncoding , recBufSize );  
                    
                     audioRecord.startRecording();
                     // 1024 bytes hold 512 16-bit mono samples, which is 64 ms at 8000 Hz.
                     int nSamplesCount = 1024;
                     byte[] pSampleBuffer = new byte[nSamplesCount];
                     // The loop exits only once StopRec clears Recording, after which the recorder
                     // is stopped and released.
                     while(Recording)
                     {
                    	 audioRecord.read(pSampleBuffer,0,nSamplesCount);
                    	 
                     }
                     
                     
                     audioRecord.stop();
      				audioRecord.release();
         
            } catch (Exception e) {  
                e.printStackTrace();  
                // release also stops a recorder that started
                if (audioRecord != null)
                	audioRecord.release();
            }  
        }  
    };
}
