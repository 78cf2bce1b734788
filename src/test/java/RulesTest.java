/*
 * Checks engine rules against level data and hand-built input: the little-endian resource readers,
 * and how every shipped level's floors, ladders and tiles fit together. It also covers animation
 * and anchor rules, wide mirrored frames, floor lookup, camera and culling, the score formula, the
 * saved record's byte layout and text wrapping. Most tests build level one on normal through start
 * and read LotrCanvas and Level fields directly.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class RulesTest {
    static Level start(int n) throws Exception {
        Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        return Phone.level(n);
    }

    /**
     * anims.pk begins with a short read as 24 and an int read as 0x01010000, low byte first. The
     * anonymous stream then returns one byte per call, counting up from 1, so readBytes must keep
     * reading until four calls fill the buffer with 1, 2, 3, 4.
     */
    @Test
    public void theReadersAreLittleEndianAndReadBytesFillsItsBuffer() throws Exception {
        LotrCanvas.openResource("anims.pk");
        assertEquals(24, LotrCanvas.readShort());
        assertEquals(0x01010000, LotrCanvas.readInt());
        LotrCanvas.closeResource();
        LotrCanvas.resourceStream = new InputStream() {
            int next = 1;

            public int read() {
                return next++;
            }

            public int read(byte[] b, int off, int len) {
                b[off] = (byte) read();
                return 1;
            }
        };
        byte[] bytes = new byte[4];
        LotrCanvas.readBytes(bytes);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bytes);
        LotrCanvas.closeResource();
    }

    @Test
    public void everyShippedLevelStandsOnItsFloorsAndDrawsFromItsTileSheet() throws Exception {
        for (int n = 0; n < 6; n++) {
            Level level = start(n);
            // Levels one to three use palette offset 0 and levels four to six use 85. Every placed
            // object must have found a floor, -1 meaning none.
            assertEquals(n < 3 ? 0 : 85, level.paletteOffset);
            assertNotEquals(-1, level.player.platform);
            for (int i = 0; i < level.enemyCount; i++) assertNotEquals(-1, level.enemies[i].platform);
            for (int i = 0; i < level.actorCount; i++) assertNotEquals(-1, level.actors[i].platform);
            for (int i = 0; i < level.spriteCount; i++) assertNotEquals(-1, level.sprites[i].platform);
            for (int i = 0; i < level.triggers.length; i += 3) {  // each ladder's x on both its floors
                int x = level.triggers[i + 2];
                for (int end = 0; end < 2; end++) {
                    // Triggers come in threes (two floor indices, then x), and floor f's bounds
                    // sit at segments[3f + 1] and segments[3f + 2].
                    int floor = level.triggers[i + end] * 3;
                    assertTrue(level.segments[floor + 1] <= x && x <= level.segments[floor + 2]);
                }
            }
            // Each palette int holds three tile bytes at shifts 0, 8 and 16, with 255 skipped. A
            // tile is looked up in tileRemap at tile + paletteOffset, where -1 means it draws as
            // itself, and the sheet must hold pixels for the result.
            for (int i = 0; i < level.tilePalette.length; i++) {
                for (int shift = 0; shift < 24; shift += 8) {
                    int tile = level.tilePalette[i] >> shift & 0xff;
                    if (tile == 255) continue;
                    int remap = level.tileRemap[tile + level.paletteOffset];
                    assertNotNull(level.renderer.pixels[remap == -1 ? tile : remap]);
                }
            }
            Phone.frames(1);
        }
        Phone.menu();
        int[][] menus = Phone.canvas.menuItems;
        // Every menu item's text must measure under 128 pixels, the screen width.
        for (int m = 0; m < menus.length; m++) {
            for (int i = 0; i < menus[m].length; i++) {
                assertTrue(LotrCanvas.measureText(LotrCanvas.getText(menus[m][i])) < 128);
            }
        }
    }

    /**
     * Rock animation 1 finishes on its second advance and stays on frame 1, while animation 0
     * loops back to frame 0. For the player, setState(2, 2) moves x by +2 facing 0 (300 to 302)
     * and by -2 facing 1 (302 back to 300). After setState(9, 10), setFrame(1) reads back from
     * getFrame as 15.
     */
    @Test
    public void animationsLoopOrFinishAndAnchoredFramesMoveByFacing() throws Exception {
        Level level = start(0);
        Sprite rock = level.sprites[0];
        rock.setAnimation(1);
        rock.advanceFrame();
        assertFalse(rock.finished);
        rock.advanceFrame();
        assertTrue(rock.finished);
        assertEquals(1, rock.frame);
        rock.setAnimation(0);
        rock.advanceFrame();
        assertEquals(0, rock.frame);
        assertFalse(rock.finished);

        PlayerSprite p = Phone.put(300, 167);
        p.setState(2, 2);
        assertEquals(302, p.x);
        p.facing = 1;
        p.setState(2, 2);
        assertEquals(300, p.x);
        assertEquals(1, p.getFrame());
        p.setState(9, 10);
        p.setFrame(1);
        assertEquals(15, p.getFrame());
    }

    /**
     * The frame is 130 wide, 2 more than the screen, and every pixel uses colour 1; a colour in
     * pixels[0][129] shows the last column was unpacked. Drawn mirrored at 200, it is placed by
     * its full width at 200 - 130 = 70 and cut to 128 - 70 = 58 columns, starting 130 - 58 = 72
     * in. So column 70 is white and 69 is not drawn.
     */
    @Test
    public void aFrame130WideUnpacksWholeAndMirroredIsPlacedAndCutByItsFullWidth() throws Exception {
        start(0);
        // Two colours (white second), one frame 130 by 1, flag 6: a byte a pixel, expanded at load.
        byte[] head = { 2, 0, 0, 0, -1, 0x0f, 1, 0, (byte) 130, 1, 0, 0, 0, 6 };
        byte[] sheet = new byte[head.length + 130];
        System.arraycopy(head, 0, sheet, 0, head.length);
        java.util.Arrays.fill(sheet, head.length, sheet.length, (byte) 1);
        LotrCanvas.resourceStream = new java.io.ByteArrayInputStream(sheet);
        Sprite2 wide = new Sprite2();
        // load reads the sheet from resourceStream as set above.
        wide.load(null);
        LotrCanvas.closeResource();
        assertEquals(0x0fff, wide.pixels[0][129]);
        wide.drawFrameAt(0, 200, 0, 1);
        assertEquals(70, wide.posX);
        assertEquals(58, wide.drawWidth);
        assertEquals(72, wide.cropX);
        assertEquals(0xffffff, Phone.pixel(70, 0));
        assertNotEquals(0xffffff, Phone.pixel(69, 0));
    }

    /**
     * Near x 536, floor 1 lies above floor 0. Searching down from y 100 finds 1, from 120 finds 0,
     * at x 300 only 0 is there, and from 168 or at x 2000 nothing is. With exact set, a floor
     * matches only at the player's own y: 119 finds floor 1 at x 600, 118 finds none.
     */
    @Test
    public void findPlatformFindsTheClosestFloorBelowOrTheExactOne() throws Exception {
        PlayerSprite p = start(0).player;
        assertEquals(1, p.findPlatform(536, 100, false));
        assertEquals(0, p.findPlatform(536, 120, false));
        assertEquals(0, p.findPlatform(300, 100, false));
        assertEquals(-1, p.findPlatform(536, 168, false));
        assertEquals(-1, p.findPlatform(2000, 100, false));
        p.y = 119;
        assertEquals(1, p.findPlatform(600, 0, true));
        p.y = 118;
        assertEquals(-1, p.findPlatform(600, 0, true));
    }

    /**
     * Facing 0 the camera aims 35 left of the player, facing 1 91 left, and vertically at 192 -
     * 128 = 64. It clamps to 0 and to 1024 - 128 = 896. moveCamera steps from 0 towards 100 by 7,
     * and from 7 towards 9 by 1, to 8.
     */
    @Test
    public void theCameraLeadsByFacingAndStaysInsideTheMap() throws Exception {
        Level level = start(0);
        PlayerSprite p = Phone.put(404, 167);
        assertEquals(404 - 35, level.targetX);
        assertEquals(192 - 128, level.targetY);
        p.facing = 1;
        level.updateCamera(false);
        assertEquals(404 - 91, level.targetX);
        Phone.put(20, 167);
        assertEquals(0, level.targetX);
        Phone.put(1004, 167);
        assertEquals(1024 - 128, level.targetX);
        level.scrollX = 0;
        level.targetX = 100;
        level.moveCamera();
        assertEquals(7, level.scrollX);
        level.targetX = 9;
        level.moveCamera();
        assertEquals(8, level.scrollX);
    }

    /**
     * With the view at 0,64, two actors and no enemies are kept. At x 560 only the archer is,
     * until the orc is moved to 600 and joins it. At 860 with the view raised to -60, only the
     * gate at actors[8] is kept.
     */
    @Test
    public void cullingKeepsWhatIsNearTheViewWithPatrolsAndTallGates() throws Exception {
        Level level = start(0);
        level.scrollY = 64;
        level.scrollX = 0;
        level.cullEntities();
        assertEquals(2, level.activeActorCount);
        assertEquals(0, level.activeEnemyCount);
        level.scrollX = 560;
        level.cullEntities();
        assertEquals(1, level.activeEnemyCount);
        assertSame(level.enemies[1], level.activeEnemies[0]);
        level.enemies[0].x = 600;
        level.cullEntities();
        assertEquals(2, level.activeEnemyCount);
        level.scrollX = 860;
        level.scrollY = -60;
        level.cullEntities();
        assertEquals(1, level.activeActorCount);
        assertSame(level.actors[8], level.activeActors[0]);
    }

    /**
     * Seconds count against the score only past 77 on level one. Two misses and 10 seconds over
     * give 6000, while 1000 seconds over are held at the floor of 500.
     */
    @Test
    public void theScoreLosesForMissesAndSecondsOverParDownToAFloorOf500() throws Exception {
        assertEquals(6000, score(2, 77 + 10));
        assertEquals(500, score(0, 77 + 1000));
    }

    /**
     * Moving startMillis back makes the level look that many seconds old. Zeroing the best score
     * makes sure the finished score is stored.
     */
    static int score(int misses, int seconds) throws Exception {
        Level level = start(0);
        level.player.missCount = misses;
        level.player.startMillis -= seconds * 1000L;
        LotrCanvas.bestScores[0] = 0;
        Phone.put(948, 167);
        Phone.frames(2);
        assertEquals(LotrCanvas.LEVEL_COMPLETE_SCREEN, LotrCanvas.state);
        return LotrCanvas.bestScores[0];
    }

    /**
     * The record holds normal and expert progress, then one byte each for sound, vibration and
     * difficulty, then six scores as two-byte little-endian values. 8000 is 0x1f40, giving 0x40,
     * 0x1f, and 300 is 0x012c, giving 44, 1, so the record is 5 + 12 = 17 bytes. 0xffff, stored as
     * -1, -1, loads back as 65535, so the values are read unsigned.
     */
    @Test
    public void theSavedRecordIsSeventeenBytesThatLoadConfigReadsBack() throws Exception {
        Phone.hold();
        LotrCanvas.normalProgress = 3;
        LotrCanvas.expertProgress = 2;
        LotrCanvas.soundOn = false;
        LotrCanvas.vibrationOn = true;
        LotrCanvas.difficulty = LotrCanvas.MODE_EXPERT;
        LotrCanvas.bestScores = new int[] { 8000, 0x1234, 0xffff, 1, 300, 0 };
        LotrCanvas.saveConfig();
        RecordStore store = RecordStore.openRecordStore("lotr-conf", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertArrayEquals(new byte[] { 3, 2, 0, 1, 1, 0x40, 0x1f, 0x34, 0x12, -1, -1, 1, 0, 44, 1, 0, 0 },
                record);
        LotrCanvas.normalProgress = LotrCanvas.expertProgress = LotrCanvas.difficulty = 0;
        LotrCanvas.soundOn = true;
        LotrCanvas.vibrationOn = false;
        LotrCanvas.bestScores = new int[6];
        LotrCanvas.loadConfig();
        assertEquals(3, LotrCanvas.normalProgress);
        assertEquals(2, LotrCanvas.expertProgress);
        assertFalse(LotrCanvas.soundOn);
        assertTrue(LotrCanvas.vibrationOn);
        assertEquals(LotrCanvas.MODE_EXPERT, LotrCanvas.difficulty);
        assertArrayEquals(new int[] { 8000, 0x1234, 0xffff, 1, 300, 0 }, LotrCanvas.bestScores);
    }

    /**
     * A newline always breaks a line, and each line must measure under the width. Joining the
     * lines with single spaces gives back the words unchanged. A 20-letter word wider than 40
     * pixels is cut into pieces that join back without loss.
     */
    @Test
    public void wrapTextBreaksAtNewlinesAndSeparatorsAndCutsWordsWiderThanTheLine() throws Exception {
        Phone.menu();
        assertArrayEquals(new String[] { "uno dos", "tres" }, LotrCanvas.wrapText("uno dos\ntres", 128, false));
        String[] lines = LotrCanvas.wrapText("uno, dos tres cuatro cinco", 60, true);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(LotrCanvas.measureText(lines[i]) < 60);
            all.append(lines[i]).append(' ');
        }
        assertEquals("uno, dos tres cuatro cinco ", all.toString());
        lines = LotrCanvas.wrapText("abcdefghijklmnopqrst", 40, true);
        assertTrue(lines.length > 1);
        all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(LotrCanvas.measureText(lines[i]) < 40);
            all.append(lines[i]);
        }
        assertEquals("abcdefghijklmnopqrst", all.toString());
    }
}
