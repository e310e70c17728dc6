/*
 * Holds an id and a name in two protected fields, exposing them through the id and iname accessors
 * and plain setters.
 */
package jt.classic.system;

import org.limp.basework.AbstractSimpleBean;

public abstract class AbstractIBigObject extends AbstractSimpleBean implements IBigObject {

	protected String bigoid;

	protected String bigoname;

	public String id() {
		return bigoid;
	}

	public String iname() {
		return bigoname;
	}

	public void setId(String id) {
		this.bigoid = id;
	}

	public void setName(String name) {
		this.bigoname = name;
	}
}
