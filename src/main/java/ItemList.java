/*
 * Draws a static option-list screen of OptionSelector rows, each a label with a value, plus a
 * scrollbar, and turns key bits into moves or value changes. layout must run first to derive the
 * row count and widths from the screen size. setItems then installs the array with the selected
 * and top indexes. paint reads that shared static state, and handleKeys changes selectedIndex,
 * topIndex or the selected item's value and reports what changed as a result code. Rows whose item
 * is disabled are drawn as centred labels and ignore value changes, though the cursor can still
 * rest on them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ItemList {
    static int contentWidth;
    static int listHeight;
    static int trackHeight;
    static int visibleRows;
    static OptionSelector[] items;
    static int topIndex;
    static int selectedIndex;
    static int keyUp = 1;
    static int keyDown = 2;
    static int keyLeft = 4;
    static int keyRight = 8;
    static int keyFire = 16;
    static int keySoftLeft = 32;
    static int keySoftRight = 64;
    static {
        // Key table that is built but not used further
        int[] keyBits = {keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight};
        int[] keyCodes = {4100, 8448, 16400, 32832, 589856, 131074, 262152};
    }
    static int normalColor = 0;
    static int selectedColor = 16711680;
    static int cursorColor = 16711680;
    static int trackColor = 9206627;
    static int thumbColor = 16777215;
    static int borderColor = 13024668;
    static int arrowColor = 10851418;
    static int disabledArrowColor = 0;
    static int scrollbarX;
    static int sidePadding = 20;
    static int headerHeight = 1;
    static int footerHeight = 20;
    static Font font = Font.getFont(0, 0, 8);
    static int fontHeight = font.getHeight();
    /**
     * One pixel of spacing between rows.
     */
    static int lineSpacing = fontHeight + 1;

    ItemList() {
    }

    /**
     * x and y act as the screen width and height. The list area loses headerHeight and
     * footerHeight, the scrollbar takes the rightmost 7 pixels, and visibleRows rounds down: with
     * height 208 and lineSpacing 14, listHeight is 187 and 13 rows fit.
     */
    static final void layout(int x, int y) {
        contentWidth = x - sidePadding;
        listHeight = y - (headerHeight + footerHeight);
        trackHeight = y - footerHeight;
        scrollbarX = x - 7;
        visibleRows = listHeight / lineSpacing;
    }

    static final void setItems(OptionSelector[] options, int selected, int top) {
        items = options;
        topIndex = top;
        selectedIndex = selected;
    }

    static final void paint(Graphics g) {
        // Rows start below the header and footer heights combined, while the scrollbar starts at
        // footerHeight.
        paintItems(g, sidePadding, headerHeight + footerHeight);
        paintScrollbar(g, scrollbarX, footerHeight);
    }

    static final void paintItems(Graphics g, int x, int y) {
        int valueWidth;
        int index = topIndex;
        if (items == null) {
            return;
        }
        Font oldFont = g.getFont();
        g.setFont(font);
        // Draws up to visibleRows+1 rows from topIndex so that a partial row can show at the
        // bottom, and stops early at the end of items. items must not be empty, since the first
        // row is read before any length check.
        for (int i = 0; i <= visibleRows; ++i) {
            if (index == selectedIndex) {
                g.setColor(selectedColor);
            } else {
                g.setColor(normalColor);
            }
            if (items[index].isEnabled()) {
                g.drawString(items[index].label, x, y + i * lineSpacing, 20);
                valueWidth = font.stringWidth(items[index].getValue());
                // The value is right-aligned to end one pixel left of the right marker, which
                // starts at contentWidth-8-fontHeight/2.
                g.drawString(items[index].getValue(), x + contentWidth - 8 - valueWidth - (fontHeight / 2 + 1), y + i * lineSpacing, 20);
                if (index == selectedIndex) {
                    // Arrow marks on both sides of the value
                    g.setColor(cursorColor);
                    int j = 0;
                    while (j <= fontHeight / 2) {
                        g.drawLine(x + contentWidth - 8 - fontHeight / 2 + j, y + i * lineSpacing + j, x + contentWidth - 8 - fontHeight / 2 + j, y + i * lineSpacing + fontHeight - j);
                        g.drawLine(x + contentWidth - 8 - valueWidth - (fontHeight / 2 + 1) - j - 2, y + i * lineSpacing + j, x + contentWidth - 8 - valueWidth - (fontHeight / 2 + 1) - j - 2, y + i * lineSpacing + fontHeight - j);
                        ++j;
                    }
                }
            } else {
                // Anchor 17 is TOP|HCENTER, so the label is centred on contentWidth/2 without the
                // x offset.
                g.drawString(items[index].label, contentWidth / 2, y + i * lineSpacing, 17);
            }
            if (++index < items.length) continue;
            break;
        }
        g.setFont(oldFont);
    }

    static final void paintScrollbar(Graphics g, int x, int y) {
        // Nothing is drawn when every row fits, which also keeps the thumb division below from
        // having a zero divisor.
        if (visibleRows >= items.length) {
            return;
        }
        g.setColor(trackColor);
        // The track leaves a 7-pixel square at each end for the arrow marks.
        g.fillRect(x, y + 7, 7, trackHeight - 14);
        // The thumb is the visible share of the track and is never less than 6 pixels: a 150-pixel
        // track with 10 of 20 rows visible gives 75.
        int thumbH = (trackHeight - 14) * visibleRows / items.length;
        if (thumbH < 6) {
            thumbH = 6;
        }
        // topIndex runs from 0 to items.length-visibleRows and is mapped onto the free track: with
        // a 150 track, a 75 thumb and topIndex 5 of 10, thumbY is 37.
        int thumbY = (trackHeight - 14 - thumbH) * topIndex / (items.length - visibleRows);
        g.setColor(thumbColor);
        g.fillRect(x + 1, y + 1 + 7 + thumbY, 5, thumbH - 2);
        g.setColor(borderColor);
        g.fillRect(x, y, 7, 7);
        g.fillRect(x, y + trackHeight - 7, 7, 7);
        if (topIndex == 0) {
            g.setColor(arrowColor);
        } else {
            g.setColor(disabledArrowColor);
        }
        int arrowX = x;
        int arrowY = y;
        // Rows of 1, 3 and 5 pixels form an up arrow in the top square.
        g.fillRect(arrowX + 2 + 1, arrowY + 1, 1, 2);
        g.fillRect(arrowX + 1 + 1, arrowY + 2 + 1, 3, 2);
        g.fillRect(arrowX + 0 + 1, arrowY + 4 + 1, 5, 1);
        if (topIndex + visibleRows >= items.length) {
            g.setColor(arrowColor);
        } else {
            g.setColor(disabledArrowColor);
        }
        arrowX = x;
        arrowY = y + trackHeight - 1 - 6;
        // The same rows in reverse order form a down arrow in the bottom square.
        g.fillRect(arrowX + 0 + 1, arrowY + 1, 5, 1);
        g.fillRect(arrowX + 1 + 1, arrowY + 1 + 1, 3, 2);
        g.fillRect(arrowX + 2 + 1, arrowY + 3 + 1, 1, 2);
    }

    /**
     * moveKeys are checked before actionKeys, and only one action is taken per call. Moves return
     * 6, plus 8 when topIndex changes. Changing a value returns 66 or 34. Fire or the left soft key
     * returns 16, and the right soft key returns 1.
     */
    static final int handleKeys(int actionKeys, int moveKeys) {
        int result;
        if ((moveKeys & MainCanvas.KEY_DOWN) != 0) {
            // Moving down past the last item wraps to the first. If the view had scrolled,
            // topIndex jumps back to 0 and the scroll bit is set. Otherwise the list scrolls one
            // row once the selection leaves the visible rows.
            ++selectedIndex;
            result = 6;
            if (selectedIndex >= items.length) {
                selectedIndex = 0;
                if (topIndex != 0) {
                    topIndex = 0;
                    result = 14;
                }
            }
            if (selectedIndex >= topIndex + visibleRows) {
                ++topIndex;
                result |= 8;
            }
        } else if ((moveKeys & MainCanvas.KEY_UP) != 0) {
            // Moving up past the first item wraps to the last. When the list fills the view, it
            // scrolls so the last item is the bottom visible row: 20 items with 13 visible give
            // topIndex 7.
            --selectedIndex;
            result = 6;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
                if (items.length >= visibleRows) {
                    topIndex = items.length - visibleRows;
                    result = 14;
                }
            }
            if (selectedIndex < topIndex) {
                --topIndex;
                result |= 8;
            }
        } else if ((moveKeys & MainCanvas.KEY_LEFT) != 0) {
            result = 0;
            // Disabled rows ignore left and right and return 0.
            if (items[selectedIndex].isEnabled()) {
                items[selectedIndex].previous();
                result = 66;
            }
        } else if ((moveKeys & MainCanvas.KEY_RIGHT) != 0) {
            result = 0;
            if (items[selectedIndex].isEnabled()) {
                items[selectedIndex].next();
                result = 34;
            }
        } else if ((actionKeys & (MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT)) != 0) {
            result = 16;
        } else if ((actionKeys & MainCanvas.KEY_SOFT_RIGHT) != 0) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    static final OptionSelector getSelected() {
        // Returns null until setItems has supplied an array.
        if (items == null) {
            return null;
        }
        return items[selectedIndex];
    }
}
