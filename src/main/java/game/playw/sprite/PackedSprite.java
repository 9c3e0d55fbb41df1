/*
 * Loads a packed sprite sheet from a byte array and draws its animations with MIDP Graphics. Image
 * frames come in two kinds. Some are run-length encoded pixels expanded through 4-4-4-4 ARGB
 * palettes, built either all at construction or on demand into a static ring cache of images.
 * Others are rectangles clipped out of a PNG atlas. Composite frames list parts, each an image
 * frame at an x/y offset. Sequences list steps of composite frame plus duration, and frameIndexAt
 * maps elapsed time to a step, leaving ended and lastIndex for paintFrameAt to read straight
 * after.
 */
package game.playw.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.DragonGuardian.Game;

public final class PackedSprite {
    /**
     * Number of ring positions in the shared image cache; initCache sizes imageCache[0] and
     * cacheKeys[0] with it, so at most this many built images stay alive at once.
     */
    private static final int MAX_CACHE_ENTRIES = 220;
    private static final int MAX_CACHE_SLOTS = 2;

    /**
     * One Vector of Frame entries per composite frame, filled by readGroups and indexed by the
     * composite frame index that getEntries reads from indexData.
     */
    private Vector frameGroups = new Vector();
    /**
     * First cache key reserved for this sprite; keys run from baseIndex to baseIndex +
     * paletteVariants * frameCount - 1 so sprites sharing slot 0 never collide.
     */
    private int baseIndex;
    /**
     * Stays -1 unless the three-argument constructor registers the sprite, and drawFrame only
     * touches the ring cache when it is 0 or more.
     */
    private int cacheSlot = -1;

    // Shared ring-buffer cache of built frame images, indexed by cache slot.
    private static Image[][] imageCache = new Image[MAX_CACHE_SLOTS][];
    /**
     * Reverse map from ring position to cache key, used on eviction to reset the evicted key's
     * lookup entry to -1.
     */
    private static short[][] cacheKeys = new short[MAX_CACHE_SLOTS][];
    /**
     * Maps a cache key to its ring position, or -1 when no image is built for it; sized by
     * initCache from cacheUsed.
     */
    private static short[][] cacheLookup = new short[MAX_CACHE_SLOTS][];
    /**
     * Running total of keys reserved by registered sprites; each registration adds paletteVariants
     * * frameCount.
     */
    private static short[] cacheUsed = new short[MAX_CACHE_SLOTS];
    /**
     * Next ring position to fill; advances modulo the ring length, so the oldest entry is evicted
     * first.
     */
    private static short[] cacheNext = new short[MAX_CACHE_SLOTS];

    private boolean prerendered = false;
    private int[] frameCache;
    private int[] palette;
    private int[] runOffsets;
    private byte[] runData;
    /**
     * Number of bits to shift a run byte right to get its length minus one, equal to 8 - bitDepth.
     */
    private byte runShift;
    /**
     * Mask for the color index in the low bits of a run byte, equal to 255 >>> bitDepth.
     */
    private int runMask;
    private int paletteSize;
    private int bitDepth;
    /**
     * Each palette color is stored this many times in a row, 2 to the power bitDepth, so one
     * arraycopy can write a whole run of that color.
     */
    private int repeatFactor;
    private byte[] rawColors = null;
    private byte paletteVariants;
    private byte variant = 0;

    private int frameCount;
    private short[] anchors;
    private byte[] frameSizes;
    /**
     * Start of each composite frame's parts in partData, counted in values; each part takes three
     * values (image frame, x, y), with a sentinel at the end.
     */
    private short[] partOffsets;
    private byte[] partData;
    /**
     * Start of each sequence's steps in indexData; each step is three bytes, byte 0 the composite
     * frame and byte 1 its duration in ticks.
     */
    private short[] frameStarts;
    public byte[] indexData;
    private int[] sequenceLengths;
    private short sequenceCount;

    /**
     * Set by frameIndexAt when a non-looping sequence has run past its total length.
     */
    private boolean ended;
    private int lastIndex;

    private byte renderMode;
    private boolean wideCoords;
    private Image[] prebuiltImages;
    private Image atlasImage;

