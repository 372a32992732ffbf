/*
 * Drives whole games through the phone's key presses and checks the outcome by reading and writing
 * fields of LudoGame and MainCanvas by name. The helpers wrap those reads as board, home and yard
 * arrays, wait for a given player's turn and force a die roll. With them, each test can set up a
 * position while the game waits for a key and then assert on what the next move does. Game states
 * are compared as bare numbers, and the order of keys in each test shows which state follows
 * which.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Games played on the headless phone with its keys. Where a job needs a certain roll or position,
 * the test sets it while the game waits for the player's key.
 */
public class GameTest {
    /**
     * Reads a LudoGame int field of that name through the phone.
     */
    private static int game(Phone phone, String name) throws Exception {
        return phone.getInt("LudoGame", name);
    }

    /**
     * For each field, index 1 holds the player whose piece stands there, or -1 when the field is
     * empty, as the move checks below rely on.
     */
    private static byte[][] board(Phone phone) throws Exception {
        return (byte[][]) phone.get("LudoGame", "boardCells");
    }

    /**
     * Indexed by player, then by home slot, with the owner at index 1 as on the board.
     */
    private static byte[][][] homes(Phone phone) throws Exception {
        return (byte[][][]) phone.get("LudoGame", "homeCells");
    }

    /**
     * The number of pieces still in each player's yard, indexed by player.
     */
    private static byte[] yards(Phone phone) throws Exception {
        return (byte[]) phone.get("LudoGame", "yardPieces");
    }

    private static void turnOf(Phone phone, int player) throws Exception {
        // State 1 together with this player's index is the point where that player's turn waits
        // for fire.
        phone.await("turn of player " + player, () -> game(phone, "gameState") == 1 && game(phone, "currentPlayer") == player);
    }

    /**
     * A human's roll: fire starts the slider, fire stops it, the die rolls; then the roll is set
     * and fire takes it.
     */
    private static void roll(Phone phone, int steps) throws Exception {
        phone.press(Phone.FIRE);
        assertEquals(3, game(phone, "gameState"));
        phone.press(Phone.FIRE);
        // Waits until the die has stopped: state 2, with a move pending and the die timer at zero,
        // so the roll read next is final.
        phone.await("rolled die", () -> game(phone, "gameState") == 2 && game(phone, "moveInProgress") == 1 && game(phone, "dieTimer") == 0);
        int rolled = game(phone, "moveSteps");
        assertTrue(rolled >= 1 && rolled <= 6);
        // The random roll is checked for its range and then overwritten, so the test gets the move
        // it needs.
        phone.set("LudoGame", "moveSteps", steps);
        phone.press(Phone.FIRE);
    }

    /**
     * The colour of most of the status button's text in the frames of half a second: of the
     * screen buffer's pixels that differ from the button's art in its top row, read between frames.
     */
    private static Set<Integer> statusTextColors(Phone phone) throws Exception {
        Object canvas = phone.get("MainCanvas", "instance");
        // The buffer field is declared on the canvas class's superclass, so it is looked up there
        // and opened by reflection.
        Field buffer = canvas.getClass().getSuperclass().getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Object image = buffer.get(canvas);
        int x = game(phone, "panelX");
        int y = game(phone, "panelY");
        int w = game(phone, "panelW");
        // Takes thirty rows of the panel's width, starting at the panel's top left corner.
        int[] pixels = new int[w * 30];
        Set<Integer> colors = new HashSet<Integer>();
        for (int frame = 0; frame < 5; frame++) {
            // Five samples taken a tenth of a second apart cover about half a second of frames.
            Thread.sleep(100);
            phone.await("a whole frame", () -> {
                int count = phone.getInt("MainCanvas", "frameCount");
                // A copy taken during painting could mix two frames, so the check answers false
                // while a frame is being painted. It also answers false when painting started or
                // frameCount moved during the copy.
                if (phone.getInt("MainCanvas", "painting") == 1) {
                    return false;
                }
                image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                        .invoke(image, pixels, 0, w, x, y, w, 30);
                return phone.getInt("MainCanvas", "painting") == 0 && phone.getInt("MainCanvas", "frameCount") == count;
            });
            Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
            // Row 0 serves as the button's art. Each pixel below it that differs from the row 0
            // pixel in its column is counted by its RGB, with alpha dropped.
            for (int i = w; i < pixels.length; i++) {
                if (pixels[i] != pixels[i % w]) {
                    counts.merge(pixels[i] & 0xffffff, 1, Integer::sum);
                }
            }
            // The commonest differing colour is taken as this sample's text colour, so a set of
            // one means all five samples agree.
            colors.add(counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey());
        }
        return colors;
    }

