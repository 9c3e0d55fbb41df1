package game.playw.sprite;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps and draws text with a MIDP Font.
 * Lines are given as {start, length} rows into the text. In drawLines, y is the baseline of the
 * first line; drawText and drawInBox place the whole block inside their box by the anchor.
 */
public final class TextRenderer {
    private static final int TEXT_COLOR = 0xFFFFFF;

    private Font font;
    /** Height of one line (the font's height). */
    public int lineHeight;
    /** Space between two lines; the line pitch is lineHeight + lineGap. */
    public int lineGap = 2;

    public TextRenderer(Font font) {
        this.font = font;
        lineHeight = font.getHeight();
    }

    /** Uses the font of the same face and size in the given style (Font.STYLE_*). */
    public void setStyle(int style) {
        // The font is fetched again only when the style changes; lineHeight follows the new font.
        if (font.getStyle() != style) {
            font = Font.getFont(font.getFace(), style, font.getSize());
            lineHeight = font.getHeight();
        }
    }

    /**
     * Breaks the text into lines no wider than width: at '\n', else after the last space that
     * fits, else before the first character that does not fit (at least one character a line).
     */
    public short[][] wrap(char[] text, int width) {
        // Every row except the last ends on a consumed character or '\n', so text.length + 1 rows
        // are always enough.
        short[][] rows = new short[text.length + 1][];
        int count = 0;
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < text.length) {
            char c = text[i];
            if (c == '\n') {
                // The offsets are cast to short, so they only hold for text up to 32767
                // characters.
                rows[count++] = new short[] { (short) start, (short) (i - start) };
                start = ++i;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int w = font.charWidth(c);
            // The i > start test keeps at least one character on a line, so a character wider than
            // width still gets a line and the loop always moves on.
            if (lineWidth + w > width && i > start) {
                if (lastSpace >= start) {
                    // The space is dropped from both lines, and i goes back to just after it so
                    // the rest is measured again.
                    rows[count++] = new short[] { (short) start, (short) (lastSpace - start) };
                    i = lastSpace + 1;
                } else {
                    rows[count++] = new short[] { (short) start, (short) (i - start) };
                }
                start = i;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += w;
            i++;
        }
        // Empty text still yields one empty row. A trailing '\n' adds no empty last line.
        if (i > start || count == 0) {
            rows[count++] = new short[] { (short) start, (short) (i - start) };
        }
        short[][] lines = new short[count][];
        System.arraycopy(rows, 0, lines, 0, count);
        return lines;
    }

    /** Wraps the text to w and draws it inside the box x, y, w, h, placed by the anchor. */
    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        // n lines have n - 1 gaps. For 3 lines with lineHeight 16 and lineGap 2: 3 * 18 - 2 = 52.
        int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - blockHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - blockHeight;
        }
        // drawLines takes a baseline, so the top of the block is moved down by the font's baseline
        // position.
        drawLines(g, text, lines, x, y + font.getBaselinePosition(), w, anchor, 0, lines.length);
    }

    /**
     * Draws count lines from line first, the first one with its baseline at y, each placed
     * across x .. x + w by the anchor's horizontal part (left when it has none).
     */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first, int count) {
        int hAnchor = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            hAnchor = Graphics.HCENTER;
            // x moves to the box's centre or right edge, and drawChars' anchor then aligns each
            // line to that point.
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            hAnchor = Graphics.RIGHT;
            x += w;
        }
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        for (int i = first; i < first + count && i < lines.length; i++) {
            // first may be negative: lines before 0 are not drawn but still move y down one pitch
            // each.
            if (i >= 0) {
                g.drawChars(text, lines[i][0], lines[i][1], x, y, hAnchor | Graphics.BASELINE);
            }
            y += lineHeight + lineGap;
        }
    }

    /** Draws one string inside the box x, y, w, h, placed by the anchor. */
    public void drawInBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }
}
