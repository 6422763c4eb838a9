import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Draws text from bitmap fonts. A font is one image, a strip holding the glyphs of '!' onwards side
 * by side; its width table gives each glyph's width, indexed by character - 33. A character with no
 * entry or a width of 0 has no glyph and is skipped; a space moves on by half the glyph height.
 *
 * Anchor bits: 2 left, 4 right, 8 centre (x); 16 top, 32 middle, 64 bottom (y); 128 centres each
 * line of the block on x; 1 keeps the lines as given, broken only at '|'. Without 1 the text is
 * also wrapped: at the given width, or at the screen width for drawText. With no x bit the text
 * starts at x, with no y bit its top is at y.
 */
public final class FontRenderer {
    private int screenWidth;
    /**
     * An entry stays null when its image fails to load. That font still measures, but drawLine
     * draws nothing for it.
     */
    private Image[] fontImages;
    private int[][] glyphWidths;
    private int[][] glyphOffsets;
    private int[] glyphHeights;
    // Pixels between glyphs: set by setSpacing for a block of text, back to 1 after resetSpacing.
    private int spacing = 1;
    // Characters a line may also break after, besides a space.
    private String breakChars = "";

    public FontRenderer(int screenWidth, int fontCount) {
        this.screenWidth = screenWidth;
        fontImages = new Image[fontCount];
        glyphWidths = new int[fontCount][];
        glyphOffsets = new int[fontCount][];
        glyphHeights = new int[fontCount];
    }

    public final void addFont(int font, String name, int[] widths, int height) {
        try {
            // A name of "menu" loads "/menu.png". A failed load is only printed, and the widths
            // and height below are still stored.
            fontImages[font] = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each glyph starts where the ones before it end, so its x in the strip is the sum of
        // the widths before it.
        int[] offsets = new int[widths.length];
        // For example, widths {5, 3, 4} give offsets {0, 5, 8}.
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            offsets[i] = x;
            x += widths[i];
        }
        // The caller's widths array is kept as it is, so later changes to it change this font.
        glyphWidths[font] = widths;
        glyphOffsets[font] = offsets;
        glyphHeights[font] = height;
    }

    public final void addBreakChar(char breakChar) {
        // Break characters only accumulate; none is ever removed.
        breakChars = breakChars + breakChar;
    }

    /**
     * pixels, 0, 1 or 2, is the number of pixels left between glyphs until resetSpacing.
     */
    public final void setSpacing(int pixels) {
        spacing = pixels;
    }

    public final void resetSpacing() {
        spacing = 1;
    }

    public final int lineHeight(int font) {
        return glyphHeights[font];
    }

    /**
     * Width of the widest line of text, broken only at '|'.
     */
    public final int measureWidth(int font, String text) {
        return widest(font, splitLines(font, text, 0, false));
    }

    /**
     * Width of the widest line once text is wrapped at wrapWidth.
     */
    public final int measureWidth(int font, String text, int wrapWidth) {
        return widest(font, splitLines(font, text, wrapWidth, true));
    }

    public final int measureHeight(int font, String text, int wrapWidth) {
        return splitLines(font, text, wrapWidth, true).size() * glyphHeights[font];
    }

    /**
     * Wraps text at width and cuts the lines into pages of linesPerPage lines; the lines of a page
     * are joined with '|'. There is always at least one page.
     */
    public final String[] wrapText(int font, String text, int width, int linesPerPage) {
        Vector lines = splitLines(font, text, width, true);
        // Rounds up: 7 lines at 3 per page make 3 pages, the last holding one line. linesPerPage
        // must be above 0.
        int pageCount = (lines.size() + linesPerPage - 1) / linesPerPage;
        if (pageCount == 0) {
            pageCount = 1;
        }
        String[] pages = new String[pageCount];
        for (int page = 0; page < pageCount; page++) {
            StringBuffer buffer = new StringBuffer();
            for (int i = page * linesPerPage; i < lines.size() && i < (page + 1) * linesPerPage; i++) {
                // The separator goes only between lines of a page, never before the first.
                if (i > page * linesPerPage) {
                    buffer.append('|');
                }
                buffer.append((String) lines.elementAt(i));
            }
            pages[page] = buffer.toString();
        }
        return pages;
    }

    public final void drawText(Painter painter, int font, String text, int x, int y, int anchor) {
        drawTextWrapped(painter, font, text, x, y, screenWidth, anchor);
    }

