import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Scene handling for the title, menus, options, help and result screens.
final class MahjongGame extends MainCanvas {
    /**
     * The key values are single bits, so several can be OR'd into one mask. The scene code tests
     * masks built from these same values.
     */
    static int KEY_LEFT = 1;

    static int KEY_RIGHT = 2;

    static int KEY_UP = 4;

    static int KEY_DOWN = 8;

    static int KEY_FIRE = 16;

    static int KEY_SOFT_LEFT = 32;

    static int KEY_SOFT_RIGHT = 64;

	static final String[] confirmMessages;

	static final String[] labels;

	static final String[] percentLabels;

    static OptionSelector cmdBack;

    static OptionSelector cmdResume;

    static OptionSelector backgroundSprite;

    static OptionSelector cmdRetry;

    static OptionSelector cmdNext;

    static OptionSelector cmdRecords;

    static OptionSelector cmdOptions;

    static OptionSelector cmdNone;

    static OptionSelector cmdHelp;

    static OptionSelector cmdStart;

    static OptionSelector backSheet;

    static OptionSelector bannerSheet;

    static OptionSelector drawBanner;

    static OptionSelector buttonSheet;

    static OptionSelector lengthSetting;

    static OptionSelector colorSetting;

    static OptionSelector cmdSave;

    static OptionSelector cmdHelpAlt;

    static OptionSelector cmdQuit;

    static OptionSelector backBanner;

	static final String[] gameModeNames;

	static final String[] opponentNames;

	static final String[] levelNames;

	static final String[] tileGraphicNames;

	static final String[] tuneNames;

    static OptionSelector menuGameModes;

    static OptionSelector confirmSheet;

    static OptionSelector delaySetting;

    static OptionSelector cmdEnterRecord;

    static OptionSelector menuBanner;

    static OptionSelector autoSetting;

    static OptionSelector[] mainMenuItems;

    static OptionSelector[] optionsMenuItems;

    static OptionSelector[] banners;

    static OptionSelector[] settingsMenuItems;

    static OptionSelector[] itemSlots;

    static String soundName;

    static int maxStepCount;

    static String[] lines;

    static ScrollTextView board;

    static boolean overlayDirty;

    static boolean hasFocus;

    static int lastResult;

	static final String[] hintLines;

    static String[][] displayModeNames;

	static final String[] soundFileNames;

    static Player[] players;

    static boolean skipNextRepaint;

    static int savedSound;

    static int currentTrack;

    static boolean isPaused;

	static final int[] rowMasks;

	static final int[] rowMasks2;

	static final int[] pointTable;

	static final int[] honorMask;

	static final short[][][] scoreTable;

    private static int[] dropChances;

    private static int lastTurn;

    private static int activePlayer;

    private static int gameMode;

    int menuIndex2;
    private static int animFrame;

    private static int phase3;

    private static final String[] heroNames;

    private static int cursorRow;

    private static int chiCount;

    private static int phase2;

    private static boolean editMode;

    private static int dealAnim;

    private static String messageText;

    private static int[] discardCounts;

    private static int cursorIndex;

    private static final String[] imageNames;

    private static Image[] images;

    private static boolean finished;

    private static boolean handWonFlag;

    private static String[] infoLines;

    private static int handCount;

    private static int scrollOffset;

    private static int[] counts;

    private static int[] bestScores;

    private static int phase;

    private static int bitOffset;

    private static int cursorMask;

    private static int cursorLimit;

    private static int[] prefixSums;

    private static boolean cursorToggle;

    private static int[] candidateTiles;

    private static int[][] candidateGrid;

    private static int[] chosenValue;

    private static int[][] handFlags;

    private static int[][] locks;

    private static int[] doraCounts;

    private static int[][] flagSlots;

    private static int[][] concealedCounts;

    private static int[] bonusCount3;

    private static int[] scores;

    private static int[] flags;

    private static int packedStatus;

    private static int[] discardTiles;

    private static int bonusCount2;

    private static int coinsValue;

    private static int repeatCount;

    private static int cellIndex;

    private static int actionsLeft;

    private static int turnState;

    private static boolean closedFlag;

    private static boolean canCall;

    private static int lastAction;

	private static final String[] callNames;

    private static int menuIndex;

    private static int discardState;

    private static int roundCount;

    private static int limitLevel;

