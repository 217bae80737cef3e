import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AssetPak extends Canvas implements Runnable {
  public static AdSplashScreen engine = null;
  public static boolean initialized = false;
  public static boolean backToModeSelect = false;
  public static int[] buttonMap = { 0, 2, 1, 3, 5, 4, 7, 6 };
  public static InputStream packStream;
  public static short[][] fontGlyphs;
  public static short[][] fontMetrics;
  public static byte[][] dataBlobs;
  public static byte[][] stringData;
  public static int selectedIndex;
  public static boolean pauseRequested = false;
  public static Image backgroundImage = null;
  public static Image[] images = null;
  public static int[][] frameRects = null;
  public static Graphics graphics = null;
  public static int frameCounter = 0;
  public long lastFrameTime = 0L;
  public static long clock = 0L;
  public static int animTick = 0;
  public static int counter = 0;
  public static int nextState = 0;
  public static int pendingFlag = 0;
  public static boolean active = false;
  public static boolean dialogOpen = false;
  public static boolean secondTick = false;
  public long elapsedTime = 0L;
  public static Object activeFighter = null;
  public static boolean evenFrame = true;
  public static boolean fadeIn = true;
  public static int flashColor = -1;
  public static int flashDuration = -1;
  public static int backgroundSheet;
  public static int backgroundPalette;
  public static int lastKey = -1;
  public static int dirtyFlags = 0;
  public static String hudMessage = null;
  public static int menuStep = 0;
  public static int messageIndex = 0;
  public static String titleText;
  public static boolean justStarted = false;
  public static int keyFlags = 0;
  public static boolean gameStarted = false;
  public static AnimPack[] animPacks = new AnimPack[2];
  public static SpriteAnimator actionSprite = new SpriteAnimator();
  public static AnimPack menuPack = new AnimPack();
  public static SpriteAnimator menu = new SpriteAnimator();
  public static AnimPack effectPack = new AnimPack();
  public static SpriteAnimator effectSprite = new SpriteAnimator();
  public static AnimPack fontPack = new AnimPack();
  public static SpriteAnimator fontSprite = new SpriteAnimator();
  public static AnimPack hudPack = new AnimPack();
  public static SpriteAnimator bannerSprite = new SpriteAnimator();
  public static Fighter[] players = new Fighter[2];
  public static Fighter[] opponents = new Fighter[2];
  public int creditsLeft;
  public static int[] chosen = new int[2];
  public int[] colorSets = new int[2];
  public int[] descriptionIds = new int[2];
  public static int[] scores = new int[2];
  public static int[] bonusPoints = new int[2];
  public static int[] resultValues = new int[7];
  public static boolean bonusAwarded = false;
  public byte[] roundWins = new byte[2];
  public static boolean targetStage = false;
  public static boolean isTutorial = false;
  public static int totalHits = 0;
  public static int hitCount = 0;
  public static int spawnGap = 0;
  public static int pace;
  public static int missCounter;
  public static int comboCount;
  public static int countdown;
  public int[] randomPicks = new int[4];
  public static int mode = 0;
  public int clearedDifficulty = -1;
  public static int ladderStep = 0;
  public int fadeLevel = 100;
  public int cursor2 = 0;
  public int cursor = 0;
  public int cursorOffset = 0;
  public static int lastMenuPos = -1;
  public static int visibleCount = 0;
  public static int frameFlag = 0;
  public static int pageSize = 0;
  public static boolean loaded = false;
  public int roundWinner = 0;
  public static int distance = 100;
  public static byte[] imageBuffer = new byte[20480];
  public static int difficulty = 0;
  public static int timeLimitIndex = 3;
  public static int roundsOption = 1;
  public static boolean fullMeter = false;
  public static boolean hints = false;
  public int roundsToWin = 0;
  public int actionCount = 0;
  public static int remaining = 0;
  public static int lastAction = -1;
  public static int lastPressed = -1;
  public static int stepTicks;
  public static int nextFrame;
  public static int activeEvent = -1;
  public static int gameTimer;
  public static int[] comboTimers = new int[2];
  public byte unlockFlags = 3;
  public static int cellWidth = 0;
  public static int cellHeight = 0;
  public static int boardX = 0;
  public static int boardY = 0;
  public static int boardSize = 0;
  public static int scrollTicks = 0;
  public static int subMenuIndex = 0;
  public static int menuIndex = 0;
  public static byte returnState = 1;
  public static byte nextReturnState;
  public static boolean autoAdvance = false;
  public static int lastMode = 0;
  public static int outcome = -1;
  public static int flashTimer = 0;
  public static int savedHealthB = 0;
  public long nextPaintTime = 0L;
  public static int levelCount = 5;
  public static boolean isIntro = false;
  public static boolean bonusFlag = false;
  public static boolean retry = false;
  public static boolean[] keyDown = new boolean[9];
  public static boolean drawn = false;
  public static int dirtyRegions = 0;
  public static int defaultPlayerCount = 0;
  public static int flagCount = 0;
  public static boolean isTimerRunning = false;
  public static int bonus = 0;
  public static boolean autoSave = true;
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
  public static int playTime = 0;
  public static int winCount = 0;
  public static int hours = 0;
  public static int minutes = 0;
  public static int seconds = 0;
  public static String statsLine1 = null;
  public static String statsLine2 = null;
  public static String statsLine3 = null;
  public static boolean hasBonus = false;
  public static String message = null;
  public static int cursorChar = 0;
  public static char[] charBuf = new char[1];
  public static int foundIndex = 0;
  public static boolean hasSave = false;
  public static byte[] spriteMap = { 0, 1, 2, 3, 2, 4, 4, 5, 6 };
  public static byte[] animMap = { 0, 1, 2, 3, 2, 4, 4 };
  public static byte[] spriteMapSecond = { 33, 31, 30, 32, 37, 29, 36, 34, 28 };
  public static byte[] spriteSlotMap = { 6, 11, 7, 9, 21, 8, 10 };
  public static byte[] iconIds = { 12, 13, 14, 15, 22, 16, 17 };
  public static byte[] storyOrder = { 9, 10, 7, 11, 12, 8, 13, 5, 6 };
  public static byte[] ladderOrder = { 9, 10, 11, 12, 13, 5, 6 };
  public static byte turnCounter = -1;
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
  public boolean viewFollows = true;
  public static int[] posX = new int[12];
  public static int[] posY = new int[12];
  public static int[] hitTimers = new int[12];
  public static int[] hitDelays = new int[12];
  public static int[] moveFlags = new int[12];
  public static int[] moveCodes = new int[12];
  public static SpriteAnimator[] hitboxes;
  public static Fighter[] slotOwners = new Fighter[12];
  public static Fighter[] slotTargets = new Fighter[12];
  public String emptyText = "";
  public static int moveIndex;
  public static int cameraX;
  public static int comboMax;
  public static int pendingTicks;
  public static int pulseTimer;
  public static boolean allowCancel = false;
  public static byte comboKey = -1;
  public static final int[][] keySequences = {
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
  public static boolean musicOption = false;
  public static boolean musicOn = false;
  public static int volume = 33;
  public static boolean[] loadedFlags = { false, false, false, false, false };
  public static Player[] bgmPlayers;
  public static Player[] sfxPlayers;
  public static int playingBgm = -1;
  public static int lastSfxIndex = -1;
  public static int pausedBgm = -1;
  public static int pausedSfx = -1;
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
  public static String errorText = "";
  public static byte[] buffer = new byte[0x400];
  public static byte[] lineBuffer = new byte[0x400];
  public static int bufferOffset;
  public static int noValue = -999;
  public static boolean changed = false;
  public static long deadline;
  public static boolean isNewRecord;
  public static int transitionTimer;
  public static int frameIndex;
  public static boolean locked;
  public static int collectedBits;
  public static boolean needsReset = false;
  private boolean initializing = true;
  public static byte[] currentImage;
  public byte phaseFlag;
  public int index;
  public int innerIndex;
  public int deltaX;
  public int deltaY;
  public int hitCount2;
  public static byte state = 0;
  public static byte stateAfterLoad = 1;
  public static boolean paused = false;
  public static Random random = null;
  public static int randomValue = 0;
  public static AssetPak instance;
  public long lastPaintTime = 0L;
  public static long frameStartTime;
  public static byte[] recordBuffer = new byte[33];
  public static boolean isTwoPlayer;
  public static byte[] saveBuffer = new byte[207];
  public static byte[] scoreDigits = new byte[6];
  public static byte[] nameBytes = new byte[5];
  public static Object returnObject = null;
  public static int duelState;
  public static int duelRound;
  public static int duelDeadline;
  public static int duelMarker;
  public static int bannerKind;
  public static int hintKind;
  public static int hitTime;
  public static int matchMode = 1;
  public static boolean fastMode;
  public static boolean simpleControls;
  public boolean isMirrored;
    public static int selectedOption = -1;
    public static int lastScore = 0;
    public static int b_cur = 0;
    public static boolean menuFlag = false;
    public static int keysDown;
    public static int keysPrev;
    public static boolean busy = false;
    public static int timer = 0;
    public static int releasedKeys;
    public static int pressedNow;
    public int count;

	public static int storedValue;

	public int altFrame, currentSelection;

	public static int fontGlyphIdx = 0;
    public static int freezeFrames = -1;
    public static int menuOffset = 0;
    public static boolean resumeRequested = false;
    public static int sceneId;
    public static int pauseTimer = 0;
    public static int scoreTotal = 0;
    public static int loopCount = 0;
    public static int settleFrames;
    public static boolean fallThrough = false;
    public static byte[] currentRow;
    public int category;
    public int item;
    public int trainingType;
    public static int exitCode = 0;

    public static int progress = 0;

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

	public static int battleCounter;

	public static int savedHighScore = 0;

	public static int waitCount;
    public int loopIndex;

  /**
   * Level 0 gives a shorter, weaker view shake (800 clock units, up to 4 px) and any other level a
   * longer, stronger one (1000, up to 6 px). drawGameView applies it while clock is before
   * stepDeadline.
   */
  public static void startShake(int level) {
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
      // In states 2, 3, 50 and 64, or when viewFollows is false, the view stays where it was and no
      // shake is applied.
      if (state != 2 && state != 3 && state != 50 && state != 64 && viewFollows) {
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
      graphics.setClip(0, 70, 240, 197);
      if (flashColor < 0) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image is shifted opposite to the view
        // offset.
        graphics.drawImage(backgroundImage, -backdropX, -backdropY, 20);
        // When the image top lies below row 70, the gap above it is filled with the background
        // palette colour.
        index = -backdropY - 70;
        if (index > 0) {
          // Only row 0 of bgPalettes and fgPalettes has four entries, so with any other backgroundSheet,
          // backgroundPalette must be at most 2.
          innerIndex = bgPalettes[backgroundSheet][backgroundPalette];
          graphics.setColor(innerIndex);
          graphics.fillRect(0, 70, 240, index);
        }
        // The image bottom is at -backdropY + height. Anything between there and row 267 gets the
        // foreground palette colour.
        index = -backdropY + backgroundImage.getHeight();
        innerIndex = 267 - index;
        if (innerIndex > 0) {
          deltaX = fgPalettes[backgroundSheet][backgroundPalette];
          graphics.setColor(deltaX);
          graphics.fillRect(0, index, 240, innerIndex);
        }
      } else {
        // A flashColor of zero or more is used directly as the RGB fill colour instead of the
        // backdrop image.
        graphics.setColor(flashColor);
        graphics.fillRect(0, 70, 240, 197);
      }
      return;
    }
    graphics.setClip(0, 70, 240, 197);
    int top = 70;
    // An active event forces both band groups to repaint.
    if (activeEvent != -1) {
      dirtyRegions = 3;
    }
    // Bit 0 repaints the top three bands, 65 rows from 70 to 134. top still advances when a band
    // is skipped, so later bands keep their rows.
    if ((dirtyRegions & 0x01) != 0) {
      graphics.setColor(0x10003E);
      graphics.fillRect(0, top, 0xF0, 31);
    }
    top += 31;
    if ((dirtyRegions & 0x01) != 0) {
      graphics.setColor(0x220082);
      graphics.fillRect(0, top, 0xF0, 25);
    }
    top += 25;
    if ((dirtyRegions & 0x01) != 0) {
      graphics.setColor(0x3300C5);
      graphics.fillRect(0, top, 0xF0, 0x09);
    }
    top += 0x09;
    // Bit 1 repaints the lower bands from row 135 down.
    if ((dirtyRegions & 0x02) != 0) {
      graphics.setColor(0x3300C5);
      graphics.fillRect(0, top, 0xF0, 0x11);
    }
    top += 0x11;
    if ((dirtyRegions & 0x02) != 0) {
      graphics.setColor(0x4200FF);
      // This fill reaches row 297, but the clip stops it at 266.
      graphics.fillRect(0, top, 0xF0, 297 - top);
    }
    // The flags are cleared so unchanged bands are not redrawn next frame.
    dirtyRegions = 0;
  }

  public void drawResultScreen() {
    graphics.setClip(0, 0, 240, 297);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 297);
    graphics.drawImage(backgroundImage, backdropX, backdropY, 20);
    graphics.setColor(0);
    // The bottom 16 rows are blacked out over the image.
    graphics.fillRect(0, 281, 240, 16);
    graphics.setClip(0, 0, 240, 297);
    // The cursor is centred on character cursorChar of the centred message: left edge 120 -
    // width/2, plus the prefix width, plus half that character's width. For a 100 px message, a 40
    // px prefix and a 10 px character, the result is 120 - 50 + 40 + 5 = 115. cursorChar must be
    // below message.length() or substring throws.
    int cursorX = 120 - stringWidth(message, 1) / 2 + (stringWidth(message.substring(0, cursorChar), 1) + stringWidth(message.substring(cursorChar, cursorChar + 1), 1) / 2);
    hitboxes[9].render(cursorX, 160, false);
    hitboxes[10].render(cursorX, 163, false);
    drawText(dataBlobs[109], 0, 120, 3, 17);
    // The portrait is loaded into slot 39 only once, on first use. chosen[0] must be 0..6 to index
    // iconIds.
    if (images[39] == null) {
      loadSprite("/SPRITE1.pak", 39, iconIds[chosen[0]], 0, 1);
    }
    menu.facingRight = true;
    menu.play(16);
    menu.jumpToFrame(chosen[0]);
    menu.zOrder = colorSets[0];
    menu.render(159, 132, false);
    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred on x = 120.
    drawString(statsLine1, 1, 120, 80, 17);
    drawString(statsLine2, 1, 120, 97, 17);
    // The score line appears only in mode 0.
    if (mode == 0) {
      drawString(new StringBuffer().append(new String(dataBlobs[118])).append(" ").append(scores[0]).toString(), 1, 120, 114, 17);
    }
    if (hasBonus) {
      drawText(dataBlobs[119], 1, 120, 131, 17);
    }
    drawText(dataBlobs[120], 1, 120, 148, 17);
    drawString(message, 1, 120, 176, 17);
    drawPanels(20, 85);
  }

    public void drawHud() {
        if (lastAction != -1) {
            if (lastAction == 9) {
                actionSprite.facingRight = players[0].facingLeft;
            } else {
                actionSprite.facingRight = true;
            }
            if (autoAdvance) {
                if (outcome == 0 && bonusFlag) {
                    actionSprite.play(8);
                }
                actionSprite.render(120, 168, false);
            } else {
                actionSprite.render(120, 146, false);
            }
            handleAction(0, 0, 1, false, null);
            if (lastPressed != -1) {
                lastPressed--;
                if (lastPressed == 0) {
                    lastAction = -1;
                }
            }
        }
        if (messageIndex >= 0 && (state == 30 || state == 38 || state == 41)) {
            messageIndex--;
            if (messageIndex > 0) {
                if (menuStep == 3) {
                    dirtyFlags |= 0x1000;
                } else if (menuStep == 2) {
                    dirtyFlags |= 0x800;
                } else {
                    dirtyFlags |= menuStep == 0 ? 512 : 1024;
                }
            } else {
                hudMessage = null;
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 70);
            graphics.fillRect(0, 0, 240, 70);
            graphics.setColor(16777215);
            graphics.drawRect(35, 58, 59, 8);
            if (!targetStage) {
                graphics.drawRect(145, 58, 59, 8);
                if (mode != 5) {
                    drawText(dataBlobs[37 + chosen[0]], 1, 60, 22, 36);
                    drawText(dataBlobs[37 + chosen[1]], 1, 178 - dataBlobs[37 + chosen[1]].length * 5, 51, 36);
                } else {
                    drawText(dataBlobs[75], 1, 120, 19, 17);
                    drawText(dataBlobs[37 + chosen[0]], 1, 60, 22, 36);
                }
            } else {
                drawText(dataBlobs[37 + chosen[0]], 1, 60, 22, 36);
                drawText(dataBlobs[63], 1, 236, 4, 24);
            }
        }
        if ((dirtyFlags & 0x100) != 0 && mode != 5) {
            graphics.setClip(0, 0, 240, 70);
            graphics.setColor(0);
            graphics.fillRect(98, 20, 48, 16);
            String padding = "";
            int score = scores[0];
            if (mode == 2) {
                score = winCount;
            }
            // Pad the score with leading zeros to six digits
            index = 100000;
            while (index > 1 && score < index) {
                padding = new StringBuffer().append(padding).append("0").toString();
                index /= 10;
            }
            drawString(new StringBuffer().append(padding).append(score).toString(), 1, 138, 36, 40);
        }
        if ((dirtyFlags & 1) != 0) {
            graphics.setClip(0, 0, 240, 70);
            graphics.setColor(0);
            graphics.fillRect(37, 60, 56, 5);
            index = 56 * players[0].health / 100;
            if (index == 0 && players[0].health > 0) {
                index = 1;
            }
            if (index > 0) {
                graphics.setColor(16711680);
                graphics.fillRect(37, 60, index, 5);
                graphics.setColor(10362398);
                graphics.drawLine(37, 60, 37 + (index - 1), 60);
                graphics.drawLine(37, 64, 37 + (index - 1), 64);
                graphics.setColor(16731706);
                graphics.drawLine(37, 62, 37 + (index - 1), 62);
            }
        }
        if ((dirtyFlags & 2) != 0 && !targetStage) {
            graphics.setClip(0, 0, 240, 70);
            graphics.setColor(0);
            graphics.fillRect(147, 60, 56, 5);
            index = 56 * players[1].health / 100;
            if (index == 0 && players[1].health > 0) {
                index = 1;
            }
            if (index > 0) {
                graphics.setColor(16711680);
                graphics.fillRect(147 + (56 - index), 60, index, 5);
                graphics.setColor(10362398);
                graphics.drawLine(147 + (56 - index), 60, 202, 60);
                graphics.drawLine(147 + (56 - index), 64, 202, 64);
                graphics.setColor(16731706);
                graphics.drawLine(147 + (56 - index), 62, 202, 62);
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            if (images[39] == null) {
                loadSprite("/SPRITE1.pak", 39, iconIds[chosen[0]], 0, 1);
            }
            menu.facingRight = false;
            menu.play(16);
            menu.selectFrame(chosen[0]);
            menu.zOrder = colorSets[0];
            menu.render(-9, 115, false);
            menu.facingRight = true;
            if (!targetStage) {
                menu.play(16);
                menu.selectFrame(chosen[1]);
                menu.zOrder = colorSets[1] > 1 ? 1 : colorSets[1];
                menu.render(250, 115, false);
            }
        }
        if ((dirtyFlags & 0x40) != 0 && mode != 5) {
            graphics.setClip(0, 0, 240, 70);
            graphics.setColor(0);
            graphics.fillRect(108, 51, 26, 17);
            if (timeLimitIndex == 4 && !targetStage) {
                drawString("\u00a7", 2, 120, 70, 33);
            } else {
                drawString(new StringBuffer().append("").append(remaining < 0 ? 0 : remaining).toString(), 2, 120, 70, 33);
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 267, 240, 30);
            graphics.fillRect(0, 267, 240, 30);
            graphics.setColor(16777215);
            graphics.drawRect(54, 276, 39, 7);
            if (!targetStage) {
                graphics.drawRect(148, 276, 39, 7);
            }
        }
        if ((dirtyFlags & 4) != 0) {
            graphics.setClip(0, 267, 240, 30);
            graphics.setColor(0);
            graphics.fillRect(56, 278, 36, 4);
            if (players[0].chargeMeter < 25) {
                innerIndex = 5795464;
            } else if (players[0].chargeMeter < 50) {
                innerIndex = 255;
            } else if (players[0].chargeMeter < 100) {
                innerIndex = 16711935;
            } else {
                innerIndex = 16711680;
            }
            graphics.setColor(innerIndex);
            index = 36 * players[0].chargeMeter / 100;
            graphics.fillRect(56, 278, index, 4);
        }
        if ((dirtyFlags & 8) != 0 && !targetStage) {
            graphics.setClip(0, 267, 240, 30);
            graphics.setColor(0);
            graphics.fillRect(150, 278, 36, 4);
            if (players[1].chargeMeter < 25) {
                innerIndex = 5795464;
            } else if (players[1].chargeMeter < 50) {
                innerIndex = 255;
            } else if (players[1].chargeMeter < 100) {
                innerIndex = 16711935;
            } else {
                innerIndex = 16711680;
            }
            graphics.setColor(innerIndex);
            index = 36 * players[1].chargeMeter / 100;
            graphics.fillRect(150 + (36 - index), 278, index, 4);
        }
        if ((dirtyFlags & 0x80) != 0) {
            bannerSprite.zOrder = 0;
            bannerSprite.play(4);
            bannerSprite.render(120, 297, false);
        }
        if (state != 45 && state != 2 && state != 3 && state != 50 && state != 64) {
            if ((dirtyFlags & 0x10) != 0 && !autoAdvance && !isNewRecord) {
                graphics.setClip(0, 267, 240, 30);
                bannerSprite.zOrder = 0;
                bannerSprite.play(3);
                index = 0;
                while (index < roundWins[0]) {
                    bannerSprite.render(0 + index * 6, 280, false);
                    index++;
                }
            }
            if ((dirtyFlags & 0x20) != 0 && !targetStage && !autoAdvance && !isNewRecord) {
                graphics.setClip(0, 267, 240, 30);
                bannerSprite.zOrder = 0;
                bannerSprite.play(3);
                bannerSprite.facingRight = false;
                index = 0;
                while (index < roundWins[1]) {
                    bannerSprite.render(240 - index * 6, 280, false);
                    index++;
                }
                bannerSprite.facingRight = true;
            }
        }
        if ((dirtyFlags & 0x200) != 0) {
            graphics.setClip(0, 0, 240, 297);
            drawString(hudMessage, 0, 10, 100, 20);
        }
        if ((dirtyFlags & 0x400) != 0 && !targetStage) {
            graphics.setClip(0, 0, 240, 297);
            drawString(hudMessage, 0, 230, 100, 24);
        }
        if ((dirtyFlags & 0x800) != 0) {
            graphics.setClip(0, 0, 240, 297);
            drawString(hudMessage, 0, 120, 100, 17);
        }
        if ((dirtyFlags & 0x1000) != 0) {
            graphics.setClip(0, 0, 240, 297);
            drawString(hudMessage, 1, 230, 92, 24);
        }
        if (drawn && autoAdvance) {
            drawPanels(mode == 6 ? 20 : 87, 85);
        }
        dirtyFlags = 0;
    }

    public static void showPopup(int side, int textId) {
        if (!autoAdvance && (state == 30 || state == 38 || state == 41)) {
            if (textId == 69) {
                hudMessage = new StringBuffer().append(new String(dataBlobs[textId])).append(" ").append(players[side].lastDamage).append(" %")
                        .toString();
            } else if (textId == 68) {
                hudMessage = new StringBuffer().append(players[side].comboTicks).append(" ").append(new String(dataBlobs[textId])).toString();
            } else if (textId != 71 && textId != 70 && textId != 72 && textId != 73) {
                hudMessage = new String(dataBlobs[textId]);
            } else {
                hudMessage = new StringBuffer().append(hitCount).append(" ").append(new String(dataBlobs[textId])).toString();
            }
            menuStep = side;
            messageIndex = 10;
            if (textId == 69) {
                menuStep = 3;
            }
            return;
        }
    }

    public void drawHeader() {
        graphics.setClip(0, 0, 240, 297);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 297);
        switch (state) {
            case 6:
                drawText(dataBlobs[162], 0, 120, 35, 17);
                break;
            case 7:
            case 58:
                drawString(titleText, 0, 120, 35, 17);
                break;
            case 13:
                drawText(dataBlobs[11], 0, 120, 35, 17);
                break;
            default:
                break;
        }
        graphics.setClip(0, 16, 240, 265);
        graphics.drawImage(backgroundImage, backdropX, backdropY, 20);
        graphics.setClip(0, 0, 240, 297);
        index = 0;
        while (index < 9) {
            innerIndex = 14 + index * 19;
            hitboxes[index].render(innerIndex, 297, false);
            if (index < 3) {
                hitboxes[index].render(innerIndex + 171, 297, false);
            }
            index++;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 281, 240, 16);
    }

    public void drawTeamSelect() {
        graphics.setClip(0, 0, 240, 297);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 297);
        graphics.setColor(2302838);
        graphics.fillRect(0, 42, 240, 52);
        graphics.fillRect(0, 206, 240, 52);
        graphics.setColor(8816262);
        graphics.drawString(new String(dataBlobs[83]), 120, 292, 33);
        graphics.setColor(8816262);
        graphics.fillRect(95, 294, 50, 2);
        if (cursor2 > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(95, 294, 50 * cursor2 / 11, 2);
        }
        menu.play(14);
        menu.render(120, 148, false);
        menu.play(15);
        index = chosen[0];
        menu.selectFrame(index);
        menu.zOrder = colorSets[0] > 1 ? 1 : colorSets[0];
        menu.render(0, 0, false);
        currentImage = dataBlobs[37 + index];
        drawString(new String(currentImage).toUpperCase(), 0, 37, 96, 6);
        menu.play(16);
        innerIndex = chosen[1];
        menu.selectFrame(innerIndex);
        if (!autoAdvance && (ladderStep != 1 || !bonusFlag)) {
            menu.zOrder = colorSets[1] > 1 ? 1 : colorSets[1];
        } else {
            menu.zOrder = defaultSpeed;
        }
        menu.render(240, 319, false);
        currentImage = dataBlobs[37 + innerIndex];
        drawString(new String(currentImage).toUpperCase(), 0, 198, 260, 10);
        currentImage = dataBlobs[44 + descriptionIds[0]];
        layoutText(currentImage, 1, 150, 80);
        drawText(buffer, bufferOffset, 1, 80, 66, 6);
        currentImage = dataBlobs[44 + descriptionIds[1]];
        layoutText(currentImage, 1, 150, 80);
        drawText(buffer, bufferOffset, 1, 170, 230, 10);
        currentImage = null;
        System.gc();
    }

    public void drawProgressScreen(int percent) {
        graphics.setClip(0, 0, 240, 297);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 297);
        drawProgressBar(percent);
    }

    public void drawProgressBar(int percent) {
        graphics.setColor(8816262);
        graphics.fillRect(95, 265, 50, 2);
        if (percent > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(95, 265, 50 * percent / 100, 2);
        }
        graphics.setColor(8816262);
        graphics.drawString(new String(dataBlobs[83]), 120, 245, 17);
        System.gc();
    }

    public void drawArrows(boolean showRight, boolean showLeft) {
        graphics.setClip(0, 0, 240, 297);
        graphics.setColor(0);
        graphics.fillRect(0, 297, 25, 0);
        graphics.fillRect(215, 297, 25, 0);
        menu.play(18);
        menu.facingRight = true;
        if (showRight) {
            graphics.fillRect(0, 297, 25, 0);
            menu.render(220, 285, false);
        }
        if (showLeft) {
            graphics.fillRect(215, 297, 25, 0);
            menu.selectFrame(1);
            menu.render(8, 285, false);
        }
    }

    public void drawMenuList() {
        graphics.setClip(0, 0, 240, 297);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 297);
        graphics.setClip(0, 16, 240, 265);
        graphics.drawImage(backgroundImage, backdropX, backdropY, 20);
        this.index = 0;
        while (this.index < 9) {
            innerIndex = 14 + this.index * 19;
            hitboxes[this.index].render(innerIndex, 297, false);
            if (this.index < 3) {
                hitboxes[this.index].render(innerIndex + 171, 297, false);
            }
            this.index++;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 281, 240, 16);
        graphics.setClip(0, 0, 240, 297);
        String title = new String(dataBlobs[1]).toUpperCase();
        if (listMode > 1) {
            title = new String(dataBlobs[3]).toUpperCase();
        }
        drawString(new StringBuffer().append(title).append(" ").append(new String(dataBlobs[109])).toString(), 0, 120, 35, 17);
        menu.jumpToFrame(0);
        menu.play(9);
        menu.zOrder = 0;
        // Five entries per page; the first ten come from the arcade table, the rest from the story table
        this.index = listMode * 5;
        while (this.index < listMode * 5 + (5 - nextPhase)) {
            int rowY = nextPhase * 29 + 16 + 65 + (this.index - listMode * 5) * 29;
            String prefix = "";
            byte characterId;
            int rank;
            String scoreText;
            String nameText;
            if (this.index < 10) {
                characterId = itemSlots[this.index];
                rank = this.index;
                scoreText = padNumber(highScores[this.index]);
                nameText = new StringBuffer().append(prefix).append(itemNames[this.index]).toString();
            } else {
                characterId = itemCounts[this.index - 10];
                rank = this.index - 10;
                scoreText = new StringBuffer().append("").append((int) itemRanks[this.index - 10]).append(" ")
                        .append(new String(dataBlobs[itemRanks[this.index - 10] > '\u0001' ? 202 : 203])).toString();
                nameText = new StringBuffer().append(prefix).append(itemTexts[this.index - 10]).toString();
            }
            menu.selectFrame(characterId);
            if (characterId < 4) {
                menu.render(68 - 34 * (characterId - 0), rowY - 34 - 40, false);
            } else {
                menu.render(68 - 34 * (characterId - 4), rowY - 34 - 37 - 40, false);
            }
            if (rank < 4) {
                drawString(new StringBuffer().append("").append(rank + 1).append(new String(dataBlobs[111 + rank])).toString(), 1, 36,
                        rowY, 20);
            } else {
                drawString(new StringBuffer().append("").append(rank + 1).append(new String(dataBlobs[114])).toString(), 1, 36, rowY, 20);
            }
            drawString(scoreText, 1, 69, rowY, 20);
            drawString(nameText, 1, 135, rowY, 20);
            this.index++;
        }
        if (listMode < 3) {
            drawPanels(20, 85);
        } else {
            drawPanels(20, -1);
        }
        if ((keysDown & ~keysPrev & 0x200000) != 0) {
            if (backToModeSelect) {
                titleText = new String(dataBlobs[1 + mode]).toUpperCase();
                state = 7;
            } else {
                state = 5;
            }
            backToModeSelect = false;
            winCount = 0;
            return;
        }
        if ((keysDown & ~keysPrev & 0x400000) != 0) {
            if (listMode < 3) {
                listMode++;
                nextPhase = 4;
            }
            return;
        }
        if (nextPhase > 0) {
            nextPhase--;
        }
    }

    public void updateBattleResults() {
        drawGameView();
        opponents[0].drawAt();
        opponents[1].drawAt();
        players[0].update();
        players[1].update();
        // Count up each result line in steps of 500 before moving to the next one
        if (cursor < 5) {
            deadline = clock + 5000L;
            if (cursor2 + 500 < resultValues[cursor - 1]) {
                cursor2 += 500;
            } else {
                cursor++;
                if (cursor != 5) {
                    cursor2 = 0;
                } else {
                    cursor2 = 40;
                }
                if (cursor == 2) {
                    dirtyFlags = 511;
                } else if (cursor == 4) {
                    dirtyFlags = 511;
                } else if (cursor == 5) {
                    scores[0] += resultValues[4];
                    dirtyFlags = 511;
                    bonusAwarded = true;
                }
            }
        } else if (cursor2 - 16 > 0) {
            cursor2 -= 16;
        } else {
            cursor2 = 0;
        }
        graphics.setClip(0, 0, 240, 297);
        index = 0;
        while (index < 5) {
            drawText(dataBlobs[92 + index], 1, 24, 100 + index * 15, 20);
            if (index == cursor - 1 && cursor < 5) {
                innerIndex = cursor2;
            } else if (index > cursor - 1) {
                innerIndex = 0;
            } else {
                innerIndex = resultValues[index];
            }
            drawString(new StringBuffer().append("").append(innerIndex).toString(), 1, 216, 100 + index * 15, 24);
            index++;
        }
        if (cursor == 5) {
            index = resultValues[5];
            drawText(dataBlobs[97], 1, 24, 175, 20);
            drawString(new String(dataBlobs[103 + index]), 0, 216, 179, 24);
            graphics.setClip(0, 0, 240, 297);
            bannerSprite.zOrder = 0;
            bannerSprite.play(14);
            bannerSprite.jumpToFrame(index);
            bannerSprite.render(216 - bannerSprite.frameWidth, 193 + bannerSprite.frameHeight, false);
            if (cursor2 == 0 && (clock > deadline || (keysDown & ~keysPrev & 0x409000) != 0)) {
                state = 33;
            }
            lastScore = scores[0];
        } else if ((keysDown & ~keysPrev & 0x9000) != 0) {
            cursor = 5;
            cursor2 = 0;
            animTick = -1;
            if (!bonusAwarded) {
                scores[0] += resultValues[4];
            }
            dirtyFlags = 511;
        }
        drawHud();
    }

    public void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 297);
        graphics.fillRect(0, 0, 240, 297);
        for (int x = 0; x < 240; x += images[11].getWidth()) {
            graphics.drawImage(images[11], x, 297 - images[11].getHeight(), 20);
        }
        index = 0;
        while (index < 9) {
            innerIndex = 14 + index * 19;
            hitboxes[index].render(innerIndex, 297, false);
            if (index < 3) {
                hitboxes[index].render(innerIndex + 171, 297, false);
            }
            index++;
        }
        graphics.drawImage(images[10], (240 - images[10].getWidth()) / 2, 0, 20);
        graphics.fillRect(0, 277, 240, 20);
        deadline += 1L;
        // Blink the prompt: hidden on every sixth frame
        if (deadline % 6L != 0L) {
            drawText(dataBlobs[212], 1, 120, 276, 17);
        }
        if ((keysDown & ~keysPrev) != 0) {
            images[10] = null;
            images[11] = null;
            System.gc();
            returnState = state;
            stateAfterLoad = -1;
            state = 5;
            menuIndex = 0;
            cursor = 0;
        }
    }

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
            if (cursor == 1 && cursor2 < resultValues[0]) {
                cursor2++;
            } else if (cursor == 2 && cursor2 < resultValues[1]) {
                cursor2 += 2;
            } else if (cursor > 2 && cursor2 < resultValues[cursor - 1]) {
                cursor2 += 500;
            } else {
                ++cursor;
                if (cursor != 5) {
                    cursor2 = 0;
                } else {
                    cursor2 = 40;
                    scores[0] += resultValues[3];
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
                drawText(dataBlobs[98], 1, 24, 100 + index * 15, 20);
            } else if (index == 0 && state == 42) {
                drawText(dataBlobs[99], 1, 24, 100 + index * 15, 20);
            } else {
                drawText(dataBlobs[99 + index], 1, 24, 100 + index * 15, 20);
            }


            if (index == cursor - 1 && cursor < 4) {
                innerIndex = cursor2;
            } else if (index > cursor - 1) {
                innerIndex = 0;
            } else {
                innerIndex = resultValues[index];
            }

            if (index == 1) {
                drawString(new StringBuffer().append("").append(innerIndex).append("%").toString(), 1, 240 - 24, 100 + index * 15, 24);
            } else {
                drawString(new StringBuffer().append("").append(innerIndex).toString(), 1, 240 - 24, 100 + index * 15, 24);
            }
        }

        if (cursor == 4) {
            index = resultValues[4];
            drawText(dataBlobs[97], 1, 24, 160, 20);
            drawText(dataBlobs[103 + index], 0, 240 - 24, 160 + 4, 24);

            bannerSprite.play(14);
            bannerSprite.selectFrame(index);
            // Right-aligns the banner 24 px from the right edge of the 240-px screen.
            bannerSprite.render(240 - 24 - bannerSprite.frameWidth, 160 + 18 + bannerSprite.frameHeight, false);

            // keysDown & ~keysPrev keeps only keys newly pressed this frame. The mask is keys 5, 8
            // and one soft key. The bonus is added at most once, guarded by bonusAwarded.
            if (cursor2 == 0 && (clock > deadline || (keysDown & ~keysPrev & 0x409000) != 0)) {
                if (!bonusAwarded) {
                    scores[0] += resultValues[3];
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
        drawHud();
        pauseGame();
    }

    /**
     * Fills a free effect slot, or else one that is not collidable; returns the slot or -1 if all are taken.
     */
    public static int addSlot(Fighter fighter, int minX, int minY, int maxX, int maxY, int anim, int slot, int pointIndex) {
        // Takes the first free slot (flags 0). When all 12 are in use, it overwrites the first one
        // without collidable bit 4 or hold bits 256 and 512, so effects can be evicted but
        // collidable and hold slots cannot.
        int i;
        for (i = 0; i < 12 && moveFlags[i] != 0; ++i) {
        }
        if (i >= 12) {
            for (i = 0; i < 12 && (moveFlags[i] & (4 | 256 | 512)) != 0; ++i) {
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
        slotOwners[i] = fighter;
        moveCodes[i] = slot;
        // Bit 1 draws with the owner's pack and colours. Without it, the slot uses the shared
        // effectPack pack.
        if ((moveFlags[i] & 1) != 0) {
            hitboxes[i].pack = fighter.arena.pack;
            hitboxes[i].zOrder = fighter.arena.zOrder;
        } else {
            hitboxes[i].pack = effectPack;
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

                        // The hold ends when time runs out (except at timeLimitIndex 4), when the
                        // target dies, or when the target's holdDamage reaches the owner's
                        // abilityFlags[3]. Both fighters are then returned to their stored states,
                        // and a kill is worth 3000 to the owner.
                        if ((timeLimitIndex != 4 && remaining <= 0) || slotTargets[i].health <= 0 || slotTargets[i].holdDamage >= slotOwners[i].abilityFlags[3]) {
                            moveFlags[i] = 0;

                            slotTargets[i].setState(slotTargets[i].stateVars[5]);
                            slotOwners[i].setState(slotOwners[i].stateVars[1]);
                            if (slotTargets[i].health <= 0) {
                                bonusPoints[slotOwners[i].slot] += 3000;
                                scores[slotOwners[i].slot] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    } else if ((moveFlags[i] & 512) != 0) {
                        slotTargets[i].posX += hitTimers[i];
                        slotTargets[i].posY += hitDelays[i];

                        if (slotTargets[i].posY < 108) {
                            hitDelays[i] = 0;
                        }

                        if ((timeLimitIndex != 4 && remaining <= 0) || slotTargets[i].health <= 0 || slotTargets[i].holdDamage >= slotOwners[i].abilityFlags[3]) {
                            if (timeLimitIndex != 4 && remaining <= 0) {}
                            if (slotTargets[i].health <= 0) {}
                            if (slotTargets[i].holdDamage >= slotOwners[i].abilityFlags[3]) {}
                            moveFlags[i] = 0;

                            slotTargets[i].setState(slotTargets[i].stateVars[5]);
                            slotOwners[i].setState(slotOwners[i].stateVars[1]);
                            if (slotTargets[i].health <= 0) {
                                bonusPoints[slotOwners[i].slot] += 3000;
                                scores[slotOwners[i].slot] += 3000;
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

                            slotOwners[i].teamSide = 1;
                        } else {
                            moveFlags[i] = 0;
                            ++comboCount;
                        }
                    } else if (posX[i] > cameraY + 240) {
                        if ((moveFlags[i] & 64) != 0 && (moveFlags[i] & 128) == 0) {
                            hitboxes[i].play(moveCodes[i]);
                            hitTimers[i] *= -1;
                            moveFlags[i] |= 128;

                            slotOwners[i].teamSide = 1;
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

                                        slotOwners[i].teamSide = 1;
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

                                        slotOwners[other].teamSide = 1;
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
                playSfx(4, 1, 100, 10);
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
                    playSfx(4, 1, 100, 10);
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
                if (slotOwners[i] != fighter) {
                    fighter.dashPhase = 1;
                    if (Math.abs(posX[i] - fighter.posX) < 184) {
                        if ((moveFlags[i] & 64) != 0) {
                            index = fighter.checkHit(hitboxes[i], true, false);
                        } else {
                            index = fighter.checkHit(hitboxes[i], true, true);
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

                                    slotOwners[i].teamSide = 1;
                                } else {
                                    slotOwners[i].teamSide = 2;
                                    slotOwners[i].lockedSlot = -1;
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
                            slotOwners[i] = fighter;
                            return;
                        }
                    }
                } else if ((moveFlags[i] & 128) != 0) {
                    index = fighter.checkHit(hitboxes[i], false, false);
                    if (index > 0) {
                        slotOwners[i].teamSide = 2;
                        slotOwners[i].lockedSlot = -1;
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
        // vertical speed is negated, so a positive speedY moves up. holdDamage is reset so that
        // the release timer starts from zero.
        int slot = addSlot(fighter, target.posX + (target.facingLeft ? 52 : -52), target.posY, speedX, speedY * -1, anim, 0, 257);
        if (slot >= 0) {
            slotTargets[slot] = target;
        }
        fighter.lockedSlot = slot;
        target.holdDamage = 0;
        target.setState(target.stateVars[16]);
    }

    public static void setCell(Fighter fighter, int speedX, int speedY, int anim) {
        Fighter target = fighter.opponent;
        // Flags 513 = 1|512 move only the target, starting from the target's x and the caster's y.
        int slot = addSlot(fighter, target.posX, fighter.posY, speedX, speedY * -1, anim, 0, 513);
        if (slot >= 0) {
            slotTargets[slot] = target;
        }
        fighter.lockedSlot = slot;
        target.holdDamage = 0;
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
        fontPack.load("/BASIC_ANIM.pak", 0);
        fontSprite.pack = fontPack;
        effectPack.load("/BASIC_ANIM.pak", 1);
        effectSprite.pack = effectPack;
        hudPack.load("/BASIC_ANIM.pak", 2);
        actionSprite.pack = hudPack;
        bannerSprite.pack = hudPack;
        menuPack.load("/BASIC_ANIM.pak", 3);
        menu.pack = menuPack;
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
                animPacks[0] =  new AnimPack();
                animPacks[1] =  new AnimPack();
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

    /**
     * Combo input is tracked only in states 29 to 32 and 37 to 39. Every key press is still
     * latched in keyFlags whatever the state.
     */
    public void keyPressed(int keyCode) {
        keyFlags |= flagForKey(keyCode);
        if ((state >= 29 && state <= 30) || ((state >= 31 && state <= 32) || (state >= 37 && state <= 39))) {
            // A key that is not the first key of any sequence is ignored while no sequence is
            // active.
            if (comboIndex <= (byte) (-1)) {
                for (byte k = 0; k < keySequences.length; k++) {
                    if (keySequences[k][0] == flagForKey(keyCode)) {
                        comboStep = 0;
                        comboIndex = k;
                        return;
                    }
                }
                return;
            }
            // The check runs before this key is compared. After all six keys have matched (step
            // 5), the next press of any key reports the combo in comboKey.
            if (comboStep >= (byte) (keySequences[comboIndex].length - 1)) {
                comboKey = comboIndex;
                comboStep = (byte) (-1);
                comboIndex = (byte) (-1);
                return;
            }
            comboStep = (byte) (comboStep + 1);
            // A wrong key drops the sequence, and that key does not start a new one.
            if (keySequences[comboIndex][comboStep] != flagForKey(keyCode)) {
                comboStep = (byte) (-1);
                comboIndex = (byte) (-1);
            }
        }
    }

    public void keyReleased(int keyCode) {
        releasedKeys |= flagForKey(keyCode);
    }

    /**
     * Called once per tick. Released keys and the previous tick's taps are cleared before new
     * presses are OR-ed in. A key pressed and released within one tick therefore still reads as
     * down for exactly one tick.
     */
    public static void tickEffects() {
        keysPrev = keysDown;
        keysDown &= ~releasedKeys;
        keysDown &= ~pressedNow;
        // Keys pressed and released within the same tick; they are removed from keysDown on the
        // next call.
        pressedNow = keyFlags & releasedKeys;
        keysDown |= keyFlags;
        keyFlags = 0;
        releasedKeys = 0;
    }

    public static void clearHints() {
        keysDown = 0;
        pressedNow = 0;
        keysPrev = 0;
    }

    /**
     * Builds the background from a tileset sheet: sceneX picks the sheet and sceneY the palette
     * frame. Slot 0 is freed afterwards. Nothing is drawn when autoAdvance is set in mode 6.
     */
    public int buildBackground(int sceneX, int sceneY) {
        backgroundSheet = sceneX;
        backgroundPalette = sceneY;
        if (!autoAdvance || mode != 6) {
            loadSprite("/TILESET1.pak", 0, sceneX, sceneY, 0);
            Graphics g = backgroundImage.getGraphics();
            g.drawImage(images[0], 0, 0, 20);
            // Column width+i is drawn from source column width-1-i, so the right half mirrors the
            // left. With width 120, column 120 shows source column 119 and column 239 shows source
            // column 0.
            for (int i = 0; i < images[0].getWidth(); i++) {
                g.setClip(images[0].getWidth() + i, 0, 1, images[0].getHeight());
                g.drawImage(images[0], 1 + (2 * i), 0, 20);
            }
            images[0] = null;
            System.gc();
        }
        return 1;
    }

    /**
     * Per font: glyph count, highest character code, three metrics, then one character code per
     * glyph. Read errors are swallowed and leave later fonts null.
     */
    public void loadFont() {
        fontGlyphs = new short[3][];
        fontMetrics = new short[3][3];
        openPak("/FONT.pak", 0);
        try {
            index = 0;
            while (index < 3) {
                count = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                // Sized by the highest code plus one, so fontGlyphs maps a character code straight
                // to its glyph index. Codes not listed map to 0, the same as glyph 0.
                fontGlyphs[index] = new short[(packStream.read() & 0xff | (packStream.read() & 0xff) << 8) + 1];
                innerIndex = 0;
                while (innerIndex < 3) {
                    fontMetrics[index][innerIndex] = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                    innerIndex++;
                }
                innerIndex = 0;
                while (innerIndex < count) {
                    fontGlyphs[index][packStream.read() & 0xff | (packStream.read() & 0xff) << 8] = (short) innerIndex;
                    innerIndex++;
                }
                index++;
            }
        } catch (Exception e) {
        }
        closePak();
    }

    /**
     * Layout: 4 ability flags, 4 move costs, 4x2 move table, 13 probabilities.
     */
    public void loadProfile(int slot, int offset) {
        openPak("/PROFILE.pak", 0 + offset);
        try {
            players[slot].abilityFlags = new byte[4];
            readFully(players[slot].abilityFlags, 0, players[slot].abilityFlags.length);
            players[slot].moveCost = new byte[4];
            readFully(players[slot].moveCost, 0, players[slot].moveCost.length);
            if (slot == 0) {
                index = 0;
                while (index < 4) {
                    // Only player 0's costs are scaled: doubled at difficulty 0, times 1.5 rounded
                    // down at 1 (5 becomes 7), unchanged otherwise. Costs above 63 wrap negative
                    // when doubled, because the result is cast back to a byte.
                    if (difficulty == 0) {
                        players[0].moveCost[index] = (byte) (players[0].moveCost[index] * 2);
                    } else if (difficulty == 1) {
                        players[0].moveCost[index] = (byte) ((players[0].moveCost[index] * 3) / 2);
                    }
                    index++;
                }
            }
            players[slot].moveTable = new byte[4][2];
            index = 0;
            while (index < 4) {
                readFully(players[slot].moveTable[index], 0, players[slot].moveTable[index].length);
                index++;
            }
            players[slot].probabilities = new byte[13];
            readFully(players[slot].probabilities, 0, players[slot].probabilities.length);
        } catch (Exception e) {
        }
        closePak();
    }

    public static void clearProfile(int slot) {
        players[slot].abilityFlags = null;
        players[slot].moveCost = null;
        players[slot].probabilities = null;
        if (players[slot].moveTable != null) {
            for (int i = 0; i < 4; i++) {
                players[slot].moveTable[i] = null;
            }
        }
        players[slot].moveTable = (byte[][]) null;
        System.gc();
    }

    /**
     * Reads a state table of 4 shorts per state, then one bytecode block whose size is the sum of
     * fields 1 to 3 of every state.
     */
    public void loadScript(int slot, int offset) {
        openPak("/SCRIPT.pak", 0 + offset);
        try {
            innerIndex = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
            count = 0;
            players[slot].stateTable = new short[innerIndex][];
            index = 0;
            while (index < innerIndex) {
                players[slot].stateTable[index] = new short[4];
                players[slot].stateTable[index][0] = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                players[slot].stateTable[index][1] = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                players[slot].stateTable[index][2] = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                players[slot].stateTable[index][3] = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                count += players[slot].stateTable[index][1];
                count += players[slot].stateTable[index][2];
                count += players[slot].stateTable[index][3];
                index++;
            }
            players[slot].bytecode = new byte[count];
            readFully(players[slot].bytecode, 0, players[slot].bytecode.length);
        } catch (Exception e) {
        }
        closePak();
    }

    /**
     * One loading step per action for a fighter slot. Each step returns 1 without loading when its
     * data is already present, so unloadLevel and clearProfile nulling the fields is what forces a
     * reload.
     */
    public int updateAnimState(int slot, int action) {
        switch (action) {
            case 0:
                index = chosen[slot];
                index = spriteMap[index];
                if (animPacks[slot].packId == index) {
                    return 1;
                }
                // Anim packs 0 to 2 are in ANIM1.pak; 3 and above are entries index-3 of
                // ANIM2.pak.
                // load records the entry number, so the pack number is kept for the test above.
                if (animPacks[slot].load(index >= 3 ? "/ANIM2.pak" : "/ANIM1.pak", index >= 3 ? index - 3 : index)) {
                    animPacks[slot].packId = index;
                }
                System.gc();
                return 1;
            case 1:
                if (players[slot].bytecode != null) {
                    return 1;
                }
                if (slot == 1 && targetStage) {
                    return 1;
                }
                index = chosen[slot];
                index = animMap[index];
                loadScript(slot, index);
                System.gc();
                return 1;
            case 2:
                if (players[slot].abilityFlags != null) {
                    return 1;
                }
                index = chosen[slot];
                // Selections 6 and above all use profile entry 6.
                if (index >= 6) {
                    index = 6;
                }
                loadProfile(slot, index);
                players[slot].slot = slot;
                System.gc();
                return 1;
            case 3:
                if (images[(byte) (9 + slot)] != null) {
                    return 1;
                }
                index = chosen[slot];
                index = spriteMapSecond[index];
                players[slot].arena.zOrder = colorSets[slot];
                // Sheets 28 and above are in SPRITE2.pak; loadSprite subtracts 28.
                loadSprite(index >= 28 ? "/SPRITE2.pak" : "/SPRITE1.pak", (byte) (9 + slot), index, colorSets[slot], 3);
                count = chosen[slot];
                // Selections 5/6 and 2/4 share frameRects rows, so the palette is forced to the
                // slot number and that row is pointed at this slot's image. Once slot 1 loads,
                // both columns are set to images 9 and 10.
                if (count == 5 || count == 6) {
                    players[slot].arena.zOrder = slot;
                    count = spriteMapSecond[5];
                    frameRects[count][slot] = 9 + slot;
                    if (slot == 1) {
                        count = spriteMapSecond[5];
                        frameRects[count][0] = 9;
                        frameRects[count][1] = 10;
                    }
                } else if (count == 2 || count == 4) {
                    players[slot].arena.zOrder = slot;
                    count = spriteMapSecond[2];
                    frameRects[count][slot] = 9 + slot;
                    if (slot == 1) {
                        count = spriteMapSecond[2];
                        frameRects[count][0] = 9;
                        frameRects[count][1] = 10;
                    }
                }
                System.gc();
                return 1;
            case 4:
                // Slot 0 always reloads while image 37 is missing, even under targetStage.
                if ((targetStage || images[(byte) (37 + slot)] != null) && (slot != 0 || images[37] != null)) {
                    return 1;
                }
                innerIndex = spriteSlotMap[chosen[slot]];
                count = colorSets[slot];
                loadSprite("/SPRITE1.pak", (byte) (37 + slot), innerIndex, count, 3);
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Entry layout: image, mask and palette sizes as 16-bit little-endian, image bytes, mask
     * bytes, frame count, then one palette per frame. imageBuffer is assembled as image, palette, mask
     * so Image.createImage sees one contiguous file. Returns -1 on any failure.
     */
    public int loadSprite(String path, int slot, int sheet, int frame, int flags) {
        int imgSize;
        int maskSize;
        int paletteSize;
        try {
            // The old image is dropped first, so a failed load leaves the slot null.
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }
            int max = 28;
            // TILESET sheets 0 and 1 are in TILESET1.pak and higher sheets in TILESET2.pak. For
            // any other path, sheets 28 and above lose 28.
            if (path.compareTo("/TILESET1.pak") == 0) {
                max = 2;
                if (sheet >= max) {
                    path = "/TILESET2.pak";
                }
            }
            openPak(path, sheet >= max ? sheet - max : sheet);
            imgSize = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            maskSize = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            paletteSize = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            if (readFully(imageBuffer, 0, imgSize) != imgSize) {
                return -1;
            }
            // The mask is placed after a gap of paletteSize bytes, which the chosen palette fills
            // later.
            if (readFully(imageBuffer, paletteSize + imgSize, maskSize) != maskSize) {
                return -1;
            }
            int maxFrames = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            // frame may equal the frame count and still pass this check.
            if (maxFrames < frame) {
                return -1;
            }
            if (frame != 0) {
                // Skips the palettes of the earlier frames to reach the one for this frame.
                packStream.skip(paletteSize * frame);
            }
            if (readFully(imageBuffer, imgSize, paletteSize) != paletteSize) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        // The cached SPRITE1 stream stays open so it can be rewound for the next entry.
        if (packStream != cachedSpriteData) {
            closePak();
        }
        try {
            // Flag bit 1 records which image slot holds sheet/frame in frameRects.
            images[slot] = Image.createImage(imageBuffer, 0, (paletteSize + imgSize) + maskSize);
            if ((flags & 1) != 0) {
                frameRects[sheet][frame] = slot;
            }
            // Without flag bit 2, all four frames of the sheet point at this one image.
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                index = 0;
                while (index < 4) {
                    frameRects[sheet][index] = slot;
                    index++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    public int loadStep(int arg) {
        switch (arg) {
            case 0:
                clearSlots();
                loadHighScores();
                // turnCounter starts at -1, so the backgrounds cycle 1, 2, 3, 1...
                int bg = 1 + ++turnCounter % 3;
                if (isTwoPlayer) {
                    buildBackground(bg, 2);
                } else {
                    buildBackground(0, 3);
                }
                backdropX = -40;
                backdropY = 62;
                return 1;
            case 1:
                return 1;
            case 2:
                loadSprite("/SPRITE1.pak", 10, 0, 0, 1);
                return 1;
            case 3:
                loadSprite("/SPRITE1.pak", 12, 3, 0, 1);
                return 1;
            case 4:
                loadSprite("/SPRITE1.pak", 20, 6, 0, 1);
                return 1;
            case 5:
                loadSprite("/SPRITE1.pak", 21, 11, 0, 1);
                return 1;
            case 6:
                loadSprite("/SPRITE1.pak", 22, 7, 0, 1);
                return 1;
            case 7:
                loadSprite("/SPRITE1.pak", 23, 21, 0, 1);
                return 1;
            case 8:
                loadSprite("/SPRITE1.pak", 24, 9, 0, 1);
                return 1;
            case 9:
                loadSprite("/SPRITE1.pak", 36, 2, 0, 1);
                return 1;
            case 10:
                loadSprite("/SPRITE1.pak", 25, 8, 3, 3);
                return 1;
            case 11:
                loadSprite("/SPRITE1.pak", 26, 8, 0, 3);
                return 1;
            case 12:
                loadSprite("/SPRITE1.pak", 27, 10, 3, 3);
                return 1;
            case 13:
                loadSprite("/SPRITE1.pak", 28, 10, 0, 3);
                return 1;
            case 14:
                loadSprite("/SPRITE1.pak", 29, 6, 2, 3);
                return 1;
            case 15:
                loadSprite("/SPRITE1.pak", 30, 11, 2, 3);
                return 1;
            case 16:
                loadSprite("/SPRITE1.pak", 31, 7, 2, 3);
                return 1;
            case 17:
                loadSprite("/SPRITE1.pak", 32, 21, 2, 3);
                return 1;
            case 18:
                loadSprite("/SPRITE1.pak", 33, 9, 2, 3);
                return 1;
            case 19:
                loadSprite("/SPRITE1.pak", 34, 8, 2, 3);
                return 1;
            case 20:
                loadSprite("/SPRITE1.pak", 35, 10, 2, 3);
                return 1;
            case 21:
                loadSprite("/SPRITE1.pak", 13, 12, 0, 1);
                return 1;
            case 22:
                loadSprite("/SPRITE1.pak", 14, 13, 0, 1);
                return 1;
            case 23:
                loadSprite("/SPRITE1.pak", 15, 14, 0, 1);
                return 1;
            case 24:
                loadSprite("/SPRITE1.pak", 17, 22, 0, 1);
                return 1;
            case 25:
                loadSprite("/SPRITE1.pak", 16, 15, 0, 1);
                return 1;
            case 26:
                loadSprite("/SPRITE1.pak", 18, 16, 0, 1);
                return 1;
            case 27:
                loadSprite("/SPRITE1.pak", 19, 17, 0, 1);
                return 1;
            case 28:
                return 1;
            case 29:
                index = 0;
                while (index < 9) {
                    hitboxes[index].pack = menuPack;
                    hitboxes[index].play(0);
                    // Staggered start frames 0 to 3 keep the nine animations out of step.
                    hitboxes[index].jumpToFrame(index % 4);
                    index++;
                }
                hitboxes[9].pack = menuPack;
                hitboxes[9].play(3);
                hitboxes[9].facingRight = true;
                hitboxes[10].pack = menuPack;
                hitboxes[10].play(4);
                hitboxes[10].facingRight = true;
                return 1;
            case 30:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Layout: line count, each line's length, then the line bytes. On a read error it returns the
     * lines read so far, with the rest null.
     */
    public static byte[][] loadText(int pak) {
        byte[][] lines = (byte[][]) null;
        openPak("/TEXT.pak", pak);
        try {
            short count = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
            lines = new byte[count][];
            short[] lens = new short[count];
            for (short i = (short) 0; i < count; i = (short) (i + 1)) {
                lens[i] = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
            }
            for (short i = (short) 0; i < count; i = (short) (i + 1)) {
                byte[] line = new byte[lens[i]];
                readFully(line, 0, line.length);
                lines[i] = line;
            }
        } catch (Exception e) {
        }
        try {
            packStream.close();
            packStream = null;
        } catch (Exception e2) {
        }
        System.gc();
        return lines;
    }

    /**
     * Nulling these fields makes the next updateAnimState steps load fresh data.
     */
    public static void unloadLevel() {
        for (int ln = 9; ln <= 36; ln++) {
            images[ln] = null;
        }
        images[0] = null;
        images[10] = null;
        images[11] = null;
        currentImage = null;
        players[0].bytecode = null;
        players[0].stateTable = (short[][]) null;
        players[1].bytecode = null;
        players[1].stateTable = (short[][]) null;
        clearProfile(0);
        clearProfile(1);
        animPacks[0].clear();
        animPacks[1].clear();
        releaseAllPlayers();
        closeBgmPlayers();
        System.gc();
    }

    /**
     * Loads all of SPRITE1.pak into 92000 bytes once, so later openPak calls on it rewind memory
     * instead of reopening the resource.
     */
    public static void openSpritePak() {
        if (cachedSpriteData == null) {
            try {
                packStream = "".getClass().getResourceAsStream("/SPRITE1.pak");
                byte[] sprite1Data = new byte[92000];
                readFully(sprite1Data, 0, sprite1Data.length);
                cachedSpriteData = new ByteArrayInputStream(sprite1Data);
                packStream.close();
                packStream = null;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * After this, SPRITE1.pak is read from the resource again.
     */
    public static void clearText() {
        try {
            if (cachedSpriteData != null) {
                cachedSpriteData.close();
                cachedSpriteData = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Leaves packStream positioned at the start of the entry. Offsets in the header count from the
     * end of the header.
     */
    public static void openPak(String path, int entry) {
        int offset;
        try {
            // The cached stream is rewound with reset(), which returns to position 0 unless a mark
            // has been set.
            if (path.compareTo("/SPRITE1.pak") != 0 || cachedSpriteData == null) {
                packStream = path.getClass().getResourceAsStream(path);
            } else {
                packStream = cachedSpriteData;
                packStream.reset();
            }
            offset = 0;
            // Reference comparison: the header is parsed only when a different String object is
            // passed. The pakOffsets and pakSizes tables therefore always describe the pak whose
            // header was parsed last.
            if (path != currentPak) {
                currentPak = path;
                // Header: entry count, then one little-endian 32-bit offset per entry
                pakCount = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
                // For example, 3 entries give a header of 2 + 3*4 = 14 bytes.
                pakHeaderSize = 2 + (pakCount << 2);
                for (int i = 0; i < pakCount; i++) {
                    pakOffsets[i] = packStream.read() & 0xff | (packStream.read() & 0xff) << 8
                            | ((packStream.read() & 0xff) << 16 | (packStream.read() & 0xff) << 24);
                    if (i != 0) {
                        // Sizes come from the next offset, so the last entry never gets a size.
                        pakSizes[i - 1] = pakOffsets[i] - pakOffsets[i - 1];
                    }
                }
            } else {
                // The stream was opened fresh, so the unread header has to be skipped as well.
                offset = pakHeaderSize;
            }
            offset += pakOffsets[entry];
            byte[] skipBuffer = new byte[1024];
            // The skip is done by reading into a 1 KB buffer.
            while (offset > 1024) {
                readFully(skipBuffer, 0, 1024);
                offset -= 1024;
            }
            if (offset > 0) {
                readFully(skipBuffer, 0, offset);
            }
            skipBuffer = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void closePak() {
        try {
            packStream.close();
            packStream = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Reads length bytes from packStream into buffer at offset, calling read again while a call
     * returns fewer; returns the count read, which is less only when the stream ends first.
     */
    public static int readFully(byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int count = packStream.read(buffer, offset + total, length - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }

    /**
     * Sets images to null; anything that indexes images afterwards throws until the array is
     * recreated.
     */
    public void unloadImages() {
        phaseFlag = 0;
        while (phaseFlag < 45) {
            images[phaseFlag] = null;
            phaseFlag = (byte) (phaseFlag + 1);
        }
        images = null;
        System.gc();
    }

    /**
     * Each track's Player is created once and kept; realize and prefetch are done ahead so that
     * start() begins quickly.
     */
    public static void loadBgm(int track) {
        if (track >= 0 && track <= 5) {
            if (bgmPlayers == null) {
                bgmPlayers = new Player[5];
            }
            try {
                openPak("/BGM.pak", track);
                // pakSizes is valid here because openPak has just read the BGM.pak header or kept
                // it from the last parse.
                byte[] bgmData = new byte[pakSizes[track]];
                readFully(bgmData, 0, bgmData.length);
                closePak();
                ByteArrayInputStream midiStream = new ByteArrayInputStream(bgmData);
                if (bgmPlayers[track] == null) {
                    bgmPlayers[track] = Manager.createPlayer(midiStream, "audio/mmf");
                }
                bgmPlayers[track].realize();
                bgmPlayers[track].prefetch();
                bgmPlayers[track].prefetch();
                bgmData = null;
                midiStream = null;
            } catch (Exception e) {
            }
        }
    }

    public static void loadSfx(int sound) {
        if (sound >= 0 && sound < 9) {
            if (sfxPlayers == null) {
                sfxPlayers = new Player[9];
            }
            try {
                openPak("/SFX.pak", sound);
                byte[] sfxData = new byte[pakSizes[sound]];
                readFully(sfxData, 0, sfxData.length);
                closePak();
                ByteArrayInputStream sfxStream = new ByteArrayInputStream(sfxData);
                if (sfxPlayers[sound] == null) {
                    sfxPlayers[sound] = Manager.createPlayer(sfxStream, "audio/mmf");
                }
                sfxPlayers[sound].realize();
                sfxPlayers[sound].prefetch();
                sfxData = null;
                sfxStream = null;
            } catch (Exception e) {
            }
        }
    }

    public void loadAllSfx() {
        for (int s = 0; s < 9; s++) {
            loadSfx(s);
        }
    }

    /**
     * Does nothing unless audio is on. arg1 is the loop count; it is applied only when releaseAllPlayers
     * returns true.
     */
    public static void playBgm(int n, int arg1, int arg2) {
        if (audioOnSaved && n >= 0 && n < 5) {
            if (bgmPlayers == null || bgmPlayers[n] == null) {
                loadBgm(n);
            }
            try {
                boolean wasLoaded = releaseAllPlayers();
                closeBgmPlayers();
                loadBgm(n);
                if (wasLoaded) {
                    bgmPlayers[n].setLoopCount(arg1);
                }
                loopsLeft = arg1 - 1;
                // Restarts the track from the beginning even if it was already playing.
                bgmPlayers[n].setMediaTime(0L);
                bgmPlayers[n].start();
                playingBgm = n;
            } catch (Exception e) {
                // Failures are kept as text in errorText rather than thrown.
                errorText = new StringBuffer().append("err ").append(e.getMessage()).toString();
            }
        }
    }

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
			boolean released = releaseAllPlayers();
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

	public static boolean releaseAllPlayers() {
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
		fontSprite.play(font);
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
						fontSprite.selectFrame(glyphs[(text[pos] & 0xff)]);
						wordWidth += fontSprite.frameWidth + metrics[0];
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
					fontSprite.play(font);
					fontSprite.selectFrame(fontGlyphs[font][n]);
					width += fontSprite.frameWidth + metrics[0];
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

		fontSprite.play(font);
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
							fontSprite.selectFrame(glyphs[n]);
							lineWidth += fontSprite.frameWidth + metrics[0];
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
									fontSprite.selectFrame(glyphs[c]);
									lineWidth += fontSprite.frameWidth + metrics[0];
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
					fontSprite.selectFrame(glyphs[n]);
					try {
						fontSprite.render(cx, cy, false);
					} catch (Exception e) {
						System.out.println("err -- fontRender : x=" + cx + " y=" + cy + " " + e);
					}
					cx += fontSprite.frameWidth + metrics[0];

				}
			}
		}
	}

	public void drawPanel(Graphics g, boolean col) {
		if (col)
			subMenuIndex = 0;
		else
			subMenuIndex = 1;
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
		drawArrow(66, 139 + subMenuIndex * 19);
	}

	public void drawSelectScreen() {
		graphics.setClip(0, 0, 240, 297);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 297);
		graphics.setClip(0, 0, 240, 297);
		drawText(dataBlobs[36], 0, 120, 35, 17);

		graphics.setClip(0, 16, 240, 265);
		graphics.drawImage(backgroundImage, backdropX, backdropY, 20);

		graphics.setColor(0x620C00);
		graphics.fillRect(0, 176, 240, 35);

		menu.play(9);
		frameIndex = 0;
		while (frameIndex < 8) {
			// unlockFlags bit 1 marks item 5 and bit 2 marks item 6; in mode 1 items whose collectedBits bit
			// is set use colour set 2 except in state 9.
			if ((frameIndex == 5 && (unlockFlags & 1) != 0) || (frameIndex == 6 && (unlockFlags & 2) != 0))
				menu.zOrder = 3;
			else
				menu.zOrder = 0;
			if (mode == 1 && (collectedBits & (1 << frameIndex)) != 0 && state != 9)
				menu.zOrder = 2;
			menu.jumpToFrame(frameIndex);
			menu.render(120, 0, false);
			frameIndex++;
		}
		menu.zOrder = 0;

		menu.play(7);
		menu.render(120, 297, false);

		if (state == 9)
			frameIndex = cursor;
		else
			frameIndex = chosen[0];
		menu.play(10);
		menu.jumpToFrame(frameIndex);
		deadline += 1L;
		// deadline % 4 < 2 shows the sprite for two frames and hides it for two.
		if (deadline % 4L < 2L || state != 9) {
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
		if (deadline % 4L < 2L || state != 10 || altFrame > 1 || (mode != 5 && mode != 1))
			menu.render(120, 0, false);

		if (evenFrame) {
			if ((unlockFlags & 4) != 0) {
				menu.play(13);
				menu.jumpToFrame(0);
				menu.render(120, 0, false);
			}
			if ((unlockFlags & 8) != 0) {
				menu.play(13);
				menu.jumpToFrame(1);
				menu.render(120, 0, false);
			}
		}

		if (cursor != 7)
			currentSelection = cursor;
		else if (evenFrame) {
			// Cycle to the next item, skipping disabled or excluded ones.
			currentSelection = (currentSelection == 6) ? 0 : currentSelection + 1;
			if (currentSelection == 5 && (unlockFlags & 1) != 0)
				currentSelection++;
			if (currentSelection == 6 && (unlockFlags & 2) != 0)
				currentSelection = 0;
			if (mode == 1 && collectedBits != 0) {
				frameIndex = 0;
				// The frameIndex bound stops the skip loop after 7 steps even if every item is
				// excluded.
				while (frameIndex < 7 && (((collectedBits & (1 << currentSelection)) != 0 && state != 9)
						|| (currentSelection == 6 && (unlockFlags & 2) != 0)
						|| (currentSelection == 5 && (unlockFlags & 1) != 0))) {
					currentSelection = (currentSelection + 1) % 7;
					frameIndex++;
				}
			}
		}

		menu.play(8);
		if (state == 9)
			frameIndex = currentSelection;
		else
			frameIndex = chosen[0];
		menu.jumpToFrame(frameIndex);
		menu.render(120, 297, false);

		if (state == 9)
			altFrame = 0;
		else
			altFrame = currentSelection;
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
			if (i == cursorOffset) {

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

				engine.drawBlinkOverlay(graphics, (240 + width2 >> 1) + 1, 176);
			}
			if (chosenOffset == 7) {
				fontSprite.zOrder = 1;
			} else
				fontSprite.zOrder = 0;
			drawText(dataBlobs[chosenOffset], 1, 120, 72 + i * 17, 3);
		}
	}

	public void updateMenu() {
		redrawGame();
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
		graphics.setClip(0, 0, 240, 297);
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

			graphics.setColor(0xffffff);
			graphics.drawRect(boardX, boardY, boardSize * cellWidth + 1, boardSize * cellHeight + 1);

			drawArrow(66, 120 + subMenuIndex * 19);

			// Rows 1 to 3 are the on/off options, so they get a second arrow placed after the
			// width of the value text.
			if (subMenuIndex <= 3 && subMenuIndex >= 1) {
				graphics.setColor(0xffffff);
				this.isMirrored = true;
				drawArrow(152 - 2 * ((frameCounter % 5 < 2) ? 0 : 1), 120 + subMenuIndex * 19);
				this.isMirrored = false;
				int index = 0;
				switch (subMenuIndex) {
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
				graphics.setColor(0xffffff);
				drawArrow(160 + index + 2 * ((frameCounter % 5 < 2) ? 0 : 1), 120 + subMenuIndex * 19);
			}
			drawArrows(true, true);
		}
	}

    public void drawTrainingScreen() {
        redrawGame();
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

            layoutText(dataBlobs[195], 1, 230, 297);
            drawText(buffer, bufferOffset, 1, 120, (boardY - 3 + 70 + 0) / 2, 3);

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

            drawArrow(52, 128 + subMenuIndex * 19);

            // Rows 1 and 2 are selectable values: draw left/right arrows around them
            if (subMenuIndex <= 2 && subMenuIndex >= 1) {
                int w = 0;
                switch (subMenuIndex) {
                    case 1:
                        w = 168 + category;
                        break;
                    case 2:
                        w = 172 + trainingType;
                        break;
                }

                try {
                    // w first holds the blob index of the value text, then its pixel width.
                    w = textWidth(dataBlobs[w], 1);
                } catch (Exception e) {
                    System.out.println("Exception found using stringWidth when drawing training menu : " + e);
                }

                graphics.setColor(0xFFFFFF);

                // isMirrored is set only around the left arrow, so the right one draws unflipped.
                isMirrored = true;
                // The arrows move 2 px outward on 3 of every 5 frames (frameCounter % 5 of 2, 3 or
                // 4). The left arrow sits w px left of x 176 to clear the value text.
                drawArrow(176 - w - ((frameCounter % 5 < 2) ? 0 : 2), 128 + subMenuIndex * 19);
                isMirrored = false;

                graphics.setColor(0xFFFFFF);
                drawArrow(184 + ((frameCounter % 5 < 2) ? 0 : 2), 128 + subMenuIndex * 19);
            }
            drawArrows(true, true);
        }

    }

    /**
     * Bits 0x1 and 0x2 of unlockFlags are pending; each one reported moves to 0x4 or 0x8. Returns 55
     * for 0x1, 56 for 0x2, 57 for both, and -1 when none applies or clearedDifficulty is outside 0..2.
     * For example, unlockFlags 3 with clearedDifficulty 2 returns 57 and leaves unlockFlags at 12.
     */
    public byte reportUnlocks() {
        System.out.println("free memory");
        int diff = -1;
        if (clearedDifficulty == 0) {
            if ((unlockFlags & 1) != 0) {
                diff = 55;
            }
            unlockFlags |= 0x40;
        } else if (clearedDifficulty == 1) {
            // Once mode 0 has set 0x40, mode 1 reports only bit 0x2, never 0x1.
            if ((unlockFlags & 0x40) != 0) {
                if ((unlockFlags & 2) != 0) {
                    diff = 56;
                }
            } else if ((unlockFlags & 1) != 0) {
                diff = 55;
            }
            unlockFlags |= 0x20;
        } else if (clearedDifficulty == 2) {
            if ((unlockFlags & 1) != 0 && (unlockFlags & 2) != 0) {
                diff = 57;
            } else if ((unlockFlags & 1) != 0) {
                diff = 55;
            } else if ((unlockFlags & 2) != 0) {
                diff = 56;
            }
            // -0x11 is ~0x10, so only bit 0x10 is cleared.
            unlockFlags &= -0x11;
        }
        if (diff == 57) {
            // -2 and -3 are ~1 and ~2, so each pending bit is cleared as its done bit, 0x4 or 0x8,
            // is set.
            unlockFlags &= -2;
            unlockFlags |= 4;
            unlockFlags &= -3;
            unlockFlags |= 8;
        } else if (diff == 55) {
            unlockFlags &= -2;
            unlockFlags |= 4;
        } else if (diff == 56) {
            unlockFlags &= -3;
            unlockFlags |= 8;
        }
        flushState();
        return (byte) diff;
    }

    public void resetInput() {
        targetStage = false;
        autoAdvance = false;
        ladderStep = 0;
        lastPressed = -1;
        lastAction = -1;
        bonusFlag = false;
        clearedDifficulty = -1;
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
            if (clock - elapsedTime > 1000L) {
                secondTick = true;
                elapsedTime = clock;
            }
        }
        // This flips on every call, not only when frameCounter advances.
        evenFrame = !evenFrame;
        tickEffects();
        // Timers freeze in states 2, 3, 50 and 64: the options and training menus and the two
        // screens opened from them.
        if (state != 2 && state != 3 && state != 50 && state != 64) {
            // Each timer idles at -1. The message or highlight is dropped on the call that takes
            // its timer from 0 to -1.
            if (animTick >= 0) {
                animTick--;
            }
            if (flashDuration >= 0) {
                flashDuration--;
                if (flashDuration < 0) {
                    flashColor = -1;
                }
            }
            if (freezeFrames >= 0) {
                freezeFrames--;
                if (freezeFrames < 0) {
                    activeFighter = null;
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
                    drawPanels(-1, -1);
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
                    if (engine.update(graphics, key)) {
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
                    if (cursor < 21) {
                        drawProgress(cursor);
                    } else {
                        result = loadStep(cursor - 21);
                    }
                    // The bar value is twice the step minus 5; for example, step 30 draws 55.
                    drawProgressBar(cursor * 2 - 5);
                    if (result != -1) {
                        cursor++;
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
                drawArrow(99, 157 + subMenuIndex * 16);
                drawPanels(-1, 86);
                if ((keysDown & ~keysPrev & 0x201) != 0) {
                    subMenuIndex--;
                    if (subMenuIndex < 0) {
                        subMenuIndex = 1;
                    }
                    break;
                }
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    subMenuIndex = (subMenuIndex + 1) % 2;
                    break;
                }
                if ((keysDown & ~keysPrev & 0x401010) != 0) {
                    loadHighScores();
                    if (hasSave) {
                        initData();
                        timeLimitIndex = 2;
                        flushState();
                    }
                    state = 65;
                    // Row 0 turns both sound and music on, and row 1 turns both off.
                    audioOnSaved = subMenuIndex == 0;
                    musicOn = subMenuIndex == 0;
                    subMenuIndex = 0;
                    cursor = 0;
                    playBgm(2, 1, 100);
                }
                break;
            case 2:
                showMessage();
                // Six rows wrap both ways. Rows 1 to 3 also toggle with the left and right groups
                // (0x280c), without confirm.
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    subMenuIndex = (subMenuIndex + 1) % 6;
                    // nextState 0 asks for one more full draw. It drops by one per frame after
                    // drawing and stays at -1 while idle.
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    state = returnState;
                    nextState = -1;
                    activeFighter = returnObject;
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    subMenuIndex--;
                    if (subMenuIndex < 0) {
                        subMenuIndex = 5;
                    }
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x401010) != 0
                        || subMenuIndex >= 1 && subMenuIndex <= 3 && (keysDown & ~keysPrev & 0x280c) != 0) {
                    switch (subMenuIndex) {
                        case 0:
                            saveProgress();
                            resumeRequested = true;
                            state = returnState;
                            nextState = -1;
                            activeFighter = returnObject;
                            break;
                        case 1:
                            nextState = 0;
                            musicOn = !musicOn;
                            if (!musicOn) {
                                releaseAllPlayers();
                            }
                            break;
                        case 2:
                            nextState = 0;
                            audioOnSaved = !audioOnSaved;
                            if (!audioOnSaved) {
                                releaseAllPlayers();
                            }
                            break;
                        case 3:
                            nextState = 0;
                            hints = !hints;
                            break;
                        case 4:
                            // The current state becomes returnState and the old one is kept in
                            // nextReturnState, so the screen opened here can come back to this
                            // menu.
                            nextReturnState = returnState;
                            returnState = state;
                            fadeIn = true;
                            state = 64;
                            menuIndex = 1;
                            pendingFlag = 1;
                            break;
                        case 5:
                            nextReturnState = returnState;
                            returnState = state;
                            state = 50;
                            menuIndex = 1;
                            pendingFlag = 1;
                            break;
                        default:
                            break;
                    }
                }
                // Leaving the menu flushes keys so the same press does not act in the restored
                // state. It also sets all nine low bits of dirtyFlags (511 = 0x1FF) before
                // restoring the screen.
                if (state == returnState) {
                    clearHints();
                    dirtyFlags = 511;
                    redrawGame();
                    break;
                }
                // 3 is the first frame of the opening countdown, so the cursor starts on the top
                // row.
                if (nextState == 3) {
                    subMenuIndex = 0;
                }
                updateMenu();
                pauseRequested = false;
                if (nextState < 0) {
                    break;
                }
                nextState--;
                break;
            case 65:
                drawLoadingScreen();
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
                    subMenuIndex = subMenuIndex == 4 ? 0 : subMenuIndex + 1;
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    busy = false;
                    state = returnState;
                    nextState = -1;
                    activeFighter = returnObject;
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    subMenuIndex = subMenuIndex == 0 ? 4 : subMenuIndex - 1;
                    nextState = 0;
                } else if ((keysDown & ~keysPrev & 0x401010) != 0
                        || (subMenuIndex == 1 || subMenuIndex == 2) && (keysDown & ~keysPrev & 0x280c) != 0) {
                    busy = false;
                    switch (subMenuIndex) {
                        case 0:
                            state = returnState;
                            nextState = -1;
                            activeFighter = returnObject;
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
                            // updateTimers does not count animTick down while state is 3.
                            animTick = 20;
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
                            animTick = 20;
                            break;
                        case 3:
                            nextReturnState = returnState;
                            returnState = state;
                            fadeIn = true;
                            state = 64;
                            menuIndex = 1;
                            pendingFlag = 1;
                            break;
                        case 4:
                            nextReturnState = returnState;
                            returnState = state;
                            state = 50;
                            menuIndex = 1;
                            pendingFlag = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (state == returnState) {
                    clearHints();
                    dirtyFlags = 511;
                    redrawGame();
                    break;
                }
                if (nextState == 3) {
                    subMenuIndex = 0;
                }
                drawTrainingScreen();
                pauseRequested = false;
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
                if (cursor == 0) {
                    category = 9;
                    while (category <= 41) {
                        images[category] = null;
                        category++;
                    }
                    players[0].bytecode = null;
                    players[0].stateTable = null;
                    players[1].bytecode = null;
                    players[1].stateTable = null;
                    clearProfile(0);
                    clearProfile(1);
                    animPacks[0].clear();
                    animPacks[1].clear();
                    releaseAllPlayers();
                    unloadSounds();
                    System.gc();
                }
                // Loads one step per frame while loadStep returns a positive value. The bar
                // advances 3 per step from 10.
                if (loadStep(cursor) > 0) {
                    drawProgressBar(10 + 3 * cursor);
                    cursor++;
                    break;
                }
                // -1 means no target, so control goes back to the main menu through state 5.
                if (stateAfterLoad != -1) {
                    cursor = 0;
                    state = stateAfterLoad;
                    if (state == 10) {
                        // Start on the first entry not yet unlocked
                        category = 0;
                        while (category < 7) {
                            // For example, collectedBits 0b0000111 leaves cursor at 3. With all
                            // seven bits set it stays at 0.
                            if ((collectedBits & 1 << category) == 0) {
                                cursor = category;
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
                    statsLine1 = null;
                    statsLine2 = null;
                    statsLine3 = null;
                    message = null;
                    hudMessage = null;
                    if (returnState != 65) {
                        playBgm(2, 1, 100);
                    }
                    if (lastMenuPos == -1) {
                        cursor = 1;
                    } else {
                        // cursorOffset is untouched on confirm, so cursor + cursorOffset equals
                        // lastMenuPos again. For example, scroll 4 and lastMenuPos 6 give cursor
                        // 2.
                        cursor = lastMenuPos - cursorOffset;
                    }
                    state = 6;
                    activeFighter = null;
                    // The first three frames, with settleFrames at 3, 2 and 1, discard input so a
                    // key held from the previous screen does not select an item.
                    settleFrames = 3;
                    loadHighScores();
                    roundWins[1] = 0;
                    roundWins[0] = 0;
                    actionCount = 0;
                    winCount = 0;
                    scores[1] = 0;
                    scores[0] = 0;
                    returnState = state;
                }
                // falls through into the main menu
            case 6:
                drawMenuFrame();
                drawPanels(-1, 86);
                if (settleFrames > 0) {
                    clearHints();
                }
                settleFrames--;
                // The chosen item is cursor + cursorOffset, from 1 to 10, and it wraps both ways.
                // Down from scroll 9 resets scroll to 0, so with cursor 1 item 10 goes to item 1.
                // Up at scroll 0 and cursor 1 jumps to scroll 9, so item 1 goes to item 10.
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    if (cursorOffset >= 9) {
                        if (cursor + cursorOffset < 10) {
                            cursor++;
                        } else {
                            cursorOffset = 0;
                        }
                    } else {
                        cursorOffset++;
                    }
                } else if ((keysDown & ~keysPrev & 0x201) != 0) {
                    if (cursorOffset > 0) {
                        cursorOffset--;
                    } else if (cursor > 1) {
                        cursor--;
                    } else {
                        cursorOffset = 9;
                    }
                } else if ((keysDown & ~keysPrev & 0x401030) != 0) {
                    counter = 0;
                    // From here menuPos holds the chosen item, and lastMenuPos keeps it for state
                    // 5 to restore.
                    cursor += cursorOffset;
                    resetInput();
                    defaultPlayerCount = timeLimitIndex;
                    lastMenuPos = cursor;
                    if (cursor == 1) {
                        releaseAllPlayers();
                        playSfx(1, 1, 100, 10);
                        mode = 0;
                        creditsLeft = 2;
                        // The title comes from blob 1 + mode, upper-cased.
                        titleText = new String(dataBlobs[1 + mode]).toUpperCase();
                        state = 7;
                        subMenuIndex = difficulty;
                        if (autoSave) {
                            autoAdvance = true;
                            combo = 0;
                        }
                    } else if (cursor == 4) {
                        mode = 5;
                        timeLimitIndex = 4;
                        state = 8;
                        comboTimers[0] = 0;
                        comboTimers[1] = 0;
                        hints = false;
                        busy = true;
                    } else if (cursor == 2) {
                        collectedBits = 0;
                        mode = 1;
                        state = 8;
                    } else if (cursor == 3) {
                        mode = 2;
                        fadeLevel = 100;
                        titleText = new String(dataBlobs[1 + mode]).toUpperCase();
                        state = 7;
                        subMenuIndex = difficulty;
                    } else if (cursor == 6) {
                        releaseAllPlayers();
                        playSfx(1, 1, 100, 10);
                        state = 12;
                    } else if (cursor == 5) {
                        releaseAllPlayers();
                        mode = 6;
                        state = 19;
                        combo = 0;
                        autoAdvance = true;
                        ladderStep = -1;
                        isIntro = true;
                        bonusFlag = true;
                        levelCount = 9;
                        chosen[0] = 0;
                        colorSets[0] = 0;
                        scores[0] = 0;
                        chosen[1] = 0;
                        colorSets[1] = 2;
                        category = 9;
                        while (category <= 41) {
                            images[category] = null;
                            category++;
                        }
                        releaseAllPlayers();
                        unloadSounds();
                        System.gc();
                        clearHints();
                    } else if (cursor == 8) {
                        releaseAllPlayers();
                        playSfx(1, 1, 100, 10);
                        nextPhase = 4;
                        listMode = 0;
                        returnState = state;
                        state = 14;
                    } else if (cursor == 9) {
                        releaseAllPlayers();
                        playSfx(1, 1, 100, 10);
                        returnState = -1;
                        state = 15;
                    } else if (cursor == 7) {
                        state = -2;
                    } else if (cursor == 10) {
                        releaseAllPlayers();
                        playSfx(1, 1, 100, 10);
                        // The scroll is undone so the same item shows on return. Returning at once
                        // skips the shared setup below.
                        cursor -= cursorOffset;
                        nextReturnState = returnState;
                        returnState = state;
                        fadeIn = true;
                        state = 50;
                        menuIndex = 1;
                        pendingFlag = 1;
                        return;
                    }
                    // Items 1 to 4 start a fresh selection with all four slots at -1, but item 2
                    // keeps chosen[0]. For items 1 and 3 loadGame is asked with 2 for
                    // mode 0 and 3 otherwise; a true result opens the prompt in state 58 with
                    // row 1 highlighted.
                    if (cursor == 1 || cursor == 2 || cursor == 4 || cursor == 3) {
                        hitCount2 = 0;
                        if (cursor != 2) {
                            chosen[0] = 0;
                        }
                        chosen[1] = 0;
                        category = 0;
                        while (category < 4) {
                            randomPicks[category] = -1;
                            category++;
                        }
                        if ((cursor == 1 || cursor == 3) && loadGame(false, mode == 0 ? 2 : 3)) {
                            subMenuIndex = 1;
                            state = 58;
                        }
                        cursor = 1;
                    }
                }
                break;
            case 58:
                counter++;
                drawHeader();
                // The two rows come from blobs 197 and 198. The arrows sit 25 px beyond each edge
                // of the centred text, so a width of 100 puts them at x 45 and 195.
                for (int row = 0; row < 2; row++) {
                    int textId = 197 + row;
                    int width = textWidth(dataBlobs[textId], 1);
                    if (row == subMenuIndex) {
                        menu.play(6);
                        menu.jumpToFrame(frameCounter % 5 < 2 ? 0 : 1);
                        menu.facingRight = true;
                        menu.render((240 - width - 50) / 2, 148 + row * 17 - 8 - 6, false);
                        menu.facingRight = false;
                        menu.jumpToFrame(frameCounter % 5 < 2 ? 0 : 1);
                        menu.render((240 + width + 50) / 2, 148 + row * 17 - 8 - 6, false);
                    }
                    drawText(dataBlobs[textId], 1, 120, 148 + row * 17 - 8, 3);
                }
                drawPanels(20, 86);
                if ((keysDown & ~keysPrev & 0x200000) != 0) {
                    state = 5;
                    playSfx(1, 1, 100, 10);
                    break;
                }
                // 0x8203 is the up and down groups together, and either one toggles between the
                // two rows.
                if ((keysDown & ~keysPrev & 0x8203) != 0) {
                    subMenuIndex = (subMenuIndex + 1) % 2;
                    break;
                }
                if ((keysDown & ~keysPrev & 0x401010) != 0) {
                    if (subMenuIndex == 0) {
                        state = 59;
                        break;
                    }
                    loadGame(true, mode == 0 ? 2 : 3);
                    playSfx(1, 1, 100, 10);
                }
                break;
            default:
                fallThrough = true;
                break;
        }
        if (fallThrough) {
            fallThrough = false;
            processTransition();
        }
    }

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
                    int mw = textWidth(dataBlobs[21 + i], 1);
                    if (i == subMenuIndex) {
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
                    drawText(dataBlobs[21 + i], 1,120,148 + i * 17 - loX,3);
                }
                drawPanels(20,86);
                // keysDown & ~keysPrev: keys newly pressed in this frame
                if ((keysDown & ~keysPrev & 2097152) != 0) {
                    this.state = STATE_MAIN_MENU;
                }
                else if ((keysDown & ~keysPrev & 32770) != 0) {
                    // subMenuIndex cycles through 0..2 in both directions.
                    this.subMenuIndex = this.subMenuIndex == 2 ? 0 : this.subMenuIndex + 1;
                }
                else if ((keysDown & ~keysPrev & 513) != 0) {
                    this.subMenuIndex = this.subMenuIndex == 0 ? 2 : this.subMenuIndex - 1;
                }
                else if ((keysDown & ~keysPrev & 4198416) != 0) {
                    this.state = STATE_CHARACTER_SELECT;
                    // difficulty equals the highlighted item 0, 1 or 2.
                    this.difficulty = 0 + this.subMenuIndex;
                    if (this.mode == 0) {
                        flushState();
                    }
                    this.actionCount = 0;
                    this.keyFlags = 0;
                    this.roundWins[0] = 0;
                    this.roundWins[1] = 0;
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
                drawSelectScreen();
                if ((keysDown & ~keysPrev & 2097152) != 0) {
                    busy = false;
                    state = STATE_MAIN_MENU;
                    playSfx(1,1,100,10);
                    loadHighScores();
                    if ((unlockFlags & 4) != 0) {
                        // (byte) -5 clears only the bit of value 4, and -9 below clears only the
                        // bit of value 8.
                        unlockFlags &= (byte) -5;
                    }
                    if ((unlockFlags & 8) != 0) {
                        unlockFlags &= (byte) -9;
                    }
                    flushState();
                    break;
                }
                else {
                    if (allowCancel && (keysDown & ~keysPrev & 262144) != 0) {
                        unlockFlags = 0;
                    }
                    this.innerIndex = 0;
                    if ((this.state == STATE_OPPONENT_SELECT) && (this.mode != 1) && (this.mode != 5)) {
                        if ((this.state == STATE_OPPONENT_SELECT) && ((this.mode == 0) || (this.mode == 1) || (this.mode == 2))) {
                            // Runs every fourth frame: the first tick moves the cursor onto
                            // chosen[1], a later tick confirms it with innerIndex 2 or 3 taken
                            // from colorSets[1].
                            if ((frameCounter & 3) == 0) {
                                if (this.chosen[1] == this.cursor) {
                                    this.currentSelection = this.chosen[1];
                                    this.innerIndex = 2 + this.colorSets[1];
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
                            // and 5 becomes 1; slot 5 is skipped to 4 when unlockFlags bit 1 is set,
                            // and slot 6 to 7 when bit 2 is set.
                            this.cursor = this.cursor > 3 ? this.cursor - 4 : this.cursor + 4;
                            if ((this.cursor == 5) && ((unlockFlags & 1) != 0)) {
                                this.cursor = 4;
                            }
                            if ((this.cursor == 6) && ((unlockFlags & 2) != 0)) {
                                this.cursor = 7;
                            }
                        }
                        if ((dialogOpen) || ((keysDown & ~keysPrev & 2052) != 0)) {
                            // Moves left and wraps within the row: 0 goes to 3, 4 goes to 7. Slot
                            // 6 is tested before 5, so with both unlockFlags bits set 7 steps down to
                            // 4.
                            this.cursor = this.cursor != 0 && this.cursor != 4 ? this.cursor - 1 : this.cursor + 3;
                            if ((this.cursor == 6) && ((unlockFlags & 2) != 0)) {
                                this.cursor--;
                            }
                            if ((this.cursor == 5) && ((unlockFlags & 1) != 0)) {
                                this.cursor--;
                            }
                            this.innerIndex = 1;
                            if (this.mode == 1) {
                                for(this.index = 0; this.index < 3; this.index++) {
                                    if (this.state == STATE_OPPONENT_SELECT) {
                                        if (((this.collectedBits & 1 << this.cursor) == 0) && ((this.cursor != 6) || ((unlockFlags & 2) == 0)) && ((this.cursor != 5) || ((unlockFlags & 1) == 0))) {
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
                            if ((this.cursor == 5) && ((this.unlockFlags & 1) != 0)) {
                                this.cursor++;
                            }
                            if ((this.cursor == 6) && ((this.unlockFlags & 2) != 0)) {
                                this.cursor++;
                            }
                            this.innerIndex = 1;
                            if (this.mode == 1) {
                                for(this.index = 0; this.index < 3; this.index++) {
                                    if (state == STATE_OPPONENT_SELECT) {
                                        if (((this.collectedBits & 1 << this.cursor) == 0) && ((this.cursor != 6) || ((this.unlockFlags & 2) == 0)) && ((this.cursor != 5) || ((this.unlockFlags & 1) == 0)))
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
                        if (((this.innerIndex > 1) && ((this.unlockFlags & 4) != 0)) || ((this.innerIndex > 1) && ((this.unlockFlags & 8) != 0))) {
                            int sli = this.innerIndex;
                            loadHighScores();
                            if ((this.unlockFlags & 4) != 0) {
                                this.unlockFlags &= -5;
                            }
                            if ((this.unlockFlags & 8) != 0) {
                                this.unlockFlags &= -9;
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
                            playSfx(1,1,100,10);
                        }
                        if (this.state == STATE_CHAR_SELECT_SETTINGS ) {
                            this.chosen[0] = this.currentSelection;
                            // innerIndex 2 gives state 0 and innerIndex 3 gives state 1.
                            this.colorSets[0] = this.innerIndex == 2 ? 0 : 1;
                        }
                        else if (this.state == STATE_OPPONENT_SELECT ) {
                            this.chosen[1] = this.currentSelection;
                            // The opponent takes the other of states 0 and 1; mode 5 always uses
                            // state 2.
                            this.colorSets[1] = 1 - this.colorSets[0];
                            if (this.mode == 5) {
                                this.colorSets[1] = 2;
                            }
                            this.evenFrame = false;
                            drawSelectScreen();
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
                            // releaseAllPlayers and System.gc so the old references no longer hold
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
                            releaseAllPlayers();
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
                    // In mode 0 ladderStep indexes storyOrder directly, so it must stay within 0..8;
                    // other modes wrap it over the seven entries of ladderOrder, e.g. ladderStep 9 gives
                    // 9 % 7 = 2, which maps to 11.
                    this.index = storyOrder[this.ladderStep];
                } else {
                    this.index = this.ladderStep % 7;
                    this.index = ladderOrder[this.index];
                }
                // Values 9 to 12 use randomPicks slot index - 9. A new random pick must differ
                // from player one's fighter and from every earlier slot, e.g. for 11 it must
                // differ from slots 0 and 1.
                if ((this.index >= 9) && (this.index <= 12)) {
                    // In mode 2 from ladderStep 7 onward the picks stored in randomPicks are reused.
                    if ((this.mode == 2) && (this.ladderStep >= 7)) {
                        this.colorSets[1] = 1 - this.colorSets[0];
                        this.chosen[1] = this.randomPicks[(this.index - 9)];
                    } else {
                        // a clashing random pick is retried on a later call
                        int nh = randomRange(0,5);
                        if (nh == this.chosen[0]) {
                            return;
                        }
                        if( (this.index >= 10) && (nh == this.randomPicks[0])) {
                            return;
                        }
                        if ((this.index >= 11) && (nh == this.randomPicks[1])) {
                            return;
                        }
                        if ( (this.index >= 12) && (nh == this.randomPicks[2])) {
                            return;
                        }
                        this.colorSets[1] = 1 - this.colorSets[0];
                        this.chosen[1] = nh;
                        this.randomPicks[this.index - 9] = this.chosen[1];
                    }
                } else if (this.index == 13) {
                    if ((this.chosen[0] == 5) || (this.chosen[0] == 6)) {
                        for(this.index = 0; this.index < 5; this.index++) {
                            for(this.innerIndex = 0; this.innerIndex < 4; this.innerIndex++) {
                                if (this.randomPicks[this.innerIndex] == this.index) {
                                    break;
                                }
                            }
                            // The inner loop ends with innerIndex 4 only when this value appears
                            // in none of the four randomPicks slots.
                            if (this.innerIndex == 4) {
                                this.deltaX = this.index;
                                break;
                            }
                        }
                        this.colorSets[1] = 1 - this.colorSets[0];
                        this.chosen[1] = this.deltaX;
                    } else {
                        this.colorSets[1] = 1 - this.colorSets[0];
                        this.chosen[1] = this.chosen[0];
                    }
                } else {
                    // Any other value is the opponent itself; a mirror match gives the opponent
                    // the other state.
                    this.chosen[1] = this.index;
                    if (this.chosen[1] == this.chosen[0]) {
                        this.colorSets[1] = 1 - this.colorSets[0];
                    } else {
                        this.colorSets[1] = 0;
                    }
                }

                if (this.ladderStep != 0) {
                    if ((this.chosen[1] != 7) && (this.chosen[1] != 8)) {
                        this.targetStage = false;
                    } else {
                        this.targetStage = true;
                    }
                    // Opponents 7 and 8 go straight to STATE_MATCH_INTRO without the loading step,
                    // and targetStage later selects the progress screen.
                    if (targetStage) {
                        this.state = STATE_MATCH_INTRO;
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
                closeBgmPlayers();
                unloadLevel();
                currentPak = null;
                System.gc();
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                this.index = chosen[0];
                this.innerIndex = chosen[1];
                // State 2 is drawn with the same sprite variant as state 1.
                this.deltaX = this.colorSets[0] > 1 ? 1 : this.colorSets[0];
                this.deltaY = this.colorSets[1] > 1 ? 1 : this.colorSets[1];
                // Each fighter owns two level slots: fighter 3 gives 6 plus the random offset.
                this.descriptionIds[0] = (this.index << 1) + randomRange(0,2);
                this.descriptionIds[1] = (this.innerIndex << 1) + randomRange(0,2);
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
                if (this.autoAdvance || ((this.ladderStep == 1) && (bonusFlag))) {
                    this.defaultSpeed = this.colorSets[1];
                    this.colorSets[1] = 2;
                }
                if ((this.targetStage) || (isPendingReset) || (this.mode == 6)) {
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
                if ((this.targetStage) || (isPendingReset) || (this.mode == 6)) {
                    // cursor2 counts steps across the 21, 22 and 23 phases, and integer division
                    // turns it into a percentage: 11 steps give 100, 5 give 45.
                    drawProgressScreen(cursor2 * 100 / 11);
                } else {
                    drawTeamSelect();
                }
                break;
            case 22:
                if (this.mode == 0) {
                    if ((this.unlockFlags & 16) == 0) {
                        // pairTable is indexed by ladderStep, so ladderStep must stay within 0..8 unless
                        // unlockFlags bit 16 is set.
                        this.index = (byte)(pairTable[ladderStep][0]);
                        this.innerIndex = (byte)(pairTable[ladderStep][1]);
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
                // autoAdvance moves on without waiting for buildBackground.
                if (this.autoAdvance || (buildBackground(index,this.innerIndex) > 0)) {
                    this.cursor = 0;
                    this.state = STATE_ROUND_INTRO;
                }
                if ((this.targetStage) || (isPendingReset) || (this.mode == 6)) {
                    drawProgressScreen((this.cursor2 * 100) / 11);
                } else {
                    drawTeamSelect();
                }
                break;
            case STATE_ROUND_INTRO:
                if (updateAnimState(1,this.cursor) > 0) {
                    this.cursor2++;
                    this.cursor++;
                    if ((this.targetStage) || (this.isPendingReset) || (this.mode == 6)) {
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
                drawText(dataBlobs[199], 1, 120, this.index + 17,  3);
                drawText(dataBlobs[200], 1, 120, this.index + 34, 3);
                drawText(dataBlobs[201], 1, 120, this.index + 51, 3);
                drawPanels(82,81);
                if ((this.keysDown & ~this.keysPrev & 2097152) != 0) {
                    this.state = STATE_BONUS_GAME;
                }
                else if ((this.keysDown & ~this.keysPrev & 4194304) != 0) {
                    // The chained assignment clears both scores and winCount together.
                    this.scores[0] = this.scores[1] = winCount = 0;
                    saveRecord(false,this.mode == 0 ? 2 : 3);
                    // The title is decoded from the mode's data blob with the platform default
                    // charset.
                    this.titleText = new String(this.dataBlobs[1 + this.mode]).toUpperCase();
                    this.state = STATE_MODE_SELECT;
                    playSfx(1,1,100,10);
                }
                break;
            default:
                // Any state without a case asks for a plain frame render below.
                needsReset = true;
        }
        if (needsReset) {
            updateBattle();
            needsReset = false;
        }
    }

    /**
     * Runs one step of the battle per call, chosen by state. Setup takes states 24 to 28, one per
     * call. 29 slides the backdrop in and shows the banner, 30 is the normal fight and 46 the
     * auto-advance fight. 37 to 42 are the two target stages and their results.
     */
    public void updateBattle() {
        switch (state) {
            case 24:
                players[0].arena.pack = animPacks[0];
                state = 25;
                break;
            case 25:
                players[1].arena.pack = animPacks[1];
                state = 26;
                isPendingReset = false;
                break;
            case 26:
                players[0].arena.play(0);
                players[1].arena.play(0);
                if (fullMeter) {
                    players[0].chargeMeter = 100;
                    players[1].chargeMeter = 100;
                } else if (!initialized || actionCount == 0) {
                    players[0].chargeMeter = 0;
                    players[1].chargeMeter = 0;
                }
                // Power and bonus reset only on stage 0 and only before initialization.
                if (ladderStep == 0 && !initialized) {
                    playTime = 0;
                    winCount = 0;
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
                    roundsToWin = 1;
                } else {
                    roundsToWin = roundsOption + 1;
                }
                if (mode == 0) {
                    if (ladderStep == 0) {
                        // Example: at difficulty 0, aiBias starts at 8 and each stage adds 4, giving
                        // 12 on the first stage. For later stages it builds on the previous value.
                        // levelStats needs difficulty 0 to 3 and ladderStep at most 8.
                        players[1].aiBias = levelStats[difficulty][ladderStep];
                    }
                    players[1].aiBias += levelStats[difficulty][(ladderStep + 1)];
                } else if (mode == 2 || mode == 1) {
                    if (ladderStep == 0) {
                        players[1].aiBias = guardLimits[difficulty];
                    }
                    // At difficulty 0 each stage adds (100 - 26) / 21 = 3. guardLimits allows only
                    // difficulty 0 to 2 in these modes.
                    players[1].aiBias += (100 - guardLimits[difficulty]) / 21;
                    if (players[1].aiBias > 100) {
                        players[1].aiBias = 100;
                    }
                }
                index = 0;
                while (index < 7) {
                    resultValues[index] = 0;
                    index++;
                }
                // Round-win counters reset only before initialization.
                if (!initialized) {
                    roundWins[0] = 0;
                    roundWins[1] = 0;
                }
                state = 28;
                break;
            case 28:
                pauseRequested = false;
                locked = false;
                flashDuration = -1;
                flashColor = -1;
                viewFollows = false;
                backdropX = 40;
                backdropY = -94;
                cameraY = backdropX;
                lastY = backdropY;
                // 511 sets all nine low bits.
                dirtyFlags = 511;
                hudMessage = null;
                messageIndex = -1;
                clearSlots();
                cursor = 0;
                bonusPoints[0] = 0;
                bonusPoints[1] = 0;
                // Only slots 0 to 5 are cleared here; slot 6 is left as it is.
                index = 0;
                while (index < 6) {
                    resultValues[index] = 0;
                    index++;
                }
                activeFighter = null;
                players[0].reset(true);
                // With backdropX at 40 the fighters stand at 108 and 212, which is 104 apart.
                players[0].posX = backdropX + 68;
                players[0].posY = 168;
                players[0].facingLeft = true;
                players[0].opponent = players[1];
                players[0].stateId = -1;
                players[0].arena.visible = true;
                // later stages of this mode carry the health over, topped up by the remaining stage count
                if (mode == 2 && (ladderStep != 0 || actionCount != 0)) {
                    players[0].health = fadeLevel;
                    // This is (11 - ladderStep) * 5, since the *100/100 cancels. At ladderStep 3 it adds
                    // 40; from ladderStep 11 on nothing is added.
                    index = (11 - ladderStep) * 5 * 100 / 100;
                    if (index > 0) {
                        players[0].health += index;
                    }
                    if (players[0].health > 100) {
                        players[0].health = 100;
                    }
                } else {
                    players[0].health = 100;
                }
                players[1].reset(true);
                players[1].posX = backdropX + 240 - 68;
                players[1].posY = 168;
                players[1].facingLeft = false;
                players[1].opponent = players[0];
                players[1].stateId = -1;
                players[1].arena.visible = true;
                players[1].health = 100;
                players[0].setState(0);
                if (!targetStage) {
                    players[1].setState(0);
                }
                players[0].update();
                if (!targetStage) {
                    players[1].update();
                }
                // timeLimitIndex must be 0 to 4; 4 selects the 0 entry, which goes with the disabled
                // time-up check.
                frameIndex = remaining = timeLimits[timeLimitIndex];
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
                if (mode == 0 && ladderStep == 1 && bonusFlag) {
                    autoAdvance = true;
                }
                // Auto-advance stages run in state 46 with timeLimitIndex at 4, so time never runs
                // out. The old setting is kept in defaultPlayerCount, and the charge meters are
                // kept in flashTimer and savedHealthB.
                if (autoAdvance && (mode == 0 || mode == 6)) {
                    state = 46;
                    flashTimer = players[0].chargeMeter;
                    savedHealthB = players[1].chargeMeter;
                    defaultPlayerCount = timeLimitIndex;
                    timeLimitIndex = 4;
                    players[1].chargeMeter = 0;
                    players[0].chargeMeter = 0;
                    outcome = 0;
                    animTick = 50;
                    clearKeyDown();
                    retry = false;
                    // Pulled 10 in from the usual 108 and 212.
                    players[0].posX = backdropX + 68 + 10;
                    players[1].posX = backdropX + 240 - 68 - 10;
                    if (actionCount == 0) {
                        if (ladderStep == 0) {
                            levelCount = 5;
                            isIntro = true;
                            bonusFlag = false;
                        } else if (ladderStep == 1) {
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
                playBgm(0, 1, 100);
                break;
            case 29:
                pauseGame();
                if (cursor != 0) {
                    players[0].update();
                    players[1].update();
                }
                drawGameView();
                if (cursor != 0) {
                    opponents[0].drawAt();
                    opponents[1].drawAt();
                }
                drawHud();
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
                } else if (backdropY == -94 && !viewFollows) {
                    viewFollows = true;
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
                        bannerSprite.frameTicks = 0;
                        bannerSprite.play(0);
                        bannerSprite.jumpToFrame(actionCount);
                        // Modes 5 and 2 draw no first banner frame, but the screen is still
                        // flushed.
                        if (mode != 5 && mode != 2) {
                            bannerSprite.render(120, 148, false);
                        }
                        refreshPanels();
                    } else if (animTick > 0) {
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.frameTicks = 0;
                        bannerSprite.play(1);
                        bannerSprite.render(120, 148, false);
                        refreshPanels();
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
                refreshPanels();
                if (state != 46) {
                    pauseGame();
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
                distance = Math.abs(players[0].posX - players[1].posX);
                index = 0;
                while (index < 2) {
                    if (players[index].isLocked) {
                        if (autoAdvance) {
                            // flagCount is shared by both fighters, so when both are locked only
                            // the first to see 30 acts and resets it. It grows only while animTick
                            // is under 20.
                            if (flagCount == 30) {
                                players[index].checkHint();
                                flagCount = 0;
                            }
                            if (animTick < 20) {
                                flagCount++;
                            }
                        } else {
                            players[index].decideAi();
                        }
                    } else if (mode == 5 && index == 1) {
                        players[index].checkTile();
                    } else {
                        players[index].updateSensors();
                    }
                    index++;
                }
                checkTransition();
                // decide which fighter is drawn on top
                if (players[0].stance != 0 && players[0].hitWindow < 0) {
                    opponents[0] = players[0];
                    opponents[1] = players[1];
                } else if (players[1].stance == 0 && players[0].hitWindow < 0) {
                    if (opponents[1] == players[0] && players[1].arena.loopCount > 0) {
                        opponents[0] = players[0];
                        opponents[1] = players[1];
                    } else if (opponents[1] == players[1] && players[0].arena.loopCount > 0) {
                        opponents[0] = players[1];
                        opponents[1] = players[0];
                    }
                } else {
                    opponents[0] = players[1];
                    opponents[1] = players[0];
                }
                aimAt(players[0]);
                aimAt(players[1]);
                // Player 0 is tested first, so when both overlap only player 0 gets turnResult 2.
                if (players[0].checkHit(players[1].arena, true, true) == -1) {
                    players[0].turnResult = 2;
                } else if (players[1].checkHit(players[0].arena, true, true) == -1) {
                    players[1].turnResult = 2;
                }
                // null animates both fighters; a fighter held here animates only itself; any other
                // object animates neither.
                if (activeFighter == null) {
                    players[0].update();
                    players[1].update();
                } else if (activeFighter == players[0]) {
                    players[0].update();
                } else if (activeFighter == players[1]) {
                    players[1].update();
                }
                // The timer ticks only in state 30, never in 46, and not while activeFighter is
                // set.
                if (state == 30 && secondTick && activeFighter == null) {
                    remaining--;
                    dirtyFlags |= 0x40;
                }
                drawGameView();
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
                            drawText(dataBlobs[76], 0, 120, 100, 17);
                        }
                        if (animTick == 20) {
                            retry = false;
                            clearKeyDown();
                            updateIntro();
                            if (state != 46) {
                                break;
                            }
                        }
                    }
                    if (animTick < 20) {
                        if (isIntro) {
                            if (animTick == 19) {
                                currentImage = dataBlobs[184 + outcome];
                                if (outcome < 2) {
                                    layoutText(currentImage, 1, 121, 60);
                                } else {
                                    layoutText(currentImage, 1, 224, 60);
                                }
                            }
                            drawText(dataBlobs[182], 0, 120, 78, 17);
                            drawText(buffer, bufferOffset, 1, 8, 100, 20);
                        } else if (bonusFlag) {
                            if (animTick == 19) {
                                currentImage = dataBlobs[189 + outcome];
                                if (outcome == 0) {
                                    layoutText(currentImage, 1, 145, 60);
                                } else if (outcome == 1) {
                                    layoutText(currentImage, 1, 235, 60);
                                } else {
                                    layoutText(currentImage, 1, 224, 60);
                                }
                            }
                            drawText(dataBlobs[183], 0, 120, 78, 17);
                            if (outcome == 1) {
                                drawText(buffer, bufferOffset, 1, 1, 100, 20);
                            } else {
                                drawText(buffer, bufferOffset, 1, 8, 100, 20);
                            }
                            if (outcome == 0) {
                                actionSprite.play(9);
                                actionSprite.jumpToFrame(0);
                                actionSprite.render(187, 118, false);
                                // The second icon sits 3 pixels right of the first.
                                actionSprite.render(187 + actionSprite.frameWidth + 3, 118, false);
                            }
                            players[0].chargeMeter = 0;
                        }
                    }
                    dirtyRegions = 2;
                    dirtyRegions |= 1;
                    drawn = true;
                }
                opponents[0].drawAt();
                opponents[1].drawAt();
                if (state == 46) {
                    // The opponent gets the same 25, 50 or 100 as the cap above once it reaches
                    // stateVars[1].
                    if (isIntro && (outcome == 2 || outcome == 3 || outcome == 4) && opponents[1].stateId == opponents[1].stateVars[1]) {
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
                            updateIntro();
                            players[0].hitWindow = -1;
                            players[0].selectedIndex = -1;
                            activeFighter = null;
                            drawHud();
                            return;
                        }
                        if ((keysDown & ~keysPrev & 0x200000) != 0) {
                            setState(true);
                            lastAction = -1;
                            lastPressed = -1;
                            return;
                        }
                    }
                }
                updateSlots();
                opponents[0].drawPrompt();
                opponents[1].drawPrompt();
                if (isTimerRunning) {
                    isTimerRunning = false;
                    players[0].posX = backdropX + 68 + 10;
                }
                drawHud();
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
                    // && binds tighter than ||, so a timeLimitIndex of 4 skips only the time-up test;
                    // a knockout still ends the round at every setting.
                    if (timeLimitIndex != 4 && remaining <= 0 || players[0].health <= 0 || players[1].health <= 0) {
                        // cursor 1 marks a time-up, 0 a knockout
                        if (timeLimitIndex != 4 && remaining <= 0) {
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                        players[0].reset(false);
                        players[1].reset(false);
                        lastAction = -1;
                        lastPressed = -1;
                        hudMessage = null;
                        messageIndex = -1;
                        if (cursor == 0) {
                            flashColor = 16711680;
                            flashDuration = -1;
                            // activeFighter holds this canvas, which matches neither fighter, so
                            // both animations and the round timer freeze until it is cleared.
                            activeFighter = this;
                        }
                        if (players[0].health < players[1].health) {
                            roundWinner = 1;
                            roundWins[1]++;
                            players[1].actionTicks = 1;
                            opponents[0] = players[1];
                            opponents[1] = players[0];
                            if (cursor == 1) {
                                players[0].actionTicks = 3;
                            } else {
                                players[0].actionTicks = 2;
                                // Only a knockout won at full health by an unlocked fighter counts
                                // in resultValues[6]. The second such win exactly sets 3600; any
                                // other sets 900.
                                if (players[1].health == 100 && !players[1].isLocked) {
                                    resultValues[6]++;
                                    if (resultValues[6] == 2) {
                                        resultValues[2] = 3600;
                                    } else {
                                        resultValues[2] = 900;
                                    }
                                }
                            }
                        } else if (players[0].health > players[1].health) {
                            roundWinner = 0;
                            roundWins[0]++;
                            players[0].actionTicks = 1;
                            opponents[0] = players[0];
                            opponents[1] = players[1];
                            if (mode == 2) {
                                fadeLevel = players[0].health;
                            }
                            if (cursor == 1) {
                                players[1].actionTicks = 3;
                            } else {
                                players[1].actionTicks = 2;
                                if (players[0].health == 100 && !players[0].isLocked) {
                                    resultValues[6]++;
                                    if (resultValues[6] == 2) {
                                        resultValues[2] = 3600;
                                    } else {
                                        resultValues[2] = 900;
                                    }
                                }
                            }
                        } else {
                            // A draw at equal health above 0 can only be a time-up and gets pose
                            // 3; at 0 it is a double knockout and gets pose 2.
                            roundWinner = -1;
                            if (players[0].health > 0) {
                                players[0].actionTicks = 3;
                                players[1].actionTicks = 3;
                            } else {
                                players[0].actionTicks = 2;
                                players[1].actionTicks = 2;
                            }
                        }
                        // On time-up, combos are cut, and fighters with status bit 0x10000 go back
                        // to stateVars[1].
                        if (cursor == 1) {
                            activeFighter = null;
                            flashColor = -1;
                            flashDuration = -1;
                            index = 0;
                            while (index < 2) {
                                players[index].selectedIndex = -1;
                                players[index].update();
                                players[index].hitWindow = -1;
                                if ((players[index].stateFlags & 0x10000) != 0) {
                                    players[index].setState(players[index].stateVars[1]);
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
                    players[1].abilityFlags[index] = 0;
                    index++;
                }
                index = 0;
                while (index < 4) {
                    players[1].moveCost[index] = 0;
                    index++;
                }
                index = 0;
                while (index < 4) {
                    players[1].moveTable[index][0] = -10;
                    players[1].moveTable[index][1] = -10;
                    index++;
                }
                index = 0;
                while (index < 13) {
                    players[1].probabilities[index] = 0;
                    index++;
                }
                dirtyFlags = 511;
                // Target stages start with 30 on the timer, a spawn gap of 40 and pace 3.
                remaining = 30;
                frameIndex = 30;
                totalHits = 0;
                hitCount = 0;
                isTutorial = false;
                spawnGap = 40;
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
                    players[1].posX = players[0].posX + distance;
                    SpriteAnimator targetSprite = players[1].arena;
                    players[1].facingLeft = false;
                    targetSprite.facingRight = false;
                    if (players[0].isLocked) {
                        players[0].decideAi();
                    } else {
                        players[0].updateSensors();
                    }
                    drawGameView();
                    players[0].drawAt();
                    updateSlots();
                    players[1].pushSpeed = 0;
                    aimAt(players[0]);
                    innerIndex = countHits(players[0].arena);
                    if (activeFighter == null) {
                        players[0].update();
                        players[0].stamina = 0;
                        players[0].chargeMeter = 0;
                    } else if (activeFighter == players[0]) {
                        players[0].update();
                        players[0].stamina = 0;
                        players[0].chargeMeter = 0;
                    }
                    // Intro by animTick: 60 plays the sound, 21 to 59 shows the title text, 1 to
                    // 20 shows banner frame 1, and 0 spawns a target and turns the timer on.
                    if (animTick == 60 && !isTutorial) {
                        playBgm(0, 1, 100);
                    } else if (animTick > 20 && !isTutorial) {
                        drawText(dataBlobs[64], 0, 120, 148, 33);
                    } else if (animTick > 0 && !isTutorial) {
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.frameTicks = 0;
                        bannerSprite.play(1);
                        bannerSprite.render(120, 148, false);
                    } else if (animTick == 0) {
                        if (!isTutorial) {
                            isTutorial = true;
                        }
                        animTick = spawnGap;
                        if (randomRange(0, 100) > 50) {
                            addSlot(players[1], backdropX + 240, 168 - randomRange(30, 70), pace, randomRange(-5, 2), 0, 1, 55);
                        } else {
                            addSlot(players[1], backdropX + 240, 168 - randomRange(70, 70), pace, randomRange(-5, 1), 0, 1, 55);
                        }
                        totalHits++;
                    }
                    if (comboCount != countdown) {
                        // countdown mirrors comboCount, so each change adds 4 per unit to the
                        // spawn gap, capped at 40. At 4, both wrap into 0 to 3 and pace eases by
                        // one, but not below 3.
                        spawnGap += (comboCount - countdown) * 4;
                        if (spawnGap > 40) {
                            spawnGap = 40;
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
                        // spawnGap becomes animTick at the next spawn. Each hit cuts it by 4
                        // with a floor of 10, and missCounter counts hits here.
                        spawnGap -= innerIndex * 4;
                        if (spawnGap < 10) {
                            spawnGap = 10;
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
                    if (isTutorial && secondTick && remaining > 0) {
                        remaining--;
                        dirtyFlags |= 0x40;
                    }
                    drawHud();
                    if (animTick > 0 && !isTutorial) {
                        refreshPanels();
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
                        playBgm(3, 1, 100);
                        players[0].reset(false);
                        players[0].actionTicks = 1;
                        cursor = 1;
                        cursor2 = 0;
                        bonusAwarded = false;
                        animTick = 50;
                        // The results screen's limit is measured on clock from now.
                        deadline = clock + 5000L;
                        state = 39;
                        resultValues[0] = hitCount;
                        // Percent hit, rounded down: 14 of 16 gives 87.
                        resultValues[1] = totalHits == 0 ? 0 : hitCount * 100 / totalHits;
                        resultValues[2] = hitCount == totalHits ? 1200 : 0;
                        // The score is 2000 per hit plus 1200 if none were missed. For example, 9
                        // of 9 gives 19200, rank 5, and 8 of 10 gives 16000, rank 4.
                        resultValues[3] = hitCount * 2000 + resultValues[2];
                        if (resultValues[3] >= 19000) {
                            resultValues[4] = 5;
                        } else if (resultValues[3] >= 16000) {
                            resultValues[4] = 4;
                        } else if (resultValues[3] >= 13000) {
                            resultValues[4] = 3;
                        } else if (resultValues[3] >= 11000) {
                            resultValues[4] = 2;
                        } else if (resultValues[3] >= 8000) {
                            resultValues[4] = 1;
                        } else {
                            resultValues[4] = 0;
                        }
                    }
                    pauseGame();
                    break;
                }
            case 39:
            case 42:
                renderMenu();
                break;
            case 41:
                distance = 120;
                players[1].posX = players[0].posX + distance;
                players[1].facingLeft = false;
                players[1].arena.facingRight = true;
                if (players[0].isLocked) {
                    players[0].decideAi();
                } else {
                    players[0].updateSensors();
                }
                drawGameView();
                players[0].drawAt();
                updateSlots();
                players[1].pushSpeed = 0;
                aimAt(players[0]);
                index = countShieldedHits(players[0].arena);
                if (activeFighter == null) {
                    players[0].update();
                    players[0].stamina = 0;
                    players[0].chargeMeter = 0;
                } else if (activeFighter == players[0]) {
                    players[0].update();
                    players[0].stamina = 0;
                    players[0].chargeMeter = 0;
                }
                if (animTick == 60 && !isTutorial) {
                    playBgm(0, 1, 100);
                } else if (animTick > 20 && !isTutorial) {
                    drawText(dataBlobs[64], 0, 120, 148, 33);
                } else if (animTick > 0 && !isTutorial) {
                    graphics.setClip(0, 0, 240, 297);
                    bannerSprite.frameTicks = 0;
                    bannerSprite.play(1);
                    bannerSprite.render(120, 148, false);
                } else if (animTick == 0) {
                    if (!isTutorial) {
                        isTutorial = true;
                    }
                    if (spawnGap > 10) {
                        spawnGap--;
                    }
                    animTick = spawnGap;
                    if (randomRange(0, 100) > 50) {
                        addSlot(players[1], backdropX + 240, 168, randomRange(2, 4), 0, 0, 3, 55);
                    } else {
                        addSlot(players[1], backdropX + 240, 168, randomRange(1, 3), 0, 2, 4, 55);
                    }
                    totalHits++;
                }
                if (index > 0) {
                    hitCount += index;
                    // Each catch shortens the gap by 1. Spawns also trim it by 1, but only while
                    // it is above 10.
                    spawnGap--;
                    showPopup(0, hitCount > 1 ? 73 : 70);
                }
                if (isTutorial && secondTick && remaining > 0) {
                    remaining--;
                    dirtyFlags |= 0x40;
                }
                drawHud();
                if (animTick > 0 && !isTutorial) {
                    refreshPanels();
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
                    playBgm(3, 1, 100);
                    players[0].reset(false);
                    players[0].actionTicks = 1;
                    cursor = 1;
                    cursor2 = 0;
                    bonusAwarded = false;
                    animTick = 50;
                    deadline = clock + 5000L;
                    state = 42;
                    // Scored and ranked the same way as the other target stage.
                    resultValues[0] = hitCount;
                    resultValues[1] = totalHits == 0 ? 0 : hitCount * 100 / totalHits;
                    resultValues[2] = hitCount == totalHits ? 1200 : 0;
                    resultValues[3] = hitCount * 2000 + resultValues[2];
                    if (resultValues[3] >= 19000) {
                        resultValues[4] = 5;
                    } else if (resultValues[3] >= 16000) {
                        resultValues[4] = 4;
                    } else if (resultValues[3] >= 13000) {
                        resultValues[4] = 3;
                    } else if (resultValues[3] >= 11000) {
                        resultValues[4] = 2;
                    } else if (resultValues[3] >= 8000) {
                        resultValues[4] = 1;
                    } else {
                        resultValues[4] = 0;
                    }
                }
                pauseGame();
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

    public void tickScreen() {
        switch (state) {
            // Runs once on entry, then falls through into 13, which draws and handles keys every
            // frame.
            case 12:
                //Copies the saved settings into the editable ones
                state = 13;
                cursor = 0;
                audioOn = audioOnSaved;
                musicOption = musicOn;
            case 13:
                //Draws the options screen
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 297);
                drawText(dataBlobs[63 - 52], 0, 120, 35, 17);
                graphics.setClip(0, 16, 240, 265);
                drawHeader();

                drawText(dataBlobs[14], 1, 24, 76, 20);
                drawText(dataBlobs[76 - 52 + timeLimitIndex], 1, 216, 76, 24);

                drawText(dataBlobs[15], 1, 24, 94, 20);
                drawText(dataBlobs[33 + roundsOption], 1, 216, 94, 24);

                drawText(dataBlobs[16], 1, 24, 112, 20);
                drawText(dataBlobs[musicOption ? 29 : 30], 1, 216, 112, 24);

                drawText(dataBlobs[17], 1, 24, 130, 20);
                drawText(dataBlobs[audioOn ? 29 : 30], 1, 216, 130, 24);

                drawText(dataBlobs[18], 1, 24, 148, 20);
                drawText(dataBlobs[hints ? 29 : 30], 1, 216, 148, 24);

                drawText(dataBlobs[19], 1, 24, 166, 20);
                drawText(dataBlobs[fullMeter ? 32 : 31], 1, 216, 166, 24);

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
                        optionId = 76 - 52 + timeLimitIndex;
                        break;
                    case 1:
                        optionId = 33 + roundsOption;
                        break;
                    case 2:
                        optionId = musicOption ? 29 : 30;
                        break;
                    case 3:
                        optionId = audioOn ? 29 : 30;
                        break;
                    case 4:
                        optionId = hints ? 29 : 30;
                        break;
                    case 5:
                        optionId = fullMeter ? 32 : 31;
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
                    state = 5;
                } else if ((keysDown & ~keysPrev & 0x400000) != 0) {

                    //Saves new settings selected
                    musicOn = musicOption;
                    audioOnSaved = audioOn;
                    flushState();

                    loadHighScores();
                    state = 5;
                } else if ((keysDown & ~keysPrev & 0x381c) != 0) {
                    if (cursor == 0) {
                        //Depending on which option and which arrow key was pressed, modifies the selected value
                        if ((keysDown & ~keysPrev & 0x3018) != 0) {
                            timeLimitIndex = (timeLimitIndex == 4 ? 0 : timeLimitIndex + 1);
                        } else {
                            timeLimitIndex = (timeLimitIndex == 0 ? 4 : timeLimitIndex - 1);
                        }
                    } else if (cursor == 1) {
                        if ((keysDown & ~keysPrev & 0x3018) != 0) {
                            roundsOption = (roundsOption == 2 ? 0 : roundsOption + 1);
                        } else {
                            roundsOption = (roundsOption == 0 ? 2 : roundsOption - 1);
                        }
                    } else if (cursor == 2) {
                        musicOption = !musicOption;
                        if (!musicOption) {
                            releasePlayers(true, false);
                        }
                    } else if (cursor == 3) {
                        audioOn = !audioOn;
                        if (!audioOn) {
                            releasePlayers(false, true);
                        }
                    } else if (cursor == 4) {
                        hints = !hints;
                    } else if (cursor == 5) {
                        fullMeter = !fullMeter;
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
                state = 16;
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
                    state = 5;
                } else if ((keysDown & ~keysPrev & 4) != 0) {
                    if (frameFlag == 0) {
                        state = 5;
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
                timeLimitIndex = defaultPlayerCount;
                state = 4;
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
                            stateAfterLoad = -1;
                            state = 47;
                        }
                        activeFighter = null;
                        playSfx(1, 1, 100, 10);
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

                    layoutText(currentImage, 1, 116, 54);
                    drawText(buffer, bufferOffset, 1, 12, rowY, 20);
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
                statsLine1 = (new StringBuffer()).append(new String(dataBlobs[165 - 49])).append(twoDigits(hours)).append(new String(dataBlobs[164 - 49])).append(twoDigits(minutes)).append(new String(dataBlobs[164 - 49])).append(twoDigits(seconds)).toString();
                statsLine2 = (new StringBuffer()).append(new String(dataBlobs[166 - 49])).append(winCount).toString();
                statsLine3 = (new StringBuffer()).append(new String(dataBlobs[167 - 49])).append(padNumber(highScores[0])).toString();

                //If the result beats the current best one
                if (mode == 0 && scores[0] > highScores[0]) {
                    hasBonus = true;
                    statsLine3 = (new StringBuffer()).append(new String(dataBlobs[167 - 49])).append(padNumber(scores[0])).toString();
                } else if (mode == 2 && winCount > itemRanks[0]) {
                    hasBonus = true;
                    statsLine3 = (new StringBuffer()).append(new String(dataBlobs[167 - 49])).append(winCount).append(" ").append(new String(dataBlobs[winCount > 1 ? 202 : 203])).toString();
                }

                //Starts the name entry with the default name
                message = new String(dataBlobs[170 - 49]);
                cursorChar = 0;
                animTick = 0;
                state = 52;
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
                        itemRanks[foundIndex] = (char) winCount;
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
                    state = 14;
                }
                if ((keysDown & ~keysPrev & 0x200000) != 0) { // Return to menu
                    if (backToModeSelect) {
                        titleText = (new String(dataBlobs[1 + mode])).toUpperCase();
                        state = 7;
                    } else {
                        state = 5;
                    }
                    backToModeSelect = false;
                    winCount = 0;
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
        if (paused) {
            paused = false;
            dirtyFlags = 511;
            this.setFullScreenMode(true);
        }
        this.repaint();
    }

    public void pause() {
        paused = true;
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

            if (!paused) {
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
            pauseRequested = true;
            subMenuIndex = 0;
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
        releaseAllPlayers();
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
        if (paused) {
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
     * Record layout: byte 0 is the flag, 1-4 randomPicks, 5 ladderStep, 6-10 the two picks, their
     * states and creditsLeft, 11-15 the options, 16-19 playTime, 20 winCount. Slot 2 then fills 21-29
     * and other slots fill 21-22. All 33 bytes are always written, so bytes left from an earlier
     * save go along. Each value is cut to one byte, so values above 127 come back negative unless
     * masked when read.
     */
    public void saveRecord(boolean flag, int slot) {
        try {
            index = 1;
            innerIndex = 0;
            while (innerIndex < 4) {
                recordBuffer[index++] = (byte) (randomPicks[innerIndex]);
                innerIndex++;
            }

            recordBuffer[index++] = (byte) ladderStep;
            recordBuffer[index++] = (byte) chosen[0];
            recordBuffer[index++] = (byte) colorSets[0];
            recordBuffer[index++] = (byte) chosen[1];
            recordBuffer[index++] = (byte) colorSets[1];
            recordBuffer[index++] = (byte) creditsLeft;

            recordBuffer[index++] = (byte) timeLimitIndex;

            recordBuffer[index++] = (byte) roundsOption;

            recordBuffer[index++] = (byte) (hints ? 1 : 0);

            recordBuffer[index++] = (byte) (fullMeter ? 1 : 0);
            recordBuffer[index++] = (byte) (autoSave ? 1 : 0);
            // Stored big-endian: playTime 0x01020304 is written as 1, 2, 3, 4 in bytes 16-19.
            recordBuffer[index++] = (byte) ((playTime & 4278190080L /*0xff000000*/) >> 24);
            recordBuffer[index++] = (byte) ((playTime & 16711680) >> 16);
            recordBuffer[index++] = (byte) ((playTime & 65280) >> 8);
            recordBuffer[index++] = (byte) (playTime & 255);
            recordBuffer[index++] = (byte) winCount;

            if (slot == 2) {
                recordBuffer[index++] = (byte) ((scores[0] >> 24) & 255);
                recordBuffer[index++] = (byte) ((scores[0] >> 16) & 255);
                recordBuffer[index++] = (byte) ((scores[0] >> 8) & 255);
                recordBuffer[index++] = (byte) (scores[0] & 255);
                recordBuffer[index++] = (byte) actionCount;
                recordBuffer[index++] = roundWins[0];
                recordBuffer[index++] = roundWins[1];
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
						randomPicks[innerIndex] = recordBuffer[index++];
						innerIndex++;
					}
					ladderStep = recordBuffer[index++];
					chosen[0] = recordBuffer[index++];
					colorSets[0] = recordBuffer[index++];
					chosen[1] = recordBuffer[index++];
					colorSets[1] = recordBuffer[index++];
					creditsLeft = recordBuffer[index++];
					timeLimitIndex = recordBuffer[index++];
					roundsOption = recordBuffer[index++];
					hints = recordBuffer[index++] == 1;
					fullMeter = recordBuffer[index++] == 1;
					// One byte feeds both autoSave and autoAdvance.
					autoSave = autoAdvance = recordBuffer[index++] == 1;
					// 32-bit big-endian value
					playTime = 0;
					playTime |= (recordBuffer[index++] & 255) << 24;
					playTime |= (recordBuffer[index++] & 255) << 16;
					playTime |= (recordBuffer[index++] & 255) << 8;
					playTime |= recordBuffer[index++] & 255;
					winCount = recordBuffer[index++];
					if (recordIdx == 2) {
						// Masking the top byte with 127 keeps the restored score non-negative.
						scores[0] = (recordBuffer[index++] & 127) << 24 | (recordBuffer[index++] & 255) << 16 | (recordBuffer[index++] & 255) << 8 | (recordBuffer[index++] & 255);
						actionCount = recordBuffer[index++];
						roundWins[0] = recordBuffer[index++];
						roundWins[1] = recordBuffer[index++];
						players[0].chargeMeter = recordBuffer[index++];
						players[1].chargeMeter = recordBuffer[index++];
						// A saved action count above 0 or ladderStep above 2 turns autoAdvance off
						// again.
						if (actionCount > 0 || ladderStep > 2) {
							autoAdvance = false;
						}
					} else {
						players[0].health = recordBuffer[index++];
						fadeLevel = players[0].health;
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
					// Opponent choices 7 and 8 go to state 11 with targetStage set; all others go to
					// state 18.
					if (chosen[1] == 7 || chosen[1] == 8) {
						targetStage = true;
						state = 11;
						autoAdvance = false;
					} else {
						state = 18;
					}
				}
			}
			rs.closeRecordStore();
			// This runs even when the record is missing. difficulty must be 0..3 and ladderStep 0..9
			// to index levelStats; otherwise the exception is swallowed and initialized takes
			// whatever result already holds.
			players[1].aiBias = levelStats[difficulty][ladderStep];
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
			saveBuffer[idx++] = (byte) timeLimitIndex;
			saveBuffer[idx++] = (byte) roundsOption;
			saveBuffer[idx++] = hints ? (byte) 1 : (byte) 0;
			saveBuffer[idx++] = fullMeter ? (byte) 1 : (byte) 0;
			saveBuffer[idx++] = autoSave ? (byte) 1 : (byte) 0;
			saveBuffer[idx++] = unlockFlags;
			saveBuffer[idx++] = (byte) (savedHighScore >> 24 & 255);
			saveBuffer[idx++] = (byte) (savedHighScore >> 16 & 255);
			saveBuffer[idx++] = (byte) (savedHighScore >> 8 & 255);
			saveBuffer[idx++] = (byte) (savedHighScore & 255);
			// Once set, the two-player flag stays set; clearedDifficulty of 2 also sets it.
			isTwoPlayer = isTwoPlayer ? true : clearedDifficulty == 2;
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
				rs.closeRecordStore();
				return;
			}
			hasSave = false;
			data = rs.getRecord(1);
			rs.closeRecordStore();
			difficulty = data[idx++];
			timeLimitIndex = data[idx++];
			roundsOption = data[idx++];
			hints = data[idx++] == 1;
			fullMeter = data[idx++] == 1;
			autoSave = data[idx++] == 1;
			unlockFlags = data[idx++];
			// Masking the top byte to 7 bits keeps the score non-negative, although flushState
			// writes all 8.
			savedHighScore = (data[idx++] & 127) << 24 | (data[idx++] & 255) << 16 | (data[idx++] & 255) << 8 | (data[idx++] & 255);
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

	public void refreshPanels() {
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
		// A pause requested by showNotify, or a busy mode 5, also pauses.
		if ((keysDown & ~keysPrev & 4194304) != 0 || pauseRequested || mode == 5 && busy) {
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
			opponents[0].drawAt();
			opponents[1].drawAt();
			updateSlots();
			dirtyFlags = 511;
		}
	}

	public void redrawGame() {
		drawGameView();
		// Return states 29, 30, 32 and 45 refresh both opponents, and 38, 39, 41 and 42 refresh
		// player 0. In states 50 and 64, nextReturnState is checked the same way.
		if (returnState != 30 && returnState != 29 && returnState != 32 && returnState != 45 && ((state != 50 && state != 64) || (nextReturnState != 30 && nextReturnState != 29 && nextReturnState != 32 && nextReturnState != 45))) {
			if (returnState == 38 || returnState == 39 || returnState == 41 || returnState == 42 || ((state == 50 || state == 64) && (nextReturnState == 38 || nextReturnState == 41 || nextReturnState == 42 || nextReturnState == 39))) {
				players[0].drawAt();
			}
		} else {
			opponents[0].drawAt();
			opponents[1].drawAt();
		}
		updateSlots();
		drawHud();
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
				isIntro = false;
				drawn = false;
				stateAfterLoad = -1;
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
			colorSets[1] = defaultSpeed;
			images[10] = null;
			images[38] = null;
			isPendingReset = true;
			cursor = 0;
			state = 19;
		}
		if (alreadyProcessed) {
			timeLimitIndex = defaultPlayerCount;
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
				players[1].setState(3);
				players[1].isLocked = false;
				levelCount = 4;
			}
		} else if (bonusFlag) {
			players[1].setState(3);
			if (outcome != 1 && outcome != 2) {
				players[1].isLocked = false;
			} else {
				players[1].isLocked = true;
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
		// timeLimitIndex.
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
			if (code == 1 && outcome == 0 && players[0].stateId == players[0].stateVars[19]) {
				keyDown[0] = true;
			} else if (code == 2 && outcome == 1 && players[0].stateId == players[0].stateVars[20]) {
				keyDown[1] = true;
			} else if (outcome == 2 && players[0].recentKeys[1] == 131072) {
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
				players[0].hitWindow = 0;
				players[0].comboCount = 0;
				players[0].pushSpeed = 0;
				players[0].vertVelocity = 0;
				players[0].comboTicks = 0;
				players[0].cooldown = 0;
				players[0].attackCount = 0;
				players[0].chargeLevel = 0;
				players[0].aiStage = 0;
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
			drawText(dataBlobs[p1Action], 1, 235, 297 - fontMetrics[1][1] - 9, 24);
			menu.render(120, 297, false);
		}
		if (p2Action != -1) {
			menu.facingRight = true;
			drawText(dataBlobs[p2Action], 1, 5, 297 - fontMetrics[1][1] - 9, 20);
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
		// Treats playTime as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds.
		int remainder = playTime;
		hours = playTime / 3600;
		remainder -= 3600 * hours;
		minutes = remainder / 60;
		seconds = remainder - 60 * minutes;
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

    public void updateFrame() {
        switch (state) {
            case 32:
                if (cursor == 0 && flashColor != -1) {
                    // Alternates between 0xFF0000 and 0xFFFFFF on each frame while the intro runs.
                    // -1 means the intro is over, and both the checks below and the end-of-round
                    // test depend on that.
                    flashColor = flashColor == 16711680 ? 16777215 : 16711680;
                }
                drawGameView();
                opponents[0].drawAt();
                opponents[1].drawAt();
                drawHud();
                if (cursor == 0 && flashColor != -1) {
                    if (animTick < 25 && locked) {
                        if (animTick % 4 < 2) {
                            drawText(dataBlobs[211], 0, 120, 100, 17);
                        }
                        flashColor = 16711680;
                    }
                    if (animTick < 40) {
                        // Fires only on the single tick value 39, the top of the <40 window. The
                        // same applies to 29 below.
                        if (animTick == 39) {
                            playSfx(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.zOrder = 0;
                        bannerSprite.play(2);
                        bannerSprite.jumpToFrame(0);
                        bannerSprite.render(120, 148, false);
                    }
                    // Below 30 both this block and the one above run, so frame 1 is drawn over
                    // frame 0 in the same place.
                    if (animTick < 30) {
                        if (animTick == 29) {
                            playSfx(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 240, 297);
                        bannerSprite.zOrder = 0;
                        bannerSprite.play(2);
                        bannerSprite.jumpToFrame(1);
                        bannerSprite.render(120, 148, false);
                    }
                    if (animTick < 0) {
                        animTick = 30;
                        flashColor = -1;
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
                if (flashColor == -1) {
                    players[0].update();
                    players[1].update();
                    if (activeEvent != -1) {
                        players[0].setState(players[0].stateVars[1]);
                        players[1].setState(players[1].stateVars[1]);
                        activeEvent = -1;
                        lastAction = -1;
                        lastPressed = -1;
                    }
                    if (resultValues[2] != 0 && animTick < 15) {
                        graphics.setClip(0, 0, 240, 297);
                        drawText(dataBlobs[60], 0, 120, 148, 33);
                    } else if ((cursor == 0 && animTick > 15) || (cursor == 1 && animTick < 30)) {
                        graphics.setClip(0, 0, 240, 297);
                        if (roundWinner == 0) {
                            drawText(dataBlobs[61], 0, 120, 148, 33);
                        } else if (roundWinner == 1) {
                            drawText(dataBlobs[62], 0, 120, 148, 33);
                        } else {
                            drawText(dataBlobs[59], 0, 120, 148, 33);
                        }
                    }
                }
                if (cursor == 1 && animTick > 30) {
                    graphics.setClip(0, 0, 240, 297);
                    drawText(dataBlobs[58], 0, 120, 148, 33);
                }
                // keysDown & ~keysPrev (XOR with -1 is bitwise NOT) keeps only keys that are down
                // now but were not down last frame. Holding a key therefore triggers this once,
                // not every frame.
                if (allowCancel && (keysDown & (keysPrev ^ (-1)) & 262144) != 0) {
                    flashColor = -1;
                    animTick = -1;
                }
                if (flashColor == -1 && animTick < 0) {
                    cursor = 1;
                    cursor2 = 0;
                    bonusAwarded = false;
                    if ((mode == 0 || mode == 1 || mode == 2) && roundWinner == 0) {
                        state = 45;
                        // Score example: health 100 gives 5500 and remaining 50 gives 3000. Add
                        // resultValues[2] 0 and bonusPoints 2500, and the total at index 4 is
                        // 11000, which gives rank 2. Each threshold is inclusive.
                        resultValues[0] = players[roundWinner].health * 55;
                        // A zero or negative remaining adds nothing rather than lowering the
                        // total.
                        resultValues[1] = remaining <= 0 ? 0 : remaining * 60;
                        resultValues[3] = bonusPoints[roundWinner];
                        resultValues[4] = 0;
                        loopIndex = 0;
                        // Sums indices 0..3 only. Index 2 is never written in this block, so
                        // whatever it already holds is included.
                        while (loopIndex < 4) {
                            resultValues[4] = resultValues[4] + resultValues[loopIndex];
                            loopIndex++;
                        }
                        if (resultValues[4] >= 19000) {
                            resultValues[5] = 5;
                        } else if (resultValues[4] >= 16000) {
                            resultValues[5] = 4;
                        } else if (resultValues[4] >= 13000) {
                            resultValues[5] = 3;
                        } else if (resultValues[4] >= 11000) {
                            resultValues[5] = 2;
                        } else if (resultValues[4] >= 8000) {
                            resultValues[5] = 1;
                        } else {
                            resultValues[5] = 0;
                        }
                    } else {
                        state = 33;
                    }
                }
                pauseGame();
                break;
            case 33:
                if (roundWinner == 0 || roundWinner == 1) {
                    this.actionCount++;
                }
                switch (comboKey) {
                    case 2:
                        // The cast keeps only the low byte. roundsToWin has to fit in -128..127 for
                        // the byte stored here to compare equal at the >= test below.
                        this.roundWins[0] = (byte) roundsToWin;
                        break;
                    case 3:
                        this.roundWins[1] = (byte) roundsToWin;
                        break;
                }
                if (this.roundWins[0] >= roundsToWin || this.roundWins[1] >= roundsToWin || targetStage) {
                    state = 34;
                } else {
                    state = 28;
                }
                // Accumulates frameIndex - remaining, which is negative whenever remaining exceeds
                // frameIndex.
                playTime += frameIndex - remaining;
                if (roundWinner == 0) {
                    winCount++;
                }
                if (mode == 0 || mode == 2) {
                    saveRecord(true, mode == 0 ? 2 : 3);
                }
                players[0].arena.play(0);
                players[1].arena.play(0);
                break;
            case 34:
                switch (comboKey) {
                    case 2:
                        this.roundWins[0] = (byte) roundsToWin;
                        if (mode == 0) {
                            // Sets ladderStep to 8 so that the roundWins[0] >= roundsToWin test below
                            // passes. ladderStep++ then makes it 9, and the end-of-run branch runs in
                            // this same frame.
                            ladderStep = 8;
                        }
                        // comboKey is cleared here so each key value is applied only once. State
                        // 33 reads it without clearing, so the same value is seen again here.
                        comboKey = -1;
                        break;
                    case 3:
                        this.roundWins[1] = (byte) roundsToWin;
                        comboKey = -1;
                        break;
                }
                if (mode == 0) {
                    if (this.roundWins[0] >= roundsToWin || targetStage) {
                        ladderStep++;
                        if (ladderStep == 1 && autoSave) {
                            autoAdvance = true;
                        }
                        if (ladderStep == 9) {
                            this.clearedDifficulty = difficulty;
                            if (mode == 0) {
                                saveRecord(false, 2);
                                menuIndex = 0;
                                stateAfterLoad = reportUnlocks();
                                if (stateAfterLoad == -1) {
                                    // Stages 0 and 1 lead to state 53 and later stages to 54. The
                                    // same rule is used when leaving states 55-57.
                                    if (difficulty < 2) {
                                        stateAfterLoad = 53;
                                    } else {
                                        stateAfterLoad = 54;
                                    }
                                }
                                state = 47;
                            }
                        } else {
                            state = 11;
                            cursor = 0;
                        }
                    } else if (this.creditsLeft > 0) {
                        state = 35;
                        this.creditsLeft--;
                        this.roundWins[1] = 0;
                        this.roundWins[0] = 0;
                        this.actionCount = 0;
                        saveRecord(true, 2);
                        cursor = 0;
                    } else {
                        saveRecord(false, 2);
                        stateAfterLoad = 36;
                        animTick = 20;
                        state = 47;
                        cursor = 0;
                    }
                } else if (mode == 2) {
                    if (this.roundWins[0] >= roundsToWin) {
                        ladderStep++;
                        state = 11;
                        cursor = 0;
                    } else {
                        stateAfterLoad = 36;
                        animTick = 60;
                        state = 47;
                    }
                } else if (mode == 1) {
                    state = 47;
                    if (this.roundWins[0] >= roundsToWin) {
                        // Java masks an int shift distance to its low five bits, so chosen[1] must
                        // stay in 0..31. Otherwise 1 << 33 sets the same bit as 1 << 1.
                        collectedBits |= 1 << chosen[1];
                        // Ends the set only when bits 0-4 of collectedBits are all set, bit 5 is
                        // set exactly when unlockFlags bit 0 is clear, and bit 6 is set exactly when
                        // unlockFlags bit 1 is clear. With unlockFlags 3, bits 5 and 6 must both be clear.
                        if ((collectedBits & 31) == 31 && (((collectedBits & 32) != 0) ? 1 : 0) == ((this.unlockFlags & 1) == 0 ? 1 : 0) && (((collectedBits & 64) != 0) ? 1 : 0) == ((this.unlockFlags & 2) == 0 ? 1 : 0)) {
                            this.clearedDifficulty = difficulty;
                            stateAfterLoad = reportUnlocks();
                        } else {
                            stateAfterLoad = 8;
                        }
                    } else {
                        stateAfterLoad = 36;
                        animTick = 60;
                    }
                }
                // Flags and the action count are cleared every time this state runs, whichever
                // branch was taken above.
                this.roundWins[0] = 0;
                this.roundWins[1] = 0;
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
                    animPacks[1].clear();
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
                menu.zOrder = colorSets[0];
                menu.play(17);
                menu.jumpToFrame(chosen[0]);
                menu.render(120, 158, false);
                drawPanels(-1, 86);
                drawString(new StringBuffer().append(new String(dataBlobs[91])).append("=").append(this.creditsLeft + 1).toString(), 1, 120, 148, 17);
                drawText(dataBlobs[90], 1, 120, 164, 17);
                drawText(dataBlobs[158], 1, 113, 194, 20);
                drawText(dataBlobs[159], 1, 113, 212, 20);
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
                        saveRecord(false, 2);
                        this.clearedDifficulty = -1;
                        stateAfterLoad = 36;
                        animTick = 60;
                        state = 47;
                    } else {
                        state = 18;
                    }
                    playSfx(1, 1, 100, 10);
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
                    drawText(dataBlobs[89], 1, 120, 148, 3);
                }
                saveRecord(false, mode == 0 ? 2 : 3);
                // Stays on this screen while animTick is non-negative and none of the keys in the
                // mask were newly pressed. A negative animTick lets it move on without input.
                if ((animTick >= 0 && (keysDown & (keysPrev ^ (-1)) & 4144) == 0) || state == 55 || state == 56) {
                    break;
                } else {
                    if ((mode == 0 && findScoreIndex(scores[0])) || (mode == 2 && findSlotByChar(winCount))) {
                        state = 51;
                        break;
                    } else {
                        if (backToModeSelect) {
                            // Selects the title blob by mode, at offset 1, so mode 0 reads blob 1.
                            titleText = new String(dataBlobs[mode + 1]).toUpperCase();
                            state = 7;
                        } else {
                            state = 5;
                        }
                        backToModeSelect = false;
                        winCount = 0;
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
                menu.zOrder = colorSets[0];
                if (state == 53) {
                    menu.render(75, 0, false);
                    // difficulty picks the blob at 21 + difficulty. It is incremented below, so
                    // the next pass shows the following entry.
                    layoutText(new StringBuffer().append(new String(dataBlobs[163])).append(new String(dataBlobs[21 + difficulty])).append(new String(dataBlobs[164])).toString().getBytes(), 1, 230, 297);
                    drawText(buffer, bufferOffset, 1, 120, 96, 17);
                    drawText(dataBlobs[158], 1, 119, 186, 20);
                    drawText(dataBlobs[159], 1, 119, 205, 20);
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
                            // Stage advances before flushState() and before subMenuIndex copies it,
                            // so both see the new value.
                            difficulty++;
                            flushState();
                            justStarted = true;
                            subMenuIndex = difficulty;
                            animTick = -1;
                            backToModeSelect = true;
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
                    layoutText(dataBlobs[165], 1, 230, 297);
                    drawText(buffer, bufferOffset, 1, 120, 124, 17);
                    if ((keysDown & (keysPrev ^ (-1)) & 6295580) != 0) {
                        stateAfterLoad = reportUnlocks();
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
                    layoutText(dataBlobs[194], 1, 235, 297);
                    drawText(buffer, bufferOffset, 1, 120, 151, 17);
                } else {
                    if (state == 55) {
                        menu.jumpToFrame(5);
                    } else {
                        menu.jumpToFrame(6);
                    }
                    menu.render(120, 171, false);
                    layoutText(dataBlobs[193], 1, 235, 297);
                    drawText(buffer, bufferOffset, 1, 120, 162, 17);
                }
                drawPanels(-1, 85);
                if ((keysDown & (keysPrev ^ (-1)) & 6295580) != 0) {
                    if (mode == 0 || mode == 2) {
                        if (difficulty < 2) {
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

  /** The main menu is drawn over the backdrop at the position the menu loader gives it. */
  public void resetScreen() {
    backdropX = -40;
    backdropY = 62;
  }

  /** Closes every music and effect player. */
  public static void unloadSounds() {
    closeBgmPlayers();
    closeSfxPlayers();
  }
}
