import javax.microedition.lcdui.game.GameCanvas;

// One section of the game screen class; the remaining fields and methods are
// declared in the other sections.
public final class GameScreen extends GameCanvas implements Runnable {
  private static int[]   imageOffsets;
  private static int     cursorX,       cursorY;
  private static byte[]  idatTag       = "IDAT".getBytes();
  private static int     keyState      = 0,  focusedItem = -1;
  private static int     pageIndex;
  private static int     frameDelta;
  private static int     mazeHeight,    levelHeight,  columnWidth,  effectRadius;
  private static int[]   messageIndex;
  private static int     modeIndex;
  private static String[]  strings     = new String[250];
  private static boolean[] optionFlags = new boolean[20];
  private static int     stringCount   = 0;
  public  static boolean busyFlag;
  private static SoundPlayer soundPlayer;
  private static int     fgOffsetX;
  private static boolean soundOn,       pendingSound;
  private static int     fgOffsetY,     mistakeCount, consecutive,  environment,
                         scrollOffset,  sequenceId,   cursorRow,    difficultyScale,
                         bonusId,       comboSeed,    missCount,    sequenceLength,
                         cycle,         dropTimer,    tempoMaxCombo, autoStageCountdown,
                         flashTimer,    menuIndex;
  private static String  statusText;
  private static boolean bossDefeated,  hardMode;
  private static int     bossId;
  private static short[] rewardTimers;
  private static int[]   presetCells;
  private static int[]   tileLinks;
  private static int[]   labelAlpha;
  private static int     levelId;
  private static boolean gameOver,      loaded,       hintShown,    frameDrawn,
                         blockPlacing;
  private static short   columnCount;
  private static int     cursorAnim;
  private static boolean cheatInvuln;
  private static int     fogDensity;
  private static GameState player;
  private static int     colorBlend;
  private static int     gravity;
  private static Actor[] actors;
  private static int[]   cellData;
  private static int     firstPreset;
  private static Arrow[] arrows;
  private static Bullet[] bullets;
  private static Popup[] popups;
  private static int     stage;
  private static boolean bonusRound;

  private static void setSpeedByLevel() {
    int level = levelId;
    if (hardMode) {
      level = bossId;
    }
    switch (level) {
      case 181:
        if (labelAlpha == null) {
          setDifficulty(0);
        }
        else if (player.level <= 5)
          setDifficulty(0);
        else if (player.level <= 12)
          setDifficulty(1);
        else if (player.level <= 18)
          setDifficulty(2);
        else if (player.level <= 24)
          setDifficulty(3);
        else if (player.level <= 30)
          setDifficulty(5);
        else
          setDifficulty(4);
        break;
      default:
        setDifficulty(0);
        break;
      case 188:
        setDifficulty(2); 
        break;
      case 190:
        setDifficulty(1);
        break;
      case 187:
        setDifficulty(0); 
        break;
      case 189:
        setDifficulty(4);
        break;
    }
  }

  private static void drawLives() {
    int offy = getPanelOffsetCopy();
    if (!hardMode) {
      drawIcon(60, 82 << 1, offy, 3, 0);
      drawIcon(63, 82 << 1, offy, 3, 0);
    }
    else {
      drawIcon(60, 82 << 1, offy, 3, 0);
      drawIcon(71, 82 << 1, offy, 3, 0);
    }
  }

