/*
 * Shows a full-screen settings page for recording, G-sensor, alert distances, video quality,
 * upload, speech and storage options. On creation, init fills each widget from the static
 * GlobalVar store and attaches a listener that writes every change straight back to GlobalVar. The
 * save path is the one exception: it is read from its text field only when the screen stops. In
 * onStop, all values are copied from GlobalVar into the database through DBUtility, so GlobalVar
 * is the shared state between the widgets, the listeners and persistence.
 */
package milaDex.RoadEyes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds one widget reference per setting, filled in init; the listener fields below read
 * TV_RecTime and TV_Gsensor, so init must run before any bar progress changes.
 */
public class SettingActivity extends Activity {
	
	/**
	 * Recording-length bar and its label; the bar position is minutes minus one.
	 */
	SeekBar SB_RecTime;
	TextView TV_RecTime;
	
	/**
	 * G-sensor bar and its label; the bar position runs opposite to the stored G-sensor value.
	 */
	SeekBar SB_Gsensor;
	TextView TV_Gsensor;
	
	CheckBox CB_TTS;
	
	CheckBox CB_Dropbox;
	
	/**
	 * Each alert spinner lists numeric strings from a resource array, and the chosen number itself
	 * (not its index) is stored.
	 */
	Spinner SPN_HighWayCAM;
	Spinner SPN_RoadCAM;
	
	Spinner SPN_HighWayCCTV;
	Spinner SPN_RoadCCTV;
	
	Spinner SPN_HighWayAccident;
	Spinner SPN_RoadAccident;
	
	/**
	 * Unlike the alert spinners, this spinner's position index is what gets stored.
	 */
	Spinner SPN_VideoQuality;
	
	CheckBox CB_CarManager;
	
	CheckBox CB_RecycleREC;
	
	/**
	 * Read only in onStop; typing here changes nothing in GlobalVar until the screen stops.
	 */
	EditText ET_SavePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls have to stay
		// ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.setting);
		
