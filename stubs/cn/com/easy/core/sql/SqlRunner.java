package cn.com.easy.core.sql;

import cn.com.easy.core.EasyContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替身(stub)：Easy 框架的 SQL 执行类，在默认数据源上执行，数据源用时才取。
 */
public class SqlRunner {

	/**
	 * 第一行，键为列标签；没有数据时为 null
	 */
	public Map queryForMap(String sql) throws SQLException {
		List list = queryForMapList(sql);
		return list.isEmpty() ? null : (Map) list.get(0);
	}

	public List queryForMapList(String sql) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Connection conn = getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int c = 1; c <= metaData.getColumnCount(); c++) {
					row.put(metaData.getColumnLabel(c), rs.getObject(c));
				}
				list.add(row);
			}
		}
		return list;
	}

	/**
	 * 执行以 ; 分隔的每条语句，返回影响的行数之和
	 */
	public int execute(String sql) throws SQLException {
		int count = 0;
		try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
			for (boolean result = st.execute(sql); result || st.getUpdateCount() != -1; result = st.getMoreResults()) {
				if (!result) {
					count += st.getUpdateCount();
				}
			}
		}
		return count;
	}

	public int executet(String sql) throws SQLException {
		return execute(sql);
	}

	/**
	 * 将 #name# 换成 ?，参数值按出现顺序放入 sqlParameters
	 */
	public String parseSqlScript(String sql, Map<String, Object> params, List<Object> sqlParameters) {
		Matcher matcher = Pattern.compile("#([\\w.]+)#").matcher(sql);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			sqlParameters.add(params.get(matcher.group(1)));
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private Connection getConnection() throws SQLException {
		return EasyContext.getContext().getDataSource().getConnection();
	}
}
