package jt.classic.system.databook;

import org.limp.basework.SimpleBean;

/**
 * <p>文件名称: IDataIndexProperty.java</p>
 * <p>内容摘要: 数据索引属性</p>
 * <p>其他说明: </p>
 */
public interface IDataIndexProperty extends SimpleBean{
	
	/**
	 * <P>方法名称: idataIndex|方法描述: 获得数据索引</p>
	 * @return
	 */
	public IDataIndex idataIndex();
	
	/**
	 * <P>方法名称: id|方法描述: ID</p>
	 * @return
	 */
	public String id();
	
	/**
	 * <P>方法名称: iname|方法描述: 名称</p>
	 * @return
	 */
	public String iname();
	
	/**
	 * <P>方法名称: ilabel|方法描述: KEY</p>
	 * @return
	 */
	public String ilabel();
	
	/**
	 * <P>方法名称: ivalue|方法描述: 值</p>
	 * @return
	 */
	public String ivalue();
	
}
