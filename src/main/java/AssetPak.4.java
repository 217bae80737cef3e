import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AssetPak extends Canvas implements Runnable {
    public static ExtrasEngine3d engine = null;
    public static boolean loaded = false;
    public static int[] buttonMap = {0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream packStream;
    public static short[][] fontGlyphs;
    public static short[][] fontMetrics;
    public static byte[][] stringData;
    public static byte[][] textLines;
    public static int recordCount;
    public static Image backgroundImage = null;
    public static Image[] images = null;
    public static int[][] frameRects = (int[][]) null;
    public static long clock = 0L;
    public static int currentScene = -1;
    public static int viewX;
    public static int highScore;
    public static int selectedIndex = 0;
    public static AnimPack[] buttons = new AnimPack[2];
    public static AnimPack anchorB = new AnimPack();
    public static Fighter[] players = new Fighter[2];
    public int moveIndex;
    public static int[] chosen = new int[2];
    public int[] chosenState = new int[2];
    public static boolean hitFlag = false;
    public static int mode = 0;
    public static boolean busy = false;
    /**
     * Holds one assembled image (image, palette and mask bytes), so the three sizes together must
     * stay within 20480 bytes.
     */
    public static byte[] buffer2 = new byte[20480];
    public static int difficulty = 0;
    public static int[] comboTimers = new int[2];
    public static boolean autoAdvance = false;
    public static int bonus = 0;
    public static int timer = 0;
    public static byte[] spriteMap = {0, 1, 2, 3, 2, 4, 4, 5, 6};
    public static byte[] animMap = {0, 1, 2, 3, 2, 4, 4};
    public static byte[] spriteMapSecond = {33, 31, 30, 32, 37, 29, 36, 34, 28};
    public static byte[] spriteSlotMap = {6, 11, 7, 9, 21, 8, 10};
    public static byte turnCounter = -1;
    public static SpriteAnimator[] hitboxes;
    public static int keyFlags;
    public static int releasedKeys;
    public static int keysDown;
    public static int pressedNow;
    public static int keysPrev;
    public static byte comboKey = -1;
    /**
     * The first key of each sequence is different, so a first press selects at most one sequence.
     */
    public static final int[][] keySequences = {{16384, 0x10000, 512, 32768, 256, 1024}, {256, 1024, 32768, 512, 16384, 0x10000},
            {8192, 16384, 256, 2048, 0x10000, 1024}, {2048, 0x10000, 1024, 8192, 16384, 256}};
    /**
     * -1 means no sequence is in progress; comboStep is then -1 too.
     */
    public static byte comboIndex = -1;
    public static byte comboStep = -1;
    public static int backdropX = 0;
    public static int backdropY = -94;
    /**
     * In-memory copy of SPRITE1.pak; while set, openPak rewinds it instead of reopening the
     * resource.
     */
    public static ByteArrayInputStream cachedSpriteData = null;
    public static String currentPak;
    public static int pakCount;
    /**
     * Fixed capacity: a pak may have at most 50 entries.
     */
    public static int[] pakOffsets = new int[50];
    public static int pakHeaderSize;
    public static int[] pakSizes = new int[50];
    public static boolean audioOnSaved = false;
    public static Player[] bgmPlayers;
    public static Player[] sfxPlayers;
    public static int playingBgm = -1;
    public static int loopsLeft = 0;
    public static String errorText = "";
    public static byte[] currentImage;
    public byte clearIndex;
    public int index;
    public int innerIndex;
    public int count;
    public static byte state = 0;
    public static boolean isTwoPlayer;

    /**
     * Combo input is tracked only in states 29 to 32 and 37 to 39. Every key press is still
     * latched in keyFlags whatever the state.
     */
    public void keyPressed(int keyCode) {
        keyFlags |= flagForKey(keyCode);
        if ((state >= (byte) (29) && state <= (byte) (30)) || ((state >= (byte) (31) && state <= (byte) (32)) || (state >= (byte) (37) && state <= (byte) (39)))) {
            // A key that is not the first key of any sequence is ignored while no sequence is
            // active.
            if (comboIndex <= (byte) (-1)) {
                for (byte k = (byte) (0); k < keySequences.length; k++) {
                    if (keySequences[k][0] == flagForKey(keyCode)) {
                        comboStep = (byte) (0);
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
    public int drawTitle(int sceneX, int sceneY) {
        viewX = sceneX;
        highScore = sceneY;
        if (!autoAdvance || mode != 6) {
            loadSprite("/TILESET1.pak", (byte) (0), sceneX, sceneY, 0);
            Graphics g = backgroundImage.getGraphics();
            g.drawImage(images[(byte) (0)], 0, 0, 20);
            // Column width+i is drawn from source column width-1-i, so the right half mirrors the
            // left. With width 120, column 120 shows source column 119 and column 239 shows source
            // column 0.
            for (int i = 0; i < images[(byte) (0)].getWidth(); i++) {
                g.setClip(images[(byte) (0)].getWidth() + i, 0, 1, images[(byte) (0)].getHeight());
                g.drawImage(images[(byte) (0)], 1 + (2 * i), 0, 20);
            }
            images[(byte) (0)] = null;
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
            packStream.read(players[slot].abilityFlags);
            players[slot].moveCost = new byte[4];
            packStream.read(players[slot].moveCost);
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
                packStream.read(players[slot].moveTable[index]);
                index++;
            }
            players[slot].probabilities = new byte[13];
            packStream.read(players[slot].probabilities);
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
    public void drawLabel(int slot, int offset) {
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
            packStream.read(players[slot].bytecode);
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
                if (buttons[slot].packId == index) {
                    return 1;
                }
                // Anim packs 0 to 2 are in ANIM1.pak; 3 and above are entries index-3 of
                // ANIM2.pak.
                buttons[slot].load(index >= 3 ? "/ANIM2.pak" : "/ANIM1.pak", index >= 3 ? index - 3 : index);
                System.gc();
                return 1;
            case 1:
                if (players[slot].bytecode != null) {
                    return 1;
                }
                if (slot == 1 && hitFlag) {
                    return 1;
                }
                index = chosen[slot];
                index = animMap[index];
                drawLabel(slot, index);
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
                players[slot].arena.colorSet = chosenState[slot];
                // Sheets 28 and above are in SPRITE2.pak; loadSprite subtracts 28.
                loadSprite(index >= 28 ? "/SPRITE2.pak" : "/SPRITE1.pak", (byte) (9 + slot), index, chosenState[slot], 3);
                count = chosen[slot];
                // Selections 5/6 and 2/4 share frameRects rows, so the palette is forced to the
                // slot number and that row is pointed at this slot's image. Once slot 1 loads,
                // both columns are set to images 9 and 10.
                if (count == 5 || count == 6) {
                    players[slot].arena.colorSet = slot;
                    count = spriteMapSecond[5];
                    frameRects[count][slot] = 9 + slot;
                    if (slot == 1) {
                        count = spriteMapSecond[5];
                        frameRects[count][0] = 9;
                        frameRects[count][1] = 10;
                    }
                } else if (count == 2 || count == 4) {
                    players[slot].arena.colorSet = slot;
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
                // Slot 0 always reloads while image 37 is missing, even under hitFlag.
                if ((hitFlag || images[(byte) (37 + slot)] != null) && (slot != 0 || images[(byte) (37)] != null)) {
                    return 1;
                }
                innerIndex = spriteSlotMap[chosen[slot]];
                count = chosenState[slot];
                loadSprite("/SPRITE1.pak", (byte) (37 + slot), innerIndex, count, 3);
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Entry layout: image, mask and palette sizes as 16-bit little-endian, image bytes, mask
     * bytes, frame count, then one palette per frame. buffer2 is assembled as image, palette, mask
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
            if (packStream.read(buffer2, 0, imgSize) != imgSize) {
                return -1;
            }
            // The mask is placed after a gap of paletteSize bytes, which the chosen palette fills
            // later.
            if (packStream.read(buffer2, paletteSize + imgSize, maskSize) != maskSize) {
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
            if (packStream.read(buffer2, imgSize, paletteSize) != paletteSize) {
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
            images[slot] = Image.createImage(buffer2, 0, (paletteSize + imgSize) + maskSize);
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

    public int drawIntroFrame(int arg) {
        switch (arg) {
            case 0:
                clearSlots();
                loadHighScores();
                // turnCounter starts at -1, so the backgrounds cycle 1, 2, 3, 1...
                int bg = 1 + ++turnCounter % 3;
                if (isTwoPlayer) {
                    drawTitle(bg, 2);
                } else {
                    drawTitle(0, 3);
                }
                backdropX = -40;
                backdropY = 62;
                return 1;
            case 1:
                return 1;
            case 2:
                loadSprite("/SPRITE1.pak", (byte) (10), (byte) (0), 0, 1);
                return 1;
            case 3:
                loadSprite("/SPRITE1.pak", (byte) (12), (byte) (3), 0, 1);
                return 1;
            case 4:
                loadSprite("/SPRITE1.pak", (byte) (20), (byte) (6), 0, 1);
                return 1;
            case 5:
                loadSprite("/SPRITE1.pak", (byte) (21), (byte) (11), 0, 1);
                return 1;
            case 6:
                loadSprite("/SPRITE1.pak", (byte) (22), (byte) (7), 0, 1);
                return 1;
            case 7:
                loadSprite("/SPRITE1.pak", (byte) (23), (byte) (21), 0, 1);
                return 1;
            case 8:
                loadSprite("/SPRITE1.pak", (byte) (24), (byte) (9), 0, 1);
                return 1;
            case 9:
                loadSprite("/SPRITE1.pak", (byte) (36), (byte) (2), 0, 1);
                return 1;
            case 10:
                loadSprite("/SPRITE1.pak", (byte) (25), (byte) (8), 3, 3);
                return 1;
            case 11:
                loadSprite("/SPRITE1.pak", (byte) (26), (byte) (8), 0, 3);
                return 1;
            case 12:
                loadSprite("/SPRITE1.pak", (byte) (27), (byte) (10), 3, 3);
                return 1;
            case 13:
                loadSprite("/SPRITE1.pak", (byte) (28), (byte) (10), 0, 3);
                return 1;
            case 14:
                loadSprite("/SPRITE1.pak", (byte) (29), (byte) (6), 2, 3);
                return 1;
            case 15:
                loadSprite("/SPRITE1.pak", (byte) (30), (byte) (11), 2, 3);
                return 1;
            case 16:
                loadSprite("/SPRITE1.pak", (byte) (31), (byte) (7), 2, 3);
                return 1;
            case 17:
                loadSprite("/SPRITE1.pak", (byte) (32), (byte) (21), 2, 3);
                return 1;
            case 18:
                loadSprite("/SPRITE1.pak", (byte) (33), (byte) (9), 2, 3);
                return 1;
            case 19:
                loadSprite("/SPRITE1.pak", (byte) (34), (byte) (8), 2, 3);
                return 1;
            case 20:
                loadSprite("/SPRITE1.pak", (byte) (35), (byte) (10), 2, 3);
                return 1;
            case 21:
                loadSprite("/SPRITE1.pak", (byte) (13), (byte) (12), 0, 1);
                return 1;
            case 22:
                loadSprite("/SPRITE1.pak", (byte) (14), (byte) (13), 0, 1);
                return 1;
            case 23:
                loadSprite("/SPRITE1.pak", (byte) (15), (byte) (14), 0, 1);
                return 1;
            case 24:
                loadSprite("/SPRITE1.pak", (byte) (17), (byte) (22), 0, 1);
                return 1;
            case 25:
                loadSprite("/SPRITE1.pak", (byte) (16), (byte) (15), 0, 1);
                return 1;
            case 26:
                loadSprite("/SPRITE1.pak", (byte) (18), (byte) (16), 0, 1);
                return 1;
            case 27:
                loadSprite("/SPRITE1.pak", (byte) (19), (byte) (17), 0, 1);
                return 1;
            case 28:
                return 1;
            case 29:
                index = 0;
                while (index < 9) {
                    hitboxes[index].pack = anchorB;
                    hitboxes[index].play(0);
                    // Staggered start frames 0 to 3 keep the nine animations out of step.
                    hitboxes[index].jumpToFrame(index % 4);
                    index++;
                }
                hitboxes[9].pack = anchorB;
                hitboxes[9].play(3);
                hitboxes[9].facingRight = true;
                hitboxes[10].pack = anchorB;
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
                packStream.read(line);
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
        images[(byte) (0)] = null;
        images[(byte) (10)] = null;
        images[(byte) (11)] = null;
        currentImage = null;
        players[0].bytecode = null;
        players[0].stateTable = (short[][]) null;
        players[1].bytecode = null;
        players[1].stateTable = (short[][]) null;
        clearProfile(0);
        clearProfile(1);
        buttons[0].clear();
        buttons[1].clear();
        loadAssets2();
        freeLevelData();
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
                packStream.read(sprite1Data);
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
                packStream.read(skipBuffer, 0, 1024);
                offset -= 1024;
            }
            if (offset > 0) {
                packStream.read(skipBuffer, 0, offset);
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
     * Sets images to null; anything that indexes images afterwards throws until the array is
     * recreated.
     */
    public void unloadImages() {
        clearIndex = (byte) (0);
        while (clearIndex < 45) {
            images[clearIndex] = null;
            clearIndex = (byte) (clearIndex + 1);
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
                packStream.read(bgmData);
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
                packStream.read(sfxData);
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
     * Does nothing unless audio is on. arg1 is the loop count; it is applied only when loadAssets2
     * returns true.
     */
    public static void playBgm(int n, int arg1, int arg2) {
        if (audioOnSaved && n >= 0 && n < 5) {
            if (bgmPlayers == null || bgmPlayers[n] == null) {
                loadBgm(n);
            }
            try {
                boolean wasLoaded = loadAssets2();
                freeLevelData();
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
}
