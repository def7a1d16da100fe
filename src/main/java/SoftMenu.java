/*
 * Runs one static on-screen menu made of up to three option buttons and three soft keys, all held
 * in a single six-slot ControlButton array. setMenu parses a menu spec into Painter options,
 * optional soft key types and an order array, then calls layout to size the option buttons. paint
 * rebuilds the option buttons' labels, icons and states only while needsRedraw is set, then draws
 * them. The pointer and key handlers move the shared selected, focus and left/current/right
 * indices and report hits through the Painter2 listener's menuEvent, so setListener must run
 * before input arrives. All state is static, so each setMenu replaces the previous menu.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftMenu {

    private static int[] palette = Palette.colorNight;
    /**
     * Draws the title and receives every menuEvent; it is set through setListener.
     */
    private static Painter2 menuListener = null;
    /**
     * Slots 0 to 2 show options from top to bottom, and slots 3 to 5 are the soft keys.
     */
    private static ControlButton[] buttons = null;
    /**
     * Default geometry of the option area; layout replaces each value only when it is given a
     * non-negative argument.
     */
    private static int menuX = 120;
    private static int menuY = 216;
    private static int menuWidth = 160;
    private static int menuHeight = 144;
    /**
     * Origin passed to the listener when paint draws the title.
     */
    private static int textX = 120;
    private static int textY = 15;
    private static int buttonGap = 10;
    /**
     * How many of slots 0 to 2 paint draws; layout sets it from the menu type.
     */
    private static int buttonCount;
    private static boolean armed = false;
    /**
     * Set by every change that affects the option buttons; paint rebuilds their state only while
     * this is true, then clears it.
     */
    private static boolean needsRedraw = false;
    /**
     * Passed back in every menuEvent; it becomes -1 when setMenu rejects a spec.
     */
    private static int menuId = -1;
    /**
     * These three hold option indices taken from order, not positions in order.
     */
    private static int leftIndex;
    private static int currentIndex;
    private static int rightIndex;
    private static boolean hidden = false;
    /**
     * One entry per menu option in spec order, so spec element k becomes options[k - 2]. The array
     * is never shortened after setMenu, so option indices stay stable when removeOption drops
     * entries from order.
     */
    private static Painter[] options = null;
    /**
     * Has four slots but only 0 to 2 are ever filled, matching soft key buttons 3 to 5; a null
     * slot has no button.
     */
    private static Object[] softKeys = null;
    /**
     * Holds one of the Menu2 type constants and is compared with ==, as are all spec markers.
     */
    private static Integer menuType = null;
    private static Object title = null;
    /**
     * Maps display positions to option indices; it starts as 0..n-1 and loses entries in
     * removeOption.
     */
    private static int[] order = null;
    /**
     * Position in order of the selected option, not an option index.
     */
    private static int selected;
    /**
     * Set to true when a soft key release is reported; this class never sets it back to false.
     */
    public static boolean softKeyPressed = false;
    /**
     * Which of the three buttons has focus in a three-button menu; selected - focus is the order
     * position shown on the top button.
     */
    private static int focus;

    static {
        // Runs the constructor once when the class loads, so the six buttons exist before any
        // static method uses them.
        new SoftMenu();
    }

    /**
     * Creates all six buttons and fixes the soft key row at y 412 with 35x35 bounds; the option
     * buttons get bounds only from layout.
     */
    SoftMenu() {
        buttons = new ControlButton[6];

        for (int iButton = 0; iButton < buttons.length; iButton++) {
            buttons[iButton] = new ControlButton();
        }

        buttons[3].setBounds(20, 412, 35, 35);
        buttons[4].setBounds(120, 412, 35, 35);
        buttons[5].setBounds(220, 412, 35, 35);
        buttons[3].forceCustomColors(true);
        buttons[4].forceCustomColors(true);
        buttons[5].forceCustomColors(true);

        needsRedraw = true;
    }

    /**
     * Draws the title, then each configured soft key, then the option buttons if options exist.
     * The option buttons are reconfigured here rather than in the setters, so the setters only
     * raise needsRedraw.
     */
    public static void paint(Graphics g) {
        if (hidden) {
            return;
        }

        try {
            // The listener draws the title at textX/textY and is given menuWidth and menuHeight.
            if ((title != null) && (menuListener != null)) {
                menuListener.drawObject(g, title, textX, textY,
                        menuWidth, menuHeight);
            }

            if (softKeys != null) {
                // softKeys[i] is drawn on buttons[3 + i]; slot 3 is never filled, so the index
                // stays within the six buttons.
                for (int i = 0; i < softKeys.length; i++) {
                    if (softKeys[i] != null) {
                        buttons[3 + i].paint(g);
                    }
                }
            }

            // Menus without options, which includes every NO_BUTTONS menu, stop after the title
            // and soft keys.
            if (options == null) {
                return;
            }

            if (needsRedraw) {
                // Any exception while configuring is swallowed and needsRedraw still becomes
                // false, so the buttons keep the state reached so far until the next change raises
                // a redraw.
                try {
                    if (menuType == Menu2.ONE_BUTTON) {
                    	int iconType;

                        // A single button cycles through all options. Its icon type is 0 when only
                        // one option remains in order and 4 otherwise; a list option adds 30,
                        // giving 34.
                        if (order.length < 2) {
                            iconType = 0;
                        } else {
                            iconType = 4;
                        }

                        buttons[0].setType(Menu2.TYPE_PLAIN.intValue());

                        buttons[0].setFlat(true);

                        buttons[0].setPressed(false);
                        // Composite hits are switched off again below for list options.
                        buttons[0].setCompositeHit(true);

                        buttons[0].setBordered(options[currentIndex].bordered);

                        // An option with no sub-options shows just its label, and a BUTTON_SINGLE
                        // one is also drawn pressed.
                        if (options[currentIndex].subOptions == null) {
                            if (options[currentIndex].type ==
                                    Menu2.BUTTON_SINGLE) {
                                buttons[0].setPressed(true);
                            }

                            buttons[0].setLabel(options[currentIndex].label);
                        } else {
                            if (options[currentIndex].type == Menu2.BUTTON_PAIR) {
                                buttons[0].setLabels(options[currentIndex].label,
                                		options[currentIndex].getOption(0).label,
                                		options[currentIndex].getOption(1).label);
                                buttons[0].setType(Menu2.BUTTON_PAIR.intValue());
                                // setMirrored is true exactly when the pair's chosen sub-option is
                                // 0.
                                buttons[0].setMirrored(options[currentIndex].index == 0);
                            } else if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                                iconType += 30;

                                buttons[0].setType(Menu2.BUTTON_LIST.intValue());

                                // A list shows its own label together with the label of its chosen
                                // sub-option.
                                buttons[0].setLabels(options[currentIndex].label,
                                		options[currentIndex].getOption(options[currentIndex].index).label);

                                // For a bordered list, the border follows the bordered flag of the
                                // chosen sub-option.
                                if (options[currentIndex].bordered) {
                                    buttons[0].setBordered(options[currentIndex].getOption(options[currentIndex].index)
                                                                                .bordered);
                                }

                                buttons[0].setCompositeHit(false);
                            }
                        }

                        buttons[0].setIconType(iconType);
                    } else if (menuType == Menu2.TWO_BUTTONS) {
                        // Two-button menus always show options[0] on the top button and options[1]
                        // on the bottom one; setFlat(true) goes to the button whose index equals
                        // currentIndex.
                        buttons[0].setType(Menu2.TYPE_PLAIN.intValue());
                        buttons[0].setPressed(false);
                        buttons[0].setIconType(0);
                        buttons[0].setFlat(currentIndex == 0);
                        buttons[0].setBordered(options[0].bordered);

                        if (options[0].subOptions == null) {
                            if (options[0].type == Menu2.BUTTON_SINGLE) {
                                buttons[0].setPressed(true);
                            }

                            buttons[0].setLabel(options[0].label);
                        } else {
                            if (options[0].type == Menu2.BUTTON_PAIR) {
                                buttons[0].setLabels(options[0].label,
                                		options[0].getOption(0).label,
                                		options[0].getOption(1).label);
                                buttons[0].setType(Menu2.BUTTON_PAIR.intValue());
                                buttons[0].setMirrored(options[0].index == 0);
                            } else if (options[0].type == Menu2.BUTTON_LIST) {
                                buttons[0].setIconType(30);

                                buttons[0].setType(Menu2.BUTTON_LIST.intValue());

                                buttons[0].setLabels(options[0].label,
                                		options[0].getOption(options[0].index).label);

                                if (options[0].bordered) {
                                    buttons[0].setBordered(options[0].getOption(options[0].index)
                                                                                .bordered);
                                }
                            }
                        }

                        buttons[1].setType(Menu2.TYPE_PLAIN.intValue());
                        buttons[1].setPressed(false);
                        buttons[1].setIconType(0);
                        buttons[1].setFlat(currentIndex == 1);
                        buttons[1].setBordered(options[1].bordered);

                        if (options[1].subOptions == null) {
                            if (options[1].type == Menu2.BUTTON_SINGLE) {
                                buttons[1].setPressed(true);
                            }

                            buttons[1].setLabel(options[1].label);
                        } else {
                            if (options[1].type == Menu2.BUTTON_PAIR) {
                                buttons[1].setLabels(options[1].label,
                                		options[1].getOption(0).label,
                                		options[1].getOption(1).label);
                                buttons[1].setType(Menu2.BUTTON_PAIR.intValue());
                                buttons[1].setMirrored(options[1].index == 0);
                            } else if (options[1].type == Menu2.BUTTON_LIST) {
                                buttons[1].setIconType(30);

                                buttons[1].setType(Menu2.BUTTON_LIST.intValue());

                                buttons[1].setLabels(options[1].label,
                                		options[1].getOption(options[1].index).label);

                                if (options[1].bordered) {
                                    buttons[1].setBordered(options[1].getOption(options[1].index)
                                                                                .bordered);
                                }
                            }
                        }
                    } else if (menuType == Menu2.THREE_BUTTONS) {
                        // The three buttons show order positions selected - focus through selected
                        // - focus + 2. Example: with order {0,1,2,3,4,5}, selected 4 and focus 2,
                        // they show options 2, 3 and 4, and the bottom button has focus.
                        leftIndex = order[selected - focus];
                        currentIndex = order[selected - focus + 1];
                        rightIndex = order[selected - focus + 2];

                        boolean showPrevious = true;
                        boolean showNext = true;

                        // In GameCanvas states 6 and 7 neither scroll icon is shown.
                        if ((GameCanvas.state == 6) ||
                                (GameCanvas.state == 7)) {
                            showPrevious = false;
                            showNext = false;
                        }

                        // Otherwise the previous icon is dropped only at the first position and
                        // the next icon only at the last, judged by selected rather than by the
                        // visible window.
                        if (selected == (order.length - 1)) {
                            showNext = false;
                        } else if (selected == 0) {
                            showPrevious = false;
                        }

                        buttons[0].setType(Menu2.TYPE_PLAIN.intValue());

                        if (showPrevious) {
                            // The top button gets icon type 1 when earlier options exist; if it
                            // holds a list option, that icon is replaced by 30 below.
                            buttons[0].setIconType(1);
                        } else {
                            buttons[0].setIconType(0);
                        }

                        buttons[0].setFlat(focus == 0);
                        buttons[0].setPressed(false);
                        buttons[0].setBordered(options[leftIndex].bordered);

                        if (options[leftIndex].subOptions == null) {
                            if (options[leftIndex].type == Menu2.BUTTON_SINGLE) {
                                buttons[0].setPressed(true);
                            }

                            buttons[0].setLabel(options[leftIndex].label);
                        } else {
                            if (options[leftIndex].type == Menu2.BUTTON_PAIR) {
                                buttons[0].setLabels(options[leftIndex].label,
                                		options[leftIndex].getOption(0).label,
                                		options[leftIndex].getOption(1).label);
                                buttons[0].setType(Menu2.BUTTON_PAIR.intValue());
                                buttons[0].setMirrored(options[leftIndex].index == 0);
                            } else if (options[leftIndex].type == Menu2.BUTTON_LIST) {
                                buttons[0].setIconType(30);

                                buttons[0].setType(Menu2.BUTTON_LIST.intValue());

                                buttons[0].setLabels(options[leftIndex].label,
                                		options[leftIndex].getOption(options[leftIndex].index).label);

                                if (options[leftIndex].bordered) {
                                    buttons[0].setBordered(options[leftIndex].getOption(options[leftIndex].index)
                                                                                 .bordered);
                                }
                            }
                        }

                        // The middle button shows currentIndex and keeps icon type 0 unless it
                        // holds a list.
                        buttons[1].setType(Menu2.TYPE_PLAIN.intValue());
                        buttons[1].setIconType(0);
                        buttons[1].setFlat(focus == 1);
                        buttons[1].setPressed(false);
                        buttons[1].setBordered(options[currentIndex].bordered);

                        if (options[currentIndex].subOptions == null) {
                            if (options[currentIndex].type == Menu2.BUTTON_SINGLE) {
                                buttons[1].setPressed(true);
                            }

                            buttons[1].setLabel(options[currentIndex].label);
                        } else {
                            if (options[currentIndex].type == Menu2.BUTTON_PAIR) {
                                buttons[1].setLabels(options[currentIndex].label,
                                		options[currentIndex].getOption(0).label,
                                		options[currentIndex].getOption(1).label);
                                buttons[1].setType(Menu2.BUTTON_PAIR.intValue());
                                buttons[1].setMirrored(options[currentIndex].index == 0);
                            } else if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                                buttons[1].setIconType(30);

                                buttons[1].setType(Menu2.BUTTON_LIST.intValue());

                                buttons[1].setLabels(options[currentIndex].label,
                                		options[currentIndex].getOption(options[currentIndex].index).label);

                                if (options[currentIndex].bordered) {
                                    buttons[1].setBordered(options[currentIndex].getOption(options[currentIndex].index)
                                                                                    .bordered);
                                }
                            }
                        }

                        buttons[2].setType(Menu2.TYPE_PLAIN.intValue());

                        if (showNext) {
                            // The bottom button gets icon type 3 when later options exist.
                            buttons[2].setIconType(3);
                        } else {
                            buttons[2].setIconType(0);
                        }

                        buttons[2].setFlat(focus == 2);
                        buttons[2].setPressed(false);
                        buttons[2].setBordered(options[rightIndex].bordered);

                        if (options[rightIndex].subOptions == null) {
                            if (options[rightIndex].type == Menu2.BUTTON_SINGLE) {
                                buttons[2].setPressed(true);
                            }

                            buttons[2].setLabel(options[rightIndex].label);
                        } else {
                            // The bottom button shows only the main label of a pair or list
                            // option, without its sub-options.
                            if ((options[rightIndex].type == Menu2.BUTTON_PAIR) ||
                                    (options[rightIndex].type == Menu2.BUTTON_LIST)) {
                                buttons[2].setLabel(options[rightIndex].label);
                            }
                        }
                    }
                } catch (Exception e) {
                }

                needsRedraw = false;
            }

            // buttonCount comes from layout, so only the buttons the current type uses are drawn.
            if (menuType != Menu2.NO_BUTTONS) {
                for (int iButton = 0; iButton < buttonCount; iButton++) {
                    buttons[iButton].paint(g);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses menuSpec as {type, title, option..., optional soft key array}. Every marker is
     * compared with ==, so the spec must hold the Menu2 constant objects themselves; an equal
     * Integer that is a different object is rejected. On any IllegalArgumentException all menu
     * state is cleared and the exception is rethrown, so layout does not run.
     */
    public static void setMenu(int menuId, Object[] menuSpec) {
        try {
            SoftMenu.menuId = menuId;

            if ((menuSpec == null) || (menuSpec.length < 2)) {
                throw new IllegalArgumentException("Menu's wrong format");
            }

            if ((menuSpec[0] != Menu2.ONE_BUTTON) &&
                    (menuSpec[0] != Menu2.TWO_BUTTONS) &&
                    (menuSpec[0] != Menu2.THREE_BUTTONS) &&
                    (menuSpec[0] != Menu2.NO_BUTTONS)) {
                throw new IllegalArgumentException("Wrong menu type...");
            }

            // A trailing soft key array does not count as an option, so a one-button spec needs at
            // least one option after the title; {ONE_BUTTON, t} and {ONE_BUTTON, t, softKeys} both
            // fail. The next two checks apply the same rule with two and three options.
            if ((menuSpec[0] == Menu2.ONE_BUTTON) &&
                    ((menuSpec.length < 3) ||
                    ((menuSpec.length == 3) &&
                    (menuSpec[menuSpec.length - 1] instanceof Object[]) &&
                    (((Object[]) menuSpec[menuSpec.length - 1])[0] == Menu2.SOFT_KEYS)))) {
                throw new IllegalArgumentException(
                    "Wrong number of options for ONE BUTTON MENU TYPE...");
            }

            if ((menuSpec[0] == Menu2.TWO_BUTTONS) &&
                    ((menuSpec.length < 4) ||
                    ((menuSpec.length == 4) &&
                    (menuSpec[menuSpec.length - 1] instanceof Object[]) &&
                    (((Object[]) menuSpec[menuSpec.length - 1])[0] == Menu2.SOFT_KEYS)))) {
                throw new IllegalArgumentException(
                    "Wrong number of options for TWO BUTTONS MENU TYPE...");
            }

            if ((menuSpec[0] == Menu2.THREE_BUTTONS) &&
                    ((menuSpec.length < 5) ||
                    ((menuSpec.length == 5) &&
                    (menuSpec[menuSpec.length - 1] instanceof Object[]) &&
                    (((Object[]) menuSpec[menuSpec.length - 1])[0] == Menu2.SOFT_KEYS)))) {
                throw new IllegalArgumentException(
                    "Wrong number of options for THREE BUTTONS MENU TYPE...");
            }

            // A no-button spec may hold only the title and an optional third element; if that
            // element is an Object[], it must be a soft key array.
            if ((menuSpec[0] == Menu2.NO_BUTTONS) &&
                    ((menuSpec.length < 2) || (menuSpec.length > 3) ||
                    ((menuSpec.length == 3) &&
                    (menuSpec[menuSpec.length - 1] instanceof Object[]) &&
                    (((Object[]) menuSpec[menuSpec.length - 1])[0] != Menu2.SOFT_KEYS)))) {
                throw new IllegalArgumentException(
                    "Wrong number of options for NO BUTTONS MENU TYPE...");
            }

            // Cleared first, so a NO_BUTTONS menu, or a menu without soft keys, keeps no options
            // or soft keys from the previous menu.
            order = null;
            options = null;
            softKeys = null;
            menuType = (Integer) menuSpec[0];
            title = menuSpec[1];

            if (menuType != Menu2.NO_BUTTONS) {
                int specEnd = 0;
                int iEntry = 0;

                if (menuSpec[menuSpec.length - 1] instanceof Object[] &&
                        (((Object[]) menuSpec[menuSpec.length - 1])[0] == Menu2.SOFT_KEYS)) {
                    // The options array leaves out the type, the title and any soft key array, and
                    // specEnd stops the loop before that array. Example: {THREE_BUTTONS, t, a, b,
                    // c, keys} gives 3 options read from indices 2 to 4.
                    options = new Painter[menuSpec.length - 3];
                    specEnd = menuSpec.length - 1;
                } else {
                    options = new Painter[menuSpec.length - 2];
                    specEnd = menuSpec.length;
                }

                int iSpec = 2;

                while (iSpec < specEnd) {
                    // An Object[] entry has the form {buttonType, label, sub-option labels...};
                    // any other entry is used as a plain label.
                    if (menuSpec[iSpec] instanceof Object[]) {
                        Object[] s = (Object[]) menuSpec[iSpec];

                        if ((s[0] != Menu2.BUTTON_PAIR) &&
                                (s[0] != Menu2.BUTTON_LIST) &&
                                (s[0] != Menu2.BUTTON_SINGLE)) {
                            throw new IllegalArgumentException(
                                "Wrong button type...");
                        } else if (((s[0] == Menu2.BUTTON_SINGLE) &&
                                (s.length != 2)) ||
                                ((s[0] == Menu2.BUTTON_PAIR) &&
                                (s.length != 4)) ||
                                ((s[0] == Menu2.BUTTON_LIST) &&
                                (s.length < 4))) {
                            throw new IllegalArgumentException(
                                "Wrong number of suboptions...");
                        } else {
                            if (s[0] == Menu2.BUTTON_SINGLE) {
                                options[iSpec - 2] = new Painter(s[1],
                                							  true, (Integer) s[0]);
                            } else if ((s[0] == Menu2.BUTTON_PAIR) ||
                                    (s[0] == Menu2.BUTTON_LIST)) {
                                // Sub-options start at s[2]; for {BUTTON_LIST, label, a, b, c}
                                // that gives three sub-options built from s[2], s[3] and s[4].
                                Painter[] subOptions = new Painter[s.length - 2];
                                iEntry = 2;

                                for (int iSubOption = 0;
                                        iSubOption < subOptions.length;
                                        iSubOption++, iEntry++) {
                                    subOptions[iSubOption] = new Painter(s[iEntry],
                                            true);
                                }

                                options[iSpec - 2] = new Painter(s[1],
                                							  true, subOptions,
                                							  (Integer) s[0]);
                            }
                        }
                    } else {
                        options[iSpec - 2] = new Painter(menuSpec[iSpec],
                        							  true);
                    }

                    iSpec++;
                }
            }

            // The soft key array has the form {SOFT_KEYS, key0, key1, key2}, where each key is one
            // of the listed Menu2 constants or null for no button.
            if (menuSpec[menuSpec.length - 1] instanceof Object[] &&
                    (((Object[]) menuSpec[menuSpec.length - 1])[0] == Menu2.SOFT_KEYS)) {
                if (((Object[]) menuSpec[menuSpec.length - 1]).length != 4) {
                    throw new IllegalArgumentException(
                        "Wrong number of softkeys...");
                }

                Object[] s = (Object[]) menuSpec[menuSpec.length - 1];
                // Sized like the spec array, so slot 3 stays null; the loop moves spec indices
                // 1..3 into slots 0..2.
                softKeys = new Object[s.length];

                for (int iSoftKey = 1, iButton = 0; iSoftKey < s.length;
                        iSoftKey++, iButton++) {
                    if ((s[iSoftKey] != Menu2.SOFT_KEY_E) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_G) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_J) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_I) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_F) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_H) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_K) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_L) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_M) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_N) &&
                            (s[iSoftKey] != Menu2.SOFT_KEY_O) &&
                            (s[iSoftKey] != Menu2.TYPE_PLAIN) &&
                            (s[iSoftKey] != null)) {
                        throw new IllegalArgumentException(
                            "Wrong softkey type...");
                    }

                    if (s[iSoftKey] != null) {
                        // Each non-null key sets the type of its button, 3 + slot.
                        buttons[3 + iButton].setType(((Integer) s[iSoftKey]).intValue());
                    }

                    softKeys[iButton] = s[iSoftKey];
                }
            }

            if (options != null) {
                // order starts as the identity, so position and option index agree until
                // removeOption runs.
                order = new int[options.length];

                for (int iOrder = 0; iOrder < order.length; iOrder++) {
                    order[iOrder] = iOrder;
                }

                selectOption(0);
            }
        } catch (IllegalArgumentException e) {
            options = null;
            softKeys = null;
            menuType = null;
            title = null;
            order = null;
            SoftMenu.menuId = -1;

            throw e;
        }

        // Layout is given the stored geometry back, so only buttonCount and the bounds change with
        // the new type.
        needsRedraw = true;

        layout(menuX, menuY, menuWidth, menuHeight, buttonGap);
    }

    /**
     * Finds the position in order that holds optionIndex and makes it the selection; an index that
     * is out of range or already removed from order changes nothing. It needs a menu with options,
     * because options.length is read first.
     */
    public static void selectOption(int optionIndex) {
        if ((optionIndex < 0) || (optionIndex >= options.length)) {
            return;
        }

        int i = 0;

        while ((i < order.length) && (order[i] != optionIndex)) {
            i++;
        }

        if (i < order.length) {
            selected = i;
            System.out.println(".................... selActOpt : " + selected);
            System.out.println(".................... focus : " + focus);

            // In a three-button menu the window moves only when optionIndex is 0, 1 or 2: focus
            // and selected both become optionIndex and the buttons show order[0..2]. Larger
            // indices only set selected.
            if (menuType == Menu2.THREE_BUTTONS) {
                if (optionIndex < 3) {
                    focus = optionIndex;
                    selected = optionIndex;
                    leftIndex = order[selected - focus];
                    currentIndex = order[selected - focus + 1];
                    rightIndex = order[selected - focus + 2];
                }
            } else {
                // Neighbours wrap around. With four entries and selected 0, left is order[3] and
                // right is order[1]; with selected 3, right wraps to order[0].
                leftIndex = order[(selected - 1) < 0 ? (order.length - 1)
                                                     : ((selected - 1) % order.length)];
                currentIndex = order[selected];
                rightIndex = order[((selected + 1) > (order.length - 1))
                                   ? 0 : ((selected + 1) % order.length)];
            }

            needsRedraw = true;
        }
    }

    /**
     * Changes which sub-option a pair or list option has chosen. An out-of-range index, or an
     * option without sub-options, is ignored; options must be non-null.
     */
    public static void setOptionChoice(int optionIndex, int optionChoiceIndex) {
        if ((optionIndex >= 0) && (optionIndex < options.length) &&
                (options[optionIndex].subOptions != null) &&
                (optionChoiceIndex >= 0) &&
                (optionChoiceIndex < options[optionIndex].subOptions.length)) {
            options[optionIndex].index = optionChoiceIndex;
            needsRedraw = true;
        }
    }

    /**
     * Stores each non-negative argument and keeps the old value for a negative one, then sets
     * buttonCount and stacks the option buttons along y around menuY at the same x. With the
     * defaults (menuY 216, height 144, gap 10), two buttons get y 170 and 262, each 72 high, and
     * three buttons get y 158, 216 and 274, each 48 high. No button is placed while no menu type
     * is set.
     */
    public static void layout(int x, int y, int menuWidth, int menuHeight,
        int buttonSeparation) {
        buttonGap = (buttonSeparation > -1) ? buttonSeparation : buttonGap;
        menuX = (x > -1) ? x : menuX;
        menuY = (y > -1) ? y : menuY;
        SoftMenu.menuWidth = (menuWidth > -1) ? menuWidth : SoftMenu.menuWidth;
        SoftMenu.menuHeight = (menuHeight > -1) ? menuHeight : SoftMenu.menuHeight;

        if (menuType == Menu2.ONE_BUTTON) {
            buttonCount = 1;
            buttons[0].setBounds(menuX, menuY, SoftMenu.menuWidth,
                SoftMenu.menuHeight);
        } else if (menuType == Menu2.TWO_BUTTONS) {
            buttonCount = 2;
            buttons[0].setBounds(menuX,
                menuY - (SoftMenu.menuHeight / 4) - buttonGap,
                SoftMenu.menuWidth, SoftMenu.menuHeight / 2);
            buttons[1].setBounds(menuX,
                menuY + (SoftMenu.menuHeight / 4) + buttonGap,
                SoftMenu.menuWidth, SoftMenu.menuHeight / 2);
        } else if (menuType == Menu2.THREE_BUTTONS) {
            buttonCount = 3;
            buttons[0].setBounds(menuX,
                menuY - ((2 * SoftMenu.menuHeight) / 6) - buttonGap,
                SoftMenu.menuWidth, SoftMenu.menuHeight / 3);
            buttons[1].setBounds(menuX, menuY, SoftMenu.menuWidth,
                SoftMenu.menuHeight / 3);
            buttons[2].setBounds(menuX,
                menuY + ((2 * SoftMenu.menuHeight) / 6) + buttonGap,
                SoftMenu.menuWidth, SoftMenu.menuHeight / 3);
        }
    }

    /**
     * Places the third soft key button at 215,407 with 50x50 bounds.
     */
    public static void placeCloseButton(int a, int b, int c, int d, int e) {
        buttons[5].setBounds(215, 407, 50, 50);
    }

    public static void styleButtons(int a, int b, int c) {
        // Gives the three option buttons the same fixed arrow height, size and offset.
        for (int iButton = 0; iButton <= 2; iButton++) {
            buttons[iButton].setArrowHeight(50);
            buttons[iButton].setArrowSize(40);
            buttons[iButton].setArrowOffset(3);
        }
    }

    /**
     * The same listener paints every ControlButton and receives this class's menu events.
     */
    public static void setListener(Painter2 listener) {
    	ControlButton.setPainter(listener);
        menuListener = listener;
    }

    /**
     * Sets where paint draws the title; the horizontal position is fixed at 120.
     */
    public static void setTextOffset(int x, int y) {
        textX = 120;
        textY = y;
    }

    /**
     * Highlights the touched button, then moves focus onto it. In a two-button menu a body hit
     * (partAt 33) makes that button current. In a three-button menu selected shifts by the same
     * amount as focus, so the visible window stays put; for example, focus 1 and selected 5 with a
     * touch on the bottom button give focus 2 and selected 6. GameCanvas.selectMenuIndex receives
     * selected even when no button was hit.
     */
    public static void onPointerPressed(int x, int y) {
        if (hidden) {
            return;
        }

        updateHover(x, y, true);

        if (menuType == Menu2.TWO_BUTTONS) {
            if (buttons[0].partAt(x, y) == 33) {
                focusPrevious();
                needsRedraw = true;
            }

            if (buttons[1].partAt(x, y) == 33) {
                focusNext();
                needsRedraw = true;
            }
        } else if (menuType == Menu2.THREE_BUTTONS) {
            System.out.println(" dragged on1 three item menu");

            int oldFocus = focus;

            if (buttons[0].partAt(x, y) == 33) {
                System.out.println(" dragged 2on three item menu");
                focus = 0;
                selected += (focus - oldFocus);
            } else if (buttons[1].partAt(x, y) == 33) {
                System.out.println(" dragged3 on three item menu");
                focus = 1;
                selected += (focus - oldFocus);
            } else if (buttons[2].partAt(x, y) == 33) {
                System.out.println(" dragged4 on three item menu");
                focus = 2;
                selected += (focus - oldFocus);
            }

            GameCanvas.selectMenuIndex(selected);
            needsRedraw = true;
        }
    }

    /**
     * Turns a release into menuEvent(1, menuId, button, code) calls after clearing every
     * highlight. Soft keys are checked last, and the first soft key that matches ends the method.
     */
    public static void onPointerReleased(int x, int y) {
        if (hidden) {
            return;
        }

        clearHover(false);

        // setMenu never builds options for a NO_BUTTONS menu, so this branch covers every such
        // menu. Without soft keys, any release sends button -1 and code -1.
        if ((menuType == Menu2.NO_BUTTONS) &&
                ((options == null) || ((options != null) && (options.length < 3)))) {
            System.out.println("......pointer release  on soft key 1");

            if (softKeys == null) {
                System.out.println("......pointer release  on soft key 2");
                menuListener.menuEvent(1, menuId, -1, -1);

                return;
            } else {
                System.out.println("......pointer release  on soft key 2");

                for (int iSoftKey = 0; iSoftKey < softKeys.length; iSoftKey++) {
                    // A soft key counts only when it is configured and partAt reports 33 at the
                    // point; its event carries the soft key slot 0..2, not the button index.
                    if ((softKeys[iSoftKey] != null) &&
                            (buttons[3 + iSoftKey].partAt(x, y) == 33)) {
                        softKeyPressed = true;
                        System.out.println(
                            "......pointer release  on soft key 3");
                        menuListener.menuEvent(1, menuId,
                            iSoftKey, 33);

                        return;
                    }
                }
            }
        } else {
            System.out.println(
                "......pointer release  dont on soft key 1");

            if ((options != null) && (order != null)) {
                int iOptT = -1;
                int iOptB = -1;
                int iOption = -1;

                // iOptT and iOptB pick the buttons whose arrows are tested for previous and next:
                // button 0 for both in a one-button menu, buttons 0 and 2 in a three-button menu,
                // and none in a two-button menu. iOption is the button whose body is tested.
                if (menuType == Menu2.ONE_BUTTON) {
                    iOptT = 0;
                    iOptB = 0;
                    iOption = 0;
                } else if (menuType == Menu2.THREE_BUTTONS) {
                    iOptT = 0;
                    iOptB = 2;
                    iOption = focus;
                } else if (menuType == Menu2.TWO_BUTTONS) {
                    iOption = (currentIndex == 0) ? 0 : 1;
                }

                // Arrow code 1 on the top button steps back, and arrow code 3 on button iOptB
                // steps forward; each event reports the button and the arrow code.
                if ((iOptT != -1) &&
                        (buttons[0].arrowAt(x, y) == 1)) {
                    focusPrevious();

                    menuListener.menuEvent(1, menuId, 0, 1);
                    needsRedraw = true;
                }

                if ((iOptB != -1) &&
                        (buttons[iOptB].arrowAt(x, y) == 3)) {
                    focusNext();

                    menuListener.menuEvent(1, menuId, iOptB, 3);
                    needsRedraw = true;
                }

                if (iOption != -1) {
                    // The option shown on the focused button, taken from getActiveIndex.
                    int i = getActiveIndex();

                    if (options[i].type == Menu2.BUTTON_PAIR) {
                        System.out.println(
                            "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");

                        // Pair halves report 11 and 22. A bordered pair stores the touched half as
                        // its choice (0 or 1), and the event is sent either way.
                        if (buttons[iOption].partAt(x, y) == 11) {
                            if (options[i].bordered) {
                                options[i].index = 0;
                            }

                            menuListener.menuEvent(1, menuId,
                                iOption, 11);
                            needsRedraw = true;
                        } else if (buttons[iOption].partAt(x, y) == 22) {
                            if (options[i].bordered) {
                                options[i].index = 1;
                            }

                            menuListener.menuEvent(1, menuId,
                                iOption, 22);
                            needsRedraw = true;
                        }
                    } else if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                        System.out.println(
                            "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1");

                        if (buttons[iOption].arrowAt(x, y) == 5) {
                            if (options[currentIndex].bordered) {
                                decreaseOption();
                            }

                            menuListener.menuEvent(1, menuId,
                                iOption, 5);
                            needsRedraw = true;
                        } else if (buttons[iOption].arrowAt(x, y) == 25) {
                            if (options[currentIndex].bordered) {
                                increaseOption();
                            }

                            menuListener.menuEvent(1, menuId,
                                iOption, 25);
                            needsRedraw = true;
                        }
                    } else if (buttons[iOption].partAt(x, y) == 33) {
                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa2");

                        menuListener.menuEvent(1, menuId, iOption, 33);
                    }
                }
            }

            // Soft keys are still tested after any option event in this branch.
            if (softKeys != null) {
                System.out.println("......pointer release  on soft key 111");

                for (int iSoftKey = 0; iSoftKey < softKeys.length; iSoftKey++) {
                    if ((softKeys[iSoftKey] != null) &&
                            (buttons[3 + iSoftKey].partAt(x, y) == 33)) {
                        System.out.println(
                            "......pointer release  on soft key 13333");
                        softKeyPressed = true;
                        menuListener.menuEvent(1, menuId,
                            iSoftKey, 33);

                        return;
                    }
                }
            }
        }
    }

    /**
     * Repeats the press handling for each drag point, so sliding across buttons moves focus and
     * reports every new selected to GameCanvas.
     */
    public static void onPointerDragged(int x, int y) {
        if (hidden) {
            return;
        }

        updateHover(x, y, true);

        if (menuType == Menu2.TWO_BUTTONS) {
            if (buttons[0].partAt(x, y) == 33) {
                focusPrevious();
                needsRedraw = true;
            }

            if (buttons[1].partAt(x, y) == 33) {
                focusNext();
                needsRedraw = true;
            }
        } else if (menuType == Menu2.THREE_BUTTONS) {
            System.out.println(" dragged on1 three item menu");

            int oldFocus = focus;

            if (buttons[0].partAt(x, y) == 33) {
                System.out.println(" dragged 2on three item menu");
                focus = 0;
                selected += (focus - oldFocus);
            } else if (buttons[1].partAt(x, y) == 33) {
                System.out.println(" dragged3 on three item menu");
                focus = 1;
                selected += (focus - oldFocus);
            } else if (buttons[2].partAt(x, y) == 33) {
                System.out.println(" dragged4 on three item menu");
                focus = 2;
                selected += (focus - oldFocus);
            }

            GameCanvas.selectMenuIndex(selected);
            needsRedraw = true;
        }
    }

    /**
     * Maps keys to focus and choice changes without sending any menu event. Pair options take
     * their choice straight from the key, while list options step through their choices. Codes -7,
     * -6, -5 and 53 are consumed without effect.
     */
    public static void onKeyPressed(int keyCode) {
        int representativeIndex = getActiveIndex();

        if (hidden || (options == null)) {
            return;
        }

        clearHover(false);

        // raw key codes: negative values are device soft/direction keys, positive ones digit keys
        switch (keyCode) {
        case -7:
            return;

        case -6:
            return;

        case -5:
        case 53:
            return;

        case -4:
        case 54:
            // A pair on the focused button takes sub-option 1; otherwise a list at currentIndex
            // steps forward.
            if (options[representativeIndex].type == Menu2.BUTTON_PAIR) {
                options[representativeIndex].index = 1;
                needsRedraw = true;

                return;
            }

            if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                increaseOption();
                needsRedraw = true;
            }

            break;

        case -3:
        case 52:
            // A pair on the focused button takes sub-option 0; otherwise a list at currentIndex
            // steps back.
            if (options[representativeIndex].type == Menu2.BUTTON_PAIR) {
                options[representativeIndex].index = 0;
                needsRedraw = true;

                return;
            }

            if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                decreaseOption();
                needsRedraw = true;

                return;
            }

            break;

        case -2:
        case 56:
            focusNext();
            needsRedraw = true;

            return;

        case -1:
        case 50:
            focusPrevious();
            needsRedraw = true;

            return;

        default:
            break;
        }
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * While hidden, paint and the pointer and key handlers do nothing.
     */
    public static void setHidden(boolean h) {
        hidden = h;
    }

    public static boolean isHidden() {
        return hidden;
    }

    /**
     * Returns the option shown on the focused button: focus 0 gives leftIndex, focus 2 gives
     * rightIndex, and any other value gives currentIndex.
     */
    private static int getActiveIndex() {
        int representativeIndex = currentIndex;

        if ((focus == 0)) {
            representativeIndex = leftIndex;
        } else if (focus == 2) {
            representativeIndex = rightIndex;
        }

        return representativeIndex;
    }

    /**
     * In one- and three-button menus, moves selected forward, stopping at the last position, and
     * lets focus follow it as far as the bottom button. Example: selected 2 with focus 2 becomes
     * selected 3 with focus 2, so the window start (selected - focus) moves from 0 to 1 and the
     * list scrolls. In a two-button menu it makes option 1 current.
     */
    private static void focusNext() {
        if ((menuType == Menu2.ONE_BUTTON) ||
                (menuType == Menu2.THREE_BUTTONS)) {
            selected = ((selected + 1) > (order.length - 1)) ? selected
                                                             : (selected + 1);
            focus = selected;

            if (selected > 2) {
                focus = 2;
            }
        } else if (menuType == Menu2.TWO_BUTTONS) {
            currentIndex = 1;
            leftIndex = 0;
        }
    }

    /**
     * Moves focus and selected back by one each, with both floored at 0. While focus is above 0
     * the window stays put; when focus is already 0 only selected drops, so the window scrolls up,
     * for example from selected 3, focus 0 to selected 2, focus 0. In a two-button menu it makes
     * option 0 current.
     */
    private static void focusPrevious() {
        if ((menuType == Menu2.ONE_BUTTON) ||
                (menuType == Menu2.THREE_BUTTONS)) {
            focus = (--focus < 0) ? 0 : focus;
            selected = ((selected - 1) < 0) ? 0 : (selected - 1);
        } else if (menuType == Menu2.TWO_BUTTONS) {
            currentIndex = 0;
            leftIndex = 1;
        }
    }

    /**
     * Advances the current option's choice: one- and three-button menus call next(), while in a
     * two-button menu a pair jumps to sub-option 1 and a list calls next().
     */
    private static void increaseOption() {
        if ((menuType == Menu2.ONE_BUTTON) ||
                (menuType == Menu2.THREE_BUTTONS)) {
            options[currentIndex].next();
        } else if (menuType == Menu2.TWO_BUTTONS) {
            if (options[currentIndex].type == Menu2.BUTTON_PAIR) {
                options[currentIndex].index = 1;
            } else if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                options[currentIndex].next();
            }
        }
    }

    /**
     * Moves the current option's choice back: one- and three-button menus call previous(), while
     * in a two-button menu a pair jumps to sub-option 0 and a list calls previous().
     */
    private static void decreaseOption() {
        if ((menuType == Menu2.ONE_BUTTON) ||
                (menuType == Menu2.THREE_BUTTONS)) {
            options[currentIndex].previous();
        } else if (menuType == Menu2.TWO_BUTTONS) {
            if (options[currentIndex].type == Menu2.BUTTON_PAIR) {
                options[currentIndex].index = 0;
            } else if (options[currentIndex].type == Menu2.BUTTON_LIST) {
                options[currentIndex].previous();
            }
        }
    }

    /**
     * Presses at most one button under the point and releases every other one. Soft keys are
     * probed first with pressAt(..., true). Option buttons are probed only when no soft key
     * matched, using handleTouch for buttons that show an icon and pressAt otherwise. Without
     * options it returns after the soft key probe, so nothing is released in that case.
     */
    private static void updateHover(int x, int y, boolean t) {
        int currentHover = -1;

        if (softKeys != null) {
            for (int iSoftKey = 0; iSoftKey < softKeys.length; iSoftKey++) {
                if ((softKeys[iSoftKey] != null) &&
                        (buttons[3 + iSoftKey].pressAt(x, y, true) != 0)) {
                    currentHover = 3 + iSoftKey;

                    break;
                }
            }
        }

        if ((options == null) || (order == null)) {
            return;
        }

        if (currentHover == -1) {
            for (int iOption = 0; iOption < buttonCount; iOption++) {
                if (buttons[iOption].getIconType() != 0) {
                    if (buttons[iOption].handleTouch(x, y, false) != 0) {
                        currentHover = iOption;

                        break;
                    }
                } else {
                    if (buttons[iOption].pressAt(x, y, false) != 0) {
                        currentHover = iOption;

                        break;
                    }
                }
            }
        }

        if (currentHover != -1) {
            for (int iButton = 0; iButton < buttons.length; iButton++) {
                if (iButton != currentHover) {
                    buttons[iButton].release(false);
                }
            }
        } else {
            for (int iButton = 0; iButton < buttons.length; iButton++) {
                buttons[iButton].release(false);
            }
        }
    }

    /**
     * Releases all six buttons, soft keys included.
     */
    private static void clearHover(boolean hover) {
        for (int iButton = 0; iButton < buttons.length; iButton++) {
            buttons[iButton].release(false);
        }
    }

    /**
     * Drops an option from the display order without touching options, so option indices keep
     * their meaning. Only one- and three-button menus are affected, and only while more than one
     * (or, for three buttons, more than three) entries remain, so a three-button menu always keeps
     * three entries to fill its buttons. Afterwards the selection and focus return to position 0
     * and the neighbours are recomputed with wrap-around.
     */
    public static void removeOption(int optionIndex, boolean redrawLate) {
        if ((menuType == Menu2.NO_BUTTONS) ||
                (menuType == Menu2.TWO_BUTTONS) ||
                (optionIndex < 0) || (optionIndex >= options.length)) {
            return;
        }

        if ((menuType == Menu2.ONE_BUTTON) && (order.length > 1) ||
                (menuType == Menu2.THREE_BUTTONS) && (order.length > 3)) {
            int iPos = 0;

            while ((iPos < order.length) && (order[iPos] != optionIndex)) {
                iPos++;
            }

            // True whenever optionIndex was found in order; an index that was already removed
            // leaves order unchanged.
            if (((iPos == 0) && (order[iPos] == optionIndex)) ||
                    ((iPos > 0) && (iPos < order.length))) {
                int[] newOrder = new int[order.length - 1];
                int iDst = 0;
                int iSrc = 0;

                while (iDst < newOrder.length) {
                    if (iSrc == iPos) {
                        iSrc++;
                    }

                    // This copies every entry except position iPos. For example, order {0, 1, 2, 3}
                    // without option 1 becomes {0, 2, 3}.
                    newOrder[iDst++] = order[iSrc++];
                }

                order = newOrder;
            }
        }

        // The selection and focus return to position 0 even when nothing was removed.
        selected = 0;
        focus = 0;
        leftIndex = order[(selected - 1) < 0 ? (order.length - 1)
                                             : ((selected - 1) % order.length)];
        currentIndex = order[selected];
        // With selected 0 the left neighbour wraps to the last entry, and with a single entry the
        // right neighbour is order[0] too.
        rightIndex = order[((selected + 1) > (order.length - 1)) ? 0
                                                                 : ((selected +
        1) % order.length)];
    }

    /**
     * Returns the current type constant, or a new Integer -1 when no menu is set; being a fresh
     * object, that -1 never matches a Menu2 constant by ==.
     */
    public static Integer getMenuType() {
        if (menuType != null) {
            return menuType;
        } else {
            return new Integer(-1);
        }
    }
}
