import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static AdSplashScreen engine = null;
    public static boolean initialized = false;
    public static boolean paused = false;
    /**
     * Swaps entries 1 and 2, 4 and 5, 6 and 7, and leaves 0 and 3 in place. Applying the map twice
     * returns the original index.
     */
    public static int[] buttonMap = {0, 2, 1, 3, 5, 4, 7, 6};
    public static byte[][] dataBlobs;
    public static Image[] images = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public static int animTick = 0;
    public static int counter = 0;
    public long elapsedTime = 0;
    public static Object activeFighter = null;
    public static int currentScene = -1;
    public static String titleText;
    public static boolean justStarted = false;
    public static AnimPack[] buttons = new AnimPack[2];
    public static AnimPack anchorB = new AnimPack();
    public static SpriteAnimator menu = new SpriteAnimator();
    public static AnimPack anchorF = new AnimPack();
    public static SpriteAnimator anchorG = new SpriteAnimator();
    public static SpriteAnimator bannerSprite = new SpriteAnimator();
    public static Fighter[] players = new Fighter[2];
    public static Fighter[] opponents = new Fighter[2];
    public int cursorRow;
    public static int[] chosen = new int[2];
    public int[] chosenState = new int[2];
    public static int[] scores = new int[2];
    public static int[] bonusPoints = new int[2];
    public static int[] levelValues = new int[7];
    public static boolean bonusAwarded = false;
    public byte[] flags = new byte[2];
    public static boolean hitFlag = false;
    public static int mode = 0;
    public int difficulty3 = -1;
    public static int energy = 0;
    public int cursor2 = 0;
    public int cursor = 0;
    public static int frameFlag = 0;
    public int characterIndex = 0;
    public static int stageIndex = 0;
    public int inputValue = 0;
    public int actionCount = 0;
    public static int remaining = 0;
    public static int lastAction = -1;
    public static int lastPressed = -1;
    public static int activeEvent = -1;
    public byte quality = 3;
    public static int menuIndex2 = 0;
    public static int menuIndex = 0;
    public static boolean autoAdvance = false;
    public static boolean isTimerRunning = false;
    public static int bonus = 0;
    public static boolean autoSave = true;
    public static int combo = 0;
    public static int power = 0;
    public static int comboPower = 0;
    public static int airborne = 0;
    public static int keysDown;
    public static int keysPrev;
    public static boolean allowCancel = false;
    public static byte comboKey = -1;
    public static boolean inGame = false;
    public static byte[] buffer = new byte[1024];
    public static int bufferOffset;
    public static int frameIndex;
    public static boolean locked;
    public static int collectedBits;
    public static boolean needsReset = false;
    public int loopIndex;
    /**
     * Current screen state that updateFrame() switches on. Unlisted values fall to the default
     * branch, which requests tickScreen().
     */
    public static byte state = 0;
    /**
     * Where state 47 goes next, filled in before state changes to 47.
     */
    public static byte nextState2 = 1;

    public void updateFrame() {
        switch (state) {
            case 32:
                if (cursor == 0 && currentScene != -1) {
                    // Alternates between 0xFF0000 and 0xFFFFFF on each frame while the intro runs.
                    // -1 means the intro is over, and both the checks below and the end-of-round
                    // test depend on that.
                    currentScene = currentScene == 16711680 ? 16777215 : 16711680;
                }
                drawGameView();
                opponents[0].drawAt();
                opponents[1].drawAt();
                initLevel();
                if (cursor == 0 && currentScene != -1) {
                    if (animTick < 25 && locked) {
                        if (animTick % 4 < 2) {
                            drawBytes(dataBlobs[211], 0, 120, 100, 17);
                        }
                        currentScene = 16711680;
                    }
                    if (animTick < 40) {
                        // Fires only on the single tick value 39, the top of the <40 window. The
                        // same applies to 29 below.
                        if (animTick == 39) {
                            drawTransition(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.colorSet = 0;
                        bannerSprite.play(2);
                        bannerSprite.jumpToFrame(0);
                        bannerSprite.render(120, 148, false);
                    }
                    // Below 30 both this block and the one above run, so frame 1 is drawn over
                    // frame 0 in the same place.
                    if (animTick < 30) {
                        if (animTick == 29) {
                            drawTransition(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.colorSet = 0;
                        bannerSprite.play(2);
                        bannerSprite.jumpToFrame(1);
                        bannerSprite.render(120, 148, false);
                    }
                    if (animTick < 0) {
                        animTick = 30;
                        currentScene = -1;
                        activeFighter = null;
                        // actionTicks == 1 on player 0 selects track 3; any other value selects
                        // track 4.
                        if (players[0].actionTicks == 1) {
                            playBgm(3, 1, 100);
                            // This break leaves the switch, so pauseGame() and the end-of-round
                            // check are skipped for this frame. The needsReset check after the
                            // switch still runs.
                            break;
                        }
                        playBgm(4, 1, 100);
                        break;
                    }
                } else if (cursor != 0 && animTick == 59) {
                    playBgm(4, 1, 100);
                }
                if (currentScene == -1) {
                    players[0].update();
                    players[1].update();
                    if (activeEvent != -1) {
                        players[0].setState(players[0].stateVars[1]);
                        players[1].setState(players[1].stateVars[1]);
                        activeEvent = -1;
                        lastAction = -1;
                        lastPressed = -1;
                    }
                    if (levelValues[2] != 0 && animTick < 15) {
                        graphics.setClip(0, 0, 240, 297);
                        drawBytes(dataBlobs[60], 0, 120, 148, 33);
                    } else if ((cursor == 0 && animTick > 15) || (cursor == 1 && animTick < 30)) {
                        graphics.setClip(0, 0, 240, 297);
                        if (characterIndex == 0) {
                            drawBytes(dataBlobs[61], 0, 120, 148, 33);
                        } else if (characterIndex == 1) {
                            drawBytes(dataBlobs[62], 0, 120, 148, 33);
                        } else {
                            drawBytes(dataBlobs[59], 0, 120, 148, 33);
                        }
                    }
                }
                if (cursor == 1 && animTick > 30) {
                    graphics.setClip(0, 0, 240, 297);
                    drawBytes(dataBlobs[58], 0, 120, 148, 33);
                }
                // keysDown & ~keysPrev (XOR with -1 is bitwise NOT) keeps only keys that are down
                // now but were not down last frame. Holding a key therefore triggers this once,
                // not every frame.
                if (allowCancel && (keysDown & (keysPrev ^ (-1)) & 262144) != 0) {
                    currentScene = -1;
                    animTick = -1;
                }
                if (currentScene == -1 && animTick < 0) {
                    cursor = 1;
                    cursor2 = 0;
                    bonusAwarded = false;
                    if ((mode == 0 || mode == 1 || mode == 2) && characterIndex == 0) {
                        state = 45;
                        // Score example: health 100 gives 5500 and remaining 50 gives 3000. Add
                        // levelValues[2] 0 and bonusPoints 2500, and the total at index 4 is
                        // 11000, which gives rank 2. Each threshold is inclusive.
                        levelValues[0] = players[characterIndex].health * 55;
                        // A zero or negative remaining adds nothing rather than lowering the
                        // total.
                        levelValues[1] = remaining <= 0 ? 0 : remaining * 60;
                        levelValues[3] = bonusPoints[characterIndex];
                        levelValues[4] = 0;
                        loopIndex = 0;
                        // Sums indices 0..3 only. Index 2 is never written in this block, so
                        // whatever it already holds is included.
                        while (loopIndex < 4) {
                            levelValues[4] = levelValues[4] + levelValues[loopIndex];
                            loopIndex++;
                        }
                        if (levelValues[4] >= 19000) {
                            levelValues[5] = 5;
                        } else if (levelValues[4] >= 16000) {
                            levelValues[5] = 4;
                        } else if (levelValues[4] >= 13000) {
                            levelValues[5] = 3;
                        } else if (levelValues[4] >= 11000) {
                            levelValues[5] = 2;
                        } else if (levelValues[4] >= 8000) {
                            levelValues[5] = 1;
                        } else {
                            levelValues[5] = 0;
                        }
                    } else {
                        state = 33;
                    }
                }
                pauseGame();
                break;
            case 33:
                if (characterIndex == 0 || characterIndex == 1) {
                    this.actionCount++;
                }
                switch (comboKey) {
                    case 2:
                        // The cast keeps only the low byte. inputValue has to fit in -128..127 for
                        // the byte stored here to compare equal at the >= test below.
                        this.flags[0] = (byte) inputValue;
                        break;
                    case 3:
                        this.flags[1] = (byte) inputValue;
                        break;
                }
                if (this.flags[0] >= inputValue || this.flags[1] >= inputValue || hitFlag) {
                    state = 34;
                } else {
                    state = 28;
                }
                // Accumulates frameIndex - remaining, which is negative whenever remaining exceeds
                // frameIndex.
                power += frameIndex - remaining;
                if (characterIndex == 0) {
                    comboPower++;
                }
                if (mode == 0 || mode == 2) {
                    saveProgress(true, mode == 0 ? 2 : 3);
                }
                players[0].arena.play(0);
                players[1].arena.play(0);
                break;
            case 34:
                switch (comboKey) {
                    case 2:
                        this.flags[0] = (byte) inputValue;
                        if (mode == 0) {
                            // Sets energy to 8 so that the flags[0] >= inputValue test below
                            // passes. energy++ then makes it 9, and the end-of-run branch runs in
                            // this same frame.
                            energy = 8;
                        }
                        // comboKey is cleared here so each key value is applied only once. State
                        // 33 reads it without clearing, so the same value is seen again here.
                        comboKey = -1;
                        break;
                    case 3:
                        this.flags[1] = (byte) inputValue;
                        comboKey = -1;
                        break;
                }
                if (mode == 0) {
                    if (this.flags[0] >= inputValue || hitFlag) {
                        energy++;
                        if (energy == 1 && autoSave) {
                            autoAdvance = true;
                        }
                        if (energy == 9) {
                            this.difficulty3 = stageIndex;
                            if (mode == 0) {
                                saveProgress(false, 2);
                                menuIndex = 0;
                                nextState2 = updateTrainingFlags();
                                if (nextState2 == -1) {
                                    // Stages 0 and 1 lead to state 53 and later stages to 54. The
                                    // same rule is used when leaving states 55-57.
                                    if (stageIndex < 2) {
                                        nextState2 = 53;
                                    } else {
                                        nextState2 = 54;
                                    }
                                }
                                state = 47;
                            }
                        } else {
                            state = 11;
                            cursor = 0;
                        }
                    } else if (this.cursorRow > 0) {
                        state = 35;
                        this.cursorRow--;
                        // flagRef is the same array as flags, so both slots end up zero.
                        byte[] flagRef = this.flags;
                        this.flags[1] = 0;
                        flagRef[0] = 0;
                        this.actionCount = 0;
                        saveProgress(true, 2);
                        cursor = 0;
                    } else {
                        saveProgress(false, 2);
                        nextState2 = 36;
                        animTick = 20;
                        state = 47;
                        cursor = 0;
                    }
                } else if (mode == 2) {
                    if (this.flags[0] >= inputValue) {
                        energy++;
                        state = 11;
                        cursor = 0;
                    } else {
                        nextState2 = 36;
                        animTick = 60;
                        state = 47;
                    }
                } else if (mode == 1) {
                    state = 47;
                    if (this.flags[0] >= inputValue) {
                        // Java masks an int shift distance to its low five bits, so chosen[1] must
                        // stay in 0..31. Otherwise 1 << 33 sets the same bit as 1 << 1.
                        collectedBits |= 1 << chosen[1];
                        // Ends the set only when bits 0-4 of collectedBits are all set, bit 5 is
                        // set exactly when quality bit 0 is clear, and bit 6 is set exactly when
                        // quality bit 1 is clear. With quality 3, bits 5 and 6 must both be clear.
                        if ((collectedBits & 31) == 31 && (((collectedBits & 32) != 0) ? 1 : 0) == ((this.quality & 1) == 0 ? 1 : 0) && (((collectedBits & 64) != 0) ? 1 : 0) == ((this.quality & 2) == 0 ? 1 : 0)) {
                            this.difficulty3 = stageIndex;
                            nextState2 = updateTrainingFlags();
                        } else {
                            nextState2 = 8;
                        }
                    } else {
                        nextState2 = 36;
                        animTick = 60;
                    }
                }
                // Flags and the action count are cleared every time this state runs, whichever
                // branch was taken above.
                this.flags[0] = 0;
                this.flags[1] = 0;
                this.actionCount = 0;
                // Opponent resources are released only when not heading to state 47. That path
                // keeps them loaded for the results screen.
                if (state != 47) {
                    images[10] = null;
                    images[40] = null;
                    images[38] = null;
                    players[1].bytecode = null;
                    players[1].stateTable = null;
                    clearProfile(1);
                    buttons[1].clear();
                    // Only a hint to the VM; memory is not guaranteed to be reclaimed before the
                    // next load.
                    System.gc();
                }
                break;
            case 35:
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                graphics.setColor(16777215);
                menu.colorSet = chosenState[0];
                menu.play(17);
                menu.jumpToFrame(chosen[0]);
                menu.render(120, 158, false);
                drawPanels(-1, 86);
                drawText(new StringBuffer().append(new String(dataBlobs[91])).append("=").append(this.cursorRow + 1).toString(), 1, 120, 148, 17);
                drawBytes(dataBlobs[90], 1, 120, 164, 17);
                drawBytes(dataBlobs[158], 1, 113, 194, 20);
                drawBytes(dataBlobs[159], 1, 113, 212, 20);
                menu.play(6);
                menu.render(87, 194 + (this.cursor * 18), false);
                if ((keysDown & (keysPrev ^ (-1)) & 513) != 0) {
                    this.cursor = this.cursor == 1 ? 0 : 1;
                }
                // Both masks flip the two-row cursor. If keys from both masks are pressed in one
                // frame, the cursor flips twice and ends where it was. This break also skips the
                // confirm test for that frame.
                if ((keysDown & (keysPrev ^ (-1)) & 32770) != 0) {
                    this.cursor = this.cursor == 1 ? 0 : 1;
                    break;
                } else if ((keysDown & (keysPrev ^ (-1)) & 4198416) != 0) {
                    if (this.cursor == 1) {
                        saveProgress(false, 2);
                        this.difficulty3 = -1;
                        nextState2 = 36;
                        animTick = 60;
                        state = 47;
                    } else {
                        state = 18;
                    }
                    drawTransition(1, 1, 100, 10);
                    System.gc();
                    break;
                }
                break;
            case 36:
                justStarted = false;
                if (animTick >= 0) {
                    graphics.setClip(0, 0, 240, 297);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 297);
                    graphics.setColor(16777215);
                    drawBytes(dataBlobs[89], 1, 120, 148, 3);
                }
                saveProgress(false, mode == 0 ? 2 : 3);
                // Stays on this screen while animTick is non-negative and none of the keys in the
                // mask were newly pressed. A negative animTick lets it move on without input.
                if ((animTick >= 0 && (keysDown & (keysPrev ^ (-1)) & 4144) == 0) || state == 55 || state == 56) {
                    break;
                } else {
                    if ((mode == 0 && findScoreIndex(scores[0])) || (mode == 2 && findSlotByChar(comboPower))) {
                        state = 51;
                        break;
                    } else {
                        if (paused) {
                            // Selects the title blob by mode, at offset 1, so mode 0 reads blob 1.
                            titleText = new String(dataBlobs[mode + 1]).toUpperCase();
                            state = 7;
                        } else {
                            state = 5;
                        }
                        paused = false;
                        comboPower = 0;
                        break;
                    }
                }
            case 45:
                updateBattleResults();
                break;
            case 53:
            case 54:
                graphics.setClip(0, 0, 240, 297);
                drawHeader();
                menu.play(15);
                menu.jumpToFrame(chosen[0]);
                menu.colorSet = chosenState[0];
                if (state == 53) {
                    menu.render(75, 0, false);
                    // stageIndex picks the blob at 21 + stageIndex. It is incremented below, so
                    // the next pass shows the following entry.
                    wrapText(new StringBuffer().append(new String(dataBlobs[163])).append(new String(dataBlobs[21 + stageIndex])).append(new String(dataBlobs[164])).toString().getBytes(), 1, 230, 297);
                    drawBuffer(buffer, bufferOffset, 1, 120, 96, 17);
                    drawBytes(dataBlobs[158], 1, 119, 186, 20);
                    drawBytes(dataBlobs[159], 1, 119, 205, 20);
                    graphics.setColor(16777215);
                    drawArrow(106, 195 + (menuIndex * 19));
                    if ((keysDown & (keysPrev ^ (-1)) & 32770) != 0) {
                        // Two entries, so forward movement wraps 1 to 0 and backward movement
                        // wraps 0 to 1.
                        menuIndex = (menuIndex + 1) % 2;
                    } else if ((keysDown & (keysPrev ^ (-1)) & 513) != 0) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 1;
                        }
                    } else if ((keysDown & (keysPrev ^ (-1)) & 6295580) != 0) {
                        if (menuIndex == 0) {
                            loadHighScores();
                            // Stage advances before flushState() and before menuIndex2 copies it,
                            // so both see the new value.
                            stageIndex++;
                            flushState();
                            justStarted = true;
                            menuIndex2 = stageIndex;
                            animTick = -1;
                            paused = true;
                            state = 36;
                            activeFighter = null;
                            resetInput();
                            cursor = 1;
                            if (autoSave) {
                                autoAdvance = true;
                                combo = 0;
                            }
                            break;
                        }
                        animTick = -1;
                        state = 36;
                        break;
                    }
                } else {
                    menu.render(75, 28, false);
                    wrapText(dataBlobs[165], 1, 230, 297);
                    drawBuffer(buffer, bufferOffset, 1, 120, 124, 17);
                    if ((keysDown & (keysPrev ^ (-1)) & 6295580) != 0) {
                        nextState2 = updateTrainingFlags();
                        animTick = -1;
                        state = 36;
                    }
                }
                drawPanels(-1, 85);
                break;
            case 55:
            case 56:
            case 57:
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                // The clip is narrowed here, which is why the other states reset it to the full
                // 240x297 area before drawing.
                graphics.setClip(0, 16, 240, 265);
                drawHeader();
                menu.play(17);
                if (state == 57) {
                    menu.jumpToFrame(5);
                    menu.render(80, 171, false);
                    menu.jumpToFrame(6);
                    menu.render(160, 171, false);
                    wrapText(dataBlobs[194], 1, 235, 297);
                    drawBuffer(buffer, bufferOffset, 1, 120, 151, 17);
                } else {
                    if (state == 55) {
                        menu.jumpToFrame(5);
                    } else {
                        menu.jumpToFrame(6);
                    }
                    menu.render(120, 171, false);
                    wrapText(dataBlobs[193], 1, 235, 297);
                    drawBuffer(buffer, bufferOffset, 1, 120, 162, 17);
                }
                drawPanels(-1, 85);
                if ((keysDown & (keysPrev ^ (-1)) & 6295580) != 0) {
                    if (mode == 0 || mode == 2) {
                        if (stageIndex < 2) {
                            state = 53;
                            break;
                        } else {
                            state = 54;
                            break;
                        }
                    } else {
                        state = 8;
                        break;
                    }
                }
                break;
            default:
                needsReset = true;
                break;
        }
        // Cleared before tickScreen() runs so the reset happens once per request. It also covers
        // requests set outside this switch.
        if (needsReset) {
            needsReset = false;
            tickScreen();
        }
    }
}
