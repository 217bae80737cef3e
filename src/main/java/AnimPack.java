/**
 * Holds one animation pack read from AssetPak's shared pack stream: six-byte sprite and part
 * records, five-byte frame records, and two offset tables that slice parts into sequences and
 * frames into animations. load reads the tables in file order and sets packId only after the last
 * table is read, so a failed load leaves packId unchanged. clear drops the tables and sets every
 * count and packId to -1.
 */
public final class AnimPack {
    public int packId = -1;
    public short spriteCount;
    public byte[] spriteData = null;
    public short partCount;
    public byte[] partData = null;
    public short seqCount;
    public short[] seqOffsets = null;
    public short frameCount;
    public byte[] frameData = null;
    public short animCount;
    public short[] animOffsets = null;

    public void clear() {
        packId = -1;
        spriteCount = -1;
        spriteData = null;
        partCount = -1;
        partData = null;
        seqCount = -1;
        seqOffsets = null;
        frameCount = -1;
        frameData = null;
        animCount = -1;
        animOffsets = null;
        // Asks the VM to reclaim the dropped tables now.
        System.gc();
    }

    public boolean load(String pack, int idx) {
        // For any other name the pack is opened here and closed after a full read; for this name
        // the stream is read from wherever it currently stands.
        if (pack != "/BASIC_ANIM.pak") {
            AssetPak.openPak(pack, idx);
        }
        try {
            // Counts are 16-bit little-endian and are masked with 0xFFFF below, so a count above
            // 32767 still sizes its table as unsigned.
            spriteCount = ((short) (AssetPak.packStream.read() | (AssetPak.packStream.read() << 8)));
            spriteData = new byte[(spriteCount & 0xFFFF) * 6];
            int remaining = (spriteCount & 0xFFFF) * 6;
            // A table that ends early fails the load.
            if (AssetPak.readFully(spriteData, 0, remaining) != ((spriteCount & 0xFFFF) * 6)) {
                return false;
            }
            partCount = ((short) (AssetPak.packStream.read() | (AssetPak.packStream.read() << 8)));
            partData = new byte[(partCount & 0xFFFF) * 6];
            remaining = (partCount & 0xFFFF) * 6;
            if (AssetPak.readFully(partData, 0, remaining) != ((partCount & 0xFFFF) * 6)) {
                return false;
            }
            seqCount = ((short) (AssetPak.packStream.read() | (AssetPak.packStream.read() << 8)));
            // Entry i is the first part of sequence i, built as a running sum of one-byte lengths,
            // so sequence i spans entries i to i+1; lengths 3 and 2 give 0, 3, 5.
            seqOffsets = new short[(seqCount & 0xFFFF) + 1];
            seqOffsets[0] = 0;
            for (int i = 1; i < (seqCount & 0xFFFF) + 1; i += 1) {
                seqOffsets[i] = ((short) ((seqOffsets[i - 1] & 0xFFFF) + (AssetPak.packStream.read() & 0xFF)));
            }
            frameCount = ((short) (AssetPak.packStream.read() | (AssetPak.packStream.read() << 8)));
            frameData = new byte[(frameCount & 0xFFFF) * 5];
            remaining = (frameCount & 0xFFFF) * 5;
            if (AssetPak.readFully(frameData, 0, remaining) != ((frameCount & 0xFFFF) * 5)) {
                return false;
            }
            animCount = ((short) ((AssetPak.packStream.read() & 0xFF) | ((AssetPak.packStream.read() & 0xFF) << 8)));
            // Built the same way as seqOffsets, but indexing frameData, so animation i owns frames
            // animOffsets[i] up to animOffsets[i+1].
            animOffsets = new short[(animCount & 0xFFFF) + 1];
            animOffsets[0] = 0;
            for (int i = 1; i < (animCount & 0xFFFF) + 1; i += 1) {
                animOffsets[i] = ((short) ((animOffsets[i - 1] & 0xFFFF) + (AssetPak.packStream.read() & 0xFF)));
            }
            if (pack != "/BASIC_ANIM.pak") {
                AssetPak.closePak();
            }
            packId = idx;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
