/*
 * Records a download task's file path and state in X_DOWNLOAD_LIST and X_DOWNLOAD_HISTORY. Each
 * method joins semicolon-separated SQL statements and sends them in one executet call. One shared
 * instance exists, and getInstance overwrites its runner on every call, so a method uses whichever
 * runner was passed last. Failures print a stack trace and return false.
 */
package down.log;

import cn.com.easy.core.sql.SqlRunner;

import down.util.Constants;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownFileLog {

	private static DownFileLog downLog = new DownFileLog();

	private DownFileLog() {

	}

	/**
	 * Callers in different threads share the runner field, so the runner used is the most recent
	 * one set.
	 */
	public static DownFileLog getInstance(SqlRunner runner) {
		downLog.runner = runner;
		return downLog;
	}

	private SqlRunner runner = null;

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Doubling quotes keeps values inside the SQL literal: "O'Brien" becomes "O''Brien". A
		// null value is returned as null and concatenates as the text null.
		return value.replace("'", "''");
	}

	/**
	 * 功能：记录文件路径
	 */
	public boolean updateFilePath(String uuid, String filePath) {
		boolean resultFlag = true;
		try {
			StringBuilder strBuil = new StringBuilder();
			strBuil.append(
					"UPDATE X_DOWNLOAD_LIST SET FILE_PATH='" + escapeSql(filePath) + "' WHERE ID='" + escapeSql(uuid) + "';");
			strBuil.append(
					"UPDATE X_DOWNLOAD_HISTORY SET FILE_PATH='" + escapeSql(filePath) + "' WHERE ID='" + escapeSql(uuid) + "';");
			runner.executet(strBuil.toString());

		} catch (SQLException e) {
			resultFlag = false;
			e.printStackTrace();
		}
		return resultFlag;
	}

	public boolean updateState(String uuid, String state) {
		boolean resultFlag = true;
		try {
			StringBuilder strBuil = new StringBuilder();
			strBuil.append(
					"UPDATE X_DOWNLOAD_LIST SET STATE='" + escapeSql(state) + "' WHERE ID='" + escapeSql(uuid) + "';");
			strBuil.append(
					"UPDATE X_DOWNLOAD_HISTORY SET STATE='" + escapeSql(state) + "' WHERE ID='" + escapeSql(uuid) + "';");

			// String.valueOf turns a null state into "null", so the comparison cannot throw. Each
			// terminal state (DONE, ERROR or CANCEL) also deletes the list row and stamps a
			// 14-digit yyyyMMddHHmmss FINISH_TIME in history.
			if (Constants.DOWN_STATUS.DONE.getValue().equals(String.valueOf(state).trim())
					|| (Constants.DOWN_STATUS.ERROR.getValue().equals(String.valueOf(state).trim()))
					|| (Constants.DOWN_STATUS.CANCEL.getValue().equals(String.valueOf(state).trim()))) {

				strBuil.append("DELETE FROM X_DOWNLOAD_LIST  WHERE ID='" + escapeSql(uuid) + "';");
				// 完成时间
				strBuil.append("UPDATE X_DOWNLOAD_HISTORY SET FINISH_TIME='"
						+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "' WHERE ID='" + escapeSql(uuid) + "';");

			}

			runner.executet(strBuil.toString());
		} catch (SQLException e) {
			resultFlag = false;
			e.printStackTrace();
		}

		return resultFlag;
	}
}
