package milaDex.RoadEyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BulletinActivityTest {
	@Test
	public void showsTheTaipeiFeedsUnderTheTitleWithSemicolonsAsLineBreaks() throws Exception {
		StubServer.start(); // stubs/server/data/taipei.txt: em has two items, tc a long list (over 1 KB), tg none ("0")
		BulletinActivity screen = Robolectric.buildActivity(BulletinActivity.class).create().get();
		TextView bulletin = (TextView) screen.findViewById(R.id.TV_Bulletin);
		assertEquals("", bulletin.getText().toString()); // the feeds are read off the main thread
		for (int i = 0; i < 100 && bulletin.getText().length() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("路況公告\n台北市\n市民大道高架 往東 建國北路口 事故 佔用外側車道\n忠孝橋 往西 車多\n" +
				"仁愛路四段 晚間施工 封閉內側車道\n" +
				"信義路三段 捷運工程 縮減為兩車道\n" +
				"南京東路五段 管線施工 封閉外側車道\n" +
				"民權東路二段 路面刨鋪 夜間封閉慢車道\n" +
				"承德路三段 人行道改善 封閉機車道\n" +
				"基隆路一段 號誌更新 部分時段管制\n" +
				"羅斯福路四段 自來水管汰換 封閉內側車道\n" +
				"復興北路 地下道清洗 夜間全線封閉\n" +
				"中山北路二段 人孔下地 封閉外側車道\n" +
				"忠孝西路一段 公車專用道維護 改道行駛\n" +
				"和平東路三段 電纜工程 縮減一車道\n" +
				"敦化南路一段 路樹修剪 封閉外側車道\n" +
				"環河南路二段 堤防工程 封閉慢車道\n" +
				"市民大道四段 伸縮縫更換 夜間封閉\n" +
				"辛亥路三段 邊坡改善 單線雙向管制\n" +
				"內湖路一段 排水溝工程 封閉外側車道\n" +
				"北投中央北路 路面修補 封閉內側車道\n" +
				"木柵路二段 橋梁檢測 23時起縮減車道\n" +
				"大度路三段 標線重劃 部分時段封閉\n" +
				"延平北路七段 防汛工程 封閉慢車道\n" +
				"重慶北路四段 瓦斯管線 封閉外側車道\n" +
				"松德路 路燈更新 夜間縮減車道\n",
				bulletin.getText().toString());
	}
}