    private static int baseScore;

    private static int bonusFan;

    private static int doraCount;

    private static int bestCount;

    private static int bestTile;

    private static int handBits2;

    private static int activeMeld;

    private static int currentTile;

    private static int currentPairs;

    private static int bonusCount;

    private static int currentWaitTile;

	private static final String[] yakuNames;

	private static final String[] yakumanNames;

    private static int[] scoreBuf1;

    private static int[] scoreBuf2;

    private static int[] thresholds;

    private static boolean firstRun;

    private static int frameCount;

    private static int cursorBlink;

    private static int[] pending;

    private static int pendingCount;

    private static int lastMove;

	private static int excludeTile;

    private static int[][] cellMasks;

    private static int pauseTimer;

    private static boolean isOver;

    private static int animStep;

    private static int[] candidates;

	private static int mode;

	private static int level;

    static {
        final int[] keyCodes = { KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, KEY_FIRE, KEY_SOFT_LEFT, KEY_SOFT_RIGHT };
        final int[] keyMasks = { 4100, 8448, 16400, 32832, 589856, 131074, 262152 };
        confirmMessages = new String[]{"Exit application?", "Reset all records?", "Default settings?",
                "Current record<br>will be lost.<br>Proceed?", "Give up?"};
        labels = new String[]{"Off", "On"};
        percentLabels = new String[]{"20%", "40%", "60%", "80%", "100%"};
        cmdBack = new OptionSelector("Start Game");
        cmdResume = new OptionSelector("Continue");
        backgroundSprite = new OptionSelector("Retry");
        cmdRetry = new OptionSelector("Give up");
        cmdNext = new OptionSelector("Options");
        cmdRecords = new OptionSelector("Records");
        cmdOptions = new OptionSelector("Help");
        cmdNone = new OptionSelector("About");
        cmdHelp = new OptionSelector("Title");
        cmdStart = new OptionSelector("Exit");
        backSheet = new OptionSelector("Sound", labels);
        bannerSheet = new OptionSelector("Volume", percentLabels);
        drawBanner = new OptionSelector("B.G.M.", percentLabels);
        buttonSheet = new OptionSelector("S.E.", percentLabels);
        lengthSetting = new OptionSelector("Vibration", labels);
        colorSetting = new OptionSelector("Backlight", labels);
        cmdSave = new OptionSelector("Key Config");
        cmdHelpAlt = new OptionSelector("Default Settings");
        cmdQuit = new OptionSelector("Reset Game");
        backBanner = new OptionSelector("\u30a2\u30d0\u30bf\u30fc\u8a2d\u5b9a");
        gameModeNames = new String[]{"Two Round", "Time-Limit"};
        opponentNames = new String[]{"Zhang Fei", "Guan Yu", "Zhuge Liang"};
        levelNames = new String[]{"Weakest", "Weaker", "Average", "Stronger", "Strongest"};
        tileGraphicNames = new String[]{"Simple", "Luxury"};
        tuneNames = new String[]{"Court dance", "Great river"};
        menuGameModes = new OptionSelector("Game Modes", gameModeNames);
        confirmSheet = new OptionSelector("Opponent", opponentNames);
        delaySetting = new OptionSelector("Level", levelNames);
        cmdEnterRecord = new OptionSelector("Start Game");
        menuBanner = new OptionSelector("Tile Graphic", tileGraphicNames);
        autoSetting = new OptionSelector("Tune", tuneNames);
        mainMenuItems = new OptionSelector[]{cmdBack, cmdNext, cmdRecords, cmdOptions, cmdStart};
        optionsMenuItems = new OptionSelector[]{backSheet, bannerSheet, cmdHelpAlt, cmdQuit};
        banners = new OptionSelector[]{cmdResume, cmdNext, cmdOptions, cmdHelp, cmdStart};
        settingsMenuItems = new OptionSelector[]{backSheet, bannerSheet, cmdHelpAlt};
        itemSlots = new OptionSelector[]{menuGameModes, confirmSheet, delaySetting, cmdEnterRecord};
        maxStepCount = 20;
        hintLines = new String[]{"Select", "", "Back"};
        final String[] handNames = {"hand_1", "hand_2", "hand_3", "hand_6", "hand_y"};
        // There are two rows, chosen by frameIndex when the help view is built.
        displayModeNames = new String[][]{{"3650"}, {"default"}};
        soundFileNames = new String[]{"LoadingSound_SPMIDI", "BGM_Openning_SPMIDI", "BGM_Menu_SPMIDI", "BGM_Play02_SPMIDI",
                "SE_Agari_SPMIDI", "SE_Com_Agari_SPMIDI", "BGM_Result_SPMIDI"};
        // There is one player slot for each entry in soundFileNames (7).
        players = new Player[7];
        currentTrack = -1;
        isPaused = false;
        rowMasks = new int[]{0, 0, 0, 2096640};
        rowMasks2 = new int[]{0, 0, 0, 511};
        pointTable = new int[]{16777208, 16777208, 16777208, 0};
        honorMask = new int[]{117440519, 117440519, 117440519, 2097151};
        // This table has 13 entries, each a pair of 13-value rows.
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
        // There are five entries, as many as levelNames.
        dropChances = new int[]{80, 65, 50, 35, 20};
        final String[] levelLabels = {"Weakest", "Weaker", "Average", "Stronger", "Strongest"};
        animFrame = 2;
        phase3 = 1;
        heroNames = new String[]{"Zhang Fei", "Guan Yu", "Zhuge Liang"};
        phase2 = 0;
        discardCounts = new int[13];
        cursorIndex = 0;
        imageNames = new String[]{"AllHai", "HaiBack2", "BG_upWin01", "BG_upWin02", "font_number", "font_number2", "kaze",
                "TenBou", "doragon_effect", "tiger_effect", "cf01", "cf02", "cf03", "name_font", "call_font",
                "CallButton", "pecoreana", "Title", "match_end_take01", "match_end_take02"};
        images = new Image[21];
        finished = false;
        handWonFlag = false;
        // There are 24 + 12 tally slots, filled by the scene 18 setup in resetScene.
        counts = new int[36];
        // There is one best score per entry in gameModeNames.
        bestScores = new int[2];
        prefixSums = new int[5];
        candidateTiles = new int[6];
        candidateGrid = new int[3][4];
        chosenValue = new int[2];
        handFlags = new int[2][4];
        locks = new int[2][24];
        doraCounts = new int[2];
        flagSlots = new int[2][4];
        concealedCounts = new int[2][4];
        bonusCount3 = new int[2];
        scores = new int[2];
        flags = new int[2];
        discardTiles = new int[10];
        repeatCount = 0;
        cellIndex = 0;
        callNames = new String[]{"Cancel", "Pung", "Chow", "Kong", "Kong", "Reach", "Mahjong", "Mahjong"};
        yakuNames = new String[]{"Reach", "1 Shot", "Draw", "No-Value", "Sister", "Inside", "Seabed", "Aft-Kong", "Honor",
                "W-Reach", "Sevens", "Terminal", "3-Suits", "Straight", "Triplets", "Same-3", "Ends", "3-Closed",
                "3-Quads", "Dragons", "Sisters", "1-Suit", "1&9", "Flush"};
        yakumanNames = new String[]{"Heavenly", "Earthly", "Honors", "Green", "4-Closed", "4-Quads", "4-Winds", "Winds",
                "3-Dragon", "Gate", "Pure 1&9", "Orphans"};
        scoreBuf1 = new int[6];
        scoreBuf2 = new int[6];
        thresholds = new int[3];
        pending = new int[4];
        cellMasks = new int[3][4];
        candidates = new int[5];
    }

