import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int imageWidth;
    private static int imageHeight;
    private static int bitDepth;
    private static boolean hasAlpha;
    // PNG chunk type tags
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] frameTables;
    private static boolean pngReady = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[148850];
    private static int inflatePos;
    private static boolean inflateDone;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] pixelBuffer = new byte[148850];
    private static int pixelPos;
    private static int[] huffmanTable = new int[1204];
    private static int huffmanSize;
    private static int frameCount = 0;
    private static int lastFrameTime = 0;
    private static int elapsedTime = 0;
    private static int timeScale = 1;
    private static boolean[] soundBankLoaded;
    private static Player[] players;
    private static PlayerListener playerListener = new PlaybackListener();
    private static int currentSound;
    private static boolean audioReady = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingKey = -1;
    private static int lastKey = -1;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int keyRepeatTimer;
    private static int tickCount;
    private static int lastTick;
    private static int frameStep;
    private static boolean paused;
    private static boolean needsRepaint;
    private static int gameState;
    private static byte[] saveData;
    private static byte[] resourceTypes;
    private static short[] codeTable;
    private static int[] resourceOffsets;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibraOn;
    private static String[] menuText = new String[250];
    private static int[] timerValues = new int[20];
    private static boolean[] timerActive = new boolean[20];
    private static boolean menuVisible;
    private static boolean menuClosing = false;
    private static boolean saveDirty;
    private static ByteArrayOutputStream recordBuffer;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int menuState;
    private static boolean firePressed;
    private static boolean fireHeld;
    private static boolean hasSelection;
    private static int selectionCount;
    private static int[] inputValues = new int[5];
    private static int[] inputLimits = new int[5];
    private static int cursor;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int menuIndex;
    private static int bossHealth;
    private static int[] hudValues;
    private static String[] hudLabels;
    private static int textLineCount;
    private static String resultText;
    private static short[] textLineStarts = new short[80];
    private static int textScroll;
    private static String titleText;
    private static byte[] mapData;
    private static byte[] tileData;
    private static boolean stageDone;
    private static int powerForce;
    private static int ballVelX;
    private static int ballY;
    private static int ballVelY;
    private static int doubleTapMs;
    private static int cursorRow;
    private static String inputText;
    private static byte debugLevel;
    private static int[] highScores;
    private static int[] scoreLevels;
    private static String footerText;
    private static int[] unlockFlags;
    private static boolean hardMode;
    private static boolean actionDone;
    private static short[] levelSizes;
    private static boolean levelComplete;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonW;
    private static int[] buttonH;
    private static int buttonHover;
    private static int buttonPress;
    private static int buttonCount;
    private static int[] imageOffsets;
    private static int[] labelY;
    private static int[] labelAlpha;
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
    private static player player;
    private static int attackCooldown;
    private static int cameraShakeY;
    private static int cameraZoom;
    private static int cameraSpeed;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int bonusTimer3;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int levelCounter;
    private static int levelOffset;
    private static int exitCounter;
    private static boolean canFire;
    private static int frameTime;
    private static int bounceX;
    private static int bounceY;
    private static int ambientLight;
    private static int colorFade;
    private static int colorHue;
    private static int cursorCol;
    private static boolean bannerShown;
    private static int[] enemyPosX;
    private static int[] enemyPosY;
    private static int[] enemyKinds;
    private static int[] enemySpeeds;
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
    private static int cameraSpeed2;
    private static int cameraMode;
    private static int cutsceneRepeat;
    private static int modeTimer;
    private static int orkId;
    private static int playerHealth;
    private static Actor[] actors;
    private static int[] buttonX2;
    private static int[] buttonY2;
    private static int[] buttonW2;
    private static int cursorSlot;
    private static int cursorRow2;
    private static int cursorCol2;
    private static int[] buttonFrames;
    private static boolean dialogOpen;
    private static boolean chestOpen;
    private static int chestCount;
    private static Arrow[] arrows;
    private static Bullet[] bullets;
    private static Popup[] popups;
    private static int sceneCounter;

    private static void handleSoftKey(int key) {
        if(levelComplete) {
            return;
        }
        if ((!isKeyAction(key, 0x40008) && !isKeyAction(key, 0x40012))) {
            if (isKeyAction(key, 0x20023) || isKeyAction(key, '+')) {
                performAction(13, 1);
            }
            return;
        }
        performAction(12, 1);
    }
	
	private static String formatRow(int row) {
		String str = "";
		if (menuText[29].equals("X")) {
			str = formatNumber(row, " ");
		} else {
			str = formatNumber(row, menuText[29]);
		}
		return str;
	}
	
	private static String getKeyLabel(int key) {
		String keyLabel = "";
		switch (key) {
		case 14:
		case 15:
			keyLabel = menuText[46];
			break;
		case 8:
			footerText = menuText[34].toUpperCase();
			keyLabel = menuText[40];
			break;
		case 9:
			footerText = menuText[35].toUpperCase();
			keyLabel = menuText[41];
			break;
		case 10:
			footerText = menuText[36].toUpperCase();
			keyLabel = menuText[42];
			break;
		case 11:	
			footerText = menuText[37].toUpperCase();
			keyLabel = menuText[43];
			break;
		case 12:	
			footerText = menuText[38].toUpperCase();
			keyLabel = menuText[44];
			break;
		case 13:
			footerText = menuText[39].toUpperCase();
			keyLabel = menuText[45];
			break;
		case 21:
			footerText = menuText[187].toUpperCase();
			keyLabel = getResultText(key);
			break;
		case 22:
			footerText = menuText[188].toUpperCase();
			keyLabel = getResultText(key);
			break;
		case 23:
			footerText = menuText[189].toUpperCase();
			keyLabel = getResultText(key);
			break;
		case 24:
			footerText = menuText[181].toUpperCase();
			keyLabel = getResultText(key);
			break;
		}
		return keyLabel;
	}
	
	private static int getPanelOffset() {
		int panelOffset = 12;
		if (hasItemPanel(hasSelection && cursor >= 0 ? inputValues[cursor] : 0)) {
			panelOffset = 208 - (207 - getFontHeight(3));
		}
		return 208 - panelOffset;
	}
	
	private static int getPanelOffsetCopy() {
		int panelOffset = 12;
		if (hasItemPanel(hasSelection && cursor >= 0 ? inputValues[cursor] : 0)) {
			panelOffset = 208 - (207 - getFontHeight(3));
		}
		return 208 - panelOffset;
	}
	
	private static void animateBall() {
		drawBackdrop();
        powerForce += ballVelX * frameStep;
		ballY += ballVelY * frameStep;
		ballY += 2 * frameStep;
		if (powerForce > 32768 - 22249 && ballVelX > 0) {
			ballVelX = -ballVelX;
			ballY += 1 << 7;
			if (ballVelY > 0) {
				ballVelY = (nextRandom() % 4) + 4;
			} else {
				ballVelY = -((nextRandom() % 4) + 4);
			}
		}
		if (powerForce < -16384 + 14057 && ballVelX < 0) {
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
		int tmpBallX = (powerForce * 176) >> 13;
		int tmpBallY = (ballY * 208) >> 13;
		drawSprite(28, tmpBallX, tmpBallY, 3, 0);
		drawSprite(29, tmpBallX - 9, tmpBallY - 9, 3, 0);
		drawSprite(29, tmpBallX + 9, tmpBallY - 9, 3, 4);
		drawSprite(30, tmpBallX - 9, tmpBallY - 9, 3, 0);
		drawSprite(30, tmpBallX + 9, tmpBallY - 9, 3, 0);
		drawSprite(31, tmpBallX, tmpBallY + 4, 17, 0);
	}
	
	private static void initLevel() {
        resetScreen();
        loadImageGroup(3);
        cursorCol = -1;
        buildLevel();
        loadSpriteSet(2);
		loadSoundBank(1);
        actionDone = false;
        enemyKinds = new int[4];
        enemySpeeds = new int[4];
        enemyPosX = new int[4];
        enemyPosY = new int[4];
		imageOffsets = loadIntTable(0, 1162, 244, (int[]) null);
        player = new player();
        actors = new Actor[20+10];
        for (int i1 = 0; i1 < actors.length; i1++) {
			actors[i1] = new Actor();
        }
        buttonX2 = new int[180 / 36];
        buttonX2[0] = 142;
        buttonX2[1] = 239;
        buttonX2[2] = 286;
        buttonX2[3] = 95;
        buttonX2[4] = 262;
        buttonY2 = new int[180];
        buttonW2 = new int[180];
        for (int i1 = 0; i1 < buttonY2.length; i1++) {
            buttonY2[i1] = -1;
            buttonW2[i1] = -1;
        }
		buttonFrames = loadIntTable(0, 298, 864, (int[]) null);
        cursorSlot = 1;
        cursorRow2 = -1;
        cursorCol2 = -1;
		arrows = new Arrow[50];
        for (int i1 = 0; i1 < arrows.length; i1++) {
			arrows[i1] = new Arrow();
        }
        dialogOpen = false;
        chestOpen = false;
        chestCount = 0;
        bullets = new Bullet[500];
        for (int i1 = 0; i1 < bullets.length; i1++) {
			bullets[i1] = new Bullet();
        }
        popups = new Popup[10];
        for (int i1 = 0; i1 < popups.length; i1++) {
			popups[i1] = new Popup();
        }
        labelAlpha = loadIntTable(0, 2206, 160, (int[]) null);
        ambientLight = 512;
        bounceX = 0;
        bounceY = 0;
        colorFade = 0;
        frameTime = 0;
        colorHue = 0;
        bannerShown = false;
        enemyKinds[0] = pickFirstEnemyKind();
        enemyKinds[1] = pickMiddleEnemyKind();
        enemyKinds[2] = pickMiddleEnemyKind();
        enemyKinds[3] = pickLastEnemyKind();
		enemySpeeds[0] = 1;
		enemySpeeds[1] = 2;
		enemySpeeds[2] = 2;
		enemySpeeds[3] = 3;
        enemyPosX[0] = (nextRandom() & 8191) << 2;
        enemyPosX[1] = (nextRandom() & 8191) << 2;
        enemyPosX[2] = (nextRandom() & 8191) << 2;
        enemyPosX[3] = (nextRandom() & 8191) << 2;
		enemyPosY[0] = nextRandom() & 255;
		enemyPosY[1] = nextRandom() & 255;
		enemyPosY[2] = nextRandom() & 255;
		enemyPosY[3] = nextRandom() & 255;
        orkId = 0;
        playerHealth = 1;
        gravity = -1;
        friction = 0;
        blinkOn = false;
        hitCount = 0;
        jumpTimer = 0;
        accelX = 0;
        accelY = 0;
		cameraSpeed2 = 1;
        cameraMode = 0;
        cutsceneRepeat = 1;
		modeTimer = 0;
        panelX = 0;
        musicId = 0;
        cacheSlot = 0;
        resetLevelStats();
        levelCounter = 0;
        levelOffset = 0;
		if (hardMode){
			levelOffset--;
		}
        exitCounter = 0;
		canFire = false;
        sceneCounter = 0;
        columnCount = 5;
        cursorAnim = 0;
        fogDensity = 0;
        frameDrawn = false;
        stageDone = false;
        blurOn = false;
        pauseTimer = 0;
        cheatInvuln = false;
        redrawPending = false;
        player.timeLimit = 0;
        player.expertMode = false;
        player.health = 14;
        player.maxHealth = 14;
        player.score = 0;
        player.alive = true;
        player.energy = 1000;
        player.hurt = false;
        player.jumping = false;
        player.coins = 0;
        player.keys = 0;
        player.gems = 0;
        player.kills = 0;
        player.onGround = false;
        player.posX = 0;
        player.stageBonus = 0;
        player.posY = 0;
        player.velX = 0;
        player.velY = 0;
        player.shielded = false;
        player.invisible = false;
        player.stamina = 2000;
        player.lastHitBy = -1;
        player.startTime = (int) (System.currentTimeMillis() / 1000);
        player current = player;
        int weaponId = -1;
        boolean pickWeapon = true;
        switch (levelId) {
            case 181:
                loadTheme(3);
                break;
            case 188:
                loadTheme(1);
                break;
            case 189:
                loadTheme(2);
                break;
			case 190:
				pickWeapon = false;
				break;
            default:
                loadTheme(0);
                break;
        }
        if (pickWeapon) {
            // takes the first slot with a non-zero entry, else the last slot checked
            for (int i1 = 0; i1 < 10; i1++) {
                int slotValue = hudValues[i1 + 20];
                weaponId = hudValues[i1];
                if (slotValue != 0) {
                    break;
                }
            }
            if (hudValues != null) {
                for (int i1 = 0; i1 < 20; i1++) {
				    hudLabels[i1] = null;
                }
			    hudValues = null;
                hudLabels = null;
            }
        }
        current.weaponId = weaponId;
        player.finished = false;
        player.shieldTime = 0;
        player.speedTime = 0;
        player.powerTime = 0;
        player.freezeTime = 0;
		player.magnetTime = 0;
        player.doubleTime = 0;
        player.stageIndex = 0;
        player.stage = 1;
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
        attackCooldown = 0;
        cameraShakeY = 0;
        cameraZoom = 0;
        cameraSpeed = 0;
		cameraTargetX = 0;
        cameraTargetY = 0;
        bonusTimer3 = 0;
        cameraMaxX = 0;
        cameraMinY = 0;
        if (levelId == 183) {
            levelId = 181;
            player.stage = saveData[3];
            player.stageIndex = (byte) (player.stage - 1);
            if (player.stageIndex > 0 && player.stageIndex < labelAlpha.length) {
                player.stageBonus = labelAlpha[player.stageIndex - 1];
            }
            if (player.stage < 5 && (!player.expertMode || player.stage < 3)) {
                blockPlacing = true;
            } else {
                blockPlacing = false;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(formatText(menuText[249], player.stage + "", 1));
			showMessage(buffer.toString(), 1235, true, false);
        }
        switch (levelId) {
            case 181:
                player.timeLimit = 10000;
                break;
            case 186:
            case 187:	
                player.timeLimit = 10000;
            	break;
            case 189:
                player.timeLimit = 6000;
                break;
			case 190:
				player.timeLimit = 6000;
				break;
            default:
                player.timeLimit = 8000;
                break;
        }
        player.active = true;
        resetEntities();
        initHud();
        if (bonusActive) {
            setupBonus();
            switch (levelId) {
                case 186:
                    blockPlacing = true;
                    break;
            }
            StringBuffer buffer = new StringBuffer();
            switch (levelId) {
                case 181:
                    buffer.append(formatText(menuText[248], player.stage + "", 1));
                    if (player.stage < 5 && (!player.expertMode || player.stage < 3)) {
                        blockPlacing = true;
                    } else {
                        blockPlacing = false;
                    }
                    break;
                case 187:	
                    buffer.append(menuText[244]);
                    break;
                case 188:
                    buffer.append(menuText[245]);
                    break;
				case 189:	
					buffer.append(menuText[246]);
					break;
				case 190:	
					buffer.append(menuText[247]);
					break;
            }
            showMessage(buffer.toString(), 1235, true, false);
            bonusActive = false;
        } else {
            frameDrawn = true;
        }
        freeMemory();
        gameOver = false;
        loaded = false;
        hintShown = false;
        saveData[13] = 1;
        beginPlay();
    }

    private static void exitLevel() {
		if(fogDensity != 8) {
			codeTable[2734] = 0;
		} else {
			codeTable[2734] = 2;
		}
		if (saveData[3] > 0) {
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
        if (labelY != null) {
            labelY = null;
        }
        if (imageOffsets != null) {
            imageOffsets = null;
        }
        if (labelAlpha != null) {
            labelAlpha = null;
        }
        for (int i1 = 0; i1 < actors.length; i1++) {
			actors[i1] = null;
        }
        actors = null;
        buttonX2 = null;
        buttonY2 = null;
		buttonW2 = null;
        buttonFrames = null;
		for (int i1 = 0; i1 < arrows.length; i1++) {
			arrows[i1] = null;
		}
		arrows = null;
        for (int i1 = 0; i1 < bullets.length; i1++) {
			bullets[i1] = null;
        }
        bullets = null;
        for (int i1 = 0; i1 < popups.length; i1++) {
			popups[i1] = null;
        }
        popups = null;
        enemyKinds = null;
        enemySpeeds = null;
        enemyPosX = null;
        enemyPosY = null;
        player = null;
        freeMemory();
        releaseTheme();
        unloadImageGroup(3);
		unloadSpriteSet(2);
        if (audioReady) {
            unloadSoundBank(1);
            if (soundBankLoaded[1]) {
				short firstSound = codeTable[2549];
                short soundCount = codeTable[2547];
                for (int i1 = firstSound; i1 < firstSound + soundCount; i1++) {
                    int type = resourceTypes[i1 + 3887];
                    if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                        int soundIndex = codeTable[i1 + 2550];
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
        redrawPending = true;
        cursorRow = -1;
		if(levelId != 190 && fogDensity == 8) {
			if(levelId == 187) {
				bossHealth = 21;
			} else if(levelId == 188) {
				bossHealth = 22;
			} else if(levelId == 181) {
                bossHealth = 24;
			} else {
				bossHealth = 23;
			}
		}
    }

    private static void drawLabel(int col, String text, int startX, int boxH, int boxY) {
		if (col == 7) {
			drawText(col, text, startX, boxH - 1 + 2, boxY);
		} else {
			drawText(col, text, startX, boxH, boxY);
		}
    }

	private static void drawSmallText(int x, String label, int startX, int textY, int boxH) {
		drawText(3, label, startX, textY, boxH);
	}

    private static void initMenu() {
        doubleTapMs = -1;
        resetScreen();
        buttonW = new int[16];
        buttonH = new int[16];
        buttonX = new int[4];
        buttonY = new int[4];
        buttonX[0] = 32;
        buttonX[1] = 33;
        buttonX[2] = 33;
        buttonX[3] = 34;
        buttonY[0] = 1;
        buttonY[1] = 2;
        buttonY[2] = 2;
        buttonY[3] = 3;
        for (int i1 = 0; i1 < 16; i1++) {
            buttonW[i1] = (nextRandom() & 8191) << 2;
            buttonH[i1] = nextRandom() & 8191;
        }
        buttonHover = -13862;
        buttonPress = -7955;
		buttonCount = -(1 << 11);
		if (getTitleIndex() != -1) {
			int miniMenuWidth = stringWidth(3, menuText[getTitleIndex()]) + 22;
			int miniMenuH = createMenu(6, 0, menuText[getTitleIndex()], 176 - miniMenuWidth, 0, miniMenuWidth, 22);
			showMenu(miniMenuH, 128, false);
            setMenuKey(miniMenuH, 262152, 1);
		}
        setScreenMode(4);
        debugLevel = saveData[0];
        startTransition(4, 200, 0);
    }

    private static void drawBackdrop() {
        for (int i1 = 0; i1 < 16; i1++) {
			int _x = (buttonW[i1] * 176) >> 15;
			int _y = (buttonH[i1] * 208) >> 13;
			drawSprite(buttonX[i1 & 3], _x, _y, 3, 0);
			buttonW[i1] -= frameStep * buttonY[i1 & 3];
			if (buttonW[i1] < -(1 << 13)) {
                buttonW[i1] = (1<<15) + (1<<13);
            }
        }
    }

	private static void resetEntities() {
        for (int i1 = 0; i1 < 20+10; i1++) {
			actors[i1].y = 0;
			actors[i1].x = 0;
			actors[i1].active = false;
			actors[i1].visible = false;
            actors[i1].hurt = false;
            actors[i1].dying = false;
            actors[i1].facingLeft = false;
            actors[i1].onGround = false;
            actors[i1].frozen = false;
            actors[i1].burning = false;
            actors[i1].attacking = false;
            actors[i1].jumping = false;
			actors[i1].velX = 0;
			actors[i1].velY = 0;
			actors[i1].health = 0;
            actors[i1].dying = false;
			actors[i1].frame = 0;
			actors[i1].frameTimer = 0;
			actors[i1].state = 0;
            actors[i1].type = -1;
            actors[i1].targetX = -1;
            actors[i1].targetY = -1;
            actors[i1].spawnX = -1;
            actors[i1].spawnY = -1;
			actors[i1].timer = 0;
			actors[i1].counter = 0;
		}
        for (int i1 = 0; i1 < 50; i1++) {
			arrows[i1].active = false;
            arrows[i1].hit = false;
			arrows[i1].timer = 0;
            arrows[i1].x = -1;
            arrows[i1].y = -1;
            arrows[i1].dx = -1;
            arrows[i1].dy = -1;
            arrows[i1].frame = 0;
            arrows[i1].ownerId = -1;
            arrows[i1].targetId = -1;
            arrows[i1].kind = -1;
            arrows[i1].damage = 0;
			arrows[i1].age = 0;
            arrows[i1].flipped = false;
            arrows[i1].piercing = false;
            arrows[i1].bouncing = false;
            arrows[i1].fading = false;
        }
        for (int i1 = 0; i1 < 500; i1++) {
			bullets[i1].lifetime = 0;
		}
        for (int i1 = 0; i1 < 10; i1++) {
			popups[i1].timer = 0;
            popups[i1].x = -1;
            popups[i1].y = -1;
            popups[i1].frame = 0;
        }
    }

}
