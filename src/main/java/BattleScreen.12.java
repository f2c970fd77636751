import game.ActorConfig;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable {
    public static final int MODIFY_REMOVE = 0;
    public static final int MODIFY_ADD_BYTE = 1;

    public static final int KEY_2 = 50;
    public static final int KEY_4 = 52;
    public static final int KEY_6 = 54;
    public static final int KEY_8 = 56;

    public ShopCanvas host;
    public int[] offsets = { 0, 0 };
    public boolean locked = false;
    public byte[] cursors = new byte[5];
    public byte currentSlot = 0;
    public byte phase = 0;


    public byte[][][] cellFlags = new byte[5][5][3];



    final int slot;
    public ActorConfig player;
    public int[] camera2;
    int[] state;

    public byte[] flags;
    int[] bounds;


    public boolean finished;
    int[][] layout;
    

    public void onKeyMenu(int key) {

        if(gearTabs[currentSlot] == 27) {

            if(cursors[currentSlot] == 1) {

                if(phase == 0) {

                    if(getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {

                        setKeyState(key, 0);
                        
                        if(gameVars[8] > 1) {

                            gameVars[8]--;
                        }
                    }
                    else if(getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {

                        setKeyState(key, 0);
                        
                        byte category = gearList[cellFlags[currentSlot][0][0]];
                        if(itemCounts[category] + gameVars[8] < 999) {

                            if(gameVars[8] < 99) {

                                gameVars[8]++;
                            }
                        }
                    }
                    else if(getKeyState(-1) == 1 || getKeyState(KEY_2) == 1) {

                        setKeyState(key, 0);
                        
                        byte category = gearList[cellFlags[currentSlot][0][0]];
                        if(itemCounts[category] + gameVars[8] < 999) {

                            if(gameVars[8] < 99) {

                                int step = 10;
                                int limitA = 10;
                                int limitB = 10;

                                // A step of ten is trimmed so the held stock plus the chosen count
                                // never passes 999. Example: 995 held with 2 chosen gives limitA =
                                // 2.
                                if(itemCounts[category] + gameVars[8] < 999 && itemCounts[category] + gameVars[8] + 10 > 999) {

                                    limitA = 999 - (itemCounts[category] + gameVars[8]);
                                }
                                // This also trims the step so the chosen count never passes 99.
                                // Example: 95 chosen gives limitB = 4. The smaller of the two
                                // limits wins.
                                if(gameVars[8] < 99 && gameVars[8] + 10 > 99) {

                                    limitB = 99 - gameVars[8];
                                }

                                if(step > limitA) {
                                        
                                    step = limitA;
                                }
                                if(step > limitB) {

                                    step = limitB;
                                }

                                gameVars[8] += step;
                            }
                        }
                    }
                    else if(getKeyState(-2) == 1 || getKeyState(KEY_8) == 1) {

                        setKeyState(key, 0);
                        
                        if(gameVars[8] > 1) {

                            // Stepping down by ten can undershoot, so the count is clamped back to
                            // 1 below. Example: 7 - 10 = -3, which becomes 1.
                            gameVars[8] -= 10;
                            if(gameVars[8] < 1) {

                                gameVars[8] = 1;
                            }
                        }
                    }
                }
            }
        }
        else if(gearTabs[currentSlot] == 28) {

            if(cursors[currentSlot] == 1) {

                if(phase == 0) {

                    if(getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {

                        setKeyState(key, 0);
                        
                        if(gameVars[8] > 1) {

                            gameVars[8]--;
                        }
                    }
                    else if(getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {

                        setKeyState(key, 0);
                        
                        byte itemId = itemIds[cellFlags[currentSlot][0][0]];
                        if(gameVars[8] < itemCounts[itemId]) {

                            gameVars[8]++;
                        }
                    }
                    else if(getKeyState(-1) == 1 || getKeyState(KEY_2) == 1) {

                        setKeyState(key, 0);
                        
                        byte itemId = itemIds[cellFlags[currentSlot][0][0]];
                        // The sell count tops out at the held stock. When fewer than ten more are
                        // left, it jumps straight to the stock.
                        if(gameVars[8] < itemCounts[itemId] - 10) {

                            gameVars[8] += 10;
                        }
                        else {

                            gameVars[8] = (short) itemCounts[itemId];
                        }
                    }
                    else if(getKeyState(-2) == 1 || getKeyState(KEY_8) == 1) {

                        setKeyState(key, 0);
                        
                        // A count of ten or less drops to 1, so the sell count never reaches zero.
                        if(gameVars[8] > 10) {

                            gameVars[8] -= 10;
                        }
                        else {

                            gameVars[8] = 1;
                        }
                    }
                }
            }
        }

        // Confirm keys drive a small state machine per slot. Cursor 0 is the item list, 1 is the
        // count or confirm step, and 3 is a result message. Phase picks the sub-step.
        if(getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {

            setKeyState(key, 0);
            
            switch(gearTabs[currentSlot]) {

            case 27:
                switch(cursors[currentSlot]) {

                case 0:
                    if(phase == 0) {

                        gameVars[8] = 1;
                        cursors[currentSlot] = 1;

                        // Affordability is checked with a count of 1, because gameVars[8] was just
                        // reset to 1.
                        if(player.startPos[0] < costOf(gearList[cellFlags[currentSlot][0][0]], gameVars[8])) {
                            //金额不足

                            phase = 1;
                            cursors[currentSlot] = 3;

                            break;
                        }
                        else if(gearList[cellFlags[currentSlot][0][0]] <= 8 && itemCounts[gearList[cellFlags[currentSlot][0][0]]] >= 999 ||
                                gearList[cellFlags[currentSlot][0][0]] >= 31 && ownedItems.length >= 30) {

                            phase = 2;
                            cursors[currentSlot] = 3; //持有量已满
                            
                            break;
                        }
                        else {

                            // Categories from 9 are bought one at a time, so the count step is
                            // skipped and the screen goes straight to the confirm phase.
                            if(gearList[cellFlags[currentSlot][0][0]] >= 9) {

                                player.startPos[1] = costOf(gearList[cellFlags[currentSlot][0][0]], gameVars[8]);
                                phase = 1;
                                break;
                            }
                        }
                    }
                    else if(phase == 1) {

                        gameVars[8] = 1;
                        phase = 0;
                        cursors[currentSlot] = 1;
                    }

                    break;

                case 1:
                    if(phase == 0) {

                        player.startPos[1] = costOf(gearList[cellFlags[currentSlot][0][0]], gameVars[8]);
                        phase = 1;

                        break;
                    }
                    else if(phase == 1) {

                        // Money is checked again on confirm because the count may have changed
                        // since the price was shown.
                        if(player.startPos[0] < costOf(gearList[cellFlags[currentSlot][0][0]], gameVars[8])) {
                            
                            startStage(1);
                        }
                        else {

                            // This deducts the price cached in startPos[1], which was set when the
                            // confirm phase began.
                            player.startPos[0] -= player.startPos[1];

                            if(gearList[cellFlags[currentSlot][0][0]] >= 9 && gearList[cellFlags[currentSlot][0][0]] <= 13) {

                                // Buying a category from 9 to 13 bumps counts[11..15]. costOf
                                // reads the same counter, so each purchase raises the next price.
                                counts[11 + (gearList[cellFlags[currentSlot][0][0]] - 9)]++;
                            }
                            applyReward(gearList[cellFlags[currentSlot][0][0]], gameVars[8], 0);
                            
                            if(gearList[cellFlags[currentSlot][0][0]] >= 31 && gearList[cellFlags[currentSlot][0][0]] <= 40) {

                                // gameVars[12] holds the slot that modifyList just filled inside
                                // applyReward, so this line must run after that call.
                                slotStats[gameVars[12]] = baseStats[slotData[gameVars[12]][1]][0];
                            }
                            phase = 0;
                            cursors[currentSlot] = 3;
                        }
                    }

                    break;

                case 3:
                    if(phase == 1) {

                        startStage(1);
                    }

                    phase = 0;
                    cursors[currentSlot] = 0;

                    break;

                default:
                    break;
                }
                break;

            case 28:
                switch(cursors[currentSlot]) {

                case 0:

                    gameVars[8] = 1;

                    // Entries below inventory.length are stackable items and go to the count step.
                    // Entries above it are owned items, sold whole at their gainOf(1) value.
                    if(cellFlags[currentSlot][0][0] < inventory.length) {

                        cursors[currentSlot] = 1;


                        phase = 0;
                        break;

                    }
                    // The equipped item is not offered for sale. Only the result message is shown
                    // for it.
                    if(player.team != itemIds[cellFlags[currentSlot][0][0]]) {
                        player.startPos[1] = gainOf(1, itemIds[cellFlags[currentSlot][0][0]], gameVars[8]);

                        cursors[currentSlot] = 1;
                        phase = 1;
                    }
                    else {

                        cursors[currentSlot] = 3;
                        phase = 1;
                    }

                    break;

                case 1:
                    if(phase == 0) {

                        player.startPos[1] = gainOf(0, itemIds[cellFlags[currentSlot][0][0]], gameVars[8]);
                        phase = 1;
                        
                        break;
                    }
                    else if(phase == 1) {


                        player.startPos[0] += player.startPos[1];

                        if(cellFlags[currentSlot][0][0] < inventory.length) {

                            itemCounts[itemIds[cellFlags[currentSlot][0][0]]] -= gameVars[8];
                            // When the stock reaches zero, the item id is dropped from inventory
                            // so the list stays in step with stock.
                            if(itemCounts[itemIds[cellFlags[currentSlot][0][0]]] == 0) {

                                inventory = modifyBytes(inventory, itemIds[cellFlags[currentSlot][0][0]], 0, 0);
                            }
                        }
                        else {

                            ownedItems = modifyList(ownedItems, slotData, 0, itemIds[cellFlags[currentSlot][0][0]]);
                        }
                        buildCombinedData();

                        // The list shrank after the sale, so a cursor past its new end is moved
                        // back to the first entry.
                        if(cellFlags[currentSlot][0][0] >= itemIds.length) { //光标超出范围时复位

                            cellFlags[currentSlot][0][0] = 0;
                        }

                        cursors[currentSlot] = 3;
                        phase = 0;
                    }



                    break;

                case 3:
                    phase = 0;
                    cursors[currentSlot] = 0;

                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
        else if(getKeyState(-7) == 1 || getKeyState(-11) == 1) {

            // Both cancel keys are cleared, whichever one was pressed.
            setKeyState(-7, 0);
            setKeyState(-11, 0);
            
            switch(cursors[currentSlot]) {

            case 0:
                setState(state, 7);
                setFlags(flags, 0);
                playMusic(layout[0][0], -1);
                locked = false;
                break;

            case 1:
                if(gearTabs[currentSlot] == 27) {

                    if(phase == 0) {

                        cursors[currentSlot] = 0;
                        break;
                    }
                    if(phase == 1) {

                        if(gearList[cellFlags[currentSlot][0][0]] >= 9) {

                            phase = 0;
                            cursors[currentSlot] = 0;
                            break;
                        }
                        phase = 0;
                    }
                    break;
                }
                if(gearTabs[currentSlot] == 28) {

                    if(phase == 0) {

                        cursors[currentSlot] = 0;
                        break;
                    }
                    if(phase == 1) {

                        if(cellFlags[currentSlot][0][0] >= inventory.length) {

                            phase = 0;
                            cursors[currentSlot] = 0;
                            break;
                        }
                        phase = 0;
                    }
                }
                break;

            case 2:
                if(gearTabs[currentSlot] == 27) {

                    phase = 0;
                    cursors[currentSlot] = 1;
                    break;
                }
                if(gearTabs[currentSlot] == 28) {

                    phase = 0;
                    cursors[currentSlot] = 1;
                }
                break;

            default:
                break;
            }
        }
        else if(getKeyState(48) == 1) {

            setKeyState(48, 0);
            
            if(gearTabs[currentSlot] == 27) {
                
                if(cursors[currentSlot] == 0 && phase == 0) {
    
                    startStage(1);
                }
            }
        }

    }
    
    public int costOf(byte category, int count) {

        int result = 0;
        // Categories 9 to 13 ignore count. Their price rises by a fixed base for each earlier
        // purchase. Example: with 3 bought of category 9, the cost is prices[9] + 3 * 200.
        if(category >= 9 && category <= 13) {

            int[] bases = {2 * 100, 2 * 100, 1 * 100, 1 * 100, 10 * 100};

            result = prices[category] + counts[11 + category - 9] * bases[category - 9];
        }
        else {

            result = prices[category] * count;
        }
        // The cost is halved, rounded down by integer division, once stageData[5][3] reaches
        // stageData[5][2].
        if(stageData[5][3] >= stageData[5][2]) {

            result /= 2;
        }

        return result;
    }
    
    public int gainOf(int mode, byte typeId, int num) {

        int result = 0;
        if(mode == 0) {

            // Selling a stack returns half the unit price, rounded down, times the count. Example:
            // price 25 and count 4 gives 12 * 4 = 48.
            result = (prices[typeId] >> 1) * num;
        }
        else if(mode == 1) {

            // An owned item sells for its base price, taken from slotData column 1, scaled by
            // column 2 over 24.
            result = prices[31 + slotData[typeId][1]] * slotData[typeId][2] / 24;
        }

        return result;
    }
    
    public int getLevelCost(int partyIndex, int base) {

        int rate = 0;
        int scale = 0;
        // Colours other than the four listed leave rate at 0. Grades other than 0 to 2 leave scale
        // at 0, and then the result is 0.
        switch(host.getColor(partyIndex, 0)) {

        case 0x0:
            rate = 0;
            break;

        case 0xff:
            rate = 2;
            break;

        case 0xff00:
            rate = 1;
            break;

        case 0xff00ff:
            rate = 3;
            break;

        default:
            break;
        }
        switch(grades[partyIndex][0]) {

        case 0:
            scale = 40;
            break;

        case 1:
            scale = 60;
            break;

        case 2:
            scale = 80;
            break;

        default:
            break;
        }

        // Example: base 5, rate 2 and scale 60 give (5 + 2) * 60 / 2 = 210.
        return (base + rate) * scale / 2;
    }
    
    private void resetSlot(int slot) {

        // Slot 0 is reset to a filled default record. Every other slot is reset to the empty
        // state, with column 0 set to 0.
        if(slot == 0) {

            slotData[slot][0] = 1;
            slotData[slot][1] = 0;
            slotData[slot][2] = 4;
            slotData[slot][3] = 1;
            slotData[slot][4] = 16;
            slotData[slot][5] = 1;
            slotData[slot][6] = 25;
            slotData[slot][7] = 1;
            slotData[slot][8] = 10;

            slotValues[slot] = 0;
        }
        else {

            slotData[slot][0] = 0;
            slotData[slot][1] = 0;
            slotData[slot][2] = 1;
            slotData[slot][3] = 0;
            slotData[slot][4] = -1;
            slotData[slot][5] = 0;
            slotData[slot][6] = -1;
            slotData[slot][7] = 0;
            slotData[slot][8] = -1;
            
            slotValues[slot] = 0;
        }
    }

    
    
    private byte[] modifyList(byte[] items, byte[][] subItems, int mode, int index) {
        
        byte[] result = null;

        // Removal keeps the list order. Entries after the removed one shift down by one, up to the
        // first entry whose slot is empty.
        if(mode == MODIFY_REMOVE) {  //根据索引值删除元素

            result = new byte[items.length - 1];

            int value = indexIn((byte) index, items);

            // If no entry is empty, copying runs to the last item.
            int target = items.length - 1;

            //第一个空槽位为复制的终点
            for(int i = 0; i < items.length; i++) {

                if(subItems[items[i]][0] == 0) {

                    target = i;
                    break;
                }
            }

            for(int i = 0; i < value; i++){
                
                result[i] = items[i];
            }

            for(int i = value; i < target; i++) {

                result[i] = items[i + 1];
            }
            
            // The removed slot's record is cleared so it reads as free for a later add.
            resetSlot(index);

            return result;
        }

        else if(mode == MODIFY_ADD_BYTE) {	//按顺序添加新项目

            // A full list is returned unchanged, and gameVars[78] = -1 tells the caller that nothing
            // was added.
            if(items.length >= maxItems) {		//达到上限时 gameVars[78] 设为 -1

                gameVars[78] = -1;

                return items;
            }

            //寻找第一个空槽位

            for(int i = 0; i < subItems.length; i++) {

                if(subItems[i][0] == 0) {

                    gameVars[12] = (short) i;

                    break;
                }
            }
            
            result = new byte[items.length + 1];	//目标数组添加空间
            
            int target = items.length;
            int limit = items.length;
            
            // The new entry is placed by its rank (getRank mode 3) among the existing entries'
            // types. A lower rank than the first entry puts it at 0. If no gap is found, it goes
            // at the end.
            for(int i = 0; i < items.length; i++) {

                if(getRank(index, 3) >= getRank(subItems[items[i]][1], 3)) {

                    if(subItems[items[i]][0] == 1) {
                                
                        if(i != items.length - 1) {
                                    
                            if(getRank(index, 3) < getRank(subItems[items[i + 1]][1], 3)) {

                                target = i + 1;
                                break;
                            }
                        }
                    }
                }

                else {

                    target = 0;
                    break;
                    
                }
            }

            for(int i = 0; i < target; i++) { //目标索引值前为原样复制

                result[i] = items[i];
            }

            // Entries are shifted from the end backwards so none is overwritten before it is
            // copied.
            for(int i = limit; i > target; i--) { //从目标索引值开始，数据向后移动

                result[i] = items[i - 1];
            }
            
            result[target] = (byte) gameVars[12]; //在目标索引值处插入数据
            resetSlot(gameVars[12]);
            
            // The slot is marked used and given its type only after resetSlot, which would
            // otherwise clear these values.
            subItems[gameVars[12]][0] = 1;
            subItems[gameVars[12]][1] = (byte) index;

            gameVars[78] = gameVars[12]; //新物品槽位

            return result;
        }

        return result;
    }

    private byte[] modifyBytes(byte[] items, int value, int mode, int key) {


        byte[] result = null;

        int target = items.length;
        int limit = items.length;
        
        // Mode 0 removes the first match. When nothing matches, the same array is returned.
        if(mode == 0) {

            result = new byte[items.length - 1];
            for(int i = 0; i < items.length; i++) {

                if(items[i] == value) {

                    target = i;
                    break;
                }
            }

            if(target == items.length) {

                return items;
            }

            for(int i = 0; i < target; i++) {

                result[i] = items[i];
            }

            for(int i = target; i < result.length; i++){
                
                result[i] = items[i + 1];
            }

            return result;

        }

        // Any nonzero mode inserts the value in rank order. A duplicate returns the same array. An
        // empty array receives the value at index 0, because target starts at the length.
        result = new byte[items.length + 1];

        for(int i = 0; i < items.length; i++) {


            if(value == items[i]) {

                return items;
            }

            // Ranks come from getRank with the given key. A value missing from its table ranks -1
            // and sorts first.
            if(getRank(value, key) < getRank(items[i], key)) {

                target = i;
                break;
            }

            else if(i == items.length - 1 && getRank(value, key) > getRank(items[i], key)) {

                target = i + 1;
                break;
            }

            else if(getRank(value, key) > getRank(items[i], key) &&
                    getRank(value, key) < getRank(items[i + 1], key)) {

                target = i + 1;
                break;
            }
            
        }

        for(int i = 0; i < target; i++) {

            result[i] = items[i];
        }

        for(int i = limit; i > target; i--){
            
            result[i] = items[i - 1];
        }

        result[target] = (byte) value;

        return result;

    }

    private int[] modifyInts(int[] values, int value, int mode, int key) {


        int[] result = null;

        int target = values.length;
        int limit = values.length;
        
        // This has the same rules as modifyBytes, applied to an int array.
        if(mode == 0) {

            result = new int[values.length - 1];
            for(int i = 0; i < values.length; i++) {

                if(values[i] == value) {

                    target = i;
                    break;
                }
            }

            if(target == values.length) {

                return values;
            }

            for(int i = 0; i < target; i++) {

                result[i] = values[i];
            }

            for(int i = target; i < result.length; i++){
                
                result[i] = values[i + 1];
            }

            return result;

        }

        result = new int[values.length + 1];

        for(int i = 0; i < values.length; i++) {


            if(value == values[i]) {

                return values;
            }

            if(getRank(value, key) < getRank(values[i], key)) {

                target = i;
                break;
            }

            else if(i == values.length - 1 && getRank(value, key) > getRank(values[i], key)) {

                target = i + 1;
                break;
            }

            else if(getRank(value, key) > getRank(values[i], key) &&
                    getRank(value, key) < getRank(values[i + 1], key)) {

                target = i + 1;
                break;
            }
            
        }

        for(int i = 0; i < target; i++) {

            result[i] = values[i];
        }

        for(int i = limit; i > target; i--){
            
            result[i] = values[i - 1];
        }

        result[target] = value;

        return result;

    }
    
    private void applyReward(int item, int amount, int mode) {

        switch(mode) {

        case 0:
            
            // Categories 3 to 8 and 14 to 30 are stackable. They are recorded once in learned, and
            // only 3 to 8 also enter inventory. Stock is capped at 999.
            if((item >= 3 && item <= 8) || (item >= 14 && item <= 30)) {

                if(indexIn((byte) item, learned) < 0) {

                    learned = modifyBytes(learned, item, MODIFY_ADD_BYTE, mode);
                }

                if(item >= 3 && item <= 8) {

                    inventory = modifyBytes(inventory, item, MODIFY_ADD_BYTE, mode);
                    buildCombinedData();
                }

                itemCounts[item] += amount;
                if(itemCounts[item] > 999) {

                    itemCounts[item] = 999;
                }
            }

            if(item >= 31 && item <= 40) {

                // Categories 31 to 40 create an owned entry of type item - 31. gameVars[12] then names
                // its slot.
                ownedItems = modifyList(ownedItems, slotData, MODIFY_ADD_BYTE, item - 31);

                if(unlocks[slotData[gameVars[12]][1]] == 0) {

                    unlocks[slotData[gameVars[12]][1]] = 1;
                }
                // totalUnlocks counts ten per unlock, so 90 means nine unlocked types. Both checks
                // can fire at once.
                if(totalUnlocks() >= 90) {

                    queueEvent(114);
                }
                if(totalUnlocks() >= 80) {

                    queueEvent(128);
                }

                buildCombinedData();
            }

            if(item == 9) {

                player.attack[0] += 10;
            }
            else if(item == 10) {

                player.defense[0] += 5;
            }
            else if(item == 11) {

                player.health[1] += 20;
            }
            else if(item == 12) {

                player.mana[1] += 10;
            }
            else if(item == 13) {

                // The stats from before the level-up are saved in index 2 before they are raised.
                player.level[2] = player.level[0];
                player.health[2] = player.health[1];
                player.mana[2] = player.mana[1];
                player.defense[2] = player.defense[0];
                player.attack[2] = player.attack[0];

                player.level[0]++;
                player.health[1] += 20;
                player.mana[1] += 10;
                // The gains use the new level. Example: reaching level 12 adds 2 + 1 = 3 defense
                // and 2 + 2 = 4 attack.
                player.defense[0] += 2 + player.level[0] / 12;
                player.attack[0] += 2 + player.level[0] / 6;
                setupSprite(player, 0, 17, 0, 0, player.dir, 26, 1, 1, -1, 1, 1);
                // HP and MP are refilled to the new maximums.
                player.health[0] = player.health[1];
                player.mana[0] = player.mana[1];

                if(flags[0] == 0) {

                    queueEvent(130);
                }
            }

            else if(item >= 0 && item <= 2) {

                int[] steps = new int[]{1, 10, 100};
                // The money reward is scaled by the percentage bonus in bonuses[6]. Example: item
                // 2 with a bonus of 50 gives 100 * 150 / 100 = 150.
                player.startPos[1] = (steps[item] * (100 + bonuses[6])) / 100;
                
                // A single gain is capped at 9999 before it is added to the money total.
                if(player.startPos[1] > 9999) {

                    player.startPos[1] = 9999;
                }
                player.startPos[0] += player.startPos[1];

                bounds = getBounds((Unit) player);
                //显示获得的金额
                drawStatusBar(player, 0, player.startPos[1], bounds[0] + (bounds[2] >> 1), bounds[1] + 10);
            }
            break;
            
        default:
            break;
        
        }
    }
    
    private int getRank(int value, int mode) {

        int result = -1;
        
        switch(mode) {

        // The rank is the position in the table, or -1 when the value is not listed. Modes other
        // than 0, 1 and 3 always return -1.
        case 0: result = indexIn(value, new int[]{3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}); break;
        case 1: result = indexIn(hudFlags[value][3], new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50});
        break;
        case 3: result = indexIn(value, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        break;
        default: break;
        }
        
        return result;
    }

    //解锁进度
    public int totalUnlocks() {

        int result = 0;
        for(int i = 0; i < unlocks.length; i++) {

            result += unlocks[i];
        }

        // Each unlock is worth 10 points, so ten unlocks give 100.
        return result * 10;
    }

    public int completionRate() {

        int result = 0;
        for(int i = 0; i < clearedFlags.length; i++) {

            result += clearedFlags[i][0];
        }

        // This gives the average of column 0, times 100. An empty progress array throws an
        // ArithmeticException here.
        return result * 100 / clearedFlags.length;
    }

    public int totalProgress() {

        int result = 0;
        for(int i = 0; i < areaProgress.length; i++) {

            result += areaProgress[i];
        }

        return result;
    }

    public int averageResult() {

        int result = 0;
        for(int i = 0; i < results.length; i++) {

            result += results[i][0];
        }

        // An empty results array also throws an ArithmeticException.
        return result * 100 / results.length;
    }

    private void useItem(int item) {

        // Nothing is used when the stock is empty. Item 8 only consumes a unit.
        if(itemCounts[item] > 0) {

            switch(item) {

            case 3:
                player.health[0] += 100;
                itemCounts[item]--;
                break;

            case 4:
                player.health[0] += 300;
                itemCounts[item]--;
                break;

            case 5:
                player.health[0] += 600;
                itemCounts[item]--;
                break;
                
            case 6:
                player.mana[0] += 200;
                itemCounts[item]--;
                break;

            case 7:
                player.mana[0] = player.mana[1];
                gameVars[6] = (short) (30000 / frameDelay);
                itemCounts[item]--;
                break;

            case 8:
                itemCounts[item]--;
                break;

            default:
                break;
            }


            // Healing may overshoot, so current HP and MP are clamped to their maximums
            // afterwards.
            if(player.health[0] > player.health[1]) {

                player.health[0] = player.health[1];
            }
            if(player.mana[0] > player.mana[1]) {

                player.mana[0] = player.mana[1];
            }

            // An item whose stock runs out is dropped from inventory.
            if(itemCounts[item] == 0) {

                inventory = modifyBytes(inventory, item, 0, 0);
            }
        }

    }
    private void updateCamera() {
        
        // The sums are cast to short, so values outside the short range wrap around.
        gameVars[13] = (short) (camera2[0] + gameVars[19]);
        gameVars[14] = (short) (camera2[1] + gameVars[20] + 290);
    }

}
