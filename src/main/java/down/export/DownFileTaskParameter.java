/*
 * Loads a download task's parameter map by reading the PARAMS column of the X_DOWNLOAD_LIST row
 * with the given ID and parsing its JSON text into a map. PostgreSQL data sources return the
 * column as a string, and others as a Clob that is read in full. A blank value, JSON that does not
 * parse to a map, or a SQL error each yields null.
 */
package down.export;

import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.SqlRunner;
import cn.com.easy.web.taglib.function.Functions;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DownFileTaskParameter {
	
	/**
     * 根据文件下载任务ID获取下载参数
     * @param taskId
     * @param runner
     * @return
     */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> getDownFileTaskParameter(String taskId,SqlRunner runner){
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = EasyContext.getContext().getDataSource().getConnection();
			String dbName = EasyContext.getContext().getDataSource().getDataSourceDB();
			StringBuffer sqlbf = new StringBuffer();
			sqlbf.append(" SELECT PARAMS AS \"PARAMS\" FROM X_DOWNLOAD_LIST ");
			sqlbf.append(" WHERE ID=?");
			st = conn.prepareStatement(sqlbf.toString());
			st.setString(1, taskId);
			rs = st.executeQuery();
			Clob downParamclob = null;
			String downParamclobStr = "";
			// The read style is chosen by whether the data source's DB name contains "postgre" in
			// any case; if several rows match, the last one wins.
			if(dbName.toLowerCase().contains("postgre")){
				while(rs.next()) {
					downParamclobStr = rs.getString("PARAMS");
				}
			}else{
				while(rs.next()) {
					downParamclob = rs.getClob("PARAMS");
				}
				if(null != downParamclob){
					// Clob positions start at 1, so this copies the whole text; the int cast
					// limits it to Integer.MAX_VALUE characters.
					downParamclobStr = downParamclob.getSubString(1, (int)downParamclob.length());
				}
			}
			if(null != downParamclobStr && downParamclobStr.trim().length() > 0){
				// 下载参数JSON
				Map<String,Object> paramMap = (Map<String,Object>) Functions.json2java(downParamclobStr);
				if(null == paramMap){
					System.err.println("下载参数JSON结构错误!");
				}
				return paramMap;
			}else{
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(null != rs){
				try{
					rs.close();
					rs = null;
		        }catch (SQLException e){
		        	e.printStackTrace();
		        }
			}
			if(null != st){
				try{
					st.close();
					st = null;
		        }catch (SQLException e){
		        	e.printStackTrace();
		        }
			}
			if(null != conn){
				try{
					conn.close();
					conn = null;
		        }catch (SQLException e){
		        	e.printStackTrace();
		        }
			}
		}
		return null;
	}
}
