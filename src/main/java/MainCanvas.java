/*
 * A full-screen game canvas whose run loop drives a state machine of title, main scene, choice
 * box, dialog, pause and error screens. Each tick, updateFrame pulls one queued key and applies
 * any state or scene change queued through setNextState and setNextScene. It then dispatches on
 * state, while paint draws the matching screen and a bottom status bar of message text. Key events
 * become bit masks, which pollKey turns into action bits through key tables that can be swapped
 * and stacked. Scene behavior goes through hook methods with empty bodies here, which the loop,
 * overlays and record code call at fixed points. The class also keeps one saved record in a record
 * store and plays audio through a single shared Player.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field is static, so all instances share one game state, key queue, message stack
 * and Player; the constructor even writes midlet and the key tables through this.
 */
class MainCanvas extends FullCanvas implements Runnable {
    static MIDlet midlet;
    /**
     * Face 0 and style 0 are the system face and plain style; fontHeight and statusBarHeight are
     * derived from this font when the class loads, so changing it changes the status bar height.
     */
    static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    static int fontHeight = font.getHeight();
    static int playWidth;
    static int playHeight;
    static int screenWidth;
    static int screenHeight;
    /**
     * frameCounter, stateTimer and paintCounter are only ever incremented with a 0x7fffffff mask
     * or reset to 0, so they wrap to 0 instead of going negative.
     */
    static int frameCounter = 0;
    static int prevSceneId = 0;
    static int sceneId = 0;
    /**
     * Starts at 0 rather than -1, so scene 0 counts as pending until applyNextScene first consumes
     * it; -1 means no scene change is queued.
     */
    static int nextScene = 0;
    /**
     * applyNextScene resets this to 0, so it counts frames since the current scene began.
     */
    static int stateTimer = 0;
    static int paintCounter = 0;
    /**
     * pressedActions holds the actions of the key pulled from the queue this frame; actionState
     * also includes keys still held once the repeat delay in pollKey has passed.
     */
    static int pressedActions;
    static int actionState;
    private static final int STATE_TITLE = 0;
    private static final int STATE_CHOICE = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_DIALOG = 4;
    /**
     * Any value works as long as it is not negative, because nextState uses -1 to mean that no
     * change is queued.
     */
    private static final int STATE_MAIN = 65535; // 0xffff
    static int colorBackground = 0xffffff;
    static int colorText = 0x000000;
    static int colorBorder = 0x000000;
    static int colorWhite = 0xffffff;
    static int colorPauseLine = 0x000000;
    static int colorLine = 0x000000;
    static int colorGrid = 0x000000;
    static String frameMessage;
    static boolean menuKeyPressed;
    /**
     * At 3 or above, paintMessage also draws msgLine3 centered in the status bar.
     */
    static int statusLevel = 3;
    /**
     * One pixel taller than the font; paintMessage draws text at screenHeight - fontHeight, which
     * leaves that pixel above the text.
     */
    static int statusBarHeight = fontHeight + 1;
    public static int frameIndex;
    static long lastFrameTime;
    static long frameDelta;
    /**
     * Set by hideNotify and cleared by showNotify; while it is true the run loop only sleeps in
     * 100 ms steps.
     */
    static boolean paused = false;
    /**
     * Set by showNotify, so the next main-state frame calls onSceneEnd; the run loop clears it
     * after every frame.
     */
    static boolean needsRedraw;
    /**
     * Tells painters to redraw everything. It is set on each state or scene change, on errors and
     * in showNotify, and cleared after each successful paint.
     */
    static boolean repaintAll;
    /**
     * busy is set while updateFrame runs and painting while paint runs; paint returns without
     * drawing while either is set.
     */
    static boolean busy;
    static boolean painting;
    static int prevState;
    static int state = STATE_TITLE;
    /**
     * applyNextState consumes a queued value at the start of the next updateFrame.
     */
    static int nextState = -1;
    static boolean running;
    LoadingBar loadingBar;
    /**
     * Chooses the pace in run: 100 ms frames when true, 50 ms when false. run sets it back to true
     * after every frame.
     */
    static boolean frameDone;
    /**
     * Ring buffer of key masks. The size must stay a power of two for the & KEY_QUEUE_MASK wrap,
     * and KEY_QUEUE_LIMIT caps the queue at 30 entries.
     */
    private static final int KEY_QUEUE_SIZE = 32;
    private static final int KEY_QUEUE_MASK = KEY_QUEUE_SIZE - 1;
    private static final int KEY_QUEUE_LIMIT = KEY_QUEUE_SIZE - 2;
    static int[] keyQueue = new int[KEY_QUEUE_SIZE];
    static int queueHead = 0;
    static int queueTail = 0;
    /**
     * keyState with any key pulled from the queue in the last KEY_HISTORY_LEN frames removed;
     * pollKey recomputes it.
     */
    static int heldMask;
    private static final int KEY_HISTORY_LEN = 5;
    static int[] keyHistory = new int[KEY_HISTORY_LEN]; // previous unprocessed keys
    static int[] releaseHistory = new int[KEY_HISTORY_LEN];
    /**
     * Raw mapKeyCode bits of keys currently down, set by keyPressed and cleared by keyReleased or
     * resetInput.
     */
    static int keyState;
    static int rawKey;
    static int combinedKeys;
    /**
     * Action bits reported in pressedActions and actionState; the handlers compare against these,
     * not against raw key masks.
     */
    static final int KEY_UP = 0x1;
    static final int KEY_DOWN = 0x2;
    static final int KEY_LEFT = 0x4;
    static final int KEY_RIGHT = 0x8;
    static final int KEY_FIRE = 0x10;
    static final int KEY_SOFT_LEFT = 0x20;
    static final int KEY_SOFT_RIGHT = 0x40;
    /**
     * mapKeyCode gives this mask for '*'. pollKey strips it and raises menuKeyPressed instead of
     * mapping it to an action.
     */
    private static final int KEY_ACTION_ASTERISK = 0x400;
    private static final int KEY_ACTION_SELECT = 0x10000;
    static int[] defaultKeyActions = new int[]{KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE, KEY_SOFT_LEFT, KEY_SOFT_RIGHT};
    /**
     * Parallel to defaultKeyActions: entry i lists the raw key bits that trigger action i. 8448 =
     * 8192 | 256 is game DOWN or '8', 16400 = 16384 | 16 is LEFT or '4', 32832 = 32768 | 64 is
     * RIGHT or '6', and 589856 = 524288 | 65536 | 32 is FIRE, key codes -5 and -10, or '5'.
     */
    static int[] altKeyActions = new int[]{4100, 8448, 16400, 32832, 589856, 131072, 262144};
    /**
     * pushKeyMasks refuses once stackDepth + 1 would reach this, so at most four table pairs are
     * saved.
     */
    static int maxStackDepth = 5;
    static int stackDepth = 0;
    static int[] activeKeyActions;
    static int[] activeKeyMasks;
    static int[][] savedKeyActions = new int[maxStackDepth][];
    static int[][] savedKeyMasks = new int[maxStackDepth][];
    static String msgLine1 = "";
    static String msgLine2 = "";
    static String msgLine3 = "";
    static String msgLine4 = "";
    /**
     * One array per status-bar line, indexed by msgStackSize, for pushMessage and popMessage.
     */
    static String[] msgStack1 = new String[5];
    static String[] msgStack2 = new String[5];
    static String[] msgStack3 = new String[5];
    static String[] msgStack4 = new String[5];
    static int msgStackSize = 0;
    static boolean msgPending = false;
    static String errorText;
    static String errorContext;
    static int loadingSteps;
    static int loadingStep;
    static boolean loadingShown = false;
    /**
     * Set when the canvas is hidden during the title state; startGame then calls gotoScene(0), so
     * play opens on the pause screen.
     */
    static boolean resumeFlag = false;
    static int choiceSelected;
    static String[] choiceItems;
    /**
     * Tells handleResume to set up the pause overlay on its first frame; pauseGame and gotoScene
     * raise it together with the state change.
     */
    static boolean pendingPause = false;
    static Player player;
    /**
     * setPlayer passes 0 as -1, which makes the Player loop until stopped; setLoopCount stores
     * negative counts as 0.
     */
    static int loopCount = 1;
    /**
     * Level from 0 to 100, clamped by setVolume and applied to each new player in setPlayer.
     */
    static int volume = 100;
    static VolumeControl volumeControl;

