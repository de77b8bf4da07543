/*
 * Plain record for one road report: report and road type codes, a longitude and latitude, a
 * direction of travel, free text, two timestamps and a distance, with package-level constants for
 * the codes; every field starts at the unknown code, zero or an empty string.
 */
package milaDex.RoadEyes;

public class Road {
	public String ID = "";
	public int Type = TYPE_Unknow;
	public int RoadType = TYPE_Unknow;
	public double Lng = 0;
	public double Lat = 0;
	/**
	 * Holds one of the Direct_ codes below; note the numbering runs north 1, west 2, south 3, east
	 * 4.
	 */
	public int Direct = Direct_Unknow;
	public String Comment = "";
	public long Happentime = 0;
	public long Updatetime = 0;
	public double dist = 0;
	
	static final int TYPE_Unknow = 0;
	static final int TYPE_Normal = 1;
	static final int TYPE_Accident = 2;
	static final int TYPE_Working = 3;
	static final int TYPE_ManyCars = 4;
	static final int TYPE_Barrier = 5;
	static final int TYPE_Disaster = 6;
	static final int TYPE_Control = 7;
	static final int TYPE_Failure = 8;
	
	
	static final int Direct_Unknow = 0;
	static final int Direct_North = 1;
	static final int Direct_South = 3;
	static final int Direct_West = 2;
	static final int Direct_East = 4;
}
