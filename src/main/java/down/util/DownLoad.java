/*
 * Streams a file or an input stream to an HTTP response as an attachment. Each downloadFile
 * overload stores the response and input stream in fields and builds the download name.
 * setResponse then writes the content type and Content-Disposition header from those fields, and
 * starDown copies the bytes; setResponse relies on the response field already being set. Errors
 * are printed and swallowed, so callers get no failure signal.
 */
package down.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Description: 下载相关类
 */

public class DownLoad {

    //保存文件的ContentType
    private String contentType = "";
    private String headerValue = "";
    private InputStream inStream = null;
    private HttpServletResponse response = null;

    /**
     * 下载文件方法
     *
     * @param request  servlet请求对象
     * @param response servlet相应对象
     * @param temName  文件名称
     * @param tipName  提示文件名称
     */
    public void downloadFile(HttpServletRequest request,
                             HttpServletResponse response, String temName, String tipName) {
        this.response = response;
        File file = null;
        try {
            file = new File(temName);
            request.setCharacterEncoding("gb2312");
            inStream = new FileInputStream(file);
            // The suffix, dot included, comes from the last "." of the path; a path without a dot
            // makes substring(-1) throw, which is caught below.
            setResponse(tipName + temName.substring(temName.lastIndexOf(".")));
            starDown(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载文件方法
     *
     * @param request  servlet请求对象
     * @param response servlet相应对象
     * @param inStream 文件输入流
     * @param tipName  提示名称
     * @param suffix   可选参数，提示文件后缀名(后缀名没有"." )
     */
    public void downloadFile(HttpServletRequest request, HttpServletResponse response, InputStream inStream, String tipName, String suffix) {
        this.response = response;
        try {
            request.setCharacterEncoding("gb2312");
            this.inStream = inStream;
            setResponse(tipName + "." + suffix);
            starDown(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过输入流下载文件
     * @param request
     * @param response
     * @param inStream
     * @param fileNameWithSuffix 包含后缀的文件名，如："门禁信息.xls"
     */
    public void downloadFile(HttpServletRequest request, HttpServletResponse response, InputStream inStream, String fileNameWithSuffix) {
        this.response = response;
        String tipName = "";
        String suffix = "";
        //分离提示名称和后缀
        if (fileNameWithSuffix.indexOf(".") > 0) {
            tipName = fileNameWithSuffix.substring(0, fileNameWithSuffix.lastIndexOf("."));
            suffix = fileNameWithSuffix.substring(fileNameWithSuffix.lastIndexOf(".") + 1, fileNameWithSuffix.length());
        } else {
            tipName = fileNameWithSuffix;
        }
        downloadFile(request, response,inStream, tipName, suffix);
    }

    private void setResponse(String tipName) throws Exception {
        // The name's GB2312 bytes are reread as ISO-8859-1, one char per byte, so the header
        // carries the raw GB2312 bytes.
        tipName = new String(tipName.getBytes("gb2312"), "ISO8859-1");
        contentType = ResponseContentType.getContentType(tipName);
        headerValue = "attachment;   filename=" + tipName;
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", headerValue);
    }

    private void starDown(HttpServletResponse response) throws Exception {

        ServletOutputStream sos = response.getOutputStream();
        int by = -1;
        // Copies one byte at a time until read returns -1, then closes both streams.
        while ((by = inStream.read()) != -1) {
            sos.write(by);
        }
        inStream.close();
        sos.flush();
        sos.close();
    }

}
