/*
 * Shared fixture for the tests. Its static block runs once per class loader: it starts the web
 * context, removes the scheduled job, and empties the download, permission and role tables,
 * keeping only cluster row 1. Tests log in with login, which puts SQL into the session, then
 * submit exports with submit. They build the worker's parameter map with task and read results
 * back with query and state. SQL, COLUMNS and JSON describe the same columns so SQL and JSON
 * exports can be compared line by line.
 */
package cn.com.easy.core;

import cn.com.easy.core.sql.SqlRunner;
import cn.com.easy.web.taglib.function.Functions;

import down.export.DownFileTaskParameter;
import down.timer.QuartzManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * 测试辅助：像 web.xml 一样启动 Easy 框架替身(设置、组件、DownInitComment.init)，
 * 停下定时任务(测试自己调用 TaskComponent)，像 EasyServlet 一样调用 NAME.e。
 */
public class EasyTestSupport {

	/**
	 * Two rows, north and south, each with text, an amount and a ratio. submit always sends a skip
	 * value alongside this query.
	 */
	public static final String SQL = "select a as \"AREA\", b as \"INCOME\", c as \"RATE\" from "
			+ "(values ('north', 1234.5, 0.123), ('south', 99, 0.5)) t(a, b, c) where a <> #skip#";
	/**
	 * Columns are separated by ; and header rows by &. Each entry reads title, field and three
	 * numbers: 地区 spans two rows and 指标 two columns, which become the merged A1:A2 and B1:C1.
	 */
	public static final String COLUMNS = "地区,AREA,2,1,0;指标,undefined,1,2,0&收入,INCOME,1,1,0;<b>占比</b>,RATE,1,1,1";
	/**
	 * Children are exported after their parent, giving the row order north, north-1, south.
	 */
	public static final String JSON = "[{\"AREA\":\"north\",\"INCOME\":1234.5,\"RATE\":0.123,"
			+ "\"children\":[{\"AREA\":\"north-1\",\"INCOME\":5,\"RATE\":0.25}]},{\"AREA\":\"south\",\"INCOME\":7,\"RATE\":0.5}]";

	public static final SqlRunner runner = new SqlRunner();
	public static final MockServletContext servletContext = new MockServletContext();

	static {
		// Runs once, when the class is first used, so every test class that imports it starts from
		// the same cleared tables.
		new EasyListener().contextInitialized(new ServletContextEvent(servletContext));
		try {
			QuartzManager.removeJob("fileTask1", "fileTaskGroup1", "triggerName1", "triggerGroupName1", null);
			runner.execute("delete from x_download_list;delete from x_download_history;delete from x_download_log;"
					+ "delete from x_download_cluster where id <> '1';delete from e_user_permission;"
					+ "delete from e_user_role;delete from e_role_permission");
		} catch (Exception e) {
			// Any failure aborts class initialisation, so no test runs on a half-prepared
			// database.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes both the context settings and the servlet context attribute. Callers reset the value
	 * in finally because the change is global.
	 */
	public static void set(String key, String value) {
		EasyContext.getContext().settings.put(key, value);
		servletContext.setAttribute(key, value);
	}

	public static MockHttpServletResponse call(MockHttpSession session, String action, String... params) throws Exception {
		// The action name becomes the path, e.g. login gives /login.e.
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/" + action + ".e");
		request.setSession(session);
		// The session cookie is sent too, so code that reads JSESSIONID finds the session id.
		request.setCookies(new Cookie("JSESSIONID", session.getId()));
		// params alternate name and value, and an odd count throws ArrayIndexOutOfBoundsException.
		// A later pair with the same name replaces the earlier one.
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new EasyServlet().service(request, response);
		return response;
	}

	// 经宿主的登录页登录，报表页的 SQL 放入会话
	public static MockHttpSession login(String userId) throws Exception {
		MockHttpSession session = new MockHttpSession(servletContext);
		call(session, "login", "USER_ID", userId, "LOGIN_ID", userId, "USER_NAME", "Tom", "down_c_talbe_sql", SQL);
		return session;
	}

	// downExportAll.e 提交导出(后面的参数替换前面的)，返回任务id
	@SuppressWarnings("rawtypes")
	public static String submit(MockHttpSession session, String... params) throws Exception {
		// Defaults come first, so any name repeated in params overrides them. downtype 1 is an
		// immediate download.
		String[] defaults = { "fileName", "report", "columns", COLUMNS, "totalSize", "2", "downtype", "1", "skip", "x" };
		MockHttpServletResponse response = call(session, "downExportAll",
				Stream.concat(Arrays.stream(defaults), Arrays.stream(params)).toArray(String[]::new));
		return String.valueOf(((Map) Functions.json2java(response.getContentAsString())).get("id"));
	}

	// 像 DownFileService 一样取任务参数，加上 runner 和 downPath
	public static Map<String, Object> task(String id, File downPath) {
		Map<String, Object> task = DownFileTaskParameter.getDownFileTaskParameter(id, runner);
		task.put("runner", runner);
		// Ends with /, because exporters join file names straight onto downPath.
		task.put("downPath", downPath.getPath() + "/");
		return task;
	}

	@SuppressWarnings("rawtypes")
	public static String query(String sql) throws Exception {
		Map map = runner.queryForMap(sql);
		// Returns the first value of the first matching row as text, or null when no row matches.
		// A null value becomes the string null.
		return map == null ? null : String.valueOf(map.values().iterator().next());
	}

	public static String state(String id) throws Exception {
		return query("select state from x_download_history where id = '" + id + "'");
	}

	/**
	 * 像 servlet 容器的 webapp 类加载器一样：getResource("/") 回答 WEB-INF/classes/，down.* 类由它加载
	 */
	public static ClassLoader webappLoader(File webapp) throws Exception {
		// Resolved against the webapp folder, so WEB-INF/classes/ under it is what this loader
		// reports for /.
		final URL classes = new URL(webapp.toURI().toURL(), "WEB-INF/classes/");
		return new URLClassLoader(new URL[] { new File("target/classes/").toURI().toURL() }, EasyTestSupport.class.getClassLoader()) {
			@Override
			public URL getResource(String name) {
				return "/".equals(name) ? classes : super.getResource(name);
			}

			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> cls = findLoadedClass(name);
					// Child-first only for down.* classes: they are defined again from
					// target/classes, so their static state and resource lookups belong to this
					// loader. All other classes come from the parent.
					if (cls == null && name.startsWith("down.")) {
						cls = findClass(name);
					}
					return cls != null ? cls : super.loadClass(name, resolve);
				}
			}
		};
	}
}
