package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {

	int current;
	int tickCount;
	long lastTickTime;
	boolean blinkFlag;
	int bonusCount;
	int touchCount;
	int cellSizeX;
	int cellSizeY;
	int animStep;
	int animStep2;
	long animTime;
	Player[] player;
	int frameCounter;
	long startTime;
	public GameCanvas canvas;
	boolean active;
	int boardX;
	int boardY;
	int gameMode;
	int scrollX;
	int scrollY;
	int endX;
	int bannerY;
	int bannerY2;
	int bannerIndex;
	int padding;
	int animState;
	int screenWidth;
	static int boardSize = 15;
	boolean animRunning;
	int flashStep;
	long flashDelay;
	int flashCount;
	long flashStart;
	int blinkFrame;
	long elapsed;
	int counterA;
	int counterB;
	int activePlayer;
	int targetCount;
	int cellRow;
	int cellX;
	int cellCol;
	int cellY;
	int direction;
	int cellCol2;
	int cellRow2;
	int labelX;
	int labelY;
	int drawX;
	int drawY;
	int shotCount;
	boolean[] flags;
	int cursorIndex;
	boolean finished;
	boolean moveStarted;
	int blinkPhase;
	long blinkTime;
	int[] targetRows;
	int[] targetCols;
	boolean takeFlag;
	long shotTime;
	int arrowX;
	int arrowY;
	int scale;
	int hitCount;

	// Cells holding 0 or 2..5 get 200 added to mark them as attacked.
	final void prepareAttack() {
		// State 1 marks a plus shape reaching two cells each way. State 2 marks a pattern set by
		// direction. State 3 marks a line of ten cells and records each marked cell.
		switch (player[current].state) {
		case 1:
			// Because & binds tighter than |, this reads as "== 0, or between 2 and 5".
			if ((((player[activePlayer].grid[cellCol2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2] = player[activePlayer].grid[cellCol2][cellRow2] + 200;
			}
			// Reaches cellCol2 - 2 and cellCol2 + 2, so cellCol2 must lie between 2 and the grid
			// length minus 3. The same holds for cellRow2.
			if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2 - 1][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2 - 1][cellRow2] = player[activePlayer].grid[cellCol2 - 1][cellRow2] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2 - 2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 - 2][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2 - 2][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2 - 2][cellRow2] = player[activePlayer].grid[cellCol2 - 2][cellRow2] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 - 1] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2 - 1] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2 - 1] = player[activePlayer].grid[cellCol2][cellRow2 - 1] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2][cellRow2 - 2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 - 2] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2 - 2] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2 - 2] = player[activePlayer].grid[cellCol2][cellRow2 - 2] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2 + 1][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2 + 1][cellRow2] = player[activePlayer].grid[cellCol2 + 1][cellRow2] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2 + 2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 + 2][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2 + 2][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2 + 2][cellRow2] = player[activePlayer].grid[cellCol2 + 2][cellRow2] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 + 1] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2 + 1] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2 + 1] = player[activePlayer].grid[cellCol2][cellRow2 + 1] + 200;
			}
			if ((((player[activePlayer].grid[cellCol2][cellRow2 + 2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 + 2] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2 + 2] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2 + 2] = player[activePlayer].grid[cellCol2][cellRow2 + 2] + 200;
			}
			// The drawing position is shifted two cells from the grid index, and the one-pixel
			// term adds a gap between cells. With boardX 10, cellSizeX 16 and cellRow 3, cellX is
			// 10 + 32 + 2 = 44.
			cellRow = cellCol2 + 2;
			cellCol = cellRow2 + 2;
			cellX = boardX + cellSizeX * (cellRow - 1) + (cellRow - 1);
			cellY = boardY + cellSizeY * (cellCol - 1) + (cellCol - 1);

			// This picks the side with more room. With boardSize 15 the first branch runs while
			// cellCol - 2 is below 7.
			if (((boardSize - 1) - (cellCol - 2)) > (cellCol - 2)) {
				drawX = cellX;
				drawY = canvas.offsetY;
				labelX = drawX - 5;
				labelY = canvas.offsetY;
				drawY += canvas.imageHeight(43);
			} else {
				drawX = 0;
				drawY = cellY;
				labelX = 0;
				labelY = drawY - 5;
				drawX -= (canvas.imageWidth(43) / 3);
			}

			// Both branches end by setting delay 40 and phase 9, so whatever reads phase 9 sees
			// the same start state from states 1 and 2.
			player[current].delay = 40;
			player[current].phase = 9;
			// The flash counters are reset so the new attack's flash animation starts from zero.
			flashCount = 0;
			flashStep = 0;
			flashStart = 0;
			flashDelay = 0;
			break;

		case 2:

			// The tick counters are cleared before this attack's animation reads them.
			tickCount = 0;
			lastTickTime = 0;

			cellRow = cellCol2 + 2;
			cellCol = cellRow2 + 2;
			cellX = boardX + cellSizeX * (cellRow - 1) + (cellRow - 1);
			cellY = boardY + cellSizeY * (cellCol - 1) + (cellCol - 1);
			// Directions 1 and 3 place the graphic from the top, and 2 and 4 from the left,
			// matching the axis the pattern spreads along.
			if ((direction == 1) | (direction == 3)) {
				drawX = cellX;
				drawY = canvas.offsetY;
				labelX = drawX - 5;
				labelY = drawY;
				drawY += canvas.imageHeight(44) / 2 - cellSizeY * 2;
			} else {
				drawX = canvas.offsetX;
				drawY = cellY;
				labelX = drawX;
				labelY = drawY - 5;
				drawX += (canvas.imageWidth(44)) - cellSizeX * 2;
			}

			player[current].delay = 40;
			player[current].phase = 9;

			// The centre cell is marked before the directional cells. Its later repeats at this
			// cell have no further effect, since a marked cell's value is already above 5.
			if ((((player[activePlayer].grid[cellCol2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2] = player[activePlayer].grid[cellCol2][cellRow2] + 200;
			}

			switch (direction) {
			case 1:
				// Direction 1 reaches three columns each side and one row back, so cellCol2 needs
				// three cells of margin on both sides and cellRow2 must be at least 1.
				if ((((player[activePlayer].grid[cellCol2 - 2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 - 2][cellRow2] >= 2)
						& (player[activePlayer].grid[cellCol2 - 2][cellRow2] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 2][cellRow2] = player[activePlayer].grid[cellCol2 - 2][cellRow2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 + 2][cellRow2] >= 2)
						& (player[activePlayer].grid[cellCol2 + 2][cellRow2] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 2][cellRow2] = player[activePlayer].grid[cellCol2 + 2][cellRow2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 3][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2 - 3][cellRow2 - 1] >= 2)
						& (player[activePlayer].grid[cellCol2 - 3][cellRow2 - 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 3][cellRow2 - 1] = player[activePlayer].grid[cellCol2 - 3][cellRow2 - 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] >= 2)
						& (player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] = player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] >= 2)
						& (player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] = player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 3][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2 + 3][cellRow2 - 1] >= 2)
						& (player[activePlayer].grid[cellCol2 + 3][cellRow2 - 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 3][cellRow2 - 1] = player[activePlayer].grid[cellCol2 + 3][cellRow2 - 1] + 200;
				}
				break;
			case 2:
				// Direction 2 reaches three rows each side, at cellRow2 - 3 and cellRow2 + 3, and
				// one column ahead.
				if ((((player[activePlayer].grid[cellCol2][cellRow2 - 2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 - 2] >= 2)
						& (player[activePlayer].grid[cellCol2][cellRow2 - 2] <= 5)))) {
					player[activePlayer].grid[cellCol2][cellRow2 - 2] = player[activePlayer].grid[cellCol2][cellRow2 - 2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2][cellRow2 + 2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 + 2] >= 2)
						& (player[activePlayer].grid[cellCol2][cellRow2 + 2] <= 5)))) {
					player[activePlayer].grid[cellCol2][cellRow2 + 2] = player[activePlayer].grid[cellCol2][cellRow2 + 2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] >= 2)
						& (player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] = player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2 + 3] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2 + 3] >= 2)
						& (player[activePlayer].grid[cellCol2 + 1][cellRow2 + 3] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 1][cellRow2 + 3] = player[activePlayer].grid[cellCol2 + 1][cellRow2 + 3] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] >= 2)
						& (player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] = player[activePlayer].grid[cellCol2 + 1][cellRow2 - 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2 - 3] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2 - 3] >= 2)
						& (player[activePlayer].grid[cellCol2 + 1][cellRow2 - 3] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 1][cellRow2 - 3] = player[activePlayer].grid[cellCol2 + 1][cellRow2 - 3] + 200;
				}
				break;
			case 3:
				// Direction 3 mirrors direction 1 on the row after cellRow2 instead of the row
				// before.
				if ((((player[activePlayer].grid[cellCol2 - 2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 - 2][cellRow2] >= 2)
						& (player[activePlayer].grid[cellCol2 - 2][cellRow2] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 2][cellRow2] = player[activePlayer].grid[cellCol2 - 2][cellRow2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 + 2][cellRow2] >= 2)
						& (player[activePlayer].grid[cellCol2 + 2][cellRow2] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 2][cellRow2] = player[activePlayer].grid[cellCol2 + 2][cellRow2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 3][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2 - 3][cellRow2 + 1] >= 2)
						& (player[activePlayer].grid[cellCol2 - 3][cellRow2 + 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 3][cellRow2 + 1] = player[activePlayer].grid[cellCol2 - 3][cellRow2 + 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] >= 2)
						& (player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] = player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] >= 2)
						& (player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] = player[activePlayer].grid[cellCol2 + 1][cellRow2 + 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 + 3][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2 + 3][cellRow2 + 1] >= 2)
						& (player[activePlayer].grid[cellCol2 + 3][cellRow2 + 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 + 3][cellRow2 + 1] = player[activePlayer].grid[cellCol2 + 3][cellRow2 + 1] + 200;
				}
				break;
			case 4:
				// Direction 4 mirrors direction 2 on the column before cellCol2.
				if ((((player[activePlayer].grid[cellCol2][cellRow2 - 2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 - 2] >= 2)
						& (player[activePlayer].grid[cellCol2][cellRow2 - 2] <= 5)))) {
					player[activePlayer].grid[cellCol2][cellRow2 - 2] = player[activePlayer].grid[cellCol2][cellRow2 - 2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2][cellRow2 + 2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 + 2] >= 2)
						& (player[activePlayer].grid[cellCol2][cellRow2 + 2] <= 5)))) {
					player[activePlayer].grid[cellCol2][cellRow2 + 2] = player[activePlayer].grid[cellCol2][cellRow2 + 2] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] >= 2)
						& (player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] = player[activePlayer].grid[cellCol2 - 1][cellRow2 + 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2 + 3] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2 + 3] >= 2)
						& (player[activePlayer].grid[cellCol2 - 1][cellRow2 + 3] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 1][cellRow2 + 3] = player[activePlayer].grid[cellCol2 - 1][cellRow2 + 3] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] >= 2)
						& (player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] = player[activePlayer].grid[cellCol2 - 1][cellRow2 - 1] + 200;
				}
				if ((((player[activePlayer].grid[cellCol2 - 1][cellRow2 - 3] == 0) | (player[activePlayer].grid[cellCol2 - 1][cellRow2 - 3] >= 2)
						& (player[activePlayer].grid[cellCol2 - 1][cellRow2 - 3] <= 5)))) {
					player[activePlayer].grid[cellCol2 - 1][cellRow2 - 3] = player[activePlayer].grid[cellCol2 - 1][cellRow2 - 3] + 200;
				}
				break;
			default:
				break;
			}

			if ((((player[activePlayer].grid[cellCol2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2] = player[activePlayer].grid[cellCol2][cellRow2] + 200;
			}

			if ((((player[activePlayer].grid[cellCol2][cellRow2] == 0) | (player[activePlayer].grid[cellCol2][cellRow2] >= 2)
					& (player[activePlayer].grid[cellCol2][cellRow2] <= 5)))) {
				player[activePlayer].grid[cellCol2][cellRow2] = player[activePlayer].grid[cellCol2][cellRow2] + 200;
			}

			// The banner and scroll values are reset on every attack so that no offsets carry over
			// from a previous animation.
			screenWidth = canvas.width;
			endX = canvas.offsetY + padding;
			bannerY = canvas.offsetY + padding;
			bannerY2 = canvas.offsetY + padding;

			animState = 0;
			bannerIndex = 0;
			scrollX = 0;
			scrollY = 0;
			touchCount = 0;
			bonusCount = 0;
			scale = 1;

			switch (direction) {
			case 1:
				// For the horizontal directions the arrow starts partly off-screen, a quarter of
				// image 43's width to the left, level with the cell centre.
				arrowX = -(canvas.imageWidth(43) / 4);
				arrowY = cellY - cellSizeY / 2;
				break;
			case 2:
				arrowX = cellX - cellSizeX / 2;
				arrowY = canvas.offsetY + canvas.imageHeight(43);
				break;
			case 3:
				arrowX = -(canvas.imageWidth(43) / 4);
				arrowY = cellY - cellSizeY / 2;
				break;
			case 4:
				arrowX = cellX - cellSizeX / 2;
				arrowY = canvas.offsetY + canvas.imageHeight(43);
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
			cellRow = cellCol2;
			cellCol = cellRow2;
			moveStarted = true;
			finished = false;
			targetCount = 0;
			hitCount = 0;
			blinkTime = 0;
			frameCounter = 0;
			blinkFrame = 0;
			startTime = 0;
			elapsed = 0;
			animRunning = true;
			counterA = 0;
			counterB = 0;
			takeFlag = false;
			animTime = 0;
			animStep = 0;
			animStep2 = 0;
			blinkPhase = 0;
			blinkTime = 0;
			cursorIndex = 0;

			switch (direction) {
			case 1:
				// marks up to ten cells along the row, in order depending on the game mode
				for (int i = 0; i < 10; i++) {
					if (gameMode == 2) {
						if ((((player[activePlayer].grid[cellCol2][cellRow2 + i] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 + i] >= 2)
								& (player[activePlayer].grid[cellCol2][cellRow2 + i] <= 5)))) {

							player[activePlayer].grid[cellCol2][cellRow2 + i] = player[activePlayer].grid[cellCol2][cellRow2 + i] + 200;
							// Only cells that were marked are recorded, so targetCount ends
							// between 0 and 10.
							targetRows[targetCount] = cellCol2;
							targetCols[targetCount] = cellRow2 + i;
							flags[targetCount] = false;
							targetCount++;
						}
					} else if ((((player[activePlayer].grid[cellCol2][cellRow2 + 9 - i] == 0)
							| (player[activePlayer].grid[cellCol2][cellRow2 + 9 - i] >= 2)
							& (player[activePlayer].grid[cellCol2][cellRow2 + 9 - i] <= 5)))) {

						player[activePlayer].grid[cellCol2][cellRow2 + 9 - i] = player[activePlayer].grid[cellCol2][cellRow2 + 9 - i] + 200;
						targetRows[targetCount] = cellCol2;
						targetCols[targetCount] = cellRow2 + 9 - i;
						flags[targetCount] = false;
						targetCount++;
					}
				}
				// The highlight is clamped near the edges. When cellRow is below 2 the column
				// factor becomes 2: with cellRow 0 and cellSizeX 16, cellX is boardX + 32.
				if (cellRow < 2)
					cellX = boardX + cellSizeX * (cellRow + (2 - cellRow)) + cellRow;
				else {
					// Above boardSize - 2, which is 13, one cell is taken off so the highlight
					// stays inside the board.
					if (cellRow > ((boardSize - 1) - 1))
						cellX = boardX + cellSizeX * (cellRow - 1) + cellRow;
					else
						cellX = boardX + cellSizeX * (cellRow) + cellRow;
				}
				cellY = boardY + cellSizeY * cellCol + cellCol;
				break;

			case 2:
				// Direction 2 runs the line toward lower first indices, so cellCol2 must be at
				// least 9.
				for (int i = 0; i < 10; i++) {
					if (gameMode == 2) {
						if ((((player[activePlayer].grid[cellCol2 - i][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 - i][cellRow2] >= 2)
								& (player[activePlayer].grid[cellCol2 - i][cellRow2] <= 5)))) {

							player[activePlayer].grid[cellCol2 - i][cellRow2] = player[activePlayer].grid[cellCol2 - i][cellRow2] + 200;
							targetRows[targetCount] = cellCol2 - i;
							targetCols[targetCount] = cellRow2;
							flags[targetCount] = false;
							targetCount++;
						}
					} else if ((((player[activePlayer].grid[cellCol2 - 9 + i][cellRow2] == 0)
							| (player[activePlayer].grid[cellCol2 - 9 + i][cellRow2] >= 2)
							& (player[activePlayer].grid[cellCol2 - 9 + i][cellRow2] <= 5)))) {

						player[activePlayer].grid[cellCol2 - 9 + i][cellRow2] = player[activePlayer].grid[cellCol2 - 9 + i][cellRow2] + 200;
						targetRows[targetCount] = cellCol2 - 9 + i;
						targetCols[targetCount] = cellRow2;
						flags[targetCount] = false;
						targetCount++;
					}
				}
				// This is the same edge clamp as for the row, applied to cellCol on the vertical
				// axis.
				if (cellCol < 2)
					cellY = boardY + cellSizeY * (cellCol + (2 - cellCol)) + cellCol;
				else {
					if (cellCol > ((boardSize - 1) - 1))
						cellY = boardY + cellSizeY * (cellCol - 1) + cellCol;
					else
						cellY = boardY + cellSizeY * (cellCol) + cellCol;
				}
				cellX = boardX + cellSizeX * (cellRow + 1) + cellRow;
				break;

			case 3:
				// Direction 3 runs the line toward lower second indices, so cellRow2 must be at
				// least 9.
				for (int i = 0; i < 10; i++) {
					if (gameMode == 2) {
						if ((((player[activePlayer].grid[cellCol2][cellRow2 - i] == 0) | (player[activePlayer].grid[cellCol2][cellRow2 - i] >= 2)
								& (player[activePlayer].grid[cellCol2][cellRow2 - i] <= 5)))) {

							player[activePlayer].grid[cellCol2][cellRow2 - i] = player[activePlayer].grid[cellCol2][cellRow2 - i] + 200;
							targetRows[targetCount] = cellCol2;
							targetCols[targetCount] = cellRow2 - i;
							flags[targetCount] = false;
							targetCount++;
						}
					} else if ((((player[activePlayer].grid[cellCol2][cellRow2 - 9 + i] == 0)
							| (player[activePlayer].grid[cellCol2][cellRow2 - 9 + i] >= 2)
							& (player[activePlayer].grid[cellCol2][cellRow2 - 9 + i] <= 5)))) {

						player[activePlayer].grid[cellCol2][cellRow2 - 9 + i] = player[activePlayer].grid[cellCol2][cellRow2 - 9 + i] + 200;
						targetRows[targetCount] = cellCol2;
						targetCols[targetCount] = cellRow2 - 9 + i;
						flags[targetCount] = false;
						targetCount++;
					}
				}
				if (cellRow < 2)
					cellX = boardX + cellSizeX * (cellRow + (2 - cellRow)) + cellRow;
				else {
					if (cellRow > ((boardSize - 1) - 1))
						cellX = boardX + cellSizeX * (cellRow - 1) + cellRow;
					else
						cellX = boardX + cellSizeX * (cellRow) + cellRow;
				}
				// The extra cellSizeY moves this highlight one cell lower than in direction 1.
				cellY = boardY + cellSizeY * cellCol + cellCol + cellSizeY;
				break;

			case 4:
				// Direction 4 runs the line toward higher first indices, so cellCol2 + 9 must stay
				// inside the grid.
				for (int i = 0; i < 10; i++) {
					if (gameMode == 2) {
						if ((((player[activePlayer].grid[cellCol2 + i][cellRow2] == 0) | (player[activePlayer].grid[cellCol2 + i][cellRow2] >= 2)
								& (player[activePlayer].grid[cellCol2 + i][cellRow2] <= 5)))) {

							player[activePlayer].grid[cellCol2 + i][cellRow2] = player[activePlayer].grid[cellCol2 + i][cellRow2] + 200;
							targetRows[targetCount] = cellCol2 + i;
							targetCols[targetCount] = cellRow2;
							flags[targetCount] = false;
							targetCount++;
						}
					} else if ((((player[activePlayer].grid[cellCol2 + 9 - i][cellRow2] == 0)
							| (player[activePlayer].grid[cellCol2 + 9 - i][cellRow2] >= 2)
							& (player[activePlayer].grid[cellCol2 + 9 - i][cellRow2] <= 5)))) {

						player[activePlayer].grid[cellCol2 + 9 - i][cellRow2] = player[activePlayer].grid[cellCol2 + 9 - i][cellRow2] + 200;
						targetRows[targetCount] = cellCol2 + 9 - i;
						targetCols[targetCount] = cellRow2;
						flags[targetCount] = false;
						targetCount++;
					}
				}

				if (cellCol < 2)
					cellY = boardY + cellSizeY * (cellCol + (2 - cellCol)) + cellCol;
				else {
					if (cellCol > ((boardSize - 1) - 1))
						cellY = boardY + cellSizeY * (cellCol - 1) + cellCol;
					else
						cellY = boardY + cellSizeY * (cellCol) + cellCol;
				}
				cellX = boardX + cellSizeX * cellRow + cellRow;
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
