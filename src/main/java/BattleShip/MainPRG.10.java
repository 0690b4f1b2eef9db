package BattleShip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that also serves as the game thread body; run() hands straight to playGame(),
 * so all game state here is touched from that one thread.
 */
public class MainPRG extends MIDlet implements Runnable
{
	/**
	 * Each scored hit is counted against this many cells; playBattle compares
	 * hitsScored*cellsPerShip with totalCells to decide a player is ready.
	 */
	static int cellsPerShip=2;
	public Display display;
	public GameCanvas canvas;
	int battleNumber;
	int emptyMarker=0;
	int state;
	boolean aiMode;
	int countdownTicks;
	int menuShown;
	int moveStep;
	boolean animationDone;
	int currentPlayer;
	int hitCount;
	int missCount;
	boolean vibrateOn;
	int blinkTicks;
	int soundMode;
	long startTime;
	boolean[] shipSunk;
	int gridSize;
	int[] cellTargets;
	int[] cellStates;
	boolean soundOn;
	long lastFrameTime;
	String[] storyLines;
	Player[] players;
	int scrollOffset;
	int screenMenu;
	int selection;
	boolean paused;
	long messageTime;
	int menuIndex;
	int cursorX;
	int cursorY;
	boolean storyMode;
	int titleAlarm;
	boolean gameEnded;
	int bannerX;
	int bannerY;
	boolean hitFlash;
	int targetX;
	boolean cpuThinking;
	boolean playerTurn;
	int gameModality;
	int cpuWins;
	int targetY;
	int lastShotX;
	int lastShotY;
	int hitStreak;
	int searchDir;
	boolean inBattle;
	int fireKey;
	boolean fireRequested;
	int idleTicks;
	int screenIdle;
	int activePlayer;
	int shipIndex;
	int[] aimY;
	int[] aimSize;
	int cellSpriteIndex;
	int screenPlay;
	int cpuLevel;
	boolean aimed;
	int bannerWidth;

	@Override
	public final void startApp()
	{
		try {
			display.setCurrent(canvas);
		} catch (Exception ex) {
		}
	}

	@Override
	public final void pauseApp()
	{
		// Clearing the current displayable and raising quitRequested lets the next refreshScreen()
		// divert into the pause screen before drawing again.
		display.setCurrent(null);
		canvas.quitRequested=true;
		notifyPaused();
	}

	@Override
	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	@Override
	public final void run()
	{
		playGame();
	}


