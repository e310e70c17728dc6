/*
 * Models one workflow instance. reload copies the instance fields, the flow and the activity list
 * out of a map, indexes each activity id to its list position, and caches the newest activity
 * whose step type isn't 2. The query methods scan that list in order to filter activities by step,
 * parent activity, inner number, process and group, and they pick the first or last entry per
 * group. loadActivity adds or replaces activities later and keeps the id index and the cached
 * newest activity in step, so reload must run before it. toXML renders the instance and its
 * activities as an XML string.
 */
package jt.classic.system.workflow.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.group.IGroup;
import jt.classic.system.user.IUser;
import jt.classic.system.workflow.WActivity;
import jt.classic.system.workflow.WFlow;
import jt.classic.system.workflow.WInner;
import jt.classic.system.workflow.WInstance;
import jt.classic.system.workflow.WNumber;
import jt.classic.system.workflow.WStep;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.DateTrimmer;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

public class WInstanceImpl extends AbstractSimpleBean implements WInstance {

	private IUser creator;

	private IGroup group;

	private String creatorid;

	private String id;

	private String creatorname;

	private String unitid;

	private String unitname;

	private String starttime;

	private String endtime;

	private String lmtime;

	private int state;

	private WFlow flow;

	private List<WActivity> activitys;

	/**
	 * Cached result of imaxactivity. Once it is set, it is never rescanned; only loadActivity
	 * changes it afterwards.
	 */
	private WActivity maxactivity;

	private String sequence;

	private WNumber number;

	private AnnexInfo doc;

	private boolean opinion;

	private String currentStatus;

	private String currentStatusId;

	private String yesorno;
	// 保存活动ID和activitys中的对应关系
	private Map activityMap=new HashMap();

	public IUser icreator() {
		return creator;
	}

	public String icreatorid() {
		return creatorid;
	}

	public String icreatorname() {
		return creatorname;
	}

	public String id() {
		return id;
	}

	public String iendtime() {
		return endtime;
	}

	public WFlow iflow() {
		return flow;
	}

	public String ilmtime() {
		return lmtime;
	}

	public boolean iopinion() {
		return opinion;
	}

	public String istarttime() {
		return starttime;
	}

	public int istate() {
		return state;
	}

	public IGroup iunit() {
		return group;
	}

	public String iunitid() {
		return unitid;
	}

	public String iunitname() {
		return unitname;
	}

	public WNumber inumber() {
		return number;
	}

	public AnnexInfo idoc() {
		return doc;
	}

	public List<WActivity> iactivitylist() {
		return activitys;
	}

	/**
	 * Matches on step id and keeps list order. It returns an empty list, never null, when the
	 * instance has no activities.
	 */
	public List<WActivity> iactivity(WStep step) {
		List<WActivity> list = new ArrayList<WActivity>();
		if ((activitys == null) || (activitys.isEmpty())) {
			return list;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if (temp.istep().id().equals(step.id())) {
				list.add(temp);
			}
		}
		return list;
	}

	/**
	 * Returns the direct children of aid, meaning the activities whose previous activity (ilast)
	 * has that id. aid itself is excluded, so a self-link isn't counted. E.g. A, B(last=A),
	 * C(last=B) give [B] for A.
	 */
	public List iactivitylist4mychildren(String aid) {
		List list = new ArrayList();
		if ((activitys == null) || (activitys.isEmpty())) {
			return list;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if ((!temp.id().equals(aid)) && (temp.ilast() != null) && (temp.ilast().id().equals(aid))) {
				list.add(temp);
			}
		}
		return list;
	}

	/**
	 * Linear search that returns the first activity with this id, or null when none matches.
	 */
	public WActivity iactivity(String id) {
		WActivity activity = null;
		if ((activitys == null) || (activitys.isEmpty())) {
			return activity;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if (temp.id().equals(id)) {
				activity = temp;
				break;
			}
		}
		return activity;
	}

	/**
	 * Depends on imaxactivity, so an instance with no qualifying activity gives a null act here
	 * and throws NullPointerException. A step inner number above 0 means the latest activity sits
	 * inside an inner section.
	 */
	public boolean ininner() {
		WActivity act = imaxactivity();
		if (act.istep().inner() > 0) {
			return true;
		}
		return false;
	}

	public WInner inowinner() {
		WInner inner = null;
		return inner;
	}

