// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: a session with the Dropbox account; linked once sign-in has finished.
package com.dropbox.client2.session;

public interface Session {
	enum AccessType { DROPBOX, APP_FOLDER }

	boolean isLinked();
}
