import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: runs the state machine that drives loading, the menus
 * and the training setup, and draws each screen.
 */
public final class AssetPak extends Canvas implements Runnable {
    public static AdSplashScreen engine = null;
    public static boolean paused = false;
    public static boolean interrupted = false;
    /**
     * Maps 0 to 7 onto itself, with the pairs 1/2, 4/5 and 6/7 trading places.
     */
    public static int[] buttonMap = {0, 2, 1, 3, 5, 4, 7, 6};
    public static short[][] fontGlyphs;
    public static byte[][] dataBlobs;
    public static boolean forceRedraw = false;
    public static Image[] images = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public long lastFrameTime = 0L;
    public static long clock = 0L;
    public static int changeTimer = 0;
    public static int stateTicks = 0;
    public static int nextState = 0;
    public static int subMenuFlag = 0;
    public static boolean holdFlag = false;
    public static boolean resumeFlag = false;
    public static boolean secondTick = false;
    public long lastSecondTime = 0L;
    public static Object activeMessage = null;
    public static boolean evenFrame = true;
    public static boolean menuReset = true;
    public static int highlightKey = -1;
    public static int highlightTimer = -1;
    public static int lastKeyCode;
    public static int messageTimer = -1;
    public static int dirtyFlags = 0;
    public static String statusText = null;
    public static String modeTitle;
    public static int menuOffset = 0;
    public static boolean resumeRequested = false;
    public static AnimPack[] animPacks = new AnimPack[2];
    public static AnimPack sharedAnim = new AnimPack();
    public static Sprite arrowSprite = new Sprite();
    public static Sprite bannerSprite = new Sprite();
    public static Fighter[] players = new Fighter[2];
    public int roundCount;
    public static int[] chosen = new int[2];
    public int[] playerSides = new int[2];
    public static int[] matchScores = new int[2];
    public static boolean bonusFlag = false;
    public byte[] roundResults = new byte[2];
    public static boolean comboActive = false;
    public int[] selectedSlots = new int[4];
    public static int gameMode = 0;
    public int difficulty3 = -1;
    public static int eventIndex = 0;
    public int lifePercent = 100;
    public int menuPos = 0;
    public int menuScroll = 0;
    public static int lastMenuPos = -1;
    public static byte[] workBuffer = new byte[20480];
    public static int defaultSelection = 0;
    public static int playSetting = 3;
    public static boolean vibration = false;
    public int comboCount = 0;
    public static int targetIndex = -1;
    public static int pendingAction = -1;
    public static int sceneId;
    public static int[] comboTimers = new int[2];
    public byte quality = 3;
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    public static int boardX = 0;
    public static int boardY = 0;
    public static int boardSize = 0;
    public static int menuIndex2 = 0;
    public static int subMenuPage = 0;
    public static byte returnState = 1;
    public static byte previousReturnState;
    public static boolean tutorialActive = false;
    public static int stageId = 5;
    public static boolean demoMode = false;
    public static boolean autoPlay = false;
    public static int prevOption = 0;
    public static int pauseTimer = 0;
    public static boolean showTutorial = true;
    public static int tutorialStep = 0;
    public static int pageCount = 0;
    public static int pageIndex = 0;
    public static int bonusScore = 0;
    public static int scoreTotal = 0;
    public static String nameText = null;
    public static String infoText = null;
    public static String detailText = null;
    public static String footerText = null;
    public static boolean resetPending = false;
    /**
     * Each row is one category, selected by comboTimers[0] in 0..3, and comboTimers[1] indexes
     * within it. Entries are trainingType values 0 to 9, which pick text blobs 172 to 181.
     */
    public static byte[][] trainingTable = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
    public static int keysDown;
    public static int keysPrev;
    public static int loopCount = 0;
    public static boolean soundPlaying = false;
    public static boolean soundOn = false;
    public static boolean highlighted = false;
    public static boolean musicOn = false;
    public static byte[] messageBuffer = new byte[1024];
    public static int bufferOffset;
    public static boolean trainingMode;
    public static int settleFrames;
    public static int unlockedMask;
    public static boolean fallThrough = false;
    public static byte[] currentRow;
    public int category;
    public int item;
    public int trainingType;
    public int cursor;
    public static byte state = 0;
    public static byte nextState2 = 1;
    public static int exitCode = 0;
    public static Object savedMessage = null;
    public boolean isMirrored;

