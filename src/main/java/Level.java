/**
 * Represents the playable level state.
 *
 * <p>This class loads a level from app resources, owns all level entities, updates them,
 * renders them, culls off-screen entities, and keeps track of level state such as the timer,
 * camera, checkpoint and help text areas, and projectiles.</p>
 */
public class Level {
	/** Level pixel (top-left) currently being rendered. */
    public int scrollX;
    public int scrollY;

    /** The camera target computed from player position. */
    public int targetX;
    public int targetY;

    /** Main player sprite. */
    public PlayerSprite player;
    /** Segments of the level geometry: each 3 values: {y, xLeft, xRight}. */
    public short[] segments;
    public int segmentCount;
    /** Zones that stop projectiles: each 4 values: {x, yTop, yBottom, unused}. */
    public short[] zones;
    public int zoneCount;
    /** Each 3 values. */
    public short[] triggers;
    public int triggerCount;
    public int enemyCount;
    public EnemySprite[] enemies;
    public int spriteCount;
    public Sprite[] sprites;
    public int actorCount;
    public Enemy[] actors;
    /** Precomputed subsets of visible entities for efficient update/render. */
    public Enemy[] activeActors = new Enemy[25];
    public int activeActorCount;
    public EnemySprite[] activeEnemies = new EnemySprite[25];
    public int activeEnemyCount;
    public int helpTextIndex;
    public int[] tileRemap = new int[255];
    public int paletteOffset = 0;
    public long pauseStart;
    public long pausedTime;
    public Sprite2 renderer;
    public int mapWidth;
    public int mapHeight;
    /** Row-major list of tile indices into tilePalette. */
    public byte[] tileIndices;
    public int[] tilePalette;
    public int[] effectX = new int[4];
    public int[] effectY = new int[4];
    /** 0=unused, 1=moving left, 2=moving right. */
    public byte[] effectState = new byte[4];
    public int areaCount;
    public int[] areaType;
    public short[] areaLeft;
    public short[] areaRight;
    public short[] areaTop;
    public short[] areaBottom;
    public short[] areaText;
    public int[] areaTimer;
    public long[] spawnTime;
    public int[] spawnDelay;
    public int[] spawnY;

