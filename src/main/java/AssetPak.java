import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class AssetPak extends Canvas implements Runnable {
  public static AdSplashScreen engine = null;
  public static boolean initialized = false;
  public static boolean paused = false;
  public static int[] slotOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
  public static InputStream packStream;
  public static short[][] fontGlyphs;
  public static short[][] fontMetrics;
  public static byte[][] dataBlobs;
  public static byte[][] stringData;
  public static int lastTick;
  public static boolean dirty = false;
  public static Image backgroundImage = null;
  public static Image[] menuImages = null;
  public static int[][] frameRects = null;
  public static Graphics screenGraphics = null;
  public static int frameCounter = 0;
  public long lastFrameTime = 0L;
  public static long clock = 0L;
  public static int animTick = 0;
  public static int counter = 0;
  public static int nextState = 0;
  public static int pendingFlag = 0;
  public static boolean active = false;
  public static boolean dialogOpen = false;
  public static boolean finished = false;
  public long elapsedTime = 0L;
  public static Object activeFighter = null;
  public static boolean allowSelect = true;
  public static boolean fadeIn = true;
  public static int currentScene = -1;
  public static int hintTimer = -1;
  public static int viewX;
  public static int highScore;
  public static int lastKey = -1;
  public static int dirtyFlags = 0;
  public static String message2 = null;
  public static int menuStep = 0;
  public static int messageIndex = 0;
  public static String titleText;
  public static boolean justStarted = false;
  public static int keyFlags = 0;
  public static boolean gameStarted = false;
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
  public static Fighter[] opponents = new Fighter[2];
  public int cursorRow;
  public static int[] chosen = new int[2];
  public int[] chosenState = new int[2];
  public int[] chosenLevel = new int[2];
  public static int[] scores = new int[2];
  public static int[] bonusPoints = new int[2];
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
  public int[] settingsRaw = new int[4];
  public static int mode = 0;
  public int difficulty3 = -1;
  public static int energy = 0;
  public int fadeLevel = 100;
  public int cursor2 = 0;
  public int cursor = 0;
  public int cursorOffset = 0;
  public static int savedSlot = -1;
  public static int visibleCount = 0;
  public static int frameFlag = 0;
  public static int pageSize = 0;
  public static boolean loaded = false;
  public int characterIndex = 0;
  public static int distance = 100;
  public static byte[] buffer2 = new byte[20480];
  public static int difficulty = 0;
  public static int difficulty2 = 3;
  public static int sfxLevel = 1;
  public static boolean isSoundOn = false;
  public static boolean hints = false;
  public int inputValue = 0;
  public int actionCount = 0;
  public static int remaining = 0;
  public static int lastAction = -1;
  public static int lastPressed = -1;
  public static int stepTicks;
  public static int nextFrame;
  public static int activeEvent = -1;
  public static int gameTimer;
  public static int[] comboTimers = new int[2];
  public byte quality = 3;
  public static int cellWidth = 0;
  public static int cellHeight = 0;
  public static int boardX = 0;
  public static int boardY = 0;
  public static int boardSize = 0;
  public static int scrollTicks = 0;
  public static int menuIndex2 = 0;
  public static int menuIndex = 0;
  public static byte speedLevel = 1;
  public static byte nextReturnState;
  public static boolean autoAdvance = false;
  public static int lastMode = 0;
  public static int outcome = -1;
  public static int flashTimer = 0;
  public static int savedHealthB = 0;
  public long nextPaintTime = 0L;
  public static int livesLeft = 5;
  public static boolean inputLocked = false;
  public static boolean demoMode = false;
  public static boolean gameEnded = false;
  public static boolean[] keyDown = new boolean[9];
  public static boolean drawn = false;
  public static int dirtyRegions = 0;
  public static int defaultPlayerCount = 0;
  public static int flagCount = 0;
  public static boolean isTimerRunning = false;
  public static int bonus = 0;
  public static boolean showTitle = true;
  public static int combo = 0;
  public static int lastHighlight = -1;
  public static int defaultSpeed = 0;
  public static boolean isPendingReset = false;
  public static String[] itemNames = new String[10];
  public static int[] highScores = new int[10];
  public static byte[] itemSlots = new byte[10];
  public static String[] itemTexts = new String[10];
  public static char[] itemRanks = new char[10];
  public static byte[] itemCounts = new byte[10];
  public static int nextPhase = 0;
  public static int listMode = 0;
  public static int recordCount = 0;
  public static int power = 0;
  public static int comboPower = 0;
  public static int sliderValue = 0;
  public static int itemCount = 0;
  public static int airborne = 0;
  public static String playerName = null;
  public static String statsLine2 = null;
  public static String statsLine3 = null;
  public static boolean hasBonus = false;
  public static String message = null;
  public static int cursorChar = 0;
  public static char[] charBuf = new char[1];
  public static int foundIndex = 0;
  public static boolean hasSave = false;
  public static byte[] partTable = { 0, 1, 2, 3, 2, 4, 4, 5, 6 };
  public static byte[] altTable = { 0, 1, 2, 3, 2, 4, 4 };
  public static byte[] spriteMapSecond = { 33, 31, 30, 32, 37, 29, 36, 34, 28 };
  public static byte[] spriteSlotMap = { 6, 11, 7, 9, 21, 8, 10 };
  public static byte[] iconIds = { 12, 13, 14, 15, 22, 16, 17 };
  public static byte[] sequenceA = { 9, 10, 7, 11, 12, 8, 13, 5, 6 };
  public static byte[] sequenceB = { 9, 10, 11, 12, 13, 5, 6 };
  public static byte noSlot = -1;
  public static byte[][] pairTable = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 3, 0 }, { 3, 1 }, { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 1 } };
  public static int[][] bgPalettes = { { 7713495, 15576947, 10067830, 11212289 }, { 13532116, 13751765, 15028283 }, { 4737096, 4210520, 8851969 }, { 9316379, 2572943, 7869447 } };
  public static int[][] fgPalettes = { { 16777215, 16777215, 16777215, 16755802 }, { 16777215, 16777215, 16356161 }, { 16777215, 16753490, 15488834 }, { 16777215, 16777215, 16755802 } };
  public static int[][] levelStats = { { 8, 4, 4, 0, 4, 5, 0, 10, 15, 18 }, { 42, 3, 4, 0, 6, 7, 0, 8, 11, 4 }, { 60, 3, 4, 0, 7, 8, 0, 8, 8, 10 }, { 80, 1, 2, 0, 3, 3, 0, 3, 4, 4 } };
  public static byte[][] trainingTable = { { 0, 1, 2, 3, 4 }, { 0, 5 }, { 0, 6, 7 }, { 8, 9 } };
  public static short[] timeLimits = { 30, 45, 60, 99, 0 };
  public static byte[] guardLimits = { 26, 42, 52 };
  public static long stepDeadline = 0L;
  public static int stepDelay = 0;
  public int savedX;
  public int savedY;
  public boolean active2 = true;
  public static int[] posX = new int[12];
  public static int[] posY = new int[12];
  public static int[] hitTimers = new int[12];
  public static int[] hitDelays = new int[12];
  public static int[] moveFlags = new int[12];
  public static int[] moveCodes = new int[12];
  public static SpriteAnimator[] animators;
  public static Fighter[] fighterSlots = new Fighter[12];
  public static Fighter[] slotTargets = new Fighter[12];
  public String emptyText = "";
  public static int moveIndex;
  public static int cameraX;
  public static int comboMax;
  public static int pendingTicks;
  public static int pulseTimer;
  public static boolean allowCancel = false;
  public static byte lastSelect = -1;
  public static final int[][] shakeTable = {
      { 16384, 65536, 512, 32768, 256, 1024 },
      { 256, 1024, 32768, 512, 16384, 65536 },
      { 8192, 16384, 256, 2048, 65536, 1024 },
      { 2048, 65536, 1024, 8192, 16384, 256 } };
  public static byte comboIndex = -1;
  public static byte comboStep = -1;
  public static int keyRepeatTicks = 0;
  public static int cameraY = 0;
  public static int lastY = 0;
  public static int backdropX = 0;
  /**
   * This equals -94, the same constant shift drawGameView applies to backdropY.
   */
  public static int backdropY = -(0x100 - 162);
  public static ByteArrayInputStream cachedSpriteData = null;
  public static String currentPak;
  public static int pakCount;
  public static int[] pakOffsets = new int[50];
  public static int pakHeaderSize;
  public static int[] pakSizes = new int[50];
  public static boolean audioOn = false;
  public static boolean audioOnSaved = false;
  public static int stepLimit = 33;
  public static boolean inGame = false;
  public static boolean musicOn = false;
  public static int volume = 33;
  public static boolean[] loadedFlags = { false, false, false, false, false };
  public static Player[] bgmPlayers;
  public static Player[] sfxPlayers;
  public static int playingBgm = -1;
  public static int sfxPlaying = -1;
  public static int sfxIndex = -1;
  public static int lastBgm = -1;
  public static int loopsLeft = 0;
  /**
   * This is the standard IMA ADPCM step index adjustment for each 4-bit code. Codes 8 to 15 repeat
   * 0 to 7 because the top bit is the sign.
   */
  public static short[] stepIndexTable = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
  /**
   * These are the 89 standard IMA ADPCM step sizes. Any index into this table must stay within
   * 0..88.
   */
  public static short[] stepSizeTable = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157,
      173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
      3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
  /**
   * These are the fixed fields of a RIFF/WAVE header, multi-byte values little-endian.
   */
  public static final byte[] headerTagA = { 'R', 'I', 'F', 'F' };
  public static final byte[] headerTagB = { 'W', 'A', 'V', 'E' };
  public static final byte[] headerTagC = { 'f', 'm', 't', ' ' };
  public static final byte[] headerTagD = { 'd', 'a', 't', 'a' };
  /**
   * The fmt chunk is 16 bytes, format 1 (PCM), mono.
   */
  public static final byte[] headerSize = { 0x10, 0x00, 0x00, 0x00 };
  public static final byte[] headerFormat = { 0x01, 0x00 };
  public static final byte[] headerChannels = { 0x01, 0x00 };
  /**
   * 0x1F40 is 8000 samples per second. At one byte per 8-bit mono sample, the byte rate is also
   * 8000.
   */
  public static final byte[] headerRate = { 0x40, 0x1F, 0x00, 0x00 };
  public static final byte[] headerByteRate = { 0x40, 0x1F, 0x00, 0x00 };
  public static final byte[] headerBlockAlign = { 0x01, 0x00 };
  public static final byte[] headerBits = { 0x08, 0x00 };
  public static String logText = "";
  public static byte[] readBuffer = new byte[0x400];
  public static byte[] writeBuffer = new byte[0x400];
  public static int tickCounter;
  public static int noValue = -999;
  public static boolean fading = false;
  public static long deadline;
  public static boolean isNewRecord;
  public static int transitionTimer;
  public static int frameIndex;
  public static boolean locked;
  public static int playerCount;
  public static boolean needsReset = false;
  private boolean initializing = true;
  public static byte[] recordData;
  public byte phaseFlag;
  public int index;
  public int innerIndex;
  public int deltaX;
  public int shiftX;
  public int hitCount2;
  public static byte state = 0;
  public static byte nextState2 = 1;
  public static boolean needsRepaint = false;
  public static Random random = null;
  public static int randomValue = 0;
  public static AssetPak instance;
  public long lastPaintTime = 0L;
  public static long frameStartTime;
  public static byte[] recordBuffer = new byte[33];
  public static boolean pauseRequested;
  public static byte[] saveBuffer = new byte[207];
  public static byte[] configBytes = new byte[6];
  public static byte[] nameBytes = new byte[5];
  public static Object returnObject = null;
  public boolean isMirrored;

  /**
   * Level 0 gives a shorter, weaker view shake (800 clock units, up to 4 px) and any other level a
   * longer, stronger one (1000, up to 6 px). drawGameView applies it while clock is before
   * stepDeadline.
   */
  public static void setMode(int level) {
    int duration;
    int amplitude;
    if (level == 0) {
      duration = 800;
      amplitude = 4;
    } else {
      duration = 1000;
      amplitude = 6;
    }
    stepDeadline = clock + duration;
    stepDelay = amplitude;
  }

  public void drawGameView() {
    // The scrolled backdrop is drawn only when no event is active, and, during autoAdvance, only
    // outside modes 0 and 6. Otherwise the banded fill below is used.
    if (activeEvent == -1 && (!autoAdvance || mode != 0 && mode != 6)) {
      // In states 2, 3, 50 and 64, or when active2 is false, the view stays where it was and no
      // shake is applied.
      if (state != 2 && state != 3 && state != 50 && state != 64 && active2) {
        // keep both fighters inside the view, easing toward their midpoint near the edges
        if (players[0].posX < backdropX) {
          // A fighter past the edge snaps the view so the fighter sits exactly on that edge.
          backdropX -= backdropX - players[0].posX;
        } else if (players[0].posX < backdropX + 40) {
          // Near an edge, the view eases toward the fighters' midpoint by at most 2 px per frame.
          // With fighters at 100 and 200 and backdropX 70, (300 - 240) / 2 - 70 = -40, which is
          // clamped to -2, so backdropX becomes 68.
          index = (players[0].posX + players[1].posX - 240) / 2 - backdropX;
          if (index < -2) {
            index = -2;
          } else if (index > 2) {
            index = 2;
          }
          backdropX += index;
        } else if (players[0].posX > backdropX + 240) {
          backdropX += players[0].posX - (backdropX + 240);
        } else if (players[0].posX > backdropX + 240 - 40) {
          index = (players[0].posX + players[1].posX - 240) / 2 - backdropX;
          if (index < -2) {
            index = -2;
          } else if (index > 2) {
            index = 2;
          }
          backdropX += index;
        }
        if (players[1].posX < backdropX) {
          backdropX -= backdropX - players[1].posX;
        } else if (players[1].posX < backdropX + 40) {
          index = (players[1].posX + players[0].posX - 240) / 2 - backdropX;
          if (index < -2) {
            index = -2;
          } else if (index > 2) {
            index = 2;
          }
          backdropX += index;
        } else if (players[1].posX > backdropX + 240) {
          backdropX += players[1].posX - (backdropX + 240);
        } else if (players[1].posX > backdropX + 240 - 40) {
          index = (players[1].posX + players[0].posX - 240) / 2 - backdropX;
          if (index < -2) {
            index = -2;
          } else if (index > 2) {
            index = 2;
          }
          backdropX += index;
        }
        // The horizontal scroll is limited to 0..78.
        if (backdropX > 78) {
          backdropX = 78;
        } else if (backdropX < 0) {
          backdropX = 0;
        }
        // The vertical view follows half the fighters' average height. With both at 100, 200 / 4 -
        // 84 = -34, clamped to -30, then shifted to -124. The result is never above -124 before
        // the shake.
        backdropY = (players[0].posY + players[1].posY) / 4 - 84;
        if (backdropY < -30) {
          backdropY = -30;
        }
        backdropY -= 94;
        // The unshaken position is stored before the shake so the offset is applied around it.
        // backdropY is recomputed from the fighters every frame, so its shake never accumulates.
        savedX = backdropX;
        savedY = backdropY;
        // shake the view until the deadline passes
        if (clock < stepDeadline) {
          backdropX = savedX + randomRange(-stepDelay, stepDelay);
          backdropY = savedY + randomRange(-stepDelay, stepDelay);
        }
        // Only X is re-clamped after the shake. Y may leave the range above by up to stepDelay.
        if (backdropX > 78) {
          backdropX = 78;
        } else if (backdropX < 0) {
          backdropX = 0;
        }
      }
      cameraY = backdropX;
      lastY = backdropY;
      // The play area is rows 70 to 266 (70 + 197). Both edge fills stop at 267 for this reason.
      screenGraphics.setClip(0, 70, 240, 197);
      if (currentScene < 0) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image is shifted opposite to the view
        // offset.
        screenGraphics.drawImage(backgroundImage, -backdropX, -backdropY, 20);
        // When the image top lies below row 70, the gap above it is filled with the background
        // palette colour.
        index = -backdropY - 70;
        if (index > 0) {
          // Only row 0 of bgPalettes and fgPalettes has four entries, so with any other viewX,
          // highScore must be at most 2.
          innerIndex = bgPalettes[viewX][highScore];
          screenGraphics.setColor(innerIndex);
          screenGraphics.fillRect(0, 70, 240, index);
        }
        // The image bottom is at -backdropY + height. Anything between there and row 267 gets the
        // foreground palette colour.
        index = -backdropY + backgroundImage.getHeight();
        innerIndex = 267 - index;
        if (innerIndex > 0) {
          deltaX = fgPalettes[viewX][highScore];
          screenGraphics.setColor(deltaX);
          screenGraphics.fillRect(0, index, 240, innerIndex);
        }
      } else {
        // A currentScene of zero or more is used directly as the RGB fill colour instead of the
        // backdrop image.
        screenGraphics.setColor(currentScene);
        screenGraphics.fillRect(0, 70, 240, 197);
      }
      return;
    }
    screenGraphics.setClip(0, 70, 240, 197);
    int top = 70;
    // An active event forces both band groups to repaint.
    if (activeEvent != -1) {
      dirtyRegions = 3;
    }
    // Bit 0 repaints the top three bands, 65 rows from 70 to 134. top still advances when a band
    // is skipped, so later bands keep their rows.
    if ((dirtyRegions & 0x01) != 0) {
      screenGraphics.setColor(0x10003E);
      screenGraphics.fillRect(0, top, 0xF0, 31);
    }
    top += 31;
    if ((dirtyRegions & 0x01) != 0) {
      screenGraphics.setColor(0x220082);
      screenGraphics.fillRect(0, top, 0xF0, 25);
    }
    top += 25;
    if ((dirtyRegions & 0x01) != 0) {
      screenGraphics.setColor(0x3300C5);
      screenGraphics.fillRect(0, top, 0xF0, 0x09);
    }
    top += 0x09;
    // Bit 1 repaints the lower bands from row 135 down.
    if ((dirtyRegions & 0x02) != 0) {
      screenGraphics.setColor(0x3300C5);
      screenGraphics.fillRect(0, top, 0xF0, 0x11);
    }
    top += 0x11;
    if ((dirtyRegions & 0x02) != 0) {
      screenGraphics.setColor(0x4200FF);
      // This fill reaches row 297, but the clip stops it at 266.
      screenGraphics.fillRect(0, top, 0xF0, 297 - top);
    }
    // The flags are cleared so unchanged bands are not redrawn next frame.
    dirtyRegions = 0;
  }

  public void drawResultScreen() {
    screenGraphics.setClip(0, 0, 240, 297);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 297);
    screenGraphics.drawImage(backgroundImage, backdropX, backdropY, 20);
    screenGraphics.setColor(0);
    // The bottom 16 rows are blacked out over the image.
    screenGraphics.fillRect(0, 281, 240, 16);
    screenGraphics.setClip(0, 0, 240, 297);
    // The cursor is centred on character cursorChar of the centred message: left edge 120 -
    // width/2, plus the prefix width, plus half that character's width. For a 100 px message, a 40
    // px prefix and a 10 px character, the result is 120 - 50 + 40 + 5 = 115. cursorChar must be
    // below message.length() or substring throws.
    int cursorX = 120 - measureText(message, 1) / 2 + (measureText(message.substring(0, cursorChar), 1) + measureText(message.substring(cursorChar, cursorChar + 1), 1) / 2);
    animators[9].render(cursorX, 160, false);
    animators[10].render(cursorX, 163, false);
    drawByteText(dataBlobs[109], 0, 120, 3, 17);
    // The portrait is loaded into slot 39 only once, on first use. chosen[0] must be 0..6 to index
    // iconIds.
    if (menuImages[39] == null) {
      loadSprite("/SPRITE1.pak", 39, iconIds[chosen[0]], 0, 1);
    }
    menu.facingRight = true;
    menu.play(16);
    menu.jumpToFrame(chosen[0]);
    menu.paused = chosenState[0];
    menu.render(159, 132, false);
    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred on x = 120.
    drawText(playerName, 1, 120, 80, 17);
    drawText(statsLine2, 1, 120, 97, 17);
    // The score line appears only in mode 0.
    if (mode == 0) {
      drawText(new StringBuffer().append(new String(dataBlobs[118])).append(" ").append(scores[0]).toString(), 1, 120, 114, 17);
    }
    if (hasBonus) {
      drawByteText(dataBlobs[119], 1, 120, 131, 17);
    }
    drawByteText(dataBlobs[120], 1, 120, 148, 17);
    drawText(message, 1, 120, 176, 17);
    drawPanels(20, 85);
  }

}
