package BattleShip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main MIDlet of the game: holds the game state and handles turns, ship placement and input.
public class MainPRG extends MIDlet implements Runnable {
	boolean animationDone;
	int currentPlayer;
	int animTimer;
	int cellLogCount;
	int eventCursor;
	int frameCounter;
	int menuIndex;
	long frameTime;
	boolean paused;
	int scrollOffset;
	int boxWidth;
	int boxHeight;
	int menuX;
	int menuY;
	int itemCount;
	int selectedItem;
	int scrollY;
	int lineCount;
	long startTime;
	int cpuScore;
	boolean[] cellMarked;
	int cellCount2;
	boolean aborted;
	int[] markX;
	int[] markY;
	int[] markType;
	int curRow;
	int cursorBlinkOn;
	boolean introDone;
	boolean hasWon;
	long alarmTime;
	int delayMs;
	int cellValue;
	boolean gameOver2;
	int hudX;
	int hudY;
	int hudHeight;
	int capIndex;
	String[] menuItems;
	Player[] players;
	int scoreX;
	int scoreY;
	int cpuSelector;
	int roundNumber;
	boolean sinking;
	long sinkTime;
	int selectedShip;
	int cursorX;
	int cursorY;
	public GameCanvas canvas;
	boolean debugEnabled;
	int difficulty;
	int dirDown;
	boolean gameEnded;
	int resultCode;
	int resultTimer;
	boolean menuOpen;
	boolean boardReady;
	boolean aiMode;
	boolean helpShown;
	boolean gameStarted;
	boolean autoPlay;
	boolean done;
	boolean hitFlash;
	boolean exitRequested2;
	boolean cpuDone;
	int[] effectCodes;
	long[] effectTimes;
	int effectCount;
	int state;
	int stateTimer;
	int nextState;
	boolean autoPlay2;
	int blinkCounter;
	boolean blinkOn;
	int offsetX;
	int offsetY;
	int gridLeft;
	int gridTop;
	int cellWidth;
	int cellHeight;
	int gridWidth;
	int gridHeight;
	int gameMode;
	int explosionX;
	int explosionY;
	int explosionFrame;
	int explosionTimer;
	int waveOffset;
	int listStart;
	int listSize;
	int listIndex;
	int listOffset;
	int hitCount;
	int missCount;
	static int boardSize = 15;
	int shotsFired = 0;
	int cellCount;
	int cursorIndex;
	int targetIndex;
	boolean inBattle;
	boolean vibrationOn;
	int keyDown;
	int keyFire;
	int cruiserMarker;
	int keyDown2;
	int fireKey;
	int emptyMarker2;
	int inputCode;
	long inputTime;
	int messageIndex;
	long messageTime;
	int dirLeft;
	int popupX;
	int popupY;
	long popupTime;
	boolean popupVisible;
	boolean popupClosing;
	int lastTarget;
	int stepsRight;
	int frameCount;
	int frameTick;
	int stepsLeft;
	int turnCount;
	int sunkCount;
	boolean fireRequested;
	int previewX;
	int previewY;
	int previewLength;
	int previewAxis;
	int idleTicks;
	int defaultTurn;
	int activePlayer;
	int winner;
	int logLength;
	boolean connected;
	int playerAdvantage;
	int cpuJitterRange;
	String statusText;
	int statusTimer;
	boolean statusVisible;
	int dirRight;
	boolean rotateRequested;
	int selectX;
	int selectY;
	int keyConfirm;
	int carrierMarker;
	boolean placementValid;
	int placementCount;
	int[][] shipLayer;
	int[][] hitLayer;
	int[][] missLayer;
	int[][] waterLayer;
	int[] shipsLeftPerType;
	int animX;
	int animY;
	int[] playerShipsSunk;
	int[] cpuShipsSunk;
	static int cellsPerShip = 2;
	int tickCounter;
	int lastKey;
	int keyRepeat;
	int repeatDelay;
	int menuSelection;
	int direction;
	boolean directionFound;
	int directionTries;
	int cellCol2;
	int cellRow2;
	int targetCol;
	int targetRow;
	int hitCol;
	int hitRow;
	int backCode;
	String[] logLines;
	int logScroll;
	int cpuLevel;
	int[] eventCodes;
	int eventCount;
	long[] eventTimes;
	int eventIndex;
	int eventLimit;
	boolean[] cellFlags;
	int flagCount;
	boolean flagMode;
	int flagIndex;
	boolean flashOn;
	int flashX;
	int flashY;
	long flashTime;
	int[] flagCols;
	int[] flagRows;
	boolean timerRunning;
	long timerStart;
	boolean timerExpired;
	int speedLevel;
	boolean surrendered;
	int advantageMargin;
	boolean advantageShown;
	String playerName;
	String cpuName;
	int scorePlayer;
	int scoreCpu;
	int scoreRound;
	int dirUp;
	boolean canvasReady;
	boolean animDone;
	int highscore;
	boolean flagged;
	int menuCursor;
	int menuPage = 1;
	int maxEntries;
	int[] cellLogValues;
	long[] cellLogTimes;
	int cellLogIndex;
	boolean awaitingReply;
	public Display display;
	int soundId;
	int musicTrack;
	int musicVolume;
	int soundVolume;
	int vibrateTime;
	int backlight;
	public Thread gameThread;
	int threadState;

