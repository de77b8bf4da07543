// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: the
// sign-in screen. There is no account to sign in to: it accepts at once, records the access token
// for AndroidAuthSession and finishes. The app's manifest declares it.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.TokenPair;

public class AuthActivity extends Activity {
	/** The token of the last sign-in; cleared when a session starts a new one. */
	static TokenPair result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = new TokenPair("stand-in-token", "stand-in-secret");
		finish();
	}
}
