/*
 * Base CSV export: export runs queryData, headXls, headCsv and write in that order, returns null
 * as soon as a step returns false, and always calls destroy. The header is first laid out in a
 * temporary xls named downPath + uuid + "_0.xls", then read back and copied line by line into the
 * CSV. write then appends one line per result row and deletes the xls. Subclasses supply the CSV
 * path through getExeFilePath and may replace queryData and write; the writer, result set and
 * connection fields are shared across these steps and closed in destroy.
 */
package down.export;

import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.EasyDataSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ExcelPdfCsvTxt extends ExcelPdf implements Strategy {
	
	protected int num = 0;// 文件编号
	protected String columns = null;
	protected List<String> elsList = new ArrayList<String>();
	/**
	 * Entries have the form name&columnIndex; write sorts them by the index.
	 */
	protected List<String> fieldList = null;// 字段
	List<String> headInfo = new ArrayList<String>();
	protected List merged = null;
	protected Connection con = null;
	protected PreparedStatement psmt = null;
	protected ResultSet rs = null;
	
	protected ArgsBean args = null;
	
	// 导出csv格式的文件的相关变量
	protected String csvFilePath = null;
	protected FileOutputStream csvFileOutputStream = null;
	protected OutputStreamWriter csvOutputStreamWriter = null;
	protected BufferedWriter csvWriter = null;
	
	@Override
	public String export(ArgsBean _args) throws Exception {
		try {
			// Strips anything between angle brackets, so "<b>Name</b>&..." keeps "Name&..."; null
			// columns become empty.
			columns = _args.getColumns() != null ? _args.getColumns().replaceAll("<.*?>", "") : "";
			args = _args;
			if(!queryData()){
				return null;
			}
			if(!headXls()) {
				return null;
			}
			if(!headCsv()){
				return null;
			}
			// 开始写csv内容数据文件
			return write();
		} finally {
			destroy();
		}
	}
	
	/**
	 * 查询数据
	 * @return 是否成功
	 * @throws Exception 错误
	 */
	protected boolean queryData() throws Exception{
		try {
			EasyDataSource dataSource = null;
			String sql = args.getDownSql();
			List<Object> sqlParameters = new ArrayList<Object>();
			Map<String, Object> arg = new HashMap<String, Object>(args.getParameters());
			
			// 处理SQL脚本
			sql = args.getRunner().parseSqlScript(sql, arg,sqlParameters);
			// 获取对应的数据源 
			if(null != args.getDownDb() && !args.getDownDb().equals("")){
				// A non-empty downDb selects that named data source; otherwise the default one is
				// used.
				dataSource = EasyContext.getContext().getDataSource(args.getDownDb());
			}else{
				dataSource = EasyContext.getContext().getDataSource();
			}
			con = dataSource.getConnection();
			psmt = con.prepareStatement(sql);
			for(int paramIndex = 1;paramIndex<=sqlParameters.size();paramIndex++){
				// Every collected parameter is bound as a string, so a null parameter is sent as
				// the text "null".
				psmt.setString(paramIndex, String.valueOf(sqlParameters.get(paramIndex-1)));
			}
			rs = psmt.executeQuery();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns false, which makes export return null before the CSV file is
			// opened.
			return false;
		}
	}
	
	/**
	 * 创建数据头文件
	 * @return 是否成功
	 * @throws Exception 错误
	 */
	protected boolean headXls() throws Exception {
		// The header workbook uses file number 0 regardless of num.
		WritableWorkbook wbook = Workbook.createWorkbook(new File(args.getDownPath() + 
				 args.getUuid() + "_" + 0 + ".xls"));
		// 得到标题的行数
		row = columns.split("&").length -1;
		WritableSheet wsheet = wbook.createSheet("sheet", 0);
		List nameList = arr2Title(columns, "0");
		// arr2Title returns a list whose element 0 holds header names, element 1 the merged cells
		// and element 2 the field entries.
		fieldList = (List) nameList.get(2);
		// 去掉最后一列字段
		fieldList.remove(fieldList.size()-1);
		merged = (List) nameList.get(1);
		
		/*-文件是否有标题/标题内容可配置-*/
		String flag = String.valueOf(EasyContext.getContext().get("ExportFileHasTitleFlag"));
		// Title lines are written only when the context setting ExportFileHasTitleFlag is the
		// string "true". Its semicolon-separated content setting selects report_name, query_params
		// and DATETIME in the given order, and any other entry is ignored.
		if(flag.equals("true")){
			// 获取是否有标题内容标识,如果有标题内容,则取以下内容作为标题内容[报表名称；查询参数,日期时间]
			String textColumnStr = String.valueOf(EasyContext.getContext().get("ExportFileHasTitleContent"));
			String[] textColumnAry = textColumnStr.split(";");
			for(String tempColumnText : textColumnAry){
				if(tempColumnText.equals("report_name")){
					headInfo.add(args.getFileName());
				}else if(tempColumnText.equals("query_params")){
					if(!args.getDownParams().equals("") && !args.getDownParams().equals("null")){
						// For example "a=1,b=2" becomes "a：1  b：2".
						String params = args.getDownParams().replaceAll("=", "：").replaceAll(",", "  ");
						headInfo.add(params);
					}
				}else if(tempColumnText.equals("DATETIME")){
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
					headInfo.add(simpleDateFormat.format(new Date()));
				}
			}
			/*自动创建标题列*/
			super.writeHeadToExcelInfo(headInfo,wsheet,fieldList);
		}
		super.writeHeadToExcel((List<String>) nameList.get(0), merged, wsheet,headInfo.size());
		wbook.write();
		wbook.close();
		return true;
	}
	
	/**
	 * 将数据头文件转化为CSV文件
	 * @return 是否成功
	 * @throws Exception 错误
	 */
	protected boolean headCsv() throws Exception {
		// The CSV writer is opened first, so the header lines become the first lines of the file.
		initeIoObject();
		File excelFileTitle = new File(args.getDownPath() + 
				 args.getUuid() + "_" + 0 + ".xls");
		FileInputStream fis = new FileInputStream(excelFileTitle);
		@SuppressWarnings("resource")
		org.apache.poi.ss.usermodel.Workbook hwb = new HSSFWorkbook(fis);
		Sheet sheet = hwb.getSheetAt(0);
		for(int rline=0;rline<=sheet.getLastRowNum();rline++){  
		    Row row = sheet.getRow(rline);
		    // A missing cell within a row is written as an empty value, which keeps later columns
		    // aligned; header cells pass a null field, so they are never formatted.
		    for(int c=0;c<row.getLastCellNum();c++){  
		        Cell cell = row.getCell(c);
		        String cellStr = "";
		        if(cell != null){
		        	cellStr = cell.getStringCellValue();
		        }
		        writeOneRowData(c, null, cellStr);
		    }
		    writeNewLine();
		}
		hwb = null;
		fis.close();
		return true;
	}
	
	protected String write() throws Exception{
		String resultFlag = null;
		// 通过TreeMap对字段动态排序
		Map<Integer, String> fieldTree = new TreeMap<Integer, String>();
		// For example "NAME&0" and "AMT&2" map column 0 to NAME and column 2 to AMT; a duplicate
		// index keeps the later name.
		for (int x = 0; x < fieldList.size(); x++) {
			String[] kv = fieldList.get(x).split("&");
			fieldTree.put(Integer.parseInt(kv[1]), kv[0]);
		}
		try {
			long i=0;
			while (rs.next()) {
				if(hasCancelExcute){
					break;
				}
				i++;
				Object keyValue = null;
				for(int x : fieldTree.keySet()){ /*写内容数据*/
					// 根据字段名找到value
					try{
						// A column name the result set lacks yields null, which the formatter
						// turns into an empty cell.
						keyValue = rs.getObject(fieldTree.get(x));
					}catch(Exception e){
						keyValue = null;
					}
					writeOneRowData(x,fieldTree.get(x),keyValue);
				}
				writeNewLine();
				// i is counted before this check, so the task state is refreshed after every
				// millionth row.
				if(i%1000000 == 0) {
					updateTaskState(args.getRunner(),args.getUuid());
				}
			}
			// A cancelled export still returns the path of the partly written file.
			resultFlag = csvFilePath;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			removeHeadXlsFile();
			// Returning from finally discards the rethrown exception, so a failure returns null
			// rather than propagating.
			return resultFlag;
		}
	}
	
	/*-下载引擎[接口]-*/
	protected abstract String getExeFilePath();
	
	/*
	 * 初始化IO相关对象
	 * @throws FileNotFoundException 找不到文件异常
	 * @throws UnsupportedEncodingException 不支持的字符集异常
	 */
	protected void initeIoObject() throws FileNotFoundException, UnsupportedEncodingException{
		csvFilePath = getExeFilePath();
		csvFileOutputStream = new FileOutputStream(csvFilePath);
		// CSV text is encoded as GBK through a 1024-character buffer.
		csvOutputStreamWriter = new OutputStreamWriter(csvFileOutputStream, "GBK");
		csvWriter = new BufferedWriter(csvOutputStreamWriter, 1024);
	}
	
	/* 写入行数据
	 * @param columnIndex 列下标(从0开始)
	 * @param field 字段名(对应格式化标识)
	 * @param value 字段数据值(根据格式化设置,返回格式化后的结果)
	 * @throws IOException 输入输出异常
	 */
	protected void writeOneRowData(int columnIndex,String field,Object value) throws IOException{
		// Every column except index 0 is preceded by a comma, so each line has to start with
		// column 0 to avoid a leading comma.
		if(columnIndex != 0){
			csvWriter.append(",");
		}
		String valueStr = String.valueOf(getValueAfterFormatter(args.getFieldFormatterMap(), field, value));
		// 含逗号、引号或换行的值加双引号，引号写两次
		if(valueStr.matches("(?s).*[,\"\r\n].*")){
			// Values with commas, quotes or line breaks are quoted and their inner quotes doubled:
			// say "hi" becomes "say ""hi""".
			valueStr = "\"" + valueStr.replace("\"", "\"\"") + "\"";
		}
		csvWriter.append(valueStr);
	}
	
	/* 写入换行符
	 * @throws IOException 输入输出异常
	 */
	protected void writeNewLine() throws IOException{
		csvWriter.newLine();
	}
	
	/* 清除Excel头文件
	 * @throws Exception 通用异常
	 */
	protected void removeHeadXlsFile() throws Exception {
		File headXlsFile = new File(args.getDownPath() + 
				 args.getUuid() + "_" + 0 + ".xls");
		// Called from write, so the temporary header file is removed once the rows have been
		// written.
		if(headXlsFile.exists()){
			headXlsFile.delete();
		}
	}
	
	protected void destroy(){
		try {
			// Closes the CSV writer chain, then the query result set, statement and connection,
			// skipping any that were never opened.
			if(csvWriter != null){
				csvWriter.close();
			}
			if(csvOutputStreamWriter != null){
				csvOutputStreamWriter.close();
			}
			if(csvFileOutputStream != null){
				csvFileOutputStream.close();
			}
			// 关闭查询的结果集、语句和连接
			if(rs != null){
				rs.close();
			}
			if(psmt != null){
				psmt.close();
			}
			if(con != null){
				con.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// Prints false, because the number pattern rejects a leading zero followed by more digits.
		System.out.println("0333".matches("^[+-]?((([1-9][0-9]*)|(0)){1}(\\.[0-9]+)?)$"));
	}
	
	/* 格式化
	 * <p>描述：根据数据格式化设置返回格式化后的值(暂时只有decimal、percent格式化设置)
	 * @param fieldFormatterMap 字段格式化Map
	 * @param field 字段名
	 * @param value 值
	 * @return 格式化后的值或值(无需格式化处理的数据类型)
	 */
	@SuppressWarnings("unchecked")
	protected Object getValueAfterFormatter(Map<String,Object> fieldFormatterMap,String field,Object value){
		Object resultObj = value;
		// Header cells have no field and pass through unchanged.
		if(field == null || String.valueOf(field).trim().equals("")){
			return resultObj;
		}
		if(value == null || String.valueOf(value).trim().equals("")){
			// A null or blank data value becomes an empty string before any format is looked up.
			resultObj = "";
			return resultObj;
		}
		Map<String,Object> fieldFormatterMapValueMap = null;
		if(fieldFormatterMap!=null && fieldFormatterMap.get(field) != null){
			fieldFormatterMapValueMap = (Map<String,Object>)fieldFormatterMap.get(field);
		}else if(fieldFormatterMap!=null && fieldFormatterMap.get(field) == null && field.length() > 1){
			String fieldStr = field;
			for(Iterator<String> keyIterator = fieldFormatterMap.keySet().iterator();keyIterator.hasNext();){
				String keyStr = keyIterator.next();
				if(fieldStr.endsWith("_"+keyStr)){
					fieldFormatterMapValueMap = (Map<String,Object>)fieldFormatterMap.get(keyStr);
					break;
				}
			}
		}
		// 字段名为十六进制编码时,解码后再按后缀匹配
		if(fieldFormatterMap!=null && fieldFormatterMap.get(field) == null && field.length() > 1){
			// Runs whenever the exact key is missing, even after the plain suffix pass matched. It
			// drops the first character, decodes the rest with hex2String and applies the same
			// suffix rule, replacing an earlier match only if it finds one.
			String fieldStr = hex2String(field.substring(1));
			for(Iterator<String> keyIterator = fieldFormatterMap.keySet().iterator();keyIterator.hasNext();){
				String keyStr = keyIterator.next();
				if(fieldStr.endsWith("_"+keyStr)){
					fieldFormatterMapValueMap = (Map<String,Object>)fieldFormatterMap.get(keyStr);
					break;
				}
			}
		}
		if(fieldFormatterMapValueMap == null){
			return resultObj;
		}
		
		String valueStr = String.valueOf(value);
		if("percent".equals(fieldFormatterMapValueMap.get("dataType"))){// 百分比
			// Only plain decimals pass, such as "12.5" or "-0.3"; "0333", "1e5" and ".5" are
			// returned unformatted.
			if(!valueStr.matches("^[+-]?((([1-9][0-9]*)|(0)){1}(\\.[0-9]+)?)$")){
				return resultObj;
			}
			int decimalNum = Integer.parseInt(String.valueOf(fieldFormatterMapValueMap.get("decimalNum")));
			BigDecimal valueBd = new BigDecimal(valueStr);
			valueBd.setScale(decimalNum,BigDecimal.ROUND_HALF_UP);
			DecimalFormat valueDf = new DecimalFormat();
			String formatPatternStr = "0";
			// Builds the pattern: decimalNum 2 gives "0.00", and 0 gives "0".
			for(int i=0;i<decimalNum;i++){
				if(i == 0){
					formatPatternStr = formatPatternStr + ".";
				}
				formatPatternStr = formatPatternStr + "0";
			}
			// The % suffix makes DecimalFormat multiply by 100, so 0.1234 with two decimals prints
			// "12.34%".
			valueDf.applyPattern(formatPatternStr + "%");
			resultObj = valueDf.format(valueBd);
		}else if("decimal".equals(fieldFormatterMapValueMap.get("dataType"))){// 数值
			if(!valueStr.matches("^[+-]?((([1-9][0-9]*)|(0)){1}(\\.[0-9]+)?)$")){
				return resultObj;
			}
			int decimalNum = Integer.parseInt(String.valueOf(fieldFormatterMapValueMap.get("decimalNum")));
			BigDecimal valueBd = new BigDecimal(valueStr);
			valueBd.setScale(decimalNum,BigDecimal.ROUND_HALF_UP);
			DecimalFormat valueDf = new DecimalFormat();
			String formatPatternStr = "0";
			for(int i=0;i<decimalNum;i++){
				if(i == 0){
					formatPatternStr = formatPatternStr + ".";
				}
				formatPatternStr = formatPatternStr + "0";
			}
			valueDf.applyPattern(formatPatternStr);
			// For example "3.14159" with two decimals prints "3.14".
			resultObj = valueDf.format(valueBd);
		}else{
			resultObj = value;
		}
		return resultObj;
	}
}
