import javax.microedition.lcdui.Graphics;

public final class BoardScreen {

    public static boolean drawBoard(Graphics g, Element[] e, Element item, int group, int entry, int fontIndex, int x, int y, int maxX, int maxY, int clip, int mode)
    {
        // The scroll state is reset only when the group or entry changes, so redrawing the same
        // text on later frames keeps its scroll position.
        if (group != GameState.cachedGroup || entry != GameState.cachedEntry)
        {
            GameState.scrollY = 0;
            GameState.scrollLine = 0;
            GameState.cachedGroup = group;
            GameState.cachedEntry = entry;
            // Only the font index and style seen on the first call are cached; a later call for
            // the same text with a different fontIndex does not update them.
            GameState.cachedFontIndex = (byte)fontIndex;
            GameState.cachedStyle = e[fontIndex].style;
            GameState.scrollTimer = 0;
            GameState.scrollState = 0;
        }
        // The text length is measured from the start offset, so textStart must run first.
        int i = GameState.textStart(group, entry);
        int j = GameState.textLength(group, entry, i);
        return GameState.drawText(g, e, item, GameState.textTable[group], i, j, x, y, maxX, maxY, clip, mode);
    }

    private static void fixSpriteTargets(Sprite[][][] spriteArray)
    {
        for (int i = 0; i < spriteArray.length; i++)
        {
            if (spriteArray[i] == null)
                continue;

            for (int j = 0; j < spriteArray[i].length; j++)
            {
                if (spriteArray[i][j] == null)
                    continue;

                for (int k = 0; k < spriteArray[i][j].length; k++)
                {
                    Sprite sp = spriteArray[i][j][k];

                    // Only sprites in the current level and area are rewritten; stored ids
                    // elsewhere are left as they are.
                    if (i == GameState.currentLevel && j == GameState.currentArea)
                    {
                        // data[1] holds a target uid before this pass and an index into
                        // targetSprites afterwards. A negative value means no target and is left
                        // as is.
                        int oldTarget = sp.data[1];

                        if (oldTarget >= 0)
                        {
                            boolean foundTarget = false;
                            int newTarget = -1;

                            if (i == GameState.currentLevel && j == GameState.currentArea)
                            {
                                // translate the stored id into the index of the matching target
                                for (int s = 0; s < GameState.targetSprites[i][j].length && !foundTarget; s++)
                                {
                                    if (GameState.targetSprites[i][j][s].uid == oldTarget)
                                    {
                                        newTarget = s;
                                        foundTarget = true;
                                    }
                                }
                            }

                            // If no target has a matching uid, the slot becomes -1, the same value
                            // as no target.
                            spriteArray[i][j][k].data[1] = newTarget;
                        }
                    }
                }
            }
        }
    }

    public static int countMatchingUnits(int userID, int targetID)
    {
        // Slot 17 of unitData is compared as the team, so only members on the same team as userID
        // are counted.
        short teamID = GameState.unitData[userID][17];
        int totalCount = 0;

        // A targetID past the end of groupMembers gives a count of 0, not an exception.
        if (targetID < GameState.groupMembers.length)
        {
            for (int i = 0; i < GameState.groupMembers[targetID].length; i++)
            {
                // -1 marks an empty member slot. The counts are summed from groupCounts at the
                // same index, so the two arrays must stay parallel.
                if (GameState.groupMembers[targetID][i] != -1 && teamID == GameState.unitData[GameState.groupMembers[targetID][i]][17])
                    totalCount += GameState.groupCounts[targetID][i];
            }
        }

        return totalCount;
    }

    public static boolean checkTile(int p, boolean sprite1, boolean sprite2)
    {
        return GameState.checkTileAt(p, sprite1, sprite2, -1);
    }

