import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int chunkLength;
    private static int bitPosition = 0;
    private static int currentTrack = -1;
    private static int soundVolume;
    private static int screenWidth;
    private static int frameDelta;
    private static int lastTick;
    private static int tickCount;
    private static int startTime;
    private static byte[] flags;
    private static short[] codeTable;
    private static int[] paletteColors;
    private static int paletteSize;
    private static String[] strings = new String[250];
    private static boolean[] keyPressed = new boolean[20];
    private static Graphics graphics2;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataStream;
    private static DataInputStream loadReader;
    private static boolean paused;
    private static boolean exitRequested2;
    private static int[] menuPositions = new int[5];
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    private static int menuLeft;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemHeight;
    private static int selectedOption;
    private static int previousState;
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static int currentLevel;
    private static int[] hudValues;
    private static int alertCounter;
    private static short[] pathQueue = new short[300];
    private static int unlockFlags;
    private static String statusText;
    private static boolean bossDefeated;
    private static int[] distanceTable;
    private static boolean hardMode;
    private static short[] sineTable;
    private static int levelId;
    private static boolean gameOver;
    private static boolean blockPlacing;
    private static int pauseTimer;
    private static boolean cheatInvuln;
    private static int fogDensity;
    private static boolean bonusActive;
    private static Player player;
    private static int cursorY;
    private static int cursorRow;
    private static int exitCounter;
    private static boolean canFire;
    private static int offsetX;
    private static int offsetY;
    private static int boardHeight;
    private static int bounceX;
    private static int bounceY;
    private static int cloudSpeed;
    private static int colorHue;
    private static int panelX;
    private static int musicId;
    private static Actor[] actors;
    private static int[] cellData;
    private static Arrow[] arrows;
    private static Bullet[] bullets;

    private static void finishRound(int wave) {
        actors[wave].armed = false;
        player.wave++;
        player.spawnTimer = 0;
        playSound(22, 128, 1);
        for (int i = 0; i < 30; i++) {
            if (actors[i].state < 5) {
                spawnUnitEffects(i, 3);
                spawnUnitEffects(i, 4);
                actors[i].state = 9;
                if (levelId == 181 && actors[i].armed) {
                    actors[wave].armed = false;
                    player.wave++;
                }
                actors[i].shielded = false;
                actors[i].removed = true;
                actors[i].armed = false;
                updatePaths();
            }
        }

        if (player.easyMode && player.wave > 5) {
            player.shakeTime = 2000;
            player.delay = 2048000;
            return;
        }

        player.repaintNeeded = true;
        player.delay = 300;

        flags[3] = player.wave;

        if (player.wave >= 5 || (player.easyMode && player.wave >= 3)) {

            blockPlacing = false;
        }

        if (player.wave > 40 && fogDensity != 8) {
            pauseTimer = 500;
            cheatInvuln = true;

            if ((flags[12] & 2) == 0) {

                checkUnlocks();
            } else {
                if (player.wave > 40 && fogDensity != 8) {

                    buildStartMessage();
                    player.transitionTimer = 2000;
                    flags[3] = 0;

                    deleteSave();
                }
            }
        }

        if (player.wave <= 40) {
            if (player.introTimer <= 0) {
                playSound(15, 128, 1);

                if (player.deathTimer <= 0) {
                    player.alertType = 211;
                    player.alertValue = 8192;
                }
            }
            player.introTimer = 4000;
        }

        saveOptions();
    }

    private static void showLevelIntro() {
        deleteSave();

        if (levelId == 190) {
            fogDensity = 8;
            return;
        }

        int category = 0;

        switch (levelId) {
            case 181:
                category = 3;
                break;
            case 187:
                category = 0;
                break;
            case 188:
                category = 1;
                break;
            case 189:
                category = 2;
                break;
        }

        int score = player.score;

        if (currentLevel != category || hudValues == null) {
            loadHighScores(category);
        }

        // first table position that the score beats
        int rank = -1;
        int[] topScores = hudValues;
        for (int i = 0; i < 10; i++) {
            if (score > topScores[i]) {
                rank = i;
                break;
            }
        }

        if (rank != -1) {

            reset();

            String name = strings[26];
            name = readPlayerName(name, "", 23, 8);

            if (levelId == 181) {
                insertHighScore(category, name, player.score, player.wave > 40 ? 40 : player.wave, player.coinsCount, null);
            } else {
                insertHighScore(category, name, player.score, player.savedCoins, player.coinsCount, null);
            }
        }

        fogDensity = 8;
    }

    private static void spawnEnemies() {

        if ((pauseTimer -= frameDelta) <= 0) {
            pauseTimer += 500;

            for (int k = 499; k >= 0; k--) {
                if (bullets[k].timer <= 0) {
                    spawnEffect(k, 10, 4096, 8192);
                    break;
                }
            }
        }

        if ((nextRandom() & 3) == 0) {
            spawnUnitEffects(25, 9);
        }

        if ((nextRandom() & 3) == 0) {
            spawnUnitEffects(27, 9);
        }

        if ((nextRandom() & 3) == 0) {
            spawnUnitEffects(29, 9);
        }
    }

    private static void updatePaths() {
        for (int k = 0; k < 50; k++) {
            if (arrows[k].active) {

                boolean cutRangePath = false;
                int cutIdx = k;
                int closestIdx = -1;
                int closestDist = 21;

                for (int temp = 5; temp < 25; temp++) {
                    int mid = actors[temp].posX;
                    int end = actors[temp].posY;
                    int dist = distanceMetric(mid - arrows[cutIdx].x << 16, end - arrows[cutIdx].y << 16);

                    if ((dist >>= 16) < closestDist) {
                        closestDist = dist;
                        closestIdx = temp;
                    }
                }

                int candidate = closestIdx;

                if (candidate > 0
                        && (actors[candidate].state == 9
                        || abs(actors[candidate].distance >> 10) > 256 * frameDelta)) {

                    cutRangePath = true;
                }

                if (!cutRangePath) {
                    if (actors[arrows[k].fromCell].state == 9 || actors[arrows[k].toCell].state == 9) {
                        int d1 = actors[arrows[k].fromCell].posX - 418;
                        int d2 = actors[arrows[k].fromCell].posY - 418;
                        int y1 = actors[arrows[k].toCell].posX - 418;
                        int y2 = actors[arrows[k].toCell].posY - 418;

                        // the cleared cell nearer to the arrow decides
                        if ((distanceMetric(arrows[k].x - d1 << 16, arrows[k].y - d2 << 16) >> 16)
                                < (distanceMetric(arrows[k].x - y1 << 16, arrows[k].y - y2 << 16) >> 16)) {

                            if (actors[arrows[k].fromCell].state == 9) {
                                cutRangePath = true;
                            }
                        } else {
                            if (actors[arrows[k].toCell].state == 9) {
                                cutRangePath = true;
                            }
                        }
                    }
                }

                if (cutRangePath) {

                    spawnEffectBurst(k, 1);

                    increaseAlert();

                    arrows[k].active = false;

                    if (arrows[k].twin) {
                        player.kills++;
                        player.coins += 2;

                        addPopup(arrows[k].x, arrows[k].y, 2);
                    } else {

                        player.kills++;
                        player.coins++;

                        addPopup(arrows[k].x, arrows[k].y, 1);
                    }
                }
            }
        }
    }

    private static void planWave() {
        if (player.delay <= 0) {

            for (int i = 0; i < 30; i++) {
                actors[i].reachable = false;
            }

            int ex = 1;

            if (player.hardMode && !blockPlacing) {
                ex = 3;
            }

            boolean reachable = false;
            if (ex == 3 && blockPlacing) {
                return;
            }

            if (!(reachable = canReachTarget(ex, 3)) && !blockPlacing) {
                if (player.hardMode) {
                    ex = 1;
                } else {
                    ex = 3;
                }
                reachable = canReachTarget(ex, 3);
            }

            if (!reachable) {
                for (ex = 0; ex < 30 && (actors[ex].state != 3 || !(reachable = canReachTarget(ex, 3))
                        && !(reachable = canReachTarget(ex, 4)) && !(reachable = canReachTarget(ex, 2))); ex++) {
                }
            }

            if (reachable) {
                actors[ex].reachable = true;
            }

            if (!reachable) {

                if (player.alertType != 199) {
                    player.deathTimer = 3000;
                    player.alertType = 199;
                    player.alertValue = 8192;
                }

                if (player.introTimer > 0) {
                    player.introTimer = 7000;
                }

                playSound(11, 128, 1);

                for (int i = 0; i < 30; i++) {
                    if (actors[i].state < 5) {

                        spawnUnitEffects(i, 3);
                        spawnUnitEffects(i, 4);
                        actors[i].state = 9;
                        if (levelId == 181 && actors[i].armed) {
                            finishRound(i);
                        }
                        actors[i].shielded = false;
                        actors[i].removed = true;
                        updatePaths();
                    }
                }

                player.repaintNeeded = true;
                player.delay = 300;
            }
        }
    }

    private static boolean canReachTarget(int cur, int dir) {
        int next;
        if ((next = cellData[cur * 6 + dir]) == -1) {
            return false;
        }

        if (dir == 0 || dir == 1 || dir == 5) {
            return false;
        }
        if (blockPlacing && (actors[next].cellX > 0 || actors[cur].cellX > 0)) {
            return false;
        }

        switch (actors[next].state) {
            case 0:
                if (canReachTarget(next, dir)) {
                    actors[cur].reachable = true;
                    return true;
                }
                break;

            case 1:
                if (canReachTarget(next, rotateDirection(dir))) {
                    actors[cur].reachable = true;
                    return true;
                }

                if (canReachTarget(next, rotateDirection(dir + 1))) {
                    actors[cur].reachable = true;
                    return true;
                }

                if (canReachTarget(next, rotateDirection(dir - 1))) {
                    actors[cur].reachable = true;
                    return true;
                }

                if (canReachTarget(next, rotateDirection(dir + 2))) {
                    actors[cur].reachable = true;
                    return true;
                }

                if (canReachTarget(next, rotateDirection(dir - 2))) {
                    actors[cur].reachable = true;
                    return true;
                }
                break;

            case 4:
            case 2:
                if (canReachTarget(next, rotateDirection(dir + 1))) {
                    actors[cur].reachable = true;
                    return true;
                }

                if (canReachTarget(next, rotateDirection(dir - 1))) {
                    actors[cur].reachable = true;
                    return true;
                }
                break;

            case 3:
                actors[cur].reachable = true;
                actors[next].reachable = true;
                return true;

            case 7:
                if (dir == 3) {
                    actors[cur].reachable = true;
                    actors[next].reachable = true;
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    private static void drawBanner(int height, boolean show) {
        int f = getTextHeight(5);

        int alert;

        if (bossDefeated) {
            player.deathTimer = 0;
            player.killsTimer = 0;
            player.coinFlash = 0;
            player.lifeFlash = 0;
            player.introTimer = 0;
            player.bonusFlash = 0;
            player.alertValue = -8193;
            return;
        }

        if (player.alertType == 0 || player.alertValue < -8192) {
            return;
        }

        if (player.alertValue <= 0 && !show) {
            player.alertValue = 0;
        } else {
            player.alertValue -= 30 * frameDelta;
        }

        alert = player.alertValue * 176 / 8192;

        if (player.alertType == 211) {
            height = 104;
        }

        player.barWidth = (height << 13) / 208;
        player.barVisible = true;

        int barHeight = (f * (176 - abs(alert))) / 176;

        int gradientFrom;
        int gradientTo;

        if (player.alertType == 211) {
            gradientFrom = 0x01080D;
            gradientTo = 0x0896FF;
        } else {
            gradientFrom = 0xBC0400;
            gradientTo = 0xF4B700;
        }

        fillGradient(0, height - (barHeight >> 1) + f / 3, 176, barHeight, gradientFrom, gradientTo, 16);
        fillGradient(0, height - (barHeight >> 1) + f / 3 - 3, 176, 3, gradientTo, gradientFrom, 8);
        fillGradient(0, height - (barHeight >> 1) + f / 3 + barHeight, 176, 3, gradientTo, gradientFrom, 8);

        graphics2.setColor(0xffffff);

        if (player.alertType != 211) {
            drawLabel(5, strings[player.alertType], alert + 88, height, 17);
        } else {
            String text = strings[211];
            text = replacePlaceholder(text, "" + player.wave, 1);

            drawSprite(1006, alert + 88 - measureText(5, strings[211]), height - (barHeight >> 1) + f / 3 + (barHeight >> 1), 6, 0);

            drawLabel(5, text, alert + 88, height, 17);
        }
    }

    private static void drawStatus() {
        if (!hardMode) {
            switch (fogDensity) {
                case 3:
                    drawLabel(5, strings[213], 88, 104, 33);
                    break;

                case 4:
                    drawLabel(5, strings[214], 88, 104, 33);
                    break;

                case 5:
                    drawLabel(5, strings[215], 88, 104, 33);
                    break;

                case 6:
                    drawLabel(5, strings[216], 88, 104, 33);
                    break;
            }
        }

        if (levelId != 190) {
            short mult;

            if (player.multiplier == 0) {
                mult = 1;
            } else {
                mult = player.multiplier;
            }

            String score = formatRow(player.score);
            String coins = formatRow(player.coins);
            String text = coins + " x" + mult;

            drawLabel(7, score, player.scoreX, player.scoreY, 36);

            if (colorHue > 0) {
                if ((colorHue & 0x80) == 0) {
                    drawLabel(5, text, player.coinX, player.coinY, 20);
                } else {
                    drawLabel(7, text, player.coinX, player.coinY, 20);
                }
                colorHue -= frameDelta;
            } else {
                drawLabel(7, text, player.coinX, player.coinY, 20);
            }
        }

        if (player.deathTimer > 0) {

            player.deathTimer -= frameDelta;

            if (player.deathTimer <= 0) {

                if (player.introTimer > 0) {
                    player.alertType = 211;
                    player.alertValue = 8192;
                }
            }

        } else if (player.transitionTimer > 0) {

            if (!gameOver) {
                gameOver = true;

                if (player.easyMode) {
                    if (player.wave <= 5) {
                        buildTitleMessage();
                    }
                } else if (player.wave < 40) {
                    buildTitleMessage();
                }
            }

        } else {

            if (player.killsTimer > 0) {
                player.killsTimer -= frameDelta;
            }

            if (player.coinFlash > 0) {
                player.coinFlash -= frameDelta;

            }

            if (player.lifeFlash > 0) {
                player.lifeFlash -= frameDelta;

            }

            if (player.introTimer > 0) {
                player.introTimer -= frameDelta;

            }

            if (player.messageFlash > 0 && player.introTimer == 0 && !bossDefeated) {
                player.messageFlash -= frameDelta;
            } else {
                player.messageFlash = 0;
            }

            if (player.messageTimer > 0) {
                player.messageTimer -= frameDelta;
                if (player.messageTimer <= 0) {

                    StringBuffer b = new StringBuffer();

                    switch (levelId) {
                        case 187:
                            b.append(strings[231]);
                            break;

                        case 188:
                            b.append(strings[232]);
                            break;

                        case 189:
                            b.append(strings[233]);
                            break;

                        case 190:
                            b.append(strings[234]);
                            break;

                        case 181:
                            b.append(strings[236]);
                            blockPlacing = true;
                            break;

                        case 186:
                            b.append(strings[235]);
                            break;
                    }

                    String message = b.toString();
                    showDialog(message, 1235, true, false);
                }
            }

            if (player.bonusFlash > 0) {
                player.bonusFlash -= frameDelta;
            }
        }

        updateScene();

        if (player.wave <= 40) {
            if (bossDefeated) {
                updateTrophySlider();
            }

            drawLives();
            updateRoot();
        }
    }

    private static boolean checkVictory() {
        if (!actors[6].ready) {
            return false;
        }

        if (!actors[8].ready && !blockPlacing) {
            return false;
        }

        if (!actors[25].ready) {
            return false;
        }

        if (!actors[27].ready) {
            return false;
        }

        if (!actors[29].ready && !blockPlacing) {
            return false;
        }

        if (player.coinFlash <= 0 && player.alertType != 200) {

            playSound(15, 128, 1);
            player.coins += 25;
            if (player.introTimer <= 0) {
                player.coinFlash = 3000;
                player.alertType = 200;
                player.alertValue = 8192;
            }

            setMode(5);
            setOverlay(2);

        }

        return true;
    }

    private static void updateCursor() {
        if (cursorRow >= -1 && cursorRow <= 2 && cursorY >= -2 && cursorY <= 2 && player.transitionTimer <= 0) {
            if (blockPlacing && cursorY > 0) {
                canFire = false;
                return;
            }
            canFire = true;
            int spriteX = cursorY * 18;
            int spriteY = (cursorRow + 1) * 21;

            int spriteX2 = spriteX - 9;
            int spriteY2 = spriteY;
            spriteX2 += offsetX + bounceY;
            spriteY2 += offsetY + bounceX;

            // even columns sit half a cell lower
            if ((cursorY & 1) == 0) {
                spriteY2 += 10;
            }

            int cursor = 1081;
            int align = 0;

            int cursorMirror = 3;
            spriteX2 += 9;
            spriteY2 += 10;

            if (player.selectedSlot == exitCounter) {
                align |= 4;
            }

            drawSprite(cursor, spriteX2, spriteY2, cursorMirror, align);
        } else {
            canFire = false;
        }
    }

    private static void saveGame() {
        if (hardMode) {
            return;
        }

        byte[] byteData;

        try {
            saveBuffer = new ByteArrayOutputStream();

            dataOut = new DataOutputStream(saveBuffer);

            dataOut.writeInt(1401102);

            dataOut.writeInt(levelId);

            dataOut.writeInt(player.savedWave);
            dataOut.writeInt(player.savedScore);
            dataOut.writeInt(player.savedCoins);
            dataOut.writeInt(player.savedLives);
            dataOut.writeInt(player.kills);
            dataOut.writeInt(player.savedTimer);

            dataOut.writeInt(player.score);

            dataOut.writeByte(player.difficulty);

            dataOut.writeByte(player.wave);

            dataOut.writeBoolean(player.hasCheckpoint);

            dataOut.writeBoolean(blockPlacing);

            byte b = (byte) player.lives;

            for (int k = 0; k < 50; k++) {
                if (arrows[k].active && arrows[k].marked) {
                    b++;
                }
            }

            if (b > 14) {
                b = 14;
            }

            dataOut.writeByte(b);

            dataOut.writeInt(1401102);

            for (int j = 5; j < 25; j++) {

                dataOut.writeByte(actors[j].state);

                dataOut.writeByte(actors[j].tier);
                dataOut.writeBoolean(actors[j].armed);
            }

        } catch (Exception e1) {
        }

        byteData = saveBuffer.toByteArray();

        saveBuffer = null;
        dataOut = null;

        writeRecord("droplitzSavegame", byteData);

    }

    private static void checkSavedGame() {

        byte sound01 = flags[14];

        sound01++;

        byte sound00 = (byte) (sound01 & 1);

        if (sound00 != 0) {
            return;
        }

        byte[] byteData;

        if ((byteData = readRecord("droplitzSavegame")) == null) {
            return;
        }

        int k = 0;

        try {

            dataStream = new ByteArrayInputStream(byteData);

            loadReader = new DataInputStream(dataStream);

            loadReader.readInt();

            int m = loadReader.readInt();

            switch (m) {
                case 187:
                case 188:
                case 189:
                case 190:
                case 181:
                    break;

                default:
                    k = 1;
                    break;
            }

            dataStream = null;
            loadReader = null;

        } catch (Exception e) {
        }

        if (k == 1) {
            return;
        }

        codeTable[2734] = 0;

        if (flags[13] == 1) {
            hardMode = false;
            bonusActive = true;
            exitRequested2 = true;
        }

    }

    private static boolean restoreGame() {

        byte[] byteData;

        if ((byteData = readRecord("droplitzSavegame")) == null) {
            return false;
        }

        try {
            dataStream = new ByteArrayInputStream(byteData);

            loadReader = new DataInputStream(dataStream);

            loadReader.readInt();

            levelId = loadReader.readInt();

            player.savedWave = loadReader.readInt();
            player.savedScore = loadReader.readInt();
            player.savedCoins = loadReader.readInt();
            player.savedLives = loadReader.readInt();
            player.kills = loadReader.readInt();
            player.savedTimer = loadReader.readInt();

            player.score = loadReader.readInt();

            player.difficulty = loadReader.readByte();

            player.wave = loadReader.readByte();

            player.hasCheckpoint = loadReader.readBoolean();

            blockPlacing = loadReader.readBoolean();

            setTheme((player.wave - 1) % 6);

            player.lives = (short) loadReader.readByte();
            player.startLives = player.lives;

            loadReader.readInt();

            for (int i = 5; i < 25; i++) {

                actors[i].state = loadReader.readByte();

                actors[i].tier = loadReader.readByte();

                if (actors[i].state == 9) {
                    playSound(i, actors[i].cellX, actors[i].cellY);
                }

                actors[i].armed = loadReader.readBoolean();

                actors[i].cooldown = actors[i].state * 6 * 3;

                actors[i].cooldown += actors[i].tier * 3;
                actors[i].cooldownMax = 100;

            }

            dataStream = null;
            loadReader = null;

        } catch (Exception e1) {
        }

        deleteSave();
        return false;
    }

    private static void deleteSave() {

        String name = "droplitzSavegame";

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }

        codeTable[2734] = 2;

    }

    private static void updateWaveAnim() {
        if (cloudSpeed < 512) {
            cloudSpeed += frameDelta << 2;

            bounceX = sineTable[(170 + cloudSpeed) % 512] >> 14;
            bounceY = bounceX >> 1;
        } else {
            bounceX = 0;
            bounceY = 0;
        }

        musicId = 25;

        if (levelId == 190) {
            panelX = 88;
        } else {
            panelX = 31;
        }

        offsetX = 88;

        if (blockPlacing) {
            offsetX += 18;
        }

        offsetY = 110;
        boardHeight = 208;
    }

}
