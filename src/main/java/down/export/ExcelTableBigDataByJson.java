/*
 * Exports a JSON array to an Excel sheet: queryData flattens nested children lists into one object
 * list, and write fills one sheet row per object below the existing header rows. Each cell takes
 * its value from the key named in fieldList, and one cell style map is passed to every formatter
 * call. Column widths only grow. When i reaches 1,000,000, newFile(true) is called before writing
 * continues. After the loop, newFile(false) is called, the header xls is removed and returnFile's
 * value is returned.
 */
package down.export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;

public class ExcelTableBigDataByJson extends ExcelTableBigDataBySQL implements Strategy {

	@SuppressWarnings("unchecked")
	private List<LinkedHashMap<String, Object>> jsonList = null;
	
	@SuppressWarnings("unchecked")
	@Override
	protected boolean queryData() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// No database query runs; the flattened list feeds write.
		jsonList = getAllList(mapper.readValue(args.getJsonData(), List.class));
		return true;
	}
	
	/* 获取json数组中拥有父子关系的json对象数组
	 * @param objList
	 * @return 获取json数组key对应数组中已拥有父子关系的json对象数组重新组装成新的json数组
	 */
	@SuppressWarnings("unchecked")
	private List<LinkedHashMap<String, Object>> getAllList(List<LinkedHashMap<String, Object>> objList){
		// Depth-first pre-order: [{A, children:[{B}]},{C}] yields A, B, C, with the children key
		// matched in any letter case.
		List<LinkedHashMap<String, Object>> resultList = new ArrayList<LinkedHashMap<String, Object>>();
		boolean existChildrenFlag = true;
		StringBuilder childrenKeyBuil = new StringBuilder();
		for(LinkedHashMap<String, Object> tempResult : objList){
			resultList.add(tempResult);
			existChildrenFlag = false;
			String key = null;
			Iterator<String> iterator = tempResult.keySet().iterator();
			while(iterator.hasNext()){
				key = iterator.next();
				if(String.valueOf(key).toLowerCase().equals("children")){
					existChildrenFlag = true;
					childrenKeyBuil.delete(0, childrenKeyBuil.length());
					childrenKeyBuil.append(key);
					break;
				}
			}
			if(existChildrenFlag && tempResult.get(childrenKeyBuil.toString()) != null){
				resultList.addAll(getAllList((List<LinkedHashMap<String, Object>>)tempResult.get(childrenKeyBuil.toString())));
			}
		}
		return resultList;
	}

	@Override
	protected String write() throws Exception {
		Map<String,CellStyle> cellStyleMap = new HashMap<String, CellStyle>();		
		// 通过TreeMap对字段动态排序
		Map<Integer, String> fieldTree = new TreeMap<Integer, String>();
		for (int x = 0; x < fieldList.size(); x++) {
			String[] kv = fieldList.get(x).split("&");
			fieldTree.put(Integer.parseInt(kv[1]), kv[0]);
		}
		// Counts the header rows already on the sheet, so data starts directly below them.
		int headRowNum = xsheet.getPhysicalNumberOfRows();
		try {
			for(int ww=0;ww<jsonList.size();ww++){
				if(hasCancelExcute){
					break;
				}
				Row row = xsheet.createRow(headRowNum+i);// 新文件从表头下一行写起
				// 列Map
				Map<String,Object> jsonMap = jsonList.get(ww);
				Cell cell = null;
				Object keyValue = null;
				for(int x : fieldTree.keySet()){ /*写内容数据*/
					cell = row.createCell(x);
					// 根据字段名找到value,内部自己判断为数字则动用setCellValue(double)
					keyValue = jsonMap.get(fieldTree.get(x));					
					/* 单元格数据格式化 */ 
					poiExcelCellAfterFormatter(xwb,cell,args.getFieldFormatterMap(),fieldTree.get(x),keyValue,cellStyleMap);
					// Width is in 1/256 character units: "abc" gives (3+2)*256 = 1280, capped at
					// 255 characters; a null value counts as the four bytes of "null".
					int columnWidth = Math.min((String.valueOf(keyValue).getBytes().length + 2) * 256, 255 * 256);// 列宽最大255个字符
					if(columnWidth > xsheet.getColumnWidth(x)){
						xsheet.setColumnWidth(x, columnWidth);
					}
				}
				i++;
				if (i >= 1000000) {
					if (!super.newFile(true)) {
						return null;
					}
				}
			}
			if (!super.newFile(false)) {
				return null;
			}
			super.removeHeadXlsFile();
			return super.returnFile();
		} catch (Exception e) {
			// Any exception is printed and the export returns null.
			e.printStackTrace();
			return null;
		}
	}
	
}
