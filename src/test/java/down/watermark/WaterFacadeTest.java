/*
 * Submits two xlsx download tasks with the watermark setting on, then runs them in the same
 * thread. The first runs inside a webapp class loader over a temporary folder; its workbook, found
 * through x_download_history, must show one watermark shape per sheet. The second runs under the
 * test's own loader, where the watermark image cannot be written, and must end in state "30".
 */
package down.watermark;

import static cn.com.easy.core.EasyTestSupport.JSON;
import static cn.com.easy.core.EasyTestSupport.login;
import static cn.com.easy.core.EasyTestSupport.query;
import static cn.com.easy.core.EasyTestSupport.set;
import static cn.com.easy.core.EasyTestSupport.state;
import static cn.com.easy.core.EasyTestSupport.submit;
import static cn.com.easy.core.EasyTestSupport.task;
import static cn.com.easy.core.EasyTestSupport.webappLoader;
import static org.junit.Assert.assertEquals;

import down.pool.DownFileGenerateThread;

import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaterFacadeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void excelResultGetsWatermarkOnEverySheet() throws Exception {
		set("WaterMarkFlag", "true");
		// Both tasks are submitted while the flag is true, and the finally block turns it off
		// again even if a submit throws, so later tests don't inherit it.
		String id, failId;
		try {
			id = submit(login("u1"), "fileType", "xlsx", "jsonData", JSON);
			failId = submit(login("u1"), "fileType", "xlsx", "jsonData", JSON);
		} finally {
			set("WaterMarkFlag", "false");
		}
		// 在 webapp 类加载器中像 DownFileService 一样生成
		Object thread = webappLoader(folder.getRoot()).loadClass("down.pool.DownFileGenerateThread")
				.getConstructor(Map.class).newInstance(task(id, folder.getRoot()));
		// Reflection is needed because this class comes from another loader; casting it to the
		// test's DownFileGenerateThread would fail, and only the JDK's Runnable is shared.
		thread.getClass().getMethod("setUuid", String.class).invoke(thread, id);
		thread.getClass().getMethod("setThreadPoolName", String.class).invoke(thread, "2");
		((Runnable) thread).run();
		// The query yields the generated file's path, which is then opened as a workbook; the id
		// is concatenated straight into the SQL.
		try (XSSFWorkbook workbook = new XSSFWorkbook(query("select file_path from x_download_history where id = '" + id + "'"))) {
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				// POI returns null from getDrawingPatriarch for a sheet without drawings, so an
				// unwatermarked sheet fails here with an exception.
				assertEquals(1, workbook.getSheetAt(s).getDrawingPatriarch().getShapes().size());
			}
			// There is one picture for the whole workbook, so every sheet's shape must point at
			// the same image.
			assertEquals(1, workbook.getAllPictures().size());
		}
		// 水印图片写不出(没有 webapp 目录)时任务出错
		DownFileGenerateThread failed = new DownFileGenerateThread(task(failId, folder.getRoot()));
		failed.setUuid(failId);
		failed.run();
		// The failed task's recorded state is read back by id.
		assertEquals("30", state(failId));
	}
}