    @Test
    public void humanAgainstThreeFastComputersBringsAPieceOutAndMovesIt() throws Exception {
        // The menu keys choose the players and start the game, and screen 2 with state 0 must then
        // hold until fire starts play.
        Phone phone = Phone.start().toMenu(0);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(2, phone.screen());
        assertEquals(0, game(phone, "gameState"));
        phone.press(Phone.FIRE);
        Set<Integer> turned = new HashSet<Integer>();
        // On each poll, when the state is 2 and currentPlayer reads the same before and after
        // boardRotation, the board must be turned to that player. The rotations seen are collected
        // for the final check.
        Phone.Check humansTurn = () -> {
            int player = game(phone, "currentPlayer");
            int rotation = game(phone, "boardRotation");
            if (game(phone, "gameState") == 2 && game(phone, "currentPlayer") == player) {
                assertEquals(player, rotation);
                turned.add(rotation);
            }
            return game(phone, "gameState") == 1 && player == 0;
        };
        phone.await("human's turn", humansTurn);
        // On the human's first turn the board is not turned.
        assertEquals(0, game(phone, "boardRotation"));

        phone.press(Phone.FIRE);
        // A six brings a piece out. State 4 waits for fire, after which the piece is on field 0,
        // the yard holds 3, one six is counted and the same player rolls again.
        roll(phone, 6);
        assertEquals(4, game(phone, "gameState"));
        phone.press(Phone.FIRE);
        phone.await("second roll", () -> game(phone, "gameState") == 2 && game(phone, "moveInProgress") == 0);
        assertEquals(0, board(phone)[0][1]);
        assertEquals(3, yards(phone)[0]);
        assertEquals(1, ((int[]) phone.get("LudoGame", "playerSixes"))[0]);

        // A four leads to piece choice (state 7) with the piece on field 0 preselected. The
        // positions seen while it walks must include fields 2 and 3, and it must end on field 4
        // with field 0 empty.
        roll(phone, 4);
        assertEquals(7, game(phone, "gameState"));
        assertEquals(0, game(phone, "pieceTarget"));
        phone.press(Phone.FIRE);
        Set<Integer> fields = new HashSet<Integer>();
        phone.await("end of the move", () -> {
            fields.add(game(phone, "nextPos"));
            return game(phone, "gameState") == 10;
        });
        assertTrue(fields.toString(), fields.contains(2) && fields.contains(3));
        assertEquals(-1, board(phone)[0][1]);
        assertEquals(0, board(phone)[4][1]);

        // By the human's next turn each computer has had a turn, and the board has been turned to
        // players 1, 2 and 3.
        phone.press(Phone.FIRE);
        phone.await("human's next turn", humansTurn);
        int[] turns = (int[]) phone.get("LudoGame", "playerTurns");
        assertTrue(turns[1] > 0 && turns[2] > 0 && turns[3] > 0);
        assertTrue(turned.toString(), turned.containsAll(Arrays.asList(1, 2, 3)));
    }