  private static void setupGrid() {
    if (hardMode) {
      stage = 0;
      firstPreset = presetCells[0];
      tileLinks = loadIntResource(0, 1406, 800, (int[]) null);
    }
    for (int col = 0; col < columnCount; col++) {
      for (int row = 0; row < 6; row++) {
        int cell = col + row * columnCount;
        initSprite(cell, (byte) (col - 2), (byte) (row - 2));
        if (hardMode && cell >= 5 && cell <= 24 && presetCells != null) {
          byte kind = (byte) presetCells[(cell - 5) * 3 + 1];
          int subtype = presetCells[(cell - 5) * 3 + 2];
          boolean locked = presetCells[(cell - 5) * 3 + 3] == 1;
          if (stage <= 36) {
            actors[cell].kind = kind;
            actors[cell].subtype = subtype;
            actors[cell].locked = locked;
            actors[cell].spriteOffset = actors[cell].kind * 6 * 3;
            actors[cell].spriteOffset += actors[cell].subtype * 3;
            actors[cell].frameTimer = 100;
          }
        }
        // Six neighbour links per cell: up, upper right, lower right,
        // down, lower left, upper left (-1 where there is none).
        if (row == 0) {
          cellData[cell * 6] = -1;
        } else {
          cellData[cell * 6] = cell - 5;
        }
        if (row == 5) {
          cellData[cell * 6 + 3] = -1;
        } else {
          cellData[cell * 6 + 3] = cell + 5;
        }
        if (col == 4) {
          cellData[cell * 6 + 1] = -1;
          cellData[cell * 6 + 2] = -1;
        } else if ((col & 1) == 1) {
          if (row == 0) {
            cellData[cell * 6 + 1] = -1;
          } else {
            cellData[cell * 6 + 1] = cell - 4;
          }
          cellData[cell * 6 + 2] = cell + 1;
        } else {
          cellData[cell * 6 + 1] = cell + 1;
          if (row == 5) {
            cellData[cell * 6 + 2] = -1;
          } else {
            cellData[cell * 6 + 2] = cell + 6;
          }
        }
        if (col == 0) {
          cellData[cell * 6 + 5] = -1;
          cellData[cell * 6 + 4] = -1;
        } else if ((col & 1) == 1) {
          if (row == 0) {
            cellData[cell * 6 + 5] = -1;
          } else {
            cellData[cell * 6 + 5] = cell - 6;
          }
          cellData[cell * 6 + 4] = cell - 1;
        } else {
          cellData[cell * 6 + 5] = cell - 1;
          if (row == 5) {
            cellData[cell * 6 + 4] = -1;
          } else {
            cellData[cell * 6 + 4] = cell + 4;
          }
        }
        int above = cellData[cell * 6];
        if (above != -1 && actors[above].kind == 8) {
          actors[cell].subtype = 0;
        }
        actors[cell].spriteOffset = actors[cell].kind * 6 * 3;
        actors[cell].spriteOffset += actors[cell].subtype * 3;
        actors[cell].frameTimer = 100;
      }
    }
  }

  private static void showLevelMessage() {
    StringBuffer buffer = new StringBuffer();
    if (levelId == 181) {
      buffer.append(showMessage(strings[204], "" + player.level, 1));
    } else {
      buffer.append(strings[203]);
    }
    showDialog(buffer.toString(), 1235, true, false);
  }

  private static void showStats() {
    final StringBuffer sb = new StringBuffer();
    sb.append(strings[238]);
    sb.append(showMessage(strings[242],
      formatRowText(player.score), 1));
    sb.append(showMessage(strings[239],
      formatRowText(player.misses), 1));
    sb.append(showMessage(strings[240],
      formatRowText(player.escapes), 1));
    sb.append(showMessage(strings[243],
      formatRowText(player.kills), 1));
    sb.append(showMessage(strings[241],
      formatRowText(player.drops), 1));
    showDialog(sb.toString(), 1235, true, false);
  }

