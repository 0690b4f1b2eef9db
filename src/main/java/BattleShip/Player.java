package BattleShip;

// The state of one side of a battle: its board, fleet, shots of the turn, special weapon and rank.
public class Player {
	// The board; see MainPRG for the cell codes (0 water, 2..5 ship, +99 shot, 20..50 hit, ...).
	int[][] grid;
	String name;
	boolean human;
	// The special weapon (captain) 1..3.
	int weaponType;
	boolean bonusAvailable;
	int specialCount;
	boolean alive;
	int axisTurns;
	int action;
	int delay;
	int phase;
	// Aiming the special, and its animation running.
	boolean aimingSpecial;
	boolean specialRunning;
	boolean specialActive;
	boolean strikeArrived;
	long strikeTime;
	int strikeDuration;
	int strikeFrame;
	boolean burstActive;
	int burstShots;
	int hitStreak;
	long frameDelay;
	// The shots of this turn, with the cell values they replaced, for undo.
	int shotCount;
	int[] shotRows;
	int[] shotCols;
	int[] shotValues;
	// Ships still afloat and the cells each ship (index length - 2) has left.
	int ships;
	int longestShip;
	int[] shipCellsLeft;
	int[] shipLengths;
	int[] shipCounts;
	int[] shipDir;
	boolean finished;
	boolean passTurn;
	boolean inBattle;
	boolean canShoot;
	boolean lastHit;
	boolean lastSunk;
	boolean defeated;
	boolean firstMove;
	int cursorRow;
	int cursorCol;
	int turnCount;
	int turnFlag;
	int angle;
	int rank;

	public Player() {
		// MainPRG.boardSize must be set before a Player is created; the board is square.
		grid=new int[MainPRG.boardSize][MainPRG.boardSize];
		// Room to record ten shots of one turn.
		shotRows=new int[10];
		shotCols=new int[10];
		shotValues=new int[10];
		// Four ship kinds, indexed by length - 2, so lengths 2 to 5.
		shipCellsLeft=new int[4];
		shipLengths=new int[4];
		shipCounts=new int[4];
		shipDir=new int[4];
		// The first captain until one is chosen: a campaign resumed at a new start passes the
		// captain screen, and the CPU's captain is picked from this one.
		weaponType=1;
	}
}
