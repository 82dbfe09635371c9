// Part of the MahjongGame class: its fields, the round state machine and a few
// helpers for the opponent's hand. Members declared in other parts of the class
// that are used here:
//   static final int getCount(int[] counts, int index)
//   static final int totalCount(int[] counts)
//   static final void setCount(int[] counts, int index, int value)
//   static final void setAll(int[] counts, int a, int b, int c, int d)
//   static final boolean incrementCount(int[] counts, int index)
//   static final boolean decrementCount(int[] counts, int index)
//   static final int[] intersect(int[] counts, int[] other)
//   static final int[] copyArray(int[] counts)
//   static final int pickRandomTile(int[] counts)
//   private final void resetRound(int turn, int player)
//   private final void resetMenuSelection()
//   private final void nextMenuItem()
//   private final void previousMenuItem()
//   private final int findTileAt(int[] counts, int value)
//   private final void markMeldCandidates(int index, int cell)
//   private final boolean isCallAllowed(int flag, int action)
//   private final void clearPendingCalls(int index)
//   private final void autoDiscard()
//   private final void addTriplet(int index, int cell)
//   private final void placeLastTile()
//   private final void markLastMeldOpen(int index)
//   private final boolean isGameLost()
//   private final boolean isTenpai(int[] counts, int tile)
//   private final boolean hasAnyWait(int[] counts, int[] other)
//   private final int scoreDiscard(int index, int tile)
//   private final boolean stepMode()
//   private final boolean tryAdvance()
//   private final boolean canFinish()
//   private final void computePrefixSums()
//   private final void prevItem()
//   private final void nextItem()
//   private final void sumBeforeCursor()
//   private final void computeCallMask()
//   private final void prevValidSlot()
//   private final void nextValidSlot()
//   private final void recountBefore()
//   private final void buildSlots()
//   private final void prevMeld()
//   private final void nextMeld()
//   private final void computeWaits()
//   private final void prevWaitTile()
//   private final void nextWaitTile()
final class MahjongGame extends MainCanvas {

	static int baseSize = 64;
	static final String[] menuTexts;
	static Sprite mainSprite;
	static Sprite boardSprite;
	static Sprite panelSprite;
	static Sprite cursorSprite;
	static Sprite frameSprite;
	static Sprite tileSprite;
	static Sprite smallTileSprite;
	static Sprite backSprite;
	static Sprite iconSprite;
	static Sprite buttonSprite;
	static final String[] infoTexts;
	static final String[] labelTexts;
	static Sprite numberSprite;
	static Sprite messageSprite;
	static Sprite scoreSprite;
	static Sprite[] tileSprites;
	static Sprite[] iconSprites;
	static final String[] resultTexts;
	static boolean isPaused;
	static final short[][][] layoutTable;

	private static int[] dropChances;
	private static int lastTurn;
	private static int activePlayer;
	private static int gameMode;
	int menuIndex2;
	private static int animFrame;
	private static int cursorRow;
	private static int chiCount;
	private static int phase2;
	private static boolean editMode;
	private static int dealAnim;
	private static String messageText;
	private static int[] discardCounts;
	private static int cursorIndex;
	private static boolean finished;
	private static boolean handWonFlag;
	private static int bitOffset;
	private static int cursorMask;
	private static boolean cursorToggle;
	private static int[][] candidateGrid;
	private static int[] chosenValue;
	private static int[][] groupCells;
	private static int[] flagSet;
	private static int[][] flagSlots;
	private static int[] bonusCount3;
	private static int[] scores;
	private static int[] flags;
	private static int bonusCount2;
	private static int coinsValue;
	private static int penaltyCount;
	private static int repeatCount;
	private static int cellIndex;
	private static int actionsLeft;
	private static boolean closedFlag;
	// Flag indicating whether calling is allowed or not
	private static boolean canCall;
	private static int lastAction;
	private static int selectedAction;
	private static int discardState;
	private static int activeMeld;
	private static int tileCount2;
	private static int[] thresholds; // Player's level thresholds
	private static boolean firstRun;
	private static int frameCount;
	private static int excludeTile;
	private static int[][] cellMasks;
	private static boolean isOver;
	private static int[] patterns;
	private static int menuIndex;

