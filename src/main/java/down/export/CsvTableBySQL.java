/*
 * Writes CSV output to downPath plus uuid, underscore, num and ".csv".
 */
package down.export;

public class CsvTableBySQL extends ExcelPdfCsvTxt implements Strategy{

	@Override
	protected String getExeFilePath() {
		return args.getDownPath() + args.getUuid() + "_" + num + ".csv";
	}
}
