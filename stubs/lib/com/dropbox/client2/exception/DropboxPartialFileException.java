// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: a transfer cut short (the stand-in never cancels).
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
}
