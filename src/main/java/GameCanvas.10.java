/*
 * Runs the game's full-screen canvas and its shared static state. The constructor makes the canvas
 * current, starts a thread on it, reads the MIDlet version and the Has-Blood property, sizes the
 * renderer to 240×432, and registers the touch layouts in Board.layouts. Keypad events and
 * touch-menu callbacks both feed handleKey or keyReleased, which turn key codes into bits in
 * pressedBits and releasedBits unless a cooldown is running; resetInput clears these. Unit menu
 * logic chooses menuMode from the attributes of activeMenuObject. A flat 28-column element table
 * backs lookups by row and by item id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Painter2, Runnable {
    /**
     * Set once by the constructor and handed to Renderer.init as the drawing target.
     */
    private static GameCanvas instance;
    
    private static Thread gameThread;
 
    static boolean active   = false;
    static int      state2;
    static int     subState;
    static boolean levelLoaded = false;

    static Sprite[] sprites;
    static Sprite[] fonts;

    static int             frameCount           = 0;
    static int             frameDelay    = 50;
    private static int[] keyMasks       = {0x80000, 0x2, 0x200, 0x80, 0x200};

    static int mode = 0;
    static int counter = 0;

    static boolean dialogOpen      = false;
    static boolean musicOn          = true;
    private static boolean vibrateOn = true;

    static int counterV;
    static int cacheRow;
    static byte  fontIndex;
    static int counterB;
    static int   counterE;

    /**
     * Rows are indexed by item id. Column 0 holds a type code tested in updateState,
     * findElementIndex and countLinks, and countLinks also compares column 17.
     */
    static short[][] tableRows;

    private static int[] menuItemIds;
    private static int selectedMenuSlot;
    
    static int[][] indexTable = null;

    static byte[][][] cellData;

    static byte[] mapBytes;
    public static boolean enabledFlag;
    static boolean pendingFlag;
    static int auxCount;
    static Unit[] units;
    static int currentLevel;
    static int viewX;
    static int viewY;
    static int viewStep;
    static byte[] mapIndexBytes;
    static int savedMapIndex;

    static Unit activeMenuObject;
    static int pendingAction;

    static int menuMode;

    static byte[] cooldowns;
    static boolean bloodHidden;

    static byte[] spareBytes;

    /**
     * totalSize uses only the length of this table, never its contents.
     */
    private static int[] sizeTable;

    static Board gameLogic;

    // Digits of the MIDlet version
    private static int[] versionDigits = new int[3];
    
    
    static int flagsB = 0;
    static int heldKeys = 0;
    private static int keyBufferM = 0;
    private static int cooldown = 0;
    /**
     * These masks build up the bits from mapKeyCode between resets, and nothing is added while
     * cooldown is above zero.
     */
    private static int pressedBits = 0;
      private static int releasedBits = 0;
    private static int currentKeys = 0;

    /**
     * Runs over the three item slots whose ids sit at attributes 9–11, where -1 means empty. A
     * slot that is empty or whose item is still in stock for currentLevel gets its bit set in
     * attribute 28, and stocked items of type 2 or 0 also refresh their slot through updateSlot.
     * Any other slot has its bit cleared. menuMode is then picked, and it stays unchanged when
     * neither branch applies.
     */
    static void updateState() {
        Unit unit = activeMenuObject;
        for (int slot = 0; slot < 3; slot++) {
            int itemId;
            if ((itemId = unit.attributes[slot + 9]) == -1 || Tools.itemCount(itemId, currentLevel) > 0) {
                unit.attributes[28] |= 1 << slot;
                if (itemId != -1 && tableRows[itemId][0] == 2) {
                    updateSlot(currentLevel, findSlot(currentLevel, itemId), 1);
                }
                else if (itemId != -1 && tableRows[itemId][0] == 0) {
                    updateSlot(currentLevel, findSlot(currentLevel, itemId), 1);
                }
            }
            else {
                // XOR with all ones inverts the single bit, so the mask clears only this slot's
                // bit; for slot 2 the mask is ...11111011.
                unit.attributes[28] &= 0xffffffff ^ (1 << slot);
            }
        }
        if (activeMenuObject.attributes[20] == 1 || activeMenuObject.attributes[7] == 2) {
            if (isActive(activeMenuObject)) {
                menuMode = 2;
            }
            else if (activeMenuObject.attributes[8] == 0) {
                menuMode = 4;
            }
            else {
                menuMode = 0;
            }
        }
        else if (checkComplete(activeMenuObject)) {
            menuMode = 6;
        }
    }

    /**
     * Sets the 0x200 flag in attribute 28 and makes the unit the menu target. It picks mode 4 when
     * attribute 8 is zero, 6 when the unit is active, and otherwise 11 with pendingAction 3. It
     * then calls setState with the current state2 and sub-state 2.
     */
    static void enterState(Unit unit) {
        unit.attributes[28] |= 0x200;
        activeMenuObject = unit;
        if (unit.attributes[8] == 0) {
            menuMode = 4;
        }
        else if (isActive(activeMenuObject)) {
            menuMode = 6;
        }
        else {
            menuMode    = 11;
            pendingAction = 3;
        }
        setState(state2, 2);
    }

    /**
     * Inputs below 3 (negatives too) map to value+21, so 0→21 and 2→23; from 3 up they map to
     * 9+(value-3), so 3→9 and 5→11.
     */
    static int mapIndex(int value) {
        int result = value + 21;
        if (value >= 3) {
            result = 9 + (value - 3);
        }
        return result;
    }

    /**
     * Counts 4 for the first entry and 2 for each later one, so a length of 5 gives 4+2·4 = 12 and
     * an empty table gives 0.
     */
    static int totalSize() {
        int total = 0;
        for (int index = 0; index < sizeTable.length; index++) {
            switch (index) {
                case 0:
                    total += 4;
                    break;
                default:
                    total += 2;
                    break;
            }
        }
        return total;
    }

    /**
     * A flat array of 28-int rows, where row r, column c is at r*28+c; clearTables sets it and
     * mapLayers to null.
     */
    static int[] elementTable;
    static byte[][][]  mapLayers;

    static void clearTables() {
        elementTable = null;
        mapLayers   = null;
    }

    static int getRowCount() {
        // Integer division drops any partial trailing row.
        return elementTable.length / 28;
    }

    /**
     * The column check keeps column 30 of row 0 from reading row 1. Any out-of-range access
     * returns 0, which callers cannot tell apart from a stored 0; row 2, column 5 reads index 61.
     */
    static int getElement(int row, int column) {
        int idx;
        if ((idx = row * 28 + column) >= 0 && idx < elementTable.length && column >= 0 && column < 28) {
            return elementTable[idx];
        }
        return 0;
    }

    /**
     * Writes outside the table or outside columns 0–27 are dropped without error.
     */
    static void setElement(int row, int column, int value) {
        int idx;
        if ((idx = row * 28 + column) >= 0 && idx < elementTable.length && column >= 0 && column < 28) {
            elementTable[idx] = value;
        }
    }

    /**
     * Returns -1 for id -1, or when onlyActive is set and the item's type is neither 6 nor 4.
     * Otherwise it scans column 18 from row 0 and returns the first matching row, so with
     * duplicate ids the lowest row wins.
     */
    static int findElementIndex(int element, boolean onlyActive) {
        int found = -1;
        if (element != -1 && (!onlyActive || tableRows[element][0] == 6 || tableRows[element][0] == 4)) {
            int count = elementTable.length / 28;
            for (int index = 0; index < count; index++) {
                if (getElement(index, 18) == element) {
                    return index;
                }
            }
        }
        return found;
    }

    /**
     * Each type-9 row names two linked rows in columns 11 and 12, remapped through lookupSecond
     * when indexTable is set. Every row that shares column 17 with either linked row counts once
     * if it has an element-table entry. The sum is multiplied by the number of map layers, so
     * elementTable and mapLayers must both be non-null.
     */
    static int countLinks() {
        int total = 0;
        for (int i = 0; i < tableRows.length; i++) {
            if (tableRows[i][0] == 9) {
                int first  = tableRows[i][11];
                int second = tableRows[i][12];
                if (indexTable != null) {
                    first  = lookupSecond(indexTable, first);
                    second = lookupSecond(indexTable, second);
                }
                if (first != -1 || second != -1) {
                    for (int j = 0; j < tableRows.length; j++) {
                        int elementIndex = -1;
                        if ((first != -1 && tableRows[j][17] == tableRows[first][17]) || (second != -1 && tableRows[j][17] == tableRows[second][17])) {
                                    int id = j;
                            if (indexTable != null) {
                                id = indexTable[id][0];
                            }
                            // The type filter applies only when there is no remapping table;
                            // remapped ids are looked up unfiltered.
                            elementIndex = findElementIndex(id, indexTable == null);
                        }
                        if (elementIndex != -1) {
                            total++;
                        }
                    }
                }
            }
        }
        return total * mapLayers.length;
    }

    static int blockCount() {
        return 0 / 4 + (0 % 4 > 0 ? 1 : 0);
    }
            
      
      /**
       * Strings are drawn as byte text through drawCursor after fontIndex and cacheRow are reset.
       * Integers are frame ids drawn centred on x, and a top that would be zero or above the
       * screen is moved to 10: y=40, h=100 gives -10, so 10 is used. Objects of any other type
       * draw nothing.
       */
      public final void drawObject(Graphics graphics, Object object, int x, int y, int w, int h) {
        if (object instanceof String) {
            String text = (String) object;
            fontIndex = 0;
            cacheRow = -1;
            drawCursor(graphics, fonts, null, text.getBytes(), 0, text.length(), x, y, 3);
            return;
        }
        if (object instanceof Integer) {
            Integer integer;
            if ((integer = (Integer) object).intValue() == 13) {
                // Frame 13 sets the tab stop from savedMapIndex before the frame draws.
                setTabStop(0, savedMapIndex + 1);
            }
            Tools.drawFrame(graphics, fonts, null, 1, integer.intValue(), 0, x - w / 2, y - h / 2 > 0 ? y - h / 2 : 10, w, h, 0, 3);
            if (integer.intValue() == 44 || integer.intValue() == 70) {
                // Frames 44 and 70 also get the first frame of sprite 22 at x=205 on the same y.
                Renderer.drawImage(graphics, sprites[22].frames[0][0], 205, y, 6);
            }
        }
    }
    
       
 /**
  * Turns touch-menu callbacks into synthetic key codes, so touch and keypad reach the same
  * pressedBits. A prompt page sends 5 and then keeps going. Menu 6 with the dialog open is handled
  * as a settings dialog and always returns. A choice page posts 24 or 25 to Board. Anything else
  * maps by element: 1→50, 3→56, 25→4, 5→3.
  */
 public final void menuEvent(int event, int menuId, int button, int element) {
        System.out.println("event " + 1 + " menuId " + menuId + " button " + button + " element " + element);
        if (TouchMenu.getCurrentPage() == MenuPage.PROMPT) {
            System.out.println("....... tsmenu event 11111");
            handleKey(5);
        }
        if (menuId == 6 && dialogOpen) {
            System.out.println("....... tsmenu event 222");
            // Stored so the toggle below can look up which setting the button stands for in
            // menuItemIds.
            selectedMenuSlot = button;
            if (button == 2 && element == 33) {
                System.out.println("....... tsmenu event 3333");
                handleKey(7);
            }
            // Element 11 acts only while the selected setting is off, and 22 only while it is on.
            // Tab 0 reads musicOn and the other tab reads vibrateOn.
            if (element == 11 && (TouchMenu.getSelectedTab() == 0 ? !musicOn : !vibrateOn) || menuId == 6 && element == 22 && (TouchMenu.getSelectedTab() == 0 ? musicOn : vibrateOn)) {
                System.out.println("....... tsmenu event 44444");
                switch (menuItemIds[selectedMenuSlot]) {
                    case 29:
                        // The assignment flips musicOn and tests the new value, so music starts
                        // only when it is switched on.
                        if (musicOn = !musicOn) {
                            playMusic(8, 1);
                        }
                        break;
                    case 33:
                        // Turning vibration on gives a short vibration; turning it off stops any
                        // that is running.
                        if (vibrateOn = !vibrateOn) {
                            vibrateBriefly();
                        } else {
                            stopVibrate();
                        }
                        break;
                    case 71:
                        toggleOptionOne(false);
                        break;
                    case 73:
                        toggleOptionTwo(false);
                        break;
                }
            }
            return;
        }
        if (TouchMenu.getCurrentPage() == MenuPage.CHOICE) {
            if (button == 0) {
                Board.post(24);
                return;
            }
            if (button == 1) {
                Board.post(25);
            }
            return;
        }
        System.out.println("....... tsmenu event 55555555555");
        if (button == 0 && element == 33) {
            System.out.println("....... tsmenu event 66666666666666666");
            handleKey(5);
        } else {
            if (button == 2 && element == 33 && TouchMenu.confirmPending) {
                System.out.println("....... tsmenu event 88888888888888");
                // The flag is cleared before the key is sent, so a second tap does not confirm
                // twice.
                TouchMenu.confirmPending = false;
                handleKey(7);
                return;
            }
            // Button 0 on element 33 was handled above, so here element 33 reaches 5 only for
            // buttons 1 and 2 without a pending confirm.
            if ((button == 0 || button == 1 || button == 2) && element == 33 || menuId == 6 && element == 11 && (TouchMenu.getSelectedTab() == 0 ? !musicOn : !vibrateOn) || menuId == 6 && element == 22 && (TouchMenu.getSelectedTab() == 0 ? musicOn : vibrateOn)) {
                System.out.println("....... tsmenu event 7777777777777");
                handleKey(5);
            } else if (element == 1) {
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa 444");
                handleKey(50);
            } else if (element == 3) {
                handleKey(56);
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa 555");
            } else if (element == 25) {
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa 666");
                handleKey(4);
            } else if (element == 5) {
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa 777");
                handleKey(3);
            }
        }
    }
 
    /**
     * Set by markDirty and used up by flushRepaint; paintDisabled is set in hideNotify and cleared
     * in showNotify.
     */
    private static boolean repaintRequested;
    private static boolean paintDisabled;
    

    
     GameCanvas() {
        instance = this;
        TouchMenu.setListener(this);
        Display.getDisplay(GloftMASS.instance).setCurrent(this);
          setFullScreenMode(true);
        // The thread starts before the version digits, renderer, blood flag and layouts below are
        // set up.
        gameThread = new Thread(this);
        gameThread.start();
        String appProperty;
        // With no MIDlet-Version property, "0.2.2" is used, giving digits 0, 2, 2.
        if ((appProperty = GloftMASS.instance.getAppProperty("MIDlet-Version")) == null) {
            appProperty = "0.2.2";
        }
        // Reads every second character as a single digit, so "1.0.3" gives 1, 0, 3, and any parts
        // past the third are ignored.
        for (int i = 0; i < appProperty.length(); i += 2) {
            if (i >> 1 < versionDigits.length) {
                versionDigits[i >> 1] = appProperty.charAt(i) - '0';
            }
        }
        Renderer.init(GloftMASS.instance, instance, 240, 432);
        bloodHidden = false;
        // Blood is hidden only when the trimmed property equals "False" exactly, with case
        // counting; a missing property or an exception leaves it shown.
        try {
            String hasBlood;
            if ((hasBlood = GloftMASS.instance.getAppProperty("Has-Blood")) != null) {
                hasBlood = hasBlood.trim();
            }
            if (hasBlood != null && hasBlood.length() != 0 && hasBlood.compareTo("False") == 0) {
                bloodHidden = true;
            }
        }
        catch (Exception ex) {}
        gameLogic = new Board(12);
        TouchLayout layout0;
        (layout0 = new TouchLayout(13,true,1)).setRegion(0, 0,0, 0, 0);
        layout0.setRegion(1, 0,0, 0, 0);
        layout0.setRegion(2, 0,0, 0, 0);
        layout0.setRegion(3, 0,0, 0, 0);
        layout0.setRegion(4, 0,0, 0, 0);
        layout0.setRegion(5, 0,0, 0, 0);
        layout0.setRegion(6, 0,400, 120, 432);
        layout0.setRegion(7, 120, 400, 240, 432);
        layout0.setRegion(8, 0,0, 0, 0);
         layout0.setRegion(9, 0,0, 0, 0);
          layout0.setRegion(10, 0,0, 0, 0);
            layout0.setRegion(11, 0,0, 0, 0);
        Board.layouts[1] = layout0;
           

        TouchLayout layout1;
        (layout1 = new TouchLayout(5, true,2)).setRegion(0, 0, 380, 240, 420);
        layout1.setRegion(1, 0,400, 41, 432);
        layout1.setRegion(2, 200,400, 240, 432);
        layout1.setRegion(3, 15, 185, 240, 285);
        Board.layouts[2] = layout1;
        TouchLayout layout2;
        (layout2 = new TouchLayout(3,true,3)).setRegion(0, 103,199,173,273);
        layout2.setRegion(1, 176,199,  246,273);
        Board.layouts[3] = layout2;
        TouchLayout layout3;
        (layout3 = new TouchLayout(3,true,4)).setRegion(0, 0,400, 100, 432);
        layout3.setRegion(1, 140,400, 240, 432);
        Board.layouts[4] = layout3;
        TouchLayout layout4;
        (layout4 = new TouchLayout(1,true,5)).setRegion(0, 170,175,220, 230);
        Board.layouts[5] = layout4;
        TouchLayout layout5;
        (layout5 = new TouchLayout(1,true,6)).setRegion(0, 200,291, 240, 432);
        Board.layouts[6] = layout5;
        TouchLayout layout6;
        (layout6 = new TouchLayout(1,true,7)).setRegion(0, 0,0, 240, 432);
        Board.layouts[7] = layout6;
        TouchLayout layout7;
        (layout7 = new TouchLayout(3,true,11)).setRegion(0, 0,400, 100, 432);
        layout7.setRegion(1, 0,30, 240, 320);
        layout7.setRegion(2, 0,0, 46, 30);
        Board.layouts[11] = layout7;
        TouchLayout layout8;
        (layout8 = new TouchLayout(3,true,8)).setRegion(0, 0,400, 41, 432);
        layout8.setRegion(1, 200,400, 240, 432);
        Board.layouts[8] = layout8;
         TouchLayout layout9;
        (layout9 = new TouchLayout(4,true,10)).setRegion(1, 40,125, 200, 190);
        layout9.setRegion(2, 40,210, 200, 275);
        Board.layouts[10] = layout9;
    }
 
 
     static void markDirty() {
        repaintRequested = true;
    }

   
    /**
     * When flagged, the canvas is made current again before the repaint; the repaint is requested
     * every time.
     */
    final void flushRepaint() {
        if (repaintRequested) {
            repaintRequested = false;
            Display.getDisplay(GloftMASS.instance).setCurrent(this);
        }
          repaint();
    }

 /**
  * Waits 100 ms and clears input with a one-tick cooldown. It puts touch focus back for the
  * current sub-state of state 3, or releases the open layout in state 7, sub-state 4. It then
  * flags paint as disabled and levelLoaded as set, stops vibration and sound, and pauses the
  * renderer in state 19.
  */
 protected final void hideNotify() {
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        resetInput(1);
        if (state2 == 7 && subState == 4) {
            if (gameLogic.currentLayout != -1) {
                Board.layouts[gameLogic.currentLayout].release(1);
            }
        }
        if (state2 == 3 && subState == 4) {
            Board.setFocus(4, 3, true);
        }
        if (state2 == 3 && subState == 3) {
            Board.setFocus(3, 1, true);
        }
          if (state2 == 3 && subState == 2) {
            Board.setFocus(2, 1, true);
        }
        if (state2 == 3 && subState == 9 && TouchMenu.getCurrentPage() != MenuPage.SUSPENDED) {
              TouchMenu.open(1);
        }
            if (state2 == 3 && subState == 5) {
            Board.setFocus(5, 1, true);
        }
        paintDisabled = true;
        levelLoaded = true;
        normalizeTimers();
        stopVibrate();
        stopSound();
        // The second reset sets the cooldown back to 0, so input is accepted again as soon as the
        // canvas returns.
        resetInput(0);
        if (state2 == 19) {
            Renderer.setPaused(true);
        }
    }

    protected final void showNotify() {
        paintDisabled = false;
        if (state2 == 19) {
            Renderer.setPaused(false);
        }
    }

    /**
     * In state 3, sub-states 7, 9, 2, 5 and 0 drop key codes -6 and -7, except -7 in sub-state 7.
     * So in sub-state 7, -6 is dropped and -7 goes through.
     */
    protected final void keyPressed(int keyCode) {
        System.out.println(".................key code "+keyCode);
        if (state2 == 3 && (subState == 7 || subState == 9 ||subState == 2 ||subState == 5 ||subState == 0) && (keyCode == -6 || keyCode == -7) && !(subState == 7 && keyCode == -7)) {
            return;
        }
        handleKey(keyCode);
    }

    /**
     * Key codes without a mapping add bit 0, which leaves pressedBits unchanged.
     */
    private void handleKey(int key) {
        System.out.println("internalKeyPressed "+key);
        
        if (cooldown > 0) {
            return;
        }
          pressedBits |= mapKeyCode(key);
    }

    /**
     * Applies the same filter as keyPressed. TouchMenu is told of the release even during
     * cooldown; only the releasedBits update waits for the cooldown to end.
     */
    protected final void keyReleased(int keyCode) {
        if (state2 == 3 && (subState == 7 || subState == 9 ||subState == 2 ||subState == 5 ||subState == 0) && (keyCode == -6 || keyCode == -7) && !(subState == 7 && keyCode == -7)) {
            return;
        }
        TouchMenu.keyReleased(keyCode);
        if (cooldown <= 0) {
           releasedBits |= mapKeyCode(keyCode);
        }
    }

    /**
     * Repeats pass the same filter and cooldown check but record nothing.
     */
    protected final void keyRepeated(int keyCode) {
    if (state2 == 3 && (subState == 7 || subState == 9 ||subState == 2 ||subState == 5 ||subState == 0) && (keyCode == -6 || keyCode == -7) && !(subState == 7 && keyCode == -7)) {
              return;
         }
        if (cooldown > 0) {
            return;
        }
    }
    
    
  /**
   * Zeroes every key mask and sets how many ticks input is ignored for.
   */
  static void resetInput(int ticks) {
        cooldown = ticks;
        flagsB = 0;
        heldKeys = 0;
        pressedBits = 0;
        keyBufferM = 0;
        currentKeys = 0;
        releasedBits = 0;
    }
        
  
    // Maps a key code to its bit in the key state masks
    private static int mapKeyCode(int key) {
        // Folding the sign gives -5 and 5 the same bit, 16384.
        if (key < 0) {
            key = -key;
        }
        // KEY_NUM0–KEY_NUM9 (48–57) map in order to bits 1 to 512, codes 1–7 to bits 1024 to
        // 65536, KEY_STAR (42) to 262144 and KEY_POUND (35) to 524288. Every key has its own bit,
        // so held keys combine in one mask. menuEvent's codes 50 and 56 land on the digit-2 and
        // digit-8 bits, 4 and 256.
        switch (key) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }


}
