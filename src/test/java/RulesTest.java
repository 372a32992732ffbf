/*
 * Checks LudoGame's rules by calling its static methods on the tests' own classes, without a
 * phone, after writing a position straight into its arrays. Those classes are loaded once, so
 * their statics outlive each test, and emptyBoard resets every array and counter the tests rely on
 * before each one. board, homes and rules hold the game's own arrays: a write through them sets up
 * the game, and a read shows what a move did. In these tests a cell holds a player number, or -1
 * when empty. Small helpers wrap canMoveTo, movePiece, selectPieces and the score lookup so the
 * asserts read as moves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the game in LudoGame: moves, home rows, piece choice, captures, the end of a
 * player's game, turn order, three tries and the saved game.
 */
public class RulesTest {
    /**
     * Uses the tests' own class loader, so every test of this class in one run shares the game's
     * statics.
     */
    private final Phone game = Phone.local();
    private byte[][] board;
    private byte[][][] homes;
    private byte[] rules;

    @Before
    public void emptyBoard() throws Exception {
        board = (byte[][]) game.get("LudoGame", "boardCells");
        homes = (byte[][][]) game.get("LudoGame", "homeCells");
        rules = (byte[]) game.get("LudoGame", "ruleFlags");
        for (byte[] field : board) {
            Arrays.fill(field, (byte) -1);
        }
        for (byte[][] home : homes) {
            for (byte[] field : home) {
                Arrays.fill(field, (byte) -1);
            }
        }
        Arrays.fill(rules, (byte) 0);
        Arrays.fill((byte[]) game.get("LudoGame", "yardPieces"), (byte) 4);
        Arrays.fill((int[]) game.get("LudoGame", "playerScore"), 0);
        Arrays.fill((byte[]) game.get("LudoGame", "playerInGame"), (byte) 1);
        // Seat 0 is a human (1) and seats 1 to 3 are computers (2), as the turn test bears out
        // through isHuman.
        System.arraycopy(new byte[]{1, 2, 2, 2}, 0, (byte[]) game.get("LudoGame", "playerActive"), 0, 4);
        game.set("LudoGame", "penaltyCount", 0);
        game.set("LudoGame", "currentPlayer", (byte) 0);
    }

    /**
     * canMoveTo answers a byte: 1 for an allowed move, 0 otherwise.
     */
    private int canMoveTo(int player, int field, int steps) throws Exception {
        return (Byte) game.call("LudoGame", "canMoveTo", player, field, steps);
    }

    /**
     * movePiece acts for currentPlayer, so that is set first; it answers the field the piece ends
     * on.
     */
    private int move(int player, int field, int steps) throws Exception {
        game.set("LudoGame", "currentPlayer", (byte) player);
        return (Integer) game.call("LudoGame", "movePiece", field, steps);
    }

    private int select() throws Exception {
        // selectPieces answers 1 when the current player has a piece to move by moveSteps, leaving
        // its choice in pieceTarget, and 0 when there is none.
        return (Byte) game.call("LudoGame", "selectPieces");
    }

    private int score(int player) throws Exception {
        return ((int[]) game.get("LudoGame", "playerScore"))[player];
    }

    @Test
    public void movesWrapTheTrackAndEnterTheHomeRowAfterTheLastField() throws Exception {
        // Player 1's home row follows the track: from 8 three steps are allowed and six overshoot,
        // and from 51 two steps reach 53, the last home cell, while three overshoot.
        assertEquals(1, canMoveTo(1, 8, 3));
        assertEquals(0, canMoveTo(1, 8, 6));
        assertEquals(1, canMoveTo(1, 51, 2));
        assertEquals(0, canMoveTo(1, 51, 3));
        // Player 1's own piece on 20 blocks a move from 17 by three.
        board[20][1] = 1;
        assertEquals(0, canMoveTo(1, 17, 3));

        // 38 plus 4 wraps to field 2, so the track has forty fields; the piece leaves board[38][2]
        // and lands in board[2][1].
        board[38][2] = 1;
        assertEquals(2, move(1, 38, 4));
        assertEquals(1, board[2][1]);
        assertEquals(-1, board[38][2]);

        // For player 0, 38 plus 3 passes the last track field and gives 41, home cell 1, and
        // entering the home row scores 10.
        board[38][2] = 0;
        assertEquals(41, move(0, 38, 3));
        assertEquals(0, homes[0][1][1]);
        assertEquals(10, score(0));
        // Inside the home row, 41 plus 2 gives 43, home cell 3.
        homes[0][1][1] = -1;
        homes[0][1][2] = 0;
        assertEquals(43, move(0, 41, 2));
        assertEquals(-1, homes[0][1][2]);
        assertEquals(0, homes[0][3][1]);
    }

