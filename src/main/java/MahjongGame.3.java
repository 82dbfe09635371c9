import javax.microedition.media.Player;

final class MahjongGame extends MainCanvas
{
   static int defaultSetting = 2;
   static int settingRange = 64;
   static final String[] labels;

   static OptionSelector cmdBack;
   static OptionSelector backgroundSprite;
   static OptionSelector backSheet;
   static OptionSelector colorSetting;
   static OptionSelector backBanner;
   static OptionSelector autoSetting;
   static OptionSelector[] optionsMenuItems;
   static OptionSelector[] banners;
   static OptionSelector[] itemSlots;
   static String soundName;
   static ScrollTextView board;
   static String[][] displayModeNames;
   static Player[] players;
    
   static final int[] pointTable;

   private static int turnCount;
   private static int activePlayer;
   private static int gameMode;
   int menuIndex2;
   private static int animFrame;

   private static boolean finished;

   private static boolean handWonFlag;

   private static int phase;

   private static int bitOffset;
   private static int cursorMask;

   private static int[] candidateTiles;
   private static int[][] handCounts;
   private static int[] bestShape;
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

   private static int penaltyCount;

   private static int repeatCount;
   private static int cellIndex;
   private static int actionsLeft;
   private static boolean closedFlag;
   private static boolean canCall;
   private static int lastAction;
   private static final String[] callNames;
   private static int menuIndex;

   private static int bestPairs;
   private static int bestCount;
   private static int baseScore;

   private static int doraCount;
   private static int bestTile;
   private static int handBits2;
   private static int activeMeld;

   private static int currentTile;
   private static int currentPairs;
   private static int bonusCount;
   private static int currentWaitTile;
   private static int[] scoreBuf1;
   private static int[] scoreBuf2;

   private static int lastMove;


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
                  // The bounds on the rank keep the neighbours from spilling into the adjacent
                  // suit. For example, holding tile 1 marks tiles 0-3.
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

      // Returns 4095 when nothing is left. Each copy is one entry, so tiles with more copies are
      // proportionally likelier.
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

      // Empty code 4095 or an unknown kind yields all-zero counts.
      if (index == 4095)
      {
         return result;
      }

      switch (kind)
      {
         case 4096:
         case 8192:
            // The caller must give a run start of rank 0-6, or the run spills into the next suit.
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
      // The empty code 4095 always counts as available.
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
            // A run must start at rank 0-6 of a suit tile. For example, tile 6 covers 6, 7 and 8,
            // so no run crosses into the next suit or the honours.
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
         bestShape[p] = 4095;

         for (int k = 0; k < 4; k++)
         {
            handCounts[p][k] = 0;
            flagSlots[p][k] = 0;
            concealedCounts[p][k] = 0;
            handFlags[p][k] = 4095;
         }

         for (int k = 0; k < 24; k++)
         {
            locks[p][k] = 4095;
         }

         doraCounts[p] = 0;
      }

      for (int i = 0; i < 10; i++)
      {
         discardTiles[i] = 4095;
      }

      bonusCount2 = 0;

      // handCounts[2] serves as the wall that both hands and the ten indicator tiles are drawn
      // from.
      setAll(handCounts[2], 76695844, 76695844, 76695844, 1198372);

      bestTile = 0;
      handBits2 = 0;

      bestPairs = 0;
      bestCount = 0;

      setupLevel();
      dealInitialHands();

      // These are drawn after the deal, so they come only from the tiles still in the wall.
      for (int i = 0; i < 10; i++)
      {
         discardTiles[i] = pickRandomTile(handCounts[2]);
         decrementCount(handCounts[2], discardTiles[i]);
      }

      bonusCount2 = 1;

      for (int i = 0; i < 2; i++)
      {
         // Adding 2 keeps the operand non-negative. The dealer gets 0 and the other player 1.
         flags[i] = (dealer - i + 2) % 2;
         bonusCount3[i] = 0;
      }

      coinsValue = 36;
      // Low 4 bits hold round/2 and bits 8-11 hold round%2. For example, round 3 gives 257.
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

      bestShape[0] = findBestTile(handCounts[0], groups, out, handCounts[2]);
      // The picked tile goes back to the wall, and bestShape is left empty.
      incrementCount(handCounts[2], bestShape[0]);
      bestShape[0] = 4095;