    public static void drawCell(Graphics g, int x, int y, int w, int h, int p, boolean sprite1, boolean sprite2, boolean sprite3, boolean sprite4)
    {
        GameState.drawCellAt(g, x, y, w, h, p, sprite1, sprite2, sprite3, sprite4, -1);
    }

    public static void clearSpriteTiles(Sprite s)
    {
        if (GameState.tileOwners == null)
        {
            return;
        }

        int x = GameState.toTile(s.position.getX());
        int y = GameState.toTile(s.position.getY());
        int w = 1;
        int h = 1;

        // Types below 9 always clear a single tile. Type 16 stores its size in pixels in data[5]
        // and data[6], which toTile converts. Other types from 10 up store their width and height
        // in tiles in data[2] and data[3], and type 9 keeps 1x1.
        if (s.type >= 9)
        {
            switch (s.type)
            {
                case 9:
                {
                    break;
                }

                case 16:
                {
                    w = GameState.toTile(s.data[5]);
                    h = GameState.toTile(s.data[6]);

                    break;
                }

                default:
                {
                    w = s.data[2];
                    h = s.data[3];
                    break;
                }
            }
        }
        else
        {
            // A blocking type-3 sprite clears its tile only if it still owns that tile, so it does
            // not wipe a tile now held by another sprite.
            if (s.type == 3 && !Sprite.isPassable(s))
            {
                if (GameState.spriteAtTile(x, y) != s)
                    return;
            }
        }

        for (int i = x; i < x + w; i++)
        {
            for (int j = y; j < y + h; j++)
            {
                // Tiles outside the grid are skipped, so a sprite partly off the map clears only
                // the part inside it. Only the low 16 bits are cleared and the high bits are kept.
                if (i >= 0 && i < GameState.tileOwners.length && j >= 0 && j < GameState.tileOwners[i].length)
                    GameState.tileOwners[i][j] &= ~0xFFFF;
            }
        }
    }

    public static boolean tryPlaceSprite(int p, int sprite1, int sprite2, int sprite3, int[] sprite4, boolean sprite5, int sprite6)
    {
        return GameState.tryPlaceAt(p, sprite1, sprite2, sprite3, sprite4, sprite5, sprite6, 0, 0, 0, null);
    }

    private static void updateSpriteGroup(Sprite[] s, int length, int p, boolean b)
    {
        for (int i = 0; i < length; i++)
            GameState.updateSpriteFlag(s[i], p, b);
    }

    public static void setTileFlag(int x, int y, int flag)
    {
        // Coordinates outside the grid are ignored without an error.
        if (GameState.tileFlags == null ||
            x >= GameState.tileFlags.length ||
            x < 0 ||
            y >= GameState.tileFlags[x].length ||
            y < 0)
        {
            return;
        }

        // Flags 64 and 1 are meant not to be set together unless the tile carries flag 4: flag 64
        // is refused on a tile with flag 1 but not 4, and flag 1 on a tile with 64 but not 4.
        if ((flag != 64 || (GameState.tileFlags[x][y] & 0x05) != 1) &&
            (flag != 1 || (GameState.tileFlags[x][y] & 0x44) != 64))
        {
            GameState.tileFlags[x][y] |= flag;
        }
    }

    public static boolean isModeActive()
    {
        return GameState.checkMode(false);
    }

