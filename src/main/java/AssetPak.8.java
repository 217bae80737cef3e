import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the battle. Nearly all state is static and shared by every instance. index
 * and innerIndex are scratch values reused by many states, so no state should rely on what another
 * left in them.
 */
public final class AssetPak extends Canvas implements Runnable {
    public static AdSplashScreen engine = null;
    public static boolean initialized = false;
    public static boolean paused = false;
    /**
     * Swaps 1 with 2, 4 with 5 and 6 with 7, so the map is its own inverse.
     */
    public static int[] buttonMap = { 0, 2, 1, 3, 5, 4, 7, 6 };
    public static short[][] frameData;
    public static short[][] frameOffsets;
    public static byte[][] messages;
    public static byte[][] stringData;
    public static boolean gameOver = false;
    public static Image backgroundImage = null;
    public static Image[] images = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public long lastFrameTime = 0L;
    public static long clock = 0L;
    public static int animTick = 0;
    public static int counter = 0;
    public static boolean finished = false;
    public long elapsedTime = 0L;
    public static Object activeFighter = null;
    public static boolean fadeIn = true;
    public static int currentScene = -1;
    public static int hintTimer = -1;
    public static int lastKey = -1;
    public static int dirtyFlags = 0;
    public static String message2 = null;
    public static int menuStep = 0;
    public static int messageIndex = 0;
    public static String titleText;
    public static boolean justStarted = false;
    public static boolean gameStarted = false;
    public static AnimPack[] buttons = new AnimPack[2];
    public static SpriteAnimator anchorA = new SpriteAnimator();
    public static AnimPack anchorB = new AnimPack();
    public static SpriteAnimator bannerSprite = new SpriteAnimator();
    public static Fighter[] players = new Fighter[2];
    public static Fighter[] opponents = new Fighter[2];
    public static int[] chosen = new int[2];
    public static int[] bonusPoints = new int[2];
    /**
     * Seven slots. Slot 6 counts perfect wins, and slots 0 to 4 hold the target-stage results.
     */
    public static int[] levelValues = new int[7];
    public static boolean bonusAwarded = false;
    public byte[] flags = new byte[2];
    public static boolean hitFlag = false;
    public static boolean isTutorial = false;
    public static int totalHits = 0;
    public static int hitCount = 0;
    public static int countdown2 = 0;
    public static int pace;
    public static int missCounter;
    public static int comboCount;
    public static int countdown;
    public static int mode = 0;
    public int difficulty3 = -1;
    public static int energy = 0;
    public int fadeLevel = 100;
    public int cursor2 = 0;
    public int cursor = 0;
    public static int frameFlag = 0;
    public int characterIndex = 0;
    public static int distance = 100;
    public static int difficulty = 0;
    public static int difficulty2 = 3;
    public static int sfxLevel = 1;
    public static boolean isSoundOn = false;
    public int inputValue = 0;
    public int actionCount = 0;
    public static int remaining = 0;
    public static int lastAction = -1;
    public static int lastPressed = -1;
    public static int gameTimer;
    public static int[] comboTimers = new int[2];
    public static boolean autoAdvance = false;
    public static int lastMode = 0;
    public static int outcome = -1;
    public static int flashTimer = 0;
    public static int savedHealthB = 0;
    public static int levelCount = 5;
    public static boolean isIntro = false;
    public static boolean bonusFlag = false;
    public static boolean retry = false;
    /**
     * Nine entries, matching the key loop in state 46.
     */
    public static boolean[] keyDown = new boolean[9];
    public static boolean drawn = false;
    public static int dirtyRegions = 0;
    public static int defaultPlayerCount = 0;
    public static int flagCount = 0;
    public static boolean isTimerRunning = false;
    public static int bonus = 0;
    public static boolean autoSave = true;
    public static int combo = 0;
    public static boolean isPendingReset = false;
    public static int[] highScores = new int[10];
    public static int recordCount = 0;
    public static int power = 0;
    public static int comboPower = 0;
    public static int airborne = 0;
    public static boolean hasBonus = false;
    /**
     * Rows are by difficulty 0 to 3. Column 0 is the first-stage start and column energy + 1 the
     * per-stage step.
     */
    public static int[][] levelStats = new int[][] { { 8, 4, 4, 0, 4, 5, 0, 10, 15, 18 }, { 42, 3, 4, 0, 6, 7, 0, 8, 11, 4 }, { 60, 3, 4, 0, 7, 8, 0, 8, 8, 10 }, { 80, 1, 2, 0, 3, 3, 0, 3, 4, 4 } };
    /**
     * Indexed by difficulty2. The last entry, 0, goes with difficulty2 4, where no time-up is
     * checked.
     */
    public static short[] timeLimits = new short[] { 30, 45, 60, 99, 0 };
    /**
     * Indexed by difficulty 0 to 2.
     */
    public static byte[] guardLimits = new byte[] { 26, 42, 52 };
    public boolean active2 = true;
    /**
     * These four arrays have 12 entries, matching the loop that stops spawned entries.
     */
    public static int[] hitTimers = new int[12];
    public static int[] hitDelays = new int[12];
    public static int[] moveFlags = new int[12];
    public static int[] moveCodes = new int[12];
    public static SpriteAnimator[] hitboxes;
    public static int moveIndex;
    public static int keysDown;
    public static int keysPrev;
    public static boolean allowCancel = false;
    public static byte comboKey = -1;
    public static int roundIndex = 0;
    public static int cameraY = 0;
    public static int lastY = 0;
    public static int backdropX = 0;
    public static int backdropY = -94;
    public static byte[] buffer = new byte[1024];
    public static int bufferOffset;
    public static long deadline;
    public static int frameIndex;
    public static boolean locked;
    public static boolean needsReset = false;
    public static byte[] currentImage;
    public int index;
    public int innerIndex;
    public static byte state = 0;
    public static int randomValue = 0;