    /**
     * Marks the start of a pause, such as the in-game menu being open.
     */
    public void startPause() {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Ends a pause and adds its length to pausedTime, which the level time leaves out.
     */
    public void endPause() {
        pausedTime += System.currentTimeMillis() - pauseStart;
    }

    /**
     * Loads all level resources into memory (tiles, geometry, entities, triggers).
     * Resource files: l<number>.bin
     *
     * @param n the level number
     */
    public void loadLevel(int n) {
        int i, j;
        int paletteSize;

        // The resource is read strictly in this order: map size, tile indices, palette, segments,
        // zones, triggers, player, enemies, falling objects, actors, areas. Reordering any block
        // shifts every later read.
        LotrCanvas.openResource("l" + n + ".bin");

        mapWidth  = LotrCanvas.readByte();
        mapHeight = LotrCanvas.readByte();

        tileIndices = new byte[mapWidth * mapHeight];
        LotrCanvas.readBytes(tileIndices);

        // Masked so a palette count above 127 is not read as negative; the count is at most 255
        // entries.
        paletteSize = LotrCanvas.readByte() & 0xff;
        tilePalette = new int[paletteSize];
        for (j = 0; j < paletteSize; j++) {
            tilePalette[j] = LotrCanvas.readInt();
        }

        segmentCount = LotrCanvas.readShort();
        segments = new short[segmentCount * 3];

        for (i = 0; i < segmentCount; i++) {
            segments[i * 3    ] = LotrCanvas.readShort();
            segments[i * 3 + 1] = LotrCanvas.readShort();
            segments[i * 3 + 2] = LotrCanvas.readShort();
        }

        zoneCount = LotrCanvas.readShort();
        zones = new short[zoneCount * 4];

        for (i = 0; i < zoneCount; i++) {
            zones[i * 4    ] = LotrCanvas.readShort();  // x
            zones[i * 4 + 1] = LotrCanvas.readShort();  // top
            zones[i * 4 + 2] = LotrCanvas.readShort();  // bottom
            zones[i * 4 + 3] = LotrCanvas.readShort();
        }

        triggerCount = LotrCanvas.readShort();
        triggers = new short[triggerCount * 3];

        for (i = 0; i < triggerCount; i++) {
            triggers[i * 3    ] = LotrCanvas.readShort();
            triggers[i * 3 + 1] = LotrCanvas.readShort();
            triggers[i * 3 + 2] = LotrCanvas.readShort();
        }

        // The player object is reused across levels, so only its position and start point are
        // reloaded here.
        player = LotrCanvas.player;
        player.readPosition();
        player.startX = player.x;
        player.startY = player.y;

        enemyCount = LotrCanvas.readShort();
        enemies = new EnemySprite[enemyCount];

        for (i = 0; i < enemyCount; i++) {
            EnemySprite s = new EnemySprite();
            s.readPosition();
            s.spawnX = s.x;
            s.spawnY = s.y;
            s.startDirection = LotrCanvas.readByte();
            s.patrolLeft  = LotrCanvas.readShort();
            s.patrolRight = LotrCanvas.readShort();
            s.turnIntervalTicks = LotrCanvas.readByte();
            s.attackCooldown    = LotrCanvas.readByte();
            j = LotrCanvas.readByte();
            s.isAggressive     = (j & 1) != 0;
            s.aggressiveOnSight = (j & 2) != 0;

            // On nonzero difficulty the cooldown is halved with a floor of 20, e.g. 30 becomes 20,
            // 60 becomes 30; the turn interval drops to two thirds, e.g. 9 becomes 6.
            if (LotrCanvas.difficulty != LotrCanvas.MODE_NORMAL) {
                s.attackCooldown /= 2;
                if (s.attackCooldown < 20) s.attackCooldown = 20;

                s.turnIntervalTicks = 2 * s.turnIntervalTicks / 3;
            }

            enemies[i] = s;
        }

        spriteCount = LotrCanvas.readShort();
        sprites = new Sprite[spriteCount];
        spawnTime = new long[spriteCount];
        spawnDelay = new int[spriteCount];
        spawnY = new int[spriteCount];

        for (i = 0; i < spriteCount; i++) {
            Sprite s = new Sprite();
            s.animations = LotrCanvas.animFrames;
            s.frameData  = LotrCanvas.animData;
            s.readPosition();
            // The platform is looked up 32 pixels below the spawn point, so the object needs a
            // segment below it within its x range; a result of -1 would fail when it indexes
            // segments later.
            s.platform = s.findPlatform(s.x, s.y + 32, false);
            spawnY[i] = s.y;
            spawnDelay[i] = LotrCanvas.readByte();
            sprites[i] = s;
        }

        actorCount = LotrCanvas.readShort();
        actors = new Enemy[actorCount];

        for (i = 0; i < actorCount; i++) {
            Enemy s = new Enemy();
            s.readPosition();
            s.state = LotrCanvas.readByte();

            // Only states 0, 5 and 6 carry extra fields; in state 6 the first short is read and
            // dropped to stay aligned with the stream.
            switch (s.state) {
                case 0: s.animIndex = LotrCanvas.readByte(); break;  // health or ammo
                case 5: s.targetIndex = LotrCanvas.readShort(); break;
                case 6: LotrCanvas.readShort(); s.targetIndex = LotrCanvas.readShort(); break;
            }

            actors[i] = s;
        }

        areaCount = LotrCanvas.readShort();
        areaLeft   = new short[areaCount];
        areaRight  = new short[areaCount];
        areaTop    = new short[areaCount];
        areaBottom = new short[areaCount];
        areaType   = new int[areaCount];
        areaText   = new short[areaCount];
        areaTimer  = new int[areaCount];

        for (i = 0; i < areaCount; i++) {
            areaLeft[i]   = LotrCanvas.readShort();
            areaRight[i]  = LotrCanvas.readShort();
            areaTop[i]    = LotrCanvas.readShort();
            areaBottom[i] = LotrCanvas.readShort();
            areaType[i]   = LotrCanvas.readByte();  // 0=checkpoint, 1=help text
            areaText[i]   = LotrCanvas.readShort(); // help text id
        }

        // The resource must be closed before reset, since reset reads nothing more and calls into
        // actors and the camera that rely on every array being filled.
        LotrCanvas.closeResource();
        reset(true);

        // Entries of -1 mean a tile has no replacement; only the four set below are swapped and
        // drawn with the 8192 flag.
        for (i = 0; i < 255; i++) {
            tileRemap[i] = -1;
        }

        tileRemap[1] = 0;
        tileRemap[9] = 8;
        tileRemap[52] = 50;
        tileRemap[138] = 51;
    }

    /**
     * Computes camera target from current player position.
     *
     * <p>The camera follows based on player facing and clamps to level bounds.</p>
     *
     * @param center if true, snap camera immediately instead of smooth follow (used on reset/respawn)
     */
    public void updateCamera(boolean center) {
        // Camera targets put the player 64 pixels from the left of the 128-wide view when centred,
        // 35 or 91 when following by facing, and 100 pixels below the top.
        if (player.state == 21 && player.finished) {
            targetX = player.x - 64;
            targetY = player.y - 100;
        } else if (player.state == 23) {
            // linkedIndex must be a valid actor index whenever the player is in state 23.
            targetX = actors[player.linkedIndex].x - 64;
            targetY = actors[player.linkedIndex].y - 100;
        } else {
            if (player.facing == 0) {
                targetX = player.x - 35;
            } else {
                targetX = player.x - 91;
            }

            targetY = player.y - 100;
        }

        // Clamping to zero runs first, so on a map narrower than 128 pixels the right-edge clamp
        // wins and the target goes negative.
        if (targetX < 0) targetX = 0;
        if (targetY < 0) targetY = 0;

        // Tiles are 16 pixels wide and 24 high; e.g. a 20x10 map is 320x240 pixels, so targetX is
        // capped at 192 and targetY at 112.
        if (targetX + 128 > mapWidth * 16)   targetX = mapWidth * 16 - 128;
        if (targetY + 128 > mapHeight * 24)  targetY = mapHeight * 24 - 128;

        if (center) {
            // Culling runs before the scroll values are set, so it uses the previous scroll
            // position.
            cullEntities();
            scrollX = targetX;
            scrollY = targetY;
        }
    }

    /**
     * Moves the rendered camera toward the target camera (smooth scrolling).
     */
    public void moveCamera() {
        // Beyond 14 pixels the camera moves a fixed 7 per frame; closer in it closes two thirds of
        // the gap, e.g. scroll 0 and target 9 gives 6.
        if (scrollX < targetX - 14) {
            scrollX += 7;
        } else if (scrollX > targetX + 14) {
            scrollX -= 7;
        } else {
            scrollX = (scrollX + targetX * 2) / 3;
        }

        // Vertical scrolling always steps by 7 and never overshoots, with no easing.
        if (scrollY < targetY) {
            scrollY += 7;
            if (scrollY > targetY) scrollY = targetY;
        } else if (scrollY > targetY) {
            scrollY -= 7;
            if (scrollY < targetY) scrollY = targetY;
        }
    }

    /**
     * Resets level runtime state.
     *
     * @param newLevel if true, this is a brand new level start (resets timer + player spawn)
     */
    public void reset(boolean newLevel) {
        int i;

        LotrCanvas.keys = 0;
        helpTextIndex = -1;  // no help text shown

        // Clearing respawnX to -1 before respawn marks that no checkpoint has been reached.
        if (newLevel) {
            pausedTime = 0;
            player.respawnX = -1;
        }

        // The player respawns before the camera is snapped, because updateCamera reads the new
        // position.
        player.respawn(newLevel);
        updateCamera(true);

        for (i = 0; i < 4; i++) {
            effectState[i] = 0;
        }

        for (i = 0; i < enemyCount; i++) {
            enemies[i].reset();
        }

        for (i = 0; i < spriteCount; i++) {
            spawnTime[i] = System.currentTimeMillis();
            sprites[i].y = spawnY[i];
            sprites[i].setState(0, 0);
        }

        // Every actor must pick its sprite before any findTarget runs, since findTarget moves
        // other actors into states 7 or 8 that selectSprite would map back to the base state.
        for (i = 0; i < actorCount; i++) {
            actors[i].selectSprite(newLevel);
        }

        for (i = 0; i < actorCount; i++) {
            actors[i].findTarget();
        }

        for (i = 0; i < areaCount; i++) {
            // On a new level every help text that was shown or dismissed goes back to type 1 so it
            // can appear again; checkpoints stay at 0.
            if (newLevel && areaType[i] != 0) {
                areaType[i] = 1;
            }
        }
    }

    /**
     * Builds the active subsets:
     * - activeActors: all visible-ish actors to update/render
     * - activeEnemies: all visible-ish enemies to update/render
     *
     * <p>This prevents processing off-screen entities.</p>
     */
    public void cullEntities() {
        // The active area is the 128x128 view widened by 64 pixels horizontally and 32 vertically.
        int left = scrollX - 64;
        int top = scrollY - 32;
        int right = scrollX + 128 + 64;
        int bottom = scrollY + 128 + 32;

        activeActorCount = 0;

        for (int i = 0; i < actorCount; i++) {
            Enemy sprite = actors[i];
            if (sprite.x > right || sprite.x < left) continue;

            // State 6 actors are tall, so they stay active while any part from 75 pixels above to
            // 12 below their y overlaps the area.
            if (sprite.state == 6) {
                if (sprite.y + 12 < top || sprite.y - 75 > bottom) continue;
            } else if (sprite.y < top || sprite.y > bottom) {
                continue;
            }

            // activeActors has 25 slots; more than 25 actors in range at once overflows it.
            activeActors[activeActorCount++] = sprite;
        }

        activeEnemyCount = 0;

        for (int i = 0; i < enemyCount; i++) {
            EnemySprite sprite = enemies[i];

            // The enemy's whole patrol span, widened to include its current x, is tested so a
            // patrolling enemy is not dropped while walking back on screen.
            int patrolLeft = sprite.patrolLeft <= sprite.x ? sprite.patrolLeft : sprite.x;
            int patrolRight = sprite.patrolRight >= sprite.x ? sprite.patrolRight : sprite.x;

            if (patrolLeft <= right && patrolRight >= left && sprite.y >= top && sprite.y <= bottom) {
                activeEnemies[activeEnemyCount++] = sprite;
            }
        }
    }

    /**
     * Runs the level simulation for the current frame.
     */
    public void update() {
        int i;

        // Help text is cleared each frame and set again by checkArea while it stays shown.
        helpTextIndex = -1;

        // Areas are checked before the state 20 return, so help text timing still runs after the
        // level ends.
        for (i = 0; i < areaCount; i++) {
            checkArea(i);
        }

        cullEntities();

        // State 20 is the level-finished state; all movement, projectiles and scrolling freeze.
        if (player.state == 20) {
            return;
        }

        for (i = 0; i < activeActorCount; i++) {
            activeActors[i].advanceFrame();
        }

        for (i = 0; i < activeEnemyCount; i++) {
            activeEnemies[i].advanceFrame();
        }

        player.advanceFrame();

        for (i = 0; i < 4; i++) {
            updateEffect(i);
        }

        for (i = 0; i < spriteCount; i++) {
            updateSprite(i);
        }

        updateCamera(false);
        moveCamera();
    }

    /**
     * Renders the level (background, actors, effects, player, entities, foreground).
     */
    public void render() {
        // Layers 0 and 1 go behind all entities; layer 2 is drawn after them so it covers the
        // player.
        drawTiles(scrollX, scrollX + 128, scrollY, scrollY + 128, 0);

        for (int i = 0; i < activeActorCount; i++) {  // back
            activeActors[i].draw();
        }

        for (int i = 0; i < activeEnemyCount; i++) {
            // Enemies in state 8 are updated but not drawn.
            if (activeEnemies[i].state != 8) {
                activeEnemies[i].draw();
            }
        }

        for (int i = 0; i < 4; i++) {
            drawEffect(i);
        }

        player.draw();

        for (int i = 0; i < activeActorCount; i++) {  // front
            activeActors[i].drawFront();
        }

        for (int i = 0; i < spriteCount; i++) {
            drawSprite(i);
        }

        drawTiles(scrollX, scrollX + 128, scrollY, scrollY + 128, 2);

        renderHud();
        drawHelpText();
    }

    /**
     * Draws health at the top-left and ammo at the right.
     */
    public void renderHud() {
        for (int i = 0; i < player.health; i++) {
            LotrCanvas.tileSprites.drawFrameAt(0, i * 13, 0, 0);
        }

        for (int i = 0; i < player.ammo; i++) {
            // Ammo icons are right-aligned: with 3 ammo they sit at x 102, 112 and 122.
            LotrCanvas.sprites[7].drawFrameAt(1, 132 - player.ammo * 10 + (i * 10), 8, 0);
        }
    }

    /**
     * Spawns a new projectile in a free effect slot.
     *
     * @param x spawn x
     * @param y spawn y
     * @param direction 1 moves left, anything else moves right
     */
    public void addEffect(int x, int y, int direction) {
        // At most four projectiles exist; when all slots are busy the new one is dropped without
        // notice.
        for (int i = 0; i < 4; i++) {
            if (effectState[i] == 0) {
                effectX[i] = x;
                effectY[i] = y;

                if (direction == 1) {
                    effectState[i] = 1;
                } else {
                    effectState[i] = 2;
                }

                return;
            }
        }
    }

    /**
     * Draws the visible part of the tile map for a given layer.
     *
     * <p>The palette packs up to 3 tile indices into bits 0..23:
     * - bits 0..7: layer 0
     * - bits 8..15: layer 1
     * - bits 16..23: layer 2 (drawn in front of the player)</p>
     *
     * @param sourceX first pixel x to render
     * @param endX end of pixel x range to render
     * @param sourceY first pixel y to render
     * @param endY end of pixel y range to render
     * @param role which layers to draw (0=layers 0 and 1, 2=layer 2)
     */
    public void drawTiles(int sourceX, int endX, int sourceY, int endY, int role) {
        // Tiles are 16x24 pixels; end coordinates are exclusive, so a 128-pixel range from 0
        // covers tile columns 0 to 7.
        int startTileX = sourceX / 16;
        int endTileX = (endX - 1) / 16;
        int startTileY = sourceY / 24;
        int endTileY = (endY - 1) / 24;
        int dy = startTileY * 24 - sourceY;
        int row = startTileY * mapWidth;

        for (int y = startTileY; y <= endTileY; y++, dy += 24) {
            int dx = (startTileX << 4) - sourceX;
            int index = row + startTileX;

            for (int x = startTileX; x <= endTileX; x++, dx += 16, index++) {
                // Masked so tile indices 128 to 255 reach the right palette entries.
                int tileInfo = tilePalette[tileIndices[index] & 0xff];

                // 255 in a palette byte means that layer has no tile.
                int layer1 = 255;
                int layer2 = 255;

                if (role == 0) {
                    layer1 = tileInfo & 0xff;

                    layer2 = tileInfo >> 8 & 0xff;
                } else if (role == 2) {
                    layer1 = tileInfo >> 16 & 0xff;  // draw in front of player
                }

                if (layer1 != 255) {
                    // paletteOffset plus the tile id must stay below 255, the size of tileRemap.
                    int tileIndex = tileRemap[layer1 + paletteOffset];

                    if (tileIndex != -1) {
                        renderer.draw(tileIndex, dx + renderer.offsetX[tileIndex], dy + renderer.offsetY[tileIndex], 8192);
                    } else {
                        renderer.draw(layer1, dx + renderer.offsetX[layer1], dy + renderer.offsetY[layer1], 0);
                    }
                }

                if (layer2 != 255) {
                    renderer.draw(layer2, dx + renderer.offsetX[layer2], dy + renderer.offsetY[layer2], 0);
                }
            }

            row += mapWidth;
        }
    }

    /**
     * Updates a projectile and checks collisions with the player and zones.
     *
     * @param i effect slot
     */
    public void updateEffect(int i) {
        int state = effectState[i];
        if (state == 0) {
            return;
        }

        int x = effectX[i];
        int y = effectY[i];
        int left;
        int right;

        // The hit box reaches 14 pixels ahead of the projectile in its travel direction and 8
        // behind.
        if (state == 2) {
            left = x - 2 - 6;
            right = x + 6 + 8;
        } else {
            left = x - 6 - 8;
            right = x + 2 + 6;
        }

        // In these four player states projectiles pass through the player.
        if (player.state != 11 && player.state != 24 && player.state != 13 && player.state != 21) {
            if (player.x + 6 >= left && player.x - 6 <= right) {
                if (y >= player.y - 35 && y <= player.y) {
                    if (state == 2) {
                        // The hit source is placed 5 pixels behind the projectile so the player is
                        // pushed along its direction.
                        player.takeDamage(x - 5, 1);
                    } else {
                        player.takeDamage(x + 5, 1);
                    }

                    effectState[i] = 0;
                    return;
                }
            }
        }

        // Projectiles move 10 pixels per frame and are removed 80 pixels beyond either side of the
        // view.
        if (state == 2) {
            effectX[i] += 10;
        } else {
            effectX[i] -= 10;
        }

        // despawn once far outside the visible area
        if (effectX[i] >= scrollX + 128 + 80  || effectX[i] <= scrollX - 80) {
            effectState[i] = 0;
            return;
        }

        for (int j = 0; j < zoneCount; j++) {
            int zx = zones[j * 4];
            int zy = zones[j * 4 + 1];
            int zx2 = zones[j * 4 + 2];
            // The zone x must lie 2 pixels inside the hit box and the projectile y within the
            // zone's top and bottom, with 1 pixel of slack.
            if (left + 2 <= zx && zx <= right - 2 && zy <= y + 1 && zx2 >= y - 1) {
                effectState[i] = 0;
                return;
            }
        }
    }

    /**
     * Draws projectile.
     */
    public void drawEffect(int i) {
        int state = effectState[i];
        if (state == 0) {
            return;
        }

        int x = effectX[i];
        int y = effectY[i];
        LotrCanvas.sprites[0].drawFrameAt(0, x - scrollX, y - scrollY, state == 2 ? 0 : 1);
    }

    /**
     * Checks an area (checkpoint/help text) for collisions with the player.
     *
     * @param i area index
     */
    public void checkArea(int i) {
        int type = areaType[i];
        short left = areaLeft[i];
        short right = areaRight[i];
        short top = areaTop[i];
        short bottom = areaBottom[i];

        switch (type) {
            case 0:  // checkpoint
            case 1:  // help text
                // The player box is 16 pixels wide and spans 40 pixels above the player y.
                if (player.x - 8 > right || player.x + 8 < left) break;
                if (player.y - 40 > bottom || player.y < top) break;

                if (type == 0) {
                    // Both checkpoints and help text only work on difficulty 0.
                    if (LotrCanvas.difficulty == LotrCanvas.MODE_NORMAL) {
                        // checkpoint
                        player.respawnX = (left + right) / 2;
                        player.respawnY = (top + bottom) / 2;
                    }
                } else {
                    if (LotrCanvas.difficulty == LotrCanvas.MODE_NORMAL) {
                        helpTextIndex = i;
                        areaType[i] = 2;  // showing text
                        // Input is cleared so the key that was held on entry does not dismiss the
                        // text at once.
                        LotrCanvas.keys = 0;
                        areaTimer[i] = 0;
                    }
                }
                break;

            case 2:  // showing text
                helpTextIndex = i;
                areaTimer[i]++;

                // The text closes on any key or after 31 frames, then goes to state 3 and is not
                // shown again until a new level.
                if (LotrCanvas.keys != 0 || areaTimer[i] > 30) {
                    helpTextIndex = -1;
                    areaType[i] = 3;
                }

                break;
        }
    }

    /**
     * Shows help text related to the player's current trigger/text id.
     */
    public void drawHelpText() {
        int i = helpTextIndex;
        if (i == -1) return;

        // Help text ids start at 46 in the text table.
        int id = 46 + areaText[i];

        LotrCanvas.notifyAction(id);
        int y = LotrCanvas.textLines * 10;

        LotrCanvas.screen.setColor(0x000000);
        // The black backing box is 15 pixels taller than the wrapped text lines.
        LotrCanvas.screen.fillRect(0, 0, 128, y + 15);

        LotrCanvas.drawWrapped(id, 0, y, 4, false);
    }

    /**
     * Updates a falling object.
     *
     * <p>Each object waits for its spawn delay, falls onto the segment below it, hits the player
     * and enemies in its way, then plays its landing animation and starts over.</p>
     *
     * @param i sprite index
     */
    public void updateSprite(int i) {
        int x, y;
        Sprite s = sprites[i];

        // Collisions are tested before the fall step, using this frame's starting position.
        if (s.state == 1) {  // falling
            x = player.x - 4;
            // x and y are reused here as the left and right edges of the player box.
            y = player.x + 4;

            if (player.health > 0 && x <= s.x + 8 && y >= s.x - 8) {
                // A ducking player in state 11 is hit lower, from 25 above the feet down to the
                // feet, instead of 40 to 35 above.
                if (player.state != 11) {
                    x = player.y - 40;
                    y = player.y - 35;
                } else {
                    x = player.y - 25;
                    y = player.y;
                }

                if (x <= s.y + 3 && y >= s.y - 13 && player.health != 0) {
                    // player hit by the falling object
                    LotrCanvas.vibrate();
                    player.die();
                }
            }

            for (int j = 0; j < enemyCount; j++) {
                EnemySprite sprite = enemies[j];
                // Enemies are struck only when they stand on the same segment as the falling
                // object.
                if (sprite.platform != s.platform
                    || !( s.x + 8 >= sprite.x - 7 && s.x - 8 <= sprite.x + 7
                       && s.y + 3 >= sprite.y - 34 && s.y - 13 <= sprite.y)) {
                    continue;
                }

                sprite.strike();
            }
        }

        switch (s.state) {
            case 0:
                // Falling starts 800 milliseconds plus the per-object delay after the last reset
                // or landing.
                if (System.currentTimeMillis() - spawnTime[i] >= 800 + spawnDelay[i]) {
                    s.setState(1, 0);  // falling
                }
                break;

            case 1:
                // Falling moves 12 pixels per frame and stops exactly on the segment height.
                s.y += 12;
                if (s.y >= segments[s.platform * 3]) {  // reached the segment below it
                    spawnTime[i] = System.currentTimeMillis();
                    s.y = segments[s.platform * 3];
                    s.setState(2, 1);
                }
                break;

            case 2:
                s.advanceFrame();
                if (s.finished) {
                    s.y = spawnY[i];  // back to the spawn height
                    s.setState(0, 0);
                }
                break;
        }
    }

    /**
     * Renders a falling object and its marker on the segment below.
     */
    public void drawSprite(int i) {
        Sprite s = sprites[i];
        Sprite2 r = LotrCanvas.sprites[2];
        s.sprite = r;

        // The landing marker is drawn 4 pixels below the segment under the object, whatever its
        // state.
        r.drawFrameAt(3, s.x - scrollX, segments[s.platform * 3] + 4 - scrollY, 0);

        if (s.state != 0) {
            s.draw();
        }
    }
}
