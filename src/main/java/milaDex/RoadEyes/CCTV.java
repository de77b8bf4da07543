/*
 * A plain data record for one CCTV feed: position, heading, place, stream URL and type, distance
 * and road type.
 */
package milaDex.RoadEyes;

public class CCTV {
	/**
	 * The type codes are static but not final, so code can reassign them.
	 */
	public static int VideoType_MJPEG = 0;
	public static int VideoType_RTSP = 1;
	public Double Latitude = 0.0;
	public Double Longitude = 0.0;
	public float Bearing = 0.0F;
	public String Where = "";
	public String URL = "";
	/**
	 * Holds VideoType_MJPEG (0) or VideoType_RTSP (1).
	 */
	public int VideoType = VideoType_MJPEG;
	public double dist = -1;				// distance
	public int RoadType = 0;						// road type
}
