/*
 * Drives the game through the headless host one job at a time: each test begins on the menu that
 * startGame reaches, presses keys through the press, dial and menu helpers of Phone, and checks
 * the canvas, its board and the static game fields, read directly or by reflection. Screen
 * numbers, menu rows and tones are compared with what the canvas holds after each key and its
 * repaint. stopGame ends the MIDlet after every test, and stop does nothing once the MIDlet has
 * already quit, so tests that stop and start it themselves still end cleanly.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/JOBS.md, each on a freshly started MIDlet. */
public class JobsTest extends Phone {
    /**
     * The canvas the current test drives; it is reassigned whenever a test launches or starts the
     * MIDlet again.
     */
    private PipelineCanvas c;

    @Before
    public void startGame() throws Exception {
        // start returns only once a key has skipped the splash and screen 1, the menu, is up, so
        // every test begins there.
        c = start();
    }

    @After
    public void stopGame() {
        // Runs after failures too, so the next test's start finds no game still running.
        stop();
    }

    private String[] menuItems() {
        return (String[]) field(c, "menuItems");
    }

    private int selectedItem() {
        // Adds the highlighted row to the scroll offset, giving a number comparable with the menu
        // item ids of Phone, which begin at NEW_LEVEL.
        return (Integer) field(c, "selectedIndex") + (Integer) field(c, "menuOffset");
    }

    private int tone() {
        // Read from the static field of Game; the tests take 0 as the tone of a joined pair or a
        // refused Играть, and -1 as silence.
        return (Integer) field(Game.class, "currentSound");
    }

    @Test
    public void startShowsSplashAndTitleThenTheMenu() throws Exception {
        // Ends the MIDlet that startGame opened and relaunches it without pressing a key, so
        // screen 0 can be seen before the menu.
        stop();
        c = launch();
        assertEquals(0, PipelineCanvas.screen);
        await(() -> PipelineCanvas.screen == 1, "the menu follows the splash and the title");
        // With no level played yet, the first row is Новый этап rather than the Далее row that
        // later tests expect after a pause.
        assertArrayEquals(new String[] {"Новый этап", "Помощь", "Рекорды", "Сложность:I", "Звук:вкл",
                "Выбор этапа", "Инфо"}, menuItems());
    }

    @Test
    public void menuSelectsByArrowsAndDigitsAndAsksBeforeExit() {
        // The menu opens on NEW_LEVEL, so two DOWNs land on RECORDS.
        press(DOWN, DOWN);
        assertEquals(RECORDS, selectedItem());
        press(UP);
        assertEquals(HELP, selectedItem());
        // From HELP, one UP reaches NEW_LEVEL and the next wraps round to the last item, INFO.
        press(UP, UP);
        assertEquals(INFO, selectedItem());
        // A digit key jumps straight to its item, here HELP, and SELECT opens it as screen 2.
        dial("2");
        press(SELECT);
        assertEquals(2, PipelineCanvas.screen);
        // The right soft key leaves help for the menu; pressed on the menu it opens the exit
        // question, screen 11, instead of quitting.
        press(RIGHT_SOFT);
        assertEquals(1, PipelineCanvas.screen);
        press(RIGHT_SOFT);
        assertEquals(11, PipelineCanvas.screen);
    }

    @Test
    public void newLevelLoadsTheNextLevelOfTheGroupAndStartsTheTimer() throws Exception {
        // The group's stored level before the press; NEW_LEVEL should deal the next one, kept
        // inside group 0 by clampToGroup.
        int saved = c.board.groupLevels[0];
        menu(NEW_LEVEL);
        assertEquals(10, PipelineCanvas.screen);
        assertEquals(PipeGame.clampToGroup(saved + 1, 0), c.board.levelNumber);
        assertEquals(0, c.board.sizeClass);
        int endpoints = 0;
        // Each pair keeps its two ends at consecutive indices of pairRows and pairCols, so
        // pairCount * 2 entries cover every end.
        for (int i = 0; i < c.board.pairCount * 2; i++) {
            if (c.board.cells[c.board.pairRows[i]][c.board.pairCols[i]].endpoint) {
                endpoints++;
            }
        }
        assertEquals(6, endpoints);
        // The sleep lets the timer run; the left soft key pauses, and playTimeMs must then include
        // at least those 300 ms.
        Thread.sleep(300);
        press(LEFT_SOFT);
        assertTrue(c.playTimeMs >= 300);
    }

