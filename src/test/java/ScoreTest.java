import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The score of a solved level: its time table and minimum per difficulty. */
public class ScoreTest extends Phone {
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE;

    @After
    public void stopGame() {
        stop();
    }

    /** Solves the known level of the difficulty after the given play time, back to the menu. */
    private int solveAfter(int difficulty, long playTime) {
        // The first left soft key pauses so playTimeMs can be overwritten; the second resumes with
        // that time.
        newKnownLevel(difficulty);
        press(LEFT_SOFT);
        canvas.playTimeMs = playTime;
        press(LEFT_SOFT);
        dial(SOLUTIONS[difficulty]);
        assertTrue(canvas.board.solved);
        press(LEFT_SOFT, RIGHT_SOFT);
        return (Integer) field(PipelineCanvas.class, "score");
    }

    @Test
    public void scoreFallsByTheTimeTableAndNeverBelowTheMinimum() throws Exception {
        start();
        int[] records = (int[]) field(canvas, "levelScores");
        assertEquals(4000, solveAfter(0, MINUTE), 15);
        assertTrue(PipelineCanvas.newRecord);
        int best = records[0];
        // A lower score leaves the stored best and the new-record flag untouched.
        assertEquals(340, solveAfter(0, 10 * MINUTE));
        assertFalse(PipelineCanvas.newRecord);
        assertEquals(best, records[0]);

        int[] minimum = {0, 500, 1000, 3000, 5000};
        for (int difficulty = 1; difficulty < 5; difficulty++) {
            menu(DIFFICULTY);
            assertEquals(minimum[difficulty], solveAfter(difficulty, 10 * HOUR));
            assertEquals(minimum[difficulty], records[difficulty]);
        }
    }
}
