/*
 * Simple in-memory wordbook entry: a fixed id and name plus a mutable string map, where the
 * three-argument constructor files the description under "desc" and setContent adds further keys.
 */
package jt.classic.system.wordbook.impl;

import java.util.HashMap;
import java.util.Map;

import jt.classic.system.wordbook.XWordbook;

public class WordbookImpl implements XWordbook
{
  private String id;

  private String name;

  private Map info;

  public WordbookImpl(String id, String name)
  {
    info = new HashMap();

    this.id = id;

    this.name = name;
  }

  public WordbookImpl(String id, String name, String desc)
  {
    info = new HashMap();

    this.id = id;

    this.name = name;

    info.put("desc", desc);
  }

  public String getID()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public void setContent(String key, String value)
  {
    info.put(key, value);
  }

  /**
   * Returns the live map, so entries added later through setContent appear in it.
   */
  public Map getAllInfo()
  {
    return info;
  }

  public String getContent(String key)
  {
    return (String) info.get(key);
  }
}