    @Test
    public void homeRowJumpsOnlyWhereTheRuleAllows() throws Exception {
        // With home cell 1 taken and rule 1 off, a piece may pass that cell (8 by 4) but not land
        // on it (8 by 3); with rule 1 on, passing is barred too, from 8 as from 50, while 8 by 2
        // stops at 50, before the taken cell.
        homes[1][1][1] = 1;
        assertEquals(1, canMoveTo(1, 8, 4));
        assertEquals(0, canMoveTo(1, 8, 3));
        rules[1] = 1;
        assertEquals(0, canMoveTo(1, 8, 4));
        assertEquals(0, canMoveTo(1, 50, 2));
        assertEquals(1, canMoveTo(1, 8, 2));
    }

    @Test
    public void pairsBlockTheFieldWhereTheRuleIsOn() throws Exception {
        // Player 2's own piece on 12 blocks a move there until rule 4 is on.
        board[12][1] = 2;
        assertEquals(0, canMoveTo(2, 10, 2));
        rules[4] = 1;
        assertEquals(1, canMoveTo(2, 10, 2));
        // Moving the second piece onto 12 puts the pair in board[12][0] and clears board[12][1];
        // player 3 can then neither pass 12 nor land on it, but may stop short at 11.
        board[10][2] = 2;
        move(2, 10, 2);
        assertEquals(2, board[12][0]);
        assertEquals(-1, board[12][1]);
        assertEquals(0, canMoveTo(3, 9, 4));
        assertEquals(0, canMoveTo(3, 11, 1));
        assertEquals(1, canMoveTo(3, 9, 2));
    }

    @Test
    public void piecesAreChosenFromTheStartFieldFirstThenTheFarthest() throws Exception {
        // Player 1 has one piece in the yard and pieces on 10, 15 and 5; with moveSteps 2, the
        // piece on 10 is chosen while the yard is not empty.
        game.set("LudoGame", "currentPlayer", (byte) 1);
        game.set("LudoGame", "moveSteps", 2);
        ((byte[]) game.get("LudoGame", "yardPieces"))[1] = 1;
        board[10][1] = 1;
        board[15][1] = 1;
        board[5][1] = 1;
        assertEquals(1, select());
        assertEquals(10, game.getInt("LudoGame", "pieceTarget"));

        ((byte[]) game.get("LudoGame", "yardPieces"))[1] = 0;
        // With the yard empty, the piece on 5 is chosen, and candidatePos lists the movable fields
        // in rising order, with -1 filling the unused place.
        assertEquals(1, select());
        assertEquals(5, game.getInt("LudoGame", "pieceTarget"));
        assertArrayEquals(new int[]{5, 10, 15, -1}, (int[]) game.get("LudoGame", "candidatePos"));

        // With rule 2 on and player 3's piece on 17, a capture is reported for the piece on 15,
        // since 15 plus 2 reaches 17.
        rules[2] = 1;
        board[17][1] = 3;
        assertEquals(1, select());
        assertEquals(1, game.getInt("LudoGame", "captureFlag"));
        assertEquals(15, game.getInt("LudoGame", "captureTarget"));

        board[5][1] = -1;
        board[10][1] = -1;
        board[15][1] = -1;
        // With no piece on the board and none in the yard, nothing is selected.
        assertEquals(0, select());
    }

