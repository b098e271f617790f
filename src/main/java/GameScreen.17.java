import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixelBuffer;
	private static int actorCount;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static int blockPlacing = 0;
	private static int difficultyScale = -1;
	private static int bulletIndex;
	private static int animPhase2;
	private static int bombTimer;
	private static int dropDelay;
	private static byte[] flags;
	private static short[] codeTable;
	private static boolean gameOver2;
	private static String[] strings = new String[250];
	private static Graphics graphics2;
	private static boolean hasFocus;
	private static int cameraX;
	private static int bonusCount;
	private static int shakeTimer;
	private static int barHeight;
	private static int animFrame2;
	private static int clipY;
	private static int phase;
	private static int bannerW;
	private static int bannerH;
	private static boolean hardMode;
	private static int bossId;
	private static short[] sineTable;
	private static int levelId;
	private static boolean frameDrawn;
	private static boolean gameOver4;
	private static short columnCount;
	private static GameState player;
	private static int colorHue;
	private static Actor[] actors;
	private static int[] cellData;
	private static int cursorRow2;
	private static int cursorCol;
	private static int stage;

    // Advances the scripted stage sequence by one step.
    private static void runStage() {
        reset();
        switch (stage) {
            case 0:
                actors[1].marked = true;
                actors[27].marked = true;
                stage += 3;
                showHint(strings[218]);
                break;
            case 1:
                stage++;
                break;
            case 2:
                stage++;
                break;
            case 3:
                stage++;
                showHint(strings[219]);
                break;
            case 4:
                stage++;
                showHint(strings[220]);
                break;
            case 5:
                stage++;
                break;
            case 6:
                stage += 2;
                showHint(strings[221]);
                break;
            case 7:
                stage++;
                break;
            case 8:
            case 11:
            case 13:
            case 16:
            case 18:
            case 21:
            case 23:
            case 26:
            case 28:
            case 34:
            case 37:
                stage++;
                break;
            case 9:
            case 14:
            case 19:
            case 24:
            case 29:
            case 35:
            case 38:
                clearCellFlags();
                stage++;
                break;
            case 10:
                stage++;
                showHint(strings[222]);
                clearCellFlags();
                actors[1].marked = true;
                actors[3].marked = true;
                actors[25].marked = true;
                actors[29].marked = true;
                actors[6].marked = true;
                actors[11].marked = true;
                actors[10].marked = true;
                actors[15].marked = true;
                actors[20].marked = true;
                actors[8].marked = true;
                actors[9].marked = true;
                actors[14].marked = true;
                actors[19].marked = true;
                actors[24].marked = true;
                cursorRow2 = 11;
                cursorCol = 9;
                break;
            case 12:
                showHint(strings[223]);
                colorHue = 5000;
                stage++;
                break;
            case 15:
                stage++;
                showHint(strings[225]);
                clearCellFlags();
                actors[25].marked = true;
                actors[20].marked = true;
                actors[15].marked = true;
                actors[16].marked = true;
                actors[12].marked = true;
                cursorRow2 = 12;
                cursorCol = -1;
                for (int i = 1; i < 5; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        int index = j + i * columnCount;
                        actors[index].active = false;
                    }
                }
                break;
            case 17:
                stage += 2;
                break;
            case 20:
                stage += 2;
                clearCellFlags();
                actors[3].marked = true;
                actors[12].marked = true;
                actors[13].marked = true;
                actors[8].marked = true;
                cursorRow2 = 12;
                cursorCol = -1;
                break;
            case 22:
                showHint(strings[226]);
                stage++;
                break;
            case 25:
                stage++;
                showHint(strings[227]);
                clearCellFlags();
                actors[1].marked = true;
                actors[3].marked = true;
                actors[27].marked = true;
                actors[29].marked = true;
                actors[6].marked = true;
                actors[7].marked = true;
                actors[8].marked = true;
                actors[9].marked = true;
                actors[12].marked = true;
                actors[14].marked = true;
                actors[17].marked = true;
                actors[18].marked = true;
                actors[19].marked = true;
                actors[22].marked = true;
                actors[24].marked = true;
                cursorRow2 = 7;
                cursorCol = 14;
                break;
            case 27:
                showHint(strings[228]);
                colorHue = 5000;
                stage++;
                break;
            case 30:
            case 40:
                showHint(strings[230]);
                stage++;
                break;
            case 31:
            case 32:
                clearCellFlags();
                hardMode = false;
                player.score = 0;
                player.distance = 0;
                player.bonus = 0;
                player.streak = 0;
                player.combo = 0;
                player.pickups = 0;
                player.kills = 0;
                player.misses = 0;
                player.elapsed = 0;
                player.energy = 2000;
                levelId = bossId;
                flags[14] = 1;
                saveOptions();
                codeTable[2794] = 2;
                resetRound();
                if ((flags[5] & 1) == 0) {
                    unlockAchievement(0, 1, 120, 70);
                }
                playSound(11, 128, 1);
                if (levelId == 186) {
                    gameOver4 = true;
                }
                for (int i = 0; i < 30; i++) {
                    if (actors[i].state < 5) {
                        if (actors[i].kind == 0 && gameOver4) {
                            cellData[i * 6 + 1] = -1;
                            cellData[i * 6 + 2] = -1;
                        }
                        spawnUnitEffects(i, 3);
                        actors[i].state = 9;
                        actors[i].dirX = false;
                        actors[i].active = true;
                        updatePaths();
                    }
                }
                break;
            case 36:
                stage += 2;
                clearCellFlags();
                actors[3].marked = true;
                actors[25].marked = true;
                actors[27].marked = true;
                actors[16].marked = true;
                actors[20].marked = true;
                actors[21].marked = true;
                actors[22].marked = true;
                actors[8].marked = true;
                actors[13].marked = true;
                actors[12].marked = true;
                actors[17].marked = true;
                actors[22].marked = true;
                break;
            case 39:
                showHint(strings[229]);
                colorHue = 5000;
                stage++;
                break;
            default:
                break;
        }
    }

    private static void resetGame() {
        clearCellFlags();
        hardMode = false;
        player.score = 0;
        player.distance = 0;
        player.bonus = 0;
        player.streak = 0;
        player.combo = 0;
        player.pickups = 0;
        player.kills = 0;
        player.misses = 0;
        player.elapsed = 0;
        player.energy = 2000;
        levelId = bossId;
        flags[14] = 1;
        saveOptions();
        codeTable[2794] = 2;
        resetRound();
        playSound(11, 128, 1);
        if (levelId == 186) {
            gameOver4 = true;
        }
        for (int i = 0; i < 30; i++) {
            if (actors[i].state < 5) {
                if (actors[i].kind == 0 && gameOver4) {
                    cellData[i * 6 + 1] = -1;
                    cellData[i * 6 + 2] = -1;
                }
                spawnUnitEffects(i, 3);
                actors[i].state = 9;
                actors[i].dirX = false;
                actors[i].active = true;
                updatePaths();
            }
        }
    }

    private static void clearCellFlags() {
        for (int gridY = 0; gridY < 6; gridY++) {
            for (int gridX = 0; gridX < columnCount; gridX++) {
                int gridIndex = gridX + gridY * columnCount;
                actors[gridIndex].marked = false;
                actors[gridIndex].active = false;
            }
        }
    }

    private static void checkUnlocks() {
        if (!hardMode) {
            switch (levelId) {
                case 181:
                    if (player.level > 5 && (flags[6] & 4) == 0) {
                        unlockAchievement(1, 4, 162, 112);
                    }
                    if (player.level > 15 && (flags[6] & 8) == 0) {
                        unlockAchievement(1, 8, 163, 113);
                    }
                    if (player.level > 25 && (flags[8] & 1) == 0) {
                        unlockAchievement(3, 1, 164, 114);
                    }
                    if (player.level > 30 && (flags[10] & 2) == 0) {
                        unlockAchievement(5, 2, 165, 115);
                    }
                    if (player.level > 35 && (flags[10] & 4) == 0) {
                        unlockAchievement(5, 4, 166, 116);
                    }
                    if (player.level > 40 && (flags[12] & 2) == 0) {
                        unlockAchievement(7, 2, 161, 111);
                    }
                    break;
                case 187:
                    if ((flags[5] & 4) == 0 && player.distance > 2500) {
                        unlockAchievement(0, 4, 126, 76);
                    }
                    if ((flags[5] & 8) == 0 && player.distance > 5000) {
                        unlockAchievement(0, 8, 127, 77);
                    }
                    if ((flags[7] & 2) == 0 && player.distance > 7500) {
                        unlockAchievement(2, 2, 128, 78);
                    }
                    if ((flags[9] & 2) == 0 && player.distance > 10000) {
                        unlockAchievement(4, 2, 129, 79);
                    }
                    if ((flags[11] & 1) == 0 && player.distance > 15000) {
                        unlockAchievement(6, 1, 130, 80);
                    }
                    break;
                case 188:
                    if ((flags[5] & 16) == 0 && player.distance > 2500) {
                        unlockAchievement(0, 16, 131, 81);
                    }
                    if ((flags[7] & 4) == 0 && player.distance > 5000) {
                        unlockAchievement(2, 4, 132, 82);
                    }
                    if ((flags[9] & 4) == 0 && player.distance > 7500) {
                        unlockAchievement(4, 4, 133, 83);
                    }
                    if ((flags[9] & 8) == 0 && player.distance > 10000) {
                        unlockAchievement(4, 8, 134, 84);
                    }
                    if ((flags[11] & 2) == 0 && player.distance > 15000) {
                        unlockAchievement(6, 2, 135, 85);
                    }
                    break;
                case 189:
                    if ((flags[5] & 32) == 0 && player.distance > 2000) {
                        unlockAchievement(0, 32, 136, 86);
                    }
                    if ((flags[7] & 8) == 0 && player.distance > 3000) {
                        unlockAchievement(2, 8, 137, 87);
                    }
                    if ((flags[9] & 16) == 0 && player.distance > 4000) {
                        unlockAchievement(4, 16, 138, 88);
                    }
                    if ((flags[11] & 4) == 0 && player.distance > 5000) {
                        unlockAchievement(6, 4, 139, 89);
                    }
                    if ((flags[11] & 8) == 0 && player.distance > 6000) {
                        unlockAchievement(6, 8, 140, 90);
                    }
                    break;
                default:
                    break;
            }
            if (player.lives >= 3 && (flags[6] & 2) == 0) {
                unlockAchievement(1, 2, 153, 103);
            }
            if (player.lives >= 4 && (flags[7] & 64) == 0) {
                unlockAchievement(2, 64, 154, 104);
            }
            if (player.lives >= 5 && (flags[9] & 128) == 0) {
                unlockAchievement(4, 128, 155, 105);
            }
            if ((flags[6] & 16) == 0 && player.bonus >= 10) {
                unlockAchievement(1, 16, 158, 108);
            }
            if ((flags[8] & 128) == 0 && player.bonus >= 20) {
                unlockAchievement(3, 128, 159, 109);
            }
            if ((flags[10] & 1) == 0 && player.bonus >= 25) {
                unlockAchievement(5, 1, 160, 110);
            }
            if ((flags[12] & 4) == 0 && player.bonus >= 30) {
                unlockAchievement(7, 4, 167, 117);
            }
            if ((flags[12] & 8) == 0 && player.bonus >= 35) {
                unlockAchievement(7, 8, 168, 118);
            }
        }
        if (stage == 33 && (flags[5] & 1) == 0) {
            unlockAchievement(0, 1, 120, 70);
        }
        if (!hardMode && frameDrawn) {
            if (player.multiplier > 0 && (flags[9] & 1) == 0) {
                unlockAchievement(4, 1, 125, 75);
            }
            if (player.bonus >= 3 && (flags[7] & 1) == 0) {
                unlockAchievement(2, 1, 124, 74);
            } else if (player.bonus >= 1 && (flags[5] & 2) == 0) {
                unlockAchievement(0, 2, 123, 73);
            }
            if (player.bonus > 0 && player.shield <= 0) {
                playSound(15, 128, 1);
                player.score += 99;
                if (player.timeLimit <= 0) {
                    player.shield = 3000;
                    player.ammo = 202;
                    player.hits = 8192;
                }
                setMode(4);
                setOverlay(1);
            }
        }
    }

    // Sets the achievement bit in its flag byte and shows the unlock message.
    private static void unlockAchievement(int flagIndex, int flagValue, int titleStringIndex, int descStringIndex) {
        resetKeyQueue();
        playSound(21, 128, 1);
        switch (flagIndex) {
            case 0:
                flags[5] |= flagValue;
                showMessage(strings[titleStringIndex], strings[65], strings[descStringIndex]);
                break;
            case 1:
                flags[6] |= flagValue;
                showMessage(strings[titleStringIndex], strings[65], strings[descStringIndex]);
                break;
            case 2:
                flags[7] |= flagValue;
                showMessage(strings[titleStringIndex], strings[66], strings[descStringIndex]);
                break;
            case 3:
                flags[8] |= flagValue;
                showMessage(strings[titleStringIndex], strings[66], strings[descStringIndex]);
                break;
            case 4:
                flags[9] |= flagValue;
                showMessage(strings[titleStringIndex], strings[67], strings[descStringIndex]);
                break;
            case 5:
                flags[10] |= flagValue;
                showMessage(strings[titleStringIndex], strings[67], strings[descStringIndex]);
                break;
            case 6:
                flags[11] |= flagValue;
                showMessage(strings[titleStringIndex], strings[68], strings[descStringIndex]);
                break;
            case 7:
                flags[12] |= flagValue;
                showMessage(strings[titleStringIndex], strings[68], strings[descStringIndex]);
                break;
            default:
                showMessage(strings[titleStringIndex], strings[65], strings[descStringIndex]);
                break;
        }
        saveOptions();
    }

    private static void showMessage(String prefix, String achievement, String separator) {
        reset();
        StringBuffer messageBuilder = new StringBuffer();
        messageBuilder.append('\u0016');
        messageBuilder.append(prefix);
        messageBuilder.append(achievement);
        messageBuilder.append(separator);
        showDialog(messageBuilder.toString(), 1235, true, false);
    }

    private static void createButtons(int canvasHeight, int canvasWidth) {
        bannerW = createLabeledNode(1010, 0, "", 72, canvasHeight - 13 - 15, 33, 33);
        bannerH = createLabeledNode(1011, 0, "", 72, canvasWidth - 5, 33, 33);
        setFlags(bannerW, 128, false);
        setFlags(bannerH, 128, false);
        setPriority(bannerW, 1234);
        setPriority(bannerH, 1234);
    }

    private static int speedFor(int bossId) {
        int speed = 3;
        switch (bossId) {
            case 1:
                speed = 3;
                break;
            case 2:
                speed = 4;
                break;
            case 3:
                speed = 5;
                break;
            case 4:
                speed = 6;
                break;
            case 5:
                speed = 7;
                break;
        }
        return speed;
    }

    private static void drawLoadingSpinner() {
        fillGradient(0, 0, 176, 208, 29629, 65535, 64);
        for (int segment = 0; segment < 8; segment++) {
            int fadeColor = 0xFFFF00 | 255 * (8 - segment) / 8;
            int segmentAngle = (animPhase2 >> 2) + (segment << 5);
            int segmentX = 88 + (sineTable[segmentAngle % 512] * 22 >> 14);
            int segmentY = 156 + (sineTable[(segmentAngle + 128) % 512] * 22 >> 14);
            graphics2.setColor(fadeColor);
            graphics2.fillArc(segmentX, segmentY, 5, 5, 0, 360);
        }
        if (!gameOver2) {
            return;
        }
        drawLabel(0, strings[18], 88, 26, 33);
    }
}
