/**
 * Runs one enemy's behaviour per tick. advanceFrame first decides whether to attack, using
 * distance, a vertical window around the player, a recent sighting or a wall-free line to the
 * player. It then plays out an attack or struck state, or, when idle, picks an attack, a walk or a
 * patrol step. The sheet, animation table and frame data are static and shared, and the
 * constructor copies them in and reads LotrCanvas.level.player, so that player must exist first.
 * The ticks counter is compared with lastSeenTick, lastAttackTick and lastTurnTick to pace
 * chasing, attacks and turns.
 */
public class EnemySprite extends Sprite {
    public static Sprite2 sharedSheet;
    public static int[] sharedAnimations;
    public static byte[] sharedFrameData;
    public boolean isAggressive;
    public int startDirection;
    public int patrolLeft;
    public int patrolRight;
    public PlayerSprite player;
    public int lastTurnTick;
    /**
     * Ticks spent in state 7 before turning round; with 0, patrol returns early every tick, so the
     * enemy never leaves state 7 on its own.
     */
    public int turnIntervalTicks;
    /**
     * reset sets this to -20, which advanceFrame reads as no attack yet, letting the first attack
     * skip attackCooldown.
     */
    public int lastAttackTick;
    public int attackCooldown;
    public boolean shouldAttack;
    public boolean aggressiveOnSight;
    public short segmentStart;
    public short segmentEnd;
    public int ticks;
    public int lastSeenTick;
    public int spawnX;
    public int spawnY;

    public EnemySprite() {
        sprite = sharedSheet;
        animations = sharedAnimations;
        frameData = sharedFrameData;
        player = LotrCanvas.level.player;
    }

    /**
     * States 0, 7 and 8 replace the requested animation with 0 for aggressive enemies and 1
     * otherwise. A repeated request for state 2 only advances the frame, so the walk animation is
     * not restarted every tick.
     */
    public void setState(int newState, int anim) {
        if (newState == 0 || newState == 7 || newState == 8) {
            anim = isAggressive ? 0 : 1;
        }
        if (newState == 2 && state == 2) {
            super.advanceFrame();
            return;
        }
        if (newState == 7) {
            lastTurnTick = ticks;
        }
        if (newState == 3 || newState == 4 || newState == 5) {
            lastAttackTick = ticks;
        }
        super.setState(newState, anim);
    }

    public void reset() {
        x = spawnX;
        y = spawnY;
        facing = startDirection;
        lastAttackTick = -20;
        lastSeenTick = -20;
        shouldAttack = false;
        ticks = 0;
        // segments holds three shorts per platform (y, left x, right x); the x range is cached
        // here for chooseAction and patrol margins.
        segmentStart = LotrCanvas.level.segments[(platform * 3 + 1)];
        segmentEnd = LotrCanvas.level.segments[(platform * 3 + 2)];
        setState(0, -1);
    }

    /**
     * Sets shouldAttack when any enemy in state 6 on this platform, or this enemy itself, is
     * within 40 pixels horizontally; for example, x 100 against x 130 gives 30 and triggers it.
     */
    public void detectTarget() {
        EnemySprite[] enemies = LotrCanvas.level.enemies;
        int count = LotrCanvas.level.enemyCount;
        for (int i = 0; i < count; i++) {
            Sprite other = enemies[i];
            if (other.state == 6 && (other.platform == platform || other == this)) {
                int distance = other.x - x;
                if (distance < 0) {
                    distance = -distance;
                }
                if (distance < 40) {
                    shouldAttack = true;
                    lastSeenTick = ticks;
                    return;
                }
            }
        }
    }

