package milaDex.RoadEyes;

public class Accident {
	public long id = 0;								// Accident ID
	public Double Latitude = 0.0;					// Latitude
	public Double Longitude = 0.0;					// Longitude
	public float Bearing = 0;
	/**
	 * Stays -1 until a distance is assigned.
	 */
	public double dist = -1;						// distance
	public int RoadType = 0;						// road type
	public int DataType = 0;
	public long Time = 0;
	public String Pic = "";
	
}
