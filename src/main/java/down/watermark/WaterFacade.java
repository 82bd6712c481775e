/*
 * Adds a text watermark to an Excel template: it renders the text into a temporary PNG under the
 * web root, has ExcelUtil insert that image into the workbook, then deletes the PNG, reporting
 * success as true and any exception as false.
 */
package down.watermark;

import java.io.File;
import java.util.UUID;

/**
* Description: 导出excel水印门面类
*/
public class WaterFacade {
	private CreateImage utilImage = new CreateImage();// 生成图片的工具类
	private ExcelUtil utilExcel = new ExcelUtil();// 处理excel的工具类

	/**
	 * 返回excel模板(添加了水印)
     * @param waterMarkStr 水印文字
	 * @param excelTmpl excel模板文件路径
	 * @return true or false 
	 * */
	public boolean getExcelTmpl(String waterMarkStr, String excelTmpl) {
		try {
            String rootPath = getClass().getClassLoader().getResource("/").getPath();
            // Stripping WEB-INF/classes/ turns the classpath root into the web application root.
            rootPath = rootPath.replace("WEB-INF/classes/", "");

            String downloadPath = "pages/download/";//下载路径
            String picFileName = UUID.randomUUID().toString()+".png";// 文件名
            String imaSrc = rootPath + downloadPath + picFileName;
            //生成一个带水印的图片
            utilImage.graphicsGeneration(waterMarkStr, imaSrc, -45);
            // 将excel的每一页插入生成的水印图片
            utilExcel.modifyExcelImage(excelTmpl, imaSrc);
            //删除文件
            File aFile = new File(imaSrc);
            aFile.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}
}
