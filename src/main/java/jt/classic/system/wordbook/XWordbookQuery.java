/*
 * Lookup of one wordbook's entries by id or all together, plus map and list forms.
 */
package jt.classic.system.wordbook;

import java.util.List;
import java.util.Map;

public interface XWordbookQuery {

    public XWordbook query(String id);

    public List<XWordbook> all();

    public Map getJsonMap(String title);

    public List getJsonList();

}