	public MainPRG() {
		aiMode=false;
		menuOpen=false;
		helpShown=false;
		musicVolume=0;
		musicTrack=0;
		logLines=new String[500];
		logLength=0;
		maxEntries=10;
		playerShipsSunk=new int[4];
		cpuShipsSunk=new int[4];
		shipsLeftPerType=new int[4];
		menuItems=new String[9];
		boxWidth=70;
		boxHeight=20;
		players=new Player[2];
		dirUp=1;
		dirRight=2;
		dirDown=3;
		dirLeft=4;
		eventCodes=new int[255];
		eventTimes=new long[255];
		eventCount=0;
		eventIndex=0;
		eventCursor=0;
		cellLogTimes=new long[225];
		cellLogValues=new int[225];
		cellLogCount=0;
		selectedShip=-1;
		animTimer=0;
		idleTicks=0;
		effectCodes=new int[255];
		effectTimes=new long[255];
		effectCount=0;
		fireRequested=false;
		animDone=false;
		highscore=0;
		backCode=0;
		cpuSelector=1;
		defaultTurn=2;
		autoPlay2=false;
		speedLevel=2;
		blinkOn=false;
		sunkCount=0;
		listIndex=0;
		listOffset=0;
		listStart=0;
		listSize=10;
		flagCols=new int[10];
		flagRows=new int[10];
		cellFlags=new boolean[10];
		frameCounter=0;
		frameTime=0L;
		animationDone=false;
		debugEnabled=false;
		turnCount=0;
		cellMarked=new boolean[10];
		markY=new int[10];
		markType=new int[10];
		markX=new int[10];
		cellCount=0;
		cursorIndex=0;
		statusVisible=false;
		frameTick=0;
		frameCount=0;
		stepsRight=0;
		stepsLeft=0;
		introDone=false;
		display=Display.getDisplay(this);										//Display erstellen
		canvas=new GameCanvas();
		canvas.setScreenSize((128+48),(128+80));
		gameThread = new Thread(this);
		gameThread.start();
	}

