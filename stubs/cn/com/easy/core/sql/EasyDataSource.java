package cn.com.easy.core.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 替身(stub)：Easy 框架的数据源，每次取一个新的 JDBC 连接。
 */
public class EasyDataSource {

	private final String url;
	private final String user;
	private final String password;

	public EasyDataSource(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * 数据库类型，取自 url，如 jdbc:postgresql://... 为 postgresql
	 */
	public String getDataSourceDB() {
		return url.split(":")[1];
	}
}
