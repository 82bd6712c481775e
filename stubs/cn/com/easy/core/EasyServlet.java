package cn.com.easy.core;

import cn.com.easy.annotation.Action;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 替身(stub)：Easy 框架的请求分发，NAME.e 交给 @Action("NAME") 方法。按参数类型传入
 * request、response、请求参数 Map(可修改)，String 参数按参数名取请求参数(以 -parameters 编译)。
 */
public class EasyServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		String uri = request.getRequestURI();
		String name = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - ".e".length());
		for (Object controller : EasyContext.getContext().components.values()) {
			for (Method method : controller.getClass().getMethods()) {
				Action action = method.getAnnotation(Action.class);
				if (action != null && action.value().equals(name)) {
					invoke(controller, method, request, response);
					return;
				}
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private void invoke(Object controller, Method method, HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		Map<String, Object> args = new HashMap<String, Object>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			args.put(entry.getKey(), entry.getValue()[0]);
		}
		Parameter[] parameters = method.getParameters();
		Object[] values = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Class<?> type = parameters[i].getType();
			values[i] = type == HttpServletRequest.class ? request : type == HttpServletResponse.class ? response
					: type == Map.class ? args : request.getParameter(parameters[i].getName());
		}
		EasyContext.getContext().request.set(request);
		try {
			method.invoke(controller, values);
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		} finally {
			EasyContext.getContext().request.remove();
		}
	}
}
