package stubserver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import milaDex.RoadEyes.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
	static final String B = "https://app.example:450/RoadEyes/";

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void reportShowsUpInTheNextAccidentList() throws Exception {
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 13, 10, (byte) 0xFF, (byte) 0xD9 };
		File picture = File.createTempFile("Report", ".jpg");
		Files.write(picture.toPath(), jpeg);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "Acme-Phone-00000000-0000-0000-0000-000000000009");
		params.put("lat", "25.05");
		params.put("lon", "121.52");
		params.put("roadtype", "1");
		params.put("speed", "12.5");
		params.put("bearing", "180.0");
		GlobalVar.POSTHttpsFileString(GlobalVar.ReportServer, "UTF-8", params, picture.getPath());

		String[] list = get(GlobalVar.AccidentServer1).split("\n");
		String[] accident = list[list.length - 1].split(",");
		assertEquals("25.05,121.52,1,180.0", accident[2] + "," + accident[3] + "," + accident[4] + "," + accident[5]);
		assertArrayEquals(jpeg, read(GlobalVar.httpsGetStream(B + "Report/" + accident[6])));
	}

	@Test
	public void aWrongPasswordChangesNothing() throws Exception {
		StubServer.loadFleets("M,1,owner-id,Owner\nM,2,guest-id,Guest\nF,C9,1,Team,2030/01/01,3\nJ,C9,2,0\n");
		assertTrue(get(B + "Accept.aspx?member=2&password=owner-id&motorcade=C9").startsWith("Fail"));
		assertTrue(get(B + "ChangeCadeName.aspx?member=1&password=guest-id&motorcade=C9&name=X").startsWith("Fail"));
		assertEquals("Success,2,Guest,0\nCade,C9,Team,0\n", get(B + "GetMember.aspx?eq=guest-id"));
	}

	@Test
	public void aFullFleetTakesNoMoreMembers() throws Exception {
		StubServer.loadFleets("M,1,owner-id,Owner\nM,2,guest-id,Guest\nM,3,third-id,Third\nF,C9,1,Team,2030/01/01,1\n");
		assertTrue(get(B + "AddMember.aspx?member=1&password=owner-id&motorcade=C9&user=2").startsWith("Success"));
		assertTrue(get(B + "AddMember.aspx?member=1&password=owner-id&motorcade=C9&user=3").startsWith("Fail"));
		assertEquals("Success,3,Third,0\n", get(B + "GetMember.aspx?eq=third-id"));
	}

	static String get(String url) throws Exception {
		return new String(read(GlobalVar.httpsGetStream(url)), "UTF-8");
	}

	static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0; ) bos.write(b, 0, n);
		is.close();
		return bos.toByteArray();
	}
}
