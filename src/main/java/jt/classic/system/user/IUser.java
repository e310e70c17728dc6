package jt.classic.system.user;

import java.util.List;

import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;

import org.limp.basework.SimpleBean;

/**
 * Read-only view of a user. The no-argument irating(), iorder() and ijob() give company-level
 * values, and the IGroup overloads give per-group values.
 */
public interface IUser extends SimpleBean{

    /**
     * get user's id.
     * 
     * @return
     */
    public String id();

    /**
     * get user's name.
     * 
     * @return
     */
    public String iname();

    /**
     * get user's login id.
     * 
     * @return
     */
    public String ilogid();

    /**
     * get user's password.
     * 
     * @return
     */
    public String ipwd();

    /**
     * get user's sex.
     * 
     * @return
     */
    public String isex();

    /**
     * get user's birthday.
     * 
     * @return
     */
    public String ibirthday();

    /**
     * get user's rating at the company.
     * 
     * @return
     */
    public int irating();

    /**
     * get user's order at the company.
     * 
     * @return
     */
    public int iorder();

    /**
     * get user's phone number.
     * 
     * @return
     */
    public String iphone();

    /**
     * get user's email account.
     * 
     * @return
     */
    public String imail();

    /**
     * get user's type, in or out.
     * 
     * @return
     */
    public String itype();

    /**
     * get user's type label.
     * 
     * @return
     */
    public String itypelabel();

    /**
     * get user's work status, such as leave, light work, etc.
     * 
     * @return
     */
    public int iworkstatus();

    /**
     * get user's work status label.
     * 
     * @return
     */
    public String iworkstatuslabel();

    /**
     * get user's flag, available or not.
     * 
     * @return
     */
    public int iflag();

    /**
     * get the job name at the company directly. <br>
     * if the user is part time in several groups, ijob() returns all of the jobs.
     * 
     * @return
     */
    public String ijob();

    /**
     * get job name by the group.
     * 
     * @return
     */
    public String ijob(IGroup group);

    /**
     * get rating at the group.
     * 
     * @param group
     * @return
     */
    public int irating(IGroup group);

    /**
     * get order at the group.
     * 
     * @param group
     * @return
     */
    public int iorder(IGroup group);

    /**
     * get user's number.
     * 
     * @return
     */
    public String inumber();

    /**
     * whether the user is outside and belongs to no group.
     * 
     * @return
     */
    public boolean inowhere();

    /**
     * get boolean <tt>true</tt> if the user is a parttime.
     * 
     * @return
     */
    public boolean iparttime();

    /**
     * get the user's main group.
     * 
     * @return
     */
    public IGroup igroup();

    /**
     * get list of the user's subordinate groups.
     * 
     * @return
     */
    public List isubgroup();

    /**
     * get list of all groups.
     * 
     * @return
     */
    public List iallgroup();

    public boolean ipartgroup(String bghid);

    public String iallgroupflumeid(String separate);

    public String igroupflumeid(String bghid);

    /**
     * get roles list.
     * 
     * @return List
     */
    public List iroles();

    public IRole irole(String roleId);

    /**
     * get posts list.
     * 
     * @return
     */
    public List iposts();

}
