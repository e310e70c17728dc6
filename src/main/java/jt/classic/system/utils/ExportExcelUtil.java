/*
 * Builds an .xls workbook in memory with POI HSSF and returns its bytes. generateExcel turns a
 * TableQuery's result items into header labels and "field:format" column specs.
 * generateCommonExcel then lays out a merged title row and a bold header row, and hands the data
 * rows to handleCellData. handleCellData applies money, time, date or word-book formatting and
 * widens each column's recorded length. Column widths are set only after all data is written, from
 * those recorded byte lengths.
 */
package jt.classic.system.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.tablequery.TableQuery;
import jt.classic.system.wordbook.WordBookUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.limp.basework.Column;
import org.limp.mine.DateTrimmer;

public class ExportExcelUtil {
	/**
	 * 根据select查询的列表创建当前列表对应的excel表格，第一行为表格名称，第二行为表头信息
	 * 
	 * @param resultList
	 * @param tq
	 * @return
	 * @throws Exception
	 */
	public static byte[] generateExcel(List resultList,TableQuery tq) throws Exception{
		List<String> headers=new ArrayList<String>();//保留相应的表头信息
		List<String> valueColumns=new ArrayList<String>();
		List resultItems=tq.iresultItems();
		if(resultItems!=null&&!resultItems.isEmpty()){
			for(int i=0;i<resultItems.size();i++){
				Map item=(Map)resultItems.get(i);
				String alien=(String)item.get("alien");
				String show=(String)item.get("show");
				// Items whose alien is "1" or whose show is "-1", and annex columns, get neither a
				// header nor a data column, so headers and valueColumns stay the same length and
				// order.
				if(alien.equals("1")||show.equals("-1"))continue;
				Column column=(Column)item.get("column");
				if(column.isAnnex())continue;
				headers.add((String)item.get("label"));
				String conflictName=(String)item.get("conflictName");
				String paramStr=(String)item.get("param");
				String excelFormat="";
				try{
					// The item's param is JSON; a missing or unparsable param leaves no format,
					// and a present excelFormat is appended, e.g. "amount:formatMoney".
					JSONObject paramJson=JSON.parseObject(paramStr);
					excelFormat=(String)paramJson.get("excelFormat");
				}catch(Exception e){}
				if(excelFormat!=null && !"".equals(excelFormat))
					conflictName+=":"+excelFormat;
				valueColumns.add(conflictName);
			}
		}
		return generateCommonExcel(tq.iname(),headers,valueColumns,resultList);
	}
	/**
	 * 创建excel表格，第一行为表格名称，第二行为表头信息
	 * 
	 * @param title			表名
	 * @param headers		表头信息
	 * @param valueColumns	列表与查询列表一致的字段名
	 * @param resultList	excel表格数据
	 * @return 生成的excel流
	 * @throws Exception
	 */
	public static byte[] generateCommonExcel(String title,List<String> headers,List<String> valueColumns,List resultList) throws Exception{
		//compute cell width
		int[] maxLength = new int[headers.size()];
		//create workbook
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet(title);
		//add the title of the Excel sheet
		Row rowTitle = sheet.createRow(0);
		rowTitle.setHeightInPoints(25);
		Cell cellTitle = rowTitle.createCell(0);
		cellTitle.setCellValue(title);
		Font fontTitle = wb.createFont();
		fontTitle.setBoldweight((short) 700);
		fontTitle.setFontName("黑体");
		fontTitle.setFontHeightInPoints((short) 15);
		CellStyle csTitle = wb.createCellStyle();
		csTitle.setFont(fontTitle);
		csTitle.setAlignment(CellStyle.ALIGN_CENTER);
		csTitle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		cellTitle.setCellStyle(csTitle);
		// create a new font and alignment header style
		Font fontHead = wb.createFont();
		fontHead.setBoldweight((short) 700);
		// create a new cell style and put the font in it
		CellStyle csHead = wb.createCellStyle();
		csHead.setAlignment(CellStyle.ALIGN_LEFT);
		csHead.setFont(fontHead);
		// create row and cells,and fill them with header information
		Row rowHead = sheet.createRow(1);
		for (int i = 0; i < headers.size(); i++) {
			Cell tempCell = rowHead.createCell(i);
			tempCell.setCellValue(headers.get(i));
			tempCell.setCellStyle(csHead);
			// Each column's starting width is the header's byte length in the platform default
			// charset, so multibyte characters count wider than ASCII.
			maxLength[i] = headers.get(i).getBytes().length;
		}
		if(resultList!=null){
			handleCellData(valueColumns,resultList,maxLength,wb,sheet);
		}
		//set column width
		for (int i = 0; i < maxLength.length; i++) {
			// Widths are capped at 255, and setColumnWidth takes units of 1/256 of a character, so
			// a longest text of 10 bytes gives a width of 2560.
			if (maxLength[i] > 255)
				maxLength[i] = 255;
			sheet.setColumnWidth(i, maxLength[i] * 256);
		}
		
		//merge title
		CellRangeAddress cra = new CellRangeAddress(0, 0, 0, headers.size()-1);
		// The title cell spans from column 0 to the last header column.
		sheet.addMergedRegion(cra);
		//write the workbook to the stream
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		wb.write(bao);
		return bao.toByteArray();
	}
	
