import game.ActorConfig;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {

  public ShopCanvas host;
  public ActorConfig player;

  short[][] tiles2;
  protected static int[] cameraBounds = new int[4];
  int[] bounds;
  int[] buffer;
  public byte[] flags;
  int[] state;

  protected Image[][] imageSets;
  protected Image[][] images;

  public game.Battle audio;
  public Object[] tracks;

  public int[] lastHit;
  boolean dirty2;
  public boolean locked = false;
  int[][] layout;

  /**
   * Mode 0 takes the unit type from the level drop table, and mode 1 uses the index directly. Any
   * other mode leaves target unchanged.
   */
  private void createDrop(int group, game.Actor unit, int index,
                        int mode) {
    unit.matrix = new int[1][12];
    unit.frameSet = 28;

    if (mode == 0) {
      unit.target = (eventTable[group][0][index]);
    } else if (mode == 1) {
      unit.target = (index);
    }

    setAnimation((Unit) unit, (int) unitTypes[unit.target], 0);

    // Places the unit at the horizontal center of bounds, half a height above bounds[1].
    game.Actor.setPosition(unit, (bounds[0] + (bounds[2] >> 1)),
                              (bounds[1] - (bounds[3] >> 1)));

    unit.frameIndex[0] = (actionData[unit.frameSet]
                                     [unit.extras[0]][unit.speed][1]);
    unit.mode = (1);
    int[] offsets = {0, 0, 0};
    offsets[0] = (randomSpread(21) + 7);
    offsets[1] = (-5);
    offsets[2] = (-40);
    unit.applySpeeds(offsets);
    unit.sizes[0] = randomInt(11);
    // The first two mask/set pairs leave bits 3 (the low two bits) plus 8; the second pair keeps
    // only bit 8 (from 12) and adds 1, ending with moveBits 9.
    unit.moveBits &= 3;
    unit.moveBits |= 8;
    unit.toggles[4] = true;
    unit.moveBits &= 12;
    unit.moveBits |= 1;

    // patrolBox[2] is the width of the walkable range, which starts at 10. It is 240 per tile-width
    // unit minus 20; for example, a tile width of 2 gives 460.
    unit.patrolBox[0] = (10);

    unit.patrolBox[2] = (240 * (roomSizes[(stageRooms[stage]
            [(room * 3)]) * 2]) - 20);

    setupSprite(unit, 0, 22, 0, 0, 1, 26, 0, 1, -1,
        1, 0);
  }

  /**
   * Collects pickups within range of the player. A pickup claims the first unclaimed entry (column
   * 3 == 0) among this chapter's rows, skipping one unclaimed entry for every out-of-range pickup
   * seen earlier in the scan. Row k = 0 of each group is the header, with the chapter in [0][0],
   * so the search starts at k = 1.
   */
  private void collectItems(game.Actor[] items, byte[][][] flagsArr) {
    int blocked = 0;
    int taken = 0;
    if (items != null) {
      for (int i = (0); i < (items.length); i++) {
        if (items[i] != null) {
          if (resolveContact(player, items[i],
              (2), 0, false) < 3000) {
            for (int j = (0); j < (flagsArr.length);
                 j++) {
              if (flagsArr[j][0][0] == room) {
                for (int k = (1);
                     k < (flagsArr[j].length); k++) {
                  if (flagsArr[j][k][3] == 0) {
                    // The taken counter only catches up to blocked after that many unclaimed
                    // entries are passed over, so entries keep their positional pairing with
                    // pickups across the scan.
                    if (taken == blocked) {
                      flagsArr[j][k][3] = (1);
                      onUnitKilled(items[i].target);

                      player.params[5] =
                              cycleValue(player.params[5],
                              1, 1, 3);
                      setupSprite(
                              player, player.params[5], 23,
                              items[i].posX, items[i].posY,
                              player.dir, 26, 1, 1, -1,
                              0, 1);

                      // Clearing the pickup also ends the claim search, so one pickup marks
                      // exactly one entry.
                      items[i] = null;
                      break;
                    }
                    taken++;
                  }
                }
              }
            }
          } else {
            blocked++;
          }
        }
      }
    }
  }

  /**
   * Touches every grid actor near the player. Ids 31..40 are held back while ownedItems.length >=
   * maxItems: the sound plays once on entry and toggles[17] latches until the player walks away. Any
   * other near actor is consumed like a pickup.
   */
  private void handleUnitGrid(game.Creature creature) {
    if (creature.children != null) {
      for (int i = (0); i < (creature.children.length); i++) {
        if (creature.children[i] != null) {
          for (int j = (0); j < (creature.children[i].length);
               j++) {
            if (creature.children[i][j] != null) {
              if (resolveContact(player,
                  (creature.children[i][j]), (2), 0,
                  false) < 3000) {
                if (creature.children[i][j].target >= 31 &&
                    creature.children[i][j].target <= 40 &&
                    ownedItems.length >= maxItems) {
                  // The toggles[17] latch keeps sound 132 from repeating every frame while the
                  // player stands on the actor.
                  if (!creature.children[i][j].toggles[17]) {
                    queueEvent(132);
                  }

                  creature.children[i][j].toggles[17] = true;
                } else {
                  onUnitKilled(creature.children[i][j].target);

                  player.params[5] =
                          cycleValue(player.params[5],
                          1, 1, 3);
                  setupSprite(player,
                      player.params[5], 23,
                      (creature.children[i][j].posX),
                      (creature.children[i][j].posY),
                      player.dir, 26, 1, 1, -1, 0, 1);
                  creature.children[i][j] = null;
                }
              } else {
                // Resetting the latch out of range lets the sound play again on the next approach.
                creature.children[i][j].toggles[17] = false;
              }
            }
          }
        }
      }
    }
  }

  /**
   * The id indexes the sounds table, which has 41 entries, so ids must stay in 0..40 or the lookup
   * throws when flags[0] is 0.
   */
  private void onUnitKilled(int id) {
    applyReward(id, 1, 0);

    // Ids 31..40 set a hit-point value that rises 5% per pickup on this stage. The per-stage
    // counter is clamped to 8 before use, so the factor runs from 80% to 120%. For example, a base
    // of 200 with counter 4 gives 200 * 100 / 100 = 200.
    if (id >= 31 && id <= 40) {
      if (gameVars[90 + stage] > 8) {
        gameVars[90 + stage] = (8);
      }

      slotStats[gameVars[12]] = baseStats
              [slotData[gameVars[12]][1]][(0)] *
              (80 + 5 * gameVars[90 + stage]) / 100;
      // The increment runs after the clamp, so the stored counter can reach 9, but the next call
      // clamps it back to 8 first.
      gameVars[90 + stage]++;
    }

    // Sounds play only when flags[0] is 0.
    if (flags[0] == 0) {
      // sound played for each item type, -1 for none
      byte[] sounds = {-1, -1, -1, 66, 67, 68, 69,
          70, 71, 90, 91, 92, 93, -1, 1, 2, 3, 4, 5,
          6, 7, 8, 9, 72, 73, 74, 75, 76, 77,
          78, 79, 80, 81, 82, 83, 84, 85, 86, 87,
          88, 89};

      if (sounds[id] >= 0) {
        queueEvent(sounds[id]);
      }

      // Ids 35 and 36 play an extra sound on top of the table entry.
      if (id == 35) {
        queueEvent(125);
      } else if (id == 36) {
        queueEvent(126);
      }
    }
  }

  /**
   * Updates and horizontally clamps every grid actor. While locked, animation still ticks, but
   * hits, movement and clamping are frozen.
   */
  private void updateUnitGrid(game.Creature creature) {
    if (creature == null) { return; }

    if (creature.children != null) {
      for (int i = (0); i < (creature.children.length); i++) {
        if (creature.children[i] != null) {
          for (int j = (0); j < (creature.children[i].length);
               j++) {
            if (creature.children[i][j] != null) {
              if (creature.children[i][j].mode == 0) {
                updateAnimation((Unit) creature.children[i][j]);
              }

              if (!locked) {
                updateVertical((creature.children[i][j]));
                updateHorizontal(
                        creature.children[i][j]);

                // Keeps posX inside [patrolBox[0], patrolBox[0] + patrolBox[2]]. The clamp runs after
                // updateHorizontal so that a move this frame cannot leave the range.
                if (creature.children[i][j].posX <
                        (creature.children[i][j].patrolBox[(0)])) {
                  creature.children[i][j].posX =
                          (creature.children[i][j].patrolBox[(0)]);
                } else if (creature.children[i][j].posX >
                        (creature.children[i][j].patrolBox[(0)] +
                                creature.children[i][j].patrolBox[(2)])) {
                  creature.children[i][j].posX =
                          (creature.children[i][j].patrolBox[(0)] +
                                  creature.children[i][j].patrolBox[(2)]);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Unlike the grid update, frames advance even while locked; only hit resolution is skipped.
   */
  private void updateUnits(game.Actor[] units) {
    if (units != null) {
      for (int i = (0); i < (units.length); i++) {
        if (units[i] != null) {
          if (units[i].mode == 0) {
            updateAnimation((Unit) units[i]);
          }

          advanceFrame((units[i].matrix[0]),
                  units[i]);

          if (!locked) {
            updateVertical((units[i]));
          }
        }
      }
    }
  }

  /**
   * Overlap of two boxes in a y-up frame where (x, y) is the left edge and top, and height extends
   * downward to y - h. Left is the larger x, top the smaller y, right the smaller x + w, bottom
   * the larger y - h. Example: (0,10,10,10) and (5,8,10,10) give {5, 8, 5, 6}. Disjoint boxes give
   * a zero or negative width or height; the result is not clamped.
   */
  public int[] intersectRect(int x1, int y1, int w1, int h1,
                             int x2, int y2, int w2, int h2) {

    int[] result = {0, 0, 0, 0};
    result[(0)] = x1 > x2 ? x1 : x2;
    result[(1)] = y1 < y2 ? y1 : y2;

    int right = x1 + w1 < x2 + w2 ? x1 + w1
            : x2 + w2;
    int bottom = y1 - h1 > y2 - h2 ? y1 - h1
            : y2 - h2;

    result[(2)] = right - result[(0)];

    result[(3)] = result[(1)] - bottom;

    return result;
  }

  /**
   * If the current slot is marked active, it is released and its count decremented before
   * switching, so counts match the active marks.
   */
  private void selectPlayerSlot(int index) {
    if (player.frameData[player.kind]
            [(1)][(0)] == 1) {
      player.frameData[player.kind]
              [(1)][(0)] = (0);
      player.frameCounters[player.kind]--;
    }

    player.team = ((byte) index);
    player.slotLevel = (slotData
            [player.team][(2)]);
    player.kind =
            (slotData[player.team][(1)]);
  }

  /**
   * Levels are capped at 4. The recorded previous level goes to gameVars[23] before the increment, and
   * the progress timer restarts at zero.
   */
  private void checkLevelUp() {
    if (player.slotLevel < 4 && slotValues[player.team] >=
            getLevelCost(player.kind, player.slotLevel)) {
      gameVars[23] = (short) (player.slotLevel);

      slotData[player.team][(2)]++;
      player.slotLevel = (slotData
              [player.team][(2)]);

      slotValues[player.team] = (0);

      setupSprite(player, 0, 17, 0, 0, player.dir,
          26, 1, 1, -1, 1, 1);
      queueEvent(131);

      cancelQueued();
    }
  }

  /**
   * A flag of 0 means no playback at all; otherwise it is passed to start as the loop setting.
   */
  private void playMusic(int id, int flag) {
    if (flag != 0) {
      stopMusic();
      layout[(0)][(0)] = id;
      loadMusic(id);
      audio.start(tracks[id], (1), (1), flag, (1));
    }
  }

  /**
   * Only stages 0..9 are mapped; any other stage plays track 0. Loops is fixed at -1, so the guard
   * always passes.
   */
  private void playStageMusic() {
    int track = (0);
    int loops = (-1);

    switch (stage) {
      case 0:
        track = 6;
        break;
      case 1:
        track = 4;
        break;
      case 2:
        track = 2;
        break;
      case 3:
        track = 1;
        break;
      case 4:
        track = 3;
        break;
      case 5:
        track = 0;
        break;
      case 6:
        track = 2;
        break;
      case 7:
        track = 3;
        break;
      case 8:
        track = 1;
        break;
      case 9:
        track = 0;
        break;
    }

    if (loops != 0) {
      stopMusic();
      layout[(0)][(0)] = track;
      loadMusic(track);
      audio.start(tracks[track], (1), (1), loops, (1));
    }
  }

  /**
   * Stops only the track recorded in layout[0][0]. Stop failures are ignored so that an unloaded
   * track does not abort the caller.
   */
  public void stopMusic() {
    for (int i = (0); i < (tracks.length); i++) {
      if (layout[(0)][(0)] == i) {
        try {
          game.Battle.stop(tracks[i], (1));
        } catch (Exception e) {
        }
      }
    }
  }

  protected void loadMenuMusic() {
    tracks[8] =
            audio.load("/data/music/music_8.mid", (1));
  }

  /**
   * Only tracks[id] is cleared, however many times the loop runs; other loaded tracks stay
   * referenced.
   */
  protected void loadMusic(int id) {
    for (int i = (0); i < (tracks.length); i++) {
      tracks[id] = (null);
    }
    tracks[id] =
            audio.load(
                    "/data/music/music_" + id + ".mid", (1));
  }

  public void onKeyFire(int key) {
    // Keys -3/52 unmute and -4/54 mute the audio channel. The key is consumed so the press is not
    // handled twice.
    if (getKeyState((-3)) == 1 || getKeyState(52) == 1) {
      game.Battle.setMuted((byte) 1, false);
      game.Battle.flush();
      setKeyState(key, 0);
    } else if (getKeyState((-4)) == 1 || getKeyState(54) == 1) {
      game.Battle.setMuted((byte) 1, true);
      game.Battle.flush();
      setKeyState(key, 0);
    }

    // Keys -7/-11 restore state and flags, then resume the remembered track when flags[0] is 1.
    if (getKeyState((-7)) == 1 ||
            getKeyState((-11)) == 1) {
      setKeyState(key, 0);

      setState(state, state[1]);
      setFlags(flags, flags[1]);

      if (flags[0] == 1) {
        playMusic(layout[0][0], -1);
      }
    }
  }

  public void onKeyAction(int key) {
    switch (key) {
      case (-7):
        setKeyState(key, 0);
        setState(state, state[1]);
        setFlags(flags, flags[1]);
        if (flags[0] == 1) {
          playMusic(layout[0][0], -1);
        }
        break;
    }
  }

  /**
   * Moves the gameVars[66] cursor within 0..gameVars[67]-1.
   */
  public void onKeyMove(int key) {
    if (getKeyState(52) == 1 ||
            getKeyState((-3)) == 1) {
      setKeyState(key, 0);
      if (gameVars[66] > 0) {
        gameVars[66]--;
      }
    } else if (getKeyState((-4)) == 1 ||
            getKeyState(54) == 1) {
      setKeyState(key, 0);
      if (gameVars[66] < gameVars[67] - 1) {
        gameVars[66]++;
      }
    }

    if (getKeyState((-7)) == 1 ||
            getKeyState((-11)) == 1) {
      setKeyState(key, 0);

      setState(state, state[1]);
      setFlags(flags, flags[1]);

      if (flags[0] == 1) {
        playMusic(layout[0][0], -1);
      }
    }
  }

  /**
   * Replaces the tables with empty arrays rather than null, so length checks elsewhere still work.
   * The length check makes repeated calls no-ops.
   */
  private void releaseData(int index) {
    if (keyRepeat[index].length != 0) {
      keyRepeat[index] = new short[0][];

      keyState[index] = new short[0][][];

      frameBounds[index] = new short[0][];
      altFrameBounds[index] = new short[0][];
      actionData[index] = new short[0][][];
    }
  }

  private void releaseImages(int index) {
    if (images[index] != null &&
            images[index].length > 0) {
      for (int i = (0); i < (images[index].length);
           i++) {
        if (images[index][i] != null) {
          images[index][i] = (null);
        }
      }
    }
  }

  private void unloadAreaData(int index) {
    if (imageSets[index].length > 0) {
      for (int i = (0);
           i < (imageSets[index].length); i++) {
        if (imageSets[index][i] != null) {
          imageSets[index][i] = (null);
        }
      }
    }
  }

  /**
   * Mode selects the hit test. Modes 0, 1 and 5 test a1's body box against a2. Mode 2 tests each
   * active projectile slot of a1. Mode 3 tests a1's body against a2's slots. Mode 4 tests a1's
   * active-kind slots against a2's slots. Modes 3 and 4 consume the slot on contact.
   */
  private void applyAttack(int mode, game.Actor a1, game.Actor a2) {
    int hitIndex = 0;
    int frame1 = a1.frameSet;
    int frame2 = a2.frameSet;
    short[][][] table = (short[][][]) null;

    if (mode == 0) {
      table = frameBounds;
      hitIndex = (0);
    } else if (mode == 1) {
      table = altFrameBounds;
      hitIndex = (1);
    } else if (mode == 2) {
      table = altFrameBounds;
      hitIndex = (2);
    } else if (mode == 3) {
      // Mode 3 leaves hitIndex at 0.
      if (mode <= 4) {
        table = altFrameBounds;
      }
    } else if (mode == 5) {
      table = altFrameBounds;
      hitIndex = (3);
    }

    switch (mode) {
      case 0:
      case 1:
      case 5:
        // Box width and height are right minus left and bottom minus top of the current frame
        // entry. The x edge mirrors when dir is not 1.
        int bw = table[frame1][a1.frameIndex
                [(0)]][(2)] -
                table[frame1][a1.frameIndex[(0)]]
                        [(0)];
        int bh = table[frame1][a1.frameIndex
                [(0)]][(3)] -
                table[frame1][a1.frameIndex[(0)]]
                        [(1)];

        if (applyHit(mode, a1, a2, frame1,
            frame2, a1.posX +
                ((a1.dir == 1) ?
                 table[frame1][a1.frameIndex
                         [(0)]][(0)] :
                 -table[frame1][a1.frameIndex
                         [(0)]][(2)]),
            a1.posY - table[frame1][a1.frameIndex
                    [(0)]][(1)], bw, bh,
            hitIndex) == 1000) {
          // Only hits landed by frame set 0 feed the player's level-up timer, and only below level
          // 4.
          if (frame1 == 0) {
            if (player.slotLevel < 4) {
              slotValues[player.team]++;
            }
          }
        }
        break;
      case 2:
        for (int i = (0); i < (a1.frameData.length); i++) {
          if (a1.frameData[i] != null) {
            for (int j = (0);
                 j < (a1.frameData[i].length); j++) {
              int[] slot = a1.frameData[i][j];
              if (slot[(0)] == 1) {
                short s = actionData[slot[(11)]]
                        [slot[(7)]][slot[(6)]][(1)];

                if (applyHit(mode, a1, a2, frame1,
                    frame2,
                    slot[(3)] +
                        ((slot[(5)] == 1) ?
                         altFrameBounds[slot[(11)]]
                                 [s][(0)] :
                         -altFrameBounds[slot[(11)]]
                                 [s][(2)]),
                    (slot[(4)] -
                        altFrameBounds[
                                slot[(11)]][s][(1)]),
                    altFrameBounds[slot[(11)]][s][(2)] -
                            altFrameBounds[slot[(11)]]
                                    [s][
                                    (0)],
                    altFrameBounds[slot[(11)]][s][(3)] -
                            altFrameBounds[slot[(11)]]
                                    [s][
                                    (1)],
                    hitIndex) == 1000) {
                  // For certain sprite kinds, a matching slot chains to its next skill step.
                  // Columns 13 and 14 are read before they are overwritten, and 12 goes last
                  // because it indexes the lookups.
                  if (a1.frameSet == 0 &&
                      (weaponTable[i][(7)] ==
                       3 ||
                       weaponTable[i][(7)] ==
                       9 ||
                       weaponTable[i][(7)] ==
                       12) &&
                      slot[(7)] == 7 &&
                      slot[(12)] > -1) {
                    slot[(6)] = (0);

                    slot[7] = slot[13];
                    actionData[slot[(11)]]
                            [slot[(7)]]
                            [actionData[
                                    slot[(11)]]
                                    [
                                    slot[(7)]]
                                    .
                                            length -
                            1][(0)] =
                            (short) slot[14];
                    slot[13] = game.Actor.animations
                            [a1.state][slot[12]][(9)];
                    slot[14] = game.Actor.animations
                            [a1.state][slot[12]][(10)];
                    slot[12] = game.Actor.animations
                            [a1.state][slot[12]][(8)];
                  } else if (a1.state == 11 ||
                          a1.state == 15) {
                    slot[(0)] = (0);
                    a1.frameCounters[i]--;
                  }
                }
              }
            }
          }
        }
        break;
      case 3:
        for (int i = (0); i < (a2.frameData.length); i++) {
          if (a2.frameData[i] != null) {
            for (int j = (0);
                 j < (a2.frameData[i].length); j++) {
              int[] slot = a2.frameData[i][j];
              if (slot[(0)] == 1) {
                int w1 =
                        table[frame1][a1.frameIndex[(0)]]
                                [(2)] -
                                table[frame1]
                                        [a1.frameIndex
                                        [
                                        (0)]][(0)];
                int h1 =
                        table[frame1][a1.frameIndex[(0)]]
                                [(3)] -
                                table[frame1]
                                        [a1.frameIndex
                                        [
                                        (0)]][(1)];

                int x1 = a1.posX +
                        ((a1.dir == 1) ?
                         table[frame1][a1.frameIndex
                                 [(0)]][(0)] :
                         -table[frame1]
                                 [a1.frameIndex[(0)]]
                                 [(2)]);

                int y1 = a1.posY -
                        table[frame1][a1.frameIndex[(0)]]
                                [(1)];

                short s = actionData[slot[(11)]]
                        [slot[(7)]][slot[(6)]][(1)];

                int x2 = slot[(3)] +
                        ((slot[(5)] == 1) ?
                         altFrameBounds[slot[(11)]]
                                 [s][(0)] :
                         -altFrameBounds[slot[(11)]]
                                 [s][(2)]);

                int y2 = slot[(4)] -
                        altFrameBounds[slot[(11)]][s]
                                [(1)];

                int w2 =
                        altFrameBounds[slot[(11)]][s][(2)] -
                                altFrameBounds[slot[(11)]]
                                        [s][(0)];

                int h2 =
                        altFrameBounds[slot[(11)]][s][(3)] -
                                altFrameBounds[slot[(11)]]
                                        [s][(1)];

                // 3000 is the no-contact value also returned by applyHit, and 1000 marks a hit.
                if (rectOverlap(x1, y1, w1, h1, x2, y2, w2
                    , h2, 4) < 3000) {
                  slot[(0)] = (0);
                  a2.frameCounters[i]--;

                  lastHit = intersectRect(x1, y1, w1,
                      h1, x2, y2, w2, h2);
                  buffer = randomPointIn(lastHit);

                  gameVars[81] =
                          cycleValue(gameVars[81], 1, 0, 1);
                  setupSprite(a2, gameVars[81], 19,
                      (buffer[(0)]), (buffer[(1)]),
                      player.dir, 26, 1, 1, -1, 0, 1);
                }
              }
            }
          }
        }
        break;
      case 4:
        for (int i = (0); i < (a2.frameData.length); i++) {
          if (a2.frameData[i] != null) {
            for (int j = (0);
                 j < (a2.frameData[i].length); j++) {
              int[] slot = a2.frameData[i][j];
              if (slot[(0)] == 1) {
                short s = actionData[slot[(11)]]
                        [slot[(7)]][slot[(6)]][(1)];

                for (int k = (0);
                     k < (a1.frameData[a1.kind].length); k++) {
                  int[] slot2 = a1.frameData[a1.kind][k];
                  if (slot2[(0)] == 1) {
                    short s2;

                    int w1;

                    int h1;

                    int x1;

                    int y1;

                    s2 = actionData[slot2[(11)]]
                            [slot2[(7)]][slot2[(6)]][(1)];

                    w1 = altFrameBounds[slot2[(11)]][s2]
                            [(2)] - altFrameBounds[slot2[(11)]]
                                    [s2][(0)];

                    h1 = altFrameBounds[slot2[(11)]][s2]
                            [(3)] - altFrameBounds[slot2[(11)]]
                                    [s2][(1)];

                    x1 = slot2[(3)] +
                            ((slot2[(5)] == 1) ?
                             altFrameBounds[slot2[(11)]]
                                     [s2][(0)] :
                             -altFrameBounds[slot2[(11)]]
                                     [s2][(2)]);

                    y1 = slot2[(4)] -
                            altFrameBounds[slot2[(11)]][s2]
                                    [(1)];

                    int w2 =
                            altFrameBounds[slot[(11)]][s][(2)] -
                                    altFrameBounds[slot[(11)]]
                                            [s][(0)];

                    int h2 =
                            altFrameBounds[slot[(11)]][s][(3)] -
                                    altFrameBounds[slot[(11)]]
                                            [s][(1)];

                    int x2 = slot[(3)] +
                            ((slot[(5)] == 1) ?
                             altFrameBounds[slot[(11)]]
                                     [s][(0)] :
                             -altFrameBounds[slot[(11)]]
                                     [s][(2)]);

                    int y2 = slot[(4)] -
                            altFrameBounds[slot[(11)]][s]
                                    [(1)];

                    if (rectOverlap(x1, y1, w1, h1, x2, y2, w2
                        , h2, 4) < 3000) {
                      slot[(0)] = (0);
                      a2.frameCounters[i]--;

                      lastHit = intersectRect(x1, y1,
                          w1, h1, x2, y2, w2, h2);
                      buffer = randomPointIn(lastHit);

                      gameVars[81] = cycleValue(
                              gameVars[81], 1, 0, 1);
                      setupSprite(a2, gameVars[81], 19,
                          (buffer[(0)]),
                          (buffer[(1)]), player.dir,
                          26, 1, 1, -1, 0, 1);
                    }
                  }
                }
              }
            }
          }
        }
        break;
    }
  }

  /**
   * Returns 3000 unless damage was applied. The attacker's frame set 11..19 only counts in modes 1
   * and 2, and toggles[11] must be set.
   */
  private short applyHit(int mode, game.Actor a1, game.Actor a2, int frame1,
                         int frame2, int x, int y, int w,
                         int h, int id) {
    short result = 3000;
    if (((frame1 == 0) ||
            (frame1 >= 1 && frame1 <= 10) ||
            ((frame1 >= 11 && frame1 <= 19) && (mode == 1 || mode == 2)))
            &&
            (a1.toggles[11])) {
      a2.toggles[13] = true;
      gameVars[5] = (0);
      result = attackTarget(a2, x, y, w, h,
              a1.attack[(1)],
              id, a1.params[(9)], frame1);
      if (result == 1000) {
        if (frame2 == 0) {
          if (a2.params[(4)] > 0 &&
              a2.health[(0)] > 0) {
            // The damage percent divides by health[0], so health[0] must be nonzero here.
            int pct =
                    player.params[(4)] * 100 /
                            player.health[(0)];

            if (player.link[(0)] != 13) {
              if (pct >= 1) {

                if (player.toggles[13]) {
                  player.dir = ((a1.posX > player.posX) ?
                          (byte) 1 :
                          (byte) 2);
                }
              }

              // Under 10% gives a light reaction; 10% and up knocks the player back away from the
              // hit and runs script 3.
              if (pct >= 1) {
                if (pct >= 1 && pct < 10) {
                  if (player.toggles[5]) {
                    setScript(player, 5, 0);
                    player.alive = true;
                  } else {
                    setScript(player, 6, 0);
                    player.alive = true;
                  }
                } else if (pct >= 10) {
                  setScript(player, 4, 0);
                  player.alive = true;

                  player.moveBits &=
                          3;
                  player.weight &= 3;
                  player.moveBits |=
                          ((player.dir == 1) ? 4 : 8);

                  player.toggles[9] = true;

                  player.toggles[4] = true;
                  player.toggles[5] = false;

                  player.applySpeeds(speedTables[3]);
                }
              }
            }
          }
        } else if (frame2 >= 1 && frame2 <= 10) {
          if (a2.toggles[0]) {
            setState(a2.aiState, 4);
            a2.alive = true;
          } else if (frame2 != 9 && frame2 != 10) {
            setState(a2.aiState, 3);
          }
        } else if (frame2 >= 11 && frame2 <= 19 &&
                ((stageEvents
                        [stage]
                        [gameVars[22]]
                        [5] == 1) &&
                        (a2.health[(0)] == 0) ||
                        stageEvents[stage][gameVars[22]]
                                [5] == 0 &&
                                a2.health
                                        [(0)]
                                        *
                                        100 /
                                        a2.health[
                                                (1)] <=
                                        stageEvents[stage][gameVars[22]]
                                                [4])) {
          gameVars[62] = (20);

          setState(a2.aiState, 4);

          a2.activated = (false);
        }
      }
    }
    return result;
  }

  /**
   * Concatenates inventory, then ownedItems, into a new array; the inputs are left unchanged.
   */
  public void buildCombinedData() {
    itemIds = new byte[inventory.length + ownedItems.length];

    for (int i = (0); i < (itemIds.length); i++) {
      if (i < inventory.length) {
        itemIds[i] = inventory[i];
      } else {
        itemIds[i] =
                ownedItems[i - inventory.length];
      }
    }
  }
}