    /**
     * Installs the default key tables; screen sizes and the loading bar come later in run, once
     * the canvas is shown.
     */
    MainCanvas(MIDlet midlet) {
        this.midlet = midlet;
        Display.getDisplay(midlet);
        this.activeKeyActions = defaultKeyActions;
        this.activeKeyMasks = altKeyActions;
        frameIndex = 0;
    }

    /**
     * Game loop: update, then a synchronous paint, then a sleep to hold the frame rate. When
     * running is cleared, the loop ends, the Player is stopped and the MIDlet is destroyed.
     */
    public final void run() {
        // Must be shown to get the size, and sleep until that happens.
        while (!isShown()) {
            try {
                Thread.sleep(100L);
            } catch (Exception error) {
            }
        }

        // Per-run state is reset once the size is known. The play area is the full width and the
        // height less statusBarHeight, so a 128x128 screen with fontHeight 12 gives 128x115.
        busy = false;
        painting = false;
        frameMessage = "";
        needsRedraw = false;
        repaintAll = false;
        running = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        playWidth = screenWidth;
        playHeight = screenHeight - statusBarHeight;
        menuKeyPressed = false;
        loadingBar = new LoadingBar(playWidth, playHeight, midlet);
        ItemList.layout(playWidth, playHeight);
        frameDone = true;
        lastFrameTime = System.currentTimeMillis();

        while (running) {
            // showNotify clears paused and ends this wait.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception error) {
                }
            }

