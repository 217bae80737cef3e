import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource files the game opens (FONT, BASIC_ANIM, INIT, TEXT, SPRITE1, SPRITE2,
 * TILESET1/2, ANIM1/2, PROFILE, SCRIPT, IGA, BGM and SFX .pak) into the folder given as the first
 * argument. Art is a blank placeholder (flat boxes), except the font sheet, whose glyphs are drawn
 * here so that text is legible. Every fighter is the same generic fighter. The texts come from
 * texts.txt beside this file. Run by Maven at generate-resources:
 * java src/generator/AssetGenerator.java target/classes src/generator/texts.txt
 */
public final class AssetGenerator {
    static File out;

    public static void main(String[] args) throws Exception {
        // All later writes go into this folder, so it is set before the first write; mkdirs leaves
        // an existing folder as it is.
        out = new File(args[0]);
        out.mkdirs();
        File texts = new File(args[1]);
        // Built once: the same glyph grid feeds the font pack, sheet 25 of SPRITE1 and the NEW
        // label, so the sheet and the frame regions stay in step.
        Glyphs glyphs = new Glyphs();
        write("FONT.pak", pak(fontTables()));
        write("BASIC_ANIM.pak", pak(fontPack(glyphs), uiPack(19), uiPack(20), uiPack(24)));
        write("INIT.pak", pak(sprite(96, 48, box(96, 48), 1, 0)));
        List<byte[]> sheets = new ArrayList<byte[]>();
        // The position in this list is the sheet number that packs name with 0x80 | sheet. Moving
        // or dropping a sheet means renumbering those references.
        for (int s = 0; s < 28; s++) {
            if (s == 25) {
                // Sheet 25 must stay the glyph grid, because fontPack points every glyph at it.
                sheets.add(sprite(glyphs.width, glyphs.height, glyphs.pixels, 2, 0));
            } else if (s == 0) {
                sheets.add(sprite(160, 64, box(160, 64), 1, s));
            } else if (s == 18) {
                sheets.add(sprite(16, 24, box(16, 24), 1, s));
            } else {
                int palettes = (s == 8 || s == 10) ? 4 : (s == 6 || s == 11 || s == 7 || s == 21 || s == 9) ? 3
                        : (s >= 12 && s <= 17 || s == 22) ? 2 : 1;
                sheets.add(sprite(16, 16, box(16, 16), palettes, s));
            }
        }
        write("SPRITE1.pak", pak(sheets.toArray(new byte[0][])));
        byte[][] fighterSheets = new byte[10][];
        for (int s = 0; s < 10; s++) {
            // Colour 2 * s with three palettes gives each fighter sheet its own start: sheet 1
            // uses colours 2, 3 and 4.
            fighterSheets[s] = sprite(32, 64, fill(32, 64), 3, 2 * s);
        }
        write("SPRITE2.pak", pak(fighterSheets));
        write("TILESET1.pak", pak(sprite(160, 173, fill(160, 173), 4, 100), sprite(160, 173, fill(160, 173), 3, 101)));
        write("TILESET2.pak", pak(sprite(160, 173, fill(160, 173), 3, 102), sprite(160, 173, fill(160, 173), 3, 103)));
        int[] packSheet = {33, 31, 30, 32, 29, 34, 28};
        write("ANIM1.pak", pak(fighterPack(packSheet[0]), fighterPack(packSheet[1]), fighterPack(packSheet[2])));
        write("ANIM2.pak", pak(fighterPack(packSheet[3]), fighterPack(packSheet[4]), fighterPack(packSheet[5]),
                fighterPack(packSheet[6])));
        byte[] profile = profile();
        // Identical entries, since every fighter is the same generic fighter.
        write("PROFILE.pak", pak(profile, profile, profile, profile, profile, profile, profile));
        byte[] script = script();
        write("SCRIPT.pak", pak(script, script, script, script, script));
        // ISO-8859-1 maps every byte to a character, so no byte in the file makes reading fail.
        write("TEXT.pak", textPak(Files.readAllLines(texts.toPath(), StandardCharsets.ISO_8859_1)));
        write("IGA.pak", pak(png(128, 96, box(128, 96), 2), png(128, 96, box(128, 96), 3),
                png(128, 96, box(128, 96), 1), png(24, 12, glyphs.label("NEW", 24, 12), 1),
                png(256, 136, glyphs.adSheet(), 0)));
        byte[] stub = {'M', 'M', 'M', 'D', 0, 0, 0, 0};
        write("BGM.pak", pak(stub, stub, stub, stub, stub));
        write("SFX.pak", pak(stub, stub, stub, stub, stub, stub, stub, stub, stub));
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /** u16 N, N u32 offsets from the end of the header, the data. The last offset ends the data. */
    static byte[] pak(byte[]... entries) {
        Bytes b = new Bytes();
        // The count is of offsets, one more than the entries. Two entries of 3 and 5 bytes write
        // 3, then 0, 3 and 8, which makes a 14-byte header.
        b.u16(entries.length + 1);
        int offset = 0;
        for (byte[] e : entries) {
            b.u32(offset);
            offset += e.length;
        }
        // This closing offset equals the total data length, so the size of the last entry is known
        // too.
        b.u32(offset);
        for (byte[] e : entries) {
            b.add(e);
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ images

    /** Bright colours for sprites (index below 100), dim ones for the stage tiles (100 and up). */
    static final int[][] COLOURS = {
        {255, 255, 255}, {255, 224, 0}, {0, 220, 255}, {255, 80, 80}, {255, 150, 0}, {255, 0, 255}, {0, 230, 0},
        {255, 160, 200}};
    static final int[][] DIM = {{60, 90, 140}, {90, 60, 120}, {40, 110, 80}, {120, 80, 50}};

    static byte[] box(int w, int h) {
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Index 1 on the border and 0 inside. The tRNS chunk of pngParts makes index 0
                // fully transparent, so a box is an outline.
                p[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        return p;
    }

    static byte[] fill(int w, int h) {
        byte[] p = new byte[w * h];
        // Every pixel is index 1, the opaque palette colour, which gives a solid block.
        java.util.Arrays.fill(p, (byte) 1);
        return p;
    }

    static byte[] chunk(String type, byte[] data) {
        Bytes b = new Bytes();
        // PNG chunk layout: the big-endian length of the data alone, the type, the data, then a
        // CRC-32 over type and data but not the length.
        b.u32be(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        b.add(t);
        b.add(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.u32be((int) crc.getValue());
        return b.toByteArray();
    }

    /** An 8-bit indexed PNG in three parts: signature and IHDR, PLTE, then tRNS, IDAT and IEND. */
    static byte[][] pngParts(int w, int h, byte[] pixels, int colour) {
        Bytes ihdr = new Bytes();
        ihdr.u32be(w);
        ihdr.u32be(h);
        // Bit depth 8 and colour type 3 (indexed), then default compression, filter and interlace.
        ihdr.add(new byte[] {8, 3, 0, 0, 0});
        Bytes image = new Bytes();
        image.add(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        image.add(chunk("IHDR", ihdr.toByteArray()));
        // Sprite colours (below 100) wrap around the 8 bright colours and tile colours around the
        // 4 dim ones: 101 picks DIM[1], 9 picks COLOURS[1].
        int[] c = colour >= 100 ? DIM[(colour - 100) % DIM.length] : COLOURS[colour % COLOURS.length];
        // Two entries: 0 is black and 1 carries the colour, so pixels may only be 0 or 1.
        byte[] plte = chunk("PLTE", new byte[] {0, 0, 0, (byte) c[0], (byte) c[1], (byte) c[2]});
        // Each scanline starts with filter type 0, hence w + 1 bytes per row: a 16x16 sheet gives
        // 272 raw bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        // Deflater wraps its output in zlib form, as IDAT requires.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        // A single deflate call must return the whole stream. The 64 spare bytes leave room for
        // the zlib header, the checksum and block overhead on data that does not shrink.
        byte[] buf = new byte[raw.length + 64];
        int n = deflater.deflate(buf);
        Bytes mask = new Bytes();
        // tRNS must sit after PLTE and before IDAT. That is why PLTE is kept apart and placed
        // between the image part and this one.
        mask.add(chunk("tRNS", new byte[] {0, (byte) 0xff}));
        mask.add(chunk("IDAT", java.util.Arrays.copyOf(buf, n)));
        mask.add(chunk("IEND", new byte[0]));
        return new byte[][] {image.toByteArray(), plte, mask.toByteArray()};
    }

    static byte[] png(int w, int h, byte[] pixels, int colour) {
        // Rejoined in PNG order: signature and IHDR, PLTE, then tRNS, IDAT and IEND.
        byte[][] p = pngParts(w, h, pixels, colour);
        Bytes b = new Bytes();
        b.add(p[0]);
        b.add(p[1]);
        b.add(p[2]);
        return b.toByteArray();
    }

    /** A loadSprite entry: sizes, image, mask, then one PLTE chunk per palette. */
    static byte[] sprite(int w, int h, byte[] pixels, int palettes, int colour) {
        byte[][] p = pngParts(w, h, pixels, colour);
        Bytes b = new Bytes();
        // Three u16 lengths: the image part, the mask part and one PLTE chunk. Every PLTE chunk
        // here is 18 bytes (4 length, 4 type, 6 data, 4 CRC), so one length serves all palettes.
        b.u16(p[0].length);
        b.u16(p[2].length);
        b.u16(p[1].length);
        b.add(p[0]);
        b.add(p[2]);
        // Palette i comes from colour + i. The image data is the same for each, so only the PLTE
        // chunk is kept.
        b.u16(palettes);
        for (int i = 0; i < palettes; i++) {
            b.add(pngParts(w, h, pixels, colour + i)[1]);
        }
        return b.toByteArray();
    }

    /** The printable characters 32..126 drawn one by one into a grid: sheet 25 of SPRITE1. */
    static final class Glyphs {
        static final int CELL_W = 10;
        static final int CELL_H = 12;
        /**
         * 16 columns by 6 rows of 10x12 cells makes 160x72 pixels: 96 cells for the 95 characters.
         */
        final int width = 16 * CELL_W;
        final int height = 6 * CELL_H;
        final byte[] pixels = new byte[width * height];
        final int[] advance = new int[95];
        final Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);

        Glyphs() {
            // Starts at 1 because cell 0 is the space, left blank. Glyph i sits in column i % 16
            // and row i / 16, so 'A' (i = 33) is at x 10, y 24.
            for (int i = 1; i < 95; i++) {
                BufferedImage img = draw(String.valueOf((char) (32 + i)), CELL_W, CELL_H);
                // The advance becomes the glyph's sprite width in fontPack. It is clamped to 2..10
                // so the sprite never reaches past its cell.
                advance[i] = Math.min(CELL_W, Math.max(2, metrics().charWidth((char) (32 + i))));
                copy(img, pixels, width, (i % 16) * CELL_W, (i / 16) * CELL_H);
            }
        }

        FontMetrics metrics() {
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).createGraphics();
            g.setFont(font);
            return g.getFontMetrics();
        }

        BufferedImage draw(String s, int w, int h) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = img.createGraphics();
            g.setFont(font);
            // A baseline 3 pixels above the bottom leaves room for descenders inside the cell.
            g.drawString(s, 0, h - 3);
            g.dispose();
            return img;
        }

        static void copy(BufferedImage img, byte[] target, int targetWidth, int x0, int y0) {
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    // TYPE_BYTE_BINARY holds only black and white, so any non-black pixel is ink
                    // and becomes index 1.
                    if ((img.getRGB(x, y) & 0xffffff) != 0) {
                        target[(y0 + y) * targetWidth + x0 + x] = 1;
                    }
                }
            }
        }

        byte[] label(String s, int w, int h) {
            // Inverted: a solid label with the letters cut out as transparent index 0.
            byte[] p = fill(w, h);
            BufferedImage img = draw(s, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((img.getRGB(x, y) & 0xffffff) != 0) {
                        p[y * w + x] = 0;
                    }
                }
            }
            return p;
        }

        /** The More-games sheet: characters 32..99 in 16x16 cells, then boxes for its icons. */
        byte[] adSheet() {
            int w = 256;
            byte[] p = new byte[w * 136];
            // Characters 33..99 in 16x16 cells fill rows 0..4 (y below 80), clear of the icon
            // boxes that start at y 97.
            for (int i = 1; i < 68; i++) {
                copy(draw(String.valueOf((char) (32 + i)), 16, 16), p, w, (i % 16) * 16, (i / 16) * 16);
            }
            // Each row is x, y, w, h. All fit the 256x136 sheet; the lowest ends at 97 + 33 = 130.
            int[][] icons = {{0, 97, 130, 33}, {131, 97, 16, 27}, {148, 97, 16, 27}, {188, 97, 16, 27},
                {205, 97, 16, 27}, {165, 97, 11, 7}, {176, 97, 10, 10}, {165, 108, 12, 10}};
            for (int[] r : icons) {
                byte[] b = box(r[2], r[3]);
                for (int y = 0; y < r[3]; y++) {
                    System.arraycopy(b, y * r[2], p, (r[1] + y) * w + r[0], r[2]);
                }
            }
            return p;
        }
    }

    // ------------------------------------------------------------------ animation packs

    /** sprites: b0,x,y,w,h,tag; parts: sprite,dx,dy; blocks: part counts; frames: block,duration,dx,dy. */
    static byte[] animPack(int[][] sprites, int[][] parts, int[] blocks, int[][] frames, int[] anims) {
        Bytes b = new Bytes();
        b.u16(sprites.length);
        for (int[] s : sprites) {
            for (int v : s) {
                // Every sprite field is one byte, so values must be 0..255; write keeps only the
                // low 8 bits.
                b.u8(v);
            }
        }
        b.u16(parts.length);
        for (int[] p : parts) {
            // Part offsets are u16, so negative offsets are stored in two's complement: -16
            // becomes 0xFFF0.
            b.u16(p[0]);
            b.u16(p[1]);
            b.u16(p[2]);
        }
        b.u16(blocks.length);
        for (int n : blocks) {
            b.u8(n);
        }
        b.u16(frames.length);
        for (int[] f : frames) {
            b.u16(f[0]);
            b.u8(f[1]);
            // dx and dy are single bytes, so -4 is stored as 0xFC.
            b.u8(f[2]);
            b.u8(f[3]);
        }
        b.u16(anims.length);
        for (int n : anims) {
            b.u8(n);
        }
        return b.toByteArray();
    }

    /** 20 animations of 8 frames, each frame a 10x10 box of a sheet that stays loaded. */
    static byte[] uiPack(int sheet) {
        int[][] frames = new int[160][];
        int[] anims = new int[20];
        for (int i = 0; i < frames.length; i++) {
            // Each of the 160 frames shows block 0 for 2, filling 20 animations of 8.
            frames[i] = new int[] {0, 2, 0, 0};
        }
        java.util.Arrays.fill(anims, 8);
        return animPack(new int[][] {{0x80 | sheet, 0, 0, 10, 10, 0}}, new int[][] {{0, -5, -10}}, new int[] {1},
                frames, anims);
    }

    /** Fonts 0..2: frame i of each font is glyph i (character 32 + i), a region of sheet 25. */
    static byte[] fontPack(Glyphs g) {
        int[][] sprites = new int[95][];
        int[][] parts = new int[95][];
        int[] blocks = new int[95];
        // The space has no sheet (b0 is 0) and is 4 pixels wide.
        sprites[0] = new int[] {0, 0, 0, 4, Glyphs.CELL_H, 0};
        for (int i = 1; i < 95; i++) {
            // Must match the cell of glyph i in Glyphs and the position 25 of the glyph sheet in
            // SPRITE1.
            sprites[i] = new int[] {0x80 | 25, (i % 16) * Glyphs.CELL_W, (i / 16) * Glyphs.CELL_H, g.advance[i],
                Glyphs.CELL_H, 0};
        }
        for (int i = 0; i < 95; i++) {
            parts[i] = new int[] {i, 0, 0};
            blocks[i] = 1;
        }
        int[][] frames = new int[3 * 95][];
        for (int i = 0; i < frames.length; i++) {
            // Frame i of each of the three fonts is block i % 95, so all three fonts share one
            // glyph set.
            frames[i] = new int[] {i % 95, 0, 0, 0};
        }
        return animPack(sprites, parts, blocks, frames, new int[] {95, 95, 95});
    }

    static byte[] fontTables() {
        Bytes b = new Bytes();
        for (int f = 0; f < 3; f++) {
            b.u16(95);
            b.u16(126);
            b.u16(1);
            b.u16(Glyphs.CELL_H + 1);
            b.u16(4);
            // Glyph i maps to character 32 + i, the same order as the fontPack frames.
            for (int c = 32; c < 127; c++) {
                b.u16(c);
            }
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ the generic fighter

    /**
     * Stand, strike, guard, lying, heavy, special, throw, taunt and air-kick frames over one 32x64
     * sheet; a hurt box and four attack boxes (light 0xF8F, heavy 0xF0F, special 0x808, throw 0x404).
     * Each strike animation starts with a box-less frame, so that a box hits once.
     */
    static byte[] fighterPack(int sheet) {
        // For b0 3 the x and y bytes hold an attack box's flags, low byte first: 0x8F and 0x0F
        // make 0xF8F, the light box.
        int[][] sprites = {{0x80 | sheet, 0, 0, 32, 64, 0}, {0x80 | sheet, 0, 0, 32, 8, 0}, {0x80 | sheet, 0, 0, 32, 16, 0},
            {0x80 | sheet, 0, 0, 8, 48, 0}, {0x02, 0, 0, 32, 64, 0}, {0x03, 0x8F, 0x0F, 64, 24, 0},
            {0x03, 0x0F, 0x0F, 72, 28, 0}, {0x03, 0x08, 0x08, 120, 24, 0}, {0x03, 0x04, 0x04, 48, 40, 0}};
        int[][] parts = {{0, -16, -64}, {4, -16, -64}, {0, -16, -64}, {1, 16, -56}, {4, -16, -64}, {5, 8, -56},
            {0, -16, -64}, {3, 16, -56}, {4, -16, -64}, {2, -32, -16}, {2, 0, -16},
            {0, -16, -64}, {1, 16, -48}, {4, -16, -64}, {6, 8, -60},
            {0, -16, -64}, {1, 16, -56}, {1, 48, -56}, {4, -16, -64}, {7, 8, -56},
            {0, -16, -64}, {1, 16, -40}, {4, -16, -64}, {8, 8, -60},
            {0, -16, -64}, {3, 12, -112}, {4, -16, -64},
            {0, -16, -64}, {1, 16, -24}, {4, -16, -64}, {5, 8, -32}};
        int[][] frames = {{0, 0, 0, 0}, {0, 6, 0, 0}, {1, 6, 0, 0}, {0, 0, 0, 0}, {2, 0, 0, 0}, {0, 0, -4, 0},
            {3, 0, 0, 0}, {0, 6, 0, 0}, {4, 6, 0, 0}, {0, 0, 0, 0}, {0, 2, 0, 0}, {5, 6, 0, 0}, {0, 0, 0, 0},
            {0, 2, 0, 0}, {6, 6, 0, 0}, {0, 0, 0, 0}, {7, 0, 0, 0}, {0, 1, 0, 0}, {8, 0, 0, 0}};
        // The block counts add up to the 31 parts, which they take in order. The animation counts
        // add up to the 19 frames.
        return animPack(sprites, parts, new int[] {2, 4, 3, 2, 4, 5, 4, 3, 4}, frames,
                new int[] {1, 3, 1, 1, 1, 3, 3, 3, 1, 2});
    }

    /** 4 ability flags, 4 move costs, 4x2 move table, 13 AI probabilities. */
    static byte[] profile() {
        Bytes b = new Bytes();
        // 8 bytes here, 8 for the move table and 13 for the AI make 29 bytes per profile.
        b.add(new byte[] {0, 0, 0, 0, 10, 15, 20, 15});
        for (int i = 0; i < 4; i++) {
            b.add(new byte[] {-4, -6});
        }
        b.add(new byte[] {0, 0, 60, 10, 90, 0, 0, 40, 70, 30, 10, 30, 0});
        return b.toByteArray();
    }

    static final int IDLE = 1;
    static final int JAB = 2;
    static final int LESSON = 3;
    static final int HIT = 4;
    static final int DOWN = 5;
    static final int JUMP = 6;
    static final int GUARD = 7;
    static final int HEAVY = 8;
    static final int CHARGE = 9;
    static final int SPECIAL = 10;
    static final int THROW = 11;
    static final int PROMPT = 12;
    static final int TAUNT = 16;
    static final int SIDESTEP = 17;
    static final int JUMP_ATTACK = 18;
    static final int JUMP_DASH = 19;
    static final int LESSON_ATTACK = 20;
    static final int START = 21;
    static final int NONE = 0x7FFF;

    /**
     * An opcode byte, then each argument as u16, so -1 is written as 0xFFFF.
     */
    static byte[] op(int code, int... args) {
        Bytes b = new Bytes();
        b.u8(code);
        for (int a : args) {
            b.u16(a);
        }
        return b.toByteArray();
    }

    static byte[] when(int bit, byte[]... body) {
        return when(new int[] {bit}, body);
    }

    /** Runs its body when all the condition bits hold. */
    static byte[] when(int[] bits, byte[]... body) {
        Bytes inner = new Bytes();
        for (byte[] x : body) {
            inner.add(x);
        }
        byte[] mask = new byte[12];
        for (int bit : bits) {
            // 96 condition bits in 12 bytes, with bit n in byte n >> 3 at position n & 7: bit 37
            // sets 0x20 in byte 4. Bits must be below 96.
            mask[bit >> 3] |= 1 << (bit & 7);
        }
        Bytes b = new Bytes();
        b.u8(0);
        b.add(mask);
        b.u16(inner.size());
        b.add(inner.toByteArray());
        return b.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        Bytes b = new Bytes();
        for (byte[] p : parts) {
            b.add(p);
        }
        return b.toByteArray();
    }

    static byte[] go(int state) {
        // Sets the state, then ends the block, so nothing after a taken go runs.
        return cat(op(3, state), op(1));
    }

    /**
     * The generic fighter's states. IDLE stands and walks and starts every move: JAB (5 or fire),
     * HEAVY (a dash lunge), CHARGE and SPECIAL (hold 0, release), THROW (forward and 5), GUARD,
     * JUMP with its JUMP_ATTACK and JUMP_DASH, TAUNT and SIDESTEP. A throw that lands opens the
     * four-key PROMPT states, with HEAVY as the finisher. LESSON is the state the lessons put the
     * dummy in: unlocked it shows the duel prompt, locked it walks in and attacks (LESSON_ATTACK).
     * Every fight starts in START, which moves like IDLE and turns to IDLE once the fighters stand
     * apart as a fight places them; an unlocked fighter still close when its timer runs out is in
     * an advanced lesson (fighters placed close, no basic lesson: bit 4 with knockback 1) and turns
     * to LESSON.
     * Opcodes: 1 end, 2 set state var, 3 go to state, 4 push, 6 animation, 9 flags (1 hittable, 16
     * attacking, 64 facing, 512 counter window), 10 timer, 32/33 duel prompt on/off, 35 charge, 37
     * prompt key, 38 prompt text, 46 combo bonus, 51 knockback, 52 charge level, 53 prompt result;
     * 0 runs its body when its condition bits hold (1 timer over, 2 timer running, 6/7 AI-driven
     * or not, 8 hit landed, 10 far apart, 16 lost by KO, 18/19 prompt key right/wrong, 21 on the
     * ground, 23 training counter, 25 sidestep, 29 up, 33 near down, 35 back, 37 forward, 39 dash,
     * 41 block, 43 taunt, 45 rush, 50 range held, 52 charged; 4 knockback set outside the basic
     * lessons).
     */
    static byte[] script() {
        byte[] end = op(1);
        // State vars 1..20; 19 and 20 are the light and heavy attacks that the first lessons ask for.
        int[] vars = {IDLE, HIT, HIT, HIT, DOWN, HIT, GUARD, GUARD, GUARD, NONE, NONE, HIT, NONE, HIT, NONE, HIT, NONE, NONE,
            JAB, HEAVY};
        Bytes init = new Bytes();
        for (int i = 0; i < vars.length; i++) {
            // State vars are numbered from 1: entry i sets var i + 1.
            init.add(op(2, i + 1, vars[i]));
        }
        init.add(op(6, 0));
        byte[] stand = cat(op(6, 0), op(9, 65));
        byte[][] prompt = new byte[4][];
        for (int k = 0; k < 4; k++) {
            // Each prompt state waits for key k. A right key moves on (the fourth goes to HEAVY);
            // a wrong key or the timer returns to IDLE. Every way out first sets the key to -1.
            prompt[k] = cat(op(37, k), when(18, op(37, -1), go(k < 3 ? PROMPT + k + 1 : HEAVY)),
                    when(19, op(37, -1), go(IDLE)), when(1, op(37, -1), go(IDLE)));
        }
        // Keys two to four set no timer, so the 60 set on entering PROMPT is not renewed.
        byte[] keyState = cat(op(9, 65), op(53, 0));
        // Checks run in order and the first go ends the block. Forward with 45 must therefore come
        // before 45 alone, or the throw could never start. Walking comes last and does not end the
        // block.
        byte[] moves = cat(when(23, go(JAB)), when(41, go(GUARD)), when(29, go(JUMP)), when(new int[] {37, 45}, go(THROW)),
                when(45, go(JAB)), when(33, go(JAB)), when(39, go(HEAVY)), when(50, go(CHARGE)), when(43, go(TAUNT)),
                when(25, go(SIDESTEP)), when(37, op(4, 4, 0)), when(35, op(4, -4, 0)));
        // The position in this array is the state number: 0 sets up, 1 is IDLE and 21 is START,
        // matching the constants. Order inside a block matters too. CHARGE tests timer-and-charged
        // before the plain timer. START tests far apart first. LESSON's bare when(6, end) keeps a
        // bit-6 fighter from the last check. Flags 65 are facing and hittable and 17 are attacking
        // and hittable; SIDESTEP's 64 alone leaves it unhittable. Holding block resets GUARD's
        // timer to 2, so it lasts while held.
        byte[][][] states = {
            {init.toByteArray(), go(START)},
            {cat(stand, when(7, op(9, 512)), op(46), op(51, 0)), moves},
            {cat(op(6, 1), op(9, 17), op(10, 12), op(4, 8, 0)), when(1, go(IDLE))},
            {cat(stand, op(51, 0), op(10, 20), when(7, op(32))),
                cat(when(new int[] {6, 10}, op(4, 4, 0), end), when(new int[] {6, 1}, go(LESSON_ATTACK)), when(6, end),
                    when(1, op(33), go(IDLE)))},
            {cat(op(6, 3), op(9, 65), op(10, 10)), when(1, go(IDLE))},
            {cat(op(6, 4), op(10, 20)), cat(when(16, end), when(1, go(IDLE)))},
            {cat(stand, op(4, 0, 15)), cat(when(45, go(JUMP_ATTACK)), when(39, go(JUMP_DASH)), when(21, go(IDLE)))},
            {cat(op(6, 2), op(9, 65), op(10, 8)), cat(when(41, op(10, 2)), when(1, go(IDLE)))},
            {cat(op(6, 5), op(9, 17), op(10, 14), op(4, 14, 0)), when(1, go(IDLE))},
            {cat(op(6, 2), op(9, 65), op(52, -1), op(35), op(10, 2)),
                cat(when(50, op(35), op(10, 2)), when(new int[] {1, 52}, go(SPECIAL)), when(1, go(IDLE)))},
            {cat(op(6, 6), op(9, 17), op(10, 14), op(52, -1)), when(1, go(IDLE))},
            {cat(op(6, 7), op(9, 17), op(10, 12)), cat(when(8, go(PROMPT)), when(1, go(IDLE)))},
            {cat(stand, op(38), op(10, 60), op(53, 0)), prompt[0]},
            {keyState, prompt[1]},
            {keyState, prompt[2]},
            {keyState, prompt[3]},
            {cat(op(6, 8), op(9, 65), op(10, 16)), when(1, go(IDLE))},
            {cat(op(6, 2), op(9, 64), op(10, 10)), cat(when(45, go(JAB)), when(2, op(4, 6, 0)), when(1, go(IDLE)))},
            {cat(op(6, 9), op(9, 17)), when(21, go(IDLE))},
            {cat(op(6, 5), op(9, 17), op(4, 12, 4)), when(21, go(IDLE))},
            {cat(op(6, 1), op(9, 17), op(10, 12), op(4, 8, 0)), when(1, go(LESSON))},
            {cat(stand, op(51, 1), op(10, 64)),
                cat(when(10, go(IDLE)), when(new int[] {1, 4, 7}, go(LESSON)), when(1, go(IDLE)), moves)}};
        Bytes table = new Bytes();
        Bytes code = new Bytes();
        for (byte[][] s : states) {
            // Each state takes 8 bytes: code offset, the length of each block, and a zero. 22
            // states put 2 + 176 bytes before the code.
            table.u16(code.size());
            table.u16(s[0].length);
            table.u16(s[1].length);
            table.u16(0);
            code.add(s[0]);
            code.add(s[1]);
        }
        Bytes b = new Bytes();
        b.u16(states.length);
        b.add(table.toByteArray());
        b.add(code.toByteArray());
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ texts

    /**
     * texts.txt: the lines of entry 0 as "index text" (one space after the index), then a line
     * "[about]" and the lines of entry 1 (the About pages; an empty line ends a page).
     */
    static byte[] textPak(List<String> lines) {
        List<String> main = new ArrayList<String>();
        List<String> about = new ArrayList<String>();
        boolean inAbout = false;
        for (String l : lines) {
            // Checked before inAbout, so a second "[about]" line is dropped rather than kept as
            // text.
            if (l.equals("[about]")) {
                inAbout = true;
            } else if (inAbout) {
                about.add(l);
            } else if (!l.isEmpty()) {
                // A numbered line needs a space: without one, substring(0, -1) throws. An index
                // that is not a number throws NumberFormatException.
                int sp = l.indexOf(' ');
                // Indices must run 0, 1, 2 with no gap or repeat; blank lines between them are
                // skipped.
                if (Integer.parseInt(l.substring(0, sp)) != main.size()) {
                    throw new IllegalArgumentException("texts.txt: line " + main.size() + " expected: " + l);
                }
                main.add(l.substring(sp + 1));
            }
        }
        return pak(textEntry(main), textEntry(about));
    }

    static byte[] textEntry(List<String> lines) {
        Bytes b = new Bytes();
        b.u16(lines.size());
        for (String l : lines) {
            // Character counts equal byte counts because ISO-8859-1 writes one byte per character;
            // characters outside it become '?'.
            b.u16(l.length());
        }
        for (String l : lines) {
            b.add(l.getBytes(StandardCharsets.ISO_8859_1));
        }
        return b.toByteArray();
    }

    /** Little-endian byte builder. */
    static final class Bytes extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            // write(int) keeps the low 8 bits, so u16 of a negative value gives its two's
            // complement.
            write(v);
            write(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void u32be(int v) {
            // Big-endian, used only for PNG fields.
            write(v >> 24);
            write(v >> 16);
            write(v >> 8);
            write(v);
        }

        void add(byte[] b) {
            write(b, 0, b.length);
        }
    }
}
