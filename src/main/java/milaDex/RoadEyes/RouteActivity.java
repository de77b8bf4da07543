/*
 * Screen where the user enters a start and an end place, by typing or by speech recognition, and
 * asks GlobalVar to plan a route between them. The start field is filled from the launching
 * intent's "myLocation" extra and the end field from GlobalVar's stored end position. Pressing
 * start shows a progress dialog, plans on a background thread, then returns to the UI thread to
 * speak and toast the result and close the screen on success. Each microphone button launches
 * recognition with request code 1 or 2, which onActivityResult maps back to the start or end
 * field.
 */
package milaDex.RoadEyes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

public class RouteActivity extends Activity {

	ImageButton IB_Start;
	ImageButton IB_End;
	Button BTN_Start;
	
	EditText ET_Start;
	EditText ET_End;
	CheckBox CB_HighWay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.route);
        CB_HighWay= (CheckBox)findViewById(R.id.CB_UseHighWay);
        
        //-----------------------------取得起訖點資訊---------------------------------
        ET_Start  = (EditText)findViewById(R.id.ET_StartPos);
        ET_End    = (EditText)findViewById(R.id.ET_EndPos);
        // Restores the last successfully planned destination, which the success branch below saves
        // through set_EndPosition.
        ET_End.setText(GlobalVar.get_EndPosition());
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the start field is left as laid out, so the user must supply the origin.
        if (bundle!=null)
        {
        	ET_Start.setText(bundle.getString("myLocation"));
        }
        
        //-----------------------------開始規劃路徑----------------------------
        BTN_Start = (Button)findViewById(R.id.BTN_Start );
        BTN_Start.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	//----------------------等待對話盒-------------------
                final ProgressDialog watiDialog = ProgressDialog.show(
                		RouteActivity.this, null, getString(R.string.Starting), true);
                watiDialog.show();
                
                // The plan is fetched off the main thread, so the dialog shows while it runs.
                new Thread() {
                	@Override
                	public void run() {
                		// The field values are read here on the worker thread, at the moment the
                		// plan runs.
                		final boolean found = GlobalVar.findRoutePath(ET_Start.getText().toString()
                				, ET_End.getText().toString(), CB_HighWay.isChecked());
                		// Dialog, Toast and finish calls must run on the UI thread, so the outcome
                		// is handed back through runOnUiThread.
                		runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				if (found == false)
                				{
                					watiDialog.dismiss();
                					GlobalVar.get_TTS().speak("路徑規劃錯誤", TextToSpeech.QUEUE_ADD, null);
                					Toast.makeText(RouteActivity.this, "規劃錯誤", Toast.LENGTH_LONG).show();
                				}
                				else
                				{
                					//---------------------------隱藏等待對話盒-----------------------
                					watiDialog.dismiss();
                					// Only a successful plan saves the destination, so a failed
                					// attempt leaves the previous one for the next visit.
                					GlobalVar.set_EndPosition(ET_End.getText().toString());
                					// The length is split into whole kilometres and leftover
                					// metres; with an integer length of 12345 the text reads 12 公里
                					// 345 公尺.
                					String ss ="行車時間約 " + GlobalVar.get_RouteTime()    + "\n" +
					                			"距離約 " + GlobalVar.get_RouteLength()/1000 + " 公里 " 
					                						 + (GlobalVar.get_RouteLength()%1000) + " 公尺";
                	
					                // The newline is replaced by a comma so the speech engine
					                // reads the summary as one phrase; QUEUE_ADD queues it after
					                // any speech already playing.
					                GlobalVar.get_TTS().speak("路徑規劃完成，"+ 
					                                    ss.replace("\n", "，"), TextToSpeech.QUEUE_ADD, null);
                					Toast.makeText(RouteActivity.this, ss, Toast.LENGTH_LONG).show();
                					// Closes this screen and returns to the activity that opened
                					// it, only after a successful plan.
                					finish();
                				}			
                			}
                		});
                	}
                }.start();
			}
		});
        
        
        IB_Start = (ImageButton) findViewById(R.id.IB_StartPos);
        IB_Start.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 1 routes the recognised text into the start field in
				// onActivityResult.
				startSpeechRec(1);
			}
		});
        IB_End = (ImageButton) findViewById(R.id.IB_EndPos);
        IB_End.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 2 routes the recognised text into the end field.
				startSpeechRec(2);				
			}
		});

	}
    //------------------打開語音輸入---------------------
	private void startSpeechRec(int RequestCode){		
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(
					RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請說出地點");
			// The result arrives in onActivityResult with this code; if starting the recognizer
			// throws, the exception is caught and printed and nothing else happens.
			startActivityForResult(intent, RequestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		try {
			// If data is null, this call throws and the catch below prints the error, leaving both
			// fields unchanged.
			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			switch(requestCode)
			{
				// The first entry in the results list is the one placed in the field; an empty
				// list changes nothing.
				case 1: if(results.size() >0){ ET_Start.setText(results.get(0)); }
						break;
				case 2: if(results.size() >0){ ET_End.setText(results.get(0));   }
						break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
