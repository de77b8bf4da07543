package milaDex.RoadEyes;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalVarTest {
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void routeBetweenTwoPlacesStartsAtTheStart() {
		assertTrue(GlobalVar.findRoutePath("25.0478,121.5170", "25.0330,121.5654", true));
		assertTrue(GlobalVar.get_RouteLength() > 0);
		assertFalse(GlobalVar.get_RoutePaths().isEmpty());
		RoutePath first = GlobalVar.get_RoutePaths().get(0);
		assertEquals(25.0478, first.fromLatitude, 0.01);
		assertEquals(121.5170, first.fromLongitude, 0.01);
		double[] p = firstPoint(first.points);
		assertEquals(25.0478, p[0], 0.01);
		assertEquals(121.5170, p[1], 0.01);
		// a place the service cannot place: no route, the last one stays
		int length = GlobalVar.get_RouteLength();
		assertFalse(GlobalVar.findRoutePath("25.0478,121.5170", "NoSuchPlaceAnywhere", false));
		assertEquals(length, GlobalVar.get_RouteLength());
	}

	@Test
	public void httpsGetOfAFailingAddressIsNull() {
		assertNull(GlobalVar.httpsGetStream(GlobalVar.ReportServer.replace("Report", "NoSuchPage")));
		assertNull(GlobalVar.httpsGetStream("https://app.example:1/RoadEyes/CCTV.aspx"));
	}

	// first point of an encoded polyline, as RoadEyesActivity.decodePolylines reads it
	static double[] firstPoint(String poly) {
		int[] v = new int[2];
		int index = 0;
		for (int k = 0; k < 2; k++) {
			int shift = 0, result = 0, b;
			do {
				b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			v[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
		}
		return new double[] { v[0] / 1E5, v[1] / 1E5 };
	}
}
