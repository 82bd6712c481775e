/*
 * Draws watermark text on a fixed 400x300 transparent ARGB image and saves it as a PNG.
 */
package down.watermark;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
* Description: 生成水印图片
*/
public class CreateImage {

	/**
	 * 生成透明背景、文字旋转 degree 度的 png 图片，图片所在文件夹不存在时创建
	 * @param text 水印文字
	 * @param pngPath 图片路径
	 * @param degree 旋转角度
	 * */
	public void graphicsGeneration(String text, String pngPath, int degree) throws Exception {
		int width = 400;
		int height = 300;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// SRC_OVER at 0.3 alpha draws the gray text at 30% opacity over the transparent
		// background.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
		g.setColor(Color.GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		// Rotates about the image centre, so the horizontally centred text stays centred after
		// rotation.
		g.rotate(Math.toRadians(degree), width / 2, height / 2);
		// Width is measured after font and rotation are set, so centring uses the font actually
		// drawn.
		int textWidth = g.getFontMetrics().stringWidth(text);
		g.drawString(text, (width - textWidth) / 2, height / 2);
		g.dispose();
		File pngFile = new File(pngPath);
		// The mkdirs result is not checked; a folder that still can't be written makes
		// ImageIO.write fail instead.
		pngFile.getParentFile().mkdirs();
		ImageIO.write(image, "png", pngFile);
	}
}
