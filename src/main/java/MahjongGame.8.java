import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MahjongGame extends MainCanvas {
    static int KEY_DOWN = 8;

    static final String confirmMessages[];

    static final String labels[];

    static final String percentLabels[];

    static OptionSelector cmdBack, cmdResume, cmdRetry, cmdRecords, cmdNone, cmdStart,
           backSheet, drawBanner, colorSetting, cmdSave, cmdHelpAlt, backBanner;

    static final String menuTexts[];

    static OptionSelector menuGameModes, menuBanner;

    static OptionSelector banners[];

    static final String hintLines[];

    int menuIndex2;

    private static int animFrame;

    private static int cursorRow;

    private static String messageText;

    private static int cursorIndex;

    private static Image[] images;

    private static boolean finished;

    private static boolean handWonFlag;

    private static String[] infoLines;

    private static int handCount;

    /**
     * This is the cursor shared by every selection mode, so each builder must set it again before
     * the matching prev/next methods run.
     */
    private static int bitOffset;

    private static int handTileCount;

    /**
     * Its layout depends on the mode that built it: four 4-bit neighbour positions in
     * computeCallMask, one byte per option plus a count in buildSlots, and one bit per hand
     * position in computeWaits.
     */
    private static int cursorMask;

    private static int[] prefixSums;

    private static boolean cursorToggle;

    /**
     * Each row packs tile counts 3 bits per tile: ints 0 to 2 hold nine tiles each (27 bits), and
     * int 3 holds the last seven (21 bits), giving 34 tile kinds.
     */
    private static int[][] handCounts;

    /**
     * A tile value of 4095 (0xFFF) means no extra tile is held; the same value marks an empty meld
     * in the low 12 bits of handFlags.
     */
    private static int[] bestShape;

    private static int[][] handFlags;

    private static int[][] locks;

    private static int[] doraCounts;

    private static int[][] flagSlots;

    private static int[] flags;

    private static int[] discardTiles;

    private static int bonusCount2;

    private static int penaltyCount;

    private static int repeatCount;

    private static int cellIndex;

    private static boolean canCall;

    private static int lastAction;

    private static int discardState;

    private static int markCount;

    private static int bestCount;

    private static int limitLevel;

    private static int baseScore;

    private static int bonusFan;

    private static int doraCount;

    private static int bestTile;

    private static int handBits2;

    private static int currentTile;

    private static final String[] shortRecordLabels;

    private static final String[] longRecordLabels;

    private static int level;

    private final void buildScoreLines() {
        handCount = 0;
        String[] limitNames = {"Limit", "Double Limit", "Triple Limit",
                               "Quadruple Limit", "Quintuple Limit"
        };
        // For example, baseScore 8000 with penaltyCount 2 and repeatCount 1 gives 8000 + 2000 +
        // 300 = 10300.
        int total = baseScore + penaltyCount * 1000 + repeatCount * 300;
        infoLines[handCount++] = "Total Score";
        infoLines[handCount++] = new StringBuffer().append(">").append(total).append("Pts.").toString();
        infoLines[handCount++] = "-";
        // Only this branch lists bonus counts and han; the other branch lists a limit name
        // instead, so limitLevel must be 1 to 5 there or limitNames is indexed out of range.
        if (discardState == 4) {
            for (int bit = 0; bit < 24; bit++) {
                if ((bestTile & 1 << bit) != 0) {
                    infoLines[handCount++] = shortRecordLabels[bit];
                    // Bit 8 is the only label followed by a count line (doraCount).
                    if (1 << bit == 256) {
                        infoLines[handCount++] = new StringBuffer().append(">").append(doraCount).toString();
                    }
                }
            }
            infoLines[handCount++] = "Bonus Tile";
            infoLines[handCount++] = "@";
            infoLines[handCount++] = new StringBuffer().append(">").append(bonusFan).toString();
            if ((flags[currentTile] & 0x0000000F) == 0) {
                infoLines[handCount++] = "Dealer";
            } else {
                infoLines[handCount++] = "Player";
            }
            infoLines[handCount++] = new StringBuffer().append(">").append(bestCount).append("Han").append(markCount).append("Mark ").toString();
        } else {
            for (int bit = 0; bit < 12; bit++) {
                if ((handBits2 & 1 << bit) != 0) {
                    infoLines[handCount++] = longRecordLabels[bit];
                }
            }
            if ((flags[currentTile] & 0x0000000F) == 0) {
                infoLines[handCount++] = "Dealer";
            } else {
                infoLines[handCount++] = "Player";
            }
            infoLines[handCount++] = new StringBuffer().append(">").append(limitNames[limitLevel - 1]).toString();
        }
        infoLines[handCount++] = "-";
        infoLines[handCount++] = "hand-score";
        infoLines[handCount++] = new StringBuffer().append(">").append(baseScore).append("Pts.").toString();
        if (penaltyCount > 0) {
            infoLines[handCount++] = new StringBuffer().append("Bone*").append(penaltyCount).toString();
            infoLines[handCount++] = new StringBuffer().append(">").append(penaltyCount * 1000).append("Pts.").toString();
        }
        if (repeatCount > 0) {
            infoLines[handCount++] = new StringBuffer().append(repeatCount).append("repeat bonus").toString();
            infoLines[handCount++] = new StringBuffer().append(">").append(repeatCount * 300).append("Pts.").toString();
        }
    }

    /**
     * A held extra tile (bestShape[0] != 4095) starts the cursor on slot 15, which stands for that
     * tile; otherwise it starts on the first hand tile.
     */
    private final void computePrefixSums() {
        if (bestShape[0] != 4095) {
            bitOffset = 15;
        } else {
            bitOffset = 0;
        }
        handTileCount = totalCount(handCounts[0]);
        // Entries 1 to 4 become running totals of tiles in groups 0..g, which are the hand
        // positions where each group ends.
        prefixSums[0] = 1;
        int sum = 0;
        for (int group = 0; group < 3; group++) {
            for (int shift = 0; shift < 27; shift += 3) {
                sum += (handCounts[0][group] >> shift) & 0x00000007;
            }
            prefixSums[group + 1] = sum;
        }
        for (int shift = 0; shift < 21; shift += 3) {
            sum += (handCounts[0][3] >> shift) & 0x00000007;
        }
        prefixSums[4] = sum;
    }

    private final void prevItem() {
        // While any of bits 4 to 7 of flags[0] is set, the cursor does not move.
        if ((flags[0] & 0x000000F0) != 0) {
            return;
        }
        bitOffset--;
        // With no extra tile the cursor wraps within 0..handTileCount-1. With one, positions run
        // 0..handTileCount-1 and then jump to 15, so the gap between them is skipped both ways.
        if (bestShape[0] == 4095) {
            if (bitOffset < 0) {
                bitOffset = handTileCount - 1;
                return;
            }
        } else {
            if (bitOffset < 0) {
                bitOffset = 15;
                return;
            }
            if (bitOffset >= handTileCount) {
                bitOffset = handTileCount - 1;
            }
        }
    }

    private final void nextItem() {
        if ((flags[0] & 0x000000F0) != 0) {
            return;
        }
        bitOffset++;
        if (bestShape[0] == 4095) {
            if (bitOffset >= handTileCount) {
                bitOffset = 0;
                return;
            }
        } else {
            if (bitOffset > 15) {
                bitOffset = 0;
                return;
            }
            if (bitOffset >= handTileCount) {
                bitOffset = 15;
            }
        }
    }

    private final void sumBeforeCursor() {
        // This leaves bitOffset at the hand position of the first copy of cellIndex, i.e. the
        // number of held tiles with a smaller index.
        int sum = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (tile == cellIndex) {
                break;
            }
            sum += getCount(handCounts[0], tile);
        }
        bitOffset = sum;
    }

    private final void computeCallMask() {
        int sum = 0;
        // marks[0..4] hold the hand positions of tiles cellIndex-2..cellIndex+2, or 15 when that
        // tile is not held.
        int[] marks = new int[5];
        for (int tile = 0; tile < 34; tile++) {
            for (int d = -2; d <= 2; d++) {
                if (tile == cellIndex + d) {
                    marks[d + 2] = sum;
                    if (getCount(handCounts[0], tile) == 0) {
                        marks[d + 2] = 15;
                    }
                }
            }
            sum += getCount(handCounts[0], tile);
        }
        // 15 marks a neighbour slot that cannot be used
        switch (cellIndex % 9) {
            case 0: marks[1] = 15;
            case 1: marks[0] = 15;
                    break;

            case 8: marks[3] = 15;
            case 7: marks[4] = 15;
                    break;
        }
        // The centre mark is left out, so nibble 0..3 holds offsets -2, -1, +1 and +2.
        cursorMask = 0;
        cursorMask |= marks[0] << 0 & 15;
        cursorMask |= marks[1] << 4 & 0xf0;
        cursorMask |= marks[3] << 8 & 0xf00;
        cursorMask |= marks[4] << 12 & 0xf000;
        // Starting at -1 makes nextValidSlot land on the first usable slot from 0.
        bitOffset = -1;
        nextValidSlot();
    }

    private final void prevValidSlot() {
        // This never ends unless isSlotValid accepts at least one of slots 0 to 2.
        do {
            bitOffset--;
            if (bitOffset < 0) {
                bitOffset = 2;
            }
        } while (!isSlotValid(bitOffset));
    }

    private final void nextValidSlot() {
        do {
            bitOffset++;
            if (bitOffset > 2) {
                bitOffset = 0;
            }
        } while (!isSlotValid(bitOffset));
    }

    /**
     * Slot s needs both nibble s and nibble s+1. Slot 0 is offsets (-2,-1), slot 1 is (-1,+1) and
     * slot 2 is (+1,+2).
     */
    private final boolean isSlotValid(int slot) {
        int value;
        if (((value = cursorMask >> slot * 4) & 15) == 15) {
            return false;
        }
        if ((value & 0xf0) == 240) {
            return false;
        }
        return true;
    }

    private final void recountBefore() {
        sumBeforeCursor();
    }

    private final void buildSlots() {
        int[] counts = copyArray(handCounts[0]);
        // Each entry is a hand position in the low nibble, a meld number + 1 in bits 4 to 6, and
        // 0x80 when the extra tile is involved. Only three entries fit; a fourth would throw.
        int[] slots = new int[3];
        int slotCount = 0;
        incrementCount(counts, bestShape[0]);
        int running = 0;
        for (int tile = 0; tile < 34; tile++) {
            // The extra tile together with three held copies of it.
            if (tile == bestShape[0] && getCount(handCounts[0], tile) >= 3) {
                slots[slotCount] = running | 0x80;
                slotCount++;
            }
            running += getCount(handCounts[0], tile);
        }
        for (int g = 0; g < 4; g++) {
            int group = handFlags[0][g] & 0x000FF000;
            int tile;
            // A meld of group 16384 whose tile matches the extra tile.
            if ((tile = handFlags[0][g] & 0x00000FFF) == bestShape[0] &&
                group == 16384) {
                slots[slotCount] = g + 1 << 4 | 0x80;
                slotCount++;
            }
        }
        int pos = 0;
        for (int tile = 0; tile < 34; tile++) {
            // Four copies already in hand; this takes the position of the first copy.
            if (getCount(handCounts[0], tile) >= 4) {
                slots[slotCount] = pos;
                slotCount++;
            }
            pos += getCount(handCounts[0], tile);
        }
        for (int g = 0; g < 4; g++) {
            int group = handFlags[0][g] & 0x000FF000;
            int tile;
            // A meld of group 16384 whose tile is also in hand; this takes the held copy's
            // position plus the meld number.
            if ((tile = handFlags[0][g] & 0x00000FFF) != 4095 &&
                group == 16384) {
                int offset = 0;
                for (int t = 0; t < 34; t++) {
                    if (t == tile && getCount(handCounts[0], t) > 0) {
                        slots[slotCount] = offset + (g + 1 << 4);
                        slotCount++;
                    }
                    offset += getCount(handCounts[0], t);
                }
            }
        }
        bitOffset = 0;
        // one byte per slot, slot count in the top byte
        cursorMask = 0;
        for (int k = 0; k < slotCount; k++) {
            cursorMask |= (slots[k] & 0x000000FF) << k * 8;
        }
        cursorMask |= slotCount << 24 & 0xff000000;
    }

    private final void prevMeld() {
        bitOffset--;
        if (bitOffset < 0) {
            // The count is at most 3, so the signed shift cannot turn it negative.
            bitOffset = ((cursorMask & 0xff000000) >> 24) - 1;
        }
    }

    private final void nextMeld() {
        bitOffset++;
        if (bitOffset >= (cursorMask & 0xff000000) >> 24) {
            bitOffset = 0;
        }
    }

    private final void computeWaits() {
        // Scratch space for hasAnyWait; its contents after the call are not read.
        int[] counts = new int[4];
        int running = 0;
        cursorMask = 0;
        for (int tile = 0; tile < 34; tile++) {
            int count;
            if ((count = getCount(handCounts[0], tile)) > 0) {
                int[] trial;
                // Each trial adds the extra tile, then removes one copy of this tile; if the
                // result waits, every copy's hand position gets a bit.
                incrementCount(trial = copyArray(handCounts[0]), bestShape[0]);
                decrementCount(trial, tile);
                if (hasAnyWait(counts, trial)) {
                    for (int k = 0; k < count; k++) {
                        cursorMask |= 1 << running + k;
                    }
                }
            }
            running += count;
        }
        // Bit 15 stands for letting go of the extra tile itself, matching slot 15 in nextItem.
        if (hasAnyWait(counts, handCounts[0])) {
            cursorMask |= 0x8000;
        }
        // The cursor starts on the highest marked position; with an empty mask it keeps its old
        // value.
        for (int bit = 15; bit >= 0; bit--) {
            if ((cursorMask & 1 << bit) != 0) {
                bitOffset = bit;
                return;
            }
        }
    }

    private final void prevWaitTile() {
        // This loops forever if cursorMask has no bit in 0 to 15, so it must only run after
        // computeWaits has marked one.
        do {
            bitOffset--;
            if (bitOffset < 0) {
                bitOffset = 15;
            }
        } while ((cursorMask & 1 << bitOffset) == 0);

    }

    private final void nextWaitTile() {
        do {
            bitOffset++;
            if (bitOffset > 15) {
                bitOffset = 0;
            }
        } while ((cursorMask & 1 << bitOffset) == 0);
    }

    private final void paintScreen(Graphics graphics) {
        drawBackground(graphics);
        // This centres the 176x180 table in the play area; for example, a playWidth of 240 shifts
        // x by 32.
        graphics.translate((MainCanvas.playWidth - 176) / 2,
                           (MainCanvas.playHeight - 180) / 2);
        // State 0 draws only the board, without the table.
        if (cursorRow != 0) {
            paintHand(graphics, 1);
            if (cursorRow == 22) {
                drawEditMarker(graphics);
            }
            paintSlots(graphics, 1, 2, 59, -1);
            paintDiscards(graphics);
            paintSlots(graphics, 0, 2, 102, 1);
            paintHand(graphics, 0);
            drawPanel(graphics);
            drawIcon(graphics);
            drawScoreBar(graphics);
            drawTimer(graphics, menuIndex2);
        }
        graphics.setClip(0, 0, MainCanvas.playWidth, MainCanvas.playHeight);
        switch (cursorRow) {
            case 0:
                drawBoard(graphics);
                break;

            case 10:
                if (cursorToggle) {
                    // Bit 1 of the frame counter alternates the two 16-pixel frames of images[16],
                    // switching every two frames.
                    if ((MainCanvas.frameCounter & 2) == 0) {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 0, 0,
                                                 16, 15);
                    } else {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 16, 0,
                                                 16, 15);
                    }
                    GraphicsUtil.drawClipped(graphics, images[15], 82, 160, 0, 12, 28,
                                             13);
                    break;
                }
                drawSelector(graphics);
                if (lastAction != 0) {
                    if ((MainCanvas.frameCounter & 2) == 0) {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 0, 0,
                                                 16, 15);
                    } else {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 16, 0,
                                                 16, 15);
                    }
                    GraphicsUtil.drawClipped(graphics, images[15], 82, 160, 0, 0, 28, 13);
                }
                break;

            case 12:
                if (cursorToggle) {
                    if ((MainCanvas.frameCounter & 2) == 0) {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 0, 0,
                                                 16, 15);
                    } else {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 16, 0,
                                                 16, 15);
                    }
                    GraphicsUtil.drawClipped(graphics, images[15], 82, 160, 0, 12, 28,
                                             13);
                    break;
                }
                drawSelector(graphics);
                if (lastAction != 0) {
                    if ((MainCanvas.frameCounter & 2) == 0) {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 0, 0,
                                                 16, 15);
                    } else {
                        GraphicsUtil.drawClipped(graphics, images[16], 66, 162, 16, 0,
                                                 16, 15);
                    }
                    GraphicsUtil.drawClipped(graphics, images[15], 82, 160, 0, 0, 28, 13);
                }
                break;

            case 13:
                drawPairSelector(graphics);
                drawLabelBox(graphics, messageText, 0);
                break;

            case 14:
                drawPairCells(graphics);
                drawLabelBox(graphics, messageText, 0);
                break;

            case 15:
                drawTripleSelector(graphics);
                drawLabelBox(graphics, messageText, 0);
                break;

            case 16:
                drawPackedSlots(graphics);
                drawLabelBox(graphics, messageText, 0);
                break;

            case 17:
                if (cursorIndex < 0) {
                    drawSelector(graphics);
                    drawLabelBox(graphics, messageText, 0);
                    break;
                }
                if (cursorIndex == 0) {
                    // Each state picks a 30-pixel-high strip of images[14] by its source y (30,
                    // 60, 90 or 120) and centres it in the 176-pixel width.
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 75, 0,
                                             60, images[14].getWidth(), 30);
                }
                break;

            case 18:
                if (cursorIndex > 0) {
                    drawBurst(graphics, 1, (flags[0] & 15) == 0);
                    break;
                }
                if (canCall) {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 75, 0,
                                             120, images[14].getWidth(), 30);
                    break;
                }
                GraphicsUtil.drawClipped(graphics, images[14],
                                         (176 - images[14].getWidth()) / 2, 75, 0, 90,
                                         images[14].getWidth(), 30);
                break;

            case 23:
            case 24:
            case 25:
            case 26:
                drawLabelBox(graphics, messageText, 1);
                break;

            case 27:
                if (cursorIndex == 0) {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 75, 0,
                                             60, images[14].getWidth(), 30);
                    break;
                }
                if (cursorIndex > 0) {
                    ;
                }
                break;

            case 28:
                if (cursorIndex > 0) {
                    drawBurst(graphics, -1, (flags[1] & 15) == 0);
                    break;
                }
                if (canCall) {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 75, 0,
                                             120, images[14].getWidth(), 30);
                    break;
                }
                GraphicsUtil.drawClipped(graphics, images[14],
                                         (176 - images[14].getWidth()) / 2, 75, 0, 90,
                                         images[14].getWidth(), 30);
                break;

            case 30:
            case 31:
                drawMenu(graphics);
                break;

            case 32:
                drawLabelBox(graphics, messageText, 10);
                break;

            case 40:
                GraphicsUtil.drawClipped(graphics, images[14],
                                         (176 - images[14].getWidth()) / 2, 75, 0, 30,
                                         images[14].getWidth(), 30);
                break;

            case 41:
                GraphicsUtil.drawClipped(graphics, images[14],
                                         (176 - images[14].getWidth()) / 2, 75, 0, 30,
                                         images[14].getWidth(), 30);
                if (flagSlots[0][0] != 0) {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 121, 0,
                                             15, images[14].getWidth(), 15);
                } else {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 121, 0,
                                             0, images[14].getWidth(), 15);
                }
                if (flagSlots[1][0] != 0) {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 45, 0,
                                             15, images[14].getWidth(), 15);
                    break;
                }
                GraphicsUtil.drawClipped(graphics, images[14],
                                         (176 - images[14].getWidth()) / 2, 45, 0, 0,
                                         images[14].getWidth(), 15);
                break;
        }
        // The translate above has to be undone before other screens draw.
        MainCanvas.setupViewport(graphics);
    }

    private final void paintHand(Graphics graphics, int hand) {
        if (hand == 0) {
            if (finished) {
                paintTiles(graphics, handCounts[0], 1, 2, 137);
                paintMelds(graphics, handCounts[0], handFlags[0], 2, 135, false);
                // The extra tile sits apart from the hand, at x 162 for hand 0 and x 3 for hand 1.
                paintTileAt(graphics, 0, 1, 162, 137);
                return;
            }
            paintTiles(graphics, handCounts[0], 4, 2, 137);
            paintMelds(graphics, handCounts[0], handFlags[0], 2, 135, false);
            paintTileAt(graphics, 0, 4, 162, 137);
        } else {
            if (handWonFlag) {
                paintTiles(graphics, handCounts[1], 1, 18, 25);
                paintMelds(graphics, handCounts[1], handFlags[1], 18, 27, true);
                paintTileAt(graphics, 1, 1, 3, 25);
            } else {
                paintTiles(graphics, handCounts[1], 3, 18, 25);
                paintMelds(graphics, handCounts[1], handFlags[1], 18, 27, true);
                paintTileAt(graphics, 1, 3, 3, 25);
            }
        }
    }

    /**
     * Tiles are laid left to right in tile-index order, 12 pixels apart, one per held copy.
     */
    static final void paintTiles(Graphics graphics, int counts[], int mode, int x,
                                 int y) {
        GraphicsUtil.saveClip(graphics);
        for (int tile = 0; tile < 34; tile++) {
            int count = getCount(counts, tile);
            for (int k = 0; k < count; k++) {
                drawTile(graphics, x, y, tile, mode);
                x += 12;
            }
        }
        GraphicsUtil.restoreClip(graphics);
    }

    private final void paintTileAt(Graphics graphics, int hand, int mode, int x, int y) {
        if (bestShape[hand] < 0) {
            return;
        }
        if (bestShape[hand] == 4095) {
            return;
        }
        GraphicsUtil.saveClip(graphics);
        drawTile(graphics, x, y, bestShape[hand], mode);
        GraphicsUtil.restoreClip(graphics);
    }

    static final void paintMelds(Graphics graphics, int counts[], int melds[], int startX,
                                 int y, boolean reverse) {
        GraphicsUtil.saveClip(graphics);
        int x;
        // In reverse, melds end at the right edge: each present meld moves the start 36 pixels
        // left of 156 + startX. For example, two melds with startX 18 start at 174 - 72 = 102.
        if (reverse) {
            x = 156 + startX;
            for (int m = 0; m < 4; m++) {
                int unused = 0;
                int tile;
                if ((tile = melds[m] & 0x00000FFF) != 4095) {
                    x = x - 36;
                }
            }
        } else {
            // Otherwise melds follow straight after the concealed tiles.
            x = startX + totalCount(counts) * 12;
        }
        for (int m = 0; m < 4; m++) {
            int group = melds[m] & 0x000FF000;
            int tile;
            if ((tile = melds[m] & 0x00000FFF) != 4095) {
                switch (group) {
                    case 4096:
                    case 8192:
                        drawTile(graphics, x + 0, y, tile, 1);
                        drawTile(graphics, x + 12, y, tile + 1, 1);
                        drawTile(graphics, x + 24, y, tile + 2, 1);
                        break;

                    case 16384:
                    case 32768:
                        drawTile(graphics, x + 0, y, tile, 1);
                        drawTile(graphics, x + 12, y, tile, 1);
                        drawTile(graphics, x + 24, y, tile, 1);
                        break;

                    // These four tiles overlap at 8-pixel steps and are drawn right to left, so
                    // the leftmost tile ends on top.
                    case 65536:
                    case 81920:
                        drawTile(graphics, x + 24, y, tile, 1);
                        drawTile(graphics, x + 16, y, tile, 1);
                        drawTile(graphics, x + 8, y, tile, 1);
                        drawTile(graphics, x + 0, y, tile, 1);
                        break;

                    // The outer two tiles use mode 0 and the inner two use mode 1, drawn last so
                    // they sit on top.
                    case 131072:
                        drawTile(graphics, x + 0, y, tile, 0);
                        drawTile(graphics, x + 24, y, tile, 0);
                        drawTile(graphics, x + 6, y, tile, 1);
                        drawTile(graphics, x + 18, y, tile, 1);
                        break;

                    case 262144:
                        drawTile(graphics, x + 0, y, tile, 1);
                        drawTile(graphics, x + 12, y, tile, 1);
                        break;

                    default:
                        break;
                }
                // Every meld takes 36 pixels, whatever its tile count.
                x = x + 36;
            }
        }
        GraphicsUtil.restoreClip(graphics);
    }

    private final void paintSlots(Graphics graphics, int row, int x, int y, int scale) {
        GraphicsUtil.saveClip(graphics);
        int unused = 0;
        // Up to 24 entries form two rows of 12, 16 pixels apart, while a tile is 19 pixels tall.
        // The lower row is always drawn last so it covers the overlap: with scale -1 the second
        // row lies above, so it is drawn first.
        for (int half = 0; half < 2; half++) {
            int start;
            if (row == 0) {
                if (half == 0) {
                    start = 0;
                } else {
                    start = 12;
                }
            } else if (half == 0) {
                start = 12;
            } else {
                start = 0;
            }
            for (int i = start; i < start + 12 && i < doraCounts[row];
                                i++) {
                int px = x + i % 12 * 12;
                int py = y + i / 12 * 16 * scale;
                // Low 12 bits give the tile; bit 0x200000 switches to mode 2, and bit 0x100000
                // adds red (0xFF0000) side lines.
                if ((locks[row][i] & 0x200000) == 0) {
                    drawTile(graphics, px + 0, py, locks[row][i] & 0xfff, 1);
                } else {
                    drawTile(graphics, px + 0, py, locks[row][i] & 0xfff, 2);
                }
                if ((locks[row][i] & 0x00100000) != 0) {
                    graphics.setClip(px + 0, py, 12, 19);
                    graphics.setColor(16711680);
                    graphics.drawLine(px + 0, py + 1, px + 0, py + 1 + 13);
                    graphics.drawLine(px + 0 + 11, py + 1, px + 0 + 11, py + 1 + 13);
                }
            }
        }
        GraphicsUtil.restoreClip(graphics);
    }

    private final void paintDiscards(Graphics graphics) {
        GraphicsUtil.saveClip(graphics);
        // Five stacks of two face-down tiles; the one at y 78 is drawn second so it sits on top.
        for (int i = 0; i < 5; i++) {
            drawTile(graphics, 14 + i * 12, 83, 0, 0);
            drawTile(graphics, 14 + i * 12, 78, 0, 0);
        }
        for (int i = 0; i < bonusCount2; i++) {
            // Face-up tiles fill the top of the stacks from the right (column 4) leftwards.
            drawTile(graphics, 14 + (4 - i) * 12, 78, discardTiles[i], 1);
        }
        for (int i = 0; i < 5 - bonusCount2; i++) {
            // The remaining face-down tiles go from column 5 on, two per column alternating y 83
            // and 78. For example, bonusCount2 1 gives four tiles in columns 5, 5, 6 and 6.
            drawTile(graphics, 14 + (i / 2 + 5) * 12, 83 - i % 2 * 5, 0, 0);
        }
        GraphicsUtil.restoreClip(graphics);
    }

}
