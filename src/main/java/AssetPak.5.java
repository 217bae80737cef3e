import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class AssetPak extends Canvas implements Runnable {

	public static AdSplashScreen engine = null;

	public static boolean paused = false;
	public static boolean busy2 = false;

	public static short[][] fontGlyphs;
	public static short[][] fontMetrics;
	public static byte[][] dataBlobs;
	public static byte[][] stringData;
	public static boolean gameOver = false;

	public static Image backgroundImage = null, images[] = null;

	public static Graphics screenGraphics = null;

	public static int frameCounter = 0, counter = 0, nextState = 0;

	public static boolean allowSelect = true;

	public static int storedValue;

	public static AnimPack[] buttons = new AnimPack[2];
	public static AnimPack anchorB = new AnimPack();
	public static SpriteAnimator menu = new SpriteAnimator(), anchorG = new SpriteAnimator(),
			bannerSprite = new SpriteAnimator();

	public static int chosen[] = new int[2], mode = 0;

	public int cursor = 0, offset = 0;

	public static boolean hints = false;

	public byte cFlags = 3;

	public static int cellWidth = 0, cellHeight = 0, boardX = 0, boardY = 0, boardSize = 0;

	public static int menuIndex2 = 0;

	public static SpriteAnimator[] hitboxes;

	public static int backdropX = 0, backdropY = -94;

	public static boolean audioOnSaved = false, musicOn = false;

	public static Player bgmPlayers[] = null, sfxPlayers[] = null;
	public static int playingBgm = -1, lastSfxIndex = -1, pausedBgm = -1, pausedSfx = -1, loopsLeft = 0;
	public static String errorText = "";

	public static byte buffer[] = new byte[1024], lineBuffer[] = new byte[1024];
	public static int bufferOffset;

	public static boolean changed = false;

	public static long blinkTicks;

	public static int llChoice;

	public int frameIndex, altFrame, shownItem;

	public static byte state = 0;

	public static int fontGlyphIdx = 0;

	public boolean isMirrored;

	public static void playSfx(int index, int loops, int x, int y) {
		// Effects are dropped entirely while music slot 3 or 4 is playing.
		if (bgmPlayers != null && ((bgmPlayers[3] != null && bgmPlayers[3].getState() == Player.STARTED)
				|| (bgmPlayers[4] != null && bgmPlayers[4].getState() == Player.STARTED)))
			return;
		if (!musicOn || index < 0 || index >= 9)
			return;
		if (sfxPlayers == null || sfxPlayers[index] == null)
			loadSfx(index);
		// Every player is released and all effect players are closed before the requested one is
		// reloaded, so only one effect exists at a time.
		try {
			boolean released = loadAssets2();
			closeSfxPlayers();
			loadSfx(index);
			// The loop count is set only when the release pass completed without an exception.
			if (released) {
				sfxPlayers[index].setLoopCount(loops);
			}
			loopsLeft = loops - 1;
			sfxPlayers[index].setMediaTime(0);
			sfxPlayers[index].start();
			lastSfxIndex = index;
		} catch (Exception e) {
			errorText = "err " + e.getMessage();
		}
	}

	public static void showMessage() {
		if (bgmPlayers != null) {
			// Every started player is stopped, but only the highest stopped index is remembered
			// for resuming.
			for (int i = 0; i < 5; i++) {
				if (bgmPlayers[i] != null) {
					if (bgmPlayers[i].getState() == Player.STARTED) {
						try {
							bgmPlayers[i].stop();
						} catch (Exception ignoredException) {
						}
						pausedBgm = i;
					}
				}
			}
		}
		if (sfxPlayers != null) {
			for (int i = 0; i < 9; i++) {
				if (sfxPlayers[i] != null) {
					if (sfxPlayers[i].getState() == Player.STARTED) {
						try {
							sfxPlayers[i].stop();
						} catch (Exception ignoredException) {
						}
						pausedSfx = i;
					}
				}
			}
		}
	}

	public static void saveProgress() {
		// Only the remembered players are restarted; exceptions from start are ignored, and both
		// indices are cleared either way.
		if (playingBgm != -1) {
			if (audioOnSaved) {
				try {
					bgmPlayers[pausedBgm].start();
				} catch (Exception e) {
				}
			}
		}
		pausedBgm = -1;
		if (lastSfxIndex != -1) {
			if (musicOn) {
				try {
					sfxPlayers[pausedSfx].start();
				} catch (Exception e) {
				}
			}
		}
		pausedSfx = -1;
	}

	public static boolean loadAssets2() {
		return releasePlayers(true, true);
	}

	public static boolean releasePlayers(boolean doSfx, boolean doBgm) {
		try {
			if (doBgm && bgmPlayers != null) {
				for (int i = 0; i < 5; i++) {
					if (bgmPlayers[i] != null) {
						// Stop before deallocate: a started player first drops to PREFETCHED,
						// which the next check then releases.
						if (bgmPlayers[i].getState() == Player.STARTED) {
							try {
								bgmPlayers[i].stop();
							} catch (Exception ignoredException) {
							}
						}
						if (bgmPlayers[i].getState() == Player.PREFETCHED) {
							try {
								bgmPlayers[i].deallocate();
							} catch (Exception ignoredException) {
							}
						}
					}
				}
			}
			if (doSfx && sfxPlayers != null) {
				for (int i = 0; i < 9; i++) {
					if (sfxPlayers[i] != null) {
						if (sfxPlayers[i].getState() == Player.STARTED) {
							try {
								sfxPlayers[i].stop();
							} catch (Exception ignoredException) {
							}
						}
						if (sfxPlayers[i].getState() == Player.PREFETCHED) {
							try {
								sfxPlayers[i].deallocate();
							} catch (Exception ignoredException) {
							}
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void closeBgmPlayers() {
		try {
			if (bgmPlayers == null)
				return;
			for (int i = 0; i < 5; i++) {
				if (bgmPlayers[i] != null) {
					if (bgmPlayers[i].getState() == Player.STARTED)
						bgmPlayers[i].stop();
					if (bgmPlayers[i].getState() == Player.PREFETCHED)
						bgmPlayers[i].deallocate();
					// Closed slots are set to null so the next playSfx loads a fresh player.
					bgmPlayers[i].close();
					bgmPlayers[i] = null;
				}
			}
		} catch (Exception e) {
		}
	}

	public static void closeSfxPlayers() {
		try {
			if (sfxPlayers == null)
				return;
			for (int i = 0; i < sfxPlayers.length; i++) {
				if (sfxPlayers[i] != null) {
					if (sfxPlayers[i].getState() == Player.STARTED)
						sfxPlayers[i].stop();
					if (sfxPlayers[i].getState() == Player.PREFETCHED)
						sfxPlayers[i].deallocate();
					sfxPlayers[i].close();
					sfxPlayers[i] = null;
				}
			}
		} catch (Exception e) {
		}
	}

	// Word-wraps text into buffer, separating lines with '\n'; stops after the lines that fit in maxLines pixels.
	public static void layoutText(byte[] text, int font, int maxWidth, int maxLines) {
		short[] glyphs = fontGlyphs[font];
		short[] metrics = fontMetrics[font];
		int lineWidth = 0;
		int lines = 0;
		anchorG.play(font);
		// maxLines arrives as a pixel height and becomes a line count, e.g. 60 px with a 15 px
		// line height gives 4 lines.
		maxLines = maxLines / metrics[1];
		int estimatedLineLen = text.length + text.length / (maxWidth / (metrics[1] - 1));
		bufferOffset = 0;
		int wordWidth = 0, spaceWidth = 0, wordStart = 0, lineLen = 0;
		for (int j = 0; j < text.length; j++) {
			int pos = j;
			if (pos < text.length && text[pos] == ' ') {
				spaceWidth = 0;
				while (pos < text.length && text[pos] == ' ') {
					spaceWidth += metrics[2];
					pos++;
				}
			}
			if (pos < text.length && text[pos] != ' ' && text[pos] != '\n') {
				wordWidth = 0;
				wordStart = pos;
				// A space directly before '!' or '?' counts as part of the word, so the mark is
				// never wrapped onto a line by itself.
				while (pos < text.length
						&& (text[pos] != ' ' || pos + 1 < text.length && text[pos] == ' '
								&& (text[pos + 1] == '!' || text[pos + 1] == '?'))
						&& text[pos] != '\n') {
					if ((text[pos] & 0xff) < glyphs.length) {
						anchorG.selectFrame(glyphs[(text[pos] & 0xff)]);
						wordWidth += anchorG.frameWidth + metrics[0];
					}
					pos++;
				}
			}
			if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
				lineWidth += wordWidth + spaceWidth;
				wordWidth = 0;
				spaceWidth = 0;
				for (int k = j; k < pos; k++) {
					lineBuffer[lineLen] = text[k];
					lineLen++;
				}
				if (pos < text.length) {
					j = pos - 1;
				}
			}
			if (wordWidth + spaceWidth + lineWidth > maxWidth || pos == text.length
					|| text[pos] == '\n') {
				if (lineLen != 0) {
					// Copying stops at the first zero byte, so lineBuffer must be zeroed after
					// each flush; only the first 256 bytes are cleared.
					for (int p = 0; lineBuffer[p] != 0; p++) {
						buffer[bufferOffset++] = lineBuffer[p];
					}
					for (int p = 0; p < 256; p++) {
						lineBuffer[p] = 0;
					}
					// If the word overflowed, restart the scan at its first byte so it begins the
					// next line; otherwise continue past the break point.
					if (wordWidth + spaceWidth + lineWidth > maxWidth)
						j = wordStart - 1;
					else
						j = pos;
					wordWidth = 0;
					spaceWidth = 0;
					lineLen = 0;
				} else {
					j = pos;
				}
				// No '\n' is written after the final line, so the buffer never ends with an empty
				// line.
				if (j < text.length - 1) {
					buffer[bufferOffset++] = '\n';
				}
				lineWidth = 0;
				lines++;
				if (lines == maxLines)
					return;
			}
		}
	}

	public static final int stringWidth(String s, int font) {
		return textWidth(s.getBytes(), font);
	}

	public static final int textWidth(byte[] text, int font) {
		int width = 0, n = 0;
		short[] glyphs = fontGlyphs[font];
		short[] metrics = fontMetrics[font];
		for (int i = 0; i < text.length; i++) {
			n = (text[i] & 0xff);
			if (n < glyphs.length) {
				if (n == ' ') {
					width += metrics[2];
				} else {
					anchorG.play(font);
					anchorG.selectFrame(fontGlyphs[font][n]);
					width += anchorG.frameWidth + metrics[0];
				}
			}
		}
		// The gap after the last glyph is removed, e.g. glyphs 5 and 6 wide with a gap of 1 give
		// 5+1+6+1-1 = 12. Spaces add metrics[2] with no gap, bytes outside the glyph table add
		// nothing, and empty text returns -metrics[0].
		return width - metrics[0];
	}

	public static void drawString(String str, int font, int tx, int ty, int flags) {
		drawText(str.getBytes(), font, tx, ty, flags);
	}

	public static void drawText(byte[] s, int font, int tx, int ty, int flags) {
		drawText(s, s.length, font, tx, ty, flags);
	}

	public static void drawText(byte[] s, int len, int font, int tx, int ty, int flags) {
		short[] glyphs = fontGlyphs[font];
		short[] metrics = fontMetrics[font];
		int textHeight = metrics[1];
		int lineWidth = 0;
		int n = 0;

		int cx = tx, cy = ty;

		int c = 0, k = 0;

		anchorG.play(font);
		// Measure the first line's width and the total height for alignment.
		for (int i = 0; i < len; i++) {
			n = (s[i] & 0xff);
			if (n < glyphs.length) {
				if (n == '\n') {
					textHeight += metrics[1];
				} else {
					// Only the first line's width is measured here; textHeight grows by one line
					// for each '\n', so the whole block is aligned vertically but only the first
					// line horizontally.
					if (textHeight == metrics[1]) {
						if (n == ' ') {
							lineWidth += metrics[2];
						} else {
							anchorG.selectFrame(glyphs[n]);
							lineWidth += anchorG.frameWidth + metrics[0];
						}
					}
				}
			}
		}
		if ((flags & Graphics.RIGHT) != 0)
			cx -= lineWidth - 1;
		else if ((flags & Graphics.HCENTER) != 0)
			cx -= lineWidth >> 1;
		if ((flags & Graphics.BOTTOM) != 0)
			cy -= textHeight;
		else if ((flags & Graphics.VCENTER) != 0)
			cy -= textHeight >> 1;
		for (int i = 0; i < len; i++) {
			n = s[i] & 0xff;
			if (n < glyphs.length) {
				if (n == ' ') {
					cx += metrics[2];
				} else {
					// Each '\n' measures the following line up to the next '\n' and realigns cx
					// from tx, so every line keeps its own RIGHT or HCENTER alignment.
					if (n == '\n') {
						cx = tx;
						lineWidth = 0;
						k = i + 1;
						while (k < len) {
							c = s[k] & 0xff;
							if (c < glyphs.length) {
								if (c == '\n')
									break;
								if (c == ' ') {
									lineWidth += metrics[2];
								} else {
									anchorG.selectFrame(glyphs[c]);
									lineWidth += anchorG.frameWidth + metrics[0];
								}
							}
							k++;
						}
						if ((flags & Graphics.RIGHT) != 0)
							cx -= lineWidth - 1;
						else if ((flags & Graphics.HCENTER) != 0)
							cx -= lineWidth >> 1;
						cy += metrics[1];
						continue;
					}
					anchorG.selectFrame(glyphs[n]);
					try {
						anchorG.render(cx, cy, false);
					} catch (Exception e) {
						System.out.println("err -- fontRender : x=" + cx + " y=" + cy + " " + e);
					}
					cx += anchorG.frameWidth + metrics[0];

				}
			}
		}
	}

	public void drawPanel(Graphics g, boolean col) {
		if (col)
			menuIndex2 = 0;
		else
			menuIndex2 = 1;
		bannerSprite.play(7);
		bannerSprite.selectFrame(0);
		cellWidth = bannerSprite.frameWidth;
		cellHeight = bannerSprite.frameHeight;
		// The tiles fill as many whole cells as fit in a 200x48 area centred on (120,148); e.g.
		// 16-px cells give nX = 12 and boardX = 120 - 96 = 24.
		int nX = 200 / cellWidth;
		int nY = 48 / cellHeight;
		boardX = 120 - ((nX * cellWidth) >> 1);
		boardY = 148 - ((nY * cellHeight) >> 1);
		g.setClip(0, 0, 240, 297);
		for (int i = 0; i < nX; i++)
			for (int j = 0; j < nY; j++)
				bannerSprite.render(boardX + (i * cellWidth), boardY + (j * cellHeight), false);
		// Anchor 17 is HCENTER|TOP.
		drawText(dataBlobs[215], 1, 120, 129, 17);
		drawText(dataBlobs[216], 1, 120, 148, 17);

		g.setColor(0xffffff);
		g.drawRect(boardX, boardY, nX * cellWidth, nY * cellHeight);
		drawArrow(66, 139 + menuIndex2 * 19);
	}

	public void advanceFrame() {
		screenGraphics.setClip(0, 0, 240, 297);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 297);
		screenGraphics.setClip(0, 0, 240, 297);
		drawText(dataBlobs[36], 0, 120, 35, 17);

		screenGraphics.setClip(0, 16, 240, 265);
		screenGraphics.drawImage(backgroundImage, backdropX, backdropY, 20);

		screenGraphics.setColor(0x620C00);
		screenGraphics.fillRect(0, 176, 240, 35);

		menu.play(9);
		frameIndex = 0;
		while (frameIndex < 8) {
			// cFlags bit 1 marks item 5 and bit 2 marks item 6; in mode 1 items whose llChoice bit
			// is set use colour set 2 except in state 9.
			if ((frameIndex == 5 && (cFlags & 1) != 0) || (frameIndex == 6 && (cFlags & 2) != 0))
				menu.colorSet = 3;
			else
				menu.colorSet = 0;
			if (mode == 1 && (llChoice & (1 << frameIndex)) != 0 && state != 9)
				menu.colorSet = 2;
			menu.jumpToFrame(frameIndex);
			menu.render(120, 0, false);
			frameIndex++;
		}
		menu.colorSet = 0;

		menu.play(7);
		menu.render(120, 297, false);

		if (state == 9)
			frameIndex = cursor;
		else
			frameIndex = chosen[0];
		menu.play(10);
		menu.jumpToFrame(frameIndex);
		blinkTicks += 1L;
		// blinkTicks % 4 < 2 shows the sprite for two frames and hides it for two.
		if (blinkTicks % 4L < 2L || state != 9) {
			menu.render(120, 0, false);
		}
		if (mode == 4)
			frameIndex = 11;
		else
			frameIndex = 12;
		menu.play(frameIndex);
		if (state == 9)
			frameIndex = 0;
		else
			frameIndex = cursor;
		menu.jumpToFrame(frameIndex);
		if (blinkTicks % 4L < 2L || state != 10 || altFrame > 1 || (mode != 5 && mode != 1))
			menu.render(120, 0, false);

		if (allowSelect) {
			if ((cFlags & 4) != 0) {
				menu.play(13);
				menu.jumpToFrame(0);
				menu.render(120, 0, false);
			}
			if ((cFlags & 8) != 0) {
				menu.play(13);
				menu.jumpToFrame(1);
				menu.render(120, 0, false);
			}
		}

		if (cursor != 7)
			shownItem = cursor;
		else if (allowSelect) {
			// Cycle to the next item, skipping disabled or excluded ones.
			shownItem = (shownItem == 6) ? 0 : shownItem + 1;
			if (shownItem == 5 && (cFlags & 1) != 0)
				shownItem++;
			if (shownItem == 6 && (cFlags & 2) != 0)
				shownItem = 0;
			if (mode == 1 && llChoice != 0) {
				frameIndex = 0;
				// The frameIndex bound stops the skip loop after 7 steps even if every item is
				// excluded.
				while (frameIndex < 7 && (((llChoice & (1 << shownItem)) != 0 && state != 9)
						|| (shownItem == 6 && (cFlags & 2) != 0)
						|| (shownItem == 5 && (cFlags & 1) != 0))) {
					shownItem = (shownItem + 1) % 7;
					frameIndex++;
				}
			}
		}

		menu.play(8);
		if (state == 9)
			frameIndex = shownItem;
		else
			frameIndex = chosen[0];
		menu.jumpToFrame(frameIndex);
		menu.render(120, 297, false);

		if (state == 9)
			altFrame = 0;
		else
			altFrame = shownItem;
		// facingRight is cleared to draw the second frame mirrored and must be restored for later
		// renders.
		menu.facingRight = false;
		menu.jumpToFrame(altFrame);
		menu.render(120, 297, false);
		menu.facingRight = true;

		// frameIndex and altFrame still hold the frames just drawn, so the labels match them; both
		// fields are then reused below as loop counter and x position.
		drawString(new String(dataBlobs[37 + frameIndex]).toUpperCase(), 0, 20, 228, 36);
		drawString(new String(dataBlobs[37 + altFrame]).toUpperCase(), 0, 220, 228, 40);

		frameIndex = 0;
		while (frameIndex < 9) {
			// Nine icons sit 19 px apart from x = 14; the first three are drawn again 171 px to
			// the right.
			altFrame = 14 + frameIndex * 19;
			hitboxes[frameIndex].render(altFrame, 297, false);
			if (frameIndex < 3)
				hitboxes[frameIndex].render(altFrame + 171, 297, false);
			frameIndex++;
		}
		drawPanels(20, 86);
	}

	public void drawMenuFrame() {
		try {
			this.drawHeader();
		} catch (Exception e) {
			System.out.println("err in drawMainMenuBG() : " + e);
		}
		changed = false;

		counter++;
		int width = 0;
		int width2 = textWidth(dataBlobs[7], 1);
		for (int i = 0; i < 10; i++) {
			// Rows show dataBlobs[cursor] to dataBlobs[cursor + 9], 17 px apart from y = 72; entry
			// 7 always uses colour set 1.
			int chosenOffset = cursor + i;
			width = textWidth(dataBlobs[chosenOffset], 1);
			if (i == offset) {

				menu.play(6);
				// frameCounter % 5 < 2 picks frame 0 for two ticks out of five, making the arrows
				// flicker.
				menu.jumpToFrame((frameCounter % 5 < 2) ? 0 : 1);
				menu.facingRight = true;

				menu.render((240 - width - 50) >> 1, 72 + i * 17 - 5, false);

				menu.facingRight = false;
				menu.jumpToFrame((frameCounter % 5 < 2) ? 0 : 1);

				if (chosenOffset == 7) {
					if (!engine.blinkOn || !engine.isFirstRun())
						menu.render((240 + width + 54) >> 1, 72 + i * 17 - 5, false);
				} else
					menu.render((240 + width + 54) >> 1, 72 + i * 17 - 5, false);

				menu.facingRight = true;

				engine.drawBlinkOverlay(screenGraphics, (240 + width2 >> 1) + 1, 176);
			}
			if (chosenOffset == 7) {
				anchorG.colorSet = 1;
			} else
				anchorG.colorSet = 0;
			drawText(dataBlobs[chosenOffset], 1, 120, 72 + i * 17, 3);
		}
	}

	public void updateMenu() {
		drawBackground();
		// nextState 0 gives (2 << 3) + 2 = 18 cells, 1 gives 10, 2 gives 6, 3 gives 4; negative
		// values count as 0.
		boardSize = (2 << (3 - (nextState < 0 ? 0 : nextState))) + 2;
		bannerSprite.play(7);
		bannerSprite.selectFrame(0);
		cellWidth = bannerSprite.frameWidth;
		cellHeight = bannerSprite.frameHeight;
		boardX = (240 - boardSize * cellWidth) / 2;
		// The board is centred horizontally and within a 197-px band that starts 70 px down.
		boardY = (197 - boardSize * cellHeight) / 2 + 70;
		screenGraphics.setClip(0, 0, 240, 297);
		for (int i = 0; i < boardSize; i++)
			for (int j = 0; j < boardSize; j++)
				bannerSprite.render(boardX + (j * cellWidth), boardY + (i * cellHeight), false);
		if (nextState <= 0) {

			drawText(dataBlobs[152], 1, 79, 112, 20);
			drawText(dataBlobs[153], 1, 79, 131, 20);
			drawText(dataBlobs[musicOn ? 158 : 159], 1, 156, 131, 20);
			drawText(dataBlobs[154], 1, 79, 150, 20);
			drawText(dataBlobs[audioOnSaved ? 158 : 159], 1, 156, 150, 20);
			drawText(dataBlobs[155], 1, 79, 169, 20);
			drawText(dataBlobs[hints ? 158 : 159], 1, 156, 169, 20);
			drawText(dataBlobs[156], 1, 79, 188, 20);
			drawText(dataBlobs[157], 1, 79, 207, 20);

			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(boardX, boardY, boardSize * cellWidth + 1, boardSize * cellHeight + 1);

			drawArrow(66, 120 + menuIndex2 * 19);

			// Rows 1 to 3 are the on/off options, so they get a second arrow placed after the
			// width of the value text.
			if (menuIndex2 <= 3 && menuIndex2 >= 1) {
				screenGraphics.setColor(0xffffff);
				this.isMirrored = true;
				drawArrow(152 - 2 * ((frameCounter % 5 < 2) ? 0 : 1), 120 + menuIndex2 * 19);
				this.isMirrored = false;
				int index = 0;
				switch (menuIndex2) {
				case 1:
					index = musicOn ? 158 : 159;
					break;
				case 2:
					index = audioOnSaved ? 158 : 159;
					break;
				case 3:
					index = hints ? 158 : 159;
					break;
				default:
					break;
				}
				try {
					// index changes from a dataBlobs index to that text's pixel width.
					index = textWidth(dataBlobs[index], 1);
				} catch (Exception e) {
					System.out.println("Exception found using stringWidth when drawing ingame menu : " + e);
				}
				screenGraphics.setColor(0xffffff);
				drawArrow(160 + index + 2 * ((frameCounter % 5 < 2) ? 0 : 1), 120 + menuIndex2 * 19);
			}
			drawArrows(true, true);
		}
	}
}
