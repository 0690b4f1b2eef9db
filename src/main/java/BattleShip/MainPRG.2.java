package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean battleOver;
    int currentPlayer;
    int frameCount;
    int frameDelay;
    int shotX;
    int shotY;
    int shotCount;
    int hitCount;
    int missCount;
    int turnCount;
    int animFrame;
    int animStep;
    int blinkTimer;
    int delayMs;
    long startTime;
    int elapsedTime;
    boolean[] cellMarked;
    int targetCount;
    int[] targets;
    int cursorFrame;
    int arrowFrame;
    Player[] players;
    int bannerIndex;
    int fadeScreen;
    int bannerTimer;
    public GameCanvas canvas;
    boolean debugEnabled;
    int difficulty;
    int dirDown;
    boolean paused;
    boolean exitRequested;
    boolean versusDone;
    boolean aborted;
    boolean mainMenuDone;
    boolean modeMenuDone;
    boolean playersMenuDone;
    boolean nameEntryDone;
    boolean placementDone;
    boolean storyMenuDone;
    boolean storyScreenDone;
    int[] scores;
    int state;
    int pageScroll;
    int scrollOffset;
    boolean flashOn;
    int flashTimer;
    boolean playerTurn;
    int gameMode;
    int playerCount;
    int level;
    int fireDelay;
    int explosionFrame;
    static int boardSize = 15;
    int dirAlongX = 0;
    int cellIndex;
    int keyDown;
    int keyFire;
    int keyLeft;
    int keyRight;
    int keyUp;
    int dirLeft;
    boolean loadStory;
    boolean fireRequested;
    int gameScreen;
    int activePlayer;
    int storyPage;
    int pageDirection;
    String playerName;
    int placementStep;
    int dirRight;
    int keyConfirm;
    int keyBack;
    boolean optionsDone;
    int[] shipDirs;
    int shipIndex;
    int shipLength;
    int[] shipX;
    int[] shipY;
    int actionChoice;
    int cellCol;
    int cellRow;
    int menuScreen;
    boolean messageShown;
    boolean hintsEnabled;
    int dirUp;
    boolean storyResumed;
    int placementError;
    int dirAlongY = 1;
    boolean storyMode;
    int battleNumber;
    int menuIndex;
    int optionsIndex;

    /**
     * Picks where the CPU places its ships by scoring four edge lines of the board. Each line runs
     * 10 cells inward, and the chosen line is handed to pickBestCandidate.
     */
    final void placeBestShips() {
        int scoreE = 0, scoreF = 0, scoreC = 0, scoreD = 0;
        int eCol, fRow, cCol, dRow;
        eCol = fRow = cCol = dRow = 0;

        // prima regione: ogni cella libera aggiunge il punteggio della posizione
        cellCol = 0;
        cellRow = 0;
        int regionScoreE = 0;
        // Every free cell in a line adds the score of the line's starting cell. So a line with 7
        // free cells starting on a cell scored 3 totals 21.
        int intestaC0 = scoreCell(cellCol, cellRow);

        // The start column stops at boardSize - 2 (13 when boardSize is 15), so the right-hand
        // corner never starts a line here.
        while (cellCol < boardSize - 1) {
            for (int r0 = 0; r0 < 10; r0++) {
                // Because & binds tighter than |, this reads as value == 0 OR (2 <= value <= 5). A
                // cell counts as free if it is empty or holds a value from 2 to 5.
                boolean freeInt = (players[activePlayer].grid[cellCol][(cellRow + r0)] == 0)
                        | (players[activePlayer].grid[cellCol][(cellRow + r0)] >= 2)
                        & (players[activePlayer].grid[cellCol][(cellRow + r0)] <= 5);
                if (freeInt) {
                    regionScoreE += intestaC0;
                }
            }
            // The comparison is strict, so on a tie the first, lower start position is kept. A
            // line with no free cells never replaces the initial 0, so its start stays at 0.
            if (regionScoreE > scoreE) {
                scoreE = regionScoreE;
                eCol = cellCol;
            }
            cellCol++;
            // The score is taken for the next start cell before the total is reset. The column
            // here can reach boardSize - 1 after the last pass; that score is computed but never
            // used.
            intestaC0 = scoreCell(cellCol, cellRow);
            regionScoreE = 0;
        }

        // seconda regione
        cellCol = boardSize - 1;
        cellRow = 0;
        int regionScoreF = 0;
        int intestaC1 = scoreCell(cellCol, cellRow);

        while (cellRow < boardSize - 1) {
            for (int r0 = 0; r0 < 10; r0++) {
                // This line runs leftward from the right edge: columns boardSize-1 down to
                // boardSize-10.
                boolean freeInt = (players[activePlayer].grid[(cellCol - r0)][cellRow] == 0)
                        | (players[activePlayer].grid[(cellCol - r0)][cellRow] >= 2)
                        & (players[activePlayer].grid[(cellCol - r0)][cellRow] <= 5);
                if (freeInt) {
                    regionScoreF += intestaC1;
                }
            }
            if (regionScoreF > scoreF) {
                scoreF = regionScoreF;
                fRow = cellRow;
            }
            cellRow++;
            intestaC1 = scoreCell(cellCol, cellRow);
            regionScoreF = 0;
        }

        // terza regione
        cellCol = 0;
        cellRow = boardSize - 1;
        int regionScoreC = 0;
        int intestaC = scoreCell(cellCol, cellRow);

        while (cellCol < boardSize - 1) {
            for (int r0 = 0; r0 < 10; r0++) {
                // This line runs upward from the bottom row: rows boardSize-1 down to
                // boardSize-10.
                boolean freeInt = (players[activePlayer].grid[cellCol][(cellRow - r0)] == 0)
                        | (players[activePlayer].grid[cellCol][(cellRow - r0)] >= 2)
                        & (players[activePlayer].grid[cellCol][(cellRow - r0)] <= 5);
                if (freeInt) {
                    regionScoreC += intestaC;
                }
            }
            if (regionScoreC > scoreC) {
                scoreC = regionScoreC;
                cCol = cellCol;
            }
            cellCol++;
            intestaC = scoreCell(cellCol, cellRow);
            regionScoreC = 0;
        }

        // quarta regione
        cellCol = 0;
        cellRow = 0;
        int regionScoreD = 0;
        int intestaC2 = scoreCell(cellCol, cellRow);

        while (cellRow < boardSize - 1) {
            for (int r0 = 0; r0 < 10; r0++) {
                boolean freeInt = (players[activePlayer].grid[(cellCol + r0)][cellRow] == 0)
                        | (players[activePlayer].grid[(cellCol + r0)][cellRow] >= 2)
                        & (players[activePlayer].grid[(cellCol + r0)][cellRow] <= 5);
                if (freeInt) {
                    regionScoreD += intestaC2;
                }
            }
            if (regionScoreD > scoreD) {
                scoreD = regionScoreD;
                dRow = cellRow;
            }
            cellRow++;
            intestaC2 = scoreCell(cellCol, cellRow);
            regionScoreD = 0;
        }

        // vince la regione migliore
        pickBestCandidate(scoreD, pickBestCandidate(scoreC, pickBestCandidate(scoreF,
                pickBestCandidate(scoreE, 0, eCol, 0, 1, true), 0, fRow, 2, true), cCol, 0, 3, true),
                0, dRow, 4, true);
    }

    final void handleMainMenuKeys() {
        if (canvas.isPressed(keyLeft)) {
            canvas.clearKey(keyLeft);
            if (menuIndex > 1) {
                menuIndex--;
            }
        }
        if (canvas.isPressed(keyRight)) {
            canvas.clearKey(keyRight);
            if (menuIndex < 5) {
                menuIndex++;
            }
        }
        // Key code 53 is the MIDP KEY_NUM5 ('5'). It works as a second fire key, so both codes are
        // cleared to stop one press firing twice.
        if (canvas.isPressed(keyFire) | canvas.isPressed(53)) {
            canvas.clearKey(keyFire);
            canvas.clearKey(53);
            switch (menuIndex) {
                case 1:
                    // nuova partita
                    canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
                    canvas.screenState = fadeScreen;
                    animateTransition();
                    canvas.screenState = menuScreen;
                    modeMenuDone = false;
                    initBattle(false);
                    runModeMenu();
                    break;
                case 2:
                    // opzioni
                    optionsDone = false;
                    // The clip is limited to the band between the header image (16) and the footer
                    // image (17). This keeps the options menu from drawing over them.
                    canvas.graphics.setClip(0, canvas.getImageHeight(16), canvas.width,
                            canvas.height - canvas.getImageHeight(17) - canvas.getImageHeight(16));
                    canvas.playSound(1, 0, 0, 0);
                    runOptionsMenu();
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
        if (canvas.isPressed(keyLeft)) {
            canvas.clearKey(keyLeft);
            gameMode = 1;
        }
        if (canvas.isPressed(keyRight)) {
            canvas.clearKey(keyRight);
            gameMode = 2;
        }
        if (canvas.isPressed(keyFire) | canvas.isPressed(53) | canvas.isPressed(keyConfirm)) {
            canvas.clearKey(keyFire);
            canvas.clearKey(53);
            canvas.clearKey(keyConfirm);

            switch (gameMode) {
                case 1:
                    // area di testo tra intestazione e piè di pagina
                    canvas.textTop = canvas.centerY - canvas.getImageHeight(16);
                    canvas.textBottom = canvas.centerY + canvas.getImageHeight(17);
                    canvas.screenState = gameScreen;
                    playersMenuDone = false;
                    runPlayersMenu();
                    break;

                case 2:
                    startCampaign();
                    storyMenuDone = false;
                    storyMode = true;
                    // A loaded story keeps its saved battle, level and weapon. Only a new campaign
                    // resets them to battle 0, level 1 and weapon 1.
                    if (!loadStory) {
                        battleNumber = 0;
                        level = 1;
                        players[currentPlayer].weapon = 1;
                        loadModeImages();
                        initBattle(true);
                        canvas.playSound(1, 0, 0, 0);
                    }
                    enterGame(currentPlayer);
                    break;

                default:
                    break;
            }
        }
        if (canvas.isPressed(keyBack)) {
            canvas.clearKey(keyBack);
            modeMenuDone = true;
            // Going back restores the header/footer clip that the main menu expects.
            canvas.graphics.setClip(0, canvas.getImageHeight(16), canvas.width,
                    canvas.height - canvas.getImageHeight(17) - canvas.getImageHeight(16));
            canvas.screenState = gameScreen;
        }
    }

    final void handleSetupKeys() {
        if (canvas.isPressed(keyUp)) {
            canvas.clearKey(keyUp);
            // playerCount is kept between 1 and 2.
            if (playerCount > 1) {
                playerCount--;
            }
        }
        if (canvas.isPressed(keyDown)) {
            canvas.clearKey(keyDown);
            if (playerCount < 2) {
                playerCount++;
            }
        }
        if (canvas.isPressed(keyFire) | canvas.isPressed(53) | canvas.isPressed(keyConfirm)) {
            canvas.clearKey(keyFire);
            canvas.clearKey(53);
            canvas.clearKey(keyConfirm);
            canvas.screenState = menuScreen;
            nameEntryDone = false;
            setPlayerIndexes();
            runNameEntry(currentPlayer);
        }
        if (canvas.isPressed(keyBack)) {
            canvas.clearKey(keyBack);
            playersMenuDone = true;
            canvas.screenState = fadeScreen;
            animateTransition();
            canvas.screenState = menuScreen;
            animateTransition();
        }
    }

    final void handleNameEntryKeys(int playerIndex) {
        // During a story load the back key is ignored, so loading cannot be left halfway.
        if (!loadStory && canvas.isPressed(keyBack)) {
            canvas.clearKey(keyBack);
            nameEntryDone = true;
            canvas.redraw = true;
            switch (gameMode) {
                case 1:
                    canvas.graphics.setColor(0, 0, 0);
                    canvas.graphics.fillRect(0, 0, canvas.width, canvas.height);
                    canvas.drawImage(16, 0, 0, canvas.anchorTop);
                    canvas.drawImage(17, 0, canvas.height, canvas.anchorBottom);
                    canvas.graphics.setClip(0, canvas.getImageHeight(16), canvas.width,
                            canvas.height - canvas.getImageHeight(17) - canvas.getImageHeight(16));
                    canvas.playSound(1, 0, 0, 0);
                    restoreSettings();
                    canvas.screenState = menuScreen;
                    break;

                case 2:
                    restoreSettings();
                    nameEntryDone = true;
                    storyMode = true;
                    canvas.screenState = fadeScreen;
                    animateTransition();
                    canvas.screenState = gameScreen;
                    break;

                default:
                    break;
            }
        }
        // When loadStory is set, this branch runs without any key press, so the load moves
        // straight on.
        if (canvas.isPressed(keyConfirm) | canvas.isPressed(keyFire) | loadStory) {
            canvas.clearKey(keyConfirm);
            canvas.clearKey(keyFire);
            canvas.redraw = true;
            if (!loadStory) {
                // This reads as playerCount == 1 OR (playerCount == 2 AND playerIndex ==
                // currentPlayer). Settings are saved once, for the first player only.
                if ((playerCount == 1) | (playerCount == 2) & (playerIndex == currentPlayer)) {
                    saveSettings();
                }
                players[playerIndex].name = playerName;
                // In single-player versus, or in any campaign, the other side is always named
                // "CPU". This overwrites whatever name it had before.
                if ((gameMode == 1) & (playerCount == 1) & (playerIndex == currentPlayer) | (gameMode == 2)) {
                    players[activePlayer].name = "CPU";
                }
            }
            // The game starts once no second name is still needed. That is with one player, or
            // with two players after the second player's name.
            if ((playerCount != 2) | (playerCount == 2) & (playerIndex == activePlayer)) {
                canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
                if (!loadStory) {
                    canvas.screenState = fadeScreen;
                    animateTransition();
                }
                switch (gameMode) {
                    case 1:
                        canvas.overlayVisible = false;
                        canvas.screenState = gameScreen;
                        versusDone = false;
                        level = 1;
                        runVersusGame();
                        break;
                    case 2:
                        shipIndex = 0;
                        // Each new placement starts with the first ship vertical at (7, 8), length
                        // 5, on a cleared board.
                        shipDirs[shipIndex] = dirAlongY;
                        shipX[shipIndex] = 7;
                        shipY[shipIndex] = 8;
                        clearBoard(playerIndex);
                        // placementError is -1 for no error and 0 for an occupied target.
                        placementError = -1;
                        placementStep = 1;
                        shipLength = 5;
                        placementError = -1;
                        placementDone = false;
                        playerTurn = true;
                        selectWeapon(players[0].weapon, -1);
                        canvas.screenState = gameScreen;
                        storyScreenDone = false;
                        runStoryScreen();
                        break;
                    default:
                        break;
                }
                return;
            }
            // With two players, the first name is done and entry moves on to the other player's
            // name.
            nameEntryDone = true;
            canvas.redraw = true;
            if (playerCount == 2) {
                canvas.screenState = menuScreen;
                nameEntryDone = false;
                runNameEntry(activePlayer);
                if (!aborted) {
                    nameEntryDone = false;
                }
            }
        }
    }

    final void handleOptionsKeys() {
        if (canvas.isPressed(keyLeft)) {
            canvas.clearKey(keyLeft);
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
        if (canvas.isPressed(keyRight)) {
            canvas.clearKey(keyRight);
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
        if (canvas.isPressed(keyUp)) {
            canvas.clearKey(keyUp);
            if (optionsIndex > 1) {
                optionsIndex--;
            }
        }
        if (canvas.isPressed(keyDown)) {
            canvas.clearKey(keyDown);
            // optionsIndex runs from 1 to 5. Only items 1 to 3 react to left and right, and only
            // items 3 and 4 react to fire.
            if (optionsIndex < 5) {
                optionsIndex++;
            }
        }
        if (canvas.isPressed(keyBack)) {
            canvas.clearKey(keyBack);
            saveSettings();
            optionsDone = true;
        }
        // Confirm and back both close the menu. Confirm restores the stored settings and back
        // saves the current ones.
        if (canvas.isPressed(keyConfirm)) {
            canvas.clearKey(keyConfirm);
            restoreSettings();
            optionsDone = true;
        }
        if (canvas.isPressed(keyFire)) {
            canvas.clearKey(keyFire);
            if (optionsIndex == 3) {
                saveSettings();
                optionsDone = true;
            }
            if (optionsIndex == 4) {
                restoreSettings();
                optionsDone = true;
            }
        }
    }

    /**
     * The target is stored in targets[cellIndex]. If a ship cell lies next to the given cell, the
     * direction along x is tried first, then y. If neither applies, the value is 2 and the cell is
     * marked.
     */
    final void updateCellState(int cellX, int cellY) {
        targets[cellIndex] = -1;
        targets[cellIndex] = findTargetAlongX(cellX, cellY);
        if (targets[cellIndex] == -1) {
            targets[cellIndex] = findTargetAlongY(cellX, cellY);
        }
        cellMarked[cellIndex] = false;
        if (targets[cellIndex] == -1) {
            targets[cellIndex] = 2;
            cellMarked[cellIndex] = true;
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
            if (canvas.isPressed(keyUp)) {
                // Movement keys are not cleared here, so a key held down keeps moving the ship on
                // each frame.
                if (shipY[shipIndex] > 0) {
                    shipY[shipIndex]--;
                    placementError = -1;
                }
            }
            if (canvas.isPressed(keyDown)) {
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
            if (canvas.isPressed(keyLeft)) {
                if (shipX[shipIndex] > 0) {
                    shipX[shipIndex]--;
                    placementError = -1;
                }
            }
            if (canvas.isPressed(keyRight)) {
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
            if (canvas.isPressed(55)) {
                canvas.clearKey(55);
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
        if (canvas.isPressed(keyBack)) {
            canvas.clearKey(keyBack);
            // Backing out from the first ship resets the placement and leaves for the story menu.
            // A loaded story also clears its flags.
            if (placementStep == 1) {
                placementDone = true;
                placementStep = 1;
                shipIndex = 0;
                shipDirs[shipIndex] = dirAlongY;
                shipX[shipIndex] = 7;
                shipY[shipIndex] = 8;
                clearBoard(currentPlayer);
                placementError = -1;
                shipLength = 5;
                canvas.playSound(1, 0, 0, 0);
                clearBoard(playerIndex);
                storyMenuDone = false;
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
                    clearBoard(playerIndex);
                }
            }
        }
        if (canvas.isPressed(keyFire) | canvas.isPressed(53) | canvas.isPressed(keyConfirm)) {
            canvas.clearKey(keyFire);
            canvas.clearKey(53);
            canvas.clearKey(keyConfirm);
            // Step 0 starts placement. Steps 1 to 4 place ships of length 5, 4, 3 and 2. Step 5
            // means every ship is placed.
            switch (placementStep) {
                case 0:
                    shipIndex = 0;
                    shipDirs[shipIndex] = dirAlongY;
                    shipX[shipIndex] = 7;
                    shipY[shipIndex] = 8;
                    clearBoard(currentPlayer);
                    placementError = -1;
                    placementStep = 1;
                    break;
                case 5:
                    // This reads as one player, OR the second of two players, OR campaign mode. In
                    // those cases the battle starts. Otherwise the other player is handed the
                    // device to place their fleet.
                    if ((playerCount == 1) | (playerCount == 2) & (playerIndex == activePlayer) | (gameMode == 2)) {
                        players[0].inBattle = true;
                        players[1].inBattle = true;
                        canvas.screenState = fadeScreen;
                        canvas.cursorVisible = false;
                        canvas.overlayVisible = false;
                        animateTransition();
                        canvas.screenState = gameScreen;
                        aborted = false;
                        state = 0;
                        messageShown = false;
                        fireRequested = false;
                        playerTurn = true;
                        battleOver = false;
                        // A campaign battle is always against the CPU, so playerCount is forced to
                        // 1 before difficulty is applied and the CPU ships are placed.
                        if (gameMode == 2) {
                            playerCount = 1;
                            setDifficulty();
                        }
                        if (playerCount == 1) {
                            placeShipsRandomly();
                        }
                        canvas.stopSound(1, false);
                        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);

                        // The help text is shown before a versus battle, or before the first
                        // campaign battle only, and only when hints are on.
                        if (hintsEnabled & gameMode == 1 | gameMode == 2 & battleNumber == 0 & hintsEnabled) {
                            canvas.screenState = menuScreen;
                            canvas.showTextFile(
                                    new StringBuffer().append("/help0")
                                    .append(Integer.toString(canvas.language)).append(".txt")
                                    .toString(), 0, true);
                            canvas.stopSound(1, false);
                            canvas.screenState = fadeScreen;
                            animateTransition();
                            canvas.screenState = gameScreen;
                        }
                        if (loadStory & battleNumber == 0) {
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
                        canvas.screenState = fadeScreen;
                        animateTransition();
                        canvas.screenState = menuScreen;
                        showHandoverScreen();
                        canvas.screenState = gameScreen;
                        resetAimState();
                        placementDone = false;
                        runShipPlacement(activePlayer);
                        if (!aborted) {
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
        if (canvas.isPressed(keyUp)) {
            canvas.clearKey(keyUp);
            switch (players[currentPlayer].weapon) {
                case 1:
                    nudgeCursor(dirUp);
                    break;
                case 2:
                    handleCursorKey(dirUp);
                    break;
                case 3:
                    setCursorDirection(dirUp);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isPressed(keyRight)) {
            canvas.clearKey(keyRight);
            switch (players[currentPlayer].weapon) {
                case 1:
                    nudgeCursor(dirRight);
                    break;
                case 2:
                    handleCursorKey(dirRight);
                    break;
                case 3:
                    setCursorDirection(dirRight);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isPressed(keyDown)) {
            canvas.clearKey(keyDown);
            switch (players[currentPlayer].weapon) {
                case 1:
                    nudgeCursor(dirDown);
                    break;
                case 2:
                    handleCursorKey(dirDown);
                    break;
                case 3:
                    setCursorDirection(dirDown);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isPressed(keyLeft)) {
            canvas.clearKey(keyLeft);
            switch (players[currentPlayer].weapon) {
                case 1:
                    nudgeCursor(dirLeft);
                    break;
                case 2:
                    handleCursorKey(dirLeft);
                    break;
                case 3:
                    setCursorDirection(dirLeft);
                    break;
                default:
                    break;
            }
        }
        if (canvas.isPressed(keyFire) | canvas.isPressed(53)) {
            canvas.clearKey(keyFire);
            canvas.clearKey(53);
            // Weapon 1 fires on the first press. The other weapons need a first press to set
            // actionChoice to 1 and a second press to fire.
            if ((actionChoice == 1) | (players[currentPlayer].weapon == 1)) {
                players[currentPlayer].shotFired = true;
                players[currentPlayer].selecting = false;
                state = 6;
                prepareAttack();
            } else {
                actionChoice = 1;
            }
        }
        if (canvas.isPressed(55)) {
            canvas.clearKey(55);
            // For weapons other than 1, key 7 first sets actionChoice to 0 and cancels the attack
            // only on a second press.
            if ((actionChoice == 0) | (players[currentPlayer].weapon == 1)) {
                players[currentPlayer].selecting = false;
                state = 0;
                cancelAttack();
                return;
            }
            actionChoice = 0;
        }
    }

    final void handleConfirmKeys(boolean deferred) {
        if (canvas.isPressed(53) | canvas.isPressed(keyFire) | canvas.isPressed(keyConfirm) | loadStory) {
            canvas.clearKey(53);
            canvas.clearKey(keyFire);
            canvas.clearKey(keyConfirm);
            if (!loadStory) {
                resetAimState();
                placementDone = false;
                // The level goes up after every second battle, but not after battle 0. A new
                // placement is started only while the level is 3 or less.
                if ((battleNumber % 2 == 0) & (battleNumber != 0)) {
                    level++;
                    if (level <= 3) {
                        canvas.playSound(1, 0, 0, 0);
                        loadModeImages();
                        initShipTables();
                        runShipPlacement(0);
                    }
                } else {
                    canvas.playSound(1, 0, 0, 0);
                    runShipPlacement(0);
                }
            } else {
                placementDone = false;
                runShipPlacement(0);
            }
        }
        // When not deferred, right only starts a page scroll if none is running. When deferred,
        // right acts like confirm and starts the next placement.
        if (canvas.isPressed(keyRight)) {
            canvas.clearKey(keyRight);
            pageDirection = 1;
            if (!deferred) {
                if (pageScroll == 0) {
                    pageScroll = 2;
                }
            } else {
                canvas.graphics.setClip(0, 0,
                        canvas.width, canvas.height);
                resetAimState();
                placementDone = false;
                if ((battleNumber % 2 == 0) & (battleNumber != 0)) {
                    level++;
                    if (level <= 3) {
                        canvas.playSound(1, 0, 0, 0);
                        loadModeImages();
                        initShipTables();
                        runShipPlacement(0);
                    }
                } else {
                    canvas.playSound(1, 0, 0, 0);
                    runShipPlacement(0);
                }
            }
        }
        if (canvas.isPressed(keyLeft)) {
            canvas.clearKey(keyLeft);
            if (storyPage > 0) {
                pageDirection = -1;
                pageScroll = 2;
            }
        }
        if (canvas.isPressed(keyBack)) {
            canvas.clearKey(keyBack);
            resetFlags();
            storyScreenDone = true;
        }
    }

    final void handleMessageKeys() {
        // Key code 48 is the MIDP KEY_NUM0. Closing the message hands the turn to the other side.
        if (canvas.isPressed(48) | canvas.isPressed(keyFire)) {
            canvas.clearKey(48);
            canvas.clearKey(keyFire);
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
            if (players[activePlayer].shipParts[(value / 10) - 2] > 0) {
                count = 0;
            }
            int neighbour;
            // The cellX > 0 test uses &&, so the grid is read only when the left neighbour exists.
            if ((cellX > 0) && ((((neighbour = players[activePlayer].grid[(cellX - 1)][cellY]) >= 20) & (neighbour <= (5 * 10))))
                    && (players[activePlayer].shipParts[(value / 10) - 2] > 0)) {
                count++;
            }
            if ((cellY > 0) && ((((neighbour = players[activePlayer].grid[cellX][(cellY - 1)]) >= 20) & (neighbour <= (5 * 10))))
                    && (players[activePlayer].shipParts[(value / 10) - 2] > 0)) {
                count++;
            }
        }

        // count stays -1 for water or for a ship with no parts left, so those cells return false.
        if (count == 0) {
            return true;
        }
        return false;
    }
}
