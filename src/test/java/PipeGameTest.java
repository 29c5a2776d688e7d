/*
 * Checks PipeGame on its own, with no host: a board is built with a null argument, levels are
 * loaded, and keys are replayed through toggleLock and moveCursor the way the canvas maps digits.
 * The tests cover level decoding and its variants, group bounds and advancing, drawing, retracting
 * and crossing pipes, solving, and saving and loading state. Each test gets a fresh PipeGame
 * field, but the mirrored flag is static, so the test that sets it clears it in a finally block.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The level and pipe rules of PipeGame, without the host. Level 0 is a 6x4
 * board; as (row, column) its pairs join (0,0)-(2,3), (0,1)-(2,0) and
 * (1,2)-(2,4).
 */
public class PipeGameTest {
    /** Joins every pair of level 0; the first six keys join pair 1. */
    private static final String LEVEL_0_SOLUTION = "5868662244566668884444422665668";

    /**
     * JUnit constructs the test class anew for each test method, so no board state carries over.
     */
    private final PipeGame game = new PipeGame(null);

    /**
     * Loads and resets level 0 directly; the solving test uses beginLevel instead, where the group
     * bookkeeping matters.
     */
    private void level0() {
        game.loadLevel(0);
        game.resetBoard();
    }

    /** Plays keys as the canvas maps them: 5 toggles the lock, 2 4 6 8 move. */
    private static void keys(PipeGame game, String keys) {
        // Any key other than 2, 4, 5 or 6 falls to the last branch and moves down, so only those
        // and 8 belong in a key string.
        for (char key : keys.toCharArray()) {
            if (key == '5') {
                game.toggleLock();
            } else {
                game.moveCursor(key == '2' ? PipeGame.BITS_UP : key == '4' ? PipeGame.BITS_LEFT
                        : key == '6' ? PipeGame.BITS_RIGHT : PipeGame.BITS_DOWN);
            }
        }
    }

    private int bits(int row, int col) {
        return game.cells[row][col].pipeBits;
    }

    private int pair(int row, int col) {
        return game.cells[row][col].pairId;
    }

    /**
     * Compares only the leading entries, since the arrays may be longer than the pairs the level
     * uses.
     */
    private void assertEndpoints(int[] cols, int[] rows) {
        assertArrayEquals(cols, Arrays.copyOf(game.pairCols, cols.length));
        assertArrayEquals(rows, Arrays.copyOf(game.pairRows, rows.length));
    }

    @Test
    public void levelsDecodeWithTheirFourVariantsAndTheMirroredBoard() {
        game.loadLevel(0);
        assertEquals(4, game.rows);
        assertEquals(6, game.cols);
        assertEquals(3, game.pairCount);
        assertEndpoints(new int[] {0, 3, 1, 0, 2, 4}, new int[] {0, 2, 0, 2, 1, 2});
        // Flipping maps column c to 5 - c on the 6-wide board, turning {0,3,1,0,2,4} into
        // {5,2,4,5,3,1}; swapping the first two pairs then gives {4,5,5,2,3,1}.
        game.loadLevel(36); // columns flipped, first two pairs swapped
        assertEndpoints(new int[] {4, 5, 5, 2, 3, 1}, new int[] {0, 2, 0, 2, 1, 2});
        game.loadLevel(72); // rows flipped, halves swapped
        assertEndpoints(new int[] {1, 0, 2, 4, 0, 3}, new int[] {3, 1, 2, 1, 3, 1});
        game.loadLevel(108); // both flipped, pairs reversed
        assertEndpoints(new int[] {3, 1, 4, 5, 5, 2}, new int[] {2, 1, 3, 1, 3, 1});

        // Mirroring transposes the board: the old rows become the columns, with row r turned into
        // column 3 - r, so rows {0,2,0,2,1,2} give columns {3,1,3,1,2,1}, and the old columns
        // become the rows.
        PipeGame.setMirrored(true);
        try {
            game.loadLevel(0);
            assertEquals(6, game.rows);
            assertEquals(4, game.cols);
            assertEndpoints(new int[] {3, 1, 3, 1, 2, 1}, new int[] {0, 3, 1, 0, 2, 4});
        } finally {
            PipeGame.setMirrored(false);
        }

        // 999, the last level, is in size class 4 on an 8 by 11 board; 1000 is out of range and
        // loads level 0.
        game.loadLevel(999);
        assertEquals(4, game.sizeClass);
        assertEquals(8, game.rows);
        assertEquals(11, game.cols);
        game.loadLevel(1000);
        assertEquals(0, game.levelNumber);
        assertEquals(0, game.sizeClass);
    }

    @Test
    public void groupsBoundTheirLevelsAndASolvedLevelAdvances() {
        // Group 0 holds 0 to 143, so 144 falls back to its start; group 1 starts at 144, so 10
        // rises to it; 999 stays in group 4.
        assertEquals(143, PipeGame.clampToGroup(143, 0));
        assertEquals(0, PipeGame.clampToGroup(144, 0));
        assertEquals(144, PipeGame.clampToGroup(10, 1));
        assertEquals(999, PipeGame.clampToGroup(999, 4));

        // From the group's last level, advancing with true wraps to 0 and stores it; with false an
        // unsolved level stays, and a solved one moves on to 1.
        game.groupLevels[0] = 143;
        assertEquals(0, game.advanceLevel(0, true));
        assertEquals(0, game.groupLevels[0]);
        assertEquals(0, game.advanceLevel(0, false));
        keys(game, LEVEL_0_SOLUTION);
        assertEquals(1, game.advanceLevel(0, false));
        assertEquals(1, game.groupLevels[0]);
    }

