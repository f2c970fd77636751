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
    if (getValue(-6) == 1 || getValue(-5) == 1 || getValue(53) == 1) {
      switch (eventTypes[cellFlags[currentSlot][cursors[currentSlot]][0]]) {
        case 0:
          if (phase == 0) {
            // In phase 0 with battleVars[34] zero or below, the screen switches to state 2 at
            // once. Otherwise it only moves to phase 1, so a second press is needed to leave.
            if (battleVars[34] <= 0) {
              progress[10] = (short)loadSetting(6);
              changeState(state, 2);
            } else {
              phase = 1;
            }
          } else if (phase == 1) {
            // Only key -6 confirms in phase 1. A 53 or -5 press still falls through and gets
            // cleared below without leaving.
            if (getValue(-6) == 1) {
              DataReader is = new DataReader(storage);
              byte[] bossid = new byte[is.getRecord(1).length];
              // Set to -1 before the read, so battleVars[34] becomes -1 if the first byte is not
              // overwritten.
              bossid[0] = -1;
              is.readRecord(1, bossid, 0, bossid.length);
              is.close();
              is = null;
              battleVars[34] = (short)bossid[0];
              progress[10] = (short)loadSetting(6);
              specialSprite = null;
              changeState(state, 2);
            }
          }

          break;

        case 1:
          progress[10] = (short)loadSetting(6);
          specialSprite = null;
          changeState(state, 2);
          break;

        case 2:
          stopMusic();
          battleVars[66] = 0;
          battleVars[67] = 3;
          prepareResult();
          // Two effects are started on the camera unit with indices 0 and 1. They share the
          // position held in battleVars[13] and battleVars[14].
          startEffect(camera, 0, 0, battleVars[13], battleVars[14], 1, 27, 1, 1, -1, 0, 0);
          startEffect(camera, 1, 1, battleVars[13], battleVars[14], 1, 27, 1, 1, -1, 0, 0);
          changeState(state, 4);
          // Each ending case stores a different flag value (4, 3 or 5) while entering the same
          // state 4.
          storeFlags(flags, 4);
          break;
        case 6:
          stopMusic();
          changeState(state, 4);
          storeFlags(flags, 3);
          break;
        case 3:
          stopMusic();
          changeState(state, 4);
          storeFlags(flags, 5);
          break;
        case 7:
          host.stop();
          break;
      }
      // Music is stopped again after the switch, so every case, including unmatched event types,
      // ends silent.
      stopMusic();
      setValue(-6, 0);
      setValue(-5, 0);
      setValue(53, 0);
      return;
    }
    // Keys -7 and -11 clear only the slot given by index. Leaving phase 1 this way returns to
    // phase 0 and restarts music track 8.
    if (getValue(-7) == 1 || getValue(-11) == 1) {
      setValue(index, 0);
      if (phase == 1) {
        phase = 0;
        playMusic(8, -1);
      }
      return;
    }
  }

  public void handleInput(int index)
  {
    // Key 57 starts action 13 only from the listed actions. It also needs battleVars[6] above
    // zero, or else enough points to cover the unit cost.
    if (getValue(57) == 1 && (player.actions[0] == 1 || player.actions[0] == 0 || player.actions[0] == 2 || player.actions[0] == 3 || player.actions[0] == 7 || player.actions[0] == 17 || player.actions[0] == 10 || player.actions[0] == 12)
        && (battleVars[6] > 0 || battleVars[6] == 0 && player.points[0] - getUnitCost(unitTable[player.kind][11]) >= 0)) {
      // the cost is only paid while battleVars[6] is zero
      if (battleVars[6] == 0) {
        player.points[0] -= getUnitCost(unitTable[player.kind][11]);
      }
      setAction(player, 13, 0);
    }

    if (player.actions[0] == 12) {
      if (getValue(53) != 1 && getValue(-5) != 1) {
        battleVars[56] = 0;
      } else {
        battleVars[56] = 1;
      }
    }

    // battleVars[57] stays set only while the action is 11, 16 or 12 and key 53 or -5 is still
    // held.
    if (battleVars[57] == 1) {
      if (player.actions[0] != 11 && player.actions[0] != 16 && player.actions[0] != 12) {
        battleVars[57] = 0;
      } else if (getValue(53) != 1 && getValue(-5) != 1) {
        battleVars[57] = 0;
      }
    }

    // The branches run in priority order: battleVars[37], then battleVars[49], then the normal
    // action start. Only the first that applies handles keys 53 and -5.
    if (battleVars[37] == 1) {
      if (getValue(53) == 1 || getValue(-5) == 1) {
        setValue(53, 0);
        setValue(-5, 0);
        triggerEvent(55);
      }
    } else if (battleVars[49] == 1) {
      if (getValue(53) == 1 || getValue(-5) == 1) {
        setValue(53, 0);
        setValue(-5, 0);
        if (gameMode == 1 && partyStats[0][2] > partyStats[0][3]) {
          startStage(0);
        } else if (eventTable[currentEvent[0]][0] == 0) {
          if (eventTable[currentEvent[0]][1] == 0) {
            switch (currentEvent[0]) {
              case 2:
                triggerEvent(59);
                break;
              case 3:
                triggerEvent(60);
                break;
              case 4:
                triggerEvent(61);
                break;
              case 5:
                triggerEvent(62);
                break;
              case 6:
                triggerEvent(63);
                break;
              case 7:
                triggerEvent(64);
                break;
              case 8:
                triggerEvent(65);
                break;
            }
          } else {
            // progress[19] makes event 56 fire only the first time. Every later pass fires 57.
            if (progress[19] == 0) {
              progress[19] = 1;
              triggerEvent(56);
            } else {
              triggerEvent(57);
            }
          }
        } else {
          progress[10]++;
          progress[10] = progress[10] >= computeLevelLimit() ? 0 : progress[10];
          triggerEvent(133);
        }
      }
    } else if ((getValue(53) == 1 || getValue(-5) == 1) && battleVars[57] == 0
        && (player.actions[0] == 1 || player.actions[0] == 0 || player.actions[0] == 2 || player.actions[0] == 3
            || player.actions[0] == 7 || player.actions[0] == 17 || player.actions[0] == 8 || player.actions[0] == 14
            || player.actions[0] == 9 || player.actions[0] == 10 || player.actions[0] == 12)) {
      battleVars[57] = 1;
      if (player.status[5]) {
        setAction(player, 11, 0);
      } else {
        setAction(player, 16, 0);
      }
      player.changed = true;
    }

    if (getValue(50) == 1 || getValue(-1) == 1) {
      setValue(50, 0);
      setValue(-1, 0);
      // Keys 50 and -1 have two uses. When status[4] is set, they go to action 14 from action 8 or
      // 9. When status[5] is set, they switch status[5] to status[4] and start action 8.
      if (player.status[4] && !player.status[6]) {
        if (player.actions[0] == 8 || player.actions[0] == 9) {
          if (player.status[14]) {
            player.status[14] = false;
          }
          player.status[6] = true;
          player.attach(anchors[0]);
          player.stateBits |= 1;
          setAction(player, 14, 0);
          setAnimation((Unit)player, 14, 0);
          player.changed = true;
        }
      } else if (player.status[5] && !player.status[9] && !player.status[4] &&
                 (player.actions[0] == 0 || player.actions[0] == 1 || player.actions[0] == 3 ||
                  player.actions[0] == 10 || player.actions[0] == 12 || player.actions[0] == 15 ||
                  player.actions[0] == 7 || player.actions[0] == 17 || player.actions[0] == 2 ||
                  player.actions[0] == 11 || player.actions[0] == 13))
      {
        player.stateBits |= 1;
        player.status[4] = true;
        player.status[5] = false;
        player.attach(anchors[0]);
        setAction(player, 8, 0);
        setAnimation((Unit)player, 9, 1);
        player.changed = true;
      }
    }

    if (getValue(49) == 1 || getValue(51) == 1) {
      // Keys 49 and 51 repeat the move of keys 50 and -1 but set status[14]. The second check is
      // not an else, so both can run in one call. The first changes status[4] and actions only
      // through these calls.
      if (player.status[4] && !player.status[6] && (player.actions[0] == 8 || player.actions[0] == 9)) {
        player.status[14] = true;
        player.status[6] = true;
        player.attach(anchors[0]);
        setAction(player, 14, 0);
        setAnimation((Unit)player, 14, 0);
        player.changed = true;
      }
      if (player.status[5] && !player.status[9] && !player.status[4]
          && (player.actions[0] == 0 || player.actions[0] == 1 || player.actions[0] == 3 ||
              player.actions[0] == 10 || player.actions[0] == 15 || player.actions[0] == 2)
         ) {
        player.stateBits |= 1;
        player.status[4] = true;
        player.status[5] = false;
        player.status[14] = true;
        player.attach(anchors[0]);
        setAction(player, 8, 0);
        setAnimation((Unit)player, 9, 1);
        player.changed = true;
      }

      // keep the two low bits, replace the rest
      if (getValue(49) == 1) {
        player.pendingBits &= 3;
        player.pendingBits |= 1 << 2;
      }
      if (getValue(51) == 1) {
        player.pendingBits &= 3;
        player.pendingBits |= 1 << 3;
      }
      setValue(49, 0);
      setValue(51, 0);
    }

    if (getValue(-2) == 1 || getValue(56) == 1) {
      player.status[16] = true;
      setValue(-2, 0);
      setValue(56, 0);
    }

    // Skipped only while action 15 runs with status[5] set. Key 52 or -3 takes priority over 54 or
    // -4, and both keep the low two state bits.
    if (player.actions[0] != 15 || player.actions[0] == 15 && !player.status[5]) {
      if (getValue(52) != 1 && getValue(-3) != 1) {
        if (getValue(54) == 1 || getValue(-4) == 1) {
          player.stateBits &= 3;
          player.stateBits |= 8;
          if (player.status[14]) {
            player.status[14] = false;
          }
        }
      } else {
        player.stateBits &= 3;
        player.stateBits |= 4;
        if (player.status[14]) {
          player.status[14] = false;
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
      cameraY = actor.y - 80;
      switch (actor.facing) {
        case 1:
          cameraX = actor.x - 96 - 12;
          break;

        case 2:
          cameraX = actor.x - 144;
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
        switch (layerMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            // The parallax layer moves a quarter of the camera delta and wraps inside 0 to 239.
            // For example, with a delta of 12 it moves by 3.
            layerData[1][0] += scrollSpeed / 4;
            if (layerData[1][0] >= 240) {
              layerData[1][0] = 0;
            }
            break;
        }
        break;
      case 1:
        switch (layerMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            layerData[1][0] -= scrollSpeed / 4;
            if (layerData[1][0] < 0) {
              layerData[1][0] += 240;
            }
            break;
        }
        break;
      case 2:
        switch (layerMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            layerData[1][1] = camera2[1] + battleVars[20];
            break;
        }
        break;
      case 3:
        switch (layerMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            layerData[1][1] = camera2[1] + battleVars[20];
            break;
        }
        break;
    }
  }

  private int[] computeCameraFor(Actor actor)
  {
    int[] result = new int[2];
    int cameraX;
    int cameraY = actor.y - 80;
    if (cameraY < 0) {
      cameraY = 0;
    }

    switch (actor.facing) {
      case 1:
        // This uses 96 where updateScroll uses 108, so the two targets differ by 12 when facing 1.
        // Y is also clamped to at least 0 before the bounds are applied.
        cameraX = actor.x - 96;
        result[0] = cameraX;
        break;

      case 2:
        cameraX = actor.x - 144;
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
  public int[][] layerData;
  public int[] camera2;
  int pressed;
  boolean active;
  int counter;

  private void resetScrollOffsets()
  {
    switch (layerMode) {
      case 0:
      case 3:
        // Modes 0 and 3 scroll all three layers at half the camera speed. Modes 1 and 2 pin layer
        // 1 horizontally and offset its Y by battleVars[20].
        layerData[0][0] = camera2[0] / 2;
        layerData[2][0] = camera2[0] / 2;
        layerData[1][0] = camera2[0] / 2;
        layerData[0][1] = camera2[1] / 2;
        layerData[2][1] = camera2[1] / 2;
        layerData[1][1] = camera2[1] / 2;
        break;
      case 1:
      case 2:
        layerData[1][0] = 0;
        layerData[1][1] = camera2[1] + battleVars[20];
        break;
    }
  }
}
