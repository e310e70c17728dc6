/*
 * Holds one user's profile, filled from a map by reload, which must run before any accessor
 * returns data. reload copies string fields and parses numeric ones with defaults. It also splits
 * the GROUPS entries into one administrative group and a list of part-time subgroups, and keeps
 * every group in allgroups. The group-aware ijob, irating and iorder answer from the user's own
 * fields when given the administrative group; for any other group they look up that group's id in
 * partmap. iallgroupflumeid and igroupflumeid join the flume ids of these groups with a separator.
 */
package jt.classic.system.user.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.user.IUser;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

/**
 * 用户信息附加接口类，可通过这个接口类获取用户的一些附加信息<br>
 * 这些附加信息包括用户所在组、用户兼职信息，用户角色信息，用户岗位信息
 */
public class IUserImpl extends AbstractSimpleBean implements IUser {

    /**
     * Default separator, used by the flume id methods when the caller passes an empty separator.
     */
    private static String mark = "/";

    private String id;

    private String name;

    private String logid;

    private String pwd;

    private String sex;

    private String birthday;

    private int rating;

    private int flag;

    private String job;

    private String number;

    private String phone;

    private String email;

    /**
     * Set by reload to true when the NOWHERE key is missing, so an absent value reads as true.
     */
    private boolean nowhere;

    private IGroup group;

    /**
     * Groups whose GROUPS flag was not "0"; iparttime reports true as soon as this list has one
     * entry.
     */
    private List subgroups = new ArrayList();

    /**
     * Every group from GROUPS in input order, including the administrative one.
     */
    private List allgroups = new ArrayList();

    private List roles;

    private List posts;

    private int order;

    /**
     * Keyed by group id; each value is a map whose PARTJOB, PARTRATING and DISPORDER entries hold
     * strings.
     */
    private Map partmap;

    // 用户类型
    private String type;

    // 用户类型名称
    private String typelabel;

    // 用户在职在校状态
    private int workstatus;

    // 用户在职在校状态名称
    private String workstatuslabel;

    /**
     * 获取用户唯一标示
     * 
     * @return String
     */
    public String id() {
        return id;
    }

    /**
     * 获取用户姓名
     * 
     * @return String
     */
    public String iname() {
        return name;
    }

    /**
     * 获取用户登录名
     * 
     * @return String
     */
    public String ilogid() {
        return logid;
    }

    /**
     * 获取用户密码
     * 
     * @return String
     */
    public String ipwd() {
        return pwd;
    }

    /**
     * 获取用户性别
     * 
     * @return String
     */
    public String isex() {
        return sex;
    }

    /**
     * 获取用户联系电话
     * 
     * @return String
     */
    public String iphone() {
        return phone;
    }

    /**
     * 获取用户电子邮件地址
     * 
     * @return String
     */
    public String imail() {
        return email;
    }

    /**
     * 获取用户出生日期
     * 
     * @return String
     */
    public String ibirthday() {
        return birthday;
    }

    /**
     * 获取用户级别
     * 
     * @return int
     */
    public int irating() {
        return rating;
    }

    /**
     * 获取用户的组内排序号
     * 
     * @return int
     */
    public int iorder() {
        return order;
    }

    /**
     * 获取用户的类型
     * 
     * @return String
     */
    public String itype() {
        return type;
    }

    /**
     * 获取用户的类型名称
     * 
     * @return String
     */
    public String itypelabel() {
        return typelabel;
    }

    /**
     * 获取用户的状态标识
     * 
     * @return int
     */
    public int iflag() {
        return flag;
    }

    /**
     * 获取用户职务
     * 
     * @return String
     */
    public String ijob() {
        return job;
    }

    /**
     * 获取用户的兼职职务
     * 
     * @return String
     */
    public String ijob(IGroup group) {
        // The administrative group answers from the user's own job; any other group is looked up
        // in partmap, giving null when that group id has no entry.
        if (group.id().equals(this.group.id())) {
            return job;
        } else {
            Map temp = (Map) partmap.get(group.id());
            String job = null;
            if (temp != null) {
                job = (String) temp.get("PARTJOB");
            }
            return job;
        }
    }

