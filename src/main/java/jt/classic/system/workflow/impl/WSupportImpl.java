/*
 * Holds a workflow support configuration (name, key, data source, session-sync service and
 * user-group-center class name) and builds user-group-center objects from it. The values come
 * either from reload, which reads NAME, KEY, DS, SYN and UGCENTER and keeps the whole map as info,
 * or from the copy constructor, which copies another WSupport's getters and its UGCENTER resource.
 */
package jt.classic.system.workflow.impl;

import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.workflow.WSupport;
import jt.classic.system.workflow.WSupportUGCenter;

import org.limp.basework.AbstractSimpleBean;

public class WSupportImpl extends AbstractSimpleBean implements WSupport{

    private String   name ;
    private String   key ;
    private String   synsessionservice ;
    private String   datasource;
    private String   usergroupcenter;

    public WSupportImpl() {
    }

    public WSupportImpl(WSupport target) {
        super();
        this.name=target.iname();
        this.key=target.ikey();
        this.datasource=target.idatasource();
        this.synsessionservice=target.isynsessionservice() ;
        this.usergroupcenter=(String) target.getResource().get("UGCENTER");
    }

    public synchronized String idatasource() {
        return datasource;
    }

    public synchronized String iname() {
        return name;
    }

    public synchronized String ikey() {
        return key;
    }
    
    public synchronized String isynsessionservice() {
        return synsessionservice ;
    }
    
    /**
     * Each call loads the class named by UGCENTER reflectively, creates a fresh instance through
     * its no-argument constructor and binds this support to it. Any failure, including a null or
     * unknown class name, is wrapped in an ISystemException.
     */
    public WSupportUGCenter iusergroupcenter() throws ISystemException {
    	try {
    		WSupportUGCenter center=(WSupportUGCenter) Class.forName(this.usergroupcenter).newInstance();
    		center.setSupport(this);
        	return center;
		} catch (Exception ex) {
			throw new ISystemException("get UGCenter error.", ex);
		}
    }

    public void reload(Map info) {
        // A null map leaves every field and info unchanged.
        if (null != info) {
            this.info = info;
            this.name = (String) info.get("NAME");;
            this.key = (String) info.get("KEY");
            this.datasource = (String) info.get("DS");
            this.synsessionservice = (String) info.get("SYN");
            this.usergroupcenter = (String) info.get("UGCENTER");;
        }
    }

}