	final void animateTransition() {
		// With defaultTurn as the mode, the first call only switches the transition on. autoPlay2
		// makes the next opening step redraw the board once.
		if (canvas.transitionMode==defaultTurn&!canvas.transitionActive) {
			canvas.transitionActive=true;
			autoPlay2=true;
		}
		if (!canvas.transitionActive) {
			switch (canvas.transitionMode) {
				default:
					break;
				case 0:
					canvas.graphics.setClip(0,0,canvas.width,canvas.height);
					canvas.topEdge=0;
					canvas.bottomEdge=canvas.height;
					canvas.transitionActive=false;
					break;
				case 1:
					// close the two panels towards the middle of the screen
					while (canvas.topEdge<(canvas.centerY-canvas.imageHeight(16)) & canvas.bottomEdge>(canvas.centerY+canvas.imageHeight(17))) {
						canvas.topEdge=canvas.topEdge+10;
						if (canvas.topEdge>(canvas.centerY-canvas.imageHeight(16)))
							canvas.topEdge=(canvas.centerY-canvas.imageHeight(16));
						canvas.bottomEdge=canvas.bottomEdge-10;
						if (canvas.bottomEdge<(canvas.centerY+canvas.imageHeight(17)))
							canvas.bottomEdge=(canvas.centerY+canvas.imageHeight(17));
						canvas.graphics.setColor(173,173,173);
						canvas.graphics.fillRect(0,0,canvas.width,canvas.topEdge);
						canvas.drawImage(16,0,canvas.topEdge,canvas.anchorTop);
						canvas.drawImage(17,0,canvas.bottomEdge,canvas.anchorBottom);
						canvas.graphics.fillRect(0,canvas.bottomEdge,canvas.width,(canvas.height-canvas.bottomEdge));
						refreshScreen();
						canvas.sleep(110);
					}
					canvas.transitionActive=false;
			}
		} else {
			// Each call opens the panels by 10 pixels. Once either edge reaches the screen border
			// the transition ends, and the mode reverts to backCode.
			awaitingReply=true;
			canvas.graphics.setClip(0,0,canvas.width,canvas.height);
			if (canvas.topEdge>0)
				canvas.topEdge=canvas.topEdge-10;
			if (canvas.bottomEdge<canvas.height)
				canvas.bottomEdge=canvas.bottomEdge+10;
			canvas.graphics.setColor(173,173,173);
			if (canvas.topEdge<=0 | canvas.bottomEdge>=canvas.height) {
				canvas.topEdge=0;
				canvas.bottomEdge=canvas.height;
				canvas.transitionActive=false;
				canvas.transitionMode=backCode;
				canvas.graphics.setClip(0,0,canvas.width,canvas.height);
				if (players[currentPlayer].human&!gameEnded)
					state=13;
				if (!connected)
					fireRequested=true;
				else
					connected=false;
			} else {
				if (autoPlay2) {
					autoPlay2=false;
					if (canvas.gameVisible & inBattle) {
						canvas.graphics.setClip(0,canvas.topEdge,canvas.width,(canvas.bottomEdge-canvas.imageHeight(17))-(canvas.topEdge-canvas.imageHeight(16)));
						drawBackground(0,false);
						drawBoard();
					}
				}
				canvas.graphics.setClip(0,0,canvas.width,canvas.height);
				canvas.graphics.setColor(173,173,173);
				canvas.graphics.fillRect(0,0,canvas.width,canvas.topEdge);
				canvas.graphics.fillRect(0,canvas.bottomEdge,canvas.width,(canvas.height-canvas.bottomEdge));
			}
			canvas.graphics.setClip(0,0,canvas.width,canvas.height);
			canvas.drawImage(16,0,canvas.topEdge,canvas.anchorTop);
			canvas.drawImage(17,0,canvas.bottomEdge,canvas.anchorBottom);
			if (canvas.transitionActive)
				canvas.graphics.setClip(0,canvas.topEdge,canvas.width,(canvas.bottomEdge-canvas.imageHeight(17))-(canvas.topEdge-canvas.imageHeight(16)));
		}
	}

	final void resetFlags() {
		paused=true;
		aiMode=true;
		hitFlash=true;
		exitRequested2=true;
		boardReady=true;
		done=true;
		autoPlay=true;
		cpuDone=true;
		gameStarted=true;
		awaitingReply=true;
		cpuLevel=1;
	}

	/**
	 * Slides pos back until a run of length cells starting there ends before the last row or
	 * column. For example, with boardSize 15 and length 5, pos 12 becomes 8, because 8+5=13 is the
	 * first sum below 14. A pos already far enough in is returned unchanged.
	 */
	final int wrapIndex(int pos,int length) {
		if (pos+length>=(boardSize-1)) {
			for (;pos+length>=(boardSize-1);) {
				pos--;
			}
		}
		return pos;
	}

