package milaDex.RoadEyes;

/**
 * One step of a planned route: its encoded polyline and where the step starts.
 */
public class RoutePath {
	public String points = "";
	public double fromLatitude = 0;
	public double fromLongitude = 0;
}
