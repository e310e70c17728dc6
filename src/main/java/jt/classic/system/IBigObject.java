/*
 * Bean contract that adds an identifier and a display name accessor.
 */
package jt.classic.system;

import org.limp.basework.SimpleBean;

public interface IBigObject extends SimpleBean {

	public String id();

	public String iname();
}
