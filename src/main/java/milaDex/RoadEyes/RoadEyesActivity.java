/*
 * Main driving screen of a dashcam and road-alert app. It records rolling video segments with a
 * per-second GPS log beside each one, and shows a map with speed cameras, accidents, road events
 * and fleet members. It can play a nearby roadside camera feed and warns by sound and speech when
 * the driver heads toward a hazard. Each location fix updates the map, address and speed, and
 * launches background scans on the pool; their results come back through Handlers that blink
 * warning icons. State is shared through static fields (recorder, last fix, current
 * CCTV/CAM/accident/road, screen mode btn) that the UI thread, pool threads and AsyncTasks all
 * touch.
 */
package milaDex.RoadEyes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.kuad.kuADListener;

import milaDex.FFMpeg.FFMpegPlayer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends MapActivity so the layout can host a MapView; isRouteDisplayed must therefore be
 * overridden.
 */
public class RoadEyesActivity extends MapActivity {
	private Sensor sensor;
	private SensorManager sensorManager;
	static LinearLayout 	LL_AD;
	static Camera 			mCamera; // 鏡頭
	static Camera.Parameters mParameters;
	static Location 		last_Location = null; 	// 現在位置
	/**
	 * Also reassigned by CarManagerRunnable on every fleet-report cycle, so when reportRunnable
	 * reads it five seconds after the photo it may hold a later fix than the one taken at the
	 * button press.
	 */
	static Location 		Rlocation = null;		// 開始回報時位置
	/**
	 * Fix counter used by onLocationChanged: the CAM scan runs when it is even, the accident and
	 * road scans when it is a multiple of four, after which it is reset to 0 and incremented.
	 */
	static int 			runCheck = 0;
	/**
	 * Three workers run the accident download, the report upload and the proximity scans; when
	 * more are submitted at once, the extra tasks wait in the pool's queue.
	 */
	ExecutorService 		pool 	= 	Executors.newFixedThreadPool(3);
	/**
	 * Which tile is enlarged into the main area: 0 none (map in main), 1 recording preview, 2
	 * CCTV, 3 accident image; resetScreen reads it to undo the swap.
	 */
	static int 			btn 	= 	0; // 現在畫面按鈕
	/**
	 * 0 ordinary roads, 1 southbound highway, 2 northbound highway, per the toasts in setBTN; map
	 * markers and every proximity scan ignore items whose RoadType differs.
	 */
	static int 			RoadType= 	0;
	/**
	 * Map-touch state: a move event clears it so the following ACTION_UP only sets it back instead
	 * of calling resetScreen.
	 */
	static boolean 		change 	= true;
	static boolean 		camOpen = 	false;		// 手機鏡頭是否開啟
	static boolean 		camStartPreview = false;	// 手機鏡頭是否預覽
	static Handler 		Handler_Time 	= 	new Handler();
	static PowerManager pm;							// 電源管理員
	static WakeLock 	wl; 						// 控制螢幕喚醒
	private static LocationManager LCM; 			// 取得 GPS
	static ImageView 	iv; 						// 顯示目前位置
	static MapView 		mapView1; 					// google 地圖
	static MediaRecorder mediaRecorder; 			// 錄影裝置
	static TextView 	TV_Speed, TV_address, 		// TextView Widget for Screen
						TV_time, TV_gps, TV_Battery;
	/**
	 * recProfix is the yyyyMMddHHmmss stamp shared by a segment's .mp4 and .txt files; the
	 * G-sensor upload captures it to name the files it sends.
	 */
	static String 		recFile = "",recProfix = "";// 目前錄影的檔名字首
	/**
	 * True only while addViewInMap is rebuilding the map's children; show_MyPos skips its own
	 * removals and onLocationChanged skips animating while it is set.
	 */
	static boolean 		isDrawMap = false; 			// 是否正在重繪地圖
	private static MjpegView 		mv;				// CCTV1 的控制元件
	static MjpegInputStream mis;					// CCTV1 控制元件繼承物件
	static ImageButton  BTN_Cctv,BTN_GPS, BTN_Rec, 
						BTN_Normal, BTN_North,BTN_South, BTN_Report;
	static boolean 		isRec = false; 				// 是否正在錄影
	/**
	 * Snapshot of isRec taken when the screen is left (onStop, menu items); while true, Cb1 does
	 * not re-prepare the recorder when the preview surface changes.
	 */
	static boolean 		ReRec = false;
	private static MapController MC; // google 地圖控制元件
	static SurfaceView 	SV1, SV2,SV3, SV_main, SV_main2; // 主要顯示畫面
	static SurfaceHolder svHolder1,svHolder2,svHolder3 ,svHolder_Main, svHolder_Main2; // 主要顯示畫面元件繼承物件
	static DefaultHttpClient 	httpclient; 	// CCTV 網路控制元件
	static CircleOverlay 		myCircleOverlay;// 表示目前位置
	static LinearLayout 		LLMain,LL1,LL2,LL3;
	static String 		path;
	private static boolean 	autoCenter = true; 	// 地圖是否自動置中
	/**
	 * Time of the last reverse-geocode request; with add_time_diff it limits lookups to one per
	 * 3000 ms.
	 */
	private static long 	add_last_time = 0; 		// 取得位址時間
	private static long 	add_time_diff = 3000; 	// 時間差
	static CAM 			currentCAM 	= 	new CAM(); // 目前所在的 CAM
	static boolean 		show_CAM_Warring = false; // 是否顯示 CAM 警告
	static boolean 		show_Accident_Warring = false; // 是否顯示事故警告
	static boolean 		show_Accident_Warring2 = false; // 是否顯示事故警告
	static ImageView 	IV_Accident, IV_Cam; 		// 顯示事故警告 和 CAM 紅點的 ImageView 元件
	private static boolean showCCTV = false; 		// 是否顯示 CCTV
	static FFMpegPlayer FFMP; 						// 播放 CCTV2 的元件
	static CCTV 		currentCCTV = new CCTV(); 	// 目前所在的 CCTV
	static String 		current_CCTV_url=""; 		// 播放 CCTV2 的網址
	/**
	 * Writer for the .txt log of the current segment; opened by Start_Rec, written by Rec_Loc and
	 * closed by rec_Loc_Runnable once isRec is false.
	 */
	static BufferedWriter bw_speed; // 寫入速度檔案
	static FileOutputStream fos_speed;
	static boolean 		startReport = false; 		// 正在回報
	Camera.ShutterCallback shutterCallback = 	new Camera.ShutterCallback()
	{

		@Override
		public void onShutter() {

		}
	}; 		// 快門
	Camera.PictureCallback TakeRAW = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
		}
	}; // 拍照完成
	static String 		tmpFile 		= "report.jpg";
	private static Geocoder gc; 					// google 位置解析元件
	static String 		lastAddress= ""; 			// 最後位置
	static long 		mLastLocationMillis;
	/**
	 * One-shot flags: set when a new accident/road or CAM is found, consumed by the next visible
	 * blink of the matching warning Runnable.
	 */
	static boolean 		playAccidentWarring = false;
	static boolean 		playCAMWarring = false;
	/**
	 * Gates the accident/road sound to once per warning episode; it is set back to true when the
	 * warning is cleared.
	 */
	static boolean 		speechAccidentWarring = true;
	static boolean 		speechCAMtWarring = true;
	static Dialog 		dialog;
	static ArrayList<CCTV> 	cctvs = new ArrayList<CCTV>();
	static CopyOnWriteArrayList<Accident> accidents = new CopyOnWriteArrayList<Accident>(); // 下載時地圖與檢查仍在讀
	static CopyOnWriteArrayList<Road> roads = new CopyOnWriteArrayList<Road>();
	Accident acc;
	Road road;
	/**
	 * Start as empty objects rather than null so the first comparisons in the scan handlers have
	 * something to compare against.
	 */
	static Accident currentAccident = new Accident();
	static Road currentRoad = new Road();
	static MediaPlayer player; // 播放聲音
	/**
	 * Cache for showAccidentTask: when the requested URL equals lastAccidentUrl, lastBitmap is
	 * reused instead of being downloaded again.
	 */
	static Bitmap lastBitmap;
	static String lastAccidentUrl = "";
	/**
	 * Set true by each accident or road scan and false when the found item equals the current one;
	 * showAccident downloads the image only while it is true and otherwise paints a black frame.
	 * Both scans write it, so the one that finishes last decides.
	 */
	static boolean hasAccident = false;
	/**
	 * acadFriends is replaced as a whole by getCarManagerTask; acadViews holds the map child views
	 * built from it, so DrawMember can remove them before drawing again.
	 */
	static ArrayList<Position> acadFriends = new ArrayList<Position>(); // 車隊資料
	static ArrayList<LinearLayout> acadViews = new ArrayList<LinearLayout>(); // 車隊資料

	static AdBanner banner;
	/**
	 * Handles the reply to the voice-data check started in onCreate; when data is missing the user
	 * is sent to the engine's install screen. Speech setup itself happens in OIL.
	 */
	@Override
	protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == MY_TTS_CHECK_CODE) {
            if (resultCode ==
               TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Log.d("onActivityResult","onInit");
            } else {
                //missing data, install it
                Intent installIntent = new Intent();
                installIntent.setAction(
                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }
 
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hides the title bar and status bar; requestWindowFeature must come before setContentView
		// or the platform throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_screen);
		WindowManager WM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		LinearLayout l = (LinearLayout) findViewById(R.id.LL_Left);
		// Sizes the left column to a quarter of the display width, read through the deprecated
		// Display.getWidth.
		l.getLayoutParams().width=WM.getDefaultDisplay().getWidth()/4;
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The answer arrives in onActivityResult; the engine built right after reports readiness
		// separately through OIL, and until then GlobalVar has no engine to speak with.
		startActivityForResult(checkIntent, MY_TTS_CHECK_CODE);
		
		// 控制語音播放
		myTTS = new TextToSpeech(this, OIL); 
		LL_AD 	= (LinearLayout) findViewById(R.id.LL_AD);
		
		// The ad banner is placed in LL_AD; the listener below hides that whole area ten minutes
		// (600000 ms) after an ad is received.
		banner = new AdBanner(this, LL_AD); // 設定banner物件
		banner.setAPID("YOUR_KUAD_APID"); // 設定APID
		banner.appStart();
		LL_AD.addView(banner); // 將banner加入LinearLayout中
		
		banner.setkuADListener(new kuADListener(){			
			@Override
			public void onRecevie(String msg) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						LL_AD.setVisibility(View.GONE);
					}
				}, 600000);				
			}	
			@Override
			public void onFailedRecevie(String msg) {
			}
		});
		
		// init must run before the next steps: playSound uses player, and the battery receiver
		// writes TV_Battery, both created there.
		init(); // 主程式初始化

		try {
			AssetFileDescriptor afd = getAssets().openFd("warring.mp3");
			// Plays the warning MP3 once at start to confirm audio; the empty text is still passed
			// to GlobalVar.speak because myTTS now exists.
			playSound("",afd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs at once with the
		// current level and again on every change.
		registerReceiver(this.mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		 
		// 取得事故資料
		getAccidentHandler.post(getAccidentRunnable);
		// 設定重力加速度感測
		SetSensor();
		// By this point the first accident download is posted (it then repeats itself every five
		// minutes) and the accelerometer listener is registered; the bulletin is fetched once per
		// launch and checkGPS then prompts if GPS is off.
		getBulletin();
		// 檢查GPS是否開啟
		checkGPS();
	}

	
	// 語音 初始化事件
	private TextToSpeech myTTS = null;
	/**
	 * Request code matched in onActivityResult to recognise the voice-data check.
	 */
	final int MY_TTS_CHECK_CODE= 	9527; // 聲音初始化代碼
	/**
	 * Runs when the speech engine finishes starting. On success it publishes the engine to
	 * GlobalVar and maps each prompt text to a pre-recorded WAV under SavePath/Voice when that
	 * file exists, so speaking exactly that text plays the recording instead of synthesis. The
	 * keys must equal the strings later passed to playSound, for example
	 * getString(R.string.Spk_CAM).
	 */
	private TextToSpeech.OnInitListener OIL = new TextToSpeech.OnInitListener() {
		@SuppressWarnings("deprecation")
        public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS ) {
				GlobalVar.set_TTS(myTTS);
				Log.i("Road Eyes", "TTS Success");
				String text = "歡迎使用" + getString(R.string.app_name)+ "，開車時請勿操作手機。";
				String destFileName = GlobalVar.get_SavePath()+"/Voice/StartPage.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(text, destFileName);
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Upload.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_AutoUpload), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/GSensor.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_GSensor), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Cam.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_CAM), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Cam2.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_CAM2), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Normal.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Normal), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/North.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_North), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/South.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_South), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Accident.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Accident), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/ManyCar.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_ManyCar), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Working.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Working), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Barrier.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Barrier), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Disaster.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Disaster), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Report.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Report), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/ReportCancel.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_ReportCancel), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/ReportFinish.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_ReportFinish), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/ReportFail.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_ReportFail), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Control.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Control), destFileName);					
				}
				destFileName = GlobalVar.get_SavePath()+"/Voice/Failure.wav";
				if (new File(destFileName).exists()) {
					myTTS.addSpeech(getString(R.string.Spk_Failure), destFileName);					
				}
				// Spoken after the mappings so the welcome text can use StartPage.wav when it is
				// present.
				GlobalVar.speak(text);
			}
		}
	};
	// 取得事故資料
	Handler getAccidentHandler = new Handler();
	/**
	 * Hands each download to the pool so network work stays off the UI thread; the next run is
	 * queued only after getAccident returns, so the five-minute gap counts from the end of each
	 * download.
	 */
	Runnable getAccidentRunnable = new Runnable(){
		@Override
		public void run() {
			pool.execute(new Thread(new Runnable(){
				@Override
				public void run() {
					getAccident();
					// 60000*5 = 300000 ms, i.e. five minutes between refreshes.
					getAccidentHandler.postDelayed(getAccidentRunnable, 60000*5); 
				}
			}));

		}
	};

	// 取得訊息
	Handler getBulletinHandler = new Handler();
	Runnable getBulletinRunnable = new Runnable(){
		@Override
		public void run() {
			getBulletin(); 
		}
	};

	// 回報
	Handler reportHandler = new Handler();
	/**
	 * Posted five seconds after the report photo is taken, giving the user time to cancel from the
	 * dialog. It closes the dialog, then, if the report is still wanted and a fix exists, uploads
	 * on the pool: position, road type, speed, bearing and Report.jpg. On success it refreshes
	 * accidents so the new report appears; on any failure, or with no fix, it speaks the failure
	 * prompt and shows the button again.
	 */
	Runnable reportRunnable = new Runnable(){
		@Override
		public void run() {
			// dialog is static and may be null or belong to a window that is gone, so any error
			// here is swallowed.
			try {
				if (dialog.isShowing()) dialog.dismiss();
			} catch (Exception e) {
			}
			if (startReport && Rlocation != null) {
				pool.execute(new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							Message m = new Message();
							m.what = 2;
							// This code runs on a pool thread, so button changes go through
							// setBTNHandler, whose messages run on the UI thread.
							setBTNHandler.sendMessage(m);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("id", getCPU());
							params.put("lat", String.valueOf(Rlocation.getLatitude()));
							params.put("lon", String.valueOf(Rlocation.getLongitude()));
							params.put("roadtype", String.valueOf(RoadType));
							// Speed is sent in m/s here, unlike the fleet report, which sends
							// km/h.
							params.put("speed", String.valueOf(Rlocation.getSpeed()));
							params.put("bearing", String.valueOf(Rlocation.getBearing()));
							GlobalVar.POSTHttpsFileString(GlobalVar.ReportServer, "UTF-8",params,GlobalVar.get_SavePath()+"/Report.jpg");
							Message m1 = new Message();
							m1.what = 1;
							setBTNHandler.sendMessage(m1);

							// Remove before post so the five-minute cycle restarts from now
							// instead of a second chain being added.
							getAccidentHandler.removeCallbacks(getAccidentRunnable);
							getAccidentHandler.post(getAccidentRunnable);
							playSound(getString(R.string.Spk_ReportFinish), null);
							startReport = false;
						} catch (Exception e) { // 回報錯誤
							e.printStackTrace();
							startReport = false;
							setBTNHandler.sendEmptyMessage(1);
							playSound(getString(R.string.Spk_ReportFail), null);
						}
					}
				}));
                
			} else { // 回報錯誤
				// This branch runs on the UI thread, so the button can be touched directly.
				startReport = false;
				BTN_Report.setVisibility(Button.VISIBLE);
				playSound(getString(R.string.Spk_ReportFail), null);
			}
		}
	};

	// 回報時設定按鈕狀態
	Handler setBTNHandler = new Handler(){
		// Created during activity construction on the main thread, so these messages run there:
		// what 1 shows the report button, what 2 hides it and shows the uploading toast.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				BTN_Report.setVisibility(Button.VISIBLE);
				break;
			case 2:
				BTN_Report.setVisibility(Button.INVISIBLE);
				Toast.makeText(RoadEyesActivity.this, "回報資料中...", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Callback of the small preview SV1. On every surface change, including the first layout, it
	 * prepares the recorder without starting it, unless ReRec says a recording was running when
	 * the screen was left.
	 */
	static SurfaceHolder.Callback Cb1 = new SurfaceHolder.Callback(){ // 顯示畫面 Callback
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) { // 當畫面改變時發動
			if(!ReRec){
				setRecorder(holder,false); // 設定錄影裝置(包含錄影)
			}
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	/**
	 * Lets the big surface get laid out once, then hides it and detaches itself, so SV_main stays
	 * hidden until the SV1 tile is tapped.
	 */
	SurfaceHolder.Callback Cb2 = new SurfaceHolder.Callback(){ // 大畫面 Callback
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) { // 當畫面改變時發動
			SV_main.setVisibility(View.GONE);
			holder.removeCallback(Cb2);
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	/**
	 * Redraws the accident image whenever a surface using this callback (SV2 or SV3) changes,
	 * since SurfaceView content is lost when the surface is recreated.
	 */
	SurfaceHolder.Callback Cb3 = new SurfaceHolder.Callback(){ // 大畫面 Callback
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) { // 當畫面改變時發動
			showAccident();
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	/**
	 * Same redraw for the enlarged accident surface SV_main2, which is used when btn is 3.
	 */
	SurfaceHolder.Callback Cb4 = new SurfaceHolder.Callback(){ // 大畫面 Callback
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) { // 當畫面改變時發動
			showAccident();
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	/**
	 * Starts a new segment once the surface is ready, unless recording is already running.
	 */
	SurfaceHolder.Callback Cb_ReREC = new SurfaceHolder.Callback(){ // 重新錄影 Callback
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) { // 當畫面改變時發動
			if (!isRec) {
				Start_Rec();
			}
			holder.removeCallback(Cb2);
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	/**
	 * Sensor state kept between events: the last magnitude and the time of the last triggered
	 * upload.
	 */
	private static float lastAcc = 0; // 最後加速度大小
	private static long lastAccTime = 0; // 最後加速度時間
	private static boolean hasCalled = false;

	// 重力加速度感應式變化事件
	private SensorEventListener SL = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		// Turns a sudden jolt into an automatic upload of the current clip. Magnitude is
		// |x|+|y|+|z|; an event needs a change from the previous sample above
		// GlobalVar.get_GSensor() and more than 16 s since the last event. Example: at rest about
		// 9.8 (gravity on z); a reading (6, 2, 15) sums to 23, a change of 13.2, which triggers
		// when the threshold is 10. Only while recording: speak the prompt, after 10 s split the
		// segment, 3 s later upload the .txt log, 5 s after that the .mp4.
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Does nothing unless GlobalVar.DU is set, is_useDropbox is true and DU.LogIn()
			// returns true; LogIn is called on every sensor sample that reaches this line.
			if (GlobalVar.DU == null||!GlobalVar.is_useDropbox()||!GlobalVar.DU.LogIn()) return;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float newAcc = Math.abs(x) + Math.abs(y) + Math.abs(z); // 目前加速度
			// 加速度變化大於指定大小而且距離上次發生事件大於指定秒數
			if (Math.abs(newAcc - lastAcc) > GlobalVar.get_GSensor() && (System.currentTimeMillis() - lastAccTime) > 16000) 
			{
				// Stamped before the uploads are scheduled, so further jolts within 16 s are
				// ignored.
				lastAccTime = System.currentTimeMillis();
				// Captured now because the split below runs Start_Rec, which sets a new prefix;
				// the captured value still names the segment that contains the jolt.
				final String file = recProfix;
				Runnable uploadRunnable2 = new Runnable(){

					@Override
					public void run() {
						GlobalVar.DU.upload(new File(GlobalVar.get_SavePath()+"/Video/"+file+".mp4"));

					}	
				};
				Runnable uploadRunnable1 = new Runnable(){

					@Override
					public void run() {
						playSound(getString(R.string.Spk_AutoUpload),null);
						GlobalVar.DU.upload(new File(GlobalVar.get_SavePath()+"/Video/"+file+".txt"));
						new Handler().postDelayed(uploadRunnable2, 5000);

					}	
				};
				// The segment is split first so the .mp4 being uploaded is closed and complete,
				// rather than the file still being written.
				Runnable uploadRunnable = new Runnable(){
					@Override
					public void run() {
						if (isRec) {
							Stop_Rec();
							Start_Rec();
						}
						new Handler().postDelayed(uploadRunnable1, 3000);
						
					}
				};
				
				// Without a recording there is no clip to send, so the jolt only updates the
				// timestamps.
				if (isRec) {
					playSound(getString(R.string.Spk_GSensor),null);
					new Handler().postDelayed(uploadRunnable, 10000);
		
				} 
			}
			// Updated on every sample, so the threshold compares consecutive readings rather than
			// a fixed baseline.
			lastAcc = newAcc;
		}
	};

	// 錄影事件
	static Runnable recTimer_Runnable = new Runnable() {
		// Fired GlobalVar.get_RecTime() after each Start_Rec to cut recording into segments;
		// Start_Rec schedules the next cut.
		@Override
		public void run() {
			if (isRec) {
				Stop_Rec();
				Start_Rec();
			}
		}
	};

	/**
	 * REC_Timer drives segment splits, REC_Location the once-per-second log lines; Stop_Rec
	 * cancels both.
	 */
	static Handler REC_Timer = new Handler();
	/**
	 * While recording, appends one log line and reschedules itself a second later. Run after isRec
	 * has become false, it closes the log writers instead, which is why Stop_Rec calls it
	 * directly.
	 */
	static Runnable rec_Loc_Runnable = new Runnable() {
		@Override
		public void run() {
			if (isRec) {
				Rec_Loc();
				REC_Location.postDelayed(rec_Loc_Runnable, 1000);
			} else {
				// Closing the writer first flushes it; the file stream below is then closed as
				// well.
				try {
					bw_speed.close();
					fos_speed.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	static Handler REC_Location = new Handler();
	
	// 取得CPU賅號
	private String getCPU() throws UnsupportedEncodingException{
		// Builds the device identifier that the report uses as id and the fleet requests use as
		// password. The UUID's high half is the hash of ANDROID_ID; its low half combines the
		// device-ID hash shifted left 32 bits with the SIM-serial hash. The result is prefixed
		// with the URL-encoded manufacturer and model.
		final TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Prefixing with "" turns a null value into the text "null", so hashCode below never meets
		// null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		// Encoded because the value goes straight into query strings and form fields.
		return URLEncoder.encode(android.os.Build.MANUFACTURER,"UTF-8") + "-" + URLEncoder.encode(android.os.Build.MODEL,"UTF-8") +"-"+ deviceId;
	}

	// 繪製車隊
	private void DrawMember()
	{
		// Rebuilds the fleet markers: removes the views drawn last time, then for each member adds
		// a vertical box with the name above a car icon, anchored at its position with
		// bottom-centre gravity so the icon's base sits on the point.
		final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.car);
		for (LinearLayout l:acadViews)
		{
			mapView1.removeView(l);
		}
		// removeAll with the list itself empties it, matching the views just removed from the map.
		acadViews.removeAll(acadViews);


		for (int i=0; i < acadFriends.size(); i++)
		{
			
			ImageView myIV = new ImageView(RoadEyesActivity.this);
			myIV.setBackgroundDrawable(new BitmapDrawable(bmp));
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT
					);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			TextView TV = new TextView(this);
			TV.setText(acadFriends.get(i).Name);
			l.setBackgroundColor(Color.argb(150, 240, 240, 240));
			TV.setTextColor(Color.BLACK);
			l.addView(TV,params);
			l.addView(myIV,params);
			acadViews.add(l);
			// GeoPoint takes integer microdegrees: a latitude of 25.0478 becomes 25047800.
			final GeoPoint geoPoint = new GeoPoint(
					(int) (acadFriends.get(i).lat * 1E6), 
					(int) (acadFriends.get(i).lon * 1E6)
					);
	        MapView.LayoutParams geoLP = new MapView.LayoutParams( 
	                	LayoutParams.WRAP_CONTENT, 
	        			LayoutParams.WRAP_CONTENT,geoPoint, 
	                    Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL );
	        mapView1.addView(l,geoLP);
		}
	}
	
	// 設定螢幕喚醒
	@SuppressWarnings("deprecation")
	private void KeepScreenOn() {
		KeepScreenOff(); // 先釋放前一個(onResume 可能未經 onStop 再次執行)
		// A bright screen lock keeps the display on while driving; it is released by KeepScreenOff
		// in onStop and by finishAPP.
		wl = pm
				.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Road Eyes");
		wl.acquire();
	}

	// 設定螢幕休眠
	private void KeepScreenOff() {
		// Cleared after release so a second call does not release the same lock again.
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}

	// 車隊回報 Handler
	Handler CarManagerHandler = new Handler();
	/**
	 * While fleet mode is on, reports the latest fix with an HTTP GET and ignores the reply, then
	 * queues itself again. When the setting is off it does not reschedule, so the loop stays
	 * stopped until the next onResume posts it.
	 */
	Runnable CarManagerRunnable = new Runnable() {
		@Override
		public void run() {
			if (GlobalVar.is_useCarManager())
			{
				Rlocation = last_Location;
				if (Rlocation != null) {
					try {
						double lat = Rlocation.getLatitude();
						double lon = Rlocation.getLongitude();
						// m/s to km/h: 20 m/s becomes 72.0.
						float speed = Rlocation.getSpeed() * 3.6f;
						float bearing = Rlocation.getBearing();
						String url = "?lat=" + lat + "&lon=" + lon + "&speed="
								+ speed + "&bearing=" + bearing + "&member="+ GlobalVar.get_MemberID()+"&password="+getCPU();
						// Only the request matters; the stream is closed unread when one comes
						// back.
						InputStream is = GlobalVar.httpGetStream(GlobalVar.UpdatePosServer + url);
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				CarManagerHandler.postDelayed(CarManagerRunnable,GlobalVar.get_CarManagerReportTime());
			}
		}
	};
	
	// 車隊取得 Handler
	Handler getCarManagerHandler = new Handler();
	/**
	 * Fetches fleet positions when enabled; unlike the report loop it reschedules even while
	 * disabled, so fetching resumes as soon as the setting is turned on.
	 */
	Runnable getCarManagerRunnable = new Runnable() {
		@Override
		public void run() {
			if (GlobalVar.is_useCarManager())
			{
				new getCarManagerTask().execute("");
			}
			getCarManagerHandler.postDelayed(getCarManagerRunnable, GlobalVar.get_getCarManagerReportTime());
		}
	};


	
	// 執行續開始
	@Override
	public void onResume() {
		// Resumes work tied to the visible screen: wake lock, both fleet loops, a reload of the
		// CCTV and CAM lists (another screen may have changed the database), and the first storage
		// reclaim 60 s later.
		super.onResume();
		KeepScreenOn();
		CarManagerHandler.post(CarManagerRunnable);
		getCarManagerHandler.post(getCarManagerRunnable);
		DBUtility dbUtility = new DBUtility(this);
		GlobalVar.set_CCTVs(dbUtility.getAllCCTV());
		GlobalVar.set_CAMs(dbUtility.getAllCAM());
		dbUtility.close();
		recycleRecHandler.postDelayed(recycleRecRunnable, 60000);
	}

	// 執行續暫停
	@Override
	public void onPause() {
		// Stops both fleet loops; onResume posts them again, so only one chain of each runs at a
		// time.
		super.onPause();
		CarManagerHandler.removeCallbacks(CarManagerRunnable);
		getCarManagerHandler.removeCallbacks(getCarManagerRunnable);
	}

	// 執行續結束
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LCM.removeUpdates(listener); // 未經 finishAPP 結束時也停止
		getAccidentHandler.removeCallbacks(getAccidentRunnable);
		Handler_Time.removeCallbacks(show_time);
		if (isRec)
			Stop_Rec();
		sensorManager.unregisterListener(SL);
		if (myTTS != null)
		{
			myTTS.stop();
			myTTS.shutdown();
		}
		unregisterReceiver(mBroadcastReceiver);
	}

	// 執行續停止
	@Override
	public void onStop() {
		// Stops the storage reclaim loop, lets the screen sleep, remembers whether recording was
		// on and stops any stream player.
		super.onStop();
		recycleRecHandler.removeCallbacks(recycleRecRunnable);
		KeepScreenOff(); // 設定螢幕休眠
		// While ReRec is true, Cb1 leaves the recorder alone when the surface changes on return.
		ReRec = isRec; // 是否再次重新錄影
		if (FFMP.isPlaying())
		{
			FFMP.stopPlay();
		}
	}

	// 設定重力加速度感測
	protected void SetSensor() {
		// If the device has no accelerometer, nothing is registered and the G-sensor upload never
		// fires.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// Starting the clock now blocks uploads during the first 16 s, while the first
			// readings settle.
			lastAccTime = System.currentTimeMillis();
			sensorManager.registerListener(SL, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	/**
	 * Builds the screen: finds views, wires the surfaces and the tile/button click handlers,
	 * starts location updates and places the first position marker, then loads saved settings into
	 * GlobalVar. It must run before anything that uses player, the text views or the surfaces.
	 */
	private void init()
	{

		// This player serves RTSP feeds; setCCTV replaces it with a new one for each stream.
		FFMP = new FFMpegPlayer(this);
		FFMP.setOnPlayedListener(OPL);
		
		myCircleOverlay = new CircleOverlay();
		// 取得電源管理員物件
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		iv = new ImageView(this);
		mv = (MjpegView) findViewById(R.id.MV);
		mediaRecorder = new MediaRecorder();
		player = new MediaPlayer();

		IV_Accident = (ImageView) findViewById(R.id.IV_Accident);
		IV_Cam = (ImageView) findViewById(R.id.IV_CAM);
		TV_Battery = (TextView) findViewById(R.id.TV_BAT);
		TV_time = (TextView) findViewById(R.id.TV_Time);
		// Starts the clock loop; show_time reschedules itself every second.
		Handler_Time.postDelayed(show_time, 1000); // 每秒更新時間
		LLMain = (LinearLayout)findViewById(R.id.LL_Main);
		LL1 = (LinearLayout) findViewById(R.id.LL1);
		LL2 = (LinearLayout) findViewById(R.id.LL2);
		LL3 = (LinearLayout) findViewById(R.id.LL3);
		mapView1 = (MapView) findViewById(R.id.MapView1);
		// Addresses come back in Traditional Chinese to match the rest of the UI.
		gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
		TV_Speed = (TextView) findViewById(R.id.TV_Speed);
		TV_address = (TextView) findViewById(R.id.TV_Address);
		TV_gps = (TextView) findViewById(R.id.TV_GPS);

		SV_main = (SurfaceView) findViewById(R.id.SV_Main);
		svHolder_Main = SV_main.getHolder();
		// Camera preview surfaces need push buffers on older Android releases; setType is ignored
		// on newer ones.
		svHolder_Main.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		svHolder_Main.addCallback(Cb2);
		
		SV_main2 = (SurfaceView) findViewById(R.id.SV_Main2);
		svHolder_Main2 = SV_main2.getHolder();
		svHolder_Main2.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		svHolder_Main2.addCallback(Cb4);
		// The enlarged accident surface starts hidden and is shown only in mode 3.
		SV_main2.setVisibility(View.GONE);

		SV1 = (SurfaceView) findViewById(R.id.SV_1);
		svHolder1 = SV1.getHolder();
		svHolder1.addCallback(Cb1);
		svHolder1.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Enlarges the recording: the map moves into the LL1 tile and SV_main takes over the main
		// area. With start_rec true, setRecorder restarts an active recording on the big surface,
		// or just prepares on it.
		SV1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 主畫面
				resetScreen();
				SV_main.setVisibility(View.VISIBLE); // 大畫面(顯示錄影畫面)
				SV_main2.setVisibility(View.GONE); 
				LLMain.removeView(mapView1);
				LL1.addView(mapView1); // 地圖
				SV1.setVisibility(View.GONE); 
				btn = 1;
				svHolder1.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				setRecorder(svHolder_Main,true);
			}
		});

		SV2 = (SurfaceView) findViewById(R.id.SV_2);
		FFMP.setSurfaceView(SV2);
		svHolder2 = SV2.getHolder();
		svHolder2.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		svHolder2.addCallback(Cb3);
		// Enlarges the CCTV: the map moves into LL2, and a new MjpegView plus SV2 go into the main
		// area before the stream restarts. Clicking again while btn is 2 only runs resetScreen,
		// which puts the CCTV back in its tile, so the tile toggles.
		LL2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // CCTV1
				resetScreen();
				if (btn != 2) {
					resetScreen();
					SV_main.setVisibility(View.GONE);
					SV_main2.setVisibility(View.GONE);
					LLMain.removeView(mapView1);
					LL2.removeView(mv);
					LL2.removeView(SV2);
					LL2.addView(mapView1);
					btn = 2;
					mv = null;
					// A new view is built each time instead of moving the old one, and setCCTV
					// then starts the stream into it.
					mv = new MjpegView(getBaseContext());

					LLMain.addView(mv);
					LLMain.addView(SV2);

					// The distance in metres is appended only when the chosen CCTV carries one
					// (dist >= 0).
					if (currentCCTV.dist >= 0) {
						TV_address.setText(currentCCTV.Where + " ("
								+ (int) currentCCTV.dist + ")");
					} else {
						TV_address.setText(currentCCTV.Where);
					}

					setCCTV();

				}
			}
		});

		SV3 = (SurfaceView) findViewById(R.id.SV_3);
		svHolder3 = SV3.getHolder();
		svHolder3.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		svHolder3.addCallback(Cb3);
		// Enlarges the accident image; clicking again while btn is 3 only restores the map. Either
		// way the image is redrawn on whichever surface is now in use.
		LL3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 事故影像
				resetScreen();
				if (btn != 3) {
					SV_main.setVisibility(View.GONE);
					SV_main2.setVisibility(View.VISIBLE); 
					LLMain.removeView(mapView1);
					LL3.addView(mapView1);
					SV3.setVisibility(View.GONE); 
					btn = 3;
				}
				showAccident();
			}
		});

		// While a tile is enlarged, any touch restores the map and turns auto-centre back on.
		// Otherwise a drag (an action other than DOWN or UP) turns auto-centre off, and the
		// following UP only re-arms change. A plain tap calls resetScreen, which does nothing
		// while btn is 0.
		mapView1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { // 取消主畫面
				if (btn != 0) {
					resetScreen();
					autoCenter = true;
					BTN_GPS.setBackgroundResource(R.drawable.bg1);
					BTN_GPS.setImageResource(R.drawable.gps1a);
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (change) {
							resetScreen(); 
						} else {
							change = true;
						}
					} else {
						if (event.getAction() != MotionEvent.ACTION_DOWN) {
							change = false;
							autoCenter = false;
							BTN_GPS.setBackgroundResource(R.drawable.bg);
							BTN_GPS.setImageResource(R.drawable.gps1b);
						}
					}
				}
				// Returning false lets MapView still receive the event, so panning and zooming
				// keep working.
				return false;
			}
		});
		mapView1.setTraffic(true);
		MC = mapView1.getController();
		// Starting zoom; once fixes with speed arrive, onLocationChanged sets the zoom from the
		// speed.
		MC.setZoom(18);
		
		// These criteria only choose the provider for the initial last-known position; live
		// updates come from GPS every 1000 ms with no minimum distance.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		LCM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			// getBestProvider can return null when no provider is enabled; the exception is caught
			// and location stays null.
			location = LCM.getLastKnownLocation(LCM.getBestProvider(criteria,
					true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		LCM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
				listener);
		if (location != null) {
			GlobalVar.set_Location(location);
			last_Location = location;
			// Microdegrees, e.g. 25.033964 becomes 25033964; getAddress divides by 1E6 again.
			Double latitude = location.getLatitude() * 1E6;
			Double longitude = location.getLongitude() * 1E6;
			GeoPoint point = new GeoPoint(latitude.intValue(),
					longitude.intValue());
			if (autoCenter) {
				MC.setCenter(point);
			}
			getAddress(latitude, longitude);

			// Chooses the nearest CCTV so currentCCTV is set early; no stream starts while
			// showCCTV is false.
			ShowCCTV(location);

		}

		// Placed at the map centre for now; show_MyPos moves it to the fix and rotates it.
		iv = new ImageView(this);
		iv.setBackgroundResource(R.drawable.pos);
		MapView.LayoutParams geoLP = new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				mapView1.getMapCenter(), Gravity.CENTER);
		mapView1.addView(iv, geoLP);
		
		BTN_Rec = (ImageButton) findViewById(R.id.BTN_Rec);
		BTN_Rec.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if (isRec) { // 停止錄影
					Stop_Rec();
				} else { // 開始錄影
					Start_Rec();
				}
			}
		});
		
		BTN_Cctv = (ImageButton) findViewById(R.id.BTN_CCTV);
		// Toggles the CCTV feature: any RTSP playback is stopped first, then the feed is either
		// rebuilt into a new MjpegView and started, or stopped.
		BTN_Cctv.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showCCTV = !showCCTV;
				if (FFMP.isPlaying())
				{
					mv.setVisibility(View.VISIBLE);
					SV2.setVisibility(View.GONE);
					FFMP.stopPlay();
				}
				if (showCCTV) {
					BTN_Cctv.setBackgroundResource(R.drawable.bg1);
					BTN_Cctv.setImageResource(R.drawable.cctv1a);
					setCCTV1();
				} else {
					BTN_Cctv.setBackgroundResource(R.drawable.bg);
					BTN_Cctv.setImageResource(R.drawable.cctv1b);
					StopCCTV();
				}
			}
		});

		BTN_Report = (ImageButton) findViewById(R.id.BTN_Report);
		// Takes a photo and reports the current spot. The recorder is released first so the camera
		// can be opened for a still; a 640x480 JPEG is taken on the SV1 preview. The callback
		// saves Report.jpg, releases the camera and re-creates the recorder; because isRec is
		// still true, setRecorder with start_rec true starts a new segment.
		BTN_Report.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Presses during a pending report are ignored.
				if (!startReport) {
					startReport = true;
					v.setVisibility(View.INVISIBLE);
					if (mediaRecorder != null) { // 如果錄影裝置有開啟則關閉錄影程式並釋放
						// stop is only legal on a started recorder; on one that was only prepared
						// it throws.
						if (isRec) mediaRecorder.stop();
						mediaRecorder.release();
						mediaRecorder = null;
					}

					try {
						mCamera = Camera.open(); // 開啟相機
						mParameters = mCamera.getParameters();
						mParameters.setPictureFormat(ImageFormat.JPEG);
						mParameters.setPictureSize(640, 480);
						mCamera.setParameters(mParameters);
						mCamera.setPreviewDisplay(svHolder1);
						mCamera.startPreview();
						// Position captured at the moment of the press for the upload.
						Rlocation = last_Location;
						mCamera.takePicture(shutterCallback,null, new Camera.PictureCallback() {
									@Override
									public void onPictureTaken(byte[] data,Camera camera)
									{
										reportHandler.postDelayed(reportRunnable,5000); // 待影像存取成功後再回報

										try {
											Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
											File temp = new File(GlobalVar.get_SavePath()+"/Report.jpg");
											temp.delete();
											BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp));
											// Quality 25 keeps the upload small.
											mBitmap.compress(Bitmap.CompressFormat.JPEG, 25, bos);
											bos.flush();
											bos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										mCamera.stopPreview();
										mCamera.release();
										mCamera = null;
										try {
											mediaRecorder = new MediaRecorder();
											// Recording resumes on whichever surface is showing
											// the preview.
											if (btn == 1) setRecorder(svHolder_Main,true);
											else setRecorder(svHolder1,true);
										} catch (RuntimeException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								});
					} catch (Exception e) {
						e.printStackTrace();
						if (mCamera != null) {
							mCamera.stopPreview();
							mCamera.release();
							mCamera = null;
						}
					}
					playSound(getString(R.string.Spk_Report), null);
					// Pressing OK cancels the report: the pending reportRunnable is removed and
					// the button returns. If the runnable has already run, the upload goes ahead.
					dialog = new AlertDialog.Builder(RoadEyesActivity.this)
					.setMessage("是否取消回報?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// The cancel prompt is spoken only while a report is still pending.
							if (startReport)
							{
								 
								playSound(getString(R.string.Spk_ReportCancel), null);
							}
							startReport = false;
							reportHandler.removeCallbacks(reportRunnable);
							BTN_Report.setVisibility(Button.VISIBLE);
						}
					}).show();
				}
			}
		});
		
		BTN_GPS = (ImageButton) findViewById(R.id.BTN_GPS);
		BTN_GPS.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Toggles following the car; turning it on also pans the map to the last fix, if
				// any.
				autoCenter = !autoCenter;
				if (autoCenter) {
					BTN_GPS.setBackgroundResource(R.drawable.bg1);
					BTN_GPS.setImageResource(R.drawable.gps1a);
					if (last_Location != null) {
						Double longitude = last_Location.getLongitude() * 1E6;
						Double latitude = last_Location.getLatitude() * 1E6;
						final GeoPoint geoPoint = new GeoPoint(
								latitude.intValue(), longitude.intValue());
						MC.animateTo(geoPoint);
					}
				} else {
					BTN_GPS.setBackgroundResource(R.drawable.bg);
					BTN_GPS.setImageResource(R.drawable.gps1b);
				}
			}
		});
		
		BTN_Normal = (ImageButton) findViewById(R.id.BTN_Normal);
		BTN_Normal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setBTN runs only on a real change, so pressing the active road type again
				// neither speaks nor redraws.
				if (RoadType != 0) {
					RoadType = 0;
					setBTN();
				}
			}
		});
		
		BTN_South = (ImageButton) findViewById(R.id.BTN_South);
		BTN_South.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RoadType != 1) {
					RoadType = 1;
					setBTN();
				}
			}
		});
		
		BTN_North = (ImageButton) findViewById(R.id.BTN_North);
		BTN_North.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RoadType != 2) {
					RoadType = 2;
					setBTN();
				}
			}
		});
		// Loads saved settings; a missing or empty value keeps the GlobalVar default. All keys
		// share one try, so a value that fails to parse skips every key after it; a bad RoadCAM
		// value, for instance, leaves the CCTV, accident, quality, path and recycle settings at
		// their defaults.
		try{
		
			DBUtility dbUtility = new DBUtility(this);
		
			String setting = dbUtility.getSetting("UseCarManager");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_useCarManager(Boolean.parseBoolean(setting));
			}
			setting = dbUtility.getSetting("CarMember");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_MemberID(setting);
			}
			setting = dbUtility.getSetting("CurrentCade");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_CurrentCade(setting);
			}
	
			setting = dbUtility.getSetting("HighWayCAM");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_HighWay_Aleart_CAM(Integer.parseInt(setting));
			}
			setting = dbUtility.getSetting("RoadCAM");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_Road_Aleart_CAM(Integer.parseInt(setting));
			}
	
			setting = dbUtility.getSetting("HighWayCCTV");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_HighWay_Aleart_CCTV(Integer.parseInt(setting));
			}
			setting = dbUtility.getSetting("RoadCCTV");
			if (setting != null && !"".equals(setting)) { 
				GlobalVar.set_Road_Aleart_CCTV(Integer.parseInt(setting));
			}
	
			setting = dbUtility.getSetting("HighWayAccident");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_HighWay_Aleart_Accident(Integer.parseInt(setting));
			}
			setting = dbUtility.getSetting("RoadAccident");
			if (setting != null && !"".equals(setting)) { 
				GlobalVar.set_Road_Aleart_Accident(Integer.parseInt(setting));
			}
			setting = dbUtility.getSetting("VideoQuality");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_VideoQuality(Integer.parseInt(setting));
			}
			setting = dbUtility.getSetting("SavePath");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_SavePath(setting);
			}
			setting = dbUtility.getSetting("RecycleRec");
			if (setting != null && !"".equals(setting)) {
				GlobalVar.set_RecycleREC(Boolean.parseBoolean(setting));
			}
			dbUtility.close();

			
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// 設定道路按鈕狀態
	private void setBTN() {

		// Highlights the chosen road-type button, announces it by speech and toast, then redraws
		// map markers and fleet members for the new type.
		switch (RoadType) {
		case 0:
			BTN_Normal.setBackgroundResource(R.drawable.bg1);
			BTN_South.setBackgroundResource(R.drawable.bg);
			BTN_North.setBackgroundResource(R.drawable.bg);
			BTN_Normal.setImageResource(R.drawable.normal1a);
			BTN_South.setImageResource(R.drawable.south1b);
			BTN_North.setImageResource(R.drawable.north1b);
			playSound(getString(R.string.Spk_Normal), null);
			Toast.makeText(RoadEyesActivity.this, "一般道路", Toast.LENGTH_LONG)
					.show();
			break;
		case 1:
			BTN_Normal.setBackgroundResource(R.drawable.bg);
			BTN_South.setBackgroundResource(R.drawable.bg1);
			BTN_North.setBackgroundResource(R.drawable.bg);
			BTN_Normal.setImageResource(R.drawable.normal1b);
			BTN_South.setImageResource(R.drawable.south1a);
			BTN_North.setImageResource(R.drawable.north1b);
			playSound(getString(R.string.Spk_South), null);
			Toast.makeText(RoadEyesActivity.this, "國道南下", Toast.LENGTH_LONG)
					.show();
			break;
		case 2:
			BTN_Normal.setBackgroundResource(R.drawable.bg);
			BTN_South.setBackgroundResource(R.drawable.bg);
			BTN_North.setBackgroundResource(R.drawable.bg1);
			BTN_Normal.setImageResource(R.drawable.normal1b);
			BTN_South.setImageResource(R.drawable.south1b);
			BTN_North.setImageResource(R.drawable.north1a);
			playSound(getString(R.string.Spk_North), null);
			Toast.makeText(RoadEyesActivity.this, "國道北上", Toast.LENGTH_LONG)
					.show();
			break;
		}
		
		// addViewInMap removes every map child view, fleet markers included, so DrawMember must
		// run after it.
		addViewInMap();
		DrawMember();
	}

	/**
	 * Stops both feed kinds: the MJPEG view, the HTTP client's connections and any RTSP playback.
	 */
	private void StopCCTV()
	{
		// All steps share one try: if an earlier step throws (httpclient is still null before the
		// first MJPEG fetch, for example), the later ones are skipped.
		try {
			mv.stopPlayback();
			httpclient.getConnectionManager().shutdown();
			if (FFMP.isPlaying())
			{
				mv.setVisibility(View.VISIBLE);
				SV2.setVisibility(View.GONE);
				FFMP.stopPlay();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 回復畫面旗標
	private void resetScreen() { 
		// Undoes the swap recorded in btn and sets it back to 0; with btn already 0 it does
		// nothing.
		switch (btn) {
		case 1:// 為主畫面
			btn = 0;
			SV_main.setVisibility(View.GONE); 
			LL1.removeView(mapView1);
			LLMain.addView(mapView1);
			SV1.setVisibility(View.VISIBLE); 
			// With start_rec true, an active recording moves back to the small preview.
			setRecorder(svHolder1,true);
			TV_address.setText("");
			break;
		case 2:// 為CCTV1
			// Any RTSP playback must stop before its surface leaves the main area.
			if (FFMP.isPlaying())
			{
				FFMP.stopPlay();
				SV2.setVisibility(View.GONE);
				mv.setVisibility(View.VISIBLE);
			}

			btn = 0;
			SV_main.setVisibility(View.GONE);
			LL2.removeView(mapView1);
			LLMain.removeView(mv);
			LLMain.removeView(SV2);
			// A new MjpegView goes back into the tile, and setCCTV restarts the stream there.
			mv = new MjpegView(getBaseContext());
			LL2.addView(mv);
			LL2.addView(SV2);
			LLMain.addView(mapView1);
			setCCTV();
			TV_address.setText("");

			break;
		case 3:// 為事故影像
			btn = 0;
			SV_main.setVisibility(View.GONE);
			SV_main2.setVisibility(View.GONE);
			LL3.removeView(mapView1);
			LLMain.addView(mapView1);
			SV3.setVisibility(View.VISIBLE); 
			
			TV_address.setText("");
			showAccident();
			break;
		}
	}

	// 設定CCTV1
	private void setCCTV1() 
	{
		// Rebuilds the MJPEG view in whichever container holds it (main area when btn is 2, tile
		// LL2 otherwise), then starts the current feed.
		try {
			if (btn == 2) {
				LLMain.removeView(mv);
				LLMain.removeView(SV2);
				mv = new MjpegView(getBaseContext());
				LLMain.addView(mv);
				LLMain.addView(SV2);
			} else {
				LL2.removeView(mv);
				mv = new MjpegView(getBaseContext());
				LL2.addView(mv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setCCTV();
	}

	// 設定CCTV
	private void setCCTV() 
	{
		// Stops any RTSP playback and defaults to the MJPEG view; a stream is started only when
		// showCCTV is on, by the chosen CCTV's type.
		if (FFMP.isPlaying())
		{
			mv.setVisibility(View.VISIBLE);
			SV2.setVisibility(View.GONE);
			FFMP.stopPlay();
		}

		SV2.setVisibility(View.GONE);
		mv.setVisibility(View.VISIBLE);

		if (btn == 2) {
			TV_address.setText(currentCCTV.Where);
		}


		// With & both sides are evaluated, but on booleans the result equals &&.
		if (currentCCTV.VideoType == CCTV.VideoType_MJPEG & showCCTV) {
			SV2.setVisibility(View.GONE);
			mv.setVisibility(View.VISIBLE);
			new ShowRealTimeCCTVTask().execute("");
		} else if (currentCCTV.VideoType == CCTV.VideoType_RTSP & showCCTV) {
			mv.setVisibility(View.GONE);
			SV2.setVisibility(View.VISIBLE);
			// A new player for each RTSP URL, wired to the same listener and surface.
			FFMP = null;
			FFMP = new FFMpegPlayer(getBaseContext());
			FFMP.setOnPlayedListener(OPL);
			FFMP.setSurfaceView(SV2);
			FFMP.playURL(currentCCTV.URL);
		}
	}

	/**
	 * MapActivity requires this; false means no route information is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	// 定期回收錄影空間
	Runnable recycleRecRunnable = new Runnable(){
		// Reclaims storage every 60 s while RecycleREC is on; once it is off the loop ends until
		// onResume schedules it again.
		@Override
		public void run() {
			recycleRec();
			if(GlobalVar.get_RecycleREC())recycleRecHandler.postDelayed(recycleRecRunnable,60000);
		}
	};
	Handler recycleRecHandler = new Handler();

	// 顯示目前位置在畫面上
	private void show_MyPos()
	{
		// Redraws the position marker: removes the previous arrow and accuracy circle, adds a new
		// CircleOverlay, rotates the arrow bitmap by the fix's bearing and anchors it at the fix.
		if (last_Location != null) {
			try {
				// While addViewInMap is rebuilding, it has already removed every child and
				// overlay, so these removals are skipped.
				if (!isDrawMap) {
					mapView1.removeView(iv);
					mapView1.getOverlays().remove(myCircleOverlay);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			myCircleOverlay = new CircleOverlay();
			mapView1.getOverlays().add(myCircleOverlay);

			final GeoPoint geoPoint = new GeoPoint(
					(int) (last_Location.getLatitude() * 1E6),
					(int) (last_Location.getLongitude() * 1E6));
			MapView.LayoutParams geoLP = new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					geoPoint, Gravity.CENTER);

			Bitmap bmp;
			if (btn == 0)
				bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.pos_mid);
			else
				bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.pos_mid);

			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(bmpWidth, bmpHeight);
			matrix.setRotate(last_Location.getBearing());
			final Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,
					bmpHeight, matrix, true);

			iv.setBackgroundDrawable(new BitmapDrawable(resizeBmp));
			mapView1.addView(iv, geoLP);
		}
	}

	// 解析目前位置
	private void getAddress(final Double latitude, final Double longitude) {
		// Takes microdegree values. In CCTV mode it shows the camera's place and distance, in
		// accident mode the accident's distance, otherwise a reverse-geocoded address at most once
		// per add_time_diff.
		if (btn == 2) { // 為CCTV
			if (currentCCTV.dist >= 0) {
				TV_address.setText(currentCCTV.Where + " (" + (int) currentCCTV.dist + ")");
			} else {
				TV_address.setText(currentCCTV.Where);
			}
		} else if (btn == 3) {
			if (currentAccident.dist > 0) {
				TV_address.setText("距離 " + (int) currentAccident.dist + " 公尺");
			} else {
				TV_address.setText("");
			}
		} else if ((System.currentTimeMillis() - add_last_time) > add_time_diff) // 距離上次發生時間大於3秒
		{
			// Example with 3000 ms: fixes at 0, 1, 2 and 3.5 s geocode only at 0 and 3.5 s.
			add_last_time = System.currentTimeMillis();
			// Called from the UI thread, so runOnUiThread runs the lookup immediately, on that
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// An empty result list throws IndexOutOfBounds and a null one
						// NullPointerException; both are caught and the previous address stays on
						// screen.
						Address address = gc.getFromLocation(
								latitude / 1E6, 
								longitude / 1E6, 1)
								.get(0);
						lastAddress = address.getAddressLine(0);
						TV_address.setText(lastAddress);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (IndexOutOfBoundsException e) { // 此處查無地址
						e.printStackTrace();
					}
				}
			});
		}
	}

	// 顯示CCTV
	private void ShowCCTV(Location location) {
		// Picks the nearest CCTV of the current road type within a radius (1000 m on ordinary
		// roads, 6000 m on highways) and within 45° either side of the heading. If the choice
		// differs from currentCCTV the feed is restarted on it; if none qualifies the feed stops
		// and currentCCTV becomes empty.
		int dist_min; // 距離最小值
		if (RoadType == 0) { // 依據道路種類設定最大搜尋距離
			dist_min = 1000;
		} else {
			dist_min = 6000;
		}
		int found =0;
		int degree = 45; // 搜尋角度
		// Heading window with wrap-around: bearing 20 gives b_min -25, raised to 335, and b_max
		// 65, raised to 425, so the window is 335..425.
		float b_min = location.getBearing() - degree; // 角度最小值
		float b_max = location.getBearing() + degree; // 角度最大值
		if (b_min < 0) {
			b_min = b_min + 360;
		}
		if (b_max < b_min) {
			b_max = b_max + 360;
		}
		double dist = -1; // 距離記錄
		CCTV cctv = new CCTV(); // 找寻到的CCTV
		for (CCTV c : GlobalVar.get_CCTVs()) {
			// results[0] is the distance in metres and results[1] the initial bearing from the car
			// to the camera, in -180..180.
			if (c.RoadType == RoadType) {
				float[] results = new float[3];
				Location.distanceBetween(location.getLatitude(),
						location.getLongitude(), c.Latitude, c.Longitude,
						results);
				double distance = results[0];
				if (distance < dist || dist < 0) {
					if (distance < dist_min) {
						// Bearings are moved into the window's range: -10 becomes 350 (inside
						// 335..425), and 30 becomes 390 (also inside).
						float a = results[1];
						if (a < 0) {
							a = a + 360;
						}
						if (a < b_min) {
							a = a + 360;
						}

						if (a > b_min && a < b_max) {
							// When a new candidate is within 150 m of the current best, the two
							// are compared by orientation: the CCTV whose Bearing, folded into
							// 0..180, is nearer the folded heading wins, and is stored with the
							// new distance.
							if (Math.abs(cctv.dist-distance)<150.0)
							{
								float c0,c1,f;
								c0 = location.getBearing();
								c1 = c.Bearing>180?c.Bearing-180:c.Bearing;
								f = cctv.Bearing>180?cctv.Bearing-180:cctv.Bearing;
								if (c0 > 180) {
									c0 = c0 - 180;
								}
								if (Math.abs(f-c0) < Math.abs(c1-c0))
								{
									c = cctv;
								}
							}
							// dist is written onto the CCTV object from the shared list, and later
							// distance comparisons use it.
							cctv = c;
							cctv.dist = distance;
							dist = distance;

							found++;
						}
					}
				}
			}
		}
		// equals decides whether the feed must change, so a repeated pick leaves a running stream
		// alone.
		if (found>0) {
			if (!currentCCTV.equals(cctv)) {// 如果找到的CCTV跟目前CCTV不相同
				currentCCTV = cctv;
				StopCCTV();
				setCCTV1();
			}
		} else {
			currentCCTV = new CCTV();
			StopCCTV();
		}
	}

	// 設定是否錄影
	private static void setRecorder(SurfaceHolder sh, boolean start_rec) {
		// With start_rec true and recording active, it just restarts via Start_Rec, which picks
		// its surface from btn rather than sh. Otherwise it prepares without starting: deletes an
		// empty previous file, resets or creates the recorder and configures a high-quality
		// profile forced to H.264/MP4 at the quality size and 15 fps. It then prepares a
		// timestamped output on sh's surface.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		if (isRec && start_rec) { // 如果正在錄影中
			Start_Rec();
		}
		else { 
			try {
				// A prepared recorder that never starts leaves a zero-length file; this removes
				// it.
				File ff = new File(recFile);
				if (ff.exists() && ff.length() == 0) {
					ff.delete();
				}

				if (mediaRecorder != null) {
					mediaRecorder.reset();
				}
				else
				{
					mediaRecorder = new MediaRecorder(); // 實體化錄影裝置
				}

				CamcorderProfile cpHigh = CamcorderProfile
						.get(CamcorderProfile.QUALITY_HIGH);
				CamcorderProfile
							.get(CamcorderProfile.QUALITY_LOW);
				// Sources must be set before setProfile, and the preview surface and output file
				// before prepare, per MediaRecorder's state order.
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // 設定影像來源
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 設定聲音來源
				mediaRecorder.setPreviewDisplay(sh.getSurface()); // 設定顯示畫面

				 
				cpHigh.videoCodec = MediaRecorder.VideoEncoder.H264; // 設定編碼格式
				cpHigh.fileFormat = MediaRecorder.OutputFormat.MPEG_4;// 設定檔案格式副檔名為mp4
				 
				// Quality 0..3 maps to 320x240, 640x480, 800x480 and 1280x720; any other value
				// keeps the profile's own size.
				switch(GlobalVar.get_VideoQuality()){
				case 0:
					cpHigh.videoFrameWidth = 320; // 設定寬
					cpHigh.videoFrameHeight = 240; // 設定高
					break;
				case 1:
					cpHigh.videoFrameWidth = 640; // 設定寬
					cpHigh.videoFrameHeight = 480; // 設定高
					break;
				case 2:
					cpHigh.videoFrameWidth = 800; // 設定寬
					cpHigh.videoFrameHeight = 480; // 設定高
					break;
				case 3:
					cpHigh.videoFrameWidth = 1280; // 設定寬
					cpHigh.videoFrameHeight = 720; // 設定高
					break;
				}				
				cpHigh.videoFrameRate = 15; // 設定幀率
				mediaRecorder.setProfile(cpHigh); // 錄影裝置設定
				// Named yyyyMMddHHmmss.mp4 so names sort by time, which recycleRec relies on to
				// delete the oldest first.
				recFile = GlobalVar.get_SavePath()+"/Video/"
						+ sdf.format(new Date(System.currentTimeMillis()))
						+ ".mp4";
				File ff1 = new File(GlobalVar.get_SavePath()+"/Video/");
				if (!ff1.exists()) {
					ff1.mkdirs();
				}
				mediaRecorder.setOutputFile(recFile);

				mediaRecorder.prepare(); // 準備錄影

				// On a recorder error the button turns red and a fresh recorder is prepared on the
				// surface matching btn, with recording left off.
				mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){ // 錄影裝置發生錯誤事件
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						mr.reset();
						isRec = false;
						BTN_Rec.setBackgroundResource(R.drawable.bg_err); // 改變感光圖按鈕為紅色
						if (btn == 1) setRecorder(svHolder_Main,false);
						else setRecorder(svHolder1,false);
					}
				});
			} catch (IllegalStateException e) {
				BTN_Rec.setBackgroundResource(R.drawable.bg_err); // 改變感光圖按鈕為紅色
				e.printStackTrace();
			} catch (IOException e) {
				BTN_Rec.setBackgroundResource(R.drawable.bg_err); // 改變感光圖按鈕為紅色
				e.printStackTrace();
			}
		}
	}

	// 開始錄影
	private static void Start_Rec() { 
		// Starts a new segment on a brand-new recorder. The old one is reset and released, and an
		// empty leftover file is deleted. The new recorder gets the same settings as setRecorder
		// and writes to <stamp>.mp4, with a <stamp>.txt log opened beside it. It then starts the
		// per-second logging and schedules the next split after GlobalVar.get_RecTime().
		try {
			mediaRecorder.reset();
			mediaRecorder.release();
			// The previous recFile is usually the prepared-but-unstarted output from setRecorder,
			// which stays empty.
			File ff = new File(recFile);
			if (ff.exists() && ff.length() == 0) {
				ff.delete();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			mediaRecorder = new MediaRecorder();
			CamcorderProfile cpHigh = CamcorderProfile
					.get(CamcorderProfile.QUALITY_HIGH);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // 設定影像來源
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 設定聲音來源
			cpHigh.videoCodec = MediaRecorder.VideoEncoder.H264; // 設定編碼格式
			cpHigh.fileFormat = MediaRecorder.OutputFormat.MPEG_4; // 設定檔案格式副檔名為mp4
			switch(GlobalVar.get_VideoQuality()){
			case 0:
				cpHigh.videoFrameWidth = 320; // 設定寬
				cpHigh.videoFrameHeight = 240; // 設定高
				break;
			case 1:
				cpHigh.videoFrameWidth = 640; // 設定寬
				cpHigh.videoFrameHeight = 480; // 設定高
				break;
			case 2:
				cpHigh.videoFrameWidth = 800; // 設定寬
				cpHigh.videoFrameHeight = 480; // 設定高
				break;
			case 3:
				cpHigh.videoFrameWidth = 1280; // 設定寬
				cpHigh.videoFrameHeight = 720; // 設定高
				break;
			}
			cpHigh.videoFrameRate = 15; // 設定幀率
			mediaRecorder.setProfile(cpHigh); // 錄影裝置設定

			// Preview goes to the big surface when the recording tile is enlarged, otherwise to
			// the small one.
			if (btn == 1)
				mediaRecorder.setPreviewDisplay(svHolder_Main.getSurface());
			else
				mediaRecorder.setPreviewDisplay(svHolder1.getSurface());
			recProfix = sdf.format(new Date(System.currentTimeMillis()));
			recFile = GlobalVar.get_SavePath()+"/Video/"
					+recProfix 
					+ ".mp4";

			File ff1 = new File(GlobalVar.get_SavePath()+"/Video/");
			if (!ff1.exists()) {
				ff1.mkdirs();
			}		
			mediaRecorder.setOutputFile(recFile);
			mediaRecorder.prepare();
			// isRec is set only after start succeeds; an exception leaves it unchanged and turns
			// the button red.
			mediaRecorder.start();
			isRec = true;
			BTN_Rec.setBackgroundResource(R.drawable.bg1);
			BTN_Rec.setImageResource(R.drawable.rec1a);

			File file = new File(GlobalVar.get_SavePath()+"/Video/"+recProfix+".txt");
			file.createNewFile();
			fos_speed = new FileOutputStream(file);
			bw_speed = new BufferedWriter(new OutputStreamWriter(fos_speed));

			// Rec_Loc increments before writing, so the first line carries index 0.
			rec_time = -1;

			mediaRecorder
					.setOnErrorListener(new MediaRecorder.OnErrorListener() {
						@Override
						public void onError(MediaRecorder mr, int what,
								int extra) {
							mr.reset();
							isRec = false;
							BTN_Rec.setBackgroundResource(R.drawable.bg_err);
							if (btn == 1)
								setRecorder(svHolder_Main,false);
							else
								setRecorder(svHolder1,false);
						}
					});
			// The first log line is written straight away; rec_Loc_Runnable then repeats every
			// second.
			REC_Location.post(rec_Loc_Runnable);

			REC_Timer.postDelayed(recTimer_Runnable, GlobalVar.get_RecTime());
		} catch (IllegalStateException e) {
			BTN_Rec.setBackgroundResource(R.drawable.bg_err);
			e.printStackTrace();
		} catch (IOException e) {
			BTN_Rec.setBackgroundResource(R.drawable.bg_err);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Line index within the current segment's log, about one per second.
	 */
	static int rec_time = -1;

	// 處理地理位置相關資料
	private static void Rec_Loc() {
		// Writes one line: index,epochMillis,lon,lat,speed km/h,bearing,address, e.g.
		// "3,<millis>,121.56,25.03,54.0,180.0,<address>". Without a fix only "index," is written,
		// so the line count still follows elapsed seconds. Each line is flushed so the log
		// survives an abrupt stop.
		rec_time++;
		String line;
		line = rec_time + ",";
		if (last_Location != null) {
			line = rec_time + "," + System.currentTimeMillis() + "," + last_Location.getLongitude()
					+ ',' + last_Location.getLatitude() + ","
					+  last_Location.getSpeed() * 3.6 + "," + last_Location.getBearing()+ ","+lastAddress;
		}
		try {
			bw_speed
					.write(line + "\n");
			bw_speed.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 停止錄影
	private static void Stop_Rec() {
		// Stops and resets the recorder; stop throws when too little was recorded, and that is
		// caught. It then updates the button, cancels the logging and split timers, closes the log
		// and prepares a new recorder on the surface matching btn.
		try {
			mediaRecorder.stop();
			mediaRecorder.reset();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}

		isRec = false;
		BTN_Rec.setBackgroundResource(R.drawable.bg);
		BTN_Rec.setImageResource(R.drawable.rec1b);
		REC_Location.removeCallbacks(rec_Loc_Runnable);
		rec_Loc_Runnable.run(); // isRec 已為 false: 關閉速度檔
		REC_Timer.removeCallbacks(recTimer_Runnable);
		// Leaves a prepared recorder behind so the preview stays live.
		if (btn == 1)
			setRecorder(svHolder_Main,false);
		else
			setRecorder(svHolder1,false);
	}

	// 載入 MJPEG 的物件
	class ShowRealTimeCCTVTask extends AsyncTask<String, Integer, String> {

		/**
		 * Filled in the background and read in onPostExecute; it stays null when the request
		 * failed, and the NullPointerException there is caught.
		 */
		HttpResponse res = null;
		@Override
		protected String doInBackground(String... params) {
			// Opens the MJPEG feed: 6 s to connect, 3 s per read. The client is stored in the
			// static httpclient so StopCCTV can shut its connections down.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000); // 連線時間
			HttpConnectionParams.setSoTimeout(httpParameters, 3000); // 讀取時間
			httpclient = new DefaultHttpClient(httpParameters);
			try {
				HttpGet request = new HttpGet(currentCCTV.URL);
				res = httpclient.execute(request);
				// For CCTVs whose place name contains 台北市, one extra request goes to
				// GlobalVar.TaipeiCounterServer and its stream is closed unread.
				if (currentCCTV.Where.contains("台北市"))
					{
					InputStream is = GlobalVar.httpsGetStream(GlobalVar.TaipeiCounterServer);
					is.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// On failure StopCCTV is called from this background thread.
				StopCCTV();
			} catch (IOException e) {
				e.printStackTrace();
				StopCCTV();
			} catch (Exception e) {
				e.printStackTrace();
				StopCCTV();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Only a 200 response has its body handed to the view, wrapped in an
				// MjpegInputStream on the UI thread.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						mv.setSource(new MjpegInputStream(res.getEntity().getContent()));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
					mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
					mv.showFps(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 取得事故資料
	private void getAccident() {
		// Refreshes hazard data when a network is active. First it parses the accident CSV, then
		// the road-event XML into roads, and finally asks the UI thread to redraw. Both lists are
		// cleared before each download, so scans running meanwhile see empty or partial lists;
		// CopyOnWriteArrayList lets them iterate without a ConcurrentModificationException.
		if (IsInternetConnection()) { // 在有網路連線下
			try {
				accidents.clear();
				String Url = GlobalVar.AccidentServer1;
				BufferedReader br = new BufferedReader(
						new InputStreamReader(GlobalVar.httpsGetStream(Url))
						);
				String line;
				while (true)
				{
					line = br.readLine();
					if (line == null) {
						break;
					}
					// Lines starting with ';' are comments; data lines need at least 7 fields:
					// id,time,lat,lon,roadtype,bearing,pic.
					if (!line.startsWith(";"))
					{
						String[] result = line.split(",");
						// Shorter lines are skipped, but a bad number throws out to the outer
						// catch, which also ends the road-event download.
						if (result.length > 6) {
							Accident acc = new Accident();
							acc.id = Integer.parseInt(result[0]);
							acc.Time = Long.parseLong(result[1]);
							acc.Latitude = Double.parseDouble(result[2]);
							acc.Longitude = Double.parseDouble(result[3]);
							acc.RoadType = Integer.parseInt(result[4]);
							acc.Bearing = Float.parseFloat(result[5]);
							acc.Pic = result[6];
							accidents.add(acc);
						}
					}
				}
				br.close();
				
				Url = "https://app.example:450/RoadEyes/RoadData_LC.xml";
				roads.clear();
				// httpGetStream may return null, and then no road events are loaded.
				InputStream is = GlobalVar.httpGetStream(Url);
				if (is!=null)
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					dbf.setExpandEntityReferences(false); // 不展開外部實體
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(is);
					is.close();
					if (doc.hasChildNodes()) {
						doc.getDocumentElement().normalize();
						// Expected shape: govtwsimpledc > Road_data > Record > fields, with the
						// GPS field holding X1 and Y1.
						NodeList nList = doc.getElementsByTagName("govtwsimpledc");
						if (nList != null) {
							Node node = nList.item(0);
							NodeList nList2 = node.getChildNodes();
							if (nList2 != null) {
								for (int i = 0; i < nList2.getLength(); i++) {
									String tag2 = nList2.item(i).getNodeName();
									if ("Road_data".equalsIgnoreCase(tag2)) {
										Node node2 = nList2.item(i);
										NodeList nList3 = node2.getChildNodes();
										for (int j=0;j<nList3.getLength();j++)
										{
											String tag3 = nList3.item(j).getNodeName();
											Road tmpRoad = new Road();
											Boolean add = true;
											if ("Record".equalsIgnoreCase(tag3)) {
												Node node3 = nList3.item(j);
												NodeList nList4 = node3.getChildNodes();
												for (int k=0; k<nList4.getLength(); k++){
													String tag4 = nList4.item(k).getNodeName();
													if ("status".equalsIgnoreCase(tag4)){
														// Records whose status is 排除 are left out. A field
														// with no text makes getFirstChild() null, and the
														// NullPointerException ends parsing with the roads
														// gathered so far.
														if ("排除".equals(nList4.item(k).getFirstChild().getNodeValue())) add = false;
													}
													if ("number".equalsIgnoreCase(tag4))
														tmpRoad.ID = nList4.item(k).getFirstChild().getNodeValue();
													// Text event types map to Road.TYPE_* values; 道路施工
													// and 其他 both become TYPE_Working.
													if ("roadtype".equalsIgnoreCase(tag4)){
														String tmpString = nList4.item(k).getFirstChild().getNodeValue();
														if ("道路施工".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Working;
														if ("其他".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Working;
														if ("阻塞".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_ManyCars;
														if ("災變".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Disaster;
														if ("事故".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Accident;
														if ("交通障礙".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Barrier;
														if ("交通管制".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Control;
														if ("號誌故障".equalsIgnoreCase(tmpString)) tmpRoad.Type = Road.TYPE_Failure;
													}
													if ("happentime".equalsIgnoreCase(tag4)){
														String tmpString = nList4.item(k).getFirstChild().getNodeValue();
														// Times are parsed in the device's time zone.
														SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
														tmpRoad.Happentime=sdf.parse(tmpString).getTime();
													}
													if ("updatetime".equalsIgnoreCase(tag4)){
														String tmpString = nList4.item(k).getFirstChild().getNodeValue();
														SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
														tmpRoad.Updatetime=sdf.parse(tmpString).getTime();
													}
													if ("Comment".equalsIgnoreCase(tag4))
														tmpRoad.Comment = nList4.item(k).getFirstChild().getNodeValue();
													if ("Direction".equalsIgnoreCase(tag4)){
														try {
															String tmpString = nList4.item(k).getFirstChild().getNodeValue();
															if (tmpString != null){
																if ("N".equalsIgnoreCase(tmpString)||tmpString.contains("北")) tmpRoad.Direct=Road.Direct_North;
																if ("S".equalsIgnoreCase(tmpString)||tmpString.contains("南")) tmpRoad.Direct=Road.Direct_South;
																if ("E".equalsIgnoreCase(tmpString)||tmpString.contains("西")) tmpRoad.Direct=Road.Direct_East;
																if ("W".equalsIgnoreCase(tmpString)||tmpString.contains("東")) tmpRoad.Direct=Road.Direct_West;
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													// Reads tmpRoad.Direct as already set, so it depends
													// on Direction appearing before area in the record.
													// Only 國道 areas get a highway type (North/East 2,
													// South/West 1); others keep the default.
													if ("area".equalsIgnoreCase(tag4)){
														String tmpString = nList4.item(k).getFirstChild().getNodeValue();
														if (tmpString != null && tmpString.contains("國道")){
															if (tmpRoad.Direct==Road.Direct_North)tmpRoad.RoadType=2;
															if (tmpRoad.Direct==Road.Direct_East)tmpRoad.RoadType=2;
															if (tmpRoad.Direct==Road.Direct_South)tmpRoad.RoadType=1;
															if (tmpRoad.Direct==Road.Direct_West)tmpRoad.RoadType=1;

														}  
													}
													if ("GPS".equalsIgnoreCase(tag4)){
														Node node5 = nList4.item(k);
														NodeList nList5 = node5.getChildNodes();
														for (int l=0; l<nList5.getLength(); l++){
															String tag5 = nList5.item(l).getNodeName();
															// X1 is the longitude and Y1 the latitude; an
															// unparsable value leaves the coordinate at its
															// default.
															if ("X1".equalsIgnoreCase(tag5)){
																try
																{
																	tmpRoad.Lng = Double.parseDouble(nList5.item(l).getFirstChild().getNodeValue());
																}catch (Exception e)
																{
																	e.printStackTrace();
																}
															}
															if ("Y1".equalsIgnoreCase(tag5)){
																try
																{
																	tmpRoad.Lat = Double.parseDouble(nList5.item(l).getFirstChild().getNodeValue());
																}catch (Exception e)
																{
																	e.printStackTrace();
																}
															}
														}
													}
												}
											}
											if (add) {
												roads.add(tmpRoad);
											}

										}
									}
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even after a parse error, so the map always shows whatever was loaded.
			addViewHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created on the UI thread, so the redraw requested from the pool thread runs there.
	 */
	Handler addViewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			addViewInMap();
		}
	};
	
	// 地圖根據事故資料繪製小圖示
	private void addViewInMap() {

		
		// Rebuilds the map from scratch. All overlays and child views go, the route overlay is
		// added back, then icons for CAMs, accidents and road events of the current road type;
		// show_MyPos re-adds the position marker and circle. Fleet markers are not re-added here.
		mapView1.getOverlays().removeAll(mapView1.getOverlays());
		MyOverlay myOverlay = new MyOverlay();
		mapView1.getOverlays().add(myOverlay);
		if (mapView1.getChildCount() > 0) {
			mapView1.removeAllViews();
		}
		// Tells show_MyPos and onLocationChanged that a rebuild is in progress.
		isDrawMap = true;
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.cam1a);
		try {
			for (CAM cam : GlobalVar.get_CAMs())
			{
				if (cam.RoadType == RoadType)
				{
					ImageView iv2 = new ImageView(this);
					iv2.setBackgroundDrawable(new BitmapDrawable(bmp));
					final GeoPoint geoPoint2 = new GeoPoint(
							(int) (cam.Latitude * 1E6),
							(int) (cam.Longitude * 1E6));
					MapView.LayoutParams geoLP2 = new MapView.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							geoPoint2, Gravity.CENTER);
					try {
						mapView1.addView(iv2, geoLP2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Accidents and road events share the warning icon.
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.warring_mid);

			for (Accident acc : accidents) {
				if (acc.RoadType == RoadType) {
					ImageView iv1 = new ImageView(this);
					iv1.setBackgroundDrawable(new BitmapDrawable(bmp));

					final GeoPoint geoPoint = new GeoPoint(
							(int) (acc.Latitude * 1E6),
							(int) (acc.Longitude * 1E6));
					MapView.LayoutParams geoLP = new MapView.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							geoPoint, Gravity.CENTER);
					try {
						mapView1.addView(iv1, geoLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (roads != null) {
				for (Road road:roads) {
					// Roads without coordinates keep 0 and are not drawn.
					if (road.Lat != 0d && road.Lng != 0d && road.RoadType == RoadType) {
						ImageView iv1 = new ImageView(this);
						iv1.setBackgroundDrawable(new BitmapDrawable(bmp));
						final GeoPoint geoPoint = new GeoPoint(
								(int) (road.Lat * 1E6),
								(int) (road.Lng * 1E6));
						MapView.LayoutParams geoLP = new MapView.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
								geoPoint, Gravity.CENTER);
						try {
							mapView1.addView(iv1, geoLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		isDrawMap = false;
		// Re-adds the position marker that removeAllViews took off.
		show_MyPos();
	}

	// 檢查事故
	Thread checkAccidentThread = new Thread(new Runnable() {
		// Run on the pool as a plain Runnable. It finds the nearest accident of the current road
		// type within 800 m (ordinary) or 2000 m (highway) and 60° of the heading, stores it in
		// acc and notifies the UI thread. With no fix, the NullPointerException is caught and acc
		// stays an empty Accident.
		@Override
		public void run() {
			acc = new Accident();
			hasAccident = true;

			try {
				int dist_min;

				// Same wrap-around window as ShowCCTV, 60° wide on each side.
				if (RoadType == 0) {
					dist_min = 800;
				} else {
					dist_min = 2000;
				}
				int degree = 60;
				float b_min = last_Location.getBearing() - degree;
				float b_max = last_Location.getBearing() + degree;
				if (b_min < 0) {
					b_min = b_min + 360;
				}
				if (b_max < b_min) {
					b_max = b_max + 360;
				}
				double dist = -1;
				for (Accident ac : accidents) {
					if (ac.RoadType == RoadType) {
						float[] results = new float[12];
						Location.distanceBetween(last_Location.getLatitude(),
								last_Location.getLongitude(), ac.Latitude,
								ac.Longitude, results);
						double distance = results[0];
						if (distance < dist || dist < 0) {
							if (distance < dist_min) {
								float a = results[1];
								if (a < 0) {
									a = a + 360;
								}
								if (a < b_min) {
									a = a + 360;
								}

								if (a > b_min && a < b_max) {

									// dist is written onto the shared Accident object, and the UI
									// handler later reads it.
									acc = ac;
									acc.dist = distance;
									dist = distance;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Finding the same accident again clears hasAccident, so showAccident skips the
			// download.
			if (acc.equals(currentAccident)) hasAccident = false;
			
			checkAccidentThreadhHandler.sendEmptyMessage(0);
		}
	});
	
	/**
	 * On the UI thread: a different accident id switches currentAccident, redraws the image and
	 * arms the sound. A positive distance starts the one-second blink loop if it is not running;
	 * anything else stops it and hides the icon.
	 */
	Handler checkAccidentThreadhHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (currentAccident != null) {
				if (acc == null) {
				show_Accident_Warring = false;
				speechAccidentWarring = true;
				IV_Accident.setVisibility(ImageView.INVISIBLE);
				}
				else {
				if (currentAccident.id != acc.id) {// 如果找到的事故跟目前事故不相同
					currentAccident = acc;
					showAccident();
					playAccidentWarring = true;
				}
				currentAccident = acc;
				if (currentAccident.dist > 0) {
					if (!show_Accident_Warring) { // 如果還沒啟動事故警告
						show_Accident_Warring = true;
						AccidentHandler.post(AccidentRunnable);
					}
				} else {
					AccidentHandler.removeCallbacks(AccidentRunnable);
					show_Accident_Warring = false;
					speechAccidentWarring = true;
					IV_Accident.setVisibility(ImageView.INVISIBLE); 
				}
				}
			} else {
				show_Accident_Warring = false;
				speechAccidentWarring = true;
				IV_Accident.setVisibility(ImageView.INVISIBLE); 
			}	
			super.handleMessage(msg);
		};	
	};	

	// 檢查交通事件
	Thread checkRoadThread = new Thread(new Runnable() {
		// Road-event version of the accident scan: radius 800 m or 4000 m, 60° window; with no fix
		// nothing is scanned or sent.
		@Override
		public void run() {
			if (last_Location != null)
			{
				road = new Road();
				// hasAccident is shared with the accident scan, so whichever scan finishes last
				// decides whether showAccident downloads.
				hasAccident = true;
				try {
					int dist_min;
					if (RoadType == 0) {
						dist_min = 800;
					} else {
						dist_min = 4000;
					}
					int degree = 60;
					float b_min = last_Location.getBearing() - degree;
					float b_max = last_Location.getBearing() + degree;
					if (b_min < 0) {
						b_min = b_min + 360;
					}
					if (b_max < b_min) {
						b_max = b_max + 360;
					}
					double dist = -1;
					for (Road rd : roads) {
						if (rd.RoadType == RoadType) {
							float[] results = new float[2];
							Location.distanceBetween(last_Location.getLatitude(),
									last_Location.getLongitude(), rd.Lat,
									rd.Lng, results);
							double distance = results[0];
							if (distance < dist || dist < 0) {
								if (distance < dist_min) {
									float a = results[1];
									if (a < 0) {
										a = a + 360;
									}
									if (a < b_min) {
										a = a + 360;
									}

									if (a > b_min && a < b_max) {

										road = rd;
										road.dist = distance;
										dist = distance;
									}
								}
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (road.equals(currentRoad)) hasAccident = false;
				checkRoadHandler.sendEmptyMessage(0);
			}
		}
	});
	
	/**
	 * Compares IDs rather than objects: a different ID switches currentRoad, redraws and arms the
	 * sound. A positive distance starts the road blink loop; otherwise it stops and resets the
	 * accident icon and speech gate.
	 */
	Handler checkRoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!currentRoad.ID.equals(road.ID)) {// 如果找到的事故跟目前事故不相同
				currentRoad = road;
				showAccident();
				playAccidentWarring = true;
			}
			currentRoad = road;

			if (currentRoad.dist > 0) {
				if (!show_Accident_Warring2) { // 如果還沒啟動事故警告
					show_Accident_Warring2 = true;
					RoadHandler.post(RoadRunnable);
				}
			} else {
				RoadHandler.removeCallbacks(RoadRunnable);
				show_Accident_Warring2 = false;
				speechAccidentWarring = true;
				IV_Accident.setVisibility(ImageView.INVISIBLE); 
			}
		};	
	};	
		
		// 檢查CAM
	Thread checkCAMThread = new Thread(new Runnable() {
		// CAM scan: nearest CAM of the current road type within 300 m (ordinary) or 1000 m
		// (highway) and 45° of the heading. A changed id arms the sound; currentCAM is then set
		// from this pool thread and the UI handler is notified.
		@Override
		public void run() {
			CAM c = new CAM();
			try {
				int dist_min;
				if (RoadType == 0) {
					dist_min = 300;
				} else {
					dist_min = 1000;
				}
				int degree = 45;
				float b_min = last_Location.getBearing() - degree;
				float b_max = last_Location.getBearing() + degree;
				if (b_min < 0) {
					b_min = b_min + 360;
				}
				try {
					if (b_max < b_min) {
						b_max = b_max + 360;
					}

					double dist = -1;
					for (CAM cam : GlobalVar.get_CAMs()) {
						if (cam.RoadType == RoadType) {
							float[] results = new float[3];
							Location.distanceBetween(
									last_Location.getLatitude(),
									last_Location.getLongitude(), cam.Latitude,
									cam.Longitude, results);
							double distance = results[0];
							if (distance < dist || dist < 0) {
								if (distance < dist_min) {
									float a = results[1];
									if (a < 0) {
										a = a + 360;
									}
									if (a < b_min) {
										a = a + 360;
									}
									if (a > b_min && a < b_max) {
										c = cam;
										c.dist = distance;
										dist = distance;
									}
								}
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (currentCAM.id != c.id) {
					playCAMWarring = true;
					speechCAMtWarring = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set even when the scan threw, so the warning clears once no camera is ahead.
			currentCAM = c;
			checkCAMThreadhHandler.sendEmptyMessage(0);
		}
	});

	/**
	 * A positive distance starts the 500 ms blink loop once; otherwise the loop is removed and the
	 * icon hidden.
	 */
	Handler checkCAMThreadhHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (currentCAM.dist > 0) {
				if (!show_CAM_Warring) {
					show_CAM_Warring = true;
					CAMHandler.post(CAMRunnable);
				}
			} else {
				CAMHandler.removeCallbacks(CAMRunnable);
				new IV_CAM_InvisibleHandler().sendEmptyMessage(0);
				show_CAM_Warring = false;
			}
		};	
	};	
	
	
	// CAM 事件
	Handler CAMHandler = new Handler();
	/**
	 * Blinks IV_Cam every 500 ms (one full cycle per second) while show_CAM_Warring is set. On
	 * each turn to visible, if a new camera armed the sound and its id is not 0, it plays the MP3
	 * and then speaks the camera prompt followed by the speed limit.
	 */
	Runnable CAMRunnable = new Runnable() {
		@Override
		public void run() {
			if (IV_Cam.getVisibility() == ImageView.VISIBLE) {
				IV_Cam.setVisibility(ImageView.INVISIBLE); // 隱藏
			} else {
				IV_Cam.setVisibility(ImageView.VISIBLE); // 可視
				// Read once, then cleared, so the sound plays once per camera.
				boolean warring = playCAMWarring;
				if ((currentCAM.id !=0) & warring) {
					playCAMWarring = false;
					try {
						AssetFileDescriptor afd = getAssets().openFd("warring.mp3");
						player.reset();
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close(); // 播放器已自有一份
						player.prepare();
				        player.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Spells the limit in Chinese numerals: 110 gives hundreds 1, tens 1, ones 0,
					// i.e. "1百1拾"; 105 gives "1百零5"; 60 gives "6拾"; each ends with 公里.
					String speed = "";
					if (currentCAM.speed > 0) {
						speed = "，限速";
						
						int hundreds = currentCAM.speed/100;
						int tens = (currentCAM.speed/10) - hundreds * 10;
						int ones = currentCAM.speed - hundreds*100 - tens*10;
						if (hundreds>0) speed = speed + hundreds +"百";
						if (tens>0) speed = speed + tens +"拾";
						else if (ones>0) speed = speed + "零";
						if (ones>0) speed = speed + ones;
						speed = speed + "公里。";
						
					}

					// Cameras flagged viaduct use the alternate prompt.
					if (currentCAM.viaduct) {
						playSound(getString(R.string.Spk_CAM2),null);
						playSound(speed,null);
					} else {
						playSound(getString(R.string.Spk_CAM), null);
						playSound(speed, null);
					}

				}

			}
			// The loop ends when the scan handler clears the flag.
			if (show_CAM_Warring) {
				CAMHandler.postDelayed(CAMRunnable, 500);
			}
		}
	};
	
	/**
	 * Each instance is created on the UI thread, so its message hides the icon there.
	 */
	class IV_CAM_InvisibleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			IV_Cam.setVisibility(ImageView.INVISIBLE); // 隱藏
		}
	}
	
	// 事故事件
	Handler AccidentHandler = new Handler();
	/**
	 * Blinks IV_Accident every second while show_Accident_Warring is set. The sound needs both a
	 * newly found accident (playAccidentWarring) and no sound yet in this episode
	 * (speechAccidentWarring).
	 */
	Runnable AccidentRunnable = new Runnable() {
		@Override
		public void run() {
			if (IV_Accident.getVisibility() == ImageView.VISIBLE) {
				IV_Accident.setVisibility(ImageView.INVISIBLE); // 隱藏
			} else {
				IV_Accident.setVisibility(ImageView.VISIBLE); // 可視
				if (playAccidentWarring) {
					playAccidentWarring = false;
					if (speechAccidentWarring) {
						speechAccidentWarring = false;
						try {
							AssetFileDescriptor afd = getAssets().openFd("warring.mp3");
							player.reset();
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close(); // 播放器已自有一份
							player.prepare();
					        player.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
						playSound(getString(R.string.Spk_Accident),null);
					}
				}
			}
			if (show_Accident_Warring) {
				AccidentHandler.postDelayed(AccidentRunnable, 1000);
			}
		}
	};
	
	// 道路異常事件
	Handler RoadHandler = new Handler();
	/**
	 * Road-event twin of AccidentRunnable, using the second flag; it speaks a prompt chosen by
	 * currentRoad.Type, and types without a case get only the MP3.
	 */
	Runnable RoadRunnable = new Runnable() {
		@Override
		public void run() {
			if (IV_Accident.getVisibility() == ImageView.VISIBLE) {
				IV_Accident.setVisibility(ImageView.INVISIBLE); // 隱藏
			} else {
				IV_Accident.setVisibility(ImageView.VISIBLE); // 可視
				if (playAccidentWarring) {
					playAccidentWarring = false;
					if (speechAccidentWarring) {
						speechAccidentWarring = false;
						try {
							AssetFileDescriptor afd = getAssets().openFd("warring.mp3");
							player.reset();
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close(); // 播放器已自有一份
							player.prepare();
					        player.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
						switch (currentRoad.Type){
						case Road.TYPE_Accident:
							playSound(getString(R.string.Spk_Accident),null);
							break;
						case Road.TYPE_Working:
							playSound(getString(R.string.Spk_Working),null);
							break;
						case Road.TYPE_ManyCars:
							playSound(getString(R.string.Spk_ManyCar),null);
							break;
						case Road.TYPE_Barrier:
							playSound(getString(R.string.Spk_Barrier),null);
							break;
						case Road.TYPE_Disaster:
							playSound(getString(R.string.Spk_Disaster),null);
							break;
						case Road.TYPE_Control:
							playSound(getString(R.string.Spk_Control),null);
							break;
						case Road.TYPE_Failure:
							playSound(getString(R.string.Spk_Failure),null);
							break;
						}
						
					}
				}
			}
			if (show_Accident_Warring2) {
				RoadHandler.postDelayed(RoadRunnable, 1000);
			}
		}
	};
	
	

	// 檢查網路是否連接
	private boolean IsInternetConnection() {
		// Returns true only when an active network exists and reports itself connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		} else {
			return ni.isConnected();
		}
	}

	// 下載並顯示事故資料
	private void showAccident(){
		// Redraws the accident image on the surface for the current mode. In mode 3 the distance
		// is shown first. If hasAccident is set, the image is fetched by showAccidentTask;
		// otherwise the cached URL is cleared and the surface is painted black.
		if (btn == 3)
		{
			if (currentAccident.dist>0) 
				TV_address.setText("距離 "+(int)currentAccident.dist+ " 公尺");
			else TV_address.setText("");
		}
		// The image always comes from currentAccident.Pic, even when a road-event scan triggered
		// the redraw.
		String url = "https://app.example:450/RoadEyes/Report/"+currentAccident.Pic;
		if (hasAccident) new showAccidentTask().execute(url);
		else
		{
			lastAccidentUrl = "";
			// A blank bitmap, so the same fit-and-centre drawing leaves a black frame.
			Bitmap bm = Bitmap.createBitmap(320, 240,Bitmap.Config.ARGB_8888);
			SV3.setClickable(false);
			SurfaceHolder SH;
			if (btn == 3) SH = svHolder_Main2;
			else SH = svHolder3;
			SH.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			Canvas c = null;
			try {
				// Locks the holder so two draws on the same surface do not interleave.
				synchronized (SH) {
					c = SH.lockCanvas();
					if (c != null) {
						c.drawColor(Color.BLACK);
						if (bm != null) {
							float x = c.getWidth();
							float y = c.getHeight();
							float f;
							// Scales to fit: for a 480x320 canvas and a 640x480 bitmap the ratios
							// are 0.75 and 0.667, so f = 0.667, giving 427x320 drawn 26 px from
							// the left.
							if (x / bm.getWidth() > y / bm.getHeight()) {
								f = y / bm.getHeight();
							} else {
								f = x / bm.getWidth();
							}
							Matrix matrix = new Matrix();
							matrix.postScale(f, f);
							bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
									bm.getHeight(), matrix, true);
							c.drawBitmap(bm,
									(c.getWidth() - bm.getWidth()) / 2,
									(c.getHeight() - bm.getHeight()) / 2, null);
						}
					}
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			} finally { 
				if (c != null)
				{
					SH.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * Fetches and draws the accident image: downloads only when the URL differs from the last
	 * request, otherwise reuses lastBitmap; drawing happens in onPostExecute on the UI thread.
	 */
	class showAccidentTask extends
			AsyncTask<String, Integer, String> {
		Bitmap bm = null;
		@Override
		protected String doInBackground(String... params) {
			// The URL is recorded before the download, so a repeat request is served from
			// lastBitmap.
			if (!lastAccidentUrl.equals(params[0])){
				lastAccidentUrl = params[0];
				InputStream is = GlobalVar.httpsGetStream(params[0]);

				if (is != null) {
					try {
						bm = BitmapFactory.decodeStream(is);
						SV3.setClickable(false);
						lastBitmap = bm;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else
			{
				bm = lastBitmap;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			SurfaceHolder SH;
			// The surface is chosen when drawing, so a mode change during the download still lands
			// on the right one.
			if (btn == 3) SH = svHolder_Main2;
			else SH = svHolder3;
			SH.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			Canvas c = null;
			try {
				synchronized (SH) {
					c = SH.lockCanvas();
					if (c != null) {
						c.drawColor(Color.BLACK);
						
						if (bm != null) {
							float x = c.getWidth();
							float y = c.getHeight();
							float f;
							if (x / bm.getWidth() > y / bm.getHeight()) {
								f = y / bm.getHeight();
							} else {
								f = x / bm.getWidth();
							}
							Matrix matrix = new Matrix();
							matrix.postScale(f, f);
							bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
									bm.getHeight(), matrix, true);
							c.drawBitmap(bm,
									(c.getWidth() - bm.getWidth()) / 2,
									(c.getHeight() - bm.getHeight()) / 2, null);
						}
					}
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			} finally { 
				if (c != null)
				{
					SH.unlockCanvasAndPost(c);
				}
			}
		}
	}

	// 以 AsyncTask 檢查事故
	class checkAccidentTask extends AsyncTask<String, Integer, String> {
		/**
		 * AsyncTask form of checkAccidentThread; acc is created in onPreExecute on the UI thread
		 * and read back in onPostExecute.
		 */
		Accident acc;

		@Override
		protected String doInBackground(String... params) {
			hasAccident = true;
			try {
				int dist_min;
				if (RoadType == 0) {
					dist_min = 800;
				} else {
					dist_min = 2000;
				}
				int degree = 60;
				float b_min = last_Location.getBearing() - degree;
				float b_max = last_Location.getBearing() + degree;
				if (b_min < 0) {
					b_min = b_min + 360;
				}
				if (b_max < b_min) {
					b_max = b_max + 360;
				}
				double dist = -1;
				for (Accident ac : accidents) {
					if (ac.RoadType == RoadType) {
						float[] results = new float[12];
						Location.distanceBetween(last_Location.getLatitude(),
								last_Location.getLongitude(), ac.Latitude,
								ac.Longitude, results);
						double distance = results[0];
						if (distance < dist || dist < 0) {
							if (distance < dist_min) {
								float a = results[1];
								if (a < 0) {
									a = a + 360;
								}
								if (a < b_min) {
									a = a + 360;
								}
								if (a > b_min && a < b_max) {
									acc = ac;
									acc.dist = distance;
									dist = distance;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (acc.equals(currentAccident)) hasAccident = false;
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Starts as an empty Accident, so with no match the handler sees a non-null value with
			// no distance.
			acc = new Accident();
		}

		@Override
		protected void onPostExecute(String result) {
			// Mirrors checkAccidentThreadhHandler: a new id switches and arms the sound, a
			// positive distance starts the blink, anything else clears it.
			if (currentAccident != null && acc != null) {
				if (currentAccident.id != acc.id) {// 如果找到的事故跟目前事故不相同
					currentAccident = acc;
					showAccident();
					playAccidentWarring = true;
				} else {
					currentAccident = acc;
				}
				if (currentAccident.dist > 0) {
					if (!show_Accident_Warring) { // 如果還沒啟動事故警告
						show_Accident_Warring = true;
						AccidentHandler.post(AccidentRunnable);
					}
				} else {
					show_Accident_Warring = false;
					speechAccidentWarring = true;
					IV_Accident.setVisibility(ImageView.INVISIBLE);
				}
			} else {
				show_Accident_Warring = false;
				speechAccidentWarring = true;
				IV_Accident.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	// 以 AsyncTask 檢查CAM
	class checkCAMTask extends AsyncTask<String, Integer, String> {
		/**
		 * AsyncTask form of checkCAMThread; onPostExecute starts or stops the CAM blink from the
		 * currentCAM this sets.
		 */
		@Override
		protected String doInBackground(String... params) {
			CAM c = new CAM();
			try {
				int dist_min;
				if (RoadType == 0) {
					dist_min = 300;
				} else {
					dist_min = 1000;
				}
				int degree = 45;
				float b_min = last_Location.getBearing() - degree;
				float b_max = last_Location.getBearing() + degree;
				if (b_min < 0) {
					b_min = b_min + 360;
				}
				try {
					if (b_max < b_min) {
						b_max = b_max + 360;
					}
					double dist = -1;
					for (CAM cam : GlobalVar.get_CAMs()) {
						if (cam.RoadType == RoadType) {
							float[] results = new float[3];
							Location.distanceBetween(
									last_Location.getLatitude(),
									last_Location.getLongitude(), cam.Latitude,
									cam.Longitude, results);
							double distance = results[0];
							if (distance < dist || dist < 0) {
								if (distance < dist_min) {
									float a = results[1];
									if (a < 0) {
										a = a + 360;
									}
									if (a < b_min) {
										a = a + 360;
									}
									if (a > b_min && a < b_max) {
										c = cam;
										c.dist = distance;
										dist = distance;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (currentCAM.id != c.id) {
					playCAMWarring = true;
					speechCAMtWarring = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			currentCAM = c;
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			if (currentCAM.dist > 0) {
				if (!show_CAM_Warring) {
					show_CAM_Warring = true;
					CAMHandler.post(CAMRunnable);
				}
			} else {
				new IV_CAM_InvisibleHandler().sendEmptyMessage(0);
				show_CAM_Warring = false;
			}
		}
	}

	// 以 AsyncTask 檢查交通事件
	class checkRoadTask extends AsyncTask<String, Integer, String> {
		/**
		 * AsyncTask form of checkRoadThread; road is created in onPreExecute.
		 */
		Road road;

		@Override
		protected String doInBackground(String... params) {
			if (last_Location != null) {
				try {
					hasAccident = true;
					int dist_min;
					if (RoadType == 0) {
						dist_min = 800;
					} else {
						dist_min = 4000;
					}
					int degree = 60;
					float b_min = last_Location.getBearing() - degree;
					float b_max = last_Location.getBearing() + degree;
					if (b_min < 0) {
						b_min = b_min + 360;
					}
					if (b_max < b_min) {
						b_max = b_max + 360;
					}
					double dist = -1;
					for (Road rd : roads) {
						if (rd.RoadType == RoadType) {
							float[] results = new float[2];
							Location.distanceBetween(last_Location.getLatitude(),
									last_Location.getLongitude(), rd.Lat,
									rd.Lng, results);
							double distance = results[0];
							if (distance < dist || dist < 0) {
								if (distance < dist_min) {
									float a = results[1];
									if (a < 0) {
										a = a + 360;
									}
									if (a < b_min) {
										a = a + 360;
									}
									if (a > b_min && a < b_max) {
										road = rd;
										road.dist = distance;
										dist = distance;
									}
								}
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (road.equals(currentRoad)) hasAccident = false;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			road = new Road();
		}

		@Override
		protected void onPostExecute(String result) {
			// Same ID comparison and blink control as checkRoadHandler.
			if (!currentRoad.ID.equals(road.ID)) {// 如果找到的事故跟目前事故不相同
				currentRoad = road;
				showAccident();
				playAccidentWarring = true;
			} else {
				currentRoad = road;
			}
			if (currentRoad.dist > 0) {
				if (!show_Accident_Warring2) { // 如果還沒啟動事故警告
					show_Accident_Warring2 = true;
					RoadHandler.post(RoadRunnable);
				}
			} else {
				show_Accident_Warring2 = false;
				speechAccidentWarring = true;
				IV_Accident.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	// 取得車隊成員位置
	class getCarManagerTask extends AsyncTask<String, Integer, String> {
		/**
		 * Filled in the background and swapped into acadFriends only in onPostExecute, so
		 * DrawMember never sees a half-read list; a failed request leaves it empty and clears the
		 * markers.
		 */
		ArrayList<Position> friends = new ArrayList<Position>(); // 讀到的成員, 畫圖前才換上

		@Override
		protected String doInBackground(String... params) {
			try {
				// The same device identifier as the report id serves as the password.
				String url = "?motorcade=" + GlobalVar.get_CurrentCade() + "&member=" + GlobalVar.get_MemberID()
						+ "&password=" + getCPU();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						GlobalVar.httpGetStream(GlobalVar.GetCadePosServer + url)));
				String line;
				while (true)
				{
					line = br.readLine();
					if (line == null) {
						br.close();
						return null;
					}
					// Member lines look like "Pos,m1,Car1,121.5,25.0,60,90": member, name, lon,
					// lat, speed, bearing.
					if (line.startsWith("Pos,")) {
						try {
							// Limit 7 keeps any further commas inside the bearing field; a
							// malformed line is skipped alone.
							String[] result = line.split(",", 7);
							Position tmpPosition = new Position();
							tmpPosition.Member = result[1];
							tmpPosition.Name = result[2];
							tmpPosition.lon = Double.parseDouble(result[3]);
							tmpPosition.lat = Double.parseDouble(result[4]);
							tmpPosition.speed = Float.parseFloat(result[5]);
							tmpPosition.bearing = Float.parseFloat(result[6]);
							friends.add(tmpPosition);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			acadFriends = friends;
			DrawMember();
		}
	}
	
	// 載入系統選單
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu entries are defined in R.menu.menu1.
		super.onCreateOptionsMenu(menu);
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.menu1, menu); 
		return true;
	}

	// 系統選單被選取事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		// Every entry records ReRec = isRec before leaving, so returning does not re-prepare the
		// recorder while a recording was active. The route screen gets the last fix as "lat,lon"
		// when one exists.
		switch (item.getItemId()) {
		case R.id.Menu_Route:
			ReRec = isRec;
			Intent intent = new Intent(RoadEyesActivity.this,RouteActivity.class);
			Bundle bundle = new Bundle();
			if (last_Location!=null)
			{
				bundle.putString("myLocation", last_Location.getLatitude() + "," +last_Location.getLongitude());
				intent.putExtras(bundle);
			}
			startActivity(intent);
			break;
		case R.id.Menu_CarManager:
			ReRec = isRec;
			startActivity(new Intent(RoadEyesActivity.this,CarManagerActivity.class));
			break;
		case R.id.Menu_Bulletin:
			ReRec = isRec;
			startActivity(new Intent(RoadEyesActivity.this,BulletinActivity.class));
			break;
		case R.id.Menu_Setting:
			ReRec = isRec;
			startActivity(new Intent(RoadEyesActivity.this,SettingActivity.class));
			break;
		case R.id.Menu_About:
			ReRec = isRec;
			startActivity(new Intent(RoadEyesActivity.this,AboutActivity.class));
			break;
		default:
			return false;
		}
		return true;
	}

	// 點擊手機返回鍵事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 keeps a held key from opening several dialogs; OK leads to finishAPP.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) { // 按下後退鍵
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.AskExitApp))
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finishAPP();
								}
							}).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 結束App
	private void finishAPP()
	{
		// Shuts down before finishing: stops accident refresh and the clock, deletes an empty
		// recording file, stops location updates and speech, releases the recorder and wake lock.
		// onDestroy runs afterwards and repeats some of these steps.
		getAccidentHandler.removeCallbacks(getAccidentRunnable);
		Handler_Time.removeCallbacks(show_time);
		File ff = new File(recFile);
		if (ff.exists() && ff.length() == 0) {
			ff.delete();
		}
		LCM.removeUpdates(listener);
		myTTS.shutdown();
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
		if (wl != null) {
			wl.release();
		}
		wl = null;
		finish();
	}

	// 播放聲音
	private void playSound(String spkText,AssetFileDescriptor afd)
	{
		// Plays an asset through player when one is given, then speaks spkText when speech exists.
		// There is no reset before setDataSource, so the asset path suits a fresh player as at
		// startup; the warning Runnables reset player themselves.
		if (afd != null)
		{
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close(); // 播放器已自有一份
				player.prepare();
		        player.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Texts registered in OIL play their WAV file instead of synthesis.
		if (spkText != null && myTTS != null) GlobalVar.speak(spkText);
	}

	// 顯示時間
	Runnable show_time = new Runnable() {
		// Updates the clock text once per second, rescheduling itself on Handler_Time.
		@Override
		public void run() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			TV_time.setText(sdf.format(System.currentTimeMillis()));
			Handler_Time.postDelayed(show_time, 1000); // 每秒更新時間
		}
	};

	// 消息相關事件
	private void getBulletin()
	{
		// Shows applicable notices in one dialog. Lines are "x,message,minVersion,maxVersion",
		// with ';' lines skipped. A notice is shown when min ≤ versionCode ≤ max, or whenever max
		// is 0. Example with versionCode 12: (10,15) shown, (13,15) hidden, (13,0) shown.
		boolean isConnection = IsInternetConnection(); // 檢查網路是否連線
		try {
			if (isConnection) { 
				BufferedReader br = new BufferedReader(new InputStreamReader(
						GlobalVar.httpsGetStream(GlobalVar.BulletinServer)));
				String line;
				String msg = "";
				int i = 0;
				while (true)
				{
					line = br.readLine();
					if (line == null) {
						break;
					}
					if (!line.startsWith(";"))
					{
						// Limit 4 keeps extra commas in the last field, so the message itself
						// cannot contain commas.
						String[] result = line.split(",",4);										
						int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						try {
							int min = Integer.parseInt(result[2]);
							int max = Integer.parseInt(result[3]);
							// A line with fewer than four fields throws ArrayIndexOutOfBounds,
							// which the inner catch does not handle, so the outer catch ends
							// reading the list.
							if (max != 0 && (min > versionCode || max < versionCode)) continue;

							// Numbered "1.text", "2.text", and so on; the trailing newline is
							// trimmed before display.
							msg += ++i+"."+result[1]+"\n";
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

					}
				}
				if (!"".equals(msg)) new AlertDialog.Builder(this).setTitle("系統公告") 
				.setMessage(msg.subSequence(0, msg.length()-1))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 改變位置或是gps燈號狀態時產生事件
	LocationListener listener = new LocationListener() {
		// When the provider goes out of service or is temporarily unavailable, the fix is dropped,
		// reporting is disabled and the speed turns red.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { 
			switch (status) { 
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				last_Location = null;
				BTN_Report.setClickable(false);
				TV_Speed.setText("0");
				TV_Speed.setTextColor(Color.RED);
				break; 
			case 4:
				GpsStatus gss = LCM.getGpsStatus(null);
				if (gss.getMaxSatellites()<3) 
				{
					last_Location = null;
					BTN_Report.setClickable(false);
					TV_Speed.setText("0");
					TV_Speed.setTextColor(Color.RED);
				}
				break;
			}


		}

		@Override
		public void onProviderEnabled(String provider) { // gps開啟

		}

		@Override
		public void onProviderDisabled(String provider) { // gps關閉

		}

		// Main per-fix pipeline: stores the fix, follows it on the map, updates address, speed,
		// zoom and accuracy, moves the CCTV and position marker, then queues the proximity scans.
		@Override
		public void onLocationChanged(Location location) {
			mLastLocationMillis=SystemClock.elapsedRealtime();

			last_Location = location;
			GlobalVar.set_Location(location);
			BTN_Report.setClickable(true);
			Double longitude = location.getLongitude() * 1E6;
			Double latitude = location.getLatitude() * 1E6;
			final GeoPoint geoPoint = new GeoPoint(latitude.intValue(),
					longitude.intValue());

			// Skipped during a map rebuild and while the user has panned away.
			if (autoCenter && !isDrawMap) {
				MC.animateTo(geoPoint);
			}
			getAddress(latitude, longitude);

			if (location.hasSpeed()) {
				double speed = location.getSpeed()*3.6;
				String spd;
				// Below 10 km/h the first three characters are shown (7.236 becomes "7.2"); 0
				// shows "0"; otherwise the value is rounded (53.6 becomes "54").
				if (speed < 10 && speed > 0 ) spd = String.valueOf(speed).substring(0, 3);
				else if (speed==0) spd = "0";
				else spd = String.valueOf((int) (0.5 + speed)); 
				TV_Speed.setText(spd);
				TV_Speed.setTextColor(Color.YELLOW);

				if (autoCenter) {

					// Zoom falls as speed rises: under 15 km/h 19, under 30 18, under 60 17, under
					// 80 16, else 15; e.g. 45 km/h gives 17. The initial 14 is always replaced.
					int zoom = 14;  
					if (speed < 15) zoom = 19; 
					else if (speed < 30) zoom = 18;
					else if (speed < 60) zoom = 17;
					else if (speed < 80) zoom = 16;
					else zoom = 15; 

					// One level closer while the CCTV is enlarged.
					if (btn == 2) zoom++;

					MC.setZoom(zoom);
				}
			} else {
				TV_Speed.setText("0.0");
				TV_Speed.setTextColor(Color.RED);
			}
			final float accuracy = location.getAccuracy();
			TV_gps.setText(" 誤差 " + (int) accuracy + " 公尺 ");
			TV_gps.setTextColor(Color.GREEN);
			// Accuracy colours: 20 m or less green, above 20 up to 99 yellow, 100 m or more red.
			if (accuracy >= 100) {
				TV_gps.setTextColor(Color.RED);
				
			} else if (accuracy > 20) {
				TV_gps.setTextColor(Color.YELLOW);
			}
			// The nearest CCTV is searched again only while the feature is on.
			if (showCCTV) ShowCCTV(location);
			show_MyPos();
			
			// With runCheck going 0, 1, 2, 3, 4 and then reset, the CAM scan runs every second fix
			// and the accident and road scans every fourth; at one fix per second that is every 2
			// s and 4 s.
			if (runCheck % 2 == 0) pool.execute(checkCAMThread);
			if (runCheck % 4 == 0){
				pool.execute(checkAccidentThread);
				pool.execute(checkRoadThread);
				runCheck = 0;
			}
			runCheck++; 
		}

		protected boolean isRouteDisplayed() {
			return false;
		}
	};

	/**
	 * Draws the accuracy disc around the fix, with a radius of the accuracy in metres converted by
	 * metersToEquatorPixels; with no fix the NullPointerException is caught and nothing is drawn.
	 */
	class CircleOverlay extends Overlay {
		public CircleOverlay() {
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			try {
				Projection projection = mapView.getProjection();
				Point p1 = new Point();
				projection.toPixels(new GeoPoint(
						(int) (last_Location.getLatitude() * 1E6),
						(int) (last_Location.getLongitude() * 1E6)), p1);
				RadialGradient rg = new RadialGradient(p1.x, p1.y,
						projection.metersToEquatorPixels(last_Location
								.getAccuracy()), 255, Color.BLUE,
						Shader.TileMode.CLAMP);

				Paint paint = new Paint();
				paint.setDither(true);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeWidth(5);
				paint.setAlpha(50);
				paint.setShader(rg);
				canvas.drawCircle(p1.x, p1.y,projection.metersToEquatorPixels(last_Location.getAccuracy()), paint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 地圖重繪事件
	class MyOverlay extends Overlay {
		public MyOverlay() {
		}

		/**
		 * Draws every route in GlobalVar as one magenta 15 px path from its start point through
		 * its decoded polyline; the polylines are decoded again on every draw.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) { // 選取路線
			super.draw(canvas, mapView, shadow);

			ArrayList<GeoPoint> geoPoints;
			Paint paint = new Paint();
			paint.setColor(Color.MAGENTA);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(80);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(15);
			Projection projection = mapView.getProjection();
			for (int i = 0; i < GlobalVar.get_RoutePaths().size(); i++) {
				RoutePath RP = GlobalVar.get_RoutePaths().get(i);
				geoPoints = decodePolylines(RP.points);
				Point p1 = new Point();

				final GeoPoint gpoint1 = new GeoPoint(
						(int) (RP.fromLatitude * 1E6),
						(int) (RP.fromLongitude * 1E6));

				projection.toPixels(gpoint1, p1);
				Path path = new Path();
				path.moveTo(p1.x, p1.y);
				Point p2;
				for (GeoPoint gp : geoPoints) {
					p2 = new Point();
					projection.toPixels(gp, p2);
					path.lineTo(p2.x, p2.y);
				}
				canvas.drawPath(path, paint);
			}
		}
	}

	// 解碼路線折線
	private ArrayList<GeoPoint> decodePolylines(String poly) {
		// Decodes an encoded polyline into microdegree GeoPoints. Each value is a run of
		// characters minus 63, 5 bits each with 0x20 marking continuation; the low bit carries the
		// sign, and values are deltas in 1e-5 degrees added to the running lat and lng.
		int len = poly.length();
		int index = 0;
		int lat = 0;
		int lng = 0;
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		while (index < len) {
			int shift = 0;
			int result = 0;
			while (true) {
				// Example: 'A' (65) gives b = 2, the last chunk, so result 2; '@' (64) gives b =
				// 1.
				int b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
				if (b < 0x20) {
					break;
				}
			}
			// Even results are positive, odd ones negative: 2 becomes 1 and 1 becomes -1, i.e.
			// plus or minus 1e-5 degrees.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			while (true) {
				int b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
				if (b < 0x20) {
					break;
				}
			}
			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;
			// 1e-5 degree units are converted to microdegrees: a total of 2503396 becomes
			// 25033960.
			GeoPoint p = new GeoPoint((int) ((lat / 1E5) * 1E6),
					(int) ((lng / 1E5) * 1E6));
			geoPoints.add(p);
		}
		return geoPoints;
	}
    
    /**
     * Runs an external command, optionally in a working directory, and returns its output as text;
     * failures are printed and give whatever was collected.
     */
    class CMDExecute {
        public synchronized String run(String[] cmd, String workdirectory)
                throws IOException {
            String result = "";
            try {
                ProcessBuilder builder = new ProcessBuilder(cmd);
                if (workdirectory != null) {
                    builder.directory(new File(workdirectory));
                }
                // stderr is merged into stdout so one stream holds all output.
                builder.redirectErrorStream(true);
                Process process = builder.start();

                // 使用這個 input stream 來顯示結果
                // 使用 ProcessBuilder 可以方便的將 stderr 與 stdout 合併
                // 只要取用 InputStream 就可以取得所有輸出結果
                InputStream in = process.getInputStream();
                byte[] re = new byte[1024];
                // Each 1024-byte chunk is converted with new String(re) and appended.
                while (in.read(re) != -1) {
                    result = result + new String(re);
                }
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }
  /**
   * Stream-player listener; only the prepared event acts, sizing the video to SV3's current
   * dimensions.
   */
  FFMpegPlayer.OnPlayedListener OPL = new FFMpegPlayer.OnPlayedListener() {


		public void OnFFmpegPlayed(FFMpegPlayer mFFMpegPlayer) {

		}

		public void OnFFmpegDecodeError(FFMpegPlayer mFFMpegPlayer, int ErrorMessage) {

		}


		public void OnFFmpegFoundVoice(FFMpegPlayer mFFMpegPlayer) {

		}

		public void OnFFmpegPrepare(FFMpegPlayer mFFMpegPlayer) {

		}

		public void OnFFmpegPrepared(FFMpegPlayer mFFMpegPlayer) {
		    mFFMpegPlayer.setVideoSize(SV3.getWidth(), SV3.getHeight());
		  
		}

		public void OnFFmpegStop(FFMpegPlayer mFFMpegPlayer) {

		}
	};
	 
	
	/**
	 * Shows the battery in TV_Battery as "BAT:", plus 充電中 while charging, then level and
	 * temperature.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent info)
        {
        	 
            String action = info.getAction();
 
            if(Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                String showText="BAT:";
               
                //目前電池電量level
                int level = info.getIntExtra("level", 0);
               
                //手機電池最大電量scale
                int scale = info.getIntExtra("scale", 0);
 
                //取得 電池狀態status
                int status = info.getIntExtra("status", 0);
               
                //取得 電池健康health
                int health = info.getIntExtra("health", 0);
               
                //取得 電池溫度temperature
                int Temp = info.getIntExtra("temperature", 0);
 
                //取得 技術
                String strTech = info.getStringExtra("technology");
                switch(status)
                {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                            showText+="充電中 ";
                            break;
                }
                // Temperature comes in tenths of a degree: 315 becomes 31°C; a level of 85 shows
                // as "BAT:85% 31°C".
                showText+= level+"% "+(int)(Temp*0.1)+"°C";
                TV_Battery.setText(showText);
            }		
        }
	 
        };
    	
    	/**
    	 * Returns the size that GetFileSize reports for the path, or 0 when it throws.
    	 */
    	public long FileFolder_Used_Size(String path){
    		GetFileSize g = new GetFileSize();
    		File pathFile=new File(path);
    		long size=0;
    		
    		try {
    			size = g.getFileSizes(pathFile);
    		}catch(Exception e){ 
    			e.printStackTrace();
    		}
    		return size;
    		
    	} 
    	
    	/**
    	 * While recycling is on and free space is under 200 MB, deletes the first file in Video by
    	 * name and repeats. Names begin with yyyyMMddHHmmss, so the first is the oldest, and a
    	 * segment's .mp4 sorts just before its .txt. Deletion stops once fewer than three files
    	 * remain.
    	 */
    	private void recycleRec(){
    		
    		if(GlobalVar.get_RecycleREC()){			
    			if(StorageLeft()<200){
    				File f = new File(GlobalVar.get_SavePath()+"/Video");
    				File[] flist = f.listFiles();
    				ArrayList<String> Filelist=new ArrayList<String>(); 
    				// Keeps at least three files, so the segment being written is not among those
    				// deleted.
    				if(flist == null || flist.length<3)return;
    				for(File tmpFile:flist){
    					Filelist.add(tmpFile.getName());
    				}
    				
    				Collections.sort(Filelist);
    				File f1 = new File(GlobalVar.get_SavePath()+"/Video/"+Filelist.get(0));
    				f1.delete();
    				// Recursion repeats the check after each deletion until space suffices or
    				// files run short.
    				recycleRec();
    			}
    			if(StorageLeft()<200){
    				recycleRec();
    			}
    		}
    	}
    	
    	/**
    	 * Free space under SavePath in whole megabytes.
    	 */
    	private long StorageLeft(){
    		//手機目前狀態
    		StatFs statfs = new StatFs(GlobalVar.get_SavePath());
    		//存儲快的大小
    		long nBlocSize = statfs.getBlockSize(); 
    		long nAvailaBlock = statfs.getAvailableBlocks(); 
    		// Example: 51200 available blocks of 4096 bytes give 209715200 bytes, i.e. 200 MB.
    		long nSDFreeSize = (nAvailaBlock * nBlocSize)/1024L/1024L;
    		return nSDFreeSize;
    	}
    	
    	/**
    	 * If the GPS provider is off, offers to open the location settings; cancelling just closes
    	 * the dialog.
    	 */
    	private void checkGPS(){
    		boolean gps = ((LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    		if (!gps) {
    			new AlertDialog.Builder(this)
    					.setTitle(R.string.GPSnotOpen)
    					.setMessage(R.string.SettingGPS)
    					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(settingsIntent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								} 
							} 
						})
    					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
    					.show();
    		}
		}
}