    public final void drawTextWrapped(Painter painter, int font, String text, int x, int y, int width, int anchor) {
        Vector lines = splitLines(font, text, width, (anchor & 1) == 0);
        int blockWidth = widest(font, lines);
        int left = x;
        int top = y;
        if ((anchor & 4) != 0) {
            left = x - blockWidth;
        } else if ((anchor & 8) != 0 || (anchor & 128) != 0) {
            left = x - blockWidth / 2;
        }
        if ((anchor & 64) != 0) {
            top = y - lines.size() * glyphHeights[font];
        } else if ((anchor & 32) != 0) {
            // For example, 3 lines of height 12 start 18 pixels above y.
            top = y - lines.size() * glyphHeights[font] / 2;
        }
        // Each glyph is drawn through a clip of its own cell, so the caller's clip is put back
        // afterwards.
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lineX = left;
            if ((anchor & 128) != 0) {
                // A line narrower than the block is shifted by half the difference: a 40 wide line
                // in a 60 wide block moves right by 10.
                lineX = left + (blockWidth - lineWidth(font, line)) / 2;
            }
            drawLine(painter, font, line, lineX, top + i * glyphHeights[font]);
        }
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawLine(Painter painter, int font, String line, int x, int y) {
        if (fontImages[font] == null) {
            return;
        }
        for (int i = 0; i < line.length(); i++) {
            int glyph = line.charAt(i) - 33;
            if (glyph >= 0 && glyph < glyphWidths[font].length && glyphWidths[font][glyph] > 0) {
                // The whole strip is drawn shifted left by the glyph's offset, and the clip leaves
                // only that glyph visible.
                painter.setClip(x, y, glyphWidths[font][glyph], glyphHeights[font]);
                painter.drawImage(fontImages[font], x - glyphOffsets[font][glyph], y);
            }
            // The advance runs for every character: skipped ones add 0 and a space adds half the
            // height.
            x += charWidth(font, line.charAt(i));
        }
    }

    private int charWidth(int font, char c) {
        if (c == ' ') {
            // A space gets no spacing added, unlike a glyph.
            return glyphHeights[font] / 2;
        }
        int glyph = c - 33;
        // Characters below '!' go negative here, so they have no width and no glyph.
        if (glyph < 0 || glyph >= glyphWidths[font].length || glyphWidths[font][glyph] == 0) {
            return 0;
        }
        // The spacing follows every glyph, the last included. Glyphs of 5 and 3 at spacing 1
        // measure 10.
        return glyphWidths[font][glyph] + spacing;
    }

    private int lineWidth(int font, String line) {
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            width += charWidth(font, line.charAt(i));
        }
        return width;
    }

    private int widest(int font, Vector lines) {
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            int width = lineWidth(font, (String) lines.elementAt(i));
            if (width > widest) {
                widest = width;
            }
        }
        return widest;
    }

    /**
     * Splits text into lines at each '|'; with wrap set, a line wider than width is also cut at
     * its last space (dropped) or break character (kept), or before the character that does not
     * fit when it has neither.
     */
    private Vector splitLines(int font, String text, int width, boolean wrap) {
        // Every '|' starts a new line, so "a||b" gives three lines with an empty middle one, and a
        // trailing '|' adds an empty last line.
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('|', start);
            String part = end == -1 ? text.substring(start) : text.substring(start, end);
            // An empty part is still kept as a line, so blank lines count in measureHeight and in
            // pages.
            if (!wrap || part.length() == 0) {
                lines.addElement(part);
            } else {
                int lineStart = 0;
                while (lineStart < part.length()) {
                    int lineEnd = lineStart;
                    int used = 0;
                    int cut = -1;
                    int next = -1;
                    while (lineEnd < part.length()) {
                        char c = part.charAt(lineEnd);
                        if (c == ' ') {
                            // A space is marked as a cut before its own width is tested, so a
                            // space that would overflow still ends the line and is dropped.
                            cut = lineEnd;
                            next = lineEnd + 1;
                        }
                        int charWidth = charWidth(font, c);
                        // The lineEnd test keeps at least one character per line, so a glyph wider
                        // than width still moves on instead of looping forever.
                        if (used + charWidth > width && lineEnd > lineStart) {
                            break;
                        }
                        used += charWidth;
                        lineEnd++;
                        if (breakChars.indexOf(c) != -1) {
                            // The cut falls after a break character, so it stays at the end of the
                            // line.
                            cut = lineEnd;
                            next = lineEnd;
                        }
                    }
                    // Once the whole rest fits, it is taken as is. A cut at lineStart is ignored,
                    // which avoids an empty line; the line is then cut before the overflowing
                    // character.
                    if (lineEnd < part.length() && cut > lineStart) {
                        lines.addElement(part.substring(lineStart, cut));
                        // For a space, next is one past the cut, so the space starts neither line.
                        lineStart = next;
                    } else {
                        lines.addElement(part.substring(lineStart, lineEnd));
                        lineStart = lineEnd;
                    }
                }
            }
            if (end == -1) {
                return lines;
            }
            start = end + 1;
        }
    }
}
