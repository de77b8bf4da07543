package milaDex.RoadEyes;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsTheManifestsVersionName() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// android:versionName in src/main/AndroidManifest.xml
		assertEquals("1.0", ((TextView) a.findViewById(R.id.TV_Version)).getText().toString());
	}
}
