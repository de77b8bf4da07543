// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: upload progress, reported at most every progressInterval() ms and once at the end.
package com.dropbox.client2;

public abstract class ProgressListener {
	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}
