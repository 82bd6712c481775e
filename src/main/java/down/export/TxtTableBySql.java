/*
 * Builds the .txt output path from the download path, uuid, "_", num.
 */
package down.export;

/*
 * 获取表格的内容，并转换成txt。
 */
public class TxtTableBySql extends ExcelPdfCsvTxt implements Strategy {
	@Override
	protected String getExeFilePath() {
		return args.getDownPath() + args.getUuid() + "_" + num + ".txt";
	}
}
