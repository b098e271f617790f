import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas: holds the game state, turns packed frame data into PNG images and draws them.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int pixelBuffer[];
    private static int crc;
    private static int animFrame2;
    private static int frame;
    private static boolean paused;
    private static byte[] ihdrType = {73, 72, 68, 82};
    private static byte[] plteType = {80, 76, 84, 69};
    private static byte[] chunkTrns = {116, 82, 78, 83};
    private static byte[] iendTag = {73, 69, 78, 68};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static short fontTable[][];
    private static boolean loaded2 = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[148850];
    private static int colorType;
    private static boolean dataLoaded;
    private static int fontHeight;
    private static int decodePos;
    private static byte[] backBuffer = new byte[148850];
    private static int selectedIndex;
    private static Image frameImages[] = new Image[1204];
    private static int colorPalette[] = new int[1204];
    private static int cursor;
    private static int phase = 0;
    private static int keyState = 0;
    private static int chunkIndex = 0;
    private static int frameCount = 1;
    private static boolean keyHeld[];
    private static VolumeControl volumeControl;
    private static Player players[];
    private static PlayerListener playerListener = new PlaybackListener();
    private static int currentSound;
    private static boolean audioReady = false;
    private static Font fontSmallBold = Font.getFont(64, 1, 8);
    private static Font fontMedium = Font.getFont(64, 1, 0);
    private static Font fontSmallBold2 = Font.getFont(64, 1, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int hoverNode = -1;
    private static int focusedItem = -1;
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
    private static int armLen;
    private static int armAngle;
    private static int armSpeed;
    private static int armTarget;
    private static int armStep;
    private static int cellCounts[] = new int[4];
    private static byte flags[];
    private static byte charWidths[];
    private static short codeTable[];
    private static int modeSlots[];
    private static boolean gameStarted;
    private static boolean gameOver2;
    private static byte currentMode;
    private static boolean dirtyFlag;
    private static int cursorY;
    private static DataInputStream resourceStream;
    private static String strings[] = new String[250];
    private static int itemCounts[] = new int[20];
    private static boolean itemEnabled[] = new boolean[110];
    private static boolean achievementFlags[] = new boolean[20];
    private static int menuIndex = 0;
    private static boolean gameOver3;
    private static Graphics graphics2;
    private static boolean debugMode = false;
    private static boolean canvasReady;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataStream;
    private static DataInputStream loadReader;
    private static boolean hasCheckpoint;
    private static boolean gameRunning;
    private static boolean dirtyFlag2;
    public static boolean busyFlag;
    private static boolean busyFlag2;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int cycle;
    private static Object inputLock = new Object();
    private static boolean exitRequested;
    private static boolean soundOn;
    private static boolean exitRequested2;
    private static boolean gameOver4;
    private static boolean actionPending;
    private static boolean confirmPending;
    private static boolean hasSelection;
    private static int lastActionId;
    private static String currentText;
    private static int inputValues[] = new int[5];
    private static int hitPoints[] = new int[5];
    private static int actionTimers[] = new int[9];
    private static int activeKey;
    private static int cursorX;
    private static int coins;
    private static int dragX;
    private static int combo;
    private static int scrollY;
    private static int bossHealth;
    private static int mazeHeight;
    private static int nextSpawn;
    private static String infoText;
    private static int animPhase;
    private static int dirtyCount;
    private static boolean hasMap;
    private static Sprite[] sprites;
    private static int eatCount;
    private static int changeLog[];
    private static int bonusTimer;
    private static int freeIds[];
    private static int bonusValue;
    private static int blendWeight;
    private static int bulletIndex;
    private static int columnWidth;
    private static int hitNode;
    private static NavEdge navEdges[];
    private static int dragOffset;
    private static int bonusTimer2;
    private static int bonusLevel;
    private static int animTimer;
    private static int anchorY;
    private static int anchorX;
    private static int currentLevel;
    private static int hudValues[];
    private static String hudLabels[];
    private static int comboCount;
    private static int cursorY2;
    private static int healthBar;
    private static int ammoBar;
    private static int healthValue;
    private static int energyValue;
    private static int ammo;
    private static int animFrame;
    private static int lastSelected;
    private static int levelHeight;
    private static String hudText;
    private static short lineRunData[] = new short[1800];
    private static short cosTable[] = new short[300];
    private static short angleTable[] = new short[80];
    private static int menuY;
    private static int bossPhase;
    private static int bossTimer;
    private static int barWidth;
    private static int actorCount;
    private static int bonusCount;
    private static int bombTimer;
    private static int dropDelay;
    private static int difficultyScale;
    private static int barHeight;
    private static int pageCount;
    private static int lastPageIndex;
    private static int layoutArgY;
    private static int checkpointIndex;
    private static int checkpointX;
    private static String statusText;
    private static boolean checkpointReached;
    private static int respawnTimer;
    private static int respawnX;
    private static int hudAlpha;
    private static int hudX;
    private static int hudY;
    private static int curLeft;
    private static int curTop;
    private static int boxWidth;
    private static int boxY;
    private static int baseLeft;
    private static int baseTop;
    private static int maxLineWidth;
    private static int creditsOffset;
    private static int creditsTimer;
    private static int creditsSpeed;
    private static boolean helpVisible;
    private static String helpText;
    private static String aboutText;
    private static boolean aboutVisible;
    private static int fontSize;
    private static int hitIndex;
    private static int defaultColor;
    private static int keyCycleIndex;
    private static byte[] dataBuffer2;
    private static byte[] bgmData;
    private static boolean dialogDone;
    private static Random random;
    private static String dialogText;
    private static int dialogId;
    private static boolean dialogFlag;
    private static boolean backPending;
    private static boolean bossDefeated;
    private static String bannerText;
    private static int bannerId;
    private static int bannerX;
    private static int bannerY;
    private static int bannerW;
    private static int bannerH;
    private static int bannerTimer;
    private static int bannerAnim;
    private static boolean bannerVisible;
    private static int fpsCounter;
    private static int fpsLast;
    private static int frameTimeMs;
    private static int frameBudget;
    private static int itemLeft;
    private static int itemWidth;
    private static int sliderOffset;
    private static int currentForm;
    private static int gcCounter;
    private static int memFree;
    private static int itemCount;
    private static int batteryLevel;
    private static int itemY;
    private static int cameraOffset;
    private static int brightness;
    private static int cameraScale;
    private static int backlightMs;
    private static int ballVelX;
    private static int ballY;
    private static int ballVelY;
    private static int doubleTapMs;
    private static int gaugeValue;
    private static int gaugeMax;
    private static String helpText2;
    private static String footerText;
    private static boolean debugOverlay;
    private static byte debugLevel;
    private static int defaultSlots[];
    private static int colIndex[];
    private static String infoText2;
    private static int infoX;
    private static int infoY;
    private static int focusedObject;
    private static int hintTimer;
    private static int colOffsets[];
    private static boolean hardMode;
    private static int bossId;
    private static boolean actionDone;
    private static short sineTable[];
    private static boolean levelDone;
    private static int buttonX[];
    private static int buttonY[];
    private static int buttonW[];
    private static int buttonH[];
    private static int buttonHover;
    private static int buttonPress;
    private static int buttonCount;
    private static int imageOffsets[];
    private static int labelY[];
    private static int labelAlpha[];
    private static int levelId;
    private static boolean gameOver;
    private static boolean loaded;
    private static boolean hintShown;
    private static boolean frameDrawn;
    private static boolean blockPlacing;
    private static short columnCount;
    private static int cursorAnim;
    private static int pauseTimer;
    private static boolean cheatInvuln;
    private static boolean redrawPending;
    private static boolean blurOn;
    private static int fogDensity;
    private static boolean bonusActive;
    private static GameState player;
    private static int attackCooldown;
    private static int cameraShakeY;
    private static int cameraZoom;
    private static int cameraSpeed;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int bonusTimer3;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cursorRow2;
    private static int stepCount;
    private static boolean canFire;
    private static int offsetX;
    private static int offsetY;
    private static int cloudSpeed;
    private static int hudX2;
    private static int hudY2;
    private static int hudBase;
    private static int baseX;
    private static int frameTime;
    private static int bounceX;
    private static int bounceY;
    private static int ambientLight;
    private static int colorFade;
    private static int colorHue;
    private static int colorSat;
    private static boolean dayNight;
    private static boolean bannerShown;
    private static int enemyPosX[];
    private static int enemyPosY[];
    private static int enemyKinds[];
    private static int enemySpeeds[];
    private static int gravity;
    private static int friction;
    private static boolean blinkOn;
    private static int hitCount;
    private static int jumpTimer;
    private static int accelX;
    private static int accelY;
    private static int panelX;
    private static int musicId;
    private static int cacheSlot;
    private static int playerY;
    private static int cameraSpeed2;
    private static int cameraMode;
    private static int cutsceneRepeat;
    private static int modeTimer;
    private static int playerDir;
    private static int playerHealth;
    private static Actor actors[];
    private static int buttonX2[];
    private static int cellData[];
    private static int moveFlags[];
    private static int cursorSlot;
    private static int cursorLine;
    private static int cursorCol;
    private static int buttonFrames[];
    private static boolean chestOpen;
    private static boolean chestEmpty;
    private static int chestCount;
    private static Arrow arrows[];
    private static Bullet bullets[];
    private static Popup popups[];
    private static int switchCount;
    private static int stage;
    private static boolean bonusRound;
    private static int actorCount2;

    // Updates the running PNG chunk CRC-32 with the first length bytes of data.
    private static void updateCrc(byte[] data, int length) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[0x100];
            for (int i = 0; i < 0x100; ++i) {
                int c = i;
                for (int k = 0; k < 8; ++k) {
                    c = ((c & 1) != 0) ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                pixelBuffer[i] = c;
            }
        }
        for (int i = 0; i < length; ++i) {
            int v = ((int) data[i]) & 0xff;
            crc = pixelBuffer[((int) crc ^ v) & 0xff] ^ (crc >>> 8);
        }
    }

    private static void putIntBE(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >> 24 & 0xff);
        chunkBuffer[offset+1] = (byte) (value >>> 16 & 0xff);
        chunkBuffer[offset+2] = (byte) (value >>> 8 & 0xff);
        chunkBuffer[offset+3] = (byte) (value & 0xff);
    }

    private static void appendBytes(byte[] output, int len) {
        for (int i = 0; i < len; i++) {
            dataBuffer[animFrame2++] = output[i];
        }
    }

    private static void appendInt(int value) {
        dataBuffer[animFrame2++] = (byte) (value >> 24 & 0xff);
        dataBuffer[animFrame2++] = (byte) (value >>> 16 & 0xff);
        dataBuffer[animFrame2++] = (byte) (value >>> 8 & 0xff);
        dataBuffer[animFrame2++] = (byte) (value & 0xff);
    }

    private static void writeChunk(byte[] type, int len) {
        crc = 0xffffffff;
        int lenF;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, len);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, len);
        lenF = ~crc;
        appendInt(lenF);
    }

    // Builds a PNG file at the start of dataBuffer from the raw pixels at colorPos, using
    // uncompressed deflate blocks, and returns the position after the pixels it read.
    private static int encodePng(int colorPos) {
        animFrame2 = 0;
        appendBytes (new byte[] {(byte) -119, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10 }, 8);
        int width = dataLoaded ? decodePos : fontHeight;
        int height = dataLoaded ? fontHeight : decodePos;
        int bop = colorType;
        putIntBE(0, width);
        putIntBE(4, height);
        chunkBuffer[8] = (byte) 8;//bit depth
        paused = (bop == 255);
        if (paused) {
            chunkBuffer[9] = (byte) 6;
        } else {
            chunkBuffer[9] = (byte) 3;
        }
        chunkBuffer[10] = (byte) 0;//compression
        chunkBuffer[11] = (byte) 0;//filter
        chunkBuffer[12] = (byte) 0;//interlace
        writeChunk(ihdrType, 13);
        if (bop != 255) {

            for (int i = 1; i < fontTable[bop].length; ++i) {
                short s;
                int r = ((((short) (s = fontTable[bop][i])) >> 11) & 0x1f);
                chunkBuffer[3*i] = (byte) ((r << 3) + (r >> 2));
                int g = (((((int) (((int) s))&0xffff) >> 5)) & 0x3f);
                chunkBuffer[3*i+1] = (byte) ((g << 2) + (g >> 4));
                int b = ((((int) (((int) s))&0xffff)) & 0x1f);
                chunkBuffer[3*i+2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(plteType, 3 + 3 * (fontTable[bop].length));
            writeChunk(chunkTrns, 1);
        }

        cursor = colorPos - selectedIndex;

        // zlib header
        chunkBuffer[0] = (byte) 120;
        chunkBuffer[1] = (byte) (218);
        writeChunk(idatTag, 2);
        // Adler-32 sums of the uncompressed data
        int adlerA = 1;
        int adlerB = 0;
        int len = (width + 1) * height;
        int pixelCount = 0;
        do {
            int bytesToWrite = len;
            if (bop == 255 && bytesToWrite > 1015) {
                bytesToWrite = 1015;
            } else if (bytesToWrite > 4087) {
                bytesToWrite = 4087;
            }
            len -= bytesToWrite;

            if (bop == 255) {
                int partCount = 0;
                for (int unit = 0; unit < bytesToWrite; unit++) {
                    int cause = 0;
                    // the first byte of every row is the filter byte
                    if (pixelCount % (width + 1) != 0) {
                        int blue = dataBuffer[colorPos];
                        colorPos++;
                        int green = dataBuffer[colorPos];
                        colorPos++;
                        int red = dataBuffer[colorPos];
                        colorPos++;
                        int alpha = dataBuffer[colorPos];
                        colorPos++;

                        if (alpha < 0) alpha += 256;
                        if (red < 0) red += 256;
                        if (green < 0) green += 256;
                        if (blue < 0) blue += 256;
                        chunkBuffer[partCount+5] = (byte) red;
                        adlerA = (adlerA + red) % 0xFFF1;
                        adlerB = (adlerB + adlerA) % 0xFFF1;
                        partCount++;
                        chunkBuffer[partCount+5] = (byte) green;
                        adlerA = (adlerA + green) % 0xFFF1;
                        adlerB = (adlerB + adlerA) % 0xFFF1;
                        partCount++;
                        chunkBuffer[partCount+5] = (byte) blue;
                        adlerA = (adlerA + blue) % 0xFFF1;
                        adlerB = (adlerB + adlerA) % 0xFFF1;
                        partCount++;
                        cause = alpha;
                    }
                    pixelCount++;
                    chunkBuffer[partCount+5] = (byte) cause;
                    if (cause < 0) cause += 256;
                    adlerA = (adlerA + cause) % 0xFFF1;
                    adlerB = (adlerB + adlerA) % 0xFFF1;
                    partCount++;
                }
                bytesToWrite = partCount;
            } else {
                for (int partCount = 0; partCount < bytesToWrite; partCount++) {
                    int cause = 0;
                    if (pixelCount % (width + 1) != 0) {
                        cause = dataBuffer[colorPos];
                        colorPos++;
                    }
                    pixelCount++;
                    chunkBuffer[partCount+5] = (byte) cause;
                    if (cause < 0) cause += 256;
                    adlerA = (adlerA + cause) % 0xFFF1;
                    adlerB = (adlerB + adlerA) % 0xFFF1;
                }
            }
            if (len == 0) {
                chunkBuffer[0] = (byte) 1;
            } else {
                chunkBuffer[0] = (byte) 0;
            }
            chunkBuffer[1] = (byte) bytesToWrite;
            chunkBuffer[2] = (byte) (bytesToWrite >>> 8);
            chunkBuffer[3] = (byte) (0xFFFF - bytesToWrite);
            chunkBuffer[4] = (byte) ((0xFFFF - bytesToWrite) >>> 8);
            writeChunk(idatTag, bytesToWrite + 5);
        } while (len > 0);
        putIntBE(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        frame = animFrame2;
        return colorPos;
    }

    private static Image createImage(byte data[], int offset, int length) {
        Image image;
        image = Image.createImage(data, 0, length);
        return image;
    }

    // Copies the frame from backBuffer into dataBuffer, mirrored as the flags say.
    private static void copyScanlineA(boolean flipX, boolean flipY) {
        dataLoaded = false;
        int step = 1;
        int rowSkip = 0;
        int dst = selectedIndex + cursor;
        int src = cursor;
        if (flipX) {
            step = -1;
            dst += paused ? (fontHeight - 1) << 2 : fontHeight - 1;
            if (!flipY) {
                rowSkip = fontHeight << 1;
            }
        }
        if (flipY) {
            dst += paused ? (fontHeight * (decodePos - 1)) << 2 : fontHeight * (decodePos - 1);
            if (!flipX) {
                rowSkip = -fontHeight << 1;
            }
        }
        for (int i = 0; i < decodePos; ++i) {
            for (int j = 0; j < fontHeight; ++j) {
                dataBuffer[dst] = backBuffer[src];
                if (paused) {
                    dataBuffer[dst + 1] = backBuffer[src + 1];
                    dataBuffer[dst + 2] = backBuffer[src + 2];
                    dataBuffer[dst + 3] = backBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += paused ? rowSkip << 2 : rowSkip;
        }
    }

    // Copies the frame from backBuffer into dataBuffer transposed, mirrored as the flags say.
    private static void copyScanlineB(boolean flipY, boolean flipX) {
        dataLoaded = true;
        int step = decodePos;
        int rowSkip = -fontHeight * decodePos + 1;
        int dst = selectedIndex + cursor;
        int src = cursor;
        if (flipY && flipX) {
            step = -decodePos;
            rowSkip = decodePos * fontHeight - 1;
            dst += paused ? (fontHeight * decodePos - 1) << 2 : fontHeight * decodePos - 1;
        } else if (flipY) {
            rowSkip = -decodePos * fontHeight - 1;
            dst += paused ? (decodePos - 1) << 2 : decodePos - 1;
        } else if (flipX) {
            rowSkip = decodePos * fontHeight + 1;
            step = -decodePos;
            dst += paused ? (decodePos * (fontHeight - 1)) << 2 : decodePos * (fontHeight - 1);
        }
        for (int i = 0; i < decodePos; ++i) {
            for (int j = 0; j < fontHeight; ++j) {
                dataBuffer[dst] = backBuffer[src];
                if (paused) {
                    dataBuffer[dst + 1] = backBuffer[src + 1];
                    dataBuffer[dst + 2] = backBuffer[src + 2];
                    dataBuffer[dst + 3] = backBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += paused ? rowSkip << 2 : rowSkip;
        }
    }

    private static final int FIRST_FRAME_ID = 1360;

    // Returns the image index of the frame, or of its variant with the given transform code.
    private static int findFrame(int frameId, int actionId) {
        int index = codeTable[frameId + 1370];
        if (actionId != 0) {
            int code;
            while ((code = colorPalette[index]) != 15) {
                index++;
                if (code == actionId) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int frameHeight(int frameId) {
        frameId = findFrame(frameId, 0);
        return frameImages[frameId].getHeight();
    }

    private static int frameWidth(int frameId) {
        frameId = findFrame(frameId, 0);
        return frameImages[frameId].getWidth();
    }

    private static void loadFrames(int frameId) {
        int i2 = frameId + FIRST_FRAME_ID;
        i2 = codeTable[i2];
        if (!loaded2) {
            try {
                openStream("p", 0L);
                int count;
                fontTable = new short[count = resourceStream.readUnsignedByte()][];
                for (int i = 0; i < count; ++i) {
                    int glyphCount = resourceStream.readUnsignedByte();
                    fontTable[i] = new short[glyphCount];
                    for (int j = 1; j < glyphCount; ++j) {
                        fontTable[i][j] = resourceStream.readShort();
                    }
                }
                loaded2 = true;
            } catch (Exception exception) {}
        }
        if (frameImages[i2] != null) {
            return;
        }
        try {
            StringBuffer stringBuffer;
            stringBuffer = new StringBuffer();
            stringBuffer.append("g");
            stringBuffer = stringBuffer.append(frameId);
            String s = stringBuffer.toString();
            openStream(s, 0L);
            while (i2 < codeTable[FIRST_FRAME_ID + (frameId + 1)]) {
                tick(2, i2);
                i2 = loadFrame(i2);
            }
            closeStream();
        } catch (Exception exception) {
        }
    }

    private static void unloadFrames(int frameId) {
        int i2 = frameId + FIRST_FRAME_ID;
        int endIndex = frameId + 1;
        for (i2 = codeTable[i2]; i2 < codeTable[FIRST_FRAME_ID + (endIndex)]; i2++) {
            frameImages[i2] = null;
        }
    }

    // Reads one frame and its transformed variants from resourceStream into frameImages.
    private static int loadFrame(int frameId) {
        try {
            fontHeight = resourceStream.readUnsignedShort();
            decodePos = resourceStream.readUnsignedShort();
            int length = ((colorType = resourceStream.readUnsignedByte()) == 255 ? fontHeight << 2 : fontHeight) * decodePos;
            int start = 148850 - length - 1;
            readFully(start, length, dataBuffer);
            dataLoaded = false;
            selectedIndex = start;
            for (int n = 0; n < length; n++) {
                backBuffer[n] = dataBuffer[n + start];
            }
            encodePng(start);
            frameImages[frameId] = createImage(dataBuffer, 0, frame);
            byte by = resourceStream.readByte();
            int count = by & 0xF;
            if (count > 0) {
                int[] transforms = new int[count];
                for (int i = 0; i < count; ++i) {
                    transforms[i] = resourceStream.readByte();
                }
                for (int i = 0; i < count; ++i) {
                    int transform = transforms[i];
                    for (int j = 0; j < cursor; ++j) {
                        dataBuffer[j + selectedIndex] = backBuffer[j];
                    }
                    switch (transform) {
                        case 1: {
                            copyScanlineB(true, false);
                            break;
                        }
                        case 2: {
                            copyScanlineA(true, true);
                            break;
                        }
                        case 3: {
                            copyScanlineB(false, true);
                            break;
                        }
                        case 4: {
                            copyScanlineA(true, false);
                            break;
                        }
                        case 5: {
                            copyScanlineA(false, true);
                            break;
                        }
                        case 6: {
                            copyScanlineB(false, false);
                            break;
                        }
                        case 7: {
                            copyScanlineB(true, true);
                            break;
                        }
                        default:
                            break;
                    }
                    encodePng(selectedIndex);
                    frameImages[frameId + 1] = createImage(dataBuffer, 0, frame);
                    colorPalette[frameId] = transforms[i];
                    ++frameId;
                }
                colorPalette[frameId] = 15;
            }
        } catch (Exception exception) {
        }
        return frameId + 1;
    }

    private static void drawClipped(int frameId, int x, int y, int anchor, int width, int height, int xOff, int yOff) {
        x -= alignOffsetX(anchor, width);
        y -= alignOffsetY(anchor, height);
        if (x < 176 && y < 208 && x + width >= 0 && y + height >= 0) {
            int left = x;
            int top = y;
            int right = x + width;
            int bottom = y + height;
            if (left < clipX) {
                left = clipX;
            }
            if (top < clipY) {
                top = clipY;
            }
            if (right > clipWidth + clipX) {
                right = clipWidth + clipX;
            }
            if (bottom > clipHeight + clipY) {
                bottom = clipHeight + clipY;
            }
            graphics2.setClip(left, top, right - left, bottom - top);
            drawFrame(frameId, x, y, 0, 0);
            applyClip();
        }
    }

    private static void drawFrame(int frameId, int x, int y, int anchor, int rotate) {
        int width = frameWidth(frameId);
        int height = frameHeight(frameId);
        if (rotate == 1 || rotate == 3 || rotate == 6 || rotate == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        x -= alignOffsetX(anchor, width);
        y -= alignOffsetY(anchor, height);
        frameId = findFrame(frameId, rotate);
        graphics2.drawImage(frameImages[frameId], x, y, 0);
    }

    private static void applyVolume(int sound) {
        if (currentSound != -1) {
            setVolume(sound, codeTable[2550 + currentSound]);
        }
    }

}
