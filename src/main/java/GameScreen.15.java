import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// Game screen - board logic and rendering
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferOffset;
    private static boolean bufferReady;
    // PNG chunk tags
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imageDecoded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[148850];
    private static int dataLength;
    private static boolean dataReady;
    private static int dataOffset;
    private static byte[] inflateBuffer = new byte[148850];
    private static int[] spriteInfo = new int[1204];
    private static int frameCounter = 0;
    private static int stateTimer = 0;
    private static int keyStates = 0;
    private static int menuIndex;
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static int selectedIndex = -1;
    private static int screenState;
    private static int frameTime;
    private static boolean paused;
    private static int scrollOffset;
    private static int scrollTarget;
    private static byte[] resourceData;
    private static boolean soundEnabled;
    private static int[] soundQueue = new int[20];
    private static boolean[] soundQueued = new boolean[20];
    private static int soundQueueSize = 0;
    private static ByteArrayInputStream resourceStream;
    private static boolean loading;
    private static boolean vibrationEnabled;
    private static boolean gameOver;
    private static int[] scoreTable;
    private static int animFrame;
    private static int animTimer;
    private static boolean freezeActive;
    private static int[] lookupTable;
    private static boolean tutorialMode;
    private static int gameMode;
    private static boolean updatesLocked;
    private static boolean narrowBoard;
    private static short gridColumns;
    private static int phase;
    private static Session session;
    private static int lastTapColumn;
    private static int lastTapRow;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int shakeOffsetY;
    private static int shakeOffsetX;
    private static int effectTimer;
    private static Tile[] tiles;
    // six neighbour indices per tile, -1 where there is none
    private static int[] neighbors;
    // six open-side flags per tile
    private static int[] connections;
    private static int tutorialTileA;
    private static int tutorialTileB;
    // pairs of sprite id and sprite frame per tile frame
    private static int[] tileFrames;
    private static int projectileSpeed;
    private static Projectile[] projectiles;

    private static void drawTiles() {
        if (session.hidden) {
            return;
        }
        for (int index = 0; index < tiles.length; index++) {
            int baseX = tiles[index].column * 18;
            int baseY = (tiles[index].row + 1) * 21;
            baseY += 10;
            // even columns are shifted down by half a cell
            if ((tiles[index].column & 1) == 0) {
                baseY += 10;
            }
            int liftSteps;
            int liftPixels;
            int liftedY = baseY - (liftPixels = (liftSteps = tiles[index].lift >> 10) * 208) / 8192;
            int drawX = baseX + (boardOffsetX + shakeOffsetX);
            int drawY = liftedY + (boardOffsetY + shakeOffsetY);
            // screen position in 1/8192 units of the 176x208 screen
            tiles[index].screenX = (drawX << 13) / 176;
            tiles[index].screenY = (drawY << 13) / 208;
            if (tiles[index].screenY < 0) {
                tiles[index].screenY = 0;
            }
            if ((session.introTimer <= 0 && session.outroTimer <= 0 || tiles[index].type >= 5) && (!narrowBoard || tiles[index].column <= 0)
                    && (tiles[index].type < 5 || session.showTurrets && tiles[index].type == 8) && (tiles[index].type != 8 || drawY > 10)) {
                int spriteY = drawY;
                int spriteX = drawX;
                int tile = index;
                if (session.waveTimer > 0 && session.waveTimer / 128 % 7 == (128 - (tiles[tile].column + 2 + (tiles[tile].row + 2))) % 7) {
                    drawSprite(1006, spriteX, spriteY, 3, 0);
                } else if (tiles[tile].connected && (tiles[tile].turnProgress == 100 && !session.tilesMoving || tiles[tile].type == 8)) {
                    if (tiles[tile].charged) {
                        drawSprite(1007, spriteX, spriteY, 3, 0);
                    } else {
                        drawSprite(1003, spriteX, spriteY, 3, 0);
                    }
                } else if (tile != tutorialTileA && tile != tutorialTileB) {
                    if (!tutorialMode && (gameMode == 187 || narrowBoard || session.hintsEnabled || session.hintTimer > 0) && session.hintDelay <= 0 && tiles[tile].hinted
                            && !session.tilesMoving && session.hintBlock == 0) {
                        if (tiles[tile].charged) {
                            drawSprite(1006, spriteX, spriteY, 3, 0);
                        } else {
                            drawSprite(1005, spriteX, spriteY, 3, 0);
                        }
                    } else if (tiles[tile].charged) {
                        drawSprite(1006, spriteX, spriteY, 3, 0);
                    } else {
                        drawSprite(1002, spriteX, spriteY, 3, 0);
                    }
                } else if (tiles[tile].charged) {
                    drawSprite(1006, spriteX, spriteY, 3, 0);
                } else {
                    drawSprite(1005, spriteX, spriteY, 3, 0);
                }
                int frameY = drawY;
                int frameX = drawX;
                int frameTile = index;
                int baseFrame = tiles[frameTile].frame;
                int turnFrame = tiles[frameTile].turnProgress * 3 / 100;
                if (tiles[frameTile].type == 8) {
                    int phaseValue = (tiles[frameTile].fireTimer * 6 << 10) / session.fireInterval;
                    if (session.fireInterval <= 2000 || tiles[frameTile].fireCooldown > 0) {
                        phaseValue = 0;
                    }
                    phaseValue += 3072;
                    if (tiles[frameTile].connected) {
                        phaseValue = 3072;
                    }
                    int phaseFrame = (phaseValue >> 10) % 6;
                    tiles[frameTile].turnProgress = (phaseValue & 0x3ff) / 11;
                    tiles[frameTile].frame = 54;
                    tiles[frameTile].frame += phaseFrame * 3;
                    baseFrame = tiles[frameTile].frame;
                    turnFrame = tiles[frameTile].turnProgress * 3 / 100;
                }
                if (turnFrame == 3) {
                    turnFrame = 0;
                }
                int frameIndex;
                if (tiles[frameTile].reverseTurn) {
                    frameIndex = baseFrame - turnFrame;
                    if (frameIndex < tiles[frameTile].type * 6 * 3) {
                        frameIndex += 18;
                    }
                } else {
                    frameIndex = baseFrame + turnFrame;
                }
                int entry = frameIndex << 1;
                int spriteId = tileFrames[entry];
                int spriteFrame = tileFrames[entry + 1];
                if (tiles[frameTile].connected && tiles[frameTile].turnProgress == 100 && !session.tilesMoving) {
                    spriteId += 31;
                }
                if (spriteId != -1) {
                    if (tutorialMode && (!tiles[frameTile].tutorialTarget || session.finished || session.settleTimer > 0)) {
                        drawSprite(1004, frameX, frameY, 3, 0);
                    } else {
                        drawSprite(spriteId, frameX, frameY, 3, spriteFrame);
                    }
                }
            }
        }
    }

    private static void updateTile(int tileIndex) {
        if (session.levelComplete && session.level > 5 || updatesLocked) {
            return;
        }
        if (tiles[tileIndex].lift != 0 || tiles[tileIndex].liftVelocity != 0) {
            session.tilesMoving = true;
        }
        int current = tileIndex;
        if (session.introTimer <= 0 && session.outroTimer <= 0) {
            tiles[current].lift += tiles[current].liftVelocity * frameTime;
            if (tiles[current].lift <= 0) {
                tiles[current].lift = 0;
                tiles[current].liftVelocity = -tiles[current].liftVelocity / 3;
                if (abs(tiles[current].liftVelocity) > 1024) {
                    if (frameTime > 150) {
                        tiles[current].liftVelocity = 0;
                    }
                    tiles[current].landed = true;
                    if (effectTimer >= 512) {
                        effectTimer = 0;
                    }
                }
            }
            if (tiles[current].liftVelocity != 0) {
                int drag = 40 * frameTime;
                tiles[current].liftVelocity -= drag;
                session.settleTimer = 300;
                if (abs(tiles[current].liftVelocity) <= drag && tiles[current].lift == 0) {
                    tiles[current].liftVelocity = 0;
                }
            }
            if (tiles[current].liftVelocity == 0) {
                tiles[current].lift = 0;
            }
        }
        int sidesTile = tileIndex;
        for (int side = 0; side < 6; side++) {
            connections[sidesTile * 6 + side] = 0;
        }
        // open sides depend on the tile type and its rotation
        switch (tiles[sidesTile].type) {
            case 0:
                connections[sidesTile * 6 + tiles[sidesTile].rotation] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 3)] = 1;
                break;
            case 1:
                connections[sidesTile * 6 + tiles[sidesTile].rotation] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 2)] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 3)] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 5)] = 1;
                break;
            case 2:
                connections[sidesTile * 6 + tiles[sidesTile].rotation] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 2)] = 1;
                break;
            case 3:
                connections[sidesTile * 6 + tiles[sidesTile].rotation] = 1;
                break;
            case 4:
                connections[sidesTile * 6 + tiles[sidesTile].rotation] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 2)] = 1;
                connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 4)] = 1;
                break;
            case 7:
                connections[sidesTile * 6 + tiles[sidesTile].rotation] = 1;
                break;
            case 8:
                if (!freezeActive && session.introTimer <= 0 && session.outroTimer <= 0) {
                    connections[sidesTile * 6 + wrapDirection(tiles[sidesTile].rotation + 3)] = 1;
                    if (phase == 7 && !tutorialMode) {
                        if (tiles[sidesTile].fireCooldown <= 0) {
                            tiles[sidesTile].fireTimer -= frameTime;
                            if (tiles[sidesTile].fireTimer <= 0) {
                                tiles[sidesTile].fireTimer = session.fireInterval;
                                if (!tiles[sidesTile].fireLatched) {
                                    tiles[sidesTile].firePending = true;
                                    tiles[sidesTile].fireLatched = true;
                                }
                                tiles[sidesTile].fireCooldown = (4096 - (projectileSpeed >> 10)) / 6;
                                break;
                            }
                            tiles[sidesTile].fireLatched = false;
                            break;
                        }
                        tiles[sidesTile].fireCooldown -= frameTime;
                    }
                }
                break;
            default:
                break;
        }
        int landedTile = tileIndex;
        if (tiles[landedTile].landed) {
            int below;
            if ((below = neighbors[landedTile * 6 + 3]) == -1 || tiles[below].lift == 0) {
                playSound(10, 128, 1);
            }
            tiles[landedTile].landed = false;
            if (session.statusCode == 200) {
                session.statusCode = 0;
            }
        }
        if (phase == 7 && session.settleTimer <= 0 && !session.finished) {
            int chargeTile = tileIndex;
            if (tiles[chargeTile].type == 7) {
                tiles[chargeTile].charge += propagateConnection(chargeTile, 0);
                int upper = neighbors[chargeTile * 6];
                if (tiles[chargeTile].charge > 0 && tiles[upper].activated && (nextRandom() & 3) == 0) {
                    setTileEffect(chargeTile, 9);
                }
            }
            if (tiles[chargeTile].type == 3) {
                if (hasOpening(chargeTile, 0)) {
                    tiles[chargeTile].charge += propagateConnection(chargeTile, 0);
                }
                if (hasOpening(chargeTile, 1)) {
                    tiles[chargeTile].charge += propagateConnection(chargeTile, 1);
                }
                if (hasOpening(chargeTile, 5)) {
                    tiles[chargeTile].charge += propagateConnection(chargeTile, 5);
                }
            }
            if (session.chainPending && session.chainFormed) {
                session.chainCount++;
                if (session.introTimer <= 0) {
                    session.bonusTimer = 3000;
                    session.statusCode = 201;
                    session.bonusScale = 8192;
                }
                playSound(15, 128, 1);
                session.chainPending = false;
                startShake(4);
                startFlash(2);
            }
            if (!narrowBoard || tiles[tileIndex].column < 0) {
                int fireTile = tileIndex;
                if (tiles[fireTile].type == 8 && tiles[fireTile].firePending) {
                    tiles[fireTile].firePending = false;
                    fireFromTile(fireTile, 3, false, fireTile);
                }
                if (tiles[fireTile].type == 3 && tiles[fireTile].firePending) {
                    if (tiles[fireTile].rotation == 2) {
                        tiles[fireTile].firePending = false;
                        fireFromTile(fireTile, 2, false, fireTile);
                    }
                    if (tiles[fireTile].rotation == 3) {
                        tiles[fireTile].firePending = false;
                        fireFromTile(fireTile, 3, false, fireTile);
                    }
                    if (tiles[fireTile].rotation == 4) {
                        tiles[fireTile].firePending = false;
                        fireFromTile(fireTile, 4, false, fireTile);
                    }
                }
            }
        }
        clearProjectilesNear(tileIndex, false);
        if (tiles[tileIndex].turnProgress < 100) {
            tiles[tileIndex].turnProgress += frameTime;
            if (tiles[tileIndex].turnProgress >= 100) {
                tiles[tileIndex].turnProgress = 100;
                tiles[tileIndex].frame = tiles[tileIndex].type * 6 * 3;
                tiles[tileIndex].frame += tiles[tileIndex].rotation * 3;
                return;
            }
        } else {
            tiles[tileIndex].turnProgress = 100;
        }
    }

    private static void clearProjectilesNear(int tileIndex, boolean force) {
        if (tileIndex > 4 && tiles[tileIndex].connected) {
            return;
        }
        for (int slot = 0; slot < 50; slot++) {
            if (projectiles[slot].active) {
                int hit = 0;
                int distance;
                if ((tiles[projectiles[slot].sourceTile].type == 9 || tiles[projectiles[slot].targetTile].type == 9 || force)
                        && (distance = vectorLength(tiles[tileIndex].screenX - projectiles[slot].x << 16, tiles[tileIndex].screenY - projectiles[slot].y << 16) >> 16) < 393) {
                    hit = 1;
                }
                if (hit != 0) {
                    explodeProjectile(slot, 2);
                    projectiles[slot].active = false;
                    if (projectiles[slot].fast) {
                        onFastProjectileRemoved();
                    }
                }
            }
        }
    }

    private static boolean hasOpening(int tileIndex, int side) {
        byte column;
        if ((column = tiles[tileIndex].column) > 0 && narrowBoard) {
            return false;
        }
        if (column == 0 && narrowBoard && (side == 1 || side == 2)) {
            return false;
        }
        if (tiles[tileIndex].column == -2 && (side == 5 || side == 4)) {
            return false;
        }
        if (tiles[tileIndex].column == 2 && (side == 2 || side == 1)) {
            return false;
        }
        if (connections[tileIndex * 6 + side] != 0) {
            return true;
        }
        return false;
    }

    private static int rotateTileAt(int column, int row, int direction) {
        session.chainPending = false;
        session.chainCount = 0;
        int index;
        if ((index = column + row * gridColumns) >= 0 && index < 30) {
            if (tutorialMode && index != -1 && index != tutorialTileA && index != tutorialTileB) {
                return -1;
            }
            if (tiles[index].connected) {
                return -1;
            }
            if (!tiles[index].connected) {
                int turn = direction;
                int tile = index;
                if (tiles[tile].row != -2 && tiles[tile].row != 3 && !tiles[tile].connected) {
                    tiles[tile].frame = tiles[tile].type * 6 * 3;
                    tiles[tile].frame += tiles[tile].rotation * 3;
                    tiles[tile].turnProgress = 0;
                    tiles[tile].rotation -= turn;
                    tiles[tile].rotation = wrapDirection(tiles[tile].rotation);
                    if (turn == 1) {
                        tiles[tile].reverseTurn = true;
                    } else {
                        tiles[tile].reverseTurn = false;
                    }
                }
            }
            if (tiles[index].type < 5) {
                lastTapColumn = column - 2;
                lastTapRow = row - 2;
            }
            clearProjectilesNear(index, true);
            return index;
        }
        return -1;
    }

    private static int propagateConnection(int fromTile, int side) {
        int neighbor;
        if ((neighbor = neighbors[fromTile * 6 + side]) == -1) {
            return 0;
        }
        byte column;
        if ((column = tiles[neighbor].column) > 0 && narrowBoard) {
            return 0;
        }
        if (tutorialMode && neighbor > 4 && neighbor < 25 && !tiles[neighbor].tutorialTarget) {
            return 0;
        }
        if (hasOpening(neighbor, wrapDirection(side + 3))) {
            if (hasOpening(neighbor, 0)) {
                propagateConnection(neighbor, 0);
            }
            if (hasOpening(neighbor, 1)) {
                propagateConnection(neighbor, 1);
            }
            if (hasOpening(neighbor, 5)) {
                propagateConnection(neighbor, 5);
            }
            tiles[neighbor].charge++;
            if (tiles[neighbor].type == 8 || tiles[neighbor].type == 3 || tiles[neighbor].connected) {
                if (!tutorialMode || tutorialTileA == -1 && tutorialTileB == -1) {
                    if (!tiles[neighbor].connected && !tiles[neighbor].firedOnce) {
                        fireFromTile(neighbor, wrapDirection(side + 3), true, neighbor);
                        tiles[neighbor].firedOnce = true;
                        tiles[neighbor].shotsFired++;
                    } else if ((tiles[neighbor].type == 8 || tiles[neighbor].type == 3) && tiles[neighbor].shotsFired < tiles[neighbor].charge) {
                        fireFromTile(neighbor, wrapDirection(side + 3), true, neighbor);
                        tiles[neighbor].shotsFired++;
                    }
                }
                if (tutorialMode) {
                    if (neighbor == tutorialTileA || fromTile == tutorialTileA) {
                        tutorialTileA = -1;
                    }
                    if (neighbor == tutorialTileB || fromTile == tutorialTileB) {
                        tutorialTileB = -1;
                    }
                }
                if (!tiles[neighbor].activated) {
                    setTileEffect(neighbor, 8);
                    tiles[neighbor].activated = true;
                    session.activations++;
                    spawnParticles(tiles[neighbor].screenX, tiles[neighbor].screenY, 1);
                }
                tiles[neighbor].connected = true;
                tiles[fromTile].connected = true;
                session.chainFormed = true;
            }
            return 1;
        }
        return 0;
    }

    // keeps a hex side index within 0..5
    private static int wrapDirection(int direction) {
        if (direction < 0) {
            direction += 6;
        }
        if (direction > 5) {
            direction -= 6;
        }
        return direction;
    }

    private static boolean moveProjectile(int slot, int delta) {
        int speed;
        if (tutorialMode) {
            speed = delta * 512 * 3;
        } else {
            int baseSpeed;
            switch (gameMode) {
                case 181:
                    {
                        int levelSpeed;
                        baseSpeed = (levelSpeed = 512 + 6 * (session.level - 1)) + session.difficultyBonus * 10;
                        session.fireInterval = 10000 - 100 * ((session.level - 1) / 5);
                        session.fireInterval -= session.difficultyBonus * 40;
                        if (session.fireInterval < 1000) {
                            session.fireInterval = 1000;
                        }
                        break;
                    }
                case 186:
                case 187:
                    baseSpeed = 512 + 10 * session.stage;
                    break;
                case 188:
                    baseSpeed = 768 + 15 * session.stage;
                    break;
                case 189:
                    baseSpeed = 1024 + 20 * session.stage;
                    break;
                case 190:
                    baseSpeed = 1024;
                    break;
                default:
                    baseSpeed = 512;
                    break;
            }
            if (baseSpeed > 4096) {
                baseSpeed = 4096;
            }
            speed = baseSpeed * delta;
        }
        projectileSpeed = speed;
        if (projectiles[slot].arcing) {
            speed = delta * 4608;
        }
        int dx = projectiles[slot].targetX - projectiles[slot].x;
        int dy = projectiles[slot].targetY - projectiles[slot].y;
        int dist;
        if ((dist = vectorLength(dx << 16, dy << 16) >> 16) == 0) {
            dist = 1;
        }
        if (dy < 0 && dist > 465) {
            projectiles[slot].x = projectiles[slot].targetX;
            projectiles[slot].y = projectiles[slot].targetY;
            speed = 0;
            dist = 0;
        }
        if (dist < 465) {
            projectiles[slot].nearTarget = true;
        } else {
            projectiles[slot].nearTarget = false;
        }
        int multiplier;
        if (projectiles[slot].fast) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }
        int step;
        if (session.speedBoost && projectiles[slot].fast) {
            step = speed * multiplier << 2;
        } else {
            step = speed * multiplier;
        }
        projectiles[slot].travelled += step;
        int moveX = dx * step >> 10;
        int moveY = dy * step >> 10;
        if (dist != 0) {
            moveX /= dist;
            moveY /= dist;
        }
        int stepPixels = step >> 10;
        // arcing shots rise first and then fall onto the target
        if (projectiles[slot].arcing && projectiles[slot].arcStep < 400) {
            projectiles[slot].arcStep += delta;
            if (projectiles[slot].arcStep < 400) {
                moveY = -(stepPixels * (200 - projectiles[slot].arcStep)) / 200;
            } else {
                moveY = stepPixels * (projectiles[slot].arcStep - 200) / 200;
            }
            moveX = moveX * 100 / 50;
        }
        projectiles[slot].x += moveX;
        projectiles[slot].y += moveY;
        if (moveY > 232) {
            projectiles[slot].nearTarget = true;
        }
        if (dist <= stepPixels) {
            if (projectiles[slot].arcing) {
                projectiles[slot].arcing = false;
                int targetRow = (tiles[projectiles[slot].targetTile].row + 1) * 21;
                targetRow += 10;
                if ((tiles[projectiles[slot].targetTile].column & 1) == 0) {
                    targetRow += 10;
                }
                int targetDrawY;
                int targetY = ((targetDrawY = targetRow + (boardOffsetY + shakeOffsetY)) << 13) / 208;
                projectiles[slot].targetY = targetY;
                return false;
            }
            return true;
        }
        return false;
    }
}