    MahjongGame(MIDlet m) {
        super(m);
        skipNextRepaint = false;
    }

    /**
     * skipNextRepaint skips the pauseGame call for one resume only and is cleared here. The Sound
     * setting taken in pauseScene is put back either way.
     */
    public final void resumeScene() {
        if (skipNextRepaint == false)
            pauseGame();
        backSheet.setIndex(savedSound);
        skipNextRepaint = false;
        currentTrack = -1;
    }

    public final void pauseScene() {
        // The Sound setting is saved before it is forced to 0 ("Off"). Swapping these two lines
        // would store Off and lose the player's choice.
        stopPlayer();
        savedSound = backSheet.getIndex();
        backSheet.setIndex(0);
        // -1 is not an index into players, so it marks that no track is current.
        currentTrack = -1;
    }

    final void initGame() throws Exception {
        // The loading bar counts 23 steps: 20 images, the copyright image and two for the help data.
        sceneHeight = 23;
        sceneX = 0;
        sceneVisible = true;
        GraphicsUtil.setBounds(0, 0, playWidth, playHeight);
        loadRecord();
        repaint();
        serviceRepaints();

        // A repaint is forced after each blocking image load so that the loading bar moves one
        // step per image.
        for (int i = 0; i < imageNames.length; ++i) {
            images[i] = Image.createImage(new StringBuffer().append('/').append(imageNames[i]).append(".png").toString());
            ++sceneX;
            repaint();
            serviceRepaints();
        }

        images[imageNames.length] = Image.createImage("/copyright.png");
        ++sceneX;
        repaint();
        serviceRepaints();
        System.gc();

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        final byte[] helpBytes = readResource("/help.bxm");
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(helpBytes);
        final DataInputStream dataStream = new DataInputStream(byteStream);
        final XmlNode helpNode = new XmlNode(dataStream);
        ++sceneX;
        repaint();
        serviceRepaints();
        board = new ScrollTextView(helpNode, font, playWidth, playHeight);
        // frameIndex picks a row of displayModeNames, so it must be 0 or 1.
        board.setHiddenClasses(displayModeNames[frameIndex]);

        ++sceneX;
        repaint();
        serviceRepaints();
        Object o = null;
        System.gc();

        try {
            Thread.sleep(100);
        } catch (Exception e) { }

		// Track 0 is started only when resumeFlag is false.
		if (!resumeFlag)
			playTrack(0, 1);

        try {
            Thread.sleep(1500);
        } catch (Exception e) { }
        o = null;
        System.gc();
    }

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
                soundName = "Studio Kappa ThreeKingdoms Mahjong";
                break;
            case 2:
                restoreDefaultMasks();
                showMessage("Select", "Back");
                ItemList.setItems(optionsMenuItems, 0, 0);
                soundName = "Options";
                break;
            case 9:
                restoreDefaultMasks();
                resetRound();
                break;
            case 11:
                restoreDefaultMasks();
                showMessage("Select", "Back", "Select");
                ItemList.setItems(banners, 0, 0);
                soundName = "Studio Kappa ThreeKingdoms Mahjong";
                break;
            case 12:
                restoreDefaultMasks();
                showMessage("Select", "Back", "Select");
                ItemList.setItems(settingsMenuItems, 0, 0);
                soundName = "Options";
                break;
            case 17:
                restoreDefaultMasks();
                break;
            case 3:
                showMessage("", "Back");
                restoreDefaultMasks();
                phase = 0;
                break;
            case 4:
                restoreDefaultMasks();
                showMessage("");
                // The flags are flipped and a repaint is forced so the screen is drawn before the
                // reload, which may take a while. The flags are then restored.
                hasFocus = true;
                busy = false;
                repaint();
                serviceRepaints();
                board.reload();
                busy = true;
                hasFocus = false;
                restoreDefaultMasks();
                // This shows hintLines[1] and hintLines[2], which are an empty label and "Back".
                showMessage(hintLines[1], hintLines[2]);
                break;
            case 5:
                restoreDefaultMasks();
                break;
            case 6:
                restoreDefaultMasks();
                showMessage("Select", "Back");
                ItemList.setItems(itemSlots, 0, 0);
                soundName = "Match Settings";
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
                // The best score is replaced and saved only when it is strictly beaten, so ties
                // cause no write.
                if (bestScores[gameMode] < scores[0]) {
                    bestScores[gameMode] = scores[0];
                    saveRecord();
                }
                break;
            case 18:
            case 19:
                restoreDefaultMasks();
                // Scene 18 records activeMeld in chosenValue[0] and scene 19 records it in
                // chosenValue[1]. The two scenes otherwise share this setup.
                if (sceneId == 18) {
                    chosenValue[0] = activeMeld;
                } else {
                    chosenValue[1] = activeMeld;
                }