    /**
     * Runs one step of the battle per call, chosen by state. Setup takes states 24 to 28, one per
     * call. 29 slides the backdrop in and shows the banner, 30 is the normal fight and 46 the
     * auto-advance fight. 37 to 42 are the two target stages and their results.
     */
    public void updateBattle() {
        switch (state) {
            case 24:
                players[0].arena.pack = buttons[0];
                state = 25;
                break;
            case 25:
                players[1].arena.pack = buttons[1];
                state = 26;
                isPendingReset = false;
                break;
            case 26:
                players[0].arena.play(0);
                players[1].arena.play(0);
                if (isSoundOn) {
                    players[0].chargeMeter = 100;
                    players[1].chargeMeter = 100;
                } else if (!initialized || actionCount == 0) {
                    players[0].chargeMeter = 0;
                    players[1].chargeMeter = 0;
                }
                // Power and bonus reset only on stage 0 and only before initialization.
                if (energy == 0 && !initialized) {
                    power = 0;
                    comboPower = 0;
                    hasBonus = false;
                }
                state = 27;
                break;
            case 27:
                players[0].isLocked = false;
                players[0].setSizeTier(0);
                if (mode == 4) {
                    players[1].isLocked = false;
                    players[0].setSizeTier(1);
                    players[1].setSizeTier(2);
                } else if (mode == 5) {
                    players[1].isLocked = false;
                    players[1].setSizeTier(3);
                } else {
                    players[1].isLocked = true;
                    players[1].setSizeTier(3);
                }
                // autoAdvance overrides the mode's setup: player 1 is unlocked, with tiers 0 and
                // 3.
                if (autoAdvance) {
                    players[1].isLocked = false;
                    lastMode = mode;
                    players[0].setSizeTier(0);
                    players[1].setSizeTier(3);
                }
                if (mode == 2) {
                    inputValue = 1;
                } else {
                    inputValue = sfxLevel + 1;
                }
                if (mode == 0) {
                    if (energy == 0) {
                        // Example: at difficulty 0, posX starts at 8 and each stage adds 4, giving
                        // 12 on the first stage. For later stages it builds on the previous value.
                        // levelStats needs difficulty 0 to 3 and energy at most 8.
                        players[1].posX = levelStats[difficulty][energy];
                    }
                    players[1].posX += levelStats[difficulty][(energy + 1)];
                } else if (mode == 2 || mode == 1) {
                    if (energy == 0) {
                        players[1].posX = guardLimits[difficulty];
                    }
                    // At difficulty 0 each stage adds (100 - 26) / 21 = 3. guardLimits allows only
                    // difficulty 0 to 2 in these modes.
                    players[1].posX += (100 - guardLimits[difficulty]) / 21;
                    if (players[1].posX > 100) {
                        players[1].posX = 100;
                    }
                }
                index = 0;
                while (index < 7) {
                    levelValues[index] = 0;
                    index++;
                }
                // Round-win counters reset only before initialization.
                if (!initialized) {
                    flags[0] = 0;
                    flags[1] = 0;
                }
                state = 28;
                break;
            case 28:
                gameOver = false;
                locked = false;
                hintTimer = -1;
                currentScene = -1;
                active2 = false;
                backdropX = 40;
                backdropY = -94;
                cameraY = backdropX;
                lastY = backdropY;
                // 511 sets all nine low bits.
                dirtyFlags = 511;
                message2 = null;
                messageIndex = -1;
                resetHud();
                cursor = 0;
                bonusPoints[0] = 0;
                bonusPoints[1] = 0;
                // Only slots 0 to 5 are cleared here; slot 6 is left as it is.
                index = 0;
                while (index < 6) {
                    levelValues[index] = 0;
                    index++;
                }
                activeFighter = null;
                players[0].setActive(true);
                // With backdropX at 40 the fighters stand at 108 and 212, which is 104 apart.
                players[0].screenX = backdropX + 68;
                players[0].screenY = 168;
                players[0].facingRight = true;
                players[0].opponent = players[1];
                players[0].currentAction = -1;
                players[0].arena.visible = true;
                // later stages of this mode carry the health over, topped up by the remaining stage count
                if (mode == 2 && (energy != 0 || actionCount != 0)) {
                    players[0].health = fadeLevel;
                    // This is (11 - energy) * 5, since the *100/100 cancels. At energy 3 it adds
                    // 40; from energy 11 on nothing is added.
                    index = (11 - energy) * 5 * 100 / 100;
                    if (index > 0) {
                        players[0].health += index;
                    }
                    if (players[0].health > 100) {
                        players[0].health = 100;
                    }
                } else {
                    players[0].health = 100;
                }
                players[1].setActive(true);
                players[1].screenX = backdropX + 240 - 68;
                players[1].screenY = 168;
                players[1].facingRight = false;
                players[1].opponent = players[0];
                players[1].currentAction = -1;
                players[1].arena.visible = true;
                players[1].health = 100;
                players[0].setAction(0);
                if (!hitFlag) {
                    players[1].setAction(0);
                }
                players[0].updateAnimation();
                if (!hitFlag) {
                    players[1].updateAnimation();
                }
                // difficulty2 must be 0 to 4; 4 selects the 0 entry, which goes with the disabled
                // time-up check.
                frameIndex = remaining = timeLimits[difficulty2];
                opponents[0] = players[1];
                opponents[1] = players[0];
                // chosen[1] of 7 or 8 skips the banner and goes to the two target stages.
                if (chosen[1] == 7) {
                    state = 37;
                    break;
                }
                if (chosen[1] == 8) {
                    state = 40;
                    break;
                }
                if (mode == 0 && energy == 1 && bonusFlag) {
                    autoAdvance = true;
                }
                // Auto-advance stages run in state 46 with difficulty2 at 4, so time never runs
                // out. The old setting is kept in defaultPlayerCount, and the charge meters are
                // kept in flashTimer and savedHealthB.
                if (autoAdvance && (mode == 0 || mode == 6)) {
                    state = 46;
                    flashTimer = players[0].chargeMeter;
                    savedHealthB = players[1].chargeMeter;
                    defaultPlayerCount = difficulty2;
                    difficulty2 = 4;
                    players[1].chargeMeter = 0;
                    players[0].chargeMeter = 0;
                    outcome = 0;
                    animTick = 50;
                    resetTutorialInput();
                    retry = false;
                    // Pulled 10 in from the usual 108 and 212.
                    players[0].screenX = backdropX + 68 + 10;
                    players[1].screenX = backdropX + 240 - 68 - 10;
                    if (actionCount == 0) {
                        if (energy == 0) {
                            levelCount = 5;
                            isIntro = true;
                            bonusFlag = false;
                        } else if (energy == 1) {
                            levelCount = 4;
                            autoAdvance = true;
                            isIntro = false;
                            bonusFlag = true;
                        }
                        players[1].isLocked = false;
                        lastMode = mode;
                        players[0].setSizeTier(0);
                        players[1].setSizeTier(3);
                    }
                    dirtyRegions = 3;
                    break;
                }
                // With animTick at -1 the banner waits until cursor turns on.
                animTick = -1;
                state = 29;
                backdropY = -154;
                playSound(0, 1, 100);
                break;
            case 29:
                paintStage();
                if (cursor != 0) {
                    players[0].updateAnimation();
                    players[1].updateAnimation();
                }
                updateCamera();
                if (cursor != 0) {
                    opponents[0].draw();
                    opponents[1].draw();
                }
                drawOverlay();
                // slide the backdrop into place before the round banner
                if (backdropY != -94) {
                    // Steps of 2 land exactly on -94 only because the start value -154 is an even
                    // 60 away; an odd gap would step past -94 and the slide would never stop.
                    backdropY += 2;
                }
                // From -154 this turns true at -112, after 21 steps. Until then the fighters are
                // neither animated nor drawn, and the banner count starts at 60.
                if (backdropY > -114 && cursor == 0) {
                    cursor = 1;
                    animTick = 60;
                } else if (backdropY == -94 && !active2) {
                    active2 = true;
                }
                if (cursor == 0) {
                    break;
                }
                // A fresh press of 0x40000 sets -1, skipping the banner straight to the fight.
                if (allowCancel && (keysDown & ~keysPrev & 0x40000) != 0) {
                    animTick = -1;
                }
                if (state == 29) {
                    if (animTick > 20) {
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.frameTick = 0;
                        bannerSprite.play(0);
                        bannerSprite.setVariant(actionCount);
                        // Modes 5 and 2 draw no first banner frame, but the screen is still
                        // flushed.
                        if (mode != 5 && mode != 2) {
                            bannerSprite.draw(120, 148, false);
                        }
                        flushScreen();
                    } else if (animTick > 0) {
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.frameTick = 0;
                        bannerSprite.play(1);
                        bannerSprite.draw(120, 148, false);
                        flushScreen();
                    } else {
                        state = 30;
                        dirtyFlags = 0;
                        if (mode == 5) {
                            animTick = 20;
                        }
                    }
                }
                moveIndex = 0;
                break;
            case 30:
            case 46:
                flushScreen();
                if (state != 46) {
                    paintStage();
                    // 0 and 1 knock out once and clear comboKey; 2 and 3 stay set and force that
                    // health to 0 on every frame.
                    switch (comboKey) {
                        case 0:
                            players[1].health = 0;
                            comboKey = -1;
                            break;
                        case 1:
                            players[0].health = 0;
                            comboKey = -1;
                            break;
                        case 2:
                            players[1].health = 0;
                            break;
                        case 3:
                            players[0].health = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Refilled on every frame while this holds.
                if (bonusFlag && outcome == 2) {
                    players[1].chargeMeter = 100;
                }
                // The training opponent's meter is pinned at 25, and bit 8 is raised every frame.
                if (mode == 5) {
                    players[1].chargeMeter = 25;
                    dirtyFlags |= 8;
                }
                distance = Math.abs(players[0].screenX - players[1].screenX);
                index = 0;
                while (index < 2) {
                    if (players[index].isLocked) {
                        if (autoAdvance) {
                            // flagCount is shared by both fighters, so when both are locked only
                            // the first to see 30 acts and resets it. It grows only while animTick
                            // is under 20.
                            if (flagCount == 30) {
                                players[index].autoAct();
                                flagCount = 0;
                            }
                            if (animTick < 20) {
                                flagCount++;
                            }
                        } else {
                            players[index].updateAi();
                        }
                    } else if (mode == 5 && index == 1) {
                        players[index].updateDummy();
                    } else {
                        players[index].handleInput();
                    }
                    index++;
                }
                updateEffects();
                // decide which fighter is drawn on top
                if (players[0].busy != 0 && players[0].actionTimer < 0) {
                    opponents[0] = players[0];
                    opponents[1] = players[1];
                } else if (players[1].busy == 0 && players[0].actionTimer < 0) {
                    if (opponents[1] == players[0] && players[1].arena.frame > 0) {
                        opponents[0] = players[0];
                        opponents[1] = players[1];
                    } else if (opponents[1] == players[1] && players[0].arena.frame > 0) {
                        opponents[0] = players[1];
                        opponents[1] = players[0];
                    }
                } else {
                    opponents[0] = players[1];
                    opponents[1] = players[0];
                }
                clampToStage(players[0]);
                clampToStage(players[1]);
                // Player 0 is tested first, so when both overlap only player 0 gets hitState 2.
                if (players[0].checkOverlap(players[1].arena, true, true) == -1) {
                    players[0].hitState = 2;
                } else if (players[1].checkOverlap(players[0].arena, true, true) == -1) {
                    players[1].hitState = 2;
                }
                // null animates both fighters; a fighter held here animates only itself; any other
                // object animates neither.
                if (activeFighter == null) {
                    players[0].updateAnimation();
                    players[1].updateAnimation();
                } else if (activeFighter == players[0]) {
                    players[0].updateAnimation();
                } else if (activeFighter == players[1]) {
                    players[1].updateAnimation();
                }
                // The timer ticks only in state 30, never in 46, and not while activeFighter is
                // set.
                if (state == 30 && finished && activeFighter == null) {
                    remaining--;
                    dirtyFlags |= 0x40;
                }
                updateCamera();
                if (state == 46) {
                    if (isIntro) {
                        // Intro outcomes cap player 0's meter: below 2 it is cleared, 2 caps it at
                        // 25, 3 at 50 and 4 at 100.
                        if (outcome < 2) {
                            players[0].chargeMeter = 0;
                            players[1].chargeMeter = 0;
                        }
                        if (outcome == 2 && players[0].chargeMeter > 25) {
                            players[0].chargeMeter = 25;
                        } else if (outcome == 3 && players[0].chargeMeter > 50) {
                            players[0].chargeMeter = 50;
                        } else if (outcome == 4 && players[0].chargeMeter > 100) {
                            players[0].chargeMeter = 100;
                        }
                    }
                    if (animTick >= 20) {
                        dirtyRegions = 3;
                    }
                    // The retry window runs from just under bonus down to 20, with the text shown
                    // on every fourth tick. At 20 the tutorial advances, which may move state out
                    // of 46.
                    if (animTick < bonus && animTick >= 20 && retry) {
                        if ((animTick & 3) == 0) {
                            drawText(messages[76], 0, 120, 100, 17);
                        }
                        if (animTick == 20) {
                            retry = false;
                            resetTutorialInput();
                            advanceTutorial();
                            if (state != 46) {
                                break;
                            }
                        }
                    }
                    if (animTick < 20) {
                        if (isIntro) {
                            if (animTick == 19) {
                                currentImage = messages[184 + outcome];
                                if (outcome < 2) {
                                    showMessage(currentImage, 1, 121, 60);
                                } else {
                                    showMessage(currentImage, 1, 224, 60);
                                }
                            }
                            drawText(messages[182], 0, 120, 78, 17);
                            drawTextBlock(buffer, bufferOffset, 1, 8, 100, 20);
                        } else if (bonusFlag) {
                            if (animTick == 19) {
                                currentImage = messages[189 + outcome];
                                if (outcome == 0) {
                                    showMessage(currentImage, 1, 145, 60);
                                } else if (outcome == 1) {
                                    showMessage(currentImage, 1, 235, 60);
                                } else {
                                    showMessage(currentImage, 1, 224, 60);
                                }
                            }
                            drawText(messages[183], 0, 120, 78, 17);
                            if (outcome == 1) {
                                drawTextBlock(buffer, bufferOffset, 1, 1, 100, 20);
                            } else {
                                drawTextBlock(buffer, bufferOffset, 1, 8, 100, 20);
                            }
                            if (outcome == 0) {
                                anchorA.play(9);
                                anchorA.setFrame(0);
                                anchorA.draw(187, 118, false);
                                // The second icon sits 3 pixels right of the first.
                                anchorA.draw(187 + anchorA.width + 3, 118, false);
                            }
                            players[0].chargeMeter = 0;
                        }
                    }
                    dirtyRegions = 2;
                    dirtyRegions |= 1;
                    drawn = true;
                }
                opponents[0].draw();
                opponents[1].draw();
                if (state == 46) {
                    // The opponent gets the same 25, 50 or 100 as the cap above once it reaches
                    // actionIds[1].
                    if (isIntro && (outcome == 2 || outcome == 3 || outcome == 4) && opponents[1].currentAction == opponents[1].actionIds[1]) {
                        opponents[1].chargeMeter = outcome == 2 ? 25 : outcome == 3 ? 50 : 100;
                        dirtyFlags |= 4;
                    }
                    if (animTick < 20) {
                        // Any held key restarts the retry window. Key 4 held sets 140 and key 5
                        // sets 70, whichever key triggered. Every held key adds to combo, and
                        // autoSave drops only as combo passes exactly 9.
                        for (int key = 0; key < 9; key++) {
                            if (keyDown[key]) {
                                retry = true;
                                dirtyRegions = 3;
                                if (keyDown[4]) {
                                    bonus = 140;
                                } else if (keyDown[5]) {
                                    bonus = 70;
                                } else {
                                    bonus = 60;
                                }
                                combo++;
                                if (combo == 9) {
                                    autoSave = false;
                                }
                                animTick = bonus;
                            }
                        }
                        // Only a fresh press counts: the bit is in keysDown but not in keysPrev.
                        // The early return skips hit resolution, effects and the end-of-round
                        // check for this call.
                        if ((keysDown & ~keysPrev & 0x400000) != 0) {
                            advanceTutorial();
                            players[0].actionTimer = -1;
                            players[0].comboStep = -1;
                            activeFighter = null;
                            drawOverlay();
                            return;
                        }
                        if ((keysDown & ~keysPrev & 0x200000) != 0) {
                            leaveTutorial(true);
                            lastAction = -1;
                            lastPressed = -1;
                            return;
                        }
                    }
                }
                resolveHits();
                opponents[0].drawEffects();
                opponents[1].drawEffects();
                if (isTimerRunning) {
                    isTimerRunning = false;
                    players[0].screenX = backdropX + 68 + 10;
                }
                drawOverlay();
                if (state != 46) {
                    // training mode: no timer and health never runs out
                    if (mode == 5) {
                        remaining = -1;
                        if (players[0].health < 20) {
                            players[0].health = 100;
                            dirtyFlags |= 1;
                        }
                        if (players[1].health < 20) {
                            players[1].health = 100;
                            dirtyFlags |= 2;
                        }
                        break;
                    }
                    // && binds tighter than ||, so a difficulty2 of 4 skips only the time-up test;
                    // a knockout still ends the round at every setting.
                    if (difficulty2 != 4 && remaining <= 0 || players[0].health <= 0 || players[1].health <= 0) {
                        // cursor 1 marks a time-up, 0 a knockout
                        if (difficulty2 != 4 && remaining <= 0) {
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                        players[0].setActive(false);
                        players[1].setActive(false);
                        lastAction = -1;
                        lastPressed = -1;
                        message2 = null;
                        messageIndex = -1;
                        if (cursor == 0) {
                            currentScene = 16711680;
                            hintTimer = -1;
                            // activeFighter holds this canvas, which matches neither fighter, so
                            // both animations and the round timer freeze until it is cleared.
                            activeFighter = this;
                        }
                        if (players[0].health < players[1].health) {
                            characterIndex = 1;
                            flags[1]++;
                            players[1].resultPose = 1;
                            opponents[0] = players[1];
                            opponents[1] = players[0];
                            if (cursor == 1) {
                                players[0].resultPose = 3;
                            } else {
                                players[0].resultPose = 2;
                                // Only a knockout won at full health by an unlocked fighter counts
                                // in levelValues[6]. The second such win exactly sets 3600; any
                                // other sets 900.
                                if (players[1].health == 100 && !players[1].isLocked) {
                                    levelValues[6]++;
                                    if (levelValues[6] == 2) {
                                        levelValues[2] = 3600;
                                    } else {
                                        levelValues[2] = 900;
                                    }
                                }
                            }
                        } else if (players[0].health > players[1].health) {
                            characterIndex = 0;
                            flags[0]++;
                            players[0].resultPose = 1;
                            opponents[0] = players[0];
                            opponents[1] = players[1];
                            if (mode == 2) {
                                fadeLevel = players[0].health;
                            }
                            if (cursor == 1) {
                                players[1].resultPose = 3;
                            } else {
                                players[1].resultPose = 2;
                                if (players[0].health == 100 && !players[0].isLocked) {
                                    levelValues[6]++;
                                    if (levelValues[6] == 2) {
                                        levelValues[2] = 3600;
                                    } else {
                                        levelValues[2] = 900;
                                    }
                                }
                            }
                        } else {
                            // A draw at equal health above 0 can only be a time-up and gets pose
                            // 3; at 0 it is a double knockout and gets pose 2.
                            characterIndex = -1;
                            if (players[0].health > 0) {
                                players[0].resultPose = 3;
                                players[1].resultPose = 3;
                            } else {
                                players[0].resultPose = 2;
                                players[1].resultPose = 2;
                            }
                        }
                        // On time-up, combos are cut, and fighters with status bit 0x10000 go back
                        // to actionIds[1].
                        if (cursor == 1) {
                            activeFighter = null;
                            currentScene = -1;
                            hintTimer = -1;
                            index = 0;
                            while (index < 2) {
                                players[index].comboStep = -1;
                                players[index].updateAnimation();
                                players[index].actionTimer = -1;
                                if ((players[index].statusFlags & 0x10000) != 0) {
                                    players[index].setAction(players[index].actionIds[1]);
                                }
                                index++;
                            }
                        }
                        dirtyFlags |= 0x30;
                        // State 32 has no case in this switch, so the next call lands in default
                        // and hands over to updateFrame.
                        if (cursor == 0) {
                            animTick = 50;
                        } else {
                            animTick = 60;
                        }
                        state = 32;
                    }
                }
                break;
            case 37:
            case 40:
                index = 0;
                // Clears player 1's target tracking: 4 history, time and position slots, and 13
                // states. Positions reset to -10, -10.
                while (index < 4) {
                    players[1].inputHistory[index] = 0;
                    index++;
                }
                index = 0;
                while (index < 4) {
                    players[1].inputTimes[index] = 0;
                    index++;
                }
                index = 0;
                while (index < 4) {
                    players[1].targetPositions[index][0] = -10;
                    players[1].targetPositions[index][1] = -10;
                    index++;
                }
                index = 0;
                while (index < 13) {
                    players[1].targetStates[index] = 0;
                    index++;
                }
                dirtyFlags = 511;
                // Target stages start with 30 on the timer, a spawn gap of 40 and pace 3.
                remaining = 30;
                frameIndex = 30;
                totalHits = 0;
                hitCount = 0;
                isTutorial = false;
                countdown2 = 40;
                pace = 3;
                missCounter = 0;
                comboCount = 0;
                countdown = 0;
                animTick = 60;
                if (state == 37) {
                    state = 38;
                    break;
                }
                state = 41;
                break;
            case 38:
                {
                    distance = 120;
                    // The target source is kept 120 to the right of player 0 on every frame.
                    players[1].screenX = players[0].screenX + distance;
                    SpriteAnimator targetSprite = players[1].arena;
                    players[1].facingRight = false;
                    targetSprite.flipped = false;
                    if (players[0].isLocked) {
                        players[0].updateAi();
                    } else {
                        players[0].handleInput();
                    }
                    updateCamera();
                    players[0].draw();
                    resolveHits();
                    players[1].moveSpeed = 0;
                    clampToStage(players[0]);
                    innerIndex = countHits(players[0].arena);
                    if (activeFighter == null) {
                        players[0].updateAnimation();
                        players[0].guardMeter = 0;
                        players[0].chargeMeter = 0;
                    } else if (activeFighter == players[0]) {
                        players[0].updateAnimation();
                        players[0].guardMeter = 0;
                        players[0].chargeMeter = 0;
                    }
                    // Intro by animTick: 60 plays the sound, 21 to 59 shows the title text, 1 to
                    // 20 shows banner frame 1, and 0 spawns a target and turns the timer on.
                    if (animTick == 60 && !isTutorial) {
                        playSound(0, 1, 100);
                    } else if (animTick > 20 && !isTutorial) {
                        drawText(messages[64], 0, 120, 148, 33);
                    } else if (animTick > 0 && !isTutorial) {
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.frameTick = 0;
                        bannerSprite.play(1);
                        bannerSprite.draw(120, 148, false);
                    } else if (animTick == 0) {
                        if (!isTutorial) {
                            isTutorial = true;
                        }
                        animTick = countdown2 / 1;
                        if (randomRange(0, 100) > 50) {
                            spawnTarget(players[1], backdropX + 240, 168 - randomRange(30, 70), pace, randomRange(-5, 2), 0, 1, 55);
                        } else {
                            spawnTarget(players[1], backdropX + 240, 168 - randomRange(70, 70), pace, randomRange(-5, 1), 0, 1, 55);
                        }
                        totalHits++;
                    }
                    if (comboCount != countdown) {
                        // countdown mirrors comboCount, so each change adds 4 per unit to the
                        // spawn gap, capped at 40. At 4, both wrap into 0 to 3 and pace eases by
                        // one, but not below 3.
                        countdown2 += (comboCount - countdown) * 4;
                        if (countdown2 > 40) {
                            countdown2 = 40;
                        }
                        countdown = comboCount;
                    }
                    if (comboCount >= 4) {
                        if (pace > 3) {
                            pace--;
                        }
                        countdown = comboCount %= 4;
                    }
                    // hits speed up the targets every four of them
                    if (innerIndex > 0) {
                        hitCount += innerIndex;
                        // countdown2 becomes animTick at the next spawn. Each hit cuts it by 4
                        // with a floor of 10, and missCounter counts hits here.
                        countdown2 -= innerIndex * 4;
                        if (countdown2 < 10) {
                            countdown2 = 10;
                        }
                        missCounter += innerIndex;
                        if (missCounter >= 4) {
                            if (pace < 6) {
                                pace++;
                            }
                            missCounter %= 4;
                        }
                        showPopup(0, hitCount > 1 ? 72 : 71);
                    }
                    // The timer runs only after the intro and stops at 0.
                    if (isTutorial && finished && remaining > 0) {
                        remaining--;
                        dirtyFlags |= 0x40;
                    }
                    drawOverlay();
                    if (animTick > 0 && !isTutorial) {
                        flushScreen();
                    }
                    // A fresh press of 0x40000 ends the stage at once.
                    if (allowCancel && (keysDown & ~keysPrev & 0x40000) != 0) {
                        remaining = 0;
                    }
                    if (remaining <= 0) {
                        index = 0;
                        while (index < 12) {
                            if (moveFlags[index] == 55) {
                                hitboxes[index].play(moveCodes[index]);
                                // Clearing bit 4 turns 55 into 51, so each spawned entry is
                                // stopped only once.
                                moveFlags[index] &= ~4;
                                hitTimers[index] = 0;
                                hitDelays[index] = 0;
                            }
                            index++;
                        }
                        playSound(3, 1, 100);
                        players[0].setActive(false);
                        players[0].resultPose = 1;
                        cursor = 1;
                        cursor2 = 0;
                        bonusAwarded = false;
                        animTick = 50;
                        // The results screen's limit is measured on clock from now.
                        deadline = clock + 5000L;
                        state = 39;
                        levelValues[0] = hitCount;
                        // Percent hit, rounded down: 14 of 16 gives 87.
                        levelValues[1] = hitCount * 100 / totalHits;
                        levelValues[2] = hitCount == totalHits ? 1200 : 0;
                        // The score is 2000 per hit plus 1200 if none were missed. For example, 9
                        // of 9 gives 19200, rank 5, and 8 of 10 gives 16000, rank 4.
                        levelValues[3] = hitCount * 2000 + levelValues[2];
                        if (levelValues[3] >= 19000) {
                            levelValues[4] = 5;
                        } else if (levelValues[3] >= 16000) {
                            levelValues[4] = 4;
                        } else if (levelValues[3] >= 13000) {
                            levelValues[4] = 3;
                        } else if (levelValues[3] >= 11000) {
                            levelValues[4] = 2;
                        } else if (levelValues[3] >= 8000) {
                            levelValues[4] = 1;
                        } else {
                            levelValues[4] = 0;
                        }
                    }
                    paintStage();
                    break;
                }
            case 39:
            case 42:
                updateResults();
                break;
            case 41:
                distance = 120;
                players[1].screenX = players[0].screenX + distance;
                players[1].facingRight = false;
                players[1].arena.flipped = true;
                if (players[0].isLocked) {
                    players[0].updateAi();
                } else {
                    players[0].handleInput();
                }
                updateCamera();
                players[0].draw();
                resolveHits();
                players[1].moveSpeed = 0;
                clampToStage(players[0]);
                index = countCatches(players[0].arena);
                if (activeFighter == null) {
                    players[0].updateAnimation();
                    players[0].guardMeter = 0;
                    players[0].chargeMeter = 0;
                } else if (activeFighter == players[0]) {
                    players[0].updateAnimation();
                    players[0].guardMeter = 0;
                    players[0].chargeMeter = 0;
                }
                if (animTick == 60 && !isTutorial) {
                    playSound(0, 1, 100);
                } else if (animTick > 20 && !isTutorial) {
                    drawText(messages[64], 0, 120, 148, 33);
                } else if (animTick > 0 && !isTutorial) {
                    graphics.setClip(0, 0, 240, 297);
                    bannerSprite.frameTick = 0;
                    bannerSprite.play(1);
                    bannerSprite.draw(120, 148, false);
                } else if (animTick == 0) {
                    if (!isTutorial) {
                        isTutorial = true;
                    }
                    if (countdown2 > 10) {
                        countdown2--;
                    }
                    animTick = countdown2;
                    if (randomRange(0, 100) > 50) {
                        spawnTarget(players[1], backdropX + 240, 168, randomRange(2, 4), 0, 0, 3, 55);
                    } else {
                        spawnTarget(players[1], backdropX + 240, 168, randomRange(1, 3), 0, 2, 4, 55);
                    }
                    totalHits++;
                }
                if (index > 0) {
                    hitCount += index;
                    // Each catch shortens the gap by 1. Spawns also trim it by 1, but only while
                    // it is above 10.
                    countdown2--;
                    showPopup(0, hitCount > 1 ? 73 : 70);
                }
                if (isTutorial && finished && remaining > 0) {
                    remaining--;
                    dirtyFlags |= 0x40;
                }
                drawOverlay();
                if (animTick > 0 && !isTutorial) {
                    flushScreen();
                }
                if (allowCancel && (keysDown & ~keysPrev & 0x40000) != 0) {
                    remaining = 0;
                }
                if (remaining <= 0) {
                    index = 0;
                    while (index < 12) {
                        if (moveFlags[index] == 55) {
                            hitboxes[index].play(moveCodes[index]);
                            moveFlags[index] &= ~4;
                            hitTimers[index] = 0;
                            hitDelays[index] = 0;
                        }
                        index++;
                    }
                    playSound(3, 1, 100);
                    players[0].setActive(false);
                    players[0].resultPose = 1;
                    cursor = 1;
                    cursor2 = 0;
                    bonusAwarded = false;
                    animTick = 50;
                    deadline = clock + 5000L;
                    state = 42;
                    // Scored and ranked the same way as the other target stage.
                    levelValues[0] = hitCount;
                    levelValues[1] = hitCount * 100 / totalHits;
                    levelValues[2] = hitCount == totalHits ? 1200 : 0;
                    levelValues[3] = hitCount * 2000 + levelValues[2];
                    if (levelValues[3] >= 19000) {
                        levelValues[4] = 5;
                    } else if (levelValues[3] >= 16000) {
                        levelValues[4] = 4;
                    } else if (levelValues[3] >= 13000) {
                        levelValues[4] = 3;
                    } else if (levelValues[3] >= 11000) {
                        levelValues[4] = 2;
                    } else if (levelValues[3] >= 8000) {
                        levelValues[4] = 1;
                    } else {
                        levelValues[4] = 0;
                    }
                }
                paintStage();
                break;
            default:
                needsReset = true;
                break;
        }
        // The flag is cleared before the call, so a new request raised during updateFrame survives
        // to the next call.
        if (needsReset) {
            needsReset = false;
            updateFrame();
        }
    }
}
