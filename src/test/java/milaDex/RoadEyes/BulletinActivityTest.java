package milaDex.RoadEyes;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BulletinActivityTest {
	@Test
	public void showsTheTaipeiFeedsUnderTheTitleWithSemicolonsAsLineBreaks() {
		StubServer.start(); // stubs/server/data/taipei.txt: em has two items, tc one, tg none ("0")
		BulletinActivity screen = Robolectric.buildActivity(BulletinActivity.class).setup().get();
		assertEquals("路況公告\n台北市\n市民大道高架 往東 建國北路口 事故 佔用外側車道\n忠孝橋 往西 車多\n仁愛路四段 晚間施工 封閉內側車道\n",
				((TextView) screen.findViewById(R.id.TV_Bulletin)).getText().toString());
	}
}
