/*
 * Runs read-only lookups against tables registered in TableRegisterCenter, all through one JDBC
 * Connection held by the instance. The overloads that take a table name resolve a Table from the
 * registry and hand it to the Table overloads. Those call selectData, which filters by one column,
 * or selectAllData, which reads the whole table. Both build the SQL, run it, and then attach
 * attachment lists to each row when the table declares annex columns. Most wrappers pass
 * exceptions to ISystem.catchException and return null or false, and no query closes the
 * connection; callers close it with closeConnection or swap it with resetConnection.
 */
package jt.classic.system.utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;

import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.mine.DataTrimmer;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

public final class BaseworkSelectUtil {
	/**
	 * Shared by every query method, and each call wraps it in a new DataTrimmer or DataTrimmerI,
	 * so replacing it with resetConnection affects all later calls.
	 */
	private Connection conn;

	public BaseworkSelectUtil(Connection conn){
		this.conn=conn;
	}
	
	public void resetConnection(Connection conn){
		this.conn=conn;
	}
	
	public void closeConnection(){
		if(conn!=null){
			try{
				// A close failure is printed to System.out and not rethrown, and the field keeps
				// its reference afterwards.
				conn.close();
			}catch(Exception ex){
				ex.printStackTrace(System.out);
			}
		}
	}
	/**
	 * 根据指定字段名称与数值搜索数据,返回所有符合结果的数据.
	 * 如果业务表关联附件,则将字段名称与附件的字段名称匹配，如匹配上则将表中的对应的附件信息添加到结果数据中
	 * 
	 * @param table_
	 * @param columnName_
	 * @param columnValue_
	 * @param mode_
	 * @param size_
	 * @return
	 */
	public List selectData(Table table_,String columnName_,String columnValue_,String mode_,String orderbyName_,String orderby_,int size_) throws Exception{
		// The operator is pasted into the SQL text as given; checkString is handed "=" as the
		// fallback, which is what the multi-row wrappers get by passing a null mode.
		String mode=StringTool.checkString(mode_,"=");
		Column column=table_.column(columnName_);
		// Only the searched value is bound as a parameter; the table name, the resolved column
		// name and the operator are concatenated into the statement.
		String sql="SELECT * FROM "+table_.getName()+" WHERE "+column.getName()+" "+mode+" ?";
		if(orderbyName_!=null){
			Column orderbyColumn=table_.column(orderbyName_);
			String orderBy=StringTool.checkString(orderby_,"ASC");
			//排序方向只允许ASC或DESC
			if(!"DESC".equalsIgnoreCase(orderBy))orderBy="ASC";
			sql+=" ORDER BY "+orderbyColumn.getName()+" "+orderBy.toUpperCase();
		}
		DataTrimmerI trimmer=new DataTrimmerI(conn);
		DataTrimmerI.DataItemList dil=trimmer.createDIL();
		dil.set(columnValue_);
		// A positive size_ caps the row count, and selectSingleData passes 1; zero or a negative
		// value, such as the -1 from selectMultiData, returns every match.
		List list=size_>0?trimmer.searchMultiData(sql,size_,dil):trimmer.searchMultiData(sql,dil);
		// Enrichment runs only when the table declares annex columns and rows came back; both
		// branches return the same list, modified in place.
		if(table_.hasAnnex()&&!list.isEmpty()){
			Column keyColumn=table_.column(table_.getPrimaryKey()[0]);
			String[] annexItems=table_.getAnnex();
			AnnexTool annexTool=new AnnexTool(conn);
			for(int i=0;i<list.size();i++){
				Map map=(Map)list.get(i);
				//此处需要将数据的id,与附件的类型(id与formname),同时去寻找附件信息
				String id=(String)map.get(keyColumn.getName());
				for(int j=0;j<annexItems.length;j++){
					String annexName=annexItems[j];
					Column annexColumn=table_.column(annexName);
					AnnexInfo[] annexs=null;
					// The form names ALLFREE and ALLRESTRICT, in any case, fetch every attachment
					// of this record in this table; any other form name limits the lookup to
					// attachments under that form name.
					if("ALLFREE".equals(annexColumn.getFormName().toUpperCase()) || "ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase())){
						annexs=annexTool.getAnnexs(id,table_.getName());
					}else{
						annexs=annexTool.getAnnexs(id,table_.getName(),annexColumn.getFormName());
					}
					if(annexs!=null&&annexs.length>0){
						List annexList=new ArrayList();
						for(int kk=0;kk<annexs.length;kk++){
							AnnexInfo ai=annexs[kk];
							Map annexInfo=AnnexTool.getAnnexInfo4JSONMap(ai);
							annexList.add(annexInfo);
						}
						// The row's value under the annex column is replaced by a list of
						// attachment maps; when none are found, the original column value stays.
						map.put(annexColumn.getName(),annexList);
					}
				}
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * 通过传递过来的表名称与其主键值，查询是否还有多余数据
	 * 如果表名称在表注册类中无法找到，则此处将会直接返回false
	 * 
	 * @param tableName
	 * @param keyValue
	 * @return 如有多余数据，则返回true,如无多余数据，则返回false
	 */
	public boolean haveMoreData(String tableName,String keyValue){
		// Returns false when the table is not registered or the query throws; otherwise it returns
		// DataTrimmerI.haveMoreData for a lookup by primary key.
		boolean rnt=false;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName)){
			Table table=center.findTable(tableName);
			Column keyColumn=table.getPrimaryColumn();
			try{
				String sql="SELECT "+keyColumn.getName()+" FROM "+tableName+" WHERE "+keyColumn.getName()+" = ?";
				DataTrimmerI trimmer=new DataTrimmerI(conn);
				DataTrimmerI.DataItemList dil=trimmer.createDIL();
				dil.set(keyValue);
				rnt=trimmer.haveMoreData(sql,dil);
			}catch(Exception ex){
				ISystem.catchException(this,ex);
			}
		}
		return rnt;
	}
	
	/**
	 * Works like the key overload but matches any column, and it checks registration by a null
	 * findTable result rather than containsTable.
	 */
	public boolean haveMoreData(String tableName,String columnName,String comlumnValue){
		boolean rnt=false;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		Table table=center.findTable(tableName);
		if(table!=null){
			try{
				Column column=table.column(columnName);
				String sql="SELECT "+column.getName()+" FROM "+table.getName()+" WHERE "+column.getName()+" = ?";
				DataTrimmerI trimmer=new DataTrimmerI(conn);
				DataTrimmerI.DataItemList dil=trimmer.createDIL();
				dil.set(comlumnValue);
				rnt=trimmer.haveMoreData(sql,dil);
			}catch(Exception ex){
				ISystem.catchException(this,ex);
			}
		}
		return rnt;
	}
	
	public boolean haveMoreData(Table table,String keyValue){
		// The Table is already resolved, so there is no registry check; an exception still yields
		// false.
		boolean rnt=false;
		try{
			Column keyColumn=table.getPrimaryColumn();
			String sql="SELECT "+keyColumn.getName()+" FROM "+table.getName()+" WHERE "+keyColumn.getName()+" = ?";
			DataTrimmerI trimmer=new DataTrimmerI(conn);
			DataTrimmerI.DataItemList dil=trimmer.createDIL();
			dil.set(keyValue);
			rnt=trimmer.haveMoreData(sql,dil);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return rnt;
	}
	
	/**
	 * 在指定表中查询单笔数据
	 * 
	 * @param table_
	 * @param keyValue
	 * @return
	 */
	public Map selectSingleData(Table table_,String keyValue){
		// Looks up by getPrimaryColumn and limits selectData to one row; it returns null when
		// nothing matches or on error, and the row includes any attachment lists selectData added.
		Map info=null;
		try{
			Column keyColumn=table_.getPrimaryColumn();
			List resultList=selectData(table_,keyColumn.getName(),keyValue,"=",null,null,1);
			if(resultList!=null&&!resultList.isEmpty())info=(Map)resultList.get(0);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return info;
	}	

	public Map selectSingleData(String tableName_,String keyValue){
		Map map=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		// An unregistered table name returns null without querying.
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			map=selectSingleData(table,keyValue);
		}
		return map;
	}
	
	/**
	 * 在指定表中根据传递过来的字段名称及字段数值,搜索单笔数据
	 * 该方法与selectSingleData用法基本一致
	 * 
	 * @param table_
	 * @param columnName
	 * @param columnValue
	 * @return
	 */
	public Map selectSingleData(Table table_,String columnName,String columnValue){
		Map info=null;
		try{
			// The column is resolved here and its name is passed on, so selectData resolves it a
			// second time.
			Column column=table_.column(columnName);
			List resultList=selectData(table_,column.getName(),columnValue,"=",null,null,1);
			if(resultList!=null&&!resultList.isEmpty())info=(Map)resultList.get(0);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return info;
	}
	
	public Map selectSingleData(String tableName_,String columnName,String columnValue){
		Map map=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			map=selectSingleData(table,columnName,columnValue);
		}
		return map;
	}
	
	/**
	 * 在指定表中查询所有符合结果的数据
	 * 
	 * @param table_
	 * @param keyValue
	 * @return
	 */	
	public List selectMultiData(Table table_,String keyValue,String orderbyName_,String orderby_){
		List list=null;
		try{
			// Uses the first entry of getPrimaryKey rather than getPrimaryColumn; the null mode
			// makes the operator "=", and -1 returns all matching rows.
			Column keyColumn=table_.column(table_.getPrimaryKey()[0]);
			list=selectData(table_,keyColumn.getName(),keyValue,null,orderbyName_,orderby_,-1);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return list;
	}
	
	public List selectMultiData(String tableName_,String keyValue,String orderbyName_,String orderby_){
		List list=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			list=selectMultiData(table,keyValue,orderbyName_,orderby_);
		}
		return list;
	}
	
	public List selectMultiData(Table table_,String columnName_,String columnValue_,String orderbyName_,String orderby_){
		List list=null;
		try{
			// Filters on any column with "=" and no row limit; returns null on error.
			list=selectData(table_,columnName_,columnValue_,null,orderbyName_,orderby_,-1);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return list;	
	}	
	
	public List selectMultiData(String tableName_,String columnName,String columnValue,String orderbyName_,String orderby_){
		List list=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			list=selectMultiData(table,columnName,columnValue,orderbyName_,orderby_);
		}
		return list;
	}
	
	public List selectMultiData(Table table_,String columnName,String columnValue,String orderbyName_,String orderby_,int size_){
		List list=null;
		try{
			// Same as the overload above, but size_ is passed through, so a positive value caps
			// the rows.
			list=selectData(table_,columnName,columnValue,null,orderbyName_,orderby_,size_);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return list;
	}

	public List selectMultiData(String tableName_,String columnName,String columnValue,String orderbyName_,String orderby_,int size_){
		List list=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			list=selectMultiData(table,columnName,columnValue,orderbyName_,orderby_,size_);
		}
		return list;
	}	
	
	public List selectAllData(Table table_,String orderbyName_,String orderby_,int size_) throws Exception{
		// Has no WHERE clause, so it uses the parameterless DataTrimmer; ordering and attachment
		// enrichment work as in selectData.
		String sql="SELECT * FROM "+table_.getName();
		Column orderbyColumn=null;
		if(orderbyName_!=null){
			orderbyColumn=table_.column(orderbyName_);
			String orderBy=StringTool.checkString(orderby_,"ASC");
			//排序方向只允许ASC或DESC
			if(!"DESC".equalsIgnoreCase(orderBy))orderBy="ASC";
			sql+=" ORDER BY "+orderbyColumn.getName()+" "+orderBy.toUpperCase();
		}
		DataTrimmer trimmer=new DataTrimmer(conn);
		// A size_ of 20 returns at most 20 rows; -1 returns the whole table.
		List list=size_>0?trimmer.searchMultiData(sql,size_):trimmer.searchMultiData(sql);
		if(table_.hasAnnex()&&!list.isEmpty()){
			Column keyColumn=table_.column(table_.getPrimaryKey()[0]);
			String[] annexItems=table_.getAnnex();
			AnnexTool annexTool=new AnnexTool(conn);
			for(int i=0;i<list.size();i++){
				Map map=(Map)list.get(i);
				//此处需要将数据的id,与附件的类型(id与formname),同时去寻找附件信息
				String id=(String)map.get(keyColumn.getName());
				for(int j=0;j<annexItems.length;j++){
					String annexName=annexItems[j];
					Column annexColumn=table_.column(annexName);
					AnnexInfo[] annexs=null;
					if("ALLFREE".equals(annexColumn.getFormName().toUpperCase()) || "ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase())){
						annexs=annexTool.getAnnexs(id,table_.getName());
					}else{
						annexs=annexTool.getAnnexs(id,table_.getName(),annexColumn.getFormName());
					}
					if(annexs!=null&&annexs.length>0){
						List annexList=new ArrayList();
						for(int kk=0;kk<annexs.length;kk++){
							AnnexInfo ai=annexs[kk];
							Map annexInfo=AnnexTool.getAnnexInfo4JSONMap(ai);
							annexList.add(annexInfo);
						}
						map.put(annexColumn.getName(),annexList);
					}
				}
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * The whole-table overloads return null for an unregistered name or on error; the forms
	 * without size_ pass -1, meaning no limit.
	 */
	public List selectMultiData(String tableName_,String orderbyName_,String orderby_,int size_){
		List list=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			try{
				list=selectAllData(table,orderbyName_,orderby_,size_);
			}catch(Exception ex){
				ISystem.catchException(this,ex);
			}
		}
		return list;
	}
	
	public List selectMultiData(String tableName_,String orderbyName_,String orderby_){
		List list=null;
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		if(center.containsTable(tableName_)){
			Table table=center.findTable(tableName_);
			try{
				list=selectAllData(table,orderbyName_,orderby_,-1);
			}catch(Exception ex){
				ISystem.catchException(this,ex);
			}
		}
		return list;
	}
	public List selectMultiData(Table table_,String orderbyName_,String orderby_,int size_){
		List list=null;
		try{
			list=selectAllData(table_,orderbyName_,orderby_,size_);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return list;
	}	

	
	public List selectMultiData(Table table_,String orderbyName_,String orderby_){
		List list=null;
		try{
			list=selectAllData(table_,orderbyName_,orderby_,-1);
		}catch(Exception ex){
			ISystem.catchException(this,ex);
		}
		return list;
	}	
}
