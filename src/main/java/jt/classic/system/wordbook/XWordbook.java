/*
 * Read-only view of one wordbook item: ID, name and named attributes.
 */
package jt.classic.system.wordbook;

import java.util.Map;

public interface XWordbook
{
    String getID();
    String getName();
    public Map getAllInfo();
    public String getContent(String key);
}
