/*
 * Checks the player's moves on level one with the orcs struck down first, so only the moves under
 * test change its state. It covers stepping and running on the 8-pixel grid, jumps and air
 * attacks, ducking, the ladder, the cloak, fall damage and the gap needed between hits. Results
 * are read from state numbers, position and health after stepping Phone frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PlayerTest {
    /** Level 1 on expert (no help texts), its orcs struck down, the player at x on the ground. */
    static PlayerSprite start(int x) throws Exception {
        Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_EXPERT;
        Level level = Phone.level(0);
        for (EnemySprite orc : level.enemies) orc.strike();
        Phone.frames(10);
        return Phone.put(x, 167);
    }

    /**
     * A tap from 108 is a one-cell step in state 2, ending at 116. RIGHT held for 12 frames
     * becomes a run in state 3, and on release it stops with x % 8 == 4, on the same grid as 108
     * and 116. A tap the other way only turns, in state 1, leaving facing 1.
     */
    @Test
    public void aTapStepsOneCellHoldingRunsAndTheOtherWayTurns() throws Exception {
        PlayerSprite p = start(108);
        Phone.tap(Phone.RIGHT);
        assertEquals(2, p.state);
        Phone.until(p, 0);
        assertEquals(116, p.x);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(12);
        assertEquals(3, p.state);
        assertTrue(p.x > 140);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.until(p, 0);
        assertEquals(4, p.x % 8);
        Phone.tap(Phone.LEFT);
        assertEquals(1, p.state);
        Phone.until(p, 0);
        assertEquals(1, p.facing);
    }

    /**
     * A jump (16) from 167 peaks at 137, 30 pixels up, within six frames. FIRE in the air passes
     * through 10 and 9 and lands back at 167.
     */
    @Test
    public void aJumpRisesAndComesDownAndFireInTheAirAttacks() throws Exception {
        PlayerSprite p = start(108);
        Phone.tap(Phone.UP);
        assertEquals(16, p.state);
        int top = p.y;
        for (int i = 0; i < 6; i++) {
            Phone.frames(1);
            top = Math.min(top, p.y);
        }
        assertEquals(137, top);
        Phone.tap(Phone.FIRE);
        Phone.until(p, 10);
        Phone.until(p, 9);
        Phone.until(p, 0);
        assertEquals(167, p.y);

        // Landing by the closed gate, the attack the jump goes into is called off and strikes nothing.
        Level level = Phone.level(0);
        p = Phone.put(868, 167);
        Phone.tap(Phone.UP);
        Phone.frames(3);
        Phone.tap(Phone.FIRE);
        Phone.until(p, 10);
        // The orc is put 8 pixels behind the player while the called-off attack plays; a real
        // strike would have put it in 6.
        level.enemies[0].x = p.x - 8;
        Phone.until(p, 0);
        assertNotEquals(6, level.enemies[0].state);
    }

    /**
     * DOWN held ducks (11). FIRE from there attacks in 24 and passes through 9 back into the duck
     * while DOWN stays down.
     */
    @Test
    public void downDucksAndFireAttacksFromTheDuck() throws Exception {
        PlayerSprite p = start(108);
        Phone.canvas.keyPressed(Phone.DOWN);
        assertEquals(11, p.state);
        Phone.tap(Phone.FIRE);
        assertEquals(24, p.state);
        Phone.until(p, 9);
        Phone.until(p, 11);
        Phone.canvas.keyReleased(Phone.DOWN);
    }

    /**
     * From 540 on the ground, holding UP climbs until the player stands on platform 1 at y 119.
     * DOWN there starts the climb down in state 7, ending on platform 0 at 167.
     */
    @Test
    public void theLadderIsClimbedUpAndDown() throws Exception {
        PlayerSprite p = start(540);
        Phone.canvas.keyPressed(Phone.UP);
        for (int i = 0; i < 60 && !(p.state == 0 && p.platform == 1); i++) Phone.frames(1);
        Phone.canvas.keyReleased(Phone.UP);
        assertEquals(1, p.platform);
        assertEquals(119, p.y);
        Phone.canvas.keyPressed(Phone.DOWN);
        assertEquals(7, p.state);
        for (int i = 0; i < 60 && p.state != 0; i++) Phone.frames(1);
        Phone.canvas.keyReleased(Phone.DOWN);
        assertEquals(0, p.platform);
        assertEquals(167, p.y);
    }

    /**
     * Expert starts with one cloak, which HIDE spends to enter state 21. Once the animation
     * finishes, the camera centres on the player (x - 64) and a hit costs nothing. A move key ends
     * the cloak, and with no cloak left HIDE does nothing.
     */
    @Test
    public void theCloakCostsOneHidesThePlayerFromHarmAndAKeyEndsIt() throws Exception {
        PlayerSprite p = start(108);
        assertEquals(1, p.ammo);
        Phone.tap(Phone.HIDE);
        assertEquals(21, p.state);
        assertEquals(0, p.ammo);
        Phone.frames(10);
        assertTrue(p.finished);
        assertEquals(p.x - 64, LotrCanvas.level.targetX);
        p.takeDamage(p.x, 1);
        assertEquals(2, p.health);
        Phone.tap(Phone.RIGHT);
        assertNotEquals(21, p.state);
        Phone.until(p, 0);
        Phone.tap(Phone.HIDE);
        assertNotEquals(21, p.state);
    }

    /**
     * From 684 on the upper floor, UP reaches y 47. The 72-pixel drop to 119 costs one health, the
     * 48-pixel one from the ledge costs none, and 120 pixels kills. fall pins the bounds from full
     * health: 50 and 80 each cost one of two, and 81 kills.
     */
    @Test
    public void fallsOfFiftyPixelsHurtAndOfOverEightyKill() throws Exception {
        PlayerSprite p = start(108);
        Phone.put(684, 119);
        holdUntilOnAnotherFloor(Phone.UP);
        assertEquals(47, p.y);
        holdUntilOnAnotherFloor(Phone.LEFT);   // off the upper floor onto the ledge: 72 pixels
        assertEquals(119, p.y);
        assertEquals(1, p.health);
        holdUntilOnAnotherFloor(Phone.RIGHT);  // off the ledge's end to the ground: 48
        assertEquals(167, p.y);
        assertEquals(1, p.health);
        Phone.put(684, 119);
        holdUntilOnAnotherFloor(Phone.UP);
        holdUntilOnAnotherFloor(Phone.RIGHT);  // off the upper floor to the ground: 120
        assertEquals(167, p.y);
        assertEquals(0, p.health);
        assertEquals(12, p.state);
        assertEquals(1, fall(50).health);
        assertEquals(1, fall(80).health);
        assertEquals(0, fall(81).health);
    }

    /** Holds the key until the player stands on another floor or lies dead, 200 frames at most. */
    static void holdUntilOnAnotherFloor(int key) {
        PlayerSprite p = LotrCanvas.level.player;
        int from = p.platform;
        Phone.canvas.keyPressed(key);
        // State 12 also ends the loop, so a fatal fall does not run the full 200 frames.
        for (int i = 0; i < 200 && !((p.state == 0 || p.state == 12) && p.platform != from); i++) Phone.frames(1);
        Phone.canvas.keyReleased(key);
    }

    /**
     * A fresh level gives full health; the player starts height pixels above the ground and the
     * wait lasts while it is in 14, up to 30 frames.
     */
    static PlayerSprite fall(int height) throws Exception {
        PlayerSprite p = start(116);
        Phone.put(116, 167 - height).startFalling();
        for (int i = 0; i < 30 && p.state == 14; i++) Phone.frames(1);
        assertEquals(167, p.y);
        return p;
    }

    /**
     * The first hit puts the player in 13 and takes one health. A hit at once and another after
     * four frames are both ignored; one after the fifth frame takes the last health and leaves
     * state 12.
     */
    @Test
    public void hitsWithinFourFramesOfTheLastAreIgnored() throws Exception {
        PlayerSprite p = start(108);
        p.takeDamage(p.x + 10, 1);
        assertEquals(13, p.state);
        p.takeDamage(p.x + 10, 1);
        Phone.frames(4);
        p.takeDamage(p.x + 10, 1);
        assertEquals(1, p.health);
        Phone.frames(1);
        p.takeDamage(p.x + 10, 1);
        assertEquals(0, p.health);
        assertEquals(12, p.state);
    }
}