    public void advanceFrame() {
        if (state == 8) {
            return;
        }
        // While the player is in state 22 or 23, the lever sequence, enemies stop entirely, and
        // their tick counter does not advance either.
        if (player.state == 22 || player.state == 23) {
            return;
        }
        ticks += 1;
        int dist = player.x - x;
        if (dist < 0) {
            dist = -dist;
        }
        shouldAttack = false;
        // An enemy with aggressiveOnSight that is not aggressive wants to attack on every tick,
        // with no range or sight test.
        if (aggressiveOnSight && !isAggressive) {
            shouldAttack = true;
        } else if (player.state != 21) {
            // Vertical window: the enemy's y must lie from player.y - 16 to player.y + 20; with
            // the player at y 100, that is 84 to 120.
            if ((y >= player.y - 16) && (y - 20 <= player.y)) {
                if (dist <= 3) {
                    lastSeenTick = ticks;
                    shouldAttack = true;
                } else if (dist <= 100) {
                    // A sighting within the last 10 ticks keeps the chase going without a new
                    // line-of-sight test; otherwise the enemy must be facing the player.
                    if (ticks - lastSeenTick < 10) {
                        shouldAttack = true;
                        lastSeenTick = ticks;
                    } else if (((player.x >= x) && (facing == 0)) || ((player.x <= x) && (facing == 1))) {
                        int chestY = y - 15;
                        int minX = x;
                        int maxX = player.x;
                        if (player.x < x) {
                            minX = player.x;
                            maxX = x;
                        }
                        short[] zones = LotrCanvas.level.zones;
                        int zCount = LotrCanvas.level.zoneCount;
                        // Line of sight is clear when no wall crosses chest height between the two
                        int j;
                        // j stops at the first zone whose x lies between minX and maxX and whose
                        // top-to-bottom range contains chestY.
                        for (j = 0; (j < zCount)
                                && ((zones[(j * 4 + 1)]) > chestY || ((zones[(j * 4 + 2)]) < chestY) || ((zones[(j * 4)]) < minX) || ((zones[(j * 4)]) > maxX)); j++) {
                        }
                        if (j == zCount) {
                            shouldAttack = true;
                            lastSeenTick = ticks;
                        }
                    }
                }
            }
        }
        switch (state) {
            case 3:
            case 4:
                super.advanceFrame();
                // Melee hits land only within 37 pixels and inside the same vertical window. State
                // 3 hurts from frame 6 unless the player is in state 11 or 24, and state 4 hurts
                // from frame 3. These checks run every tick, and takeDamage ignores repeats within
                // 4 frames.
                if (dist <= 37 && y >= player.y - 16 && y - 20 <= player.y) {
                    if (state == 3 && frame >= 6) {
                        if (player.state != 11 && player.state != 24) {
                            player.takeDamage(x, 1);
                        }
                    } else if (state == 4 && frame >= 3) {
                        player.takeDamage(x, 1);
                    }
                }
                if (finished) {
                    lastSeenTick = ticks;
                    setState(0, -1);
                }
                return;
            case 5:
                super.advanceFrame();
                // The effect spawns at y - 22, facing the enemy's way, on frame 9 of the state 5
                // animation.
                if (frame == 9 && !finished) {
                    LotrCanvas.level.addEffect(x, y - 22, facing);
                }
                if (finished) {
                    lastSeenTick = ticks;
                    setState(0, -1);
                }
                return;
            case 6:
                super.advanceFrame();
                if (finished) {
                    // State 8 makes advanceFrame return at once, so a struck enemy stays inert
                    // until reset.
                    setState(8, -1);
                }
                return;
            default:
                if (!shouldAttack) {
                    detectTarget();
                }
                if (!shouldAttack) {
                    patrol();
                    return;
                }
                // Facing 0 turns round when the player is to the left of x; facing 1 turns round
                // when the player is at or right of x.
                if ((facing == 0 && player.x < x) || (facing != 0 && player.x >= x)) {
                    facing = (1 - facing);
                }
                // The left clause lets an enemy that has not yet attacked act at once if the
                // player is alive and not in state 13. Otherwise it waits attackCooldown ticks
                // from the last attack start; with cooldown 15 and lastAttackTick 40, it may act
                // from tick 55.
                if ((player.health > 0 && player.state != 13 && lastAttackTick == -20) || ticks - lastAttackTick >= attackCooldown) {
                    if (isAggressive) {
                        chooseAction(dist);
                    } else {
                        setState(5, 5);
                    }
                }
                return;
        }
    }

    /**
     * Acts only when its y is within player.y - 30 to player.y + 20. Within 37 pixels with no trap
     * between, it uses melee state 3, or state 4 against a player in state 11, provided the
     * tighter vertical window holds. Further away, it walks in state 2 while it keeps 25 pixels
     * from segmentEnd or 10 from segmentStart.
     */
    public void chooseAction(int dist) {
        if ((y < player.y - 30) || (y > player.y + 20)) {
            return;
        }
        if (dist <= 37 && !isBlockedByTrap()) {
            if ((y < player.y - 20) || (y - 20 > player.y)) {
                setState(0, -1);
            } else if (player.state != 11) {
                setState(3, 3);
            } else {
                setState(4, 4);
            }
        } else if ((facing == 0 && (x < segmentEnd - 25)) || ((facing == 1) && (x > segmentStart + 10))) {
            setState(2, 2);
        } else {
            setState(0, -1);
        }
    }

    /**
     * A trap here is an active actor in state 1 at exactly this y whose x, widened 4 pixels each
     * side, overlaps the span between enemy and player.
     */
    public boolean isBlockedByTrap() {
        Enemy[] traps = LotrCanvas.level.activeActors;
        int count = LotrCanvas.level.activeActorCount;
        for (int j = 0; j < count; j++) {
            Sprite trap = traps[j];
            if ((trap.state == 1) && (trap.y == y)) {
                int minX;
                int maxX;
                if (player.x <= x) {
                    minX = player.x;
                    maxX = x;
                } else {
                    minX = x;
                    maxX = player.x;
                }
                if ((minX <= trap.x + 4) && (maxX >= trap.x - 4)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-aggressive enemies only stand in state 7 and turn every turnIntervalTicks. Aggressive
     * ones walk until patrolLeft/patrolRight or 10 pixels from the segment end, then wait in state
     * 7.
     */
    public void patrol() {
        if (state == 7) {
            if (turnIntervalTicks == 0) {
                return;
            }
            if (ticks - lastTurnTick <= turnIntervalTicks) {
                return;
            }
            facing = (1 - facing);
            setState(0, -1);
            return;
        }
        if (!isAggressive) {
            setState(7, -1);
            return;
        }
        if (facing == 0) {
            if (x >= patrolRight || x >= segmentEnd - 10) {
                setState(7, -1);
                return;
            }
            setState(2, 2);
        } else {
            if (x <= patrolLeft || x <= segmentStart + 10) {
                setState(7, -1);
                return;
            }
            setState(2, 2);
        }
    }

    /**
     * Already struck or finished enemies ignore further hits. Setting player.attackUsed stops the
     * same swing from striking another enemy.
     */
    public void strike() {
        if (state == 6 || state == 8) {
            return;
        }
        LotrCanvas.playSound(9);
        player.attackUsed = true;
        setState(6, 6);
    }
}