    @Test
    public void twoHumansChooseAPieceWithTheArrowsAndACaptureSendsItHome() throws Exception {
        // These keys leave two humans and one computer. The test takes the first human to play as
        // player 0 or 1, so 1 - player is the other.
        Phone phone = Phone.start().toMenu(0);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(2, game(phone, "humanCount"));
        assertEquals(1, game(phone, "computerCount"));
        assertEquals(2, phone.screen());
        phone.press(Phone.FIRE);
        phone.await("a human's turn", () -> game(phone, "gameState") == 1 && game(phone, "isHuman") == 1);
        int player = game(phone, "currentPlayer");
        int other = 1 - player;
        byte[][] board = board(phone);
        // Writes a position while the game waits. The player gets pieces 1 and 5 fields past its
        // start field (player * 10) and the other player a piece 8 fields past it, with the yard
        // counts set to match, so a three from +5 lands on the other player's piece.
        board[player * 10 + 1][1] = (byte) player;
        board[player * 10 + 5][1] = (byte) player;
        board[player * 10 + 8][1] = (byte) other;
        yards(phone)[player] = 2;
        yards(phone)[other] = 3;

        phone.press(Phone.FIRE);
        roll(phone, 3);
        assertEquals(7, game(phone, "gameState"));
        // The piece at +5 is preselected; down moves the choice to +1 and up moves it back.
        assertEquals(player * 10 + 5, game(phone, "pieceTarget"));
        phone.press(Phone.DOWN);
        assertEquals(player * 10 + 1, game(phone, "pieceTarget"));
        phone.press(Phone.UP);
        assertEquals(player * 10 + 5, game(phone, "pieceTarget"));
        phone.press(Phone.FIRE);
        // State 17 shows the capture bubble before the turn ends in state 10. The captured piece
        // must then be back in the other player's yard, making 4, and the capture must give at
        // least 10 points.
        phone.await("the bubble", () -> game(phone, "gameState") == 17);
        phone.await("end of the turn", () -> game(phone, "gameState") == 10);
        assertEquals(player, board[player * 10 + 8][1]);
        assertEquals(4, yards(phone)[other]);
        assertTrue(((int[]) phone.get("LudoGame", "playerScore"))[player] >= 10);
    }

    @Test
    public void aFullHomeRowEndsTheGameWithStatsAndAHighScore() throws Exception {
        Phone phone = Phone.start().toMenu(0);
        // These keys leave one computer in the game.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(1, game(phone, "computerCount"));
        phone.press(Phone.FIRE);
        turnOf(phone, 0);
        for (int n = 1; n < 4; n++) {
            // Fills home slots 1 to 3 of player 0 and puts its last piece on field 38 with an
            // empty yard, so a roll of 2 fills home slot 0.
            homes(phone)[0][n][1] = 0;
        }
        board(phone)[38][1] = 0;
        yards(phone)[0] = 0;

        phone.press(Phone.FIRE);
        roll(phone, 2);
        // One more fire makes the move, and with the home row full the game reaches state 14.
        phone.press(Phone.FIRE);
        phone.await("game over", () -> game(phone, "gameState") == 14);
        assertEquals(0, homes(phone)[0][0][1]);
        int[] scores = (int[]) phone.get("LudoGame", "playerScore");
        assertTrue(scores[0] >= 1510);
        assertTrue(scores[1] >= 650);

        // Fire opens the stats box (state 15) for the first player, showing name, score, a time
        // under a minute, turns and no sixes. Right shows the next player's stats and left goes
        // back.
        phone.press(Phone.FIRE);
        assertEquals(15, game(phone, "gameState"));
        String stats = phone.boxText();
        assertTrue(stats, stats.startsWith("Name: Silvia") && stats.contains("Score: " + scores[0]));
        assertTrue(stats, stats.contains("Time: 00:00:") && stats.contains("Turns: ") && stats.contains("Sixes: 0"));
        phone.press(Phone.RIGHT);
        assertTrue(phone.boxText().startsWith("Name: " + ((String[]) phone.get("LudoGame", "playerNames"))[1]));
        phone.press(Phone.LEFT);
        assertTrue(phone.boxText().startsWith("Name: Silvia"));
        // Fire leaves the stats for screen 40. By then the first player must hold rank 1 of the
        // high-score table with the same score, read through nameAt and scoreAt.
        phone.press(Phone.FIRE);
        phone.waitForScreen(40);
        Object table = phone.get("MainCanvas", "scores");
        assertEquals("Silvia", table.getClass().getMethod("nameAt", int.class).invoke(table, 1));
        assertEquals(scores[0], table.getClass().getMethod("scoreAt", int.class).invoke(table, 1));
    }


