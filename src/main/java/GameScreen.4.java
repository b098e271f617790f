import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static boolean crcTableReady;
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static boolean chunkOpen;
    private static int chunkOffset;
    private static byte[] resourceBuffer = new byte[148850];
    private static Image[] images = new Image[1204];
    private static int[] imageRefs = new int[1204];
    private static int imageCount;
    private static int originX = 0;
    private static int originY = 0;
    private static int originAnchor = 0;
    private static int textHeight;
    private static Font font = Font.getFont(0, 0, 8);
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int keyRepeat;
    private static int frameCount;
    private static int framesPerSecond;
    private static int frameTime;
    private static int elapsedTime;
    private static int pausedTime;
    private static int lastTime;
    private static int[] softKeys = new int[4];
    private static byte[] options;
    private static byte[] indexData;
    private static short[] dataTable;
    private static int[] resourceOffsets;
    private static boolean initialized;
    private static boolean started;
    private static byte savedOptionFlag;
    private static boolean exitRequested;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[250];
    private static boolean[] levelFlags = new boolean[20];
    private static int textCount = 0;
    private static boolean repaintRequested;
    private static boolean paintFinished;
    private static DataOutputStream recordOutput;
    private static boolean levelLoaded;
    private static boolean inGame;
    private static boolean overlayVisible;
    public static boolean paused;
    private static boolean repaintNeeded;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object waitLock = new Object();
    private static boolean canSleep;
    private static boolean menuActive;
    private static boolean commandPending;
    private static boolean inMenu;
    private static boolean dialogOpen;
    private static boolean menuInitialized;
    private static boolean sessionStarted;
    private static int dialogItem;
    private static String dialogText;
    private static int[] menuCommands = new int[5];
    private static int selectedCommand;
    private static int menuScroll;
    private static int previousScreen;
    private static int nextScreen;
    private static int returnScreen;
    private static int lastFrameTime;
    private static int actionMode;
    private static boolean objectsReady;
    private static GameObject[] objects;
    private static int objectCount;
    private static int[] objectSlots;
    private static int nextObjectId;
    private static int[] objectOrder;
    private static int orderCount;
    private static int tickAccumulator;
    private static int currentAction;
    private static Effect[] effects;
    private static int effectCount;
    private static int cameraX;
    private static int cameraY;
    private static int selectedObject;
    private static int scrollPos;
    private static int scrollLimit;
    private static int scrollTarget;
    private static int scrollVelocity;
    private static int viewFlags;
    private static int savedViewFlags;
    private static int pendingViewFlags;
    private static String statusText;
    private static short[] scrollStops = new short[300];
    private static int scrollStopCount;
    private static int dialogX;
    private static int dialogStyle;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String dialogMessage;
    private static boolean dialogCentered;
    private static int savedDialogLeft;
    private static int savedDialogTop;
    private static int savedDialogRight;
    private static int savedDialogBottom;
    private static int savedDialogColor;
    private static int savedDialogBorder;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogRight;
    private static int dialogBottom;
    private static int dialogColor;
    private static int dialogBorder;
    private static boolean simulationFrozen;
    private static byte[] keyCodes;
    private static byte[] colorData;
    private static String pendingLevelName;
    private static int pendingLevelIndex;
    private static boolean pendingLevelFlag;
    private static boolean levelPending;
    private static boolean halted;
    private static String resultText;
    private static int resultScore;
    private static int resultTime;
    private static int resultBest;
    private static int resultRank;
    private static int resultBonus;
    private static int bonusTimer;
    private static int resultLevel;
    private static boolean resultShown;
    private static int targetObject;
    private static int targetX;
    private static int targetY;
    private static int targetTime;
    private static int focusObject;
    private static int focusX;
    private static int focusY;
    private static int trackedObject;
    private static int trackedX;
    private static int trackedY;
    private static int lockedObject;
    private static int lockedX;
    private static int lockedY;
    private static int horizonOffset;
    private static int horizonSpeed;
    private static int horizonDirection;
    private static int cloudX;
    private static int cloudSpeed;
    private static int cloudY;
    private static int cloudType;
    private static int highlightIndex;
    private static int barScale;
    private static int selectedIndex;
    private static String hintText;
    private static String titleText;
    private static boolean hudVisible;
    private static byte difficulty;
    private static int[] levelTable;
    private static int[] bonusTable;
    private static String inputText;
    private static int score;
    private static int bestScore;
    private static int combo;
    private static int kills;
    private static int[] scoreTable;
    private static boolean tutorialMode;
    private static int startStageId;
    private static boolean gameEnded;
    private static short[] cosTable;
    private static boolean dialogShown;
    private static int[] pathPoints;
    private static int[] routeX;
    private static int[] routeY;
    private static int[] routeZ;
    private static int stageId;
    private static boolean routeActive;
    private static boolean bonusActive;
    private static boolean soundResetPending;
    private static int phase;
    private static boolean phaseBlocked;
    private static Player player;
    private static boolean hudDirty;
    private static boolean saveRequested;
    private static int blinkTimer;
    private static int hintStep;
    private static int hintOffset;
    private static int hintDirection;
    private static int hintTimer;
    private static Unit[] units;
    private static int countdownIndex;
    private static int unitCount;

    public final void run() {
        initialized = false;
        selectedObject = -1;
        paintFinished = true;
        viewFlags = 0;
        setScroll(0, 0);
        scrollPos = 0;
        scrollVelocity = 0;
        scrollTarget = 0;
        statusText = null;
        try {
            openResource("i", 0L);
            indexData = new byte[3914];
            readResource(0, 3914, indexData);
            dataTable = new short[4208];
            for (int index = 0; index < 4208; index++) {
                dataTable[index] = resourceStream.readShort();
            }
            resourceOffsets = new int[85];
            for (int index = 0; index < 85; index++) {
                resourceOffsets[index] = resourceStream.readInt();
            }
            closeResource();
        } catch (Exception ex) {}
        levelLoaded = false;
        inGame = false;
        overlayVisible = false;
        repaintNeeded = false;
        if (!initialized) {
            lastTime = (int) System.currentTimeMillis();
            frameCount = 0;
            elapsedTime = 0;
            pausedTime = 0;
            collectGarbage();
            if ((options = loadRecord("ropt")) == null || options.length != 15) {
                options = new byte[15];
                for (int index = 0; index < 15; index++) {
                    options[index] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }
            options[0] = 0;
            savedOptionFlag = options[1];
            options[1] = 0;
            applyOption(0);
            objectsReady = true;
            objects = new GameObject[250];
            for (int index = 0; index < 250; index++) {
                objects[index] = new GameObject();
            }
            objectOrder = new int[250];
            orderCount = 0;
            objectSlots = new int[4];
            effects = new Effect[25];
            for (int index = 0; index < 25; index++) {
                effects[index] = new Effect();
            }
            effectCount = 0;
            nextObjectId = 1;
            resetKeys();
            menuActive = false;
            inMenu = true;
            nextScreen = -1;
            menuInitialized = false;
            sessionStarted = false;
            previousScreen = -1;
            returnScreen = -1;
            dialogOpen = false;
            dialogShown = false;
            soundResetPending = false;
            gameEnded = false;
            hudVisible = false;
            int first = 0;
            int shift = 14;
            // 512-entry cosine table scaled by 16384, built by recurrence
            short[] table = new short[512];
            long previous = 1073741824L;
            long current = 1073660973L;
            table[0] = 16384;
            table[1] = 16382;
            for (int index = 2; index < 128; index++) {
                long next = (current * 2147321946L >> 30) - previous;
                table[index + 0 & 0x1ff] = (short) (int) (next >> 16);
                previous = current;
                current = next;
            }
            for (int index = 127; index >= 0; index--) {
                table[256 - index & 0x1ff] = (short) -table[index + 0 & 0x1ff];
            }
            for (int index = 255; index > 0; index--) {
                table[index + 256 & 0x1ff] = (short) -table[index + 0 & 0x1ff];
            }
            cosTable = table;
            colorData = loadBytes(0, 0, 51, (byte[]) null);
            keyCodes = loadBytes(0, 51, 11, (byte[]) null);
            loadGroup(0);
            initialized = true;
            loadImages(0);
            started = true;
        }
        levelLoaded = false;
        inGame = false;
        overlayVisible = false;
        repaintNeeded = false;
        simulationFrozen = false;
        exitRequested = false;
        paused = false;
        enterScreen();
        resetFrameTimer();
        while (gameThread != null) {
            canSleep = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateFrameTime();
            pollKeys();
            if (gameThread == null) {
                return;
            }
            if (viewFlags != 0 && (viewFlags & 1) != 0) {
                if (isKeyHeld(131086) && !isScrolling() && scrollPos > 0) {
                    scrollBy(-frameTime * 48);
                }
                if (isKeyHeld(131088) && !isScrolling() && scrollPos < scrollStops[scrollStopCount - 1] << 10) {
                    scrollBy(frameTime * 48);
                }
            }
            if (simulationFrozen) {
                repaintNeeded = true;
            } else {
                int frameDelta = frameTime;
                tickAccumulator += frameTime;
                // fixed 16 ms simulation steps
                while (tickAccumulator >= 16) {
                    if (actionMode == 1 && !canPerform(currentAction)) {
                        currentAction = 0;
                    }
                    updateObject(objects[0]);
                    moveObject(objects[0]);
                    tickAccumulator -= 16;
                }
                finishObject(objects[0]);
                lastFrameTime = frameDelta;
            }
            if (inGame) {
                int keepPlaying;
                update: {
                    if (gameEnded) {
                        keepPlaying = 0;
                    } else {
                        repaintNeeded = true;
                        if (player.shakeTime > 0) {
                            player.shakeTime -= frameTime;
                            player.holdTime = 2000;
                        }
                        if (soundResetPending) {
                            soundResetPending = false;
                            stopSound();
                        }
                        updateWorld();
                        if (bonusTimer > 0) {
                            bonusTimer -= frameTime;
                        }
                        if (player.holdTime > 0) {
                            if (player.holdCancelled) {
                                player.holdTime = 0;
                            }
                            player.holdTime -= frameTime;
                        }
                        if (player.cooldown > 0) {
                            player.cooldown -= frameTime;
                        }
                        player.moveX = 0;
                        player.moveY = 0;
                        for (int index = 0; index < 30; index++) {
                            units[index].impact = 0;
                            units[index].hit = false;
                        }
                        switch (phase) {
                            case 0:
                                player.spawning = true;
                                phase = 2;
                                break;
                            case 2:
                                player.moving = false;
                                for (int index = 0; index < 30; index++) {
                                    units[index].forceX = 0;
                                    units[index].forceY = 0;
                                    updateUnit(index);
                                    if (absolute(units[index].speed >> 10) > 256 * frameTime) {
                                        player.shakeTime = 300;
                                    }
                                }
                                player.spawning = false;
                                if (player.shakeTime <= 0 && !phaseBlocked && !halted) {
                                    phase = 3;
                                    if (tutorialMode) {
                                        phase = 5;
                                        player.phaseTimer = 0;
                                        countdownIndex = 0;
                                        showMessage(texts[217], 1234, true);
                                        dataTable[2794] = 0;
                                    }
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                player.moving = false;
                                for (int index = 0; index < 30; index++) {
                                    updateUnit(index);
                                }
                                if (player.phaseTimer <= 0) {
                                    phase++;
                                    player.phaseTimer = 1000;
                                    if (phase == 7) {}
                                } else if (!halted) {
                                    player.phaseTimer -= frameTime;
                                }
                                updateCountdown();
                                break;
                            case 7:
                                updatePlay();
                                break;
                            case 8:
                                if (bonusActive) {
                                    for (int index = 0; index < 500; index++) {
                                        updateSlot(index);
                                    }
                                }
                                if (!halted) {
                                    keepPlaying = 0;
                                    break update;
                                }
                                break;
                            default:
                                break;
                        }
                        if (saveRequested) {
                            options[4] = 1;
                            saveOptions();
                            saveRequested = false;
                        }
                        if (!halted || !tutorialMode) {
                            hudDirty = false;
                            updateEffects();
                            updateHud();
                            updateCamera();
                            if (hintTimer > 0) {
                                hintTimer -= frameTime;
                            } else {
                                hintStep = 1;
                                hintOffset = 0;
                                hintDirection = 1;
                            }
                            if ((blinkTimer += frameTime) > 2000) {
                                blinkTimer = 0;
                            }
                        }
                        if (stageId == 181 && bonusActive) {
                            awardBonus();
                        }
                        keepPlaying = 1;
                    }
                }
                if (keepPlaying == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    endGame();
                    collectGarbage();
                    levelLoaded = false;
                    inGame = false;
                    repaintNeeded = false;
                    enterScreen();
                    resetFrameTimer();
                }
            } else {
                int stayInMenu;
                if (inMenu) {
                    if (!menuInitialized && !dialogOpen) {
                        initMenu();
                        menuInitialized = true;
                    }
                    if (menuActive) {
                        updateMenu();
                        stayInMenu = 1;
                    } else {
                        repaintNeeded = true;
                        stayInMenu = 1;
                    }
                } else if (commandPending) {
                    handleCommand(sessionStarted && selectedCommand >= 0 ? menuCommands[selectedCommand] : 0, 1, 1);
                    stayInMenu = 0;
                } else {
                    updateLoading();
                    repaintNeeded = true;
                    stayInMenu = 1;
                }
                if (stayInMenu == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    repaintNeeded = false;
                    inGame = true;
                    if (!levelLoaded) {
                        leaveMenu();
                        collectGarbage();
                        levelLoaded = true;
                        startLevel();
                    } else if (dialogMessage != null) {
                        showDialog(dialogX, dialogY, dialogMessage, dialogWidth, dialogHeight, false, dialogCentered);
                        dialogLeft = savedDialogLeft;
                        dialogTop = savedDialogTop;
                        dialogRight = savedDialogRight;
                        dialogBottom = savedDialogBottom;
                        dialogColor = savedDialogColor;
                        dialogBorder = savedDialogBorder;
                        viewFlags = pendingViewFlags;
                    }
                    resetFrameTimer();
                }
            }
            if (gameThread == null) {
                return;
            }
            processEvents();
            if (repaintNeeded) {
                instance.repaintScreen();
                do {
                    repaintRequested = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintFinished || repaintRequested);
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
            if (!inGame & canSleep & lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(10000L);
                    } catch (Exception ex) {
                        lastWakeTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void exitApp() {
        GameMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void leaveGame() {
        int mode = 1;
        stopSound();
        inGame = false;
        enterScreen();
    }

    private static void enterScreen() {
        if (inMenu) {
            loadGroup(1);
            options[0] = 0;
            openMenuItem(8);
            return;
        }
        commandPending = false;
        selectedCommand = -1;
        if (levelLoaded) {
            if (returnScreen != -1) {
                showScreen(returnScreen);
                returnScreen = -1;
            } else {
                showScreen(2);
            }
            stopSound();
            return;
        }
        loadImages(1);
        loadGroup(2);
        if (!sessionStarted) {
            try {
                String appProperty;
                if ((appProperty = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")
                        || appProperty.equals("GMGL")) {
                    dataTable[2790] = 2;
                }
            } catch (Exception ex) {
                dataTable[2790] = 2;
            }
            int listKey = 17;
            int itemKey = 14;
            int baseIndex = 0;
            int listPos = findListIndex(0, 17);
            short listOffset = dataTable[2707];
            short listLength = dataTable[2577 + (listOffset + 4 + listPos)];
            int insertValue = 14;
            int insertPos = findListIndex(0, listLength);
            int value = insertValue;
            short listStart = dataTable[0 + 2707];
            // shift entries up to make room at insertPos
            for (int pos = dataTable[2577 + (listStart + 2)] - 1; pos > insertPos; pos--) {
                dataTable[2577 + (listStart + pos + 3)] = dataTable[2577 + (listStart + pos + 2)];
            }
            dataTable[2577 + (listStart + insertPos + 3)] = (short) value;
            if (!sessionStarted) {
                linkItems(0, 14, 1);
                linkItems(0, 1, 14);
                unitCount = 0;
                tutorialMode = false;
                stageId = 187;
                routeActive = false;
                routeX = null;
                routeY = null;
                routeZ = null;
                levelTable = null;
                bonusTable = null;
                scoreTable = null;
                hudDirty = false;
                horizonOffset = -40960;
                horizonSpeed = 0;
                horizonDirection = 1;
                selectedIndex = -1;
                score = 0;
                bestScore = 0;
                combo = 0;
                kills = 0;
                inputText = "";
                highlightIndex = -1;
                phaseBlocked = false;
                hintText = null;
                phase = 9;
                barScale = 118;
                barScale = (barScale = 118 << 13) / 176;
                titleText = null;
                String defaultName = "empty";
                setProfileName("empty");
                levelPending = false;
                pendingLevelName = null;
                pendingLevelIndex = -1;
                pendingLevelFlag = false;
                halted = false;
                resultText = null;
                resultScore = -1;
                resultTime = -1;
                resultBest = -1;
                resultRank = -1;
                resultBonus = -1;
                bonusTimer = -1;
                resultLevel = -1;
                resultShown = false;
                targetObject = -1;
                targetX = -1;
                targetY = -1;
                targetTime = -1;
                focusObject = -1;
                focusX = -1;
                focusY = -1;
                trackedObject = -1;
                trackedX = -1;
                trackedY = -1;
                lockedObject = -1;
                lockedX = -1;
                lockedY = -1;
                resetStats();
                hudVisible = true;
                startStageId = 187;
                difficulty = options[0];
                dataTable[2878] = 0;
                dataTable[2882] = 0;
                dataTable[2886] = 0;
                dataTable[2874] = 0;
                dataTable[2890] = 0;
                dataTable[2866] = 0;
                dataTable[2866] = 0;
                dataTable[2830] = 2;
                dataTable[2890] = 0;
                dataTable[2834] = 2;
                byte level;
                if ((level = options[3]) > 0 && level < 41) {
                    dataTable[2850] = 2;
                    dataTable[2854] = 0;
                    dataTable[2858] = 0;
                    dataTable[2862] = 0;
                } else {
                    dataTable[2850] = 0;
                    dataTable[2854] = 2;
                    dataTable[2858] = 2;
                    dataTable[2862] = 2;
                }
                levelTable = loadInts(0, 62, 160, (int[]) null);
                bonusTable = loadInts(0, 2366, 132, (int[]) null);
                cloudX = nextRandom() % 8192;
                cloudSpeed = 8;
                cloudY = nextRandom() % 8192;
                cloudType = nextRandom() % 8;
                scoreTable = loadInts(0, 222, 76, (int[]) null);
                sessionStarted = true;
            }
        }
        showScreen(0);
        if (nextScreen != -1) {
            showScreen(nextScreen);
            nextScreen = -1;
        }
    }

    private static void leaveMenu() {
        unloadImages(1);
        unloadGroup(2);
        dialogText = null;
    }

    private static void handleCommand(int command, int kind, int arg) {
        int argument = arg;
        int type = kind;
        int id = command;
        if (type == 1) {
            int confirmed = argument != 0 ? 1 : 0;
            resetKeys();
            if (id == 2 && confirmed != 0) {
                soundResetPending = true;
                if (levelPending) {
                    levelPending = false;
                    loadLevel(pendingLevelName, pendingLevelIndex, pendingLevelFlag, true);
                    return;
                }
            }
            startGame(0, true);
            return;
        }
        if (type != 0 && type != 4) {
            if (type == 2) {
                dialogShown = true;
                resetKeys();
                resetFrameTimer();
                int top = 76;
                int lineHeight = getFontHeight(5);
                int textWidth;
                // text wider than the screen wraps onto a second line
                if ((textWidth = getTextWidth(5, dialogText)) > 176) {
                    lineHeight <<= 1;
                }
                if (lineHeight + 76 > 111) {
                    top = 111 - lineHeight;
                }
                drawTextBox(5, dialogText, 0, top, 176, 208 - top, 0, 0, 8, true);
                return;
            }
            if (type == 3) {
                runCommand(id);
            }
            return;
        }
        runCommand(id);
    }

    private static boolean openMenuItem(int index) {
        int item = index;
        short itemType = dataTable[2732 + ((item << 2) + 1)];
        if (!dialogOpen && itemType == 1) {
            dialogOpen = true;
            dialogItem = item;
            savedViewFlags = viewFlags;
            dialogText = formatText(texts[3], texts[dataTable[2732 + ((item << 2) + 3)]], 1);
            handleCommand(sessionStarted && selectedCommand >= 0 ? menuCommands[selectedCommand] : 0, 2, item);
            return false;
        }
        return true;
    }
}
