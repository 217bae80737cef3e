import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetPak extends Canvas implements Runnable {
    public static AdSplashScreen _eng_ = null;
    public static boolean _DeviceInit_ = false;
    public static boolean _thrPause_ = false;
    public static byte[][] FGX;
    public static byte[][] FLX;
    public static Image _img_panel = null;
    public static Image[] _imgs_ = null;
    public static Graphics gfx = null;
    public static long currentTime = 0L;
    public static int animfr = 0;
    public static boolean _ind_run = false;
    public static int selectedOption = -1;
    // Bit mask of the HUD parts to redraw on the next call of initLevel()
    public static int hudFlags = 0;
    public static String hudMessage = null;
    public static int messageSide = 0;
    public static int messageTimer = 0;
    public static String str_bonus;
    public static int lastScore = 0;
    public static boolean gameFlag = false;
    public static AnimPack[] animPacks = new AnimPack[2];
    public static SpriteAnimator actionSprite = new SpriteAnimator();
    public static AnimPack animPack = new AnimPack();
    public static SpriteAnimator uiSprite = new SpriteAnimator();
    public static SpriteAnimator effectSprite = new SpriteAnimator();
    public static SpriteAnimator hudSprite = new SpriteAnimator();
    public static Fighter[] fighters = new Fighter[2];
    public static Fighter[] oponent = new Fighter[2];
    public static int[] characterIds = new int[2];
    public int[] colorSets = new int[2];
    public int[] descriptionIds = new int[2];
    public static int[] scores = new int[2];
    public static int[] resultValues = new int[7];
    public static boolean bonusAdded = false;
    public byte[] roundWins = new byte[2];
    public static boolean _swapU_ = false;
    public static int bonusAmount = 0;
    public static int gameMode = 0;
    public static int versusMode = 0;
    public int tallyValue = 0;
    public int tallyStep = 0;
    public static int b_cur = 0;
    public static int roundMode = 3;
    public static int roundTime = 0;
    public static int actionId = -1;
    public static int actionTimer = -1;
    public static int menuIndex = 0;
    public static byte previousState = 1;
    public static boolean _ga_ = false;
    public static int localPlayer = -1;
    public static boolean isHost = false;
    public static boolean showPanels = false;
    public static boolean menuFlag = false;
    public static int opponentColor = 0;
    public static String[] arcadeNames = new String[10];
    public static int[] arcadeScores = new int[10];
    public static byte[] arcadeCharacters = new byte[10];
    public static String[] storyNames = new String[10];
    public static char[] storyStages = new char[10];
    public static byte[] storyCharacters = new byte[10];
    public static int rankScroll = 0;
    public static int rankPage = 0;
    public static int tournamentScore = 0;
    public static int stageIndex = 0;
    public static byte[] characterSpriteIds = {12, 13, 14, 15, 22, 16, 17};
    public static SpriteAnimator[] borderSprites;
    public static int keysDown;
    public static int keysPrevious;
    public static int panelX = 0;
    public static int panelY = -94;
    public static byte[] textBuffer = new byte[1024];
    public static int textLength;
    public static long timer;
    public static boolean _frsl_;
    public static byte[] textBytes;
    public int scratch;
    public int scratchValue;
    public static byte state = 0;
    public static byte subState = 1;

    public void initLevel() {
        if (actionId != -1) {
            if (actionId == 9) {
                actionSprite.facingRight = fighters[0].facingLeft;
            } else {
                actionSprite.facingRight = true;
            }
            if (_ga_) {
                if (localPlayer == 0 && isHost) {
                    actionSprite.setAnimation(8);
                }
                actionSprite.render(120, 168, false);
            } else {
                actionSprite.render(120, 146, false);
            }
            handleAction(0, 0, 1, false, null);
            if (actionTimer != -1) {
                actionTimer--;
                if (actionTimer == 0) {
                    actionId = -1;
                }
            }
        }
        if (messageTimer >= 0 && (state == 30 || state == 38 || state == 41)) {
            messageTimer--;
            if (messageTimer > 0) {
                if (messageSide == 3) {
                    hudFlags |= 0x1000;
                } else if (messageSide == 2) {
                    hudFlags |= 0x800;
                } else {
                    hudFlags |= messageSide == 0 ? 512 : 1024;
                }
            } else {
                hudMessage = null;
            }
        }
        if ((hudFlags & 0x80) != 0) {
            gfx.setColor(0);
            gfx.setClip(0, 0, 240, 70);
            gfx.fillRect(0, 0, 240, 70);
            gfx.setColor(16777215);
            gfx.drawRect(35, 58, 59, 8);
            if (!_swapU_) {
                gfx.drawRect(145, 58, 59, 8);
                if (gameMode != 5) {
                    drawByteText(FGX[37 + characterIds[0]], 1, 60, 22, 36);
                    drawByteText(FGX[37 + characterIds[1]], 1, 178 - FGX[37 + characterIds[1]].length * 5, 51, 36);
                } else {
                    drawByteText(FGX[75], 1, 120, 19, 17);
                    drawByteText(FGX[37 + characterIds[0]], 1, 60, 22, 36);
                }
            } else {
                drawByteText(FGX[37 + characterIds[0]], 1, 60, 22, 36);
                drawByteText(FGX[63], 1, 236, 4, 24);
            }
        }
        if ((hudFlags & 0x100) != 0 && gameMode != 5) {
            gfx.setClip(0, 0, 240, 70);
            gfx.setColor(0);
            gfx.fillRect(98, 20, 48, 16);
            String padding = "";
            int score = scores[0];
            if (gameMode == 2) {
                score = tournamentScore;
            }
            // Pad the score with leading zeros to six digits
            scratch = 100000;
            while (scratch > 1 && score < scratch) {
                padding = new StringBuffer().append(padding).append("0").toString();
                scratch /= 10;
            }
            drawText(new StringBuffer().append(padding).append(score).toString(), 1, 138, 36, 40);
            Object released = null;
        }
        if ((hudFlags & 1) != 0) {
            gfx.setClip(0, 0, 240, 70);
            gfx.setColor(0);
            gfx.fillRect(37, 60, 56, 5);
            scratch = 56 * fighters[0].health / 100;
            if (scratch == 0 && fighters[0].health > 0) {
                scratch = 1;
            }
            if (scratch > 0) {
                gfx.setColor(16711680);
                gfx.fillRect(37, 60, scratch, 5);
                gfx.setColor(10362398);
                gfx.drawLine(37, 60, 37 + (scratch - 1), 60);
                gfx.drawLine(37, 64, 37 + (scratch - 1), 64);
                gfx.setColor(16731706);
                gfx.drawLine(37, 62, 37 + (scratch - 1), 62);
            }
        }
        if ((hudFlags & 2) != 0 && !_swapU_) {
            gfx.setClip(0, 0, 240, 70);
            gfx.setColor(0);
            gfx.fillRect(147, 60, 56, 5);
            scratch = 56 * fighters[1].health / 100;
            if (scratch == 0 && fighters[1].health > 0) {
                scratch = 1;
            }
            if (scratch > 0) {
                gfx.setColor(16711680);
                gfx.fillRect(147 + (56 - scratch), 60, scratch, 5);
                gfx.setColor(10362398);
                gfx.drawLine(147 + (56 - scratch), 60, 202, 60);
                gfx.drawLine(147 + (56 - scratch), 64, 202, 64);
                gfx.setColor(16731706);
                gfx.drawLine(147 + (56 - scratch), 62, 202, 62);
            }
        }
        if ((hudFlags & 0x80) != 0) {
            if (_imgs_[39] == null) {
                loadSprite("/SPRITE1.pak", 39, characterSpriteIds[characterIds[0]], 0, 1);
            }
            uiSprite.facingRight = false;
            uiSprite.setAnimation(16);
            uiSprite.selectFrame(characterIds[0]);
            uiSprite.colorSet = colorSets[0];
            uiSprite.render(-9, 115, false);
            uiSprite.facingRight = true;
            if (!_swapU_) {
                uiSprite.setAnimation(16);
                uiSprite.selectFrame(characterIds[1]);
                uiSprite.colorSet = colorSets[1] > 1 ? 1 : colorSets[1];
                uiSprite.render(250, 115, false);
            }
        }
        if ((hudFlags & 0x40) != 0 && gameMode != 5) {
            gfx.setClip(0, 0, 240, 70);
            gfx.setColor(0);
            gfx.fillRect(108, 51, 26, 17);
            if (roundMode == 4 && !_swapU_) {
                drawText("\u00a7", 2, 120, 70, 33);
            } else {
                drawText(new StringBuffer().append("").append(roundTime < 0 ? 0 : roundTime).toString(), 2, 120, 70, 33);
            }
        }
        if ((hudFlags & 0x80) != 0) {
            gfx.setColor(0);
            gfx.setClip(0, 267, 240, 30);
            gfx.fillRect(0, 267, 240, 30);
            gfx.setColor(16777215);
            gfx.drawRect(54, 276, 39, 7);
            if (!_swapU_) {
                gfx.drawRect(148, 276, 39, 7);
            }
        }
        if ((hudFlags & 4) != 0) {
            gfx.setClip(0, 267, 240, 30);
            gfx.setColor(0);
            gfx.fillRect(56, 278, 36, 4);
            if (fighters[0].power < 25) {
                scratchValue = 5795464;
            } else if (fighters[0].power < 50) {
                scratchValue = 255;
            } else if (fighters[0].power < 100) {
                scratchValue = 16711935;
            } else {
                scratchValue = 16711680;
            }
            gfx.setColor(scratchValue);
            scratch = 36 * fighters[0].power / 100;
            gfx.fillRect(56, 278, scratch, 4);
        }
        if ((hudFlags & 8) != 0 && !_swapU_) {
            gfx.setClip(0, 267, 240, 30);
            gfx.setColor(0);
            gfx.fillRect(150, 278, 36, 4);
            if (fighters[1].power < 25) {
                scratchValue = 5795464;
            } else if (fighters[1].power < 50) {
                scratchValue = 255;
            } else if (fighters[1].power < 100) {
                scratchValue = 16711935;
            } else {
                scratchValue = 16711680;
            }
            gfx.setColor(scratchValue);
            scratch = 36 * fighters[1].power / 100;
            gfx.fillRect(150 + (36 - scratch), 278, scratch, 4);
        }
        if ((hudFlags & 0x80) != 0) {
            hudSprite.colorSet = 0;
            hudSprite.setAnimation(4);
            hudSprite.render(120, 297, false);
        }
        if (state != 45 && state != 2 && state != 3 && state != 50 && state != 64) {
            if ((hudFlags & 0x10) != 0 && !_ga_ && !_frsl_) {
                gfx.setClip(0, 267, 240, 30);
                hudSprite.colorSet = 0;
                hudSprite.setAnimation(3);
                scratch = 0;
                while (scratch < roundWins[0]) {
                    hudSprite.render(0 + scratch * 6, 280, false);
                    scratch++;
                }
            }
            if ((hudFlags & 0x20) != 0 && !_swapU_ && !_ga_ && !_frsl_) {
                gfx.setClip(0, 267, 240, 30);
                hudSprite.colorSet = 0;
                hudSprite.setAnimation(3);
                hudSprite.facingRight = false;
                scratch = 0;
                while (scratch < roundWins[1]) {
                    hudSprite.render(240 - scratch * 6, 280, false);
                    scratch++;
                }
                hudSprite.facingRight = true;
            }
        }
        if ((hudFlags & 0x200) != 0) {
            gfx.setClip(0, 0, 240, 297);
            drawText(hudMessage, 0, 10, 100, 20);
        }
        if ((hudFlags & 0x400) != 0 && !_swapU_) {
            gfx.setClip(0, 0, 240, 297);
            drawText(hudMessage, 0, 230, 100, 24);
        }
        if ((hudFlags & 0x800) != 0) {
            gfx.setClip(0, 0, 240, 297);
            drawText(hudMessage, 0, 120, 100, 17);
        }
        if ((hudFlags & 0x1000) != 0) {
            gfx.setClip(0, 0, 240, 297);
            drawText(hudMessage, 1, 230, 92, 24);
        }
        if (showPanels && _ga_) {
            drawPanels(gameMode == 6 ? 20 : 87, 85);
        }
        hudFlags = 0;
    }

    public static void ReceiveFrame(int side, int textId) {
        if (!_ga_ && (state == 30 || state == 38 || state == 41)) {
            if (textId == 69) {
                hudMessage = new StringBuffer().append(new String(FGX[textId])).append(" ").append(fighters[side].percent).append(" %")
                        .toString();
            } else if (textId == 68) {
                hudMessage = new StringBuffer().append(fighters[side].count).append(" ").append(new String(FGX[textId])).toString();
            } else if (textId != 71 && textId != 70 && textId != 72 && textId != 73) {
                hudMessage = new String(FGX[textId]);
            } else {
                hudMessage = new StringBuffer().append(bonusAmount).append(" ").append(new String(FGX[textId])).toString();
            }
            messageSide = side;
            messageTimer = 10;
            if (textId == 69) {
                messageSide = 3;
            }
            return;
        }
    }

    public void drawHeader() {
        gfx.setClip(0, 0, 240, 297);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 297);
        switch (state) {
            case 6:
                drawByteText(FGX[162], 0, 120, 35, 17);
                break;
            case 7:
            case 58:
                drawText(str_bonus, 0, 120, 35, 17);
                break;
            case 13:
                drawByteText(FGX[11], 0, 120, 35, 17);
                break;
            default:
                break;
        }
        gfx.setClip(0, 16, 240, 265);
        gfx.drawImage(_img_panel, panelX, panelY, 20);
        gfx.setClip(0, 0, 240, 297);
        scratch = 0;
        while (scratch < 9) {
            scratchValue = 14 + scratch * 19;
            borderSprites[scratch].render(scratchValue, 297, false);
            if (scratch < 3) {
                borderSprites[scratch].render(scratchValue + 171, 297, false);
            }
            scratch++;
        }
        gfx.setColor(0);
        gfx.fillRect(0, 281, 240, 16);
    }

    public void drawTeamSelect() {
        gfx.setClip(0, 0, 240, 297);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 297);
        gfx.setColor(2302838);
        gfx.fillRect(0, 42, 240, 52);
        gfx.fillRect(0, 206, 240, 52);
        gfx.setColor(8816262);
        gfx.drawString(new String(FGX[83]), 120, 292, 33);
        gfx.setColor(8816262);
        gfx.fillRect(95, 294, 50, 2);
        if (tallyValue > 0) {
            gfx.setColor(16777215);
            gfx.fillRect(95, 294, 50 * tallyValue / 11, 2);
        }
        uiSprite.setAnimation(14);
        uiSprite.render(120, 148, false);
        uiSprite.setAnimation(15);
        scratch = characterIds[0];
        uiSprite.selectFrame(scratch);
        uiSprite.colorSet = colorSets[0] > 1 ? 1 : colorSets[0];
        uiSprite.render(0, 0, false);
        textBytes = FGX[37 + scratch];
        drawText(new String(textBytes).toUpperCase(), 0, 37, 96, 6);
        uiSprite.setAnimation(16);
        scratchValue = characterIds[1];
        uiSprite.selectFrame(scratchValue);
        if (!_ga_ && (versusMode != 1 || !isHost)) {
            uiSprite.colorSet = colorSets[1] > 1 ? 1 : colorSets[1];
        } else {
            uiSprite.colorSet = opponentColor;
        }
        uiSprite.render(240, 319, false);
        textBytes = FGX[37 + scratchValue];
        drawText(new String(textBytes).toUpperCase(), 0, 198, 260, 10);
        textBytes = FGX[44 + descriptionIds[0]];
        wrapText(textBytes, 1, 150, 80);
        drawWrappedText(textBuffer, textLength, 1, 80, 66, 6);
        textBytes = FGX[44 + descriptionIds[1]];
        wrapText(textBytes, 1, 150, 80);
        drawWrappedText(textBuffer, textLength, 1, 170, 230, 10);
        textBytes = null;
        System.gc();
    }

    public void drawProgressScreen(int percent) {
        gfx.setClip(0, 0, 240, 297);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 297);
        drawProgressBar(percent);
    }

    public void drawProgressBar(int percent) {
        gfx.setColor(8816262);
        gfx.fillRect(95, 265, 50, 2);
        if (percent > 0) {
            gfx.setColor(16777215);
            gfx.fillRect(95, 265, 50 * percent / 100, 2);
        }
        gfx.setColor(8816262);
        gfx.drawString(new String(FGX[83]), 120, 245, 17);
        System.gc();
    }

    public void drawArrows(boolean showRight, boolean showLeft) {
        gfx.setClip(0, 0, 240, 297);
        gfx.setColor(0);
        gfx.fillRect(0, 297, 25, 0);
        gfx.fillRect(215, 297, 25, 0);
        uiSprite.setAnimation(18);
        uiSprite.facingRight = true;
        if (showRight) {
            gfx.fillRect(0, 297, 25, 0);
            uiSprite.render(220, 285, false);
        }
        if (showLeft) {
            gfx.fillRect(215, 297, 25, 0);
            uiSprite.selectFrame(1);
            uiSprite.render(8, 285, false);
        }
    }

    public void drawMenuList() {
        gfx.setClip(0, 0, 240, 297);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 297);
        gfx.setClip(0, 16, 240, 265);
        gfx.drawImage(_img_panel, panelX, panelY, 20);
        this.scratch = 0;
        while (this.scratch < 9) {
            scratchValue = 14 + this.scratch * 19;
            borderSprites[this.scratch].render(scratchValue, 297, false);
            if (this.scratch < 3) {
                borderSprites[this.scratch].render(scratchValue + 171, 297, false);
            }
            this.scratch++;
        }
        gfx.setColor(0);
        gfx.fillRect(0, 281, 240, 16);
        gfx.setClip(0, 0, 240, 297);
        String title = new String(FGX[1]).toUpperCase();
        if (rankPage > 1) {
            title = new String(FGX[3]).toUpperCase();
        }
        drawText(new StringBuffer().append(title).append(" ").append(new String(FGX[109])).toString(), 0, 120, 35, 17);
        uiSprite.setFrame(0);
        uiSprite.setAnimation(9);
        uiSprite.colorSet = 0;
        // Five entries per page; the first ten come from the arcade table, the rest from the story table
        this.scratch = rankPage * 5;
        while (this.scratch < rankPage * 5 + (5 - rankScroll)) {
            int rowY = rankScroll * 29 + 16 + 65 + (this.scratch - rankPage * 5) * 29;
            String prefix = "";
            byte characterId;
            int rank;
            String scoreText;
            String nameText;
            if (this.scratch < 10) {
                characterId = arcadeCharacters[this.scratch];
                rank = this.scratch;
                scoreText = padNumber(arcadeScores[this.scratch]);
                nameText = new StringBuffer().append(prefix).append(arcadeNames[this.scratch]).toString();
            } else {
                characterId = storyCharacters[this.scratch - 10];
                rank = this.scratch - 10;
                scoreText = new StringBuffer().append("").append((int) storyStages[this.scratch - 10]).append(" ")
                        .append(new String(FGX[storyStages[this.scratch - 10] > '\u0001' ? 202 : 203])).toString();
                nameText = new StringBuffer().append(prefix).append(storyNames[this.scratch - 10]).toString();
            }
            uiSprite.selectFrame(characterId);
            if (characterId < 4) {
                uiSprite.render(68 - 34 * (characterId - 0), rowY - 34 - 40, false);
            } else {
                uiSprite.render(68 - 34 * (characterId - 4), rowY - 34 - 37 - 40, false);
            }
            if (rank < 4) {
                drawText(new StringBuffer().append("").append(rank + 1).append(new String(FGX[111 + rank])).toString(), 1, 36,
                        rowY, 20);
            } else {
                drawText(new StringBuffer().append("").append(rank + 1).append(new String(FGX[114])).toString(), 1, 36, rowY, 20);
            }
            drawText(scoreText, 1, 69, rowY, 20);
            drawText(nameText, 1, 135, rowY, 20);
            this.scratch++;
        }
        if (rankPage < 3) {
            drawPanels(20, 85);
        } else {
            drawPanels(20, -1);
        }
        if ((keysDown & ~keysPrevious & 0x200000) != 0) {
            if (_thrPause_) {
                str_bonus = new String(FGX[1 + gameMode]).toUpperCase();
                state = 7;
            } else {
                state = 5;
            }
            _thrPause_ = false;
            tournamentScore = 0;
            return;
        }
        if ((keysDown & ~keysPrevious & 0x400000) != 0) {
            if (rankPage < 3) {
                rankPage++;
                rankScroll = 4;
            }
            return;
        }
        if (rankScroll > 0) {
            rankScroll--;
        }
    }

    public void updateBattleResults() {
        drawGameView();
        oponent[0].drawAt();
        oponent[1].drawAt();
        fighters[0].update();
        fighters[1].update();
        // Count up each result line in steps of 500 before moving to the next one
        if (tallyStep < 5) {
            timer = currentTime + 5000L;
            if (tallyValue + 500 < resultValues[tallyStep - 1]) {
                tallyValue += 500;
            } else {
                tallyStep++;
                if (tallyStep != 5) {
                    tallyValue = 0;
                } else {
                    tallyValue = 40;
                }
                if (tallyStep == 2) {
                    hudFlags = 511;
                } else if (tallyStep == 4) {
                    hudFlags = 511;
                } else if (tallyStep == 5) {
                    scores[0] += resultValues[4];
                    hudFlags = 511;
                    bonusAdded = true;
                }
            }
        } else if (tallyValue - 16 > 0) {
            tallyValue -= 16;
        } else {
            tallyValue = 0;
        }
        gfx.setClip(0, 0, 240, 297);
        scratch = 0;
        while (scratch < 5) {
            drawByteText(FGX[92 + scratch], 1, 24, 100 + scratch * 15, 20);
            if (scratch == tallyStep - 1 && tallyStep < 5) {
                scratchValue = tallyValue;
            } else if (scratch > tallyStep - 1) {
                scratchValue = 0;
            } else {
                scratchValue = resultValues[scratch];
            }
            drawText(new StringBuffer().append("").append(scratchValue).toString(), 1, 216, 100 + scratch * 15, 24);
            scratch++;
        }
        if (tallyStep == 5) {
            scratch = resultValues[5];
            drawByteText(FGX[97], 1, 24, 175, 20);
            drawText(new String(FGX[103 + scratch]), 0, 216, 179, 24);
            gfx.setClip(0, 0, 240, 297);
            hudSprite.colorSet = 0;
            hudSprite.setAnimation(14);
            hudSprite.setFrame(scratch);
            hudSprite.render(216 - hudSprite.frameWidth, 193 + hudSprite.frameHeight, false);
            if (tallyValue == 0 && (currentTime > timer || (keysDown & ~keysPrevious & 0x409000) != 0)) {
                state = 33;
            }
            lastScore = scores[0];
        } else if ((keysDown & ~keysPrevious & 0x9000) != 0) {
            tallyStep = 5;
            tallyValue = 0;
            animfr = -1;
            if (!bonusAdded) {
                scores[0] += resultValues[4];
            }
            hudFlags = 511;
        }
        initLevel();
    }

    public void drawLoadingScreen() {
        gfx.setColor(0);
        gfx.setClip(0, 0, 240, 297);
        gfx.fillRect(0, 0, 240, 297);
        for (int x = 0; x < 240; x += _imgs_[11].getWidth()) {
            gfx.drawImage(_imgs_[11], x, 297 - _imgs_[11].getHeight(), 20);
        }
        scratch = 0;
        while (scratch < 9) {
            scratchValue = 14 + scratch * 19;
            borderSprites[scratch].render(scratchValue, 297, false);
            if (scratch < 3) {
                borderSprites[scratch].render(scratchValue + 171, 297, false);
            }
            scratch++;
        }
        gfx.drawImage(_imgs_[10], (240 - _imgs_[10].getWidth()) / 2, 0, 20);
        gfx.fillRect(0, 277, 240, 20);
        timer += 1L;
        // Blink the prompt: hidden on every sixth frame
        if (timer % 6L != 0L) {
            drawByteText(FGX[212], 1, 120, 276, 17);
        }
        if ((keysDown & ~keysPrevious) != 0) {
            _imgs_[10] = null;
            _imgs_[11] = null;
            System.gc();
            previousState = state;
            subState = -1;
            state = 5;
            menuIndex = 0;
            tallyStep = 0;
        }
    }
}
