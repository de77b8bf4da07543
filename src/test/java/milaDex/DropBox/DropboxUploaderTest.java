package milaDex.DropBox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dropbox.client2.android.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DropboxUploaderTest {
	@Test
	public void uploadAfterSignInReplacesTheCopyInTheDropboxFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DropboxUploader uploader = new DropboxUploader(app, "/RoadEyes/");
		assertFalse(uploader.LogIn()); // the sign-in screen has not run yet

		Intent signIn = shadowOf(app).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
		Robolectric.buildActivity(AuthActivity.class, signIn).setup();
		assertTrue(uploader.LogIn());
		assertTrue(uploader.LogIn());

		File root = Environment.getExternalStorageDirectory();
		File copy = new File(root, "Dropbox/RoadEyes/clip.mp4");
		copy.getParentFile().mkdirs();
		write(copy, "an older and longer recording");
		File clip = new File(root, "clip.mp4");
		write(clip, "new recording");

		uploader.upload(clip);
		for (int i = 0; i < 100 && copy.length() != clip.length(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("new recording", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}
}
