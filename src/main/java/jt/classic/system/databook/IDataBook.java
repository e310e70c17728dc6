package jt.classic.system.databook;

import java.util.Map;

import jt.classic.system.IBigObject;

/**
 * <p>文件名称: IDataBook.java</p>
 * <p>内容摘要:数据字典信息(信息字典前提支持为IDataIndex(IDataBook的父为IDataIndex))</p>
 * <p>其他说明: </p>
 * 
 */
public interface IDataBook extends IBigObject{
	/**
	 * <P>方法名称: iorder|方法描述: 字典排序</p>
	 * @return
	 */
	public int iorder();
	/**
	 * <P>方法名称: hasChildren|方法描述: 判断是否有符合要求的子字典</p>
	 * @return
	 */
	public boolean hasChildren();
	/**
	 * <P>方法名称: isRoot|方法描述: 是否为根</p>
	 * @return
	 */
	public boolean isRoot();
	/**
	 * <P>方法名称: iproperty|方法描述: 获取属性信息</p>
	 * @param key
	 * @return
	 */
    public String iproperty(String key);
    /**
	 * <P>方法名称: iproperties|方法描述: 数据字典属性集合</p>
	 * @return
	 */
    public Map iproperties();
    
}
