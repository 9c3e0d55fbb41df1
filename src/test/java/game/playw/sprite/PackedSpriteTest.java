/*
 * Builds sprite files byte by byte in memory, hands them to PackedSprite and checks sizes,
 * sequence timing, boxes and drawn pixels. aej writes the run-length image format, tail writes the
 * composite, sequence and box tables that both formats share, and flat wraps aej into a one-colour
 * 2x2 sprite. The cache tests call clearCache(0) before building their sprites and initCache(0)
 * after. Drawing needs the headless device that display starts before any test.
 */
package game.playw.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.DragonGuardian.Headless;
import z.playw.engine.resource.ImageBank;

/** PackedSprite reads both formats, times its sequences and shares its image cache. */
public class PackedSpriteTest {
	/**
	 * Palette entries in the ARGB4444 form that aej writes as shorts; the draw tests expect them
	 * to come out as pure red, green and blue.
	 */
	static final int RED = 0xFF00, GREEN = 0xF0F0, BLUE = 0xF00F;

	@BeforeClass
	public static void display() {
		// Image.createImage and getGraphics need MicroEmulator's device, which Headless sets up
		// once per JVM.
		Headless.start();
	}

	@Test
	public void aejGivesSizesTimingAndTheBoxesOfTheFramePlaying() throws IOException {
		// image 0 is 4x2, image 1 is 2x6; composite 1 puts them side by side: 7 wide, 8 high
		PackedSprite s = new PackedSprite(aej(new int[][] { { 4, 2, 0 }, { 2, 6, 0 } }, new int[] { RED },
				new int[][][] { { { 0, -2, -2 } }, { { 0, -2, 0 }, { 1, 3, -6 } } },
				new int[][][] { { { 0, 5 }, { 1, 10 } }, { { 1, 3 } } },
				new int[][][] { { { 7, 1, 2, 3, 4 } }, { { 7, 5, 6, 7, 8 }, { 9, 0, 0, 1, 1 } } }), 0, false);
		assertEquals(4, s.getWidth(0, 0));
		assertEquals(2, s.getHeight(0, 0));
		// Composite 1 spans x from -2 (image 0) to 3 + 2 = 5 (image 1) and y from -6 to 0 + 2 = 2,
		// giving 7 by 8.
		assertEquals(7, s.getWidth(1, 0));
		assertEquals(8, s.getHeight(1, 0));
		// sequence 0 lasts 5 + 10 ticks of 10 ms
		assertFalse(s.isFinished(0, 149));
		assertTrue(s.isFinished(0, 150));
		// At 50 ms the test still expects composite 0's box 7 (x 1) and at 60 ms composite 1's (x
		// 5). Looping, 160 ms wraps to 160 - 150 = 10 ms, back in composite 0; not looping, 1000
		// ms keeps the last entry.
		assertEquals(1, s.getFrame(0, 50, true, 7).x);
		assertEquals(5, s.getFrame(0, 60, true, 7).x);
		assertEquals(1, s.getFrame(0, 160, true, 7).x);
		assertEquals(5, s.getFrame(0, 1000, false, 7).x);
		// Box id 9 exists only in composite 1's group, so sequence 0 at time 0 has none, while
		// sequence 1, which shows composite 1, does.
		assertNull(s.getFrame(0, 0, true, 9));
		assertNotNull(s.getFrame(1, 0, true, 9));
	}

	@Test
	public void transDrawsItsRegionOfTheAtlasAndGivesItsSizes() throws IOException {
		// Narrow trans layout: a leading 2, the atlas name as a length byte and its characters,
		// then each region as x and y shorts and width and height bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeByte(5);
		out.writeBytes("hero1");
		out.writeShort(2);
		int[][] regions = { { 0, 0, 16, 16 }, { 4, 4, 8, 6 } };
		for (int i = 0; i < regions.length; i++) {
			out.writeShort(regions[i][0]);
			out.writeShort(regions[i][1]);
			out.writeByte(regions[i][2]);
			out.writeByte(regions[i][3]);
		}
		// Composite 0 places region 0 at (-8, -16) and composite 1 places region 1 at (2, -3);
		// sequence 0 shows each for 4 ticks (80 ms), so at 50 ms box 3 comes from composite 1 and
		// is 8 wide.
		tail(out, new int[][][] { { { 0, -8, -16 } }, { { 1, 2, -3 } } },
				new int[][][] { { { 0, 4 }, { 1, 4 } }, { { 1, 2 } } },
				new int[][][] { { { 3, -8, -16, 16, 16 } }, { { 3, 0, 0, 8, 6 } } });
		PackedSprite s = new PackedSprite(bytes.toByteArray());
		assertEquals(16, s.getWidth(0, 0));
		assertEquals(16, s.getHeight(0, 0));
		assertEquals(8, s.getWidth(1, 0));
		assertEquals(6, s.getHeight(1, 0));
		assertFalse(s.isFinished(0, 79));
		assertTrue(s.isFinished(0, 80));
		assertEquals(8, s.getFrame(0, 50, true, 3).width);

		// The atlas's top-left colour must differ from the white of a new mutable image, or the
		// pixel checks below would prove nothing.
		int atlas = pixel(ImageBank.loadImage("hero1.png"), 0, 0);
		assertTrue(atlas != 0xFFFFFF);
		Image img = Image.createImage(40, 40);
		// Region 1 at offset (2, -3) from the anchor (10, 10) covers x 12..19 and y 7..12: both
		// corners show atlas colour, and the pixels just right and just below stay white.
		s.draw(img.getGraphics(), 1, 0, 10, 10, true);
		assertEquals(atlas, pixel(img, 12, 7));
		assertEquals(atlas, pixel(img, 19, 12));
		assertEquals(0xFFFFFF, pixel(img, 20, 7));
		assertEquals(0xFFFFFF, pixel(img, 12, 13));
	}

