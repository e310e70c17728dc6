/*
 * Read-only contract for one field of an object query: its bound Column and string settings, plus
 * translate, which maps one value string to another.
 */
package jt.classic.system.objectquery;

import org.limp.basework.Column;
import org.limp.basework.SimpleBean;

public interface ObjectQueryItem extends SimpleBean
{
	public String ifieldName();

	public Column icolumn();

	public boolean ialien();

	public String itype();

	public String iclass();


	public String imode();

	public String iparam();

	public String ilabel();

	public String translate(String value);

	public String ineed();

	public String ipointId();
	public String ipointName();
	public String ishow();
}
