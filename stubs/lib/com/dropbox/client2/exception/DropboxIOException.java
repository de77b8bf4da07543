// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: a failed read or write during a transfer.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(IOException e) {
		super(e);
	}
}