	/**
	 * Takes the last activity of each group in this inner section and process. It reports not
	 * finished as soon as one of them has state 0 or 1. With no matching activities, the result is
	 * true.
	 */
	public boolean innerisok(int inner, String process) {
		List list = inner4out(inner, process);
		boolean rnt = true;
		for (int i = 0; i < list.size(); i++) {
			WActivity act = (WActivity) list.get(i);
			if ((act.istate() == 0) || (act.istate() == 1)) {
				rnt = false;
				break;
			}
		}
		return rnt;
	}

	public List iactivitylistinner(int inner) {
		List list = new ArrayList();
		if ((activitys == null) || (activitys.isEmpty())) {
			return list;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if (temp.istep().inner() == inner) {
				list.add(temp);
			}
		}
		return list;
	}

	/**
	 * Both conditions must match, and results keep the order of the activity list.
	 */
	public List iactivitylistinner(int inner, String process) {
		List list = new ArrayList();
		if ((activitys == null) || (activitys.isEmpty())) {
			return list;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if ((temp.istep().inner() == inner) && (temp.iprocess().equals(process))) {
				list.add(temp);
			}
		}
		return list;
	}

	/**
	 * All three conditions must match. innerprocessgroup, inner4out and inner4in call this once
	 * per group to get that group's activities in list order.
	 */
	public List iactivitylistinner(int inner, String process, String group) {
		List list = new ArrayList();
		if ((activitys == null) || (activitys.isEmpty())) {
			return list;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if ((temp.istep().inner() == inner) && (temp.iprocess().equals(process))
					&& (temp.igroup().equals(group))) {
				list.add(temp);
			}
		}
		return list;
	}

	/**
	 * Scans backward for the newest activity whose step type isn't 2 and caches it. E.g. step
	 * types 1, 1, 2 give the second activity. If every step has type 2, the result stays null and
	 * the next call scans again.
	 */
	public WActivity imaxactivity() {
		if (this.maxactivity == null) {
			if ((activitys == null) || (activitys.isEmpty())) {
				return maxactivity;
			}
			for (int count = activitys.size() - 1; count >= 0; count--) {
				WActivity act = (WActivity) activitys.get(count);
				if (act.istep().itype() != 2) {
					maxactivity = act;
					break;
				}
			}
		}
		return maxactivity;
	}

	/**
	 * The same backward scan, limited to one step looked up by key in the flow. It returns null
	 * when the key matches no step or when that step has no qualifying activity. This result isn't
	 * cached.
	 */
	public WActivity imaxactivity(String stepKey) {
		WActivity activity = null;
		WStep step = flow.istepK(stepKey);
		if (step == null) {
			return activity;
		}
		List<WActivity> list = iactivity(step);
		if ((list == null) || (list.isEmpty())) {
			return activity;
		}
		for (int count = list.size() - 1; count >= 0; count--) {
			WActivity act = (WActivity) list.get(count);
			if (act.istep().itype() != 2) {
				activity = act;
				break;
			}
		}
		return activity;
	}

	/**
	 * Unlike innerisok, this checks every activity of the other groups, not just the last one per
	 * group. It skips type-2 steps and fails on the first activity with state 0 or 1.
	 */
	public boolean iotherinnerisok(int inner, String process, String group) {
		List list = iactivitylistinner(inner, process);
		boolean rnt = true;
		for (int i = 0; i < list.size(); i++) {
			WActivity act = (WActivity) list.get(i);
			if (!act.igroup().equals(group)) {
				if (act.istep().itype() != 2) {
					if ((act.istate() == 0) || (act.istate() == 1)) {
						rnt = false;
						break;
					}
				}
			}
		}
		return rnt;
	}

	/**
	 * Collects every activity of the other groups in the same inner section and process, whatever
	 * its state or step type.
	 */
	public List iotherinner(int inner, String process, String group) {
		List iotherinner = new ArrayList();
		List list = iactivitylistinner(inner, process);
		for (int i = 0; i < list.size(); i++) {
			WActivity act = (WActivity) list.get(i);
			if (!act.igroup().equals(group)) {
				iotherinner.add(act);
			}
		}
		return iotherinner;
	}

	/**
	 * For each group other than the given one, this adds that group's last activity in list order.
	 * iotherinner4in below takes each group's first activity instead.
	 */
	public List iotherinner4out(int inner, String process, String group) {
		List l = new ArrayList();
		String[] groups = innerprocessgroup(inner, process);
		for (int i = 0; i < groups.length; i++) {
			if (!groups[i].equals(group)) {
				List list = iactivitylistinner(inner, process, groups[i]);
				if (!list.isEmpty()) l.add(list.get(list.size() - 1));
			}
		}
		return l;
	}

