import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class MahjongGame extends MainCanvas {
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
  static final String[] messages;

  static OptionSelector menuGameModes;
  static OptionSelector confirmSheet;
  static OptionSelector delaySetting;
  static OptionSelector cmdEnterRecord;
  static OptionSelector menuBanner;
  static OptionSelector autoSetting;
  static int maxStepCount;
  static String soundName;
  static String[] lines;
  static ScrollTextView board;
  static boolean overlayDirty;
  static boolean hasFocus;
  static final String[] bgmFileNames;

  static Player[] players;
  static int savedSound;
  static int currentTrack;
  static boolean isPaused;

  private static int activePlayer;
  private static int gameMode;
  private static int animFrame;
  private static int phase3;
  int menuIndex2;

  private static final String[] heroNames;

  private static int cursorRow;
  private static Image[] images;
  private static String[] infoLines;
  private static int handCount;
  private static int scrollOffset;
  private static int[] counts;
  private static int[] bestScores;
  private static int phase;
  private static int[] scores;
  private static int coinsValue;
  private static final String[] shortRecordLabels;
  private static final String[] longRecordLabels;

  public final void paintScene(Graphics graphics, boolean redraw) throws Exception {
    switch (MainCanvas.sceneId) {
      case 0:
        // Twelve-pixel stripes darken by 0x1100 toward a black 32-pixel centre: 6 * 12 * 2 + 32 =
        // 176 pixels across.
        if (redraw) {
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

          // Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
          graphics.drawImage(images[8], (MainCanvas.playWidth - images[8].getWidth()) / 2, 30, 20);
          graphics.drawImage(images[17], (MainCanvas.playWidth - images[17].getWidth()) / 2, 16, 20);
          graphics.drawImage(images[20], MainCanvas.playWidth / 2,
            MainCanvas.playHeight - images[20].getHeight() - 1, 17);
        }

        // Bit 2 of frameCounter flips every 4 frames, so the prompt alternates between white and
        // black.
        if ((MainCanvas.frameCounter & 0x04) != 0) {
          graphics.setColor(0xffffff);
        } else {
          graphics.setColor(0);
        }
        // The lines are stacked upward from just above images[20], with the last line lowest.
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
          drawBackground2(graphics);
          ItemList.paint(graphics);

          if (MainCanvas.sceneId == 6) {
            graphics.setClip(0, 0, MainCanvas.playWidth, MainCanvas.playHeight);
          }
        }
        break;

      case 3:
        {
          drawBackground(graphics);
          // The translation centres a fixed 176 x 180 layout on the play area.
          graphics.translate((MainCanvas.playWidth - 176) / 2, (MainCanvas.playHeight - 180) / 2);
          graphics.setColor(0);
          graphics.fillRect((MainCanvas.playWidth - 120) / 2 - 10, 28, 140, 87);

          graphics.setColor(0xffffff);
          graphics.drawString("Records", 1, 0, 20);

          // Five of the 36 record rows are shown from phase onward. Rows 0-23 use
          // shortRecordLabels and rows 24-35 use longRecordLabels, so phase must stay at most 31.
          for (int i = 0; i < 5; i++) {
            int y = (i * 17) + 29;
            int index;
            if ((index = i + phase) < 24) {
              graphics.drawString(shortRecordLabels[index], (MainCanvas.playWidth - 120) / 2, y, 20);
            } else {
              graphics.drawString(longRecordLabels[index - 24], (MainCanvas.playWidth - 120) / 2, y, 20);
            }
            graphics.drawString(new StringBuffer().append(counts[index]).append("Times").toString(),
              MainCanvas.playWidth - ((MainCanvas.playWidth - 120) / 2) - 5, y, 24);
          }
          drawBar(graphics, MainCanvas.playWidth - ((MainCanvas.playWidth - 140) / 2) - 4, 28, 87, phase, 5, 36);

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
        // The board is repainted only when it is marked dirty or a full redraw is asked for. The
        // flag is cleared once it has been painted.
        if (!overlayDirty && !redraw) {
          break;
        }
        board.paint(graphics, 0, 0);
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
          graphics.drawString(heroNames[phase3], 20, 50, 20);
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
          paintHand(graphics, 0);

          if (gameMode == 0) {
            graphics.drawImage(images[3], 12, 11, 20);
          } else {
            graphics.drawImage(images[2], 12, 2, 20);
            graphics.drawImage(images[3], 12, 11, 20);
          }

          drawNumber(graphics, coinsValue, 42, 13);
          drawScoreBar(graphics);
          drawTimer(graphics, menuIndex2);

          graphics.setColor(0);
          graphics.fillRect((MainCanvas.playWidth - 120) / 2 - 10, 28, 140, 100);

          if (infoLines != null) {
            // Six rows are read from scrollOffset, so scrollOffset + 5 must be a valid index into
            // infoLines.
            for (int i = 0; i < 6; i++) {
              drawMenuItem(graphics, infoLines[scrollOffset + i], (16 * i) + 29);
            }
          }
          drawBar(graphics, MainCanvas.playWidth - ((MainCanvas.playWidth - 140) / 2) - 4, 28, 100, scrollOffset, 6, handCount);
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

          drawNumber(graphics, coinsValue, 42, 13);
          drawScoreBar(graphics);
          drawTimer(graphics, menuIndex2);

          graphics.setColor(0);
          // This is the same panel as scene 18, moved down 26 pixels.
          graphics.fillRect((MainCanvas.playWidth - 120) / 2 - 10, 54, 140, 100);

          if (infoLines != null) {
            for (int i = 0; i < 6; i++) {
              drawMenuItem(graphics, infoLines[scrollOffset + i], (16 * i) + 55);
            }
          }
          drawBar(graphics, MainCanvas.playWidth - ((MainCanvas.playWidth - 140) / 2) - 4, 54, 100, scrollOffset, 6, handCount);
        }
        break;
    }
  }

  public final void handleKeys() throws Exception {
    int keys;
    // Bit 1 of the returned key mask is the back action, and 0x70 covers the select actions.
    if (((keys = ItemList.handleKeys(MainCanvas.pressedActions,
          MainCanvas.actionState)) & 1) != 0) {
      switch (MainCanvas.sceneId) {
        case 1: MainCanvas.setNextScene(0); break;
        case 2: MainCanvas.setNextScene(1); break;
        case 6: MainCanvas.setNextScene(1); break;

        // The player is stopped before returning to scene 10, so scene 10's own track starts
        // fresh.
        case 11:
          stopPlayer();
          gotoScene(10);
          break;
        case 12: MainCanvas.setNextScene(11); break;
      }
    }
    if ((keys & 0x70) != 0) {
      OptionSelector selected;
      if ((selected = ItemList.getSelected()) == cmdBack) {
        MainCanvas.setNextScene(6);
        return;
      } else if (selected == cmdResume) {
        gotoScene(10);
        return;
      } else if (selected == backgroundSprite) {
        MainCanvas.setNextScene(1);
        return;
      } else if (selected == cmdRetry) {
        MainCanvas.setNextScene(1);
        return;
      } else if (selected == cmdNext) {
        if (MainCanvas.sceneId == 1) {
          MainCanvas.setNextScene(2);
        }
        if (MainCanvas.sceneId == 11) {
          MainCanvas.setNextScene(12);
        }
        return;
      } else if (selected == cmdRecords) {
        MainCanvas.setNextScene(3);
        return;
      } else if (selected == cmdOptions) {
        MainCanvas.setNextScene(4);
        return;
      } else if (selected == cmdNone) {
        return;
      } else if (selected == cmdHelp) {
        showDialog(3, confirmMessages[3]);
        return;
      } else if (selected == cmdStart) {
        showDialog(0, confirmMessages[0]);
        return;
      } else if (selected == backSheet) {
        saveRecord();
        return;
      } else if (selected == bannerSheet) {
        // Clearing currentTrack makes the next updateMusic call restart the track, and playTrack
        // then applies the volume from the new bannerSheet index.
        if ((keys & 0x60) != 0) {
          currentTrack = -1;
        }
        saveRecord();
        return;
      } else if (selected == drawBanner) {
        saveRecord();
        return;
      } else if (selected == buttonSheet) {
        saveRecord();
        return;
      } else if (selected == lengthSetting) {
        saveRecord();
        return;
      } else if (selected == colorSetting) {
        saveRecord();
        return;
      } else if (selected == cmdSave) {
        return;
      } else if (selected == cmdHelpAlt) {
        showDialog(2, confirmMessages[2]);
        return;
      } else if (selected == cmdQuit) {
        showDialog(1, confirmMessages[1]);
        return;
      } else if (selected == backBanner) {
        return;
      } else if (selected == menuGameModes) {
        return;
      } else if (selected == confirmSheet) {
        return;
      } else if (selected == delaySetting) {
        return;
      } else if (selected == cmdEnterRecord) {
        // The three selector indices are copied before scene 9 starts, so the new game reads its
        // settings from gameMode, phase3 and animFrame.
        gameMode = menuGameModes.getIndex();
        phase3 = confirmSheet.getIndex();
        animFrame = delaySetting.getIndex();
        MainCanvas.setNextScene(9);
      }
    }
  }

  final void drawBackground2(Graphics graphics) throws Exception {
    for (int i = -(images[19].getWidth() / 2); i < MainCanvas.playHeight; i += images[19].getWidth()) {
      graphics.drawImage(images[19], i, MainCanvas.playHeight - images[19].getHeight(), 20);
    }
    graphics.drawImage(images[18], 0, MainCanvas.playHeight - images[18].getHeight(), 20);
    graphics.drawImage(images[18], 64, MainCanvas.playHeight - images[18].getHeight(), 20);
    graphics.drawImage(images[18], 96, MainCanvas.playHeight - images[18].getHeight(), 20);
    graphics.drawImage(images[18], 160, MainCanvas.playHeight - images[18].getHeight(), 20);

    graphics.setColor(0xad8c52);
    // The height of the top band comes from maxStepCount.
    graphics.fillRect(0, 0, MainCanvas.playWidth, maxStepCount);
    graphics.setColor(0xffffff);
    graphics.drawString(soundName, 1, 4, 20);
  }

  /**
   * Choice 1 wipes the records but keeps the settings. Choice 2 restores the default settings but
   * keeps the records, then returns to the scene that led here.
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
   * Only the 36 record counts and the 2 best scores are cleared. The option selectors keep their
   * indices.
   */
  final void resetDefaults() {
    for (int i = 0; i < 36; i++) {
      counts[i] = 0;
    }
    for (int i = 0; i < 2; i++) {
      bestScores[i] = 0;
    }
  }

  /**
   * savedSound is taken after backSheet is set, so it holds the new default.
   */
  final void initDefaults() {
    backSheet.setIndex(1);
    savedSound = backSheet.getIndex();
    bannerSheet.setIndex(3);
    drawBanner.setIndex(3);
    buttonSheet.setIndex(3);
    lengthSetting.setIndex(1);
    colorSetting.setIndex(1);
    menuBanner.setIndex(0);
    autoSetting.setIndex(0);
    menuGameModes.setIndex(0);
    confirmSheet.setIndex(1);
    delaySetting.setIndex(2);
  }

  /**
   * The read order must match writeState exactly: 11 option indices, then 36 record counts, then 2
   * best scores, for 49 ints or 196 bytes. Reordering or inserting a field makes older saved data
   * load into the wrong settings.
   */
  final void readState(DataInputStream stream) throws Exception {
    backSheet.setIndex(stream.readInt());
    bannerSheet.setIndex(stream.readInt());
    drawBanner.setIndex(stream.readInt());
    buttonSheet.setIndex(stream.readInt());
    lengthSetting.setIndex(stream.readInt());
    colorSetting.setIndex(stream.readInt());
    menuBanner.setIndex(stream.readInt());
    autoSetting.setIndex(stream.readInt());
    menuGameModes.setIndex(stream.readInt());
    confirmSheet.setIndex(stream.readInt());
    delaySetting.setIndex(stream.readInt());

    for (int i = 0; i < 36; i++) {
      counts[i] = stream.readInt();
    }
    for (int i = 0; i < 2; i++) {
      bestScores[i] = stream.readInt();
    }
  }

  /**
   * savedSound is refreshed here so it always matches the value just written.
   */
  final void writeState(DataOutputStream stream) throws Exception {
    stream.writeInt(backSheet.getIndex());
    savedSound = backSheet.getIndex();
    stream.writeInt(bannerSheet.getIndex());
    stream.writeInt(drawBanner.getIndex());
    stream.writeInt(buttonSheet.getIndex());
    stream.writeInt(lengthSetting.getIndex());
    stream.writeInt(colorSetting.getIndex());
    stream.writeInt(menuBanner.getIndex());
    stream.writeInt(autoSetting.getIndex());
    stream.writeInt(menuGameModes.getIndex());
    stream.writeInt(confirmSheet.getIndex());
    stream.writeInt(delaySetting.getIndex());

    for (int i = 0; i < 36; i++) {
      stream.writeInt(counts[i]);
    }
    for (int i = 0; i < 2; i++) {
      stream.writeInt(bestScores[i]);
    }
  }

  /**
   * All 7 player slots are dropped before starting, so at most one track is ever held. Music plays
   * only when backSheet's index is 1. The volume follows bannerSheet, for example index 3 gives (3
   * + 1) * 20 = 80.
   */
  final void playTrack(int track, int loops) throws Exception {
    stopPlayer();
    for (int i = 0; i < 7; i++) {
      players[i] = null;
    }
    if (backSheet.getIndex() != 1) {
      currentTrack = -1;
      return;
    }
    // Track numbers index both players and bgmFileNames, so track must be 0..6.
    players[track] = createPlayer(new StringBuffer().append("/").append(bgmFileNames[track]).append(".mid").toString(),
      "audio/midi");
    setVolume((bannerSheet.getIndex() + 1) * 20);
    startPlayer(players[track], loops);
    // currentTrack is set only after start succeeds. If start throws, the next updateMusic call
    // tries again.
    currentTrack = track;
  }

  public final void updateMusic() throws Exception {
    // Index 0 silences music, and currentTrack = -1 makes the track start again once sound is
    // re-enabled.
    if (backSheet.getIndex() == 0) {
      if (currentTrack >= 0) {
        stopPlayer();
      }
      currentTrack = -1;
      return;
    }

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

      case 10:
        switch (cursorRow) {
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

    // The currentTrack check keeps an already-playing track from restarting every frame. Scenes
    // not listed leave track at -1, so whatever is playing continues.
    if (track != -1 && currentTrack != track) {
      // Tracks 4 and 5 play once, and only when isPaused is set. Otherwise the player is stopped
      // and isPaused is cleared, so the flag works as a one-shot trigger.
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

  /**
   * The first three ints hold 9 fields each, in bits 0-26. counts[3] holds only 7 fields, in bits
   * 0-20, so tiles run from 0 to 33.
   */
  static final int totalCount(int[] counts) {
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

  /**
   * Counts are clamped to 0..7 so a value never spills into the next tile's field. Unlike
   * getCount, tile has no upper check, so tile / 9 must be a valid index into counts.
   */
  static final void setCount(int[] counts, int tile, int count) {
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
    // The mask clears only this tile's 3-bit field; bit 31 is also cleared, but no field reaches
    // it, since the top field ends at bit 26. Example: tile 11 gives index 1, shift 2, so bits 6-8
    // of counts[1] become count.
    counts[index] = counts[index] & (0x7fffffff ^ 0x7 << (shift * 3)) | (count << (shift * 3));
  }

  static final void setAll(int[] counts, int first, int second, int third, int fourth) {
    counts[0] = first;
    counts[1] = second;
    counts[2] = third;
    counts[3] = fourth;
  }

  /**
   * The cap of 4 keeps every field at most 4, so a single add never carries into the neighbouring
   * tile.
   */
  static final boolean incrementCount(int[] counts, int tile) {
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

  /**
   * Refusing at zero keeps the subtraction from borrowing out of the neighbouring tile's field.
   */
  static final boolean decrementCount(int[] counts, int tile) {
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

  /**
   * The addition is done on whole packed ints. It is correct per tile only while no field goes
   * past 7. For example, 4 + 4 in one field carries into the next tile's field.
   */
  static final void addAll(int[] counts, int[] other) {
    for (int i = 0; i < 4; i++) {
      counts[i] += other[i];
    }
  }

  /**
   * Every field of other must be at most the matching field of counts. Otherwise the borrow
   * corrupts the adjacent tile.
   */
  static final void subtractAll(int[] counts, int[] other) {
    for (int i = 0; i < 4; i++) {
      counts[i] -= other[i];
    }
  }

  // The low 12 bits of a code hold the tile, the next bits the kind of set.
  static final void addEncoded(int[] counts, int code) {
    // For example, code 0x4005 gives tile 5 with flag 0x4000, which adds 3 << 15 to counts[0].
    addFlags(counts, code & 0xfff, code & 0xff000);
  }

  /**
   * A run flag adds one copy each of tile, tile+1 and tile+2, so shift must be at most 6 to stay
   * inside this int's fields. The other flags add 3, 4 or 2 copies of one tile. Any flag value not
   * listed leaves counts unchanged.
   */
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

  /**
   * This mirrors addFlags and has no underflow check. The same set must already be counted, or a
   * field borrows from its neighbour.
   */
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

  /**
   * Each mask keeps whole 3-bit fields of one int. For example, mask 0x1ff keeps the first three
   * tiles of that int.
   */
  static final int[] maskCopy(int[] counts, int mask0, int mask1, int mask2, int mask3) {
    int[] result;
    (result = new int[4])[0] = counts[0] & mask0;
    result[1] = counts[1] & mask1;
    result[2] = counts[2] & mask2;
    result[3] = counts[3] & mask3;
    return result;
  }

  /**
   * This is a bitwise AND per field, not a per-tile minimum. For example, counts of 2 and 1 give 0
   * and counts of 3 and 2 give 2, so it is exact only against masks of whole fields.
   */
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
}