	/**
	 * 处理excel表格内容格式化
	 * 
	 * @param valueColumns
	 * @param resultList
	 * @param maxLength
	 * @param wb
	 * @param sheet
	 * @throws ParseException
	 */
	@SuppressWarnings("rawtypes")
	private static void handleCellData(List<String> valueColumns,List resultList,int[] maxLength,Workbook wb,Sheet sheet) throws ParseException{
		// The three styles are created once and shared by every data cell rather than made per
		// cell.
		CellStyle cellStyleMoney = formatCellStyle(wb, "#,##0.00");// 金额格式化样式
		CellStyle cellStyleTime = formatCellStyle(wb, "yyyy-mm-dd hh:mm:ss");// 时间格式化样式
		CellStyle cellStyleDate = formatCellStyle(wb, "yyyy-mm-dd");// 日期格式化样式
		// fill in the real data information
		for (int i = 0; i < resultList.size(); i++) {
			Map tempMap = (Map) resultList.get(i);
			Row tempRow = sheet.createRow(i + 2); // 第一行是表名,第二行为列标题,所以要从第三行开始
			for (int j = 0; j < valueColumns.size(); j++) {
				Cell tempCell = tempRow.createCell(j);
				// The spec is split on ':', so index 0 is the map key and index 1, if present, is
				// the format; a field name containing ':' would be split as well.
				String[] valueColumn = valueColumns.get(j).split(":");
				String cellValue = "";
				if(tempMap.get(valueColumn[0]) != null){
					cellValue = tempMap.get(valueColumn[0]).toString();
				}
				
				if(valueColumn.length > 1){
					if(cellValue != null && !"".equals(cellValue)){
						// A money cell stores a number, with non-numeric text becoming 0.0 through
						// transDouble; the formatted text only sizes the column, e.g. "1234.5"
						// stores 1234.5 and is measured as "1,234.50".
						if("formatMoney".equals(valueColumn[1])){
							tempCell.setCellStyle(cellStyleMoney);
							tempCell.setCellValue(transDouble(cellValue));//set the vlaue
							cellValue = formatMoney(String.valueOf(transDouble(cellValue)));
						}
						else if("formatTime".equals(valueColumn[1])){
							tempCell.setCellStyle(cellStyleTime);
							// A time value must be yyyyMMddHHmmss text; a ParseException here
							// leaves the whole export.
							tempCell.setCellValue(new SimpleDateFormat("yyyyMMddHHmmss").parse(cellValue));//set the vlaue
							cellValue = formatTime(cellValue);
						}
						else if("formatDate".equals(valueColumn[1])){
							tempCell.setCellStyle(cellStyleDate);
							// Only the first 8 characters are parsed as yyyyMMdd, so a full
							// timestamp also works as a date; text shorter than 8 characters makes
							// substring throw.
							tempCell.setCellValue(new SimpleDateFormat("yyyyMMdd").parse(cellValue.substring(0,8)));//set the vlaue
							cellValue = formatDate(cellValue);
						}else if(valueColumn[1].startsWith("formatWordBook_")){
							// The text after the formatWordBook_ prefix names the word book, and
							// the raw value is replaced by its item name, e.g.
							// formatWordBook_status with value 1 looks up item 1 in book status.
							String wordbook = valueColumn[1].replaceAll("formatWordBook_", "");
							cellValue = WordBookUtil.getWordBookItemName(wordbook, cellValue);
							tempCell.setCellValue(cellValue);//set the vlaue
						}else{
							tempCell.setCellValue(cellValue);
						}
					}else{
						tempCell.setCellValue(cellValue);
					}
				}else{
					tempCell.setCellValue(cellValue);
				}
				
				// Each column records the longest text seen so far, measured after formatting.
				if (cellValue!=null && cellValue.getBytes().length > maxLength[j]) {
					maxLength[j] = cellValue.getBytes().length;
				}
			}
		}
	}
	