	public List iotherinner4in(int inner, String process, String group) {
		List l = new ArrayList();
		String[] groups = innerprocessgroup(inner, process);
		for (int i = 0; i < groups.length; i++) {
			if (!groups[i].equals(group)) {
				List list = iactivitylistinner(inner, process, groups[i]);
				if (!list.isEmpty()) l.add(list.get(0));
			}
		}
		return l;
	}

	/**
	 * Like iotherinner4out, but it includes every group, so it yields one last activity per
	 * distinct group.
	 */
	public List inner4out(int inner, String process) {
		List l = new ArrayList();
		String[] groups = innerprocessgroup(inner, process);
		for (int i = 0; i < groups.length; i++) {
			List list = iactivitylistinner(inner, process, groups[i]);
			if (!list.isEmpty()) l.add(list.get(list.size() - 1));
		}
		return l;
	}

	/**
	 * Returns the last activity of a single group, or null when that group has none.
	 */
	public WActivity inner4out(int inner, String process, String group) {
		List list = iactivitylistinner(inner, process, group);
		return list.isEmpty() ? null : (WActivity) list.get(list.size() - 1);
	}

	/**
	 * Returns one first activity per distinct group, in the order the groups were first seen.
	 */
	public List inner4in(int inner, String process) {
		List l = new ArrayList();
		String[] groups = innerprocessgroup(inner, process);
		for (int i = 0; i < groups.length; i++) {
			List list = iactivitylistinner(inner, process, groups[i]);
			if (!list.isEmpty()) l.add(list.get(0));
		}
		return l;
	}

	/**
	 * Returns the earliest activity of the process whose step has inner number 0, which means it
	 * sits outside any inner section. Returns null when there is none.
	 */
	public WActivity inner4before(String process) {
		WActivity act = null;
		if ((activitys == null) || (activitys.isEmpty())) {
			return act;
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity temp = (WActivity) activitys.get(i);
			if ((temp.iprocess().equals(process)) && (temp.istep().inner() == 0)) {
				act = temp;
				break;
			}
		}
		return act;
	}

	/**
	 * Builds a comma-joined list of distinct group names in first-seen order. The leading comma
	 * makes a name match only whole entries, so g1, g2, g1 becomes "g1,g2," and then ["g1","g2"].
	 * With no matches, splitting the empty string gives one empty element, not an empty array.
	 * Callers then find no activities for it and add nothing.
	 */
	public String[] innerprocessgroup(int inner, String process) {
		List list = iactivitylistinner(inner, process);
		String groupNames = "";
		for (int i = 0; i < list.size(); i++) {
			WActivity act = (WActivity) list.get(i);
			if (("," + groupNames).indexOf("," + act.igroup() + ",") == -1) {
				groupNames = groupNames + act.igroup() + ",";
			}
		}
		if (!groupNames.equals("")) {
			groupNames = groupNames.substring(0, groupNames.length() - 1);
		}
		return groupNames.split(",");
	}

	/**
	 * Same de-duplication as innerprocessgroup, applied to process names across all activities of
	 * one inner section.
	 */
	public String[] innerprocess(int inner) {
		List list = iactivitylistinner(inner);
		String processNames = "";
		for (int i = 0; i < list.size(); i++) {
			WActivity act = (WActivity) list.get(i);
			if (("," + processNames).indexOf("," + act.iprocess() + ",") == -1) {
				processNames = processNames + act.iprocess() + ",";
			}
		}
		if (!processNames.equals("")) {
			processNames = processNames.substring(0, processNames.length() - 1);
		}
		return processNames.split(",");
	}

	public String isequence() {
		return sequence;
	}

