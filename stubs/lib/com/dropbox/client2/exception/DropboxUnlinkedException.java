// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: an upload through a session that has not finished sign-in.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
}