	/**
	 * 获取设置格式化格式的返回单元格的样式
	 * 
	 * @param wb	workbook
	 * @param format	格式(如金额:"#,##0.00")
	 * @return 格式化样式
	 */
	public static CellStyle formatCellStyle(Workbook wb ,String format){
		CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setAlignment(CellStyle.ALIGN_LEFT);  
		// createDataFormat finds the pattern in the workbook, or adds it, and returns its index
		// for the style.
		cellStyle.setDataFormat(wb.createDataFormat().getFormat(format));
		return cellStyle;
	}
	
	/**
	 * 格式化金额，加上,分割,并保持两位小数
	 * 
	 * @param money
	 * @return
	 */
	public static String formatMoney(String money){
		DecimalFormat moneyformat=new DecimalFormat();
		// With this pattern, 1234.5 gives "1,234.50" and 0.5 gives ".50", since no integer digit
		// is required; a null input gives "0.00".
		moneyformat.applyPattern("##,###.00");
		if(money==null)
			return "0.00";
		return moneyformat.format(new BigDecimal(money));
	}
	
	/**
	 * 将yyyymmddHHmmss格式的时间时间格式化为yyyy-mm-dd HH:mm:ss的形式
	 * 
	 * @param time	目标格式为yyyymmddHHmmss的时间
	 * @return 目标格式为yyyy-mm-dd HH:mm:ss的时间
	 */
	public static String formatTime(String time){
		// Null, empty or shorter-than-14 values come back unchanged; longer ones go to
		// DateTrimmer.
		if(time==null || "".equals(time) || time.length() < 14)
			return time;
		return DateTrimmer.getYMDHMS_LBL(time);
	}
	
	/**
	 * 将yyyymmdd格式的时间时间格式化为yyyy-mm-dd的形式
	 * 
	 * @param date	目标格式为yyyymmdd的时间
	 * @return 目标格式为yyyy-mm-dd的时间
	 */
	public static String formatDate(String date){
		// Null, empty or shorter-than-8 values come back unchanged; longer ones go to DateTrimmer.
		if(date==null || "".equals(date) || date.length() < 8)
			return date;
		return DateTrimmer.getYMD_LBL(date);
	}
	
	/**
	 * 将输入数据转换为double数据。<br>
	 * 输入的数据必须是数值型，否则转换失败，返回的数值默认值为0.0
	 * 
	 * @param value	输入数据
	 * @return 转换后的数值
	 */
	public static Double transDouble(Object value) {
		try {
			// Any failure yields 0.0, including the NullPointerException from a null value or text
			// such as "abc".
			return Double.parseDouble(value.toString());
		} catch (Exception e) {
			return 0.0;
		}
	}
	
}
