/*
 * Checks level one's pickups, barrels, gate, rock, checkpoint and HUD by placing the player beside
 * each with Phone.put and stepping frames. start builds a fresh level for each check, setting the
 * difficulty before Phone.level so the level starts under it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LevelObjectsTest {
    static Level start(int difficulty) throws Exception {
        Phone.hold();
        LotrCanvas.difficulty = difficulty;
        return Phone.level(0);
    }

    /**
     * The potion at actors[1], by x 116, is left alone (state 0) while health is full. At health 1
     * it is taken, filling health to 2 and moving to 7.
     */
    @Test
    public void potionsFillHealthToTwoAndCloaksToFourOnNormalOrTwoOnExpert() throws Exception {
        Level level = start(LotrCanvas.MODE_NORMAL);
        PlayerSprite p = Phone.put(116, 167);
        Phone.frames(1);
        assertEquals(0, level.actors[1].state);
        p.health = 1;
        Phone.frames(1);
        assertEquals(2, p.health);
        assertEquals(7, level.actors[1].state);
        assertCloakCap(level, 4);
        // start builds a new level, so the expert cap is checked on an untouched cloak.
        assertCloakCap(start(LotrCanvas.MODE_EXPERT), 2);
    }

    /**
     * At the cap the cloak at actors[4] stays untaken. One below the cap, it is taken and brings
     * ammo back up to the cap.
     */
    static void assertCloakCap(Level level, int cap) {
        PlayerSprite p = Phone.put(596, 119);
        p.ammo = cap;
        Phone.frames(1);
        assertEquals(cap, p.ammo);
        assertEquals(0, level.actors[4].state);
        p.ammo = cap - 1;
        Phone.frames(1);
        assertEquals(cap, p.ammo);
        assertEquals(7, level.actors[4].state);
    }

    /**
     * actors[2] starts in 7, the state a taken potion moves to. It turns 0 once the sword breaks
     * the barrel at actors[3] into 10. The barrel at actors[5], struck facing 1, goes from 8 to 1
     * without harm, but standing at 516 afterwards costs one health.
     */
    @Test
    public void theSwordBreaksBarrelsReleasingAPotionOrFireThatBurns() throws Exception {
        Level level = start(LotrCanvas.MODE_NORMAL);
        assertEquals(7, level.actors[2].state);
        Phone.put(180, 167);
        Phone.frames(1);
        Phone.tap(Phone.FIRE);
        Phone.frames(6);
        assertEquals(10, level.actors[3].state);
        assertEquals(0, level.actors[2].state);

        assertEquals(8, level.actors[5].state);
        PlayerSprite p = Phone.put(532, 119);
        p.facing = 1;
        Phone.tap(Phone.FIRE);
        Phone.frames(6);
        assertEquals(1, level.actors[5].state);
        assertEquals(2, p.health);
        Phone.put(516, 119);
        Phone.frames(1);
        assertEquals(1, p.health);
    }

    /**
     * Held right from 860 for 20 frames, the player's right edge (x + 7) stays short of 880, and
     * an arrow added at 940 is removed (effect slot 0 back to 0) without harm. The lever goes to
     * 11, and while the player is in 23 the gate is in 12 with targetX at its x minus 64, half the
     * 128-pixel screen. Once the gate is in 13, the same arrow hits and the player walks past 890.
     */
    @Test
    public void theGateStopsThePlayerAndArrowsUntilItsLeverOpensItWithTheCameraOnIt() throws Exception {
        Level level = start(LotrCanvas.MODE_NORMAL);
        PlayerSprite p = Phone.put(860, 167);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(20);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertTrue(p.x + 7 < 880);

        Phone.put(836, 167);
        level.addEffect(940, 145, 1);
        Phone.frames(8);
        assertEquals(0, level.effectState[0]);
        assertEquals(2, p.health);

        Phone.put(828, 167);
        Phone.tap(Phone.UP);
        assertEquals(11, level.actors[7].state);
        for (int i = 0; i < 20 && p.state != 23; i++) Phone.frames(1);
        assertEquals(12, level.actors[8].state);
        assertEquals(level.actors[8].x - 64, level.targetX);
        for (int i = 0; i < 40 && p.state != 0; i++) Phone.frames(1);
        assertEquals(13, level.actors[8].state);

        Phone.put(836, 167);
        level.addEffect(940, 145, 1);
        Phone.frames(12);
        assertEquals(1, p.health);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(30);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertTrue(p.x > 890);
    }

    /**
     * awaitRock returns when the rock is due; twelve frames later the player under it at 436 has
     * no health left.
     */
    @Test
    public void aFallingRockKillsThePlayerUnderIt() throws Exception {
        Level level = start(LotrCanvas.MODE_NORMAL);
        PlayerSprite p = Phone.put(436, 167);
        Phone.awaitRock(level);
        Phone.frames(12);
        assertEquals(0, p.health);
    }

    /**
     * On normal, helpTextIndex is 0 and standing at 484 sets respawnX to 480. On expert both stay
     * -1.
     */
    @Test
    public void checkpointsAndHelpTextsWorkOnNormalOnly() throws Exception {
        Level level = start(LotrCanvas.MODE_NORMAL);
        Phone.frames(1);
        assertEquals(0, level.helpTextIndex);
        PlayerSprite p = Phone.put(484, 167);
        Phone.frames(1);
        assertEquals(480, p.respawnX);
        level = start(LotrCanvas.MODE_EXPERT);
        Phone.frames(1);
        assertEquals(-1, level.helpTextIndex);
        p = Phone.put(484, 167);
        Phone.frames(1);
        assertEquals(-1, p.respawnX);
    }

    /**
     * On HUD row 4, health 2 and one cloak light pixels 18 and 121. At health 1 with no cloaks,
     * pixel 5 stays lit while 18 and 121 turn black.
     */
    @Test
    public void theHudShowsHealthAndCloaks() throws Exception {
        Level level = start(LotrCanvas.MODE_EXPERT);
        PlayerSprite p = level.player;
        Phone.frames(1);
        assertNotEquals(0, Phone.pixel(18, 4));
        assertNotEquals(0, Phone.pixel(121, 4));
        p.health = 1;
        p.ammo = 0;
        Phone.frames(1);
        assertNotEquals(0, Phone.pixel(5, 4));
        assertEquals(0, Phone.pixel(18, 4));
        assertEquals(0, Phone.pixel(121, 4));
    }
}
