/*
 * Streams a query result into xlsx workbooks of at most 1,000,000 data rows each and returns the
 * path of the single file, or of a zip when there are several parts. headCsv opens the first
 * workbook by copying the header rows and merged cells from the .xls header file that headXls
 * wrote. write then reads rs record by record and fills one row per record in column order from
 * fieldList. When the per-part counter i reaches the limit, newFile(true) saves the part and
 * starts the next one with the same header. After the loop, newFile(false) saves the last part,
 * the header file is removed, and returnFile chooses between one path and a zip.
 */
package down.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/*
 * 获取表格的内容，并转换成xlsx，每个文件最多100万行数据，多个文件时打成zip。
 */
public class ExcelTableBigDataBySQL extends ExcelPdfCsvTxt implements Strategy {

	/**
	 * Workbook being filled. Its temporary row storage is released by dispose() in newFile once
	 * the part is written.
	 */
	protected SXSSFWorkbook xwb = null;
	/**
	 * The only sheet of xwb. Header rows are copied into it first, and data rows follow them.
	 */
	protected Sheet xsheet = null;
	/**
	 * Reset to 0 by newFile(true). Reaching 1,000,000 splits off a new part.
	 */
	protected int i = 0;// 当前文件的数据行数
	/**
	 * Paths in the order they were written. returnFile zips them when there is more than one.
	 */
	private List<String> fileList = new ArrayList<String>();// 已写出的文件

	@Override
	protected String getExeFilePath() {
		// The part number keeps parts apart. With downPath /d/, uuid u and num 1 this gives
		// /d/u_1.xlsx, since downPath is joined with no separator added.
		return args.getDownPath() + args.getUuid() + "_" + num + ".xlsx";
	}

	// xlsx 不写 csv 表头，用 headXls() 写出的表头新建工作簿
	@Override
	protected boolean headCsv() throws Exception {
		// createWorkbook opens the .xls header file, so headXls must have written it before this
		// runs.
		createWorkbook();
		return true;
	}