	// Swaps the tile patterns[0] out of hand 1 for a pool tile that neighbours a tile still held
	private final void computeWaits2() {
		int[] ds = new int[4];

		int[] temp = copyArray(this.candidateGrid[1]);
		int u = MahjongGame.patterns[0] & 0x0FFF;

		// The removal is done on a copy, so hand 1 is unchanged if either early return below is
		// taken.
		MahjongGame.decrementCount(temp, u);

		for (int i = 0; i < 4; i++) {
			ds[i] = 0;
		}

		for (int i = 0; i < 27; i++) {

			if (MahjongGame.getCount(temp, i) > 0) {
				continue;
			}

			// The i % 9 tests keep neighbours within one group of nine. For i = 9, index 8 belongs
			// to the previous group and is skipped. Only indices 0 to 26 are scanned, so 27 to 33
			// are never offered.
			if (i % 9 != 0) {

				if (MahjongGame.getCount(temp, i - 1) > 0) {
					MahjongGame.setCount(ds, i, 7);
				}
			}

			if (i % 9 != 8) {

				if (MahjongGame.getCount(temp, i + 1) > 0) {
					MahjongGame.setCount(ds, i, 7);
				}
			}
		}

		if (MahjongGame.totalCount(ds) == 0) {
			return;
		}

		temp = intersect(this.candidateGrid[2], ds);

		if (MahjongGame.totalCount(temp) == 0) {
			return;
		}

		int v = MahjongGame.pickRandomTile(temp);

		// Both counts move together, so pool plus hand keep the same totals for u and v.
		MahjongGame.incrementCount(this.candidateGrid[2], u);
		MahjongGame.decrementCount(this.candidateGrid[2], v);

		MahjongGame.decrementCount(this.candidateGrid[1], u);
		MahjongGame.incrementCount(this.candidateGrid[1], v);
	}

	private final void applyWaitMask(int mask0, int mask1, int mask2, int mask3) {

		// This runs only while flagSlots[1] is empty, so the masks are written once until it is
		// cleared.
		if (MahjongGame.totalCount(this.flagSlots[1]) != 0) {
			return;
		}

		hasAnyWait(this.flagSlots[1], this.candidateGrid[1]);

		MahjongGame.setAll(this.cellMasks[2],
				mask0 & ~this.flagSlots[1][0],
				mask1 & ~this.flagSlots[1][1],
				mask2 & ~this.flagSlots[1][2],
				mask3 & ~this.flagSlots[1][3]
		);
	}

	private final boolean tryCompleteSet() {

		int[] temp = intersect(this.candidateGrid[2], this.flagSlots[1]);

		do {

			// Each tried tile is removed from temp, so scoreDiscard tests every candidate at most
			// once and the loop ends when temp runs out. On false, chosenValue[1] keeps the last
			// tile tried and the pool is untouched.
			if (MahjongGame.totalCount(temp) <= 0) {
				return false;
			}

			this.chosenValue[1] = MahjongGame.pickRandomTile(temp);
			MahjongGame.decrementCount(temp, this.chosenValue[1]);

		} while (scoreDiscard(1, this.chosenValue[1]) <= 0);

		MahjongGame.decrementCount(this.candidateGrid[2], this.chosenValue[1]);
		return true;
	}

	private final int pickDiscard(int[] filterMask) {

		int[] u = new int[4];
		int q = GraphicsUtil.nextRandom(7);
		for (int i = 0; i < 4; i++) {
			u[i] = 0;
		}

		while (true) {

			for (int i = 0; i < 34; i++) {

				if (i == MahjongGame.excludeTile) {
					continue;
				}

				// Tiles whose filterMask count exceeds q become candidates with their pool counts.
				// If none qualify, q is lowered and the scan repeats. For example, q 3 admits a
				// count of 4 but not 3.
				if (MahjongGame.getCount(filterMask, i) > q) {
					MahjongGame.setCount(u, i, MahjongGame.getCount(this.candidateGrid[2], i));
				}
			}

			if (MahjongGame.totalCount(u) != 0) {
				break;
			}

			q--;
		}

		// 0xFFF matches no tile index, so excludeTile skips a tile for one call only.
		MahjongGame.excludeTile = 0xFFF;

		int tile = MahjongGame.pickRandomTile(u);
		MahjongGame.decrementCount(this.candidateGrid[2], tile);

		return tile;
	}

