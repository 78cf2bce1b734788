/*
 * Checks level one's orc (enemies[0]) and archer (enemies[1]): patrol bounds, chase and attacks,
 * sight past a wall, and the ways they die. Phone.until steps up to 200 frames waiting for a state
 * and fails if it is not reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class OrcTest {
    static Level start() throws Exception {
        Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        return Phone.level(0);
    }

    /**
     * With the player far off at 204, the orc in 7 stands at or past 370, its right edge more than
     * 8 pixels short of the rock. Ten frames after it turns, it faces 1 and is back below 370.
     */
    @Test
    public void theOrcPatrolsToItsBoundShortOfTheRockTurnsAndWalksBack() throws Exception {
        Level level = start();
        EnemySprite orc = level.enemies[0];
        Phone.put(204, 167);
        Phone.until(orc, 7);
        assertTrue(orc.x >= 370);
        assertTrue(orc.x + 7 < level.sprites[0].x - 8);
        for (int i = 0; i < 100 && orc.facing == 0; i++) Phone.frames(1);
        Phone.frames(10);
        assertEquals(1, orc.facing);
        assertTrue(orc.x < 370);
    }

    /**
     * From 396 the orc goes to 2 and then 3, whose hit costs one health. With DOWN held it
     * switches to 4, which still reaches the ducking player and leaves it in 12 at health 0.
     */
    @Test
    public void theOrcSpotsChasesAndHitsHighThenLowAtADuckingPlayerUntilItDies() throws Exception {
        Level level = start();
        EnemySprite orc = level.enemies[0];
        PlayerSprite p = Phone.put(396, 167);
        Phone.until(orc, 2);
        Phone.until(orc, 3);
        for (int i = 0; i < 20 && p.health == 2; i++) Phone.frames(1);
        assertEquals(1, p.health);
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.until(orc, 4);
        for (int i = 0; i < 20 && p.health == 1; i++) Phone.frames(1);
        Phone.canvas.keyReleased(Phone.DOWN);
        assertEquals(0, p.health);
        assertEquals(12, p.state);
    }

    /**
     * From 580 the archer never reaches 5 in 60 frames. At 636 it does, and its shot costs one
     * health within 30 frames.
     */
    @Test
    public void aWallHidesThePlayerFromTheArcherWhichShootsAPlayerItSees() throws Exception {
        Level level = start();
        EnemySprite archer = level.enemies[1];
        PlayerSprite p = Phone.put(580, 167);
        for (int i = 0; i < 60; i++) {
            Phone.frames(1);
            assertNotEquals(5, archer.state);
        }
        Phone.put(636, 167);
        Phone.until(archer, 5);
        for (int i = 0; i < 30 && p.health == 2; i++) Phone.frames(1);
        assertEquals(1, p.health);
    }

    /**
     * A sword hit from 308 puts the orc in 6 and then 8. The archer, moved to x 30 beside the
     * player at 76, is in 6 within two frames.
     */
    @Test
    public void orcsDieToTheSwordToFireAndToAFallingRock() throws Exception {
        Level level = start();
        EnemySprite orc = level.enemies[0], archer = level.enemies[1];
        Phone.put(308, 167);
        Phone.tap(Phone.FIRE);
        Phone.frames(3);
        assertEquals(6, orc.state);
        Phone.until(orc, 8);

        Phone.put(76, 167);
        archer.x = 30;
        Phone.frames(2);
        assertEquals(6, archer.state);

        // A player waiting past the rock leads the orc under it.
        level = Phone.level(0);
        orc = level.enemies[0];
        PlayerSprite p = Phone.put(466, 167);
        Phone.until(orc, 3);
        // Each pass first waits for the rock to be due again, so it keeps falling until the orc
        // following the player under it dies.
        for (int i = 0; i < 40 && orc.state != 6; i++) {
            Phone.awaitRock(level);
            Phone.frames(1);
        }
        assertEquals(6, orc.state);
        assertTrue(p.health > 0);
    }
}
