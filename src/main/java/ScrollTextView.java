/*
 * Shows a tree of XmlNode pages one page at a time. "list" pages show each visible child's title
 * as a selectable row, and "text" pages show word-wrapped, coloured and aligned text with image
 * blocks drawn from tile codes. setPage flattens the page into the parallel row arrays, and paint
 * draws those rows from scrollOffset. handleKeys moves the cursor or scroll, opens a child or
 * returns to the parent, then hands back the redraw bits gathered since its last call. reload
 * loads the root page. font, placeholderImage and hiddenClasses are static, so every instance
 * shares them, and constructing another instance clears the hidden classes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollTextView {
    private static Font font;
    private int width;
    private int height;
    /**
     * Rows that fit in the view height, plus one for a partly shown row.
     */
    private int visibleRows;
    private int lineHeight;
    /**
     * Wrapping width for text pages, 12 pixels narrower than the list area.
     */
    private int textWidth;
    /**
     * Width left of the 5-pixel scrollbar.
     */
    private int listWidth;
    /**
     * Indent of list rows, equal to the width of "MM" in the font.
     */
    private int colWidth;
    /**
     * Rows available below the header, one fewer than visibleRows.
     */
    private int visibleItems;
    /**
     * The largest scrollOffset, at which the last row sits on the second-to-last visible row.
     */
    private int maxScroll;
    public XmlNode root;
    private XmlNode page;
    /**
     * The page last left, used by setPage to put the cursor back on it when its parent is shown
     * again.
     */
    private XmlNode focusedPage;
    /**
     * 0 for list pages and 1 for text pages.
     */
    private int viewKind;
    private String title;
    /**
     * Each array starts with 128 slots, and growRows doubles them when a page needs more rows.
     * lineIndex maps a list row to its child index, and lineImage marks rows that belong to an
     * image block.
     */
    private String[] lines = new String[128];
    private int lineCount;
    private int[] lineIndex = new int[128];
    private int[] lineColor = new int[128];
    private int[] lineX = new int[128];
    private XmlNode[] lineImage = new XmlNode[128];
    /**
     * Row marker for the rows an image block covers after its first row. It is null when its
     * resource fails to load.
     */
    private static XmlNode placeholderImage;
    private int scrollOffset;
    private int cursor;
    /**
     * Class names whose nodes get no rows, shared by all instances.
     */
    private static String[] hiddenClasses;
    /**
     * Bits set by setPage and the key handling: 1 when the rows or the position change, 2 on a new
     * page, and 0x40000000 when the page becomes null. handleKeys returns and clears them.
     */
    private int redrawFlags;
    /**
     * Set to 0 on list pages and 1 on text pages; rightKeyLabel is 2 on both.
     */
    public int leftKeyLabel;
    public int rightKeyLabel;

    ScrollTextView(XmlNode xmlNode, Font font2, int width, int height) {
        init(xmlNode, font2, width, height);
    }

    private final void init(XmlNode xmlNode, Font font2, int width, int height) {
        font = font2;
        root = xmlNode;
        // Each new instance clears the shared hidden classes, so setHiddenClasses must follow
        // construction.
        hiddenClasses = null;
        try {
            InputStream inputStream = getClass().getResourceAsStream("/befor.bxm");
            DataInputStream dis = new DataInputStream(inputStream);
            // Any failure to read the resource leaves placeholderImage null. The stream is closed
            // either way.
            try {
                placeholderImage = new XmlNode(dis);
            } finally {
                dis.close();
            }
        } catch (Exception e) {
            placeholderImage = null;
        }
        this.width = width;
        this.height = height;
        // With a font height of 12 and a view height of 200, lineHeight is 13, visibleRows is 16
        // and visibleItems is 15.
        lineHeight = font2.getHeight() + 1;
        visibleRows = this.height / lineHeight + 1;
        colWidth = font2.stringWidth("MM");
        listWidth = width - 5;
        textWidth = listWidth - 12;
        redrawFlags = 0;
    }

    public final void reload() {
        // Clearing focusedPage puts the cursor on the first row of the root list.
        focusedPage = null;
        setPage(root);
    }

    private final void setPage(XmlNode xmlNode) {
        this.page = xmlNode;
        lineCount = 0;
        scrollOffset = 0;
        cursor = 0;
        // A null page, reached by leaving the root, leaves no rows and only sets 0x40000000. title
        // and viewKind keep their old values.
        if (page == null) {
            redrawFlags |= 0x40000000;
            return;
        }
        String pageName = page.name;
        title = page.getAttribute("title");
        visibleItems = visibleRows - 1;
        redrawFlags |= 1;
        redrawFlags |= 2;
        if (pageName.equals("list")) {
            int focusIdx = 0;
            viewKind = 0;
            collectItems(page, 0);
            // Coming back from a child finds that child's index among the page's children, falling
            // back to 0.
            if (focusedPage != null && page == focusedPage.parent) {
                int i = 0;
                while (i < page.children.length) {
                    if (focusedPage != page.children[i]) {
                        i++;
                        continue;
                    }
                    break;
                }
                if (i != page.children.length) {
                    focusIdx = i;
                }
            }
            // The cursor goes to that child's row; a hidden child has no row, which leaves the
            // cursor on row 0. If the row is past the view, scrolling puts it on the
            // second-to-last visible row: with visibleItems 15 and cursor 20, scrollOffset is 7
            // and the cursor shows on row 13.
            for (int i = 0; i < lineCount; i++) {
                if (lineIndex[i] != focusIdx) continue;
                cursor = i;
                if (visibleItems - 1 <= cursor) {
                    scrollOffset = cursor - visibleItems + 2;
                }
                break;
            }
            leftKeyLabel = 0;
            rightKeyLabel = 2;
        } else if (pageName.equals("text")) {
            viewKind = 1;
            layoutText(page);
            leftKeyLabel = 1;
            rightKeyLabel = 2;
        }
        // With 30 rows and visibleItems 15, maxScroll is 16. Pages shorter than the view clamp it
        // to 0.
        maxScroll = lineCount - visibleItems + 1;
        if (maxScroll <= 0) {
            maxScroll = 0;
        }
    }

    /**
     * Turns each child's title into a row, skipping children whose class matches a hidden name.
     * lineIndex keeps the child index, so with children 0, 1 and 2 and child 1 hidden, the rows
     * map to 0 and 2.
     */
    private final void collectItems(XmlNode xmlNode, int n) {
        int count = 0;
        for (int i = 0; i < xmlNode.children.length; i++) {
            if (hiddenClasses != null) {
                boolean match = false;
                for (int j = 0; j < hiddenClasses.length; j++) {
                    if (hiddenClasses[j].compareTo(xmlNode.children[i].getAttribute("class")) != 0) continue;
                    match = true;
                    break;
                }
                if (match) continue;
            }
            growRows(count);
            lines[count] = xmlNode.children[i].getAttribute("title");
            lineIndex[count] = i;
            ++count;
        }
        lineCount = count;
    }

    private final void layoutText(XmlNode xmlNode) {
        // Every text slot is reset to "" first, since rows added by br keep whatever text their
        // slot held.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
        }
        lineCount = 0;
        for (int i = 0; i < xmlNode.children.length; i++) {
            // Top-level nodes start with the default colour, x 2, left alignment and the full text
            // width.
            layoutNode(xmlNode.children[i], 0xFFFFFF, 2, 0, textWidth);
        }
    }

    /**
     * Appends rows for one node and passes colour, x offset, alignment (0 left, 1 right, 2 centre)
     * and width down to its children. Type 2 nodes are text. Other nodes are handled by name, and
     * names other than br, div and imageblock add nothing.
     */
    private final void layoutNode(XmlNode xmlNode, int color, int x, int align, int width) {
        String[] paragraphs;
        if (xmlNode.type == 2) {
            String text = xmlNode.getText();
            // A text of n characters has at most n newlines, so n+1 slots hold every paragraph.
            paragraphs = new String[text.length() + 1];
            int paraIdx = 0;
            int start = 0;
            int pos;
            while ((pos = text.indexOf('\n', start)) >= 0) {
                paragraphs[paraIdx] = text.substring(start, pos).trim();
                ++paraIdx;
                start = pos + 1;
            }
            String lastPara = text.substring(start).trim();
            paragraphs[paraIdx] = lastPara;
            ++paraIdx;
            int lineIdx = paraIdx;
            // Each trimmed paragraph is wrapped to the current width, and each wrapped line
            // becomes a row with this node's colour and position.
            for (int i = 0; i < lineIdx; ++i) {
                String[] wrapped = wrapText(paragraphs[i], width);
                for (int j = 0; j < wrapped.length; ++j) {
                    growRows(lineCount);
                    lines[lineCount] = wrapped[j];
                    lineColor[lineCount] = color;
                    if (align == 0) {
                        lineX[lineCount] = x;
                    } else {
                        // Width 100 with a 40-pixel line gives an offset of 60 from x for align 1
                        // and 30 for align 2.
                        lineX[lineCount] = x + (width - font.stringWidth(lines[lineCount])) / align;
                    }
                    lineImage[lineCount] = null;
                    ++lineCount;
                }
            }
            return;
        }
        String nodeClass = xmlNode.getAttribute("class");
        // A node whose class is hidden is skipped together with all its children.
        if (hiddenClasses != null && nodeClass != null) {
            for (int i = 0; i < hiddenClasses.length; ++i) {
                if (hiddenClasses[i].compareTo(nodeClass) != 0) continue;
                return;
            }
        }
        if (xmlNode.name.compareTo("br") == 0) {
            // Adds one row with no text of its own.
            growRows(lineCount);
            lineImage[lineCount] = null;
            ++lineCount;
            return;
        }
        if (xmlNode.name.compareTo("div") == 0) {
            int newColor = color;
            int newX = x;
            int newWidth = width;
            int newAlign = align;
            // A div adds no row itself. It only clears the image mark at the next slot and lays
            // out its children with adjusted settings.
            growRows(lineCount);
            lineImage[lineCount] = null;
            // A result of -1 keeps the inherited colour or indent. An indent moves x right and
            // narrows the width by the same amount, so nested divs add up.
            int divColor = xmlNode.getHexAttribute("color");
            if (divColor != -1) {
                newColor = divColor;
            }
            int indent = xmlNode.getHexAttribute("indent");
            if (indent != -1) {
                newX = x + indent;
                newWidth = width - indent;
            }
            String alignAttr = xmlNode.getAttribute("align").toLowerCase();
            // Unrecognised align values keep the inherited alignment.
            if (alignAttr.length() != 0) {
                if (alignAttr.compareTo("left") == 0) {
                    newAlign = 0;
                }
                if (alignAttr.compareTo("right") == 0) {
                    newAlign = 1;
                }
                if (alignAttr.compareTo("center") == 0) {
                    newAlign = 2;
                }
            }
            if (xmlNode.children != null) {
                for (int i = 0; i < xmlNode.children.length; ++i) {
                    layoutNode(xmlNode.children[i], newColor, newX, newAlign, newWidth);
                }
            }
            return;
        }
        if (xmlNode.name.compareTo("imageblock") == 0) {
            String blockHeightAttr = xmlNode.getAttribute("height");
            if (blockHeightAttr.length() != 0) {
                // The first row holds the node itself, and placeholder rows follow until the rows
                // cover the height: with lineHeight 13 and height 40, i runs from 1 to 3, giving
                // four rows in all. An image block without a height adds no rows.
                int blockHeight = Integer.parseInt(blockHeightAttr, 10);
                growRows(lineCount);
                lines[lineCount] = "";
                lineImage[lineCount] = xmlNode;
                ++lineCount;
                // The remaining rows covered by the image are marked with the placeholder
                for (int i = 1; lineHeight * i < blockHeight; ++i) {
                    growRows(lineCount);
                    lines[lineCount] = "";
                    lineImage[lineCount] = placeholderImage;
                    ++lineCount;
                }
                return;
            }
            return;
        }
    }

    /**
     * Doubles the row arrays until row fits. New text slots are "", as layoutText leaves them, so
     * "br" rows stay blank.
     */
    private final void growRows(int row) {
        while (row >= lines.length) {
            // All five arrays grow together, so one row index stays valid in each of them. Row 128
            // with 128 slots gives 256.
            int size = lines.length * 2;
            String[] newLines = new String[size];
            int[] newIndex = new int[size];
            int[] newColor = new int[size];
            int[] newX = new int[size];
            XmlNode[] newImage = new XmlNode[size];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            System.arraycopy(lineIndex, 0, newIndex, 0, lines.length);
            System.arraycopy(lineColor, 0, newColor, 0, lines.length);
            System.arraycopy(lineX, 0, newX, 0, lines.length);
            System.arraycopy(lineImage, 0, newImage, 0, lines.length);
            for (int i = lines.length; i < size; i++) {
                newLines[i] = "";
            }
            lines = newLines;
            lineIndex = newIndex;
            lineColor = newColor;
            lineX = newX;
            lineImage = newImage;
        }
    }

    public final void setHiddenClasses(String[] names) {
        // Takes effect at the next setPage; the page already laid out keeps its rows.
        hiddenClasses = names;
    }

    /**
     * On a list, bit 1 of keys2 moves the cursor up and bit 2 moves it down, both wrapping around.
     * Bits 0x38 of keys open the child under the cursor, and bits 4 or 0x40 go to the parent; 0x40
     * also leaves the root, which gives a null page. On a text page the same keys2 bits scroll by
     * a third of the view, and bits 0x74 go back. focusedPage records the page left, so the
     * parent's cursor returns to it.
     */
    public final int handleKeys(int keys2, int keys) {
        if (viewKind == 0) {
            if ((keys2 & 1) != 0) {
                --cursor;
                // scrollOffset follows the cursor up, and wrapping to the last row jumps to
                // maxScroll.
                if (scrollOffset > cursor) {
                    scrollOffset = cursor;
                }
                if (cursor < 0) {
                    cursor = lineCount - 1;
                    scrollOffset = maxScroll;
                }
                redrawFlags |= 1;
            }
            if ((keys2 & 2) != 0) {
                ++cursor;
                // Keeps the cursor above the last visible row, as setPage does. Wrapping to the
                // first row resets the scroll.
                if (scrollOffset + visibleItems - 1 <= cursor) {
                    scrollOffset = cursor - visibleItems + 2;
                }
                if (cursor >= lineCount) {
                    cursor = 0;
                    scrollOffset = 0;
                }
                redrawFlags |= 1;
            }
            if ((keys & 0x38) != 0) {
                focusedPage = page;
                setPage(page.children[lineIndex[cursor]]);
            }
            if (((keys & 4) != 0 || (keys & 0x40) != 0) && (page.parent != null || (keys & 0x40) != 0)) {
                focusedPage = page;
                setPage(page.parent);
            }
        } else if (viewKind == 1) {
            if ((keys2 & 1) != 0 && scrollOffset != 0) {
                // Steps are visibleItems/3 rows, 5 for 15 rows, clamped to 0 and maxScroll.
                scrollOffset -= visibleItems / 3;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                redrawFlags |= 1;
            }
            if ((keys2 & 2) != 0 && scrollOffset < maxScroll) {
                scrollOffset += visibleItems / 3;
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
                redrawFlags |= 1;
            }
            if ((keys & 0x74) != 0) {
                focusedPage = page;
                setPage(page.parent);
            }
        }
        // Returns the bits gathered by this call and by any setPage since the last call, then
        // clears them.
        int flags = redrawFlags;
        redrawFlags = 0;
        return flags;
    }

    /**
     * Fills lines greedily with words that each keep their trailing space: with width 100 and
     * words 30 pixels wide, three share a line and the fourth starts the next. A word wider than
     * the line is cut into pieces that each fit, and the next word then starts a new line.
     */
    private final String[] wrapText(String str, int width) {
        String[] wrapped = new String[str.length() + 1];
        boolean hasMore = true;
        String line = "";
        int count = 0;
        int start = 0;
        while (hasMore) {
            int spaceIdx;
            String word;
            // Spaces split the words. The last word has no space and ends the loop.
            if ((spaceIdx = str.indexOf(32, start)) < 0) {
                word = str.substring(start);
                hasMore = false;
            } else {
                word = str.substring(start, spaceIdx + 1);
            }
            start = spaceIdx + 1;
            if (font.stringWidth(line + word) <= width) {
                line = line + word;
                continue;
            }
            if (line != "") {
                wrapped[count] = line;
                ++count;
                line = word;
            }
            // A single word wider than the line is broken into pieces
            if (font.stringWidth(word) > width) {
                line = "";
                // The first cut is guessed from an even split into that many pieces, then end
                // grows while one more character still fits.
                int parts = font.stringWidth(word) / width + 1;
                int seg = word.length() / parts;
                while (word.length() > 0) {
                    int end = seg;
                    while (end < word.length()) {
                        if (font.stringWidth(word.substring(0, end + 1)) <= width) {
                            ++end;
                            continue;
                        }
                        String punctuation = "\u3001\u3002\uff0e\uff0c\uff64\uff61.,";
                        // A cut right before one of these punctuation marks moves back one
                        // character, so the mark does not start a line.
                        if (punctuation.indexOf(word.charAt(end)) >= 0) {
                            --end;
                        }
                        wrapped[count] = word.substring(0, end);
                        ++count;
                        word = word.substring(end);
                        break;
                    }
                    // When the rest of the word fits, it becomes the final piece.
                    if (end >= word.length() && end > 0) {
                        wrapped[count] = word;
                        ++count;
                        break;
                    }
                }
            }
        }
        if (line != "") {
            wrapped[count] = line;
            ++count;
        }
        String[] result = new String[count];
        for (int k = 0; k < count; ++k) {
            result[k] = wrapped[k];
        }
        return result;
    }

    public final void paint(Graphics g, int keys, int keys2) {
        // The header and scrollbar are drawn after the body, so they cover anything the body draws
        // into their areas.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        paintBody(g, 0, lineHeight);
        paintHeader(g, 0, 0);
        paintScrollbar(g, listWidth, lineHeight);
    }

    public final void paintHeader(Graphics g, int x, int y) {
        g.setColor(0x333366);
        g.fillRect(x, y, width, lineHeight);
        g.setColor(0xFFFFFF);
        g.drawString(title, 1, 0, 20);
    }

    public final void paintBody(Graphics g, int x, int y) {
        g.setColor(0x336600);
        // Fills the area below the header, then draws the rows one pixel lower.
        g.fillRect(x, y, listWidth, height - lineHeight);
        if (viewKind == 0) {
            paintList(g, x, y + 1);
        } else if (viewKind == 1) {
            paintText(g, x, y + 1);
        }
    }

    private final void paintList(Graphics g, int x, int y) {
        // Clips to the body while drawing, then opens the clip to the whole view afterwards.
        g.setClip(x, y, listWidth, height - lineHeight);
        for (int i = 0; i < visibleItems && i + scrollOffset < lineCount; ++i) {
            // The cursor row gets a bar that runs from one pixel left of the text to the
            // scrollbar.
            if (i + scrollOffset == cursor) {
                g.setColor(0x339999);
                g.fillRect(x + colWidth - 1, y + i * lineHeight, listWidth - colWidth + 1, lineHeight - 1);
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(lines[scrollOffset + i], x + colWidth, y + i * lineHeight, 20);
        }
        g.setClip(0, 0, width, height);
    }

    private final void paintText(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, listWidth, height - lineHeight);
        // The top row continues an image that starts above: draw it from its first row
        if (lineImage[scrollOffset] == placeholderImage) {
            // Walks back over placeholder rows to the row holding the image node and paints it at
            // a negative offset: if row 8 holds the node and rows 9 and 10 are placeholders,
            // scrollOffset 10 paints row 8 two rows above y.
            int offset = 0;
            while (--offset + scrollOffset >= 0 && lineImage[offset + scrollOffset] == placeholderImage) {
            }
            if (offset + scrollOffset >= 0) {
                paintNode(g, lineImage[offset + scrollOffset], x, y + offset * lineHeight);
            }
        }
        for (int i = 0; i < visibleItems && i + scrollOffset < lineCount; ++i) {
            int idx = i + scrollOffset;
            // Rows with an image node paint that node; placeholder rows draw their empty text.
            if (lineImage[idx] != null && lineImage[idx] != placeholderImage) {
                paintNode(g, lineImage[idx], x, y + i * lineHeight);
                continue;
            }
            g.setColor(lineColor[idx]);
            g.drawString(lines[idx], x + lineX[idx], y + i * lineHeight, 20);
        }
        // Restores the clip saved on entry, since paintNode may have opened the clip to the whole
        // view.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void paintScrollbar(Graphics g, int x, int y) {
        // The bar spans the body height. With 187 pixels, visibleItems 15 and 28 rows, the thumb
        // is 93 pixels and maxScroll is 14, and scrollOffset 7 places the thumb 47 pixels down.
        // maxScroll above 0 means lineCount is at least visibleItems, so lineCount is never 0 in
        // the division.
        int barHeight = height - lineHeight;
        g.setColor(0x999900);
        g.fillRect(x, y, 5, height - lineHeight);
        if (maxScroll > 0) {
            int thumbH = barHeight * (visibleItems - 1) / lineCount;
            if (thumbH < 6) {
                thumbH = 6;
            }
            int thumbY = (barHeight - thumbH) * scrollOffset / maxScroll;
            g.setColor(0xCCFF99);
            g.fillRect(x + 1, y + thumbY + 1, 3, thumbH - 2);
        }
    }

    /**
     * An image block paints each child at its own origin, a "hai" node draws a row of tiles, and
     * other names draw nothing.
     */
    final void paintNode(Graphics g, XmlNode node, int x, int y) {
        int newY;
        int newX;
        if (node.name.compareTo("imageblock") == 0) {
            if (node.children != null) {
                for (int i = 0; i < node.children.length; ++i) {
                    paintNode(g, node.children[i], x, y);
                }
            }
            return;
        }
        if (node.name.compareTo("hai") == 0) {
            int c1;
            // Uses grid units of 12 by 10 pixels plus a 2-pixel margin: x 2 and y 1 put the row 26
            // pixels right of and 10 pixels below the origin.
            newX = node.getIntAttribute("x") * 12 + 2 + x;
            newY = node.getIntAttribute("y") * 10 + y;
            String hai = node.getAttribute("hai");
            // Each tile is a two-character code: kind letter and number
            int i = 0;
            while (i < hai.length()) {
                int row;
                int col;
                int yOff;
                // Kinds A to H and f, g and h draw at the row top, while a to e sit 2 pixels
                // lower. An unknown kind is skipped but keeps its 12-pixel slot.
                switch (c1 = hai.charAt(i + 0)) {
                    case 69: {
                        col = 0;
                        row = 0;
                        yOff = 0;
                        break;
                    }
                    case 70:
                    case 102: {
                        col = 0;
                        row = 5;
                        yOff = 0;
                        break;
                    }
                    case 71:
                    case 103: {
                        col = 0;
                        row = 6;
                        yOff = 0;
                        break;
                    }
                    case 72:
                    case 104: {
                        col = 0;
                        row = 7;
                        yOff = 0;
                        break;
                    }
                    case 65: {
                        col = 0;
                        row = 1;
                        yOff = 0;
                        break;
                    }
                    case 66: {
                        col = 9;
                        row = 1;
                        yOff = 0;
                        break;
                    }
                    case 67: {
                        col = 18;
                        row = 1;
                        yOff = 0;
                        break;
                    }
                    case 68: {
                        col = 27;
                        row = 1;
                        yOff = 0;
                        break;
                    }
                    case 97: {
                        col = 0;
                        row = 4;
                        yOff = 2;
                        break;
                    }
                    case 98: {
                        col = 9;
                        row = 4;
                        yOff = 2;
                        break;
                    }
                    case 99: {
                        col = 18;
                        row = 4;
                        yOff = 2;
                        break;
                    }
                    case 100: {
                        col = 27;
                        row = 4;
                        yOff = 2;
                        break;
                    }
                    case 101: {
                        col = 0;
                        row = 3;
                        yOff = 2;
                        break;
                    }
                    default: {
                        i += 2;
                        continue;
                    }
                }
                // The second character counts from '1', so "3" adds 2 to the column.
                col += hai.charAt(i + 1) - 49;
                // Tile i/2 sits 12 pixels after the previous one.
                MahjongGame.drawTile(g, newX + i / 2 * 12, newY + yOff, col, row);
                i += 2;
            }
            // The clip is opened to the whole view before the extras below are drawn.
            g.setClip(0, 0, width, height);
            String color = node.getAttribute("color");
            if (color.length() != 0) {
                g.setColor(node.getHexAttribute("color"));
                // A 2-pixel bar under the tiles, 12 pixels long for each two-character code.
                g.fillRect(newX, newY + 21, 12 * hai.length() / 2, 2);
            }
            String moji = node.getAttribute("moji");
            if (moji.length() != 0) {
                g.setColor(0xFFFFFF);
                // Centred under the tiles, since 12*length/4 is half their total width.
                g.drawString(moji, newX + 12 * hai.length() / 4, newY + 23, 17);
            }
            String label = node.getAttribute("label");
            if (label.length() != 0) {
                g.setColor(0xFFFFFF);
                // Placed just after the last tile, with its top set so that the text ends at
                // newY+19.
                g.drawString(label, newX + 12 * hai.length() / 2, 19 + newY - font.getHeight(), 20);
            }
            return;
        }
    }
}
