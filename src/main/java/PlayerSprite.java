/**
 * Player character: walking, ladder climbing, jumping, levers, attacks, falling and damage,
 * driven by state numbers.
 */
public class PlayerSprite extends Sprite {
    public int health;
    public int ammo;
    public boolean barrelStruck;
    /**
     * Cleared when state 9 begins and set on the first hit, so each swing strikes at most one
     * enemy.
     */
    public boolean attackUsed;
    /**
     * Height where the current fall began; updateFall measures fall damage from it.
     */
    public int fallStartY;
    public int hitboxLeft;
    public int hitboxRight;
    public int hitboxTop;
    public int hitboxBottom;
    /**
     * frameCount at the last setState; updateRun keeps a run going for at least 4 frames from it.
     */
    public int lastStateTick;
    /**
     * A value of -1 means respawn uses startX and startY instead.
     */
    public int respawnX;
    public int respawnY;
    public int startX;
    public int startY;
    public long startMillis;
    public int missCount;
    public boolean hitWall;
    /**
     * True for states whose frames carry movement; setFrame only applies wall and floor push-back
     * when set, and advanceFrame only checks for falls when set.
     */
    public boolean stepping;
    public int lastHitTick;
    public int ladderTop;
    public int ladderBottom;
    public int lastJumpY;
    /**
     * Index into level.actors of the gate tied to the lever being pulled.
     */
    public int linkedIndex;
    public boolean stopAfterStep;
    /**
     * Key bits copied from LotrCanvas.keys during a jump and acted on during its later frames or
     * on landing.
     */
    public int inputBuffer;
    /**
     * Set when an attack starts from state 24, so updateAttacking returns to state 11 instead of
     * idle.
     */
    public boolean pendingAttack;

    private boolean keyHeld(int key) {
        return LotrCanvas.isHeld(key);
    }

    private void releaseKey(int key) {
        LotrCanvas.keys &= ~key;
    }

