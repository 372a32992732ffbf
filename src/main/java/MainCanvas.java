/*
 * Runs a MIDP game's full-screen canvas and the one thread that drives it. The constructor starts
 * that thread. `run()` first loads resources while the splash screen shows progress. It then loops
 * once per frame: it takes any pending hide or show notification, handles at most one key,
 * advances the game while screen 2 is running, paints into the offscreen buffer, and sleeps for
 * the rest of `framePeriod`. Each screen is an integer id held in `screen`. `changeScreen`
 * switches screens and sets up the soft-key boxes, `paint` and `processKey` dispatch on the id,
 * and ids with no case here go to `LudoGame`. The settings record "Cfg" keeps the language, sound
 * flags, player name and the game's own state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so any code can reach it through the class name; `instance` is the one
 * canvas, set in the constructor. The flags `painting` and `keyBusy` keep key handling and drawing
 * from overlapping.
 */
public final class MainCanvas
        extends GameCanvas
        implements Runnable, CommandListener {
    /**
     * Graphics of the frame now being drawn, set by `paint` and read by `paintHelp`.
     */
    private static Graphics curGraphics;

    public static Init midlet;
    /**
     * Latest non-zero key code from `keyPressed`. `processKey` consumes it once, so only the last
     * key pressed between two frames is handled.
     */
    private static int lastKey = 0;

    public static MainCanvas instance;
    public static Thread gameThread;
    public static Font smallFont;
    public static Font mainFont;
    public static HighScores scores;
    public static SoundPlayer soundManager;
    public static MidiPlayer musicPlayer;
    public static Text strings;
    public static Menu menuItems;
    public Display display;
    /**
     * canvas width
     */
    public static int width;
    /**
     * canvas height
     */
    public static int height;
    /**
     * Target length of one loop pass in milliseconds. It is replaced by `LudoGame.framePeriod`
     * when a game is entered and on each game frame.
     */
    private static int framePeriod = 80;
    private static int frameCount = 0;
    /**
     * Splash progress from 0 to 100. It only grows; see `setLoadProgress`.
     */
    private static int loadProgress;
    /**
     * grey levels cycled through by the highlight effects
     */
    public static final int[] palette = {2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320, 14737632, 12632256, 10526880, 8421504, 6316128, 4210752};

    /**
     * Reused to build the sound on/off menu label without allocating a new buffer each frame.
     */
    public static StringBuffer labelBuffer;
    /**
     * selected language index, kept in the settings record
     */
    public static int selectedIndex;
    /**
     * Selection drawn by the last full redraw of the language list; a change forces the next full
     * redraw.
     */
    private static int lastSelected;
    /**
     * Y of the first language row, and after a full redraw the y of the selected row.
     */
    private static int listTop;
    /**
     * Vertical gap between language rows; -1 means it has not been computed yet.
     */
    private static int itemSpacing = -1;
    /**
     * Main-menu item ids. These are screen ids handed to `changeScreen`, with -1 sentinels at both
     * ends that the cursor loops skip over.
     */
    public static byte[] menuOptions;
    public static int titleTrack = -1;
    public static int offsetX;
    public static int offsetY;
    /**
     * Index into `menuOptions`. Index 1 holds the continue item (id 4), so 2 is the first entry
     * shown when there is nothing to continue.
     */
    public static int menuIndex = 2;
    /**
     * Main-menu index kept while another screen is open, and restored when coming back from a
     * screen id above 50.
     */
    public static int savedMenuIndex;
    private static int startupState;
    /**
     * Label of the selected language. A full list redraw caches it so the shimmer frames in
     * between can redraw it alone.
     */
    private static String selectedText = null;

    /**
     * Text for soft key 1 on most screens: "Stop" until the text table is loaded, then the
     * localized "m" entry.
     */
    private static String leftLabel;

    /**
     * Soft-key labels for name entry, loaded by `loadNameLabels`.
     */
    private static String okLabel = null;
    private static String cancelLabel;
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * Text and icon of the two soft keys and the boxes they occupy at the bottom-left and
     * bottom-right corners. A key with neither text nor icon is not drawn.
     */
    private static String leftText = null;
    private static String rightText = null;
    private static int leftBoxX = 0;
    private static int leftBoxY = 0;
    private static int leftBoxW = 0;
    private static int leftBoxH = 0;
    private static int rightBoxX = 0;
    private static int rightBoxY = 0;
    private static int rightBoxW = 0;
    private static int rightBoxH = 0;
    private static Image leftIcon = null;
    private static Image rightIcon = null;
    public static Image bottomIcon = null;

    /**
     * Height and space width of `mainFont`, used to size the soft-key boxes.
     */
    private static int fontHeight;
    private static int spaceWidth;
    /**
     * Time the soft-key slide started; 0 means no slide is running.
     */
    private static long animStart;
    /**
     * Pixels the soft keys have moved down. -1 means they have slid fully out of view and are no
     * longer drawn.
     */
    private static int animFrame;
    private static int screen = 0;
    /**
     * Becomes 1 once `initResources` has finished; the splash uses it to allow skipping, and
     * `paint` uses it to pass display repaints to the superclass.
     */
    private static byte loaded;
    /**
     * 1 while a frame is being drawn. Keys wait, and a pause is deferred, until it drops back to
     * 0.
     */
    private static byte painting;
    /**
     * 0 while the game on screen 2 is running, 1 once it has been paused.
     */
    private static byte gameStatus;

    public static byte soundDisabled;
    private static int lastTone;
    /**
     * Stored and restored with the settings, but not otherwise read here.
     */
    public static byte musicOn;
    /**
     * 1 while there is a started game to resume; it enables menu item 4.
     */
    public static byte hasContinue;
    /**
     * 1 once settings were read or written successfully.
     */
    private static byte hasSave;

    /**
     * True until `run` has the screen size. After that it is set while `processKey` handles a key,
     * so `paint` skips frames during that time.
     */
    public static boolean keyBusy = true;

    /**
     * Requests a full redraw instead of a partial one. Paint routines clear it once they have
     * drawn the whole screen.
     */
    public static boolean needsRedraw = true;

    private static Graphics offscreen = null;
    /**
     * Set to 1 to end the game loop in `run`.
     */
    private static byte stopped;
    /**
     * 1 when a pause arrived during a frame; `LudoGame.stopAndReload` then runs after that frame
     * is flushed.
     */
    private static byte deferredAction;

    private static Image logo1;
    private static Image logo2;
    /**
     * Time loading finished; the splash stays up for one more second after this.
     */
    private static long splashStart;

    private static Image introImage;
    private static long introStart;
    public static int highscoreTrack = -1;
    public static Font bigFont;

    private static String titleText;
    /**
     * Formatted rows of the score table, built on the first paint of screen 40. Null means they
     * must be rebuilt.
     */
    private static StringBuffer[] scoreRows;
    private static int titleX;
    private static int titleY;
    private static int paletteIndex;
    private static int rowWidth;
    private static int listHeight;
    /**
     * Offset of the score list inside its viewport. It starts at the viewport height, so the list
     * scrolls in from below.
     */
    private static int scrollY = -1;
    /**
     * 0 while the list moves up, 1 while it moves down.
     */
    private static int scrollDir;
    private static int rowHeight;
    private static int rowX;
    private static int listStartY;
    private static int listViewHeight;
    private static int rowLength;
    /**
     * Character count of the top score. Lower scores are padded with leading spaces to this width.
     */
    private static int nameColumnWidth;
    /**
     * Set to 1 by OK or Back on name entry. The next paint then stores the name.
     */
    private static byte nameEntered;
    private static String alphabet;
    private static String scoreTitle;
    private static String scoreLabel;
    private static String playerName = "FIXME";

    private static Font tinyFont;

    /**
     * Zero-based row of the name just entered; the score table draws this row with a red tint.
     */
    public static int editingRow = -1;
    private static int entryTitleX;
    private static int scoreLabelX;
    private static int lettersY;
    private static int scoreLabelY;
    private static int scoreSlot;
    private static int cursorPos;
    /**
     * index of currently selected letter in name entry screen
     */
    private static int letterIndex;
    /**
     * characters of the name being entered
     */
    private static char[] nameChars;

    private static int letterWidth;
    private static int tinyHeight;
    private static int letterGap;
    private static int letterStartX;
    private static int lettersBaseY;
    private static int arrowSize;
    private static int arrowOffset;
    /**
     * 1 asks the next paint of the current screen to start that screen's music track.
     */
    public static byte playMusic;
    /**
     * When 1, the next menu paint leaves `needsRedraw` as it is instead of clearing it.
     */
    public static byte suppressDraw = 1;
    /**
     * Palette phase of the shimmering language label.
     */
    private static int shimmerIndex;

    /**
     * Width of the widest spinner character, used as the step between spinner glyphs.
     */
    private static int charSpan;
    private static int menuOffset = 4;
    /**
     * Palette phase shared by every spinner; it advances on each `paintSpinner` call so the
     * colours cycle.
     */
    private static int menuScrollIndex;
    /**
     * Screen shown before the current one; the language list returns to it.
     */
    private static int lastScreen = -1;

    /**
     * Set during `changeScreen`: `reloadFlag` enters the running game on screen 2, and `resetFlag`
     * also starts a new game.
     */
    private static byte reloadFlag;
    private static byte resetFlag;
    /**
     * Number of main-menu items that can be drawn, counted by `buildMenuOptions`.
     */
    public static int menuCount;

    /**
     * hideNotify (1) or showNotify (2) that came on the UI thread, the later where both came, for
     * the game thread's next frame
     */
    private static byte pendingNotify;

    /**
     * Swaps in the new value and returns the old one under the class lock. If hide and then show
     * arrive before the next frame, only 2 remains. `run` passes 0 to take the value and clear it
     * in one step.
     */
    private static synchronized byte handOnNotify(byte notify) {
        final byte pending = pendingNotify;
        pendingNotify = notify;
        return pending;
    }

    /**
     * On the game thread, leaving the screen pauses a running game. It also clears the music
     * request so the track does not restart, clears the held key so it does not stay down, and
     * stops sound. Any screen id returned by the pause is switched to last.
     */
    public final void hideNotify() {
        // Called on the UI thread, it is handed to the game thread, which runs it between frames.
        if (Thread.currentThread() != gameThread) {
            handOnNotify((byte) 1);
            return;
        }
        int num = -1;
        needsRedraw = true;
        if (screen == 2 && gameStatus == 0) {
            num = pauseAndSave();
            playMusic = 0;
        }
        KeyMap.heldKey = 0;

        stopSound();

        if (num != -1) {
            changeScreen(num);
        }
    }

    /**
     * On the game thread, being shown again while in the game always leads to a pause: a running
     * game is paused, and a paused one is sent to the menu. The music request is set so the
     * current screen's track starts on its next paint.
     */
    public final void showNotify() {
        if (Thread.currentThread() != gameThread) {
            handOnNotify((byte) 2);
            return;
        }
        int num = -1;
        needsRedraw = true;
        if (screen == 2) {
            num = pauseAndSave();
        }
        playMusic = 1;
        KeyMap.heldKey = 0;

        if (num != -1) {
            changeScreen(num);
        }
    }

    /**
     * `super(false)` keeps key events flowing to `keyPressed`. The logos are loaded before the
     * thread starts because the splash draws them from the first frame.
     */
    public MainCanvas(Init midlet, Display display) {
        super(false);
        setFullScreenMode(true);
        instance = this;

        logo1 = Draw.loadImage("/de1.png");
        logo2 = Draw.loadImage("/de2.png");

        Draw.init(this);
        KeyMap.init(this);
        this.midlet = midlet;

        this.display = display;
        this.display.setCurrent(this);
        // Seven characters is the name length used on the entry screen and the width of the name
        // column in the score table.
        nameChars = new char[7];
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Ignores values not above the current progress and clamps values above 100. Example: after
     * 15, a call with 14 returns at once. A new value repaints and services the repaint on the
     * calling thread, so the splash bar moves while loading runs on the game thread.
     */
    public static void setLoadProgress(int progress) {
        if (progress <= loadProgress) {
            return;

        }
        if (progress > 100) {
            loadProgress = 100;
        } else {
            loadProgress = progress;
        }

        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Runs once on the game thread; `loaded` guards against a second run. The last steps set
     * `splashStart` and `loaded`, which the splash screen waits for.
     */
    private static void initResources() {
        if (loaded == 1) {
            return;
        }

        lastTone = -2;
        mainFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Font sizes are picked from the canvas size: above 230 px in both directions uses large,
        // above 120 uses medium, and anything smaller uses small.
        if (height > 120 && width > 120) {
            if (height > 230 && width > 230) {

                smallFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                bigFont = Draw.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                tinyFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {

                smallFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                bigFont = Draw.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                tinyFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        } else {
            smallFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            bigFont = Draw.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            tinyFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        setLoadProgress(0);
        leftLabel = "Stop";
        instance.setCommandListener(instance);
        setLoadProgress(5);

        // Settings must be read before the music player is set up, so a saved "sound off" setting
        // can mute it straight away.
        hasSave = loadSettings();
        setLoadProgress(10);
        musicPlayer = new MidiPlayer(11);
        musicPlayer.setVolume(20);
        if (hasSave == 1 &&
                soundDisabled == 1) {
            musicPlayer.setMuted(true);
        }
        setLoadProgress(15);

        setLoadProgress(14);

        soundManager = new SoundPlayer(instance.display);

        SoundPlayer.setEnabled(true);
        setLoadProgress(17);

        setLoadProgress(21);
        scores = new HighScores("HiS", 10);

        setLoadProgress(28);
        // An empty table is filled with the game's default scores.
        if (scores.size() == 0) {
            setLoadProgress(35);
            LudoGame.initHighScores();
        }

        setLoadProgress(38);
        Draw.loadTileset("/f0.png");
        Draw.setTilesEnabled(true);

        setLoadProgress(42);
        menuItems = new Menu();
        labelBuffer = new StringBuffer();
        strings = new Text("/t");
        setLoadProgress(49);

        // A saved language index is used only while it is in range for the loaded text table.
        // Otherwise the splash later opens the language list.
        if (hasSave == 1 && selectedIndex < Text.count()) {
            Text.select((String) Text.items().elementAt(selectedIndex));
            leftLabel = Text.get("m");
        }
        setLoadProgress(56);
        setLoadProgress(59);

        introImage = Draw.loadImage("/bi.png");
        setLoadProgress(70);

        setLoadProgress(63);

        titleTrack = musicPlayer.load("/ti.mid");

        highscoreTrack = musicPlayer.load("/hs.mid");

        LudoGame.loadResources();

        spaceWidth = Draw.charWidth(mainFont, ' ');
        fontHeight = Draw.fontHeight(mainFont);

        bottomIcon = Draw.loadImage("/mb.png");

        setLoadProgress(100);
        System.gc();
        // The one-second splash hold counts from here, after loading, not from start-up.
        splashStart = System.currentTimeMillis();
        playMusic = 1;
        frameCount = 0;
        loaded = 1;
    }

    /**
     * The flags are reset before the same-screen check, so a call that returns early leaves both
     * at 0. Id 10 never becomes a screen. For other ids, each one first gets its own preparation.
     * Example: id 2 from the menu (screen 1) sets both flags and starts a new game, while id 4
     * only reloads and resumes.
     */
    private static void changeScreen(int screenId) {
        reloadFlag = 0;
        resetFlag = 0;
        if (screen == screenId) {
            return;
        }

        // Coming back to the menu from a screen id above 50 restores the saved cursor. Coming back
        // from ids 5 to 50 with nothing to continue puts it on the first visible item.
        if (screen > 50 && screenId == 1) {
            menuIndex = savedMenuIndex;
        } else if (screen > 4 && screenId == 1 && hasContinue == 0) {
            menuIndex = 2;
        }

        // screen id 10 toggles the sound instead of switching screens
        if (screenId == 10) {
            if (soundDisabled == 1) {
                soundDisabled = 0;
                musicPlayer.setMuted(false);
                musicPlayer.setVolume(20);
                playMusic = 1;
            } else {
                musicPlayer.setVolume(0);
                soundDisabled = 1;
                musicPlayer.setMuted(true);
                stopSound();
                playMusic = 0;
            }

            // The toggle is stored at once, so the sound choice survives a restart.
            saveSettings();
            return;
        }
        lastScreen = screen;
        try {
            // Short pause before the switch; any interruption is ignored.
            Thread.sleep(100L);
        } catch (Exception exception) {
        }

        if (screenId == 2 && screen == 1) {

            reloadFlag = 1;

            resetFlag = 1;
        } else if (screenId == 5) {
            stopSound();
        } else if (screenId == 1) {
            buildMenuOptions();
        } else if (screenId == 4) {
            stopSound();
            LudoGame.prepareNextTurn();
            reloadFlag = 1;
        } else if (screenId == 40) {
            if (screen != 41) {
                playMusic = 1;
            }

            clearScores();
        } else if (screenId == 41) {
            loadNameLabels();
        } else if (screenId == 12) {
            initSoftLabels();
        } else if (screenId != 3 && screenId != 11) {
            if (screen == 1) {
                savedMenuIndex = menuIndex;
            }
            if ((screenId = LudoGame.handleMenuSelect(screenId)) == 2) {

                reloadFlag = 1;

                resetFlag = 1;
            }
        }
        screen = screenId;

        // The soft keys depend on the new screen id, so they are set only after `screen` changes.
        // The slide animation is reset with them.
        clearSoftLabels();
        needsRedraw = true;
        animStart = 0L;
        animFrame = 0;

        // A reload always ends on screen 2 with the game running, whatever id was requested. The
        // frame period is taken from LudoGame.framePeriod.
        if (reloadFlag == 1) {
            reloadFlag = 0;
            runGc();
            framePeriod = LudoGame.framePeriod;
            screen = 2;
            clearSoftLabels();
            gameStatus = 0;

            if (resetFlag == 1) {
                resetFlag = 0;
                stopSound();
                startNewGame();
            }
        }
        System.gc();
    }

    /**
     * Marks a game as started, so the menu now offers continue (item 4).
     */
    private static void startNewGame() {
        LudoGame.resetGame();
        gameStatus = 0;
        hasContinue = 1;
    }

    /**
     * Pauses a running game. If `LudoGame.stopAndReload` returns a screen id, the caller must
     * switch to it; otherwise the method moves to the menu with the continue item selected and
     * returns -1. During a frame the reload is deferred to the end of `paint` and the menu is
     * shown at once.
     */
    private static int pauseAndSave() {
        if (gameStatus == 0) {
            gameStatus = 1;
            if (painting == 1) {
                deferredAction = 1;
            } else {
                int num;
                if ((num = LudoGame.stopAndReload()) != -1) {
                    return num;
                }
            }
        }
        menuIndex = 1;
        changeScreen(1);
        return -1;
    }

    /**
     * A zero key code is not stored, because 0 in `lastKey` means no key is waiting.
     */
    public final void keyPressed(int keyCode) {
        KeyMap.onKeyPressed(keyCode);
        if (keyCode != 0) {
            lastKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        KeyMap.onKeyReleased(keyCode);
    }

    /**
     * Labels are compared by reference. A match is turned into the matching soft-key press and
     * sent back through `keyPressed`.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (leftCommand != null && leftCommand.getLabel() == command.getLabel()) {
            instance.keyPressed(KeyMap.leftSoftCode());
        } else if (rightCommand != null && rightCommand.getLabel() == command.getLabel()) {
            instance.keyPressed(KeyMap.rightSoftCode());
        }
    }

    public final void sizeChanged(int w, int h) {

        LudoGame.setScreenSize(w, h);

        width = w;
        height = h;
        needsRedraw = true;
    }

    /**
     * Draws one frame into the offscreen buffer and flushes it. Display repaints after loading, or
     * during a frame, only get the superclass's copy of the last frame. `keyBusy` also skips
     * frames while a key is handled.
     */
    public final void paint(Graphics graphics) {
        // A repaint from the display (MicroEmulator's flushGraphics) is only given the last frame
        // once loading is done: then only the game thread's loop runs frames.
        if ((painting == 1 || loaded == 1) && graphics != offscreen) {
            super.paint(graphics);
            return;
        }

        frameCount++;
        boolean needsFlush = true;
        // Clears `painting`, so a frame left open by the exit screen does not block later calls.
        if (stopped == 1) {
            painting = 0;
            return;
        }
        if (painting != 1 && !keyBusy) {
            painting = 1;
            if (offscreen == null) {
                offscreen = getGraphics();
            }
            Graphics g;
            curGraphics = g = offscreen;
            if (smallFont != null) {
                Draw.setFont(curGraphics, smallFont);
            }

            curGraphics.setClip(0, 0, width, height);
            if (screen != -1) {

                if (screen == 0) {
                    paintSplash(curGraphics);
                } else if (screen == 11) {
                    paintIntro(curGraphics);
                } else if (screen == 12) {
                    paintList(curGraphics);
                } else if (screen == 1) {
                    // The title track starts once per visit: `playMusic` is cleared here, and
                    // `playTone` skips a track that is already playing.
                    if (screen == 1 && playMusic == 1 && soundDisabled == 0) {
                        playMusic = 0;
                        playTone(titleTrack, 0);
                        needsRedraw = true;
                    }
                    curGraphics.setClip(0, 0, width, height);

                    Draw.setColor(curGraphics, 16711680);
                    Draw.fillRect(curGraphics, 0, 0, width, height);
                    paintOptionMenu(curGraphics, menuOptions, offsetX + 0, offsetY + (height * 40) / 100, width, (height * 55) / 100, 16777215, 16765440, menuCount);
                } else if (screen == 3) {
                    paintHelp();
                } else if (screen == 2) {
                    if (gameStatus == 0) {
                        // `LudoGame.paintFrame` reports whether overlays such as the soft keys
                        // should be drawn this frame.
                        needsFlush &= LudoGame.paintFrame(g, needsRedraw);
                        if (screen == 2) {
                            needsRedraw = false;
                            framePeriod = LudoGame.framePeriod;
                        }
                        // While the soft keys slide, the game area behind their boxes is repainted
                        // so the moving box leaves no trail.
                        if (needsFlush && animFrame > 0 && animStart != 0L) {
                            if (leftText != null || leftIcon != null) {
                                LudoGame.paintRegion(g, leftBoxX, leftBoxY, leftBoxW, leftBoxH);
                            }
                            if (rightText != null || rightIcon != null) {
                                LudoGame.paintRegion(g, rightBoxX, rightBoxY, rightBoxW, rightBoxH);
                            }
                        }
                    }
                } else if (screen == 41) {

                    paintNameEntry(curGraphics);
                } else if (screen == 40) {
                    paintScores(curGraphics);
                } else {
                    // The exit screen blacks out the display on a full redraw and then stops the
                    // loop. The early return skips the soft keys and the flush.
                    if (screen == 5) {
                        if (needsRedraw) {
                            Draw.setColorRgb(curGraphics, 0, 0, 0);
                            Draw.fillRect(curGraphics, 0, 0, width, height);
                        }
                        stopped = 1;
                        return;
                    }
                    needsFlush &= LudoGame.paintMenuScreen(g, screen);
                }
            }
            if (needsFlush) {
                drawSoftKey(g, 0);
                drawSoftKey(g, 1);
            }
            flushGraphics();

            // The deferred pause runs after the flush, so `stopAndReload` never runs while a frame
            // is half drawn.
            if (deferredAction == 1) {
                final int num = LudoGame.stopAndReload();
                deferredAction = 0;
                if (num != -1) {
                    changeScreen(num);
                }
            }
            painting = 0;
        }
    }

    /**
     * Help, scores, the game and ids 4, 12 and -1 show `leftLabel` with `bottomIcon` on soft key
     * 1. Name entry shows OK on key 0 and cancel on key 1. Any other screen has no soft keys.
     */
    private static void clearSoftLabels() {
        clearSoftKey(0);
        clearSoftKey(1);
        if (screen == 4 || screen == 40 || screen == -1 || screen == 3 || screen == 12 || screen == 2) {

            setSoftLabel(leftLabel, 1, bottomIcon);
        } else if (screen == 41) {

            setSoftLabel(okLabel, 0, null);
            setSoftLabel(cancelLabel, 1, null);
        }
    }

    /**
     * An icon sets the box size directly. Text gets its width plus one space, at font height. When
     * both keys show text, the two boxes take the wider width. Example: left text 30 px with a 4
     * px space and a right box 20 px wide gives 34 for both, and the right box moves to x = width
     * - 34. Boxes sit in the bottom-left and bottom-right corners, and the slide is reset.
     */
    private static void setSoftLabel(String text, int softkey, Image icon) {
        int textWidth;
        if (softkey == 0) {
            leftText = text;
            leftIcon = icon;
            if (leftIcon == null) {
                if (leftText == null) {
                    return;
                }
                textWidth = Draw.stringWidth(mainFont, leftText);
                if (rightText != null) {
                    leftBoxW = Math.max(Draw.stringWidth(mainFont, leftText) + spaceWidth, rightBoxW);
                    if (rightIcon == null) {
                        rightBoxW = leftBoxW;
                        rightBoxX = width - rightBoxW;
                        rightBoxY = height - rightBoxH;
                    }
                } else {
                    leftBoxW = textWidth + spaceWidth;
                }
                leftBoxH = fontHeight;
            } else {
                leftBoxW = leftIcon.getWidth();
                leftBoxH = leftIcon.getHeight();
            }
            leftBoxX = 0;
            leftBoxY = height - leftBoxH;
        } else if (softkey == 1) {
            rightText = text;
            rightIcon = icon;
            if (rightIcon == null) {
                if (rightText == null) {
                    return;
                }
                textWidth = Draw.stringWidth(mainFont, rightText);
                if (leftText != null) {
                    rightBoxW = Math.max(Draw.stringWidth(mainFont, rightText) + spaceWidth, leftBoxW);
                    if (leftIcon == null) {
                        leftBoxW = rightBoxW;
                        leftBoxX = 0;
                        leftBoxY = height - leftBoxH;
                    }
                } else {
                    rightBoxW = textWidth + spaceWidth;
                }
                rightBoxH = fontHeight;
            } else {
                rightBoxW = rightIcon.getWidth();
                rightBoxH = rightIcon.getHeight();
            }
            rightBoxX = width - rightBoxW;
            rightBoxY = height - rightBoxH;
        }
        animStart = 0L;
        animFrame = 0;
    }

    private static void clearSoftKey(int softkey) {
        if (softkey == 0) {
            leftText = null;
            leftIcon = null;
            return;
        }
        if (softkey == 1) {
            rightText = null;
            rightIcon = null;
        }
    }

    /**
     * Draws one soft key, shifted down by `animFrame`. The clip is widened to the whole screen for
     * this and restored at the end.
     */
    private static void drawSoftKey(Graphics graphics, int softkey) {

        int boxX = 0;
        int boxY = 0;

        int boxW = 0;
        int boxH = 0;
        String text = null;
        Image icon = null;
        int textWidth = -1;
        Draw.setFont(graphics, mainFont);

        if (animFrame < 0) {
            return;
        }
        int graphicsclipX = graphics.getClipX();
        int graphicsclipY = graphics.getClipY();
        int graphicsclipWidth = graphics.getClipWidth();
        final int graphicsclipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, width, height);
        if (softkey == 0) {
            boxX = leftBoxX;
            boxY = leftBoxY;
            boxW = leftBoxW;
            boxH = leftBoxH;
            text = leftText;
            icon = leftIcon;
        } else {
            boxX = rightBoxX;
            boxY = rightBoxY;
            boxW = rightBoxW;
            boxH = rightBoxH;
            text = rightText;
            icon = rightIcon;
        }
        if (text == null && icon == null) {
            return;
        }
        // the soft key slides down out of view after a short delay
        if (animStart != 0L) {
            if (System.currentTimeMillis() - animStart > 75L) {
                animFrame = (int) ((System.currentTimeMillis() - animStart - 75L) / 125L);
            }
            if (animFrame >= Math.max(leftBoxH, rightBoxH)) {
                animFrame = -1;
                animStart = 0L;
                return;
            }
        }
        if (text != null) {
            textWidth = Draw.stringWidth(mainFont, text);
        }

        Draw.setColor(graphics, 7566195);
        if (icon != null) {
            Draw.drawImage(graphics, icon, boxX, boxY + animFrame, 0);
        } else {
            graphics.fillRoundRect(boxX, boxY + animFrame, boxW, boxH, 5, 5);

            Draw.setColor(graphics, 16777215);
            Draw.drawString(graphics, text, boxX + (boxW - textWidth) / 2, animFrame + boxY + (boxH - fontHeight) / 2, 0);
        }

        graphics.setClip(graphicsclipX, graphicsclipY, graphicsclipWidth, graphicsclipHeight);
    }

    /**
     * Owns the frame loop. The first repaint runs before the screen size is known. Clearing
     * `keyBusy` lets frames and keys run, and loading then runs here with repaints showing its
     * progress.
     */
    public final void run() {

        deferredAction = 0;
        if (offscreen == null) {
            offscreen = getGraphics();
        }
        repaint();
        serviceRepaints();
        width = getWidth();
        height = getHeight();
        LudoGame.setScreenSize(width, height);

        keyBusy = false;
        initResources();

        while (stopped == 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Notifications from the UI thread are handled here so they fall between frames.
            final byte notify = handOnNotify((byte) 0);
            if (notify == 1) {
                hideNotify();
            } else if (notify == 2) {
                showNotify();
            }
            processKey();

            if (screen == 2 && gameStatus == 0) {
                LudoGame.updateGame();
            }
            paint(offscreen);
            long sleep;

            // Sleeps only for the part of the frame period not already used; a slow frame is
            // followed at once by the next.
            if ((sleep = System.currentTimeMillis() - currentTimeMillis) < framePeriod) {
                try {

                    Thread.sleep(framePeriod - sleep);
                } catch (Exception ex4) {
                }
            }
        }

        // After the loop, sound is stopped and settings are saved before the MIDlet is destroyed.
        stopSound();

        saveSettings();
        midlet.destroyApp(false);
    }

    /**
     * Handles the waiting key only between frames and marks itself busy while it does. Any key on
     * help, scores or the game starts the soft-key slide.
     */
    private static void processKey() {
        if (lastKey == 0 || painting == 1 || keyBusy) {
            return;
        }
        final int lastKey2 = lastKey;
        lastKey = 0;
        keyBusy = true;

        if ((screen == 2 || screen == 40 || screen == 3) && animStart == 0L) {
            animStart = System.currentTimeMillis();
        }
        int menuSelect = -1;
        switch (screen) {
            case 0:
                handleSplashKey(lastKey2);
                break;
            case 12:
                handleListKey(lastKey2);
                break;
            case 1:
                moveSelection(lastKey2, menuOptions, (byte) 0);
                break;
            case 3:
                handleHelpKey(lastKey2);
                break;
            case 11:
                skipIntro();
                break;
            case 5:
                stopped = 1;
                return;
            case 40:
                handleScoreKey(lastKey2);
                break;
            case 41:

                handleNameKey(lastKey2);
                break;
            case 2:

                handleGameKey(lastKey2);
                break;
            default:
                // Screens without a case here pass the key to the game, which returns a screen id
                // or -1.
                menuSelect = LudoGame.handleMenuInput(lastKey2, screen);
                break;
        }
        if (menuSelect > -1) {
            changeScreen(menuSelect);
        }
        keyBusy = false;
        // The held key is only kept while the game screen is active.
        if (screen != 2) {
            KeyMap.heldKey = 0;
        }
    }

    /**
     * Ends a game or visit. `musicStop` 0 drops the continue item and selects the first menu
     * entry; any other value selects continue. With `showName`, a score with rank 0 goes straight
     * to the table, and a ranked one opens name entry for `slot`. Clearing `alphabet` makes name
     * entry rebuild its layout.
     */
    public static void enterScreen(boolean showName, int slot, byte musicStop, int destScreen, int saveMenuIndex) {
        clearSoftKey(0);
        clearSoftKey(1);

        if (musicStop == 0) {
            hasContinue = 0;
            menuIndex = 2;
        } else {
            menuIndex = 1;
        }
        if (showName) {
            if (scores.rankOf(slot) == 0) {
                changeScreen(40);
                return;
            }
            cursorPos = 0;
            alphabet = null;
            nameEntered = 0;
            scoreSlot = slot;
            changeScreen(41);
            return;
        }
        buildMenuOptions();
        if (menuIndex > -1) {
            menuIndex = saveMenuIndex;
        }
        changeScreen(destScreen);
    }

    /**
     * Select pauses the game; all other keys go to the game.
     */
    private static void handleGameKey(int key) {
        if (KeyMap.isSelect(key)) {
            pauseAndSave();
            return;
        }
        LudoGame.handleKey(key);
    }

    /**
     * Order after the splash: intro image if one loaded, then the language list if more than one
     * language exists and no valid choice was saved, else the menu. The logos are then dropped for
     * the garbage collector.
     */
    private static void advanceSplash() {
        if (introImage != null) {
            introStart = 0L;
            changeScreen(11);
        } else if (Text.count() > 1 && (hasSave != 1 || selectedIndex >= Text.count())) {
            selectedIndex = Text.lastIndex;
            changeScreen(12);
        } else {
            changeScreen(1);
        }
        logo2 = null;
        logo1 = null;
        System.gc();
    }

    /**
     * Select during the splash quits. Other keys skip it, but only once loading has finished.
     */
    private static void handleSplashKey(int key) {
        if (KeyMap.isSelect(key)) {
            stopSound();
            stopped = 1;
            return;
        }
        if (loaded == 1) {
            advanceSplash();
        }
    }

    private static final void paintSplash(Graphics graphics) {
        processKey();

        Draw.setColor(graphics, 16777215);
        // The size is read from the canvas here and not from the static fields.
        final int width = instance.getWidth();
        final int height = instance.getHeight();
        if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
            advanceSplash();
            return;
        }

        Draw.fillRect(graphics, 0, 0, width, height);

        // Both logos plus a 3 px gap are centred vertically as one block.
        Draw.drawImage(graphics, logo1, 0, (height - (logo1.getHeight() + logo2.getHeight() + 3)) / 2, 1);
        if (loadProgress != 0) {
            // The logo is uncovered from the centre outwards. coverWidth is the width still hidden
            // on each side. For example, a 100 px logo at 40 % leaves (100 - 40) / 2 = 30 px
            // covered on both the left and the right.
            final int coverWidth = (logo2.getWidth() - logo2.getWidth() * loadProgress / 100) / 2;
            final int logoY = (height - (logo1.getHeight() + logo2.getHeight() + 3)) / 2 + logo1.getHeight() + 3;
            final int logoX = (width - logo2.getWidth()) / 2;
            Draw.drawImage(graphics, logo2, logoX, logoY, 0);
            if (loadProgress < 100) {
                Draw.setColor(graphics, 16777215);
                Draw.fillRect(graphics, logoX, logoY, coverWidth, logo2.getHeight());
                Draw.fillRect(graphics, logoX + logo2.getWidth() - coverWidth, logoY, coverWidth, logo2.getHeight());
            }
        }
    }

    /**
     * The language list is shown when more than one language exists and no valid choice was saved;
     * it starts on `Text.lastIndex`.
     */
    private static void advanceIntro() {
        if (Text.count() > 1 && (hasSave != 1 || selectedIndex >= Text.count())) {
            selectedIndex = Text.lastIndex;
            changeScreen(12);
        } else {
            changeScreen(1);
        }
        introImage = null;
        System.gc();
    }

    /**
     * Shows the intro image for up to three seconds from its first frame. The background is filled
     * only on a full redraw.
     */
    private static void paintIntro(Graphics graphics) {
        if (introStart == 0L) {
            introStart = System.currentTimeMillis();
        }
        if (introImage != null && (introStart == 0L || introStart + 3000L >= System.currentTimeMillis())) {
            if (needsRedraw) {
                needsRedraw = false;
                Draw.setColor(graphics, 16711680);
                Draw.fillRect(graphics, 0, 0, width, height);
            }
            Draw.drawImage(graphics, introImage, 0, 0, 3);
        } else {
            advanceIntro();
        }
    }

    private static void skipIntro() {
        advanceIntro();
    }

    /**
     * A character missing from the alphabet maps to index 0.
     */
    private static int indexOfLetter(char c) {
        for (int i = 0; i < alphabet.length(); ++i) {
            if (alphabet.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }

    private static void fillBackground(Graphics graphics) {
        Draw.setColor(graphics, 16711680);
        Draw.fillRect(graphics, 0, 0, width, height);
    }

    private static void loadNameLabels() {
        okLabel = Text.get("mok");
        cancelLabel = Text.get("mca");
        playMusic = 1;
        arrowOffset = 2;
    }

    /**
     * On the first paint after `enterScreen`, the layout is computed and the name is filled from
     * `playerName`, padded with the first alphabet letter. A committed name is stored and the
     * screen moves to the table. Otherwise it draws the letters and bouncing arrows, and only the
     * letter band is repainted between full redraws.
     */
    private static void paintNameEntry(Graphics graphics) {
        int n = 0;
        int cursorInset = 0;
        Draw.setFont(graphics, tinyFont);
        if (alphabet == null) {

            alphabet = Text.get("sch");

            scoreTitle = Text.get("sti");

            scoreLabel = new StringBuffer().append(Text.get("sgr")).append(" ").append(
                    scores.rankOf(scoreSlot)).toString();

            for (n = 0; n < nameChars.length &&
                         n < playerName.length(); ++n) {
                nameChars[n] = playerName.charAt(n);
            }
            while (n < nameChars.length) {
                nameChars[n] = alphabet.charAt(0);
                ++n;
            }
            letterIndex = indexOfLetter(nameChars[0]);

            letterWidth = 0;
            for (int i = 0; i < alphabet.length(); ++i) {
                final int charWidth;
                if ((charWidth = Draw.charWidth(tinyFont, alphabet.charAt(i))) > letterWidth) {
                    letterWidth = charWidth;
                }
            }

            // Letter width is rounded up to an even number so half of it is exact for the arrows.
            if ((letterWidth & 0x1) != 0x0) {
                ++letterWidth;
            }
            tinyHeight = Draw.fontHeight(tinyFont);
            arrowSize = letterWidth;
            arrowSize &= ~1;
            // Space left after nine letter widths (seven letters plus one margin on each side) is
            // shared among the six gaps, and each gap is capped at one letter width. Example:
            // width 176, letterWidth 12 gives (176 - 108) / 6 = 11, so letters start at (176 - 84
            // - 66) / 2 = 13.
            letterGap = width - letterWidth * (nameChars.length + 2);
            if (letterGap > 0) {

                letterGap /= nameChars.length - 1;
                if (letterGap > letterWidth) {
                    letterGap = letterWidth;
                }
            } else {

                letterGap = 0;
            }
            letterStartX = (width - letterWidth * nameChars.length - letterGap * (nameChars.length - 1)) / 2;
            entryTitleX = (width - Draw.stringWidth(smallFont, scoreTitle)) / 2;
            scoreLabelX = (width - Draw.stringWidth(smallFont, scoreLabel)) / 2;
            // Letters sit at two thirds of the height. The title is placed in the upper part, and
            // the rank line halfway between the title and the letters.
            lettersBaseY = height * 2 / 3;

            lettersY = (lettersBaseY - 2 * tinyHeight) / 2;
            scoreLabelY = (lettersBaseY - lettersY - tinyHeight) / 2 + lettersY;
        }
        if (nameEntered == 1) {

            nameEntered = 0;
            // Rank is one-based, so the highlighted table row is one less. The stored setting
            // keeps the padded name, while the table receives it trimmed.
            editingRow = scores.rankOf(scoreSlot) - 1;
            playerName = new String(nameChars);
            saveSettings();

            scores.insert(playerName.trim(), scoreSlot);
            scores.save();
            changeScreen(40);
            return;
        }

        if (needsRedraw) {
            if (playMusic == 1) {
                playMusic = 0;
                playTone(highscoreTrack, 0);
            }
            needsRedraw = false;

            graphics.setClip(0, 0, width, height);
        } else {
            graphics.setClip(letterStartX - letterWidth, lettersBaseY - tinyHeight - tinyHeight, letterWidth * (nameChars.length + 2) + (nameChars.length - 1) * letterGap, 3 * tinyHeight + 2 * tinyHeight);
        }

        fillBackground(graphics);

        for (int i = 0; i < nameChars.length; ++i) {
            final int letterInset = 1 + (letterWidth - Draw.charWidth(tinyFont, nameChars[i])) / 2;
            Draw.setColor(graphics, 16777215);
            Draw.drawChar(graphics, nameChars[i], letterStartX + i * (letterWidth + letterGap) + letterInset, lettersBaseY, 128);
        }

        if (++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }

        Draw.setFont(graphics, smallFont);
        Draw.drawString(graphics, scoreTitle, entryTitleX, lettersY, 128);
        Draw.drawString(graphics, scoreLabel, scoreLabelX, scoreLabelY, 128);
        Draw.setFont(graphics, tinyFont);

        // `arrowOffset` counts from 2 up to `arrowSize / 4 + 2` and then starts over, which makes
        // the arrows bounce.
        if (arrowOffset++ >= arrowSize / 4 + 2) {
            arrowOffset = 2;
        }

        cursorInset = 1 + (letterWidth - Draw.charWidth(tinyFont, nameChars[cursorPos])) / 2;
        final int cursorX = letterStartX + cursorPos * (letterWidth + letterGap);
        n = 0;
        // Without soft keys the arrows are raised 4 px.
        if (!Draw.hasSoftKeys()) {
            n = -4;
        }

        // bouncing arrows above and below the selected letter
        for (int j = -1; j < 2; ++j) {
            graphics.drawLine(cursorX + j, n + lettersBaseY - arrowOffset, cursorX + arrowSize / 2 + j, n + lettersBaseY - arrowOffset - arrowSize / 2);
            graphics.drawLine(cursorX + arrowSize / 2 + j, n + lettersBaseY - arrowOffset - arrowSize / 2, cursorX + arrowSize + j, n + lettersBaseY - arrowOffset);
            graphics.drawLine(cursorX + j, n + lettersBaseY + arrowOffset + tinyHeight, cursorX + arrowSize / 2 + j, n + lettersBaseY + arrowOffset + tinyHeight + arrowSize / 2);
            graphics.drawLine(cursorX + arrowSize / 2 + j, n + lettersBaseY + arrowOffset + tinyHeight + arrowSize / 2, cursorX + arrowSize + j, n + lettersBaseY + arrowOffset + tinyHeight);
        }

        Draw.drawChar(graphics, nameChars[cursorPos], cursorX + cursorInset, lettersBaseY, 128);
    }

    /**
     * Select leaves to the menu without saving. Left and right move the cursor within the name and
     * reload the letter index. Up and down cycle through the alphabet with wrap-around. OK or Back
     * marks the name for the next paint to store.
     */
    private static void handleNameKey(int key) {
        if (KeyMap.isSelect(key)) {
            changeScreen(1);
        } else if (KeyMap.isLeft(key)) {
            if (cursorPos > 0) {
                --cursorPos;
            }
            letterIndex = indexOfLetter(nameChars[cursorPos]);
        } else if (KeyMap.isRight(key)) {
            if (++cursorPos >= nameChars.length) {
                cursorPos = nameChars.length - 1;
            }
            letterIndex = indexOfLetter(nameChars[cursorPos]);
        } else if (KeyMap.isDown(key)) {
            if (letterIndex > 0) {
                --letterIndex;
            } else {
                letterIndex = alphabet.length() - 1;
            }
            nameChars[cursorPos] = alphabet.charAt(letterIndex);
        } else if (KeyMap.isUp(key)) {
            if (++letterIndex >= alphabet.length()) {
                letterIndex = 0;
            }
            nameChars[cursorPos] = alphabet.charAt(letterIndex);
        } else if (KeyMap.isOk(key) || KeyMap.isBack(key)) {
            nameEntered = 1;
        }
    }

    private static void clearScores() {
        scoreRows = null;
    }

    /**
     * On the first paint it builds the rows: the name is padded or cut to seven characters, and
     * the score is right-aligned to the width of the top score. Example: a top score of 1200 gives
     * width 4, so 85 becomes "  85". It then scrolls the list inside its viewport and colours the
     * rows from the moving palette.
     */
    private static void paintScores(Graphics graphics) {

        // While the soft keys slide, each frame is a full redraw.
        if (animFrame > 0 && animStart != 0L) {
            needsRedraw = true;
        }
        Draw.setFont(graphics, bigFont);
        if (scoreRows == null) {
            scrollDir = 0;
            final StringBuffer sb = new StringBuffer(16);
            final StringBuffer sb2 = new StringBuffer(16);
            scoreRows = new StringBuffer[scores.size()];
            for (int k = 0; k < scoreRows.length; ++k) {
                scoreRows[k] = new StringBuffer(20);
            }
            for (int l = 1; l <= scores.size(); ++l) {
                sb.setLength(0);
                sb.append(scores.nameAt(l));
                for (int i = sb.length(); i < 7; ++i) {
                    sb.append(' ');
                }
                sb.setLength(7);
                sb2.setLength(0);
                sb2.append(scores.scoreAt(l));
                if (l == 1) {
                    nameColumnWidth = sb2.length();
                } else {
                    for (int i = sb2.length(); i < nameColumnWidth; ++i) {
                        sb2.insert(0, ' ');
                    }
                }
                scoreRows[l - 1].append((Object) sb);
                scoreRows[l - 1].append((Object) sb2);
            }
            titleText = Text.get("msc");
            titleX = (width - Draw.stringWidth(bigFont, titleText)) / 2;
            rowHeight = Draw.fontHeight(bigFont);
            listHeight = scoreRows.length * rowHeight;
            rowWidth = width - 14;
            rowX = (width - rowWidth) / 2;
            rowLength = scoreRows[0].length();
            // The title takes the top three font heights and one font height is kept free at the
            // bottom. Rows get 1.5 times the font height, stretched further when the list would
            // not fill the view.
            listStartY = 3 * rowHeight;
            listViewHeight = height - listStartY - rowHeight;
            rowHeight += rowHeight / 2;
            listHeight = scoreRows.length * rowHeight;
            if (listHeight < listViewHeight) {
                rowHeight += (listViewHeight - listHeight - 1) / scoreRows.length;
                listHeight = scoreRows.length * rowHeight;
            }
            scrollY = listViewHeight;

            titleY = (listStartY - rowHeight) / 2;
            if (titleY <= 0) {
                titleY = 1;
            }
        }

        // Between full redraws only the list viewport is cleared and drawn again.
        if (!needsRedraw && (animFrame <= 0 || animStart == 0L)) {

            graphics.setClip(0, listStartY - 1, width, listViewHeight + 1);
            fillBackground(graphics);
        } else {
            if (playMusic == 1) {
                playMusic = 0;
                playTone(highscoreTrack, 0);
            }
            needsRedraw = false;

            graphics.setClip(0, 0, width, height);
            fillBackground(graphics);

            graphics.setClip(0, listStartY - 1, width, listViewHeight + 1);
        }

        if (++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }
        // A list shorter than the view rises until its top reaches the view top and then stays. A
        // longer list rises until its end is visible, then moves back down to offset 0, and so on.
        if (scrollDir == 0) {
            if (listViewHeight - listHeight > 0) {
                if (--scrollY <= 0) {
                    scrollDir ^= 1;
                }
            } else if (--scrollY < listViewHeight - listHeight) {
                scrollDir ^= 1;
            }
        } else if (listViewHeight - listHeight < 0 && ++scrollY >= 0) {
            scrollDir ^= 1;
        }
        int shade = paletteIndex;
        for (int row = 0; row < scoreRows.length; ++row) {
            final int rowY;
            // Only rows that overlap the viewport are drawn.
            if (listStartY <= (rowY = scrollY + listStartY + row * rowHeight) + rowHeight && listStartY + listViewHeight >= rowY) {
                final String string = scoreRows[row].toString();
                // Each drawn row steps one shade along the palette, in the scroll direction, so
                // the gradient moves with the list.
                if (scrollDir == 0) {
                    if (--shade < 0) {
                        shade = palette.length - 1;
                    }
                } else if (++shade >= palette.length) {
                    shade = 0;
                }
                int scoreStart;
                for (scoreStart = rowLength - nameColumnWidth; scoreStart < nameColumnWidth && string.charAt(scoreStart) == ' '; ++scoreStart) {
                }
                if (row == editingRow) {
                    // The row just entered keeps the red channel high for a red tint.
                    Draw.setColor(graphics, palette[shade] | 0xF00000);
                } else {
                    Draw.setColor(graphics, palette[shade]);
                }
                Draw.drawSubstring(graphics, string, 0, 7, rowX, rowY, 0);
                Draw.drawSubstring(graphics, string, scoreStart, string.length() - scoreStart, rowX + rowWidth - Draw.stringWidth(bigFont, string.substring(scoreStart)), rowY, 0);
            }
        }
        graphics.setClip(0, 0, width, height);
        Draw.setColor(graphics, palette[paletteIndex]);
        Draw.drawString(graphics, titleText, titleX, titleY, 128);
    }

    /**
     * Leaving drops the formatted rows; the next visit rebuilds them from the table.
     */
    private static void handleScoreKey(int key) {
        if (KeyMap.isBack(key) || KeyMap.isSelect(key) || KeyMap.isOk(key)) {
            changeScreen(1);
            scoreRows = null;
            System.gc();
        }
    }

    /**
     * The game draws the help page; a soft-key slide forces full redraws.
     */
    private static void paintHelp() {
        if (animFrame > 0 && animStart != 0L) {
            needsRedraw = true;
        }
        LudoGame.paintPage(curGraphics, needsRedraw);
        needsRedraw = false;
    }

    public static void returnToMenu() {
        changeScreen(1);
    }

    private static void handleHelpKey(int key) {
        LudoGame.handleHelpKey(key);
    }

    /**
     * "Ok" is used when no language has been chosen yet. The spinner span is measured for the '<'
     * and '>' marks.
     */
    private static void initSoftLabels() {
        if (Text.selected() == null) {
            leftLabel = "Ok";
        }
        charSpan = Math.max(Draw.charWidth(smallFont, '<'), Draw.charWidth(smallFont, '>'));
    }

    /**
     * Up and down move within the list and stop at its ends. Confirming selects and saves the
     * language when nothing was saved, nothing is selected, or the choice changed. It then returns
     * to the previous screen, or to the menu when that was the splash.
     */
    private static void handleListKey(int key) {
        if (KeyMap.isUp(key)) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (KeyMap.isDown(key)) {
            if (++selectedIndex >= Text.count()) {
                selectedIndex = Text.count() - 1;
            }
        } else if (KeyMap.isOk(key) || KeyMap.isBack(key) || KeyMap.isSelect(key)) {
            if (hasSave == 0 || Text.selected() == null || Text.selected().compareTo((String) Text.items().elementAt(selectedIndex)) != 0) {
                Text.select((String) Text.items().elementAt(selectedIndex));
                leftLabel = Text.get("m");
                saveSettings();
            }
            if (lastScreen != 0) {
                changeScreen(lastScreen);
            } else {
                changeScreen(1);
            }
        }
    }

    /**
     * Full redraws happen on request, when the selection moves, or during a soft-key slide. The
     * frames in between redraw only the selected label in the next palette shade, with its
     * spinner.
     */
    private static void paintList(Graphics graphics) {
        if (needsRedraw || selectedIndex != lastSelected || (animFrame > 0 && animStart != 0L)) {
            final Font currentFont = Draw.currentFont(graphics);
            final int fontHeight = Draw.fontHeight(currentFont);
            final int count = Text.count();
            final Vector items = Text.items();
            lastSelected = selectedIndex;
            needsRedraw = false;
            if (itemSpacing < 0) {
                // The free height is shared among the gaps and clamped between 0 and one font
                // height. Example: height 160, font 16, four languages gives (160 - 64) / 3 = 32,
                // clamped to 16, so the list starts at (160 - 64 - 48) / 2 = 24.
                itemSpacing = (height - fontHeight * count) / (count - 1);
                if (itemSpacing > fontHeight) {
                    itemSpacing = fontHeight;
                } else if (itemSpacing < 0) {
                    itemSpacing = 0;
                }
            }
            listTop = (height - fontHeight * count - (count - 1) * itemSpacing) / 2;
            if (listTop < 0) {
                listTop = 0;
            }

            Draw.setColor(graphics, 16711680);
            Draw.fillRect(graphics, 0, 0, width, height);
            Draw.setColor(graphics, -1);
            for (int i = 0; i < count; ++i) {
                final String s = (String) items.elementAt(i);
                if (i == selectedIndex) {
                    paintSpinner(graphics, 1, '<', '>', listTop + i * (fontHeight + itemSpacing), 8, s, palette, false, (byte) 1, MainCanvas.width, 0);
                    selectedText = s;
                }
                Draw.setColor(graphics, -1);
                Draw.drawString(graphics, s, 0, listTop + i * (fontHeight + itemSpacing), 129);
            }
            // From here on `listTop` holds the selected row's y, which the shimmer frames use.
            listTop += selectedIndex * (fontHeight + itemSpacing);
        }
        ++shimmerIndex;
        shimmerIndex %= MainCanvas.palette.length;
        Draw.setColor(graphics, MainCanvas.palette[shimmerIndex]);
        Draw.drawString(graphics, selectedText, 0, listTop, 129);
        paintSpinner(graphics, 1, '<', '>', listTop, 8, selectedText, MainCanvas.palette, false, (byte) 0, MainCanvas.width, 0);
    }

    /**
     * Music restarts when the menu opens from the game, the scores, name entry or start-up. The
     * count skips continue without a game, and id 12 with one language. Example: with no game, ids
     * 60, 3, 80, 40 and 5 give 5.
     */
    private static void buildMenuOptions() {
        clearSoftKey(0);
        clearSoftKey(1);
        charSpan = Math.max(Draw.charWidth(smallFont, '|'), Draw.charWidth(smallFont, '|'));
        if (screen == 2 || (screen < 1 && startupState == 0) || screen == 40 || screen == 41) {
            playMusic = 1;
        }
        menuOptions = new byte[]{-1, 4, 60, 3, 80, 40, 5, -1};
        menuCount = 0;
        for (int i = 0; i < menuOptions.length; ++i) {
            if (menuOptions[i] >= 0 && (menuOptions[i] != 4 || hasContinue != 0) && (menuOptions[i] != 12 || Text.count() > 1)) {
                ++menuCount;
            }
        }
    }

    private static void runGc() {
        System.gc();
    }

    /**
     * Draws as many items as fit, with 2 px gaps, centred in the area; `h` 0 means down to the
     * bottom of the screen. Example: 88 px and a 16 px font fit 5 items (80 + 8), so a sixth would
     * be dropped. When not every item fits, the window is chosen so the selection stays near the
     * middle, with more items above it near the end of the list.
     */
    public static void paintOptionMenu(Graphics graphics, byte[] array, int x, int y, int w, int h, int color,
                                       int selectedColor, int menuCount) {
        int areaHeight;
        if (h == 0) {
            areaHeight = MainCanvas.height - y;
        } else {
            areaHeight = h;
        }
        final int fontHeight = Draw.fontHeight(Draw.currentFont(graphics));
        // number of items that fit into the available height
        int visibleCount = menuCount;
        while (visibleCount * fontHeight + (visibleCount - 1) * 2 > areaHeight) {
            visibleCount--;
        }
        // `curMenuIndex` ends up just before the first visible item, because the drawing loop
        // steps forward before each row.
        final int top = y + (areaHeight - (visibleCount * fontHeight + (visibleCount - 1) * 2)) / 2;
        int curMenuIndex = 0;
        if (visibleCount == 1) {
            curMenuIndex = menuIndex;
        } else if (visibleCount != menuCount) {
            int extraItems = 0;
            for (int n8 = menuIndex + 1; n8 < array.length; ++n8) {
                if (array[n8] >= 0) {
                    if (array[n8] != 4 || hasContinue != 0) {
                        if (array[n8] != 12 || Text.count() > 1) {
                            ++extraItems;
                        }
                    }
                }
            }
            if (extraItems < visibleCount - visibleCount / 2) {
                extraItems = visibleCount / 2 - extraItems;
            } else {
                extraItems = 0;
            }
            extraItems += visibleCount - visibleCount / 2 - 1;
            for (int n9 = menuIndex; n9 >= 0; --n9) {
                if (array[n9] >= 0) {
                    if (array[n9] != 4 || hasContinue != 0) {
                        if (array[n9] != 12 || Text.count() > 1) {
                            if (extraItems == 0) {
                                curMenuIndex = n9 - 1;
                                break;
                            }
                            --extraItems;
                        }
                    }
                }
            }
        }
        LudoGame.paintTitle(graphics, needsRedraw);
        for (int row = 0; row < visibleCount; ++row) {
            // This relies on at least visibleCount drawable items following curMenuIndex.
            do {
                ++curMenuIndex;
            }
            while (array[curMenuIndex] < 0 || (array[curMenuIndex] == 4 && hasContinue == 0) ||
                    (array[curMenuIndex] == 12 && Text.count() <= 1));
            int itemColor;
            if (curMenuIndex == menuIndex) {
                itemColor = selectedColor;
            } else {
                itemColor = color;
            }

            Draw.setFont(graphics, smallFont);
            Draw.setColor(graphics, itemColor);
            // Anchor 133 centres each label on `x + w / 2`. The selected label also gets a spinner
            // on both sides.
            Draw.drawString(graphics, optionLabel(array[curMenuIndex]), x + w / 2, top + row * (2 + fontHeight), 133);
            if (curMenuIndex == menuIndex) {
                paintSpinner(graphics, 1, '|', '|', top + row * (2 + fontHeight), 8, optionLabel(array[curMenuIndex]), palette, true, (byte) 1, w, x);
            }
        }
        // The first paint after a cursor move keeps `needsRedraw`; later paints clear it.
        if (suppressDraw == 1) {
            suppressDraw = 0;
        } else {
            needsRedraw = false;
        }
    }


    /**
     * Advances menuIndex over enabled items in a menu array.
     *
     * @param key      key code from keyPressed
     * @param menuData used as the cursor items
     * @param mode     0=up/down only, 1=left/right also move in same direction
     */
    public static void moveSelection(int key, byte[] menuData, byte mode) {

        // Both moves step the cursor before testing it, skip sentinels, and on the main menu also
        // skip hidden items. At the last index they wrap to 0, or at 0 to the last index. Example:
        // from Quit at index 6, down hits the -1 at 7, wraps to 0, skips continue at 1 when there
        // is no game, and stops at index 2.
        suppressDraw = 1;
        if (KeyMap.isDown(key) || (mode == 1 && KeyMap.isRight(key))) {
            while (menuData[++menuIndex] < 0
                    || screen == 1 && menuData[menuIndex] == 4 && hasContinue == 0
                    || screen == 1 && menuData[menuIndex] == 12 && Text.count() <= 1) {
                if (menuIndex == menuData.length - 1) {
                    menuIndex = 0;
                }
            }

        } else if (KeyMap.isUp(key) || (mode == 1 && KeyMap.isLeft(key))) {
            while (menuData[--menuIndex] < 0
                    || screen == 1 && menuData[menuIndex] == 4 && hasContinue == 0
                    || screen == 1 && menuData[menuIndex] == 12 && Text.count() <= 1) {
                if (menuIndex == 0) {
                    menuIndex = menuData.length - 1;
                }
            }

        } else if (KeyMap.isOk(key) || KeyMap.isBack(key)) {
            // OK or Back uses the item id as the screen id.
            changeScreen(menuData[menuIndex]);
        }
    }

    /**
     * X of the last measured spinner label; frames that pass `measureLabel` 0 reuse it.
     */
    private static int labelX;

    /**
     * Returns the text shown for a menu item. On the main menu the built-in
     * items are looked up in the text table; all others come from the game.
     * An unavailable continue item resets menuIndex to 2.
     *
     * @param menuItem menu item id
     */
    private static String optionLabel(int menuItem) {
        if (screen == 1) {
            if (menuItem == -1) {
                return "n/a";
            }
            if (menuItem == 4) {
                if (hasContinue == 1) {
                    return Text.get("mre");
                }
                menuIndex = 2;
                return "";
            }
            if (menuItem == 2) {
                return Text.get("mst");
            }
            if (menuItem == 3) {
                return Text.get("mhe");
            }
            if (menuItem == 10) {
                labelBuffer.setLength(0);
                labelBuffer.append(Text.get("mso"));
                labelBuffer.append(" ");
                return labelBuffer.append((soundDisabled == 1) ? Text.get("off") : Text.get("on")).toString();
            }
            if (menuItem == 40) {
                return Text.get("msc");
            }
            if (menuItem == 12) {
                return Text.get("mla");
            }
            if (menuItem == 5) {
                return Text.get("mqu");
            }
            return LudoGame.menuLabel(menuItem);
        } else {
            return LudoGame.menuLabel(menuItem);
        }
    }

    /**
     * Record layout: a non-zero flag byte, the language index as int, the sound-off byte, the
     * music byte, the UTF name, then the game's state. A missing record or any read error returns
     * 0, but fields read before the error keep their new values.
     */
    private static byte loadSettings() {
        byte[] data;
        if ((data = Draw.readRecord("Cfg")) == null) {
            return 0;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        boolean loadOk = false;
        try {
            if (dataInputStream.readByte() != 0) {

                selectedIndex = dataInputStream.readInt();
                soundDisabled = dataInputStream.readByte();
                musicOn = dataInputStream.readByte();
                playerName = dataInputStream.readUTF();
                LudoGame.loadState(dataInputStream);
                loadOk = true;
            }
        } catch (Exception ignored) {
        }
        try {
            dataInputStream.close();
        } catch (Exception ignored) {
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception ignored) {
        }
        return (byte) (loadOk ? 1 : 0);
    }

    /**
     * Writes the layout `loadSettings` reads, in the same order, with flag 1. Errors are ignored,
     * and `hasSave` is set only after the record was written.
     */
    private static void saveSettings() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(1);

            dataOutputStream.writeInt(selectedIndex);
            dataOutputStream.writeByte(soundDisabled);
            dataOutputStream.writeByte(musicOn);
            dataOutputStream.writeUTF(playerName);
            LudoGame.saveState(dataOutputStream);
            Draw.writeRecord("Cfg", byteArrayOutputStream.toByteArray());
            hasSave = 1;
        } catch (Exception ex2) {
        }
        try {
            dataOutputStream.close();
        } catch (Exception ex3) {
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception ex4) {
        }
    }

    /**
     * Draws `count` pairs of characters on either side of a label, each pair in palette colours
     * that shift every call. A `count` of 0 fills out to the left edge: `labelX / charSpan + 1`.
     * The right side mirrors the left around the full screen width. Example with one pair: labelX
     * 50, inset 8, charSpan 6, menuOffset 4 gives arrowX 40, and the right glyph goes at 176 - 6 -
     * 40 = 130 on a 176 px screen.
     */
    private static void paintSpinner(Graphics graphics, int count, char leftChar, char rightChar, int y, int inset,
                                     String text, int[] array, boolean swap, byte measureLabel, int areaWidth, int areaX) {
        if (MainCanvas.charSpan == 0) {
            MainCanvas.charSpan = Math.max(Draw.charWidth(smallFont, leftChar), Draw.charWidth(smallFont, rightChar));
        }
        if (measureLabel == 1) {
            MainCanvas.labelX = (areaWidth - Draw.stringWidth(Draw.currentFont(graphics), text)) / 2 + areaX;
        }
        if (count == 0) {
            count = MainCanvas.labelX / MainCanvas.charSpan + 1;
        }
        ++MainCanvas.menuScrollIndex;
        MainCanvas.menuScrollIndex %= array.length;
        // With `swap`, the two characters change sides and so do their shade directions.
        if (swap) {
            final char first = leftChar;
            leftChar = rightChar;
            rightChar = first;
        }
        int i = MainCanvas.menuScrollIndex;
        int reverseIndex = MainCanvas.menuScrollIndex + count;
        while (reverseIndex >= array.length) {
            reverseIndex -= array.length;
        }
        final int arrowX = MainCanvas.labelX - inset - MainCanvas.charSpan + MainCanvas.menuOffset;
        for (int k = 0; k < count; ++k) {

            ++i;
            i %= array.length;
            if (--reverseIndex < 0) {
                reverseIndex = array.length - 1;
            }
            final int rightShade;
            final int leftShade;
            if (swap) {
                rightShade = i;
                leftShade = reverseIndex;
            } else {
                leftShade = i;
                rightShade = reverseIndex;
            }
            final int leftX = arrowX + (k + 1 - count) * MainCanvas.charSpan;
            final int rightX = MainCanvas.width + (k - 1) * MainCanvas.charSpan - arrowX;
            Draw.setColor(graphics, array[leftShade]);
            Draw.drawChar(graphics, leftChar, leftX, y, 0);

            Draw.setColor(graphics, array[rightShade]);
            Draw.drawChar(graphics, rightChar, rightX, y, 0);

        }
    }

    /**
     * A one-shot request for the track already started is skipped, so repeated paints do not
     * restart it. While sound is off nothing plays and `lastTone` stays as it is. After a looping
     * request `lastTone` becomes -1, so a later one-shot of the same track is not skipped.
     */
    public static void playTone(int track, int loop) {
        if (loop == 0 && lastTone == track || musicPlayer == null) {
            return;
        }

        if (soundDisabled == 0) {
            lastTone = track;
            musicPlayer.playTone(track, loop);
        }
        if (loop != 0 && lastTone > -1) {
            lastTone = -1;
        }
    }

    /**
     * Setting `lastTone` to -2 lets the next `playTone` start any track, including the one just
     * stopped.
     */
    private static void stopSound() {
        lastTone = -2;

        if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }
}
