/*
 * Runs exports end to end, mostly through DownFileGenerateThread, and compares the written files
 * line by line. Cases covered: every file type from SQL and from JSON, over a million rows split
 * into zipped xlsx parts, arr2Title's header mapping, title rows, per-field number formats, CSV
 * quoting, a type with no exporter, and a cancelled task. lines turns csv, txt and xlsx files into
 * the same list of strings, so one expectation covers every format.
 */
package down.export;

import static cn.com.easy.core.EasyTestSupport.JSON;
import static cn.com.easy.core.EasyTestSupport.login;
import static cn.com.easy.core.EasyTestSupport.query;
import static cn.com.easy.core.EasyTestSupport.runner;
import static cn.com.easy.core.EasyTestSupport.set;
import static cn.com.easy.core.EasyTestSupport.state;
import static cn.com.easy.core.EasyTestSupport.submit;
import static cn.com.easy.core.EasyTestSupport.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import down.pool.DownFileGenerateThread;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

public class ExportTest {

	/**
	 * The header as two joined lines: 地区 spans both rows and 指标 spans 收入 and 占比, so cells under a
	 * merge are empty. The <b> tag in the column title does not appear.
	 */
	private static final List<String> HEAD = Arrays.asList("地区,指标,", ",收入,占比");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// 像 DownFileService 一样交给 DownFileGenerateThread 生成，返回记录的文件路径
	private String generate(String id) throws Exception {
		DownFileGenerateThread thread = new DownFileGenerateThread(task(id, folder.getRoot()));
		thread.setUuid(id);
		thread.setThreadPoolName("1");
		// run is called on this thread, so the export has finished before the path is read.
		thread.run();
		return query("select file_path from x_download_history where id = '" + id + "'");
	}

	// 文件的各行：csv/txt 按 GBK 读；xlsx 按单元格格式显示，以,连接，最后一行为合并单元格
	private List<String> lines(String path) throws Exception {
		if (!path.endsWith(".xlsx")) {
			// csv and txt files are read as GBK.
			return Files.readAllLines(Paths.get(path), Charset.forName("GBK"));
		}
		List<String> lines = new ArrayList<String>();
		try (XSSFWorkbook workbook = new XSSFWorkbook(path)) {
			for (Row row : workbook.getSheetAt(0)) {
				List<String> cells = new ArrayList<String>();
				for (Cell cell : row) {
					// DataFormatter shows a cell through its format, so 0.123 styled 0.0% reads
					// 12.3%.
					cells.add(new DataFormatter().formatCellValue(cell));
				}
				lines.add(String.join(",", cells));
			}
			// Merged regions are appended as one extra line, such as [A1:A2, B1:C1].
			lines.add(workbook.getSheetAt(0).getMergedRegions().stream().map(CellRangeAddress::formatAsString).collect(Collectors.toList()).toString());
		}
		return lines;
	}

	@Test
	public void eachFormatFromSqlAndJson() throws Exception {
		MockHttpSession session = login("u1");
		for (String fileType : new String[] { "csv", "txt", "xlsx", "excel" }) {
			String sqlId = submit(session, "fileType", fileType);
			// The same submission with jsonData switches the task to JSON data.
			String jsonId = submit(session, "fileType", fileType, "jsonData", JSON);
			List<String> sqlLines = lines(generate(sqlId));
			List<String> jsonLines = lines(generate(jsonId));
			// 25 is the done state.
			assertEquals("25", state(sqlId));
			assertEquals("25", state(jsonId));
			assertEquals(HEAD, sqlLines.subList(0, 2));
			assertEquals(HEAD, jsonLines.subList(0, 2));
			// SQL gives the two rows of the values list; JSON adds the child north-1 right after
			// its parent.
			assertEquals(Arrays.asList("north,1234.5,0.123", "south,99,0.5"), sqlLines.subList(2, 4));
			assertEquals(Arrays.asList("north,1234.5,0.123", "north-1,5,0.25", "south,7,0.5"), jsonLines.subList(2, 5));
			// Only workbooks have merges. Index 5 is the merge line, after two header lines and
			// three JSON rows.
			if (!fileType.matches("csv|txt")) {
				assertEquals("[A1:A2, B1:C1]", jsonLines.get(5));
			}
		}
		// 导出后关闭查询的连接
		CsvTableBySQL csv = new CsvTableBySQL();
		// Calls the exporter directly to reach its connection con, which must be closed once the
		// export ends.
		csv.export(new ArgsBean(task(submit(session, "fileType", "csv"), folder.getRoot())));
		assertTrue(csv.con.isClosed());
	}