                // This is a fresh 50-line buffer for buildScoreLines. updateScene drops it to null
                // once the result has been confirmed.
                infoLines = new String[50];
                buildScoreLines();
                if (sceneId == 18) {
                    if (discardState == 4) {

                        // Scene 18 only adds to the tallies. When discardState is 4, bits 0-23 of
                        // bestTile feed counts[0..23]. Otherwise bits 0-11 of handBits2 feed
                        // counts[24..35], which is why counts has 36 slots.
                        for (int i = 0; i < 24; ++i)
                            if ((bestTile & 1 << i) != 0)
                                counts[i]++;
                    } else {
                        for (int i = 0; i < 12; ++i)
                            if ((handBits2 & 1 << i) != 0)
                                counts[i + 24]++;
                    }
                }
                // The flags are set before saveRecord so that the saved record includes them.
                handWonFlag = true;
                finished = true;
                saveRecord();
                showMessage("Next");
                scrollOffset = 0;
                break;
        }
    }



    final void handleMenuKey() throws Exception {
        // This toggles Sound between index 0 ("Off") and index 1 ("On"). Music stops only when it
        // is turned off, and the change is saved straight away.
        if (backSheet.getIndex() == 1) {
            backSheet.setIndex(0);
            stopPlayer();
        } else
            backSheet.setIndex(1);
        saveRecord();
        resetInput();
    }






    public final void updateScene() throws Exception {
        updateMusic();
        switch (sceneId) {
            case 5:
                break;
            case 3:
                // 0x70 is KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT (16 + 32 + 64), so any of
                // those three leaves this scene for the main menu.
                if ((pressedActions & 0x70) != 0) {
                    setNextScene(1);
                }

                // phase is held within 0 to 31 inclusive.
                if ((actionState & 1) != 0) {
                    --phase;
                    if (phase <= 0)
                        phase = 0;
                }
                if ((actionState & 2) != 0) {
                    ++phase;
                    if (phase >= 31) {
                        phase = 31;
                        break;
                    }
                }
                break;
            case 0:
                // The right soft key (0x40) is tested before the any-key test. Otherwise it would
                // start the game instead of asking to exit.
                if ((pressedActions & 0x40) != 0) {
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
                handleKeys();
                break;
            case 4:
                // Bit 0 of the result marks the overlay for redrawing. Bit 1 refreshes the soft
                // key labels from the view's current fields.
                lastResult = board.handleKeys(actionState, pressedActions);
                if ((lastResult & 1) != 0) {
                    overlayDirty = true;
                }

                if ((lastResult & 2) != 0) {
                    showMessage(hintLines[board.focusArea], hintLines[board.scrollUnit]);
                }
                // Bit 30 (1073741824) of the result from board.handleKeys leaves help for
                // whichever scene opened it.
                if ((lastResult & 1073741824) != 0) {
                    setNextScene(prevSceneId);
                    break;
                }
                break;
            case 9:
                // Scene 9 lasts a single update: it resets the state and moves straight to scene
                // 10.
                setNextState2(0);
                setNextScene(10);
                break;
            case 10:
                // This is an exact match, so only the left soft key pressed alone opens scene 11.
                // Any other combination goes on to runState.
                if (pressedActions == 32)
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
                // 0x30 is KEY_FIRE | KEY_SOFT_LEFT. Either of them returns to the title scene.
                if ((pressedActions & 0x30) != 0)
                    setNextScene(0);
                break;
            case 13:
                break;
            case 18:
            case 19:
                // This switch matches whole actionState values, so two directions held together
                // match no case and nothing scrolls.
                switch (actionState) {
                    case 1:
                        --scrollOffset;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                        break;
                    case 2:
                        ++scrollOffset;
                        // The upper clamp can go negative when handCount is below 6, so the lower
                        // clamp must come after it. For example, with handCount 4, an offset of 1
                        // is first set to -2 and then back to 0.
                        if (scrollOffset >= handCount - 6)
                            scrollOffset = handCount - 6;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                        break;
                    // Fire or the left soft key settles the score. Play continues only while
                    // lastTurn is below 4 and the game is not lost; every other path ends on scene
                    // 15.
                    case 16:
                    case 32:
                        settleScore();
                        infoLines = null;
                        if (lastTurn < 4)
                            if (isGameLost())
                                setNextScene(15);
                            else {
                                setNextState2(0);
                                setNextScene(10);
                            }
                        else
                            setNextScene(15);
                        break;
                }

                break;
        }
    }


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
                // The soft key labels follow cursorRow. Rows 13-17 show Cancel/Ok, rows 30-31 show
                // Cancel/Select, and every other row shows Call/Select.
                switch (cursorRow) {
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
}
