import javax.microedition.media.Player;

final class MahjongGame extends MainCanvas {
    static final String[] labels;
    static OptionSelector cmdBack;
    static OptionSelector colorSetting;
    static OptionSelector backBanner;
    static OptionSelector[] banners;
    static ScrollTextView board;
    static String[][] displayModeNames;
    static Player[] players;
    static final int[] rowMasks1;
    static final int[] rowMasks2;
    static final int[] pointTable;
    static final int[] fixedCells;
    static final short[][][] scoreTable;
    private static int cursorMask;
    private static int[] candidateTiles;
    private static int[][] handCounts;
    private static int[] bestShape;
    private static int[][] handFlags;
    private static int[][] locks;
    private static int[][] flagSlots;
    private static int[] bonusCount3;
    private static int[] flags;
    private static int packedStatus;
    private static int coinsValue;
    private static boolean closedFlag;
    private static boolean canCall;
    private static int discardState;
    private static int fanBase;
    private static int bestCount;
    private static int limitLevel;
    private static int baseScore;
    private static int bonusFan;
    private static int doraCount;
    private static int bestTile;
    private static int handBits2;
    private static int activeMeld;
    private static int currentTile;
    private static int currentPairs;
    private static int bonusCount;
    private static int currentWaitTile;

    // Score a discard for one seat and update discard state metadata
    private final int scoreDiscard(int seat, int tile) {
        boolean isDealer = (flags[seat] & 0xf) == 0;
        boolean noTerminals = hasNoTerminals(handFlags[seat]);
        int[] tripletTiles = new int[34];
        discardState = 0;
        fanBase = 0;
        bestCount = 0;
        limitLevel = 0;
        baseScore = 0;
        bonusFan = 0;
        doraCount = 0;
        bestTile = 0;
        handBits2 = 0;
        resetScoreCounters(0);
        activeMeld = tile;
        currentTile = seat;
        int[] handCopy;
        incrementCount(handCopy = copyArray(handCounts[seat]), tile);
        int[] workCounts = copyArray(handCopy);
        for (int m = 0; m < 4; m++) {
            addEncoded(workCounts, handFlags[seat][m]);
        }
        // Only seat 1 is checked for exactly 14 tiles once open melds are added. Any failure here
        // returns a penalty of -12000 for the dealer or -8000 otherwise, with discardState 1.
        if (seat == 1 && totalCount(workCounts) != 14) {
            discardState = 1;
            if (isDealer) {
                baseScore = -12000;
                return baseScore;
            }
            baseScore = -8000;
            return baseScore;
        }
        // The result is discarded; the next line reads flagSlots[seat], built from the hand
        // without the tile.
        hasAnyWait(flagSlots[seat], handCounts[seat]);
        if (getCount(flagSlots[seat], tile) == 0) {
            discardState = 1;
            if (isDealer) {
                baseScore = -12000;
                return baseScore;
            }
            baseScore = -8000;
            return baseScore;
        }
        // A tile that passes the wait check but satisfies canCallOnTile gets the same penalty with
        // discardState 3.
        if (canCallOnTile(seat, tile)) {
            discardState = 3;
            if (isDealer) {
                baseScore = -12000;
                return baseScore;
            }
            baseScore = -8000;
            return baseScore;
        }
        // A limit hand ends scoring at once: 48000 or 32000 per pattern, discardState 5.
        limitLevel = countYakuPatterns(seat, workCounts, tile);
        if (limitLevel > 0) {
            discardState = 5;
            if (isDealer) {
                baseScore = limitLevel * 48000;
                return baseScore;
            }
            baseScore = limitLevel * 32000;
            return baseScore;
        }
        doraCount = countTriplets(seat, workCounts);
        bonusFan = countWaitingTiles(seat, workCounts);
        if (isSevenPairsHand(handCopy)) {
            // 25 matches the special case in lookupBasePoints that forces row 0.
            currentPairs = 25;
            bonusCount = countFanPoints(seat, workCounts, candidateTiles, 5, true);
            updateBest();
        }
        int slot = 0;
        for (int m = 0; m < 4; m++) {
            // Open melds with a real tile fill the leading candidate slots; slot ends as their
            // count.
            if ((handFlags[seat][m] & 0xfff) != 4095) {
                candidateTiles[slot] = handFlags[seat][m];
                slot++;
            }
        }
        int[] remaining = copyArray(handCounts[seat]);
        // Honor triplets held concealed are fixed as 0x8000 melds and removed before the search,
        // since honors cannot form runs.
        for (int h = 27; h < 34; h++) {
            int count;
            if ((count = getCount(remaining, h)) == 3) {
                candidateTiles[slot] = h | 0x8000;
                slot++;
                setCount(remaining, h, 0);
            }
        }
        int tripletCount = 0;
        // Every tile with at least two copies is kept as a pair candidate for the loop below.
        for (int t = 0; t < 34; t++) {
            int count;
            if ((count = getCount(remaining, t)) >= 2) {
                tripletTiles[tripletCount] = t;
                tripletCount++;
            }
        }
        // The hand lacks the tile, so one more copy completes the pair. One copy is removed, the
        // pair goes in slot and the search fills from slot + 1.
        if (getCount(remaining, tile) > 0) {
            int[] singleRemoved;
            decrementCount(singleRemoved = copyArray(remaining), tile);
            // The search must be reset before each new remainder, or it would continue the
            // previous enumeration.
            resetSearch();
            candidateTiles[slot] = tile | 0x40000;
            int status;
            do {
                resetScoreCounters(slot + 1);
                // A negative status stops before scoring. Status 0 means this is the last result,
                // which is still scored.
                if ((status = searchMeldSet(singleRemoved, slot + 1)) < 0) {
                    break;
                }
                currentPairs = calcDiscardValue(candidateTiles, noTerminals, flags[seat], 2);
                bonusCount = countFanPoints(seat, workCounts, candidateTiles, 5, false);
                updateBest();
            } while (status != 0);
        }
        for (int t = 0; t < tripletCount; t++) {
            int[] pairRemoved;
            setCount(pairRemoved = copyArray(remaining), tripletTiles[t], getCount(pairRemoved, tripletTiles[t]) - 2);
            candidateTiles[slot] = tripletTiles[t] | 0x40000;
            // The tile completes a triplet only when two copies remain after the pair is taken
            // out.
            if (getCount(pairRemoved, tile) >= 2) {
                int[] tileRemoved;
                setCount(tileRemoved = copyArray(pairRemoved), tile, getCount(tileRemoved, tile) - 2);
                if (canCall) {
                    candidateTiles[slot + 1] = tile | 0x8000;
                } else {
                    candidateTiles[slot + 1] = tile | 0x4000;
                }
                resetSearch();
                int status;
                do {
                    resetScoreCounters(slot + 2);
                    if ((status = searchMeldSet(tileRemoved, slot + 2)) < 0) {
                        break;
                    }
                    currentPairs = calcDiscardValue(candidateTiles, noTerminals, flags[seat], 0);
                    bonusCount = countFanPoints(seat, workCounts, candidateTiles, 4, false);
                    updateBest();
                } while (status != 0);
            }
            // Suited tiles only: try the tile as part of a run
            if (tile < 27) {
                int pos;
                if ((pos = tile % 9) > 0 && pos < 8 && getCount(pairRemoved, tile - 1) > 0 && getCount(pairRemoved, tile + 1) > 0) {
                    int[] runRemoved;
                    decrementCount(runRemoved = copyArray(pairRemoved), tile - 1);
                    decrementCount(runRemoved, tile + 1);
                    if (canCall) {
                        candidateTiles[slot + 1] = tile - 1 | 0x2000;
                    } else {
                        candidateTiles[slot + 1] = tile - 1 | 0x1000;
                    }
                    resetSearch();
                    int status;
                    do {
                        resetScoreCounters(slot + 2);
                        if ((status = searchMeldSet(runRemoved, slot + 2)) < 0) {
                            break;
                        }
                        currentPairs = calcDiscardValue(candidateTiles, noTerminals, flags[seat], 2);
                        bonusCount = countFanPoints(seat, workCounts, candidateTiles, 0, false);
                        updateBest();
                    } while (status != 0);
                }
                // At position 2 the run 0-1-2 waits only on its end tile, so it gets extra 2 and
                // mode 1; other high-end waits get extra 0 and mode 2.
                if (pos >= 2 && getCount(pairRemoved, tile - 1) > 0 && getCount(pairRemoved, tile - 2) > 0) {
                    int[] runRemoved;
                    decrementCount(runRemoved = copyArray(pairRemoved), tile - 1);
                    decrementCount(runRemoved, tile - 2);
                    if (canCall) {
                        candidateTiles[slot + 1] = tile - 2 | 0x2000;
                    } else {
                        candidateTiles[slot + 1] = tile - 2 | 0x1000;
                    }
                    resetSearch();
                    int status;
                    do {
                        resetScoreCounters(slot + 2);
                        if ((status = searchMeldSet(runRemoved, slot + 2)) < 0) {
                            break;
                        }
                        currentPairs = calcDiscardValue(candidateTiles, noTerminals, flags[seat], pos == 2 ? 2 : 0);
                        bonusCount = countFanPoints(seat, workCounts, candidateTiles, pos == 2 ? 1 : 2, false);
                        updateBest();
                    } while (status != 0);
                }
                // Position 6 is the mirror edge case, run 6-7-8 waiting on its low tile.
                if (pos <= 6 && getCount(pairRemoved, tile + 1) > 0 && getCount(pairRemoved, tile + 2) > 0) {
                    int[] runRemoved;
                    decrementCount(runRemoved = copyArray(pairRemoved), tile + 1);
                    decrementCount(runRemoved, tile + 2);
                    if (canCall) {
                        candidateTiles[slot + 1] = tile | 0x2000;
                    } else {
                        candidateTiles[slot + 1] = tile | 0x1000;
                    }
                    resetSearch();
                    int status;
                    do {
                        resetScoreCounters(slot + 2);
                        if ((status = searchMeldSet(runRemoved, slot + 2)) < 0) {
                            break;
                        }
                        currentPairs = calcDiscardValue(candidateTiles, noTerminals, flags[seat], pos == 6 ? 2 : 0);
                        bonusCount = countFanPoints(seat, workCounts, candidateTiles, pos == 6 ? 1 : 2, false);
                        updateBest();
                    } while (status != 0);
                }
            }
        }
        // Negative base means no decomposition scored (discardState 2); otherwise discardState 4.
        baseScore = lookupBasePoints(isDealer, fanBase, bestCount);
        if (baseScore < 0) {
            discardState = 2;
        } else {
            discardState = 4;
        }
        return baseScore;
    }

