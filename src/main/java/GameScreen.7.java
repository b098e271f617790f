import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏画面
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixelBuffer;

    private static int crc;

    private static int animFrame2;

    private static int frame;

    // IEND块标识
    private static byte[] iendTag = "IEND".getBytes();
    // IDAT块标识
    private static byte[] idatTag = "IDAT".getBytes();

    private static byte[] chunkBuffer = new byte[4096];

    private static byte[] dataBuffer = new byte[148850];

    private static int decodePos;

    private static byte[] backBuffer = new byte[148850];

    private static int selectedIndex;

    private static int phase = 0;

    private static int chunkIndex = 0;

    private static int frameCount = 1;

    private static int currentSound;

    private static Font defaultFont = Font.getFont(64, 1, 8);

    private static Graphics graphics = null;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int accumulatedTime;

    private static int frameDelta;

    private static byte[] flags;

    private static short[] codeTable;

    private static int[] itemCounts = new int[20];

    private static boolean dirtyFlag2;

    private static boolean busyFlag2;

    private static int[] inputValues = new int[5];

    private static int state;

    // 节点列表
    private static Sprite[] sprites;

    private static int[] changeLog;

    private static int bonusTimer2;

    // 子节点边界框：最小X
    private static int bonusLevel;

    // 子节点边界框：最小Y
    private static int animTimer;

    // 子节点边界框：最大X
    private static int anchorY;

    // 子节点边界框：最大Y
    private static int anchorX;

    private static int[] hudValues;

    private static byte[] bgmData;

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

        if (node.props != null)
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
            int m = (n == 0 && yvel < 128) ? 0 : 1;

            boolean r = (node.statusFlags & 1) != 0;

            if (m == 0 && r)
            {
                int id3 = node.id;
                applyObjectFlags(id3, 8388608);
            }

            node.statusFlags &= -2;
            if (m != 0)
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

        if (node.inactive)
        {
            return;
        }
        int nodeId = node.id;
        s = sprites[findNodeIndex(nodeId)];

        int dd;

        switch (s.kind)
        {
            case 1:
                drawNode(nodeId);
                break;
            case 3:
                if ((dd = findTypeIndex(nodeId, 0)) != -1)
                {
                    setNodeVisible(nodeId, flags[dd] != 0);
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
        bonusLevel = Integer.MAX_VALUE;
        animTimer = Integer.MAX_VALUE;
        anchorY = Integer.MIN_VALUE;
        anchorX = Integer.MIN_VALUE;

        // 当前节点对象
        Sprite s2;
        s2 = sprites[findNodeIndex(node)];
        // 遍历子节点
        for (int i = 0; i < s2.childCount; i++)
        {
            // 获取子节点对象
            Sprite s = sprites[findNodeIndex(s2.children[i])];

            // 更新最小和最大坐标
            if (bonusLevel > s.x)
            {
                bonusLevel = s.x;
            }
            if (animTimer > s.y)
            {
                animTimer = s.y;
            }
            if (anchorY < (s.x + s.width))
            {
                anchorY = s.x + s.width;
            }
            if (anchorX < (s.y + s.height))
            {
                anchorX = s.y + s.height;
            }
        }
    }

    /**
     * 更新根节点
     */
    private static void updateRoot()
    {
        paintNode(sprites[0]);
    }

    /**
     * 在父节点下面添加node
     */
    private static int createNode(int father, int type, int x, int y, int width, int height, boolean isPhysics)
    {
        // 创建新的节点对象
        Sprite s = allocNode(father, type);
        s.x = x;
        s.y = y;
        s.width = width;
        s.height = height;
        s.flags |= 0x40;

        // 返回新节点的ID
        return s.id;
    }

    /**
     * 创建一个带名字的节点node
     */
    private static int createLabeledNode(int father, int type, String name, int x, int y, int width, int height)
    {
        // 创建节点并设置其名称
        int id = createNode(father, type, x, y, width, height, true);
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
        s.props[8] = maxX;
        s.props[10] = maxY;
        s.props[9] = minX;
        s.props[11] = minY;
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
        sprites[findNodeIndex(target)].props[index] = value;
    }

    /**
     * 获取y轴范围的超出量
     *
     * @param node 目标节点
     * @param value 当前位置
     * @return 超出量
     */
    private static int getOverflowX(Sprite node, int value)
    {
        int y = 0;
        if (node.props != null)
        {
            // y_min
            int x1 = node.props[11];
            // y_max
            int x2 = node.props[10];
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

    private static int getOverflowY(Sprite node, int value)
    {
        int y = 0;
        if (node.props != null)
        {
            int x_min = node.props[9];
            int x_max = node.props[8];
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
            if (xx < s.props[9])
            {
                xx = s.props[9];
            }
            if (xx > s.props[8])
            {
                xx = s.props[8];
            }
            s.props[2] = xx << 8;
            s.props[0] = s.props[2];
            s.props[28] = Integer.MIN_VALUE;
        }

        if (yy != Integer.MIN_VALUE)
        {
            if (yy < s.props[11])
            {
                yy = s.props[11];
            }
            if (yy > s.props[10])
            {
                yy = s.props[10];
            }
            s.props[3] = yy << 8;
            s.props[1] = s.props[3];
            s.props[29] = Integer.MIN_VALUE;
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
            if (xx < s.props[9])
            {
                xx = s.props[9];
            }
            if (xx > s.props[8])
            {
                xx = s.props[8];
            }
            s.props[28] = xx << 8;
        }

        if (yy != Integer.MIN_VALUE)
        {
            if (yy < s.props[11])
            {
                yy = s.props[11];
            }
            if (yy > s.props[10])
            {
                yy = s.props[10];
            }
            s.props[29] = yy << 8;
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
        int value = (s = sprites[findNodeIndex(target)]).props[27];
        switch (s.props[21])
        {
            case 3:
            case 2:
                int key = s.props[24] >> 8;
                return value / key;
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
        if (target.props != null)
        {
            int posX = target.props[0];
            int posY = target.props[1];
            int homeX = target.props[6];
            int homeY = target.props[7];
            int restX = target.props[4];
            int restY = target.props[5];
            int minX = target.props[9];
            int maxX = target.props[8];
            int minY = target.props[11];
            int maxY = target.props[10];
            int lastX = target.props[2];
            int lastY = target.props[3];
            int targetX = target.props[28];
            int targetY = target.props[29];
            int springX = target.props[12];
            int springY = target.props[13];
            int boundX = target.props[14];
            int boundY = target.props[15];
            int frictionX = target.props[16];
            int frictionY = target.props[17];
            int frictionScale = target.props[18];
            int pullX = target.props[22];
            int pullY = target.props[23];
            int snapValue = target.props[27];
            int centerX = target.props[30] << 8;
            int centerY = target.props[31] << 8;

            boolean clampY = (target.flags & 0x200) != 0;
            boolean clampX = (target.flags & 0x100) != 0;
            int oldX = posX;
            int oldY = posY;
            int offsetX = homeX - restX;
            int offsetY = homeY - restY;
            int overX = getOverflowY(target, posX);
            int overY = getOverflowX(target, posY);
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

            int snapMode = target.props[21];
            int snapDeltaX = 0;
            int snapDeltaY = 0;

            // 吸附模式
            if (snapMode != 0)
            {
                int snapPointY = target.props[26];
                int snapPointX = target.props[25];

                long slideX = velX - (long) (velX == 0 ? 0 : velX < 0 ? -1 : 1) * frictionX;
                long slideY = velY - (long) (velY == 0 ? 0 : velY < 0 ? -1 : 1) * frictionY;
                // 按摩擦力滑行后的停止距离
                long stopDistX = (velX == 0 ? 0 : velX < 0 ? -1 : 1) * (slideX * slideX / frictionX) >> 1;
                long stopDistY = (velY == 0 ? 0 : velY < 0 ? -1 : 1) * (slideY * slideY / frictionY) >> 1;

                int biasX = 0;
                int biasY = 0;
                if (posX - centerX > 0)
                {
                    biasX = -target.props[32] << 8;
                }
                if (posX - centerX < 0)
                {
                    biasX = target.props[32] << 8;
                }
                if (posY - centerY > 0)
                {
                    biasY = -target.props[33] << 8;
                }
                if (posY - centerY < 0)
                {
                    biasY = target.props[33] << 8;
                }

                if (snapMode == 1)
                {
                    int stopX = (snapPointX << 8) - (int) stopDistX;
                    int stopY = (snapPointY << 8) - (int) stopDistY;
                    int align = target.props[24];
                    int stopCell = findNearestChild(target.id, biasX + stopX >> 8, biasY + stopY >> 8, align);
                    int nowCell = findNearestChild(target.id, (biasX >> 8) + snapPointX, (biasY >> 8) + snapPointY, align);

                    if (stopCell != -1 && nowCell != -1 && stopCell == nowCell)
                    {
                        Sprite cell = sprites[findNodeIndex(stopCell)];
                        if (snapValue != nowCell)
                        {
                            setFrameValue(0, stopCell);
                            target.props[27] = stopCell;
                            applyObjectFlags(target.id, 65536);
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
                    int step = target.props[24];
                    if (snapMode == 2)
                    {
                        int snapStop = wrapAround(biasX + posX + (int) stopDistX, step);
                        int snapNow = wrapAround(biasX + posX, step);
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
                            setFrameValue(0, snapStop / step);
                            applyObjectFlags(target.id, 65536);
                            snapValue = snapStop >> 8;
                        }
                        if (snapStop == snapNow && (target.mode == 0 || target.mode == 1))
                        {
                            snapDeltaX = snapStop - posX;
                        }
                    }
                    if (snapMode == 3)
                    {
                        int snapStop = wrapAround(biasY + posY + (int) stopDistY, step);
                        int snapNow = wrapAround(biasY + posY, step);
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
                            setFrameValue(0, snapStop / step);
                            applyObjectFlags(target.id, 65536);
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
                target.props[28] = Integer.MIN_VALUE;
            }
            if (targetY != Integer.MIN_VALUE && (toTargetY = targetY - posY) >> 8 == 0)
            {
                target.props[29] = Integer.MIN_VALUE;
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

            int maxSpeedX = 35 * target.props[19];
            int maxSpeedY = 35 * target.props[20];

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

            target.props[34] = stepX;
            target.props[35] = stepY;

            int newPosX = posX + stepX;
            int newPosY = posY + stepY;

            target.props[2] = oldX;
            target.props[3] = oldY;

            target.props[6] = homeX;
            target.props[7] = homeY;

            target.props[0] = newPosX;
            target.props[1] = newPosY;
            target.props[27] = snapValue;
        }

        for (int i = 0; i < target.childCount; i++)
        {
            Sprite c = sprites[childAt(target, i)];
            updatePhysics(c);
        }
    }

    private static int getVelocityX(int nodeId)
    {
        return sprites[findNodeIndex(nodeId)].props[34];
    }

    private static int getVelocityY(int nodeId)
    {
        return sprites[findNodeIndex(nodeId)].props[35];
    }

    private static void switchState(int sceneID)
    {
        if (1 != state)
        {
            int preState = state;
            state = 1;

            if (bonusTimer2 != -1)
            {
                setFocus(bonusTimer2);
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
     * 设置最后一次帧渲染的数字
     *
     * @param id1 帧索引
     * @param id2 图片的ID
     */
    private static void setFrameValue(int id1, int id2)
    {
        changeLog[id1] = id2;
    }
}
