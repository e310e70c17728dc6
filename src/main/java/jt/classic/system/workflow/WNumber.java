package jt.classic.system.workflow;

import org.limp.basework.SimpleBean;

/**
 * Number attached to an instance through WInstance.inumber. The value has a separate prefix and
 * suffix, and used() reports whether it is taken.
 */
public interface WNumber extends SimpleBean
{
  /**
   * get uncired number sequence
   *
   * return sequence
   */
  public String isequence();

  public String ikey();

  public String ikeylabel();

  /**
   * get number
   *
   * return number value
   */
  public String ivalue();

  /**
   * get number's prefix
   *
   * return prefix
   */
  public String iprefix();

  /**
   * get number's suffix
   *
   * return suffix
   */
  public String isuffix();

  /**
   * get used sign is true or false.
   *
   * if true,number is used, otherwise false.
   *
   * return used sign
   */
  public boolean used();

  /**
   * get nature key by length
   *
   * return nature key
   */
  public String ilabel(int length);

}