    public void drawTrainingScreen() {
        advanceFrame2();
        // Shift binds looser than subtraction, so this is (2 << (3 - n)) + 2, with n being
        // nextState clamped at 0. For n = 3, 2, 1, 0 it gives 4, 6, 10 and 18 columns, so the
        // board widens as nextState counts down.
        boardSize = (2 << 3 - (nextState < 0 ? 0 : nextState)) + 2;
        bannerSprite.play(7);
        bannerSprite.selectFrame(0);
        cellWidth = bannerSprite.frameWidth;
        cellHeight = bannerSprite.frameHeight;
        // Centres the board across 240 px; for example, 18 cells of 10 px give (240 - 180) / 2 =
        // 30.
        boardX = (240 - boardSize * cellWidth) / 2;

        // The board has boardSize - 2 rows, centred in 197 px below a 73 px offset. For example,
        // 16 rows of 10 px give (197 - 160) / 2 + 73 = 91.
        boardY = (197 - (boardSize - 2) * cellHeight) / 2 + 70 + 3;

        for (int y = 0; y < boardSize - 2; y++) {
            for (int x = 0; x < boardSize; x++) {
                bannerSprite.render(boardX + x * cellWidth, boardY + y * cellHeight, false);
            }
        }

        // Labels and values appear only once the countdown has reached 0 or below, when the board
        // is at its full 18 columns.
        if (nextState <= 0) {

            drawText(dataBlobs[195], 1, 230, 297);
            drawText(messageBuffer, bufferOffset, 1, 120, (boardY - 3 + 70 + 0) / 2, 3);

            drawText(dataBlobs[152], 1, 61, 120, 20);
            category = comboTimers[0];
            item = comboTimers[1];
            // This relies on comboTimers[1] being inside the row; updateMenus resets it to 0
            // whenever the category changes.
            trainingType = trainingTable[category][item];
            drawText(dataBlobs[166], 1, 61, 139, 20);
            drawText(dataBlobs[168 + category], 1, 179, 139, 24);
            drawText(dataBlobs[167], 1, 61, 158, 20);
            drawText(dataBlobs[172 + trainingType], 1, 179, 158, 24);
            drawText(dataBlobs[156], 1, 61, 177, 20);
            drawText(dataBlobs[157], 1, 61, 196, 20);

            graphics.setColor(0xFFFFFF);
            graphics.drawRect(boardX, boardY, (boardSize) * cellWidth + 1, (boardSize - 2) * cellHeight + 1);

            drawArrow(52, 128 + menuIndex2 * 19);

            // Rows 1 and 2 are selectable values: draw left/right arrows around them
            if (menuIndex2 <= 2 && menuIndex2 >= 1) {
                int w = 0;
                switch (menuIndex2) {
                    case 1:
                        w = 168 + category;
                        break;
                    case 2:
                        w = 172 + trainingType;
                        break;
                }

                try {
                    // w first holds the blob index of the value text, then its pixel width.
                    w = measureText(dataBlobs[w], 1);
                } catch (Exception e) {
                    System.out.println("Exception found using stringWidth when drawing training menu : " + e);
                }

                graphics.setColor(0xFFFFFF);

                // isMirrored is set only around the left arrow, so the right one draws unflipped.
                isMirrored = true;
                // The arrows move 2 px outward on 3 of every 5 frames (frameCounter % 5 of 2, 3 or
                // 4). The left arrow sits w px left of x 176 to clear the value text.
                drawArrow(176 - w - ((frameCounter % 5 < 2) ? 0 : 2), 128 + menuIndex2 * 19);
                isMirrored = false;

                graphics.setColor(0xFFFFFF);
                drawArrow(184 + ((frameCounter % 5 < 2) ? 0 : 2), 128 + menuIndex2 * 19);
            }
            drawArrows(true, true);
        }

    }