	/**
	 * Chooses a new strategy from 1 to 3 that differs from both current and previous. If previous
	 * matches neither of the other two, a random one of the remaining values is taken. For current
	 * 1, that is 1+1+random(2), which gives 2 or 3.
	 */
	final void turnShip(int current, int previous) {
		switch (current) {
			case 1:
				switch (previous) {
					case 2:
						players[activePlayer].strategy=3;
						break;
					case 3:
						players[activePlayer].strategy=2;
						break;
					default:
						players[activePlayer].strategy=current+1+canvas.random(2);
						break;
				}
				break;
			case 2:
				switch (previous) {
					case 1:
						players[activePlayer].strategy=3;
						break;
					case 3:
						players[activePlayer].strategy=1;
						break;
					default:
						if (canvas.random(2)==0)
							players[activePlayer].strategy=current+1;
						else
							players[activePlayer].strategy=current-1;
						break;
				}
				break;
			case 3:
				switch (previous) {
					case 1:
						players[activePlayer].strategy=2;
						break;
					case 2:
						players[activePlayer].strategy=1;
						break;
					default:
						players[activePlayer].strategy=current-1-canvas.random(2);
						break;
				}
				break;
		}
		return;
	}

	/**
	 * Places four ships of lengths 5, 4, 3 and 2 on the active player's grid. Each ship gets a
	 * random axis and start cell, then the start is scanned forward cell by cell until every cell
	 * the ship would cover is 0.
	 */
	final void placeShipsRandomly() {
		int length=5;
		for (int ship=0;ship<4;ship++) {
			int axis=canvas.random(2);
			int row=canvas.random(boardSize);
			int col=canvas.random(boardSize);
			if (axis==0)
				row=wrapIndex(row,length);
			else
				col=wrapIndex(col,length);
			int found=0;
			boolean free=true;
			switch (axis) {
				case 0:
					// Axis 0 runs along the first grid index, so row+k must stay in range. When
					// col overflows it wraps to 0 and row advances, and row is reset to 0 before
					// row+length can pass the last index. If no free run exists anywhere, this
					// loop never ends.
					while (found==0) {
						for (int k=0;k<length;k++) {
							if (players[activePlayer].grid[row+k][col]!=0)
								free=false;
						}
						if (free) {
							found=1;
						} else {
							free=true;
							col++;
							if (col>(boardSize-1)) {
								col=0;
								row++;
								if (row+length>(boardSize-1))
									row=0;
							}
						}
					}
					break;
				case 1:
					// This is the mirror of axis 0, with the ship running along the second index.
					// Here row wraps and col advances instead.
					while (found==0) {
						for (int k=0;k<length;k++) {
							if (players[activePlayer].grid[row][col+k]!=0)
								free=false;
						}
						if (free) {
							found=1;
						} else {
							free=true;
							row++;
							if (row>(boardSize-1)) {
								row=0;
								col++;
								if (col+length>(boardSize-1))
									col=0;
							}
						}
					}
					break;
			}
			placeShip(row,col,length,axis);
			// Lengths shrink by one per ship, so the order of placement is 5, 4, 3, 2.
			length--;
		}
	}

	final void playTurn() {
		if (!gameOver2) {
			if (!aborted) {
				if (shouldCpuAttack()) {
					runPlayerTurn();
				} else {
					if (hasWon) {
						collectPlayableCells();
						hasWon=false;
					}
					takeShot();
				}
			} else {
				aborted=false;
				hasWon=true;
			}
		} else {
			waitBetweenShots();
		}
	}

	final void updateHitMarker() {
		int roll=canvas.random(10);
		int threshold=canvas.random(5);
		if (difficulty==0&&roll>threshold)
			cellMarked[cursorIndex]=false;
	}

	final void pickRandomCell() {
		//Zufaelliges Feld
		lastTarget=canvas.random(boardSize*boardSize);
		curRow=lastTarget/boardSize;
		cellCount2=lastTarget%boardSize;
		findNextTarget(false);
	}

