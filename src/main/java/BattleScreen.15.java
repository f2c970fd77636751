import game.Player;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {

  public ShopCanvas host;
  public Player player;

  short[][] tiles2;
  protected static int[] sharedRect = new int[4];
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
  private void initUnit(int group, game.Actor unit, int index,
                        int mode) {
    unit.matrix = new int[1][12];
    unit.frameSet = 28;

    if (mode == 0) {
      unit.target = (levelItemDrops[group][0][index]);
    } else if (mode == 1) {
      unit.target = (index);
    }

    advanceAnimation((Unit) unit, (int) unitTypes[unit.target], 0);

    // Places the unit at the horizontal center of bounds, half a height above bounds[1].
    game.Actor.place(unit, (bounds[0] + (bounds[2] >> 1)),
                              (bounds[1] - (bounds[3] >> 1)));

    unit.frameIndex[0] = (frameSets[unit.frameSet]
                                     [unit.extras[0]][unit.speed][1]);
    unit.mode = (1);
    int[] offsets = {0, 0, 0};
    offsets[0] = (randomRange(21) + 7);
    offsets[1] = (-5);
    offsets[2] = (-40);
    unit.setOffsets(offsets);
    unit.sizes[0] = randomInt(11);
    // The first two mask/set pairs leave bits 3 (the low two bits) plus 8; the second pair keeps
    // only bit 8 (from 12) and adds 1, ending with modeBits 9.
    unit.modeBits &= 3;
    unit.modeBits |= 8;
    unit.toggles[4] = true;
    unit.modeBits &= 12;
    unit.modeBits |= 1;

    // limits[2] is the width of the walkable range, which starts at 10. It is 240 per tile-width
    // unit minus 20; for example, a tile width of 2 gives 460.
    unit.limits[0] = (10);

    unit.limits[2] = (240 * (tileWidths[(levelCodes[stage]
            [(chapter * 3)]) * 2]) - 20);

    spawnEffect(unit, 0, 22, 0, 0, 1, 26, 0, 1, -1,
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
          if (distanceBetween(player, items[i],
              (2), 0, false) < 3000) {
            for (int j = (0); j < (flagsArr.length);
                 j++) {
              if (flagsArr[j][0][0] == chapter) {
                for (int k = (1);
                     k < (flagsArr[j].length); k++) {
                  if (flagsArr[j][k][3] == 0) {
                    // The taken counter only catches up to blocked after that many unclaimed
                    // entries are passed over, so entries keep their positional pairing with
                    // pickups across the scan.
                    if (taken == blocked) {
                      flagsArr[j][k][3] = (1);
                      onUnitKilled(items[i].target);

                      player.stats[5] =
                              angleIndex(player.stats[5],
                              1, 1, 3);
                      spawnEffect(
                              player, player.stats[5], 23,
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
   * Touches every grid actor near the player. Ids 31..40 are held back while extraData.length >=
   * limit: the sound plays once on entry and toggles[17] latches until the player walks away. Any
   * other near actor is consumed like a pickup.
   */
  private void handleUnitGrid(game.Creature creature) {
    if (creature.actors != null) {
      for (int i = (0); i < (creature.actors.length); i++) {
        if (creature.actors[i] != null) {
          for (int j = (0); j < (creature.actors[i].length);
               j++) {
            if (creature.actors[i][j] != null) {
              if (distanceBetween(player,
                  (creature.actors[i][j]), (2), 0,
                  false) < 3000) {
                if (creature.actors[i][j].target >= 31 &&
                    creature.actors[i][j].target <= 40 &&
                    extraData.length >= limit) {
                  // The toggles[17] latch keeps sound 132 from repeating every frame while the
                  // player stands on the actor.
                  if (!creature.actors[i][j].toggles[17]) {
                    playSound(132);
                  }

                  creature.actors[i][j].toggles[17] = true;
                } else {
                  onUnitKilled(creature.actors[i][j].target);

                  player.stats[5] =
                          angleIndex(player.stats[5],
                          1, 1, 3);
                  spawnEffect(player,
                      player.stats[5], 23,
                      (creature.actors[i][j].posX),
                      (creature.actors[i][j].posY),
                      player.dir, 26, 1, 1, -1, 0, 1);
                  creature.actors[i][j] = null;
                }
              } else {
                // Resetting the latch out of range lets the sound play again on the next approach.
                creature.actors[i][j].toggles[17] = false;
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
    setAnimation(id, 1, 0);

    // Ids 31..40 set a hit-point value that rises 5% per pickup on this stage. The per-stage
    // counter is clamped to 8 before use, so the factor runs from 80% to 120%. For example, a base
    // of 200 with counter 4 gives 200 * 100 / 100 = 200.
    if (id >= 31 && id <= 40) {
      if (vars[90 + stage] > 8) {
        vars[90 + stage] = (8);
      }

      hpTable[vars[12]] = scaleTable
              [unitStates[vars[12]][1]][(0)] *
              (80 + 5 * vars[90 + stage]) / 100;
      // The increment runs after the clamp, so the stored counter can reach 9, but the next call
      // clamps it back to 8 first.
      vars[90 + stage]++;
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
        playSound(sounds[id]);
      }

      // Ids 35 and 36 play an extra sound on top of the table entry.
      if (id == 35) {
        playSound(125);
      } else if (id == 36) {
        playSound(126);
      }
    }
  }

  /**
   * Updates and horizontally clamps every grid actor. While locked, animation still ticks, but
   * hits, movement and clamping are frozen.
   */
  private void updateUnitGrid(game.Creature creature) {
    if (creature == null) { return; }

    if (creature.actors != null) {
      for (int i = (0); i < (creature.actors.length); i++) {
        if (creature.actors[i] != null) {
          for (int j = (0); j < (creature.actors[i].length);
               j++) {
            if (creature.actors[i][j] != null) {
              if (creature.actors[i][j].mode == 0) {
                tickAnimation((Unit) creature.actors[i][j]);
              }

              if (!locked) {
                resolveHit((creature.actors[i][j]));
                clampAndMove(
                        creature.actors[i][j]);

                // Keeps posX inside [limits[0], limits[0] + limits[2]]. The clamp runs after
                // clampAndMove so that a move this frame cannot leave the range.
                if (creature.actors[i][j].posX <
                        (creature.actors[i][j].limits[(0)])) {
                  creature.actors[i][j].posX =
                          (creature.actors[i][j].limits[(0)]);
                } else if (creature.actors[i][j].posX >
                        (creature.actors[i][j].limits[(0)] +
                                creature.actors[i][j].limits[(2)])) {
                  creature.actors[i][j].posX =
                          (creature.actors[i][j].limits[(0)] +
                                  creature.actors[i][j].limits[(2)]);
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
            tickAnimation((Unit) units[i]);
          }

          advanceFrame((units[i].matrix[0]),
                  units[i]);

          if (!locked) {
            resolveHit((units[i]));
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
    if (player.slots[player.kind]
            [(1)][(0)] == 1) {
      player.slots[player.kind]
              [(1)][(0)] = (0);
      player.counts[player.kind]--;
    }

    player.index = ((byte) index);
    player.level = (unitStates
            [player.index][(2)]);
    player.kind =
            (unitStates[player.index][(1)]);
  }

  /**
   * Levels are capped at 4. The recorded previous level goes to vars[23] before the increment, and
   * the progress timer restarts at zero.
   */
  private void checkLevelUp() {
    if (player.level < 4 && timers[player.index] >=
            getLevelCost(player.kind, player.level)) {
      vars[23] = (short) (player.level);

      unitStates[player.index][(2)]++;
      player.level = (unitStates
              [player.index][(2)]);

      timers[player.index] = (0);

      spawnEffect(player, 0, 17, 0, 0, player.dir,
          26, 1, 1, -1, 1, 1);
      playSound(131);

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
    if (getValue((-3)) == 1 || getValue(52) == 1) {
      game.Battle.setMuted((byte) 1, false);
      game.Battle.flush();
      setValue(key, 0);
    } else if (getValue((-4)) == 1 || getValue(54) == 1) {
      game.Battle.setMuted((byte) 1, true);
      game.Battle.flush();
      setValue(key, 0);
    }

    // Keys -7/-11 restore state and flags, then resume the remembered track when flags[0] is 1.
    if (getValue((-7)) == 1 ||
            getValue((-11)) == 1) {
      setValue(key, 0);

      resetState(state, state[1]);
      applyFlags(flags, flags[1]);

      if (flags[0] == 1) {
        playMusic(layout[0][0], -1);
      }
    }
  }

  public void onKeyAction(int key) {
    switch (key) {
      case (-7):
        setValue(key, 0);
        resetState(state, state[1]);
        applyFlags(flags, flags[1]);
        if (flags[0] == 1) {
          playMusic(layout[0][0], -1);
        }
        break;
    }
  }

  /**
   * Moves the vars[66] cursor within 0..vars[67]-1.
   */
  public void onKeyMove(int key) {
    if (getValue(52) == 1 ||
            getValue((-3)) == 1) {
      setValue(key, 0);
      if (vars[66] > 0) {
        vars[66]--;
      }
    } else if (getValue((-4)) == 1 ||
            getValue(54) == 1) {
      setValue(key, 0);
      if (vars[66] < vars[67] - 1) {
        vars[66]++;
      }
    }

    if (getValue((-7)) == 1 ||
            getValue((-11)) == 1) {
      setValue(key, 0);

      resetState(state, state[1]);
      applyFlags(flags, flags[1]);

      if (flags[0] == 1) {
        playMusic(layout[0][0], -1);
      }
    }
  }

  /**
   * Replaces the tables with empty arrays rather than null, so length checks elsewhere still work.
   * The length check makes repeated calls no-ops.
   */
  private void clearSlot(int index) {
    if (spriteRows[index].length != 0) {
      spriteRows[index] = new short[0][];

      spriteSets[index] = new short[0][][];

      frameRows[index] = new short[0][];
      frameData[index] = new short[0][];
      frameSets[index] = new short[0][][];
    }
  }

  private void clearSpriteFrames(int index) {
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

  private void clearUnitImages(int index) {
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
  private void collides(int mode, game.Actor a1, game.Actor a2) {
    int hitIndex = 0;
    int frame1 = a1.frameSet;
    int frame2 = a2.frameSet;
    short[][][] table = (short[][][]) null;

    if (mode == 0) {
      table = frameRows;
      hitIndex = (0);
    } else if (mode == 1) {
      table = frameData;
      hitIndex = (1);
    } else if (mode == 2) {
      table = frameData;
      hitIndex = (2);
    } else if (mode == 3) {
      // Mode 3 leaves hitIndex at 0.
      if (mode <= 4) {
        table = frameData;
      }
    } else if (mode == 5) {
      table = frameData;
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
            if (player.level < 4) {
              timers[player.index]++;
            }
          }
        }
        break;
      case 2:
        for (int i = (0); i < (a1.slots.length); i++) {
          if (a1.slots[i] != null) {
            for (int j = (0);
                 j < (a1.slots[i].length); j++) {
              int[] slot = a1.slots[i][j];
              if (slot[(0)] == 1) {
                short s = frameSets[slot[(11)]]
                        [slot[(7)]][slot[(6)]][(1)];

                if (applyHit(mode, a1, a2, frame1,
                    frame2,
                    slot[(3)] +
                        ((slot[(5)] == 1) ?
                         frameData[slot[(11)]]
                                 [s][(0)] :
                         -frameData[slot[(11)]]
                                 [s][(2)]),
                    (slot[(4)] -
                        frameData[
                                slot[(11)]][s][(1)]),
                    frameData[slot[(11)]][s][(2)] -
                            frameData[slot[(11)]]
                                    [s][
                                    (0)],
                    frameData[slot[(11)]][s][(3)] -
                            frameData[slot[(11)]]
                                    [s][
                                    (1)],
                    hitIndex) == 1000) {
                  // For certain sprite kinds, a matching slot chains to its next skill step.
                  // Columns 13 and 14 are read before they are overwritten, and 12 goes last
                  // because it indexes the lookups.
                  if (a1.frameSet == 0 &&
                      (spriteSlots[i][(7)] ==
                       3 ||
                       spriteSlots[i][(7)] ==
                       9 ||
                       spriteSlots[i][(7)] ==
                       12) &&
                      slot[(7)] == 7 &&
                      slot[(12)] > -1) {
                    slot[(6)] = (0);

                    slot[7] = slot[13];
                    frameSets[slot[(11)]]
                            [slot[(7)]]
                            [frameSets[
                                    slot[(11)]]
                                    [
                                    slot[(7)]]
                                    .
                                            length -
                            1][(0)] =
                            (short) slot[14];
                    slot[13] = game.Actor.skillTable
                            [a1.state][slot[12]][(9)];
                    slot[14] = game.Actor.skillTable
                            [a1.state][slot[12]][(10)];
                    slot[12] = game.Actor.skillTable
                            [a1.state][slot[12]][(8)];
                  } else if (a1.state == 11 ||
                          a1.state == 15) {
                    slot[(0)] = (0);
                    a1.counts[i]--;
                  }
                }
              }
            }
          }
        }
        break;
      case 3:
        for (int i = (0); i < (a2.slots.length); i++) {
          if (a2.slots[i] != null) {
            for (int j = (0);
                 j < (a2.slots[i].length); j++) {
              int[] slot = a2.slots[i][j];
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

                short s = frameSets[slot[(11)]]
                        [slot[(7)]][slot[(6)]][(1)];

                int x2 = slot[(3)] +
                        ((slot[(5)] == 1) ?
                         frameData[slot[(11)]]
                                 [s][(0)] :
                         -frameData[slot[(11)]]
                                 [s][(2)]);

                int y2 = slot[(4)] -
                        frameData[slot[(11)]][s]
                                [(1)];

                int w2 =
                        frameData[slot[(11)]][s][(2)] -
                                frameData[slot[(11)]]
                                        [s][(0)];

                int h2 =
                        frameData[slot[(11)]][s][(3)] -
                                frameData[slot[(11)]]
                                        [s][(1)];

                // 3000 is the no-contact value also returned by applyHit, and 1000 marks a hit.
                if (angleIndex2(x1, y1, w1, h1, x2, y2, w2
                    , h2, 4) < 3000) {
                  slot[(0)] = (0);
                  a2.counts[i]--;

                  lastHit = intersectRect(x1, y1, w1,
                      h1, x2, y2, w2, h2);
                  buffer = offsetPosition(lastHit);

                  vars[81] =
                          angleIndex(vars[81], 1, 0, 1);
                  spawnEffect(a2, vars[81], 19,
                      (buffer[(0)]), (buffer[(1)]),
                      player.dir, 26, 1, 1, -1, 0, 1);
                }
              }
            }
          }
        }
        break;
      case 4:
        for (int i = (0); i < (a2.slots.length); i++) {
          if (a2.slots[i] != null) {
            for (int j = (0);
                 j < (a2.slots[i].length); j++) {
              int[] slot = a2.slots[i][j];
              if (slot[(0)] == 1) {
                short s = frameSets[slot[(11)]]
                        [slot[(7)]][slot[(6)]][(1)];

                for (int k = (0);
                     k < (a1.slots[a1.kind].length); k++) {
                  int[] slot2 = a1.slots[a1.kind][k];
                  if (slot2[(0)] == 1) {
                    short s2;

                    int w1;

                    int h1;

                    int x1;

                    int y1;

                    s2 = frameSets[slot2[(11)]]
                            [slot2[(7)]][slot2[(6)]][(1)];

                    w1 = frameData[slot2[(11)]][s2]
                            [(2)] - frameData[slot2[(11)]]
                                    [s2][(0)];

                    h1 = frameData[slot2[(11)]][s2]
                            [(3)] - frameData[slot2[(11)]]
                                    [s2][(1)];

                    x1 = slot2[(3)] +
                            ((slot2[(5)] == 1) ?
                             frameData[slot2[(11)]]
                                     [s2][(0)] :
                             -frameData[slot2[(11)]]
                                     [s2][(2)]);

                    y1 = slot2[(4)] -
                            frameData[slot2[(11)]][s2]
                                    [(1)];

                    int w2 =
                            frameData[slot[(11)]][s][(2)] -
                                    frameData[slot[(11)]]
                                            [s][(0)];

                    int h2 =
                            frameData[slot[(11)]][s][(3)] -
                                    frameData[slot[(11)]]
                                            [s][(1)];

                    int x2 = slot[(3)] +
                            ((slot[(5)] == 1) ?
                             frameData[slot[(11)]]
                                     [s][(0)] :
                             -frameData[slot[(11)]]
                                     [s][(2)]);

                    int y2 = slot[(4)] -
                            frameData[slot[(11)]][s]
                                    [(1)];

                    if (angleIndex2(x1, y1, w1, h1, x2, y2, w2
                        , h2, 4) < 3000) {
                      slot[(0)] = (0);
                      a2.counts[i]--;

                      lastHit = intersectRect(x1, y1,
                          w1, h1, x2, y2, w2, h2);
                      buffer = offsetPosition(lastHit);

                      vars[81] = angleIndex(
                              vars[81], 1, 0, 1);
                      spawnEffect(a2, vars[81], 19,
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
      vars[5] = (0);
      result = applyDamage(a2, x, y, w, h,
              a1.statsA[(1)],
              id, a1.stats[(9)], frame1);
      if (result == 1000) {
        if (frame2 == 0) {
          if (a2.stats[(4)] > 0 &&
              a2.maxStats[(0)] > 0) {
            // The damage percent divides by maxStats[0], so maxStats[0] must be nonzero here.
            int pct =
                    player.stats[(4)] * 100 /
                            player.maxStats[(0)];

            if (player.classes[(0)] != 13) {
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
                    setAction(player, 5, 0);
                    player.alive = true;
                  } else {
                    setAction(player, 6, 0);
                    player.alive = true;
                  }
                } else if (pct >= 10) {
                  setAction(player, 4, 0);
                  player.alive = true;

                  player.modeBits &=
                          3;
                  player.weight &= 3;
                  player.modeBits |=
                          ((player.dir == 1) ? 4 : 8);

                  player.toggles[9] = true;

                  player.toggles[4] = true;
                  player.toggles[5] = false;

                  player.setScript(scripts[3]);
                }
              }
            }
          }
        } else if (frame2 >= 1 && frame2 <= 10) {
          if (a2.toggles[0]) {
            playMusic(a2.unitId, 4);
            a2.alive = true;
          } else if (frame2 != 9 && frame2 != 10) {
            playMusic(a2.unitId, 3);
          }
        } else if (frame2 >= 11 && frame2 <= 19 &&
                ((stageRules
                        [stage]
                        [vars[22]]
                        [5] == 1) &&
                        (a2.maxStats[(0)] == 0) ||
                        stageRules[stage][vars[22]]
                                [5] == 0 &&
                                a2.maxStats
                                        [(0)]
                                        *
                                        100 /
                                        a2.maxStats[
                                                (1)] <=
                                        stageRules[stage][vars[22]]
                                                [4])) {
          vars[62] = (20);

          playMusic(a2.unitId, 4);

          a2.acted = (false);
        }
      }
    }
    return result;
  }

  /**
   * Concatenates baseData, then extraData, into a new array; the inputs are left unchanged.
   */
  public void mergeData() {
    combined = new byte[baseData.length + extraData.length];

    for (int i = (0); i < (combined.length); i++) {
      if (i < baseData.length) {
        combined[i] = baseData[i];
      } else {
        combined[i] =
                extraData[i - baseData.length];
      }
    }
  }
}
