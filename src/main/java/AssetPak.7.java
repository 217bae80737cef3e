import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the game's shared state; processTransition runs one step of the menu and
 * match-loading state machine per call.
 */
public final class AssetPak extends Canvas implements Runnable {
    public static AdSplashScreen engine = null;

    // Game state

    public static boolean paused = false;
    public static boolean busy2 = false;

    public static byte[][] dataBlobs;

    public static byte[][] stringData;

    public static Image[] images = null;

    public static Graphics graphics = null;

    // Animation / timer state

    public static int frameCounter = 0;
    public long lastFrameTime = 0L;
    public static long clock = 0L;
    public static int counter = 0;
    public static boolean dialogOpen = false;
    public static boolean allowSelect = true;
    public static int currentScene = -1;

    /** The current screen title string. */
    public static String titleText;
    public static boolean justStarted = false;

    public static int keyFlags = 0;
    public static AnimPack[] buttons = new AnimPack[2];
    public static AnimPack anchorB = new AnimPack();
    /** Sprite instance used for the menu graphic. */
    public static SpriteAnimator menu = new SpriteAnimator();
    /** Data objects of both fighters. */
    public static Fighter[] players = new Fighter[2];

    public int cursorRow;

    public static int[] chosen = new int[2];

    public int[] chosenState = new int[2];

    public int[] chosenLevel = new int[2];

    public static int[] scores = new int[2];

    public static boolean bonusAwarded = false;

    public byte[] flags = new byte[2];

    public static boolean hitFlag = false;

    public int[] settingsRaw = new int[4];

    public static int mode = 0;

    public static int energy = 0;

    public int cursor2 = 0;

    public int cursor = 0;

    public static int difficulty = 0;

    public int actionCount = 0;

    public byte quality = 3;

    public static int menuIndex2 = 0;

    public static boolean autoAdvance = false;

    public static int progress = 0;

    public static boolean bonusFlag = false;

    public static int bonus = 0;

    public static int defaultSpeed = 0;

    public static boolean isPendingReset = false;

    public static int[] highScores = new int[10];

    public static int comboPower = 0;

    /**
     * One icon id per fighter index 0..6.
     */
    public static byte[] iconIds = {(byte) 12,
            (byte) 13,
            (byte) 14,
            (byte) 15,
            (byte) 22,
            (byte) 16,
            (byte) 17
    };

    /**
     * Nine entries indexed by energy in mode 0.
     */
    public static byte[] sequenceA = {(byte) 9,
            (byte) 10,
            (byte) 7,
            (byte) 11,
            (byte) 12,
            (byte) 8,
            (byte) 13,
            (byte) 5,
            (byte) 6
    };

    /**
     * Seven entries indexed by energy % 7 outside mode 0.
     */
    public static byte[] sequenceB = {(byte) 9,
            (byte) 10,
            (byte) 11,
            (byte) 12,
            (byte) 13,
            (byte) 5,
            (byte) 6
    };

    /**
     * Nine pairs indexed by energy in mode 0, used by state 22.
     */
    public static byte[][] pairTable = {new byte[] {(byte) 0, (byte) 0},
            new byte[] {(byte) 0, (byte) 1},
            new byte[] {(byte) 0, (byte) 2},
            new byte[] {(byte) 3, (byte) 0},
            new byte[] {(byte) 3, (byte) 1},
            new byte[] {(byte) 1, (byte) 0},
            new byte[] {(byte) 1, (byte) 1},
            new byte[] {(byte) 2, (byte) 0},
            new byte[] {(byte) 2, (byte) 1}
    };

    /** Keys down in the current frame (bitmask). */
    public static int keysDown;

    /** Keys down in the previous frame (bitmask). */
    public static int keysPrev;

    public static boolean allowCancel = false;

    public static String currentPak;

    public static boolean busy;

    public static int collectedBits;

    public static boolean needsReset = false;

    public int index;

    public int innerIndex;

    public int deltaX;

    public int deltaY;


    public int currentSelection;

    /**
     * States 21 and 22 have no constant and sit between STATE_MATCH_INTRO and STATE_ROUND_INTRO.
     */
    public static final byte STATE_TITLE_DELAY = 0;