	final void takeShot() {
		if (cellCount==0) {
			pickRandomCell();
		} else {
			runTurnLoop();
		}
	}

	final void runPlayerTurn() {
		switch (players[currentPlayer].strategy) {
			default:
				break;
			case 1:
				aiChooseCell();
				break;
			case 2:
				planAiPlacement();
				break;
			case 3:
				placeBestShips();
				break;
		}
		players[currentPlayer].turnTaken=true;
		players[currentPlayer].skipRequested=false;
		prepareAttack();
	}

	/**
	 * Scans from (curRow, cellCount2) down the first index, and then across the second, wrapping
	 * to (0,0) after the last cell. It stops at the first cell that is 0 or between 2 and 5, or at
	 * once when force is set. If no such cell exists and force is false, the loop spins forever.
	 */
	final void findNextTarget(boolean force) {
		//Programm sucht solange nach nem Feld bis es eins gefunden hat,oder ob man das Feld einfach eintragen soll
		flagged=false;
		cellValue=players[activePlayer].grid[curRow][cellCount2];
		while (!flagged) {
			if (cellValue==0|cellValue>=2&cellValue<=5|force) {
				flagged=true;
				players[currentPlayer].shotRows[cursorBlinkOn]=curRow;
				players[currentPlayer].shotCols[cursorBlinkOn]=cellCount2;
				// mark the cell as shot at
				players[activePlayer].grid[curRow][cellCount2]+=99;
				canvasReady=true;
				lastTarget=-1;
				// Setting gameOver2 makes the next playTurn call waitBetweenShots, which waits out
				// the 500 ms delayMs before the next shot.
				gameOver2=true;
				delayMs=500;
			} else {
				if (curRow<(boardSize-1)) {
					curRow++;
				} else {
					if (cellCount2<(boardSize-1)) {
						cellCount2++;
					} else {
						cellCount2=0;
						curRow=0;
					}
				}
				cellValue=players[activePlayer].grid[curRow][cellCount2];
			}
		}
	}

	final void waitBetweenShots() {
		// alarmTime is -1 when no wait is in progress. The first call stamps the start time, and
		// later calls compare against it.
		if (alarmTime==-1L) {
			alarmTime=System.currentTimeMillis();
		}
		if (System.currentTimeMillis()>alarmTime+delayMs) {
			alarmTime=-1L;
			gameOver2=false;
			players[currentPlayer].shotCount++;
			cursorBlinkOn=players[currentPlayer].shotCount;
			// A turn ends once the shot count reaches ships times cellsPerShip, which is two shots
			// per remaining ship, or when the bonus was taken. All per-turn counters and the ten
			// cellMarked flags are cleared before aborted hands control back to playTurn.
			if (players[currentPlayer].shotCount==(players[currentPlayer].ships*cellsPerShip)|surrendered) {
				surrendered=false;
				aborted=true;
				hasWon=false;
				frameTick=0;
				frameCount=0;
				stepsRight=0;
				stepsLeft=0;
				cursorBlinkOn=0;
				cursorIndex=0;
				for (int i=0;i<10;i++)
					cellMarked[i]=false;
				return;
			}
		}
	}

	final void computeAiTarget() {
		switch (players[currentPlayer].strategy) {
			default:
				break;
			case 1:
				cellCol2=cursorX;
				cellRow2=cursorY;
				direction=dirUp;
				return;
			case 2:
				cellCol2=cursorX;
				cellRow2=cursorY;
				direction=dirUp;
				return;
			case 3:
				direction=-1;
				// Strategy 3 points the direction towards the nearer board edge, judged by the
				// quadrant the cursor is in. The start cursor is then set from that direction.
				if (cursorX<((boardSize-1)/2)) {
					if (cursorY<((boardSize-1)/2)) {
						if (max(cursorX,cursorY)==cursorX)
							direction=dirUp;
						else
							direction=dirLeft;
					} else {
						if (max(cursorX,boardSize-1-cursorY)==cursorX)
							direction=dirDown;
						else
							direction=dirLeft;
					}
				} else if (cursorY<((boardSize-1)/2)) {
					if (max(boardSize-1-cursorX,cursorY)==(boardSize-1-cursorX))
						direction=dirUp;
					else
						direction=dirRight;
				} else if (min(cursorX,cursorY)==cursorX)
					direction=dirDown;
				else
					direction=dirRight;
				setStartCursor();
				break;
		}
	}