    /**
     * 获取用户在指定组内的级别
     * 
     * @return int
     */
    public int irating(IGroup group) {
        if (group.id().equals(this.group.id())) {
            return this.rating;
        } else {
            Map temp = (Map) partmap.get(group.id());
            int rat = -1;
            if (temp != null) {
                // PARTRATING is stored as a string and parsed here, so a non-numeric value throws
                // NumberFormatException; -1 means the group id has no partmap entry.
                rat = Integer.parseInt((String) temp.get("PARTRATING"));
            }
            return rat;
        }
    }

    /**
     * 获取用户在指定组内的排序号
     * 
     * @return int
     */
    public int iorder(IGroup group) {
        if (group.id().equals(this.group.id())) {
            return this.order;
        } else {
            Map temp = (Map) partmap.get(group.id());
            int order = -1;
            if (temp != null) {
                // Same lookup as irating(group) but reads DISPORDER, again with -1 for an unknown
                // group.
                order = Integer.parseInt((String) temp.get("DISPORDER"));
            }
            return order;
        }
    }

    /**
     * 获取用户员工号码
     * 
     * @return String
     */
    public String inumber() {
        return number;
    }

    /**
     * 获取用户的 NOWHERE 标识
     * 
     * @return boolean
     */
    public boolean inowhere() {
        return nowhere;
    }

