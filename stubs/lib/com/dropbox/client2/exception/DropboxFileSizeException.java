// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: a file too big to upload (the stand-in sets no limit).
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
}
