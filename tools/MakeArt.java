import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the blank placeholder art (stand-in for the game's real art, which is not part of this
 * repository). Run by hand, not by the build:
 *
 *     java tools/MakeArt.java src/main/resources
 *
 * Every sheet is one 16x16 image of one flat opaque colour (each file its own colour), in
 * PackedSprite's formats (.aej: packed runs; .trans: atlas regions of a .png). Each has two
 * composites (0: boxes 0, 3, 4, 5; 1: boxes 0-5) and 34 sequences of 4 entries of 10 ticks
 * playing composites 0, 1, 0, 0, so boxes 1 and 2 appear once a cycle. The HUD sheets are drawn
 * from their top-left corner and carry boxes 0-5 on every frame, placed where the HUD reads them.
 */
public class MakeArt {
    /**
     * Colours follow this order, because each file takes color(files) from the running file count.
     * Moving, adding or removing a name recolours every file after it.
     */
    static final String[] AEJ = {
        "boss1", "boss2", "boss3", "bosszd", "boss4", "boss5", "boss5_1", "boss6", "boss7", "boss7_fire",
        "enemy01", "enemy02", "enemy03", "enemy04", "enemy04_1", "enemy05", "enemy06", "enemy07", "enemy08",
        "enemy09", "enemy10", "enemy12", "heroBody", "heroWeapon0",
        "bullet", "enemy05_fire", "fire01", "fire02", "fire03", "dandan", "TS", "blood", "enemy_font",
        "boss_fire", "boom00", "boom02", "mofa", "enemy_fire", "xue", "bing", "skills", "lei", "enemy_lei",
        "Stone", "TanHao", "kuang", "Levelup_line", "Hits", "BONUS", "dun", "dun_enemy", "lv0bottom", "zhuzi",
        "kuang1", "menu", "PlayerUI",
    };
    static final String[] TRANS = { "hero1", "boom01", "hun" };
    static final int SEQUENCES = 34;

