import javax.microedition.lcdui.Image;

final class MahjongGame extends MainCanvas {
    static final String[] labels;
    static OptionSelector cmdHelpAlt;
    static OptionSelector cmdBack;
    static OptionSelector cmdRecords;
    static OptionSelector colorSetting;
    static OptionSelector backSheet;
    static OptionSelector bannerSheet;
    static OptionSelector backBanner;
    static final String[] tileGraphicNames;
    static OptionSelector confirmSheet;
    static OptionSelector[] banners;
    static boolean hasFocus;
    static final short[][][] scoreTable;
    private static int difficulty;
    private static Image[] images;
    private static int[] counts;
    private static int phase;
    private static int[][] hands;
    private static int[] pickedTiles;
    private static int[][] meldSets;
    private static int[][] locks;
    private static int[] doraCounts;
    private static int[][] waitMasks;
    private static int[] flags;
    private static int coinsValue;
    private static int cellIndex;
    private static int pauseTimer;
    private static int[] scores;
    private static boolean firstRun;
    private static int cursorState;
    private static int turnCount;
    private static int[] pending;
    private static int pendingCount;
    private static int lastMove;
    private static int lastMoveCell;
    private static int[][] discardMasks;
    private static int reservedTile;
    private static boolean isOver;
    private static int mainSuit;
    private static int[] targetMelds;
    private static int pattern;
    private static int variant;

    /**
     * Picks one random group from tiles and returns its first tile plus a type tag, or 4095 when
     * nothing fits. Mask bits 0-8 allow suit ranks, 9-15 the seven honors, 16 switches from groups
     * of three to pairs, 17-23 allow runs starting at ranks 0-6, and 24-26 blank suit words 0-2
     * before counting.
     */
    private final int scoreMove(int mask, int tiles[]) {
        int[] nCombos = new int[4], nFree = new int[4];
        setAll(nCombos, 0, 0, 0, 0);
        setAll(nFree, 0, 0, 0, 0);
        int[] nRemain = copyArray(tiles);
        for (int n = 0; n < 3; n++) {
            if ((mask & 16777216 << n) != 0) {
                nRemain[n] = 0;
            }
        }
        for (int n = 0; n < 3; n++) {
            for (int m = 0; m < 7; m++) {
                if ((mask & 131072 << m) != 0) {
                    int minCount = 7;
                    for (int offset = 0; offset < 3; offset++) {
                        int count;
                        // A run can be formed only as often as its scarcest tile; starting at 7
                        // lets the first real count replace it.
                        if ((count = getCount(nRemain, n * 9 + m + offset)) < minCount) {
                            minCount = count;
                        }
                    }
                    // Stored under the run's lowest tile, rank m, which stops at 6 so the offsets
                    // reach rank 8 without crossing into the next suit.
                    setCount(nCombos, n * 9 + m, minCount);
                }
            }
        }
        int n;
        if ((mask & 65536) == 0) {
            n = 3;
        } else {
            n = 2;
        }
        for (int suit = 0; suit < 3; suit++) {
            for (int rank = 0; rank < 9; rank++) {
                if ((mask & 1 << rank) != 0) {
                    // Integer division drops leftovers: a count of 5 gives one group of three, or
                    // two pairs when bit 16 is set.
                    setCount(nFree, suit * 9 + rank, getCount(nRemain, suit * 9 + rank) / n);
                }
            }
        }
        for (int honor = 0; honor < 7; honor++) {
            if ((mask & 512 << honor) != 0) {
                setCount(nFree, 27 + honor, getCount(nRemain, 27 + honor) / n);
            }
        }
        int comboTotal = totalCount(nCombos);
        int freeTotal = totalCount(nFree);
        if (comboTotal + freeTotal == 0) {
            return 4095;
        }
        int roll;
        int[] bits;
        // Each counted group is one ticket: with 2 runs and 1 triplet the roll spans three values,
        // and the first two pick a run. Tags are 8192 for a run, 16384 for three alike and 262144
        // for a pair.
        if ((roll = GraphicsUtil.nextRandom(comboTotal + freeTotal)) >= comboTotal) {
            bits = nFree;
            if ((mask & 65536) == 0) {
                n = 16384;
            } else {
                n = 262144;
            }
        } else {
            bits = nCombos;
            n = 8192;
        }
        return pickRandomTile(bits) + n;
    }

