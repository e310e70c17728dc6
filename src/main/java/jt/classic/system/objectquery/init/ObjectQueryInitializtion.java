/*
 * Starts the object-query subsystem at system initialization and stops it at release. load
 * initializes the ObjectQueryRegister singleton, logs success, then starts the QueryOTimer task
 * built in the constructor. release stops that same task, so it acts on what load started on this
 * instance.
 */
package jt.classic.system.objectquery.init;

import jt.classic.system.ISystemException;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.objectquery.ObjectQueryRegister;
import jt.classic.system.objectquery.QueryOTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description:对象查询初始化类 <b>慎重更改!</b></p>
 */
public class ObjectQueryInitializtion extends AbstractInitializtion {
	private Logger logger = LoggerFactory.getLogger(getClass());

    /** 线程 */
    private QueryOTimer qot;

    /**
     * 构造函数
     */
    public ObjectQueryInitializtion() {
        // The timer is created once per instance, so load and release operate on the same task
        // object.
        qot = new QueryOTimer( -1L, -1L);
    }

    /**
     * 初始化
     * @throws ISystemException
     */
    public void load() throws ISystemException {
        ObjectQueryRegister register = ObjectQueryRegister.getInstance();
        register.init();

        logger.info("system message: object-query is OK.");

        /** 启动线程 */
        qot.runTask();
    }

    /**
     * 释放
     * @throws ISystemException
     */
    public void release() throws ISystemException {
        qot.stopTask();
    }
}
