import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[148850];
    private static int chunkLength;
    private static int decodePos;
    private static byte[] backBuffer = new byte[148850];
    private static int pixelCount;
    private static int phase = 0;
    private static int frameCount = 1;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentSound;
    private static Font labelFont = Font.getFont(64, 1, 16);
    private static int queuedSound = -1;
    private static int playingSound = -1;
    private static int keyState;
    private static int keyLatch;
    private static int keyRepeat;
    private static int activeKey;
    private static int frameDelta;
    private static boolean canvasReady;
    private static int frame;
    private static int column;
    private static byte[] flags;
    private static byte[] saveData;
    private static short[] codeTable;
    private static boolean musicAllowed;
    private static byte loadStage;
    private static boolean loaded;
    private static String[] strings = new String[250];
    private static boolean[] visitedFlags = new boolean[110];
    private static int menuIndex = 0;
    private static boolean gameRunning;
    private static Graphics graphics2;
    private static boolean debugMode = false;
    private static boolean gameStarted;
    private static DataOutputStream dataOut;
    private static boolean musicStarted;
    private static boolean musicRestart;
    private static int creditsOffset;
    private static boolean repaintAll;
    private static boolean exitRequested;
    private static boolean overlayVisible;
    private static boolean hasScreen;
    private static int[] screenStack = new int[5];
    private static int screenTop;
    private static int titleIndex;
    private static String pendingText;
    private static Sprite[] sprites;
    private static int[] rowOffsets;
    private static int scrollStep;
    private static int layoutHeight;
    private static int barValue;
    private static short[] trackTable = new short[80];
    private static int barX;
    private static int barY;
    private static int barKind;
    private static String savedTitle;
    private static int savedScroll;
    private static boolean savedFlag;
    private static boolean stateSaved;
    private static boolean bossDefeated;
    private static String currentTitle;
    private static int currentScroll;
    private static int bannerY;
    private static boolean currentFlag;
    private static int bouncePos;
    private static int bounceVelocity;
    private static int bounceGravity;
    private static int softKeySide;
    private static int tickerX;
    private static int selectedItem;
    private static String helpText;
    private static String lastHelpText;
    private static boolean menuActive;
    private static byte lastSoundFlag;
    private static String headerText;
    private static int scrollUpButton;
    private static int scrollDownButton;
    private static int focusedObject;
    private static int hintTimer;
    private static short[] sineTable;
    private static boolean dirty;
    private static boolean musicPending;

    private static boolean drawMenuItem(int itemId, int[] itemData, int hidden, int x, int y, int width, int height) {
        if (hidden != 0)
            return true;

        int type = getSecondary(itemId, 0);
        short kind = codeTable[2732 + (itemData[1] << 2)];
        short subKind = codeTable[2732 + ((itemData[1] << 2) + 1)];
        drawTrophyItem(itemId, x, y, width, height);

        boolean selected = (getNodeType(itemId) == 1) || (getNodeType(itemId) == 2);
        int key = hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0;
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
            drawSoftKey(type);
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
            if (bossDefeated && bannerY < 1000) return true;
            drawIcon(79, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1011) {
            if (bossDefeated && bannerY < 1000) return true;
            drawIcon(80, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1015) {
            if (absValue(interpolateY(focusedObject)) <= 1) return true;
            drawIcon(79, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1016) {
            if (interpolateY(focusedObject) <= getNodeHeight(focusedObject) - hintTimer) return true;
            drawIcon(80, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1013) {
            drawIcon(82, x + 10, y + 10, 20, 0);
            return true;
        }
        if (type == 1014) {
            drawIcon(81, x + 10, y + 10, 20, 0);
            return true;
        }

        if (type == 2 || type == 3 || type == 4 || type == 5 || (type == 9 && bannerY >= 1000) || type == 999) {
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
            byte tick = (byte) ((flags[14] + 1) & 1);
            byte hold = flags[0];
            if (kind != 4 && kind != 5) {
                text = getName(itemId);
            } else {
                switch (subKind) {
                    case 0:  text = new StringBuffer().append(getName(itemId)).append(" ").append(hold > 0 ? strings[61] : strings[62]).toString(); break;
                    case 14: text = new StringBuffer().append(getName(itemId)).append(" ").append(tick == 1 ? strings[61] : strings[62]).toString(); break;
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

    private static boolean isOptionScreen(int screen) {
        if (screen != 21 && screen != 22 && screen != 23 && screen != 24 && screen != 8 && screen != 9 && screen != 10
                && screen != 11 && screen != 12 && screen != 13 && screen != 17) {
            return false;
        }
        return true;
    }

    private static void buildScreen(int screen) {
        if (!menuActive) {
            return;
        }
        resetNodes();
        if (screen == 2 && bossDefeated && selectedItem != 16 && !stateSaved) {
            savedTitle = currentTitle;
            savedScroll = currentScroll;
            savedFlag = currentFlag;
            stateSaved = true;
        }
        if (getScreenKind(screen) != 1 && getScreenKind(screen) != 4 || !isOptionScreen(screen)) {
            if (getScreenKind(screen) != 1 && getScreenKind(screen) != 4) {
                int tickerHeight = 0;
                if ((hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) == 20
                        || (hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) == 18) {
                    tickerHeight = getTextHeight(3);
                    tickerHeight += 9;
                }
                focusedObject = createNode(1, 0, 5, 76, 166, 107 - tickerHeight, true);
                int menu = focusedObject;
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
                    bannerY = -1;
                    bossDefeated = false;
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
                    short itemSection = codeTable[screen + 2707];
                    int visible = 0;
                    int slot = 3;
                    short item;
                    // find the index-th visible entry of the section
                    while (true) {
                        if (slot >= codeTable[2577 + (itemSection + 2)] + 3) {
                            item = -1;
                            break;
                        }
                        short entry;
                        if ((entry = codeTable[2577 + (itemSection + slot)]) != -1 && codeTable[2732 + ((entry << 2) + 2)] != 2) {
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
                        byte volume = flags[1];
                        int sliderWidth = itemWidth - 28;
                        int slider = createNode(1012, menu, (menuWidth - itemWidth >> 1) + 14, itemY, sliderWidth, 50, true);
                        sprites[findNodeIndex(slider)].style = 1;
                        setSliderParam(slider, 0, 1);
                        setSliderParam(slider, 1, 0);
                        setSliderParam(slider, 2, 64);
                        setSliderParam(slider, 3, volume);
                        setSliderParam(slider, 4, 0);
                        setSliderParam(slider, 5, 8);
                        setNodeProperty(slider, 21, 2);
                        setNodeProperty(slider, 24, (sliderWidth << 8) / 63);
                        addNodeFlags(slider, 896);
                        setNodeRange(slider, 0, 0, sliderWidth, 0);
                        addNodeFlags(slider, 4194304);
                        setNodeValue(slider, flags[1]);
                        node = slider;
                        itemY += 55;
                        setNodeFlag(node, 128, true);
                    } else {
                        setNodeData(node = createTextNode(2, menu, strings[labelIndex], menuWidth - itemWidth >> 1, itemY, itemWidth, 25), 1, item);
                        itemY += 30;
                    }
                    if (screen == 0 && (selectedItem == 40 || selectedItem == 41 || selectedItem == 42 || selectedItem == 43)) {
                        selectedItem = -1;
                    }
                    if (selectedItem == -1 && index == 0 || item == selectedItem && node >= 0) {
                        focusNode(node);
                        focused = node;
                        selectedItem = -1;
                    }
                    if (screen == 2 && item == 9) {
                        bindNodeKey(node, 42, 1);
                    }
                }
                layoutNode(menu, 1);
                finishLayout(menu);
                hintTimer = layoutHeight;
                scrollStep = 1;
                // content taller than the menu: add scroll buttons
                if (getNodeHeight(menu) < hintTimer) {
                    addNodeFlags(menu, 29568);
                    int upX = getNodeX(menu, 0) + getNodeWidth(menu) / 2 - 10 - 6;
                    scrollUpButton = createTextNode(1015, 0, "", upX, getNodeY(menu, 0) - 10 - 13, 33, 33);
                    int downX = getNodeX(menu, 0) + getNodeWidth(menu) / 2 - 10 - 6;
                    scrollDownButton = createTextNode(1016, 0, "", downX, getNodeY(menu, 0) + getNodeHeight(menu) - 10, 33, 33);
                    setNodeFlag(scrollUpButton, 128, false);
                    setNodeFlag(scrollDownButton, 128, false);
                    setNodeTag(scrollUpButton, 43962);
                    setNodeTag(scrollDownButton, 43962);
                }
                if (focused != -1 && getNodeHeight(focusedObject) < getNodeTop(focused) + getNodeHeight(focused)) {
                    scrollNode(focusedObject, 0, -getNodeTop(focused));
                }
            } else {
                showText(pendingText, 0, false, false);
            }
        } else {
            switch (screen) {
                case 8:
                    openScreen(6, 0, true);
                    break;
                case 9:
                    openScreen(6, 1, true);
                    break;
                case 10:
                    openScreen(6, 2, true);
                    break;
                case 11:
                    openScreen(6, 3, true);
                    break;
                case 12:
                    openScreen(6, 4, true);
                    break;
                case 13:
                    openScreen(6, 5, true);
                    break;
                case 17:
                    openScreen(33, 0, true);
                    break;
                case 21:
                    openScreen(4, 1, false);
                    break;
                case 22:
                    openScreen(4, 2, false);
                    break;
                case 23:
                    openScreen(4, 3, false);
                    break;
                case 24:
                    openScreen(4, 0, false);
                    break;
                default:
                    break;
            }
        }
        if (screen != 21 && screen != 22 && screen != 23 && screen != 24 && screen != 8 && screen != 9 && screen != 10
                && screen != 11 && screen != 12 && screen != 13 && screen != 7 && screen != 17 && getRightSoftKey() != -1) {
            int keyWidth = measureText(3, strings[getRightSoftKey()]) + 22;
            int softKey;
            setNodeFlag(softKey = createTextNode(6, 0, strings[getRightSoftKey()], 176 - keyWidth, 0, keyWidth, 22), 128, false);
            registerSoftKey(softKey);
        }
        if (screen != 2) {
            if (getLeftSoftKey() != -1) {
                int keyWidth = measureText(3, strings[getLeftSoftKey()]) + 22;
                int softKey;
                setNodeFlag(softKey = createTextNode(5, 0, strings[getLeftSoftKey()], 0, 0, keyWidth, 22), 128, false);
                registerSoftKey(softKey);
                bindNodeKey(softKey, 131107, 1);
            }
            if (isNoKey(hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) && getRightSoftKey() != -1) {
                int keyWidth = measureText(3, strings[getRightSoftKey()]) + 22;
                int softKey;
                setNodeFlag(softKey = createTextNode(6, 0, strings[getRightSoftKey()], 0, 0, keyWidth, 22), 128, false);
                registerSoftKey(softKey);
                bindNodeKey(softKey, 262152, 1);
            }
        }
    }

    private static void onOptionChanged(int option) {
        if (option == 1) {
            byte volume = flags[option];
            if ((musicRestart || !musicStarted) && volume > 0 && lastSoundFlag == 0) {
                stopMusic();
                playMusic(4, 200, 0);
            }
            if (flags[0] == 0) {
                stopMusic();
                releaseMusic();
            }
            lastSoundFlag = flags[0];
        }
    }

    private static void paintScreen(int screen) {
        repaintAll = false;
        dirty = false;
        fillGradient(0, 0, 176, 208, 29629, 65535, 64);
        int lineHeight = getTextHeight(5);
        if (menuActive) {
            switch (hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) {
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
                        drawIcon(73, 132, 26, 24, 0);
                        drawHeader();
                        drawIcon(72, 88, logoY, 17, 0);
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
                        drawIcon(73, 132, 26, 24, 0);
                        drawHeader();
                        String title;
                        switch (hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) {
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
                                title = titleIndex == -1 ? "" : strings[titleIndex];
                                break;
                        }
                        drawLabel(5, title.toUpperCase(), 88, 45, 33);
                        if ((hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) != 20
                                && (hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) != 18 || helpText == null) {
                            break;
                        }
                        // scrolling help ticker at the bottom, x in 13-bit fixed point
                        int textWidth = measureText(3, helpText);
                        int tickerHeight = getTextHeight(3);
                        if (!helpText.equals(lastHelpText)) {
                            tickerX = (118 << 13) / 176;
                            lastHelpText = helpText;
                        }
                        if ((tickerX -= 3 * frameDelta) < (-textWidth << 13) / 176) {
                            tickerX += (textWidth + 176 << 13) / 176;
                        }
                        graphics2.setColor(47582);
                        graphics2.fillRect(0, 186, 176, tickerHeight);
                        drawPlainText(3, helpText, tickerX * 176 >> 13, 187, 20);
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    drawIcon(73, 132, 26, 24, 0);
                    drawHeader();
                    drawLabel(5, headerText, 88, 45, 33);
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    drawIcon(73, 132, 26, 24, 0);
                    drawHeader();
                    drawLabel(5, headerText, 88, 45, 33);
                    drawLabel(5, strings[28], 88, lineHeight + 45, 33);
                    break;
                default:
                    break;
            }
        }
        if (getScreenKind(screen) == 1 || getScreenKind(screen) == 4) {
            graphics2.setColor(16777215);
            if (!isOptionScreen(screen) && bossDefeated) {
                drawOverlay();
            }
        }
        drawNodes();
        if (overlayVisible) {
            getTextHeight(5);
            graphics2.setColor(16777215);
            drawProgressBar(barKind, barX, barY, barValue >> 10);
            softKeySide = -1;
            drawSoftKey(5);
            softKeySide = 1;
            drawSoftKey(6);
            softKeySide = -1;
        }
    }

    private static void buildHelpText(String s1) {
        StringBuffer buffer = new StringBuffer();
        if ((hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) == 20) {
            if (s1.equals(strings[187])) {
                buffer.append(strings[187]);
                buffer.append(":  ");
                buffer.append(strings[56]);
            } else if (s1.equals(strings[188])) {
                buffer.append(strings[188]);
                buffer.append(":  ");
                buffer.append(strings[57]);
            } else if (s1.equals(strings[189])) {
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
        } else if ((hasScreen && screenTop >= 0 ? screenStack[screenTop] : 0) == 18) {
            if (s1.equals(strings[184])) {
                buffer.append(strings[184]);
                buffer.append(":  ");
                buffer.append(strings[55]);
            } else if (s1.equals(strings[181])) {
                buffer.append(strings[181]);
                buffer.append(":  ");
                buffer.append(strings[54]);
            } else if (s1.equals(strings[190])) {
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
        helpText = buffer.toString();
    }

    private static void resumePendingMusic() {
        if (musicPending && musicAllowed) {
            musicPending = false;
            stopMusic();
            playMusic(4, 200, 0);
        }
    }
}
