/*
 * Hooks the table-view subsystem into system startup and shutdown. load initializes the shared
 * TableViewCenter and then starts a timer, and release stops that same timer.
 */
package jt.classic.system.tableview.init;

import jt.classic.system.ISystemException;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.tableview.TableViewCenter;
import jt.classic.system.tableview.TableViewTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableViewInitializtion extends AbstractInitializtion {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * This field is shared by load and release, so release cancels the task that load started. The
     * first argument works out to 70000 (1000 * 70).
     */
    TableViewTimer tvt = new TableViewTimer(1000 * 70, -1);

    @Override
    public void load() throws ISystemException {
        /** initialize the table-view center **/
        TableViewCenter tvc = TableViewCenter.getInstance();
        // init runs before initTableViewStuff. The OK log line is reached only if both return
        // without throwing.
        tvc.init();
        tvc.initTableViewStuff();
        logger.info("system message: table-view is OK.");

        /** table-view timer **/
        tvt.runTask();
    }

    @Override
    public void release() throws ISystemException {
        // cancel the table view timer.
        tvt.stopTask();
    }

}
