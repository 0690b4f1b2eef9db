package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean animationDone;
    int currentPlayer;
    int animTimer;
    int cellIndex;
    int gridRow;
    int lastHit;
    long alarmTime;
    boolean paused;
    int animFrame;  //--> delay between two text steps
    int spriteBase;
    int candidateRow;
    int hitCount;
    int cellValue;
    int cellWidth;
    int cellHeight;
    int candidateCol;
    long startTime;
    boolean hasWon;
    boolean gameOver;
    long lastTickTime;
    int playerCount;
    int delayMs;
    boolean stateFailed;
    Player[] players;
    int avatarX;  //--> where the player's portrait is drawn
    int avatarY;
    int hoverIndex;
    int cursorX;  //--> coordinates of board dot
    int cursorY;
    public GameCanvas canvas;
    int difficulty;
    boolean gameEnded;
    boolean gameStarted;
    boolean autoPlay;
    int[] shipLengths;
    long[] frameTimes;
    int maxFrames;
    int state;
    boolean autoPlay2;
    int clipHeight;
    int clipWidth;
    int boardLeft;
    int boardHeight;
    int gameModality;
    int cpuWins;
    int boardX;
    int boardY;
    int gameMode;
    int bannerIndex;
    int animStep;
    int endX;
    int bannerY;
    int bannerY2;
    int bonusCount;
    int padding;
    int animState;
    int stepLimit;
    int screenWidth;
    int lineIndex;
    static int boardSize = 15;
    int keyFire;  //--> a fire key
    boolean fireRequested;
    int idleTicks;
    int selectCode;
    int activePlayer;
    int defaultTurn;
    int lineHeight;
    static int cellsPerShip = 2;
    int cellX;
    int cellY;
    boolean confirmed;
    int backCode;  //--> the back key
    boolean aimed;
    boolean canvasReady;
    boolean animDone;
    int messageLength;  //--> number of text steps of the shown message
    int highlightState;

    final void drawTabBar() {
        if (!canvas.running) {
            return;
        }
        if (gameMode == 1) {
            canvas.graphics.setColor(255, 192, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.graphics.fillRect(4, 20 + canvas.imageHeight(81) + 4, canvas.imageWidth(spriteBase + 3) + 2, canvas.imageHeight(spriteBase + 3) + 2);
        canvas.graphics.fillRect(4, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(spriteBase + 3) + 3, canvas.imageWidth(spriteBase + 3) + 2, 11);
        canvas.drawImage(spriteBase + 3, 5, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
        if (gameMode == 2) {
            canvas.graphics.setColor(255, 192, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.graphics.fillRect(4 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4, canvas.imageWidth(spriteBase + 3) + 2, canvas.imageHeight(spriteBase + 3) + 2);
        canvas.graphics.fillRect(4 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(spriteBase + 3) + 3, canvas.imageWidth(spriteBase + 3) + 2, 11);
        canvas.drawImage(spriteBase + 4, 5 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
        if (gameMode == 3) {
            canvas.graphics.setColor(255, 192, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.graphics.fillRect(4 + canvas.imageWidth(spriteBase + 3) + 2 + 3 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4, canvas.imageWidth(spriteBase + 3) + 2, canvas.imageHeight(spriteBase + 3) + 2);
        canvas.graphics.fillRect(4 + canvas.imageWidth(spriteBase + 3) + 2 + 3 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(spriteBase + 3) + 3, canvas.imageWidth(spriteBase + 3) + 2, 11);
        canvas.drawImage(spriteBase + 5, 5 + canvas.imageWidth(spriteBase + 3) + 2 + 3 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
        // grey out the tabs that are not selected
        switch (gameMode) {
            case 1:
                canvas.drawImage(spriteBase + 1, 5 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
                canvas.drawImage(spriteBase + 1, 5 + canvas.imageWidth(spriteBase + 3) + 2 + 3 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
                break;
            case 2:
                canvas.drawImage(spriteBase + 1, 5, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
                canvas.drawImage(spriteBase + 1, 5 + canvas.imageWidth(spriteBase + 3) + 2 + 3 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
                break;
            case 3:
                canvas.drawImage(spriteBase + 1, 5, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
                canvas.drawImage(spriteBase + 1, 5 + canvas.imageWidth(spriteBase + 3) + 2 + 3, 20 + canvas.imageHeight(81) + 4 + 1, canvas.defaultAnchor);
                break;
        }
        canvas.drawImage(spriteBase + 2, 4, 20 + canvas.imageHeight(81) + 4 + canvas.imageHeight(spriteBase + 3) + 3, canvas.defaultAnchor);
    }

    final void drawCursor() {
        canvas.graphics.setColor(255, 255 - canvas.abs(canvas.sine((int) ((System.currentTimeMillis() >> 3) % 360))), 155);
        canvas.graphics.drawRect(boardX + cellWidth * cursorX + cursorX, boardY + cellHeight * cursorY + cursorY, cellWidth - 1, cellHeight - 1);
        canvas.graphics.drawRect(boardX + cellWidth * cursorX + cursorX + 1, boardY + cellHeight * cursorY + cursorY + 1, cellWidth - 3, cellHeight - 3);
    }

    final void drawHeader(int x, int y) {
        canvas.setFont(0, 1, 8);
        if (highlightState == 1) {
            canvas.graphics.setColor(255, 255, 0);
        } else {
            canvas.graphics.setColor(255, 255, 255);
        }
        canvas.drawText(1, x, y, canvas.texts[23] + ":", 1);
        canvas.graphics.drawLine(x + 5, y + lineHeight * 2 + 6, canvas.width - x - 5, y + lineHeight * 2 + 6);
        canvas.graphics.setColor(0, 0, 0);
        canvas.graphics.drawLine(x + 6, y + lineHeight * 2 + 5, canvas.width - x - 4, y + lineHeight * 2 + 5);
        canvas.setFont(0, 0, 8);
        canvas.graphics.setColor(255, 255, 255);
        canvas.drawText(1, canvas.width - x, y + lineHeight, canvas.texts[26 + difficulty], -1);
    }

    final void drawExplosion(int destx, int desty) {
        // Index is (boardSize-1)*desty + destx, a row-major slot of width boardSize-1; e.g.
        // destx=3, desty=2 gives 14*3-(14-3)=31 = 14*2+3. shipLengths and frameTimes must have at
        // least (boardSize-1)*(boardSize-1) entries for the largest coordinates.
        cellIndex = (boardSize - 1) * (desty + 1) - (boardSize - 1 - destx);
        // Only one cell animates at a time: hoverIndex is -1 when free and is claimed here; while
        // animationDone is true every cell passes, so several cells can animate together.
        if ((hoverIndex == cellIndex) | (hoverIndex == -1) | (animationDone) == true) {
            hoverIndex = cellIndex;
            int pxX = boardX + (cellWidth * destx + destx - 6);
            int pxY = boardY + (cellHeight * desty + desty - 13 - 2);
            switch (gameMode) {
                case 1: {
                    int lowerY = boardY + (cellHeight * (desty + 1) + desty - 13 - 2);
                    canvas.graphics.setClip(pxX + 3, lowerY, 17, 17);
                    // Image 20 is a horizontal strip of 17-pixel frames; the clip shows one frame
                    // and the image is shifted left by 17 per frame number held in shipLengths.
                    canvas.drawImage(20, pxX + 3 - 17 * shipLengths[cellIndex], lowerY, canvas.defaultAnchor);
                    // The clip must be reset to the full screen, or every later draw in this frame
                    // would be cut to the frame box.
                    canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
                    break;
                }
                case 2:
                    canvas.graphics.setClip(pxX, pxY, 23, 26);
                    // Same strip technique with 23x26 frames, drawn one cell row higher than mode
                    // 1.
                    canvas.drawImage(20, pxX - 23 * shipLengths[cellIndex], pxY, canvas.defaultAnchor);
                    canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
                    break;
                case 3:
                    canvas.graphics.setClip(pxX, pxY + cellHeight / 2, 23, 26);
                    canvas.drawImage(20, pxX - 23 * shipLengths[cellIndex], pxY + cellHeight / 2, canvas.defaultAnchor);
                    canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
                    break;
            }
            // The extra effect is added over the last three frames of the animation (maxFrames-2
            // up to maxFrames).
            if (shipLengths[cellIndex] >= maxFrames - 2) {
                addExplosionEffect(destx, desty);
            }
            // Frames advance by wall-clock time, paced by the current player's frameDelay, not by
            // the number of calls.
            if (System.currentTimeMillis() > frameTimes[cellIndex] + players[currentPlayer].frameDelay) {
                frameTimes[cellIndex] = System.currentTimeMillis();
                if (shipLengths[cellIndex] < maxFrames) {
                    shipLengths[cellIndex]++;
                } else {
                    // animation finished: store the hit in the target's grid
                    shipLengths[cellIndex] = 0;
                    hoverIndex = -1;
                    if (animationDone) {
                        // Grid codes are rewritten into tens so that code/10 - 2 names the ship
                        // slot; the offset taken off (200 or 99) depends on whether the cell was
                        // hit by the bombing run.
                        players[activePlayer].grid[destx][desty] = (players[activePlayer].grid[destx][desty] - 200) * 10;
                    } else {
                        players[activePlayer].grid[destx][desty] = (players[activePlayer].grid[destx][desty] - 99) * 10;
                    }
                    // tempgg is the ship slot index; e.g. a stored 30 gives 30/10-2 = 1. A grid
                    // value that yields a negative or too large slot would index outside
                    // shipCellsLeft.
                    int tempgg = players[activePlayer].grid[destx][desty] / 10 - 2;
                    players[activePlayer].shipCellsLeft[tempgg]--;
                    // state is raised to 1 to mark a hit, but a higher value already set (a
                    // sinking) is kept.
                    if (state < 1) {
                        state = 1;
                    }
                    // Last cell of this ship: the ship counts as sunk, and the largest-ship marker
                    // only shrinks when the sunk ship is that largest one.
                    if (players[activePlayer].shipCellsLeft[tempgg] == 0) {
                        players[activePlayer].shipsLeft--;
                        if (tempgg + 2 == players[activePlayer].largestShip) {
                            players[activePlayer].largestShip--;
                        }
                        negateCell(players[activePlayer].grid[destx][desty]);
                        // state carries the sunk ship's length code (slot + 2), so values 2 and up
                        // mean a ship has sunk.
                        state = tempgg + 2;
                        // The game ends when no ships are left; cellsPerShip only scales the
                        // count, so it only makes a difference if it is 0.
                        if ((players[activePlayer].shipsLeft * cellsPerShip) == 0) {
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
     * Blocking loop that shows message ln2 (1-based into canvas.messages) next to a blinking
     * portrait until it times out or is confirmed. It then resets the turn flags.
     */
    final void showMessageLoop(int ln2) {
        if (!canvas.running) {
            return;
        }
        int blinkTick = 0;
        int ori = 0;
        int ntty = canvas.random(2);
        // Text is wrapped to the width of the bubble image minus one pixel.
        String lines[] = wrapText(canvas.messages[ln2 - 1], canvas.imageWidth(3) - 1);
        int tem2 = 0;
        long timneas = System.currentTimeMillis();
        long tiesms = System.currentTimeMillis();
        boolean cep = true;
        while (cep == true) {
            // Total time is animFrame times the number of text steps; after that the loop ends
            // even without a key press.
            if (System.currentTimeMillis() >= timneas + animFrame * messageLength) {
                cep = false;
            }
            // Message 7 shows the targeted player's portrait; all other messages show the current
            // player.
            if (ln2 != 7) {
                canvas.drawFrame(61, 29 + (players[currentPlayer].avatar * 2 - 1) + ori, avatarX, avatarY, 1, 1);
            } else {
                canvas.drawFrame(61, 29 + (players[activePlayer].avatar * 2 - 1) + ori, avatarX, avatarY, 1, 1);
            }
            // Key 53 and the fire key both confirm; they are released at once so one press is not
            // read again on the next pass.
            if (canvas.isKeyPressed(53) | canvas.isKeyPressed(keyFire)) {
                canvas.releaseKey(keyFire);
                canvas.releaseKey(53);
                // A press only closes the message once all text steps are shown or the message has
                // only one step; an earlier press skips ahead instead.
                if (tem2 >= messageLength | messageLength == 1) {
                    cep = false;
                } else {
                    // Moving tiesms back in time makes the following check true, so the press
                    // reveals the next step at once.
                    tiesms = System.currentTimeMillis() - animFrame - 1000;
                    if (System.currentTimeMillis() >= tiesms + animFrame) {
                        tiesms = System.currentTimeMillis();
                        // Each step moves the revealed-line counter on by two.
                        tem2++;
                        tem2 += 1;
                    }
                }
            } else if (System.currentTimeMillis() >= tiesms + animFrame) {
                tiesms = System.currentTimeMillis();
                tem2++;
                tem2 += 1;
            }
            // The bubble is not drawn on the pass that ends the loop.
            if (cep == true) {
                canvas.graphics.setColor(50, 50, 50);
                canvas.graphics.fillRect(avatarX + canvas.frameWidths[30] + canvas.imageWidth(15) + 2, avatarY - 3, canvas.imageWidth(3) + 1, canvas.frameHeights[30] + 6);
                canvas.graphics.setColor(250, 250, 250);
                canvas.graphics.fillRect(avatarX + canvas.frameWidths[30] + canvas.imageWidth(15) + 3, avatarY - 2, canvas.imageWidth(3) - 1, canvas.frameHeights[30] + 4);
                canvas.drawImage(15, avatarX + canvas.frameWidths[30] + 3, avatarY + canvas.frameHeights[30] / 2, canvas.middleAnchor);
                drawTextLines(avatarX + canvas.frameWidths[30] + canvas.imageWidth(15) + 7, avatarY - 2, lines, tem2);
            }

            refreshPanel(0, false);
            drawBoard();
            drawStatusBar(true);
            blinkTick += 1;
            // The portrait swaps between its two frames after a random 1-2 passes, giving an
            // uneven blink.
            if (blinkTick >= ntty) {
                blinkTick = 0;
                ori = 1 - ori;
                ntty = 1 + canvas.random(2);
            }

            refreshScreen();
            // About 110 ms per pass; this pause sets both the blink speed and the key-poll rate.
            canvas.pause(110);
        }
        // A pending fire request becomes an aim only when the turn is not passed; a passed turn
        // clears both flags instead.
        if (players[currentPlayer].passTurn == false) {
            if (fireRequested == true) {
                fireRequested = false;
                aimed = true;
            }
            if (players[currentPlayer].computer == true) {
                tiesms = System.currentTimeMillis();
                confirmed = false;
            }

        } else {
            players[currentPlayer].passTurn = false;
            fireRequested = false;
            aimed = false;
        }
        state = 0;
        idleTicks = 0;
        defaultTurn = 0;
    }

    /**
     * Options true draws only the shots counter; false also draws the name, the special marker and
     * the portrait.
     */
    final void drawStatusBar(boolean Options) {
        if (!canvas.running) {
            return;
        }
        if (Options == false) {
            canvas.setFont(0, 1, 8);
            canvas.graphics.setColor(255, 255, 64);
            // Once aimed, the header shows the targeted player instead of the current one.
            if (aimed == false) {
                canvas.drawText(1, 1 + canvas.imageWidth(2), 2, players[currentPlayer].name, canvas.defaultAnchor);
            } else {
                canvas.drawText(1, 1 + canvas.imageWidth(2), 2, players[activePlayer].name, canvas.defaultAnchor);
            }
            canvas.setFont(0, 1, 8);
            if (aimed == false) {
                if (players[currentPlayer].hasSpecial) {
                    canvas.graphics.setColor(250, 50, 50);
                    canvas.graphics.fillArc(canvas.imageWidth(2) + 1 + canvas.stringWidth(canvas.texts[8] + " "), canvas.imageHeight(2) / 2 + 2, 6, 6, 0, 360);
                    canvas.graphics.setColor(255, 255, 255);
                    canvas.drawText(1, canvas.imageWidth(2) + 1 + canvas.stringWidth(canvas.texts[8] + " ") + 15, canvas.imageHeight(2) / 2, Integer.toString(players[currentPlayer].specialCount), 1);
                } else {
                    canvas.setFont(0, 0, 8);
                }
            } else {
                if (players[activePlayer].hasSpecial) {
                    canvas.graphics.setColor(250, 50, 50);
                    canvas.graphics.fillArc(canvas.imageWidth(2) + 1 + canvas.stringWidth(canvas.texts[8] + " "), canvas.imageHeight(2) / 2 + 2, 6, 6, 0, 360);
                    canvas.graphics.setColor(255, 255, 255);
                    canvas.drawText(1, canvas.imageWidth(2) + 1 + canvas.stringWidth(canvas.texts[8] + " ") + 15, canvas.imageHeight(2) / 2, Integer.toString(players[activePlayer].specialCount), 1);
                } else {
                    canvas.setFont(0, 0, 8);
                }

            }
            // The portrait follows the same rule, but a passed turn always shows the current
            // player.
            if ((aimed == false & fireRequested == false & (canvas.swapped == false)) | players[currentPlayer].passTurn) {
                canvas.drawImage(49 + players[currentPlayer].avatar, avatarX, avatarY, canvas.defaultAnchor);
            } else {
                canvas.drawImage(49 + players[activePlayer].avatar, avatarX, avatarY, canvas.defaultAnchor);
            }
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawText(1, canvas.imageWidth(2), canvas.imageHeight(2) / 2, canvas.texts[8], 1);

            canvas.setFont(0, 1, 8);

            canvas.graphics.setColor(250, 250, 250);

            canvas.graphics.drawArc(canvas.imageWidth(2) + 1 + canvas.stringWidth(canvas.texts[8] + " "), canvas.imageHeight(2) / 2 + 2, 6, 6, 0, 360);
        }
        canvas.graphics.setColor(250, 250, 250);
        canvas.setFont(0, 1, 8);
        if (aimed == false) {
            // The counter is remaining ships times cellsPerShip minus the shots already used.
            canvas.drawText(1, canvas.width - canvas.imageWidth(4) / 2, canvas.imageHeight(3) / 2 + 6, Integer.toString(players[currentPlayer].shipsLeft * cellsPerShip - players[currentPlayer].shotsUsed), 0);
        } else {
            canvas.drawText(1, canvas.width - canvas.imageWidth(4) / 2, canvas.imageHeight(3) / 2 + 6, Integer.toString(players[activePlayer].shipsLeft * cellsPerShip - players[activePlayer].shotsUsed), 0);
        }
        canvas.drawText(1, canvas.width - canvas.imageWidth(4) / 2, canvas.imageHeight(3) / 2 - canvas.fontHeight() + 2, canvas.texts[10], 0);

        // canvasReady records whether the canvas was visible during this draw.
        if (canvas.visible == false) {
            canvasReady = false;
            return;
        }
        canvasReady = true;
    }

    /**
     * Loops until a handler elsewhere sets gameStarted. The select key calls animateTransition and
     * the back key calls handlePlacementKeys.
     */
    final void runTitleScreen() {
        if (!canvas.running) {
            return;
        }
        gameModality = 1;
        while (gameStarted == false) {
            canvas.drawBackground(1, true);
            canvas.setFont(0, 1, 16);
            drawOutlinedText(canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[43], 0);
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
            canvas.drawText(1, 4, canvas.height - 1, canvas.texts[16], 2);
            canvas.drawText(1, canvas.width - 4, canvas.height - 1, canvas.texts[18], -2);
            drawSideArrows(10, canvas.centerY - 5, true, true, 255, 255, 255);
            if (canvas.lastKey == selectCode) {
                animateTransition();
            }
            if (canvas.lastKey == backCode) {
                handlePlacementKeys();
            }
            refreshScreen();
            canvas.pause(110);
        }
        // Restores a full-screen clip on exit, because some drawing steps change the clip.
        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    final void runHelpScreen() {
        if (!canvas.running) {
            return;
        }
        cpuWins = 1;
        // Runs until autoPlay is set; animateTransition is called on every pass, not only on a key
        // press.
        while (autoPlay == false) {
            canvas.drawBackground(1, true);
            canvas.graphics.setColor(30, 30, 30);
            canvas.graphics.fillRect(0, canvas.imageHeight(16), canvas.width, canvas.height - canvas.imageHeight(17) - canvas.imageHeight(16));
            canvas.graphics.setColor(255, 174, 0);
            canvas.setFont(0, 1, 16);
            canvas.drawText(1, canvas.centerX, 25, canvas.texts[30] + " " + canvas.texts[31], 0);
            drawFirstOption(80);
            drawSecondOption(130);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(0, 1, 8);
            canvas.drawText(1, 4, canvas.height - canvas.imageHeight(17) - 1, canvas.texts[16], 2);
            canvas.drawText(1, canvas.width - 4, canvas.height - canvas.imageHeight(17) - 1, canvas.texts[18], -2);
            animateTransition();
            if (canvas.lastKey == backCode) {
                handleSetupKeys();
            }
            refreshScreen();
            canvas.pause(110);
        }
        canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /**
     * Step-driven slide animation. Each call draws one frame and moves animState on; states 5-10
     * hold a frame for stepLimit+1 calls (a few states hold longer). States 0-4 are handled by the
     * range checks after the switch.
     */
    final void updateSlideAnimation() {
        if (!canvas.running) {
            return;
        }
        switch (animState) {
            case 5:
                if (bonusCount == 0) {
                    // The sprite moves down 10 pixels only when a state is entered, since
                    // bonusCount is 0 then.
                    endX += 10;
                }
                canvas.drawFrame(44, 8, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit) {
                    bonusCount = 0;
                    animState = 6;
                } else {
                    bonusCount++;
                }
                break;

            case 6:
                canvas.drawFrame(44, 9, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit) {
                    bonusCount = 0;
                    animState = 7;
                } else {
                    bonusCount++;
                }
                break;

            case 7:
                canvas.drawFrame(44, 9, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit) {
                    bonusCount = 0;
                    animState = 8;
                } else {
                    bonusCount++;
                }
                break;

            case 8:
                canvas.drawFrame(44, 10, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit + 6) {
                    bonusCount = 0;
                    animState = 9;
                } else {
                    bonusCount++;
                }
                break;

            case 9:
                canvas.drawFrame(44, 11, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit) {
                    bonusCount = 0;
                    animState = 10;
                } else {
                    bonusCount++;
                }
                break;

            case 10:
                canvas.drawFrame(44, 12, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit + 2) {
                    bonusCount = 0;
                    animState = 11;
                    // choose the direction towards the target cell
                    if (screenWidth > cellX - cellWidth / 2) {
                        bannerIndex = -1;
                    }
                    if (screenWidth < cellX - cellWidth / 2) {
                        bannerIndex = 1;
                    }
                    if (endX > cellY - cellHeight / 2) {
                        animStep = -1;
                    }
                    if (endX < cellY - cellHeight / 2) {
                        animStep = 1;
                    }
                } else {
                    bonusCount++;
                }
                break;

            case 11:
                canvas.drawFrame(44, 12, screenWidth, endX, 0, 0);
                if (bannerIndex == -1) {
                    if (screenWidth > cellX - cellWidth / 2) {
                        // The sprite moves by padding/2 per call and is snapped onto the target
                        // when it would overshoot. State 11 ends only when both axes match
                        // exactly.
                        screenWidth -= padding / 2;
                    } else {
                        screenWidth = cellX - cellWidth / 2;
                    }
                }
                if (bannerIndex == 1) {
                    if (screenWidth < cellX - cellWidth / 2) {
                        screenWidth += padding / 2;
                    } else {
                        screenWidth = cellX - cellWidth / 2;
                    }
                }
                if (animStep == -1) {
                    if (endX > cellY - cellHeight / 2) {
                        endX -= padding / 2;
                    } else {
                        endX = cellY - cellHeight / 2;
                    }
                }
                if (animStep == 1) {
                    if (endX < cellY - cellHeight / 2) {
                        endX += padding / 2;
                    } else {
                        endX = cellY - cellHeight / 2;
                    }
                }
                if ((endX == cellY - cellHeight / 2) & (screenWidth == cellX - cellWidth / 2)) {
                    animState = 12;
                    bonusCount = 0;
                }
                break;
            case 12:
                // cellValue counts 0-3 and stacks up to three overlay frames; at 3 nothing is
                // drawn and the count restarts.
                if ((cellValue == 0) | (cellValue == 1) | (cellValue == 2)) {
                    canvas.drawFrame(41, 13, screenWidth, endX, 0, 0);
                }
                if ((cellValue == 1) | (cellValue == 2)) {
                    canvas.drawFrame(41, 14, screenWidth, endX, 0, 0);
                }
                if (cellValue == 2) {
                    canvas.drawFrame(41, 15, screenWidth, endX, 0, 0);
                }
                if (cellValue < 3) {
                    cellValue += 1;
                } else {
                    cellValue = 0;
                    hitCount++;
                    // The second full cycle starts the bombing hits (drawExplosion then stores
                    // hits without waiting its turn); after the fifth the sprite leaves.
                    if (hitCount == 2) {
                        animationDone = true;
                        players[currentPlayer].bombing = true;
                    }
                }
                canvas.drawFrame(44, 12, screenWidth, endX, 0, 0);
                if (hitCount == 5) {
                    animState = 13;
                }
                break;
            case 13:
                // The clip is left on the board area here and is not reset in this method.
                canvas.graphics.setClip(boardX, boardY, clipWidth, clipHeight);
                canvas.drawFrame(44, 11, screenWidth, endX, 0, 0);
                // The sprite rises until it is off the top of the board, then the turn state is
                // reset and bombing ends.
                if (endX > boardY - canvas.frameHeights[11]) {
                    endX -= padding / 2;
                } else {
                    confirmed = true;
                    state = 9;
                    resetPlacement();
                    animDone = true;
                    players[currentPlayer].shotsUsed = 0;
                    players[currentPlayer].hitStreak = 0;
                    animationDone = false;
                    players[currentPlayer].bombing = false;
                    animTimer = 0;
                }
        }
        // States 0-1: the first sprite slides up to the centre, then the banner rises and holds
        // for stepLimit+2 calls.
        if ((animState >= 1) & (animState < 2)) {
            canvas.drawFrame(44, 4, screenWidth, bannerY, 0, 0);
            if (bannerY > canvas.centerY + canvas.frameHeights[4] / 2) {
                bannerY -= padding;
            } else {
                bannerY = canvas.centerY + canvas.frameHeights[4] / 2;
                if (bonusCount == stepLimit + 1) {
                    animState = 2;
                    endX += 2;
                    bonusCount = 0;
                } else {
                    bonusCount++;
                    bannerY += 2;
                }
            }
        }
        // Below 2 the sprite is drawn even when state 1 was set earlier in this same call.
        if (animState < 2) {
            canvas.drawFrame(44, 3, screenWidth, endX, 0, 0);
            if (endX >= canvas.centerY + padding) {
                endX -= padding;
            } else {
                endX = canvas.centerY;
                animState = 1;
            }
        }
        // States 2-4: the second banner settles just below the first, overlapping by 6 pixels.
        if ((animState >= 2) & (animState < 4)) {
            canvas.drawFrame(44, 5, screenWidth, bannerY2, 0, 0);
            if (bannerY2 > canvas.centerY + canvas.frameHeights[4] / 2 + canvas.frameHeights[5] / 2 - 6) {
                bannerY2 -= padding;
            } else {
                bannerY2 = canvas.centerY + canvas.frameHeights[4] / 2 + canvas.frameHeights[5] / 2 - 6;
                if (bonusCount == stepLimit + 1) {
                    bonusCount = 0;
                    animState = 5;
                } else {
                    bonusCount++;
                    bannerY2 += 2;
                }
            }
            if (animState < 3) {
                canvas.drawFrame(44, 6, screenWidth, endX, 0, 0);
                if (bonusCount == stepLimit) {
                    bonusCount = 0;
                    animState = 3;
                } else {
                    bonusCount++;
                }
            } else {
                canvas.drawFrame(44, 7, screenWidth, endX, 0, 0);
            }
        }
    }

    final void drawGrid(int x, int y, int wid, int spcX, int spcY) {
        switch (gameMode) {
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
        // boardLeft-1 and boardHeight-1, which are fields, not values from the arguments.
        while (lineIndex <= wid) {
            canvas.graphics.drawLine(x, y + spcY * lineIndex, boardLeft - 1, y + spcY * lineIndex);
            lineIndex++;
        }
        spcX++;
        x--;
        lineIndex = 1;
        while (lineIndex <= wid) {
            canvas.graphics.drawLine(x + spcX * lineIndex, y, x + spcX * lineIndex, boardHeight - 1);
            lineIndex++;
        }
    }
}
