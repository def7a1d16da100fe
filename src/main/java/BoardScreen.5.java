public final class BoardScreen {

    public static void rebuildLevel(){
        GameState.initTables();

        // Screen type 5 selects command table 9 and the extra room-data patches further down;
        // every other type uses table 8 and applyCommands with 50 and 100.
        boolean isColorLevel=GameState.screenType==5;

        //Free up allocated sprites
        byte[] slotMap=new byte[30];
        byte[] slotFound=new byte[30];
        for(int i=0; i<slotMap.length; i++){
            slotMap[i]=-1;
            slotFound[i]=-1;
        }
        // This is the wanted layout for the room: a 10 by 10 grid with 4 layers of element
        // indices. It is built here and compared against GameState.layerSlots.
        byte[][][] sprElMap=new byte[10][10][4];
        for(int i=0; i<10; i++) {
            for (int j=0; j<10; j++) {
                for(int k=0; k<4; k++){
                    sprElMap[i][j][k]=-1;
                }
            }
        }
        // [x][y][z]
        boolean[][][] delSprs=new boolean[10][10][4];

        GameState.cachedSprite=null;
        {
            // This first pass writes only into the scratch maps, so we learn which slots the
            // current room needs before anything live is freed.
            GameState.assignSlots(slotMap, 23, sprElMap, GameState.roomSpritesA[GameState.roomX][GameState.roomY]);
            GameState.assignSlots(slotMap, 23, sprElMap, GameState.roomSpritesB[GameState.roomX][GameState.roomY]);
            // The sprite grid holds type-1 sprites whose params 23 and 24 name this room, and
            // type-3 sprites stored in this room's own cell. The same filter is repeated in the
            // live pass and in applyMode.
            for (int i = 0; i < GameState.spriteGrid.length; i++) {
                if (GameState.spriteGrid[i] == null) continue;
                for (int j = 0; j < GameState.spriteGrid[i].length; j++) {
                    if (GameState.spriteGrid[i][j] == null) continue;
                    for (int k = 0; k < GameState.spriteGrid[i][j].length; k++) {
                        Sprite sprite;
                        if ((((sprite = GameState.spriteGrid[i][j][k]) == null)) ||
                            (!((sprite.type == 1 && sprite.params[23] == GameState.roomX && sprite.params[24] == GameState.roomY) ||
                               (sprite.type == 3 && i == GameState.roomX && j == GameState.roomY)))) continue;
                        GameState.assignSlot(slotMap, 23, sprElMap, sprite);
                    }
                }
            }
            GameState.assignSlots(slotMap, 23, sprElMap, GameState.actors);
            GameState.assignSlots(slotMap, 23, sprElMap, GameState.roomObjects[GameState.roomX][GameState.roomY]);
            GameState.assignSlots(slotMap, 23, sprElMap, GameState.roomEffects[GameState.roomX][GameState.roomY]);
        }
        // Live slots that the room no longer needs are released and cleared. Slots the room still
        // needs are counted, and each one reserves a row in the command table.
        int newSlotCount=0;
        for(int j=0; j<slotMap.length; j++){
            if(GameState.slotEntities[j]>=0 && slotMap[j]<0){
                GameState.slotElements[GameState.slotEntities[j]].release();
                GameState.slotElements[GameState.slotEntities[j]]=null;
                GameState.slotEntities[j]=-1;
            } else if(slotMap[j]>=0) {
                newSlotCount++;
            }
        }
        int diffSlotCount=0;
        int deletedSprites=0;
        for(int i=0; i<10; i++){
            for(int j=0; j<10; j++){
                boolean dontDel=true;
                boolean foundNew=false;
                byte foundAt = 0;
                for(int k=0; k<4; k++){
                    // diffEntity is true when the cell is live now but not in the wanted layout.
                    // Such entries are set to -2, so the later live assignment can tell them apart
                    // from never-used cells (-1).
                    boolean diffEntity=GameState.layerSlots[i][j][k]>=0 && sprElMap[i][j][k]<0;
                    if(diffEntity){foundAt=GameState.layerSlots[i][j][k];}
                    dontDel=dontDel && (diffEntity || (GameState.layerSlots[i][j][k]<0 && sprElMap[i][j][k]<0));
                    foundNew=foundNew || diffEntity;
                    if(diffEntity) GameState.layerSlots[i][j][k]=-2;
                }
                // A cell is rebuilt unless it has at least one diffEntity layer and every layer is
                // either a diffEntity or empty in both maps. In that case the element is only
                // updated in place, using the last diffEntity index found.
                if ((!foundNew) || (!dontDel)) {
                    for (int k = 0; k < 4; k++) {
                        if (GameState.layerSlots[i][j][k] < 0 && sprElMap[i][j][k] >= 0 ||
                                GameState.layerSlots[i][j][k] >= 0 && !GameState.isElementActive(GameState.slotElements[GameState.layerSlots[i][j][k]], j)) {
                            delSprs[i][j][k] = true;
                            deletedSprites++;
                            // A column slot is recorded at most once, so diffSlotCount counts
                            // slots rather than deleted sprites.
                            if (GameState.slotEntities[i] >= 0 && slotFound[i] < 0) {
                                slotFound[i] = GameState.slotEntities[i];
                                ++diffSlotCount;
                            }
                        }
                    }
                } else {
                    if(GameState.slotElements[foundAt]!=null) GameState.updateElement(GameState.slotElements[foundAt], j);
                }
            }
        }

        // First free element slot from 23 on
        int slotsAlloced=23;
        // Live assignment starts at the first free element index at 23 or above. Lower indices are
        // never handed out here.
        while(slotsAlloced<GameState.slotElements.length && GameState.slotElements[slotsAlloced]!=null){
            slotsAlloced++;
        }
        GameState.cachedSprite=null;
        // The order is the same as in the scratch pass (A, B, grid, actors, objects, effects), so
        // the slots come out matching the counts used to size the table. Each call returns the
        // next free index.
        slotsAlloced=GameState.assignSlots(GameState.slotEntities, slotsAlloced, GameState.layerSlots, GameState.roomSpritesA[GameState.roomX][GameState.roomY]);
        slotsAlloced=GameState.assignSlots(GameState.slotEntities, slotsAlloced, GameState.layerSlots, GameState.roomSpritesB[GameState.roomX][GameState.roomY]);
        for(int i=0; i<GameState.spriteGrid.length; i++){
            if(GameState.spriteGrid[i]==null) continue;
            for(int j=0; j<GameState.spriteGrid[i].length; j++){
                if (GameState.spriteGrid[i][j] == null) continue;
                for (int k = 0; k < GameState.spriteGrid[i][j].length; k++) {
                    Sprite sprite;
                    if ((((sprite = GameState.spriteGrid[i][j][k]) == null)) ||
                        (!
                           ((sprite.type==1 && sprite.params[23]==GameState.roomX && sprite.params[24]==GameState.roomY)||
                             (sprite.type==3 && i==GameState.roomX && j==GameState.roomY)
                           ))) continue;
                    slotsAlloced= GameState.assignSlot(GameState.slotEntities, slotsAlloced, GameState.layerSlots, sprite);
                }
            }
        }
        slotsAlloced=GameState.assignSlots(GameState.slotEntities, slotsAlloced, GameState.layerSlots, GameState.actors);
        slotsAlloced=GameState.assignSlots(GameState.slotEntities, slotsAlloced, GameState.layerSlots, GameState.roomObjects[GameState.roomX][GameState.roomY]);
        GameState.assignSlots(GameState.slotEntities, slotsAlloced, GameState.layerSlots, GameState.roomEffects[GameState.roomX][GameState.roomY]);

        int[][] controlEntities=isColorLevel? GameState.commandTables[9] : GameState.commandTables[8];
        // The row count adds up as one per reserved slot, one per recorded column slot, one per
        // deleted sprite, the control rows, and 1 for the fixed 17/12 row.
        int[][] commandTable=new int[newSlotCount + diffSlotCount + deletedSprites + controlEntities.length + 1][];
        int ctPtr=0;
        for(int i=0; i<10; i++){
            if(GameState.slotEntities[i]>=0 && (GameState.slotElements[GameState.slotEntities[i]]==null || slotFound[i]>=0)){
                commandTable[ctPtr]=new int[6];
                commandTable[ctPtr][0]=3;
                // i is below 10 here, so field 1 is always 4 and field 2 is i itself.
                commandTable[ctPtr][1]=4+i/10;
                commandTable[ctPtr][2]=i%10;
                commandTable[ctPtr][3]= GameState.slotEntities[i];
                commandTable[ctPtr][4]=0;
                commandTable[ctPtr][5]=9;
                ctPtr++;
            }
        }
        {
            int entityPos=-1;
            for(int i=0; i<10; i++) {
                for (int j = 0; j < 10; j++) {
                    for (int k = 0; k < 4; k++) {
                        // Layer 1 never gets a delete row. Only cells that still hold an element
                        // and were marked for deletion produce one.
                        if (GameState.layerSlots[i][j][k] >= 0 && delSprs[i][j][k] && k != 1) {
                            commandTable[ctPtr] = new int[7];
                            commandTable[ctPtr][0] = 9;
                            commandTable[ctPtr][1] = 7 + i;
                            commandTable[ctPtr][2] = j;
                            commandTable[ctPtr][3] = GameState.layerSlots[i][j][k];
                            commandTable[ctPtr][4] = j;
                            commandTable[ctPtr][5] = k;
                            commandTable[ctPtr][6] = 0;
                            entityPos = ctPtr++;
                        }
                    }
                }
                // Flag the last entry of this column
                if (entityPos >= 0) {
                    // Bit 0 of field 6 marks the last delete row written for column i, and only if
                    // that column produced any rows.
                    commandTable[entityPos][6] |= 1;
                    entityPos = -1;
                }
            }
        }
        commandTable[ctPtr]=new int[2];
        commandTable[ctPtr][0]=17;
        commandTable[ctPtr][1]=12;
        ++ctPtr;

        // For i from 10 to 29, field 1 is 4 + i/10 and field 2 is i%10. For example, slot 23 gives
        // 6 and 3.
        for(int i=10;i<30;i++){
            if(GameState.slotEntities[i]>=0) {
                commandTable[ctPtr] = new int[5];
                commandTable[ctPtr][0] = 15;
                commandTable[ctPtr][1] = 4 + i / 10;
                commandTable[ctPtr][2] = i % 10;
                commandTable[ctPtr][3] = GameState.slotEntities[i];
                commandTable[ctPtr][4] = 0;
                ctPtr++;
            }
        }

        // The control rows are shared references into GameState.commandTables, not copies. The
        // writes below therefore change the stored table itself.
        for(int i=0;i<controlEntities.length; i++){
            commandTable[i+ctPtr]=controlEntities[i];
        }
        // Room byte 0 is doubled. For example, 0x40 becomes 128.
        commandTable[ctPtr][2]=(GameState.roomData[GameState.roomX][GameState.roomY][0]&0xFF)<<1;
        commandTable[ctPtr][4]=(GameState.roomData[GameState.roomX][GameState.roomY][2+GameState.virtLenMultiplier]&0xFF);
        if(isColorLevel){
            // Screen type 5 control tables need at least three rows, because rows ctPtr+1 and
            // ctPtr+2 are patched.
            commandTable[ctPtr+1][1]=GameState.roomData[GameState.roomX][GameState.roomY][1]&0xFF;
            commandTable[ctPtr+1][2]=GameState.roomX;
            commandTable[ctPtr+2][1]=GameState.roomData[GameState.roomX][GameState.roomY][0]&0xFF;
        }

        if(isColorLevel) GameState.applyCommands(commandTable, true);
        else GameState.applyCommands(commandTable, true, 50,100);

        GameState.cachedSprite=null;
        GameState.refreshView();
    }

    /**
     * Each sprite can mark tiles on the element in slot slotX, and only when its target resolves
     * to that slot.
     */
    public static void markTargets(boolean[] screenTiles, Sprite[] sprs, int targetScreenX, int targetScreenY, int slotX){
        for (int j = 0; j < sprs.length; j++) {
            Sprite sprite;
            switch ((sprite=sprs[j]).type) {
                case 10:
                case 11: {
                    // Slots 25 and up use bank 2, so slotX 27 matches params[1] 7. Below 25, slotX
                    // 13 matches params[1] 3.
                    int bank=1;
                    if(slotX>=25) bank=2;
                    if(GameState.slotEntities[slotX]>=0 && slotX==bank*10+sprite.params[1]) {
                        Element modElement=GameState.slotElements[GameState.slotEntities[slotX]];
                        if (sprite.params[4] >= 0) {
                            GameState.flagElement(screenTiles, modElement, sprite.params[4]);
                        } else {
                            GameState.markElement(screenTiles, modElement, sprite.params[5]);
                        }
                    }
                    break;
                }
                case 16: {
                    int targetPosX=sprite.params[1];
                    int targetPosY=sprite.params[2];
                    int targetPosZ=sprite.params[3];
                    int targetPosW=sprite.params[4];
                    int bank=1;
                    // Here the bank comes from the target itself. targetPosX 7 maps to slot 27,
                    // and targetPosX 3 maps to slot 13.
                    if(targetPosX>=5) bank=2;
                    int entity=GameState.slotEntities[slotX];
                    if (targetPosX != -1 && entity>=0 && slotX==bank*10+targetPosX) {
                        Element modElement=GameState.slotElements[entity];
                        if (targetPosY >= 0) {
                            GameState.markElement(screenTiles, modElement, targetPosY);
                        } if (targetPosZ >= 0) {
                            GameState.markElement(screenTiles, modElement, targetPosZ);
                        } if (targetPosW >= 0) {
                            GameState.markElement(screenTiles, modElement, targetPosW);
                        }
                    }
                    break;
                }
                case 23: {
                    int targetPosX = sprite.params[4];
                    // params[4] indexes a room sprite of the target screen, and that sprite's
                    // params[1] selects a slot from 10 up.
                    int entity=GameState.slotEntities[slotX];
                    if(entity>=0 && slotX==10+GameState.roomSpritesA[targetScreenX][targetScreenY][targetPosX].params[1]) {
                        Element modElement=GameState.slotElements[entity];
                        GameState.markElement(screenTiles, modElement, sprite.params[6]);
                        GameState.markElement(screenTiles, modElement, sprite.params[7]);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * forceNew activates the room's sprites. Otherwise they are deactivated or stored and
     * advanced. The setLockFlags calls with 0 and 1 bracket the whole pass.
     */
    public static void applyMode(boolean forceNew){
        Sprite.spriteCounter=0;
        boolean transitioning=false;
        // transitioning is true only when the mode actually changes. Store and restore calls
        // happen only then, never on a repeated call with the same mode.
        if(forceNew!=GameState.pendingFlag){
            GameState.pendingFlag=forceNew;
            transitioning=true;
        }

        GameState.setLockFlags(GameState.lockFlags, 0, true);
        for(int i=0;i<GameState.actors.length;i++){
            // The selected actor and actors outside the current room are left untouched.
            if(i==GameState.selectedIndex || GameState.actors[i].params[26]!=GameState.roomX || GameState.actors[i].params[27]!=GameState.roomY) continue;
            if(forceNew) {
                applySpriteState(GameState.actors[i]);
                Sprite.resetSprite(GameState.actors[i]);
                GameState.setSpriteState(GameState.actors[i], 1, i);
            } else {
                if (transitioning) {
                    Sprite.restoreSprite(GameState.actors[i]);
                }
                GameState.actors[i].deactivate();
            }
        }
        // sharedAttrs[10] is zeroed before the grid pass and copied into roomCounters[1][2] after
        // it, so the counter collects only what this pass adds.
        if(forceNew && Sprite.sharedAttrs!=null) Sprite.sharedAttrs[10]=0;

        for(int i=0; i<GameState.spriteGrid.length; i++){
            if(GameState.spriteGrid[i]==null) continue;
            for(int j=0; j<GameState.spriteGrid[i].length; j++){
                if (GameState.spriteGrid[i][j] == null) continue;
                for (int k = 0; k < GameState.spriteGrid[i][j].length; k++) {
                    Sprite sprite;
                    if ((((sprite = GameState.spriteGrid[i][j][k]) == null)) ||
                            (!((sprite.type == 3 && i==GameState.roomX && j==GameState.roomY) ||
                               (sprite.type == 1 && sprite.params[23]==GameState.roomX && sprite.params[24]==GameState.roomY)))) continue;
                    boolean ready=GameState.isReady(sprite);
                    switch(sprite.type){
                        case 3:
                            boolean isActive = Sprite.isEnabled(sprite);
                            if (forceNew || isActive) {
                                if (ready) {
                                    applySpriteState(sprite);
                                    Sprite.setActive(sprite, true);
                                    GameState.setSpriteState(sprite, 6, k);
                                }
                            } else if (transitioning) {
                                Sprite.storeSprite(sprite);
                                sprite.frame.advance();
                            } else {
                                sprite.frame.advance();
                            }
                            break;
                    }
                }
            }
        }
        if(forceNew && Sprite.sharedAttrs!=null) GameState.roomCounters[1][2]=Sprite.sharedAttrs[10];

        GameState.activeCount=0;
        int l=-1;
        for(int i=0; i<GameState.objectCount; i++){
            boolean isActive=Sprite.isEnabled(GameState.objects[i]);
            if(forceNew || isActive) {
                if (GameState.isReady(GameState.objects[i])) {
                    applySpriteState(GameState.objects[i]);
                    Sprite.setActive(GameState.objects[i], true);
                }
            } else if(transitioning) {
                Sprite.storeSprite(GameState.objects[i]);
                GameState.objects[i].frame.advance();
            } else {
                GameState.objects[i].frame.advance();
            }

            // Objects with params[12] set to 101 or -1 are not counted as active. A 101 object
            // whose params[18] is 0 is also set to state -1.
            if(GameState.objects[i].params[12]==101 || GameState.objects[i].params[12]==-1) {
                if(GameState.objects[i].params[12]==101) {
                    if(GameState.objects[i].params[18]==0) {
                        Sprite.setState(GameState.objects[i], -1);
                    }
                }
                continue;
            }

            if(forceNew || isActive) GameState.setSpriteState(GameState.objects[i], 4, i);

            ++GameState.activeCount;
            l=i;
        } if(GameState.objectCount>l+1) GameState.objectCount=l+1;

        for(int j=0; j<GameState.roomObjects[GameState.roomX][GameState.roomY].length; j++){
            if(GameLoop.isObjectOnScreen(GameState.roomObjects[GameState.roomX][GameState.roomY][j]) ||
                    (GameState.roomObjects[GameState.roomX][GameState.roomY][j].type==3 && (GameState.roomY==6 || GameState.roomY==3) && GameState.roomX==0)) {
                boolean isActive = Sprite.isEnabled(GameState.roomObjects[GameState.roomX][GameState.roomY][j]);
                if (forceNew || isActive) {
                    if (GameState.isReady(GameState.roomObjects[GameState.roomX][GameState.roomY][j]) ||
                            (GameState.roomObjects[GameState.roomX][GameState.roomY][j].type==3 && (GameState.roomY==6 || GameState.roomY==3) && GameState.roomX==0)) {
                        applySpriteState(GameState.roomObjects[GameState.roomX][GameState.roomY][j]);
                        Sprite.setActive(GameState.roomObjects[GameState.roomX][GameState.roomY][j], true);
                        GameState.setSpriteState(GameState.roomObjects[GameState.roomX][GameState.roomY][j], 3, j);

                    } else {
                        GameState.roomObjects[GameState.roomX][GameState.roomY][j].frame.advance();
                    }
                } else if (transitioning) {
                    Sprite.storeSprite(GameState.roomObjects[GameState.roomX][GameState.roomY][j]);
                    GameState.roomObjects[GameState.roomX][GameState.roomY][j].frame.advance();
                } else {
                    GameState.roomObjects[GameState.roomX][GameState.roomY][j].frame.advance();
                }
            }
        }
        GameState.setLockFlags(GameState.lockFlags, 1, true);
    }

    //Bytecode parsing
    private static int scanCommands(byte[] buffer, int pos, int[] counts, int contextType, boolean forceNew, int contextIndex){
        boolean reading=true;
        int cmdID;

        while(reading && pos<buffer.length){
            if((cmdID=buffer[pos++]&0xFF)<101){reading=false; pos--; continue;}
            switch(cmdID){
                case 101:
                // Opcodes 101 and 102 carry a 2-byte id before their length byte.
                case 102: pos+=2; break;
            } int argsLen=buffer[pos++]&0xFF;
            switch(cmdID) {
                case 103:
                    if (counts != null) {
                        counts[2]++;
                    }
                    pos += argsLen;
                    break;
                case 101:
                    if (counts != null) {
                        ++counts[0];
                        switch(contextType){
                            case 0: ++counts[9]; break;
                            case 1: ++counts[13+(contextIndex*2)]; break;
                            case 2: ++counts[11]; break;
                        }
                        if(buffer[pos+0]==1) if(buffer[pos+1]+1>counts[5]) counts[5]=buffer[pos+1]+1;
                        if(forceNew) ++counts[6];
                    }
                    pos += argsLen;
                    break;
                case 102:
                    if (counts != null) {
                        ++counts[1];
                        switch(contextType){
                            case 0: ++counts[10]; break;
                            case 1: ++counts[14+(contextIndex*2)]; break;
                            case 2: ++counts[12]; break;
                        }
                    }
                    // 102 consumes no argument bytes, even though it has a length byte.
                    break;
                default:
                    // Other opcodes hold argsLen pairs, which is 2 * argsLen bytes. Copied to
                    // script code with an opcode byte and a length byte, they cost 2 + 2 *
                    // argsLen. For example, 3 pairs cost 8 bytes.
                    if(counts!=null) counts[4] += (argsLen<<1)+2;
                    pos += (argsLen<<1);
                    break;
            }
        }
        return pos;
    }

    /**
     * counts works as a set of running write cursors. It and the target arrays must have been
     * sized from a matching scanCommands pass over the same buffer.
     */
    private static int buildCommandTable(byte[] buffer, int pos, int[] counts, int contextType, int[][][] eventTable, int contextIndex){
        if(buffer==null) return pos;
        boolean reading=true;
        boolean cmdExec=false;
        int cmdID;
        // Counter index, kept from the previous command for unknown context types
        int idx=0;

        while(reading && pos<buffer.length){
            if((cmdID=buffer[pos++]&0xFF)<101){reading=false; pos--; continue;}
            int id=0;
            switch(cmdID){
                case 101:
                case 102:
                    id= GameState.readShort(buffer, pos);
                    pos+=2; break;
            } int argLen=buffer[pos++]&0xFF;
            switch(cmdID) {
                case 103:
                    for(int i=0;i<argLen;i++){
                        GameState.scriptBuffer[counts[2]++]=buffer[pos++];
                    }
                    // packScript returns the new end of the script buffer. A 0 byte then follows,
                    // and later code opcodes count up into that byte.
                    counts[2]=GameState.packScript(GameState.scriptBuffer, counts[2], counts[4]);
                    GameState.scriptBuffer[counts[2]++]=0;
                    break;
                case 101: {
                    switch(contextType){
                        case 0: idx=9; break;
                        case 1: idx=13+(contextIndex*2); break;
                        case 2: idx=11; break;
                    }
                    int frameIdx=computeFrameIndex(contextType, contextIndex, 0);
                    eventTable[frameIdx][counts[idx]][0]=id;
                    eventTable[frameIdx][counts[idx]++][1]=counts[0];

                    // When the first argument byte is 1, the second byte is an entity slot index
                    // that records this entity's number and the third byte's flags.
                    if (buffer[pos + 0] == 1) {
                        GameState.entityIds[buffer[pos + 1]] = (short) counts[0];
                        GameState.entityFlags[buffer[pos + 1]] = buffer[pos + 2];
                    }
                    GameState.entityEnabled[counts[0]] = buffer[pos + 3] == 1;
                    GameState.entityExtra[counts[0]]=counts[4];

                    // The entity's timer starts at 0 and counts the code opcodes that follow it.
                    // cmdExec sends those counts here instead of to the script byte.
                    GameState.entityTimers[counts[0]++]=0;
                    cmdExec = true;
                    pos += argLen;
                    break;
                }
                case 102: {
                    switch(contextType){
                        case 0: idx=10; break;
                        case 1: idx=14+(contextIndex*2); break;
                        case 2: idx=12; break;
                    }
                    int frameIdx=computeFrameIndex(contextType, contextIndex, 1);
                    eventTable[frameIdx][counts[idx]][0]=id;
                    eventTable[frameIdx][counts[idx]++][1]=counts[1];
                    // A link points at the current script buffer end.
                    GameState.entityLinks[counts[1]++]=counts[2];
                    cmdExec = false;
                    break;
                }
                default:
                    // Opcodes 104 to 109 stop the read once their length byte has been consumed.
                    // Opcodes 110 and above are copied into scriptCode along with their arguments.
                    if (cmdID >= 110) {
                        if (cmdExec) ++GameState.entityTimers[counts[0]-1];
                        else ++GameState.scriptBuffer[counts[2]-1];
                        GameState.scriptCode[counts[4]++] =(byte)cmdID;
                        GameState.scriptCode[counts[4]++] =(byte)argLen;
                        for(int i=0; i<(argLen<<1); i++){
                            GameState.scriptCode[counts[4]++]=buffer[pos++];
                        }
                    } else {
                        reading = false;
                    }
                    break;
            }
        }
        return pos;
    }
}
