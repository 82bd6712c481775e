/*
 * Drives the export actions through the servlet path with mock requests and checks the answers,
 * table rows and log rows. Areas covered: the export permission switch, task submission, status,
 * cancel and delete, file download, a missing file, server choice by load, and removal of a task's
 * rows and file. Tests that count log rows log in under their own user ids, cu and du, so rows
 * left by other tests are not counted.
 */
package down.action;

import static cn.com.easy.core.EasyTestSupport.COLUMNS;
import static cn.com.easy.core.EasyTestSupport.call;
import static cn.com.easy.core.EasyTestSupport.login;
import static cn.com.easy.core.EasyTestSupport.query;
import static cn.com.easy.core.EasyTestSupport.runner;
import static cn.com.easy.core.EasyTestSupport.set;
import static cn.com.easy.core.EasyTestSupport.state;
import static cn.com.easy.core.EasyTestSupport.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.com.easy.web.taglib.function.Functions;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

@SuppressWarnings("rawtypes")
public class ExportActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void auth2ExportFollowsSwitchAndPermissions() throws Exception {
		// Before the switch is turned on, a user with no permission rows is still answered 1.
		assertEquals("1", call(login("nobody"), "auth2Export", "menuid", "m1").getContentAsString());
		// pu holds m1 directly, and ru holds it through role r1.
		runner.execute("insert into e_user_permission values ('pu', 'm1', 1);insert into e_user_role values ('ru', 'r1');"
				+ "insert into e_role_permission values ('r1', 'm1', 1)");
		set("AuthExport", "true");
		// The switch is global, so finally resets it even when an assertion fails.
		try {
			assertEquals("1", call(login("pu"), "auth2Export", "menuid", "m1").getContentAsString());
			assertEquals("1", call(login("ru"), "auth2Export", "menuid", "m1").getContentAsString());
			// Permission is per menu: ru has nothing for m2.
			assertEquals("0", call(login("ru"), "auth2Export", "menuid", "m2").getContentAsString());
			assertEquals("0", call(login("nobody"), "auth2Export", "menuid", "m1").getContentAsString());
		} finally {
			set("AuthExport", "false");
		}
	}

	@Test
	public void downExportAllWritesTaskAndAnswersIds() throws Exception {
		// downtype 2 with a timing value submits a timed task.
		MockHttpServletResponse response = call(login("u1"), "downExportAll", "fileType", "csv", "fileName", "report",
				"columns", COLUMNS, "totalSize", "450", "downtype", "2", "timing", "202612101200");
		Map answer = (Map) Functions.json2java(response.getContentAsString());
		assertEquals("1", answer.get("serverId"));
		assertEquals("u1", answer.get("userId"));
		// Fields are joined with | in SQL so a whole row can be compared as one string.
		String row = "server_id||'|'||state||'|'||tasks||'|'||data_type||'|'||down_type||'|'||timing||'|'||file_type||'|'||user_id";
		for (String table : new String[] { "x_download_list", "x_download_history" }) {
			// Both tables get the same row: server 1, state 0 (waiting), 4 tasks, data type 1,
			// down type 2 and the timing, csv, and user u1.
			assertEquals("1|0|4|1|2|202612101200|csv|u1", query("select " + row + " from " + table + " where id = '" + answer.get("id") + "'"));
		}
		// 保存失败时不答任务id
		assertEquals("", call(login("u1"), "downExportAll", "fileType", "csv", "totalSize", "2", "fileName", String.format("%513s", "r")).getContentAsString());
	}

	@Test
	public void getDownStatusAnswersStateAndSession() throws Exception {
		MockHttpSession session = login("u1");
		String id = submit(session, "fileType", "csv");
		Map answer = (Map) Functions.json2java(call(session, "getDownStatus", "id", id).getContentAsString());
		// A freshly submitted task is still waiting (0). The session id comes back under the key
		// seesionId.
		assertEquals("0", answer.get("status_id"));
		assertEquals(session.getId(), answer.get("seesionId"));
	}

	@Test
	public void cancelAndDeleteSetStateAndLog() throws Exception {
		MockHttpSession session = login("cu");
		String id = submit(session, "fileType", "csv");
		// Cancelling sets cancelling (36), not cancelled; deleting then sets deleting (37).
		assertEquals("1", call(session, "cancelExport", "id", id, "serverId", "1").getContentAsString());
		assertEquals("36", state(id));
		assertEquals("1", call(session, "deleteExport", "id", id, "serverId", "1").getContentAsString());
		assertEquals("37", state(id));
		// Two log rows for cu, with operation types 1 and 0 in descending order.
		assertEquals("1,0", query("select string_agg(operation_type, ',' order by operation_type desc) from x_download_log where user_id = 'cu'"));
	}

	@Test
	public void downFileStreamsFileUnderItsName() throws Exception {
		MockHttpSession session = login("du");
		String id = submit(session, "fileType", "csv");
		File file = folder.newFile("a.csv");
		Files.write(file.toPath(), "a,b".getBytes());
		// Points the task at a real file, since a newly submitted task has no file yet.
		runner.execute("update x_download_history set file_path = '" + file.getPath() + "' where id = '" + id + "'");
		// The sessionId parameter x differs from the real session, yet the response cookie carries
		// the real session id.
		MockHttpServletResponse response = call(session, "downFile", "id", id, "userId", "du", "sessionId", "x");
		assertEquals(session.getId(), response.getCookie("JSESSIONID").getValue());
		assertEquals("a,b", response.getContentAsString());
		assertEquals("text/csv", response.getContentType());
		// The download name is the fileName report plus the csv extension.
		assertEquals("attachment;   filename=report.csv", response.getHeader("Content-Disposition"));
		// The download itself is logged with operation type 2.
		assertEquals("2", query("select operation_type from x_download_log where user_id = 'du'"));
	}

	@Test
	public void downFileAnswersAlertForMissingFile() throws Exception {
		MockHttpSession session = login("u1");
		String id = submit(session, "fileType", "csv");
		// A task with no file is answered with a script that alerts and goes back, not with a
		// file.
		assertEquals("<script>alert('File is not existed!');history.back(-1);</script>",
				call(session, "downFile", "id", id, "userId", "u1").getContentAsString());
	}

	@Test
	public void weightTableChoosesLeastLoadedServer() throws Exception {
		// Server 1 carries 3 tasks and server 2 carries 4 across two rows. Server 3 carries none
		// but has exe_strategy 0, and the expected answer is server 1.
		runner.execute("delete from x_download_list;insert into x_download_cluster (id, exe_strategy) values ('2', '1'), ('3', '0');"
				+ "insert into x_download_list (id, server_id, tasks) values ('w1', '1', 3), ('w2', '2', 2), ('w3', '2', 2)");
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("_runner", runner);
		args.put("DownServerId", "1");
		try {
			assertEquals("1", new ExportContext("weightTable").exec(args));
		} finally {
			// Leaves only cluster row 1 and an empty list, as the fixture set them up.
			runner.execute("delete from x_download_list;delete from x_download_cluster where id <> '1'");
		}
	}

	@Test
	public void delFileAndTableRemovesRowsAndFile() throws Exception {
		String id = submit(login("u1"), "fileType", "csv");
		File file = folder.newFile();
		Map<String, String> args = new HashMap<String, String>();
		args.put("id", id);
		args.put("filePath", file.getPath());
		// Answers 1 after deleting the file and the task's rows in both history and list.
		assertEquals("1", new ExportModel().delFileAndTable(args, runner));
		assertFalse(file.exists());
		assertNull(state(id));
		assertNull(query("select id from x_download_list where id = '" + id + "'"));
	}
}