    public static final byte STATE_MAIN_MENU = 5;
    public static final byte STATE_MODE_SELECT = 7;
    public static final byte STATE_CHARACTER_SELECT = 8;
    public static final byte STATE_CHAR_SELECT_SETTINGS = 9;
    public static final byte STATE_OPPONENT_SELECT = 10;
    public static final byte STATE_SELECTION_CONFIRM = 11;
    public static final byte STATE_LOADING_MATCH = 18;
    public static final byte STATE_MATCH_START = 19;
    public static final byte STATE_MATCH_INTRO = 20;
    public static final byte STATE_ROUND_INTRO = 23;
    public static final byte STATE_FIGHTING = 24;
    public static final byte STATE_BONUS_GAME = 58;
    public static final byte STATE_BONUS_DLG = 59;

    /** Current game state. */
    public static byte state = STATE_TITLE_DELAY;


    /**
     * Advances the current game state by one step.
     */
    public void processTransition() {
        switch(state) {
            case STATE_MODE_SELECT:
                counter++;
                drawHeader();
                graphics.setClip(0, 0, 240, 297);
                int loX = 17;
                for(int i=0; i < 3; i++) {
                    int mw = spriteWidth(dataBlobs[21 + i], 1);
                    if (i == menuIndex2) {
                        this.menu.play(6);
                        // Blinks the arrows: frame 0 for two of every five frames, frame 1 for the
                        // other three.
                        this.menu.jumpToFrame((frameCounter % 5 < 2) ? 0 : 1);
                        this.menu.facingRight = true;
                        // Arrows are drawn mw + 50 apart around the centred item; facingRight
                        // mirrors the right-hand one and is set back to true afterwards.
                        this.menu.render((240 - mw - 50) / 2,148 + i * 17 - 6 - loX,false);
                        this.menu.facingRight = false;
                        this.menu.jumpToFrame((frameCounter % 5 < 2) ? 0 : 1);
                        this.menu.render((240 + mw + 50) / 2,148 + i * 17 - 6 - loX,false);
                        this.menu.facingRight = true;
                    }
                    drawSprite(dataBlobs[21 + i], 1,120,148 + i * 17 - loX,3);
                }
                drawPanels(20,86);
                // keysDown & ~keysPrev: keys newly pressed in this frame
                if ((keysDown & ~keysPrev & 2097152) != 0) {
                    this.state = STATE_MAIN_MENU;
                }
                else if ((keysDown & ~keysPrev & 32770) != 0) {
                    // menuIndex2 cycles through 0..2 in both directions.
                    this.menuIndex2 = this.menuIndex2 == 2 ? 0 : this.menuIndex2 + 1;
                }
                else if ((keysDown & ~keysPrev & 513) != 0) {
                    this.menuIndex2 = this.menuIndex2 == 0 ? 2 : this.menuIndex2 - 1;
                }
                else if ((keysDown & ~keysPrev & 4198416) != 0) {
                    this.state = STATE_CHARACTER_SELECT;
                    // difficulty equals the highlighted item 0, 1 or 2.
                    this.difficulty = 0 + this.menuIndex2;
                    if (this.mode == 0) {
                        flushState();
                    }
                    this.actionCount = 0;
                    this.keyFlags = 0;
                    this.flags[0] = 0;
                    this.flags[1] = 0;
                }
                break;

            // This case falls through into the next one, so the music and cursor reset happen once
            // and the same call already handles input for STATE_CHAR_SELECT_SETTINGS.
            case STATE_CHARACTER_SELECT:
                    playBgm(1,1,100);
                    state = STATE_CHAR_SELECT_SETTINGS;
                    cursor = 0;
                    dialogOpen = false;
                    clearHints();
                case STATE_CHAR_SELECT_SETTINGS:
                case STATE_OPPONENT_SELECT:
                advanceFrame();
                if ((keysDown & ~keysPrev & 2097152) != 0) {
                    busy = false;
                    state = STATE_MAIN_MENU;
                    startTransition(1,1,100,10);
                    loadHighScores();
                    if ((quality & 4) != 0) {
                        // (byte) -5 clears only the bit of value 4, and -9 below clears only the
                        // bit of value 8.
                        quality &= (byte) -5;
                    }
                    if ((quality & 8) != 0) {
                        quality &= (byte) -9;
                    }
                    flushState();
                    break;
                }
                else {
                    if (allowCancel && (keysDown & ~keysPrev & 262144) != 0) {
                        quality = 0;
                    }
                    this.innerIndex = 0;
                    if ((this.state == 10) && (this.mode != 1) && (this.mode != 5)) {
                        if ((this.state == 10) && ((this.mode == 0) || (this.mode == 1) || (this.mode == 2))) {
                            // Runs every fourth frame: the first tick moves the cursor onto
                            // chosen[1], a later tick confirms it with innerIndex 2 or 3 taken
                            // from chosenState[1].
                            if ((frameCounter & 3) == 0) {
                                if (this.chosen[1] == this.cursor) {
                                    this.currentSelection = this.chosen[1];
                                    this.innerIndex = 2 + this.chosenState[1];
                                } else {
                                    this.cursor = this.chosen[1];
                                }
                            }
                        }
                    } else {
                        if ((dialogOpen) || ((keysDown & ~keysPrev & 33283) != 0)) {
                            this.innerIndex = 1;
                            this.deltaX = this.cursor;
                            // Toggles between the two rows of four (0-3 and 4-7), e.g. 2 becomes 6
                            // and 5 becomes 1; slot 5 is skipped to 4 when quality bit 1 is set,
                            // and slot 6 to 7 when bit 2 is set.
                            this.cursor = this.cursor > 3 ? this.cursor - 4 : this.cursor + 4;
                            if ((this.cursor == 5) && ((quality & 1) != 0)) {
                                this.cursor = 4;
                            }
                            if ((this.cursor == 6) && ((quality & 2) != 0)) {
                                this.cursor = 7;
                            }
                        }
                        if ((dialogOpen) || ((keysDown & ~keysPrev & 2052) != 0)) {
                            // Moves left and wraps within the row: 0 goes to 3, 4 goes to 7. Slot
                            // 6 is tested before 5, so with both quality bits set 7 steps down to
                            // 4.
                            this.cursor = this.cursor != 0 && this.cursor != 4 ? this.cursor - 1 : this.cursor + 3;
                            if ((this.cursor == 6) && ((quality & 2) != 0)) {
                                this.cursor--;
                            }
                            if ((this.cursor == 5) && ((quality & 1) != 0)) {
                                this.cursor--;
                            }
                            this.innerIndex = 1;
                            if (this.mode == 1) {
                                for(this.index = 0; this.index < 3; this.index++) {
                                    if (( this.state != STATE_CHAR_SELECT_SETTINGS) && ( state != STATE_OPPONENT_SELECT)) {
                                        if (((this.collectedBits & 1 << this.cursor) == 0) && ((this.cursor != 6) || ((quality & 2) == 0)) && ((this.cursor != 5) || ((quality & 1) == 0))) {
                                            break;
                                        }
                                        // Steps left inside the same row of four; the added 4
                                        // keeps the modulo non-negative, e.g. 4 gives 4 + (3 % 4)
                                        // = 7.
                                        this.cursor = (int) (this.cursor / 4) * 4 + (this.cursor - 1 + 4) % 4;
                                    }
                                }
                            }
                        }
                        if ((dialogOpen) || (((keysDown & ~keysPrev) & 8200) != 0)) {
                            // Moves right and wraps within the row: 3 goes to 0, 7 goes to 4. Slot
                            // 5 is tested before 6, so with both bits set 4 steps up to 7.
                            this.cursor = this.cursor != 3 && this.cursor != 7 ? this.cursor + 1 : this.cursor - 3;
                            if ((this.cursor == 5) && ((this.quality & 1) != 0)) {
                                this.cursor++;
                            }
                            if ((this.cursor == 6) && ((this.quality & 2) != 0)) {
                                this.cursor++;
                            }
                            this.innerIndex = 1;
                            if (this.mode == 1) {
                                for(this.index = 0; this.index < 3; this.index++) {
                                    if ((state != 9) && (state != 10)) {
                                        if (((this.collectedBits & 1 << this.cursor) == 0) && ((this.cursor != 6) || ((this.quality & 2) == 0)) && ((this.cursor != 5) || ((this.quality & 1) == 0)))
                                            break;
                                        this.cursor = (int) (this.cursor / 4) * 4 + (this.cursor + 1) % 4;
                                    }
                                }
                            }
                        }
                        this.dialogOpen = false;
                        if ((keysDown & ~keysPrev & 4198416) != 0) {
                            this.innerIndex = 2;
                        }
                        else if ((keysDown & ~keysPrev & 131104) != 0) {
                            this.innerIndex = 3;
                        }
                        // innerIndex is saved before loadHighScores and flushState and restored
                        // after them, so the choice read from this frame's keys is what the code
                        // below acts on.
                        if (((this.innerIndex > 1) && ((this.quality & 4) != 0)) || ((this.innerIndex > 1) && ((this.quality & 8) != 0))) {
                            int sli = this.innerIndex;
                            loadHighScores();
                            if ((this.quality & 4) != 0) {
                                this.quality &= -5;
                            }
                            if ((this.quality & 8) != 0) {
                                this.quality &= -9;
                            }
                            flushState();
                            this.innerIndex = sli;
                        }
                        // Moving onto slot 7 resets currentSelection to 0.
                        if ((this.innerIndex == 1) && (this.cursor == 7)) {
                            this.currentSelection = 0;
                        }
                    }
                    if (this.innerIndex > 1) {
                        if (this.mode != 1) {
                            startTransition(1,1,100,10);
                        }
                        if (this.state == STATE_CHAR_SELECT_SETTINGS ) {
                            this.chosen[0] = this.currentSelection;
                            // innerIndex 2 gives state 0 and innerIndex 3 gives state 1.
                            this.chosenState[0] = this.innerIndex == 2 ? 0 : 1;
                        }
                        else if (this.state == STATE_OPPONENT_SELECT ) {
                            this.chosen[1] = this.currentSelection;
                            // The opponent takes the other of states 0 and 1; mode 5 always uses
                            // state 2.
                            this.chosenState[1] = 1 - this.chosenState[0];
                            if (this.mode == 5) {
                                this.chosenState[1] = 2;
                            }
                            this.allowSelect = false;
                            advanceFrame();
                        }
                        if (this.state == STATE_CHAR_SELECT_SETTINGS) {
                            if ((this.mode != 0) && (this.mode != 2)) {
                                this.dialogOpen = true;
                                this.cursor = 0;
                                this.state = STATE_OPPONENT_SELECT;
                            } else {
                                this.state = STATE_SELECTION_CONFIRM;
                            }
                            this.cursor = 0;
                        } else {
                            // Slots 9 to 41 and both fighters' data are released before
                            // loadAssets2 and System.gc so the old references no longer hold
                            // memory while the match loads.
                            for(this.index = 9; this.index <= 41; this.index++) {
                                images[this.index] = null;
                            }
                            images[9] = null;
                            players[0].bytecode = null;
                            players[0].stateTable = null;
                            images[10] = null;
                            players[1].bytecode = null;
                            players[1].stateTable = null;
                            loadAssets2();
                            System.gc();
                            state = STATE_LOADING_MATCH;
                            // When justStarted is set, player one's score is carried into the new
                            // match; the opponent's score is always reset.
                            if (!justStarted) {
                                scores[0] = 0;
                            }
                            scores[1] = 0;
                        }
                    }
                }
                break;
            case STATE_SELECTION_CONFIRM:
                if (this.mode == 0) {
                    // In mode 0 energy indexes sequenceA directly, so it must stay within 0..8;
                    // other modes wrap it over the seven entries of sequenceB, e.g. energy 9 gives
                    // 9 % 7 = 2, which maps to 11.
                    this.index = sequenceA[this.energy];
                } else {
                    this.index = this.energy % 7;
                    this.index = sequenceB[this.index];
                }
                // Values 9 to 12 use settingsRaw slot index - 9. A new random pick must differ
                // from player one's fighter and from every earlier slot, e.g. for 11 it must
                // differ from slots 0 and 1.
                if ((this.index >= 9) && (this.index <= 12)) {
                    // In mode 2 from energy 7 onward the picks stored in settingsRaw are reused.
                    if ((this.mode == 2) && (this.energy >= 7)) {
                        this.chosenState[1] = 1 - this.chosenState[0];
                        this.chosen[1] = this.settingsRaw[(this.index - 9)];
                    } else {
                        // a clashing random pick is retried on a later call
                        int nh = randomRange(0,5);
                        if (nh == this.chosen[0]) {
                            return;
                        }
                        if( (this.index >= 10) && (nh == this.settingsRaw[0])) {
                            return;
                        }
                        if ((this.index >= 11) && (nh == this.settingsRaw[1])) {
                            return;
                        }
                        if ( (this.index >= 12) && (nh == this.settingsRaw[2])) {
                            return;
                        }
                        this.chosenState[1] = 1 - this.chosenState[0];
                        this.chosen[1] = nh;
                        this.settingsRaw[this.index - 9] = this.chosen[1];
                    }
                } else if (this.index == 13) {
                    if ((this.chosen[0] == 5) || (this.chosen[0] == 6)) {
                        for(this.index = 0; this.index < 5; this.index++) {
                            for(this.innerIndex = 0; this.innerIndex < 4; this.innerIndex++) {
                                if (this.settingsRaw[this.innerIndex] == this.index) {
                                    break;
                                }
                            }
                            // The inner loop ends with innerIndex 4 only when this value appears
                            // in none of the four settingsRaw slots.
                            if (this.innerIndex == 4) {
                                this.deltaX = this.index;
                                break;
                            }
                        }
                        this.chosenState[1] = 1 - this.chosenState[0];
                        this.chosen[1] = this.deltaX;
                    } else {
                        this.chosenState[1] = 1 - this.chosenState[0];
                        this.chosen[1] = this.chosen[0];
                    }
                } else {
                    // Any other value is the opponent itself; a mirror match gives the opponent
                    // the other state.
                    this.chosen[1] = this.index;
                    if (this.chosen[1] == this.chosen[0]) {
                        this.chosenState[1] = 1 - this.chosenState[0];
                    } else {
                        this.chosenState[1] = 0;
                    }
                }

                if (this.energy != 0) {
                    if ((this.chosen[1] != 7) && (this.chosen[1] != 8)) {
                        this.hitFlag = false;
                    } else {
                        this.hitFlag = true;
                    }
                    // Opponents 7 and 8 go straight to STATE_MATCH_INTRO without the loading step,
                    // and hitFlag later selects the progress screen.
                    if (hitFlag) {
                        this.state = 20;
                    } else {
                        this.state = STATE_LOADING_MATCH;
                    }
                    if( (this.mode == 0) || (this.mode == 2)) {
                        saveRecord(true, (this.mode == 0 ? 2 : 3));
                    }
                    break;
                } else {
                    if ((this.mode == 0) || (this.mode == 2)) {
                        saveRecord(true, (this.mode == 0 ? 2 : 3));
                    }
                    // dialogOpen makes the next call run the cursor-movement steps once as though
                    // their keys were pressed; it is cleared after them.
                    this.dialogOpen = true;
                    this.cursor = 0;
                    this.state = STATE_OPPONENT_SELECT;
                    this.cursor = this.chosen[1];
                    break;
                }
            case STATE_LOADING_MATCH:
                freeLevelData();
                unloadLevel();
                currentPak = null;
                System.gc();
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                this.index = chosen[0];
                this.innerIndex = chosen[1];
                // State 2 is drawn with the same sprite variant as state 1.
                this.deltaX = this.chosenState[0] > 1 ? 1 : this.chosenState[0];
                this.deltaY = this.chosenState[1] > 1 ? 1 : this.chosenState[1];
                // Each fighter owns two level slots: fighter 3 gives 6 plus the random offset.
                this.chosenLevel[0] = (this.index << 1) + randomRange(0,2);
                this.chosenLevel[1] = (this.innerIndex << 1) + randomRange(0,2);
                // iconIds has seven entries, so chosen values must stay within 0..6 here.
                loadSprite("/SPRITE1.pak",39,this.iconIds[this.index],this.deltaX,3); // Load PLAYER1
                loadSprite("/SPRITE1.pak",40,this.iconIds[this.innerIndex],this.deltaY,3); // Load PLAYER2
            // STATE_LOADING_MATCH falls through to here, so the match setup runs in the same call
            // that loaded both player sprites.
            case STATE_MATCH_START:
                cursor2 = 0;
                this.state = STATE_MATCH_INTRO;
                // Mode 2 clears both flags first, so the forced state 2 below never applies in
                // that mode.
                if (this.mode == 2) {
                    this.bonusFlag = false;
                    this.autoAdvance = false;
                }
                // The opponent's real state is kept in defaultSpeed while state 2 is forced.
                if (this.autoAdvance || ((this.energy == 1) && (bonusFlag))) {
                    this.defaultSpeed = this.chosenState[1];
                    this.chosenState[1] = 2;
                }
                if ((this.hitFlag) || (isPendingReset) || (this.mode == 6)) {
                    drawProgressScreen(0);
                } else {
                    drawTeamSelect();
                }
                break;
            case STATE_MATCH_INTRO:
                state = 21;
                this.cursor = 0;
                break;
            case 21:
                try {
                    // Each step waits 400 ms; an interrupt only ends the wait early.
                    Thread.sleep(400L);
                } catch (Exception ex) {
                    ;
                }
                if (updateAnimState(0,this.cursor) > 0) {
                    this.cursor2++;
                    this.cursor++;
                } else {
                    this.cursor = 0;
                    this.state = 22;
                }
                if ((this.hitFlag) || (isPendingReset) || (this.mode == 6)) {
                    // cursor2 counts steps across the 21, 22 and 23 phases, and integer division
                    // turns it into a percentage: 11 steps give 100, 5 give 45.
                    drawProgressScreen(cursor2 * 100 / 11);
                } else {
                    drawTeamSelect();
                }
                break;
            case 22:
                if (this.mode == 0) {
                    if ((this.quality & 16) == 0) {
                        // pairTable is indexed by energy, so energy must stay within 0..8 unless
                        // quality bit 16 is set.
                        this.index = (byte)(pairTable[energy][0]);
                        this.innerIndex = (byte)(pairTable[energy][1]);
                    } else {
                        this.index = randomRange(0,4);
                        this.innerIndex = randomRange(0,2) + 1;
                        // With index 0 the random innerIndex is raised to at least 2.
                        if (this.index == 0) {
                           this.innerIndex++;
                        }
                    }
                } else {
                    this.index = randomRange(0,4);
                    this.innerIndex = randomRange(0,2);
                }
                this.cursor2++;
                // autoAdvance moves on without waiting for drawTitle.
                if (this.autoAdvance || (drawTitle(index,this.innerIndex) > 0)) {
                    this.cursor = 0;
                    this.state = STATE_ROUND_INTRO;
                }
                if ((this.hitFlag) || (isPendingReset) || (this.mode == 6)) {
                    drawProgressScreen((this.cursor2 * 100) / 11);
                } else {
                    drawTeamSelect();
                }
                break;
            case STATE_ROUND_INTRO:
                if (updateAnimState(1,this.cursor) > 0) {
                    this.cursor2++;
                    this.cursor++;
                    if ((this.hitFlag) || (this.isPendingReset) || (this.mode == 6)) {
                        drawProgressScreen((this.cursor2 * 100) / 11);
                    } else {
                        drawTeamSelect();
                    }
                    break;
                } else {
                    this.cursor = 0;
                    this.state = STATE_FIGHTING;
                }
                // Returning instead of breaking skips the needsReset render at the end of this
                // method for the frame that enters STATE_FIGHTING.
                return;
            case STATE_BONUS_DLG:
                drawHeader();
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                this.index = 217;
                graphics.fillRect(0, this.index, 240, 80);
                drawSprite(dataBlobs[199], 1, 120, this.index + 17,  3);
                drawSprite(dataBlobs[200], 1, 120, this.index + 34, 3);
                drawSprite(dataBlobs[201], 1, 120, this.index + 51, 3);
                drawPanels(82,81);
                if ((this.keysDown & ~this.keysPrev & 2097152) != 0) {
                    this.state = STATE_BONUS_GAME;
                }
                else if ((this.keysDown & ~this.keysPrev & 4194304) != 0) {
                    // The chained assignment clears both scores and comboPower together.
                    this.scores[0] = this.scores[1] = comboPower = 0;
                    saveRecord(false,this.mode == 0 ? 2 : 3);
                    // The title is decoded from the mode's data blob with the platform default
                    // charset.
                    this.titleText = new String(this.dataBlobs[1 + this.mode]).toUpperCase();
                    this.state = STATE_MODE_SELECT;
                    startTransition(1,1,100,10);
                }
                break;
            default:
                // Any state without a case asks for a plain frame render below.
                needsReset = true;
        }
        if (needsReset) {
            renderFrame();
            needsReset = false;
        }
    }

}
