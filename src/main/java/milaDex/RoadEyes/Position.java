/*
 * Holds an id, name, member, coordinates, speed and bearing, starting empty or zero.
 */
package milaDex.RoadEyes;

public class Position {
	public int id = 0;
	public String Name = "";
	public String Member = "";
	public double lon = 0;
	public double lat = 0;
	public float speed = 0;
	public float bearing = 0;
}
