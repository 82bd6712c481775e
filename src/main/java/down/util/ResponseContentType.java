/*
 * Maps a file name's extension, case-insensitively, to the MIME type sent with the download.
 * Unknown extensions fall back to application/octet-stream.
 */
package down.util;

/**
 * Description: 按文件后缀取下载的 ContentType
 */
public class ResponseContentType {

	public static String getContentType(String fileName) {
		// With no dot, lastIndexOf gives -1, so the whole name becomes the suffix; "report.XLSX"
		// yields "xlsx".
		String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		if ("xlsx".equals(suffix)) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if ("xls".equals(suffix)) {
			return "application/vnd.ms-excel";
		} else if ("csv".equals(suffix)) {
			return "text/csv";
		} else if ("txt".equals(suffix)) {
			return "text/plain";
		} else if ("zip".equals(suffix)) {
			return "application/zip";
		} else if ("pdf".equals(suffix)) {
			return "application/pdf";
		} else if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
			return "image/jpeg";
		} else if ("png".equals(suffix)) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
