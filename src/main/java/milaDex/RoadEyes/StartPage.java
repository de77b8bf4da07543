/*
 * Prepares the app at launch. When the speech engine is ready, it renders a fixed set of spoken
 * prompts to WAV files under the save path's Voice folder. Meanwhile a background thread copies
 * stored settings into GlobalVar and, if a network is up, refreshes the CCTV and CAM tables when
 * the server reports a newer version. That thread posts messages to MyHandler so progress toasts
 * appear on the UI thread, then logs in to Dropbox. onRestart sends the user on to
 * RoadEyesActivity, and onDestroy releases the speech engine.
 */
package milaDex.RoadEyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import milaDex.DropBox.DropboxUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * 系統起始點<br>
 * 主要功能如下：<br>
 * 1. 產生語音提示檔<br>
 * 2. 讀取設定值，並在有網路時更新 CCTV、CAM 資料<br>
 * 3. 登入 Dropbox<br>
 *
 */
public class StartPage extends Activity { 
	/**
	 * Set to true only at the end of syncThread's run, after the database work, whether or not any
	 * update happened.
	 */
	boolean firstRun = false;
    PowerManager.WakeLock wl;
    TextToSpeech mTTS = null;
    /**
     * Called by the engine once it is ready. Only on SUCCESS does it set the language and
     * synthesize each prompt to its own fixed file name. The same map, and so the same utterance
     * id (the welcome sentence), is passed with every file.
     */
    private TextToSpeech.OnInitListener OIL = new TextToSpeech.OnInitListener(){
		@Override
		public void onInit(int status) {
			if(status == TextToSpeech.SUCCESS){
				mTTS.setLanguage(Locale.TRADITIONAL_CHINESE);
				HashMap<String, String> myHashRender = new HashMap<String, String>(); 
				String textToSpeech = "歡迎使用" + getString(R.string.app_name) + "，開車時請勿操作手機。";
				myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, textToSpeech);
				// Creates the Voice folder before any synthesis targets it. When the folder
				// already exists this returns false, and the result is ignored.
				new File(GlobalVar.get_SavePath() + "/Voice").mkdirs();
				String destFileName = GlobalVar.get_SavePath() + "/Voice/StartPage.wav";
				mTTS.synthesizeToFile(textToSpeech, myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Upload.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_AutoUpload), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/GSensor.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_GSensor), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Cam.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_CAM), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Cam2.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_CAM2), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Normal.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Normal), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/North.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_North), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/South.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_South), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Accident.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Accident), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/ManyCar.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_ManyCar), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Working.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Working), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Barrier.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Barrier), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Disaster.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Disaster), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Report.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Report), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/ReportCancel.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_ReportCancel), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/ReportFinish.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_ReportFinish), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/ReportFail.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_ReportFail), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Control.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Control), myHashRender, destFileName);
				destFileName = GlobalVar.get_SavePath() + "/Voice/Failure.wav";
				mTTS.synthesizeToFile(getString(R.string.Spk_Failure), myHashRender, destFileName);
				mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
					}
				});
			}
		}
    };
    
    //在這裡確認是否需要更新 CCTV、CAM 資料
    Thread syncThread = new Thread(){
    	// Runs off the UI thread because it does database and network I/O. Each setting is read in
    	// its own try block, so a bad value, such as a non-numeric "RecTime", only leaves that
    	// GlobalVar value unchanged and the rest still load.
    	@Override
    	public void run(){
    		DBUtility dbUtility = new DBUtility(StartPage.this);
    		//取出錄影設定值
    		try
    		{
	    		// A missing or empty setting keeps GlobalVar's current value; for example "30"
	    		// becomes 30L.
	    		String setting = dbUtility.getSetting("RecTime");
	    		if(setting != null && !"".equals(setting))
	    			GlobalVar.set_RecTime(Long.parseLong(setting));
    		}catch(Exception e){e.printStackTrace();}
    		
    		//取出重力加速度攝影值
    		try
    		{
	    		String setting = dbUtility.getSetting("Gsensor");
	    		if(setting != null && !"".equals(setting))
	    			GlobalVar.set_GSensor(Float.parseFloat(setting));
    		}catch(Exception e){e.printStackTrace();}
    		
    		//是否使用 DropBox
    		try
    		{
	    		// Boolean.parseBoolean does not throw: any text other than "true", in any letter
	    		// case, gives false.
	    		String setting = dbUtility.getSetting("UseDropbox");
	    		if(setting != null && !"".equals(setting))
	    			GlobalVar.set_useDropbox(Boolean.parseBoolean(setting));
    		}catch(Exception e){e.printStackTrace();}
    		
    		//是否使用 TTS
    		try
    		{
	    		String setting = dbUtility.getSetting("UseTTS");
	    		if(setting != null && !"".equals(setting))
	    			GlobalVar.set_useTTS(Boolean.parseBoolean(setting));
    		}catch(Exception e){e.printStackTrace();}
    		
    		//取出高速公路監視器提示設定
    		try
    		{
	    		String setting = dbUtility.getSetting("HighWayCAM");
	    		if(setting != null && !"".equals(setting))
	    			GlobalVar.set_HighWay_Aleart_CAM(Integer.parseInt(setting));
    		}catch(Exception e){e.printStackTrace();}
    		
    		//取出市區道路監視器提示設定
    		try
    		{
	    		String setting = dbUtility.getSetting("RoadCAM");
	    		if(setting != null && !"".equals(setting))
	    			GlobalVar.set_Road_Aleart_CAM(Integer.parseInt(setting));
    		}catch(Exception e){e.printStackTrace();}
    		
    		//若有網路才更新 CCTV、CAM report
    		if(IsInternetConnection()){
	    		//更新 CCTV 資料開始
	    		String CCTVVersion = dbUtility.getSetting("CCTVVersion");
	    		// An empty stored version counts as 0, so any server version of 1 or more forces a
	    		// full download.
	    		if(CCTVVersion.length() == 0) CCTVVersion = "0";
	    		String urlname = GlobalVar.CCTVVerServer;
	    		BufferedReader br = null;
	    		try{
	    			// Only the first line of the version file is used. A missing or non-numeric
	    			// line throws, and the catch below skips the whole CCTV update.
	    			br = new BufferedReader(new InputStreamReader(GlobalVar.httpsGetStream(urlname)));
	    			String ver = br.readLine();
	    			br.close();
	    			long version = Long.parseLong(ver);
	    			// For example, stored 5 and server 6 triggers a reload, while server 5 leaves
	    			// the table as is.
	    			if(version > Long.parseLong(CCTVVersion)){
	    				// The message goes through MyHandler so the toast is shown on the thread
	    				// the handler was created on, not on this worker thread.
	    				Message msg = new Message();
	    				msg.arg1 = 1;
	    				MyHandler.sendMessage(msg);
	
	    				// Deleting the old rows, inserting the new ones and saving the version are
	    				// committed together. If an exception escapes before
	    				// setTransactionSuccessful, endTransaction rolls back, so the old rows and
	    				// old version stay and the next launch tries again.
	    				dbUtility.db.beginTransaction();
	    				try{
	    				dbUtility.del_CCTVS();
	    				urlname = GlobalVar.CCTVServer;
	    				BufferedReader br2 = new BufferedReader(new InputStreamReader(GlobalVar.httpsGetStream(urlname)));
	    				String line;
	    				while((line = br2.readLine()) != null){
	    					//以 ; 開頭的是註解行
	    					if(line.startsWith(";")) continue;
	    					String[] result = line.split(",");
	    					// A row needs at least 8 comma-separated fields. The columns are
	    					// passed in the order 0, 1, 2, 3, 4, 6 (URL-decoded), 5, 7. A row that
	    					// fails to parse is logged and skipped on its own, without aborting
	    					// the download.
	    					if(result.length > 7)
	    						try{
	    							dbUtility.insert_CCTV(Integer.parseInt(result[0]),
	    												  result[1],
	    												  result[2],
	    												  Double.parseDouble(result[3]),
	    												  Double.parseDouble(result[4]),
	    												  URLDecoder.decode(result[6],"UTF-8"),
	    												  Float.parseFloat(result[5]),
	    												  Integer.parseInt(result[7])
	    												  );
	    						}catch(Exception e){e.printStackTrace();}
	    				}
	    				br2.close();
	    				// Saved inside the transaction, so the version only advances if the new
	    				// rows commit.
	    				dbUtility.updateSetting("CCTVVersion", String.valueOf(version));
	    				dbUtility.db.setTransactionSuccessful();
	    				}finally{ dbUtility.db.endTransaction(); }
	    			}
	    		}catch(Exception e){e.printStackTrace();}
	    		//更新 CCTV 資料結束
	    		
	    		
	    		//更新 CAM report 資料開始
	    		String CAMVersion = dbUtility.getSetting("CAMVersion");
	    		if(CAMVersion.length() == 0) CAMVersion = "0";
	    		urlname = GlobalVar.CamVerServer;
	    		try{
	    			br = new BufferedReader(new InputStreamReader(GlobalVar.httpsGetStream(urlname)));
	    			String ver = br.readLine();
	    			br.close();
	    			// Unlike the CCTV version, which is parsed as a long, the CAM version is
	    			// parsed as an int.
	    			int version = Integer.parseInt(ver);
	    			if(version > Integer.parseInt(CAMVersion)){
	    				Message msg = new Message();
	    				msg.arg1 = 2;
	    				MyHandler.sendMessage(msg);
	
	    				dbUtility.db.beginTransaction();
	    				try{
	    				dbUtility.del_CAMS(); //清除 CAM report
	    				urlname = GlobalVar.CAMServer;
	    				BufferedReader br2 = new BufferedReader(new InputStreamReader(GlobalVar.httpsGetStream(urlname)));
	    				String line;
	    				while((line = br2.readLine()) != null){
	    					//以 ; 開頭的是註解行
	    					if(line.startsWith(";")) continue;
	    					String[] result = line.split(",");
	    					// A row needs at least 6 fields. Column 7 is optional: a row with 6 or
	    					// 7 fields, such as "a,b,c,d,e,f,g" (length 7), passes "" for it.
	    					if(result.length > 5)
	    						try{
	    							// Arguments are columns 0, 1, 2, 3, 4, then 7 or "", then 5.
	    							dbUtility.insert_CAM(Integer.parseInt(result[0]),
	    												 result[1],
	    												 Double.parseDouble(result[2]),
	    												 Double.parseDouble(result[3]),
	    												 Integer.parseInt(result[4]),
	    												 result.length > 7 ? result[7] : "",
	    												 Integer.parseInt(result[5])
	    												 );
	    						}catch(Exception e){e.printStackTrace();}
	    				}
	    				br2.close();
	    				dbUtility.updateSetting("CAMVersion", String.valueOf(version));
	    				dbUtility.db.setTransactionSuccessful();
	    				}finally{ dbUtility.db.endTransaction(); }
	    			}
	    		}catch(Exception e){e.printStackTrace();}
	    		//更新 CAM report 資料結束
    		}
    		// The database is closed before the Dropbox login, which does not use it.
    		dbUtility.close();
    		// Set even when offline or when both updates failed.
    		firstRun = true;
    		//登入 Dropbox
			GlobalVar.DU = new DropboxUploader(getApplicationContext(), GlobalVar.get_DropboxPath());
			GlobalVar.DU.LogIn();
    	}
    };
	/** 顯示資料庫更新提示 */
	Handler MyHandler = new Handler() {
		// Only arg1 values 1 (CCTV) and 2 (CAM) show a toast; other values do nothing.
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch ( msg.arg1 ) {
				case 1: // 更新 CCTV 資料庫
					Toast.makeText(StartPage.this, "更新 CCTV 資料庫中....", Toast.LENGTH_LONG).show();
					break;
					
				case 2: // 更新 CAM 資料庫
					Toast.makeText(StartPage.this, "更新 CAM 資料庫中....", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
               WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        setContentView(R.layout.main);
        // The engine starts asynchronously. OIL runs later, once the engine is ready, and sets the
        // language there.
        mTTS = new TextToSpeech(StartPage.this,OIL);
		syncThread.start();
    }
    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, ni is null and the result is false.
     */
    private boolean IsInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            if (ni.isConnected()) {
                return ni.isConnected();
            }
        }

        return false;
    }
    /**
     * Runs when the user comes back to this stopped activity. It resets GlobalVar's firstRun flag,
     * finishes this page and opens RoadEyesActivity. With CLEAR_TOP, if that activity is already
     * in the task, the activities above it are removed.
     */
    @Override
    public void onRestart(){
    	super.onRestart();
    	GlobalVar.set_firstRun(false);
    	Intent intent = new Intent(StartPage.this,RoadEyesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        StartPage.this.finish();
    	StartPage.this.startActivity(intent);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// mTTS is null only if the activity is destroyed before onCreate creates the engine. stop
    	// halts any speech in progress and shutdown frees the engine.
    	if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }
	}
}