    public static void beginSequence(Element[] elements, int elementIndex, int group, int entry, Element element, Element item, int speaker)
    {
        GameState.sequenceHeaderDrawn = false;
        GameState.sequenceElements = elements;
        GameState.sequenceElementIndex = elementIndex;
        GameState.sequenceGroup = group;
        GameState.sequenceEntry = entry;
        GameState.sequenceElement = element;
        GameState.sequencePage = 0;
        GameState.sequenceItem = item;
        GameState.sequenceSpeaker = speaker;
        GameState.sequenceSpeed = 2;

        GameState.sequencePageShown = false;
        GameState.sequenceFirstFrame = true;
        GameState.sequenceTicks = 0;
        GameState.sequenceState = 1;
        GameState.sequenceFlags = 0;

        // Speaker style 1 halves the speed from 2 to 1, and style 2 doubles it to 4. Style 3 sets
        // flag 0x10 and makes sure a timer exists, reusing one that is already there.
        if (GameState.sequenceSpeaker != -1)
        {
            switch (GameState.speakerTable[GameState.sequenceSpeaker][2])
            {
                case 1:
                {
                    GameState.sequenceSpeed >>= 1;
                    break;
                }

                case 2:
                {
                    GameState.sequenceSpeed <<= 1;
                    break;
                }

                case 3:
                {
                    GameState.sequenceFlags |= 0x10;

                    if (GameState.sequenceTimer == -1)
                    {
                        GameState.sequenceTimer = GameState.createTimer();
                    }

                    break;
                }
            }
        }

        // The measured text height is clamped to 41 to 52 pixels, so the box never grows or
        // shrinks past those limits.
        GameState.sequenceHeight = GameState.measureText(elements, element, group, entry, elementIndex, 228, 320, 0);

        if (GameState.sequenceHeight > 52)
        {
            GameState.sequenceHeight = 52;
        }
        else if (GameState.sequenceHeight < 41)
        {
            GameState.sequenceHeight = 41;
        }

        // The widget sits 3 px above the bottom of a 240x320 screen, measured by the height of
        // frame 2 of UI element 4.
        int textHeight = 3 + GameState.frameHeight(GameState.spriteFrame(GameState.uiElements[4], 2, 0));

        GameState.widgets[1].setAnchor(2);
        GameState.widgets[1].setPosition(240, 320 - textHeight);
        elements[elementIndex].style = 4;

        GameState.updateInput();
    }

    public static boolean advanceSequence()
    {
        boolean sequenceFinished = false;

        // Input is read before the state is checked, so keysPressed reflects the current frame.
        GameState.updateInput();

        switch (GameState.sequenceState)
        {
            case 1:
            {
                if (GameState.sequenceScripted)
                {
                    if (!Sprite.isBusy(GameState.actors[GameState.currentLevel][GameState.currentArea][GameState.actorIndex]))
                    {
                        sequenceFinished = true;
                    }
                }
                else
                {
                    // While a delay is running, keys are ignored; the sequence ends by itself when
                    // the delay runs out.
                    if (GameState.sequenceDelay > 0)
                    {
                        GameState.sequenceDelay -= (int) GameState.frameTime;

                        if (GameState.sequenceDelay <= 0)
                        {
                            GameState.sequenceState = 2;
                        }
                    }
                    else if ((GameState.keysPressed & 0x4020) != 0)
                    {
                        // The first key press on a page marks it as shown, and the next one turns
                        // the page, or ends the sequence on the last page.
                        if (GameState.sequencePageShown)
                        {
                            GameState.sequenceTicks = 0;

                            if (!GameState.sequenceLastPage)
                            {
                                GameState.sequencePage++;
                                GameState.sequencePageShown = false;
                            }
                            else
                            {
                                GameState.sequenceState = 2;
                                GameState.sequencePage = 0;
                                GameState.sequencePageShown = false;
                                GameState.sequenceFirstFrame = true;
                            }
                        }
                        else
                        {
                            GameState.sequencePageShown = true;
                            GameState.resetTimer(GameState.sequenceTimer);
                        }
                    }
                }

                GameState.widgets[1].update();
                GameState.sequenceTicks++;

                break;
            }

            case 2:
            {
                sequenceFinished = true;
                // The callback is cleared before finishSequence runs, so it is not kept after the
                // sequence ends.
                GameState.sequenceCallback = null;
                break;
            }
        }

        if (sequenceFinished)
        {
            // A scripted sequence ends when its actor is no longer busy, and it skips
            // finishSequence.
            if (!GameState.sequenceScripted)
            {
                GameState.finishSequence(0);
            }

            GameState.sequenceScripted = false;
        }

        return sequenceFinished;
    }

