/*
 * Runs a four-seat race board game on a MIDP canvas, in which pieces leave a yard, travel a
 * 40-field track and enter a four-field home row. All match state lives in static fields.
 * handleKey and handleMenuInput only turn keys into request flags or small counter changes.
 * updateGame advances a numbered state machine once per tick and consumes those flags. paintFrame
 * then repaints the whole screen or only the regions whose bits updateGame set in dirtyFlags.
 * loadResources must run before resetGame or loadState, and either of those before updateGame,
 * because they fill the tables, images and layout offsets everything else reads. The same class
 * also drives the setup menus, multi-tap name entry, the help pager, and writing and reading a
 * running match to a data stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LudoGame
{
	/**
	 * One shared generator serves the computer rolls, the computer move choice, the random start
	 * seat, the default high-score table and the names given to computer seats.
	 */
	private static Random random = new Random();
	/**
	 * Set by setScreenSize. resetGame and loadState derive offsetX and offsetY from these values
	 * to centre the 240x320 board layout, so setScreenSize has to be called before either of them.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static Text strings;
	/**
	 * One Menu object is reused for the end-of-game statistics, the help pages and the rule hints,
	 * which is why every user clears it and refills it before showing it.
	 */
	private static Menu dialogBox;
	/**
	 * The seat names shown during play, indexed by seat 0..3. Starting a game (menu id 67)
	 * overwrites them from customNames for humans and from defaultNames for computers, and
	 * loadState overwrites them from the stream.
	 */
	public static String[] playerNames = {
			"Silvia", "Gregor", "Mike", "Paula"
	};

	/**
	 * Called right after image arrays are dropped. It asks for a garbage collection and waits 50
	 * ms so the freed memory can be reclaimed before the next set is loaded, and it ignores an
	 * interrupted sleep.
	 */
	private static void pauseBriefly()
	{
		System.gc();
		try
		{
			Thread.sleep(50L);
		}
		catch(Exception _ex) { }
	}

	public static void setScreenSize(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
	}

	/**
	 * Seeds the shared high-score table with one entry per default name. Each score is taken from
	 * abs(nextInt() % 1500), which lies in 0..1499, and is then rounded down to a multiple of 100:
	 * 1234 becomes 1200, so every score lies in 0..1400. The table is saved once after all
	 * inserts.
	 */
	public static void initHighScores()
	{
		highScores = MainCanvas.scores;
		for (int i = 0; i < defaultNames.length; i++) {
			highScores.insert(defaultNames[i], Math.abs(random.nextInt() % 1500) / 100 * 100);
		}
		highScores.save();
	}

	/**
	 * paintTitle uses index 0 as the logo centred at the top, index 1 as the strip tiled and
	 * scrolled along the bottom, and index 2 as the picture in the lower-left corner.
	 */
	private static void loadTitleImages()
	{
		titleImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			titleImages[i] = Draw.loadImage((new StringBuffer("/ti")).append(i).toString());
		}
	}

	/**
	 * Only drops the references. The pause afterwards gives the collector a chance to free the
	 * images before the board set is loaded.
	 */
	private static void unloadTitleImages()
	{
		titleImages = null;
		pauseBriefly();
	}

	/**
	 * Loads the resources used on the board screen and is paired with unloadBoardImages.
	 * boardImages[0] is the board itself, while indices 1 and 2 are drawn by paintBoardTurn as
	 * frames of the board-turn animation. playerTiles holds one set of four tiles per
	 * boardRotation value.
	 */
	private static void loadBoardImages()
	{
		boardImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			boardImages[i] = Draw.loadImage((new StringBuffer("/bd")).append(i).toString());
		}
		homeTiles = new Image[4];
		for (int i = 0; i < 4; i++) {
			homeTiles[i] = Draw.loadImage((new StringBuffer("/hm")).append(i).toString());
		}
		playerTiles = new Image[4][4];
		for (int i = 0; i < 4; i++) {
			for (int r = 0; r < 4; r++) {
				// The resource name joins both indices, so seat or rotation 2 with tile 1 loads
				// "/pl21".
				playerTiles[i][r] = Draw.loadImage((new StringBuffer("/pl")).append(i).append(r).toString());
			}
		}
		buttonImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			buttonImages[i] = Draw.loadImage((new StringBuffer("/bt")).append(i).toString());
		}
		sliderImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			sliderImages[i] = Draw.loadImage((new StringBuffer("/sl")).append(i).toString());
		}
		namesHeaderImage = Draw.loadImage("/nh.png");
		computerMarkImage = Draw.loadImage("/cm.png");
		dieShadowImage = Draw.loadImage("/ds.png");
		// The frame sizes passed here must match the sizes the clipped painters test against, for
		// example 16x14 for tokenSpriteA and 11x19 for markerSprite.
		tokenSpriteA = new Sprite(Draw.loadImage("/fa.png"), 16, 14);
		tokenSpriteB = new Sprite(Draw.loadImage("/fb.png"), 14, 12);
		markerSprite = new Sprite(Draw.loadImage("/pc.png"), 11, 19);
		labelSprite = new Sprite(Draw.loadImage("/bb.png"), 20, 27);
		cursorSprite = new Sprite(Draw.loadImage("/mk.png"), 17, 14);
		numberSprite = new Sprite(Draw.loadImage("/df.png"), 30, 30);
		pipSprite = new Sprite(Draw.loadImage("/dr.png"), 30, 30);
		// The board size is kept so paintBackground can centre the board and can decide whether
		// the screen border outside it needs clearing.
		boardWidth = boardImages[0].getWidth();
		boardHeight = boardImages[0].getHeight();
	}

	/**
	 * Expects loadBoardImages to have run first, because it calls release on every sprite without
	 * checking for null. The plain images are just dropped, and pauseBriefly gives the collector
	 * time to free them.
	 */
	private static void unloadBoardImages()
	{
		boardImages = null;
		playerTiles = null;
		homeTiles = null;
		buttonImages = null;
		sliderImages = null;
		namesHeaderImage = null;
		computerMarkImage = null;
		dieShadowImage = null;
		tokenSpriteA.release();
		tokenSpriteB.release();
		markerSprite.release();
		labelSprite.release();
		cursorSprite.release();
		numberSprite.release();
		pipSprite.release();
		pauseBriefly();
	}

	/**
	 * Takes the shared sound, score, music, text and menu objects from MainCanvas, then loads the
	 * byte tables that map board fields to screen tiles, the title images, the small font and two
	 * tunes. The load bar is advanced to 70, 90, 95 and 100 percent along the way.
	 */
	public static void loadResources()
	{
		soundPlayer = MainCanvas.soundManager;
		highScores = MainCanvas.scores;
		midiPlayer = MainCanvas.musicPlayer;
		strings = MainCanvas.strings;
		dialogBox = MainCanvas.menuItems;
		MainCanvas.setLoadProgress(70);
		MainCanvas.setLoadProgress(90);
		// These tables are indexed either by screen tile or by logical position. walkPath holds
		// the 56 positions (40 track fields plus 16 home fields) in the order they are painted,
		// and pieceFrames picks the token frame for each position. labelSide, labelDir and
		// tileTurn give, per screen tile, where capture labels, piece pairs and hop offsets go.
		walkPath = Draw.loadBytes("/wp");
		pieceFrames = Draw.loadBytes("/pf");
		labelSide = Draw.loadBytes("/ls");
		labelDir = Draw.loadBytes("/ld");
		tileTurn = Draw.loadBytes("/tt");
		LudoGame.loadTitleImages();
		smallFontId = Draw.loadFont("/f1.png");
		// Font id 0 is the one used for menus, buttons and the statistics panel, and
		// paintNamesHeader switches to smallFontId for its header text.
		mainFontId = 0;
		Draw.setFont(mainFontId);
		MainCanvas.setLoadProgress(95);
		// The ids are kept for updateGame, which starts winMusicId once winPending and timerCount
		// allow it, and loseMusicId when losePending is set.
		winMusicId = midiPlayer.load("/ig.mid");
		loseMusicId = midiPlayer.load("/go.mid");
		LudoGame.pauseBriefly();
		MainCanvas.setLoadProgress(100);
	}

	/**
	 * Starts a fresh match from the current setup, meaning playerActive and ruleFlags. It clears
	 * every field, home row, counter and statistic, puts each active seat's pieces into its yard,
	 * and chooses a provisional current seat. It then swaps the title images for the board images.
	 * gameState 0 follows, where the real starting seat is drawn.
	 */
	public static void resetGame() {
		cheatTriggered = 0;
		sixRolled = 0;
		gameState = 0;
		boardRotation = 0;
		currentPlayer = -1;
		diceLeft = 0;
		extraMove = 0;
		moveSteps = -1;
		moveInProgress = 0;
		pieceTarget = -1;
		candidateIndex = 0;
		pieceChosen = 0;
		captureFlag = 0;
		captureTarget = -1;
		isHuman = 1;
		rollTimer = 0;
		onlyActivePlayer = 0;
		autoPlay = 0;
		moveTimer = 0;
		penaltyCount = 0;
		// Centres the fixed 240x320 layout on the actual screen. On a 176-pixel-wide screen
		// offsetX is (176 - 240) >> 1 = -32, so the board overhangs each side by 32 pixels.
		offsetX = screenWidth - 240 >> 1;
		offsetY = screenHeight - 320 >> 1;
		for (int r = 0; r < 4; r++) {
			yardPieces[r] = 0;
		}
		for (int r = 0; r < 40; r++) {
			for (int i = 0; i < 6; i++) {
				boardCells[r][i] = -1;
			}
		}
		for (int r = 0; r < 4; r++) {
			for (int i = 0; i < 4; i++) {
				for (int c = 0; c < 3; c++) {
					homeCells[r][i][c] = -1;
				}
			}
		}
		// When ruleFlags[3] is set, each active seat starts with one piece already on its own
		// start field at seat * 10 and three in the yard. Seat 2, for example, starts with a piece
		// on field 20.
		for (byte t = 0; t < 4; t = (byte)(t + 1)) {
			if (playerActive[t] != 0) {
				if (ruleFlags[3] == 1) {
					yardPieces[t] = 3;
					boardCells[t * 10][1] = t;
				} else {
					yardPieces[t] = 4;
				}
			}
		}
		// Any active seat is enough here, because state 0 replaces this choice with a randomly
		// drawn starting seat.
		for (byte t = 0; t < 4; t = (byte)(t + 1)) {
			if (playerActive[t] != 0) {
				currentPlayer = t;
				break;
			}
		}
		// Marks seats as still playing. Seats with playerActive 0 are marked as well, and
		// nextPlayer and checkWinCondition pass over them by also testing playerActive.
		for (int r = 0; r < 4; r++) {
			if (playerActive[r] != -1) {
				playerInGame[r] = 1;
			}
		}
		// Empty seats get a huge negative score so sortPlayersByScore places them last in
		// turnOrder, behind every real player.
		for (int r = 0; r < 4; r++) {
			if (playerActive[r] == 0) {
				playerScore[r] = -2147483647;
			} else {
				playerScore[r] = 0;
			}
			playerTimeMs[r] = 0L;
			playerSixes[r] = 0;
			playerTurns[r] = 0;
			turnOrder[r] = r;
		}
		sortPlayersByScore();
		lastPlayerShown = 0;
		dieTimerShown = 0;
		prevTarget = 0;
		prevMarkerX = 0;
		prevMarkerY = 0;
		capturePos = 0;
		homePos = 0;
		targetPos = 0;
		panelX = 0;
		panelY = 0;
		panelW = 0;
		panelH = 0;
		prevTokenStep = 0;
		prevTileStep = 0;
		prevFinalStep = 0;
		// Title and board images are never resident together, which keeps peak memory down. The
		// pause and the clearing of KeyMap.keyState keep a key still held from the menu from
		// acting in the match.
		unloadTitleImages();
		loadBoardImages();
		// With timerCount at 0, the first updateGame tick stops whatever music is playing and
		// starts the tune stored in winMusicId.
		winPending = 1;
		timerCount = 0;
		pauseBriefly();
		KeyMap.keyState = 0;
	}

	/**
	 * Leaves the board screen by swapping back to the title images, restoring the main font and
	 * stopping the music. It returns -1 in every case.
	 */
	public static int stopAndReload() {
		unloadBoardImages();
		loadTitleImages();
		Draw.setFont(mainFontId);
		if (midiPlayer != null) {
			midiPlayer.stop();
		}
		return -1;
	}

	/**
	 * Brings the board screen back with the running match kept. It reloads the board images,
	 * recomputes boardRotation from the turnBoard option and applies fastComputers. It then nudges
	 * any animation state and requests a full repaint.
	 */
	public static void prepareNextTurn() {
		unloadTitleImages();
		loadBoardImages();
		if (turnBoard == 1) {
			boardRotation = currentPlayer;
		} else {
			boardRotation = 0;
		}
		if (fastComputers == 1) {
			autoPlay = 1;
		}
		// States 5, 8, 12 and 17 finish their animation when actionPressed is set, so a resumed
		// animation jumps straight to its end. In state 15 the statistics text is rebuilt because
		// dialogBox may have been reused in the meantime.
		if (gameState == 8 || gameState == 17 || gameState == 5 || gameState == 12) {
			actionPressed = 1;
		} else if (gameState == 15) {
			showPlayerStats(turnOrder[playerCursor]);
		}
		winPending = 1;
		timerCount = 0;
		// A roll that was still tumbling is settled at once (dieTimer 0), so the die face is drawn
		// immediately.
		if (gameState == 2 && moveInProgress == 1) {
			dieTimer = 0;
			dieTimerShown = 13;
		}
		// Bit 0x200000 makes the next paintFrame redraw the whole screen.
		dirtyFlags |= 0x200000;
		KeyMap.keyState = 0;
	}

	/**
	 * The strip image is drawn screenWidth / titleW + 2 times, shifted left by scrollX. scrollX
	 * drops by one pixel per call and resets after one tile width. With a 176-pixel screen and
	 * 50-pixel tiles, five copies cover 250 pixels, which still fills the screen when the shift
	 * reaches -49. The method returns 0 in every case.
	 */
	public static int paintTitle(Graphics g, boolean partial) {
		Draw.setColor(g, 16711680);
		Draw.fillRect(g, 0, 0, screenWidth, screenHeight);
		int h = screenHeight - titleImages[1].getHeight();
		int titleW = titleImages[1].getWidth();
		for (int i = 0; i < screenWidth / titleW + 2; i++) {
			Draw.drawImage(g, titleImages[1], scrollX + titleW * i, h, 20);
		}
		int cx = screenWidth - titleImages[0].getWidth() >> 1;
		Draw.drawImage(g, titleImages[0], cx, 0, 20);
		scrollX--;
		if (scrollX <= -titleW) {
			scrollX = 0;
		}
		int y3 = screenHeight - titleImages[2].getHeight() - 2;
		Draw.drawImage(g, titleImages[2], 2, y3, 20);
		// Resets the clip to the full screen so that whatever paints next is not cut to an older
		// clip region.
		g.setClip(0, 0, screenWidth, screenHeight);
		return 0;
	}

	/**
	 * Reached through the second cheat sequence. It empties the track and all home rows and leaves
	 * no pieces in the yards. Each active seat gets three pieces on home fields 1..3 and one piece
	 * six fields before its home entry. The turn then restarts in state 2 with a single roll.
	 */
	private static void restartRound() {
		for (int i = 0; i < 40; i++) {
			for (int s = 0; s < 6; s++) {
				boardCells[i][s] = -1;
			}
		}
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				for (int k = 0; k < 3; k++) {
					homeCells[r][c][k] = -1;
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			yardPieces[i] = 0;
		}
		for (byte t = 0; t < 4; t = (byte)(t + 1)) {
			if (playerActive[t] != 0) {
				for (int s = 1; s < 4; s++) {
					homeCells[t][s][1] = t;
				}
				// (t * 10 + 34) % 40 puts seat 0 on field 34 and seat 1 on field 4, six fields
				// before each seat's entry at t * 10.
				boardCells[(t * 10 + 34) % 40][1] = t;
			}
		}
		if (gameState == 2 && moveInProgress == 1) {
			dieTimer = 0;
			dieTimerShown = 0;
		}
		captureTarget = 0;
		captureFlag = 0;
		extraMove = 0;
		diceLeft = 1;
		pieceTarget = -1;
		gameState = 2;
		dirtyFlags |= 0x200000;
	}

	/**
	 * Keeps the last keyHistory.length keys by shifting the buffer left and appending the new key.
	 * The tail of the buffer is then compared with every sequence in cheatCodes. Sequence 0 lets
	 * the die value be chosen with the arrow keys in state 2. Sequence 1 calls restartRound.
	 * Either one sets cheatTriggered, and finishGame then keeps the match out of the high-score
	 * table.
	 */
	private static void checkCheatCode(int keyCode) {
		int i;
		for (i = 0; i < keyHistory.length - 1; i++) {
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[i] = (byte)keyCode;
		for (int code = 0; code < cheatCodes.length; code++) {
			int j;
			// The empty loop body is intentional: j ends at the first mismatch, so only a
			// full-length match reaches the test below.
			for (j = 0; j < cheatCodes[code].length && cheatCodes[code][j] == keyHistory[(keyHistory.length - cheatCodes[code].length) + j]; j++) {
				;
			}
			if (j == cheatCodes[code].length) {
				switch (code) {
				case 0:
					sixRolled = 1;
					break;

				case 1:
					restartRound();
					break;
				}
				cheatTriggered = 1;
			}
		}
	}

	/**
	 * Turns a key into request flags for the current gameState and never moves pieces itself,
	 * because updateGame consumes every flag on its next tick. Every key is first fed to
	 * checkCheatCode. During a computer's turn the keys can only hurry the computer along.
	 */
	public static void handleKey(int keyCode) {
		checkCheatCode(keyCode);
		// Computer turn outside the end screens. Fire stops a tumbling die, or, once the die is
		// still, zeroes the roll and move delays so the computer acts on the next tick. In states
		// that wait for actionPressed, fire also sets that flag.
		if (isHuman == 0 && gameState != 14 && gameState != 15) {
			if (KeyMap.isFire(keyCode)) {
				if (dieTimer == 0) {
					rollTimer = 0;
					moveTimer = 0;
				} else {
					dieTimer = 0;
				}
				if (gameState == 8 || gameState == 17 || gameState == 5 || gameState == 12) {
					actionPressed = 1;
				}
				dirtyFlags |= 2;
			} else if (keyCode == Canvas.KEY_POUND && autoPlay == 0) {
				autoPlay = 1;
				pendingSkip = 1;
				if (dieTimer == 0) {
					rollTimer = 0;
					moveTimer = 0;
				} else {
					dieTimer = 0;
				}
				if (gameState == 8 || gameState == 5 || gameState == 12) {
					actionPressed = 1;
				}
				dirtyFlags |= 2;
			}
		} else if (gameState == 0) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 1) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 2) {
			if (KeyMap.isFire(keyCode)) {
				if (dieTimer == 0) {
					actionPressed = 1;
				} else {
					dieTimer = 0;
				}
			} else if (sixRolled == 1 && dieTimer == 0 && moveInProgress == 1) {
				if (KeyMap.isUp(keyCode) || KeyMap.isRight(keyCode)) {
					moveSteps++;
					if (moveSteps == 7) {
						moveSteps = 1;
					}
				} else if (KeyMap.isDown(keyCode) || KeyMap.isLeft(keyCode)) {
					moveSteps--;
					if (moveSteps == 0) {
						moveSteps = 6;
					}
				}
				dirtyFlags |= 2;
			}
		} else if (gameState == 3) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 4) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 5) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 7) {
			// In state 7, up and right set leftKey and down and left set rightKey. updateGame
			// turns leftKey into the next candidate piece and rightKey into the previous one.
			if (KeyMap.isUp(keyCode) || KeyMap.isRight(keyCode)) {
				leftKey = 1;
			} else if (KeyMap.isDown(keyCode) || KeyMap.isLeft(keyCode)) {
				rightKey = 1;
			} else if (KeyMap.isFire(keyCode)) {
				selectKey = 1;
			}
		} else if (gameState == 8) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 10) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 11) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 12) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 13) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 14) {
			if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 15) {
			// On the statistics screen, prevPlayerKey steps the page cursor forward through
			// turnOrder and nextPlayerKey steps it back.
			if (KeyMap.isUp(keyCode) || KeyMap.isRight(keyCode)) {
				prevPlayerKey = 1;
			} else if (KeyMap.isDown(keyCode) || KeyMap.isLeft(keyCode)) {
				nextPlayerKey = 1;
			} else if (KeyMap.isFire(keyCode)) {
				actionPressed = 1;
			}
		} else if (gameState == 17 && KeyMap.isFire(keyCode)) {
			actionPressed = 1;
		}
	}

	/**
	 * Negative totals are clamped, so a seat with 30 points that loses 50 ends at 0. The ranking
	 * is re-sorted after every change so the names header stays current.
	 */
	private static void addScore(int player, int points) {
		playerScore[player] += points;
		if (playerScore[player] < 0) {
			playerScore[player] = 0;
		}
		sortPlayersByScore();
	}

	/**
	 * Starts the new seat's turn. If turnBoard is on, the board is rotated so that seat's corner
	 * is shown at the bottom and the three-tick animation of state 16 plays before state 1.
	 * Otherwise the board stays unrotated and state 1 begins at once.
	 */
	private static void advanceTurn() {
		if (turnBoard == 1) {
			animStep = 1;
			boardRotation = currentPlayer;
			gameState = 16;
			dirtyFlags |= 0x200000;
		} else {
			boardRotation = 0;
			gameState = 1;
			setRollTimer();
			dirtyFlags |= 0x4000;
		}
	}

	/**
	 * Counts the current seat's occupied home fields, and four means the seat has finished.
	 * Finishing bonuses fall with finishing order: 1500, then 650, then 350, and nothing for later
	 * finishers. penaltyCount counts the seats finished so far. Returns 1 only when a single
	 * active seat is left, which ends the match.
	 */
	private static byte checkWinCondition() {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (homeCells[currentPlayer][i][1] != -1) {
				count++;
			}
		}
		if (count == 4) {
			if (penaltyCount == 0) {
				addScore(currentPlayer, 1500);
			} else if (penaltyCount == 1) {
				addScore(currentPlayer, 650);
			} else if (penaltyCount == 2) {
				addScore(currentPlayer, 350);
			}
			penaltyCount++;
			playerInGame[currentPlayer] = 0;
			int remaining = 0;
			// onlyActivePlayer stays 1 when no human seat (playerActive 1) is still playing, so
			// nextPlayer then puts the remaining computers on autoPlay.
			onlyActivePlayer = 1;
			for (int r = 0; r < 4; r++) {
				if (playerInGame[r] == 1 && playerActive[r] != 0) {
					remaining++;
				}
				if (playerInGame[r] == 1 && playerActive[r] == 1) {
					onlyActivePlayer = 0;
				}
			}
			// The last remaining seat is ranked next. After one finisher it gets 650, after two it
			// gets 350, and after three it gets 150. For example, with two players, the winner
			// gets 1500 and the other gets 650.
			if (remaining == 1) {
				int i = 0;
				while (i < 4) {
					if (playerInGame[i] != 1) {
						i++;
						continue;
					}
					if (penaltyCount == 1) {
						addScore(i, 650);
					} else if (penaltyCount == 2) {
						addScore(i, 350);
					} else {
						addScore(i, 150);
					}
					break;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Sets the number of ticks a computer waits before acting: 8 plus abs(nextInt() % 3), so 8..10
	 * ticks, or 0 in autoPlay.
	 */
	private static void setRollTimer() {
		if (autoPlay == 1) {
			rollTimer = 0;
		} else {
			rollTimer = 8 + Math.abs(random.nextInt() % 3);
		}
	}

	/**
	 * Gives state 7 its pacing. At 4 the computer picks a piece, which shows the cursor, it counts
	 * down, and it commits at 0. In autoPlay the countdown starts at 0, so the pick and the commit
	 * happen on consecutive ticks.
	 */
	private static void setMoveTimer() {
		if (autoPlay == 1) {
			moveTimer = 0;
		} else {
			moveTimer = 4;
		}
	}

	/**
	 * The roll delay is held while the die animation runs, so a computer's wait starts only after
	 * its die has landed.
	 */
	private static void decrementTimer() {
		if (rollTimer > 0 && dieTimer == 0) {
			rollTimer--;
		}
	}

	// Computer move choice: rates every candidate piece and picks the highest score.
	private static void chooseBestPiece() {
		// A free slot scores -1. A track move earns 1 if it lands on an empty field without
		// passing a foreign piece, and 10 if it lands on an opponent (skipped when abs(nextInt() %
		// 8) equals 5, so 7 times in 8). It earns 1 if an opponent stands within seven fields
		// behind, 2 if the move enters the home row, and 1 for each other seat's start field it
		// occupies while that seat still has yard pieces. With ruleFlags[1] set, a home-row move
		// earns 3.
		int scores[] = new int[4];
		for (int r = 0; r < 4; r++) {
			scores[r] = -1;
			if (candidatePos[r] == -1) {
				continue;
			}
			scores[r] = 0;
			if (candidatePos[r] <= 39) {
				int target = candidatePos[r] + moveSteps;
				// True when the move stays on the track and does not turn into this seat's home
				// row. Seat 0 enters its home row past field 39 rather than at field 0.
				if ((candidatePos[r] >= currentPlayer * 10 || target < currentPlayer * 10) && (currentPlayer != 0 || target <= 39)) {
					if (boardCells[target % 40][1] == -1) {
						int clear = 1;
						for (int s = 1; s < moveSteps; s++) {
							if (boardCells[(candidatePos[r] + s) % 40][1] != -1 && boardCells[(candidatePos[r] + s) % 40][1] != currentPlayer) {
								clear = 0;
								break;
							}
						}

						if (clear == 1) {
							scores[r]++;
						}
					} else if (Math.abs(random.nextInt() % 8) != 5) {
						scores[r] += 10;
					}
				}
				// Scans the seven fields behind the piece, wrapping around the track. For a piece
				// on field 3 that is fields 36 to 39 and then 0 to 2.
				int checkStart = ((candidatePos[r] - 7) + 40) % 40;
				for (int s = 0; s < 7; s++) {
					int cell = (checkStart + s) % 40;
					// The extra tests ignore an opponent whose own path would turn into its home
					// row before it reaches this piece, so only pieces that can actually catch up
					// add to the score.
					if (boardCells[cell][1] != -1 && boardCells[cell][1] != currentPlayer && (cell >= boardCells[cell][1] * 10 || candidatePos[r] <= boardCells[cell][1] * 10) && (boardCells[cell][1] != 0 || candidatePos[r] <= 0 || cell < 34)) {
						scores[r]++;
						break;
					}
				}
				if ((candidatePos[r] < currentPlayer * 10 && target >= currentPlayer * 10) || (currentPlayer == 0 && target > 39)) {
					scores[r] += 2;
				}
				for (int s = 0; s < 4; s++) {
					if (candidatePos[r] == s * 10 && candidatePos[r] != currentPlayer * 10 && yardPieces[s] != 0) {
						scores[r]++;
					}
				}

			} else if (ruleFlags[1] == 1) {
				scores[r] += 3;
			}
		}

		// The strict comparison keeps the earliest candidate on a tie. When every slot is empty,
		// pieceTarget stays candidatePos[0].
		int best = scores[0];
		pieceTarget = candidatePos[0];
		for (int r = 0; r < 4; r++) {
			if (scores[r] > best) {
				best = scores[r];
				pieceTarget = candidatePos[r];
			}
		}

	}

	/**
	 * Starts the 14-tick die animation unless a computer is in autoPlay. A human roll uses the
	 * range chosen on the slider: with rollRange 3 and rollMin 1, abs(nextInt()) % 300 / 100 lies
	 * in 0..2, which gives 1..3. A computer always draws 1..6 the same way with range 6.
	 */
	private static int rollDice() {
		if (autoPlay == 1 && isHuman == 0) {
			dieTimer = 0;
		} else {
			dieTimer = 14;
			dieTimerShown = 14;
		}
		if (isHuman == 1) {
			return Math.abs(random.nextInt()) % (rollRange * 100) / 100 + rollMin;
		} else {
			return Math.abs(random.nextInt()) % 600 / 100 + 1;
		}
	}

	/**
	 * Moves to the next seat in cyclic order, skipping empty seats and seats that have finished.
	 * autoPlay is then set again: on under fastComputers or when only computers are left, off
	 * otherwise.
	 */
	private static void nextPlayer() {
		do {
			isHuman = 1;
			currentPlayer++;
			currentPlayer %= 4;
		} while (playerActive[currentPlayer] == 0 || playerInGame[currentPlayer] != 1);
		if (playerActive[currentPlayer] == 2) {
			isHuman = 0;
		}
		if (fastComputers == 1) {
			autoPlay = 1;
		} else if (onlyActivePlayer == 1) {
			autoPlay = 1;
		} else if (pendingSkip == 1) {
			autoPlay = 0;
			pendingSkip = 0;
		} else {
			autoPlay = 0;
		}
	}

	/**
	 * Handles one capture at a time. The first field whose slot [3] holds a captured seat moves it
	 * to slot [4] (the next label phase), vibrates, and records homePos so paintFrame can repaint
	 * that field. Returns 1 so the caller enters the state 17 send-home animation, and 0 when no
	 * capture is pending.
	 */
	private static byte sendOpponentHome() {
		for (int i = 0; i < 40; i++) {
			if (boardCells[i][3] != -1) {
				boardCells[i][4] = boardCells[i][3];
				boardCells[i][3] = -1;
				SoundPlayer.vibrate(200);
				dirtyFlags |= 0x40000;
				homePos = i;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Hands the chosen move to the walking state 8 through nextPos and stepsLeft. It also hides
	 * the selection cursor by setting pieceTarget to -1, and restarts the animation counter.
	 */
	private static void saveSelection() {
		stepsLeft = moveSteps;
		nextPos = pieceTarget;
		pieceTarget = -1;
		stepCounter = 0;
	}

	// Positions 0..39 are the main track, 40 + player * 10 + n is field n of the player's home row.
	private static int movePiece(int pos, int steps) {
		// Settles the piece in one go. If the target crosses this seat's entry, the piece goes to
		// home field h and the seat scores 10: for seat 1 moving 4 from field 8, the target is 12
		// and h is 2, so the result is 52. Otherwise a foreign piece on the target field is
		// captured, giving +10 to the mover and -50 to the victim, and the victim is put into slot
		// [3] for the send-home animation.
		if (pos <= 39) {
			boardCells[pos][2] = -1;
			int target = pos + steps;
			if ((pos < currentPlayer * 10 && target >= currentPlayer * 10) || (currentPlayer == 0 && target > 39)) {
				addScore(currentPlayer, 10);
				int h = (target - currentPlayer * 10) % 40;
				homeCells[currentPlayer][h][1] = currentPlayer;
				return 40 + currentPlayer * 10 + h;
			} else {
				int t = target % 40;
				if (boardCells[t][1] != -1 && boardCells[t][1] != currentPlayer) {
					addScore(currentPlayer, 10);
					addScore(boardCells[t][1], -50);
					boardCells[t][3] = boardCells[t][1];
					// Clearing captureFlag here means the forced-capture penalty of state 11 can
					// only happen when the capturing move was not the one made.
					captureFlag = 0;
					SoundPlayer.vibrate(200);
				}
				// With the pairs rule (ruleFlags[4]), landing on one's own piece forms a pair in
				// slot [0] and empties slot [1]. The capture test above already ran, so slot [1]
				// holds the mover's own seat at this point only if the mover owned it before the
				// move.
				if (ruleFlags[4] == 1 && boardCells[t][1] == currentPlayer) {
					boardCells[t][1] = -1;
					boardCells[t][0] = currentPlayer;
				} else {
					boardCells[t][1] = currentPlayer;
				}
				return t;
			}
		} else {
			// A home-row position encodes its field in the last digit: position 52 is field 2, and
			// moving it 1 step gives 53.
			homeCells[currentPlayer][pos % 10][2] = -1;
			homeCells[currentPlayer][(pos % 10) + steps][1] = currentPlayer;
			return 40 + currentPlayer * 10 + (pos % 10) + steps;
		}
	}

	/**
	 * Advances the moving piece, which lives only in slot [2] of the field or home cell, by a
	 * single field for the walking animation and stores where it now is in nextPos. Seat 1
	 * stepping from field 9 reaches 10, which is its entry, so h is 0 and nextPos becomes 50.
	 */
	private static void movePieceOneStep(int pos) {
		if (pos <= 39) {
			boardCells[pos][2] = -1;
			int target = pos + 1;
			if ((pos < currentPlayer * 10 && target >= currentPlayer * 10) || (currentPlayer == 0 && target > 39)) {
				addScore(currentPlayer, 10);
				int h = (target - currentPlayer * 10) % 40;
				homeCells[currentPlayer][h][2] = currentPlayer;
				nextPos = currentPlayer * 10 + 40 + h;
			} else {
				boardCells[target % 40][2] = currentPlayer;
				nextPos = target % 40;
			}
		} else {
			homeCells[currentPlayer][pos % 10][2] = -1;
			homeCells[currentPlayer][(pos % 10) + 1][2] = currentPlayer;
			nextPos = pos + 1;
		}
	}

	/**
	 * Returns 1 when the seat's start field holds neither its own resting piece nor, under the
	 * pairs rule, an own pair. On a six, updateGame uses exactly this test to decide whether a
	 * yard piece comes out.
	 */
	private static byte isStartBlocked(int player) {
		if (boardCells[player * 10][1] != player && (ruleFlags[4] != 1 || boardCells[player * 10][0] == -1)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Decides whether a move of the given steps is legal. On the track, the pairs rule makes any
	 * pair on a passed or landed-on field block the move. Crossing the entry leads to home field
	 * h, which must lie in 0..3 and be free of the seat's own piece. With ruleFlags[1] set, every
	 * home field from 0 up to h must be free, so the piece cannot jump its own pieces. Inside the
	 * home row, field plus steps must stay at or below 3.
	 */
	private static byte canMoveTo(int player, int pos, int steps) {
		if (pos <= 39) {
			int target = pos + steps;
			if (ruleFlags[4] == 1) {
				for (byte s = 1; s <= steps; s++) {
					// Stops scanning at the field where the path turns off the track into the home
					// row, because pairs only block track fields.
					if ((pos >= player * 10 || pos + s < player * 10) && (player != 0 || pos + s <= 39)) {
						if (boardCells[(pos + s) % 40][0] != -1) {
							return 0;
						}
					} else {
						break;
					}
				}
			}
			if ((pos < player * 10 && target >= player * 10) || (player == 0 && target > 39)) {
				// Seat 2 moving 5 from field 18 reaches 23, so h = 3, the last home field. A move
				// reaching 24 gives h = 4, which is refused.
				int h = (target - player * 10) % 40;
				if (h <= 3) {
					if (ruleFlags[1] == 0) {
						if (homeCells[player][h][1] == player) {
							return 0;
						}
					} else {
						for (int h1 = 0; h1 <= h; h1++) {
							if (homeCells[player][h1][1] == player) {
								return 0;
							}
						}
					}
					return 1;
				} else {
					return 0;
				}
			} else {
				int cell = (pos + steps) % 40;
				// Landing on one's own piece is refused unless the pairs rule allows forming a
				// pair there.
				if (boardCells[cell][1] != player || ruleFlags[4] == 1) {
					return 1;
				} else {
					return 0;
				}
			}
		} else {
			if ((pos % 10) + steps <= 3) {
				if (ruleFlags[1] == 0) {
					if (homeCells[player][(pos % 10) + steps][1] == player) {
						return 0;
					}
				} else {
					for (int s = 1; s <= steps; s++) {
						if (homeCells[player][(pos % 10) + s][1] == player) {
							return 0;
						}
					}
				}
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Returns 1 only for a track move that ends on an opponent's resting piece, meaning a capture.
	 * Moves into or within the home row never count. selectPieces uses it to enforce the capture
	 * rule.
	 */
	private static byte isCellBlocked(int pos) {
		if (pos <= 39) {
			int target = pos + moveSteps;
			if ((pos < currentPlayer * 10 && target >= currentPlayer * 10) || (currentPlayer == 0 && target > 39)) {
				return 0;
			}
			if (boardCells[target % 40][1] != -1 && boardCells[target % 40][1] != currentPlayer) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Fills candidatePos with the seat's movable pieces, leaving -1 in unused slots. Returns 0
	 * when there are none, in which case updateGame shows the no-move state. If the seat has
	 * pieces in its yard and an own piece on its start field can move, that piece is the only
	 * candidate, so the start field gets cleared.
	 */
	private static byte selectPieces() {
		int r;
		for (r = 0; r < 4; r++) {
			candidatePos[r] = -1;
		}

		candidateIndex = -1;
		if (boardCells[currentPlayer * 10][1] == currentPlayer && canMoveTo(currentPlayer, currentPlayer * 10, moveSteps) == 1 && yardPieces[currentPlayer] != 0) {
			candidatePos[0] = currentPlayer * 10;
			pieceTarget = candidatePos[0];
			candidateIndex = 0;
			prevTarget = -1;
			return 1;
		}
		// The order is track fields first, then the home row, with candidateIndex used as the
		// write position. The scan also matches fields where the seat's pair sits in slot [0].
		for (r = 0; r < 40; r++) {
			if ((boardCells[r][1] != currentPlayer && boardCells[r][0] != currentPlayer) || canMoveTo(currentPlayer, r, moveSteps) != 1) {
				continue;
			}
			candidateIndex++;
			candidatePos[candidateIndex] = r;
		}

		for (r = 0; r < 4; r++) {
			if (homeCells[currentPlayer][r][1] == currentPlayer && canMoveTo(currentPlayer, 40 + currentPlayer * 10 + r, moveSteps) == 1) {
				candidateIndex++;
				candidatePos[candidateIndex] = 40 + currentPlayer * 10 + r;
			}
		}

		if (candidateIndex == -1) {
			pieceChosen = 0;
			return 0;
		}
		// The preselected piece is the one furthest from the seat's start, measured as (pos - seat
		// * 10 + 40) % 40. For seat 1, pieces on 12 and 5 measure 2 and 35, so the piece on 5 is
		// preselected.
		candidateIndex = 0;
		pieceTarget = candidatePos[0];
		prevTarget = -1;
		for (r = 1; r < 4; r++) {
			if (candidatePos[r] == -1) {
				continue;
			}
			if ((candidatePos[r] - currentPlayer * 10 + 40) % 40 > (pieceTarget - currentPlayer * 10 + 40) % 40) {
				pieceTarget = candidatePos[r];
				candidateIndex = r;
			}
		}

		// Under the capture rule, captureFlag and captureTarget record the furthest candidate that
		// could capture. State 9 later penalises the seat if that capture was not made.
		if (ruleFlags[2] == 1) {
			captureFlag = 0;
			captureTarget = -1;
			int bestDist = -1;
			for (r = 0; r < 4; r++) {
				if (candidatePos[r] != -1 && isCellBlocked(candidatePos[r]) == 1) {
					if ((candidatePos[r] - currentPlayer * 10 + 40) % 40 > bestDist) {
						captureFlag = 1;
						captureTarget = candidatePos[r];
						bestDist = (candidatePos[r] - currentPlayer * 10 + 40) % 40;
					}
				}
			}

		}
		return 1;
	}

	/**
	 * Bubble sort, highest score first, on a copy of the scores. turnOrder ends up listing the
	 * seats by rank. Because swaps happen only on a strictly greater score, ties keep the lower
	 * seat first. Any swap sets bit 0x2000, so the names header is repainted.
	 */
	private static void sortPlayersByScore() {
		int pass = 0;
		int[] scores = new int[4];
		for (int r = 0; r < 4; r++) {
			scores[r] = playerScore[r];
			turnOrder[r] = r;
		}

		boolean sorted;
		do {
			sorted = true;
			for (int i = 1; i < 4 - pass; i++) {
				if (scores[i] > scores[i - 1]) {
					int t = scores[i];
					scores[i] = scores[i - 1];
					scores[i - 1] = t;
					t = turnOrder[i];
					turnOrder[i] = turnOrder[i - 1];
					turnOrder[i - 1] = t;
					sorted = false;
					dirtyFlags |= 0x2000;
				}
			}

			pass++;
		} while (!sorted);
	}

	/**
	 * Moves the slider marker one position per tick between 0 and 14, turning around at each end.
	 * hopCount rises each time the marker is on its start position, including the first call. A
	 * marker starting in the middle passes its start twice per round trip, so 3 means one full
	 * trip. A marker starting at an end passes it once per trip, so 2 is enough. Either way
	 * hopDone is set after one round trip.
	 */
	private static void updateHop() {
		if (hopIndex == hopStart) {
			hopCount++;
		}
		if (hopCount == 3 || hopCount == 2 && (hopStart == 0 || hopStart == 14)) {
			hopDone = 1;
		} else {
			if (hopIndex == 0) {
				hopDir = 1;
			} else if (hopIndex == 14) {
				hopDir = 0;
			}
			if (hopDir == 1) {
				hopIndex++;
			} else {
				hopIndex--;
			}
		}
	}

	public static void updateGame() {
		// timerCount delays the tune by that many ticks, and resetGame and prepareNextTurn set it
		// to 0 so the tune starts on the next tick.
		if (winPending == 1) {
			timerCount--;
			if (timerCount <= 0) {
				winPending = 0;
				midiPlayer.stop();
				MainCanvas.playTone(winMusicId, 0);
			}
		}
		if (losePending == 1) {
			losePending = 0;
			midiPlayer.stop();
			MainCanvas.playTone(loseMusicId, 1);
		}
		// Drawing the starting seat. The loop runs 3 to 6 times and keeps the last active seat it
		// visits. With all seats active and 5 steps, i ends at 4, which gives seat 0. With only
		// seats 0 and 1 active and 4 steps, the last active visit is i = 1. Seat 0 goes straight
		// to state 1, while any other seat goes through advanceTurn so the board can turn to it.
		if (gameState == 0) {
			if (actionPressed == 1) {
				actionPressed = 0;
				int nSteps = 3 + Math.abs(random.nextInt() % 4);
				for (int i = 0; i < nSteps; i++) {
					if (playerActive[i % 4] != 0) {
						currentPlayer = (byte)(i % 4);
					}
				}

				if (playerActive[currentPlayer] == 1) {
					isHuman = 1;
				} else {
					isHuman = 0;
					if (fastComputers == 1) {
						autoPlay = 1;
					}
				}
				if (currentPlayer == 0) {
					gameState = 1;
				} else {
					advanceTurn();
				}
				setRollTimer();
				dirtyFlags |= 0x4000;
			}
		} else
		if (gameState == 1) {
			if (actionPressed == 1 || isHuman == 0 && rollTimer == 0) {
				if (ruleFlags[0] == 1) {
					if (yardPieces[currentPlayer] == 4 || yardPieces[currentPlayer] == 3 && homeCells[currentPlayer][3][1] != -1 || yardPieces[currentPlayer] == 2 && homeCells[currentPlayer][3][1] != -1 && homeCells[currentPlayer][2][1] != -1 || yardPieces[currentPlayer] == 1 && homeCells[currentPlayer][3][1] != -1 && homeCells[currentPlayer][2][1] != -1 && homeCells[currentPlayer][1][1] != -1) {
						diceLeft = 3;
						extraMove = 1;
					} else {
						diceLeft = 1;
						extraMove = 0;
					}
				} else {
					diceLeft = 1;
				}
				gameState = 2;
				actionPressed = 0;
				setRollTimer();
				playerTurns[currentPlayer]++;
				dirtyFlags |= 0x4000;
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 2) {
			if (actionPressed == 1 || isHuman == 0 && rollTimer == 0 && dieTimer == 0) {
				if (moveInProgress == 0) {
					pieceChosen = 0;
					moveInProgress = 1;
					diceLeft--;
					if (isHuman == 1) {
						hopIndex = (byte)Math.abs(random.nextInt() % 15);
						hopDir = (byte)Math.abs(random.nextInt() % 2);
						hopDone = 0;
						hopStart = hopIndex;
						hopCount = 0;
						gameState = 3;
						dirtyFlags |= 0x20000;
						dirtyFlags |= 0x4000;
					} else {
						moveSteps = rollDice();
					}
				} else {
					// A six earns 10 points and sets pieceChosen, which means the seat rolls again
					// after moving. If the yard is not empty and the start field is free, a piece
					// comes out through states 4 and 5. Otherwise a piece is chosen in state 7, or
					// state 13 reports that no move is possible.
					if (moveSteps == 6) {
						addScore(currentPlayer, 10);
						pieceChosen = 1;
						if (yardPieces[currentPlayer] != 0 && isStartBlocked(currentPlayer) == 1) {
							gameState = 4;
							extraMove = 0;
						} else if (selectPieces() == 1) {
							gameState = 7;
							setMoveTimer();
						} else {
							gameState = 13;
						}
						playerSixes[currentPlayer]++;
					} else if (yardPieces[currentPlayer] == 4) {
						gameState = 13;
						setRollTimer();
					} else if (selectPieces() == 1) {
						gameState = 7;
						setMoveTimer();
					} else {
						gameState = 13;
					}
					if (isHuman == 1) {
						dirtyFlags |= 0x4000;
					}
					dirtyFlags |= 2;
					moveInProgress = 0;
				}
				actionPressed = 0;
				setRollTimer();
			}
			// Counts down the die tumble. paintDie shows the final face once dieTimer reaches 0.
			if (dieTimer > 0) {
				dieTimer--;
			}
			if (moveInProgress == 1) {
				dirtyFlags |= 2;
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 3) {
			if (actionPressed == 1 || hopDone == 1) {
				actionPressed = 0;
				// actionPressed was cleared just above, so this branch depends only on whether the
				// slider ran out on its own.
				if (hopDone == 1 && actionPressed == 0) {
					rollMin = 1;
					rollRange = 6;
				} else if (hopIndex == 0 || hopIndex == 14) {
					rollMin = 1;
					rollRange = 3;
				} else if (hopIndex == 7) {
					rollMin = 3;
					rollRange = 4;
				} else {
					rollMin = 1;
					rollRange = 6;
				}
				moveSteps = rollDice();
				dieTimer--;
				gameState = 2;
				dirtyFlags |= 0x4000;
				dirtyFlags |= 2;
			}
			updateHop();
			dirtyFlags |= 0x20000;
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 4) {
			if (actionPressed == 1 || isHuman == 0 && rollTimer == 0) {
				actionPressed = 0;
				stepCounter = 0;
				gameState = 5;
				if (isHuman == 1) {
					dirtyFlags |= 0x4000;
				}
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 5) {
			if (stepCounter == 0) {
				yardPieces[currentPlayer]--;
				int i = (currentPlayer * 4 + 16 - boardRotation * 4) % 16;
				for (int r = 0; r < 4; r++) {
					if (stepRing[i + r] == yardPieces[currentPlayer]) {
						i += r;
						break;
					}
				}

				tokenX = cellX[i] + offsetX;
				tokenY = cellY[i] + offsetY;
				int h = (currentPlayer * 10 + 40 - boardRotation * 10) % 40;
				// One quarter of the distance per step, so steps 1 to 3 are hop positions and the
				// fourth position is the start tile itself.
				stepDx = (tileX[h] - cellX[i]) / 4;
				stepDy = (tileY[h] - cellY[i]) / 4;
				stepCounter = 1;
				prevTokenStep = 1;
				dirtyFlags |= 8;
				dirtyFlags |= 4;
			}
			// The animation ends after step 3, or at once on fire or under computer autoPlay. A
			// foreign piece already on the start field is put into slot [3] as captured. Unlike
			// movePiece, this capture changes no scores.
			if (stepCounter == 3 || actionPressed == 1 || autoPlay == 1 && isHuman == 0) {
				actionPressed = 0;
				if (boardCells[currentPlayer * 10][1] != -1) {
					boardCells[currentPlayer * 10][3] = boardCells[currentPlayer * 10][1];
				}
				boardCells[currentPlayer * 10][1] = currentPlayer;
				gameState = 6;
				dirtyFlags |= 0x10;
				dirtyFlags |= 4;
			} else {
				stepCounter++;
				dirtyFlags |= 4;
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 6) {
			if (sendOpponentHome() == 1) {
				pendingState = 6;
				stepCounter = 0;
				gameState = 17;
			} else if (pieceChosen == 1) {
				gameState = 2;
			} else {
				gameState = 10;
			}
			setRollTimer();
			if (isHuman == 1) {
				dirtyFlags |= 0x4000;
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 7) {
			if (isHuman == 0 && rollTimer == 0) {
				if (autoPlay == 1 && moveTimer == 0 || autoPlay == 0 && moveTimer == 4) {
					chooseBestPiece();
					moveTimer--;
				} else if (moveTimer <= 0) {
					saveSelection();
					gameState = 8;
					setRollTimer();
				} else {
					moveTimer--;
				}
			} else if (isHuman == 1) {
				if (leftKey == 1) {
					do {
						candidateIndex++;
						candidateIndex %= 4;
					} while (candidatePos[candidateIndex] == -1);
					pieceTarget = candidatePos[candidateIndex];
					leftKey = 0;
				} else if (rightKey == 1) {
					do
					{
						candidateIndex--;
						if (candidateIndex < 0) {
							candidateIndex = 3;
						}
					} while (candidatePos[candidateIndex] == -1);
					pieceTarget = candidatePos[candidateIndex];
					rightKey = 0;
				} else if (selectKey == 1) {
					saveSelection();
					gameState = 8;
					selectKey = 0;
					dirtyFlags |= 0x4000;
				}
			}
			// Bit 0x40 repaints the old and new cursor positions every tick so the cursor
			// animation keeps running.
			dirtyFlags |= 0x40;
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 8) {
			if (stepCounter == 0) {
				if (nextPos <= 39) {
					if (ruleFlags[4] == 1 && boardCells[nextPos][0] != -1) {
						boardCells[nextPos][0] = -1;
						boardCells[nextPos][1] = currentPlayer;
						boardCells[nextPos][2] = currentPlayer;
					} else {
						boardCells[nextPos][1] = -1;
						boardCells[nextPos][2] = currentPlayer;
					}
				} else {
					homeCells[currentPlayer][nextPos % 10][1] = -1;
					homeCells[currentPlayer][nextPos % 10][2] = currentPlayer;
				}
				// Converts the logical position to a screen tile by undoing the rotation, with
				// home positions shifted to tiles 40 and up. Position 52 (seat 1, field 2) with
				// boardRotation 1 gives (92 - 10) % 40 = 2, plus 40, which is tile 42.
				int h = ((nextPos + 40) - boardRotation * 10) % 40;
				if (nextPos > 39) {
					h += 40;
				}
				tokenX = tileX[h] + offsetX;
				tokenY = tileY[h] + offsetY;
				stepCounter = 2;
				prevMarkerX = tokenX;
				prevMarkerY = tokenY;
				if (isHuman == 1) {
					dirtyFlags |= 0x4000;
				}
				dirtyFlags |= 0x80;
			} else if (stepCounter == 3 || actionPressed == 1 || autoPlay == 1 && isHuman == 0) {
				actionPressed = 0;
				capturePos = movePiece(nextPos, stepsLeft);
				dirtyFlags |= 0x100;
				dirtyFlags |= 0x80;
				gameState = 9;
			} else {
				if (stepCounter == 1) {
					movePieceOneStep(nextPos);
					stepsLeft--;
					int h = ((nextPos + 40) - boardRotation * 10) % 40;
					if (nextPos > 39) {
						h += 40;
					}
					tokenX = tileX[h] + offsetX;
					tokenY = tileY[h] + offsetY;
					if (stepsLeft == 0) {
						stepCounter = 3;
					} else {
						// The hop is drawn 26 pixels higher while passing over an occupied field,
						// so the moving token does not cover the piece resting there.
						if (nextPos <= 39) {
							if (boardCells[nextPos % 40][1] != -1) {
								tokenY -= 26;
							}
						} else if (homeCells[currentPlayer][nextPos % 10][1] != -1) {
							tokenY -= 26;
						}
						stepCounter = 2;
					}
					dirtyFlags |= 0x80;
				} else if (stepCounter == 2) {
					int h = ((nextPos + 40) - boardRotation * 10) % 40;
					if (nextPos > 39) {
						h += 40;
					}
					tokenX = tileX[h] + offsetX;
					tokenY = tileY[h] + offsetY;
					int side;
					// On the field just before its own start, the piece turns into its home row,
					// so the hop offset comes from cornerSide for the screen seat instead of from
					// tileTurn.
					if (nextPos == 39 && currentPlayer == 0 || nextPos == 9 && currentPlayer == 1 || nextPos == 19 && currentPlayer == 2 || nextPos == 29 && currentPlayer == 3) {
						side = (currentPlayer + 4 - boardRotation) % 4;
						side = cornerSide[side];
					} else {
						side = tileTurn[h];
					}
					if (side == 0) {
						tokenX += tileX[h + 1] - tileX[h] >> 1;
						tokenY -= 8;
					} else if (side == 1) {
						tokenX += tileX[h + 1] - tileX[h] >> 1;
						tokenY -= 8;
					} else if (side == 2) {
						tokenY -= tileY[h] - tileY[h + 1] >> 1;
						tokenY -= 12;
					} else if (side == 3) {
						tokenY -= tileY[h] - tileY[h + 1] >> 1;
						tokenY -= 14;
					}
					stepCounter = 1;
					dirtyFlags |= 0x80;
				}
			}
			setRollTimer();
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 9) {
			if (sendOpponentHome() == 1) {
				pendingState = 9;
				stepCounter = 0;
				gameState = 17;
			} else if (checkWinCondition() == 1) {
				gameState = 14;
				dirtyFlags |= 0x2000;
				dirtyFlags |= 0x4000;
				losePending = 1;
			} else if (ruleFlags[2] == 1 && captureFlag == 1) {
				gameState = 11;
				targetPos = captureTarget;
			} else if (pieceChosen == 1 && playerInGame[currentPlayer] == 1) {
				gameState = 2;
			} else {
				gameState = 10;
			}
			if (isHuman == 1) {
				dirtyFlags |= 0x4000;
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 10) {
			if (actionPressed == 1 || isHuman == 0 && rollTimer == 0) {
				actionPressed = 0;
				nextPlayer();
				advanceTurn();
				setRollTimer();
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 11) {
			if (actionPressed == 1 || isHuman == 0 && rollTimer == 0) {
				actionPressed = 0;
				stepCounter = 0;
				gameState = 12;
				dirtyFlags |= 0x4000;
			}
			dirtyFlags |= 0x1000;
		} else
		if (gameState == 12) {
			if (stepCounter == 0) {
				boardCells[captureTarget][1] = -1;
				int h = (captureTarget + 40 - boardRotation * 10) % 40;
				tokenX = tileX[h] + offsetX;
				tokenY = tileY[h] + offsetY;
				int i = (currentPlayer * 4 + 16 - boardRotation * 4) % 16;
				for (int r = 0; r < 4; r++) {
					if (stepRing[i + r] == yardPieces[currentPlayer]) {
						i += r;
						break;
					}
				}

				stepDx = (cellX[i] - tileX[h]) / 5;
				stepDy = (cellY[i] - tileY[h]) / 5;
				stepCounter = 1;
				prevTileStep = 1;
				dirtyFlags |= 0x200;
				dirtyFlags |= 0x800;
				dirtyFlags |= 0x1000;
			}
			if (stepCounter == 5 || actionPressed == 1 || autoPlay == 1 && isHuman == 0) {
				actionPressed = 0;
				captureFlag = 0;
				yardPieces[currentPlayer]++;
				if (pieceChosen == 1) {
					gameState = 2;
				} else {
					gameState = 10;
				}
				setRollTimer();
				dirtyFlags |= 0x200;
				dirtyFlags |= 0x400;
				dirtyFlags |= 0x4000;
			} else {
				stepCounter++;
				dirtyFlags |= 0x200;
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 13) {
			if (actionPressed == 1 || isHuman == 0 && rollTimer == 0) {
				if (diceLeft <= 0) {
					extraMove = 0;
					gameState = 10;
				} else {
					gameState = 2;
				}
				actionPressed = 0;
				setRollTimer();
				if (isHuman == 1) {
					dirtyFlags |= 0x4000;
				}
			}
			dirtyFlags |= 0x8000;
		} else
		if (gameState == 14) {
			if (actionPressed == 1) {
				actionPressed = 0;
				showPlayerStats(turnOrder[0]);
				playerCursor = 0;
				gameState = 15;
				dirtyFlags |= 0x4000;
				dirtyFlags |= 0x10000;
			}
		} else
		if (gameState == 15) {
			if (prevPlayerKey == 1) {
				prevPlayerKey = 0;
				do {
					playerCursor++;
					playerCursor %= 4;
				} while (playerActive[turnOrder[playerCursor]] == 0);
				showPlayerStats(turnOrder[playerCursor]);
				dirtyFlags |= 0x10000;
			} else if (nextPlayerKey == 1) {
				nextPlayerKey = 0;
				do {
					playerCursor--;
					if (playerCursor < 0) {
						playerCursor = 3;
					}
				} while (playerActive[turnOrder[playerCursor]] == 0);
				showPlayerStats(turnOrder[playerCursor]);
				dirtyFlags |= 0x10000;
			} else if (actionPressed == 1) {
				actionPressed = 0;
				LudoGame.finishGame();
			}
		} else
		if (gameState == 16) {
			if (animStep == 3) {
				animStep = 0;
				gameState = 1;
				setRollTimer();
			} else {
				animStep++;
			}
			dirtyFlags |= 0x200000;
		} else
		if (gameState == 17) {
			if (stepCounter == 16 || actionPressed == 1 || autoPlay == 1 && isHuman == 0) {
				actionPressed = 0;
				// When the animation is skipped before tick 9, capturedPiece has not been set yet,
				// so it is read here from whichever label slot is still set.
				if (stepCounter != 16) {
					for (int r = 0; r < 40; r++) {
						if (boardCells[r][4] != -1) {
							capturedPiece = boardCells[r][4];
							boardCells[r][4] = -1;
							break;
						}
						if (boardCells[r][5] != -1) {
							capturedPiece = boardCells[r][5];
							boardCells[r][5] = -1;
							break;
						}
					}

					dirtyFlags |= 0x40000;
				}
				yardPieces[capturedPiece]++;
				gameState = pendingState;
				setRollTimer();
				dirtyFlags |= 0x80000;
				dirtyFlags |= 0x100000;
			} else {
				if (stepCounter == 9) {
					for (int r = 0; r < 40; r++) {
						if (boardCells[r][4] != -1) {
							capturedPiece = boardCells[r][4];
							boardCells[r][5] = boardCells[r][4];
							boardCells[r][4] = -1;
							break;
						}
					}

					dirtyFlags |= 0x40000;
				} else {
					// Clears the label and starts the flight next to it: hopDx and hopDy place the
					// piece where paintTile drew the label for that side. Each step then covers a
					// fifth of the way to the victim's next free yard cell. The -6 and -15 match
					// the marker sprite's anchor.
					if (stepCounter == 11) {
						int h = 0;
						for (int r = 0; r < 40; r++) {
							if (boardCells[r][5] != -1) {
								boardCells[r][5] = -1;
								h = (r + 40 - boardRotation * 10) % 40;
								bounceDir = labelSide[h];
								break;
							}
						}

						if (bounceDir == 0) {
							hopDx = 12;
							hopDy = -28;
						} else if (bounceDir == 1) {
							hopDx = -22;
							hopDy = -28;
						} else if (bounceDir == 2) {
							hopDx = 14;
							hopDy = -6;
						} else if (bounceDir == 3) {
							hopDx = -24;
							hopDy = -6;
						}
						tokenX = tileX[h] + offsetX;
						tokenY = tileY[h] + offsetY;
						int i = (capturedPiece * 4 + 16 - boardRotation * 4) % 16;
						for (int r = 0; r < 4; r++) {
							if (stepRing[i + r] == yardPieces[capturedPiece]) {
								i += r;
								break;
							}
						}

						stepDx = (cellX[i] - 6 - (tileX[h] + hopDx)) / 5;
						stepDy = (cellY[i] - 15 - (tileY[h] + hopDy)) / 5;
						prevFinalStep = stepCounter;
						dirtyFlags |= 0x40000;
					}
				}
			}
			stepCounter++;
			if (stepCounter >= 12) {
				dirtyFlags |= 0x80000;
			}
			dirtyFlags |= 0x8000;
		}

		// All three sprite animations cycle through frames 0 to 3, advancing one frame per tick.
		decrementTimer();
		markerFrame++;
		if (markerFrame >= 4) {
			markerFrame = 0;
		}
		tokenFrame++;
		if (tokenFrame >= 4) {
			tokenFrame = 0;
		}
		pipFrame++;
		if (pipFrame >= 4) {
			pipFrame = 0;
		}
		// Thinking time is charged to the current seat only while it plays. Gaps of 3 s or more
		// between ticks, such as after a pause, are ignored.
		if (gameState != 0 && gameState != 1 && gameState != 10 && gameState != 14 && gameState != 15 && gameState != 16) {
			long now = System.currentTimeMillis();
			long dt = now - lastTickMs;
			if (dt < 3000L && dt > 0L) {
				playerTimeMs[currentPlayer] += dt;
			}
			lastTickMs = now;
		}
	}

	/**
	 * The screen is cleared only when it is larger than the board image in some direction, because
	 * otherwise the centred board covers it completely.
	 */
	private static void paintBackground(Graphics g) {
		if (screenWidth > boardWidth || screenHeight > boardHeight) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		Draw.drawImage(g, boardImages[0], screenWidth - boardWidth >> 1, screenHeight - boardHeight >> 1, 20);
	}

	/**
	 * Draws the rotated yard and home-corner tiles, then every yard cell. A cell shows a piece
	 * when the seat's yardPieces exceeds the cell's stepRing slot, so with 2 pieces, slots 0 and 1
	 * are filled.
	 */
	private static void paintYards(Graphics g) {
		for (int i = 0; i < 4; i++) {
			Draw.drawImage(g, playerTiles[boardRotation][i], homeX[i + boardRotation * 4] + offsetX, homeY[i + boardRotation * 4] + offsetY, 20);
		}

		for (int i = 0; i < 4; i++) {
			Draw.drawImage(g, homeTiles[i], startX[i] + offsetX, startY[i] + offsetY, 20);
		}

		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				// Yard cells rotate in blocks of four. Seat 1 with boardRotation 1 and cell 0 maps
				// to (4 + 16 - 4) % 16 = 0, the first block.
				int i = (r * 4 + c + 16 - boardRotation * 4) % 16;
				int x = cellX[i] + offsetX;
				int y = cellY[i] + offsetY;
				byte s = stepRing[i];
				tokenSpriteB.setFrame(r);
				tokenSpriteB.setPosition(x - 7, y - 6);
				tokenSpriteB.paint(g);
				if (yardPieces[r] > s) {
					markerSprite.setFrame(r);
					markerSprite.setPosition(x - 6, y - 15);
					markerSprite.paint(g);
				}
			}

		}

	}

	/**
	 * Same drawing as paintYards, except that each sprite is drawn only if its box (14x12 for the
	 * cell, 11x19 for the piece) meets the rectangle from x1,y1 to x2,y2.
	 */
	private static void paintYardsClipped(Graphics g, int x1, int y1, int x2, int y2) {
		for (int i = 0; i < 4; i++) {
			Draw.drawImage(g, playerTiles[boardRotation][i], homeX[i + boardRotation * 4] + offsetX, homeY[i + boardRotation * 4] + offsetY, 20);
		}

		for (int i = 0; i < 4; i++) {
			Draw.drawImage(g, homeTiles[i], startX[i] + offsetX, startY[i] + offsetY, 20);
		}

		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				int i = (r * 4 + c + 16 - boardRotation * 4) % 16;
				int x = cellX[i] + offsetX;
				int y = cellY[i] + offsetY;
				byte s = stepRing[i];
				if (x - 7 + 14 > x1 && x - 7 < x2 && y - 6 + 12 > y1 && y - 6 < y2) {
					tokenSpriteB.setFrame(r);
					tokenSpriteB.setPosition(x - 7, y - 6);
					tokenSpriteB.paint(g);
				}
				if (yardPieces[r] > s && x - 6 + 11 > x1 && x - 6 < x2 && y - 15 + 19 > y1 && y - 15 < y2) {
					markerSprite.setFrame(r);
					markerSprite.setPosition(x - 6, y - 15);
					markerSprite.paint(g);
				}
			}

		}

	}

	/**
	 * The base board is drawn first so that frame animStep, which may be smaller, is centred over
	 * it.
	 */
	private static void paintBoardTurn(Graphics g) {
		int bw = boardImages[0].getWidth();
		int bh = boardImages[0].getHeight();
		Draw.drawImage(g, boardImages[0], screenWidth - bw >> 1, screenHeight - bh >> 1, 20);
		int w = boardImages[animStep].getWidth();
		int h = boardImages[animStep].getHeight();
		Draw.drawImage(g, boardImages[animStep], screenWidth - w >> 1, screenHeight - h >> 1, 20);
	}

	/**
	 * Draws all 56 field tiles, meaning 40 track fields and four home rows of four, in the order
	 * stored in walkPath.
	 */
	private static void paintWalkPath(Graphics g) {
		for (int i = 0; i < 56; i++) {
			paintToken(g, walkPath[i]);
		}

	}

	private static void paintWalkPathClipped(Graphics g, int x1, int y1, int x2, int y2) {
		for (int i = 0; i < 56; i++) {
			paintTokenIfInRect(g, walkPath[i], x1, y1, x2, y2);
		}

	}

	/**
	 * Puts the animated selection cursor on pieceTarget, handling track and home positions
	 * separately. Nothing is drawn when there is no target.
	 */
	private static void paintCurrentMarker(Graphics g) {
		if (pieceTarget == -1) {
			return;
		}
		int x;
		int y;
		if (pieceTarget <= 39) {
			x = tileX[(pieceTarget + 40 - boardRotation * 10) % 40] + offsetX;
			y = tileY[(pieceTarget + 40 - boardRotation * 10) % 40] + offsetY;
		} else {
			x = tileX[((pieceTarget + 40 - boardRotation * 10) % 40) + 40] + offsetX;
			y = tileY[((pieceTarget + 40 - boardRotation * 10) % 40) + 40] + offsetY;
		}
		if (gameState != 0) {
			cursorSprite.setFrame(tokenFrame);
			cursorSprite.setPosition(x - 9, y - 7);
			cursorSprite.paint(g);
		}
	}

	/**
	 * Shown only in state 11, using cursor frames 4 to 7 on the field of the missed capture.
	 */
	private static void paintDestMarker(Graphics g) {
		if (gameState != 11) {
			return;
		} else {
			int x = tileX[(captureTarget + 40 - boardRotation * 10) % 40] + offsetX;
			int y = tileY[(captureTarget + 40 - boardRotation * 10) % 40] + offsetY;
			cursorSprite.setFrame(4 + pipFrame);
			cursorSprite.setPosition(x - 9, y - 7);
			cursorSprite.paint(g);
			return;
		}
	}

	/**
	 * Converts each walkPath tile to its logical position, adding the rotation, and paintTile
	 * converts it back. Pieces are therefore drawn in the same order as the tiles, which keeps
	 * their overlap consistent.
	 */
	private static void paintTilesAll(Graphics g) {
		for (int r = 0; r < 56; r++) {
			int i;
			if (walkPath[r] <= 39) {
				i = (walkPath[r] + boardRotation * 10) % 40;
			} else {
				i = ((walkPath[r] + boardRotation * 10) % 40) + 40;
			}
			paintTile(g, i);
		}

	}

	/**
	 * The box tested for each field is widened by 26 pixels upward for a lifted moving piece and
	 * sideways for pairs, so every sprite that might overlap the rectangle gets repainted.
	 */
	private static void paintTilesClipped(Graphics g, int x1, int y1, int x2, int y2) {
		for (int r = 0; r < 56; r++) {
			int pos;
			int i;
			int bx;
			int by;
			int bx2;
			int by2;
			if (walkPath[r] <= 39) {
				pos = (walkPath[r] + boardRotation * 10) % 40;
				i = (pos + 40 - boardRotation * 10) % 40;
				bx = tileX[i] + offsetX - 6 - 5;
				by = tileY[i] + offsetY - 15 - 26;
				bx2 = bx + 11 + 10;
				by2 = by + 19 + 26 + 5;
			} else {
				pos = (walkPath[r] + boardRotation * 10) % 40 + 40;
				i = (pos + 40 - boardRotation * 10) % 40 + 40;
				bx = tileX[i] + offsetX - 6;
				by = tileY[i] + offsetY - 15 - 26;
				bx2 = bx + 11;
				by2 = by + 19 + 26;
			}
			if (bx2 > x1 && bx < x2 && by2 > y1 && by < y2) {
				paintTile(g, pos);
			}
		}

	}

	/**
	 * The yard-to-start hop rises -12 * ((step - 1) % 2 + 1) pixels: 12 at step 1, 24 at step 2
	 * and 12 at step 3.
	 */
	private static void paintStepMarker(Graphics g) {
		if (gameState != 5) {
			return;
		}
		if (stepCounter > 0 && stepCounter < 4) {
			markerSprite.setFrame(currentPlayer);
			markerSprite.setPosition(tokenX + stepDx * stepCounter - 6, tokenY + stepDy * stepCounter + -12 * ((stepCounter - 1) % 2 + 1) - 15);
			markerSprite.paint(g);
		}
	}

	/**
	 * The penalty flight rises 12 pixels times hopOffsetsA, so over five steps the heights are 12,
	 * 24, 24, 12 and 0.
	 */
	private static void paintFinalMarker(Graphics g) {
		if (gameState != 12) {
			return;
		}
		if (stepCounter > 0 && stepCounter < 6) {
			markerSprite.setFrame(currentPlayer);
			markerSprite.setPosition(tokenX + stepDx * stepCounter - 6, tokenY + stepDy * stepCounter + -12 * hopOffsetsA[stepCounter - 1] - 15);
			markerSprite.paint(g);
		}
	}

	/**
	 * The send-home flight is drawn during ticks 12 to 16 using hopOffsetsB, starting from the
	 * label offset hopDx,hopDy.
	 */
	private static void paintHopMarker(Graphics g) {
		if (gameState != 17) {
			return;
		}
		if (stepCounter > 11 && stepCounter < 17) {
			markerSprite.setFrame(capturedPiece);
			markerSprite.setPosition(tokenX + stepDx * (stepCounter - 11) + hopDx, tokenY + stepDy * (stepCounter - 11) + -12 * hopOffsetsB[stepCounter - 12] + hopDy);
			markerSprite.paint(g);
		}
	}

	/**
	 * The die travels left to right as dieTimer falls from 14 to 0, with x = screenWidth * 90 *
	 * (14 - dieTimer) / 1400. On a 240-pixel screen at dieTimer 0 that is 216, so the shadow sits
	 * at 207. The y value centres it between the board bottom (254 + offsetY) and the screen
	 * bottom.
	 */
	private static void paintDieShadow(Graphics g) {
		if (gameState != 2 || moveInProgress != 1) {
			return;
		} else {
			int x = screenWidth * 90 * (14 - dieTimer) / 1400 - 11 + 2;
			int y = (screenHeight + (254 + offsetY) - 16 >> 1) + 8;
			Draw.drawImage(g, dieShadowImage, x, y, 20);
			return;
		}
	}

	/**
	 * Once landed, the die shows face moveSteps - 1 at 90% of the width. While tumbling it shows
	 * frame dieTimer % 9, lifted by dieBounce[dieTimer] times 28 pixels before halving.
	 */
	private static void paintDie(Graphics g) {
		if (gameState != 2 || moveInProgress != 1) {
			return;
		}
		if (dieTimer == 0) {
			numberSprite.setFrame(moveSteps - 1);
			numberSprite.setPosition((screenWidth * 90) / 100 - 15, screenHeight + (254 + offsetY) - 28 - 2 >> 1);
			numberSprite.paint(g);
		} else {
			int fr = dieTimer % 9;
			int x = screenWidth * 90 * (14 - dieTimer) / 1400 - 15;
			int y = screenHeight + (254 + offsetY) - dieBounce[dieTimer] * 28 - 28 - 2 >> 1;
			pipSprite.setFrame(fr);
			pipSprite.setPosition(x, y);
			pipSprite.paint(g);
		}
	}

	/**
	 * Lists the two seats currently ranked highest in turnOrder, using the small font.
	 */
	private static void paintNamesHeader(Graphics g) {
		Draw.drawImage(g, namesHeaderImage, 0, 0, 20);
		Draw.setFont(smallFontId);
		String s = Text.get("gply");
		Draw.drawString(g, s, 100 - Draw.stringWidth(g.getFont(), s) >> 1, 1, 20);
		s = (new StringBuffer("1. ")).append(playerNames[turnOrder[0]]).toString();
		Draw.drawString(g, s, 5, 11, 20);
		s = (new StringBuffer("2. ")).append(playerNames[turnOrder[1]]).toString();
		Draw.drawString(g, s, 5, 22, 20);
	}

	private static void paintPlayerMarks(Graphics g) {
		paintTurnIndicator(g);
		for (int r = 0; r < 4; r++) {
			paintPlayerBadge(g, r);
		}

	}

	/**
	 * Hidden on the start, board-turn and end screens. Otherwise it sits above the current seat's
	 * badge at x = screenWidth - 89 + seat * 22.
	 */
	private static void paintTurnIndicator(Graphics g) {
		if (gameState == 0 || gameState == 16 || gameState == 15 || gameState == 14) {
			return;
		} else {
			cursorSprite.setFrame(markerFrame);
			cursorSprite.setPosition((screenWidth - 23 - 66) + currentPlayer * 22, 17);
			cursorSprite.paint(g);
			return;
		}
	}

	private static void paintPlayerBadge(Graphics g, int r) {
		if (playerActive[r] != 0) {
			markerSprite.setFrame(r);
			markerSprite.setPosition(screenWidth - 20 + (r - 3) * 22, 8);
			markerSprite.paint(g);
		}
		if (playerActive[r] == 2) {
			Draw.drawImage(g, computerMarkImage, screenWidth - 22 + (r - 3) * 22, 18, 20);
		}
	}

	/**
	 * Formats milliseconds as hh:mm:ss with zero padding. For 3725000 ms the hours are 1, the
	 * minutes are 62 % 60 = 2 and the seconds are 3725 % 60 = 5, giving "01:02:05".
	 */
	private static String formatTime(long ms) {
		String s = "";
		int hours = (int)(ms / 3600000L);
		int mins = (int)(ms / 60000L) % 60;
		int secs = (int)(ms / 1000L) % 60;
		if (hours < 10) {
			s = (new StringBuffer(String.valueOf(s))).append("0").toString();
		}
		s = (new StringBuffer(String.valueOf(s))).append(hours).toString();
		s = (new StringBuffer(String.valueOf(s))).append(":").toString();
		if (mins < 10) {
			s = (new StringBuffer(String.valueOf(s))).append("0").toString();
		}
		s = (new StringBuffer(String.valueOf(s))).append(mins).toString();
		s = (new StringBuffer(String.valueOf(s))).append(":").toString();
		if (secs < 10) {
			s = (new StringBuffer(String.valueOf(s))).append("0").toString();
		}
		s = (new StringBuffer(String.valueOf(s))).append(secs).toString();
		return s;
	}

	/**
	 * Refills dialogBox with the seat's name, score, time, turns and sixes, placed in the central
	 * three-quarters of the screen. On a 240-pixel-wide screen the box spans x = 30 to 210.
	 */
	private static void showPlayerStats(int i) {
		Draw.setFont(mainFontId);
		dialogBox.clear();
		dialogBox.addLine((new StringBuffer(String.valueOf(Text.get("rnam")))).append(": ").append(playerNames[i]).toString());
		dialogBox.addLine((new StringBuffer(String.valueOf(Text.get("rsco")))).append(": ").append(playerScore[i]).toString());
		dialogBox.addLine((new StringBuffer(String.valueOf(Text.get("rtme")))).append(": ").append(formatTime(playerTimeMs[i])).toString());
		dialogBox.addLine((new StringBuffer(String.valueOf(Text.get("rtrn")))).append(": ").append(playerTurns[i]).toString());
		dialogBox.addLine((new StringBuffer(String.valueOf(Text.get("rsix")))).append(": ").append(playerSixes[i]).toString());
		dialogBox.setBounds(screenWidth - (screenWidth * 3 >> 2) >> 1, screenHeight - (screenHeight * 3 >> 2) >> 1, (screenWidth - (screenWidth * 3 >> 2) >> 1) + (screenWidth * 3 >> 2), (screenHeight - (screenHeight * 3 >> 2) >> 1) + (screenHeight * 3 >> 2), 0);
	}

	private static void paintStatsPanel(Graphics g) {
		Draw.setFont(mainFontId);
		Draw.setColor(g, 0xa03d3d);
		Draw.fillRect(g, (screenWidth - (screenWidth * 3 >> 2) >> 1) + 1, (screenHeight - (screenHeight * 3 >> 2) >> 1) + 1, (screenWidth * 3 >> 2) - 2, (screenHeight * 3 >> 2) - 2);
		Draw.setColor(g, 0xffffff);
		Draw.drawRect(g, screenWidth - (screenWidth * 3 >> 2) >> 1, screenHeight - (screenHeight * 3 >> 2) >> 1, screenWidth * 3 >> 2, screenHeight * 3 >> 2);
		dialogBox.paint(g, true, false);
	}

	/**
	 * Draws the left cap, enough 19-pixel middle pieces, and the right cap around a label at least
	 * 82 pixels wide. For w = 82, (82 - 10 - 72 + 11) / 19 + 1 gives 1 middle piece. The rectangle
	 * is recorded in panel* so a later partial repaint (bit 0x4000) can erase it.
	 */
	private static void paintButton(Graphics g, String label) {
		int w = Draw.stringWidth(g.getFont(), label);
		if (w < 82) {
			w = 82;
		}
		int x = (screenWidth - w) / 2;
		int y = screenHeight + 254 + offsetY - 19 >> 1;
		int rep = (w - 10 - 72 + 6 + 5) / 19 + 1;
		for (int i = 0; i < rep; i++) {
			Draw.drawImage(g, buttonImages[1], (x - 5) + 10 + 19 * i, y - 5, 20);
		}

		Draw.drawImage(g, buttonImages[2], (x + w) - 72 + 6, y - 5, 20);
		Draw.drawImage(g, buttonImages[0], x - 5, y - 5, 20);
		Draw.drawString(g, label, (screenWidth - Draw.stringWidth(g.getFont(), label)) / 2, y, 20);
		panelX = x - 5;
		panelY = y - 5;
		panelW = w + 6 + 5;
		panelH = 30;
	}

	/**
	 * Track fields use tokenSpriteA and home fields tokenSpriteB. The frame comes from pieceFrames
	 * by logical position, while the location comes from the rotated screen tile.
	 */
	private static void paintToken(Graphics g, int pos) {
		if (pos <= 39) {
			int x = tileX[(pos + 40 - boardRotation * 10) % 40] + offsetX;
			int y = tileY[(pos + 40 - boardRotation * 10) % 40] + offsetY;
			tokenSpriteA.setFrame(pieceFrames[pos]);
			tokenSpriteA.setPosition(x - 8, y - 7);
			tokenSpriteA.paint(g);
		} else {
			int x = tileX[((pos + 40 - boardRotation * 10) % 40) + 40] + offsetX;
			int y = tileY[((pos + 40 - boardRotation * 10) % 40) + 40] + offsetY;
			tokenSpriteB.setFrame(pieceFrames[pos]);
			tokenSpriteB.setPosition(x - 7, y - 6);
			tokenSpriteB.paint(g);
		}
	}

	private static void paintTokenIfInRect(Graphics g, int pos, int x1, int y1, int x2, int y2) {
		if (pos <= 39) {
			int x = tileX[(pos + 40 - boardRotation * 10) % 40] + offsetX - 8;
			int y = tileY[(pos + 40 - boardRotation * 10) % 40] + offsetY - 7;
			if (x + 16 > x1 && x < x2 && y + 14 > y1 && y < y2) {
				tokenSpriteA.setFrame(pieceFrames[pos]);
				tokenSpriteA.setPosition(x, y);
				tokenSpriteA.paint(g);
			}
		} else {
			int x = tileX[((pos + 40 - boardRotation * 10) % 40) + 40] + offsetX - 7;
			int y = tileY[((pos + 40 - boardRotation * 10) % 40) + 40] + offsetY - 6;
			if (x + 14 > x1 && x < x2 && y + 12 > y1 && y < y2) {
				tokenSpriteB.setFrame(pieceFrames[pos]);
				tokenSpriteB.setPosition(x, y);
				tokenSpriteB.paint(g);
			}
		}
	}

	/**
	 * Draws whatever occupies one logical field. A pair is drawn as two markers spread along
	 * labelDir. Otherwise the resting piece is drawn, plus the moving piece at tokenX,tokenY.
	 * After that comes the capture label phase, if any.
	 */
	private static void paintTile(Graphics g, int pos) {
		int h = (pos + 40 - boardRotation * 10) % 40;
		if (pos <= 39) {
			int x = tileX[h] + offsetX;
			int y = tileY[h] + offsetY;
			if (boardCells[pos][0] != -1) {
				int x1 = 0;
				int y1 = 0;
				int x2 = 0;
				int y2 = 0;
				if (labelDir[h] == 0) {
					x1 = (x - 6) - 5;
					y1 = y - 15;
					x2 = (x - 6) + 5;
					y2 = y - 15;
				} else if (labelDir[h] == 1) {
					x1 = x - 6;
					y1 = (y - 15) - 5;
					x2 = x - 6;
					y2 = (y - 15) + 5;
				} else if (labelDir[h] == 2) {
					x1 = (x - 6) - 5;
					y1 = (y - 15) - 5;
					x2 = (x - 6) + 5;
					y2 = (y - 15) + 5;
				} else if (labelDir[h] == 3) {
					x1 = (x - 6) + 5;
					y1 = (y - 15) - 5;
					x2 = (x - 6) - 5;
					y2 = (y - 15) + 5;
				}
				markerSprite.setFrame(boardCells[pos][0]);
				markerSprite.setPosition(x1, y1);
				markerSprite.paint(g);
				markerSprite.setPosition(x2, y2);
				markerSprite.paint(g);
			} else {
				if (boardCells[pos][1] != -1) {
					markerSprite.setFrame(boardCells[pos][1]);
					markerSprite.setPosition(x - 6, y - 15);
					markerSprite.paint(g);
				}
				if (boardCells[pos][2] != -1) {
					markerSprite.setFrame(boardCells[pos][2]);
					markerSprite.setPosition(tokenX - 6, tokenY - 15);
					markerSprite.paint(g);
				}
			}
			int x1 = 0;
			int y1 = 0;
			if (boardCells[pos][3] != -1) {
				if (labelSide[h] == 0) {
					x1 = x + 6;
					y1 = y - 28;
				} else if (labelSide[h] == 1) {
					x1 = x - 28;
					y1 = y - 28;
				} else if (labelSide[h] == 2) {
					x1 = x + 8;
					y1 = y - 6;
				} else if (labelSide[h] == 3) {
					x1 = x - 30;
					y1 = y - 6;
				}
				// The label frame packs side, phase and victim seat: side 2 with victim 3 gives 4
				// + 24 = 28, and phase [4] adds 1, giving 29.
				int fr = labelSide[h] * 2 + boardCells[pos][3] * 8;
				labelSprite.setFrame(fr);
				labelSprite.setPosition(x1, y1);
				labelSprite.paint(g);
			} else if (boardCells[pos][4] != -1) {
				if (labelSide[h] == 0) {
					x1 = x + 6;
					y1 = y - 28;
				} else if (labelSide[h] == 1) {
					x1 = x - 28;
					y1 = y - 28;
				} else if (labelSide[h] == 2) {
					x1 = x + 8;
					y1 = y - 6;
				} else if (labelSide[h] == 3) {
					x1 = x - 30;
					y1 = y - 6;
				}
				int fr = labelSide[h] * 2 + 1 + boardCells[pos][4] * 8;
				labelSprite.setFrame(fr);
				labelSprite.setPosition(x1, y1);
				labelSprite.paint(g);
			} else if (boardCells[pos][5] != -1) {
				if (labelSide[h] == 0) {
					x1 = x + 6 + 6;
					y1 = y - 28 + 0;
				} else if (labelSide[h] == 1) {
					x1 = x - 28 + 6;
					y1 = y - 28 + 0;
				} else if (labelSide[h] == 2) {
					x1 = x + 8 + 6;
					y1 = y - 6 + 0;
				} else if (labelSide[h] == 3) {
					x1 = x - 30 + 6;
					y1 = y - 6 + 0;
				}
				markerSprite.setFrame(boardCells[pos][5]);
				markerSprite.setPosition(x1, y1);
				markerSprite.paint(g);
			}
		} else {
			int x = tileX[h + 40] + offsetX;
			int y = tileY[h + 40] + offsetY;
			// For home positions the seat is pos / 10 - 4 and the field is pos % 10, so position
			// 63 is seat 2, field 3.
			if (homeCells[pos / 10 - 4][pos % 10][1] != -1) {
				markerSprite.setFrame(pos / 10 - 4);
				markerSprite.setPosition(x - 6, y - 15);
				markerSprite.paint(g);
			}
			if (homeCells[pos / 10 - 4][pos % 10][2] != -1) {
				markerSprite.setFrame(pos / 10 - 4);
				markerSprite.setPosition(tokenX - 6, tokenY - 15);
				markerSprite.paint(g);
			}
		}
	}

	/**
	 * Picks the prompt button for the state. The state 2 button appears only when the die is idle,
	 * offering another roll with the remaining tries when three tries are active. Most prompts are
	 * shown only on a human's turn.
	 */
	private static void paintStatusText(Graphics g) {
		Draw.setFont(mainFontId);
		if (gameState == 0) {
			paintButton(g, Text.get("gwho"));
		} else if (gameState == 1) {
			paintButton(g, (new StringBuffer(String.valueOf(playerNames[currentPlayer]))).append(Text.get("gtrn")).toString());
		} else if (gameState == 2 && isHuman == 1) {
			if (pieceChosen == 0 && moveInProgress == 0 && dieTimer == 0) {
				if (ruleFlags[0] == 1 && extraMove == 1) {
					paintButton(g, (new StringBuffer(String.valueOf(Text.get("gtry")))).append(" ").append(diceLeft).toString());
				} else {
					paintButton(g, Text.get("grol"));
				}
			} else if (moveInProgress == 0) {
				paintButton(g, Text.get("gagn"));
			}
		} else if ((gameState == 4 || gameState == 6) && isHuman == 1) {
			paintButton(g, Text.get("ggof"));
		} else if (gameState == 7 && isHuman == 1) {
			paintButton(g, (new StringBuffer(String.valueOf(Text.get("gmov")))).append(" ").append(moveSteps).toString());
		} else if (gameState == 10 && isHuman == 1) {
			paintButton(g, Text.get("geot"));
		} else if (gameState == 11 && isHuman == 1) {
			paintButton(g, Text.get("gmis"));
		} else if (gameState == 13 && isHuman == 1) {
			paintButton(g, Text.get("gutm"));
		} else if (gameState == 14) {
			paintButton(g, Text.get("gend"));
		}
	}

	/**
	 * The marker moves 10 pixels per slider position across the 154-pixel bar.
	 */
	private static void paintSliderBar(Graphics g) {
		if (gameState != 3) {
			return;
		}
		int x = screenWidth - 154 >> 1;
		int y = screenHeight + 254 + offsetY - 6 >> 1;
		Draw.drawImage(g, sliderImages[0], x, y, 20);
		Draw.drawImage(g, sliderImages[1], x + 4 + hopIndex * 10, y - 5, 20);
	}

	/**
	 * Repaints one rectangle from the layers up. The corners are first sorted so callers may pass
	 * them in any order. Board layers are redrawn only when the rectangle reaches the board band
	 * (66..254 + offsetY), and the header and badges only when it touches the top.
	 */
	private static void paintClipped(Graphics g, int x1, int y1, int x2, int y2) {
		if (x1 > x2) {
			int t = x1;
			x1 = x2;
			x2 = t;
		}
		if (y1 > y2) {
			int t = y1;
			y1 = y2;
			y2 = t;
		}
		g.setClip(x1, y1, x2 - x1, y2 - y1);
		paintBackground(g);
		if (y1 <= 254 + offsetY && y2 >= 66 + offsetY) {
			paintYardsClipped(g, x1, y1, x2, y2);
			paintWalkPathClipped(g, x1, y1, x2, y2);
			paintCurrentMarker(g);
			paintDestMarker(g);
			paintTilesClipped(g, x1, y1, x2, y2);
		}
		paintStepMarker(g);
		paintFinalMarker(g);
		paintHopMarker(g);
		if (x1 < 100 && y1 < 39) {
			paintNamesHeader(g);
		}
		if (y1 < 31) {
			paintPlayerMarks(g);
		}
	}

	// Repaints the whole screen or, if not forced, only the regions flagged in dirtyFlags.
	public static boolean paintFrame(Graphics g, boolean force) {
		// A full repaint happens when forced or when bit 0x200000 is set. During the first two
		// board-turn frames, only the rotation image is drawn. Otherwise each dirtyFlags bit
		// repaints its own region: the old position stored in a prev* field is erased and the new
		// one drawn, and the prev* field is then updated. Flags gather between paints and are
		// cleared at the end, and the method returns true in every case.
		if (force || (dirtyFlags & 0x200000) == 0x200000) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (gameState != 16 || animStep == 3) {
				paintBackground(g);
				paintYards(g);
				paintWalkPath(g);
				paintCurrentMarker(g);
				paintDestMarker(g);
				paintTilesAll(g);
				paintStepMarker(g);
				paintFinalMarker(g);
				paintHopMarker(g);
				paintSliderBar(g);
				paintDieShadow(g);
				paintDie(g);
				paintStatusText(g);
			} else {
				paintBoardTurn(g);
			}
			paintNamesHeader(g);
			paintPlayerMarks(g);
			if (gameState == 15) {
				paintStatsPanel(g);
			}
		} else {
			// The die's previous rectangles are erased only when dieTimerShown is 13 or less. A
			// fresh roll sets it to 14, meaning no die has been drawn yet.
			if ((dirtyFlags & 2) == 2) {
				if (dieTimerShown <= 13) {
					int x = screenWidth * 90 * (14 - dieTimerShown) / 1400 - 11 + 2;
					int y = (screenHeight + (254 + offsetY) - 16 >> 1) + 8;
					paintClipped(g, x, y, x + 23, y + 16);
					x = screenWidth * 90 * (14 - dieTimerShown) / 1400 - 15;
					y = screenHeight + (254 + offsetY) - dieBounce[dieTimerShown] * 28 - 28 - 2 >> 1;
					paintClipped(g, x, y, x + 30, y + 30);
				}
				int x = screenWidth * 90 * (14 - dieTimer) / 1400 - 11 + 2;
				int y = (screenHeight + (254 + offsetY) - 16 >> 1) + 8;
				g.setClip(x, y, 23, 16);
				paintDieShadow(g);
				x = screenWidth * 90 * (14 - dieTimer) / 1400 - 15;
				y = screenHeight + (254 + offsetY) - dieBounce[dieTimer] * 28 - 28 - 2 >> 1;
				g.setClip(x, y, 30, 30);
				paintDie(g);
				dieTimerShown = dieTimer;
			}
			if ((dirtyFlags & 0x4000) == 0x4000) {
				int x1 = panelX;
				int y1 = panelY;
				int x2 = panelX + panelW;
				int y2 = panelY + panelH;
				paintClipped(g, x1, y1, x2, y2);
				paintDie(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				paintStatusText(g);
			}
			if ((dirtyFlags & 0x20000) == 0x20000) {
				int x = screenWidth - 154 >> 1;
				int y = (screenHeight + 254 + offsetY - 6 >> 1) - 5;
				int x1 = x;
				int y1 = y;
				int x2 = x + 154;
				int y2 = y + 6 + 10;
				paintClipped(g, x1, y1, x2, y2);
				g.setClip(x, y, 154, 16);
				paintSliderBar(g);
			}
			// Bit 8 repaints the box around the current seat's four yard cells: the smallest and
			// largest cell coordinates, widened by the sprite extents.
			if ((dirtyFlags & 8) == 8) {
				int x1 = cellX[(currentPlayer * 4 + 2 + 16 - boardRotation * 4) % 16];
				int x2 = cellX[(currentPlayer * 4 + 0 + 16 - boardRotation * 4) % 16];
				if (x2 < x1) {
					x1 = x2;
				}
				x2 = cellX[(currentPlayer * 4 + 3 + 16 - boardRotation * 4) % 16];
				int i = cellX[(currentPlayer * 4 + 1 + 16 - boardRotation * 4) % 16];
				if (i > x2) {
					x2 = i;
				}
				int y1 = cellY[(currentPlayer * 4 + 0 + 16 - boardRotation * 4) % 16];
				int y2 = cellY[(currentPlayer * 4 + 1 + 16 - boardRotation * 4) % 16];
				if (y2 < y1) {
					y1 = y2;
				}
				y2 = cellY[(currentPlayer * 4 + 2 + 16 - boardRotation * 4) % 16];
				i = cellY[(currentPlayer * 4 + 3 + 16 - boardRotation * 4) % 16];
				if (i > y2) {
					y2 = i;
				}
				x1 += offsetX - 7;
				x2 += (offsetX - 7) + 14;
				y1 += offsetY - 15;
				y2 += (offsetY - 6) + 12;
				paintClipped(g, x1, y1, x2, y2);
			}
			// Bit 4 follows the yard-to-start hop, erasing the step last drawn before drawing the
			// current one.
			if ((dirtyFlags & 4) == 4) {
				if (prevTokenStep != stepCounter) {
					int x = tokenX + stepDx * prevTokenStep - 6;
					int y = tokenY + stepDy * prevTokenStep + -12 * ((prevTokenStep - 1) % 2 + 1) - 15;
					int x1 = x;
					int y1 = y;
					int x2 = x + 11;
					int y2 = y + 19;
					paintClipped(g, x1, y1, x2, y2);
				}
				int x = tokenX + stepDx * stepCounter - 6;
				int y = tokenY + stepDy * stepCounter + -12 * ((stepCounter - 1) % 2 + 1) - 15;
				int x1 = x;
				int y1 = y;
				int x2 = x + 11;
				int y2 = y + 19;
				paintClipped(g, x1, y1, x2, y2);
				prevTokenStep = stepCounter;
			}
			if ((dirtyFlags & 0x10) == 16) {
				int h = (currentPlayer * 10 + 40 - boardRotation * 10) % 40;
				int x1 = tileX[h] + offsetX - 30;
				int y1 = tileY[h] + offsetY - 28;
				int x2 = tileX[h] + offsetX + 8 + 20;
				int y2 = tileY[h] + offsetY - 6 + 27;
				paintClipped(g, x1, y1, x2, y2);
			}
			if ((dirtyFlags & 0x40) == 64) {
				if (prevTarget != -1 && prevTarget != pieceTarget) {
					int x;
					int y;
					if (prevTarget <= 39) {
						x = tileX[(prevTarget + 40 - boardRotation * 10) % 40] + offsetX;
						y = tileY[(prevTarget + 40 - boardRotation * 10) % 40] + offsetY;
					} else {
						x = tileX[((prevTarget + 40 - boardRotation * 10) % 40) + 40] + offsetX;
						y = tileY[((prevTarget + 40 - boardRotation * 10) % 40) + 40] + offsetY;
					}
					int x1 = x - 9;
					int y1 = y - 7;
					int x2 = (x - 9) + 17;
					int y2 = (y - 7) + 14;
					paintClipped(g, x1, y1, x2, y2);
				}
				if (pieceTarget != -1) {
					int x;
					int y;
					if (pieceTarget <= 39) {
						x = tileX[(pieceTarget + 40 - boardRotation * 10) % 40] + offsetX;
						y = tileY[(pieceTarget + 40 - boardRotation * 10) % 40] + offsetY;
					} else {
						x = tileX[((pieceTarget + 40 - boardRotation * 10) % 40) + 40] + offsetX;
						y = tileY[((pieceTarget + 40 - boardRotation * 10) % 40) + 40] + offsetY;
					}
					int x1 = x - 9;
					int y1 = y - 7;
					int x2 = (x - 9) + 17;
					int y2 = (y - 7) + 14;
					paintClipped(g, x1, y1, x2, y2);
				}
				prevTarget = pieceTarget;
			}
			// Bits 0x1000 and 0x800 repaint the cursor box and the piece box on targetPos for the
			// penalty states.
			if ((dirtyFlags & 0x1000) == 4096) {
				int h = (targetPos + 40 - boardRotation * 10) % 40;
				int x1 = tileX[h] + offsetX - 9;
				int y1 = tileY[h] + offsetY - 7;
				int x2 = (tileX[h] + offsetX - 9) + 17;
				int y2 = (tileY[h] + offsetY - 7) + 14;
				paintClipped(g, x1, y1, x2, y2);
			}
			if ((dirtyFlags & 0x400) == 1024) {
				int x1 = cellX[(currentPlayer * 4 + 2 + 16 - boardRotation * 4) % 16];
				int x2 = cellX[(currentPlayer * 4 + 0 + 16 - boardRotation * 4) % 16];
				if (x2 < x1) {
					x1 = x2;
				}
				x2 = cellX[(currentPlayer * 4 + 3 + 16 - boardRotation * 4) % 16];
				int i = cellX[(currentPlayer * 4 + 1 + 16 - boardRotation * 4) % 16];
				if (i > x2) {
					x2 = i;
				}
				int y1 = cellY[(currentPlayer * 4 + 0 + 16 - boardRotation * 4) % 16];
				int y2 = cellY[(currentPlayer * 4 + 1 + 16 - boardRotation * 4) % 16];
				if (y2 < y1) {
					y1 = y2;
				}
				y2 = cellY[(currentPlayer * 4 + 2 + 16 - boardRotation * 4) % 16];
				i = cellY[(currentPlayer * 4 + 3 + 16 - boardRotation * 4) % 16];
				if (i > y2) {
					y2 = i;
				}
				x1 += offsetX - 7;
				x2 += (offsetX - 7) + 14;
				y1 += offsetY - 15;
				y2 += (offsetY - 6) + 12;
				paintClipped(g, x1, y1, x2, y2);
			}
			if ((dirtyFlags & 0x800) == 2048) {
				int h = (targetPos + 40 - boardRotation * 10) % 40;
				int x1 = tileX[h] + offsetX - 6;
				int y1 = tileY[h] + offsetY - 15;
				int x2 = (tileX[h] + offsetX - 6) + 11;
				int y2 = (tileY[h] + offsetY - 15) + 19;
				paintClipped(g, x1, y1, x2, y2);
			}
			if ((dirtyFlags & 0x200) == 512) {
				if (prevTileStep != stepCounter) {
					int x = tokenX + stepDx * prevTileStep - 6;
					int y = tokenY + stepDy * prevTileStep + -12 * hopOffsetsA[prevTileStep - 1] - 15;
					int x1 = x;
					int y1 = y;
					int x2 = x + 11;
					int y2 = y + 19;
					paintClipped(g, x1, y1, x2, y2);
				}
				int x = tokenX + stepDx * stepCounter - 6;
				int y = tokenY + stepDy * stepCounter + -12 * hopOffsetsA[stepCounter - 1] - 15;
				int x1 = x;
				int y1 = y;
				int x2 = x + 11;
				int y2 = y + 19;
				paintClipped(g, x1, y1, x2, y2);
				prevTileStep = stepCounter;
			}
			// Bit 0x100000 repaints the yard cells of the seat that received a piece back.
			if ((dirtyFlags & 0x100000) == 0x100000) {
				int x1 = cellX[(capturedPiece * 4 + 2 + 16 - boardRotation * 4) % 16];
				int x2 = cellX[(capturedPiece * 4 + 0 + 16 - boardRotation * 4) % 16];
				if (x2 < x1) {
					x1 = x2;
				}
				x2 = cellX[(capturedPiece * 4 + 3 + 16 - boardRotation * 4) % 16];
				int i = cellX[(capturedPiece * 4 + 1 + 16 - boardRotation * 4) % 16];
				if (i > x2) {
					x2 = i;
				}
				int y1 = cellY[(capturedPiece * 4 + 0 + 16 - boardRotation * 4) % 16];
				int y2 = cellY[(capturedPiece * 4 + 1 + 16 - boardRotation * 4) % 16];
				if (y2 < y1) {
					y1 = y2;
				}
				y2 = cellY[(capturedPiece * 4 + 2 + 16 - boardRotation * 4) % 16];
				i = cellY[(capturedPiece * 4 + 3 + 16 - boardRotation * 4) % 16];
				if (i > y2) {
					y2 = i;
				}
				x1 += offsetX - 7;
				x2 += (offsetX - 7) + 14;
				y1 += offsetY - 15;
				y2 += (offsetY - 6) + 12;
				paintClipped(g, x1, y1, x2, y2);
			}
			// Bit 0x40000 repaints the label area around homePos, the field where a capture is
			// shown.
			if ((dirtyFlags & 0x40000) == 0x40000) {
				int h = (homePos + 40 - boardRotation * 10) % 40;
				int x1 = tileX[h] + offsetX - 30;
				int y1 = tileY[h] + offsetY - 28;
				int x2 = tileX[h] + offsetX + 8 + 20;
				int y2 = tileY[h] + offsetY - 6 + 27;
				paintClipped(g, x1, y1, x2, y2);
			}
			if ((dirtyFlags & 0x80000) == 0x80000) {
				if (prevFinalStep != stepCounter && prevFinalStep > 11) {
					int x = tokenX + stepDx * (prevFinalStep - 11) + hopDx;
					int y = tokenY + stepDy * (prevFinalStep - 11) + -12 * hopOffsetsB[prevFinalStep - 12] + hopDy;
					int x1 = x;
					int y1 = y;
					int x2 = x + 11;
					int y2 = y + 19;
					paintClipped(g, x1, y1, x2, y2);
				}
				if (stepCounter > 11 && stepCounter < 17) {
					int x = tokenX + stepDx * (stepCounter - 11) + hopDx;
					int y = tokenY + stepDy * (stepCounter - 11) + -12 * hopOffsetsB[stepCounter - 12] + hopDy;
					int x1 = x;
					int y1 = y;
					int x2 = x + 11;
					int y2 = y + 19;
					paintClipped(g, x1, y1, x2, y2);
					prevFinalStep = stepCounter;
				}
			}
			// Bit 0x80 repaints a box with a 5-pixel margin around the old and new walking-token
			// positions, so the lifted hop offsets are covered.
			if ((dirtyFlags & 0x80) == 128) {
				if (prevMarkerX != tokenX || prevMarkerY != tokenY) {
					int x1 = prevMarkerX - 6 - 5;
					int y1 = prevMarkerY - 15 - 5;
					int x2 = (prevMarkerX - 6) + 11 + 10;
					int y2 = (prevMarkerY - 15) + 19 + 10;
					paintClipped(g, x1, y1, x2, y2);
				}
				int x1 = tokenX - 6 - 5;
				int y1 = tokenY - 15 - 5;
				int x2 = (tokenX - 6) + 11 + 10;
				int y2 = (tokenY - 15) + 19 + 10;
				paintClipped(g, x1, y1, x2, y2);
				prevMarkerX = tokenX;
				prevMarkerY = tokenY;
			}
			if ((dirtyFlags & 0x100) == 256) {
				int x;
				int y;
				if (capturePos <= 39) {
					x = tileX[(capturePos + 40 - boardRotation * 10) % 40] + offsetX;
					y = tileY[(capturePos + 40 - boardRotation * 10) % 40] + offsetY;
					int x1 = x - 30;
					int y1 = y - 28;
					int x2 = x + 8 + 20;
					int y2 = y - 6 + 27;
					paintClipped(g, x1, y1, x2, y2);
				} else {
					x = tileX[((capturePos + 40 - boardRotation * 10) % 40) + 40] + offsetX;
					y = tileY[((capturePos + 40 - boardRotation * 10) % 40) + 40] + offsetY;
					int x1 = x - 6;
					int y1 = y - 15;
					int x2 = (x - 6) + 11;
					int y2 = (y - 15) + 19;
					paintClipped(g, x1, y1, x2, y2);
				}
			}
			if ((dirtyFlags & 0x2000) == 8192) {
				paintClipped(g, 0, 0, 100, 39);
				g.setClip(0, 0, 100, 39);
				paintNamesHeader(g);
			}
			// Bit 0x8000 repaints the turn cursor under the current seat's badge, and under the
			// previous seat's badge when the turn has changed.
			if ((dirtyFlags & 0x8000) == 0x8000) {
				int x = (screenWidth - 23 - 66) + currentPlayer * 22;
				int y = 17;
				int x1 = x;
				int y1 = y;
				int x2 = x + 17;
				int y2 = y + 14;
				paintClipped(g, x1, y1, x2, y2);
				if (lastPlayerShown != currentPlayer) {
					x = (screenWidth - 23 - 66) + lastPlayerShown * 22;
					x1 = x;
					y1 = y;
					x2 = x + 17;
					y2 = y + 14;
					paintClipped(g, x1, y1, x2, y2);
				}
				lastPlayerShown = currentPlayer;
			}
			if ((dirtyFlags & 0x10000) == 0x10000) {
				int x1 = screenWidth - (screenWidth * 3 >> 2) >> 1;
				int y1 = screenHeight - (screenHeight * 3 >> 2) >> 1;
				int x2 = screenWidth * 3 >> 2;
				int y2 = screenHeight * 3 >> 2;
				g.setClip(x1, y1, x2, y2);
				paintStatsPanel(g);
			}
		}
		dirtyFlags = 0;
		return true;
	}

	/**
	 * Unlike paintClipped, this takes a width and height as its last two arguments. It also adds
	 * the die and the status button, and the statistics panel in state 15.
	 */
	public static void paintRegion(Graphics g, int x1, int y1, int x2, int y2) {
		paintClipped(g, x1, y1, x1 + x2, y1 + y2);
		g.setClip(x1, y1, x2, y2);
		paintDieShadow(g);
		paintDie(g);
		paintStatusText(g);
		if (gameState == 15) {
			paintStatsPanel(g);
		}
	}

	/**
	 * Help screen. On entry, the first call only draws the wait text and returns, and the menu
	 * layout is built on the next call. After that the page is redrawn only when forced or when
	 * the scroll position changed, because the zero-height fill in the other branch draws nothing.
	 */
	public static void paintPage(Graphics g, boolean force) {
		if (menuInit == 1) {
			if (menuPhase == 0) {
				menuPhase = 1;
				Draw.setColor(g, 0xff0000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				Draw.setColor(g, 0xffffff);
				String s = Text.get("mwt");
				Draw.drawString(g, s, (screenWidth - Draw.stringWidth(Draw.currentFont(g), s)) / 2, (screenHeight - Draw.fontHeight(Draw.currentFont(g))) / 2, 128);
				return;
			}
			menuPhase = 0;
			menuInit = 0;
			lastMenuIndex = -1;
			dialogBox.clear();
			dialogBox.addLine(Text.get("mht"));
			Draw.layoutMenu(dialogBox, screenWidth, screenHeight);
		}
		Draw.setColor(g, 0xff0000);
		if (!force && lastMenuIndex == dialogBox.scrollPos) {
			g.fillRect(0, 0, screenWidth, 0);
		} else {
			lastMenuIndex = (byte)dialogBox.scrollPos;
			g.fillRect(0, 0, screenWidth, screenHeight);
			Draw.setColor(g, 0xffffff);
			dialogBox.paint(g, true, true);
		}
	}

	/**
	 * Scrolls or pages the help text. Any other key leaves the screen and sets menuInit so the
	 * next visit lays the text out again.
	 */
	public static void handleHelpKey(int keyCode) {
		if (KeyMap.isUp(keyCode)) {
			dialogBox.scroll(-1);
		} else if (KeyMap.isDown(keyCode)) {
			dialogBox.scroll(1);
		} else if (KeyMap.isLeft(keyCode)) {
			dialogBox.previousPage();
		} else if (KeyMap.isRight(keyCode)) {
			dialogBox.nextPage();
		} else {
			dialogBox.clear();
			pauseBriefly();
			MainCanvas.returnToMenu();
			menuInit = 1;
		}
	}

	/**
	 * Ends the match. savedFlag 0 keeps saveState from storing it, and the title images and screen
	 * come back. The high-score entry screen (id 42) follows only if some human's score would rank
	 * and no cheat sequence was used.
	 */
	private static void finishGame() {
		savedFlag = 0;
		unloadBoardImages();
		loadTitleImages();
		midiPlayer.stop();
		boolean hasActiveHuman = false;
		for (int r = 0; r < 4; r++) {
			if (playerActive[r] == 1 && MainCanvas.scores.rankOf(playerScore[r]) != 0) {
				hasActiveHuman = true;
				break;
			}
		}

		if (hasActiveHuman && cheatTriggered != 1) {
			MainCanvas.enterScreen(false, 0, (byte)0, 42, 42);
		} else {
			MainCanvas.enterScreen(false, 0, (byte)0, 1, 1);
			MainCanvas.menuIndex = 2;
		}
	}

	/**
	 * Reads exactly what saveState writes, in the same order. A stream whose leading tag differs
	 * is ignored. Any exception stops reading where it happened, leaving the fields read so far in
	 * place. The running match follows only when its flag byte is 1, and loading it also makes the
	 * continue entry visible in the main menu.
	 */
	public static final void loadState(DataInputStream in) {
		try {
			String version = in.readUTF();
			if (version.equals("1.0.7")) {
				humanCount = in.readByte();
				computerCount = in.readByte();
				for (int i = 0; i < optionBits.length; i++) {
					optionBits[i] = in.readByte();
				}

				for (int i = 0; i < customNames.length; i++) {
					customNames[i] = in.readUTF();
				}

				for (int i = 0; i < playerActive.length; i++) {
					playerActive[i] = in.readByte();
				}

				turnBoard = in.readByte();
				showHints = in.readByte();
				fastComputers = in.readByte();
				// Rules saved as option bits take effect at once, so a restored match plays with
				// the rules it was saved with.
				for (int i = 0; i < 5; i++) {
					ruleFlags[i] = optionBits[i];
				}

				if (in.readByte() == 1) {
					savedFlag = 1;
					for (int r = 0; r < 40; r++) {
						for (int s = 0; s < 6; s++) {
							boardCells[r][s] = -1;
						}
					}

					for (int r = 0; r < 4; r++) {
						for (int c = 0; c < 4; c++) {
							for (int k = 0; k < 3; k++) {
								homeCells[r][c][k] = -1;
							}
						}
					}

					MainCanvas.hasContinue = 1;
					MainCanvas.menuIndex = 1;
					offsetX = screenWidth - 240 >> 1;
					offsetY = screenHeight - 320 >> 1;
					gameState = in.readByte();
					pendingState = in.readByte();
					currentPlayer = in.readByte();
					moveSteps = in.readByte();
					hopIndex = in.readByte();
					rollMin = in.readByte();
					rollRange = in.readByte();
					extraMove = in.readByte();
					pieceTarget = in.readByte();
					pieceChosen = in.readByte();
					captureFlag = in.readByte();
					captureTarget = in.readByte();
					boardRotation = in.readByte();
					autoPlay = in.readByte();
					onlyActivePlayer = in.readByte();
					pendingSkip = in.readByte();
					sixRolled = in.readByte();
					cheatTriggered = in.readByte();
					penaltyCount = in.readByte();
					diceLeft = in.readByte();
					moveInProgress = in.readByte();
					candidateIndex = in.readByte();
					isHuman = in.readByte();
					playerCursor = in.readByte();
					animStep = in.readByte();
					boardRotation = in.readByte();
					nextPos = in.readByte();
					stepsLeft = in.readByte();
					stepCounter = in.readByte();
					capturedPiece = in.readByte();
					for (int i = 0; i < 4; i++) {
						playerNames[i] = in.readUTF();
						candidatePos[i] = in.readByte();
						playerInGame[i] = in.readByte();
						playerScore[i] = in.readInt();
						playerTimeMs[i] = in.readLong();
						playerTurns[i] = in.readInt();
						playerSixes[i] = in.readInt();
						turnOrder[i] = in.readByte();
						yardPieces[i] = in.readByte();
					}

					// Board records have type 0 followed by field, slot and value. Home records
					// have type 1 followed by seat, field, slot and value. The loop reads as many
					// records as the count byte states.
					byte pieceCount = in.readByte();
					for (int i = 0; i < pieceCount; i++) {
						byte type;
						if ((type = in.readByte()) == 0) {
							byte r = in.readByte();
							byte c = in.readByte();
							boardCells[r][c] = in.readByte();
						} else if (type == 1) {
							byte r = in.readByte();
							byte c = in.readByte();
							byte k = in.readByte();
							homeCells[r][c][k] = in.readByte();
						}
					}

				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Always writes the setup, then the match when savedFlag is 1. Each occupied slot of the board
	 * and home arrays is written as one record. Any exception ends writing without notice.
	 */
	public static final void saveState(DataOutputStream out) {
		try {
			out.writeUTF("1.0.7");
			out.writeByte(humanCount);
			out.writeByte(computerCount);
			for (int i = 0; i < optionBits.length; i++) {
				out.writeByte(optionBits[i]);
			}

			for (int i = 0; i < customNames.length; i++) {
				out.writeUTF(customNames[i]);
			}

			for (int i = 0; i < playerActive.length; i++) {
				out.writeByte(playerActive[i]);
			}

			out.writeByte(turnBoard);
			out.writeByte(showHints);
			out.writeByte(fastComputers);
			out.writeByte(savedFlag);
			if (savedFlag == 1) {
				out.writeByte(gameState);
				out.writeByte(pendingState);
				out.writeByte(currentPlayer);
				out.writeByte(moveSteps);
				out.writeByte(hopIndex);
				out.writeByte(rollMin);
				out.writeByte(rollRange);
				out.writeByte(extraMove);
				out.writeByte(pieceTarget);
				out.writeByte(pieceChosen);
				out.writeByte(captureFlag);
				out.writeByte(captureTarget);
				out.writeByte(boardRotation);
				out.writeByte(autoPlay);
				out.writeByte(onlyActivePlayer);
				out.writeByte(pendingSkip);
				out.writeByte(sixRolled);
				out.writeByte(cheatTriggered);
				out.writeByte(penaltyCount);
				out.writeByte(diceLeft);
				out.writeByte(moveInProgress);
				out.writeByte(candidateIndex);
				out.writeByte(isHuman);
				out.writeByte(playerCursor);
				out.writeByte(animStep);
				out.writeByte(boardRotation);
				out.writeByte(nextPos);
				out.writeByte(stepsLeft);
				out.writeByte(stepCounter);
				out.writeByte(capturedPiece);
				for (int i = 0; i < 4; i++) {
					out.writeUTF(playerNames[i]);
					out.writeByte(candidatePos[i]);
					out.writeByte(playerInGame[i]);
					out.writeInt(playerScore[i]);
					out.writeLong(playerTimeMs[i]);
					out.writeInt(playerTurns[i]);
					out.writeInt(playerSixes[i]);
					out.writeByte(turnOrder[i]);
					out.writeByte(yardPieces[i]);
				}

				// The count written is the number of pieces outside the yards of active seats.
				int pieceCount = 0;
				for (int i = 0; i < 4; i++) {
					if (playerActive[i] != 0) {
						pieceCount += 4 - yardPieces[i];
					}
				}

				out.writeByte(pieceCount);
				for (int r = 0; r < 40; r++) {
					for (int c = 0; c < 6; c++) {
						if (boardCells[r][c] != -1) {
							out.writeByte(0);
							out.writeByte(r);
							out.writeByte(c);
							out.writeByte(boardCells[r][c]);
						}
					}

				}

				for (int r = 0; r < 4; r++) {
					for (int c = 0; c < 4; c++) {
						for (int k = 0; k < 3; k++) {
							if (homeCells[r][c][k] != -1) {
								out.writeByte(1);
								out.writeByte(r);
								out.writeByte(c);
								out.writeByte(k);
								out.writeByte(homeCells[r][c][k]);
							}
						}
					}

				}

			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Installs a menu page and counts its visible entries. Ids below 0 are not counted, id 4
	 * counts only when hasContinue is set, and id 12 only when Text.count() exceeds 1.
	 */
	private static void setMenuItems(byte[] items, int selected) {
		MainCanvas.menuOptions = items;
		MainCanvas.menuCount = 0;
		for (int i = 0; i < MainCanvas.menuOptions.length; i++) {
			if (MainCanvas.menuOptions[i] >= 0 && (MainCanvas.menuOptions[i] != 4 || MainCanvas.hasContinue != 0) && (MainCanvas.menuOptions[i] != 12 || Text.count() > 1)) {
				MainCanvas.menuCount++;
			}
		}

		MainCanvas.menuIndex = selected;
	}

	/**
	 * Maps a selected menu id to its action and returns the menu state the caller should show
	 * next. Pages 60, 61, 80 and 84 rebuild their item lists. Ids 85 to 89 toggle one option bit
	 * each, and 67 starts a match, returning 2. Unknown ids fall back to 1.
	 */
	public static int handleMenuSelect(int selectedId) {
		int returnCode = 0;
		switch (selectedId) {
		case 60:
			setMenuItems(new byte[]{-1, 67, 69, 70, 61, 71, -1}, 1);
			returnCode = 60;
			break;

		case 91:
			setMenuItems(new byte[]{-1, 4, 60, 3, 80, 40, 5, -1}, 4);
			returnCode = 1;
			break;

		case 71:
			setMenuItems(new byte[]{-1, 4, 60, 3, 80, 40, 5, -1}, 2);
			returnCode = 1;
			break;

		case 90:
			setMenuItems(new byte[]{-1, 10, -1, 81, 82, 83, 12, 84, 91, -1}, 7);
			returnCode = 80;
			break;

		case 80:
			setMenuItems(new byte[]{-1, 10, -1, 81, 82, 83, 12, 84, 91, -1}, 1);
			returnCode = 80;
			break;

		case 61:
			{
				// The names page shows one row per human at items 3 onward. When a name was just
				// edited, the selection returns to its row, so id 65 selects row 65 - 63 + 3 = 5.
				byte[] items = new byte[9];
				for (int r = 0; r < 9; r++) {
					items[r] = -1;
				}

				items[1] = 67;
				items[2] = 62;
				for (int r = 0; r < humanCount; r++) {
					items[3 + r] = (byte)(63 + r);
				}

				items[7] = 68;
				int sel = 1;
				if (editingIndex != -1) {
					sel = (editingIndex - 63) + 3;
				}
				// The letters for keys 2 to 9 are reloaded here, so multi-tap entry uses the
				// current text set.
				keyLetters[0] = Text.get("kl2");
				keyLetters[1] = Text.get("kl3");
				keyLetters[2] = Text.get("kl4");
				keyLetters[3] = Text.get("kl5");
				keyLetters[4] = Text.get("kl6");
				keyLetters[5] = Text.get("kl7");
				keyLetters[6] = Text.get("kl8");
				keyLetters[7] = Text.get("kl9");
				setMenuItems(items, sel);
				returnCode = 61;
			}
			break;

		case 84:
			setMenuItems(new byte[]{-1, 85, 86, 87, 88, 89, 90, -1}, 1);
			ruleHintTimer = 0;
			returnCode = 84;
			break;

		case 85:
			optionBits[0]++;
			optionBits[0] %= 2;
			returnCode = 84;
			break;

		case 86:
			optionBits[1]++;
			optionBits[1] %= 2;
			returnCode = 84;
			break;

		case 87:
			optionBits[2]++;
			optionBits[2] %= 2;
			returnCode = 84;
			break;

		case 88:
			optionBits[3]++;
			optionBits[3] %= 2;
			returnCode = 84;
			break;

		case 89:
			optionBits[4]++;
			optionBits[4] %= 2;
			returnCode = 84;
			break;

		// Turns the menu settings into seats. The rule bits become ruleFlags, humans take the
		// first seats with their custom names, computers take the next seats, and any remaining
		// seats stay empty.
		case 67:
			{
				byte[] items = new byte[defaultNames.length];
				for (int i = 0; i < 5; i++) {
					ruleFlags[i] = optionBits[i];
				}

				int hCount = humanCount;
				int cCount = computerCount;
				for (int r = 0; r < 4; r++) {
					if (hCount > 0) {
						hCount--;
						playerActive[r] = 1;
						playerNames[r] = customNames[r];
						continue;
					}
					if (cCount > 0) {
						cCount--;
						playerActive[r] = 2;
						int i;
						// items marks the default names already given out, so no two computers get
						// the same name.
						do {
							i = Math.abs(random.nextInt() % defaultNames.length);
						} while (items[i] != 0);
						items[i] = 1;
						playerNames[r] = defaultNames[i];
					} else {
						playerActive[r] = 0;
						playerNames[r] = "";
					}
				}

				savedFlag = 1;
				returnCode = 2;
			}
			break;

		case 63:
		case 64:
		case 65:
		case 66:
			// Selecting a name row starts editing with its current text. Selecting it again stops
			// editing without saving.
			if (nameEditing == 0) {
				editingIndex = (byte)selectedId;
				nameInitPending = true;
				setNameText(customNames[editingIndex - 63]);
				nameEditing = 1;
			} else {
				nameEditing = 0;
			}
			returnCode = selectedId;
			break;

		// Enters into the table every human whose score ranks, then saves the table.
		case 42:
			for (int r = 0; r < 4; r++) {
				if (playerActive[r] == 1 && MainCanvas.scores.rankOf(playerScore[r]) != 0) {
					highScores.insert(playerNames[r], playerScore[r]);
				}
			}

			highScores.save();
			MainCanvas.menuIndex = 2;
			returnCode = 40;
			break;

		case 69:
			setHumanCount((byte)(humanCount + 1));
			returnCode = 60;
			break;

		case 82:
			showHints++;
			showHints %= 2;
			returnCode = 80;
			break;

		case 83:
			fastComputers++;
			fastComputers %= 2;
			returnCode = 80;
			break;

		case 70:
			setComputerCount((byte)(computerCount + 1));
			returnCode = 60;
			break;

		case 81:
			turnBoard++;
			turnBoard %= 2;
			returnCode = 80;
			break;

		case 68:
			editingIndex = -1;
			setMenuItems(new byte[]{-1, 67, 69, 70, 61, 71, -1}, 1);
			returnCode = 60;
			break;

		default:
			returnCode = 1;
			break;
		}
		return returnCode;
	}

	/**
	 * Cycles the human count while keeping the total at 4 or less and at least two players. Going
	 * up from 3 humans and 1 computer drops the computer, giving 4 and 0. Going up from 4 wraps to
	 * 1 human and 1 computer. Going down from 1 gives 4 humans and 0 computers.
	 */
	private static void setHumanCount(byte newCount) {
		if (newCount < 1) {
			computerCount = 0;
			humanCount = 4;
		} else if (newCount > 4 - computerCount) {
			if (computerCount != 0) {
				computerCount--;
				humanCount = newCount;
			} else {
				humanCount = 1;
				computerCount = 1;
			}
		} else {
			humanCount = newCount;
			if (humanCount == 1 && computerCount == 0) {
				computerCount = 1;
			}
		}
	}

	/**
	 * Cycles the computer count within 0 to 4 minus humans. A lone human always keeps at least one
	 * opponent: dropping to 0 wraps to 3, and going past the maximum wraps to 1.
	 */
	private static void setComputerCount(byte newCount) {
		if (newCount == 0 && humanCount == 1) {
			computerCount = 3;
		} else if (newCount < 0) {
			computerCount = (byte)(4 - humanCount);
		} else if (newCount > 4 - humanCount) {
			if (humanCount == 1) {
				computerCount = 1;
			} else {
				computerCount = 0;
			}
		} else {
			computerCount = newCount;
		}
	}

	/**
	 * Handles keys for each menu state and returns -1 unless a name edit finishes, which returns
	 * 61. On the rules page, while a hint is shown (ruleHintTimer 25 to 80), up and down scroll
	 * it, which holds the timer at 26, and fire closes it. Any other key moves the selection and
	 * restarts the hint delay.
	 */
	public static int handleMenuInput(int keyCode, int state) {
		if (state == 84) {
			if (ruleHintTimer >= 25 && ruleHintTimer <= 80) {
				if (KeyMap.isFire(keyCode)) {
					ruleHintTimer = 0;
				} else if (KeyMap.isUp(keyCode)) {
					ruleHintTimer = 26;
					dialogBox.scroll(-1);
				} else if (KeyMap.isDown(keyCode)) {
					ruleHintTimer = 26;
					dialogBox.scroll(1);
				}
			} else {
				MainCanvas.moveSelection(keyCode, MainCanvas.menuOptions, (byte)0);
				ruleHintTimer = 0;
			}
		} else if (state == 60) {
			if (KeyMap.isRight(keyCode)) {
				if (MainCanvas.menuIndex == 2) {
					setHumanCount((byte)(humanCount + 1));
				} else if (MainCanvas.menuIndex == 3) {
					setComputerCount((byte)(computerCount + 1));
				}
			} else if (KeyMap.isLeft(keyCode)) {
				if (MainCanvas.menuIndex == 2) {
					setHumanCount((byte)(humanCount - 1));
				} else if (MainCanvas.menuIndex == 3) {
					setComputerCount((byte)(computerCount - 1));
				}
			} else {
				MainCanvas.moveSelection(keyCode, MainCanvas.menuOptions, (byte)0);
			}
		} else if (state == 61) {
			// Row 2 of the names page is skipped, so up from row 3 goes to row 1 and down from row
			// 1 goes to row 3.
			if (MainCanvas.menuIndex == 3 && KeyMap.isUp(keyCode)) {
				MainCanvas.menuIndex = 1;
			} else if (MainCanvas.menuIndex == 1 && KeyMap.isDown(keyCode)) {
				MainCanvas.menuIndex = 3;
			} else {
				MainCanvas.moveSelection(keyCode, MainCanvas.menuOptions, (byte)0);
			}
		} else if (state == 63 || state == 64 || state == 65 || state == 66) {
			if (nameEditing == 1) {
				// Key 5 is one of the letter keys in keyCodes, so it is excluded here and reaches
				// typeNameKey even if KeyMap.isFire accepts it. A name that commits as empty
				// leaves the stored name unchanged.
				if ((KeyMap.isFire(keyCode) || keyCode == Canvas.KEY_POUND) && keyCode != Canvas.KEY_NUM5) {
					String s;
					if ((s = commitName()).length() > 0) {
						customNames[editingIndex - 63] = s;
					}
					nameEditing = 0;
					return 61;
				}
				typeNameKey(keyCode);
			} else {
				MainCanvas.moveSelection(keyCode, MainCanvas.menuOptions, (byte)0);
			}
		} else {
			MainCanvas.moveSelection(keyCode, MainCanvas.menuOptions, (byte)0);
		}
		return -1;
	}

	/**
	 * Draws the option list. On the rules page, a hint for the selected rule opens once
	 * ruleHintTimer reaches 25 and stays up to 80. The timer counts once per paint and only while
	 * showHints is on, and the back row at index 6 never shows a hint.
	 */
	public static boolean paintMenuScreen(Graphics g, int state) {
		MainCanvas.paintOptionMenu(g, MainCanvas.menuOptions, 0, (screenHeight * 40) / 100, screenWidth, (screenHeight * 55) / 100, 0, 0, MainCanvas.menuCount);
		if (state == 84 && MainCanvas.menuIndex != 6) {
			if (ruleHintTimer >= 25 && ruleHintTimer <= 80) {
				if (ruleHintTimer == 25) {
					showHelpDialog(MainCanvas.menuIndex);
				}
				paintDialogBox(g);
			}
			if (showHints == 1) {
				ruleHintTimer++;
			} else {
				ruleHintTimer = 0;
			}
		}
		return true;
	}

	/**
	 * Rows 1 to 5 show hint texts mi0 to mi4, and any other index shows an empty line. The text
	 * box sits 8 pixels inside the central panel.
	 */
	private static void showHelpDialog(int index) {
		dialogBox.clear();
		String s = "";
		switch (index) {
		case 1:
			s = Text.get("mi0");
			break;

		case 2:
			s = Text.get("mi1");
			break;

		case 3:
			s = Text.get("mi2");
			break;

		case 4:
			s = Text.get("mi3");
			break;

		case 5:
			s = Text.get("mi4");
			break;
		}
		dialogBox.addLine(s);
		dialogBox.setBounds((screenWidth - (screenWidth * 3 >> 2) >> 1) + 8, (screenHeight - (screenHeight * 3 >> 2) >> 1) + 8, (screenWidth - (screenWidth * 3 >> 2) >> 1) + (screenWidth * 3 >> 2) - 16, (screenHeight - (screenHeight * 3 >> 2) >> 1) + (screenHeight * 3 >> 2) - 16, 0);
		dialogBox.layout();
	}

	private static void paintDialogBox(Graphics g) {
		Draw.setColor(g, 0xa03d3d);
		Draw.fillRect(g, screenWidth - (screenWidth * 3 >> 2) >> 1, screenHeight - (screenHeight * 3 >> 2) >> 1, screenWidth * 3 >> 2, screenHeight * 3 >> 2);
		Draw.setColor(g, 0xffffff);
		Draw.drawRect(g, (screenWidth - (screenWidth * 3 >> 2) >> 1) - 1, (screenHeight - (screenHeight * 3 >> 2) >> 1) - 1, (screenWidth * 3 >> 2) + 2, (screenHeight * 3 >> 2) + 2);
		dialogBox.paint(g, true, true);
	}

	public static String menuLabel(int menuId) {
		switch (menuId) {
		case 67:
			return Text.get("mpl");

		case 60:
			return Text.get("mng");

		case 61:
			return Text.get("mnm");

		case 91:
		case 71:
		case 90:
		case 68:
			return Text.get("mbk");

		case 62:
			return Text.get("mph");

		case 69:
			StringBuffer sb = new StringBuffer("<");
			sb.append(Text.get("mhu")).append(" ").append(humanCount);
			sb.append(">");
			return sb.toString();

		case 70:
			StringBuffer sb1 = new StringBuffer("<");
			sb1.append(Text.get("mco")).append(" ").append(computerCount);
			sb1.append(">");
			return sb1.toString();

		case 80:
			return Text.get("mop");

		case 84:
			return Text.get("mru");

		case 12:
			return Text.get("mla");

		case -1:
			StringBuffer sb2 = new StringBuffer(Text.get("mmu"));
			sb2.append(" ");
			sb2.append(MainCanvas.musicOn == 1 ? Text.get("off") : Text.get("on"));
			return sb2.toString();

		case 10:
			StringBuffer sb3 = new StringBuffer(Text.get("mso"));
			sb3.append(" ");
			sb3.append(MainCanvas.soundDisabled == 1 ? Text.get("off") : Text.get("on"));
			return sb3.toString();

		case 81:
			StringBuffer sb4 = new StringBuffer(Text.get("mtu"));
			sb4.append(" ");
			sb4.append(turnBoard == 1 ? Text.get("on") : Text.get("off"));
			return sb4.toString();

		case 82:
			StringBuffer sb5 = new StringBuffer(Text.get("mhi"));
			sb5.append(" ");
			sb5.append(showHints == 1 ? Text.get("on") : Text.get("off"));
			return sb5.toString();

		case 83:
			StringBuffer sb6 = new StringBuffer(Text.get("mfa"));
			sb6.append(" ");
			sb6.append(fastComputers == 1 ? Text.get("on") : Text.get("off"));
			return sb6.toString();

		case 85:
			StringBuffer sb7 = new StringBuffer(Text.get("mr0"));
			sb7.append(" ");
			sb7.append(optionBits[0] == 1 ? Text.get("on") : Text.get("off"));
			return sb7.toString();

		case 86:
			StringBuffer sb8 = new StringBuffer(Text.get("mr1"));
			sb8.append(" ");
			sb8.append(optionBits[1] == 1 ? Text.get("off") : Text.get("on"));
			return sb8.toString();

		case 87:
			StringBuffer sb9 = new StringBuffer(Text.get("mr2"));
			sb9.append(" ");
			sb9.append(optionBits[2] == 1 ? Text.get("on") : Text.get("off"));
			return sb9.toString();

		case 88:
			StringBuffer sb10 = new StringBuffer(Text.get("mr3"));
			sb10.append(" ");
			sb10.append(optionBits[3] == 1 ? Text.get("on") : Text.get("off"));
			return sb10.toString();

		case 89:
			StringBuffer sb11 = new StringBuffer(Text.get("mr4"));
			sb11.append(" ");
			sb11.append(optionBits[4] == 1 ? Text.get("on") : Text.get("off"));
			return sb11.toString();

		case 63:
		case 64:
		case 65:
		case 66:
			// While this row is being edited, the label shows the typed text plus the pending
			// letter or cursor, and builds it through updateNameCursor so an idle pending letter
			// gets committed.
			if (nameEditing == 1 && editingIndex == menuId) {
				updateNameCursor();
				return currentNameText();
			}
			StringBuffer sb12 = new StringBuffer(customNames[menuId - 63]);
			sb12.append("");
			return sb12.toString();
		}
		return "";
	}

	/**
	 * Called on every label paint. cursorBlink counts down from 15 after each key press. When it
	 * reaches 0, the pending letter is appended as long as the name is under 6 characters, and the
	 * cursor returns to "_".
	 */
	private static String updateNameCursor() {
		if (cursorBlink == 0) {
			if (cursorChar != "_" && typedName.length() < 6) {
				typedName = (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
				cursorChar = "_";
				keyRepeat = 0;
				lastKey = -1;
			}
		} else {
			cursorBlink--;
		}
		return (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
	}

	/**
	 * The first deletion only discards a pending letter. Later deletions drop the last typed
	 * character.
	 */
	private static String deleteNameChar() {
		if (cursorChar != "_") {
			cursorChar = "_";
		} else {
			String s = "";
			for (int i = 0; i < typedName.length() - 1; i++) {
				s = (new StringBuffer(String.valueOf(s))).append(String.valueOf(typedName.charAt(i))).toString();
			}

			typedName = s;
		}
		keyRepeat = 0;
		lastKey = -1;
		return (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
	}

	/**
	 * A pending letter is kept when committing, so a name ending in a freshly typed letter is not
	 * cut short.
	 */
	private static String commitName() {
		if (cursorChar != "_") {
			typedName = (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
		}
		return typedName;
	}

	/**
	 * A name of 7 or more characters is shown without the trailing cursor.
	 */
	private static void setNameText(String s) {
		if (s.length() < 7) {
			cursorChar = "_";
		} else {
			cursorChar = "";
		}
		typedName = s;
	}

	private static String currentNameText() {
		return (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
	}

	// Multi-tap text entry: repeated presses of the same key cycle through its letters.
	private static String typeNameKey(int keyCode) {
		// The first key after editing opens clears the old name, so typing replaces it instead of
		// appending. A key not in keyCodes deletes. Pressing the same key again cycles its
		// letters: with "abc", the third press shows 'c' and the fourth shows 'a' again. A
		// different key first commits the pending letter if the name is under 6 characters.
		if (nameInitPending) {
			typedName = "";
			cursorChar = "_";
			nameInitPending = false;
		}
		int i;
		for (i = 0; i < keyCodes.length && keyCode != keyCodes[i]; i++) {
			;
		}
		if (i == keyCodes.length) {
			deleteNameChar();
			return (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
		}
		if (lastKey == keyCode) {
			keyRepeat++;
		} else {
			keyRepeat = 0;
			if (cursorChar != "_" && typedName.length() < 6) {
				typedName = (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
			}
		}
		cursorChar = String.valueOf(keyLetters[i].charAt(keyRepeat % keyLetters[i].length()));
		cursorBlink = 15;
		lastKey = keyCode;
		return (new StringBuffer(String.valueOf(typedName))).append(cursorChar).toString();
	}

	private static SoundPlayer soundPlayer;
	private static HighScores highScores;
	private static MidiPlayer midiPlayer;
	public static int framePeriod = 100;
	public static int mainFontId;
	public static int smallFontId;
	/**
	 * Seat numbers ordered by score, highest first. Index 0 is the leader shown on the header and
	 * first on the end screen.
	 */
	public static int[] turnOrder = new int[4];
	/**
	 * The state machine position used by updateGame, handleKey and the painters. Values 0 to 17
	 * each have a branch in updateGame.
	 */
	public static int gameState;
	/**
	 * The state to return to after the send-home animation of state 17, either 6 or 9.
	 */
	public static int pendingState;
	// Per board field: [0] stacked pair, [1] resting piece, [2] moving piece, [3..5] capture animation phases.
	public static byte[][] boardCells = new byte[40][6];
	/**
	 * Pieces waiting in each seat's yard, from 0 to 4.
	 */
	public static byte[] yardPieces = new byte[4];
	/**
	 * Indexed by seat, home field 0 to 3, then slot. Slot 1 holds a resting piece and slot 2 the
	 * moving piece, as in boardCells.
	 */
	public static byte[][][] homeCells = new byte[4][4][3];
	/**
	 * 0 means an empty seat, 1 a human and 2 a computer.
	 */
	public static byte[] playerActive = {
			1, 2, 2, 2
	};
	/**
	 * Copied from optionBits at game start and on load. Index 0 gives three tries when stuck.
	 * Index 1 forbids jumping own pieces in the home row and rewards home-row moves for computers.
	 * Index 2 makes captures compulsory, index 3 starts each seat with a piece out, and index 4
	 * lets two own pieces form a blocking pair.
	 */
	public static byte[] ruleFlags = new byte[5];
	public static byte turnBoard = 1;
	public static byte fastComputers = 0;
	/**
	 * The seat drawn at the bottom. Screen tiles shift by rotation * 10 track fields and rotation
	 * * 4 yard cells.
	 */
	public static byte boardRotation;
	public static byte animStep;
	public static byte[] playerInGame = new byte[4];
	public static int[] playerScore = new int[4];
	/**
	 * The number of seats that have finished so far, which sets the next finishing bonus.
	 */
	public static int penaltyCount;
	public static long[] playerTimeMs = new long[4];
	public static int[] playerTurns = new int[4];
	public static int[] playerSixes = new int[4];
	public static byte currentPlayer;
	/**
	 * Rolls left this turn: 3 under the three-tries rule, otherwise 1.
	 */
	public static int diceLeft;
	public static byte extraMove;
	/**
	 * The value of the current roll, from 1 to 6. It is -1 after resetGame until the first roll.
	 */
	public static int moveSteps;
	public static byte moveInProgress;
	public static byte sixRolled;
	public static byte hopIndex;
	public static byte hopDir;
	public static byte hopDone;
	public static byte hopStart;
	public static byte hopCount;
	public static byte rollRange;
	public static byte rollMin;
	/**
	 * The logical position under the selection cursor, or -1 when none is shown.
	 */
	public static int pieceTarget;
	/**
	 * Up to four movable positions for the current roll, with -1 in unused slots.
	 */
	public static int[] candidatePos = new int[4];
	public static int candidateIndex;
	public static int nextPos;
	public static int stepsLeft;
	/**
	 * Set to 1 by a six, meaning the seat rolls again after its move.
	 */
	public static byte pieceChosen;
	public static byte captureFlag;
	public static int captureTarget;
	public static byte isHuman;
	/**
	 * Ticks a computer waits before acting, counting down only while the die is still.
	 */
	public static int rollTimer;
	public static byte autoPlay;
	public static byte pendingSkip;
	public static byte onlyActivePlayer;
	public static int moveTimer;
	public static long lastTickMs = 0L;
	/**
	 * Request flags set by the key handlers and cleared by updateGame once acted on.
	 */
	public static byte actionPressed = 0;
	public static byte leftKey = 0;
	public static byte rightKey = 0;
	public static byte selectKey = 0;
	public static byte prevPlayerKey = 0;
	public static byte nextPlayerKey = 0;
	public static int playerCursor;
	/**
	 * Rule switches edited in the menu and saved. They become ruleFlags only when a match starts
	 * or is loaded.
	 */
	public static byte[] optionBits = new byte[5];
	public static String[] customNames = {
			"Silvia", "Gregor", "Mike", "Paula"
	};
	public static byte humanCount = 1;
	public static byte computerCount = 3;
	public static byte nameEditing = 0;
	public static byte editingIndex = -1;
	public static byte showHints = 1;
	public static int ruleHintTimer = 0;
	/**
	 * 1 while a match is worth saving, so saveState writes the match after the setup.
	 */
	public static byte savedFlag = 0;
	public static int boardWidth;
	public static int boardHeight;
	// Bit mask of screen regions that need repainting.
	public static int dirtyFlags;
	/**
	 * The prev* fields and related fields below hold what the last partial paint drew, so the next
	 * one can erase exactly that area.
	 */
	public static int lastPlayerShown = 0;
	public static int dieTimerShown = 0;
	public static int prevTarget = 0;
	public static int prevMarkerX = 0;
	public static int prevMarkerY = 0;
	public static int capturePos = 0;
	public static int homePos = 0;
	public static int targetPos = 0;
	public static int panelX = 0;
	public static int panelY = 0;
	public static int panelW = 0;
	public static int panelH = 0;
	public static int prevTokenStep = 0;
	public static int prevTileStep = 0;
	public static int prevFinalStep = 0;
	public static int scrollX = 0;
	/**
	 * Counts the die tumble down from 14 to 0. At 0 the die is still and shows its face.
	 */
	public static int dieTimer = 0;
	public static int offsetX;
	public static int offsetY;
	public static int markerFrame;
	public static int tokenFrame;
	public static int pipFrame;
	/**
	 * The animation step within the current state: 0 to 3 when bringing a piece out, 0 to 3 when
	 * walking, 0 to 5 for the penalty flight, and 0 to 16 for the send-home animation.
	 */
	public static int stepCounter;
	public static int tokenX;
	public static int tokenY;
	public static int stepDx;
	public static int stepDy;
	public static int hopDx;
	public static int hopDy;
	public static int capturedPiece;
	public static int bounceDir;
	/**
	 * Tile centres in the 240x320 layout, as seen with no rotation. Indices 0 to 39 are the track,
	 * and 40 + seat * 10 + field are the home rows, with zeros in between.
	 */
	public static final int[] tileX = {103, 103, 103, 103, 103, 86, 69, 52, 35, 35, 35, 52, 69, 86, 103, 103, 103, 103, 103, 120, 137, 137, 137, 137, 137, 154, 171, 188, 205, 205, 205, 188, 171, 154, 137, 137, 137, 137, 137, 120, 120, 120, 120, 120, 0, 0, 0, 0, 0, 0, 52, 69, 86, 103, 0, 0, 0, 0, 0, 0, 120, 120, 120, 120, 0, 0, 0, 0, 0, 0, 188, 171, 154, 137, 0, 0, 0, 0, 0, 0};
	public static final int[] tileY = {245, 228, 211, 194, 177, 177, 177, 177, 177, 160, 143, 143, 143, 143, 143, 126, 109, 92, 75, 75, 75, 92, 109, 126, 143, 143, 143, 143, 143, 160, 177, 177, 177, 177, 177, 194, 211, 228, 245, 245, 228, 211, 194, 177, 0, 0, 0, 0, 0, 0, 160, 160, 160, 160, 0, 0, 0, 0, 0, 0, 92, 109, 126, 143, 0, 0, 0, 0, 0, 0, 160, 160, 160, 160, 0, 0, 0, 0, 0, 0};
	/**
	 * The centres of the 16 yard cells, four per screen corner.
	 */
	public static final int[] cellX = {35, 52, 35, 52, 52, 52, 35, 35, 205, 188, 205, 188, 188, 188, 205, 205};
	public static final int[] cellY = {228, 228, 245, 245, 75, 92, 75, 92, 92, 92, 75, 75, 245, 228, 245, 228};
	/**
	 * Positions of the four playerTiles for each of the four rotations.
	 */
	public static final int[] homeX = {110, 42, 110, 127, 127, 110, 42, 110, 110, 127, 110, 42, 42, 110, 127, 110};
	public static final int[] homeY = {167, 150, 82, 150, 150, 167, 150, 82, 82, 150, 167, 150, 150, 82, 150, 167};
	public static final int[] startX = {25, 25, 178, 178};
	public static final int[] startY = {218, 65, 65, 218};
	public static byte[] walkPath;
	public static byte[] pieceFrames;
	public static byte[] labelSide;
	public static byte[] labelDir;
	public static byte[] tileTurn;
	public static final byte[] cornerSide = {2, 0, 3, 1};
	/**
	 * The yard slot number of each cell, from 0 to 3 within every block of four.
	 */
	public static final byte[] stepRing = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
	/**
	 * Die height by dieTimer value, in units of 28 pixels before the halving in paintDie.
	 */
	public static final byte[] dieBounce = {0, 0, 0, 0, 1, 1, 0, 1, 2, 1, 0, 1, 2, 2, 1};
	public static final byte[] hopOffsetsA = {1, 2, 2, 1, 0};
	public static final byte[] hopOffsetsB = {2, 3, 3, 2, 0};
	public static int timerCount;
	private static int winMusicId;
	private static byte winPending = 0;
	private static int loseMusicId;
	private static byte losePending = 0;
	public static Image[] titleImages;
	public static Image[] boardImages;
	public static Sprite tokenSpriteA;
	public static Sprite tokenSpriteB;
	public static Sprite markerSprite;
	public static Sprite labelSprite;
	public static Image[][] playerTiles;
	public static Image[] homeTiles;
	public static Sprite cursorSprite;
	public static Image namesHeaderImage;
	public static Image computerMarkImage;
	public static Sprite numberSprite;
	public static Sprite pipSprite;
	public static Image dieShadowImage;
	public static Image[] buttonImages;
	public static Image[] sliderImages;
	private static final String defaultNames[] = {
			"Jule", "Florian", "Lina", "Marc", "Anna", "Jonas", "Steffi", "Lars", "Katja", "Tim", "Tanja", "Lukas", "Sandra"
	};
	private static final byte cheatCodes[][] = {};
	/**
	 * Holds the most recent keys for checkCheatCode, with the oldest first.
	 */
	private static byte keyHistory[] = new byte[11];
	private static byte cheatTriggered;
	private static byte lastMenuIndex = -1;
	private static byte menuInit = 1;
	private static byte menuPhase;
	public static int cursorBlink = 0;
	public static String typedName = "";
	public static String cursorChar = "_";
	public static int lastKey = 0;
	public static int keyRepeat = 0;
	public static boolean nameInitPending = true;
	/**
	 * Keys 2 to 9 for multi-tap entry, in parallel with keyLetters, which typeNameKey indexes at
	 * the same position.
	 */
	public static int keyCodes[] = {
			Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9
	};
	public static String keyLetters[] = new String[8];

}
