package BattleShip;

import javax.microedition.lcdui.Canvas;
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
	int menuX;
	int menuY;
	int itemCount;
	int selectedItem;
	int scrollY;
	int lineCount;
	int cpuScore;
	boolean[] cellMarked;
	int cellCount2;
	boolean cpuTurnEnded;
	int[] markX;
	int[] markY;
	int[] markType;
	int curRow;
	int shotSlot;
	boolean introDone;
	boolean rescanTargets;
	long alarmTime;
	int delayMs;
	int cellValue;
	boolean shotDelayPending;
	int hudX;
	int hudY;
	int hudHeight;
	int capIndex;
	String[] eraCaptainNames;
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
	boolean redrawOnOpen;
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
	int bombingCycles;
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
	int keySoftRight;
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
	int savedState;
	int defaultTurn;
	int activePlayer;
	int winner;
	int logLength;
	boolean resumedFromPause;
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
	int[] shipDirs;
	int animX;
	int animY;
	int[] shipX;
	int[] shipY;
	static int cellsPerShip = 2;
	int tickCounter;
	int lastKey;
	int keyRepeat;
	int repeatDelay;
	int menuSelection;
	int direction;
	boolean directionFound;
	int directionTries;
	int aimCol;
	int aimRow;
	int targetCol;
	int hitCol;
	int hitRow;
	int backCode;
	String[] storyText;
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
	boolean bonusChecked;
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
	boolean targetFound;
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
    boolean battleOver;
    int frameDelay;
    int shotCount;
    int animFrame;
    int bomberDirY;
    int blinkTimer;
    int elapsedTime;
    int targetCount;
    int[] targets;
    int cursorFrame;
    int arrowFrame;
    int bomberDirX;
    int fadeScreen;
    int bannerTimer;
    boolean exitRequested;
    boolean versusDone;
    boolean mainMenuDone;
    boolean modeMenuDone;
    boolean playersMenuDone;
    boolean nameEntryDone;
    boolean placementDone;
    boolean storyMenuDone;
    boolean storyScreenDone;
    int[] scores;
    int pageScroll;
    int flashTimer;
    boolean playerTurn;
    int playerCount;
    int level;
    int fireDelay;
    int dirAlongX = 0;
    int cellIndex;
    int keyLeft;
    int keyRight;
    int keyUp;
    boolean loadStory;
    int gameScreen;
    int storyPage;
    int pageDirection;
    int placementStep;
    int keyBack;
    boolean optionsDone;
    int shipIndex;
    int shipLength;
    int actionChoice;
    int cellCol;
    int cellRow;
    int menuScreen;
    boolean messageShown;
    boolean hintsEnabled;
    boolean storyResumed;
    int placementError;
    int dirAlongY = 1;
    boolean storyMode;
    int battleNumber;
    int optionsIndex;
    int strikeStep;
    int subState;
    int scrollX;
    int textLine;
    int textCount;
    int[] shotOrder;
    int[] freeCellsX;
    int[] freeCellsY;
    int soundDelay;
    boolean cellScanDone;
    int scanX;
    int scanY;
    int weaponLevel;
    int backLayer;
    boolean debug;
    boolean menuActive;
    boolean showIntro;
    boolean redrawBoards;
    long[] timers;
    int messageId;
    boolean waitingForShot;
    int gameModality;
    int boardX;
    int boardY;
    int gameType;
    int freeCellCount;
    int freeCellIndex;
    int hudLayer;
    int targetPlayer;
    int turnPhase;
    boolean turnStarted;
    int keySelect;
    int[] queuedPlayers;
    int queueIndex;
    int queueDelay;
    int[] queuedRows;
    int[] queuedCols;
    static int strikeFactor = 2;
    int specialCellCount;
    int strikeTargetX;
    int strikeTargetY;
    boolean strikeFinished;
    int markerFrame;
    int frontLayer;
    int storyLevel;
    boolean[] specialCellHit;
    int[] specialCellX;
    int[] specialCellY;
    boolean refreshNeeded;
    int cpuPlayerIndex = 1;
    boolean waitingResult;
    int specialIndex;
    int gridRow;
    int lastHit;
    int spriteBase;
    int candidateRow;
    int candidateCol;
    boolean gameOver;
    long lastTickTime;
    boolean stateFailed;
    int avatarX;  //--> where the player's portrait is drawn
    int avatarY;
    int hoverIndex;
    int[] shipLengths;
    long[] frameTimes;
    int maxFrames;
    int clipHeight;
    int clipWidth;
    int boardLeft;
    int boardHeight;
    int cpuWins;
    int bomberY;
    int bannerY;
    int bannerY2;
    int stateTicks;
    int padding;
    int animState;
    int stepLimit;
    int bomberX;
    int lineIndex;
    int selectCode;
    int lineHeight;
    int cellX;
    int cellY;
    boolean confirmed;
    boolean aimed;
    int messageLength;  //--> number of text steps of the shown message
    int highlightState;
    int actionState;
    int score;
    int iconSet;
    int roundCount;
    int blinkCount;
    int launcherFacing;
    long blinkTime;
    int shipsLeft;
    int targetX;
    int targetY;
    int menuSize;
    int transitionOut;
    boolean soundEnabled;
    long lastTick;
    int animDelay;
    boolean cheats;
    boolean textDone;
    int nextScreen;
    int fadeMode;
    int fadeLevel;
    boolean vibraEnabled;
    int firstLine;
    boolean resetWave;
    boolean skipText;
    int waveShift;
    int waterScroll;
    int transitionIn;
    int page;
    int pageStep;
    int aimMode;
    int hintLoadState;
    int CAN;
    boolean init;
    int menuLength;
    int[] aimX;
    int aimRange;
    int[] aimY;
    int[] aimSize;
    int launcherX;
    int launcherY;
    boolean shotFired;
    int transitionShown;
    String[] textLines;
    int textId;
    int[] cellFrames;
    long[] cellFrameTimes;
    int launcherFrame;
    boolean[] trail;
    int smokeCount;
    boolean retracting;
    boolean extending;
    int smokeFrame;
    long smokeTime;
    boolean blinking;
    long launcherTime;
    String helpLine1;
    String helpLine2;
    boolean turnOver;
    int highlightColor;
    int linesPerPage;
    int introStep;
    int trailIndex;
    boolean shotLanded;
    int shotStage;
    int cellNumber;
    int pendingAction;
    boolean ready;
    int messageDuration;
    int shipImageBase;
    int[] cellTargets;
    int[] cellRows;
    int[] cellCols;
    boolean aiMoveMade;
    int levelOffset;
    int helpScroll;
    int maxShipClass;
    int fleetSize;
    int animatingCell;
    int waitTicks;
    int menuOffset;
    int scoreOpponent;
    boolean gameOverShown;
    boolean helpClosed;
    boolean lightsEnabled;
    boolean demoMode;
    int aiAccuracy;
    boolean stateChanged;
    int fieldHeight;
    int fieldWidth;
    int fieldX;
    int fieldY;
    int aiMoveCount;
    int aiMoveIndex;
    int missMark;
    int wreckMark;
    int sunkMark;
    int mineMark;
    int spriteCount;
    int hitMark;
    int aiScanRow;
    int aiScanCol;
    boolean vibration;
    int savedX;
    int savedY;
    boolean soundLoaded;
    boolean aiTurnDone;
    boolean showHints;
    int shieldMark;
    int radarMark;
    int[][] shipOffsetX;
    int[][] shipOffsetY;
    int[][] shipOffsetXAlt;
    int[][] shipOffsetYAlt;
    int torpedoCellCount;
    int aimImageOffset;
    int backKey;
    int aiDelay;
    int animationStep;
    boolean[] flags;
    boolean retractPhase;
    boolean active;
    int segmentIndex;
    int[] torpedoCols;
    int[] torpedoRows;
    long animationTime;
    boolean musicOn;
    int textMargin;
    boolean optionEnabled;
    int planeFrame;
    boolean animationFinished;
    int defaultAim = 1;
    long[] explosionTime;
    int lineGroups;
    int segmentCount;
    int torpedoIndex;
	int current;
	int propellerFrame;
	boolean blinkFlag;
	int cellSizeX;
	int cellSizeY;
	int animStep2;
	Player[] player;
	int flashStep;
	long flashDelay;
	int flashCount;
	long flashStart;
	int blinkFrame;
	int cellsStruck;
	int subTicks;
	int shadowX;
	int shadowY;
	int drawX;
	int drawY;
	int blinkPhase;
	int[] targetRows;
	int[] targetCols;
	boolean takeFlag;
	long shotTime;
	int planeX;
	int planeY;
	int scale;
    // animation frame counts of the bomber sprite
    int bomberFrames;
    // first image slot of the menu graphics
    int menuSpriteBase;
    // first image slot of the ship graphics
    int shipSpriteBase;
    int animationFrame;
    int messageTimer;
    long lastTime;
    int captainNameIndex;
    int captainNameScroll;
    String[] captainNames;
    int titleState;
    boolean exitGame;
    boolean gamePaused;
    boolean leaveTitle;
    boolean showHelp;
    boolean showOptions;
    boolean showCredits;
    boolean soundChanged;
    int[] keyStates;
    long[] keyTimes;
    int keyCount;
    int storyChapter;
    int storyStage;
    int storyProgress;
    // 1 = 1602, 2 = 1942, 3 = 2323
    int era;
    int hurricaneFrames;
    int menuState;
    boolean keyLocked;
    int cursorDirection;
    int cursorMode;
    int splashState;
    String[] storyLines;
    int storyLineCount;
    int submarineFrames;
    int storyScore;
    int titleMenuIndex;
    boolean actionDone;
    int actionStep;
    int keyCode;
    int selectedOption;
    // Indica che intorno al colpo si cercano solo le celle adiacenti
    boolean[] cellClear;
    int stageTitleBase;
    // Messaggi dati dal gioco
    String[] messages;
    int startRow;
    int startCol;
    boolean soundOn;
    boolean introShown;
    boolean exitLoop;
    boolean animating;
    boolean firstTurn;
    int boardWidth;
    int boardRight;
    int boardBottom;
    int opponentType;
    int boardTop;
    int mission;
    // Lunghezza griglia
    static int greedSize = 15;
    boolean bonusActive;
    boolean resumedGame;
    int stepsUp;
    int stepsDown;
    // Indice dell'avversario
    int opponentPlayer;
    int turnTimer;
    boolean searchExtended;
    boolean showHint;
    int hintTimer;
    int[] animSpeeds;
    int animIndex;
    int animLength;
    int[] animRows;
    int[] animCols;
    int moveX;
    int moveY;
    int moveDx;
    int moveDy;
    int cursorShip;
    boolean placing;
    int cursorRow;
    int cursorCol;
    int pointerY;
    int pointerX;
    boolean shipSelected;
    int cpuDelay;
    boolean vibrationEnabled;
    boolean needsRedraw;
    int animTarget;
    int defaultAnimSpeed = 1;
    int recordSlots;
    // Indica di ridisegnare l'intestazione
    boolean redrawHeader;
    int matchCount;
	int emptyMarker=0;
	int countdownTicks;
	int menuShown;
	int moveStep;
	boolean vibrateOn;
	int blinkTicks;
	int soundMode;
	boolean[] shipSunk;
	int gridSize;
	int[] cellStates;
	long lastFrameTime;
	int screenMenu;
	int selection;
	int titleAlarm;
	int bannerX;
	boolean cpuThinking;
	int lastShotX;
	int lastShotY;
	int searchDir;
	int screenIdle;
	int cellSpriteIndex;
	int screenPlay;
	int bannerWidth;

	public MainPRG() {
		aiMode=false;
		menuOpen=false;
		helpShown=false;
		musicVolume=0;
		musicTrack=0;
		storyText=new String[500];
		logLength=0;
		maxEntries=10;
		shipX=new int[4];
		shipY=new int[4];
		shipDirs=new int[4];
		eraCaptainNames=new String[9];
		boxWidth=70;
		padding=20;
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
		cellLogTimes=new long[boardSize * boardSize];
		cellLogValues=new int[boardSize * boardSize];
		cellLogCount=0;
		selectedShip=-1;
		animatingCell=-1;
		textId=1;
		animTimer=0;
		savedState=0;
		effectCodes=new int[255];
		effectTimes=new long[255];
		effectCount=0;
		fireRequested=false;
		animDone=false;
		highscore=0;
		transitionShown=0;
		transitionOut=1;
		transitionIn=2;
		redrawOnOpen=false;
		stepLimit=2;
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
		aiMoveIndex=0;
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
		// With transitionIn as the mode, the first call only switches the transition on. redrawOnOpen
		// makes the next opening step redraw the board once.
		if (canvas.transitionMode==transitionIn&!canvas.transitionActive) {
			canvas.transitionActive=true;
			redrawOnOpen=true;
		}
		if (!canvas.transitionActive) {
			switch (canvas.transitionMode) {
				default:
					break;
				case 0:
					canvas.graphics.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
					canvas.topEdge=0;
					canvas.bottomEdge=canvas.screenHeight;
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
						canvas.graphics.fillRect(0,0,canvas.screenWidth,canvas.topEdge);
						canvas.drawImage(16,0,canvas.topEdge,canvas.anchorTopLeft);
						canvas.drawImage(17,0,canvas.bottomEdge,canvas.anchorBottomLeft);
						canvas.graphics.fillRect(0,canvas.bottomEdge,canvas.screenWidth,(canvas.screenHeight-canvas.bottomEdge));
						refreshScreen();
						canvas.sleep(110);
					}
					canvas.transitionActive=false;
			}
		} else {
			// Each call opens the panels by 10 pixels. Once either edge reaches the screen border
			// the transition ends, and the mode reverts to transitionShown.
			awaitingReply=true;
			canvas.graphics.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
			if (canvas.topEdge>0)
				canvas.topEdge=canvas.topEdge-10;
			if (canvas.bottomEdge<canvas.screenHeight)
				canvas.bottomEdge=canvas.bottomEdge+10;
			canvas.graphics.setColor(173,173,173);
			if (canvas.topEdge<=0 | canvas.bottomEdge>=canvas.screenHeight) {
				canvas.topEdge=0;
				canvas.bottomEdge=canvas.screenHeight;
				canvas.transitionActive=false;
				canvas.transitionMode=transitionShown;
				canvas.graphics.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
				if (players[currentPlayer].human&!gameEnded)
					state=13;
				if (!resumedFromPause)
					fireRequested=true;
				else
					resumedFromPause=false;
			} else {
				if (redrawOnOpen) {
					redrawOnOpen=false;
					if (canvas.isShown & inBattle) {
						canvas.graphics.setClip(0,canvas.topEdge,canvas.screenWidth,(canvas.bottomEdge-canvas.imageHeight(17))-(canvas.topEdge-canvas.imageHeight(16)));
						drawSlideFrame(0,false);
						drawTargetBoard();
					}
				}
				canvas.graphics.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
				canvas.graphics.setColor(173,173,173);
				canvas.graphics.fillRect(0,0,canvas.screenWidth,canvas.topEdge);
				canvas.graphics.fillRect(0,canvas.bottomEdge,canvas.screenWidth,(canvas.screenHeight-canvas.bottomEdge));
			}
			canvas.graphics.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
			canvas.drawImage(16,0,canvas.topEdge,canvas.anchorTopLeft);
			canvas.drawImage(17,0,canvas.bottomEdge,canvas.anchorBottomLeft);
			if (canvas.transitionActive)
				canvas.graphics.setClip(0,canvas.topEdge,canvas.screenWidth,(canvas.bottomEdge-canvas.imageHeight(17))-(canvas.topEdge-canvas.imageHeight(16)));
		}
	}

	final void resetFlags() {
		paused=true;
		aiMode=true;
		placementDone=true;
		exitLoop=true;
		versusDone=true;
		nameEntryDone=true;
		playersMenuDone=true;
		storyScreenDone=true;
		modeMenuDone=true;
		awaitingReply=true;
		textId=1;
	}

	/**
	 * Slides pos back until a run of length cells starting there ends before the last row or
	 * column. For example, with boardSize 15 and length 5, pos 12 becomes 8, because 8+5=13 is the
	 * first sum below 14. A pos already far enough in is returned unchanged.
	 */
	final int fitRunStart(int pos,int length) {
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
	final void chooseOtherWeapon(int current, int previous) {
		switch (current) {
			case 1:
				switch (previous) {
					case 2:
						players[activePlayer].weaponType=3;
						break;
					case 3:
						players[activePlayer].weaponType=2;
						break;
					default:
						players[activePlayer].weaponType=current+1+canvas.random(2);
						break;
				}
				break;
			case 2:
				switch (previous) {
					case 1:
						players[activePlayer].weaponType=3;
						break;
					case 3:
						players[activePlayer].weaponType=1;
						break;
					default:
						if (canvas.random(2)==0)
							players[activePlayer].weaponType=current+1;
						else
							players[activePlayer].weaponType=current-1;
						break;
				}
				break;
			case 3:
				switch (previous) {
					case 1:
						players[activePlayer].weaponType=2;
						break;
					case 2:
						players[activePlayer].weaponType=1;
						break;
					default:
						players[activePlayer].weaponType=current-1-canvas.random(2);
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
				row=fitRunStart(row,length);
			else
				col=fitRunStart(col,length);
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
			placeOpponentShip(row,col,length,axis);
			// Lengths shrink by one per ship, so the order of placement is 5, 4, 3, 2.
			length--;
		}
	}

	final void playTurn() {
		if (!shotDelayPending) {
			if (!cpuTurnEnded) {
				if (shouldCpuUseSpecial()) {
					aimCpuSpecial();
				} else {
					if (rescanTargets) {
						collectHitCells();
						rescanTargets=false;
					}
					takeShot();
				}
			} else {
				cpuTurnEnded=false;
				rescanTargets=true;
			}
		} else {
			waitBetweenShots();
		}
	}

	final void loosenSearch() {
		int roll=canvas.random(10);
		int threshold=canvas.random(5);
		if (difficulty==0&&roll>threshold)
			cellMarked[aiMoveIndex]=false;
	}

	final void pickRandomCell() {
		//Zufaelliges Feld
		lastTarget=canvas.random(boardSize*boardSize);
		targetX=lastTarget/boardSize;
		targetY=lastTarget%boardSize;
		findNextTarget(false);
	}

	final void takeShot() {
		if (cellCount==0) {
			pickRandomCell();
		} else {
			runAiTurn();
		}
	}

	final void aimCpuSpecial() {
		switch (players[currentPlayer].weaponType) {
			default:
				break;
			case 1:
				aiChooseCell();
				break;
			case 2:
				chooseBestStrike();
				break;
			case 3:
				chooseBestEdgeLine();
				break;
		}
		players[currentPlayer].specialRunning=true;
		players[currentPlayer].aimingSpecial=false;
		prepareAttack();
	}

	/**
	 * Scans from (targetX, targetY) down the first index, and then each next second index from
	 * first index 0, wrapping to (0,0) after the last cell. It stops at the first cell that is 0
	 * or between 2 and 5, or at once when force is set. If no such cell exists and force is
	 * false, the loop spins forever.
	 */
	final void findNextTarget(boolean force) {
		//Programm sucht solange nach nem Feld bis es eins gefunden hat,oder ob man das Feld einfach eintragen soll
		targetFound=false;
		cellValue=players[activePlayer].grid[targetX][targetY];
		while (!targetFound) {
			if (cellValue==0|cellValue>=2&cellValue<=5|force) {
				targetFound=true;
				players[currentPlayer].shotRows[shotSlot]=targetX;
				players[currentPlayer].shotCols[shotSlot]=targetY;
				// mark the cell as shot at
				players[activePlayer].grid[targetX][targetY]+=99;
				canvasReady=true;
				lastTarget=-1;
				// Setting shotDelayPending makes the next playTurn call waitBetweenShots, which waits out
				// the 500 ms delayMs before the next shot.
				shotDelayPending=true;
				delayMs=500;
			} else {
				if (targetX<(boardSize-1)) {
					targetX++;
				} else {
					if (targetY<(boardSize-1)) {
						targetY++;
						targetX=0;
					} else {
						targetY=0;
						targetX=0;
					}
				}
				cellValue=players[activePlayer].grid[targetX][targetY];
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
			shotDelayPending=false;
			players[currentPlayer].shotCount++;
			shotSlot=players[currentPlayer].shotCount;
			// A turn ends once the shot count reaches ships times cellsPerShip, which is two shots
			// per remaining ship, or when the bonus was taken. All per-turn counters and the ten
			// cellMarked flags are cleared before cpuTurnEnded hands control back to playTurn.
			if (players[currentPlayer].shotCount==(players[currentPlayer].ships*cellsPerShip)|bonusChecked) {
				bonusChecked=false;
				cpuTurnEnded=true;
				rescanTargets=false;
				frameTick=0;
				frameCount=0;
				stepsRight=0;
				stepsLeft=0;
				shotSlot=0;
				aiMoveIndex=0;
				for (int i=0;i<10;i++)
					cellMarked[i]=false;
				return;
			}
		}
	}

	final void aimAtCursor() {
		switch (players[currentPlayer].weaponType) {
			default:
				break;
			case 1:
				aimCol=cursorX;
				aimRow=cursorY;
				direction=dirUp;
				return;
			case 2:
				aimCol=cursorX;
				aimRow=cursorY;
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
				placeCursorAtEdge();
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

	final boolean shouldCpuUseSpecial() {
		if (players[currentPlayer].bonusAvailable & players[currentPlayer].shotCount==0 & !bonusChecked) {
			if (difficulty==0)
				cpuJitterRange=200;
			else
				cpuJitterRange=100;
			if (!hasUnrevealedShips()) {
				for (int i=0;i<4;i++) {
					// Only the last iteration (i=3) survives. Both values share the same base 500
					// plus shipHits[3]*5, and the CPU side adds a random jitter of up to 199 or 99
					// depending on difficulty.
					playerAdvantage=500+players[activePlayer].shipCellsLeft[i]*(i+2);
					cpuScore=500+(players[activePlayer].shipCellsLeft[i]*(i+2))+canvas.random(cpuJitterRange);
				}
				bonusChecked=true;
				if (debugEnabled) {
					System.out.println("PlayerAdvantage: "+playerAdvantage);
					System.out.println("CPUAdvantage: "+cpuScore);
					System.out.println("");
				}
				// The bonus is taken when the player side outscores the jittered CPU value, or
				// when the active player has at least two more ships than the current one.
				// bonusChecked is set first so that it is offered only once per turn.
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

	final void handleEraSelectKeys() {
		if (canvas.isKeyPressed(keyLeft)) {
			canvas.releaseKey(keyLeft);
			if (era>1)
				era--;
			drawTabBar();
		}
		if (canvas.isKeyPressed(keyRight)) {
			canvas.releaseKey(keyRight);
			if (era<3)
				era++;
			drawTabBar();
		}
		if (canvas.isKeyPressed(keyBack)) {
			canvas.releaseKey(keyBack);
			versusDone=true;
			canvas.graphics.setColor(0,0,0);
			canvas.graphics.fillRect(0,0,canvas.screenWidth,canvas.screenHeight);
			canvas.drawImage(16,0,0,canvas.anchorTopLeft);
			canvas.drawImage(17,0,canvas.screenHeight,canvas.anchorBottomLeft);
			canvas.graphics.setClip(0,canvas.imageHeight(16),canvas.screenWidth,(canvas.screenHeight-canvas.imageHeight(17))-canvas.imageHeight(16));
		}
		if (canvas.isKeyPressed(keyConfirm)|canvas.isKeyPressed(Canvas.KEY_NUM5)|canvas.isKeyPressed(keyFire)) {
			canvas.releaseKey(keyConfirm);
			canvas.releaseKey(Canvas.KEY_NUM5);
			canvas.releaseKey(keyFire);
			players[currentPlayer].weaponType=1;
			applyEraSettings();
			capIndex=0;
			canvas.setMusic(1,0,0,0);
			loadGameGraphics();
			resetGame(true);
			exitLoop=false;
			awaitingReply=true;
			gameLoop(currentPlayer);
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
		aimCol=2;
		aimRow=2;
		int weight=scoreCell(aimCol,aimRow);
		while (!finished) {
			if ((players[activePlayer].grid[aimCol-1][aimRow]==0)|(players[activePlayer].grid[aimCol-1][aimRow]>=2)&(players[activePlayer].grid[aimCol-1][aimRow]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol-2][aimRow]==0)|(players[activePlayer].grid[aimCol-2][aimRow]>=2)&(players[activePlayer].grid[aimCol-2][aimRow]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol+1][aimRow]==0)|(players[activePlayer].grid[aimCol+1][aimRow]>=2)&(players[activePlayer].grid[aimCol+1][aimRow]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol+2][aimRow]==0)|(players[activePlayer].grid[aimCol+2][aimRow]>=2)&(players[activePlayer].grid[aimCol+2][aimRow]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol][aimRow-1]==0)|(players[activePlayer].grid[aimCol][aimRow-1]>=2)&(players[activePlayer].grid[aimCol][aimRow-1]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol][aimRow-2]==0)|(players[activePlayer].grid[aimCol][aimRow-2]>=2)&(players[activePlayer].grid[aimCol][aimRow-2]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol][aimRow+1]==0)|(players[activePlayer].grid[aimCol][aimRow+1]>=2)&(players[activePlayer].grid[aimCol][aimRow+1]<=5))
				score+=weight;
			if ((players[activePlayer].grid[aimCol][aimRow+2]==0)|(players[activePlayer].grid[aimCol][aimRow+2]>=2)&(players[activePlayer].grid[aimCol][aimRow+2]<=5))
				score+=weight;
			// Integer scaling by 100/9. With eight open neighbours at weight 10, this gives
			// 100*80/9 = 888.
			score=100*score/9;
			if (score>best) {
				best=score;
				bestCol=aimCol;
				bestRow=aimRow;
			}
			if (aimCol<(boardSize-3)) {
				score=0;
				aimCol++;
			} else {
				aimCol=2;
				if (aimRow<(boardSize-3)) {
					aimRow++;
					score=0;
				}
			}
			weight=scoreCell(aimCol,aimRow);
			// The loop ends as soon as the indices reach the last centre, so that centre itself is
			// never scored.
			if (aimCol==(boardSize-3)&aimRow==(boardSize-3))
				finished=true;
		}
		aimCol=bestCol;
		aimRow=bestRow;
	}

	final void advanceTurn() {
		// The state is saved in savedState before being zeroed, so that the larger value can be
		// restored once the round ends.
		if (savedState<state)
			savedState=state;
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
				if (players[currentPlayer].weaponType!=1) {
					players[currentPlayer].shotCount=0;
					players[currentPlayer].burstShots=0;
					animationDone=false;
					players[currentPlayer].burstActive=false;
					animTimer=0;
					if (savedState>state)
						state=savedState;
					else
						state=0;
				}
			} else {
				players[currentPlayer].shotCount=0;
				players[currentPlayer].burstShots=0;
				animationDone=false;
				players[currentPlayer].burstActive=false;
				players[currentPlayer].strikeArrived=false;
				animTimer=0;
				animDone=true;
				if (savedState>state)
					state=savedState;
				else
					state=0;
			}
		}
	}

	final void handleGameInput() {
		//InputKeys
		if (canvas.isKeyPressed(keySoftRight)) {
			canvas.releaseKey(keySoftRight);
			canvas.pauseRequested=true;
			resumedFromPause=true;
		}
		if (canvas.isKeyPressed(keyUp)) {
			if (cursorY>0)
				cursorY--;
		}
		if (canvas.isKeyPressed(keyDown)) {
			if (cursorY<(boardSize-1))
				cursorY++;
		}
		if (canvas.isKeyPressed(keyLeft)) {
			if (cursorX>0)
				cursorX--;
		}
		if (canvas.isKeyPressed(keyRight)) {
			if (cursorX<(boardSize-1))
				cursorX++;
		}
		if (canvas.isKeyPressed(keyFire)|canvas.isKeyPressed(Canvas.KEY_NUM5)) {
			canvas.releaseKey(keyFire);
			canvas.releaseKey(Canvas.KEY_NUM5);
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
		if (canvas.isKeyPressed(Canvas.KEY_POUND)) {
			canvas.releaseKey(Canvas.KEY_POUND);
			paused=false;
			// Modal pause loop. It redraws a pulsing grey bar until # or the carrier key resumes,
			// or until confirm runs both closing transitions and sets every flag through
			// resetFlags.
			while (!paused) {
				canvas.graphics.setColor(0,0,0);
				canvas.graphics.fillRect(0,canvas.screenHeight-16,canvas.screenWidth,16);
				int shade=canvas.abs(canvas.sine((int) ((System.currentTimeMillis()/10)%360)));
				canvas.graphics.setColor(shade,shade,shade);
				//SetToGrey
				canvas.graphics.fillRect(0,canvas.centerY-4,canvas.screenWidth,18);
				canvas.graphics.setColor(255,255,255);
				//SetToWhite
				canvas.drawText(0,4,canvas.screenHeight-1,canvas.texts[42],2);
				canvas.drawText(0,canvas.screenWidth-4,canvas.screenHeight-1,canvas.texts[41],-2);
				canvas.drawText(0,canvas.centerX,canvas.centerY,canvas.texts[16]+" "+canvas.texts[17]+" ?",0);
				drawStatusBar(false);

				if (canvas.isKeyPressed(keyBack)|canvas.isKeyPressed(Canvas.KEY_POUND)) {
					canvas.releaseKey(keyBack);
					canvas.releaseKey(Canvas.KEY_POUND);
					paused=true;
				}
				if (canvas.isKeyPressed(keyConfirm)) {
					//Ok
					canvas.releaseKey(keyConfirm);
					canvas.transitionMode=transitionShown;
					animateTransition();
					canvas.transitionMode=transitionOut;
					animateTransition();
					canvas.transitionMode=transitionIn;
					resetFlags();
				}
				refreshScreen();
				canvas.sleep(110);
			}
		}
		if (canvas.isKeyPressed(Canvas.KEY_NUM7)) {
			canvas.releaseKey(Canvas.KEY_NUM7);
			if (players[currentPlayer].bonusAvailable) {
				if (players[currentPlayer].shotCount==0) {
					if (isStrikeValid())
						players[currentPlayer].aimingSpecial=true;
				} else {
					undoLastMove();
				}
			} else {
				undoLastMove();
			}
		}
		if (canvas.isKeyPressed(Canvas.KEY_NUM0)) {
			canvas.releaseKey(Canvas.KEY_NUM0);
			canvas.showTextFile("/help0"+Integer.toString(canvas.language)+".txt",0,true);
			canvas.playMusic(1,false);
		}
	}

    /**
     * Picks the CPU's line for the special weapon 3 by scoring four edge lines of the board. Each
     * line runs 10 cells inward, and the chosen line is handed to compareStrike.
     */
    final void chooseBestEdgeLine() {
        int topScore = 0, rightScore = 0, bottomScore = 0, leftScore = 0;
        int topCol, rightRow, bottomCol, leftRow;
        topCol = rightRow = bottomCol = leftRow = 0;

        // prima regione: ogni cella libera aggiunge il punteggio della posizione
        cellCol = 0;
        cellRow = 0;
        int topLineScore = 0;
        // Every free cell in a line adds the score of the line's starting cell. So a line with 7
        // free cells starting on a cell scored 3 totals 21.
        int topWeight = scoreCell(cellCol, cellRow);

        // The start column stops at boardSize - 2 (13 when boardSize is 15), so the right-hand
        // corner never starts a line here.
        while (cellCol < boardSize - 1) {
            for (int step = 0; step < 10; step++) {
                // Because & binds tighter than |, this reads as value == 0 OR (2 <= value <= 5). A
                // cell counts as free if it is empty or holds a value from 2 to 5.
                boolean cellFree = (players[activePlayer].grid[cellCol][(cellRow + step)] == 0)
                        | (players[activePlayer].grid[cellCol][(cellRow + step)] >= 2)
                        & (players[activePlayer].grid[cellCol][(cellRow + step)] <= 5);
                if (cellFree) {
                    topLineScore += topWeight;
                }
            }
            // The comparison is strict, so on a tie the first, lower start position is kept. A
            // line with no free cells never replaces the initial 0, so its start stays at 0.
            if (topLineScore > topScore) {
                topScore = topLineScore;
                topCol = cellCol;
            }
            cellCol++;
            // The score is taken for the next start cell before the total is reset. The column
            // here can reach boardSize - 1 after the last pass; that score is computed but never
            // used.
            topWeight = scoreCell(cellCol, cellRow);
            topLineScore = 0;
        }

        // seconda regione
        cellCol = boardSize - 1;
        cellRow = 0;
        int rightLineScore = 0;
        int rightWeight = scoreCell(cellCol, cellRow);

        while (cellRow < boardSize - 1) {
            for (int step = 0; step < 10; step++) {
                // This line runs leftward from the right edge: columns boardSize-1 down to
                // boardSize-10.
                boolean cellFree = (players[activePlayer].grid[(cellCol - step)][cellRow] == 0)
                        | (players[activePlayer].grid[(cellCol - step)][cellRow] >= 2)
                        & (players[activePlayer].grid[(cellCol - step)][cellRow] <= 5);
                if (cellFree) {
                    rightLineScore += rightWeight;
                }
            }
            if (rightLineScore > rightScore) {
                rightScore = rightLineScore;
                rightRow = cellRow;
            }
            cellRow++;
            rightWeight = scoreCell(cellCol, cellRow);
            rightLineScore = 0;
        }

        // terza regione
        cellCol = 0;
        cellRow = boardSize - 1;
        int bottomLineScore = 0;
        int bottomWeight = scoreCell(cellCol, cellRow);

        while (cellCol < boardSize - 1) {
            for (int step = 0; step < 10; step++) {
                // This line runs upward from the bottom row: rows boardSize-1 down to
                // boardSize-10.
                boolean cellFree = (players[activePlayer].grid[cellCol][(cellRow - step)] == 0)
                        | (players[activePlayer].grid[cellCol][(cellRow - step)] >= 2)
                        & (players[activePlayer].grid[cellCol][(cellRow - step)] <= 5);
                if (cellFree) {
                    bottomLineScore += bottomWeight;
                }
            }
            if (bottomLineScore > bottomScore) {
                bottomScore = bottomLineScore;
                bottomCol = cellCol;
            }
            cellCol++;
            bottomWeight = scoreCell(cellCol, cellRow);
            bottomLineScore = 0;
        }

        // quarta regione
        cellCol = 0;
        cellRow = 0;
        int leftLineScore = 0;
        int leftWeight = scoreCell(cellCol, cellRow);

        while (cellRow < boardSize - 1) {
            for (int step = 0; step < 10; step++) {
                boolean cellFree = (players[activePlayer].grid[(cellCol + step)][cellRow] == 0)
                        | (players[activePlayer].grid[(cellCol + step)][cellRow] >= 2)
                        & (players[activePlayer].grid[(cellCol + step)][cellRow] <= 5);
                if (cellFree) {
                    leftLineScore += leftWeight;
                }
            }
            if (leftLineScore > leftScore) {
                leftScore = leftLineScore;
                leftRow = cellRow;
            }
            cellRow++;
            leftWeight = scoreCell(cellCol, cellRow);
            leftLineScore = 0;
        }

        // vince la regione migliore
        compareStrike(leftScore, compareStrike(bottomScore, compareStrike(rightScore,
                compareStrike(topScore, 0, topCol, 0, dirUp, true), boardSize - 1, rightRow, dirRight, true), bottomCol, boardSize - 1, dirDown, true),
                0, leftRow, dirLeft, true);
    }

    final void handleMainMenuKeys() {
        if (canvas.isKeyPressed(keyLeft)) {
            canvas.releaseKey(keyLeft);
            if (menuIndex > 1) {
                menuIndex--;
            }
        }
        if (canvas.isKeyPressed(keyRight)) {
            canvas.releaseKey(keyRight);
            if (menuIndex < 5) {
                menuIndex++;
            }
        }
        // KEY_NUM5 ('5') works as a second fire key, so both keys are cleared to stop one press
        // firing twice.
        if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(Canvas.KEY_NUM5)) {
            canvas.releaseKey(keyFire);
            canvas.releaseKey(Canvas.KEY_NUM5);
            switch (menuIndex) {
                case 1:
                    // nuova partita
                    canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.transitionMode = transitionOut;
                    animateTransition();
                    canvas.transitionMode = transitionIn;
                    modeMenuDone = false;
                    resetGame(false);
                    runModeMenu();
                    break;
                case 2:
                    // opzioni
                    optionsDone = false;
                    // The clip is limited to the band between the header image (16) and the footer
                    // image (17). This keeps the options menu from drawing over them.
                    canvas.graphics.setClip(0, canvas.imageHeight(16), canvas.screenWidth,
                            canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));
                    canvas.setMusic(1, 0, 0, 0);
                    runOptionsScreen();
                    break;
                case 3:
                    // help
                    canvas.showTextFile(
                            new StringBuffer().append("/help0")
                            .append(Integer.toString(canvas.language)).append(".txt")
                            .toString(), 0, true);
                    break;
                case 4:
                    // about
                    canvas.showTextFile(new StringBuffer().append("/about0")
                            .append(Integer.toString(canvas.language)).append(".txt")
                            .toString(), 0, true);
                    break;
                case 5:
                    // exit
                    mainMenuDone = true;
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Left chooses mode 1 (versus) and right chooses mode 2 (campaign). Confirming starts the
     * chosen mode.
     */
    final void handleModeMenuKeys() {
        if (canvas.isKeyPressed(keyLeft)) {
            canvas.releaseKey(keyLeft);
            gameModality = 1;
        }
        if (canvas.isKeyPressed(keyRight)) {
            canvas.releaseKey(keyRight);
            gameModality = 2;
        }
        if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyConfirm)) {
            canvas.releaseKey(keyFire);
            canvas.releaseKey(Canvas.KEY_NUM5);
            canvas.releaseKey(keyConfirm);

            switch (gameModality) {
                case 1:
                    // area di testo tra intestazione e piè di pagina
                    canvas.topEdge = canvas.centerY - canvas.imageHeight(16);
                    canvas.bottomEdge = canvas.centerY + canvas.imageHeight(17);
                    canvas.transitionMode = transitionShown;
                    playersMenuDone = false;
                    runPlayersMenu();
                    break;

                case 2:
                    startCampaign();
                    exitLoop = false;
                    storyMode = true;
                    resetPlayers();
                    // A loaded story keeps its saved battle, era and weapon. Only a new campaign
                    // resets them to battle 0, era 1 and weapon 1.
                    if (!loadStory) {
                        battleNumber = 0;
                        era = 1;
                        players[currentPlayer].weaponType = 1;
                        loadGameGraphics();
                        resetGame(true);
                        canvas.setMusic(1, 0, 0, 0);
                    }
                    gameLoop(currentPlayer);
                    break;

                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyBack)) {
            canvas.releaseKey(keyBack);
            modeMenuDone = true;
            // Going back restores the header/footer clip that the main menu expects.
            canvas.graphics.setClip(0, canvas.imageHeight(16), canvas.screenWidth,
                    canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));
            canvas.transitionMode = transitionShown;
        }
    }

    final void handleSetupKeys() {
        if (canvas.isKeyPressed(keyUp)) {
            canvas.releaseKey(keyUp);
            // playerCount is kept between 1 and 2.
            if (playerCount > 1) {
                playerCount--;
            }
        }
        if (canvas.isKeyPressed(keyDown)) {
            canvas.releaseKey(keyDown);
            if (playerCount < 2) {
                playerCount++;
            }
        }
        if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyConfirm)) {
            canvas.releaseKey(keyFire);
            canvas.releaseKey(Canvas.KEY_NUM5);
            canvas.releaseKey(keyConfirm);
            canvas.transitionMode = transitionIn;
            nameEntryDone = false;
            resetPlayers();
            runNameEntry(currentPlayer);
        }
        if (canvas.isKeyPressed(keyBack)) {
            canvas.releaseKey(keyBack);
            playersMenuDone = true;
            canvas.transitionMode = transitionOut;
            animateTransition();
            canvas.transitionMode = transitionIn;
            animateTransition();
        }
    }

    final void handleNameEntryKeys(int playerIndex) {
        // During a story load the back key is ignored, so loading cannot be left halfway.
        if (!loadStory && canvas.isKeyPressed(keyBack)) {
            canvas.releaseKey(keyBack);
            nameEntryDone = true;
            canvas.resetPaint();
            switch (gameModality) {
                case 1:
                    canvas.graphics.setColor(0, 0, 0);
                    canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.drawImage(16, 0, 0, canvas.anchorTopLeft);
                    canvas.drawImage(17, 0, canvas.screenHeight, canvas.anchorBottomLeft);
                    canvas.graphics.setClip(0, canvas.imageHeight(16), canvas.screenWidth,
                            canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));
                    canvas.setMusic(1, 0, 0, 0);
                    loadSettings();
                    canvas.transitionMode = transitionIn;
                    break;

                case 2:
                    loadSettings();
                    nameEntryDone = true;
                    storyMode = true;
                    canvas.transitionMode = transitionOut;
                    animateTransition();
                    canvas.transitionMode = transitionShown;
                    break;

                default:
                    break;
            }
        }
        // When loadStory is set, this branch runs without any key press, so the load moves
        // straight on.
        if (canvas.isKeyPressed(keyConfirm) | canvas.isKeyPressed(keyFire) | loadStory) {
            canvas.releaseKey(keyConfirm);
            canvas.releaseKey(keyFire);
            canvas.resetPaint();
            if (!loadStory) {
                // This reads as playerCount == 1 OR (playerCount == 2 AND playerIndex ==
                // currentPlayer). Settings are saved once, for the first player only.
                if ((playerCount == 1) | (playerCount == 2) & (playerIndex == currentPlayer)) {
                    saveSettings();
                }
                players[playerIndex].name = playerName;
                // In single-player versus, or in any campaign, the other side is always named
                // "CPU". This overwrites whatever name it had before.
                if ((gameModality == 1) & (playerCount == 1) & (playerIndex == currentPlayer) | (gameModality == 2)) {
                    players[activePlayer].name = "CPU";
                }
            }
            // The game starts once no second name is still needed. That is with one player, or
            // with two players after the second player's name.
            if ((playerCount != 2) | (playerCount == 2) & (playerIndex == activePlayer)) {
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                if (!loadStory) {
                    canvas.transitionMode = transitionOut;
                    animateTransition();
                }
                switch (gameModality) {
                    case 1:
                        canvas.transitionActive = false;
                        canvas.transitionMode = transitionShown;
                        versusDone = false;
                        era = 1;
                        runEraSelect();
                        break;
                    case 2:
                        shipIndex = 0;
                        // Each new placement starts with the first ship vertical at (7, 8), length
                        // 5, on a cleared board.
                        shipDirs[shipIndex] = dirAlongY;
                        shipX[shipIndex] = 7;
                        shipY[shipIndex] = 8;
                        clearGrid(playerIndex);
                        // placementError is -1 for no error and 0 for an occupied target.
                        placementError = -1;
                        placementStep = 1;
                        shipLength = 5;
                        placementError = -1;
                        placementDone = false;
                        playerTurn = true;
                        chooseOtherWeapon(players[0].weaponType, -1);
                        canvas.transitionMode = transitionIn;
                        storyScreenDone = false;
                        showTextScreen();
                        break;
                    default:
                        break;
                }
                return;
            }
            // With two players, the first name is done and entry moves on to the other player's
            // name.
            nameEntryDone = true;
            canvas.resetPaint();
            if (playerCount == 2) {
                canvas.transitionMode = transitionIn;
                nameEntryDone = false;
                runNameEntry(activePlayer);
                if (!awaitingReply) {
                    nameEntryDone = false;
                }
            }
        }
    }

    final void handleOptionsKeys() {
        if (canvas.isKeyPressed(keyLeft)) {
            canvas.releaseKey(keyLeft);
            switch (optionsIndex) {
                case 1: // difficulty
                    difficulty = 0;
                    break;
                case 2: // volume
                    // Volume changes in steps of 10 and is kept between 0 and 100. The new value
                    // is applied to the sound channel right away.
                    if (canvas.volume > 0) {
                        canvas.volume -= 10;
                    }
                    canvas.setVolume(1, canvas.volume);
                    break;
                case 3: // help
                    hintsEnabled = true;
                    break;
                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyRight)) {
            canvas.releaseKey(keyRight);
            switch (optionsIndex) {
                case 1: // difficulty
                    difficulty = 1;
                    break;
                case 2: // volume
                    if (canvas.volume < 100) {
                        canvas.volume += 10;
                    }
                    canvas.setVolume(1, canvas.volume);
                    break;
                case 3: // help
                    hintsEnabled = false;
                    break;
                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyUp)) {
            canvas.releaseKey(keyUp);
            if (optionsIndex > 1) {
                optionsIndex--;
            }
        }
        if (canvas.isKeyPressed(keyDown)) {
            canvas.releaseKey(keyDown);
            // optionsIndex runs from 1 to 5. Only items 1 to 3 react to left and right, and only
            // items 3 and 4 react to fire.
            if (optionsIndex < 5) {
                optionsIndex++;
            }
        }
        if (canvas.isKeyPressed(keyBack)) {
            canvas.releaseKey(keyBack);
            saveSettings();
            optionsDone = true;
        }
        // Confirm and back both close the menu. Confirm restores the stored settings and back
        // saves the current ones.
        if (canvas.isKeyPressed(keyConfirm)) {
            canvas.releaseKey(keyConfirm);
            loadSettings();
            optionsDone = true;
        }
        if (canvas.isKeyPressed(keyFire)) {
            canvas.releaseKey(keyFire);
            if (optionsIndex == 3) {
                saveSettings();
                optionsDone = true;
            }
            if (optionsIndex == 4) {
                loadSettings();
                optionsDone = true;
            }
        }
    }

    /**
     * The target is stored in markType[cellCount]. If a ship cell lies next to the given cell, the
     * direction along x is tried first, then y. If neither applies, the value is 2 and the cell is
     * marked.
     */
    final void updateCellState(int cellX, int cellY) {
        markType[cellCount] = -1;
        markType[cellCount] = findTargetAlongX(cellX, cellY);
        if (markType[cellCount] == -1) {
            markType[cellCount] = findTargetAlongY(cellX, cellY);
        }
        cellMarked[cellCount] = false;
        if (markType[cellCount] == -1) {
            markType[cellCount] = 2;
            cellMarked[cellCount] = true;
        }
    }

    // direzione della nave colpita se una cella vicina lungo x fa parte di una nave
    final int findTargetAlongX(int cellX, int cellY) {
        // On the edges only the one inward neighbour is checked, so the grid index stays in
        // bounds.
        if (cellX == 0) {
            // A grid value from 20 to 50 marks a ship cell. The tens digit identifies the ship.
            if (((players[activePlayer].grid[(cellX + 1)][cellY]
                    >= 20) & (players[activePlayer].grid[(cellX + 1)][cellY]
                    <= (5 * 10)))) {
                        return dirAlongX;
                    }
        } else if (cellX == boardSize - 1) {
            if (((players[activePlayer].grid[(cellX - 1)][cellY]
                    >= 20) & (players[activePlayer].grid[(cellX - 1)][cellY]
                    <= (5 * 10)))) {
                        return dirAlongX;
                    }
        } else if (((cellX > 0) & (cellX < boardSize - 1))) {
            if (
                    ((players[activePlayer].grid[(cellX - 1)][cellY]
                    >= 20) & (players[activePlayer].grid[(cellX - 1)][cellY]
                    <= (5 * 10)))
                    | ((players[activePlayer].grid[(cellX + 1)][cellY]
                    >= 20) & (players[activePlayer].grid[(cellX + 1)][cellY]
                    <= (5 * 10)))) {
                        return dirAlongX;
                    }
        }
        return -1;
    }

    final void handleShipKeys(int playerIndex) {
        // At step 5 all ships are placed, so moving and rotating are turned off and only back and
        // confirm still act.
        if (placementStep != 5) {
            if (canvas.isKeyPressed(keyUp)) {
                // Movement keys are not cleared here, so a key held down keeps moving the ship on
                // each frame.
                if (shipY[shipIndex] > 0) {
                    shipY[shipIndex]--;
                    placementError = -1;
                }
            }
            if (canvas.isKeyPressed(keyDown)) {
                switch (shipDirs[shipIndex]) {
                    case 0:
                        // When the ship is horizontal (0), only its origin has to stay on the
                        // board vertically. When it is vertical (1), its last cell must fit, so
                        // the move is allowed while shipY + shipLength <= boardSize - 1. For a
                        // ship of length 5, shipY can reach 10.
                        if (shipY[shipIndex] < boardSize - 1) {
                            shipY[shipIndex]++;
                            placementError = -1;
                        }
                        break;
                    case 1:
                        if (shipY[shipIndex] + shipLength <= boardSize - 1) {
                            shipY[shipIndex]++;
                            placementError = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (canvas.isKeyPressed(keyLeft)) {
                if (shipX[shipIndex] > 0) {
                    shipX[shipIndex]--;
                    placementError = -1;
                }
            }
            if (canvas.isKeyPressed(keyRight)) {
                switch (shipDirs[shipIndex]) {
                    case 0:
                        // This is the horizontal counterpart. A ship of length 5 facing along x
                        // can reach x = 10 at most.
                        if (shipX[shipIndex] + shipLength <= boardSize - 1) {
                            shipX[shipIndex]++;
                            placementError = -1;
                        }
                        break;
                    case 1:
                        if (shipX[shipIndex] < boardSize - 1) {
                            shipX[shipIndex]++;
                            placementError = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // ruota la nave se c'è spazio
            if (canvas.isKeyPressed(Canvas.KEY_NUM7)) {
                canvas.releaseKey(Canvas.KEY_NUM7);
                if (placementStep > 0) {
                    if (shipDirs[shipIndex] == dirAlongY) {
                        if (shipX[shipIndex] + shipLength - 1 <= boardSize - 1) {
                            shipDirs[shipIndex] = dirAlongX;
                        }
                    } else {
                        if (shipY[shipIndex] + shipLength - 1 <= boardSize - 1) {
                            shipDirs[shipIndex] = dirAlongY;
                        }
                    }
                }
            }
        }
        if (canvas.isKeyPressed(keyBack)) {
            canvas.releaseKey(keyBack);
            // Backing out from the first ship resets the placement and leaves for the story menu.
            // A loaded story also clears its flags.
            if (placementStep == 1) {
                placementDone = true;
                placementStep = 1;
                shipIndex = 0;
                shipDirs[shipIndex] = dirAlongY;
                shipX[shipIndex] = 7;
                shipY[shipIndex] = 8;
                clearGrid(currentPlayer);
                placementError = -1;
                shipLength = 5;
                canvas.setMusic(1, 0, 0, 0);
                clearGrid(playerIndex);
                exitLoop = false;
                storyMode = true;
                if (loadStory) {
                    resetFlags();
                }
            } else {
                // At step 5 the last ship's length and index were never advanced, so going back
                // removes that same ship without stepping back.
                if (placementStep != 5) {
                    shipIndex--;
                    shipLength++;
                }
                placementStep--;
                // The final true removes the ship's cells from the grid, which frees them again.
                setShipCells(shipX[shipIndex],
                        shipY[shipIndex], shipLength, shipDirs[shipIndex],
                        playerIndex, true);

                if (placementStep == 1) {
                    clearGrid(playerIndex);
                }
            }
        }
        if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyConfirm)) {
            canvas.releaseKey(keyFire);
            canvas.releaseKey(Canvas.KEY_NUM5);
            canvas.releaseKey(keyConfirm);
            // Step 0 starts placement. Steps 1 to 4 place ships of length 5, 4, 3 and 2. Step 5
            // means every ship is placed.
            switch (placementStep) {
                case 0:
                    shipIndex = 0;
                    shipDirs[shipIndex] = dirAlongY;
                    shipX[shipIndex] = 7;
                    shipY[shipIndex] = 8;
                    clearGrid(currentPlayer);
                    placementError = -1;
                    placementStep = 1;
                    break;
                case 5:
                    // This reads as one player, OR the second of two players, OR campaign mode. In
                    // those cases the battle starts. Otherwise the other player is handed the
                    // device to place their fleet.
                    if ((playerCount == 1) | (playerCount == 2) & (playerIndex == activePlayer) | (gameModality == 2)) {
                        players[0].inBattle = true;
                        players[1].inBattle = true;
                        canvas.transitionMode = transitionOut;
                        canvas.transitionActive = false;
                        canvas.transitionActive = false;
                        animateTransition();
                        canvas.transitionMode = transitionShown;
                        awaitingReply = false;
                        state = 0;
                        messageShown = false;
                        fireRequested = false;
                        playerTurn = true;
                        aiMode = false;
                        // A campaign battle is always against the CPU, so playerCount is forced to
                        // 1 before difficulty is applied and the CPU ships are placed.
                        if (gameModality == 2) {
                            playerCount = 1;
                            applyEraSettings();
                        }
                        if (playerCount == 1) {
                            placeShipsRandomly();
                        }
                        canvas.playMusic(1, false);
                        canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);

                        // The help text is shown before a versus battle, or before the first
                        // campaign battle only, and only when hints are on.
                        if (hintsEnabled & gameModality == 1 | gameModality == 2 & battleNumber == 0 & hintsEnabled) {
                            canvas.transitionMode = transitionIn;
                            canvas.showTextFile(
                                    new StringBuffer().append("/help0")
                                    .append(Integer.toString(canvas.language)).append(".txt")
                                    .toString(), 0, true);
                            canvas.playMusic(1, false);
                            canvas.transitionMode = transitionOut;
                            animateTransition();
                            canvas.transitionMode = transitionShown;
                        }
                        if (loadStory) {
                            if (debugEnabled) {
                                System.out.println("METTO LOADSTORY A FALSE");
                            }
                            loadStory = false;
                            storyResumed = true;
                        }

                        // Setting this just before the check means the board is always printed
                        // here.
                        debugEnabled = true;

                        if (debugEnabled) {
                            printBoard(1);
                        }
                        playBattle();
                    } else {
                        canvas.transitionMode = transitionOut;
                        animateTransition();
                        canvas.transitionMode = transitionIn;
                        showHandOverScreen();
                        canvas.transitionMode = transitionShown;
                        resetShipPlacement();
                        placementDone = false;
                        runPlacementScreen(activePlayer);
                        if (!awaitingReply) {
                            placementDone = false;
                        }
                    }
                    break;
                default:
                    boolean canPlace = true;
                    // A ship may only be placed where every cell it covers is 0. Any ship already
                    // there, or any other non-zero value, blocks it.
                    switch (shipDirs[shipIndex]) {
                        case 0:
                            for (int cell = 0; cell < shipLength; cell++) {
                                if (players[playerIndex].grid[(shipX[shipIndex] + cell)][shipY[shipIndex]] != 0) {
                                    canPlace = false;
                                }
                            }
                            break;
                        case 1:
                            for (int cell = 0; cell < shipLength; cell++) {
                                if (players[playerIndex].grid[shipX[shipIndex]][(shipY[shipIndex] + cell)] != 0) {
                                    canPlace = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (canPlace) {
                        setShipCells(shipX[shipIndex],
                                shipY[shipIndex], shipLength, shipDirs[shipIndex],
                                playerIndex, false);
                        // After the fourth ship (length 2) the length stays at 2 and the step
                        // becomes 5.
                        placementStep++;
                        if (placementStep <= 4) {
                            shipLength--;
                            shipDirs[shipIndex] = dirAlongY;
                        }
                        placementError = -1;
                    } else {
                        // An occupied target sets error 0 and keeps the same step, so the player
                        // can move the ship and try again.
                        placementError = 0;
                    }
                    break;
            }
        }
    }

    // direzione della nave colpita se una cella vicina lungo y fa parte di una nave
    final int findTargetAlongY(int cellX, int cellY) {
        if (cellY == 0) {
            if (((players[activePlayer].grid[cellX][(cellY + 1)] >= 20) & (players[activePlayer].grid[cellX][(cellY + 1)] <= (5 * 10)))) {
                return (dirAlongY);
            }
        } else if (cellY == boardSize - 1) {
            if (((players[activePlayer].grid[cellX][(cellY - 1)] >= 20) & (players[activePlayer].grid[cellX][(cellY - 1)] <= (5 * 10)))) {
                return (dirAlongY);
            }
        } else if (((cellY > 0) & (cellY < boardSize - 1))) {
            if (((players[activePlayer].grid[cellX][(cellY - 1)] >= 20) & (players[activePlayer].grid[cellX][(cellY - 1)] <= (5 * 10))) | ((players[activePlayer].grid[cellX][(cellY + 1)] >= 20) & (players[activePlayer].grid[cellX][(cellY + 1)] <= (5 * 10)))) {
                return (dirAlongY);
            }
        }
        return (-1);
    }

    final void handleAttackKeys() {
        if (canvas.isKeyPressed(keyUp)) {
            canvas.releaseKey(keyUp);
            switch (players[currentPlayer].weaponType) {
                case 1:
                    moveAreaCursor(dirUp);
                    break;
                case 2:
                    moveStrikeCursor(dirUp);
                    break;
                case 3:
                    moveLineCursor(dirUp);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyRight)) {
            canvas.releaseKey(keyRight);
            switch (players[currentPlayer].weaponType) {
                case 1:
                    moveAreaCursor(dirRight);
                    break;
                case 2:
                    moveStrikeCursor(dirRight);
                    break;
                case 3:
                    moveLineCursor(dirRight);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyDown)) {
            canvas.releaseKey(keyDown);
            switch (players[currentPlayer].weaponType) {
                case 1:
                    moveAreaCursor(dirDown);
                    break;
                case 2:
                    moveStrikeCursor(dirDown);
                    break;
                case 3:
                    moveLineCursor(dirDown);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyLeft)) {
            canvas.releaseKey(keyLeft);
            switch (players[currentPlayer].weaponType) {
                case 1:
                    moveAreaCursor(dirLeft);
                    break;
                case 2:
                    moveStrikeCursor(dirLeft);
                    break;
                case 3:
                    moveLineCursor(dirLeft);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(Canvas.KEY_NUM5)) {
            canvas.releaseKey(keyFire);
            canvas.releaseKey(Canvas.KEY_NUM5);
            // Weapon 1 fires on the first press. The other weapons need a first press to set
            // actionChoice to 1 and a second press to fire.
            if ((actionChoice == 1) | (players[currentPlayer].weaponType == 1)) {
                players[currentPlayer].specialRunning = true;
                players[currentPlayer].aimingSpecial = false;
                state = 6;
                prepareAttack();
            } else {
                actionChoice = 1;
            }
        }
        if (canvas.isKeyPressed(Canvas.KEY_NUM7)) {
            canvas.releaseKey(Canvas.KEY_NUM7);
            // For weapons other than 1, key 7 first sets actionChoice to 0 and cancels the attack
            // only on a second press.
            if ((actionChoice == 0) | (players[currentPlayer].weaponType == 1)) {
                players[currentPlayer].aimingSpecial = false;
                state = 0;
                resetAim();
                return;
            }
            actionChoice = 0;
        }
    }

    final void handleStoryKeys(boolean deferred) {
        if (canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyFire) | canvas.isKeyPressed(keyConfirm) | loadStory) {
            canvas.releaseKey(Canvas.KEY_NUM5);
            canvas.releaseKey(keyFire);
            canvas.releaseKey(keyConfirm);
            if (!loadStory) {
                resetShipPlacement();
                placementDone = false;
                // The era goes up after every second battle, but not after battle 0. A new
                // placement is started only while the era is 3 or less.
                if ((battleNumber % 2 == 0) & (battleNumber != 0)) {
                    era++;
                    if (era <= 3) {
                        canvas.setMusic(1, 0, 0, 0);
                        loadGameGraphics();
                        initEra();
                        runPlacementScreen(0);
                    }
                } else {
                    canvas.setMusic(1, 0, 0, 0);
                    runPlacementScreen(0);
                }
            } else {
                placementDone = false;
                runPlacementScreen(0);
            }
        }
        // When not deferred, right only starts a page scroll if none is running. When deferred,
        // right acts like confirm and starts the next placement.
        if (canvas.isKeyPressed(keyRight)) {
            canvas.releaseKey(keyRight);
            pageDirection = 1;
            if (!deferred) {
                if (pageScroll == 0) {
                    pageScroll = 2;
                }
            } else {
                canvas.graphics.setClip(0, 0,
                        canvas.screenWidth, canvas.screenHeight);
                resetShipPlacement();
                placementDone = false;
                if ((battleNumber % 2 == 0) & (battleNumber != 0)) {
                    era++;
                    if (era <= 3) {
                        canvas.setMusic(1, 0, 0, 0);
                        loadGameGraphics();
                        initEra();
                        runPlacementScreen(0);
                    }
                } else {
                    canvas.setMusic(1, 0, 0, 0);
                    runPlacementScreen(0);
                }
            }
        }
        if (canvas.isKeyPressed(keyLeft)) {
            canvas.releaseKey(keyLeft);
            if (storyPage > 0) {
                pageDirection = -1;
                pageScroll = 2;
            }
        }
        if (canvas.isKeyPressed(keyBack)) {
            canvas.releaseKey(keyBack);
            resetFlags();
            storyScreenDone = true;
        }
    }

    final void handleMessageKeys() {
        // Closing the message hands the turn to the other side.
        if (canvas.isKeyPressed(Canvas.KEY_NUM0) | canvas.isKeyPressed(keyFire)) {
            canvas.releaseKey(Canvas.KEY_NUM0);
            canvas.releaseKey(keyFire);
            messageShown = false;
            switchTurn();
        }
    }

    /**
     * Returns true only for a ship cell whose ship still has parts left and that has no ship cell
     * directly to its left or above. Neighbours to the right and below are not checked.
     */
    final boolean isIsolatedShipCell(int cellX, int cellY) {
        int count = -1;
        int value;
        if ((((value = players[activePlayer].grid[cellX][cellY]) >= 20) &
                (value <= (5 * 10)))) {
            // The tens digit gives the index into shipParts: 20 to 29 gives 0, up to 50, which
            // gives 3. For example, 37 / 10 - 2 = 1.
            if (players[activePlayer].shipCellsLeft[(value / 10) - 2] > 0) {
                count = 0;
            }
            int neighbour;
            // The cellX > 0 test uses &&, so the grid is read only when the left neighbour exists.
            if ((cellX > 0) && ((((neighbour = players[activePlayer].grid[(cellX - 1)][cellY]) >= 20) & (neighbour <= (5 * 10))))
                    && (players[activePlayer].shipCellsLeft[(value / 10) - 2] > 0)) {
                count++;
            }
            if ((cellY > 0) && ((((neighbour = players[activePlayer].grid[cellX][(cellY - 1)]) >= 20) & (neighbour <= (5 * 10))))
                    && (players[activePlayer].shipCellsLeft[(value / 10) - 2] > 0)) {
                count++;
            }
        }

        // count stays -1 for water or for a ship with no parts left, so those cells return false.
        if (count == 0) {
            return true;
        }
        return false;
    }

    // Handles the keys on the weapon choice screen of the given player.
    final void handleWeaponKeys(int player) {
        // A pending story load skips the left, right and back keys, and below it counts as a
        // confirm press, so the choice screen goes through without input.
        if (!loadStory) {
            if (canvas.isKeyPressed(keyLeft)) {
                canvas.releaseKey(keyLeft);
                // Weapons stay in 1..3, and weaponLevel moves in step with them, so the two only
                // drift apart if one is changed elsewhere.
                if (players[player].weaponType > 1) {
                    players[player].weaponType--;
                    weaponLevel--;
                }
            }
            if (canvas.isKeyPressed(keyRight)) {
                canvas.releaseKey(keyRight);
                if (players[player].weaponType < 3) {
                    players[player].weaponType++;
                    weaponLevel++;
                }
            }
            if (canvas.isKeyPressed(keyBack)) {
                canvas.releaseKey(keyBack);
                exitLoop = true;
                if (gameModality == 1) {
                    canvas.setMusic(1, 0, 0, 0);
                } else {
                    // Both layers are redrawn, front then back, and front is left active so later
                    // drawing lands on it.
                    canvas.transitionMode = transitionShown;
                    animateTransition();
                    canvas.transitionMode = transitionOut;
                    animateTransition();
                    canvas.transitionMode = transitionShown;
                }
            }
        }
        // The non-short-circuit | tests every key; all three are released next, so one press
        // cannot fire twice.
        if (canvas.isKeyPressed(keyConfirm) | canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyFire) | loadStory) {
            canvas.releaseKey(keyConfirm);
            canvas.releaseKey(Canvas.KEY_NUM5);
            canvas.releaseKey(keyFire);
            switch (gameModality) {
                case 1:
                    // & binds tighter than |, so this reads: mode 1, or mode 2 with the player
                    // being the target.
                    if (playerCount == 1 | playerCount == 2 & player == activePlayer) {
                        canvas.setMusic(1, 0, 0, 0);
                        shipIndex = 0;
                        // Placement restarts with the first ship at column 7, row 8.
                        shipDirs[shipIndex] = dirAlongY;
                        shipX[shipIndex] = 7;
                        shipY[shipIndex] = 8;
                        clearGrid(player);
                        selectedShip = -1;
                        placementStep = 1;
                        shipLength = 5;
                        selectedShip = -1;
                        placementDone = false;
                        waitingForShot = true;
                        if (playerCount == 1) {
                            // Only mode 1 applies player 0's weapon here; -1 is passed through as
                            // given.
                            chooseOtherWeapon(players[0].weaponType, -1);
                        }
                        turnStarted = true;
                        runPlacementScreen(currentPlayer);
                        return;
                    }
                    // Mode 2 with another player fires straight at the target instead of starting
                    // a turn.
                    if (playerCount == 2) {
                        exitLoop = false;
                        waitingResult = true;
                        canvas.setMusic(1, 0, 0, 0);
                        gameLoop(activePlayer);
                        // When the second player's screens return without the end of a battle
                        // (resetFlags raises awaitingReply), the waiting flags are raised again.
                        if (!awaitingReply) {
                            exitLoop = false;
                            waitingResult = true;
                        }
                    }
                    return;
                case 2:
                    // Restores the saved story, then rebuilds the HUD and the game with state
                    // cleared before story mode is switched on.
                    if (loadStory) {
                        loadStoryState();
                        if (debug) {
                            System.out.println("Dopo LOADSTORYSTATE");
                            System.out.println("GameMode: " + playerCount);
                            System.out.println("GameModality: " + gameModality);
                            System.out.println("GameType: " + gameType);
                            System.out.println("nBattle: " + battleNumber);
                        }
                        state = 0;
                        loadGameGraphics();
                        initEra();
                        resetGame(true);
                    }
                    // A fresh start repaints both layers and the frame images, then leaves the HUD
                    // layer active for loadGameGraphics.
                    if (!loadStory) {
                        canvas.transitionMode = transitionShown;
                        animateTransition();
                        canvas.transitionMode = transitionOut;
                        animateTransition();
                        canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                        canvas.drawImage(16, 0, 0, canvas.anchorTopLeft);
                        canvas.drawImage(17, 0, canvas.screenHeight, canvas.anchorBottomLeft);
                        drawStatusBar(false);
                        canvas.transitionMode = transitionIn;
                        loadGameGraphics();
                    }
                    nameEntryDone = false;
                    runNameEntry(currentPlayer);
                    break;
                default:
                    break;
            }
        }
    }

    // CPU: scores every placement of the four strike patterns on the target grid and keeps the best one.
    final void chooseBestStrike() {
        int x1 = 0;
        int y1 = 0;
        int score1 = 0;
        int x4 = 0;
        int y4 = 0;
        int score4 = 0;
        int x3 = 0;
        int y3 = 0;
        int score3 = 0;
        int x2 = 0;
        int y2 = 0;
        int score2 = 0;
        // Each pattern has its own scan window, chosen so that no offset leaves the grid. For
        // pattern 1 the cells reach aimCol-3..aimCol+3 and aimRow-1, so the scan starts at
        // (3,1).
        aimCol = 3;
        aimRow = 1;
        int score = 0;
        int weight = scoreCell(aimCol, aimRow);
        boolean done = false;
        while (!done) {
            if (players[activePlayer].grid[aimCol][aimRow] == 0) {
                // The centre sets the score instead of adding to it, and the score is reset to 0
                // after every step, so a blocked centre just starts from 0. Each free cell adds
                // the weight of the centre cell; with all seven free and weight w the score is 7w.
                score = 0 + weight;
            }
            if (players[activePlayer].grid[aimCol - 1][aimRow - 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 2][aimRow] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 3][aimRow - 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 1][aimRow - 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 2][aimRow] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 3][aimRow - 1] == 0) {
                score += weight;
            }
            // Only a strictly higher score replaces the kept one, so the first placement found
            // wins a tie.
            if (score > score1) {
                score1 = score;
                x1 = aimCol;
                y1 = aimRow;
            }
            // Moves along the row up to boardSize-4, then wraps to the next row back at x=3; the
            // loop stops once the cursor reaches the last window position.
            if (aimCol < boardSize - 4) {
                aimCol++;
            } else if (aimRow < boardSize - 1) {
                aimRow++;
                aimCol = 3;
            }
            if (aimCol == boardSize - 4 & aimRow == boardSize - 1) {
                done = true;
            }
            weight = scoreCell(aimCol, aimRow);
            score = 0;
        }
        // Pattern 2 is vertical: it reads aimCol+1 and aimRow-3..aimRow+3, so x runs
        // 0..boardSize-2 and y starts at 3.
        aimCol = 0;
        aimRow = 3;
        score = 0;
        weight = scoreCell(aimCol, aimRow);
        done = false;
        while (!done) {
            if (players[activePlayer].grid[aimCol][aimRow] == 0) {
                score = 0 + weight;
            }
            if (players[activePlayer].grid[aimCol + 1][aimRow - 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol][aimRow - 2] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 1][aimRow - 3] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 1][aimRow + 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol][aimRow + 2] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 1][aimRow + 3] == 0) {
                score += weight;
            }
            if (score > score2) {
                score2 = score;
                x2 = aimCol;
                y2 = aimRow;
            }
            if (aimCol < boardSize - 2) {
                aimCol++;
            } else if (aimRow < boardSize - 4) {
                aimRow++;
                aimCol = 0;
            }
            if (aimCol == boardSize - 2 & aimRow == boardSize - 4) {
                done = true;
            }
            weight = scoreCell(aimCol, aimRow);
            score = 0;
        }
        // Pattern 3 mirrors pattern 1 downwards: it reads aimRow+1, so y runs from 0 up to
        // boardSize-2.
        aimCol = 3;
        aimRow = 0;
        score = 0;
        weight = scoreCell(aimCol, aimRow);
        done = false;
        while (!done) {
            if (players[activePlayer].grid[aimCol][aimRow] == 0) {
                score = 0 + weight;
            }
            if (players[activePlayer].grid[aimCol - 1][aimRow + 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 2][aimRow] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 3][aimRow + 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 1][aimRow + 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 2][aimRow] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol + 3][aimRow + 1] == 0) {
                score += weight;
            }
            if (score > score3) {
                score3 = score;
                x3 = aimCol;
                y3 = aimRow;
            }
            if (aimCol < boardSize - 4) {
                aimCol++;
            } else if (aimRow < boardSize - 2) {
                aimRow++;
                aimCol = 3;
            }
            if (aimCol == boardSize - 4 & aimRow == boardSize - 2) {
                done = true;
            }
            weight = scoreCell(aimCol, aimRow);
            score = 0;
        }
        // Pattern 4 mirrors pattern 2 leftwards: it reads aimCol-1, so x starts at 1.
        aimCol = 1;
        aimRow = 3;
        score = 0;
        weight = scoreCell(aimCol, aimRow);
        done = false;
        while (!done) {
            if (players[activePlayer].grid[aimCol][aimRow] == 0) {
                score = 0 + weight;
            }
            if (players[activePlayer].grid[aimCol - 1][aimRow - 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol][aimRow - 2] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 1][aimRow - 3] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 1][aimRow + 1] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol][aimRow + 2] == 0) {
                score += weight;
            }
            if (players[activePlayer].grid[aimCol - 1][aimRow + 3] == 0) {
                score += weight;
            }
            if (score > score4) {
                score4 = score;
                x4 = aimCol;
                y4 = aimRow;
            }
            if (aimCol < boardSize - 1) {
                aimCol++;
            } else if (aimRow < boardSize - 4) {
                aimRow++;
                aimCol = 1;
            }
            if (aimCol == boardSize - 1 & aimRow == boardSize - 4) {
                done = true;
            }
            weight = scoreCell(aimCol, aimRow);
            score = 0;
        }
        // The chain passes the best score so far into each call, and random ties are off, so the
        // earlier pattern keeps a tie. The final cursor and direction belong to the winner. If
        // every score is 0, nothing is set and the cursor keeps pattern 4's last scan position.
        compareStrike(score4, compareStrike(score3, compareStrike(score2, compareStrike(score1, 0, x1, y1, dirUp, false), x2, y2, dirRight, false), x3, y3, dirDown, false), x4, y4, dirLeft, false);
    }

    // Checks that the strike of the current weapon fits on the board at the cursor.
    final boolean isStrikeValid() {
        // The cursor is clamped first, so the range checks below see an on-board position.
        aimAtCursor();
        boolean valid = false;
        switch (players[currentPlayer].weaponType) {
            case 1:
                // Weapon 1 needs two cells of margin on every side; on a 15-cell board that is
                // 2..12 on both axes.
                if (aimRow >= 2 & aimRow < boardSize - 2 & aimCol < boardSize - 2 & aimCol >= 2) {
                    valid = true;
                    break;
                }
                // state 8 is raised whenever the placement does not fit.
                state = 8;
                break;
            case 2:
                // For weapon 2 only the up pattern is range-checked; other directions return false
                // without setting a message.
                if (direction == dirUp) {
                    if (aimCol >= 3 & aimCol <= boardSize - 1 - 3 & aimRow >= 1) {
                        valid = true;
                        break;
                    }
                    state = 8;
                }
                break;
            case 3:
                // Weapon 3 is accepted anywhere.
                valid = true;
                break;
            default:
                break;
        }
        return valid;
    }

    // Keeps the strike with the higher score; on a tie it may switch at random when randomTie is set.
    final int compareStrike(int score, int best, int aimCol, int aimRow, int direction, boolean randomTie) {
        // The parameters shadow the fields, so this. is needed to write the winner back. The
        // return value feeds the next comparison in a chain.
        if (score > best) {
            best = score;
            this.aimCol = aimCol;
            this.aimRow = aimRow;
            this.direction = direction;
        } else if (score == best & randomTie && canvas.random(10) >= 5) {
            best = score;
            this.aimCol = aimCol;
            this.aimRow = aimRow;
            this.direction = direction;
        }
        return best;
    }

    /**
     * Lists, in column-major order (x outer, y inner), every hit cell that isIsolatedShipCell
     * accepts, and sets up the search from each. The arrays must hold up to boardSize*boardSize
     * entries, 225 on a 15-cell board.
     */
    final void collectHitCells() {
        scanX = 0;
        scanY = 0;
        cellCount = 0;
        while (scanX < boardSize) {
            while (scanY < boardSize) {
                if (isIsolatedShipCell(scanX, scanY)) {
                    markX[cellCount] = scanX;
                    markY[cellCount] = scanY;
                    updateCellState(scanX, scanY);
                    cellCount++;
                }
                scanY++;
            }
            scanY = 0;
            scanX++;
        }
        // The index and the done flag are reset so a later pass walks the new list from its start.
        aiMoveIndex = 0;
        cellScanDone = false;
    }

    // Draws small triangular arrows at x from the left and/or right screen edge.
    final void drawArrows(int x, int y, boolean left, boolean right, int red, int green, int blue) {
        // Drawing is skipped while the canvas is not shown.
        if (!canvas.isShown) {
            return;
        }
        canvas.graphics.setColor(red, green, blue);
        if (left) {
            canvas.graphics.drawLine(x, y, x, y + 7);
            canvas.graphics.drawLine(x - 1, y + 1, x - 1, y + 6);
            canvas.graphics.drawLine(x - 2, y + 2, x - 2, y + 5);
            canvas.graphics.drawLine(x - 3, y + 3, x - 3, y + 4);
        }
        if (right) {
            // The right arrow mirrors the left one about the screen edge: x pixels in from the
            // right, pointing the other way.
            canvas.graphics.drawLine(canvas.screenWidth - x, y, canvas.screenWidth - x, y + 7);
            canvas.graphics.drawLine(canvas.screenWidth - (x - 1), y + 1, canvas.screenWidth - (x - 1), y + 6);
            canvas.graphics.drawLine(canvas.screenWidth - (x - 2), y + 2, canvas.screenWidth - (x - 2), y + 5);
            canvas.graphics.drawLine(canvas.screenWidth - (x - 3), y + 3, canvas.screenWidth - (x - 3), y + 4);
        }
    }

    // Asks whether to continue the saved story, until a key answers.
    final void showLoadStoryPrompt() {
        // This loop blocks until back or confirm is pressed, redrawing every 110 ms.
        boolean answered = false;
        // Starts false, so leaving with back means no load.
        loadStory = false;
        while (!answered) {
            canvas.setFont(0, 1, 16);
            drawGlowText(canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
            canvas.graphics.setColor(255, 174, 0);
            canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.setFont(0, 1, 8);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect(0, canvas.screenHeight - 16, canvas.screenWidth, 16);
            // pulsing grey band behind the question
            int level = canvas.abs(canvas.sine((int) (System.currentTimeMillis() / 10L % 360L)));
            canvas.graphics.setColor(level, level, level);
            canvas.graphics.fillRect(0, canvas.centerY - 10, canvas.screenWidth, 18);
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawText(0, 4, canvas.screenHeight - 1, canvas.texts[42], 2);
            canvas.drawText(0, canvas.screenWidth - 4, canvas.screenHeight - 1, canvas.texts[41], -2);
            canvas.drawText(0, canvas.centerX, canvas.centerY - 6,
                    canvas.texts[49] + " " + canvas.texts[45] + " ?", 0);
            if (canvas.isKeyPressed(keyBack)) {
                canvas.releaseKey(keyBack);
                answered = true;
                loadStory = false;
            }
            if (canvas.isKeyPressed(keyConfirm) | canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyFire)) {
                canvas.releaseKey(keyConfirm);
                canvas.releaseKey(Canvas.KEY_NUM5);
                canvas.releaseKey(keyFire);
                answered = true;
                System.out.println("METTO LOADSTORY A TRUE");
                loadStory = true;
                // A confirmed load clears story mode and restarts from battle 0 at level 1; the
                // saved state is read later, when the weapon screen sees loadStory.
                resetGame(false);
                battleNumber = 0;
                era = 1;
            }
            refreshScreen();
            canvas.sleep(110);
        }
    }

    // Draws the plane and its shadow flying over the board and ends the strike when they leave it.
    final void drawAirStrike() {
        if (!canvas.isShown) {
            return;
        }
        // A zero time means the first frame of a strike, so the propeller clock starts here.
        if (lastTickTime == 0L) {
            lastTickTime = System.currentTimeMillis();
            propellerFrame = 0;
        }
        // Each cell is followed by a 1-pixel line, hence the extra (col-1). With cellWidth 10 and
        // column 5, the target is boardX+34.
        strikeTargetX = boardX + cellWidth * (cellRow - 2) + (cellRow - 1);
        strikeTargetY = boardY + cellHeight * (cellCol - 1) + (cellCol - 1);
        canvas.saveClip();
        // Clipped to the board area so the plane disappears past its edges.
        canvas.graphics.setClip(canvas.imageWidth(6), canvas.imageHeight(2), boardWidth, boardHeight);
        int frameOffset = 0;
        if (direction == dirUp | direction == dirDown) {
            // The plane moves a third of a cell per frame and the shadow a quarter, so the shadow
            // trails behind. With cellHeight 12 that is 4 px against 3 px.
            drawY -= cellHeight / 3;
            shadowY -= cellHeight / 4;
            canvas.drawFrame(44, 6, shadowX, shadowY, 0, 0);
            if (drawY <= strikeTargetY) {
                animationDone = true;
                players[currentPlayer].strikeArrived = true;
            }
            // The strike ends only when the shadow, not the plane, has left the top of the board;
            // every strike state of the current player is reset together.
            if (shadowY + canvas.imageHeight(44) / 3 < canvas.imageHeight(2)) {
                confirmed = true;
                state = 9;
                resetAim();
                animDone = true;
                players[currentPlayer].strikeTime = 0;
                players[currentPlayer].strikeFrame = 0;
                animationDone = false;
                players[currentPlayer].strikeArrived = false;
                animTimer = 0;
            }
        } else {
            // Horizontal passes use frame indices 4 higher in image 44.
            frameOffset = 4;
            drawX -= cellWidth / 3;
            shadowX -= cellWidth / 4;
            canvas.drawFrame(44, 10, shadowX, shadowY, 0, 0);
            // The plane counts as arrived three cells to the right of the target column.
            if (drawX <= strikeTargetX + cellWidth * 3) {
                animationDone = true;
                players[currentPlayer].strikeArrived = true;
            }
            if (shadowX + canvas.imageWidth(44) / 3 < canvas.imageWidth(6)) {
                confirmed = true;
                state = 9;
                resetAim();
                animDone = true;
                players[currentPlayer].strikeTime = 0;
                players[currentPlayer].strikeFrame = 0;
                animationDone = false;
                players[currentPlayer].strikeArrived = false;
                animTimer = 0;
            }
        }
        canvas.drawFrame(44, 5 + frameOffset, drawX, drawY, 0, 0);
        // propellers switch frame every 100 ms
        if (System.currentTimeMillis() >= lastTickTime + 100L) {
            lastTickTime = System.currentTimeMillis();
            if (propellerFrame == 0) {
                propellerFrame = 1;
            } else {
                propellerFrame = 0;
            }
        }
        // The four propellers are placed relative to the plane; the (1 - propellerFrame) nudge
        // shifts them one pixel between the two frames.
        switch (frameOffset) {
            case 0:
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX - 39 + (1 - propellerFrame), drawY - 20, 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX - 21 + (1 - propellerFrame), drawY - 23, 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX + 38 + (1 - propellerFrame), drawY - 20, 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX + 20 + (1 - propellerFrame), drawY - 23, 0, 0);
                break;
            case 4:
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX - 20, drawY + 38 + (1 - propellerFrame), 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX - 23, drawY + 20 + (1 - propellerFrame), 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX - 20, drawY - 39 + (1 - propellerFrame), 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, drawX - 23, drawY - 21 + (1 - propellerFrame), 0, 0);
                break;
            default:
                break;
        }
        canvas.restoreClip();
    }

    // Marks the cells the strike pattern would cover around the cursor; every second cell is shifted sideways.
    final void drawStrikePreview() {
        // Pixel position is boardX + cellWidth*x + x - 1, counting one grid line per cell. With
        // cellWidth 10 and x=3 that is boardX+32.
        int x = this.aimCol;
        int y = this.aimRow;
        int cell;
        // Only cells that are empty (0) or hold a value 2..5 get a marker.
        if ((cell = players[activePlayer].grid[x][y]) == 0 | cell >= 2 & cell <= 5) {
            canvas.drawImage(36 + markerFrame, boardX + this.cellWidth * x + x - 1, boardY + this.cellHeight * y + y - 1, canvas.anchorTopLeft);
        }
        // Left and right patterns run three cells up and three down from the cursor. The first,
        // third and fifth cells from the centre are shifted one column toward the pattern's side,
        // and the grid is read at the shifted cell.
        if (direction == dirLeft | direction == dirRight) {
            int x1 = this.aimCol;
            int y1 = this.aimRow;
            boolean shifted = true;
            for (int step = 0; step < 3; step++) {
                y1++;
                int cell1 = players[activePlayer].grid[x1][y1];
                int offsetX;
                if (shifted) {
                    offsetX = this.cellWidth;
                    if (direction == dirRight) {
                        cell1 = players[activePlayer].grid[x1 + 1][y1];
                    }
                    if (direction == dirLeft) {
                        offsetX = -offsetX;
                        cell1 = players[activePlayer].grid[x1 - 1][y1];
                    }
                    shifted = false;
                } else {
                    shifted = true;
                    offsetX = 0;
                }
                if (cell1 == 0 | cell1 >= 2 & cell1 <= 5) {
                    canvas.drawImage(36 + markerFrame, boardX + this.cellWidth * x1 + x1 - 1 + offsetX, boardY + this.cellHeight * y1 + y1 - 1, canvas.anchorTopLeft);
                }
            }
            boolean shifted2 = true;
            int x2 = this.aimCol;
            int y2 = this.aimRow;
            for (int step = 0; step < 3; step++) {
                y2--;
                int cell2 = players[activePlayer].grid[x2][y2];
                int offsetX;
                if (shifted2) {
                    offsetX = this.cellWidth;
                    if (direction == dirRight) {
                        cell2 = players[activePlayer].grid[x2 + 1][y2];
                    }
                    if (direction == dirLeft) {
                        offsetX = -offsetX;
                        cell2 = players[activePlayer].grid[x2 - 1][y2];
                    }
                    shifted2 = false;
                } else {
                    shifted2 = true;
                    offsetX = 0;
                }
                if (cell2 == 0 | cell2 >= 2 & cell2 <= 5) {
                    canvas.drawImage(36 + markerFrame, boardX + this.cellWidth * x2 + x2 - 1 + offsetX, boardY + this.cellHeight * y2 + y2 - 1, canvas.anchorTopLeft);
                }
            }
            return;
        }
        // Up and down patterns run three cells left and right, with the same alternating one-row
        // shift.
        boolean shifted = true;
        int x1 = this.aimCol;
        int y1 = this.aimRow;
        for (int step = 0; step < 3; step++) {
            x1--;
            int cell1 = players[activePlayer].grid[x1][y1];
            int offsetY;
            if (shifted) {
                offsetY = this.cellHeight;
                if (direction == dirDown) {
                    cell1 = players[activePlayer].grid[x1][y1 + 1];
                }
                if (direction == dirUp) {
                    offsetY = -offsetY;
                    cell1 = players[activePlayer].grid[x1][y1 - 1];
                }
                shifted = false;
            } else {
                shifted = true;
                offsetY = 0;
            }
            if (cell1 == 0 | cell1 >= 2 & cell1 <= 5) {
                canvas.drawImage(36 + markerFrame, boardX + this.cellWidth * x1 + x1 - 1, boardY + this.cellHeight * y1 + y1 - 1 + offsetY, canvas.anchorTopLeft);
            }
        }
        boolean shifted2 = true;
        int x2 = this.aimCol;
        int y2 = this.aimRow;
        for (int step = 0; step < 3; step++) {
            x2++;
            int cell2 = players[activePlayer].grid[x2][y2];
            int offsetY;
            if (shifted2) {
                offsetY = this.cellHeight;
                if (direction == dirDown) {
                    cell2 = players[activePlayer].grid[x2][y2 + 1];
                }
                if (direction == dirUp) {
                    offsetY = -offsetY;
                    cell2 = players[activePlayer].grid[x2][y2 - 1];
                }
                shifted2 = false;
            } else {
                shifted2 = true;
                offsetY = 0;
            }
            if (cell2 == 0 | cell2 >= 2 & cell2 <= 5) {
                canvas.drawImage(36 + markerFrame, boardX + this.cellWidth * x2 + x2 - 1, boardY + this.cellHeight * y2 + y2 - 1 + offsetY, canvas.anchorTopLeft);
            }
        }
    }

    // Draws the target grid according to the value stored in each cell.
    final void drawTargetBoard() {
        if (!canvas.isShown) {
            return;
        }
        canvas.saveClip();
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                int cell;
                // The branch order sets priority. Cells of 200 and above show as incoming until
                // the plane is over the target.
                if ((cell = players[activePlayer].grid[x][y]) >= 200 & !animationDone) {
                    drawCellMarker(x, y);
                } else if (cell >= 99 & cell <= 199 & players[currentPlayer].strikeTime < players[currentPlayer].strikeDuration * strikeFactor) {
                    drawCellOutline(x, y);
                } else if (cell == 99 & players[currentPlayer].strikeArrived | cell == 200 & animationDone) {
                    animateCell(x, y);
                } else if (cell >= 101 & cell <= 104 | cell > 200 & animationDone) {
                    // Weapon 3 in special mode draws a hit only at recorded special cells flagged
                    // as hit. continue skips the plain drawExplosion below.
                    if (players[currentPlayer].weaponType == 3 & players[currentPlayer].specialActive) {
                        specialIndex = 0;
                        while (specialIndex < targetCount) {
                            if (flagCols[specialIndex] == x & flagRows[specialIndex] == y & cellFlags[specialIndex]) {
                                drawExplosion(x, y);
                            }
                            specialIndex++;
                        }
                        continue;
                    }
                    drawExplosion(x, y);
                } else if (cell == 1) {
                    drawMiss(x, y);
                } else if (cell >= 20 & cell <= 50 && players[activePlayer].shipCellsLeft[cell / 10 - 2] > 0) {
                    drawAnimatedCell(x, y);
                }
            }
        }
        // Sunk markers (-50..-20) are drawn in a second pass so they lie over everything from the
        // first.
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                int cell;
                if ((cell = players[activePlayer].grid[x][y]) >= -50 & cell <= -20) {
                    drawShip(x, y, cell);
                }
            }
        }
        canvas.restoreClip();
    }

    final void drawTabBar() {
        if (!canvas.isShown) {
            return;
        }
        if (era == 1) {
            canvas.graphics.setColor(255, 192, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.graphics.fillRect(4, 20 + canvas.imageHeight(81) + 4, canvas.imageWidth(menuSpriteBase + 3) + 2, canvas.imageHeight(menuSpriteBase + 3) + 2);
        canvas.graphics.fillRect(4, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(menuSpriteBase + 3) + 3, canvas.imageWidth(menuSpriteBase + 3) + 2, 11);
        canvas.drawImage(menuSpriteBase + 3, 5, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
        if (era == 2) {
            canvas.graphics.setColor(255, 192, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.graphics.fillRect(4 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4, canvas.imageWidth(menuSpriteBase + 3) + 2, canvas.imageHeight(menuSpriteBase + 3) + 2);
        canvas.graphics.fillRect(4 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(menuSpriteBase + 3) + 3, canvas.imageWidth(menuSpriteBase + 3) + 2, 11);
        canvas.drawImage(menuSpriteBase + 4, 5 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
        if (era == 3) {
            canvas.graphics.setColor(255, 192, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.graphics.fillRect(4 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4, canvas.imageWidth(menuSpriteBase + 3) + 2, canvas.imageHeight(menuSpriteBase + 3) + 2);
        canvas.graphics.fillRect(4 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(menuSpriteBase + 3) + 3, canvas.imageWidth(menuSpriteBase + 3) + 2, 11);
        canvas.drawImage(menuSpriteBase + 5, 5 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
        // grey out the tabs that are not selected
        switch (era) {
            case 1:
                canvas.drawImage(menuSpriteBase + 1, 5 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
                canvas.drawImage(menuSpriteBase + 1, 5 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
                break;
            case 2:
                canvas.drawImage(menuSpriteBase + 1, 5, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
                canvas.drawImage(menuSpriteBase + 1, 5 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
                break;
            case 3:
                canvas.drawImage(menuSpriteBase + 1, 5, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
                canvas.drawImage(menuSpriteBase + 1, 5 + canvas.imageWidth(menuSpriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.anchorTopLeft);
                break;
        }
        canvas.drawImage(menuSpriteBase + 2, 4, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(menuSpriteBase + 3) + 3, canvas.anchorTopLeft);
    }

    final void drawCursor() {
        canvas.graphics.setColor(255, 255 - canvas.abs(canvas.sine((int) ((System.currentTimeMillis() >> 3) % 360))), 155);
        canvas.graphics.drawRect(boardX + cellWidth * cursorX + cursorX, boardY + cellHeight * cursorY + cursorY, cellWidth - 1, cellHeight - 1);
        canvas.graphics.drawRect(boardX + cellWidth * cursorX + cursorX + 1, boardY + cellHeight * cursorY + cursorY + 1, cellWidth - 3, cellHeight - 3);
    }

    final void drawDifficultyOption(int x, int y) {
        canvas.setFont(0, 1, 8);
        if (optionsIndex == 1) {
            canvas.graphics.setColor(255, 255, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.drawText(1, x, y, canvas.texts[23] + ":", 1);
        canvas.graphics.drawLine(x + 5, y + lineHeight * 2 + 6, canvas.screenWidth - x - 5, y + lineHeight * 2 + 6);
        canvas.graphics.setColor(0, 0, 0);
        canvas.graphics.drawLine(x + 6, y + lineHeight * 2 + 5, canvas.screenWidth - x - 4, y + lineHeight * 2 + 5);
        canvas.setFont(0, 0, 8);
        canvas.graphics.setColor(255, 255, 255);
        canvas.drawText(1, canvas.screenWidth - x, y + lineHeight, canvas.texts[26 + difficulty], -1);
    }

    final void drawExplosion(int col, int row) {
        // Index is boardSize*row + col, a row-major slot of width boardSize; e.g.
        // col=3, row=2 gives 15*3-(15-3)=33 = 15*2+3. eventCodes and eventTimes must have at
        // least boardSize*boardSize entries for the largest coordinates.
        cellIndex = boardSize * (row + 1) - (boardSize - col);
        // Only one cell animates at a time: animatingCell is -1 when free and is claimed here; while
        // animationDone is true every cell passes, so several cells can animate together.
        if ((animatingCell == cellIndex) | (animatingCell == -1) | (animationDone) == true) {
            animatingCell = cellIndex;
            int pxX = boardX + (cellWidth * col + col - 6);
            int pxY = boardY + (cellHeight * row + row - 13 - 2);
            switch (era) {
                case 1: {
                    int lowerY = boardY + (cellHeight * (row + 1) + row - 13 - 2);
                    canvas.graphics.setClip(pxX + 3, lowerY, 17, 17);
                    // Image 20 is a horizontal strip of 17-pixel frames; the clip shows one frame
                    // and the image is shifted left by 17 per frame number held in eventCodes.
                    canvas.drawImage(20, pxX + 3 - 17 * eventCodes[cellIndex], lowerY, canvas.anchorTopLeft);
                    // The clip must be reset to the full screen, or every later draw in this frame
                    // would be cut to the frame box.
                    canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    break;
                }
                case 2:
                    canvas.graphics.setClip(pxX, pxY, 23, 26);
                    // Same strip technique with 23x26 frames, drawn one cell row higher than mode
                    // 1.
                    canvas.drawImage(20, pxX - 23 * eventCodes[cellIndex], pxY, canvas.anchorTopLeft);
                    canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    break;
                case 3:
                    canvas.graphics.setClip(pxX, pxY + cellHeight / 2, 23, 26);
                    canvas.drawImage(20, pxX - 23 * eventCodes[cellIndex], pxY + cellHeight / 2, canvas.anchorTopLeft);
                    canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    break;
            }
            // The extra effect is added over the last three frames of the animation (maxFrames-2
            // up to maxFrames).
            if (eventCodes[cellIndex] >= maxFrames - 2) {
                drawAnimatedCell(col, row);
            }
            // Frames advance by wall-clock time, paced by the current player's frameDelay, not by
            // the number of calls.
            if (System.currentTimeMillis() > eventTimes[cellIndex] + players[currentPlayer].frameDelay) {
                eventTimes[cellIndex] = System.currentTimeMillis();
                if (eventCodes[cellIndex] < maxFrames) {
                    eventCodes[cellIndex]++;
                } else {
                    // animation finished: store the hit in the target's grid
                    eventCodes[cellIndex] = 0;
                    animatingCell = -1;
                    if (animationDone) {
                        // Grid codes are rewritten into tens so that code/10 - 2 names the ship
                        // slot; the offset taken off (200 or 99) depends on whether the cell was
                        // hit by the bombing run.
                        players[activePlayer].grid[col][row] = (players[activePlayer].grid[col][row] - 200) * 10;
                    } else {
                        players[activePlayer].grid[col][row] = (players[activePlayer].grid[col][row] - 99) * 10;
                    }
                    // shipSlot is the ship slot index; e.g. a stored 30 gives 30/10-2 = 1. A grid
                    // value that yields a negative or too large slot would index outside
                    // shipCellsLeft.
                    int shipSlot = players[activePlayer].grid[col][row] / 10 - 2;
                    players[activePlayer].shipCellsLeft[shipSlot]--;
                    // state is raised to 1 to mark a hit, but a higher value already set (a
                    // sinking) is kept.
                    if (state < 1) {
                        state = 1;
                    }
                    // Last cell of this ship: the ship counts as sunk, and the largest-ship marker
                    // only shrinks when the sunk ship is that largest one.
                    if (players[activePlayer].shipCellsLeft[shipSlot] == 0) {
                        players[activePlayer].ships--;
                        if (shipSlot + 2 == players[activePlayer].longestShip) {
                            players[activePlayer].longestShip--;
                        }
                        negateFirstCell(players[activePlayer].grid[col][row]);
                        // state carries the sunk ship's length code (slot + 2), so values 2 and up
                        // mean a ship has sunk.
                        state = shipSlot + 2;
                        // The game ends when no ships are left; cellsPerShip only scales the
                        // count, so it only makes a difference if it is 0.
                        if ((players[activePlayer].ships * cellsPerShip) == 0) {
                            gameEnded = true;
                        }
                    }
                    // The turn passes only after the hit is stored, so the next player sees the
                    // updated grid.
                    advanceTurn();
                }
            }
        }
    }

    /**
     * Blocking loop that shows message messageNumber (1-based into canvas.messages) next to a blinking
     * portrait until it times out or is confirmed. It then resets the turn flags.
     */
    final void showMessageLoop(int messageNumber) {
        if (!canvas.isShown) {
            return;
        }
        int blinkTick = 0;
        int portraitFrame = 0;
        int blinkAfter = canvas.random(2);
        // Text is wrapped to the width of the bubble image minus one pixel.
        String lines[] = wrapText(canvas.messages[messageNumber - 1], canvas.imageWidth(3) - 1);
        int lineOffset = 0;
        long startTime = System.currentTimeMillis();
        long stepTime = System.currentTimeMillis();
        boolean messageOpen = true;
        while (messageOpen == true) {
            // Total time is messageDuration times the number of text steps; after that the loop ends
            // even without a key press.
            if (System.currentTimeMillis() >= startTime + messageDuration * lineGroups) {
                messageOpen = false;
            }
            // Message 7 shows the targeted player's portrait; all other messages show the current
            // player.
            if (messageNumber != 7) {
                canvas.drawFrame(61, 29 + (players[currentPlayer].weaponType * 2 - 1) + portraitFrame, avatarX, avatarY, 1, 1);
            } else {
                canvas.drawFrame(61, 29 + (players[activePlayer].weaponType * 2 - 1) + portraitFrame, avatarX, avatarY, 1, 1);
            }
            // Key 53 and the fire key both confirm; they are released at once so one press is not
            // read again on the next pass.
            if (canvas.isKeyPressed(Canvas.KEY_NUM5) | canvas.isKeyPressed(keyFire)) {
                canvas.releaseKey(keyFire);
                canvas.releaseKey(Canvas.KEY_NUM5);
                // A press only closes the message once all text steps are shown or the message has
                // only one step; an earlier press skips ahead instead.
                if (lineOffset >= lineGroups | lineGroups == 1) {
                    messageOpen = false;
                } else {
                    // Moving stepTime back in time makes the following check true, so the press
                    // reveals the next step at once.
                    stepTime = System.currentTimeMillis() - messageDuration - 1000;
                    if (System.currentTimeMillis() >= stepTime + messageDuration) {
                        stepTime = System.currentTimeMillis();
                        // Each step moves the revealed-line counter on by two.
                        lineOffset++;
                        lineOffset += 1;
                    }
                }
            } else if (System.currentTimeMillis() >= stepTime + messageDuration) {
                stepTime = System.currentTimeMillis();
                lineOffset++;
                lineOffset += 1;
            }
            // The bubble is not drawn on the pass that ends the loop.
            if (messageOpen == true) {
                canvas.graphics.setColor(50, 50, 50);
                canvas.graphics.fillRect(avatarX + canvas.frameWidths[30] + canvas.imageWidth(15) + 2, avatarY - 3, canvas.imageWidth(3) + 1, canvas.frameHeights[30] + 6);
                canvas.graphics.setColor(250, 250, 250);
                canvas.graphics.fillRect(avatarX + canvas.frameWidths[30] + canvas.imageWidth(15) + 3, avatarY - 2, canvas.imageWidth(3) - 1, canvas.frameHeights[30] + 4);
                canvas.drawImage(15, avatarX + canvas.frameWidths[30] + 3, avatarY + canvas.frameHeights[30] / 2, canvas.anchorMiddleLeft);
                drawBalloonText(avatarX + canvas.frameWidths[30] + canvas.imageWidth(15) + 7, avatarY - 2, lines, lineOffset);
            }

            drawSlideFrame(0, false);
            drawTargetBoard();
            drawStatusBar(true);
            blinkTick += 1;
            // The portrait swaps between its two frames after a random 1-2 passes, giving an
            // uneven blink.
            if (blinkTick >= blinkAfter) {
                blinkTick = 0;
                portraitFrame = 1 - portraitFrame;
                blinkAfter = 1 + canvas.random(2);
            }

            refreshScreen();
            // About 110 ms per pass; this pause sets both the blink speed and the key-poll rate.
            canvas.sleep(110);
        }
        // A pending fire request becomes an aim only when the turn is not passed; a passed turn
        // clears both flags instead.
        if (players[currentPlayer].passTurn == false) {
            if (fireRequested == true) {
                fireRequested = false;
                aimed = true;
            }
            if (players[currentPlayer].human == false) {
                confirmed = false;
            }

        } else {
            players[currentPlayer].passTurn = false;
            fireRequested = false;
            aimed = false;
        }
        state = 0;
        savedState = 0;
        defaultTurn = 0;
    }

    /**
     * counterOnly true draws only the shots counter; false also draws the name, the special marker and
     * the portrait.
     */
    final void drawStatusBar(boolean counterOnly) {
        if (!canvas.isShown) {
            return;
        }
        if (counterOnly == false) {
            canvas.setFont(0, 1, 8);
            canvas.graphics.setColor(255, 255, 64);
            // Once aimed, the header shows the targeted player instead of the current one.
            if (aimed == false) {
                canvas.drawText(1, 1 + canvas.imageWidth(2), 2, players[currentPlayer].name, canvas.anchorTopLeft);
            } else {
                canvas.drawText(1, 1 + canvas.imageWidth(2), 2, players[activePlayer].name, canvas.anchorTopLeft);
            }
            canvas.setFont(0, 1, 8);
            if (aimed == false) {
                if (players[currentPlayer].bonusAvailable) {
                    canvas.graphics.setColor(250, 50, 50);
                    canvas.graphics.fillArc(canvas.imageWidth(2) + 1 + canvas.textWidth(canvas.texts[8] + " "), canvas.imageHeight(2) / 2 + 2, 6, 6, 0, 360);
                    canvas.graphics.setColor(255, 255, 255);
                    canvas.drawText(1, canvas.imageWidth(2) + 1 + canvas.textWidth(canvas.texts[8] + " ") + 15, canvas.imageHeight(2) / 2, Integer.toString(players[currentPlayer].specialCount), 1);
                } else {
                    canvas.setFont(0, 0, 8);
                }
            } else {
                if (players[activePlayer].bonusAvailable) {
                    canvas.graphics.setColor(250, 50, 50);
                    canvas.graphics.fillArc(canvas.imageWidth(2) + 1 + canvas.textWidth(canvas.texts[8] + " "), canvas.imageHeight(2) / 2 + 2, 6, 6, 0, 360);
                    canvas.graphics.setColor(255, 255, 255);
                    canvas.drawText(1, canvas.imageWidth(2) + 1 + canvas.textWidth(canvas.texts[8] + " ") + 15, canvas.imageHeight(2) / 2, Integer.toString(players[activePlayer].specialCount), 1);
                } else {
                    canvas.setFont(0, 0, 8);
                }

            }
            // The portrait follows the same rule, but a passed turn always shows the current
            // player.
            if ((aimed == false & fireRequested == false & (canvas.textViewerOpen == false)) | players[currentPlayer].passTurn) {
                canvas.drawImage(49 + players[currentPlayer].weaponType, avatarX, avatarY, canvas.anchorTopLeft);
            } else {
                canvas.drawImage(49 + players[activePlayer].weaponType, avatarX, avatarY, canvas.anchorTopLeft);
            }
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawText(1, canvas.imageWidth(2), canvas.imageHeight(2) / 2, canvas.texts[8], 1);

            canvas.setFont(0, 1, 8);

            canvas.graphics.setColor(250, 250, 250);

            canvas.graphics.drawArc(canvas.imageWidth(2) + 1 + canvas.textWidth(canvas.texts[8] + " "), canvas.imageHeight(2) / 2 + 2, 6, 6, 0, 360);
        }
        canvas.graphics.setColor(250, 250, 250);
        canvas.setFont(0, 1, 8);
        if (aimed == false) {
            // The counter is remaining ships times cellsPerShip minus the shots already used.
            canvas.drawText(1, canvas.screenWidth - canvas.imageWidth(4) / 2, canvas.imageHeight(3) / 2 + 6, Integer.toString(players[currentPlayer].ships * cellsPerShip - players[currentPlayer].shotCount), 0);
        } else {
            canvas.drawText(1, canvas.screenWidth - canvas.imageWidth(4) / 2, canvas.imageHeight(3) / 2 + 6, Integer.toString(players[activePlayer].ships * cellsPerShip - players[activePlayer].shotCount), 0);
        }
        canvas.drawText(1, canvas.screenWidth - canvas.imageWidth(4) / 2, canvas.imageHeight(3) / 2 - canvas.fontHeight() + 2, canvas.texts[10], 0);

        // canvasReady records whether the canvas was visible during this draw.
        if (canvas.isShown == false) {
            canvasReady = false;
            return;
        }
        canvasReady = true;
    }

    /**
     * Loops until a handler elsewhere sets modeMenuDone. The select key calls animateTransition and
     * the back key calls handleModeMenuKeys.
     */
    final void runModeMenu() {
        if (!canvas.isShown) {
            return;
        }
        gameModality = 1;
        while (modeMenuDone == false) {
            canvas.prepareFrame(1, true);
            canvas.setFont(0, 1, 16);
            drawGlowText(canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
            canvas.graphics.setColor(255, 174, 0);
            canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            // The caption text is picked by gameModality, starting at 1, as an offset from
            // texts[43].
            canvas.drawText(1, canvas.centerX, canvas.centerY - canvas.fontHeight() / 2, canvas.texts[43 + gameModality] + " " + canvas.texts[31], 0);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            canvas.drawText(1, 4, canvas.screenHeight - 1, canvas.texts[16], 2);
            canvas.drawText(1, canvas.screenWidth - 4, canvas.screenHeight - 1, canvas.texts[18], -2);
            drawArrows(10, canvas.centerY - 5, true, true, 255, 255, 255);
            if (canvas.transitionMode == transitionIn) {
                animateTransition();
            }
            if (canvas.transitionMode == transitionShown) {
                handleModeMenuKeys();
            }
            refreshScreen();
            canvas.sleep(110);
        }
        // Restores a full-screen clip on exit, because some drawing steps change the clip.
        canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    final void runPlayersMenu() {
        if (!canvas.isShown) {
            return;
        }
        playerCount = 1;
        // Runs until playersMenuDone is set; animateTransition is called on every pass, not only on a key
        // press.
        while (playersMenuDone == false) {
            canvas.prepareFrame(1, true);
            canvas.graphics.setColor(30, 30, 30);
            canvas.graphics.fillRect(0, canvas.imageHeight(16), canvas.screenWidth, canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));
            canvas.graphics.setColor(255, 174, 0);
            canvas.setFont(0, 1, 16);
            canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[31], 0);
            drawFirstOption(80);
            drawSecondOption(130);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            canvas.drawText(1, 4, canvas.screenHeight - canvas.imageHeight(17) - 1, canvas.texts[16], 2);
            canvas.drawText(1, canvas.screenWidth - 4, canvas.screenHeight - canvas.imageHeight(17) - 1, canvas.texts[18], -2);
            animateTransition();
            if (canvas.transitionMode == transitionShown) {
                handleSetupKeys();
            }
            refreshScreen();
            canvas.sleep(110);
        }
        canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    /**
     * Step-driven slide animation. Each call draws one frame and moves animState on; states 5-10
     * hold a frame for stepLimit+1 calls (a few states hold longer). States 0-4 are handled by the
     * range checks after the switch.
     */
    final void updateSlideAnimation() {
        if (!canvas.isShown) {
            return;
        }
        switch (animState) {
            case 5:
                if (stateTicks == 0) {
                    // The sprite moves down 10 pixels only when a state is entered, since
                    // stateTicks is 0 then.
                    bomberY += 10;
                }
                canvas.drawFrame(44, 8, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit) {
                    stateTicks = 0;
                    animState = 6;
                } else {
                    stateTicks++;
                }
                break;

            case 6:
                canvas.drawFrame(44, 9, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit) {
                    stateTicks = 0;
                    animState = 7;
                } else {
                    stateTicks++;
                }
                break;

            case 7:
                canvas.drawFrame(44, 9, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit) {
                    stateTicks = 0;
                    animState = 8;
                } else {
                    stateTicks++;
                }
                break;

            case 8:
                canvas.drawFrame(44, 10, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit + 6) {
                    stateTicks = 0;
                    animState = 9;
                } else {
                    stateTicks++;
                }
                break;

            case 9:
                canvas.drawFrame(44, 11, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit) {
                    stateTicks = 0;
                    animState = 10;
                } else {
                    stateTicks++;
                }
                break;

            case 10:
                canvas.drawFrame(44, 12, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit + 2) {
                    stateTicks = 0;
                    animState = 11;
                    // choose the direction towards the target cell
                    if (bomberX > cellX - cellWidth / 2) {
                        bomberDirX = -1;
                    }
                    if (bomberX < cellX - cellWidth / 2) {
                        bomberDirX = 1;
                    }
                    if (bomberY > cellY - cellHeight / 2) {
                        bomberDirY = -1;
                    }
                    if (bomberY < cellY - cellHeight / 2) {
                        bomberDirY = 1;
                    }
                } else {
                    stateTicks++;
                }
                break;

            case 11:
                canvas.drawFrame(44, 12, bomberX, bomberY, 0, 0);
                if (bomberDirX == -1) {
                    if (bomberX > cellX - cellWidth / 2) {
                        // The sprite moves by padding/2 per call and is snapped onto the target
                        // when it would overshoot. State 11 ends only when both axes match
                        // exactly.
                        bomberX -= padding / 2;
                    } else {
                        bomberX = cellX - cellWidth / 2;
                    }
                }
                if (bomberDirX == 1) {
                    if (bomberX < cellX - cellWidth / 2) {
                        bomberX += padding / 2;
                    } else {
                        bomberX = cellX - cellWidth / 2;
                    }
                }
                if (bomberDirY == -1) {
                    if (bomberY > cellY - cellHeight / 2) {
                        bomberY -= padding / 2;
                    } else {
                        bomberY = cellY - cellHeight / 2;
                    }
                }
                if (bomberDirY == 1) {
                    if (bomberY < cellY - cellHeight / 2) {
                        bomberY += padding / 2;
                    } else {
                        bomberY = cellY - cellHeight / 2;
                    }
                }
                if ((bomberY == cellY - cellHeight / 2) & (bomberX == cellX - cellWidth / 2)) {
                    animState = 12;
                    stateTicks = 0;
                }
                break;
            case 12:
                // cellValue counts 0-3 and stacks up to three overlay frames; at 3 nothing is
                // drawn and the count restarts.
                if ((cellValue == 0) | (cellValue == 1) | (cellValue == 2)) {
                    canvas.drawFrame(41, 13, bomberX, bomberY, 0, 0);
                }
                if ((cellValue == 1) | (cellValue == 2)) {
                    canvas.drawFrame(41, 14, bomberX, bomberY, 0, 0);
                }
                if (cellValue == 2) {
                    canvas.drawFrame(41, 15, bomberX, bomberY, 0, 0);
                }
                if (cellValue < 3) {
                    cellValue += 1;
                } else {
                    cellValue = 0;
                    bombingCycles++;
                    // The second full cycle starts the bombing hits (drawExplosion then stores
                    // hits without waiting its turn); after the fifth the sprite leaves.
                    if (bombingCycles == 2) {
                        animationDone = true;
                        players[currentPlayer].burstActive = true;
                    }
                }
                canvas.drawFrame(44, 12, bomberX, bomberY, 0, 0);
                if (bombingCycles == 5) {
                    animState = 13;
                }
                break;
            case 13:
                // The clip is left on the board area here and is not reset in this method.
                canvas.graphics.setClip(boardX, boardY, boardWidth, boardHeight);
                canvas.drawFrame(44, 11, bomberX, bomberY, 0, 0);
                // The sprite rises until it is off the top of the board, then the turn state is
                // reset and bombing ends.
                if (bomberY > boardY - canvas.frameHeights[11]) {
                    bomberY -= padding / 2;
                } else {
                    confirmed = true;
                    state = 9;
                    resetAim();
                    animDone = true;
                    players[currentPlayer].shotCount = 0;
                    players[currentPlayer].hitStreak = 0;
                    animationDone = false;
                    players[currentPlayer].burstActive = false;
                    animTimer = 0;
                }
        }
        // States 0-1: the first sprite slides up to the centre, then the banner rises and holds
        // for stepLimit+2 calls.
        if ((animState >= 1) & (animState < 2)) {
            canvas.drawFrame(44, 4, bomberX, bannerY, 0, 0);
            if (bannerY > canvas.centerY + canvas.frameHeights[4] / 2) {
                bannerY -= padding;
            } else {
                bannerY = canvas.centerY + canvas.frameHeights[4] / 2;
                if (stateTicks == stepLimit + 1) {
                    animState = 2;
                    bomberY += 2;
                    stateTicks = 0;
                } else {
                    stateTicks++;
                    bannerY += 2;
                }
            }
        }
        // Below 2 the sprite is drawn even when state 1 was set earlier in this same call.
        if (animState < 2) {
            canvas.drawFrame(44, 3, bomberX, bomberY, 0, 0);
            if (bomberY >= canvas.centerY + padding) {
                bomberY -= padding;
            } else {
                bomberY = canvas.centerY;
                animState = 1;
            }
        }
        // States 2-4: the second banner settles just below the first, overlapping by 6 pixels.
        if ((animState >= 2) & (animState < 4)) {
            canvas.drawFrame(44, 5, bomberX, bannerY2, 0, 0);
            if (bannerY2 > canvas.centerY + canvas.frameHeights[4] / 2 + canvas.frameHeights[5] / 2 - 6) {
                bannerY2 -= padding;
            } else {
                bannerY2 = canvas.centerY + canvas.frameHeights[4] / 2 + canvas.frameHeights[5] / 2 - 6;
                if (stateTicks == stepLimit + 1) {
                    stateTicks = 0;
                    animState = 5;
                } else {
                    stateTicks++;
                    bannerY2 += 2;
                }
            }
            if (animState < 3) {
                canvas.drawFrame(44, 6, bomberX, bomberY, 0, 0);
                if (stateTicks == stepLimit) {
                    stateTicks = 0;
                    animState = 3;
                } else {
                    stateTicks++;
                }
            } else {
                canvas.drawFrame(44, 7, bomberX, bomberY, 0, 0);
            }
        }
    }

    final void drawGrid(int x, int y, int wid, int spcX, int spcY) {
        switch (era) {
            case 1:
                canvas.graphics.setColor(69, 148, 198);
                break;
            case 2:
                canvas.graphics.setColor(69, 148, 198);
                break;
            case 3:
                canvas.graphics.setColor(97, 58, 80);
                break;
        }
        // The spacing is one more than the cell size to count the 1-pixel line, matching cell
        // position cellWidth*i + i used elsewhere.
        spcY++;
        y--;
        wid--;
        lineIndex = 1;
        // wid-1 inner lines are drawn and the outer border is left out; the lines run to
        // boardRight-1 and boardBottom-1, which are fields, not values from the arguments.
        while (lineIndex <= wid) {
            canvas.graphics.drawLine(x, y + spcY * lineIndex, boardRight - 1, y + spcY * lineIndex);
            lineIndex++;
        }
        spcX++;
        x--;
        lineIndex = 1;
        while (lineIndex <= wid) {
            canvas.graphics.drawLine(x + spcX * lineIndex, y, x + spcX * lineIndex, boardBottom - 1);
            lineIndex++;
        }
    }

    final void drawSlideFrame(int yOffset, boolean withBorder) {
        if (!canvas.isShown) {
            return ;
        }
        canvas.saveClip();
        if (era == 1 | era == 2) {
            if (resetWave) {
                waveShift = 0;
                resetWave = false;
            } else {
                // Board wobble: |sine| lies in 0..128, so waveShift is scaled into 0..20
                // pixels. A reset forces 0 for a single frame.
                waveShift = 128 -
                       canvas.abs(
                                canvas.sine((int) System.currentTimeMillis() / 50 % 360));
                waveShift = waveShift * 20 / 128;
            }
            // The bordered variant widens the clip by 1 pixel on each side so the border
            // rectangle drawn later is not clipped away.
            if (withBorder) {
                canvas.graphics.setClip(canvas.imageWidth(6) -
                                   1, canvas.imageHeight(2) + yOffset - 1,
                                   boardWidth + 3, boardHeight + 3);
            } else {
                canvas.graphics.setClip(canvas.imageWidth(6),
                                   canvas.imageHeight(2) + yOffset, boardWidth, boardHeight);
            }
            canvas.drawImage(1, canvas.screenWidth + waveShift,
                      boardY + yOffset, canvas.anchorTopRight);

            drawGrid(boardX, boardY + yOffset, boardSize,
                      cellWidth, cellHeight);

            if (withBorder) {
                canvas.graphics.drawRect(canvas.imageWidth(6) -
                                    1, canvas.imageHeight(2) + yOffset - 1,
                                    boardWidth + 2, boardHeight + 2);
            }
        } else {
            if (withBorder) {
                canvas.graphics.setClip(canvas.imageWidth(6) -
                                   1, canvas.imageHeight(2) + yOffset - 1,
                                   boardWidth + 3, boardHeight + 3);
            } else {
                canvas.graphics.setClip(canvas.imageWidth(6),
                                   canvas.imageHeight(2) + yOffset, boardWidth, boardHeight);
            }
            canvas.drawImage(1, canvas.imageWidth(6),
                      boardY + yOffset, canvas.anchorTopLeft);

            // three stacked water tiles scrolled by waterScroll
            canvas.drawImage(98, canvas.imageWidth(6),
                      boardY - canvas.imageHeight(98) + waterScroll + yOffset, canvas.anchorTopLeft);
            canvas.drawImage(98, canvas.imageWidth(6),
                      boardY + waterScroll + yOffset, canvas.anchorTopLeft);
            canvas.drawImage(98, canvas.imageWidth(6),
                      boardY + canvas.imageHeight(98) + waterScroll + yOffset, canvas.anchorTopLeft);

            drawGrid(boardX, boardY + yOffset, boardSize,
                      cellWidth, cellHeight);

            if (withBorder) {
                canvas.graphics.drawRect(canvas.imageWidth(6) -
                                    1, canvas.imageHeight(2) + yOffset - 1,
                                    boardWidth + 2, boardHeight + 2);
            }
            // waterScroll scrolls the stacked water tiles one pixel per frame and wraps after one
            // tile height. The tiles are placed one above and one below, so the seam never shows.
            if (waterScroll < canvas.imageHeight(98)) {
                waterScroll++;
            } else {
                waterScroll = 0;
            }
        }
        canvas.restoreClip();
    }

    final void runOptionsScreen() {
        optionsIndex = 1;
        canvas.setFont(0, 1, 8);
        lineHeight = canvas.fontHeight();
        menuLength = 8;

        canvas.graphics.setClip(0, canvas.imageHeight(16), canvas.screenWidth, canvas.screenHeight -
                          canvas.imageHeight(17) - canvas.imageHeight(16));
        canvas.setMusic(1, 0, 0, 0);
        // Runs until another part sets optionsDone. Transition frames animate first, and options keys are
        // read only while the screen is fully shown.
        while (!optionsDone) {
            canvas.prepareFrame(1, true);

            int grey = canvas.abs(
                    canvas.sine((int) ((System.currentTimeMillis() >> 5) % 360L)));
            // Clamping keeps the pulsing background grey in the 0..80 range.
            if (grey > 80) {
                grey = 80;
            }
            canvas.graphics.setColor(grey, grey, grey);

            canvas.graphics.fillRect(0, canvas.imageHeight(16), canvas.screenWidth,
                                canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));


            canvas.graphics.setColor(190, 190, 190);
            canvas.setFont(0, 1, 16);
            canvas.drawText(1, canvas.centerX, 30, canvas.texts[2], 0);
            drawDifficultyOption(10, 60);
            drawVolumeOption(10, 100);
            drawOptionRow(10, 140);
            drawOptionsSoftKeys(canvas.screenHeight - canvas.imageHeight(17) - 1);

            if (canvas.transitionMode == transitionIn) {
                animateTransition();
            }
            if (canvas.transitionMode == transitionShown) {
                handleOptionsKeys();
            }
            refreshScreen();
            canvas.sleep(100);
        }
        canvas.setMusic(1, 0, 0, 0);

        canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    final void runPlacementScreen(int player) {
        if (!canvas.isShown) {
            return ;
        }

        clearGrid(player);
        highlightColor = -1;
        // The loop ends only when placementDone becomes true, which handleShipKeys sets. On exit,
        // hintLoadState is reset and boardReady set again for the next player.
        while (!placementDone) {
            canvas.prepareFrame(1, true);

            canvas.clearScreen();
            canvas.graphics.setColor(255, 174, 0);
            canvas.setFont(0, 1, 16);
            if (era == 2 & playerCount == 1) {
                canvas.drawText(1, canvas.centerX, 3,
                                   canvas.texts[37] + " " +
                                   canvas.texts[38], 0);
            } else {
                canvas.setFont(0, 1, 8);
                canvas.drawText(1, 4, 6,
                                   canvas.texts[37] + " " +
                                   canvas.texts[38], 1);
                canvas.graphics.setColor(250, 250, 250);
                canvas.drawText(1, canvas.screenWidth - 4, 6,
                                   players[player].name,
                                   -1);
            }
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            drawSlideFrame(-16,  true);
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawText(1, 4, canvas.screenHeight - 1,
                               canvas.texts[16],
                               2);
            if (placementStep == 5) {
                canvas.drawText(1, canvas.screenWidth - 4,
                                   canvas.screenHeight - 1, canvas.texts[39],
                                   -2);

            } else {
                canvas.drawText(1, canvas.screenWidth - 4,
                                   canvas.screenHeight - 1,  canvas.texts[9] + " (" +
                                   Integer.toString(5 - shipIndex) + ")",
                                   -2);
            }

            // Placed ships are drawn only after the aim mode begins and shipLength reaches 2. The
            // ship at index ship has length 5 - ship.
            if (placementStep > 0 && shipLength >= 2) {
                for (int ship = 0; ship <= shipIndex; ship++) {
                    drawPlacedShip(shipX[ship], shipY[ship], 5 - ship, shipDirs[ship]);
                }
            }
            // highlightColor counts from 0 up to 16 and then returns to -1. A value of -1 stops
            // the count until something sets it to 0 again.
            if (highlightColor >= 0 &  highlightColor <= 15) {
                highlightColor++;
            } else {
                highlightColor = -1;
            }
            animateTransition();
            // Hints appear in modality 1 only when hints are enabled, and in modality 2 only for
            // the first battle. While they show, ship keys are blocked until one of the listed
            // keys clears boardReady.
            if (((hintsEnabled & gameModality == 1) | (
                    gameModality == 2 & battleNumber == 0)) &&
                boardReady) {
                // hintLoadState 0 means the hint lines are not loaded yet. It is set to -1 after one
                // read, so the file is opened only once per card.
                if (hintLoadState == 0) {
                    canvas.openTextFile("/help0" + Integer.toString(canvas.language) +
                          ".txt");

                    // skip to the two hint lines of the help file
                    for (int i = 0; i < 6; i++) {
                        canvas.readLine();
                    }

                    helpLine1 = canvas.readLine();
                    helpLine2 = canvas.readLine();
                    canvas.closeTextFile();
                    hintLoadState = -1;
                }
                drawMessageBox(helpLine1, -15);
                drawMessageBox(helpLine2, 15);
                // Every accepted key is released so the same press is not read again by
                // handleShipKeys in the same frame.
                if (canvas.isKeyPressed(Canvas.KEY_NUM5)
                    | canvas.isKeyPressed(keyFire)
                    | canvas.isKeyPressed(keyBack)
                    | canvas.isKeyPressed(keyConfirm)) {
                    boardReady = false;
                    canvas.releaseKey(Canvas.KEY_NUM5);
                    canvas.releaseKey(keyFire);
                    canvas.releaseKey(keyBack);
                    canvas.releaseKey(keyConfirm);
                }

            }
            if (canvas.transitionMode == transitionShown) {
                if ((hintsEnabled & gameModality == 1) |
                    (gameModality == 2 & battleNumber == 0)) {
                    if (!boardReady) {
                        handleShipKeys(player);
                    }
                } else {
                    handleShipKeys(player);
                }
            }
            refreshScreen();
            canvas.sleep(100);
        }
        hintLoadState = 0;
        boardReady = true;
    }

    final void drawCellOutline(int col, int row) {
        // Inputs are zero-based and are incremented here only to be decremented back. The extra
        // (col - 1) adds the 1-pixel grid line per cell, and the -1 puts the outline on that line.
        col++;
        row++;
        canvas.drawImage(11,
                  boardX + cellWidth * (col - 1) + (col - 1) -
                  1,
                  boardY + cellHeight * (row - 1) + (row - 1) -
                  1, canvas.anchorTopLeft);
    }

    final void drawCellMarker(int col, int row) {
        col++;
        row++;
        canvas.drawImage(38,
                  boardX + cellWidth * (col - 1) + (col - 1),
                  boardY + cellHeight * (row - 1) + (row - 1),
                  canvas.anchorTopLeft);
    }

    final void showCampaignComplete() {
        canvas.loadImage(100, "/pics/skull");
        boolean exit = false;
        while (!exit) {
            canvas.clearScreen();
            int glow = canvas.abs(canvas.sine(
                    (int) ((System.currentTimeMillis() >> 5) % 360L)));
            canvas.graphics.setColor(255, 255, 255 - glow);
            canvas.setFont(0, 1, 8);
            canvas.drawText(1, canvas.centerX, 10, canvas.texts[46], 0);
            canvas.drawText(1, canvas.centerX, 30, canvas.texts[47], 0);
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawText(1, canvas.centerX, canvas.screenHeight - 5,
                               canvas.texts[16] +
                               " " + canvas.texts[17],
                               3);
            canvas.drawImage(100, canvas.centerX, canvas.centerY,
                      canvas.anchorCenter);

            // Any of the exit keys ends the splash. All of them are released so the press does not
            // carry over into the next screen.
            if (canvas.isKeyPressed(keyFire)
                | canvas.isKeyPressed(keyConfirm)
                | canvas.isKeyPressed(keyBack)
                | canvas.isKeyPressed(Canvas.KEY_NUM5)
                | canvas.isKeyPressed(Canvas.KEY_NUM0)) {
                canvas.releaseKey(keyFire);
                canvas.releaseKey(keyConfirm);
                canvas.releaseKey(keyBack);
                canvas.releaseKey(Canvas.KEY_NUM5);
                canvas.releaseKey(Canvas.KEY_NUM0);
                exit = true;
            }
            animateTransition();
            refreshScreen();
            canvas.sleep(110);
        }

        // The transition states are stepped through shown, out and back to in, so the next screen
        // starts with a fresh fade-in.
        canvas.transitionMode = transitionShown;
        animateTransition();
        canvas.transitionMode = transitionOut;
        animateTransition();
        canvas.transitionMode = transitionIn;

        // The splash image is dropped and collection is requested to free memory on the device.
        canvas.images[100] = null;
        System.gc();
        resetFlags();
    }

    // Launcher animation: extend, blink, smoke, shot travels across the board, retract.
    final void updateSpecialTheme3() {
        // A launcherTime of 0 marks a fresh launch, so placement and facing are set only once per
        // special. The blink phase sets launcherTime back to 0 while retracting so the retract
        // timer restarts.
        if (launcherTime == 0L) {
            launcherTime = System.currentTimeMillis();
            launcherFrame = 0;
            smokeFrame = 0;
            switch (direction) {
                case 1:
                    launcherX = boardX + cellWidth * cellRow + cellRow + cellWidth / 2;
                    launcherY = canvas.imageHeight(3) + 10 * cellHeight + 10 + canvas.imageHeight(40) / 2 + 5;
                    launcherFacing = 4;
                    break;
                case 2:
                    launcherX = canvas.screenWidth - canvas.imageWidth(6) - 10 * cellWidth - 10 - canvas.imageWidth(40) / 5;
                    // The launcher goes above the target row when the row is in the lower half (at
                    // or past row 7 when boardSize is 15) and faces 5. Otherwise it goes below the
                    // row and faces 4.
                    if (aimRow >= (boardSize - 1) / 2) {
                        launcherY = boardY + cellHeight * cellCol + cellCol - cellHeight;
                        launcherFacing = 5;
                        break;
                    }
                    launcherY = boardY + cellHeight * cellCol + cellCol + cellHeight + cellHeight / 2;
                    launcherFacing = 4;
                    break;
                case 3:
                    launcherX = boardX + cellWidth * cellRow + cellRow + cellWidth / 2;
                    launcherY = canvas.screenHeight - canvas.imageHeight(5) - 10 * cellHeight - 10 - canvas.imageHeight(40) / 2 - 5;
                    launcherFacing = 5;
                    break;
                case 4:
                    launcherX = canvas.imageWidth(7) + 10 * cellWidth + 10 + canvas.imageWidth(40) / 5;
                    if (aimRow >= (boardSize - 1) / 2) {
                        launcherY = boardY + cellHeight * cellCol + cellCol - cellHeight;
                        launcherFacing = 5;
                        break;
                    }
                    launcherY = boardY + cellHeight * cellCol + cellCol + cellHeight + cellHeight / 2;
                    launcherFacing = 4;
                    break;
                default:
                    break;
            }
        }
        // Phases run in order: extending, blinking, smoke (launcherFrame -1), shot flight (-2),
        // retract, then finish (-5). Each block tests flags and launcherFrame so that only one
        // phase draws per call.
        if (extending) {
            canvas.drawFrame(40, 39 + launcherFrame, launcherX, launcherY, 0, 0);
            if (System.currentTimeMillis() >= launcherTime + 300L) {
                launcherTime = System.currentTimeMillis();
                if (launcherFrame < 3) {
                    launcherFrame++;
                } else {
                    blinking = true;
                    blinkTime = System.currentTimeMillis();
                    blinkCount = 6;
                    extending = false;
                    launcherFrame = 3;
                }
            }
        }
        // Blinking swaps between frame 3 and the facing frame 6 times at 250 ms steps. When it
        // ends it leads either to smoke or, if retracting is set, back to the retract timer
        // starting from frame 3.
        if (blinking) {
            canvas.drawFrame(40, 39 + launcherFrame, launcherX, launcherY, 0, 0);
            if (System.currentTimeMillis() >= blinkTime + 250L) {
                blinkTime = System.currentTimeMillis();
                if (blinkCount > 0) {
                    if (launcherFrame == 3) {
                        launcherFrame = launcherFacing;
                    } else {
                        launcherFrame = 3;
                    }
                    blinkCount--;
                } else {
                    blinking = false;
                    blinkTime = 0L;
                    blinkCount = 6;
                    launcherFrame = -1;
                    smokeFrame = 0;
                    smokeTime = 0L;
                    smokeCount = 8;
                    if (retracting) {
                        launcherTime = 0L;
                        launcherFrame = 3;
                    }
                }
            }
        }
        if (!extending & !retracting & !blinking & launcherFrame == -1) {
            canvas.drawFrame(40, 39 + launcherFacing, launcherX, launcherY, 0, 0);
            if (launcherFacing == 4) {
                canvas.drawFrame(42, 25 + smokeFrame, launcherX, launcherY - canvas.imageHeight(40) / 2, 0, 0);
            } else {
                canvas.drawFrame(42, 25 + smokeFrame, launcherX, launcherY + canvas.imageHeight(40) / 2, 0, 0);
            }
            // Smoke toggles between frames 0 and 1 eight times, 300 ms apart, about 2.4 seconds.
            // It then resets the shot offsets and cellFlags index before the flight starts.
            if (System.currentTimeMillis() >= smokeTime + 300L) {
                smokeTime = System.currentTimeMillis();
                if (smokeCount > 0) {
                    if (smokeFrame == 0) {
                        smokeFrame = 1;
                    } else {
                        smokeFrame = 0;
                    }
                    smokeCount--;
                } else {
                    launcherFrame = -2;
                    smokeFrame = 2;
                    cellRow = 0;
                    cellCol = 0;
                    smokeTime = 0L;
                    trailIndex = 0;
                }
            }
        }
        if (!extending & !retracting & !blinking & launcherFrame == -2) {
            animationDone = true;
            players[currentPlayer].specialActive = true;
            canvas.drawFrame(40, 39 + launcherFacing, launcherX, launcherY, 0, 0);
            switch (direction) {
                case 1:
                    if (launcherFacing == 4) {
                        canvas.drawFrame(42, 25 + smokeFrame, launcherX + cellRow + 2, launcherY - canvas.imageHeight(40) / 2 + cellCol + 4, 0, 0);
                        break;
                    }
                    canvas.drawFrame(42, 25 + smokeFrame, launcherX + cellRow + 2, launcherY + canvas.imageHeight(40) / 2 + cellCol, 0, 0);
                    break;
                case 2:
                    if (launcherFacing == 4) {
                        canvas.drawFrame(42, 26 + smokeFrame, launcherX + cellRow, launcherY - canvas.imageHeight(40) / 2 + cellCol + 5, 0, 0);
                        break;
                    }
                    canvas.drawFrame(42, 26 + smokeFrame, launcherX + cellRow, launcherY + canvas.imageHeight(40) / 2 + cellCol, 0, 0);
                    break;
                case 3:
                    if (launcherFacing == 4) {
                        canvas.drawFrame(42, 25 + smokeFrame, launcherX + cellRow + 2, launcherY - canvas.imageHeight(40) / 2 + cellCol + 4, 0, 0);
                        break;
                    }
                    canvas.drawFrame(42, 25 + smokeFrame, launcherX + cellRow + 2, launcherY + canvas.imageHeight(40) / 2 + cellCol, 0, 0);
                    break;
                case 4:
                    if (launcherFacing == 4) {
                        canvas.drawFrame(42, 26 + smokeFrame, launcherX + cellRow, launcherY - canvas.imageHeight(40) / 2 + cellCol + 5, 0, 0);
                        break;
                    }
                    canvas.drawFrame(42, 26 + smokeFrame, launcherX + cellRow, launcherY + canvas.imageHeight(40) / 2 + cellCol, 0, 0);
                    break;
                default:
                    break;
            }
            // The shot moves 5 pixels per call, up for side 1, right for 2, down for 3 and left
            // for 4. The other axis is pinned to 0.
            switch (direction) {
                case 1:
                    cellRow = 0;
                    cellCol -= 5;
                    break;
                case 2:
                    cellRow += 5;
                    cellCol = 0;
                    break;
                case 3:
                    cellRow = 0;
                    cellCol += 5;
                    break;
                case 4:
                    cellRow -= 5;
                    cellCol = 0;
                    break;
                default:
                    break;
            }
            // every 10 pixels the shot passes one more cell
            if ((cellRow != 0 & cellRow % 10 == 0) | (cellCol != 0 & cellCol % 10 == 0)) {
                if (trailIndex < 10) {
                    cellFlags[trailIndex] = true;
                    trailIndex++;
                } else {
                    launcherFrame = 0;
                    blinking = true;
                    blinkTime = System.currentTimeMillis();
                    blinkCount = 6;
                    extending = false;
                    launcherFrame = 3;
                    retracting = true;
                }
            }
        }
        // Retract counts launcherFrame down from 3 to 0 at 300 ms steps and then sets -5, which
        // triggers the final shot.
        if (retracting & !blinking) {
            canvas.drawFrame(40, 39 + launcherFrame, launcherX, launcherY, 0, 0);
            if (System.currentTimeMillis() >= launcherTime + 300L) {
                launcherTime = System.currentTimeMillis();
                if (launcherFrame > 0) {
                    launcherFrame--;
                } else {
                    blinking = false;
                    extending = false;
                    retracting = false;
                    launcherFrame = -5;
                }
            }
        }
        // This finishing block runs on a call after the one that set -5. It applies the shot, ends
        // the turn and clears axisTurns.
        if (!extending & !retracting & !blinking & launcherFrame == -5) {
            confirmed = true;
            state = 9;
            resetAim();
            animDone = true;
            players[currentPlayer].axisTurns = 0;
            animationDone = false;
            players[currentPlayer].specialActive = false;
            animTimer = 0;
        }
    }

    final void prepareSpecial() {
        switch (era) {
            case 1:
                prepareSpecialTheme1();
                return;
            case 2:
                prepareSpecialTheme2();
                return;
            // Theme 3 reuses the theme 2 preparation.
            case 3:
                prepareSpecialTheme2();
                break;
            default:
                break;
        }
    }

    final void startSpecial() {
        switch (era) {
            case 1:
                animatePlane();
                return;
            case 2:
                drawAirStrike();
                return;
            case 3:
                updateSlideAnimation();
                break;
            default:
                break;
        }
    }

    final void updateSpecial() {
        switch (era) {
            case 1:
                updateSpecialTheme1();
                return;
            case 2:
                animateLaunch();
                return;
            case 3:
                updateSpecialTheme3();
                break;
            default:
                break;
        }
    }

    final void useSpecial() {
        switch (players[currentPlayer].weaponType) {
            case 1:
                drawPlusAim();
                return;
            case 2:
                drawStrikePreview();
                return;
            case 3:
                drawAimLine();
                break;
            default:
                break;
        }
    }

    final void drawSpecialPanel(int player) {
        if (!canvas.isShown) {
            return;
        }
        // Sprite frames come in pairs per special type; type 1 uses frame 30, type 2 uses 32, and
        // type 3 uses 34.
        canvas.drawFrame(61, 29 + (players[player].weaponType * 2 - 1), 2, 18, 1, 1);
        int panelTop = 18 + canvas.frameHeights[30] + 1 + 3 + 59;
        switch (era) {
            case 1:
                canvas.graphics.setColor(206, 156, 49);
                break;
            case 2:
                canvas.graphics.setColor(100, 110, 110);
                break;
            case 3:
                canvas.graphics.setColor(170, 180, 180);
                break;
            default:
                break;
        }
        canvas.saveClip();
        canvas.graphics.setClip(0, panelTop, canvas.screenWidth, canvas.screenHeight - 15 - panelTop);
        canvas.graphics.fillRect(0, panelTop, canvas.screenWidth, canvas.screenHeight - 15 - panelTop);
        // Centres a strip eight icons wide horizontally.
        int iconX = (canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 8) / 2;
        int iconY = panelTop + (canvas.screenHeight - 15 - panelTop) / 2;
        canvas.graphics.setColor(255, 255, 255);
        canvas.setFont(0, 1, 8);
        switch (players[player].weaponType) {
            case 1:
                canvas.drawText(0, canvas.screenWidth - 18, panelTop + 5, "9", 0);
                canvas.drawFrame(43, hurricaneFrames, iconX, iconY, 0, 0);
                drawCaptainName(1);
                canvas.drawImage(50, canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 6 - 7, canvas.screenHeight - 19, canvas.anchorBottomRight);
                break;
            case 2:
                canvas.drawText(0, canvas.screenWidth - 18, panelTop + 5, "7", 0);
                canvas.drawFrame(44, bomberFrames, iconX, iconY, 0, 0);
                canvas.drawImage(51, canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 6 - 7, canvas.screenHeight - 19, canvas.anchorBottomRight);
                canvas.graphics.setColor(250, 0, 0);
                drawCaptainName(2);
                break;
            case 3:
                canvas.drawText(0, canvas.screenWidth - 18, panelTop + 5, "10", 0);
                canvas.drawFrame(40, submarineFrames, iconX, iconY, 0, 0);
                canvas.drawImage(52, canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 6 - 7, canvas.screenHeight - 19, canvas.anchorBottomRight);
                canvas.graphics.setColor(250, 0, 0);
                drawCaptainName(3);
                break;
            default:
                break;
        }
        canvas.restoreClip();
    }

    final void drawCounterBoxes(int x, int y, int size, int count, int gap) {
        for (int n = 0; n < count; n++) {
            canvas.graphics.setColor(56, 61, 61);
            canvas.graphics.drawLine(x, y, x + size - 1, y);
            canvas.graphics.drawLine(x, y, x, y + size - 1);
            canvas.graphics.setColor(124, 130, 130);
            canvas.graphics.drawLine(x + 1, y + size - 1, x + size - 1, y + size - 1);
            canvas.graphics.drawLine(x + size - 1, y, x + size - 1, y + size - 1);
            canvas.graphics.setColor(191, 130, 0);
            canvas.graphics.fillRect(x + 1, y + 1, size - 2, size - 2);
            canvas.graphics.setColor(255, 174, 0);
            canvas.graphics.fillRect(x + 2, y + 2, size - 3, size - 3);
            // Boxes are laid out left to right, each advancing by size + gap.
            x = x + size + gap;
        }
    }

    final void showTextScreen() {
        canvas.setFont(0, 0, 8);
        // wrapText is skipped when loadStory is set; the page height is not, since the story that
        // the resumed battle loads is shown with it.
        if (!loadStory) {
            loadStory(textId, canvas.screenWidth - 4);
        }
        // Page height is the screen minus the top and bottom bars, divided by the font height.
        linesPerPage = (canvas.screenHeight - (canvas.imageHeight(16) + canvas.imageHeight(17))) / canvas.fontHeight();
        int i = 0;
        while (!storyScreenDone) {
            if (!loadStory) {
                canvas.prepareFrame(1, true);
                if (canvas.transitionMode == transitionIn) {
                    canvas.graphics.setColor(0, 0, 0);
                    canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                    animateTransition();
                    storyPage = 0;
                    fadeLevel = 0;
                    pageScroll = 1;
                    firstLine = 0;
                } else {
                    canvas.drawImage(16, 0, 0, canvas.anchorTopLeft);
                    canvas.drawImage(17, 0, canvas.screenHeight, canvas.anchorBottomLeft);
                }
                if (canvas.transitionMode == transitionShown) {
                    // fade the storyPage in (1) or out and on to the next storyPage (2)
                    switch (pageScroll) {
                        case 1:
                            if (fadeLevel < 240) {
                                fadeLevel += 40;
                                break;
                            }
                            pageScroll = 0;
                            break;
                        case 2:
                            if (fadeLevel > 0) {
                                fadeLevel -= 40;
                                break;
                            }
                            storyPage += pageDirection;
                            firstLine = linesPerPage * storyPage;
                            pageScroll = 1;
                            break;
                        default:
                            break;
                    }
                    canvas.graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
                    for (i = 0; i < linesPerPage & firstLine + i < storyLineCount; i++) {
                        canvas.drawText(0, 1, canvas.imageHeight(16) + 1 + i * canvas.fontHeight(), storyText[firstLine + i], canvas.anchorTopLeft);
                    }
                }
                int glow = canvas.abs(canvas.sine((int) ((System.currentTimeMillis() >> 5) % 360L)));
                if (glow > 100) {
                    glow = 100;
                }
                canvas.graphics.setColor(150 + glow, 150 + glow, 0);
                canvas.setFont(0, 1, 8);
                canvas.drawText(1, 4, canvas.screenHeight - 1, canvas.texts[16], 2);
                canvas.drawText(1, canvas.screenWidth - 4, canvas.screenHeight - 1, canvas.texts[48], -2);
                canvas.setFont(0, 0, 8);
                drawArrows(canvas.centerX - 15, canvas.screenHeight - 11, true, true, 150 + glow, 150 + glow, 0);
                // i is left after the drawing loop, so a page that reaches storyLineCount counts as the
                // last page. When the transition is not shown, i stays 0 from the start.
                if (firstLine + i >= storyLineCount) {
                    if (canvas.transitionMode == transitionShown) {
                        handleStoryKeys(true);
                    }
                } else if (canvas.transitionMode == transitionShown) {
                    handleStoryKeys(false);
                }
            } else {
                handleStoryKeys(true);
            }
            canvas.sleep(110);
            refreshScreen();
        }
    }

    final void drawAnimatedCell(int col, int row) {
        // Maps (col, row) to a flat slot in cellLogValues and cellLogTimes as boardSize * row
        // + col. With boardSize 15, col 3 and row 2 give 15 * 3 - (15 - 3) = 33, which equals 15 *
        // 2 + 3. The arrays must hold at least 15 * 15 slots for the highest col and row.
        cellIndex = boardSize * (row + 1) - (boardSize - col);
        col++;
        row++;
        int x = boardX + cellWidth * (col - 1) + (col - 1);
        // The sprite is raised by half the height of image 15 plus 4 pixels, so it stands above
        // its cell rather than inside it.
        int y = boardY + cellHeight * (row - 1) + (row - 1) - (canvas.imageHeight(15) >> 1) - 4;
        switch (era) {
            case 1:
                canvas.graphics.setClip(x, y, 11, 21);
                canvas.drawImage(10, x - 12 * cellLogValues[cellIndex], y, canvas.anchorTopLeft);
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            case 2:
                canvas.graphics.setClip(x, y, 11, 21);
                canvas.drawImage(10, x - 12 * cellLogValues[cellIndex], y, canvas.anchorTopLeft);
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            case 3:
                // In this theme the sprite strip is 20 pixels per frame and offset by half a cell.
                // The other themes use 12-pixel steps inside an 11x21 clip.
                canvas.graphics.setClip(x - cellWidth / 2, y + cellHeight / 2, 19, 17);
                canvas.drawImage(10, x - cellWidth / 2 - 20 * cellLogValues[cellIndex], y + cellHeight / 2, canvas.anchorTopLeft);
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            default:
                break;
        }
        // advance this cell's frame after a random delay
        if (System.currentTimeMillis() > cellLogTimes[cellIndex]) {
            cellLogTimes[cellIndex] = System.currentTimeMillis();
            cellLogTimes[cellIndex] += 50 + canvas.random(251);
            // Frames run from 0 to frameCount - 1 and then wrap to 0. Returning early after the
            // increment skips the reset below.
            if (cellLogValues[cellIndex] < frameCount - 1) {
                cellLogValues[cellIndex]++;
                return;
            }
            cellLogValues[cellIndex] = 0;
        }
    }

    /**
     * Advances the launch animation by one frame. It must be called repeatedly, and does nothing
     * while the canvas is hidden. Phases: the launcher rises (animationStep 0..6, one step per 300
     * ms), then segments are drawn (segmentCount 1..9, one per 250 ms), then the launcher retracts
     * (the retract phase), then the shot is finished.
     */
    final void animateLaunch() {
        if (!canvas.isShown) {
            return;
        }
        // A zero animationTime marks a fresh launch, so the caller must zero it before each new
        // launch.
        if (animationTime == 0L) {
            animationTime = System.currentTimeMillis();
            animationStep = 0;
        }
        if (active) {
            // Directions 1 and 3 use frames from 20 and the others from 15. Past step 4 the
            // expression reduces to a fixed frame: for example step 6 gives 20 + 6 - 2 = 24, so
            // the image holds at frame 24 (or 19).
            if ((direction == dirUp) | (direction == dirDown)) {
                if (animationStep <= 4) {
                    canvas.drawFrame(40, 20 + animationStep, cellX, cellY, 0, 0);
                } else {
                    canvas.drawFrame(40,
                                20 + animationStep -
                                (animationStep - 4), cellX, cellY, 0, 0);
                }
            } else if (animationStep <= 4) {
                canvas.drawFrame(40, 15 + animationStep, cellX, cellY, 0, 0);
            } else {
                canvas.drawFrame(40,
                            15 + animationStep - (animationStep - 4),
                            cellX, cellY, 0, 0);
            }
            if (System.currentTimeMillis() >= animationTime + 300L) {
                animationTime = System.currentTimeMillis();
                if (animationStep < 6) {
                    animationStep++;
                } else if (flashTime == 0L) {
                    flashTime = System.currentTimeMillis();
                    segmentCount = 1;
                }
            }
        }
        // Step 6 is reached only after the full rise, so segments start only once the launcher is
        // fully out.
        if (active & (animationStep == 6)) {
            animationDone = true;
            players[currentPlayer].strikeArrived = true;
            // cellX and cellY are reused as scratch for the target cell's pixel origin, and are
            // put back after the switch.
            savedX = cellX;
            savedY = cellY;
            switch (direction) {
            case 1:
                // Pixel origin of a cell is board origin + size * index + index; the extra index
                // is a 1-pixel grid line per cell. For example, column 3 with width 10 gives
                // boardX + 33.
                cellX = boardX + (cellWidth * aimCol) + aimCol;
                cellY = boardY + (cellHeight * aimRow) + aimRow;
                cellFlags[0] = true;
                // With segmentCount above 1, a pair of frames is drawn for each segment. This gives a
                // chain of segmentCount segments, each one frame height (or a quarter frame width)
                // further along.
                if (segmentCount != 1) {
                    for (segmentIndex = 2; segmentIndex <= segmentCount;
                            segmentIndex++) {
                        canvas.drawFrame(41, 27,
                                    cellX + (cellWidth / 2),
                                    cellY + 10 +
                                    (segmentIndex - 2) *
                                    canvas.imageHeight(41), 0, 0);
                        canvas.drawFrame(41, 26,
                                    cellX + (cellWidth / 2),
                                    cellY + 10 +
                                    (segmentIndex - 1) *
                                    canvas.imageHeight(41), 0, 0);
                    }
                } else {
                    canvas.drawFrame(41, 26, cellX + (cellWidth / 2),
                                cellY + 10, 0, 0);
                }
                // Marks segment segmentCount as reached. animateCell reads these cellFlags to tell which
                // torpedo cells have been hit. segmentCount stays at most 9 here, so cellFlags needs at least
                // 10 entries.
                cellFlags[segmentCount] = true;
                break;
            case 2:
                cellX = boardX + cellWidth * (aimCol + 1) + aimCol;
                cellY = boardY + (cellHeight * aimRow) + aimRow;
                cellFlags[0] = true;
                if (segmentCount != 1) {
                    for (segmentIndex = 2; segmentIndex <= segmentCount;
                            segmentIndex++) {
                        canvas.drawFrame(42, 42,
                                    cellX -
                                    10 -
                                    (segmentIndex - 2) *
                                    (canvas.imageWidth(42) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                        canvas.drawFrame(42, 43,
                                    cellX -
                                    10 -
                                    (segmentIndex - 1) *
                                    (canvas.imageWidth(42) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                    }
                } else {
                    canvas.drawFrame(42, 43, cellX - 10, cellY + cellHeight / 2,
                                0, 0);
                }
                cellFlags[segmentCount] = true;
                break;
            case 3:
                cellX = boardX + cellWidth * aimCol + aimCol;
                cellY = boardY + cellHeight * (aimRow + 1) + aimRow;
                cellFlags[0] = true;
                if (segmentCount != 1) {
                    for (segmentIndex = 2; segmentIndex <= segmentCount;
                            segmentIndex++) {
                        canvas.drawFrame(41, 29,
                                    cellX + (cellWidth / 2),
                                    cellY -
                                    10 -
                                    (segmentIndex - 2) *
                                    canvas.imageHeight(41), 0,
                                    0);
                        canvas.drawFrame(41, 28,
                                    cellX + (cellWidth / 2),
                                    cellY -
                                    10 -
                                    (segmentIndex - 1) *
                                    canvas.imageHeight(41), 0,
                                    0);
                    }
                } else {
                    canvas.drawFrame(41, 28, cellX + (cellWidth / 2),
                                cellY - 10, 0, 0);
                }
                cellFlags[segmentCount] = true;
                break;
            case 4:
                cellX = boardX + cellWidth * aimCol + aimCol;
                cellY = boardY + cellHeight * aimRow + aimRow;
                cellFlags[0] = true;
                if (segmentCount != 1) {
                    for (segmentIndex = 2; segmentIndex <= segmentCount;
                            segmentIndex++) {
                        canvas.drawFrame(42, 41,
                                    cellX +
                                    10 +
                                    (segmentIndex - 1) *
                                    (canvas.imageWidth(41) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                        canvas.drawFrame(42, 40,
                                    cellX +
                                    10 +
                                    (segmentIndex - 2) *
                                    (canvas.imageWidth(41) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                    }
                } else {
                    canvas.drawFrame(42, 41, cellX + 10, cellY + cellHeight / 2,
                                0, 0);
                }
                cellFlags[segmentCount] = true;
                break;
            default:
                break;
            }
            cellX = savedX;
            cellY = savedY;
            // segmentCount grows by one every 250 ms. On reaching 10 the launcher retracts from step 4,
            // since step 6 was lowered by two.
            if (System.currentTimeMillis() >= flashTime + 250L) {
                flashTime = System.currentTimeMillis();
                segmentCount++;
                if (segmentCount == 10) {
                    active = false;
                    retractPhase = true;
                    animationStep--;
                    animationStep--;
                }
            }
        }
        // Retract phase: one step down every 300 ms until step 0, then retractPhase is cleared.
        if (retractPhase) {
            if ((direction == dirUp) | (direction == dirDown)) {
                canvas.drawFrame(40, 20 + animationStep, cellX, cellY, 0, 0);
            } else {
                canvas.drawFrame(40, 15 + animationStep, cellX, cellY, 0, 0);
            }
            if (System.currentTimeMillis() >= animationTime + 300L) {
                animationTime = System.currentTimeMillis();
                if (animationStep > 0) {
                    animationStep--;
                } else {
                    retractPhase = false;
                }
            }
        }
        // Both phases are over. This returns to state 9, frees the current player and clears the
        // shot so the next turn can start.
        if (!retractPhase & !active) {
            confirmed = true;
            state = 9;
            resetAim();
            animDone = true;
            players[currentPlayer].action = 0;
            animationDone = false;
            players[currentPlayer].strikeArrived = false;
            animTimer = 0;
        }
    }

    /**
     * Draws up to 10 aim markers from the cursor in the current direction. Only cells of value 0
     * or 2..5 get a marker. Direction 1 moves down a row, 2 left, 3 up, 4 right.
     */
    final void drawAimLine() {
        int col = this.aimCol;
        int row = this.aimRow;
        for (int step = 0; step < 10; step++) {
            int cell = players[activePlayer].grid[col][row];
            if ((cell == 0) | ((cell >= 2) & (cell <= 5))) {
                canvas.drawImage(36 + aimImageOffset, boardX + cellWidth * col + col - 1,
                        boardY + cellHeight * row + row - 1, canvas.anchorTopLeft);
            }
            switch (direction) {
            case 1:
                row++;
                break;
            case 2:
                col--;
                break;
            case 3:
                row--;
                break;
            case 4:
                col++;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws a ship. cellValue carries the ship class in its tens digit and may be negated. For
     * example, -30 gives shipSlot 1 and shipClass 3. Offsets are indexed [era -
     * 1][shipClass - 2], so era must be 1..3 and the class must be 2..5.
     */
    final void drawShip(int col, int row, int cellValue) {
        col++;
        row++;
        int shipSlot = canvas.abs(cellValue / 10) - 2;
        int shipClass = canvas.abs(cellValue) / 10;
        int image = shipSpriteBase + shipClass + 10 * players[activePlayer].shipDir[shipSlot];
        System.out.println(new StringBuffer().append("BobShip = ").append(image).toString());
        System.out.println(new StringBuffer().append("ShipClass = ").append(shipClass).toString());
        System.out.println(new StringBuffer().append("Captain[OtherPlayer].ShipDir[ShipDirValue] = ")
                .append(players[activePlayer].shipDir[shipSlot]).toString());
        int x = boardX + cellWidth * (col - 1) + (col - 1);
        int y = boardY + cellHeight * (row - 1) + (row - 1);
        // The alternate offset table is used when the ship's direction equals dirAlongY. Both
        // branches raise the image by shipClass - 2 pixels.
        if (players[activePlayer].shipDir[shipClass - 2] == dirAlongY) {
            canvas.drawImage(image, x + shipOffsetXAlt[era - 1][shipClass - 2],
                    y + shipOffsetYAlt[era - 1][shipClass - 2] - shipClass + 2, canvas.anchorTopLeft);
            return;
        }
        canvas.drawImage(image, x + shipOffsetX[era - 1][shipClass - 2],
                y + shipOffsetY[era - 1][shipClass - 2] - shipClass + 2, canvas.anchorTopLeft);
    }

    /**
     * The box is sized from the text plus 6 pixels on each side and centred on the screen. The
     * text is built three times, and each copy must stay identical.
     */
    final void drawContinuePrompt() {
        int x = canvas.centerX - canvas.textWidth(new StringBuffer().append(canvas.texts[12]).append(" 0 ")
                .append(canvas.texts[13]).toString()) / 2 - 6;
        int y = canvas.centerY - 4;
        int boxWidth = canvas.textWidth(new StringBuffer().append(canvas.texts[12]).append(" 0 ")
                .append(canvas.texts[13]).toString()) + 12;
        canvas.setFont(0, 1, 8);
        canvas.graphics.setColor(100, 100, 100);
        canvas.graphics.fillRoundRect(x, y, boxWidth, canvas.fontHeight() + 8, 50, 50);
        canvas.graphics.setColor(250, 250, 250);
        canvas.graphics.fillRoundRect(x + 2, y + 2, boxWidth - 4, canvas.fontHeight() + 4, 20, 20);
        canvas.graphics.setColor(0, 0, 0);
        canvas.drawText(0, canvas.centerX, canvas.centerY + 2, new StringBuffer().append(canvas.texts[12])
                .append(" 0 ").append(canvas.texts[13]).toString(), 0);
    }

    // Draws a pulsing red outline by drawing the text offset one pixel in each direction.
    final void drawGlowText(int x, int y, String text, int align) {
        // The angle steps one degree every 10 ms, so the red pulse repeats every 3.6 seconds.
        canvas.graphics.setColor(255 - canvas.abs(canvas.sine((int) (System.currentTimeMillis() / 10L % 360L))), 0, 0);
        canvas.drawText(0, x - 1, y, text, align);
        canvas.drawText(0, x + 1, y, text, align);
        canvas.drawText(0, x, y - 1, text, align);
        canvas.drawText(0, x, y + 1, text, align);
    }

    /**
     * Moves the plane one frame. The drawing is clipped to the playing field so the plane never
     * paints over the frame borders.
     */
    final void animatePlane() {
        if (!canvas.isShown) {
            return;
        }
        canvas.saveClip();
        canvas.graphics.setClip(canvas.imageWidth(6), canvas.imageHeight(2), boardWidth, boardHeight);
        canvas.drawFrame(44, 17 + planeFrame, planeX, planeY, 0, 0);
        if ((direction == dirUp) | (direction == dirDown)) {
            // Horizontal flights move half a cell per frame. The shot counts as landed once the
            // plane passes the target column.
            planeX += cellWidth / 2;
            if (planeX >= cellX) {
                animationDone = true;
                players[currentPlayer].strikeArrived = true;
            }
            // Once the plane has fully left the field on the right, the turn ends and axisTurns is
            // cleared.
            if (planeX - canvas.imageWidth(43) / 4 > canvas.screenWidth - canvas.imageWidth(6)) {
                confirmed = true;
                state = 9;
                resetAim();
                animDone = true;
                players[currentPlayer].axisTurns = 0;
                players[currentPlayer].action = 0;
                animationDone = false;
                players[currentPlayer].strikeArrived = false;
                animTimer = 0;
            }
        } else {
            // Vertical flights climb half a cell per frame, and end once the plane is above the
            // top border.
            planeY -= cellHeight / 2;
            if (planeY <= cellY) {
                animationDone = true;
                players[currentPlayer].strikeArrived = true;
            }
            if (planeY + canvas.imageHeight(43) < canvas.imageHeight(2)) {
                confirmed = true;
                state = 9;
                resetAim();
                animDone = true;
                players[currentPlayer].axisTurns = 0;
                players[currentPlayer].action = 0;
                animationDone = false;
                players[currentPlayer].strikeArrived = false;
                animTimer = 0;
            }
        }
        // Cycles the plane sprite through frames 1..4.
        if (planeFrame < 4) {
            planeFrame++;
        } else {
            planeFrame = 1;
        }
        canvas.restoreClip();
    }

    final void drawOptionRow(int x, int y) {
        canvas.setFont(0, 1, 8);
        if (optionsIndex == 3) {
            canvas.graphics.setColor(255, 255, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.drawText(1, x, y, new StringBuffer().append(canvas.texts[3]).append(":").toString(), 1);
        canvas.graphics.drawLine(x + 5, y + lineHeight * 2 + 6, canvas.screenWidth - x - 5, y + lineHeight * 2 + 6);
        canvas.graphics.setColor(0, 0, 0);
        canvas.graphics.drawLine(x + 6, y + lineHeight * 2 + 5, canvas.screenWidth - x - 4, y + lineHeight * 2 + 5);
        canvas.setFont(0, 0, 8);
        canvas.graphics.setColor(255, 255, 255);
        if (hintsEnabled) {
            canvas.drawText(1, canvas.screenWidth - x, y + lineHeight, canvas.texts[41], -1);
            return;
        }
        canvas.drawText(1, canvas.screenWidth - x, y + lineHeight, canvas.texts[42], -1);
    }

    /**
     * Plays one frame of the explosion on a cell. With an armed weapon of type 3, it instead
     * reveals each torpedo cell whose segment flag is set.
     */
    final void animateCell(int col, int row) {
        if (players[currentPlayer].weaponType == 3 & players[currentPlayer].specialActive) {
            specialIndex = 0;
            while (specialIndex < targetCount) {
                if (flagCols[specialIndex] == col & flagRows[specialIndex] == row & cellFlags[specialIndex]) {
                    players[activePlayer].grid[col][row] = 1;
                }
                specialIndex++;
            }
            return;
        }
        // This reduces to boardSize * row + col. With boardSize 15, row 2 col 3 gives 15 * 2
        // + 3 = 33. effectCodes and effectTimes are indexed by it.
        cellNumber = boardSize * (row + 1) - (boardSize - col);
        // Only one cell animates at a time, and -1 means none. A landed shot overrides the lock.
        if (animatingCell == cellNumber | animatingCell == -1 | animationDone) {
            animatingCell = cellNumber;
            int x = boardX + (cellWidth * col + col - 5);
            int y = boardY + (cellHeight * row + row - 5);
            // Frames are 21 pixels wide in one strip. The strip is shifted left by 21 * frame and
            // clipped to one 21x21 window, then the clip is reset to the full screen.
            canvas.graphics.setClip(x, y, 21, 21);
            canvas.drawImage(19, x - 21 * effectCodes[cellNumber], y, canvas.anchorTopLeft);
            canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            if (System.currentTimeMillis() > effectTimes[cellNumber] + players[currentPlayer].frameDelay) {
                effectTimes[cellNumber] = System.currentTimeMillis();
                if (effectCodes[cellNumber] < maxFrames) {
                    effectCodes[cellNumber]++;
                    return;
                }
                // After the last frame the cell is marked revealed (1) and the lock is freed
                // before advanceTurn runs.
                effectCodes[cellNumber] = 0;
                animatingCell = -1;
                players[activePlayer].grid[col][row] = 1;
                advanceTurn();
            }
        }
    }

    /**
     * Only in game mode 1, and only for these two exact names.
     */
    final boolean isCheatName() {
        if ((gameModality == 1)
                & ((players[currentPlayer].name.compareTo("SKAPPA") == 0)
                        | (players[currentPlayer].name.compareTo("INPETTO") == 0))) {
            return true;
        }
        return false;
    }

    /**
     * Blocks in its own loop, redrawing every 110 ms until versusDone is set by the input or
     * back-key handlers. The scroll position is reset afterwards.
     */
    final void runEraSelect() {
        if (!canvas.isShown) {
            return;
        }
        while (!versusDone) {
            canvas.prepareFrame(1, true);
            canvas.graphics.setColor(50, 50, 50);
            canvas.graphics.fillRect(0, 0, canvas.screenWidth, 15);
            canvas.graphics.fillRect(0, canvas.screenHeight - 15, canvas.screenWidth, canvas.screenHeight - 15);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect(0, 15, canvas.screenWidth, canvas.screenHeight - 30);
            canvas.drawImage(81, 0, 20, canvas.anchorTopLeft);
            drawTabBar();
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawText(0, canvas.centerX, 2, canvas.texts[19], 0);
            canvas.drawText(0, 1, canvas.screenHeight - canvas.fontHeight() + 2, canvas.texts[16], 1);
            canvas.drawText(0, canvas.screenWidth - 1 - canvas.textWidth(canvas.texts[18]),
                    canvas.screenHeight - canvas.fontHeight() + 2, canvas.texts[18], 1);
            canvas.transitionActive = false;
            animateTransition();
            if (canvas.transitionMode == transitionShown) {
                handleEraSelectKeys();
            }
            refreshScreen();
            canvas.sleep(110);
        }
        levelOffset = 0;
        helpScroll = 0;
    }

    /**
     * Loops until the AI finds a move or gives up. The pattern in markType[aiMoveIndex] picks
     * the search order: 0 vertical, 1 horizontal, 2 all four ways.
     */
    final void runAiTurn() {
        aiTurnDone = false;
        aiMoveMade = false;
        // axisTurns counts the turns of a target's axis in this search: once the second axis
        // has failed too (a ship sunk since the list was made), it moves on.
        players[currentPlayer].axisTurns = 0;
        while (!aiMoveMade & !aiTurnDone) {
            switch (markType[aiMoveIndex]) {
            case 0:
                if (findTargetDown()) {
                    aiMoveMade = true;
                    continue;
                }
                if (findTargetUp()) {
                    aiMoveMade = true;
                    continue;
                }
                // Once the axis has turned, it moves on to the next planned target and restarts the scan.
                // When no targets are left the turn passes.
                if (players[currentPlayer].axisTurns > 0) {
                    if (aiMoveIndex < cellCount - 1) {
                        aiMoveIndex++;
                        aiScanCol = 0;
                        aiScanRow = 0;
                        continue;
                    }
                    aiTurnDone = true;
                    continue;
                }
                toggleSearchAxis(aiMoveIndex);
                players[currentPlayer].axisTurns++;
                continue;
            case 1:
                if (findTargetRight()) {
                    aiMoveMade = true;
                    continue;
                }
                if (findTargetLeft()) {
                    aiMoveMade = true;
                    continue;
                }
                if (players[currentPlayer].axisTurns > 0) {
                    if (aiMoveIndex < cellCount - 1) {
                        aiMoveIndex++;
                        aiScanCol = 0;
                        aiScanRow = 0;
                        continue;
                    }
                    aiTurnDone = true;
                    continue;
                }
                toggleSearchAxis(aiMoveIndex);
                players[currentPlayer].axisTurns++;
                continue;
            case 2:
                if (findTargetDown()) {
                    aiMoveMade = true;
                    continue;
                }
                if (findTargetRight()) {
                    aiMoveMade = true;
                    continue;
                }
                if (findTargetUp()) {
                    aiMoveMade = true;
                    continue;
                }
                if (findTargetLeft()) {
                    aiMoveMade = true;
                    continue;
                }
                // Pattern 2 with all four directions blocked ends the turn without firing.
                aiMoveMade = false;
                aiTurnDone = true;
                continue;
            default:
                continue;
            }
        }
        // Fires only if a move was found. Otherwise the turn goes to the other player.
        if (!aiTurnDone) {
            findNextTarget(true);
            return;
        }
        pickRandomCell();
    }

    // Cell values from 20 to 50 are ship parts that have not been hit yet.
    final boolean hasUnrevealedShips() {
        for (int col = 0; col < boardSize; col++) {
            for (int row = 0; row < boardSize; row++) {
                int cell = players[activePlayer].grid[col][row];
                if ((cell >= 20) & (cell <= 50)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Negates only the first cell holding value, scanning by column and then by row. row is reset
     * for each column so every column is scanned from the top.
     */
    final void negateFirstCell(int value) {
        boolean found = false;
        int row = 0;
        for (int col = 0; (col < boardSize) & !found; col++) {
            for (; (row < boardSize) & !found; row++) {
                if (players[activePlayer].grid[col][row] == value) {
                    players[activePlayer].grid[col][row] = -players[activePlayer].grid[col][row];
                    found = true;
                }
            }
            row = 0;
        }
    }

    // Returns the position of the n-th occurrence of ch, or 0 when there is none.
    final int indexOfNth(String text, int n, char ch) {
        int index = 0;
        int count = 0;
        for (int pos = 0; (pos < text.length()) & (count < n); pos++) {
            if (text.charAt(pos) == ch && ++count == n) {
                index = pos;
            }
        }
        return index;
    }

    /**
     * Sets explosion length, AI accuracy, AI delay and level offset for era 1..3. Any other
     * value leaves them unchanged.
     */
    final void applyEraSettings() {
        switch (era) {
        case 1:
            maxFrames = 7;
            aiAccuracy = 6;
            aiDelay = 3;
            levelOffset = 0;
            return;
        case 2:
            maxFrames = 7;
            aiAccuracy = 7;
            aiDelay = 3;
            levelOffset = 3;
            return;
        case 3:
            maxFrames = 5;
            aiAccuracy = 6;
            aiDelay = 6;
            levelOffset = 6;
            break;
        default:
            break;
        }
    }

    // Splits text into lines that fit the width; a "*" word ends the text and the
    // digit right before it gives the display time in seconds.
    final String[] wrapText(String text, int maxWidth) {
        String[] lines = new String[50];
        for (int k = 0; k < 50; k++) {
            lines[k] = "";
        }
        lineCount = 0;
        boolean done = false;
        int start = 0;
        int wordNumber = 1;
        int end = indexOfNth(text, 1, ' ');
        lineGroups = 0;
        while (!done) {
            String word = text.substring(start, end);
            if (word.compareTo("*") == 0) {
                // For example, "... go 4 * " gives 4000 ms. With lineCount 3 the text is shown in
                // (3 + 2) / 2 = 2 groups of 2000 ms each.
                messageDuration = Integer.parseInt(lines[lineCount].substring(lines[lineCount].length() - 1));
                messageDuration *= 1000;
                if (lineCount > 1) {
                    lineGroups = (lineCount + 2) / 2;
                    messageDuration /= lineGroups;
                } else {
                    lineGroups = 1;
                }
                // Drops the duration digit so it is not shown.
                lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
                done = true;
            } else {
                // A word that would pass maxWidth minus the margin starts a new line, even when
                // the current line is empty.
                if (canvas.textWidth(new StringBuffer().append(lines[lineCount]).append(" ").append(word)
                        .toString()) > maxWidth - textMargin) {
                    lineCount++;
                }
                lines[lineCount] = new StringBuffer().append(lines[lineCount]).append(" ").append(word).toString();
                start = end + 1;
                wordNumber++;
            }
            end = indexOfNth(text, wordNumber, ' ');
        }
        return lines;
    }

    /**
     * Clears the AI's target memory. The loop fills 10 slots, so markX, markY, markType
     * and cellMarked need at least 10 entries.
     */
    final void initGameState() {
        lastTarget = -1;
        targetX = -1;
        targetY = -1;
        targetFound = false;
        bombingCycles = 0;
        aiMoveIndex = -1;
        alarmTime = -1L;
        shotDelayPending = false;
        candidateRow = 0;
        cpuTurnEnded = false;
        // rescanTargets starts true for every new game.
        rescanTargets = true;
        for (int i = 0; i < 10; i++) {
            markX[i] = -1;
            markY[i] = -1;
            markType[i] = -1;
            cellMarked[i] = false;
        }
    }

    /**
     * Puts the cursor on the board edge the shot enters from, at its middle. With boardSize 15
     * that is index 7.
     */
    final void placeCursorAtEdge() {
        switch (direction) {
        case 1:
            aimCol = (boardSize - 1) / 2;
            aimRow = 0;
            return;
        case 2:
            aimCol = boardSize - 1;
            aimRow = (boardSize - 1) / 2;
            return;
        case 3:
            aimCol = (boardSize - 1) / 2;
            aimRow = boardSize - 1;
            return;
        case 4:
            aimCol = 0;
            aimRow = (boardSize - 1) / 2;
            break;
        default:
            break;
        }
    }

    /**
     * Loads the localised data table chosen by localeIndex, then sets the defaults. The negative
     * marks are cell codes for hits, misses and the like.
     */
    final void initGame() {
        shipOffsetX = new int[3][4];
        shipOffsetY = new int[3][4];
        shipOffsetXAlt = new int[3][4];
        shipOffsetYAlt = new int[3][4];
        era = 1;
        // The load must come before initShipOffsets and any drawing that reads dataTable.
        canvas.loadData(new StringBuffer().append("/data/cap0").append(Integer.toString(canvas.language))
                .append(".dat").toString(), -1, -1, canvas.messages, 0, 320);
        maxShipClass = 4;
        fleetSize = 5;
        state = 0;
        players[0] = new Player();
        players[1] = new Player();
        hitMark = -1;
        missMark = -2;
        sunkMark = -3;
        mineMark = -4;
        radarMark = -6;
        shieldMark = -7;
        wreckMark = -5;
        spriteCount = 42;
        cellWidth = 10;
        cellHeight = 10;
        aimImageOffset = 0;
        vibration = false;
        musicOn = false;
        soundLoaded = false;
        showHints = true;
        turnCount = 0;
        scorePlayer = 0;
        scoreOpponent = 0;
        stateTicks = 0;
        initShipOffsets();
    }

    final void resetPlayers() {
        currentPlayer = 0;
        activePlayer = 1;
    }

    // Per-era pixel offsets of the ship images, by ship class.
    final void initShipOffsets() {
        shipOffsetX[0][0] = -1;
        shipOffsetY[0][0] = -3;
        shipOffsetX[0][1] = -1;
        shipOffsetY[0][1] = -3;
        shipOffsetX[0][2] = -4;
        shipOffsetY[0][2] = -4;
        shipOffsetX[0][3] = -1;
        shipOffsetY[0][3] = -6;
        shipOffsetXAlt[0][0] = -4;
        shipOffsetYAlt[0][0] = 0;
        shipOffsetXAlt[0][1] = -4;
        shipOffsetYAlt[0][1] = 0;
        shipOffsetXAlt[0][2] = -6;
        shipOffsetYAlt[0][2] = 1;
        shipOffsetXAlt[0][3] = -10;
        shipOffsetYAlt[0][3] = 0;
        shipOffsetX[1][0] = 0;
        shipOffsetY[1][0] = 0;
        shipOffsetX[1][1] = 0;
        shipOffsetY[1][1] = 0;
        shipOffsetX[1][2] = 0;
        shipOffsetY[1][2] = 0;
        shipOffsetX[1][3] = 1;
        shipOffsetY[1][3] = 0;
        shipOffsetXAlt[1][0] = 0;
        shipOffsetYAlt[1][0] = 0;
        shipOffsetXAlt[1][1] = 0;
        shipOffsetYAlt[1][1] = 1;
        shipOffsetXAlt[1][2] = 0;
        shipOffsetYAlt[1][2] = 2;
        shipOffsetXAlt[1][3] = -2;
        shipOffsetYAlt[1][3] = 3;
        shipOffsetX[2][0] = 1;
        shipOffsetY[2][0] = -3;
        shipOffsetX[2][1] = -1;
        shipOffsetY[2][1] = -1;
        shipOffsetX[2][2] = -4;
        shipOffsetY[2][2] = -6;
        shipOffsetX[2][3] = -2;
        shipOffsetY[2][3] = 0;
        shipOffsetXAlt[2][0] = -3;
        shipOffsetYAlt[2][0] = 1;
        shipOffsetXAlt[2][1] = -2;
        shipOffsetYAlt[2][1] = 0;
        shipOffsetXAlt[2][2] = -8;
        shipOffsetYAlt[2][2] = -2;
        shipOffsetXAlt[2][3] = -3;
        shipOffsetYAlt[2][3] = 1;
    }

	// Cells holding 0 or 2..5 get 200 added to mark them as attacked.
	final void prepareAttack() {
		// State 1 marks a plus shape reaching two cells each way. State 2 marks a pattern set by
		// direction. State 3 marks a line of ten cells and records each marked cell.
		switch (players[currentPlayer].weaponType) {
		case 1:
			// Because & binds tighter than |, this reads as "== 0, or between 2 and 5".
			if ((((players[activePlayer].grid[aimCol][aimRow] == 0) | (players[activePlayer].grid[aimCol][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow] = players[activePlayer].grid[aimCol][aimRow] + 200;
			}
			// Reaches aimCol - 2 and aimCol + 2, so aimCol must lie between 2 and the grid
			// length minus 3. The same holds for aimRow.
			if ((((players[activePlayer].grid[aimCol - 1][aimRow] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol - 1][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol - 1][aimRow] = players[activePlayer].grid[aimCol - 1][aimRow] + 200;
			}
			if ((((players[activePlayer].grid[aimCol - 2][aimRow] == 0) | (players[activePlayer].grid[aimCol - 2][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol - 2][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol - 2][aimRow] = players[activePlayer].grid[aimCol - 2][aimRow] + 200;
			}
			if ((((players[activePlayer].grid[aimCol][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol][aimRow - 1] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow - 1] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow - 1] = players[activePlayer].grid[aimCol][aimRow - 1] + 200;
			}
			if ((((players[activePlayer].grid[aimCol][aimRow - 2] == 0) | (players[activePlayer].grid[aimCol][aimRow - 2] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow - 2] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow - 2] = players[activePlayer].grid[aimCol][aimRow - 2] + 200;
			}
			if ((((players[activePlayer].grid[aimCol + 1][aimRow] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol + 1][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol + 1][aimRow] = players[activePlayer].grid[aimCol + 1][aimRow] + 200;
			}
			if ((((players[activePlayer].grid[aimCol + 2][aimRow] == 0) | (players[activePlayer].grid[aimCol + 2][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol + 2][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol + 2][aimRow] = players[activePlayer].grid[aimCol + 2][aimRow] + 200;
			}
			if ((((players[activePlayer].grid[aimCol][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol][aimRow + 1] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow + 1] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow + 1] = players[activePlayer].grid[aimCol][aimRow + 1] + 200;
			}
			if ((((players[activePlayer].grid[aimCol][aimRow + 2] == 0) | (players[activePlayer].grid[aimCol][aimRow + 2] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow + 2] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow + 2] = players[activePlayer].grid[aimCol][aimRow + 2] + 200;
			}
			// The drawing position is shifted two cells from the grid index, and the one-pixel
			// term adds a gap between cells. With boardX 10, cellWidth 16 and cellRow 3, cellX is
			// 10 + 32 + 2 = 44.
			cellRow = aimCol + 2;
			cellCol = aimRow + 2;
			cellX = boardX + cellWidth * (cellRow - 1) + (cellRow - 1);
			cellY = boardY + cellHeight * (cellCol - 1) + (cellCol - 1);

			// This picks the side with more room. With boardSize 15 the first branch runs while
			// cellCol - 2 is below 7.
			if (((boardSize - 1) - (cellCol - 2)) > (cellCol - 2)) {
				drawX = cellX;
				drawY = canvas.offsetY;
				shadowX = drawX - 5;
				shadowY = canvas.offsetY;
				drawY += canvas.imageHeight(43);
			} else {
				drawX = 0;
				drawY = cellY;
				shadowX = 0;
				shadowY = drawY - 5;
				drawX -= (canvas.imageWidth(43) / 3);
			}

			// Both branches end by setting delay 40 and phase 9, so whatever reads phase 9 sees
			// the same start state from states 1 and 2.
			players[currentPlayer].delay = 40;
			players[currentPlayer].phase = 9;
			// The flash counters are reset so the new attack's flash animation starts from zero.
			flashCount = 0;
			flashStep = 0;
			flashStart = 0;
			flashDelay = 0;
			break;

		case 2:

			// The tick counters are cleared before this attack's animation reads them.
			propellerFrame = 0;
			lastTickTime = 0;

			cellRow = aimCol + 2;
			cellCol = aimRow + 2;
			cellX = boardX + cellWidth * (cellRow - 1) + (cellRow - 1);
			cellY = boardY + cellHeight * (cellCol - 1) + (cellCol - 1);
			// Directions 1 and 3 place the graphic from the top, and 2 and 4 from the left,
			// matching the axis the pattern spreads along.
			if ((direction == dirUp) | (direction == dirDown)) {
				drawX = cellX;
				drawY = canvas.offsetY;
				shadowX = drawX - 5;
				shadowY = drawY;
				drawY += canvas.imageHeight(44) / 2 - cellHeight * 2;
			} else {
				drawX = canvas.offsetX;
				drawY = cellY;
				shadowX = drawX;
				shadowY = drawY - 5;
				drawX += (canvas.imageWidth(44)) - cellWidth * 2;
			}

			players[currentPlayer].delay = 40;
			players[currentPlayer].phase = 9;

			// The centre cell is marked before the directional cells. Its later repeats at this
			// cell have no further effect, since a marked cell's value is already above 5.
			if ((((players[activePlayer].grid[aimCol][aimRow] == 0) | (players[activePlayer].grid[aimCol][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow] = players[activePlayer].grid[aimCol][aimRow] + 200;
			}

			switch (direction) {
			case 1:
				// Direction 1 reaches three columns each side and one row back, so aimCol needs
				// three cells of margin on both sides and aimRow must be at least 1.
				if ((((players[activePlayer].grid[aimCol - 2][aimRow] == 0) | (players[activePlayer].grid[aimCol - 2][aimRow] >= 2)
						& (players[activePlayer].grid[aimCol - 2][aimRow] <= 5)))) {
					players[activePlayer].grid[aimCol - 2][aimRow] = players[activePlayer].grid[aimCol - 2][aimRow] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 2][aimRow] == 0) | (players[activePlayer].grid[aimCol + 2][aimRow] >= 2)
						& (players[activePlayer].grid[aimCol + 2][aimRow] <= 5)))) {
					players[activePlayer].grid[aimCol + 2][aimRow] = players[activePlayer].grid[aimCol + 2][aimRow] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 3][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol - 3][aimRow - 1] >= 2)
						& (players[activePlayer].grid[aimCol - 3][aimRow - 1] <= 5)))) {
					players[activePlayer].grid[aimCol - 3][aimRow - 1] = players[activePlayer].grid[aimCol - 3][aimRow - 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 1][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow - 1] >= 2)
						& (players[activePlayer].grid[aimCol - 1][aimRow - 1] <= 5)))) {
					players[activePlayer].grid[aimCol - 1][aimRow - 1] = players[activePlayer].grid[aimCol - 1][aimRow - 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 1][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow - 1] >= 2)
						& (players[activePlayer].grid[aimCol + 1][aimRow - 1] <= 5)))) {
					players[activePlayer].grid[aimCol + 1][aimRow - 1] = players[activePlayer].grid[aimCol + 1][aimRow - 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 3][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol + 3][aimRow - 1] >= 2)
						& (players[activePlayer].grid[aimCol + 3][aimRow - 1] <= 5)))) {
					players[activePlayer].grid[aimCol + 3][aimRow - 1] = players[activePlayer].grid[aimCol + 3][aimRow - 1] + 200;
				}
				break;
			case 2:
				// Direction 2 reaches three rows each side, at aimRow - 3 and aimRow + 3, and
				// one column ahead.
				if ((((players[activePlayer].grid[aimCol][aimRow - 2] == 0) | (players[activePlayer].grid[aimCol][aimRow - 2] >= 2)
						& (players[activePlayer].grid[aimCol][aimRow - 2] <= 5)))) {
					players[activePlayer].grid[aimCol][aimRow - 2] = players[activePlayer].grid[aimCol][aimRow - 2] + 200;
				}
				if ((((players[activePlayer].grid[aimCol][aimRow + 2] == 0) | (players[activePlayer].grid[aimCol][aimRow + 2] >= 2)
						& (players[activePlayer].grid[aimCol][aimRow + 2] <= 5)))) {
					players[activePlayer].grid[aimCol][aimRow + 2] = players[activePlayer].grid[aimCol][aimRow + 2] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 1][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow + 1] >= 2)
						& (players[activePlayer].grid[aimCol + 1][aimRow + 1] <= 5)))) {
					players[activePlayer].grid[aimCol + 1][aimRow + 1] = players[activePlayer].grid[aimCol + 1][aimRow + 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 1][aimRow + 3] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow + 3] >= 2)
						& (players[activePlayer].grid[aimCol + 1][aimRow + 3] <= 5)))) {
					players[activePlayer].grid[aimCol + 1][aimRow + 3] = players[activePlayer].grid[aimCol + 1][aimRow + 3] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 1][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow - 1] >= 2)
						& (players[activePlayer].grid[aimCol + 1][aimRow - 1] <= 5)))) {
					players[activePlayer].grid[aimCol + 1][aimRow - 1] = players[activePlayer].grid[aimCol + 1][aimRow - 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 1][aimRow - 3] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow - 3] >= 2)
						& (players[activePlayer].grid[aimCol + 1][aimRow - 3] <= 5)))) {
					players[activePlayer].grid[aimCol + 1][aimRow - 3] = players[activePlayer].grid[aimCol + 1][aimRow - 3] + 200;
				}
				break;
			case 3:
				// Direction 3 mirrors direction 1 on the row after aimRow instead of the row
				// before.
				if ((((players[activePlayer].grid[aimCol - 2][aimRow] == 0) | (players[activePlayer].grid[aimCol - 2][aimRow] >= 2)
						& (players[activePlayer].grid[aimCol - 2][aimRow] <= 5)))) {
					players[activePlayer].grid[aimCol - 2][aimRow] = players[activePlayer].grid[aimCol - 2][aimRow] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 2][aimRow] == 0) | (players[activePlayer].grid[aimCol + 2][aimRow] >= 2)
						& (players[activePlayer].grid[aimCol + 2][aimRow] <= 5)))) {
					players[activePlayer].grid[aimCol + 2][aimRow] = players[activePlayer].grid[aimCol + 2][aimRow] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 3][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol - 3][aimRow + 1] >= 2)
						& (players[activePlayer].grid[aimCol - 3][aimRow + 1] <= 5)))) {
					players[activePlayer].grid[aimCol - 3][aimRow + 1] = players[activePlayer].grid[aimCol - 3][aimRow + 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 1][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow + 1] >= 2)
						& (players[activePlayer].grid[aimCol - 1][aimRow + 1] <= 5)))) {
					players[activePlayer].grid[aimCol - 1][aimRow + 1] = players[activePlayer].grid[aimCol - 1][aimRow + 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 1][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol + 1][aimRow + 1] >= 2)
						& (players[activePlayer].grid[aimCol + 1][aimRow + 1] <= 5)))) {
					players[activePlayer].grid[aimCol + 1][aimRow + 1] = players[activePlayer].grid[aimCol + 1][aimRow + 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol + 3][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol + 3][aimRow + 1] >= 2)
						& (players[activePlayer].grid[aimCol + 3][aimRow + 1] <= 5)))) {
					players[activePlayer].grid[aimCol + 3][aimRow + 1] = players[activePlayer].grid[aimCol + 3][aimRow + 1] + 200;
				}
				break;
			case 4:
				// Direction 4 mirrors direction 2 on the column before aimCol.
				if ((((players[activePlayer].grid[aimCol][aimRow - 2] == 0) | (players[activePlayer].grid[aimCol][aimRow - 2] >= 2)
						& (players[activePlayer].grid[aimCol][aimRow - 2] <= 5)))) {
					players[activePlayer].grid[aimCol][aimRow - 2] = players[activePlayer].grid[aimCol][aimRow - 2] + 200;
				}
				if ((((players[activePlayer].grid[aimCol][aimRow + 2] == 0) | (players[activePlayer].grid[aimCol][aimRow + 2] >= 2)
						& (players[activePlayer].grid[aimCol][aimRow + 2] <= 5)))) {
					players[activePlayer].grid[aimCol][aimRow + 2] = players[activePlayer].grid[aimCol][aimRow + 2] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 1][aimRow + 1] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow + 1] >= 2)
						& (players[activePlayer].grid[aimCol - 1][aimRow + 1] <= 5)))) {
					players[activePlayer].grid[aimCol - 1][aimRow + 1] = players[activePlayer].grid[aimCol - 1][aimRow + 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 1][aimRow + 3] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow + 3] >= 2)
						& (players[activePlayer].grid[aimCol - 1][aimRow + 3] <= 5)))) {
					players[activePlayer].grid[aimCol - 1][aimRow + 3] = players[activePlayer].grid[aimCol - 1][aimRow + 3] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 1][aimRow - 1] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow - 1] >= 2)
						& (players[activePlayer].grid[aimCol - 1][aimRow - 1] <= 5)))) {
					players[activePlayer].grid[aimCol - 1][aimRow - 1] = players[activePlayer].grid[aimCol - 1][aimRow - 1] + 200;
				}
				if ((((players[activePlayer].grid[aimCol - 1][aimRow - 3] == 0) | (players[activePlayer].grid[aimCol - 1][aimRow - 3] >= 2)
						& (players[activePlayer].grid[aimCol - 1][aimRow - 3] <= 5)))) {
					players[activePlayer].grid[aimCol - 1][aimRow - 3] = players[activePlayer].grid[aimCol - 1][aimRow - 3] + 200;
				}
				break;
			default:
				break;
			}

			if ((((players[activePlayer].grid[aimCol][aimRow] == 0) | (players[activePlayer].grid[aimCol][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow] = players[activePlayer].grid[aimCol][aimRow] + 200;
			}

			if ((((players[activePlayer].grid[aimCol][aimRow] == 0) | (players[activePlayer].grid[aimCol][aimRow] >= 2)
					& (players[activePlayer].grid[aimCol][aimRow] <= 5)))) {
				players[activePlayer].grid[aimCol][aimRow] = players[activePlayer].grid[aimCol][aimRow] + 200;
			}

			// The banner and scroll values are reset on every attack so that no offsets carry over
			// from a previous animation.
			bomberX = canvas.screenWidth;
			bomberY = canvas.offsetY + padding;
			bannerY = canvas.offsetY + padding;
			bannerY2 = canvas.offsetY + padding;

			animState = 0;
			bomberDirX = 0;
			scrollX = 0;
			scrollY = 0;
			bombingCycles = 0;
			stateTicks = 0;
			scale = 1;

			switch (direction) {
			case 1:
				// For the horizontal directions the arrow starts partly off-screen, a quarter of
				// image 43's width to the left, level with the cell centre.
				planeX = -(canvas.imageWidth(43) / 4);
				planeY = cellY - cellHeight / 2;
				break;
			case 2:
				planeX = cellX - cellWidth / 2;
				planeY = canvas.offsetY + canvas.imageHeight(43);
				break;
			case 3:
				planeX = -(canvas.imageWidth(43) / 4);
				planeY = cellY - cellHeight / 2;
				break;
			case 4:
				planeX = cellX - cellWidth / 2;
				planeY = canvas.offsetY + canvas.imageHeight(43);
				break;
			default:
				break;
			}

			break;

		case 3:

			// Every counter and flag used by the line animation is reset here. The arrays filled
			// below are indexed from targetCount, so it must be 0 first.
			shotCount = 0;
			shotTime = 0;
			// Unlike states 1 and 2, this state uses the grid indices directly, with no +2 shift.
			cellRow = aimCol;
			cellCol = aimRow;
			active = true;
			retractPhase = false;
			targetCount = 0;
			bombingCycles = 0;
			blinkTime = 0;
			frameCounter = 0;
			blinkFrame = 0;
			launcherTime = 0;
			flashTime = 0;
			segmentCount = 0;
			extending = true;
			cellsStruck = 0;
			subTicks = 0;
			takeFlag = false;
			animationTime = 0;
			bomberDirY = 0;
			animStep2 = 0;
			blinkPhase = 0;
			blinkTime = 0;
			trailIndex = 0;

			switch (direction) {
			case 1:
				// marks up to ten cells along the row, in order depending on the game mode
				for (int i = 0; i < 10; i++) {
					if (era == 2) {
						if ((((players[activePlayer].grid[aimCol][aimRow + i] == 0) | (players[activePlayer].grid[aimCol][aimRow + i] >= 2)
								& (players[activePlayer].grid[aimCol][aimRow + i] <= 5)))) {

							players[activePlayer].grid[aimCol][aimRow + i] = players[activePlayer].grid[aimCol][aimRow + i] + 200;
							// Only cells that were marked are recorded, so targetCount ends
							// between 0 and 10.
							flagCols[targetCount] = aimCol;
							flagRows[targetCount] = aimRow + i;
							cellFlags[targetCount] = false;
							targetCount++;
						}
					} else if ((((players[activePlayer].grid[aimCol][aimRow + 9 - i] == 0)
							| (players[activePlayer].grid[aimCol][aimRow + 9 - i] >= 2)
							& (players[activePlayer].grid[aimCol][aimRow + 9 - i] <= 5)))) {

						players[activePlayer].grid[aimCol][aimRow + 9 - i] = players[activePlayer].grid[aimCol][aimRow + 9 - i] + 200;
						flagCols[targetCount] = aimCol;
						flagRows[targetCount] = aimRow + 9 - i;
						cellFlags[targetCount] = false;
						targetCount++;
					}
				}
				// The highlight is clamped near the edges. When cellRow is below 2 the column
				// factor becomes 2: with cellRow 0 and cellWidth 16, cellX is boardX + 32.
				if (cellRow < 2)
					cellX = boardX + cellWidth * (cellRow + (2 - cellRow)) + cellRow;
				else {
					// Above boardSize - 2, which is 13, one cell is taken off so the highlight
					// stays inside the board.
					if (cellRow > ((boardSize - 1) - 1))
						cellX = boardX + cellWidth * (cellRow - 1) + cellRow;
					else
						cellX = boardX + cellWidth * (cellRow) + cellRow;
				}
				cellY = boardY + cellHeight * cellCol + cellCol;
				break;

			case 2:
				// Direction 2 runs the line toward lower first indices, so aimCol must be at
				// least 9.
				for (int i = 0; i < 10; i++) {
					if (era == 2) {
						if ((((players[activePlayer].grid[aimCol - i][aimRow] == 0) | (players[activePlayer].grid[aimCol - i][aimRow] >= 2)
								& (players[activePlayer].grid[aimCol - i][aimRow] <= 5)))) {

							players[activePlayer].grid[aimCol - i][aimRow] = players[activePlayer].grid[aimCol - i][aimRow] + 200;
							flagCols[targetCount] = aimCol - i;
							flagRows[targetCount] = aimRow;
							cellFlags[targetCount] = false;
							targetCount++;
						}
					} else if ((((players[activePlayer].grid[aimCol - 9 + i][aimRow] == 0)
							| (players[activePlayer].grid[aimCol - 9 + i][aimRow] >= 2)
							& (players[activePlayer].grid[aimCol - 9 + i][aimRow] <= 5)))) {

						players[activePlayer].grid[aimCol - 9 + i][aimRow] = players[activePlayer].grid[aimCol - 9 + i][aimRow] + 200;
						flagCols[targetCount] = aimCol - 9 + i;
						flagRows[targetCount] = aimRow;
						cellFlags[targetCount] = false;
						targetCount++;
					}
				}
				// This is the same edge clamp as for the row, applied to cellCol on the vertical
				// axis.
				if (cellCol < 2)
					cellY = boardY + cellHeight * (cellCol + (2 - cellCol)) + cellCol;
				else {
					if (cellCol > ((boardSize - 1) - 1))
						cellY = boardY + cellHeight * (cellCol - 1) + cellCol;
					else
						cellY = boardY + cellHeight * (cellCol) + cellCol;
				}
				cellX = boardX + cellWidth * (cellRow + 1) + cellRow;
				break;

			case 3:
				// Direction 3 runs the line toward lower second indices, so aimRow must be at
				// least 9.
				for (int i = 0; i < 10; i++) {
					if (era == 2) {
						if ((((players[activePlayer].grid[aimCol][aimRow - i] == 0) | (players[activePlayer].grid[aimCol][aimRow - i] >= 2)
								& (players[activePlayer].grid[aimCol][aimRow - i] <= 5)))) {

							players[activePlayer].grid[aimCol][aimRow - i] = players[activePlayer].grid[aimCol][aimRow - i] + 200;
							flagCols[targetCount] = aimCol;
							flagRows[targetCount] = aimRow - i;
							cellFlags[targetCount] = false;
							targetCount++;
						}
					} else if ((((players[activePlayer].grid[aimCol][aimRow - 9 + i] == 0)
							| (players[activePlayer].grid[aimCol][aimRow - 9 + i] >= 2)
							& (players[activePlayer].grid[aimCol][aimRow - 9 + i] <= 5)))) {

						players[activePlayer].grid[aimCol][aimRow - 9 + i] = players[activePlayer].grid[aimCol][aimRow - 9 + i] + 200;
						flagCols[targetCount] = aimCol;
						flagRows[targetCount] = aimRow - 9 + i;
						cellFlags[targetCount] = false;
						targetCount++;
					}
				}
				if (cellRow < 2)
					cellX = boardX + cellWidth * (cellRow + (2 - cellRow)) + cellRow;
				else {
					if (cellRow > ((boardSize - 1) - 1))
						cellX = boardX + cellWidth * (cellRow - 1) + cellRow;
					else
						cellX = boardX + cellWidth * (cellRow) + cellRow;
				}
				// The extra cellHeight moves this highlight one cell lower than in direction 1.
				cellY = boardY + cellHeight * cellCol + cellCol + cellHeight;
				break;

			case 4:
				// Direction 4 runs the line toward higher first indices, so aimCol + 9 must stay
				// inside the grid.
				for (int i = 0; i < 10; i++) {
					if (era == 2) {
						if ((((players[activePlayer].grid[aimCol + i][aimRow] == 0) | (players[activePlayer].grid[aimCol + i][aimRow] >= 2)
								& (players[activePlayer].grid[aimCol + i][aimRow] <= 5)))) {

							players[activePlayer].grid[aimCol + i][aimRow] = players[activePlayer].grid[aimCol + i][aimRow] + 200;
							flagCols[targetCount] = aimCol + i;
							flagRows[targetCount] = aimRow;
							cellFlags[targetCount] = false;
							targetCount++;
						}
					} else if ((((players[activePlayer].grid[aimCol + 9 - i][aimRow] == 0)
							| (players[activePlayer].grid[aimCol + 9 - i][aimRow] >= 2)
							& (players[activePlayer].grid[aimCol + 9 - i][aimRow] <= 5)))) {

						players[activePlayer].grid[aimCol + 9 - i][aimRow] = players[activePlayer].grid[aimCol + 9 - i][aimRow] + 200;
						flagCols[targetCount] = aimCol + 9 - i;
						flagRows[targetCount] = aimRow;
						cellFlags[targetCount] = false;
						targetCount++;
					}
				}

				if (cellCol < 2)
					cellY = boardY + cellHeight * (cellCol + (2 - cellCol)) + cellCol;
				else {
					if (cellCol > ((boardSize - 1) - 1))
						cellY = boardY + cellHeight * (cellCol - 1) + cellCol;
					else
						cellY = boardY + cellHeight * (cellCol) + cellCol;
				}
				cellX = boardX + cellWidth * cellRow + cellRow;
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

    // Reads the given section of the story file (sections end with "#") and wraps it to the width
    final void loadStory(int section, int maxWidth) {
        storyLineCount = 0;
        canvas.setFont(0, 0, 8);
        canvas.openTextFile(new StringBuffer().append("/story0").append(Integer.toString(canvas.language)).append(".txt").toString());
        boolean sectionDone = false;
        int lineCount = 0;
        if (section > 1) {
            for (int skipped = 1; skipped < section; skipped++) {
                for (String line = ""; line.compareTo("#") != 0; line = canvas.readLine()) {}
            }
        }
        while (!canvas.endOfFile & !sectionDone) {
            String line;
            if ((line = canvas.readLine()).compareTo("#") != 0) {
                while (canvas.textWidth(line) > maxWidth) {
                    storyText[lineCount] = canvas.fitText(line, maxWidth);
                    line = line.substring(storyText[lineCount].length(), line.length());
                    lineCount++;
                }
                storyText[lineCount] = line;
                lineCount++;
                continue;
            }
            sectionDone = true;
        }
        canvas.closeTextFile();
        storyLineCount = lineCount;
    }

    final void loadCaptainNames() {
        canvas.openTextFile("/data/capname.dat");
        int index = 0;
        while (!canvas.endOfFile) {
            if (!canvas.endOfFile) {
                eraCaptainNames[index] = canvas.readLine();
                index++;
            }
        }
        canvas.closeTextFile();
        captainNameScroll = 0;
        captainNameIndex = 0;
    }

    final void loadGameGraphics() {
        canvas.clearScreen();
        canvas.drawImage(81, 0, 0, canvas.anchorTopLeft);
        canvas.drawImage(80, 0, canvas.imageHeight(81), canvas.anchorTopLeft);
        switch (era) {
            case 1:
                canvas.loadingSteps = 47;
                break;
            case 2:
                canvas.loadingSteps = 49;
                break;
            case 3:
                canvas.loadingSteps = 50;
                break;
            default:
                break;
        }
        canvas.loadingProgress = 0;
        canvas.drawLoading(canvas.texts[36], 0);
        clearSlots();
        hurricaneFrames = 0;
        bomberFrames = 0;
        submarineFrames = 0;
        canvas.loadImage(15, "/pics/balloon");
        canvas.drawLoading(canvas.texts[36], 0);
        String prefix = "";
        switch (era) {
            case 1:
                canvas.loadImage(1, "/pics/mix_sea");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(36, "/pics/mix_special1");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(37, "/pics/mix_special2");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(38, "/pics/mix_signed_sp");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(11, "/pics/mix_signed");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(40, "/pics/1602submarine");
                canvas.loadAnimation(40, "/data/piratesub", 5);
                submarineFrames = 5;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(41, "/pics/1602sub");
                canvas.loadAnimation(41, "/data/cloud", 13);
                canvas.loadImage(43, "/pics/1602hurricane");
                canvas.loadAnimation(43, "/data/piratehurr", 1);
                hurricaneFrames = 3;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(44, "/pics/1602b29");
                canvas.loadAnimation(44, "/data/pirateb29", 18);
                bomberFrames = 18;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(61, "/pics/1602captain");
                canvas.loadAnimation(61, "/data/captain", 30);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(19, "/pics/mix_water");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(9, "/pics/mix_nostroke");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(10, "/pics/mix_stroke");
                canvas.drawLoading(canvas.texts[36], 0);
                prefix = "1602";
                break;
            case 2:
                canvas.loadImage(1, "/pics/mix_sea");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(36, "/pics/mix_special1");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(37, "/pics/mix_special2");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(38, "/pics/mix_signed_sp");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(11, "/pics/mix_signed");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(40, "/pics/1942submarine");
                canvas.loadAnimation(40, "/data/sub", 15);
                submarineFrames = 24;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(41, "/pics/1942wakev");
                canvas.loadAnimation(41, "/data/wakev", 26);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(42, "/pics/1942wakeh");
                canvas.loadAnimation(42, "/data/wakeh", 40);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(43, "/pics/1942hurricane");
                canvas.loadAnimation(43, "/data/hurricane", 1);
                hurricaneFrames = 1;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(44, "/pics/1942b29");
                canvas.loadAnimation(44, "/data/b29", 5);
                bomberFrames = 5;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(61, "/pics/1942captain");
                canvas.loadAnimation(61, "/data/captain", 30);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(19, "/pics/mix_water");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(9, "/pics/mix_nostroke");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(10, "/pics/mix_stroke");
                canvas.drawLoading(canvas.texts[36], 0);
                prefix = "1942";
                break;
            case 3:
                canvas.loadImage(1, "/pics/spacesea");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.usePalette = true;
                canvas.loadPalette("/data/special.pal");
                canvas.loadImage(36, "/pics/mix_special1");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadPalette("/data/signed.pal");
                canvas.loadImage(37, "/pics/mix_special2");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(38, "/pics/mix_signed_sp");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(11, "/pics/mix_signed");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.usePalette = false;
                canvas.loadImage(98, "/pics/2323starbg");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(40, "/pics/2323submarine");
                canvas.loadAnimation(40, "/data/spacesub", 40);
                submarineFrames = 42;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(42, "/pics/2323subshots");
                canvas.loadAnimation(42, "/data/subshots", 25);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(43, "/pics/2323hurricane");
                canvas.loadAnimation(43, "/data/spacehurricane", 1);
                hurricaneFrames = 1;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(44, "/pics/2323b29");
                canvas.loadAnimation(44, "/data/spaceb29", 3);
                bomberFrames = 11;
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(41, "/pics/2323getbeam");
                canvas.loadAnimation(41, "/data/beam", 13);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(61, "/pics/2323captain");
                canvas.loadAnimation(61, "/data/captain", 30);
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(19, "/pics/2323water");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(9, "/pics/2323nostroke");
                canvas.drawLoading(canvas.texts[36], 0);
                canvas.loadImage(10, "/pics/2323stroke");
                canvas.drawLoading(canvas.texts[36], 0);
                prefix = "2323";
                break;
            default:
                break;
        }
        canvas.loadImage(50, new StringBuffer().append("/pics/").append(prefix).append("ico_bigbomb").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(51, new StringBuffer().append("/pics/").append(prefix).append("ico_bomb").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(52, new StringBuffer().append("/pics/").append(prefix).append("ico_sub").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(2, new StringBuffer().append("/pics/").append(prefix).append("game_up_left").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(3, new StringBuffer().append("/pics/").append(prefix).append("game_up_center").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(4, new StringBuffer().append("/pics/").append(prefix).append("game_up_right").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(5, new StringBuffer().append("/pics/").append(prefix).append("game_down").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(6, new StringBuffer().append("/pics/").append(prefix).append("game_left").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(7, new StringBuffer().append("/pics/").append(prefix).append("game_right").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 2, new StringBuffer().append("/pics/").append(prefix).append("ship2h").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 12, new StringBuffer().append("/pics/").append(prefix).append("ship2v").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 3, new StringBuffer().append("/pics/").append(prefix).append("ship3h").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 13, new StringBuffer().append("/pics/").append(prefix).append("ship3v").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 4, new StringBuffer().append("/pics/").append(prefix).append("ship4h").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 14, new StringBuffer().append("/pics/").append(prefix).append("ship4v").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 5, new StringBuffer().append("/pics/").append(prefix).append("ship5h").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(shipSpriteBase + 15, new StringBuffer().append("/pics/").append(prefix).append("ship5v").toString());
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(20, new StringBuffer().append("/pics/").append(prefix).append("explosion").toString());
        canvas.drawLoading(canvas.texts[36], 0);
    }

    final void loadMenuGraphics() {
        canvas.clearScreen();
        canvas.drawImage(81, 0, 0, canvas.anchorTopLeft);
        canvas.drawImage(80, 0, canvas.imageHeight(81), canvas.anchorTopLeft);
        canvas.loadingSteps = 13;
        canvas.loadingProgress = 0;
        canvas.drawLoading(canvas.texts[36], 0);
        loadCaptainNames();
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 1, "/pics/darker");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 2, "/pics/date");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 3, "/pics/choice1");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 4, "/pics/choice2");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 5, "/pics/choice3");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 6, "/pics/grid");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(16, "/pics/menu_up");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(17, "/pics/menu_down");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 7, "/pics/gamemode01");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 8, "/pics/gamemode02");
        canvas.drawLoading(canvas.texts[36], 0);
        canvas.loadImage(menuSpriteBase + 9, "/pics/gamemode03");
        canvas.drawLoading(canvas.texts[36], 0);
    }

    // Loads the settings record store, or the defaults when it is empty
    final void loadSettings() {
        canvas.openRecordStore("TBSett");
        if (canvas.countRecords(canvas.recordStore) == 0) {
            difficulty = 0;
            canvas.volume = 100;
            playerName = new StringBuffer().append(canvas.texts[25]).append(" 1").toString();
            hintsEnabled = true;
        } else {
            difficulty = Integer.parseInt(canvas.readRecord(1));
            canvas.volume = Integer.parseInt(canvas.readRecord(2));
            playerName = canvas.readRecord(3);
            if (canvas.readRecord(4).compareTo("true") == 0) {
                hintsEnabled = true;
            } else {
                hintsEnabled = false;
            }
        }
        canvas.closeRecordStore();
    }

    final void loadStoryState() {
        if (debug) {
            System.out.println("LoadStoryState");
        }
        canvas.loadingProgress = 0;
        canvas.loadingSteps = 12;
        loadSettings();
        canvas.drawLoading("", -30);
        canvas.openRecordStore("TBSett");
        canvas.drawLoading("", -30);
        gameModality = Integer.parseInt(canvas.readRecord(6));
        canvas.drawLoading("", -30);
        playerCount = Integer.parseInt(canvas.readRecord(7));
        canvas.drawLoading("", -30);
        era = Integer.parseInt(canvas.readRecord(8));
        // The story section follows the era, as it does after each era's story is confirmed.
        textId = era;
        canvas.drawLoading("", -30);
        players[0].name = canvas.readRecord(9);
        canvas.drawLoading("", -30);
        players[1].name = canvas.readRecord(10);
        canvas.drawLoading("", -30);
        roundNumber = Integer.parseInt(canvas.readRecord(11));
        canvas.drawLoading("", -30);
        battleNumber = Integer.parseInt(canvas.readRecord(12));
        canvas.drawLoading("", -30);
        players[0].rank = Integer.parseInt(canvas.readRecord(13));
        canvas.drawLoading("", -30);
        players[1].rank = Integer.parseInt(canvas.readRecord(14));
        canvas.drawLoading("", -30);
        canvas.closeRecordStore();
        canvas.drawLoading("", -30);
    }

    public final void runMain() {
        canvas.setupDisplay();
        keyUp = GameCanvas.KEY_UP;
        keyDown = GameCanvas.KEY_DOWN;
        keyLeft = GameCanvas.KEY_LEFT;
        keyRight = GameCanvas.KEY_RIGHT;
        keyFire = GameCanvas.KEY_FIRE;
        keyBack = GameCanvas.KEY_SOFT_LEFT;
        keyConfirm = GameCanvas.KEY_SOFT_RIGHT;
        keySoftRight = GameCanvas.KEY_SOFT_RIGHT;
        menuSpriteBase = 70;
        shipSpriteBase = 20;
        stageTitleBase = 16;
        canvas.loadTexts();
        canvas.topEdge = 0;
        canvas.bottomEdge = canvas.screenHeight;
        canvas.openResourceFile("/pics/battleship.res");
        canvas.initMusic(1, true);
        canvas.loadImage(81, "/pics/title");
        canvas.loadImage(80, "/pics/splash");
        loadMenuGraphics();
        initGame();
        exitRequested = false;
        modeMenuDone = false;
        storyMode = false;
        gamePaused = false;
        mainMenuDone = false;
        showOptions = false;
        keyLocked = false;
        showCredits = false;
        showHelp = false;
        soundChanged = false;
        optionsIndex = 0;
        roundNumber = 1;
        menuIndex = 1;
        loadSettings();
        canvas.loadSound(1, "/sound/battleship.mid", "audio/midi");
        canvas.transitionMode = transitionShown;
        canvas.transitionMode = transitionShown;
        animateTransition();
        canvas.transitionMode = transitionOut;
        animateTransition();
        canvas.transitionMode = transitionIn;
        while (!exitRequested) {
            titleLoop();
        }
        canvas.playMusic(1, false);
        canvas.setMusic(1, 0, 0, 0);
        destroyApp(false);
    }

    final void titleLoop() {
        while (!mainMenuDone) {
            canvas.playMusic(1, true);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            canvas.drawImage(16, 0, 0, canvas.anchorTopLeft);
            canvas.drawImage(17, 0, canvas.screenHeight, canvas.anchorBottomLeft);
            canvas.graphics.setClip(0, canvas.imageHeight(16), canvas.screenWidth, canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));
            canvas.drawImage(81, 0, canvas.titleY, canvas.anchorBottomLeft);
            canvas.graphics.setColor(255, 255, 255);
            canvas.graphics.drawLine(0, canvas.screenHeight - canvas.imageHeight(17) - 61, canvas.screenWidth, canvas.screenHeight - canvas.imageHeight(17) - 61);
            canvas.graphics.drawLine(0, canvas.screenHeight - canvas.imageHeight(17) - 40, canvas.screenWidth, canvas.screenHeight - canvas.imageHeight(17) - 40);
            canvas.graphics.setColor(36, 90, 114);
            canvas.graphics.fillRect(0, canvas.screenHeight - canvas.imageHeight(17) - 60, canvas.screenWidth, 20);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            canvas.drawText(0, canvas.centerX, canvas.screenHeight - canvas.imageHeight(17) - 55, canvas.texts[menuIndex], 0);
            // first and last menu entries only show the arrow that leads back into the menu
            switch (menuIndex) {
                case 1:
                    drawArrows(10, canvas.screenHeight - canvas.imageHeight(17) - 53, false, true, 255, 255, 255);
                    break;
                case 5:
                    drawArrows(10, canvas.screenHeight - canvas.imageHeight(17) - 53, true, false, 255, 255, 255);
                    break;
                default:
                    drawArrows(10, canvas.screenHeight - canvas.imageHeight(17) - 53, true, true, 255, 255, 255);
                    break;
            }
            animateTransition();
            if (canvas.transitionMode == transitionShown) {
                handleMainMenuKeys();
            }
            refreshScreen();
            canvas.sleep(110);
        }
    }

    final int max(int first, int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    final int min(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    // Value between 1 and amplitude + 1 that follows a sine wave over time
    final int pulse(int amplitude, boolean absolute, int speed) {
        if (speed == 0) {
            speed = 1;
        }
        int level;
        if (absolute) {
            level = 128 - canvas.abs(canvas.sine((int) System.currentTimeMillis() / 5 % (360 / speed)));
        } else {
            level = 128 - canvas.sine((int) System.currentTimeMillis() / 5 % (360 / speed));
        }
        return 1 + level * amplitude / 128;
    }

    final void moveStrikeCursor(int key) {
        if (key == dirUp) {
            switch (actionChoice) {
                case 0:
                    if (aimCol > (boardSize - 1) / 2) {
                        if (boardSize - 1 - aimCol > 2) {
                            direction = dirUp;
                        }
                        break;
                    }
                    if (aimCol > 2) {
                        direction = dirUp;
                    }
                    break;
                case 1:
                    if ((direction == dirUp) | (direction == dirDown)) {
                        switch (direction) {
                            case 1:
                                if (aimRow > 1) {
                                    aimRow--;
                                }
                                break;
                            case 3:
                                if (aimRow > 0) {
                                    aimRow--;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (aimRow > 3) {
                        aimRow--;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirRight) {
            switch (actionChoice) {
                case 0:
                    if (aimRow > (boardSize - 1) / 2) {
                        if (boardSize - 1 - aimRow > 2) {
                            direction = dirRight;
                        }
                        break;
                    }
                    if (aimRow > 2) {
                        direction = dirRight;
                    }
                    break;
                case 1:
                    if ((direction == dirUp) | (direction == dirDown)) {
                        if (aimCol < boardSize - 1 - 3) {
                            aimCol++;
                        }
                        break;
                    }
                    switch (direction) {
                        case 2:
                            if (aimCol < boardSize - 1 - 1) {
                                aimCol++;
                            }
                            break;
                        case 4:
                            if (aimCol < boardSize - 1) {
                                aimCol++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirDown) {
            switch (actionChoice) {
                case 0:
                    if (aimCol > (boardSize - 1) / 2) {
                        if (boardSize - 1 - aimCol > 2) {
                            direction = dirDown;
                        }
                        break;
                    }
                    if (aimCol > 2) {
                        direction = dirDown;
                    }
                    break;
                case 1:
                    if ((direction == dirUp) | (direction == dirDown)) {
                        switch (direction) {
                            case 1:
                                if (aimRow < boardSize - 1) {
                                    aimRow++;
                                }
                                break;
                            case 3:
                                if (aimRow < boardSize - 1 - 1) {
                                    aimRow++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (aimRow < boardSize - 1 - 3) {
                        aimRow++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirLeft) {
            switch (actionChoice) {
                case 0:
                    if (aimRow > (boardSize - 1) / 2) {
                        if (boardSize - 1 - aimRow > 2) {
                            direction = dirLeft;
                        }
                        return;
                    }
                    if (aimRow > 2) {
                        direction = dirLeft;
                    }
                    return;
                case 1:
                    if ((direction == dirUp) | (direction == dirDown)) {
                        if (aimCol > 3) {
                            aimCol--;
                        }
                        return;
                    }
                    switch (direction) {
                        case 2:
                            if (aimCol > 0) {
                                aimCol--;
                                return;
                            }
                            break;
                        case 4:
                            if (aimCol > 1) {
                                aimCol--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Moves a cursor that keeps two cells away from every border
    final void moveAreaCursor(int key) {
        if (key == dirUp && aimRow > 2) {
            aimRow--;
        }
        if (key == dirRight && aimCol < boardSize - 1 - 2) {
            aimCol++;
        }
        if (key == dirDown && aimRow < boardSize - 1 - 2) {
            aimRow++;
        }
        if (key == dirLeft && aimCol > 2) {
            aimCol--;
        }
    }

    final void moveLineCursor(int key) {
        if (key == dirUp) {
            switch (actionChoice) {
                case 0:
                    direction = dirUp;
                    placeCursorAtEdge();
                    break;
                case 1:
                    if ((aimRow > 0) & (direction != dirDown)) {
                        aimRow--;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirRight) {
            switch (actionChoice) {
                case 0:
                    direction = dirRight;
                    placeCursorAtEdge();
                    break;
                case 1:
                    if ((aimCol < boardSize - 1) & (direction != dirLeft)) {
                        aimCol++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirDown) {
            switch (actionChoice) {
                case 0:
                    direction = dirDown;
                    placeCursorAtEdge();
                    break;
                case 1:
                    if ((aimRow < boardSize - 1) & (direction != dirUp)) {
                        aimRow++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirLeft) {
            switch (actionChoice) {
                case 0:
                    direction = dirLeft;
                    placeCursorAtEdge();
                    return;
                case 1:
                    if ((aimCol > 0) & (direction != dirRight)) {
                        aimCol--;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Draws up to two lines of a balloon text, starting at the given line offset
    final void drawBalloonText(int x, int y, String[] lines, int offset) {
        canvas.graphics.setColor(50, 50, 50);
        canvas.setFont(0, 0, 8);
        if ((lineCount == 0) | (lineCount == 1)) {
            for (int line = 0; line <= lineCount; line++) {
                canvas.drawText(0, x, y + 4 + canvas.fontHeight() * line, lines[line], 1);
            }
            return;
        }
        canvas.drawText(0, x, y + 4, lines[0 + offset], 1);
        canvas.drawText(0, x, y + 4 + canvas.fontHeight(), lines[1 + offset], 1);
    }

    final void printBoard(int player) {
        if (player == 0) {
            System.out.println("HUMAN PLAYER");
        } else {
            System.out.println("CPU PLAYER");
        }
        for (int row = 0; row < boardSize; row++) {
            for (int column = 0; column < boardSize; column++) {
                System.out.print(new StringBuffer().append(players[player].grid[column][row]).append("  ").toString());
            }
            System.out.println("");
        }
        System.out.println("");
        System.out.println("");
    }

    /**
     * A full reset recomputes the board area and clears both grids and the stages, unless a
     * resumed game is in progress. A partial reset keeps the grids and only resets ships, shots
     * and per-turn state.
     */
    final void resetGame(boolean fullReset) {
        if (fullReset) {
            scrollY = 0;
            scrollX = 0;
            // The board area is the canvas minus the frame images: 6 on the left, 7 on the right,
            // 2 on top and 5 on the bottom. Width and height are the differences between those
            // edges.
            boardX = canvas.imageWidth(6);
            boardY = canvas.imageHeight(2);
            boardRight = canvas.screenWidth - canvas.imageWidth(7);
            boardBottom = canvas.screenHeight - canvas.imageHeight(5);
            boardHeight = canvas.screenHeight - canvas.imageHeight(5) - canvas.imageHeight(2);
            boardWidth = canvas.screenWidth - canvas.imageWidth(6) - canvas.imageWidth(7);
            if (!resumedGame) {
                for (int i = 0; i < boardSize; i++) {
                    for (int i1 = 0; i1 < boardSize; i1++) {
                        players[0].grid[i][i1] = 0;
                        players[1].grid[i][i1] = 0;
                    }
                }
                players[0].rank = 1;
                players[1].rank = 1;
                roundNumber = 1;
            }
            bonusActive = false;
            animTimer = 0;
            redrawHeader = true;
        }
        restoreShipCells();
        initGameState();
        gameOver = false;
        // No cell animates yet; a battle left during an explosion would otherwise keep the lock.
        animatingCell = -1;
        // All four move slots for both players are set to -1, which is the empty value
        // undoLastMove also writes.
        for (int i = 0; i < 4; i++) {
            players[0].shotRows[i] = -1;
            players[0].shotCols[i] = -1;
            players[0].shotValues[i] = -1;
            players[1].shotRows[i] = -1;
            players[1].shotCols[i] = -1;
            players[1].shotValues[i] = -1;
        }
        players[0].shotCount = 0;
        players[0].ships = 4;
        players[0].bonusAvailable = true;
        players[0].specialCount = 2;
        players[0].lastHit = false;
        players[0].lastSunk = false;
        players[0].defeated = false;
        players[0].firstMove = true;
        players[1].shotCount = 0;
        players[1].ships = 4;
        players[1].bonusAvailable = true;
        players[1].specialCount = 2;
        players[1].lastHit = false;
        players[1].lastSunk = false;
        players[1].defeated = false;
        players[1].firstMove = true;
        // Ship lengths are 2, 3, 4 and 5, and longestShip below matches the last of them.
        players[0].shipLengths[0] = 2;
        players[0].shipLengths[1] = 3;
        players[0].shipLengths[2] = 4;
        players[0].shipLengths[3] = 5;
        players[1].shipLengths[0] = 2;
        players[1].shipLengths[1] = 3;
        players[1].shipLengths[2] = 4;
        players[1].shipLengths[3] = 5;
        // One random start cell is shared by both players' cursors.
        startRow = canvas.random(boardSize);
        startCol = canvas.random(boardSize);
        cursorRow = 0;
        cursorCol = 0;
        cursorShip = 0;
        players[0].cursorRow = startRow;
        players[0].cursorCol = startCol;
        players[1].cursorRow = startRow;
        players[1].cursorCol = startCol;
        players[0].longestShip = 5;
        players[1].longestShip = 5;
        needsRedraw = true;
        // currentPlayer and activePlayer must already be set, because the turn flag and angle
        // are assigned through them.
        players[currentPlayer].turnFlag = 1;
        players[activePlayer].turnFlag = 0;
        firstTurn = true;
        actionDone = false;
        actionStep = 0;
        shipSelected = false;
        placing = false;
        players[currentPlayer].angle = 90;
        players[activePlayer].angle = 90;
        showHint = true;
        hintTimer = 0;
        bombingCycles = 0;
        missCount = 0;
        cpuDelay = 0;
    }

    // Annulla l'ultima mossa ripristinando la cella dell'avversario
    final void undoLastMove() {
        // The count is decremented before indexing, so moveCount must be above 0. At 0 the index
        // would be -1. It must also be at most 4, the length of the move arrays.
        players[currentPlayer].shotCount--;
        // The saved cell value is written back into the opponent's grid at the recorded row and
        // column.
        players[activePlayer].grid[players[currentPlayer].shotRows[players[currentPlayer].shotCount]][players[currentPlayer].shotCols[players[currentPlayer].shotCount]] = players[currentPlayer].shotValues[players[currentPlayer].shotCount];
        // The slot is marked -1, the same empty value resetGame uses.
        players[currentPlayer].shotValues[players[currentPlayer].shotCount] = -1;
    }

    final void clearGrid(int index) {
        for (int i1 = 0; i1 < boardSize; i1++) {
            for (int i2 = 0; i2 < boardSize; i2++) {
                players[index].grid[i1][i2] = 0;
            }
        }
    }

    final void resetShipPlacement() {
        placementStep = 1;
        shipIndex = 0;
        for (int i = 0; i < 4; i++) {
            shipDirs[i] = dirAlongY;
            // Every slot starts at row 7, column 8, with the same speed.
            shipX[i] = 7;
            shipY[i] = 8;
        }
        shipLength = 5;
        placementError = -1;
    }

    final void resetCursor() {
        moveX = 0;
        moveDx = 0;
        moveY = 0;
        moveDy = 0;
        pointerX = 0;
        pointerY = 0;
        cursorRow = 0;
        cursorCol = 0;
        players[currentPlayer].angle = 90;
    }

    // Salva le impostazioni nel record store
    final void saveSettings() {
        // The settings use record ids 1 to 4 in this order: difficulty, volume, name, vibration.
        canvas.openRecordStore("TBSett");
        // An empty store is filled with addRecord, which assigns ids in order starting at 1. Later
        // saves overwrite those ids with setRecord.
        if (canvas.countRecords(canvas.recordStore) == 0) {
            canvas.addRecord(Integer.toString(difficulty));
            canvas.addRecord(Integer.toString(canvas.volume));
            canvas.addRecord(playerName);
            if (hintsEnabled) {
                canvas.addRecord("true");
            } else {
                canvas.addRecord("false");
            }
            // The "-1" placeholders reserve the ids after 4. saveStoryState writes ids 5 to 14
            // with setRecord, so the first save needs maxEntries to be at least 10.
            for (int i = 0; i < maxEntries; i++) {
                canvas.addRecord("-1");
            }
            if (debug) {
                System.out.println("PRIMO SALVATAGGIO");
            }
        } else {
            canvas.setRecord(Integer.toString(difficulty), 1);
            canvas.setRecord(Integer.toString(canvas.volume), 2);
            canvas.setRecord(playerName, 3);
            if (hintsEnabled) {
                canvas.setRecord("true", 4);
            } else {
                canvas.setRecord("false", 4);
            }
        }
        canvas.closeRecordStore();
    }

    // Salva lo stato della storia nei record dal 5 al 14
    final void saveStoryState() {
        // progressMax is 12 because there are twelve showProgress calls below: one after
        // saveSettings, ten after the records, and one after closing.
        canvas.loadingProgress = 0;
        canvas.loadingSteps = 12;
        if (debug) {
            System.out.println("SaveStoryState");
        }
        // Settings are saved first so that a new store gets records 1 to 4 and the placeholders
        // before ids 5 to 14 are overwritten.
        saveSettings();
        canvas.drawLoading("", -30);
        canvas.openRecordStore("TBSett");
        canvas.setRecord("storytrue", 5);
        canvas.drawLoading("", -30);
        canvas.setRecord(Integer.toString(gameModality), 6);
        canvas.drawLoading("", -30);
        canvas.setRecord(Integer.toString(playerCount), 7);
        canvas.drawLoading("", -30);
        // On an even battleNumber the next era number is stored. On an odd one the current
        // era is stored.
        if (battleNumber % 2 == 0) {
            canvas.setRecord(Integer.toString(era + 1), 8);
        } else {
            canvas.setRecord(Integer.toString(era), 8);
        }
        canvas.drawLoading("", -30);
        canvas.setRecord(players[0].name, 9);
        canvas.drawLoading("", -30);
        canvas.setRecord(players[1].name, 10);
        canvas.drawLoading("", -30);
        canvas.setRecord(Integer.toString(roundNumber), 11);
        canvas.drawLoading("", -30);
        canvas.setRecord(Integer.toString(battleNumber), 12);
        canvas.drawLoading("", -30);
        canvas.setRecord(Integer.toString(players[0].rank), 13);
        canvas.drawLoading("", -30);
        canvas.setRecord(Integer.toString(players[1].rank), 14);
        canvas.drawLoading("", -30);
        canvas.closeRecordStore();
        canvas.drawLoading("", -30);
    }

    final void gameLoop(int playerIndex) {
        while (!exitLoop) {
            if (!resumedGame) {
                // Everything drawn inside this block is skipped while resumedGame is set; input
                // handling and timers below still run on every pass.
                canvas.prepareFrame(1, true);
                if (redrawHeader) {
                    canvas.graphics.setColor(50, 50, 50);
                    canvas.graphics.fillRect(0, 0, canvas.screenWidth, 15);
                    canvas.graphics.fillRect(0, canvas.screenHeight - 15, canvas.screenWidth, canvas.screenHeight - 15);
                    // Sfondo secondo la missione
                    switch (era) {
                        case 1:
                            canvas.graphics.setColor(206, 156, 49);
                            canvas.graphics.fillRect(0, 15, canvas.screenWidth, canvas.screenHeight - 30);
                            break;
                        case 2:
                            canvas.graphics.setColor(100, 110, 110);
                            canvas.graphics.fillRect(0, 15, canvas.screenWidth, canvas.screenHeight - 30);
                            break;
                        case 3:
                            canvas.graphics.setColor(170, 180, 180);
                            canvas.graphics.fillRect(0, 15, canvas.screenWidth, canvas.screenHeight - 30);
                            canvas.graphics.setColor(115, 123, 115);
                            canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] / 2, canvas.screenWidth, 18 + canvas.frameHeights[30] / 2);
                            canvas.graphics.setColor(222, 222, 222);
                            canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] / 2 + 1, canvas.screenWidth, 18 + canvas.frameHeights[30] / 2 + 1);
                            break;
                        default:
                            break;
                    }
                    canvas.graphics.setColor(50, 50, 50);
                    canvas.graphics.fillRect(1, 17, canvas.frameWidths[30] + 2, canvas.frameHeights[30] + 2);
                    canvas.graphics.setColor(34, 36, 36);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3);
                    canvas.graphics.setColor(52, 56, 56);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 1, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 1);
                    canvas.graphics.setColor(65, 69, 69);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 2, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 2);
                    canvas.graphics.setColor(77, 83, 83);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 3, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 3);
                    canvas.graphics.setColor(86, 92, 92);
                    canvas.graphics.fillRect(0, 18 + canvas.frameHeights[30] + 1 + 3 + 4, canvas.screenWidth, 37);
                    canvas.graphics.setColor(77, 83, 83);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 41, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 41);
                    canvas.graphics.setColor(134, 142, 142);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 41, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 41);
                    canvas.graphics.setColor(116, 124, 124);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 41, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 41);
                    canvas.graphics.setColor(34, 36, 36);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 45, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 45);
                    canvas.graphics.setColor(61, 64, 64);
                    canvas.graphics.fillRect(0, 18 + canvas.frameHeights[30] + 1 + 3 + 46, canvas.screenWidth, 12);
                    canvas.graphics.setColor(34, 36, 36);
                    canvas.graphics.drawLine(0, 18 + canvas.frameHeights[30] + 1 + 3 + 58, canvas.screenWidth, 18 + canvas.frameHeights[30] + 1 + 3 + 58);
                    // Frecce laterali
                    canvas.graphics.setColor(255, 174, 0);
                    canvas.graphics.drawLine(10, 18 + canvas.frameHeights[30] + 1 + 3 + 52, 10, 18 + canvas.frameHeights[30] + 1 + 3 + 52);
                    canvas.graphics.drawLine(11, 18 + canvas.frameHeights[30] + 1 + 3 + 51, 11, 18 + canvas.frameHeights[30] + 1 + 3 + 53);
                    canvas.graphics.drawLine(12, 18 + canvas.frameHeights[30] + 1 + 3 + 50, 12, 18 + canvas.frameHeights[30] + 1 + 3 + 54);
                    canvas.graphics.drawLine(13, 18 + canvas.frameHeights[30] + 1 + 3 + 49, 13, 18 + canvas.frameHeights[30] + 1 + 3 + 55);
                    canvas.graphics.drawLine(14, 18 + canvas.frameHeights[30] + 1 + 3 + 48, 14, 18 + canvas.frameHeights[30] + 1 + 3 + 56);
                    canvas.graphics.drawLine(canvas.screenWidth - 10, 18 + canvas.frameHeights[30] + 1 + 3 + 52, canvas.screenWidth - 10, 18 + canvas.frameHeights[30] + 1 + 3 + 52);
                    canvas.graphics.drawLine(canvas.screenWidth - 11, 18 + canvas.frameHeights[30] + 1 + 3 + 51, canvas.screenWidth - 11, 18 + canvas.frameHeights[30] + 1 + 3 + 53);
                    canvas.graphics.drawLine(canvas.screenWidth - 12, 18 + canvas.frameHeights[30] + 1 + 3 + 50, canvas.screenWidth - 12, 18 + canvas.frameHeights[30] + 1 + 3 + 54);
                    canvas.graphics.drawLine(canvas.screenWidth - 13, 18 + canvas.frameHeights[30] + 1 + 3 + 49, canvas.screenWidth - 13, 18 + canvas.frameHeights[30] + 1 + 3 + 55);
                    canvas.graphics.drawLine(canvas.screenWidth - 14, 18 + canvas.frameHeights[30] + 1 + 3 + 48, canvas.screenWidth - 14, 18 + canvas.frameHeights[30] + 1 + 3 + 56);
                    // Navi rimaste, dalla piu' lunga alla piu' corta
                    int shipsWidth = canvas.imageWidth(shipSpriteBase + 2) + canvas.imageWidth(shipSpriteBase + 3) + canvas.imageWidth(shipSpriteBase + 4) + canvas.imageWidth(shipSpriteBase + 5);
                    // The width left over after the four images is split into the three gaps
                    // between them. For example, a width of 176 with 140 px of images gives a gap
                    // of 12.
                    int gap = (canvas.screenWidth - shipsWidth) / 3;
                    int statusY = 18 + canvas.frameHeights[30] + 1 + 3 + 18;
                    canvas.drawImage(shipSpriteBase + 5, 1, statusY, canvas.anchorTopLeft);
                    drawCounterBoxes(1, statusY + 13, cellWidth - 2, 5, 1);
                    int x4 = 1 + (canvas.imageWidth(shipSpriteBase + 5) + gap);
                    canvas.graphics.setColor(64, 70, 70);
                    canvas.graphics.drawLine(x4 - 2, statusY - 16, x4 - 2, statusY + 22);
                    canvas.drawImage(shipSpriteBase + 4, x4, statusY, canvas.anchorTopLeft);
                    drawCounterBoxes(x4, statusY + 13, cellWidth - 2, 4, 1);
                    int x3 = x4 + (canvas.imageWidth(shipSpriteBase + 4) + gap);
                    canvas.graphics.setColor(64, 70, 70);
                    canvas.graphics.drawLine(x3 - 2, statusY - 16, x3 - 2, statusY + 22);
                    canvas.drawImage(shipSpriteBase + 3, x3, statusY, canvas.anchorTopLeft);
                    drawCounterBoxes(x3, statusY + 13, cellWidth - 2, 3, 1);
                    int x2 = x3 + (canvas.imageWidth(shipSpriteBase + 3) + gap);
                    canvas.graphics.setColor(64, 70, 70);
                    canvas.graphics.drawLine(x2 - 2, statusY - 16, x2 - 2, statusY + 22);
                    canvas.drawImage(shipSpriteBase + 2, x2, statusY, canvas.anchorTopLeft);
                    drawCounterBoxes(x2, statusY + 13, cellWidth - 2, 2, 1);
                    // The header is kept only in mode 1 or once the game screen is showing.
                    // Otherwise it is redrawn on every pass until one of these holds.
                    if (gameModality == 1) {
                        redrawHeader = false;
                    } else if (canvas.transitionMode == transitionShown) {
                        redrawHeader = false;
                    }
                }
                canvas.graphics.setColor(255, 255, 255);
                canvas.setFont(0, 1, 8);
                if ((gameModality == 2) | (playerCount == 1)) {
                    canvas.drawText(0, canvas.centerX, 2, new StringBuffer().append(canvas.texts[20]).append(" ").append(canvas.texts[21]).toString(), 0);
                } else {
                    canvas.drawText(0, canvas.centerX, 2,
                            new StringBuffer().append(canvas.texts[20]).append(" ").append(canvas.texts[21]).append(" - ")
                            .append(players[playerIndex].name).toString(), 0);
                }
                canvas.drawText(0, canvas.centerX, 18 + canvas.frameHeights[30] + 1 + 3 + 46,
                        new StringBuffer().append(canvas.texts[8]).append(" ").append(canvas.texts[22]).toString(), 0);
                canvas.setFont(0, 0, 8);
                canvas.drawText(0, 1, canvas.screenHeight - canvas.fontHeight() + 2, canvas.texts[16], 1);
                canvas.drawText(0, canvas.screenWidth - 1 - canvas.textWidth(canvas.texts[18]), canvas.screenHeight - canvas.fontHeight() + 2, canvas.texts[18], 1);
                canvas.graphics.setColor(250, 250, 250);
                canvas.setFont(0, 1, 8);
                // Stage starts at 1 (see resetGame), hence the - 1 to index from stageTitleBase.
                canvas.drawText(1, canvas.screenWidth - (canvas.screenWidth - (2 + canvas.frameHeights[30] + 2)) / 2, 13 + canvas.frameHeights[30] / 2, canvas.messages[stageTitleBase + players[playerIndex].rank - 1], 0);
                canvas.setFont(0, 0, 8);
                drawSpecialPanel(playerIndex);
                refreshScreen();
            }
            if ((canvas.transitionMode == transitionShown) | resumedGame) {
                handleWeaponKeys(playerIndex);
            }
            animateTransition();
            // Each pass waits 110 ms, so the loop runs at about nine frames per second. It runs
            // until exitLoop is set.
            canvas.sleep(110);
        }
    }

    // Cerca un bersaglio a destra dell'ultimo colpo a segno
    final boolean findTargetRight() {
        // On the right edge there is nothing to the right. Both horizontal counters are reset so
        // that the left search starts from zero.
        if (markY[aiMoveIndex] < boardSize - 1) {
            loosenSearch();
            // In the extended search, cells already hit are stepped over until the first cell
            // holding 0 to 5 or the edge. Otherwise only the adjacent cell is tried.
            if (!cellMarked[aiMoveIndex]) {
                int steps = 1;
                int targetStatus = players[activePlayer].grid[markX[aiMoveIndex]][markY[aiMoveIndex] + 1];
                stepsRight = 0;
                // Scorre le celle gia' colpite
                while ((targetStatus != 0) & (targetStatus != 1) & (targetStatus != 2) & (targetStatus != 3)
                        & (targetStatus != 4) & (targetStatus != 5) & (markY[aiMoveIndex] + steps < boardSize - 1)) {
                    steps++;
                    targetStatus = players[activePlayer].grid[markX[aiMoveIndex]][markY[aiMoveIndex] + steps];
                }
                stepsRight = steps;
                // A stop on 1 or on a value from 20 to 50 ends the search in this direction.
                if ((targetStatus == 1) | (targetStatus >= 20) & (targetStatus <= 50)) {
                    return false;
                }
                targetX = markX[aiMoveIndex];
                targetY = markY[aiMoveIndex] + steps;
                searchExtended = false;
                // If the walk ended on the border and that cell is 99 or more, there is nothing
                // left to shoot this way.
                if (markY[aiMoveIndex] + steps == boardSize - 1 && players[activePlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // Reaching the longest remaining ship length means the run is complete. stepsLeft
                // is cleared so the left search does not add to it.
                if (stepsRight == players[activePlayer].longestShip) {
                    stepsLeft = 0;
                    return false;
                }
                return true;
            }
            int t = players[activePlayer].grid[markX[aiMoveIndex]][markY[aiMoveIndex] + 1];
            // Only cells holding 0, 2, 3, 4 or 5 are valid adjacent targets.
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = markX[aiMoveIndex];
                targetY = markY[aiMoveIndex] + 1;
                return true;
            }
            return false;
        }
        stepsLeft = 0;
        stepsRight = 0;
        return false;
    }

    // Cerca un bersaglio sopra l'ultimo colpo a segno
    final boolean findTargetUp() {
        // The upward search is skipped once the downward run already covers the longest ship.
        if ((markX[aiMoveIndex] > 0) & (stepsDown < players[activePlayer].longestShip)) {
            loosenSearch();
            if (!cellMarked[aiMoveIndex]) {
                int steps = 1;
                int targetStatus = players[activePlayer].grid[markX[aiMoveIndex] - 1][markY[aiMoveIndex]];
                // The count starts from stepsDown, so stepsUp is the span along the whole column.
                // For example, stepsDown 2 plus 3 steps up gives 5. That is accepted when
                // longestShip is 5, and 6 would be rejected.
                stepsUp = stepsDown;
                while ((targetStatus != 0) & (targetStatus != 1) & (targetStatus != 2) & (targetStatus != 3)
                        & (targetStatus != 4) & (targetStatus != 5) & (markX[aiMoveIndex] - steps > 0)) {
                    steps++;
                    targetStatus = players[activePlayer].grid[markX[aiMoveIndex] - steps][markY[aiMoveIndex]];
                }
                stepsUp += steps;
                if ((targetStatus == 1) | (targetStatus >= 20) & (targetStatus <= 50)) {
                    return false;
                }
                targetX = markX[aiMoveIndex] - steps;
                targetY = markY[aiMoveIndex];
                searchExtended = false;
                if (markX[aiMoveIndex] - steps == 0 && players[activePlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // The check is > rather than ==, because the count includes the downward steps.
                if (stepsUp > players[activePlayer].longestShip) {
                    return false;
                }
                return true;
            }
            int t = players[activePlayer].grid[markX[aiMoveIndex] - 1][markY[aiMoveIndex]];
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = markX[aiMoveIndex] - 1;
                targetY = markY[aiMoveIndex];
                return true;
            }
            return false;
        }
        return false;
    }

    // Cerca un bersaglio sotto l'ultimo colpo a segno
    final boolean findTargetDown() {
        if (markX[aiMoveIndex] < boardSize - 1) {
            loosenSearch();
            if (!cellMarked[aiMoveIndex]) {
                int steps = 1;
                int targetStatus = players[activePlayer].grid[markX[aiMoveIndex] + 1][markY[aiMoveIndex]];
                // The downward count is measured from scratch. findTargetUp then builds on it, so the
                // down search has to run before the up search.
                stepsDown = 0;
                while ((targetStatus != 0) & (targetStatus != 1) & (targetStatus != 2) & (targetStatus != 3)
                        & (targetStatus != 4) & (targetStatus != 5) & (markX[aiMoveIndex] + steps < boardSize - 1)) {
                    steps++;
                    targetStatus = players[activePlayer].grid[markX[aiMoveIndex] + steps][markY[aiMoveIndex]];
                }
                stepsDown = steps;
                if ((targetStatus == 1) | (targetStatus >= 20) & (targetStatus <= 50)) {
                    return false;
                }
                targetX = markX[aiMoveIndex] + steps;
                targetY = markY[aiMoveIndex];
                searchExtended = false;
                if (markX[aiMoveIndex] + steps == boardSize - 1 && players[activePlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // A full-length run downward clears stepsUp and stops the search.
                if (stepsDown == players[activePlayer].longestShip) {
                    stepsUp = 0;
                    return false;
                }
                return true;
            }
            int t = players[activePlayer].grid[markX[aiMoveIndex] + 1][markY[aiMoveIndex]];
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = markX[aiMoveIndex] + 1;
                targetY = markY[aiMoveIndex];
                return true;
            }
            return false;
        }
        // On the bottom row both vertical counters are cleared.
        stepsUp = 0;
        stepsDown = 0;
        return false;
    }

    // Cerca un bersaglio a sinistra dell'ultimo colpo a segno
    final boolean findTargetLeft() {
        // This mirrors findTargetUp. The search is skipped once the rightward run already spans the
        // longest ship.
        if ((markY[aiMoveIndex] > 0) & (stepsLeft < players[activePlayer].longestShip)) {
            loosenSearch();
            if (!cellMarked[aiMoveIndex]) {
                int steps = 1;
                int targetStatus = players[activePlayer].grid[markX[aiMoveIndex]][markY[aiMoveIndex] - 1];
                // The count starts from stepsRight, so stepsLeft measures the whole row span. This
                // means findTargetRight has to run first. For example, 2 steps right plus 3 steps
                // left gives 5.
                stepsLeft = stepsRight;
                while ((targetStatus != 0) & (targetStatus != 1) & (targetStatus != 2) & (targetStatus != 3)
                        & (targetStatus != 4) & (targetStatus != 5) & (markY[aiMoveIndex] - steps > 0)) {
                    steps++;
                    targetStatus = players[activePlayer].grid[markX[aiMoveIndex]][markY[aiMoveIndex] - steps];
                }
                stepsLeft += steps;
                if ((targetStatus == 1) | (targetStatus >= 20) & (targetStatus <= 50)) {
                    return false;
                }
                targetX = markX[aiMoveIndex];
                targetY = markY[aiMoveIndex] - steps;
                searchExtended = false;
                if (markY[aiMoveIndex] - steps == 0 && players[activePlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // Again > rather than ==, because stepsLeft includes the rightward steps.
                if (stepsLeft > players[activePlayer].longestShip) {
                    return false;
                }
                return true;
            }
            int t = players[activePlayer].grid[markX[aiMoveIndex]][markY[aiMoveIndex] - 1];
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = markX[aiMoveIndex];
                targetY = markY[aiMoveIndex] - 1;
                return true;
            }
            return false;
        }
        return false;
    }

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
		// Clearing the current displayable and raising pauseRequested lets the next refreshScreen()
		// divert into the pause screen before drawing again.
		display.setCurrent(null);
		canvas.pauseRequested=true;
		// As with the pause key in handleGameInput, the screen opening again after the pause
		// does not hand the turn over.
		resumedFromPause=true;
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
		runMain();
	}

	final void showHandOverScreen()
	{
		int shade=0;
		int barWidth=0;
		int leftBarY=canvas.centerY-(canvas.screenHeight / 3)-((canvas.fontHeight()) / 2)+3;
		int rightBarY=canvas.centerY+(canvas.screenHeight / 3)-((canvas.fontHeight()) / 2)+3;
		canvas.resetPaint();
		// Single & is used, so both key checks are always evaluated; the loop ends on either key 0
		// or the fire key.
		while ((!canvas.isKeyPressed(Canvas.KEY_NUM0)) &(!canvas.isKeyPressed(keySoftRight)))
		{
			// Shade climbs by 50 per frame and stops once it reaches 250, so the centre text fades
			// in over five frames (50, 100, 150, 200, 250).
			if (shade < 250)
				shade=shade+50;
			// Bars grow 20 pixels per frame and are then clamped, so on a 176-pixel-wide screen
			// they reach full width after nine frames (180 clamped to 176).
			if (barWidth < canvas.screenWidth)
				barWidth=barWidth+20;
			if (barWidth > canvas.screenWidth)
				barWidth=canvas.screenWidth;
			canvas.topEdge=canvas.centerY-canvas.imageHeight(16);
			canvas.bottomEdge=canvas.centerY+canvas.imageHeight(17);
			canvas.graphics.setColor(173, 173, 173);
			canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
			canvas.drawImage(16, 0, canvas.topEdge, canvas.anchorTopLeft);
			canvas.drawImage(17, 0, canvas.bottomEdge, canvas.anchorBottomLeft);
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(0, leftBarY, barWidth - 1, leftBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(0, leftBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(0, (leftBarY+1)+canvas.fontHeight()+4, barWidth-1, (leftBarY+1)+canvas.fontHeight()+4);
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(canvas.screenWidth-barWidth, rightBarY, canvas.screenWidth, rightBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(canvas.screenWidth-barWidth, rightBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(canvas.screenWidth, (rightBarY+1)+canvas.fontHeight()+4, canvas.screenWidth, (rightBarY+1)+canvas.fontHeight()+4);
			canvas.setFont(0,1,16);
			drawGlowText(canvas.centerX, canvas.centerY - (canvas.screenHeight / 3), players[activePlayer].name, 0);
			canvas.graphics.setColor(250, 250, 250);
			canvas.drawText(0,canvas.centerX, canvas.centerY - (canvas.screenHeight / 3), players[activePlayer].name, 0);
			canvas.setFont(0,1,16);
			drawGlowText(canvas.centerX, (canvas.centerY + (canvas.screenHeight / 3))-1, players[activePlayer].name, 0);
			canvas.graphics.setColor(250, 250, 250);
			canvas.drawText(0,canvas.centerX, (canvas.centerY + (canvas.screenHeight / 3))-1, players[activePlayer].name, 0);
			canvas.setFont(0,1,8);
			canvas.graphics.setColor(shade, shade, shade);
			canvas.drawText(0,canvas.centerX, canvas.centerY - (canvas.fontHeight() / 2)+1, new StringBuffer().append(canvas.texts[12]).append(" 0").toString(), 0);
			refreshScreen();
			canvas.sleep(110);
		}
		// Keys are cleared after the loop so the same press that ended the intro is not read again
		// as a move on the next screen.
		canvas.releaseKey(Canvas.KEY_NUM0);
		canvas.releaseKey(keySoftRight);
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
		savedState=0;
	}

	final void clearSlots()
	{
		// Each slot is nulled before loadSprite is called so the previous image can be released
		// before the next load.
		canvas.images[1] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[9] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[10] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[11] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[19] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[36] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[37] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[38] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[40] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[41] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[42] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[43] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[44] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[61] = null;
		canvas.drawLoading(canvas.texts[36], 0);
		canvas.images[98] = null;
		canvas.drawLoading(canvas.texts[36], 0);
	}

final void toggleSearchAxis(int index)
	{
	// Any value other than 0 is treated as set and becomes 0; only 0 becomes 1.
	if(markType[index]==0)
		{
		markType[index]=1;
		}
	else
		{
		markType[index]=0;
		}
	}

final void refreshScreen()
	{
	// Pause handling is done here, just before each frame is pushed out, so every drawing loop
	// checks for a pause without its own code.
	if (canvas.pauseRequested) {
					canvas.onPause();
					showPauseScreen();
					canvas.clearKeys();
					// After the pause screen returns, the canvas goes back to the idle screen
					// state and the paint state is reset so the next frame is redrawn in full.
					canvas.transitionMode=transitionIn;
					canvas.resetPaint();
	}
	canvas.updateScreen();
	}

final void showTurnBanner()
	{
	drawMessageBox(new StringBuffer(). append(canvas.texts[11]).append(" ").append(canvas.texts[14]).toString(), 0);
	countdownTicks++;
	// The banner shows for 15 calls before the turn hand-over starts; the counter goes back to 0
	// so the next turn counts again from 0.
	if (countdownTicks == 15)
	{
		if (canvas.isShown)
		{
			// The clip is limited to the banner box plus a 2-pixel margin so only that region is
			// repainted over, and then reset to the full screen.
			canvas.graphics.setClip(bannerX - 2, bannerY - 2, bannerWidth + 4, canvas.fontHeight() + 12);
			drawSlideFrame(0, false);
			drawTargetBoard();
			canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		}
		// The cursor is saved into the current player before the hand-over so switchTurn can
		// restore it later.
		players[currentPlayer].cursorCol=cursorX;
		players[currentPlayer].cursorRow=cursorY;
		countdownTicks = 0;
		animDone=false;
		canvas.transitionActive = false;
		canvas.transitionMode =transitionOut;
		canvas.transitionActive = false;
		animateTransition();
		int barWidth=0;
		int leftBarY=canvas.centerY-(canvas.screenHeight / 3)-((canvas.fontHeight()) / 2)+3;
		int rightBarY=canvas.centerY+(canvas.screenHeight / 3)-((canvas.fontHeight()) / 2)+3;
		// The tone starts low enough that 20 added per growing frame brings it to about 250 once
		// the bars reach full width; for a 160-pixel screen it starts at 250-9*20=70.
		int tone=250-(((canvas.screenWidth/20)+1)*20);
		canvas.transitionActive=true;
		// Key 5 also ends this loop, unlike the intro, which only watches key 0 and the fire key.
		while ((!canvas.isKeyPressed(Canvas.KEY_NUM0)) &
			(!canvas.isKeyPressed(keySoftRight)) &
			(!canvas.isKeyPressed(Canvas.KEY_NUM5)))
			{
			animateTransition();
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(0, leftBarY, barWidth - 1, leftBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(0, leftBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(0, (leftBarY+1)+canvas.fontHeight()+4, barWidth-1, (leftBarY+1)+canvas.fontHeight()+4);
			canvas.graphics.setColor(107, 107, 107);
			canvas.graphics.drawLine(canvas.screenWidth-barWidth, rightBarY, canvas.screenWidth, rightBarY);
			canvas.graphics.setColor(82, 82, 82);
			canvas.graphics.fillRect(canvas.screenWidth-barWidth, rightBarY+1, barWidth, canvas.fontHeight()+4);
			canvas.graphics.setColor(214, 214, 214);
			canvas.graphics.drawLine(canvas.screenWidth, (rightBarY+1)+canvas.fontHeight()+4, canvas.screenWidth, (rightBarY+1)+canvas.fontHeight()+4);
			// While no message is showing and the bars are still growing, only the bars and tone
			// advance; the names and turn number are drawn only after that.
			if ((!canvas.textViewerOpen)
					&(barWidth < canvas.screenWidth))
				{
				if (barWidth < canvas.screenWidth)
					barWidth=barWidth+20;
				if (barWidth > canvas.screenWidth)
					barWidth=canvas.screenWidth;
				tone=tone+20;
			}
			else
			{
				canvas.setFont(0,1,16);
				drawGlowText(canvas.centerX, canvas.centerY - (canvas.screenHeight / 3), players[activePlayer].name, 0);
				canvas.graphics.setColor(250, 250, 250);
				canvas.drawText(0,canvas.centerX, canvas.centerY - (canvas.screenHeight / 3), players[activePlayer].name, 0);
				canvas.setFont(0,1,0);
				canvas.graphics.setColor(255, 255, 100);
				// turnCount is shown plus one so the first turn reads as 1.
				canvas.drawText(1,canvas.centerX, canvas.centerY + (canvas.screenHeight / 3), new StringBuffer().append(canvas.texts[14]).append(" ").append(Integer.toString(players[activePlayer].turnCount+1)).toString(),0);
			}
			canvas.setFont(0,1,8);
			canvas.graphics.setColor(tone, tone, tone);
			// If the full line does not fit the screen width, it is split across two lines.
			if (canvas.textWidth(new StringBuffer().append(canvas.texts[12]).append(" 0 ").append(canvas.texts[13]).toString() )< canvas.screenWidth)
				canvas.drawText(0,canvas.centerX, canvas.centerY - (canvas.fontHeight() / 2)+1, new StringBuffer().append(canvas.texts[12]).append(" 0 ").append(canvas.texts[13]).toString(), 0);
			else
				{
				canvas.drawText(0,canvas.centerX, canvas.centerY, new StringBuffer().append(canvas.texts[12]).append(" 0").toString(), 0);
				canvas.drawText(0,canvas.centerX, canvas.centerY+(canvas.fontHeight()*2)+1, canvas.texts[13], 0);
				}
			// Once the exit key is down the frame is not shown and there is no sleep, so the loop
			// exits at once.
			if ((!canvas.isKeyPressed(Canvas.KEY_NUM0))&(!canvas.isKeyPressed(keySoftRight)))
					{
					refreshScreen();
					canvas.sleep(110);
				}
			}
		// The cursor lock is released and all three exit keys are cleared so none of them leaks
		// into the next screen.
		canvas.transitionActive = false;
		canvas.releaseKey(Canvas.KEY_NUM0);
		canvas.releaseKey(keySoftRight);
		canvas.releaseKey(Canvas.KEY_NUM5);
		canvas.transitionMode =transitionIn;
		}
	}

final void startCampaign()
	{
	canvas.openRecordStore("TBSett");
	// Only the exact stored value "storytrue" starts the title loop; anything else, including an
	// empty string, skips it.
	if (canvas.readRecord(5).compareTo("storytrue")==0)
		showLoadStoryPrompt();
    canvas.closeRecordStore();
			}

    final void playBattle()
        {
		canvas.resetPaint();
        inBattle = true;
		int battleOverShown=0;
		// The battle loop runs until aiMode becomes true, which happens only after player 0 wins a
		// round with more hits than player 1.
		while ((!aiMode))
			{
			drawHud();
			// A player becomes ready when their scored hits cover all their cells and no aim or
			// fire is pending, while the battle goes on (a beaten player has no shots to wait for).
			boolean f=(players[currentPlayer].ships*cellsPerShip==
		players[currentPlayer].shotCount)&!gameEnded;
			boolean g=(!aimed);
			boolean h=(!fireRequested);
			//check cells complete
			if ((f) &
						(g) &
						(h))
						players[currentPlayer].strikeArrived=true;
			f=(playerCount==1);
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
					drawSlideFrame(0, false);
					drawTargetBoard();
					if (canvasReady)
						drawStatusBar(false);
					if ((animDone)&(state==0))
						showTurnBanner();
					else
					if (players[currentPlayer].specialRunning)
							{
						switch (players[currentPlayer].weaponType)
							{
							case 1:
								prepareSpecial();
								break;
							case 2:
								startSpecial();
								break;
							case 3:
								updateSpecial();
								break;
							default:
								break;
							}
						if (confirmed)
							{
							players[currentPlayer].specialRunning=false;
							players[currentPlayer].specialCount--;
							// shotsLeft is clamped at 0 and the player marked not alive;
							// isCheatName() then overrides that and keeps the player alive.
							if (players[currentPlayer].specialCount<=0)
								{
								players[currentPlayer].specialCount=0;
								players[currentPlayer].bonusAvailable=false;
								}
							if (isCheatName())
								{
								players[currentPlayer].bonusAvailable=true;
							}
							players[currentPlayer].aimingSpecial=false;
							cellSpriteIndex=0;
							confirmed=false;
							resetAim();
							animationDone=false;
							}
					}
					else
					if (players[currentPlayer].aimingSpecial)
						{
						if (canvas.transitionMode == transitionShown)
							{
							handleAttackKeys();
							}
					}
					else
					{
					//check if ready
					f=(!aimed);
					g=(!fireRequested);
					h=(!players[currentPlayer].strikeArrived);
					k=(!animationDone);
					l=(!canvas.textViewerOpen);
					if (
							(f)
							&(g)
							&(h)
							&(k)
							&(l)
							)
						{
						switch (playerCount)
							{
							case 1:
								if (currentPlayer == 0)
									{
										drawCursor();
									f=canvas.transitionMode == transitionShown;
									if (
						(f) &
						(!players[
									currentPlayer].strikeArrived))
											handleGameInput();
								}
								else
								// The CPU, like a player, shoots only while the screen is open, not while the
								// hand-over after its own salvo opens again.
								if (canvas.transitionMode == transitionShown)
								playTurn();
								break;
							case 2:
								drawCursor();
									f=canvas.transitionMode == transitionShown;
									if (
						(f) &
						(!players[
									currentPlayer].strikeArrived))
									handleGameInput();
							break;
							case 3:
								drawCursor();
								f=canvas.transitionMode == transitionShown;
								if (
						(f) &
						(!players[
													currentPlayer].strikeArrived))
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
				if (players[currentPlayer].aimingSpecial)
				useSpecial();
				canvas.transitionActive=false;
				animateTransition();
				if (!players[currentPlayer].finished)
					{
					f=playerCount==2;
					g=playerCount==1;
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
								drawContinuePrompt();
								handleMessageKeys();
							}
						}
						else
						{
						//check for shot
						aimed=false;
						f=playerCount==1;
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
			f=playerCount==1;
			h=playerCount==2;
			g=currentPlayer==0;
			// Precedence makes this f or (h and g): in mode 1 the message shows for either player,
			// in mode 2 only for player 0.
			if ((f) | (h) & (g))
				{
				if (battleOverShown==0)
					{
					// battleOverShown keeps message 10 to once per call of playBattle.
					showMessageLoop(10);
					battleOverShown=1;
				}
			}
			else
					{
			if (canvas.transitionMode == transitionShown)
				showMessageLoop(11);
			}
			f=playerCount==1;
			h=playerCount==2;
			g=currentPlayer==1;
			k=gameModality==2;
			if ((f) | (h) & (g) | (k))
			{
				if (!players[currentPlayer].strikeArrived)
			{
				if (canvas.transitionMode != transitionIn)
				{
					gameEnded=false;
					canvas.transitionMode=transitionOut;
					canvas.transitionActive=false;
				animateTransition();
					if (gameModality==1)
				{
						resetFlags();
		resetGame(true);
		state=0;
		aimed=false;
		fireRequested=false;
				playerTurn=true;
				animDone=false;
				animationDone=false;
				}
					else
				{
					if (players[0].ships>players[1].ships)
					{
					battleNumber++;
					aiMode=true;
					clearGrid(0);
					clearGrid(1);
					chooseOtherWeapon(players[0].weaponType,players[1].weaponType);
					resetGame(false);
				state=0;
					aimed=false;
				fireRequested=false;
				playerTurn=true;
				animDone=false;
					animationDone=false;
					animTimer=0;
					moveStep=1;
					// Every second battle won advances textId up to 3; once at 3, results are
					// shown instead.
					if ((battleNumber % 2) ==0)
						{
						resetShipPlacement();
						playerTurn=true;
						placementDone=true;
						if (textId<3)
						{
						textId++;
						loadStory(textId,canvas.screenWidth-4);
						saveStoryState();
						}
						else
						{
						canvas.transitionMode=transitionIn;
						canvas.setRecord("false", 5);
						showCampaignComplete();
					}
					}
					else
						{
						placementDone=false;
						resetShipPlacement();
						playerTurn=true;
						saveStoryState();
					}
				}
					else
				{
				resetFlags();
				resetGame(true);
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
		canvas.transitionMode=transitionOut;
			animateTransition();
		canvas.transitionMode=transitionShown;
			showHandOverScreen();
			switchTurn();
			canvas.transitionMode=transitionIn;
			}
			}
		refreshScreen();
		canvas.sleep(110);
		}
		canvas.transitionMode=transitionIn;
		inBattle = false;
        }

final void placeOpponentShip(int x, int y, int shipType, int orientation)
       {
		// Fills shipType cells starting at x,y, across when orientation equals dirAlongX,
		// otherwise down; the caller must keep them inside the grid.
		for (int k=0; k<shipType; k++)
            {
            if (orientation==dirAlongX)
                    players[activePlayer].grid[x+k][y]=shipType;
			else
                    players[activePlayer].grid[x][y+k]=shipType;
            // Ship tables are indexed by shipType-2, so the smallest valid shipType is 2.
            players[activePlayer].shipDir[shipType-2]=orientation;
            players[activePlayer].shipCounts[shipType-2]=shipType;
			        }
		   }

/**
 * With remove true the same cells are cleared to 0; only placement (remove false) advances
 * shipIndex.
 */
final void setShipCells(int x, int y, int shipType, int orientation, int playerIndex, boolean remove)
       {
        players[playerIndex].shipDir[shipType-2]=orientation;
		for (int k=0; k<shipType; k++)
            {
            if (orientation==dirAlongX)
			                {
					            if (remove)
                    players[playerIndex].grid[x+k][y]=0;
				else
                    players[playerIndex].grid[x+k][y]=shipType;
				        }
			else
			                 {
					              if (remove)
                    players[playerIndex].grid[x][y+k]=0;
				else
                    players[playerIndex].grid[x][y+k]=shipType;
				        }
			        }
               if (!remove)
            {
            // shipIndex stops at 3, so shipX and shipY need at least 4 entries.
            if (shipIndex<3)
                {
		        shipIndex++;
                shipX[shipIndex]++;
                 // The increment just above is overwritten here; shipX always ends up as 7 for the
                 // new slot.
                 shipX[shipIndex]=7;
		        shipY[shipIndex]=8;
				        }
			       }
		   }

	// One row of the players menu: "1 player", highlighted while one player is chosen.
	final void drawFirstOption(int y) {
		drawPlayersOption(1, y);
	}

	// The other row of the players menu: "2 players".
	final void drawSecondOption(int y) {
		drawPlayersOption(2, y);
	}

	final void drawPlayersOption(int count, int y) {
		canvas.setFont(0, 1, 8);
		if (playerCount == count)
			canvas.graphics.setColor(255, 255, 0);
		else
			canvas.graphics.setColor(255, 255, 255);
		canvas.drawText(1, canvas.centerX, y, new StringBuffer().append(Integer.toString(count)).append(" ").append(canvas.texts[25]).toString(), 0);
	}

	// Options row 2: the volume, changed by left and right in steps of 10.
	final void drawVolumeOption(int x, int y) {
		canvas.setFont(0, 1, 8);
		if (optionsIndex == 2)
			canvas.graphics.setColor(255, 255, 0);
		else
			canvas.graphics.setColor(255, 255, 255);
		canvas.drawText(1, x, y, new StringBuffer().append(canvas.texts[24]).append(":").toString(), 1);
		canvas.graphics.drawLine(x + 5, y + lineHeight * 2 + 6, canvas.screenWidth - x - 5, y + lineHeight * 2 + 6);
		canvas.graphics.setColor(0, 0, 0);
		canvas.graphics.drawLine(x + 6, y + lineHeight * 2 + 5, canvas.screenWidth - x - 4, y + lineHeight * 2 + 5);
		canvas.setFont(0, 0, 8);
		canvas.graphics.setColor(255, 255, 255);
		canvas.drawText(1, canvas.screenWidth - x, y + lineHeight, new StringBuffer().append(Integer.toString(canvas.volume)).append("%").toString(), -1);
	}

	// The bottom line of the options: the back (save) and confirm (restore) soft keys, which rows
	// 5 and 4 also select.
	final void drawOptionsSoftKeys(int y) {
		canvas.setFont(0, 1, 8);
		if (optionsIndex == 5)
			canvas.graphics.setColor(255, 255, 0);
		else
			canvas.graphics.setColor(255, 255, 255);
		canvas.drawText(1, 4, y, canvas.texts[16], 2);
		if (optionsIndex == 4)
			canvas.graphics.setColor(255, 255, 0);
		else
			canvas.graphics.setColor(255, 255, 255);
		canvas.drawText(1, canvas.screenWidth - 4, y, canvas.texts[18], -2);
	}

	// Name entry: up and down change the last letter, right adds a letter, left removes one;
	// handleNameEntryKeys takes the name on confirm.
	final void runNameEntry(int playerIndex) {
		players[playerIndex].human = true;
		players[1 - playerIndex].human = gameModality == 1 & playerCount == 2;
		if (playerIndex == activePlayer)
			playerName = new StringBuffer().append(canvas.texts[25]).append(" 2").toString();
		while (!nameEntryDone) {
			canvas.prepareFrame(1, true);
			canvas.graphics.setColor(30, 30, 30);
			canvas.graphics.fillRect(0, canvas.imageHeight(16), canvas.screenWidth, canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));
			canvas.graphics.setColor(255, 174, 0);
			canvas.setFont(0, 1, 16);
			canvas.drawText(1, canvas.centerX, 25, new StringBuffer().append(canvas.texts[25]).append(" ").append(Integer.toString(playerIndex + 1)).toString(), 0);
			canvas.setFont(0, 1, 8);
			canvas.graphics.setColor(250, 250, 250);
			canvas.graphics.fillRect(10, canvas.centerY - 4, canvas.screenWidth - 20, canvas.fontHeight() + 8);
			canvas.graphics.setColor(0, 0, 0);
			canvas.drawText(1, canvas.centerX, canvas.centerY, new StringBuffer().append(playerName).append("_").toString(), 0);
			canvas.graphics.setColor(255, 255, 255);
			canvas.drawText(1, 4, canvas.screenHeight - canvas.imageHeight(17) - 1, canvas.texts[16], 2);
			canvas.drawText(1, canvas.screenWidth - 4, canvas.screenHeight - canvas.imageHeight(17) - 1, canvas.texts[18], -2);
			animateTransition();
			if (canvas.transitionMode == transitionShown | loadStory) {
				editName();
				handleNameEntryKeys(playerIndex);
			}
			refreshScreen();
			canvas.sleep(110);
		}
	}

	final void editName() {
		int last = playerName.length() - 1;
		if (canvas.isKeyPressed(keyRight) & last < 9) {
			canvas.releaseKey(keyRight);
			playerName = new StringBuffer().append(playerName).append("A").toString();
		}
		if (canvas.isKeyPressed(keyLeft) & last >= 0) {
			canvas.releaseKey(keyLeft);
			playerName = playerName.substring(0, last);
		}
		if (last >= 0 & (canvas.isKeyPressed(keyUp) | canvas.isKeyPressed(keyDown))) {
			char letter = playerName.charAt(last);
			if (canvas.isKeyPressed(keyUp))
				letter = letter >= 'Z' | letter < 'A' ? 'A' : (char) (letter + 1);
			else
				letter = letter <= 'A' | letter > 'Z' ? 'Z' : (char) (letter - 1);
			canvas.releaseKey(keyUp);
			canvas.releaseKey(keyDown);
			playerName = new StringBuffer().append(playerName.substring(0, last)).append(letter).toString();
		}
	}

	// Shown while the host has paused the MIDlet: waits for the canvas to be shown again, then
	// for a key, so the game goes on only when the player is back.
	final void showPauseScreen() {
		canvas.clearKeys();
		while (!canvas.isShown | !canvas.isKeyPressed(keyFire) & !canvas.isKeyPressed(Canvas.KEY_NUM5) & !canvas.isKeyPressed(Canvas.KEY_POUND)) {
			canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
			canvas.graphics.setColor(0, 0, 0);
			canvas.graphics.fillRect(0, canvas.screenHeight - 16, canvas.screenWidth, 16);
			canvas.graphics.setColor(255, 255, 255);
			canvas.setFont(0, 1, 8);
			canvas.drawText(1, canvas.centerX, canvas.screenHeight - 3, canvas.texts[17], 0);
			canvas.updateScreen();
			canvas.sleep(110);
		}
	}

	// A ship of the fleet being placed, at its cells, across (dir 0) or down (dir 1), on the board
	// that runPlacementScreen draws 16 pixels above boardY.
	final void drawPlacedShip(int col, int row, int length, int dir) {
		int x = boardX + cellWidth * col + col;
		int y = boardY - 16 + cellHeight * row + row - length + 2;
		if (dir == dirAlongY)
			canvas.drawImage(shipSpriteBase + length + 10 * dir, x + shipOffsetXAlt[era - 1][length - 2], y + shipOffsetYAlt[era - 1][length - 2], canvas.anchorTopLeft);
		else
			canvas.drawImage(shipSpriteBase + length + 10 * dir, x + shipOffsetX[era - 1][length - 2], y + shipOffsetY[era - 1][length - 2], canvas.anchorTopLeft);
	}

	// A rounded box with the text, centred dy pixels below the screen centre; the box is kept in
	// bannerX, bannerY and bannerWidth so it can be painted over again.
	final void drawMessageBox(String text, int dy) {
		canvas.setFont(0, 1, 8);
		bannerWidth = canvas.textWidth(text) + 12;
		bannerX = canvas.centerX - bannerWidth / 2;
		bannerY = canvas.centerY + dy - 4;
		canvas.graphics.setColor(100, 100, 100);
		canvas.graphics.fillRoundRect(bannerX, bannerY, bannerWidth, canvas.fontHeight() + 8, 50, 50);
		canvas.graphics.setColor(250, 250, 250);
		canvas.graphics.fillRoundRect(bannerX + 2, bannerY + 2, bannerWidth - 4, canvas.fontHeight() + 4, 20, 20);
		canvas.graphics.setColor(0, 0, 0);
		canvas.drawText(0, canvas.centerX, canvas.centerY + dy + 2, text, 0);
	}

	// A new era: its explosion and AI settings, and every cell animation starting at frame 0.
	final void initEra() {
		applyEraSettings();
		for (int i = 0; i < boardSize * boardSize; i++) {
			effectCodes[i] = 0;
			eventCodes[i] = 0;
			cellLogValues[i] = 0;
		}
	}

	// Every ship of both fleets has all its cells again.
	final void restoreShipCells() {
		for (int i = 0; i < 4; i++) {
			players[0].shipCellsLeft[i] = i + 2;
			players[1].shipCellsLeft[i] = i + 2;
		}
	}

	// The battle frame around the board: the top bar (2, 3, 4), the sides (6, 7) and the bottom (5).
	final void drawHud() {
		canvas.drawImage(2, 0, 0, canvas.anchorTopLeft);
		canvas.drawImage(3, canvas.imageWidth(2), 0, canvas.anchorTopLeft);
		canvas.drawImage(4, canvas.screenWidth, 0, canvas.anchorTopRight);
		canvas.drawImage(6, 0, canvas.imageHeight(2), canvas.anchorTopLeft);
		canvas.drawImage(7, canvas.screenWidth, canvas.imageHeight(2), canvas.anchorTopRight);
		canvas.drawImage(5, 0, canvas.screenHeight, canvas.anchorBottomLeft);
	}

	// A revealed miss: a small ring in the middle of the cell.
	final void drawMiss(int col, int row) {
		int x = boardX + cellWidth * col + col;
		int y = boardY + cellHeight * row + row;
		canvas.graphics.setColor(255, 255, 255);
		canvas.graphics.drawArc(x + cellWidth / 2 - 2, y + cellHeight / 2 - 2, 4, 4, 0, 360);
	}

	// After a special: the aim goes back to choosing a direction, upwards, for the next one.
	final void resetAim() {
		actionChoice = 0;
		direction = dirUp;
	}

	// The aim of the 9-cell plus: a marker on each cell that can still be hit.
	final void drawPlusAim() {
		for (int i = -2; i <= 2; i++) {
			drawPlusMarker(aimCol + i, aimRow);
			if (i != 0)
				drawPlusMarker(aimCol, aimRow + i);
		}
	}

	final void drawPlusMarker(int x, int y) {
		int cell;
		if ((cell = players[activePlayer].grid[x][y]) == 0 | cell >= 2 & cell <= 5)
			canvas.drawImage(36 + markerFrame, boardX + cellWidth * x + x - 1, boardY + cellHeight * y + y - 1, canvas.anchorTopLeft);
	}

	// The hurricane of 1602: it flies from (drawX, drawY) to the target, its shadow 5 pixels away.
	final void prepareSpecialTheme1() {
		flyHurricane(3);
	}

	// The hurricane of 1942 and 2323: one frame.
	final void prepareSpecialTheme2() {
		flyHurricane(1);
	}

	// One step of the type-1 attack: the storm moves a sixth of the way each step; over the target
	// its cells are struck, and once they are shown it leaves and the special ends.
	final void flyHurricane(int frames) {
		canvas.saveClip();
		canvas.graphics.setClip(boardX, boardY, boardWidth, boardHeight);
		canvas.drawFrame(43, 1 + flashStep % frames, shadowX, shadowY, 0, 0);
		canvas.drawFrame(43, 1 + flashStep % frames, drawX, drawY, 0, 0);
		canvas.restoreClip();
		if (System.currentTimeMillis() < flashStart + players[currentPlayer].delay)
			return;
		flashStart = System.currentTimeMillis();
		flashStep++;
		if (!animationDone) {
			drawX += (cellX - drawX) / 3 + (cellX - drawX) % 3;
			drawY += (cellY - drawY) / 3 + (cellY - drawY) % 3;
			shadowX = drawX - 5;
			shadowY = drawY - 5;
			if (drawX == cellX & drawY == cellY) {
				animationDone = true;
				players[currentPlayer].strikeArrived = true;
			}
		} else if (++flashCount > 20) {
			confirmed = true;
			state = 9;
			resetAim();
			animDone = true;
			animTimer = 0;
			players[currentPlayer].strikeArrived = false;
			players[currentPlayer].axisTurns = 0;
		}
	}

	// The submarine of 1602: surfaces beside the line, then its torpedo runs the ten cells and
	// strikes those it passes.
	final void updateSpecialTheme1() {
		canvas.saveClip();
		canvas.graphics.setClip(boardX, boardY, boardWidth, boardHeight);
		int x = boardX + cellWidth * aimCol + aimCol;
		int y = boardY + cellHeight * aimRow + aimRow;
		canvas.drawFrame(40, 5 + subTicks % 4, x, y, 0, 0);
		canvas.restoreClip();
		if (System.currentTimeMillis() < shotTime + 200L)
			return;
		shotTime = System.currentTimeMillis();
		subTicks++;
		if (cellsStruck < targetCount) {
			cellFlags[cellsStruck] = true;
			cellsStruck++;
			players[currentPlayer].specialActive = true;
			animationDone = true;
		} else if (subTicks > targetCount + 8) {
			confirmed = true;
			state = 9;
			resetAim();
			animDone = true;
			animTimer = 0;
			players[currentPlayer].specialActive = false;
			players[currentPlayer].axisTurns = 0;
		}
	}

	// The captain screen: the name of this era's captain with that weapon, on the weapon panel.
	final void drawCaptainName(int type) {
		canvas.drawText(0, 4, 18 + canvas.frameHeights[30] + 1 + 3 + 59 + 5, eraCaptainNames[(era - 1) * 3 + type - 1], 1);
	}
}