    public static void drawSequence(Graphics g)
    {
        if (GameState.sequenceElements == null)
        {
            return;
        }

        int textHeight = 1 + GameState.frameHeight(GameState.spriteFrame(GameState.uiElements[4], 2, 0));
        // The box height is the text height plus 12 plus 5 px of padding, and 41 to 52 becomes 58
        // to 69. The 21 px name bar sits just above the box.
        int boxHeight = GameState.sequenceHeight + 12 + 5;
        int boxTop = 320 - boxHeight - textHeight;
        int top = boxTop + 6 + 3;
        int nameBarTop = boxTop - 21;

        g.setColor(0);
        g.fillRect(0, boxTop, 240, boxHeight);
        g.setColor(0);
        g.fillRect(0, 320 - textHeight, 240, textHeight);

        boolean hasSpeakerName = GameState.hasSpeakerName();

        g.setColor(6560177);
        g.fillRect(0, nameBarTop, 240, 21);

        int group = -1;
        int entry = -1;

        // When a speaker name exists, the header text uses the sequence's own group and entry.
        // Otherwise it uses group 9 and the speaker's entry.
        if (hasSpeakerName)
        {
            group = GameState.sequenceGroup;
            entry = GameState.sequenceEntry;
        }
        else if (GameState.sequenceSpeaker >= 0)
        {
            group = 9;
            entry = GameState.speakerTable[GameState.sequenceSpeaker][1];
        }

        if (group >= 0 && entry >= 0)
        {
            int portraitWidth = 0;

            if (GameState.sequenceSpeaker >= 0)
            {
                // The header text is shifted right by the width of the speaker's portrait frame,
                // when that frame exists.
                int portraitFrame = GameState.speakerTable[GameState.sequenceSpeaker][0];

                if (GameState.sequenceItem != null && GameState.sequenceItem.frameCount(portraitFrame) > 0)
                {
                    int[] bounds = GameState.getFrameBounds(GameState.sequenceItem, portraitFrame);
                    portraitWidth = bounds[2] - bounds[0];
                }
            }

            GameState.sequenceElements[GameState.sequenceElementIndex].setPalette(0);
            GameState.sequenceElements[0].setPalette(0);
            GameState.sequenceElements[0].style = 4;

            GameState.setFontMode(8);

            drawBoard(g, GameState.sequenceElements, GameState.sequenceElement, group, entry, 0, 6 + portraitWidth, nameBarTop, 234, 21, 0, 4);

            GameState.sequenceHeaderDrawn = true;

            GameState.setFontMode(0);
        }

        int[] widgetBounds = GameState.widgets[1].getBounds();
        // The body text loses the widget's width, so the text does not run under the widget.
        int widgetWidth = widgetBounds[2] - widgetBounds[0];

        GameState.sequenceElements[GameState.sequenceElementIndex].style = 4;

        if (GameState.sequenceState == 1)
        {
            if (GameState.sequenceFirstFrame)
            {
                GameState.sequenceFirstFrame = false;
            }

            // bit 0: last page reached, bit 1: page shown
            int pageFlags = 2 | (drawBoard(g, GameState.sequenceElements, GameState.sequenceElement, GameState.sequenceGroup, GameState.sequenceEntry, GameState.sequenceElementIndex, 6, top, 228 - widgetWidth, GameState.sequenceHeight, GameState.sequencePage, 4) ? 1 : 0);

            // The result bit 1 is always set here, so a page counts as shown as soon as it is
            // drawn; bit 0 comes from drawBoard's return value.
            GameState.sequenceLastPage = (pageFlags & 1) != 0;
            GameState.sequencePageShown = (pageFlags & 2) != 0;

            // The widget is hidden for scripted or delayed sequences, since those take no key
            // press to advance.
            if (!GameState.sequenceScripted && GameState.sequenceDelay <= 0)
            {
                GameState.widgets[1].paint(g);
            }
        }
    }