    @Test
    public void playMovesLocksDrawsRetractsRefusesJoinsAndSolves() {
        // Typing 22 plays level 21, the known level of difficulty I, whose layout the moves below
        // depend on.
        menu(LEVEL_SELECT);
        dial("22");
        press(LEFT_SOFT);
        PipeGame b = c.board;
        assertEquals(21, b.levelNumber);
        // Unlocked, 6 moves right and 8 down, so 68 takes the cursor from the corner to (1,1)
        // without laying pipe.
        dial("68");
        assertEquals(1, b.cursorRow);
        assertEquals(1, b.cursorCol);
        press(RIGHT, DOWN);
        assertEquals(2, b.cursorRow);
        assertEquals(2, b.cursorCol);
        dial("42");
        assertEquals(1, b.cursorRow);
        assertEquals(1, b.cursorCol);
        press(LEFT, UP);
        assertEquals(0, b.cursorRow + b.cursorCol);
        assertFalse(b.lockMode);

        // SELECT turns lock mode on; from here moves lay pipe.
        press(SELECT);
        assertTrue(b.lockMode);
        // Three right moves from the corner lay pipe to column 3, which then belongs to pair 1,
        // and the corner keeps only its right bit.
        dial("666");
        assertEquals(PipeGame.BITS_RIGHT, b.cells[0][0].pipeBits);
        assertEquals(1, b.cells[0][3].pairId);
        // The next cell is another pair's endpoint, so the move is refused and the cursor stays.
        dial("6");
        assertEquals("another pair's endpoint is refused", 3, b.cursorCol);
        // Moving back retracts the pipe, leaving column 2 empty.
        dial("44");
        assertEquals(1, b.cursorCol);
        assertEquals(0, b.cells[0][2].pipeBits);
        dial("46586");
        assertEquals("a pipe from a retracted cell joins another pair's endpoint", 2, b.cursorCol);
        // # asks before restarting and the left soft key confirms, clearing the board so the full
        // solution can be dialled from its start.
        dial("#");
        press(LEFT_SOFT);

        // The first seven keys of the solution join one pair, which plays tone 0 and ends lock
        // mode.
        dial(SOLUTIONS[0].substring(0, 7));
        assertEquals("a joined pair plays a tone", 0, tone());
        assertFalse(b.lockMode);
        dial(SOLUTIONS[0].substring(7));
        assertTrue(b.solved);
    }

    @Test
    public void solvedLevelRunsFlowsScoresAndOffersTheNextLevel() {
        // newKnownLevel stores the level just below the known one, so NEW_LEVEL deals the level
        // whose solution is known.
        newKnownLevel(0);
        dial(SOLUTIONS[0]);
        assertTrue((Boolean) field(c, "levelDone"));
        assertTrue(PipelineCanvas.newRecord);
        int score = (Integer) field(PipelineCanvas.class, "score");
        // The score lies above the 340 that ScoreTest gets after ten minutes and at most 10000; as
        // the first solve it is also the new record for difficulty I.
        assertTrue(score > 340 && score <= 10000);
        assertEquals(score, ((int[]) field(c, "levelScores"))[0]);
        // The flows start after the solve, so the test polls until the first one has a direction.
        await(() -> c.flowDirections[0] != 0, "the flows run");
        // The first left soft key dismisses the result; the second plays the next level of the
        // group, back in play with the menu off.
        press(LEFT_SOFT);
        assertFalse((Boolean) field(c, "levelDone"));
        press(LEFT_SOFT);
        assertEquals(KNOWN_LEVELS[0] + 1, c.board.levelNumber);
        assertFalse(c.board.solved);
        assertFalse(PipelineCanvas.menuMode);
    }

    @Test
    public void pauseOffersContinueWhichResumesTheSameLevel() throws Exception {
        newKnownLevel(0);
        // 5666 locks and lays three pipes, which the pause must keep.
        dial("5666");
        int[] drawn = pipes(c.board);
        Thread.sleep(200);
        press(LEFT_SOFT);
        assertEquals(1, PipelineCanvas.screen);
        // A pause puts Далее on the first row; its left soft key resumes the same level with the
        // same pipes.
        assertEquals("Далее", menuItems()[0]);
        long time = c.playTimeMs;
        assertTrue(time >= 200);
        press(LEFT_SOFT);
        assertEquals(10, PipelineCanvas.screen);
        assertEquals(KNOWN_LEVELS[0], c.board.levelNumber);
        assertArrayEquals(drawn, pipes(c.board));
        // The timer resumes from the paused value rather than from zero.
        Thread.sleep(100);
        press(LEFT_SOFT);
        assertTrue(c.playTimeMs >= time + 100);
    }