    // Count fan for the selected hand configuration
    private final int countFanPoints(int seat, int[] counts, int[] tiles, int mode, boolean selfDrawn) {
        int fan = 0;
        int extraFan = 0;
        int pairTile = 4095;
        boolean noTerminals = hasNoTerminals(handFlags[seat]);
        int[] groupA = new int[4];
        int[] groupB = new int[4];
        int[] groupC = new int[4];
        int[] groupD = new int[4];
        for (int i = 0; i < 4; i++) {
            groupA[i] = 0;
            groupB[i] = 0;
            groupC[i] = 0;
            groupD[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int kind = tiles[i] & 0xff000;
            int tile;
            if ((tile = tiles[i] & 0xfff) != 4095) {
                // Runs (0x1000, 0x2000) go only to groupA and the pair only sets pairTile; those
                // cases use continue, which skips the rest of this loop pass. Every kind that
                // reaches break is also counted in groupB, and 0x8000 and 0x20000 additionally in
                // groupC.
                switch (kind) {
                    case 4096:
                    case 8192:
                        {
                            incrementCount(groupA, tile);
                            continue;
                        }
                    case 16384:
                    case 32768:
                        break;
                    case 65536:
                    case 81920:
                    case 131072:
                        {
                            incrementCount(groupD, tile);
                            break;
                        }
                    case 262144:
                        pairTile = tile;
                        continue;
                    default:
                        continue;
                }
                incrementCount(groupB, tile);
                if (kind == 131072 || kind == 32768) {
                    incrementCount(groupC, tile);
                }
            }
        }
        // Flags 0x20 and 0x10 are exclusive here: 0x20 wins with 2 fan.
        if ((flags[seat] & 0x20) != 0) {
            currentWaitTile |= 0x200;
            fan += 2;
        } else if ((flags[seat] & 0x10) != 0) {
            currentWaitTile |= 1;
            fan++;
        }
        if ((flags[seat] & 0x10) != 0 && bonusCount3[seat] > 0) {
            currentWaitTile |= 2;
            fan++;
        }
        if (noTerminals && canCall) {
            currentWaitTile |= 4;
            fan++;
        }
        // Only mode 2 qualifies, so this bit is never set for a pair, triplet, middle or edge
        // wait. The pair tile must also differ from tiles 30 plus the seat's and packedStatus's
        // low nibble.
        if (noTerminals && mode == 2 && totalCount(groupA) == 4 && pairTile != 4095 && getCount(rowMasks2, pairTile) == 0 && 30 + (flags[seat] & 0xf) != pairTile
                && 30 + (packedStatus & 0xf) != pairTile) {
            currentWaitTile |= 8;
            fan++;
        }
        if (noTerminals) {
            int pongs = 0;
            for (int i = 0; i < 27; i++) {
                // A count of 2 in groupA means the same run appears twice. One such run scores 1,
                // two score 3.
                if (getCount(groupA, i) >= 2) {
                    pongs++;
                }
            }
            if (pongs == 1) {
                currentWaitTile |= 0x10;
                fan++;
            } else if (pongs == 2) {
                currentWaitTile |= 0x100000;
                fan += 3;
            }
        }
        int[] fixedHits;
        if (totalCount(fixedHits = intersect(counts, fixedCells)) == 0) {
            currentWaitTile |= 0x20;
            fan++;
        }
        if (coinsValue == 0 && !closedFlag) {
            currentWaitTile |= 0x40;
            fan++;
        }
        if (closedFlag) {
            currentWaitTile |= 0x80;
            fan++;
        }
        if (selfDrawn) {
            currentWaitTile |= 0x400;
            fan += 2;
        }
        int[] pointHits;
        if (totalCount(pointHits = intersect(counts, pointTable)) == 0) {
            currentWaitTile |= 0x10000;
            fan += 2;
        } else {
            int[] groupAMask;
            int[] groupBHits;
            if (totalCount(groupAMask = maskCopy(groupA, 132382712, 132382712, 132382712, 0)) == 0 && totalCount(groupBHits = intersect(groupB, pointTable)) == 0 && pairTile != 4095
                    && getCount(pointTable, pairTile) == 0) {
                int[] allMask;
                if (totalCount(allMask = maskCopy(counts, 0, 0, 0, 2097151)) == 0) {
                    currentWaitTile |= 0x400000;
                    if (noTerminals) {
                        fan += 3;
                    } else {
                        fan += 2;
                    }
                } else {
                    currentWaitTile |= 0x800;
                    if (noTerminals) {
                        fan += 2;
                    } else {
                        fan++;
                    }
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            if (getCount(groupA, i + 0) != 0 && getCount(groupA, i + 9) != 0 && getCount(groupA, i + 18) != 0) {
                currentWaitTile |= 0x1000;
                if (noTerminals) {
                    fan += 2;
                } else {
                    fan++;
                }
            }
            if (getCount(groupB, i + 0) != 0 && getCount(groupB, i + 9) != 0 && getCount(groupB, i + 18) != 0) {
                currentWaitTile |= 0x8000;
                fan += 2;
            }
        }
        for (int i = 0; i < 3; i++) {
            if ((groupA[i] & 3) != 0 && (groupA[i] & 0xe00) != 0 && (groupA[i] & 0x1c0000) != 0) {
                currentWaitTile |= 0x2000;
                if (noTerminals) {
                    fan += 2;
                } else {
                    fan++;
                }
            }
        }
        if (totalCount(groupB) == 4) {
            currentWaitTile |= 0x4000;
            fan += 2;
        }
        if (totalCount(groupC) == 3) {
            currentWaitTile |= 0x20000;
            fan += 2;
        }
        if (totalCount(groupD) == 3) {
            currentWaitTile |= 0x40000;
            fan += 2;
        }
        if (getCount(counts, 27) != 0 && getCount(counts, 28) != 0 && getCount(counts, 29) != 0) {
            currentWaitTile |= 0x80000;
            fan += 2;
        }
        // Fires when two of the three suit words are empty. With the fourth word also empty it
        // scores 5 or 6, otherwise 2 or 3.
        if ((counts[0] | counts[1]) == 0 || (counts[0] | counts[2]) == 0 || (counts[1] | counts[2]) == 0) {
            if (counts[3] == 0) {
                currentWaitTile |= 0x800000;
                if (noTerminals) {
                    fan += 6;
                } else {
                    fan += 5;
                }
            } else {
                currentWaitTile |= 0x200000;
                if (noTerminals) {
                    fan += 3;
                } else {
                    fan += 2;
                }
            }
        }
        if (doraCount > 0) {
            currentWaitTile |= 0x100;
            fan += doraCount;
        }
        // bonusFan is added only when some other pattern scored, so it never produces fan on its
        // own.
        if (fan > 0) {
            fan += bonusFan;
        }
        return fan;
    }

    private final int countYakuPatterns(int seat, int[] counts, int tile) {
        int[] work = copyArray(counts);
        int dealerBit = (flags[seat] & 0xf) == 0 ? 1 : 0;
        boolean noTerminals = hasNoTerminals(handFlags[seat]);
        int yakuCount = 0;
        if (isCallWindowOpen()) {
            if (dealerBit != 0) {
                handBits2 |= 1;
            } else {
                handBits2 |= 2;
            }
            yakuCount++;
        }
        if (isSpecialHand(work)) {
            handBits2 |= 0x800;
            yakuCount++;
        }
        int[] mask2;
        if (totalCount(mask2 = maskCopy(work, 134217727, 134217727, 134217727, 0)) == 0) {
            handBits2 |= 4;
            yakuCount++;
        }
        int[] mask3;
        if (totalCount(mask3 = maskCopy(work, 134217727, 119304199, 134217727, 2097095)) == 0) {
            handBits2 |= 8;
            yakuCount++;
        }
        int[] mask4;
        if (totalCount(mask4 = maskCopy(work, 16777208, 16777208, 16777208, 2097151)) == 0) {
            handBits2 |= 0x400;
            yakuCount++;
        }
        if (canCall && noTerminals || !canCall && getCount(work, tile) == 2) {
            int count = 0;
            for (int i = 0; i < 34; i++) {
                switch (getCount(work, i)) {
                    case 1:
                        count = 0;
                        // Any tile held exactly once rules out the all-triplet shape. count is
                        // zeroed and i = 34 ends the loop.
                        i = 34;
                        break;
                    case 3:
                    case 4:
                        count++;
                        break;
                    default:
                        break;
                }
            }
            if (count == 4) {
                handBits2 |= 0x10;
                yakuCount++;
            }
        }
        // 18 tiles can only be reached with four quads counted in.
        if (totalCount(work) == 18) {
            handBits2 |= 0x20;
            yakuCount++;
        }
        int[] rowHits;
        // The pattern splits on whether one of tiles 30 to 33 is held as exactly a pair: 0x80 with
        // such a pair, otherwise 0x40.
        if (totalCount(rowHits = intersect(work, rowMasks1)) >= 11) {
            for (int i = 0; i < 4; i++) {
                if (getCount(work, 30 + i) == 2) {
                    handBits2 |= 0x80;
                    yakuCount++;
                    break;
                }
            }
            if ((handBits2 & 0x80) == 0) {
                handBits2 |= 0x40;
                yakuCount++;
            }
        }
        int honorTriplets = 0;
        for (int i = 0; i < 3; i++) {
            if (getCount(work, 27 + i) >= 3) {
                honorTriplets++;
            }
        }
        if (honorTriplets == 3) {
            handBits2 |= 0x100;
            yakuCount++;
        }
        if (noTerminals && work[3] == 0) {
            int onlyTile = 0;
            // If all three suit words are empty, onlyTile stays 0 and this pattern is skipped.
            if (work[1] + work[2] == 0) {
                onlyTile = work[0];
            }
            if (work[0] + work[2] == 0) {
                onlyTile = work[1];
            }
            if (work[0] + work[1] == 0) {
                onlyTile = work[2];
            }
            if (onlyTile != 0) {
                for (int bit = 0; bit < 9; bit++) {
                    // Matches when the single remaining suit word, less one copy of one of its
                    // nine tiles, equals the fixed pattern. That return ends the search, so 0x200
                    // is the last bit checked.
                    if (onlyTile - (1 << bit * 3) == 52728395) {
                        handBits2 |= 0x200;
                        return yakuCount + 1;
                    }
                }
                return yakuCount;
            }
        }
        return yakuCount;
    }

    private final int calcDiscardValue(int[] tiles, boolean noTerminals, int seatFlags, int extra) {
        int base = 20;
        if (noTerminals && !canCall) {
            base = 30;
        }
        for (int m = 0; m < 5; m++) {
            int tile;
            if ((tile = tiles[m] & 0xfff) != 4095) {
                int kind = tiles[m] & 0xff000;
                // Each triplet or quad kind is worth double when its tile is in fixedCells.
                int hit = getCount(fixedCells, tile) != 0 ? 1 : 0;
                switch (kind) {
                    case 16384:
                        if (hit != 0) {
                            base += 4;
                            break;
                        }
                        base += 2;
                        break;
                    case 32768:
                        if (hit != 0) {
                            base += 8;
                            break;
                        }
                        base += 4;
                        break;
                    case 65536:
                    case 81920:
                        if (hit != 0) {
                            base += 16;
                            break;
                        }
                        base += 8;
                        break;
                    case 131072:
                        if (hit != 0) {
                            base += 32;
                            break;
                        }
                        base += 16;
                        break;
                    case 262144:
                        if (getCount(rowMasks2, tile) != 0) {
                            base += 2;
                        }
                        if (30 + (packedStatus & 0xf) == tile) {
                            base += 2;
                        }
                        if (30 + (seatFlags & 0xf) == tile) {
                            base += 2;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        int total = base + extra;
        if (canCall) {
            total += 2;
        } else if (total == 20) {
            total = 30;
        }
        return total;
    }

    private final int lookupBasePoints(boolean isDealer, int fan, int count) {
        // A count of 0 means no decomposition was recorded, and it yields the same penalty as an
        // invalid win.
        if (count == 0) {
            if (isDealer) {
                return -12000;
            }
            return -8000;
        }
        int row;
        // Rounds the value up to a table row. Values 22 to 31 give (fan + 8) / 10 - 1 = 2, 20
        // gives 1, and anything from 122 up is capped at row 12.
        if ((row = (fan + 8) / 10 - 1) > 12) {
            row = 12;
        }
        // The 25 that scoreDiscard assigns for seven pairs always uses row 0, not the row 2 the
        // formula would give.
        if (fan == 25) {
            row = 0;
        }
        int col;
        if (isDealer) {
            col = 0;
        } else {
            col = 1;
        }
        int idx;
        if ((idx = count - 1) > 12) {
            idx = 12;
        }
        int points;
        // Column 0 is the dealer, 1 the rest. count 1 maps to index 0 and values above 13 are
        // capped at index 12. The table entry is scaled by 100.
        return points = scoreTable[row][col][idx] * 100;
    }

    /**
     * Fills melds and chosen, removes melds from counts only on success, and returns the tile held
     * back from melds. 4095 means failure; melds is then zero.
     */
    private final int findBestTile(int[] melds, int[][] shapes, int[] chosen, int[] counts) {
        int[] pongs = new int[4];
        for (int i = 0; i < 5; i++) {
            chosen[i] = 4095;
        }
        setAll(melds, 0, 0, 0, 0);
        if ((shapes[0][0] & 0x1000) != 0) {
            int[] pairCounts = new int[4];
            for (int i = 0; i < 4; i++) {
                pairCounts[i] = 0;
            }
            for (int i = 0; i < 34; i++) {
                if (getCount(counts, i) >= 2) {
                    setCount(pairCounts, i, 1);
                }
            }
            // pairCounts marks distinct tiles, so a tile held four times counts once toward the
            // seven.
            if (totalCount(pairCounts) < 7) {
                return 4095;
            }
            for (int i = 0; i < 7; i++) {
                int tileA = pickRandomTile(pairCounts);
                setCount(pairCounts, tileA, 0);
                setCount(melds, tileA, 2);
            }
            subtractAll(counts, melds);
            int tileA = pickRandomTile(melds);
            // melds ends with 13 tiles and the returned tile is the missing copy of one pair.
            decrementCount(melds, tileA);
            return tileA;
        }
        if ((shapes[0][0] & 0x6000) != 0) {
            int[] copyCounts = copyArray(counts);
            for (int i = 0; i < 3; i++) {
                // Each tile checked here and 27 to 33 must be present at least once, or no shape
                // is built.
                if (getCount(copyCounts, 0 + i * 9) <= 0) {
                    return 4095;
                }
                if (getCount(copyCounts, 8 + i * 9) <= 0) {
                    return 4095;
                }
            }
            for (int i = 0; i < 7; i++) {
                if (getCount(copyCounts, 27 + i) <= 0) {
                    return 4095;
                }
            }
            setAll(melds, 16777217, 16777217, 16777217, 299593);
            subtractAll(copyCounts, melds);
            int[] reduced;
            if (totalCount(reduced = maskCopy(copyCounts, 117440519, 117440519, 117440519, 2097151)) == 0) {
                setAll(melds, 0, 0, 0, 0);
                return 4095;
            }
            int tileA = pickRandomTile(reduced);
            incrementCount(melds, tileA);
            subtractAll(counts, melds);
            // With 0x4000 the extra tile stays a pair less one copy. Otherwise tileA becomes the
            // pair and another single tileB is held back.
            if ((shapes[0][0] & 0x4000) != 0) {
                decrementCount(melds, tileA);
                return tileA;
            }
            setCount(melds, tileA, 0);
            int tileB = pickRandomTile(melds);
            setCount(melds, tileB, 0);
            setCount(melds, tileA, 2);
            return tileB;
        }
        for (int i = 0; i < 5; i++) {
            int[] trial = copyArray(counts);
            setAll(pongs, 0, 0, 0, 0);
            for (int j = 0; j < 5; j++) {
                chosen[j] = 4095;
            }
            setAll(melds, 0, 0, 0, 0);
            int shift = GraphicsUtil.nextRandom(3);
            int slot;
            for (slot = 0; slot < 5; slot++) {
                int value;
                // Rotate the suit bits by a random shift when requested
                if (((value = shapes[slot][1]) & 0x8000000) != 0) {
                    // Rotates the three bits of 0x7000000 left by shift (0 to 2) and clears the
                    // 0x8000000 request flag. Example: 0x4000000 with shift 1 gives (0x4000000 |
                    // 0x800000) << 1 & 0x7000000 = 0x1000000. shift is drawn once per attempt, so
                    // every slot of one attempt uses the same rotation.
                    value = value & 0xf0ffffff | (value & 0x7000000 | (value & 0x7000000) >> 3) << shift & 0x7000000;
                }
                int bits = 0;
                for (int j = 0; j < slot; j++) {
                    if ((shapes[slot][0] & 1 << j) != 0 && chosen[j] != 4095) {
                        int tile;
                        if ((tile = chosen[j] & 0xfff) < 27) {
                            // Each earlier slot that bit j of shapes[slot][0] points at adds its
                            // tile's position bits. Suited tile 13 (position 4) sets bits 4 and
                            // 21; honor tile 29 sets 512 << 2, bit 11.
                            bits |= 131073 << tile % 9 & 0xfe01ff;
                        } else {
                            bits |= 512 << tile - 27 & 0xfe00;
                        }
                    }
                }
                int mask;
                // With 0x20 the new meld must share positions with the referenced slots; otherwise
                // those positions are excluded. Bits 0xf010000 of value are kept either way.
                if ((shapes[slot][0] & 0x20) != 0) {
                    mask = value & 0xf010000 | value & bits;
                } else {
                    mask = value & ~bits;
                }
                chosen[slot] = scoreMove(mask, trial);
                // A slot that finds no meld abandons this attempt; up to five attempts are made.
                if (chosen[slot] == 4095) {
                    break;
                }
                removeEncoded(trial, chosen[slot]);
                addEncoded(melds, chosen[slot]);
                // For a 0x2000 run, bits 0x100 to 0x400 pick which of its three tiles may be held
                // back. Other melds offer their own tile.
                if ((shapes[slot][0] & 0x700) != 0) {
                    if ((chosen[slot] & 0xff000) == 8192) {
                        for (int j = 0; j < 3; j++) {
                            if ((shapes[slot][0] & 256 << j) != 0) {
                                incrementCount(pongs, (chosen[slot] & 0xfff) + j);
                            }
                        }
                        continue;
                    }
                    incrementCount(pongs, chosen[slot] & 0xfff);
                }
            }
            if (slot == 5) {
                // A complete set with no candidate fails outright without trying further attempts.
                if (totalCount(pongs) == 0) {
                    return 4095;
                }
                subtractAll(counts, melds);
                int tileA = pickRandomTile(pongs);
                decrementCount(melds, tileA);
                return tileA;
            }
        }
        return 4095;
    }
}
