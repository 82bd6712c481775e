/*
 * Loads a workbook, adds one PNG to it and places that picture on every sheet, then writes the
 * workbook back over the same file.
 */
package down.watermark;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
* Description: excel 水印处理
*/
public class ExcelUtil {

	/**
	 * 在 excel(.xlsx/.xls)的每一页插入图片，保存到原文件
	 * @param excelPath excel文件路径
	 * @param pngPath 图片路径
	 * */
	public void modifyExcelImage(String excelPath, String pngPath) throws Exception {
		Workbook workbook = null;
		// The input stream is closed before writing, since the output stream reopens and truncates
		// the same path.
		try (FileInputStream fis = new FileInputStream(excelPath)) {
			workbook = WorkbookFactory.create(fis);
		}
		// The picture bytes are stored once; every sheet's drawing refers to this one index.
		int pictureIndex = workbook.addPicture(Files.readAllBytes(Paths.get(pngPath)), Workbook.PICTURE_TYPE_PNG);
		for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
			Sheet sheet = workbook.getSheetAt(s);
			Drawing<?> drawing = sheet.createDrawingPatriarch();
			ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
			// A two-cell anchor from column 0, row 0 to column 6, row 15 stretches the picture
			// over that cell range rather than drawing it at its pixel size.
			anchor.setCol1(0);
			anchor.setRow1(0);
			anchor.setCol2(6);
			anchor.setRow2(15);
			drawing.createPicture(anchor, pictureIndex);
		}
		try (FileOutputStream out = new FileOutputStream(excelPath)) {
			workbook.write(out);
		}
		workbook.close();
	}
}