      // Each pass swaps one random hand tile with one random wall tile, so the hand size never
      // changes.
      for (int i = 0; i < 2 + animFrame * 2; i++)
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
      // Bit i of lastAction enables callNames[i]. Bit 0 is forced on so the search loops below
      // always find an item and end.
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

         // index is zero-based in sorted tile order. For example, counts {tile0:2, tile1:1} with
         // index 2 give tile 1. The result is 4095 when index reaches the total.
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

         // When no wall tile lies near the hand, the draw falls back to the whole wall.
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
      // Each draw uses one count of coinsValue, and calls stop once it reaches 0.
      coinsValue--;

      return tile;
   }

   private final void recordDiscard(int player, int tile, boolean fromHand)
   {
      int flagBits = 0;

      // fromHand means the tile is the held draw, which is not in the counts.
      if (!fromHand)
      {
         decrementCount(handCounts[player], tile);
      }

      setCount(concealedCounts[player], tile, 7);

      if (bonusCount3[player] == 2)
      {
         flagBits = 1048576;
      }

      // At most 24 entries fit in locks per player.
      locks[player][doraCounts[player]] = tile | flagBits;
      doraCounts[player]++;

      cellIndex = tile;

      bonusCount3[player]--;
      closedFlag = false;

      actionsLeft--;
   }

   private final void markMeldCandidates(int player, int tile)
   {
      for (int i = 0; i < 2; i++)
      {
         if ((flags[player] & 16) != 0)
         {
            setCount(concealedCounts[i], tile, 7);
         }
      }
   }

   private final int computeDiscardFlags(int[] hand, int[] melds, int player, int tile)
   {
      int flagBits = 0;

      int[] remaining;

      incrementCount(remaining = copyArray(hand), tile);

      int noCalls = (coinsValue <= 0) ? 1 : 0;

      if (getCount(handFlags[0], tile) > 0)
      {
         flagBits = 64;
      }

      // No call bits are set once coinsValue reaches 0 or while the high nibble of player is set.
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
               // The rank test keeps the run start inside the tile's own suit. For example, tile
               // 10 with k=2 gives start 8, which has rank 8 and is rejected. A negative start
               // fails in isMeldAvailable.
               if ((tile - k) % 9 < 7 && isMeldAvailable(remaining, tile - k, 4096))
               {
                  flagBits |= 4;

                  break;
               }
            }
         }

         if (getCount(hand, tile) >= 3 && bonusCount2 <= 4)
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

      int noCalls = (coinsValue <= 0) ? 1 : 0;

      if (getCount(handFlags[0], tile) > 0)
      {
         flagBits = 128;
      }

      if (noCalls == 0 && (player & 240) == 0)
      {
         if (hasNoTerminals(melds) && isTenpai(hand, tile))
         {
            flagBits |= 32;
         }

         if (bonusCount2 <= 4)
         {
            for (int k = 0; k < 4; k++)
            {
               int kind = melds[k] & 1044480;
               int index = melds[k] & 4095;

               // Called triplets are added back as three copies, so a fourth copy in hand or the
               // offered tile sets bit 16.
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
      // Each player with a pending bonusCount3 pays 1000 into penaltyCount, which the next
      // settleScore hands to the winner.
      if (bonusCount3[0] > 0)
      {
         scores[0] -= 1000;
         penaltyCount++;
      }

      if (bonusCount3[1] > 0)
      {
         scores[1] -= 1000;
         penaltyCount++;
      }

      for (int i = 0; i < 2; i++)
      {
         if (i != player)
         {
            bonusCount3[i] = 0;
         }
      }

      // A zero actionsLeft closes the call window (see isCallWindowOpen).
      actionsLeft = 0;
   }

   private final void removeTileFromHand(int player, int tile)
   {
      // Only two copies leave the hand, as the called tile completes the triplet. If all four
      // slots are taken, no meld code is recorded.
      setCount(handCounts[player], tile, getCount(handCounts[player], tile) - 2);

      for (int k = 0; k < 4; k++)
      {
         int unusedSlot = 0;
         int slotTile;

         if ((slotTile = handFlags[player][k] & 4095) == 4095)
         {
            handFlags[player][k] = 16384 | tile;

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

         if ((slotTile = handFlags[player][k] & 4095) == 4095)
         {
            // A run is stored by its lowest tile, as encodeTileMask expands it upward from that
            // index.
            int minTile = tile;

            if (tileA < minTile)
            {
               minTile = tileA;
            }

            if (tileB < minTile)
            {
               minTile = tileB;
            }

            handFlags[player][k] = 4096 | minTile;

            return;
         }
      }
   }

   private final void autoDiscard()
   {
      // cursorMask holds one 8-bit field per bitOffset. The low 4 bits give the position in sorted
      // hand order, and bit 7 selects the separately held drawn tile instead.
      int slot = cursorMask >> bitOffset * 8 + 0 & 15;
      int unusedIndex = 0;
      int flag;

      if ((flag = cursorMask >> bitOffset * 8 + 7 & 1) == 0)
      {
         discardTileAt(0, findTileAt(handCounts[0], slot));

         return;
      }

      discardTileAt(0, bestShape[0]);
   }

   private final void discardTileAt(int player, int tile)
   {
      // The held drawn tile is merged into the counts first, so it is cleared along with the other
      // copies.
      incrementCount(handCounts[player], bestShape[player]);

      bestShape[player] = 4095;

      setCount(handCounts[player], tile, 0);

      for (int k = 0; k < 4; k++)
      {
         int kind = handFlags[player][k] & 1044480;
         int slot = handFlags[player][k] & 4095;

         // Slots fill from the front, so a matching triplet is found before the first free slot
         // and becomes 81920, which is 16384|65536.
         if (kind == 16384 && slot == tile)
         {
            handFlags[player][k] |= 65536;

            return;
         }

         if (slot == 4095)
         {
            handFlags[player][k] = 131072 | tile;

            return;
         }
      }
   }

   private final void addTriplet(int player, int tile)
   {
      // Three copies leave the hand, and the code recorded has kind 65536.
      setCount(handCounts[player], tile, getCount(handCounts[player], tile) - 3);

      for (int k = 0; k < 4; k++)
      {
         int unusedSlot = 0;
         int slotTile;

         if ((slotTile = handFlags[player][k] & 4095) == 4095)
         {
            handFlags[player][k] = 65536 | tile;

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

         if ((slotTile = handFlags[1][k] & 4095) == 4095)
         {
            int kind;

            // Alternate kinds are folded to 4096, 16384 or 65536 before storing. lastMove is
            // cleared only when a code is stored.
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

            handFlags[1][k] = kind | (lastMove & 4095);
            lastMove = 4095;

            return;
         }
      }
   }

   private final void markLastMeldOpen(int player)
   {
      // doraCounts[player] must be at least 1, since this marks the latest entry in locks.
      locks[player][doraCounts[player] - 1] |= 2097152;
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

      if (currentTile == 0)
      {
         other = 1;
      }
      else
      {
         other = 0;
      }

      // The winner also collects 1000 per penalty stick held in penaltyCount. For example, base
      // 2000, one repeat and one stick give 3300, while the loser pays only 2300.
      scores[currentTile] += baseScore + repeatCount * 300 + penaltyCount * 1000;
      penaltyCount = 0;

      if (gameMode == 0)
      {
         scores[other] -= baseScore + repeatCount * 300;
      }
      else if (currentTile == 0)
      {
         // For example, a base of 2000 with one repeat adds 115. The total is capped at 3000.
         menuIndex2 += (baseScore + repeatCount * 300) / 20;

         if (menuIndex2 > 3000)
         {
            menuIndex2 = 3000;
         }
      }

      advanceTurn(currentTile == 0, currentTile == 1);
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

      // flags[i] is 0 for the dealer (see resetRound). The seat holds and repeatCount grows when
      // the dealer is among the winners. Otherwise the turn passes and repeatCount resets.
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
         turnCount++;

         if (gameMode == 1)
         {
            turnCount %= 4;
         }

         activePlayer ^= 1;
         repeatCount = 0;
      }
      else
      {
         repeatCount++;
      }

      // This pushes turnCount to 4 or more, outside the 0-3 range the wrap above keeps.
      if (gameMode == 1 && menuIndex2 <= 0)
      {
         turnCount += 4;
      }
   }

   private final boolean isTenpai(int[] hand, int tile)
   {
      int[] scratch = new int[4];
      int[] copy;

      incrementCount(copy = copyArray(hand), tile);

      // Every tile is tried as the discard after adding the offered one, which costs up to 34×34
      // isWinningDiscard calls.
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

         // Runs cannot bridge an empty rank, so the tiles before each gap must split into groups
         // of three. For example, counts 1,1,0 give a sum of 2 at rank 2 and fail. This only
         // prunes; searchMeldSet makes the final decision.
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

      // Honours cannot form runs, so each honour must be a triplet (cleared here) or the single
      // pair. A count of 1 or 4, or a second honour pair, rejects the hand.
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

      // With no honour pair, every suit tile with two or more copies is tried as the pair.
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
            // searchMeldSet resumes from saved positions, so they must be zeroed before each fresh
            // pair trial.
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

      // The masked total must be exactly 14.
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
         scoreBuf1[i] = 0;
         scoreBuf2[i] = 0;
      }
   }

   // Recursively splits the suit tiles into runs and triplets, resuming from the saved positions
   private final int searchMeldSet(int[] counts, int depth)
   {
      // Only the three suit words are checked, so honours must already be cleared by the caller.
      // Returns -1 on failure, 0 when nothing is left, else depth+1.
      if (counts[0] == 0 && counts[1] == 0 && counts[2] == 0)
      {
         return 0;
      }

      // The search resumes from the suit and rank saved per depth in scoreBuf2 and scoreBuf1, so
      // another call without resetSearch continues after the last split found instead of starting
      // over. Ranks 0-8 try a triplet on that rank; ranks 9-15 try a run starting at rank%9, that
      // is 0-6.
      for (int suit = scoreBuf2[depth]; suit < 3; suit++)
      {
         for (int rank = scoreBuf1[depth]; rank < 16; rank++)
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

                  // A result of 0 means this meld emptied the hand, so the next resume moves past
                  // it. Otherwise it stays on this rank so the deeper level can try its next
                  // option first.
                  if (result == 0)
                  {
                     scoreBuf1[depth] = rank + 1;
                  }
                  else
                  {
                     scoreBuf1[depth] = rank;
                  }

                  scoreBuf2[depth] = suit;

                  return depth + 1;
               }
            }
         }

         scoreBuf1[depth] = 0;
      }

      scoreBuf2[depth] = 0;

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
         if (getCount(concealedCounts[player], tile) != 0)
         {
            return true;
         }

         return false;
      }

      int[] masked;

      if (totalCount(masked = intersect(concealedCounts[player], flagSlots[player])) != 0)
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

      // discardTiles holds two banks of five, at indices 0-4 and 5-9, so bonusCount2 must stay at
      // 5 or below or i+5 runs past the array.
      for (int i = 0; i < bonusCount2; i++)
      {
         sum += getCount(copy, normalizeTileIndex(discardTiles[i]));

         if ((flags[player] & 16) != 0)
         {
            sum += getCount(copy, normalizeTileIndex(discardTiles[i + 5]));
         }
      }

      return sum;
   }

   // Returns the tile following the given one, wrapping within its suit or honour group
   private final int normalizeTileIndex(int index)
   {
      // The last tile of each group wraps to the first. For example, 8 becomes 0, 17 becomes 9, 29
      // becomes 27 (group 27-29) and 33 becomes 30 (group 30-33).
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

      // If both low nibbles are equal, the same triplet counts twice.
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

      // A higher bonusCount wins, and ties go to more pairs. A full tie keeps the earlier best.
      if (bonusCount > bestCount)
      {
         update = 1;
      }
      else if (bonusCount == bestCount && currentPairs > bestPairs)
      {
         update = 1;
      }

      if (update != 0)
      {
         bestPairs = currentPairs;
         bestCount = bonusCount;
         bestTile = currentWaitTile;
      }
   }

   private final void resetScoreCounters(int from)
   {
      currentPairs = 0;
      bonusCount = 0;
      currentWaitTile = 0;

      for (int i = from; i < 5; i++)
      {
         candidateTiles[i] = 4095;
      }
   }
}
