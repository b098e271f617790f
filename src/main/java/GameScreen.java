import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: holds the game state, turns packed frame data into PNG images and draws them.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crc;
    private static int pngPos;
    private static int pngLength;
    private static boolean hasAlpha;
    private static byte[] ihdrType = {73, 72, 68, 82};
    private static byte[] plteType = {80, 76, 84, 69};
    private static byte[] chunkTrns = {116, 82, 78, 83};
    private static byte[] iendTag = {73, 69, 78, 68};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[148850];
    private static int framePalette;
    private static boolean frameTransposed;
    private static int rawWidth;
    private static int rawHeight;
    private static byte[] framePixels = new byte[148850];
    private static int pixelStart;
    private static Image[] frameImages = new Image[1204];
    private static int[] transformCodes = new int[1204];
    private static int pixelOffset;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundLoops = 1;
    private static boolean[] soundBankLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentSound;
    private static boolean audioReady = false;
    private static Font defaultFont = Font.getFont(64, 1, 8);
    private static Font fontMedium = Font.getFont(64, 1, 0);
    private static Font labelFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int cachedFont = -1;
    private static int cachedFontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int timer;
    private static int gameClock;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean caretOn;
    private static int blinkTime;
    private static boolean paused2;
    private static int currentTime;
    private static int previousTime;
    private static int frameTimeCount;
    private static int averageStep;
    private static int timeBase;
    private static int[] frameTimes = new int[4];
    private static byte[] flags;
    private static byte[] byteTable;
    private static short[] codeTable;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean startupDone;
    private static byte savedVolume;
    private static boolean loadingBoxRequested;
    private static int dotCount;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[250];
    private static int[] queuedKeys = new int[20];
    private static boolean[] keysDown = new boolean[110];
    private static boolean[] queuedKeyPressed = new boolean[20];
    private static int queuedKeyCount = 0;
    private static boolean keyArrived;
    private static Graphics graphics;
    private static boolean repaintPending = false;
    private static boolean paintReady;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataStream;
    private static DataInputStream loadReader;
    private static boolean levelLoaded;
    private static boolean gameRunning;
    private static boolean loadingShown;
    public static boolean busyFlag;
    private static boolean repaintNeeded;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object inputLock = new Object();
    private static boolean canSleep;
    private static boolean titleDone;
    private static boolean enterGamePending;
    private static boolean onTitleScreen;
    private static boolean confirmOpen;
    private static boolean menuInitialized;
    private static boolean sessionStarted;
    private static int lastActionId;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] menuCursors = new int[5];
    private static int[] menuEntries = new int[9];
    private static int menuTop;
    private static int menuCursor;
    private static int menuEntryCount;
    private static int menuType;
    private static int menuTitleId;
    private static int menuScroll;
    private static int nextScreen;
    private static int returnScreen;
    private static int visibleMenuRows;
    private static String infoText;
    private static int animPhase;
    private static int state;
    private static boolean objectsReady;
    private static Sprite[] sprites;
    private static int nodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    private static int[] freeIds;
    private static int freeIdCount;
    private static int blendWeight;
    private static int focusedNode;
    private static int focusSearchMode;
    private static int hitNode;
    private static NavEdge[] navEdges;
    private static int edgeCount;
    private static int selectedNode;
    private static int childMinX;
    private static int childMinY;
    private static int childMaxX;
    private static int childMaxY;
    private static int scoreCategory;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int textScroll;
    private static int textScrollTarget;
    private static int scrollVelocity;
    private static int viewFlags;
    private static int savedViewFlags;
    private static int pendingViewFlags;
    private static String layoutText;
    private static short[] lineRunData = new short[1800];
    private static short[] lineTops = new short[300];
    private static short[] inlineItems = new short[80];
    private static int lineRunCount;
    private static int inlineItemCount;
    private static int topLineCount;
    private static int lineTopCount;
    private static int viewHeight;
    private static int textHeight;
    private static int lastLayoutTag;
    private static int savedLayoutTag;
    private static int stopLine;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastPageIndex;
    private static int savedLayoutFont;
    private static int savedLayoutWidth;
    private static int savedLayoutHeight;
    private static String savedLayoutText;
    private static boolean savedLayoutCentred;
    private static int savedCurLeft;
    private static int savedCurTop;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedBaseLeft;
    private static int savedBaseTop;
    private static int curLeft;
    private static int curTop;
    private static int boxWidth;
    private static int boxHeight;
    private static int baseLeft;
    private static int baseTop;
    private static int maxLineWidth;
    private static int textFont;
    private static int topLine;
    private static boolean textReady;
    private static String entryText;
    private static String entryTitle;
    private static boolean entryOpen;
    private static int entryMaxLength;
    private static int lastTapKey;
    private static int lastTapTime;
    private static int tapIndex;
    private static byte[] tapCharStarts;
    private static byte[] tapChars;
    private static boolean dialogDone;
    private static Random random;
    private static String savedBannerText;
    private static int savedBannerId;
    private static boolean savedBannerVisible;
    private static boolean bannerSaved;
    private static boolean bannerActive;
    private static String bannerText;
    private static int bannerId;
    private static int bannerType;
    private static int bannerProgress;
    private static int scrollUpArrow;
    private static int scrollDownArrow;
    private static int bannerTimer;
    private static int bannerTextHeight;
    private static boolean bannerVisible;
    private static int introDelay;
    private static int sliderNode;
    private static int sliderTop;
    private static int sliderBottom;
    private static int itemLeft;
    private static int itemWidth;
    private static int scrollTarget;
    private static int sliderRow;
    private static int sliderLeftButton;
    private static int sliderRightButton;
    private static int sliderRowCount;
    private static int sliderInset;
    private static int itemY;
    private static int bouncePos;
    private static int bounceVelocity;
    private static int bounceGravity;
    private static int ballX;
    private static int ballVelX;
    private static int ballY;
    private static int ballVelY;
    private static int softKeyOverride;
    private static int tickerX;
    private static int selectedItem;
    private static String hintText;
    private static String lastHelpText;
    private static boolean hudVisible;
    private static byte lastSoundFlag;
    private static int[] defaultScores;
    private static int[] trophyOrder;
    private static String pageTitle;
    private static int scrollUpButton;
    private static int scrollDownButton;
    private static int menuList;
    private static int menuContentHeight;
    private static int[] inlineFrameIds;
    private static boolean tutorialMode;
    private static int levelAfterTutorial;
    private static boolean quitRequested;
    private static short[] sineTable;
    private static boolean dialogShown;
    private static int[] backdropFrames;
    private static int[] backdropSpeeds;
    private static int[] backdropX;
    private static int[] backdropY;
    private static int firstDriftY;
    private static int secondDriftY;
    private static int thirdDriftY;
    private static int[] presetCells;
    private static int[] refillTiles;
    private static int[] levelThresholds;
    private static int levelId;
    private static boolean gameOver;
    private static boolean statsShown;
    private static boolean timeUpShown;
    private static boolean frameDrawn;
    private static boolean narrowBoard;
    private static short columnCount;
    private static int dropStep;
    private static int celebrationTimer;
    private static boolean journeyComplete;
    private static boolean soundResetPending;
    private static boolean entryPromptReady;
    private static int gamePhase;
    private static boolean resumePending;
    private static GameState player;
    private static int topRed;
    private static int topGreen;
    private static int topBlue;
    private static int midRed;
    private static int midGreen;
    private static int midBlue;
    private static int lowRed;
    private static int lowGreen;
    private static int lowBlue;
    private static int cursorColumn;
    private static int cursorRow;
    private static int exitCounter;
    private static boolean canTurn;
    private static int offsetX;
    private static int offsetY;
    private static int statusIconX;
    private static int statusIconY;
    private static int hudRowY;
    private static int lifeRowY;
    private static int dropStartY;
    private static int lifeFlashTimer;
    private static int shakeOffsetY;
    private static int shakeOffsetX;
    private static int shakePhase;
    private static int progressShown;
    private static int scoreBlinkTimer;
    private static int theme;
    private static boolean saveRequested;
    private static boolean musicPending;
    private static int[] decorX;
    private static int[] decorY;
    private static int[] decorImages;
    private static int[] decorSpeeds;
    private static int mascotCue;
    private static int blinkTimer;
    private static boolean doubleBlink;
    private static int leftPupilX;
    private static int leftPupilY;
    private static int rightPupilX;
    private static int rightPupilY;
    private static int mascotX;
    private static int mascotY;
    private static int motionRange;
    private static int hatOffset;
    private static int eyeMode;
    private static int bobMode;
    private static int headwearMode;
    private static int modeTimer;
    private static int mascotLift;
    private static int mascotMood;
    private static Actor[] actors;
    private static int[] colorWeights;
    private static int[] neighbors;
    private static int[] connections;
    private static int bonusToggle;
    private static int tutorialTileA;
    private static int tutorialTileB;
    private static int[] tileFrames;
    private static boolean dialogOpen;
    private static boolean chestOpen;
    private static int projectileSpeed;
    private static Arrow[] arrows;
    private static Bullet[] bullets;
    private static Popup[] popups;
    private static int sceneCounter;
    private static int tutorialStep;
    private static boolean skipTutorialPending;
    private static int lastProgressTime;
    private static final int FIRST_FRAME_ID = 1360;
    // Raw key codes are shifted by this offset so they can index the key tables.
    private static final int KEY_CODE_OFFSET = 50;
    private static final int KEY_QUEUE_LIMIT = 19;
    private static final int KEY_CLEAR = 131105;
    private static final int KEY_LSOFT = 262162;
    private static final int KEY_RIGHT = 131078;
    private static final int KEY_LEFT = 131076;
    private static final int KEY_UP = 131072;
    private static final int KEY_OK = 262152;

    // Updates the running PNG chunk CRC-32 with the first length bytes of data.
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[0x100];
            for (int i = 0; i < 0x100; ++i) {
                int c = i;
                for (int k = 0; k < 8; ++k) {
                    c = ((c & 1) != 0) ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        for (int i = 0; i < length; ++i) {
            int v = data[i] & 0xff;
            crc = crcTable[(crc ^ v) & 0xff] ^ (crc >>> 8);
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
            dataBuffer[pngPos++] = output[i];
        }
    }

    private static void appendInt(int value) {
        dataBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        dataBuffer[pngPos++] = (byte) (value >>> 16 & 0xff);
        dataBuffer[pngPos++] = (byte) (value >>> 8 & 0xff);
        dataBuffer[pngPos++] = (byte) (value & 0xff);
    }

    private static void writeChunk(byte[] type, int len) {
        crc = 0xffffffff;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, len);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, len);
        appendInt(~crc);
    }

    // Builds a PNG file at the start of dataBuffer from the raw pixels at colorPos, using
    // uncompressed deflate blocks, and returns the position after the pixels it read.
    private static int encodePng(int colorPos) {
        pngPos = 0;
        appendBytes(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = frameTransposed ? rawHeight : rawWidth;
        int height = frameTransposed ? rawWidth : rawHeight;
        int palette = framePalette;
        putIntBE(0, width);
        putIntBE(4, height);
        chunkBuffer[8] = 8;//bit depth
        hasAlpha = (palette == 255);
        if (hasAlpha) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        chunkBuffer[10] = 0;//compression
        chunkBuffer[11] = 0;//filter
        chunkBuffer[12] = 0;//interlace
        writeChunk(ihdrType, 13);
        if (palette != 255) {

            for (int i = 1; i < palettes[palette].length; ++i) {
                short s = palettes[palette][i];
                int r = (s >> 11) & 0x1f;
                chunkBuffer[3*i] = (byte) ((r << 3) + (r >> 2));
                int g = ((s & 0xffff) >> 5) & 0x3f;
                chunkBuffer[3*i+1] = (byte) ((g << 2) + (g >> 4));
                int b = s & 0x1f;
                chunkBuffer[3*i+2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(plteType, 3 + 3 * (palettes[palette].length));
            writeChunk(chunkTrns, 1);
        }

        pixelOffset = colorPos - pixelStart;

        // zlib header
        chunkBuffer[0] = 120;
        chunkBuffer[1] = (byte) 218;
        writeChunk(idatTag, 2);
        // Adler-32 sums of the uncompressed data
        int adlerA = 1;
        int adlerB = 0;
        int len = (width + 1) * height;
        int pixelCount = 0;
        do {
            int bytesToWrite = len;
            if (palette == 255 && bytesToWrite > 1015) {
                bytesToWrite = 1015;
            } else if (bytesToWrite > 4087) {
                bytesToWrite = 4087;
            }
            len -= bytesToWrite;

            if (palette == 255) {
                int partCount = 0;
                for (int unit = 0; unit < bytesToWrite; unit++) {
                    int sample = 0;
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
                        sample = alpha;
                    }
                    pixelCount++;
                    chunkBuffer[partCount+5] = (byte) sample;
                    if (sample < 0) sample += 256;
                    adlerA = (adlerA + sample) % 0xFFF1;
                    adlerB = (adlerB + adlerA) % 0xFFF1;
                    partCount++;
                }
                bytesToWrite = partCount;
            } else {
                for (int partCount = 0; partCount < bytesToWrite; partCount++) {
                    int sample = 0;
                    if (pixelCount % (width + 1) != 0) {
                        sample = dataBuffer[colorPos];
                        colorPos++;
                    }
                    pixelCount++;
                    chunkBuffer[partCount+5] = (byte) sample;
                    if (sample < 0) sample += 256;
                    adlerA = (adlerA + sample) % 0xFFF1;
                    adlerB = (adlerB + adlerA) % 0xFFF1;
                }
            }
            if (len == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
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
        pngLength = pngPos;
        return colorPos;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    // Copies the frame from framePixels into dataBuffer, mirrored as the flags say.
    private static void copyMirrored(boolean flipX, boolean flipY) {
        frameTransposed = false;
        int step = 1;
        int rowSkip = 0;
        int dst = pixelStart + pixelOffset;
        int src = pixelOffset;
        if (flipX) {
            step = -1;
            dst += hasAlpha ? (rawWidth - 1) << 2 : rawWidth - 1;
            if (!flipY) {
                rowSkip = rawWidth << 1;
            }
        }
        if (flipY) {
            dst += hasAlpha ? (rawWidth * (rawHeight - 1)) << 2 : rawWidth * (rawHeight - 1);
            if (!flipX) {
                rowSkip = -rawWidth << 1;
            }
        }
        for (int i = 0; i < rawHeight; ++i) {
            for (int j = 0; j < rawWidth; ++j) {
                dataBuffer[dst] = framePixels[src];
                if (hasAlpha) {
                    dataBuffer[dst + 1] = framePixels[src + 1];
                    dataBuffer[dst + 2] = framePixels[src + 2];
                    dataBuffer[dst + 3] = framePixels[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    // Copies the frame from framePixels into dataBuffer transposed, mirrored as the flags say.
    private static void copyTransposed(boolean flipY, boolean flipX) {
        frameTransposed = true;
        int step = rawHeight;
        int rowSkip = -rawWidth * rawHeight + 1;
        int dst = pixelStart + pixelOffset;
        int src = pixelOffset;
        if (flipY && flipX) {
            step = -rawHeight;
            rowSkip = rawHeight * rawWidth - 1;
            dst += hasAlpha ? (rawWidth * rawHeight - 1) << 2 : rawWidth * rawHeight - 1;
        } else if (flipY) {
            rowSkip = -rawHeight * rawWidth - 1;
            dst += hasAlpha ? (rawHeight - 1) << 2 : rawHeight - 1;
        } else if (flipX) {
            rowSkip = rawHeight * rawWidth + 1;
            step = -rawHeight;
            dst += hasAlpha ? (rawHeight * (rawWidth - 1)) << 2 : rawHeight * (rawWidth - 1);
        }
        for (int i = 0; i < rawHeight; ++i) {
            for (int j = 0; j < rawWidth; ++j) {
                dataBuffer[dst] = framePixels[src];
                if (hasAlpha) {
                    dataBuffer[dst + 1] = framePixels[src + 1];
                    dataBuffer[dst + 2] = framePixels[src + 2];
                    dataBuffer[dst + 3] = framePixels[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    // Returns the image index of the frame, or of its variant with the given transform code.
    private static int findFrame(int frameId, int transform) {
        int index = codeTable[frameId + 1370];
        if (transform != 0) {
            int code;
            while ((code = transformCodes[index]) != 15) {
                index++;
                if (code == transform) {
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

    private static void loadFrames(int group) {
        int slot = codeTable[group + FIRST_FRAME_ID];
        if (!palettesLoaded) {
            try {
                openStream("p", 0L);
                int count;
                palettes = new short[count = resourceStream.readUnsignedByte()][];
                for (int i = 0; i < count; ++i) {
                    int colorCount = resourceStream.readUnsignedByte();
                    palettes[i] = new short[colorCount];
                    for (int j = 1; j < colorCount; ++j) {
                        palettes[i][j] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception exception) {}
        }
        if (frameImages[slot] != null) {
            return;
        }
        try {
            openStream("g" + group, 0L);
            while (slot < codeTable[FIRST_FRAME_ID + (group + 1)]) {
                tick(2, slot);
                slot = loadFrame(slot);
            }
            closeStream();
        } catch (Exception exception) {
        }
    }

    private static void unloadFrames(int group) {
        for (int slot = codeTable[group + FIRST_FRAME_ID]; slot < codeTable[FIRST_FRAME_ID + (group + 1)]; slot++) {
            frameImages[slot] = null;
        }
    }

    // Reads one frame and its transformed variants from resourceStream into frameImages.
    private static int loadFrame(int slot) {
        try {
            rawWidth = resourceStream.readUnsignedShort();
            rawHeight = resourceStream.readUnsignedShort();
            int length = ((framePalette = resourceStream.readUnsignedByte()) == 255 ? rawWidth << 2 : rawWidth) * rawHeight;
            int start = 148850 - length - 1;
            readFully(start, length, dataBuffer);
            frameTransposed = false;
            pixelStart = start;
            for (int n = 0; n < length; n++) {
                framePixels[n] = dataBuffer[n + start];
            }
            encodePng(start);
            frameImages[slot] = createImage(dataBuffer, 0, pngLength);
            int count = resourceStream.readByte() & 0xF;
            if (count > 0) {
                int[] transforms = new int[count];
                for (int i = 0; i < count; ++i) {
                    transforms[i] = resourceStream.readByte();
                }
                for (int i = 0; i < count; ++i) {
                    int transform = transforms[i];
                    for (int j = 0; j < pixelOffset; ++j) {
                        dataBuffer[j + pixelStart] = framePixels[j];
                    }
                    switch (transform) {
                        case 1: {
                            copyTransposed(true, false);
                            break;
                        }
                        case 2: {
                            copyMirrored(true, true);
                            break;
                        }
                        case 3: {
                            copyTransposed(false, true);
                            break;
                        }
                        case 4: {
                            copyMirrored(true, false);
                            break;
                        }
                        case 5: {
                            copyMirrored(false, true);
                            break;
                        }
                        case 6: {
                            copyTransposed(false, false);
                            break;
                        }
                        case 7: {
                            copyTransposed(true, true);
                            break;
                        }
                        default:
                            break;
                    }
                    encodePng(pixelStart);
                    frameImages[slot + 1] = createImage(dataBuffer, 0, pngLength);
                    transformCodes[slot] = transforms[i];
                    ++slot;
                }
                transformCodes[slot] = 15;
            }
        } catch (Exception exception) {
        }
        return slot + 1;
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
            graphics.setClip(left, top, right - left, bottom - top);
            drawFrame(frameId, x, y, 0, 0);
            applyClip();
        }
    }

    private static void drawFrame(int frameId, int x, int y, int anchor, int transform) {
        int width = frameWidth(frameId);
        int height = frameHeight(frameId);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        x -= alignOffsetX(anchor, width);
        y -= alignOffsetY(anchor, height);
        frameId = findFrame(frameId, transform);
        graphics.drawImage(frameImages[frameId], x, y, 0);
    }

    private static void applyVolume(int level) {
        if (currentSound != -1) {
            setVolume(level, codeTable[2550 + currentSound]);
        }
    }

    private static void setVolume(int level, int slot) {
        if (players == null || players[slot] == null) {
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
                    (VolumeControl) players[slot].getControl("VolumeControl");
            volumeControl.setLevel(level);
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadSounds(int group) {
        if (!audioReady) {
            soundBankLoaded = new boolean[2];
            players = new Player[8];
            currentSound = -1;
            for (int n = 0; n < 2; n++) {
                soundBankLoaded[n] = false;
            }

            audioReady = true;
        }
        if (soundBankLoaded[group]) {
            return;
        }
        short firstSound = codeTable[group + 2548];
        short soundCount = codeTable[group + 2546];
        openStream("s", intTable[firstSound + 4]);
        for (int index = firstSound; index < firstSound + soundCount; index++) {
            tick(3, index);
            byte type = byteTable[index + 3887];
            int size = intTable[index + 58];
            short slot = codeTable[index + 2550];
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
                    players[slot] = Manager.createPlayer(
                            input,
                            mime
                    );
                    players[slot].prefetch();
                    players[slot].addPlayerListener(playerListener);
                }
            } catch (Exception ex) {
                ;
            }
        }

        soundBankLoaded[group] = true;
    }

    private static void playSound(int sound, int priority, int loops) {
        byte type = byteTable[sound + 3887];
        if (flags[0] == 0 || type == 0) {
            return;
        }
        // A lower-priority sound does not cut off one that is still playing
        if (priority < soundPriority) {
            if (soundLoops <= 0
                    || gameClock < soundStartTime + soundLoops * soundDuration) {
                return;
            }
        }
        stopAllSounds();
        soundStartTime = gameClock;
        soundPriority = priority;
        soundDuration = intTable[sound + 31];
        soundLoops = loops;
        short slot = codeTable[sound + 2550];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
                || type == 15) {
            if (currentSound != -1) {
                stopSound(currentSound);
            }
            try {
                setVolume(flags[1], slot);
                if (loops != 1) {
                    if (loops == 0) {
                        loops = -1;
                    }
                    players[slot].setLoopCount(loops);
                }
                players[slot].setMediaTime(0L);
                players[slot].start();
                Thread.sleep(100L);
            } catch (Exception ex) {
                ;
            }
            currentSound = sound;
        }
    }

    private static void stopSound(int sound) {
        short slot = codeTable[sound + 2550];
        byte type = byteTable[sound + 3887];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16
                || type == 15) {
            if (sound == currentSound) {
                soundStartTime = 0;
                soundPriority = 0;
                soundDuration = 0;
                currentSound = -1;
                try {
                    players[slot].stop();
                } catch (Exception ex) {
                    return;
                }
            }
        }
    }

    private static void stopGroup(int group) {
        if (soundBankLoaded[group]) {
            short firstSound = codeTable[group + 2548];
            short soundCount = codeTable[group + 2546];
            for (int index = firstSound; index < firstSound + soundCount; index++) {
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

    private static void drawText(int fontId, String str, int x, int y, int anchor) {
        if (str == null) {
            str = "";
        }
        if ((fontId & 0x7f) >= 3) {
            x -= alignOffsetX(anchor, measureText(fontId, str));
            y -= alignOffsetY(anchor, getTextHeight(fontId));
        }
        // Only change the font when the target, frame or font index changed
        if (fontGraphics != graphics
                || cachedFontFrame != timer
                || cachedFont != (fontId & 0x7f)) {
            fontGraphics = graphics;
            cachedFontFrame = timer;
            cachedFont = fontId & 0x7f;
            graphics.setFont(getFont(fontId & 0x7f));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        if ((fontId & 0x400) != 0) {
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, str, x - 1, y);
            } else {
                graphics.drawString(str, x - 1, y, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, str, x, y - 1);
            } else {
                graphics.drawString(str, x, y - 1, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, str, x + 1, y);
            } else {
                graphics.drawString(str, x + 1, y, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, str, x, y + 1);
            } else {
                graphics.drawString(str, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((fontId & 0x7f) >= 3) {
            drawText(fontId & 0x7f, str, x, y);
        } else {
            graphics.drawString(str, x, y, anchor);
        }
    }

    private static int measureText(int fontId, String str) {
        int sum = 0;
        if ((fontId & 0x7F) >= 3) {
            fontId &= 0x7f;
            for (int i = 0; i < str.length(); i++) {
                int index = charIndex(fontId, str.charAt(i));
                sum += byteTable[index
                        + codeTable[37 + (fontId - 3)]];
            }
            return sum;
        } else {
            return getFont(fontId).stringWidth(str);
        }
    }

    private static Font getFont(int fontId) {
        switch (fontId & 0x7F) {
            default:
                return Font.getDefaultFont();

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

    private static int getTextHeight(int fontId) {
        if ((fontId &= 0x7f) >= 3) {
            return byteTable[3882 + (fontId - 3)];
        }
        switch (fontId) {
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
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTimer() {
        timer = 0;
        frameTimeCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        paused2 = false;
        gameClock = (int) System.currentTimeMillis() - timeBase;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        caretOn = true;
        blinkTime = 0;
    }

    private static void updateTimer() {
        timer++;
        previousTime = gameClock;
        currentTime = (int) System.currentTimeMillis() - timeBase;
        int elapsed = currentTime - previousTime;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = currentTime;
        if (frameTimeCount < 4) {
            frameTimeCount++;
        }
        // Average step over the last recorded frame times
        if (frameTimeCount > 1) {
            averageStep = (currentTime - frameTimes[4 - frameTimeCount]) / (frameTimeCount - 1);
        } else {
            averageStep = 0;
        }
        frameDelta = gameClock;
        gameClock += averageStep;
        gameClock += (currentTime - gameClock >> 2);
        frameDelta = gameClock - frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (gameRunning) {
            accumulatedTime += frameDelta;
        }
        if (gameClock - blinkTime > 300) {
            caretOn = !caretOn;
            blinkTime = gameClock;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", flags);
    }

    private static void renderScreen() {
        if (loadingShown) {
            if (loadingBoxRequested) {
                String text = strings[18];
                for (int dot = 0; dot < 1 + dotCount % 3; dot++) {
                    text = text + ".";
                }
                dotCount++;
                int width =
                        measureText(0, strings[18] + "...");
                width += width >> 2;
                int height =
                        defaultFont.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(88 - (width >> 1)
                        - 1, top + 2, width, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(88
                        - (width >> 1), top, width, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (width >> 1), top, width, height << 1);
                drawText(0, text, 88 - (measureText(0, strings[18] + "...") >> 1), 104, 36);
                loadingBoxRequested = false;
                return;
            }
            drawLoadingSpinner();
            return;
        }
        if (entryOpen) {
            reset();
            fillGradient(0, 0, 176, 208, 29629, 65535, 64);
            drawFrame(
                    73,
                    132,
                    26,
                    24,
                    0
            );
            graphics.setColor(16777215);
            int headerHeight = getTextHeight(5) + 5;
            int fieldWidth = measureText(3, "WWWWWWWWWW");
            if (!entryPromptReady) {
                setupScrollText(
                        3,
                        strings[27],
                        1,
                        94,
                        166,
                        104,
                        0,
                        0,
                        8,
                        true
                );
                entryPromptReady = true;
            }
            drawNineSlice(5, 1, 166, headerHeight, 1);
            fillGradient(5, 8, 165, (headerHeight - 7) - 7, 12982784, 16089600, 64);
            drawLabel(5, entryTitle, 88, 5, 17);
            int lineHeight = getTextHeight(3);
            int promptTop = curTop - 7;
            int promptWidth = boxWidth;
            int promptY = boxHeight + 14;
            int promptX = 88 - (promptWidth >> 1);
            int textBottom = promptY + lineHeight;
            int inputY = promptTop + textBottom;
            int promptHeight = textBottom + lineHeight;
            drawNineSlice(promptX, promptTop, promptWidth, promptHeight, 1);
            fillGradient(promptX, promptTop + 7, promptWidth - 1, promptHeight - 14, 12982784, 16089600, 64);
            drawLines(textFont, baseLeft, baseTop, textScroll >> 10);
            graphics.setColor(12189697);
            graphics.fillRect(88 - (fieldWidth >> 1), inputY - lineHeight, fieldWidth, lineHeight);
            drawSmallText(3, entryText, 88, inputY, 33);
            if (caretOn) {
                drawLabel(3, "_", 88 + measureText(3, entryText) / 2, inputY, 36);
            }
            paintNodeTree();
            softKeyOverride = 24;
            drawSoftKeyIcon(5);
            softKeyOverride = -1;
            drawSoftKeyIcon(6);
            return;
        }
        if (!gameRunning) {
            setClipRect(0, 0, 176, 208);
            if (confirmOpen) {
                paintScreen(
                        sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0
                );
                return;
            }
            if (!onTitleScreen) {
                canSleep = true;
                paintScreen(
                        sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0
                );
                return;
            }
            fillGradient(0, 0, 176, 208, 29629, 65535, 64);
            animateBall();
            int firstY = firstDriftY * 208 >> 13;
            drawFrame(
                    83,
                    88 + (sineTable[absValue(firstY * 3) % 512] * 5 >> 14),
                    firstY,
                    3,
                    0
            );
            firstDriftY += frameDelta << 1;
            if (firstY > 308) {
                titleDone = true;
            }
            int secondY = secondDriftY * 208 >> 13;
            drawFrame(
                    84,
                    88 + (sineTable[absValue(secondY * 3) % 512] * 5 >> 14),
                    secondY,
                    3,
                    0
            );
            secondDriftY += frameDelta << 1;
            int thirdY = thirdDriftY * 208 >> 13;
            drawFrame(
                    85,
                    88 + (sineTable[absValue(thirdY * 3) % 512] * 5 >> 14),
                    thirdY,
                    3,
                    0
            );
            thirdDriftY += frameDelta << 1;
            paintNodeTree();
            return;
        }
        int c0 = (theme == 1 ? 255 : (theme == 2 ? 65535 : (theme == 3 ? 65535 : (theme == 4 ? 2301728 : (theme == 5 ? 65535 : 29629)))));
        int c1 = (theme == 1 ? 65535 : (theme == 2 ? 65535 : (theme == 3 ? 65535 : (theme == 4 ? 29116 : (theme == 5 ? 65535 : 60652)))));
        fillGradient(0, 0, 176, 96, c0, c1, 32);
        drawBackground();
        int topTarget = 0;
        int midTarget = 0;
        int lowTarget = 64509;
        if (player.lives <= 3) {
            if (modeTimer <= 0 && player.lives != 0) {
                setEyeMode(6);
            }
            topTarget = 0;
            midTarget = 16711680;
            lowTarget = 16711680;
        } else {
            if (player.introTimer > 0) {
                topTarget = 0;
                midTarget = 4238335;
                lowTarget = 14683135;
            } else if (player.exitsFullTimer > 0) {
                topTarget = 16739842;
                midTarget = 16776960;
                lowTarget = 16739842;
            } else if (player.lifeFlash > 0) {
                topTarget = 65280;
                midTarget = 0;
                lowTarget = 0;
            } else if (player.messageFlash > 0 || player.killsTimer > 0) {
                topTarget = 0;
                midTarget = 16711926;
                lowTarget = 16711926;
            }
        }
        int topTargetRed = topTarget >> 16 & 0xff;
        int topTargetGreen = topTarget >> 8 & 0xff;
        int topTargetBlue = topTarget & 0xff;
        int midTargetRed = midTarget >> 16 & 0xff;
        int midTargetGreen = midTarget >> 8 & 0xff;
        int midTargetBlue = midTarget & 0xff;
        int lowTargetRed = lowTarget >> 16 & 0xff;
        int lowTargetGreen = lowTarget >> 8 & 0xff;
        int lowTargetBlue = lowTarget & 0xff;
        // Ease the gradient colours towards their targets in 10-bit fixed point
        topRed += ((topTargetRed << 10) - topRed) / 16;
        topGreen += ((topTargetGreen << 10) - topGreen) / 16;
        topBlue += ((topTargetBlue << 10) - topBlue) / 16;
        midRed += ((midTargetRed << 10) - midRed) / 16;
        midGreen += ((midTargetGreen << 10) - midGreen) / 16;
        midBlue += ((midTargetBlue << 10) - midBlue) / 16;
        lowRed += ((lowTargetRed << 10) - lowRed) / 16;
        lowGreen += ((lowTargetGreen << 10) - lowGreen) / 16;
        lowBlue += ((lowTargetBlue << 10) - lowBlue) / 16;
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
        if (narrowBoard) {
            width -= 55 - 17;
        } else {
            width -= 55;
        }
        graphics.setColor(themeBackgroundColor());
        graphics.fillRect(0, 96, width, 112);
        graphics.fillRect(176 - width - 1, 96, width + 1, 112);
        if (narrowBoard) {
            drawFrame(
                    themeEdgeImage(),
                    88,
                    208,
                    40,
                    4
            );
            drawFrame(
                    themeEdgeImage(),
                    88,
                    208,
                    36,
                    0
            );
        } else {
            drawFrame(
                    themeTileImage(),
                    88,
                    208,
                    40,
                    4
            );
            drawFrame(
                    themeTileImage(),
                    88,
                    208,
                    36,
                    0
            );
        }
        drawGround();
        drawColumnMarkers();
        drawMascot();
        drawProgressBar();
        drawDropRow();
        drawTiles();
        if (!bannerActive) {
            updateCursor();
            drawEffects();
            drawProjectiles();
        }
        drawStatusIcons();
        if (player.noMovesTimer > 0 || player.killsTimer > 0 || player.exitsFullTimer > 0
                || player.lifeFlash > 0 || player.introTimer > 0 || player.chainTimer > 0) {
            drawBanner(68, false);
        } else {
            if (player.bannerSlide > -8192) {
                drawBanner(68, true);
            }
        }
        drawStatus();
        if (!bannerActive || journeyComplete) {
            drawDust();
        }
        if (journeyComplete) {
            if (bannerActive) {
                drawBannerBox();
            }
            drawLives();
            paintNodeTree();
        }
        if (!bannerActive) {
            drawPopups();
        }
        if (tutorialMode && !bannerActive) {
            softKeyOverride = 171;
            drawSoftKeyIcon(5);
            softKeyOverride = -1;
        }
    }

    // Refreshes the loading display at most every 100 ms while loading
    private static void tick(int stage, int value) {
        if (!initialized) {
            return;
        }
        updateTimer();
        if (lastProgressTime > gameClock) {
            lastProgressTime = gameClock - 1000;
        }
        if (gameClock - lastProgressTime > 100) {
            waitForFrame();
            lastProgressTime = gameClock;
        }
    }

    public final void hideNotify() {
        introDelay = 100;
        if (onTitleScreen && !confirmOpen) {
            titleDone = true;
        }
        stopAllSounds();
        if (gameRunning) {
            leaveGame();
        }
        busyFlag = true;
    }

    public final void showNotify() {
        if (startupDone && lastSoundFlag > 0) {
            musicPending = true;
        }
        resetKeyQueue();
        repaintNeeded = true;
        if (onTitleScreen && !confirmOpen) {
            titleDone = true;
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
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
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
                            "/" + name
                    )
            );
            for (; skip > 0L; skip -= input.skip(skip)) {
            }
            resourceStream = input;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int n = resourceStream.read(buffer, offset, length);
            offset += n;
            length -= n;
        }
    }

    private static byte[] loadResource(int file, int pos, int size, byte[] dat)
    {
        byte[] result = new byte[size];
        try {
            openStream("b" + file, pos);
            readFully(0, size, result);
            closeStream();

        } catch (Exception e) { }
        return result;
    }

    private static int[] loadIntResource(int cnt, int pos, int size, int[] book)
    {
        int[] result = new int[size >> 2];
        byte[] bytes = loadResource(0, pos, size, null);

        for (int n = 0; n < size; n += 4)
            result[n >> 2] = ((bytes[n] & 0xFF) << 24) + ((bytes[n+1] & 0xFF) << 16) + ((bytes[n+2] & 0xFF) << 8) + (bytes[n+3] & 0xFF);

        return result;
    }

    private static void clearStrings(int group)
    {
        for (int n = codeTable[group + 1355]; n < codeTable[1355 + (group + 1)]; n++)
            strings[n] = null;
    }

    private static void loadStrings(int group)
    {
    if (strings[codeTable[group + 1355]] != null)
        return;

        try {
            openStream("l", intTable[group]);

            for (int n = codeTable[group + 1355]; n < codeTable[1355 + (group + 1)]; n++)
                strings[n] = resourceStream.readUTF();

            closeStream();

        } catch (Exception e) { }
    }

    private static String replacePlaceholder(String text, String value, int cnt)
    {
        String sym = "%1";
        int pos = text.indexOf(sym);
        if (pos == -1) return text;

        return text.substring(0, pos) + value + text.substring(pos + sym.length(), text.length());
    }

    private static void resetKeyQueue()
    {
        queuedKeyCount = 0;
        for (int n = 0; n < 110; n++)
            keysDown[n] = false;
    }

    public final void keyPressed(int key)
    {
        lastWakeTime = (int)System.currentTimeMillis();
        boolean outOfRange;

        synchronized (inputLock) {
            inputLock.notifyAll();
            outOfRange = key + KEY_CODE_OFFSET >= 110 || key < -KEY_CODE_OFFSET;
        }
        if (outOfRange)
            return;

        keyArrived = true;
        synchronized (inputLock) {
            if (queuedKeyCount >= KEY_QUEUE_LIMIT)
                resetKeyQueue();

            key += KEY_CODE_OFFSET;
            queuedKeys[queuedKeyCount] = key;
            queuedKeyPressed[queuedKeyCount] = true;
            queuedKeyCount++;
        }
    }

    public final void keyReleased(int key)
    {
        if (key + KEY_CODE_OFFSET >= 110 || key < -KEY_CODE_OFFSET) return;

        keyArrived = true;
        synchronized (inputLock) {
            if (queuedKeyCount >= KEY_QUEUE_LIMIT)
                resetKeyQueue();

            key += KEY_CODE_OFFSET;
            queuedKeys[queuedKeyCount] = key;
            queuedKeyPressed[queuedKeyCount] = false;
            queuedKeyCount++;
        }
    }

    private static void processKeyQueue()
    {
        for (int n = 0; ; n++)
        {
            synchronized (inputLock) { // the queue empties at once with its last check: a key queued meanwhile is not dropped
                if (n >= queuedKeyCount) {
                    queuedKeyCount = 0;
                    break;
                }
            }
            int key = queuedKeys[n];
            if (queuedKeyPressed[n]) {
                keysDown[key] = true;

                if (entryOpen) {
                    if (!handleNodeKey(key, true)) {
                        if (matchesKey(key, 46)) {
                            lastTapKey = -1;
                        }
                        else {
                            // Digit keys (shifted codes 98..107) cycle through their letters (multi-tap).
                            int digitOffset = key - 98;
                            int digit = (digitOffset >= 0 && digitOffset <= 9) ? digitOffset : -1;
                            if (digit != -1) {
                                if (lastTapKey == digit && gameClock - lastTapTime < 1000) {
                                    if (++tapIndex == tapCharStarts[digit + 1] - tapCharStarts[digit])
                                        tapIndex = 0;

                                    if (entryText.length() > 0) entryText = entryText.substring(0, entryText.length() - 1);
                                    entryText += (char)(tapChars[tapCharStarts[digit] + tapIndex]);
                                }
                                else if (lastTapKey != digit || gameClock - lastTapTime >= 1000) {
                                    tapIndex = 0;

                                    if (entryText.length() == entryMaxLength)
                                        entryText = entryText.substring(0, entryText.length() - 1);

                                    entryText += (char)(tapChars[tapCharStarts[digit] + tapIndex]);
                                }
                                lastTapTime = gameClock;
                                lastTapKey = digit;
                            }
                            else if (matchesKey(key, KEY_LSOFT)) {
                                dialogDone = true;
                            }
                            else if (matchesKey(key, KEY_CLEAR)) {
                                if (entryText.length() > 0) {
                                    entryText = entryText.substring(0, entryText.length() - 1);
                                    tapIndex = 0;
                                    caretOn = true;
                                }
                                lastTapTime = gameClock;
                                lastTapKey = -1;
                            }
                        }
                    }
                }
                else {
                    if (viewFlags != 0) {
                        boolean handled = false;
                        if ((viewFlags & 1) == 1) {
                            if (matchesKey(key, 131086)) {
                                scrollByKey(4);
                                handled = true;
                            }
                            else if (matchesKey(key, 131088)) {
                                scrollByKey(2);
                                handled = true;
                            }
                        }
                        if (handled)
                            continue;
                    }

                    if (!handleNodeKey(key, true)) {
                        if (!gameRunning) {
                            if (!titleDone) {
                                if (confirmOpen)
                                    handleSoftKey(key);

                                if (!confirmOpen) {
                                    if (onTitleScreen) {
                                        if (menuInitialized)
                                            resetView();
                                    }
                                    else {
                                        switch (menuType) {
                                        case 1:
                                            handleSoftKey(key, sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0);
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (tutorialMode) {
                                if (matchesKey(key, 43))
                                    skipTutorial();
                            }
                            else if (matchesKey(key, 43)) {
                                leaveGame();
                            }

                            if (matchesKey(key, KEY_OK) && bannerActive)
                                closeBanner();

                            if (!bannerActive && player.stunTime <= 0 && player.hurtTime <= 0) {
                                // In the tutorial, controls are only open on certain steps.
                                boolean allowed = true;
                                if (tutorialMode) {
                                    switch (tutorialStep) {
                                    case 6:
                                    case 12:
                                    case 17:
                                    case 22:
                                    case 27:
                                        break;
                                    default:
                                        allowed = false;
                                        break;
                                    }
                                }
                                if (allowed) {
                                    if (matchesKey(key, 131074)) {
                                        if (cursorRow < 2) cursorRow++;
                                    }
                                    else if (matchesKey(key, KEY_UP)) {
                                        if (cursorRow > -1) cursorRow--;
                                    }
                                    else if (matchesKey(key, KEY_LEFT)) {
                                        if (cursorColumn > -2) cursorColumn--;
                                    }
                                    else if (matchesKey(key, KEY_RIGHT)) {
                                        if (narrowBoard) {
                                            if (cursorColumn < 0) cursorColumn++;
                                        }
                                        else if (cursorColumn < 2) {
                                            cursorColumn++;
                                        }
                                    }
                                    else {
                                        if (matchesKey(key, 131084) && player.cooldown <= 0 && canTurn)
                                            rotateTileAt(cursorColumn + 2, cursorRow + 2, player.turnDirection);

                                        if (matchesKey(key, 44) && player.cooldown <= 0 && canTurn) {
                                            if (player.turnDirection == 1)
                                                player.turnDirection = -1;
                                            else
                                                player.turnDirection = 1;
                                        }

                                        if (player.specialCount > 0 && !tutorialMode && !player.specialUsed && matchesKey(key, 98)) {
                                            playSound(24, 128, 1);
                                            player.specialUsed = true;
                                        }
                                        else if (levelId != 187 && !narrowBoard && matchesKey(key, 98)) {
                                            player.hintTimer = 3000;
                                            player.boostTick = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (keysDown[key]) {
                keysDown[key] = false;

                if (!entryOpen) {
                    if (!handleNodeKey(key, false)) {
                        if (!gameRunning) {
                            int item = sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0;
                            if (isSliderScreen(item)) {
                                if (matchesKey(key, KEY_LEFT))
                                    scrollLeft();
                                else if (matchesKey(key, KEY_RIGHT))
                                    scrollRight();
                            }
                            if (confirmOpen)
                                handleSoftKey(key);
                        }
                        else if (!bannerActive && player.stunTime <= 0 && player.hurtTime <= 0) {
                            boolean allowed = true;
                            if (tutorialMode) {
                                switch (tutorialStep) {
                                case 6:
                                case 12:
                                case 17:
                                case 22:
                                case 27:
                                    break;
                                default:
                                    allowed = false;
                                    break;
                                }
                            }
                            if (!bannerActive && player.stunTime <= 0 && player.hurtTime <= 0) {
                                exitCounter = 1;
                                if (allowed)
                                    resetKeyQueue();
                            }
                        }
                    }
                }
            }
        }
    }

    // Key values from 65536 up name a group: count in the high half, offset into codeTable in the low half.
    private static boolean isKeyDown(int key)
    {
        if (key < 65536) {
            if (key < 110) {
                return keysDown[key];
            }
        }
        else {
            for (int n = 0; n < key >> 16; n++) {
                short groupKey;
                if ((groupKey = codeTable[(key & 0xffff) + n]) < 110 && keysDown[groupKey])
                    return true;
            }
        }
        return false;
    }

    private static boolean matchesKey(int key, int keyOrGroup) {
        if (keyOrGroup < 65536) {
            if (key == keyOrGroup) {
                return true;
            }
            return false;
        }

        for (int n = 0; n < keyOrGroup >> 16; n++) {
            if (codeTable[(keyOrGroup & 0xffff)+n] == key) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        paintReady = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        cachedFont = -1;
        if (!repaintPending) return;
        repaintPending = false;
        graphics = g;
        renderScreen();
        paintReady = true;
    }

    private static void waitForFrame()
    {
    if (!paintReady)
        return;

        repaintNeeded = false;
        loadingShown = true;
        instance.requestRepaint();
        do {
        try {
            Thread.yield();
        } catch (Exception e) { }
        }
    while (!paintReady);
        loadingShown = false;
    }

    public GameScreen()
    {
        super(false);
    }

    public GameScreen(GameMidlet midlet)
    {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static boolean openPlatformUrl(String url)
    {
        try {
            return midlet.platformRequest(url);

        } catch (Exception e) {
        }
        return false;
    }

    public final void run() {
        initialized = false;
        scoreCategory = -1;
        paintReady = true;
        viewFlags = 0;
        startScroll(0, 0);
        textScroll = 0;
        scrollVelocity = 0;
        textScrollTarget = 0;
        layoutText = null;
        try {
            openStream("i", 0L);
            byteTable = new byte[3914];
            readFully(0, 3914, byteTable);
            codeTable = new short[4208];
            for (int index = 0; index < 4208; index++) {
                codeTable[index] = resourceStream.readShort();
            }
            intTable = new int[85];
            for (int index = 0; index < 85; index++) {
                intTable[index] = resourceStream.readInt();
            }
            closeStream();
        } catch (Exception ex) {}
        levelLoaded = false;
        gameRunning = false;
        loadingShown = false;
        repaintNeeded = false;
        if (!initialized) {
            timeBase = (int) System.currentTimeMillis();
            timer = 0;
            blinkTime = 0;
            frameTimeCount = 0;
            freeMemory();
            if ((flags = readRecord("ropt")) == null || flags.length != 15) {
                flags = new byte[15];
                for (int index = 0; index < 15; index++) {
                    flags[index] = 0;
                }
                flags[0] = 1;
                flags[1] = 0;
            }
            flags[0] = 0;
            savedVolume = flags[1];
            flags[1] = 0;
            onOptionChanged(0);
            objectsReady = true;
            sprites = new Sprite[250];
            for (int index = 0; index < 250; index++) {
                sprites[index] = new Sprite();
            }
            freeIds = new int[250];
            freeIdCount = 0;
            eventArgs = new int[4];
            navEdges = new NavEdge[25];
            for (int index = 0; index < 25; index++) {
                navEdges[index] = new NavEdge();
            }
            edgeCount = 0;
            nextNodeId = 1;
            resetKeyQueue();
            titleDone = false;
            onTitleScreen = true;
            nextScreen = -1;
            menuInitialized = false;
            sessionStarted = false;
            menuScroll = -1;
            returnScreen = -1;
            confirmOpen = false;
            dialogShown = false;
            soundResetPending = false;
            quitRequested = false;
            hudVisible = false;
            // 512-entry cosine table scaled by 16384, built by recurrence
            short[] table = new short[512];
            long previous = 1073741824L;
            long current = 1073660973L;
            table[0] = 16384;
            table[1] = 16382;
            for (int index = 2; index < 128; index++) {
                long next = (current * 2147321946L >> 30) - previous;
                table[index & 0x1ff] = (short) (next >> 16);
                previous = current;
                current = next;
            }
            for (int index = 127; index >= 0; index--) {
                table[256 - index & 0x1ff] = (short) -table[index & 0x1ff];
            }
            for (int index = 255; index > 0; index--) {
                table[index + 256 & 0x1ff] = (short) -table[index & 0x1ff];
            }
            sineTable = table;
            tapChars = loadResource(0, 0, 51, null);
            tapCharStarts = loadResource(0, 51, 11, null);
            loadFrames(0);
            initialized = true;
            loadStrings(0);
            startupDone = true;
        }
        levelLoaded = false;
        gameRunning = false;
        loadingShown = false;
        repaintNeeded = false;
        entryOpen = false;
        loadingBoxRequested = false;
        busyFlag = false;
        enterScreen();
        resetTimer();
        while (gameThread != null) {
            canSleep = false;
            while (busyFlag) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            processKeyQueue();
            if (gameThread == null) {
                return;
            }
            if (viewFlags != 0 && (viewFlags & 1) != 0) {
                if (isKeyDown(131086) && !isScrolling() && textScroll > 0) {
                    scrollBy(-frameDelta * 48);
                }
                if (isKeyDown(131088) && !isScrolling() && textScroll < lineTops[topLineCount - 1] << 10) {
                    scrollBy(frameDelta * 48);
                }
            }
            if (entryOpen) {
                repaintNeeded = true;
            } else {
                int stepDelta = frameDelta;
                blendWeight += frameDelta;
                // fixed 16 ms simulation steps
                while (blendWeight >= 16) {
                    if (state == 1 && !hasNode(focusedNode)) {
                        focusedNode = 0;
                    }
                    visitNode(sprites[0]);
                    updatePhysics(sprites[0]);
                    blendWeight -= 16;
                }
                updateNodeTree(sprites[0]);
                animPhase = stepDelta;
            }
            if (gameRunning) {
                int keepPlaying;
                update: {
                    if (quitRequested) {
                        keepPlaying = 0;
                    } else {
                        repaintNeeded = true;
                        if (player.delayTimer > 0) {
                            player.delayTimer -= frameDelta;
                            player.holdTime = 2000;
                        }
                        if (soundResetPending) {
                            soundResetPending = false;
                            stopAllSounds();
                        }
                        setSpeedByLevel();
                        if (bannerTimer > 0) {
                            bannerTimer -= frameDelta;
                        }
                        if (player.holdTime > 0) {
                            if (player.holdCancelled) {
                                player.holdTime = 0;
                            }
                            player.holdTime -= frameDelta;
                        }
                        if (player.cooldown > 0) {
                            player.cooldown -= frameDelta;
                        }
                        player.hitCount = 0;
                        player.litCount = 0;
                        for (int index = 0; index < 30; index++) {
                            actors[index].charge = 0;
                            actors[index].firedOnce = false;
                        }
                        switch (gamePhase) {
                            case 0:
                                player.spawning = true;
                                gamePhase = 2;
                                break;
                            case 2:
                                player.tilesMoving = false;
                                for (int index = 0; index < 30; index++) {
                                    actors[index].forceX = 0;
                                    actors[index].forceY = 0;
                                    updateTile(index);
                                    if (absValue(actors[index].lift >> 10) > 256 * frameDelta) {
                                        player.delayTimer = 300;
                                    }
                                }
                                player.spawning = false;
                                if (player.delayTimer <= 0 && !resumePending && !bannerActive) {
                                    gamePhase = 3;
                                    if (tutorialMode) {
                                        gamePhase = 5;
                                        player.phaseTimer = 0;
                                        bonusToggle = 0;
                                        showDialog(strings[217], 1234, true);
                                        codeTable[2794] = 0;
                                    }
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                player.tilesMoving = false;
                                for (int index = 0; index < 30; index++) {
                                    updateTile(index);
                                }
                                if (player.phaseTimer <= 0) {
                                    gamePhase++;
                                    player.phaseTimer = 1000;
                                    if (gamePhase == 7) {}
                                } else if (!bannerActive) {
                                    player.phaseTimer -= frameDelta;
                                }
                                updateCountdown();
                                break;
                            case 7:
                                updateFrame();
                                break;
                            case 8:
                                if (journeyComplete) {
                                    for (int index = 0; index < 500; index++) {
                                        updateEffect(index);
                                    }
                                }
                                if (!bannerActive) {
                                    keepPlaying = 0;
                                    break update;
                                }
                                break;
                            default:
                                break;
                        }
                        if (saveRequested) {
                            flags[4] = 1;
                            saveOptions();
                            saveRequested = false;
                        }
                        if (!bannerActive || !tutorialMode) {
                            canTurn = false;
                            updateBoardLayout();
                            updateMascotMotion();
                            updatePupils();
                            if (modeTimer > 0) {
                                modeTimer -= frameDelta;
                            } else {
                                eyeMode = 1;
                                bobMode = 0;
                                headwearMode = 1;
                            }
                            if ((blinkTimer += frameDelta) > 2000) {
                                blinkTimer = 0;
                            }
                        }
                        if (levelId == 181 && journeyComplete) {
                            spawnCelebration();
                        }
                        keepPlaying = 1;
                    }
                }
                if (keepPlaying == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    exitLevel();
                    freeMemory();
                    levelLoaded = false;
                    gameRunning = false;
                    repaintNeeded = false;
                    enterScreen();
                    resetTimer();
                }
            } else {
                int stayInMenu;
                if (onTitleScreen) {
                    if (!menuInitialized && !confirmOpen) {
                        initMenu();
                        menuInitialized = true;
                    }
                    if (titleDone && menuInitialized) {
                        resetView();
                        stayInMenu = 1;
                    } else {
                        repaintNeeded = true;
                        stayInMenu = 1;
                    }
                } else if (enterGamePending) {
                    handleCommand(sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0, 1, 1);
                    stayInMenu = 0;
                } else {
                    resumePendingMusic();
                    repaintNeeded = true;
                    stayInMenu = 1;
                }
                if (stayInMenu == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    repaintNeeded = false;
                    gameRunning = true;
                    if (!levelLoaded) {
                        leaveMenu();
                        freeMemory();
                        levelLoaded = true;
                        initLevel();
                    } else if (savedLayoutText != null) {
                        layoutWrappedText(savedLayoutTag, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentred);
                        curLeft = savedCurLeft;
                        curTop = savedCurTop;
                        boxWidth = savedBoxWidth;
                        boxHeight = savedBoxHeight;
                        baseLeft = savedBaseLeft;
                        baseTop = savedBaseTop;
                        viewFlags = pendingViewFlags;
                    }
                    resetTimer();
                }
            }
            if (gameThread == null) {
                return;
            }
            processEvents();
            if (repaintNeeded) {
                instance.requestRepaint();
                do {
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while ((!paintReady || keyArrived) && gameThread != null);
                repaintNeeded = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {}
            }
            // outside a game, sleep up to 10 s while idle
            if (!gameRunning & canSleep & lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception ex) {
                        lastWakeTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        midlet.destroyApp(false);
    }

    private static void leaveGame() {
        stopAllSounds();
        gameRunning = false;
        enterScreen();
    }

    private static void enterScreen() {
        if (onTitleScreen) {
            loadFrames(1);
            flags[0] = 0;
            openMenuItem(8);
            return;
        }
        enterGamePending = false;
        menuTop = -1;
        if (levelLoaded) {
            if (returnScreen != -1) {
                pushMenu(returnScreen);
                returnScreen = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(1);
        loadFrames(2);
        if (!sessionStarted) {
            try {
                String appProperty;
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")
                        || appProperty.equals("GMGL")) {
                    codeTable[2790] = 2;
                }
            } catch (Exception ex) {
                codeTable[2790] = 2;
            }
            int listPos = findItemIndex(0, 17);
            short listStart = codeTable[2707];
            short nextItem = codeTable[2577 + (listStart + 4 + listPos)];
            int insertPos = findItemIndex(0, nextItem);
            // shift entries up to make room at insertPos
            for (int pos = codeTable[2577 + (listStart + 2)] - 1; pos > insertPos; pos--) {
                codeTable[2577 + (listStart + pos + 3)] = codeTable[2577 + (listStart + pos + 2)];
            }
            codeTable[2577 + (listStart + insertPos + 3)] = 14;
            if (!sessionStarted) {
                setItemValue(0, 14, 1);
                setItemValue(0, 1, 14);
                sceneCounter = 0;
                tutorialMode = false;
                levelId = 187;
                gameOver = false;
                presetCells = null;
                refillTiles = null;
                levelThresholds = null;
                defaultScores = null;
                trophyOrder = null;
                inlineFrameIds = null;
                canTurn = false;
                bouncePos = -40960;
                bounceVelocity = 0;
                bounceGravity = 1;
                selectedItem = -1;
                scrollUpButton = 0;
                scrollDownButton = 0;
                menuList = 0;
                menuContentHeight = 0;
                pageTitle = "";
                softKeyOverride = -1;
                resumePending = false;
                hintText = null;
                gamePhase = 9;
                tickerX = (118 << 13) / 176;
                lastHelpText = null;
                setProfileName("empty");
                bannerSaved = false;
                savedBannerText = null;
                savedBannerId = -1;
                savedBannerVisible = false;
                bannerActive = false;
                bannerText = null;
                bannerId = -1;
                bannerType = -1;
                bannerProgress = -1;
                scrollUpArrow = -1;
                scrollDownArrow = -1;
                bannerTimer = -1;
                bannerTextHeight = -1;
                bannerVisible = false;
                introDelay = -1;
                sliderNode = -1;
                sliderTop = -1;
                sliderBottom = -1;
                itemLeft = -1;
                itemWidth = -1;
                scrollTarget = -1;
                sliderRow = -1;
                sliderLeftButton = -1;
                sliderRightButton = -1;
                sliderRowCount = -1;
                sliderInset = -1;
                itemY = -1;
                checkSavedGame();
                hudVisible = true;
                levelAfterTutorial = 187;
                lastSoundFlag = flags[0];
                codeTable[2878] = 0;
                codeTable[2882] = 0;
                codeTable[2886] = 0;
                codeTable[2874] = 0;
                codeTable[2890] = 0;
                codeTable[2866] = 0;
                codeTable[2830] = 2;
                codeTable[2834] = 2;
                byte level;
                if ((level = flags[3]) > 0 && level < 41) {
                    codeTable[2850] = 2;
                    codeTable[2854] = 0;
                    codeTable[2858] = 0;
                    codeTable[2862] = 0;
                } else {
                    codeTable[2850] = 0;
                    codeTable[2854] = 2;
                    codeTable[2858] = 2;
                    codeTable[2862] = 2;
                }
                defaultScores = loadIntResource(0, 62, 160, null);
                trophyOrder = loadIntResource(0, 2366, 132, null);
                ballX = nextRandom() % 8192;
                ballVelX = 8;
                ballY = nextRandom() % 8192;
                ballVelY = nextRandom() % 8;
                inlineFrameIds = loadIntResource(0, 222, 76, null);
                sessionStarted = true;
            }
        }
        pushMenu(0);
        if (nextScreen != -1) {
            pushMenu(nextScreen);
            nextScreen = -1;
        }
    }

    private static void leaveMenu() {
        clearStrings(1);
        unloadFrames(2);
        dialogText = null;
    }

    private static void handleCommand(int id, int type, int argument) {
        if (type == 1) {
            resetKeyQueue();
            if (id == 2 && argument != 0) {
                soundResetPending = true;
                reset();
                if (bannerSaved) {
                    bannerSaved = false;
                    showDialog(savedBannerText, savedBannerId, savedBannerVisible, true);
                    return;
                }
            }
            setViewFlags(0, true);
            return;
        }
        if (type != 0 && type != 4) {
            if (type == 2) {
                dialogShown = true;
                resetKeyQueue();
                resetTimer();
                int top = 76;
                int lineHeight = getTextHeight(5);
                int textWidth;
                // text wider than the screen wraps onto a second line
                if ((textWidth = measureText(5, dialogText)) > 176) {
                    lineHeight <<= 1;
                }
                if (lineHeight + 76 > 111) {
                    top = 111 - lineHeight;
                }
                setupScrollText(5, dialogText, 0, top, 176, 208 - top, 0, 0, 8, true);
                return;
            }
            if (type == 3) {
                buildScreen(id);
            }
            return;
        }
        buildScreen(id);
    }

    private static boolean openMenuItem(int item) {
        short itemType = codeTable[2732 + ((item << 2) + 1)];
        if (!confirmOpen && itemType == 1) {
            confirmOpen = true;
            lastActionId = item;
            savedViewFlags = viewFlags;
            dialogText = replacePlaceholder(strings[3], strings[codeTable[2732 + ((item << 2) + 3)]], 1);
            handleCommand(sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0, 2, item);
            return false;
        }
        return true;
    }

	private static void runMenuItem(int index, int value){
		if(index == 14) openGameUrl();
		switch (codeTable[2732+(index<<2)]){
			case 1: {
				pushMenu(codeTable[2732+((index<<2)+1)]);
				break;
			}
			case 4: {
				flags[codeTable[2732+((index<<2)+1)]] = (byte)(1-flags[codeTable[2732+((index<<2)+1)]]);
				saveOptions();
				if(codeTable[2732+((index<<2)+1)]==0) stopAllSounds();
				onOptionChanged(codeTable[2732+((index<<2)+1)]);
				break;
			}
			case 5: {
				int dir = 100;
				if(codeTable[2732+((index<<2)+1)] == 0) {
					int oldVolume = flags[1];
					if(dir == 100) {
						if(flags[1] > 0) flags[1] = 0; else
							flags[1] = 64;
					} else if(dir > 0) {
						flags[1] = (byte)(flags[1]+8);
						if(flags[1] > 64) flags[1] = 0;
					} else {
						flags[1] = (byte)(flags[1]-8);
						if(flags[1] < 0) flags[1] = 64;
					}
					if(flags[1] == 0)
						flags[0] = 0;
					else
						flags[0] = 1;
					if(flags[1] == 0 && oldVolume != 0 || flags[1] != 0 && oldVolume == 0) onOptionChanged(1);
					applyVolume(flags[1]);
				}
				if(codeTable[2732+((index<<2)+1)] == 0 && flags[codeTable[2732+((index<<2)+1)]] == 0) stopAllSounds();
				saveOptions();
				onOptionChanged(codeTable[2732+((index<<2)+1)]);
				break;
			}
			case 2: {
				if(openMenuItem(index)){
					if(index == 9) enterGamePending = true;
					if(index == 4) exitApp();
					if(index == 11) popMenu();
					if(index == 12) {
						if(lastActionId != -1){
							runMenuItem(lastActionId, 1);
							confirmOpen = false;
							setViewFlags(savedViewFlags, false);
						} else {
							confirmOpen = false;
						}
						handleCommand(sessionStarted && menuTop >=0 ? menuStack[menuTop] : 0, 3, lastActionId);
					}
					if(index == 13) {
						confirmOpen = false;
						if(lastActionId != -1) setViewFlags(savedViewFlags, false);
						handleCommand(sessionStarted && menuTop >=0 ? menuStack[menuTop] : 0, 3, lastActionId == 8 ? lastActionId : -1);
					}
					if(index == 6) {
						for(int i = 0; i < 4; i++){
							resetScores(i);
						}
						scoreCategory = -1; // the loaded table is the last one reset: the next reader loads its own
					}
					if(index == 8) {
						flags[1] = savedVolume;
						if(flags[1] == 0) flags[1] = 40;
						flags[0] = 1;
						applyVolume(flags[1]);
					}
				}
				break;
			}
			case 3: {
				if(openMenuItem(index)) {
					byte tutorialFirst = (byte)((flags[14] + 1) & 1);
					switch(codeTable[2732+((index<<2)+3)]) {
						case 17: {
							tutorialMode = false;
							resumePending = true;
							enterGamePending = true;
							break;
						}
						case 31: {
							skipTutorialPending = true;
							runMenuItem(9, 1);
							break;
						}
						case 181:
						case 182:
						case 183:
						case 186:
						case 187:
						case 188:
						case 189:
						case 190: {
							if(tutorialFirst == 1) {
								tutorialMode = true;
								levelId = 187;
								levelAfterTutorial = codeTable[2732+((index<<2)+3)];
								if(levelAfterTutorial == 183 || levelAfterTutorial == 182) levelAfterTutorial = 181;
							} else {
								levelId = codeTable[2732+((index<<2)+3)];
								tutorialMode = false;
							}
							if(levelId == 182) {
								flags[3] = 0;
								saveOptions();
								levelId = 181;
							}
							if(levelId == 181 || levelId == 186) {
								narrowBoard = true;
								resumePending = false;
								enterGamePending = true;
							} else {
								narrowBoard = false;
								resumePending = false;
								enterGamePending = true;
							}
							break;
						}
						case 185: {
							tutorialMode = true;
							levelId = 187;
							levelAfterTutorial = 187;
							narrowBoard = false;
							resumePending = false;
							enterGamePending = true;
							break;
						}
					}
					if(index == 10){
						enterGamePending = true;
						flags[13] = 0;
						saveOptions();
						if(player.pending == 0 && gamePhase != 8)
							saveGame();
						quitRequested = true;
					}
				}
				break;
			}
		}
	}

	private static void resetView() {
		canSleep = false;
		switchState(1);
		leaveTitle();
		resetKeyQueue();
	}

	private static int getMenuType(int index) {
		short i = codeTable[2707+index];
		return (short)(codeTable[2577+i] & ~0x8000);
	}

	private static boolean isItemSelectable()
	{
		short i = codeTable[2707+(sessionStarted && menuTop >=0 ? menuStack[menuTop] : 0)];
		if ((codeTable[2577+i] & 0x8000) != 0) {
			return true;
		}
		return false;
	}

	private static void refreshMenu()
	{
		int menuId = menuStack[menuTop];

		short item = codeTable[2707+menuId];
		menuType = (short)(codeTable[2577+item] & ~0x8000);
		menuTitleId = codeTable[2577+item+1];

		menuEntryCount = 0;
		menuScroll = 0;


		setViewFlags(0,false);


		visibleMenuRows = 107/getTextHeight(3);
		if (menuCursor >= visibleMenuRows) {
			getTextHeight(3);
		}
		if (menuScroll > menuCursor) {
			menuScroll = menuCursor;
		}
		if (menuScroll <= menuCursor - visibleMenuRows) {
			menuScroll = menuCursor - visibleMenuRows + 1;
		}

		if(menuType == 0) {
			for (int i3 = 3; i3 < codeTable[2577+item + 2] + 3; i3++)
			{
				short v;
				if (((v = codeTable[2577 + item + i3])) != -1 &&
					(codeTable[2732 + ((v << 2) + 2)]) != 2)
				{
					menuEntries[menuEntryCount] = v;
					menuEntryCount++;
				}
			}
		} else if(menuType == 1) {
			String text = "";
			short varType = codeTable[2577+item+2];
			short varIndex = codeTable[2577+item+3];
			switch(varType)
			{
			case 1:
				text = strings[varIndex];
				if(menuId==7){
					text = text+"\n\n"+strings[49];
				}
				break;
			case 2:
				if(varIndex<256) text = getResultText(varIndex);
				break;
			case 3:
				if(varIndex<256) text = getPageText(varIndex);
				break;
			}
			infoText = text;
			menuEntryCount++;
		}

		if(!onTitleScreen && !confirmOpen){
			handleCommand(menuId, 0, 0);
		}

		if (menuType == 0)
			getTextHeight(3);
	}

	private static void pushMenu(int menuItem){
		if(menuTop>=0) handleCommand(sessionStarted && menuTop >=0 ? menuStack[menuTop] : 0, 1, 0);
		menuTop++;
		menuStack[menuTop] = menuItem;
		menuCursor = 0;
		refreshMenu();
	}

	private static void popMenu(){
		handleCommand(sessionStarted && menuTop >=0 ? menuStack[menuTop] : 0, 1, 0);
		menuTop--;
		menuCursor = menuCursors[menuTop];
		refreshMenu();
	}

	private static int findItemIndex(int menuIndex, int menuItem){
		short item = codeTable[2707+menuIndex];
		for(int i = 0; i < codeTable[2577+item + 2];i++){
			if(codeTable[2577+item + 3+i] == menuItem){
				return i;
			}
		}
		return -1;
	}

	// Always works on the entries of the first menu.
	private static void setItemValue(int targetIndex, int newValue, int oldItem) {
		int itemPos = findItemIndex(0, oldItem);
		codeTable[2577 + codeTable[2707] + 3 + itemPos] = (short)newValue;
	}

	private static boolean handleSoftKey(int lastKey, int currentScreen){
		if(currentScreen != 5) return false;
		int menuId = sessionStarted && menuTop >=0 ? menuStack[menuTop] : 0;
		if (matchesKey(lastKey, 131088)) {
			if (textScroll < 1024 * lineTops[topLineCount - 1]) {
				scrollByKey(2);
			}
		}
		else if(matchesKey(lastKey, 131086)){
			if (textScroll > 0) {
				scrollByKey(4);
			}
		} else if(matchesKey(lastKey, 43)){
			popMenu();
		} else if(matchesKey(lastKey, KEY_LSOFT)) {
			if(menuId == 5) openGameUrl(); else
			exitApp();
		}

		return true;
	}

	private static void openGameUrl(){
		if(openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) exitApp();
	}

	private static boolean isNoKey(int keyCode){
		switch(keyCode){
		default:
			return false;
		case -1:
			return true;
		}
	}

	private static int getOkLabelId(){
		if(!startupDone) return -1;
		if(onTitleScreen) return 171;
		if(confirmOpen) return 1;
		return 4;
	}

	private static int getBackLabelId(){
		if(!startupDone) return -1;
		if(confirmOpen) return 2;
		if(menuTop>0) return 5;
		if(levelLoaded) return 8;
		return 7;
	}

	private static int[] growArray(int[] source) {
		int[] grown;
		if(source != null) {
			grown = new int[source.length << 1];
			for(int i = 0; i < source.length; i++)
				grown[i] = source[i];
		} else {
			grown = new int[8];
		}
		return grown;
	}

	private static int roundToStep(int a, int b) {
		int r;
		if (a < 0)
			r = a - ((a+1)/b - 1)*b;
		else
			r = a % b;
		if (2*r < b)
			return a - r;
		else
			return a - r + b;
	}

	private static int findNodeIndex(int id) {
		for (int i=id % 250;  i>=0;  --i)
			if (!sprites[i].free && sprites[i].id == id)
				return i;
		for (int i=id % 250 + 1;  i<250;  ++i)
			if (!sprites[i].free && sprites[i].id == id)
				return i;
		return -1;
	}

	private static void setFocus(int id) {
		if (hasNode(focusedNode) && focusedNode != -1) {
			int previous = focusedNode;
			setType(previous, 0);
			for (	int ancestor = sprites[findNodeIndex(previous)].parent;
					ancestor != -1;
					ancestor = sprites[findNodeIndex(ancestor)].parent)
			{
				if (getNodeType(ancestor) == 1)
					setType(ancestor, 0);
			}
		}
		if (id != -1 && (sprites[findNodeIndex(id)].state & 128) != 0 && !isTileType(id)) {
			setType(id, 1);
			for (	int ancestor = sprites[findNodeIndex(id)].parent;
					ancestor != -1;
					ancestor = sprites[findNodeIndex(ancestor)].parent)
			{
				if (getNodeType(ancestor) == 0)
					setType(ancestor, 1);
			}
		}
		focusedNode = id;
		if (id != -1)
			keepInBounds(focusedNode);
	}

	private static void moveFocusTowards(int vx, int vy) {
	    if (focusedNode == -1)
	        return;

	    // Normalise (vx, vy) to a length of 256 with an integer square root.
	    int n = vx*vx + vy*vy;
	    int shift = 0;
	    while (n >= (1<<15)) { n >>= 2;  shift += 1; }

	    int bit = 1<<15;
	    int f = 0;
	    while (bit > 0) {
	        int t = f | bit;
	        if (t*t <= n)
	            f |= bit;
	        bit >>= 1;
	    }
	    int mul = f << shift;

	    vx = (vx << 8) / mul;
	    vy = (vy << 8) / mul;

	    Sprite focusSprite = sprites[findNodeIndex(focusedNode)];

	    	eventArgs[0] = vx;
	    	eventArgs[1] = vy;
	    	fireNodeEvent(focusSprite.id, 2097152);

			int picked;
			if (focusedNode == -1)
				picked = -1;
			else
				picked = pickChild(focusedNode, 2, new int[]{vx, vy});
		    if(picked != Integer.MIN_VALUE) {
		    	if(picked != focusedNode)
		    		setFocus(picked);
		    	return;
		    }

	    int focusId = focusedNode;
	    int requiredFlags = 128;

	    Sprite focused = sprites[findNodeIndex(focusId)];
	    int fromX = focused.width >> 1;
	    int fromY = focused.height >> 1;

	    int newId=focusId, found=-1;


	    if (focusSearchMode == 0) {
	        for (	;
	                found == -1  &&  newId != -1;
	                newId = sprites[findNodeIndex(newId)].parent)
	        {
	            found = findNeighbor(newId, fromX, fromY, vx, vy, requiredFlags, focusSearchMode);
	            fromX += sprites[findNodeIndex(newId)].x;
	            fromY += sprites[findNodeIndex(newId)].y;
	        }
	    }
	    else {
	        found = findNeighbor(focusId, fromX, fromY, vx, vy, requiredFlags, focusSearchMode);
	    }

	    if (found == -1) {
	        Sprite root = sprites[findNodeIndex(0)];
	        int dx = -vx;
	        int dy = -vy;
	        int x = fromX;
	        int y = fromY;

	        if (focusSearchMode == 0) {
	            if (dx < 0)  x = root.x;
	            if (dx > 0)  x = root.x + root.width;
	            if (dy < 0)  y = root.y;
	            if (dy > 0)  y = root.y + root.height;
	            if (vy != 0)  x = (vx*(y-fromY) + fromX*vy) / vy;
	            if (vx != 0)  y = (vy*(x-fromX) + fromY*vx) / vx;
	        }
	        else {
		        if(vy < 0) y = 25600000;
		        if(vy > 0) y = -25600000;
		        if(vx < 0) x = 25600000;
		        if(vx > 0) x = -25600000;
	        }

	        found = findNeighbor(0, x, y, vx, vy, requiredFlags, focusSearchMode);
	    }

	    if (found != -1)
	        setFocus(found);
	}

	private static void keepInBounds(int id) {
		Sprite sprite;
		Sprite parent;
		while (true) {
			sprite = sprites[findNodeIndex(id)];
			if (sprite.parent == -1)
				break;
			parent = sprites[findNodeIndex(sprite.parent)];
			if (parent.attrs == null)
				return;
			int adjX = adjustX(sprite.id, parent.attrs[0]>>8);
			int adjY = adjustY(sprite.id, parent.attrs[1]>>8);
			if (sprite.x + adjX < 0)
				setTarget(sprite.parent, -sprite.x, Integer.MIN_VALUE);
			else if (sprite.x + sprite.width + adjX > parent.width)
				setTarget(sprite.parent, parent.width - sprite.width - sprite.x, Integer.MIN_VALUE);
			if (sprite.y + adjY < 0)
				setTarget(sprite.parent, Integer.MIN_VALUE, -sprite.y);
			else if (sprite.y + sprite.height + adjY > parent.height)
				setTarget(sprite.parent, Integer.MIN_VALUE, parent.height - sprite.height - sprite.y);
			// Proceed to the next level up:
			id = sprite.parent;
		}
	}

    // Mode 0 searches the node tree, mode 1 scans all nodes by their position.
    private static int findNeighbor(int id, int x2, int y2, int vx, int vy, int allowedFlags, int mode) {

        hitNode = -1;

		switch (mode) {
		case 0: scanNeighbors(id, x2, y2, vx, vy, allowedFlags, Integer.MIN_VALUE); break;

		case 1: {
			int score = Integer.MAX_VALUE;
			int id2 = -1;

	        x2 += absoluteX(id,0);
			y2 += absoluteY(id,0);

			boolean horizontal = (Math.abs(vx) > Math.abs(vy));
			int n = 0;
			int k = sprites[0].id;
			while (n < 250) {
				if (!sprites[n].free && k != id && (sprites[findNodeIndex(k)].state & allowedFlags) == allowedFlags) {
					if (horizontal) {
				        int x = absoluteX(k,0) + (getNodeWidth(k)>>1);
						if ((vx <= 0 || x > x2) && (vx >= 0 || x < x2) && Math.abs(x2-x) < score) {
							score = Math.abs(x2-x);
							id2 = k;
						}
					} else {
				        int y = absoluteY(k,0) + (getNodeHeight(k)>>1);
						if ((vy <= 0 || y > y2) && (vy >= 0 || y < y2) && Math.abs(y2-y) < score) {
							score = Math.abs(y2-y);
							id2 = k;
						}
					}
				}
				n++;
				k = sprites[n % 250].id;
			}
			hitNode = id2;
			break;
		}}

		return hitNode;
    }

	private static int scanNeighbors(
				int id, int x2,int y2,
				int vx, int vy,
				int allowedFlags,
				int bestScore)
	{
		Sprite parent = sprites[findNodeIndex(id)];
		for (int i=0;  i<parent.childCount;  ++i) {
			Sprite child = sprites[findNodeIndex(parent.children[i])];
			if (child.id == focusedNode || isTileType(child.id))
				continue;

			int x = child.x;  int y = child.y;
			int w = child.width;  int h = child.height;
			int x1 = x+w;
			int xc = x + (w>>1);  int yc = y + (h>>1);

			if ((child.state & allowedFlags) != allowedFlags) {
				computeChildBounds(child.id);
				int ox = 0;
				int oy = 0;
		     	if(Math.abs(vy) > Math.abs(vx))
		     	{
		        	if(vy > 0) oy += childMinY; else
		        		oy += childMaxY;
		     	} else {
		        	if(vx > 0) ox += childMinX; else
		        		ox += childMaxX;
		     	}
				bestScore = scanNeighbors(
					child.id, x2-x+ox,y2-y+oy, vx,vy,
					allowedFlags, bestScore);
			}
			else {
				int dx = x2 - xc;  int dy = y2 - yc;
				if ((dx == 0) && (dy == 0))
					continue;
				int ex = x1 - xc;  int ey = y - yc;
				boolean p1 = ex*dy < ey*dx;
				boolean p2 = ex*dy < (-ey)*dx;
				boolean desired = (	p1 && p2
										? (vy > 0)
									: !p1 && !p2
										? (vy < 0)
									: p1 && !p2
										? (vx > 0)
									: !p1 && p2
										? (vx < 0)
									: false);
				if (desired) {
					dx = -dx;  dy = -dy;
					int mag = dx*dx + dy*dy;
					if (mag != 0) {
						int score = ((dx*vx + dy*vy) << 8) / mag;
						if (score >= 0  &&  score > bestScore) {
							bestScore = score;
							hitNode = child.id;
						}
					}
				}
			}
		}
		return bestScore;
	}

	private static void addEdge(int node, int key, int flags){
		navEdges[edgeCount].boundKey = key;
		navEdges[edgeCount].boundNode = node;
		navEdges[edgeCount].enabled = 1;
		navEdges[edgeCount].phase = gameClock;
		++edgeCount;
	}

	private static void focusInDirection(int parentId, int y, int vx, int vy, int allowedFlags, int mode) {
		int groupId = sprites[findNodeIndex(parentId)].group;
		findNeighbor(parentId, groupId, y, vx, vy, allowedFlags, mode);
	}

    private static int evalProperty(int nodeId, int property) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        switch (node.kind) {
        case 1:
            // the property argument is not consulted: only the clamped position is evaluated
            int mode = 0;
            switch (mode) {
            case 0:
                boolean vertical = getSlot(nodeId, 4) != 0;
                return vertical ? interpolateY(nodeId) < 0 ? 0 : interpolateY(nodeId) > sprites[findNodeIndex(nodeId)].height ? sprites[findNodeIndex(nodeId)].height : interpolateY(nodeId) : interpolateX(nodeId) < 0 ? 0 : interpolateX(nodeId) > sprites[findNodeIndex(nodeId)].width ? sprites[findNodeIndex(nodeId)].width : interpolateX(nodeId) ;
            case 1:
                return getSlot(nodeId, 3);
            default:
                return 0;
            }
        case 2:
            return 0;
        case 3:
            return 0;
        default:
            return 0;
        }
    }

    private static int clampedPosition(int nodeId) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        int minStatic = getSlot(nodeId, 1), maxStatic = getSlot(nodeId, 2), range = node.attrs[24], 
             val =  ((interpolateX(nodeId)<<8)  +(range >>1)) / range  ;
        return val + minStatic < minStatic ? minStatic : val + minStatic > maxStatic ? maxStatic : val + minStatic;
    }

    private static void updateSliderValue(int nodeId) {        
        int oldVal = getSlot(nodeId, 3), val =  clampedPosition(nodeId);
        
        if (oldVal != val) {
            setSlot(nodeId, 3, val);
            eventArgs[0] = oldVal;
            fireNodeEvent( nodeId,  0x400000);
        }
    }

    private static void adjustOffset(int nodeId, int val) {
        int offset = val - getSlot(nodeId, 1);
        boolean vertical = getSlot(nodeId, 4) != 0;
        Sprite node = sprites[findNodeIndex(nodeId)];
        int range = node.attrs[24];
        if (vertical) {
            setPosition( nodeId, interpolateX(nodeId),  (offset * range) >> 8);
        } else {
            setPosition( nodeId,  (offset * range) >> 8, interpolateY(nodeId));
        }
    }

    private static boolean isChecked(int nodeId) {
        if (getSlot(nodeId, 1) != 0)
            return true;
        else
            return false;
    }

    private static void setChecked(int nodeId, boolean visible) {
        int newValue = visible ? 1 : 0, optionIndex;
        if (newValue != getSlot(nodeId, 1)) {
            setSlot(nodeId, 1, newValue);
            fireNodeEvent( nodeId,  0x400000);
            if ((optionIndex = getSlot(nodeId, 0)) >= 0) {
                flags[optionIndex] = (byte) newValue;
                onOptionChanged(optionIndex);
                saveOptions();
            }
        }
    }

    private static void setFlags(int nodeId, int updateVal, boolean set) {
        if (set)
            addFlags(nodeId, updateVal);
        else
            sprites[findNodeIndex(nodeId)].state &= ~updateVal;
    }

    private static void addFlags(int nodeId, int updateVal) {
        sprites[findNodeIndex(nodeId)].state |= updateVal;
    }

    private static void addMask(int nodeId, int mask) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        if ((mask & 0x7380) != 0) {
            initValues(node);
        }
        node.renderFlags |= mask;
    }

    private static void removeNode(int nodeId, boolean parentRemoved) {
        fireNodeEvent( nodeId,  0x20000);
        Sprite node = sprites[findNodeIndex(nodeId)];
        for (int num = 0; num < node.childCount; num++) {
            removeNode(node.children[num], true);
        }
        if (focusedNode == nodeId) {
            int newNode = focusedNode;
            if (newNode != 0) {
                do {
                    newNode = sprites[findNodeIndex(newNode)].parent;
                } while (newNode != 0 && (sprites[findNodeIndex(newNode)].state & 0x80) == 0);
            }
            setFocus(newNode);
        }
        Sprite parent = sprites[findNodeIndex(node.parent)];
        if (node.parent != -1 && !parentRemoved) { 
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == nodeId) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }
        freeIds[freeIdCount] = findNodeIndex(nodeId);
        freeIdCount++;
        releaseNode(node);
        nodeCount--;
    }

    private static int childAt(Sprite node, int index) {
        return findNodeIndex(node.children[index]);
    }

    private static void setPriority(int nodeId, int val) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        boolean back = val > node.priority;
        node.priority = val;
        if (back){
            sortByPriority( nodeId);
        }
    }

    private static void sortByPriority(int nodeId) {
        while (true) {
            Sprite node = sprites[findNodeIndex(nodeId)];
            if (node.parent == -1) {
                break;
            }
            Sprite parent = sprites[findNodeIndex(node.parent)];
            int index = -1, replaceIndex = -1;

            for (int num = 0; num < parent.childCount; num++) {
                if (parent.children[num] == node.id) {
                    index = num;
                    break;
                }
            }

            for (int num = index; num >= 0; num--) {
                if (num == 0 || sprites[findNodeIndex(parent.children[num - 1])].priority > node.priority) {
                    replaceIndex = num;
                    break;
                }
            }

            for (int num = index; num > replaceIndex; num--) {
                parent.children[num] = parent.children[num - 1];
            }

            parent.children[replaceIndex] = node.id;
            if (node.parent == -1)
                break;
            nodeId = node.parent;
        }
    }

    private static void initValues(Sprite node) {
        if (node.attrs == null) {
            node.attrs = new int[37];
            node.attrs[1] = node.attrs[0] = 0; node.attrs[3] = node.attrs[2] = 0; node.attrs[5] = node.attrs[4] = 0; node.attrs[7] = node.attrs[6] = 0; node.attrs[9] = node.attrs[11] = Integer.MIN_VALUE; node.attrs[8] = node.attrs[10] = Integer.MAX_VALUE; node.attrs[29] = node.attrs[28] = Integer.MIN_VALUE;  node.attrs[12] = node.attrs[13] = 0x400; node.attrs[32] = node.attrs[33] = 0; node.attrs[14] = node.attrs[15] = node.attrs[16] = node.attrs[17] = node.attrs[18] = 0x100; node.attrs[19] = node.attrs[20] = 0x400; node.attrs[21] = 0; node.attrs[22] = node.attrs[23] = 0x100; 
        }
    }

    private static Sprite createNode(int type, int parentId) {
        int nodeId = freeIds[freeIdCount - 1];
        freeIdCount--;
        Sprite node = sprites[nodeId];
        node.free = false;
        node.id = nextNodeId++;
        node.parent = parentId;
        node.values = null;
        node.valueCount  = 0;
        node.flagValues = null;
        node.flagCount  = 0;

            if (node.values == null
                    || node.valueCount >= node.values.length) {                       node.values = growArray(node.values);                        }                   node.values[node.valueCount++] = type;                                  
        node.kind = 0;
        node.name = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.spare = 0;
        node.label = null;
        node.state = 0x0033F; node.renderFlags = 0xBF0C7F; node.timer = -1; node.attrs = null;
        node.extra = 0; node.children = null; node.childCount  = 0; node.props = new int[24];
        nodeCount++;
        node.type = -1;
        setType(node.id, 0);

        if (parentId != -1) {
            Sprite parent = sprites[findNodeIndex(parentId)];
            node.parent = parent.id;
            if (parent.children == null
                    || parent.childCount >= parent.children.length) {                       parent.children = growArray(parent.children);                        }
            parent.children[parent.childCount++] = node.id;                  }
        fireNodeEvent(  node.id ,  1024);
        return node;
    }

    private static int findNearestChild(int nodeId, int targetX, int targetY, int flags) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        int offsetX = node.attrs[0] >> 8; int offsetY = node.attrs[1] >> 8;
        long bestDist = Integer.MAX_VALUE;
        int bestNode = -1;

        for (int i = 0; i < node.childCount; i++) {
            Sprite child = sprites[findNodeIndex(node.children[i])];
            int x = child.x + adjustX(  child.id ,  offsetX);
            int y = child.y + adjustY(  child.id ,  offsetY);
            if ((flags & 1) != 0)
                x += child.width >> 1; if ((flags & 8) != 0)
                x += child.width; if ((flags & 2) != 0)
                y += child.height >> 1; if ((flags & 0x20) != 0)
                y += child.height;
            long dx = x - targetX, dy = y - targetY;
            if ((dx * dx + dy * dy) < bestDist) {
                bestDist = dx * dx + dy * dy;
                bestNode = child.id;
            }
        }

        return bestNode;
    }

    private static void setType(int nodeId, int val) {
        if (nodeId == -1) {
            return;
        }
        Sprite node = sprites[findNodeIndex(nodeId)];
        if (node.type == 4) {
            return;
        } if (node.type != val) {
            int oldVal = node.type;              if (val == 4)
                fireNodeEvent(  nodeId ,  0x800);
            if (val == 5)
                fireNodeEvent(  nodeId ,  0x80000); else if (node.type == 5)
                fireNodeEvent(  nodeId ,  0x40000);
            if (val == 3) {
                initValues(node);

                if (node.attrs[21] != 0) { 
                    node.attrs[36] = getValueByMode(node.id);
                }
            } else {
                if (node.type == 3) {
                } else if (node.type == 2) {
                    if (val == 1) {                                             } else if (val == 0) {
                        fireNodeEvent(  nodeId ,  0x20);
                    }
                } else if (node.type == 0) {
                    if (val == 1) {
                        fireNodeEvent(  nodeId ,  4);
                    } else if (val == 2) {
                        fireNodeEvent(  nodeId ,  0x10);
                    }
                } else if (node.type == 1) {
                    if (val == 0) {
                        fireNodeEvent(  nodeId ,  8);
                    } else if (val == 2) {
                        fireNodeEvent(  nodeId ,  0x10);
                    }
                }
            }
            if (val == 2) {
                sortByPriority( node.id );
            }
            node.type = val;
            if (hasNode(  nodeId )) {
                eventArgs[0] = oldVal;                                        eventArgs[1] = node.type;
                fireNodeEvent(  nodeId ,  0x100000);
            }
        }
    }

    private static int getNodeType(int nodeId) {
        if (nodeId == -1) {
            return -1;
        }
        return sprites[findNodeIndex(nodeId)].type;
    }

    private static int getParent(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        Sprite node = sprites[findNodeIndex(nodeId)];
        return node.parent;
    }

    private static int getNodeY(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        return sprites[findNodeIndex(nodeId)].y;
    }

    private static int getNodeWidth(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        return sprites[findNodeIndex(nodeId)].width;
    }

    private static int getNodeHeight(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        return sprites[findNodeIndex(nodeId)].height;
    }

    private static int pickChild(int nodeId, int side, int[] flags) {
        if (nodeId == -1) {
            return -1;
        }
        int val = Integer.MIN_VALUE;
        Sprite node = sprites[findNodeIndex(nodeId)];
        switch (node.kind) {
        case 1:
            boolean vertical = getSlot(nodeId, 4) != 0;
            if (side == 2) {
                int a = flags[0], b = flags[1];
                if (vertical) {
                    val = Math.abs(a) < Math.abs(b) ? nodeId : Integer.MIN_VALUE;
                } else {
                    val = Math.abs(a) > Math.abs(b) ? nodeId : Integer.MIN_VALUE;
                }
            }
            break;
        case 2:
            val = Integer.MIN_VALUE;
            break;
        case 3:
            val = Integer.MIN_VALUE;
            break;
        }
        if (val == Integer.MIN_VALUE) {
            if (side == 2) {
                int a = flags[0], b = flags[1];
                if (absValue(a) > absValue(b)) {
                    val = nodeId;
                } else {
                    val = Integer.MIN_VALUE;
                }
            }
        }
        return val;
    }

    private static int adjustX(int nodeId, int x) {
        int a;
        a = pickChild( nodeId,  0, null);
        return a != Integer.MIN_VALUE ? a : x;     }

    private static int adjustY(int nodeId, int y) {
        int a;
        a = pickChild( nodeId,  1, null);
        return a != Integer.MIN_VALUE ? a : y;     }

    private static int interpolateX(int nodeId) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        if (node.attrs == null) {
            return 0;
        }
        long r = ((long) blendWeight << 8) / 16; return (int) ((node.attrs[0] * r + node.attrs[2] * (256 - r)) >> 16);
    }

    private static int interpolateY(int nodeId) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        if (node.attrs == null) {
            return 0;
        }
        long r = ((long) blendWeight << 8) / 16; return (int) ((node.attrs[1] * r + node.attrs[3] * (256 - r)) >> 16);
    }

    private static int absoluteX(int nodeId, int val) {
        Sprite node;
        while (nodeId != -1) {
            node = sprites[findNodeIndex(nodeId)];
            int a = 0;
            if (node.parent != -1) {
                a = adjustX(  node.id ,  interpolateX(  node.parent ));
            }
            nodeId = node.parent;
            val += node.x + a;
        }
        return val;
    }

    private static int absoluteY(int nodeId, int val) {
        Sprite node;
        while (nodeId != -1) {
            node = sprites[findNodeIndex(nodeId)];
            int a = 0;
            if (node.parent != -1) {
                a = adjustY(  node.id ,  interpolateY(  node.parent ));
            }
            nodeId = node.parent;
            val += node.y + a;
        }
        return val;
    }

    private static void releaseNode(Sprite node) {
        if (node.children != null) {                                                         node.children = null;                         }
        if (node.values != null) {                                                         node.values = null; node.valueCount  = 0;                                                                                  }
        if (node.flagValues != null) {                                                         node.flagValues = null; node.flagCount  = 0;                                                                                 }
        if (node.props != null) {
            node.props = null;
        }
        if (node.attrs != null) {
            node.attrs = null;
        }
        if (node.name != null) {
            node.name = null;
        }
        node.free = true;
    }

    private static void setSelected(int index) {
        selectedNode = index;
        if (state == 1 && selectedNode != -1 && (focusedNode == -1
                || (sprites[findNodeIndex(focusedNode)]).state  << 25  >> 31 == 0)) {
            setFocus(selectedNode);
        }
    }

    private static void reset() {
        for (int num = 0; num < 250; num++) {
            releaseNode(sprites[num]);
        }
        freeIdCount = 0;
        for (int num = 249; num >= 0; num--) {
            freeIds[freeIdCount] = num;
            freeIdCount++;
        }
        animPhase = nodeCount = blendWeight = 0;
        Sprite root = createNode(0, -1);
        root.id = 0; root.y = root.x = 0; root.width = 176; root.height = 208; setFlags(0, 0x00400, true); setName(0, "ROOT"); state = 1;
        setSelected(-1);
    state = 0;
        focusedNode = -1;
        setFocus(0);
        switchState(1);
        edgeCount = 0;
        selectedNode = -1;
        focusSearchMode = 0;
    }

    private static void setName(int nodeId, String name) {
        sprites[findNodeIndex(nodeId)].name = "" + name;
    }

    private static String getName(int nodeId) {
        return sprites[findNodeIndex(nodeId)].name;
    }

    private static void setSlot(int nodeId, int num, int val) {
        if (sprites[findNodeIndex(nodeId)].flagCount <= num) {
            for (int j = 0; j <= num; j++) {
                if (sprites[findNodeIndex(nodeId)].flagValues == null
                        || sprites[findNodeIndex(nodeId)].flagCount >= sprites[findNodeIndex(nodeId)].flagValues.length) {                            sprites[findNodeIndex(nodeId)].flagValues = growArray(sprites[findNodeIndex(nodeId)].flagValues);                             } sprites[findNodeIndex(nodeId)].flagValues[sprites[findNodeIndex(nodeId)].flagCount++] = 0;                   }
        }
        sprites[findNodeIndex(nodeId)].flagValues[num] = val;
    }

    private static int getSlot(int nodeId, int field) {
        return sprites[findNodeIndex(nodeId)].flagValues[field];
    }

    private static void setSecondary(int nodeId, int num, int val) {
        if (sprites[findNodeIndex(nodeId)].flagCount <= 1) {
            for (int j = 0; j <= 1; j++) {
                if (sprites[findNodeIndex(nodeId)].values == null
                        || sprites[findNodeIndex(nodeId)].valueCount >= sprites[findNodeIndex(nodeId)].values.length) {                            sprites[findNodeIndex(nodeId)].values = growArray(sprites[findNodeIndex(nodeId)].values);                             } sprites[findNodeIndex(nodeId)].values[sprites[findNodeIndex(nodeId)].valueCount++] = 0;                   }
        }
        sprites[findNodeIndex(nodeId)].values[1] = val;
    }

    private static int getSecondary(int nodeId, int num) {
        if (sprites[findNodeIndex(nodeId)].values == null || sprites[
                                                                      findNodeIndex(nodeId)].valueCount <= num) {
            return 0;
        }

        return sprites[findNodeIndex(nodeId)].values[num];
    }

    private static void paintNode(Sprite node) {
        if ((node.state << 31 >> 31) != 0) {
            int prevClipX = clipX;
            int prevClipY = clipY;
            int prevClipWidth = clipWidth;
            int prevClipHeight = clipHeight;
            int sumX = absoluteX(  node.id ,  0);
            int sumY = absoluteY(  node.id ,  0);

            if ((node.state  << 25  >> 31) != 0) {
                if (node.kind != 0) {
                    drawMenuItem(node.id, node.values, 0, sumX, sumY, node.width, node.height);
                } else {
                    drawMenuItem(node.id, node.values, 0, sumX, sumY, node.width, node.height);
                }
            }

            int nodeWidth = node.width + 1; int nodeHeight = node.height + 1;             int paintAreaX;
            int paintAreaX2; int paintAreaY; int paintAreaY2;
            paintAreaX = sumX;
            paintAreaY = sumY;
            paintAreaX2 = paintAreaX + nodeWidth; paintAreaY2 = paintAreaY + nodeHeight; int clipX2 = clipX + clipWidth; int clipY2 = clipY + clipHeight; int newX = paintAreaX, newY = paintAreaY, newX2 = paintAreaX2, newY2 = paintAreaY2;

            if (paintAreaX < clipX) {
                newX = clipX;
            }
            if (paintAreaX2 > clipX2) {
                newX2 = clipX2;
            }
            if (paintAreaY < clipY) {
                newY = clipY;
            }
            if (paintAreaY2 > clipY2) {
                newY2 = clipY2;
            }

            setClipRect(newX, newY, newX2 - newX, newY2 - newY); for (int num = node.childCount - 1; num >= 0; num--) {
                paintNode(sprites[childAt(node, num)]);
            }

            setClipRect(prevClipX, prevClipY, prevClipWidth, prevClipHeight); if ((node.state  << 25 >> 31) != 0) {
                if (node.kind != 0) {
                    drawMenuItem(node.id, node.values, 1, sumX, sumY, node.width, node.height);
                } else {
                    drawMenuItem(node.id, node.values, 1, sumX, sumY, node.width, node.height);
                }
            }
        }
    }

    private static void handleTimeouts() {
        int i = 0, nodeId = sprites[0].id;
        while (i < 250) {
            if (!sprites[i].free) {
                Sprite node = sprites[findNodeIndex(nodeId)];
                if (node.timer != -1) {
                    if ((gameClock - node.timer >= 0 || node.timer == -2)) {
                        removeNode(node.id, false);
                        break;
                    }
                }
            }
            nodeId = sprites[++i % 250].id;
        }
    }

    /**
     * 更新当前节点及子节点，设定停靠属性
     * @param node 目标节点
     */
    private static void updateNodeTree(Sprite node)
    {
        int id = 0;
        for (int childId = sprites[findNodeIndex(node.id)].childCount > 0 ? sprites[findNodeIndex(node.id)].children[0] : -1; id < sprites[findNodeIndex(node.id)].childCount; childId = sprites[findNodeIndex(node.id)].children[id % sprites[findNodeIndex(node.id)].childCount])
        {
            Sprite child = sprites[findNodeIndex(childId)];
            updateNodeTree(child);
            id++;
        }

        if (node.attrs != null)
        {
            int n = 1;
            int x1 = getVelocityX(node.id);
            int xvel = x1 < 0 ? -x1 : x1;
            int y1 = getVelocityY(node.id);
            int yvel = y1 < 0 ? -y1 : y1;

            if (xvel < 128 && getNodeType(node.id) != 3)
            {
                n = 0;
            }
            if (((yvel < 128 ? 0 : 1)) != 0)
            {
                n = 1;
            }

            // 是否仍在运动
            int moving = (n == 0 && yvel < 128) ? 0 : 1;

            boolean wasMoving = (node.statusFlags & 1) != 0;

            if (moving == 0 && wasMoving)
            {
                fireNodeEvent(node.id, 8388608);
            }

            node.statusFlags &= -2;
            if (moving != 0)
            {
                node.statusFlags |= 1;
            }
        }
    }

    /**
     * 执行节点访问，按照父子关系递归执行节点函数
     * @param node 目标节点
     */
    private static void visitNode(Sprite node)
    {
        Sprite s;

        handleTimeouts();

        if (node.free)
        {
            return;
        }
        int nodeId = node.id;
        s = sprites[findNodeIndex(nodeId)];

        int optionIndex;

        switch (s.kind)
        {
            case 1:
                updateSliderValue(nodeId);
                break;
            case 3:
                if ((optionIndex = getSlot(nodeId, 0)) != -1)
                {
                    setChecked(nodeId, flags[optionIndex] != 0);
                }
                break;
            default:
                break;
        }

        // 递归遍历子节点
        for (int id2 = 0; id2 < node.childCount; id2++)
        {
            Sprite son = sprites[childAt(node, id2)];
            visitNode(son);
        }

        handleTimeouts();
    }

    /**
     * 计算子节点的边界框
     *
     * @param node 目标节点的ID
     */
    private static void computeChildBounds(int node)
    {
        // 子节点中的最小和最大X、Y坐标
        childMinX = Integer.MAX_VALUE;
        childMinY = Integer.MAX_VALUE;
        childMaxX = Integer.MIN_VALUE;
        childMaxY = Integer.MIN_VALUE;

        // 当前节点对象
        Sprite s2;
        s2 = sprites[findNodeIndex(node)];
        // 遍历子节点
        for (int i = 0; i < s2.childCount; i++)
        {
            // 获取子节点对象
            Sprite s = sprites[findNodeIndex(s2.children[i])];

            // 更新最小和最大坐标
            if (childMinX > s.x)
            {
                childMinX = s.x;
            }
            if (childMinY > s.y)
            {
                childMinY = s.y;
            }
            if (childMaxX < (s.x + s.width))
            {
                childMaxX = s.x + s.width;
            }
            if (childMaxY < (s.y + s.height))
            {
                childMaxY = s.y + s.height;
            }
        }
    }

    /**
     * 绘制整个节点树
     */
    private static void paintNodeTree()
    {
        paintNode(sprites[0]);
    }

    /**
     * 在父节点下面添加node
     */
    private static int createNode(int nodeType, int parentId, int x, int y, int width, int height, boolean isPhysics)
    {
        // 创建新的节点对象
        Sprite s = createNode(nodeType, parentId);
        s.x = x;
        s.y = y;
        s.width = width;
        s.height = height;
        s.state |= 0x40;

        // 返回新节点的ID
        return s.id;
    }

    /**
     * 创建一个带名字的节点node
     */
    private static int createLabeledNode(int nodeType, int parentId, String name, int x, int y, int width, int height)
    {
        // 创建节点并设置其名称
        int id = createNode(nodeType, parentId, x, y, width, height, true);
        setName(id, name);
        addFlags(id, 128);

        // 返回新节点的ID
        return id;
    }

    /**
     * 获取节点的类型是否为5或4
     *
     * @param node 目标节点的ID
     * @return 如果类型为5或4，则为真，否则为假
     */
    private static boolean isTileType(int node)
    {
        int typeIndex = getNodeType(node);
        if (typeIndex != 5 && 4 != typeIndex)
        {
            return false;
        }
        return true;
    }

    /**
     * 设置节点的坐标限制
     *
     * @param target 目标节点的ID
     * @param minX, maxX x的范围
     * @param minY, maxY y的范围
     */
    private static void setLimits(int target, int minX, int minY, int maxX, int maxY)
    {
        // 节点对象
        Sprite s;
        initValues(s = sprites[findNodeIndex(target)]);
        s.attrs[8] = maxX;
        s.attrs[10] = maxY;
        s.attrs[9] = minX;
        s.attrs[11] = minY;
    }

    /**
     * 判断节点是否存在
     *
     * @param node 目标节点的ID
     * @return 如果节点存在，则为真，否则为假
     */
    private static boolean hasNode(int node)
    {
        if (findNodeIndex(node) != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * 设置属性
     *
     * @param target 目标节点的ID
     * @param index 属性索引，带0x8000标记时属性值按定点数左移8位
     * @param value 属性值
     */
    private static void setProperty(int target, int index, int value)
    {
        if ((index & 0x8000) != 0)
        {
            index &= -32769;
            value <<= 8;
        }
        initValues(sprites[findNodeIndex(target)]);
        sprites[findNodeIndex(target)].attrs[index] = value;
    }

    /**
     * 获取y轴范围的超出量
     *
     * @param node 目标节点
     * @param value 当前位置
     * @return 超出量
     */
    private static int overflowY(Sprite node, int value)
    {
        int y = 0;
        if (node.attrs != null)
        {
            // y_min
            int x1 = node.attrs[11];
            // y_max
            int x2 = node.attrs[10];
            // 如果value小于y_min左移8位且y_min不等于Integer.MIN_VALUE，则计算y
            if (value < (x1 << 8) && x1 != Integer.MIN_VALUE)
            {
                y = (x1 << 8) - value;
            }
            // 如果value大于y_max左移8位且y_max不等于Integer.MAX_VALUE，则计算y
            if (value > (x2 << 8) && x2 != Integer.MAX_VALUE)
            {
                y = (x2 << 8) - value;
            }
        }
        return y;
    }

    private static int overflowX(Sprite node, int value)
    {
        int y = 0;
        if (node.attrs != null)
        {
            int x_min = node.attrs[9];
            int x_max = node.attrs[8];
            if (value < (x_min << 8) && x_min != Integer.MIN_VALUE)
            {
                y = (x_min << 8) - value;
            }
            if (value > (x_max << 8) && x_max != Integer.MAX_VALUE)
            {
                y = (x_max << 8) - value;
            }
        }
        return y;
    }

    /**
     * 设置节点的位置(坐标)
     *
     * @param target
     * @param xx
     * @param yy
     */
    private static void setPosition(int target, int xx, int yy)
    {
        Sprite s = sprites[findNodeIndex(target)];

        if (xx != Integer.MIN_VALUE)
        {
            if (xx < s.attrs[9])
            {
                xx = s.attrs[9];
            }
            if (xx > s.attrs[8])
            {
                xx = s.attrs[8];
            }
            s.attrs[2] = xx << 8;
            s.attrs[0] = s.attrs[2];
            s.attrs[28] = Integer.MIN_VALUE;
        }

        if (yy != Integer.MIN_VALUE)
        {
            if (yy < s.attrs[11])
            {
                yy = s.attrs[11];
            }
            if (yy > s.attrs[10])
            {
                yy = s.attrs[10];
            }
            s.attrs[3] = yy << 8;
            s.attrs[1] = s.attrs[3];
            s.attrs[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * 设置节点的移动目标位置
     */
    private static void setTarget(int target, int xx, int yy)
    {
        Sprite s = sprites[findNodeIndex(target)];

        if (xx != Integer.MIN_VALUE)
        {
            if (xx < s.attrs[9])
            {
                xx = s.attrs[9];
            }
            if (xx > s.attrs[8])
            {
                xx = s.attrs[8];
            }
            s.attrs[28] = xx << 8;
        }

        if (yy != Integer.MIN_VALUE)
        {
            if (yy < s.attrs[11])
            {
                yy = s.attrs[11];
            }
            if (yy > s.attrs[10])
            {
                yy = s.attrs[10];
            }
            s.attrs[29] = yy << 8;
        }
    }

    /**
     * 获取值
     *
     * @param target 目标节点的ID
     * @return 值
     */
    private static int getValueByMode(int target)
    {
        Sprite s;
        int value = (s = sprites[findNodeIndex(target)]).attrs[27];
        switch (s.attrs[21])
        {
            case 3:
            case 2:
                return value / (s.attrs[24] >> 8);
            case 1:
                return value;
            default:
                return 0;
        }
    }

    /**
     * 物理引擎
     *
     * @param target 目标节点
     */
    private static void updatePhysics(Sprite target)
    {
        if (target.attrs != null)
        {
            int posX = target.attrs[0];
            int posY = target.attrs[1];
            int homeX = target.attrs[6];
            int homeY = target.attrs[7];
            int restX = target.attrs[4];
            int restY = target.attrs[5];
            int minX = target.attrs[9];
            int maxX = target.attrs[8];
            int minY = target.attrs[11];
            int maxY = target.attrs[10];
            int lastX = target.attrs[2];
            int lastY = target.attrs[3];
            int targetX = target.attrs[28];
            int targetY = target.attrs[29];
            int springX = target.attrs[12];
            int springY = target.attrs[13];
            int boundX = target.attrs[14];
            int boundY = target.attrs[15];
            int frictionX = target.attrs[16];
            int frictionY = target.attrs[17];
            int frictionScale = target.attrs[18];
            int pullX = target.attrs[22];
            int pullY = target.attrs[23];
            int snapValue = target.attrs[27];
            int centerX = target.attrs[30] << 8;
            int centerY = target.attrs[31] << 8;

            boolean clampY = (target.state & 0x200) != 0;
            boolean clampX = (target.state & 0x100) != 0;
            int oldX = posX;
            int oldY = posY;
            int offsetX = homeX - restX;
            int offsetY = homeY - restY;
            int overX = overflowX(target, posX);
            int overY = overflowY(target, posY);
            if (clampY == false)
            {
                overY = 0;
            }
            if (clampX == false)
            {
                overX = 0;
            }
            // 当前速度
            int velX = posX - lastX;
            int velY = posY - lastY;
            long boundForceY = boundY * overY;
            long springForceY = springY * offsetY;
            long boundForceX = boundX * overX;
            long springForceX = springX * offsetX;

            int snapMode = target.attrs[21];
            int snapDeltaX = 0;
            int snapDeltaY = 0;

            // 吸附模式
            if (snapMode != 0)
            {
                int snapPointY = target.attrs[26];
                int snapPointX = target.attrs[25];

                long slideX = velX - (long) (velX == 0 ? 0 : velX < 0 ? -1 : 1) * frictionX;
                long slideY = velY - (long) (velY == 0 ? 0 : velY < 0 ? -1 : 1) * frictionY;
                // 按摩擦力滑行后的停止距离
                long stopDistX = (velX == 0 ? 0 : velX < 0 ? -1 : 1) * (slideX * slideX / frictionX) >> 1;
                long stopDistY = (velY == 0 ? 0 : velY < 0 ? -1 : 1) * (slideY * slideY / frictionY) >> 1;

                int biasX = 0;
                int biasY = 0;
                if (posX - centerX > 0)
                {
                    biasX = -target.attrs[32] << 8;
                }
                if (posX - centerX < 0)
                {
                    biasX = target.attrs[32] << 8;
                }
                if (posY - centerY > 0)
                {
                    biasY = -target.attrs[33] << 8;
                }
                if (posY - centerY < 0)
                {
                    biasY = target.attrs[33] << 8;
                }

                if (snapMode == 1)
                {
                    int stopX = (snapPointX << 8) - (int) stopDistX;
                    int stopY = (snapPointY << 8) - (int) stopDistY;
                    int align = target.attrs[24];
                    int stopCell = findNearestChild(target.id, biasX + stopX >> 8, biasY + stopY >> 8, align);
                    int nowCell = findNearestChild(target.id, (biasX >> 8) + snapPointX, (biasY >> 8) + snapPointY, align);

                    if (stopCell != -1 && nowCell != -1 && stopCell == nowCell)
                    {
                        Sprite cell = sprites[findNodeIndex(stopCell)];
                        if (snapValue != nowCell)
                        {
                            setEventArg(0, stopCell);
                            target.attrs[27] = stopCell;
                            fireNodeEvent(target.id, 65536);
                            snapValue = nowCell;
                        }

                        if (target.mode == 0 || target.mode == 1)
                        {
                            int cellX = cell.x + (posX >> 8);
                            int cellY = cell.y + (posY >> 8);
                            if ((align & 1) != 0)
                            {
                                cellX += cell.width >> 1;
                            }
                            if ((align & 8) != 0)
                            {
                                cellX += cell.width;
                            }
                            if ((align & 2) != 0)
                            {
                                cellY += cell.height >> 1;
                            }
                            if ((align & 32) != 0)
                            {
                                cellY += cell.height;
                            }
                            snapDeltaX = snapPointX - cellX << 8;
                            snapDeltaY = snapPointY - cellY << 8;
                        }
                    }
                }

                if (snapMode == 2 || snapMode == 3)
                {
                    int step = target.attrs[24];
                    if (snapMode == 2)
                    {
                        int snapStop = roundToStep(biasX + posX + (int) stopDistX, step);
                        int snapNow = roundToStep(biasX + posX, step);
                        if (snapStop >> 8 < minX)
                        {
                            snapStop = minX << 8;
                        }
                        if (snapNow >> 8 < minX)
                        {
                            snapNow = minX << 8;
                        }
                        if (snapStop >> 8 > maxX)
                        {
                            snapStop = maxX << 8;
                        }
                        if (snapNow >> 8 > maxX)
                        {
                            snapNow = maxX << 8;
                        }
                        if (snapValue != snapStop >> 8)
                        {
                            setEventArg(0, snapStop / step);
                            fireNodeEvent(target.id, 65536);
                            snapValue = snapStop >> 8;
                        }
                        if (snapStop == snapNow && (target.mode == 0 || target.mode == 1))
                        {
                            snapDeltaX = snapStop - posX;
                        }
                    }
                    if (snapMode == 3)
                    {
                        int snapStop = roundToStep(biasY + posY + (int) stopDistY, step);
                        int snapNow = roundToStep(biasY + posY, step);
                        if (snapStop >> 8 < minY)
                        {
                            snapStop = minY << 8;
                        }
                        if (snapNow >> 8 < minY)
                        {
                            snapNow = minY << 8;
                        }
                        if (snapStop >> 8 > maxY)
                        {
                            snapStop = maxY << 8;
                        }
                        if (snapNow >> 8 > maxY)
                        {
                            snapNow = maxY << 8;
                        }
                        if (snapValue != snapStop >> 8)
                        {
                            setEventArg(0, snapStop / step);
                            fireNodeEvent(target.id, 65536);
                            snapValue = snapStop >> 8;
                        }
                        if (snapStop == snapNow && (target.mode == 0 || target.mode == 1))
                        {
                            snapDeltaY = snapStop - posY;
                        }
                    }
                }
            }

            // 到移动目标的距离，到达后清除目标
            int toTargetX = 0;
            int toTargetY = 0;
            if (targetX != Integer.MIN_VALUE && (toTargetX = targetX - posX) >> 8 == 0)
            {
                target.attrs[28] = Integer.MIN_VALUE;
            }
            if (targetY != Integer.MIN_VALUE && (toTargetY = targetY - posY) >> 8 == 0)
            {
                target.attrs[29] = Integer.MIN_VALUE;
            }
            if (toTargetX != 0)
            {
                snapDeltaX = 0;
            }
            if (toTargetY != 0)
            {
                snapDeltaY = 0;
            }

            long snapForceX = pullX * snapDeltaX;
            long snapForceY = pullY * snapDeltaY;
            long targetForceX = pullX * toTargetX;
            long targetForceY = pullY * toTargetY;

            int forceX = (int) (springForceX + boundForceX + snapForceX + targetForceX >> 8);
            int forceY = (int) (springForceY + boundForceY + snapForceY + targetForceY >> 8);

            int maxSpeedX = 35 * target.attrs[19];
            int maxSpeedY = 35 * target.attrs[20];

            int accelX = forceX < -maxSpeedX ? -maxSpeedX : forceX > maxSpeedX ? maxSpeedX : forceX;
            int accelY = forceY < -maxSpeedY ? -maxSpeedY : forceY > maxSpeedY ? maxSpeedY : forceY;

            int newVelX = velX + accelX;
            int newVelY = velY + accelY;

            // 摩擦力
            int dragX = frictionX;
            int dragY = frictionY;
            if (overX != 0 || offsetX != 0)
            {
                dragX = frictionX * frictionScale;
            }
            if (overY != 0 || offsetY != 0)
            {
                dragY = frictionY * frictionScale;
            }
            int brakeX = dragX * -(newVelX == 0 ? 0 : newVelX < 0 ? -1 : 1);
            int brakeY = dragY * -(newVelY == 0 ? 0 : newVelY < 0 ? -1 : 1);
            if ((brakeX < 0 ? -brakeX : brakeX) > (newVelX < 0 ? -newVelX : newVelX))
            {
                brakeX = -newVelX;
            }
            if ((brakeY < 0 ? -brakeY : brakeY) > (newVelY < 0 ? -newVelY : newVelY))
            {
                brakeY = -newVelY;
            }
            int nextVelX = newVelX + brakeX;
            int nextVelY = newVelY + brakeY;

            // 防止越过平衡位置
            int equilibriumY = (int) ((targetForceY + snapForceY + boundForceY + springForceY)
                    / ((overY != 0 ? boundY : 0) + springY + (snapDeltaY != 0 ? pullY : 0) + (toTargetY != 0 ? pullY : 0)));
            int magY;
            if (accelY != 0
                    && (nextVelY + (accelY >> 1) == 0 ? 0 : nextVelY + (accelY >> 1) < 0 ? -1 : 1) == (equilibriumY == 0 ? 0 : equilibriumY < 0 ? -1 : 1)
                    && (equilibriumY < 0 ? -equilibriumY : equilibriumY) < (nextVelY + (accelY >> 1) < 0 ? -(nextVelY + (accelY >> 1)) : nextVelY + (accelY >> 1))
                    && (magY = nextVelY + (accelY >> 1) < 0 ? -(nextVelY + (accelY >> 1)) : nextVelY + (accelY >> 1)) > 0)
            {
                accelY = (int) (((long) (int) ((long) (equilibriumY < 0 ? -equilibriumY : equilibriumY) * accelY >> 8) << 8) / magY) >> 1;
                nextVelY = (int) (((long) (int) ((long) (equilibriumY < 0 ? -equilibriumY : equilibriumY) * nextVelY >> 8) << 8) / magY) >> 1;
            }

            int equilibriumX = (int) ((targetForceX + snapForceX + boundForceX + springForceX)
                    / ((overX != 0 ? boundX : 0) + springX + (snapDeltaX != 0 ? pullX : 0) + (toTargetX != 0 ? pullX : 0)));
            int magX;
            if (accelX != 0
                    && (nextVelX + (accelX >> 1) == 0 ? 0 : nextVelX + (accelX >> 1) < 0 ? -1 : 1) == (equilibriumX == 0 ? 0 : equilibriumX < 0 ? -1 : 1)
                    && (equilibriumX < 0 ? -equilibriumX : equilibriumX) < (nextVelX + (accelX >> 1) < 0 ? -(nextVelX + (accelX >> 1)) : nextVelX + (accelX >> 1))
                    && (magX = nextVelX + (accelX >> 1) < 0 ? -(nextVelX + (accelX >> 1)) : nextVelX + (accelX >> 1)) > 0)
            {
                accelX = (int) (((long) (int) ((long) (equilibriumX < 0 ? -equilibriumX : equilibriumX) * accelX >> 8) << 8) / magX) >> 1;
                nextVelX = (int) (((long) (int) ((long) (equilibriumX < 0 ? -equilibriumX : equilibriumX) * nextVelX >> 8) << 8) / magX) >> 1;
            }

            int clampedVelX = nextVelX < -maxSpeedX ? -maxSpeedX : nextVelX > maxSpeedX ? maxSpeedX : nextVelX;
            int clampedVelY = nextVelY < -maxSpeedY ? -maxSpeedY : nextVelY > maxSpeedY ? maxSpeedY : nextVelY;

            int stepX = clampedVelX + (accelX >> 1);
            int stepY = clampedVelY + (accelY >> 1);

            target.attrs[34] = stepX;
            target.attrs[35] = stepY;

            int newPosX = posX + stepX;
            int newPosY = posY + stepY;

            target.attrs[2] = oldX;
            target.attrs[3] = oldY;

            target.attrs[6] = homeX;
            target.attrs[7] = homeY;

            target.attrs[0] = newPosX;
            target.attrs[1] = newPosY;
            target.attrs[27] = snapValue;
        }

        for (int i = 0; i < target.childCount; i++)
        {
            Sprite c = sprites[childAt(target, i)];
            updatePhysics(c);
        }
    }

    private static int getVelocityX(int nodeId)
    {
        return sprites[findNodeIndex(nodeId)].attrs[34];
    }

    private static int getVelocityY(int nodeId)
    {
        return sprites[findNodeIndex(nodeId)].attrs[35];
    }

    private static void switchState(int sceneID)
    {
        if (1 != state)
        {
            int preState = state;
            state = 1;

            if (selectedNode != -1)
            {
                setFocus(selectedNode);
            }
            else
            {
                setFocus(0);
            }
            if (preState == 1)
            {
                setFocus(-1);
            }
        }
    }

    /**
     * 设置下一个节点事件的参数（由 fireNodeEvent 读取）
     *
     * @param index 参数索引
     * @param value 参数值
     */
    private static void setEventArg(int index, int value)
    {
        eventArgs[index] = value;
    }

    // Control codes in the text: 0x13 font, 0x1b colour, 0x19 inline image, 0x1c floating image,
    // 0x14..0x16 alignment (left, right, centre). Codes carry a decimal argument ended by ':'.
    private static void layoutWrappedText(int layoutTag, int layoutFont, String text, int wrapWidth, int visibleHeight, boolean saveArgs, boolean centred) {
        topLine = 0;
        lineTopCount = 0;
        textScroll = 0;

        startScroll(0, 0);

        int lastYield = (int) System.currentTimeMillis();
        textReady = false;

        if (saveArgs) {
            savedLayoutTag = layoutTag;
            savedLayoutFont = layoutFont;
            savedLayoutWidth = wrapWidth;
            savedLayoutHeight = visibleHeight;
            savedLayoutText = text;
            savedLayoutCentred = centred;
        }

        lastLayoutTag = layoutTag;
        layoutText = text;
        viewHeight = visibleHeight;
        lineRunCount = 0;
        topLineCount = 0;
        maxLineWidth = 0;
        stopLine = -1;

        int runCount = 0;
        int pos = 0;
        int itemStartX = 0;
        int lineTop = 0;
        int fontHeightMax = getTextHeight(layoutFont);
        int spaceWidth = measureText(layoutFont, " ");
        int lineHeight = 0;
        int align = centred ? 2 : 0;
        lineTops[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int lineRight = wrapWidth;
        int itemCount = 0;
        int floatLeft = 0;
        int floatRight = wrapWidth;
        int floatBottom = -1;
        int itemAlignStart = 0;
        int itemShiftStart = 0;
        int textWidth = 0;
        int runAlignStart = 0;
        boolean alignChanged = false;
        int runShiftStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int textLength = text.length();

        while (pos < textLength) {
            if ((!levelLoaded || !gameRunning && levelLoaded) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                loadingBoxRequested = true;
                waitForFrame();
                lastYield = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            boolean gotoNextLine = false;
            switch (c) {
                case '\n':
                    // a new line starts below any floating image
                    if (lineTop < floatBottom - lineHeight) {
                        lineTop = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    gotoNextLine = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int index = pos - 1;
                    int arg = 0;
                    for (; text.charAt(pos) != ':'; pos++) {
                        arg = arg * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (c != '\u0019' && c != '\u001c') {
                        if (c == '\u001b') {
                            lineRunData[runCount++] = (short) -(arg + 1 + 16383);
                            break;
                        }
                        lineRunData[runCount++] = (short) -(arg + 1);
                        spaceWidth = measureText(layoutFont = fontForStyle(arg), " ");
                        fontHeightMax = getTextHeight(layoutFont);
                        if (cursorX == segmentStart) {
                            lineHeight = fontHeightMax;
                        }
                        break;
                    }
                    int size = arg >= 100 ? 0xa60000 | getTextHeight(4) << 1
                            : frameWidth(inlineFrameIds[arg - 1]) << 16 | frameHeight(inlineFrameIds[arg - 1]);
                    int width = size >> 16 & 0xffff;
                    int height = size & 0xffff;
                    if (c == '\u0019') {
                        itemStartX = cursorX;
                        if ((cursorX += width) > lineRight && wrapWidth >= width) {
                            pos = index;
                            gotoNextLine = true;
                            cursorX -= width;
                            break;
                        }
                        inlineItems[itemCount++] = (short) arg;
                        inlineItems[itemCount++] = (short) itemStartX;
                        inlineItems[itemCount++] = (short) lineTop;
                        inlineItems[itemCount++] = (short) height;
                        if (lineHeight < height) {
                            lineHeight = height;
                        }
                        segmentEnd = cursorX;
                        if (pos == textLength) {
                            gotoNextLine = true;
                        }
                        break;
                    }
                    if (cursorX == 0) {
                        switch (align) {
                            case 0:         //left
                                itemStartX = 0;
                                floatLeft = width;
                                cursorX = width;
                                break;
                            case 1: {       //right
                                int right = wrapWidth - width;
                                itemStartX = right;
                                floatRight = right;
                                lineRight = right;
                                break;
                            }
                            case 2:         //center
                                itemStartX = (wrapWidth - width) / 2;
                                lineHeight = height;
                                gotoNextLine = true;
                                for (int y = fontHeightMax; y < height; y += fontHeightMax) {
                                    lineTops[lineCount] = (short) (lineTop + y);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = cursorX;
                        floatBottom = lineTop + height + 2;
                        inlineItems[itemCount++] = (short) arg;
                        inlineItems[itemCount++] = (short) itemStartX;
                        inlineItems[itemCount++] = (short) lineTop;
                        inlineItems[itemCount++] = (short) height;
                        itemAlignStart = itemCount;
                        itemShiftStart = itemCount;
                        break;
                    }
                    // new item must start a new line
                    gotoNextLine = true;
                    pos = index;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = c - 20;
                    if (centred && align == 1 && nextAlign == 0 && cursorX > segmentStart) {
                        gotoNextLine = true;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > segmentStart) {
                        gotoNextLine = true;
                    }
                    break;
                case ' ':
                    if (cursorX > segmentStart) {
                        cursorX += spaceWidth;
                    }
                    while (pos < textLength && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;
                default: {
                    pos--;
                    int sli = pos;            // start index of this string
                    int ln = -1;              // last line-break position
                    int w = lineRight - cursorX;        // remaining width of this line
                    int groupFlag = 0;
                    int tlw = floatRight - floatLeft;   // full line width
                    for (; pos <= textLength; pos++) {
                        int nc;
                        if ((nc = pos == textLength ? -1 : text.charAt(pos)) == 32 || nc == 10 || nc == 9
                                || nc >= 19 && nc <= 28 || nc == -1) {
                            int strw;
                            if ((strw = measureText(layoutFont, text.substring(sli, pos))) > w) {
                                if (ln >= 0) {
                                    // wrap at the last break
                                    pos = ln;
                                    if (nc == 32 && strw - textWidth < tlw) {
                                        groupFlag = 1;
                                    }
                                    break;
                                }
                                if (w < tlw && strw < tlw) {
                                    pos = sli;
                                    gotoNextLine = true;
                                    break;
                                }
                                // the word is wider than a line: cut it
                                pos = sli + 1;
                                int tempW;
                                int ww = tempW = measureText(layoutFont, text.substring(sli, pos));
                                for (; tempW < w; tempW = measureText(layoutFont, text.substring(sli, pos))) {
                                    pos++;
                                    ww = tempW;
                                }
                                textWidth = ww;
                                if (sli == --pos) {
                                    if (tempW < tlw) {
                                        gotoNextLine = true;
                                        break;
                                    }
                                    // force writing
                                    pos++;
                                    textWidth = measureText(layoutFont, text.substring(sli, pos));
                                }
                                break;
                            }
                            ln = pos;
                            textWidth = strw;
                            if (nc != 32) {
                                while (text.charAt(pos - 1) == ' ') {
                                    pos--;
                                }
                                textWidth = pos > sli ? measureText(layoutFont, text.substring(sli, pos)) : 0;
                                break;
                            }
                        }
                    }
                    if (!gotoNextLine) {
                        itemStartX = cursorX;
                        segmentEnd = cursorX += textWidth;
                        lineRunData[runCount++] = (short) sli;
                        lineRunData[runCount++] = (short) (pos - sli);
                        lineRunData[runCount++] = (short) itemStartX;
                        lineRunData[runCount++] = (short) lineTop;
                        lineRunData[runCount++] = (short) textWidth;
                        lineRunData[runCount++] = (short) fontHeightMax;
                        if (groupFlag != 0) {
                            gotoNextLine = true;
                        }
                        if (lineHeight < fontHeightMax) {
                            lineHeight = fontHeightMax;
                        }
                    }
                    break;
                }
            }

            // --------------------------- the end of each line ---------------------------
            if (pos == textLength) {
                gotoNextLine = true;
            }
            if (alignChanged || gotoNextLine) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (align != 0) {
                    int instartx = lineRight - segmentEnd;
                    if (align == 2) {
                        instartx = (instartx + 1) / 2;
                    }
                    while (runShiftStart < runCount) {
                        if (lineRunData[runShiftStart] >= 0) {
                            lineRunData[runShiftStart + 2] += instartx;
                            runShiftStart += 6;
                            continue;
                        }
                        runShiftStart++;
                    }
                    for (; itemShiftStart < itemCount; itemShiftStart += 4) {
                        inlineItems[itemShiftStart + 1] += instartx;
                    }
                    if (align == 1) {
                        maxLineWidth = lineRight;
                        cursorX = segmentStart;
                        lineRight = segmentStart + instartx;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEnd;
                    } else {
                        cursorX = segmentStart;
                        lineRight -= segmentEnd;
                    }
                } else {
                    runShiftStart = runCount;
                    itemShiftStart = itemCount;
                }
                segmentStart = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (gotoNextLine) {
                // centre every entry of the line vertically
                while (runAlignStart < runCount) {
                    if (lineRunData[runAlignStart] >= 0) {
                        lineRunData[runAlignStart + 3] += (lineHeight - lineRunData[runAlignStart + 5]) / 2;
                        runAlignStart += 6;
                        continue;
                    }
                    runAlignStart++;
                }
                for (; itemAlignStart < itemCount; itemAlignStart += 4) {
                    inlineItems[itemAlignStart + 2] += (lineHeight - inlineItems[itemAlignStart + 3]) / 2;
                }
                lineTop += lineHeight;
                lineHeight = fontHeightMax;
                if (lineTop > floatBottom) {
                    cursorX = 0;
                    lineRight = wrapWidth;
                    floatLeft = 0;
                    floatRight = wrapWidth;
                } else {
                    cursorX = floatLeft;
                    lineRight = floatRight;
                }
                segmentStart = cursorX;
                segmentEnd = cursorX;
                lineTops[lineCount] = (short) lineTop;
                lineCount++;
            }
        }
        while (lineTop <= floatBottom) {
            lineTop += fontHeightMax;
            lineTops[lineCount] = (short) lineTop;
            lineCount++;
        }

        textHeight = lineTop;
        lineRunCount = runCount;
        inlineItemCount = itemCount;
        lineTopCount = lineCount;
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[lineTopCount - 1] - lineTops[lineCount - 1] > visibleHeight) {
                lineCount++;
                break;
            }
        }
        topLineCount = lineCount;
        textReady = true;
        loadingBoxRequested = false;
    }

    private static void drawLines(int fontId, int x, int y, int scrollTop) {
        if (!textReady) {
            return;
        }

        int savedColor = graphics.getColor();
        int defaultFont = fontId;
        int anchor = 20;// left top
        int runCount = 0;

        int bakClipx = clipX;
        int bakClipy = clipY;
        int bakClipw = clipWidth;
        int bakCliph = clipHeight;
        int clipRight = bakClipx + bakClipw;
        int clipBottom = bakClipy + bakCliph;
        int tempY = y - 1;
        int boxBottom = tempY + boxHeight - (baseTop - curTop << 1) + 2;
        int left = bakClipx < 0 ? 0 : bakClipx;
        int top = tempY > bakClipy ? tempY : bakClipy;
        setClipRect(left, top, (176 < clipRight ? 176 : clipRight) - left, (boxBottom < clipBottom ? boxBottom : clipBottom) - top);

        int adjustLine = scrollTop;
        int yMax = stopLine >= 0 ? lineTops[stopLine] : viewHeight + 1;
        int lineRemain;
        if ((lineRemain = textHeight - viewHeight) > 0 && scrollTop > lineRemain) {
            adjustLine = lineRemain;
        }

        while (runCount < lineRunCount) {
            if (lineRunData[runCount] < 0) {
                // -(value+1)
                int value;
                if ((value = -lineRunData[runCount] - 1) < 16383) {
                    fontId = value == 0 ? defaultFont : fontForStyle(value);
                } else {
                    int color = value - 16383;
                    graphics.setColor(color == 0 ? savedColor : (color == 1 ? 0xffffff : color == 2 ? 0xffe645 : color == 3 ? 0xffffff : color == 4 ? 0xba0000 : color == 5 ? 0xffffff : 0xffffff));
                }
                runCount++;
                continue;
            }

            int newLine;
            if ((newLine = lineRunData[runCount + 3] - adjustLine) >= yMax) {
                break; // below the visible area
            }

            if (newLine > -lineRunData[runCount + 5] && newLine <= viewHeight) {
                short start = lineRunData[runCount];
                drawText(fontId, layoutText.substring(start, start + lineRunData[runCount + 1]), x + lineRunData[runCount + 2], newLine + y, anchor);
            } else if (newLine >= 0) {
                break;
            }
            runCount += 6;
        }

        int newLine;
        for (int item = 0; item < inlineItemCount && (newLine = inlineItems[item + 2] - adjustLine) < yMax; item += 4) {
            if (newLine >= -inlineItems[item + 3] && newLine < viewHeight) {
                int itemX = x + inlineItems[item + 1];
                short id = inlineItems[item];
                int y2 = newLine + y;

                // ids from 100 up are ranking rows
                if (id >= 100) {
                    int i = id - 100;
                    if (getSecondary(sliderRow, 1) == 0) {
                        y2 += getTextHeight(4) >> 2;
                        drawLabel(3, i + 1 + ". " + highScoreNames[i], itemX + 10 + sliderInset, y2, anchor);
                        drawLabel(4, strings[195] + " " + highScores[i + 20], itemX + 10 + sliderInset, y2 + getTextHeight(4) - 2, anchor);
                    } else {
                        drawLabel(3, i + 1 + ". " + highScoreNames[i], itemX + 10 + sliderInset, y2 + getTextHeight(4) / 2, anchor);
                    }
                    drawLabel(5, formatNumber(highScores[i]), itemX + 166 - 10 - sliderInset, y2 + 2, 24);
                } else {
                    drawFrame(inlineFrameIds[id - 1], itemX, y2, anchor, 0);
                }
            } else if (newLine >= 0) {
                break;
            }
        }

        setClipRect(bakClipx, bakClipy, bakClipw, bakCliph);
        graphics.setColor(savedColor);
    }

    private static void setupScrollText(int fontId, String text, int x, int y, int w, int h, int aw, int ah, int rate, boolean wordWrap) {

        layoutWrappedText(-1, fontId, text, w - 2, h, true, true);

        if ((linesPerPage = h / getTextHeight(fontId)) < 1) {
            linesPerPage = 1;
        }

        pageCount = 1;
        for (int i = 1; i < lineTopCount; i++) {
            if (lineTops[i] - lineTops[topLine] >= viewHeight) {
                topLine = i - 1;
                pageCount++;
            }
        }
        lastPageIndex = topLineCount - 1;

        curLeft = x;
        curTop = y;
        boxWidth = w;
        boxHeight = h;
        baseLeft = curLeft;
        baseTop = curTop;

        if (textHeight < boxHeight) {
            baseTop += (boxHeight - textHeight) >> 1;
        }
        if (pageCount == 1) {
            baseTop = curTop;
            boxHeight = textHeight;
        }

        textFont = fontId;
        topLine = 0;
        savedCurLeft = curLeft;
        savedCurTop = curTop;
        savedBoxWidth = boxWidth;
        savedBoxHeight = boxHeight;
        savedBaseLeft = baseLeft;
        savedBaseTop = baseTop;
    }

    private static boolean scrollByKey(int commandKey) {
        if (commandKey == 4 && (textScroll & 1023) != 0 && !isScrolling()) {
            startScroll(250, -(textScroll - (lineTops[topLine] << 10)));
            return true;
        }

        if (commandKey == 2 && ++topLine > lastPageIndex) {
            topLine = lastPageIndex;
            return false;
        }

        if (commandKey == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }

        startScroll(250, (lineTops[topLine] << 10) - textScroll);
        return true;
    }

    private static boolean scrollToNeighbor(int command) {
        if (command == 1) {
            int i = topLine + 1;
            while (i < lineTopCount) {
                if (lineTops[i] - lineTops[topLine] <= viewHeight && i <= lastPageIndex) {
                    i++;
                    continue;
                }
                i--;
                if (topLine != i) {
                    topLine = i;
                } else {
                    topLine++;
                }
                startScroll(500, (lineTops[topLine] << 10) - textScroll);
                return true;
            }
        }

        if (command == 3) {
            if (topLine == 0) {
                return false;
            }

            int current = topLine;
            while (topLine > 0) {
                topLine--;
                if (lineTops[current] - lineTops[topLine] > viewHeight) {
                    topLine++;
                    if (current == topLine) {
                        topLine--;
                    }
                    startScroll(500, (lineTops[topLine] << 10) - textScroll);
                    return true;
                }
            }

            topLine = 0;
            startScroll(500, (lineTops[topLine] << 10) - textScroll);
            return true;
        }

        return false;
    }

    private static String runDialog(String title, String initial, int lines, int width) {
        entryTitle = title;
        entryMaxLength = 8;
        entryText = initial == null ? "" : initial;
        tapIndex = 0;
        entryOpen = true;
        dialogDone = false;

        lastTapKey = -1;
        lastTapTime = gameClock;

        boolean savedRunning = gameRunning;
        gameRunning = false;

        resetKeyQueue();
        repaintNeeded = true;

        while (!dialogDone && gameThread != null) {

            while (busyFlag) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }

                if (gameThread == null) {
                    break;
                }
            }

            updateTimer();
            processKeyQueue();

            if (gameThread == null) {
                break;
            }

            do {
                instance.requestRepaint();
                keyArrived = false;

                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while ((!paintReady || keyArrived) && gameThread != null);

            repaintNeeded = false;
        }

        entryOpen = false;
        gameRunning = savedRunning;
        return entryText;
    }

    // index of the character in the font's character list, 0 if absent
    private static int charIndex(int fontId, char c) {
        int index = fontId + 1 - 3;
        for (int i = 0; i < codeTable[55 + index] - codeTable[55 + (fontId - 3)]; i++) {
            if (codeTable[61 + (codeTable[55 + (fontId - 3)] + i)] != c) {
                continue;
            }

            return i;
        }
        return 0;
    }

    private static void drawText(int fontId, String text, int x, int y) {

        for (int i = 0; i < text.length(); i++) {
            int j = charIndex(fontId, text.charAt(i));
            short glyphIndex = codeTable[2914 + (codeTable[2908 + (fontId - 3)] + j)];
            // use glyphIndex inside the mapping table

            if (glyphIndex > 0) {
                drawFrame(glyphIndex - 1, x + byteTable[1294 + (codeTable[43 + (fontId - 3)] + j)], y + byteTable[2588 + (codeTable[49 + (fontId - 3)] + j)], 20, 0);
            }

            x += byteTable[0 + (codeTable[37 + (fontId - 3)] + j)];
        }
    }

    private static void fillGradient(int x, int y, int w, int h, int clrStrt, int clrEnd, int lines) {
        if (x >= 176 || x + w < 0 || y >= 208 || y + h < 0 || w < 0 || h < 0)
            return;

        int dy = (h << 8) / lines;

        int bandHeight = (dy >> 8) + 1;
        int r = (clrStrt >> 16) & 255;
        int g = (clrStrt >> 8) & 255;
        int b = clrStrt & 255;
        int dr = (((clrEnd >> 16) & 255) - r << 8) / lines;
        int dg = (((clrEnd >> 8) & 255) - g << 8) / lines;
        int db = ((clrEnd & 255) - b << 8) / lines;
        r <<= 8;
        g <<= 8;
        b <<= 8;
        int yy = y << 8;

        while (yy < y + h << 8) {
            if (yy >> 8 >= 208) {
                break;
            }

            graphics.setColor(r << 8 & 0xff0000 | g & 0xff00 | b >> 8 & 0xff);
            graphics.fillRect(x, yy >> 8, w, bandHeight);
            r += dr;
            g += dg;
            b += db;
            yy += dy;
        }
    }

    private static int nextRandom() {
        if (random == null)
            random = new Random();

        return random.nextInt() & 0x7FFFFFFF;
    }

    private static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    private static int distanceMetric(int dx, int dy) {
        dx = (dx < 0 ? -dx : dx) >> 10;
        dy = (dy < 0 ? -dy : dy) >> 10;
        int minAxis = dx < dy ? dx : dy;
        int maxAxis = dx < dy ? dy : dx;
        int cost = minAxis * 441 + maxAxis * 1007;
        if (maxAxis < minAxis << 4)
            cost -= maxAxis * 40;
        return cost;
    }

    private static String insertSeparators(String s, String separator) {
        StringBuffer b = new StringBuffer();
        int numlen = s.length();
        int n = numlen % 3;
        b.append(s.substring(0, n));
        while (n < numlen) {
            if (n > 0)
                b.append(separator);
            b.append(s.substring(n, n + 3));
            n += 3;
        }
        return b.toString();
    }

    private static String formatGrouped(int value, String separator) {
        return insertSeparators("" + value, separator);
    }

    private static String getResultText(int key)
    {
        StringBuffer buffer = new StringBuffer();
        switch (key) {
        case 22:
            loadScores(1);
            break;

        case 23:
            loadScores(2);
            break;

        case 24:
            loadScores(3);
            break;

        default:
            loadScores(0);
            break;
        }
        for (int i = 0; i < 10; i++) {
            buffer.append('\031').append(100 + i).append(":\n");
        }

        return buffer.toString();
    }

    private static void drawNineSlice(int x, int y, int w, int h, int kind)
    {
        int capW = frameWidth(kind);
        int capH = frameHeight(kind);

        // Corners.
        drawFrame(kind, x, y, 20, 0);
        drawFrame(kind + 2, x + w, y, 24, 0);
        drawFrame(kind + 5, x, y + h, 36, 0);
        drawFrame(kind + 7, x + w, y + h, 40, 0);

        // Horizontal edge pieces (top & bottom): repeat the middle tile until only a partial remains.
        int tileW = frameWidth(kind + 1);
        int cx = x + capW;
        while (cx < x + w - capW - tileW) {
            drawFrame(kind + 1, cx, y, 20, 0);
            drawFrame(kind + 6, cx, y + h, 36, 0);
            cx += tileW;
        }
        drawClipped(kind + 1, cx, y, 20, (x + w - capW) - cx, capH, 0, 0);
        drawClipped(kind + 6, cx, y + h, 36, (x + w - capW) - cx, capH, 0, 0);

        // Vertical edge pieces (right side only).
        int tileH = frameHeight(kind + 4);
        int cy = y + capH;
        while (cy < y + h - capH - tileH) {
            drawFrame(kind + 4, x + w, cy, 24, 0);
            cy += tileH;
        }
        drawClipped(kind + 4, x + w, cy, 24, capW, (y + h - capH) - cy, 0, 0);
    }

    private static void showDialog(String text, int id, boolean visible)
    {
        showDialog(text, id, visible, false);
    }

    private static void showDialog(String text, int id, boolean visible, boolean overlay)
    {
        if (!tutorialMode && id == 1234) {
            return;
        }
        bannerProgress = 0;
        bannerTextHeight = 0;
        bannerType = id;
        bannerTimer = 1000;
        bannerId = id;
        bannerText = text;
        bannerVisible = visible;
        reset();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('\026');
        stringbuffer.append(text);
        int top = 85;
        int bottom = 169;
        int left = 19;
        int right = 152;
        if (bannerType == 1234 || bannerType == 1235) {
            top = 55;
        }
        if ((!levelLoaded || !gameRunning && levelLoaded) && !overlay) {
            top = 76;
            bottom = 185;
            left = 14;
            right = 162;
        }
        setupScrollText(3, stringbuffer.toString(), left + 5, top, right - left - 10, bottom - top, 0, 0, 8, true);
        bannerTextHeight = textHeight;
        setViewFlags(-1, true);
        bannerActive = true;
        reset();
        createScrollArrows(top, top + bannerTextHeight);
        if (visible) {
            measureText(3, strings[63]);
            int softKeyWidth = measureText(3, strings[getOkLabelId()]) + 22;
            int button = createLabeledNode(6, 0, strings[getOkLabelId()], 176 - softKeyWidth, 0, softKeyWidth, 22);
            setFlags(button, 128, false);
            addEdge(button, KEY_OK, 1);
        }

    }

    private static void drawIconGrid()
    {
        if (tutorialMode && introDelay > 0)
            return;
        if (!bannerActive && !gameOver)
            return;
        if (tutorialMode || gameOver) {
            for (int y = 0; y < 208;) {
                for (int x = 0; x < 176;) {
                    drawFrame(35, x, y, 20, 0);
                    x += 24;
                }
                y += 24;
            }
        }
    }

    private static void drawBannerBox()
    {
        if (tutorialMode && introDelay > 0) {
            introDelay -= frameDelta;
            return;
        }
        int inset = 0;
        if (isSliderScreen(sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0)) {
            return;
        }
        if (frameDelta < 150 && levelLoaded && !(!gameRunning && levelLoaded)) {
            if (bannerProgress < 1000) {
                short wave = sineTable[bannerProgress % sineTable.length];
                bannerProgress += frameDelta;
                int amplitude = wave / 724;
                inset = ((1000 - bannerProgress) * amplitude / 1000) * 181 / 362;
            }
        } else {
            bannerProgress = 1000;
        }
        int pad = 14 + inset;
        int right = 162 - inset;
        int left = pad;
        int top = inset + 75;
        int w = right - pad;
        if (bannerType == 1234 || bannerType == 1235) {
            top = inset + 45;
        }
        int h = bannerTextHeight + 20 - inset * 2;
        if (!levelLoaded || !gameRunning && levelLoaded) {
            left = 9;
            top = 66;
            w = 158;
        }
        drawNineSlice(left, top, w, h, 1);
        fillGradient(left, top + 7, w - 1, h - 7 - 7, 0xC61A00, 0xF58200, 64);
        graphics.setColor(0xffffff);
        drawLines(textFont, baseLeft, baseTop, textScroll >> 10);
        setFlags(scrollUpArrow, 64, textScroll > 0);
        setFlags(scrollDownArrow, 64, textScroll < lineTops[topLineCount - 1] << 10);
    }

    private static void closeBanner()
    {
        if (bannerTimer > 0) {
            return;
        }
        setViewFlags(0, true);
        reset();
        bannerActive = false;
        if (player.level > 40 && gamePhase != 8 && player.cooldown <= 0) {
            bannerTimer = 1000;
            flags[3] = 0;
            deleteSave();
            saveOptions();
            showNotice();
            player.cooldown = 2000;
        }
        if (bannerType == 1234) {
            advanceTutorial();
        }
    }

    private static void initTrophySlider(int count, int focusIndex, boolean hintVisible)
    {
        int hintHeight = getTextHeight(5);
        if (hintVisible) {
            itemY = 76 - hintHeight + (hintHeight >> 2);
        } else {
            itemY = 76;
        }
        sliderInset = 0;
        sliderRowCount = count;
        sliderTop = itemY;
        sliderBottom = 183;
        itemLeft = 0;
        itemWidth = 176;
        sliderRow = 0;
        sliderNode = createNode(7, 0, itemLeft, sliderTop - 5, itemWidth - itemLeft, sliderBottom - sliderTop + 10, true);
        setName(sliderNode, "trophyslider");
        addMask(sliderNode, 1);
        setFlags(sliderNode, 128, false);

        // Build one trophy row per item.
        int rowH = sliderBottom - sliderTop + 10;
        int rowX = 0;
        for (int idx = 0; idx < count; idx++) {
            int row = createLabeledNode(8, sliderNode, strings[getBackLabelId()], rowX, 0, 176, rowH);
            setSecondary(row, 1, idx);
            rowX += itemWidth;
            setFlags(row, 128, false);
            if (idx == focusIndex) {
                sliderRow = row;
            }
        }

        layoutNode(sliderNode, 1);
        addMask(sliderNode, 896);
        setProperty(sliderNode, 21, 1);
        setProperty(sliderNode, 24, 20);
        setProperty(sliderNode, 25, 0);

        // Navigation arrows flanking the slider viewport.
        int arrowY = sliderTop + (sliderBottom - sliderTop >> 1) - 16;
        sliderLeftButton = createLabeledNode(1013, 0, "", -10 + sliderInset, arrowY, 33, 33);
        sliderRightButton = createLabeledNode(1014, 0, "", 153 - sliderInset, arrowY, 33, 33);
        setFlags(sliderLeftButton, 128, false);
        setFlags(sliderRightButton, 128, false);

        createScrollArrows(sliderTop, sliderBottom);
        setPriority(sliderLeftButton, 1234);
        setPriority(sliderRightButton, 1234);

        // Scroll the viewport so the focused row is shown.
        int anchorX = sliderRow == -1 ? 0 : (sprites[findNodeIndex(sliderRow)]).x;
        setPosition(sliderNode, -anchorX, 0);
        scrollTarget = interpolateX(sliderNode);
        setupPageText(getSecondary(sliderRow, 1));
    }

    private static void drawTrophyItem(int node, int x, int y, int w, int h)
    {
        int kind;
        if ((kind = getSecondary(node, 0)) == 7) {
            setFlags(scrollUpArrow, 64, textScroll > 0);
            setFlags(scrollDownArrow, 64, textScroll < lineTops[topLineCount - 1] << 10);
            setFlags(sliderLeftButton, 64, getSecondary(sliderRow, 1) != 0);
            setFlags(sliderRightButton, 64, getSecondary(sliderRow, 1) != sliderRowCount - 1);
        }
        if (kind == 8 && x < 176 && x > 0 - w) {
            drawNineSlice(x + 5 + sliderInset, y, w - 10 - 2 * sliderInset, h, 1);
            fillGradient(x + 5 + sliderInset, y + 7, w - 1 - 10 - 2 * sliderInset, h - 7 - 7, 0xC61A00, 0xF58200, 64);
            y += 5;
            if ((sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) == 17) {
                int trophy = trophyOrder[getSecondary(node, 1)] - 1;
                int btnIndex = 69;
                switch (trophy + 1) {
                case 1:
                    if ((flags[5] & 1) != 0)
                        btnIndex = 65;
                    break;

                case 4:
                    if ((flags[5] & 2) != 0)
                        btnIndex = 65;
                    break;

                case 5:
                    if ((flags[7] & 1) != 0)
                        btnIndex = 66;
                    break;

                case 6:
                    if ((flags[9] & 1) != 0)
                        btnIndex = 67;
                    break;

                case 7:
                    if ((flags[5] & 4) != 0)
                        btnIndex = 65;
                    break;

                case 8:
                    if ((flags[5] & 8) != 0)
                        btnIndex = 65;
                    break;

                case 9:
                    if ((flags[7] & 2) != 0)
                        btnIndex = 66;
                    break;

                case 10:
                    if ((flags[9] & 2) != 0)
                        btnIndex = 67;
                    break;

                case 11:
                    if ((flags[11] & 1) != 0)
                        btnIndex = 68;
                    break;

                case 12:
                    if ((flags[5] & 0x10) != 0)
                        btnIndex = 65;
                    break;

                case 13:
                    if ((flags[7] & 4) != 0)
                        btnIndex = 66;
                    break;

                case 14:
                    if ((flags[9] & 4) != 0)
                        btnIndex = 67;
                    break;

                case 15:
                    if ((flags[9] & 8) != 0)
                        btnIndex = 67;
                    break;

                case 16:
                    if ((flags[11] & 2) != 0)
                        btnIndex = 68;
                    break;

                case 17:
                    if ((flags[5] & 0x20) != 0)
                        btnIndex = 65;
                    break;

                case 18:
                    if ((flags[7] & 8) != 0)
                        btnIndex = 66;
                    break;

                case 19:
                    if ((flags[9] & 0x10) != 0)
                        btnIndex = 67;
                    break;

                case 20:
                    if ((flags[11] & 4) != 0)
                        btnIndex = 68;
                    break;

                case 21:
                    if ((flags[11] & 8) != 0)
                        btnIndex = 68;
                    break;

                case 34:
                    if ((flags[6] & 2) != 0)
                        btnIndex = 65;
                    break;

                case 35:
                    if ((flags[7] & 0x40) != 0)
                        btnIndex = 66;
                    break;

                case 36:
                    if ((flags[9] & 0x80) != 0)
                        btnIndex = 67;
                    break;

                case 39:
                    if ((flags[6] & 0x10) != 0)
                        btnIndex = 65;
                    break;

                case 40:
                    if ((flags[8] & 0x80) != 0)
                        btnIndex = 66;
                    break;

                case 41:
                    if ((flags[10] & 1) != 0)
                        btnIndex = 67;
                    break;

                case 42:
                    if ((flags[12] & 2) != 0)
                        btnIndex = 68;
                    break;

                case 43:
                    if ((flags[6] & 4) != 0)
                        btnIndex = 65;
                    break;

                case 44:
                    if ((flags[6] & 8) != 0)
                        btnIndex = 65;
                    break;

                case 45:
                    if ((flags[8] & 1) != 0)
                        btnIndex = 66;
                    break;

                case 46:
                    if ((flags[10] & 2) != 0)
                        btnIndex = 67;
                    break;

                case 47:
                    if ((flags[10] & 4) != 0)
                        btnIndex = 67;
                    break;

                case 48:
                    if ((flags[12] & 4) != 0)
                        btnIndex = 68;
                    break;

                case 49:
                    if ((flags[12] & 8) != 0)
                        btnIndex = 68;
                    break;
                }
                int halfW = (itemWidth - itemLeft) / 2;
                drawLabel(3, (strings[trophy + 120]).substring(3), x + halfW, y, 17);
                y += getTextHeight(3);
                int badge = -1;
                switch (btnIndex) {
                case 65:
                    badge = 74;
                    break;
                case 66:
                    badge = 75;
                    break;
                case 67:
                    badge = 76;
                    break;
                case 68:
                    badge = 77;
                    break;
                case 69:
                    badge = 78;
                    break;
                }
                drawFrame(badge, x + halfW, y, 17, 0);
                y += 38;
            }
            if (node == sliderRow) {
                graphics.setColor(0x888888);
                drawLines(textFont, x + 15 + sliderInset, y, textScroll >> 10);
            }
        }
    }

    private static void scrollLeft()
    {
        if (getSecondary(sliderRow, 1) == 0) {
            return;
        } else {
            scrollTarget = interpolateX(sliderNode) + (itemWidth - itemLeft);
            setTarget(sliderNode, scrollTarget, 0);
            return;
        }
    }

    private static void scrollRight()
    {
        if (getSecondary(sliderRow, 1) >= sliderRowCount - 1) {
            return;
        } else {
            scrollTarget = interpolateX(sliderNode) - (itemWidth - itemLeft);
            setTarget(sliderNode, scrollTarget, 0);
            return;
        }
    }

    private static void setupPageText(int page)
    {
        String text;
        int top = itemY;
        int screen;
        if ((screen = sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) == 17) {
            int slot = page % 33;
            int trophy = trophyOrder[slot] - 1;
            text = strings[trophy + 70];
            top += 38 + getTextHeight(3);
        } else {
            switch (screen) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                switch (page) {
                case 0:
                    screen = 8;
                    break;

                case 1:
                    screen = 9;
                    break;

                case 2:
                    screen = 10;
                    break;

                case 3:
                    screen = 11;
                    break;

                case 4:
                    screen = 12;
                    break;

                case 5:
                    screen = 13;
                    break;
                }
                break;

            case 21:
            case 22:
            case 23:
            case 24:
                switch (page) {
                case 0:
                    screen = 24;
                    break;

                case 1:
                    screen = 21;
                    break;

                case 2:
                    screen = 22;
                    break;

                case 3:
                    screen = 23;
                    break;
                }
                break;

            default:
                return;
            }
            text = getPageText(screen);
        }
        int textMaxWidth = 146 - (sliderInset << 1);
        setupScrollText(3, text, 5 + sliderInset, top, textMaxWidth, 183 - top, 0, 0, 8, true);
        setViewFlags(-1, true);
    }

    private static void drawSoftKeyIcon(int kind)
    {
        if (kind == 5) {
            int statusY = getPanelOffsetCopy();
            int icon = -1;
            int state = getBackLabelId();
            if (softKeyOverride != -1) {
                state = softKeyOverride;
            }
            switch (state) {
            case 2:
                icon = 69;
                break;

            case 5:
                icon = 65;
                break;

            case 7:
                icon = 67;
                break;

            case 24:
                icon = 66;
                break;

            case 171:
                icon = 71;
                break;
            }
            if (icon != -1) {
                drawFrame(60, 164, statusY, 3, 0);
                drawFrame(icon, 164, statusY, 3, 0);
            }
            return;
        }
        if (kind == 6) {
            int statusY = getPanelOffset();
            int icon = -1;
            int state = getOkLabelId();
            if (softKeyOverride != -1) {
                state = softKeyOverride;
            }
            switch (state) {
            case 1:
                icon = 68;
                break;

            case 4:
                icon = 68;
                break;

            case 171:
                icon = 71;
                break;
            }
            if (icon != -1) {
                drawFrame(61, 12, statusY, 3, 0);
                drawFrame(icon, 12, statusY, 3, 0);
            }
        }
    }

    private static boolean drawMenuItem(int itemId, int[] itemData, int hidden, int x, int y, int width, int height) {
        if (hidden != 0)
            return true;

        int type = getSecondary(itemId, 0);
        short kind = codeTable[2732 + (itemData[1] << 2)];
        short subKind = codeTable[2732 + ((itemData[1] << 2) + 1)];
        drawTrophyItem(itemId, x, y, width, height);

        boolean selected = (getNodeType(itemId) == 1) || (getNodeType(itemId) == 2);
        int key = sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0;
        if (isNoKey(key)) {
            String label = getName(itemId);
            if (type == 6) {
                drawLabel(3, label, 12, getPanelOffset(), 20);
                return true;
            }
            if (type == 5) {
                drawLabel(3, label, 164, getPanelOffsetCopy(), 24);
                return true;
            }
        }
        if (type == 5 || type == 6) {
            drawSoftKeyIcon(type);
            return true;
        }

        if (type == 1012) {
            int boxWidth = width;
            int boxHeight = height;
            int textY = getTextHeight(5);
            int boxX = 88 - (boxWidth >> 1);
            drawNineSlice(boxX - 7 * 2, y, boxWidth + 14 * 2, boxHeight, selected ? 10 : 1);
            if (selected) {
                fillGradient(boxX - 7 * 2, y + 7, boxWidth + 14 * 2 - 1, boxHeight - 7 - 7, 16497207, 16573696, 16);
                drawLabel(6, strings[30], boxX + (boxWidth >> 1), y + ((boxHeight - textY) >> 1) + 3 - (boxHeight >> 2), 17);
            } else {
                fillGradient(boxX - 7 * 2, y + 7, boxWidth + 14 * 2 - 1, boxHeight - 7 - 7, 12982784, 16089600, 16);
                drawLabel(5, strings[30], boxX + (boxWidth >> 1), y + ((boxHeight - textY) >> 1) + 3 - (boxHeight >> 2), 17);
            }
            int sliderWidth = boxWidth;
            int sliderHeight = 14;
            int sliderX = boxX;
            int sliderY = y + 7 + 3 + boxHeight / 3;
            drawNineSlice(sliderX, sliderY, sliderWidth, sliderHeight, 1);
            fillGradient(sliderX, sliderY + 7 - 1, sliderWidth - 1, sliderHeight + 3 - (7 * 2), 12982784, 16089600, 4);
            // slider knob
            int valX = evalProperty(itemId, 0);
            drawNineSlice(sliderX + valX - 14 / 2, sliderY - 7, 14, 28, 1);
            fillGradient(sliderX + valX - 14 / 2, sliderY - 7 + 7, 14 - 1, 14, 12982784, 16089600, 16);
            return true;
        }

        if (type == 1010) {
            if (bannerActive && bannerProgress < 1000) return true;
            drawFrame(79, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1011) {
            if (bannerActive && bannerProgress < 1000) return true;
            drawFrame(80, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1015) {
            if (absValue(interpolateY(menuList)) <= 1) return true;
            drawFrame(79, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1016) {
            if (interpolateY(menuList) <= getNodeHeight(menuList) - menuContentHeight) return true;
            drawFrame(80, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1013) {
            drawFrame(82, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1014) {
            drawFrame(81, x + 10, y + 10, 20, 0);
            return true;
        }

        if (type == 2 || type == 3 || type == 4 || type == 5 || (type == 9 && bannerProgress >= 1000) || type == 999) {
            if (selected) buildHelpText(getName(itemId));

            // all entries of a list share the width of the widest sibling
            if (type == 3 || type == 4) {
                width = 0;
                int parentId = getParent(itemId);
                int curId = (sprites[findNodeIndex(parentId)].childCount > 0) ? sprites[findNodeIndex(parentId)].children[0] : -1;
                for (int idx = 0; idx < sprites[findNodeIndex(parentId)].childCount; idx++) {
                    int w = measureText(3, getName(curId)) + 30;
                    if (w > width) width = w;
                    curId = sprites[findNodeIndex(parentId)].children[(idx + 1) % sprites[findNodeIndex(parentId)].childCount];
                }
                x = 88 - (width >> 1);
            }

            if (type == 2) {
                int w, parentId = getParent(itemId);
                int curId = (sprites[findNodeIndex(parentId)].childCount > 0) ? sprites[findNodeIndex(parentId)].children[0] : -1;
                for (int idx = 0; idx < sprites[findNodeIndex(parentId)].childCount; idx++) {
                    boolean missing = (getName(curId) == null);
                    if (!missing && (w = measureText(3, getName(curId)) + 36) > width) {
                        width = w;
                    }
                    curId = sprites[findNodeIndex(parentId)].children[(idx + 1) % sprites[findNodeIndex(parentId)].childCount];
                }
                x = 88 - (width >> 1);
            }

            String text;
            byte tutorialOn = (byte) ((flags[14] + 1) & 1);
            byte soundOn = flags[0];
            if (kind != 4 && kind != 5) {
                text = getName(itemId);
            } else {
                switch (subKind) {
                    case 0:  text = getName(itemId) + " " + (soundOn > 0 ? strings[61] : strings[62]); break;
                    case 14: text = getName(itemId) + " " + (tutorialOn == 1 ? strings[61] : strings[62]); break;
                    default: text = getName(itemId); break;
                }
            }

            int textW = width, textH = getTextHeight(5);
            drawNineSlice(x, y, textW, height, selected ? 10 : 1);
            if (selected) {
                fillGradient(x, y + 7, textW - 1, height - 7 - 7, 16497207, 16573696, 16);
                drawLabel(6, text, x + (textW >> 1), y + ((height - textH) >> 1) + 3, 17);
            } else {
                fillGradient(x, y + 7, textW - 1, height - 7 - 7, 12982784, 16089600, 16);
                drawLabel(5, text, x + (textW >> 1), y + ((height - textH) >> 1) + 3, 17);
            }
        }

        return true;
    }

    private static boolean isSliderScreen(int screen) {
        if (screen != 21 && screen != 22 && screen != 23 && screen != 24 && screen != 8 && screen != 9 && screen != 10
                && screen != 11 && screen != 12 && screen != 13 && screen != 17) {
            return false;
        }
        return true;
    }

    private static void buildScreen(int screen) {
        if (!hudVisible) {
            return;
        }
        reset();
        if (screen == 2 && bannerActive && selectedItem != 16 && !bannerSaved) {
            savedBannerText = bannerText;
            savedBannerId = bannerId;
            savedBannerVisible = bannerVisible;
            bannerSaved = true;
        }
        if (getMenuType(screen) != 1 && getMenuType(screen) != 4 || !isSliderScreen(screen)) {
            if (getMenuType(screen) != 1 && getMenuType(screen) != 4) {
                int tickerHeight = 0;
                if ((sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) == 20
                        || (sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) == 18) {
                    tickerHeight = getTextHeight(3);
                    tickerHeight += 9;
                }
                menuList = createNode(1, 0, 5, 76, 166, 107 - tickerHeight, true);
                int menu = menuList;
                short section = codeTable[screen + 2707];
                short sectionKind;
                int itemCount;
                if ((sectionKind = codeTable[2577 + section]) != 5 && sectionKind != 0) {
                    itemCount = 0;
                } else {
                    int count = 0;
                    for (int slot = 3; slot < codeTable[2577 + (section + 2)] + 3; slot++) {
                        short entry;
                        if ((entry = codeTable[2577 + (section + slot)]) != -1 && codeTable[2732 + ((entry << 2) + 2)] != 2) {
                            count++;
                        }
                    }
                    itemCount = count;
                }
                int menuWidth = getNodeWidth(menu);
                if (screen == 0) {
                    bannerProgress = -1;
                    bannerActive = false;
                }
                if (screen == 18) {
                    codeTable[2866] = 0;
                    codeTable[2830] = 2;
                    codeTable[2890] = 0;
                    codeTable[2834] = 2;
                }
                int itemWidth;
                if ((itemWidth = menuWidth - 22) > 181) {
                    itemWidth = 181;
                }
                int focused = -1;
                int itemY = 0;
                for (int index = 0; index < itemCount; index++) {
                    int visible = 0;
                    int slot = 3;
                    short item;
                    // find the index-th visible entry of the section
                    while (true) {
                        if (slot >= codeTable[2577 + (section + 2)] + 3) {
                            item = -1;
                            break;
                        }
                        short entry;
                        if ((entry = codeTable[2577 + (section + slot)]) != -1 && codeTable[2732 + ((entry << 2) + 2)] != 2) {
                            if (visible == index) {
                                item = entry;
                                break;
                            }
                            visible++;
                        }
                        slot++;
                    }
                    short labelIndex = codeTable[2732 + ((item << 2) + 3)];
                    int node;
                    if (codeTable[2732 + (item << 2)] == 5) {
                        int sliderWidth = itemWidth - 28;
                        int slider = createNode(1012, menu, (menuWidth - itemWidth >> 1) + 14, itemY, sliderWidth, 50, true);
                        sprites[findNodeIndex(slider)].kind = 1;
                        setSlot(slider, 0, 1);
                        setSlot(slider, 1, 0);
                        setSlot(slider, 2, 64);
                        setSlot(slider, 3, flags[1]);
                        setSlot(slider, 4, 0);
                        setSlot(slider, 5, 8);
                        setProperty(slider, 21, 2);
                        setProperty(slider, 24, (sliderWidth << 8) / 63);
                        addMask(slider, 896);
                        setLimits(slider, 0, 0, sliderWidth, 0);
                        addMask(slider, 4194304);
                        adjustOffset(slider, flags[1]);
                        node = slider;
                        itemY += 55;
                        setFlags(node, 128, true);
                    } else {
                        setSecondary(node = createLabeledNode(2, menu, strings[labelIndex], menuWidth - itemWidth >> 1, itemY, itemWidth, 25), 1, item);
                        itemY += 30;
                    }
                    if (screen == 0 && (selectedItem == 40 || selectedItem == 41 || selectedItem == 42 || selectedItem == 43)) {
                        selectedItem = -1;
                    }
                    if (selectedItem == -1 && index == 0 || item == selectedItem && node >= 0) {
                        setSelected(node);
                        focused = node;
                        selectedItem = -1;
                    }
                    if (screen == 2 && item == 9) {
                        addEdge(node, 42, 1);
                    }
                }
                layoutNode(menu, 1);
                computeChildBounds(menu);
                menuContentHeight = childMaxY;
                childMaxX = 1;
                // content taller than the menu: add scroll buttons
                if (getNodeHeight(menu) < menuContentHeight) {
                    addMask(menu, 29568);
                    int upX = absoluteX(menu, 0) + getNodeWidth(menu) / 2 - 10 - 6;
                    scrollUpButton = createLabeledNode(1015, 0, "", upX, absoluteY(menu, 0) - 10 - 13, 33, 33);
                    int downX = absoluteX(menu, 0) + getNodeWidth(menu) / 2 - 10 - 6;
                    scrollDownButton = createLabeledNode(1016, 0, "", downX, absoluteY(menu, 0) + getNodeHeight(menu) - 10, 33, 33);
                    setFlags(scrollUpButton, 128, false);
                    setFlags(scrollDownButton, 128, false);
                    setPriority(scrollUpButton, 43962);
                    setPriority(scrollDownButton, 43962);
                }
                if (focused != -1 && getNodeHeight(menuList) < getNodeY(focused) + getNodeHeight(focused)) {
                    setPosition(menuList, 0, -getNodeY(focused));
                }
            } else {
                showDialog(infoText, 0, false, false);
            }
        } else {
            switch (screen) {
                case 8:
                    initTrophySlider(6, 0, true);
                    break;
                case 9:
                    initTrophySlider(6, 1, true);
                    break;
                case 10:
                    initTrophySlider(6, 2, true);
                    break;
                case 11:
                    initTrophySlider(6, 3, true);
                    break;
                case 12:
                    initTrophySlider(6, 4, true);
                    break;
                case 13:
                    initTrophySlider(6, 5, true);
                    break;
                case 17:
                    initTrophySlider(33, 0, true);
                    break;
                case 21:
                    initTrophySlider(4, 1, false);
                    break;
                case 22:
                    initTrophySlider(4, 2, false);
                    break;
                case 23:
                    initTrophySlider(4, 3, false);
                    break;
                case 24:
                    initTrophySlider(4, 0, false);
                    break;
                default:
                    break;
            }
        }
        if (screen != 21 && screen != 22 && screen != 23 && screen != 24 && screen != 8 && screen != 9 && screen != 10
                && screen != 11 && screen != 12 && screen != 13 && screen != 7 && screen != 17 && getOkLabelId() != -1) {
            int keyWidth = measureText(3, strings[getOkLabelId()]) + 22;
            int softKey;
            setFlags(softKey = createLabeledNode(6, 0, strings[getOkLabelId()], 176 - keyWidth, 0, keyWidth, 22), 128, false);
            registerSoftKey(softKey);
        }
        if (screen != 2) {
            if (getBackLabelId() != -1) {
                int keyWidth = measureText(3, strings[getBackLabelId()]) + 22;
                int softKey;
                setFlags(softKey = createLabeledNode(5, 0, strings[getBackLabelId()], 0, 0, keyWidth, 22), 128, false);
                registerSoftKey(softKey);
                addEdge(softKey, 131107, 1);
            }
            if (isNoKey(sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) && getOkLabelId() != -1) {
                int keyWidth = measureText(3, strings[getOkLabelId()]) + 22;
                int softKey;
                setFlags(softKey = createLabeledNode(6, 0, strings[getOkLabelId()], 0, 0, keyWidth, 22), 128, false);
                registerSoftKey(softKey);
                addEdge(softKey, KEY_OK, 1);
            }
        }
    }

    private static void onOptionChanged(int option) {
        if (option < 2) {
            byte volume = flags[option];
            if ((gameRunning || !levelLoaded) && volume > 0 && lastSoundFlag == 0) {
                stopAllSounds();
                playMusic(4, 200, 0);
            }
            if (flags[0] == 0) {
                stopAllSounds();
                releaseMusic();
            }
            lastSoundFlag = flags[0];
        }
    }

    private static void paintScreen(int screen) {
        titleDone = false;
        canTurn = false;
        fillGradient(0, 0, 176, 208, 29629, 65535, 64);
        int lineHeight = getTextHeight(5);
        if (hudVisible) {
            switch (sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) {
                case 0:
                case 2:
                    {
                        // bouncing logo
                        if (bounceGravity != 0) {
                            bounceVelocity += bounceGravity * frameDelta;
                            bouncePos += bounceVelocity * frameDelta;
                        }
                        if (bouncePos > 3) {
                            bouncePos = 3;
                            if (absValue(bounceVelocity = -(bounceVelocity * 70 / 100)) < 5) {
                                bounceGravity = 0;
                            }
                        }
                        int logoY = bouncePos * 208 / 81920;
                        drawFrame(73, 132, 26, 24, 0);
                        animateBall();
                        drawFrame(72, 88, logoY, 17, 0);
                        break;
                    }
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    {
                        drawFrame(73, 132, 26, 24, 0);
                        animateBall();
                        String title;
                        switch (sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) {
                            case 1:
                                title = strings[11];
                                break;
                            case 7:
                                title = strings[47];
                                break;
                            case 8:
                                title = strings[34];
                                break;
                            case 9:
                                title = strings[35];
                                break;
                            case 10:
                                title = strings[36];
                                break;
                            case 11:
                                title = strings[37];
                                break;
                            case 12:
                                title = strings[38];
                                break;
                            case 13:
                                title = strings[39];
                                break;
                            case 14:
                            case 15:
                                title = strings[193];
                                break;
                            case 16:
                                title = strings[180];
                                break;
                            case 18:
                                title = strings[192];
                                break;
                            default:
                                title = menuTitleId == -1 ? "" : strings[menuTitleId];
                                break;
                        }
                        drawLabel(5, title.toUpperCase(), 88, 45, 33);
                        if ((sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) != 20
                                && (sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) != 18 || hintText == null) {
                            break;
                        }
                        // scrolling help ticker at the bottom, x in 13-bit fixed point
                        int textWidth = measureText(3, hintText);
                        int tickerHeight = getTextHeight(3);
                        if (!hintText.equals(lastHelpText)) {
                            tickerX = (118 << 13) / 176;
                            lastHelpText = hintText;
                        }
                        if ((tickerX -= 3 * frameDelta) < (-textWidth << 13) / 176) {
                            tickerX += (textWidth + 176 << 13) / 176;
                        }
                        graphics.setColor(47582);
                        graphics.fillRect(0, 186, 176, tickerHeight);
                        drawText(3, hintText, tickerX * 176 >> 13, 187, 20);
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    drawFrame(73, 132, 26, 24, 0);
                    animateBall();
                    drawLabel(5, pageTitle, 88, 45, 33);
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    drawFrame(73, 132, 26, 24, 0);
                    animateBall();
                    drawLabel(5, pageTitle, 88, 45, 33);
                    drawLabel(5, strings[28], 88, lineHeight + 45, 33);
                    break;
                default:
                    break;
            }
        }
        if (getMenuType(screen) == 1 || getMenuType(screen) == 4) {
            graphics.setColor(16777215);
            if (!isSliderScreen(screen) && bannerActive) {
                drawBannerBox();
            }
        }
        paintNodeTree();
        if (confirmOpen) {
            getTextHeight(5);
            graphics.setColor(16777215);
            drawLines(textFont, baseLeft, baseTop, textScroll >> 10);
            softKeyOverride = -1;
            drawSoftKeyIcon(5);
            softKeyOverride = 1;
            drawSoftKeyIcon(6);
            softKeyOverride = -1;
        }
    }

    private static void buildHelpText(String itemName) {
        StringBuffer buffer = new StringBuffer();
        if ((sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) == 20) {
            if (itemName.equals(strings[187])) {
                buffer.append(strings[187]);
                buffer.append(":  ");
                buffer.append(strings[56]);
            } else if (itemName.equals(strings[188])) {
                buffer.append(strings[188]);
                buffer.append(":  ");
                buffer.append(strings[57]);
            } else if (itemName.equals(strings[189])) {
                buffer.append(strings[189]);
                buffer.append(":  ");
                buffer.append(strings[58]);
            } else {
                buffer.append(strings[187]);
                buffer.append(":  ");
                buffer.append(strings[56]);
                buffer.append("     ");
                buffer.append(strings[188]);
                buffer.append(":  ");
                buffer.append(strings[57]);
                buffer.append("     ");
                buffer.append(strings[189]);
                buffer.append(":  ");
                buffer.append(strings[58]);
                buffer.append("     ");
            }
        } else if ((sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0) == 18) {
            if (itemName.equals(strings[184])) {
                buffer.append(strings[184]);
                buffer.append(":  ");
                buffer.append(strings[55]);
            } else if (itemName.equals(strings[181])) {
                buffer.append(strings[181]);
                buffer.append(":  ");
                buffer.append(strings[54]);
            } else if (itemName.equals(strings[190])) {
                buffer.append(strings[190]);
                buffer.append(":  ");
                buffer.append(strings[59]);
            } else {
                buffer.append(strings[181]);
                buffer.append(":  ");
                buffer.append(strings[54]);
                buffer.append("     ");
                buffer.append(strings[184]);
                buffer.append(":  ");
                buffer.append(strings[55]);
                buffer.append("     ");
                buffer.append(strings[190]);
                buffer.append(":  ");
                buffer.append(strings[59]);
                buffer.append("     ");
            }
        }
        hintText = buffer.toString();
    }

    private static void resumePendingMusic() {
        if (musicPending && startupDone) {
            musicPending = false;
            stopAllSounds();
            playMusic(4, 200, 0);
        }
    }

    private static void handleSoftKey(int key) {
        if(dialogShown) {
            return;
        }
        if ((!matchesKey(key, KEY_OK) && !matchesKey(key, KEY_LSOFT))) {
            if (matchesKey(key, 0x20023) || matchesKey(key, '+')) {
                runMenuItem(13, 1);
            }
            return;
        }
        runMenuItem(12, 1);
    }

	private static String formatNumber(int value) {
		String str = "";
		if (strings[29].equals("X")) {
			str = formatGrouped(value, " ");
		} else {
			str = formatGrouped(value, strings[29]);
		}
		return str;
	}

	private static String getPageText(int screen) {
		String text = "";
		switch (screen) {
		case 14:
		case 15:
			text = strings[46];
			break;
		case 8:
			pageTitle = strings[34].toUpperCase();
			text = strings[40];
			break;
		case 9:
			pageTitle = strings[35].toUpperCase();
			text = strings[41];
			break;
		case 10:
			pageTitle = strings[36].toUpperCase();
			text = strings[42];
			break;
		case 11:	
			pageTitle = strings[37].toUpperCase();
			text = strings[43];
			break;
		case 12:	
			pageTitle = strings[38].toUpperCase();
			text = strings[44];
			break;
		case 13:
			pageTitle = strings[39].toUpperCase();
			text = strings[45];
			break;
		case 21:
			pageTitle = strings[187].toUpperCase();
			text = getResultText(screen);
			break;
		case 22:
			pageTitle = strings[188].toUpperCase();
			text = getResultText(screen);
			break;
		case 23:
			pageTitle = strings[189].toUpperCase();
			text = getResultText(screen);
			break;
		case 24:
			pageTitle = strings[181].toUpperCase();
			text = getResultText(screen);
			break;
		}
		return text;
	}

	private static int getPanelOffset() {
		int panelOffset = 12;
		if (isNoKey(sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0)) {
			panelOffset = 208 - (207 - getTextHeight(3));
		}
		return 208 - panelOffset;
	}

	private static int getPanelOffsetCopy() {
		int panelOffset = 12;
		if (isNoKey(sessionStarted && menuTop >= 0 ? menuStack[menuTop] : 0)) {
			panelOffset = 208 - (207 - getTextHeight(3));
		}
		return 208 - panelOffset;
	}

	private static void animateBall() {
		drawBackdrop();
        ballX += ballVelX * frameDelta;
		ballY += ballVelY * frameDelta;
		ballY += 2 * frameDelta;
		if (ballX > 32768 - 22249 && ballVelX > 0) {
			ballVelX = -ballVelX;
			ballY += 1 << 7;
			if (ballVelY > 0) {
				ballVelY = (nextRandom() % 4) + 4;
			} else {
				ballVelY = -((nextRandom() % 4) + 4);
			}
		}
		if (ballX < -16384 + 14057 && ballVelX < 0) {
			ballVelX = -ballVelX;
			ballY += 1 << 7;
			if (ballVelY > 0) {
				ballVelY = (nextRandom() % 4) + 4;
			} else {
				ballVelY = -((nextRandom() % 4) + 4);
			}
		}
		if (ballY > 32768 - 22607 && ballVelY > 0) {
			ballVelY = -ballVelY;
		}
		if (ballY < -16384 + 14415 && ballVelY < 0) {
			ballVelY = -ballVelY;
		}
		// fixed-point position scaled to screen pixels
		int ballPixelX = (ballX * 176) >> 13;
		int ballPixelY = (ballY * 208) >> 13;
		drawFrame(28, ballPixelX, ballPixelY, 3, 0);
		drawFrame(29, ballPixelX - 9, ballPixelY - 9, 3, 0);
		drawFrame(29, ballPixelX + 9, ballPixelY - 9, 3, 4);
		drawFrame(30, ballPixelX - 9, ballPixelY - 9, 3, 0);
		drawFrame(30, ballPixelX + 9, ballPixelY - 9, 3, 0);
		drawFrame(31, ballPixelX, ballPixelY + 4, 17, 0);
	}

	private static void initLevel() {
        reset();
        loadFrames(3);
        theme = -1;
        loadModeScores();
        loadStrings(2);
		loadSounds(1);
        quitRequested = false;
        decorImages = new int[4];
        decorSpeeds = new int[4];
        decorX = new int[4];
        decorY = new int[4];
		presetCells = loadIntResource(0, 1162, 244, null);
        player = new GameState();
        actors = new Actor[30];
        for (int i = 0; i < actors.length; i++) {
			actors[i] = new Actor();
        }
        colorWeights = new int[180 / 36];
        colorWeights[0] = 142;
        colorWeights[1] = 239;
        colorWeights[2] = 286;
        colorWeights[3] = 95;
        colorWeights[4] = 262;
        neighbors = new int[180];
        connections = new int[180];
        for (int i = 0; i < neighbors.length; i++) {
            neighbors[i] = -1;
            connections[i] = -1;
        }
		tileFrames = loadIntResource(0, 298, 864, null);
        bonusToggle = 1;
        tutorialTileA = -1;
        tutorialTileB = -1;
		arrows = new Arrow[50];
        for (int i = 0; i < arrows.length; i++) {
			arrows[i] = new Arrow();
        }
        dialogOpen = false;
        chestOpen = false;
        projectileSpeed = 0;
        bullets = new Bullet[500];
        for (int i = 0; i < bullets.length; i++) {
			bullets[i] = new Bullet();
        }
        popups = new Popup[10];
        for (int i = 0; i < popups.length; i++) {
			popups[i] = new Popup();
        }
        levelThresholds = loadIntResource(0, 2206, 160, null);
        shakePhase = 512;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        progressShown = 0;
        lifeFlashTimer = 0;
        scoreBlinkTimer = 0;
        musicPending = false;
        decorImages[0] = themeFarDecorImage();
        decorImages[1] = themeMidDecorImage();
        decorImages[2] = themeMidDecorImage();
        decorImages[3] = themeNearDecorImage();
		decorSpeeds[0] = 1;
		decorSpeeds[1] = 2;
		decorSpeeds[2] = 2;
		decorSpeeds[3] = 3;
        decorX[0] = (nextRandom() & 8191) << 2;
        decorX[1] = (nextRandom() & 8191) << 2;
        decorX[2] = (nextRandom() & 8191) << 2;
        decorX[3] = (nextRandom() & 8191) << 2;
		decorY[0] = nextRandom() & 255;
		decorY[1] = nextRandom() & 255;
		decorY[2] = nextRandom() & 255;
		decorY[3] = nextRandom() & 255;
        mascotLift = 0;
        mascotMood = 1;
        mascotCue = -1;
        blinkTimer = 0;
        doubleBlink = false;
        leftPupilX = 0;
        leftPupilY = 0;
        rightPupilX = 0;
        rightPupilY = 0;
		eyeMode = 1;
        bobMode = 0;
        headwearMode = 1;
		modeTimer = 0;
        mascotX = 0;
        mascotY = 0;
        motionRange = 0;
        resetRound();
        cursorColumn = 0;
        cursorRow = 0;
		if (tutorialMode){
			cursorRow--;
		}
        exitCounter = 0;
		canTurn = false;
        sceneCounter = 0;
        columnCount = 5;
        dropStep = 0;
        gamePhase = 0;
        frameDrawn = false;
        bannerActive = false;
        entryPromptReady = false;
        celebrationTimer = 0;
        journeyComplete = false;
        soundResetPending = true;
        player.fireInterval = 0;
        player.expertMode = false;
        player.lives = 14;
        player.shownLives = 14;
        player.score = 0;
        player.alive = true;
        player.phaseTimer = 1000;
        player.hurt = false;
        player.jumping = false;
        player.pendingScore = 0;
        player.keys = 0;
        player.gems = 0;
        player.kills = 0;
        player.onGround = false;
        player.posX = 0;
        player.threshold = 0;
        player.posY = 0;
        player.velX = 0;
        player.velY = 0;
        player.shielded = false;
        player.invisible = false;
        player.stamina = 2000;
        player.turnDirection = -1;
        player.startTime = (int) (System.currentTimeMillis() / 1000);
        int topScore = -1;
        boolean useScoreTable = true;
        switch (levelId) {
            case 181:
                setTheme(3);
                break;
            case 188:
                setTheme(1);
                break;
            case 189:
                setTheme(2);
                break;
			case 190:
				useScoreTable = false;
				break;
            default:
                setTheme(0);
                break;
        }
        if (useScoreTable) {
            // takes the first slot with a non-zero entry, else the last slot checked
            for (int i = 0; i < 10; i++) {
                int entryLevel = highScores[i + 20];
                topScore = highScores[i];
                if (entryLevel != 0) {
                    break;
                }
            }
            if (highScores != null) {
                for (int i = 0; i < 20; i++) {
				    highScoreNames[i] = null;
                }
			    highScores = null;
                highScoreNames = null;
            }
        }
        player.targetScore = topScore;
        player.settling = false;
        player.shieldTime = 0;
        player.speedTime = 0;
        player.powerTime = 0;
        player.freezeTime = 0;
		player.magnetTime = 0;
        player.doubleTime = 0;
        player.levelIndex = 0;
        player.level = 1;
        player.hasKey = false;
		player.keyTimer = 0;
        player.hasMap = false;
        player.mapTimer = 0;
        player.hasCompass = false;
        player.canMove = true;
        player.climbing = false;
        player.swimming = false;
        player.flying = false;
        player.flyTime = 0;
        player.bounceTime = 0;
        player.slideTime = 0;
        player.stunTime = 0;
        player.burnTime = 0;
        player.poisonTime = 0;
        player.slowTime = 0;
        player.blinkTime = 0;
        player.comboCount = 0;
        player.comboTimer = 0;
        player.zoom = 8192;
        player.flashTime = 0;
        player.bossFight = false;
        player.hitTimer = 0;
        player.pushX = 0;
		player.pushY = 0;
        player.pushTime = 0;
        topRed = 0;
        topGreen = 0;
        topBlue = 0;
        midRed = 0;
		midGreen = 0;
        midBlue = 0;
        lowRed = 0;
        lowGreen = 0;
        lowBlue = 0;
        if (levelId == 183) {
            levelId = 181;
            player.level = flags[3];
            player.levelIndex = (byte) (player.level - 1);
            if (player.levelIndex > 0 && player.levelIndex < levelThresholds.length) {
                player.threshold = levelThresholds[player.levelIndex - 1];
            }
            if (player.level < 5 && (!player.expertMode || player.level < 3)) {
                narrowBoard = true;
            } else {
                narrowBoard = false;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(replacePlaceholder(strings[249], player.level + "", 1));
			showDialog(buffer.toString(), 1235, true, false);
        }
        switch (tutorialMode ? levelAfterTutorial : levelId) {
            case 181:
                player.fireInterval = 10000;
                break;
            case 186:
            case 187:	
                player.fireInterval = 10000;
            	break;
            case 189:
                player.fireInterval = 6000;
                break;
			case 190:
				player.fireInterval = 6000;
				break;
            default:
                player.fireInterval = 8000;
                break;
        }
        player.active = true;
        resetEntities();
        setupGrid();
        if (resumePending) {
            restoreGame();
            switch (levelId) {
                case 186:
                    narrowBoard = true;
                    break;
            }
            StringBuffer buffer = new StringBuffer();
            switch (levelId) {
                case 181:
                    buffer.append(replacePlaceholder(strings[248], player.level + "", 1));
                    if (player.level < 5 && (!player.expertMode || player.level < 3)) {
                        narrowBoard = true;
                    } else {
                        narrowBoard = false;
                    }
                    break;
                case 187:	
                    buffer.append(strings[244]);
                    break;
                case 188:
                    buffer.append(strings[245]);
                    break;
				case 189:	
					buffer.append(strings[246]);
					break;
				case 190:	
					buffer.append(strings[247]);
					break;
            }
            showDialog(buffer.toString(), 1235, true, false);
            resumePending = false;
        } else {
            frameDrawn = true;
        }
        freeMemory();
        gameOver = false;
        statsShown = false;
        timeUpShown = false;
        flags[13] = 1;
        saveOptions();
    }

    private static void exitLevel() {
		if(gamePhase != 8) {
			if(!tutorialMode) { // the tutorial is never saved (saveGame): Continue stays as it was
				codeTable[2734] = 0;
			}
		} else {
			codeTable[2734] = 2;
		}
		if (flags[3] > 0) {
			codeTable[2850] = 2;
			codeTable[2854] = 0;
			codeTable[2858] = 0;
			codeTable[2862] = 0;
		} else {
			codeTable[2850] = 0;
			codeTable[2854] = 2;
			codeTable[2858] = 2;
			codeTable[2862] = 2;
		}
        if (refillTiles != null) {
            refillTiles = null;
        }
        if (presetCells != null) {
            presetCells = null;
        }
        if (levelThresholds != null) {
            levelThresholds = null;
        }
        for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
        }
        actors = null;
        colorWeights = null;
        neighbors = null;
		connections = null;
        tileFrames = null;
		for (int i = 0; i < arrows.length; i++) {
			arrows[i] = null;
		}
		arrows = null;
        for (int i = 0; i < bullets.length; i++) {
			bullets[i] = null;
        }
        bullets = null;
        for (int i = 0; i < popups.length; i++) {
			popups[i] = null;
        }
        popups = null;
        decorImages = null;
        decorSpeeds = null;
        decorX = null;
        decorY = null;
        player = null;
        freeMemory();
        unloadTheme();
        unloadFrames(3);
		clearStrings(2);
        if (audioReady) {
            stopGroup(1);
            if (soundBankLoaded[1]) {
				short firstSound = codeTable[2549];
                short soundCount = codeTable[2547];
                for (int i = firstSound; i < firstSound + soundCount; i++) {
                    int type = byteTable[i + 3887];
                    if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                        int soundIndex = codeTable[i + 2550];
                        if (players[soundIndex] != null) {
                            players[soundIndex].close();
                            players[soundIndex] = null;
                        }
                    }
                }
                soundBankLoaded[1] = false;
            }
        }
        freeMemory();
        musicPending = true;
        selectedItem = -1;
		if(levelId != 190 && gamePhase == 8) {
			if(levelId == 187 || levelId == 186) {
				nextScreen = 21;
			} else if(levelId == 188) {
				nextScreen = 22;
			} else if(levelId == 181) {
                nextScreen = 24;
			} else {
				nextScreen = 23;
			}
		}
    }

    private static void drawLabel(int font, String text, int x, int y, int anchor) {
		if (font == 7) {
			drawText(font, text, x, y - 1 + 2, anchor);
		} else {
			drawText(font, text, x, y, anchor);
		}
    }

	private static void drawSmallText(int font, String text, int x, int y, int anchor) {
		drawText(3, text, x, y, anchor);
	}

    private static void initMenu() {
        softKeyOverride = -1;
        reset();
        backdropX = new int[16];
        backdropY = new int[16];
        backdropFrames = new int[4];
        backdropSpeeds = new int[4];
        backdropFrames[0] = 32;
        backdropFrames[1] = 33;
        backdropFrames[2] = 33;
        backdropFrames[3] = 34;
        backdropSpeeds[0] = 1;
        backdropSpeeds[1] = 2;
        backdropSpeeds[2] = 2;
        backdropSpeeds[3] = 3;
        for (int i = 0; i < 16; i++) {
            backdropX[i] = (nextRandom() & 8191) << 2;
            backdropY[i] = nextRandom() & 8191;
        }
        firstDriftY = -13862;
        secondDriftY = -7955;
		thirdDriftY = -(1 << 11);
		if (getOkLabelId() != -1) {
			int softKeyWidth = measureText(3, strings[getOkLabelId()]) + 22;
			int softKeyNode = createLabeledNode(6, 0, strings[getOkLabelId()], 176 - softKeyWidth, 0, softKeyWidth, 22);
			setFlags(softKeyNode, 128, false);
            addEdge(softKeyNode, KEY_OK, 1);
		}
        switchState(4);
        lastSoundFlag = flags[0];
        playMusic(4, 200, 0);
    }

    private static void drawBackdrop() {
        for (int i = 0; i < 16; i++) {
			int x = (backdropX[i] * 176) >> 15;
			int y = (backdropY[i] * 208) >> 13;
			drawFrame(backdropFrames[i & 3], x, y, 3, 0);
			backdropX[i] -= frameDelta * backdropSpeeds[i & 3];
			if (backdropX[i] < -(1 << 13)) {
                backdropX[i] = (1<<15) + (1<<13);
            }
        }
    }

	private static void resetEntities() {
        for (int i = 0; i < 30; i++) {
			actors[i].screenY = 0;
			actors[i].screenX = 0;
			actors[i].connected = false;
			actors[i].visible = false;
            actors[i].hurt = false;
            actors[i].dying = false;
            actors[i].facingLeft = false;
            actors[i].onGround = false;
            actors[i].frozen = false;
            actors[i].burning = false;
            actors[i].attacking = false;
            actors[i].jumping = false;
			actors[i].velX = 0;
			actors[i].velY = 0;
			actors[i].health = 0;
			actors[i].frame = 0;
			actors[i].turnProgress = 0;
			actors[i].state = 0;
            actors[i].type = -1;
            actors[i].targetX = -1;
            actors[i].targetY = -1;
            actors[i].spawnX = -1;
            actors[i].spawnY = -1;
			actors[i].timer = 0;
			actors[i].counter = 0;
		}
        for (int i = 0; i < 50; i++) {
			arrows[i].active = false;
            arrows[i].hit = false;
			arrows[i].timer = 0;
            arrows[i].x = -1;
            arrows[i].y = -1;
            arrows[i].targetX = -1;
            arrows[i].targetY = -1;
            arrows[i].frame = 0;
            arrows[i].lastTarget = -1;
            arrows[i].targetIndex = -1;
            arrows[i].kind = -1;
            arrows[i].damage = 0;
			arrows[i].age = 0;
            arrows[i].flipped = false;
            arrows[i].piercing = false;
            arrows[i].bouncing = false;
            arrows[i].fading = false;
        }
        for (int i = 0; i < 500; i++) {
			bullets[i].life = 0;
		}
        for (int i = 0; i < 10; i++) {
			popups[i].timer = 0;
            popups[i].x = -1;
            popups[i].y = -1;
            popups[i].value = 0;
        }
    }

  private static void setSpeedByLevel() {
    int level = levelId;
    if (tutorialMode) {
      level = levelAfterTutorial;
    }
    switch (level) {
      case 181:
        if (levelThresholds == null) {
          setDifficulty(0);
        }
        else if (player.level <= 5)
          setDifficulty(0);
        else if (player.level <= 12)
          setDifficulty(1);
        else if (player.level <= 18)
          setDifficulty(2);
        else if (player.level <= 24)
          setDifficulty(3);
        else if (player.level <= 30)
          setDifficulty(5);
        else
          setDifficulty(4);
        break;
      default:
        setDifficulty(0);
        break;
      case 188:
        setDifficulty(2); 
        break;
      case 190:
        setDifficulty(1);
        break;
      case 187:
        setDifficulty(0); 
        break;
      case 189:
        setDifficulty(4);
        break;
    }
  }

  private static void drawLives() {
    int offy = getPanelOffsetCopy();
    if (!tutorialMode) {
      drawFrame(60, 82 << 1, offy, 3, 0);
      drawFrame(63, 82 << 1, offy, 3, 0);
    }
    else {
      drawFrame(60, 82 << 1, offy, 3, 0);
      drawFrame(71, 82 << 1, offy, 3, 0);
    }
  }

  private static void setupGrid() {
    if (tutorialMode) {
      tutorialStep = 0;
      bonusToggle = presetCells[0];
      refillTiles = loadIntResource(0, 1406, 800, null);
    }
    for (int col = 0; col < columnCount; col++) {
      for (int row = 0; row < 6; row++) {
        int cell = col + row * columnCount;
        resetActor(cell, (byte) (col - 2), (byte) (row - 2));
        if (tutorialMode && cell >= 5 && cell <= 24 && presetCells != null) {
          byte presetKind = (byte) presetCells[(cell - 5) * 3 + 1];
          int presetRotation = presetCells[(cell - 5) * 3 + 2];
          boolean presetTarget = presetCells[(cell - 5) * 3 + 3] == 1;
          if (tutorialStep <= 36) {
            actors[cell].type = presetKind;
            actors[cell].rotation = presetRotation;
            actors[cell].tutorialTarget = presetTarget;
            actors[cell].frame = actors[cell].type * 6 * 3;
            actors[cell].frame += actors[cell].rotation * 3;
            actors[cell].turnProgress = 100;
          }
        }
        // Six neighbour links per cell: up, upper right, lower right,
        // down, lower left, upper left (-1 where there is none).
        if (row == 0) {
          neighbors[cell * 6] = -1;
        } else {
          neighbors[cell * 6] = cell - 5;
        }
        if (row == 5) {
          neighbors[cell * 6 + 3] = -1;
        } else {
          neighbors[cell * 6 + 3] = cell + 5;
        }
        if (col == 4) {
          neighbors[cell * 6 + 1] = -1;
          neighbors[cell * 6 + 2] = -1;
        } else if ((col & 1) == 1) {
          if (row == 0) {
            neighbors[cell * 6 + 1] = -1;
          } else {
            neighbors[cell * 6 + 1] = cell - 4;
          }
          neighbors[cell * 6 + 2] = cell + 1;
        } else {
          neighbors[cell * 6 + 1] = cell + 1;
          if (row == 5) {
            neighbors[cell * 6 + 2] = -1;
          } else {
            neighbors[cell * 6 + 2] = cell + 6;
          }
        }
        if (col == 0) {
          neighbors[cell * 6 + 5] = -1;
          neighbors[cell * 6 + 4] = -1;
        } else if ((col & 1) == 1) {
          if (row == 0) {
            neighbors[cell * 6 + 5] = -1;
          } else {
            neighbors[cell * 6 + 5] = cell - 6;
          }
          neighbors[cell * 6 + 4] = cell - 1;
        } else {
          neighbors[cell * 6 + 5] = cell - 1;
          if (row == 5) {
            neighbors[cell * 6 + 4] = -1;
          } else {
            neighbors[cell * 6 + 4] = cell + 4;
          }
        }
        int above = neighbors[cell * 6];
        if (above != -1 && actors[above].type == 8) {
          actors[cell].rotation = 0;
        }
        actors[cell].frame = actors[cell].type * 6 * 3;
        actors[cell].frame += actors[cell].rotation * 3;
        actors[cell].turnProgress = 100;
      }
    }
  }

  private static void showLevelMessage() {
    StringBuffer buffer = new StringBuffer();
    if (levelId == 181) {
      buffer.append(replacePlaceholder(strings[204], "" + player.level, 1));
    } else {
      buffer.append(strings[203]);
    }
    showDialog(buffer.toString(), 1235, true, false);
  }

  private static void showStats() {
    final StringBuffer sb = new StringBuffer();
    sb.append(strings[238]);
    sb.append(replacePlaceholder(strings[242],
      formatNumber(player.score), 1));
    sb.append(replacePlaceholder(strings[239],
      formatNumber(player.misses), 1));
    sb.append(replacePlaceholder(strings[240],
      formatNumber(player.escapes), 1));
    sb.append(replacePlaceholder(strings[243],
      formatNumber(player.kills), 1));
    sb.append(replacePlaceholder(strings[241],
      formatNumber(player.drops), 1));
    showDialog(sb.toString(), 1235, true, false);
  }

  private static void showNotice() {
    showDialog(strings[212], 1235, true, false);
  }

  private static void updateGrid() {
    if (player.hitCount == 0 && player.litCount > 0) {
      player.chainFormed = false;
      for (int idx = 0; idx < 30; ++idx) {
        actors[idx].charge = 0;
        actors[idx].shotsFired      = 0;
      }
      for (int col = 0; col < columnCount; ++col) {
        for (int row = 5; row >= 0; --row) {
          int index = col + row * columnCount;
          if (actors[index].connected && actors[index].lit) {
            if (actors[index].type < 5) {
              if (actors[index].type != 9) {
                actors[index].type  = 9;
                actors[index].scored = false;
              
                if (levelId == 181 && actors[index].levelUpTile) {
                  completeLevel(index);
                }
                player.drops++;
                spawnCellEffects(index, 3);
                spawnCellEffects(index, 4);
                playSound(11, 128, 1);
                player.boardChanged   = true;
                player.delayTimer = 300;
                player.shieldToggle = !player.shieldToggle;
                updatePaths();
              }
            }
            else {
              actors[index].connected = false;
              actors[index].lit      = false;
            }
          }
        }
      }
      int levelUpCell = -1;
      for (int col = 0; col < columnCount; col++) {
        for (int row = 5; row >= 0; row--) {
          int cell = col + row * columnCount;
          if (actors[cell].type <= 5 && actors[cell].lift <= 512<<10) {
            int belowCell = neighbors[cell * 6 + 3];
            if (belowCell != -1 && actors[belowCell].type == 9) {
              actors[belowCell].type = actors[cell].type;
              actors[belowCell].posY = actors[cell].posY;
              actors[belowCell].rotation = actors[cell].rotation;
              actors[belowCell].levelUpTile = actors[cell].levelUpTile;
              actors[belowCell].frame =
                  actors[belowCell].type * 6 * 3;
              actors[belowCell].frame +=
                  actors[belowCell].rotation * 3;
              actors[belowCell].turnProgress = 100;
              actors[belowCell].connected = actors[cell].connected;
              actors[belowCell].lift = 827 << 10;
              actors[belowCell].liftVelocity = actors[cell].liftVelocity - 2048;
              if (!actors[cell].scored) {
                player.pendingScore += 1;
                addPopup(
                    actors[cell].screenX, actors[cell].screenY, 1);
              }
              actors[cell].type = 9;
              actors[cell].scored = false;
              actors[cell].levelUpTile = false;

              playSound(11, 128, 1);
              player.drops++;
              updatePaths();
              player.boardChanged = true;
              player.delayTimer = 300;
            } 
          }
        }
      }
      if(player.delayTimer<=0){
        if(player.boardChanged){
          switch(levelId)
          {
            default:
              player.fireInterval -= 175;
              break;

            case 189:
              player.fireInterval -= 200;
              break;

            case 186:
            case 187:
              player.fireInterval -= 150;
              break;

            case 190:
              break;

            case 181:
              break;
          }    
          if(player.fireInterval<1000)
            player.fireInterval=1000;
        }
        if(player.rewardGiven)
        {
          player.hasLives=true;
          player.bonus++;
        }
        player.rewardGiven=false;
        player.boardChanged=false;
        player.comboCount=0;
        if(tutorialMode&&(9==tutorialStep||14==tutorialStep||19==tutorialStep||24==tutorialStep||29==tutorialStep||32==tutorialStep||35==tutorialStep||38==tutorialStep))
          advanceTutorial();

        for (int k=0; k<columnCount; k++) {
          for (int l=5; l>=0; l--) {
            int n = k+l*columnCount;
            if (actors[n].type == 9) {
            
              resetActor(n, (byte)(k-2), (byte)(l-2));

              if(player.levelUpTiles>0&&(!narrowBoard||k<=2)&&(levelUpCell==-1||(nextRandom()&1)==1))
              {
                if(levelUpCell!=-1)
                  actors[levelUpCell].levelUpTile=false;

                levelUpCell=n;
                actors[n].levelUpTile=true;
              }

              if(tutorialMode)
              {
                if(tutorialStep<=36)
                {
                  for(int refillSlot = 0; refillSlot < 20; refillSlot++)
                  {
                    if (refillTiles[(k * 20 << 1) + (refillSlot << 1)] != -1) {
                      int refillRotation = refillTiles[(k * 20 << 1) + (refillSlot << 1) + 1];
                    
                      actors[n].type = (byte)refillTiles[(k * 20 << 1) + (refillSlot << 1)];
                      actors[n].rotation = refillRotation;
                    
                      actors[n].frame = actors[n].type * 6 * 3;
                      actors[n].frame += (actors[n].rotation) * 3;
                      actors[n].turnProgress = 100;
                    
                      refillTiles[(k * 20 << 1) + (refillSlot << 1)] = -1;  
              
                      break;
                    }
                  }
                }
              }else{
                int straightBelow = 1;

                if(l==1&&gamePhase>3)
                {
                  for(int pL=0;pL<3;pL++)
                    if(actors[k+(l+1)*5].type!=0)
                      straightBelow=0;

                  if(straightBelow!=0)
                    if((nextRandom()&1)==1)
                      actors[n].type   = 4;
                    else
                      actors[n].type   = 1;
                }
              }

              player.delayTimer=300;

              actors[n].frame   = actors[n].type * 6 * 3;
              actors[n].frame += actors[n].rotation * 3;
              actors[n].turnProgress   = 100; 
            }
          }
        }
      }
      if(player.levelUpTiles>0&&levelUpCell!=-1){

        if(!player.hintGiven&&player.level==1)
        {
          showDialog(strings[206], 1235, true, false);
          player.hintGiven=true;
          playSound(22, 128, 1);
        }
        player.levelUpTiles--;
        player.hintTimer   = 3000; 

        scoreBlinkTimer = 0;
      }
    }
  }

  private static void updateFrame() {
    if (player.hasTimeLimit && player.level > 5) {
      if (player.timeRemaining > 0) {
        player.timeRemaining -= frameDelta;
        if (player.timeRemaining <= 0) {

          player.roundTimer = 2000;

        }
      }
    }
    if (skipTutorialPending) {
      skipTutorialPending = false;
      skipTutorial();
    }
    if (bannerActive) {
      for (int k=0; k<30; k++) {
        updateTile(k);
      }
      if (journeyComplete) {
        for (int k=0; k<500; k++)
          updateEffect(k);
      }
      return;
    }
    if (bannerActive) {
      for (int k=0; k<30; k++) {
        updateTile(k);
      }
      if (!player.rewardGiven && tutorialStep < 35) {
        player.multiplier = 0;
      }
      return;
    }
    boolean tilesWereMoving = player.tilesMoving;
    player.tilesMoving = false;
      
    for (int k=0; k<30; k++) {
      updateTile(k);
      if (absValue(actors[k].liftVelocity) > (256 * frameDelta)) {
        player.delayTimer = 300;
      }
      if (actors[k].lit)
        player.litCount++;
    }
    if (player.hasLives && !player.tilesMoving) {
      onChainComplete();
      player.hasLives = false;
    }
    if ((!tutorialMode || tutorialStep < 28) && !player.rewardGiven && player.delayTimer <= 0) {
      if (player.pendingScore > 0)
      {
        short multiplier;
        if (player.multiplier == 0) {
          multiplier = 1;
        } else {
          multiplier = player.multiplier;
        }
        player.score      += player.pendingScore * multiplier;
        player.pendingScore = 0;
      
        if (levelId != 190 && !tutorialMode && player.score > player.threshold && !player.bonusAwarded)
        {
          if (player.introTimer <= 0)
          {
            player.messageTimer = 3000;
            player.alertType = 26;
            player.bannerSlide = 8192;
          }
          player.bonusAwarded = true;
          playSound(22, 128, 1);
          setEyeMode(5);
      
          setBobMode(2);
          setHeadwearMode(3);
        }
      }
      player.multiplier = 0;
    }
    if (mascotCue != -1) {
      mascotCue = -1;
    }
    if (tilesWereMoving && !player.tilesMoving)
      player.chainPending = true;
    if(tutorialMode&&!player.tilesMoving)
      if(10==tutorialStep||15==tutorialStep||20==tutorialStep||25==tutorialStep||30==tutorialStep||33==tutorialStep||36==tutorialStep||39==tutorialStep)
        advanceTutorial();
    if (player.introTimer <= 0 && player.outroTimer <= 0) {
      dropStep   = frameDelta;
      for (int k=0; k<50; k++) {
        if ((!player.hasTimeLimit || player.level <= 5) && !gameOver) {
          boolean isMoving = false;
          boolean stepArrow = false;
          if (arrows[k].active) {
            if (arrows[k].animTimer >= 100) {
              arrows[k].animTimer -= 100;
            }
            if (dropStep > 16) {
              stepArrow = moveProjectile(k, dropStep);
            } else {
              arrows[k].accum += dropStep;
              if (arrows[k].accum > 16) {
                arrows[k].accum = arrows[k].accum - 16;
                stepArrow   = moveProjectile(k, 16);
              }
            }
          }
          if (stepArrow) {
            arrows[k].x = arrows[k].targetX;
            arrows[k].y = arrows[k].targetY;
            int reachedCell = arrows[k].targetIndex; 
            
            if (arrows[k].fromPlayer) {
              actors[reachedCell].lit = true;
            }
            if (actors[reachedCell].type == 7 || actors[reachedCell].type == 3) {
              if (arrows[k].fromPlayer) {
                if (arrows[k].active) {
                  spawnEffectBurst(k, 10);
                  player.kills++;
                  player.pendingScore += 2;
                  addPopup(arrows[k].x, arrows[k].y, 2);
                  spawnEffectBurst(k, 1);
                  arrows[k].active = false;
                  
                  addDrop();
                
                  if (tutorialStep == 22) {
                    advanceTutorial();
                  }
                }
              } else {
                if (arrows[k].active) {
                  player.kills++;
                  player.pendingScore++;
                  addPopup(arrows[k].x, arrows[k].y, 1);
                  spawnEffectBurst(k, 1);
                  arrows[k].active = false;
                
                  addDrop();
                }
              }
            } else {
              int q2 = 0;
              do {
                if (canFlow(k, reachedCell, 3, q2))
                  isMoving = retarget(k, reachedCell, 3);
                if (canFlow(k, reachedCell, 2, q2)) {
                  if (!isMoving) {
                    isMoving = retarget(k, reachedCell, 2);
                  } else {
                    spawnEffectBurst(k, 0);
                    spawnProjectile(reachedCell, 2, arrows[k].fromPlayer, arrows[k].originCell);
                    arrows[k].launched = false;
                  }
                }
                if (canFlow(k, reachedCell, 4, q2)) {
                  if (!isMoving) {
                    isMoving = retarget(k, reachedCell, 4);
                  } else {
                    spawnEffectBurst(k, 0);
                    spawnProjectile(reachedCell, 4, arrows[k].fromPlayer, arrows[k].originCell);
                    arrows[k].launched = false;
                  }
                }
                q2++;
              } while (!isMoving && q2 == 1);
              if (!hasOpening(reachedCell, 3) && !hasOpening(reachedCell, 4) && !hasOpening(reachedCell, 2)) {
                spawnEffectBurst(k, 2);
                arrows[k].active = false;
                if (arrows[k].fromPlayer) {
                  addDrop(); 
                }
              }
            }
          } else {
            arrows[k].blocked = false;
            if (arrows[k].targetIndex == -1 || !hasOpening(arrows[k].targetIndex, wrapDirection(arrows[k].heading + 3))) {
              if (arrows[k].active) {
                if (arrows[k].nearTarget) {
                  spawnEffectBurst(k, 2);
                  arrows[k].active = false;
                  
                  if (arrows[k].fromPlayer) {
                    addDrop(); 
                  }
                } else {
                  arrows[k].blocked = true; 
                }
              }
            }
          }
        }
        if (arrows[k].fromPlayer && arrows[k].active) {
          player.hitCount++;
        }
      }
    }
    if (player.bannerDrawn) {
      if (player.bannerSlide != 0) {
        for (int k=0; k<7; k++) {
          for (int l=0; l<500; l++) {
            if (bullets[l].life <= 0) {

              if((l&1)==0)
                spawnEffect(l, 2, player.bannerSlide+4096,player.bannerY);
              else if((k&1)==0)
                spawnEffect(l, 2, player.bannerSlide+4096+2048,player.bannerY);
              else
                spawnEffect(l, 2, player.bannerSlide+4096-2048, player.bannerY);
              l = 500;
            }
          }
        }
      }
      player.bannerDrawn = false;
    }
    for (int k=0; k<500; k++)
      updateEffect(k);
    for (int k=0; k<10; k++) {
      if (popups[k].timer > 0)
      {
        popups[k].timer -= frameDelta;
        popups[k].y -= 3*frameDelta;
      }
    }
    updateGrid();
    if (player.delayTimer > 0) {
      player.settling = true;
    }
    if (player.delayTimer <= 0 && player.settling) {
      player.settling = false;
      checkMovesLeft();
    }
    if (player.roundTimer > 0) {
      if(!bannerActive&&player.introTimer<=0)
        player.roundTimer -= frameDelta;
      if (player.hasTimeLimit) {
        if (player.roundTimer > 0 && !timeUpShown) {
          showDialog(strings[205], 1235, true);
          timeUpShown   = true;
          player.roundTimer = 1750;
        }
        if (player.roundTimer <= 1500 && !statsShown) {
          showStats();
          statsShown = true;
        }
      } else {
        if (player.roundTimer <= 1750 && !statsShown) {
          showStats();
          statsShown = true;
        }
      }
      if (player.roundTimer <= 0) {
        player.roundTimer = 0;
        endRound();
      }
    } else if (player.lives <=0)
    {
      boolean allInactive = true;
      for(int i=0;i<50;i++)
      {
        if(arrows[i].active){
          allInactive=false;
          break;
        }
      }
      if(allInactive)
      {
        setEyeMode(4);
        if (player.roundTimer <= 0) {
          player.roundTimer = 2000;
          deleteSave();
        }
      }
    }
    checkExitsFull();
    checkUnlocks();
    if (levelId == 181)
      updateLevelBonus();
    frameDrawn = false;
  }

  private static void updateLevelBonus() {
    if (player.levelIndex >= 0 && player.levelIndex < levelThresholds.length) {
      int scoreTarget = levelThresholds[player.levelIndex];
      if (player.score+player.pendingScore > scoreTarget) {
        player.levelIndex++;
        player.levelUpTiles++;
      }
    }
  }

    private static void completeLevel(int armedCell) {
        actors[armedCell].levelUpTile = false;
        player.level++;
        player.spawnTimer = 0;
        playSound(22, 128, 1);
        for (int i = 0; i < 30; i++) {
            if (actors[i].type < 5) {
                spawnCellEffects(i, 3);
                spawnCellEffects(i, 4);
                actors[i].type = 9;
                if (levelId == 181 && actors[i].levelUpTile) {
                    actors[armedCell].levelUpTile = false;
                    player.level++;
                }
                actors[i].shielded = false;
                actors[i].lit = true;
                actors[i].levelUpTile = false;
                updatePaths();
            }
        }

        if (player.expertMode && player.level > 5) {
            player.holdTime = 2000;
            player.delayTimer = 2048000;
            return;
        }

        player.boardChanged = true;
        player.delayTimer = 300;

        flags[3] = player.level;

        if (player.level >= 5 || (player.expertMode && player.level >= 3)) {

            narrowBoard = false;
        }

        if (player.level > 40 && gamePhase != 8) {
            celebrationTimer = 500;
            journeyComplete = true;

            if ((flags[12] & 2) == 0) {

                checkUnlocks();
            } else {
                if (player.level > 40 && gamePhase != 8) {

                    showNotice();
                    player.cooldown = 2000;
                    flags[3] = 0;

                    deleteSave();
                }
            }
        }

        if (player.level <= 40) {
            if (player.introTimer <= 0) {
                playSound(15, 128, 1);

                if (player.noMovesTimer <= 0) {
                    player.alertType = 211;
                    player.bannerSlide = 8192;
                }
            }
            player.introTimer = 4000;
        }

        saveOptions();
    }

    private static void endRound() {
        deleteSave();

        if (levelId == 190) {
            gamePhase = 8;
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

        if (scoreCategory != category || highScores == null) {
            loadScores(category);
        }

        // first table position that the score beats
        int rank = -1;
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                rank = i;
                break;
            }
        }

        if (rank != -1) {

            reset();

            String name = runDialog(strings[26], "", 23, 8);

            if (levelId == 181) {
                insertHighScore(category, name, player.score, player.level > 40 ? 40 : player.level, player.coinsCount, null);
            } else {
                insertHighScore(category, name, player.score, player.savedCoins, player.coinsCount, null);
            }
        }

        gamePhase = 8;
    }

    private static void spawnCelebration() {

        if ((celebrationTimer -= frameDelta) <= 0) {
            celebrationTimer += 500;

            for (int k = 499; k >= 0; k--) {
                if (bullets[k].life <= 0) {
                    spawnEffect(k, 10, 4096, 8192);
                    break;
                }
            }
        }

        if ((nextRandom() & 3) == 0) {
            spawnCellEffects(25, 9);
        }

        if ((nextRandom() & 3) == 0) {
            spawnCellEffects(27, 9);
        }

        if ((nextRandom() & 3) == 0) {
            spawnCellEffects(29, 9);
        }
    }

    private static void updatePaths() {
        for (int k = 0; k < 50; k++) {
            if (arrows[k].active) {

                boolean popDrop = false;
                int closestIdx = -1;
                int closestDist = 21;

                for (int scanCell = 5; scanCell < 25; scanCell++) {
                    int scanX = actors[scanCell].screenX;
                    int scanY = actors[scanCell].screenY;
                    int dist = distanceMetric(scanX - arrows[k].x << 16, scanY - arrows[k].y << 16);

                    if ((dist >>= 16) < closestDist) {
                        closestDist = dist;
                        closestIdx = scanCell;
                    }
                }

                if (closestIdx > 0
                        && (actors[closestIdx].type == 9
                        || absValue(actors[closestIdx].lift >> 10) > 256 * frameDelta)) {

                    popDrop = true;
                }

                if (!popDrop) {
                    if (actors[arrows[k].lastTarget].type == 9 || actors[arrows[k].targetIndex].type == 9) {
                        int fromX = actors[arrows[k].lastTarget].screenX - 418;
                        int fromY = actors[arrows[k].lastTarget].screenY - 418;
                        int toX = actors[arrows[k].targetIndex].screenX - 418;
                        int toY = actors[arrows[k].targetIndex].screenY - 418;

                        // the cleared cell nearer to the arrow decides
                        if ((distanceMetric(arrows[k].x - fromX << 16, arrows[k].y - fromY << 16) >> 16)
                                < (distanceMetric(arrows[k].x - toX << 16, arrows[k].y - toY << 16) >> 16)) {

                            if (actors[arrows[k].lastTarget].type == 9) {
                                popDrop = true;
                            }
                        } else {
                            if (actors[arrows[k].targetIndex].type == 9) {
                                popDrop = true;
                            }
                        }
                    }
                }

                if (popDrop) {

                    spawnEffectBurst(k, 1);

                    addDrop();

                    arrows[k].active = false;

                    if (arrows[k].fromPlayer) {
                        player.kills++;
                        player.pendingScore += 2;

                        addPopup(arrows[k].x, arrows[k].y, 2);
                    } else {

                        player.kills++;
                        player.pendingScore++;

                        addPopup(arrows[k].x, arrows[k].y, 1);
                    }
                }
            }
        }
    }

    private static void checkMovesLeft() {
        if (player.delayTimer <= 0) {

            for (int i = 0; i < 30; i++) {
                actors[i].hinted = false;
            }

            int startCell = 1;

            if (player.shieldToggle && !narrowBoard) {
                startCell = 3;
            }

            boolean reachable = false;
            if (startCell == 3 && narrowBoard) {
                return;
            }

            if (!(reachable = canReachTarget(startCell, 3)) && !narrowBoard) {
                if (player.shieldToggle) {
                    startCell = 1;
                } else {
                    startCell = 3;
                }
                reachable = canReachTarget(startCell, 3);
            }

            if (!reachable) {
                for (startCell = 0; startCell < 30 && (actors[startCell].type != 3 || !(reachable = canReachTarget(startCell, 3))
                        && !(reachable = canReachTarget(startCell, 4)) && !(reachable = canReachTarget(startCell, 2))); startCell++) {
                }
            }

            if (reachable) {
                actors[startCell].hinted = true;
            }

            if (!reachable) {

                if (player.alertType != 199) {
                    player.noMovesTimer = 3000;
                    player.alertType = 199;
                    player.bannerSlide = 8192;
                }

                if (player.introTimer > 0) {
                    player.introTimer = 7000;
                }

                playSound(11, 128, 1);

                for (int i = 0; i < 30; i++) {
                    if (actors[i].type < 5) {

                        spawnCellEffects(i, 3);
                        spawnCellEffects(i, 4);
                        actors[i].type = 9;
                        if (levelId == 181 && actors[i].levelUpTile) {
                            completeLevel(i);
                        }
                        actors[i].shielded = false;
                        actors[i].lit = true;
                        updatePaths();
                    }
                }

                player.boardChanged = true;
                player.delayTimer = 300;
            }
        }
    }

    private static boolean canReachTarget(int cur, int dir) {
        int next;
        if ((next = neighbors[cur * 6 + dir]) == -1) {
            return false;
        }

        if (dir == 0 || dir == 1 || dir == 5) {
            return false;
        }
        if (narrowBoard && (actors[next].column > 0 || actors[cur].column > 0)) {
            return false;
        }

        switch (actors[next].type) {
            case 0:
                if (canReachTarget(next, dir)) {
                    actors[cur].hinted = true;
                    return true;
                }
                break;

            case 1:
                if (canReachTarget(next, wrapDirection(dir))) {
                    actors[cur].hinted = true;
                    return true;
                }

                if (canReachTarget(next, wrapDirection(dir + 1))) {
                    actors[cur].hinted = true;
                    return true;
                }

                if (canReachTarget(next, wrapDirection(dir - 1))) {
                    actors[cur].hinted = true;
                    return true;
                }

                if (canReachTarget(next, wrapDirection(dir + 2))) {
                    actors[cur].hinted = true;
                    return true;
                }

                if (canReachTarget(next, wrapDirection(dir - 2))) {
                    actors[cur].hinted = true;
                    return true;
                }
                break;

            case 4:
            case 2:
                if (canReachTarget(next, wrapDirection(dir + 1))) {
                    actors[cur].hinted = true;
                    return true;
                }

                if (canReachTarget(next, wrapDirection(dir - 1))) {
                    actors[cur].hinted = true;
                    return true;
                }
                break;

            case 3:
                actors[cur].hinted = true;
                actors[next].hinted = true;
                return true;

            case 7:
                if (dir == 3) {
                    actors[cur].hinted = true;
                    actors[next].hinted = true;
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    private static void drawBanner(int centerY, boolean slideOut) {
        int f = getTextHeight(5);

        int slideX;

        if (bannerActive) {
            player.noMovesTimer = 0;
            player.killsTimer = 0;
            player.exitsFullTimer = 0;
            player.lifeFlash = 0;
            player.introTimer = 0;
            player.chainTimer = 0;
            player.bannerSlide = -8193;
            return;
        }

        if (player.alertType == 0 || player.bannerSlide < -8192) {
            return;
        }

        if (player.bannerSlide <= 0 && !slideOut) {
            player.bannerSlide = 0;
        } else {
            player.bannerSlide -= 30 * frameDelta;
        }

        slideX = player.bannerSlide * 176 / 8192;

        if (player.alertType == 211) {
            centerY = 104;
        }

        player.bannerY = (centerY << 13) / 208;
        player.bannerDrawn = true;

        int barHeight = (f * (176 - absValue(slideX))) / 176;

        int gradientFrom;
        int gradientTo;

        if (player.alertType == 211) {
            gradientFrom = 0x01080D;
            gradientTo = 0x0896FF;
        } else {
            gradientFrom = 0xBC0400;
            gradientTo = 0xF4B700;
        }

        fillGradient(0, centerY - (barHeight >> 1) + f / 3, 176, barHeight, gradientFrom, gradientTo, 16);
        fillGradient(0, centerY - (barHeight >> 1) + f / 3 - 3, 176, 3, gradientTo, gradientFrom, 8);
        fillGradient(0, centerY - (barHeight >> 1) + f / 3 + barHeight, 176, 3, gradientTo, gradientFrom, 8);

        graphics.setColor(0xffffff);

        if (player.alertType != 211) {
            drawLabel(5, strings[player.alertType], slideX + 88, centerY, 17);
        } else {
            String text = strings[211];
            text = replacePlaceholder(text, "" + player.level, 1);

            drawFrame(1006, slideX + 88 - measureText(5, strings[211]), centerY - (barHeight >> 1) + f / 3 + (barHeight >> 1), 6, 0);

            drawLabel(5, text, slideX + 88, centerY, 17);
        }
    }

    private static void drawStatus() {
        if (!tutorialMode) {
            switch (gamePhase) {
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

            String score = formatNumber(player.score);
            String pendingText = formatNumber(player.pendingScore);
            String text = pendingText + " x" + mult;

            drawLabel(7, score, player.barX, player.barY, 36);

            if (scoreBlinkTimer > 0) {
                if ((scoreBlinkTimer & 0x80) == 0) {
                    drawLabel(5, text, player.pendingX, player.pendingY, 20);
                } else {
                    drawLabel(7, text, player.pendingX, player.pendingY, 20);
                }
                scoreBlinkTimer -= frameDelta;
            } else {
                drawLabel(7, text, player.pendingX, player.pendingY, 20);
            }
        }

        if (player.noMovesTimer > 0) {

            player.noMovesTimer -= frameDelta;

            if (player.noMovesTimer <= 0) {

                if (player.introTimer > 0) {
                    player.alertType = 211;
                    player.bannerSlide = 8192;
                }
            }

        } else if (player.cooldown > 0) {

            if (!gameOver) {
                gameOver = true;

                if (player.expertMode) {
                    if (player.level <= 5) {
                        showLevelMessage();
                    }
                } else if (player.level < 40) {
                    showLevelMessage();
                }
            }

        } else {

            if (player.killsTimer > 0) {
                player.killsTimer -= frameDelta;
            }

            if (player.exitsFullTimer > 0) {
                player.exitsFullTimer -= frameDelta;

            }

            if (player.lifeFlash > 0) {
                player.lifeFlash -= frameDelta;

            }

            if (player.introTimer > 0) {
                player.introTimer -= frameDelta;

            }

            if (player.messageFlash > 0 && player.introTimer == 0 && !bannerActive) {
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
                            if (player.level < 5 && (!player.expertMode || player.level < 3)) narrowBoard = true;
                            break;

                        case 186:
                            b.append(strings[235]);
                            break;
                    }

                    showDialog(b.toString(), 1235, true, false);
                }
            }

            if (player.chainTimer > 0) {
                player.chainTimer -= frameDelta;
            }
        }

        drawIconGrid();

        if (player.level <= 40) {
            if (bannerActive) {
                drawBannerBox();
            }

            drawLives();
            paintNodeTree();
        }
    }

    private static boolean checkExitsFull() {
        if (!actors[6].activated) {
            return false;
        }

        if (!actors[8].activated && !narrowBoard) {
            return false;
        }

        if (!actors[25].activated) {
            return false;
        }

        if (!actors[27].activated) {
            return false;
        }

        if (!actors[29].activated && !narrowBoard) {
            return false;
        }

        if (player.exitsFullTimer <= 0 && player.alertType != 200) {

            playSound(15, 128, 1);
            player.pendingScore += 25;
            if (player.introTimer <= 0) {
                player.exitsFullTimer = 3000;
                player.alertType = 200;
                player.bannerSlide = 8192;
            }

            setEyeMode(5);
            setHeadwearMode(2);

        }

        return true;
    }

    private static void updateCursor() {
        if (cursorRow >= -1 && cursorRow <= 2 && cursorColumn >= -2 && cursorColumn <= 2 && player.cooldown <= 0) {
            if (narrowBoard && cursorColumn > 0) {
                canTurn = false;
                return;
            }
            canTurn = true;
            int spriteX = cursorColumn * 18;
            int spriteY = (cursorRow + 1) * 21;

            int cursorDrawX = spriteX - 9;
            int cursorDrawY = spriteY;
            cursorDrawX += offsetX + shakeOffsetX;
            cursorDrawY += offsetY + shakeOffsetY;

            // even columns sit half a cell lower
            if ((cursorColumn & 1) == 0) {
                cursorDrawY += 10;
            }

            int cursor = 1081;
            int cursorTransform = 0;

            int cursorAnchor = 3;
            cursorDrawX += 9;
            cursorDrawY += 10;

            if (player.selectedSlot == exitCounter) {
                cursorTransform |= 4;
            }

            drawFrame(cursor, cursorDrawX, cursorDrawY, cursorAnchor, cursorTransform);
        } else {
            canTurn = false;
        }
    }

    private static void saveGame() {
        if (tutorialMode) {
            return;
        }

        byte[] byteData;

        try {
            saveBuffer = new ByteArrayOutputStream();

            dataOut = new DataOutputStream(saveBuffer);

            dataOut.writeInt(1401102);

            dataOut.writeInt(levelId);

            dataOut.writeInt(player.levelIndex);
            dataOut.writeInt(player.savedScore);
            dataOut.writeInt(player.savedCoins);
            dataOut.writeInt(player.levelUpTiles);
            dataOut.writeInt(player.kills);
            dataOut.writeInt(player.savedTimer);

            dataOut.writeInt(player.score);

            dataOut.writeByte(player.difficulty);

            dataOut.writeByte(player.level);

            dataOut.writeBoolean(player.hasCheckpoint);

            dataOut.writeBoolean(narrowBoard);

            byte dropsLeft = (byte) player.lives;

            for (int k = 0; k < 50; k++) {
                if (arrows[k].active && arrows[k].launched) {
                    dropsLeft++;
                }
            }

            if (dropsLeft > 14) {
                dropsLeft = 14;
            }

            dataOut.writeByte(dropsLeft);

            dataOut.writeInt(1401102);

            for (int j = 5; j < 25; j++) {

                dataOut.writeByte(actors[j].type);

                dataOut.writeByte(actors[j].rotation);
                dataOut.writeBoolean(actors[j].levelUpTile);
            }

        } catch (Exception e1) {
        }

        byteData = saveBuffer.toByteArray();

        saveBuffer = null;
        dataOut = null;

        writeRecord("droplitzSavegame", byteData);

    }

    private static void checkSavedGame() {

        if (((flags[14] + 1) & 1) != 0) {
            return;
        }

        byte[] byteData;

        if ((byteData = readRecord("droplitzSavegame")) == null) {
            return;
        }

        int unknownLevel = 0;

        try {

            dataStream = new ByteArrayInputStream(byteData);

            loadReader = new DataInputStream(dataStream);

            loadReader.readInt();

            int savedLevelId = loadReader.readInt();

            switch (savedLevelId) {
                case 187:
                case 188:
                case 189:
                case 190:
                case 181:
                    levelId = savedLevelId;
                    break;

                default:
                    unknownLevel = 1;
                    break;
            }

            dataStream = null;
            loadReader = null;

        } catch (Exception e) {
        }

        if (unknownLevel == 1) {
            return;
        }

        codeTable[2734] = 0;

        if (flags[13] == 1) {
            tutorialMode = false;
            resumePending = true;
            enterGamePending = true;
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

            player.levelIndex = loadReader.readInt();
            player.savedScore = loadReader.readInt();
            player.savedCoins = loadReader.readInt();
            player.levelUpTiles = loadReader.readInt();
            player.kills = loadReader.readInt();
            player.savedTimer = loadReader.readInt();

            player.score = loadReader.readInt();

            player.difficulty = loadReader.readByte();

            player.level = loadReader.readByte();

            player.hasCheckpoint = loadReader.readBoolean();

            narrowBoard = loadReader.readBoolean();

            setTheme((player.level - 1) % 6);

            player.lives = loadReader.readByte();
            player.shownLives = player.lives;

            loadReader.readInt();

            for (int i = 5; i < 25; i++) {

                actors[i].type = loadReader.readByte();

                actors[i].rotation = loadReader.readByte();

                if (actors[i].type == 9) {
                    resetActor(i, actors[i].column, actors[i].row);
                }

                actors[i].levelUpTile = loadReader.readBoolean();

                actors[i].frame = actors[i].type * 6 * 3;

                actors[i].frame += actors[i].rotation * 3;
                actors[i].turnProgress = 100;

            }

            dataStream = null;
            loadReader = null;

        } catch (Exception e1) {
        }

        deleteSave();
        return false;
    }

    private static void deleteSave() {

        try {
            RecordStore.deleteRecordStore("droplitzSavegame");
        } catch (Exception e) {
        }

        codeTable[2734] = 2;

    }

    private static void updateBoardLayout() {
        if (shakePhase < 512) {
            shakePhase += frameDelta << 2;

            shakeOffsetY = sineTable[(170 + shakePhase) % 512] >> 14;
            shakeOffsetX = shakeOffsetY >> 1;
        } else {
            shakeOffsetY = 0;
            shakeOffsetX = 0;
        }

        mascotY = 25;

        if (levelId == 190) {
            mascotX = 88;
        } else {
            mascotX = 31;
        }

        offsetX = 88;

        if (narrowBoard) {
            offsetX += 18;
        }

        offsetY = 110;
        dropStartY = 208;
    }

	private static void drawGround() {
		int margin = 55;
		if(narrowBoard) {
			margin = 38;
		}
		int x = 88 - margin;
		do {
			drawFrame(themeGroundImage(), x, 96, 24, 0);
			drawFrame(themeGroundImage(), 176 - x - 1, 96, 20, 0);
		} while((x -= frameWidth(themeGroundImage())) > 0);
		int column = 88 - margin - 2;
		int step = 0;
		do {
			for(int i = 0; i < 11; i++) {
				int y = 96 + i*11;
				y += 5;
				// every other column is shifted down
				if((step & 1) == 1) {
					y += 5;
				}
				drawFrame(themeGroundDotImage(), column, y, 3, 0);
				drawFrame(themeGroundDotImage(), 176 - column, y, 3, 0);
			}
			column -= 5;
			step++;
		} while(column > 0);
	}

	private static void drawColumnMarkers() {
		int markerX = actors[20].column*18 + offsetX;
		graphics.setColor(markerColor());
		graphics.fillRect(markerX - 3 - 1, 207, 8, 1);
		graphics.setColor(0);
		graphics.fillRect(markerX - 3, 205, 6, 3);
		int markerX2 = actors[22].column*18 + offsetX;
		graphics.setColor(markerColor());
		graphics.fillRect(markerX2 - 3 - 1, 207, 8, 1);
		graphics.setColor(0);
		graphics.fillRect(markerX2 - 3, 205, 6, 3);
		if(!narrowBoard) {
			int markerX3 = actors[24].column*18 + offsetX;
			graphics.setColor(markerColor());
			graphics.fillRect(markerX3 - 3 - 1, 207, 8, 1);
			graphics.setColor(0);
			graphics.fillRect(markerX3 - 3, 205, 6, 3);
		}
	}

	private static void updatePupils() {
		int leftY = 0;
		int rightY = 0;
		int leftX;
		int rightX;
		switch(eyeMode) {
			case 0:
				leftX = 0;
				leftY = 0;
				rightX = 0;
				rightY = 0;
			break;
			case 1: {
				// look at the cursor
				int x = cursorColumn*18;
				int y = (cursorRow + 1)*21;
				x -= 9;
				int targetX = x + (offsetX + shakeOffsetX);
				int targetY = y + (offsetY + shakeOffsetY);
				if((cursorColumn & 1) == 0) {
					targetY += 10;
				}
				targetX += 9;
				targetY += 10;
				int dx = targetX - (mascotX + 50 >> 1);
				int dy = targetY - (mascotY + 50 >> 1);
				int length = distanceMetric(dx << 16, dy << 16) >> 16;
				int lookX = dx*motionRange/length;
				int lookY = dy*motionRange/length;
				leftX = lookX << 13;
				leftY = lookY << 13;
				rightX = lookX << 13;
				rightY = lookY << 13;
			break;
			}
			case 2: {
				int x = sineTable[32]*motionRange >> 14;
				int y = sineTable[160]*motionRange >> 14;
				leftX = x << 13;
				leftY = y << 13;
				int rightEyeX = sineTable[288]*motionRange >> 14;
				int rightEyeY = sineTable[416]*motionRange >> 14;
				rightX = rightEyeX << 13;
				rightY = rightEyeY << 13;
			break;
			}
			case 3:
				leftX = 0;
				leftY = 0;
				rightX = 0;
				rightY = 0;
			break;
			case 4: {
				int x = sineTable[gameClock%512]*motionRange >> 14;
				int y = sineTable[(gameClock + 128)%512]*motionRange >> 14;
				leftX = x << 13;
				leftY = y << 13;
				rightX = -x << 13;
				rightY = -y << 13;
			break;
			}
			case 5: {
				int x = sineTable[gameClock%512]*motionRange >> 14;
				int y = sineTable[(gameClock + 128)%512]*motionRange >> 14;
				leftX = x << 13;
				leftY = y << 13;
				int rightEyeX = sineTable[(gameClock + 128)%512]*motionRange >> 14;
				int rightEyeY = sineTable[(gameClock + 256)%512]*motionRange >> 14;
				rightX = -rightEyeX << 13;
				rightY = -rightEyeY << 13;
			break;
			}
			case 6:
				if((gameClock & 0x80) == (gameClock + 300 & 0x200)) {
					leftX = motionRange << 13;
					rightX = -motionRange << 13;
				} else {
					leftX = -motionRange << 13;
					rightX = motionRange << 13;
				}
				if((gameClock & 0x400) != 0) {
					leftX = rightX;
					break;
				}
				rightX = leftX;
			break;
			default:
				leftX = 0;
				leftY = 0;
				rightX = 0;
				rightY = 0;
			break;
		}
		// ease towards the target positions
		int divisor;
		if(frameDelta < 3) {
			divisor = 1;
		} else {
			divisor = frameDelta/3;
		}
		leftPupilX += (leftX - leftPupilX)/divisor;
		leftPupilY += (leftY - leftPupilY)/divisor;
		rightPupilX += (rightX - rightPupilX)/divisor;
		rightPupilY += (rightY - rightPupilY)/divisor;
	}

	private static void updateMascotMotion() {
		motionRange = 4;
		hatOffset = 4;
		switch(bobMode) {
			case 1:
				mascotY -= absValue(sineTable[(gameClock >> 1)%512]*(motionRange << 1)) >> 14;
			break;
			case 2:
				mascotX += sineTable[gameClock%512]*motionRange >> 14;
			break;
			default:
			break;
		}
		int divisor;
		if((divisor = frameDelta) == 0) {
			divisor = 1;
		}
		// sink the mascot when no lives are left
		if(player.lives == 0) {
			mascotLift += (147456 - mascotLift)/divisor;
			return;
		}
		mascotLift += (0 - mascotLift)/divisor;
	}

	private static void setEyeMode(int mode) {
		modeTimer = 2000;
		eyeMode = mode;
	}

	private static void setBobMode(int mode) {
		modeTimer = 2000;
		bobMode = mode;
	}

	private static void setHeadwearMode(int mode) {
		modeTimer = 2000;
		headwearMode = mode;
	}

	private static void drawMascot() {
		int mood = 1;
		if(player.alarmTimer > 0) {
			mood = 4;
			if(mascotMood != 4) {
				mascotCue = 20;
			}
		} else if(player.warningLevel > 3) {
			mood = 3;
			if(mascotMood != 3) {
				mascotCue = 19;
			}
		} else if(player.warningLevel > 0) {
			mood = 2;
			if(mascotMood != 2) {
				mascotCue = 18;
			}
		}
		mascotMood = mood;
		drawFrame(28, mascotX, mascotY, 3, 0);
		int eyeState = 1;
		int pupilState = 3;
		if(player.chainTimer > 0) {
			setEyeMode(5);
			setBobMode(1);
			setHeadwearMode(2);
			pupilState = 4;
		}
		// blinking
		if(blinkTimer < 150 && eyeMode != 3) {
			eyeState = 2;
			pupilState = 0;
			if((nextRandom() & 1) == 0) {
				doubleBlink = true;
			} else {
				doubleBlink = false;
			}
		}
		if(doubleBlink && blinkTimer > 250 && blinkTimer < 400) {
			eyeState = 2;
			pupilState = 0;
		}
		switch(headwearMode) {
			case 1:
				drawFrame(31, mascotX, mascotY + hatOffset - (mascotLift >> 13), 17, 0);
			break;
			case 2:
				drawFrame(999, mascotX, mascotY - (mascotLift >> 13), 17, 0);
				drawFrame(1001, mascotX, mascotY - (mascotLift >> 13), 3, 0);
			break;
			case 3:
				drawFrame(1000, mascotX, mascotY - (mascotLift >> 13), 17, 0);
			break;
			default:
			break;
		}
		if(eyeState == 1) {
			if(eyeMode == 3) {
				drawFrame(997, mascotX - 9, (mascotLift >> 13) + mascotY - 9, 3, 0);
			} else {
				drawFrame(29, mascotX - 9, (mascotLift >> 13) + mascotY - 9, 3, 0);
			}
			if(eyeMode == 3) {
				drawFrame(997, mascotX + 9, (mascotLift >> 13) + mascotY - 9, 3, 4);
			} else {
				drawFrame(29, mascotX + 9, (mascotLift >> 13) + mascotY - 9, 3, 4);
			}
		} else {
			drawFrame(997, mascotX - 9, (mascotLift >> 13) + mascotY - 9, 3, 0);
			drawFrame(997, mascotX + 9, (mascotLift >> 13) + mascotY - 9, 3, 4);
		}
		if(pupilState == 3) {
			if(eyeMode != 3) {
				drawFrame(30, mascotX - 9 + (leftPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (leftPupilY >> 13), 3, 0);
			}
			if(eyeMode != 3) {
				drawFrame(30, mascotX + 9 + (rightPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (rightPupilY >> 13), 3, 0);
			}
		} else if(pupilState == 4) {
			if(eyeMode != 3) {
				drawFrame(998, mascotX - 9 + (leftPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (leftPupilY >> 13), 3, 0);
			}
			drawFrame(998, mascotX + 9 + (rightPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (rightPupilY >> 13), 3, 0);
		}
	}

	private static void drawBackground() {
		int backY = 14;
		int backX = 6042;
		int backImage;
		switch(theme) {
			case 1:
				backImage = 1147;
			break;
			case 2:
				backImage = 1171;
			break;
			case 3:
				backImage = 1139;
			break;
			case 4:
				backImage = 1163;
			break;
			case 5:
				backImage = 1155;
			break;
			default:
				backImage = 1131;
			break;
		}
		int laterX = 0;
		int laterY = 0;
		if(backImage == 1171) {
			backX = 7400;
			backY = 40;
		} else if(backImage != 1131) {
			backY = 96 - frameHeight(backImage);
		}
		if(backImage == 1163) {
			// tile the image over the sky area
			int x = 0;
			int y = 0;
			while(true) {
				drawFrame(backImage, x, y, 20, 0);
				x += 167;
				if(x >= 176) {
					x = 0;
					y += 42;
					if(y >= 96) {
						break;
					}
				}
			}
		} else if(theme != 5 && theme != 2) {
			drawFrame(backImage, backX*176 >> 13, backY, 24, 0);
		} else {
			// drawn in front of the decorations
			laterX = backX;
			laterY = backY;
		}
		if(decorImages[3] != themeNearDecorImage()) {
			decorImages[0] = themeFarDecorImage();
			decorImages[1] = themeMidDecorImage();
			decorImages[2] = themeMidDecorImage();
			decorImages[3] = themeNearDecorImage();
		}
		for(int i = 0; i < 4; i++) {
			int x = decorX[i]*176 >> 15;
			int y;
			if(decorImages[i] != 1149 && decorImages[i] != 1141) {
				y = 52 + (decorY[i]*208 >> 13);
			} else {
				y = 96 - (frameHeight(decorImages[i]) >> 1);
			}
			drawFrame(decorImages[i], x, y, 3, 0);
			if(!bannerActive || !tutorialMode) {
				decorX[i] -= frameDelta*decorSpeeds[i];
				if(decorX[i] < -32768) {
					decorX[i] = (8192 << 2) + 8192;
					decorY[i] = nextRandom() & 0xff;
				}
			}
		}
		if(theme == 5 || theme == 2) {
			drawFrame(backImage, laterX*176 >> 13, laterY, 24, 0);
		}
	}

	private static void drawStatusIcons() {
		hudRowY = 91;
		int iconY = getPanelOffset();
		drawFrame(70, 12, iconY, 3, 0);
		if(player.iconVariant == 1) {
			drawFrame(59, 12, iconY, 3, 0);
		} else {
			drawFrame(64, 12, iconY, 3, 0);
		}
		int icon = 44;
		if(player.frozen) {
			icon = 43;
		} else if(player.warningLevel > 0 && !tutorialMode) {
			icon = 42;
		}
		if(icon == 44 && player.movesLeft <= 0 && levelId != 187 && !narrowBoard) {
			if(player.specialCount > 0) {
				icon = 46;
			} else {
				icon = 45;
			}
			if(flags[4] == 0 && !bannerActive) {
				showDialog(strings[209], 1235, true, false);
				saveRequested = true;
			}
		}
		statusIconX = 19;
		statusIconY = 91;
		drawFrame(icon, statusIconX, statusIconY, 17, 0);
	}

	private static void drawProgressBar() {
		if(levelId == 190) {
			return;
		}
		drawNineSlice(88, 10, 79, 41, 1);
		fillGradient(88, 17, 78, 27, 12982784, 16089600, 16);
		int limit = getTextHeight(7);
		player.barX = 93;
		player.barY = 30;
		player.pendingX = 93;
		player.pendingY = 31;
		int overlap;
		if((overlap = player.barY - limit) <= 0) {
			overlap--;
			player.barY -= overlap;
			player.pendingY -= overlap;
		}
		int barTop = player.barY - 3;
		graphics.setColor(12189697);
		graphics.fillRect(player.barX, barTop, 69, 3);
		int percent;
		if(levelId == 181) {
			int previous = 0;
			if(player.level >= 40) {
				percent = 100;
			} else {
				int threshold = levelThresholds[player.level];
				if(player.level > 0) {
					previous = levelThresholds[player.level - 1];
				}
				if(player.score > threshold) {
					percent = 100;
				} else {
					int range;
					if((range = threshold - previous) == 0) {
						range = 1;
					}
					if((percent = (player.score - previous)*100/range) > 100) {
						percent = 100;
					}
				}
			}
		} else if(player.score > player.targetScore) {
			percent = 100;
		} else if(player.targetScore == 0) {
			percent = 100;
		} else if((percent = player.score*100/player.targetScore) > 100) {
			percent = 100;
		}
		if(percent > progressShown && !tutorialMode) {
			progressShown++;
		}
		int filled = 69*progressShown/100;
		graphics.setColor(16750848);
		graphics.fillRect(player.barX, barTop, filled, 3);
		graphics.setColor(16711679);
		graphics.fillArc(player.barX + filled, barTop, 3, 3, 0, 360);
	}

	private static void drawDropRow() {
		if(levelId == 190) {
			return;
		}
		// slide the row while a life is added or removed
		if(player.shownLives > player.lives) {
			player.lifeSlide -= frameDelta << 9;
			if(player.lifeSlide <= 0) {
				player.lifeSlide = 90112;
				player.shownLives--;
			}
		} else if(player.shownLives < player.lives) {
			player.lifeSlide += frameDelta << 9;
			if(player.lifeSlide >= 90112) {
				player.lifeSlide = 90112;
				player.shownLives++;
			}
		}
		lifeRowY = 57;
		if(lifeFlashTimer > 0) {
			lifeFlashTimer -= frameDelta;
		}
		int offset;
		if((player.shownLives & 1) == 0) {
			offset = 0;
		} else {
			offset = -6;
		}
		for(int i = 0; i < player.shownLives; i++) {
			int baseX = offset + 88 - 5;
			int x;
			if(offset >= 0) {
				x = baseX + (player.lifeSlide >> 13 >> 1);
			} else {
				x = baseX - (player.lifeSlide >> 13 >> 1);
				x += 11;
			}
			if(i != 0 || player.shownLives <= player.lives) {
				if(lifeFlashTimer > 0) {
					int y = lifeRowY - ((absValue(sineTable[(i*50 + gameClock)%512]) >> 13)*lifeFlashTimer << 1)/1000;
					if((i & lifeFlashTimer >> 8) != 0) {
						drawFrame(38, x, y, 20, 0);
					} else if((i & lifeFlashTimer >> 6) != 0 && (i & 1) == 0) {
						drawFrame(39, x, y, 20, 0);
					} else {
						drawFrame(39, x, y, 20, 4);
					}
				} else {
					int y = lifeRowY;
					if(player.chainTimer > 0) {
						y -= ((absValue(sineTable[(i*50 + gameClock)%512]) >> 13)*player.chainTimer << 1)/4000;
					}
					drawFrame(36, x, y, 20, 0);
				}
			}
			// alternate placement left and right of the centre
			if(i < player.shownLives) {
				if(offset >= 0) {
					offset = -(offset + 11);
				} else {
					offset = -offset;
				}
			}
		}
	}

	private static int themeTileImage() {
		switch(theme) {
			case 1:
				return 1144;
			case 2:
				return 1168;
			case 3:
				return 1136;
			case 4:
				return 1160;
			case 5:
				return 1152;
			default:
				return 1128;
		}
	}

	private static int themeEdgeImage() {
		switch(theme) {
			case 1:
				return 1145;
			case 2:
				return 1169;
			case 3:
				return 1137;
			case 4:
				return 1161;
			case 5:
				return 1153;
			default:
				return 1129;
		}
	}

	private static int themeGroundDotImage() {
		switch(theme) {
			case 1:
				return 1148;
			case 2:
				return 1172;
			case 3:
				return 1140;
			case 4:
				return 1164;
			case 5:
				return 1156;
			default:
				return 1135;
		}
	}

	private static int themeGroundImage() {
		switch(theme) {
			case 1:
				return 1146;
			case 2:
				return 1170;
			case 3:
				return 1138;
			case 4:
				return 1162;
			case 5:
				return 1154;
			default:
				return 1130;
		}
	}

	private static int themeNearDecorImage() {
		switch(theme) {
			case 1:
				return 1149;
			case 2:
				return 1173;
			case 3:
				return 1141;
			case 4:
				return 1165;
			case 5:
				return 1157;
			default:
				return 1134;
		}
	}

	private static int themeMidDecorImage() {
		switch(theme) {
			case 1:
				return 1150;
			case 2:
				return 1174;
			case 3:
				return 1142;
			case 4:
				return 1166;
			case 5:
				return 1158;
			default:
				return 1133;
		}
	}

	private static int themeFarDecorImage() {
		switch(theme) {
			case 1:
				return 1151;
			case 2:
				return 1175;
			case 3:
				return 1143;
			case 4:
				return 1167;
			case 5:
				return 1159;
			default:
				return 1132;
		}
	}

	private static int themeBackgroundColor() {
		switch(theme) {
			case 1:
				return 29116;
			case 2:
				return 6305811;
			case 3:
				return 16576033;
			case 4:
				return 37445;
			case 5:
				return 43776;
			default:
				return 43776;
		}
	}

	private static int markerColor() {
		switch(theme) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return 16777215;
			default:
				return 65280;
		}
	}

	private static void setTheme(int newTheme) {
		if(newTheme == theme) {
			return;
		}
		unloadTheme();
		theme = newTheme;
		switch(newTheme) {
			case 1:
				loadFrames(5);
				return;
			case 2:
				loadFrames(8);
				return;
			case 3:
				loadFrames(4);
				return;
			case 4:
				loadFrames(7);
				return;
			case 5:
				loadFrames(6);
				return;
			default:
				loadFrames(3);
				return;
		}
	}

	private static void unloadTheme() {
		if(theme == -1) {
			return;
		}
		unloadFrames(4);
		unloadFrames(5);
		unloadFrames(6);
		unloadFrames(7);
		unloadFrames(8);
		unloadFrames(3);
		theme = -1;
	}

	private static void resetActor(int index, byte column, byte row) {
		actors[index].row = row;
		actors[index].column = column;
		actors[index].liftVelocity = -2048;
		actors[index].lift = 8192 + (column << 9) << 10;
		actors[index].connected = false;
		actors[index].phase = 0;
		actors[index].bonusPoints = 0;
		actors[index].timer = 0;
		actors[index].falling = false;
		actors[index].landed = false;
		actors[index].rotation = 0;
		actors[index].popping = false;
		actors[index].popFrame = 0;
		actors[index].tutorialTarget = false;
		actors[index].hidden = false;
		actors[index].checked = false;
		actors[index].lit = false;
		actors[index].removed = false;
		if(row == -2) {
			if((column & 1) == 1) {
				actors[index].type = 8;
				actors[index].bonusPoints = player.bonusBase >> bonusToggle;
				bonusToggle = ++bonusToggle & 1;
				actors[index].liftVelocity = 0;
				actors[index].lift = 0;
				return;
			}
			actors[index].type = 6;
			return;
		}
		if(row == 3) {
			if((column & 1) == 1) {
				actors[index].type = 6;
				return;
			}
			actors[index].type = 7;
			return;
		}
		// pick a weighted random color
		Actor actor = actors[index];
		int roll = nextRandom() & 0x3ff;
		byte color = 0;
		for(byte i = 0; i < 5; i++) {
			if(roll < colorWeights[i]) {
				color = i;
				break;
			}
			roll -= colorWeights[i];
		}
		actor.type = color;
		actors[index].rotation = nextRandom()%6;
		int neighbor;
		if((neighbor = neighbors[index*6]) != -1 && actors[neighbor].type == 8) {
			actors[index].rotation = 0;
		}
		actors[index].frame = actors[index].type*6*3;
		actors[index].frame += actors[index].rotation*3;
		actors[index].turnProgress = 100;
	}

    private static void drawTiles() {
        if (player.hidden) {
            return;
        }
        for (int index = 0; index < actors.length; index++) {
            int baseX = actors[index].column * 18;
            int baseY = (actors[index].row + 1) * 21;
            baseY += 10;
            // even columns are shifted down by half a cell
            if ((actors[index].column & 1) == 0) {
                baseY += 10;
            }
            int liftedY = baseY - (actors[index].lift >> 10) * 208 / 8192;
            int drawX = baseX + (offsetX + shakeOffsetX);
            int drawY = liftedY + (offsetY + shakeOffsetY);
            // screen position in 1/8192 units of the 176x208 screen
            actors[index].screenX = (drawX << 13) / 176;
            actors[index].screenY = (drawY << 13) / 208;
            if (actors[index].screenY < 0) {
                actors[index].screenY = 0;
            }
            if ((player.introTimer <= 0 && player.outroTimer <= 0 || actors[index].type >= 5) && (!narrowBoard || actors[index].column <= 0)
                    && (actors[index].type < 5 || player.showTurrets && actors[index].type == 8) && (actors[index].type != 8 || drawY > 10)) {
                if (player.waveTimer > 0 && player.waveTimer / 128 % 7 == (128 - (actors[index].column + 2 + (actors[index].row + 2))) % 7) {
                    drawFrame(1006, drawX, drawY, 3, 0);
                } else if (actors[index].connected && (actors[index].turnProgress == 100 && !player.tilesMoving || actors[index].type == 8)) {
                    if (actors[index].lit) {
                        drawFrame(1007, drawX, drawY, 3, 0);
                    } else {
                        drawFrame(1003, drawX, drawY, 3, 0);
                    }
                } else if (index != tutorialTileA && index != tutorialTileB) {
                    if (!tutorialMode && (levelId == 187 || narrowBoard || player.hintsEnabled || player.hintTimer > 0) && player.hintDelay <= 0 && actors[index].hinted
                            && !player.tilesMoving && player.hintBlock == 0) {
                        if (actors[index].lit) {
                            drawFrame(1006, drawX, drawY, 3, 0);
                        } else {
                            drawFrame(1005, drawX, drawY, 3, 0);
                        }
                    } else if (actors[index].lit) {
                        drawFrame(1006, drawX, drawY, 3, 0);
                    } else {
                        drawFrame(1002, drawX, drawY, 3, 0);
                    }
                } else if (actors[index].lit) {
                    drawFrame(1006, drawX, drawY, 3, 0);
                } else {
                    drawFrame(1005, drawX, drawY, 3, 0);
                }
                int baseFrame = actors[index].frame;
                int turnFrame = actors[index].turnProgress * 3 / 100;
                if (actors[index].type == 8) {
                    int phaseValue = (actors[index].fireTimer * 6 << 10) / player.fireInterval;
                    if (player.fireInterval <= 2000 || actors[index].fireCooldown > 0) {
                        phaseValue = 0;
                    }
                    phaseValue += 3072;
                    if (actors[index].connected) {
                        phaseValue = 3072;
                    }
                    int phaseFrame = (phaseValue >> 10) % 6;
                    actors[index].turnProgress = (phaseValue & 0x3ff) / 11;
                    actors[index].frame = 54;
                    actors[index].frame += phaseFrame * 3;
                    baseFrame = actors[index].frame;
                    turnFrame = actors[index].turnProgress * 3 / 100;
                }
                if (turnFrame == 3) {
                    turnFrame = 0;
                }
                int frameIndex;
                if (actors[index].reverseTurn) {
                    frameIndex = baseFrame - turnFrame;
                    if (frameIndex < actors[index].type * 6 * 3) {
                        frameIndex += 18;
                    }
                } else {
                    frameIndex = baseFrame + turnFrame;
                }
                int entry = frameIndex << 1;
                int spriteId = tileFrames[entry];
                int spriteFrame = tileFrames[entry + 1];
                if (actors[index].connected && actors[index].turnProgress == 100 && !player.tilesMoving) {
                    spriteId += 31;
                }
                if (spriteId != -1) {
                    if (tutorialMode && (!actors[index].tutorialTarget || player.settling || player.delayTimer > 0)) {
                        drawFrame(1004, drawX, drawY, 3, 0);
                    } else {
                        drawFrame(spriteId, drawX, drawY, 3, spriteFrame);
                    }
                }
            }
        }
    }

    private static void updateTile(int tileIndex) {
        if (player.levelComplete && player.level > 5 || gameOver) {
            return;
        }
        if (actors[tileIndex].lift != 0 || actors[tileIndex].liftVelocity != 0) {
            player.tilesMoving = true;
        }
        if (player.introTimer <= 0 && player.outroTimer <= 0) {
            actors[tileIndex].lift += actors[tileIndex].liftVelocity * frameDelta;
            if (actors[tileIndex].lift <= 0) {
                actors[tileIndex].lift = 0;
                actors[tileIndex].liftVelocity = -actors[tileIndex].liftVelocity / 3;
                if (absValue(actors[tileIndex].liftVelocity) > 1024) {
                    if (frameDelta > 150) {
                        actors[tileIndex].liftVelocity = 0;
                    }
                    actors[tileIndex].landed = true;
                    if (shakePhase >= 512) {
                        shakePhase = 0;
                    }
                }
            }
            if (actors[tileIndex].liftVelocity != 0) {
                int drag = 40 * frameDelta;
                actors[tileIndex].liftVelocity -= drag;
                player.delayTimer = 300;
                if (absValue(actors[tileIndex].liftVelocity) <= drag && actors[tileIndex].lift == 0) {
                    actors[tileIndex].liftVelocity = 0;
                }
            }
            if (actors[tileIndex].liftVelocity == 0) {
                actors[tileIndex].lift = 0;
            }
        }
        for (int side = 0; side < 6; side++) {
            connections[tileIndex * 6 + side] = 0;
        }
        // open sides depend on the tile type and its rotation
        switch (actors[tileIndex].type) {
            case 0:
                connections[tileIndex * 6 + actors[tileIndex].rotation] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 3)] = 1;
                break;
            case 1:
                connections[tileIndex * 6 + actors[tileIndex].rotation] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 2)] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 3)] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 5)] = 1;
                break;
            case 2:
                connections[tileIndex * 6 + actors[tileIndex].rotation] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 2)] = 1;
                break;
            case 3:
                connections[tileIndex * 6 + actors[tileIndex].rotation] = 1;
                break;
            case 4:
                connections[tileIndex * 6 + actors[tileIndex].rotation] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 2)] = 1;
                connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 4)] = 1;
                break;
            case 7:
                connections[tileIndex * 6 + actors[tileIndex].rotation] = 1;
                break;
            case 8:
                if (!bannerActive && player.introTimer <= 0 && player.outroTimer <= 0) {
                    connections[tileIndex * 6 + wrapDirection(actors[tileIndex].rotation + 3)] = 1;
                    if (gamePhase == 7 && !tutorialMode) {
                        if (actors[tileIndex].fireCooldown <= 0) {
                            actors[tileIndex].fireTimer -= frameDelta;
                            if (actors[tileIndex].fireTimer <= 0) {
                                actors[tileIndex].fireTimer = player.fireInterval;
                                if (!actors[tileIndex].fireLatched) {
                                    actors[tileIndex].firePending = true;
                                    actors[tileIndex].fireLatched = true;
                                }
                                actors[tileIndex].fireCooldown = (4096 - (projectileSpeed >> 10)) / 6;
                                break;
                            }
                            actors[tileIndex].fireLatched = false;
                            break;
                        }
                        actors[tileIndex].fireCooldown -= frameDelta;
                    }
                }
                break;
            default:
                break;
        }
        if (actors[tileIndex].landed) {
            int below;
            if ((below = neighbors[tileIndex * 6 + 3]) == -1 || actors[below].lift == 0) {
                playSound(10, 128, 1);
            }
            actors[tileIndex].landed = false;
            if (player.alertType == 200) {
                player.alertType = 0;
            }
        }
        if (gamePhase == 7 && player.delayTimer <= 0 && !player.settling) {
            if (actors[tileIndex].type == 7) {
                actors[tileIndex].charge += propagateConnection(tileIndex, 0);
                int upper = neighbors[tileIndex * 6];
                if (actors[tileIndex].charge > 0 && actors[upper].activated && (nextRandom() & 3) == 0) {
                    spawnCellEffects(tileIndex, 9);
                }
            }
            if (actors[tileIndex].type == 3) {
                if (hasOpening(tileIndex, 0)) {
                    actors[tileIndex].charge += propagateConnection(tileIndex, 0);
                }
                if (hasOpening(tileIndex, 1)) {
                    actors[tileIndex].charge += propagateConnection(tileIndex, 1);
                }
                if (hasOpening(tileIndex, 5)) {
                    actors[tileIndex].charge += propagateConnection(tileIndex, 5);
                }
            }
            if (player.chainPending && player.chainFormed) {
                player.chainCount++;
                if (player.introTimer <= 0) {
                    player.chainTimer = 3000;
                    player.alertType = 201;
                    player.bannerSlide = 8192;
                }
                playSound(15, 128, 1);
                player.chainPending = false;
                setEyeMode(4);
                setHeadwearMode(2);
            }
            if (!narrowBoard || actors[tileIndex].column < 0) {
                if (actors[tileIndex].type == 8 && actors[tileIndex].firePending) {
                    actors[tileIndex].firePending = false;
                    spawnProjectile(tileIndex, 3, false, tileIndex);
                }
                if (actors[tileIndex].type == 3 && actors[tileIndex].firePending) {
                    if (actors[tileIndex].rotation == 2) {
                        actors[tileIndex].firePending = false;
                        spawnProjectile(tileIndex, 2, false, tileIndex);
                    }
                    if (actors[tileIndex].rotation == 3) {
                        actors[tileIndex].firePending = false;
                        spawnProjectile(tileIndex, 3, false, tileIndex);
                    }
                    if (actors[tileIndex].rotation == 4) {
                        actors[tileIndex].firePending = false;
                        spawnProjectile(tileIndex, 4, false, tileIndex);
                    }
                }
            }
        }
        clearProjectilesNear(tileIndex, false);
        if (actors[tileIndex].turnProgress < 100) {
            actors[tileIndex].turnProgress += frameDelta;
            if (actors[tileIndex].turnProgress >= 100) {
                actors[tileIndex].turnProgress = 100;
                actors[tileIndex].frame = actors[tileIndex].type * 6 * 3;
                actors[tileIndex].frame += actors[tileIndex].rotation * 3;
                return;
            }
        } else {
            actors[tileIndex].turnProgress = 100;
        }
    }

    private static void clearProjectilesNear(int tileIndex, boolean force) {
        if (tileIndex > 4 && actors[tileIndex].connected) {
            return;
        }
        for (int slot = 0; slot < 50; slot++) {
            if (arrows[slot].active) {
                int hit = 0;
                if ((actors[arrows[slot].lastTarget].type == 9 || actors[arrows[slot].targetIndex].type == 9 || force)
                        && (distanceMetric(actors[tileIndex].screenX - arrows[slot].x << 16, actors[tileIndex].screenY - arrows[slot].y << 16) >> 16) < 393) {
                    hit = 1;
                }
                if (hit != 0) {
                    spawnEffectBurst(slot, 2);
                    arrows[slot].active = false;
                    if (arrows[slot].reflected) {
                        addDrop();
                    }
                }
            }
        }
    }

    private static boolean hasOpening(int tileIndex, int side) {
        byte column;
        if ((column = actors[tileIndex].column) > 0 && narrowBoard) {
            return false;
        }
        if (column == 0 && narrowBoard && (side == 1 || side == 2)) {
            return false;
        }
        if (actors[tileIndex].column == -2 && (side == 5 || side == 4)) {
            return false;
        }
        if (actors[tileIndex].column == 2 && (side == 2 || side == 1)) {
            return false;
        }
        if (connections[tileIndex * 6 + side] != 0) {
            return true;
        }
        return false;
    }

    private static int rotateTileAt(int column, int row, int direction) {
        player.chainPending = false;
        player.chainCount = 0;
        int index;
        if ((index = column + row * columnCount) >= 0 && index < 30) {
            if (tutorialMode && index != -1 && index != tutorialTileA && index != tutorialTileB) {
                return -1;
            }
            if (actors[index].connected) {
                return -1;
            }
            if (!actors[index].connected) {
                if (actors[index].row != -2 && actors[index].row != 3 && !actors[index].connected) {
                    actors[index].frame = actors[index].type * 6 * 3;
                    actors[index].frame += actors[index].rotation * 3;
                    actors[index].turnProgress = 0;
                    actors[index].rotation -= direction;
                    actors[index].rotation = wrapDirection(actors[index].rotation);
                    if (direction == 1) {
                        actors[index].reverseTurn = true;
                    } else {
                        actors[index].reverseTurn = false;
                    }
                }
            }
            if (actors[index].type < 5) {
                cursorColumn = column - 2;
                cursorRow = row - 2;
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
        if (actors[neighbor].column > 0 && narrowBoard) {
            return 0;
        }
        if (tutorialMode && neighbor > 4 && neighbor < 25 && !actors[neighbor].tutorialTarget) {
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
            actors[neighbor].charge++;
            if (actors[neighbor].type == 8 || actors[neighbor].type == 3 || actors[neighbor].connected) {
                if (!tutorialMode || tutorialTileA == -1 && tutorialTileB == -1) {
                    if (!actors[neighbor].connected && !actors[neighbor].firedOnce) {
                        spawnProjectile(neighbor, wrapDirection(side + 3), true, neighbor);
                        actors[neighbor].firedOnce = true;
                        actors[neighbor].shotsFired++;
                    } else if ((actors[neighbor].type == 8 || actors[neighbor].type == 3) && actors[neighbor].shotsFired < actors[neighbor].charge) {
                        spawnProjectile(neighbor, wrapDirection(side + 3), true, neighbor);
                        actors[neighbor].shotsFired++;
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
                if (!actors[neighbor].activated) {
                    spawnCellEffects(neighbor, 8);
                    actors[neighbor].activated = true;
                    player.activations++;
                    addPopup(actors[neighbor].screenX, actors[neighbor].screenY, 1);
                }
                actors[neighbor].connected = true;
                actors[fromTile].connected = true;
                player.chainFormed = true;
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
            switch (levelId) {
                case 181:
                    {
                        baseSpeed = 512 + 6 * (player.level - 1) + player.difficulty * 10;
                        player.fireInterval = 10000 - 100 * ((player.level - 1) / 5);
                        player.fireInterval -= player.difficulty * 40;
                        if (player.fireInterval < 1000) {
                            player.fireInterval = 1000;
                        }
                        break;
                    }
                case 186:
                case 187:
                    baseSpeed = 512 + 10 * player.stage;
                    break;
                case 188:
                    baseSpeed = 768 + 15 * player.stage;
                    break;
                case 189:
                    baseSpeed = 1024 + 20 * player.stage;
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
        if (arrows[slot].arcing) {
            speed = delta * 4608;
        }
        int dx = arrows[slot].targetX - arrows[slot].x;
        int dy = arrows[slot].targetY - arrows[slot].y;
        int dist;
        if ((dist = distanceMetric(dx << 16, dy << 16) >> 16) == 0) {
            dist = 1;
        }
        if (dy < 0 && dist > 465) {
            arrows[slot].x = arrows[slot].targetX;
            arrows[slot].y = arrows[slot].targetY;
            speed = 0;
            dist = 0;
        }
        if (dist < 465) {
            arrows[slot].nearTarget = true;
        } else {
            arrows[slot].nearTarget = false;
        }
        int multiplier;
        if (arrows[slot].reflected) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }
        int step;
        if (player.speedBoost && arrows[slot].reflected) {
            step = speed * multiplier << 2;
        } else {
            step = speed * multiplier;
        }
        arrows[slot].travelled += step;
        int moveX = dx * step >> 10;
        int moveY = dy * step >> 10;
        if (dist != 0) {
            moveX /= dist;
            moveY /= dist;
        }
        int stepPixels = step >> 10;
        // arcing shots rise first and then fall onto the target
        if (arrows[slot].arcing && arrows[slot].timer < 400) {
            arrows[slot].timer += delta;
            if (arrows[slot].timer < 400) {
                moveY = -(stepPixels * (200 - arrows[slot].timer)) / 200;
            } else {
                moveY = stepPixels * (arrows[slot].timer - 200) / 200;
            }
            moveX = moveX * 100 / 50;
        }
        arrows[slot].x += moveX;
        arrows[slot].y += moveY;
        if (moveY > 232) {
            arrows[slot].nearTarget = true;
        }
        if (dist <= stepPixels) {
            if (arrows[slot].arcing) {
                arrows[slot].arcing = false;
                int targetRow = (actors[arrows[slot].targetIndex].row + 1) * 21;
                targetRow += 10;
                if ((actors[arrows[slot].targetIndex].column & 1) == 0) {
                    targetRow += 10;
                }
                int targetY = (targetRow + (offsetY + shakeOffsetY) << 13) / 208;
                arrows[slot].targetY = targetY;
                return false;
            }
            return true;
        }
        return false;
    }

    private static void spawnProjectile(int sourceIndex, int exitSide, boolean fromPlayer, int originCell)
    {
        if (player.lives > 0 && player.fireInterval != 0 || fromPlayer)
        {
            if (player.frozen)
            {
			}
            else if (actors[sourceIndex].busyTimer > 0 && !fromPlayer)
            {
			}
            else
            {
                int startX = actors[sourceIndex].screenX;
                int startY = actors[sourceIndex].screenY;
                for (int slot = 0; slot < 50; slot++)
                {
                    if (arrows[slot].active)
                    {
                        continue;
                    }
                    arrows[slot].lastTarget = sourceIndex;
                    arrows[slot].targetIndex = neighbors[sourceIndex * 6 + exitSide];
                    if (arrows[slot].targetIndex == -1)
                    {
                        spawnEffectBurst(slot, 2);
                        arrows[slot].active = false;
                        if (arrows[slot].fromPlayer)
                        {
                            addDrop();
                        }
                        break;
                    }
                    arrows[slot].active = true;
                    arrows[slot].x = startX;
                    arrows[slot].y = startY;
                    arrows[slot].heading = exitSide;
                    arrows[slot].reflected = false;
                    arrows[slot].timer = 0;
                    arrows[slot].arcing = false;
                    int columnPx = actors[arrows[slot].targetIndex].column * 18;
                    int rowPx = (actors[arrows[slot].targetIndex].row + 1) * 21;
                    if (levelId != 190 && !fromPlayer && player.lives > 0 && actors[sourceIndex].type == 8)
                    {
                        rowPx -= 10;
                    }
                    rowPx += 10;
                    if ((actors[arrows[slot].targetIndex].column & 1) == 0)
                    {
                        rowPx += 10;
                    }
                    int pxX = columnPx + (offsetX + shakeOffsetX);
                    int pxY = rowPx + (offsetY + shakeOffsetY);
                    // Screen pixels to 13-bit fixed point relative to the 176x208 screen
                    int fixedX = (pxX << 13) / 176;
                    int fixedY = (pxY << 13) / 208;
                    arrows[slot].targetX = fixedX;
                    arrows[slot].targetY = fixedY;
                    arrows[slot].fromPlayer = fromPlayer;
                    arrows[slot].originCell = originCell;
                    arrows[slot].lastTarget = originCell;
                    arrows[slot].launched = true;
                    if (actors[sourceIndex].type == 8 || actors[sourceIndex].type == 3)
                    {
                        if (fromPlayer)
                        {
                            playSound(14, 128, 1);
                            player.streak++;
                            if (player.streak > player.bestStreak)
                            {
                                player.bestStreak = player.streak;
                            }
                            if (!tutorialMode)
                            {
                                player.score++;
                                player.kills++;
                                if (player.streak > 1)
                                {
                                    scoreBlinkTimer = 1250;
                                }
                            }
                            int reaction = nextRandom() & 1;
                            setHeadwearMode(1);
                            switch (reaction)
                            {
                                case 0:
                                    setEyeMode(2);
                                    break;
                                default:
                                    setEyeMode(3);
                                    setBobMode(1);
                                    break;
                            }
                            player.shots++;
                            if (actors[sourceIndex].type == 8)
                            {
                                actors[sourceIndex].charge = 0;
                                if (sourceIndex == 1)
                                {
                                    actors[3].charge = player.fireInterval >> 1;
                                }
                                else
                                {
                                    actors[1].charge = player.fireInterval >> 1;
                                }
                                actors[1].state = 0;
                                actors[3].state = 0;
                            }
                        }
                        if (levelId != 190 && player.lives > 0 && !fromPlayer)
                        {
                            player.lives--;
                            if (frameDelta < 150)
                            {
                                arrows[slot].x = 4096;
                                arrows[slot].y = (dropStartY << 13) / 208;
                                if (actors[sourceIndex].type == 8)
                                {
                                    arrows[slot].arcing = true;
                                    arrows[slot].timer = 0;
                                }
                            }
                        }
                    }
                    spawnEffectBurst(slot, 7);
                    break;
                }
            }
        }
    }

    private static void addDrop()
    {
        player.lives++;
        if (player.lives > 14)
        {
            player.lives = 14;
        }
    }

    private static boolean canFlow(int arrowIndex, int actorIndex, int dir, int passIndex)
    {
        int targetIndex = neighbors[actorIndex * 6 + dir];
        if (actors[actorIndex].column == 0 && narrowBoard && (dir == 1 || dir == 2))
        {
            return false;
        }
        if (targetIndex == -1)
        {
            return false;
        }
        if (hasOpening(actorIndex, dir) && (!arrows[arrowIndex].fromPlayer || actors[targetIndex].connected && (passIndex == 1 || actors[targetIndex].slots - actors[targetIndex].arrowCount > 0)))
        {
            return true;
        }
        return false;
    }

    private static boolean retarget(int arrowIndex, int actorIndex, int dir)
    {
        boolean moved = false;
        int target = neighbors[actorIndex * 6 + dir];
        arrows[arrowIndex].lastTarget = arrows[arrowIndex].targetIndex;
        arrows[arrowIndex].targetIndex = target;
        if (arrows[arrowIndex].targetIndex != -1)
        {
            arrows[arrowIndex].heading = dir;
            int columnPx = actors[arrows[arrowIndex].targetIndex].column * 18;
            int rowPx = (actors[arrows[arrowIndex].targetIndex].row + 1) * 21;
            rowPx += 10;
            if ((actors[arrows[arrowIndex].targetIndex].column & 1) == 0)
            {
                rowPx += 10;
            }
            int pxX = columnPx + (offsetX + shakeOffsetX);
            int pxY = rowPx + (offsetY + shakeOffsetY);
            int fixedX = (pxX << 13) / 176;
            int fixedY = (pxY << 13) / 208;
            arrows[arrowIndex].targetX = fixedX;
            arrows[arrowIndex].targetY = fixedY;
            moved = true;
            if (arrows[arrowIndex].fromPlayer)
            {
                actors[arrows[arrowIndex].targetIndex].arrowCount++;
            }
            if (tutorialMode)
            {
                if (tutorialStep == 6 && actorIndex == 12)
                {
                    advanceTutorial();
                }
                if (tutorialStep == 12 && actorIndex == 11)
                {
                    advanceTutorial();
                }
                if (tutorialStep == 17 && actorIndex == 15)
                {
                    advanceTutorial();
                }
                if (tutorialStep == 27 && actorIndex == 18)
                {
                    advanceTutorial();
                }
            }
        }
        return moved;
    }

    private static void drawProjectiles()
    {
        for (int i = 0; i < arrows.length; i++)
        {
            if (!arrows[i].active || player.hidden)
            {
                continue;
            }
            int ax = arrows[i].x;
            int ay = arrows[i].y;
            int sx = ax * 176 >> 13;
            int sy = ay * 208 >> 13;
            if (arrows[i].heading == 4)
            {
                if (arrows[i].fromPlayer)
                {
                    drawFrame(41, sx, sy, 3, 4);
                }
                else if (arrows[i].reflected)
                {
                    drawFrame(39, sx, sy, 3, 4);
                }
                else
                {
                    drawFrame(37, sx, sy, 3, 4);
                }
            }
            else if (arrows[i].heading == 2)
            {
                if (arrows[i].fromPlayer)
                {
                    drawFrame(41, sx, sy, 3, 0);
                }
                else if (arrows[i].reflected)
                {
                    drawFrame(39, sx, sy, 3, 0);
                }
                else
                {
                    drawFrame(37, sx, sy, 3, 0);
                }
            }
            else if (arrows[i].fromPlayer)
            {
                drawFrame(40, sx, sy, 3, 0);
            }
            else if (arrows[i].reflected)
            {
                drawFrame(38, sx, sy, 3, 0);
            }
            else
            {
                drawFrame(36, sx, sy, 3, 0);
            }
        }
    }

    private static void updateEffect(int index)
    {
        if (!journeyComplete && (player.stunned && player.stunTimer > 5 && player.balance < 0 || gameOver))
        {
            return;
        }
        int damping = 61 * frameDelta;
        int gravity = -1024 * frameDelta;
        int divisor;
        if ((divisor = 62 * frameDelta) == 0)
        {
            divisor = 1;
        }
        if (bullets[index].life > 0)
        {
            bullets[index].life -= frameDelta;
            if (bullets[index].dx != 0 || bullets[index].dy != 0)
            {
                bullets[index].x += bullets[index].dx * frameDelta / 16 >> 13;
                bullets[index].y += bullets[index].dy * frameDelta / 16 >> 13;
                switch (bullets[index].type)
                {
                    case 1:
                        bullets[index].y += -6 * frameDelta / 16;
                        return;
                    case 2:
                        bullets[index].dy -= gravity << 1;
                        bullets[index].dx *= damping;
                        bullets[index].dy *= damping;
                        bullets[index].dx /= divisor;
                        bullets[index].dy /= divisor;
                        return;
                    case 3:
                        break;
                    case 4:
                    case 12:
                        bullets[index].dx *= damping;
                        bullets[index].dy *= damping;
                        bullets[index].dx /= divisor;
                        bullets[index].dy /= divisor;
                        return;
                    case 7:
                        bullets[index].y += -7 * frameDelta / 16;
                        return;
                    case 9:
                        bullets[index].dy += gravity >> 1;
                        bullets[index].dx *= damping;
                        bullets[index].dy *= damping;
                        bullets[index].dx /= divisor;
                        bullets[index].dy /= divisor;
                        return;
                    case 10:
                        bullets[index].dy -= gravity >> 1;
                        if (bullets[index].life <= 0)
                        {
                            // Burst: one flash plus a number of sparks that grows with the streak
                            for (int j = 0; j < 500; j++)
                            {
                                if (index != j && bullets[j].life <= 0)
                                {
                                    spawnEffect(j, 12, bullets[index].x, bullets[index].y);
                                    j = 500;
                                }
                            }
                            int count;
                            if (player.rage <= 0 && player.freezeTimer <= 0 && player.shieldTimer <= 0 && player.slowTimer <= 0 && !journeyComplete)
                            {
                                if ((count = player.streak << 1) > 30)
                                {
                                    count = 30;
                                }
                            }
                            else
                            {
                                count = 30;
                            }
                            for (int k = 0; k < count; k++)
                            {
                                for (int m = 0; m < 500; m++)
                                {
                                    if (index != m && bullets[m].life <= 0)
                                    {
                                        spawnEffect(m, 11, bullets[index].x, bullets[index].y);
                                        m = 500;
                                    }
                                }
                            }
                        }
                        else
                        {
                            for (int j = 0; j < 2; j++)
                            {
                                for (int k = 0; k < 500; k++)
                                {
                                    if (index != k && bullets[k].life <= 0)
                                    {
                                        spawnEffect(k, 2, bullets[index].x, bullets[index].y);
                                        int delay;
                                        if (player.rage <= 0 && player.freezeTimer <= 0 && player.shieldTimer <= 0 && player.slowTimer <= 0)
                                        {
                                            if ((delay = 400 + player.streak * 30) > 1000)
                                            {
                                                delay = 1000;
                                            }
                                        }
                                        else
                                        {
                                            delay = 1000;
                                        }
                                        bullets[k].life = delay;
                                        k = 500;
                                    }
                                }
                            }
                        }
                        return;
                    case 11:
                    {
                        int scale = 58 * frameDelta;
                        bullets[index].dy -= gravity >> 1;
                        bullets[index].dx *= scale;
                        bullets[index].dy *= scale;
                        bullets[index].dx /= divisor;
                        bullets[index].dy /= divisor;
                        return;
                    }
                    default:
                        bullets[index].dy -= gravity;
                        bullets[index].dx *= damping;
                        bullets[index].dy *= damping;
                        bullets[index].dx /= divisor;
                        bullets[index].dy /= divisor;
                        break;
                }
            }
        }
    }

    private static void spawnEffect(int index, int type, int x, int y)
    {
        nextRandom();
        int vx = 0;
        int vy = 0;
        bullets[index].type = type;
        bullets[index].x = x;
        bullets[index].y = y;
        bullets[index].angle = 64 + absValue(nextRandom() & 0x3f);
        int speed = 32;
        switch (type)
        {
            case 0:
                speed = 0;
                bullets[index].life = 500;
                bullets[index].angle = 16 + absValue(nextRandom() & 0xf);
                break;
            case 2:
                speed = 32 + nextRandom() % 32;
                bullets[index].life = 800;
                bullets[index].angle = 0;
                break;
            case 3:
            case 12:
                speed = 0;
                bullets[index].life = 500;
                bullets[index].angle = 0;
                break;
            case 4:
                speed = 64 + nextRandom() % 64;
                bullets[index].life = 400;
                bullets[index].angle = 0;
                break;
            case 5:
                speed = 0;
                bullets[index].life = 1000;
                bullets[index].angle = 0;
                break;
            case 6:
                speed = 0;
                bullets[index].life = 2000;
                bullets[index].angle = 0;
                break;
            case 7:
                speed = 8;
                bullets[index].life = 800;
                break;
            case 8:
                speed = 0;
                bullets[index].life = 500;
                bullets[index].angle = 16 + absValue(nextRandom() & 0xf);
                break;
            case 9:
            {
                speed = 32 + nextRandom() % 32;
                int cap;
                if (player.rage <= 0 && player.freezeTimer <= 0 && player.shieldTimer <= 0 && player.slowTimer <= 0)
                {
                    if ((cap = 400 + player.streak * 30) > 1000)
                    {
                        cap = 1000;
                    }
                }
                else
                {
                    cap = 1000;
                }
                bullets[index].life = cap;
                bullets[index].angle = 0;
                break;
            }
            case 10:
                if (y > 6144)
                {
                    speed = 96 + nextRandom() % 32;
                }
                else
                {
                    speed = 64 + nextRandom() % 32;
                }
                bullets[index].life = 1600;
                bullets[index].angle = 0;
                break;
            case 11:
                speed = 64 + nextRandom() % 128;
                bullets[index].life = 800;
                bullets[index].angle = 0;
                break;
            default:
                bullets[index].life = 400;
                break;
        }
        if ((nextRandom() & 1) == 1)
        {
            bullets[index].angle = -bullets[index].angle;
        }
        if (speed != 0)
        {
            // 512-step angle; the cosine is the sine shifted by a quarter turn
            int angle = nextRandom() & 0x1ff;
            if (type == 10)
            {
                if (x > 4096)
                {
                    angle = 128 + (nextRandom() & 0x1f);
                }
                else if (x < 4096)
                {
                    angle = 128 - (nextRandom() & 0x1f);
                }
                else
                {
                    angle = 96 + (nextRandom() & 0x3f);
                }
            }
            vx = sineTable[angle] * speed >> 14;
            vy = sineTable[angle + 128 & 0x1ff] * speed >> 14;
            if (type == 9 && vy > 0)
            {
                vy = -(vy << 1);
            }
        }
        bullets[index].dx = vx << 13;
        bullets[index].dy = vy << 13;
    }

    private static void spawnCellEffects(int actorIndex, int kind)
    {
        if (narrowBoard && actors[actorIndex].column > 0)
        {
            return;
        }
        switch (kind)
        {
            case 3:
            case 8:
                for (int i = 0; i < 500; i++)
                {
                    if (bullets[i].life <= 0)
                    {
                        spawnEffect(i, kind, actors[actorIndex].screenX, actors[actorIndex].screenY);
                        return;
                    }
                }
                return;
            case 9:
                for (int i = 0; i < 3; i++)
                {
                    for (int j = 0; j < 500; j++)
                    {
                        if (bullets[j].life <= 0)
                        {
                            spawnEffect(j, kind, actors[actorIndex].screenX, actors[actorIndex].screenY);
                            break;
                        }
                    }
                }
                return;
            default:
                for (int i = 0; i < 6; i++)
                {
                    for (int j = 0; j < 500; j++)
                    {
                        if (bullets[j].life <= 0)
                        {
                            spawnEffect(j, kind, actors[actorIndex].screenX, actors[actorIndex].screenY);
                            break;
                        }
                    }
                }
                break;
        }
    }

    private static void spawnEffectBurst(int arrowIndex, int kind)
    {
        if (!arrows[arrowIndex].active)
        {
            return;
        }
        switch (kind)
        {
            case 0:
            case 5:
            case 6:
                for (int i = 0; i < 500; i++)
                {
                    if (bullets[i].life <= 0)
                    {
                        spawnEffect(i, kind, arrows[arrowIndex].x, arrows[arrowIndex].y);
                        return;
                    }
                }
                return;
            case 7:
                for (int i = 0; i < 3; i++)
                {
                    for (int j = 0; j < 500; j++)
                    {
                        if (bullets[j].life <= 0)
                        {
                            spawnEffect(j, kind, arrows[arrowIndex].x, arrows[arrowIndex].y);
                            break;
                        }
                    }
                }
                return;
            case 10:
                for (int i = 499; i >= 0; i--)
                {
                    if (bullets[i].life <= 0)
                    {
                        spawnEffect(i, kind, arrows[arrowIndex].x, arrows[arrowIndex].y);
                        return;
                    }
                }
                return;
            default:
                for (int i = 0; i < 15; i++)
                {
                    for (int j = 0; j < 500; j++)
                    {
                        if (bullets[j].life <= 0)
                        {
                            spawnEffect(j, kind, arrows[arrowIndex].x, arrows[arrowIndex].y);
                            break;
                        }
                    }
                }
                break;
        }
    }

    private static void drawEffects()
    {
        for (int i = 0; i < bullets.length; i++)
        {
            switch (bullets[i].type)
            {
                case 0:
                    break;
                default:
                    if (bullets[i].life > 0)
                    {
                        int x = bullets[i].x;
                        int y = bullets[i].y;
                        int sx = x * 176 >> 13;
                        int sy = y * 208 >> 13;
                        switch (bullets[i].type)
                        {
                            case 0:
                                drawFrame(1084, sx, sy, 3, 0);
                                break;
                            case 1:
                                drawFrame(1085, sx, sy, 3, 0);
                                break;
                            case 2:
                                if (bullets[i].life < 500)
                                {
                                    drawFrame(3 - bullets[i].life * 3 / 500 + 1117, sx, sy, 3, 0);
                                }
                                else
                                {
                                    drawFrame((bullets[i].life / 64 & 3) + 1105, sx, sy, 3, 0);
                                }
                                break;
                            case 3:
                                drawFrame(3 - bullets[i].life * 3 / 500 + 1101, sx, sy, 3, 0);
                                break;
                            case 4:
                                drawFrame(1092, sx, sy, 3, 0);
                                break;
                            case 5:
                                drawFrame(1088, sx, sy, 3, 0);
                                break;
                            case 6:
                                drawFrame(1089, sx, sy, 3, 0);
                                break;
                            case 7:
                                drawFrame(1090, sx, sy, 3, 0);
                                break;
                            case 8:
                                drawFrame(1091, sx, sy, 3, 0);
                                break;
                            case 9:
                                if (bullets[i].life < 500)
                                {
                                    drawFrame(3 - bullets[i].life * 3 / 500 + 1113, sx, sy, 3, 0);
                                }
                                else
                                {
                                    drawFrame((bullets[i].life / 64 & 3) + 1109, sx, sy, 3, 0);
                                }
                                break;
                            case 10:
                                drawFrame(1095, sx, sy, 3, 0);
                                break;
                            case 11:
                                switch (i & 3)
                                {
                                    case 0:
                                        drawFrame(1094, sx, sy, 3, 0);
                                        continue;
                                    case 1:
                                        drawFrame(1092, sx, sy, 3, 0);
                                        continue;
                                    case 2:
                                        drawFrame(1098, sx, sy, 3, 0);
                                        continue;
                                    default:
                                        drawFrame(1096, sx, sy, 3, 0);
                                        continue;
                                }
                            case 12:
                                drawFrame(6 - bullets[i].life * 6 / 500 + 1121, sx, sy, 3, 0);
                                break;
                            default:
                                drawFrame(1080, sx, sy, 3, 0);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    private static void drawDust()
    {
        for (int i = 0; i < bullets.length; i++)
        {
            if (bullets[i].life > 0 && bullets[i].type == 0)
            {
                int bx = bullets[i].x;
                int by = bullets[i].y;
                drawFrame(1080, bx * 176 >> 13, by * 208 >> 13, 3, 0);
            }
        }
    }

    private static void addPopup(int x, int y, int value)
    {
        for (int i = 0; i < popups.length; i++)
        {
            if (popups[i].timer <= 0)
            {
                popups[i].x = x;
                popups[i].y = y;
                popups[i].timer = 600;
                popups[i].value = value;
                break;
            }
        }
    }

    private static void drawPopups()
    {
        for (int i = 0; i < popups.length; i++)
        {
            if (bannerActive)
            {
                popups[i].timer = 0;
            }
            if (popups[i].timer > 0)
            {
                int x = popups[i].x;
                int y = popups[i].y;
                int sx = x * 176 >> 13;
                int sy = y * 208 >> 13;
                drawLabel(7, "" + popups[i].value, sx, sy, 33);
            }
        }
    }

    private static void resetRound()
    {
        tutorialTileA = -1;
        tutorialTileB = -1;
        skipTutorialPending = false;
        tutorialStep = 0;
        cursorColumn = 0;
        cursorRow = 0;
    }

    private static void showMessage(String text)
    {
        showDialog(text, 1234, true, false);
    }

    // Advances the tutorial by one step.
    private static void advanceTutorial() {
        reset();
        switch (tutorialStep) {
            case 0:
                actors[1].tutorialTarget = true;
                actors[27].tutorialTarget = true;
                tutorialStep += 3;
                showMessage(strings[218]);
                break;
            case 1:
                tutorialStep++;
                break;
            case 2:
                tutorialStep++;
                break;
            case 3:
                tutorialStep++;
                showMessage(strings[219]);
                break;
            case 4:
                tutorialStep++;
                showMessage(strings[220]);
                break;
            case 5:
                tutorialStep++;
                break;
            case 6:
                tutorialStep += 2;
                showMessage(strings[221]);
                break;
            case 7:
                tutorialStep++;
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
                tutorialStep++;
                break;
            case 9:
            case 14:
            case 19:
            case 24:
            case 29:
            case 35:
            case 38:
                clearCellFlags();
                tutorialStep++;
                break;
            case 10:
                tutorialStep++;
                showMessage(strings[222]);
                clearCellFlags();
                actors[1].tutorialTarget = true;
                actors[3].tutorialTarget = true;
                actors[25].tutorialTarget = true;
                actors[29].tutorialTarget = true;
                actors[6].tutorialTarget = true;
                actors[11].tutorialTarget = true;
                actors[10].tutorialTarget = true;
                actors[15].tutorialTarget = true;
                actors[20].tutorialTarget = true;
                actors[8].tutorialTarget = true;
                actors[9].tutorialTarget = true;
                actors[14].tutorialTarget = true;
                actors[19].tutorialTarget = true;
                actors[24].tutorialTarget = true;
                tutorialTileA = 11;
                tutorialTileB = 9;
                break;
            case 12:
                showMessage(strings[223]);
                scoreBlinkTimer = 5000;
                tutorialStep++;
                break;
            case 15:
                tutorialStep++;
                showMessage(strings[225]);
                clearCellFlags();
                actors[25].tutorialTarget = true;
                actors[20].tutorialTarget = true;
                actors[15].tutorialTarget = true;
                actors[16].tutorialTarget = true;
                actors[12].tutorialTarget = true;
                tutorialTileA = 12;
                tutorialTileB = -1;
                for (int i = 1; i < 5; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        int index = j + i * columnCount;
                        actors[index].connected = false;
                    }
                }
                break;
            case 17:
                tutorialStep += 2;
                break;
            case 20:
                tutorialStep += 2;
                clearCellFlags();
                actors[3].tutorialTarget = true;
                actors[12].tutorialTarget = true;
                actors[13].tutorialTarget = true;
                actors[8].tutorialTarget = true;
                tutorialTileA = 12;
                tutorialTileB = -1;
                break;
            case 22:
                showMessage(strings[226]);
                tutorialStep++;
                break;
            case 25:
                tutorialStep++;
                showMessage(strings[227]);
                clearCellFlags();
                actors[1].tutorialTarget = true;
                actors[3].tutorialTarget = true;
                actors[27].tutorialTarget = true;
                actors[29].tutorialTarget = true;
                actors[6].tutorialTarget = true;
                actors[7].tutorialTarget = true;
                actors[8].tutorialTarget = true;
                actors[9].tutorialTarget = true;
                actors[12].tutorialTarget = true;
                actors[14].tutorialTarget = true;
                actors[17].tutorialTarget = true;
                actors[18].tutorialTarget = true;
                actors[19].tutorialTarget = true;
                actors[22].tutorialTarget = true;
                actors[24].tutorialTarget = true;
                tutorialTileA = 7;
                tutorialTileB = 14;
                break;
            case 27:
                showMessage(strings[228]);
                scoreBlinkTimer = 5000;
                tutorialStep++;
                break;
            case 30:
            case 40:
                showMessage(strings[230]);
                tutorialStep++;
                break;
            case 31:
            case 32:
                clearCellFlags();
                tutorialMode = false;
                player.score = 0;
                player.bonus = 0;
                player.streak = 0;
                player.combo = 0;
                player.pickups = 0;
                player.kills = 0;
                player.misses = 0;
                player.elapsed = 0;
                player.phaseTimer = 2000;
                levelId = levelAfterTutorial;
                flags[14] = 1;
                saveOptions();
                codeTable[2794] = 2;
                resetRound();
                if ((flags[5] & 1) == 0) {
                    unlockAchievement(0, 1, 120, 70);
                }
                playSound(11, 128, 1);
                if (levelId == 186 || levelId == 181) {
                    narrowBoard = true;
                }
                for (int i = 0; i < 30; i++) {
                    if (actors[i].type < 5) {
                        if (actors[i].column == 0 && narrowBoard) {
                            neighbors[i * 6 + 1] = -1;
                            neighbors[i * 6 + 2] = -1;
                        }
                        spawnCellEffects(i, 3);
                        actors[i].type = 9;
                        actors[i].shielded = false;
                        actors[i].lit = true;
                        updatePaths();
                    }
                }
                break;
            case 36:
                tutorialStep += 2;
                clearCellFlags();
                actors[3].tutorialTarget = true;
                actors[25].tutorialTarget = true;
                actors[27].tutorialTarget = true;
                actors[16].tutorialTarget = true;
                actors[20].tutorialTarget = true;
                actors[21].tutorialTarget = true;
                actors[22].tutorialTarget = true;
                actors[8].tutorialTarget = true;
                actors[13].tutorialTarget = true;
                actors[12].tutorialTarget = true;
                actors[17].tutorialTarget = true;
                actors[22].tutorialTarget = true;
                break;
            case 39:
                showMessage(strings[229]);
                scoreBlinkTimer = 5000;
                tutorialStep++;
                break;
            default:
                break;
        }
    }

    private static void skipTutorial() {
        clearCellFlags();
        tutorialMode = false;
        player.score = 0;
        player.bonus = 0;
        player.streak = 0;
        player.combo = 0;
        player.pickups = 0;
        player.kills = 0;
        player.misses = 0;
        player.elapsed = 0;
        player.phaseTimer = 2000;
        levelId = levelAfterTutorial;
        flags[14] = 1;
        saveOptions();
        codeTable[2794] = 2;
        resetRound();
        playSound(11, 128, 1);
        if (levelId == 186 || levelId == 181) {
            narrowBoard = true;
        }
        for (int i = 0; i < 30; i++) {
            if (actors[i].type < 5) {
                if (actors[i].column == 0 && narrowBoard) {
                    neighbors[i * 6 + 1] = -1;
                    neighbors[i * 6 + 2] = -1;
                }
                spawnCellEffects(i, 3);
                actors[i].type = 9;
                actors[i].shielded = false;
                actors[i].lit = true;
                updatePaths();
            }
        }
    }

    private static void clearCellFlags() {
        for (int gridY = 0; gridY < 6; gridY++) {
            for (int gridX = 0; gridX < columnCount; gridX++) {
                int gridIndex = gridX + gridY * columnCount;
                actors[gridIndex].tutorialTarget = false;
                actors[gridIndex].connected = false;
            }
        }
    }

    private static void checkUnlocks() {
        if (!tutorialMode) {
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
                    if ((flags[5] & 4) == 0 && player.score > 2500) {
                        unlockAchievement(0, 4, 126, 76);
                    }
                    if ((flags[5] & 8) == 0 && player.score > 5000) {
                        unlockAchievement(0, 8, 127, 77);
                    }
                    if ((flags[7] & 2) == 0 && player.score > 7500) {
                        unlockAchievement(2, 2, 128, 78);
                    }
                    if ((flags[9] & 2) == 0 && player.score > 10000) {
                        unlockAchievement(4, 2, 129, 79);
                    }
                    if ((flags[11] & 1) == 0 && player.score > 15000) {
                        unlockAchievement(6, 1, 130, 80);
                    }
                    break;
                case 188:
                    if ((flags[5] & 16) == 0 && player.score > 2500) {
                        unlockAchievement(0, 16, 131, 81);
                    }
                    if ((flags[7] & 4) == 0 && player.score > 5000) {
                        unlockAchievement(2, 4, 132, 82);
                    }
                    if ((flags[9] & 4) == 0 && player.score > 7500) {
                        unlockAchievement(4, 4, 133, 83);
                    }
                    if ((flags[9] & 8) == 0 && player.score > 10000) {
                        unlockAchievement(4, 8, 134, 84);
                    }
                    if ((flags[11] & 2) == 0 && player.score > 15000) {
                        unlockAchievement(6, 2, 135, 85);
                    }
                    break;
                case 189:
                    if ((flags[5] & 32) == 0 && player.score > 2000) {
                        unlockAchievement(0, 32, 136, 86);
                    }
                    if ((flags[7] & 8) == 0 && player.score > 3000) {
                        unlockAchievement(2, 8, 137, 87);
                    }
                    if ((flags[9] & 16) == 0 && player.score > 4000) {
                        unlockAchievement(4, 16, 138, 88);
                    }
                    if ((flags[11] & 4) == 0 && player.score > 5000) {
                        unlockAchievement(6, 4, 139, 89);
                    }
                    if ((flags[11] & 8) == 0 && player.score > 6000) {
                        unlockAchievement(6, 8, 140, 90);
                    }
                    break;
                default:
                    break;
            }
            if (player.chainCount >= 3 && (flags[6] & 2) == 0) {
                unlockAchievement(1, 2, 153, 103);
            }
            if (player.chainCount >= 4 && (flags[7] & 64) == 0) {
                unlockAchievement(2, 64, 154, 104);
            }
            if (player.chainCount >= 5 && (flags[9] & 128) == 0) {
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
        if (tutorialStep == 33 && (flags[5] & 1) == 0) {
            unlockAchievement(0, 1, 120, 70);
        }
        if (!tutorialMode && frameDrawn) {
            if (player.multiplier > 0 && (flags[9] & 1) == 0) {
                unlockAchievement(4, 1, 125, 75);
            }
            if (player.bonus >= 3 && (flags[7] & 1) == 0) {
                unlockAchievement(2, 1, 124, 74);
            } else if (player.bonus >= 1 && (flags[5] & 2) == 0) {
                unlockAchievement(0, 2, 123, 73);
            }
            if (player.bonus > 0 && player.killsTimer <= 0) {
                playSound(15, 128, 1);
                player.score += 99;
                if (player.introTimer <= 0) {
                    player.killsTimer = 3000;
                    player.alertType = 202;
                    player.bannerSlide = 8192;
                }
                setEyeMode(4);
                setHeadwearMode(1);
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

    private static void showMessage(String title, String tier, String description) {
        reset();
        StringBuffer messageBuilder = new StringBuffer();
        messageBuilder.append('\u0016');
        messageBuilder.append(title);
        messageBuilder.append(tier);
        messageBuilder.append(description);
        showDialog(messageBuilder.toString(), 1235, true, false);
    }

    private static void createScrollArrows(int top, int bottom) {
        scrollUpArrow = createLabeledNode(1010, 0, "", 72, top - 13 - 15, 33, 33);
        scrollDownArrow = createLabeledNode(1011, 0, "", 72, bottom - 5, 33, 33);
        setFlags(scrollUpArrow, 128, false);
        setFlags(scrollDownArrow, 128, false);
        setPriority(scrollUpArrow, 1234);
        setPriority(scrollDownArrow, 1234);
    }

    private static int fontForStyle(int style) {
        int font = 3;
        switch (style) {
            case 1:
                font = 3;
                break;
            case 2:
                font = 4;
                break;
            case 3:
                font = 5;
                break;
            case 4:
                font = 6;
                break;
            case 5:
                font = 7;
                break;
        }
        return font;
    }

    private static void drawLoadingSpinner() {
        fillGradient(0, 0, 176, 208, 29629, 65535, 64);
        for (int segment = 0; segment < 8; segment++) {
            int fadeColor = 0xFFFF00 | 255 * (8 - segment) / 8;
            int segmentAngle = (gameClock >> 2) + (segment << 5);
            int segmentX = 88 + (sineTable[segmentAngle % 512] * 22 >> 14);
            int segmentY = 156 + (sineTable[(segmentAngle + 128) % 512] * 22 >> 14);
            graphics.setColor(fadeColor);
            graphics.fillArc(segmentX, segmentY, 5, 5, 0, 360);
        }
        if (!startupDone) {
            return;
        }
        drawLabel(0, strings[18], 88, 26, 33);
    }

    // Sound switched off: closes the music bank's (0) Players and marks the bank unloaded, as exitLevel does for bank 1.
    private static void releaseMusic() {
        if (audioReady && soundBankLoaded[0]) {
            short firstSound = codeTable[2548];
            short soundCount = codeTable[2546];
            for (int i = firstSound; i < firstSound + soundCount; i++) {
                byte type = byteTable[i + 3887];
                if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    int slot = codeTable[i + 2550];
                    if (players[slot] != null) {
                        players[slot].close();
                        players[slot] = null;
                    }
                }
            }
            soundBankLoaded[0] = false;
        }
    }

    // The title music: its bank (0) is loaded here, as nothing else loads it and releaseMusic drops it.
    private static void playMusic(int index, int priority, int loops) {
        if (flags[0] == 0) {
            return;
        }
        loadSounds(0);
        playSound(index, priority, loops);
    }

    // Category 0..3 = mode 187, 188, 189, 181. In memory (the fields the readers use):
    //   highScoreNames[i] name, highScores[i] score, highScores[10+i] coins, highScores[20+i] level (journey) / savedCoins,
    //   highScoreNames[10+i] the 6th argument of insertHighScore (always null, not stored); i = 0..9, best first.
    // Stored: record store "droplitzScores" + category, record 1 = 10 x (UTF name, int score, int coins, int level).

    // Reads the high-score table of a category into highScoreNames/highScores; the defaults when none is stored.
    private static void loadScores(int category) {
        byte[] data = readRecord("droplitzScores" + category);
        if (data == null) {
            resetScores(category);
            return;
        }
        scoreCategory = category;
        highScores = new int[30];
        highScoreNames = new String[20];
        try {
            dataStream = new ByteArrayInputStream(data);
            loadReader = new DataInputStream(dataStream);
            for (int i = 0; i < 10; i++) {
                highScoreNames[i] = loadReader.readUTF();
                highScores[i] = loadReader.readInt();
                highScores[i + 10] = loadReader.readInt();
                highScores[i + 20] = loadReader.readInt();
            }
        } catch (Exception e) {
        }
        dataStream = null;
        loadReader = null;
    }

    // Back to the 10 default scores of the category (defaultScores, from /b0), empty names, level 1 on the journey
    // table; stored.
    private static void resetScores(int category) {
        scoreCategory = category;
        highScores = new int[30];
        highScoreNames = new String[20];
        for (int i = 0; i < 10; i++) {
            highScoreNames[i] = "";
            highScores[i] = defaultScores[category * 10 + i];
            if (category == 3) {
                highScores[i + 20] = 1;
            }
        }
        saveScores(category);
    }

    // Puts a new entry in its place in the loaded table (the caller has checked that it beats one) and stores it.
    private static void insertHighScore(int category, String name, int score, int level, int coins, String tag) {
        int rank = 0;
        while (score <= highScores[rank]) {
            rank++;
        }
        for (int i = 9; i > rank; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScoreNames[i + 10] = highScoreNames[i + 9];
            highScores[i] = highScores[i - 1];
            highScores[i + 10] = highScores[i + 9];
            highScores[i + 20] = highScores[i + 19];
        }
        highScoreNames[rank] = name;
        highScoreNames[rank + 10] = tag;
        highScores[rank] = score;
        highScores[rank + 10] = coins;
        highScores[rank + 20] = level;
        saveScores(category);
    }

    private static void saveScores(int category) {
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int i = 0; i < 10; i++) {
                dataOut.writeUTF(highScoreNames[i]);
                dataOut.writeInt(highScores[i]);
                dataOut.writeInt(highScores[i + 10]);
                dataOut.writeInt(highScores[i + 20]);
            }
            writeRecord("droplitzScores" + category, saveBuffer.toByteArray());
        } catch (Exception e) {
        }
        saveBuffer = null;
        dataOut = null;
    }
    // initLevel takes the mode's best score from its high-score table (the progress bar's target): loads that table.
    private static void loadModeScores() {
        if (levelId == 190) {
            return;
        }
        int category = 0;
        switch (levelId) {
            case 181:
            case 183:
                category = 3;
                break;
            case 188:
                category = 1;
                break;
            case 189:
                category = 2;
                break;
        }
        if (scoreCategory != category || highScores == null) {
            loadScores(category);
        }
    }

    // Every frame of the countdown (phases 3..6): the loop itself counts phaseTimer down and drawStatus draws the
    // numbers, so nothing is left to do here.
    private static void updateCountdown() {
    }

    // A counted chain has settled: checkUnlocks rewards it this frame (updateFrame clears frameDrawn after it).
    private static void onChainComplete() {
        frameDrawn = true;
    }

    // Difficulty tier 0..5 of the mode or journey level; saved with the game.
    private static void setDifficulty(int tier) {
        player.difficulty = tier;
    }

    // The session start names the default profile "empty"; nothing reads a profile name, so nothing is kept.
    private static void setProfileName(String name) {
    }

    private static void freeMemory() {
        System.gc();
    }
    // The node key handler: true when it used the key.
    // A key bound to a node (navEdges: addEdge/bindNodeKey/setMenuKey), or an OK key (KEY_OK: left soft,
    // fire, 5) on a focusable focused node, presses the node (type 2); its release clicks it (type 2 -> 1, handled
    // in fireNodeEvent). Arrows move the focus. The yes/no box is left to handleSoftKey.
    private static boolean handleNodeKey(int key, boolean pressed) {
        if (confirmOpen)
            return false;
        int id = -1;
        for (int i = 0; i < edgeCount && id == -1; i++) {
            if (navEdges[i].enabled != 0 && matchesKey(key, navEdges[i].boundKey))
                id = navEdges[i].boundNode;
        }
        if (id == -1) {
            if (!hasNode(focusedNode) || (sprites[findNodeIndex(focusedNode)].state & 128) == 0)
                return false;
            if (!matchesKey(key, KEY_OK)) {
                if (!pressed)
                    return false;
                if (matchesKey(key, KEY_UP))
                    moveFocusTowards(0, -1);
                else if (matchesKey(key, 0x20002))
                    moveFocusTowards(0, 1);
                else if (matchesKey(key, KEY_LEFT))
                    moveFocusTowards(-1, 0);
                else if (matchesKey(key, KEY_RIGHT))
                    moveFocusTowards(1, 0);
                else
                    return false;
                return true;
            }
            id = focusedNode;
        }
        if (pressed)
            setType(id, 2);
        else if (getNodeType(id) == 2)
            setType(id, 1);
        return true;
    }

    // Node events, handled at once. An event reaches its handler only if the node enables it (renderFlags,
    // default 0xBF0C7F; buildScreen adds 0x400000 to the volume slider).
    private static void fireNodeEvent(int node, int event) {
        Sprite s = sprites[findNodeIndex(node)];
        if ((s.renderFlags & event) == 0)
            return;
        int type = getSecondary(node, 0);
        if (event == 0x100000 && eventArgs[0] == 2 && eventArgs[1] == 1) {
            // pressed -> released: the node was clicked
            if (type == 2) {
                runMenuItem(getSecondary(node, 1), 1);
            } else if (type == 5) {
                if (menuTop > 0)
                    popMenu();
                else
                    runMenuItem(4, 1);
            } else if (type == 6) {
                if (gameRunning)
                    closeBanner();
                else if (onTitleScreen)
                    resetView();
                else if (getSecondary(focusedNode, 0) == 2)
                    runMenuItem(getSecondary(focusedNode, 1), 1);
            }
        } else if (event == 0x200000 && s.kind == 1) {
            // a move along the focused slider's axis (eventArgs[0..1] = direction) steps its value by slot 5
            boolean vertical = getSlot(node, 4) != 0;
            int d = vertical ? eventArgs[1] : eventArgs[0];
            if (absValue(d) > absValue(vertical ? eventArgs[0] : eventArgs[1]))
                adjustOffset(node, getSlot(node, 3) + (d > 0 ? getSlot(node, 5) : -getSlot(node, 5)));
        } else if (event == 0x400000) {
            // the volume slider's value (slot 3) changed: as runMenuItem case 5
            flags[1] = (byte) getSlot(node, 3);
            flags[0] = (byte) (flags[1] != 0 ? 1 : 0);
            applyVolume(flags[1]);
            saveOptions();
            onOptionChanged(1);
        } else if (event == 0x10000 && type == 7) {
            // the page slider of initTrophySlider settled on another row (eventArgs[0] = row id)
            sliderRow = eventArgs[0];
            setupPageText(getSecondary(sliderRow, 1));
        }
    }

    // Once per main-loop pass: runs the text scroll started by startScroll, and lets the yes/no box that
    // handleCommand has just opened (dialogShown) take keys from the next pass on (handleSoftKey ignores them till then).
    private static void processEvents() {
        dialogShown = false;
        if (scrollVelocity != 0) {
            textScroll += scrollVelocity * frameDelta;
            if (scrollVelocity > 0 ? textScroll >= textScrollTarget : textScroll <= textScrollTarget) {
                textScroll = textScrollTarget;
                scrollVelocity = 0;
            }
        }
    }

    // Binds no key: every soft-key node that must answer a key is bound where it is made (addEdge); the Select
    // key is left to the focused item (handleNodeKey), and text screens get their OK keys through handleSoftKey(key,screen).
    private static void registerSoftKey(int node) {
    }

    // A menu or slider container, its children placed:
    // the container may scroll over them: offsets from (size - content extent) up to 0.
    private static void layoutNode(int node, int mode) {
        Sprite s = sprites[findNodeIndex(node)];
        s.mode = mode;
        computeChildBounds(node);
        setLimits(node, childMaxX > s.width ? s.width - childMaxX : 0, childMaxY > s.height ? s.height - childMaxY : 0, 0, 0);
    }

    // Sets the text-scroll flags (bit 0 = up/down keys scroll the text); keep = also restored on return to the game.
    private static void setViewFlags(int value, boolean keep) {
        viewFlags = value;
        if (keep)
            pendingViewFlags = value;
    }

    // Scrolls the text by delta (<<10) within time ms; 0 ms jumps.
    private static void startScroll(int time, int delta) {
        textScrollTarget = textScroll + delta;
        scrollVelocity = 0;
        if (time > 0 && delta != 0) {
            if ((scrollVelocity = delta / time) == 0)
                scrollVelocity = delta > 0 ? 1 : -1;
        } else {
            textScroll = textScrollTarget;
        }
    }

    // A held up/down key scrolls the text; topLine follows as the line at the top.
    private static void scrollBy(int delta) {
        textScroll += delta;
        if (textScroll < 0)
            textScroll = 0;
        if (textScroll > lineTops[topLineCount - 1] << 10)
            textScroll = lineTops[topLineCount - 1] << 10;
        topLine = 0;
        while (topLine < topLineCount - 1 && lineTops[topLine + 1] << 10 <= textScroll)
            topLine++;
    }

    // True while a startScroll animation runs.
    private static boolean isScrolling() {
        return scrollVelocity != 0;
    }

    // Leaves the title for the main menu.
    private static void leaveTitle() {
        onTitleScreen = false;
        enterScreen();
    }
}
