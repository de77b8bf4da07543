/*
 * Manages the device user's fleet memberships against remote servers: on each resume with a
 * connection it downloads the member record and joined fleets into a flat list, and the owned
 * fleets with their members into an expandable tree. Every request identifies the device by
 * getPass, built from the build manufacturer, the model and a UUID made from telephony and
 * settings identifiers, plus the member number shown on screen, which getMember fills in. Row
 * buttons and dialogs send rename, accept, delete, add-member and remove-member requests, then
 * call readData to rebuild both lists. The chosen current fleet lives in GlobalVar and is saved
 * through DBUtility under CurrentCade; checkbox rows read it when they are bound.
 */
package milaDex.RoadEyes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CarManagerActivity extends Activity {

	TextView TV_MemberNO;
	EditText ET_MyName;

	ListView LV_Join;
	CadeAdapter CA;
	JoinAdapter JA;
	ExpandableListView ELV;
	TreeViewAdapter TVA;

	DBUtility dbUtility;
	
	/**
	 * Limits parsed from the server's Success lines: max_Group from getMember's fourth field,
	 * max_Motorcade from getMotorcade's second; each keeps its earlier value, zero at start, when
	 * the field is not a number.
	 */
	int max_Motorcade = 0;
	int max_Group = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, since Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.car_manager);
		// Created before onResume runs readData, which writes CarMember and MyName through it, and
		// before any checkbox listener can save CurrentCade.
		dbUtility = new DBUtility(getBaseContext());
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume, not only in onCreate, lets both lists pick up server changes
		// made while away; with no connection the previous lists stay as they were.
		if (IsInternetConnection())
			readData();
	}

	// 定義按下右鍵時彈出的菜單項
	private OnCreateContextMenuListener MenuLis = new OnCreateContextMenuListener() {
		// Item IDs 1 and 2 are what onContextItemSelected switches on; the third argument sets
		// their display order.
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			menu.add(0, 1, 0, R.string.ChangeMotorcadeName);
			menu.add(0, 2, 1, R.string.AddMotorcadeMember);
		}
	};

	private void init() {

		TV_MemberNO = (TextView) findViewById(R.id.TV_Car_MemberNO);
		ET_MyName = (EditText) findViewById(R.id.ET_Car_MyName);
		LV_Join = (ListView) findViewById(R.id.LV_Car_Join);
		ELV = (ExpandableListView) findViewById(R.id.ELV_Car);
		// Returning false leaves the long press unconsumed, so the list still raises the context
		// menu built by MenuLis.
		ELV.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
		ELV.setOnCreateContextMenuListener(MenuLis);
		
		

		TextView TV_MyMotorcade = (TextView) findViewById(R.id.TV_Car_MyMotorcade);
		// Each header tap toggles its list between VISIBLE and GONE; GONE also frees the list's
		// layout space.
		TV_MyMotorcade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ELV.getVisibility() == View.GONE)
					ELV.setVisibility(View.VISIBLE);
				else
					ELV.setVisibility(View.GONE);
			}
		});
		TextView TV_Join = (TextView) findViewById(R.id.TV_Car_Join);
		TV_Join.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LV_Join.getVisibility() == View.GONE)
					LV_Join.setVisibility(View.VISIBLE);
				else
					LV_Join.setVisibility(View.GONE);
			}
		});

		Button BTN_Upadte = (Button) findViewById(R.id.BTN_Car_Update);
		BTN_Upadte.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only names are ignored; otherwise the name is sent as typed,
				// untrimmed, and URL-encoded as UTF-8, so "A B" travels as A+B.
				if (ET_MyName.getText().toString().trim().length() > 0){
					if(IsInternetConnection())
					{
						try {
							GlobalVar.httpsGetStream(GlobalVar.CarUpdateNameServer
									+ "?member="
									+ TV_MemberNO.getText()
									+ "&password="
									+ getPass()
									+ "&name="
									+ URLEncoder.encode(ET_MyName.getText().toString(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// The reply stream is not read; readData refetches, so the name field is
						// refilled from getMember's Success line.
						readData();
					}
				}
			}
		});
	}

	/**
	 * Reads two server replies line by line on the UI thread, and each fetch replaces its list and
	 * builds a fresh adapter from it.
	 */
	private void readData() {
		getMember();
		getMotorcade();
	}

	/**
	 * Manufacturer and model are URL-encoded separately and joined with hyphens; the UUID tail
	 * holds only hex digits and hyphens, so it is appended as is. Example: "Maker" and "Model 2"
	 * give Maker-Model+2- followed by the UUID.
	 */
	private String getPass() throws UnsupportedEncodingException {
		return URLEncoder.encode(Build.MANUFACTURER, "UTF-8") + "-"+ URLEncoder.encode(Build.MODEL, "UTF-8") + "-" + getCPU();
	}

	/**
	 * Cades feeds the expandable tree and joinCades feeds LV_Join; each is replaced, not cleared,
	 * on every fetch.
	 */
	ArrayList<Cade> Cades;
	ArrayList<Cade> joinCades;

	private void getMember() { // 取得MemberNO

		joinCades = new ArrayList<Cade>();
		try {

			// The reply is line-based: a Success line carries member data and each Cade line one
			// joined fleet; any other line is ignored.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					GlobalVar.httpsGetStream(GlobalVar.GetMemberServer + "?eq="
							+ getPass())));
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				if (line.startsWith("Success")) {
					// Limit 4 keeps any commas after the third in s[3]. Example:
					// Success,1024,My%20Car,3 gives member 1024, the name My Car after decoding,
					// and max_Group 3; settings keep the encoded name, the field shows the decoded
					// one.
					String[] s = line.split(",", 4);
					GlobalVar.set_MemberID(s[1]);
					dbUtility.updateSetting("CarMember", s[1]);
					dbUtility.updateSetting("MyName", s[2]);
					TV_MemberNO.setText(s[1]);
					ET_MyName.setText(URLDecoder.decode(s[2], "UTF-8"));
					try {
						max_Group = Integer.parseInt(s[3]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if (line.startsWith("Cade")) {
					Cade tmpCade = new Cade();
					// Example: Cade,F17,Team%20A,1 yields ID F17, name Team A and Accept set; only
					// the value 1 sets Accept.
					String[] s = line.split(",", 4);
					tmpCade.ID = s[1]; // 車隊ID
					tmpCade.Name = URLDecoder.decode(s[2], "UTF-8"); // 車隊名稱
					if ("1".equals(s[3]))
						tmpCade.Accept = true; // 認可了?
					joinCades.add(tmpCade);
				}

			}

			reader.close();
			// The adapter is rebuilt rather than notified because joinCades is a new list on each
			// fetch.
			JA = new JoinAdapter(CarManagerActivity.this, joinCades);
			LV_Join.setAdapter(JA);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getMotorcade() { // 取得車隊訊息
		Cades = new ArrayList<Cade>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					GlobalVar.httpsGetStream(GlobalVar.GetMotorcadeServer
							+ "?eq=" + getPass())));
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				if (line.startsWith("Success"))
				{
					// Unlimited split: ss[1] is the second comma-separated field, so Success,4
					// sets max_Motorcade to 4.
					String[] ss = line.split(",");
					try { max_Motorcade = Integer.parseInt(ss[1]); } 
					catch (NumberFormatException e) { e.printStackTrace(); }
				}
				if (line.startsWith("Cade")) {
					// A malformed Cade line, such as a non-numeric id or fewer than eight fields,
					// is dropped on its own by this inner catch while the rest of the reply still
					// loads.
					try {
						Cade tmpCade = new Cade();
						// Fields are Cade,pid,uid,cid,ID,Name,Exp,maxMember, and unlike getMember
						// the name is not URL-decoded. Example: Cade,0,0,0,F17,Team,x,5 is group 0
						// allowing five members; Cade,-1,0,2,U9,Rider,x,0 is child 2 under group
						// 0.
						String[] s = line.split(",", 8);
						tmpCade.pid = Integer.parseInt(s[1]); // 上層類別
						tmpCade.uid = Integer.parseInt(s[2]); // 群組類別
						tmpCade.cid = Integer.parseInt(s[3]); // 子類別
						tmpCade.ID = s[4]; // 車隊ID
						tmpCade.Name = s[5]; // 車隊名稱
						tmpCade.Exp = s[6];
						tmpCade.maxMember = Integer.parseInt(s[7]); // 最大成員數
						Cades.add(tmpCade);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			reader.close();

			// TreeViewAdapter reads groups and children out of this one flat list, placing entries
			// by pid, uid and cid.
			TVA = new TreeViewAdapter(CarManagerActivity.this, Cades);
			ELV.setAdapter(TVA);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo(); 
		// TVA.getGroup returns the first Cade whose pid equals the packed group index, or null
		// when none matches.
		SelectedCade = TVA.getGroup(ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition));
		
		switch (item.getItemId()) {
		// SelectedCade is the long-pressed fleet of the tree (for a member's row, its fleet).
		case 1: // 更改車隊名
			Toast.makeText(this, SelectedCade.Name, Toast.LENGTH_LONG).show();
			break;
		}
		// This toast shows the menu item ID for every selection, including ID 2, which has no case
		// of its own.
		Toast.makeText(this, String.valueOf(item.getItemId()),
				Toast.LENGTH_LONG).show();
		// Passing the item on lets the superclass handle it too, and its result is returned.
		return super.onContextItemSelected(item);
	}	

	private String getCPU() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The UUID's high 64 bits come from the ANDROID_ID hash, and its low 64 bits hold the
		// device-ID hash in the upper half and the SIM-serial hash below it. A null from any
		// source is concatenated as the text "null", so it still hashes to a fixed value. A
		// negative SIM-serial hash is sign-extended over the upper half; the servers know members
		// by this identity, so it is kept as it is.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		// toString gives the standard 36-character form, 32 hex digits grouped 8-4-4-4-12.
		String deviceId = deviceUuid.toString();
		return deviceId;
	}

	private boolean IsInternetConnection() { // 檢查網路是否聯通
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected; no active network
		// gives false.
		if (ni != null && ni.isConnected())
			return ni.isConnected();
		else
			return false;
	}
	
	
	/**
	 * Runs an external command and returns its merged output and error text; on any exception it
	 * prints the trace and returns whatever text was read so far.
	 */
	class CMDExecute   
	 {    
	     /**
	      * synchronized makes concurrent calls on one instance run one after another.
	      */
	     public synchronized String run(String[] cmd, String workdirectory)   
	         throws IOException   
	     {   
	         String result = "";   
	         try   
	         {   
	             ProcessBuilder builder = new ProcessBuilder(cmd);   
	             // set working directory   
	             if (workdirectory != null)   
	             {   
	                 builder.directory(new File(workdirectory));   
	             }     
	             // Merging the error stream into the output lets one read loop drain both, so a
	             // single stream carries all of the process's text.
	             builder.redirectErrorStream(true);   
	             Process process = builder.start();   
	             InputStream in = process.getInputStream();   
	             byte[] re = new byte[1024];   
	             int n;
	             // Reads until end of stream, which comes once the process closes its output.
	             while ((n = in.read(re)) != -1) {   
	                 result = result + new String(re, 0, n);   
	             }   
	             in.close();   
	         }   
	         catch (Exception ex)   
	         {   
	             ex.printStackTrace();   
	         }   
	         return result;   
	     }   
	 }

	/**
	 * Binds a fleet row with name, ID, expiry text and a checkbox marking it as current; a long
	 * press also records the row for the context menu.
	 */
	public class CadeAdapter extends ArrayAdapter<Cade> {
		private static final int mResource = R.layout.listview_cade;
		protected LayoutInflater mInflater;

		public CadeAdapter(Context context, List<Cade> items) {
			super(context, mResource, items);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so no listener from
			// an earlier binding carries over.
			View view = mInflater.inflate(mResource, parent, false);
			final Cade tmpCade = getItem(position);
			final TextView TV_Name = (TextView) view
					.findViewById(R.id.TV_LV_Cade_Name);
			final TextView TV_ID = (TextView) view
					.findViewById(R.id.TV_LV_Cade_ID);
			TextView TV_Exp = (TextView) view
					.findViewById(R.id.TV_LV_Cade_EXP);
			CheckBox CB_Cade = (CheckBox) view
					.findViewById(R.id.CB_LV_Cade);

			TV_Name.setText(tmpCade.Name);
			TV_ID.setText(tmpCade.ID);
			TV_Exp.setText(getString(R.string.ExpDate) + tmpCade.Exp);
			// The checked state is set before the listener is attached, so binding itself never
			// changes the current fleet.
			if (GlobalVar.get_CurrentCade().equals(tmpCade.ID))
				CB_Cade.setChecked(true);
			else
				CB_Cade.setChecked(false);
			CB_Cade.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Any toggle, check or uncheck, makes this row current; unchecking the current
					// row therefore leaves it current, and the refresh shows it checked again.
					GlobalVar.set_CurrentCade(tmpCade.ID);
					dbUtility.updateSetting("CurrentCade", tmpCade.ID);
					CA.notifyDataSetChanged();
					JA.notifyDataSetChanged();
				}
			});
			
			RelativeLayout RL = (RelativeLayout) view.findViewById(R.id.RL_Cade);
			RL.setOnCreateContextMenuListener(MenuLis);
			RL.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Records the row before returning false, so the context menu that follows
					// knows which fleet was pressed.
					SelectedCade = tmpCade;
					return false;
				}
			});
			return view;
		}
	}

	Cade SelectedCade;
	
	/**
	 * Binds a joined-fleet row: accepted fleets show a checkbox for choosing the current fleet,
	 * pending ones an Accept button, and every row has Delete.
	 */
	public class JoinAdapter extends ArrayAdapter<Cade> {
		private static final int mResource = R.layout.listview_join;
		protected LayoutInflater mInflater;

		public JoinAdapter(Context context, List<Cade> items) {
			super(context, mResource, items);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(mResource, parent, false);
			final Cade tmpCade = getItem(position);
			final TextView TV_Name = (TextView) view
					.findViewById(R.id.TV_LV_Join_Name);
			final TextView TV_ID = (TextView) view
					.findViewById(R.id.TV_LV_Join_ID);
			final CheckBox CB_Join = (CheckBox) view
					.findViewById(R.id.CB_LV_Join);
			Button BTN_Accept = (Button) view
					.findViewById(R.id.BTN_LV_Join_Accept);
			Button BTN_Delete = (Button) view
					.findViewById(R.id.BTN_LV_Join_Delete);

			if ("".equals(tmpCade.Name))
				TV_Name.setText(" ");
			else
				TV_Name.setText(tmpCade.Name);
			TV_ID.setText(tmpCade.ID);
			if (GlobalVar.get_CurrentCade().equals(tmpCade.ID))
				CB_Join.setChecked(true);
			else
				CB_Join.setChecked(false);
			CB_Join.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					GlobalVar.set_CurrentCade(tmpCade.ID);
					dbUtility.updateSetting("CurrentCade", tmpCade.ID);
					JA.notifyDataSetChanged();
					TVA.notifyDataSetChanged();
				}
			});
			BTN_Accept.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IsInternetConnection())
					{
						try {
							// Accept and Delete send the same query of member number, device
							// password and fleet ID to different servers, then refetch both lists.
							String url = "?member="
									+ TV_MemberNO.getText()
									+ "&password="
									+ getPass()
									+ "&motorcade="
									+ tmpCade.ID;
							GlobalVar.httpsGetStream(GlobalVar.AcceptServer
									+ url);
							readData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			BTN_Delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IsInternetConnection())
					{
						try {
							String url = "?member="
									+ TV_MemberNO.getText()
									+ "&password="
									+ getPass()
									+ "&motorcade="
									+ tmpCade.ID;
							GlobalVar.httpsGetStream(GlobalVar.DeleteCadeServer
									+ url);
							readData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// INVISIBLE, unlike GONE, keeps the checkbox's space, so names line up between
			// accepted and pending rows.
			if (tmpCade.Accept) {
				CB_Join.setVisibility(View.VISIBLE);
				BTN_Accept.setVisibility(View.GONE);
			} else {
				CB_Join.setVisibility(View.INVISIBLE);
				BTN_Accept.setVisibility(View.VISIBLE);
			}
			if (tmpCade.pid < 0)
				view = null;
			return view;
		}
	}

	/**
	 * Presents the flat Cades list as a tree: entries with pid >= 0 are groups found by pid equal
	 * to the group position, and entries with pid < 0 are children of group uid at position cid.
	 * Every lookup scans the whole list.
	 */
	public class TreeViewAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private LayoutInflater inflater1;
		private ArrayList<Cade> cades;

		public TreeViewAdapter(Context c, ArrayList<Cade> cades) {
			this.inflater = LayoutInflater.from(c);
			this.inflater1 = LayoutInflater.from(c);
			this.cades = cades;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Example: with entries (pid 0), (pid -1, uid 0, cid 0) and (pid -1, uid 0, cid 1),
			// group 0 has two children.
			int i = 0;
			for (Cade c : cades)
				if (c.uid == groupPosition && c.pid < 0)
					i++;
			return i;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			for (Cade c : cades) {
				if (c.uid == groupPosition && c.cid == childPosition
						&& c.pid < 0)
					return c;
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Returns the matched cid, equal to childPosition, or 0 when nothing matches; unlike
			// getChild, this match does not test pid.
			for (Cade c : cades) {
				if (c.uid == groupPosition && c.cid == childPosition)
					return c.cid;
			}
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View myView = inflater1.inflate(R.layout.child, null);
			TextView TV_Name = (TextView) myView
					.findViewById(R.id.TV_Child_Name);
			TextView TV_ID = (TextView) myView.findViewById(R.id.TV_Child_ID);
			Button BTN_Delete = (Button) myView
					.findViewById(R.id.BTN_Child_Delete);
			// Each match overwrites the row, so when uid and cid pairs repeat, the last matching
			// entry in the list is shown.
			for (final Cade c : cades) {
				if (c.uid == groupPosition && c.cid == childPosition
						&& c.pid < 0) {
					TV_Name.setText(c.Name);
					TV_ID.setText(c.ID);
					BTN_Delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// motorcade is the group's fleet ID and user the child's ID, so
								// the request names this member within that fleet.
								String url = "?member="
										+ TV_MemberNO.getText().toString()
										+ "&password="
										+ getPass()
										+ "&motorcade="
										+ getGroup(groupPosition).ID
										+ "&user=" + c.ID;

								GlobalVar
										.httpsGetStream(GlobalVar.RemoveMemberServer
												+ url);
								readData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			return myView;
		}

		@Override
		public Cade getGroup(int groupPosition) {
			// getGroupCount counts every pid >= 0 entry, so each position in that range finds a
			// group only when group pids run from 0 to count-1 without gaps.
			for (Cade c : cades) {
				if (c.pid == groupPosition)
					return c;
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			int i = 0;
			for (Cade c : cades) {
				if (c.pid > -1)
					i++;
			}
			return i;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The position doubles as the ID; with hasStableIds false the list does not rely on
			// IDs staying fixed across data changes.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View myView = inflater.inflate(R.layout.listview_cade, null);
			TextView TV_ID = (TextView) myView.findViewById(R.id.TV_LV_Cade_ID);
			TextView TV_Name = (TextView) myView
					.findViewById(R.id.TV_LV_Cade_Name);
			TextView TV_Exp = (TextView) myView
					.findViewById(R.id.TV_LV_Cade_EXP);
			CheckBox CB_Cade = (CheckBox) myView
					.findViewById(R.id.CB_LV_Cade);
			Button BTN_Add = (Button) myView.findViewById(R.id.BTN_LV_Add);
			Button BTN_Edit = (Button) myView.findViewById(R.id.BTN_LV_Edit);

			
			for (final Cade c : cades) {
				if (c.pid == groupPosition) {
					TV_Name.setText(c.Name);
					TV_ID.setText(c.ID);
					TV_Exp.setText(getString(R.string.ExpDate) + c.Exp);
					if (GlobalVar.get_CurrentCade().equals(c.ID))
						CB_Cade.setChecked(true);
					else
						CB_Cade.setChecked(false);
					// Same rule as the other checkboxes: the listener is attached after
					// setChecked, and any toggle makes this fleet current and refreshes both
					// lists.
					CB_Cade.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							GlobalVar.set_CurrentCade(c.ID);
							dbUtility.updateSetting("CurrentCade", c.ID);
							JA.notifyDataSetChanged();
							TVA.notifyDataSetChanged();
						}
					});

					BTN_Add.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog view is inflated on each tap; the entered member ID is
							// URL-encoded, sent to AddMemberServer, and then both lists are
							// refetched.
							View customerView = LayoutInflater.from(CarManagerActivity.this).inflate(R.layout.edit_text, null);
							final EditText ET_Member = (EditText) customerView.findViewById(R.id.editText1);
							AlertDialog dialogAddMember = new AlertDialog.Builder(CarManagerActivity.this)
							   .setTitle(R.string.InputMemberID)
							   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							    	@Override
									public void onClick(DialogInterface dialog, int which) 
										{ try {String url = "?member="
											+ TV_MemberNO.getText().toString()
											+ "&password="
											+ getPass()
											+ "&motorcade="
											+ c.ID
											+ "&user="
											+ URLEncoder.encode(ET_Member.getText().toString(),
													"UTF-8");
		
									GlobalVar.httpsGetStream(GlobalVar.AddMemberServer + url);
									readData();
									} catch (Exception e) {e.printStackTrace();}}
							   })
							   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							    	@Override
									public void onClick(DialogInterface dialog, int which) 
							    	{ dialog.dismiss(); }
							   })
							   .create();
							dialogAddMember.setView(customerView);
							dialogAddMember.show();
						}
					});
					
					BTN_Edit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							View customerView = LayoutInflater.from(CarManagerActivity.this).inflate(R.layout.edit_text, null);
							final EditText ET_Name = (EditText) customerView.findViewById(R.id.editText1);
							AlertDialog dialogEditName = new AlertDialog.Builder(CarManagerActivity.this)
							   .setTitle(R.string.InputName)
							   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							    	@Override
									public void onClick(DialogInterface dialog, int which) 
										{ try {String url = "?member="
											+ TV_MemberNO.getText().toString()
											+ "&password="
											+ getPass()
											+ "&motorcade="
											+ c.ID
											+ "&name="
											+ URLEncoder.encode(ET_Name.getText().toString(),
													"UTF-8");
		
									GlobalVar.httpsGetStream(GlobalVar.ChangeCadeNameServer + url);
									} catch (UnsupportedEncodingException e) {e.printStackTrace();}
									// readData sits outside the try, so the lists refetch even
									// when encoding the new name throws.
									readData();}
							   })
							   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							    	@Override
									public void onClick(DialogInterface dialog, int which) 
							    	{ dialog.dismiss(); }
							   })
							   .create();
							dialogEditName.setView(customerView);
							dialogEditName.show();
						}
					});

					// Add is hidden once the group is full. Example: maxMember 5 with five
					// children hides it, four keep it, and a maxMember of 0 always hides it.
					if (this.getChildrenCount(groupPosition) >= c.maxMember)
						BTN_Add.setVisibility(View.GONE);
				}
			}

			return myView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows take no selection, while their Delete button still gets clicks through
			// its own listener.
			return false;
		}
	}
}
