import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files, in their plainest working form, into the folder it is given
 * (the build passes target/classes, so the packaged jar holds them). Each format is the one its
 * reader in src/main/java reads, in its read order; shorts and ints are little-endian.
 *
 * <p>The art and the sounds are placeholders: each frame is a plain filled rectangle, one colour
 * per sheet, transparent around it where the frame has alpha (black where it has none); each sound
 * is a few blank bytes.</p>
 */
public class MakeResources {
    static ByteArrayOutputStream out;
    static File dir;

    public static void main(String[] args) throws IOException {
        // args[0] is required; without it the tool stops with ArrayIndexOutOfBoundsException.
        dir = new File(args[0]);
        dir.mkdirs();

        // LotrCanvas.loadFont: letters 0-25, digits 26-35, then the 32 characters of charSet.
        begin();
        // 68 = 26 letters + 10 digits + 32 charSet characters; the first 36 are 6 pixels wide, the
        // rest 4.
        int[][] glyphs = new int[68][];
        for (int i = 0; i < 68; i++) {
            glyphs[i] = i < 36 ? frame(6, 8, 0, -10) : frame(4, 8, 0, -10);
        }
        sheet(0xfd3, glyphs);
        end("font.frm");

        // LotrCanvas.loadSounds: a count, every size, then every body; playSound takes 0 to 12.
        begin();
        // The count is one byte, so 255 sounds at most.
        b(13);
        for (int i = 0; i < 13; i++) s(4);
        // The 13 bodies, 4 zero bytes each, matching the sizes above.
        out.write(new byte[13 * 4]);
        end("sounds.pk");

        // LotrCanvas.loadSplash: the logo, then the backdrop.
        begin();
        sheet(0xc92, new int[][] { frame(100, 58, 0, 0) });
        sheet(0x358, new int[][] { solid(128, 32, 0, 0) });
        end("splash.pk");

        begin();
        // The menu cursor, the tile sheet (frame 0 is the HUD's health icon) and the hud sheet
        // (the two soft-key marks, then the up and down arrows).
        sheet(0xfd3, new int[][] { frame(8, 8, 0, 0), frame(7, 7, 0, 1), frame(6, 6, 1, 1),
                frame(5, 5, 1, 2), frame(6, 6, 1, 1), frame(7, 7, 0, 1) });
        sheet(0xd22, new int[][] { frame(12, 10, 0, 0) });
        sheet(0xfd3, new int[][] { solid(12, 8, 0, 0), solid(12, 8, 0, 0), frame(7, 5, 0, 0),
                frame(7, 5, 0, 0) });
        // LotrCanvas.sprites 0 to 7: arrow, barrel, falling rock, exit, fire, gate, lever, potions.
        sheet(0xccc, new int[][] { frame(10, 3, -5, -1) });
        sheet(0x962, new int[][] { frame(14, 16, -7, -16), frame(14, 12, -7, -12),
                frame(16, 8, -8, -8), frame(16, 4, -8, -4) });
        sheet(0x888, new int[][] { frame(16, 16, -8, -13), frame(16, 8, -8, -8),
                frame(20, 4, -10, -4), frame(16, 3, -8, -2) });
        sheet(0x4e4, new int[][] { frame(20, 32, -10, -32) });
        sheet(0xf60, new int[][] { frame(14, 16, -7, -16), frame(14, 14, -7, -14) });
        // Frames 0 to 11 shrink by 5 from 60 (frame 11 is 5 tall) and all keep oy -60, so the top
        // edge stays fixed; frame 12 is the open gate.
        int[][] gate = new int[13][];
        for (int i = 0; i < 12; i++) gate[i] = frame(8, 60 - 5 * i, -4, -60);
        gate[12] = frame(8, 4, -4, -60);
        sheet(0x777, gate);
        sheet(0xaa6, new int[][] { frame(4, 12, -2, -12), frame(6, 10, -3, -10),
                frame(8, 8, -4, -8), frame(10, 6, -5, -6) });
        sheet(0x2c4, new int[][] { frame(6, 8, -3, -8), frame(8, 6, -4, -6) });
        end("sprites.pk");

        // LotrCanvas.loadGameAssets: player, orcs, level actors, then falling rocks. An anim is
        // {loop, frame ids...}; moving ones also give each frame's dx and dy.
        begin();
        // Each list needs at least as many entries as anim 17 has frames (12), or anims throws.
        // The dy sum to 0 (-30 up, +30 down), so the jump lands at its take-off height; dx adds 10
        // pixels.
        int[] jumpDx = { 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0 };
        int[] jumpDy = { -8, -7, -6, -5, -4, 6, 7, 8, 9, 0, 0, 0 };
        // Frames 21 and 22, then 23 held for 18 more; prepend adds loop flag 0, giving 21 entries.
        int[] death = new int[20];
        java.util.Arrays.fill(death, 23);
        death[0] = 21;
        death[1] = 22;
        // The first entry of each anim is its loop flag and must be 0 or 1: a 2 would land in bit
        // 25, the anchored bit.
        anims(new int[][][] {
            { { 1, 0 } },                                      // 0 stand
            { { 0, 10, 11, 13, 12 } },                         // 1 turn
            { { 0, 1, 2, 3, 4 }, { 2, 2, 2, 2 }, { 0, 0, 0, 0 } }, // 2 step: 8 pixels
            { { 1, 5, 6, 7, 8 }, { 4, 4, 4, 4 }, { 0, 0, 0, 0 } }, // 3 run
            { { 0, 17, 18 } },                                 // 4 onto the ladder
            { { 1, 17, 18 }, { 0, 0 }, { -3, -3 } },           // 5 climb up
            { { 1, 18, 17 }, { 0, 0 }, { 3, 3 } },             // 6 climb down
            { { 0, 17, 0 } },                                  // 7 off the ladder at the top
            { { 0, 17, 18 } },                                 // 8 onto the ladder from the top
            { { 0, 17, 0 } },                                  // 9 off the ladder at the bottom
            { { 0, 14, 15, 16, 16 } },                         // 10 sword: hits from frame 1
            { { 1, 9 } },                                      // 11 duck
            { prepend(0, death) },                             // 12 death
            { { 0, 24, 24, 24 } },                             // 13 hit from the front
            { { 0, 24, 24, 24 } },                             // 14 hit from behind
            { { 1, 20 } },                                     // 15 fall
            { { 1, 0 } },                                      // 16 unused
            { { 0, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19 }, jumpDx, jumpDy }, // 17 jump
            { { 0, 25, 26, 27 } },                             // 18 hide in the cloak
            { { 0, 29, 29, 29, 29 } },                         // 19 pull the lever
            { { 0, 28, 28, 28 } },                             // 20 attack from the duck
            { { 0, 15, 15, 15 } },                             // 21 attack in the air
            { { 0, 24, 24, 24 } },                             // 22 hit on the ladder, front
            { { 0, 24, 24, 24 } },                             // 23 hit on the ladder, behind
        });
        anims(new int[][][] {
            { { 1, 0 } },                                      // 0 melee orc stands
            { { 1, 1 } },                                      // 1 archer stands
            { { 1, 2, 3, 4, 5 }, { 2, 2, 2, 2 }, { 0, 0, 0, 0 } }, // 2 walk
            { { 0, 6, 7, 8, 9, 10, 11, 12 } },                 // 3 high attack: hits from frame 6
            { { 0, 13, 14, 15, 16 } },                         // 4 low attack: hits from frame 3
            { { 0, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 } }, // 5 shot: the arrow leaves on 9
            { { 0, 27, 28, 29, 30, 30, 30 } },                 // 6 death
        });
        anims(new int[][][] {
            { { 1, 0 } },                                      // 0 health potion
            { { 1, 1 } },                                      // 1 cloak potion
            { { 1, 0, 1 } },                                   // 2 fire
            { { 1, 0 } },                                      // 3 barrel
            { { 0, 1, 2, 3 } },                                // 4 barrel breaks
            { { 1, 0 } },                                      // 5 exit
            { { 1, 0 } },                                      // 6 lever
            { { 0, 1, 2, 3 } },                                // 7 lever pulled
            { { 1, 0 } },                                      // 8 gate shut
            { { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 } },   // 9 gate opens: a sound on 10
            { { 1, 12 } },                                     // 10 gate open
        });
        anims(new int[][][] {
            { { 1, 0 } },                                      // 0 falling
            { { 0, 1, 2 } },                                   // 1 landing
        });
        end("anims.pk");

        // The player, feet at y: 15x21 as PlayerSprite.updateHitbox says. PlayerSprite.draw
        // draws 12 and 13 as 10 and 11 mirrored.
        begin();
        sheet(0x6af, new int[][] {
            man(15, 21), man(15, 21), man(15, 21), man(15, 21), man(15, 21),   // 0 stand, 1-4 step
            man(15, 21), man(15, 21), man(15, 21), man(15, 21), man(15, 13),   // 5-8 run, 9 duck
            man(11, 21), man(7, 21), man(11, 21), man(7, 21),                  // 10-13 turn
            man(15, 21), frame(27, 21, -7, -21), man(20, 21),                  // 14-16 sword
            man(13, 21), man(13, 21), man(15, 19), man(15, 21),                // 17-18 ladder, 19 jump, 20 fall
            man(21, 15), man(25, 9), man(25, 5), man(15, 20),                  // 21-23 death, 24 hit
            man(15, 21), man(11, 21), man(5, 21),                              // 25-27 cloak
            frame(27, 13, -7, -13), man(15, 21) });                            // 28 duck sword, 29 lever
        end("aragorn.frm");

        begin();
        sheet(0x8a4, new int[][] {
            man(15, 24), man(13, 24), man(15, 24), man(15, 24), man(15, 24), man(15, 24),
            man(15, 24), man(15, 26), man(15, 28), man(20, 28), man(25, 24), man(30, 24),
            man(30, 24), man(15, 20), man(20, 18), man(30, 16), man(30, 16),
            man(13, 24), man(13, 24), man(13, 24), man(15, 24), man(17, 24), man(19, 24),
            man(21, 24), man(24, 24), man(24, 24), man(13, 24),
            man(15, 18), man(20, 12), man(25, 6), man(25, 4) });
        end("orc.frm");

        // Tiles 16x24, expanded at load for Level.drawTiles: 0 back, 1 unused (Level.tileRemap
        // draws it as 0 mirrored), 2 floor, 3 wall, 4 ladder, 5 pillar in front of the player.
        int[][] tiles = { solid(16, 24, 0, 0, 0, 0, 0, 0), solid(16, 24, 0, 0, 0, 0, 0, 0),
                solid(16, 24, 0, 0, 0, 0, 16, 4), solid(16, 24, 0, 0), frame(16, 24, 0, 0, 3, 0, 10, 24),
                frame(16, 24, 0, 0, 4, 0, 8, 24) };
        begin();
        sheet(0x865, tiles);
        end("moria.frm");
        begin();
        sheet(0xbbc, tiles);
        end("minas_tirith.frm");

        // All six levels are the same bytes.
        for (int n = 0; n < 6; n++) {
            begin();
            level();
            end("l" + n + ".bin");
        }
    }

