package cn.com.easy.core;

import cn.com.easy.annotation.Action;
import cn.com.easy.annotation.Controller;
import cn.com.easy.web.taglib.function.Functions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 替身(stub)：宿主系统的登录页和报表页。每个请求参数存为会话属性(down_c_talbe_list 为 JSON
 * 行数组)，USER_ID 同时存为 UserInfo。例：login.e?USER_ID=u1&down_c_talbe_sql=select ...
 */
@Controller
public class LoginAction {

	@Action("login")
	public void login(Map<String, Object> args, HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		for (Map.Entry<String, Object> entry : args.entrySet()) {
			boolean list = "down_c_talbe_list".equals(entry.getKey());
			session.setAttribute(entry.getKey(), list ? Functions.json2java((String) entry.getValue()) : entry.getValue());
		}
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("USER_ID", args.get("USER_ID"));
		session.setAttribute("UserInfo", userInfo);
		response.getWriter().print(session.getId());
	}
}
