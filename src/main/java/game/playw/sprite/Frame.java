package game.playw.sprite;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One box of a sprite frame, as an offset from the actor's position and a size; after set() it
 * holds absolute coordinates.
 */
public final class Frame {
    /**
     * Offset from the actor after read(); an absolute position after set().
     */
    public int x;
    public int y;
    public int width;
    public int height;
    /** The entry type: 1 in a group's first list, 0 in the second; set by PackedSprite before read. */
    public byte type;
    private int id;

    public Frame() {
    }

    /** Reads one entry: byte id, short x, short y, short width, short height. */
    public void read(DataInputStream in) throws IOException {
        // readByte is signed, so ids above 127 come back negative.
        id = in.readByte();
        x = in.readShort();
        y = in.readShort();
        width = in.readShort();
        height = in.readShort();
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** Places a copy of f at (x, y). */
    public void set(int x, int y, Frame f) {
        // Only the position adds f's offset; the size is copied as it is.
        this.x = x + f.x;
        this.y = y + f.y;
        width = f.width;
        height = f.height;
    }

    /** True when the two boxes overlap (touching edges do not count). */
    public static boolean intersects(Frame a, Frame b) {
        return a.x < b.x + b.width && b.x < a.x + a.width
                && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    /**
     * Tests segment PQ against segment AB: 1 when they cross or touch, 2 when they do not
     * (including parallel segments that do not share a point).
     */
    public static int clip(int px, int py, int qx, int qy, int ax, int ay, int bx, int by) {
        long d1 = side(ax, ay, bx, by, px, py);
        long d2 = side(ax, ay, bx, by, qx, qy);
        long d3 = side(px, py, qx, qy, ax, ay);
        long d4 = side(px, py, qx, qy, bx, by);
        // A proper crossing: each segment's ends lie strictly on opposite sides of the other
        // segment.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return 1;
        }
        // A zero side means the point is collinear; it touches only if it also lies within the
        // other segment's bounding box.
        if ((d1 == 0 && onSegment(ax, ay, bx, by, px, py)) || (d2 == 0 && onSegment(ax, ay, bx, by, qx, qy))
                || (d3 == 0 && onSegment(px, py, qx, qy, ax, ay)) || (d4 == 0 && onSegment(px, py, qx, qy, bx, by))) {
            return 1;
        }
        return 2;
    }

    private static long side(int ax, int ay, int bx, int by, int cx, int cy) {
        // Cross product, done in long because products of int differences can overflow int. The
        // sign gives the side of AB that C lies on; 0 means collinear.
        return (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
    }

    private static boolean onSegment(int ax, int ay, int bx, int by, int cx, int cy) {
        return Math.min(ax, bx) <= cx && cx <= Math.max(ax, bx) && Math.min(ay, by) <= cy && cy <= Math.max(ay, by);
    }
}