	final void playIntroAnimation()
	{
		int shade=0;
		int barWidth=0;
		int spare=0;
		int leftBarY=canvas.centerY-(canvas.height / 3)-((canvas.fontHeight()) / 2)+3;
		int rightBarY=canvas.centerY+(canvas.height / 3)-((canvas.fontHeight()) / 2)+3;
		canvas.resetPaint();
		// Single & is used, so both key checks are always evaluated; the loop ends on either key 0
		// or the fire key.
		while ((!canvas.isKeyDown(Canvas.KEY_NUM0)) &(!canvas.isKeyDown(fireKey)))
		{
			// Shade climbs by 50 per frame and stops once it reaches 250, so the centre text fades
			// in over five frames (50, 100, 150, 200, 250).
			if (shade < 250)
				shade=shade+50;
			// Bars grow 20 pixels per frame and are then clamped, so on a 176-pixel-wide screen
			// they reach full width after nine frames (180 clamped to 176).
			if (barWidth < canvas.width)
				barWidth=barWidth+20;
			if (barWidth > canvas.width)
				barWidth=canvas.width;
			canvas.leftX=canvas.centerY-canvas.spriteSize(16);
			canvas.rightX=canvas.centerY+canvas.spriteSize(17);
			canvas.graphics.setColor(173, 173, 173);
			canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
			canvas.drawSprite(16, 0, canvas.leftX, canvas.leftSpriteY);
			canvas.drawSprite(17, 0, canvas.rightX, canvas.rightSpriteY);
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(0, leftBarY, barWidth - 1, leftBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(0, leftBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(0, (leftBarY+1)+canvas.fontHeight()+4, barWidth-1, (leftBarY+1)+canvas.fontHeight()+4);
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(canvas.width-barWidth, rightBarY, canvas.width, rightBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(canvas.width-barWidth, rightBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(canvas.width, (rightBarY+1)+canvas.fontHeight()+4, canvas.width, (rightBarY+1)+canvas.fontHeight()+4);
			canvas.setLayer(0,1,16);
			drawCell(canvas.centerX, canvas.centerY - (canvas.height / 3), players[activePlayer].nameIndex, 0);
			canvas.graphics.setColor(250, 250, 250);
			canvas.drawTextAt(0,canvas.centerX, canvas.centerY - (canvas.height / 3), players[activePlayer].nameIndex, 0);
			canvas.setLayer(0,1,16);
			drawCell(canvas.centerX, (canvas.centerY + (canvas.height / 3))-1, players[activePlayer].nameIndex, 0);
			canvas.graphics.setColor(250, 250, 250);
			canvas.drawTextAt(0,canvas.centerX, (canvas.centerY + (canvas.height / 3))-1, players[activePlayer].nameIndex, 0);
			canvas.setLayer(0,1,8);
			canvas.graphics.setColor(shade, shade, shade);
			canvas.drawTextAt(0,canvas.centerX, canvas.centerY - (canvas.fontHeight() / 2)+1, new StringBuffer().append(canvas.strings[12]).append(" 0").toString(), 0);
			refreshScreen();
			canvas.sleep(110);
		}
		// Keys are cleared after the loop so the same press that ended the intro is not read again
		// as a move on the next screen.
		canvas.clearKey(Canvas.KEY_NUM0);
		canvas.clearKey(fireKey);
	}

	final void switchTurn()
	{
			if (currentPlayer == 0)
			{
				currentPlayer = 1;
				activePlayer = 0;
			}
			else
			{
			currentPlayer = 0;
			activePlayer = 1;
			}
		// The cursor is restored from the player now taking the turn, so each side keeps its own
		// aiming position between turns.
		cursorX = players[currentPlayer].cursorCol;
		cursorY = players[currentPlayer].cursorRow;
		players[currentPlayer].turnCount++;
		aimed=false;
		// State 0 sends the next playBattle pass through the normal drawing and input branch.
		state=0;
		idleTicks=0;
	}

	final void clearSlots()
	{
		// Each slot is nulled before loadSprite is called so the previous image can be released
		// before the next load.
		canvas.sprites[1] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[9] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[10] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[11] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[19] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[36] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[37] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[38] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[40] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[41] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[42] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[43] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[44] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[61] = null;
		canvas.loadSprite(canvas.strings[36], 0);
		canvas.sprites[98] = null;
		canvas.loadSprite(canvas.strings[36], 0);
	}


final void toggleFlag(int index)
	{
	// Any value other than 0 is treated as set and becomes 0; only 0 becomes 1.
	if(cellTargets[index]==0)
		{
		cellTargets[index]=1;
		}
	else
		{
		cellTargets[index]=0;
		}
	}

final void refreshScreen()
	{
	// Pause handling is done here, just before each frame is pushed out, so every drawing loop
	// checks for a pause without its own code.
	if (canvas.quitRequested) {
					canvas.onPause();
					showPauseScreen();
					canvas.clearKeys();
					// After the pause screen returns, the canvas goes back to the idle screen
					// state and the paint state is reset so the next frame is redrawn in full.
					canvas.screenState=screenIdle;
					canvas.resetPaint();
	}
	canvas.updateScreen();
	}


final void showTurnBanner()
	{
	drawMessageBox(new StringBuffer(). append(canvas.strings[11]).append(" ").append(canvas.strings[14]).toString(), 0);
	countdownTicks++;
	// The banner shows for 15 calls before the turn hand-over starts; the counter goes back to 0
	// so the next turn counts again from 0.
	if (countdownTicks == 15)
	{
		if (canvas.boxVisible)
		{
			// The clip is limited to the banner box plus a 2-pixel margin so only that region is
			// repainted over, and then reset to the full screen.
			canvas.graphics.setClip(bannerX - 2, bannerY - 2, bannerWidth + 4, canvas.fontHeight() + 12);
			drawRegion(0, false);
			drawBoard();
			canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
		}
		// The cursor is saved into the current player before the hand-over so switchTurn can
		// restore it later.
		players[currentPlayer].cursorCol=cursorX;
		players[currentPlayer].cursorRow=cursorY;
		countdownTicks = 0;
		animDone=false;
		canvas.lockedCursor = false;
		canvas.screenState =screenMenu;
		canvas.lockedCursor = false;
		animateTransition();
		int barWidth=0;
		int leftBarY=canvas.centerY-(canvas.height / 3)-((canvas.fontHeight()) / 2)+3;
		int rightBarY=canvas.centerY+(canvas.height / 3)-((canvas.fontHeight()) / 2)+3;
		int spare=0;
		// The tone starts low enough that 20 added per growing frame brings it to about 250 once
		// the bars reach full width; for a 160-pixel screen it starts at 250-9*20=70.
		int tone=250-(((canvas.width/20)+1)*20);
		canvas.lockedCursor=true;
		// Key 5 also ends this loop, unlike the intro, which only watches key 0 and the fire key.
		while ((!canvas.isKeyDown(Canvas.KEY_NUM0)) &
			(!canvas.isKeyDown(fireKey)) &
			(!canvas.isKeyDown(Canvas.KEY_NUM5)))
			{
			animateTransition();
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(0, leftBarY, barWidth - 1, leftBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(0, leftBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(0, (leftBarY+1)+canvas.fontHeight()+4, barWidth-1, (leftBarY+1)+canvas.fontHeight()+4);
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(canvas.width-barWidth, rightBarY, canvas.width, rightBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(canvas.width-barWidth, rightBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(canvas.width, (rightBarY+1)+canvas.fontHeight()+4, canvas.width, (rightBarY+1)+canvas.fontHeight()+4);
			// While no message is showing and the bars are still growing, only the bars and tone
			// advance; the names and turn number are drawn only after that.
			if ((!canvas.hasMessage)
					&(barWidth < canvas.width))
				{
				if (barWidth < canvas.width)
					barWidth=barWidth+20;
				if (barWidth > canvas.width)
					barWidth=canvas.width;
				tone=tone+20;
			}
			else
			{
				canvas.setLayer(0,1,16);
				drawCell(canvas.centerX, canvas.centerY - (canvas.height / 3), players[activePlayer].nameIndex, 0);
				canvas.graphics.setColor(250, 250, 250);
				canvas.drawTextAt(0,canvas.centerX, canvas.centerY - (canvas.height / 3), players[activePlayer].nameIndex, 0);
				canvas.setLayer(0,1,0);
				canvas.graphics.setColor(255, 255, 100);
				// turnCount is shown plus one so the first turn reads as 1.
				canvas.drawTextAt(1,canvas.centerX, canvas.centerY + (canvas.height / 3), new StringBuffer().append(canvas.strings[14]).append(" ").append(Integer.toString(players[activePlayer].turnCount+1)).toString(),0);
			}
			canvas.setLayer(0,1,8);
			canvas.graphics.setColor(tone, tone, tone);
			// If the full line does not fit the screen width, it is split across two lines.
			if (canvas.textWidth(new StringBuffer().append(canvas.strings[12]).append(" 0 ").append(canvas.strings[13]).toString() )< canvas.width)
				canvas.drawTextAt(0,canvas.centerX, canvas.centerY - (canvas.fontHeight() / 2)+1, new StringBuffer().append(canvas.strings[12]).append(" 0 ").append(canvas.strings[13]).toString(), 0);
			else
				{
				canvas.drawTextAt(0,canvas.centerX, canvas.centerY, new StringBuffer().append(canvas.strings[12]).append(" 0").toString(), 0);
				canvas.drawTextAt(0,canvas.centerX, canvas.centerY+(canvas.fontHeight()*2)+1, canvas.strings[13], 0);
				}
			// Once the exit key is down the frame is not shown and there is no sleep, so the loop
			// exits at once.
			if ((!canvas.isKeyDown(Canvas.KEY_NUM0))&(!canvas.isKeyDown(fireKey)))
					{
					refreshScreen();
					canvas.sleep(110);
				}
			}
		// The cursor lock is released and all three exit keys are cleared so none of them leaks
		// into the next screen.
		canvas.lockedCursor = false;
		canvas.clearKey(Canvas.KEY_NUM0);
		canvas.clearKey(fireKey);
		canvas.clearKey(Canvas.KEY_NUM5);
		canvas.screenState =screenIdle;
		}
	}


boolean canvasReady;
boolean animDone;
boolean confirmed;

final void loadSettings()
	{
	canvas.openStore("TBSett");
	// Only the exact stored value "storytrue" starts the title loop; anything else, including an
	// empty string, skips it.
	if (canvas.loadString(5).compareTo("storytrue")==0)
		runTitleLoop();
    canvas.finishLoad();
			}


    final void playBattle()
        {
		canvas.resetPaint();
        inBattle = true;
		int introShown=0;
		// The battle loop runs until aiMode becomes true, which happens only after player 0 wins a
		// round with more hits than player 1.
		while ((!aiMode))
			{
			drawHud();
			// A player becomes ready when their scored hits cover all their cells and no aim or
			// fire is pending.
			boolean f=(players[currentPlayer].hitsScored*cellsPerShip==
		players[currentPlayer].totalCells);
			boolean g=(!aimed);
			boolean h=(!fireRequested);
			//check cells complete
			if ((f) &
						(g) &
						(h))
						players[currentPlayer].ready=true;
			f=(cpuWins==1);
			g=(currentPlayer==1);
			h=(!fireRequested);
			boolean k=(state!=11);
			boolean l=(state!=12);
			if ((f) &
					(g) &
					(h) &
					(k) &
					(l))
					{
					state=0;
					}
			if (state == 0)
					{
					drawRegion(0, false);
					drawBoard();
					if (canvasReady)
						drawStatusBar(false);
					if ((animDone)&(state==0))
						showTurnBanner();
					else
					if (players[currentPlayer].placing)
							{
						switch (players[currentPlayer].phase)
							{
							case 1:
								stepOne();
								break;
							case 2:
								stepTwo();
								break;
							case 3:
								stepThree();
								break;
							default:
								break;
							}
						if (confirmed)
							{
							players[currentPlayer].placing=false;
							players[currentPlayer].shotsLeft--;
							// shotsLeft is clamped at 0 and the player marked not alive;
							// isSpecialPlayer() then overrides that and keeps the player alive.
							if (players[currentPlayer].shotsLeft<=0)
								{
								players[currentPlayer].shotsLeft=0;
								players[currentPlayer].alive=false;
								}
							if (isSpecialPlayer())
								{
								players[currentPlayer].alive=true;
							}
							players[currentPlayer].firing=false;
							cellSpriteIndex=0;
							confirmed=false;
							resetPlacement();
							animationDone=false;
							}
					}
					else
					if (players[currentPlayer].firing)
						{
						if (canvas.screenState == screenPlay)
							{
							updateBlink();
							}
					}
					else
					{
					//check if ready
					f=(!aimed);
					g=(!fireRequested);
					h=(!players[currentPlayer].ready);
					k=(!animationDone);
					l=(!canvas.hasMessage);
					if (
							(f)
							&(g)
							&(h)
							&(k)
							&(l)
							)
						{
						switch (cpuWins)
							{
							case 1:
								if (currentPlayer == 0)
									{
										drawCursor();
									f=canvas.screenState == screenPlay;
									if (
						(f) &
						(!players[
									currentPlayer].ready))
											handleGameInput();
								}
								else
								playTurn();
								break;
							case 2:
								drawCursor();
									f=canvas.screenState == screenPlay;
									if (
						(f) &
						(!players[
									currentPlayer].ready))
									handleGameInput();
							break;
							case 3:
								drawCursor();
								f=canvas.screenState == screenPlay;
								if (
						(f) &
						(!players[
													currentPlayer].ready))
									handleGameInput();
								break;
							default:
								 break;
						}
					}
				}
			}
			else
			showMessageLoop(state);
			if (!gameEnded)
				{
				if (players[currentPlayer].firing)
				advanceFiring();
				canvas.lockedCursor=false;
				animateTransition();
				if (!players[currentPlayer].finished)
					{
					f=cpuWins==2;
					g=cpuWins==1;
					h=currentPlayer==1;
					if (
							(f)
							|(g)
							&(h))
						{
						if (fireRequested)
						state=7;
						if (aimed)
							{
								drawAimBox();
								handleCancelKeys();
							}
						}
						else
						{
						//check for shot
						aimed=false;
						f=cpuWins==1;
						g=currentPlayer==0;
						h=fireRequested;
						if ((f) &
				(g) &
						(h))
							{
							switchTurn();
							fireRequested=false;
							state=12;
						}
					}
				}
				else
						{
				aimed=false;
				fireRequested=false;
				canvasReady=true;
			}
		}
			else
			{
			fireRequested=false;
			f=cpuWins==1;
			h=cpuWins==2;
			g=currentPlayer==0;
			// Precedence makes this f or (h and g): in mode 1 the message shows for either player,
			// in mode 2 only for player 0.
			if ((f) | (h) & (g))
				{
				if (introShown==0)
					{
					// introShown keeps message 10 to once per call of playBattle.
					showMessageLoop(10);
					introShown=1;
				}
			}
			else
					{
			if (canvas.screenState == screenPlay)
				showMessageLoop(11);
			}
			f=cpuWins==1;
			h=cpuWins==2;
			g=currentPlayer==1;
			k=gameModality==2;
			if ((f) | (h) & (g) | (k))
			{
				if (!players[currentPlayer].ready)
			{
				if (canvas.screenState != screenIdle)
				{
					gameEnded=false;
					canvas.screenState=screenMenu;
					canvas.lockedCursor=false;
				animateTransition();
					if (gameModality==1)
				{
						resetFlags();
		initBattle(true);
		state=0;
		aimed=false;
		fireRequested=false;
				playerTurn=true;
				animDone=false;
				animationDone=false;
				}
					else
				{
					if (players[0].hitsScored>players[1].hitsScored)
					{
					battleNumber++;
					aiMode=true;
					clearBoard(0);
					clearBoard(1);
					turnShip(players[0].phase,players[1].phase);
					initBattle(false);
				state=0;
					aimed=false;
				fireRequested=false;
				playerTurn=true;
				animDone=false;
					animationDone=false;
					menuShown=0;
					moveStep=1;
					// Every second battle won advances cpuLevel up to 3; once at 3, results are
					// shown instead.
					if ((battleNumber % 2) ==0)
						{
						resetAimState();
						playerTurn=true;
						hitFlash=true;
						if (cpuLevel<3)
						{
						cpuLevel++;
						loadStory(cpuLevel,canvas.width-4);
						saveStoryState();
						}
						else
						{
						canvas.screenState=screenIdle;
						canvas.showMessage("false", 5);
						showResults();
					}
					}
					else
						{
						hitFlash=false;
						resetAimState();
						playerTurn=true;
						saveStoryState();
					}
				}
					else
				{
				resetFlags();
				initBattle(true);
				state=0;
				aimed=false;
				fireRequested=false;
				playerTurn=true;
				animDone=false;
				animationDone=false;
			}
			}
			}
			else
					{
			System.out.println("1");
			animateTransition();
			}
	}
			}
	else
				{
		System.out.println("3");
		canvas.screenState=screenMenu;
			animateTransition();
		canvas.screenState=screenPlay;
			playIntroAnimation();
			switchTurn();
			canvas.screenState=screenIdle;
			}
			}
		refreshScreen();
		canvas.sleep(110);
		}
		canvas.screenState=screenIdle;
		inBattle = false;
        }


final void placeOpponentShip(int row, int col, int shipType, int orientation)
       {
		// Fills shipType cells starting at row,col, downward when orientation equals emptyMarker,
		// otherwise to the right; the caller must keep them inside the grid.
		for (int k=0; k<shipType; k++)
            {
            if (orientation==emptyMarker)
                    players[activePlayer].grid[row+k][col]=shipType;
			else
                    players[activePlayer].grid[row][col+k]=shipType;
            // Ship tables are indexed by shipType-2, so the smallest valid shipType is 2.
            players[activePlayer].shipLengths[shipType-2]=orientation;
            players[activePlayer].shipCounts[shipType-2]=shipType;
			        }
		   }


/**
 * With remove true the same cells are cleared to 0; only placement (remove false) advances
 * shipIndex.
 */
final void setShipCells(int row, int col, int shipType, int orientation, int playerIndex, boolean remove)
       {
        players[playerIndex].shipLengths[shipType-2]=orientation;
		for (int k=0; k<shipType; k++)
            {
            if (orientation==emptyMarker)
			                {
					            if (remove)
                    players[playerIndex].grid[row+k][col]=0;
				else
                    players[playerIndex].grid[row+k][col]=shipType;
				        }
			else
			                 {
					              if (remove)
                    players[playerIndex].grid[row][col+k]=0;
				else
                    players[playerIndex].grid[row][col+k]=shipType;
				        }
			        }
               if (!remove)
            {
            // shipIndex stops at 3, so aimY and aimSize need at least 4 entries.
            if (shipIndex<3)
                {
		        shipIndex++;
                aimY[shipIndex]++;
                 // The increment just above is overwritten here; aimY always ends up as 7 for the
                 // new slot.
                 aimY[shipIndex]=7;
		        aimSize[shipIndex]=8;
				        }
			       }
		   }
}