		// Needs the inflated layout, since every findViewById in init looks up views from
		// R.layout.setting.
		init();
	}
	
	private void init(){
		
		//----- GSensor
		SB_Gsensor = ((SeekBar) findViewById(R.id.SB_GSensor));
		TV_Gsensor = ((TextView) findViewById(R.id.TV_GSensor));
		
		// The listener is attached before setProgress, so when the restored position differs from
		// the bar's current one, onProgressChanged runs, fills the label and writes the
		// round-tripped value back to GlobalVar.
		SB_Gsensor.setOnSeekBarChangeListener(onSeekBarChangeListener_Gsensor);
		// Converts a stored G-sensor value to a bar position with 11 - G/2, truncated toward zero:
		// 10 gives 6, and 6 maps back to (11-6)*2 = 10; an odd value such as 7 gives 7.5,
		// truncated to 7, which maps back to 8.
		SB_Gsensor.setProgress((int) (11 - (GlobalVar.get_GSensor() / 2.0f)));
		
		//----- RecTime
		SB_RecTime = ((SeekBar) findViewById(R.id.SB_RecTime));
		TV_RecTime = ((TextView) findViewById(R.id.TV_RecTime));
		
		// As with the G-sensor bar, the listener goes in first so the restored position updates
		// the label.
		SB_RecTime.setOnSeekBarChangeListener(onSeekBarChangeListener_RecTime);
		// The stored time is in milliseconds; 300000 ms divides to 5 minutes, and subtracting one
		// gives bar position 4, which the listener turns back into (4+1)*60*1000 = 300000.
		SB_RecTime.setProgress(((int)(GlobalVar.get_RecTime() / 60L / 1000L)) - 1);
		
		//----- Dropbox
		CB_Dropbox = ((CheckBox) findViewById(R.id.CB_Dropbox));
		// The check state is restored before the listener is attached, so restoring it does not
		// call the setter again.
		CB_Dropbox.setChecked(GlobalVar.is_useDropbox());
		CB_Dropbox.setOnCheckedChangeListener(onCheckedChangeListener_Dropbox);
		
		//----- TTS
		CB_TTS = ((CheckBox) findViewById(R.id.CB_TTS));
		// Same order as the upload box: restore first, then listen.
		CB_TTS.setChecked(GlobalVar.is_useTTS());
		CB_TTS.setOnCheckedChangeListener(onCheckedChangeListener_TTS);
		
		//----- HighWayCAM
		SPN_HighWayCAM = ((Spinner) findViewById(R.id.SPN_HighWayCAM));
		
		// Entries are expected to be integer strings; an entry that fails to parse is skipped by
		// the catch in the loop below.
		String[] dist1 = getResources().getStringArray(R.array.HighWay_Aleart_CAM);
		
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dist1);  
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        SPN_HighWayCAM.setAdapter(adapter1);
        
        // Selects the index whose number equals the stored distance; the loop does not stop at a
        // match, so if the array repeats a number, the last copy is selected, and if nothing
        // matches, the spinner keeps its default selection.
        int i = 0;
        for(i=0;i<dist1.length;i++){
        	// The try sits inside the loop, so one bad entry only loses that entry and the rest
        	// are still compared.
        	try{
	        	if(GlobalVar.get_HighWay_Aleart_CAM() == Integer.parseInt(dist1[i])){
	        		SPN_HighWayCAM.setSelection(i);
	        	}	
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        	
        
        SPN_HighWayCAM.setOnItemSelectedListener(
         
            new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                	try{
                		// Parses the text of the selected entry, so the stored distance is the
                		// number the user sees; a non-numeric entry is caught and leaves GlobalVar
                		// unchanged.
                		int dist = Integer.parseInt(parent.getSelectedItem().toString());
                		GlobalVar.set_HighWay_Aleart_CAM(dist);
                    } catch(Exception e ){ e.printStackTrace(); }
    
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        
        //----- RoadCAM
		SPN_RoadCAM = ((Spinner) findViewById(R.id.SPN_RoadCAM));
		
		// Same restore-and-listen pattern as the highway camera spinner, using the road camera
		// array and GlobalVar pair.
		String[] dist2 = getResources().getStringArray(R.array.Road_Aleart_CAM);
		
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dist2);  
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        SPN_RoadCAM.setAdapter(adapter2);
        
        // Reuses the loop index declared for the first spinner; as there, the last matching entry
        // wins.
        for(i=0;i<dist2.length;i++){
        	try{
        		if(GlobalVar.get_Road_Aleart_CAM() == Integer.parseInt(dist2[i])){
        			SPN_RoadCAM.setSelection(i);
        		}	
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        	
        
        SPN_RoadCAM.setOnItemSelectedListener(
         
            new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                	try{
                		// A parse failure is printed and ignored, keeping the previous road camera
                		// distance.
                		int dist = Integer.parseInt(parent.getSelectedItem().toString());
                		GlobalVar.set_Road_Aleart_CAM(dist);
                    } catch(Exception e ){ e.printStackTrace(); }
    
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        
        //----- HighWayAccident
      		SPN_HighWayAccident = ((Spinner) findViewById(R.id.SPN_HighWayAccident));
      		
      		// Highway accident alerts follow the same pattern: numeric strings, matched by value,
      		// stored by value.
      		String[] distB1 = getResources().getStringArray(R.array.HighWay_Aleart_Accident);
      		
              ArrayAdapter<String> adapterB1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distB1);  
              adapterB1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
              SPN_HighWayAccident.setAdapter(adapterB1);
              
              // Picks the index whose parsed entry equals the stored accident distance.
              for(i=0;i<distB1.length;i++){
              	try{
              		if(GlobalVar.get_HighWay_Aleart_Accident() == Integer.parseInt(distB1[i])){
              			SPN_HighWayAccident.setSelection(i);
              		}	
              	}catch(Exception e){
              		e.printStackTrace();
              	}
              }
              	
              
              SPN_HighWayAccident.setOnItemSelectedListener(
               
                  new Spinner.OnItemSelectedListener()
                  {
                      @Override
                      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                      {
                      	try{
                      		// Stores the parsed number of the chosen entry; a failed parse leaves
                      		// the old value in place.
                      		int dist = Integer.parseInt(parent.getSelectedItem().toString());
                      		GlobalVar.set_HighWay_Aleart_Accident(dist);
                          } catch(Exception e ){ e.printStackTrace(); }
          
                      }
                      @Override
                      public void onNothingSelected(AdapterView<?> parent) { }
                  });
              
              //----- RoadAccident
        		SPN_RoadAccident = ((Spinner) findViewById(R.id.SPN_RoadAccident));
        		
        		// Road accident alerts use their own array, restored and saved by value like the
        		// others.
        		String[] distB2 = getResources().getStringArray(R.array.Road_Aleart_Accident);
        		
                ArrayAdapter<String> adapterB2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distB2);  
                adapterB2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
                SPN_RoadAccident.setAdapter(adapterB2);
                
                // The last matching entry wins, and a spinner with no match stays on its default
                // item.
                for(i=0;i<distB2.length;i++){
                	try{
                		if(GlobalVar.get_Road_Aleart_Accident() == Integer.parseInt(distB2[i])){
                			SPN_RoadAccident.setSelection(i);
                		}	
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
                	
                
                SPN_RoadAccident.setOnItemSelectedListener(
                 
                    new Spinner.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
                        {
                        	try{
                        		// Same parse-and-store step as the other alert spinners, for the
                        		// road accident value.
                        		int dist = Integer.parseInt(parent.getSelectedItem().toString());
                        		GlobalVar.set_Road_Aleart_Accident(dist);
                            } catch(Exception e ){ e.printStackTrace(); }
            
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });
        
                
        //----- VideoQuality
      		SPN_VideoQuality = ((Spinner) findViewById(R.id.SPN_VideoQuality));
      		
      		// Here the array order itself encodes the setting, because only the index is saved;
      		// reordering these entries changes what stored values mean.
      		String[] Quality = getResources().getStringArray(R.array.VideoQualitys);
      		
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Quality);  
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
            SPN_VideoQuality.setAdapter(adapter3);
            
           	// The stored value is used directly as a spinner position; any exception from
           	// setSelection is caught so the rest of init still runs.
           	try{
           		SPN_VideoQuality.setSelection(GlobalVar.get_VideoQuality());					
           	}catch(Exception e){
           		e.printStackTrace();
           	}
           	
            
           	SPN_VideoQuality.setOnItemSelectedListener(
                 
                    new Spinner.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                        	try{
                        		// Saves the raw position, matching the index restored above.
                        		GlobalVar.set_VideoQuality(position);
                            } catch(Exception e ){ e.printStackTrace(); }
            
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });
        
        //----- RecycleRec
      	CB_RecycleREC = (CheckBox)findViewById(R.id.CB_RecycleREC);
      	// Restored before the listener is attached, like the other check boxes.
      	CB_RecycleREC.setChecked(GlobalVar.get_RecycleREC());
      	CB_RecycleREC.setOnCheckedChangeListener(onCheckedChangeListener_RecycleREC);
        
        //----- CarManager
        CB_CarManager = (CheckBox)findViewById(R.id.CB_CarManager);
      	// Same restore-then-listen order as the other check boxes.
      	CB_CarManager.setChecked(GlobalVar.is_useCarManager());
      	CB_CarManager.setOnCheckedChangeListener(onCheckedChangeListener_CarManager);
      	
      	ET_SavePath = (EditText)findViewById(R.id.ET_SavePath);
      	// Shows the current path; edits are only collected in onStop.
      	ET_SavePath.setText(GlobalVar.get_SavePath());
      	
        //----- HighWayCCTV
        SPN_HighWayCCTV = ((Spinner) findViewById(R.id.SPN_HighWayCCTV));
        
        // CCTV alert distances are restored and saved by value, like the camera and accident
        // spinners.
        String[] distA1 = getResources().getStringArray(R.array.HighWay_Aleart_CCTV);
        
        ArrayAdapter<String> adapterA1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distA1);  
        adapterA1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        SPN_HighWayCCTV.setAdapter(adapterA1);      
        // Compares each parsed entry with the stored CCTV distance and selects the last match.
        for(i=0;i<distA1.length;i++){
         
        	try{
	        	if(GlobalVar.get_HighWay_Aleart_CCTV() == Integer.parseInt(distA1[i])){
	        		SPN_HighWayCCTV.setSelection(i);
	        	}	
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        	
         
        SPN_HighWayCCTV.setOnItemSelectedListener(
         
            new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try{
                    	// Stores the number shown on the chosen entry, not its position.
                    	int dist = Integer.parseInt(parent.getSelectedItem().toString());
                    	GlobalVar.set_HighWay_Aleart_CCTV(dist);
                    } catch(Exception e ){ e.printStackTrace(); }
     
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
         
        //----- RoadCCTV
        SPN_RoadCCTV = ((Spinner) findViewById(R.id.SPN_RoadCCTV));
         
        // Road CCTV spinner, same pattern with its own array and GlobalVar pair.
        String[] distA2 = getResources().getStringArray(R.array.Road_Aleart_CCTV);
         
        ArrayAdapter<String> adapterA2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distA2);  
        adapterA2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        SPN_RoadCCTV.setAdapter(adapterA2);
         
        // A non-numeric entry is caught per item, so matching continues with the next one.
        for(i=0;i<distA2.length;i++){
        	try{
        		if(GlobalVar.get_Road_Aleart_CCTV() == Integer.parseInt(distA2[i])){
        			SPN_RoadCCTV.setSelection(i);
        		}	
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        	
         
        SPN_RoadCCTV.setOnItemSelectedListener(
         
            new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                	try{
                		// Parse failures are printed and keep the old road CCTV distance.
                		int dist = Integer.parseInt(parent.getSelectedItem().toString());
                		GlobalVar.set_Road_Aleart_CCTV(dist);
                	} catch(Exception e ){ e.printStackTrace(); }
     
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
	}	
	
	/**
	 * Shifts the bar position by one so position 0 means one minute and the stored time is never
	 * zero: position 2 shows 3 and stores 180000 ms.
	 */
	private OnSeekBarChangeListener onSeekBarChangeListener_RecTime = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			TV_RecTime.setText(getString(R.string.RecTime) + " : " + (progress + 1));
			// The product is an int; at 60000 per step it fits easily for any bar position a
			// layout would use.
			GlobalVar.set_RecTime((progress + 1) * 60 * 1000);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};
	
	/**
	 * Inverts the bar: position p stores (11 - p) * 2, so position 0 stores 22 and position 11
	 * stores 0, while the label shows p itself.
	 */
	private OnSeekBarChangeListener onSeekBarChangeListener_Gsensor = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			TV_Gsensor.setText(getString(R.string.GSensorLevel) + " : " + progress);
			GlobalVar.set_GSensor((11 - progress) * 2);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
        
	/**
	 * Writes the upload choice to GlobalVar as soon as the box is toggled; the database gets it in
	 * onStop.
	 */
	private OnCheckedChangeListener onCheckedChangeListener_Dropbox = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			GlobalVar.set_useDropbox(isChecked);
		}

	};

	/**
	 * Same as the upload box, for the speech option.
	 */
	private OnCheckedChangeListener onCheckedChangeListener_TTS = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			GlobalVar.set_useTTS(isChecked);
		}

	};
	
	/**
	 * Same immediate write to GlobalVar, for the car-manager option.
	 */
	private OnCheckedChangeListener onCheckedChangeListener_CarManager = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			GlobalVar.set_useCarManager(isChecked);
		}

	};
	
	/**
	 * Same immediate write to GlobalVar, for the recycle-recording option.
	 */
	private OnCheckedChangeListener onCheckedChangeListener_RecycleREC = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			GlobalVar.set_RecycleREC(isChecked);
		}

	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// The save path is copied into GlobalVar first, because the database write further down
		// reads it from GlobalVar.
		GlobalVar.set_SavePath(ET_SavePath.getText().toString());
		// Every setting is written under a fixed string key, so readers of the database must use
		// the same key spelling.
		DBUtility dbUtility = new DBUtility(this);
		dbUtility.updateSetting("RecTime", GlobalVar.get_RecTime());
		dbUtility.updateSetting("Gsensor", GlobalVar.get_GSensor());
		dbUtility.updateSetting("UseDropbox", GlobalVar.is_useDropbox());
		dbUtility.updateSetting("UseTTS", GlobalVar.is_useTTS());
		dbUtility.updateSetting("HighWayCAM", GlobalVar.get_HighWay_Aleart_CAM());
		dbUtility.updateSetting("RoadCAM", GlobalVar.get_Road_Aleart_CAM());
		
		dbUtility.updateSetting("HighWayCCTV", GlobalVar.get_HighWay_Aleart_CCTV());
		dbUtility.updateSetting("RoadCCTV", GlobalVar.get_Road_Aleart_CCTV());
		
		dbUtility.updateSetting("HighWayAccident", GlobalVar.get_HighWay_Aleart_Accident());
		dbUtility.updateSetting("RoadAccident", GlobalVar.get_Road_Aleart_Accident());
		dbUtility.updateSetting("UseCarManager", GlobalVar.is_useCarManager());
		dbUtility.updateSetting("VideoQuality", GlobalVar.get_VideoQuality());
		dbUtility.updateSetting("SavePath", GlobalVar.get_SavePath());
		dbUtility.updateSetting("RecycleRec", GlobalVar.get_RecycleREC());
		// Closes the helper after the last update; it is created anew on each stop rather than
		// kept in a field.
		dbUtility.close();
	}
	
	
}
