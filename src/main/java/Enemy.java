/**
 * Animated entity type used for actors.
 *
 * <p>Actors share one animation bank.</p>
 */
public class Enemy extends Sprite {
    public static int[] sharedAnimations;
    public static byte[] sharedFrameData;
    public int targetIndex;

    /**
     * Actors share one animation bank, so sharedAnimations and sharedFrameData must be loaded
     * before any Enemy is built.
     */
    public Enemy() {
        this.animations = sharedAnimations;
        this.frameData = sharedFrameData;
    }

    /**
     * Sets an actor state and updates the linked zone.
     *
     * @param state
     * @param anim
     */
    public void setState(int state, int anim) {
        // A state 6 actor owns the zone at targetIndex and sets it to the 60 pixels above and
        // including y so that it stops projectiles; state 13 sets both edges to 0.
        if (state == 6) {
            LotrCanvas.level.zones[targetIndex * 4 + 1] = (short)(y - 59);  // top of zone
            LotrCanvas.level.zones[targetIndex * 4 + 2] = (short)(y + 1);     // bottom of zone
        } else if (state == 13) {
            LotrCanvas.level.zones[targetIndex * 4 + 1] = 0;
            LotrCanvas.level.zones[targetIndex * 4 + 2] = 0;
        }

        super.setState(state, anim);
    }

    /**
     * Chooses the correct animation set for the actor's current role/state.
     *
     * <p>This method selects a sprite from LotrCanvas.sprites and picks an animation.</p>
     *
     * @param reset whether to reset state (used on a new level start)
     */
    public void selectSprite(boolean reset) {
        // States 7 to 14 are the later forms of states 0 to 6; each maps back to its base state
        // and animation here.
        switch (state) {
            case 0:
            case 7:
                super.sprite = LotrCanvas.sprites[7];
                if (animIndex == 0) {
                    setState(0, 0);  // health
                } else {
                    setState(0, 1);  // ammo
                }
                break;

            case 1:
            case 8:
                super.sprite = LotrCanvas.sprites[4];
                setState(1, 2);
                break;

            case 2:
            case 9:
            case 10:
                super.sprite = LotrCanvas.sprites[1];
                setState(2, 3);
                break;

            case 3:
            case 14:
                super.sprite = LotrCanvas.sprites[3];
                setState(3, 5);
                break;

            case 4:
                super.sprite = LotrCanvas.sprites[3];
                setState(4, 5);
                break;

            case 5:
            case 11:
                super.sprite = LotrCanvas.sprites[6];
                // States 5 and 6 keep their current state and animation after a respawn; only a
                // new level resets them.
                if (reset) {
                    setState(5, 6);
                }
                break;

            case 6:
            case 12:
            case 13:
                super.sprite = LotrCanvas.sprites[5];
                if (reset) {
                    setState(6, 8);
                }
                break;
        }
    }

    /**
     * For state 2 actors: searches for an overlapping actor in state 0 or 1.
     *
     * <p>The found index is stored in targetIndex, and the found actor moves to state 7 or 8.</p>
     */
    public void findTarget() {
        int i;

        // Only state 2 actors look for a target; the first overlapping actor in state 0 or 1 wins.
        if (state != 2) return;
        targetIndex = -1;

        for (i = 0; i < LotrCanvas.level.actorCount; i++) {
            Sprite s = LotrCanvas.level.actors[i];

            if (s.state == 0) {
                if (x - 6 > s.x + 4 || x + 6 < s.x - 4) continue;
                if (y - 26 > s.y + 2 || s.y - 8 > y + 5) continue;

                targetIndex = i;
                // The target is switched to 7 or 8, which hides it and skips its updates until a
                // state 9 actor restores it.
                s.state = 7;
                return;
            } else if (s.state == 1) {
                if (x - 6 > s.x + 3 || x + 6 < s.x - 4) continue;
                if (y - 26 > s.y + 3 || s.y - 17 > y + 5) continue;

                targetIndex = i;
                s.state = 8;
                return;
            }
        }
    }

