package jt.classic.system.tablequery;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import jt.classic.system.IBigObject;

/**
 * <p>
 * Title: 自由查询
 * </p>
 */
public interface TableQuery extends IBigObject {

	/**
	 * 是否可作为默认查询
	 * 
	 * @return boolean
	 */
	public boolean idefaultlist();

	/**
	 * 是否显示列表多行选择框
	 * 
	 * @return boolean
	 */
	public boolean ishowchk();

	/**
	 * 权限分配
	 * 
	 * @return String
	 */
	public String ipurview();

	/**
	 * 角色权限分配
	 * 
	 * @return String
	 */
	public String ipurviewRole(); 

	/**
	 * 结果项集合
	 * 
	 * @return List[Map]
	 */
	public List iresultItems();


    public List iresultAnnexItems();


    public List iresultAlienItems();


    public List iresultHiddenItems();

	/**
	 * 查询项集合
	 * 
	 * @return List
	 */
	public List iqueryItems();

    /**
     * 排序项集合
     * 
     * @return List
     */
    public List iorderbyItems();
    
	/**
     * 约束项集合
     * 
     * @return List
     */
    public List irestraintItems();


	/**
	 * 关联项集合
	 * 
	 * @return List
	 */
	public List irelateItems();


	/**
	 * 相关表
	 * 
	 * @return List
	 */
	public List itables();

	/**
	 * 描述
	 * 
	 * @return String
	 */
	public String idesc();

	/**
	 * JS地址
	 * 
	 * @return String
	 */
	public String ijsurl();
	
	/**
     * css地址
     * 
     * @return String
     */
    public String icssurl();

	/**
     * 导出设置
     * 
     * @return JSONObject
     */
    public JSONObject iexport();

    public String toXML();


    public String toFileName();


    public String toFilePath();

    /**
	 * 工具条
	 * 
	 * @return List
	 */
	public List<Map> itoolbar();
    
    /**
     * 参数对象
     * @return JSONObject
     */
    public JSONObject iparam();


    public String iplugSQL();


    public String ioutroSQL();

	/**
	 * 控制器
	 * 
	 * @return String
	 */
	public String irenderClass();

	/**
	 * 数据源
	 * 
	 * @return String
	 */
	public String idataSource();

}
