/*
 * Brings up the listener subsystem at system start: load initializes the shared ListenerCenter
 * instance, logs that listeners are ready, then starts the ListenerTimer held in a field. release
 * stops that same timer, so it only affects a timer this instance started.
 */
package jt.classic.system.listener.init;

import jt.classic.system.ISystemException;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.listener.ListenerCenter;
import jt.classic.system.listener.ListenerTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerInitializtion extends AbstractInitializtion {
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    
    ListenerTimer listenerTimer = new ListenerTimer(30000L, -1L);
    
    @Override
    public void load() throws ISystemException {
        ListenerCenter register = ListenerCenter.getInstance();
        register.init();
        logger.info("system message: listener is OK.");
        listenerTimer.runTask();
    }
    
    @Override
    public void release() throws ISystemException {
        listenerTimer.stopTask();
    }
    
}
