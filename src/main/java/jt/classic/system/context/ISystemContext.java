/*
 * Static helpers around the HTTP session and three process-wide SSO tables. Session helpers read
 * and write named attributes, with the logged-in user under IUSER and a verification code under
 * RANDCODE, and most of them do nothing for a null request. SSO entries are keyed by a
 * semicolon-separated string: ssoseesionmap maps that key to the user, ssousersessionmap maps the
 * key's third segment back to the key, and isysusersessionmap maps a user id to its key. Role
 * checks compare a user's role list by key or by id.
 */
package jt.classic.system.context;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jt.classic.system.role.IRole;
import jt.classic.system.user.IUser;

import org.limp.basework.console.XSystemConfig;

/**
 * All members are static, so the three tables are shared by every request and thread loaded with
 * this class.
 */
public final class ISystemContext {
	
	/**
	 * Maps the third segment of an SSO key to the full key, so a later key with the same third
	 * segment can reach the earlier entry.
	 */
	private static Hashtable ssousersessionmap = new Hashtable();
	/**
	 * Maps a user id to its SSO key; getSSOSessionKey reads it.
	 */
	private static Hashtable isysusersessionmap = new Hashtable();
	/**
	 * Maps an SSO key to its user; invalidSSOSessionObject tests whether a key is present here.
	 */
	private static Hashtable ssoseesionmap = new Hashtable();

    public static Object getSessionObject(Object request, String key) {
        Object temp = null;
        if (request != null) {
            // getSession() creates a session when none exists, so even a read can start a new
            // session.
            temp = ((HttpServletRequest) request).getSession().getAttribute(key);
        }
        return temp;
    }
    
    public static void createSSOSessionObject(Object request, String key, IUser sessionObj) {    	
        if (request != null) {
        	// A key that is already registered is ignored entirely: the first user stored under it
        	// stays, and the session is not updated.
        	if(!ssoseesionmap.containsKey(key)){
        		ssoseesionmap.put(key, sessionObj);
        		
        		// The key needs at least three semicolon-separated parts; for a;b;c the third part
        		// c indexes ssousersessionmap, and fewer parts throw
        		// ArrayIndexOutOfBoundsException.
        		String[] parts = key.split(";");
        		
        		ssousersessionmap.put(parts[2], key);
        		isysusersessionmap.put(sessionObj.id(), key);
        		createSessionUser(request,sessionObj);
        	}
        }
    }
    
    public static void resetSSOSessionObject(Object request, String key) {
    	if (request != null) {
        	if(ssoseesionmap.containsKey(key)){
        		// Puts the stored user back into this request's session and points the user's id
        		// at this key again.
        		IUser obj = (IUser) ssoseesionmap.get(key);
        		createSessionUser(request,obj);
        		isysusersessionmap.put(obj.id(), key);
        	}
        }
    }
    
    public static String getSSOSessionKey(IUser user) {
    	// Returns an empty string, not null, when the user is null or has no SSO key.
    	String key = "";
    	if (null != user) {
        	if(isysusersessionmap.containsKey(user.id())){
        		key = (String)isysusersessionmap.get(user.id());
        	}
    	}
    	return key;
    }
    
    public static boolean invalidSSOSessionObject(String key){
    	boolean rnt = false;
    	
    	// True means the key is not registered; in that case the entry still registered under the
    	// same third segment is removed from ssoseesionmap.
    	rnt = !ssoseesionmap.containsKey(key);
    	if(rnt){
    		String[] parts = key.split(";");
            if(ssousersessionmap.containsKey(parts[2])){
            	ssoseesionmap.remove(ssousersessionmap.get(parts[2]));
            }    		
    	}
    	
    	return rnt;
    }

    /**
     * Stores the attribute the same way as resetSessionObject; getSession(true) and getSession()
     * both create a missing session.
     */
    public static void createSessionObject(Object request, String key, Object sessionObj) {    	
        if (request != null) {
            ((HttpServletRequest) request).getSession(true).setAttribute(key, sessionObj);
        }
    }
    
    public static void resetSessionObject(Object request, String key, Object sessionObj) {
    	if (request != null) {
            ((HttpServletRequest) request).getSession().setAttribute(key, sessionObj);
        }
    }

    /**
     * Reports true when the attribute is absent or set to null.
     */
    public static boolean invalidSesstionObject(Object request, String key) {
        Object temp = null;
        temp = ((HttpServletRequest) request).getSession().getAttribute(key);
        if (temp == null) {
            return true;
        } else {
            return false;
        }
    }
    
    public static void removeSessionObject(Object request, String key) {
    	if (request != null) {
            ((HttpServletRequest) request).getSession().removeAttribute(key);
    	}
    }