    /**
     * Advances an actor's animation and runs actor-specific interaction logic.
     *
     * <p>Each state has its own interaction with the player and enemies.</p>
     */
    public void advanceFrame() {
        Level level = LotrCanvas.level;
        EnemySprite[] enemies;
        EnemySprite sprite;
        Sprite s;
        PlayerSprite player;
        int i, j;
        int left, right;

        // Hidden targets are neither animated nor checked.
        if (state == 7 || state == 8) {
            return;
        }

        player = level.player;

        super.advanceFrame();
        // The animation still runs after the player dies, but no interaction does.
        if (player.health <= 0) {
            return;  // dead
        }

        switch (state) {
            case 0:  // pickup
                if (player.y < y - 9 || player.y - 15 > y) {
                    break;
                }

                if (player.x - 5 > x + 4 || player.x + 5 < x - 4) {
                    break;
                }

                if (animIndex == 0) {  // health refill
                    // Health is capped at 2 and ammo at 4 on difficulty 0 or 2 otherwise; at the
                    // cap the pickup stays.
                    if (player.health < 2) {
                        player.health++;
                        state = 7;
                        LotrCanvas.playSound(3);
                    }
                } else {  // ammo refill
                    if (LotrCanvas.difficulty == LotrCanvas.MODE_NORMAL) {
                        j = 4;
                    } else {
                        j = 2;
                    }

                    if (player.ammo < j) {
                        player.ammo++;
                        state = 7;
                        LotrCanvas.playSound(3);
                    }
                }
                break;

            case 1:
                if (player.platform == platform) {
                    if (player.y >= y - 8) {
                        if (x + 7 >= player.x - 7 && x - 7 <= player.x + 7) {
                            // The player in state 14 takes no damage from a state 1 actor.
                            if (player.state != 14) {
                                player.takeDamage(x, 1);
                            }
                        }
                    }
                }

                enemies = level.enemies;
                j = level.enemyCount;

                for (i = 0; i < j; i++) {
                    sprite = enemies[i];
                    if (sprite.platform != platform || sprite.y < y - 8) continue;
                    if (x + 8 < sprite.x - 7 || x - 4 > sprite.x + 7) continue;
                    sprite.strike();
                }

                break;

            case 2:
                if (player.platform != platform) {
                    break;
                }

                if (player.state == 9) {
                    // Only frame 1 of an attack that has not yet landed counts; barrelStruck is set
                    // so one swing hits once.
                    if (player.frame == 1 && !player.barrelStruck && !player.attackUsed) {
                        if (player.facing == 0) {
                            // The attack reach is 20 pixels, starting 8 pixels in front of the
                            // player on the side it faces.
                            left = player.x + 8;
                            right = player.x + 28;
                        } else {
                            left = player.x - 8 - 20;
                            right = player.x - 8;
                        }

                        if (left <= this.x + 6 && right >= this.x - 6) {
                            player.barrelStruck = true;
                            setState(9, 4);
                            LotrCanvas.playSound(4);
                        }
                    }
                }

                break;

            case 3:  // end of level
                if (player.platform == platform) {
                    if (player.x + 4 >= x - 8 && player.x - 8 <= x + 8) {
                        player.state = 20;
                        LotrCanvas.finishLevel();
                    }
                }
                break;

            case 9:
                // On frame 1 of the state 9 animation the hidden target is restored to its
                // original state.
                if (frame == 1 && targetIndex != -1) {
                    s = level.actors[targetIndex];
                    if (s.state == 7)
                        s.state = 0;
                    else
                        s.state = 1;
                }

                if (finished) {
                    state = 10;
                }

                break;

            case 12:
                if (frame == 10) {
                    LotrCanvas.playSound(10);
                }

                if (finished) {
                    setState(13, 10);
                }

                break;
        }
    }

    /**
     * Draws the actor in the back layer, considering state-specific draw rules.
     */
    public void draw() {
        Level level = LotrCanvas.level;

        if (state == 7 || state == 8 || state == 10) {
            return;  // not drawn
        }

        if (state == 1) {  // drawn in drawFront
            return;
        }

        // State 6 and 12 actors are drawn here only when left of the player, otherwise in
        // drawFront, so the player appears in front of or behind them.
        if (state == 6 || state == 12) {
            Sprite player = level.player;
            if (x >= player.x && state != 13) return;  // drawn in front when not left of the player
            if (x < player.x || state == 13) super.draw();
            return;
        }

        super.draw();
    }

    /**
     * Draws the actor in the front layer (states 1, 6 and 12).
     */
    public void drawFront() {
        Level level = LotrCanvas.level;
        Sprite player = level.player;

        if (state == 6 || state == 12) {
            if (x >= player.x && state != 13) super.draw();
            return;
        }

        if (state == 1) {
            super.draw();
        }
    }
}
