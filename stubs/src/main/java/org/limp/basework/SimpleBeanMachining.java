/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

import java.sql.Connection;

import org.limp.basework.impl.CommonBean4HSQ;

/** A hook around writes; the type code tells the moment (see the project's BaseWork actions). */
public interface SimpleBeanMachining {

    SimpleBean machining(SimpleBean bean, Table table, CommonBean4HSQ cbh, Connection conn, int type)
            throws MachiningException;
}
