/*
 * Represents one field of an object query, loaded from a map by reload into typed fields that the
 * getters return. The column, alien flag and field name are what the query container uses to key
 * and filter its items. translate turns a stored code into display text using the param string,
 * either as the name of a wordbook query or as an inline list of code:label pairs.
 */
package jt.classic.system.objectquery.impl;

import java.util.Map;

import jt.classic.system.objectquery.ObjectQueryItem;
import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;
import jt.classic.system.wordbook.XWordbookQuery;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Column;
import org.limp.mine.StringTool;

/**
 * <p>Description:查询项实体类 <b>请不要直接修改该类<b/> </p>
 */
public class ObjectQueryItemImpl extends AbstractSimpleBean implements ObjectQueryItem {
     /**
      * 字段名
      */
    private String fieldName;

    /**
     * 展现样式CLASS
     */
    private String clazz;

    /**
     * 标题
     */
    private String label;

    /**
     * 参数
     */
    private String param;

    /**
     * 模式 create modify
     */
    private String mode;

    /**
     * 字段
     */
    private Column column;

    /**
     * 字段类型
     */
    private String type;

    /**
     * 是否旁系
     */
    private boolean alien;

    /**
     * 是否必填
     * 0 非必填
     * 1 必填
     * 2 非必填但作条件
     * 3 非必填有默认值 等同于0
     */
    private String need;

    /**
     * Loaded from the "pointId" entry in reload and returned by ipointId; pointName below is
     * handled the same way.
     */
    private String pointId;

    private String pointName;

    /**
     * 是否显示
     */
    private String show;

    public ObjectQueryItemImpl() {
    }

    /**
     * 字段名
     * @return 字段名
     */
    public String ifieldName(){
        return this.fieldName;
    }

    /**
     * 展现样式CLASS
     * @return 展现样式CLASS
     */
    public String iclass(){
        return this.clazz;
    }

    /**
     * 是否旁系
     * @return 是否旁系 true 是, false 否
     */
    public boolean ialien(){
        return this.alien;
    }

    /**
     * 模式
     * @return 模式
     */
    public String imode(){
        return this.mode;
    }

    /**
     * 字段
     * @return 字段
     */
    public Column icolumn(){
        return this.column;
    }

    /**
     * 字段类型
     * @return 字段类型
     */
    public String itype(){
        return this.type;
    }

    /**
     * 参数
     * @return 参数 String;String;String
     */
    public String iparam(){
        return this.param;
    }

    /**
     * 标题
     * @return 标题
     */
    public String ilabel() {
        return this.label;
    }

    /**
     * 是否显示
     *
     * @return 是否显示
     */
    public String ishow() {
        return this.show;
    }

    /**
     * 翻译
     * @param value 翻译前的值
     * @return 翻译后的值
     */
    public String translate(String value){
        // transValue starts null and keeps that value when param is an inline list and no pair's
        // code equals value.
        String transValue = null;
        String param = StringTool.checkString(this.param);
        // A non-empty param without ';' names a wordbook query taken from the XWordbookMain
        // singleton; value becomes the matching entry's name, or is returned unchanged when the
        // query or entry is not found.
        if(!param.equals("") && param.indexOf(";") == -1){
            XWordbookMain wbmain = XWordbookMain.getInstance();
            XWordbookQuery wbquery = wbmain.getWordbookQuery(param);
            if(wbquery != null){
                XWordbook wb =  wbquery.query(value);
                if(wb != null){
                    transValue = wb.getName();
                }else{
                    transValue = value;
                }
            }else{
                transValue = value;
            }
        }else if(!param.equals("") && param.indexOf(";") > -1){
            // Inline form: each ';'-separated piece is code:label, split at its first ':'; pieces
            // without ':' are ignored. For param "1:Yes;0:No" and value "0" the result is "No";
            // for value "2" it stays null.
            String[] strs = param.split(";");
            for(int i = 0 ; i < strs.length; i++){
                if(!strs[i].equals("") && strs[i].indexOf(":") > -1){
                    // The loop does not stop on a non-empty match, so if several pieces share a
                    // code the last one wins.
                    if(strs[i].substring(0,strs[i].indexOf(":")).equals(value)){
                        transValue = strs[i].substring(strs[i].indexOf(":") + 1);
                        // An empty label, as in the piece "0:", falls back to value itself and
                        // ends the search.
                        if(transValue.equals("")){
                            transValue = value;
                            break;
                        }
                    }
                }
            }
        }else{
            // An empty param means no translation: value is returned as is.
            transValue = value;
        }

        return transValue;
    }

    /**
     * 是否必填
     * @return 是否必填
     */
    public String ineed(){
        return this.need;
    }

    /**
     * 点ID
     * @return 点ID
     */
    public String ipointId() {
        return this.pointId;
    }

    /**
     * 点Name
     * @return 点Name
     */
    public String ipointName() {
        return this.pointName;
    }

    /**
     * 重装
     * @param temp 传入值 Map
     */
    public void reload(Map temp){
        // A null argument keeps the current info map so the fields are re-read from it.
        if(temp != null) this.info = temp;
        this.fieldName = (String)this.info.get("fieldName");
        this.clazz = (String)this.info.get("class");
        // alien is true only for the string "1"; any other or missing value gives false.
        this.alien = "1".equals( (String)this.info.get("alien"));
        this.mode = (String)this.info.get("mode");
        this.column = (Column)this.info.get("column");
        this.type = (String)this.info.get("type");
        this.label = (String)this.info.get("label");
        this.param = (String)this.info.get("param");

        this.pointId = (String)this.info.get("pointId");
        this.pointName = (String)this.info.get("pointName");

        this.need = (String)this.info.get("need");
        this.show = (String)this.info.get("show");
    }
}
