import game.Actor;
import game.ActorConfig;
import game.DataReader;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable
{
  public ShopCanvas host;

  public byte phase;
  public ActorConfig player;

  int[] state;
  public byte[] flags;
  public void updateTurnState(int index)
  {
    // Runs when any of the keys -6, -5 or 53 reads 1. The branch is picked by the event type of
    // the cell under the current slot's cursor, and all three keys are cleared afterwards whatever
    // the case did.
    if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
      switch (slotNames[cellFlags[currentSlot][cursors[currentSlot]][0]]) {
        case 0:
          if (phase == 0) {
            // In phase 0 with gameVars[34] zero or below, the screen switches to state 2 at
            // once. Otherwise it only moves to phase 1, so a second press is needed to leave.
            if (gameVars[34] <= 0) {
              titleValues[10] = (short)randomInt(6);
              setState(state, 2);
            } else {
              phase = 1;
            }
          } else if (phase == 1) {
            // Only key -6 confirms in phase 1. A 53 or -5 press still falls through and gets
            // cleared below without leaving.
            if (getKeyState(-6) == 1) {
              DataReader is = new DataReader(saveStoreName);
              byte[] bossid = new byte[is.getRecord(1).length];
              // Set to -1 before the read, so gameVars[34] becomes -1 if the first byte is not
              // overwritten.
              bossid[0] = -1;
              is.setRecord(1, bossid, 0, bossid.length);
              is.close();
              is = null;
              gameVars[34] = (short)bossid[0];
              titleValues[10] = (short)randomInt(6);
              specialSprite = null;
              setState(state, 2);
            }
          }

          break;

        case 1:
          titleValues[10] = (short)randomInt(6);
          specialSprite = null;
          setState(state, 2);
          break;

        case 2:
          stopMusic();
          gameVars[66] = 0;
          gameVars[67] = 3;
          clearOverlay();
          // Two effects are started on the camera unit with indices 0 and 1. They share the
          // position held in gameVars[13] and gameVars[14].
          setupSprite(camera, 0, 0, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
          setupSprite(camera, 1, 1, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
          setState(state, 4);
          // Each ending case stores a different flag value (4, 3 or 5) while entering the same
          // state 4.
          setFlags(flags, 4);
          break;
        case 6:
          stopMusic();
          setState(state, 4);
          setFlags(flags, 3);
          break;
        case 3:
          stopMusic();
          setState(state, 4);
          setFlags(flags, 5);
          break;
        case 7:
          host.stop();
          break;
      }
      // Music is stopped again after the switch, so every case, including unmatched event types,
      // ends silent.
      stopMusic();
      setKeyState(-6, 0);
      setKeyState(-5, 0);
      setKeyState(53, 0);
      return;
    }
    // Keys -7 and -11 clear only the slot given by index. Leaving phase 1 this way returns to
    // phase 0 and restarts music track 8.
    if (getKeyState(-7) == 1 || getKeyState(-11) == 1) {
      setKeyState(index, 0);
      if (phase == 1) {
        phase = 0;
        playMusic(8, -1);
      }
      return;
    }
  }

  public void handleInput(int index)
  {
    // Key 57 starts action 13 only from the listed actions. It also needs gameVars[6] above
    // zero, or else enough points to cover the unit cost.
    if (getKeyState(57) == 1 && (player.link[0] == 1 || player.link[0] == 0 || player.link[0] == 2 || player.link[0] == 3 || player.link[0] == 7 || player.link[0] == 17 || player.link[0] == 10 || player.link[0] == 12)
        && (gameVars[6] > 0 || gameVars[6] == 0 && player.mana[0] - getUnitCost(weaponTable[player.kind][11]) >= 0)) {
      // the cost is only paid while gameVars[6] is zero
      if (gameVars[6] == 0) {
        player.mana[0] -= getUnitCost(weaponTable[player.kind][11]);
      }
      setScript(player, 13, 0);
    }

    if (player.link[0] == 12) {
      if (getKeyState(53) != 1 && getKeyState(-5) != 1) {
        gameVars[56] = 0;
      } else {
        gameVars[56] = 1;
      }
    }

    // gameVars[57] stays set only while the action is 11, 16 or 12 and key 53 or -5 is still
    // held.
    if (gameVars[57] == 1) {
      if (player.link[0] != 11 && player.link[0] != 16 && player.link[0] != 12) {
        gameVars[57] = 0;
      } else if (getKeyState(53) != 1 && getKeyState(-5) != 1) {
        gameVars[57] = 0;
      }
    }

    // The branches run in priority order: gameVars[37], then gameVars[49], then the normal
    // action start. Only the first that applies handles keys 53 and -5.
    if (gameVars[37] == 1) {
      if (getKeyState(53) == 1 || getKeyState(-5) == 1) {
        setKeyState(53, 0);
        setKeyState(-5, 0);
        queueEvent(55);
      }
    } else if (gameVars[49] == 1) {
      if (getKeyState(53) == 1 || getKeyState(-5) == 1) {
        setKeyState(53, 0);
        setKeyState(-5, 0);
        if (gameMode == 1 && stageData[0][2] > stageData[0][3]) {
          startStage(0);
        } else if (clearedFlags[nearbyEnemy[0]][0] == 0) {
          if (clearedFlags[nearbyEnemy[0]][1] == 0) {
            switch (nearbyEnemy[0]) {
              case 2:
                queueEvent(59);
                break;
              case 3:
                queueEvent(60);
                break;
              case 4:
                queueEvent(61);
                break;
              case 5:
                queueEvent(62);
                break;
              case 6:
                queueEvent(63);
                break;
              case 7:
                queueEvent(64);
                break;
              case 8:
                queueEvent(65);
                break;
            }
          } else {
            // titleValues[19] makes event 56 fire only the first time. Every later pass fires 57.
            if (titleValues[19] == 0) {
              titleValues[19] = 1;
              queueEvent(56);
            } else {
              queueEvent(57);
            }
          }
        } else {
          titleValues[10]++;
          titleValues[10] = titleValues[10] >= tipCount() ? 0 : titleValues[10];
          queueEvent(133);
        }
      }
    } else if ((getKeyState(53) == 1 || getKeyState(-5) == 1) && gameVars[57] == 0
        && (player.link[0] == 1 || player.link[0] == 0 || player.link[0] == 2 || player.link[0] == 3
            || player.link[0] == 7 || player.link[0] == 17 || player.link[0] == 8 || player.link[0] == 14
            || player.link[0] == 9 || player.link[0] == 10 || player.link[0] == 12)) {
      gameVars[57] = 1;
      if (player.toggles[5]) {
        setScript(player, 11, 0);
      } else {
        setScript(player, 16, 0);
      }
      player.alive = true;
    }

    if (getKeyState(50) == 1 || getKeyState(-1) == 1) {
      setKeyState(50, 0);
      setKeyState(-1, 0);
      // Keys 50 and -1 have two uses. When status[4] is set, they go to action 14 from action 8 or
      // 9. When status[5] is set, they switch status[5] to status[4] and start action 8.
      if (player.toggles[4] && !player.toggles[6]) {
        if (player.link[0] == 8 || player.link[0] == 9) {
          if (player.toggles[14]) {
            player.toggles[14] = false;
          }
          player.toggles[6] = true;
          player.applySpeeds(speedTables[0]);
          player.moveBits |= 1;
          setScript(player, 14, 0);
          setAnimation((Unit)player, 14, 0);
          player.alive = true;
        }
      } else if (player.toggles[5] && !player.toggles[9] && !player.toggles[4] &&
                 (player.link[0] == 0 || player.link[0] == 1 || player.link[0] == 3 ||
                  player.link[0] == 10 || player.link[0] == 12 || player.link[0] == 15 ||
                  player.link[0] == 7 || player.link[0] == 17 || player.link[0] == 2 ||
                  player.link[0] == 11 || player.link[0] == 13))
      {
        player.moveBits |= 1;
        player.toggles[4] = true;
        player.toggles[5] = false;
        player.applySpeeds(speedTables[0]);
        setScript(player, 8, 0);
        setAnimation((Unit)player, 9, 1);
        player.alive = true;
      }
    }

    if (getKeyState(49) == 1 || getKeyState(51) == 1) {
      // Keys 49 and 51 repeat the move of keys 50 and -1 but set status[14]. The second check is
      // not an else, so both can run in one call. The first changes status[4] and actions only
      // through these calls.
      if (player.toggles[4] && !player.toggles[6] && (player.link[0] == 8 || player.link[0] == 9)) {
        player.toggles[14] = true;
        player.toggles[6] = true;
        player.applySpeeds(speedTables[0]);
        setScript(player, 14, 0);
        setAnimation((Unit)player, 14, 0);
        player.alive = true;
      }
      if (player.toggles[5] && !player.toggles[9] && !player.toggles[4]
          && (player.link[0] == 0 || player.link[0] == 1 || player.link[0] == 3 ||
              player.link[0] == 10 || player.link[0] == 15 || player.link[0] == 2)
         ) {
        player.moveBits |= 1;
        player.toggles[4] = true;
        player.toggles[5] = false;
        player.toggles[14] = true;
        player.applySpeeds(speedTables[0]);
        setScript(player, 8, 0);
        setAnimation((Unit)player, 9, 1);
        player.alive = true;
      }

      // keep the two low bits, replace the rest
      if (getKeyState(49) == 1) {
        player.weight &= 3;
        player.weight |= 1 << 2;
      }
      if (getKeyState(51) == 1) {
        player.weight &= 3;
        player.weight |= 1 << 3;
      }
      setKeyState(49, 0);
      setKeyState(51, 0);
    }

    if (getKeyState(-2) == 1 || getKeyState(56) == 1) {
      player.toggles[16] = true;
      setKeyState(-2, 0);
      setKeyState(56, 0);
    }

    // Skipped only while action 15 runs with status[5] set. Key 52 or -3 takes priority over 54 or
    // -4, and both keep the low two state bits.
    if (player.link[0] != 15 || player.link[0] == 15 && !player.toggles[5]) {
      if (getKeyState(52) != 1 && getKeyState(-3) != 1) {
        if (getKeyState(54) == 1 || getKeyState(-4) == 1) {
          player.moveBits &= 3;
          player.moveBits |= 8;
          if (player.toggles[14]) {
            player.toggles[14] = false;
          }
        }
      } else {
        player.moveBits &= 3;
        player.moveBits |= 4;
        if (player.toggles[14]) {
          player.toggles[14] = false;
        }
      }
    }
  }

  public void activate(int index)
  {
    pressed = index;
    active = true;
    counter = 0;
  }

  public void deactivate(int index)
  {
    active = false;
    pressed = 0;
  }

  Unit camera;
  Unit specialSprite;
  public byte[][][] cellFlags = new byte[5][5][3];
  public byte[] cursors = new byte[5];
  public byte currentSlot = 0;

  // moves camera2 one step toward the actor (or the given point), clamped to cameraBounds;
  // returns whether it is still moving
  private boolean updateScroll(Actor actor, int destX, int destY, int currentX, int currentY)
  {
    boolean scrolling = false, scrolling2 = false;
    int actorX2 = 0, entityY1 = 0, entityY2 = 0;
    int cameraX = 0;
    int cameraY = 0;
    if (actor != null) {
      // The target keeps the actor 80 above the view top. It sits 108 from the left edge when the
      // actor faces 1, and 144 when it faces 2. Any other facing leaves the X target at 0.
      cameraY = actor.posY - 80;
      switch (actor.dir) {
        case 1:
          cameraX = actor.posX - 96 - 12;
          break;

        case 2:
          cameraX = actor.posX - 144;
          break;
      }
    } else {
      cameraY = destY;
      cameraX = destX;
    }

    int speedX = 12;
    int speedY = 0;
    int speedYActor = 0;
    // The vertical speed is 40 whichever way the camera moves, and 0 when it is already level.
    if (camera2[1] > cameraY) {
      speedY = 40;
    } else if (camera2[1] < cameraY) {
      speedY = 40;
    }

    if (cameraY < 0) {
      cameraY = 0;
    }

    // The view is 240 wide, so X is limited to the range from cameraBounds[0] to cameraBounds[1] -
    // 240. Y uses cameraBounds[3] as the top and cameraBounds[2] - 260 as the bottom.
    if (cameraX < cameraBounds[0]) {
      cameraX = cameraBounds[0];
    } else if (cameraX > cameraBounds[1] - 240) {
      cameraX = cameraBounds[1] - 240;
    }

    if (camera2[0] < cameraX) {
      if (camera2[0] < cameraBounds[1] - 240) {
        actorX2 = camera2[0];
        camera2[0] += speedX;
        scrolling = true;
        if (camera2[0] >= cameraX) {
          camera2[0] = cameraX;
        }

        // Each step passes the distance actually moved after the snap, not the full speed. For
        // example, a 5-pixel gap moves the layers by 5, not 12.
        applyScrollStep(0, speedX, speedY, camera2[0] - actorX2);
      }
    } else if (camera2[0] > cameraX &&
               camera2[0] > cameraBounds[0]) {
      actorX2 = camera2[0];
      camera2[0] -= speedX;
      scrolling = true;
      if (camera2[0] <= cameraX) {
        camera2[0] = cameraX;
      }

      applyScrollStep(1, speedX, speedY, actorX2 - camera2[0]);
    }

    // Near an edge, a leftover gap smaller than one step is snapped shut. Reaching the edge
    // reports no movement even if the target lies beyond it.
    if (camera2[0] <= cameraBounds[0]) {
      if (cameraBounds[0] - camera2[0] < speedX) {
        camera2[0] = cameraBounds[0];
      }

      if (camera2[0] == cameraBounds[0]) {
        scrolling = false;
      }
    } else if (camera2[0] >=
               cameraBounds[1] - 240) {
      if (camera2[0] -
          (cameraBounds[1] - 240) <
          speedX) {
        camera2[0] = cameraBounds[1] -
                         240;
      }

      if (camera2[0] ==
          cameraBounds[1] - 240) {
        scrolling = false;
      }
    }

    if (camera2[1] > cameraY) {
      if (camera2[1] > cameraBounds[3]) {
        entityY1 = camera2[1];
        camera2[1] -= speedY;
        scrolling2 = true;
        if (camera2[1] <= cameraY) {
          camera2[1] = cameraY;
        }

        applyScrollStep(2, speedX, speedY, entityY1 - camera2[1]);
      }
    } else if (camera2[1] < cameraY && 
        camera2[1] < cameraBounds[2] - 260) {
      entityY2 = camera2[1];
      camera2[1] += speedY;
      scrolling2 = true;
      if (camera2[1] >= cameraY) {
        camera2[1] = cameraY;
      }

      applyScrollStep(3, speedX, speedY, camera2[1] - entityY2);
    }

    if (camera2[1] >=
        cameraBounds[2] - 260) {
      if (camera2[1] + 260 - cameraBounds[2] <
          speedY) {
        camera2[1] = cameraBounds[2] -
                         260;
      }

      if (camera2[1] ==
          cameraBounds[2] - 260) {
        scrolling2 = false;
      }
    } else if (camera2[1] <= cameraBounds[3]) {
      if (cameraBounds[3] - camera2[1] < speedY) {
        camera2[1] = cameraBounds[3];
      }

      if (camera2[1] == cameraBounds[3]) {
        scrolling2 = false;
      }
    }

    return scrolling | scrolling2;
  }

  private void applyScrollStep(int index, int dx, int dy, int delta)
  {
    int scrollSpeed = delta;
    int scrollSpeedY = delta;
    switch (index) {
      case 0:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            // The parallax layer moves a quarter of the camera delta and wraps inside 0 to 239.
            // For example, with a delta of 12 it moves by 3.
            grid[1][0] += scrollSpeed / 4;
            if (grid[1][0] >= 240) {
              grid[1][0] = 0;
            }
            break;
        }
        break;
      case 1:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            grid[1][0] -= scrollSpeed / 4;
            if (grid[1][0] < 0) {
              grid[1][0] += 240;
            }
            break;
        }
        break;
      case 2:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            grid[1][1] = camera2[1] + gameVars[20];
            break;
        }
        break;
      case 3:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            grid[1][1] = camera2[1] + gameVars[20];
            break;
        }
        break;
    }
  }

  private int[] computeCameraFor(Actor actor)
  {
    int[] result = new int[2];
    int cameraX;
    int cameraY = actor.posY - 80;
    if (cameraY < 0) {
      cameraY = 0;
    }

    switch (actor.dir) {
      case 1:
        // This uses 96 where updateScroll uses 108, so the two targets differ by 12 when facing 1.
        // Y is also clamped to at least 0 before the bounds are applied.
        cameraX = actor.posX - 96;
        result[0] = cameraX;
        break;

      case 2:
        cameraX = actor.posX - 144;
        result[0] = cameraX;
        break;
    }

    if (result[0] < cameraBounds[0]) {
      result[0] = cameraBounds[0];
    } else if (result[0] >
               cameraBounds[1] - 240) {
      result[0] =
          cameraBounds[1] - 240;
    }

    result[1] = cameraY;
    if (result[1] > cameraBounds[2] - 260) {
      result[1] = cameraBounds[2] -
                  260;
    } else if (result[1] < cameraBounds[3]) {
      result[1] = cameraBounds[3];
    }

    return result;
  }

  protected static int[] cameraBounds = new int[4];
  public int[][] grid;
  public int[] camera2;
  int pressed;
  boolean active;
  int counter;

  private void resetScrollOffsets()
  {
    switch (scrollMode) {
      case 0:
      case 3:
        // Modes 0 and 3 scroll all three layers at half the camera speed. Modes 1 and 2 pin layer
        // 1 horizontally and offset its Y by gameVars[20].
        grid[0][0] = camera2[0] / 2;
        grid[2][0] = camera2[0] / 2;
        grid[1][0] = camera2[0] / 2;
        grid[0][1] = camera2[1] / 2;
        grid[2][1] = camera2[1] / 2;
        grid[1][1] = camera2[1] / 2;
        break;
      case 1:
      case 2:
        grid[1][0] = 0;
        grid[1][1] = camera2[1] + gameVars[20];
        break;
    }
  }
}