    /**
     * Reads the user that createSessionUser stored under IUSER, or null when nobody is logged in.
     */
    public static IUser getSessionUser(Object request) {
        IUser user = null;
        if (request != null) {
            user = (IUser) ((HttpServletRequest) request).getSession().getAttribute("IUSER");
        }
        return user;
    }

    public static void createSessionUser(Object request, IUser iuser) {
        if (request != null) {
            HttpSession session = ((HttpServletRequest) request).getSession(true);
            session.setAttribute("IUSER", iuser);
        }
    }

    public static void resetSessionUser(Object request, IUser iuser) {
    	if (request != null) {
    		((HttpServletRequest) request).getSession().setAttribute("IUSER", iuser);
    	}
    }

    /**
     * True means no logged-in user, i.e. the session lacks IUSER; callers treat false as an active
     * login.
     */
    public static boolean invalidSesstion(Object request) {
        HttpSession session = ((HttpServletRequest) request).getSession();
        IUser xuser = (IUser) session.getAttribute("IUSER");
        if (xuser == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * IUSER is removed and the session then invalidated, so a later getSession() on this request
     * returns a new, empty session.
     */
    public static void removeSessionUser(Object request) {
    	if (request != null) {
    		((HttpServletRequest) request).getSession().removeAttribute("IUSER");
    		((HttpServletRequest) request).getSession().invalidate();
    	}
    }

    /**
     * 是否安全管理员，主要包括admin或角色key为admin
     * */
    public static boolean isAdmin(IUser user) {
        boolean rnt = false;
        if(user==null) return false;

        // True when the logid is exactly admin or any role's key is admin; a null user is never
        // admin.
        if (!"admin".equals(user.ilogid())) {
            List roles = user.iroles();
            for (int i = 0; i < roles.size(); i++) {
                IRole role = (IRole) roles.get(i);
                if ("admin".equals(role.ikey())) {
                    rnt = true;
                    break;
                }
            }
        } else {
            rnt = true;
        }

        return rnt;
    }
    
    /**
     * Stricter than isAdmin: only the logid admin counts, and roles are ignored.
     */
    public static boolean isAdministrator(IUser user){
    	
    	if(user == null) return false;
    	
    	if(!"admin".equals(user.ilogid())){
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Matches roles by id using equals, so the two role objects need not be the same instance.
     */
    public static boolean matchrole(IUser user, IRole irole) {
        boolean rnt = false;

        if (user == null || irole == null)
            return rnt;

        List roles = user.iroles();
        for (int i = 0; i < roles.size(); i++) {
            IRole temp = (IRole) roles.get(i);
            if (temp.id().equals(irole.id())) {
                rnt = true;
                break;
            }
        }

        return rnt;
    }

    /**
     * Case-sensitive match on the role key.
     */
    public static boolean matchrole(IUser user, String key) {
        boolean rnt = false;

        if (user == null || key == null)
            return rnt;

        List roles = user.iroles();
        for (int i = 0; i < roles.size(); i++) {
            IRole temp = (IRole) roles.get(i);
            if (temp.ikey().equals(key)) {
                rnt = true;
                break;
            }
        }

        return rnt;
    }
    
    public static boolean matchroles(IUser user, String keys) {
        boolean rnt = false;

        if (user == null || keys == null)
            return rnt;
        
        // keys is a comma list such as admin,editor, and the result is true as soon as any listed
        // key matches any role; entries are not trimmed, so admin, editor with a space would not
        // match editor.
        String[] keystr = keys.split(",");

        List roles = user.iroles();
        for(int j=0;j<keystr.length;j++) {
        	for (int i = 0; i < roles.size(); i++) {
        		IRole temp = (IRole) roles.get(i);
        		if (temp.ikey().equals(keystr[j])) {
        			rnt = true;
        			break;
        		}
        	}
        	// The inner break only leaves the role loop; this one stops the scan over keys.
        	if (rnt) break;
        }

        return rnt;
    }

    /**
     * *****************************
     * SESSION CHECK CODES
     * *****************************
     */

    public static void createRandCode(Object request, String code) {
        // Stores the verification code in the session under RANDCODE, where getRandCode reads it
        // back.
        if (request != null) {
            ((HttpServletRequest) request).getSession().setAttribute("RANDCODE", code);
        }
    }

    public static String getRandCode(Object request) {
        String code = null;
        if (request != null) {
            code = (String) ((HttpServletRequest) request).getSession().getAttribute("RANDCODE");
        }
        
        return code;
    }
    
    /**
     * *****************************
     * SYSTEM HTML CONTEXT
     * *****************************
     */
    
    public static String getContextPath() {
        // The context path comes from configuration on each call, not from the servlet request.
        return (String) XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");
    }
}
