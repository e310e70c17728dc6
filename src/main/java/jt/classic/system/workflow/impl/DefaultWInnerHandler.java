/*
 * Merges text columns written by the outgoing activities of an inner (parallel) section back into
 * one activity. reload must run first, because converge reads the WInner stored under INNER, and
 * each part of that WInner names a table, a column and a separator. For each part whose table
 * handleTable reports as 0, converge starts from the column value of the activity given by
 * inner4before. It appends the pieces each outgoing activity added that the base value lacked,
 * then writes the result into filtrate or into the activity's own row. It returns null whenever it
 * completes.
 */
package jt.classic.system.workflow.impl;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jt.classic.system.workflow.WActivity;
import jt.classic.system.workflow.WInner;
import jt.classic.system.workflow.WInnerHandler;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WorkflowException;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Column;
import org.limp.basework.ColumnNotFoundException;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.mine.StringTool;

/**
 * 工作流的默认步骤合并处理实现.
 * 可自定义合并的项目
 */
public class DefaultWInnerHandler extends AbstractSimpleBean implements WInnerHandler{

	/**
	 * Set by reload from the INNER entry; converge dereferences it, so reload must come first.
	 */
	private WInner inner;
	
	/**
	 * 合并处理过程.filtrate不为空时合并结果写入filtrate,否则写入当前活动的内容.
	 */
	public Object converge(SimpleBean filtrate,WActivity act)throws WorkflowException{
		WObject obj = act.instance().iflow().iobject();
		// Supplies the base text for every part; it is looked up once by this activity's process
		// index and must not be null.
		WActivity inner4before = act.instance().inner4before(act.iprocess());
    	//配置的需要合并的子范式列表
    	List parts = inner.ipart();
    	if(parts == null || parts.isEmpty()){
			return null;
		}
    	TableRegisterCenter center = TableRegisterCenter.getInstance();
		for(int i=0;i<parts.size();i++){
			// Each part is an array holding the table name, column name and separator, in that
			// order.
			Object[] temp = (Object[]) parts.get(i); 
    		String tableName = (String) temp[0];//table
    		String columnName = (String) temp[1];//column
    		String mark = (String)temp[2];//sign
        	Table table = center.findTable(tableName);
        	Column column = null;
        	try{
				 // A configured column missing from its table aborts the whole merge with a
				 // WorkflowException.
				 column = table.column(columnName);
			}catch(ColumnNotFoundException ex){
				throw new WorkflowException("workflow inner converge error.", ex);
			}
			List contents = inner4before.icontent(table);
        	
        	// Only tables with handling mode 0 are merged; if the base activity has no row for the
        	// table, the part is skipped and nothing is written.
        	if(obj.handleTable(table) == 0){
        		if(contents == null || contents.isEmpty()){
        			continue;
        		}
        		StringBuffer result = new StringBuffer();
        		
    			// Only the first row of each content list is read or written.
    			Map info = (Map) contents.get(0);
				String beforeinfo = StringTool.checkString(info.get(column.getName()));
        		result.append(beforeinfo);
        		// Outgoing activities of this inner section, for the same process index, supply
        		// the additions.
        		List outlist = act.instance().inner4out(inner.inner(),act.iprocess());
        		for (int j = 0; j < outlist.size(); j++) {
        			WActivity actout = (WActivity) outlist.get(j);
        			List outcontents = actout.icontent(table);
        			// Outgoing activities with no row for the table are skipped.
        			if(outcontents == null || outcontents.isEmpty()){
        				continue;
        			}
        			Map outinfo = (Map) outcontents.get(0);
        			String outstr = StringTool.checkString(outinfo.get(column.getName()));
        			// Example with separator ",": base "a,b" and out "b,c,d" give "c,d". Pieces are
        			// rejoined with the separator.
        			String cleanstr = parseWantedContent(beforeinfo, outstr, mark);
        			// Appending with the separator keeps the result splittable: base "a,b" plus
        			// cleaned "c,d" gives "a,b,c,d".
        			if(!cleanstr.equals("")){
        				if(result.toString().equals("")){
        					result.append(cleanstr);
        				}
        				else{
        					result.append(mark + cleanstr);
        				}
        			}
            	}
        		// With filtrate the text goes under the form name. Otherwise it overwrites the
        		// column in this activity's first row, if the activity has a row for the table.
        		List owncontents = act.icontent(table);
        		if(filtrate != null){
        			filtrate.getResource().put(column.getFormName(),result.toString());
        		}
        		else if(owncontents != null && !owncontents.isEmpty()){
        			Map out = (Map) owncontents.get(0);
        			out.put(column.getName(), result.toString());
        		}
        	}
        	else{
        		obj.handleTable(table);
        	}
		}
		return null;
	}

	//清理出对比状态中相同的部分
	private String parseWantedContent(String consult,String temp,String mark){
		// Keeps, in their order, the pieces of temp that equal no nonempty piece of consult.
		// Repeats within temp all survive: "b,b" against "a" gives "b,b".
		StringBuffer result = new StringBuffer();
		// The separator is quoted so that separators such as "|" or "." split literally.
		String[] cs = consult.split(Pattern.quote(mark));
		String[] tp = temp.split(Pattern.quote(mark));
		for (int i = 0; i < tp.length; i++) {
			if(!consult(cs, tp[i])){
				if(result.length() > 0){
					result.append(mark);
				}
				result.append(tp[i]);
			}
		}
		return result.toString();
	}

	/**
	 * Empty pieces of cs never match, so an empty base value filters nothing out.
	 */
	private boolean consult(String[] cs,String tp){
		boolean rnt = false;
		for (int i = 0; i < cs.length; i++) {
			if(!cs[i].equals("")){
				if(cs[i].equals(tp)){
					rnt = true;
					break;
				}
			}
		}
		return rnt;
	}
	
	public void reload(Map info) {
		// The raw map is kept as the bean's info, and only INNER is read from it.
		this.info = info;
		this.inner = (WInner) info.get("INNER");
	}

}
