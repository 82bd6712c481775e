/*
 * Wraps a download task's parameter map and exposes one getter per key. The string getters go
 * through String.valueOf, so a missing key reads as the text "null". The runner, parameters and
 * fieldFormatterMap values are cast straight from the map.
 */
package down.export;

import cn.com.easy.core.sql.SqlRunner;

import java.util.Map;

/**
 * 下载任务参数：X_DOWNLOAD_LIST.PARAMS 加上 runner 和 downPath
 */
public class ArgsBean {

	private Map<String, Object> paramMap = null;

	public ArgsBean(Map<String, Object> downFileTaskParamMap) {
		paramMap = downFileTaskParamMap;
	}

	// 与页面一致，没有的参数为 "null"
	private String getString(String key) {
		return String.valueOf(paramMap.get(key));
	}

	public String getUuid() {
		return getString("uuid");
	}

	public String getFileName() {
		return getString("fileName");
	}

	public String getColumns() {
		return getString("columns");
	}

	public String getJsonData() {
		return getString("jsonData");
	}

	public String getDownSql() {
		return getString("downSql");
	}

	// 数据源名称，未设置("null")时为 null，即默认数据源
	public String getDownDb() {
		// Compares with the text "null" because getString never returns a real null, so this is
		// how an absent downDb key is recognised and turned into null.
		return "null".equals(getString("downDb")) ? null : getString("downDb");
	}

	// 查询参数文字(标题行)
	public String getDownParams() {
		return getString("downParams");
	}

	public String getDownPath() {
		return getString("downPath");
	}

	public SqlRunner getRunner() {
		// A value of another type stored under "runner" makes this cast throw ClassCastException.
		return (SqlRunner) paramMap.get("runner");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getParameters() {
		return (Map<String, Object>) paramMap.get("parameters");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getFieldFormatterMap() {
		return (Map<String, Object>) paramMap.get("fieldFormatterMap");
	}
}