    /**
     * 用户是否为兼职人员
     * 
     * @return boolean
     */
    public boolean iparttime() {
        // Part-time means at least one GROUPS entry had a flag other than "0".
        if (subgroups != null && !subgroups.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 获取用户的行政组
     * 
     * @return IGroup
     */
    public IGroup igroup() {
        return group;
    }

    /**
     * 获取用户兼职下属组
     * 
     * @return List
     */
    public List isubgroup() {
        return subgroups;
    }

    /**
     * 获取用户所在的所有组(包括有兼职组)
     * 
     * @return List
     */
    public List iallgroup() {
        return allgroups;
    }

    /**
     * 判断用户是否兼职部部门人员
     * 
     * @param groupId
     *            部门标识
     * @return boolean
     */
    public boolean ipartgroup(String groupId) {
        // Only the keys of partmap are checked, not the subgroups list, so the two answers can
        // differ if the loaded data disagree.
        if (partmap != null && partmap.containsKey(groupId)) {
            return true;
        }
        return false;
    }

    /**
     * 用户所在的角色
     * 
     * @return List
     */
    public List iroles() {
        return roles;
    }

    /**
     * 获取用户指定角色的权限信息
     * 
     * @param key
     *            角色标识
     * @return IRole
     */
    public IRole irole(String key) {
        // Linear scan by ikey: the first role with an equal key wins, and null comes back when no
        // role matches or roles was never loaded.
        IRole role = null;
        if (roles != null && !roles.isEmpty()) {
            for (int i = 0; i < roles.size(); i++) {
                IRole temp = (IRole) roles.get(i);
                if (temp.ikey().equals(key)) {
                    role = temp;
                    break;
                }
            }
        }
        return role;
    }

    /**
     * 用户所在的岗位
     * 
     * @return List
     */
    public List iposts() {
        return posts;
    }

    /**
     * 返回用户所在的所有小组的flume id;
     * 
     * @return String
     */
    public String iallgroupflumeid(String smark) {

        // Example: with the default "/", an administrative flume id X and one subgroup flume id Y,
        // the result is X + "/" + Y. With no administrative group the result starts with the
        // separator, and with no groups at all it is "".
        String allgroupflumeid = "";
        if (StringTool.checkString(smark).equals("")) {
            smark = mark;
        }
        if (group != null) {
            allgroupflumeid += group.iflumeid(smark);
        }
        if (subgroups != null && !subgroups.isEmpty()) {
            for (int i = 0; i < subgroups.size(); i++) {
                IGroup temp = (IGroup) subgroups.get(i);
                allgroupflumeid += smark + temp.iflumeid(smark);
            }
        }
        return allgroupflumeid;
    }

    /**
     * 返回用户所在的行政组的flume id;
     * 
     * @return String
     */
    public String igroupflumeid(String smark) {
        String groupflumeid = "";
        if (StringTool.checkString(smark).equals("")) {
            smark = mark;
        }
        // Same separator rule as iallgroupflumeid, but only the administrative group contributes,
        // so a user without one gets "".
        if (group != null) {
            groupflumeid += group.iflumeid(smark);
        }
        return groupflumeid;
    }

    /**
     * 获取用户的在校在编标识
     * 
     * @return int
     */
    public int iworkstatus() {
        return workstatus;
    }

    /**
     * 获取用户的在校在编标识名称
     * 
     * @return String
     */
    public String iworkstatuslabel() {
        return workstatuslabel;
    }

    /**
     * 用户信息附加对象赋值
     * 
     * @param map
     *            Map
     */
    public void reload(Map map) {
        // A null or empty map leaves every field untouched.
        if (map != null && !map.isEmpty()) {
            // The raw map is also kept in the inherited info field, so keys not copied below stay
            // reachable there.
            this.info = map;
            this.id = (String) map.get("ID");
            this.name = (String) map.get("NAME");
            this.logid = (String) map.get("LOGID");
            this.pwd = (String) map.get("PASSWORD");
            this.job =  (String) map.get("JOB");
            this.number = (String)map.get("EMPLOYEENUMBER");
            this.sex = (String)map.get("SEX");
            this.birthday = (String)map.get("BIRTHDAY");
            this.phone =  (String) map.get("PHONE");
            this.email =  (String) map.get("EMAIL");
            this.type = (String)map.get("UTYPE");
            this.typelabel = (String)map.get("UTYPELABEL");
            // FLAG defaults to -1, DISPORDER and RATING to 0 when the key is absent; a present
            // value must be a numeric string, e.g. "3" becomes 3.
            this.flag = map.containsKey("FLAG") ? 
            		Integer.parseInt((String) map.get("FLAG")) : -1;
            this.order = map.containsKey("DISPORDER") ?
                     Integer.parseInt((String) map.get("DISPORDER")) : 0;
            this.rating = map.containsKey("RATING") ? 
            		Integer.parseInt((String) map.get("RATING")) : 0;
            // Only the exact string "1" gives true when the key is present; any other value gives
            // false, and a missing key gives true.
            this.nowhere = map.containsKey("NOWHERE") ? 
            		"1".equals(map.get("NOWHERE")) : true;
            this.partmap = (Map) map.get("PARTMAP");
            List groups = (List) map.get("GROUPS");
            if (groups != null && !groups.isEmpty()) {
                for (int i = 0; i < groups.size(); i++) {
                    // Each GROUPS element is an Object[] of {IGroup, String flag}, where flag "0"
                    // marks the administrative group. If several entries carry "0", the last one
                    // wins.
                    Object[] objs = (Object[]) groups.get(i);
                    IGroup temp = (IGroup) objs[0];
                    String parttime = (String) objs[1];
                    // allgroups and subgroups are created with the object and only appended to
                    // here, so they keep the entries from every reload call.
                    allgroups.add(temp);

                    if (parttime.equals("0")) {
                        this.group = temp;
                    } else {
                        subgroups.add(temp);
                    }

                }
            }
            this.roles = (List) map.get("ROLES");
            this.posts = (List) map.get("POSTS");
            
            // WORKSTATUS defaults to 0 when absent and must otherwise parse as an integer.
            this.workstatus = map.containsKey("WORKSTATUS") ? 
            		Integer.parseInt((String)map.get("WORKSTATUS")) : 0;
            
            /*
             * 在校在编状态中文标识
             */
            this.workstatuslabel = StringTool
                    .defaultForEmpty(
                            (String) map
                                    .get("WORKSTATUSLABEL"),
                            "正常");
        }
    }

    /**
     * 获取用户标识
     */
    public String toString() {

        // Returns the user id, which is null until reload has loaded a non-empty map.
        return id;

    }

}
