/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

/** Writes beans into their tables; results are maps keyed by column name. */
public interface SimpleBeanProcessor {

    Object doSave(SimpleBean bean, Table table) throws ProcessorException;

    Object doUpdate(SimpleBean bean, Table table) throws ProcessorException;

    Object doDelete(SimpleBean bean, Table table) throws ProcessorException;

    Object doRemix(SimpleBean bean, Table table) throws ProcessorException;
}