	private final int computeLevel() {

		int newLevel;

		// coinsValue is halved with integer division: 21 gives 10, which with thresholds 14, 9 and
		// 5 is level 1. The thresholds must fall in order, as setThresholds builds them.
		if (this.coinsValue / 2 > this.thresholds[0]) {
			newLevel = 0;
		} else if (this.coinsValue / 2 > this.thresholds[1]) {
			newLevel = 1;
		} else if (this.coinsValue / 2 > this.thresholds[2]) {
			newLevel = 2;
		} else {
			newLevel = 3;
		}

		// firstRun is true only on the call where the level changes. frameCount keeps the last
		// level.
		if (newLevel != MahjongGame.frameCount) {
			MahjongGame.firstRun = true;
			MahjongGame.frameCount = newLevel;
		} else {
			MahjongGame.firstRun = false;
		}

		return newLevel;
	}

	// Sets level thresholds (randomized a bit each time)

	private final void setThresholds(int v2, int q2, int w2, int r2, int e2, int t2) {
		// Each threshold is the previous one minus a fixed step and a random part. For example, v2
		// 2, w2 4 and e2 4 with random parts 1, 0 and 2 give 15, 11 and 5.
		thresholds[0] = 18 - v2 - GraphicsUtil.nextRandom(q2);
		thresholds[1] = thresholds[0] - w2 - GraphicsUtil.nextRandom(r2);
		thresholds[2] = thresholds[1] - e2 - GraphicsUtil.nextRandom(t2);
	}

	/**
	 * Main Mahjong game routine.
	 */

