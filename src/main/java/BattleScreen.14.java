import game.Unit;
import game.Updatable;
import game.Creature;
import game.GameUtils;
import game.ActorConfig;
import game.Actor;

public class BattleScreen extends BaseScreen implements Updatable {

   public ShopCanvas host;

   public boolean locked = false;

   public byte[] cursors = new byte[5];
   public byte currentSlot = 0;
   public byte phase = 0;
   public byte[][][] cellFlags = new byte[5][5][3];

   public ActorConfig player;
   Creature[] enemies2;
   Unit[] enemies;
   Unit camera;
   Unit[] items;
   Unit bowSprite;
   Unit bonusSprite;

   boolean dirty;
   int[] state;
   public byte[] flags;
   int[] buffer;
   int[] bounds;
   boolean dirty2;
   public long elapsedTime;
   public int[] counters;

   private void handleCancel(int i1) {
      if(this.phase == 1) {
         if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
            this.setKeyState(48, 0);
            this.setKeyState(-6, 0);
            this.setKeyState(-7, 0);
            this.gameVars[35] = 1;
            if(this.items != null) {
               for(int i2 = 0; i2 < this.items.length; ++i2) {
                  if(this.items[i2].frameSet == 29) {
                     this.setAnimation(this.items[i2], 1, 1);
                  }
               }
            }

            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
         }
      } else if(this.phase == 2) {
         if(this.getKeyState(-6) != 1 && this.getKeyState(-5) != 1 && this.getKeyState(53) != 1) {
            if(this.getKeyState(-7) == 1) {
               this.setKeyState(i1, 0);
               this.gameVars[35] = 0;
               this.gameVars[86] = 1;
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
            }
         } else {
            this.setKeyState(i1, 0);
            // Copies the second slot into the first and then charges a flat 100, so startPos[0] may
            // fall below zero if it held less than 100.
            this.player.health[0] = this.player.health[1];
            this.player.mana[0] = this.player.mana[1];
            this.player.startPos[1] = 100;
            this.player.startPos[0] -= this.player.startPos[1];
            this.phase = 0;
         }
      }

   }

   private void confirmAction(int i1) {
      if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
         this.setKeyState(i1, 0);
         this.locked = false;
         this.setState(this.state, 7);
         this.setFlags(this.flags, 0);
         this.hudValues[0] = 0;
      }

   }

   private void confirmWithCheck(int i1) {
      if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
         this.setKeyState(i1, 0);
         this.locked = false;
         this.setState(this.state, 7);
         this.setFlags(this.flags, 0);
         this.hudValues[0] = 0;
         // Event 135 is queued only when the first enemy is type 14 with feature 4 still locked,
         // or type 15 with feature 5 still locked.
         if(this.enemies2 != null && (this.enemies2[0].frameSet == 14 && this.clearedFlags[4][1] == 0 || this.enemies2[0].frameSet == 15 && this.clearedFlags[5][1] == 0)) {
            this.queueEvent(135);
         }
      }

   }

   private void startBattle(int i1) {
      if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
         this.setKeyState(i1, 0);
         this.resetCellFlags();
         this.clearOverlay();
         this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.camera, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.camera, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.camera, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
         // Slot 4 reuses frame 0 with sprite set 28 while every other slot uses set 27; slot 5
         // takes frame 4, so slot indexes and frame indexes differ from here on.
         this.setupSprite(this.camera, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.host.onCursorMoved();

         // Each group of three upgrades preselects its highest unlocked one.
         for(int i2 = 0; i2 < this.upgradeChoice.length; ++i2) {
            // Starts each group at its first upgrade, so a group with nothing unlocked still
            // points inside its own range of three.
            this.upgradeChoice[i2] = (byte)(i2 * 3);

            // Scans from the top of the group down, so the first unlocked entry found is the
            // highest; for group 2 that is indexes 8, 7, 6 in that order.
            for(int i3 = 2; i3 >= 0; --i3) {
               if(this.upgrades[i2 * 3 + i3][0] == 1) {
                  this.upgradeChoice[i2] = (byte)(i2 * 3 + i3);
                  break;
               }
            }
         }

         this.locked = true;
         this.setState(this.state, 4);
         this.setFlags(this.flags, 29);
      }

   }

   private void handleMoveInput(int i1) {
      if(this.cursors[this.currentSlot] == 0 && this.phase == 0) {
         byte b1 = this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][0];
         if(this.getKeyState(-3) == 1 || this.getKeyState(52) == 1) {
            this.setKeyState(i1, 0);
            --this.upgradeChoice[b1];
            // Moving left past the first upgrade of a group wraps to its last: in group 1, 3 goes
            // down to 2, which is below 3, so it becomes 5.
            if(this.upgradeChoice[b1] < b1 * 3) {
               this.upgradeChoice[b1] = (byte)(b1 * 3 + 2);
            }

            this.host.onCursorMoved();
         } else if(this.getKeyState(-4) == 1 || this.getKeyState(54) == 1) {
            this.setKeyState(i1, 0);
            ++this.upgradeChoice[b1];
            // Moving right past the last upgrade wraps to the first: in group 1, 5 goes up to 6,
            // which is above 5, so it becomes 3.
            if(this.upgradeChoice[b1] > (byte)(b1 * 3 + 2)) {
               this.upgradeChoice[b1] = (byte)(b1 * 3);
            }

            this.host.onCursorMoved();
         }
      }

      if(this.getKeyState(53) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1) {
         this.setKeyState(53, 0);
         this.setKeyState(-6, 0);
         this.setKeyState(-5, 0);
         switch(this.cursors[this.currentSlot]) {
         case 0:
            if(this.phase == 0) {
               // A choice that is still locked ignores the confirm key and leaves the cursor where
               // it is.
               if(this.upgrades[this.upgradeChoice[this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][0]]][0] <= 0) {
                  break;
               }

               // The price is stored in startPos[1] before the check, and case 2 later subtracts that
               // same stored value, so the cursor must move to 2 only from here.
               this.player.startPos[1] = this.upgradeCost(this.player.kind, this.host.getColor(this.player.slotLevel, 0), this.upgradeChoice[this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][0]]);
               // With enough funds the cursor moves to 2 to confirm the purchase; without them it
               // moves to 3 with phase 1 to offer a shortfall prompt.
               if(this.player.startPos[0] >= this.player.startPos[1]) {
                  this.cursors[this.currentSlot] = 2;
                  this.phase = 0;
               } else {
                  this.cursors[this.currentSlot] = 3;
                  this.phase = 1;
               }
            } else if(this.phase == 1) {
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.hudValues[0] = 0;
            }
            break;
         case 2:
            if(this.phase == 0) {
               if(this.player.kind == 2) {
                  // Kind 2, 3 and 4 each own a flag and value pair in slotData (3/4, 5/6,
                  // 7/8); any other kind is charged without recording an upgrade.
                  this.slotData[this.player.team][3] = 1;
                  this.slotData[this.player.team][4] = this.upgradeChoice[this.cellFlags[0][0][0]];
               } else if(this.player.kind == 3) {
                  this.slotData[this.player.team][5] = 1;
                  this.slotData[this.player.team][6] = this.upgradeChoice[this.cellFlags[0][0][0]];
               } else if(this.player.kind == 4) {
                  this.slotData[this.player.team][7] = 1;
                  this.slotData[this.player.team][8] = this.upgradeChoice[this.cellFlags[0][0][0]];
               }

               // Funds are charged only after the choice is recorded, and only once per confirm,
               // because the cursor then moves on to 3.
               this.player.startPos[0] -= this.player.startPos[1];
               this.cursors[this.currentSlot] = 3;
               this.phase = 0;
            }
            break;
         case 3:
            if(this.phase == 0) {
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.hudValues[0] = 0;
            } else {
               if(this.phase == 1) {
                  // Phase 1 on cursor 3 is the shortfall prompt; confirming it starts stage 1
                  // before the cursor resets to 0.
                  this.startStage(1);
               }

               this.cursors[this.currentSlot] = 0;
               this.phase = 0;
            }
         }
      } else if(this.getKeyState(-7) == 1 || this.getKeyState(-11) == 1) {
         this.setKeyState(-7, 0);
         this.setKeyState(-11, 0);
         switch(this.cursors[this.currentSlot]) {
         case 0:
            if(this.phase == 0) {
               this.phase = 1;
            } else if(this.phase == 1) {
               this.phase = 0;
            }
            break;
         case 2:
            this.cursors[this.currentSlot] = 0;
            this.phase = 0;
         }
      }

   }

   private void handleDialog(int i1) {
      if(this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1 || this.getKeyState(53) == 1) {
         this.setKeyState(i1, 0);
         this.locked = false;
         this.setState(this.state, 2);
         this.stopMusic();
      }

      if(this.getKeyState(-7) == 1) {
         this.setKeyState(i1, 0);
         this.openMenu();
      }

   }

   private void updateMenu(int i1) {
      if(this.hudValues[0] > 0) {
         if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
            // Event type 4 keeps its keys pressed here, because the block below reads the same
            // keys to take its choice.
            if(this.hudFlags[this.hudValues[0]][1] != 4) {
               this.setKeyState(48, 0);
               this.setKeyState(-6, 0);
               this.setKeyState(-7, 0);
            }

            switch(this.hudFlags[this.hudValues[0]][1]) {
            case 1:
               ++this.gameVars[43];
               // gameVars[43] is the page index; when it passes the last page of the event text, the
               // event finishes and may grant a reward.
               if(this.gameVars[43] >= this.texts[2][this.hudFlags[this.hudValues[0]][2]].length) {
                  switch(this.hudValues[0]) {
                  case 20:
                  case 24:
                  case 26:
                  case 34:
                  case 36:
                  case 38:
                  case 40:
                     // Each reward group lists the events that end with that grant; an event in
                     // none of the lists grants nothing.
                     this.playMusic(5, -1);
                     break;
                  case 22:
                  case 30:
                  case 32:
                     this.playMusic(7, -1);
                     break;
                  case 42:
                  case 44:
                  case 46:
                  case 48:
                  case 50:
                  case 52:
                     this.playMusic(6, -1);
                  }

                  if(this.hudValues[0] == 28) {
                     this.cutscene = true;
                     this.hudValues[0] = 0;
                     this.locked = false;
                     this.setState(this.enemies2[0].aiState, 6);
                  } else if(this.hudValues[0] == 56) {
                     this.locked = false;
                     this.setState(this.state, 7);
                     this.setFlags(this.flags, 0);
                     this.hudValues[0] = 0;
                     this.gameVars[43] = 0;
                     this.gameVars[44] = 0;
                     this.titleValues[19] = 1;
                     this.cutscene = true;
                     this.hudValues[0] = 0;
                     this.locked = false;
                     // The action index is 4 times the level entry's direction value plus 3, so a
                     // value of 2 selects action 11.
                     this.setAnimation(this.enemies[this.gameVars[48]], 4 * this.mapLinks[this.stage][this.gameVars[50]][this.gameVars[48] + 1][2] + 3, 1);
                  } else if(this.hudValues[0] == 57) {
                     this.cutscene = true;
                     this.hudValues[0] = 0;
                     this.locked = false;
                     this.setAnimation(this.enemies[this.gameVars[48]], 4 * this.mapLinks[this.stage][this.gameVars[50]][this.gameVars[48] + 1][2] + 3, 1);
                  } else if(this.hudValues[0] == 133) {
                     this.hudValues[0] = 0;
                     // A level entry value of 0 leads to event 136, any other value to event 58.
                     if(this.mapLinks[this.stage][this.gameVars[50]][this.gameVars[48] + 1][2] == 0) {
                        this.queueEvent(136);
                     } else {
                        this.queueEvent(58);
                     }
                  } else if(this.hudValues[0] == 54 || this.hudValues[0] == 55) {
                     if(this.titleValues[16] == 0) {
                        this.titleValues[16] = 1;
                     }

                     this.hudValues[0] = 0;
                     this.gameVars[43] = 0;
                     this.gameVars[44] = 0;
                     this.gameVars[46] = 0;
                     this.locked = true;
                     this.setState(this.state, 4);
                     this.setFlags(this.flags, 12);
                     this.resetCellFlags();
                     this.clearOverlay();
                     this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.camera, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.camera, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.camera, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
                     this.setupSprite(this.camera, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.stopMusic();
                     // The extra unit is offered only when slots 3, 4 and 5 are all free and funds
                     // cover the cost of unit type 5 at level 1.
                     if(this.itemCounts[3] == 0 && this.itemCounts[4] == 0 && this.itemCounts[5] == 0 && this.player.startPos[0] >= this.costOf((byte)5, 1)) {
                        // The cost is checked at level 1 but stored at the player's level, and the
                        // cast to byte keeps only the low eight bits.
                        this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][0] = (byte)this.indexIn((byte)5, this.gearList);
                        this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][1] = 5;
                        this.phase = 1;
                     }
                  } else {
                     this.locked = false;
                     this.setState(this.state, 7);
                     this.setFlags(this.flags, 0);
                     this.hudValues[0] = 0;
                     this.gameVars[43] = 0;
                     this.gameVars[44] = 0;
                  }
               } else {
                  // Not yet on the last page: the overlay is redrawn for the next page of text.
                  this.gameVars[47] = 0;
                  this.clearOverlay();
                  this.setupSprite(this.camera, 6, 5, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 1);
               }
               break;
            case 3:
               ++this.gameVars[43];
               if(this.gameVars[43] >= this.texts[0][0][this.hudFlags[this.hudValues[0]][2]].length) {
                  switch(this.hudValues[0]) {
                  // Events 1 to 9 each chain to the event ten higher, 11 to 19, when their text
                  // finishes.
                  case 1:
                     this.queueEvent(11);
                     break;
                  case 2:
                     this.queueEvent(12);
                     break;
                  case 3:
                     this.queueEvent(13);
                     break;
                  case 4:
                     this.queueEvent(14);
                     break;
                  case 5:
                     this.queueEvent(15);
                     break;
                  case 6:
                     this.queueEvent(16);
                     break;
                  case 7:
                     this.queueEvent(17);
                     break;
                  case 8:
                     this.queueEvent(18);
                     break;
                  case 9:
                     this.queueEvent(19);
                  }

                  this.hudValues[0] = 0;
                  this.gameVars[43] = 0;
                  this.gameVars[44] = 0;
                  this.locked = false;
                  this.setState(this.state, 7);
                  this.setFlags(this.flags, 0);
               }
            }
         }

         if(this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1 || this.getKeyState(53) == 1) {
            if(this.hudFlags[this.hudValues[0]][1] == 4) {
               this.setKeyState(-6, 0);
               this.setKeyState(-5, 0);
               this.setKeyState(53, 0);
            }

            switch(this.hudFlags[this.hudValues[0]][1]) {
            case 4:
               // Events 58 and 136 close their prompt without changing the state or the lock.
               if(this.hudValues[0] == 58 || this.hudValues[0] == 136) {
                  this.gameVars[47] = 0;
                  this.gameVars[44] = 0;
                  this.hudValues[0] = 0;
                  this.beginTalk();
               } else if(this.hudValues[0] >= 80 && this.hudValues[0] <= 89) {
                  this.selectPlayerSlot(this.gameVars[12]);
                  this.gameVars[44] = 0;
                  this.gameVars[47] = 0;
                  this.hudValues[0] = 0;
                  this.locked = false;
                  this.setState(this.state, 7);
                  this.setFlags(this.flags, 0);
               }
            // Case 4 has no break, so it falls into the empty default.
            default:
            }
         } else if(this.getKeyState(-7) == 1) {
            this.setKeyState(-7, 0);
            if(this.hudFlags[this.hudValues[0]][1] == 4) {
               this.gameVars[44] = 0;
               this.gameVars[47] = 0;
               this.hudValues[0] = 0;
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
            }
         }
      }

   }

   private void queueEvent(int i1) {
      // A count of 0 in hudFlags[i1][0] means the event has no uses left and is never queued.
      if(this.hudFlags[i1][0] != 0) {
         // Events 99..122 unlock upgrades, 123..129 unlock features; each is queued only once.
         if(i1 >= 99 && i1 <= 129) {
            int[] is;
            if(i1 >= 99 && i1 <= 122) {
               is = new int[]{6, 12, 15, 18, 21, 24, 1, 4, 7, 10, 13, 16, 19, 22, 25, 2, 5, 8, 11, 14, 17, 20, 23, 26};
               // Only a still-locked upgrade is unlocked and queued, so repeating the event does
               // nothing.
               if(this.upgrades[is[i1 - 99]][0] == 0) {
                  this.upgrades[is[i1 - 99]][0] = 1;
                  this.eventQueue = this.modifyInts(this.eventQueue, i1, 1, 1);
               }
            } else if(i1 >= 123 && i1 <= 129) {
               is = new int[]{2, 3, 4, 5, 6, 7, 8};
               if(this.clearedFlags[is[i1 - 123]][1] == 0) {
                  this.clearedFlags[is[i1 - 123]][1] = 1;
                  this.loadEnemies();
                  this.eventQueue = this.modifyInts(this.eventQueue, i1, 1, 1);
               }
            }
         } else {
            this.eventQueue = this.modifyInts(this.eventQueue, i1, 1, 1);
         }
      }

   }

   private void cancelQueued() {
      // Only timed events of type 0 or 2 can be cancelled; dialog and prompt events stay open.
      if(this.hudValues[0] > 0 && (this.hudFlags[this.hudValues[0]][1] == 0 || this.hudFlags[this.hudValues[0]][1] == 2)) {
         this.hudValues[0] = 0;
         this.gameVars[38] = 0;
         this.setupSprite(this.bowSprite, 5, 0, this.player.posX, this.player.posY, 1, 32, 1, 0, -1, 1, 0);
      }

   }

   private void processQueue() {
      if(this.hudValues[0] > 0) {
         switch(this.hudFlags[this.hudValues[0]][1]) {
         case 0:
            // Timers count down only while the state is 7, so a paused state holds the event open.
            if(this.state[0] == 7 && this.gameVars[38] > 0) {
               --this.gameVars[38];
               if(this.gameVars[38] <= 0) {
                  this.hudValues[0] = 0;
                  this.setupSprite(this.bowSprite, 5, 0, this.player.posX, this.player.posY, 1, 32, 1, 0, -1, 1, 0);
               }
            }
            break;
         case 2:
            if(this.state[0] == 7 && this.gameVars[38] > 0) {
               --this.gameVars[38];
               if(this.gameVars[38] <= 0) {
                  this.hudValues[0] = 0;
               }
            }
         }
      }

      // A new event starts when none is active, or when the active one's hudFlags[...][3] value is
      // 42 or more, which lets it be overlapped.
      if(this.hudValues[0] == 0 || this.hudValues[0] > 0 && this.hudFlags[this.hudValues[0]][3] >= 42) {
         if(this.eventQueue != null && this.eventQueue.length > 0 && this.hasQueued()) {
            // Each start uses up one count, and a count of 0 is then dropped by hasQueued on later
            // passes.
            if(this.hudFlags[this.eventQueue[0]][0] > 0) {
               --this.hudFlags[this.eventQueue[0]][0];
            }

            switch(this.hudFlags[this.eventQueue[0]][1]) {
            case 0:
               this.gameVars[40] = 1;
               // A type 0 event shows for 100 ticks and a type 2 event for 20; processQueue ends
               // them at 0.
               this.gameVars[38] = 100;
               // The sprite frame is the event number less 11, so event 11 uses frame 0.
               this.setupSprite(this.bowSprite, 5, this.eventQueue[0] - 11, this.player.posX, this.player.posY, 1, 32, 1, 1, -1, 1, 0);
               break;
            case 1:
               this.locked = true;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.gameVars[44] = 1;
               this.gameVars[43] = 0;
               // The number of lines is the first text line's length plus 1, divided by how many
               // characters fit in 220 pixels; with a width of 10, 22 characters fit, so 43
               // characters give 2.
               this.gameVars[40] = (short)((this.texts[2][this.hudFlags[this.eventQueue[0]][2]][this.gameVars[43]][0].length() + 1) / (220 / GameUtils.charWidth(Updatable.fonts[0])));
               this.gameVars[47] = 0;
               this.clearOverlay();
               this.setupSprite(this.camera, 6, 5, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 1);
               this.setupSprite(this.camera, 7, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
               break;
            case 2:
               this.gameVars[40] = 1;
               this.gameVars[38] = 20;
               break;
            case 3:
               this.locked = true;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.gameVars[44] = 1;
               this.gameVars[43] = 0;
               this.gameVars[40] = 1;
               this.gameVars[47] = 0;
               this.clearOverlay();
               this.setupSprite(this.camera, 6, 5, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 1);
               break;
            case 4:
               this.locked = true;
               this.gameVars[47] = 1;
               this.gameVars[68] = 5;
               this.gameVars[44] = 1;
               break;
            case 6:
               this.resetCellFlags();
               this.locked = true;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 22);
               break;
            case 7:
               this.clearOverlay();
               this.setupSprite(this.camera, 7, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
               this.resetCellFlags();
               this.locked = true;
               this.setFlags(this.flags, 23);
               break;
            case 8:
               this.clearOverlay();
               this.setupSprite(this.camera, 7, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
               this.resetCellFlags();
               this.locked = true;
               this.setFlags(this.flags, 24);
               break;
            default:
               break;
            }

            // The event becomes active before it leaves the queue, so modifyInts receives the id
            // that was just started.
            this.hudValues[0] = this.eventQueue[0];
            this.eventQueue = this.modifyInts(this.eventQueue, this.eventQueue[0], 0, 0);
         }

      }
   }

   // Drops queued events that have no uses left.
   private boolean hasQueued() {
      // Runs until a usable event reaches the front or the queue is empty; an empty queue returns
      // false.
      while(this.eventQueue.length > 0 && this.hudFlags[this.eventQueue[0]][0] == 0) {
         this.eventQueue = this.modifyInts(this.eventQueue, this.eventQueue[0], 0, 0);
      }

      if(this.eventQueue.length > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the units of the first group whose header matches i1; an empty array if none match;
    * null if b1 is empty.
    */
   private Actor[] spawnUnits(int i1, byte[][][] b1) {
      Actor[] units = null;
      int i3 = 0;

      while(i3 < b1.length) {
         int i4 = 0;
         if(b1[i3][0][0] != i1) {
            units = new Actor[0];
            ++i3;
            continue;
         }

         for(int i5 = 1; i5 < b1[i3].length; ++i5) {
            // Only entries whose value at index 3 is 0 are spawned; the first pass counts them so
            // the array fits exactly.
            if(b1[i3][i5][3] == 0) {
               ++i4;
            }
         }

         units = new Actor[i4];
         int i5 = 0;

         for(int i6 = 1; i6 < b1[i3].length; ++i6) {
            if(b1[i3][i6][3] == 0) {
               units[i5] = new Actor();
               units[i5].matrix = new int[1][12];
               units[i5].target = b1[i3][i6][2];
               units[i5].frameSet = 28;
               this.setAnimation((Unit)units[i5], (int)this.unitTypes[units[i5].target], 0);
               // Entry values are tile coordinates, turned into pixels by multiplying by the tile
               // size.
               Actor.setPosition(units[i5], b1[i3][i6][0] * this.tileWidth, b1[i3][i6][1] * this.tileHeight);
               units[i5].mode = 1;
               units[i5].frameIndex[0] = this.actionData[units[i5].frameSet][units[i5].extras[0]][units[i5].speed][1];
               this.setupSprite(units[i5], 0, 22, 0, 0, 1, 26, 0, 1, -1, 1, 0);
               units[i5].setImage(this.images[4]);
               ++i5;
            }
         }
         break;
      }

      return units;
   }

   private void setupUnit(Actor a1, int i1) {
      if(a1.frameSet >= 1 && a1.frameSet <= 10) {
         if(i1 == 0) {
            byte[] b2 = new byte[]{0, 0, 0};
            // The base weight may grow with the stage: base 20, step 5 at stage 3 gives 35. Byte
            // casts wrap when a sum passes 127.
            b2[0] = this.eventTable[a1.frameSet][1][0] == 0?this.eventTable[a1.frameSet][2][0]:(byte)(this.eventTable[a1.frameSet][2][0] + this.eventTable[a1.frameSet][2][1] * this.stage);
            b2[1] = this.eventTable[a1.frameSet][1][1] == 0?this.eventTable[a1.frameSet][2][2]:(byte)(this.eventTable[a1.frameSet][2][2] * this.stage);
            // The third weight takes what is left of 100; if the first two pass 100 it is
            // negative.
            b2[2] = (byte)(100 - (b2[0] + b2[1]));

            for(int i3 = 0; i3 < a1.children.length; ++i3) {
               // One drop plus one for each full 100 of bonuses[8], plus a coin-flip extra for any
               // remainder: 150 gives 2 or 3.
               a1.children[i3] = new Actor[1 + this.bonuses[8] / 100 + (this.bonuses[8] % 100 == 0?0:(this.randomInt(2) == 0?0:1))];
               this.bounds = this.getBounds((Unit)a1);

               for(int i4 = 0; i4 < a1.children[i3].length; ++i4) {
                  a1.children[i3][i4] = new Actor();
                  int i5 = this.pickWeighted(b2);
                  // Only outcomes 0 and 1 make a drop; the leftover weight leaves an empty slot as
                  // null.
                  if(i5 >= 0 && i5 <= 1) {
                     this.createDrop(a1.frameSet, a1.children[i3][i4], i5, i1);
                  } else {
                     a1.children[i3][i4] = null;
                  }
               }
            }

            a1.active = false;
            this.gameVars[89] = this.cycleValue(this.gameVars[89], 1, 22, 25);
            if(a1.frameSet == 9) {
               // Type 9 draws its bonus sprite 35 pixels below the top of its bounds; other types
               // draw it at mid height with a random frame from 45 to 49.
               this.setupSprite(this.bonusSprite, this.gameVars[89], 50, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] - this.bounds[3] + 35, 1, 26, 1, 1, -1, 0, 1);
            } else {
               int i6 = this.randomInt(5) + 45;
               this.setupSprite(this.bonusSprite, this.gameVars[89], i6, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] - (this.bounds[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
            }
         }
      } else if(a1.frameSet >= 11 && a1.frameSet <= 19) {
         if(i1 == 0) {
            byte[] b3 = new byte[]{0, 0, 0, 0, 0};
            b3[0] = (byte)(this.eventTable[a1.frameSet][2][0] + this.eventTable[a1.frameSet][1][0] * 3);
            // The first two weights share 60, so the first drop's weight is taken away from the
            // second.
            b3[1] = (byte)(60 - b3[0]);
            b3[2] = this.eventTable[a1.frameSet][2][2];
            b3[3] = this.eventTable[a1.frameSet][2][3];
            b3[4] = this.eventTable[a1.frameSet][2][4];

            for(int i8 = 0; i8 < a1.children.length; ++i8) {
               // Only the drop set at the index in gameVars[45] is filled on each call, and gameVars[45]
               // then moves on one.
               if(i8 == this.gameVars[45]) {
                  a1.children[i8] = new Actor[1 + this.bonuses[8] / 100 + (this.bonuses[8] % 100 == 0?0:(this.randomInt(2) == 0?0:1))];

                  for(int i5 = 0; i5 < a1.children[i8].length; ++i5) {
                     a1.children[i8][i5] = new Actor();
                     int i6 = this.pickWeighted(b3);
                     // Only one drop of kind 31..40 is allowed; later ones fall back to slot 1.
                     if(this.eventTable[a1.frameSet][0][i6] >= 31 && this.eventTable[a1.frameSet][0][i6] <= 40) {
                        if(this.dirty2) {
                           i6 = 1;
                        } else {
                           this.dirty2 = true;
                        }
                     }

                     this.createDrop(a1.frameSet, a1.children[i8][i5], i6, i1);
                     if(a1.children[i8][i5].target >= 31 && a1.children[i8][i5].target <= 40) {
                        this.gameVars[54] = 1;
                     }
                  }
               }
            }

            ++this.gameVars[45];
         } else if(i1 == 1) {
            a1.children[0] = new Actor[10];

            for(int i7 = 0; i7 < a1.children[0].length; ++i7) {
               a1.children[0][i7] = new Actor();
               int i9 = 0;
               // Each of the 10 drops picks outcome 0, 1 or 2 with equal chance.
               i9 = i9 + this.randomInt(3);
               this.createDrop(a1.frameSet, a1.children[0][i7], i9, i1);
            }
         }
      }

   }
}