	/**
	 * Writes the header fields, then one Activity element per activity in list order. Text values
	 * go through xmlEscape, while ids and numbers are written as they are. lastid and lockid fall
	 * back to "0" when absent.
	 */
	public String toXML(int type) {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<InstanceProcess>\n");
		xml.append("<insid>" + id + "</insid>\n");
		xml.append("<flowtype>" + flow.itype() + "</flowtype>\n");
		xml.append("<flowname>" + StringTool.xmlEscape(flow.iname()) + "</flowname>\n");
		xml.append("<creator>" + StringTool.xmlEscape(creatorname) + "</creator>\n");
		xml.append("<unit>" + StringTool.xmlEscape(unitname) + "</unit>\n");
		xml.append("<post></post>\n");
		xml.append("<stime>" + DateTrimmer.toYMD(DateTrimmer.getYMD_LBL(this.istarttime())) + "</stime>\n");
		// With no activities, the document closes right after the header.
		if ((activitys == null) || (activitys.isEmpty())) {
			xml.append("</InstanceProcess>");
			return xml.toString();
		}
		for (int i = 0; i < activitys.size(); i++) {
			WActivity act = (WActivity) activitys.get(i);
			xml.append("<Activity>\n");
			xml.append("<id>" + act.id() + "</id>\n");
			xml.append("<lastid>" + (act.ilast() != null ? act.ilast().id() : "0") + "</lastid>\n");
			xml.append("<title>" + StringTool.xmlEscape(act.ititle()) + "</title>\n");
			xml.append("<sid>" + act.istep().id() + "</sid>\n");
			xml.append("<sno>" + act.istep().ino() + "</sno>\n");
			xml.append("<status>" + act.istate() + "</status>\n");
			xml.append("<flowtype>" + act.instance().iflow().itype() + "</flowtype>\n");
			xml.append("<type>" + act.itype() + "</type>\n");
			xml.append("<stime>"
					+ DateTrimmer.toYMDHMS(DateTrimmer.getYMDHMS_LBL(act.istarttime()))
					+ "</stime>\n");
			xml.append("<etime>"
					+ DateTrimmer.toYMDHMS(DateTrimmer.getYMDHMS_LBL(act.iendtime())) + "</etime>\n");
			xml.append("<ltime>"
					+ DateTrimmer.toYMDHMS(DateTrimmer.getYMDHMS_LBL(act.ilmtime())) + "</ltime>\n");
			xml.append("<lock>" + act.ilock() + "</lock>\n");
			xml.append("<lockid>" + (act.ilocker() != null ? act.ilocker().id() : "0") + "</lockid>\n");
			xml.append("<lockname>" + (act.ilocker() != null ? StringTool.xmlEscape(act.ilocker().iname()) : "")
					+ "</lockname>\n");
			xml.append("<executorid>"
					+ (act.iexecutor().iuser() != null ? act.iexecutor().iuser().id() : "")
					+ "</executorid>\n");
			xml.append("<executorname>"
					+ (act.iexecutor() != null ? StringTool.xmlEscape(act.iexecutor().iusername()) : "")
					+ "</executorname>\n");
			xml.append("<executorunitid>"
					+ (act.iexecutor().iunit() != null ? act.iexecutor().iunit().id() : "")
					+ "</executorunitid>\n");
			xml.append("<executorunitname>"
					+ (act.iexecutor().iunit() != null ? StringTool.xmlEscape(act.iexecutor().iunit().iname()) : "")
					+ "</executorunitname>\n");
			xml.append("</Activity>\n");

			// When the instance state is 1, the last activity is written a second time with the
			// flow's end step id and number. That way the output ends at the end step.
			if ((state == 1) && (i == activitys.size() - 1)) {
				xml.append("<Activity>\n");
				xml.append("<id>" + act.id() + "</id>\n");
				xml.append("<title>" + StringTool.xmlEscape(act.ititle()) + "</title>\n");
				xml.append("<sid>" + act.instance().iflow().istep4end().id() + "</sid>\n");
				xml.append("<sno>" + act.instance().iflow().istep4end().ino() + "</sno>\n");
				xml.append("<status>" + act.istate() + "</status>\n");
				xml.append("<flowtype>" + act.instance().iflow().itype() + "</flowtype>\n");
				xml.append("<type>" + act.itype() + "</type>\n");
				xml.append("<stime>"
						+ DateTrimmer.toYMDHMS(DateTrimmer.getYMDHMS_LBL(act.istarttime()))
						+ "</stime>\n");
				xml.append("<etime>"
						+ DateTrimmer.toYMDHMS(DateTrimmer.getYMDHMS_LBL(act.iendtime()))
						+ "</etime>\n");
				xml.append("<ltime>"
						+ DateTrimmer.toYMDHMS(DateTrimmer.getYMDHMS_LBL(act.ilmtime()))
						+ "</ltime>\n");
				xml.append("<lock>" + act.ilock() + "</lock>\n");
				xml.append("<lockid>" + (act.ilocker() != null ? act.ilocker().id() : "0")
						+ "</lockid>\n");
				xml.append("<lockname>" + (act.ilocker() != null ? StringTool.xmlEscape(act.ilocker().iname()) : "")
						+ "</lockname>\n");
				xml.append("<executorid>"
						+ (act.iexecutor().iuser() != null ? act.iexecutor().iuser().id() : "")
						+ "</executorid>\n");
				xml.append("<executorname>"
						+ (act.iexecutor() != null ? StringTool.xmlEscape(act.iexecutor().iusername()) : "")
						+ "</executorname>\n");
				xml.append("<executorunitid>"
						+ (act.iexecutor().iunit() != null ? act.iexecutor().iunit().id() : "")
						+ "</executorunitid>\n");
				xml.append("<executorunitname>"
						+ (act.iexecutor().iunit() != null ? StringTool.xmlEscape(act.iexecutor().iunit().iname()) : "")
						+ "</executorunitname>\n");
				xml.append("</Activity>\n");
			}
		}

		xml.append("</InstanceProcess>");

		return xml.toString();
	}

