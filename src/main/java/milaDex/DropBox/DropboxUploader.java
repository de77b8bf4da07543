/*
 * Authenticates with Dropbox through the Android SDK and uploads one file at a time into the app's
 * folder. The constructor builds a session for app-folder access and starts the authentication
 * flow at once. LogIn must be called after the user comes back from that flow, to complete it and
 * keep the token pair. upload stores the file in a field and runs an AsyncTask that streams it to
 * DropboxPath plus the file name, overwriting any existing copy. Failures in the task end up only
 * as text in mErrorMsg.
 */
package milaDex.DropBox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxUploader {
	final static private String APP_KEY = "YOUR_APP_KEY";
	final static private String APP_SECRET = "YOUR_APP_SECRET";
	final static private String TAG = "MilaDex.Dropbox";
	
	 /**
	  * With app-folder access, the paths passed to putFileOverwriteRequest are resolved inside
	  * this app's own folder.
	  */
	 final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	 
	 /**
	  * Reset to false on every LogIn call and set true only after finishAuthentication returned.
	  */
	 private boolean mLoggedIn;
		private String mErrorMsg;
		/**
		 * Written by the background task, so it holds the latest upload request.
		 */
		private DropboxAPI.UploadRequest mRequest;
	 /**
	  * Null until a LogIn call succeeds.
	  */
	 TokenPair tokens ;
	 Context context;
	 
	 DropboxAPI<AndroidAuthSession> mApi;
	 /**
	  * Concatenated directly with the file name, so it needs a trailing separator: "/clips/" +
	  * "a.mp4" gives "/clips/a.mp4", but "/clips" gives "/clipsa.mp4".
	  */
	 String DropboxPath;
	 public DropboxUploader(Context context,String DropBoxPath)
	 {
		 tokens = null;
		  this.context = context;
		  AndroidAuthSession session = buildSession();
		  mApi = new DropboxAPI<AndroidAuthSession>(session);
		
		  // This only launches the authentication flow; it is completed later in LogIn, once the
		  // user returns.
		  mApi.getSession().startAuthentication(context);
		  DropboxPath = DropBoxPath;
		  
	 }
	 
	 
	 private AndroidAuthSession buildSession() {
			AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
			
			return session;
		}
	 
	 
	 /**
	  * Returns false if the user has not finished the flow yet, cancelled it, or if completing it
	  * threw IllegalStateException.
	  */
	 public boolean LogIn()
	 {
		 
		 AndroidAuthSession session = mApi.getSession();
		 
				mLoggedIn=false;
			
			if(session.authenticationSuccessful())
			{
				try {
				    // Mandatory call to complete the auth
				    session.finishAuthentication();

				    // Store it locally in our app for later use
				    tokens = session.getAccessTokenPair();
				    mLoggedIn=true;
				   
				} catch (IllegalStateException e) {
				    // The exception is only logged, and mLoggedIn stays false.
				    Log.i(TAG, "Error authenticating", e);
				}
			}
			
			return mLoggedIn;

	 }
	 
	 /**
	  * The login state is not consulted here; a session that was never authenticated shows up as
	  * DropboxUnlinkedException inside the task.
	  */
	 public void upload(File file)
	 {
		 // The task reads mFile when it runs, so the field must still hold this file at that
		 // point.
		 mFile = file;
			// The string argument is ignored by doInBackground.
			new UpToDropbox().execute("");
	 }
	 
	 File mFile;
	 class UpToDropbox extends AsyncTask<String, Integer, String> {
			@Override
			protected void onPreExecute()
			{
				
			}
			@Override
			protected String doInBackground(String... values) {
				FileInputStream fis = null;
				try {

					fis = new FileInputStream(mFile);
					String path =DropboxPath+mFile.getName();
					
					// An overwrite request replaces an existing file at the same path, and the
					// length passed must equal the number of bytes the stream yields.
					mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(),
							new ProgressListener() {
					
								@Override
								public long progressInterval() {
									// Report progress every half-second
									return 500;
								}
			
								@Override
								public void onProgress(long bytes, long totalBytes) {
								}
							});
					
					if (mRequest != null) {
						// upload() blocks until the transfer ends, which is why it runs inside
						// doInBackground.
						mRequest.upload();
						
					}
			
					} catch (DropboxUnlinkedException e) {
						// This session wasn't authenticated properly or user unlinked
						mErrorMsg = "This app wasn't authenticated properly.";
					} catch (DropboxFileSizeException e) {
						// File size too big to upload via the API
						mErrorMsg = "This file is too big to upload";
					} catch (DropboxPartialFileException e) {
						// We canceled the operation
						mErrorMsg = "Upload canceled";
					} catch (DropboxServerException e) {
						// Server-side exception; nothing special is done with the status codes here.
						if (e.error == DropboxServerException._401_UNAUTHORIZED) {
							// Unauthorized
						} else if (e.error == DropboxServerException._403_FORBIDDEN) {
							// Not allowed to access this
						} else if (e.error == DropboxServerException._404_NOT_FOUND) {
							// path not found
						} else {
							// Something else
						}
						// This gets the Dropbox error, translated into the user's language
						mErrorMsg = e.body.userError;
						// If there is no user-facing message, the raw server error text is used
						// instead.
						if (mErrorMsg == null) {
							mErrorMsg = e.body.error;
						}
					} catch (DropboxIOException e) {
						mErrorMsg = "Network error.  Try again.";
					} catch (DropboxParseException e) {
						mErrorMsg = "Dropbox error.  Try again.";
					} catch (DropboxException e) {
						// Unknown error
						mErrorMsg = "Unknown error.  Try again.";
					} catch (FileNotFoundException e) {
						mErrorMsg = "This file can't be opened.";
					} finally {
						// This runs on success and failure alike, so the stream is always
						// released; an exception on close is ignored.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
							}
						}
					}
				
				
				// The result is always null; only mErrorMsg records the outcome.
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				
			}
			
				
		}
}
