import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] pixelBuffer;
	private static int animFrame2;
	private static int frame;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static int colorType;
	private static boolean dataLoaded;
	private static int fontHeight;
	private static int decodePos;
	private static byte[] backBuffer = new byte[148850];
	private static int selectedIndex;
	private static int[] colorPalette = new int[1204];
	private static int phase = 0;
	private static int keyState = 0;
	private static int chunkIndex = 0;
	private static int frameCount = 1;
	private static boolean[] keyHeld;
	private static VolumeControl volumeControl;
	private static Player[] players;
	private static PlayerListener playerListener = new SoundListener();
	private static int currentSound;
	private static boolean audioReady = false;
	private static Font fontMedium = Font.getFont(64, 1, 0);
	private static Font labelFont = Font.getFont(64, 1, 16);

	private static int focusedItem = -1;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int timer;
	private static int animPhase2;
	private static int frameDelta;
	private static boolean paused2;
	private static byte[] flags;

	private static short[] codeTable;
	private static boolean gameStarted;
	private static boolean gameOver2;
	private static byte currentMode;
	private static boolean dirtyFlag;
	private static String[] strings = new String[250];

	private static int[] itemCounts = new int[20];
	private static boolean[] itemEnabled = new boolean[110];
	private static boolean debugMode = false;

	private static boolean canvasReady;
	private static DataInputStream loadReader;
	private static boolean hasCheckpoint;
	private static GameMidlet midlet;
	private static boolean exitRequested;
	private static boolean exitRequested2;
	private static boolean gameOver4;
	private static boolean actionPending;

	private static boolean hasSelection;
	private static int lastActionId;
	private static int[] inputValues = new int[5];
	private static int[] hitPoints = new int[5];
	private static int[] actionTimers = new int[9];

	private static int activeKey;
	private static int cursorX;
	private static int coins;
	private static int dragX;
	private static int combo;
	private static int scrollY;
	private static int nextSpawn;
	private static String infoText;

	private static Sprite[] sprites;

	private static int[] changeLog;
	private static int bulletIndex;
	private static int columnWidth;
	private static int hitNode;
	private static NavEdge[] navEdges;

	private static int edgeCount;
	private static int navCounter;
	private static int navOffsetRight;
	private static int navOffsetDown;
	private static int navOffsetLeft;
	private static int navOffsetUp;
	private static int currentLevel;
	private static int scrollOffset;
	private static int lastSelected;

	private static short[] cosTable = new short[300];
	private static int bossTimer;
	private static String statusText;
	private static byte[] pendingChunks;

	private static boolean hardMode;
	private static int bossId;
	private static boolean actionDone;
	private static int levelId;
	private static boolean blockPlacing;
	private static int bonusLevel;
	private static boolean bonusActive;
	private static mLightweightVOD player;
	private static boolean bonusRound;

	private static void runScriptOp(int index, int value){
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
				updateSoundState(codeTable[2732+((index<<2)+1)]);
				break;
			}
			case 5: {
				int dir = 100;
				if(codeTable[2732+((index<<2)+1)] == 0) {
					int tmp = flags[1];
					if(dir == (int)100) {
						if(flags[1] > 0) flags[1] = 0; else
							flags[1] = (byte)64;
					} else if(dir > 0) {
						flags[1] = (byte)(flags[1]+8);
						if(flags[1] > 64) flags[1] = 0;
					} else {
						flags[1] = (byte)(flags[1]-8);
						if(flags[1] < 0) flags[1] = (byte)64;
					}
					if(flags[1] == 0)
						flags[0] = 0;
					else
						flags[0] = 1;
					if(flags[1] == 0 && tmp != 0 || flags[1] != 0 && tmp == 0) updateSoundState(1);
					setVolume(flags[1]);
				}
				if(codeTable[2732+((index<<2)+1)] == 0 && flags[codeTable[2732+((index<<2)+1)]] == 0) stopAllSounds();
				saveOptions();
				updateSoundState(codeTable[2732+((index<<2)+1)]);
				break;
			}
			case 2: {
				if(activateItem(index)){
					if(index == 9) exitRequested2 = true;
					if(index == 4) quitMidlet();
					if(index == 11) popMenu();
					if(index == 12) {
						if(lastActionId != -1){
							runScriptOp(lastActionId, 1);
							actionPending = false;
							setTarget(lastSelected, false);
						} else {
							actionPending = false;
						}
						handleCommand(hasSelection && activeKey >=0 ? inputValues[activeKey] : 0, 3, lastActionId);
					}
					if(index == 13) {
						actionPending = false;
						if(lastActionId != -1) setTarget(lastSelected, false);
						handleCommand(hasSelection && activeKey >=0 ? inputValues[activeKey] : 0, 3, lastActionId == 8 ? lastActionId : -1);
					}
					if(index == 6) {
						int tmp = currentLevel;
						for(int i = 0; i < 4; i++){
							resetScores(i);
						}
						currentLevel = tmp;
					}
					if(index == 8) {
						flags[1] = currentMode;
						if(flags[1] == 0) flags[1] = (byte)40;
						flags[0] = 1;
						setVolume(flags[1]);
					}
				}
				break;
			}
			case 3: {
				if(activateItem(index)) {
					byte md = (byte)(((byte)(flags[14]+1)) & 1);
					switch(codeTable[2732+((index<<2)+3)]) {
						case 17: {
							hardMode = false;
							bonusActive = true;
							exitRequested2 = true;
							break;
						}
						case 31: {
							bonusRound = true;
							runScriptOp(9, 1);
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
							if(md == 1) {
								hardMode = true;
								levelId = 187;
								bossId = codeTable[2732+((index<<2)+3)];
								if(bossId == 183 || bossId == 182) bossId = 181;
							} else {
								levelId = codeTable[2732+((index<<2)+3)];
								hardMode = false;
							}
							if(levelId == 182) {
								flags[3] = 0;
								saveOptions();
								levelId = 181;
							}
							if(levelId == 181 || levelId == 186) {
								blockPlacing = true;
								bonusActive = false;
								exitRequested2 = true;
							} else {
								blockPlacing = false;
								bonusActive = false;
								exitRequested2 = true;
							}
							break;
						}
						case 185: {
							hardMode = true;
							bonusActive = false;
							exitRequested2 = true;
							break;
						}
					}
					if(index == 10){
						exitRequested2 = true;
						flags[13] = 0;
						saveOptions();
						if(player.pending == 0 && bonusLevel != 8)
							saveGame();
						actionDone = true;
					}
				}
				break;
			}
		}
	}
	private static void resetView() {
		exitRequested = false;
		resetState2(1);
		resetState();
		resetKeyQueue();
	}
	private static int getItemValue(int index) {
		short i = codeTable[2707+index];
		return (short)(codeTable[2577+i] & ~0x8000);
	}

	private static boolean isItemSelectable()
	{
		short i = codeTable[2707+(hasSelection && activeKey >=0 ? inputValues[activeKey] : 0)];
		if ((codeTable[2577+i] & 0x8000) != 0) {
			return true;
		}
		return false;
	}


	private static void refreshMenu()
	{
		int menuId = inputValues[activeKey];

		short item = codeTable[2707+menuId];
		dragX = (short)(codeTable[2577+item] & ~0x8000);
		combo = codeTable[2577+item+1];

		coins = 0;
		scrollY = 0;


		setTarget(0,false);


		nextSpawn = 107/getTextHeight(3);
		if (cursorX >= nextSpawn) {
			getTextHeight(3);
		}
		if (scrollY > cursorX) {
			scrollY = cursorX;
		}
		if (scrollY <= cursorX - nextSpawn) {
			scrollY = cursorX - nextSpawn + 1;
		}

		if(dragX == 0) {
			for (int i3 = 3; i3 < codeTable[2577+item + 2] + 3; i3++)
			{
				short v;
				if (((v = codeTable[2577 + item + i3])) != -1 &&
					(codeTable[2732 + ((v << 2) + 2)]) != 2)
				{
					actionTimers[coins] = v;
					coins++;
				}
			}
		} else if(dragX == 1) {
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
				if(varIndex<256) text = scoresToString(varIndex);
				break;
			case 3:
				if(varIndex<256) text = getKeyLabel(varIndex);
				break;
			}
			infoText = text;
			coins++;
		}

		if(!gameOver4 && !actionPending){
			handleCommand(menuId, 0, 0);
		}

		if (dragX == 0)
			getTextHeight(3);
	}

	private static void pushMenu(int menuItem){
		if(activeKey>=0) handleCommand(hasSelection && activeKey >=0 ? inputValues[activeKey] : 0, 1, 0);
		activeKey++;
		inputValues[activeKey] = menuItem;
		cursorX = 0;
		refreshMenu();
	}
	private static void popMenu(){
		handleCommand(hasSelection && activeKey >=0 ? inputValues[activeKey] : 0, 1, 0);
		activeKey--;
		cursorX = hitPoints[activeKey];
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
	private static void setItemValue(int targetIndex, int newValue, int parentIndex) {
		int ii = findItemIndex(0, parentIndex);
		codeTable[2577 + codeTable[2707] + 3 + ii] = (short)newValue;
	}

	private static boolean handleSoftKey(int lastKey, int lastStatus){
		if(lastStatus != 5) return false;
		int menuId = hasSelection && activeKey >=0 ? inputValues[activeKey] : 0;
		int keyCode = lastKey;
		if (matchesKey(lastKey, 131088)) {
			if (scrollOffset < 1024 * cosTable[bossTimer - 1]) {
				scrollByKey(2);
			}
		}
		else if(matchesKey(keyCode, 131086)){
			if (scrollOffset > 0) {
				scrollByKey(4);
			}
		} else if(matchesKey(keyCode, 43)){
			popMenu();
		} else if(matchesKey(keyCode, 262162)) {
			if(menuId == 5) openGameUrl(); else
			quitMidlet();
		}

		return true;
	}

	private static void openGameUrl(){
		boolean opened = openPlatformUrl(((MIDlet)midlet).getAppProperty("X-Mrg-GMG-URL"));
		if(opened) quitMidlet();
	}

	private static boolean isNoKey(int keyCode){
		switch(keyCode){
		default:
			return false;
		case -1:
			return true;
		}
	}

	private static int getIdleState(){
		if(!gameOver2) return -1;
		if(gameOver4) return 171;
		if(actionPending) return 1;
		return 4;
	}
	private static int getSceneState(){
		if(!gameOver2) return -1;
		if(actionPending) return 2;
		if(activeKey>0) return 5;
		if(hasCheckpoint) return 8;
		return 7;
	}

	private static int[] growArray(int[] source) {
		int[] l;
		if(source != null) {
			l = new int[source.length << 1];
			for(int i = 0; i < source.length; i++)
				l[i] = source[i];
		} else {
			l = new int[8];
		}
		return l;
	}

	private static int wrapAround(int a, int b) {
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
			if (!sprites[i].removed && sprites[i].id == id)
				return i;
		for (int i=id % 250 + 1;  i<250;  ++i)
			if (!sprites[i].removed && sprites[i].id == id)
				return i;
		return -1;
	}

	private static void setFocus(int id) {
		if (hasNode(bulletIndex) && bulletIndex != -1) {
			int previous = bulletIndex;
			setType(previous, 0);
			for (	int id2 = sprites[findNodeIndex(previous)].parentId;
					id2 != -1;
					id2 = sprites[findNodeIndex(id2)].parentId)
			{
				if (getNodeType(id2) == 1)
					setType(id2, 0);
			}
		}
		if (id != -1 && (sprites[findNodeIndex(id)].flags & 128) != 0 && !isTileType(id)) {
			setType(id, 1);
			for (	int id2 = sprites[findNodeIndex(id)].parentId;
					id2 != -1;
					id2 = sprites[findNodeIndex(id2)].parentId)
			{
				if (getNodeType(id2) == 0)
					setType(id2, 1);
			}
		}
		bulletIndex = id;
		if (id != -1)
			keepInBounds(bulletIndex);
	}

	private static void moveFocusTowards(int vx, int vy) {
	    if (bulletIndex == -1)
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

	    Sprite bullet = sprites[findNodeIndex(bulletIndex)];

	    	changeLog[0] = vx;
	    	changeLog[1] = vy;
	    	applyObjectFlags(bullet.id, 2097152);

		    int id = bulletIndex;
		    int vx_ = vx;
		    int vy_ = vy;
		    int oi = 2;
			int id_;
			if (id == -1)
				id_ = -1;
			else
				id_ = pickChild(id,oi,new int[]{vx_,vy_});
		    if(id_ != Integer.MIN_VALUE) {
		    	if(id_ != bulletIndex)
		    		setFocus(id_);
		    	return;
		    }

	    int id2 = bulletIndex;
	    int score = 128;

	    Sprite focused = sprites[findNodeIndex(id2)];
	    int x2 = focused.width >> 1;
	    int y2 = focused.height >> 1;

	    int newId=id2, f2=-1;


	    if (columnWidth == 0) {
	        for (	;
	                f2 == -1  &&  newId != -1;
	                newId = sprites[findNodeIndex(newId)].parentId)
	        {
	            f2 = findNeighbor(newId, x2, y2, vx, vy, score, columnWidth);
	            x2 += sprites[findNodeIndex(newId)].x;
	            y2 += sprites[findNodeIndex(newId)].y;
	        }
	    }
	    else {
	        f2 = findNeighbor(id2, x2, y2, vx, vy, score, columnWidth);
	    }

	    if (f2 == -1) {
	        Sprite root = sprites[findNodeIndex(0)];
	        int dx = -vx;
	        int dy = -vy;
	        int x = x2;
	        int y = y2;

	        if (columnWidth == 0) {
	            if (dx < 0)  x = root.x;
	            if (dx > 0)  x = root.x + root.width;
	            if (dy < 0)  y = root.y;
	            if (dy > 0)  y = root.y + root.height;
	            if (vy != 0)  x = (vx*(y-y2) + x2*vy) / vy;
	            if (vx != 0)  y = (vy*(x-x2) + y2*vx) / vx;
	        }
	        else {
		        if(vy < 0) y = 25600000;
		        if(vy > 0) y = -25600000;
		        if(vx < 0) x = 25600000;
		        if(vx > 0) x = -25600000;
	        }

	        f2 = findNeighbor(0, x, y, vx, vy, score, columnWidth);
	    }

	    if (f2 != -1)
	        setFocus(f2);
	}

	private static void keepInBounds(int id) {
		Sprite sprite;
		Sprite parent;
		while (true) {
			sprite = sprites[findNodeIndex(id)];
			if (sprite.parentId == -1)
				break;
			parent = sprites[findNodeIndex(sprite.parentId)];
			if (parent.offsets == null)
				return;
			int adjX = adjustX(sprite.id, parent.offsets[0]>>8);
			int adjY = adjustY(sprite.id, parent.offsets[1]>>8);
			if (sprite.x + adjX < 0)
				setScrollOffset(sprite.parentId, -sprite.x, Integer.MIN_VALUE);
			else if (sprite.x + sprite.width + adjX > parent.width)
				setScrollOffset(sprite.parentId, parent.width - sprite.width - sprite.x, Integer.MIN_VALUE);
			if (sprite.y + adjY < 0)
				setScrollOffset(sprite.parentId, Integer.MIN_VALUE, -sprite.y);
			else if (sprite.y + sprite.height + adjY > parent.height)
				setScrollOffset(sprite.parentId, Integer.MIN_VALUE, parent.height - sprite.height - sprite.y);
			// Proceed to the next level up:
			id = sprite.parentId;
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

	        x2 += sumWidth(id,0);
			y2 += sumHeight(id,0);

			boolean horizontal = (Math.abs(vx) > Math.abs(vy));
			int n = 0;
			int k = sprites[0].id;
			while (n < 250) {
				if (!sprites[n].removed && k != id && (sprites[findNodeIndex(k)].flags & allowedFlags) == allowedFlags) {
					if (horizontal) {
				        int x = sumWidth(k,0) + (getNodeWidth(k)>>1);
						if ((vx <= 0 || x > x2) && (vx >= 0 || x < x2) && Math.abs(x2-x) < score) {
							score = Math.abs(x2-x);
							id2 = k;
						}
					} else {
				        int y = sumHeight(k,0) + (getNodeHeight(k)>>1);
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
			Sprite child = sprites[findNodeIndex(parent.childIds[i])];
			if (child.id == bulletIndex || isTileType(child.id))
				continue;

			int x = child.x;  int y = child.y;
			int w = child.width;  int h = child.height;
			int x1 = x+w;
			int xc = x + (w>>1);  int yc = y + (h>>1);

			if ((child.flags & allowedFlags) != allowedFlags) {
				computeChildBounds(child.id);
				int ox = 0;
				int oy = 0;
		     	if(Math.abs(vy) > Math.abs(vx))
		     	{
		        	if(vy > 0) oy += navOffsetDown; else
		        		oy += navOffsetUp;
		     	} else {
		        	if(vx > 0) ox += navOffsetRight; else
		        		ox += navOffsetLeft;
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
	private static void addEdge(int sourceId, int targetId, int flags){
		navEdges[edgeCount].targetId = targetId;
		navEdges[edgeCount].sourceId = sourceId;
		navEdges[edgeCount].enabled = 1;
		navEdges[edgeCount].phase = animPhase2;
		++edgeCount;
	}
	private static void focusInDirection(int parentId, int y, int vx, int vy, int allowedFlags, int mode) {
		int groupId = sprites[findNodeIndex(parentId)].group;
		findNeighbor(parentId, groupId, y, vx, vy, allowedFlags, mode);
	}

}
