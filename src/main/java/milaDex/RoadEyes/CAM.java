/*
 * A plain data record for one camera point: position, heading, place text, distance, road type,
 * speed and viaduct flag.
 */
package milaDex.RoadEyes;

public class CAM {
	int id = 0;
	public double Latitude = 0.0;
	public double Longitude = 0.0;
	public float Bearing = 0.0F;
	public String Where = "";
	public double dist = -1;
	public int RoadType = 0;
	public int speed = 0;
	public boolean viaduct = false;
}
