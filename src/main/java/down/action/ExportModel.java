/*
 * Creates and tracks background export tasks. initMainModel stores the caller's argument map and
 * runner in fields, derives a task weight from the file type and row count, then writes one
 * waiting row to X_DOWNLOAD_LIST and one to X_DOWNLOAD_HISTORY in a single transaction. It returns
 * the task id, server id and user id as JSON. The other public methods stand on their own: they
 * read watermark settings and request parameters from the servlet context and session, delete or
 * update task records, and write an access-log row. The private weight and insert steps read the
 * info and runner fields, so they work only after initMainModel has set them.
 */
package down.action;

import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.EasyDataSource;
import cn.com.easy.core.sql.SqlRunner;
import cn.com.easy.web.taglib.function.Functions;

import down.util.Constants;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 导出公共方法
 */
public class ExportModel{
    /**
     * Argument map of the current task. weightCalculation adds weigth and may rewrite dataType,
     * and insetSql serialises the whole map afterwards, so those additions also end up in PARAMS.
     */
    private Map info;
    private SqlRunner runner;
    /**
     * Rows per weight unit for each file type. A 1000-row task weighs 1000 / 200 = 5 as xlsx and
     * 1000 / 50 = 20 as pdf; excel, csv and txt share 100.
     */
    private static final int xlsx = 200;
    private static final int excel = 100;
    private static final int csv  = 100;
    private static final int txt  = 100;
    private static final int pdf  = 50;
    /**
     * Fixed weight for image/jpeg exports, which carry no row count.
     */
    private static final int chart = 1;

    /**
     * The order is required: weigth must be in info before insetSql serialises it and binds TASKS.
     * uuid and serverId must already be in _args, because nothing here sets them. If the insert
     * fails, insetSql throws and no JSON is returned.
     */
    public String initMainModel(Map _args,SqlRunner _runner){
        this.info = _args;
        this.runner = _runner;
        this.weightCalculation();
        this.insetSql();
        
        Map<String,Object> resMap = new HashMap<String,Object>();
        resMap.put("id", info.get("uuid"));
        resMap.put("serverId",info.get("serverId"));
        resMap.put("userId",info.get("userId"));
        String jsonStr = Functions.java2json(resMap);
        return jsonStr;
    }