    /**
     * Level.loadLevel, in its order. Floors at y 168 (ground) and 120 (a ledge from x 496 to
     * 703, reached by the ladder at x 536); a wall under the ledge at x 600 bars the ground, so
     * the way goes up the ladder, along the ledge and down its end (48 pixels); the lever at x 840
     * opens the gate at x 880 before the exit at x 960. Off the way, a second ladder at x 680 goes
     * up from the ledge to a floor at y 48, from x 640 to 751: its left end drops 72 pixels onto
     * the ledge (it hurts), its right end 120 onto the ground (it kills). The orc patrols 260 to
     * 370, short of the rock at x 440, which kills it only when it chases the player there.
     * Whatever stands on a floor stands one pixel above it.
     */
    static void level() throws IOException {
        // 64 × 8 tiles of 16 × 24 make a 1024 × 192 level; width and height are single bytes, so
        // each stays under 256.
        int w = 64, h = 8;
        b(w);
        b(h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Each cell is a byte index into the palette below. Rows 7, 5 and 2 start at the
                // floor ys 168, 120 and 48; columns 31-43 span x 496-703, and columns 33, 37 and
                // 42 centre on x 536, 600 and 680.
                int p = 0;
                // Columns 0 and 63 are full-height walls, x 0-15 and 1008-1023.
                if (col == 0 || col == w - 1) p = 2;
                else if (row == 7) p = col == 37 ? 2 : 1;
                else if (row == 6 && col == 37) p = 2;
                else if (row == 5 && col >= 31 && col <= 43) p = col == 33 ? 3 : 1;
                else if (row == 6 && col == 33) p = 4;
                else if (row == 2 && col >= 40 && col <= 46) p = col == 42 ? 3 : 1;
                else if ((row == 3 || row == 4) && col == 42) p = 4;
                else if (row == 6 && col == 10) p = 5;
                b(p);
            }
        }
        // Palette: layer 0, 1 and 2 in bits 0, 8 and 16; 255 is no tile.
        int[] palette = { 0xffff00, 0xffff02, 0xffff03, 0xff0402, 0xff0400, 0x05ff00 };
        b(palette.length);
        for (int p : palette) in(p);

