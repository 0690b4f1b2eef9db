package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean planeOverTarget;
    int currentPlayer;
    int strikeStep;
    int menuIndex;
    int propellerFrame;
    int subState;
    long propellerTime;
    int frameCounter;
    int scrollX;
    int scrollY;
    int selectedItem;
    int itemCount;
    int cellWidth;
    int cellHeight;
    int textLine;
    int textCount;
    boolean paused;
    int[] shotOrder;
    int[] freeCellsX;
    int[] freeCellsY;
    int soundId;
    int soundDelay;
    boolean cellScanDone;
    int scanX;
    int scanY;
    int weaponLevel;
    Player[] players;
    int backLayer;
    public GameCanvas canvas;
    boolean debug;
    int patternDown;
    boolean turnHandled;
    boolean menuActive;
    boolean showIntro;
    boolean aiming;
    boolean redrawBoards;
    int[] scores;
    long[] timers;
    int messageId;
    boolean vibrationOn;
    boolean waitingForShot;
    int boardClipHeight;
    int boardClipWidth;
    int gameModality;
    int gameMode;
    int boardX;
    int boardY;
    int gameType;
    static int boardSize = 15;
    int freeCellCount;
    int freeCellIndex;
    int keyFire;
    int keyLeft;
    int keyRight;
    int patternLeft;
    boolean loadStory;
    int hudLayer;
    int targetPlayer;
    int turnPhase;
    int patternRight;
    boolean turnStarted;
    int keySelect;
    int keyBack;
    int[] queuedPlayers;
    int queueIndex;
    int queueDelay;
    int[] queuedRows;
    int[] queuedCols;
    static int strikeFactor = 2;
    int specialCellCount;
    int strikeColumn;
    int strikeTargetX;
    int strikeRow;
    int strikeTargetY;
    int direction;
    boolean strikeFinished;
    int markerFrame;
    int cursorX;
    int cursorY;
    int shadowX;
    int shadowY;
    int planeX;
    int planeY;
    int frontLayer;
    int storyLevel;
    boolean[] specialCellHit;
    int[] specialCellX;
    int[] specialCellY;
    int patternUp;
    boolean refreshNeeded;
    int selectedShip;
    int cpuPlayerIndex = 1;
    boolean waitingResult;
    int battleNumber;
    int specialIndex;

    // Handles the keys on the weapon choice screen of the given player.
    final void handleWeaponKeys(int player) {
        // A pending story load skips the left, right and back keys, and below it counts as a
        // confirm press, so the choice screen goes through without input.
        if (!loadStory) {
            if (canvas.isKeyPressed(keyLeft)) {
                canvas.releaseKey(keyLeft);
                // Weapons stay in 1..3, and weaponLevel moves in step with them, so the two only
                // drift apart if one is changed elsewhere.
                if (players[player].weapon > 1) {
                    players[player].weapon--;
                    weaponLevel--;
                }
            }
            if (canvas.isKeyPressed(keyRight)) {
                canvas.releaseKey(keyRight);
                if (players[player].weapon < 3) {
                    players[player].weapon++;
                    weaponLevel++;
                }
            }
            if (canvas.isKeyPressed(keyBack)) {
                canvas.releaseKey(keyBack);
                redrawBoards = true;
                if (gameModality == 1) {
                    canvas.changeScreen(1, 0, 0, 0);
                } else {
                    // Both layers are redrawn, front then back, and front is left active so later
                    // drawing lands on it.
                    canvas.activeLayer = frontLayer;
                    redrawLayer();
                    canvas.activeLayer = backLayer;
                    redrawLayer();
                    canvas.activeLayer = frontLayer;
                }
            }
        }
        // The non-short-circuit | tests every key; all three are released next, so one press
        // cannot fire twice. Key code 53 is the MIDP code for the '5' key.
        if (canvas.isKeyPressed(keySelect) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire) | loadStory) {
            canvas.releaseKey(keySelect);
            canvas.releaseKey(53);
            canvas.releaseKey(keyFire);
            switch (gameModality) {
                case 1:
                    // & binds tighter than |, so this reads: mode 1, or mode 2 with the player
                    // being the target.
                    if (gameMode == 1 | gameMode == 2 & player == targetPlayer) {
                        canvas.changeScreen(1, 0, 0, 0);
                        queueIndex = 0;
                        // The queue restarts at slot 0 with the CPU player aiming at row 7, column
                        // 8.
                        queuedPlayers[queueIndex] = cpuPlayerIndex;
                        queuedRows[queueIndex] = 7;
                        queuedCols[queueIndex] = 8;
                        preparePlayer(player);
                        selectedShip = -1;
                        turnPhase = 1;
                        queueDelay = 5;
                        selectedShip = -1;
                        aiming = false;
                        waitingForShot = true;
                        if (gameMode == 1) {
                            // Only mode 1 applies player 0's weapon here; -1 is passed through as
                            // given.
                            applyWeapon(players[0].weapon, -1);
                        }
                        turnStarted = true;
                        startTurn(currentPlayer);
                        return;
                    }
                    // Mode 2 with another player fires straight at the target instead of starting
                    // a turn.
                    if (gameMode == 2) {
                        redrawBoards = false;
                        waitingResult = true;
                        canvas.changeScreen(1, 0, 0, 0);
                        fireAt(targetPlayer);
                        // fireAt may set turnHandled; when it did not, the waiting flags are
                        // raised again.
                        if (!turnHandled) {
                            redrawBoards = false;
                            waitingResult = true;
                        }
                    }
                    return;
                case 2:
                    // Restores the saved story, then rebuilds the HUD and the game with messageId
                    // cleared before story mode is switched on.
                    if (loadStory) {
                        loadStoryState();
                        if (debug) {
                            System.out.println("Dopo LOADSTORYSTATE");
                            System.out.println("GameMode: " + gameMode);
                            System.out.println("GameModality: " + gameModality);
                            System.out.println("GameType: " + gameType);
                            System.out.println("nBattle: " + battleNumber);
                        }
                        messageId = 0;
                        refreshHud();
                        initGame();
                        setStoryMode(true);
                    }
                    // A fresh start repaints both layers and the frame images, then leaves the HUD
                    // layer active for refreshHud.
                    if (!loadStory) {
                        canvas.activeLayer = frontLayer;
                        redrawLayer();
                        canvas.activeLayer = backLayer;
                        redrawLayer();
                        canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                        canvas.drawImage(16, 0, 0, canvas.anchorTopLeft);
                        canvas.drawImage(17, 0, canvas.screenHeight, canvas.anchorBottomLeft);
                        drawStatusBar();
                        canvas.activeLayer = hudLayer;
                        refreshHud();
                    }
                    showIntro = false;
                    beginPlacement(currentPlayer);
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
        // pattern 1 the cells reach cursorX-3..cursorX+3 and cursorY-1, so the scan starts at
        // (3,1).
        cursorX = 3;
        cursorY = 1;
        int score = 0;
        int weight = cellWeight(cursorX, cursorY);
        boolean done = false;
        while (!done) {
            if (players[targetPlayer].grid[cursorX][cursorY] == 0) {
                // The centre sets the score instead of adding to it, and the score is reset to 0
                // after every step, so a blocked centre just starts from 0. Each free cell adds
                // the weight of the centre cell; with all seven free and weight w the score is 7w.
                score = 0 + weight;
            }
            if (players[targetPlayer].grid[cursorX - 1][cursorY - 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 2][cursorY] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 3][cursorY - 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 1][cursorY - 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 2][cursorY] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 3][cursorY - 1] == 0) {
                score += weight;
            }
            // Only a strictly higher score replaces the kept one, so the first placement found
            // wins a tie.
            if (score > score1) {
                score1 = score;
                x1 = cursorX;
                y1 = cursorY;
            }
            // Moves along the row up to boardSize-4, then wraps to the next row back at x=3; the
            // loop stops once the cursor reaches the last window position.
            if (cursorX < boardSize - 4) {
                cursorX++;
            } else if (cursorY < boardSize - 1) {
                cursorY++;
                cursorX = 3;
            }
            if (cursorX == boardSize - 4 & cursorY == boardSize - 1) {
                done = true;
            }
            weight = cellWeight(cursorX, cursorY);
            score = 0;
        }
        // Pattern 2 is vertical: it reads cursorX+1 and cursorY-3..cursorY+3, so x runs
        // 0..boardSize-2 and y starts at 3.
        cursorX = 0;
        cursorY = 3;
        score = 0;
        weight = cellWeight(cursorX, cursorY);
        done = false;
        while (!done) {
            if (players[targetPlayer].grid[cursorX][cursorY] == 0) {
                score = 0 + weight;
            }
            if (players[targetPlayer].grid[cursorX + 1][cursorY - 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX][cursorY - 2] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 1][cursorY - 3] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 1][cursorY + 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX][cursorY + 2] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 1][cursorY + 3] == 0) {
                score += weight;
            }
            if (score > score2) {
                score2 = score;
                x2 = cursorX;
                y2 = cursorY;
            }
            if (cursorX < boardSize - 2) {
                cursorX++;
            } else if (cursorY < boardSize - 4) {
                cursorY++;
                cursorX = 0;
            }
            if (cursorX == boardSize - 2 & cursorY == boardSize - 4) {
                done = true;
            }
            weight = cellWeight(cursorX, cursorY);
            score = 0;
        }
        // Pattern 3 mirrors pattern 1 downwards: it reads cursorY+1, so y runs from 0 up to
        // boardSize-2.
        cursorX = 3;
        cursorY = 0;
        score = 0;
        weight = cellWeight(cursorX, cursorY);
        done = false;
        while (!done) {
            if (players[targetPlayer].grid[cursorX][cursorY] == 0) {
                score = 0 + weight;
            }
            if (players[targetPlayer].grid[cursorX - 1][cursorY + 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 2][cursorY] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 3][cursorY + 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 1][cursorY + 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 2][cursorY] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX + 3][cursorY + 1] == 0) {
                score += weight;
            }
            if (score > score3) {
                score3 = score;
                x3 = cursorX;
                y3 = cursorY;
            }
            if (cursorX < boardSize - 4) {
                cursorX++;
            } else if (cursorY < boardSize - 2) {
                cursorY++;
                cursorX = 3;
            }
            if (cursorX == boardSize - 4 & cursorY == boardSize - 2) {
                done = true;
            }
            weight = cellWeight(cursorX, cursorY);
            score = 0;
        }
        // Pattern 4 mirrors pattern 2 leftwards: it reads cursorX-1, so x starts at 1.
        cursorX = 1;
        cursorY = 3;
        score = 0;
        weight = cellWeight(cursorX, cursorY);
        done = false;
        while (!done) {
            if (players[targetPlayer].grid[cursorX][cursorY] == 0) {
                score = 0 + weight;
            }
            if (players[targetPlayer].grid[cursorX - 1][cursorY - 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX][cursorY - 2] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 1][cursorY - 3] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 1][cursorY + 1] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX][cursorY + 2] == 0) {
                score += weight;
            }
            if (players[targetPlayer].grid[cursorX - 1][cursorY + 3] == 0) {
                score += weight;
            }
            if (score > score4) {
                score4 = score;
                x4 = cursorX;
                y4 = cursorY;
            }
            if (cursorX < boardSize - 1) {
                cursorX++;
            } else if (cursorY < boardSize - 4) {
                cursorY++;
                cursorX = 1;
            }
            if (cursorX == boardSize - 1 & cursorY == boardSize - 4) {
                done = true;
            }
            weight = cellWeight(cursorX, cursorY);
            score = 0;
        }
        // The chain passes the best score so far into each call, and random ties are off, so the
        // earlier pattern keeps a tie. The final cursor and direction belong to the winner. If
        // every score is 0, nothing is set and the cursor keeps pattern 4's last scan position.
        compareStrike(score4, compareStrike(score3, compareStrike(score2, compareStrike(score1, 0, x1, y1, 1, false), x2, y2, 2, false), x3, y3, 3, false), x4, y4, 4, false);
    }

    // Checks that the strike of the current weapon fits on the board at the cursor.
    final boolean isStrikeValid() {
        // The cursor is clamped first, so the range checks below see an on-board position.
        clampCursor();
        boolean valid = false;
        switch (players[currentPlayer].weapon) {
            case 1:
                // Weapon 1 needs two cells of margin on every side; on a 15-cell board that is
                // 2..12 on both axes.
                if (cursorY >= 2 & cursorY < boardSize - 2 & cursorX < boardSize - 2 & cursorX >= 2) {
                    valid = true;
                    break;
                }
                // messageId 8 is raised whenever the placement does not fit.
                messageId = 8;
                break;
            case 2:
                // For weapon 2 only the up pattern is range-checked; other directions return false
                // without setting a message.
                if (direction == patternUp) {
                    if (cursorX >= 3 & cursorX <= boardSize - 1 - 3 & cursorY >= 1) {
                        valid = true;
                        break;
                    }
                    messageId = 8;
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
    final int compareStrike(int score, int best, int cursorX, int cursorY, int direction, boolean randomTie) {
        // The parameters shadow the fields, so this. is needed to write the winner back. The
        // return value feeds the next comparison in a chain.
        if (score > best) {
            best = score;
            this.cursorX = cursorX;
            this.cursorY = cursorY;
            this.direction = direction;
        } else if (score == best & randomTie && canvas.random(10) >= 5) {
            best = score;
            this.cursorX = cursorX;
            this.cursorY = cursorY;
            this.direction = direction;
        }
        return best;
    }

    /**
     * Lists every free cell in column-major order (x outer, y inner) and marks each as taken. The
     * arrays must hold up to boardSize*boardSize entries, 225 on a 15-cell board.
     */
    final void collectFreeCells() {
        scanX = 0;
        scanY = 0;
        freeCellCount = 0;
        while (scanX < boardSize) {
            while (scanY < boardSize) {
                if (isFreeCell(scanX, scanY)) {
                    freeCellsX[freeCellCount] = scanX;
                    freeCellsY[freeCellCount] = scanY;
                    markCell(scanX, scanY);
                    freeCellCount++;
                }
                scanY++;
            }
            scanY = 0;
            scanX++;
        }
        // The index and the done flag are reset so a later pass walks the new list from its start.
        freeCellIndex = 0;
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
            drawTitleShadow(canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
            canvas.graphics.setColor(255, 174, 0);
            canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
            canvas.graphics.setColor(250, 250, 250);
            canvas.setFont(0, 1, 8);
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.fillRect(0, canvas.screenHeight - 16, canvas.screenWidth, 16);
            // pulsing grey band behind the question
            int level = canvas.fadeLevel(canvas.sine((int) (System.currentTimeMillis() / 10L % 360L)));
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
            if (canvas.isKeyPressed(keySelect) | canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) {
                canvas.releaseKey(keySelect);
                canvas.releaseKey(53);
                canvas.releaseKey(keyFire);
                answered = true;
                System.out.println("METTO LOADSTORY A TRUE");
                loadStory = true;
                // A confirmed load clears story mode and restarts from battle 0 at level 1; the
                // saved state is read later, when the weapon screen sees loadStory.
                setStoryMode(false);
                battleNumber = 0;
                storyLevel = 1;
            }
            flushScreen();
            canvas.sleep(110);
        }
    }

    // Draws the plane and its shadow flying over the board and ends the strike when they leave it.
    final void drawAirStrike() {
        if (!canvas.isShown) {
            return;
        }
        // A zero time means the first frame of a strike, so the propeller clock starts here.
        if (propellerTime == 0L) {
            propellerTime = System.currentTimeMillis();
            propellerFrame = 0;
        }
        // Each cell is followed by a 1-pixel line, hence the extra (col-1). With cellWidth 10 and
        // column 5, the target is boardX+34.
        strikeTargetX = boardX + cellWidth * (strikeColumn - 2) + (strikeColumn - 1);
        strikeTargetY = boardY + cellHeight * (strikeRow - 1) + (strikeRow - 1);
        canvas.saveClip();
        // Clipped to the board area so the plane disappears past its edges.
        canvas.graphics.setClip(canvas.imageWidth(6), canvas.imageHeight(2), boardClipWidth, boardClipHeight);
        int frameOffset = 0;
        if (direction == 1 | direction == 3) {
            // The plane moves a third of a cell per frame and the shadow a quarter, so the shadow
            // trails behind. With cellHeight 12 that is 4 px against 3 px.
            planeY -= cellHeight / 3;
            shadowY -= cellHeight / 4;
            canvas.drawFrame(44, 6, shadowX, shadowY, 0, 0);
            if (planeY <= strikeTargetY) {
                planeOverTarget = true;
                players[currentPlayer].strikeArrived = true;
            }
            // The strike ends only when the shadow, not the plane, has left the top of the board;
            // every strike state of the current player is reset together.
            if (shadowY + canvas.imageHeight(44) / 3 < canvas.imageHeight(2)) {
                strikeFinished = true;
                messageId = 9;
                showMessage();
                refreshNeeded = true;
                players[currentPlayer].strikeTime = 0;
                players[currentPlayer].strikeFrame = 0;
                planeOverTarget = false;
                players[currentPlayer].strikeArrived = false;
                strikeStep = 0;
            }
        } else {
            // Horizontal passes use frame indices 4 higher in image 44.
            frameOffset = 4;
            planeX -= cellWidth / 3;
            shadowX -= cellWidth / 4;
            canvas.drawFrame(44, 10, shadowX, shadowY, 0, 0);
            // The plane counts as arrived three cells to the right of the target column.
            if (planeX <= strikeTargetX + cellWidth * 3) {
                planeOverTarget = true;
                players[currentPlayer].strikeArrived = true;
            }
            if (shadowX + canvas.imageWidth(44) / 3 < canvas.imageWidth(6)) {
                strikeFinished = true;
                messageId = 9;
                showMessage();
                refreshNeeded = true;
                players[currentPlayer].strikeTime = 0;
                players[currentPlayer].strikeFrame = 0;
                planeOverTarget = false;
                players[currentPlayer].strikeArrived = false;
                strikeStep = 0;
            }
        }
        canvas.drawFrame(44, 5 + frameOffset, planeX, planeY, 0, 0);
        // propellers switch frame every 100 ms
        if (System.currentTimeMillis() >= propellerTime + 100L) {
            propellerTime = System.currentTimeMillis();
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
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX - 39 + (1 - propellerFrame), planeY - 20, 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX - 21 + (1 - propellerFrame), planeY - 23, 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX + 38 + (1 - propellerFrame), planeY - 20, 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX + 20 + (1 - propellerFrame), planeY - 23, 0, 0);
                break;
            case 4:
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX - 20, planeY + 38 + (1 - propellerFrame), 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX - 23, planeY + 20 + (1 - propellerFrame), 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX - 20, planeY - 39 + (1 - propellerFrame), 0, 0);
                canvas.drawFrame(44, 7 + frameOffset + propellerFrame, planeX - 23, planeY - 21 + (1 - propellerFrame), 0, 0);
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
        int x = this.cursorX;
        int y = this.cursorY;
        int cell;
        // Only cells that are empty (0) or hold a value 2..5 get a marker.
        if ((cell = players[targetPlayer].grid[x][y]) == 0 | cell >= 2 & cell <= 5) {
            canvas.drawImage(36 + markerFrame, boardX + this.cellWidth * x + x - 1, boardY + this.cellHeight * y + y - 1, canvas.anchorTopLeft);
        }
        // Left and right patterns run three cells up and three down from the cursor. The first,
        // third and fifth cells from the centre are shifted one column toward the pattern's side,
        // and the grid is read at the shifted cell.
        if (direction == patternLeft | direction == patternRight) {
            int x1 = this.cursorX;
            int y1 = this.cursorY;
            boolean shifted = true;
            for (int step = 0; step < 3; step++) {
                y1++;
                int cell1 = players[targetPlayer].grid[x1][y1];
                int offsetX;
                if (shifted) {
                    offsetX = this.cellWidth;
                    if (direction == patternRight) {
                        cell1 = players[targetPlayer].grid[x1 + 1][y1];
                    }
                    if (direction == patternLeft) {
                        offsetX = -offsetX;
                        cell1 = players[targetPlayer].grid[x1 - 1][y1];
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
            int x2 = this.cursorX;
            int y2 = this.cursorY;
            for (int step = 0; step < 3; step++) {
                y2--;
                int cell2 = players[targetPlayer].grid[x2][y2];
                int offsetX;
                if (shifted2) {
                    offsetX = this.cellWidth;
                    if (direction == patternRight) {
                        cell2 = players[targetPlayer].grid[x2 + 1][y2];
                    }
                    if (direction == patternLeft) {
                        offsetX = -offsetX;
                        cell2 = players[targetPlayer].grid[x2 - 1][y2];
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
        int x1 = this.cursorX;
        int y1 = this.cursorY;
        for (int step = 0; step < 3; step++) {
            x1--;
            int cell1 = players[targetPlayer].grid[x1][y1];
            int offsetY;
            if (shifted) {
                offsetY = this.cellHeight;
                if (direction == patternDown) {
                    cell1 = players[targetPlayer].grid[x1][y1 + 1];
                }
                if (direction == patternUp) {
                    offsetY = -offsetY;
                    cell1 = players[targetPlayer].grid[x1][y1 - 1];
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
        int x2 = this.cursorX;
        int y2 = this.cursorY;
        for (int step = 0; step < 3; step++) {
            x2++;
            int cell2 = players[targetPlayer].grid[x2][y2];
            int offsetY;
            if (shifted2) {
                offsetY = this.cellHeight;
                if (direction == patternDown) {
                    cell2 = players[targetPlayer].grid[x2][y2 + 1];
                }
                if (direction == patternUp) {
                    offsetY = -offsetY;
                    cell2 = players[targetPlayer].grid[x2][y2 - 1];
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
                if ((cell = players[targetPlayer].grid[x][y]) >= 200 & !planeOverTarget) {
                    drawIncoming(x, y);
                } else if (cell >= 99 & cell <= 199 & players[currentPlayer].strikeTime < players[currentPlayer].strikeDuration * strikeFactor) {
                    drawStrikeTarget(x, y);
                } else if (cell == 99 & players[currentPlayer].strikeArrived | cell == 200 & planeOverTarget) {
                    drawExplosion(x, y);
                } else if (cell >= 101 & cell <= 104 | cell > 200 & planeOverTarget) {
                    // Weapon 3 in special mode draws a hit only at recorded special cells flagged
                    // as hit. continue skips the plain drawHit below.
                    if (players[currentPlayer].weapon == 3 & players[currentPlayer].specialMode) {
                        specialIndex = 0;
                        while (specialIndex < specialCellCount) {
                            if (specialCellX[specialIndex] == x & specialCellY[specialIndex] == y & specialCellHit[specialIndex]) {
                                drawHit(x, y);
                            }
                            specialIndex++;
                        }
                        continue;
                    }
                    drawHit(x, y);
                } else if (cell == 1) {
                    drawMiss(x, y);
                } else if (cell >= 20 & cell <= 50 && players[targetPlayer].shipHealth[cell / 10 - 2] > 0) {
                    drawShipCell(x, y);
                }
            }
        }
        // Sunk markers (-50..-20) are drawn in a second pass so they lie over everything from the
        // first.
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                int cell;
                if ((cell = players[targetPlayer].grid[x][y]) >= -50 & cell <= -20) {
                    drawSunkMarker(x, y, cell);
                }
            }
        }
        canvas.restoreClip();
    }
}
