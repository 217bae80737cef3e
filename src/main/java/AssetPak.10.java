import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AssetPak extends Canvas implements Runnable {

	public static AdSplashScreen engine = null;

	public static boolean initialized = false;

	public static short[][] fontMetrics;

	public static byte[][] dataBlobs;

	public static byte[][] extraBlobs;

	public static boolean gameOver = false;

	public static Image[] images = null;

	public static Graphics graphics = null;

	public static int animTick = 0;

	public static int counter = 0;

	public static int nextState = 0;

	public static Object activeFighter = null;

	public static int battleCounter;

	public static int lastKey = -1;

	public static int dirtyFlags = 0;

	public static int menuStep = 0;

	public static int highScore = 0;

	public static AnimPack[] buttons = new AnimPack[2];

	public static AnimPack anchorB = new AnimPack();

	public static SpriteAnimator menu = new SpriteAnimator();

	public static SpriteAnimator anchorE = new SpriteAnimator();

	public static AnimPack anchorF = new AnimPack();

	public static SpriteAnimator anchorG = new SpriteAnimator();

	public static Fighter[] players = new Fighter[2];

	public static Fighter[] opponents = new Fighter[2];

	public int cursorRow;

	public static int[] chosen = new int[2];

	public int[] chosenState = new int[2];

	public static int[] scores = new int[2];

	public static boolean bonusAwarded = false;

	public byte[] flags = new byte[2];

	public static boolean hitFlag = false;

	public static boolean isTutorial = false;

	public static int countdown;

	public int[] settingsRaw = new int[4];

	public static int mode = 0;

	public int difficulty3 = -1;

	public static int energy = 0;

	public int fadeLevel = 100;

	public int cursor2 = 0;

	public int cursor = 0;

	public static int frameFlag = 0;

	public static int difficulty = 0;

	public static int difficulty2 = 3;

	public static int sfxLevel = 1;

	public static boolean isSoundOn = false;

	public static boolean hints = false;

	public int actionCount = 0;

	public static int remaining = 0;

	public static int lastAction = -1;

	public byte quality = 3;

	public static byte returnState = 1;

	public static byte nextReturnState;

	public static boolean autoAdvance = false;

	public static int outcome = -1;

	public static int levelCount = 5;

	public static boolean isIntro = false;

	public static boolean bonusFlag = false;

	public static boolean[] keyDown = new boolean[9];

	public static boolean drawn = false;

	public static int defaultPlayerCount = 0;

	public static int flagCount = 0;

	public static boolean isTimerRunning = false;

	public static int bonus = 0;

	public static boolean autoSave = true;

	public static int combo = 0;

	public static int defaultSpeed = 0;

	public static boolean isPendingReset = false;

	public static String[] itemNames = new String[10];

	public static int[] highScores = new int[10];

	public static byte[] itemSlots = new byte[10];

	public static String[] itemTexts = new String[10];

	public static char[] itemRanks = new char[10];

	public static byte[] itemCounts = new byte[10];

	public static int recordCount = 0;

	public static int power = 0;

	public static int comboPower = 0;

	public static int hours = 0;

	public static int itemCount = 0;

	public static int airborne = 0;

	public static int foundIndex = 0;

	public static boolean hasSave = false;

	public static int[][] levelStats = {{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4},
			{60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};

	public static int keysDown;

	public static int keysPrev;

	public static int backdropX = 0;

	public static boolean busy;

	public static int waitCount;

	public int index;

	public int innerIndex;

	public static byte state = 0;

	public static byte nextState2 = 1;

	public static byte[] recordBuffer = new byte[33];

	public static boolean isTwoPlayer;

	public static byte[] saveBuffer = new byte[207];

	public static byte[] scoreDigits = new byte[6];

	public static byte[] nameBytes = new byte[5];

	public static Object returnObject = null;

	public boolean isMirrored;

	public boolean loadGame(boolean restoreState, int recordIdx) {
		boolean result = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("ROK", true);
			if (rs.getNumRecords() < recordIdx) {
				result = false;
			} else {
				recordBuffer = rs.getRecord(recordIdx);
				index = 0;
				// Only a first byte of 1 counts as a valid save.
				result = recordBuffer[index++] == 1;
				if (restoreState) {
					innerIndex = 0;
					while (innerIndex < 4) {
						settingsRaw[innerIndex] = recordBuffer[index++];
						innerIndex++;
					}
					energy = recordBuffer[index++];
					chosen[0] = recordBuffer[index++];
					chosenState[0] = recordBuffer[index++];
					chosen[1] = recordBuffer[index++];
					chosenState[1] = recordBuffer[index++];
					cursorRow = recordBuffer[index++];
					difficulty2 = recordBuffer[index++];
					sfxLevel = recordBuffer[index++];
					hints = recordBuffer[index++] == 1;
					isSoundOn = recordBuffer[index++] == 1;
					// One byte feeds both autoSave and autoAdvance.
					autoSave = autoAdvance = recordBuffer[index++] == 1;
					// 32-bit big-endian value
					power = 0;
					power |= (recordBuffer[index++] & 255) << 24;
					power |= (recordBuffer[index++] & 255) << 16;
					power |= (recordBuffer[index++] & 255) << 8;
					power |= recordBuffer[index++] & 255;
					comboPower = recordBuffer[index++];
					if (recordIdx == 2) {
						// Masking the top byte with 127 keeps the restored score non-negative.
						scores[0] = (recordBuffer[index++] & 127) << 24 | (recordBuffer[index++] & 255) << 16 | (recordBuffer[index++] & 255) << 8 | (recordBuffer[index++] & 255);
						actionCount = recordBuffer[index++];
						flags[0] = recordBuffer[index++];
						flags[1] = recordBuffer[index++];
						players[0].health = recordBuffer[index++];
						players[1].health = recordBuffer[index++];
						// A saved action count above 0 or energy above 2 turns autoAdvance off
						// again.
						if (actionCount > 0 || energy > 2) {
							autoAdvance = false;
						}
					} else {
						players[0].startHealth = recordBuffer[index++];
						fadeLevel = players[0].startHealth;
						difficulty = recordBuffer[index++];
					}
					images[9] = null;
					images[10] = null;
					images[37] = null;
					images[38] = null;
					cursor2 = 0;
					// Reuses the buffer cursor as a loop counter, since all reads are done. Images
					// 9 through 38 end up released.
					index = 9;
					while (index <= 36) {
						images[index] = null;
						index++;
					}
					// Opponent choices 7 and 8 go to state 11 with hitFlag set; all others go to
					// state 18.
					if (chosen[1] == 7 || chosen[1] == 8) {
						hitFlag = true;
						state = 11;
						autoAdvance = false;
					} else {
						state = 18;
					}
				}
			}
			rs.closeRecordStore();
			// This runs even when the record is missing. difficulty must be 0..3 and energy 0..9
			// to index levelStats; otherwise the exception is swallowed and initialized takes
			// whatever result already holds.
			players[1].aiLevel = levelStats[difficulty][energy];
		} catch (Exception e) {
		}
		initialized = result;
		return result;
	}

	public void flushState() {
		try {
			// Record 1 layout, 202 of the 207 bytes used: 7 setting bytes, the high score as 4
			// big-endian bytes, the two-player flag, then 10 entries of 19 bytes (6 score digits,
			// 5 name bytes, slot, rank, 5 text bytes, count). loadHighScores reads the same order,
			// so both must change together.
			int idx = 0;
			RecordStore rs = RecordStore.openRecordStore("ROK", true);
			saveBuffer[idx++] = (byte) difficulty;
			saveBuffer[idx++] = (byte) difficulty2;
			saveBuffer[idx++] = (byte) sfxLevel;
			saveBuffer[idx++] = hints ? (byte) 1 : (byte) 0;
			saveBuffer[idx++] = isSoundOn ? (byte) 1 : (byte) 0;
			saveBuffer[idx++] = autoSave ? (byte) 1 : (byte) 0;
			saveBuffer[idx++] = quality;
			saveBuffer[idx++] = (byte) (highScore >> 24 & 255);
			saveBuffer[idx++] = (byte) (highScore >> 16 & 255);
			saveBuffer[idx++] = (byte) (highScore >> 8 & 255);
			saveBuffer[idx++] = (byte) (highScore & 255);
			// Once set, the two-player flag stays set; difficulty3 of 2 also sets it.
			isTwoPlayer = isTwoPlayer ? true : difficulty3 == 2;
			saveBuffer[idx++] = isTwoPlayer ? (byte) 1 : (byte) 0;
			String text = "";
			int padVal = 0;
			recordCount = 0;
			index = 0;
			while (index < 10) {
				padVal = 0;
				// padNumber gives six characters only below 1000000, and only six are copied.
				// Names and texts need at least five bytes, or the copy throws and nothing is
				// saved.
				scoreDigits = padNumber(highScores[index]).getBytes();
				innerIndex = 0;
				while (innerIndex < 6) {
					saveBuffer[idx] = scoreDigits[innerIndex];
					idx++;
					innerIndex++;
				}
				nameBytes = itemNames[index].getBytes();
				innerIndex = 0;
				while (innerIndex < 5) {
					saveBuffer[idx] = nameBytes[innerIndex];
					idx++;
					innerIndex++;
				}
				saveBuffer[idx] = itemSlots[index];
				idx++;
				saveBuffer[idx++] = (byte) itemRanks[index];
				nameBytes = itemTexts[index].getBytes();
				innerIndex = 0;
				while (innerIndex < 5) {
					saveBuffer[idx++] = nameBytes[innerIndex];
					innerIndex++;
				}
				saveBuffer[idx++] = itemCounts[index];
				recordCount++;
				index++;
			}
			// The first save adds the record, which becomes record 1; later saves overwrite record
			// 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		System.gc();
	}

	public void loadHighScores() {
		try {
			byte[] data = null;
			int idx = 0;
			int padVal = 0;
			RecordStore rs = RecordStore.openRecordStore("ROK", true);
			if (rs.getNumRecords() == 0) {
				hasSave = true;
				// hasSave is true only when the store is empty, and false once a record exists.
				return;
			}
			hasSave = false;
			data = rs.getRecord(1);
			rs.closeRecordStore();
			difficulty = data[idx++];
			difficulty2 = data[idx++];
			sfxLevel = data[idx++];
			hints = data[idx++] == 1;
			isSoundOn = data[idx++] == 1;
			autoSave = data[idx++] == 1;
			quality = data[idx++];
			// Masking the top byte to 7 bits keeps the score non-negative, although flushState
			// writes all 8.
			highScore = (data[idx++] & 127) << 24 | (data[idx++] & 255) << 16 | (data[idx++] & 255) << 8 | (data[idx++] & 255);
			isTwoPlayer = data[idx++] == 1;
			recordCount = 0;
			index = 0;
			while (index < 10) {
				highScores[index] = 0;
				// six ASCII digits, most significant first
				int divisor = 100000;
				innerIndex = 0;
				while (innerIndex < 6) {
					// Subtracting 48 turns ASCII digits into 0..9, so "001250" gives 1250.
					scoreDigits[innerIndex] = (byte) (data[idx] - 48);
					idx++;
					highScores[index] += divisor * scoreDigits[innerIndex];
					divisor /= 10;
					innerIndex++;
				}
				itemNames[index] = "";
				innerIndex = 0;
				while (innerIndex < 5) {
					nameBytes[innerIndex] = data[idx];
					idx++;
					innerIndex++;
				}
				String text1 = new String(nameBytes);
				itemNames[index] = new StringBuffer().append(itemNames[index]).append(text1).toString();
				itemSlots[index] = data[idx];
				idx++;
				itemRanks[index] = (char) data[idx++];
				itemTexts[index] = "";
				innerIndex = 0;
				while (innerIndex < 5) {
					nameBytes[innerIndex] = data[idx++];
					innerIndex++;
				}
				itemTexts[index] = new StringBuffer().append(itemTexts[index]).append(new String(nameBytes)).toString();
				itemCounts[index] = data[idx++];
				recordCount++;
				index++;
			}
			data = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	public void advanceFrame0() {
		if (state == 29 || state == 38 || state == 41) {
			// Redraws the panels every third tick and sets all nine dirty bits.
			if (animTick % 3 == 0) {
				drawPanels(-1, 84);
				dirtyFlags = 511;
			}
		}
	}

	public void pauseGame() {
		// Bit 22 counts only on the frame it goes from up to down, so holding the key pauses once.
		// Game over or a busy mode 5 also pauses.
		if ((keysDown & ~keysPrev & 4194304) != 0 || gameOver || mode == 5 && busy) {
			// The previous state and focus object are kept so play can resume where it was.
			returnState = state;
			returnObject = activeFighter;
			activeFighter = this;
			if (mode == 5) {
				state = 3;
				nextState = 3;
			} else {
				state = 2;
				nextState = 3;
			}
			drawGameView();
			opponents[0].refresh();
			opponents[1].refresh();
			updateSlots();
			dirtyFlags = 511;
		}
	}

	public void advanceFrame2() {
		drawGameView();
		// Return states 29, 30, 32 and 45 refresh both opponents, and 38, 39, 41 and 42 refresh
		// player 0. In states 50 and 64, nextReturnState is checked the same way.
		if (returnState != 30 && returnState != 29 && returnState != 32 && returnState != 45 && ((state != 50 && state != 64) || (nextReturnState != 30 && nextReturnState != 29 && nextReturnState != 32 && nextReturnState != 45))) {
			if (returnState == 38 || returnState == 39 || returnState == 41 || returnState == 42 || ((state == 50 || state == 64) && (nextReturnState == 38 || nextReturnState == 41 || nextReturnState == 42 || nextReturnState == 39))) {
				players[0].refresh();
			}
		} else {
			opponents[0].refresh();
			opponents[1].refresh();
		}
		updateSlots();
		initLevel();
	}

	public void drawArrow(int cx, int cy) {
		// dir mirrors the arrow around cx, and the outline sits one pixel outside the filled
		// triangle.
		int dir = isMirrored ? -1 : 1;
		graphics.fillTriangle(cx + 1 * dir, cy - 5, cx + 1 * dir, cy + 5, cx + 5 * dir, cy);
		graphics.setColor(4391423);
		graphics.drawLine(cx, cy - 5 - 1, cx, cy + 5 + 1);
		graphics.drawLine(cx, cy - 5 - 1, cx + 6 * dir, cy);
		graphics.drawLine(cx, cy + 5 + 1, cx + 6 * dir, cy);
	}

	public void setState(boolean alreadyProcessed) {
		if (mode == 6) {
			if (!bonusFlag && !alreadyProcessed) {
				if (isIntro) {
					bonusFlag = true;
					isIntro = false;
					levelCount = 4;
					outcome = 0;
				}
			} else {
				bonusFlag = false;
				autoAdvance = false;
				drawn = false;
				nextState2 = -1;
				state = 47;
				cursor = 0;
			}
		} else {
			lastAction = -1;
			autoAdvance = false;
			drawn = false;
			if (isIntro) {
				isIntro = false;
				bonusFlag = true;
				outcome = -1;
			} else if (bonusFlag) {
				bonusFlag = false;
				cursor = 0;
			}
			chosenState[1] = defaultSpeed;
			images[10] = null;
			images[38] = null;
			isPendingReset = true;
			cursor = 0;
			state = 19;
		}
		if (alreadyProcessed) {
			difficulty2 = defaultPlayerCount;
		}
	}

	public void updateIntro() {
		++outcome;
		// In the bonus stage, step 2 is skipped for opponent choices 1 and 3 and counted in combo.
		if (bonusFlag && outcome == 2 && (chosen[1] == 3 || chosen[1] == 1)) {
			++combo;
			++outcome;
		}
		animTick = 20;
		dirtyFlags = 511;
		if (isIntro) {
			if (outcome < 2) {
				players[0].health = 0;
				players[1].health = 0;
			} else if (outcome == 2) {
				players[0].health = 25;
			} else if (outcome == 3) {
				players[0].health = 50;
			} else if (outcome == 4) {
				players[0].health = 100;
			}
			if (outcome > 4 && bonusFlag) {
				isIntro = false;
				outcome = 0;
				players[1].setAction(3);
				players[1].aiEnabled = false;
				levelCount = 4;
			}
		} else if (bonusFlag) {
			players[1].setAction(3);
			if (outcome != 1 && outcome != 2) {
				players[1].aiEnabled = false;
			} else {
				players[1].aiEnabled = true;
			}
			if (outcome > 0) {
				players[1].health = 100;
			}
		}
		// Fighters stand 78 px in from each edge of the 240 px screen, so backdropX 0 gives 78 and
		// 162. Bonus step 2 moves them 40 px further apart, to 38 and 202.
		players[0].posX = backdropX + 68 + 10;
		players[1].posX = backdropX + 240 - 68 - 10;
		if (bonusFlag && outcome == 2) {
			players[0].posX -= 40;
			players[1].posX += 40;
			isTimerRunning = false;
		}
		// Reaching levelCount ends the sequence through setState(true), which also restores
		// difficulty2.
		if (outcome == levelCount) {
			setState(true);
		}
		flagCount = 0;
	}

	public static void clearKeyDown() {
		for (int i = 0; i < 9; ++i) {
			keyDown[i] = false;
		}
		flagCount = 0;
	}

	// Marks the current tutorial step as done when the matching input arrives.
	public static void handleAction(int keyCode, int velocity, int eventType, boolean isRepeat, Fighter target) {
		if (!autoAdvance) {
			return;
		}
		// Only the low three bits select the input kind.
		int code = keyCode & 7;
		// All step flags are cleared first, so each call leaves at most one set.
		clearKeyDown();
		if (isIntro) {
			// Intro steps react only to event type 0 while no action is pending.
			if (eventType != 0 || lastAction != -1) {
				return;
			}
			if (code == 1 && outcome == 0 && players[0].currentAnim == players[0].anims[19]) {
				keyDown[0] = true;
			} else if (code == 2 && outcome == 1 && players[0].currentAnim == players[0].anims[20]) {
				keyDown[1] = true;
			} else if (outcome == 2 && players[0].stateFlags[1] == 131072) {
				keyDown[2] = true;
			} else if (outcome == 3) {
				if (code == 4) {
					keyDown[3] = true;
				} else {
					players[0].health = 50;
				}
			} else if (outcome == 4) {
				if (isRepeat) {
					keyDown[4] = true;
				} else {
					players[0].health = 100;
					dirtyFlags |= 4;
				}
			}
		} else if (bonusFlag) {
			if (eventType == 1 && outcome == 0) {
				keyDown[5] = true;
			} else if (target == players[0] && outcome == 1) {
				keyDown[6] = true;
			} else if (target == players[0] && outcome == 2) {
				keyDown[7] = true;
			} else if (players[1].health <= 50 && outcome == 3) {
				keyDown[8] = true;
			}
		}
	}

	public static void checkTransition() {
		if (!isIntro && bonusFlag) {
			if (outcome == 1) {
				players[0].actionTimer = 0;
				players[0].comboCount = 0;
				players[0].velocityX = 0;
				players[0].velocityY = 0;
				players[0].hitStun = 0;
				players[0].blockTimer = 0;
				players[0].attackFrame = 0;
				players[0].chargeLevel = 0;
				players[0].jumpHeight = 0;
				players[1].posX = backdropX + 240 - 68 - 10;
				isTimerRunning = true;
			} else if (outcome == 3) {
				// With keyCode 0 and no target, only the outcome-3 health check can match, and
				// only while autoAdvance is on.
				handleAction(0, players[1].health, 0, false, null);
			}
		}
	}

	public void drawPanels(int p1Action, int p2Action) {
		graphics.setClip(0, 0, 240, 297);
		menu.play(1);
		if (p1Action != -1) {
			menu.facingRight = false;
			drawSprite(dataBlobs[p1Action], 1, 235, 297 - fontMetrics[1][1] - 9, 24);
			menu.render(120, 297, false);
		}
		if (p2Action != -1) {
			menu.facingRight = true;
			drawSprite(dataBlobs[p2Action], 1, 5, 297 - fontMetrics[1][1] - 9, 20);
			menu.render(120, 297, false);
		}
		menu.facingRight = true;
	}

	public String padNumber(int value) {
		// Left-pads to six digits, so 42 gives "000042". Values of 100000 and above are returned
		// unpadded, and negative values take this first branch.
		if (value < 10) {
			return new StringBuffer().append("00000").append(value).toString();
		}
		if (value < 100) {
			return new StringBuffer().append("0000").append(value).toString();
		}
		if (value < 1000) {
			return new StringBuffer().append("000").append(value).toString();
		}
		if (value < 10000) {
			return new StringBuffer().append("00").append(value).toString();
		}
		if (value < 100000) {
			return new StringBuffer().append("0").append(value).toString();
		}
		return new StringBuffer().append("").append(value).toString();
	}

	public void initData() {
		int baseOffset = 0;
		index = 0;
		while (index < 10) {
			// Default table from fixed blobs: names at 122+i, score digits at 132+i, slot digit at
			// 142+i.
			scoreDigits = dataBlobs[132 + index];
			itemNames[index] = new String(dataBlobs[122 + index]);
			int mulVal = 100000;
			innerIndex = 0;
			while (innerIndex < 6) {
				// Adds onto the existing entry, so highScores must be zero beforehand. The digits
				// are ASCII, hence the 48.
				highScores[index] += mulVal * (scoreDigits[innerIndex] - 48);
				mulVal /= 10;
				innerIndex++;
			}
			itemSlots[index] = (byte) (dataBlobs[142 + index][0] - 48);
			itemTexts[index] = new String(itemNames[index]);
			itemCounts[index] = itemSlots[index];
			// Ranks run from 10 down to 1, so the defaults are already sorted highest first.
			itemRanks[index] = (char) (10 - index);
			index++;
		}
		scoreDigits = null;
		System.gc();
	}

	public void splitTime() {
		// Treats power as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds.
		int remainder = power;
		hours = power / 3600;
		remainder -= 3600 * hours;
		itemCount = remainder / 60;
		airborne = remainder - 60 * itemCount;
	}

	public String twoDigits(int value) {
		// 7 gives "07"; values from 10 up keep all their digits.
		return new StringBuffer().append(value < 10 ? "0" : "").append(value).toString();
	}

	/**
	 * Same search as findScoreIndex, over the ranks; ch 0 never qualifies.
	 */
	public boolean findSlotByChar(int ch) {
		foundIndex = 0;
		if (ch != 0) {
			index = 0;
			while (index < 10) {
				if (ch > itemRanks[index]) {
					foundIndex = index;
					return true;
				}
				if (ch == itemRanks[index] && index < 9) {
					foundIndex = index++;
					return true;
				}
				++index;
			}
		}
		return false;
	}

	/**
	 * The table is ordered highest first. Returns the first entry the score beats or ties, so 600
	 * against 900, 500 gives index 1. A tie with the last entry does not qualify, and neither does
	 * zero.
	 */
	public boolean findScoreIndex(int score) {
		foundIndex = 0;
		if (score != 0) {
			index = 0;
			while (index < 10) {
				if (score > highScores[index]) {
					foundIndex = index;
					return true;
				}
				if (score == highScores[index] && index < 9) {
					// The post-increment stores index before it changes, so foundIndex is the tied
					// entry.
					foundIndex = index++;
					return true;
				}
				++index;
			}
		}
		return false;
	}

}
