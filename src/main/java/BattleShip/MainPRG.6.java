package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean shotLanded;
    int currentPlayer;
    int shotStage;
    int cellNumber;
    int pendingAction;
    boolean ready;
    int messageDuration;
    int shipImageBase;
    int menuIndex;
    int cellWidth;
    int cellHeight;
    long lastTick;
    boolean[] cellMarked;
    int cellCount2;
    boolean aborted;
    int[] cellTargets;
    int[] cellRows;
    int[] cellCols;
    int curRow;
    int hitCount;
    boolean aiMoveMade;
    boolean hasWon;
    long alarmTime;
    int candidateRow;
    int cellIndex;
    boolean gameOver2;
    int levelOffset;
    int helpScroll;
    PlayerState[] players;
    int maxShipClass;
    int fleetSize;
    int animatingCell;
    int waitTicks;
    public GameCanvas canvas;
    boolean paused;
    int selectedItem;
    int menuOffset;
    boolean menuOpen;
    int scorePlayer;
    int scoreOpponent;
    boolean gameOverShown;
    boolean helpClosed;
    boolean soundEnabled;
    boolean vibraEnabled;
    boolean lightsEnabled;
    boolean demoMode;
    int aiAccuracy;
    int state;
    boolean stateChanged;
    int fieldHeight;
    int fieldWidth;
    int fieldX;
    int fieldY;
    int gameMode;
    int boardX;
    int boardY;
    int difficulty;
    static int boardSize = 15;
    int aiMoveCount;
    int aiMoveIndex;
    int missMark;
    int wreckMark;
    int sunkMark;
    int mineMark;
    int spriteCount;
    int hitMark;
    int lastTarget;
    int aiScanRow;
    int aiScanCol;
    boolean vibration;
    int savedX;
    int savedY;
    int activePlayer;
    boolean soundLoaded;
    boolean aiTurnDone;
    boolean showHints;
    int turnCount;
    int lineCount;
    int shieldMark;
    int radarMark;
    int lineHeight;
    int[][] shipOffsetX;
    int[][] shipOffsetY;
    int[][] shipOffsetXAlt;
    int[][] shipOffsetYAlt;
    int torpedoCellCount;
    int cellX;
    int cellY;
    int direction;
    boolean confirmed;
    int aimImageOffset;
    int cellCol;
    int cellRow;
    int backKey;
    int aiDelay;
    int animationStep;
    boolean[] flags;
    boolean horizontal;
    boolean active;
    int segmentIndex;
    long flashTime;
    int[] torpedoCols;
    int[] torpedoRows;
    long animationTime;
    boolean musicOn;
    int textMargin;
    int bonusCount;
    boolean optionEnabled;
    int planeX;
    int planeY;
    int planeFrame;
    boolean animationFinished;
    boolean flagged;
    int defaultAim = 1;
    int[] explosionFrame;
    long[] explosionTime;
    int maxFrames;
    int lineGroups;
    int menuSelection;
    int Pause;
    int torpedoIndex;

    /**
     * Advances the launch animation by one frame. It must be called repeatedly, and does nothing
     * while the canvas is hidden. Phases: the launcher rises (animationStep 0..6, one step per 300
     * ms), then segments are drawn (Pause 1..9, one per 250 ms), then the launcher retracts
     * (horizontal), then the shot is finished.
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
            if ((direction == 1) | (direction == 3)) {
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
                    Pause = 1;
                }
            }
        }
        // Step 6 is reached only after the full rise, so segments start only once the launcher is
        // fully out.
        if (active & (animationStep == 6)) {
            shotLanded = true;
            players[currentPlayer].busy = true;
            // cellX and cellY are reused as scratch for the target cell's pixel origin, and are
            // put back after the switch.
            savedX = cellX;
            savedY = cellY;
            switch (direction) {
            case 1:
                // Pixel origin of a cell is board origin + size * index + index; the extra index
                // is a 1-pixel grid line per cell. For example, column 3 with width 10 gives
                // boardX + 33.
                cellX = boardX + (cellWidth * cellCol) + cellCol;
                cellY = boardY + (cellHeight * cellRow) + cellRow;
                flags[0] = true;
                // With Pause above 1, a pair of frames is drawn for each segment. This gives a
                // chain of Pause segments, each one frame height (or a quarter frame width)
                // further along.
                if (Pause != 1) {
                    for (segmentIndex = 2; segmentIndex <= Pause;
                            segmentIndex++) {
                        canvas.drawFrame(41, 27,
                                    cellX + (cellWidth / 2),
                                    cellY + 10 +
                                    (segmentIndex - 2) *
                                    canvas.frameHeight(41), 0, 0);
                        canvas.drawFrame(41, 26,
                                    cellX + (cellWidth / 2),
                                    cellY + 10 +
                                    (segmentIndex - 1) *
                                    canvas.frameHeight(41), 0, 0);
                    }
                } else {
                    canvas.drawFrame(41, 26, cellX + (cellWidth / 2),
                                cellY + 10, 0, 0);
                }
                // Marks segment Pause as reached. animateCell reads these flags to tell which
                // torpedo cells have been hit. Pause stays at most 9 here, so flags needs at least
                // 10 entries.
                flags[Pause] = true;
                break;
            case 2:
                cellX = boardX + cellWidth * (cellCol + 1) + cellCol;
                cellY = boardY + (cellHeight * cellRow) + cellRow;
                flags[0] = true;
                if (Pause != 1) {
                    for (segmentIndex = 2; segmentIndex <= Pause;
                            segmentIndex++) {
                        canvas.drawFrame(42, 42,
                                    cellX -
                                    10 -
                                    (segmentIndex - 2) *
                                    (canvas.frameWidth(42) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                        canvas.drawFrame(42, 43,
                                    cellX -
                                    10 -
                                    (segmentIndex - 1) *
                                    (canvas.frameWidth(42) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                    }
                } else {
                    canvas.drawFrame(42, 43, cellX - 10, cellY + cellHeight / 2,
                                0, 0);
                }
                flags[Pause] = true;
                break;
            case 3:
                cellX = boardX + cellWidth * cellCol + cellCol;
                cellY = boardY + cellHeight * (cellRow + 1) + cellRow;
                flags[0] = true;
                if (Pause != 1) {
                    for (segmentIndex = 2; segmentIndex <= Pause;
                            segmentIndex++) {
                        canvas.drawFrame(41, 29,
                                    cellX + (cellWidth / 2),
                                    cellY -
                                    10 -
                                    (segmentIndex - 2) *
                                    canvas.frameHeight(41), 0,
                                    0);
                        canvas.drawFrame(41, 28,
                                    cellX + (cellWidth / 2),
                                    cellY -
                                    10 -
                                    (segmentIndex - 1) *
                                    canvas.frameHeight(41), 0,
                                    0);
                    }
                } else {
                    canvas.drawFrame(41, 28, cellX + (cellWidth / 2),
                                cellY - 10, 0, 0);
                }
                flags[Pause] = true;
                break;
            case 4:
                cellX = boardX + cellWidth * (cellCol + 1) + cellCol;
                cellY = boardY + cellHeight * cellRow + cellRow;
                if (Pause != 1) {
                    for (segmentIndex = 2; segmentIndex <= Pause;
                            segmentIndex++) {
                        canvas.drawFrame(42, 41,
                                    cellX +
                                    10 +
                                    (segmentIndex - 1) *
                                    (canvas.frameWidth(41) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                        canvas.drawFrame(42, 40,
                                    cellX +
                                    10 +
                                    (segmentIndex - 2) *
                                    (canvas.frameWidth(41) / 4),
                                    cellY + cellHeight / 2, 0, 0);
                    }
                } else {
                    canvas.drawFrame(42, 41, cellX + 10, cellY + cellHeight / 2,
                                0, 0);
                }
                flags[Pause] = true;
                break;
            default:
                break;
            }
            cellX = savedX;
            cellY = savedY;
            // Pause grows by one every 250 ms. On reaching 10 the launcher retracts from step 4,
            // since step 6 was lowered by two.
            if (System.currentTimeMillis() >= flashTime + 250L) {
                flashTime = System.currentTimeMillis();
                Pause++;
                if (Pause == 10) {
                    active = false;
                    horizontal = true;
                    animationStep--;
                    animationStep--;
                }
            }
        }
        // Retract phase: one step down every 300 ms until step 0, then horizontal is cleared.
        if (horizontal) {
            if ((direction == 1) | (direction == 3)) {
                canvas.drawFrame(40, 20 + animationStep, cellX, cellY, 0, 0);
            } else {
                canvas.drawFrame(40, 15 + animationStep, cellX, cellY, 0, 0);
            }
            if (System.currentTimeMillis() >= animationTime + 300L) {
                animationTime = System.currentTimeMillis();
                if (animationStep > 0) {
                    animationStep--;
                } else {
                    horizontal = false;
                }
            }
        }
        // Both phases are over. This returns to state 9, frees the current player and clears the
        // shot so the next turn can start.
        if (!horizontal & !active) {
            confirmed = true;
            state = 9;
            resetPlacement();
            animationFinished = true;
            players[currentPlayer].action = 0;
            shotLanded = false;
            players[currentPlayer].busy = false;
            shotStage = 0;
        }
    }

    /**
     * Draws up to 10 aim markers from the cursor in the current direction. Only cells of value 0
     * or 2..5 get a marker. Direction 1 moves down a row, 2 left, 3 up, 4 right.
     */
    final void drawAimLine() {
        int col = this.cellCol;
        int row = this.cellRow;
        int marked = 0;
        for (int step = 0; step < 10; step++) {
            int cell = players[activePlayer].grid[col][row];
            if ((cell == 0) | ((cell >= 2) & (cell <= 5))) {
                canvas.drawImage(36 + aimImageOffset, boardX + cellWidth * col + col - 1,
                        boardY + cellHeight * row + row - 1, canvas.anchor);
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
     * example, -30 gives dirIndex 1 and shipClass 3. Offsets are indexed [difficulty -
     * 1][shipClass - 2], so difficulty must be 1..3 and the class must be 2..5.
     */
    final void drawShip(int col, int row, int cellValue) {
        col++;
        row++;
        int dirIndex = canvas.abs(cellValue / 10) - 2;
        int shipClass = canvas.abs(cellValue) / 10;
        int image = shipImageBase + shipClass + 10 * players[activePlayer].shipDir[dirIndex];
        System.out.println(new StringBuffer().append("BobShip = ").append(image).toString());
        System.out.println(new StringBuffer().append("ShipClass = ").append(shipClass).toString());
        System.out.println(new StringBuffer().append("Captain[OtherPlayer].ShipDir[ShipDirValue] = ")
                .append(players[activePlayer].shipDir[dirIndex]).toString());
        int x = boardX + cellWidth * (col - 1) + (col - 1);
        int y = boardY + cellHeight * (row - 1) + (row - 1);
        // The alternate offset table is used when the ship's direction equals defaultAim. Both
        // branches raise the image by shipClass - 2 pixels.
        if (players[activePlayer].shipDir[shipClass - 2] == defaultAim) {
            canvas.drawImage(image, x + shipOffsetXAlt[difficulty - 1][shipClass - 2],
                    y + shipOffsetYAlt[difficulty - 1][shipClass - 2] - shipClass + 2, canvas.anchor);
            return;
        }
        canvas.drawImage(image, x + shipOffsetX[difficulty - 1][shipClass - 2],
                y + shipOffsetY[difficulty - 1][shipClass - 2] - shipClass + 2, canvas.anchor);
    }

    /**
     * The box is sized from the text plus 6 pixels on each side and centred on the screen. The
     * text is built three times, and each copy must stay identical.
     */
    final void drawCounterBox() {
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
        canvas.graphics.setColor(255 - canvas.abs(canvas.sin((int) (System.currentTimeMillis() / 10L % 360L))), 0, 0);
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
        canvas.graphics.setClip(canvas.frameWidth(6), canvas.frameHeight(2), fieldWidth, fieldHeight);
        canvas.drawFrame(44, 17 + planeFrame, planeX, planeY, 0, 0);
        if ((direction == 1) | (direction == 3)) {
            // Horizontal flights move half a cell per frame. The shot counts as landed once the
            // plane passes the target column.
            planeX += cellWidth / 2;
            if (planeX >= cellX) {
                shotLanded = true;
                players[currentPlayer].busy = true;
            }
            // Once the plane has fully left the field on the right, the turn ends and the weapon
            // charge is spent.
            if (planeX - canvas.frameWidth(43) / 4 > canvas.width - canvas.frameWidth(6)) {
                confirmed = true;
                state = 9;
                resetPlacement();
                animationFinished = true;
                players[currentPlayer].charge = 0;
                players[currentPlayer].action = 0;
                shotLanded = false;
                players[currentPlayer].busy = false;
                shotStage = 0;
            }
        } else {
            // Vertical flights climb half a cell per frame, and end once the plane is above the
            // top border.
            planeY -= cellHeight / 2;
            if (planeY <= cellY) {
                shotLanded = true;
                players[currentPlayer].busy = true;
            }
            if (planeY + canvas.frameHeight(43) < canvas.frameHeight(2)) {
                confirmed = true;
                state = 9;
                resetPlacement();
                animationFinished = true;
                players[currentPlayer].charge = 0;
                players[currentPlayer].action = 0;
                shotLanded = false;
                players[currentPlayer].busy = false;
                shotStage = 0;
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
        if (menuSelection == 3) {
            canvas.graphics.setColor(255, 255, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.drawText(1, x, y, new StringBuffer().append(canvas.texts[3]).append(":").toString(), 1);
        canvas.graphics.drawLine(x + 5, y + lineHeight * 2 + 6, canvas.width - x - 5, y + lineHeight * 2 + 6);
        canvas.graphics.setColor(0, 0, 0);
        canvas.graphics.drawLine(x + 6, y + lineHeight * 2 + 5, canvas.width - x - 4, y + lineHeight * 2 + 5);
        canvas.setFont(0, 0, 8);
        canvas.graphics.setColor(255, 255, 255);
        if (optionEnabled) {
            canvas.drawText(1, canvas.width - x, y + lineHeight, canvas.texts[41], -1);
            return;
        }
        canvas.drawText(1, canvas.width - x, y + lineHeight, canvas.texts[42], -1);
    }

    /**
     * Plays one frame of the explosion on a cell. With an armed weapon of type 3, it instead
     * reveals each torpedo cell whose segment flag is set.
     */
    final void animateCell(int col, int row) {
        if (players[currentPlayer].weaponType == 3 & players[currentPlayer].weaponArmed) {
            torpedoIndex = 0;
            while (torpedoIndex < torpedoCellCount) {
                if (torpedoCols[torpedoIndex] == col & torpedoRows[torpedoIndex] == row & flags[torpedoIndex]) {
                    players[activePlayer].grid[col][row] = 1;
                }
                torpedoIndex++;
            }
            return;
        }
        // This reduces to (boardSize - 1) * row + col. With boardSize 15, row 2 col 3 gives 14 * 2
        // + 3 = 31. explosionFrame and explosionTime are indexed by it.
        cellNumber = (boardSize - 1) * (row + 1) - (boardSize - 1 - col);
        // Only one cell animates at a time, and -1 means none. A landed shot overrides the lock.
        if (animatingCell == cellNumber | animatingCell == -1 | shotLanded) {
            animatingCell = cellNumber;
            int offsetX = 0;
            int offsetY = 0;
            int x = boardX + (cellWidth * col + col - 5);
            int y = boardY + (cellHeight * row + row - 5);
            // Frames are 21 pixels wide in one strip. The strip is shifted left by 21 * frame and
            // clipped to one 21x21 window, then the clip is reset to the full screen.
            canvas.graphics.setClip(x, y, 21, 21);
            canvas.drawImage(19, x - 21 * explosionFrame[cellNumber], y, canvas.anchor);
            canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
            if (System.currentTimeMillis() > explosionTime[cellNumber] + players[currentPlayer].animDelay) {
                explosionTime[cellNumber] = System.currentTimeMillis();
                if (explosionFrame[cellNumber] < maxFrames) {
                    explosionFrame[cellNumber]++;
                    return;
                }
                // After the last frame the cell is marked revealed (1) and the lock is freed
                // before onCellRevealed runs.
                explosionFrame[cellNumber] = 0;
                animatingCell = -1;
                players[activePlayer].grid[col][row] = 1;
                onCellRevealed();
            }
        }
    }

    /**
     * Only in game mode 1, and only for these two exact names.
     */
    final boolean isCheatName() {
        if ((gameMode == 1)
                & ((players[currentPlayer].name.compareTo("SKAPPA") == 0)
                        | (players[currentPlayer].name.compareTo("INPETTO") == 0))) {
            return true;
        }
        return false;
    }

    /**
     * Blocks in its own loop, redrawing every 110 ms until helpClosed is set by the input or
     * back-key handlers. The scroll position is reset afterwards.
     */
    final void showHelp() {
        if (!canvas.isShown) {
            return;
        }
        while (!helpClosed) {
            canvas.clearScreen(1, true);
            canvas.graphics.setColor(50, 50, 50);
            canvas.graphics.fillRect(0, 0, canvas.width, 15);
            canvas.graphics.fillRect(0, canvas.height - 15, canvas.width, canvas.height - 15);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect(0, 15, canvas.width, canvas.height - 30);
            canvas.drawImage(81, 0, 20, canvas.anchor);
            drawHelpPage();
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawText(0, canvas.centerX, 2, canvas.texts[19], 0);
            canvas.drawText(0, 1, canvas.height - canvas.fontHeight() + 2, canvas.texts[16], 1);
            canvas.drawText(0, canvas.width - 1 - canvas.textWidth(canvas.texts[18]),
                    canvas.height - canvas.fontHeight() + 2, canvas.texts[18], 1);
            canvas.repaintPending = false;
            handleInput();
            if (canvas.lastKey == backKey) {
                onBackKey();
            }
            repaintScreen();
            canvas.sleep(110);
        }
        levelOffset = 0;
        helpScroll = 0;
    }

    /**
     * Loops until the AI finds a move or gives up. The pattern in cellTargets[aiMoveIndex] picks
     * the search order: 0 vertical, 1 horizontal, 2 all four ways.
     */
    final void runAiTurn() {
        aiTurnDone = false;
        aiMoveMade = false;
        while (!aiMoveMade & !aiTurnDone) {
            switch (cellTargets[aiMoveIndex]) {
            case 0:
                if (aiTryUp()) {
                    aiMoveMade = true;
                    continue;
                }
                if (aiTryDown()) {
                    aiMoveMade = true;
                    continue;
                }
                // With charge left, it moves on to the next planned target and restarts the scan.
                // When no targets are left the turn passes.
                if (players[currentPlayer].charge > 0) {
                    if (aiMoveIndex < aiMoveCount - 1) {
                        aiMoveIndex++;
                        aiScanCol = 0;
                        aiScanRow = 0;
                        continue;
                    }
                    aiTurnDone = true;
                    continue;
                }
                aiNextTarget(aiMoveIndex);
                continue;
            case 1:
                if (aiTryLeft()) {
                    aiMoveMade = true;
                    continue;
                }
                if (aiTryRight()) {
                    aiMoveMade = true;
                    continue;
                }
                if (players[currentPlayer].charge > 0) {
                    if (aiMoveIndex < aiMoveCount - 1) {
                        aiMoveIndex++;
                        aiScanCol = 0;
                        aiScanRow = 0;
                        continue;
                    }
                    aiTurnDone = true;
                    continue;
                }
                aiNextTarget(aiMoveIndex);
                continue;
            case 2:
                if (aiTryUp()) {
                    aiMoveMade = true;
                    continue;
                }
                if (aiTryLeft()) {
                    aiMoveMade = true;
                    continue;
                }
                if (aiTryDown()) {
                    aiMoveMade = true;
                    continue;
                }
                if (aiTryRight()) {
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
            aiFire(true);
            return;
        }
        passTurn();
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
     * Sets explosion length, AI accuracy, AI delay and level offset for difficulty 1..3. Any other
     * value leaves them unchanged.
     */
    final void applyDifficulty() {
        switch (difficulty) {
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
        Object previous = null;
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
     * Clears the AI's target memory. The loop fills 10 slots, so cellRows, cellCols, cellTargets
     * and cellMarked need at least 10 entries.
     */
    final void initGameState() {
        lastTarget = -1;
        curRow = -1;
        cellCount2 = -1;
        flagged = false;
        hitCount = 0;
        cellIndex = -1;
        alarmTime = -1L;
        gameOver2 = false;
        candidateRow = 0;
        aborted = false;
        // hasWon starts true for every new game.
        hasWon = true;
        for (int i = 0; i < 10; i++) {
            cellRows[i] = -1;
            cellCols[i] = -1;
            cellTargets[i] = -1;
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
            cellCol = (boardSize - 1) / 2;
            cellRow = 0;
            return;
        case 2:
            cellCol = boardSize - 1;
            cellRow = (boardSize - 1) / 2;
            return;
        case 3:
            cellCol = (boardSize - 1) / 2;
            cellRow = boardSize - 1;
            return;
        case 4:
            cellCol = 0;
            cellRow = (boardSize - 1) / 2;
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
        difficulty = 1;
        // The load must come before initShipOffsets and any drawing that reads dataTable.
        canvas.loadData(new StringBuffer().append("/data/cap0").append(Integer.toString(canvas.localeIndex))
                .append(".dat").toString(), -1, -1, canvas.dataTable, 0, 320);
        maxShipClass = 4;
        fleetSize = 5;
        state = 0;
        players[0] = new PlayerState();
        players[1] = new PlayerState();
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
        bonusCount = 0;
        initShipOffsets();
    }

    final void resetPlayers() {
        currentPlayer = 0;
        activePlayer = 1;
    }

    // Per-difficulty pixel offsets of the ship images, by ship class.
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
}
