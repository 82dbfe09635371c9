/*
 * Checks the scoring and wait rules by calling the game's methods directly on hands written into
 * its fields, without playing a round. hold resets a round and installs a concealed hand and a
 * seat. score asks scoreDiscard what a discarded tile would pay, and waits collects the packed
 * mask that hasAnyWait fills. Results are read back from fields such as discardState, bestYakuBits
 * and scores. Only Phone.start runs before each test, so each test sets every field its method
 * reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a match rests on, through the game's own methods on hands built here. Tiles are 0-8,
 * 9-17 and 18-26 for the three suits, 27-29 the dragons and 30-33 the winds.
 */
public class RulesTest {
    /**
     * Seat values written into flags[0]: 0 makes the player dealer, 1 does not.
     */
    private static final int NON_DEALER = 1, DEALER = 0;
    // 2-3 of the first suit waiting on 1 or 4, 3-4-5 of the second, 5-6-7 and 6-7-8 of the third,
    // a pair of 5s of the second suit: all simples and all runs.
    private static final int[] SIMPLES = {1, 2, 11, 12, 13, 22, 23, 24, 23, 24, 25, 13, 13};

    @Before
    public void onTheTitle() throws Exception {
        // No scene is changed, because these tests call methods and never press keys.
        Phone.start();
    }