    public static void updateOverlays()
    {
        boolean isPlayerTurn = GameState.gameMode == 6
                && GameState.subMode == 0;

        boolean aimOnTarget = false;

        if (isPlayerTurn)
        {
            if (GameState.aimActive)
            {
                GameState.widgets[6].update();
            }

            if (Sprite.cursorState == 100)
            {
                GameState.widgets[10].update();
            }

            // aimActive is cleared outside the player's turn, because aimOnTarget stays false
            // there.
            aimOnTarget = Sprite.canAim(GameState.player);
        }

        GameState.aimActive = aimOnTarget;

        if (GameState.blinkEnabled)
        {
            if (GameState.blinkTimer == -1)
            {
                GameState.blinkTimer = GameState.createTimer();
            }

            // The blink flag flips once every 200 ms. When blinking is off, the flag stays on and
            // the timer is freed.
            if (GameState.timerElapsed(GameState.blinkTimer, 200))
            {
                GameState.blinkOn = !GameState.blinkOn;
            }
        }
        else
        {
            GameState.blinkOn = true;

            if (GameState.blinkTimer != -1)
            {
                GameState.freeTimer(GameState.blinkTimer);
                GameState.blinkTimer = -1;
            }
        }

        if (GameState.equipped[1] != -1)
        {
            int property = GameState.itemProperty(GameState.equipped[1], 21);

            // The item blinks when it has run out, or when it has property 6 and nothing is
            // equipped in slot 4.
            if (GameState.inventory[GameState.playerIndex][GameState.equipped[1]] != 0 && (property != 6 || GameState.equipped[4] > 0))
            {
                GameState.itemBlinkOn = true;

                if (GameState.itemBlinkTimer != -1)
                {
                    GameState.freeTimer(GameState.itemBlinkTimer);
                    GameState.itemBlinkTimer = -1;
                }
            }
            else
            {
                if (GameState.itemBlinkTimer == -1)
                {
                    GameState.itemBlinkTimer = GameState.createTimer();
                }

                if (GameState.timerElapsed(GameState.itemBlinkTimer, 200))
                {
                    GameState.itemBlinkOn = !GameState.itemBlinkOn;
                }
            }
        }
    }

    public static boolean updateTimers()
    {
        if (GameState.transition[0] != 0)
        {
            int timeDelta = GameState.elapsedMillis();

            switch (GameState.transition[0])
            {
                case 1:
                {
                    // Position is in 16.16 fixed point: 2457600 is 37.5 px/s shifted by 16. For a
                    // 40 ms step, the value rises by 98304, which is 1.5 px.
                    GameState.transition[2] += (int) ((2457600L * timeDelta) / 1000);

                    if (GameState.transition[2] >= 0)
                    {
                        GameState.transition[2] = 0;
                        // Phase 2 holds for 1000 ms on a new timer, and an older timer is freed
                        // first so it does not leak.
                        GameState.transition[0] = 2;

                        if (GameState.transition[3] >= 0)
                        {
                            GameState.freeTimer(GameState.transition[3]);
                        }

                        GameState.transition[3] = GameState.createTimer();
                    }

                    break;
                }

                case 2:
                {
                    if (GameState.timerStopped(GameState.transition[3]))
                    {
                        GameState.startTimer(GameState.transition[3]);
                    }

                    if (GameState.timerElapsed(GameState.transition[3], 1000))
                    {
                        if (GameState.transition[3] >= 0)
                        {
                            GameState.freeTimer(GameState.transition[3]);
                            GameState.transition[3] = -1;
                        }

                        GameState.transition[0] = 3;
                    }

                    break;
                }

                case 3:
                {
                    GameState.transition[2] -= (int) ((2457600L * timeDelta) / 1000);

                    // The slide-out ends at -transition[1] shifted left by 14. That is a quarter
                    // of the fixed-point scale above, since a whole pixel would take a shift of
                    // 16.
                    int limit = (0 - GameState.transition[1]) << 14;

                    if (GameState.transition[2] <= limit)
                    {
                        GameState.transition[2] = limit;
                        GameState.transition[0] = 0;
                    }

                    break;
                }
            }
        }

        // Returns true while any phase is still running.
        return (GameState.transition[0] != 0);
    }

