import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int lookupTable[];
    private static int chunkOffset;
    private static int chunkLength;
    private static byte iendTag[] = "IEND".getBytes();
    private static byte idatTag[] = "IDAT".getBytes();
    private static byte readBuffer[] = new byte[4096];
    private static byte imageData[] = new byte[148850];
    private static int imageDataLength;
    private static byte inflateBuffer[] = new byte[148850];
    private static int inflateLength;
    private static int trackIndex = 0;
    private static int soundLevel = 1;
    private static PlayerListener playerListener = new SoundListener();
    private static int selectedIndex;
    private static Font labelFont = Font.getFont(64, 1, 16);
    private static int tickCount;
    private static int lastTickTime;
    private static int frameStart;
    private static int frameDelta;
    private static int cameraX;
    private static int cameraY;
    private static int baseLeft;
    private static int baseTop;
    private static byte flags[];
    private static short tileMap[];
    private static int phase;
    private static String strings[] = new String[250];
    private static boolean switches[] = new boolean[110];
    private static Graphics graphics2;
    private static boolean effectsSupported;
    private static boolean effectsEnabled;
    private static boolean screenActive;
    private static int hitPoints[] = new int[5];
    private static int screenParams[] = new int[5];
    private static int activeKey;
    private static int stateCounter;
    private static Sprite sprites[];
    private static int nodeCount;
    private static int textScroll;
    private static String statusText;
    private static short cosTable[] = new short[300];
    private static short lineOffsets[] = new short[80];
    private static int bossTimer;
    private static int activeNode;
    private static int wrappedTextHeight;
    private static int textX;
    private static int textY;
    private static int textBlock;
    private static String titleText;
    private static boolean bossDefeated;
    private static String bannerText;
    private static int bannerId;
    private static int bannerType;
    private static int bannerY;
    private static int bannerW;
    private static int bannerH;
    private static int bannerTimer;
    private static int bannerTextHeight;
    private static boolean bannerVisible;
    private static int introDelay;
    private static int fpsLast;
    private static int frameTimeMs;
    private static int frameBudget;
    private static int itemLeft;
    private static int itemWidth;
    private static int scrollTarget;
    private static int currentForm;
    private static int gcCounter;
    private static int memFree;
    private static int itemCount;
    private static int batteryLevel;
    private static int itemY;
    private static int doubleTapMs;
    private static int colIndex[];
    private static boolean hardMode;
    private static short sineTable[];
    private static boolean gameOver;
    private static int fogDensity;
    private static GameState player;

    private static String getKeyLabel(int key)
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

        String keyLabel = buffer.toString();
        return keyLabel;
    }

    private static void drawNineSlice(int x, int y, int w, int h, int kind)
    {
        int capW = capWidth(kind);
        int capH = capHeight(kind);

        // Corners.
        drawTile(kind, x, y, 20, 0);
        drawTile(kind + 2, x + w, y, 24, 0);
        drawTile(kind + 5, x, y + h, 36, 0);
        drawTile(kind + 7, x + w, y + h, 40, 0);

        // Horizontal edge pieces (top & bottom): repeat the middle tile until only a partial remains.
        int tileW = capWidth(kind + 1);
        int cx = x + capW;
        while (cx < x + w - capW - tileW) {
            drawTile(kind + 1, cx, y, 20, 0);
            drawTile(kind + 6, cx, y + h, 36, 0);
            cx += tileW;
        }
        drawTileClipped(kind + 1, cx, y, 20, (x + w - capW) - cx, capH, 0, 0);
        drawTileClipped(kind + 6, cx, y + h, 36, (x + w - capW) - cx, capH, 0, 0);

        // Vertical edge pieces (right side only).
        int tileH = capHeight(kind + 4);
        int cy = y + capH;
        while (cy < y + h - capH - tileH) {
            drawTile(kind + 4, x + w, cy, 24, 0);
            cy += tileH;
        }
        drawTileClipped(kind + 4, x + w, cy, 24, capW, (y + h - capH) - cy, 0, 0);
    }

    private static void showDialog(String text, int id, boolean visible)
    {
        showDialog(text, id, visible, false);
    }

    private static void showDialog(String text, int id, boolean visible, boolean overlay)
    {
        if (!hardMode && id == 1234) {
            return;
        }
        bannerY = 0;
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
        if ((!effectsSupported || !effectsEnabled && effectsSupported) && !overlay) {
            top = 76;
            bottom = 185;
            left = 14;
            right = 162;
        }
        drawWrappedText(3, stringbuffer.toString(), left + 5, top, right - left - 10, bottom - top, 0, 0, 8, true);
        bannerTextHeight = wrappedTextHeight;
        setTarget(-1, true);
        bossDefeated = true;
        reset();
        createButtons(top, top + bannerTextHeight);
        if (visible) {
            measureText(3, strings[63]);
            int k1 = measureText(3, strings[getIdleState()]) + 22;
            int button = createLabeledNode(6, 0, strings[getIdleState()], 176 - k1, 0, k1, 22);
            setFlags(button, 128, false);
            addEdge(button, 0x40008, 1);
        }

    }

    private static void drawIconGrid()
    {
        if (hardMode && introDelay > 0)
            return;
        if (!bossDefeated && !gameOver)
            return;
        if (hardMode || gameOver) {
            for (int y = 0; y < 208;) {
                for (int x = 0; x < 176;) {
                    drawTile(35, x, y, 20, 0);
                    x += 24;
                }
                y += 24;
            }
        }
    }

    private static void updateTrophySlider()
    {
        if (hardMode && introDelay > 0) {
            introDelay -= frameDelta;
            return;
        }
        int inset = 0;
        if (isOverlayScreen(screenActive && activeKey >= 0 ? hitPoints[activeKey] : 0)) {
            return;
        }
        if (frameDelta < 150 && effectsSupported && !(!effectsEnabled && effectsSupported)) {
            if (bannerY < 1000) {
                short wave = sineTable[bannerY % sineTable.length];
                bannerY += frameDelta;
                int amplitude = wave / 724;
                inset = ((1000 - bannerY) * amplitude / 1000) * 181 / 362;
            }
        } else {
            bannerY = 1000;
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
        if (!effectsSupported || !effectsEnabled && effectsSupported) {
            left = 9;
            top = 66;
            w = 158;
        }
        drawNineSlice(left, top, w, h, 1);
        fillGradient(left, top + 7, w - 1, h - 7 - 7, 0xC61A00, 0xF58200, 64);
        graphics2.setColor(0xffffff);
        drawTextLines(textBlock, textX, textY, textScroll >> 10);
        setFlags(bannerW, 64, textScroll > 0);
        setFlags(bannerH, 64, textScroll < cosTable[bossTimer - 1] << 10);
    }

    private static void finishTransition()
    {
        if (bannerTimer > 0) {
            return;
        }
        setTarget(0, true);
        reset();
        bossDefeated = false;
        if (player.energy > 40 && fogDensity != 8 && player.cooldown <= 0) {
            bannerTimer = 1000;
            flags[3] = 0;
            deleteSave();
            saveOptions();
            buildStartMessage();
            player.cooldown = 2000;
        }
        if (bannerType == 1234) {
            runStage();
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
        batteryLevel = 0;
        itemCount = count;
        frameTimeMs = itemY;
        frameBudget = 183;
        itemLeft = 0;
        itemWidth = 176;
        currentForm = 0;
        fpsLast = createNode(7, 0, itemLeft, frameTimeMs - 5, itemWidth - itemLeft, frameBudget - frameTimeMs + 10, true);
        setName(fpsLast, "trophyslider");
        int viewport = fpsLast;
        int mode = 1;
        addMask(viewport, mode);
        setFlags(fpsLast, 128, false);

        // Build one trophy row per item.
        int rowH = frameBudget - frameTimeMs + 10;
        int rowX = 0;
        for (int idx = 0; idx < count; idx++) {
            int row = createLabeledNode(8, fpsLast, strings[getSceneState()], rowX, 0, 176, rowH);
            setSecondary(row, 1, idx);
            rowX += itemWidth;
            setFlags(row, 128, false);
            if (idx == focusIndex) {
                currentForm = row;
            }
        }

        updateCollisionBox(fpsLast, 1);
        addMask(fpsLast, 896);
        setProperty(fpsLast, 21, 1);
        setProperty(fpsLast, 24, 20);
        setProperty(fpsLast, 25, 0);

        // Navigation arrows flanking the slider viewport.
        int arrowY = frameTimeMs + (frameBudget - frameTimeMs >> 1) - 16;
        gcCounter = createLabeledNode(1013, 0, "", -10 + batteryLevel, arrowY, 33, 33);
        memFree = createLabeledNode(1014, 0, "", 153 - batteryLevel, arrowY, 33, 33);
        setFlags(gcCounter, 128, false);
        setFlags(memFree, 128, false);

        createButtons(frameTimeMs, frameBudget);
        setPriority(gcCounter, 1234);
        setPriority(memFree, 1234);

        // Scroll the viewport so the focused row is shown.
        int anchorX = currentForm == -1 ? 0 : (sprites[findNodeIndex(currentForm)]).height;
        setPosition(fpsLast, -anchorX, 0);
        scrollTarget = interpolateX(fpsLast);
        drawTrophyName(getSecondary(currentForm, 1));
    }

    private static void drawTrophyItem(int form, int x, int y, int w, int h)
    {
        int kind;
        if ((kind = getSecondary(form, 0)) == 7) {
            setFlags(bannerW, 64, textScroll > 0);
            setFlags(bannerH, 64, textScroll < cosTable[bossTimer - 1] << 10);
            setFlags(gcCounter, 64, getSecondary(currentForm, 1) != 0);
            setFlags(memFree, 64, getSecondary(currentForm, 1) != itemCount - 1);
        }
        if (kind == 8 && x < 176 && x > 0 - w) {
            drawNineSlice(x + 5 + batteryLevel, y, w - 10 - 2 * batteryLevel, h, 1);
            fillGradient(x + 5 + batteryLevel, y + 7, w - 1 - 10 - 2 * batteryLevel, h - 7 - 7, 0xC61A00, 0xF58200, 64);
            y += 5;
            if ((screenActive && activeKey >= 0 ? hitPoints[activeKey] : 0) == 17) {
                int trophy = colIndex[getSecondary(form, 1)] - 1;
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
                    if ((flags[9] & 0x40) != 0)
                        btnIndex = 67;
                    break;

                case 39:
                    if ((flags[6] & 0x10) != 0)
                        btnIndex = 65;
                    break;

                case 40:
                    if ((flags[7] & 0x80) != 0)
                        btnIndex = 66;
                    break;

                case 41:
                    if ((flags[9] & 0x80) != 0)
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
                drawTile(badge, x + halfW, y, 17, 0);
                y += 38;
            }
            if (form == currentForm) {
                graphics2.setColor(0x888888);
                drawTextLines(textBlock, x + 15 + batteryLevel, y, textScroll >> 10);
            }
        }
    }

    private static void scrollLeft()
    {
        if (getSecondary(currentForm, 1) == 0) {
            return;
        } else {
            scrollTarget = interpolateX(fpsLast) + (itemWidth - itemLeft);
            scrollNodeTo(fpsLast, scrollTarget, 0);
            return;
        }
    }

    private static void scrollRight()
    {
        if (getSecondary(currentForm, 1) >= itemCount - 1) {
            return;
        } else {
            scrollTarget = interpolateX(fpsLast) - (itemWidth - itemLeft);
            scrollNodeTo(fpsLast, scrollTarget, 0);
            return;
        }
    }

    private static void drawTrophyName(int trophyIndex)
    {
        String text;
        int top = itemY;
        int troph;
        if ((troph = screenActive && activeKey >= 0 ? hitPoints[activeKey] : 0) == 17) {
            int slot = trophyIndex % 33;
            int trophy = colIndex[slot] - 1;
            StringBuffer stringbuffer = new StringBuffer();
            text = stringbuffer.append(strings[trophy + 70]).toString();
            top += 38 + getTextHeight(3);
        } else {
            switch (troph) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                switch (trophyIndex) {
                case 0:
                    troph = 8;
                    break;

                case 1:
                    troph = 9;
                    break;

                case 2:
                    troph = 10;
                    break;

                case 3:
                    troph = 11;
                    break;

                case 4:
                    troph = 12;
                    break;

                case 5:
                    troph = 13;
                    break;
                }
                break;

            case 21:
            case 22:
            case 23:
            case 24:
                switch (trophyIndex) {
                case 0:
                    troph = 24;
                    break;

                case 1:
                    troph = 21;
                    break;

                case 2:
                    troph = 22;
                    break;

                case 3:
                    troph = 23;
                    break;
                }
                break;

            default:
                return;
            }
            text = getPageText(troph);
        }
        int textMaxWidth = 146 - (batteryLevel << 1);
        drawWrappedText(3, text, 5 + batteryLevel, top, textMaxWidth, 183 - top, 0, 0, 8, true);
        setTarget(-1, true);
    }

    private static void drawStatusIcon(int screen)
    {
        if (screen == 5) {
            int statusY = getPanelOffsetCopy();
            int icon = -1;
            int state = getSceneState();
            if (doubleTapMs != -1) {
                state = doubleTapMs;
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
                drawTile(60, 164, statusY, 3, 0);
                drawTile(icon, 164, statusY, 3, 0);
            }
            return;
        }
        if (screen == 6) {
            int statusY = getPanelOffset();
            int icon = -1;
            int state = getIdleState();
            if (doubleTapMs != -1) {
                state = doubleTapMs;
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
                drawTile(61, 12, statusY, 3, 0);
                drawTile(icon, 12, statusY, 3, 0);
            }
        }
    }

}
