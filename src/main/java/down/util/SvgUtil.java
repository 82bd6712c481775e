/*
 * Rewrites SVG markup so rgba() colours become a hex colour plus an opacity attribute:
 * parseSvgCode runs getSvgCode once for fill and once for stroke, converting each channel via
 * toHex, then sets any stroke-width of 22 to 1.
 */
package down.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SvgUtil {

	/**
	 * 
	 * 功能：将RGB色彩值转换成HEX十六进制制值 @param r R值 @param g G值 @param b B值
	 * @return 返回10进制色彩值的十六进制制值字符串
	 */
	public static String toHex(int r, int g, int b) {
		return "#" + toBrowserHexValue(r) + toBrowserHexValue(g)
				+ toBrowserHexValue(b);
	}

	/**
	 * 
	 * 功能：将RGB色彩值的十进制制值转换成Brower模式下的十六进制制值 @param number RGB色彩值的其中一个色彩值
	 * @return 当前值的16进制字符串
	 */
	private static String toBrowserHexValue(int number) {
		StringBuilder builder = new StringBuilder(
				Integer.toHexString(number & 0xff));
		while (builder.length() < 2) {
			builder.insert(0, "0");
		}
		return builder.toString().toUpperCase();
	}
	
	//提取rgba色彩值
	private static String getSvgCode(String regEx, String svgCode) {
		String hexColor = "";
		String alpha = "0.75"; // 透明度
		String[] rgbaArr = new String[4];
		int r = 0;
		int g = 0;
		int b = 0;
		String type = ""; // fill或stroke
		try {
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(svgCode);
			while (matcher.find()) {
				hexColor = matcher.group(1);
				// group(1) is everything after "rgba" up to the quote, so "(255, 0, 0, 0.5)"
				// becomes "255, 0, 0, 0.5" and finally fill="#FF0000" fill-opacity="0.5".
				hexColor = hexColor.substring(1, hexColor.lastIndexOf(")"));
				rgbaArr = hexColor.split(",");
				r = Integer.parseInt(rgbaArr[0].trim());
				g = Integer.parseInt(rgbaArr[1].trim());
				b = Integer.parseInt(rgbaArr[2].trim());
				alpha = rgbaArr[3].trim();
				hexColor = toHex(r, g, b);
				type = matcher.group().indexOf("fill") != -1 ? "fill" : "stroke";
				svgCode = svgCode.replace(matcher.group(),
						type + "=\"" + hexColor + "\" " + type
								+ "-opacity=\"" + alpha + "\"");
			}
		} catch (Exception e) {
			// A malformed value stops the loop; replacements already made are kept and returned.
			e.printStackTrace();
		}
		return svgCode;
	}
	
	public static String parseSvgCode(String svgCode){
		svgCode=getSvgCode("fill=\"rgba(.*?)\"", svgCode);
		svgCode=getSvgCode("stroke=\"rgba(.*?)\"", svgCode);
		svgCode= svgCode.replaceAll("stroke-width=\"22\"","stroke-width=\"1\"");
		return svgCode;
	}

}