	/**
	 * Gives a higher score nearer the board centre, which is index 7 on a 15 board. Cell (7,7)
	 * scores 14, a corner (0,0) scores 0, and (2,2) scores 10.
	 */
	final int scoreCell(int row,int col) {
		int rowDistance=canvas.abs((boardSize-1>>1)-row);
		int colDistance=canvas.abs((boardSize-1>>1)-col);
		return ((boardSize-1>>1)-rowDistance)+((boardSize-1>>1)-colDistance);
	}

	final boolean shouldCpuAttack() {
		if (players[currentPlayer].bonusAvailable & players[currentPlayer].shotCount==0 & !surrendered) {
			if (difficulty==0)
				cpuJitterRange=200;
			else
				cpuJitterRange=100;
			if (!hasHitCells()) {
				for (int i=0;i<4;i++) {
					// Only the last iteration (i=3) survives. Both values share the same base 500
					// plus shipHits[3]*5, and the CPU side adds a random jitter of up to 199 or 99
					// depending on difficulty.
					playerAdvantage=500+players[activePlayer].shipHits[i]*(i+2);
					cpuScore=500+(players[activePlayer].shipHits[i]*(i+2))+canvas.random(cpuJitterRange);
				}
				surrendered=true;
				if (debugEnabled) {
					System.out.println("PlayerAdvantage: "+playerAdvantage);
					System.out.println("CPUAdvantage: "+cpuScore);
					System.out.println("");
				}
				// The bonus is taken when the player side outscores the jittered CPU value, or
				// when the active player has at least two more ships than the current one.
				// surrendered is set first so that it is offered only once per turn.
				if (playerAdvantage>cpuScore|(players[activePlayer].ships-players[currentPlayer].ships)>=2) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	final void handleKeys() {
		if (canvas.isKeyPressed(cruiserMarker)) {
			canvas.releaseKey(cruiserMarker);
			if (gameMode>1)
				gameMode--;
			drawTabBar();
		}
		if (canvas.isKeyPressed(keyDown2)) {
			canvas.releaseKey(keyDown2);
			if (gameMode<3)
				gameMode++;
			drawTabBar();
		}
		if (canvas.isKeyPressed(carrierMarker)) {
			canvas.releaseKey(carrierMarker);
			boardReady=true;
			canvas.graphics.setColor(0,0,0);
			canvas.graphics.fillRect(0,0,canvas.width,canvas.height);
			canvas.drawImage(16,0,0,canvas.anchorTop);
			canvas.drawImage(17,0,canvas.height,canvas.anchorBottom);
			canvas.graphics.setClip(0,canvas.imageHeight(16),canvas.width,(canvas.height-canvas.imageHeight(17))-canvas.imageHeight(16));
		}
		if (canvas.isKeyPressed(keyConfirm)|canvas.isKeyPressed(53)|canvas.isKeyPressed(keyFire)) {
			canvas.releaseKey(keyConfirm);
			canvas.releaseKey(53);
			canvas.releaseKey(keyFire);
			players[currentPlayer].strategy=1;
			setDifficulty();
			capIndex=0;
			canvas.setScreenState(1,0,0,0);
			loadModeImages();
			initBattle(true);
			exitRequested2=false;
			awaitingReply=true;
			renderLoop(currentPlayer);
		}
	}

	/**
	 * Scans centres from 2 to boardSize-3 on both axes, so that the offsets of plus and minus 2
	 * stay inside the grid. For each centre it counts the targetable cells among the eight
	 * neighbours at distance 1 and 2 along each axis, weighted by how central the cell is, and
	 * keeps the best centre.
	 */
	final void aiChooseCell() {
		int score=0;
		int bestCol=0;
		int bestRow=0;
		int best=0;
		boolean finished=false;
		cellCol2=2;
		cellRow2=2;
		int weight=scoreCell(cellCol2,cellRow2);
		while (!finished) {
			if ((players[activePlayer].grid[cellCol2-1][cellRow2]==0)|(players[activePlayer].grid[cellCol2-1][cellRow2]>=2)&(players[activePlayer].grid[cellCol2-1][cellRow2]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2-2][cellRow2]==0)|(players[activePlayer].grid[cellCol2-2][cellRow2]>=2)&(players[activePlayer].grid[cellCol2-2][cellRow2]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2+1][cellRow2]==0)|(players[activePlayer].grid[cellCol2+1][cellRow2]>=2)&(players[activePlayer].grid[cellCol2+1][cellRow2]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2+2][cellRow2]==0)|(players[activePlayer].grid[cellCol2+2][cellRow2]>=2)&(players[activePlayer].grid[cellCol2+2][cellRow2]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2][cellRow2-1]==0)|(players[activePlayer].grid[cellCol2][cellRow2-1]>=2)&(players[activePlayer].grid[cellCol2][cellRow2-1]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2][cellRow2-2]==0)|(players[activePlayer].grid[cellCol2][cellRow2-2]>=2)&(players[activePlayer].grid[cellCol2][cellRow2-2]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2][cellRow2+1]==0)|(players[activePlayer].grid[cellCol2][cellRow2+1]>=2)&(players[activePlayer].grid[cellCol2][cellRow2+1]<=5))
				score+=weight;
			if ((players[activePlayer].grid[cellCol2][cellRow2+2]==0)|(players[activePlayer].grid[cellCol2][cellRow2+2]>=2)&(players[activePlayer].grid[cellCol2][cellRow2+2]<=5))
				score+=weight;
			// Integer scaling by 100/9. With eight open neighbours at weight 10, this gives
			// 100*80/9 = 888.
			score=100*score/9;
			if (score>best) {
				best=score;
				bestCol=cellCol2;
				bestRow=cellRow2;
			}
			if (cellCol2<(boardSize-3)) {
				score=0;
				cellCol2++;
			} else {
				cellCol2=2;
				if (cellRow2<(boardSize-3)) {
					cellRow2++;
					score=0;
				}
			}
			weight=scoreCell(cellCol2,cellRow2);
			// The loop ends as soon as the indices reach the last centre, so that centre itself is
			// never scored.
			if (cellCol2==(boardSize-3)&cellRow2==(boardSize-3))
				finished=true;
		}
		cellCol2=bestCol;
		cellRow2=bestRow;
	}

	final void advanceTurn() {
		// The state is saved in idleTicks before being zeroed, so that the larger value can be
		// restored once the round ends.
		if (idleTicks<state)
			idleTicks=state;
		state=0;
		animTimer++;
		// A round ends after ships*cellsPerShip animated steps normally, or after burstShots steps
		// while a burst is running. When it ends, the four shot slots are cleared to -1.
		if (!animationDone&animTimer==players[currentPlayer].ships*cellsPerShip|animationDone&animTimer==players[currentPlayer].burstShots) {
			for (int i=0;i<4;i++) {
				players[currentPlayer].shotRows[i]=-1;
				players[currentPlayer].shotCols[i]=-1;
			}

			if (animationDone&animTimer==players[currentPlayer].burstShots) {
				// Strategy 1 keeps its burst state here. Only the other strategies reset it when a
				// burst finishes.
				if (players[currentPlayer].strategy!=1) {
					players[currentPlayer].shotCount=0;
					players[currentPlayer].burstShots=0;
					animationDone=false;
					players[currentPlayer].burstActive=false;
					animTimer=0;
					if (idleTicks>state)
						state=idleTicks;
					else
						state=0;
				}
			} else {
				players[currentPlayer].shotCount=0;
				players[currentPlayer].burstShots=0;
				animationDone=false;
				players[currentPlayer].burstActive=false;
				animTimer=0;
				animDone=true;
				if (idleTicks>state)
					state=idleTicks;
				else
					state=0;
			}
		}
	}

	final void handleGameInput() {
		//InputKeys
		if (canvas.isKeyPressed(fireKey)) {
			canvas.releaseKey(fireKey);
			canvas.exitRequested=true;
			connected=true;
		}
		if (canvas.isKeyPressed(emptyMarker2)) {
			if (cursorY>0)
				cursorY--;
		}
		if (canvas.isKeyPressed(keyDown)) {
			if (cursorY<(boardSize-1))
				cursorY++;
		}
		if (canvas.isKeyPressed(cruiserMarker)) {
			if (cursorX>0)
				cursorX--;
		}
		if (canvas.isKeyPressed(keyDown2)) {
			if (cursorX<(boardSize-1))
				cursorX++;
		}
		if (canvas.isKeyPressed(keyFire)|canvas.isKeyPressed(53)) {
			canvas.releaseKey(keyFire);
			canvas.releaseKey(53);
			int shot=players[currentPlayer].shotCount;
			int cell;
			// Only a cell that is 0 or between 2 and 5 accepts a shot. The original value is
			// stored in shotValues before the 99 is added, so it can be restored later.
			if ((0==(cell=players[activePlayer].grid[cursorX][cursorY]))|(cell>=2)&(cell<=5)) {
				players[currentPlayer].shotValues[shot]=players[activePlayer].grid[cursorX][cursorY];
				players[currentPlayer].shotRows[shot]=cursorX;
				players[currentPlayer].shotCols[shot]=cursorY;
				players[activePlayer].grid[cursorX][cursorY]+=99;
				players[currentPlayer].shotCount++;
				canvasReady=true;
				if (debugEnabled) {
					printBoard(1);
				}
			}
		}
		if (canvas.isKeyPressed(35)) {
			canvas.releaseKey(35);
			paused=false;
			// Modal pause loop. It redraws a pulsing grey bar until # or the carrier key resumes,
			// or until confirm runs both closing transitions and sets every flag through
			// resetFlags.
			while (!paused) {
				canvas.graphics.setColor(0,0,0);
				canvas.graphics.fillRect(0,canvas.height-16,canvas.width,16);
				int shade=canvas.abs(canvas.sine((int) ((System.currentTimeMillis()/10)%360)));
				canvas.graphics.setColor(shade,shade,shade);
				//SetToGrey
				canvas.graphics.fillRect(0,canvas.centerY-4,canvas.width,18);
				canvas.graphics.setColor(255,255,255);
				//SetToWhite
				canvas.drawText(0,4,canvas.height-1,canvas.texts[42],2);
				canvas.drawText(0,canvas.width-4,canvas.height-1,canvas.texts[41],-2);
				canvas.drawText(0,canvas.centerX,canvas.centerY,canvas.texts[16]+" "+canvas.texts[17]+" ?",0);
				drawStatusBar(false);

				if (canvas.isKeyPressed(carrierMarker)|canvas.isKeyPressed(35)) {
					canvas.releaseKey(carrierMarker);
					canvas.releaseKey(35);
					paused=true;
				}
				if (canvas.isKeyPressed(keyConfirm)) {
					//Ok
					canvas.releaseKey(keyConfirm);
					canvas.transitionMode=backCode;
					animateTransition();
					canvas.transitionMode=cpuSelector;
					animateTransition();
					canvas.transitionMode=defaultTurn;
					resetFlags();
				}
				refreshScreen();
				canvas.sleep(110);
			}
		}
		if (canvas.isKeyPressed(55)) {
			//=7
			canvas.releaseKey(55);
			if (players[currentPlayer].bonusAvailable) {
				if (players[currentPlayer].shotCount==0) {
					if (canPlaceShip())
						players[currentPlayer].skipRequested=true;
				} else {
					undoLastMove();
				}
			} else {
				undoLastMove();
			}
		}
		if (canvas.isKeyPressed(48)) {
			//=0
			canvas.releaseKey(48);
			canvas.loadText("/help0"+Integer.toString(canvas.language)+".txt",0,true);
			canvas.showTextScreen(1,false);
		}
	}
}