	public String icurrntStatus() {
		return currentStatus;
	}

	public String icurrntStatusId() {
		return currentStatusId;
	}

	public String iyesorno() {
		return yesorno;
	}

	/**
	 * A null argument leaves the current value unchanged.
	 */
	public void iyesorno(String yesorno) {
		if (yesorno != null) {
			this.yesorno = yesorno;
		}
	}

	/**
	 * Adds the activity to this instance, or replaces the one with the same id
	 * 
	 * @param activity
	 *            The activity to add or replace
	 */
	public void loadActivity(WActivity activity) {
		// Replace path: the new object overwrites the indexed slot, so list order and the id index
		// stay the same.
		if (this.activityMap.containsKey(activity.id())){
			int idx=((Integer)this.activityMap.get(activity.id())).intValue();
			this.activitys.set(idx,activity);
			// A replaced entry becomes maxactivity when it is last in the list or replaces the
			// current maxactivity, and its step type isn't 2.
			if ((idx==this.activitys.size()-1||(this.maxactivity!=null&&this.maxactivity.id().equals(activity.id())))&&activity.istep().itype() != 2){
				this.maxactivity=activity;
			}
		}else{
			// New activities go at the end. Unless their step type is 2, they become maxactivity,
			// because the newest qualifying activity is always the last one appended.
			this.activitys.add(activity);
			activityMap.put(activity.id(),new Integer(this.activitys.size()-1));
			if (activity.istep().itype() != 2){
				this.maxactivity=activity;
			}
		}
		// opinion only ever turns true. Replacing an activity that had an opinion with one that
		// has none leaves it true.
		if (activity.iopinion() != null) {
			opinion = true;
		}
	}

	public void reload(Map info) {
		super.reload(info);
		this.id = (String) info.get("INS_ID");
		this.creator = (IUser) info.get("INS_CREATOR");
		this.creatorid = (String) info.get("INS_CREATORID");
		this.creatorname = (String) info.get("INS_CREATORNAME");
		this.starttime = (String) info.get("INS_START");
		this.endtime = (String) info.get("INS_END");
		this.lmtime = (String) info.get("INS_LIMIT");
		this.group = (IGroup) info.get("INS_CUNIT");
		this.unitid = (String) info.get("INS_CUNITID");
		this.unitname = (String) info.get("INS_CUNITNAME");

		this.flow = (WFlow) info.get("WFLOW");
		// INS_STATE must be a numeric string, or parseInt throws NumberFormatException.
		this.state = Integer.parseInt((String) info.get("INS_STATE"));

		// The list object from the map is kept as it is, so later loadActivity calls add to and
		// set entries in that same list.
		this.activitys = (List<WActivity>) info.get("ACTIVITYLIST");
		if ((activitys != null) && (!activitys.isEmpty())) {
			for (int i = 0; i < activitys.size(); i++) {
				WActivity act = (WActivity) activitys.get(i);
				this.activityMap.put(act.id(),Integer.valueOf(i));
				if (act.iopinion() != null) {
					opinion = true;
				}
			}
		}
		// Fills the maxactivity cache from the freshly loaded list, so loadActivity can compare
		// against it.
		this.imaxactivity();

		this.sequence = (String) info.get("INS_SEQUENCE");
		this.doc = (AnnexInfo) info.get("DOC");

		this.number = (WNumber) info.get("NUMBER");

		this.currentStatusId = (String) info.get("INS_CURRENTSTATUSID");
		this.currentStatus = (String) info.get("INS_CURRENTSTATUS");
		this.yesorno = (String) info.get("INS_YESORNO");
	}
}