	final void runState() {

		// setNextState2 only stores chiCount, so a new state starts on the next call. This block
		// then resets phase2, cursorIndex, paintCounter and input once, before that state's phase
		// 0 runs.
		if (this.cursorRow != MahjongGame.chiCount) {
			this.cursorRow = MahjongGame.chiCount;
			this.phase2 = 0;
			MainCanvas.paintCounter = 0;
			MahjongGame.cursorIndex = 0;
			MainCanvas.resetInput();
		}

		// Most phase cases below leave out break on purpose, so a state's setup and its first
		// input or countdown step run in the same call.
		switch (this.cursorRow) {
		case 0:

			switch (this.phase2) {
			case 0:
				resetRound(MahjongGame.lastTurn, MahjongGame.activePlayer);
				MahjongGame.editMode = false;
				hasAnyWait(this.flagSlots[0], this.candidateGrid[0]);
				prepareDiscards(this.candidateGrid[0]);
				System.gc();
				this.phase2++;
				break;
			case 1:
				// Slight pause
				MahjongGame.cursorIndex--;
				if (MahjongGame.cursorIndex <= 0) {
					this.phase2++;
				}
				break;
			case 2:
				if (MahjongGame.activePlayer == 0) {
					setNextState2(11);
				} else {
					setNextState2(21);
				}
				break;
			}
			break;
		case 10:

			switch (this.phase2) {
			case 0:
				MahjongGame.editMode = false;
				MahjongGame.canCall = false;

				MahjongGame.bitOffset = 0x000F;
				MahjongGame.lastAction = computeDiscardFlags(this.candidateGrid[0], this.groupCells[0], this.flags[0], MahjongGame.cellIndex);
				MahjongGame.cursorToggle = false;

				if (this.bonusCount3[0] > 0) {
					this.scores[0] -= 1000;
					this.penaltyCount++;
				}

				// With coinsValue spent, the round ends in state 40 unless action bit 0x40 is
				// offered. In the menu that bit is entry 6, the claim checked with scoreDiscard(0,
				// cellIndex).
				if (this.coinsValue <= 0 && (MahjongGame.lastAction & 0x40) == 0) {
					setNextState2(40);
					break;
				}

				// Forcing confirm with lastAction cleared lets phase 1, reached by fall-through in
				// this same call, go straight to state 11 without waiting for a key.
				if (isCallAllowed(this.flags[0], MahjongGame.lastAction)) {
					MainCanvas.pressedActions = 16;
					MahjongGame.lastAction = 0;
				} else {
					resetInput();
				}

				this.phase2++;
				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case 1:
				case 2:
					if (MahjongGame.lastAction != 0) {
						MahjongGame.cursorToggle = !MahjongGame.cursorToggle;
					}
					break;
				case 16:

					if (MahjongGame.cursorToggle) {
						setNextState2(30);
					} else {
						setNextState2(11);
					}
					break;
				case 64:

					if (MahjongGame.lastAction != 0) {
						setNextState2(30);
					}
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 11:

			switch (this.phase2) {
			case 0:
				MahjongGame.canCall = true;
				markMeldCandidates(0, MahjongGame.cellIndex);
				MahjongGame.chosenValue[0] = chooseDiscard(this.candidateGrid[0], (GraphicsUtil.nextRandom(100) < MahjongGame.dropChances[MahjongGame.animFrame]));
				this.phase2++;

				System.gc();
			case 1:

				MahjongGame.lastAction = computeCallFlags(this.candidateGrid[0], this.groupCells[0], this.flags[0], MahjongGame.chosenValue[0]);
				MahjongGame.cursorToggle = false;

				setNextState2(12);
				break;
			}
			break;
		case 12:

			switch (this.phase2) {
			case 0:
				computePrefixSums();

				// As in state 10, a forced confirm with no call options moves on to phase 2 within
				// this same call.
				if (isCallAllowed(this.flags[0], MahjongGame.lastAction)) {
					MainCanvas.actionState = 16;
					MahjongGame.lastAction = 0;
				} else {
					resetInput();
				}

				this.phase2++;

				System.gc();
			case 1:
				// Player goes for the discard
				tickTimer();
				MahjongGame.editMode = false;

				switch (MainCanvas.actionState) {
				case 1:
				case 2:
					if (MahjongGame.lastAction != 0) {
						MahjongGame.cursorToggle = !MahjongGame.cursorToggle;
					}
					break;
				case 4:
					if (!MahjongGame.cursorToggle) {
						prevItem();
					}
					break;
				case 8:
					if (!MahjongGame.cursorToggle) {
						nextItem();
					}
					break;
				case 16:
					if (MahjongGame.cursorToggle) {
						setNextState2(31);
					} else {
						this.phase2++;
					}
					break;
				case 64:
					if (MahjongGame.lastAction != 0) {
						setNextState2(31);
					}
					break;
				}
				break;
			case 2:
				// bitOffset 0x000F means the drawn tile itself is discarded. Any other value names
				// a hand slot: that tile is discarded and the drawn tile goes into the hand.
				// 0x0FFF in chosenValue marks that no drawn tile is held.
				if (MahjongGame.bitOffset == 0x000F) {
					recordDiscard(0, MahjongGame.chosenValue[0], true);
					MahjongGame.chosenValue[0] = 0x0FFF;
				} else {
					recordDiscard(0, findTileAt(this.candidateGrid[0], MahjongGame.bitOffset), false);

					MahjongGame.incrementCount(this.candidateGrid[0], MahjongGame.chosenValue[0]);
					MahjongGame.chosenValue[0] = 0x0FFF;
				}

				MahjongGame.cursorIndex = 0;
				MahjongGame.editMode = true;
				this.phase2++;
			case 3:
				// Slight pause again
				MahjongGame.cursorIndex++;
				// Phase 2 falls through with cursorIndex at 0, so state 20 is set on the third
				// call.
				if (MahjongGame.cursorIndex >= 3) {
					setNextState2(20);
					System.gc();
				}
				break;
			}
			break;
		case 13:

			switch (this.phase2) {
			case 0:
				MahjongGame.messageText = "Pung!";
				showMessage("Menu", "Cancel", "Ok");

				sumBeforeCursor();
				resetInput();

				this.phase2++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case 16:
					this.phase2++;
					break;
				case 64:
					showMessage("Menu", "Call", "Select");
					setNextState2(10);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				removeTileFromHand(0, MahjongGame.cellIndex);
				markLastMeldOpen(1);

				clearPendingCalls(0);
				MahjongGame.lastAction = 0;

				setNextState2(12);
				break;
			}
			break;
		case 14:

			switch (this.phase2) {
			case 0:
				MahjongGame.messageText = "Chow!";
				showMessage("Menu", "Cancel", "Ok");

				computeCallMask();
				resetInput();

				this.phase2++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.actionState) {
				case 4:
					prevValidSlot();
					break;
				case 8:
					nextValidSlot();
					break;
				case 16:
					this.phase2++;
					break;
				case 64:
					showMessage("Menu", "Call", "Select");
					setNextState2(10);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				// cursorMask holds 4-bit hand slots, and the two fields starting at bitOffset give
				// the chow's two tiles. For bitOffset 2, bits 8 to 11 and 12 to 15 are read.
				addMeld(0, MahjongGame.cellIndex,
						findTileAt(this.candidateGrid[0], (MahjongGame.cursorMask >> (MahjongGame.bitOffset + 0) * 4 & 0x000F)),
						findTileAt(this.candidateGrid[0], (MahjongGame.cursorMask >> (MahjongGame.bitOffset + 1) * 4 & 0x000F)));
				markLastMeldOpen(1);

				clearPendingCalls(0);
				MahjongGame.lastAction = 0;

				setNextState2(12);
				break;
			}
			break;
		case 15:

			switch (this.phase2) {
			case 0:
				MahjongGame.messageText = "Kong!";
				showMessage("Menu", "Cancel", "Ok");

				recountBefore();
				resetInput();

				this.phase2++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case 16:
					this.phase2++;
					break;
				case 64:
					showMessage("Menu", "Call", "Select");
					setNextState2(10);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				addTriplet(0, MahjongGame.cellIndex);
				markLastMeldOpen(1);

				clearPendingCalls(0);
				MahjongGame.closedFlag = true;

				this.bonusCount2++;

				hasAnyWait(this.flagSlots[0], this.candidateGrid[0]);
				MahjongGame.lastAction = 0;

				// A kong is followed by another draw in state 11 rather than by a discard.
				setNextState2(11);
				break;
			}
			break;
		case 16:

			switch (this.phase2) {
			case 0:
				MahjongGame.messageText = "Kong!";
				showMessage("Menu", "Cancel", "Ok");

				buildSlots();
				resetInput();

				this.phase2++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.actionState) {
				case 4:
					prevMeld();
					break;
				case 8:
					nextMeld();
					break;
				case 16:
					this.phase2++;
					break;
				case 64:
					showMessage("Menu", "Call", "Select");
					// Cancelling here returns to the discard choice (12), unlike states 13 to 15,
					// which return to the call choice (10).
					setNextState2(12);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				autoDiscard();
				clearPendingCalls(0);

				MahjongGame.closedFlag = true;
				this.bonusCount2++;

				hasAnyWait(this.flagSlots[0], this.candidateGrid[0]);
				MahjongGame.lastAction = 0;

				setNextState2(11);
				break;
			}
			break;
		case 17:
			// Player's Reach
			switch (this.phase2) {
			case 0:
				MahjongGame.editMode = false;
				MahjongGame.cursorIndex = -1;

				// A refused reach shows its message in state 32, which returns to state 12 because
				// canCall is still set.
				if (!isTenpai(this.candidateGrid[0], MahjongGame.chosenValue[0])) {
					MahjongGame.messageText = "You can't reach.";
					setNextState2(32);
					break;
				}

				MahjongGame.messageText = "Reach!";
				showMessage("Menu", "Cancel", "Ok");

				computeWaits();

				if (MahjongGame.actionsLeft > 0) {
					// When actionsLeft is positive, 0x30 sets one bit more than 0x10. Cancelling
					// in phase 1 clears the whole 0xf0 nibble again.
					this.flags[0] |= 0x30;
				} else {
					this.flags[0] |= 0x10;
				}

				// While bonusCount3[0] is positive, each entry to state 10 takes 1000 from
				// scores[0].
				this.bonusCount3[0] = 2;
				resetInput();

				this.phase2++;

				System.gc();
			case 1:
				// Reach
				tickTimer();

				switch (MainCanvas.actionState) {
				case 4:
					prevWaitTile();
					break;
				case 8:
					nextWaitTile();
					break;
				case 16:
					this.phase2++;
					break;
				case 64:
					showMessage("Menu", "Call", "Select");

					this.bonusCount3[0] = 0;
					this.flags[0] -= this.flags[0] & 0xf0; // Clear the Reached status

					setNextState2(12);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				// Sets a discarded tile
				if (MahjongGame.bitOffset == 0x000F) {
					recordDiscard(0, MahjongGame.chosenValue[0], true);
					MahjongGame.chosenValue[0] = 0x0FFF;
				} else {
					recordDiscard(0, findTileAt(this.candidateGrid[0], MahjongGame.bitOffset), false);
					MahjongGame.incrementCount(this.candidateGrid[0], MahjongGame.chosenValue[0]);
					MahjongGame.chosenValue[0] = 0x0FFF;
				}
				MahjongGame.cursorIndex = 0;
				MahjongGame.editMode = true;

				this.phase2++;
			case 3:
				// Slight pause
				MahjongGame.cursorIndex--;

				if (MainCanvas.pressedActions == 16) {
					MahjongGame.cursorIndex = 0;
				}

				if (MahjongGame.cursorIndex <= 0) {
					MahjongGame.cursorIndex = 0;

					if (MainCanvas.pressedActions == 16) {
						setNextState2(20);
					}
				}
				break;
			}
			break;
		case 18:
		case 28:

			switch (this.phase2) {
			case 0:
				this.phase2++;

				MahjongGame.isPaused = true;
				MahjongGame.cursorIndex = 30;
			case 1:
				// Phase 1 falls through into phase 2, so confirm is acted on even while the
				// 30-call countdown is still running.
				MahjongGame.cursorIndex--;
				if (MahjongGame.cursorIndex < 0) {
					this.phase2++;
				}
			case 2:

				switch (MainCanvas.pressedActions) {
				case 16:
					if (this.cursorRow == 18) {
						MainCanvas.setNextScene(18);
					} else {
						MainCanvas.setNextScene(19);
					}

					System.gc();
					break;
				}
				break;
			}
			break;
		case 20:

			hasAnyWait(this.flagSlots[0], this.candidateGrid[0]);
			System.gc();

			MahjongGame.canCall = false;

			if (this.bonusCount3[1] > 0) {
				this.scores[1] -= 1000;
				this.penaltyCount++;
			}

			if (tryAdvance()) {
				break;
			}

			System.gc();

			if (this.coinsValue <= 0) {
				setNextState2(40);
				break;
			}

			setNextState2(21);
			break;
		case 21:

			MahjongGame.canCall = true;

			markMeldCandidates(1, MahjongGame.cellIndex);
			MahjongGame.chosenValue[1] = 0;
			// coinsValue drops by one for each opponent draw. States 10 and 20 end the round once
			// it reaches 0.
			this.coinsValue--;

			setNextState2(22);
			break;
		case 22:

			switch (this.phase2) {
			case 0:
				if (stepMode()) {
					break;
				}

				this.phase2++;
			case 1:
				System.gc();

				if (MahjongGame.isOver) {
					MahjongGame.dealAnim = 15;
				} else {
					MahjongGame.dealAnim = GraphicsUtil.nextRandom(totalCount(this.candidateGrid[1]));
				}

				recordDiscard(1, MahjongGame.chosenValue[1], true);
				MahjongGame.chosenValue[1] = 0x0FFF;
				MahjongGame.cursorIndex = 0;
				MahjongGame.editMode = true;

				this.phase2++;
				break;
			case 2:
				MahjongGame.cursorIndex++;
				if (MahjongGame.cursorIndex >= 3) {
					MahjongGame.editMode = false;
					setNextState2(10);
				}
				break;
			}
			break;
		case 23:
		case 24:
		case 25:

			switch (this.phase2) {
			case 0:
				if (this.cursorRow == 23) {
					MahjongGame.messageText = "Pung!";
				}

				if (this.cursorRow == 24) {
					MahjongGame.messageText = "Chow!";
				}

				if (this.cursorRow == 25) {
					MahjongGame.messageText = "Kong!";
				}

				placeLastTile();
				markLastMeldOpen(0);

				clearPendingCalls(1);
				MahjongGame.lastAction = 0;

				System.gc();

				this.phase2++;
				break;
			case 1:
				// The opponent's call is shown until confirm, then state 22 makes the opponent's
				// discard.
				switch (MainCanvas.pressedActions) {
				case 16:
					setNextState2(22);
					break;
				}
				break;
			}
			break;
		case 27:

			switch (this.phase2) {
			case 0:
				MahjongGame.cursorIndex = -1;

				if (this.actionsLeft > 0) {
					this.flags[1] |= 0x30;
				} else {
					this.flags[1] |= 0x10;
				}

				this.bonusCount3[1] = 2;

				this.phase2++;
			case 1:
				MahjongGame.chosenValue[1] = pickDiscard(this.cellMasks[2]);
				MahjongGame.isOver = false;

				if (MahjongGame.isOver) {
					MahjongGame.dealAnim = 15;
				} else {
					MahjongGame.dealAnim = GraphicsUtil.nextRandom(totalCount(this.candidateGrid[1]));
				}

				recordDiscard(1, MahjongGame.chosenValue[1], true);
				MahjongGame.chosenValue[1] = 0x0FFF;

				MahjongGame.editMode = true;
				MahjongGame.cursorIndex = 0;
				this.phase2++;
			case 2:
				MahjongGame.cursorIndex--;

				if (MainCanvas.pressedActions == 16) {
					MahjongGame.cursorIndex = 0;
				}

				if (MahjongGame.cursorIndex <= 0) {
					MahjongGame.cursorIndex = 0;

					if (MainCanvas.pressedActions == 16) {
						setNextState2(10);
					}
				}
				break;
			}
			break;
		case 30:
		case 31:

			switch (this.phase2) {
			case 0:
				showMessage("Menu", "Cancel", "Select");

				resetMenuSelection();
				resetInput();

				this.phase2++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case 1:
					nextMenuItem();
					break;
				case 2:
					previousMenuItem();
					break;
				case 16:
					this.phase2++;
					break;
				case 64:
					showMessage("Menu", "Call", "Select");
					// Cancel goes back to where the menu was opened: state 30 comes from 10, state
					// 31 from 12.
					if (this.cursorRow == 30) {
						setNextState2(10);
					} else {
						setNextState2(12);
					}
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				// The selected menu entry as a single action bit
				switch (1 << MahjongGame.selectedAction) {
				// Entry 0 only goes back. Entries 1 to 5 open states 13 to 17, and entries 6 and 7
				// test a win with scoreDiscard on cellIndex or on the drawn tile.
				case 1:
					if (this.cursorRow == 30) {
						setNextState2(10);
					} else {
						setNextState2(12);
					}
					break;
				case 2:
					setNextState2(13);
					break;
				case 4:
					setNextState2(14);
					break;
				case 8:
					setNextState2(15);
					break;
				case 16:
					setNextState2(16);
					break;
				case 32:
					setNextState2(17);
					break;
				case 64:
					if (scoreDiscard(0, MahjongGame.cellIndex) > 0) {
						setNextState2(18);
						break;
					}

					if (MahjongGame.discardState == 2) {
						MahjongGame.messageText = "No Hand";
					} else {
						MahjongGame.messageText = "Already Discarded";
					}
					setNextState2(32);
					break;
				case 128:
					if (scoreDiscard(0, MahjongGame.chosenValue[0]) > 0) {
						setNextState2(18);
						break;
					}

					if (MahjongGame.discardState == 2) {
						MahjongGame.messageText = "No Hand";
					} else {
						MahjongGame.messageText = "Already Discarded";
					}
					setNextState2(32);
					break;
				}
				break;
			}
			break;
		case 32:

			switch (this.phase2) {
			case 0:
				this.phase2++;
			case 1:
				switch (MainCanvas.pressedActions) {
				case 16:
					// canCall is set in state 11 and cleared in state 10. A message therefore
					// returns to the discard choice (12) after the player's draw, and to the call
					// choice (10) otherwise.
					if (MahjongGame.canCall) {
						setNextState2(12);
					} else {
						setNextState2(10);
					}

					System.gc();
					break;
				}
				break;
			}
			break;
		case 40:

			switch (this.phase2) {
			case 0:

				hasAnyWait(this.flagSlots[0], this.candidateGrid[0]);

				// Folds the four words into word 0, so flagSlots[0][0] is nonzero when any tile at
				// all is flagged. Words 1 to 3 keep their values.
				for (int i = 1; i < 4; i++) {
					this.flagSlots[0][0] |= this.flagSlots[0][i];
				}

				if (canFinish()) {
					// flagSlots[1][0] is reused as a 0/1 flag for canFinish and read in state 41.
					this.flagSlots[1][0] = 1;
				} else {
					this.flagSlots[1][0] = 0;
				}

				this.phase2++;
			case 1:
				switch (MainCanvas.pressedActions) {
				case 16:
					setNextState2(41);

					System.gc();
					break;
				}
				break;
			}
			break;
		case 41:

			switch (this.phase2) {
			case 0:
				if (this.flagSlots[0][0] != 0) {
					MahjongGame.handWonFlag = true;
				}

				if (this.flagSlots[1][0] != 0) {
					MahjongGame.finished = true;
				}

				this.phase2++;
			case 1:
				switch (MainCanvas.pressedActions) {
				case 16:
					transferScore(this.flagSlots[0][0] != 0, this.flagSlots[1][0] != 0);

					// lastTurn values 0 to 3 deal a new round in state 0 unless isGameLost. From 4
					// on, the match ends in scene 15.
					if (MahjongGame.lastTurn < 4) {
						if (isGameLost()) {
							setNextScene(15);
						} else {
							setNextState2(0);
						}
					} else {
						setNextScene(15);
					}

					System.gc();
					break;
				}
				break;
			}
			break;
		}
	}

	private final void setNextState2(int state) {
		MahjongGame.chiCount = state;
	}

	private final void prepareDiscards(int[] pool) {

		int[] temp = copyArray(pool);
		// The 60 here is how many calls case 0 phase 1 waits before the first turn.
		MahjongGame.cursorIndex = 60;

		for (int i = 0; i < 13; i++) {
			// Tiles are drawn from a copy, so pool keeps its counts. Each draw is removed from the
			// copy, so no tile is picked more times than it is counted.
			MahjongGame.discardCounts[i] = pickRandomTile(temp);
			decrementCount(temp, MahjongGame.discardCounts[i]);
		}
	}

	final void resetMatch() {

		// Mode 1 starts both scores at 0 and runs a 900-call timer that tickTimer counts down.
		// Other modes start both scores at 30000.
		if (MahjongGame.gameMode == 1) {
			this.scores[0] = 0;
			this.scores[1] = 0;
			this.menuIndex2 = 900;
		} else {
			this.scores[0] = 30000;
			this.scores[1] = 30000;
		}

		this.penaltyCount = 0;
		this.repeatCount = 0;

		MahjongGame.lastTurn = 0;
		// A value of 0 starts the round with the player's draw in state 11. Any other value starts
		// it with the opponent in state 21.
		MahjongGame.activePlayer = GraphicsUtil.nextRandom(2);
	}

	final void tickTimer() {

		// The timer counts only in mode 1 and stops at 0.
		if (MahjongGame.gameMode == 1) {
			this.menuIndex2--;

			if (this.menuIndex2 <= 0) {
				this.menuIndex2 = 0;
			}
		}
	}
}