  private static void showNotice() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(strings[212]);
    showDialog(buffer.toString(), 1235, true, false);
  }

  private static void updateGrid() {
    if (player.hitCount == 0 && player.activeCount > 0) {
      player.dirty = false;
      for (int idx = 0; idx < 30; ++idx) {
        actors[idx].marked = 0;
        actors[idx].pending      = 0;
      }
      for (int row = 0; row < columnCount; ++row) {
        for (int cell = 5; cell >= 0; --cell) {
          int index = row + cell * columnCount;
          if (actors[index].active && actors[index].lit) {
            if (actors[index].kind < 5) {
              if (actors[index].kind != 9) {
                actors[index].kind  = 9;
                actors[index].scored = false;
              
                if (levelId == 181 && actors[index].selected) {
                  finishRound(index);
                }
                player.drops++;
                spawnUnitEffects(index, 3);
                spawnUnitEffects(index, 4);
                playSound(11, 128, 1);
                player.hitFlag   = true;
                player.delayTimer = 300;
                player.shieldToggle = !player.shieldToggle;
                updatePaths();
              }
            }
            else {
              actors[index].active = false;
              actors[index].lit      = false;
            }
          }
        }
      }
      int bombLandingColor = -1;
      for (int col = 0; col < columnCount; col++) {
        for (int row = 5; row >= 0; row--) {
          int cell = col + row * columnCount;
          if (actors[cell].kind <= 5 && actors[cell].speed <= 512<<10) {
            int activeId = cellData[cell * 6 + 3];
            if (activeId != -1 && actors[activeId].kind == 9) {
              actors[activeId].kind = actors[cell].kind;
              actors[activeId].posY = actors[cell].posY;
              actors[activeId].subtype = actors[cell].subtype;
              actors[activeId].selected = actors[cell].selected;
              actors[activeId].spriteOffset =
                  actors[activeId].kind * 6 * 3;
              actors[activeId].spriteOffset +=
                  actors[activeId].subtype * 3;
              actors[activeId].frameTimer = 100;
              actors[activeId].active = actors[cell].active;
              actors[activeId].speed = 827 << 10;
              actors[activeId].posX = actors[cell].posX - 2048;
              if (!actors[cell].scored) {
                player.pendingScore += 1;
                addPopup(
                    actors[cell].gridRow, actors[cell].gridCol, 1);
              }
              actors[cell].kind = 9;
              actors[cell].scored = false;

              playSound(11, 128, 1);
              player.drops++;
              updatePaths();
              player.hitFlag = true;
              player.delayTimer = 300;
            } 
          }
        }
      }
      if(player.delayTimer<=0){
        if(player.hitFlag){
          switch(levelId)
          {
            default:
              player.tempo -= 175;
              break;

            case 189:
              player.tempo -= 200;
              break;

            case 186:
            case 187:
              player.tempo -= 150;
              break;

            case 190:
              player.tempo = player.tempo;
              break;

            case 181:
              break;
          }    
          if(player.tempo<1000)
            player.tempo=1000;
        }
        if(player.rewardGiven)
        {
          player.hasLives=true;
          player.chains++;
        }
        player.rewardGiven=false;
        player.hitFlag=false;
        player.comboCount=0;
        if(hardMode&&(9==stage||14==stage||19==stage||24==stage||29==stage||32==stage||35==stage||38==stage))
          runStage();

        for (int k=0; k<columnCount; k++) {
          for (int l=5; l>=0; l--) {
            int n = k+l*columnCount;
            if (actors[n].kind == 9) {
            
              initSprite(n, (byte)(k-2), (byte)(l-2));

              if(player.ammo>0&&(!blockPlacing||k<=2)&&(bombLandingColor==-1||(nextRandom()&1)==1))
              {
                if(bombLandingColor!=-1)
                  actors[bombLandingColor].selected=false;

                bombLandingColor=n;
                actors[n].selected=true;
              }

              if(hardMode)
              {
                if(stage<=36)
                {
                  for(int l3 = 0; l3 < 20; l3++)
                  {
                    if (tileLinks[(k * 20 << 1) + (l3 << 1)] != -1) {
                      int i2 = tileLinks[(k * 20 << 1) + (l3 << 1) + 1];
                    
                      actors[n].kind = (byte)tileLinks[(k * 20 << 1) + (l3 << 1)];
                      actors[n].subtype = i2;
                    
                      actors[n].spriteOffset = actors[n].kind * 6 * 3;
                      actors[n].spriteOffset += (actors[n].subtype) * 3;
                      actors[n].frameTimer = 100;
                    
                      tileLinks[(k * 20 << 1) + (l3 << 1)] = -1;  
              
                      break;
                    }
                  }
                }
              }else{
                int par = 1;

                if(l==1&&fogDensity>3)
                {
                  for(int pL=0;pL<3;pL++)
                    if(actors[k+(l+1)*5].kind!=0)
                      par=0;

                  if(par!=0)
                    if((nextRandom()&1)==1)
                      actors[n].kind   = 4;
                    else
                      actors[n].kind   = 1;
                }
              }

              player.delayTimer=300;

              actors[n].spriteOffset   = actors[n].kind * 6 * 3;
              actors[n].spriteOffset += actors[n].subtype * 3;
              actors[n].frameTimer   = 100; 
            }
          }
        }
      }
      if(player.ammo>0&&bombLandingColor!=-1){

        if(!player.hintGiven&&player.level==1)
        {
          showDialog(strings[206], 1235, true, false);
          player.hintGiven=true;
          playSound(22, 128, 1);
        }
        player.ammo--;
        player.hintTimer   = 3000; 

        colorBlend = 0;
      }
    }
  }

  private static void updateFrame() {
    if (player.hasTimeLimit && player.level > 5) {
      if (player.timeRemaining > 0) {
        player.timeRemaining -= frameDelta;
        if (player.timeRemaining <= 0) {

          player.roundTimer = 2000;

        }
      }
    }
    if (bonusRound) {
      bonusRound = false;
      resetGame();
    }
    if (bossDefeated) {
      for (int k=0; k<30; k++) {
        updateUnit(k);
      }
      if (cheatInvuln) {
        for (int k=0; k<500; k++)
          updateEffect(k);
      }
      return;
    }
    if (bossDefeated) {
      for (int k=0; k<30; k++) {
        updateUnit(k);
      }
      if (!player.rewardGiven && stage < 35) {
        player.multiplier = 0;
      }
      return;
    }
    boolean lostLifeBefore = player.lostLife;
    player.lostLife = false;
      
    for (int k=0; k<30; k++) {
      updateUnit(k);
      if (absValue(actors[k].posX) > (256 * frameDelta)) {
        player.delayTimer = 300;
      }
      if (actors[k].lit)
        player.activeCount++;
    }
    if (player.hasLives && !player.lostLife) {
      onChainComplete();
      player.hasLives = false;
    }
    if ((!hardMode || stage < 28) && !player.rewardGiven && player.delayTimer <= 0) {
      if (player.pendingScore > 0)
      {
        short multiplier;
        if (player.multiplier == 0) {
          multiplier = 1;
        } else {
          multiplier = player.multiplier;
        }
        player.score      += player.pendingScore * multiplier;
        player.pendingScore = 0;
      
        if (levelId != 190 && !hardMode && player.score > player.threshold && !player.bonusAwarded)
        {
          if (player.lives <= 0)
          {
            player.messageTimer = 3000;
            player.introTimer = 26;
            player.bgOffset = 8192;
          }
          player.bonusAwarded = true;
          playSound(22, 128, 1);
          setMode(5);
      
          setEffect(2);
          setOverlay(3);
        }
      }
      player.multiplier = 0;
    }
    if (gravity != -1) {
      gravity = -1;
    }
    if (lostLifeBefore && !player.lostLife)
      player.hasFlash = true;
    if(hardMode&&!player.lostLife)
      if(10==stage||15==stage||20==stage||25==stage||30==stage||33==stage||36==stage||39==stage)
        runStage();
    if (player.lives <= 0 && player.pauseTimer <= 0) {
      cursorAnim   = frameDelta;
      for (int k=0; k<50; k++) {
        if ((!player.hasTimeLimit || player.level <= 5) && !gameOver) {
          boolean isMoving = false;
          boolean stepArrow = false;
          if (arrows[k].active) {
            if (arrows[k].timer >= 100) {
              arrows[k].timer -= 100;
            }
            if (cursorAnim > 16) {
              stepArrow = advanceArrow(k, cursorAnim);
            } else {
              arrows[k].accum += cursorAnim;
              if (arrows[k].accum > 16) {
                arrows[k].accum = arrows[k].accum - 16;
                stepArrow   = advanceArrow(k, 16);
              }
            }
          }
          if (stepArrow) {
            arrows[k].prevX = arrows[k].x;
            arrows[k].prevY = arrows[k].y;
            int q = arrows[k].target; 
            
            if (arrows[k].isPlayerShot) {
              actors[q].lit = true;
            }
            if (actors[q].kind == 7 || actors[q].kind == 3) {
              if (arrows[k].isPlayerShot) {
                if (arrows[k].active) {
                  spawnEffectBurst(k, 10);
                  player.kills++;
                  player.pendingScore += 2;
                  addPopup(arrows[k].prevX, arrows[k].prevY, 2);
                  spawnEffectBurst(k, 1);
                  arrows[k].active = false;
                  
                  increaseAlert();
                
                  if (stage == 22) {
                    runStage();
                  }
                }
              } else {
                if (arrows[k].active) {
                  player.kills++;
                  player.pendingScore++;
                  addPopup(arrows[k].prevX, arrows[k].prevY, 1);
                  spawnEffectBurst(k, 1);
                  arrows[k].active = false;
                
                  increaseAlert();
                }
              }
            } else {
              int q2 = 0;
              do {
                if (canAttack(k, q, 3, q2))
                  isMoving = retarget(k, q, 3);
                if (canAttack(k, q, 2, q2)) {
                  if (!isMoving) {
                    isMoving = retarget(k, q, 2);
                  } else {
                    spawnEffectBurst(k, 0);
                    spawnProjectile(q, 2, arrows[k].isPlayerShot, arrows[k].power);
                    arrows[k].hitFlag = false;
                  }
                }
                if (canAttack(k, q, 4, q2)) {
                  if (!isMoving) {
                    isMoving = retarget(k, q, 4);
                  } else {
                    spawnEffectBurst(k, 0);
                    spawnProjectile(q, 4, arrows[k].isPlayerShot, arrows[k].power);
                    arrows[k].hitFlag = false;
                  }
                }
                q2++;
              } while (!isMoving && q2 == 1);
              if (!isLinkOpen(q, 3) && !isLinkOpen(q, 4) && !isLinkOpen(q, 2)) {
                spawnEffectBurst(k, 2);
                arrows[k].active = false;
                if (arrows[k].isPlayerShot) {
                  increaseAlert(); 
                }
              }
            }
          } else {
            arrows[k].blocked = false;
            if (arrows[k].target == -1 || !isLinkOpen(arrows[k].target, rotateDirection(arrows[k].heading + 3))) {
              if (arrows[k].active) {
                if (arrows[k].canStop) {
                  spawnEffectBurst(k, 2);
                  arrows[k].active = false;
                  
                  if (arrows[k].isPlayerShot) {
                    increaseAlert(); 
                  }
                } else {
                  arrows[k].blocked = true; 
                }
              }
            }
          }
        }
        if (arrows[k].isPlayerShot && arrows[k].active) {
          player.hitCount++;
        }
      }
    }
    if (player.flashPending) {
      if (player.bgOffset != 0) {
        for (int k=0; k<7; k++) {
          for (int l=0; l<500; l++) {
            if (bullets[l].life <= 0) {

              if((l&1)==0)
                spawnEffect(l, 2, player.bgOffset+4096,player.bgStep);
              else if((k&1)==0)
                spawnEffect(l, 2, player.bgOffset+4096+2048,player.bgStep);
              else
                spawnEffect(l, 2, player.bgOffset+4096-2048, player.bgStep);
              l = 500;
            }
          }
        }
      }
      player.flashPending = false;
    }
    for (int k=0; k<500; k++)
      updateEffect(k);
    for (int k=0; k<10; k++) {
      if (popups[k].timer > 0)
      {
        popups[k].timer -= frameDelta;
        popups[k].y -= 3*frameDelta;
      }
    }
    updateGrid();
    if (player.delayTimer > 0) {
      player.finished = true;
    }
    if (player.delayTimer <= 0 && player.finished) {
      player.finished = false;
      planWave();
    }
    if (player.roundTimer > 0) {
      if(!bossDefeated&&player.lives<=0)
        player.roundTimer -= frameDelta;
      if (player.hasTimeLimit) {
        if (player.roundTimer > 0 && !hintShown) {
          StringBuffer sb = new StringBuffer();
          sb.append(strings[205]);
          showDialog(sb.toString(), 1235, true);
          hintShown   = true;
          player.roundTimer = 1750;
        }
        if (player.roundTimer <= 1500 && !loaded) {
          showStats();
          loaded = true;
        }
      } else {
        if (player.roundTimer <= 1750 && !loaded) {
          showStats();
          loaded = true;
        }
      }
      if (player.roundTimer <= 0) {
        player.roundTimer = 0;
        showLevelIntro();
      }
    } else if (player.stageTimer <=0)
    {
      boolean allInactive = true;
      for(int i=0;i<50;i++)
      {
        if(arrows[i].active){
          allInactive=false;
          break;
        }
      }
      if(allInactive)
      {
        setMode(4);
        if (player.roundTimer <= 0) {
          player.roundTimer = 2000;
          deleteSave();
        }
      }
    }
    checkVictory();
    updateLevelBonus2();
    if (levelId == 181)
      updateLevelBonus();
    frameDrawn = false;
  }

  private static void updateLevelBonus() {
    if (player.levelTimerIndex >= 0 && player.levelTimerIndex < labelAlpha.length) {
      int nextLife = labelAlpha[player.levelTimerIndex];
      if (player.score+player.pendingScore > nextLife) {
        player.levelTimerIndex++;
        player.ammo++;
      }
    }
  }

}