	@Test
	public void wideTransReadsTwoByteValuesWhoseLowByteIsAbove127() throws IOException {
		// Wide layout: regions, composite parts and counts are written as shorts.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(1);
		// one region of 200x3, then one composite of it twice: at (0, 0) and at (200, 130)
		out.writeShort(1);
		int[] region = { 0, 0, 200, 3 };
		for (int i = 0; i < region.length; i++) {
			out.writeShort(region[i]);
		}
		out.writeShort(1);
		out.writeShort(2);
		int[] parts = { 0, 0, 0, 0, 200, 130 };
		for (int i = 0; i < parts.length; i++) {
			out.writeShort(parts[i]);
		}
		out.writeShort(1);
		out.writeShort(1);
		out.write(new byte[] { 0, 10, 0 });
		PackedSprite s = new PackedSprite(bytes.toByteArray());
		// Parts at (0, 0) and (200, 130) of a 200x3 region span x 0..400 and y 0..133; read as
		// signed bytes, 200 would be -56.
		assertEquals(400, s.getWidth(0, 0));
		assertEquals(133, s.getHeight(0, 0));
	}

	@Test
	public void spritesShareTheImageCacheUntilItIsCleared() throws IOException {
		// Both sprites are built between clearCache(0) and initCache(0), so the draws below go
		// through the shared cache.
		PackedSprite.clearCache(0);
		PackedSprite red = flat(RED);
		PackedSprite blue = flat(BLUE);
		PackedSprite.initCache(0);
		Image img = Image.createImage(4, 2);
		Graphics g = img.getGraphics();
		// Red fills x 0..1 and blue x 2..3; drawing them again swapped shows that each sprite got
		// back its own cached image.
		red.draw(g, 0, 0, 0, 0, true);
		blue.draw(g, 0, 0, 2, 0, true);
		assertEquals(0xFF0000, pixel(img, 0, 0));
		assertEquals(0x0000FF, pixel(img, 2, 0));
		// drawn again, each from its own cached image
		blue.draw(g, 0, 0, 0, 0, true);
		red.draw(g, 0, 0, 2, 0, true);
		assertEquals(0x0000FF, pixel(img, 0, 0));
		assertEquals(0xFF0000, pixel(img, 2, 0));

		// after clearCache a new sprite takes the first key again and must not get red's image
		PackedSprite.clearCache(0);
		flat(GREEN).draw(g, 0, 0, 0, 0, true);
		assertEquals(0x00FF00, pixel(img, 0, 0));
	}

	@Test
	public void imageAndCompositeIndicesAbove127AreReadUnsigned() throws IOException {
		// 129 images push the image and composite indices to 128, which as a signed byte would
		// read -128.
		int[][] images = new int[129][];
		int[][][] composites = new int[129][][];
		int[][][] groups = new int[129][][];
		for (int i = 0; i < 129; i++) {
			images[i] = new int[] { 2, 2, 0 };
			composites[i] = new int[][] { { i, 0, 0 } };
			groups[i] = new int[][] { { 1, i, 0, 1, 1 } };
		}
		// Only image 128 is 3x5 and in palette colour 1, so its size and colour show it was the
		// image chosen.
		images[128] = new int[] { 3, 5, 1 };
		PackedSprite.clearCache(0);
		// Sequence 0 shows composite 128, which holds image 128; that composite's group gives box
		// 1 at x 128.
		PackedSprite s = new PackedSprite(aej(images, new int[] { GREEN, RED }, composites,
				new int[][][] { { { 128, 10 } } }, groups), 0, false);
		PackedSprite.initCache(0);
		assertEquals(3, s.getWidth(0, 0));
		assertEquals(5, s.getHeight(0, 0));
		assertEquals(128, s.getFrame(0, 0, true, 1).x);
		Image img = Image.createImage(4, 6);
		s.draw(img.getGraphics(), 0, 0, 0, 0, true);
		// Image 128 drawn at (0, 0) covers x 0..2 and y 0..4, so (2, 4) is its last pixel.
		assertEquals(0xFF0000, pixel(img, 2, 4));
	}

