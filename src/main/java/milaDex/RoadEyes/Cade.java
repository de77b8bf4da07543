/*
 * A plain data record of text and integer fields with an acceptance flag; uid starts at -1.
 */
package milaDex.RoadEyes;

public class Cade {
	public String ID = "";
	public String Name = "";
	public boolean Accept = false;
	public String Exp = "";
	public int pid = 0;
	public int uid = -1;
	public int cid = 0;
	public int maxMember = 0;
}
