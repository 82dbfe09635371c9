import javax.microedition.lcdui.Image;

/**
 * Tile choice and rigged-hand logic over shared static state; a tile set is four ints of packed
 * 3-bit counts covering tiles 0 to 33.
 */
final class MahjongGame extends MainCanvas {

	static final String[] tileGraphicNames;
	static UiItem cmdBack;
	static UiItem cmdRecords;
	static UiItem backSheet;
	static UiItem bannerSheet;
	static UiItem colorSetting;
	static UiItem cmdHelpAlt;
	static UiItem backBanner;
	static final String[] layoutLabels;
	static UiItem[] banners;
	static boolean hasStartedMeld;
	static final int[] honorMask;
	static final short[][][] scoreTable;
	private static Image[] images;
	private static int[][] handCounts;
	private static int[] bestShape;
	private static int[][] handFlags;
	private static int[] doraCounts;
	private static int[][] flagSlots;
	private static int[][] concealedCounts;
	private static int[] flags;
	private static int coinsValue;
	private static int cellIndex;
	private static int limitLevel;
	private static int[] thresholds;
	private static boolean firstRun;
	private static int cursorBlink;
	private static int[] pending;
	private static int[][] cellMasks;
	private static int pauseTimer;
	private static boolean isOver;
	private static int[] candidates;
	private static int mode;
	private static int level;

