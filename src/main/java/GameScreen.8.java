import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] pixelBuffer;
    private static int animFrame2;
    private static int frame;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int fontHeight;
    private static int phase = 0;
    private static int keyState = 0;
    private static int chunkIndex = 0;
    private static int frameCount = 1;
    private static int hoverNode = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int animPhase2;
    private static int[] cellCounts = new int[4];
    private static byte[] charWidths;
    private static short[] codeTable;
    private static int[] modeSlots;
    private static boolean dirtyFlag;
    private static String[] strings = new String[250];
    private static boolean[] achievementFlags = new boolean[20];
    private static boolean gameOver3;
    private static Graphics graphics2;
    private static boolean canvasReady;
    private static ByteArrayOutputStream saveBuffer;
    private static boolean hasCheckpoint;
    private static boolean gameRunning;
    public static boolean busyFlag;
    private static boolean busyFlag2;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean soundOn;
    private static boolean gameOver4;
    private static int[] actionTimers = new int[9];
    private static int[] hudIndices;
    private static int[] hudValues;
    private static String[] hudLabels;
    private static int comboCount;
    private static String hudText;
    // per word: start, length, x, y, width, height; negative entries switch font or colour
    private static short[] lineRunData = new short[1800];
    // y coordinate of each laid out line
    private static short[] cosTable = new short[300];
    // per image: id, x, y, height
    private static short[] angleTable = new short[80];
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
    private static int respawnY;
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
    private static boolean helpVisible;
    private static String helpText;
    private static String aboutText;
    private static boolean aboutVisible;
    private static int fontSize;
    private static int hitIndex;
    private static int defaultColor;
    private static int keyCycleIndex;
    private static boolean dialogDone;
    private static Random random;
    private static int currentForm;
    private static int batteryLevel;
    private static int[] colIndex;
    private static int[] colOffsets;

    // Control codes in the text: 0x13 font, 0x1b colour, 0x19 inline image, 0x1c floating image,
    // 0x14..0x16 alignment (left, right, centre). Codes carry a decimal argument ended by ':'.
    private static void layoutWrappedText(int fontId, int maxWidth, String text, int startX, int startY, boolean forceWriteAll, boolean allowHyphenation) {
        creditsTimer = 0;
        barWidth = 0;
        comboCount = 0;

        startScroll(0, 0);

        int sTimer = (int) System.currentTimeMillis();
        helpVisible = false;

        if (forceWriteAll) {
            dropDelay = fontId;
            layoutArgY = maxWidth;
            checkpointIndex = startX;
            checkpointX = startY;
            statusText = text;
            checkpointReached = allowHyphenation;
        }

        bombTimer = fontId;
        hudText = null;
        hudText = text;
        actorCount = startY;
        menuY = 0;
        bossTimer = 0;
        maxLineWidth = 0;
        difficultyScale = -1;

        int runCount = 0;
        int pos = 0;
        int itemStartX = 0;
        int argPosY = 0;
        int fontHeightMax = getTextHeight(maxWidth);
        int spaceWidth = measureText(maxWidth, " ");
        int lineHeight = 0;
        int align = allowHyphenation ? 2 : 0;
        cosTable[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int lineRight = startX;
        int itemCount = 0;
        int floatLeft = 0;
        int floatRight = startX;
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
            if ((!hasCheckpoint || !gameRunning && hasCheckpoint) && (int) (System.currentTimeMillis() - sTimer) > 250) {
                dirtyFlag = true;
                waitForFrame();
                sTimer = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            boolean gotoNextLine = false;
            boolean bEndOfParagragh = false;
            switch (c) {
                case '\n':
                    // a new line starts below any floating image
                    if (argPosY < floatBottom - lineHeight) {
                        argPosY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    gotoNextLine = true;
                    bEndOfParagragh = true;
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
                        spaceWidth = measureText(maxWidth = speedFor(arg), " ");
                        fontHeightMax = getTextHeight(maxWidth);
                        if (cursorX == segmentStart) {
                            lineHeight = fontHeightMax;
                        }
                        break;
                    }
                    int size = arg >= 100 ? 0xa60000 | getTextHeight(4) << 1
                            : getItemWidth(colOffsets[arg - 1]) << 16 | getItemHeight(colOffsets[arg - 1]);
                    int width = size >> 16 & 0xffff;
                    int height = size & 0xffff;
                    if (c == '\u0019') {
                        itemStartX = cursorX;
                        if ((cursorX += width) > lineRight && startX >= width) {
                            pos = index;
                            gotoNextLine = true;
                            cursorX -= width;
                            break;
                        }
                        angleTable[itemCount++] = (short) arg;
                        angleTable[itemCount++] = (short) itemStartX;
                        angleTable[itemCount++] = (short) argPosY;
                        angleTable[itemCount++] = (short) height;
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
                                int right = startX - width;
                                itemStartX = right;
                                floatRight = right;
                                lineRight = right;
                                break;
                            }
                            case 2:         //center
                                itemStartX = (startX - width) / 2;
                                lineHeight = height;
                                gotoNextLine = true;
                                bEndOfParagragh = true;
                                for (int y = fontHeightMax; y < height; y += fontHeightMax) {
                                    cosTable[lineCount] = (short) (argPosY + y);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = cursorX;
                        floatBottom = argPosY + height + 2;
                        angleTable[itemCount++] = (short) arg;
                        angleTable[itemCount++] = (short) itemStartX;
                        angleTable[itemCount++] = (short) argPosY;
                        angleTable[itemCount++] = (short) height;
                        itemAlignStart = itemCount;
                        itemShiftStart = itemCount;
                        break;
                    }
                    // new item must start a new line
                    gotoNextLine = true;
                    bEndOfParagragh = true;
                    pos = index;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = c - 20;
                    if (allowHyphenation && align == 1 && nextAlign == 0 && cursorX > segmentStart) {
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
                        if ((nc = pos == textLength ? -1 : (int) text.charAt(pos)) == 32 || nc == 10 || nc == 9
                                || nc >= 19 && nc <= 28 || nc == -1) {
                            int strw;
                            if ((strw = measureText(maxWidth, text.substring(sli, pos))) > w) {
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
                                int ww = tempW = measureText(maxWidth, text.substring(sli, pos));
                                for (; tempW < w; tempW = measureText(maxWidth, text.substring(sli, pos))) {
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
                                    textWidth = measureText(maxWidth, text.substring(sli, pos));
                                }
                                break;
                            }
                            ln = pos;
                            textWidth = strw;
                            if (nc != 32) {
                                while (text.charAt(pos - 1) == ' ') {
                                    pos--;
                                }
                                textWidth = pos > sli ? measureText(maxWidth, text.substring(sli, pos)) : 0;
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
                        lineRunData[runCount++] = (short) argPosY;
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
                        angleTable[itemShiftStart + 1] += instartx;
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
                    angleTable[itemAlignStart + 2] += (lineHeight - angleTable[itemAlignStart + 3]) / 2;
                }
                argPosY += lineHeight;
                lineHeight = fontHeightMax;
                if (argPosY > floatBottom) {
                    cursorX = 0;
                    lineRight = startX;
                    floatLeft = 0;
                    floatRight = startX;
                } else {
                    cursorX = floatLeft;
                    lineRight = floatRight;
                }
                segmentStart = cursorX;
                segmentEnd = cursorX;
                cosTable[lineCount] = (short) argPosY;
                lineCount++;
            }
        }
        while (argPosY <= floatBottom) {
            argPosY += fontHeightMax;
            cosTable[lineCount] = (short) argPosY;
            lineCount++;
        }

        bonusCount = argPosY;
        menuY = runCount;
        bossPhase = itemCount;
        barWidth = lineCount;
        while (lineCount > 1) {
            lineCount--;
            if (cosTable[barWidth - 1] - cosTable[lineCount - 1] > startY) {
                lineCount++;
                break;
            }
        }
        bossTimer = lineCount;
        helpVisible = true;
        dirtyFlag = false;
    }

    private static void drawLines(int fontId, int x, int y, int argPosY) {
        if (!helpVisible) {
            return;
        }

        int savedColor = graphics2.getColor();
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
        int boxBottom = tempY + boxY - (baseTop - curTop << 1) + 2;
        int left = bakClipx < 0 ? 0 : bakClipx;
        int top = tempY > bakClipy ? tempY : bakClipy;
        setClipRect(left, top, (176 < clipRight ? 176 : clipRight) - left, (boxBottom < clipBottom ? boxBottom : clipBottom) - top);

        int adjustLine = argPosY;
        int yMax = difficultyScale >= 0 ? (int) cosTable[difficultyScale] : actorCount + 1;
        int lineRemain;
        if ((lineRemain = bonusCount - actorCount) > 0 && argPosY > lineRemain) {
            adjustLine = lineRemain;
        }

        while (runCount < menuY) {
            if (lineRunData[runCount] < 0) {
                // -(value+1)
                int value;
                if ((value = -lineRunData[runCount] - 1) < 16383) {
                    fontId = value == 0 ? defaultFont : speedFor(value);
                } else {
                    int color = value - 16383;
                    graphics2.setColor(color == 0 ? savedColor : (color == 1 ? 0xffffff : color == 2 ? 0xffe645 : color == 3 ? 0xffffff : color == 4 ? 0xba0000 : color == 5 ? 0xffffff : 0xffffff));
                }
                runCount++;
                continue;
            }

            int newLine;
            if ((newLine = lineRunData[runCount + 3] - adjustLine) >= yMax) {
                break; // below the visible area
            }

            if (newLine > -lineRunData[runCount + 5] && newLine <= actorCount) {
                short start = lineRunData[runCount];
                drawString(fontId, hudText.substring(start, start + lineRunData[runCount + 1]), x + lineRunData[runCount + 2], newLine + y, anchor);
            } else if (newLine >= 0) {
                break;
            }
            runCount += 6;
        }

        int newLine;
        for (int item = 0; item < bossPhase && (newLine = angleTable[item + 2] - adjustLine) < yMax; item += 4) {
            if (newLine >= -angleTable[item + 3] && newLine < actorCount) {
                int itemX = x + angleTable[item + 1];
                short id = angleTable[item];
                int y2 = newLine + y;

                // ids from 100 up are ranking rows
                if (id >= 100) {
                    int i = id - 100;
                    if (getSecondary(currentForm, 1) == 0) {
                        y2 += getTextHeight(4) >> 2;
                        drawLabel(3, i + 1 + ". " + hudLabels[i], itemX + 10 + batteryLevel, y2, anchor);
                        drawLabel(4, strings[195] + " " + hudValues[i + 20], itemX + 10 + batteryLevel, y2 + getTextHeight(4) - 2, anchor);
                    } else {
                        drawLabel(3, i + 1 + ". " + hudLabels[i], itemX + 10 + batteryLevel, y2 + getTextHeight(4) / 2, anchor);
                    }
                    drawLabel(5, formatRow(hudValues[i]), itemX + 166 - 10 - batteryLevel, y2 + 2, 24);
                } else {
                    drawGlyph(colOffsets[id - 1], itemX, y2, anchor, 0);
                }
            } else if (newLine >= 0) {
                break;
            }
        }

        setClipRect(bakClipx, bakClipy, bakClipw, bakCliph);
        graphics2.setColor(savedColor);
    }

    private static void setupScrollText(int fontId, String text, int x, int y, int w, int h, int aw, int ah, int rate, boolean should_word_wrap) {

        layoutWrappedText(-1, fontId, text, w - 2, h, true, true);

        if ((barHeight = h / getTextHeight(fontId)) < 1) {
            barHeight = 1;
        }

        pageCount = 1;
        for (int i = 1; i < barWidth; i++) {
            if (cosTable[i] - cosTable[creditsTimer] >= actorCount) {
                creditsTimer = i - 1;
                pageCount++;
            }
        }
        lastPageIndex = bossTimer - 1;

        curLeft = x;
        curTop = y;
        boxWidth = w;
        boxY = h;
        baseLeft = curLeft;
        baseTop = curTop;

        int ctbey = bonusCount;
        if (ctbey < boxY) {
            baseTop += (boxY - ctbey) >> 1;
        }
        if (pageCount == 1) {
            baseTop = curTop;
            boxY = ctbey;
        }

        curLeft = curLeft;
        curTop = curTop;
        boxWidth = boxWidth;
        boxY = boxY;

        creditsOffset = fontId;
        creditsTimer = 0;
        respawnTimer = curLeft;
        respawnX = curTop;
        respawnY = boxWidth;
        hudAlpha = boxY;
        hudX = baseLeft;
        hudY = baseTop;
    }

    private static boolean scrollByKey(int commandKey) {
        if (commandKey == 4 && (comboCount & 1023) != 0 && !isAnimationDone()) {
            startScroll(250, -(comboCount - (cosTable[creditsTimer] << 10)));
            return true;
        }

        if (commandKey == 2 && ++creditsTimer > lastPageIndex) {
            creditsTimer = lastPageIndex;
            return false;
        }

        if (commandKey == 4 && --creditsTimer < 0) {
            creditsTimer = 0;
            return false;
        }

        startScroll(250, (cosTable[creditsTimer] << 10) - comboCount);
        return true;
    }

    private static boolean scrollToNeighbor(int command) {
        if (command == 1) {
            int i = creditsTimer + 1;
            while (i < barWidth) {
                if (cosTable[i] - cosTable[creditsTimer] <= actorCount && i <= lastPageIndex) {
                    i++;
                    continue;
                }
                i--;
                if (creditsTimer != i) {
                    creditsTimer = i;
                } else {
                    creditsTimer++;
                }
                startScroll(500, (cosTable[creditsTimer] << 10) - comboCount);
                return true;
            }
        }

        if (command == 3) {
            if (creditsTimer == 0) {
                return false;
            }

            int current = creditsTimer;
            while (creditsTimer > 0) {
                creditsTimer--;
                if (cosTable[current] - cosTable[creditsTimer] > actorCount) {
                    creditsTimer++;
                    if (current == creditsTimer) {
                        creditsTimer--;
                    }
                    startScroll(500, (cosTable[creditsTimer] << 10) - comboCount);
                    return true;
                }
            }

            creditsTimer = 0;
            startScroll(500, (cosTable[creditsTimer] << 10) - comboCount);
            return true;
        }

        return false;
    }

    private static String runDialog(String title, String initial, int lines, int width) {
        aboutText = title;
        fontSize = 8;
        helpText = initial == null ? "" : initial;
        keyCycleIndex = 0;
        aboutVisible = true;
        dialogDone = false;

        hitIndex = -1;
        defaultColor = animPhase2;

        boolean savedRunning = gameRunning;
        gameRunning = false;

        resetKeyQueue();
        busyFlag2 = true;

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
                gameOver3 = false;

                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!canvasReady || gameOver3);

            busyFlag2 = false;
        }

        aboutVisible = false;
        gameRunning = savedRunning;
        return helpText;
    }

    // index of the character in the font's character list, 0 if absent
    private static int charWidth(int fontId, char c) {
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
            int j = charWidth(fontId, text.charAt(i));
            short glyphIndex = codeTable[2914 + (codeTable[2908 + (fontId - 3)] + j)];
            // use glyphIndex inside the mapping table

            if (glyphIndex > 0) {
                drawGlyph(glyphIndex - 1, x + charWidths[1294 + (codeTable[43 + (fontId - 3)] + j)], y + charWidths[2588 + (codeTable[49 + (fontId - 3)] + j)], 20, 0);
            }

            x += charWidths[0 + (codeTable[37 + (fontId - 3)] + j)];
        }
    }

    private static void fillGradient(int x, int y, int w, int h, int clrStrt, int clrEnd, int lines) {
        if (x >= 176 || x + w < 0 || y >= 208 || y + h < 0 || w < 0 || h < 0)
            return;

        int dy = (h << 8) / lines;

        int hsftDy = dy >> 8;
        int bandHeight = hsftDy + 1;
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

            graphics2.setColor(r << 8 & 0xff0000 | g & 0xff00 | b >> 8 & 0xff);
            graphics2.fillRect(x, yy >> 8, w, bandHeight);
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
        String s2 = b.toString();
        return s2;
    }

    private static String formatGrouped(int l, String separator) {
        return insertSeparators(new StringBuffer().append("").append(l).toString(), separator);
    }
}
