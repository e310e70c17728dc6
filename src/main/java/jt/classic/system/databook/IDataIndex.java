package jt.classic.system.databook;

import java.util.List;
import java.util.Map;

import jt.classic.system.IBigObject;

/**
 * <p>文件名称: IDataIndex.java</p>
 * <p>文件描述: 类别信息类</p>
 * <p>内容摘要: 类别信息类</p>
 * <p>其他说明: </p>
 */
@SuppressWarnings("rawtypes")
public interface IDataIndex extends IBigObject {
	
	/**
	 * <P>方法名称: iorder|方法描述: 类别排序</p>
	 * @return
	 */
	public int iorder();
	
	/**
	 * <P>方法名称: hasChildren|方法描述: 判断是否有符合要求的节点</p>
	 * @return
	 */
	public boolean hasChildren();
	
	/**
	 * <P>方法名称: isRoot|方法描述: 是否为根</p>
	 * @return
	 */
	public boolean isRoot();
	
	/**
	 * <P>方法名称: ikey|方法描述: 获取数据索引唯一标识</p>
	 * @return
	 */
	public String ikey();
	
	/**
	 * <P>方法名称: idesc|方法描述: 数据索引描述</p>
	 * @return
	 */
	public String idesc();
	
	/**
	 * <P>方法名称: ilevel|方法描述: 获取数据索引层级</p>
	 * @return
	 */
	public int ilevel();
	
	/**
	 * <P>方法名称: ipycode|方法描述: 数据索引编码</p>
	 * @return
	 */
	public String ipycode();
	
	/**
	 * <P>方法名称: iywcode|方法描述: 数据索引编码</p>
	 * @return
	 */
	public String iywcode();
	
	/**
	 * <P>方法名称: icode|方法描述: 获取数据索引编码</p>
	 * @return
	 */
	public String icode();
	
	/**
	 * <P>方法名称: iparent|方法描述: 获取数据索引父ID</p>
	 * @return
	 */
	public String iparent();
	
	/**
	 * <P>方法名称: valid|方法描述: 数据索引是否有效</p>
	 * @return
	 */
	public boolean valid();
	
	/**
	 * <P>方法名称: iproperty|方法描述: 根据key，获取DataIndexProperty</p>
	 * @param key
	 * @return
	 */
	public IDataIndexProperty iproperty(String key);
	
	/**
	 * <P>方法名称: ipropertiesMap|方法描述: 数据索引属性集，Map：key为key，value值为IDataIndexProperty</p>
	 * @return
	 */
	public Map ipropertiesMap();
	
	/**
	 * <P>方法名称: ipropertiesList|方法描述: 数据索引属性集，List：里面的元素为IDataIndexPropertys</p>
	 * @return
	 */
	public List ipropertiesList();
}