    /**
     * Reads a count byte and that many Frame entries, tagging each with the given type and keeping
     * only those with positive width and height. On a read error it prints the trace and returns
     * what it has read so far.
     */
    private static Vector readEntries(DataInputStream in, Vector vector, int type) {
        try {
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                Frame entry = new Frame();
                entry.type = (byte) type;
                entry.read(in);
                if (entry.width > 0 && entry.height > 0) {
                    vector.addElement(entry);
                }
            }
            return vector;
        } catch (Exception e) {
            e.printStackTrace();
            return vector;
        }
    }

    /**
     * The group block is optional: an exhausted stream leaves frameGroups empty. Otherwise each
     * group holds the type-1 entries followed by the type-0 entries in one Vector.
     */
    private void readGroups(DataInputStream in) {
        try {
            if (in.available() == 0) {
                return;
            }
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Vector entries = readEntries(in, new Vector(), 1);
                entries = readEntries(in, entries, 0);
                frameGroups.addElement(entries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after every registered sprite has been constructed, because the lookup table length
     * is taken from the keys they reserved in cacheUsed[0].
     */
    public static void initCache(int cacheSize) {
        cacheLookup[0] = new short[cacheUsed[0]];
        for (int i = 0; i < cacheLookup[0].length; i++) {
            cacheLookup[0][i] = -1;
        }
        imageCache[0] = new Image[MAX_CACHE_ENTRIES];
        cacheKeys[0] = new short[MAX_CACHE_ENTRIES];
    }

    /**
     * Empties every ring position and lookup entry and rewinds the ring. It also zeroes the
     * reserved key count, so sprites constructed afterwards start reserving keys from 0 again.
     */
    public static void clearCache(int id) {
        cacheNext[0] = 0;
        if (cacheLookup[0] != null) {
            for (int i = 0; i < cacheLookup[0].length; i++) {
                cacheLookup[0][i] = -1;
            }
        }
        if (imageCache[0] != null) {
            for (int i = 0; i < imageCache[0].length; i++) {
                imageCache[0][i] = null;
            }
        }
        cacheUsed[0] = 0;
        System.gc();
    }

    // Decodes the run-length encoded pixels of one frame with the given palette variant.
    private Image buildImage(int frameIndex, int var) {
        // Width and height come from frameSizes, which stores two values per image frame.
        int width = getImageWidth(frameIndex);
        int height = getImageHeight(frameIndex);
        // A 1x1 frame is treated as blank and gives null; drawFrame also skips frames of that size
        // in palette mode.
        if (width == 1 && height == 1) {
            return null;
        }
        int[] pixels = new int[width * height];
        int pixelIndex = 0;
        // The runs for frame i lie in runData from runOffsets[i] up to runOffsets[i + 1], which
        // for the last frame is the sentinel dataLength.
        for (int i = runOffsets[frameIndex]; i < runOffsets[frameIndex + 1]; i++) {
            int colorIndex = runData[i] & runMask;
            // Example with bitDepth 3 (runMask 31, runShift 5): the byte 0xA3 (163) gives color
            // 163 & 31 = 3 and length (163 >>> 5) + 1 = 6.
            int length = ((runData[i] & 0xFF) >>> runShift) + 1;
            // Copies length repeated copies of the color starting at that color's block in the
            // chosen variant; with repeatFactor 8 and color 3 the block starts at var * 8 *
            // paletteSize + 24.
            System.arraycopy(palette, var * repeatFactor * paletteSize + colorIndex * repeatFactor, pixels, pixelIndex, length);
            pixelIndex += length;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Builds a sprite whose frames are decoded on demand. It reserves a block of cache keys in
     * slot 0 sized by its frame count and palette variants, which are only known once the
     * delegated constructor has parsed the data.
     */
    public PackedSprite(byte[] data, int startOffset, boolean overlay) {
        this(data, 0, null, false, false, false);
        int slot = 0;
        baseIndex = cacheUsed[slot];
        cacheUsed[slot] += paletteVariants * this.frameCount;
        cacheSlot = slot;
    }

    /**
     * Builds a sprite whose frames are all decoded at construction into prebuiltImages, so drawing
     * never uses the shared cache.
     */
    public PackedSprite(byte[] data, int offset, int[] paletteMap, boolean keepPalette, int outlineColor, boolean savePalette) {
        this(data, offset, paletteMap, keepPalette, false, true);
    }

    /**
     * Parses the palette-based format in order: header, frame sizes, palettes, run offsets and
     * data, composite frame parts, sequences, optional groups. Any exception is printed and leaves
     * the sprite partly filled.
     */
    private PackedSprite(byte[] data, int offset, int[] paletteMap, boolean keepPalette, boolean overlay, boolean prerender) {
        prerendered = prerender;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            renderMode = 0;
            int headerVersion = in.readByte();
            // Only header version 1 carries the wide-coordinates flag; otherwise all values in
            // frameSizes and partData are single bytes.
            if (headerVersion == 1) {
                wideCoords = in.readByte() == 1;
            }
            frameCount = in.readShort();
            if (wideCoords) {
                // Wide mode stores each of the two size values as two bytes, because
                // readFrameBytes doubles the offset.
                frameSizes = new byte[frameCount << 2];
            } else {
                frameSizes = new byte[frameCount << 1];
            }
            for (int i = 0; i < frameCount; i++) {
                int idx = i << 1;
                readFrameBytes(in, frameSizes, idx);
                readFrameBytes(in, frameSizes, idx + 1);
            }

            int paletteCount = in.readByte();
            paletteSize = in.readByte() & 255;
            bitDepth = in.readByte() & 255;
            // repeatFactor is 2 to the power bitDepth: bitDepth 3 gives 2 << 2 = 8, and bitDepth 0
            // gives 1.
            repeatFactor = bitDepth == 0 ? 1 : 2 << bitDepth - 1;

            // Without a map, every stored palette becomes a variant in its stored order; a map
            // picks which stored palettes become variants and in what order.
            if (paletteMap == null) {
                paletteMap = new int[paletteCount];
                for (int i = 0; i < paletteCount; i++) {
                    paletteMap[i] = i;
                }
            }
            paletteVariants = (byte) paletteMap.length;
            palette = new int[paletteVariants * paletteSize * repeatFactor];
            prebuiltImages = new Image[(frameCount + 1) * paletteVariants];
            // Each stored color takes two bytes, so all palettes take paletteSize * paletteCount *
            // 2 bytes.
            byte[] rawData = new byte[(paletteSize * paletteCount) << 1];
            in.read(rawData);

            if (paletteMap != null) {
                for (int v = 0; v < paletteMap.length; v++) {
                    // Byte offset of the stored palette chosen for variant v.
                    int offset2 = (paletteMap[v] * paletteSize) << 1;
                    for (int i = 0; i < paletteSize; i++) {
                        // Expands a 4-4-4-4 ARGB color to 8 bits per channel.
                        int color = 0;
                        // The high nibble is already shifted left by 4, so 0xF0 * 17 = 0xFF0 and
                        // shifting by 20 puts 0xFF in the top byte; the other three lines place
                        // their nibbles the same way.
                        color |= ((rawData[offset2] & 0xf0)) * 17 << 20;
                        color |= ((rawData[offset2] & 0xf)) * 17 << 16;
                        color |= ((rawData[offset2 + 1] & 0xf0)) * 17 << 4;
                        color |= ((rawData[offset2 + 1] & 0xf)) * 17;
                        for (int r = 0; r < repeatFactor; r++) {
                            palette[repeatFactor * paletteSize * v + i * repeatFactor + r] = color;
                        }
                        offset2 += 2;
                    }
                }
            }
            if (keepPalette) {
                rawColors = new byte[(paletteCount * (paletteSize << 1))];
                System.arraycopy(rawData, 0, rawColors, 0, paletteCount * (paletteSize << 1));
            }

            // Two ints per frame and variant, all set to -1 by resetFrameCache.
            frameCache = new int[frameCount * paletteVariants << 1];
            resetFrameCache();

            int dataLength = in.readInt();
            runOffsets = new int[frameCount + 1];
            for (int i = 0; i < frameCount; i++) {
                runOffsets[i] = in.readInt();
            }
            // The sentinel lets buildImage read every frame's run range as runOffsets[i] to
            // runOffsets[i + 1].
            runOffsets[frameCount] = dataLength;

            runData = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                runData[i] = in.readByte();
            }
            runShift = (byte) (8 - bitDepth);
            runMask = 255 >>> bitDepth;

            int partCount = in.readShort();
            partOffsets = new short[partCount + 1];
            partOffsets[0] = 0;
            for (int i = 0; i < partCount; i++) {
                // Stored values are cumulative part counts; multiplying by 3 turns them into value
                // positions in partData.
                partOffsets[i + 1] = (short) (in.readShort() * 3);
            }
            if (wideCoords) {
                partData = new byte[partOffsets[partCount] << 1];
                // In wide mode each part is six bytes, and readFrameBytes writes the three values
                // at doubled byte positions.
                for (int i = 0; i < partData.length / 6; i++) {
                    int idx = i * 3;
                    readFrameBytes(in, partData, idx);
                    readFrameBytes(in, partData, idx + 1);
                    readFrameBytes(in, partData, idx + 2);
                }
            } else {
                partData = new byte[partOffsets[partCount]];
                for (int i = 0; i < partData.length / 3; i++) {
                    int idx = i * 3;
                    readFrameBytes(in, partData, idx);
                    readFrameBytes(in, partData, idx + 1);
                    readFrameBytes(in, partData, idx + 2);
                }
            }

            sequenceCount = in.readShort();
            frameStarts = new short[sequenceCount + 1];
            frameStarts[0] = 0;
            for (int i = 0; i < sequenceCount; i++) {
                // Stored values are cumulative step counts; times 3 they become byte positions in
                // indexData.
                frameStarts[i + 1] = (short) (in.readShort() * 3);
            }
            indexData = new byte[frameStarts[sequenceCount]];
            in.read(indexData);
            readGroups(in);

            sequenceLengths = new int[frameStarts.length - 1];
            for (int i = 0; i < sequenceLengths.length; i++) {
                sequenceLengths[i] = 0;
                // Total ticks of each sequence, summed from byte 1 of every step, used by
                // frameIndexAt and isFinished. Example: durations 5, 5, 5 give 15.
                int frameCount = (frameStarts[i + 1] - frameStarts[i]) / 3;
                for (int j = 0; j < frameCount; j++) {
                    sequenceLengths[i] += indexData[frameStarts[i] + j * 3 + 1] & 255;
                }
            }

            // Builds every frame for every variant into prebuiltImages at index i + v *
            // frameCount, then drops the run data and palette since drawing no longer decodes.
            if (prerendered) {
                for (int v = 0; v < paletteVariants; v++) {
                    for (int i = 0; i < frameCount; i++) {
                        prebuiltImages[i + v * frameCount] = this.buildImage(i, v);
                    }
                }
                runData = null;
                frameCache = null;
                runOffsets = null;
                palette = null;
            }
            frameCache = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetFrameCache() {
        int size = frameCache.length;
        for (int i = 0; i < size; i++) {
            frameCache[i] = -1;
        }
    }

    /**
     * Values at or above the number of variants are ignored and keep the current variant.
     */
    public final void setPalette(int var) {
        if (var >= paletteVariants) {
            return;
        }
        variant = (byte) var;
    }

    public final int getPalette() {
        return variant;
    }

    /**
     * Parses the atlas format: frame sizes plus per-frame anchors giving where each image frame
     * sits in one PNG, followed by the same part, sequence and group blocks as the palette format.
     */
    public PackedSprite(byte[] data) {
        renderMode = 2;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            int headerVersion = in.readByte();
            if (headerVersion == 1) {
                wideCoords = in.readByte() == 1;
            }
            // Header version 2 names the atlas: a length byte, that many name bytes, and ".png" is
            // appended before loading it through ImageBank.
            if (headerVersion == 2) {
                int nameLen = in.readByte();
                byte[] nameBuf = new byte[nameLen];
                in.read(nameBuf);
                String name = new String(nameBuf);
                z.playw.engine.resource.ImageBank.getInstance();
                atlasImage = z.playw.engine.resource.ImageBank.loadImage(name + ".png");
            }
            frameCount = in.readShort();
            // Two shorts per image frame: the x and y of that frame's rectangle within the atlas
            // image.
            anchors = new short[frameCount << 1];
            if (wideCoords) {
                frameSizes = new byte[frameCount << 3];
            } else {
                frameSizes = new byte[frameCount << 1];
            }
            for (int i = 0; i < frameCount; i++) {
                int idx = i << 1;
                anchors[idx] = in.readShort();
                anchors[idx + 1] = in.readShort();
                readFrameBytes(in, frameSizes, idx);
                readFrameBytes(in, frameSizes, idx + 1);
            }

            int partCount = in.readShort();
            partOffsets = new short[partCount + 1];
            partOffsets[0] = 0;
            for (int i = 0; i < partCount; i++) {
                partOffsets[i + 1] = (short) (in.readShort() * 3);
            }
            if (wideCoords) {
                partData = new byte[partOffsets[partCount] << 1];
            } else {
                partData = new byte[partOffsets[partCount]];
            }
            // Unlike the palette format, part data is read as one raw block, already in the one-
            // or two-byte layout readSigned and readUnsigned expect.
            in.read(partData);

            sequenceCount = in.readShort();
            frameStarts = new short[sequenceCount + 1];
            frameStarts[0] = 0;
            for (int i = 0; i < sequenceCount; i++) {
                frameStarts[i + 1] = (short) (in.readShort() * 3);
            }
            indexData = new byte[frameStarts[sequenceCount]];
            in.read(indexData);
            readGroups(in);

            sequenceLengths = new int[frameStarts.length - 1];
            for (int i = 0; i < sequenceLengths.length; i++) {
                sequenceLengths[i] = 0;
                int frameCount = (frameStarts[i + 1] - frameStarts[i]) / 3;
                for (int j = 0; j < frameCount; j++) {
                    sequenceLengths[i] += indexData[frameStarts[i] + j * 3 + 1] & 255;
                }
            }

            // Atlas sprites have only one palette variant, so setPalette ignores any nonzero
            // value.
            paletteVariants = 1;
            variant = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one value at offset, or as two big-endian bytes at offset * 2 in wide mode. It
     * returns the number of bytes read, or 0 after printing a read error.
     */
    private int readFrameBytes(DataInputStream in, byte[] buf, int offset) {
        try {
            if (wideCoords) {
                int idx = offset << 1;
                buf[idx] = in.readByte();
                buf[idx + 1] = in.readByte();
                return 2;
            }
            buf[offset] = in.readByte();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private int getImageWidth(int frameIndex) {
        return readUnsigned(frameSizes, frameIndex << 1);
    }

    private int getImageHeight(int frameIndex) {
        return readUnsigned(frameSizes, (frameIndex << 1) + 1);
    }

    /**
     * Returns the horizontal extent of a composite frame's parts. Example: parts at x = -5 with
     * width 10 and at x = 3 with width 4 give minX -5 and maxX max(5, 7) = 7, so 12.
     */
    public final int getWidth(int frameIndex) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int i = partOffsets[frameIndex]; i < partOffsets[frameIndex + 1]; i += 3) {
            int x = readSigned(partData, i + 1);
            int w = getImageWidth(readUnsigned(partData, i));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x + w);
        }
        return maxX - minX;
    }

    /**
     * In wide mode the high byte keeps its sign and the low byte is masked. Example: 0xFF, 0x10
     * gives -256 | 16 = -240.
     */
    private int readSigned(byte[] buf, int offset) {
        if (wideCoords) {
            int idx = offset << 1;
            return buf[idx] << 8 | buf[idx + 1] & 255;
        }
        return buf[offset];
    }

    /**
     * Same layout as readSigned but masked to 16 or 8 bits, so the range is 0 to 65535 in wide
     * mode and 0 to 255 otherwise.
     */
    private int readUnsigned(byte[] buf, int offset) {
        if (wideCoords) {
            int idx = offset << 1;
            return 65535 & (buf[idx] << 8 | buf[idx + 1] & 255);
        }
        return 255 & buf[offset];
    }

    public final int getHeight(int frameIndex) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = partOffsets[frameIndex]; i < partOffsets[frameIndex + 1]; i += 3) {
            int y = readSigned(partData, i + 2);
            int h = getImageHeight(readUnsigned(partData, i));
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y + h);
        }
        return maxY - minY;
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, byte flip) {
        // Walks the composite frame's parts in stored order, so later parts are drawn over earlier
        // ones.
        for (int i = partOffsets[frameIndex]; i < partOffsets[frameIndex + 1]; i += 3) {
            int partFrame = readUnsigned(partData, i);
            int drawX = x + readSigned(partData, i + 1);
            int drawY = y + readSigned(partData, i + 2);
            int w = getImageWidth(partFrame);
            int h = getImageHeight(partFrame);
            // Skips parts lying wholly outside a fixed area extended by the part's own size on
            // each side.
            if (drawX >= -w && drawX <= w + 360 && drawY >= -h && drawY <= h + 560) {
                int mirror = 0;
                if (renderMode == 1) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(null, drawX, drawY, 20);
                }
                if (renderMode == 2) {
                    // The clip is saved first because it is narrowed to the part's rectangle and
                    // must be restored for the next part and for the caller.
                    int[] clip = new int[4];
                    Game.saveClip(g, clip);
                    int anchorX = renderMode == 2 ? anchors[partFrame << 1] : -1;
                    int anchorY = renderMode == 2 ? anchors[(partFrame << 1) + 1] : -1;
                    g.setClip(drawX, drawY, getImageWidth(partFrame), getImageHeight(partFrame));
                    // Shifting by the anchor places the frame's rectangle in the atlas at drawX,
                    // drawY, and the clip hides the rest of the atlas.
                    g.drawImage(atlasImage, drawX - anchorX, drawY - anchorY, 20);
                    Game.restoreClip(g, clip);
                }
                if (renderMode == 0 && (getImageWidth(partFrame) > 1 || getImageHeight(partFrame) > 1)) {
                    Image img = null;
                    if (prerendered) {
                        img = prebuiltImages[partFrame + variant * frameCount];
                    } else {
                        try {
                            if (cacheSlot >= 0) {
                                // Example: baseIndex 40, frameCount 10, variant 1, part frame 3
                                // give key 53.
                                int key = partFrame + baseIndex + variant * frameCount;
                                int slot = cacheLookup[cacheSlot][key];
                                if (slot < 0) {
                                    // Not cached: evict the next ring slot and build the image into it.
                                    slot = cacheNext[cacheSlot];
                                    if (imageCache[cacheSlot][slot] != null) {
                                        imageCache[cacheSlot][slot] = null;
                                        // Frees the evicted entry's key so a later draw of that
                                        // frame builds it again instead of using the reused
                                        // position.
                                        cacheLookup[cacheSlot][cacheKeys[cacheSlot][slot]] = -1;
                                    }
                                    cacheLookup[cacheSlot][key] = (short) slot;
                                    cacheKeys[cacheSlot][slot] = (short) key;
                                    imageCache[cacheSlot][slot] = this.buildImage(partFrame, variant);
                                    // Advances the ring. Once all positions have been filled, each
                                    // new build evicts the least recently built image.
                                    cacheNext[cacheSlot] = (short) ((slot + 1) % imageCache[cacheSlot].length);
                                }
                                img = imageCache[cacheSlot][slot];
                            }
                        } catch (Exception e) {
                            System.out.println("load build image error");
                        }
                    }
                    if (mirror == 0) {
                        // Anchor 0 draws at the top-left corner, as MIDP treats 0 the same as TOP
                        // | LEFT.
                        g.drawImage(img, drawX, drawY, 0);
                    } else {
                        g.drawRegion(img, 0, 0, getImageWidth(partFrame), getImageHeight(partFrame), mirror, drawX, drawY, 0);
                    }
                }
            }
        }
    }

    /**
     * frameIndexAt must run before ended and lastIndex are read, because it sets both. The result
     * is -1 when a non-looping sequence is over, otherwise the step index within the sequence.
     */
    private int paintFrameAt(Graphics g, int animationIndex, long elapsed, int x, int y, boolean loop) {
        this.drawFrame(g, indexData[this.frameIndexAt(animationIndex, elapsed, loop)] & 255, x, y, (byte) 0);
        if (ended) {
            return -1;
        }
        return lastIndex;
    }

    public final int paint(Graphics g, int animationIndex, int var, int x, int y, boolean loop) {
        return this.paintFrameAt(g, animationIndex, 0L, x, y, loop);
    }

    public final int draw(Graphics g, int animationIndex, long elapsed, int x, int y, boolean loop) {
        return this.paintFrameAt(g, animationIndex, elapsed, x, y, loop);
    }

    /**
     * Turns elapsed time into ticks by dividing by 10, wraps it for looping or clamps it to the
     * sequence length otherwise, and returns the byte offset of the chosen step in indexData.
     * Looping requires a nonzero sequence length, since a long remainder by zero throws
     * ArithmeticException.
     */
    public final int frameIndexAt(int animationIndex, long elapsed, boolean loop) {
        ended = false;
        long time = elapsed / 10L;
        if (loop) {
            time %= sequenceLengths[animationIndex];
        } else if (time >= sequenceLengths[animationIndex]) {
            ended = true;
            time = sequenceLengths[animationIndex];
        }
        int total = 0;
        int frame = 0;
        // Moves to the next step only while the running sum stays below the time, so a time equal
        // to a step's end keeps that step. Example: durations 5, 5, 5 and time 7 stop on step 1,
        // while time 5 stays on step 0 and time 0 on step 0.
        while (total < time) {
            total += indexData[frameStarts[animationIndex] + frame * 3 + 1] & 255;
            if (total < time) {
                frame++;
            }
        }
        // Recorded for paintFrameAt, which returns it when the sequence has not ended.
        lastIndex = frame;
        return frameStarts[animationIndex] + frame * 3;
    }

    public final boolean isFinished(int animationIndex, int elapsed) {
        // Uses the same elapsed / 10 tick conversion and end test as frameIndexAt in non-looping
        // mode.
        if (elapsed / 10 >= sequenceLengths[animationIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the composite frame index stored in byte 0 of a step, or -1 when the step lies past
     * the end of the sequence.
     */
    private int getPartFrame(int sequence, int partIndex) {
        int idx = frameStarts[sequence] + partIndex * 3;
        if (idx >= frameStarts[sequence + 1]) {
            return -1;
        }
        return indexData[idx] & 255;
    }

    /**
     * Measures the composite frame used by the sequence's first step.
     */
    public final int getWidth(int sequence, int partIndex) {
        return this.getWidth(this.getPartFrame(sequence, 0));
    }

    public final int getHeight(int sequence, int partIndex) {
        return this.getHeight(this.getPartFrame(sequence, 0));
    }

    public final Vector getEntries(int sequence, long elapsed, boolean loop) {
        // The group is chosen by the composite frame of the current step, so frameGroups must have
        // one entry per composite frame.
        return (Vector) frameGroups.elementAt(indexData[this.frameIndexAt(sequence, elapsed, loop)] & 255);
    }

    /**
     * Searches the current step's group in stored order and returns the first entry whose id
     * matches code, or null when none does.
     */
    public final Frame getFrame(int sequence, long elapsed, boolean loop, int code) {
        Vector entries = this.getEntries(sequence, elapsed, loop);
        for (int i = 0; i < entries.size(); i++) {
            Frame entry = (Frame) entries.elementAt(i);
            if (code == entry.getId()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Bounding width of whatever composite frame is current at that time, using the same wrap or
     * clamp rules as drawing.
     */
    public final int getWidthAt(int sequence, long elapsed, boolean loop) {
        return this.getWidth(indexData[this.frameIndexAt(sequence, elapsed, loop)] & 255);
    }

    public final int getHeightAt(int sequence, long elapsed, boolean loop) {
        return this.getHeight(indexData[this.frameIndexAt(sequence, elapsed, loop)] & 255);
    }
}