	// 每个xlsx最多100万行数据，多个文件打成zip
	@Test
	public void overMillionRowsGoIntoZippedXlsxFiles() throws Exception {
		MockHttpSession session = login("u1");
		// 1,000,002 rows, two more than one part holds.
		session.setAttribute("down_c_talbe_sql", "select g as \"N\" from generate_series(1, 1000002) g");
		String id = submit(session, "fileType", "xlsx", "columns", "N,N");
		// 同样的行从 json 导出
		StringBuilder json = new StringBuilder("[{\"N\":1}");
		for (int n = 2; n <= 1000002; n++) {
			json.append(",{\"N\":").append(n).append("}");
		}
		// A separate folder keeps the JSON export from overwriting the SQL export's files, since
		// both use the same task id in their file names.
		Map<String, Object> task = task(id, folder.newFolder());
		task.put("jsonData", json + "]");
		// Both the SQL path through the thread and the JSON exporter must return a two-entry zip.
		for (String path : new String[] { generate(id), new ExcelTableBigDataByJson().export(new ArgsBean(task)) }) {
			try (ZipFile zip = new ZipFile(path)) {
				List<? extends ZipEntry> entries = Collections.list(zip.entries());
				assertEquals(2, entries.size());
				File part = new File(path + ".xlsx");
				// The second entry is copied out to open it as a workbook. It holds header N, the
				// last two numbers and no merges.
				Files.copy(zip.getInputStream(entries.get(1)), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
				assertEquals(Arrays.asList("N", "1000001", "1000002", "[]"), lines(part.getPath()));
				try (XSSFWorkbook workbook = new XSSFWorkbook(part)) {
					// Last row index 2 means the header plus exactly two data rows.
					assertEquals(2, workbook.getSheetAt(0).getLastRowNum());
				}
			}
		}
	}

	@Test
	public void arr2TitleMapsSpansToPositions() {
		// The result holds three lists: the titles; the row,column cells each title covers, joined
		// by &; and field&column with children appended. 地区 covers 0,0 and 1,0.
		assertEquals("[[地区, 指标, 收入, 占比], [0,0&1,0, 0,1&0,2, 1,1, 1,2], [AREA&0, INCOME&1, RATE&2, children]]",
				new CsvTableBySQL().arr2Title("地区,AREA,2,1,0;指标,undefined,1,2,0&收入,INCOME,1,1,0;占比,RATE,1,1,1", "0").toString());
	}

	@Test
	public void titleRowsStandAboveHeader() throws Exception {
		set("ExportFileHasTitleFlag", "true");
		try {
			// downParams are name=value pairs separated by commas.
			List<String> lines = lines(generate(submit(login("u1"), "fileType", "xlsx", "downParams", "地区=north,月份=202612")));
			// Three title rows come first: the file name, the parameters joined by two spaces, and
			// a timestamp. Each is merged across the three columns.
			assertEquals("report,,", lines.get(0));
			assertEquals("地区：north  月份：202612", lines.get(1));
			assertTrue(lines.get(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertEquals(Arrays.asList("地区,指标", ",收入,占比"), lines.subList(3, 5));
			// Index 7 follows three title rows, two header rows, two data rows and the header
			// merges A4:A5 and B4:C4.
			assertEquals("[A1:C1, A2:C2, A3:C3, A4:A5, B4:C4]", lines.get(7));
		} finally {
			set("ExportFileHasTitleFlag", "false");
		}
	}

	// 报表系统的列格式(百分比、小数)，字段名可为十六进制编码
	@Test
	public void fieldFormatsInCsvAndXlsx() throws Exception {
		for (String fileType : new String[] { "csv", "xlsx" }) {
			// fieldFormat lists field:type:digits entries separated by ;. The rate column's field
			// is given in hex-encoded form and still needs the one-digit percent format. The rate
			// value is the text 0.123 and must become a number.
			String id = submit(login("u1"), "fileType", fileType, "sysFlag", "xbuilder", "fieldFormat", "RATE:percent:1;INCOME:decimal:2",
					"columns", "地区,AREA;收入,INCOME;占比,x545f52415445",
					"jsonData", "[{\"AREA\":\"north\",\"INCOME\":1234.5,\"x545f52415445\":\"0.123\"}]");
			assertEquals("north,1234.50,12.3%", lines(generate(id)).get(1));
		}
	}

	// 含逗号、引号的值按 CSV 规则加引号；过长的值、为 null 的 children 不影响导出
	@Test
	public void quotedLongValueAndNullChildren() throws Exception {
		// Left-padded with spaces to 300 characters, and contains a comma and quotes.
		String value = String.format("%300s", "a,\"b\"");
		for (String fileType : new String[] { "csv", "txt", "xlsx" }) {
			String id = submit(login("u1"), "fileType", fileType, "columns", "N,N",
					"jsonData", "[{\"N\":\"" + value.replace("\"", "\\\"") + "\",\"children\":null}]");
			// csv and txt wrap the value in quotes and double the inner quotes; xlsx keeps it
			// unchanged.
			assertEquals(fileType.equals("xlsx") ? value : "\"" + value.replace("\"", "\"\"") + "\"", lines(generate(id)).get(1));
		}
	}

	@Test
	public void typeWithoutWriterEndsInError() throws Exception {
		// pdf has no exporter, so no path is recorded and the task ends in error (30).
		String id = submit(login("u1"), "fileType", "pdf");
		assertEquals("", generate(id));
		assertEquals("30", state(id));
	}

	@Test
	public void cancelledTaskKeepsStateAndStopsWriter() throws Exception {
		String id = submit(login("u1"), "fileType", "csv", "jsonData", JSON);
		// 36 is cancelling. generate must leave that state and write nothing.
		runner.execute("update x_download_history set state = '36' where id = '" + id + "'");
		assertEquals("", generate(id));
		assertEquals("36", state(id));
		// 写第一行后检查状态，停止写文件
		List<String> lines = lines(new CsvTableByJson().export(new ArgsBean(task(id, folder.getRoot()))));
		// Only north is written; north-1 and south are not.
		assertEquals(Arrays.asList("地区,指标,", ",收入,占比", "north,1234.5,0.123"), lines);
	}
}