    /** A new round, with the player holding this concealed hand and no bonus tiles shown. */
    private static void hold(int[] hand, int seat) throws Exception {
        // resetRound runs first, so that the hand, melds and indicators written after it define
        // the round.
        Phone.invoke("resetRound", 0, 1);
        Phone.concealedHand(Phone.tiles(hand));
        int[] indicators = (int[]) Phone.get("indicatorTiles");
        // Every indicator slot gets 4095, the same value concealedHand writes into an empty meld
        // slot.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = 4095;
        }
        ((int[]) Phone.get("flags"))[0] = seat;
        // Past the first turn, and a win on a discard.
        Phone.set("actionsLeft", 0);
        Phone.set("canCall", false);
    }

    private static int score(int tile) throws Exception {
        // The result is signed: a positive value is what the win pays, a negative one the penalty
        // for a refused claim, e.g. 2000 and -8000 below.
        return (Integer) Phone.invoke("scoreDiscard", 0, tile);
    }

    private static int[] waits(int... hand) throws Exception {
        // hasAnyWait fills this packed array with the tiles the hand waits on; each waiting tile
        // reads 7 through getCount.
        int[] out = new int[4];
        Phone.invoke("hasAnyWait", out, Phone.tiles(hand));
        return out;
    }

    @Test
    public void packedTileCountsStayInTheirOwnFields() {
        // Two 5s of the first suit and the last wind give a total of 3.
        int[] counts = Phone.tiles(4, 4, 33);
        assertEquals(3, MahjongGame.totalCount(counts));
        MahjongGame.setCount(counts, 3, 9);
        // 9 does not fit the field, so it is stored as 7, and the count of 2 held by tile 4 next
        // to it is unchanged.
        assertEquals("clamped to the field", 7, MahjongGame.getCount(counts, 3));
        assertEquals("the neighbour is untouched", 2, MahjongGame.getCount(counts, 4));
        // Tile 5 has no copy, so decrementCount reports false and changes nothing.
        assertFalse("nothing to take", MahjongGame.decrementCount(counts, 5));
        assertEquals(2, MahjongGame.getCount(counts, 4));
        for (int i = 0; i < 2; i++) {
            // Two more copies bring tile 4 from 2 to 4, the limit for one tile.
            assertTrue(MahjongGame.incrementCount(counts, 4));
        }
        assertFalse("no fifth copy", MahjongGame.incrementCount(counts, 4));
        // Indexes outside the range 0-33 read as 0.
        assertEquals(0, MahjongGame.getCount(counts, 0xfff));
        assertEquals(0, MahjongGame.getCount(counts, 34));

        int[] sets = new int[4];
        // Each code combines a shape with a first tile: 0x1000|6 adds the run 6-7-8, 0x4000|30 a
        // pung, 0x10000|9 a kong and 0x40000|27 a pair, as the assertion below confirms.
        MahjongGame.addEncoded(sets, 0x1000 | 6);
        MahjongGame.addEncoded(sets, 0x4000 | 30);
        MahjongGame.addEncoded(sets, 0x10000 | 9);
        MahjongGame.addEncoded(sets, 0x40000 | 27);
        assertArrayEquals("a run, a pung, a kong and a pair", Phone.tiles(6, 7, 8, 30, 30, 30, 9, 9, 9, 9, 27, 27), sets);
        // Removing the run and the kong takes back exactly their tiles, which leaves the pung and
        // the pair.
        MahjongGame.removeEncoded(sets, 0x1000 | 6);
        MahjongGame.removeEncoded(sets, 0x10000 | 9);
        assertArrayEquals(Phone.tiles(30, 30, 30, 27, 27), sets);
    }

    @Test
    public void waitsAreFoundOnEveryTileAHandCanWinOn() throws Exception {
        // 1-9 of the first suit, a dragon pair, 2-3 of the second: 1 or 4 of the second.
        int[] twoSided = waits(0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 10, 11);
        for (int tile = 0; tile < 34; tile++) {
            // Tiles 9 and 12 are the 1 and the 4 of the second suit; every other tile must read 0.
            assertEquals("tile " + tile, tile == 9 || tile == 12 ? 7 : 0, MahjongGame.getCount(twoSided, tile));
        }
        // Six pairs and a single 22 wait only on a second 22.
        assertEquals("seven pairs", 7, MahjongGame.getCount(waits(0, 0, 2, 2, 4, 4, 10, 10, 12, 12, 20, 20, 22), 22));
        assertEquals("thirteen orphans wait on all thirteen", 13 * 7,
            MahjongGame.totalCount(waits(0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33)));
        // Scattered tiles that form no wait make hasAnyWait return false.
        assertFalse(((Boolean) Phone.invoke("hasAnyWait", new int[4], Phone.tiles(0, 2, 4, 6, 9, 11, 13, 15, 18, 20, 22, 27, 30))).booleanValue());

        assertTrue("ready after a discard", ((Boolean) Phone.invoke("isTenpai", Phone.tiles(0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 10, 11), 30)).booleanValue());
        assertFalse(((Boolean) Phone.invoke("isTenpai", Phone.tiles(0, 2, 4, 6, 9, 11, 13, 15, 18, 20, 22, 27, 30), 31)).booleanValue());
    }

    @Test
    public void aWinIsPaidByItsHands() throws Exception {
        hold(SIMPLES, NON_DEALER);
        // The wait is on tile 0 or 3, the 1 or 4 of the first suit; a discarded 3 completes it and
        // pays a non-dealer 2000.
        assertEquals("all runs, all simples: 2 doubles at 30", 2000, score(3));
        // The test messages give discardState 4 after a normal win and 5 after a limit hand; 1, 2
        // and 3 follow the refusals below.
        assertEquals(4, Phone.integer("discardState"));
        // Bits 3 and 5 together are 8 + 32 = 40.
        assertEquals("No-Value and Inside", 1 << 3 | 1 << 5, Phone.integer("bestYakuBits"));

        hold(new int[] {0, 0, 2, 2, 4, 4, 10, 10, 12, 12, 20, 20, 22}, NON_DEALER);
        assertEquals("seven pairs", 1600, score(22));
        assertEquals(1 << 10, Phone.integer("bestYakuBits"));

        hold(new int[] {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33}, NON_DEALER);
        // The limit hand pays 32000 and is marked in yakumanBits rather than in bestYakuBits.
        assertEquals("thirteen orphans, a limit hand", 32000, score(33));
        assertEquals(5, Phone.integer("discardState"));
        assertEquals(1 << 11, Phone.integer("yakumanBits"));
    }

    @Test
    public void whatIsNoWinIsRefusedWithAPenalty() throws Exception {
        hold(SIMPLES, NON_DEALER);
        // A wind is not among the waits, so the claim costs a non-dealer 8000 and the dealer
        // 12000.
        assertEquals("not a wait", -8000, score(30));
        assertEquals(1, Phone.integer("discardState"));
        hold(SIMPLES, DEALER);
        assertEquals("the dealer pays more", -12000, score(30));

        hold(SIMPLES, NON_DEALER);
        // Marking only tile 0 as discarded also refuses a win on tile 3: one discarded waiting
        // tile bars the whole wait.
        MahjongGame.setCount(((int[][]) Phone.get("furitenMasks"))[0], 0, 7);
        assertEquals("a wait the player has discarded", -8000, score(3));
        assertEquals(3, Phone.integer("discardState"));

        hold(new int[] {7, 8, 9, 10, 11, 18, 18, 18, 20, 20}, NON_DEALER);
        ((int[][]) Phone.get("meldSets"))[0][0] = 0x1000;
        assertEquals("an open hand with no scoring hand", -8000, score(6));
        assertEquals(2, Phone.integer("discardState"));
    }

    @Test
    public void mahjongIsOfferedOnTheWaitingTilesOnly() throws Exception {
        hold(new int[] {0, 0, 2, 2, 4, 4, 10, 10, 12, 12, 20, 20, 22}, NON_DEALER);
        int[] hand = ((int[][]) Phone.get("handCounts"))[0];
        int[] melds = ((int[][]) Phone.get("meldSets"))[0];
        // The wait mask is filled before the flags are asked for, as deal does in MatchTest.
        Phone.invoke("hasAnyWait", ((int[][]) Phone.get("waitMasks"))[0], hand);
        // Bit 64 offers Mahjong on a discard and bit 128 on the draw; tile 22 gets both, tile 1
        // neither.
        assertEquals("on a discard", 64, 64 & (Integer) Phone.invoke("computeDiscardFlags", hand, melds, NON_DEALER, 22));
        assertEquals("on the draw", 128, 128 & (Integer) Phone.invoke("computeCallFlags", hand, melds, NON_DEALER, 22));
        assertEquals(0, 64 & (Integer) Phone.invoke("computeDiscardFlags", hand, melds, NON_DEALER, 1));
        assertEquals(0, 128 & (Integer) Phone.invoke("computeCallFlags", hand, melds, NON_DEALER, 1));
    }

    @Test
    public void aDrawnGamePaysTheReadyHandAndKeepsAReadyDealer() throws Exception {
        int[] scores = (int[]) Phone.get("scores");
        Phone.set("gameMode", 0);
        // Mode 0, the first turn and no repeats give a known starting point, with the player as
        // dealer.
        Phone.set("lastTurn", 1);
        Phone.set("repeatCount", 0);
        ((int[]) Phone.get("flags"))[0] = DEALER;
        scores[0] = 30000;
        scores[1] = 30000;
        // The arguments are player ready, then opponent ready. Only the player is ready here, so
        // 1500 moves and the scores become 31500 and 28500.
        Phone.invoke("transferScore", true, false);
        assertArrayEquals(new int[] {31500, 28500}, scores);
        // A ready dealer keeps the seat, so lastTurn stays 1 and the repeat counter rises to 1.
        assertEquals("the ready dealer keeps the seat", 1, Phone.integer("lastTurn"));
        assertEquals(1, Phone.integer("repeatCount"));
        Phone.invoke("transferScore", true, true);
        assertArrayEquals("both ready, nothing paid", new int[] {31500, 28500}, scores);
        // The active seat is read now, to check that it flips when the seat passes.
        int seat = Phone.integer("activePlayer");
        // Only the opponent is ready, so the 1500 goes back. The dealer was not ready, so lastTurn
        // advances to 2 and repeatCount clears.
        Phone.invoke("transferScore", false, true);
        assertArrayEquals(new int[] {30000, 30000}, scores);
        assertEquals("the seat passes", 2, Phone.integer("lastTurn"));
        assertEquals(1 - seat, Phone.integer("activePlayer"));
        assertEquals(0, Phone.integer("repeatCount"));
    }

    @Test
    public void theOpponentRetargetsAPungWithoutGrowingItsHand() throws Exception {
        int[][] grid = (int[][]) Phone.get("handCounts");
        int[] hand = Phone.tiles(27, 27, 27, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        System.arraycopy(hand, 0, grid[1], 0, 4);
        // Row 1 is the opponent's hand and row 2 the wall, which holds the three 28s to swap in.
        System.arraycopy(Phone.tiles(28, 28, 28, 10, 11), 0, grid[2], 0, 4);
        ((int[]) Phone.get("pending"))[0] = 0x8000 | 27;
        // pending[0] refers to tile 27 and cellIndex to tile 28, the tile to retarget to.
        Phone.set("cellIndex", 28);
        // The swap moves three tiles each way, so the two rows keep their sizes of 13 and 5 tiles.
        Phone.invoke("swapPendingPair");
        assertArrayEquals("the dragons swap places", Phone.tiles(28, 28, 28, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9), grid[1]);
        assertArrayEquals(Phone.tiles(27, 27, 27, 10, 11), grid[2]);
        // The pending entry keeps its high bit and now names 28.
        assertEquals(0x8000 | 28, ((int[]) Phone.get("pending"))[0]);
    }
}
