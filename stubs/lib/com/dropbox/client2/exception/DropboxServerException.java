// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no registry serves: an error status from the server, which the stand-in never sends.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;

	public int error;
	public Error body;

	public static class Error {
		public String error;
		public String userError;
	}
}
