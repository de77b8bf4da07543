/*
 * A full-screen activity that fetches three Taipei traffic bulletins on a background thread. It
 * joins the non-empty ones under a heading, turns semicolons into line breaks and posts the text
 * to a TextView on the UI thread.
 */
package milaDex.RoadEyes;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class BulletinActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);				// hide window title and status bar
		setContentView(R.layout.bulletin);
		final TextView TV = (TextView) findViewById(R.id.TV_Bulletin);
		// The feeds are read off the main thread, and the text is shown when all three are in.
		new Thread() {
			@Override
			public void run() {
				InputStream is = GlobalVar.httpGetStream("http://its.taipei.gov.tw/atis_index/data/em.aspx");
				// This 1024-char buffer is reused for all three reads.
				char[] b = new char[1024];
				String text_Taipei = "台北市\n";
				String tmpString = "";
				int n;
		
				// If opening or reading fails, the exception is printed and tmpString keeps
				// whatever was read so far, possibly nothing.
				try (Reader r = new InputStreamReader(is)) {
					while ((n = r.read(b)) > 0) {
						tmpString += new String(b, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		
					// A feed that trims to "0", such as " 0\n", or returns nothing adds no line.
					if (!"0".equals(tmpString.trim()) && tmpString.length() > 0)
						text_Taipei += tmpString.trim() + "\n";
					// Reset so the next feed starts with an empty string.
					tmpString = "";
		
		
				is = GlobalVar.httpGetStream("http://its.taipei.gov.tw/atis_index/data/tc.aspx");
				try (Reader r = new InputStreamReader(is)) {
					while ((n = r.read(b)) > 0) {
						tmpString += new String(b, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
					if (!"0".equals(tmpString.trim()) && tmpString.length() > 0)
						text_Taipei += tmpString.trim() + "\n";
					tmpString = "";
				
				is = GlobalVar.httpGetStream("http://its.taipei.gov.tw/atis_index/data/tg.aspx");
				try (Reader r = new InputStreamReader(is)) {
		
					while ((n = r.read(b)) > 0) {
						tmpString += new String(b, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
					// The last feed is appended without a trailing newline.
					if (!"0".equals(tmpString.trim()) && tmpString.length() > 0)
						text_Taipei += tmpString.trim();
		
				// For example, "A;B" becomes "A\nB".
				text_Taipei = replaseChar(text_Taipei, ';');
				text_Taipei = getString(R.string.Bulletin)  + "\n" + text_Taipei;
				final String text = text_Taipei;
				// The TextView may only be changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TV.setText(text);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Walks the text one char at a time and replaces each match with a newline; empty text hits
	 * DONE at once and returns "".
	 */
	private String replaseChar(String Text,char replaceString)
	{
	    StringBuilder result=new StringBuilder();
	    StringCharacterIterator iterator=new StringCharacterIterator(Text);
	    char character=iterator.current();
	    while (character!=CharacterIterator.DONE )
	    {
	        if (character==replaceString)
	            result.append("\n");
	        else 
	            result.append(character);
	        character=iterator.next();
	    }
	    return result.toString();
	}
}
