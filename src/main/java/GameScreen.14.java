import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int pngWidth;
	private static int pngHeight;
	private static boolean pngHasAlpha;
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static int pngOffset;
	private static int tick;
	private static int frameDelta;
	private static int keyPressed;
	private static int keyHeld;
	private static int keyReleased;
	private static byte[] settings;
	private static int settingsLength;
	private static String[] texts = new String[250];
	private static boolean[] stateFlags = new boolean[20];
	private static Graphics graphics;
	private static boolean repaintNeeded;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int lineHeight;
	private static int lineCount;
	private static int scrollLine;
	private static int scrollMax;
	private static int pageStart;
	private static int pageEnd;
	private static short[] scoreTable = new short[80];
	private static String titleText;
	private static byte[] recordData;
	private static String messageText;
	private static boolean inMenu;
	private static String hintText;
	private static String promptText;
	private static String footerText;
	private static int[] scoreValues;
	private static int[] bonusValues;
	private static int[] comboValues;
	private static boolean paused;
	private static short[] sineTable;
	private static int[] levelThresholds;
	private static int gameMode;
	private static boolean reducedLayout;
	private static Player player;
	private static int cursorColumn;
	private static int cursorRow;
	private static int offsetX;
	private static int offsetY;
	private static int statusIconX;
	private static int statusIconY;
	private static int hudRowY;
	private static int lifeRowY;
	private static int lifeFlashTimer;
	private static int shiftY;
	private static int shiftX;
	private static int progressShown;
	private static int theme;
	private static boolean dialogShown;
	private static int[] decorX;
	private static int[] decorY;
	private static int[] decorImages;
	private static int[] decorSpeed;
	private static int mascotCue;
	private static int blinkTimer;
	private static boolean doubleBlink;
	private static int leftPupilX;
	private static int leftPupilY;
	private static int rightPupilX;
	private static int rightPupilY;
	private static int mascotX;
	private static int mascotY;
	private static int motionRange;
	private static int hatOffset;
	private static int eyeMode;
	private static int bobMode;
	private static int headwearMode;
	private static int modeTimer;
	private static int mascotLift;
	private static int mascotMood;
	private static Actor[] actors;
	private static int[] colorWeights;
	private static int[] buttonX2;
	private static int bonusToggle;

	private static void drawGround() {
		int margin = 55;
		if(reducedLayout) {
			margin = 38;
		}
		int x = 88 - margin;
		do {
			drawImage(baseSpriteD(), x, 96, 24, 0);
			drawImage(baseSpriteD(), 176 - x - 1, 96, 20, 0);
		} while((x -= imageWidth(baseSpriteD())) > 0);
		int column = 88 - margin - 2;
		int step = 0;
		do {
			for(int i = 0; i < 11; i++) {
				int y = 96 + i*11;
				y += 5;
				// every other column is shifted down
				if((step & 1) == 1) {
					y += 5;
				}
				drawImage(baseSpriteC(), column, y, 3, 0);
				drawImage(baseSpriteC(), 176 - column, y, 3, 0);
			}
			column -= 5;
			step++;
		} while(column > 0);
	}

	private static void drawColumnMarkers() {
		int markerX = actors[20].column*18 + offsetX;
		graphics.setColor(markerColor());
		graphics.fillRect(markerX - 3 - 1, 207, 8, 1);
		graphics.setColor(0);
		graphics.fillRect(markerX - 3, 205, 6, 3);
		int markerX2 = actors[22].column*18 + offsetX;
		graphics.setColor(markerColor());
		graphics.fillRect(markerX2 - 3 - 1, 207, 8, 1);
		graphics.setColor(0);
		graphics.fillRect(markerX2 - 3, 205, 6, 3);
		if(!reducedLayout) {
			int markerX3 = actors[24].column*18 + offsetX;
			graphics.setColor(markerColor());
			graphics.fillRect(markerX3 - 3 - 1, 207, 8, 1);
			graphics.setColor(0);
			graphics.fillRect(markerX3 - 3, 205, 6, 3);
		}
	}

	private static void updatePupils() {
		int leftY = 0;
		int rightY = 0;
		int leftX;
		int rightX;
		switch(eyeMode) {
			case 0:
				leftX = 0;
				leftY = 0;
				rightX = 0;
				rightY = 0;
			break;
			case 1: {
				// look at the cursor
				int x = cursorColumn*18;
				int y = (cursorRow + 1)*21;
				x -= 9;
				int targetX = x + (offsetX + shiftX);
				int targetY = y + (offsetY + shiftY);
				if((cursorColumn & 1) == 0) {
					targetY += 10;
				}
				targetX += 9;
				targetY += 10;
				int dx = targetX - (mascotX + 50 >> 1);
				int dy = targetY - (mascotY + 50 >> 1);
				int length = vectorLength(dx << 16, dy << 16) >> 16;
				int lookX = dx*motionRange/length;
				int lookY = dy*motionRange/length;
				leftX = lookX << 13;
				leftY = lookY << 13;
				rightX = lookX << 13;
				rightY = lookY << 13;
			break;
			}
			case 2: {
				int x = sineTable[32]*motionRange >> 14;
				int y = sineTable[160]*motionRange >> 14;
				leftX = x << 13;
				leftY = y << 13;
				int x2 = sineTable[288]*motionRange >> 14;
				int y2 = sineTable[416]*motionRange >> 14;
				rightX = x2 << 13;
				rightY = y2 << 13;
			break;
			}
			case 3:
				leftX = 0;
				leftY = 0;
				rightX = 0;
				rightY = 0;
			break;
			case 4: {
				int x = sineTable[tick%512]*motionRange >> 14;
				int y = sineTable[(tick + 128)%512]*motionRange >> 14;
				leftX = x << 13;
				leftY = y << 13;
				rightX = -x << 13;
				rightY = -y << 13;
			break;
			}
			case 5: {
				int x = sineTable[tick%512]*motionRange >> 14;
				int y = sineTable[(tick + 128)%512]*motionRange >> 14;
				leftX = x << 13;
				leftY = y << 13;
				int x2 = sineTable[(tick + 128)%512]*motionRange >> 14;
				int y2 = sineTable[(tick + 256)%512]*motionRange >> 14;
				rightX = -x2 << 13;
				rightY = -y2 << 13;
			break;
			}
			case 6:
				if((tick & 0x80) == (tick + 300 & 0x200)) {
					leftX = motionRange << 13;
					rightX = -motionRange << 13;
				} else {
					leftX = -motionRange << 13;
					rightX = motionRange << 13;
				}
				if((tick & 0x400) != 0) {
					leftX = rightX;
					break;
				}
				rightX = leftX;
			break;
			default:
				leftX = 0;
				leftY = 0;
				rightX = 0;
				rightY = 0;
			break;
		}
		// ease towards the target positions
		int divisor;
		if(frameDelta < 3) {
			divisor = 1;
		} else {
			divisor = frameDelta/3;
		}
		leftPupilX += (leftX - leftPupilX)/divisor;
		leftPupilY += (leftY - leftPupilY)/divisor;
		rightPupilX += (rightX - rightPupilX)/divisor;
		rightPupilY += (rightY - rightPupilY)/divisor;
	}

	private static void updateMascotMotion() {
		motionRange = 4;
		hatOffset = 4;
		switch(bobMode) {
			case 1:
				mascotY -= absolute(sineTable[(tick >> 1)%512]*(motionRange << 1)) >> 14;
			break;
			case 2:
				mascotX += sineTable[tick%512]*motionRange >> 14;
			break;
			default:
			break;
		}
		int divisor;
		if((divisor = frameDelta) == 0) {
			divisor = 1;
		}
		// sink the mascot when no lives are left
		if(player.lives == 0) {
			mascotLift += (147456 - mascotLift)/divisor;
			return;
		}
		mascotLift += (0 - mascotLift)/divisor;
	}

	private static void setEyeMode(int mode) {
		modeTimer = 2000;
		eyeMode = mode;
	}

	private static void setBobMode(int mode) {
		modeTimer = 2000;
		bobMode = mode;
	}

	private static void setHeadwearMode(int mode) {
		modeTimer = 2000;
		headwearMode = mode;
	}

	private static void drawMascot() {
		int mood = 1;
		if(player.alarmTimer > 0) {
			mood = 4;
			if(mascotMood != 4) {
				mascotCue = 20;
			}
		} else if(player.warningLevel > 3) {
			mood = 3;
			if(mascotMood != 3) {
				mascotCue = 19;
			}
		} else if(player.warningLevel > 0) {
			mood = 2;
			if(mascotMood != 2) {
				mascotCue = 18;
			}
		}
		mascotMood = mood;
		drawImage(28, mascotX, mascotY, 3, 0);
		int eyeState = 1;
		int pupilState = 3;
		if(player.bonusTimer > 0) {
			setEyeMode(5);
			setBobMode(1);
			setHeadwearMode(2);
			pupilState = 4;
		}
		// blinking
		if(blinkTimer < 150 && eyeMode != 3) {
			eyeState = 2;
			pupilState = 0;
			if((nextRandom() & 1) == 0) {
				doubleBlink = true;
			} else {
				doubleBlink = false;
			}
		}
		if(doubleBlink && blinkTimer > 250 && blinkTimer < 400) {
			eyeState = 2;
			pupilState = 0;
		}
		switch(headwearMode) {
			case 1:
				drawImage(31, mascotX, mascotY + hatOffset - (mascotLift >> 13), 17, 0);
			break;
			case 2:
				drawImage(999, mascotX, mascotY - (mascotLift >> 13), 17, 0);
				drawImage(1001, mascotX, mascotY - (mascotLift >> 13), 3, 0);
			break;
			case 3:
				drawImage(1000, mascotX, mascotY - (mascotLift >> 13), 17, 0);
			break;
			default:
			break;
		}
		if(eyeState == 1) {
			if(eyeMode == 3) {
				drawImage(997, mascotX - 9, (mascotLift >> 13) + mascotY - 9, 3, 0);
			} else {
				drawImage(29, mascotX - 9, (mascotLift >> 13) + mascotY - 9, 3, 0);
			}
			if(eyeMode == 3) {
				drawImage(997, mascotX + 9, (mascotLift >> 13) + mascotY - 9, 3, 4);
			} else {
				drawImage(29, mascotX + 9, (mascotLift >> 13) + mascotY - 9, 3, 4);
			}
		} else {
			drawImage(997, mascotX - 9, (mascotLift >> 13) + mascotY - 9, 3, 0);
			drawImage(997, mascotX + 9, (mascotLift >> 13) + mascotY - 9, 3, 4);
		}
		if(pupilState == 3) {
			if(eyeMode != 3) {
				drawImage(30, mascotX - 9 + (leftPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (leftPupilY >> 13), 3, 0);
			}
			if(eyeMode != 3) {
				drawImage(30, mascotX + 9 + (rightPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (rightPupilY >> 13), 3, 0);
			}
		} else if(pupilState == 4) {
			if(eyeMode != 3) {
				drawImage(998, mascotX - 9 + (leftPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (leftPupilY >> 13), 3, 0);
			}
			drawImage(998, mascotX + 9 + (rightPupilX >> 13), (mascotLift >> 13) + mascotY - 9 + (rightPupilY >> 13), 3, 0);
		}
	}

	private static void drawBackground() {
		int backY = 14;
		int backX = 6042;
		int backImage;
		switch(theme) {
			case 1:
				backImage = 1147;
			break;
			case 2:
				backImage = 1171;
			break;
			case 3:
				backImage = 1139;
			break;
			case 4:
				backImage = 1163;
			break;
			case 5:
				backImage = 1155;
			break;
			default:
				backImage = 1131;
			break;
		}
		int image = backImage;
		int laterX = 0;
		int laterY = 0;
		if(image == 1171) {
			backX = 7400;
			backY = 40;
		} else if(image != 1131) {
			backY = 96 - imageHeight(image);
		}
		if(image == 1163) {
			// tile the image over the sky area
			int x = 0;
			int y = 0;
			while(true) {
				drawImage(image, x, y, 20, 0);
				x += 167;
				if(x >= 176) {
					x = 0;
					y += 42;
					if(y >= 96) {
						break;
					}
				}
			}
		} else if(theme != 5 && theme != 2) {
			drawImage(image, backX*176 >> 13, backY, 24, 0);
		} else {
			// drawn in front of the decorations
			laterX = backX;
			laterY = backY;
		}
		if(decorImages[3] != footerText2()) {
			decorImages[0] = defaultSlot0();
			decorImages[1] = dataBuffer2Value();
			decorImages[2] = dataBuffer2Value();
			decorImages[3] = footerText2();
		}
		for(int i = 0; i < 4; i++) {
			int x = decorX[i]*176 >> 15;
			int y;
			if(decorImages[i] != 1149 && decorImages[i] != 1141) {
				y = 52 + (decorY[i]*208 >> 13);
			} else {
				y = 96 - (imageHeight(decorImages[i]) >> 1);
			}
			drawImage(decorImages[i], x, y, 3, 0);
			if(!inMenu || !paused) {
				decorX[i] -= frameDelta*decorSpeed[i];
				if(decorX[i] < -32768) {
					decorX[i] = (8192 << 2) + 8192;
					decorY[i] = nextRandom() & 0xff;
				}
			}
		}
		if(theme == 5 || theme == 2) {
			drawImage(image, laterX*176 >> 13, laterY, 24, 0);
		}
	}

	private static void drawStatusIcons() {
		hudRowY = 91;
		int iconY = hudIconY();
		drawImage(70, 12, iconY, 3, 0);
		if(player.iconVariant == 1) {
			drawImage(59, 12, iconY, 3, 0);
		} else {
			drawImage(64, 12, iconY, 3, 0);
		}
		int icon = 44;
		if(player.frozen) {
			icon = 43;
		} else if(player.warningLevel > 0 && !paused) {
			icon = 42;
		}
		if(icon == 44 && player.movesLeft <= 0 && gameMode != 187 && !reducedLayout) {
			if(player.specialCount > 0) {
				icon = 46;
			} else {
				icon = 45;
			}
			if(settings[4] == 0 && !inMenu) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(texts[209]);
				String message = buffer.toString();
				showDialog(message, 1235, true, false);
				dialogShown = true;
			}
		}
		statusIconX = 19;
		statusIconY = 91;
		drawImage(icon, statusIconX, statusIconY, 17, 0);
	}

	private static void drawProgressBar() {
		if(gameMode == 190) {
			return;
		}
		drawPanel(88, 10, 79, 41, 1);
		fillGradient(88, 17, 78, 27, 12982784, 16089600, 16);
		int limit = textLineTop(7);
		player.barX = 93;
		player.barY = 30;
		player.barX2 = 93;
		player.barY2 = 31;
		int overlap;
		if((overlap = player.barY - limit) <= 0) {
			overlap--;
			player.barY -= overlap;
			player.barY2 -= overlap;
		}
		int barTop = player.barY - 3;
		graphics.setColor(12189697);
		graphics.fillRect(player.barX, barTop, 69, 3);
		int percent;
		if(gameMode == 181) {
			int previous = 0;
			if(player.level == 40) {
				percent = 100;
			} else {
				int threshold = levelThresholds[player.level];
				if(player.level > 0) {
					previous = levelThresholds[player.level - 1];
				}
				if(player.score > threshold) {
					percent = 100;
				} else {
					int range;
					if((range = threshold - previous) == 0) {
						range = 1;
					}
					if((percent = (player.score - previous)*100/range) > 100) {
						percent = 100;
					}
				}
			}
		} else if(player.score > player.targetScore) {
			percent = 100;
		} else if(player.targetScore == 0) {
			percent = 100;
		} else if((percent = player.score*100/player.targetScore) > 100) {
			percent = 100;
		}
		if(percent > progressShown && !paused) {
			progressShown++;
		}
		int filled = 69*progressShown/100;
		graphics.setColor(16750848);
		graphics.fillRect(player.barX, barTop, filled, 3);
		graphics.setColor(16711679);
		graphics.fillArc(player.barX + filled, barTop, 3, 3, 0, 360);
	}

	private static void drawLives() {
		if(gameMode == 190) {
			return;
		}
		// slide the row while a life is added or removed
		if(player.shownLives > player.lives) {
			player.lifeSlide -= frameDelta << 9;
			if(player.lifeSlide <= 0) {
				player.lifeSlide = 90112;
				player.shownLives--;
			}
		} else if(player.shownLives < player.lives) {
			player.lifeSlide += frameDelta << 9;
			if(player.lifeSlide >= 90112) {
				player.lifeSlide = 90112;
				player.shownLives++;
			}
		}
		lifeRowY = 57;
		if(lifeFlashTimer > 0) {
			lifeFlashTimer -= frameDelta;
		}
		int offset;
		if((player.shownLives & 1) == 0) {
			offset = 0;
		} else {
			offset = -6;
		}
		for(int i = 0; i < player.shownLives; i++) {
			int baseX = offset + 88 - 5;
			int x;
			if(offset >= 0) {
				x = baseX + (player.lifeSlide >> 13 >> 1);
			} else {
				x = baseX - (player.lifeSlide >> 13 >> 1);
				x += 11;
			}
			if(i != 0 || player.shownLives <= player.lives) {
				if(lifeFlashTimer > 0) {
					int y = lifeRowY - ((absolute(sineTable[(i*50 + tick)%512]) >> 13)*lifeFlashTimer << 1)/1000;
					if((i & lifeFlashTimer >> 8) != 0) {
						drawImage(38, x, y, 20, 0);
					} else if((i & lifeFlashTimer >> 6) != 0 && (i & 1) == 0) {
						drawImage(39, x, y, 20, 0);
					} else {
						drawImage(39, x, y, 20, 4);
					}
				} else {
					int y = lifeRowY;
					if(player.bonusTimer > 0) {
						y -= ((absolute(sineTable[(i*50 + tick)%512]) >> 13)*player.bonusTimer << 1)/4000;
					}
					drawImage(36, x, y, 20, 0);
				}
			}
			// alternate placement left and right of the centre
			if(i < player.shownLives) {
				if(offset >= 0) {
					offset = -(offset + 11);
				} else {
					offset = -offset;
				}
			}
		}
	}

	private static int themeTileImage() {
		switch(theme) {
			case 1:
				return 1144;
			case 2:
				return 1168;
			case 3:
				return 1136;
			case 4:
				return 1160;
			case 5:
				return 1152;
			default:
				return 1128;
		}
	}

	private static int themeEdgeImage() {
		switch(theme) {
			case 1:
				return 1145;
			case 2:
				return 1169;
			case 3:
				return 1137;
			case 4:
				return 1161;
			case 5:
				return 1153;
			default:
				return 1129;
		}
	}

	private static int baseSpriteC() {
		switch(theme) {
			case 1:
				return 1148;
			case 2:
				return 1172;
			case 3:
				return 1140;
			case 4:
				return 1164;
			case 5:
				return 1156;
			default:
				return 1135;
		}
	}

	private static int baseSpriteD() {
		switch(theme) {
			case 1:
				return 1146;
			case 2:
				return 1170;
			case 3:
				return 1138;
			case 4:
				return 1162;
			case 5:
				return 1154;
			default:
				return 1130;
		}
	}

	private static int footerText2() {
		switch(theme) {
			case 1:
				return 1149;
			case 2:
				return 1173;
			case 3:
				return 1141;
			case 4:
				return 1165;
			case 5:
				return 1157;
			default:
				return 1134;
		}
	}

	private static int dataBuffer2Value() {
		switch(theme) {
			case 1:
				return 1150;
			case 2:
				return 1174;
			case 3:
				return 1142;
			case 4:
				return 1166;
			case 5:
				return 1158;
			default:
				return 1133;
		}
	}

	private static int defaultSlot0() {
		switch(theme) {
			case 1:
				return 1151;
			case 2:
				return 1175;
			case 3:
				return 1143;
			case 4:
				return 1167;
			case 5:
				return 1159;
			default:
				return 1132;
		}
	}

	private static int themeBackgroundColor() {
		switch(theme) {
			case 1:
				return 29116;
			case 2:
				return 6305811;
			case 3:
				return 16576033;
			case 4:
				return 37445;
			case 5:
				return 43776;
			default:
				return 43776;
		}
	}

	private static int markerColor() {
		switch(theme) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return 16777215;
			default:
				return 65280;
		}
	}

	private static void setTheme(int newTheme) {
		if(newTheme == theme) {
			return;
		}
		unloadTheme();
		theme = newTheme;
		switch(newTheme) {
			case 1:
				loadImageGroup(5);
				return;
			case 2:
				loadImageGroup(8);
				return;
			case 3:
				loadImageGroup(4);
				return;
			case 4:
				loadImageGroup(7);
				return;
			case 5:
				loadImageGroup(6);
				return;
			default:
				loadImageGroup(3);
				return;
		}
	}

	private static void unloadTheme() {
		if(theme == -1) {
			return;
		}
		freeImageGroup(4);
		freeImageGroup(5);
		freeImageGroup(6);
		freeImageGroup(7);
		freeImageGroup(8);
		freeImageGroup(3);
		theme = -1;
	}

	private static void resetActor(int index, byte column, byte row) {
		actors[index].row = row;
		actors[index].column = column;
		actors[index].speed = -2048;
		actors[index].startDelay = 8192 + (column << 9) << 10;
		actors[index].matched = false;
		actors[index].phase = 0;
		actors[index].bonusPoints = 0;
		actors[index].timer = 0;
		actors[index].falling = false;
		actors[index].landed = false;
		actors[index].variant = 0;
		actors[index].popping = false;
		actors[index].popFrame = 0;
		actors[index].marked = false;
		actors[index].hidden = false;
		actors[index].checked = false;
		actors[index].highlighted = false;
		actors[index].removed = false;
		if(row == -2) {
			if((column & 1) == 1) {
				actors[index].color = 8;
				actors[index].bonusPoints = player.bonusBase >> bonusToggle;
				bonusToggle = ++bonusToggle & 1;
				actors[index].speed = 0;
				actors[index].startDelay = 0;
				return;
			}
			actors[index].color = 6;
			return;
		}
		if(row == 3) {
			if((column & 1) == 1) {
				actors[index].color = 6;
				return;
			}
			actors[index].color = 7;
			return;
		}
		// pick a weighted random color
		Actor actor = actors[index];
		int roll = nextRandom() & 0x3ff;
		byte color = 0;
		for(byte i = 0; i < 5; i++) {
			if(roll < colorWeights[i]) {
				color = i;
				break;
			}
			roll -= colorWeights[i];
		}
		actor.color = color;
		actors[index].variant = nextRandom()%6;
		int neighbor;
		if((neighbor = buttonX2[index*6]) != -1 && actors[neighbor].color == 8) {
			actors[index].variant = 0;
		}
		actors[index].frame = actors[index].color*6*3;
		actors[index].frame += actors[index].variant*3;
		actors[index].scale = 100;
	}
}