    @Test
    public void aCaptureScoresAndAMissedCaptureLosesThePiece() throws Exception {
        // Player 0 moves from 5 by 3 onto player 2's piece on 8: the mover takes board[8][1],
        // player 2 is noted in board[8][3], player 0 gains 10, and player 2's 30 falls to 0.
        board[5][2] = 0;
        board[8][1] = 2;
        ((int[]) game.get("LudoGame", "playerScore"))[2] = 30;
        assertEquals(8, move(0, 5, 3));
        assertEquals(0, board[8][1]);
        assertEquals(2, board[8][3]);
        assertEquals(10, score(0));
        assertEquals(0, score(2));

        // With rule 2 on, a computer turn with a capture open on 20 (captureFlag, captureTarget)
        // runs frame by frame from state 9, rollTimer zeroed each frame, until state 10 or ten
        // frames.
        board[20][1] = 0;
        rules[2] = 1;
        ((byte[]) game.get("LudoGame", "yardPieces"))[0] = 2;
        game.set("LudoGame", "captureFlag", (byte) 1);
        game.set("LudoGame", "captureTarget", 20);
        game.set("LudoGame", "isHuman", (byte) 0);
        game.set("LudoGame", "autoPlay", (byte) 1);
        game.set("LudoGame", "pieceChosen", (byte) 0);
        game.set("LudoGame", "gameState", 9);
        // Clears the mark the capture above left on field 8.
        board[8][3] = -1;
        for (int frame = 0; frame < 10 && game.getInt("LudoGame", "gameState") != 10; frame++) {
            game.set("LudoGame", "rollTimer", 0);
            game.call("LudoGame", "updateGame");
        }
        // The piece on 20 that could have captured is taken off, and yardPieces[0] goes from 2 to
        // 3.
        assertEquals(10, game.getInt("LudoGame", "gameState"));
        assertEquals(-1, board[20][1]);
        assertEquals(3, ((byte[]) game.get("LudoGame", "yardPieces"))[0]);
    }

    /**
     * Fills the player's four home cells, then asks checkWinCondition as that player and answers
     * its byte.
     */
    private byte homeRowFull(int player) throws Exception {
        for (int n = 0; n < 4; n++) {
            homes[player][n][1] = (byte) player;
        }
        game.set("LudoGame", "currentPlayer", (byte) player);
        return (Byte) game.call("LudoGame", "checkWinCondition");
    }

    @Test
    public void aFullHomeRowEndsAPlayersGameAndTheLastOneEndsTheGame() throws Exception {
        // One piece home is no finish: no end and no score.
        homes[0][0][1] = 0;
        assertEquals(0, (byte) (Byte) game.call("LudoGame", "checkWinCondition"));
        assertEquals(0, score(0));
        // Player 0's full row takes it out of the game and sets onlyActivePlayer to 1; player 1
        // finishing next doesn't end the game, but player 2 finishing third does.
        assertEquals(0, homeRowFull(0));
        assertEquals(0, ((byte[]) game.get("LudoGame", "playerInGame"))[0]);
        assertEquals(1, game.getInt("LudoGame", "onlyActivePlayer"));
        assertEquals(0, homeRowFull(1));
        assertEquals(1, homeRowFull(2));
        // Scores follow the finishing order: 1500 for the first, then 650 and 350, and 150 for
        // player 3, who never finished.
        assertArrayEquals(new int[]{1500, 650, 350, 150}, (int[]) game.get("LudoGame", "playerScore"));
    }