    @Test
    public void pauseContinueAndAGameKeptAcrossAQuit() throws Exception {
        Phone phone = Phone.start().toMenu(0);
        // These keys set up four players, and each must start with a piece on its start field
        // (player * 10) and three in the yard.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(2, phone.screen());
        for (int player = 0; player < 4; player++) {
            assertEquals(player, board(phone)[player * 10][1]);
            assertEquals(3, yards(phone)[player]);
        }
        phone.press(Phone.FIRE);
        turnOf(phone, 0);
        // The status text must be drawn in a single colour, the RGB of the first font image's
        // pixel at (0, 0).
        Set<Integer> fontColor = Set.of(ImageIO.read(GameTest.class.getResource("/f0.png")).getRGB(0, 0) & 0xffffff);
        assertEquals(fontColor, statusTextColors(phone));
        byte[][] before = board(phone);
        // Each field's row is cloned, so the copy keeps this position for the comparison after the
        // restart.
        byte[][] kept = new byte[40][];
        for (int field = 0; field < 40; field++) {
            kept[field] = before[field].clone();
        }

        // The right soft key pauses into the menu (screen 1) with item 1 selected. Fire then
        // returns to the same waiting turn, drawn in the same text colour.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
        assertEquals(1, phone.getInt("MainCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        assertEquals(2, phone.screen());
        assertEquals(1, game(phone, "gameState"));
        assertEquals(0, game(phone, "currentPlayer"));
        assertEquals(fontColor, statusTextColors(phone));

        // The phone hides the canvas, on its UI thread, while the game thread is drawing a frame
        // (held at its flush, which that thread serves): the frame ends on the game, then it pauses.
        Object canvas = phone.get("MainCanvas", "instance");
        Object display = canvas.getClass().getField("display").get(canvas);
        // Set on the UI thread; it stays -1 until the hide has run.
        int[] screenDuringFrame = {-1};
        display.getClass().getMethod("callSerially", Runnable.class).invoke(display, (Runnable) () -> {
            try {
                phone.waitFor("MainCanvas", "painting", (byte) 1);
                canvas.getClass().getMethod("hideNotify").invoke(canvas);
                screenDuringFrame[0] = phone.screen();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        phone.await("the canvas hidden", () -> screenDuringFrame[0] != -1);
        // The game screen must still be showing while that frame runs. Only after the frame does
        // the menu appear, with item 1 selected again.
        assertEquals(2, screenDuringFrame[0]);
        phone.waitForScreen(1);
        assertEquals(1, phone.getInt("MainCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        assertEquals(2, phone.screen());
        assertEquals(0, game(phone, "currentPlayer"));

        // The soft key, up and fire leave through the menu. After the restart the menu offers to
        // continue, with item 1 selected, and fire must bring back player 0's waiting turn with
        // every board field as kept.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        Phone again = phone.restart();
        assertEquals(1, again.getInt("MainCanvas", "hasContinue"));
        assertEquals(1, again.getInt("MainCanvas", "menuIndex"));
        again.press(Phone.FIRE);
        assertEquals(2, again.screen());
        assertEquals(1, game(again, "gameState"));
        assertEquals(0, game(again, "currentPlayer"));
        for (int field = 0; field < 40; field++) {
            assertArrayEquals(kept[field], board(again)[field]);
        }
    }
}