    public static void drawStatusIcons(Graphics g, int x, int y)
    {
        Element e = GameState.uiElements[7];
        byte result[];
        int statusX;
        int statusY;

        GameState.setFontMode(8);
        GameState.fonts[0].setPalette(0);

        switch (GameState.statusInfo[2])
        {
            default:
            {
                break;
            }

            case 17:
            case 10:
            case 11:
            case 12:
            {
                result = e.getFrameRect(GameState.statusInfo[2], GameState.partIndex(1));
                // The frame rectangle bytes are read as unsigned 0 to 255.
                statusX = x + (result[0] & 0xFF);
                statusY = y + (result[1] & 0xFF);

                short type = GameState.unitData[GameState.statusInfo[1]][5];

                drawBoard(g, GameState.fonts, null, 13, type, 0, statusX, statusY, result[2] & 0xFF, result[3] & 0xFF, 0, 6);

                result = e.getFrameRect(GameState.statusInfo[2], GameState.partIndex(2));
                statusX = x + (result[0] & 0xFF);
                statusY = y + (result[1] & 0xFF);

                int res;

                switch (GameState.statusInfo[2])
                {
                    default:
                    {
                        short unit_id = GameState.unitData[GameState.statusInfo[1]][0];

                        if (!(unit_id == 4 || unit_id == 6))
                        {
                            res = 49;
                        }
                        else
                        {
                            res = 74;
                        }

                        break;
                    }

                    case 10:
                    {
                        res = 9;
                        break;
                    }
                }

                GameLoop.drawTextBlock(g, GameState.fonts, null, 13, res, 0, statusX, statusY, 20);

                break;
            }
        }

        GameState.setFontMode(0);
    }