        // The ladders below name segments 0, 1 and 2 (ground, ledge, upper floor) as top and
        // bottom, so reordering segments changes the ladders.
        shorts(3, 168, 0, 1023, 120, 496, 703, 48, 640, 751);   // segments: y, left, right
        // Actor 8, the gate, names zone 2; keep it at that index.
        shorts(4, 15, 0, 191, 1, 1008, 0, 191, 0,               // zones: x, top, bottom, side
                880, 0, 0, 0, 600, 121, 191, 0);
        shorts(3, 1, 0, 536, 2, 1, 680);                        // ladders: top, bottom, x
        s(72);                                                  // the player
        s(167);

        // Each count must match the entries written after it, or every later field is read out of
        // place.
        s(2);                                                   // orcs
        orc(330, 167, 0, 260, 370, 20, 30, 1);                  // melee, patrolling
        // Left and right are both 660, so this orc stays in place.
        orc(660, 167, 1, 660, 660, 40, 40, 0);                  // archer, behind the wall
        s(1);                                                   // a falling rock
        s(440);
        s(48);
        b(10);

        // The fields after the state depend on it: here states 1, 2 and 3 take none, 0 one byte, 5
        // one short and 6 two shorts.
        s(10);                                                  // actors: x, y, state, fields
        s(24); s(167); b(1);                                    // 0 fire
        s(120); s(167); b(0); b(0);                             // 1 health potion
        s(200); s(167); b(0); b(0);                             // 2 health potion...
        // Same x and y as actor 2, so this barrel covers that potion.
        s(200); s(167); b(2);                                   // 3 ...in a barrel
        s(600); s(119); b(0); b(1);                             // 4 cloak potion
        s(512); s(119); b(1);                                   // 5 fire...
        s(512); s(119); b(2);                                   // 6 ...in a barrel
        s(840); s(167); b(5); s(8);                             // 7 lever of actor 8
        s(880); s(167); b(6); s(0); s(2);                       // 8 gate of zone 2
        s(960); s(167); b(3);                                   // 9 exit