    private final void setupLevel() {
        lastMove = 4095;
        lastMoveCell = 4095;
        cursorState = 255;
        firstRun = true;
        turnCount = 0;
        for (int i = 0; i < 4; i++) {
            waitMasks[1][i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            targetMelds[i] = 4095;
        }
        pendingCount = 0;
        int typeRoll = GraphicsUtil.nextRandom(100);
        int variantRoll = GraphicsUtil.nextRandom(100);
        // deal templates, indexed by pattern then variant
        int[][][][] patterns = { {
            {
                { 1792, 235012095 }, { 0, 251592703 }, { 0, 234946559 }, { 0, 251527679 }, { 0, 251527168 }
            }
        }, {
            {
                { 1792, 131071 }, { 0, 3584 }, { 0, 16711679 }, { 0, 217973247 }, { 0, 201195520 }
            }
        }, {
            {
                { 1792, 65790 }, { 0, 243007488 }, { 0, 8126718 }, { 34, 226230272 }, { 34, 192675840 }
            },
            {
                { 0, 234946814 }, { 0, 8126718 }, { 1308, 243007488 }, { 28, 226230272 }, { 28, 192675840 }
            },
            {
                { 0, 235011841 }, { 0, 8584961 }, { 1280, 8584961 }, { 0, 226623488 }, { 0, 226623488 }
            }
        }, {
            {
                { 0, 131071 }, { 0, 234881535 }, { 1792, 65534 }, { 0, 218104062 }, { 0, 184614910 }
            },
            {
                { 0, 131071 }, { 0, 234881535 }, { 1280, 16646144 }, { 0, 218104062 }, { 0, 184614910 }
            }
        }, {
            {
                { 0, 131071 }, { 0, 511 }, { 0, 243007488 }, { 0, 226623488 }, { 1280, 201195520 }
            },
            {
                { 1792, 234946814 }, { 0, 8126718 }, { 28, 243007488 }, { 28, 226230272 }, { 28, 192675840 }
            },
            {
                { 0, 65790 }, { 0, 108789760 }, { 34, 92012544 }, { 34, 58458112 }, { 1280, 8126718 }
            },
            {
                { 0, 131071 }, { 0, 3584 }, { 1792, 234881278 }, { 0, 218104319 }, { 0, 511 }
            }
        }, {
            {
                { 0, 33620992 }, { 0, 33816576 }, { 0, 33816576 }, { 1792, 33816608 }, { 1792, 33816704 }
            },
            {
                { 0, 234947071 }, { 1280, 167641088 }, { 0, 3584 }, { 0, 3584 }, { 0, 3584 }
            }
        } };
        int[] remaining;
        do {
            remaining = copyArray(hands[2]);
            // For rolls of 0-99, difficulty 0 splits 50/50 between patterns 0 and 1. Difficulty 1
            // gives pattern 2 80% (variants 30/45/25) and pattern 3 20% (variants 20/80).
            // Difficulty 2 gives pattern 4 75% (variants 15/30/25/30) and pattern 5 25% (variants
            // 40/60). Any other difficulty keeps the pattern and variant of the previous level.
            switch (difficulty) {
                case 0:
                    if (typeRoll < 50) {
                        pattern = 0;
                        variant = 0;
                        break;
                    }
                    pattern = 1;
                    variant = 0;
                    break;
                case 1:
                    if (typeRoll < 80) {
                        pattern = 2;
                        if (variantRoll < 30) {
                            variant = 0;
                            break;
                        }
                        if (variantRoll < 75) {
                            variant = 1;
                            break;
                        }
                        if (variantRoll < 100) {
                            variant = 2;
                            break;
                        }
                        break;
                    }
                    pattern = 3;
                    if (variantRoll < 20) {
                        variant = 0;
                        break;
                    }
                    if (variantRoll < 100) {
                        variant = 1;
                        break;
                    }
                    break;
                case 2:
                    if (typeRoll < 75) {
                        pattern = 4;
                        if (variantRoll < 15) {
                            variant = 0;
                            break;
                        }
                        if (variantRoll < 45) {
                            variant = 1;
                            break;
                        }
                        if (variantRoll < 70) {
                            variant = 2;
                            break;
                        }
                        if (variantRoll < 100) {
                            variant = 3;
                            break;
                        }
                        break;
                    }
                    pattern = 5;
                    if (variantRoll < 40) {
                        variant = 0;
                        break;
                    }
                    if (variantRoll < 100) {
                        variant = 1;
                        break;
                    }
                    break;
            }
        } while ((pickedTiles[1] = findBestTile(hands[1], patterns[pattern][variant], targetMelds, remaining)) == 4095);
        // Committing remaining is what takes the dealt tiles out of hands[2]. It happens only
        // after a successful pass.
        setAll(hands[2], remaining[0], remaining[1], remaining[2], remaining[3]);
        int[] bx = neighborMask(hands[1]);
        switch (pattern) {
            case 0:
                incrementCount(hands[2], pickedTiles[1]);
                setThresholds(5, 5, 6, 5, 7, 5);
                if (hands[2][3] == 0) {
                    // When the honor word of hands[2] is empty, scores[2] becomes 2 minus a roll
                    // of nextRandom(5).
                    scores[2] = 2 - GraphicsUtil.nextRandom(5);
                }
                // mainSuit ends as the highest suit word of hands[1] that is non-empty. If all
                // three are empty, it keeps its earlier value.
                for (int suit = 0; suit < 3; suit++) {
                    if (hands[1][suit] != 0) {
                        mainSuit = suit;
                    }
                }
                setAll(discardMasks[0], 134217727, 134217727, 134217727, 599186);
                // For the main suit only, the stage-0 and stage-1 masks are rebuilt from the
                // complement of neighborMask of hands[1].
                discardMasks[0][mainSuit] = ~bx[mainSuit] & 38347922;
                setAll(discardMasks[1], ~hands[1][0] & 0x36db6db, ~hands[1][1] & 0x36db6db, ~hands[1][2] & 0x36db6db, ~hands[1][3] & 0xdb6db);
                discardMasks[1][mainSuit] = ~bx[mainSuit] & 134217727;
                pendingCount = 0;
                break;
            case 1:
                incrementCount(hands[2], pickedTiles[1]);
                setThresholds(4, 5, 4, 5, 4, 5);
                setAll(discardMasks[0], ~bx[0], ~bx[1], ~bx[2], ~bx[3] & 0xdb649);
                setAll(discardMasks[1], ~bx[0], ~bx[1], ~bx[2], ~bx[3]);
                pending[0] = targetMelds[1];
                pending[1] = targetMelds[2];
                pending[2] = targetMelds[3];
                pending[3] = targetMelds[4];
                pendingCount = 4;
                break;
            case 2:
                incrementCount(hands[2], pickedTiles[1]);
                switch (variant) {
                    case 0:
                        setThresholds(5, 3, 4, 3, 4, 3);
                        setAll(discardMasks[0], 100663302, 100663302, 100663302, 1198372);
                        setAll(discardMasks[1], ~bx[0], ~bx[1], ~bx[2], ~bx[3]);
                        pending[0] = targetMelds[1];
                        pending[1] = targetMelds[3];
                        pending[2] = targetMelds[4];
                        pendingCount = 3;
                        break;
                    case 1:
                        setThresholds(5, 3, 4, 4, 3, 3);
                        setAll(discardMasks[0], 100663302, 100663302, 100663302, 1198372);
                        setAll(discardMasks[1], ~bx[0], ~bx[1], ~bx[2], ~bx[3]);
                        pending[0] = targetMelds[1];
                        pending[1] = targetMelds[3];
                        pending[2] = targetMelds[4];
                        pendingCount = 3;
                        break;
                    case 2:
                        setThresholds(5, 3, 5, 3, 5, 2);
                        setAll(discardMasks[0], 224256, 224256, 224256, 0);
                        setAll(discardMasks[1], ~bx[0], ~bx[1], ~bx[2], ~bx[3]);
                        pending[0] = targetMelds[1];
                        pending[1] = targetMelds[3];
                        pending[2] = targetMelds[4];
                        pendingCount = 3;
                        break;
                }
                break;
            case 3:
                pendingCount = 0;
                for (int word = 0; word < 4; word++) {
                    discardMasks[0][word] = ~bx[word];
                    discardMasks[1][word] = 0;
                }
                for (int tile = 0; tile < 34; tile++) {
                    if (getCount(hands[1], tile) == 0) {
                        // 7 fills a tile's whole field, so every tile absent from hands[1] is
                        // marked in the stage-1 mask.
                        setCount(discardMasks[1], tile, 7);
                    }
                }
                // Variant 0 keeps the picked tile in hands[1] and gives the tile of targetMelds[0]
                // to hands[2] instead. The other variant returns the picked tile to hands[2].
                if (variant == 0) {
                    setThresholds(7, 2, 7, 2, 18, 0);
                    incrementCount(hands[1], pickedTiles[1]);
                    decrementCount(hands[1], targetMelds[0] & 4095);
                    incrementCount(hands[2], targetMelds[0] & 4095);
                    break;
                }
                setThresholds(5, 3, 5, 3, 5, 2);
                incrementCount(hands[2], pickedTiles[1]);
                break;
            case 4:
                // Patterns 4 and 5 hold the picked tile in reservedTile instead of returning it to
                // hands[2].
                reservedTile = pickedTiles[1];
                switch (variant) {
                    case 0:
                        setThresholds(5, 3, 4, 4, 3, 3);
                        setAll(discardMasks[0], 0x7b6db6f & ~bx[0], 0x7b6db6f & ~bx[1], 0x7b6db6f & ~bx[2], 2097151 & ~bx[3]);
                        setAll(discardMasks[1], 134217727 & ~bx[0], 134217727 & ~bx[1], 134217727 & ~bx[2], 2097151 & ~bx[3]);
                        pendingCount = 0;
                        break;
                    case 1:
                        setThresholds(5, 3, 5, 4, 3, 3);
                        setAll(discardMasks[0], 117440519, 117440519, 117440519, 2097151);
                        setAll(discardMasks[1], 134217727 & ~bx[0], 134217727 & ~bx[1], 134217727 & ~bx[2], 2097151 & ~bx[3]);
                        pending[0] = targetMelds[1];
                        pending[1] = targetMelds[3];
                        pending[2] = targetMelds[4];
                        pendingCount = 3;
                        break;
                    case 2:
                        setThresholds(7, 3, 4, 3, 4, 3);
                        setAll(discardMasks[0], 100663302, 100663302, 100663302, 1198372);
                        setAll(discardMasks[1], ~bx[0], ~bx[1], ~bx[2], ~bx[3]);
                        pending[0] = targetMelds[1];
                        pending[1] = targetMelds[2];
                        pending[2] = targetMelds[3];
                        pendingCount = 3;
                        break;
                    case 3:
                        setThresholds(6, 3, 6, 2, 4, 3);
                        setAll(discardMasks[0], ~bx[0], ~bx[1], ~bx[2], ~bx[3]);
                        setAll(discardMasks[1], ~hands[1][0], ~hands[1][1], ~hands[1][2], ~hands[1][3]);
                        pending[0] = targetMelds[3];
                        pending[1] = targetMelds[4];
                        pendingCount = 2;
                        break;
                }
                break;
            case 5:
                reservedTile = pickedTiles[1];
                if (variant == 0) {
                    setThresholds(9, 2, 4, 3, 18, 0);
                    pending[0] = targetMelds[1];
                    pending[1] = targetMelds[2];
                    pendingCount = 2;
                    setAll(discardMasks[0], 134217727, 0, 134217727, 2096640);
                    setAll(discardMasks[1], 134217727, 51130371, 134217727, 2097095);
                    break;
                }
                if (variant == 1) {
                    setThresholds(9, 2, 4, 3, 18, 0);
                    pending[0] = targetMelds[3];
                    pending[1] = targetMelds[4];
                    pendingCount = 2;
                    setAll(discardMasks[0], 134217727 & ~bx[0], 134217727 & ~bx[1], 134217727 & ~bx[2], 898560);
                    setAll(discardMasks[1], 134217727 & ~bx[0], 134217727 & ~bx[1], 134217727 & ~bx[2], 1797120);
                    break;
                }
                break;
        }
        // Reset to the 4095 sentinel so no tile counts as picked when play starts.
        pickedTiles[1] = 4095;
    }

    private final boolean stepMode() {
        switch (pattern) {
            case 0:
                return tryModeZero();
            case 1:
                return tryModeOne();
            case 2:
                return pickMove();
            case 3:
                return tryModeThree();
            case 4:
                return pickCleanMove();
            case 5:
                return pickNegatedMove();
            case 99:
                return checkFinish();
            default:
                return false;
        }
    }

    private final boolean tryAdvance() {
        boolean bool = false;
        switch (pattern) {
            case 4:
                bool = tryModeFour();
                break;
            case 5:
                bool = fillRegion();
                break;
        }
        if (bool) {
            hasAnyWait(waitMasks[1], hands[1]);
            // Patterns 4 and 5 get the first chance to finish. Waits are rebuilt from hands[1]
            // before cellIndex is scored.
            if (scoreDiscard(1, cellIndex) > 0) {
                setNextState2(28);
                return true;
            }
        }
        if (pattern == 99) {
            return false;
        }
        // Halving is integer, so coinsValue 7 compares 3 against scores[1]. While half the coins
        // exceed the score, pending targets are tried. Otherwise only a wait on cellIndex can
        // score.
        if (coinsValue / 2 > scores[1]) {
            switch (pattern) {
                case 1:
                    swapPendingPair();
                    break;
                case 2:
                    placeHint();
                    break;
                case 4:
                    placeHint();
                    resetLevel();
                    break;
            }
            for (int i = 0; i < pendingCount; i++) {
                int[] bits;
                if (getCount(bits = encodeTileMask(pending[i]), cellIndex) > 0) {
                    lastMove = pending[i];
                    lastMoveCell = cellIndex;
                    // The last entry is swapped into slot i, so pending order is not kept.
                    pending[i] = pending[pendingCount - 1];
                    pendingCount--;
                    // Only type 8192 and 32768 moves change the state. Any other type still
                    // returns true with lastMove set.
                    switch (lastMove & 0xff000) {
                        case 8192:
                            setNextState2(24);
                            break;
                        case 32768:
                            setNextState2(23);
                            break;
                    }
                    return true;
                }
            }
            return false;
        }
        if (getCount(waitMasks[1], cellIndex) > 0) {
            if (scoreDiscard(1, cellIndex) > 0) {
                setNextState2(28);
                return true;
            }
            return false;
        }
        return false;
    }

    private final boolean canFinish() {
        switch (pattern) {
            case 0:
                return tryPlaceCell();
            case 99:
                return canSkip();
        }
        // This is the same threshold as in tryAdvance. With coinsValue 9, a score of 4 finishes
        // and a score of 3 does not.
        if (coinsValue / 2 <= scores[1]) {
            return true;
        }
        return false;
    }

    private final boolean tryModeZero() {
        Object object = null;
        switch (computeLevel()) {
            case 0:
                pickedTiles[1] = pickDiscard(discardMasks[0]);
                isOver = false;
                break;
            case 1:
                pickedTiles[1] = pickDiscard(discardMasks[1]);
                // Honor tiles 27-33 divide to 3, never a suit 0-2, so an honor discard here always
                // sets isOver.
                if (pickedTiles[1] / 9 == mainSuit) {
                    isOver = false;
                    break;
                }
                isOver = true;
                break;
            case 2:
                // Waits are computed only on the first stage-2 call after setupLevel sets
                // firstRun.
                if (firstRun) {
                    computeWaits2();
                }
                setMasks(16777215, 16777215, 16777215, 16777215);
                isOver = true;
                pickedTiles[1] = pickRandomTile(hands[2]);
                // The drawn tile leaves hands[2] only when it scores. Otherwise it stays there,
                // and a discard from the stage-2 mask replaces the pick.
                if (getCount(waitMasks[1], pickedTiles[1]) > 0 && scoreDiscard(1, pickedTiles[1]) > 0) {
                    decrementCount(hands[2], pickedTiles[1]);
                    setNextState2(28);
                    return true;
                }
                pickedTiles[1] = pickDiscard(discardMasks[2]);
                break;
            case 3:
                if (tryCompleteSet()) {
                    setNextState2(28);
                    return true;
                }
                pickedTiles[1] = pickDiscard(discardMasks[2]);
                isOver = true;
                break;
        }
        return false;
    }

    private final boolean tryPlaceCell() {
        if (hands[1][3] == 0) {
            if (coinsValue / 2 <= scores[1]) {
                return true;
            }
            return false;
        }
        if (!hasNoTerminals(meldSets[1])) {
            if (coinsValue / 2 <= scores[1]) {
                return true;
            }
            return false;
        }
        boolean bool = false;
        int[] nMove = new int[4];
        int nMoves = 0;
        // 16646655 sets bits 0-8 and 17-23: ranks 0-8 and run starts 0-6, groups of three, no
        // honors. The added bit 24+mainSuit blanks the main suit, so replacements come from the
        // other suits.
        int mask = 16646655 + (16777216 << mainSuit);
        for (int i = 27; i < 34; i++) {
            int n;
            if ((n = getCount(hands[1], i)) == 1) {
                bool = true;
            }
            // Each honor triplet in hands[1] is traded for a random group from hands[2] and then
            // zeroed. Returning false when no group fits keeps trades already made earlier in this
            // loop.
            if (n == 3) {
                nMove[nMoves] = scoreMove(mask, hands[2]);
                if ((nMove[nMoves] & 4095) == 4095) {
                    return false;
                }
                addFlags(hands[2], i, 32768);
                setCount(hands[1], i, 0);
                removeEncoded(hands[2], nMove[nMoves]);
                addEncoded(hands[1], nMove[nMoves]);
                nMoves++;
            }
        }
        // A lone honor calls for a main-suit tile. The first rank with at least two copies in
        // hands[2] that is not in locks[1] moves one copy into hands[1].
        if (bool) {
            for (int i = 0; i < 9; i++) {
                int tile = i + 9 * mainSuit;
                if (getCount(hands[2], tile) >= 2) {
                    boolean free = true;
                    for (int k = 0; k < doraCounts[1]; k++) {
                        if ((locks[1][k] & 4095) == tile) {
                            free = false;
                        }
                    }
                    if (free) {
                        decrementCount(hands[2], tile);
                        incrementCount(hands[1], tile);
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    private final boolean tryModeOne() {
        Object object = null;
        boolean bool = false;
        switch (computeLevel()) {
            case 0:
                pickedTiles[1] = pickDiscard(discardMasks[0]);
                // In stages 0 and 1, one roll in three sets isOver.
                isOver = GraphicsUtil.nextRandom(3) == 0;
                break;
            case 1:
                pickedTiles[1] = pickDiscard(discardMasks[1]);
                isOver = GraphicsUtil.nextRandom(3) == 0;
                break;
            case 2:
                if ((flags[1] & 240) == 0 && hasNoTerminals(meldSets[1])) {
                    // This needs targets 2 and 3 not both to be type 32768, and targets 2, 3 and 4
                    // not all to be equal. At most one of the three branches runs, exchanging a
                    // group between hands[1] and hands[2].
                    if (((targetMelds[2] & 0xff000) != 32768 || (targetMelds[3] & 0xff000) != 32768) && (targetMelds[2] != targetMelds[3] || targetMelds[2] != targetMelds[4] || targetMelds[3] != targetMelds[4])) {
                        if (canPlayTile(hands[2], targetMelds[4])) {
                            addEncoded(hands[2], targetMelds[2]);
                            removeEncoded(hands[2], targetMelds[4]);
                            removeEncoded(hands[1], targetMelds[2]);
                            addEncoded(hands[1], targetMelds[4]);
                        } else if ((targetMelds[2] & 0xff000) == 8192 && canPlayTile(hands[2], targetMelds[2])) {
                            addEncoded(hands[2], targetMelds[4]);
                            removeEncoded(hands[2], targetMelds[2]);
                            removeEncoded(hands[1], targetMelds[4]);
                            addEncoded(hands[1], targetMelds[2]);
                        } else if ((targetMelds[3] & 0xff000) == 8192 && canPlayTile(hands[2], targetMelds[3])) {
                            addEncoded(hands[2], targetMelds[4]);
                            removeEncoded(hands[2], targetMelds[3]);
                            removeEncoded(hands[1], targetMelds[4]);
                            addEncoded(hands[1], targetMelds[3]);
                        }
                    }
                    // This is set even when no branch applied. The stage then goes to state 27
                    // whenever flags[1] bits 4-7 are clear and hasNoTerminals holds.
                    bool = true;
                }
                if (firstRun) {
                    computeWaits2();
                }
                setMasks(16777215, 16777215, 16777215, 16777215);
                isOver = true;
                if (bool) {
                    setNextState2(27);
                    return true;
                }
                pickedTiles[1] = pickRandomTile(hands[2]);
                if (getCount(waitMasks[1], pickedTiles[1]) > 0 && scoreDiscard(1, pickedTiles[1]) > 0) {
                    decrementCount(hands[2], pickedTiles[1]);
                    setNextState2(28);
                    return true;
                }
                pickedTiles[1] = pickDiscard(discardMasks[2]);
                break;
            case 3:
                if (tryCompleteSet()) {
                    setNextState2(28);
                    return true;
                }
                pickedTiles[1] = pickDiscard(discardMasks[2]);
                isOver = true;
                break;
        }
        return false;
    }

    private final void swapPendingPair() {
        // This acts only when cellIndex and the tile of pending[0] are both in 27-29 and hands[2]
        // holds at least three of cellIndex; otherwise nothing changes.
        if (cellIndex < 27 || cellIndex >= 30) {
            return;
        }
        if ((pending[0] & 4095) < 27 || (pending[0] & 4095) >= 30) {
            return;
        }
        if (getCount(hands[2], cellIndex) < 3) {
            return;
        }
        // The old target's tiles move from hands[2] to hands[1]. Then pending[0] is re-tagged
        // 32768 on cellIndex, and those tiles move from hands[1] to hands[2].
        int[] nMove = encodeTileMask(pending[0]);
        subtractAll(hands[2], nMove);
        addAll(hands[1], nMove);
        pending[0] = 32768 | cellIndex;
        nMove = encodeTileMask(pending[0]);
        addAll(hands[2], nMove);
        subtractAll(hands[1], nMove);
    }
}
