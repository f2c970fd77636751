import game.ActorConfig;
import game.Unit;
import game.Updatable;

/**
 * The main game screen. This part of the class handles the paid stage
 * requests, the rewards they grant, the page list, the NPCs placed on a
 * map cell, and saving or loading the player's progress.
 */
public class BattleScreen extends BaseScreen implements Updatable {

    /** Back-reference to the controller. */
    public ShopCanvas host;
    /** Two-slot value pair. */
    public int[] offsets = new int[] { 0, 0 };
    /** True while a stage screen is open. */
    public boolean locked = false;
    /** Cursor per slot; 1 while the page list is being browsed. */
    public byte[] cursors = new byte[5];
    public byte currentSlot = 0;
    public byte phase = 0;
    public byte[][][] cellFlags = new byte[5][5][3];
    public ActorConfig player;
    Unit camera;
    game.Actor[] decor;
    int[] state;
    public byte[] flags;
    int[][] layout;
    int altSmsIndex;
    int smsIndex;
    String imsiSuffix;

    /**
     * Scales {@code basePower[index]} by a multiplier picked from
     * {@code tier} and another picked from {@code color}; unknown values
     * give zero.
     */
    public int upgradeCost(int tier, int color, int index) {
        int n = 0, n2 = 0;
        switch (tier) {
            case 1:
                n = 1;
                break;
            case 2:
                n = 1;
                break;
            case 3:
                n = 3;
                break;
            case 4:
                n = 6;
                break;
        }
        switch (color) {
            case 0:
                n2 = 1;
                break;
            case 255:
                n2 = 6;
                break;
            case 65280:
                n2 = 3;
                break;
            case 16711935:
                n2 = 9;
                break;
        }
        // For example, tier 3 with color 255 gives basePower[index] * 3 * 6 = 18 times the base.
        // Any unlisted tier or color gives 0.
        return basePower[index] * n * n2;
    }

    /**
     * Returns the level cap that belongs to the highest boss flag that is set.
     */
    private int tipCount() {
        // The flags are checked from the highest boss down, so the highest set flag decides the
        // cap.
        if (clearedFlags[3][0] == 1) {
            return 34;
        }
        if (clearedFlags[2][0] == 1) {
            return 25;
        }
        if (clearedFlags[1][0] == 1) {
            return 21;
        }
        if (clearedFlags[0][0] == 1) {
            return 12;
        }
        return 6;
    }

