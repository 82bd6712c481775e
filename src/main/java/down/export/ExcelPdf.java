/*
 * Shared base for exporters. arr2Title parses the header spec into parallel title and position
 * lists plus a list of data fields with their column numbers. writeHeadToExcelInfo writes title
 * rows merged across the last data column, and writeHeadToExcel places the parsed header cells at
 * a row offset with their merges. updateTaskState reads the task's state from x_download_history
 * and raises the protected hasCancelExcute flag.
 */
package down.export;

import cn.com.easy.core.sql.SqlRunner;

import down.util.Constants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.Label;
import jxl.write.WritableSheet;

/**
 * 导出公共父类：表头解析、Excel 表头、任务状态检查
 */
public abstract class ExcelPdf {

	protected int row = 0;// 表头最后一行的下标
	protected boolean hasCancelExcute = false;// 任务已取消或删除，停止写文件

	/**
	 * 解析表头 columns：行以&分隔，单元格以;分隔，单元格为 标题,字段,跨行,跨列,是否百分比；
	 * 字段为undefined的是分组单元格。单元格取本行中未被上方跨行单元格占用的下一列。
	 * @param columns 表头
	 * @param type 类型
	 * @return [标题, 位置(r,c 或合并的 r,c&r2,c2), 字段(字段&列，最后为children)]
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List arr2Title(String columns, String type) {
		// titles and positions get one entry per cell, in parse order; fields gets entries only
		// for data cells.
		List<String> titles = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		Set<String> usedCells = new HashSet<String>();// 已占用的位置 r,c
		String[] rows = columns.split("&");
		for (int r = 0; r < rows.length; r++) {
			int c = 0;
			for (String cellStr : rows[r].split(";")) {
				String[] attrs = cellStr.split(",");
				// Skips columns already taken by rowspans from rows above. For
				// "A,a,2,1;B,undefined,1,2&C,c", A sits at 0,0 and covers 1,0, and B sits at
				// "0,1&0,2". In row 1, column 0 is taken, so C lands at 1,1 and yields field
				// "c&1".
				while (usedCells.contains(r + "," + c)) {
					c++;
				}
				// A missing rowspan or colspan defaults to 1; a non-numeric one throws
				// NumberFormatException.
				int rowspan = attrs.length > 2 ? Integer.parseInt(attrs[2].trim()) : 1;
				int colspan = attrs.length > 3 ? Integer.parseInt(attrs[3].trim()) : 1;
				for (int rr = r; rr < r + rowspan; rr++) {
					for (int cc = c; cc < c + colspan; cc++) {
						usedCells.add(rr + "," + cc);
					}
				}
				titles.add(attrs[0]);
				if (rowspan > 1 || colspan > 1) {
					positions.add(r + "," + c + "&" + (r + rowspan - 1) + "," + (c + colspan - 1));
				} else {
					positions.add(r + "," + c);
				}
				// Grouping cells ("undefined") and cells without a field part add no field entry.
				if (attrs.length > 1 && !"undefined".equals(attrs[1])) {
					fields.add(attrs[1] + "&" + c);
				}
				c += colspan;
			}
		}
		// The field list always ends with the literal "children", after every data field.
		fields.add("children");
		List result = new ArrayList();
		result.add(titles);
		result.add(positions);
		result.add(fields);
		return result;
	}

	/**
	 * 写标题行(报表名称、查询参数、时间)，每行合并到最后一个数据列
	 */
	protected void writeHeadToExcelInfo(List<String> headInfo, WritableSheet sheet, List<String> fieldList) throws Exception {
		// Every entry must have the "field&column" form; lastColumn ends as the largest column
		// index among them.
		int lastColumn = 0;
		for (String field : fieldList) {
			lastColumn = Math.max(lastColumn, Integer.parseInt(field.split("&")[1]));
		}
		for (int r = 0; r < headInfo.size(); r++) {
			sheet.addCell(new Label(0, r, headInfo.get(r)));
			// With lastColumn 0 there is nothing to the right to merge into, so the row stays a
			// single cell.
			if (lastColumn > 0) {
				sheet.mergeCells(0, r, lastColumn, r);
			}
		}
	}

	/**
	 * 写表头，从 firstRow 行开始
	 * @param titles 标题
	 * @param positions 位置 r,c 或合并的 r,c&r2,c2
	 */
	@SuppressWarnings("rawtypes")
	protected void writeHeadToExcel(List<String> titles, List positions, WritableSheet sheet, int firstRow) throws Exception {
		for (int k = 0; k < titles.size(); k++) {
			String[] cells = String.valueOf(positions.get(k)).split("&");
			String[] start = cells[0].split(",");
			// firstRow shifts only rows, e.g. below the title rows; columns are kept as parsed.
			// jxl's mergeCells takes column then row for each corner.
			int r = Integer.parseInt(start[0]) + firstRow;
			int c = Integer.parseInt(start[1]);
			sheet.addCell(new Label(c, r, titles.get(k)));
			if (cells.length > 1) {
				String[] end = cells[1].split(",");
				sheet.mergeCells(c, r, Integer.parseInt(end[1]), Integer.parseInt(end[0]) + firstRow);
			}
		}
	}

	/**
	 * 任务已取消或删除时设置 hasCancelExcute
	 */
	@SuppressWarnings("rawtypes")
	protected void updateTaskState(SqlRunner runner, String uuid) {
		try {
			// Single quotes in the uuid are doubled so the id stays inside the SQL string literal.
			Map map = runner.queryForMap("select state as \"STATE\" from x_download_history where id='"
					+ uuid.replace("'", "''") + "'");
			String state = map == null ? null : String.valueOf(map.get("STATE"));
			// Only CANCELING, CANCEL and DELING set the flag. This method never clears it, so once
			// true it stays true.
			if (Constants.DOWN_STATUS.CANCELING.getValue().equals(state)
					|| Constants.DOWN_STATUS.CANCEL.getValue().equals(state)
					|| Constants.DOWN_STATUS.DELING.getValue().equals(state)) {
				hasCancelExcute = true;
			}
		} catch (SQLException e) {
			// A failed query is only printed and leaves the flag as it was.
			e.printStackTrace();
		}
	}

	/**
	 * 十六进制编码的字段名解码(UTF-8)，不是十六进制时返回空串
	 */
	protected String hex2String(String hex) {
		try {
			// Reads two hex digits per byte; with an odd length the last character is dropped. A
			// bad pair or a decode error gives "".
			byte[] bytes = new byte[hex.length() / 2];
			for (int k = 0; k < bytes.length; k++) {
				bytes[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
			}
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