    @Test
    public void lockedMovesDrawExtendRetractAndRefuseAnotherPairsEndpoint() {
        level0();
        // 5 locks and 8 lays pipe from (0,0) into (1,0); each cell gets the bit facing the other,
        // and (1,0) joins pair 1.
        keys(game, "58");
        assertTrue(game.lockMode);
        assertEquals(PipeGame.BITS_DOWN, bits(0, 0));
        assertEquals(PipeGame.BITS_UP, bits(1, 0));
        assertEquals(1, pair(1, 0));

        // (2,0) is an endpoint of pair 2, so the move returns false and leaves the cursor and that
        // cell as they were.
        assertFalse(game.moveCursor(PipeGame.BITS_DOWN));
        assertEquals(1, game.cursorRow);
        assertEquals(0, bits(2, 0));
        assertEquals(2, pair(2, 0));

        // Right from (1,0) adds its right bit; 4 removes that segment again, and 2 retracts to the
        // start, leaving both cells empty.
        keys(game, "6");
        assertEquals(PipeGame.BITS_UP | PipeGame.BITS_RIGHT, bits(1, 0));
        assertEquals(PipeGame.BITS_LEFT, bits(1, 1));
        keys(game, "4");
        assertEquals(0, bits(1, 1));
        assertEquals(PipeGame.BITS_UP, bits(1, 0));
        assertEquals(0, game.cursorCol);
        keys(game, "2");
        assertEquals(0, bits(0, 0) | bits(1, 0));
        assertEquals(0, game.cursorRow);
    }

    @Test
    public void anEndpointReroutesItsPipeAndACrossingCutsAnotherPipeUntilUndone() {
        level0();
        // Down, right, right, lock, right: a pipe leaves pair 3's endpoint at (1,2) to the right.
        // Then unlock, back to (1,2), lock and up: the endpoint drops that pipe and runs up
        // instead.
        keys(game, "86656");
        assertEquals(PipeGame.BITS_RIGHT, bits(1, 2));
        keys(game, "5452");
        assertEquals(PipeGame.BITS_UP, bits(1, 2));
        assertEquals(0, bits(1, 3));
        assertEquals(PipeGame.BITS_DOWN, bits(0, 2));
        assertEquals(3, pair(0, 2));

        level0();
        // Pair 2 goes from its endpoint (0,1) down through (1,1) into (2,1); pair 1 then leaves
        // (0,0) down to (1,0) and crosses right into (1,1), taking the cell and cutting pair 2's
        // pipe on both sides.
        keys(game, "6588");
        assertEquals(2, pair(2, 1));
        keys(game, "522458");
        keys(game, "6");
        assertEquals(PipeGame.BITS_LEFT, bits(1, 1));
        assertEquals(1, pair(1, 1));
        assertEquals(0, bits(2, 1));
        assertEquals(0, bits(0, 1));
        keys(game, "4");
        assertEquals("moving back restores the cut pipe", PipeGame.BITS_UP | PipeGame.BITS_DOWN, bits(1, 1));
        assertEquals(2, pair(1, 1));
    }

    @Test
    public void joiningEveryPairSolvesAndOnlyADealtLevelAdvancesItsGroup() {
        // Six keys join pair 1 and end lock mode while the game stays in state 0.
        game.beginLevel(0);
        keys(game, LEVEL_0_SOLUTION.substring(0, 6));
        assertEquals(0, game.gameState);
        assertFalse(game.lockMode);
        keys(game, LEVEL_0_SOLUTION.substring(6));
        assertEquals(PipeGame.STATE_SOLVED, game.gameState);
        assertTrue(game.solved);
        // Loaded by beginLevel the solved level leaves group 0 not pending; dealt through
        // advanceLevel, solving it marks the group.
        assertFalse(game.groupPending[0]);

        game.groupLevels[0] = 143;
        game.advanceLevel(0, true);
        keys(game, LEVEL_0_SOLUTION);
        assertTrue(game.solved);
        assertTrue(game.groupPending[0]);
    }

    @Test
    public void savedStateLoadsBackWithItsJoinedPairs() {
        level0();
        // Every key but the last, so the save is one step short of solved, with lock mode on.
        String allButLast = LEVEL_0_SOLUTION.substring(0, LEVEL_0_SOLUTION.length() - 1);
        keys(game, allButLast);
        byte[] saved = game.writeState(null).toByteArray();

        PipeGame loaded = new PipeGame(null);
        loaded.loadLevel(0);
        loaded.resetBoard();
        // A save cut to ten bytes must be refused, and the board is reset again before the full
        // load.
        assertFalse(loaded.loadBytes(Arrays.copyOf(saved, 10)));
        loaded.resetBoard();
        assertTrue(loaded.loadBytes(saved));
        for (int y = 0; y < game.rows; y++) {
            for (int x = 0; x < game.cols; x++) {
                assertEquals(game.cells[y][x].pipeBits, loaded.cells[y][x].pipeBits);
                assertEquals(game.cells[y][x].pairId, loaded.cells[y][x].pairId);
            }
        }
        assertEquals(game.cursorRow, loaded.cursorRow);
        assertEquals(game.cursorCol, loaded.cursorCol);
        assertTrue(loaded.lockMode);
        // The one key left solves the loaded copy, so its joined pairs came back intact.
        keys(loaded, "8");
        assertTrue(loaded.solved);
    }
}
