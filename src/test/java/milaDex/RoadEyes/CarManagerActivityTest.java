package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URLDecoder;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarManagerActivityTest {
	CarManagerActivity screen;

	/** Opens the fleet screen with the stand-in server's fleets; ME in them is this device's identity. */
	private void open(String fleets) throws Exception {
		ActivityController<CarManagerActivity> c = Robolectric.buildActivity(CarManagerActivity.class).create();
		screen = c.get();
		Method pass = CarManagerActivity.class.getDeclaredMethod("getPass");
		pass.setAccessible(true);
		StubServer.loadFleets(fleets.replace("ME", URLDecoder.decode((String) pass.invoke(screen), "UTF-8")));
		c.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row's view, laid out as the list shows it. */
	private View row(int list, int position) {
		ViewGroup l = (ViewGroup) screen.findViewById(list);
		shadowOf(Looper.getMainLooper()).idle();
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		return l.getChildAt(position);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void click(View row, int id) {
		row.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(String typed) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(typed);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewDeviceGetsAMemberNumberAndRenamesItself() throws Exception {
		open("M,1001,someone-else,阿明");
		assertEquals("1002", ((TextView) screen.findViewById(R.id.TV_Car_MemberNO)).getText().toString());
		assertEquals("", screen.ET_MyName.getText().toString());
		assertEquals("1002", GlobalVar.get_MemberID());
		screen.ET_MyName.setText("小明");
		screen.findViewById(R.id.BTN_Car_Update).performClick();
		assertEquals("1002", screen.TV_MemberNO.getText().toString()); // the same member again
		assertEquals("小明", screen.ET_MyName.getText().toString()); // as the server has it now
		DBUtility db = new DBUtility(RuntimeEnvironment.getApplication());
		assertEquals("1002", db.getSetting("CarMember")); // what the main screen loads
		db.close();
	}

	@Test
	public void joinedFleetsAreAcceptedChosenAndLeft() throws Exception {
		open("M,1001,someone-else,阿明\nM,1002,ME,我\nF,C01,1001,阿明車隊,2025/12/31,3\nF,C02,1001,第二車隊,2025/12/31,3\nJ,C01,1002,0\nJ,C02,1002,1");
		View invited = row(R.id.LV_Car_Join, 0);
		assertEquals("阿明車隊", text(invited, R.id.TV_LV_Join_Name));
		assertEquals(View.VISIBLE, invited.findViewById(R.id.BTN_LV_Join_Accept).getVisibility());
		assertEquals(View.INVISIBLE, invited.findViewById(R.id.CB_LV_Join).getVisibility());
		assertEquals(View.GONE, row(R.id.LV_Car_Join, 1).findViewById(R.id.BTN_LV_Join_Accept).getVisibility());

		click(invited, R.id.BTN_LV_Join_Accept);
		View accepted = row(R.id.LV_Car_Join, 0);
		assertEquals(View.VISIBLE, accepted.findViewById(R.id.CB_LV_Join).getVisibility());
		click(accepted, R.id.CB_LV_Join);
		assertEquals("C01", GlobalVar.get_CurrentCade());
		DBUtility db = new DBUtility(RuntimeEnvironment.getApplication());
		assertEquals("C01", db.getSetting("CurrentCade"));
		db.close();

		click(row(R.id.LV_Car_Join, 1), R.id.BTN_LV_Join_Delete);
		assertEquals(1, ((ListView) screen.findViewById(R.id.LV_Car_Join)).getAdapter().getCount());
	}

	@Test
	public void ownFleetsShowTheirMembersWhoAreAddedAndRemovedAndTheFleetRenamed() throws Exception {
		open("M,1001,ME,我\nM,1002,x2,小華\nM,1003,x3,小美\nF,C01,1001,我的車隊,2025/12/31,2\nJ,C01,1002,1");
		ExpandableListView tree = (ExpandableListView) screen.findViewById(R.id.ELV_Car);
		tree.expandGroup(0);
		View fleet = row(R.id.ELV_Car, 0);
		assertEquals("我的車隊", text(fleet, R.id.TV_LV_Cade_Name));
		assertEquals("到期日：2025/12/31", text(fleet, R.id.TV_LV_Cade_EXP));
		assertEquals("小華", text(row(R.id.ELV_Car, 1), R.id.TV_Child_Name));

		click(fleet, R.id.BTN_LV_Add);
		answer("1003");
		tree.expandGroup(0);
		assertEquals("小美", text(row(R.id.ELV_Car, 2), R.id.TV_Child_Name));
		fleet = row(R.id.ELV_Car, 0);
		assertEquals(View.GONE, fleet.findViewById(R.id.BTN_LV_Add).getVisibility()); // full: 2 of 2

		click(fleet, R.id.BTN_LV_Edit);
		answer("新車隊");
		tree.expandGroup(0);
		assertEquals("新車隊", text(row(R.id.ELV_Car, 0), R.id.TV_LV_Cade_Name));
		click(row(R.id.ELV_Car, 1), R.id.BTN_Child_Delete);
		tree.expandGroup(0);
		assertEquals(1, tree.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("小美", text(row(R.id.ELV_Car, 1), R.id.TV_Child_Name));

		click(row(R.id.ELV_Car, 0), R.id.CB_LV_Cade);
		assertEquals("C01", GlobalVar.get_CurrentCade());

		// the context menu on a fleet: its first item names the fleet
		assertTrue(row(R.id.ELV_Car, 0).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount());
		assertEquals("變更車隊名稱", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(ShadowToast.showedToast("新車隊"));
	}
}