    /**
     * 获取水印参数
     * @param request
     * @return
     */
    public Map<String , String> getMarkInfo(HttpServletRequest request){
        // This local map shadows the info field. It stays empty unless the flag is exactly "true".
        Map<String,String> info = new HashMap<>();
        // String.valueOf turns a missing attribute into the text "null", which is why the fallback
        // compares against it. PdfWaterMark is read only when WaterMarkFlag is absent.
        String flag = String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkFlag"));
        if(flag.toLowerCase().trim().equals("null")){
            flag = String.valueOf(request.getSession().getServletContext().getAttribute("PdfWaterMark"));
        }
        // The check is case-sensitive: "TRUE" yields an empty map, so the row limits and the
        // protect password are not returned either.
        if(flag.equals("true")){
            String text = "";
            String textColumnStr = String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkText"));
            // WaterMarkText is a semicolon-separated token list, and each token adds its value
            // plus a space. "login_id;DATETIME" gives the LOGIN_ID session value, a space, the
            // current time and a trailing space. Any other token is read as a session attribute
            // name and becomes "null" when that attribute is absent.
            for(String tempColumnText : textColumnStr.split(";")){
                if(tempColumnText.equals("login_id")){
                    text += String.valueOf(request.getSession().getAttribute("LOGIN_ID"));
                } else if(tempColumnText.equals("user_name")){
                    text += String.valueOf(request.getSession().getAttribute("USER_NAME"));
                } else if(tempColumnText.equals("DATETIME")){
                    text += new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                } else {
                    text += String.valueOf(request.getSession().getAttribute(tempColumnText));
                }
                text += " ";
            }
            // Missing context attributes are stored as the text "null", not left out of the map.
            info.put("MaxExcelRow", String.valueOf(request.getSession().getServletContext().getAttribute("MaxExcelRow")));
            info.put("MaxPdfRow", String.valueOf(request.getSession().getServletContext().getAttribute("MaxPdfRow")));
            info.put("WaterMarkFlag", flag);
            info.put("WaterMarkText", text);
            info.put("WaterMarkPosition", String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkPosition")));
            info.put("WaterMarkColor", String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkColor")));
            info.put("WaterMarkFontSize", String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkFontSize")));
            info.put("WaterMarkRotate", String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkRotate")));
            info.put("WaterMarkOpacit", String.valueOf(request.getSession().getServletContext().getAttribute("WaterMarkOpacit")));
            info.put("waterMarkSpacing", String.valueOf(request.getSession().getServletContext().getAttribute("waterMarkSpacing")));
            info.put("excelProtectPassword", String.valueOf(request.getSession().getServletContext().getAttribute("excelProtectPassword")));
        }
        return info;
    }

    /**
     *  获取请求参数
     * @param request
     * @return
     */
    public Map<String , String> getParames(HttpServletRequest request){
        // The request's map is copied before it is read. When a parameter has several values, each
        // put overwrites the previous one, so the last value wins.
        Map<String , String[]> parametersMap = new HashMap<>(request.getParameterMap());
        Map<String , String> parameters = new HashMap<>();
        for(String key : parametersMap.keySet()){
            for(String str : parametersMap.get(key)){
                // Values that are blank, or "null" or "undefined" in any case, are stored as an
                // empty string.
                if(String.valueOf(str).trim().equals("") || String.valueOf(str).toLowerCase().trim().equals("null") || String.valueOf(str).toLowerCase().trim().equals("undefined")){
                    str = "";
                }
                parameters.put(key,str);
            }
        }
        // A session is created if the request has none, so the UserInfo lookup below never gets a
        // null session.
        HttpSession session = request.getSession(true);
        // A missing UserInfo is treated as an empty map, which adds nothing.
        Map<String, Object> userInfoMap = session.getAttribute("UserInfo")==null?null:(Map) session.getAttribute("UserInfo");
        if(userInfoMap == null){
            userInfoMap = new HashMap<>();
        }
        // Each UserInfo value fills in a parameter that is missing or empty. It is also exposed
        // under two prefixed keys. For example, key ORG with no request value sets ORG,
        // session.UserInfo.ORG and UserInfo.ORG all to the session value.
        for(String key : userInfoMap.keySet()){
            if(String.valueOf(parameters.get(key)).trim().equals("") || String.valueOf(parameters.get(key)).toLowerCase().trim().equals("null")){
                parameters.put(key,String.valueOf(userInfoMap.get(key)));
            }
            parameters.put("session.UserInfo."+key,String.valueOf(userInfoMap.get(key)));
            parameters.put("UserInfo."+key,String.valueOf(userInfoMap.get(key)));
        }
        return parameters;
    }
    

    /**
     * 分配服务器
     */
    private void queryWeightTable(){
        StringBuffer sql = new StringBuffer();
        // Sums x_download_list tasks per cluster server, counting servers with no rows as 0, sorts
        // ascending, and keeps one row through Oracle's ROWNUM.
        sql.append("select id,tasks from (");
        sql.append("select a.id, case when sum(b.tasks) >0 then sum(b.tasks) else 0 end tasks ");
        sql.append("from x_download_cluster a ");
        sql.append("left join x_download_list b on a.id = b.server_id ");
        sql.append("group by a.id  ");
        sql.append("order by tasks asc) s where  rownum = 1 ");
        try {
            // Any failure is printed and leaves serverId unset in info.
            Map map = runner.queryForMap(sql.toString());
            String serverId = String.valueOf(map.get("ID"));
            serverId = String.valueOf(EasyContext.getContext().getServletcontext().getAttribute("DownServerId"));
            info.put("serverId", serverId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 权重计算
     */
    private void weightCalculation(){
        // Both values go through String.valueOf, so absent keys compare as the text "null".
        String fileType = String.valueOf(info.get("fileType"));
        String dataType = String.valueOf(info.get("dataType"));
        int size = 0,weigth = 0;
        if(!("image/jpeg".equals(fileType))){
            // With dataType "1" the caller supplies totalSize. Integer.valueOf throws
            // NumberFormatException when it is missing or not numeric, and that exception leaves
            // initMainModel before anything is inserted.
            if("1".equals(dataType)){
                String totalSize = String.valueOf(info.get("totalSize"));
                size = Integer.valueOf(totalSize);
            }else{
                // Any other dataType counts the elements of the jsonData list. Missing or empty
                // JSON leaves size at 0.
                String json = String.valueOf(info.get("jsonData"));
                if(null != json && !"".equals(json) && !"null".equals(json)){
                    List list = (List)Functions.json2java(String.valueOf(info.get("jsonData")));
                    size = list.size();
                }
            }
        }else{
            // image/jpeg forces dataType to "2" and keeps size 0. Its weight comes from chart
            // instead.
            info.put("dataType", "2");
        }
        // File types not listed here keep weight 0, which the floor below raises to 1.
        if("xlsx".equals(fileType)){
            weigth = size / xlsx;
        }else if("excel".equals(fileType)){
            weigth = size / excel;
        }else if("csv".equals(fileType)){
            weigth = size / csv;
        }else if("txt".equals(fileType)){
            weigth = size / txt;
        }else if("pdf".equals(fileType)){
            weigth = size / pdf;
        }else if("image/jpeg".equals(fileType)){
            weigth = chart;
        }
        // Integer division rounds down, and any result under 1 becomes 1. For example, 150 xlsx
        // rows give 0 and are stored as 1, while 450 rows give 2.
        if(weigth <= 1){
            weigth = 1;
        }
        info.put("weigth",weigth);
    }
    
    /**
     * 删除记录和文件
     */
    public String delFileAndTable(Map<String,String> args,SqlRunner _runner){
        // Returns "1" on success and "0" if anything throws. The file is removed only after both
        // deletes succeed, and a failed File.delete still returns "1".
        String flg = "1";
        String id = args.get("id");
        String path = args.get("filePath");
        StringBuffer sql = new StringBuffer();
        try {
            // The id is quoted through escapeSql before it is concatenated into the literal.
            sql.append("delete from x_download_history where id = '"+escapeSql(id)+"' ");
            _runner.executet(sql.toString());
            
            sql = new StringBuffer();
            sql.append("delete from x_download_list where id = '"+escapeSql(id)+"' ");
            _runner.executet(sql.toString());
            
            // A missing filePath makes new File throw NullPointerException after both rows are
            // already deleted. The catch then turns the result into "0".
            File tempFile = new File(path);
            if(tempFile!=null && tempFile.isFile() && tempFile.exists()){
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            flg = "0";
        }
        return flg;
        
    }

    /**
     * 保存后台任务表
     */
    private void insetSql(){
        // 数据库连接
        Connection conn = null;
        // Both inserts share one connection with auto-commit off, so the list row and the history
        // row are committed or rolled back together.
        PreparedStatement pstmt = null;
        StringBuffer listSql = new StringBuffer();
        StringBuffer historySql = new StringBuffer();
        // 获取当前系统时间
        String dataTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // 获取传入的导出参数
        String params = Functions.java2json(info);
        // Two readers over identical JSON are built because each StringReader is consumed when its
        // statement executes.
        StringReader reader = new StringReader(params);
        String paramsh = Functions.java2json(info);
        StringReader readerh = new StringReader(paramsh);

        // 获取当前导出所在业务系统标识
        String systemFlag = String.valueOf(info.get("systemFlag"));
        Map map = new HashMap<>();
        map.put("systemFlag",systemFlag);
        // EXTCOL holds a JSON object whose only key is systemFlag.
        String extcol = Functions.java2json(map);
        
        // 操作服务器硬盘上正在下载的表
        listSql.append("insert into X_DOWNLOAD_LIST(");
        listSql.append("ID,SERVER_ID,PARAMS,DATA_TYPE,FILE_NAME,FILE_PATH,FILE_TYPE,");
        listSql.append("TASKS,DOWN_TYPE,TIMING,DOWN_PARAM,STATE,USER_ID,CREATE_TIME,EXTCOL)");
        listSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // 保存数据库记录下载过的表
        historySql.append("insert into X_DOWNLOAD_HISTORY(");
        historySql.append("ID,SERVER_ID,PARAMS,DATA_TYPE,FILE_NAME,FILE_PATH,FILE_TYPE,");
        historySql.append("TASKS,DOWN_TYPE,TIMING,DOWN_PARAM,STATE,USER_ID,CREATE_TIME,FINISH_TIME,EXTCOL)");
        historySql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    
        try {
            EasyDataSource datasource = EasyContext.getContext().getDataSource();
            conn = datasource.getConnection();
            conn.setAutoCommit(false);
            System.out.println("uuid===="+info.get("uuid"));
            String timing = "";
            // A timing that is missing, empty or the text "null" is stored as an empty string.
            if("".equals(info.get("timing")) || "null".equals(info.get("timing")) || null == info.get("timing")) {
                timing = "";
            }else{
                timing = String.valueOf(info.get("timing"));
            }
            pstmt = conn.prepareStatement(listSql.toString());
            pstmt.setString(1, String.valueOf(info.get("uuid")));
            pstmt.setString(2, String.valueOf(info.get("serverId")));
            // PARAMS is streamed as characters, with the JSON string's char count as the length.
            pstmt.setCharacterStream(3, reader, params.length());
            pstmt.setString(4, String.valueOf(info.get("dataType")));
            pstmt.setString(5, String.valueOf(info.get("fileName")));
            // FILE_PATH starts empty in both tables.
            pstmt.setString(6, "");
            pstmt.setString(7, String.valueOf(info.get("fileType")));
            // The weight is read back through its text form and bound as an int for TASKS.
            pstmt.setInt(8, Integer.valueOf(info.get("weigth")+""));
            pstmt.setString(9, String.valueOf(info.get("downtype")));
            pstmt.setString(10,timing);
            pstmt.setString(11, String.valueOf(info.get("downParams")));
            // Both tables start the task in the WAITING state from Constants.
            pstmt.setString(12, Constants.DOWN_STATUS.WAITING.getValue());
            pstmt.setString(13, String.valueOf(info.get("userId")));
            pstmt.setString(14, dataTime);
            pstmt.setString(15, extcol);
            pstmt.executeUpdate();
            
            pstmt = conn.prepareStatement(historySql.toString());
            pstmt.setString(1, String.valueOf(info.get("uuid")));
            pstmt.setString(2, String.valueOf(info.get("serverId")));
            pstmt.setCharacterStream(3, readerh, paramsh.length());
            pstmt.setString(4, String.valueOf(info.get("dataType")));
            pstmt.setString(5, String.valueOf(info.get("fileName")));
            pstmt.setString(6, "");
            pstmt.setString(7, String.valueOf(info.get("fileType")));
            pstmt.setInt(8, Integer.valueOf(info.get("weigth")+""));
            pstmt.setString(9, String.valueOf(info.get("downtype")));
            pstmt.setString(10, timing);
            pstmt.setString(11, String.valueOf(info.get("downParams")));
            pstmt.setString(12, Constants.DOWN_STATUS.WAITING.getValue());
            pstmt.setString(13, String.valueOf(info.get("userId")));
            pstmt.setString(14, dataTime);
            // FINISH_TIME is empty, since the task has not run yet.
            pstmt.setString(15, "");
            pstmt.setString(16, extcol);
            pstmt.executeUpdate();
            
            conn.commit();
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            System.out.println("保存 X_DOWNLOAD_LIST 与 X_DOWNLOAD_HISTORY 表出错！");
            // The exception is rethrown unchecked, so initMainModel returns no task id for an
            // unsaved task.
            throw new RuntimeException(e);// 没有保存的任务不返回任务id
        } finally{
            // Closing happens whether the insert succeeds or fails. Close errors are only printed.
            try {
                if(pstmt != null){
                    pstmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                System.out.println("关闭数据库链接出错！");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 保存后修改状态
     * @param args
     * @param _runner
     * @return
     */
    public int updTableState(Map<String,String> args,SqlRunner _runner){
        // Returns what executet returns, or 0 when it throws. Only x_download_history gets the new
        // state; x_download_list is not touched.
        int res = 0;
        String state = args.get("state");
        String id = args.get("id");
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("update x_download_history set state='"+escapeSql(state)+"' where id = '"+escapeSql(id)+"' ");
            res = _runner.executet(sql.toString());
        } catch (Exception e) {
            res = 0;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 记录访问日志sql
     * @param args
     * @param _runner
     */
    public void insertLogSql(Map<String,String> args,SqlRunner _runner){
        // Looks up the server's addresses by serverId, then inserts one log row. Every error is
        // printed, not rethrown, so the caller never learns that logging failed.
        String serverId = args.get("serverId");
        try {
            StringBuffer sql = new StringBuffer();
            // The quoted aliases fix the map keys as IP, IP2, PORT and APP_NAME, which the reads
            // below rely on.
            sql.append("select ip as \"IP\", ip2 as \"IP2\", port as \"PORT\", app_name as \"APP_NAME\" from x_download_cluster where id = '"+escapeSql(serverId)+"'");
            System.out.println("querySql===="+sql.toString());
            Map map = _runner.queryForMap(sql.toString());
            System.out.println("map===="+map);
            // A random UUID with its hyphens removed gives a 32-character hex id.
            String uuid = String.valueOf(UUID.randomUUID()).replaceAll("-", "");
            String ip = String.valueOf(map.get("IP"));
            String ip2 = String.valueOf(map.get("IP2"));
            String port = String.valueOf(map.get("PORT"));
            String appName = String.valueOf(map.get("APP_NAME"));
            String userId = args.get("userId");
            String fileName = args.get("fileName");
            String filePath = args.get("filePath");
            // Each logged access counts as a frequency of 1.
            String frequency = "1";
            String operationType = args.get("operType");
            String createTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            
            sql = new StringBuffer();
            sql.append("insert into X_DOWNLOAD_LOG(ID,SERVER_ID,IP,IP2,PORT,APP_NAME,USER_ID,FILE_NAME,FILE_PATH,FREQUENCY,OPERATION_TYPE,CREATE_TIME)");
            sql.append("values(");
            sql.append("'"+uuid+"','"+escapeSql(serverId)+"','"+escapeSql(ip)+"','"+escapeSql(ip2)+"','"+escapeSql(port)+"','"+escapeSql(appName)+"','"+escapeSql(userId)+"','"+escapeSql(fileName)+"','"+escapeSql(filePath)+"' ");
            sql.append(",'"+frequency+"','"+escapeSql(operationType)+"','"+createTime+"') ");
            _runner.executet(sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 转义单引号，防止SQL注入
     */
    private static String escapeSql(String value){
        // Doubles each single quote so a value can sit inside a quoted SQL literal: O'Brien
        // becomes O''Brien. null stays null, and concatenating it produces the literal 'null'.
        return value == null ? null : value.replace("'", "''");
    }
}