    @Test
    public void restartAsksThenClearsTheSameLevel() {
        newKnownLevel(0);
        dial("5666");
        int[] drawn = pipes(c.board);
        // Screen 13 asks before restarting: the right soft key answers no and keeps the pipes, the
        // left one clears every pipe but keeps the level.
        dial("#");
        assertEquals(13, PipelineCanvas.screen);
        press(RIGHT_SOFT);
        assertEquals(10, PipelineCanvas.screen);
        assertArrayEquals(drawn, pipes(c.board));
        press(RIGHT_SOFT);
        assertEquals(13, PipelineCanvas.screen);
        press(LEFT_SOFT);
        assertEquals(10, PipelineCanvas.screen);
        assertArrayEquals(new int[drawn.length], pipes(c.board));
        assertEquals(KNOWN_LEVELS[0], c.board.levelNumber);
    }

    @Test
    public void levelSelectTakesOneToThreeDigitsAndCountsNoRecord() {
        menu(LEVEL_SELECT);
        assertEquals(6, PipelineCanvas.screen);
        press(LEFT_SOFT);
        // Играть with no digits beeps tone 0 and stays on screen 6.
        assertEquals("Играть with nothing typed beeps", 0, tone());
        assertEquals(6, PipelineCanvas.screen);
        // At most three digits are kept and a leading zero is dropped, so 01234 gives 123.
        dial("01234");
        assertEquals("123", field(c, "inputDigits"));
        // Each right soft key deletes one digit; the fourth, with none left, returns to the menu.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(1, PipelineCanvas.screen);
        menu(LEVEL_SELECT);
        // 22, one deletion, then 2 again shows that a deletion removes only the last digit.
        dial("22");
        press(RIGHT_SOFT);
        dial("2");
        press(LEFT_SOFT);
        assertEquals(10, PipelineCanvas.screen);
        assertEquals(21, c.board.levelNumber);
        dial(SOLUTIONS[0]);
        assertTrue(c.board.solved);
        // A level picked by number stores no record and leaves group 0 not pending for Новый этап.
        assertEquals(0, ((int[]) field(c, "levelScores"))[0]);
        assertFalse("no Новый этап after a chosen level", c.board.groupPending[0]);
    }

    @Test
    public void recordsShowTheBestScoresAndClearThemWhenAsked() {
        newKnownLevel(0);
        dial(SOLUTIONS[0]);
        press(LEFT_SOFT, RIGHT_SOFT);
        menu(RECORDS);
        assertEquals(3, PipelineCanvas.screen);
        // The same array is read once; the asserts below see it changed in place.
        int[] scores = (int[]) field(c, "levelScores");
        assertTrue(scores[0] > 0);
        // Left soft asks to clear, as screen 12; right soft answers no and keeps the scores, while
        // left soft twice clears all five.
        press(LEFT_SOFT);
        assertEquals(12, PipelineCanvas.screen);
        press(RIGHT_SOFT);
        assertEquals(3, PipelineCanvas.screen);
        assertTrue(scores[0] > 0);
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(3, PipelineCanvas.screen);
        assertArrayEquals(new int[5], scores);
    }

    @Test
    public void difficultyCyclesPicksTheGroupAndColourAndDropsContinue() {
        // Playing and pausing a level makes Далее the first row; changing the difficulty must drop
        // it, leaving seven rows.
        menu(NEW_LEVEL);
        press(LEFT_SOFT);
        assertEquals("Далее", menuItems()[0]);
        menu(DIFFICULTY);
        // DIFFICULTY - 1 indexes the row while Далее is absent.
        assertEquals("Сложность:II", menuItems()[DIFFICULTY - 1]);
        assertEquals(7, menuItems().length);
        menu(NEW_LEVEL);
        // Difficulty II plays group 1 on a five-row board with its own background colour.
        assertEquals(1, c.board.levelGroup);
        assertEquals(5, c.board.rows);
        assertEquals(8912896, PipelineCanvas.bgColor);
        press(LEFT_SOFT);
        // Four more presses from II come back to I, so the setting cycles through five values.
        menu(DIFFICULTY);
        menu(DIFFICULTY);
        menu(DIFFICULTY);
        menu(DIFFICULTY);
        assertEquals("Сложность:I", menuItems()[DIFFICULTY - 1]);
    }

