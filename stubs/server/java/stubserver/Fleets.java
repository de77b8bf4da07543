/*
 * Stand-in fleet service of the stand-in server (GetMember, GetMotorcade, CarUpdateName, AddMember,
 * Accept, DeleteCade, RemoveMember, ChangeCadeName, UpdatePos, GetCadePos). State in memory, loaded
 * from text in the format of data/fleets.txt. A failed call answers a first line "Fail,...".
 */
package stubserver;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

class Fleets {
	static class Member { String no, identity, name, position; }
	static class Fleet { String id, owner, name, exp; int maxMember; Map<String, Boolean> joined = new LinkedHashMap<String, Boolean>(); }

	static final Map<String, Member> members = new LinkedHashMap<String, Member>();
	static final Map<String, Fleet> fleets = new LinkedHashMap<String, Fleet>();
	static int nextMember;

	static synchronized void load(String text) {
		members.clear();
		fleets.clear();
		nextMember = 1001;
		for (String l : text.split("\r?\n")) {
			String[] s = l.split(",", 5);
			if (l.startsWith("M,")) {
				Member m = new Member();
				m.no = s[1];
				m.identity = s[2];
				m.name = s[3];
				if (s.length > 4) m.position = s[4];
				members.put(m.no, m);
				nextMember = Math.max(nextMember, Integer.parseInt(m.no) + 1);
			} else if (l.startsWith("F,")) {
				Fleet f = new Fleet();
				s = l.split(",");
				f.id = s[1];
				f.owner = s[2];
				f.name = s[3];
				f.exp = s[4];
				f.maxMember = Integer.parseInt(s[5]);
				fleets.put(f.id, f);
			} else if (l.startsWith("J,")) {
				fleets.get(s[1]).joined.put(s[2], "1".equals(s[3]));
			}
		}
	}

	/** The answer to the fleet address name (GetMember.aspx ...). */
	static synchronized String answer(String name, Map<String, String> q) throws Exception {
		Member me = null;
		for (Member m : members.values())
			if (q.containsKey("eq") ? m.identity.equals(q.get("eq")) : m.no.equals(q.get("member")) && m.identity.equals(q.get("password"))) me = m;
		if (name.equals("GetMember.aspx")) {
			if (me == null) {
				me = new Member();
				me.no = String.valueOf(nextMember++);
				me.identity = q.get("eq");
				me.name = "";
				members.put(me.no, me);
			}
			String s = "Success," + me.no + "," + URLEncoder.encode(me.name, "UTF-8") + "," + owned(me) + "\n";
			for (Fleet f : fleets.values())
				if (f.joined.containsKey(me.no)) s += "Cade," + f.id + "," + URLEncoder.encode(f.name, "UTF-8") + "," + (f.joined.get(me.no) ? 1 : 0) + "\n";
			return s;
		}
		if (me == null) return "Fail,unknown member or wrong password\n";
		Fleet f = fleets.get(q.get("motorcade"));
		Member user = members.get(q.get("user"));
		boolean owner = f != null && f.owner.equals(me.no);
		String s = "Success\n";
		if (name.equals("GetMotorcade.aspx")) {
			s = "Success," + owned(me) + "\n";
			int p = 0;
			for (Fleet g : fleets.values()) {
				if (!g.owner.equals(me.no)) continue;
				s += "Cade," + p + ",-1,-1," + g.id + "," + g.name + "," + g.exp + "," + g.maxMember + "\n";
				int c = 0;
				for (String m : g.joined.keySet())
					s += "Cade,-1," + p + "," + c++ + "," + m + "," + members.get(m).name + ",,0\n";
				p++;
			}
		} else if (name.equals("CarUpdateName.aspx")) {
			me.name = q.get("name");
		} else if (name.equals("UpdatePos.aspx")) {
			me.position = q.get("lon") + "," + q.get("lat") + "," + q.get("speed") + "," + q.get("bearing");
		} else if (name.equals("AddMember.aspx")) {
			if (!owner || user == null || user == me || f.joined.containsKey(user.no) || f.joined.size() >= f.maxMember) return "Fail,cannot add\n";
			f.joined.put(user.no, false);
		} else if (name.equals("Accept.aspx")) {
			if (f == null || !f.joined.containsKey(me.no)) return "Fail,not invited\n";
			f.joined.put(me.no, true);
		} else if (name.equals("DeleteCade.aspx")) {
			if (f == null || f.joined.remove(me.no) == null) return "Fail,not in the fleet\n";
		} else if (name.equals("RemoveMember.aspx")) {
			if (!owner || user == null || f.joined.remove(user.no) == null) return "Fail,cannot remove\n";
		} else if (name.equals("ChangeCadeName.aspx")) {
			if (!owner) return "Fail,not the owner\n";
			f.name = q.get("name");
		} else if (name.equals("GetCadePos.aspx")) {
			if (f == null || !owner && !Boolean.TRUE.equals(f.joined.get(me.no))) return "Fail,not in the fleet\n";
			for (Member m : members.values())
				if (m.position != null && (m.no.equals(f.owner) || Boolean.TRUE.equals(f.joined.get(m.no))))
					s += "Pos," + m.no + "," + m.name + "," + m.position + "\n";
		}
		return s;
	}

	static int owned(Member me) {
		int n = 0;
		for (Fleet f : fleets.values()) if (f.owner.equals(me.no)) n++;
		return n;
	}
}