    private static void moveSpritesAt(int level, int area, boolean detach)
    {
        for (int i = 0; i < GameState.npcs.length; i++)
        {
            if (GameState.npcs[i] == null)
                continue;

            for (int j = 0; j < GameState.npcs[i].length; j++)
            {
                if (GameState.npcs[i][j] == null)
                    continue;

                for (int k = 0; k < GameState.npcs[i][j].length; k++)
                {
                    Sprite sp = GameState.npcs[i][j][k];

                    if (sp != null && sp.type == 1 && Sprite.isActive(sp))
                    {
                        int stateIndex = Sprite.stateIndex(sp);

                        // Only sprites whose stored level and area match the arguments are
                        // touched.
                        if (sp.data[23] != level || sp.data[24] != area)
                            continue;

                        if (((sp.data[stateIndex + 14] & 0x40) != 0) ||
                             Sprite.getLeader(sp) == GameState.player && ((Sprite.getMode(sp) == 2 || Sprite.getMode(sp) == 4) && (sp.data[stateIndex + 14] & 0x02) != 0))
                        {
                            // When attaching, the sprite's location is set to the player's
                            // location and flag 0x40 marks it as following. When detaching, only
                            // sprites with 0x40 set are released.
                            if (!detach)
                            {
                                sp.data[stateIndex + 14] &= ~0x04;
                                sp.data[23] = GameState.player.data[26];
                                sp.data[24] = GameState.player.data[27];
                                sp.data[stateIndex + 14] |= 0x40;
                                Sprite.setAnimation(sp, 0);
                            }
                            else if ((sp.data[stateIndex + 14] & 0x40) != 0)
                            {
                                GameState.detach(sp);
                                sp.data[stateIndex + 14] &= ~0x40;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void setSpriteTarget(int memberId, int levelIndex, int areaIndex, int actorIndex, int x, int y, int moveKind)
    {
        boolean finishLevel = GameState.gameMode == 2;
        boolean changeLevel = finishLevel && GameState.transitionMode == 1;
        // Nothing is moved while a level change is in progress, or for a map change outside mode
        // 2.
        boolean changeMap = moveKind == 1 && !finishLevel;

        if (changeLevel || changeMap)
            return;

        int i = -1;

        if (memberId != -1)
        {
            for (int j = 0; j < GameState.party.length; j++)
            {
                if (memberId == GameState.party[j].data[4])
                {
                    i = j;
                    break;
                }
            }
        }
        else
        {
            i = GameState.playerIndex;
        }

        // If no party member has the given id, nothing happens.
        if (i < 0 || i >= GameState.party.length)
        {
            return;
        }

        GameState.party[i].data[26] = levelIndex;
        GameState.party[i].data[27] = areaIndex;

        if (actorIndex != -1)
        {
            GameState.moveSpriteTo(GameState.party[i], GameState.actors[levelIndex][areaIndex][actorIndex]);
        }
        else
        {
            // The tile claim must be released at the old position before the move and taken again
            // after it, but only when that area is loaded.
            if (GameState.currentLevel == levelIndex && GameState.currentArea == areaIndex)
            {
                GameState.updateSpriteFlag(GameState.party[i], 1, true);
                clearSpriteTiles(GameState.party[i]);
            }

            GameState.party[i].position.setPosition(x, y);

            if (GameState.currentLevel == levelIndex && GameState.currentArea == areaIndex)
            {
                GameState.bindSprite(GameState.party[i], 1, i);
                GameState.updateSpriteFlag(GameState.party[i], 0, true);
            }
        }

        // When the player moves to another area, that area is loaded and the animation reset is
        // skipped.
        if (GameState.party[i] == GameState.player && (GameState.currentLevel != levelIndex || GameState.currentArea != areaIndex))
        {
            GameState.loadArea(levelIndex, areaIndex);
            return;
        }

        Sprite.setAnimation(GameState.party[i], 0);
    }

    private static void selectSprite(int spriteID, boolean useFirstAsTarget)
    {
        if (useFirstAsTarget)
        {
            GameState.player = GameState.party[0];
            GameState.playerIndex = 0;
        }

        int previousIndex = GameState.playerIndex;

        for (int i = 0; i < GameState.party.length; i++)
        {
            if (spriteID == GameState.party[i].data[4])
            {
                GameState.player = GameState.party[i];
                GameState.playerIndex = i;
                break;
            }
        }

        // The slot is cleared before the value is read, so -2 means the slot is stored as -1, or
        // as the value loadInventory leaves there.
        GameState.equipped[1] = -1;

        if (GameState.player.data[28] == -2)
        {
            if (GameState.inventory == null)
            {
                GameState.loadInventory();
            }

            GameState.player.data[28] = GameState.equipped[1];
        }
        else
        {
            GameState.equipItem(GameState.player.data[28]);
        }

        if (!useFirstAsTarget)
        {
            // The previous player is stopped only if it stands in the loaded area.
            if (GameState.party[previousIndex].data[26] == GameState.currentLevel && GameState.party[previousIndex].data[27] == GameState.currentArea)
            {
                Sprite.stopSprite(GameState.party[previousIndex]);
            }

            int newLevel = GameState.player.data[26];
            int newMap = GameState.player.data[27];

            if (GameState.currentLevel != newLevel || GameState.currentArea != newMap)
            {
                GameState.loadArea(newLevel, newMap);
                GameState.areaCache = null;
                return;
            }

            GameState.focusOn(GameState.player, 1000);
        }
    }

    public static void refreshBoardState()
    {
        for (int i = 0; i < GameState.areas.length; i++)
        {
            if (GameState.areas[i] == null)
            {
                continue;
            }

            for (int j = 0; j < GameState.areas[i].length; j++)
            {
                if (i == GameState.currentLevel && j == GameState.currentArea)
                {
                    remapSprites(GameState.scenery[i][j], GameState.remapTables, i);
                    remapSprites(GameState.npcs[i][j], GameState.remapTables, i);
                    remapSprites(GameState.actors[i][j], GameState.remapTables, i);
                    remapSprites(GameState.items[i][j], GameState.remapTables, i);
                    remapSprites(GameState.triggers[i][j], GameState.remapTables, i);
                    remapSprites(GameState.effects[i][j], GameState.remapTables, i);

                    GameState.relinkSprites(GameState.effects[i][j]);

                    // Every remap must run before applyRemapTables and fixSpriteTargets, which
                    // rely on the remapped ids.
                    GameState.areaValues[i][j] = GameState.remapValue(GameState.remapTables[computeFrameIndex(2, i, 0)], GameState.areaValues[i][j]);
                }
            }
        }

        remapSprites(GameState.party, GameState.remapTables, 0);

        for (int i = 0; i < GameState.party.length; i++)
            GameState.party[i].data[10] = GameState.remapValue(GameState.remapTables[computeFrameIndex(0, 0, 0)], GameState.party[i].data[10]);

        for (int i = 0; i < GameState.speakerTable.length; i++)
            GameState.speakerTable[i][7] = GameState.remapValue(GameState.remapTables[computeFrameIndex(0, 0, 0)], GameState.speakerTable[i][7]);

        remapSpriteTargets(GameState.remapTables);
        GameState.applyRemapTables(GameState.remapTables);
        fixSpriteTargets(GameState.triggers);

        GameLoop.resetCaches();
        GameState.rebuildScene();
        // selectSprite compares the value with data[4], so the active member's id is passed.
        selectSprite(GameState.player.data[4], true);

        for (int j = 0; j < GameState.remapTables.length; j++)
        {
            // The tables are freed only after every user has run.
            GameState.remapTables[j] = null;
        }

        GameState.remapTables = null;
        GameState.remapIndex = null;
    }

    public static void handleBoardAction()
    {
        GameState.clearPending();
        GameState.setOverlay(0);
        GameLoop.unloadEntry(12);

        switch (GameState.pendingAction)
        {
            case 0:
            {
                GameState.changeScreen(5);
                break;
            }

            case 1:
            {
                if ((GameState.actionFlags & 1) != 0)
                {
                    updateFollowers(false, 1);
                }

                for (int i = 0; i < GameState.savedStats.length; i++)
                {
                    // savedStats and party are indexed together, so party must be at least as
                    // long.
                    GameState.savedStats[i] = (short)GameState.party[i].data[7];
                }

                unloadLevel();
                GameState.changeMode(3);
                break;
            }

            case 2:
            {
                unloadLevel();
                GameState.actionTimer = 0;

                // Types 1 and 2 step flag 1 from 0 to 1, and then to 2. Type 2 also steps flag 0
                // the same way.
                if (GameState.actionType == 1 || GameState.actionType == 2)
                {
                    if (GameState.progressFlags[1] == 0)
                    {
                        GameState.progressFlags[1] = (byte)1;
                    }
                    else
                    {
                        GameState.progressFlags[1] = (byte)2;
                    }
                }

                if (GameState.actionType == 2)
                {
                    if (GameState.progressFlags[0] == 0)
                    {
                        GameState.progressFlags[0] = (byte) 1;
                    }
                    else
                    {
                        GameState.progressFlags[0] = (byte) 2;
                    }
                }

                GameState.recordProgress();
                GameState.finishAction();
                break;
            }
        }

        // The action runs only once, because it is reset to -1.
        GameState.pendingAction = -1;
    }
}