        int[][] areas = { // left, right, top, bottom, type (0 checkpoint, 1 help), text
            { 60, 100, 127, 191, 1, 0 }, { 130, 160, 127, 191, 1, 1 }, { 170, 190, 127, 191, 1, 4 },
            { 225, 245, 127, 191, 1, 5 }, { 250, 270, 127, 191, 1, 2 }, { 400, 420, 127, 191, 1, 8 },
            { 460, 500, 143, 191, 0, 0 }, { 505, 525, 127, 191, 1, 3 }, { 570, 590, 79, 119, 1, 6 },
            { 620, 640, 79, 119, 1, 9 }, { 705, 725, 127, 191, 1, 7 }, { 790, 810, 127, 191, 1, 10 },
            { 900, 930, 127, 191, 1, 11 } };
        s(areas.length);
        for (int[] z : areas) {
            // Group 0 writes no count; the area count went out once above.
            shorts(0, z[0], z[1], z[2], z[3]);
            b(z[4]);
            s(z[5]);
        }
    }

    static void orc(int x, int y, int dir, int left, int right, int turn, int cooldown, int flags) {
        s(x);
        s(y);
        b(dir);
        s(left);
        s(right);
        b(turn);
        b(cooldown);
        b(flags);
    }

    /** Sprite.loadSharedData: the packed table (Sprite's doc), then the frame data. */
    static void anims(int[][][] table) {
        // Each entry packs the data offset in bits 0-15, the frame count in 16-23, loop in 24 and
        // anchored in 25, so data stays under 64 KiB and an anim under 256 frames.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        s(table.length);
        for (int[][] a : table) {
            int frames = a[0].length - 1;
            boolean anchored = a.length > 1;
            // Player anim 2: offset 5 (anim 0 wrote 1 byte, anim 1 four), 4 frames, loop 0,
            // anchored, gives 0x02040005.
            in(data.size() | frames << 16 | a[0][0] << 24 | (anchored ? 1 << 25 : 0));
            for (int f = 0; f < frames; f++) {
                data.write(a[0][f + 1]);
                // An anchored frame takes 4 bytes (id, dx, dy, 0), else 1; write keeps the low 8
                // bits, so dy -3 goes out as 0xFD.
                if (anchored) {
                    data.write(a[1][f]);
                    data.write(a[2][f]);
                    data.write(0);
                }
            }
        }
        s(data.size());
        out.write(data.toByteArray(), 0, data.size());
    }

    /**
     * Sprite2.load: a palette (transparent, then the sheet's colour), the frames' sizes, offsets,
     * alpha and flags (5: two pixels a byte, expanded at load), then each frame's pixels.
     */
    static void sheet(int rgb, int[][] frames) {
        // Palette entry 0 is 0; entry 1 sets the top nibble, so 0x6af becomes 0xf6af.
        shorts(1, 0, 0xf000 | rgb);
        s(frames.length);
        for (int[] f : frames) {
            // Width, height, ox, oy and alpha are each one byte: sizes up to 255, offsets -128 to
            // 127.
            for (int i = 0; i < 5; i++) b(f[i]);
            b(5);
        }
        for (int[] f : frames) {
            for (int y = 0; y < f[1]; y++) {
                // Two pixels a byte, the left in the high nibble; an odd width pads the last byte
                // with 0, so width 15 takes 8 bytes a row.
                for (int x = 0; x < f[0]; x += 2) {
                    b(pixel(f, x, y) << 4 | (x + 1 < f[0] ? pixel(f, x + 1, y) : 0));
                }
            }
        }
    }

    static int pixel(int[] f, int x, int y) {
        // 1 inside the rectangle at f[5], f[6], f[7] wide and f[8] tall, else 0: the two palette
        // indices.
        return x >= f[5] && x < f[5] + f[7] && y >= f[6] && y < f[6] + f[8] ? 1 : 0;
    }

    /** A frame with alpha: its rectangle is inset by a pixel, transparent around it. */
    static int[] frame(int w, int h, int ox, int oy) {
        // A 10 × 3 frame gets an 8 × 1 rectangle at (1, 1); below 3 in either size the rectangle
        // is empty and no pixel is set.
        return new int[] { w, h, ox, oy, 1, 1, 1, w - 2, h - 2 };
    }

    static int[] frame(int w, int h, int ox, int oy, int rx, int ry, int rw, int rh) {
        return new int[] { w, h, ox, oy, 1, rx, ry, rw, rh };
    }

    /** A frame without alpha, filled whole. */
    static int[] solid(int w, int h, int ox, int oy) {
        return new int[] { w, h, ox, oy, 0, 0, 0, w, h };
    }

    /** A frame without alpha, its rectangle on black. */
    static int[] solid(int w, int h, int ox, int oy, int rx, int ry, int rw, int rh) {
        return new int[] { w, h, ox, oy, 0, rx, ry, rw, rh };
    }

    /** A figure standing on its feet at the sprite's x and y. */
    static int[] man(int w, int h) {
        // w / 2 rounds down: width 15 gives ox -7, spanning x-7 to x+7; oy -h puts the feet on y.
        return frame(w, h, -(w / 2), -h);
    }

    static int[] prepend(int first, int[] rest) {
        int[] all = new int[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /** A count, then that many groups of the values that follow, each a short. */
    static void shorts(int group, int... values) {
        // The count is values.length / group, rounded down, yet every value is written, so a list
        // that is not whole groups shifts all later fields.
        if (group > 0) s(values.length / group);
        for (int v : values) s(v);
    }

    static void begin() {
        // Each file starts from an empty buffer; end overwrites an existing file.
        out = new ByteArrayOutputStream();
    }

    static void end(String name) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            out.writeTo(f);
        }
    }

    static void b(int v) {
        out.write(v);
    }

    /**
     * Little-endian, low byte first; only the low 16 bits go out, so -7 gives F9 FF.
     */
    static void s(int v) {
        b(v);
        b(v >> 8);
    }

    /**
     * Low 16 bits first, then the high 16: 0x02040005 gives 05 00 04 02.
     */
    static void in(int v) {
        s(v);
        s(v >> 16);
    }
}
