/*
 * Indexes a list of wordbooks by id at construction and precomputes, in list order, one plain map
 * per entry holding "id", "name" and every extra info key; a null or empty list leaves both
 * lookups empty.
 */
package jt.classic.system.wordbook.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookQuery;

public class XWordbookQueryImpl implements XWordbookQuery
{
  private Map info;

  private List list;

  private List jsonList;

  public XWordbookQueryImpl(List list)
  {
    info = new HashMap();

    this.list = list;

    jsonList = new ArrayList();

    init();
  }

  private void init()
  {
    if (list == null || list.isEmpty())
      return;

    for (int i = 0; i < list.size(); i++)
    {
      XWordbook wb = (XWordbook) list.get(i);

      // With duplicate ids the later entry wins here.
      info.put(wb.getID(), wb);

      Map map = new HashMap();

      map.put("id", wb.getID());

      map.put("name", wb.getName());

      // Extra info is copied last, so an info key named "id" or "name" overrides the bean's value
      // in the map.
      map.putAll(wb.getAllInfo());

      jsonList.add(map);
    }
  }

  public XWordbook query(String id)
  {
    return (XWordbook) info.get(id);
  }

  public List<XWordbook> all()
  {
    return list;
  }

  public Map getJsonMap(String id)
  {
    XWordbook wb = (XWordbook) info.get(id);

    Map map = new HashMap();

    map.put("id", wb.getID());

    map.put("name", wb.getName());

    map.putAll(wb.getAllInfo());

    return map;
  }

  public List getJsonList()
  {
    return jsonList;
  }

}
