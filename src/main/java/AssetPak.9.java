import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AssetPak extends Canvas implements Runnable {

    public static AdSplashScreen engine = null;

    public static boolean paused = false;
    public static boolean busy2 = false;

    public static int[] buttonMap = {
        0, 2, 1, 3, 5, 4, 7, 6
    };
    public static byte[][] dataBlobs;
    public static byte[][] stringData;
    public static int selectedIndex;
    public static boolean gameOver = false;
    public static Image backgroundImage = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public long lastFrameTime = 0L;
    public static long clock = 0L;
    public static int animTick = 0;
    public static int counter = 0;
    public static int nextState = 0;
    public static int pendingFlag = 0;
    public static boolean dialogOpen = false;
    public static boolean finished = false;
    public long elapsedTime = 0L;
    public static Object activeFighter = null;
    public static boolean allowSelect = true;
    public static boolean fadeIn = true;
    public static int currentScene = -1;
    public static int dirtyFlags = 0;
    public static String message2 = null;
    public static int menuStep = 0;
    public static String titleText;
    public static boolean gameStarted = false;
    public static AnimPack[] buttons = new AnimPack[2];
    public static AnimPack anchorB = new AnimPack();
    public static SpriteAnimator menu = new SpriteAnimator();
    public static SpriteAnimator anchorE = new SpriteAnimator();
    public static Fighter[] players = new Fighter[2];
    public int cursorRow;
    public static int[] chosen = new int[2];
    public int[] chosenState = new int[2];
    public static int[] scores = new int[2];
    public static boolean bonusAwarded = false;
    public byte[] flags = new byte[2];
    public static int countdown;
    public int[] settingsRaw = new int[4];
    public static int mode = 0;
    public static int energy = 0;
    public int cursor = 0;
    public static int visibleCount = 0;
    public static int frameFlag = 0;
    public static int pageSize = 0;
    public static boolean loaded = false;
    public static int difficulty = 0;
    public static int difficulty2 = 3;
    public static int sfxLevel = 1;
    public static boolean isSoundOn = false;
    public static boolean hints = false;
    public int actionCount = 0;
    public static int lastPressed = -1;
    public static int menuIndex2 = 0;
    public static int menuIndex = 0;
    public static byte returnState = 1;
    public static byte nextReturnState;
    public static int defaultPlayerCount = 0;
    public static int bonus = 0;
    public static boolean autoSave = true;
    public static int combo = 0;
    public static String[] itemNames = new String[10];
    public static int[] highScores = new int[10];
    public static byte[] itemSlots = new byte[10];
    public static String[] itemTexts = new String[10];
    public static char[] itemRanks = new char[10];
    public static byte[] itemCounts = new byte[10];
    public static int nextPhase = 0;
    public static int listMode = 0;
    public static int power = 0;
    public static int comboPower = 0;
    public static int hours = 0;
    public static int itemCount = 0;
    public static int airborne = 0;
    public static String statsLine1 = null;
    public static String statsLine2 = null;
    public static String statsLine3 = null;
    public static boolean hasBonus = false;
    public static String message = null;
    public static int cursorChar = 0;
    public static char[] charBuf = new char[1];
    public static int foundIndex = 0;
    public static long stepDeadline = 0L;
    public String emptyText = "";
    public static int keysDown;
    public static int keysPrev;
    public static boolean audioOn = false;
    public static boolean audioOnSaved = false;
    public static boolean inGame = false;
    public static boolean musicOn = false;
    public static byte[] buffer = new byte[1024];
    public static int bufferOffset;
    public static int lastFrameKey = -999;
    private boolean initializing = true;
    public static byte[] currentImage;
    public int index;
    public int innerIndex;
    public static byte state = 0;
    public static byte nextState2 = 1;
    public static boolean paused2 = false;
    public static Random random = null;
    public static int randomValue = 0;
    public static AssetPak instance;
    public long lastPaintTime = 0L;
    public static long frameStartTime;
    public static byte[] recordBuffer = new byte[33];

    public void tickScreen() {
        switch (state) {
            // Runs once on entry, then falls through into 13, which draws and handles keys every
            // frame.
            case 12:
                //Copies the saved settings into the editable ones
                state = (byte) 13;
                cursor = 0;
                audioOn = audioOnSaved;
                inGame = musicOn;
            case 13:
                //Draws the options screen
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                drawText(dataBlobs[63 - 52], 0, 120, 35, 17);
                graphics.setClip(0, 16, 240, 265);
                drawHeader();

                drawText(dataBlobs[14], 1, 24, 76, 20);
                drawText(dataBlobs[76 - 52 + difficulty2], 1, 216, 76, 24);

                drawText(dataBlobs[15], 1, 24, 94, 20);
                drawText(dataBlobs[33 + sfxLevel], 1, 216, 94, 24);

                drawText(dataBlobs[16], 1, 24, 112, 20);
                drawText(dataBlobs[inGame ? 29 : 30], 1, 216, 112, 24);

                drawText(dataBlobs[17], 1, 24, 130, 20);
                drawText(dataBlobs[audioOn ? 29 : 30], 1, 216, 130, 24);

                drawText(dataBlobs[18], 1, 24, 148, 20);
                drawText(dataBlobs[hints ? 29 : 30], 1, 216, 148, 24);

                drawText(dataBlobs[19], 1, 24, 166, 20);
                drawText(dataBlobs[isSoundOn ? 32 : 31], 1, 216, 166, 24);

                drawText(dataBlobs[5], 1, 24, 184, 20);
                drawText(dataBlobs[autoSave ? 29 : 30], 1, 216, 184, 24);

                menu.play(6);
                // Rows are 18px apart from y=76, so cursor 3 puts the arrows at y=130, the fourth
                // option row.
                menu.render(0, 76 + cursor * 18 + 0, false);
                // Frame 0 shows 2 of every 5 frames and frame 1 the other 3, which makes the
                // arrows blink.
                menu.jumpToFrame((frameCounter % 5 < 2) ? 0 : 1);
                menu.render(212, 76 + cursor * 18 + 0, false);

                int optionId = 0;
                switch (cursor) {
                    case 0:
                        optionId = 76 - 52 + difficulty2;
                        break;
                    case 1:
                        optionId = 33 + sfxLevel;
                        break;
                    case 2:
                        optionId = inGame ? 29 : 30;
                        break;
                    case 3:
                        optionId = audioOn ? 29 : 30;
                        break;
                    case 4:
                        optionId = hints ? 29 : 30;
                        break;
                    case 5:
                        optionId = isSoundOn ? 32 : 31;
                        break;
                    case 6:
                        optionId = autoSave ? 29 : 30;
                        break;
                    default:
                        break;
                }

                try {
                    // From here optionId holds the pixel width of the selected value text rather
                    // than a blob index.
                    optionId = textWidth(dataBlobs[optionId], 1);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Exception found using stringWidth when drawing option screen : ").append(ex).toString());
                }

                // The sprite is mirrored only for this render and set back right after, so later
                // renders face the normal way.
                menu.facingRight = false;
                menu.jumpToFrame((frameCounter % 5 < 2) ? 0 : 1);
                // Places the mirrored arrow left of the value text, which ends at x=216: a 40px
                // value puts it at x=183.
                menu.render(216 - optionId + 7, 76 + cursor * 18 + 0, false);
                menu.facingRight = true;
                drawPanels(20, 196);

                // Masking with ~keysPrev keeps only keys newly pressed this frame, so a held key
                // acts once.
                if ((keysDown & ~keysPrev & 0x8002) != 0) {

                    //Goes down an option (cyclic)
                    cursor = (cursor + 1) % 7;
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {

                    //Goes up an option (cyclic)
                    cursor = (cursor - 1 + 7) % 7;
                } else if ((keysDown & ~keysPrev & 0x200000) != 0) {

                    //Leaves without saving the settings
                    loadHighScores();
                    state = (byte) 5;
                } else if ((keysDown & ~keysPrev & 0x400000) != 0) {

                    //Saves new settings selected
                    musicOn = inGame;
                    audioOnSaved = audioOn;
                    flushState();

                    loadHighScores();
                    state = (byte) 5;
                } else if ((keysDown & ~keysPrev & 0x381c) != 0) {
                    if (cursor == 0) {
                        //Depending on which option and which arrow key was pressed, modifies the selected value
                        if ((keysDown & ~keysPrev & 0x3018) != 0) {
                            difficulty2 = (difficulty2 == 4 ? 0 : difficulty2 + 1);
                        } else {
                            difficulty2 = (difficulty2 == 0 ? 4 : difficulty2 - 1);
                        }
                    } else if (cursor == 1) {
                        if ((keysDown & ~keysPrev & 0x3018) != 0) {
                            sfxLevel = (sfxLevel == 2 ? 0 : sfxLevel + 1);
                        } else {
                            sfxLevel = (sfxLevel == 0 ? 2 : sfxLevel - 1);
                        }
                    } else if (cursor == 2) {
                        inGame = !inGame;
                        if (!inGame) {
                            setAudioFlags(true, false);
                        }
                    } else if (cursor == 3) {
                        audioOn = !audioOn;
                        if (!audioOn) {
                            setAudioFlags(false, true);
                        }
                    } else if (cursor == 4) {
                        hints = !hints;
                    } else if (cursor == 5) {
                        isSoundOn = !isSoundOn;
                    } else if (cursor == 6) {
                        autoSave = !autoSave;
                    }
                }
                break;
            case 14:
                drawMenuList();
                break;
            // Resets the pager once, then falls through into 16.
            case 15:
                //Initializes the text pager
                selectedIndex = 0;
                state = (byte) 16;
                frameFlag = 0;
                loaded = false;
                clearHints();
            case 16:
                //Draws a page of text
                graphics.setClip(0, 0, 240, 297);
                drawHeader();

                drawPanels(20, (loaded ? -1 : 85));

                //Calculates the number of lines on this page
                int rowY = 62;
                visibleCount = 0;
                pageSize = 0;
                int emptyRows = 0;
                int emptyRun = 0;
                int textStart = -1;
                // Rows are 17px apart from y=62 while below 235, so a page looks at up to 11
                // lines. The page ends just after the last blank line seen, or at the end of the
                // text, so text between blank lines stays together.
                while (rowY < 235) {
                    if (frameFlag + visibleCount >= stringData.length) {
                        pageSize = visibleCount;
                        loaded = true;
                        break;
                    }

                    if (stringData[0 + frameFlag + visibleCount++].length == 0) {
                        if (textStart == -1) {
                            emptyRows++;
                        }
                        // A blank line after text starts a new trailing run, so emptyRun counts
                        // only the blanks closing the page and emptyRows the blanks before the
                        // first text.
                        if (pageSize < visibleCount - 1) {
                            emptyRun = 0;
                        }
                        emptyRun++;
                        pageSize = visibleCount;
                    } else {
                        textStart = 0;
                    }
                    rowY += 17;
                }

                //Draws the lines vertically centered
                rowY = 148 - (pageSize - (emptyRun - emptyRows)) * 17 / 2;
                visibleCount = 0;
                while (visibleCount < pageSize) {
                    if (frameFlag + visibleCount >= stringData.length) {
                        loaded = true;
                        break;
                    } else if (0 + frameFlag + visibleCount == 1 && (new String(stringData[1])).indexOf('.') == -1) {
                        stringData[1] = (new StringBuffer().append(new String(stringData[1])).append(" ").append(emptyText)).toString().getBytes();
                    }
                    drawText(stringData[0 + frameFlag + visibleCount], 1, 120, rowY, 17);
                    rowY += 17;
                    visibleCount++;
                }

                // Moves forward by the lines shown only while more text remains; Back on the first
                // page leaves the pager.
                if ((keysDown & ~keysPrev & 0x400008) != 0) {
                    if (!loaded) {
                        cursor = 1;
                        frameFlag += visibleCount;
                    }
                } else if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    state = (byte) 5;
                } else if ((keysDown & ~keysPrev & 4) != 0) {
                    if (frameFlag == 0) {
                        state = (byte) 5;
                    } else if (selectedIndex > 0) {
                        selectedIndex--;
                        cursor = 1;
                    }
                }
                break;
            case 47:
                //Clears the screen
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                drawProgressBar(10);
                difficulty2 = defaultPlayerCount;
                state = (byte) 4;
                cursor = 0;
                break;
            case 50:
            case 64:
                //Handles the keys of the two-option dialog
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    menuIndex = (menuIndex + 1) % 2;
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                    }
                } else if ((keysDown & ~keysPrev & 0x601010) != 0) {
                    // The 0x200000 key always means "stay", even with the first option selected.
                    if (menuIndex == 0 && (keysDown & ~keysPrev & 0x200000) == 0) {

                        //Leaves the current screen
                        if (state == 50) {
                            state = (byte) -1;
                        } else {
                            nextState2 = (byte) -1;
                            state = (byte) 47;
                        }
                        activeFighter = null;
                        playBgmFade(1, 1, 100, 10);
                    } else if (menuIndex == 1 || (keysDown & ~keysPrev & 0x200000) != 0) {
                        if (returnState == 2 || returnState == 3) {
                            pendingFlag = 0;
                            nextState = 0;
                            clearHints();
                        }
                        if (returnState == 6) {
                            playBgm(2, 1, 100);
                        }
                        state = returnState;
                        returnState = nextReturnState;
                        // Leaves the switch at once so the dialog is not drawn over the screen
                        // being returned to.
                        break;
                    }
                }
                // The screen behind the dialog is redrawn only once per showing; showNotify sets
                // fadeIn again.
                if (fadeIn) {
                    //Redraws the screen behind the dialog once
                    nextState = 0;
                    if (returnState == 6) {
                        drawMenuFrame();
                    } else if (returnState == 2) {
                        updateMenu();
                        dirtyFlags = 511;
                    } else if (returnState == 3) {
                        drawTrainingScreen();
                        dirtyFlags = 511;
                    }
                    fadeIn = false;
                }

                // pendingFlag counts frames since the dialog opened: frame 1 clears a band, frame
                // 2 the whole area, frame 3 onward draws the text, so it opens over three frames.
                if (pendingFlag == 1) {
                    //Clears the first band of the dialog
                    graphics.setColor(0);
                    // State may already be -1 after leaving in this frame, so -1 keeps the state
                    // 50 layout.
                    if (state == 50 || state == -1) {
                        graphics.fillRect(0, 144, 240, 16);
                    } else {
                        graphics.fillRect(0, 135, 240, 35);
                    }
                }

                if (pendingFlag >= 2) {
                    //Clears the whole dialog area
                    graphics.setColor(0);
                    if (state == 50 || state == -1) {
                        graphics.fillRect(0, 124, 240, 54);
                    } else {
                        graphics.fillRect(0, 115, 240, 73);
                    }
                }

                if (pendingFlag >= 3) {
                    if (state == 50 || state == -1) {
                        currentImage = dataBlobs[209 - 49];
                    } else {
                        currentImage = dataBlobs[210 - 49];
                    }
                    //Draws the dialog text and its options
                    rowY = state == 50 || state == -1 ? 134 : 125;

                    drawTextAt(currentImage, 1, 116, 54);
                    drawBufferText(buffer, bufferOffset, 1, 12, rowY, 20);
                    drawText(dataBlobs[207 - 49], 1, 166, rowY, 20);
                    drawText(dataBlobs[208 - 49], 1, 166, rowY + 19, 20);
                    graphics.setColor(16777215);
                    drawArrow(153, rowY + menuIndex * 19 + 9);
                    currentImage = null;
                    drawArrows(true, true);
                }

                pendingFlag++;
                break;
            case 51:
                //Builds the string representing the game time
                splitTime();
                statsLine1 = (new StringBuffer()).append(new String(dataBlobs[165 - 49])).append(twoDigits(hours)).append(new String(dataBlobs[164 - 49])).append(twoDigits(itemCount)).append(new String(dataBlobs[164 - 49])).append(twoDigits(airborne)).toString();
                statsLine2 = (new StringBuffer()).append(new String(dataBlobs[166 - 49])).append(comboPower).toString();
                statsLine3 = (new StringBuffer()).append(new String(dataBlobs[167 - 49])).append(padNumber(highScores[0])).toString();

                //If the result beats the current best one
                if (mode == 0 && scores[0] > highScores[0]) {
                    hasBonus = true;
                    statsLine3 = (new StringBuffer()).append(new String(dataBlobs[167 - 49])).append(padNumber(scores[0])).toString();
                } else if (mode == 2 && comboPower > itemRanks[0]) {
                    hasBonus = true;
                    statsLine3 = (new StringBuffer()).append(new String(dataBlobs[167 - 49])).append(comboPower).append(" ").append(new String(dataBlobs[comboPower > 1 ? 202 : 203])).toString();
                }

                //Starts the name entry with the default name
                message = new String(dataBlobs[170 - 49]);
                cursorChar = 0;
                animTick = 0;
                state = (byte) 52;
                activeFighter = null;
            // Case 51 falls through here after setting up the entry once.
            case 52:
                //Draws the name entry screen
                drawResultScreen();
                if ((keysDown & ~keysPrev & 0x2008) != 0) {
                    //Goes right in the word
                    cursorChar = (cursorChar + 1) % 5;
                } else if ((keysDown & ~keysPrev & 0x804) != 0) {
                    //Goes left in the word
                    cursorChar--;
                    if (cursorChar < 0) {
                        cursorChar = 4;
                    }
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    //Changes letter
                    charBuf[0] = message.charAt(cursorChar);
                    // Letters cycle A..Z then '_' (95): stepping down from 'A' gives '_' and from
                    // '_' gives 'Z'. Any character outside this set is moved without wrapping.
                    charBuf[0]--;
                    if (charBuf[0] < 65) {
                        charBuf[0] = 95;
                    }
                    if ((charBuf[0] + 1) == 95) {
                        charBuf[0] = 90;
                    }
                    message = (new StringBuffer()).append(message.substring(0, cursorChar)).append(new String(charBuf)).append(message.substring(cursorChar + 1, message.length())).toString();
                } else if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    //Changes letter
                    charBuf[0] = message.charAt(cursorChar);
                    // Stepping up from '_' gives 'A' and from 'Z' gives '_'.
                    charBuf[0]++;
                    if ((charBuf[0] - 1) == 95) {
                        charBuf[0] = 65;
                    }
                    if (charBuf[0] > 90) {
                        charBuf[0] = 95;
                    }
                    message = (new StringBuffer()).append(message.substring(0, cursorChar)).append(new String(charBuf)).append(message.substring(cursorChar + 1, message.length())).toString();
                }
                if ((keysDown & ~keysPrev & 0x400000) != 0) {
                    //Sets the entered name and inserts it into the table
                    message = (new StringBuffer()).append(message).append(' ').toString();
                    // '_' marks an empty letter and is shown as a space in the stored name.
                    message = message.replace('_', ' ');
                    if (mode == 0) {
                        // Entries from foundIndex down move one slot lower and slot 9 drops out;
                        // foundIndex must be 0..9.
                        for (int slot = 9; slot > foundIndex; slot--) {
                            itemNames[slot] = itemNames[slot - 1]; //Orders names...
                            highScores[slot] = highScores[slot - 1]; //...according to the score
                            itemSlots[slot] = itemSlots[slot - 1]; //Char used
                        }
                        itemNames[foundIndex] = message;
                        highScores[foundIndex] = scores[0];
                        // Scores are capped at six digits.
                        if (highScores[foundIndex] > 999999) {
                            highScores[foundIndex] = 999999;
                        }
                        itemSlots[foundIndex] = (byte) chosen[0];
                        listMode = 0;
                    } else {
                        for (int slot = 9; slot > foundIndex; slot--) {
                            itemTexts[slot] = itemTexts[slot - 1]; //Orders names...
                            itemRanks[slot] = itemRanks[slot - 1]; //...according to the score
                            itemCounts[slot] = itemCounts[slot - 1]; //Char used
                        }
                        itemTexts[foundIndex] = message;
                        itemRanks[foundIndex] = (char) comboPower;
                        // Ranks are chars and capped at 255.
                        if (itemRanks[foundIndex] > 255) {
                            itemRanks[foundIndex] = 255;
                        }
                        itemCounts[foundIndex] = (byte) (chosen[0]);
                        listMode = 2;
                    }
                    message = null;

                    //Saves high scores
                    flushState();
                    nextPhase = 4;
                    // Lets the high score list know it was reached from this screen.
                    returnState = state;

                    //Display the high scores
                    state = (byte) 14;
                }
                if ((keysDown & ~keysPrev & 0x200000) != 0) { // Return to menu
                    if (busy2) {
                        titleText = (new String(dataBlobs[1 + mode])).toUpperCase();
                        state = (byte) 7;
                    } else {
                        state = (byte) 5;
                    }
                    busy2 = false;
                    comboPower = 0;
                }
                break;
            default:
                break;
        }
    }

    public AssetPak() {
        instance = this;
    }

    public void resume() {
        if (paused2) {
            paused2 = false;
            dirtyFlags = 511;
            this.setFullScreenMode(true);
        }
        this.repaint();
    }

    public void pause() {
        paused2 = true;
    }

    public void onIdle() {
    }

    public void run() {
        this.setCommandListener(null);
        this.setFullScreenMode(true);
        loadAssets();
        initializing = false;
        random = new Random(System.currentTimeMillis());

        while (state != -1) {
            Thread.yield();

            frameStartTime = System.currentTimeMillis();

            if (!paused2) {
                this.repaint();
                this.serviceRepaints();
            }
            //States 19 to 25 and 61 run unthrottled, the others at about 16fps
            if ((state >= 19 && state <= 25) || state == 61) {
                continue;
            }
            // 62ms per frame gives about 16 frames per second.
            while ((System.currentTimeMillis() - frameStartTime) < 62L) {
                Thread.yield();
            }

        }

        unloadImages();
        GloftMCAG.instance.destroyApp(true);

    }

    public void showNotify() {
        fadeIn = true;
        // All timers restart at now so time spent hidden is not counted as elapsed game time.
        lastFrameTime = elapsedTime = stepDeadline = clock = frameStartTime = System.currentTimeMillis();
        clearHints();
        nextState = 1;
        dirtyFlags = 511;
        if (state == 18 || state == 30 || state == 29 || state == 38 || state == 39 || state == 41 || state == 42 || state == 32 || state == 45) {
            gameOver = true;
            menuIndex2 = 0;
        }
        switch (state) {
            case 6:
            case 65:
                playBgm(2, 1, 100);
                break;
            case 8:
            case 9:
            case 10:
                playBgm(1, 1, 100);
                break;
            case 29:
                playBgm(0, 1, 80);
                break;
        }
        // Returning to a dialog selects the second option, which stays on the current screen.
        if (state == 50 || state == 64) {
            menuIndex = 1;
        }
        resume();
    }

    public void hideNotify() {
        loadAssets2();
        pause();
        clearHints();
    }

    public void paint(Graphics canvasGraphics) {
        // If these states go over 2 seconds without a paint, the game switches to state 2 and
        // keeps the current state to return to.
        if (state == 30 || state == 29 || state == 41 || state == 38) {
            if ((System.currentTimeMillis() - lastPaintTime) > 2000) {
                returnState = state;
                state = 2;
            }
        }

        // Nothing is drawn until run() has finished loadAssets.
        if (initializing) {
            return;
        }
        if (paused2) {
            return;
        }
        graphics = canvasGraphics;
        try {

            // Exceptions from a frame are dropped so painting goes on with the next frame.
            updateState();

        } catch (Exception ex) {
        }
        canvasGraphics.setColor(0);
        // Draws the strip below the 297px play area, then restores the play area clip.
        canvasGraphics.setClip(0, 297, 240, 10);
        canvasGraphics.drawRect(0, 297, 240, 10);
        canvasGraphics.setClip(0, 0, 240, 297);

        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Returns low..high-1, or high when both are equal. random is created only in run(), so this
     * must not be called before that.
     */
    public static int randomRange(int low, int high) {
        if (high != low) {
            randomValue = random.nextInt();
            if (randomValue < 0) {
                randomValue *= -1;
            }
            return low + (randomValue) % (high - low);
        }
        return high;
    }

    /**
     * Record layout: byte 0 is the flag, 1-4 settingsRaw, 5 energy, 6-10 the two picks, their
     * states and cursorRow, 11-15 the options, 16-19 power, 20 comboPower. Slot 2 then fills 21-29
     * and other slots fill 21-22. All 33 bytes are always written, so bytes left from an earlier
     * save go along. Each value is cut to one byte, so values above 127 come back negative unless
     * masked when read.
     */
    public void saveRecord(boolean flag, int slot) {
        try {
            index = 1;
            innerIndex = 0;
            while (innerIndex < 4) {
                recordBuffer[index++] = (byte) (settingsRaw[innerIndex]);
                innerIndex++;
            }

            recordBuffer[index++] = (byte) energy;
            recordBuffer[index++] = (byte) chosen[0];
            recordBuffer[index++] = (byte) chosenState[0];
            recordBuffer[index++] = (byte) chosen[1];
            recordBuffer[index++] = (byte) chosenState[1];
            recordBuffer[index++] = (byte) cursorRow;

            recordBuffer[index++] = (byte) difficulty2;

            recordBuffer[index++] = (byte) sfxLevel;

            recordBuffer[index++] = (byte) (hints ? 1 : 0);

            recordBuffer[index++] = (byte) (isSoundOn ? 1 : 0);
            recordBuffer[index++] = (byte) (autoSave ? 1 : 0);
            // Stored big-endian: power 0x01020304 is written as 1, 2, 3, 4 in bytes 16-19.
            recordBuffer[index++] = (byte) ((power & 4278190080L /*0xff000000*/) >> 24);
            recordBuffer[index++] = (byte) ((power & 16711680) >> 16);
            recordBuffer[index++] = (byte) ((power & 65280) >> 8);
            recordBuffer[index++] = (byte) (power & 255);
            recordBuffer[index++] = (byte) comboPower;

            if (slot == 2) {
                recordBuffer[index++] = (byte) ((scores[0] >> 24) & 255);
                recordBuffer[index++] = (byte) ((scores[0] >> 16) & 255);
                recordBuffer[index++] = (byte) ((scores[0] >> 8) & 255);
                recordBuffer[index++] = (byte) (scores[0] & 255);
                recordBuffer[index++] = (byte) actionCount;
                recordBuffer[index++] = flags[0];
                recordBuffer[index++] = flags[1];
                recordBuffer[index++] = (byte) (players[0].chargeMeter);
                recordBuffer[index++] = (byte) (players[1].chargeMeter);
            } else {
                recordBuffer[index++] = (byte) players[0].health;
                recordBuffer[index++] = (byte) difficulty;
            }

            RecordStore store = RecordStore.openRecordStore("ROK", true);
            // Record ids start at 1 and here equal the slot. With only record 1 present, a filler
            // record with flag 0 is added as id 2 so the save below lands as id 3.
            if (slot == 3 && store.getNumRecords() == 1) {
                recordBuffer[0] = 0;
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            recordBuffer[0] = (byte) (flag ? 1 : 0);

            // With exactly slot-1 records the next add gets id slot; otherwise that id is
            // overwritten. This holds only while records are never deleted.
            if ((store.getNumRecords()) == slot - 1) {
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            } else {
                store.setRecord(slot, recordBuffer, 0, recordBuffer.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