	/** One 2x2 image of one colour, one composite, one sequence. */
	static PackedSprite flat(int argb4444) throws IOException {
		return new PackedSprite(aej(new int[][] { { 2, 2, 0 } }, new int[] { argb4444 },
				new int[][][] { { { 0, 0, 0 } } }, new int[][][] { { { 0, 10 } } },
				new int[][][] { { { 0, 0, 0, 2, 2 } } }), 0, false);
	}

	/**
	 * A narrow .aej, one palette of ARGB4444 colours, bit depth 4. images: {width, height, colour};
	 * composites: parts {image, x, y}; sequences: entries {composite, ticks}; groups (one a
	 * composite): type-1 boxes {id, x, y, width, height}.
	 */
	static byte[] aej(int[][] images, int[] palette, int[][][] composites, int[][][] sequences, int[][][] groups)
			throws IOException {
		// Pixels go out in runs of at most 16, one byte per run: the length minus one in the high
		// four bits and the palette index in the low four. A 4x2 image is 8 pixels, one byte 7 <<
		// 4 | 0; a 3x5 image in colour 1 is 15 pixels, 14 << 4 | 1.
		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		int[] starts = new int[images.length];
		for (int i = 0; i < images.length; i++) {
			starts[i] = runs.size();
			for (int left = images[i][0] * images[i][1]; left > 0; left -= 16) {
				runs.write((Math.min(left, 16) - 1) << 4 | images[i][2]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(images.length);
		for (int i = 0; i < images.length; i++) {
			out.writeByte(images[i][0]);
			out.writeByte(images[i][1]);
		}
		out.writeByte(1);
		out.writeByte(palette.length);
		out.writeByte(4);
		for (int i = 0; i < palette.length; i++) {
			out.writeShort(palette[i]);
		}
		// The run block's length and each image's offset into it come before the runs themselves.
		out.writeInt(runs.size());
		for (int i = 0; i < starts.length; i++) {
			out.writeInt(starts[i]);
		}
		runs.writeTo(out);
		tail(out, composites, sequences, groups);
		return bytes.toByteArray();
	}

	/** Composites, sequences and groups, laid out alike in both formats (narrow). */
	static void tail(DataOutputStream out, int[][][] composites, int[][][] sequences, int[][][] groups)
			throws IOException {
		// Each short is the running total of parts up to and including that composite, so
		// composites of 1 and 2 parts are written as 1 and 3.
		out.writeShort(composites.length);
		for (int c = 0, n = 0; c < composites.length; c++) {
			out.writeShort(n += composites[c].length);
		}
		for (int c = 0; c < composites.length; c++) {
			for (int p = 0; p < composites[c].length; p++) {
				// Each part is three bytes (image, x, y); a negative offset such as -2 goes out as
				// its low eight bits.
				out.writeByte(composites[c][p][0]);
				out.writeByte(composites[c][p][1]);
				out.writeByte(composites[c][p][2]);
			}
		}
		out.writeShort(sequences.length);
		for (int s = 0, n = 0; s < sequences.length; s++) {
			out.writeShort(n += sequences[s].length);
		}
		for (int s = 0; s < sequences.length; s++) {
			for (int e = 0; e < sequences[s].length; e++) {
				out.writeByte(sequences[s][e][0]);
				out.writeByte(sequences[s][e][1]);
				out.writeByte(0);
			}
		}
		// One group per composite, in composite order: a box-count byte, each box as an id byte
		// and four shorts, then a closing zero byte.
		out.writeShort(groups.length);
		for (int c = 0; c < groups.length; c++) {
			out.writeByte(groups[c].length);
			for (int b = 0; b < groups[c].length; b++) {
				out.writeByte(groups[c][b][0]);
				for (int k = 1; k < 5; k++) {
					out.writeShort(groups[c][b][k]);
				}
			}
			out.writeByte(0);
		}
	}

	/**
	 * Reads one pixel and drops the alpha byte, so colours compare as 0xRRGGBB.
	 */
	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