    /**
     * Bits 0x1 and 0x2 of quality are pending; each one reported moves to 0x4 or 0x8. Returns 55
     * for 0x1, 56 for 0x2, 57 for both, and -1 when none applies or difficulty3 is outside 0..2.
     * For example, quality 3 with difficulty3 2 returns 57 and leaves quality at 12.
     */
    public byte updateTrainingFlags() {
        System.out.println("free memory");
        int diff = -1;
        if (difficulty3 == 0) {
            if ((quality & 1) != 0) {
                diff = 55;
            }
            quality |= 0x40;
        } else if (difficulty3 == 1) {
            // Once mode 0 has set 0x40, mode 1 reports only bit 0x2, never 0x1.
            if ((quality & 0x40) != 0) {
                if ((quality & 2) != 0) {
                    diff = 56;
                }
            } else if ((quality & 1) != 0) {
                diff = 55;
            }
            quality |= 0x20;
        } else if (difficulty3 == 2) {
            if ((quality & 1) != 0 && (quality & 2) != 0) {
                diff = 57;
            } else if ((quality & 1) != 0) {
                diff = 55;
            } else if ((quality & 2) != 0) {
                diff = 56;
            }
            // -0x11 is ~0x10, so only bit 0x10 is cleared.
            quality &= -0x11;
        }
        if (diff == 57) {
            // -2 and -3 are ~1 and ~2, so each pending bit is cleared as its done bit, 0x4 or 0x8,
            // is set.
            quality &= -2;
            quality |= 4;
            quality &= -3;
            quality |= 8;
        } else if (diff == 55) {
            quality &= -2;
            quality |= 4;
        } else if (diff == 56) {
            quality &= -3;
            quality |= 8;
        }
        tick();
        return (byte) diff;
    }

    public void resetInput() {
        comboActive = false;
        tutorialActive = false;
        eventIndex = 0;
        pendingAction = -1;
        targetIndex = -1;
        autoPlay = false;
        difficulty3 = -1;
    }

    /** Advances the frame clock and counts down the message and highlight timers. */
    public void updateTimers() {
        clock = System.currentTimeMillis();
        secondTick = false;
        // frameCounter advances at most once per 25 ms, about 40 per second, however often this
        // runs. secondTick is raised on at most one call per second, and only on a call that also
        // advances the frame.
        if (clock - lastFrameTime > 25L) {
            frameCounter++;
            lastFrameTime = clock;
            if (clock - lastSecondTime > 1000L) {
                secondTick = true;
                lastSecondTime = clock;
            }
        }
        // This flips on every call, not only when frameCounter advances.
        evenFrame = !evenFrame;
        updateKeyState();
        // Timers freeze in states 2, 3, 50 and 64: the options and training menus and the two
        // screens opened from them.
        if (state != 2 && state != 3 && state != 50 && state != 64) {
            // Each timer idles at -1. The message or highlight is dropped on the call that takes
            // its timer from 0 to -1.
            if (changeTimer >= 0) {
                changeTimer--;
            }
            if (highlightTimer >= 0) {
                highlightTimer--;
                if (highlightTimer < 0) {
                    highlightKey = -1;
                }
            }
            if (messageTimer >= 0) {
                messageTimer--;
                if (messageTimer < 0) {
                    activeMessage = null;
                }
            }
        }
    }

