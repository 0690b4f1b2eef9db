package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG
extends MIDlet
implements Runnable
{
    boolean actionDone;
    // Indice del giocatore di turno
    int currentPlayer;
    int actionStep;
    int menuIndex;
    int menuOffset;
    boolean paused;
    int keyCode;
    // Indice base delle immagini delle navi
    int shipImageBase;
    int statusWidth;
    int selectedOption;
    int scrollOffset;
    // Indica che intorno al colpo si cercano solo le celle adiacenti
    boolean[] cellClear;
    // Colonna bersaglio
    int targetY;
    // Righe dei colpi a segno
    int[] cellRow;
    // Colonne dei colpi a segno
    int[] cellCol;
    // Riga bersaglio
    int targetX;
    int stageTitleBase;
    // Messaggi dati dal gioco
    String[] messages;
    Player[] player;
    int startRow;
    int startCol;
    public GameCanvas canvas;
    boolean debug;
    int difficulty;
    boolean gameOver;
    int hitCount;
    int missCount;
    boolean soundOn;
    boolean introShown;
    boolean exitLoop;
    int animX;
    int animY;
    boolean animating;
    int animFrame;
    boolean firstTurn;
    int boardHeight;
    int boardWidth;
    int boardRight;
    int boardBottom;
    int gameMode;
    int opponentType;
    int boardLeft;
    int boardTop;
    int mission;
    // Lunghezza griglia
    static int greedSize = 15;
    int cellIndex;
    boolean bonusActive;
    boolean resumedGame;
    int stepsRight;
    int stepsUp;
    int stepsDown;
    int stepsLeft;
    int scrollX;
    int scrollY;
    // Indice dell'avversario
    int opponentPlayer;
    int turnTimer;
    String playerName;
    int animStep;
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
    int gameScreen;
    int roundNumber;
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
            boardLeft = canvas.getImageWidth(6);
            boardTop = canvas.getImageHeight(2);
            boardRight = canvas.width - canvas.getImageWidth(7);
            boardBottom = canvas.height - canvas.getImageHeight(5);
            boardHeight = canvas.height - canvas.getImageHeight(5) - canvas.getImageHeight(2);
            boardWidth = canvas.width - canvas.getImageWidth(6) - canvas.getImageWidth(7);
            if (!resumedGame) {
                for (int i = 0; i < greedSize; i++) {
                    for (int i1 = 0; i1 < greedSize; i1++) {
                        player[0].grid[i][i1] = 0;
                        player[1].grid[i][i1] = 0;
                    }
                }
                player[0].stage = 1;
                player[1].stage = 1;
                roundNumber = 1;
            }
            bonusActive = false;
            turnTimer = 0;
            redrawHeader = true;
        }
        clearShips();
        clearShots();
        gameOver = false;
        // All four move slots for both players are set to -1, which is the empty value
        // undoLastMove also writes.
        for (int i = 0; i < 4; i++) {
            player[0].moveRows[i] = -1;
            player[0].moveCols[i] = -1;
            player[0].moveCells[i] = -1;
            player[1].moveRows[i] = -1;
            player[1].moveCols[i] = -1;
            player[1].moveCells[i] = -1;
        }
        player[0].moveCount = 0;
        player[0].shipsLeft = 4;
        player[0].canShoot = true;
        player[0].phase = 2;
        player[0].lastHit = false;
        player[0].lastSunk = false;
        player[0].defeated = false;
        player[0].firstMove = true;
        player[1].moveCount = 0;
        player[1].shipsLeft = 4;
        player[1].canShoot = true;
        player[1].phase = 2;
        player[1].lastHit = false;
        player[1].lastSunk = false;
        player[1].defeated = false;
        player[1].firstMove = true;
        // Ship lengths are 2, 3, 4 and 5, and longestShip below matches the last of them.
        player[0].shipLengths[0] = 2;
        player[0].shipLengths[1] = 3;
        player[0].shipLengths[2] = 4;
        player[0].shipLengths[3] = 5;
        player[1].shipLengths[0] = 2;
        player[1].shipLengths[1] = 3;
        player[1].shipLengths[2] = 4;
        player[1].shipLengths[3] = 5;
        // One random start cell is shared by both players' cursors.
        startRow = canvas.random(greedSize);
        startCol = canvas.random(greedSize);
        cursorRow = 0;
        cursorCol = 0;
        cursorShip = 0;
        player[0].cursorRow = startRow;
        player[0].cursorCol = startCol;
        player[1].cursorRow = startRow;
        player[1].cursorCol = startCol;
        player[0].longestShip = 5;
        player[1].longestShip = 5;
        needsRedraw = true;
        // currentPlayer and opponentPlayer must already be set, because the turn flag and angle
        // are assigned through them.
        player[currentPlayer].turnFlag = 1;
        player[opponentPlayer].turnFlag = 0;
        firstTurn = true;
        actionDone = false;
        actionStep = 0;
        shipSelected = false;
        placing = false;
        player[currentPlayer].angle = 90;
        player[opponentPlayer].angle = 90;
        showHint = true;
        hintTimer = 0;
        hitCount = 0;
        missCount = 0;
        cpuDelay = 0;
    }

    // Annulla l'ultima mossa ripristinando la cella dell'avversario
    final void undoLastMove() {
        // The count is decremented before indexing, so moveCount must be above 0. At 0 the index
        // would be -1. It must also be at most 4, the length of the move arrays.
        player[currentPlayer].moveCount--;
        // The saved cell value is written back into the opponent's grid at the recorded row and
        // column.
        player[opponentPlayer].grid[player[currentPlayer].moveRows[player[currentPlayer].moveCount]][player[currentPlayer].moveCols[player[currentPlayer].moveCount]] = player[currentPlayer].moveCells[player[currentPlayer].moveCount];
        // The slot is marked -1, the same empty value resetGame uses.
        player[currentPlayer].moveCells[player[currentPlayer].moveCount] = -1;
    }

    final void clearGrid(int index) {
        for (int i1 = 0; i1 < greedSize; i1++) {
            for (int i2 = 0; i2 < greedSize; i2++) {
                player[index].grid[i1][i2] = 0;
            }
        }
    }

    final void resetAnimation() {
        animStep = 1;
        animIndex = 0;
        for (int i = 0; i < 4; i++) {
            animSpeeds[i] = defaultAnimSpeed;
            // Every slot starts at row 7, column 8, with the same speed.
            animRows[i] = 7;
            animCols[i] = 8;
        }
        animLength = 5;
        animTarget = -1;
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
        player[currentPlayer].angle = 90;
    }

    // Salva le impostazioni nel record store
    final void saveSettings() {
        // The settings use record ids 1 to 4 in this order: difficulty, volume, name, vibration.
        canvas.openStore("TBSett");
        // An empty store is filled with addRecord, which assigns ids in order starting at 1. Later
        // saves overwrite those ids with setRecord.
        if (canvas.countRecords(canvas.recordStore) == 0) {
            canvas.addRecord(Integer.toString(difficulty));
            canvas.addRecord(Integer.toString(canvas.volume));
            canvas.addRecord(playerName);
            if (vibrationEnabled) {
                canvas.addRecord("true");
            } else {
                canvas.addRecord("false");
            }
            // The "-1" placeholders reserve the ids after 4. saveStoryState writes ids 5 to 14
            // with setRecord, so the first save needs recordSlots to be at least 10.
            for (int i = 0; i < recordSlots; i++) {
                canvas.addRecord("-1");
            }
            if (debug) {
                System.out.println("PRIMO SALVATAGGIO");
            }
        } else {
            canvas.setRecord(Integer.toString(difficulty), 1);
            canvas.setRecord(Integer.toString(canvas.volume), 2);
            canvas.setRecord(playerName, 3);
            if (vibrationEnabled) {
                canvas.setRecord("true", 4);
            } else {
                canvas.setRecord("false", 4);
            }
        }
        canvas.closeStore();
    }

    // Salva lo stato della storia nei record dal 5 al 14
    final void saveStoryState() {
        // progressMax is 12 because there are twelve showProgress calls below: one after
        // saveSettings, ten after the records, and one after closing.
        canvas.progress = 0;
        canvas.progressMax = 12;
        if (debug) {
            System.out.println("SaveStoryState");
        }
        // Settings are saved first so that a new store gets records 1 to 4 and the placeholders
        // before ids 5 to 14 are overwritten.
        saveSettings();
        canvas.showProgress("", -30);
        canvas.openStore("TBSett");
        int i = 0;
        canvas.setRecord("storytrue", 5);
        canvas.showProgress("", -30);
        canvas.setRecord(Integer.toString(gameMode), 6);
        canvas.showProgress("", -30);
        canvas.setRecord(Integer.toString(opponentType), 7);
        canvas.showProgress("", -30);
        // On an even matchCount the next mission number is stored. On an odd one the current
        // mission is stored.
        if (matchCount % 2 == 0) {
            canvas.setRecord(Integer.toString(mission + 1), 8);
        } else {
            canvas.setRecord(Integer.toString(mission), 8);
        }
        canvas.showProgress("", -30);
        canvas.setRecord(player[0].name, 9);
        canvas.showProgress("", -30);
        canvas.setRecord(player[1].name, 10);
        canvas.showProgress("", -30);
        canvas.setRecord(Integer.toString(roundNumber), 11);
        canvas.showProgress("", -30);
        canvas.setRecord(Integer.toString(matchCount), 12);
        canvas.showProgress("", -30);
        canvas.setRecord(Integer.toString(player[0].stage), 13);
        canvas.showProgress("", -30);
        canvas.setRecord(Integer.toString(player[1].stage), 14);
        canvas.showProgress("", -30);
        canvas.closeStore();
        canvas.showProgress("", -30);
    }

    final void gameLoop(int playerIndex) {
        while (!exitLoop) {
            if (!resumedGame) {
                // Everything drawn inside this block is skipped while resumedGame is set; input
                // handling and timers below still run on every pass.
                canvas.prepareFrame(1, true);
                if (redrawHeader) {
                    canvas.graphics.setColor(50, 50, 50);
                    canvas.graphics.fillRect(0, 0, canvas.width, 15);
                    canvas.graphics.fillRect(0, canvas.height - 15, canvas.width, canvas.height - 15);
                    // Sfondo secondo la missione
                    switch (mission) {
                        case 1:
                            canvas.graphics.setColor(206, 156, 49);
                            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
                            break;
                        case 2:
                            canvas.graphics.setColor(100, 110, 110);
                            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
                            break;
                        case 3:
                            canvas.graphics.setColor(170, 180, 180);
                            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
                            canvas.graphics.setColor(115, 123, 115);
                            canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] / 2, canvas.width, 18 + canvas.imageHeights[30] / 2);
                            canvas.graphics.setColor(222, 222, 222);
                            canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] / 2 + 1, canvas.width, 18 + canvas.imageHeights[30] / 2 + 1);
                            break;
                        default:
                            break;
                    }
                    canvas.graphics.setColor(50, 50, 50);
                    canvas.graphics.fillRect(1, 17, canvas.imageWidths[30] + 2, canvas.imageHeights[30] + 2);
                    canvas.graphics.setColor(34, 36, 36);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3);
                    canvas.graphics.setColor(52, 56, 56);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 1, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 1);
                    canvas.graphics.setColor(65, 69, 69);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 2, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 2);
                    canvas.graphics.setColor(77, 83, 83);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 3, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 3);
                    canvas.graphics.setColor(86, 92, 92);
                    canvas.graphics.fillRect(0, 18 + canvas.imageHeights[30] + 1 + 3 + 4, canvas.width, 37);
                    canvas.graphics.setColor(77, 83, 83);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 41, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 41);
                    canvas.graphics.setColor(134, 142, 142);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 41, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 41);
                    canvas.graphics.setColor(116, 124, 124);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 41, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 41);
                    canvas.graphics.setColor(34, 36, 36);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 45, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 45);
                    canvas.graphics.setColor(61, 64, 64);
                    canvas.graphics.fillRect(0, 18 + canvas.imageHeights[30] + 1 + 3 + 46, canvas.width, 12);
                    canvas.graphics.setColor(34, 36, 36);
                    canvas.graphics.drawLine(0, 18 + canvas.imageHeights[30] + 1 + 3 + 58, canvas.width, 18 + canvas.imageHeights[30] + 1 + 3 + 58);
                    // Frecce laterali
                    canvas.graphics.setColor(255, 174, 0);
                    canvas.graphics.drawLine(10, 18 + canvas.imageHeights[30] + 1 + 3 + 52, 10, 18 + canvas.imageHeights[30] + 1 + 3 + 52);
                    canvas.graphics.drawLine(11, 18 + canvas.imageHeights[30] + 1 + 3 + 51, 11, 18 + canvas.imageHeights[30] + 1 + 3 + 53);
                    canvas.graphics.drawLine(12, 18 + canvas.imageHeights[30] + 1 + 3 + 50, 12, 18 + canvas.imageHeights[30] + 1 + 3 + 54);
                    canvas.graphics.drawLine(13, 18 + canvas.imageHeights[30] + 1 + 3 + 49, 13, 18 + canvas.imageHeights[30] + 1 + 3 + 55);
                    canvas.graphics.drawLine(14, 18 + canvas.imageHeights[30] + 1 + 3 + 48, 14, 18 + canvas.imageHeights[30] + 1 + 3 + 56);
                    canvas.graphics.drawLine(canvas.width - 10, 18 + canvas.imageHeights[30] + 1 + 3 + 52, canvas.width - 10, 18 + canvas.imageHeights[30] + 1 + 3 + 52);
                    canvas.graphics.drawLine(canvas.width - 11, 18 + canvas.imageHeights[30] + 1 + 3 + 51, canvas.width - 11, 18 + canvas.imageHeights[30] + 1 + 3 + 53);
                    canvas.graphics.drawLine(canvas.width - 12, 18 + canvas.imageHeights[30] + 1 + 3 + 50, canvas.width - 12, 18 + canvas.imageHeights[30] + 1 + 3 + 54);
                    canvas.graphics.drawLine(canvas.width - 13, 18 + canvas.imageHeights[30] + 1 + 3 + 49, canvas.width - 13, 18 + canvas.imageHeights[30] + 1 + 3 + 55);
                    canvas.graphics.drawLine(canvas.width - 14, 18 + canvas.imageHeights[30] + 1 + 3 + 48, canvas.width - 14, 18 + canvas.imageHeights[30] + 1 + 3 + 56);
                    // Navi rimaste, dalla piu' lunga alla piu' corta
                    int shipsWidth = canvas.getImageWidth(shipImageBase + 2) + canvas.getImageWidth(shipImageBase + 3) + canvas.getImageWidth(shipImageBase + 4) + canvas.getImageWidth(shipImageBase + 5);
                    // The width left over after the four images is split into the three gaps
                    // between them. For example, a width of 176 with 140 px of images gives a gap
                    // of 12.
                    int gap = (canvas.width - shipsWidth) / 3;
                    int offset = 0;
                    int statusY = 18 + canvas.imageHeights[30] + 1 + 3 + 18;
                    canvas.drawImage(shipImageBase + 5, 1, statusY, canvas.anchor);
                    drawShipStatus(1, statusY + 13, statusWidth - 2, 5, 1);
                    int x4 = 1 + (canvas.getImageWidth(shipImageBase + 5) + gap);
                    canvas.graphics.setColor(64, 70, 70);
                    canvas.graphics.drawLine(x4 - 2, statusY - 16, x4 - 2, statusY + 22);
                    canvas.drawImage(shipImageBase + 4, x4, statusY, canvas.anchor);
                    drawShipStatus(x4, statusY + 13, statusWidth - 2, 4, 1);
                    int x3 = x4 + (canvas.getImageWidth(shipImageBase + 4) + gap);
                    canvas.graphics.setColor(64, 70, 70);
                    canvas.graphics.drawLine(x3 - 2, statusY - 16, x3 - 2, statusY + 22);
                    canvas.drawImage(shipImageBase + 3, x3, statusY, canvas.anchor);
                    drawShipStatus(x3, statusY + 13, statusWidth - 2, 3, 1);
                    int x2 = x3 + (canvas.getImageWidth(shipImageBase + 3) + gap);
                    canvas.graphics.setColor(64, 70, 70);
                    canvas.graphics.drawLine(x2 - 2, statusY - 16, x2 - 2, statusY + 22);
                    canvas.drawImage(shipImageBase + 2, x2, statusY, canvas.anchor);
                    drawShipStatus(x2, statusY + 13, statusWidth - 2, 2, 1);
                    // The header is kept only in mode 1 or once the game screen is showing.
                    // Otherwise it is redrawn on every pass until one of these holds.
                    if (gameMode == 1) {
                        redrawHeader = false;
                    } else if (canvas.screenState == gameScreen) {
                        redrawHeader = false;
                    }
                }
                canvas.graphics.setColor(255, 255, 255);
                canvas.setFont(0, 1, 8);
                if ((gameMode == 2) | (opponentType == 1)) {
                    canvas.drawText(0, canvas.centerX, 2, new StringBuffer().append(canvas.labels[20]).append(" ").append(canvas.labels[21]).toString(), 0);
                } else {
                    canvas.drawText(0, canvas.centerX, 2,
                            new StringBuffer().append(canvas.labels[20]).append(" ").append(canvas.labels[21]).append(" - ")
                            .append(player[playerIndex].name).toString(), 0);
                }
                canvas.drawText(0, canvas.centerX, 18 + canvas.imageHeights[30] + 1 + 3 + 46,
                        new StringBuffer().append(canvas.labels[8]).append(" ").append(canvas.labels[22]).toString(), 0);
                canvas.setFont(0, 0, 8);
                canvas.drawText(0, 1, canvas.height - canvas.getFontHeight() + 2, canvas.labels[16], 1);
                canvas.drawText(0, canvas.width - 1 - canvas.getTextWidth(canvas.labels[18]), canvas.height - canvas.getFontHeight() + 2, canvas.labels[18], 1);
                canvas.graphics.setColor(250, 250, 250);
                canvas.setFont(0, 1, 8);
                // Stage starts at 1 (see resetGame), hence the - 1 to index from stageTitleBase.
                canvas.drawText(1, canvas.width - (canvas.width - (2 + canvas.imageHeights[30] + 2)) / 2, 13 + canvas.imageHeights[30] / 2, messages[stageTitleBase + player[playerIndex].stage - 1], 0);
                canvas.setFont(0, 0, 8);
                drawBoard(playerIndex);
                refreshScreen();
            }
            if ((canvas.screenState == gameScreen) | resumedGame) {
                handleInput(playerIndex);
            }
            updateTimers();
            // Each pass waits 110 ms, so the loop runs at about nine frames per second. It runs
            // until exitLoop is set.
            canvas.sleep(110);
        }
    }

    // Cerca un bersaglio a destra dell'ultimo colpo a segno
    final boolean canMoveRight() {
        // On the right edge there is nothing to the right. Both horizontal counters are reset so
        // that the left search starts from zero.
        if (cellCol[cellIndex] < greedSize - 1) {
            int i = 0;
            prepareAim();
            // In the extended search, cells already hit are stepped over until the first cell
            // holding 0 to 5 or the edge. Otherwise only the adjacent cell is tried.
            if (!cellClear[cellIndex]) {
                int steps = 1;
                int targetStatus = player[opponentPlayer].grid[cellRow[cellIndex]][cellCol[cellIndex] + 1];
                stepsRight = 0;
                // Scorre le celle gia' colpite
                while ((targetStatus != 0) & (targetStatus != 1) & (targetStatus != 2) & (targetStatus != 3)
                        & (targetStatus != 4) & (targetStatus != 5) & (cellCol[cellIndex] + steps < greedSize - 1)) {
                    steps++;
                    targetStatus = player[opponentPlayer].grid[cellRow[cellIndex]][cellCol[cellIndex] + steps];
                }
                stepsRight = steps;
                // A stop on 1 or on a value from 20 to 50 ends the search in this direction.
                if ((targetStatus == 1) | (targetStatus >= 20) & (targetStatus <= 50)) {
                    return false;
                }
                targetX = cellRow[cellIndex];
                targetY = cellCol[cellIndex] + steps;
                searchExtended = false;
                // If the walk ended on the border and that cell is 99 or more, there is nothing
                // left to shoot this way.
                if (cellCol[cellIndex] + steps == greedSize - 1 && player[opponentPlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // Reaching the longest remaining ship length means the run is complete. stepsLeft
                // is cleared so the left search does not add to it.
                if (stepsRight == player[opponentPlayer].longestShip) {
                    stepsLeft = 0;
                    return false;
                }
                return true;
            }
            int t = player[opponentPlayer].grid[cellRow[cellIndex]][cellCol[cellIndex] + 1];
            // Only cells holding 0, 2, 3, 4 or 5 are valid adjacent targets.
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = cellRow[cellIndex];
                targetY = cellCol[cellIndex] + 1;
                return true;
            }
            return false;
        }
        stepsLeft = 0;
        stepsRight = 0;
        return false;
    }

    // Cerca un bersaglio sopra l'ultimo colpo a segno
    final boolean canMoveUp() {
        // The upward search is skipped once the downward run already covers the longest ship.
        if ((cellRow[cellIndex] > 0) & (stepsDown < player[opponentPlayer].longestShip)) {
            int i = 0;
            prepareAim();
            if (!cellClear[cellIndex]) {
                int steps = 1;
                int targetStatus2 = player[opponentPlayer].grid[cellRow[cellIndex] - 1][cellCol[cellIndex]];
                // The count starts from stepsDown, so stepsUp is the span along the whole column.
                // For example, stepsDown 2 plus 3 steps up gives 5. That is accepted when
                // longestShip is 5, and 6 would be rejected.
                stepsUp = stepsDown;
                while ((targetStatus2 != 0) & (targetStatus2 != 1) & (targetStatus2 != 2) & (targetStatus2 != 3)
                        & (targetStatus2 != 4) & (targetStatus2 != 5) & (cellRow[cellIndex] - steps > 0)) {
                    steps++;
                    targetStatus2 = player[opponentPlayer].grid[cellRow[cellIndex] - steps][cellCol[cellIndex]];
                }
                stepsUp += steps;
                if ((targetStatus2 == 1) | (targetStatus2 >= 20) & (targetStatus2 <= 50)) {
                    return false;
                }
                targetX = cellRow[cellIndex] - steps;
                targetY = cellCol[cellIndex];
                searchExtended = false;
                if (cellRow[cellIndex] - steps == 0 && player[opponentPlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // The check is > rather than ==, because the count includes the downward steps.
                if (stepsUp > player[opponentPlayer].longestShip) {
                    return false;
                }
                return true;
            }
            int t = player[opponentPlayer].grid[cellRow[cellIndex] - 1][cellCol[cellIndex]];
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = cellRow[cellIndex] - 1;
                targetY = cellCol[cellIndex];
                return true;
            }
            return false;
        }
        return false;
    }

    // Cerca un bersaglio sotto l'ultimo colpo a segno
    final boolean canMoveDown() {
        if (cellRow[cellIndex] < greedSize - 1) {
            int i = 0;
            prepareAim();
            if (!cellClear[cellIndex]) {
                int steps = 1;
                int targetStatus2 = player[opponentPlayer].grid[cellRow[cellIndex] + 1][cellCol[cellIndex]];
                // The downward count is measured from scratch. canMoveUp then builds on it, so the
                // down search has to run before the up search.
                stepsDown = 0;
                while ((targetStatus2 != 0) & (targetStatus2 != 1) & (targetStatus2 != 2) & (targetStatus2 != 3)
                        & (targetStatus2 != 4) & (targetStatus2 != 5) & (cellRow[cellIndex] + steps < greedSize - 1)) {
                    steps++;
                    targetStatus2 = player[opponentPlayer].grid[cellRow[cellIndex] + steps][cellCol[cellIndex]];
                }
                stepsDown = steps;
                if ((targetStatus2 == 1) | (targetStatus2 >= 20) & (targetStatus2 <= 50)) {
                    return false;
                }
                targetX = cellRow[cellIndex] + steps;
                targetY = cellCol[cellIndex];
                searchExtended = false;
                if (cellRow[cellIndex] + steps == greedSize - 1 && player[opponentPlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // A full-length run downward clears stepsUp and stops the search.
                if (stepsDown == player[opponentPlayer].longestShip) {
                    stepsUp = 0;
                    return false;
                }
                return true;
            }
            int t = player[opponentPlayer].grid[cellRow[cellIndex] + 1][cellCol[cellIndex]];
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = cellRow[cellIndex] + 1;
                targetY = cellCol[cellIndex];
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
    final boolean canMoveLeft() {
        // This mirrors canMoveUp. The search is skipped once the rightward run already spans the
        // longest ship.
        if ((cellCol[cellIndex] > 0) & (stepsLeft < player[opponentPlayer].longestShip)) {
            int i = 0;
            prepareAim();
            if (!cellClear[cellIndex]) {
                int steps = 1;
                int targetStatus = player[opponentPlayer].grid[cellRow[cellIndex]][cellCol[cellIndex] - 1];
                // The count starts from stepsRight, so stepsLeft measures the whole row span. This
                // means canMoveRight has to run first. For example, 2 steps right plus 3 steps
                // left gives 5.
                stepsLeft = stepsRight;
                while ((targetStatus != 0) & (targetStatus != 1) & (targetStatus != 2) & (targetStatus != 3)
                        & (targetStatus != 4) & (targetStatus != 5) & (cellCol[cellIndex] - steps > 0)) {
                    steps++;
                    targetStatus = player[opponentPlayer].grid[cellRow[cellIndex]][cellCol[cellIndex] - steps];
                }
                stepsLeft += steps;
                if ((targetStatus == 1) | (targetStatus >= 20) & (targetStatus <= 50)) {
                    return false;
                }
                targetX = cellRow[cellIndex];
                targetY = cellCol[cellIndex] - steps;
                searchExtended = false;
                if (cellCol[cellIndex] - steps == 0 && player[opponentPlayer].grid[targetX][targetY] >= 99) {
                    return false;
                }
                // Again > rather than ==, because stepsLeft includes the rightward steps.
                if (stepsLeft > player[opponentPlayer].longestShip) {
                    return false;
                }
                return true;
            }
            int t = player[opponentPlayer].grid[cellRow[cellIndex]][cellCol[cellIndex] - 1];
            if ((t == 0) | (t == 2) | (t == 3) | (t == 4) | (t == 5)) {
                targetX = cellRow[cellIndex];
                targetY = cellCol[cellIndex] - 1;
                return true;
            }
            return false;
        }
        return false;
    }

}
