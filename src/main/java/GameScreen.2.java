import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] decodeTable;
    private static int decodeValue;
    private static int decodeCount;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean decodeFlag = false;
    private static byte[] workBuffer = new byte[4096];
    private static byte[] inputBuffer = new byte[148850];
    private static int bufferPos;
    private static byte[] outputBuffer = new byte[148850];
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int chunkIndex = 0;
    private static int frameCount = 1;
    private static boolean[] keyHeld;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new GameScreenListener();
    private static int currentSound;
    private static boolean audioReady = false;
    private static Font defaultFont = Font.getFont(64, 1, 8);
    private static Font fontMedium = Font.getFont(64, 1, 0);
    private static Font labelFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int hoverNode = -1;
    private static int cachedFontFrame = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int timer;
    private static int animPhase2;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkOn2;
    private static int blinkTime;
    private static boolean paused2;
    private static int currentTime;
    private static int animStep;
    private static int cameraX;
    private static int averageStep;
    private static int shakeTimer;
    private static int[] frameTimes = new int[4];
    private static byte[] flags;
    private static byte[] charWidths;
    private static short[] codeTable;
    private static int[] modeSlots;
    private static boolean loadingActive;
    private static boolean gameOver2;
    private static boolean dirtyFlag;
    private static int dotCount;
    private static String[] strings = new String[250];
    private static boolean gameRunning;
    private static boolean loadingShown;
    public static boolean busyFlag;
    private static boolean busyFlag2;
    private static GameScreen instance;
    private static boolean redrawPending;
    private static boolean soundOn;
    private static boolean gameOver4;
    private static boolean actionPending;
    private static boolean exitRequested;
    private static int[] inputValues = new int[5];
    private static int activeKey;
    private static int levelState;
    private static int menuState;
    private static int scoreValue;
    private static int bonusValue;
    private static int comboValue;
    private static int streakValue;
    private static int scrollPosition;
    private static int distanceValue;
    private static int speedValue;
    private static int targetSpeed;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int itemTimer;
    private static int itemCount;
    private static int messageTimer;
    private static int messageIndex;
    private static int pauseTimer;
    private static int menuTimer;
    private static int curTop;
    private static int boxWidth;
    private static int boxY;
    private static int baseTop;
    private static int creditsOffset;
    private static int baseLeft;
    private static String helpText;
    private static String aboutText;
    private static boolean aboutVisible;
    private static String extraText;
    private static boolean bossDefeated;
    private static int fpsCounter;
    private static int statusIconY;
    private static byte debugLevel;
    private static boolean hardMode;
    private static short[] sineTable;
    private static int firstDriftY;
    private static int secondDriftY;
    private static int thirdDriftY;
    private static boolean blockPlacing;
    private static boolean cheatInvuln;
    private static boolean resumePending;
    private static boolean blurOn;
    private static PlayerState player;
    private static int topRed;
    private static int topGreen;
    private static int topBlue;
    private static int midRed;
    private static int midGreen;
    private static int midBlue;
    private static int lowRed;
    private static int lowGreen;
    private static int lowBlue;
    private static int colorSat;
    private static int warningCooldown;
    private static int lastProgressTime;

    private static void setVolume(int level, int index) {
        if (players == null || players[index] == null) {
            return;
        }
        level = (level * 100 >> 6) * 192 >> 8;
        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        try {
            volumeControl =
                    (VolumeControl) (((Controllable) players[index]).getControl("VolumeControl"));
            volumeControl.setLevel(level);
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadSounds(int i) {
        if (!audioReady) {
            keyHeld = new boolean[2];
            players = new Player[8];
            currentSound = -1;
            for (int i_7_ = 0; i_7_ < 2; i_7_++) {
                keyHeld[i_7_] = false;
            }

            audioReady = true;
        }
        if (keyHeld[i]) {
            return;
        }
        short sound = codeTable[i + 2548];
        short sound2 = codeTable[i + 2546];
        openStream("s", modeSlots[sound + 4]);
        for (int index = sound; index < sound + sound2; index++) {
            tick(3, index);
            byte type = charWidths[index + 3887];
            int size = modeSlots[index + 58];
            short player0 = codeTable[index + 2550];
            byte[] data = new byte[size];
            try {
                readFully(0, size, data);
                boolean valid = false;
                String mime = null;
                switch (type) {
                    case 1:
                        valid = true;
                        mime = "audio/midi";
                        break;

                    case 3:
                        valid = true;
                        mime = "audio/x-wav";
                        break;

                    case 4:
                        valid = true;
                        mime = "audio/amr";
                        break;

                    case 9:
                        valid = true;
                        mime = "audio/mpeg";
                        break;

                    case 16:
                        valid = true;
                        mime = "audio/mp4";
                        break;

                    case 15:
                        mime = "audio/aac";
                        valid = true;
                        break;

                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    default:
                        break;
                }
                if (valid) {
                    ByteArrayInputStream input =
                            new ByteArrayInputStream(data, 0, size);
                    players[player0] = Manager.createPlayer(
                            input,
                            mime
                    );
                    players[player0].prefetch();
                    players[player0].addPlayerListener(playerListener);
                }
            } catch (Exception ex) {
                ;
            }
        }

        keyHeld[i] = true;
    }

    private static void playSound(int index, int activeCount, int flags1) {
        byte type = charWidths[index + 3887];
        if (flags[0] == 0 || type == 0) {
            return;
        }
        // A lower-priority sound does not cut off one that is still playing
        if (activeCount < soundPriority) {
            if (frameCount <= 0
                    || animPhase2 < soundStartTime + frameCount * chunkIndex) {
                return;
            }
        }
        stopAllSounds();
        soundStartTime = animPhase2;
        soundPriority = activeCount;
        chunkIndex = modeSlots[index + 31];
        frameCount = flags1;
        short player0 = codeTable[index + 2550];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
                || type == 15) {
            if (currentSound != -1) {
                stopSound(currentSound);
            }
            try {
                setVolume(flags[1], player0);
                if (flags1 != 1) {
                    if (flags1 == 0) {
                        flags1 = -1;
                    }
                    players[player0].setLoopCount(flags1);
                }
                players[player0].setMediaTime(0L);
                players[player0].start();
                Thread.sleep(100L);
            } catch (Exception ex) {
                ;
            }
            currentSound = index;
        }
    }

    private static void stopSound(int i) {
        short player0 = codeTable[i + 2550];
        byte type = charWidths[i + 3887];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
                || type == 15) {
            if (i == currentSound) {
                soundStartTime = 0;
                soundPriority = 0;
                chunkIndex = 0;
                currentSound = -1;
                try {
                    players[player0].stop();
                } catch (Exception ex) {
                    return;
                }
            }
        }
    }

    private static void stopGroup(int i) {
        if (keyHeld[i]) {
            short sound = codeTable[i + 2548];
            short sound2 = codeTable[i + 2546];
            for (int index = sound; index < sound + sound2; index++) {
                stopSound(index);
            }
        }
    }

    private static void stopAllSounds() {
        if (!audioReady) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            stopGroup(i);
        }
    }

    private static int alignOffsetX(int mode, int width) {
        if ((mode & 1) != 0) {
            return width >> 1;
        }
        if ((mode & 0x8) != 0) {
            return width;
        }
        return 0;
    }

    private static int alignOffsetY(int mode, int height) {
        if ((mode & 2) != 0) {
            return height >> 1;
        }
        if ((mode & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int idx, String str, int x, int y, int dir) {
        if (str == null) {
            str = "";
        }
        if ((idx & 0x7f) >= 3) {
            x -= alignOffsetX(dir, measureText(idx, str));
            y -= alignOffsetY(dir, getTextHeight(idx));
        }
        Graphics g0 = graphics2;
        // Only change the font when the target, frame or font index changed
        if (graphics != g0
                || cachedFontFrame != timer
                || hoverNode != (idx & 0x7f)) {
            graphics = g0;
            cachedFontFrame = timer;
            hoverNode = idx & 0x7f;
            g0.setFont(getFont(idx & 0x7f));
        }
        int color = graphics2.getColor();
        graphics2.setColor(0);
        if ((idx & 0x400) != 0) {
            if ((idx & 0x7f) >= 3) {
                drawBitmapText(idx & 0x7f, str, x - 1, y);
            } else {
                graphics2.drawString(str, x - 1, y, dir);
            }
            if ((idx & 0x7f) >= 3) {
                drawBitmapText(idx & 0x7f, str, x, y - 1);
            } else {
                graphics2.drawString(str, x, y - 1, dir);
            }
            if ((idx & 0x7f) >= 3) {
                drawBitmapText(idx & 0x7f, str, x + 1, y);
            } else {
                graphics2.drawString(str, x + 1, y, dir);
            }
            if ((idx & 0x7f) >= 3) {
                drawBitmapText(idx & 0x7f, str, x, y + 1);
            } else {
                graphics2.drawString(str, x, y + 1, dir);
            }
        }
        graphics2.setColor(color);
        if ((idx & 0x7f) >= 3) {
            drawBitmapText(idx & 0x7f, str, x, y);
        } else {
            graphics2.drawString(str, x, y, dir);
        }
    }

    private static int measureText(int idx, String str) {
        int sum = 0;
        if ((idx & 0x7F) >= 3) {
            String str2 = str;
            idx &= 0x7f;
            for (int i = 0; i < str2.length(); i++) {
                int charW = charWidth(idx, str2.charAt(i));
                sum += charWidths[0
                        + (charW
                        + codeTable[37 + (idx - 3)])];
            }
            return sum;
        } else {
            Font f;
            f = getFont(idx);
            return f.stringWidth(str);
        }
    }

    private static Font getFont(int idx) {
        switch (idx & 0x7F) {
            default:
                return null;

            case 0:
                return defaultFont;

            case 1:
                return fontMedium;

            case 2:
                return labelFont;

            case 16:
                return smallFont;
        }
    }

    private static int getTextHeight(int idx) {
        if ((idx &= 0x7f) >= 3) {
            return charWidths[3882 + (idx - 3)];
        }
        switch (idx) {
            default:
                return -1;

            case 0:
                return defaultFont.getHeight();

            case 1:
                return fontMedium.getHeight();

            case 2:
                return labelFont.getHeight();

            case 16:
                return smallFont.getHeight();
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTimer() {
        timer = 0;
        cameraX = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        paused2 = false;
        animPhase2 = (int) System.currentTimeMillis() - shakeTimer;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn2 = true;
        blinkTime = 0;
    }

    private static void updateTimer() {
        timer++;
        animStep = animPhase2;
        currentTime = (int) System.currentTimeMillis() - shakeTimer;
        int elapsed = currentTime - animStep;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = currentTime;
        if (cameraX < 4) {
            cameraX++;
        }
        // Average step over the last recorded frame times
        if (cameraX > 1) {
            averageStep = (currentTime - frameTimes[4 - cameraX]) / (cameraX - 1);
        } else {
            averageStep = 0;
        }
        frameDelta = animPhase2;
        animPhase2 += averageStep;
        animPhase2 += (currentTime - animPhase2 >> 2);
        frameDelta = animPhase2 - frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (gameRunning) {
            accumulatedTime += frameDelta;
        }
        if (animPhase2 - blinkTime > 300) {
            blinkOn2 = !blinkOn2;
            blinkTime = animPhase2;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", flags);
    }

    private static void renderScreen() {
        if (loadingShown) {
            if (dirtyFlag) {
                String text = strings[18];
                for (int dot = 0; dot < 1 + dotCount % 3; dot++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                dotCount++;
                int width =
                        measureText(0, new StringBuffer().append(strings[18]).append("...").toString());
                int secondStep = width += (width >> 2);
                int height =
                        defaultFont.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics2.setColor(0);
                graphics2.fillRect(88 - (secondStep >> 1)
                        - 1, top + 2, secondStep, height << 1);
                graphics2.setColor(7829367);
                graphics2.fillRect(88
                        - (secondStep >> 1), top, secondStep, height << 1);
                graphics2.setColor(16777215);
                graphics2.drawRect(88 - (secondStep >> 1), top, secondStep, height << 1);
                drawText(0, text, 88 - (measureText(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 104, 36);
                dirtyFlag = false;
                return;
            }
            drawLoadingSpinner();
            return;
        }
        if (aboutVisible) {
            reset();
            fillGradient(0, 0, 176, 208, 29629, 65535, 64);
            drawSprite(
                    73,
                    132,
                    26,
                    24,
                    0
            );
            graphics2.setColor(16777215);
            int headerTop = getTextHeight(5) + 5;
            int statusWidth = measureText(3, "WWWWWWWWWW");
            if (!blurOn) {
                StringBuffer tail = new StringBuffer();
                tail.append(strings[27]);
                drawWrappedText(
                        3,
                        tail.toString(),
                        1,
                        94,
                        166,
                        104,
                        0,
                        0,
                        8,
                        true
                );
                blurOn = true;
            }
            drawNineSlice(5, 1, 166, headerTop, 1);
            fillGradient(5, 8, 165, (headerTop - 7) - 7, 12982784, 16089600, 64);
            drawLabel(5, aboutText, 88, 5, 17);
            int lineHeight = getTextHeight(3);
            int aboutTop = curTop - 7;
            int aboutWidth = boxWidth;
            int aboutY = boxY + 14;
            int aboutX = 88 - (aboutWidth >> 1);
            int textBottom = aboutY + lineHeight;
            int inputY = aboutTop + textBottom;
            int aboutHeight = textBottom + lineHeight;
            drawNineSlice(aboutX, aboutTop, aboutWidth, aboutHeight, 1);
            fillGradient(aboutX, aboutTop + 7, aboutWidth - 1, aboutHeight - 14, 12982784, 16089600, 64);
            drawLines(baseLeft, baseTop, creditsOffset, scrollPosition >> 10);
            graphics2.setColor(12189697);
            graphics2.fillRect(88 - (statusWidth >> 1), inputY - lineHeight, statusWidth, lineHeight);
            drawSmallText(3, helpText, 88, inputY, 33);
            if (blinkOn2) {
                drawLabel(3, "_", 88 + measureText(3, helpText) / 2, inputY, 36);
            }
            updateRoot();
            statusIconY = 24;
            drawStatusIcon(5);
            statusIconY = -1;
            drawStatusIcon(6);
            return;
        }
        if (!gameRunning) {
            setClipRect(0, 0, 176, 208);
            if (actionPending) {
                paintScreen(
                        exitRequested && activeKey >= 0 ? inputValues[activeKey] : 0
                );
                return;
            }
            if (!gameOver4) {
                redrawPending = true;
                paintScreen(
                        exitRequested && activeKey >= 0 ? inputValues[activeKey] : 0
                );
                return;
            }
            fillGradient(0, 0, 176, 208, 29629, 65535, 64);
            updateStars();
            int sy = firstDriftY * 208 >> 13;
            drawSprite(
                    83,
                    88 + (sineTable[absValue(sy * 3) % 512] * 5 >> 14),
                    sy,
                    3,
                    0
            );
            firstDriftY += frameDelta << 1;
            if (sy > 308) {
                soundOn = true;
            }
            int sx = secondDriftY * 208 >> 13;
            drawSprite(
                    84,
                    88 + (sineTable[absValue(sx * 3) % 512] * 5 >> 14),
                    sx,
                    3,
                    0
            );
            secondDriftY += frameDelta << 1;
            int sx2 = thirdDriftY * 208 >> 13;
            drawSprite(
                    85,
                    88 + (sineTable[absValue(sx2 * 3) % 512] * 5 >> 14),
                    sx2,
                    3,
                    0
            );
            thirdDriftY += frameDelta << 1;
            updateRoot();
            return;
        }
        int c0 = (colorSat == 1 ? 255 : (colorSat == 2 ? 65535 : (colorSat == 3 ? 65535 : (colorSat == 4 ? 2301728 : (colorSat == 5 ? 65535 : 29629)))));
        int c1 = (colorSat == 1 ? 65535 : (colorSat == 2 ? 65535 : (colorSat == 3 ? 65535 : (colorSat == 4 ? 29116 : (colorSat == 5 ? 65535 : 60652)))));
        fillGradient(0, 0, 176, 96, c0, c1, 32);
        drawPickups();
        int t0 = 0;
        int t1 = 0;
        int t2 = 64509;
        if (player.health <= 3) {
            if (warningCooldown <= 0 && player.health != 0) {
                setMode(6);
            }
            t0 = 0;
            t1 = 16711680;
            t2 = 16711680;
        } else {
            if (player.blueTintTimer > 0) {
                t0 = 0;
                t1 = 4238335;
                t2 = 14683135;
            } else if (player.orangeTintTimer > 0) {
                t0 = 16739842;
                t1 = 16776960;
                t2 = 16739842;
            } else if (player.greenTintTimer > 0) {
                t0 = 65280;
                t1 = 0;
                t2 = 0;
            } else if (player.pinkTintTimer > 0 || player.magentaTintTimer > 0) {
                t0 = 0;
                t1 = 16711926;
                t2 = 16711926;
            }
        }
        int oldC0R = t0 >> 16 & 0xff;
        int oldC0G = t0 >> 8 & 0xff;
        int oldC0B = t0 & 0xff;
        int oldC1R = t1 >> 16 & 0xff;
        int oldC1G = t1 >> 8 & 0xff;
        int oldC1B = t1 & 0xff;
        int oldC2R = t2 >> 16 & 0xff;
        int oldC2G = t2 >> 8 & 0xff;
        int oldC2B = t2 & 0xff;
        // Ease the gradient colours towards their targets in 10-bit fixed point
        topRed += ((oldC0R << 10) - topRed) / 16;
        topGreen += ((oldC0G << 10) - topGreen) / 16;
        topBlue += ((oldC0B << 10) - topBlue) / 16;
        midRed += ((oldC1R << 10) - midRed) / 16;
        midGreen += ((oldC1G << 10) - midGreen) / 16;
        midBlue += ((oldC1B << 10) - midBlue) / 16;
        lowRed += ((oldC2R << 10) - lowRed) / 16;
        lowGreen += ((oldC2G << 10) - lowGreen) / 16;
        lowBlue += ((oldC2B << 10) - lowBlue) / 16;
        int c0r = topRed >> 10;
        int c0g = topGreen >> 10;
        int c0b = topBlue >> 10;
        int c1r = midRed >> 10;
        int c1g = midGreen >> 10;
        int c1b = midBlue >> 10;
        int c2r = lowRed >> 10;
        int c2g = lowGreen >> 10;
        int c2b = lowBlue >> 10;
        c0 = c0r << 16 | c0g << 8 | c0b;
        c1 = c1r << 16 | c1g << 8 | c1b;
        int c2 = c2r << 16 | c2g << 8 | c2b;
        fillGradient(0, 96, 176, 37, c0, c1, 32);
        fillGradient(0, 133, 176, 33, c1, c2, 32);
        fillGradient(0, 166, 176, 42, c2, 0, 32);
        int width =
                88;
        if (blockPlacing) {
            width -= 55 - 17;
        } else {
            width -= 55;
        }
        graphics2.setColor(themeColor());
        graphics2.fillRect(0, 96, width, 112);
        graphics2.fillRect(176 - width - 1, 96, width + 1, 112);
        if (blockPlacing) {
            drawSprite(
                    baseSpriteB(),
                    88,
                    208,
                    40,
                    4
            );
            drawSprite(
                    baseSpriteB(),
                    88,
                    208,
                    36,
                    0
            );
        } else {
            drawSprite(
                    baseSpriteA(),
                    88,
                    208,
                    40,
                    4
            );
            drawSprite(
                    baseSpriteA(),
                    88,
                    208,
                    36,
                    0
            );
        }
        drawMenuGrid();
        drawSelectorMarks();
        drawPlayerSprite();
        drawProgressBar();
        drawEnemyRow();
        drawUnits();
        if (!bossDefeated) {
            updateCursor();
            drawEffects();
            drawProjectiles();
        }
        drawHud();
        if (player.specialTimer > 0 || player.magentaTintTimer > 0 || player.orangeTintTimer > 0
                || player.greenTintTimer > 0 || player.blueTintTimer > 0 || player.extraEffectTimer > 0) {
            drawBanner(68, false);
        } else {
            if (player.altitude > -8192) {
                drawBanner(68, true);
            }
        }
        drawStatus();
        if (!bossDefeated || cheatInvuln) {
            drawDust();
        }
        if (cheatInvuln) {
            if (bossDefeated) {
                updateTrophySlider();
            }
            drawLives();
            updateRoot();
        }
        if (!bossDefeated) {
            drawPopups();
        }
        if (hardMode && !bossDefeated && !bossDefeated) {
            statusIconY = 171;
            drawStatusIcon(5);
            statusIconY = -1;
        }
    }

    // Refreshes the loading display at most every 100 ms while loading
    private static void tick(int stage, int value) {
        if (!loadingActive) {
            return;
        }
        updateTimer();
        if (lastProgressTime > animPhase2) {
            lastProgressTime = animPhase2 - 1000;
        }
        if (animPhase2 - lastProgressTime > 100) {
            repaintProgress();
            lastProgressTime = animPhase2;
        }
    }

    public final void hideNotify() {
        fpsCounter = 100;
        if (gameOver4 && !actionPending) {
            soundOn = true;
        }
        stopAllSounds();
        if (gameRunning) {
            restartGame();
        }
        busyFlag = true;
    }

    public final void showNotify() {
        if (gameOver2 && debugLevel > 0) {
            resumePending = true;
        }
        resetKeyQueue();
        busyFlag2 = true;
        if (gameOver4 && !actionPending) {
            soundOn = true;
        }
        busyFlag = false;
    }

    private static byte[] readRecord(String name) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception ex) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] bytes = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return ok;
    }

    private static DataInputStream resourceStream;
    private static Graphics graphics2;

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
    }

    private static void openStream(String name, long skip) {
        try {
            tick(
                    4,
                    (int) skip
            );
            closeStream();
            DataInputStream input = new DataInputStream(
                    instance.getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(name).toString()
                    )
            );
            for (; skip > 0L; skip -= input.skip(skip)) {
            }
            resourceStream = input;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int p0, int p1, byte[] buffer) throws IOException {
        while (p1 > 0) {
            int n = resourceStream.read(buffer, p0, p1);
            p0 += n;
            p1 -= n;
        }
    }
}
