package cn.com.easy.core;

import cn.com.easy.core.sql.EasyDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * 替身(stub)：Easy 框架的上下文，只含本项目调用的成员。
 * 设置和组件由 EasyListener 在 webapp 启动时放入，当前请求由 EasyServlet 放入。
 */
public class EasyContext {

	private static final EasyContext context = new EasyContext();

	// 设置(easy.properties)
	final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
	// 组件，按名称
	final Map<String, Object> components = new ConcurrentHashMap<String, Object>();
	final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	ServletContext servletContext;

	public static EasyContext getContext() {
		return context;
	}

	public Object get(String key) {
		return settings.get(key);
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public ServletContext getServletcontext() {
		return servletContext;
	}

	public EasyDataSource getDataSource() {
		return getDataSource("default");
	}

	/**
	 * 按名称取数据源，设置为 DataSource.名称.url/user/password，未设置时为 null
	 */
	public EasyDataSource getDataSource(String name) {
		String prefix = "DataSource." + name + ".";
		if (settings.get(prefix + "url") == null) {
			return null;
		}
		return new EasyDataSource(String.valueOf(settings.get(prefix + "url")),
				String.valueOf(settings.get(prefix + "user")), String.valueOf(settings.get(prefix + "password")));
	}

	public Object getComponent(String name) {
		return components.get(name);
	}
}