	/**
	 * Sets bestShape[1] and isOver for the current stage; returns true only when it has already
	 * moved to state 27 or 28.
	 */
	private final boolean selectDiscardStandard() {
		int stage = currentStage();
		int count = 0;
		int mask = 0;
		switch (stage) {
		case 0:
			{
				int[] tiles = copyOf(cellMasks[0]);
				if (thresholds[2] >= 0) {
					tiles[0] |= ~flagSlots[0][0];
					tiles[1] |= ~flagSlots[0][1];
					tiles[2] |= ~flagSlots[0][2];
					tiles[3] |= ~flagSlots[0][3];
				}
				// The complement above also fills the fields of tiles not held, so this loop
				// zeroes them again and chooseTile only sees tiles from cellMasks[0].
				for (int tile = 0; tile < 34; tile++) {
					if (tileCount(cellMasks[0], tile) == 0) {
						setTileCount(tiles, tile, 0);
					}
				}
				bestShape[1] = chooseTile(tiles);
				isOver = false;
				break;
			}
		case 1:
			{
				// Tile sets pack a 3-bit count per tile, nine tiles per word (seven in the last).
				int[] tiles = copyOf(cellMasks[1]);
				if (thresholds[2] >= 0) {
					// 0x5b6db6d is 101 in each of nine 3-bit fields, keeping bits 0 and 2 of every
					// count; 0x16db6d is the same pattern for the seven fields of the last word.
					setWords(tiles, ~cellMasks[1][0] & (0x5b6db6d | flagSlots[0][0]), ~cellMasks[1][1] & (0x5b6db6d | flagSlots[0][1]),
							~cellMasks[1][2] & (0x5b6db6d | flagSlots[0][2]), ~cellMasks[1][3] & (0x16db6d | flagSlots[0][3]));
				}
				bestShape[1] = chooseTile(tiles);
				// A tile outside honorMask sets isOver on a coin flip, while a tile inside always
				// sets it.
				if (tileCount(honorMask, bestShape[1]) == 0) {
					isOver = GameRandom.nextInt(2) == 0;
					break;
				}
				isOver = true;
				break;
			}
		case 2:
			{
				if (firstRun && level == 0) {
					onFirstRun();
				}
				setLimits(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
				// With no bits in the 0xf0 nibble of flags[1] and handFlags[1] unset, state 27
				// takes over and no tile is chosen.
				if ((flags[1] & 0xf0) == 0 && isUnset(handFlags[1])) {
					setState(27);
					isOver = false;
					return true;
				}
				isOver = true;
				bestShape[1] = pickTile(handCounts[2]);
				// scoreWin is asked before the tile leaves the pool, so the pool changes only when
				// the win is taken.
				if (tileCount(flagSlots[1], bestShape[1]) > 0 && scoreWin(1, bestShape[1]) > 0) {
					removeTile(handCounts[2], bestShape[1]);
					setState(28);
					return true;
				}
				int[] tiles = new int[4];
				if (thresholds[2] < 0) {
					setWords(tiles, cellMasks[2][0], cellMasks[2][1], cellMasks[2][2], cellMasks[2][3]);
				} else {
					setWords(tiles, cellMasks[2][0] & 0x5b6db6d | flagSlots[0][0], cellMasks[2][1] & 0x5b6db6d | flagSlots[0][1],
							cellMasks[2][2] & 0x5b6db6d | flagSlots[0][2], cellMasks[2][3] & 0x16db6d | flagSlots[0][3]);
				}
				bestShape[1] = chooseTile(tiles);
				break;
			}
		case 3:
			{
				if (canWin()) {
					setState(28);
					return true;
				}
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[2][0], cellMasks[2][1], cellMasks[2][2], cellMasks[2][3]);
				bestShape[1] = chooseTile(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * At level 1 only, swaps the meld in pending[0] for a triplet or run of cellIndex taken from
	 * the pool, chosen at random among the shapes possible.
	 */
	private final void reshapePendingMeld() {
		int[] options = new int[4];
		if (level != 1) {
			return;
		}
		// Above the threshold the reshape is skipped on two rolls out of ten; reshapeTripletMeld
		// skips on eight.
		if (coinsValue / 2 > thresholds[0] && GameRandom.nextInt(10) < 2) {
			return;
		}
		if (!isUnset(handFlags[1])) {
			return;
		}
		if (tileCount(honorMask, cellIndex) > 0) {
			return;
		}
		int[] exposed;
		if (tileCount(exposed = toTileSet(concealedCounts[1]), cellIndex) > 0) {
			return;
		}
		int optionCount = 0;
		if (tileCount(handCounts[2], cellIndex) >= 3) {
			options[0] = 0;
			optionCount++;
		}
		// Bit (offset + 2) is set for each usable neighbour from cellIndex - 2 to cellIndex + 2.
		int neighbours = 0;
		for (int offset = -2; offset <= 2; offset++) {
			// Only positions in the same group of nine as cellIndex count, and positions 0 and 8
			// within a group never do; bit 2 is cellIndex itself, so every run below also needs
			// it.
			if (cellIndex / 9 == (cellIndex + offset) / 9 && (cellIndex + offset) % 9 != 0 && (cellIndex + offset) % 9 != 8
					&& tileCount(handCounts[2], cellIndex + offset) > 0) {
				neighbours |= 1 << (offset + 2);
			}
		}
		// Bits 0 to 2 mean cellIndex - 2 through cellIndex are all present, so the run starts at
		// cellIndex - 2; 0xe and 0x1c move that start to cellIndex - 1 and cellIndex.
		if ((neighbours & 7) == 7) {
			options[optionCount] = 1;
			optionCount++;
		}
		if ((neighbours & 0xe) == 14) {
			options[optionCount] = 2;
			optionCount++;
		}
		if ((neighbours & 0x1c) == 28) {
			options[optionCount] = 3;
			optionCount++;
		}
		if (optionCount == 0) {
			return;
		}
		// The old meld goes back to the pool before the new one is taken, because the new meld may
		// need the same tiles.
		int[] oldTiles = meldTiles(pending[0]);
		addTiles(handCounts[2], oldTiles);
		removeTiles(handCounts[1], oldTiles);
		switch (options[GameRandom.nextInt(optionCount)]) {
		case 0:
			// The low bits hold the tile; 0x8000 marks three of a kind and 0x2000 a run starting
			// at that tile.
			pending[0] = cellIndex | 0x8000;
			break;
		case 1:
			pending[0] = cellIndex - 2 | 0x2000;
			break;
		case 2:
			pending[0] = cellIndex - 1 | 0x2000;
			break;
		case 3:
			pending[0] = cellIndex - 0 | 0x2000;
			break;
		default:
			break;
		}
		int[] newTiles = meldTiles(pending[0]);
		removeTiles(handCounts[2], newTiles);
		addTiles(handCounts[1], newTiles);
	}

	private final boolean selectDiscardGuarded() {
		int stage;
		int owner;
		if ((stage = currentStage()) == 0) {
			owner = 0;
		} else {
			owner = 1;
		}
		switch (stage) {
		case 0:
		case 1:
			{
				int[] tiles = new int[4];
				// Below zero, thresholds[2] ORs in the complement of flagSlots[0]; otherwise it
				// uses flagSlots[0] itself.
				if (thresholds[2] < 0) {
					// Since & binds before |, each field keeps bit 2 always (0x4924924 is 100 in
					// nine fields), bits 0 and 2 where concealedCounts[0] has them, and whatever
					// the flag word adds.
					setWords(tiles, cellMasks[owner][0] & (0x4924924 | 0x5b6db6d & concealedCounts[0][0] | ~flagSlots[0][0]),
							cellMasks[owner][1] & (0x4924924 | 0x5b6db6d & concealedCounts[0][1] | ~flagSlots[0][1]),
							cellMasks[owner][2] & (0x4924924 | 0x5b6db6d & concealedCounts[0][2] | ~flagSlots[0][2]),
							cellMasks[owner][3] & (0x124924 | 0x16db6d & concealedCounts[0][3] | ~flagSlots[0][3]));
				} else {
					setWords(tiles, cellMasks[owner][0] & (0x4924924 | 0x5b6db6d & concealedCounts[0][0] | flagSlots[0][0]),
							cellMasks[owner][1] & (0x4924924 | 0x5b6db6d & concealedCounts[0][1] | flagSlots[0][1]),
							cellMasks[owner][2] & (0x4924924 | 0x5b6db6d & concealedCounts[0][2] | flagSlots[0][2]),
							cellMasks[owner][3] & (0x124924 | 0x16db6d & concealedCounts[0][3] | flagSlots[0][3]));
				}
				bestShape[1] = chooseTile(tiles);
				isOver = GameRandom.nextInt(2) == 0;
				break;
			}
		case 2:
			{
				setLimits(-1, -1, -1, -1);
				// Unlike selectDiscardStandard, level 0 never enters state 27 here.
				if ((flags[1] & 0xf0) == 0 && level != 0 && isUnset(handFlags[1])) {
					setState(27);
					isOver = false;
					return true;
				}
				isOver = true;
				int[] tiles = new int[4];
				if (thresholds[2] < 0) {
					setWords(tiles, cellMasks[2][0] & 0x5b6db6d | flagSlots[0][0], cellMasks[2][1] & 0x5b6db6d | flagSlots[0][1],
							cellMasks[2][2] & 0x5b6db6d | flagSlots[0][2], cellMasks[2][3] & 0x16db6d | flagSlots[0][3]);
				} else {
					setWords(tiles, cellMasks[2][0] & 0x5b6db6d | ~flagSlots[0][0], cellMasks[2][1] & 0x5b6db6d | ~flagSlots[0][1],
							cellMasks[2][2] & 0x5b6db6d | ~flagSlots[0][2], cellMasks[2][3] & 0x16db6d | ~flagSlots[0][3]);
				}
				bestShape[1] = chooseTile(tiles);
				break;
			}
		case 3:
			{
				if (canWin()) {
					setState(28);
					return true;
				}
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[2][0] & 0x5b6db6d | ~flagSlots[0][0], cellMasks[2][1] & 0x5b6db6d | ~flagSlots[0][1],
						cellMasks[2][2] & 0x5b6db6d | ~flagSlots[0][2], cellMasks[2][3] & 0x16db6d | ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	private final boolean selectDiscardCautious() {
		int stage;
		int owner;
		if ((stage = currentStage()) == 0) {
			owner = 0;
		} else {
			owner = 1;
		}
		switch (stage) {
		case 0:
		case 1:
			{
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[owner][0] & ~flagSlots[0][0], cellMasks[owner][1] & ~flagSlots[0][1],
						cellMasks[owner][2] & ~flagSlots[0][2], cellMasks[owner][3] & ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				isOver = GameRandom.nextInt(2) == 0;
				break;
			}
		case 2:
			{
				setLimits(-1, -1, -1, -1);
				isOver = true;
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[2][0] & ~flagSlots[0][0], cellMasks[2][1] & ~flagSlots[0][1],
						cellMasks[2][2] & ~flagSlots[0][2], cellMasks[2][3] & ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				break;
			}
		case 3:
			{
				if (canWin()) {
					setState(28);
					return true;
				}
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[2][0] & ~flagSlots[0][0], cellMasks[2][1] & ~flagSlots[0][1],
						cellMasks[2][2] & ~flagSlots[0][2], cellMasks[2][3] & ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Harder variant of tryRiggedHand that rebuilds handCounts[1] around cellIndex from pool
	 * melds; returns true only when the hand was changed.
	 */
	private final boolean tryRiggedHandHard() {
		int[] mask = new int[4];
		if (totalTiles(flagSlots[0]) != 0) {
			// cursorBlink counts calls made while flagSlots[0] holds tiles, and it still advances
			// when the coin check below returns.
			cursorBlink++;
		}
		// A coinsValue of up to 29 passes, since 29 / 2 is 14.
		if (coinsValue / 2 > 14) {
			return false;
		}
		// Only the call that brings cursorBlink to 1 rolls the 25% chance, and later calls keep
		// whatever mode that roll left.
		if (cursorBlink == 1) {
			if (GameRandom.nextInt(100) >= 25) {
				return false;
			}
			mode = 99;
			// Levels 0 and 1 become 10 and 11, the only values handled below; any other level ends
			// with false.
			level += 10;
		}
		if (mode == 99 && tileCount(concealedCounts[1], cellIndex) == 0) {
			if (level == 10) {
				int altTile;
				// altTile always differs from pauseTimer: it is 16 when pauseTimer is 14,
				// otherwise 14.
				if (pauseTimer == 14) {
					altTile = 16;
				} else {
					altTile = 14;
				}
				if (isUnset(handFlags[1])) {
					setWords(mask, 0, 14913528, 0, 56);
					if (tileCount(mask, cellIndex) == 0) {
						if (tileCount(handCounts[2], cellIndex) == 0) {
							return false;
						}
						// 134217727 is 2^27 - 1, which selects all nine fields of words 0 and 2.
						setWords(mask, 134217727, 0, 134217727, 0);
						if (tileCount(mask, cellIndex) == 0) {
							int meld;
							// findMeld returns 4095, the full 12-bit tile field, when no meld
							// fits, and every caller treats that value as failure.
							if ((meld = findMeld(50200576, handCounts[2])) == 4095) {
								return false;
							}
							setTileCount(handCounts[1], pauseTimer, 0);
							addMeld(handCounts[1], meld);
						} else {
							addTile(handCounts[1], pauseTimer);
						}
						setTileCount(handCounts[1], 28, 0);
						addTile(handCounts[1], cellIndex);
						return true;
					}
					if (cellIndex > 13) {
						int meld;
						if ((meld = findMeld(50200576, handCounts[2])) == 4095) {
							return false;
						}
						if (cellIndex == pauseTimer) {
							setTileCount(handCounts[1], altTile, 0);
						} else {
							setTileCount(handCounts[1], pauseTimer, 0);
							removeTile(handCounts[1], cellIndex);
						}
						addMeld(handCounts[1], meld);
						return true;
					}
					if (cellIndex == 10 && tileCount(concealedCounts[1], 4) != 0) {
						return false;
					}
					if (cellIndex == 3 && tileCount(concealedCounts[1], 0) != 0) {
						return false;
					}
					int meld;
					if ((meld = findMeld(50200576, handCounts[2])) == 4095) {
						return false;
					}
					setTileCount(handCounts[1], pauseTimer, 0);
					addMeld(handCounts[1], meld);
					removeTile(handCounts[1], cellIndex);
					return true;
				}
				if (tileCount(honorMask, cellIndex) == 0) {
					if (tileCount(handCounts[2], cellIndex) == 0) {
						return false;
					}
					setWords(mask, 134217727, 0, 134217727, 0);
					if (tileCount(mask, cellIndex) == 0) {
						int meld;
						if ((meld = findMeld(50200576, handCounts[2])) == 4095) {
							return false;
						}
						setTileCount(handCounts[1], pauseTimer, 0);
						addMeld(handCounts[1], meld);
					} else {
						addTile(handCounts[1], pauseTimer);
					}
					setTileCount(handCounts[1], 28, 0);
					addTile(handCounts[1], cellIndex);
					return true;
				}
				if (tileCount(handCounts[2], 28) == 0) {
					return false;
				}
				setWords(mask, 134217727, 0, 134217727, 0);
				if (tileCount(mask, cellIndex) == 0) {
					int meld;
					if ((meld = findMeld(50200576, handCounts[2])) == 4095) {
						return false;
					}
					setTileCount(handCounts[1], altTile, 0);
					addMeld(handCounts[1], meld);
				}
				setTileCount(handCounts[1], pauseTimer, 0);
				addTile(handCounts[1], 28);
				addTile(handCounts[1], cellIndex);
				return true;
			}
			if (level == 11) {
				if (tileCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				int meld;
				// Shifts bind looser than division and tighter than |, so this is 0xfe0000 | 1 <<
				// (24 + pauseTimer / 9); pauseTimer 12 gives bit 25.
				if ((meld = findMeld(0xfe0000 | 16777216 << pauseTimer / 9, handCounts[2])) == 4095) {
					return false;
				}
				setTileCount(handCounts[1], candidates[2] & 0xfff, 0);
				addMeld(handCounts[1], meld);
				addTile(handCounts[1], pauseTimer);
				removeTile(handCounts[1], candidates[0] & 0xfff);
				removeTile(handCounts[1], candidates[0] & 0xfff);
				addTile(handCounts[1], cellIndex);
				if (tileCount(handCounts[2], cellIndex) >= 2 && handCounts[1][3] > 0) {
					int[] honours = maskedCopy(handCounts[1], 0, 0, 0, 511);
					removeTile(handCounts[1], pickTile(honours));
					addTile(handCounts[1], cellIndex);
				}
				return true;
			}
		}
		return false;
	}

	private final boolean selectDiscardPlain() {
		int stage;
		int owner;
		if ((stage = currentStage()) == 0) {
			owner = 0;
		} else {
			owner = 1;
		}
		switch (stage) {
		case 0:
		case 1:
			{
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[owner][0] & ~flagSlots[0][0], cellMasks[owner][1] & ~flagSlots[0][1],
						cellMasks[owner][2] & ~flagSlots[0][2], cellMasks[owner][3] & ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				isOver = GameRandom.nextInt(2) == 0;
				break;
			}
		case 2:
			{
				setLimits(-1, -1, -1, -1);
				isOver = true;
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[2][0] & ~flagSlots[0][0], cellMasks[2][1] & ~flagSlots[0][1],
						cellMasks[2][2] & ~flagSlots[0][2], cellMasks[2][3] & ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				break;
			}
		case 3:
			{
				if (canWin()) {
					setState(28);
					return true;
				}
				int[] tiles;
				setWords(tiles = new int[4], cellMasks[2][0] & ~flagSlots[0][0], cellMasks[2][1] & ~flagSlots[0][1],
						cellMasks[2][2] & ~flagSlots[0][2], cellMasks[2][3] & ~flagSlots[0][3]);
				bestShape[1] = chooseTile(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * At level 3 only, swaps the meld in pending[1] for three copies of cellIndex taken from the
	 * pool.
	 */
	private final void reshapeTripletMeld() {
		Object none = null;
		if (level != 3) {
			return;
		}
		if (coinsValue / 2 > thresholds[0] && GameRandom.nextInt(10) < 8) {
			return;
		}
		if (!isUnset(handFlags[1])) {
			return;
		}
		if (tileCount(concealedCounts[1], cellIndex) > 0) {
			return;
		}
		if (tileCount(handCounts[2], cellIndex) < 3) {
			return;
		}
		removeMeld(handCounts[1], pending[1]);
		addMeld(handCounts[2], pending[1]);
		removeTile(handCounts[2], cellIndex);
		removeTile(handCounts[2], cellIndex);
		removeTile(handCounts[2], cellIndex);
		addTile(handCounts[1], cellIndex);
		addTile(handCounts[1], cellIndex);
		addTile(handCounts[1], cellIndex);
		pending[1] = cellIndex | 0x8000;
	}

	/**
	 * Rebuilds handCounts[1] around cellIndex according to level, returning true only when the
	 * hand was changed.
	 */
	private final boolean tryRiggedHand() {
		Object none = null;
		if (totalTiles(flagSlots[0]) != 0) {
			cursorBlink++;
		}
		if (coinsValue / 2 > 14) {
			return false;
		}
		if (cursorBlink == 1) {
			if (GameRandom.nextInt(100) >= 25) {
				return false;
			}
			mode = 99;
		}
		if (mode == 99 && tileCount(concealedCounts[1], cellIndex) == 0) {
			if (level == 0) {
				return false;
			}
			if (level == 1) {
				if (tileCount(honorMask, cellIndex) != 0) {
					return false;
				}
				if (tileCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				if (tileCount(handCounts[1], candidates[0] & 0xfff) == 0) {
					return false;
				}
				removeTile(handCounts[1], candidates[0] & 0xfff);
				addTile(handCounts[1], cellIndex);
				return true;
			}
			if (level == 2) {
				if (tileCount(honorMask, cellIndex) != 0) {
					return false;
				}
				if (tileCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				int meld = 4095;
				int slot;
				// slot ends at 4 when no candidate meld is held, which leaves meld at 4095.
				for (slot = 1; slot < 4; slot++) {
					if (containsMeld(handCounts[1], candidates[slot])) {
						meld = findMeld(8126464, handCounts[2]);
						break;
					}
				}
				if (slot == 4) {
					return false;
				}
				if ((meld & 0xfff) == 4095) {
					return false;
				}
				if (tileCount(handCounts[1], candidates[0] & 0xfff) < 2) {
					return false;
				}
				removeMeld(handCounts[1], candidates[slot]);
				addMeld(handCounts[1], meld);
				addTile(handCounts[1], pauseTimer);
				removeMeld(handCounts[1], candidates[0]);
				addTile(handCounts[1], cellIndex);
				return true;
			}
			if (level == 3) {
				if (tileCount(honorMask, cellIndex) != 0) {
					return false;
				}
				if (tileCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				int meld;
				if ((meld = findMeld(16646144, handCounts[2])) == 4095) {
					return false;
				}
				if (isUnset(handFlags[1])) {
					int[] rest;
					removeMeld(rest = copyOf(handCounts[2]), meld);
					int secondMeld;
					if ((secondMeld = findMeld(16646144, rest)) == 4095) {
						return false;
					}
					removeMeld(handCounts[1], pending[1]);
					addMeld(handCounts[1], secondMeld);
				}
				setTileCount(handCounts[1], pauseTimer, 0);
				addMeld(handCounts[1], meld);
				// Takes two copies of the candidates[0] tile off the hand.
				setTileCount(handCounts[1], candidates[0] & 0xfff, tileCount(handCounts[1], candidates[0] & 0xfff) - 2);
				addTile(handCounts[1], cellIndex);
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the rigged hand for the current level and commits it only if scoreWin rates it above
	 * zero; otherwise it falls back to an ordinary chooseTile discard.
	 */
	private final boolean applyRiggedHand() {
		switch (level) {
		case 0:
		case 1:
			bestShape[1] = pauseTimer;
			break;
		case 2:
			{
				int meld = 4095;
				int slot;
				for (slot = 1; slot < 4; slot++) {
					if (containsMeld(handCounts[1], candidates[slot])) {
						meld = findMeld(8126464, handCounts[2]);
						break;
					}
				}
				if ((meld & 0xfff) != 4095 && slot != 4) {
					removeMeld(handCounts[1], candidates[slot]);
					addMeld(handCounts[1], meld);
					bestShape[1] = pauseTimer;
					break;
				}
				// 9999 matches no case, so it also serves as the failure marker checked below.
				level = 9999;
				break;
			}
		case 3:
			{
				int meld;
				if ((meld = findMeld(16646144, handCounts[2])) == 4095) {
					level = 9999;
					break;
				}
				if (isUnset(handFlags[1])) {
					int[] rest;
					removeMeld(rest = copyOf(handCounts[2]), meld);
					int secondMeld;
					if ((secondMeld = findMeld(16646144, rest)) == 4095) {
						level = 9999;
						break;
					}
					removeMeld(handCounts[1], pending[1]);
					addMeld(handCounts[1], secondMeld);
				}
				setTileCount(handCounts[1], pauseTimer, 0);
				addMeld(handCounts[1], meld);
				bestShape[1] = pickTile(handCounts[1]);
				removeTile(handCounts[1], bestShape[1]);
				break;
			}
		case 10:
			{
				if (isUnset(handFlags[1])) {
					setTileCount(handCounts[1], pauseTimer, 0);
					int meld;
					if ((meld = findMeld(50201087, handCounts[2])) == 4095) {
						level = 9999;
						break;
					}
					bestShape[1] = pickTile(handCounts[1]);
					addMeld(handCounts[1], meld);
					removeTile(handCounts[1], bestShape[1]);
					break;
				}
				// Clears every tile field of the last word in a single store.
				handCounts[1][3] = 0;
				int meld;
				if ((meld = findMeld(50201087, handCounts[2])) == 4095) {
					level = 9999;
					break;
				}
				bestShape[1] = pickTile(handCounts[1]);
				addMeld(handCounts[1], meld);
				removeTile(handCounts[1], bestShape[1]);
				break;
			}
		case 11:
			{
				int meld;
				if ((meld = findMeld(16646144, handCounts[2])) == 4095) {
					level = 9999;
					break;
				}
				addMeld(handCounts[1], meld);
				setTileCount(handCounts[1], candidates[2] & 0xfff, 0);
				addTile(handCounts[1], pauseTimer);
				bestShape[1] = pickTile(handCounts[1]);
				removeTile(handCounts[1], bestShape[1]);
				if (tileCount(handCounts[2], candidates[0] & 0xfff) > 0 && handCounts[1][3] > 0) {
					int[] honours = maskedCopy(handCounts[1], 0, 0, 0, 511);
					removeTile(handCounts[1], pickTile(honours));
					addTile(handCounts[1], candidates[0] & 0xfff);
				}
				break;
			}
		default:
			break;
		}
		int score;
		if (level == 9999) {
			score = -100;
		} else {
			computeWaits(flagSlots[1], handCounts[1]);
			if ((score = scoreWin(1, bestShape[1])) <= 0) {
				level = 9999;
			}
		}
		if (score > 0) {
			setState(28);
			return true;
		}
		bestShape[1] = chooseTile(handCounts[2]);
		return false;
	}

	private static final boolean isActive() {
		return false;
	}
}
