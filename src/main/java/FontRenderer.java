import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white with the small system font, word-wrapped to width. Each line is placed by the
 * anchor; VCENTER, which drawString does not take, centres the first line on y. A line that would
 * start more than height below y is not drawn.
 */
public final class FontRenderer {

	public static void drawText(Graphics g, String s, int x, int y, int width, int anchor, int height) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
			y -= font.getHeight() / 2;
		}
		int start = 0;
		while (start < s.length() && y <= top + height) {
			int end = start;
			while (end < s.length()) {
				int next = s.indexOf(' ', end + 1);
				if (next < 0) next = s.length();
				if (end > start && font.stringWidth(s.substring(start, next).trim()) > width) break;
				end = next;
			}
			g.drawString(s.substring(start, end).trim(), x, y, anchor);
			y += font.getHeight();
			start = end;
		}
	}
}