    @Test
    public void turnsPassOverEmptyAndFinishedSeats() throws Exception {
        // Seat 2 is empty (0) and player 3 is out of the game; from player 0 the turn goes to 1, a
        // computer, with autoPlay 0 while fastComputers is off, and pendingSkip is cleared.
        System.arraycopy(new byte[]{1, 2, 0, 2}, 0, (byte[]) game.get("LudoGame", "playerActive"), 0, 4);
        ((byte[]) game.get("LudoGame", "playerInGame"))[3] = 0;
        game.set("LudoGame", "fastComputers", (byte) 0);
        game.set("LudoGame", "onlyActivePlayer", (byte) 0);
        game.set("LudoGame", "pendingSkip", (byte) 1);
        game.call("LudoGame", "nextPlayer");
        assertEquals(1, game.getInt("LudoGame", "currentPlayer"));
        assertEquals(0, game.getInt("LudoGame", "isHuman"));
        assertEquals(0, game.getInt("LudoGame", "autoPlay"));
        assertEquals(0, game.getInt("LudoGame", "pendingSkip"));
        // From 1, seats 2 and 3 are passed over back to 0, the human; with fastComputers on,
        // autoPlay reads 1.
        game.set("LudoGame", "fastComputers", (byte) 1);
        game.call("LudoGame", "nextPlayer");
        assertEquals(0, game.getInt("LudoGame", "currentPlayer"));
        assertEquals(1, game.getInt("LudoGame", "isHuman"));
        assertEquals(1, game.getInt("LudoGame", "autoPlay"));
    }

    @Test
    public void threeTriesOnlyWhileNoPieceCanMove() throws Exception {
        // With rule 0 on, player 0 has one piece in the yard and three in home cells 1 to 3, so no
        // piece can move and the roll gives three tries; for the second roll cell 3 is freed and
        // cell 0 filled, so a piece can move and diceLeft reads 1.
        rules[0] = 1;
        ((byte[]) game.get("LudoGame", "yardPieces"))[0] = 1;
        homes[0][3][1] = 0;
        homes[0][2][1] = 0;
        homes[0][1][1] = 0;
        int[] tries = new int[2];
        for (int i = 0; i < 2; i++) {
            game.set("LudoGame", "gameState", 1);
            game.set("LudoGame", "actionPressed", (byte) 1);
            game.call("LudoGame", "updateGame");
            tries[i] = game.getInt("LudoGame", "diceLeft");
            homes[0][3][1] = -1;
            homes[0][0][1] = 0;
        }
        assertArrayEquals(new int[]{3, 1}, tries);
    }

    @Test
    public void aRunningGameIsSavedAndLoaded() throws Exception {
        // Sets up a running game, with state, player, steps, pieces, a score and yards, then
        // writes it out with saveState.
        game.set("LudoGame", "savedFlag", (byte) 1);
        game.set("LudoGame", "gameState", 7);
        game.set("LudoGame", "currentPlayer", (byte) 2);
        game.set("LudoGame", "moveSteps", 5);
        board[13][1] = 1;
        board[27][0] = 3;
        homes[2][1][1] = 2;
        ((int[]) game.get("LudoGame", "playerScore"))[2] = 120;
        byte[] yards = (byte[]) game.get("LudoGame", "yardPieces");
        System.arraycopy(new byte[]{4, 3, 3, 2}, 0, yards, 0, 4);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        game.call("LudoGame", "saveState", new DataOutputStream(saved));

        // emptyBoard refills the same arrays (four pieces in each yard), so the values read after
        // loadState can only come from the saved bytes; loading also sets hasContinue.
        emptyBoard();
        game.set("LudoGame", "gameState", 0);
        game.set("LudoGame", "moveSteps", 0);
        game.call("LudoGame", "loadState", new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(7, game.getInt("LudoGame", "gameState"));
        assertEquals(2, game.getInt("LudoGame", "currentPlayer"));
        assertEquals(5, game.getInt("LudoGame", "moveSteps"));
        assertEquals(1, board[13][1]);
        assertEquals(3, board[27][0]);
        assertEquals(2, homes[2][1][1]);
        assertEquals(120, score(2));
        assertArrayEquals(new byte[]{4, 3, 3, 2}, yards);
        assertEquals(1, game.getInt("MainCanvas", "hasContinue"));
    }
}
