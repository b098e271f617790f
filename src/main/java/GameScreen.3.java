import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
    // Raw key codes are shifted by this offset so they can index the key tables.
    private static final int KEY_INQUEUE = 50;
    private static final int cntKeyBuf = 19;
    private static final int KEY_SELECT = 131105;
    private static final int KEY_LSOFT = 262162;
    private static final int KEY_DOWN = 131078;
    private static final int KEY_UP = 131076;
    private static final int KEY_LEFT = 131072;
    private static final int KEY_C = 262152;

    private static int[] intTable;
    private static byte[] ptruString = "IDAT".getBytes();
    private static byte[] byteField22 = new byte[148850];
    private static byte[] byteField23 = new byte[148850];
    private static Image[] imgField_1 = new Image[1204];
    private static int lst_kl = 0;
    private static int colTableIdx = 0;
    private static int auxIndex = 0;
    private static int auxStep = 1;
    private static boolean[] flags;
    private static VolumeControl volumeControl;
    private static int screenMode;
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int hoverNode = -1;
    private static int tickCount;
    private static int lastActionTime;
    private static boolean cmult;
    private static int scrollPos;
    private static int scrollMax;
    private static int scrollStep;
    private static short[] codeTable;
    private static int[] modeSlots;
    private static int resourceIndex;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[250];
    private static int[] milleniumField = new int[20];
    private static boolean[] triggerKey = new boolean[110];
    private static boolean[] milleniumFlag = new boolean[20];
    private static int lockKeyField = 0;
    private static boolean keyAvailable;
    private static Graphics gfxGenBuf;
    private static boolean repaintPending = false;
    private static boolean paintReady;
    private static ByteArrayInputStream byteInput;
    private static boolean battleMode;
    private static boolean mojo;
    private static boolean pause2;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen gameScreen;
    private static int lastActiveTime;
    private static Object quittery = new Object();
    private static boolean dialogOpen;
    private static boolean messageShown;
    private static boolean menuActive;
    private static boolean messageDone;
    private static boolean menuVisible;
    private static int[] menuItems = new int[5];
    private static int[] auxValues = new int[9];
    private static int menuIndex;
    private static int screenId;
    private static int subState;
    private static int[] extraValues;
    private static int scrollFlags;
    private static int animTick;
    private static String strInput;
    private static boolean textEntry;
    private static int arrLen;
    private static int lastTimeTemp;
    private static int shimTime;
    private static int shimIndex;
    private static byte[] codeTemp;
    private static byte[] arrTemp;
    private static boolean textDone;
    private static boolean transitionActive;
    private static boolean tutorialMode;
    private static int levelId;
    private static boolean limitedMove;
    private static Unit player;
    private static int cursorY;
    private static int cursorX;
    private static int releaseFlag;
    private static boolean actionsEnabled;
    private static int tutorialStep;

    private static byte[] loadResource(int cnt, int pos, int siz, byte[] dat)
    {
        byte[] result = new byte[siz];
        try {
            openStream("b" + cnt, pos);
            readFully(0, siz, result);
            closeStream();

        } catch (Exception e) { }
        return result;
    }
    private static int[] loadIntResource(int cnt, int pos, int siz, int[] book)
    {
        int[] result = new int[siz >> 2];
        byte[] dat = loadResource(0, pos, siz, null);

        for (int n = 0; n < siz; n += 4)
            result[n >> 2] = ((int)(dat[n] & 0xFF) << 24) + ((int)(dat[n+1] & 0xFF) << 16) + ((int)(dat[n+2] & 0xFF) << 8) + (int)(dat[n+3] & 0xFF);

        return result;
    }
    private static void clearStrings(int kl)
    {
        for (int n = codeTable[kl + 1355]; n < codeTable[1355 + (kl + 1)]; n++)
            strings[n] = null;
    }
    private static void loadStrings(int kl)
    {
    if (strings[codeTable[kl + 1355]] != null)
        return;

        try {
            openStream("l", modeSlots[kl]);

            for (int n = codeTable[kl + 1355]; n < codeTable[1355 + (kl + 1)]; n++)
                strings[n] = resourceStream.readUTF();

            closeStream();

        } catch (Exception e) { }
    }
    private static String replacePlaceholder(String org, String rep, int cnt)
    {
        String sym = "%" + 1;
        int pos = org.indexOf(sym);
        if (pos == -1) return org;

        String result = org.substring(0, pos) + rep + org.substring(pos + sym.length(), org.length());
        return result;
    }
    private static void resetKeyQueue()
    {
        lockKeyField = 0;
        for (int n = 0; n < 110; n++)
            triggerKey[n] = false;
    }
    public final void keyPressed(int key)
    {
        lastActiveTime = (int)System.currentTimeMillis();
        boolean outOfRange;

        synchronized (quittery) {
            quittery.notifyAll();
            outOfRange = key + KEY_INQUEUE >= 110 || key < -KEY_INQUEUE;
        }
        if (outOfRange)
            return;

        keyAvailable = true;
        if (lockKeyField >= cntKeyBuf)
            resetKeyQueue();

        key += KEY_INQUEUE;
        milleniumField[lockKeyField] = key;
        milleniumFlag[lockKeyField] = true;
        lockKeyField++;
    }
    public final void keyReleased(int key)
    {
        if (key + KEY_INQUEUE >= 110 || key < -KEY_INQUEUE) return;

        keyAvailable = true;
        if (lockKeyField >= cntKeyBuf)
            resetKeyQueue();

        key += KEY_INQUEUE;
        milleniumField[lockKeyField] = key;
        milleniumFlag[lockKeyField] = false;
        lockKeyField++;
    }
    private static void processKeyQueue()
    {
        for (int n = 0; n < lockKeyField; n++)
        {
            int key = milleniumField[n];
            if (milleniumFlag[n]) {
                triggerKey[key] = true;

                if (textEntry) {
                    if (!tryMove(key, true)) {
                        if (matchesKey(key, 46)) {
                            lastTimeTemp = -1;
                        }
                        else {
                            // Digit keys (shifted codes 98..107) cycle through their letters (multi-tap).
                            int key2 = key - 98;
                            int t = (key2 >= 0 && key2 <= 9) ? key2 : -1;
                            if (t != -1) {
                                if (lastTimeTemp == t && lastActionTime - shimTime < 1000) {
                                    if (++shimIndex == codeTemp[t + 1] - codeTemp[t])
                                        shimIndex = 0;

                                    if (strInput.length() > 0) strInput = strInput.substring(0, strInput.length() - 1);
                                    strInput += (char)(arrTemp[codeTemp[t] + shimIndex]);
                                }
                                else if (lastTimeTemp != t || lastActionTime - shimTime >= 1000) {
                                    shimIndex = 0;

                                    if (strInput.length() == arrLen)
                                        strInput = strInput.substring(0, strInput.length() - 1);

                                    strInput += (char)(arrTemp[codeTemp[t] + shimIndex]);
                                }
                                shimTime = lastActionTime;
                                lastTimeTemp = t;
                            }
                            else if (matchesKey(key, KEY_LSOFT)) {
                                textDone = true;
                            }
                            else if (matchesKey(key, KEY_SELECT)) {
                                if (strInput.length() > 0) {
                                    strInput = strInput.substring(0, strInput.length() - 1);
                                    shimIndex = 0;
                                    cmult = true;
                                }
                                shimTime = lastActionTime;
                                lastTimeTemp = -1;
                            }
                        }
                    }
                }
                else {
                    if (scrollFlags != 0) {
                        boolean handled = false;
                        if ((scrollFlags & 1) == 1) {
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

                    if (!tryMove(key, true)) {
                        if (!battleMode) {
                            if (!dialogOpen) {
                                if (menuActive)
                                    handleMenuKey(key);

                                if (!menuActive) {
                                    if (messageShown) {
                                        if (messageDone)
                                            resetView();
                                    }
                                    else {
                                        switch (screenId) {
                                        case 1:
                                            handleSoftKey(key, menuVisible && menuIndex >= 0 ? menuItems[menuIndex] : 0);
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
                                    restartGame();
                            }
                            else if (matchesKey(key, 43)) {
                                resetGame();
                            }

                            if (matchesKey(key, KEY_C) && transitionActive)
                                finishTransition();

                            if (!transitionActive && player.stunTime <= 0 && player.hurtTime <= 0) {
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
                                        if (cursorX < 2) cursorX++;
                                    }
                                    else if (matchesKey(key, KEY_LEFT)) {
                                        if (cursorX > -1) cursorX--;
                                    }
                                    else if (matchesKey(key, KEY_UP)) {
                                        if (cursorY > -2) cursorY--;
                                    }
                                    else if (matchesKey(key, KEY_DOWN)) {
                                        if (limitedMove) {
                                            if (cursorY < 0) cursorY++;
                                        }
                                        else if (cursorY < 2) {
                                            cursorY++;
                                        }
                                    }
                                    else {
                                        if (matchesKey(key, 131084) && player.cooldown <= 0 && actionsEnabled)
                                            tryMoveUnit(cursorY + 2, cursorX + 2, player.facing);

                                        if (matchesKey(key, 44) && player.cooldown <= 0 && actionsEnabled) {
                                            if (player.facing == 1)
                                                player.facing = -1;
                                            else
                                                player.facing = 1;
                                        }

                                        if (player.specialCount > 0 && !tutorialMode && !player.specialUsed && matchesKey(key, 98)) {
                                            playSound(24, 128, 1);
                                            player.specialUsed = true;
                                        }
                                        else if (levelId != 187 && !limitedMove && matchesKey(key, 98)) {
                                            player.boostTime = 3000;
                                            player.boostTick = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (triggerKey[key]) {
                triggerKey[key] = false;

                if (!textEntry) {
                    if (!tryMove(key, false)) {
                        if (!battleMode) {
                            int item = menuVisible && menuIndex >= 0 ? menuItems[menuIndex] : 0;
                            if (isNavigationAction(item)) {
                                if (matchesKey(key, KEY_UP))
                                    scrollLeft();
                                else if (matchesKey(key, KEY_DOWN))
                                    scrollRight();
                            }
                            if (menuActive)
                                handleMenuKey(key);
                        }
                        else if (!transitionActive && player.stunTime <= 0 && player.hurtTime <= 0) {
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
                            if (!transitionActive && player.stunTime <= 0 && player.hurtTime <= 0) {
                                releaseFlag = 1;
                                if (allowed)
                                    resetKeyQueue();
                            }
                        }
                    }
                }
            }
        }
        lockKeyField = 0;
    }

    // Key values from 65536 up name a group: count in the high half, offset into codeTable in the low half.
    private static boolean isKeyDown(int key)
    {
        if (key < 65536) {
            if (key < 110) {
                return triggerKey[key];
            }
        }
        else {
            for (int n = 0; n < key >> 16; n++) {
                short key2;
                if ((key2 = codeTable[(key & 0xffff) + n]) < 110 && triggerKey[key2])
                    return true;
            }
        }
        return false;
    }
    private static boolean matchesKey(int key, int test) {
        if (test < 65536) {
            if (key == test) {
                return true;
            }
            return false;
        }

        for (int n = 0; n < test >> 16; n++) {
            if (codeTable[(test & 0xffff)+n] == key) {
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
        hoverNode = -1;
        if (!repaintPending) return;
        repaintPending = false;
        gfxGenBuf = g;
        renderScreen();
        paintReady = true;
    }
    private static void waitForFrame()
    {
    if (!paintReady)
        return;

        pause2 = false;
        mojo = true;
        gameScreen.requestRepaint();
        do {
        try {
            Thread.yield();
        } catch (Exception e) { }
        }
    while (!paintReady);
        mojo = false;
    }
    public GameScreen()
    {
        super(false);
    }

    public GameScreen(GameMidlet midlet)
    {
        super(false);
        GameScreen.midlet = midlet;
        gameScreen = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
    private static boolean openPlatformUrl(String url)
    {
        try {
            if (((MIDlet) midlet).platformRequest(url))
            quitMidlet();

            return true;

        } catch (Exception e) {
        }
        return false;
    }
}