	/**
	 * Returns the xlsx or zip path, or null if saving a part or any later step throws. A cancelled
	 * run still saves and returns the rows written so far.
	 */
	@Override
	protected String write() throws Exception {
		// Shared across all rows and parts, so a cell style is created once per pattern and
		// workbook rather than once per cell.
		Map<String,CellStyle> cellStyleMap = new HashMap<String, CellStyle>();
		// 通过TreeMap对字段动态排序
		Map<Integer, String> fieldTree = new TreeMap<Integer, String>();
		for (int x = 0; x < fieldList.size(); x++) {
			// Each entry is split at & into a name and an integer column, e.g. AREA&0 puts field
			// AREA in column 0. The TreeMap orders the columns, and a repeated column number keeps
			// the last name.
			String[] kv = fieldList.get(x).split("&");
			fieldTree.put(Integer.parseInt(kv[1]), kv[0]);
		}
		try {
			while (rs.next()) {
				// Cancelling only ends the loop; the code below still saves the current part and
				// returns a path.
				if (hasCancelExcute) {
					break;
				}
				// The row index follows the existing rows, so in every part the first data row
				// sits right under the copied header.
				Row row = xsheet.createRow(xsheet.getPhysicalNumberOfRows());
				for (int x : fieldTree.keySet()) { /*写内容数据*/
					Object keyValue = null;
					try {
						// A column that is missing or cannot be read gives an empty text cell
						// instead of failing the export.
						keyValue = rs.getObject(fieldTree.get(x));
					} catch (Exception e) {
						keyValue = null;
					}
					poiExcelCellAfterFormatter(xwb, row.createCell(x), args.getFieldFormatterMap(), fieldTree.get(x), keyValue, cellStyleMap);
				}
				i++;
				// With 1,000,002 records, the part is saved after the 1,000,000th row and a fresh
				// workbook with the header takes the last 2 rows, giving two parts.
				if (i >= 1000000) {
					updateTaskState(args.getRunner(), args.getUuid());
					// A part that cannot be written ends the whole export with null.
					if (!newFile(true)) {
						return null;
					}
				}
			}
			// Saves the last, possibly partial part. This is the only part when fewer than
			// 1,000,000 rows came.
			if (!newFile(false)) {
				return null;
			}
			removeHeadXlsFile();
			return returnFile();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * 新建工作簿，表头(含合并单元格)取自 headXls() 写出的 .xls
	 */
	private void createWorkbook() throws Exception {
		// Only the latest 1000 rows stay in memory; older rows are flushed out and cannot be
		// edited afterwards.
		xwb = new SXSSFWorkbook(1000);
		xsheet = xwb.createSheet("sheet");
		// The header is always read from the _0 .xls file, whatever num is, so every part gets the
		// same header.
		try (FileInputStream fis = new FileInputStream(args.getDownPath() + args.getUuid() + "_" + 0 + ".xls");
				HSSFWorkbook hwb = new HSSFWorkbook(fis)) {
			Sheet headSheet = hwb.getSheetAt(0);
			for (int r = 0; r <= headSheet.getLastRowNum(); r++) {
				Row headRow = headSheet.getRow(r);
				Row row = xsheet.createRow(r);
				// A missing header row still gets an empty row, which keeps row indexes in line
				// with the merged regions. Missing cells become empty strings.
				for (int c = 0; headRow != null && c < headRow.getLastCellNum(); c++) {
					Cell cell = headRow.getCell(c);
					row.createCell(c).setCellValue(cell == null ? "" : cell.getStringCellValue());
				}
			}
			// Regions are copied with unchanged coordinates, e.g. A1:A2 and B1:C1 for a two-row
			// header.
			for (CellRangeAddress region : headSheet.getMergedRegions()) {
				xsheet.addMergedRegion(region);
			}
		}
	}

	/*
	 * 写出当前文件，next 为 true 时再新建下一个文件
	 * @return 是否成功
	 */
	protected boolean newFile(boolean next) {
		// The path is taken with num before it is incremented, so the saved part keeps its own
		// number.
		try (FileOutputStream out = new FileOutputStream(getExeFilePath())) {
			xwb.write(out);
			// Releases the flushed rows' temporary storage. This workbook is not used again;
			// createWorkbook replaces it.
			xwb.dispose();
			// A path is recorded only after a successful write, so returnFile never sees a failed
			// part.
			fileList.add(getExeFilePath());
			if (next) {
				num++;
				// The counter restarts so the next part can again take up to 1,000,000 rows.
				i = 0;
				createWorkbook();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * 返回生成的文件，多个文件时打成zip
	 */
	protected String returnFile() throws IOException {
		// A single part is returned as it is, without zipping.
		if (fileList.size() == 1) {
			return fileList.get(0);
		}
		// The zip is named by uuid alone, with no part number.
		String zipPath = args.getDownPath() + args.getUuid() + ".zip";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String path : fileList) {
				File file = new File(path);
				zip.putNextEntry(new ZipEntry(file.getName()));
				// Entries use the bare file names, and each part is deleted from disk once it is
				// copied into the zip.
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
				file.delete();
			}
		}
		return zipPath;
	}

	/* 单元格赋值
	 * <p>描述：数字(有格式化设置时含数字文字)写为数值，百分比、数值格式化设置按小数位数设置单元格格式
	 * @param cellStyleMap 已创建的单元格格式
	 */
	protected void poiExcelCellAfterFormatter(Workbook workbook, Cell cell, Map<String,Object> fieldFormatterMap, String field,
			Object value, Map<String,CellStyle> cellStyleMap) {
		String valueStr = value == null ? "" : String.valueOf(value);
		Map<String,Object> formatterMap = getFieldFormatter(fieldFormatterMap, field);
		// Number values always become numeric cells. Text becomes numeric only when the field has
		// a formatter and the text is a plain decimal such as -12.5 or 0.123: no exponent and no
		// leading zero as in 012. Anything else is stored as text with no style.
		if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (formatterMap != null && valueStr.matches("^[+-]?((([1-9][0-9]*)|(0)){1}(\\.[0-9]+)?)$")) {
			cell.setCellValue(Double.parseDouble(valueStr));
		} else {
			cell.setCellValue(valueStr);
			return;
		}
		// Only the percent and decimal types get a style; other formatter types keep the numeric
		// value unstyled.
		if (formatterMap == null || !("percent".equals(formatterMap.get("dataType")) || "decimal".equals(formatterMap.get("dataType")))) {
			return;
		}
		String pattern = "0";
		// Builds the pattern from the digit count: 2 gives 0.00, 0 leaves 0, and 1 with percent
		// gives 0.0%, which shows 0.123 as 12.3%.
		int decimalNum = Integer.parseInt(String.valueOf(formatterMap.get("decimalNum")));
		for (int k = 0; k < decimalNum; k++) {
			pattern = (k == 0 ? pattern + "." : pattern) + "0";
		}
		if ("percent".equals(formatterMap.get("dataType"))) {
			pattern = pattern + "%";
		}
		// 单元格格式属于工作簿，按工作簿区分
		String styleKey = System.identityHashCode(workbook) + pattern;
		// The style is created the first time a pattern appears in a workbook and reused for every
		// later cell.
		if (cellStyleMap.get(styleKey) == null) {
			CellStyle cellStyle = workbook.createCellStyle();
			cellStyle.setDataFormat(workbook.createDataFormat().getFormat(pattern));
			cellStyleMap.put(styleKey, cellStyle);
		}
		cell.setCellStyle(cellStyleMap.get(styleKey));
	}

	/*
	 * 字段的格式化设置：字段名相同，或字段名(十六进制编码的字段名解码后)以 _字段 结尾
	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> getFieldFormatter(Map<String,Object> fieldFormatterMap, String field) {
		// Lookup order: the exact field name first, then the first key k for which the field, or
		// its decoded form, ends with _k. The map's iteration order decides between several
		// matching keys.
		if (fieldFormatterMap == null || field == null) {
			return null;
		}
		if (fieldFormatterMap.get(field) != null) {
			return (Map<String,Object>) fieldFormatterMap.get(field);
		}
		// The first character is dropped before decoding. A one-character name skips decoding and
		// matches only by its own suffix.
		String hexField = field.length() > 1 ? hex2String(field.substring(1)) : "";
		for (String keyStr : fieldFormatterMap.keySet()) {
			if (field.endsWith("_" + keyStr) || hexField.endsWith("_" + keyStr)) {
				return (Map<String,Object>) fieldFormatterMap.get(keyStr);
			}
		}
		return null;
	}
}
