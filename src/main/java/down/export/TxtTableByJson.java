/*
 * Exports JSON row data as a text table. queryData parses the JSON array from args, then flattens
 * nested "children" lists depth-first into jsonList. write then emits every row's fields in the
 * column order given by fieldList, passing each cell to the inherited writeOneRowData. queryData
 * has to run first, because write reads jsonList.
 */
package down.export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * 获取表格的内容，并转换成txt。
 */
public class TxtTableByJson extends TxtTableBySql implements Strategy {

	// json数据列表
	private List<LinkedHashMap<String, Object>> jsonList = null;

	// 获取表的内容
	@SuppressWarnings("unchecked")
	@Override
	protected boolean queryData() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Reading into List.class makes Jackson turn each JSON object into a LinkedHashMap by
		// default, so field order is kept. The cast is unchecked, so a top-level element that is
		// not an object fails only when it is later used as a map.
		jsonList = getAllList((List<LinkedHashMap<String, Object>>) mapper.readValue(args.getJsonData(), List.class));
		return true;
	}

	// 将树形数据（children）展开为平铺列表
	@SuppressWarnings("unchecked")
	private List<LinkedHashMap<String, Object>> getAllList(List<LinkedHashMap<String, Object>> objList) {
		List<LinkedHashMap<String, Object>> resultList = new ArrayList<LinkedHashMap<String, Object>>();
		boolean existChildrenFlag = true;
		StringBuilder childrenKeyBuil = new StringBuilder();
		for (LinkedHashMap<String, Object> tempResult : objList) {
			resultList.add(tempResult);
			existChildrenFlag = false;
			for (String key : tempResult.keySet()) {
				// The key is matched case-insensitively, so "Children" counts too. The actual
				// spelling is stored so that the later get uses the exact key.
				if (String.valueOf(key).toLowerCase().equals("children")) {
					existChildrenFlag = true;
					childrenKeyBuil.delete(0, childrenKeyBuil.length());
					childrenKeyBuil.append(key);
					break;
				}
			}

			// Each parent is added before its children, giving preorder: [{a, children:[{b}]}]
			// yields a, b. A non-null children value that is not a list of maps throws
			// ClassCastException.
			if (existChildrenFlag && tempResult.get(childrenKeyBuil.toString()) != null) {
				resultList.addAll(getAllList((List<LinkedHashMap<String, Object>>) tempResult.get(childrenKeyBuil.toString())));
			}
		}
		return resultList;
	}

	@SuppressWarnings("finally")
	@Override
	protected String write() throws Exception {
		String resultFlag = null;
		// 获取字段
		Map<Integer, String> fieldTree = new TreeMap<Integer, String>();
		String[] kv = null;
		for (int x = 0; x < fieldList.size(); x++) {
			kv = fieldList.get(x).split("&");
			// An entry "name&3" maps column 3 to name, and the TreeMap sorts columns by that
			// index. With duplicate indexes the later entry wins. An entry without "&" throws
			// outside the try, so it reaches the caller.
			fieldTree.put(Integer.parseInt(kv[1]), kv[0]);
		}
		try {
			// 动态写行数（实际行数）
			Map<String, Object> jsonMap = null;
			Object keyValue = null;
			// Rows stop early once hasCancelExcute is set.
			for (int ww = 0; (ww < jsonList.size()) && (!hasCancelExcute); ww++) {
				// 写表的内容
				jsonMap = jsonList.get(ww);
				for (int x : fieldTree.keySet()) {
					keyValue = jsonMap.get(fieldTree.get(x));
					super.writeOneRowData(x, fieldTree.get(x), keyValue);
				}
				super.writeNewLine();
				// 每100万行更新一次任务状态
				if (ww % 1000000 == 0) {
					// ww % 1000000 is 0 at ww = 0, so the state is updated after the first row as
					// well as every millionth row.
					updateTaskState(args.getRunner(),args.getUuid());
				}
			}
			resultFlag = csvFilePath;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Returning from finally makes a failed write yield null instead of propagating the
			// exception.
			super.removeHeadXlsFile();
			return resultFlag;
		}
	}

}
