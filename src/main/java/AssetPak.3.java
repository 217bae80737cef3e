import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AssetPak extends Canvas implements Runnable {

    public static AdSplashScreen engine = null;

    public static int[] buttonMap = {0, 2, 1, 3, 5, 4, 7, 6};

    public static Image backgroundImage = null;
    public static Image images[] = null;
    public static int frameRects[][] = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public long lastFrameTime = 0L;
    public static long clock = 0L;
    public static int animTick = 0;
    public static boolean finished = false;

    public static int dirtyFlags = 0;
    public static AnimPack[] buttons = new AnimPack[2];
    public static SpriteAnimator anchorA = new SpriteAnimator();
    public static AnimPack anchorB = new AnimPack();
    public static SpriteAnimator menu = new SpriteAnimator();
    public static AnimPack anchorD = new AnimPack();
    public static SpriteAnimator anchorE = new SpriteAnimator();
    public static AnimPack anchorF = new AnimPack();
    public static SpriteAnimator anchorG = new SpriteAnimator();
    public static AnimPack anchorH = new AnimPack();
    public static SpriteAnimator bannerSprite = new SpriteAnimator();
    public static Fighter[] players = new Fighter[2];
    public static int[] scores = new int[2];
    public static int[] bonusPoints = new int[2];
    public static int levelValues[] = new int[7];
    public static boolean bonusAwarded = false;
    public static boolean isTutorial = false;
    public static int comboCount;
    public int cursor2 = 0;
    public int cursor = 0;
    public static int frameFlag = 0;
    public static boolean loaded = false;
    public static int distance = 100;
    public static int difficulty2 = 3;
    public static int remaining = 0;
    public static int[] comboTimers = new int[2];
    public static byte returnState = 1;
    public static boolean bonusFlag = false;
    public static int recordCount = 0;
    public static int airborne = 0;
    /**
     * Parallel arrays indexed by slot 0..11. hitTimers and hitDelays hold per-frame x/y speed, and
     * moveFlags of 0 marks a free slot.
     */
    public static int posX[] = new int[12];
    public static int posY[] = new int[12];
    public static int hitTimers[] = new int[12];
    public static int hitDelays[] = new int[12];
    public static int moveFlags[] = new int[12];
    public static int moveCodes[] = new int[12];
    public static SpriteAnimator hitboxes[];
    public static Fighter[] lapMarkers = new Fighter[12];
    public static Fighter[] slotTargets = new Fighter[12];
    public String emptyText = "";
    public static int keysDown;
    public static int keysPrev;
    public static int cameraY = 0;
    public static int backdropX = 0;
    public static long deadline;
    public static int frameIndex;
    public int index;
    public int innerIndex;
    public int deltaX;
    public int deltaY;

    public void renderMenu() {
        players[1].health = -1;
        drawGameView();
        players[0].drawAt();
        players[0].update();

        updateSlots();
        if (cursor < 4) {
            // The rows count up by 1, 2 and 500 per frame, so a row can overshoot its target while
            // counting. For example, 1200 shows 0, 500, 1000 and 1500, and then snaps to 1200 once
            // the cursor moves on.
            if (cursor == 1 && cursor2 < levelValues[0]) {
                cursor2++;
            } else if (cursor == 2 && cursor2 < levelValues[1]) {
                cursor2 += 2;
            } else if (cursor > 2 && cursor2 < levelValues[cursor - 1]) {
                cursor2 += 500;
            } else {
                ++cursor;
                if (cursor != 5) {
                    cursor2 = 0;
                } else {
                    cursor2 = 40;
                    scores[0] += levelValues[3];
                    dirtyFlags = 0x1ff;
                    bonusAwarded = true;
                }
            }
        } else if (cursor2 - 16 > 0) {
            cursor2 -= 16;
        } else {
            cursor2 = 0;
        }

        graphics.setClip(0, 0, 240, 297);
        for (index = 0; index < 4; index++) {
            if (index == 0 && state == 39) {
                drawBlob(dataBlobs[98], 1, 24, 100 + index * 15, 20);
            } else if (index == 0 && state == 42) {
                drawBlob(dataBlobs[99], 1, 24, 100 + index * 15, 20);
            } else {
                drawBlob(dataBlobs[99 + index], 1, 24, 100 + index * 15, 20);
            }


            if (index == cursor - 1 && cursor < 4) {
                innerIndex = cursor2;
            } else if (index > cursor - 1) {
                innerIndex = 0;
            } else {
                innerIndex = levelValues[index];
            }

            if (index == 1) {
                drawText(new StringBuffer().append("").append(innerIndex).append("%").toString(), 1, 240 - 24, 100 + index * 15, 24);
            } else {
                drawText(new StringBuffer().append("").append(innerIndex).toString(), 1, 240 - 24, 100 + index * 15, 24);
            }
        }

        if (cursor == 4) {
            index = levelValues[4];
            drawBlob(dataBlobs[97], 1, 24, 160, 20);
            drawBlob(dataBlobs[103 + index], 0, 240 - 24, 160 + 4, 24);

            bannerSprite.play(14);
            bannerSprite.selectFrame(index);
            // Right-aligns the banner 24 px from the right edge of the 240-px screen.
            bannerSprite.render(240 - 24 - bannerSprite.frameWidth, 160 + 18 + bannerSprite.frameHeight, false);

            // keysDown & ~keysPrev keeps only keys newly pressed this frame. The mask is keys 5, 8
            // and one soft key. The bonus is added at most once, guarded by bonusAwarded.
            if (cursor2 == 0 && (clock > deadline || (keysDown & ~keysPrev & 0x409000) != 0)) {
                if (!bonusAwarded) {
                    scores[0] += levelValues[3];
                    bonusAwarded = true;
                }
                state = 33;
            }
        } else {
            // Keys 5 or 8 skip the count. With cursor at 4, every row shows its final value.
            if ((keysDown & ~keysPrev & 0x9000) != 0) {
                cursor = 4;
                cursor2 = 0;
                animTick = -1;
                dirtyFlags = 0x1ff;
            }

        }
        initLevel();
        pauseGame();
    }

    /**
     * Fills a free effect slot, or else one that is not collidable; returns the slot or -1 if all are taken.
     */
    public static int addSlot(Fighter fighter, int minX, int minY, int maxX, int maxY, int anim, int slot, int pointIndex) {
        // Takes the first free slot (flags 0). When all 12 are in use, it overwrites the first one
        // without collidable bit 4, so effects can be evicted but collidable slots cannot.
        int i;
        for (i = 0; i < 12 && moveFlags[i] != 0; ++i) {
        }
        if (i >= 12) {
            for (i = 0; i < 12 && (moveFlags[i] & 4) != 0; ++i) {
            }
            if (i >= 12) {
                return -1;
            }
        }
        // The two middle arguments become the per-frame x/y speed, pointIndex becomes the flag
        // mask and slot becomes the move code that is played when the slot ends.
        posX[i] = minX;
        posY[i] = minY;
        hitTimers[i] = maxX;
        hitDelays[i] = maxY;
        moveFlags[i] = pointIndex;
        lapMarkers[i] = fighter;
        moveCodes[i] = slot;
        // Bit 1 draws with the owner's pack and colours. Without it, the slot uses the shared
        // anchorD pack.
        if ((moveFlags[i] & 1) != 0) {
            hitboxes[i].pack = fighter.arena.pack;
            hitboxes[i].colorSet = fighter.arena.colorSet;
        } else {
            hitboxes[i].pack = anchorD;
        }

        if (fighter != null) {
            hitboxes[i].facingRight = fighter.arena.facingRight;
            if (!fighter.facingLeft) {
                // Speeds are given for a left-facing owner, so they are mirrored for a
                // right-facing one.
                hitTimers[i] *= -1;
            }
        }
        hitboxes[i].play(anim);
        hitboxes[i].paused = false;
        return i;
    }

    public void updateSlots() {
        for (int i = 0; i < 12; ++i) {
            if (moveFlags[i] != 0) {
                // In states 2, 3, 50 and 64, slots are frozen and only drawn, and they are hidden
                // entirely when returnState is 31 or 32.
                if (state != 2 && state != 3 && state != 50 && state != 64) {
                    if ((moveFlags[i] & 2) != 0 && players[0].selectedIndex < 0) {
                        posX[i] += hitTimers[i];
                        posY[i] += hitDelays[i];
                    } else if ((moveFlags[i] & 1024) != 0) {
                        // Bit 1024 pins the slot at floor height, distance/2 to the right of the
                        // leftmost player.
                        index = distance / 2;
                        index += players[0].posX > players[1].posX ? players[1].posX : players[0].posX;
                        posX[i] = index;
                        posY[i] = 173;
                    } else if ((moveFlags[i] & 256) != 0) {
                        posX[i] += hitTimers[i];
                        posY[i] += hitDelays[i];

                        slotTargets[i].posX += hitTimers[i];
                        slotTargets[i].posY += hitDelays[i];
                        // Stops the dragged target's horizontal motion once it comes within 30 px
                        // of either side of the 240-px view, and stops its rise above y 68.
                        if (slotTargets[i].posX <= cameraY + 30 || slotTargets[i].posX >= cameraY + 240 - 30) {
                            hitTimers[i] = 0;
                        }

                        if (slotTargets[i].posY < 68) {
                            hitDelays[i] = 0;
                        }

                        // The hold ends when time runs out (except at difficulty2 4), when the
                        // target dies, or when the target's countdownA reaches the owner's
                        // abilityFlags[3]. Both fighters are then returned to their stored states,
                        // and a kill is worth 3000 to the owner.
                        if ((difficulty2 != 4 && remaining <= 0) || slotTargets[i].health <= 0 || slotTargets[i].countdownA >= lapMarkers[i].abilityFlags[3]) {
                            moveFlags[i] = 0;

                            slotTargets[i].setState(slotTargets[i].stateVars[5]);
                            lapMarkers[i].setState(lapMarkers[i].stateVars[1]);
                            if (slotTargets[i].health <= 0) {
                                bonusPoints[lapMarkers[i].slot] += 3000;
                                scores[lapMarkers[i].slot] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    } else if ((moveFlags[i] & 512) != 0) {
                        slotTargets[i].posX += hitTimers[i];
                        slotTargets[i].posY += hitDelays[i];

                        if (slotTargets[i].posY < 108) {
                            hitDelays[i] = 0;
                        }

                        if ((difficulty2 != 4 && remaining <= 0) || slotTargets[i].health <= 0 || slotTargets[i].countdownA >= lapMarkers[i].abilityFlags[3]) {
                            if (difficulty2 != 4 && remaining <= 0) {}
                            if (slotTargets[i].health <= 0) {}
                            if (slotTargets[i].countdownA >= lapMarkers[i].abilityFlags[3]) {}
                            moveFlags[i] = 0;

                            slotTargets[i].setState(slotTargets[i].stateVars[5]);
                            lapMarkers[i].setState(lapMarkers[i].stateVars[1]);
                            if (slotTargets[i].health <= 0) {
                                bonusPoints[lapMarkers[i].slot] += 3000;
                                scores[lapMarkers[i].slot] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    }

                    // Precedence makes this "8, or (16 on even frames)": bit 8 adds one unit of
                    // downward speed every frame, and bit 16 adds it every other frame.
                    if ((moveFlags[i] & 8) != 0 || (moveFlags[i] & 16) != 0 && (frameCounter & 1) == 0) {
                        hitDelays[i]++;
                    }

                    if ((moveFlags[i] & 32) != 0 && posY[i] > 168) {
                        posY[i] = 168;
                        // Bounces with three quarters of the speed reversed. For example, 8
                        // becomes -24 and then -6. Integer division truncates, so a speed of 1
                        // becomes 0 and the bounce dies out.
                        hitDelays[i] *= -3;
                        hitDelays[i] /= 4;
                    }

                    if (posX[i] < cameraY) {
                        // A reflectable slot (bit 64) bounces back once at the screen edge, and
                        // bit 128 records that it has. Otherwise it leaves the screen and is
                        // freed. Only exits on the left count toward comboCount.
                        if ((moveFlags[i] & 64) != 0 && (moveFlags[i] & 128) == 0) {
                            hitboxes[i].play(moveCodes[i]);
                            hitTimers[i] *= -1;
                            moveFlags[i] |= 128;

                            lapMarkers[i].teamSide = 1;
                        } else {
                            moveFlags[i] = 0;
                            ++comboCount;
                        }
                    } else if (posX[i] > cameraY + 240) {
                        if ((moveFlags[i] & 64) != 0 && (moveFlags[i] & 128) == 0) {
                            hitboxes[i].play(moveCodes[i]);
                            hitTimers[i] *= -1;
                            moveFlags[i] |= 128;

                            lapMarkers[i].teamSide = 1;
                        } else {
                            moveFlags[i] = 0;
                        }
                    } else if (posY[i] < 0) {
                        moveFlags[i] = 0;
                    } else if (posY[i] > 173) {
                        moveFlags[i] = 0;
                    } else {
                        hitboxes[i].render(posX[i], posY[i], true);
                        if ((moveFlags[i] & 4) != 0) {
                            for (int other = i + 1; other < 12; ++other) {
                                // Only slots moving in opposite directions, or with one at rest,
                                // can collide with each other. The break below lets each slot
                                // resolve at most one collision per frame.
                                if ((moveFlags[other] & 4) != 0 && hitTimers[i] * hitTimers[other] <= 0 && compareSprites(hitboxes[i], hitboxes[other]) != -1) {
                                    if ((moveFlags[i] & 64) != 0) {
                                        hitboxes[i].play(moveCodes[i]);
                                        hitTimers[i] *= -1;
                                        moveFlags[i] |= 128;

                                        lapMarkers[i].teamSide = 1;
                                    } else {
                                        moveFlags[i] &= ~4;
                                        hitboxes[i].play(moveCodes[i]);
                                        hitTimers[i] = 0;
                                        hitDelays[i] = 0;
                                    }

                                    if ((moveFlags[other] & 64) != 0) {
                                        hitboxes[other].play(moveCodes[other]);
                                        hitTimers[other] *= -1;
                                        moveFlags[other] |= 128;

                                        lapMarkers[other].teamSide = 1;
                                    } else {
                                        moveFlags[other] &= ~4;
                                        hitboxes[other].play(moveCodes[other]);
                                        hitTimers[other] = 0;
                                        hitDelays[other] = 0;
                                    }
                                    break;
                                }
                            }
                        } else if (hitboxes[i].finished) {
                            moveFlags[i] = 0;
                        }
                    }
                } else if (returnState != 31 && returnState != 32) {
                    hitboxes[i].render(posX[i], posY[i], true);
                }
            }
        }

    }

    public void clearSlots() {
        for (index = 0; index < 12; ++index) {
            moveFlags[index] = 0;
        }

    }

    /**
     * Tests the probe's hit points against the target's rectangles as centre/half-size boxes and
     * returns the type of the first overlapping point, or -1. The test is strict, so boxes that
     * only touch edges do not hit. It uses the shared fields index, innerIndex, deltaX and deltaY
     * as counters and overwrites them, which is why the slot loops that call it count with locals.
     */
    public int compareSprites(SpriteAnimator probe, SpriteAnimator target) {
        for (index = 0; index < probe.pointCount; ++index) {
            for (innerIndex = 0; innerIndex < target.rectCount; innerIndex++) {
                deltaX = probe.pointX[index] - target.rectX[innerIndex];
                if (deltaX < 0) {
                    deltaX *= -1;
                }

                deltaY = probe.pointY[index] - target.rectY[innerIndex];
                if (deltaY < 0) {
                    deltaY *= -1;
                }

                if (deltaX < probe.pointHalfWidth[index] + target.rectHalfWidth[innerIndex] && deltaY < probe.pointHalfHeight[index] + target.rectHalfHeight[innerIndex]) {
                    return probe.pointType[index];
                }
            }
        }
        return -1;
    }

    public int countHits(SpriteAnimator probe) {
        int hits = 0;

        for (int i = 0; i < 12; ++i) {
            // Consumes at most one projectile per call, so the result is 0 or 1.
            if (moveFlags[i] != 0 && (moveFlags[i] & 4) != 0 && compareSprites(probe, hitboxes[i]) != -1) {
                ++hits;
                moveFlags[i] &= ~4;
                hitboxes[i].play(moveCodes[i]);
                hitDelays[i] = 0;
                hitTimers[i] = 0;
                playHitEffect(4, 1, 100, 10);
                break;
            }
        }

        return hits;
    }

    public int countShieldedHits(SpriteAnimator probe) {
        int hits = 0;

        for (int i = 0; i < 12; ++i) {
            if (moveFlags[i] != 0 && (moveFlags[i] & 4) != 0 && compareSprites(probe, hitboxes[i]) != -1) {
                // The projectile is stopped and counted only if its first rectangle lies below the
                // probe's first point, or if it is not on animation 0. Otherwise it switches to
                // animation 1 and move code 4 and stays collidable, so this returns 0.
                if (hitboxes[i].rectY[0] - probe.pointY[0] > 0 || hitboxes[i].animIndex != 0) {
                    ++hits;
                    moveFlags[i] &= ~4;
                    hitboxes[i].play(moveCodes[i]);
                    hitTimers[i] = 0;
                    hitDelays[i] = 0;
                    playHitEffect(4, 1, 100, 10);
                } else {
                    hitboxes[i].play(1);
                    moveCodes[i] = 4;
                }
                break;
            }
        }

        return hits;
    }

    public void aimAt(Fighter fighter) {
        fighter.dashPhase = 0;

        // dashPhase becomes 1 whenever any collidable slot owned by someone else exists. Only
        // slots within 184 px horizontally are tested against the fighter.
        for (int i = 0; i < 12; ++i) {
            if ((moveFlags[i] & 4) != 0) {
                if (lapMarkers[i] != fighter) {
                    fighter.dashPhase = 1;
                    if (Math.abs(posX[i] - fighter.posX) < 184) {
                        if ((moveFlags[i] & 64) != 0) {
                            index = fighter.findTarget(hitboxes[i], true, false);
                        } else {
                            index = fighter.findTarget(hitboxes[i], true, true);
                        }

                        if (index > 0) {
                            fighter.actionMask |= 64;
                            if ((moveFlags[i] & 64) != 0) {
                                // A reflectable projectile bounces back once, and only while the
                                // fighters are more than 92 apart. A second catch removes it and
                                // releases its owner's lock.
                                if ((moveFlags[i] & 128) == 0 && distance > 92) {
                                    hitboxes[i].play(moveCodes[i]);
                                    hitTimers[i] *= -1;
                                    moveFlags[i] |= 128;

                                    lapMarkers[i].teamSide = 1;
                                } else {
                                    lapMarkers[i].teamSide = 2;
                                    lapMarkers[i].lockedSlot = -1;
                                    moveFlags[i] = 0;
                                    hitTimers[i] = 0;
                                    hitDelays[i] = 0;
                                }
                            } else {
                                moveFlags[i] &= ~4;
                                hitboxes[i].play(moveCodes[i]);
                                hitTimers[i] = 0;
                                hitDelays[i] = 0;
                                ++comboCount;
                            }
                            return;
                        }

                        // On -1 the fighter takes ownership and sends it back at 1.5 times the
                        // speed. For example, 4 becomes -12 and then -6.
                        if (index == -1) {
                            fighter.turnResult = 1;
                            posX[i] = fighter.posX;
                            hitTimers[i] *= -3;
                            hitTimers[i] /= 2;
                            hitboxes[i].facingRight = fighter.arena.facingRight;
                            lapMarkers[i] = fighter;
                            return;
                        }
                    }
                } else if ((moveFlags[i] & 128) != 0) {
                    index = fighter.findTarget(hitboxes[i], false, false);
                    if (index > 0) {
                        lapMarkers[i].teamSide = 2;
                        lapMarkers[i].lockedSlot = -1;
                        moveFlags[i] = 0;
                        hitTimers[i] = 0;
                        hitDelays[i] = 0;
                        return;
                    }
                }
            }
        }

    }

    public static int findLayerIndex(Fighter fighter, int layer, int speedX, int speedY, int anim) {
        // Only the upper end is clamped. Each layer is a 60-px band, so layer 2 spawns between
        // backdropX+120 and backdropX+180.
        if (layer > 3) {
            layer = 3;
        }
        int span = 60;
        int base = backdropX + layer * span;
        return addSlot(fighter, randomRange(base, base + span), 5, speedX, speedY, anim, 0, 3);
    }

    public static int spawnEffectPair(Fighter fighter, int minX, int minY, int maxX, int maxY, int anim) {
        return addSlot(fighter, randomRange(minX, maxX), randomRange(minY, maxY), 0, 0, anim, 0, 2);
    }

    public static int findTile(Fighter fighter, int x, int y, int width, int height, int arg, boolean type) {
        if (type) {
            // Flags 11 = 1|2|8 add gravity, and flags 3 = 1|2 move in a straight line.
            return addSlot(fighter, x, y, width, height, arg, 0, 11);
        } else {
            return addSlot(fighter, x, y, width, height, arg, 0, 3);
        }
    }

    public static int spawnSimple(Fighter fighter, int x, int y, int spriteId, int moveDelta, int extra) {
        return addSlot(fighter, x, y, spriteId, moveDelta, extra, 0, 2);
    }

    public static void spawnQuiet(Fighter fighter, int x, int y, int width, int height, int anim, int moveCode) {
        // Flags 7 = 1|2|4 make the slot collidable.
        addSlot(fighter, x, y, width, height, anim, moveCode, 7);
    }

    public static void setTile(Fighter fighter, int x, int y, int width, int height, int anim, int moveCode) {
        // Flags 71 add reflection bit 64. The slot index, which may be -1, is kept in lockedSlot.
        fighter.lockedSlot = addSlot(fighter, x, y, width, height, anim, moveCode, 71);
    }

    public static void spawnChained(Fighter fighter, int speedX, int speedY, int anim) {
        Fighter target = fighter.opponent;
        // Flags 257 = 1|256: the slot starts 52 px in front of the target and drags it. The
        // vertical speed is negated, so a positive speedY moves up. countdownA is reset so that
        // the release timer starts from zero.
        int slot = addSlot(fighter, target.posX + (target.facingLeft ? 52 : -52), target.posY, speedX, speedY * -1, anim, 0, 257);
        slotTargets[slot] = target;
        fighter.lockedSlot = slot;
        target.countdownA = 0;
        target.setState(target.stateVars[16]);
    }

    public static void setCell(Fighter fighter, int speedX, int speedY, int anim) {
        Fighter target = fighter.opponent;
        // Flags 513 = 1|512 move only the target, starting from the target's x and the caster's y.
        int slot = addSlot(fighter, target.posX, fighter.posY, speedX, speedY * -1, anim, 0, 513);
        slotTargets[slot] = target;
        fighter.lockedSlot = slot;
        target.countdownA = 0;
        target.setState(target.stateVars[16]);
    }

    public static void spawnAt(Fighter fighter, int pointIndex) {
        Fighter target = fighter.opponent;
        // The slot is placed in the middle of the 240-px view, on floor y 168. Flags 1 leave it
        // stationary and non-collidable.
        fighter.lockedSlot = addSlot(fighter, backdropX + 120, 168, 0, 0, pointIndex, 0, 1);
    }

    public static void clearLayer(Fighter fighter) {
        // Expects lockedSlot to hold a slot index from an earlier spawn.
        moveFlags[fighter.lockedSlot] = 0;
        fighter.lockedSlot = -1;
    }

    // Maps a device key code to its bit in the key mask.
    private static int flagForKey(int key) {
        switch (key) {
            // Each soft key has two codes that map to the same bit. Unknown keys give 0.
            case -22:
            case -7:
                return 2097152;
            case -21:
            case -6:
                return 4194304;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            // Codes 48..57 are KEY_NUM0..KEY_NUM9. Digits 1..9 map to bits 256..65536 and 0 maps
            // to 131072.
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
        }
        return 0;
    }

    public void loadAssets() {
        images = new Image[45];
        for (index = 0; index < 45; ++index) {
            images[index] = null;
        }

        frameRects = new int[38][];
        for (index = 0; index < 38; ++index) {
            frameRects[index] = new int[4];
        }

        loadFont();
        // The pack must stay open while these loads read from it, and it is closed before the
        // sprite pak is opened.
        openPak("/BASIC_ANIM.pak", 0);
        anchorF.load("/BASIC_ANIM.pak", 0);
        anchorG.pack = anchorF;
        anchorD.load("/BASIC_ANIM.pak", 1);
        anchorE.pack = anchorD;
        anchorH.load("/BASIC_ANIM.pak", 2);
        anchorA.pack = anchorH;
        bannerSprite.pack = anchorH;
        anchorB.load("/BASIC_ANIM.pak", 3);
        menu.pack = anchorB;
        loadSprite("/INIT.pak", 41, 0, 0, 0);
        closePak();
        openSpritePak();
        dataBlobs = loadText(0);
    }

    public void drawProgress(int step) {
        // Loads one step per call, steps 0..16. Any other value does nothing.
        switch (step) {
            case 0:
                backgroundImage = Image.createImage(320, 173);
                break;
            case 1:
                loadSprite("/SPRITE1.pak", 1, 25, 0, 3);
                loadSprite("/SPRITE1.pak", 2, 25, 1, 3);
                break;
            case 2:
                loadSprite("/SPRITE1.pak", 3, 24, 0, 1);
                break;
            case 3:
                loadSprite("/SPRITE1.pak", 4, 20, 0, 1);
                break;
            case 4:
                loadSprite("/SPRITE1.pak", 42, 4, 0, 1);
                break;
            case 5:
                loadSprite("/SPRITE1.pak", 43, 27, 0, 1);
                break;
            case 6:
                loadSprite("/SPRITE1.pak", 10, 0, 0, 1);
                break;
            case 7:
                loadSprite("/SPRITE1.pak", 11, 18, 0, 1);
                break;
            case 8:
                loadSprite("/SPRITE1.pak", 44, 26, 0, 1);
                break;
            case 9:
                loadSprite("/SPRITE1.pak", 5, 23, 0, 1);
                break;
            case 10:
                loadSprite("/SPRITE1.pak", 8, 19, 0, 1);
                break;
            case 11:
                loadSprite("/SPRITE1.pak", 6, 5, 0, 1);
                break;
            case 12:
                loadSprite("/SPRITE1.pak", 7, 1, 0, 1);
                break;
            case 13:
                players[0] =  new Fighter();
                players[1] =  new Fighter();
                break;
            case 14:
                stringData = loadText(1);
                emptyText = ((MIDlet) GloftMCAG.instance).getAppProperty("MIDlet-Version");
                // Appends a space and the app version to string 1. A missing property is appended
                // as "null".
                stringData[1] =  (new StringBuffer().append(new String(stringData[1])).append(" ").append(((MIDlet) GloftMCAG.instance).getAppProperty("MIDlet-Version")).toString()).getBytes();
                buttons[0] =  new AnimPack();
                buttons[1] =  new AnimPack();
                break;
            case 15:
                // hitboxes is only created here, so addSlot and updateSlots depend on step 15
                // having run.
                hitboxes = new SpriteAnimator[12];
                for (index = 0; index < 12; ++index) {
                    hitboxes[index] =  new SpriteAnimator();
                }
                break;
            case 16:
                loadAllSfx();
                break;
        }
    }

    public static byte[][] stringData;
    public static byte[][] dataBlobs;
    public static InputStream packStream;
    public static byte state = 0;

}
