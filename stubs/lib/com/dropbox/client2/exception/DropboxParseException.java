// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: an unreadable server reply (the stand-in has no server).
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
}
