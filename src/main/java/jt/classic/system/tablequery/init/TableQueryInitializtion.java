/*
 * Prepares the table-query subsystem at startup and shuts down its timer at release. load()
 * initializes the shared TableQueryCenter, then builds its table-query data, logs success and only
 * then starts the timer. release() stops that same timer instance.
 */
package jt.classic.system.tablequery.init;

import jt.classic.system.ISystemException;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.tablequery.TableQueryCenter;
import jt.classic.system.tablequery.TableQueryTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableQueryInitializtion extends AbstractInitializtion {

	private Logger logger= LoggerFactory.getLogger(getClass());
	/**
	 * The one timer this initializer owns: load() starts it and release() stops it, so both calls
	 * act on this same object.
	 */
	TableQueryTimer tqt = new TableQueryTimer(30 * 1000L, -1L);
	
	public TableQueryInitializtion(){
		super();
	}
	
	@Override
	public void load() throws ISystemException {
		// The center is initialized before its table-query data is built, and the timer starts
		// last, after both steps have succeeded without throwing.
		TableQueryCenter register = TableQueryCenter.getInstance();
		register.init();
		register.initTableQueryStuff();
		logger.info("system message: table-query is OK.");
		tqt.runTask();
	}

	@Override
	public void release() throws ISystemException {
		tqt.stopTask();
	}

}
