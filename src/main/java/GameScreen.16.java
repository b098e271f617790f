import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixelData;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int chunkPosition = 0;
    private static int chunkIndex = -1;
    private static int pendingState;
    private static int frameDelta;
    private static int currentMode;
    private static int currentEffect;
    private static int currentOverlay;
    private static boolean[] stateFlags = new boolean[20];
    public static boolean isActive;
    private static Scene scene;
    private static int tickCount;
    private static boolean suspended;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int viewScale;
    private static boolean popupsHidden;
    private static boolean hardMode;
    private static short[] sineTable;
    private static int levelId;
    private static boolean gameOver;
    private static boolean blockPlacing;
    private static boolean cheatInvuln;
    private static Player player;
    private static int cursorRow;
    private static int cameraMaxY;
    private static int offsetX;
    private static int offsetY;
    private static int baseX;
    private static int bounceX;
    private static int bounceY;
    private static int colorHue;
    private static Actor[] actors;
    private static int[] cellData;
    private static int cursorRow2;
    private static int cursorCol;
    private static Arrow[] arrows;
    private static Particle[] bullets;
    private static Popup[] popups;
    private static int stage;
    private static boolean bonusRound;

    private static void spawnProjectile(int sourceIndex, int cellIndex, boolean fromPlayer, int power)
    {
        if (player.alert > 0 && player.reserve != 0 || fromPlayer)
        {
            if (player.frozen)
            {
			}
            else if (actors[sourceIndex].busyTimer > 0 && !fromPlayer)
            {
			}
            else
            {
                int startX = actors[sourceIndex].x;
                int startY = actors[sourceIndex].y;
                for (int slot = 0; slot < 50; slot++)
                {
                    if (arrows[slot].active)
                    {
                        continue;
                    }
                    arrows[slot].lastTarget = sourceIndex;
                    arrows[slot].targetIndex = cellData[sourceIndex * 6 + cellIndex];
                    if (arrows[slot].targetIndex == -1)
                    {
                        spawnEffectBurst(slot, 2);
                        arrows[slot].active = false;
                        if (arrows[slot].fromPlayer)
                        {
                            increaseAlert();
                        }
                        break;
                    }
                    arrows[slot].active = true;
                    arrows[slot].x = startX;
                    arrows[slot].y = startY;
                    arrows[slot].mode = cellIndex;
                    arrows[slot].reflected = false;
                    arrows[slot].timer = 0;
                    arrows[slot].bounced = false;
                    int columnPx = actors[arrows[slot].targetIndex].column * 18;
                    int rowPx = (actors[arrows[slot].targetIndex].row + 1) * 21;
                    if (levelId != 190 && !fromPlayer && player.alert > 0 && actors[sourceIndex].kind == 8)
                    {
                        rowPx -= 10;
                    }
                    rowPx += 10;
                    if ((actors[arrows[slot].targetIndex].column & 1) == 0)
                    {
                        rowPx += 10;
                    }
                    int pxX = columnPx + (offsetX + bounceY);
                    int pxY = rowPx + (offsetY + bounceX);
                    // Screen pixels to 13-bit fixed point relative to the 176x208 screen
                    int fixedX = (pxX << 13) / 176;
                    int fixedY = (pxY << 13) / 208;
                    arrows[slot].fixedX = fixedX;
                    arrows[slot].fixedY = fixedY;
                    arrows[slot].fromPlayer = fromPlayer;
                    arrows[slot].power = power;
                    arrows[slot].lastTarget = power;
                    arrows[slot].launched = true;
                    if (actors[sourceIndex].kind == 8 || actors[sourceIndex].kind == 3)
                    {
                        if (fromPlayer)
                        {
                            playSound(14, 128, 1);
                            player.streak++;
                            if (player.streak > player.bestStreak)
                            {
                                player.bestStreak = player.streak;
                            }
                            if (!hardMode)
                            {
                                player.score++;
                                player.kills++;
                                if (player.streak > 1)
                                {
                                    colorHue = 1250;
                                }
                            }
                            int side = nextRandom() & 1;
                            setOverlay(1);
                            switch (side)
                            {
                                case 0:
                                    setMode(2);
                                    break;
                                default:
                                    setMode(3);
                                    setEffect(1);
                                    break;
                            }
                            player.shots++;
                            if (actors[sourceIndex].kind == 8)
                            {
                                actors[sourceIndex].charge = 0;
                                if (sourceIndex == 1)
                                {
                                    actors[3].charge = player.reserve >> 1;
                                }
                                else
                                {
                                    actors[1].charge = player.reserve >> 1;
                                }
                                actors[1].state = 0;
                                actors[3].state = 0;
                            }
                        }
                        if (levelId != 190 && player.alert > 0 && !fromPlayer)
                        {
                            player.alert--;
                            if (frameDelta < 150)
                            {
                                arrows[slot].x = 4096;
                                arrows[slot].y = (baseX << 13) / 208;
                                if (actors[sourceIndex].kind == 8)
                                {
                                    arrows[slot].bounced = true;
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

    private static void increaseAlert()
    {
        player.alert++;
        if (player.alert > 14)
        {
            player.alert = 14;
        }
    }

    private static boolean canAttack(int arrowIndex, int actorIndex, int dir, int mode)
    {
        int targetIndex = cellData[actorIndex * 6 + dir];
        byte column;
        if ((column = actors[actorIndex].column) == 0 && blockPlacing && (dir == 1 || dir == 2))
        {
            return false;
        }
        if (targetIndex == -1)
        {
            return false;
        }
        if (isLinkOpen(actorIndex, dir) && (!arrows[arrowIndex].fromPlayer || actors[targetIndex].canHelp && (mode == 1 || actors[targetIndex].slots - actors[targetIndex].arrowCount > 0)))
        {
            return true;
        }
        return false;
    }

    private static boolean retarget(int arrowIndex, int actorIndex, int dir)
    {
        boolean moved = false;
        int target = cellData[actorIndex * 6 + dir];
        arrows[arrowIndex].lastTarget = arrows[arrowIndex].targetIndex;
        arrows[arrowIndex].targetIndex = target;
        if (arrows[arrowIndex].targetIndex != -1)
        {
            arrows[arrowIndex].mode = dir;
            int columnPx = actors[arrows[arrowIndex].targetIndex].column * 18;
            int rowPx = (actors[arrows[arrowIndex].targetIndex].row + 1) * 21;
            rowPx += 10;
            if ((actors[arrows[arrowIndex].targetIndex].column & 1) == 0)
            {
                rowPx += 10;
            }
            int pxX = columnPx + (offsetX + bounceY);
            int pxY = rowPx + (offsetY + bounceX);
            int fixedX = (pxX << 13) / 176;
            int fixedY = (pxY << 13) / 208;
            arrows[arrowIndex].fixedX = fixedX;
            arrows[arrowIndex].fixedY = fixedY;
            moved = true;
            if (arrows[arrowIndex].fromPlayer)
            {
                actors[arrows[arrowIndex].targetIndex].arrowCount++;
            }
            if (hardMode)
            {
                if (stage == 6 && actorIndex == 12)
                {
                    runStage();
                }
                if (stage == 12 && actorIndex == 11)
                {
                    runStage();
                }
                if (stage == 17 && actorIndex == 15)
                {
                    runStage();
                }
                if (stage == 27 && actorIndex == 18)
                {
                    runStage();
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
            int px;
            int sx = (px = ax * 176) >> 13;
            int py;
            int sy = (py = ay * 208) >> 13;
            if (arrows[i].mode == 4)
            {
                if (arrows[i].fromPlayer)
                {
                    drawSprite(41, sx, sy, 3, 4);
                }
                else if (arrows[i].reflected)
                {
                    drawSprite(39, sx, sy, 3, 4);
                }
                else
                {
                    drawSprite(37, sx, sy, 3, 4);
                }
            }
            else if (arrows[i].mode == 2)
            {
                if (arrows[i].fromPlayer)
                {
                    drawSprite(41, sx, sy, 3, 0);
                }
                else if (arrows[i].reflected)
                {
                    drawSprite(39, sx, sy, 3, 0);
                }
                else
                {
                    drawSprite(37, sx, sy, 3, 0);
                }
            }
            else if (arrows[i].fromPlayer)
            {
                drawSprite(40, sx, sy, 3, 0);
            }
            else if (arrows[i].reflected)
            {
                drawSprite(38, sx, sy, 3, 0);
            }
            else
            {
                drawSprite(36, sx, sy, 3, 0);
            }
        }
    }

    private static void updateEffect(int index)
    {
        if (!cheatInvuln && (player.stunned && player.stunTimer > 5 && player.balance < 0 || gameOver))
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
                            if (player.rage <= 0 && player.freezeTimer <= 0 && player.shieldTimer <= 0 && player.slowTimer <= 0 && !cheatInvuln)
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

    private static void spawnUnitEffects(int actorIndex, int kind)
    {
        if (blockPlacing && actors[actorIndex].column > 0)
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
                        spawnEffect(i, kind, actors[actorIndex].x, actors[actorIndex].y);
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
                            spawnEffect(j, kind, actors[actorIndex].x, actors[actorIndex].y);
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
                            spawnEffect(j, kind, actors[actorIndex].x, actors[actorIndex].y);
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
                        int px;
                        int sx = (px = x * 176) >> 13;
                        int py;
                        int sy = (py = y * 208) >> 13;
                        switch (bullets[i].type)
                        {
                            case 0:
                                drawSprite(1084, sx, sy, 3, 0);
                                break;
                            case 1:
                                drawSprite(1085, sx, sy, 3, 0);
                                break;
                            case 2:
                                if (bullets[i].life < 500)
                                {
                                    drawSprite(3 - bullets[i].life * 3 / 500 + 1117, sx, sy, 3, 0);
                                }
                                else
                                {
                                    drawSprite((bullets[i].life / 64 & 3) + 1105, sx, sy, 3, 0);
                                }
                                break;
                            case 3:
                                drawSprite(3 - bullets[i].life * 3 / 500 + 1101, sx, sy, 3, 0);
                                break;
                            case 4:
                                drawSprite(1092, sx, sy, 3, 0);
                                break;
                            case 5:
                                drawSprite(1088, sx, sy, 3, 0);
                                break;
                            case 6:
                                drawSprite(1089, sx, sy, 3, 0);
                                break;
                            case 7:
                                drawSprite(1090, sx, sy, 3, 0);
                                break;
                            case 8:
                                drawSprite(1091, sx, sy, 3, 0);
                                break;
                            case 9:
                                if (bullets[i].life < 500)
                                {
                                    drawSprite(3 - bullets[i].life * 3 / 500 + 1113, sx, sy, 3, 0);
                                }
                                else
                                {
                                    drawSprite((bullets[i].life / 64 & 3) + 1109, sx, sy, 3, 0);
                                }
                                break;
                            case 10:
                                drawSprite(1095, sx, sy, 3, 0);
                                break;
                            case 11:
                                switch (i & 3)
                                {
                                    case 0:
                                        drawSprite(1094, sx, sy, 3, 0);
                                        continue;
                                    case 1:
                                        drawSprite(1092, sx, sy, 3, 0);
                                        continue;
                                    case 2:
                                        drawSprite(1098, sx, sy, 3, 0);
                                        continue;
                                    default:
                                        drawSprite(1096, sx, sy, 3, 0);
                                        continue;
                                }
                            case 12:
                                drawSprite(6 - bullets[i].life * 6 / 500 + 1121, sx, sy, 3, 0);
                                break;
                            default:
                                drawSprite(1080, sx, sy, 3, 0);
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
                int px;
                int py;
                drawSprite(1080, (px = bx * 176) >> 13, (py = by * 208) >> 13, 3, 0);
            }
        }
    }

    private static void addPopup(int x, int y, int value)
    {
        for (int i = 0; i < popups.length; i++)
        {
            if (popups[i].time <= 0)
            {
                popups[i].x = x;
                popups[i].y = y;
                popups[i].time = 600;
                popups[i].value = value;
                break;
            }
        }
    }

    private static void drawPopups()
    {
        for (int i = 0; i < popups.length; i++)
        {
            if (popupsHidden)
            {
                popups[i].time = 0;
            }
            if (popups[i].time > 0)
            {
                int x = popups[i].x;
                int y = popups[i].y;
                int px;
                int sx = (px = x * 176) >> 13;
                int py;
                int sy = (py = y * 208) >> 13;
                drawLabel(7, new StringBuffer().append("").append(popups[i].value).toString(), sx, sy, 33);
            }
        }
    }

    private static void resetRound()
    {
        cursorRow2 = -1;
        cursorCol = -1;
        bonusRound = false;
        stage = 0;
        cursorRow = 0;
        cameraMaxY = 0;
    }

    private static void showMessage(String text)
    {
        boolean modal = true;
        int code = 1234;
        String message = text;
        showDialog(text, code, modal, false);
    }
}
