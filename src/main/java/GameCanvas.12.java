/*
 * Runs the game's main frame loop and turns touch input into simulated key presses. Pointer
 * callbacks only store coordinates in static fields. Once per frame, run uses those fields: it
 * clamps the frame time and counts fixed 62 ms update steps for Sprite. It then repaints, picks a
 * TouchManager screen from state2, and asks TouchManager which item is under the finger and which
 * item was released on. Depending on the active section's type, it calls keyPressed/keyReleased.
 * lastKey records the code last sent, so a held touch sends one press, and pointerReleased can
 * send the matching release. The loop repeats until state2 is 99.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Painter2, Runnable {

    static boolean active;
    static int state2;
    static int subState;
    static int frameCount;
    static int frameDelay = 50;
    static int tickRemainder = -1;
    private static int[] cellIndex;
    static short[][] tileData;
    public static boolean debugEnabled;
    private static boolean itemCollected;
    static int[] currentOrder;
    static int savedMapIndex;
    static int cursorY;
    static int lastIndexB;
    static int buildIndex;
    static int[][][] levelData;
    static byte[] dialogBytes;
    static int selectedItem;
    static TouchManager gameLogic;
    private static boolean paintDisabled;
    private static long lastFrameTime;
    /**
     * Milliseconds since the previous frame start, kept between 1 and 166 by run; it is 0 only
     * before the first frame.
     */
    static long frameDelta;
    private static int cooldown;
    private static int currentKeys;
    private static long lastResumeTime;

    private static int lastTouchX;
    private static int lastTouchY;

    private static int lastReleaseX;
    private static int lastReleaseY;

    /**
     * Frame counter used by section types 3 and 10 to delay a confirm; both types share this one
     * field, so a count carries over when the section changes.
     */
    private int tickCounter;

    /**
     * Finger position while down, or -1 after release; read by the screen-region tests in
     * isTouchInside.
     */
    private static int touchX;
    private static int touchY;

    /**
     * Position of the last release, kept until consumeTap reads it.
     */
    private static int tapX;
    private static int tapY;

    /**
     * Item index under the held finger (primaryAction) and under the last release point
     * (secondaryAction), refreshed every frame by run.
     */
    private static int primaryAction;
    private static int secondaryAction;
    /**
     * True only in frames where the finger is held on the fire item of section types 1 or 2;
     * pointerReleased clears it.
     */
    private static boolean fireHeld;

    /**
     * Last key code sent; guards against repeat presses while a touch is held. It is reset to
     * 99999 on release so that the next press of any code passes the guard.
     */
    private static int lastKey;

    /**
     * Top-left reference point of the 3x3 direction grid in section type 1, derived from the
     * actor's screen position each frame.
     */
    private int anchorX = -1;
    private int anchorY = -1;

    /**
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // Game loop.
        do {
            // Foreground resume.
            long milliNow = System.currentTimeMillis();
            // A gap of more than 2600 ms between loop iterations is treated like a suspend:
            // hideNotify and then showNotify are called before the frame continues.
            if (lastResumeTime != 0 && milliNow - lastResumeTime > 2600) {
                hideNotify();
                showNotify();
                lastResumeTime = 0;
            }
            lastResumeTime = System.currentTimeMillis();

            // Update frame delta.
            milliNow = System.currentTimeMillis();
            frameDelta = milliNow - lastFrameTime;
            // The first frame sees lastFrameTime as 0, so the delta is the whole current epoch
            // time and is clamped to 166. A zero or negative delta (clock going back) also becomes
            // 166.
            if (frameDelta > 166) {
                frameDelta = 166;
            } else if (frameDelta <= 0) {
                frameDelta = 166;
            }
            lastFrameTime = milliNow;

            // Loop ticks.
            Sprite.elapsedMillis += (int) frameDelta;
            Sprite.updatesPerFrame = 0;
            // Converts elapsed time into fixed 62 ms steps and keeps the remainder. Example: a
            // remainder of 10 plus a delta of 130 gives 140, so 2 steps run and 16 carries to the
            // next frame.
            while (Sprite.elapsedMillis >= 62) {
                Sprite.elapsedMillis -= 62;
                ++Sprite.updatesPerFrame;
            }

            // Repaint the canvas.
            if (!paintDisabled) {
                if (cooldown > 0) {
                    --cooldown;
                }
                // serviceRepaints blocks until the pending paint finishes, so drawing completes
                // before this frame's input is mapped.
                repaint();
                serviceRepaints();
            }

            GameCanvas canvas = this;
            try {
                // Load UI and update based on state.
                switch (state2) {
                    // Selects which TouchManager screen's items getItemAt tests this frame; states
                    // without a listed case select -1.
                    case 2:
                        gameLogic.setScreen(7);
                        break;

                    case 5:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    default:
                        gameLogic.setScreen(-1);
                        break;

                    // In state 6, sub-state 3 or a first order entry of 1 takes priority over the
                    // other sub-states. The actor status check applies only when no other test
                    // matched.
                    case 6:
                        if ((subState == 3) || (currentOrder[0] == 1)) {
                            gameLogic.setScreen(3);
                        } else if (subState == 1) {
                            gameLogic.setScreen(2);
                        } else if (subState == 2) {
                            gameLogic.setScreen(8);
                        } else {
                            if (Actor.status == 100) {
                                gameLogic.setScreen(11);
                            } else {
                                gameLogic.setScreen(1);
                            }
                        }
                        break;
                    case 7:
                        gameLogic.setScreen(10);
                        break;
                    case 16:
                        gameLogic.setScreen(6);
                        break;
                    case 18:
                        gameLogic.setScreen(4);
                        break;
                }

                // primaryAction follows the finger while it is down, because lastTouchX/Y are -1
                // after release. secondaryAction uses the last release point, which is cleared to
                // -1 once read, so one release acts on a single frame only.
                primaryAction = gameLogic.getItemAt(lastTouchX, lastTouchY);
                secondaryAction = gameLogic.getItemAt(lastReleaseX, lastReleaseY);
                lastReleaseX = -1;
                lastReleaseY = -1;
                
                int sectionIndex = gameLogic.currentSection;

                // When currentSection is -1 the selector is -1, which falls to default, and no
                // touch is mapped to keys.
                switch (sectionIndex != -1 ? TouchManager.sections[sectionIndex].getType() : -1) {
                    case 1:
                        // The grid dividers sit at anchorX±20 and anchorY±35. Example: an actor at
                        // (120,180) gives an anchor of (100,160), so the columns split at 80 and
                        // 120 and the rows split at 125 and 195.
                        canvas.anchorX = Actor.screenX - 20;
                        canvas.anchorY = Actor.screenY - 20;
                        // This check comes before the grid, so it wins over any grid cell under
                        // it. Its break leaves the whole case, which skips the itemCollected reset
                        // and all item mapping below for this frame.
                        if ((isTouchInside(158, 235, 80, 70)) && (itemCollected)) {
                        	System.out.println(" colected some thing");
                            canvas.pressKey(KEY_NUM5);
                            itemCollected = false;
                            break;
                        } 
                        else if (isTouchInside(0, 0, 45, 55)) { 
                        	System.out.println(" colected some thing");
                        	 canvas.pressKey(KEY_POUND);
                        	 itemCollected = false;
                        	 break;
                        }
                    	
                    	else if (isTouchInBounds(0, 0, canvas.anchorX - 20, canvas.anchorY - 35)) {
                            canvas.pressKey(KEY_NUM1);
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa11111");
                        } else if (isTouchInBounds(canvas.anchorX - 20, 0, canvas.anchorX + 20,
                                canvas.anchorY - 35)) {
                            if (lastKey != 1) {
                                canvas.keyReleased(lastKey);
                                canvas.keyPressed(1);
                            }
                            lastKey = 1;
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa122222222");
                        } else if (isTouchInBounds(canvas.anchorX + 20, 0, 240,
                                canvas.anchorY - 35)) {
                            canvas.pressKey(KEY_NUM3);
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa3333333333");
                        } else if (isTouchInBounds(0, canvas.anchorY - 35, canvas.anchorX - 20,
                                canvas.anchorY + 35)) {
                            canvas.pressKeyThree();
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa44444444444");
                        } else if (isTouchInBounds(canvas.anchorX - 20, canvas.anchorY - 35,
                                canvas.anchorX + 20, canvas.anchorY + 35)) {
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa5555555555");
                        } else if (isTouchInBounds(canvas.anchorX + 20, canvas.anchorY - 35,
                                240, canvas.anchorY + 35)) {
                            if (lastKey != 4) {
                                canvas.keyReleased(lastKey);
                                canvas.keyPressed(4);
                            }
                            lastKey = 4;
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa66666666666");
                        } else if (isTouchInBounds(0, canvas.anchorY + 35, canvas.anchorX - 20,
                                360)) {
                            canvas.pressKey(KEY_NUM7);
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa77777777777777");
                        } else if (isTouchInBounds(canvas.anchorX - 20, canvas.anchorY + 35,
                                canvas.anchorX + 20, 360)) {
                            if (lastKey != 2) {
                                canvas.keyReleased(lastKey);
                                canvas.keyPressed(2);
                            }
                            lastKey = 2;
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa888888888888888");
                        } else if (isTouchInBounds(canvas.anchorX + 20, canvas.anchorY + 35,
                                240, 360)) {
                            canvas.pressKey(KEY_NUM9);
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa9999999999999999");
                        } else if (isTouchInside(0, 360, 70, 65)) {
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa9999999999999999 42");
                            canvas.pressKey(KEY_STAR);
                        } else if (isTouchInside(70, 360, 100, 65) && !itemCollected) {
                        	System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa999999999999999953");
                        	 canvas.pressKey(KEY_NUM5);
                        } else if (isTouchInside(170, 360, 70, 65)) {
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa999999999999999948");
                             canvas.pressKey(KEY_NUM0); 
                        }
                        
                        // Reached on every frame that did not leave the case early, so the flag
                        // lasts at most one frame.
                        itemCollected = false;

                        // These presses skip keyReleased. The lastKey guard makes a held item send
                        // one press per hold, and the release arrives through pointerReleased.
                        if ((primaryAction == 4) && (selectedItem == -1)) {
                            if (lastKey != KEY_NUM5) {
                                canvas.keyPressed(KEY_NUM5);
                            }
                            lastKey = KEY_NUM5;
                        } else if (primaryAction == 5) {
                            if (lastKey != 524288) {
                                canvas.keyPressed(524288);
                            }
                            lastKey = 524288;
                        }
                        if (primaryAction == 6) {
                            fireHeld = true;
                        } else {
                            fireHeld = false;
                        }

                        // secondaryAction comes from a release point that is cleared each frame,
                        // so these act once per release. In state 6 the left soft key comes from
                        // consumeTap below instead of item 6. Items 8 to 11 are checked only when
                        // the release hit neither item 6 nor item 7.
                        if (secondaryAction == 6) {
                            if (state2 != 6) {
                                canvas.pressLeftSoftKey();
                            }
                        } else {
                            if (secondaryAction == 7) {
                                canvas.pressKeySeven();
                            } else {
                                if ((primaryAction == 8)
                                        && (selectedItem != -1)) {
                                    if (lastKey != KEY_NUM5) {
                                        canvas.keyPressed(KEY_NUM5);
                                    }
                                    lastKey = KEY_NUM5;
                                } else if (primaryAction == 9) {
                                    if (lastKey != KEY_STAR) {
                                        canvas.keyPressed(KEY_STAR);
                                    }
                                    lastKey = KEY_STAR;
                                } else if (primaryAction == 10) {
                                    if (lastKey != KEY_NUM0) {
                                        canvas.keyPressed(KEY_NUM0);
                                    }
                                    lastKey = KEY_NUM0;
                                } else if (primaryAction == 11) {
                                    if (lastKey != KEY_POUND) {
                                        canvas.keyPressed(KEY_POUND);
                                    }
                                    lastKey = KEY_POUND;
                                }
                            }
                        }
                        // Because && short-circuits, the tap is consumed only in frames where
                        // state2 is 6.
                        if ((state2 == 6)
                                && consumeTap(5, 55, 50, 30)) {
                            canvas.pressLeftSoftKey();
                        }
                        break;

                    case 2:
                        // Holding item 0 keeps NUM5 down. A release on item 1 sends raw code 6
                        // directly, without the lastKey guard, and a release on item 2 sends code
                        // 7.
                        if (primaryAction == 0) {
                            if (lastKey != KEY_NUM5) {
                                canvas.keyPressed(KEY_NUM5);
                            }
                            lastKey = KEY_NUM5;
                        } else if (secondaryAction == 1) {
                            if (state2 != 6) {
                                canvas.keyPressed(6);
                            }
                        } else if (secondaryAction == 2) {
                            canvas.pressKeySeven();
                        }
                        if (primaryAction == 1) {
                            fireHeld = true;
                        } else {
                            fireHeld = false;
                        }

                        if ((state2 == 6)
                                && consumeTap(5, 55, 50, 30)) {
                            canvas.pressLeftSoftKey();
                        }

                        // pressCenterKey checks lastKey, so if item 0 already sent NUM5 this frame
                        // it is not sent twice.
                        if (primaryAction == 3) {
                            canvas.pressCenterKey();
                        }
                        break;

                    case 3:

                        // These keyPressed calls have no lastKey guard, so NUM4 or NUM6 is sent
                        // again on every frame the matching item is held, and each send resets the
                        // counter.
                        if ((primaryAction == 0) && (debugEnabled)) {
                            canvas.tickCounter = 0;
                            canvas.keyPressed(KEY_NUM4);
                            lastKey = KEY_NUM4;
                        } else if ((primaryAction == 1) && (!debugEnabled)) {
                            canvas.tickCounter = 0;
                            canvas.keyPressed(KEY_NUM6);
                            lastKey = KEY_NUM6;
                        }

                        // The confirm fires only once more than 15 frames have passed since the
                        // last NUM4/NUM6 send. Example: with the flag false, holding item 0 sends
                        // nothing above, so on the 17th frame (counter 16) the flag becomes true
                        // and the center key is pressed.
                        if (canvas.tickCounter > 15) {
                            if ((primaryAction == 1) && (debugEnabled)) {
                                debugEnabled = true;
                                canvas.tickCounter = 0;
                                canvas.pressCenterKey();
                            } else if ((primaryAction == 0) && (!debugEnabled)) {
                                debugEnabled = true;
                                canvas.tickCounter = 0;
                                canvas.pressCenterKey();
                            }
                        }

                        // Counts every frame in which this section type is active, whether or not
                        // an item is touched.
                        canvas.tickCounter++;
                        break;

                    case 4:
                        if (primaryAction == 0) {
                            canvas.pressLeftSoftKey();
                        } else {
                            if (primaryAction == 1) {
                                canvas.pressKeySeven();
                            }
                        }
                        break;

                    case 5:
                        if (primaryAction == 0) {
                            canvas.pressCenterKey();
                        }
                        break;

                    case 6:
                        if (primaryAction == 0) {
                            canvas.pressCenterKey();
                        }
                        break;

                    case 7:
                        if (primaryAction == 0) {
                            canvas.pressCenterKey();
                        }
                        break;

                    case 8:

                        if (primaryAction == 0) {
                            canvas.pressLeftSoftKey();
                        }
                        if (primaryAction == 1) {
                            canvas.pressCenterKey();
                        }
                        break;

                    case 10:
                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa TouchSection.TYPE_GAMEOVER :10");
                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa TouchSection.newItem :" + primaryAction);
                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa GameGameOver.m_GAMEOVER_focus :"
                                + 0);

                        if (primaryAction == 0) {
                            canvas.pressLeftSoftKey();
                        }
                        // Item 2 resets the counter and sends 3. Item 1 confirms only while the
                        // counter is above 7, so item 1 is ignored for the 8 frames after a reset.
                        if (primaryAction == 2) {
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa2");
                            canvas.tickCounter = 0;
                            canvas.pressKeyThree();
                        }

                        if ((canvas.tickCounter > 7) && (primaryAction == 1)) {
                            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa3");
                            canvas.pressCenterKey();
                        }

                        canvas.tickCounter++;
                        break;

                    case 11:
                        if (primaryAction == 0) {
                            canvas.pressLeftSoftKey();
                        }
                        if (primaryAction == 1) {
                            canvas.pressCenterKey();
                        }
                        if (primaryAction == 2) {
                            // Sends POUND through the same lastKey guard, so holding item 2
                            // produces a single press.
                            if (lastKey != KEY_POUND) {
                                canvas.keyPressed(KEY_POUND);
                            }
                            lastKey = KEY_POUND;
                        }

                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                // An exception during screen selection or key mapping is printed and the loop goes
                // on, still running the frame wait and the exit check.
                System.out.println("Error " + ex);
            }

            
            long deltaTime = 0;
            // Wait until at least 40 ms have passed since the frame started.
            do {
                // Busy-waits with yield, measured from the frame start, so the frame's own work
                // counts toward the 40 ms; this caps the loop at about 25 frames per second. A
                // negative difference (clock moved back) ends the wait at once.
                deltaTime = System.currentTimeMillis() - lastFrameTime;
                Thread.yield();
            } while (deltaTime >= 0 && deltaTime < 40);
        } while (state2 != 99);

        // Reached only after a frame ends with state2 equal to 99; destroyApp(true) is then called
        // on the shared application instance.
        GloftMASS.instance.destroyApp(true);
    }

    /**
     * The int cast loses nothing because run keeps frameDelta between 1 and 166.
     */
    static int getFrameDelta() {
        int lowered = 0;
        lowered = (int) frameDelta;
        

        
        return lowered;
    }

    // Checks the last tap against the fixed left soft key area, then clears it.
    private static boolean consumeTap(int x, int y, int w, int h) {
        // The bounds are strict: a tap at (30,70) returns true, but one at (55,70) returns false.
        // The tap is cleared whatever the result, so one release can trigger at most once.
        boolean bool = tapX > 5 && tapX < 55 && tapY > 55 && tapY < 85;

        tapX = -1;
        tapY = -1;
        return bool;
    }

    private static boolean isTouchInside(int startX, int startY, int rectWidth,
            int rectHeight) {
        // The edges are excluded. Example: (0,0,45,55) matches x from 1 to 44 and y from 1 to 54.
        // A released finger at -1 never matches a region whose startX is 0 or more.
        if (touchX > startX && touchX < (startX + rectWidth)) {
            if ((touchY > startY) && (touchY < (startY + rectHeight))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTouchInBounds(int startX, int startY, int endX,
            int endY) {
        // Converts corners to a size. Example: (80,0,120,125) becomes width 40 and height 125. An
        // end below its start gives a negative size, which never matches.
        return isTouchInside(startX, startY, endX - startX, endY - startY);
    }

    /**
     * Stores the point twice: touchX/Y feed the region tests, and lastTouchX/Y feed getItemAt in
     * run. SoftMenu gets every event, while Menu gets events only when state2 is 19.
     */
    protected final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;

        SoftMenu.onPointerPressed(x, y);
        switch (state2) {
            case 19:
                Menu.onPointerPressed(x, y);
                break;

            default:
        }

        lastTouchX = x;
        lastTouchY = y;
    }

    protected final void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;

        SoftMenu.onPointerDragged(x, y);
        switch (state2) {
            case 19:
                Menu.onPointerDragged(x, y);
                break;
            default:
        }

        lastTouchX = x;
        lastTouchY = y;
    }

    protected final void pointerReleased(int x, int y) {
        // Clearing the held position stops region and held-item mapping from the next frame on.
        // The release point is kept for the one-shot readers: consumeTap and secondaryAction.
        touchX = -1;
        touchY = -1;

        tapX = x;
        tapY = y;

        // The held key's release is sent only while the soft menu is hidden. lastKey and
        // currentKeys are reset either way.
        if (SoftMenu.isHidden()) {
            keyReleased(lastKey);
        }

        SoftMenu.onPointerReleased(x, y);

        lastKey = 99999;
        currentKeys = 0;

        switch (state2) {
            case 19:
                Menu.onPointerReleased(x, y);
                break;
            default:
        }

        lastTouchX = -1;
        lastTouchY = -1;

        lastReleaseX = x;
        lastReleaseY = y;

        fireHeld = false;
    }
    
    /**
     * The next three helpers press without first releasing the previous key, unlike pressKeyThree
     * and pressKey.
     */
    private void pressCenterKey() {
        if (lastKey != KEY_NUM5) {
            keyPressed(KEY_NUM5);
        }
        lastKey = KEY_NUM5;
    }

    private void pressLeftSoftKey() {
        System.out.println("pressed on LSK ");
        if (lastKey != 6) {
            keyPressed(6);
        }
        lastKey = 6;
    }

    private void pressKeySeven() {
        if (lastKey != 7) {
            keyPressed(7);
        }
        lastKey = 7;
    }

    private void pressKeyThree() {
        if (lastKey != 3) {
            keyReleased(lastKey);
            keyPressed(3);
        }
        lastKey = 3;
    }

    /**
     * Example: with NUM1 held, a finger sliding into the NUM3 corner releases NUM1 and presses
     * NUM3. Staying in that corner on the next frame sends nothing.
     */
    private void pressKey(int keyCode) {
        if (lastKey != keyCode) {
            keyReleased(lastKey);
            keyPressed(keyCode);
        }
        lastKey = keyCode;
    }
}