    @Test
    public void soundOffSilencesEverySound() {
        // Sound off also relabels its row; with it off, even the beep of an empty Играть leaves
        // the tone at -1.
        menu(SOUND);
        assertFalse(Game.soundEnabled);
        assertEquals("Звук:выкл", menuItems()[SOUND - 1]);
        menu(LEVEL_SELECT);
        press(LEFT_SOFT);
        assertEquals(-1, tone());
        press(RIGHT_SOFT);
        menu(SOUND);
        assertTrue(Game.soundEnabled);
    }

    @Test
    public void helpPagesThroughTheTextThenShowsTheCredits() {
        // Each left soft key turns a help page while the screen stays 2; the cap of 50 keeps the
        // loop bounded, and after the last page the credits screen, 7, follows.
        menu(HELP);
        int pages = 1;
        while (PipelineCanvas.screen == 2 && pages < 50) {
            press(LEFT_SOFT);
            pages++;
        }
        assertEquals(7, PipelineCanvas.screen);
        assertTrue(pages > 2);
        press(RIGHT_SOFT);
        assertEquals(1, PipelineCanvas.screen);
    }

    @Test
    public void infoShowsTheCreditsPageByPage() {
        menu(INFO);
        assertEquals(7, PipelineCanvas.screen);
        // From INFO the credits start at phase 0 with one help page counted, and a left soft key
        // moves to phase 1.
        assertEquals(0, field(PipelineCanvas.class, "phase"));
        assertEquals(1, field(PipelineCanvas.class, "helpPageCount"));
        press(LEFT_SOFT);
        assertEquals(1, field(PipelineCanvas.class, "phase"));
        press(RIGHT_SOFT);
        assertEquals(1, PipelineCanvas.screen);
    }

    @Test
    public void exitAsksAndYesDestroysTheMidlet() {
        // Right soft on the menu asks to exit and right soft there answers no; the last pair asks
        // again and answers yes, which must leave no Game MIDlet and no canvas.
        press(RIGHT_SOFT);
        assertEquals(11, PipelineCanvas.screen);
        press(RIGHT_SOFT);
        assertEquals(1, PipelineCanvas.screen);
        press(RIGHT_SOFT, LEFT_SOFT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Game);
        assertNull(current());
    }

    @Test
    public void savedSettingsAndLevelComeBackOnTheNextStart() throws Exception {
        stop();
        // A file-backed record store keeps data from one start to the next.
        c = start("--rms", "file");
        newKnownLevel(0);
        dial(SOLUTIONS[0]);
        int record = ((int[]) field(c, "levelScores"))[0];
        // Back on the menu, sound is turned off and the difficulty raised before a half-played
        // level of difficulty II.
        press(LEFT_SOFT, RIGHT_SOFT);
        menu(SOUND);
        menu(DIFFICULTY);
        newKnownLevel(1);
        int[] levels = c.board.groupLevels.clone();
        dial(SOLUTIONS[1].substring(0, 7));
        int[] drawn = pipes(c.board);
        // Pause, ask to exit, answer yes: everything checked after the restart must have been
        // saved by the time the game quits.
        press(LEFT_SOFT, RIGHT_SOFT, LEFT_SOFT);

        // No stop is needed first, since the MIDlet has already quit.
        c = start("--rms", "file");
        assertFalse(Game.soundEnabled);
        // With Далее present every row shifts down one, so DIFFICULTY indexes the difficulty row
        // without the -1.
        assertEquals("Сложность:II", menuItems()[DIFFICULTY]);
        assertEquals(record, ((int[]) field(c, "levelScores"))[0]);
        assertArrayEquals(levels, c.board.groupLevels);
        assertEquals("Далее", menuItems()[0]);
        press(LEFT_SOFT);
        assertEquals(10, PipelineCanvas.screen);
        assertEquals(KNOWN_LEVELS[1], c.board.levelNumber);
        assertArrayEquals(drawn, pipes(c.board));
    }

    @Test
    public void hostPauseReturnsToTheMenuAndSavesAndResumeShowsIt() throws Exception {
        menu(NEW_LEVEL);
        // Calls the host's pause as the phone would, outside any key press.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Game.paused);
        assertEquals(1, PipelineCanvas.screen);
        assertEquals("Далее", menuItems()[0]);
        // After the pause the settings store holds exactly one record.
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(Game.paused);
        assertEquals(1, PipelineCanvas.screen);
        assertTrue((Boolean) field(c, "running"));

        press(LEFT_SOFT);
        assertEquals(10, PipelineCanvas.screen);
        // Hiding the canvas during play also returns to the menu.
        c.hideNotify();
        assertEquals(1, PipelineCanvas.screen);
    }
}
