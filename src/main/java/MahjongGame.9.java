import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MahjongGame extends MainCanvas {
    static final String[] confirmMessages;
    static final String[] labels;
    static final String[] percentLabels;
    static OptionSelector cmdBack;
    static OptionSelector cmdResume;
    static OptionSelector cmdRetry;
    static OptionSelector cmdNone;
    static OptionSelector backSheet;
    static OptionSelector colorSetting;
    static OptionSelector cmdHelpAlt;
    static OptionSelector backBanner;
    static OptionSelector[] itemSlots;
    private static int gameMode;
    private static int phase3;
    private static boolean editMode;
    private static int dealAnim;
    private static int[] discardCounts;
    private static int cursorIndex;
    private static Image[] images;
    private static int bitOffset;
    private static int cursorMask;
    private static int[][] candidateGrid;
    private static int[] scores;
    private static int[] flags;
    private static int packedStatus;
    private static int[] discardTiles;
    private static int bonusCount2;
    private static int coinsValue;
    private static int penaltyCount;
    private static int repeatCount;
    private static int lastAction;
    private static final String[] callNames;
    private static int menuIndex;
    private static int currentTile;

    /**
     * kind picks a 12x19 frame from images[1]. Kinds 1, 2 and 4 also overlay the 10x14 face for
     * tile from images[0], rows 0, 28 and 14. Kinds 0 and 3 ignore tile.
     */
    static final void drawTile(Graphics graphics, int x, int y, int tile, int kind) {
        // 4095: nothing to draw
        if (tile == 4095) {
            return;
        }
        switch (kind) {
            case 0:
                GameUtil.drawClipped(graphics, images[1], x, y, 0, 0, 12, 19);
                return;
            case 1:
                GameUtil.drawClipped(graphics, images[1], x, y, 12, 0, 12, 19);
                GameUtil.drawClipped(graphics, images[0], x + 1, y + 1, 10 * tile, 0, 10, 14);
                return;
            case 2:
                GameUtil.drawClipped(graphics, images[1], x, y, 48, 0, 12, 19);
                GameUtil.drawClipped(graphics, images[0], x + 1, y + 1, 10 * tile, 28, 10, 14);
                return;
            case 3:
                GameUtil.drawClipped(graphics, images[1], x, y, 24, 0, 12, 19);
                return;
            case 4:
                GameUtil.drawClipped(graphics, images[1], x, y, 36, 0, 12, 19);
                GameUtil.drawClipped(graphics, images[0], x + 1, y + 3, 10 * tile, 14, 10, 14);
                return;
            default:
                // Other kinds take the frame at column 12*kind with no face.
                GameUtil.drawClipped(graphics, images[1], x, y, 12 * kind, 0, 12, 19);
        }
    }

    private final void drawCellRect(Graphics graphics, int cell, boolean highlight) {
        int x;
        int y;
        // Cell 15 sits at a fixed spot (x 162) apart from the 12 px row. Non-highlighted cells are
        // outlined 2 px higher.
        if (cell == 15) {
            x = 162;
            y = 137;
        } else if (highlight) {
            x = 2 + cell * 12;
            y = 137;
        } else {
            x = 2 + cell * 12;
            y = 135;
        }
        graphics.drawRect(x, y, 11, 18);
    }

    private final void drawSelector(Graphics graphics) {
        // In edit mode the red cursor is hidden and drawEditMarker shows the position instead.
        if (editMode) {
            return;
        }
        graphics.setColor(16711680);
        drawCellRect(graphics, bitOffset, true);
    }

    private final void drawPairSelector(Graphics graphics) {
        graphics.setColor(255);
        drawCellRect(graphics, bitOffset, true);
        drawCellRect(graphics, bitOffset + 1, true);
    }

    private final void drawPairCells(Graphics graphics) {
        graphics.setColor(255);
        // Here cursorMask holds 4-bit cell indices instead, and the pair at bitOffset uses nibbles
        // bitOffset and bitOffset+1.
        drawCellRect(graphics, cursorMask >> (bitOffset + 0) * 4 & 0xf, true);
        drawCellRect(graphics, cursorMask >> (bitOffset + 1) * 4 & 0xf, true);
    }

    final void drawPackedSlots(Graphics graphics) {
        // Each slot at bitOffset takes 8 bits of cursorMask: bits 0–3 are a cell index, bits 4–6 a
        // 1-based group number (0 means none) and bit 7 a flag that swaps a cell for cell 15.
        int value = cursorMask >> bitOffset * 8 + 0 & 0xf;
        int count = cursorMask >> bitOffset * 8 + 4 & 7;
        int flag = cursorMask >> bitOffset * 8 + 7 & 1;
        graphics.setColor(255);
        if (count != 0) {
            int base = totalCount(candidateGrid[0]);
            count--;
            if (flag == 0) {
                // Group n covers the three cells starting at base + (n-1)*3, after the cells
                // counted in candidateGrid[0]. With base 7 and n 2 that is cells 10, 11 and 12,
                // drawn in the raised row.
                drawCellRect(graphics, base + count * 3 + 0, false);
                drawCellRect(graphics, base + count * 3 + 1, false);
                drawCellRect(graphics, base + count * 3 + 2, false);
                drawCellRect(graphics, value, true);
            } else {
                drawCellRect(graphics, base + count * 3 + 0, false);
                drawCellRect(graphics, base + count * 3 + 1, false);
                drawCellRect(graphics, base + count * 3 + 2, false);
                drawCellRect(graphics, 15, true);
            }
        } else if (flag == 0) {
            drawCellRect(graphics, value + 0, true);
            drawCellRect(graphics, value + 1, true);
            drawCellRect(graphics, value + 2, true);
            drawCellRect(graphics, value + 3, true);
        } else {
            drawCellRect(graphics, value + 0, true);
            drawCellRect(graphics, value + 1, true);
            drawCellRect(graphics, value + 2, true);
            drawCellRect(graphics, 15, true);
        }
    }

    final void drawTripleSelector(Graphics graphics) {
        graphics.setColor(255);
        drawCellRect(graphics, bitOffset, true);
        drawCellRect(graphics, bitOffset + 1, true);
        drawCellRect(graphics, bitOffset + 2, true);
    }

    private final void drawEditMarker(Graphics graphics) {
        if (!editMode) {
            return;
        }
        int x;
        // Edit position 15 marks the far-left cell. Other positions start at x 18 with a 12 px
        // pitch.
        if (dealAnim == 15) {
            x = 3;
            int spillover = 0;
        } else {
            x = 18 + dealAnim * 12;
            int spillover = 0;
        }
        graphics.setColor(3368448);
        graphics.fillRect(x, 25, 12, 19);
    }

    private final void drawLabelBox(Graphics graphics, String label, int flag) {
        // The box is centred, with 5 px padding around the text.
        int top = (playHeight - (fontHeight + 10)) / 2;
        int textWidth = font.stringWidth(label);
        graphics.setColor(0);
        graphics.fillRoundRect((playWidth - (textWidth + 10)) / 2, top, textWidth + 11, fontHeight + 11, 10, 10);
        graphics.setColor(16777215);
        graphics.fillRoundRect((playWidth - (textWidth + 10)) / 2 + 1, top + 1, textWidth + 11 - 2, fontHeight + 11 - 2, 8, 8);
        int centerX = (playWidth - 10) / 2;
        // Flag 0 draws a pointer below the box and flag 1 one above it. Any other value draws no
        // pointer.
        if (flag == 0) {
            int y = top + fontHeight + 10;
            graphics.setColor(16777215);
            graphics.fillRect(centerX + 1, y + 0, 10, 1);
            graphics.fillRect(centerX + 1, y + 4, 1, 2);
            graphics.fillRect(centerX + 2, y + 1, 2, 4);
            graphics.fillRect(centerX + 4, y + 1, 3, 2);
            graphics.setColor(0);
            graphics.fillRect(centerX + 1, y + 1, 1, 3);
            graphics.fillRect(centerX + 0, y + 4, 1, 4);
            graphics.fillRect(centerX + 1, y + 6, 1, 1);
            graphics.fillRect(centerX + 2, y + 5, 1, 1);
            graphics.fillRect(centerX + 3, y + 4, 1, 1);
            graphics.fillRect(centerX + 4, y + 3, 1, 1);
            graphics.fillRect(centerX + 5, y + 2, 2, 1);
            graphics.fillRect(centerX + 7, y + 1, 4, 1);
        } else if (flag == 1) {
            int y = top - 7;
            graphics.setColor(16777215);
            graphics.fillRect(centerX + 0, y + 7, 10, 1);
            graphics.fillRect(centerX + 9, y + 2, 1, 2);
            graphics.fillRect(centerX + 7, y + 3, 2, 4);
            graphics.fillRect(centerX + 4, y + 5, 3, 2);
            graphics.setColor(0);
            graphics.fillRect(centerX + 9, y + 4, 1, 3);
            graphics.fillRect(centerX + 10, y + 0, 1, 4);
            graphics.fillRect(centerX + 9, y + 1, 1, 1);
            graphics.fillRect(centerX + 8, y + 2, 1, 1);
            graphics.fillRect(centerX + 7, y + 3, 1, 1);
            graphics.fillRect(centerX + 6, y + 4, 1, 1);
            graphics.fillRect(centerX + 4, y + 5, 2, 1);
            graphics.fillRect(centerX + 0, y + 6, 4, 1);
        }
        graphics.setColor(0);
        graphics.drawString(label, playWidth / 2, top + 5, 17);
    }

    final void drawTimer(Graphics graphics, int time) {
        if (gameMode != 1) {
            return;
        }
        int seconds;
        // The shown value is time/10, clamped to 0..5999. Only seconds/60 % 10 is drawn as the
        // minutes digit.
        if ((seconds = time / 10) > 5999) {
            seconds = 5999;
        }
        if (seconds < 0) {
            seconds = 0;
        }
        int colorIndex;
        if (seconds <= 0) {
            colorIndex = 5;
        } else if (seconds <= 30) {
            // In the last 30 seconds the colour alternates each paint. At zero it stays on strip
            // 5.
            if ((paintCounter & 1) != 0) {
                colorIndex = 5;
            } else {
                colorIndex = 4;
            }
        } else {
            colorIndex = 4;
        }
        drawDigits(graphics, seconds / 60 % 10, 35, 4, colorIndex);
        drawDigits(graphics, seconds / 10 % 6, 47, 4, colorIndex);
        drawDigits(graphics, seconds % 10, 53, 4, colorIndex);
        graphics.setClip(35, 4, 6, 6);
        // Drawing the strip at x=-25 through the 35..40 clip shows strip columns 60–65, glyph 10,
        // in the gap between the minutes digit and the tens of seconds.
        graphics.drawImage(images[colorIndex], -25, 4, 20);
        graphics.setClip(0, 0, playWidth, playHeight);
    }

    final void drawNumber(Graphics graphics, int value, int x, int y) {
        drawDigits(graphics, value, x, y, 4);
    }

    final void drawDigits(Graphics graphics, int value, int x, int y, int imageIndex) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        // Using do/while means a value of 0 still draws one "0" glyph.
        do {
            x -= 6;
            graphics.setClip(x, y, 6, 6);
            // Digits are drawn right to left, so x is the right edge of the number and each glyph
            // is a 6 px clip into the strip, shifted left by digit*6. For example, 305 at x=53
            // draws 5 at 47, 0 at 41 and 3 at 35.
            graphics.drawImage(images[imageIndex], x - value % 10 * 6, y, 20);
        } while ((value /= 10) != 0);
        if (negative != 0) {
            x -= 6;
            graphics.setClip(x, y, 6, 6);
            // The minus sign is glyph 11 of the same strip (columns 66–71), placed left of the
            // last digit.
            graphics.drawImage(images[imageIndex], x - 66, y, 20);
        }
        graphics.setClip(0, 0, playWidth, playHeight);
    }

    private final void drawPanel(Graphics graphics) {
        // Mode 0 draws a shorter panel with one image row. Other modes add images[2] above it.
        if (gameMode == 0) {
            graphics.setColor(0);
            graphics.fillRect(2, 9, 63, 12);
            graphics.setColor(9922381);
            graphics.drawRect(2, 9, 63, 12);
            graphics.drawImage(images[3], 12, 11, 20);
        } else {
            graphics.setColor(0);
            graphics.fillRect(2, 0, 63, 21);
            graphics.setColor(9922381);
            graphics.drawRect(2, 0, 63, 21);
            graphics.drawImage(images[2], 12, 2, 20);
            graphics.drawImage(images[3], 12, 11, 20);
        }
        GameUtil.saveClip(graphics);
        graphics.setClip(103, 81, 20, 6);
        graphics.drawImage(images[7], 103, 81, 20);
        // The second clip views rows 6–11 of images[7], because the image is drawn 6 px above the
        // clip.
        graphics.setClip(103, 91, 20, 6);
        graphics.drawImage(images[7], 103, 85, 20);
        GameUtil.restoreClip(graphics);
        graphics.setColor(16777215);
        drawNumber(graphics, coinsValue, 42, 13);
        drawNumber(graphics, repeatCount, 147, 81);
        drawNumber(graphics, penaltyCount, 147, 91);
    }

    private final void drawScoreBar(Graphics graphics) {
        graphics.setColor(16777215);
        drawNumber(graphics, scores[1], 176, 16);
        drawNumber(graphics, scores[0], 176, 158);
        int left = packedStatus & 0xf;
        int middle = (packedStatus & 0xf00) >> 8;
        int top;
        if ((flags[0] & 0xf) == 0) {
            top = 0;
        } else {
            top = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(2, 158, images[6].getWidth() + 4, 19);
        graphics.setColor(9922381);
        graphics.drawRect(2, 158, images[6].getWidth() + 4, 19);
        GameUtil.saveClip(graphics);
        graphics.setClip(4, 160, images[6].getWidth(), 15);
        // images[6] is a stack of 15 px rows, and the row index is top*4 + left*2 + middle. With
        // top 1, left 1 and middle 0 the image shifts up 90 px to show row 6.
        graphics.drawImage(images[6], 4, 160 - (top * 60 + left * 30 + middle * 15), 20);
        // images[13] is also 15 px rows, picked by phase3.
        GameUtil.drawClipped(graphics, images[13], 157 - images[13].getWidth(), 1, 0, phase3 * 15, images[13].getWidth(), 15);
        GameUtil.restoreClip(graphics);
    }

    final void drawMenu(Graphics graphics) {
        int count = 0;
        int width = 0;
        // The box size counts only the names whose bit is set in lastAction. With no bits set, the
        // box is just its 10 px border.
        for (int k = 0; k < callNames.length; k++) {
            if ((lastAction & 1 << k) != 0) {
                count++;
                if (font.stringWidth(callNames[k]) + 2 > width) {
                    width = font.stringWidth(callNames[k]) + 2;
                }
            }
        }
        int x = playWidth - width - 14;
        int y = playHeight - 20 - count * fontHeight - 10;
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, width + 10, count * fontHeight + 10, 7, 7);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, width + 9, count * fontHeight + 9, 7, 7);
        // Entries stack upward from the bottom line, so the lowest set bit of lastAction is drawn
        // lowest. menuIndex is compared with the bit number, not the row.
        int lineY = playHeight - 20 - 5 - fontHeight;
        for (int j = 0; j < callNames.length; j++) {
            if ((lastAction & 1 << j) != 0) {
                if (menuIndex == j) {
                    graphics.setColor(255);
                    graphics.fillRect(x + 4, lineY, width + 2, fontHeight);
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(10066329);
                }
                graphics.drawString(callNames[j], x + 5, lineY, 20);
                lineY -= fontHeight;
            }
        }
        graphics.setColor(16777215);
        graphics.fillArc(x + 4, playHeight - 27, 12, 12, 0, 360);
        graphics.setColor(0);
        graphics.drawArc(x + 4, playHeight - 27, 11, 11, 0, 360);
        graphics.setColor(16777215);
        graphics.fillArc(x + 3, playHeight - 19, 9, 9, 0, 360);
        graphics.setColor(0);
        graphics.drawArc(x + 3, playHeight - 19, 8, 8, 0, 360);
    }

    final void drawBar(Graphics graphics, int x, int y, int trackHeight, int offset, int visible, int total) {
        graphics.setColor(3368601);
        graphics.fillRect(x, y, 4, trackHeight);
        int thumb;
        // If visible exceeds total the thumb would be taller than the track, so only the track is
        // drawn.
        if ((thumb = trackHeight * visible / total) > trackHeight) {
            return;
        }
        if (thumb < 6) {
            thumb = 6;
        }
        // offset 0..total-visible maps to 0..trackHeight-thumb. Track 100, visible 10, total 40
        // gives a thumb of 25, and offset 15 gives thumbY 75*15/30 = 37.
        int thumbY = (trackHeight - thumb) * offset / (total - visible);
        graphics.setColor(12314069);
        graphics.fillRect(x, y + thumbY, 4, thumb);
        graphics.setColor(2371375);
        graphics.fillRect(x + 1, y + thumbY + 1, 3, thumb - 1);
        graphics.setColor(7189170);
        graphics.fillRect(x + 1, y + thumbY + 1, 2, thumb - 2);
    }

    private final void drawBoard(Graphics graphics) {
        int[] slide = {-2, 40, 80};
        // This clears frameDone on every board draw.
        frameDone = false;
        GameUtil.saveClip(graphics);
        // cursorIndex is the animation step. At 15 only the wall is drawn, and below 15 the hands
        // are covered from the sides.
        if (cursorIndex == 15) {
            for (int k = 0; k < 7; k++) {
                drawTile(graphics, 14 + k * 12, 83, 0, 0);
                drawTile(graphics, 14 + k * 12, 78, 0, 0);
            }
        } else if (cursorIndex < 15) {
            drawHand(graphics, 1);
            drawHand(graphics, 0);
            for (int k = 0; k < 7; k++) {
                drawTile(graphics, 14 + k * 12, 83, 0, 0);
                drawTile(graphics, 14 + k * 12, 78, 0, 0);
            }
            graphics.setColor(3368448);
            graphics.fillRect(18, 25, 12 * (cursorIndex - 2), 19);
            graphics.fillRect(2 + 12 * (15 - cursorIndex), 137, 156, 19);
        } else {
            // Past 15, wall columns vanish right to left, one every two steps from 20 to 32.
            if (cursorIndex <= 20) {
                drawTile(graphics, 86, 83, 0, 0);
                drawTile(graphics, 86, 78, 0, 0);
            }
            if (cursorIndex <= 22) {
                drawTile(graphics, 74, 83, 0, 0);
                drawTile(graphics, 74, 78, 0, 0);
            }
            if (cursorIndex <= 24) {
                drawTile(graphics, 62, 83, 0, 0);
                drawTile(graphics, 62, 78, 0, 0);
            }
            if (cursorIndex <= 26) {
                drawTile(graphics, 50, 83, 0, 0);
                drawTile(graphics, 50, 78, 0, 0);
            }
            if (cursorIndex <= 28) {
                drawTile(graphics, 38, 83, 0, 0);
                drawTile(graphics, 38, 78, 0, 0);
            }
            if (cursorIndex <= 30) {
                drawTile(graphics, 26, 83, 0, 0);
                drawTile(graphics, 26, 78, 0, 0);
            }
            if (cursorIndex <= 32) {
                drawTile(graphics, 14, 83, 0, 0);
                drawTile(graphics, 14, 78, 0, 0);
            }
            if (cursorIndex > 18) {
                if (cursorIndex <= 38) {
                    drawTile(graphics, 18, 25, 0, 3);
                    drawTile(graphics, 146, 137, discardCounts[12], 4);
                }
                if (cursorIndex <= 44) {
                    for (int k = 0; k < 4; k++) {
                        drawTile(graphics, 18 + 12 * (1 + k), 25, 0, 3);
                        drawTile(graphics, 2 + 12 * (11 - k), 137, discardCounts[11 - k], 4);
                    }
                }
                if (cursorIndex <= 50) {
                    for (int k = 0; k < 4; k++) {
                        drawTile(graphics, 18 + 12 * (5 + k), 25, 0, 3);
                        drawTile(graphics, 2 + 12 * (7 - k), 137, discardCounts[7 - k], 4);
                    }
                }
                if (cursorIndex <= 56) {
                    for (int k = 0; k < 4; k++) {
                        drawTile(graphics, 18 + 12 * (9 + k), 25, 0, 3);
                        drawTile(graphics, 2 + 12 * (3 - k), 137, discardCounts[3 - k], 4);
                    }
                }
            }
        }
        // Steps 39–41, 45–47, 51–53 and 57–59 slide each tile group out by slide[], between the
        // steps where it is drawn still and gone.
        if (cursorIndex >= 39 && cursorIndex <= 41) {
            drawTile(graphics, 18 - slide[cursorIndex - 39], 25, 0, 3);
            drawTile(graphics, 146 + slide[cursorIndex - 39], 137, discardCounts[12], 4);
        }
        if (cursorIndex >= 45 && cursorIndex <= 47) {
            for (int k = 0; k < 4; k++) {
                drawTile(graphics, 18 + 12 * (1 + k) - slide[cursorIndex - 45], 25, 0, 3);
                drawTile(graphics, 2 + 12 * (11 - k) + slide[cursorIndex - 45], 137, discardCounts[11 - k], 4);
            }
        }
        if (cursorIndex >= 51 && cursorIndex <= 53) {
            for (int k = 0; k < 4; k++) {
                drawTile(graphics, 18 + 12 * (5 + k) - slide[cursorIndex - 51], 25, 0, 3);
                drawTile(graphics, 2 + 12 * (7 - k) + slide[cursorIndex - 51], 137, discardCounts[7 - k], 4);
            }
        }
        if (cursorIndex >= 57 && cursorIndex <= 59) {
            for (int k = 0; k < 4; k++) {
                drawTile(graphics, 18 + 12 * (9 + k) - slide[cursorIndex - 57], 25, 0, 3);
                drawTile(graphics, 2 + 12 * (3 - k) + slide[cursorIndex - 57], 137, discardCounts[3 - k], 4);
            }
        }
        GameUtil.restoreClip(graphics);
    }

    private final void drawBackground(Graphics graphics) {
        graphics.setColor(3342438);
        graphics.fillRect(0, 0, playWidth, playHeight);
        graphics.setColor(0);
        // The 132 px band is centred vertically, with black lines just above and below it.
        graphics.drawLine(0, (playHeight - 132) / 2 - 1, playWidth, (playHeight - 132) / 2 - 1);
        graphics.drawLine(0, (playHeight - 132) / 2 + 132, playWidth, (playHeight - 132) / 2 + 132);
        graphics.setColor(3368448);
        graphics.fillRect(0, (playHeight - 132) / 2, playWidth, 132);
    }

    private final void drawBurst(Graphics graphics, int offsetY, boolean showFront) {
        // The clip is set to the 176x180 area and left that way on return.
        graphics.setClip(0, 0, 176, 180);
        Image image;
        if (showFront) {
            image = images[8];
        } else {
            image = images[9];
        }
        if (cursorIndex > 10) {
            graphics.setColor(16777215);
            for (int n = 0; n < 30; n++) {
                int px = GameUtil.nextRandom(176);
                int py = GameUtil.nextRandom(360) - 90;
                graphics.drawLine(px, py, px, py + (GameUtil.nextRandom(90) + 90));
            }
            // From step 11 the image also moves by offsetY*180*(step-10)/20 px, so by step 30 it
            // has moved a full 180 px.
            graphics.drawImage(image, 88, (180 - image.getHeight()) / 2 + offsetY * (180 * (cursorIndex - 10) / 20), 17);
        } else {
            graphics.drawImage(image, 88, (180 - image.getHeight()) / 2, 17);
        }
    }

    private final void drawIcon(Graphics graphics) {
        Image image;
        switch (phase3) {
            case 0:
                image = images[10];
                break;
            case 1:
                image = images[11];
                break;
            default:
                // Any phase3 other than 0 or 1 uses images[12].
                image = images[12];
                break;
        }
        graphics.drawImage(image, 148, 46, 20);
    }

    private final void drawMenuItem(Graphics graphics, String text, int y) {
        graphics.setColor(16777215);
        int left = (playWidth - 120) / 2;
        int right = playWidth - (playWidth - 120) / 2 - 5;
        // the first character selects how the line is drawn
        switch (text.charAt(0)) {
            case '-':
                graphics.fillRect(left, y + 8, 120, 1);
                return;
            case '>':
                graphics.drawString(text.substring(1), right, y, 24);
                return;
            case '@':
                {
                    GameUtil.saveClip(graphics);
                    int x = right - 20;
                    // When flags[currentTile] has a nonzero high nibble, each entry k also draws
                    // discardTiles[k+5] just to its left, so the two rows sit 5 apart in the
                    // array.
                    int hasTwo = (flags[currentTile] & 0xf0) != 0 ? 1 : 0;
                    for (int k = 0; k < bonusCount2; k++) {
                        // Tiles run right to left, starting 20 px in from the right edge.
                        x -= 12;
                        drawTile(graphics, x, y, normalizeTileIndex(discardTiles[k]), 1);
                        if (hasTwo != 0) {
                            x -= 12;
                            drawTile(graphics, x, y, normalizeTileIndex(discardTiles[k + 5]), 1);
                        }
                    }
                    GameUtil.restoreClip(graphics);
                    return;
                }
            default:
                {
                    Object placeholder = null;
                    graphics.drawString(text, left, y, 20);
                    return;
                }
        }
    }
}