    public void updateState() {
        updateTimers();
        // keysDown & ~keysPrev: keys newly pressed this frame
        switch (state) {
            case -2:
                {
                    drawSoftkeys(-1, -1);
                    drawArrows(false, false);
                    int key = 0;
                    // Only one key code goes to the engine per frame, and the first matching group
                    // wins. 0x804 and 0x2008 are the two groups the menus combine as 0x280c to
                    // step values back and forward.
                    if ((keysDown & ~keysPrev & 0x401010) != 0) {
                        key = 1;
                    } else if ((keysDown & ~keysPrev & 0x200000) != 0) {
                        key = 2;
                    } else if ((keysDown & ~keysPrev & 0x804) != 0) {
                        key = 3;
                    } else if ((keysDown & ~keysPrev & 0x2008) != 0) {
                        key = 4;
                    } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                        key = 5;
                    } else if ((keysDown & ~keysPrev & 0x8002) != 0) {
                        key = 6;
                    }
                    // A true result ends this screen, and the main menu is rebuilt through state
                    // 5.
                    if (engine.handleInput(graphics, key)) {
                        state = 5;
                    }
                    break;
                }
            case 0:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 297);
                    if (images[41] != null) {
                        graphics.drawImage(images[41], 120 - images[41].getWidth() / 2, 148 - images[41].getHeight() / 2, 20);
                    }
                    int result = 0;
                    // Steps 0 to 20 load one resource per frame with result left at 0, so they
                    // always advance. From step 21 on, loadStep gets the step minus 21 until it
                    // returns -1.
                    if (menuPos < 21) {
                        loadResource(menuPos);
                    } else {
                        result = loadStep(menuPos - 21);
                    }
                    // The bar value is twice the step minus 5; for example, step 30 draws 55.
                    drawLoadingBar(menuPos * 2 - 5);
                    if (result != -1) {
                        menuPos++;
                        break;
                    }
                    // Loading is done, so the splash image in slot 41 is dropped and collected.
                    state = 1;
                    images[41] = null;
                    System.gc();
                    break;
                }
            case 1:
                // The engine is built only once, the first time this prompt runs, from text blobs
                // 217 to 219, 220 to 223, 213 and 214.
                if (engine == null) {
                    String[] labels = new String[3];
                    for (int idx = 0; idx < 3; idx++) {
                        labels[idx] = new String(dataBlobs[217 + idx]);
                    }
                    String[] options = new String[4];
                    for (int idx = 0; idx < 4; idx++) {
                        options[idx] = new String(dataBlobs[220 + idx]);
                    }
                    engine = new AdSplashScreen(240, 297, GloftMCAG.instance, this, 3, true, "MCAOG", labels, options,
                            new String(dataBlobs[213]), new String(dataBlobs[214]));
                }
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                graphics.setColor(0xFFFFFF);
                drawText(dataBlobs[81], 1, 111, 148, 20);
                drawText(dataBlobs[82], 1, 111, 164, 20);
                drawText(dataBlobs[80], 1, 120, 112, 17);
                drawArrow(99, 157 + menuIndex2 * 16);
                drawSoftkeys(-1, 86);
                if ((keysDown & ~keysPrev & 0x201) != 0) {
                    menuIndex2--;
                    if (menuIndex2 < 0) {
                        menuIndex2 = 1;
                    }
                    break;
                }
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    menuIndex2 = (menuIndex2 + 1) % 2;
                    break;
                }
                if ((keysDown & ~keysPrev & 0x401010) != 0) {
                    prepareMenu();
                    if (resetPending) {
                        resetSettings();
                        playSetting = 2;
                        tick();
                    }
                    state = 65;
                    // Row 0 turns both sound and music on, and row 1 turns both off.
                    soundOn = menuIndex2 == 0;
                    musicOn = menuIndex2 == 0;
                    menuIndex2 = 0;
                    menuPos = 0;
                    playMusic(2, 1, 100);
                }
                break;
            case 2:
                prepareOptions();
                // Six rows wrap both ways. Rows 1 to 3 also toggle with the left and right groups
                // (0x280c), without confirm.
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    menuIndex2 = (menuIndex2 + 1) % 6;
                    // nextState 0 asks for one more full draw. It drops by one per frame after
                    // drawing and stays at -1 while idle.
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    state = returnState;
                    nextState = -1;
                    activeMessage = savedMessage;
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    menuIndex2--;
                    if (menuIndex2 < 0) {
                        menuIndex2 = 5;
                    }
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x401010) != 0
                        || menuIndex2 >= 1 && menuIndex2 <= 3 && (keysDown & ~keysPrev & 0x280c) != 0) {
                    switch (menuIndex2) {
                        case 0:
                            restoreGame();
                            resumeRequested = true;
                            state = returnState;
                            nextState = -1;
                            activeMessage = savedMessage;
                            break;
                        case 1:
                            nextState = 0;
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopMusic();
                            }
                            break;
                        case 2:
                            nextState = 0;
                            soundOn = !soundOn;
                            if (!soundPlaying) {
                                stopMusic();
                            }
                            break;
                        case 3:
                            nextState = 0;
                            vibration = !vibration;
                            break;
                        case 4:
                            // The current state becomes returnState and the old one is kept in
                            // previousReturnState, so the screen opened here can come back to this
                            // menu.
                            previousReturnState = returnState;
                            returnState = state;
                            menuReset = true;
                            state = 64;
                            subMenuPage = 1;
                            subMenuFlag = 1;
                            break;
                        case 5:
                            previousReturnState = returnState;
                            returnState = state;
                            state = 50;
                            subMenuPage = 1;
                            subMenuFlag = 1;
                            break;
                        default:
                            break;
                    }
                }
                // Leaving the menu flushes keys so the same press does not act in the restored
                // state. It also sets all nine low bits of dirtyFlags (511 = 0x1FF) before
                // restoring the screen.
                if (state == returnState) {
                    flushKeys();
                    dirtyFlags = 511;
                    restoreScreen();
                    break;
                }
                // 3 is the first frame of the opening countdown, so the cursor starts on the top
                // row.
                if (nextState == 3) {
                    menuIndex2 = 0;
                }
                drawOptionsMenu();
                forceRedraw = false;
                if (nextState < 0) {
                    break;
                }
                nextState--;
                break;
            case 65:
                updateIntro();
                break;
            default:
                fallThrough = true;
                break;
        }
        // Unhandled states set fallThrough so updateMenus gets them. The flag is cleared before
        // the call so the next switch starts clear.
        if (fallThrough) {
            fallThrough = false;
            updateMenus();
        }
    }

    public void updateMenus() {
        switch (state) {
            case 3:
                // Five rows, wrapping both ways.
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    menuIndex2 = menuIndex2 == 4 ? 0 : menuIndex2 + 1;
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    trainingMode = false;
                    state = returnState;
                    nextState = -1;
                    activeMessage = savedMessage;
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    menuIndex2 = menuIndex2 == 0 ? 4 : menuIndex2 - 1;
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x401010) != 0
                        || (menuIndex2 == 1 || menuIndex2 == 2) && (keysDown & ~keysPrev & 0x280c) != 0) {
                    trainingMode = false;
                    switch (menuIndex2) {
                        case 0:
                            state = returnState;
                            nextState = -1;
                            activeMessage = savedMessage;
                            break;
                        case 1:
                            category = comboTimers[0];
                            // 0x200804 includes the back bit, but back is caught earlier in this
                            // chain, so here it only steps backward.
                            if ((keysDown & ~keysPrev & 0x200804) != 0) {
                                category = category == 0 ? 3 : category - 1;
                            } else {
                                category = category == 3 ? 0 : category + 1;
                            }
                            // The item resets to 0 because the rows of trainingTable differ in
                            // length (5, 2, 3, 2). This keeps trainingTable[category][item] in
                            // range in drawTrainingScreen.
                            comboTimers[0] = category;
                            comboTimers[1] = 0;
                            nextState = 0;
                            // updateTimers does not count changeTimer down while state is 3.
                            changeTimer = 20;
                            break;
                        case 2:
                            category = comboTimers[0];
                            item = comboTimers[1];
                            currentRow = trainingTable[category];
                            if ((keysDown & ~keysPrev & 0x200804) != 0) {
                                // The item wraps within the current row's length.
                                item = item == 0 ? currentRow.length - 1 : item - 1;
                            } else {
                                item = item == currentRow.length - 1 ? 0 : item + 1;
                            }
                            comboTimers[1] = item;
                            nextState = 0;
                            changeTimer = 20;
                            break;
                        case 3:
                            previousReturnState = returnState;
                            returnState = state;
                            menuReset = true;
                            state = 64;
                            subMenuPage = 1;
                            subMenuFlag = 1;
                            break;
                        case 4:
                            previousReturnState = returnState;
                            returnState = state;
                            state = 50;
                            subMenuPage = 1;
                            subMenuFlag = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (state == returnState) {
                    flushKeys();
                    dirtyFlags = 511;
                    restoreScreen();
                    break;
                }
                if (nextState == 3) {
                    menuIndex2 = 0;
                }
                drawTrainingScreen();
                forceRedraw = false;
                if (nextState < 0) {
                    break;
                }
                nextState--;
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                // On the first step, image slots 9 to 41, both players' data, the anim packs and
                // the sounds are released and collected before loading starts.
                if (menuPos == 0) {
                    category = 9;
                    while (category <= 41) {
                        images[category] = null;
                        category++;
                    }
                    players[0].imageData = null;
                    players[0].frameData = null;
                    players[1].imageData = null;
                    players[1].frameData = null;
                    unloadPlayer(0);
                    unloadPlayer(1);
                    animPacks[0].reset();
                    animPacks[1].reset();
                    stopMusic();
                    unloadSounds();
                    System.gc();
                }
                // Loads one step per frame while loadStep returns a positive value. The bar
                // advances 3 per step from 10.
                if (loadStep(menuPos) > 0) {
                    drawLoadingBar(10 + 3 * menuPos);
                    menuPos++;
                    break;
                }
                // -1 means no target, so control goes back to the main menu through state 5.
                if (nextState2 != -1) {
                    menuPos = 0;
                    state = nextState2;
                    if (state == 10) {
                        // Start on the first entry not yet unlocked
                        category = 0;
                        while (category < 7) {
                            // For example, unlockedMask 0b0000111 leaves menuPos at 3. With all
                            // seven bits set it stays at 0.
                            if ((unlockedMask & 1 << category) == 0) {
                                menuPos = category;
                                break;
                            }
                            category++;
                        }
                    }
                    break;
                }
                state = 5;
                break;
            case 5:
                {
                    // Per-match scores and texts are cleared, and returnState becomes 6 before
                    // control falls into the menu.
                    resetScreen();
                    nameText = null;
                    infoText = null;
                    detailText = null;
                    footerText = null;
                    statusText = null;
                    if (returnState != 65) {
                        playMusic(2, 1, 100);
                    }
                    if (lastMenuPos == -1) {
                        menuPos = 1;
                    } else {
                        // menuScroll is untouched on confirm, so menuPos + menuScroll equals
                        // lastMenuPos again. For example, scroll 4 and lastMenuPos 6 give menuPos
                        // 2.
                        menuPos = lastMenuPos - menuScroll;
                    }
                    state = 6;
                    activeMessage = null;
                    // The first three frames, with settleFrames at 3, 2 and 1, discard input so a
                    // key held from the previous screen does not select an item.
                    settleFrames = 3;
                    prepareMenu();
                    roundResults[1] = 0;
                    roundResults[0] = 0;
                    comboCount = 0;
                    bonusScore = 0;
                    matchScores[1] = 0;
                    matchScores[0] = 0;
                    returnState = state;
                }
                // falls through into the main menu
            case 6:
                drawMainMenu();
                drawSoftkeys(-1, 86);
                if (settleFrames > 0) {
                    flushKeys();
                }
                settleFrames--;
                // The chosen item is menuPos + menuScroll, from 1 to 10, and it wraps both ways.
                // Down from scroll 9 resets scroll to 0, so with menuPos 1 item 10 goes to item 1.
                // Up at scroll 0 and menuPos 1 jumps to scroll 9, so item 1 goes to item 10.
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    if (menuScroll >= 9) {
                        if (menuPos + menuScroll < 10) {
                            menuPos++;
                        } else {
                            menuScroll = 0;
                        }
                    } else {
                        menuScroll++;
                    }
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    if (menuScroll > 0) {
                        menuScroll--;
                    } else if (menuPos > 1) {
                        menuPos--;
                    } else {
                        menuScroll = 9;
                    }
                } else if ((keysDown & ~keysPrev & 0x401030) != 0) {
                    stateTicks = 0;
                    // From here menuPos holds the chosen item, and lastMenuPos keeps it for state
                    // 5 to restore.
                    menuPos += menuScroll;
                    resetInput();
                    prevOption = playSetting;
                    lastMenuPos = menuPos;
                    if (menuPos == 1) {
                        stopMusic();
                        playSound(1, 1, 100, 10);
                        gameMode = 0;
                        roundCount = 2;
                        // The title comes from blob 1 + gameMode, upper-cased.
                        modeTitle = new String(dataBlobs[1 + gameMode]).toUpperCase();
                        state = 7;
                        menuIndex2 = defaultSelection;
                        if (showTutorial) {
                            tutorialActive = true;
                            tutorialStep = 0;
                        }
                    } else if (menuPos == 4) {
                        gameMode = 5;
                        playSetting = 4;
                        state = 8;
                        comboTimers[0] = 0;
                        comboTimers[1] = 0;
                        vibration = false;
                        trainingMode = true;
                    } else if (menuPos == 2) {
                        unlockedMask = 0;
                        gameMode = 1;
                        state = 8;
                    } else if (menuPos == 3) {
                        gameMode = 2;
                        lifePercent = 100;
                        modeTitle = new String(dataBlobs[1 + gameMode]).toUpperCase();
                        state = 7;
                        menuIndex2 = defaultSelection;
                    } else if (menuPos == 6) {
                        stopMusic();
                        playSound(1, 1, 100, 10);
                        state = 12;
                    } else if (menuPos == 5) {
                        stopMusic();
                        gameMode = 6;
                        state = 19;
                        tutorialStep = 0;
                        tutorialActive = true;
                        eventIndex = -1;
                        demoMode = true;
                        autoPlay = true;
                        stageId = 9;
                        chosen[0] = 0;
                        playerSides[0] = 0;
                        matchScores[0] = 0;
                        chosen[1] = 0;
                        playerSides[1] = 2;
                        category = 9;
                        while (category <= 41) {
                            images[category] = null;
                            category++;
                        }
                        stopMusic();
                        unloadSounds();
                        System.gc();
                        flushKeys();
                    } else if (menuPos == 8) {
                        stopMusic();
                        playSound(1, 1, 100, 10);
                        pageCount = 4;
                        pageIndex = 0;
                        returnState = state;
                        state = 14;
                    } else if (menuPos == 9) {
                        stopMusic();
                        playSound(1, 1, 100, 10);
                        returnState = -1;
                        state = 15;
                    } else if (menuPos == 7) {
                        state = -2;
                    } else if (menuPos == 10) {
                        stopMusic();
                        playSound(1, 1, 100, 10);
                        // The scroll is undone so the same item shows on return. Returning at once
                        // skips the shared setup below.
                        menuPos -= menuScroll;
                        previousReturnState = returnState;
                        returnState = state;
                        menuReset = true;
                        state = 50;
                        subMenuPage = 1;
                        subMenuFlag = 1;
                        return;
                    }
                    // Items 1 to 4 start a fresh selection with all four slots at -1, but item 2
                    // keeps chosen[0]. For items 1 and 3 handleSavedGame is asked with 2 for
                    // gameMode 0 and 3 otherwise; a true result opens the prompt in state 58 with
                    // row 1 highlighted.
                    if (menuPos == 1 || menuPos == 2 || menuPos == 4 || menuPos == 3) {
                        cursor = 0;
                        if (menuPos != 2) {
                            chosen[0] = 0;
                        }
                        chosen[1] = 0;
                        category = 0;
                        while (category < 4) {
                            selectedSlots[category] = -1;
                            category++;
                        }
                        if ((menuPos == 1 || menuPos == 3) && handleSavedGame(false, gameMode == 0 ? 2 : 3)) {
                            menuIndex2 = 1;
                            state = 58;
                        }
                        menuPos = 1;
                    }
                }
                break;
            case 58:
                stateTicks++;
                drawBackground();
                // The two rows come from blobs 197 and 198. The arrows sit 25 px beyond each edge
                // of the centred text, so a width of 100 puts them at x 45 and 195.
                for (int row = 0; row < 2; row++) {
                    int textId = 197 + row;
                    int width = measureText(dataBlobs[textId], 1);
                    if (row == menuIndex2) {
                        arrowSprite.play(6);
                        arrowSprite.setAnimFrame(frameCounter % 5 < 2 ? 0 : 1);
                        arrowSprite.flipped = true;
                        arrowSprite.render((240 - width - 50) / 2, 148 + row * 17 - 8 - 6, false);
                        arrowSprite.flipped = false;
                        arrowSprite.setAnimFrame(frameCounter % 5 < 2 ? 0 : 1);
                        arrowSprite.render((240 + width + 50) / 2, 148 + row * 17 - 8 - 6, false);
                    }
                    drawText(dataBlobs[textId], 1, 120, 148 + row * 17 - 8, 3);
                }
                drawSoftkeys(20, 86);
                if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    state = 5;
                    playSound(1, 1, 100, 10);
                    break;
                }
                // 0x8203 is the up and down groups together, and either one toggles between the
                // two rows.
                if ((keysDown & ~keysPrev & 0x8203) != 0) {
                    menuIndex2 = (menuIndex2 + 1) % 2;
                    break;
                }
                if ((keysDown & ~keysPrev & 0x401010) != 0) {
                    if (menuIndex2 == 0) {
                        state = 59;
                        break;
                    }
                    handleSavedGame(true, gameMode == 0 ? 2 : 3);
                    playSound(1, 1, 100, 10);
                }
                break;
            default:
                fallThrough = true;
                break;
        }
        if (fallThrough) {
            fallThrough = false;
            updateOtherStates();
        }
    }
}