            // The busy flag also makes paint return early while the update runs.
            if (!busy) {
                busy = true;
                updateFrame();
                busy = false;
            }

            if (!painting) {
                // serviceRepaints blocks until the queued paint finishes, so each frame's update
                // and paint complete before the sleep.
                repaint();
                serviceRepaints();
            }

            // Fills the frame up to 100 ms, measured from lastFrameTime, which is taken after the
            // previous sleep. If update and paint took 30 ms, it sleeps 70 ms; past 100 ms it does
            // not sleep.
            if (frameDone) {
                needsRedraw = false;
                frameDelta = System.currentTimeMillis() - lastFrameTime;
                if (frameDelta < 100L) {
                    try {
                        Thread.sleep(100L - frameDelta);
                    } catch (Exception error) {
                    }
                }
            } else {
                // Same pacing with a 50 ms target.
                needsRedraw = false;
                frameDelta = System.currentTimeMillis() - lastFrameTime;
                if (frameDelta < 50L) {
                    try {
                        Thread.sleep(50L - frameDelta);
                    } catch (Exception error) {
                    }
                }
            }

            frameDone = true;
            lastFrameTime = System.currentTimeMillis();
        }

        // Reached once running is false, which in this class happens only on the error screen's
        // exit key.
        stopPlayer();
        midlet.notifyDestroyed();
    }

    /**
     * Called from showNotify when the canvas returns in any in-game state.
     */
    public void resumeScene() {
    }

    /**
     * Called from hideNotify in any in-game state.
     */
    public void pauseScene() {
    }

    /**
     * startGame runs this once before scene 0 is reset.
     */
    void initGame() throws Exception {
    }

    /**
     * Receives choiceSelected when the left soft key confirms a choice box.
     */
    void selectChoice(int selected) throws Exception {
    }

    /**
     * Called on each scene switch, after sceneId is updated and the counters are reset.
     */
    public void resetScene() throws Exception {
    }

    /**
     * Called when a choice, dialog or pause returns to the main state, and on the first main frame
     * after the canvas is shown again.
     */
    public void onSceneEnd() throws Exception {
    }

    /**
     * Per-frame main-state logic, run after any pending scene change.
     */
    public void updateScene() throws Exception {
    }

    /**
     * paintChoices and paintPause also call this with paintAll true to draw the scene under their
     * overlays.
     */
    public void paintScene(Graphics g, boolean paintAll) throws Exception {
    }

    /**
     * loadRecord calls resetDefaults and then initDefaults when the store is missing or
     * unreadable.
     */
    void resetDefaults() {
    }

    void initDefaults() {
    }

    /**
     * Reads the contents of record 1; any exception makes loadRecord fall back to the defaults.
     */
    void readState(DataInputStream dataIn) throws Exception {
    }

    /**
     * Its output becomes record 1; an exception abandons the save.
     */
    void writeState(DataOutputStream dataOut) throws Exception {
    }

    /**
     * Runs in the frame the '*' key is pulled from the queue, after any queued state change is
     * applied.
     */
    void handleMenuKey() throws Exception {
    }

    /**
     * pollKey runs before applyNextState, so a key pulled in a frame that also changes state is
     * wiped by resetInput before any handler sees it.
     */
    protected final void updateFrame() {
        try {
            pollKey();
            applyNextState();
            if (menuKeyPressed) {
                handleMenuKey();
            }

            if (state == STATE_MAIN) {
                // needsRedraw comes from showNotify, so the scene gets onSceneEnd after being
                // shown again.
                if (needsRedraw) {
                    onSceneEnd();
                }

                applyNextScene();
                updateScene();
            } else if (state == STATE_CHOICE) {
                handleChoiceInput();
            } else if (state == STATE_DIALOG) {
                handleDialogInput();
            } else if (state == STATE_PAUSED) {
                handleResume();
            } else if (state == STATE_TITLE) {
                startGame();
            } else if (state == STATE_ERROR) {
                // An equality test: the left soft key must be the only action pulled this frame.
                if (pressedActions == KEY_SOFT_LEFT) {
                    stopPlayer();
                    running = false;
                }
            }

            // The mask wraps the counter to 0: 0x7fffffff + 1 becomes 0 rather than a negative
            // number.
            frameCounter = frameCounter + 1 & 0x7fffffff;
            stateTimer = stateTimer + 1 & 0x7fffffff;
            frameMessage = "";
        } catch (Exception error) {
            // Exceptions from any handler land here. frameMessage is reset each frame, so it holds
            // only text a handler set during the failing frame.
            errorText = error.toString();
            if (state == STATE_MAIN) {
                errorContext = new StringBuffer().append("onProc:MAIN->").append(sceneId).append("-").append(frameMessage).toString();
            } else {
                errorContext = new StringBuffer().append("onProc:").append(state).append("-").append(frameMessage).toString();
            }

            // The state is set directly, not through setNextState, so the error screen shows on
            // the next paint even if a state change is queued. Default masks are restored so the
            // left soft key (KEY_SOFT_LEFT) can still reach the exit check in updateFrame.
            state = STATE_ERROR;
            repaintAll = true;
            stopPlayer();
            restoreDefaultMasks();
            showMessage("Exit");
        }
    }

    /**
     * Draws the screen for the current state, then the status bar if a message is pending.
     */
    public final void paint(Graphics g) {
        if (busy) {
            return;
        }
        if (painting) {
            return;
        }

        painting = true;

        try {
            if (state == STATE_MAIN) {
                paintBackground(g, repaintAll);
                paintScene(g, repaintAll);
            } else if (state == STATE_CHOICE) {
                paintBackground(g, repaintAll);
                paintChoices(g, repaintAll);
            } else if (state == STATE_DIALOG) {
                paintBackground(g, repaintAll);
                paintChoices(g, repaintAll);
            } else if (state == STATE_PAUSED) {
                paintBackground(g, repaintAll);
                paintPause(g, repaintAll);
            } else if (state == STATE_TITLE) {
                paintTitle(g, repaintAll);
            } else if (state == STATE_ERROR) {
                paintError(g, repaintAll);
            }

            // Drawn after the state painter, so the status bar sits on top of any full-screen
            // clear.
            paintMessage(g);
            paintCounter = paintCounter + 1 & 0x7fffffff;
            repaintAll = false;
            frameMessage = "";
        } catch (Exception error) {
            // Paint failures reach the error screen the same way as update failures, tagged
            // onPaint.
            errorText = error.toString();
            if (state == STATE_MAIN) {
                errorContext = new StringBuffer().append("onPaint:MAIN->").append(sceneId).append("-").append(frameMessage).toString();
            } else {
                errorContext = new StringBuffer().append("onPaint:").append(state).append("-").append(frameMessage).toString();
            }

            state = STATE_ERROR;
            repaintAll = true;
            stopPlayer();
            restoreDefaultMasks();
            showMessage("Exit");
        }

        painting = false;
    }

    /**
     * Only a full repaint clears the screen. It also resets the viewport and marks the message
     * pending, so the cleared status bar is drawn again.
     */
    static final void paintBackground(Graphics g, boolean repaintAll) {
        g.setFont(font);
        if (repaintAll) {
            g.setColor(colorBackground);
            g.fillRect(0, 0, screenWidth, screenHeight);
            setupViewport(g);
            msgPending = true;
        }
    }

    /**
     * Removes any translation before centering the play area, so repeated calls do not add up
     * offsets. With the sizes set in run, both offsets come out 0.
     */
    static final void setupViewport(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate((screenWidth - playWidth) / 2, (screenHeight - playHeight - statusBarHeight) / 2);
        g.setClip(0, 0, playWidth, playHeight);
    }

    /**
     * Queues a state change for the next updateFrame instead of switching in the middle of a
     * frame.
     */
    static final synchronized void setNextState(int stateId) {
        nextState = stateId;
    }

    /**
     * Saves the old state in prevState, which handleResume returns to, and clears input so the key
     * that caused the change does not carry into the new state.
     */
    final void applyNextState() throws Exception {
        if (nextState < 0) {
            return;
        }

        prevState = state;
        state = nextState;
        nextState = -1;
        resetInput();
        repaintAll = true;
    }

    static final synchronized void setNextScene(int id) {
        nextScene = id;
    }

    /**
     * stateTimer and paintCounter restart at 0 before resetScene runs; input is cleared afterward.
     */
    final void applyNextScene() throws Exception {
        if (nextScene < 0) {
            return;
        }

        prevSceneId = sceneId;
        sceneId = nextScene;
        nextScene = -1;
        MainCanvas.stateTimer = 0;
        paintCounter = 0;
        resetScene();
        resetInput();
        repaintAll = true;
    }

    /**
     * Turns a key code into a one-bit mask. Digits '0' to '9' give 1 to 512 ('2' gives 4), '*'
     * gives 1024 and '#' gives 2048. Other codes fall back to Canvas game actions: UP 4096, DOWN
     * 8192, LEFT 16384, RIGHT 32768, FIRE 65536. Anything else gives 0.
     */
    final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            // FullCanvas reports the left and right soft keys as -6 and -7. They map to
            // KEY_SOFT_LEFT and KEY_SOFT_RIGHT through the default tables, matching "Yes"/"No" and
            // the error screen's prompt.
            case -10:
                return 65536;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 524288;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 4096;
                    case 2:
                        return 16384;
                    case 5:
                        return 32768;
                    case 6:
                        return 8192;
                    case 8:
                        return KEY_ACTION_SELECT;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Masks of 0 from unmapped keys are dropped. The fill count is (tail - head) & 31, so with
     * head 5 and tail 3 it is 30, which reaches KEY_QUEUE_LIMIT, and the new key is discarded
     * instead of overwriting unread entries.
     */
    static final void enqueueKey(int key) {
        if (key == 0) {
            return;
        }

        int head = queueHead & KEY_QUEUE_MASK;
        int queued;
        if ((queued = queueTail - head & KEY_QUEUE_MASK) < KEY_QUEUE_LIMIT) {
            keyQueue[queueTail++] = key;
            queueTail &= KEY_QUEUE_MASK;
        }
    }

    /**
     * Takes at most one queued key per frame, so rapid presses are spread over the following
     * frames.
     */
    static final void pollKey() {
        if (queueHead == queueTail) {
            rawKey = 0;
        } else {
            rawKey = keyQueue[queueHead++];
            queueHead &= KEY_QUEUE_MASK;
        }

        // A key counts as held only if it was not pulled from the queue in the last five frames.
        // Pressed in frame t, it shows in combinedKeys at t and again from t + 6 while still down,
        // about 600 ms later at the 100 ms pace.
        heldMask = keyState;
        for (int i = 0; i < KEY_HISTORY_LEN; i++) {
            heldMask &= ~keyHistory[i];
        }

        for (int i = 0; i < KEY_HISTORY_LEN - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }

        // The history is shifted after heldMask is computed, so this frame's key suppresses its
        // held bit for the next five frames.
        keyHistory[KEY_HISTORY_LEN - 1] = rawKey;
        combinedKeys = heldMask | rawKey;
        menuKeyPressed = false;

        // Only a lone '*' press counts. Clearing it from keyState keeps it out of the held mask
        // after it is handled.
        if (rawKey == KEY_ACTION_ASTERISK) {
            menuKeyPressed = true;
            keyState &= ~KEY_ACTION_ASTERISK;
            rawKey &= ~KEY_ACTION_ASTERISK;
            combinedKeys &= ~KEY_ACTION_ASTERISK;
        }

        pressedActions = mapKeysToActions(rawKey);
        actionState = mapKeysToActions(combinedKeys);
    }

    /**
     * Drops all queued keys by moving head to tail and forgets held keys; keys still down register
     * again only on their next press.
     */
    static final void resetInput() {
        pressedActions = 0;
        actionState = 0;
        queueHead = queueTail;
        keyState = 0;
        rawKey = 0;
    }

    /**
     * The result can carry several action bits at once, and the switch-based handlers then treat
     * it as no match.
     */
    static final int mapKeysToActions(int keyMask) {
        int result = 0;
        // An action fires when any bit of its mask is set. With the default tables, mask 4100 =
        // 4096 | 4 gives KEY_UP for game action UP or key '2'.
        for (int index = 0; index < activeKeyMasks.length; index++) {
            if ((activeKeyMasks[index] & keyMask) != 0) {
                result |= activeKeyActions[index];
            }
        }

        return result;
    }

    static final void setKeyMaskTables(int[] actions, int[] masks) {
        activeKeyActions = actions;
        activeKeyMasks = masks;
    }

    /**
     * Saves the current tables so an overlay can install its own; a push past four saved entries
     * is ignored.
     */
    final void pushKeyMasks() {
        if (stackDepth + 1 >= maxStackDepth) {
            return;
        }

        savedKeyActions[stackDepth] = activeKeyActions;
        savedKeyMasks[stackDepth] = activeKeyMasks;
        stackDepth++;
    }

    /**
     * Restores the last saved tables; with nothing saved, depth stays 0 and slot 0 is reapplied.
     */
    final void popKeyMasks() {
        stackDepth--;
        if (stackDepth < 0) {
            stackDepth = 0;
        }

        setKeyMaskTables(savedKeyActions[stackDepth], savedKeyMasks[stackDepth]);
    }

    static final void restoreDefaultMasks() {
        setKeyMaskTables(defaultKeyActions, altKeyActions);
    }

    /**
     * In the status bar, line1 is drawn at the left, line2 at the right and line3 in the center.
     * msgPending makes the next paint draw them.
     */
    final synchronized void showMessage(String line1) {
        showMessage(line1, "", "", "");
    }

    final synchronized void showMessage(String line1, String line2) {
        showMessage(line1, line2, "", "");
    }

    final synchronized void showMessage(String line1, String line2, String line3) {
        showMessage(line1, line2, line3, "");
    }

    final synchronized void showMessage(String line1, String line2, String line3, String line4) {
        msgLine1 = line1;
        msgLine2 = line2;
        msgLine3 = line3;
        msgLine4 = line4;
        msgPending = true;
    }

    /**
     * Saves the current lines; once five sets are saved, further pushes are ignored.
     */
    final void pushMessage() {
        if (msgStackSize >= 5) {
            return;
        }

        msgStack1[msgStackSize] = msgLine1;
        msgStack2[msgStackSize] = msgLine2;
        msgStack3[msgStackSize] = msgLine3;
        msgStack4[msgStackSize] = msgLine4;
        msgStackSize++;
    }

    /**
     * Restores and redisplays the last saved lines; with none saved, it reuses slot 0.
     */
    final void popMessage() {
        msgStackSize--;
        if (msgStackSize < 0) {
            msgStackSize = 0;
        }

        showMessage(msgStack1[msgStackSize], msgStack2[msgStackSize], msgStack3[msgStackSize], msgStack4[msgStackSize]);
    }

    /**
     * Resets clip and translation to the whole screen, because the state painters leave the
     * viewport set. It then fills the bar in white and draws black text, whatever the color fields
     * hold.
     */
    static final void paintMessage(Graphics g) {
        if (!msgPending) {
            return;
        }

        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0xffffff);
        g.fillRect(0, screenHeight - statusBarHeight, screenWidth, statusBarHeight);
        g.setColor(0);
        g.drawString(msgLine1, 1, screenHeight - fontHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString(msgLine2, screenWidth - 1, screenHeight - fontHeight, Graphics.RIGHT | Graphics.TOP);
        if (statusLevel >= 3) {
            g.drawString(msgLine3, screenWidth / 2, screenHeight - fontHeight, Graphics.HCENTER | Graphics.TOP);
        }

        msgPending = false;
    }

    /**
     * Synchronized like keyReleased, so the keyState update and the enqueue happen as one step.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);
        keyState |= mask;
        enqueueKey(mask);
    }

    /**
     * Clears only the held bit; a press that is still queued is delivered by pollKey anyway.
     */
    protected final synchronized void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        keyState &= ~mask;
        releaseHistory[4] = mask;
    }

    /**
     * paused halts the loop's updates. In-game states get pauseScene; the title state sets
     * resumeFlag instead.
     */
    protected final void hideNotify() {
        paused = true;
        if (state == STATE_MAIN || state == STATE_CHOICE || state == STATE_DIALOG || state == STATE_PAUSED) {
            pauseScene();
        }

        if (state == STATE_TITLE) {
            resumeFlag = true;
        }
    }

    /**
     * Queued keys and held bits are dropped and a full repaint is forced before the scene resumes.
     */
    protected final void showNotify() {
        paused = false;
        resetInput();
        needsRedraw = true;
        repaintAll = true;
        if (state == STATE_MAIN || state == STATE_CHOICE || state == STATE_DIALOG || state == STATE_PAUSED) {
            resumeScene();
        }
    }

    /**
     * Draws only on a full repaint: a black screen, a prompt, then errorText from row 2 and
     * errorContext after it. Each text is cut into lines by character count, using the width from
     * the Graphics object's current font.
     */
    public final void paintError(Graphics g, boolean paintAll) {
        Font font = g.getFont();
        if (paintAll) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, playWidth, playHeight);
            g.setColor(0xffffff);
            g.drawString("Press Left Soft key", 0, 0, Graphics.LEFT | Graphics.TOP);
            int row = 2;
            int textWidth;
            // lineWidth is the number of lines needed and chunk is the number of characters per
            // line. 60 characters measuring 300 px on a 128 px play area give 3 lines of 20:
            // characters 0 to 19 and 20 to 39 in the loop, and 40 onward after it.
            int lineWidth = (textWidth = font.stringWidth(errorText)) / playWidth + 1;
            int chunk;
            int pos;
            for (pos = chunk = errorText.length() / lineWidth; pos < errorText.length(); pos += chunk) {
                g.drawString(errorText.substring(pos - chunk, pos), 0, row * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                row++;
            }

            g.drawString(errorText.substring(pos - chunk), 0, row * font.getHeight(), Graphics.LEFT | Graphics.TOP);
            row++;
            int errorWidth;
            int errorLineWidth = (errorWidth = font.stringWidth(errorContext)) / playWidth + 1;
            int errorChunk;
            int errorPos;
            for (errorPos = errorChunk = errorContext.length() / errorLineWidth; errorPos < errorContext.length(); errorPos += errorChunk) {
                g.drawString(errorContext.substring(errorPos - errorChunk, errorPos), 0, row * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                row++;
            }

            g.drawString(errorContext.substring(errorPos - errorChunk), 0, row * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Runs on the first title frame. It calls initGame, drops the loading bar and switches to the
     * main state at once, without setNextState.
     */
    public final void startGame() throws Exception {
        busy = false;
        initGame();
        loadingBar = null;
        resetInput();
        repaintAll = true;
        state = STATE_MAIN;
        // nextScene still holds 0 here, so the next main frame applies scene 0 again through
        // applyNextScene, unless gotoScene below has already consumed it.
        sceneId = 0;
        resetScene();
        // After a hide during the title state, this re-enters scene 0 and queues the pause screen.
        if (resumeFlag) {
            gotoScene(0);
        }
    }

    /**
     * Draws nothing until loadingShown is set; a full repaint marks the bar dirty before the
     * progress is drawn.
     */
    public final void paintTitle(Graphics g, boolean paintAll) throws Exception {
        if (!loadingShown) {
            return;
        }
        if (paintAll) {
            loadingBar.markDirty();
        }

        loadingBar.drawProgress(g, loadingStep, loadingSteps);
    }

    /**
     * Shows a message split on <br> as a choice box, so it closes through handleChoiceInput with
     * the same soft keys.
     */
    public final void showDialog(int selected, String message) throws Exception {
        showChoices(selected, GraphicsUtil.split(message, "<br>"));
    }

    /**
     * Saves the status text and key tables, then installs the default tables so the soft keys map
     * to KEY_SOFT_LEFT and KEY_SOFT_RIGHT whatever tables the scene used. handleChoiceInput pops
     * both back. Audio is stopped.
     */
    public final void showChoices(int selected, String[] items) throws Exception {
        choiceSelected = selected;
        choiceItems = items;
        pushMessage();
        pushKeyMasks();
        restoreDefaultMasks();
        showMessage("Yes", "No");
        setNextState(STATE_CHOICE);
        stopPlayer();
    }

    /**
     * Returns to the main state, not to prevState. Any other action, including a combined press,
     * leaves the box open.
     */
    public final void handleChoiceInput() throws Exception {
        switch (pressedActions) {
        case KEY_SOFT_LEFT:
            selectChoice(choiceSelected);
            // falls through to close the choice box
        case KEY_SOFT_RIGHT:
            popMessage();
            popKeyMasks();
            setNextState(STATE_MAIN);
            onSceneEnd();
            break;
        default:
            break;
        }
    }

    /**
     * On a full repaint, draws the scene and then a box sized to the items at the bottom of the
     * play area. 3 items with fontHeight 12 give boxH = 13 * 3 + 6 = 45, with the box ending 2 px
     * above the play area's bottom.
     */
    public final void paintChoices(Graphics g, boolean paintAll) throws Exception {
        if (paintAll) {
            paintScene(g, true);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            int boxW = playWidth - 4;
            int boxH = (fontHeight + 1) * choiceItems.length + 6;
            int boxX = (playWidth - boxW) / 2;
            int boxY = playHeight - boxH - 2;
            g.setColor(colorBackground);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(colorBorder);
            // The border is inset 1 px, and each line stops 2 px short of the corners.
            g.drawLine(boxX + 2, boxY + 1, boxX + boxW - 3, boxY + 1);
            g.drawLine(boxX + 2, boxY + boxH - 2, boxX + boxW - 3, boxY + boxH - 2);
            g.drawLine(boxX + 1, boxY + 2, boxX + 1, boxY + boxH - 3);
            g.drawLine(boxX + boxW - 2, boxY + 2, boxX + boxW - 2, boxY + boxH - 3);
            g.setColor(colorText);

            for (int index = 0; index < choiceItems.length; index++) {
                g.drawString(choiceItems[index], playWidth / 2, boxY + (fontHeight + 1) * index + 3, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Closes on fire or either soft key, restoring the message and the tables and returning to the
     * main state.
     */
    public final void handleDialogInput() throws Exception {
        switch (pressedActions) {
        case KEY_FIRE:
        case KEY_SOFT_LEFT:
        case KEY_SOFT_RIGHT:
            popMessage();
            popKeyMasks();
            setNextState(STATE_MAIN);
            onSceneEnd();
            break;
        default:
            break;
        }
    }

    public final void pauseGame() {
        if (state == STATE_PAUSED) {
            return;
        }

        pendingPause = true;
        setNextState(STATE_PAUSED);
    }

    /**
     * Switches scene immediately, then queues the pause state so the new scene waits behind the
     * pause screen; ignored while already paused.
     */
    public final void gotoScene(int id) throws Exception {
        if (state == STATE_PAUSED) {
            return;
        }

        setNextScene(id);
        applyNextScene();
        pendingPause = true;
        setNextState(STATE_PAUSED);
    }

    /**
     * pendingPause makes the first pause frame save the message and tables, show Resume and stop
     * audio. Any frame with a fire or soft-key bit set then restores them and returns to
     * prevState; this is a bit test, unlike the exact matches in the choice handlers.
     */
    public final void handleResume() throws Exception {
        if (pendingPause) {
            pushMessage();
            pushKeyMasks();
            restoreDefaultMasks();
            showMessage("Resume");
            stopPlayer();
            pendingPause = false;
        }

        if ((pressedActions & (KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) != 0) {
            popMessage();
            popKeyMasks();
            setNextState(prevState);
            if (prevState == STATE_MAIN) {
                onSceneEnd();
            }
        }
    }

    /**
     * A full repaint first redraws what was under the pause. Every frame then draws vertical lines
     * on even x across the play area, a white band three font heights tall around the center, and
     * the blinking label.
     */
    public final void paintPause(Graphics g, boolean paintAll) throws Exception {
        int centerY = (playHeight - fontHeight) / 2;
        int unusedIndex = 0;
        g.setFont(font);
        if (paintAll) {
            if (prevState == STATE_MAIN) {
                paintScene(g, true);
            } else if (prevState == STATE_CHOICE) {
                paintChoices(g, repaintAll);
            } else if (prevState == STATE_DIALOG) {
                paintChoices(g, repaintAll);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        g.setColor(colorGrid);

        for (int lineX = 0; lineX < playWidth; lineX += 2) {
            g.drawLine(lineX, 0, lineX, playHeight - 1);
        }

        int bandY = centerY - fontHeight;
        g.setColor(colorWhite);
        g.fillRect(0, bandY, playWidth, fontHeight * 3);
        g.setColor(colorLine);
        g.drawLine(0, bandY + 1, playWidth, bandY + 1);
        g.drawLine(0, bandY + fontHeight * 3 - 2, playWidth, bandY + fontHeight * 3 - 2);
        // frameCounter & 2 flips every two frames, about every 200 ms at the 100 ms pace. The
        // label alternates between colorWhite, which matches the band, and colorPauseLine.
        if ((frameCounter & 2) != 0) {
            g.setColor(colorWhite);
        } else {
            g.setColor(colorPauseLine);
        }

        g.drawString("- P A U S E -", playWidth / 2, centerY, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Opens the store without creating it, so a missing store, like any read failure, ends in
     * resetDefaults and then initDefaults.
     */
    final void loadRecord() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("KaeruRec", false);
        } catch (Exception error) {
            resetDefaults();
            initDefaults();
            return;
        }

        try {
            // Only record 1 is used, the same record saveRecord writes.
            ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dataIn = new DataInputStream(input);
            readState(dataIn);
            store.closeRecordStore();
            dataIn.close();
            input.close();
        } catch (Exception error) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            resetDefaults();
            initDefaults();
        }
    }

    /**
     * writeState serializes into memory first, so a failure partway through leaves the stored
     * record as it was.
     */
    final void saveRecord() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("KaeruRec", true);
        } catch (Exception error) {
            return;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            writeState(out);
            out.flush();
            byte[] data = buffer.toByteArray();
            // A next ID of 1 means no record has been added yet, so addRecord creates record 1;
            // otherwise record 1 is overwritten.
            if (store.getNextRecordID() == 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            out.close();
            buffer.close();
        } catch (Exception error) {
            // A full store lands here too.
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Copies a resource one byte at a time. A missing resource makes getResourceAsStream return
     * null, and the resulting exception makes this return null.
     */
    final byte[] readResource(String name) {
        ByteArrayOutputStream buffer;
        try {
            InputStream resource = getClass().getResourceAsStream(name);
            buffer = new ByteArrayOutputStream();
            for (int value = resource.read(); value >= 0; value = resource.read()) {
                buffer.write(value);
            }
            resource.close();
        } catch (Exception error) {
            return null;
        }

        return buffer.toByteArray();
    }

    /**
     * Returns the player already realized and prefetched, so startPlayback only has to call start.
     */
    final Player createPlayer(String name, String format) throws Exception {
        byte[] data = readResource(name);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        Player player = Manager.createPlayer(stream, format);
        player.realize();
        player.prefetch();
        return player;
    }

    /**
     * Order matters: the loop count is stored before setPlayer reads it.
     */
    final void startPlayer(Player player, int loops) {
        stopPlayer();
        setLoopCount(loops);
        setPlayer(player);
        startPlayback();
    }

    /**
     * Stops and closes any current player, then applies the stored volume and loop count. Any
     * failure, such as a player with no volume control, silently skips the remaining steps.
     */
    final void setPlayer(Player player) {
        try {
            stopPlayer();
            MainCanvas.player = player;
            volumeControl = (VolumeControl) MainCanvas.player.getControl("javax.microedition.media.control.VolumeControl");
            volumeControl.setLevel(volume);
            MainCanvas.player.setLoopCount(loopCount <= 0 ? -1 : loopCount);
        } catch (Exception error) {
        }
    }

    /**
     * Takes the player through realize and prefetch as needed before starting it; errors are
     * ignored.
     */
    final void startPlayback() {
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            player.start();
        } catch (Exception error) {
        }
    }

    /**
     * Stops, closes and drops the shared player. A player that is already closed stays referenced,
     * and errors are ignored.
     */
    final void stopPlayer() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() != Player.CLOSED) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception error) {
            return;
        }
    }

    final void setLoopCount(int loops) {
        if (loops <= 0) {
            loops = 0;
        }

        loopCount = loops;
    }

    /**
     * Clamps the level to 0..100 and stores it even when no player is set. The failing setLevel
     * call is then ignored, and setPlayer applies the stored level to the next player.
     */
    final void setVolume(int level) {
        if (level < 0) {
            level = 0;
        }

        if (level > 100) {
            level = 100;
        }

        volume = level;
        try {
            volumeControl.setLevel(volume);
        } catch (Exception error) {
        }
    }
}