    /**
     * Shifts the hitbox offX pixels the way the player faces and fails if any zone's x falls
     * inside it while the zone's height overlaps. For example, at x 50, facing 0 with offX 6, the
     * span is 49 to 63, so a wall at 60 blocks. canMove(0) tests the current spot.
     */
    public boolean canMove(int offX) {
        if (facing != 0) {
            offX = -offX;
        }
        short[] walls = LotrCanvas.level.zones;
        int count = LotrCanvas.level.zoneCount;
        for (int i = 0; i < count; i++) {
            short wallX = walls[i * 4];
            short wallTop = walls[i * 4 + 1];
            short wallBottom = walls[i * 4 + 2];
            if (hitboxLeft + offX <= wallX && wallX <= hitboxRight + offX
                    && wallTop <= hitboxBottom && wallBottom >= hitboxTop) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hitbox covers x - 7 to x + 7 across and y - 20 to y down, with y at the feet.
     */
    public void updateHitbox() {
        hitboxLeft = x - 7;
        hitboxRight = x + 7;
        hitboxTop = y - 20;
        hitboxBottom = y;
    }

    /**
     * After the base class sets the frame, animations flagged 0x2000000 supply per-frame x and y
     * steps. These steps are not added here; their signs only pick which side an overlapping wall
     * or segment pushes the hitbox out to.
     */
    public void setFrame(int frameIndex) {
        updateHitbox();
        super.setFrame(frameIndex);
        updateHitbox();
        hitWall = false;
        if (!stepping) return;
        boolean hasMotion = (animations[animIndex] & 0x2000000) != 0;
        int moveX = 0, moveY = 0;
        // Each frame entry holds four bytes; the second and third are the x and y step
        if (hasMotion) {
            // The low 16 bits of the animation entry are its offset into frameData, and frame << 2
            // selects the frame's entry; with offset 200 and frame 3, the x step is at 213.
            moveX = frameData[((animations[animIndex] & 0xFFFF) + 1 + (frame << 2))];
            if (facing != 0) moveX = -moveX;
            moveY = frameData[((animations[animIndex] & 0xFFFF) + 2 + (frame << 2))];
        }
        if (moveX != 0) {
            short[] walls = LotrCanvas.level.zones;
            int count = LotrCanvas.level.zoneCount;
            for (int k = 0; k < count; k++) {
                int wallX = walls[(k * 4)];
                int wallTop = walls[(k * 4 + 1)];
                int wallBottom = walls[(k * 4 + 2)];
                if ((hitboxLeft <= wallX) && (wallX <= hitboxRight) && (wallTop <= hitboxBottom) && (wallBottom >= hitboxTop)) {
                    if (moveX > 0) {
                        // Moves x so the hitbox's right edge ends 1 pixel before the wall; with
                        // wallX 60 and hitboxRight 62, x drops by 3.
                        x += wallX - 1 - hitboxRight;
                    } else if (moveX < 0) {
                        x += wallX + 1 - hitboxLeft;
                    }
                    hitWall = true;
                }
            }
        }
        updateHitbox();
        if (moveY != 0) {
            short[] segments = LotrCanvas.level.segments;
            int count = LotrCanvas.level.segmentCount;
            for (int k = 0; k < count; k++) {
                int segmentY = segments[(k * 3)];
                int segmentLeft = segments[(k * 3 + 1)];
                int segmentRight = segments[(k * 3 + 2)];
                // segments rows are y, left, right. Moving down puts the feet 1 pixel above the
                // segment; moving up puts the head 1 pixel below it.
                if ((hitboxTop <= segmentY) && (segmentY <= hitboxBottom) && (segmentLeft <= hitboxRight) && (segmentRight >= hitboxLeft)) {
                    if (moveY > 0) {
                        y += segmentY - 1 - hitboxBottom;
                    } else {
                        y += segmentY + 1 - hitboxTop;
                    }
                    hitWall = true;
                }
            }
        }
        updateHitbox();
        // Platform is recomputed only after all push-back, so it reflects the final position.
        platform = findPlatform(x, y, false);
    }
    
    /**
     * States 4, 5, 6, 7, 8 and 21 disable stepping; every other state enables it.
     */
    public void setState(int newState, int anim) {
        lastStateTick = LotrCanvas.frameCount;
        if ((newState == 4) || (newState == 5) || (newState == 8)
                || (newState == 7) || (newState == 6) || (newState == 21)) {
            stepping = false;
        } else {
            stepping = true;
        }
        if (newState == 0) {
            // Snap x onto the 8-pixel grid unless a wall is in the way
            int snappedX = (x - 4 + 4 >> 3 << 3) + 4;
            int oldX = x;
            x = snappedX;
            updateHitbox();
            if (!canMove(0)) {
                x = oldX;
                updateHitbox();
            }
        }
        if (newState == 16) {
            // The jump's start height is recorded, so updateJump can measure height gained.
            lastJumpY = y;
            inputBuffer = 0;
        }
        if (newState == 9) {
            attackUsed = false;
            barrelStruck = false;
            // With a wall within 6 pixels ahead, the attack becomes idle via super.setState, which
            // skips the snap to the grid.
            if (!canMove(6)) {
                super.setState(0, 0);
                return;
            }
        }
        super.setState(newState, anim);
    }

    /**
     * Restores 2 health and 1 ammo; a fresh start restarts the timer and miss count, otherwise the
     * respawn counts as one more miss.
     */
    public void respawn(boolean fresh) {
        if (respawnX == -1) {
            x = startX;
            y = startY;
        } else {
            x = respawnX;
            y = respawnY;
        }
        health = 2;
        ammo = 1;
        if (fresh) {
            startMillis = System.currentTimeMillis();
            missCount = 0;
        } else {
            missCount += 1;
        }
        pendingAttack = false;
        setState(0, 0);
        facing = 0;
    }

    /**
     * Dispatches on state each tick; the fall check at the end runs after whatever state the
     * switch left.
     */
    public void advanceFrame() {
        switch (state) {
            case 0:
                handleInput();
                break;
            case 1:
                super.advanceFrame();
                if (finished) {
                    facing = (1 - facing);
                    setState(0, 0);
                }
                break;
            case 2:
                // Releasing the key for the facing direction lets the current step finish and then
                // stop instead of running.
                if ((facing == 0) && (!keyHeld(8))) {
                    stopAfterStep = true;
                }
                if ((facing == 1) && (!keyHeld(4))) {
                    stopAfterStep = true;
                }
                if (!canMove(2)) {
                    setState(0, 0);
                    return;
                }
                super.advanceFrame();
                if (finished) {
                    if (stopAfterStep) {
                        setState(0, 0);
                    } else {
                        setState(3, 3);
                    }
                }
                break;
            case 3:
                updateRun();
                break;
            case 4:
                super.advanceFrame();
                if (finished) {
                    setState(5, 5);
                }
                break;
            case 5:
                updateLadder();
                break;
            case 6:
                super.advanceFrame();
                if (finished) {
                    // Finishing the climb-off places the feet 1 pixel above the ladder-top segment
                    // and clears key 1 from LotrCanvas.keys.
                    platform = ladderTop;
                    y = (LotrCanvas.level.segments[(ladderTop * 3)] - 1);
                    setState(0, 0);
                    releaseKey(1);
                }
                break;
            case 7:
                super.advanceFrame();
                if (finished) {
                    // The ladder-entry animation ends 8 pixels lower, in climbing state 5 with the
                    // downward animation 6.
                    y += 8;
                    setState(5, 6);
                }
                break;
            case 8:
                super.advanceFrame();
                if (finished) {
                    releaseKey(2);
                    setState(0, 0);
                }
                break;
            case 9:
                updateAttacking();
                break;
            case 10:
                super.advanceFrame();
                if (!finished) {
                    return;
                }
                // Attack-after-jump: state 10 goes into the normal attack on its second frame so
                // the hit lands at once, unless a wall ahead calls the attack off to idle.
                setState(9, 10);
                if (state != 9) break;
                setFrame(1);
                attackNearby();
                break;
            case 11:
                super.advanceFrame();
                // Any of keys 1, 4 or 8 leaves state 11 and is handled on the same tick; key 16
                // goes to state 24.
                if ((keyHeld(1)) || (keyHeld(4)) || (keyHeld(8))) {
                    releaseKey(1);
                    setState(0, 0);
                    handleInput();
                }
                if (keyHeld(16)) {
                    setState(24, 20);
                }
                break;
            case 12:
                super.advanceFrame();
                if (finished) {
                    // Level reset after the dying animation passes false in MODE_NORMAL and true
                    // in any other mode.
                    if (LotrCanvas.difficulty == LotrCanvas.MODE_NORMAL) {
                        LotrCanvas.level.reset(false);
                    } else {
                        LotrCanvas.level.reset(true);
                    }
                }
                break;
            case 13:
                super.advanceFrame();
                if (finished) {
                    setState(0, 0);
                }
                break;
            case 14:
                updateFall();
                break;
            case 15:
                super.advanceFrame();
                if (finished) {
                    setState(0, 0);
                }
                break;
            case 16:
                updateJump();
                break;
            case 21:
                super.advanceFrame();
                if ((keyHeld(4)) || (keyHeld(8)) || (keyHeld(1))
                        || (keyHeld(16))) {
                    setState(0, 0);
                    handleInput();
                }
                break;
            case 22:
                super.advanceFrame();
                if (finished) {
                    setState(23, 0);
                    // The pulled lever hands control to its gate, and the player waits in state 23
                    // until the gate reaches state 13.
                    LotrCanvas.level.actors[linkedIndex].setState(12, 9);
                    LotrCanvas.level.updateCamera(true);
                }
                break;
            case 23:
                if (LotrCanvas.level.actors[linkedIndex].state == 13) {
                    setState(0, 0);
                    LotrCanvas.level.updateCamera(true);
                }
                break;
            // The attack started from state 24 begins on frame 1 and hits at once, and
            // pendingAttack routes its end back to state 11.
            case 24:
                super.advanceFrame();
                if (finished) {
                    setState(9, 10);
                    if (state == 9) {
                        pendingAttack = true;
                        setFrame(1);
                        attackNearby();
                    }
                }
                break;
            case 25:
                super.advanceFrame();
                if (finished) {
                    // The ladder hit reaction resumes climbing 3 pixels lower.
                    setState(5, 5);
                    y += 3;
                }
                break;
        }
        // Only stepping states outside 16, 14, 12 and 25 can start a fall.
        boolean skipFallCheck = false;
        if ((!stepping) || (state == 16) || (state == 14) || (state == 12)
                || (state == 25)) {
            skipFallCheck = true;
        }
        // A fall starts when the platform's segment y is more than 1 pixel below the feet; feet at
        // 99 with the segment at 100 stay put, while a segment at 110 starts a fall.
        if ((!skipFallCheck)
                && (LotrCanvas.level.segments[(platform * 3)] > y + 1)) {
            startFalling();
        }
    }

    /**
     * Used while falling: each zone's fourth value picks the side, 0 pushing the player to the
     * wall's left and anything else to its right. The vertical test is shifted 1 pixel down.
     */
    public void resolveHorizontal() {
        short[] walls = LotrCanvas.level.zones;
        int count = LotrCanvas.level.zoneCount;
        for (int j = 0; j < count; j++) {
            int wallX = walls[(j * 4)];
            int wallTop = walls[(j * 4 + 1)];
            int wallBottom = walls[(j * 4 + 2)];
            if ((hitboxLeft <= wallX) && (wallX <= hitboxRight) && (wallTop <= hitboxBottom + 1)
                    && (wallBottom >= hitboxTop + 1)) {
                if (LotrCanvas.level.zones[(j * 4 + 3)] == 0) {
                    x += (wallX - 1 - hitboxRight);
                } else {
                    x += (wallX + 1 - hitboxLeft);
                }
            }
        }
    }

    public void startFalling() {
        fallStartY = y;
        setState(14, 15);
    }

    /**
     * Movement keys do not return, so a later key held on the same tick calls setState again and
     * its state wins; holding 8 and 1 together starts a step and then replaces it with a jump.
     */
    public void handleInput() {
        if (keyHeld(8)) {
            if (facing == 0) {
                if (canMove(6)) {
                    stopAfterStep = false;
                    setState(2, 2);
                }
            } else {
                setState(1, 1);
            }
        }
        if (keyHeld(4)) {
            if (facing == 0) {
                setState(1, 1);
            } else if (canMove(6)) {
                stopAfterStep = false;
                setState(2, 2);
            }
        }
        // Key 64 uses one ammo and enters state 21; with ammo at 0 it is ignored.
        if (keyHeld(64) && ammo > 0) {
            ammo--;
            LotrCanvas.playSound(8);
            setState(21, 18);
            return;
        }
        if (keyHeld(1)) {
            if (tryClimbLadder(true)) {
                return;
            }
            if (tryPullLever()) {
                return;
            }
            // When the 10 pixels ahead are blocked, the player is moved 10 pixels back before the
            // jump starts.
            if (canMove(10)) {
                setState(16, 17);
            } else {
                if (facing == 0) {
                    x -= 10;
                } else {
                    x += 10;
                }
                setState(16, 17);
            }
        }
        if (keyHeld(2)) {
            if (tryClimbLadder(false)) {
                return;
            }
            setState(11, 11);
            return;
        }
        if (keyHeld(16)) {
            setState(9, 10);
            return;
        }
    }

    /**
     * triggers holds triples of top platform, bottom platform and ladder x. Going up needs the
     * current platform to match the bottom entry, going down the top one, with x within 12 pixels
     * of the ladder; a ladder at 80 accepts x from 68 to 92, and x then snaps to 80.
     */
    public boolean tryClimbLadder(boolean goingUp) {
        short[] triggers = LotrCanvas.level.triggers;
        int length = triggers.length;
        for (int j = 0; j < length; j += 3) {
            if ((goingUp ? triggers[(j + 1)] != platform : triggers[j] != platform)
                    || (triggers[(j + 2)] - 12 > x) || (triggers[(j + 2)] + 12 < x)) {
                continue;
            }
            x = triggers[(j + 2)];
            ladderTop = triggers[j];
            ladderBottom = triggers[(j + 1)];
            if (goingUp) {
                setState(4, 4);
            } else {
                platform = ladderBottom;
                // Going down switches to the bottom platform at once and drops 4 pixels into the
                // ladder-entry animation.
                y += 4;
                setState(7, 8);
            }
            return true;
        }
        return false;
    }

    public boolean tryPullLever() {
        Enemy[] targets = LotrCanvas.level.activeActors;
        int count = LotrCanvas.level.activeActorCount;
        for (int i = 0; i < count; i++) {
            Enemy target = targets[i];
            // A lever is only pulled when it is at the same y, in state 5, within 25 pixels,
            // and its linked gate is in state 6.
            if ((target.y != y) || (target.state != 5) || (x < target.x - 25)
                    || (x > target.x + 25) || (LotrCanvas.level.actors[target.targetIndex].state != 6)) {
                continue;
            }
            // The player is placed 9 pixels left of the lever, facing 0, while the lever moves to
            // state 11 and the gate index is kept for states 22 and 23.
            x = (target.x - 9);
            facing = 0;
            target.setState(11, 7);
            linkedIndex = target.targetIndex;
            setState(22, 19);
            return true;
        }
        return false;
    }

    /**
     * Advances the run, then checks in order: a wall 6 pixels ahead stops the run; key 1 tries
     * ladder, lever, then jump; a released direction key stops only after 4 frames in this state;
     * and key 16 turns the run into an attack.
     */
    public void updateRun() {
        super.advanceFrame();
        boolean stop = false;
        if (!canMove(6)) {
            stop = true;
        } else if (keyHeld(1)) {
            if (tryClimbLadder(true)) {
                return;
            }
            if (tryPullLever()) {
                return;
            }
            setState(16, 17);
            // A jump from a run starts at frame 2 of the jump animation.
            setFrame(2);
            return;
        }
        if (LotrCanvas.frameCount - lastStateTick >= 4) {
            if ((facing == 0) && (!keyHeld(8))) {
                stop = true;
            }
            if ((facing == 1) && (!keyHeld(4))) {
                stop = true;
            }
        }
        if (keyHeld(16)) {
            setState(9, 10);
            return;
        }
        if (stop) {
            setState(0, 0);
        }
    }

    /**
     * Key 1 climbs with animation 5 and key 2 descends with 6, switching the animation only when
     * it changes so frames carry on. Within 16 pixels of the top segment the player rises 12 and
     * climbs off in state 6. At the bottom segment the feet go 1 pixel above it in state 8. Keys 4
     * and 8 only turn the player.
     */
    public void updateLadder() {
        if (keyHeld(1)) {
            if (animIndex != 5) {
                setAnimation(5);
            }
            super.advanceFrame();
            int top = LotrCanvas.level.segments[(ladderTop * 3)];
            if (y <= top + 16) {
                y -= 12;
                setState(6, 7);
            }
        } else if (keyHeld(2)) {
            if (animIndex != 6) {
                setAnimation(6);
            }
            super.advanceFrame();
            int bottom = LotrCanvas.level.segments[(ladderBottom * 3)];
            if (y >= bottom) {
                platform = ladderBottom;
                y = (bottom - 1);
                setState(8, 9);
            }
        } else if (keyHeld(4)) {
            facing = 1;
        } else if (keyHeld(8)) {
            facing = 0;
        }
    }

    /**
     * The reach is 32 pixels ahead and 15 behind on the same platform; at x 100 facing 0 that is
     * 85 to 132. Enemies in state 6 or 8 are skipped, and only the first enemy in range is struck.
     */
    public void attackNearby() {
        EnemySprite[] enemies = LotrCanvas.level.enemies;
        for (int i = 0; i < enemies.length; i++) {
            EnemySprite enemy = enemies[i];
            if (enemy.platform != platform) {
                continue;
            }
            int left = x;
            int right = x;
            if (facing == 0) {
                left -= 15;
                right += 32;
            } else {
                left -= 32;
                right += 15;
            }
            if ((enemy.x >= left) && (enemy.x <= right)
                    && (enemy.state != 8) && (enemy.state != 6)
                    && (!attackUsed)) {
                enemy.strike();
                attackUsed = true;
                return;
            }
        }
    }

    public void updateAttacking() {
        super.advanceFrame();
        // The hit check repeats every tick from frame 1, and attackUsed keeps it to one enemy per
        // swing.
        if (frame >= 1) {
            attackNearby();
        }
        if (finished) {
            releaseKey(16);
            if (pendingAttack) {
                pendingAttack = false;
                setState(11, 11);
            } else {
                setState(0, 0);
            }
        }
    }

    /**
     * Drops the player onto the current platform's segment and clamps x to at least segmentLeft +
     * 26 and below segmentRight - 10. The camera is forced to follow when this moves y by more
     * than 40 pixels.
     */
    public void die() {
        LotrCanvas.playSound(7);
        int oldY = y;
        y = (LotrCanvas.level.segments[(platform * 3)] - 1);
        int segmentLeft = LotrCanvas.level.segments[(platform * 3 + 1)];
        int segmentRight = LotrCanvas.level.segments[(platform * 3 + 2)];
        health = 0;
        if (x < segmentLeft + 26) {
            x = segmentLeft + 26;
        } else if (x >= segmentRight - 10) {
            x = segmentRight - 10;
        }
        setState(12, 12);
        if ((oldY - y < -40) || (oldY - y > 40)) {
            LotrCanvas.level.updateCamera(true);
        }
    }

    public void takeDamage(int sourceX, int damage) {
        // Hits are ignored when already dead, within 4 frames of the last hit, or in state 21. In
        // states 22 and 23 the hit is also ignored, but only after inputBuffer has been cleared.
        if ((health <= 0) || (LotrCanvas.frameCount - lastHitTick <= 4)) {
            return;
        }
        if (state == 21) {
            return;
        }
        inputBuffer = 0;
        if ((state == 22) || (state == 23)) {
            return;
        }
        lastHitTick = LotrCanvas.frameCount;
        LotrCanvas.vibrate();
        LotrCanvas.playSound(6);
        health -= damage;
        if (health <= 0) {
            die();
            return;
        }
        // On a ladder in states 6 and 7 the damage still counts, but no hit reaction state starts.
        if ((state == 7) || (state == 6)) {
            return;
        }
        // The hit counts as from the front when the source is at or right of x while facing 0, or
        // left of x while facing 1.
        boolean hitFromFront = false;
        if (sourceX >= x) {
            if (facing == 0) {
                hitFromFront = true;
            }
        } else {
            if (facing != 0) {
                hitFromFront = true;
            }
        }
        // On a ladder the reaction is state 25; elsewhere all keys are cleared and state 13 plays,
        // with the animation chosen by the hit side.
        if (state == 5) {
            if (hitFromFront) {
                setState(25, 22);
            } else {
                setState(25, 23);
            }
        } else {
            LotrCanvas.keys = 0;
            if (hitFromFront) {
                setState(13, 13);
            } else {
                setState(13, 14);
            }
        }
    }

    /**
     * Falls 8 pixels per tick and lands when the platform found 8 pixels lower differs from the
     * one at the feet. Drops of 50 to 80 pixels cost 1 health, and longer drops cost all of it;
     * from y 100 to 170 loses 1.
     */
    public void updateFall() {
        int current = findPlatform(x, y, false);
        int below = findPlatform(x, y + 8, false);
        if (below != current) {
            platform = current;
            y = (LotrCanvas.level.segments[(platform * 3)] - 1);
            if (y - fallStartY >= 50) {
                if (y - fallStartY <= 80) {
                    health -= 1;
                } else {
                    health = 0;
                }
                LotrCanvas.vibrate();
                LotrCanvas.playSound(5);
            }
            if (health <= 0) {
                die();
            } else {
                // Keys buffered during the jump carry into landing: bit 0x10 attacks and bit 0x2
                // enters state 11.
                if ((inputBuffer & 0x10) != 0) {
                    setState(9, 10);
                } else if ((inputBuffer & 0x2) != 0) {
                    setState(11, 11);
                } else {
                    setState(0, 0);
                }
                inputBuffer = 0;
            }
        } else {
            y += 8;
            resolveHorizontal();
        }
        updateHitbox();
    }

    /**
     * While any of keys 4, 8, 2 or 16 is held, the whole key mask is saved to inputBuffer. Hitting
     * a wall, or finding the floor more than 16 pixels below the jump start from frame 6, turns
     * the jump into a fall; a start at y 100 over a floor at 120 falls.
     */
    public void updateJump() {
        super.advanceFrame();
        if ((keyHeld(4)) || (keyHeld(8)) || (keyHeld(2))
                || (keyHeld(16))) {
            inputBuffer = LotrCanvas.keys;
        }
        if (hitWall) {
            releaseKey(1);
            startFalling();
            return;
        }
        int under = findPlatform(x, y, false);
        if ((frame >= 6) && (LotrCanvas.level.segments[(under * 3)] - lastJumpY > 16)) {
            releaseKey(1);
            startFalling();
            return;
        }
        // From frame 9 a buffered attack goes to state 10, a buffered forward key resumes running,
        // and a buffered 0x2 goes to state 11.
        if ((frame >= 9) && ((inputBuffer & 0x10) != 0)) {
            inputBuffer = 0;
            setState(10, 21);
            return;
        }
        if (frame >= 9) {
            if (((facing == 0) && ((inputBuffer & 0x8) != 0))
                    || ((facing != 0) && ((inputBuffer & 0x4) != 0))) {
                inputBuffer = 0;
                setState(3, 3);
                return;
            }
            if ((inputBuffer & 0x2) != 0) {
                inputBuffer = 0;
                setState(11, 11);
                return;
            }
        }
        if (finished) {
            inputBuffer = 0;
            releaseKey(1);
            setState(0, 0);
        }
    }

    /**
     * Nothing is drawn once state 21 has finished. Frames 12 and 13 reuse frames 10 and 11
     * mirrored, and positions are shifted by the level's scroll.
     */
    public void draw() {
        if ((state == 21) && (finished)) {
            return;
        }
        int frame = getFrame();
        int facing = this.facing;
        if ((frame == 12) || (frame == 13)) {
            frame -= 2;
            facing = 1 - facing;
        }
        if (sprite != null) {
            sprite.drawFrameAt(frame, x - LotrCanvas.level.scrollX, y - LotrCanvas.level.scrollY, facing);
        }
    }
}
