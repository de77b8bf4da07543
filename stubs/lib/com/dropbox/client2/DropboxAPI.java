// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves. No
// server: the app's Dropbox folder is the local folder
// new File(Environment.getExternalStorageDirectory(), "Dropbox"), and an upload to "/a/b.mp4"
// writes Dropbox/a/b.mp4 there, replacing a file already at that path.
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public interface UploadRequest {
		void upload() throws DropboxException;
	}

	public UploadRequest putFileOverwriteRequest(String path, final InputStream is, final long length,
			final ProgressListener listener) throws DropboxException {
		if (!session.isLinked()) throw new DropboxUnlinkedException();
		final File file = new File(new File(Environment.getExternalStorageDirectory(), "Dropbox"), path);
		return new UploadRequest() {
			public void upload() throws DropboxException {
				try {
					file.getParentFile().mkdirs();
					FileOutputStream os = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						long done = 0, last = System.currentTimeMillis();
						int n;
						while (done < length && (n = is.read(buf, 0, (int) Math.min(buf.length, length - done))) > 0) {
							os.write(buf, 0, n);
							done += n;
							if (System.currentTimeMillis() - last >= listener.progressInterval()) {
								last = System.currentTimeMillis();
								listener.onProgress(done, length);
							}
						}
						listener.onProgress(done, length);
					} finally {
						os.close();
					}
				} catch (IOException e) {
					throw new DropboxIOException(e);
				}
			}
		};
	}
}
