package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean specialRunning;
    int currentPlayer;
    int actionState;
    int cellIndex;
    int weapon2Frame;
    long startTime;
    int score;
    int iconSet;
    int level;
    int roundCount;
    int hitCount;
    int cellWidth;
    int cellHeight;
    int blinkCount;
    int launcherFacing;
    long blinkTime;
    int missCount;
    int shotCount;
    int shipsLeft;
    boolean paused;
    int cursorX;
    int cursorY;
    int targetX;
    int targetY;
    Player[] players;
    int menuIndex;
    int menuSize;
    int transitionOut;
    int selectedItem;
    boolean soundEnabled;
    long lastTick;
    int bonusCount;
    int animFrame;
    int animDelay;
    public GameCanvas canvas;
    int difficulty;
    boolean cheats;
    boolean textDone;
    int nextScreen;
    int fadeMode;
    int fadeLevel;
    boolean vibraEnabled;
    int firstLine;
    boolean resetWave;
    int clipHeight;
    int clipWidth;
    int gameModality;
    int cpuWins;
    int boardX;
    int boardY;
    int gameMode;
    static int boardSize = 15;
    int weapon1Frame;
    int keyFire;
    boolean skipText;
    int yVal;
    int shotIndex;
    int transitionIn;
    int page;
    int pageStep;
    int aimMode;
    boolean boardReady;
    int hitStreak;
    int keyConfirm;
    int CAN;
    boolean init;
    int menuLength;
    int[] aimX;
    int shipIndex;
    int aimRange;
    int[] aimY;
    int[] aimSize;
    int launcherX;
    int targetRow;
    int launcherY;
    int launchSide;
    boolean shotFired;
    int shotX;
    int shotY;
    int transitionShown;
    String[] textLines;
    int lineCount;
    int textId;
    int[] cellFrames;
    int frameDelay;
    long[] cellFrameTimes;
    int frameCount;
    int launcherFrame;
    boolean[] trail;
    int smokeCount;
    boolean retracting;
    int weapon3Frame;
    boolean extending;
    int smokeFrame;
    long smokeTime;
    boolean blinking;
    long launcherTime;
    boolean hintsEnabled;
    String helpLine1;
    String helpLine2;
    boolean turnOver;
    int highlightColor;
    int battleNumber;
    int linesPerPage;
    int introStep;
    int trailIndex;

    final void drawSlideFrame(int levels, boolean plansch) {
        if (!canvas.canvasReady) {
            return ;
        }
        canvas.beginDraw();
        if (gameMode == 1 | gameMode == 2) {
            if (resetWave) {
                yVal = 0;
                resetWave = false;
            } else {
                // Board wobble: |sin| appears to lie in 0..128, so yVal is scaled into 0..20
                // pixels. A reset forces 0 for a single frame.
                yVal = 128 -
                       canvas.abs(
                                canvas.sin((int) System.currentTimeMillis() / 50 % 360));
                yVal = yVal * 20 / 128;
            }
            // The "plansch" variant widens the clip by 1 pixel on each side so the border
            // rectangle drawn later is not clipped away.
            if (plansch) {
                canvas.graphics.setClip(canvas.imageWidth(6) -
                                   1, canvas.imageHeight(2) + levels - 1,
                                   clipWidth + 3, clipHeight + 3);
            } else {
                canvas.graphics.setClip(canvas.imageWidth(6),
                                   canvas.imageHeight(2) + levels, clipWidth, clipHeight);
            }
            canvas.drawImage(1, canvas.screenWidth + yVal,
                      boardY + levels, canvas.anchorTopRight);

            drawGrid(boardX, boardY + levels, boardSize,
                      cellWidth, cellHeight);

            if (plansch) {
                canvas.graphics.drawRect(canvas.imageWidth(6) -
                                    1, canvas.imageHeight(2) + levels - 1,
                                    clipWidth + 2, clipHeight + 2);
            }
        } else {
            if (plansch) {
                canvas.graphics.setClip(canvas.imageWidth(6) -
                                   1, canvas.imageHeight(2) + levels - 1,
                                   clipWidth + 3, clipHeight + 3);
            } else {
                canvas.graphics.setClip(canvas.imageWidth(6),
                                   canvas.imageHeight(2) + levels, clipWidth, clipHeight);
            }
            canvas.drawImage(1, canvas.imageWidth(6),
                      boardY + levels, canvas.anchorTopLeft);

            // three stacked water tiles scrolled by shotIndex
            canvas.drawImage(98, canvas.imageWidth(6),
                      boardY - canvas.imageHeight(98) + shotIndex + levels, canvas.anchorTopLeft);
            canvas.drawImage(98, canvas.imageWidth(6),
                      boardY + shotIndex + levels, canvas.anchorTopLeft);
            canvas.drawImage(98, canvas.imageWidth(6),
                      boardY + canvas.imageHeight(98) + shotIndex + levels, canvas.anchorTopLeft);

            drawGrid(boardX, boardY + levels, boardSize,
                      cellWidth, cellHeight);

            if (plansch) {
                canvas.graphics.drawRect(canvas.imageWidth(6) -
                                    1, canvas.imageHeight(2) + levels - 1,
                                    clipWidth + 2, clipHeight + 2);
            }
            // shotIndex scrolls the stacked water tiles one pixel per frame and wraps after one
            // tile height. The tiles are placed one above and one below, so the seam never shows.
            if (shotIndex < canvas.imageHeight(98)) {
                shotIndex++;
            } else {
                shotIndex = 0;
            }
        }
        canvas.endDraw();
    }

    final void showIntro() {
        introStep = 1;
        menuLength = 8;

        canvas.graphics.setClip(0, canvas.imageHeight(16), canvas.screenWidth, canvas.screenHeight -
                          canvas.imageHeight(17) - canvas.imageHeight(16));
        canvas.setBackdrop(1, 0, 0, 0);
        // Runs until another part sets init. Transition frames animate first, and options keys are
        // read only while the screen is fully shown.
        while (!init) {
            canvas.prepareFrame(1, true);

            int sin1 = canvas.abs(
                    canvas.sin((int) ((System.currentTimeMillis() >> 5) % 360L)));
            // Clamping keeps the pulsing background grey in the 0..80 range.
            if (sin1 > 80) {
                sin1 = 80;
            }
            canvas.graphics.setColor(sin1, sin1, sin1);

            canvas.graphics.fillRect(0, canvas.imageHeight(16), canvas.screenWidth,
                                canvas.screenHeight - canvas.imageHeight(17) - canvas.imageHeight(16));


            canvas.graphics.setColor(190, 190, 190);
            canvas.setFont(0, 1, 16);
            canvas.drawText(1, canvas.centerX, 30, canvas.texts[2], 0);
            drawIntroTop(10, 60);
            drawIntroMiddle(10, 100);
            drawIntroBottom(10, 140);
            drawIntroFooter(canvas.screenHeight - canvas.imageHeight(17) - 1);

            if (canvas.transitionState == transitionIn) {
                animateTransition();
            }
            if (canvas.transitionState == transitionShown) {
                handleOptionsKeys();
            }
            refreshScreen();
            canvas.sleep(100);
        }
        canvas.setBackdrop(1, 0, 0, 0);

        canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    final void showPlayerCard(int player) {
        if (!canvas.canvasReady) {
            return ;
        }

        clearBoard(player);
        highlightColor = -1;
        // The loop ends only when cheats becomes true, presumably set elsewhere. On exit,
        // hitStreak is reset and boardReady set again for the next player.
        while (!cheats) {
            canvas.prepareFrame(1, true);

            canvas.clearScreen();
            canvas.graphics.setColor(255, 174, 0);
            canvas.setFont(0, 1, 16);
            if (gameMode == 2 & cpuWins == 1) {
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
            if (aimMode == 5) {
                canvas.drawText(1, canvas.screenWidth - 4,
                                   canvas.screenHeight - 1, canvas.texts[39],
                                   -2);

            } else {
                canvas.drawText(1, canvas.screenWidth - 4,
                                   canvas.screenHeight - 1,  canvas.texts[9] + " (" +
                                   Integer.toString(5 - shipIndex) + ")",
                                   -2);
            }

            // Placed ships are drawn only after the aim mode begins and aimRange reaches 2. Ship
            // k1 has length 5 - k1.
            if (aimMode > 0 && aimRange >= 2) {
                for (int k1 = 0; k1 <= shipIndex; k1++) {
                    drawCell(aimY[k1], aimSize[k1], 5 - k1, aimX[k1]);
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
                // hitStreak 0 means the hint lines are not loaded yet. It is set to -1 after one
                // read, so the file is opened only once per card.
                if (hitStreak == 0) {
                    canvas.openText("/help0" + Integer.toString(canvas.language) +
                          ".txt");

                    // skip to the two hint lines of the help file
                    for (int i = 0; i < 6; i++) {
                        canvas.readLine();
                    }

                    helpLine1 = canvas.readLine();
                    helpLine2 = canvas.readLine();
                    canvas.closeText();
                    hitStreak = -1;
                }
                drawMessageBox(helpLine1, -15);
                drawMessageBox(helpLine2, 15);
                // Every accepted key is released so the same press is not read again by
                // handleShipKeys in the same frame.
                if (canvas.isKeyPressed(53)
                    | canvas.isKeyPressed(keyFire)
                    | canvas.isKeyPressed(CAN)
                    | canvas.isKeyPressed(keyConfirm)) {
                    boardReady = false;
                    canvas.releaseKey(53);
                    canvas.releaseKey(keyFire);
                    canvas.releaseKey(CAN);
                    canvas.releaseKey(keyConfirm);
                }

            }
            if (canvas.transitionState == transitionShown) {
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
        hitStreak = 0;
        boardReady = true;
    }

    final void drawCellOutline(int col, int chck) {
        // Inputs are zero-based and are incremented here only to be decremented back. The extra
        // (col - 1) adds the 1-pixel grid line per cell, and the -1 puts the outline on that line.
        col++;
        chck++;
        canvas.drawImage(11,
                  boardX + cellWidth * (col - 1) + (col - 1) -
                  1,
                  boardY + cellHeight * (chck - 1) + (chck - 1) -
                  1, canvas.anchorTopLeft);
    }

    final void drawCellMarker(int col, int chck) {
        col++;
        chck++;
        canvas.drawImage(38,
                  boardX + cellWidth * (col - 1) + (col - 1),
                  boardY + cellHeight * (chck - 1) + (chck - 1),
                  canvas.anchorTopLeft);
    }

    final void showSplash() {
        canvas.displayMode = 1;
        canvas.offsetY = 0;
        canvas.loadImage(100, "/pics/skull");
        boolean exit = false;
        while (!exit) {
            canvas.clearScreen();
            int q = canvas.abs(canvas.sin(
                    (int) ((System.currentTimeMillis() >> 5) % 360L)));
            canvas.graphics.setColor(255, 255, 255 - q);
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
                | canvas.isKeyPressed(CAN)
                | canvas.isKeyPressed(53)
                | canvas.isKeyPressed(48)) {
                canvas.releaseKey(keyFire);
                canvas.releaseKey(keyConfirm);
                canvas.releaseKey(CAN);
                canvas.releaseKey(53);
                canvas.releaseKey(48);
                exit = true;
            }
            animateTransition();
            refreshScreen();
            canvas.sleep(110);
        }

        // The transition states are stepped through shown, out and back to in, so the next screen
        // starts with a fresh fade-in.
        canvas.transitionState = transitionShown;
        animateTransition();
        canvas.transitionState = transitionOut;
        animateTransition();
        canvas.transitionState = transitionIn;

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
            switch (launchSide) {
                case 1:
                    launcherX = boardX + cellWidth * shotX + shotX + cellWidth / 2;
                    launcherY = canvas.imageHeight(3) + 10 * cellHeight + 10 + canvas.imageHeight(40) / 2 + 5;
                    launcherFacing = 4;
                    break;
                case 2:
                    launcherX = canvas.screenWidth - canvas.imageWidth(6) - 10 * cellWidth - 10 - canvas.imageWidth(40) / 5;
                    // The launcher goes above the target row when the row is in the lower half (at
                    // or past row 7 when boardSize is 15) and faces 5. Otherwise it goes below the
                    // row and faces 4.
                    if (targetRow >= (boardSize - 1) / 2) {
                        launcherY = boardY + cellHeight * shotY + shotY - cellHeight;
                        launcherFacing = 5;
                        break;
                    }
                    launcherY = boardY + cellHeight * shotY + shotY + cellHeight + cellHeight / 2;
                    launcherFacing = 4;
                    break;
                case 3:
                    launcherX = boardX + cellWidth * shotX + shotX + cellWidth / 2;
                    launcherY = canvas.screenHeight - canvas.imageHeight(5) - 10 * cellHeight - 10 - canvas.imageHeight(40) / 2 - 5;
                    launcherFacing = 5;
                    break;
                case 4:
                    launcherX = canvas.imageWidth(7) + 10 * cellWidth + 10 + canvas.imageWidth(40) / 5;
                    if (targetRow >= (boardSize - 1) / 2) {
                        launcherY = boardY + cellHeight * shotY + shotY - cellHeight;
                        launcherFacing = 5;
                        break;
                    }
                    launcherY = boardY + cellHeight * shotY + shotY + cellHeight + cellHeight / 2;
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
            canvas.drawSprite(40, 39 + launcherFrame, launcherX, launcherY, 0, 0);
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
            canvas.drawSprite(40, 39 + launcherFrame, launcherX, launcherY, 0, 0);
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
            canvas.drawSprite(40, 39 + launcherFacing, launcherX, launcherY, 0, 0);
            if (launcherFacing == 4) {
                canvas.drawSprite(42, 25 + smokeFrame, launcherX, launcherY - canvas.imageHeight(40) / 2, 0, 0);
            } else {
                canvas.drawSprite(42, 25 + smokeFrame, launcherX, launcherY + canvas.imageHeight(40) / 2, 0, 0);
            }
            // Smoke toggles between frames 0 and 1 eight times, 300 ms apart, about 2.4 seconds.
            // It then resets the shot offsets and trail index before the flight starts.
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
                    shotX = 0;
                    shotY = 0;
                    smokeTime = 0L;
                    trailIndex = 0;
                }
            }
        }
        if (!extending & !retracting & !blinking & launcherFrame == -2) {
            specialRunning = true;
            players[currentPlayer].specialActive = true;
            canvas.drawSprite(40, 39 + launcherFacing, launcherX, launcherY, 0, 0);
            switch (launchSide) {
                case 1:
                    if (launcherFacing == 4) {
                        canvas.drawSprite(42, 25 + smokeFrame, launcherX + shotX + 2, launcherY - canvas.imageHeight(40) / 2 + shotY + 4, 0, 0);
                        break;
                    }
                    canvas.drawSprite(42, 25 + smokeFrame, launcherX + shotX + 2, launcherY + canvas.imageHeight(40) / 2 + shotY, 0, 0);
                    break;
                case 2:
                    if (launcherFacing == 4) {
                        canvas.drawSprite(42, 26 + smokeFrame, launcherX + shotX, launcherY - canvas.imageHeight(40) / 2 + shotY + 5, 0, 0);
                        break;
                    }
                    canvas.drawSprite(42, 26 + smokeFrame, launcherX + shotX, launcherY + canvas.imageHeight(40) / 2 + shotY, 0, 0);
                    break;
                case 3:
                    if (launcherFacing == 4) {
                        canvas.drawSprite(42, 25 + smokeFrame, launcherX + shotX + 2, launcherY - canvas.imageHeight(40) / 2 + shotY + 4, 0, 0);
                        break;
                    }
                    canvas.drawSprite(42, 25 + smokeFrame, launcherX + shotX + 2, launcherY + canvas.imageHeight(40) / 2 + shotY, 0, 0);
                    break;
                case 4:
                    if (launcherFacing == 4) {
                        canvas.drawSprite(42, 26 + smokeFrame, launcherX + shotX, launcherY - canvas.imageHeight(40) / 2 + shotY + 5, 0, 0);
                        break;
                    }
                    canvas.drawSprite(42, 26 + smokeFrame, launcherX + shotX, launcherY + canvas.imageHeight(40) / 2 + shotY, 0, 0);
                    break;
                default:
                    break;
            }
            // The shot moves 5 pixels per call, up for side 1, right for 2, down for 3 and left
            // for 4. The other axis is pinned to 0.
            switch (launchSide) {
                case 1:
                    shotX = 0;
                    shotY -= 5;
                    break;
                case 2:
                    shotX += 5;
                    shotY = 0;
                    break;
                case 3:
                    shotX = 0;
                    shotY += 5;
                    break;
                case 4:
                    shotX -= 5;
                    shotY = 0;
                    break;
                default:
                    break;
            }
            // every 10 pixels the shot passes one more cell
            if ((shotX != 0 & shotX % 10 == 0) | (shotY != 0 & shotY % 10 == 0)) {
                if (trailIndex < 10) {
                    trail[trailIndex] = true;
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
            canvas.drawSprite(40, 39 + launcherFrame, launcherX, launcherY, 0, 0);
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
        // the turn and clears the charge so the special cannot fire twice.
        if (!extending & !retracting & !blinking & launcherFrame == -5) {
            shotFired = true;
            nextScreen = 9;
            applyShot();
            turnOver = true;
            players[currentPlayer].specialCharge = 0;
            specialRunning = false;
            players[currentPlayer].specialActive = false;
            actionState = 0;
        }
    }

    final void prepareSpecial() {
        switch (gameMode) {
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
        switch (gameMode) {
            case 1:
                startSpecialTheme1();
                return;
            case 2:
                startSpecialTheme2();
                return;
            case 3:
                startSpecialTheme3();
                break;
            default:
                break;
        }
    }

    final void updateSpecial() {
        switch (gameMode) {
            case 1:
                updateSpecialTheme1();
                return;
            case 2:
                updateSpecialTheme2();
                return;
            case 3:
                updateSpecialTheme3();
                break;
            default:
                break;
        }
    }

    final void useSpecial() {
        switch (players[currentPlayer].specialType) {
            case 1:
                useSpecialType1();
                return;
            case 2:
                useSpecialType2();
                return;
            case 3:
                useSpecialType3();
                break;
            default:
                break;
        }
    }

    final void drawSpecialPanel(int player) {
        if (!canvas.canvasReady) {
            return;
        }
        // Sprite frames come in pairs per special type; type 1 uses frame 30, type 2 uses 32, and
        // type 3 uses 34.
        canvas.drawSprite(61, 29 + (players[player].specialType * 2 - 1), 2, 18, 1, 1);
        int panelTop = 18 + canvas.frameHeights[30] + 1 + 3 + 59;
        switch (gameMode) {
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
        canvas.beginDraw();
        canvas.graphics.setClip(0, panelTop, canvas.screenWidth, canvas.screenHeight - 15 - panelTop);
        canvas.graphics.fillRect(0, panelTop, canvas.screenWidth, canvas.screenHeight - 15 - panelTop);
        // Centres a strip eight icons wide horizontally.
        int iconX = (canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 8) / 2;
        int iconY = panelTop + (canvas.screenHeight - 15 - panelTop) / 2;
        canvas.graphics.setColor(255, 255, 255);
        canvas.setFont(0, 1, 8);
        switch (players[player].specialType) {
            case 1:
                canvas.drawText(0, canvas.screenWidth - 18, panelTop + 5, "9", 0);
                canvas.drawSprite(43, weapon1Frame, iconX, iconY, 0, 0);
                drawWeaponInfo(1);
                canvas.drawImage(50, canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 6 - 7, canvas.screenHeight - 19, canvas.anchorBottomRight);
                break;
            case 2:
                canvas.drawText(0, canvas.screenWidth - 18, panelTop + 5, "7", 0);
                canvas.drawSprite(44, weapon2Frame, iconX, iconY, 0, 0);
                canvas.drawImage(51, canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 6 - 7, canvas.screenHeight - 19, canvas.anchorBottomRight);
                canvas.graphics.setColor(250, 0, 0);
                drawWeaponInfo(2);
                break;
            case 3:
                canvas.drawText(0, canvas.screenWidth - 18, panelTop + 5, "10", 0);
                canvas.drawSprite(40, weapon3Frame, iconX, iconY, 0, 0);
                canvas.drawImage(52, canvas.screenWidth - 1 - canvas.imageWidth(iconSet + 6) * 6 - 7, canvas.screenHeight - 19, canvas.anchorBottomRight);
                canvas.graphics.setColor(250, 0, 0);
                drawWeaponInfo(3);
                break;
            default:
                break;
        }
        canvas.endDraw();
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
        if (!skipText) {
            wrapText(textId, canvas.screenWidth - 4);
            // Page height is the screen minus the top and bottom bars, divided by the font height.
            // wrapText and this value are skipped when skipText is set.
            linesPerPage = (canvas.screenHeight - (canvas.imageHeight(16) + canvas.imageHeight(17))) / canvas.fontHeight();
        }
        int i = 0;
        while (!textDone) {
            if (!skipText) {
                canvas.prepareFrame(1, true);
                if (canvas.transitionState == transitionIn) {
                    canvas.graphics.setColor(0, 0, 0);
                    canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                    animateTransition();
                    page = 0;
                    fadeLevel = 0;
                    fadeMode = 1;
                    firstLine = 0;
                } else {
                    canvas.drawImage(16, 0, 0, canvas.anchorTopLeft);
                    canvas.drawImage(17, 0, canvas.screenHeight, canvas.anchorBottomLeft);
                }
                if (canvas.transitionState == transitionShown) {
                    // fade the page in (1) or out and on to the next page (2)
                    switch (fadeMode) {
                        case 1:
                            if (fadeLevel < 240) {
                                fadeLevel += 40;
                                break;
                            }
                            fadeMode = 0;
                            break;
                        case 2:
                            if (fadeLevel > 0) {
                                fadeLevel -= 40;
                                break;
                            }
                            page += pageStep;
                            firstLine = linesPerPage * page;
                            fadeMode = 1;
                            break;
                        default:
                            break;
                    }
                    canvas.graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
                    for (i = 0; i < linesPerPage & firstLine + i < lineCount; i++) {
                        canvas.drawText(0, 1, canvas.imageHeight(16) + 1 + i * canvas.fontHeight(), textLines[firstLine + i], canvas.anchorTopLeft);
                    }
                }
                int glow = canvas.abs(canvas.sin((int) ((System.currentTimeMillis() >> 5) % 360L)));
                if (glow > 100) {
                    glow = 100;
                }
                canvas.graphics.setColor(150 + glow, 150 + glow, 0);
                canvas.setFont(0, 1, 8);
                canvas.drawText(1, 4, canvas.screenHeight - 1, canvas.texts[16], 2);
                canvas.drawText(1, canvas.screenWidth - 4, canvas.screenHeight - 1, canvas.texts[48], -2);
                canvas.setFont(0, 0, 8);
                drawScrollArrows(canvas.centerX - 15, canvas.screenHeight - 11, true, true, 150 + glow, 150 + glow, 0);
                // i is left after the drawing loop, so a page that reaches lineCount counts as the
                // last page. When the transition is not shown, i stays 0 from the start.
                if (firstLine + i >= lineCount) {
                    if (canvas.transitionState == transitionShown) {
                        handleTextKeys(true);
                    }
                } else if (canvas.transitionState == transitionShown) {
                    handleTextKeys(false);
                }
            } else {
                handleTextKeys(true);
            }
            canvas.sleep(110);
            refreshScreen();
        }
    }

    final void drawAnimatedCell(int col, int row) {
        // Maps (col, row) to a flat slot in cellFrames and cellFrameTimes as (boardSize - 1) * row
        // + col. With boardSize 15, col 3 and row 2 give 14 * 3 - (14 - 3) = 31, which equals 14 *
        // 2 + 3. The arrays must hold at least 14 * 14 + 14 slots for the highest col and row.
        cellIndex = (boardSize - 1) * (row + 1) - (boardSize - 1 - col);
        col++;
        row++;
        int x = boardX + cellWidth * (col - 1) + (col - 1);
        // The sprite is raised by half the height of image 15 plus 4 pixels, so it stands above
        // its cell rather than inside it.
        int y = boardY + cellHeight * (row - 1) + (row - 1) - (canvas.imageHeight(15) >> 1) - 4;
        switch (gameMode) {
            case 1:
                canvas.graphics.setClip(x, y, 11, 21);
                canvas.drawImage(10, x - 12 * cellFrames[cellIndex], y, canvas.anchorTopLeft);
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            case 2:
                canvas.graphics.setClip(x, y, 11, 21);
                canvas.drawImage(10, x - 12 * cellFrames[cellIndex], y, canvas.anchorTopLeft);
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            case 3:
                // In this theme the sprite strip is 20 pixels per frame and offset by half a cell.
                // The other themes use 12-pixel steps inside an 11x21 clip.
                canvas.graphics.setClip(x - cellWidth / 2, y + cellHeight / 2, 19, 17);
                canvas.drawImage(10, x - cellWidth / 2 - 20 * cellFrames[cellIndex], y + cellHeight / 2, canvas.anchorTopLeft);
                canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            default:
                break;
        }
        // advance this cell's frame after a random delay
        if (System.currentTimeMillis() > cellFrameTimes[cellIndex]) {
            cellFrameTimes[cellIndex] = System.currentTimeMillis();
            frameDelay = 50 + canvas.random(251);
            cellFrameTimes[cellIndex] += (long) frameDelay;
            // Frames run from 0 to frameCount - 1 and then wrap to 0. Returning early after the
            // increment skips the reset below.
            if (cellFrames[cellIndex] < frameCount - 1) {
                cellFrames[cellIndex]++;
                return;
            }
            cellFrames[cellIndex] = 0;
        }
    }
}
