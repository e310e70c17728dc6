package jt.classic.system.user;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;

import org.limp.mine.DataTrimmer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is a singleton class caching all users.
 */
public class UserCenter {

    /**
     * Caches users in two maps, by ID and by login ID, which must be updated together. Every
     * method is synchronized on the single instance.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * single instance variable.
     */
    private static UserCenter center;

    /**
     * users map, key is the user's ID, value is an entity user bean.
     */
    private Map userMap;
    private Map userLogIDMap;

    /**
     * True until the first initCenter() finishes; flag() arms it again for another load.
     */
    private boolean initFlag = true;

    /**
     * constructor.
     */
    private UserCenter() {
        userMap = new HashMap();
        userLogIDMap = new HashMap();
    }

    /**
     * get an instance of the class.
     * 
     * @return
     */
    public synchronized static UserCenter getInstance() {
        if (null == center) {
            center = new UserCenter();
        }
        return center;
    }

    /**
     * initial the center, load all users into the user maps.
     */
    public synchronized void initCenter() {
        // Loading does not clear the maps. Existing entries are overwritten or kept, so call
        // cleanCenter() first to drop users no longer in the table.
        if (initFlag) {
            String sql = "SELECT ID FROM ISYS_USER";
            Connection conn = null;
            SystemDataSource ds = SystemDataSource.getInstance();
            try {
                conn = ds.getConnection();
                DataTrimmer trimmer = new DataTrimmer(conn);
                List list = trimmer.searchMultiData(sql);
                // For a null or empty result the maps stay as they were and nothing is logged.
                if (list != null && !list.isEmpty()) {
                    UserManager manager = new UserManager(conn);
                    for (int i = 0; i < list.size(); i++) {
                        Map temp = (Map) list.get(i);

                        // get the user by ID.
                        String id = (String) temp.get("ID");
                        IUser user = manager.getUserById(id);

                        // put user into the userMap.
                        userMap.put(id, user);
                        // If two users share a login ID, the later one in the query result wins
                        // this entry.
                        userLogIDMap.put(user.ilogid(), user);
                    }
                    logger.info(new StringBuilder("system message: load all users<size=").append(list.size()).append("> OK.")
                            .toString());
                }
            } catch (Exception ex) {
                // exception.
                ISystem.catchException(this, ex);
                return;
            } finally {
                SystemDataSource.closeConnection(conn);
            }

            // set false.
            initFlag = false;
        }
    }

    /**
     * set flag.
     */
    public synchronized void flag() {
        initFlag = true;
    }

    /**
     * clean up the center.
     */
    public synchronized void cleanCenter() {
        userMap.clear();
        userLogIDMap.clear();
    }

    public synchronized IUser getUserById(String id) {
        // Returns null for an unknown or null ID.
        return (IUser) userMap.get(id);
    }

    /**
     * reset the user in the user center. If does not contain will put in.
     * 
     * @param user
     */
    public synchronized void reset(IUser user) {
        if (null != user) {
            // The entries under the old login ID go first.
            remove(user.id());
            userMap.put(user.id(), user);
            userLogIDMap.put(user.ilogid(), user);
        }
    }

    /**
     * remove the user by ID.
     * 
     * @param id
     */
    public synchronized void remove(String id) {
        if (null != id) {
            if (userMap.containsKey(id)) {
                // The stored user supplies the login ID, so both maps lose the entry.
                IUser user = (IUser) userMap.get(id);
                userLogIDMap.remove(user.ilogid());
            }

            userMap.remove(id);
        }
    }

    /**
     * whether the center contains the user by ID.
     * 
     * @param id
     * @return <tt>true</tt> contains the user.
     */
    public synchronized boolean containsUser(String id) {
        boolean rnt = false;
        if (null != id) {
            rnt = userMap.containsKey(id);
        }
        return rnt;
    }

    /**
     * whether the center contains the user by login ID.
     * 
     * @param id
     * @return <tt>true</tt> contains the user.
     */
    public synchronized boolean containsUserLogID(String id) {
        boolean rnt = false;
        if (null != id) {
            rnt = userLogIDMap.containsKey(id);
        }
        return rnt;
    }

}
