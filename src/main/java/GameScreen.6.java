import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[]                pixelBuffer;
    private static int animFrame2 ;
    private static int frame;
    private static boolean paused;
    private static byte [] IEND = "IEND".getBytes();
    private static byte [] IDAT = "IDAT".getBytes();
    private static byte [] chunk = new byte[ 4096 ];
    private static byte [] _buf = new byte[148850], _buf2 = new byte[148850];
    private static int selectedIndex, cursor, phase = 0, keyState = 0, chunkIndex = 0;
    private static int frameCount = 1;
    private static int currentSound;
    private static Font defaultFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ), smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    private static int hoverNode = -1;    private static int focusedItem = -1;
    private static Graphics                g2d = null;
    private static int                 clipX;
    private static int     clipY;
    private static int      clipWidth;
    private static int     clipHeight;
    private static int     animPhase2;
    private static int     accumulatedTime;
    private static int     frameDelta;
    private static boolean blinkOn2;
    private static boolean paused2;
    private static byte[]               pixelData;
    private static byte[]               paletteData;
    private static short[]              codeTable;
    private static boolean started;  private static boolean over;
    private static byte bodyClusters;
    private static boolean highlight;
    private static boolean x = false;
    private static boolean lastScore = false;
    private static boolean canvasReady;
    private static boolean hasCheckpoint;
    private static boolean running;  private static boolean paint;  private static boolean m2;  private static boolean visited;
    private static int[]    inputValues                 = new int[5];

    private static int      animPhase;
    private static int      updatingRoot;
    private static Sprite   sprites[];
    private static int      eatCount;
    private static int[]    changeLog;
    private static int      bonusTimer;
    private static int[]    freeIds;
    private static int      bonusValue;
    private static int      blendWeight;
    private static int      bulletIndex;
    private static int columnWidth;
    private static int      dragOffset;
    private static int      bonusTimer2;
    private static byte [] BGM;

    private static int evalProperty(int nodeId, int property) {
        Sprite node = sprites[findNodeIndex(nodeId)];
        switch (node.kind) {
        case 1:
            // the property argument is not consulted: only the clamped position is evaluated
            int mode = 0;
            switch (mode) {
            case 0:
                boolean vertical = findTypeIndex(nodeId, 4) != 0;
                return vertical ? interpolateY(nodeId) < 0 ? 0 : interpolateY(nodeId) > sprites[findNodeIndex(nodeId)].height ? sprites[findNodeIndex(nodeId)].height : interpolateY(nodeId) : interpolateX(nodeId) < 0 ? 0 : interpolateX(nodeId) > sprites[findNodeIndex(nodeId)].width ? sprites[findNodeIndex(nodeId)].width : interpolateX(nodeId) ;
            case 1:
                return findTypeIndex(nodeId, 3);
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
        int minStatic = findTypeIndex(nodeId, 1), maxStatic = findTypeIndex(nodeId, 2), range = node.attrs[24], 
             val =  ((interpolateX(nodeId)<<8)  +(range >>1)) / range  ;
        return val + minStatic < minStatic ? minStatic : val + minStatic > maxStatic ? maxStatic : val + minStatic;
    }

    private static void drawNode(int nodeId) {        
        int oldVal = findTypeIndex(nodeId, 3), val =  clampedPosition(nodeId);
        
        if (oldVal != val) {
            setSlot(nodeId, 3, val);
            changeLog[0] = oldVal;
            applyObjectFlags( nodeId,  0x400000);
        }
    }

    private static void adjustOffset(int nodeId, int val) {
        int offset = val - findTypeIndex(nodeId, 1);
        boolean vertical = findTypeIndex(nodeId, 4) != 0;
        Sprite node = sprites[findNodeIndex(nodeId)];
        int range = node.attrs[24];
        if (vertical) {
            setPosition( nodeId, interpolateX(nodeId),  (offset * range) >> 8);
        } else {
            setPosition( nodeId,  (offset * range) >> 8, interpolateY(nodeId));
        }
    }

    private static boolean isVisible(int nodeId) {
        if (findTypeIndex(nodeId, 1) != 0)
            return true;
        else
            return false;
    }

    private static void setNodeVisible(int nodeId, boolean visible) {
        int oldVal = visible ? 1 : 0, type;
        if (oldVal != findTypeIndex(nodeId, 1)) {
            setSlot(nodeId, 1, oldVal);
            applyObjectFlags( nodeId,  0x400000);
            if ((type = findTypeIndex(nodeId, 0)) >= 0) {
                pixelData[type] = (byte) oldVal;
                updateSoundState(type);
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
    
    private static void removeNode(int nodeId, boolean flag) {
        applyObjectFlags( nodeId,  0x20000);
        Sprite node = sprites[findNodeIndex(nodeId)];
        for (int num = 0; num < node.childCount; num++) {
            removeNode(node.children[num], true);
        }
        if (bulletIndex == nodeId) {
            int newNode = bulletIndex;
            if (newNode != 0) {
                do {
                    newNode = sprites[findNodeIndex(newNode)].parent;
                } while (newNode != 0 && (sprites[findNodeIndex(newNode)].state & 0x80) == 0);
            }
            setFocus(newNode);
        }
        Sprite parent = sprites[findNodeIndex(node.parent)];
        if (node.parent != -1 && !flag) { 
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
        freeIds[bonusValue] = findNodeIndex(nodeId);
        bonusValue++;
        releaseNode(node);
        eatCount--;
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
        int nodeId = freeIds[bonusValue - 1];
        bonusValue--;
        Sprite node = sprites[nodeId];
        node.free = false;
        node.id = bonusTimer++;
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
        eatCount++;
        node.type = -1;
        setType(node.id, 0);

        if (parentId != -1) {
            Sprite parent = sprites[findNodeIndex(parentId)];
          Sprite addNode= sprites [findNodeIndex(node.id)];
            addNode.parent = parent.id;
            if (parent.children == null
                    || parent.childCount >= parent.children.length) {                       parent.children = growArray(parent.children);                        }
            parent.children[parent.childCount++] = addNode.id;                  }
        applyObjectFlags(  node.id ,  1024);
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
                applyObjectFlags(  nodeId ,  0x800);
            if (val == 5)
                applyObjectFlags(  nodeId ,  0x80000); else if (node.type == 5)
                applyObjectFlags(  nodeId ,  0x40000);
            if (val == 3) {
                initValues(node);

                if (node.attrs[21] != 0) { 
                    node.attrs[36] = getValueByMode(node.id);
                }
            } else {
                if (node.type == 3) {
                } else if (node.type == 2) {
                    if (val == 1) {                                             } else if (val == 0) {
                        applyObjectFlags(  nodeId ,  0x20);
                    }
                } else if (node.type == 0) {
                    if (val == 1) {
                        applyObjectFlags(  nodeId ,  4);
                    } else if (val == 2) {
                        applyObjectFlags(  nodeId ,  0x10);
                    }
                } else if (node.type == 1) {
                    if (val == 0) {
                        applyObjectFlags(  nodeId ,  8);
                    } else if (val == 2) {
                        applyObjectFlags(  nodeId ,  0x10);
                    }
                }
            }
            if (val == 2) {
                sortByPriority( node.id );
            }
            node.type = val;
            if (hasNode(  nodeId )) {
                changeLog[0] = oldVal;                                        changeLog[1] = node.type;
                applyObjectFlags(  nodeId ,  0x100000);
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
            boolean vertical = findTypeIndex(nodeId, 4) != 0;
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
        a = pickChild( nodeId,  0, (int[]) null);
        return a != Integer.MIN_VALUE ? a : x;     }

    private static int adjustY(int nodeId, int y) {
        int a;
        a = pickChild( nodeId,  1, (int[]) null);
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

    private static int sumWidth(int nodeId, int val) {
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

    private static int sumHeight(int nodeId, int val) {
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
        bonusTimer2 = index;
        if (updatingRoot == 1 && bonusTimer2 != -1 && (bulletIndex == -1
                || (sprites[findNodeIndex(bulletIndex)]).state  << 25  >> 31 == 0)) {
            setFocus(bonusTimer2);
        }
    }

    private static void reset() {
        for (int num = 0; num < 250; num++) {
            releaseNode(sprites[num]);
        }
        bonusValue = 0;
        for (int num = 249; num >= 0; num--) {
            freeIds[bonusValue] = num;
            bonusValue++;
        }
        animPhase = eatCount = blendWeight = 0;
        Sprite root = createNode(0, -1);
        root.id = 0; root.y = root.x = 0; root.width = 176; root.height = 208; setFlags(0, 0x00400, true); setName(0, "ROOT"); updatingRoot = 1;
        setSelected(-1);
    updatingRoot = 0;
        bulletIndex = -1;
        setFocus(0);
        switchState(1);
        dragOffset = 0;
        bonusTimer2 = -1;
        columnWidth = 0;
    }

    private static void setName(int nodeId, String name) {
        sprites[findNodeIndex(nodeId)].name = new StringBuffer().append("").append(name).toString();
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

    private static int findTypeIndex(int nodeId, int field) {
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
            int sumX = sumWidth(  node.id ,  0);
            int sumY = sumHeight(  node.id ,  0);

            if ((node.state  << 25  >> 31) != 0) {
                if (node.kind != 0) {
                    focusInDirection(node.id, 0, sumX, sumY, node.width, node.height);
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
                    focusInDirection(node.id, 1, sumX, sumY, node.width, node.height);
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
                    if ((animPhase2 - node.timer >= 0 || node.timer == -2)) {
                        removeNode(node.id, false);
                        break;
                    }
                }
            }
            nodeId = sprites[++i % 250].id;
        }
    }

}
