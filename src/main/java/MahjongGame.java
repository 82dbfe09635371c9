/*
 * Runs a two-player mahjong game on a MIDP canvas. resetScene, updateScene, paintScene and
 * onSceneEnd each switch on sceneId to drive the title, menus, records, help, match and result
 * screens, and selectChoice carries out confirmed dialogs. Once scene 9 resets the match,
 * updateScene calls runState every update; runState moves through round states (player turn,
 * opponent turn, call menus, wins and round end) by way of nextRoundState. Tiles are stored as
 * four ints of packed 3-bit counts, nine tiles per word. handCounts[0], handCounts[1] and
 * handCounts[2] hold the player's hand, the opponent's hand and the pool that every draw and every
 * opponent discard comes from. The opponent's hand is dealt from a template and then reshaped
 * stage by stage, scoreDiscard turns a finished hand into baseScore for the result scenes, and
 * readState and writeState store the settings together with the win tallies.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Scene handling for the title, menus, options, help and result screens.
final class MahjongGame extends MainCanvas {
	/**
	 * Dialog prompts. The callers here always pass message i to showDialog with i as the dialog
	 * number, and cases 0 to 3 of selectChoice carry out the matching action: exit, reset records,
	 * default settings, or leave the match for the title.
	 */
	static final String[] confirmMessages;

	/**
	 * Two-way choice list shared by soundItem, vibrationItem and backlightItem. Index 1 means On,
	 * and that is the value playTrack and handleMenuKey test to decide whether sound is enabled.
	 */
	static final String[] labels;

	/**
	 * Five-step choice list for volume, B.G.M. and S.E. playTrack turns index i into a volume of
	 * (i + 1) * 20, so each label matches the value actually set.
	 */
	static final String[] percentLabels;

    /**
     * Main-menu entry that opens the match settings (scene 6). The match itself starts from
     * startMatchItem, which has the same label.
     */
    static OptionSelector startGameItem;

    /**
     * In-match menu entry. handleKeys returns to the match scene 10 with gotoScene rather than
     * setNextScene.
     */
    static OptionSelector continueItem;

    static OptionSelector retryItem;

    /**
     * Selecting it returns to the main menu (scene 1).
     */
    static OptionSelector giveUpItem;

    /**
     * Shared by mainMenuItems and gameMenuItems. handleKeys opens scene 2 from the main menu and
     * scene 12 from the in-match menu, so each options screen backs out to the menu it was opened
     * from.
     */
    static OptionSelector optionsItem;

    static OptionSelector recordsItem;

    /**
     * Opens scene 4 from either menu. updateScene returns to prevSceneId once the help view
     * reports bit 30.
     */
    static OptionSelector helpItem;

    static OptionSelector aboutItem;

    /**
     * In-match entry. It asks confirmMessages[3] first; selectChoice case 3 then goes to the title
     * and drops the match in progress.
     */
    static OptionSelector titleItem;

    static OptionSelector exitItem;

    /**
     * Sound on or off. pauseScene forces index 0 while the app is hidden and resumeScene restores
     * savedSound. updateMusic stops and forgets the current track whenever the index is 0.
     */
    static OptionSelector soundItem;

    /**
     * Volume step 0 to 4. It only takes effect when a track starts, so handleKeys clears
     * currentTrack on a change to make the track restart at the new volume.
     */
    static OptionSelector volumeItem;

    /**
     * Saved and loaded by writeState and readState in the same way as the other settings.
     */
    static OptionSelector bgmItem;

    static OptionSelector seItem;

    static OptionSelector vibrationItem;

    static OptionSelector backlightItem;

    static OptionSelector keyConfigItem;

    /**
     * Asks confirmMessages[2]. selectChoice case 2 then runs initDefaults, saves, and returns to
     * whichever menu the options scene was opened from.
     */
    static OptionSelector defaultSettingsItem;

    /**
     * Asks confirmMessages[1]. selectChoice case 1 then clears recordCounts and bestScores, saves
     * and goes to the title. Only the title-side options list contains this item.
     */
    static OptionSelector resetGameItem;

    static OptionSelector avatarItem;

	/**
	 * Labels for gameMode. Index 0 starts both scores at 30000 and lets the match end early when a
	 * score drops below 0. Index 1 starts both scores at 0 with timeLeft 900 and ends once the
	 * clock runs out.
	 */
	static final String[] gameModeNames;

	/**
	 * Labels for opponent. setupLevel uses the value to pick the opponent's pattern family,
	 * drawIcon to pick its portrait, and drawScoreBar to pick its name strip.
	 */
	static final String[] opponentNames;

	/**
	 * Labels for opponentLevel. The value selects the dropChances entry used for the player's
	 * draws and sets how many random swaps dealInitialHands makes on the player's starting hand.
	 */
	static final String[] levelNames;

	static final String[] tileGraphicNames;

	static final String[] tuneNames;

    /**
     * The indices of this item and of opponentItem and levelItem are copied into gameMode,
     * opponent and opponentLevel only when startMatchItem is chosen. Moving through them alone
     * changes nothing in play.
     */
    static OptionSelector gameModeItem;

    static OptionSelector opponentItem;

    static OptionSelector levelItem;

    /**
     * Starts the match. handleKeys copies the three selector indices and moves to scene 9, whose
     * resetScene calls resetMatch.
     */
    static OptionSelector startMatchItem;

    static OptionSelector tileGraphicItem;

    static OptionSelector tuneItem;

    /**
     * Scene 1 list. resetScene loads one of these arrays into ItemList, and handleKeys compares
     * the selected entry with the item fields by identity.
     */
    static OptionSelector[] mainMenuItems;

    /**
     * Options list reached from the title side (scene 2). It is the only list that contains
     * resetGameItem.
     */
    static OptionSelector[] optionsMenuItems;

    /**
     * Scene 11 list, opened by pressing the left soft key alone during a match.
     */
    static OptionSelector[] gameMenuItems;

    /**
     * Options list reached from the in-match menu (scene 12). It lacks resetGameItem, so the
     * records cannot be cleared during a match.
     */
    static OptionSelector[] settingsMenuItems;

    /**
     * Scene 6 list. Its last entry starts a match with the chosen settings.
     */
    static OptionSelector[] matchSettingsItems;

    /**
     * Caption that drawMenuBackground draws in the top band. resetScene sets it for each menu
     * scene.
     */
    static String menuTitle;

    static int titleBarHeight;

    static String[] lines;

    /**
     * Scrolling help text that initGame builds from /help.bxm. resetScene reloads it each time
     * scene 4 opens.
     */
    static ScrollTextView helpView;

    /**
     * Set when helpView reports a change (bit 0 of its key result). paintScene repaints the help
     * only while this is set or a full redraw is requested, then clears it.
     */
    static boolean overlayDirty;

    /**
     * True only while helpView.reload runs inside resetScene, so the repaint forced just before
     * the reload shows the loading text instead of the help.
     */
    static boolean hasFocus;

    /**
     * Bit set returned by helpView.handleKeys: bit 0 asks for a repaint, bit 1 asks for new soft
     * key labels, and bit 30 leaves help.
     */
    static int lastResult;

	/**
	 * Soft key captions indexed by helpView.leftKeyLabel and helpView.rightKeyLabel. Entry 1 is
	 * blank.
	 */
	static final String[] softKeyLabels;

    /**
     * Class lists passed to helpView.setHiddenClasses. frameIndex chooses which row is used.
     */
    static String[][] hiddenClassNames;

	/**
	 * MIDI resources by track number. updateMusic uses track 1 on the title, 2 on the menus, 3
	 * during play, 4 and 5 for round states 18 and 28, and 6 on the final result. initGame plays
	 * track 0 once while loading.
	 */
	static final String[] soundFileNames;

    /**
     * One player slot per track. playTrack empties every slot before filling the one it starts.
     */
    static Player[] players;

    /**
     * When set, the next resumeScene skips pauseGame. The constructor and resumeScene itself both
     * clear it.
     */
    static boolean skipNextRepaint;

    /**
     * Sound index kept across a pause. writeState and initDefaults also refresh it, so a resume
     * never brings back an older choice.
     */
    static int savedSound;

    /**
     * Track now playing, or -1 for none. updateMusic starts the wanted track whenever it differs
     * from this value, so setting -1 forces a restart on the next update.
     */
    static int currentTrack;

    /**
     * Set when a win state (round state 18 or 28) begins. updateMusic starts the win track only
     * while this is set and clears it at that point, so a win track is not restarted later by a
     * cleared currentTrack.
     */
    static boolean isPaused;

	/**
	 * Word masks that countYakuPatterns intersects with the hand. A result of 11 or more tiles
	 * leads to yakuman bit 0x80 or bit 0x40.
	 */
	static final int[] rowMasks;

	/**
	 * Tile mask read through getCount. A pair on a marked tile blocks yaku bit 8 in countFanPoints
	 * and adds 2 fu in calcDiscardValue.
	 */
	static final int[] rowMasks2;

	/**
	 * Tile mask. isSpecialHand rejects any hand that holds one of these tiles, and countFanPoints
	 * gives bit 0x10000 to a hand that holds none of them and otherwise tests runs, triplets and
	 * the pair against it.
	 */
	static final int[] pointTable;

	/**
	 * Tile mask. Triplets and quads on marked tiles earn double fu in calcDiscardValue, a hand
	 * without any marked tile gets yaku bit 0x20, and several rigged-hand steps refuse to act on a
	 * marked cellIndex.
	 */
	static final int[] honorMask;

	/**
	 * Hand values in hundreds, indexed [fu row][0 for the dealer, 1 otherwise][han - 1];
	 * lookupBasePoints does the indexing. For example, [2][1][2] holds 39, so a non-dealer hand at
	 * 30 fu and 3 han is worth 3900.
	 */
	static final short[][][] scoreTable;

    /**
     * Percent chance, indexed by opponentLevel, that the player's draw in state 11 is taken from
     * pool tiles near the player's hand. Level 0 gives 80 and level 4 only 20.
     */
    private static int[] dropChances;

    /**
     * Round counter. resetRound packs it into packedStatus and advanceTurn raises it when the deal
     * passes; a value of 4 or more ends the match at the next settlement. In time-limit mode it
     * wraps at 4, so only the clock ends the match.
     */
    private static int lastTurn;

    /**
     * Seat of the dealer: 0 for the player, 1 for the opponent. resetMatch picks it at random,
     * advanceTurn flips it when the deal passes, and state 0 gives the first turn to this seat.
     */
    private static int activePlayer;

    /**
     * 0 for the two-round game and 1 for time-limit. It is set from gameModeItem when a match
     * starts.
     */
    private static int gameMode;

    /**
     * Clock for time-limit mode. tickTimer counts it down only during the player's input steps,
     * and drawTimer shows timeLeft / 10 as seconds, so the starting value of 900 reads as one
     * minute thirty.
     */
    int timeLeft;
    /**
     * Difficulty 0 to 4, taken from levelItem. It selects the dropChances entry and the number of
     * swaps in dealInitialHands.
     */
    private static int opponentLevel;

    /**
     * Opponent 0 to 2, taken from opponentItem. setupLevel maps it to a pattern family, and
     * drawIcon and drawScoreBar use it to pick images.
     */
    private static int opponent;

    /**
     * Name shown for the opponent on the match result screen, indexed by opponent.
     */
    private static final String[] heroNames;

    /**
     * Current state of the round machine in runState. paintScreen, updateMusic and onSceneEnd
     * switch on it too.
     */
    private static int roundState;

    /**
     * State requested through setNextRoundState. It is copied into roundState at the start of the
     * next runState call.
     */
    private static int nextRoundState;

    /**
     * Phase within the current roundState. Most states fall through from one phase into the next
     * within the same call.
     */
    private static int stateStep;

    /**
     * True during a discard pause. While it is set, drawSelector hides the cursor and
     * drawEditMarker marks the slot the opponent discarded from.
     */
    private static boolean editMode;

    /**
     * Column of the opponent's hand that is marked while its discard pauses. The value 15 marks
     * the drawn-tile position at x 3 instead.
     */
    private static int dealAnim;

    /**
     * Text that drawLabelBox shows in the call, reach and notice states.
     */
    private static String messageText;

    /**
     * Thirteen of the player's tiles in random order. prepareDiscards picks them, and drawBoard
     * shows them being handed out during the deal animation.
     */
    private static int[] discardCounts;

    /**
     * Frame counter for pauses and animations. runState sets it to 0 on every state change, and
     * some states then preset it, for example 60 for the deal and 30 for a win.
     */
    private static int cursorIndex;

    private static final String[] imageNames;

    private static Image[] images;

    /**
     * When set, paintHand draws the player's tiles with kind 1 instead of kind 4.
     */
    private static boolean finished;

    /**
     * When set, paintHand draws the opponent's hand with kind 1, which shows tile faces, instead
     * of kind 3.
     */
    private static boolean handWonFlag;

    /**
     * Score breakdown for scenes 18 and 19. A leading '-', '>' or '@' tells drawMenuItem to draw a
     * rule, a right-aligned value or the indicator tiles.
     */
    private static String[] infoLines;

    /**
     * Number of filled infoLines entries. updateScene uses it to stop scrolling six lines before
     * the end.
     */
    private static int infoLineCount;

    /**
     * First infoLines row shown in scenes 18 and 19.
     */
    private static int scrollOffset;

    /**
     * Win tallies saved with the settings: entries 0 to 23 count yakuNames entries and entries 24
     * to 35 count yakumanNames entries.
     */
    private static int[] recordCounts;

    /**
     * Best final player score for each gameMode, updated on the match result screen.
     */
    private static int[] bestScores;

    /**
     * First record row shown in scene 3.
     */
    private static int recordsOffset;

    /**
     * Cursor whose meaning depends on roundState. In states 10 to 12 it is a hand slot, with 15
     * standing for the drawn tile. In states 13 and 15 it is the slot of the first copy of the
     * discard, in state 14 a neighbour option 0 to 2, in state 16 a slot byte index, and in state
     * 17 a set bit of cursorMask.
     */
    private static int bitOffset;

    /**
     * Packed choices for the current call. State 14 stores four 4-bit neighbour slots, state 16
     * stores one byte per kong option with the option count in the top byte, and state 17 stores
     * one bit for each discard slot that keeps a wait.
     */
    private static int cursorMask;

    private static int cursorLimit;

    /**
     * Running tile totals of handCounts[0], one after each word, filled by computePrefixSums.
     */
    private static int[] prefixSums;

    /**
     * In states 10 and 12, true while the call button is chosen instead of a hand tile. Fire then
     * opens the call menu rather than acting on a tile.
     */
    private static boolean cursorToggle;

    /**
     * Group slots of the decomposition being scored. Called melds come first, then honour triplets
     * fixed in hand, the pair, and the groups searchMeldSet finds. countFanPoints and
     * calcDiscardValue read slots 0 to 4.
     */
    private static int[] candidateTiles;

    /**
     * Packed tile counts: [0] is the player's hand, [1] the opponent's hand, and [2] the pool that
     * every draw and every opponent discard is taken from.
     */
    private static int[][] handCounts;

    /**
     * Tile each player has just drawn. It stays outside handCounts until a discard either merges
     * it or drops it; 4095 means none.
     */
    private static int[] drawnTiles;

    /**
     * Up to four called-meld codes per player, filled from slot 0 upward. The low 12 bits hold the
     * tile and the bits above hold the kind, as addFlags reads them; 4095 marks an empty slot.
     */
    private static int[][] meldSets;

    /**
     * Discards per player, at most 24. The tile sits in the low 12 bits, bit 0x100000 marks the
     * reach discard and bit 0x200000 marks a discard taken by a call.
     */
    private static int[][] riverTiles;

    /**
     * Number of riverTiles entries in use for each player.
     */
    private static int[] riverCounts;

    /**
     * Tiles that would complete each hand, with 7 in every marked field, as hasAnyWait fills them.
     * States 40 and 41 reuse the first word of each entry as a flag.
     */
    private static int[][] waitMasks;

    /**
     * Marked tiles per player, with 7 in each marked field. recordDiscard marks each of the
     * player's own discards, and markMeldCandidates marks the tile in play for both players while
     * the drawer is in reach.
     */
    private static int[][] furitenMasks;

    /**
     * Set to 2 on reach and lowered by each of the player's own discards, so the discard made
     * while it is 2 is the reach discard. While it stays positive, the player pays 1000 on entry
     * to state 10 (player) or state 20 (opponent), and countFanPoints can add bit 2.
     */
    private static int[] reachTurns;

    /**
     * Match scores: [0] for the player and [1] for the opponent.
     */
    private static int[] scores;

    /**
     * Per-seat flags. The low nibble is the seat, with 0 for the dealer. Bit 0x10 marks reach, and
     * 0x20 is added when the reach comes while actionsLeft is still positive.
     */
    private static int[] flags;

    /**
     * Round display bits. Bits 0 to 3 hold round / 2 and bits 8 to 11 hold round % 2, and
     * drawScoreBar reads both. The low nibble n also names the tile 30 + n that countTriplets and
     * calcDiscardValue treat specially.
     */
    private static int packedStatus;

    /**
     * Ten tiles taken from the pool at the start of a round. Entries 0 to 4 are indicators, and
     * entries 5 to 9 form a second bank used only for a player in reach.
     */
    private static int[] indicatorTiles;

    /**
     * Number of indicators shown. It starts at 1 and rises with each kong, and countWaitingTiles
     * and paintDiscards read this many entries.
     */
    private static int indicatorCount;

    /**
     * Draws left in the round. It starts at 36 and falls with each draw by either player, and
     * drawsLeft / 2 is the value the opponent's thresholds are compared against.
     */
    private static int drawsLeft;

    /**
     * Repeat count, worth 300 per count to the winner. It rises when the dealer keeps the deal and
     * is reset when the deal passes.
     */
    private static int repeatCount;

    /**
     * Tile of the latest discard. Every call and every reaction by the opponent targets this tile.
     */
    private static int cellIndex;

    /**
     * Starts at 2 in each round, falls with every discard and is set to 0 by any call. A reach
     * made while it is positive gets the 0x20 flag, and isCallWindowOpen requires it to be
     * positive.
     */
    private static int actionsLeft;

    private static int turnState;

    /**
     * Set by a kong and cleared by the next discard. While it is set, countFanPoints gives bit
     * 0x80 instead of bit 0x40.
     */
    private static boolean closedFlag;

    /**
     * True from a draw (states 11 and 21) until the next reaction check (states 10 and 20). While
     * it is set, scoring treats the winning tile as self-drawn, and state 32 uses it to return to
     * the right prompt.
     */
    private static boolean canCall;

    /**
     * Bit set of the actions on offer. Bit k enables callNames[k] in the call menu, and any
     * nonzero value shows the call button.
     */
    private static int lastAction;

	/**
	 * Call menu entries, one per action bit. Bits 6 and 7 both read Mahjong: bit 6 claims the
	 * discard and bit 7 claims the player's own draw.
	 */
	private static final String[] callNames;

    /**
     * Selected entry in the call menu. It always points to an index whose lastAction bit is set.
     */
    private static int menuIndex;

    /**
     * Outcome of the last scoreDiscard: 1 for no wait, 2 for no yaku, 3 when canCallOnTile blocks
     * the claim, 4 for a scored hand and 5 for a limit hand. State 30 shows No Hand for 2 and
     * Already Discarded for any other failure.
     */
    private static int discardState;

    private static int roundCount;

    /**
     * Number of limit patterns found. baseScore is this count times 48000 for the dealer and times
     * 32000 otherwise.
     */
    private static int limitLevel;

    /**
     * Result of scoreDiscard: the hand's value in points, or a negative penalty when the claim
     * fails.
     */
    private static int baseScore;

    /**
     * Han from indicator matches. countFanPoints adds them only when the hand already has other
     * han.
     */
    private static int bonusFan;

    /**
     * Special honour triplets counted by countTriplets. Each one adds a han and sets bit 0x100.
     */
    private static int doraCount;

    /**
     * Han of the best decomposition found so far.
     */
    private static int bestHan;

    /**
     * Yaku bits of the best decomposition. Scene 18 adds them to recordCounts after a scored win.
     */
    private static int bestYakuBits;

    /**
     * Limit-pattern bits set by countYakuPatterns; bit i names yakumanNames[i].
     */
    private static int yakumanBits;

    /**
     * Winning tile of the last scoreDiscard. It is copied into drawnTiles when a result scene
     * opens.
     */
    private static int activeMeld;

    /**
     * Seat passed to the last scoreDiscard. settleScore pays this seat.
     */
    private static int winner;

    /**
     * fu, han and yakuBits hold the decomposition currently being tried. updateBest copies them
     * into the best fields when they beat the current best.
     */
    private static int fu;

    private static int han;

    private static int yakuBits;

	/**
	 * Bit i of yakuBits is named by yakuNames[i].
	 */
	private static final String[] yakuNames;

	private static final String[] yakumanNames;

    /**
     * Per-depth resume positions for searchMeldSet. resetSearch sets them to 0.
     */
    private static int[] searchRanks;

    private static int[] searchSuits;

    /**
     * Three falling cutoffs for drawsLeft / 2 that split the opponent's round into stages 0 to 3;
     * computeLevel applies them.
     */
    private static int[] thresholds;

    /**
     * True on the first computeLevel call after the stage changes. The opponent's moves use it for
     * one-off swaps.
     */
    private static boolean firstRun;

    /**
     * Stage that computeLevel returned last time. setupLevel sets it to 255 so the first call
     * always counts as a change.
     */
    private static int frameCount;

    /**
     * Counts the opponent's reactions made while the player has a wait. The rigged modes can
     * trigger only on the reaction where this count is exactly 1.
     */
    private static int cursorBlink;

    /**
     * Meld codes the opponent still wants to complete by calling. The first pendingCount entries
     * are live.
     */
    private static int[] pending;

    private static int pendingCount;

    /**
     * Meld code the opponent is calling. placeLastTile consumes it.
     */
    private static int lastMove;

	/**
	 * Tile that pickDiscard skips on its next call. It is set to the tile just called, so the
	 * opponent does not throw it straight back.
	 */
	private static int excludeTile;

    /**
     * Filters for the opponent's discards, one per stage. setupLevel builds filters 0 and 1 and
     * applyWaitMask builds filter 2. A tile with a higher field value passes pickDiscard's random
     * cut more often.
     */
    private static int[][] discardMasks;

    /**
     * Holds a tile code in modes 4 and 5: the tile that setupLevel kept back from the pool. The
     * rigged steps later add it to the hand, clear its copies or draw it.
     */
    private static int pauseTimer;

    /**
     * Chooses where the discard marker goes: true marks the drawn-tile position, false a random
     * column of the hand.
     */
    private static boolean isOver;

    private static int animStep;

    /**
     * The five group codes findBestTile chose when dealing the opponent's hand. pending is filled
     * with some of them.
     */
    private static int[] targetMelds;

	/**
	 * Opponent pattern family chosen in setupLevel (0 to 5), or 99 once a rigged hand is under
	 * way.
	 */
	private static int mode;

	/**
	 * Variant within the current mode. The rigged steps add 10 to it, or set 9999 to mark a failed
	 * attempt.
	 */
	private static int level;

    static {
        final int[] keyCodes = { KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE, KEY_SOFT_LEFT, KEY_SOFT_RIGHT };
        final int[] keyMasks = { 4100, 8448, 16400, 32832, 589856, 131074, 262152 };
        confirmMessages = new String[]{"Exit application?", "Reset all records?", "Default settings?",
                "Current record<br>will be lost.<br>Proceed?", "Give up?"};
        labels = new String[]{"Off", "On"};
        percentLabels = new String[]{"20%", "40%", "60%", "80%", "100%"};
        startGameItem = new OptionSelector("Start Game");
        continueItem = new OptionSelector("Continue");
        retryItem = new OptionSelector("Retry");
        giveUpItem = new OptionSelector("Give up");
        optionsItem = new OptionSelector("Options");
        recordsItem = new OptionSelector("Records");
        helpItem = new OptionSelector("Help");
        aboutItem = new OptionSelector("About");
        titleItem = new OptionSelector("Title");
        exitItem = new OptionSelector("Exit");
        soundItem = new OptionSelector("Sound", labels);
        volumeItem = new OptionSelector("Volume", percentLabels);
        bgmItem = new OptionSelector("B.G.M.", percentLabels);
        seItem = new OptionSelector("S.E.", percentLabels);
        vibrationItem = new OptionSelector("Vibration", labels);
        backlightItem = new OptionSelector("Backlight", labels);
        keyConfigItem = new OptionSelector("Key Config");
        defaultSettingsItem = new OptionSelector("Default Settings");
        resetGameItem = new OptionSelector("Reset Game");
        avatarItem = new OptionSelector("\u30a2\u30d0\u30bf\u30fc\u8a2d\u5b9a");
        gameModeNames = new String[]{"Two Round", "Time-Limit"};
        opponentNames = new String[]{"Zhang Fei", "Guan Yu", "Zhuge Liang"};
        levelNames = new String[]{"Weakest", "Weaker", "Average", "Stronger", "Strongest"};
        tileGraphicNames = new String[]{"Simple", "Luxury"};
        tuneNames = new String[]{"Court dance", "Great river"};
        gameModeItem = new OptionSelector("Game Modes", gameModeNames);
        opponentItem = new OptionSelector("Opponent", opponentNames);
        levelItem = new OptionSelector("Level", levelNames);
        startMatchItem = new OptionSelector("Start Game");
        tileGraphicItem = new OptionSelector("Tile Graphic", tileGraphicNames);
        tuneItem = new OptionSelector("Tune", tuneNames);
        mainMenuItems = new OptionSelector[]{startGameItem, optionsItem, recordsItem, helpItem, exitItem};
        optionsMenuItems = new OptionSelector[]{soundItem, volumeItem, defaultSettingsItem, resetGameItem};
        gameMenuItems = new OptionSelector[]{continueItem, optionsItem, helpItem, titleItem, exitItem};
        settingsMenuItems = new OptionSelector[]{soundItem, volumeItem, defaultSettingsItem};
        matchSettingsItems = new OptionSelector[]{gameModeItem, opponentItem, levelItem, startMatchItem};
        titleBarHeight = 20;
        softKeyLabels = new String[]{"Select", "", "Back"};
        final String[] handNames = {"hand_1", "hand_2", "hand_3", "hand_6", "hand_y"};
        hiddenClassNames = new String[][]{{"3650"}, {"default"}};
        soundFileNames = new String[]{"LoadingSound_SPMIDI", "BGM_Openning_SPMIDI", "BGM_Menu_SPMIDI", "BGM_Play02_SPMIDI",
                "SE_Agari_SPMIDI", "SE_Com_Agari_SPMIDI", "BGM_Result_SPMIDI"};
        // One slot per soundFileNames entry.
        players = new Player[7];
        currentTrack = -1;
        isPaused = false;
        rowMasks = new int[]{0, 0, 0, 2096640};
        rowMasks2 = new int[]{0, 0, 0, 511};
        pointTable = new int[]{16777208, 16777208, 16777208, 0};
        honorMask = new int[]{117440519, 117440519, 117440519, 2097151};
        // Thirteen fu rows, each holding a dealer row and a non-dealer row of thirteen han
        // columns.
        scoreTable = new short[][][]{{{15, 24, 48, 96, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {10, 16, 32, 64, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{15, 20, 39, 77, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {10, 13, 26, 52, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{15, 29, 58, 116, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {10, 20, 39, 77, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{20, 39, 77, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {13, 26, 52, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{24, 48, 96, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {16, 32, 64, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{29, 58, 116, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {20, 39, 77, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{34, 68, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {23, 45, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{39, 77, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {26, 52, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{44, 87, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {29, 58, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{48, 96, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {32, 64, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{53, 106, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {36, 71, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{58, 116, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {39, 77, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}},
                {{63, 120, 120, 120, 120, 180, 180, 240, 240, 240, 360, 360, 480},
                {42, 80, 80, 80, 80, 120, 120, 160, 160, 160, 240, 240, 320}}};
        dropChances = new int[]{80, 65, 50, 35, 20};
        final String[] levelLabels = {"Weakest", "Weaker", "Average", "Stronger", "Strongest"};
        // These starting values match what initDefaults sets (opponent 1, level 2).
        opponentLevel = 2;
        opponent = 1;
        heroNames = new String[]{"Zhang Fei", "Guan Yu", "Zhuge Liang"};
        stateStep = 0;
        discardCounts = new int[13];
        cursorIndex = 0;
        imageNames = new String[]{"AllHai", "HaiBack2", "BG_upWin01", "BG_upWin02", "font_number", "font_number2", "kaze",
                "TenBou", "doragon_effect", "tiger_effect", "cf01", "cf02", "cf03", "name_font", "call_font",
                "CallButton", "pecoreana", "Title", "match_end_take01", "match_end_take02"};
        images = new Image[21];
        finished = false;
        handWonFlag = false;
        recordCounts = new int[36];
        bestScores = new int[2];
        prefixSums = new int[5];
        candidateTiles = new int[6];
        handCounts = new int[3][4];
        drawnTiles = new int[2];
        meldSets = new int[2][4];
        riverTiles = new int[2][24];
        riverCounts = new int[2];
        waitMasks = new int[2][4];
        furitenMasks = new int[2][4];
        reachTurns = new int[2];
        scores = new int[2];
        flags = new int[2];
        // Two banks of five entries; countWaitingTiles explains how they are used.
        indicatorTiles = new int[10];
        repeatCount = 0;
        cellIndex = 0;
        callNames = new String[]{"Cancel", "Pung", "Chow", "Kong", "Kong", "Reach", "Mahjong", "Mahjong"};
        yakuNames = new String[]{"Reach", "1 Shot", "Draw", "No-Value", "Sister", "Inside", "Seabed", "Aft-Kong", "Honor",
                "W-Reach", "Sevens", "Terminal", "3-Suits", "Straight", "Triplets", "Same-3", "Ends", "3-Closed",
                "3-Quads", "Dragons", "Sisters", "1-Suit", "1&9", "Flush"};
        yakumanNames = new String[]{"Heavenly", "Earthly", "Honors", "Green", "4-Closed", "4-Quads", "4-Winds", "Winds",
                "3-Dragon", "Gate", "Pure 1&9", "Orphans"};
        searchRanks = new int[6];
        searchSuits = new int[6];
        thresholds = new int[3];
        pending = new int[4];
        discardMasks = new int[3][4];
        targetMelds = new int[5];
    }

    MahjongGame(MIDlet m) {
        super(m);
        skipNextRepaint = false;
    }

    /**
     * Called when the app comes back. Unless skipNextRepaint is set, the game is paused first;
     * then the sound choice that pauseScene saved is restored. Setting currentTrack to -1 makes
     * updateMusic start the right track on its next call.
     */
    public final void resumeScene() {
        if (skipNextRepaint == false)
            pauseGame();
        soundItem.setIndex(savedSound);
        skipNextRepaint = false;
        currentTrack = -1;
    }

    /**
     * Called when the app is hidden. Playback stops and soundItem is forced to 0 so updateMusic
     * stays silent, while savedSound keeps the real choice for resumeScene.
     */
    public final void pauseScene() {
        stopPlayer();
        savedSound = soundItem.getIndex();
        soundItem.setIndex(0);
        currentTrack = -1;
    }

    /**
     * Loads the saved data, the images and the help text. After each step it advances loadingStep
     * and forces a repaint, so the loading bar moves during the blocking loads.
     */
    final void initGame() throws Exception {
        // The loading bar counts 23 steps: 20 images, the copyright image and two for the help data.
        loadingSteps = 23;
        loadingStep = 0;
        loadingShown = true;
        GraphicsUtil.setBounds(0, 0, playWidth, playHeight);
        // Saved settings are loaded first, so soundItem already holds the stored choice when the
        // loading track is considered at the end.
        loadRecord();
        repaint();
        serviceRepaints();

        // Each image is loaded from the path /name.png for its imageNames entry.
        for (int i = 0; i < imageNames.length; ++i) {
            images[i] = Image.createImage(new StringBuffer().append('/').append(imageNames[i]).append(".png").toString());
            ++loadingStep;
            repaint();
            serviceRepaints();
        }

        images[imageNames.length] = Image.createImage("/copyright.png");
        ++loadingStep;
        repaint();
        serviceRepaints();
        System.gc();

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        // The help text is read as binary XML, parsed into an XmlNode and then laid out to fit the
        // play area.
        final byte[] helpBytes = readResource("/help.bxm");
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(helpBytes);
        final DataInputStream dataStream = new DataInputStream(byteStream);
        final XmlNode helpNode = new XmlNode(dataStream);
        ++loadingStep;
        repaint();
        serviceRepaints();
        helpView = new ScrollTextView(helpNode, font, playWidth, playHeight);
        // frameIndex picks a row of hiddenClassNames, so it must be 0 or 1.
        helpView.setHiddenClasses(hiddenClassNames[frameIndex]);

        ++loadingStep;
        repaint();
        serviceRepaints();
        System.gc();

        try {
            Thread.sleep(100);
        } catch (Exception e) { }

		// The loading track plays once, and only when resumeFlag is not set.
		if (!resumeFlag)
			playTrack(0, 1);

        try {
            Thread.sleep(1500);
        } catch (Exception e) { }
        System.gc();
    }

    /**
     * Prepares a scene as it is entered: the soft key labels, the menu list and caption, and any
     * per-scene data.
     */
    public final void resetScene() throws Exception {
        switch (sceneId) {
            case 0:
                restoreDefaultMasks();
                lines = GraphicsUtil.split("PRESS ANY KEY", "<br>");
                showMessage("Start", "Exit");
                break;
            case 1:
                restoreDefaultMasks();
                showMessage("Select", "Back");
                ItemList.setItems(mainMenuItems, 0, 0);
                menuTitle = "Studio Kappa ThreeKingdoms Mahjong";
                break;
            case 2:
                restoreDefaultMasks();
                showMessage("Select", "Back");
                ItemList.setItems(optionsMenuItems, 0, 0);
                menuTitle = "Options";
                break;
            case 9:
                restoreDefaultMasks();
                // Scene 9 only resets scores and turns here. updateScene then starts round state 0
                // and enters the match scene.
                resetMatch();
                break;
            case 11:
                restoreDefaultMasks();
                showMessage("Select", "Back", "Select");
                ItemList.setItems(gameMenuItems, 0, 0);
                menuTitle = "Studio Kappa ThreeKingdoms Mahjong";
                break;
            case 12:
                restoreDefaultMasks();
                showMessage("Select", "Back", "Select");
                ItemList.setItems(settingsMenuItems, 0, 0);
                menuTitle = "Options";
                break;
            case 17:
                restoreDefaultMasks();
                break;
            case 3:
                showMessage("", "Back");
                restoreDefaultMasks();
                // The records list always opens at its top row.
                recordsOffset = 0;
                break;
            case 4:
                restoreDefaultMasks();
                showMessage("");
                // hasFocus makes the next paint show the loading text, and busy is lowered only
                // for this one forced repaint before the slow reload.
                hasFocus = true;
                busy = false;
                repaint();
                serviceRepaints();
                helpView.reload();
                busy = true;
                hasFocus = false;
                restoreDefaultMasks();
                // This shows softKeyLabels[1] and softKeyLabels[2], which are an empty label and
                // "Back".
                showMessage(softKeyLabels[1], softKeyLabels[2]);
                break;
            case 5:
                restoreDefaultMasks();
                break;
            case 6:
                restoreDefaultMasks();
                showMessage("Select", "Back");
                ItemList.setItems(matchSettingsItems, 0, 0);
                menuTitle = "Match Settings";
                break;
            case 10:
                restoreDefaultMasks();
                showMessage("Menu", "Call", "Select");
                break;
            case 13:
                restoreDefaultMasks();
                break;
            case 14:
                restoreDefaultMasks();
                break;
            case 7:
                restoreDefaultMasks();
                break;
            case 8:
                restoreDefaultMasks();
                break;
            case 16:
                restoreDefaultMasks();
                break;
            case 15:
                showMessage("Title");
                restoreDefaultMasks();
                // Only the player's score is compared, against the best score for the current
                // gameMode.
                if (bestScores[gameMode] < scores[0]) {
                    bestScores[gameMode] = scores[0];
                    saveRecord();
                }
                break;
            case 18:
            case 19:
                restoreDefaultMasks();
                // Scene 18 records activeMeld in drawnTiles[0] and scene 19 records it in
                // drawnTiles[1]. The two scenes otherwise share this setup.
                if (sceneId == 18) {
                    drawnTiles[0] = activeMeld;
                } else {
                    drawnTiles[1] = activeMeld;
                }

                // Fresh 50-line buffer. buildScoreLines fills it from the results of the last
                // scoreDiscard.
                infoLines = new String[50];
                buildScoreLines();
                if (sceneId == 18) {
                    if (discardState == 4) {

                        // Scene 18 only adds to the tallies. When discardState is 4, bits 0-23 of
                        // bestYakuBits feed recordCounts[0..23]. Otherwise bits 0-11 of yakumanBits
                        // feed recordCounts[24..35], which is why recordCounts has 36 slots.
                        for (int i = 0; i < 24; ++i)
                            if ((bestYakuBits & 1 << i) != 0)
                                recordCounts[i]++;
                    } else {
                        for (int i = 0; i < 12; ++i)
                            if ((yakumanBits & 1 << i) != 0)
                                recordCounts[i + 24]++;
                    }
                }
                // Both flags make paintHand draw both hands with kind 1, so the opponent's tiles
                // show on the result screen.
                handWonFlag = true;
                finished = true;
                // Saves the tallies just added, together with the settings.
                saveRecord();
                showMessage("Next");
                scrollOffset = 0;
                break;
        }
    }



    /**
     * Toggles sound between Off and On, stopping playback when it turns off, then saves and clears
     * pending input.
     */
    final void handleMenuKey() throws Exception {
        if (soundItem.getIndex() == 1) {
            soundItem.setIndex(0);
            stopPlayer();
        } else
            soundItem.setIndex(1);
        saveRecord();
        resetInput();
    }






    /**
     * Runs one update: the music first, so it follows the current scene and roundState, then the
     * input and logic of the current scene.
     */
    public final void updateScene() throws Exception {
        updateMusic();
        switch (sceneId) {
            case 5:
                break;
            case 3:
                // Fire or either soft key leaves this scene for the main menu.
                if ((pressedActions & (KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) != 0) {
                    setNextScene(1);
                }

                // recordsOffset is held within 0 to 31 inclusive.
                if ((actionState & KEY_UP) != 0) {
                    --recordsOffset;
                    if (recordsOffset <= 0)
                        recordsOffset = 0;
                }
                if ((actionState & KEY_DOWN) != 0) {
                    ++recordsOffset;
                    if (recordsOffset >= 31) {
                        recordsOffset = 31;
                        break;
                    }
                }
                break;
            case 0:
                // The right soft key is tested before the any-key test. Otherwise it would
                // start the game instead of asking to exit.
                if ((pressedActions & KEY_SOFT_RIGHT) != 0) {
                    showDialog(0, confirmMessages[0]);
                    break;
                }
                if (pressedActions != 0)
                    setNextScene(1);
                break;
            case 1:
            case 2:
            case 6:
            case 11:
            case 12:
                // The menu scenes share handleKeys, which both moves the cursor and acts on
                // selections.
                handleKeys();
                break;
            case 4:
                lastResult = helpView.handleKeys(actionState, pressedActions);
                if ((lastResult & 1) != 0) {
                    overlayDirty = true;
                }

                if ((lastResult & 2) != 0) {
                    showMessage(softKeyLabels[helpView.leftKeyLabel], softKeyLabels[helpView.rightKeyLabel]);
                }
                // Bit 30 (1073741824) of the result from helpView.handleKeys leaves help for
                // whichever scene opened it.
                if ((lastResult & 1073741824) != 0) {
                    setNextScene(prevSceneId);
                    break;
                }
                break;
            case 9:
                // Round state 0 deals a fresh round, and the match scene starts with it.
                setNextRoundState(0);
                setNextScene(10);
                break;
            case 10:
                // Only a press of the left soft key on its own opens the in-match menu; any other
                // update runs the round machine.
                if (pressedActions == KEY_SOFT_LEFT)
                    setNextScene(11);
                else
                    runState();
                break;
			case 7:
				break;
			case 8:
				break;
            case 16:
                break;
            case 14:
                break;
            case 17:
                break;
            case 15:
                // Fire or the left soft key returns to the title scene.
                if ((pressedActions & (KEY_FIRE | KEY_SOFT_LEFT)) != 0)
                    setNextScene(0);
                break;
            case 13:
                break;
            case 18:
            case 19:
                // The switch compares the whole action state, so only a single held key is acted
                // on.
                switch (actionState) {
                    case KEY_UP:
                        --scrollOffset;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                        break;
                    case KEY_DOWN:
                        ++scrollOffset;
                        // The upper clamp can go negative when infoLineCount is below 6, so the
                        // lower clamp must come after it. For example, with infoLineCount 4, an
                        // offset of 1 is first set to -2 and then back to 0.
                        if (scrollOffset >= infoLineCount - 6)
                            scrollOffset = infoLineCount - 6;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                        break;
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        // The win is paid out before the end of the match is checked, because
                        // settleScore also advances the turn and may push lastTurn past the limit.
                        settleScore();
                        infoLines = null;
                        if (lastTurn < 4)
                            if (isGameLost())
                                setNextScene(15);
                            else {
                                setNextRoundState(0);
                                setNextScene(10);
                            }
                        else
                            setNextScene(15);
                        break;
                }

                break;
        }
    }


    /**
     * Clears currentTrack so updateMusic picks the track again. In the match scene it also sets
     * the soft key labels to suit the current roundState.
     */
    public final void onSceneEnd() throws Exception {
        currentTrack = -1;
        switch (sceneId) {
            case 1:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 0:
                break;
            case 2:
                break;
            case 9:
                break;
            case 8:
                break;
            case 6:
                break;
            case 7:
                break;
            case 10:
                // The soft key labels follow roundState. Rows 13-17 show Cancel/Ok, rows 30-31 show
                // Cancel/Select, and every other row shows Call/Select.
                switch (roundState) {
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        showMessage("Menu", "Cancel", "Ok");
                        break;
                    case 30:
                    case 31:
                        showMessage("Menu", "Cancel", "Select");
                        break;
                    default:
                        showMessage("Menu", "Call", "Select");
                        break;
                }
                break;
        }
    }

  /**
   * Draws the current scene. redraw asks for a full repaint; scenes that only draw when it is set
   * leave the screen unchanged otherwise.
   */
  public final void paintScene(Graphics graphics, boolean redraw) throws Exception {
    switch (MainCanvas.sceneId) {
      case 0:
        if (redraw) {
          // Green bands darken step by step toward a black centre column on both sides of the
          // title screen.
          graphics.setColor(0x6600);
          graphics.fillRect(0, 0, 12, MainCanvas.playHeight);
          graphics.fillRect(164, 0, 12, MainCanvas.playHeight);
          graphics.setColor(0x5500);
          graphics.fillRect(12, 0, 12, MainCanvas.playHeight);
          graphics.fillRect(152, 0, 12, MainCanvas.playHeight);
          graphics.setColor(0x4400);
          graphics.fillRect(24, 0, 12, MainCanvas.playHeight);
          graphics.fillRect(140, 0, 12, MainCanvas.playHeight);
          graphics.setColor(0x3300);
          graphics.fillRect(36, 0, 12, MainCanvas.playHeight);
          graphics.fillRect(128, 0, 12, MainCanvas.playHeight);
          graphics.setColor(0x2200);
          graphics.fillRect(48, 0, 12, MainCanvas.playHeight);
          graphics.fillRect(116, 0, 12, MainCanvas.playHeight);
          graphics.setColor(0x1100);
          graphics.fillRect(60, 0, 12, MainCanvas.playHeight);
          graphics.fillRect(104, 0, 12, MainCanvas.playHeight);
          graphics.setColor(0);
          graphics.fillRect(72, 0, 32, MainCanvas.playHeight);

          graphics.drawImage(images[8], (MainCanvas.playWidth - images[8].getWidth()) / 2, 30, 20);
          graphics.drawImage(images[17], (MainCanvas.playWidth - images[17].getWidth()) / 2, 16, 20);
          graphics.drawImage(images[20], MainCanvas.playWidth / 2,
            MainCanvas.playHeight - images[20].getHeight() - 1, 17);
        }

        // The prompt alternates between white and black as bit 2 of frameCounter changes.
        if ((MainCanvas.frameCounter & 0x04) != 0) {
          graphics.setColor(0xffffff);
        } else {
          graphics.setColor(0);
        }
        for (int i = 0; i < lines.length; i++) {
          graphics.drawString(lines[i], MainCanvas.playWidth / 2,
            MainCanvas.playHeight - MainCanvas.fontHeight * (lines.length - i) - images[20].getHeight() - 1, 17);
        }
        return;

      case 1:
      case 2:
      case 6:
      case 11:
      case 12:
        {
          drawMenuBackground(graphics);
          ItemList.paint(graphics);

          if (MainCanvas.sceneId == 6) {
            graphics.setClip(0, 0, MainCanvas.playWidth, MainCanvas.playHeight);
          }
        }
        break;

      case 3:
        {
          drawBackground(graphics);
          // Content is laid out for a 176 by 180 area and centred in the play area.
          graphics.translate((MainCanvas.playWidth - 176) / 2, (MainCanvas.playHeight - 180) / 2);
          graphics.setColor(0);
          graphics.fillRect((MainCanvas.playWidth - 120) / 2 - 10, 28, 140, 87);

          graphics.setColor(0xffffff);
          graphics.drawString("Records", 1, 0, 20);

          // Five of the 36 record rows are shown from recordsOffset onward. Rows 0-23 use
          // yakuNames and rows 24-35 use yakumanNames, so recordsOffset must stay at most 31.
          for (int i = 0; i < 5; i++) {
            int y = (i * 17) + 29;
            int index;
            if ((index = i + recordsOffset) < 24) {
              graphics.drawString(yakuNames[index], (MainCanvas.playWidth - 120) / 2, y, 20);
            } else {
              graphics.drawString(yakumanNames[index - 24], (MainCanvas.playWidth - 120) / 2, y, 20);
            }
            graphics.drawString(new StringBuffer().append(recordCounts[index]).append("Times").toString(),
              MainCanvas.playWidth - ((MainCanvas.playWidth - 120) / 2) - 5, y, 24);
          }
          // Scroll bar for 5 visible rows out of 36.
          drawBar(graphics, MainCanvas.playWidth - ((MainCanvas.playWidth - 140) / 2) - 4, 28, 87, recordsOffset, 5, 36);

          graphics.setColor(0xffffff);
          graphics.drawString("Two Round", 18, 119, 20);
          graphics.drawString("Time-Limit", 18, 136, 20);
          graphics.drawString(new StringBuffer().append(bestScores[0]).append("Pts.").toString(), 158, 119, 24);
          graphics.drawString(new StringBuffer().append(bestScores[1]).append("Pts.").toString(), 158, 136, 24);
        }
        return;

      case 4:
        if (hasFocus) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, MainCanvas.playWidth, MainCanvas.playHeight);
          graphics.setColor(0xffffff);
          graphics.drawString("Now loading...", MainCanvas.playWidth / 2, (MainCanvas.playHeight - MainCanvas.fontHeight) / 2, 17);
          return;
        }
        // The help view is repainted only when it is marked dirty or a full redraw is asked for. The
        // flag is cleared once it has been painted.
        if (!overlayDirty && !redraw) {
          break;
        }
        helpView.paint(graphics, 0, 0);
        overlayDirty = false;
        return;

      case 5:
        return;
      case 7:
        return;
      case 8:
        return;
      case 9:
        return;

      case 10:
        paintScreen(graphics);
        return;

      case 13:
        return;
      case 14:
        return;

      case 15:
        if (redraw) {
          for (int i = -(images[19].getWidth() / 2); i < MainCanvas.playHeight; i += images[19].getWidth()) {
            graphics.drawImage(images[19], i, MainCanvas.playHeight - images[19].getHeight(), 20);
          }
          graphics.drawImage(images[18], 0, MainCanvas.playHeight - images[18].getHeight(), 20);
          graphics.drawImage(images[18], 64, MainCanvas.playHeight - images[18].getHeight(), 20);
          graphics.drawImage(images[18], 96, MainCanvas.playHeight - images[18].getHeight(), 20);
          graphics.drawImage(images[18], 160, MainCanvas.playHeight - images[18].getHeight(), 20);

          graphics.setColor(0xad8c52);
          graphics.fillRect(0, 0, MainCanvas.playWidth, 40);
          graphics.setColor(0xffffff);
          if (gameMode == 0) {
            graphics.drawString("Two Round", MainCanvas.playWidth / 2, 8, 17);
          } else {
            graphics.drawString("Time-Limit", MainCanvas.playWidth / 2, 8, 17);
          }
          graphics.drawString("End", MainCanvas.playWidth / 2, 24, 17);

          graphics.setColor(0);
          // The opponent's name and score go at the top, and the player's below.
          graphics.drawString(heroNames[opponent], 20, 50, 20);
          graphics.drawString(new StringBuffer().append(scores[1]).append("Pts.").toString(), MainCanvas.playWidth - 20, 66, 24);

          graphics.drawString("You", 20, 92, 20);
          graphics.drawString(new StringBuffer().append(scores[0]).append("Pts.").toString(), MainCanvas.playWidth - 20, 108, 24);
        }
        break;

      case 16:
        return;
      case 17:
        return;

      case 18:
        {
          drawBackground(graphics);
          graphics.translate((MainCanvas.playWidth - 176) / 2, (MainCanvas.playHeight - 180) / 2);
          // The player's hand is drawn with kind 1, because finished is set when this scene opens.
          paintHand(graphics, 0);

          if (gameMode == 0) {
            graphics.drawImage(images[3], 12, 11, 20);
          } else {
            graphics.drawImage(images[2], 12, 2, 20);
            graphics.drawImage(images[3], 12, 11, 20);
          }

          drawNumber(graphics, drawsLeft, 42, 13);
          drawScoreBar(graphics);
          drawTimer(graphics, timeLeft);

          graphics.setColor(0);
          graphics.fillRect((MainCanvas.playWidth - 120) / 2 - 10, 28, 140, 100);

          // updateScene drops infoLines after the payout, so a paint that follows skips the rows.
          if (infoLines != null) {
            for (int i = 0; i < 6; i++) {
              drawMenuItem(graphics, infoLines[scrollOffset + i], (16 * i) + 29);
            }
          }
          drawBar(graphics, MainCanvas.playWidth - ((MainCanvas.playWidth - 140) / 2) - 4, 28, 100, scrollOffset, 6, infoLineCount);
        }
        return;

      case 19:
        {
          drawBackground(graphics);
          graphics.translate((MainCanvas.playWidth - 176) / 2, (MainCanvas.playHeight - 180) / 2);
          paintHand(graphics, 1);

          if (gameMode == 0) {
            graphics.drawImage(images[3], 12, 11, 20);
          } else {
            graphics.drawImage(images[2], 12, 2, 20);
            graphics.drawImage(images[3], 12, 11, 20);
          }

          drawNumber(graphics, drawsLeft, 42, 13);
          drawScoreBar(graphics);
          drawTimer(graphics, timeLeft);

          graphics.setColor(0);
          graphics.fillRect((MainCanvas.playWidth - 120) / 2 - 10, 54, 140, 100);

          if (infoLines != null) {
            for (int i = 0; i < 6; i++) {
              drawMenuItem(graphics, infoLines[scrollOffset + i], (16 * i) + 55);
            }
          }
          drawBar(graphics, MainCanvas.playWidth - ((MainCanvas.playWidth - 140) / 2) - 4, 54, 100, scrollOffset, 6, infoLineCount);
        }
        break;
    }
  }

  public final void handleKeys() throws Exception {
    int keys;
    // Bit 1 of the returned key mask is the back action, and 0x70 covers the select actions.
    // Bit 2 asks for a redraw, so a changed value is not drawn over the old one.
    if (((keys = ItemList.handleKeys(MainCanvas.pressedActions,
          MainCanvas.actionState)) & 2) != 0) {
      MainCanvas.repaintAll = true;
    }
    // Back goes to each list's parent: the main menu to the title, the options and match settings
    // lists to the main menu, and the in-match options to the in-match menu. The in-match menu
    // returns to the match itself.
    if ((keys & 1) != 0) {
      switch (MainCanvas.sceneId) {
        case 1: MainCanvas.setNextScene(0); break;
        case 2: MainCanvas.setNextScene(1); break;
        case 6: MainCanvas.setNextScene(1); break;

        case 11:
          stopPlayer();
          gotoScene(10);
          break;
        case 12: MainCanvas.setNextScene(11); break;
      }
    }
    if ((keys & 0x70) != 0) {
      OptionSelector selected;
      // Items are matched by identity, so a shared item such as optionsItem acts according to the
      // current scene.
      if ((selected = ItemList.getSelected()) == startGameItem) {
        MainCanvas.setNextScene(6);
        return;
      } else if (selected == continueItem) {
        gotoScene(10);
        return;
      } else if (selected == retryItem) {
        MainCanvas.setNextScene(1);
        return;
      } else if (selected == giveUpItem) {
        MainCanvas.setNextScene(1);
        return;
      } else if (selected == optionsItem) {
        if (MainCanvas.sceneId == 1) {
          MainCanvas.setNextScene(2);
        }
        if (MainCanvas.sceneId == 11) {
          MainCanvas.setNextScene(12);
        }
        return;
      } else if (selected == recordsItem) {
        MainCanvas.setNextScene(3);
        return;
      } else if (selected == helpItem) {
        MainCanvas.setNextScene(4);
        return;
      } else if (selected == aboutItem) {
        return;
      } else if (selected == titleItem) {
        showDialog(3, confirmMessages[3]);
        return;
      } else if (selected == exitItem) {
        showDialog(0, confirmMessages[0]);
        return;
      } else if (selected == soundItem) {
        // Choice items need no action here beyond saving their new index.
        saveRecord();
        return;
      } else if (selected == volumeItem) {
        // Clearing currentTrack makes the next updateMusic call restart the track, and playTrack
        // then applies the volume from the new volumeItem index.
        if ((keys & 0x60) != 0) {
          currentTrack = -1;
        }
        saveRecord();
        return;
      } else if (selected == bgmItem) {
        saveRecord();
        return;
      } else if (selected == seItem) {
        saveRecord();
        return;
      } else if (selected == vibrationItem) {
        saveRecord();
        return;
      } else if (selected == backlightItem) {
        saveRecord();
        return;
      } else if (selected == keyConfigItem) {
        return;
      } else if (selected == defaultSettingsItem) {
        showDialog(2, confirmMessages[2]);
        return;
      } else if (selected == resetGameItem) {
        showDialog(1, confirmMessages[1]);
        return;
      } else if (selected == avatarItem) {
        return;
      } else if (selected == gameModeItem) {
        return;
      } else if (selected == opponentItem) {
        return;
      } else if (selected == levelItem) {
        return;
      } else if (selected == startMatchItem) {
        // The three selector indices are copied before scene 9 starts, so the new game reads its
        // settings from gameMode, opponent and opponentLevel.
        gameMode = gameModeItem.getIndex();
        opponent = opponentItem.getIndex();
        opponentLevel = levelItem.getIndex();
        MainCanvas.setNextScene(9);
      }
    }
  }

  /**
   * Paints the menu backdrop: images[19] repeated along the bottom starting half its width left of
   * x 0, images[18] at four fixed x positions, and the caption band.
   */
  final void drawMenuBackground(Graphics graphics) throws Exception {
    for (int i = -(images[19].getWidth() / 2); i < MainCanvas.playHeight; i += images[19].getWidth()) {
      graphics.drawImage(images[19], i, MainCanvas.playHeight - images[19].getHeight(), 20);
    }
    graphics.drawImage(images[18], 0, MainCanvas.playHeight - images[18].getHeight(), 20);
    graphics.drawImage(images[18], 64, MainCanvas.playHeight - images[18].getHeight(), 20);
    graphics.drawImage(images[18], 96, MainCanvas.playHeight - images[18].getHeight(), 20);
    graphics.drawImage(images[18], 160, MainCanvas.playHeight - images[18].getHeight(), 20);

    graphics.setColor(0xad8c52);
    // The height of the top band comes from titleBarHeight.
    graphics.fillRect(0, 0, MainCanvas.playWidth, titleBarHeight);
    graphics.setColor(0xffffff);
    graphics.drawString(menuTitle, 1, 4, 20);
  }

  /**
   * Carries out a confirmed dialog: 0 clears running, 1 clears the records, 2 restores the default
   * settings, 3 returns to the title and 4 restarts the match through scene 9.
   */
  final void selectChoice(int choice) throws Exception {
    switch (choice) {
      case 0:
        MainCanvas.running = false;
        return;

      case 1:
        resetDefaults();
        saveRecord();
        MainCanvas.setNextScene(0);
        return;

      case 2:
        initDefaults();
        saveRecord();
        // The options scene returns to the menu it was opened from.
        if (MainCanvas.sceneId == 2) {
          MainCanvas.setNextScene(1);
        }
        if (MainCanvas.sceneId == 12) {
          MainCanvas.setNextScene(11);
        }
        break;

      case 3:
        MainCanvas.setNextScene(0);
        return;

      case 4:
        MainCanvas.setNextScene(9);
        break;
    }
  }

  /**
   * Clears the 36 tallies and both best scores; the settings are left untouched.
   */
  final void resetDefaults() {
    for (int i = 0; i < 36; i++) {
      recordCounts[i] = 0;
    }
    for (int i = 0; i < 2; i++) {
      bestScores[i] = 0;
    }
  }

  /**
   * savedSound is taken after soundItem is set, so it holds the new default.
   */
  final void initDefaults() {
    soundItem.setIndex(1);
    savedSound = soundItem.getIndex();
    volumeItem.setIndex(3);
    bgmItem.setIndex(3);
    seItem.setIndex(3);
    vibrationItem.setIndex(1);
    backlightItem.setIndex(1);
    tileGraphicItem.setIndex(0);
    tuneItem.setIndex(0);
    gameModeItem.setIndex(0);
    opponentItem.setIndex(1);
    levelItem.setIndex(2);
  }

  /**
   * Reads the data in exactly writeState's order: eleven selector indices, 36 tallies and two best
   * scores, 49 ints in all. Any change to one method must be mirrored in the other.
   */
  final void readState(DataInputStream stream) throws Exception {
    soundItem.setIndex(stream.readInt());
    volumeItem.setIndex(stream.readInt());
    bgmItem.setIndex(stream.readInt());
    seItem.setIndex(stream.readInt());
    vibrationItem.setIndex(stream.readInt());
    backlightItem.setIndex(stream.readInt());
    tileGraphicItem.setIndex(stream.readInt());
    tuneItem.setIndex(stream.readInt());
    gameModeItem.setIndex(stream.readInt());
    opponentItem.setIndex(stream.readInt());
    levelItem.setIndex(stream.readInt());

    for (int i = 0; i < 36; i++) {
      recordCounts[i] = stream.readInt();
    }
    for (int i = 0; i < 2; i++) {
      bestScores[i] = stream.readInt();
    }
  }

  final void writeState(DataOutputStream stream) throws Exception {
    stream.writeInt(soundItem.getIndex());
    // savedSound follows the stored value, so a later resume restores what was saved.
    savedSound = soundItem.getIndex();
    stream.writeInt(volumeItem.getIndex());
    stream.writeInt(bgmItem.getIndex());
    stream.writeInt(seItem.getIndex());
    stream.writeInt(vibrationItem.getIndex());
    stream.writeInt(backlightItem.getIndex());
    stream.writeInt(tileGraphicItem.getIndex());
    stream.writeInt(tuneItem.getIndex());
    stream.writeInt(gameModeItem.getIndex());
    stream.writeInt(opponentItem.getIndex());
    stream.writeInt(levelItem.getIndex());

    for (int i = 0; i < 36; i++) {
      stream.writeInt(recordCounts[i]);
    }
    for (int i = 0; i < 2; i++) {
      stream.writeInt(bestScores[i]);
    }
  }

  /**
   * All 7 player slots are dropped before starting, so at most one track is ever held. Music plays
   * only when soundItem's index is 1. The volume follows volumeItem, for example index 3 gives (3
   * + 1) * 20 = 80.
   */
  final void playTrack(int track, int loops) throws Exception {
    stopPlayer();
    for (int i = 0; i < 7; i++) {
      players[i] = null;
    }
    if (soundItem.getIndex() != 1) {
      currentTrack = -1;
      return;
    }
    // Track numbers index both players and soundFileNames, so track must be 0..6.
    players[track] = createPlayer(new StringBuffer().append("/").append(soundFileNames[track]).append(".mid").toString(),
      "audio/midi");
    setVolume((volumeItem.getIndex() + 1) * 20);
    startPlayer(players[track], loops);
    currentTrack = track;
  }

  /**
   * Chooses the track for the current scene and roundState and starts it unless it is already
   * playing. With sound off it stops any track and keeps currentTrack at -1.
   */
  public final void updateMusic() throws Exception {
    if (soundItem.getIndex() == 0) {
      if (currentTrack >= 0) {
        stopPlayer();
      }
      currentTrack = -1;
      return;
    }

    // Scenes and round states not listed below leave the track at -1, so whatever is playing
    // continues.
    int track = -1;
    switch (MainCanvas.sceneId) {
      case 0:
        track = 1;
        break;

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 11:
      case 12:
        track = 2;
        break;

      // Every play state uses track 3; only the win states 18 and 28 switch to tracks 4 and 5.
      case 10:
        switch (roundState) {
          case 0:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
          case 27:
          case 30:
          case 31:
          case 32:
          case 40:
          case 41:
            track = 3;
            break;

          case 18:
            track = 4;
            break;

          case 28:
            track = 5;
            break;
        }
        break;

      case 15:
        track = 6;
        break;
    }

    if (track != -1 && currentTrack != track) {
      // The win tracks 4 and 5 play once, and only right after a win state has set isPaused;
      // otherwise the music stops. isPaused is cleared in both cases.
      if (track == 4) {
        if (isPaused) {
          playTrack(track, 1);
        } else {
          stopPlayer();
          currentTrack = -1;
        }
        isPaused = false;
        return;
      }
      if (track == 5) {
        if (isPaused) {
          playTrack(track, 1);
        } else {
          stopPlayer();
          currentTrack = -1;
        }
        isPaused = false;
        return;
      }
      playTrack(track, 0);
    }
  }

  // Tile counts are packed 3 bits per tile, 9 tiles per int; 0xfff marks no tile.
  static final int getCount(int[] counts, int tile) {
    // Reads the 3-bit count of tile from word tile / 9 at field tile % 9; tile 12, for example, is
    // bits 9 to 11 of word 1. The empty code and tiles outside 0 to 33 read as 0.
    if (tile == 0xfff) {
      return 0;
    }
    if (tile < 0) {
      return 0;
    }
    if (tile >= 34) {
      return 0;
    }
    int index = tile / 9;
    int shift = tile % 9;
    return counts[index] >> (shift * 3) & 0x7;
  }

  static final int totalCount(int[] counts) {
    // Sums nine fields in each of words 0 to 2 and seven fields in word 3, which covers all 34
    // tiles.
    int total = 0;
    for (int suit = 0; suit < 3; suit++) {
      for (int bit = 0; bit < 27; bit += 3) {
        total += counts[suit] >> bit & 0x7;
      }
    }
    for (int suit = 0; suit < 21; suit += 3) {
      total += counts[3] >> suit & 0x7;
    }
    return total;
  }

  static final void setCount(int[] counts, int tile, int count) {
    // Writes one 3-bit field without touching its neighbours, clamping the count into 0 to 7. The
    // empty code and negative tiles are ignored.
    if (tile == 0xfff) {
      return;
    }
    if (tile < 0) {
      return;
    }
    if (count < 0) {
      count = 0;
    }
    if (count > 7) {
      count = 7;
    }
    int index = tile / 9;
    int shift = tile % 9;
    counts[index] = counts[index] & (0x7fffffff ^ 0x7 << (shift * 3)) | (count << (shift * 3));
  }

  static final void setAll(int[] counts, int first, int second, int third, int fourth) {
    counts[0] = first;
    counts[1] = second;
    counts[2] = third;
    counts[3] = fourth;
  }

  static final boolean incrementCount(int[] counts, int tile) {
    // Adds one copy unless the tile already has 4, and returns whether it did. Changes made
    // through this helper therefore never exceed four copies.
    if (tile == 0xfff) {
      return false;
    }
    if (tile < 0) {
      return false;
    }
    if (getCount(counts, tile) >= 4) {
      return false;
    }
    int index = tile / 9;
    int shift = tile % 9;
    counts[index] += 1 << (shift * 3);
    return true;
  }

  static final boolean decrementCount(int[] counts, int tile) {
    // Removes one copy, returning false when none is held.
    if (tile == 0xfff) {
      return false;
    }
    if (tile < 0) {
      return false;
    }
    if (getCount(counts, tile) == 0) {
      return false;
    }
    int index = tile / 9;
    int shift = tile % 9;
    counts[index] -= 1 << (shift * 3);
    return true;
  }

  static final void addAll(int[] counts, int[] other) {
    // Adds word by word without carries, so every field sum must stay within 0 to 7, or it spills
    // into the next tile.
    for (int i = 0; i < 4; i++) {
      counts[i] += other[i];
    }
  }

  static final void subtractAll(int[] counts, int[] other) {
    // Subtracts word by word. Each field of other must not exceed the matching field of counts, or
    // the borrow changes the next tile.
    for (int i = 0; i < 4; i++) {
      counts[i] -= other[i];
    }
  }

  // The low 12 bits of a code hold the tile, the next bits the kind of set.
  static final void addEncoded(int[] counts, int code) {
    addFlags(counts, code & 0xfff, code & 0xff000);
  }

  static final void addFlags(int[] counts, int tile, int flags) {
    if (tile == 0xfff) {
      return;
    }
    int index = tile / 9;
    int shift = tile % 9;
    switch (flags) {
      case 0x1000:
      case 0x2000:
        counts[index] += 1 << ((shift + 0) * 3);
        counts[index] += 1 << ((shift + 1) * 3);
        counts[index] += 1 << ((shift + 2) * 3);
        return;
      case 0x4000:
      case 0x8000:
        counts[index] += 3 << (shift * 3);
        return;
      case 0x10000:
      case 0x14000:
      case 0x20000:
        counts[index] += 4 << (shift * 3);
        return;
      case 0x40000:
        counts[index] += 2 << (shift * 3);
        return;
    }
  }

  static final void removeEncoded(int[] counts, int code) {
    removeFlags(counts, code & 0xfff, code & 0xff000);
  }

  static final void removeFlags(int[] counts, int tile, int flags) {
    if (tile == 0xfff) {
      return;
    }
    int index = tile / 9;
    int shift = tile % 9;
    switch (flags) {
      case 0x1000:
      case 0x2000:
        counts[index] -= 1 << ((shift + 0) * 3);
        counts[index] -= 1 << ((shift + 1) * 3);
        counts[index] -= 1 << ((shift + 2) * 3);
        return;
      case 0x4000:
      case 0x8000:
        counts[index] -= 3 << (shift * 3);
        return;
      case 0x10000:
      case 0x14000:
      case 0x20000:
        counts[index] -= 4 << (shift * 3);
        return;
      case 0x40000:
        counts[index] -= 2 << (shift * 3);
        return;
    }
  }

  static final int[] maskCopy(int[] counts, int mask0, int mask1, int mask2, int mask3) {
    int[] result;
    (result = new int[4])[0] = counts[0] & mask0;
    result[1] = counts[1] & mask1;
    result[2] = counts[2] & mask2;
    result[3] = counts[3] & mask3;
    return result;
  }

  static final int[] intersect(int[] counts, int[] other) {
    int[] result = new int[4];
    for (int i = 0; i < 4; i++) {
      result[i] = counts[i] & other[i];
    }
    return result;
  }

  static final int[] copyArray(int[] counts) {
    int[] copy = new int[4];
    for (int i = 0; i < 4; i++) {
      copy[i] = counts[i];
    }
    return copy;
  }
   static int defaultSetting = 2;
   static int settingRange = 64;

   private static int reachSticks;

   private static int bestFu;


   // Marks every held honour tile and every suit tile within two ranks of a held one
   static final int[] neighborMask(int[] counts)
   {
      int[] result = new int[4];

      for (int i = 0; i < 4; i++)
      {
         result[i] = 0;
      }

      for (int tile = 27; tile < 34; tile++)
      {
         if (getCount(counts, tile) != 0)
         {
            setCount(result, tile, 7);
         }
      }

      for (int suit = 0; suit < 3; suit++)
      {
         for (int rank = 0; rank < 9; rank++)
         {
            if (getCount(counts, suit * 9 + rank) != 0)
            {
               for (int offset = -2; offset <= 2; offset++)
               {
                  if ((offset + rank >= 0) && (offset + rank < 9))
                  {
                     setCount(result, suit * 9 + rank + offset, 7);
                  }
               }
            }
         }
      }

      return result;
   }

   // Choose tile at random
   static final int pickRandomTile(int[] counts)
   {
      int total;

      if ((total = totalCount(counts)) == 0)
      {
         return 4095;
      }

      int[] tiles = new int[total];
      int n = 0;

      for (int tile = 0; tile < 34; tile++)
      {
         for (int c2 = getCount(counts, tile); c2 > 0; c2--)
         {
            tiles[n] = tile;
            n++;
         }
      }

      return tiles[GraphicsUtil.nextRandom(n)];
   }

   // Expands a meld code into tile counts
   static final int[] encodeTileMask(int mask)
   {
      int[] result = new int[4];
      int kind = mask & 1044480;
      int index = mask & 4095;

      result[0] = 0;
      result[1] = 0;
      result[2] = 0;
      result[3] = 0;

      if (index == 4095)
      {
         return result;
      }

      switch (kind)
      {
         case 4096:
         case 8192:
            incrementCount(result, index + 0);
            incrementCount(result, index + 1);
            incrementCount(result, index + 2);

            break;

         case 16384:
         case 32768:
            setCount(result, index, 3);

            break;

         case 65536:
         case 81920:
         case 131072:
            setCount(result, index, 4);

            break;

         case 262144:
            setCount(result, index, 2);

            break;
      }

      return result;
   }

   static final boolean canPlayTile(int[] counts, int tile)
   {
      return isMeldAvailable(counts, tile & 4095, tile & 1044480);
   }

   static final boolean isMeldAvailable(int[] counts, int tile, int kind)
   {
      if (tile == 4095)
      {
         return true;
      }

      if (tile < 0)
      {
         return false;
      }

      if (tile >= 34)
      {
         return false;
      }

      switch (kind)
      {
         case 4096:
         case 8192:
            if (tile >= 27 || tile % 9 >= 7)
               break;

            if (getCount(counts, tile + 0) > 0 && getCount(counts, tile + 1) > 0 && getCount(counts, tile + 2) > 0)
            {
               return true;
            }

            break;

         case 16384:
         case 32768:
            if (getCount(counts, tile) >= 3)
            {
               return true;
            }

            break;

         case 65536:
         case 81920:
         case 131072:
            if (getCount(counts, tile) >= 4)
            {
               return true;
            }

            break;

         case 262144:
            if (getCount(counts, tile) >= 2)
            {
               return true;
            }

            break;
      }

      return false;
   }

   private final void resetRound(int round, int dealer)
   {
      for (int p = 0; p < 2; p++)
      {
         drawnTiles[p] = 4095;

         for (int k = 0; k < 4; k++)
         {
            handCounts[p][k] = 0;
            waitMasks[p][k] = 0;
            furitenMasks[p][k] = 0;
            meldSets[p][k] = 4095;
         }

         for (int k = 0; k < 24; k++)
         {
            riverTiles[p][k] = 4095;
         }

         riverCounts[p] = 0;
      }

      for (int i = 0; i < 10; i++)
      {
         indicatorTiles[i] = 4095;
      }

      indicatorCount = 0;

      setAll(handCounts[2], 76695844, 76695844, 76695844, 1198372);

      bestYakuBits = 0;
      yakumanBits = 0;

      bestFu = 0;
      bestHan = 0;

      setupLevel();
      dealInitialHands();

      for (int i = 0; i < 10; i++)
      {
         indicatorTiles[i] = pickRandomTile(handCounts[2]);
         decrementCount(handCounts[2], indicatorTiles[i]);
      }

      indicatorCount = 1;

      for (int i = 0; i < 2; i++)
      {
         flags[i] = (dealer - i + 2) % 2;
         reachTurns[i] = 0;
      }

      drawsLeft = 36;
      packedStatus = round / 2 & 15;
      packedStatus |= (round % 2 << 8) & 3840;

      closedFlag = false;
      canCall = false;
      actionsLeft = 2;
      handWonFlag = false;
      finished = false;
   }

   private final void dealInitialHands()
   {
      int[][] groups = new int[][] { { 1792, 131071 }, { 1792, 16711679 }, { 1792, 16711679 }, { 1792, 16711679 }, { 1792, 16711679 } };
      int[] out = new int[5];

      drawnTiles[0] = findBestTile(handCounts[0], groups, out, handCounts[2]);
      // The picked tile goes back to the wall, and drawnTiles is left empty.
      incrementCount(handCounts[2], drawnTiles[0]);
      drawnTiles[0] = 4095;

      for (int i = 0; i < 2 + opponentLevel * 2; i++)
      {
         int tile1 = pickRandomTile(handCounts[0]);

         decrementCount(handCounts[0], tile1);
         incrementCount(handCounts[2], tile1);

         int tile2 = pickRandomTile(handCounts[2]);

         decrementCount(handCounts[2], tile2);
         incrementCount(handCounts[0], tile2);
      }
   }

   private final void resetMenuSelection()
   {
      menuIndex = 0;
      lastAction |= 1;
   }

   private final void nextMenuItem()
   {
      do
      {
         menuIndex++;

         if (menuIndex >= callNames.length)
         {
            menuIndex = 0;
         }

      } while ((lastAction & (1 << menuIndex)) == 0);
   }

   private final void previousMenuItem()
   {
      do
      {
         menuIndex--;

         if (menuIndex < 0)
         {
            menuIndex = callNames.length - 1;
         }

      } while ((lastAction & (1 << menuIndex)) == 0);
   }

   private final int findTileAt(int[] counts, int index)
   {
      int sum = 0;

      for (int tile = 0; tile < 34; tile++)
      {
         sum += getCount(counts, tile);

         if (index < sum)
         {
            return tile;
         }
      }

      return 4095;
   }

   private final boolean hasNoTerminals(int[] hand)
   {
      for (int i = 0; i < 4; i++)
      {
         if ((hand[i] & 86016) != 0)
         {
            return false;
         }
      }

      return true;
   }

   private final int chooseDiscard(int[] hand, boolean fromWall)
   {
      int[] candidates;

      if (fromWall)
      {
         int[] neighbors = neighborMask(hand);

         if (totalCount(candidates = intersect(handCounts[2], neighbors)) == 0)
         {
            candidates = copyArray(handCounts[2]);
         }
      }
      else
      {
         candidates = copyArray(handCounts[2]);
      }

      int tile = pickRandomTile(candidates);

      decrementCount(handCounts[2], tile);
      // Each draw uses one count of drawsLeft, and calls stop once it reaches 0.
      drawsLeft--;

      return tile;
   }

   private final void recordDiscard(int player, int tile, boolean fromHand)
   {
      int flagBits = 0;

      if (!fromHand)
      {
         decrementCount(handCounts[player], tile);
      }

      setCount(furitenMasks[player], tile, 7);

      if (reachTurns[player] == 2)
      {
         flagBits = 1048576;
      }

      // At most 24 entries fit in riverTiles per player.
      riverTiles[player][riverCounts[player]] = tile | flagBits;
      riverCounts[player]++;

      cellIndex = tile;

      reachTurns[player]--;
      closedFlag = false;

      actionsLeft--;
   }

   private final void markMeldCandidates(int player, int tile)
   {
      for (int i = 0; i < 2; i++)
      {
         if ((flags[player] & 16) != 0)
         {
            setCount(furitenMasks[i], tile, 7);
         }
      }
   }

   private final int computeDiscardFlags(int[] hand, int[] melds, int player, int tile)
   {
      int flagBits = 0;

      int[] remaining;

      incrementCount(remaining = copyArray(hand), tile);

      int noCalls = (drawsLeft <= 0) ? 1 : 0;

      if (getCount(waitMasks[0], tile) > 0)
      {
         flagBits = 64;
      }

      // No call bits are set once drawsLeft reaches 0 or while the high nibble of player is set.
      if (noCalls == 0 && (player & 240) == 0)
      {
         if (getCount(hand, tile) >= 2)
         {
            flagBits |= 2;
         }

         if (tile < 27)
         {
            for (int k = 0; k < 3; k++)
            {
               if ((tile - k) % 9 < 7 && isMeldAvailable(remaining, tile - k, 4096))
               {
                  flagBits |= 4;

                  break;
               }
            }
         }

         if (getCount(hand, tile) >= 3 && indicatorCount <= 4)
         {
            flagBits |= 8;
         }
      }

      return flagBits;
   }

   private final int computeCallFlags(int[] hand, int[] melds, int player, int tile)
   {
      int flagBits = 0;

      int[] remaining;

      incrementCount(remaining = copyArray(hand), tile);

      int noCalls = (drawsLeft <= 0) ? 1 : 0;

      if (getCount(waitMasks[0], tile) > 0)
      {
         flagBits = 128;
      }

      if (noCalls == 0 && (player & 240) == 0)
      {
         if (hasNoTerminals(melds) && isTenpai(hand, tile))
         {
            flagBits |= 32;
         }

         if (indicatorCount <= 4)
         {
            for (int k = 0; k < 4; k++)
            {
               int kind = melds[k] & 1044480;
               int index = melds[k] & 4095;

               if (kind == 16384)
               {
                  setCount(remaining, index, getCount(remaining, index) + 3);
               }
            }

            for (int k = 0; k < 34; k++)
            {
               if (getCount(remaining, k) >= 4)
               {
                  return flagBits | 16;
               }
            }

            return flagBits;
         }

         return flagBits;
      }

      return flagBits;
   }

   private final boolean isCallAllowed(int playerFlags, int flagMask)
   {
      if ((playerFlags & 240) == 0)
      {
         return false;
      }

      if ((flagMask & 64) != 0)
      {
         return false;
      }

      if ((flagMask & 128) != 0)
      {
         return false;
      }

      return true;
   }

   private final void clearPendingCalls(int player)
   {
      // Each player with a pending reachTurns pays 1000 into reachSticks, which the next
      // settleScore hands to the winner.
      if (reachTurns[0] > 0)
      {
         scores[0] -= 1000;
         reachSticks++;
      }

      if (reachTurns[1] > 0)
      {
         scores[1] -= 1000;
         reachSticks++;
      }

      for (int i = 0; i < 2; i++)
      {
         if (i != player)
         {
            reachTurns[i] = 0;
         }
      }

      actionsLeft = 0;
   }

   private final void removeTileFromHand(int player, int tile)
   {
      setCount(handCounts[player], tile, getCount(handCounts[player], tile) - 2);

      for (int k = 0; k < 4; k++)
      {
         int unusedSlot = 0;
         int slotTile;

         if ((slotTile = meldSets[player][k] & 4095) == 4095)
         {
            meldSets[player][k] = 16384 | tile;

            return;
         }
      }
   }

   private final void addMeld(int player, int tile, int tileA, int tileB)
   {
      decrementCount(handCounts[player], tileA);
      decrementCount(handCounts[player], tileB);

      for (int k = 0; k < 4; k++)
      {
         int unusedSlot = 0;
         int slotTile;

         if ((slotTile = meldSets[player][k] & 4095) == 4095)
         {
            int minTile = tile;

            if (tileA < minTile)
            {
               minTile = tileA;
            }

            if (tileB < minTile)
            {
               minTile = tileB;
            }

            meldSets[player][k] = 4096 | minTile;

            return;
         }
      }
   }

   private final void autoDiscard()
   {
      int slot = cursorMask >> bitOffset * 8 + 0 & 15;
      int unusedIndex = 0;
      int flag;

      if ((flag = cursorMask >> bitOffset * 8 + 7 & 1) == 0)
      {
         discardTileAt(0, findTileAt(handCounts[0], slot));

         return;
      }

      discardTileAt(0, drawnTiles[0]);
   }

   private final void discardTileAt(int player, int tile)
   {
      incrementCount(handCounts[player], drawnTiles[player]);

      drawnTiles[player] = 4095;

      setCount(handCounts[player], tile, 0);

      for (int k = 0; k < 4; k++)
      {
         int kind = meldSets[player][k] & 1044480;
         int slot = meldSets[player][k] & 4095;

         if (kind == 16384 && slot == tile)
         {
            meldSets[player][k] |= 65536;

            return;
         }

         if (slot == 4095)
         {
            meldSets[player][k] = 131072 | tile;

            return;
         }
      }
   }

   private final void addTriplet(int player, int tile)
   {
      setCount(handCounts[player], tile, getCount(handCounts[player], tile) - 3);

      for (int k = 0; k < 4; k++)
      {
         int unusedSlot = 0;
         int slotTile;

         if ((slotTile = meldSets[player][k] & 4095) == 4095)
         {
            meldSets[player][k] = 65536 | tile;

            return;
         }
      }
   }

   private final void placeLastTile()
   {
      int[] tiles = encodeTileMask(lastMove);

      subtractAll(handCounts[1], tiles);

      for (int k = 0; k < 4; k++)
      {
         int unusedSlot = 0;
         int slotTile;

         if ((slotTile = meldSets[1][k] & 4095) == 4095)
         {
            int kind;

            switch (lastMove & 1044480)
            {
               case 4096:
               case 8192:
                  kind = 4096;

                  break;

               case 16384:
               case 32768:
                  kind = 16384;

                  break;

               case 65536:
               case 131072:
                  kind = 65536;

                  break;

               default:
                  return;
            }

            meldSets[1][k] = kind | (lastMove & 4095);
            lastMove = 4095;

            return;
         }
      }
   }

   private final void markLastMeldOpen(int player)
   {
      // riverCounts[player] must be at least 1, since this marks the latest entry in riverTiles.
      riverTiles[player][riverCounts[player] - 1] |= 2097152;
   }

   private final void transferScore(boolean first, boolean second)
   {
      if (first != second)
      {
         if (first)
         {
            scores[0] += 1500;
            scores[1] -= 1500;
         }
         else
         {
            scores[0] -= 1500;
            scores[1] += 1500;
         }
      }

      advanceTurn(first, second);
   }

   private final void settleScore()
   {
      int other;

      if (winner == 0)
      {
         other = 1;
      }
      else
      {
         other = 0;
      }

      // The winner also collects 1000 per reach stick held in reachSticks. For example, base
      // 2000, one repeat and one stick give 3300, while the loser pays only 2300.
      scores[winner] += baseScore + repeatCount * 300 + reachSticks * 1000;
      reachSticks = 0;

      if (gameMode == 0)
      {
         scores[other] -= baseScore + repeatCount * 300;
      }
      else if (winner == 0)
      {
         timeLeft += (baseScore + repeatCount * 300) / 20;

         if (timeLeft > 3000)
         {
            timeLeft = 3000;
         }
      }

      advanceTurn(winner == 0, winner == 1);
   }

   private final boolean isGameLost()
   {
      if (gameMode == 0)
      {
         if (scores[0] < 0)
         {
            return true;
         }

         if (scores[1] < 0)
         {
            return true;
         }
      }

      return false;
   }

   private final void advanceTurn(boolean first, boolean second)
   {
      int advance;

      if ((flags[0] & 15) == 0)
      {
         if (first)
         {
            advance = 0;
         }
         else
         {
            advance = 1;
         }
      }
      else if (second)
      {
         advance = 0;
      }
      else
      {
         advance = 1;
      }

      if (advance != 0)
      {
         lastTurn++;

         if (gameMode == 1)
         {
            lastTurn %= 4;
         }

         activePlayer ^= 1;
         repeatCount = 0;
      }
      else
      {
         repeatCount++;
      }

      // This pushes lastTurn to 4 or more, outside the 0-3 range the wrap above keeps.
      if (gameMode == 1 && timeLeft <= 0)
      {
         lastTurn += 4;
      }
   }

   private final boolean isTenpai(int[] hand, int tile)
   {
      int[] scratch = new int[4];
      int[] copy;

      incrementCount(copy = copyArray(hand), tile);

      for (int k = 0; k < 34; k++)
      {
         if (getCount(copy, k) > 0)
         {
            int[] next;

            decrementCount(next = copyArray(copy), k);

            if (hasAnyWait(scratch, next))
            {
               return true;
            }
         }
      }

      return false;
   }

   private final boolean hasAnyWait(int[] out, int[] hand)
   {
      for (int i = 0; i < 4; i++)
      {
         out[i] = 0;
      }

      for (int i = 0; i < 34; i++)
      {
         if (isWinningDiscard(hand, i))
         {
            setCount(out, i, 7);
         }
      }

      if (out[0] + out[1] + out[2] + out[3] != 0)
      {
         return true;
      }

      return false;
   }

   private final boolean isValidSuitGroup(int group)
   {
      int sum = 0;

      for (int i = 0; i < 9; i++)
      {
         int count = group >> i * 3 & 7;

         sum += count;

         if (count == 0 && sum % 3 != 0)
         {
            return false;
         }
      }

      return true;
   }

   private final boolean isWinningDiscard(int[] hand, int tile)
   {
      int[] counts = copyArray(hand);
      int[] pairs = new int[34];
      int pairCount = 0;

      incrementCount(counts, tile);

      if (isSpecialHand(counts))
      {
         return true;
      }

      if (isSevenPairsHand(counts))
      {
         return true;
      }

      for (int i = 27; i < 34; i++)
      {
         int count;

         if ((count = getCount(counts, i)) == 3)
         {
            setCount(counts, i, 0);
         }
         else if (count == 2 && pairCount == 0)
         {
            pairs[pairCount] = i;
            pairCount++;
         }
         else if (count != 0)
         {
            return false;
         }
      }

      if (pairCount == 0)
      {
         for (int i = 0; i < 27; i++)
         {
            int count;

            if ((count = getCount(counts, i)) >= 2)
            {
               pairs[pairCount] = i;
               pairCount++;
            }
         }
      }

      for (int i = 0; i < pairCount; i++)
      {
         int[] trial;

         setCount(trial = copyArray(counts), pairs[i], getCount(trial, pairs[i]) - 2);

         if (isValidSuitGroup(trial[0]) && isValidSuitGroup(trial[1]) && isValidSuitGroup(trial[2]))
         {
            resetSearch();

            if (searchMeldSet(trial, 0) >= 0)
            {
               return true;
            }
         }
      }

      return false;
   }

   private final boolean isSpecialHand(int[] hand)
   {
      int[] scaled;
      int[] common;

      if (totalCount(common = intersect(scaled = copyArray(hand), pointTable)) != 0)
      {
         return false;
      }

      scaled[0] += scaled[0] >> 1;
      scaled[1] += scaled[1] >> 1;
      scaled[2] += scaled[2] >> 1;
      scaled[3] += scaled[3] >> 1;

      int[] masked;

      if (totalCount(masked = maskCopy(scaled, 16777217, 16777217, 16777217, 299593)) == 13)
      {
         return true;
      }

      return false;
   }

   private final boolean isSevenPairsHand(int[] hand)
   {
      int[] masked;

      if (totalCount(masked = maskCopy(hand, 38347922, 38347922, 38347922, 599186)) == 14)
      {
         return true;
      }

      return false;
   }

   private final void resetSearch()
   {
      for (int i = 0; i < 6; i++)
      {
         searchRanks[i] = 0;
         searchSuits[i] = 0;
      }
   }

   // Recursively splits the suit tiles into runs and triplets, resuming from the saved positions
   private final int searchMeldSet(int[] counts, int depth)
   {
      if (counts[0] == 0 && counts[1] == 0 && counts[2] == 0)
      {
         return 0;
      }

      // The search resumes from the suit and rank saved per depth in searchSuits and searchRanks,
      // so another call without resetSearch continues after the last split found instead of
      // starting over. Ranks 0-8 try a triplet on that rank; ranks 9-15 try a run starting at
      // rank%9, that is 0-6.
      for (int suit = searchSuits[depth]; suit < 3; suit++)
      {
         for (int rank = searchRanks[depth]; rank < 16; rank++)
         {
            int kind;

            if (rank >= 9)
            {
               kind = 8192;
            }
            else
            {
               kind = 32768;
            }

            if (isMeldAvailable(counts, suit * 9 + rank % 9, kind))
            {
               int[] next;

               removeFlags(next = copyArray(counts), suit * 9 + rank % 9, kind);

               int result;

               if ((result = searchMeldSet(next, depth + 1)) >= 0)
               {
                  candidateTiles[depth] = suit * 9 + rank % 9 + kind;

                  if (result == 0)
                  {
                     searchRanks[depth] = rank + 1;
                  }
                  else
                  {
                     searchRanks[depth] = rank;
                  }

                  searchSuits[depth] = suit;

                  return depth + 1;
               }
            }
         }

         searchRanks[depth] = 0;
      }

      searchSuits[depth] = 0;

      return -1;
   }

   private final boolean canCallOnTile(int player, int tile)
   {
      if (canCall)
      {
         return false;
      }

      int[] counts;

      incrementCount(counts = copyArray(handCounts[player]), tile);

      if (isSpecialHand(counts))
      {
         if (getCount(furitenMasks[player], tile) != 0)
         {
            return true;
         }

         return false;
      }

      int[] masked;

      if (totalCount(masked = intersect(furitenMasks[player], waitMasks[player])) != 0)
      {
         return true;
      }

      return false;
   }

   private final boolean isCallWindowOpen()
   {
      if (actionsLeft <= 0)
      {
         return false;
      }

      if (closedFlag)
      {
         return false;
      }

      return canCall;
   }

   private final int countWaitingTiles(int player, int[] hand)
   {
      int sum = 0;
      int[] copy = copyArray(hand);

      // indicatorTiles holds two banks of five, at indices 0-4 and 5-9, so indicatorCount must
      // stay at 5 or below or i+5 runs past the array.
      for (int i = 0; i < indicatorCount; i++)
      {
         sum += getCount(copy, normalizeTileIndex(indicatorTiles[i]));

         if ((flags[player] & 16) != 0)
         {
            sum += getCount(copy, normalizeTileIndex(indicatorTiles[i + 5]));
         }
      }

      return sum;
   }

   // Returns the tile following the given one, wrapping within its suit or honour group
   private final int normalizeTileIndex(int index)
   {
      if (index != 8 && index != 17 && index != 26)
      {
         if (index == 29)
         {
            index -= 3;
         }
         else if (index == 33)
         {
            index -= 4;
         }
      }
      else
      {
         index -= 9;
      }

      return index + 1;
   }

   private final int countTriplets(int player, int[] hand)
   {
      int count = 0;

      if (getCount(hand, 27) >= 3)
      {
         count++;
      }

      if (getCount(hand, 28) >= 3)
      {
         count++;
      }

      if (getCount(hand, 29) >= 3)
      {
         count++;
      }

      if (getCount(hand, 30 + (flags[player] & 15)) >= 3)
      {
         count++;
      }

      if (getCount(hand, 30 + (packedStatus & 15)) >= 3)
      {
         count++;
      }

      return count;
   }

   private final void updateBest()
   {
      int update = 0;

      // A higher han wins, and ties go to more pairs. A full tie keeps the earlier best.
      if (han > bestHan)
      {
         update = 1;
      }
      else if (han == bestHan && fu > bestFu)
      {
         update = 1;
      }

      if (update != 0)
      {
         bestFu = fu;
         bestHan = han;
         bestYakuBits = yakuBits;
      }
   }

   private final void resetScoreCounters(int from)
   {
      fu = 0;
      han = 0;
      yakuBits = 0;

      for (int i = from; i < 5; i++)
      {
         candidateTiles[i] = 4095;
      }
   }

    // Score a discard for one seat and update discard state metadata
    private final int scoreDiscard(int seat, int tile) {
        boolean isDealer = (flags[seat] & 0xf) == 0;
        boolean noTerminals = hasNoTerminals(meldSets[seat]);
        int[] tripletTiles = new int[34];
        discardState = 0;
        bestFu = 0;
        bestHan = 0;
        limitLevel = 0;
        baseScore = 0;
        bonusFan = 0;
        doraCount = 0;
        bestYakuBits = 0;
        yakumanBits = 0;
        resetScoreCounters(0);
        activeMeld = tile;
        winner = seat;
        int[] handCopy;
        incrementCount(handCopy = copyArray(handCounts[seat]), tile);
        int[] workCounts = copyArray(handCopy);
        for (int m = 0; m < 4; m++) {
            addEncoded(workCounts, meldSets[seat][m]);
        }
        if (seat == 1 && totalCount(workCounts) != 14) {
            discardState = 1;
            if (isDealer) {
                baseScore = -12000;
                return baseScore;
            }
            baseScore = -8000;
            return baseScore;
        }
        // The result is discarded; the next line reads waitMasks[seat], built from the hand
        // without the tile.
        hasAnyWait(waitMasks[seat], handCounts[seat]);
        if (getCount(waitMasks[seat], tile) == 0) {
            discardState = 1;
            if (isDealer) {
                baseScore = -12000;
                return baseScore;
            }
            baseScore = -8000;
            return baseScore;
        }
        if (canCallOnTile(seat, tile)) {
            discardState = 3;
            if (isDealer) {
                baseScore = -12000;
                return baseScore;
            }
            baseScore = -8000;
            return baseScore;
        }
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
            fu = 25;
            han = countFanPoints(seat, workCounts, candidateTiles, 5, true);
            updateBest();
        }
        int slot = 0;
        for (int m = 0; m < 4; m++) {
            if ((meldSets[seat][m] & 0xfff) != 4095) {
                candidateTiles[slot] = meldSets[seat][m];
                slot++;
            }
        }
        int[] remaining = copyArray(handCounts[seat]);
        for (int h = 27; h < 34; h++) {
            int count;
            if ((count = getCount(remaining, h)) == 3) {
                candidateTiles[slot] = h | 0x8000;
                slot++;
                setCount(remaining, h, 0);
            }
        }
        int tripletCount = 0;
        for (int t = 0; t < 34; t++) {
            int count;
            if ((count = getCount(remaining, t)) >= 2) {
                tripletTiles[tripletCount] = t;
                tripletCount++;
            }
        }
        if (getCount(remaining, tile) > 0) {
            int[] singleRemoved;
            decrementCount(singleRemoved = copyArray(remaining), tile);
            resetSearch();
            candidateTiles[slot] = tile | 0x40000;
            int status;
            do {
                resetScoreCounters(slot + 1);
                if ((status = searchMeldSet(singleRemoved, slot + 1)) < 0) {
                    break;
                }
                fu = calcDiscardValue(candidateTiles, noTerminals, flags[seat], 2);
                han = countFanPoints(seat, workCounts, candidateTiles, 5, false);
                updateBest();
            } while (status != 0);
        }
        for (int t = 0; t < tripletCount; t++) {
            int[] pairRemoved;
            setCount(pairRemoved = copyArray(remaining), tripletTiles[t], getCount(pairRemoved, tripletTiles[t]) - 2);
            candidateTiles[slot] = tripletTiles[t] | 0x40000;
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
                    fu = calcDiscardValue(candidateTiles, noTerminals, flags[seat], 0);
                    han = countFanPoints(seat, workCounts, candidateTiles, 4, false);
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
                        fu = calcDiscardValue(candidateTiles, noTerminals, flags[seat], 2);
                        han = countFanPoints(seat, workCounts, candidateTiles, 0, false);
                        updateBest();
                    } while (status != 0);
                }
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
                        fu = calcDiscardValue(candidateTiles, noTerminals, flags[seat], pos == 2 ? 2 : 0);
                        han = countFanPoints(seat, workCounts, candidateTiles, pos == 2 ? 1 : 2, false);
                        updateBest();
                    } while (status != 0);
                }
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
                        fu = calcDiscardValue(candidateTiles, noTerminals, flags[seat], pos == 6 ? 2 : 0);
                        han = countFanPoints(seat, workCounts, candidateTiles, pos == 6 ? 1 : 2, false);
                        updateBest();
                    } while (status != 0);
                }
            }
        }
        baseScore = lookupBasePoints(isDealer, bestFu, bestHan);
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
        boolean noTerminals = hasNoTerminals(meldSets[seat]);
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
        if ((flags[seat] & 0x20) != 0) {
            yakuBits |= 0x200;
            fan += 2;
        } else if ((flags[seat] & 0x10) != 0) {
            yakuBits |= 1;
            fan++;
        }
        if ((flags[seat] & 0x10) != 0 && reachTurns[seat] > 0) {
            yakuBits |= 2;
            fan++;
        }
        if (noTerminals && canCall) {
            yakuBits |= 4;
            fan++;
        }
        if (noTerminals && mode == 2 && totalCount(groupA) == 4 && pairTile != 4095 && getCount(rowMasks2, pairTile) == 0 && 30 + (flags[seat] & 0xf) != pairTile
                && 30 + (packedStatus & 0xf) != pairTile) {
            yakuBits |= 8;
            fan++;
        }
        if (noTerminals) {
            int pongs = 0;
            for (int i = 0; i < 27; i++) {
                if (getCount(groupA, i) >= 2) {
                    pongs++;
                }
            }
            if (pongs == 1) {
                yakuBits |= 0x10;
                fan++;
            } else if (pongs == 2) {
                yakuBits |= 0x100000;
                fan += 3;
            }
        }
        int[] fixedHits;
        if (totalCount(fixedHits = intersect(counts, honorMask)) == 0) {
            yakuBits |= 0x20;
            fan++;
        }
        if (drawsLeft == 0 && !closedFlag) {
            yakuBits |= 0x40;
            fan++;
        }
        if (closedFlag) {
            yakuBits |= 0x80;
            fan++;
        }
        if (selfDrawn) {
            yakuBits |= 0x400;
            fan += 2;
        }
        int[] pointHits;
        if (totalCount(pointHits = intersect(counts, pointTable)) == 0) {
            yakuBits |= 0x10000;
            fan += 2;
        } else {
            int[] groupAMask;
            int[] groupBHits;
            if (totalCount(groupAMask = maskCopy(groupA, 132382712, 132382712, 132382712, 0)) == 0 && totalCount(groupBHits = intersect(groupB, pointTable)) == 0 && pairTile != 4095
                    && getCount(pointTable, pairTile) == 0) {
                int[] allMask;
                if (totalCount(allMask = maskCopy(counts, 0, 0, 0, 2097151)) == 0) {
                    yakuBits |= 0x400000;
                    if (noTerminals) {
                        fan += 3;
                    } else {
                        fan += 2;
                    }
                } else {
                    yakuBits |= 0x800;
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
                yakuBits |= 0x1000;
                if (noTerminals) {
                    fan += 2;
                } else {
                    fan++;
                }
            }
            if (getCount(groupB, i + 0) != 0 && getCount(groupB, i + 9) != 0 && getCount(groupB, i + 18) != 0) {
                yakuBits |= 0x8000;
                fan += 2;
            }
        }
        for (int i = 0; i < 3; i++) {
            if ((groupA[i] & 3) != 0 && (groupA[i] & 0xe00) != 0 && (groupA[i] & 0x1c0000) != 0) {
                yakuBits |= 0x2000;
                if (noTerminals) {
                    fan += 2;
                } else {
                    fan++;
                }
            }
        }
        if (totalCount(groupB) == 4) {
            yakuBits |= 0x4000;
            fan += 2;
        }
        if (totalCount(groupC) == 3) {
            yakuBits |= 0x20000;
            fan += 2;
        }
        if (totalCount(groupD) == 3) {
            yakuBits |= 0x40000;
            fan += 2;
        }
        if (getCount(counts, 27) != 0 && getCount(counts, 28) != 0 && getCount(counts, 29) != 0) {
            yakuBits |= 0x80000;
            fan += 2;
        }
        if ((counts[0] | counts[1]) == 0 || (counts[0] | counts[2]) == 0 || (counts[1] | counts[2]) == 0) {
            if (counts[3] == 0) {
                yakuBits |= 0x800000;
                if (noTerminals) {
                    fan += 6;
                } else {
                    fan += 5;
                }
            } else {
                yakuBits |= 0x200000;
                if (noTerminals) {
                    fan += 3;
                } else {
                    fan += 2;
                }
            }
        }
        if (doraCount > 0) {
            yakuBits |= 0x100;
            fan += doraCount;
        }
        if (fan > 0) {
            fan += bonusFan;
        }
        return fan;
    }

    private final int countYakuPatterns(int seat, int[] counts, int tile) {
        int[] work = copyArray(counts);
        int dealerBit = (flags[seat] & 0xf) == 0 ? 1 : 0;
        boolean noTerminals = hasNoTerminals(meldSets[seat]);
        int yakuCount = 0;
        if (isCallWindowOpen()) {
            if (dealerBit != 0) {
                yakumanBits |= 1;
            } else {
                yakumanBits |= 2;
            }
            yakuCount++;
        }
        if (isSpecialHand(work)) {
            yakumanBits |= 0x800;
            yakuCount++;
        }
        int[] mask2;
        if (totalCount(mask2 = maskCopy(work, 134217727, 134217727, 134217727, 0)) == 0) {
            yakumanBits |= 4;
            yakuCount++;
        }
        int[] mask3;
        if (totalCount(mask3 = maskCopy(work, 134217727, 119304199, 134217727, 2097095)) == 0) {
            yakumanBits |= 8;
            yakuCount++;
        }
        int[] mask4;
        if (totalCount(mask4 = maskCopy(work, 16777208, 16777208, 16777208, 2097151)) == 0) {
            yakumanBits |= 0x400;
            yakuCount++;
        }
        if (canCall && noTerminals || !canCall && getCount(work, tile) == 2) {
            int count = 0;
            for (int i = 0; i < 34; i++) {
                switch (getCount(work, i)) {
                    case 1:
                        count = 0;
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
                yakumanBits |= 0x10;
                yakuCount++;
            }
        }
        if (totalCount(work) == 18) {
            yakumanBits |= 0x20;
            yakuCount++;
        }
        int[] rowHits;
        if (totalCount(rowHits = intersect(work, rowMasks)) >= 11) {
            for (int i = 0; i < 4; i++) {
                if (getCount(work, 30 + i) == 2) {
                    yakumanBits |= 0x80;
                    yakuCount++;
                    break;
                }
            }
            if ((yakumanBits & 0x80) == 0) {
                yakumanBits |= 0x40;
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
            yakumanBits |= 0x100;
            yakuCount++;
        }
        if (noTerminals && work[3] == 0) {
            int onlyTile = 0;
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
                    if (onlyTile - (1 << bit * 3) == 52728395) {
                        yakumanBits |= 0x200;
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
                // Each triplet or quad kind is worth double when its tile is in honorMask.
                int hit = getCount(honorMask, tile) != 0 ? 1 : 0;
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
        if (count == 0) {
            if (isDealer) {
                return -12000;
            }
            return -8000;
        }
        int row;
        if ((row = (fan + 8) / 10 - 1) > 12) {
            row = 12;
        }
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
        return points = scoreTable[row][col][idx] * 100;
    }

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
            decrementCount(melds, tileA);
            return tileA;
        }
        if ((shapes[0][0] & 0x6000) != 0) {
            int[] copyCounts = copyArray(counts);
            for (int i = 0; i < 3; i++) {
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
                    value = value & 0xf0ffffff | (value & 0x7000000 | (value & 0x7000000) >> 3) << shift & 0x7000000;
                }
                int bits = 0;
                for (int j = 0; j < slot; j++) {
                    if ((shapes[slot][0] & 1 << j) != 0 && chosen[j] != 4095) {
                        int tile;
                        if ((tile = chosen[j] & 0xfff) < 27) {
                            bits |= 131073 << tile % 9 & 0xfe01ff;
                        } else {
                            bits |= 512 << tile - 27 & 0xfe00;
                        }
                    }
                }
                int mask;
                if ((shapes[slot][0] & 0x20) != 0) {
                    mask = value & 0xf010000 | value & bits;
                } else {
                    mask = value & ~bits;
                }
                chosen[slot] = scoreMove(mask, trial);
                if (chosen[slot] == 4095) {
                    break;
                }
                removeEncoded(trial, chosen[slot]);
                addEncoded(melds, chosen[slot]);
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
    private static int mainSuit;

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
                        if ((count = getCount(nRemain, n * 9 + m + offset)) < minCount) {
                            minCount = count;
                        }
                    }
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
        excludeTile = 4095;
        frameCount = 255;
        firstRun = true;
        cursorBlink = 0;
        for (int i = 0; i < 4; i++) {
            waitMasks[1][i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            targetMelds[i] = 4095;
        }
        pendingCount = 0;
        int typeRoll = GraphicsUtil.nextRandom(100);
        int variantRoll = GraphicsUtil.nextRandom(100);
        // deal templates, indexed by mode then level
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
            remaining = copyArray(handCounts[2]);
            // For rolls of 0-99, opponent 0 splits 50/50 between patterns 0 and 1. Difficulty 1
            // gives mode 2 80% (variants 30/45/25) and mode 3 20% (variants 20/80).
            // Difficulty 2 gives mode 4 75% (variants 15/30/25/30) and mode 5 25% (variants
            // 40/60). Any other opponent keeps the mode and level of the previous level.
            switch (opponent) {
                case 0:
                    if (typeRoll < 50) {
                        mode = 0;
                        level = 0;
                        break;
                    }
                    mode = 1;
                    level = 0;
                    break;
                case 1:
                    if (typeRoll < 80) {
                        mode = 2;
                        if (variantRoll < 30) {
                            level = 0;
                            break;
                        }
                        if (variantRoll < 75) {
                            level = 1;
                            break;
                        }
                        if (variantRoll < 100) {
                            level = 2;
                            break;
                        }
                        break;
                    }
                    mode = 3;
                    if (variantRoll < 20) {
                        level = 0;
                        break;
                    }
                    if (variantRoll < 100) {
                        level = 1;
                        break;
                    }
                    break;
                case 2:
                    if (typeRoll < 75) {
                        mode = 4;
                        if (variantRoll < 15) {
                            level = 0;
                            break;
                        }
                        if (variantRoll < 45) {
                            level = 1;
                            break;
                        }
                        if (variantRoll < 70) {
                            level = 2;
                            break;
                        }
                        if (variantRoll < 100) {
                            level = 3;
                            break;
                        }
                        break;
                    }
                    mode = 5;
                    if (variantRoll < 40) {
                        level = 0;
                        break;
                    }
                    if (variantRoll < 100) {
                        level = 1;
                        break;
                    }
                    break;
            }
        } while ((drawnTiles[1] = findBestTile(handCounts[1], patterns[mode][level], targetMelds, remaining)) == 4095);
        // Committing remaining is what takes the dealt tiles out of handCounts[2]. It happens only
        // after a successful pass.
        setAll(handCounts[2], remaining[0], remaining[1], remaining[2], remaining[3]);
        int[] bx = neighborMask(handCounts[1]);
        switch (mode) {
            case 0:
                incrementCount(handCounts[2], drawnTiles[1]);
                setThresholds(5, 5, 6, 5, 7, 5);
                if (handCounts[2][3] == 0) {
                    // When the honor word of handCounts[2] is empty, thresholds[2] becomes 2 minus a roll
                    // of nextRandom(5).
                    thresholds[2] = 2 - GraphicsUtil.nextRandom(5);
                }
                // mainSuit ends as the highest suit word of handCounts[1] that is non-empty. If all
                // three are empty, it keeps its earlier value.
                for (int suit = 0; suit < 3; suit++) {
                    if (handCounts[1][suit] != 0) {
                        mainSuit = suit;
                    }
                }
                setAll(discardMasks[0], 134217727, 134217727, 134217727, 599186);
                // For the main suit only, the stage-0 and stage-1 masks are rebuilt from the
                // complement of neighborMask of handCounts[1].
                discardMasks[0][mainSuit] = ~bx[mainSuit] & 38347922;
                setAll(discardMasks[1], ~handCounts[1][0] & 0x36db6db, ~handCounts[1][1] & 0x36db6db, ~handCounts[1][2] & 0x36db6db, ~handCounts[1][3] & 0xdb6db);
                discardMasks[1][mainSuit] = ~bx[mainSuit] & 134217727;
                pendingCount = 0;
                break;
            case 1:
                incrementCount(handCounts[2], drawnTiles[1]);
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
                incrementCount(handCounts[2], drawnTiles[1]);
                switch (level) {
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
                    if (getCount(handCounts[1], tile) == 0) {
                        // 7 fills a tile's whole field, so every tile absent from handCounts[1] is
                        // marked in the stage-1 mask.
                        setCount(discardMasks[1], tile, 7);
                    }
                }
                // Variant 0 keeps the picked tile in handCounts[1] and gives the tile of targetMelds[0]
                // to handCounts[2] instead. The other level returns the picked tile to handCounts[2].
                if (level == 0) {
                    setThresholds(7, 2, 7, 2, 18, 0);
                    incrementCount(handCounts[1], drawnTiles[1]);
                    decrementCount(handCounts[1], targetMelds[0] & 4095);
                    incrementCount(handCounts[2], targetMelds[0] & 4095);
                    break;
                }
                setThresholds(5, 3, 5, 3, 5, 2);
                incrementCount(handCounts[2], drawnTiles[1]);
                break;
            case 4:
                // Patterns 4 and 5 hold the picked tile in pauseTimer instead of returning it to
                // handCounts[2].
                pauseTimer = drawnTiles[1];
                switch (level) {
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
                        setAll(discardMasks[1], ~handCounts[1][0], ~handCounts[1][1], ~handCounts[1][2], ~handCounts[1][3]);
                        pending[0] = targetMelds[3];
                        pending[1] = targetMelds[4];
                        pendingCount = 2;
                        break;
                }
                break;
            case 5:
                pauseTimer = drawnTiles[1];
                if (level == 0) {
                    setThresholds(9, 2, 4, 3, 18, 0);
                    pending[0] = targetMelds[1];
                    pending[1] = targetMelds[2];
                    pendingCount = 2;
                    setAll(discardMasks[0], 134217727, 0, 134217727, 2096640);
                    setAll(discardMasks[1], 134217727, 51130371, 134217727, 2097095);
                    break;
                }
                if (level == 1) {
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
        drawnTiles[1] = 4095;
    }

    private final boolean stepMode() {
        switch (mode) {
            case 0:
                return tryModeZero();
            case 1:
                return tryModeOne();
            case 2:
                return selectDiscardStandard();
            case 3:
                return selectDiscardGuarded();
            case 4:
                return selectDiscardCautious();
            case 5:
                return selectDiscardPlain();
            case 99:
                return applyRiggedHand();
            default:
                return false;
        }
    }

    private final boolean tryAdvance() {
        boolean bool = false;
        switch (mode) {
            case 4:
                bool = tryRiggedHand();
                break;
            case 5:
                bool = tryRiggedHandHard();
                break;
        }
        if (bool) {
            hasAnyWait(waitMasks[1], handCounts[1]);
            // Patterns 4 and 5 get the first chance to finish. Waits are rebuilt from handCounts[1]
            // before cellIndex is scored.
            if (scoreDiscard(1, cellIndex) > 0) {
                setNextRoundState(28);
                return true;
            }
        }
        if (mode == 99) {
            return false;
        }
        // Halving is integer, so drawsLeft 7 compares 3 against thresholds[1]. While half the draws
        // left exceed the score, pending targets are tried. Otherwise only a wait on cellIndex can
        // score.
        if (drawsLeft / 2 > thresholds[1]) {
            switch (mode) {
                case 1:
                    swapPendingPair();
                    break;
                case 2:
                    reshapePendingMeld();
                    break;
                case 4:
                    reshapePendingMeld();
                    reshapeTripletMeld();
                    break;
            }
            for (int i = 0; i < pendingCount; i++) {
                int[] bits;
                if (getCount(bits = encodeTileMask(pending[i]), cellIndex) > 0) {
                    lastMove = pending[i];
                    excludeTile = cellIndex;
                    pending[i] = pending[pendingCount - 1];
                    pendingCount--;
                    switch (lastMove & 0xff000) {
                        case 8192:
                            setNextRoundState(24);
                            break;
                        case 32768:
                            setNextRoundState(23);
                            break;
                    }
                    return true;
                }
            }
            return false;
        }
        if (getCount(waitMasks[1], cellIndex) > 0) {
            if (scoreDiscard(1, cellIndex) > 0) {
                setNextRoundState(28);
                return true;
            }
            return false;
        }
        return false;
    }

    private final boolean canFinish() {
        switch (mode) {
            case 0:
                return tryPlaceCell();
            case 99:
                return isActive();
        }
        // This is the same threshold as in tryAdvance. With drawsLeft 9, a score of 4 finishes
        // and a score of 3 does not.
        if (drawsLeft / 2 <= thresholds[1]) {
            return true;
        }
        return false;
    }

    private final boolean tryModeZero() {
        Object object = null;
        switch (computeLevel()) {
            case 0:
                drawnTiles[1] = pickDiscard(discardMasks[0]);
                isOver = false;
                break;
            case 1:
                drawnTiles[1] = pickDiscard(discardMasks[1]);
                if (drawnTiles[1] / 9 == mainSuit) {
                    isOver = false;
                    break;
                }
                isOver = true;
                break;
            case 2:
                if (firstRun) {
                    swapForNeighbourTile();
                }
                applyWaitMask(16777215, 16777215, 16777215, 16777215);
                isOver = true;
                drawnTiles[1] = pickRandomTile(handCounts[2]);
                // The drawn tile leaves handCounts[2] only when it thresholds. Otherwise it stays there,
                // and a discard from the stage-2 mask replaces the pick.
                if (getCount(waitMasks[1], drawnTiles[1]) > 0 && scoreDiscard(1, drawnTiles[1]) > 0) {
                    decrementCount(handCounts[2], drawnTiles[1]);
                    setNextRoundState(28);
                    return true;
                }
                drawnTiles[1] = pickDiscard(discardMasks[2]);
                break;
            case 3:
                if (tryCompleteSet()) {
                    setNextRoundState(28);
                    return true;
                }
                drawnTiles[1] = pickDiscard(discardMasks[2]);
                isOver = true;
                break;
        }
        return false;
    }

    private final boolean tryPlaceCell() {
        if (handCounts[1][3] == 0) {
            if (drawsLeft / 2 <= thresholds[1]) {
                return true;
            }
            return false;
        }
        if (!hasNoTerminals(meldSets[1])) {
            if (drawsLeft / 2 <= thresholds[1]) {
                return true;
            }
            return false;
        }
        boolean bool = false;
        int[] nMove = new int[4];
        int nMoves = 0;
        int mask = 16646655 + (16777216 << mainSuit);
        for (int i = 27; i < 34; i++) {
            int n;
            if ((n = getCount(handCounts[1], i)) == 1) {
                bool = true;
            }
            // Each honor triplet in handCounts[1] is traded for a random group from handCounts[2] and then
            // zeroed. Returning false when no group fits keeps trades already made earlier in this
            // loop.
            if (n == 3) {
                nMove[nMoves] = scoreMove(mask, handCounts[2]);
                if ((nMove[nMoves] & 4095) == 4095) {
                    return false;
                }
                addFlags(handCounts[2], i, 32768);
                setCount(handCounts[1], i, 0);
                removeEncoded(handCounts[2], nMove[nMoves]);
                addEncoded(handCounts[1], nMove[nMoves]);
                nMoves++;
            }
        }
        // A lone honor calls for a main-suit tile. The first rank with at least two copies in
        // handCounts[2] that is not in riverTiles[1] moves one copy into handCounts[1].
        if (bool) {
            for (int i = 0; i < 9; i++) {
                int tile = i + 9 * mainSuit;
                if (getCount(handCounts[2], tile) >= 2) {
                    boolean free = true;
                    for (int k = 0; k < riverCounts[1]; k++) {
                        if ((riverTiles[1][k] & 4095) == tile) {
                            free = false;
                        }
                    }
                    if (free) {
                        decrementCount(handCounts[2], tile);
                        incrementCount(handCounts[1], tile);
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
                drawnTiles[1] = pickDiscard(discardMasks[0]);
                isOver = GraphicsUtil.nextRandom(3) == 0;
                break;
            case 1:
                drawnTiles[1] = pickDiscard(discardMasks[1]);
                isOver = GraphicsUtil.nextRandom(3) == 0;
                break;
            case 2:
                if ((flags[1] & 240) == 0 && hasNoTerminals(meldSets[1])) {
                    // This needs targets 2 and 3 not both to be type 32768, and targets 2, 3 and 4
                    // not all to be equal. At most one of the three branches runs, exchanging a
                    // group between handCounts[1] and handCounts[2].
                    if (((targetMelds[2] & 0xff000) != 32768 || (targetMelds[3] & 0xff000) != 32768) && (targetMelds[2] != targetMelds[3] || targetMelds[2] != targetMelds[4] || targetMelds[3] != targetMelds[4])) {
                        if (canPlayTile(handCounts[2], targetMelds[4])) {
                            addEncoded(handCounts[2], targetMelds[2]);
                            removeEncoded(handCounts[2], targetMelds[4]);
                            removeEncoded(handCounts[1], targetMelds[2]);
                            addEncoded(handCounts[1], targetMelds[4]);
                        } else if ((targetMelds[2] & 0xff000) == 8192 && canPlayTile(handCounts[2], targetMelds[2])) {
                            addEncoded(handCounts[2], targetMelds[4]);
                            removeEncoded(handCounts[2], targetMelds[2]);
                            removeEncoded(handCounts[1], targetMelds[4]);
                            addEncoded(handCounts[1], targetMelds[2]);
                        } else if ((targetMelds[3] & 0xff000) == 8192 && canPlayTile(handCounts[2], targetMelds[3])) {
                            addEncoded(handCounts[2], targetMelds[4]);
                            removeEncoded(handCounts[2], targetMelds[3]);
                            removeEncoded(handCounts[1], targetMelds[4]);
                            addEncoded(handCounts[1], targetMelds[3]);
                        }
                    }
                    bool = true;
                }
                if (firstRun) {
                    swapForNeighbourTile();
                }
                applyWaitMask(16777215, 16777215, 16777215, 16777215);
                isOver = true;
                if (bool) {
                    setNextRoundState(27);
                    return true;
                }
                drawnTiles[1] = pickRandomTile(handCounts[2]);
                if (getCount(waitMasks[1], drawnTiles[1]) > 0 && scoreDiscard(1, drawnTiles[1]) > 0) {
                    decrementCount(handCounts[2], drawnTiles[1]);
                    setNextRoundState(28);
                    return true;
                }
                drawnTiles[1] = pickDiscard(discardMasks[2]);
                break;
            case 3:
                if (tryCompleteSet()) {
                    setNextRoundState(28);
                    return true;
                }
                drawnTiles[1] = pickDiscard(discardMasks[2]);
                isOver = true;
                break;
        }
        return false;
    }

    private final void swapPendingPair() {
        // This acts only when cellIndex and the tile of pending[0] are both in 27-29 and handCounts[2]
        // holds at least three of cellIndex; otherwise nothing changes.
        if (cellIndex < 27 || cellIndex >= 30) {
            return;
        }
        if ((pending[0] & 4095) < 27 || (pending[0] & 4095) >= 30) {
            return;
        }
        if (getCount(handCounts[2], cellIndex) < 3) {
            return;
        }
        // The old target's tiles move from handCounts[1] back to handCounts[2]. Then pending[0] is re-tagged
        // 32768 on cellIndex, and those tiles move from handCounts[2] to handCounts[1].
        int[] nMove = encodeTileMask(pending[0]);
        addAll(handCounts[2], nMove);
        subtractAll(handCounts[1], nMove);
        pending[0] = 32768 | cellIndex;
        nMove = encodeTileMask(pending[0]);
        subtractAll(handCounts[2], nMove);
        addAll(handCounts[1], nMove);
    }

	static boolean hasStartedMeld;

	/**
	 * Sets drawnTiles[1] and isOver for the current stage; returns true only when it has already
	 * moved to state 27 or 28.
	 */
	private final boolean selectDiscardStandard() {
		int stage = computeLevel();
		int count = 0;
		int mask = 0;
		switch (stage) {
		case 0:
			{
				int[] tiles = copyArray(discardMasks[0]);
				if (thresholds[2] >= 0) {
					tiles[0] |= ~waitMasks[0][0];
					tiles[1] |= ~waitMasks[0][1];
					tiles[2] |= ~waitMasks[0][2];
					tiles[3] |= ~waitMasks[0][3];
				}
				// The complement above also fills the fields of tiles not held, so this loop
				// zeroes them again and chooseTile only sees tiles from discardMasks[0].
				for (int tile = 0; tile < 34; tile++) {
					if (getCount(discardMasks[0], tile) == 0) {
						setCount(tiles, tile, 0);
					}
				}
				drawnTiles[1] = pickDiscard(tiles);
				isOver = false;
				break;
			}
		case 1:
			{
				// Tile sets pack a 3-bit count per tile, nine tiles per word (seven in the last).
				int[] tiles = copyArray(discardMasks[1]);
				if (thresholds[2] >= 0) {
					setAll(tiles, ~discardMasks[1][0] & (0x5b6db6d | waitMasks[0][0]), ~discardMasks[1][1] & (0x5b6db6d | waitMasks[0][1]),
							~discardMasks[1][2] & (0x5b6db6d | waitMasks[0][2]), ~discardMasks[1][3] & (0x16db6d | waitMasks[0][3]));
				}
				drawnTiles[1] = pickDiscard(tiles);
				if (getCount(honorMask, drawnTiles[1]) == 0) {
					isOver = GraphicsUtil.nextRandom(2) == 0;
					break;
				}
				isOver = true;
				break;
			}
		case 2:
			{
				if (firstRun && level == 0) {
					swapForNeighbourTile();
				}
				applyWaitMask(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
				// With no bits in the 0xf0 nibble of flags[1] and meldSets[1] unset, state 27
				// takes over and no tile is chosen.
				if ((flags[1] & 0xf0) == 0 && hasNoTerminals(meldSets[1])) {
					setNextRoundState(27);
					isOver = false;
					return true;
				}
				isOver = true;
				drawnTiles[1] = pickRandomTile(handCounts[2]);
				if (getCount(waitMasks[1], drawnTiles[1]) > 0 && scoreDiscard(1, drawnTiles[1]) > 0) {
					decrementCount(handCounts[2], drawnTiles[1]);
					setNextRoundState(28);
					return true;
				}
				int[] tiles = new int[4];
				if (thresholds[2] < 0) {
					setAll(tiles, discardMasks[2][0], discardMasks[2][1], discardMasks[2][2], discardMasks[2][3]);
				} else {
					setAll(tiles, discardMasks[2][0] & 0x5b6db6d | waitMasks[0][0], discardMasks[2][1] & 0x5b6db6d | waitMasks[0][1],
							discardMasks[2][2] & 0x5b6db6d | waitMasks[0][2], discardMasks[2][3] & 0x16db6d | waitMasks[0][3]);
				}
				drawnTiles[1] = pickDiscard(tiles);
				break;
			}
		case 3:
			{
				if (tryCompleteSet()) {
					setNextRoundState(28);
					return true;
				}
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[2][0], discardMasks[2][1], discardMasks[2][2], discardMasks[2][3]);
				drawnTiles[1] = pickDiscard(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	private final void reshapePendingMeld() {
		int[] options = new int[4];
		if (level != 1) {
			return;
		}
		if (drawsLeft / 2 > thresholds[0] && GraphicsUtil.nextRandom(10) < 2) {
			return;
		}
		if (!hasNoTerminals(meldSets[1])) {
			return;
		}
		if (getCount(honorMask, cellIndex) > 0) {
			return;
		}
		int[] exposed;
		if (getCount(exposed = neighborMask(furitenMasks[1]), cellIndex) > 0) {
			return;
		}
		int optionCount = 0;
		if (getCount(handCounts[2], cellIndex) >= 3) {
			options[0] = 0;
			optionCount++;
		}
		// Bit (offset + 2) is set for each usable neighbour from cellIndex - 2 to cellIndex + 2.
		int neighbours = 0;
		for (int offset = -2; offset <= 2; offset++) {
			if (cellIndex / 9 == (cellIndex + offset) / 9 && (cellIndex + offset) % 9 != 0 && (cellIndex + offset) % 9 != 8
					&& getCount(handCounts[2], cellIndex + offset) > 0) {
				neighbours |= 1 << (offset + 2);
			}
		}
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
		int[] oldTiles = encodeTileMask(pending[0]);
		addAll(handCounts[2], oldTiles);
		subtractAll(handCounts[1], oldTiles);
		switch (options[GraphicsUtil.nextRandom(optionCount)]) {
		case 0:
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
		int[] newTiles = encodeTileMask(pending[0]);
		subtractAll(handCounts[2], newTiles);
		addAll(handCounts[1], newTiles);
	}

	private final boolean selectDiscardGuarded() {
		int stage;
		int owner;
		if ((stage = computeLevel()) == 0) {
			owner = 0;
		} else {
			owner = 1;
		}
		switch (stage) {
		case 0:
		case 1:
			{
				int[] tiles = new int[4];
				// Below zero, thresholds[2] ORs in the complement of waitMasks[0]; otherwise it
				// uses waitMasks[0] itself.
				if (thresholds[2] < 0) {
					// Since & binds before |, each field keeps bit 2 always (0x4924924 is 100 in
					// nine fields), bits 0 and 2 where furitenMasks[0] has them, and whatever
					// the flag word adds.
					setAll(tiles, discardMasks[owner][0] & (0x4924924 | 0x5b6db6d & furitenMasks[0][0] | ~waitMasks[0][0]),
							discardMasks[owner][1] & (0x4924924 | 0x5b6db6d & furitenMasks[0][1] | ~waitMasks[0][1]),
							discardMasks[owner][2] & (0x4924924 | 0x5b6db6d & furitenMasks[0][2] | ~waitMasks[0][2]),
							discardMasks[owner][3] & (0x124924 | 0x16db6d & furitenMasks[0][3] | ~waitMasks[0][3]));
				} else {
					setAll(tiles, discardMasks[owner][0] & (0x4924924 | 0x5b6db6d & furitenMasks[0][0] | waitMasks[0][0]),
							discardMasks[owner][1] & (0x4924924 | 0x5b6db6d & furitenMasks[0][1] | waitMasks[0][1]),
							discardMasks[owner][2] & (0x4924924 | 0x5b6db6d & furitenMasks[0][2] | waitMasks[0][2]),
							discardMasks[owner][3] & (0x124924 | 0x16db6d & furitenMasks[0][3] | waitMasks[0][3]));
				}
				drawnTiles[1] = pickDiscard(tiles);
				isOver = GraphicsUtil.nextRandom(2) == 0;
				break;
			}
		case 2:
			{
				applyWaitMask(-1, -1, -1, -1);
				if ((flags[1] & 0xf0) == 0 && level != 0 && hasNoTerminals(meldSets[1])) {
					setNextRoundState(27);
					isOver = false;
					return true;
				}
				isOver = true;
				int[] tiles = new int[4];
				if (thresholds[2] < 0) {
					setAll(tiles, discardMasks[2][0] & 0x5b6db6d | waitMasks[0][0], discardMasks[2][1] & 0x5b6db6d | waitMasks[0][1],
							discardMasks[2][2] & 0x5b6db6d | waitMasks[0][2], discardMasks[2][3] & 0x16db6d | waitMasks[0][3]);
				} else {
					setAll(tiles, discardMasks[2][0] & 0x5b6db6d | ~waitMasks[0][0], discardMasks[2][1] & 0x5b6db6d | ~waitMasks[0][1],
							discardMasks[2][2] & 0x5b6db6d | ~waitMasks[0][2], discardMasks[2][3] & 0x16db6d | ~waitMasks[0][3]);
				}
				drawnTiles[1] = pickDiscard(tiles);
				break;
			}
		case 3:
			{
				if (tryCompleteSet()) {
					setNextRoundState(28);
					return true;
				}
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[2][0] & 0x5b6db6d | ~waitMasks[0][0], discardMasks[2][1] & 0x5b6db6d | ~waitMasks[0][1],
						discardMasks[2][2] & 0x5b6db6d | ~waitMasks[0][2], discardMasks[2][3] & 0x16db6d | ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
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
		if ((stage = computeLevel()) == 0) {
			owner = 0;
		} else {
			owner = 1;
		}
		switch (stage) {
		case 0:
		case 1:
			{
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[owner][0] & ~waitMasks[0][0], discardMasks[owner][1] & ~waitMasks[0][1],
						discardMasks[owner][2] & ~waitMasks[0][2], discardMasks[owner][3] & ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
				isOver = GraphicsUtil.nextRandom(2) == 0;
				break;
			}
		case 2:
			{
				applyWaitMask(-1, -1, -1, -1);
				isOver = true;
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[2][0] & ~waitMasks[0][0], discardMasks[2][1] & ~waitMasks[0][1],
						discardMasks[2][2] & ~waitMasks[0][2], discardMasks[2][3] & ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
				break;
			}
		case 3:
			{
				if (tryCompleteSet()) {
					setNextRoundState(28);
					return true;
				}
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[2][0] & ~waitMasks[0][0], discardMasks[2][1] & ~waitMasks[0][1],
						discardMasks[2][2] & ~waitMasks[0][2], discardMasks[2][3] & ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	private final boolean tryRiggedHandHard() {
		int[] mask = new int[4];
		if (totalCount(waitMasks[0]) != 0) {
			// cursorBlink counts calls made while waitMasks[0] holds tiles, and it still advances
			// when the coin check below returns.
			cursorBlink++;
		}
		// A drawsLeft of up to 29 passes, since 29 / 2 is 14.
		if (drawsLeft / 2 > 14) {
			return false;
		}
		if (cursorBlink == 1) {
			if (GraphicsUtil.nextRandom(100) >= 25) {
				return false;
			}
			mode = 99;
			level += 10;
		}
		if (mode == 99 && getCount(furitenMasks[1], cellIndex) == 0) {
			if (level == 10) {
				int altTile;
				if (pauseTimer == 14) {
					altTile = 16;
				} else {
					altTile = 14;
				}
				if (hasNoTerminals(meldSets[1])) {
					setAll(mask, 0, 14913528, 0, 56);
					if (getCount(mask, cellIndex) == 0) {
						if (getCount(handCounts[2], cellIndex) == 0) {
							return false;
						}
						setAll(mask, 134217727, 0, 134217727, 0);
						if (getCount(mask, cellIndex) == 0) {
							int meld;
							if ((meld = scoreMove(50200576, handCounts[2])) == 4095) {
								return false;
							}
							setCount(handCounts[1], pauseTimer, 0);
							addEncoded(handCounts[1], meld);
						} else {
							incrementCount(handCounts[1], pauseTimer);
						}
						setCount(handCounts[1], 28, 0);
						incrementCount(handCounts[1], cellIndex);
						return true;
					}
					if (cellIndex > 13) {
						int meld;
						if ((meld = scoreMove(50200576, handCounts[2])) == 4095) {
							return false;
						}
						if (cellIndex == pauseTimer) {
							setCount(handCounts[1], altTile, 0);
						} else {
							setCount(handCounts[1], pauseTimer, 0);
							decrementCount(handCounts[1], cellIndex);
						}
						addEncoded(handCounts[1], meld);
						return true;
					}
					if (cellIndex == 10 && getCount(furitenMasks[1], 4) != 0) {
						return false;
					}
					if (cellIndex == 3 && getCount(furitenMasks[1], 0) != 0) {
						return false;
					}
					int meld;
					if ((meld = scoreMove(50200576, handCounts[2])) == 4095) {
						return false;
					}
					setCount(handCounts[1], pauseTimer, 0);
					addEncoded(handCounts[1], meld);
					decrementCount(handCounts[1], cellIndex);
					return true;
				}
				if (getCount(honorMask, cellIndex) == 0) {
					if (getCount(handCounts[2], cellIndex) == 0) {
						return false;
					}
					setAll(mask, 134217727, 0, 134217727, 0);
					if (getCount(mask, cellIndex) == 0) {
						int meld;
						if ((meld = scoreMove(50200576, handCounts[2])) == 4095) {
							return false;
						}
						setCount(handCounts[1], pauseTimer, 0);
						addEncoded(handCounts[1], meld);
					} else {
						incrementCount(handCounts[1], pauseTimer);
					}
					setCount(handCounts[1], 28, 0);
					incrementCount(handCounts[1], cellIndex);
					return true;
				}
				if (getCount(handCounts[2], 28) == 0) {
					return false;
				}
				setAll(mask, 134217727, 0, 134217727, 0);
				if (getCount(mask, cellIndex) == 0) {
					int meld;
					if ((meld = scoreMove(50200576, handCounts[2])) == 4095) {
						return false;
					}
					setCount(handCounts[1], altTile, 0);
					addEncoded(handCounts[1], meld);
				}
				setCount(handCounts[1], pauseTimer, 0);
				incrementCount(handCounts[1], 28);
				incrementCount(handCounts[1], cellIndex);
				return true;
			}
			if (level == 11) {
				if (getCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				int meld;
				if ((meld = scoreMove(0xfe0000 | 16777216 << pauseTimer / 9, handCounts[2])) == 4095) {
					return false;
				}
				setCount(handCounts[1], targetMelds[2] & 0xfff, 0);
				addEncoded(handCounts[1], meld);
				incrementCount(handCounts[1], pauseTimer);
				decrementCount(handCounts[1], targetMelds[0] & 0xfff);
				decrementCount(handCounts[1], targetMelds[0] & 0xfff);
				incrementCount(handCounts[1], cellIndex);
				if (getCount(handCounts[2], cellIndex) >= 2 && handCounts[1][3] > 0) {
					int[] honours = maskCopy(handCounts[1], 0, 0, 0, 511);
					decrementCount(handCounts[1], pickRandomTile(honours));
					incrementCount(handCounts[1], cellIndex);
				}
				return true;
			}
		}
		return false;
	}

	private final boolean selectDiscardPlain() {
		int stage;
		int owner;
		if ((stage = computeLevel()) == 0) {
			owner = 0;
		} else {
			owner = 1;
		}
		switch (stage) {
		case 0:
		case 1:
			{
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[owner][0] & ~waitMasks[0][0], discardMasks[owner][1] & ~waitMasks[0][1],
						discardMasks[owner][2] & ~waitMasks[0][2], discardMasks[owner][3] & ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
				isOver = GraphicsUtil.nextRandom(2) == 0;
				break;
			}
		case 2:
			{
				applyWaitMask(-1, -1, -1, -1);
				isOver = true;
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[2][0] & ~waitMasks[0][0], discardMasks[2][1] & ~waitMasks[0][1],
						discardMasks[2][2] & ~waitMasks[0][2], discardMasks[2][3] & ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
				break;
			}
		case 3:
			{
				if (tryCompleteSet()) {
					setNextRoundState(28);
					return true;
				}
				int[] tiles;
				setAll(tiles = new int[4], discardMasks[2][0] & ~waitMasks[0][0], discardMasks[2][1] & ~waitMasks[0][1],
						discardMasks[2][2] & ~waitMasks[0][2], discardMasks[2][3] & ~waitMasks[0][3]);
				drawnTiles[1] = pickDiscard(tiles);
				isOver = true;
				break;
			}
		default:
			break;
		}
		return false;
	}

	private final void reshapeTripletMeld() {
		Object none = null;
		if (level != 3) {
			return;
		}
		if (drawsLeft / 2 > thresholds[0] && GraphicsUtil.nextRandom(10) < 8) {
			return;
		}
		if (!hasNoTerminals(meldSets[1])) {
			return;
		}
		if (getCount(furitenMasks[1], cellIndex) > 0) {
			return;
		}
		if (getCount(handCounts[2], cellIndex) < 3) {
			return;
		}
		removeEncoded(handCounts[1], pending[1]);
		addEncoded(handCounts[2], pending[1]);
		decrementCount(handCounts[2], cellIndex);
		decrementCount(handCounts[2], cellIndex);
		decrementCount(handCounts[2], cellIndex);
		incrementCount(handCounts[1], cellIndex);
		incrementCount(handCounts[1], cellIndex);
		incrementCount(handCounts[1], cellIndex);
		pending[1] = cellIndex | 0x8000;
	}

	private final boolean tryRiggedHand() {
		Object none = null;
		if (totalCount(waitMasks[0]) != 0) {
			cursorBlink++;
		}
		if (drawsLeft / 2 > 14) {
			return false;
		}
		if (cursorBlink == 1) {
			if (GraphicsUtil.nextRandom(100) >= 25) {
				return false;
			}
			mode = 99;
		}
		if (mode == 99 && getCount(furitenMasks[1], cellIndex) == 0) {
			if (level == 0) {
				return false;
			}
			if (level == 1) {
				if (getCount(honorMask, cellIndex) != 0) {
					return false;
				}
				if (getCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				if (getCount(handCounts[1], targetMelds[0] & 0xfff) == 0) {
					return false;
				}
				decrementCount(handCounts[1], targetMelds[0] & 0xfff);
				incrementCount(handCounts[1], cellIndex);
				return true;
			}
			if (level == 2) {
				if (getCount(honorMask, cellIndex) != 0) {
					return false;
				}
				if (getCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				int meld = 4095;
				int slot;
				for (slot = 1; slot < 4; slot++) {
					if (canPlayTile(handCounts[1], targetMelds[slot])) {
						meld = scoreMove(8126464, handCounts[2]);
						break;
					}
				}
				if (slot == 4) {
					return false;
				}
				if ((meld & 0xfff) == 4095) {
					return false;
				}
				if (getCount(handCounts[1], targetMelds[0] & 0xfff) < 2) {
					return false;
				}
				removeEncoded(handCounts[1], targetMelds[slot]);
				addEncoded(handCounts[1], meld);
				incrementCount(handCounts[1], pauseTimer);
				removeEncoded(handCounts[1], targetMelds[0]);
				incrementCount(handCounts[1], cellIndex);
				return true;
			}
			if (level == 3) {
				if (getCount(honorMask, cellIndex) != 0) {
					return false;
				}
				if (getCount(handCounts[2], cellIndex) == 0) {
					return false;
				}
				int meld;
				if ((meld = scoreMove(16646144, handCounts[2])) == 4095) {
					return false;
				}
				if (hasNoTerminals(meldSets[1])) {
					int[] rest;
					removeEncoded(rest = copyArray(handCounts[2]), meld);
					int secondMeld;
					if ((secondMeld = scoreMove(16646144, rest)) == 4095) {
						return false;
					}
					removeEncoded(handCounts[1], pending[1]);
					addEncoded(handCounts[1], secondMeld);
				}
				setCount(handCounts[1], pauseTimer, 0);
				addEncoded(handCounts[1], meld);
				// Takes two copies of the targetMelds[0] tile off the hand.
				setCount(handCounts[1], targetMelds[0] & 0xfff, getCount(handCounts[1], targetMelds[0] & 0xfff) - 2);
				incrementCount(handCounts[1], cellIndex);
				return true;
			}
		}
		return false;
	}

	private final boolean applyRiggedHand() {
		switch (level) {
		case 0:
		case 1:
			drawnTiles[1] = pauseTimer;
			break;
		case 2:
			{
				int meld = 4095;
				int slot;
				for (slot = 1; slot < 4; slot++) {
					if (canPlayTile(handCounts[1], targetMelds[slot])) {
						meld = scoreMove(8126464, handCounts[2]);
						break;
					}
				}
				if ((meld & 0xfff) != 4095 && slot != 4) {
					removeEncoded(handCounts[1], targetMelds[slot]);
					addEncoded(handCounts[1], meld);
					drawnTiles[1] = pauseTimer;
					break;
				}
				level = 9999;
				break;
			}
		case 3:
			{
				int meld;
				if ((meld = scoreMove(16646144, handCounts[2])) == 4095) {
					level = 9999;
					break;
				}
				if (hasNoTerminals(meldSets[1])) {
					int[] rest;
					removeEncoded(rest = copyArray(handCounts[2]), meld);
					int secondMeld;
					if ((secondMeld = scoreMove(16646144, rest)) == 4095) {
						level = 9999;
						break;
					}
					removeEncoded(handCounts[1], pending[1]);
					addEncoded(handCounts[1], secondMeld);
				}
				setCount(handCounts[1], pauseTimer, 0);
				addEncoded(handCounts[1], meld);
				drawnTiles[1] = pickRandomTile(handCounts[1]);
				decrementCount(handCounts[1], drawnTiles[1]);
				break;
			}
		case 10:
			{
				if (hasNoTerminals(meldSets[1])) {
					setCount(handCounts[1], pauseTimer, 0);
					int meld;
					if ((meld = scoreMove(50201087, handCounts[2])) == 4095) {
						level = 9999;
						break;
					}
					drawnTiles[1] = pickRandomTile(handCounts[1]);
					addEncoded(handCounts[1], meld);
					decrementCount(handCounts[1], drawnTiles[1]);
					break;
				}
				handCounts[1][3] = 0;
				int meld;
				if ((meld = scoreMove(50201087, handCounts[2])) == 4095) {
					level = 9999;
					break;
				}
				drawnTiles[1] = pickRandomTile(handCounts[1]);
				addEncoded(handCounts[1], meld);
				decrementCount(handCounts[1], drawnTiles[1]);
				break;
			}
		case 11:
			{
				int meld;
				if ((meld = scoreMove(16646144, handCounts[2])) == 4095) {
					level = 9999;
					break;
				}
				addEncoded(handCounts[1], meld);
				setCount(handCounts[1], targetMelds[2] & 0xfff, 0);
				incrementCount(handCounts[1], pauseTimer);
				drawnTiles[1] = pickRandomTile(handCounts[1]);
				decrementCount(handCounts[1], drawnTiles[1]);
				if (getCount(handCounts[2], targetMelds[0] & 0xfff) > 0 && handCounts[1][3] > 0) {
					int[] honours = maskCopy(handCounts[1], 0, 0, 0, 511);
					decrementCount(handCounts[1], pickRandomTile(honours));
					incrementCount(handCounts[1], targetMelds[0] & 0xfff);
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
			hasAnyWait(waitMasks[1], handCounts[1]);
			if ((score = scoreDiscard(1, drawnTiles[1])) <= 0) {
				level = 9999;
			}
		}
		if (score > 0) {
			setNextRoundState(28);
			return true;
		}
		drawnTiles[1] = pickDiscard(handCounts[2]);
		return false;
	}

	private static final boolean isActive() {
		return false;
	}

// The round state machine and a few helpers for the opponent's hand.

	static int baseSize = 64;
	private static int[] flagSet;
	private static int tileCount2;

	// Swaps the tile targetMelds[0] out of hand 1 for a pool tile that neighbours a tile still held
	private final void swapForNeighbourTile() {
		int[] ds = new int[4];

		int[] temp = copyArray(this.handCounts[1]);
		int u = MahjongGame.targetMelds[0] & 0x0FFF;

		MahjongGame.decrementCount(temp, u);

		for (int i = 0; i < 4; i++) {
			ds[i] = 0;
		}

		for (int i = 0; i < 27; i++) {

			if (MahjongGame.getCount(temp, i) > 0) {
				continue;
			}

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

		temp = intersect(this.handCounts[2], ds);

		if (MahjongGame.totalCount(temp) == 0) {
			return;
		}

		int v = MahjongGame.pickRandomTile(temp);

		MahjongGame.incrementCount(this.handCounts[2], u);
		MahjongGame.decrementCount(this.handCounts[2], v);

		MahjongGame.decrementCount(this.handCounts[1], u);
		MahjongGame.incrementCount(this.handCounts[1], v);
	}

	private final void applyWaitMask(int mask0, int mask1, int mask2, int mask3) {

		// This runs only while waitMasks[1] is empty, so the masks are written once until it is
		// cleared.
		if (MahjongGame.totalCount(this.waitMasks[1]) != 0) {
			return;
		}

		hasAnyWait(this.waitMasks[1], this.handCounts[1]);

		MahjongGame.setAll(this.discardMasks[2],
				mask0 & ~this.waitMasks[1][0],
				mask1 & ~this.waitMasks[1][1],
				mask2 & ~this.waitMasks[1][2],
				mask3 & ~this.waitMasks[1][3]
		);
	}

	private final boolean tryCompleteSet() {

		int[] temp = intersect(this.handCounts[2], this.waitMasks[1]);

		do {

			// Each tried tile is removed from temp, so scoreDiscard tests every candidate at most
			// once and the loop ends when temp runs out. On false, drawnTiles[1] keeps the last
			// tile tried and the pool is untouched.
			if (MahjongGame.totalCount(temp) <= 0) {
				return false;
			}

			this.drawnTiles[1] = MahjongGame.pickRandomTile(temp);
			MahjongGame.decrementCount(temp, this.drawnTiles[1]);

		} while (scoreDiscard(1, this.drawnTiles[1]) <= 0);

		MahjongGame.decrementCount(this.handCounts[2], this.drawnTiles[1]);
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

				// Tiles whose filterMask count exceeds q become targetMelds with their pool counts.
				// If none qualify, q is lowered and the scan repeats. For example, q 3 admits a
				// count of 4 but not 3.
				if (MahjongGame.getCount(filterMask, i) > q) {
					MahjongGame.setCount(u, i, MahjongGame.getCount(this.handCounts[2], i));
				}
			}

			if (MahjongGame.totalCount(u) != 0) {
				break;
			}

			q--;
		}

		MahjongGame.excludeTile = 0xFFF;

		int tile = MahjongGame.pickRandomTile(u);
		MahjongGame.decrementCount(this.handCounts[2], tile);

		return tile;
	}

	private final int computeLevel() {

		int newLevel;

		// drawsLeft is halved with integer division: 21 gives 10, which with thresholds 14, 9 and
		// 5 is level 1. The thresholds must fall in order, as setThresholds builds them.
		if (this.drawsLeft / 2 > this.thresholds[0]) {
			newLevel = 0;
		} else if (this.drawsLeft / 2 > this.thresholds[1]) {
			newLevel = 1;
		} else if (this.drawsLeft / 2 > this.thresholds[2]) {
			newLevel = 2;
		} else {
			newLevel = 3;
		}

		if (newLevel != MahjongGame.frameCount) {
			MahjongGame.firstRun = true;
			MahjongGame.frameCount = newLevel;
		} else {
			MahjongGame.firstRun = false;
		}

		return newLevel;
	}

	// Sets level thresholds (randomized a bit each time)

	private final void setThresholds(int firstStep, int firstSpread, int secondStep, int secondSpread,
			int thirdStep, int thirdSpread) {
		// Each threshold is the previous one minus a fixed step and a random part. For example,
		// firstStep 2, secondStep 4 and thirdStep 4 with random parts 1, 0 and 2 give 15, 11 and 5.
		thresholds[0] = 18 - firstStep - GraphicsUtil.nextRandom(firstSpread);
		thresholds[1] = thresholds[0] - secondStep - GraphicsUtil.nextRandom(secondSpread);
		thresholds[2] = thresholds[1] - thirdStep - GraphicsUtil.nextRandom(thirdSpread);
	}

	/**
	 * Main Mahjong game routine.
	 */

	final void runState() {

		// setNextRoundState only stores nextRoundState, so a new state starts on the next call. This block
		// then resets stateStep, cursorIndex, paintCounter and input once, before that state's phase
		// 0 runs.
		if (this.roundState != MahjongGame.nextRoundState) {
			this.roundState = MahjongGame.nextRoundState;
			this.stateStep = 0;
			MainCanvas.paintCounter = 0;
			MahjongGame.cursorIndex = 0;
			MainCanvas.resetInput();
		}

		switch (this.roundState) {
		case 0:

			switch (this.stateStep) {
			case 0:
				resetRound(MahjongGame.lastTurn, MahjongGame.activePlayer);
				MahjongGame.editMode = false;
				hasAnyWait(this.waitMasks[0], this.handCounts[0]);
				prepareDiscards(this.handCounts[0]);
				System.gc();
				this.stateStep++;
				break;
			case 1:
				// Slight pause
				MahjongGame.cursorIndex--;
				if (MahjongGame.cursorIndex <= 0) {
					this.stateStep++;
				}
				break;
			case 2:
				if (MahjongGame.activePlayer == 0) {
					setNextRoundState(11);
				} else {
					setNextRoundState(21);
				}
				break;
			}
			break;
		case 10:

			switch (this.stateStep) {
			case 0:
				MahjongGame.editMode = false;
				MahjongGame.canCall = false;

				MahjongGame.bitOffset = 0x000F;
				MahjongGame.lastAction = computeDiscardFlags(this.handCounts[0], this.meldSets[0], this.flags[0], MahjongGame.cellIndex);
				MahjongGame.cursorToggle = false;

				if (this.reachTurns[0] > 0) {
					this.scores[0] -= 1000;
					this.reachSticks++;
				}

				// With drawsLeft spent, the round ends in state 40 unless action bit 0x40 is
				// offered. In the menu that bit is entry 6, the claim checked with scoreDiscard(0,
				// cellIndex).
				if (this.drawsLeft <= 0 && (MahjongGame.lastAction & 0x40) == 0) {
					setNextRoundState(40);
					break;
				}

				if (isCallAllowed(this.flags[0], MahjongGame.lastAction)) {
					MainCanvas.pressedActions = KEY_FIRE;
					MahjongGame.lastAction = 0;
				} else {
					resetInput();
				}

				this.stateStep++;
				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case KEY_UP:
				case KEY_DOWN:
					if (MahjongGame.lastAction != 0) {
						MahjongGame.cursorToggle = !MahjongGame.cursorToggle;
					}
					break;
				case KEY_FIRE:

					if (MahjongGame.cursorToggle) {
						setNextRoundState(30);
					} else {
						setNextRoundState(11);
					}
					break;
				case KEY_SOFT_RIGHT:

					if (MahjongGame.lastAction != 0) {
						setNextRoundState(30);
					}
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 11:

			switch (this.stateStep) {
			case 0:
				MahjongGame.canCall = true;
				markMeldCandidates(0, MahjongGame.cellIndex);
				MahjongGame.drawnTiles[0] = chooseDiscard(this.handCounts[0], (GraphicsUtil.nextRandom(100) < MahjongGame.dropChances[MahjongGame.opponentLevel]));
				this.stateStep++;

				System.gc();
			case 1:

				MahjongGame.lastAction = computeCallFlags(this.handCounts[0], this.meldSets[0], this.flags[0], MahjongGame.drawnTiles[0]);
				MahjongGame.cursorToggle = false;

				setNextRoundState(12);
				break;
			}
			break;
		case 12:

			switch (this.stateStep) {
			case 0:
				computePrefixSums();

				if (isCallAllowed(this.flags[0], MahjongGame.lastAction)) {
					MainCanvas.actionState = KEY_FIRE;
					MahjongGame.lastAction = 0;
				} else {
					resetInput();
				}

				this.stateStep++;

				System.gc();
			case 1:
				// Player goes for the discard
				tickTimer();
				MahjongGame.editMode = false;

				switch (MainCanvas.actionState) {
				case KEY_UP:
				case KEY_DOWN:
					if (MahjongGame.lastAction != 0) {
						MahjongGame.cursorToggle = !MahjongGame.cursorToggle;
					}
					break;
				case KEY_LEFT:
					if (!MahjongGame.cursorToggle) {
						prevItem();
					}
					break;
				case KEY_RIGHT:
					if (!MahjongGame.cursorToggle) {
						nextItem();
					}
					break;
				case KEY_FIRE:
					if (MahjongGame.cursorToggle) {
						setNextRoundState(31);
					} else {
						this.stateStep++;
					}
					break;
				case KEY_SOFT_RIGHT:
					if (MahjongGame.lastAction != 0) {
						setNextRoundState(31);
					}
					break;
				}
				break;
			case 2:
				// bitOffset 0x000F means the drawn tile itself is discarded. Any other value names
				// a hand slot: that tile is discarded and the drawn tile goes into the hand.
				// 0x0FFF in drawnTiles marks that no drawn tile is held.
				if (MahjongGame.bitOffset == 0x000F) {
					recordDiscard(0, MahjongGame.drawnTiles[0], true);
					MahjongGame.drawnTiles[0] = 0x0FFF;
				} else {
					recordDiscard(0, findTileAt(this.handCounts[0], MahjongGame.bitOffset), false);

					MahjongGame.incrementCount(this.handCounts[0], MahjongGame.drawnTiles[0]);
					MahjongGame.drawnTiles[0] = 0x0FFF;
				}

				MahjongGame.cursorIndex = 0;
				MahjongGame.editMode = true;
				this.stateStep++;
			case 3:
				// Slight pause again
				MahjongGame.cursorIndex++;
				if (MahjongGame.cursorIndex >= 3) {
					setNextRoundState(20);
					System.gc();
				}
				break;
			}
			break;
		case 13:

			switch (this.stateStep) {
			case 0:
				MahjongGame.messageText = "Pung!";
				showMessage("Menu", "Cancel", "Ok");

				sumBeforeCursor();
				resetInput();

				this.stateStep++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					this.stateStep++;
					break;
				case KEY_SOFT_RIGHT:
					showMessage("Menu", "Call", "Select");
					setNextRoundState(10);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				removeTileFromHand(0, MahjongGame.cellIndex);
				markLastMeldOpen(1);

				clearPendingCalls(0);
				MahjongGame.lastAction = 0;

				setNextRoundState(12);
				break;
			}
			break;
		case 14:

			switch (this.stateStep) {
			case 0:
				MahjongGame.messageText = "Chow!";
				showMessage("Menu", "Cancel", "Ok");

				computeCallMask();
				resetInput();

				this.stateStep++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.actionState) {
				case KEY_LEFT:
					prevValidSlot();
					break;
				case KEY_RIGHT:
					nextValidSlot();
					break;
				case KEY_FIRE:
					this.stateStep++;
					break;
				case KEY_SOFT_RIGHT:
					showMessage("Menu", "Call", "Select");
					setNextRoundState(10);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				addMeld(0, MahjongGame.cellIndex,
						findTileAt(this.handCounts[0], (MahjongGame.cursorMask >> (MahjongGame.bitOffset + 0) * 4 & 0x000F)),
						findTileAt(this.handCounts[0], (MahjongGame.cursorMask >> (MahjongGame.bitOffset + 1) * 4 & 0x000F)));
				markLastMeldOpen(1);

				clearPendingCalls(0);
				MahjongGame.lastAction = 0;

				setNextRoundState(12);
				break;
			}
			break;
		case 15:

			switch (this.stateStep) {
			case 0:
				MahjongGame.messageText = "Kong!";
				showMessage("Menu", "Cancel", "Ok");

				recountBefore();
				resetInput();

				this.stateStep++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					this.stateStep++;
					break;
				case KEY_SOFT_RIGHT:
					showMessage("Menu", "Call", "Select");
					setNextRoundState(10);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				addTriplet(0, MahjongGame.cellIndex);
				markLastMeldOpen(1);

				clearPendingCalls(0);
				MahjongGame.closedFlag = true;

				this.indicatorCount++;

				hasAnyWait(this.waitMasks[0], this.handCounts[0]);
				MahjongGame.lastAction = 0;

				setNextRoundState(11);
				break;
			}
			break;
		case 16:

			switch (this.stateStep) {
			case 0:
				MahjongGame.messageText = "Kong!";
				showMessage("Menu", "Cancel", "Ok");

				buildSlots();
				resetInput();

				this.stateStep++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.actionState) {
				case KEY_LEFT:
					prevMeld();
					break;
				case KEY_RIGHT:
					nextMeld();
					break;
				case KEY_FIRE:
					this.stateStep++;
					break;
				case KEY_SOFT_RIGHT:
					showMessage("Menu", "Call", "Select");
					setNextRoundState(12);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				autoDiscard();
				clearPendingCalls(0);

				MahjongGame.closedFlag = true;
				this.indicatorCount++;

				hasAnyWait(this.waitMasks[0], this.handCounts[0]);
				MahjongGame.lastAction = 0;

				setNextRoundState(11);
				break;
			}
			break;
		case 17:
			// Player's Reach
			switch (this.stateStep) {
			case 0:
				MahjongGame.editMode = false;
				MahjongGame.cursorIndex = -1;

				if (!isTenpai(this.handCounts[0], MahjongGame.drawnTiles[0])) {
					MahjongGame.messageText = "You can't reach.";
					setNextRoundState(32);
					break;
				}

				MahjongGame.messageText = "Reach!";
				showMessage("Menu", "Cancel", "Ok");

				computeWaits();

				if (MahjongGame.actionsLeft > 0) {
					this.flags[0] |= 0x30;
				} else {
					this.flags[0] |= 0x10;
				}

				// While reachTurns[0] is positive, each entry to state 10 takes 1000 from
				// scores[0].
				this.reachTurns[0] = 2;
				resetInput();

				this.stateStep++;

				System.gc();
			case 1:
				// Reach
				tickTimer();

				switch (MainCanvas.actionState) {
				case KEY_LEFT:
					prevWaitTile();
					break;
				case KEY_RIGHT:
					nextWaitTile();
					break;
				case KEY_FIRE:
					this.stateStep++;
					break;
				case KEY_SOFT_RIGHT:
					showMessage("Menu", "Call", "Select");

					this.reachTurns[0] = 0;
					this.flags[0] -= this.flags[0] & 0xf0; // Clear the Reached status

					setNextRoundState(12);
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				// Sets a discarded tile
				if (MahjongGame.bitOffset == 0x000F) {
					recordDiscard(0, MahjongGame.drawnTiles[0], true);
					MahjongGame.drawnTiles[0] = 0x0FFF;
				} else {
					recordDiscard(0, findTileAt(this.handCounts[0], MahjongGame.bitOffset), false);
					MahjongGame.incrementCount(this.handCounts[0], MahjongGame.drawnTiles[0]);
					MahjongGame.drawnTiles[0] = 0x0FFF;
				}
				MahjongGame.cursorIndex = 0;
				MahjongGame.editMode = true;

				this.stateStep++;
			case 3:
				// Slight pause
				MahjongGame.cursorIndex--;

				if (MainCanvas.pressedActions == KEY_FIRE) {
					MahjongGame.cursorIndex = 0;
				}

				if (MahjongGame.cursorIndex <= 0) {
					MahjongGame.cursorIndex = 0;

					if (MainCanvas.pressedActions == KEY_FIRE) {
						setNextRoundState(20);
					}
				}
				break;
			}
			break;
		case 18:
		case 28:

			switch (this.stateStep) {
			case 0:
				this.stateStep++;

				MahjongGame.isPaused = true;
				MahjongGame.cursorIndex = 30;
			case 1:
				MahjongGame.cursorIndex--;
				if (MahjongGame.cursorIndex < 0) {
					this.stateStep++;
				}
			case 2:

				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					if (this.roundState == 18) {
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

			hasAnyWait(this.waitMasks[0], this.handCounts[0]);
			System.gc();

			MahjongGame.canCall = false;

			if (this.reachTurns[1] > 0) {
				this.scores[1] -= 1000;
				this.reachSticks++;
			}

			if (tryAdvance()) {
				break;
			}

			System.gc();

			if (this.drawsLeft <= 0) {
				setNextRoundState(40);
				break;
			}

			setNextRoundState(21);
			break;
		case 21:

			MahjongGame.canCall = true;

			markMeldCandidates(1, MahjongGame.cellIndex);
			MahjongGame.drawnTiles[1] = 0;
			// drawsLeft drops by one for each opponent draw. States 10 and 20 end the round once
			// it reaches 0.
			this.drawsLeft--;

			setNextRoundState(22);
			break;
		case 22:

			switch (this.stateStep) {
			case 0:
				if (stepMode()) {
					break;
				}

				this.stateStep++;
			case 1:
				System.gc();

				if (MahjongGame.isOver) {
					MahjongGame.dealAnim = 15;
				} else {
					MahjongGame.dealAnim = GraphicsUtil.nextRandom(totalCount(this.handCounts[1]));
				}

				recordDiscard(1, MahjongGame.drawnTiles[1], true);
				MahjongGame.drawnTiles[1] = 0x0FFF;
				MahjongGame.cursorIndex = 0;
				MahjongGame.editMode = true;

				this.stateStep++;
				break;
			case 2:
				MahjongGame.cursorIndex++;
				if (MahjongGame.cursorIndex >= 3) {
					MahjongGame.editMode = false;
					setNextRoundState(10);
				}
				break;
			}
			break;
		case 23:
		case 24:
		case 25:

			switch (this.stateStep) {
			case 0:
				if (this.roundState == 23) {
					MahjongGame.messageText = "Pung!";
				}

				if (this.roundState == 24) {
					MahjongGame.messageText = "Chow!";
				}

				if (this.roundState == 25) {
					MahjongGame.messageText = "Kong!";
				}

				placeLastTile();
				markLastMeldOpen(0);

				clearPendingCalls(1);
				MahjongGame.lastAction = 0;

				System.gc();

				this.stateStep++;
				break;
			case 1:
				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					setNextRoundState(22);
					break;
				}
				break;
			}
			break;
		case 27:

			switch (this.stateStep) {
			case 0:
				MahjongGame.cursorIndex = -1;

				if (this.actionsLeft > 0) {
					this.flags[1] |= 0x30;
				} else {
					this.flags[1] |= 0x10;
				}

				this.reachTurns[1] = 2;

				this.stateStep++;
			case 1:
				MahjongGame.drawnTiles[1] = pickDiscard(this.discardMasks[2]);
				MahjongGame.isOver = false;

				if (MahjongGame.isOver) {
					MahjongGame.dealAnim = 15;
				} else {
					MahjongGame.dealAnim = GraphicsUtil.nextRandom(totalCount(this.handCounts[1]));
				}

				recordDiscard(1, MahjongGame.drawnTiles[1], true);
				MahjongGame.drawnTiles[1] = 0x0FFF;

				MahjongGame.editMode = true;
				MahjongGame.cursorIndex = 0;
				this.stateStep++;
			case 2:
				MahjongGame.cursorIndex--;

				if (MainCanvas.pressedActions == KEY_FIRE) {
					MahjongGame.cursorIndex = 0;
				}

				if (MahjongGame.cursorIndex <= 0) {
					MahjongGame.cursorIndex = 0;

					if (MainCanvas.pressedActions == KEY_FIRE) {
						setNextRoundState(10);
					}
				}
				break;
			}
			break;
		case 30:
		case 31:

			switch (this.stateStep) {
			case 0:
				showMessage("Menu", "Cancel", "Select");

				resetMenuSelection();
				resetInput();

				this.stateStep++;

				System.gc();
			case 1:
				tickTimer();

				switch (MainCanvas.pressedActions) {
				case KEY_UP:
					nextMenuItem();
					break;
				case KEY_DOWN:
					previousMenuItem();
					break;
				case KEY_FIRE:
					this.stateStep++;
					break;
				case KEY_SOFT_RIGHT:
					showMessage("Menu", "Call", "Select");
					if (this.roundState == 30) {
						setNextRoundState(10);
					} else {
						setNextRoundState(12);
					}
					break;
				}
				break;
			case 2:
				showMessage("Menu", "Call", "Select");

				// The selected menu entry as a single action bit
				switch (1 << MahjongGame.menuIndex) {
				case 1:
					if (this.roundState == 30) {
						setNextRoundState(10);
					} else {
						setNextRoundState(12);
					}
					break;
				case 2:
					setNextRoundState(13);
					break;
				case 4:
					setNextRoundState(14);
					break;
				case 8:
					setNextRoundState(15);
					break;
				case 16:
					setNextRoundState(16);
					break;
				case 32:
					setNextRoundState(17);
					break;
				case 64:
					if (scoreDiscard(0, MahjongGame.cellIndex) > 0) {
						setNextRoundState(18);
						break;
					}

					if (MahjongGame.discardState == 2) {
						MahjongGame.messageText = "No Hand";
					} else {
						MahjongGame.messageText = "Already Discarded";
					}
					setNextRoundState(32);
					break;
				case 128:
					if (scoreDiscard(0, MahjongGame.drawnTiles[0]) > 0) {
						setNextRoundState(18);
						break;
					}

					if (MahjongGame.discardState == 2) {
						MahjongGame.messageText = "No Hand";
					} else {
						MahjongGame.messageText = "Already Discarded";
					}
					setNextRoundState(32);
					break;
				}
				break;
			}
			break;
		case 32:

			switch (this.stateStep) {
			case 0:
				this.stateStep++;
			case 1:
				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					if (MahjongGame.canCall) {
						setNextRoundState(12);
					} else {
						setNextRoundState(10);
					}

					System.gc();
					break;
				}
				break;
			}
			break;
		case 40:

			switch (this.stateStep) {
			case 0:

				hasAnyWait(this.waitMasks[0], this.handCounts[0]);

				// Folds the four words into word 0, so waitMasks[0][0] is nonzero when any tile at
				// all is flagged. Words 1 to 3 keep their values.
				for (int i = 1; i < 4; i++) {
					this.waitMasks[0][0] |= this.waitMasks[0][i];
				}

				if (canFinish()) {
					// waitMasks[1][0] is reused as a 0/1 flag for canFinish and read in state 41.
					this.waitMasks[1][0] = 1;
				} else {
					this.waitMasks[1][0] = 0;
				}

				this.stateStep++;
			case 1:
				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					setNextRoundState(41);

					System.gc();
					break;
				}
				break;
			}
			break;
		case 41:

			switch (this.stateStep) {
			case 0:
				if (this.waitMasks[0][0] != 0) {
					MahjongGame.handWonFlag = true;
				}

				if (this.waitMasks[1][0] != 0) {
					MahjongGame.finished = true;
				}

				this.stateStep++;
			case 1:
				switch (MainCanvas.pressedActions) {
				case KEY_FIRE:
					transferScore(this.waitMasks[0][0] != 0, this.waitMasks[1][0] != 0);

					if (MahjongGame.lastTurn < 4) {
						if (isGameLost()) {
							setNextScene(15);
						} else {
							setNextRoundState(0);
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

	private final void setNextRoundState(int state) {
		MahjongGame.nextRoundState = state;
	}

	private final void prepareDiscards(int[] pool) {

		int[] temp = copyArray(pool);
		MahjongGame.cursorIndex = 60;

		for (int i = 0; i < 13; i++) {
			MahjongGame.discardCounts[i] = pickRandomTile(temp);
			decrementCount(temp, MahjongGame.discardCounts[i]);
		}
	}

	final void resetMatch() {

		if (MahjongGame.gameMode == 1) {
			this.scores[0] = 0;
			this.scores[1] = 0;
			this.timeLeft = 900;
		} else {
			this.scores[0] = 30000;
			this.scores[1] = 30000;
		}

		this.reachSticks = 0;
		this.repeatCount = 0;

		MahjongGame.lastTurn = 0;
		MahjongGame.activePlayer = GraphicsUtil.nextRandom(2);
	}

	final void tickTimer() {

		if (MahjongGame.gameMode == 1) {
			this.timeLeft--;

			if (this.timeLeft <= 0) {
				this.timeLeft = 0;
			}
		}
	}

    private static int handTileCount;

    private final void buildScoreLines() {
        infoLineCount = 0;
        String[] limitNames = {"Limit", "Double Limit", "Triple Limit",
                               "Quadruple Limit", "Quintuple Limit"
        };
        // For example, baseScore 8000 with reachSticks 2 and repeatCount 1 gives 8000 + 2000 +
        // 300 = 10300.
        int total = baseScore + reachSticks * 1000 + repeatCount * 300;
        infoLines[infoLineCount++] = "Total Score";
        infoLines[infoLineCount++] = new StringBuffer().append(">").append(total).append("Pts.").toString();
        infoLines[infoLineCount++] = "-";
        // Only this branch lists the yaku and han; the other branch lists a limit name
        // instead, so limitLevel must be 1 to 5 there or limitNames is indexed out of range.
        if (discardState == 4) {
            for (int bit = 0; bit < 24; bit++) {
                if ((bestYakuBits & 1 << bit) != 0) {
                    infoLines[infoLineCount++] = yakuNames[bit];
                    if (1 << bit == 256) {
                        infoLines[infoLineCount++] = new StringBuffer().append(">").append(doraCount).toString();
                    }
                }
            }
            infoLines[infoLineCount++] = "Bonus Tile";
            infoLines[infoLineCount++] = "@";
            infoLines[infoLineCount++] = new StringBuffer().append(">").append(bonusFan).toString();
            if ((flags[winner] & 0x0000000F) == 0) {
                infoLines[infoLineCount++] = "Dealer";
            } else {
                infoLines[infoLineCount++] = "Player";
            }
            infoLines[infoLineCount++] = new StringBuffer().append(">").append(bestHan).append("Han").append(bestFu).append("Mark ").toString();
        } else {
            for (int bit = 0; bit < 12; bit++) {
                if ((yakumanBits & 1 << bit) != 0) {
                    infoLines[infoLineCount++] = yakumanNames[bit];
                }
            }
            if ((flags[winner] & 0x0000000F) == 0) {
                infoLines[infoLineCount++] = "Dealer";
            } else {
                infoLines[infoLineCount++] = "Player";
            }
            infoLines[infoLineCount++] = new StringBuffer().append(">").append(limitNames[limitLevel - 1]).toString();
        }
        infoLines[infoLineCount++] = "-";
        infoLines[infoLineCount++] = "hand-score";
        infoLines[infoLineCount++] = new StringBuffer().append(">").append(baseScore).append("Pts.").toString();
        if (reachSticks > 0) {
            infoLines[infoLineCount++] = new StringBuffer().append("Bone*").append(reachSticks).toString();
            infoLines[infoLineCount++] = new StringBuffer().append(">").append(reachSticks * 1000).append("Pts.").toString();
        }
        if (repeatCount > 0) {
            infoLines[infoLineCount++] = new StringBuffer().append(repeatCount).append("repeat bonus").toString();
            infoLines[infoLineCount++] = new StringBuffer().append(">").append(repeatCount * 300).append("Pts.").toString();
        }
    }

    /**
     * A held extra tile (drawnTiles[0] != 4095) starts the cursor on slot 15, which stands for that
     * tile; otherwise it starts on the first hand tile.
     */
    private final void computePrefixSums() {
        if (drawnTiles[0] != 4095) {
            bitOffset = 15;
        } else {
            bitOffset = 0;
        }
        handTileCount = totalCount(handCounts[0]);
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
        if ((flags[0] & 0x000000F0) != 0) {
            return;
        }
        bitOffset--;
        if (drawnTiles[0] == 4095) {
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
        if (drawnTiles[0] == 4095) {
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
        cursorMask = 0;
        cursorMask |= marks[0] << 0 & 15;
        cursorMask |= marks[1] << 4 & 0xf0;
        cursorMask |= marks[3] << 8 & 0xf00;
        cursorMask |= marks[4] << 12 & 0xf000;
        bitOffset = -1;
        nextValidSlot();
    }

    private final void prevValidSlot() {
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
        int[] slots = new int[3];
        int slotCount = 0;
        incrementCount(counts, drawnTiles[0]);
        int running = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (tile == drawnTiles[0] && getCount(handCounts[0], tile) >= 3) {
                slots[slotCount] = running | 0x80;
                slotCount++;
            }
            running += getCount(handCounts[0], tile);
        }
        for (int g = 0; g < 4; g++) {
            int group = meldSets[0][g] & 0x000FF000;
            int tile;
            if ((tile = meldSets[0][g] & 0x00000FFF) == drawnTiles[0] &&
                group == 16384) {
                slots[slotCount] = g + 1 << 4 | 0x80;
                slotCount++;
            }
        }
        int pos = 0;
        for (int tile = 0; tile < 34; tile++) {
            if (getCount(handCounts[0], tile) >= 4) {
                slots[slotCount] = pos;
                slotCount++;
            }
            pos += getCount(handCounts[0], tile);
        }
        for (int g = 0; g < 4; g++) {
            int group = meldSets[0][g] & 0x000FF000;
            int tile;
            if ((tile = meldSets[0][g] & 0x00000FFF) != 4095 &&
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
        int[] counts = new int[4];
        int running = 0;
        cursorMask = 0;
        for (int tile = 0; tile < 34; tile++) {
            int count;
            if ((count = getCount(handCounts[0], tile)) > 0) {
                int[] trial;
                incrementCount(trial = copyArray(handCounts[0]), drawnTiles[0]);
                decrementCount(trial, tile);
                if (hasAnyWait(counts, trial)) {
                    for (int k = 0; k < count; k++) {
                        cursorMask |= 1 << running + k;
                    }
                }
            }
            running += count;
        }
        if (hasAnyWait(counts, handCounts[0])) {
            cursorMask |= 0x8000;
        }
        for (int bit = 15; bit >= 0; bit--) {
            if ((cursorMask & 1 << bit) != 0) {
                bitOffset = bit;
                return;
            }
        }
    }

    private final void prevWaitTile() {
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
        graphics.translate((MainCanvas.playWidth - 176) / 2,
                           (MainCanvas.playHeight - 180) / 2);
        if (roundState != 0) {
            paintHand(graphics, 1);
            if (roundState == 22) {
                drawEditMarker(graphics);
            }
            paintSlots(graphics, 1, 2, 59, -1);
            paintDiscards(graphics);
            paintSlots(graphics, 0, 2, 102, 1);
            paintHand(graphics, 0);
            drawPanel(graphics);
            drawIcon(graphics);
            drawScoreBar(graphics);
            drawTimer(graphics, timeLeft);
        }
        graphics.setClip(0, 0, MainCanvas.playWidth, MainCanvas.playHeight);
        switch (roundState) {
            case 0:
                drawBoard(graphics);
                break;

            case 10:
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
                if (waitMasks[0][0] != 0) {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 121, 0,
                                             15, images[14].getWidth(), 15);
                } else {
                    GraphicsUtil.drawClipped(graphics, images[14],
                                             (176 - images[14].getWidth()) / 2, 121, 0,
                                             0, images[14].getWidth(), 15);
                }
                if (waitMasks[1][0] != 0) {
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
        MainCanvas.setupViewport(graphics);
    }

    private final void paintHand(Graphics graphics, int hand) {
        if (hand == 0) {
            if (finished) {
                paintTiles(graphics, handCounts[0], 1, 2, 137);
                paintMelds(graphics, handCounts[0], meldSets[0], 2, 135, false);
                paintTileAt(graphics, 0, 1, 162, 137);
                return;
            }
            paintTiles(graphics, handCounts[0], 4, 2, 137);
            paintMelds(graphics, handCounts[0], meldSets[0], 2, 135, false);
            paintTileAt(graphics, 0, 4, 162, 137);
        } else {
            if (handWonFlag) {
                paintTiles(graphics, handCounts[1], 1, 18, 25);
                paintMelds(graphics, handCounts[1], meldSets[1], 18, 27, true);
                paintTileAt(graphics, 1, 1, 3, 25);
            } else {
                paintTiles(graphics, handCounts[1], 3, 18, 25);
                paintMelds(graphics, handCounts[1], meldSets[1], 18, 27, true);
                paintTileAt(graphics, 1, 3, 3, 25);
            }
        }
    }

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
        if (drawnTiles[hand] < 0) {
            return;
        }
        if (drawnTiles[hand] == 4095) {
            return;
        }
        GraphicsUtil.saveClip(graphics);
        drawTile(graphics, x, y, drawnTiles[hand], mode);
        GraphicsUtil.restoreClip(graphics);
    }

    static final void paintMelds(Graphics graphics, int counts[], int melds[], int startX,
                                 int y, boolean reverse) {
        GraphicsUtil.saveClip(graphics);
        int x;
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

                    case 65536:
                    case 81920:
                        drawTile(graphics, x + 24, y, tile, 1);
                        drawTile(graphics, x + 16, y, tile, 1);
                        drawTile(graphics, x + 8, y, tile, 1);
                        drawTile(graphics, x + 0, y, tile, 1);
                        break;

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
                x = x + 36;
            }
        }
        GraphicsUtil.restoreClip(graphics);
    }

    private final void paintSlots(Graphics graphics, int row, int x, int y, int scale) {
        GraphicsUtil.saveClip(graphics);
        int unused = 0;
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
            for (int i = start; i < start + 12 && i < riverCounts[row];
                                i++) {
                int px = x + i % 12 * 12;
                int py = y + i / 12 * 16 * scale;
                if ((riverTiles[row][i] & 0x200000) == 0) {
                    drawTile(graphics, px + 0, py, riverTiles[row][i] & 0xfff, 1);
                } else {
                    drawTile(graphics, px + 0, py, riverTiles[row][i] & 0xfff, 2);
                }
                if ((riverTiles[row][i] & 0x00100000) != 0) {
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
        for (int i = 0; i < 5; i++) {
            drawTile(graphics, 14 + i * 12, 83, 0, 0);
            drawTile(graphics, 14 + i * 12, 78, 0, 0);
        }
        for (int i = 0; i < indicatorCount; i++) {
            drawTile(graphics, 14 + (4 - i) * 12, 78, indicatorTiles[i], 1);
        }
        for (int i = 0; i < 5 - indicatorCount; i++) {
            // The remaining face-down tiles go from column 5 on, two per column alternating y 83
            // and 78. For example, indicatorCount 1 gives four tiles in columns 5, 5, 6 and 6.
            drawTile(graphics, 14 + (i / 2 + 5) * 12, 83 - i % 2 * 5, 0, 0);
        }
        GraphicsUtil.restoreClip(graphics);
    }

    static final void drawTile(Graphics graphics, int x, int y, int tile, int kind) {
        // 4095: nothing to draw
        if (tile == 4095) {
            return;
        }
        switch (kind) {
            case 0:
                GraphicsUtil.drawClipped(graphics, images[1], x, y, 0, 0, 12, 19);
                return;
            case 1:
                GraphicsUtil.drawClipped(graphics, images[1], x, y, 12, 0, 12, 19);
                GraphicsUtil.drawClipped(graphics, images[0], x + 1, y + 1, 10 * tile, 0, 10, 14);
                return;
            case 2:
                GraphicsUtil.drawClipped(graphics, images[1], x, y, 48, 0, 12, 19);
                GraphicsUtil.drawClipped(graphics, images[0], x + 1, y + 1, 10 * tile, 28, 10, 14);
                return;
            case 3:
                GraphicsUtil.drawClipped(graphics, images[1], x, y, 24, 0, 12, 19);
                return;
            case 4:
                GraphicsUtil.drawClipped(graphics, images[1], x, y, 36, 0, 12, 19);
                GraphicsUtil.drawClipped(graphics, images[0], x + 1, y + 3, 10 * tile, 14, 10, 14);
                return;
            default:
                GraphicsUtil.drawClipped(graphics, images[1], x, y, 12 * kind, 0, 12, 19);
        }
    }

    private final void drawCellRect(Graphics graphics, int cell, boolean highlight) {
        int x;
        int y;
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
        drawCellRect(graphics, cursorMask >> (bitOffset + 0) * 4 & 0xf, true);
        drawCellRect(graphics, cursorMask >> (bitOffset + 1) * 4 & 0xf, true);
    }

    final void drawPackedSlots(Graphics graphics) {
        int value = cursorMask >> bitOffset * 8 + 0 & 0xf;
        int count = cursorMask >> bitOffset * 8 + 4 & 7;
        int flag = cursorMask >> bitOffset * 8 + 7 & 1;
        graphics.setColor(255);
        if (count != 0) {
            int base = totalCount(handCounts[0]);
            count--;
            if (flag == 0) {
                // Group n covers the three cells starting at base + (n-1)*3, after the cells
                // counted in handCounts[0]. With base 7 and n 2 that is cells 10, 11 and 12,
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
        int top = (playHeight - (fontHeight + 10)) / 2;
        int textWidth = font.stringWidth(label);
        graphics.setColor(0);
        graphics.fillRoundRect((playWidth - (textWidth + 10)) / 2, top, textWidth + 11, fontHeight + 11, 10, 10);
        graphics.setColor(16777215);
        graphics.fillRoundRect((playWidth - (textWidth + 10)) / 2 + 1, top + 1, textWidth + 11 - 2, fontHeight + 11 - 2, 8, 8);
        int centerX = (playWidth - 10) / 2;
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
        do {
            x -= 6;
            graphics.setClip(x, y, 6, 6);
            graphics.drawImage(images[imageIndex], x - value % 10 * 6, y, 20);
        } while ((value /= 10) != 0);
        if (negative != 0) {
            x -= 6;
            graphics.setClip(x, y, 6, 6);
            graphics.drawImage(images[imageIndex], x - 66, y, 20);
        }
        graphics.setClip(0, 0, playWidth, playHeight);
    }

    private final void drawPanel(Graphics graphics) {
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
        GraphicsUtil.saveClip(graphics);
        graphics.setClip(103, 81, 20, 6);
        graphics.drawImage(images[7], 103, 81, 20);
        graphics.setClip(103, 91, 20, 6);
        graphics.drawImage(images[7], 103, 85, 20);
        GraphicsUtil.restoreClip(graphics);
        graphics.setColor(16777215);
        drawNumber(graphics, drawsLeft, 42, 13);
        drawNumber(graphics, repeatCount, 147, 81);
        drawNumber(graphics, reachSticks, 147, 91);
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
        GraphicsUtil.saveClip(graphics);
        graphics.setClip(4, 160, images[6].getWidth(), 15);
        graphics.drawImage(images[6], 4, 160 - (top * 60 + left * 30 + middle * 15), 20);
        // images[13] is also 15 px rows, picked by opponent.
        GraphicsUtil.drawClipped(graphics, images[13], 157 - images[13].getWidth(), 1, 0, opponent * 15, images[13].getWidth(), 15);
        GraphicsUtil.restoreClip(graphics);
    }

    final void drawMenu(Graphics graphics) {
        int count = 0;
        int width = 0;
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
        // If visible reaches total there is nothing to scroll and the thumb would fill the track,
        // so only the track is drawn.
        if ((thumb = trackHeight * visible / total) >= trackHeight) {
            return;
        }
        if (thumb < 6) {
            thumb = 6;
        }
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
        frameDone = false;
        GraphicsUtil.saveClip(graphics);
        if (cursorIndex == 15) {
            for (int k = 0; k < 7; k++) {
                drawTile(graphics, 14 + k * 12, 83, 0, 0);
                drawTile(graphics, 14 + k * 12, 78, 0, 0);
            }
        } else if (cursorIndex < 15) {
            paintHand(graphics, 1);
            paintHand(graphics, 0);
            for (int k = 0; k < 7; k++) {
                drawTile(graphics, 14 + k * 12, 83, 0, 0);
                drawTile(graphics, 14 + k * 12, 78, 0, 0);
            }
            graphics.setColor(3368448);
            graphics.fillRect(18, 25, 12 * (cursorIndex - 2), 19);
            graphics.fillRect(2 + 12 * (15 - cursorIndex), 137, 156, 19);
        } else {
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
        GraphicsUtil.restoreClip(graphics);
    }

    private final void drawBackground(Graphics graphics) {
        graphics.setColor(3342438);
        graphics.fillRect(0, 0, playWidth, playHeight);
        graphics.setColor(0);
        graphics.drawLine(0, (playHeight - 132) / 2 - 1, playWidth, (playHeight - 132) / 2 - 1);
        graphics.drawLine(0, (playHeight - 132) / 2 + 132, playWidth, (playHeight - 132) / 2 + 132);
        graphics.setColor(3368448);
        graphics.fillRect(0, (playHeight - 132) / 2, playWidth, 132);
    }

    private final void drawBurst(Graphics graphics, int offsetY, boolean showFront) {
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
                int px = GraphicsUtil.nextRandom(176);
                int py = GraphicsUtil.nextRandom(360) - 90;
                graphics.drawLine(px, py, px, py + (GraphicsUtil.nextRandom(90) + 90));
            }
            graphics.drawImage(image, 88, (180 - image.getHeight()) / 2 + offsetY * (180 * (cursorIndex - 10) / 20), 17);
        } else {
            graphics.drawImage(image, 88, (180 - image.getHeight()) / 2, 17);
        }
    }

    private final void drawIcon(Graphics graphics) {
        Image image;
        switch (opponent) {
            case 0:
                image = images[10];
                break;
            case 1:
                image = images[11];
                break;
            default:
                // Any opponent other than 0 or 1 uses images[12].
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
                    GraphicsUtil.saveClip(graphics);
                    int x = right - 20;
                    // When flags[winner] has a nonzero high nibble, each entry k also draws
                    // indicatorTiles[k+5] just to its left, so the two rows sit 5 apart in the
                    // array.
                    int hasTwo = (flags[winner] & 0xf0) != 0 ? 1 : 0;
                    for (int k = 0; k < indicatorCount; k++) {
                        x -= 12;
                        drawTile(graphics, x, y, normalizeTileIndex(indicatorTiles[k]), 1);
                        if (hasTwo != 0) {
                            x -= 12;
                            drawTile(graphics, x, y, normalizeTileIndex(indicatorTiles[k + 5]), 1);
                        }
                    }
                    GraphicsUtil.restoreClip(graphics);
                    return;
                }
            default:
                {
                    graphics.drawString(text, left, y, 20);
                    return;
                }
        }
    }
}
