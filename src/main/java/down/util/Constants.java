package down.util;

/**
 * 下载中心常量
 */
public class Constants {

	/**
	 * 下载任务状态
	 */
	public enum DOWN_STATUS {
		WAITING("0"), // 等待
		INQUEUE("5"), // 已压入队列
		GENERATING("10"), // 生成文件中
		DONE("25"), // 完成
		ERROR("30"), // 出错
		CANCEL("35"), // 已取消
		CANCELING("36"), // 取消中
		DELING("37"); // 删除中

		private final String value;

		DOWN_STATUS(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * 下载类型
	 */
	public enum DOWN_TYPE {
		TIMELY("1"), // 即时下载
		TIMING("2"); // 定时下载(TIMING 为 yyyyMMddHHmm)

		private final String value;

		DOWN_TYPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
