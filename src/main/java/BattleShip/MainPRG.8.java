package BattleShip;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    boolean active;
    // animation frame counts of the bomber sprite
    int bomberFrames;
    // first image slot of the menu graphics
    int menuSpriteBase;
    // first image slot of the ship graphics
    int shipSpriteBase;
    int frameCounter;
    int animationFrame;
    int animationStep;
    int scrollOffset;
    int messageTimer;
    int menuIndex;
    long lastTime;
    int captainNameIndex;
    int captainNameScroll;
    String[] captainNames;
    Player[] players;
    int titleState;
    public GameCanvas canvas;
    boolean debug;
    int difficulty;
    int dirDown;
    boolean exitGame;
    boolean gameStarted;
    boolean gamePaused;
    boolean leaveTitle;
    boolean showHelp;
    boolean showOptions;
    boolean showCredits;
    boolean storyMode;
    boolean soundChanged;
    int[] keyStates;
    long[] keyTimes;
    int keyCount;
    int lastKey;
    int storyChapter;
    int storyStage;
    int storyLevel;
    int storyProgress;
    // 1 = 1602, 2 = 1942, 3 = 2323
    int era;
    static int boardSize = 15;
    int hurricaneFrames;
    int dirLeft;
    int menuState;
    int menuSelection;
    String playerName;
    int dirRight;
    int balloonLines;
    boolean keyLocked;
    int cursorDirection;
    int cursorMode;
    int cursorX;
    int cursorY;
    int splashState;
    String[] storyLines;
    int storyLineCount;
    int battleNumber;
    int submarineFrames;
    boolean hintsEnabled;
    int dirUp;
    int storyScore;
    int titleMenuIndex;

    // Reads the given section of the story file (sections end with "#") and wraps it to the width
    final void loadStory(int section, int maxWidth) {
        storyLineCount = 0;
        canvas.setFont(0, 0, 8);
        canvas.openTextFile(new StringBuffer().append("/story0").append(Integer.toString(canvas.storyFileIndex)).append(".txt").toString());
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
                while (canvas.stringWidth(line) > maxWidth) {
                    storyLines[lineCount] = canvas.fitText(line, maxWidth);
                    line = line.substring(storyLines[lineCount].length(), line.length());
                    lineCount++;
                }
                storyLines[lineCount] = line;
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
                captainNames[index] = canvas.readLine();
                index++;
            }
        }
        canvas.closeTextFile();
        captainNameScroll = 0;
        captainNameIndex = 0;
    }

    final void loadGameGraphics() {
        canvas.clearImages();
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
        resetBoards();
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
        canvas.clearImages();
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
        storyChapter = Integer.parseInt(canvas.readRecord(6));
        canvas.drawLoading("", -30);
        storyStage = Integer.parseInt(canvas.readRecord(7));
        canvas.drawLoading("", -30);
        era = Integer.parseInt(canvas.readRecord(8));
        canvas.drawLoading("", -30);
        players[0].name = canvas.readRecord(9);
        canvas.drawLoading("", -30);
        players[1].name = canvas.readRecord(10);
        canvas.drawLoading("", -30);
        battleNumber = Integer.parseInt(canvas.readRecord(11));
        canvas.drawLoading("", -30);
        storyScore = Integer.parseInt(canvas.readRecord(12));
        canvas.drawLoading("", -30);
        players[0].score = Integer.parseInt(canvas.readRecord(13));
        canvas.drawLoading("", -30);
        players[1].score = Integer.parseInt(canvas.readRecord(14));
        canvas.drawLoading("", -30);
        canvas.closeRecordStore();
        canvas.drawLoading("", -30);
    }

    public final void runMain() {
        canvas.setupDisplay();
        canvas.setupResources();
        canvas.transitionX = 0;
        canvas.transitionY = canvas.screenHeight;
        canvas.openResourceFile("/pics/battleship.res");
        canvas.initMusic(1, true);
        canvas.loadImage(81, "/pics/title");
        canvas.loadImage(80, "/pics/splash");
        loadMenuGraphics();
        initPlayers();
        exitGame = false;
        gameStarted = false;
        storyMode = false;
        gamePaused = false;
        leaveTitle = false;
        showOptions = false;
        keyLocked = false;
        showCredits = false;
        showHelp = false;
        soundChanged = false;
        menuSelection = 0;
        battleNumber = 1;
        titleMenuIndex = 1;
        loadSettings();
        canvas.loadSound(1, "/sound/battleship.mid", "audio/midi");
        canvas.state = splashState;
        canvas.state = splashState;
        repaintScreen();
        canvas.state = titleState;
        repaintScreen();
        canvas.state = menuState;
        while (!exitGame) {
            titleLoop();
        }
        canvas.playMusic(1, false);
        canvas.setMusic(1, 0, 0, 0);
        destroyApp(false);
    }

    final void titleLoop() {
        while (!leaveTitle) {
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
            canvas.drawText(0, canvas.centerX, canvas.screenHeight - canvas.imageHeight(17) - 55, canvas.texts[titleMenuIndex], 0);
            // first and last menu entries only show the arrow that leads back into the menu
            switch (titleMenuIndex) {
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
            repaintScreen();
            if (canvas.state == splashState) {
                drawSplash();
            }
            handleTitleInput();
            canvas.pause(110);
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
            level = 128 - canvas.abs(canvas.sin((int) System.currentTimeMillis() / 5 % (360 / speed)));
        } else {
            level = 128 - canvas.sin((int) System.currentTimeMillis() / 5 % (360 / speed));
        }
        return 1 + level * amplitude / 128;
    }

    final void moveStrikeCursor(int key) {
        if (key == dirUp) {
            switch (cursorMode) {
                case 0:
                    if (cursorX > (boardSize - 1) / 2) {
                        if (boardSize - 1 - cursorX > 2) {
                            cursorDirection = dirUp;
                        }
                        break;
                    }
                    if (cursorX > 2) {
                        cursorDirection = dirUp;
                    }
                    break;
                case 1:
                    if ((cursorDirection == dirUp) | (cursorDirection == dirDown)) {
                        switch (cursorDirection) {
                            case 1:
                                if (cursorY > 1) {
                                    cursorY--;
                                }
                                break;
                            case 3:
                                if (cursorY > 0) {
                                    cursorY--;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (cursorY > 3) {
                        cursorY--;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirRight) {
            switch (cursorMode) {
                case 0:
                    if (cursorY > (boardSize - 1) / 2) {
                        if (boardSize - 1 - cursorY > 2) {
                            cursorDirection = dirRight;
                        }
                        break;
                    }
                    if (cursorY > 2) {
                        cursorDirection = dirRight;
                    }
                    break;
                case 1:
                    if ((cursorDirection == dirUp) | (cursorDirection == dirDown)) {
                        if (cursorX < boardSize - 1 - 3) {
                            cursorX++;
                        }
                        break;
                    }
                    switch (cursorDirection) {
                        case 2:
                            if (cursorX < boardSize - 1 - 1) {
                                cursorX++;
                            }
                            break;
                        case 4:
                            if (cursorX < boardSize - 1) {
                                cursorX++;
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
            switch (cursorMode) {
                case 0:
                    if (cursorX > (boardSize - 1) / 2) {
                        if (boardSize - 1 - cursorX > 2) {
                            cursorDirection = dirDown;
                        }
                        break;
                    }
                    if (cursorX > 2) {
                        cursorDirection = dirDown;
                    }
                    break;
                case 1:
                    if ((cursorDirection == dirUp) | (cursorDirection == dirDown)) {
                        switch (cursorDirection) {
                            case 1:
                                if (cursorY < boardSize - 1) {
                                    cursorY++;
                                }
                                break;
                            case 3:
                                if (cursorY < boardSize - 1 - 1) {
                                    cursorY++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (cursorY < boardSize - 1 - 3) {
                        cursorY++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirLeft) {
            switch (cursorMode) {
                case 0:
                    if (cursorY > (boardSize - 1) / 2) {
                        if (boardSize - 1 - cursorY > 2) {
                            cursorDirection = dirLeft;
                        }
                        return;
                    }
                    if (cursorY > 2) {
                        cursorDirection = dirLeft;
                    }
                    return;
                case 1:
                    if ((cursorDirection == dirUp) | (cursorDirection == dirDown)) {
                        if (cursorX > 3) {
                            cursorX--;
                        }
                        return;
                    }
                    switch (cursorDirection) {
                        case 2:
                            if (cursorX > 0) {
                                cursorX--;
                                return;
                            }
                            break;
                        case 4:
                            if (cursorX > 1) {
                                cursorX--;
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
        if (key == dirUp && cursorY > 2) {
            cursorY--;
        }
        if (key == dirRight && cursorX < boardSize - 1 - 2) {
            cursorX++;
        }
        if (key == dirDown && cursorY < boardSize - 1 - 2) {
            cursorY++;
        }
        if (key == dirLeft && cursorX > 2) {
            cursorX--;
        }
    }

    final void moveCursor(int key) {
        if (key == dirUp) {
            switch (cursorMode) {
                case 0:
                    cursorDirection = dirUp;
                    placeShip();
                    break;
                case 1:
                    if ((cursorY > 0) & (cursorDirection != 3)) {
                        cursorY--;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirRight) {
            switch (cursorMode) {
                case 0:
                    cursorDirection = dirRight;
                    placeShip();
                    break;
                case 1:
                    if ((cursorX < boardSize - 1) & (cursorDirection != 4)) {
                        cursorX++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirDown) {
            switch (cursorMode) {
                case 0:
                    cursorDirection = dirDown;
                    placeShip();
                    break;
                case 1:
                    if ((cursorY < boardSize - 1) & (cursorDirection != 1)) {
                        cursorY++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (key == dirLeft) {
            switch (cursorMode) {
                case 0:
                    cursorDirection = dirLeft;
                    placeShip();
                    return;
                case 1:
                    if ((cursorX > 0) & (cursorDirection != 2)) {
                        cursorX--;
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
        if ((balloonLines == 0) | (balloonLines == 1)) {
            for (int line = 0; line <= balloonLines; line++) {
                canvas.drawText(0, x, y + 4 + canvas.lineHeight() * line, lines[line], 1);
            }
            return;
        }
        canvas.drawText(0, x, y + 4, lines[0 + offset], 1);
        canvas.drawText(0, x, y + 4 + canvas.lineHeight(), lines[1 + offset], 1);
    }

    final void printBoard(int player) {
        if (player == 0) {
            System.out.println("HUMAN PLAYER");
        } else {
            System.out.println("CPU PLAYER");
        }
        for (int row = 0; row < 15; row++) {
            for (int column = 0; column < 15; column++) {
                System.out.print(new StringBuffer().append(players[player].grid[column][row]).append("  ").toString());
            }
            System.out.println("");
        }
        System.out.println("");
        System.out.println("");
    }
}