    /**
     * Opens the request screen of a stage. A repeatable stage, or one whose
     * progress is not yet complete, opens the request screen; otherwise
     * stages 0 and 5 open their own screens.
     */
    private void startStage(int stageIndex) {
        boolean bl = false;
        // A stage that is not repeatable opens the request screen only while its progress is below
        // the target.
        if (stageData[stageIndex][0] == 0) {
            if (stageData[stageIndex][3] < stageData[stageIndex][2]) {
                bl = true;
            }
        } else {
            bl = true;
        }
        if (bl) {
            cancelQueued();
            if (stageData[stageIndex][2] > stageData[stageIndex][1]) {
                // This is the number of steps still needed. A stage whose step covers the whole
                // target needs exactly one.
                this.stageRemaining = (stageData[stageIndex][2] - stageData[stageIndex][3]) / stageData[stageIndex][1];
            } else {
                this.stageRemaining = 1;
            }
            setState(this.state, 4);
            setFlags(this.flags, 28);
            this.requestState = 0;
            this.requestActive = true;
            this.locked = true;
            this.stageIndex = stageIndex;
            this.clearOverlay();
            this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
        } else if (stageIndex == 0) {
            this.cancelQueued();
            if (stringTable == null) {
                // The string table is loaded once and kept until the page list closes.
                // handleBagInput sets it back to null.
                stringTable = game.GameUtils.loadStringTable("/data/data/gamesecret.mid");
            }
            this.locked = true;
            setState(this.state, 4);
            setFlags(this.flags, 30);
            this.resetCellFlags();
            this.clearOverlay();
            this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.stopMusic();
        } else if (stageIndex == 5) {
            this.cancelQueued();
            this.locked = true;
            setState(this.state, 4);
            setFlags(this.flags, 12);
            this.resetCellFlags();
            this.clearOverlay();
            this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.camera, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.camera, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.camera, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
            this.setupSprite(this.camera, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.stopMusic();
            // When no items of kinds 3, 4 or 5 are held and the player can afford one, an item is
            // preselected in the current cell and the phase moves to 1.
            if (this.itemCounts[3] == 0 && this.itemCounts[4] == 0 && this.itemCounts[5] == 0) {
                if (this.player.startPos[0] >= this.costOf((byte) 5, 1)) {
                    this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][0] = (byte) this.indexIn((byte) 5, this.gearList);
                    this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][1] = 5;
                    this.phase = 1;
                }
            }
        }
    }

    /**
     * Handles keys on the request screen: up/down switch between the paired
     * stages, confirm sends the request or closes its result, back leaves.
     */
    private void onKeyAttack(int n) {
        // Up moves from the second stage of a pair to the first (2 to 1, 4 to 3). The remaining
        // count is then recomputed for the new stage.
        if (this.getKeyState(50) == 1 || this.getKeyState(-1) == 1) {
            this.setKeyState(n, 0);
            if (this.requestState == 0) {
                if (this.stageIndex == 2) {
                    this.stageIndex = 1;
                } else if (this.stageIndex == 4) {
                    this.stageIndex = 3;
                }
                if (this.stageData[this.stageIndex][2] > this.stageData[this.stageIndex][1]) {
                    this.stageRemaining = (this.stageData[this.stageIndex][2] - this.stageData[this.stageIndex][3]) / this.stageData[this.stageIndex][1];
                } else {
                    this.stageRemaining = 1;
                }
            }
        } else if (this.getKeyState(56) == 1 || this.getKeyState(-2) == 1) {
            this.setKeyState(n, 0);
            if (this.requestState == 0) {
                if (this.stageIndex == 1) {
                    this.stageIndex = 2;
                } else if (this.stageIndex == 3) {
                    this.stageIndex = 4;
                }
                if (this.stageData[this.stageIndex][2] > this.stageData[this.stageIndex][1]) {
                    this.stageRemaining = (this.stageData[this.stageIndex][2] - this.stageData[this.stageIndex][3]) / this.stageData[this.stageIndex][1];
                } else {
                    this.stageRemaining = 1;
                }
            }
        } else if (this.getKeyState(53) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1) {
            switch (this.requestState) {
                case 0:
                case 4:
                    // Only the -6 key sends a request. The other confirm keys do nothing in states
                    // 0 and 4.
                    if (this.getKeyState(-6) == 1) {
                        this.requestState = 1;
                        String str = "";
                        String str2 = "";
                        if (this.stageIndex == 1 || this.stageIndex == 3) {
                            // Stages 1 and 3 rotate through four destination and code pairs (0 to
                            // 3). All other stages alternate between two.
                            ++this.altSmsIndex;
                            this.altSmsIndex = this.altSmsIndex > 3 ? 0 : this.altSmsIndex;
                            switch (this.altSmsIndex) {
                                case 0: {
                                    str = "10600000003";
                                    str2 = "SERVICE_CODE_3";
                                    break;
                                }
                                case 1: {
                                    str = "10600000003";
                                    str2 = "SERVICE_CODE_4";
                                    break;
                                }
                                case 2: {
                                    str = "10600000004";
                                    str2 = "SERVICE_CODE_5";
                                    break;
                                }
                                case 3: {
                                    str = "10600000005";
                                    str2 = "SERVICE_CODE_6";
                                    break;
                                }
                            }
                        } else {
                            ++this.smsIndex;
                            this.smsIndex = this.smsIndex > 1 ? 0 : this.smsIndex;
                            switch (this.smsIndex) {
                                case 0: {
                                    str = "10600000001";
                                    str2 = "SERVICE_CODE_1";
                                    break;
                                }
                                case 1: {
                                    str = "10600000002";
                                    str2 = "SERVICE_CODE_2";
                                    break;
                                }
                            }
                        }
                        // The code sent is the service code followed by imsiSuffix. On success the
                        // stage progresses; on failure requestState becomes 3, and the next
                        // confirm closes that result.
                        if (this.smsPayment.send(new StringBuffer().append(str2).append(this.imsiSuffix).toString(), this.stageIndex, str)) {
                            this.progressStage();
                            break;
                        }
                        this.requestState = 3;
                        break;
                    }
                    break;
                case 2: {
                    this.requestActive = false;
                    switch (this.stageIndex) {
                        case 0: {
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            break;
                        }
                        case 1:
                        case 2: {
                            // Slot 1 of state and flags holds the screen to return to.
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 3:
                        case 4: {
                            this.gameVars[72] = 0;
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            this.playStageMusic();
                            break;
                        }
                        case 5: {
                            // Stage 5 reopens its own screen only once gameVars[46] is set. The
                            // first completion just returns to the previous screen and sets that
                            // flag.
                            if (this.gameVars[46] == 1) {
                                this.cancelQueued();
                                this.locked = true;
                                setState(this.state, 4);
                                setFlags(this.flags, 12);
                                this.resetCellFlags();
                                this.clearOverlay();
                                this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.camera, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.camera, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.camera, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
                                this.setupSprite(this.camera, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.stopMusic();
                                if (this.itemCounts[3] == 0 && this.itemCounts[4] == 0 && this.itemCounts[5] == 0) {
                                    if (this.player.startPos[0] >= this.costOf((byte) 5, 1)) {
                                        this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][0] = (byte) this.indexIn((byte) 5, this.gearList);
                                        this.cellFlags[this.currentSlot][this.cursors[this.currentSlot]][1] = 5;
                                        this.phase = 1;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            this.gameVars[46] = 1;
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            break;
                        }
                    }
                    this.requestState = 0;
                    break;
                }
                case 3: {
                    this.requestActive = false;
                    this.requestState = 0;
                    break;
                }
            }
            // The key is cleared once more after the request state may have changed, so the same
            // press is not handled twice.
            this.setKeyState(n, 0);
        } else if (this.getKeyState(-7) == 1 || this.getKeyState(-11) == 1) {
            this.setKeyState(n, 0);
            switch (this.requestState) {
                case 0:
                case 4:
                    switch (this.stageIndex) {
                        case 0: {
                            this.locked = false;
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 1:
                        case 2: {
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 3:
                        case 4: {
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 5: {
                            // Backing out of stage 5 after its first completion closes to the map
                            // and clears the layout row.
                            if (this.gameVars[46] == 1) {
                                this.locked = false;
                                setState(this.state, 7);
                                setFlags(this.flags, 0);
                                this.playMusic(this.layout[0][0], -1);
                                break;
                            }
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Adds one step to the current stage's progress. Once the progress is
     * complete, the stage's reward is granted and a repeatable stage starts
     * over; the progress is saved either way.
     */
    private void progressStage() {
        this.stageData[this.stageIndex][3] += this.stageData[this.stageIndex][1];
        // This counts the steps still needed after this one. For example, with step 2, target 10
        // and progress 4, the progress becomes 6 and (10 - 6) / 2 = 2 steps remain.
        this.stageRemaining = (this.stageData[this.stageIndex][2] - this.stageData[this.stageIndex][3]) / this.stageData[this.stageIndex][1];
        // A complete stage grants its reward. A repeatable stage (flag 1) also clears its
        // progress, so it can be bought again.
        if (this.stageData[this.stageIndex][3] >= this.stageData[this.stageIndex][2]) {
            if (this.stageData[this.stageIndex][0] == 1) {
                this.stageData[this.stageIndex][3] = 0;
            }
            // The level is read before any experience is granted, so the loops below cover a fixed
            // range of levels starting at the old level.
            int n = this.player.level[0];
            switch (this.stageIndex) {
                case 0: {
                    this.player.startPos[0] += 0x1388;
                    break;
                }
                case 1: {
                    this.player.startPos[0] += 10000;
                    break;
                }
                case 2: {
                    this.player.startPos[0] += 100000;
                    break;
                }
                case 3: {
                    this.player.health[0] = this.player.health[1];
                    this.player.mana[0] = this.player.mana[1];
                    // This grants the experience for three consecutive levels, starting at the
                    // level held before the reward.
                    for (int i = n; i < n + 3; ++i) {
                        // Experience is granted in chunks of at most 9999. For example, 25000
                        // needed is granted as 9999, 9999 and 5002.
                        for (int j = this.experienceNeeded(i); j > 0; j -= 9999) {
                            if (j <= 9999) {
                                this.gainExperience(this.player, j);
                                continue;
                            }
                            this.gainExperience(this.player, 9999);
                        }
                    }
                    this.player.toggles[0] = false;
                    this.setScript(this.player, 0, 0);
                    this.player.alive = true;
                    break;
                }
                case 4: {
                    this.player.health[0] = this.player.health[1];
                    this.player.mana[0] = this.player.mana[1];
                    // Same as stage 3, but for ten levels.
                    for (int i = n; i < n + 10; ++i) {
                        for (int j = this.experienceNeeded(i); j > 0; j -= 9999) {
                            if (j <= 9999) {
                                this.gainExperience(this.player, j);
                                continue;
                            }
                            this.gainExperience(this.player, 9999);
                        }
                    }
                    this.player.toggles[0] = false;
                    this.setScript(this.player, 0, 0);
                    this.player.alive = true;
                    this.shieldTimers[0] = 3750;
                    this.player.playerMode[0] = 2;
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    // Only the event whose cell matches the current cell is granted, and only the
                    // first one found. Setting [1][3] = 1 marks it done, so buildSprites no longer
                    // shows it and triggerEvents no longer opens it.
                    if (this.itemTable[this.stage].length > 0) {
                        for (int i = 0; i < this.itemTable[this.stage].length; ++i) {
                            if (this.room == this.itemTable[this.stage][i][0][0]) {
                                this.itemTable[this.stage][i][1][3] = 1;
                                this.applyReward(this.itemTable[this.stage][i][1][2], 1, 0);
                                if (this.itemTable[this.stage][i][1][2] == 35) {
                                    this.queueEvent(125);
                                } else if (this.itemTable[this.stage][i][1][2] == 36) {
                                    this.queueEvent(126);
                                }
                                this.slotData[this.gameVars[78]][2] = 4;
                                this.slotData[this.gameVars[78]][3] = 1;
                                this.slotData[this.gameVars[78]][4] = this.itemTable[this.stage][i][1][7];
                                this.slotData[this.gameVars[78]][5] = 1;
                                this.slotData[this.gameVars[78]][6] = this.itemTable[this.stage][i][1][8];
                                this.slotData[this.gameVars[78]][7] = 1;
                                this.slotData[this.gameVars[78]][8] = this.itemTable[this.stage][i][1][9];
                                this.slotValues[this.gameVars[78]] = 0;
                                // Column 6 is a percentage of the base stat. For example, 40 with
                                // a base stat of 150 gives 150 * 40 / 100 = 60.
                                this.slotStats[this.gameVars[78]] = this.itemTable[this.stage][i][1][6] * this.baseStats[this.slotData[this.gameVars[78]][1]][0] / 100;
                                this.decor[0] = null;
                                this.selectPlayerSlot(this.gameVars[78]);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            // State 2 shows the completed result. State 4 below keeps the request screen open for
            // the next step.
            this.saveState();
            this.requestState = 2;
        } else {
            this.saveState();
            this.requestState = 4;
        }
    }

    /**
     * Saves progress. The game record is read back as a fixed-layout int
     * array, the fields the current stage changed are written into it, and
     * it is stored as record 1. The per-stage progress counters go into a
     * second store.
     */
    private void saveState() {
        // The record is one leading byte followed by 1081 ints of 4 bytes each, so 1 + 1081 * 4 =
        // 4325 bytes. Every offset used below indexes into this int array, not into the byte
        // array.
        int[] n = new int[1081];
        int size = 1 + n.length * 4;
        byte[] array = new byte[size];
        byte[] array2 = new byte[4];
        game.DataReader recordStore = new game.DataReader(this.saveStoreName);
        if (recordStore.getNumRecords() == 0) {
            // A brand-new record starts with -1 in its first byte and zeros in every int field.
            array[0] = -1;
            recordStore.addRecord(array, 0, array.length);
        } else {
            array = recordStore.getRecord(1);
            // A record of any other size cannot be decoded with this layout, so it is replaced by
            // a blank one. All fields in it that this stage does not write are lost and stay zero.
            if (array.length != size) {
                array = new byte[size];
                array[0] = -1;
                recordStore.setRecord(1, array, 0, array.length);
            }
        }
        // Decoding starts at byte 1 because byte 0 is the header, and each field takes 4
        // consecutive bytes.
        int n2 = 1;
        for (int i = 0; i < n.length; ++i) {
            for (int j = 0; j < array2.length; ++j) {
                array2[j] = array[n2++];
            }
            n[i] = (int)game.GameUtils.bytesToLong(array2);
        }
        // Player fields sit at fixed offsets from 474: level at 476, experience at 477, money at
        // 485, and so on. Reading and writing must agree on these offsets.
        int n3 = 474;
        // Only the fields the current stage's reward changed are overwritten. Every other field
        // keeps the value read back from the record.
        switch (this.stageIndex) {
            case 0:
            case 1:
            case 2: {
                n[n3 + 11] = this.player.startPos[0];
                break;
            }
            case 3: {
                n[n3 + 2] = this.player.level[0];
                n[n3 + 3] = this.player.defense[0];
                n[n3 + 4] = this.player.attack[0];
                n[n3 + 8] = this.player.health[1];
                n[n3 + 9] = this.player.mana[1];
                n[n3 + 10] = this.player.reward[0];
                break;
            }
            case 4: {
                n[n3 + 2] = this.player.level[0];
                n[n3 + 3] = this.player.defense[0];
                n[n3 + 4] = this.player.attack[0];
                n[n3 + 8] = this.player.health[1];
                n[n3 + 9] = this.player.mana[1];
                n[n3 + 10] = this.player.reward[0];
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10: {
                int n4 = 14;
                for (int i = 0; i < this.slotValues.length; ++i) {
                    n[n4++] = this.slotValues[i];
                }
                n4 = 334;
                for (int i = 0; i < this.slotStats.length; ++i) {
                    n[n4++] = this.slotStats[i];
                }
                this.writeBytes(n, 384, this.maxItems, this.ownedItems);
                // The offsets 14, 34, 334, 384, 1034, 1062 and 1072 mark where each block starts
                // in the record. A block that grows past the next offset overwrites that next
                // block.
                this.packGrid(n, 34, this.slotData);
                this.packFrames(n, 1072, this.itemTable);
                n4 = 1034;
                for (int i = 0; i < this.clearedFlags.length; ++i) {
                    for (int j = 0; j < this.clearedFlags[i].length; ++j) {
                        n[n4++] = this.clearedFlags[i][j];
                    }
                }
                n4 = 1062;
                for (int i = 0; i < this.unlocks.length; ++i) {
                    n[n4++] = this.unlocks[i];
                }
                break;
            }
        }
        // Re-encoding uses the same 4-byte order and the same start at byte 1 as the decoding
        // above.
        n2 = 1;
        for (int i = 0; i < n.length; ++i) {
            byte[] array3 = game.GameUtils.intToBytes(n[i], 4);
            for (int j = 0; j < array3.length; ++j) {
                array[n2++] = array3[j];
            }
        }
        recordStore.setRecord(1, array, 0, array.length);
        recordStore.close();
        recordStore = null;
        // The second store holds one int per stage (progress, column 3) followed by gameMode.
        // With N stages it takes (N + 1) * 4 bytes, and loadState expects exactly this size.
        int[] array4 = new int[this.stageData.length + 1];
        byte[] array5 = new byte[array4.length * 4];
        n2 = 0;
        for (int i = 0; i < this.stageData.length; ++i) {
            array4[n2++] = this.stageData[i][3];
        }
        array4[n2++] = this.gameMode;
        n2 = 0;
        for (int i = 0; i < array4.length; ++i) {
            byte[] array6 = game.GameUtils.intToBytes(array4[i], 4);
            for (int j = 0; j < array6.length; ++j) {
                array5[n2++] = array6[j];
            }
        }
        recordStore = new game.DataReader(this.stageStoreName);
        if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(array5, 0, array5.length);
        } else {
            recordStore.setRecord(1, array5, 0, array5.length);
        }
        recordStore.close();
        recordStore = null;
    }

    /**
     * Loads the per-stage progress counters. If the store is empty or its
     * record has the wrong size, a fresh record with default values is
     * written first.
     */
    private void loadState() {
        // This must stay the same size as the array written in saveState, or every load takes the
        // reset path below.
        int[] array = new int[this.stageData.length + 1];
        int length = array.length * 4;
        byte[] array2 = new byte[length];
        byte[] array3 = new byte[4];
        game.DataReader recordStore = new game.DataReader(this.stageStoreName);
        if (recordStore.getNumRecords() == 0) {
            // Fresh data has zero progress on every stage, and only the trailing slot gets the
            // default value.
            array[this.stageData.length] = this.defaultProgressValue;
            int n = 0;
            for (int i = 0; i < array.length; ++i) {
                array3 = game.GameUtils.intToBytes(array[i], 4);
                for (int j = 0; j < array3.length; ++j) {
                    array2[n++] = array3[j];
                }
            }
            recordStore.addRecord(array2, 0, array2.length);
        } else {
            array2 = recordStore.getRecord(1);
            // On a size mismatch the stored counters are dropped and replaced by the defaults.
            if (array2.length != length) {
                array2 = new byte[length];
                array[this.stageData.length] = this.defaultProgressValue;
                int n = 0;
                for (int i = 0; i < array.length; ++i) {
                    array3 = game.GameUtils.intToBytes(array[i], 4);
                    for (int j = 0; j < array3.length; ++j) {
                        array2[n++] = array3[j];
                    }
                }
                recordStore.setRecord(1, array2, 0, array2.length);
            }
        }
        // This decodes whichever bytes are now in place, either the stored record or the defaults
        // just written.
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array3.length; ++j) {
                array3[j] = array2[n++];
            }
            array[i] = (int)game.GameUtils.bytesToLong(array3);
        }
        int n2 = 0;
        for (int i = 0; i < this.stageData.length; ++i) {
            this.stageData[i][3] = array[n2++];
        }
        this.gameMode = array[n2++];
        recordStore.close();
        recordStore = null;
    }

    /**
     * Handles keys on the page list: up/down turn pages while browsing,
     * confirm starts browsing, back stops browsing or closes the screen.
     */
    public void handleBagInput(int n) {
        // Page turning works only while browsing (cursor 1). The page index is clamped to 0 ..
        // gameVars[67] - 1.
        if (this.cursors[this.currentSlot] == 1) {
            if (this.getKeyState(52) == 1 || this.getKeyState(-3) == 1) {
                this.setKeyState(n, 0);
                if (this.gameVars[66] > 0) {
                    --this.gameVars[66];
                }
            } else if (this.getKeyState(-4) == 1 || this.getKeyState(54) == 1) {
                this.setKeyState(n, 0);
                if (this.gameVars[66] < this.gameVars[67] - 1) {
                    ++this.gameVars[66];
                }
            }
        }
        if (this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1 || this.getKeyState(53) == 1) {
            this.setKeyState(n, 0);
            if (this.cursors[this.currentSlot] == 0) {
                this.cursors[this.currentSlot] = 1;
                this.gameVars[66] = 0;
                // The page count is rounded up. For example, 25 entries with a page size of 10
                // give (25 + 9) / 10 = 3 pages.
                this.gameVars[67] = (short)((this.stringTable[this.textIndex[this.cellFlags[this.currentSlot][0][0]]].length + pageSize - 1) / pageSize);
            }
        } else if (this.getKeyState(-7) == 1 || this.getKeyState(-11) == 1) {
            this.setKeyState(n, 0);
            if (this.cursors[this.currentSlot] == 1) {
                this.cursors[this.currentSlot] = 0;
            } else if (this.cursors[this.currentSlot] == 0) {
                this.setState(this.state, 7);
                this.setFlags(this.flags, 0);
                this.playMusic(this.layout[0][0], -1);
                this.locked = false;
                // The string table is released here, which is why startStage reloads it when it is
                // null.
                this.stringTable = null;
            }
        }
    }

    /**
     * Builds the NPC actors placed on the given cell. Entries already marked
     * done are skipped, and type 27 only appears once stage 0 is complete.
     * Returns an empty array if the cell has no placement data.
     */
    private game.Actor[] buildSprites(int n, byte[][][] array) {
        game.Actor[] array2 = null;
        // Only the first placement block whose cell id matches is used. Later blocks for the same
        // cell are skipped.
        boolean b = true;
        if (array.length > 0) {
            for (int i = 0; i < array.length; ++i) {
                int n2 = 0;
                if (!b || array[i][0][0] != n) {
                    continue;
                }
                b = false;
                // Entry 0 of a block is its header, which carries the cell id, so the actors array
                // has one slot for each remaining entry.
                array2 = new game.Actor[array[i].length - 1];
                n2 = 0;
                for (int j = 1; j < array[i].length; ++j) {
                    if (array[i][j][3] == 0) {
                        // Type 27 appears only once stage 0's progress has reached its target. All
                        // other types always appear unless they are marked done.
                        if (array[i][j][5] == 27 && this.stageData[0][3] >= this.stageData[0][2] || array[i][j][5] != 27) {
                            array2[n2] = new game.Actor();
                            array2[n2].matrix = new int[1][12];
                            array2[n2].target = array[i][j][2];
                            array2[n2].frameSet = 28;
                            this.setAnimation((Unit)array2[n2], (int)array[i][j][5], 0);
                            game.Actor.setPosition(array2[n2], array[i][j][0] * this.tileWidth, array[i][j][1] * this.tileHeight);
                            array2[n2].mode = 1;
                            if (array[i][j][5] == 27) {
                                this.setupSprite(array2[n2], 0, 79, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                            } else {
                                this.setupSprite(array2[n2], 0, 22, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                            }
                        }
                    }
                    // The index advances even for skipped entries. Slots of skipped entries
                    // therefore stay null, and slot j - 1 always matches entry j.
                    ++n2;
                }
            }
        }
        // No matching cell gives an empty array rather than null.
        if (b) {
            array2 = new game.Actor[0];
        }
        return array2;
    }

    /**
     * Opens the stage of the first NPC once the player comes within range of
     * it; the trigger resets after the player moves away again.
     */
    private void triggerEvents(game.Actor[] array, byte[][][] array2) {
        int i = 0;
        // Only actor 0 is measured. A null first slot, from a skipped entry, disables the trigger.
        if (array.length > 0 && array[0] != null) {
            // Within 3000 the stage opens once. gameVars[84] blocks repeats until the player moves
            // back out of range.
            if (this.resolveContact(this.player, array[0], 2, 0, false) < 3000) {
                if (this.gameVars[84] == 0) {
                    for (i = 0; i < array2.length; ++i) {
                        // A block is opened only if it matches the current cell and its first
                        // entry is not yet done.
                        if (array2[i][0][0] == this.room && array2[i][1][3] == 0) {
                            this.gameVars[84] = 1;
                            // gameVars[85] stores the entry's column 2 minus 0x1F.
                            this.gameVars[85] = (short)(array2[i][1][2] - 0x1F);
                            this.startStage(array2[i][1][4]);
                        }
                    }
                }
            } else {
                this.gameVars[84] = 0;
            }
        }
    }

}
