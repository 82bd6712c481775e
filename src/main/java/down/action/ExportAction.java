/*
 * Serves the export and download endpoints: permission check, export submission, file download,
 * cancel, delete and status polling. Submission collects data from the request arguments or the
 * session. It picks a node through ExportContext, attaches column formatting from
 * CollectFieldFormatterModel and hands the enriched args map to ExportModel. Later calls identify
 * a task by the id stored in X_DOWNLOAD_HISTORY. Each state change or download also writes an
 * operation log through ExportModel.insertLogSql.
 */
package down.action;

import cn.com.easy.annotation.Action;
import cn.com.easy.annotation.Controller;
import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.SqlRunner;
import cn.com.easy.web.taglib.function.Functions;

import down.util.Constants;
import down.util.DownLoad;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Controller
public class ExportAction {
	/**
	 * Shared by every query and model call here; it is not assigned anywhere in this class.
	 */
	private SqlRunner runner;

	/**
	 * 输出 1 可以下载,0不可以下载
	 */
	@Action(value = "auth2Export")
	public void auth2Export(String menuid, HttpServletRequest request, HttpServletResponse response) {
		// Stays "0" unless the permission query finds a row or the global switch is off.
		String flag = "0"; // 0:没有导出功能   1：有导出功能
		// 查询全局的开关AuthExport
		String isOpen = String.valueOf(request.getSession().getServletContext().getAttribute("AuthExport"));
		// 如果开关的值为Ture，验证权限
		if(isOpen!=null && isOpen.equals("true")){
			// 获取uid
			String uid = String.valueOf(request.getSession().getAttribute("USER_ID"));
			// 判断菜单权限中是否存在导出功能
			if(uid !=null && !uid.equals("")){
				// 转义单引号，防止拼接SQL时被注入
				String safeUid = uid.replace("'", "''");
				String safeMenuid = String.valueOf(menuid).replace("'", "''");
				// 根据用户id，查询用户及用户角色的菜单权限中是否存在导出权限
				String sql = "select distinct ID FROM "+
						"(select id from"+
						"(select b.MENU_ID ID from E_USER_PERMISSION b "+
						"where b.USER_ID = '"+ safeUid +"' and b.AUTH_EXPORT=1 and b.MENU_ID='"+ safeMenuid +"' "+
						"union all "+
						"select c.MENU_ID from E_ROLE_PERMISSION c "+
						"where c.ROLE_CODE in (select ROLE_CODE from E_USER_ROLE where USER_ID = '"+ safeUid +"') "+
						"and c.AUTH_EXPORT=1 and c.MENU_ID='"+ safeMenuid +"') s ) x";
				try {
					// A non-null map means a matching user or role grant exists for this menu; a
					// query failure leaves the flag at "0".
					Map code = runner.queryForMap(sql);
					if(code!=null){
						flag="1";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			// With the switch absent or not exactly "true", export is allowed for everyone.
			flag = "1";
		}
		try {
			response.getWriter().print(flag);
			response.getWriter().flush();
			// The body is the single character "0" or "1".
			response.getWriter().close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * 客户端导出方法
	 *
	 * 导出Excel时，按系统标识sysFlag获取FieldFormatterServiceInf的实现，对数字列进行格式化
	 */
	@Action(value = "downExportAll")
	public void downExportAll(final Map args, HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;

		try {
			response.setHeader("Charset", "UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();
			ExportModel model = new ExportModel();
			String dataType = "1"; // 1为首页大画面   2为首页多表格导出（暂时包括地图）
			String jsonData = String.valueOf(args.get("jsonData")); // 要导出的数据对应在http中的json数据  或者后台map的json
																	// 如果有json则按照json的导出
			String down_c_talbe_sql = String.valueOf(request.getSession().getAttribute("down_c_talbe_sql"));	//多表格分页导出选择数据库
			// A missing session list becomes an empty list, and an empty list is then treated as
			// null, so only a non-empty list is used below.
			List<Map> down_c_talbe_list = request.getSession().getAttribute("down_c_talbe_list")==null?new ArrayList<Map>():(List<Map>)request.getSession().getAttribute("down_c_talbe_list");	//多表格分页导出保存后台数据
			if(null!=down_c_talbe_list&&down_c_talbe_list.size()==0){
				down_c_talbe_list=null;
			}
			// Client-supplied JSON wins over the session list; "null" is rejected because
			// String.valueOf renders a missing argument that way.
			if(null!=jsonData&&!"".equals(jsonData)&&!"null".equals(jsonData)){
				dataType = "2";	//前台已经保存有数据，如地图
			}else if(null!=down_c_talbe_list&&!"".equals(down_c_talbe_list)&&!"null".equals(down_c_talbe_list)){//如果前台json不存在，后台map不为空  则拼接导出
				dataType = "2";
				jsonData = Functions.java2json(down_c_talbe_list);
				// The session list is cleared after serializing, so it feeds one export only.
				request.getSession().setAttribute("down_c_talbe_list", null);
			}
			String dataSourceName = String.valueOf(request.getSession().getAttribute("down_c_talbe_db"));	//下载数据库id，wisdom和prism分别设置
			Map markInfo = model.getMarkInfo(request);	//下载数据来源进行定义
			String userId = ((Map) EasyContext.getContext().getRequest()
					.getSession().getAttribute("UserInfo")).get("USER_ID") + "";
			String systemFlag = String.valueOf(request.getSession()
					.getServletContext().getAttribute("SysTitle")); // 系统区分标记
			Map parameters = model.getParames(request);
			String uuid = String.valueOf(UUID.randomUUID()).replaceAll("-", "");
			String DownServerId = String.valueOf(EasyContext.getContext()
					.getServletcontext().getAttribute("DownServerId"));
			// 根据不同数据库pageBlockSql类型，自定义获取多节点导出的节点id
			args.put("_runner", runner);
			args.put("DownServerId", DownServerId);
			// 根据系統的weightTable
			String weightTable = String.valueOf(EasyContext.getContext()
					.getServletcontext().getAttribute("weight"));
			// An unset "weight" context attribute falls back to the component name "weightTable".
			if(weightTable.trim().equals("") || weightTable.toLowerCase().trim().equals("null"))
				weightTable = "weightTable";
			ExportContext context = new ExportContext(weightTable);
			// 返回节点id
			String serverId = context.exec(args);
			args.put("dataType", dataType);
			args.put("downSql", down_c_talbe_sql);
			args.put("downDb", dataSourceName);
			args.put("jsonData", jsonData);
			args.put("markInfo", markInfo);
			args.put("userId", userId);
			args.put("systemFlag", systemFlag);
			args.put("parameters", parameters);
			args.put("uuid", uuid);
			args.put("serverId", serverId);

			String sysFlag = String.valueOf(args.get("sysFlag"));

			// The result may be null when sysFlag has no formatter, and it is stored as null in
			// that case.
			Map<String, Object> fieldFormatterMap = CollectFieldFormatterModel
					.getFieldFormatterMap(sysFlag, args);

			args.put("fieldFormatterMap", fieldFormatterMap);

			// The JSON string returned here is written as the whole response; on any exception the
			// response is closed with no body.
			String jsonStr = model.initMainModel(args,runner);

			out.print(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 下载方法
	 */
	@Action(value = "downFile")
	public void downFile(Map<String, String> args, HttpServletRequest request, HttpServletResponse response) {

		try {
			String id = String.valueOf(args.get("id"));
			StringBuffer sql = new StringBuffer();
			// Single quotes in the id are doubled so the value stays one SQL string literal.
			sql.append("select file_name as \"FILE_NAME\",file_path as \"FILE_PATH\" ,server_id as \"SERVER_ID\" from X_DOWNLOAD_HISTORY where ID = '" + id.replace("'", "''") + "' ");
			Map<String,String> map = runner.queryForMap(sql.toString());
			String fileName = map.get("FILE_NAME");
			String filePath = map.get("FILE_PATH");
			String serverId = map.get("SERVER_ID");
			File file = new File(filePath);
			// 判断文件是否存在
			if (!file.exists()) {
				System.err.println("要下载的文件不在在，文件路径为:" + filePath + "，id为:" + id);
				response.getWriter().write("<script>alert('File is not existed!');history.back(-1);</script>");
				return;
			}
			ExportModel model = new ExportModel();
			args.put("serverId", serverId);
			args.put("fileName", fileName);
			args.put("filePath", filePath);
			args.put("userId", args.get("userId"));
			// Operation codes used in this class: "0" delete, "1" cancel, "2" download.
			args.put("operType", "2");
			// The download is logged before the file is streamed, so it is recorded even if
			// streaming fails.
			model.insertLogSql(args,runner);
			//set cookie
			// 只用服务器自己的会话id，不接受请求参数传入的id
			String sessionId = request.getSession().getId();
			System.err.println("--------------sessionId:"+(sessionId != null ? "******" : null));
			Cookie[] cookies = request.getCookies();
			if(null!=cookies){
				for (Cookie cookie : cookies) {
					if(cookie.getName().equals("JSESSIONID")){
						cookie.setValue(null);
					    cookie.setMaxAge(0);//立即销毁cookie
					    cookie.setPath("/");
						break;
					}
				}
				// A JSESSIONID cookie with the current session id, path "/" and a 1800-second
				// lifetime is sent only when the request carried cookies.
				Cookie cookie = new Cookie("JSESSIONID",sessionId);
				cookie.setMaxAge(1800);
				cookie.setPath("/");
				response.addCookie(cookie);
			}else{
				System.out.println("没有cookie==============");
			}
			DownLoad down = new DownLoad();
			down.downloadFile(request, response, filePath, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消下载动作
	 */
	@Action(value = "cancelExport")
	public void cancelExport(Map<String, String> args, HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		int flg = 0;
		try {
			response.setHeader("Charset", "UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();
			String userId = ((Map) EasyContext.getContext().getRequest().getSession().getAttribute("UserInfo")).get("USER_ID") + "";
			ExportModel model = new ExportModel();
			args.put("state", Constants.DOWN_STATUS.CANCELING.getValue());
			// The returned number, such as the count of rows updated, is printed as the response,
			// and 0 is printed if nothing ran.
			flg = model.updTableState(args,runner);
			args.put("operType", "1");
			args.put("userId", userId);
			model.insertLogSql(args,runner);
			out.print(flg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 删除下载动作
	 */
	@Action(value = "deleteExport")
	public void deleteExport(Map<String, String> args, HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		ExportModel model = new ExportModel();
		int flg = 0;
		try {
			response.setHeader("Charset", "UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();
			// The user id comes from the session's UserInfo map, so a request without it fails
			// with an exception and prints nothing.
			String userId = ((Map) EasyContext.getContext().getRequest().getSession().getAttribute("UserInfo")).get("USER_ID") + "";
			args.put("userId", userId);
			args.put("state", Constants.DOWN_STATUS.DELING.getValue());
			flg = model.updTableState(args, runner);
			args.put("operType", "0");
			model.insertLogSql(args, runner);
			out.print(flg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 获取下载状态
	 */
	@Action(value = "getDownStatus")
	public void getDownStatus( HttpServletRequest request,HttpServletResponse response,String id) {
		PrintWriter out = null;
		Map<String,String> resMap = new HashMap<String, String>();
		try {
			response.setHeader("Charset", "UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();
			String sql = "select e.state as \"STATE\" from x_download_history e where e.id='"+String.valueOf(id).replace("'", "''")+"'";
			Map<String,String> map = runner.queryForMap(sql);
			String status_id = null;
			// An unknown id leaves status_id null, and the JSON then carries a null status.
			if(null !=map)
				status_id = map.get("STATE");
			String seesionId = request.getSession().getId();
			resMap.put("status_id", status_id);
			// The current session id is returned alongside the state, under the key "seesionId".
			resMap.put("seesionId", seesionId);
			String jsonStr = Functions.java2json(resMap);
			out.print(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.print("获取下载状态时出错！");
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
