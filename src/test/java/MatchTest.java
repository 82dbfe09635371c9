/*
 * Plays whole matches on the running game by pressing its keys and reading its fields through
 * Phone, and starts each test on the title scene with a seeded random source. startMatch walks the
 * menus into a round, and awaitPlayersDraw lets the opponent's turns pass. deal then rewrites the
 * player's hand and the wall, so a test can force a win or a drawn game. The tests follow scores,
 * tallies and scene ids through a self-drawn win, a time-limit ending, an exhaustive draw and the
 * in-game menu. The game instance is shared with the other test classes, so each test builds the
 * state it needs before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {
    @Before
    public void onTheTitle() throws Exception {
        // Phone.start launches the emulator only on its first call; later tests reuse the same
        // game and just return to scene 0.
        Phone.start();
        Phone.scene(0);
        // A fixed seed gives every run the same sequence of random values from GraphicsUtil.
        GraphicsUtil.random = new Random(7);
    }

    /** Starts a match from the title through the menus, in the given game mode. */
    private static void startMatch(int mode) throws Exception {
        // Two presses lead from the title through the main menu's first entry to the match
        // settings, scene 6.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(6, Phone.integer("sceneId"));
        ((OptionSelector) Phone.get("gameModeItem")).setIndex(0);
        // Setting the mode selector to 0 first makes mode the number of RIGHT presses needed, e.g.
        // mode 1 takes one press.
        for (int i = 0; i < mode; i++) {
            Phone.press(Phone.RIGHT);
        }
        // Three DOWN presses reach the entry that starts the match; the await then gives the round
        // time to set up before scene 10 shows.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.await("the round", () -> Phone.integer("sceneId") == 10);
        assertEquals(mode, Phone.integer("gameMode"));
    }

    /** Waits, confirming what the opponent does, until the player is asked to draw. */
    private static void awaitPlayersDraw() throws Exception {
        // Key 0 makes the await only sleep between checks, while FIRE is pressed here whenever the
        // round state is 23, 24, 25 or 27. The player's draw is recognised by state 10 at step 1,
        // with state 10 also next.
        Phone.await("the player's draw", 60000, 0, () -> {
            int state = Phone.integer("roundState");
            if (state == 23 || state == 24 || state == 25 || state == 27) {
                Phone.press(Phone.FIRE);
            }
            return state == 10 && Phone.integer("stateStep") == 1 && Phone.integer("nextRoundState") == 10;
        });
    }

    /** Gives the player this concealed hand and leaves one tile in the wall. */
    private static void deal(int[] hand, int wallTile) throws Exception {
        Phone.concealedHand(hand);
        // Only the wall's counts, row 2 of handCounts, are overwritten with the four packed words
        // of wallTile, so the wall holds just that tile and the next draw yields it, as the test
        // below checks.
        System.arraycopy(Phone.tiles(wallTile), 0, ((int[][]) Phone.get("handCounts"))[2], 0, 4);
        // As state 20 does after each of the player's discards.
        Phone.invoke("hasAnyWait", ((int[][]) Phone.get("waitMasks"))[0], ((int[][]) Phone.get("handCounts"))[0]);
    }

    @Test
    public void twoRoundMatchWithAPlayersWinRunsToGameOver() throws Exception {
        startMatch(0);
        assertArrayEquals(new int[] {30000, 30000}, (int[]) Phone.get("scores"));
        awaitPlayersDraw();
        // A win on the first draw would be a limit hand: one turn goes by first.
        Phone.press(Phone.FIRE, Phone.FIRE);
        awaitPlayersDraw();
        // 1-2-3 4-5-6 of the first suit, 7-8-9 of the second, 2-3-4 and a single 5 of the third.
        deal(Phone.tiles(0, 1, 2, 3, 4, 5, 15, 16, 17, 19, 20, 21, 22), 22);
        // FIRE takes the player's draw, which here is 22 and pairs the single 22.
        Phone.press(Phone.FIRE);
        assertEquals("drew the winning tile", 22, ((int[]) Phone.get("drawnTiles"))[0]);
        // Bit 128 of lastAction marks Mahjong as offered; it is the same bit computeCallFlags sets
        // on the draw in RulesTest.
        assertTrue("Mahjong is offered", (Phone.integer("lastAction") & 128) != 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the call menu", 31, Phone.integer("roundState"));
        // UP is pressed each frame until the call menu's cursor stands on entry 7, the Mahjong
        // entry, for at most five seconds.
        Phone.await("Mahjong in the call menu", 5000, Phone.UP, () -> Phone.integer("menuIndex") == 7);
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.integer("roundState"));
        // The score and the self-drawn tally are read before the result is shown, because the next
        // presses change them.
        int before = ((int[]) Phone.get("scores"))[0];
        int draws = ((int[]) Phone.get("recordCounts"))[2];
        Phone.press(Phone.FIRE);
        assertEquals("the player's result", 18, Phone.integer("sceneId"));
        assertNotNull(((String[]) Phone.get("infoLines"))[0]);
        assertTrue("the hands are listed", Phone.integer("infoLineCount") > 0);
        // Slot 2 of recordCounts must grow by exactly one for this one win.
        assertEquals("the self-drawn hand is tallied", draws + 1, ((int[]) Phone.get("recordCounts"))[2]);
        Phone.press(Phone.FIRE);
        assertTrue("the points are paid", ((int[]) Phone.get("scores"))[0] > before);
        Phone.await("the next round", () -> Phone.integer("sceneId") == 10 && Phone.integer("roundState") == 0);

        // The last hand of the second round: the match ends when it does, unless the dealer keeps
        // the seat or a score falls below zero first.
        Phone.set("lastTurn", 3);
        // FIRE pressed each frame confirms every prompt until game over, scene 15; five minutes
        // leave room for many hands.
        Phone.await("game over", 300000, Phone.FIRE, () -> Phone.integer("sceneId") == 15);
        int score = ((int[]) Phone.get("scores"))[0];
        // Either the turns went past 3 or a score fell below zero; either way, this match has
        // ended.
        assertTrue(Phone.integer("lastTurn") >= 4 || score < 0 || ((int[]) Phone.get("scores"))[1] < 0);
        // A negative final score is kept as a best of 0, e.g. -2000 is recorded as 0.
        assertEquals("the best score", Math.max(score, 0), ((int[]) Phone.get("bestScores"))[0]);
        Phone.press(Phone.FIRE);
        // The last FIRE leaves game over for the title.
        assertEquals(0, Phone.integer("sceneId"));
    }

    @Test
    public void timeLimitMatchEndsWhenTheClockRunsOut() throws Exception {
        // Mode 1 is the time-limit mode: scores start at 0 and the clock at 900.
        startMatch(1);
        assertArrayEquals(new int[] {0, 0}, (int[]) Phone.get("scores"));
        assertEquals(900, Phone.integer("timeLeft"));
        awaitPlayersDraw();
        // Cutting the clock to 3 ends the match within a few ticks instead of 900.
        Phone.set("timeLeft", 3);
        Phone.await("game over", 300000, Phone.FIRE, () -> Phone.integer("sceneId") == 15);
        // The clock stops at 0, not below.
        assertEquals(0, Phone.integer("timeLeft"));
    }

    @Test
    public void anExhaustiveDrawPaysAHandReadyOnAnyTile() throws Exception {
        startMatch(0);
        awaitPlayersDraw();
        // Ready only on the 9 of the third suit, a tile past the first nine.
        deal(Phone.tiles(9, 10, 11, 12, 13, 14, 18, 19, 20, 21, 22, 23, 26), 33);
        // With one draw left, the wall runs out after these presses, and round state 40 is awaited
        // as the drawn game.
        Phone.set("drawsLeft", 1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await("the drawn game", 10000, 0, () -> Phone.integer("roundState") == 40);
        int before = ((int[]) Phone.get("scores"))[0];
        Phone.press(Phone.FIRE);
        // handWonFlag being set shows that the player's hand counted as ready when the round
        // ended.
        assertTrue("the player is ready", ((Boolean) Phone.get("handWonFlag")).booleanValue());
        boolean opponentReady = ((int[][]) Phone.get("waitMasks"))[1][0] != 0;
        Phone.press(Phone.FIRE);
        // A ready opponent means nothing is paid; otherwise the player gains 1500, the same amount
        // transferScore pays in RulesTest.
        assertEquals(opponentReady ? before : before + 1500, ((int[]) Phone.get("scores"))[0]);
    }

    @Test
    public void inGameMenuContinuesOpensOptionsAndHelpAndLeavesForTheTitle() throws Exception {
        startMatch(0);
        awaitPlayersDraw();
        // SOFT_LEFT during the round opens the in-game menu, scene 11.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, Phone.integer("sceneId"));
        // Continue passes through the pause state, and a second FIRE resumes the round in the
        // state it was in.
        Phone.press(Phone.FIRE);
        assertEquals("Continue shows the pause first", Phone.PAUSED, Phone.integer("state"));
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.integer("sceneId"));
        assertEquals("the round goes on", 10, Phone.integer("roundState"));

        // The key counts here and below assume the cursor is back on the first entry each time
        // scene 11 shows: one DOWN for Options, two for Help, three for leaving.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals("Options", 12, Phone.integer("sceneId"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.integer("sceneId"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Help", 4, Phone.integer("sceneId"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.integer("sceneId"));

        // Leaving asks first; SOFT_RIGHT answers No, then FIRE asks again so that SOFT_LEFT can
        // answer Yes.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Phone.CHOICE, Phone.integer("state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No stays in the menu", 11, Phone.integer("sceneId"));
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals("Yes leaves for the title", 0, Phone.integer("sceneId"));
    }
}