    static int files;

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        for (int i = 0; i < AEJ.length; i++) {
            write(new File(dir, AEJ[i] + ".aej"), aej(AEJ[i], color(files)));
        }
        for (int i = 0; i < TRANS.length; i++) {
            write(new File(dir, TRANS[i] + ".trans"), trans(TRANS[i], TRANS[i]));
            // Its colour index is one higher than its .trans file's, which was counted just
            // before.
            png(new File(dir, TRANS[i] + ".png"), 16, 16, color(files));
        }
        for (int i = 0; i < 3; i++) {
            // Backgrounds: tiled across the 360 px field below the 38 px HUD.
            png(new File(dir, "map0" + i + ".png"), 360, 522, color(files));
        }
        System.out.println(files + " files written to " + dir);
    }

    /** ARGB4444 colour number i: 14 hues in 5 shades, full alpha. */
    static int color(int i) {
        // i % 14 picks the hue and i / 14 % 5 the shade, so 70 indices give distinct colours and
        // index 70 repeats index 0. Index 15 is hue 1/14 at saturation 0.5 and value 0.95.
        float[] sat = { 0.9f, 0.5f, 0.9f, 0.5f, 0.3f };
        float[] val = { 0.95f, 0.95f, 0.6f, 0.6f, 0.8f };
        int rgb = java.awt.Color.HSBtoRGB((i % 14) / 14f, sat[i / 14 % 5], val[i / 14 % 5]);
        // Keeps the top four bits of each 8-bit channel (red bits 20-23, green 12-15, blue 4-7)
        // under a full alpha nibble.
        return 0xF000 | ((rgb >> 20) & 0xF) << 8 | ((rgb >> 12) & 0xF) << 4 | ((rgb >> 4) & 0xF);
    }

    static boolean hud(String name) {
        return name.equals("PlayerUI") || name.equals("kuang1") || name.equals("Hits") || name.equals("menu");
    }

    /** {id, x, y, width, height} of a box of the sheet. */
    static int[] box(String name, int id) {
        if (name.equals("PlayerUI")) {
            switch (id) {
                case 0: return new int[] { 0, 0, 4, 16, 6 };   // HP fill (sequence 32)
                case 1: return new int[] { 1, 0, 10, 16, 6 };  // energy fill (sequence 32)
                case 3: return new int[] { 3, 0, 4, 16, 8 };   // progress bar caps (sequences 3, 4)
            }
        } else if (name.equals("Hits")) {
            switch (id) {
                case 4: return new int[] { 4, 8, 0, 16, 16 };  // tens digit, centred at 16
                case 5: return new int[] { 5, 24, 0, 16, 16 }; // units digit, centred at 32
            }
        } else if (name.equals("kuang1")) {
            switch (id) {
                // box 0 serves every sequence: the text's margin and first baseline (sequence 0)
                // and the speaker's name box (sequence 3)
                case 0: return new int[] { 0, 8, 56, 96, 16 };
            }
        }
        // Ids the switches above do not list end here. So PlayerUI boxes 2, 4 and 5 and Hits boxes
        // 0 to 3 cover the whole 16x16 image.
        if (hud(name)) {
            return new int[] { id, 0, 0, 16, 16 };
        }
        // Non-HUD boxes are relative to the anchor, matching the -8, -16 offset that tail gives
        // their image.
        if (id == 3) {
            return new int[] { id, -12, -20, 24, 24 };         // attack box, a little wider than the body
        }
        return new int[] { id, -8, -16, 16, 16 };              // bottom centre of the image
    }

    static byte[] aej(String name, int argb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);          // version: narrow, no wide flag
        out.writeShort(1);         // images
        out.writeByte(16);
        out.writeByte(16);
        out.writeByte(1);          // palettes
        out.writeByte(1);          // colours a palette
        out.writeByte(4);          // bit depth: runs of up to 16 pixels
        // The single palette colour, in ARGB4444, written high byte first.
        out.writeByte(argb >> 8);
        out.writeByte(argb);
        // 16 rows of one byte each: 16 x 16 = 256 pixels.
        out.writeInt(16);          // run bytes
        out.writeInt(0);           // image 0 starts at run 0
        for (int i = 0; i < 16; i++) {
            out.writeByte(0xF0);   // 16 pixels of colour 0
        }
        tail(out, name);
        return bytes.toByteArray();
    }

    static byte[] trans(String name, String atlas) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);          // version 2: names its atlas
        // A single length byte, so the atlas name must be under 256 characters. writeBytes keeps
        // only the low byte of each char.
        out.writeByte(atlas.length());
        out.writeBytes(atlas);
        out.writeShort(1);         // regions
        out.writeShort(0);         // corner in the atlas
        out.writeShort(0);
        out.writeByte(16);
        out.writeByte(16);
        tail(out, name);
        return bytes.toByteArray();
    }

    /** Composites, sequences and the group section, the same in both formats (narrow). */
    static void tail(DataOutputStream out, String name) throws IOException {
        // Non-HUD images are placed so the anchor falls at their bottom centre. writeByte stores
        // -8 and -16 as their two's complement low bytes.
        int x = hud(name) ? 0 : -8;
        int y = hud(name) ? 0 : -16;
        // Counts 1 and 2 give each composite one part, and the loop below writes both parts alike.
        out.writeShort(2);         // composites, cumulative part counts
        out.writeShort(1);
        out.writeShort(2);
        for (int c = 0; c < 2; c++) {
            out.writeByte(0);
            out.writeByte(x);
            out.writeByte(y);
        }
        out.writeShort(SEQUENCES); // sequences, cumulative entry counts
        for (int s = 1; s <= SEQUENCES; s++) {
            // Running ends are 4, 8, ..., 136, so the loop below must write exactly 34 x 4 = 136
            // entries.
            out.writeShort(s * 4);
        }
        int[] play = { 0, 1, 0, 0 };
        for (int s = 0; s < SEQUENCES; s++) {
            for (int e = 0; e < 4; e++) {
                out.writeByte(play[e]);
                out.writeByte(10);
                out.writeByte(0);
            }
        }
        out.writeShort(2);         // one group a composite
        for (int c = 0; c < 2; c++) {
            // HUD sheets take all of boxes 1-5 on both composites. Other sheets add boxes 1 and 2
            // only on composite 1.
            boolean all = c == 1 || hud(name);
            int[] type1 = all ? new int[] { 1, 2, 3, 4, 5 } : new int[] { 3, 4, 5 };
            out.writeByte(type1.length);
            for (int i = 0; i < type1.length; i++) {
                frame(out, box(name, type1[i]));
            }
            out.writeByte(1);      // type 0: the body, the part that is hit
            frame(out, box(name, 0));
        }
    }

    static void frame(DataOutputStream out, int[] b) throws IOException {
        out.writeByte(b[0]);
        out.writeShort(b[1]);
        out.writeShort(b[2]);
        out.writeShort(b[3]);
        out.writeShort(b[4]);
    }

    static void png(File f, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = ((argb >> 8) & 0xF) * 0x110000 | ((argb >> 4) & 0xF) * 0x1100 | (argb & 0xF) * 0x11;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                img.setRGB(i, j, rgb);
            }
        }
        ImageIO.write(img, "png", f);
        // Counted after the write, so both the next file's colour index and the printed total
        // include this file.
        files++;
    }

    static void write(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        files++;
    }
}
