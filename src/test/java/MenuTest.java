/*
 * Checks the title and pause menus through key presses on a freshly started screen: the intro
 * pages, cursor wrapping, option switches, the level choice, pausing and the save record that
 * keeps settings and scores between starts. restart quits the running screen and builds a new one
 * on the same MIDlet, so whatever a test expects to survive must pass through what quitApp stores
 * and the new GameScreen loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestSupport {
    /**
     * Quitting first lets the new screen read back what the old one stored; the flags are set on
     * again so that an off value seen afterwards comes from the loaded data, not from the static
     * fields.
     */
    private GameScreen restart() {
        screen.quitApp();
        GameCanvas.soundEnabled = GameCanvas.vibrationEnabled = true;
        return new GameScreen(screen.midlet);
    }

    @Test
    public void startShowsTheLoadingBarThenTheTitlePagesOverTheMenu() {
        screen = new GameScreen((Joe) screen.midlet);
        assertFalse(screen.frameReady);
        frames(2);
        assertTrue(screen.frameReady);
        int[] pages = new int[7];
        for (int i = 0; i < pages.length; i++) {
            paint();
            pages[i] = screen.introStage;
            // Moving stageStart back by 4000 lets each paint step the intro by one page without
            // waiting; after six pages introStage is -1 and the menu is up.
            screen.stageStart -= 4000;
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, -1}, pages);
        assertTrue(screen.titleShown && screen.inMenu);
        assertEquals(screen.texts[1], screen.menuLabels[screen.menuCursor]);
        frames(60);
        assertTrue("a spawner woke behind the title", screen.actors[1] != null && screen.actors[1].alive);
    }

    @Test
    public void upAndDownWrapAroundPastDisabledItems() {
        press(-1);
        assertEquals(0, screen.menuCursor);
        press(-1);
        // Up from item 0 wraps to the last item, 5.
        assertEquals(5, screen.menuCursor);
        press(-2);
        assertEquals(0, screen.menuCursor);
        press(-2);
        // Down from 0 lands on 2, so item 1 is passed over.
        assertEquals("Continue is off on the title", 2, screen.menuCursor);
    }

    @Test
    public void soundAndVibrationSwitchAndComeBackAtTheNextStart() {
        screen.menuCursor = 4;
        press(-4);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(screen.texts[10], screen.menuOptions[4][screen.menuChoice[4]]);
        screen.menuCursor = 5;
        press(-6);
        assertFalse(GameCanvas.vibrationEnabled);
        GameScreen next = restart();
        assertFalse(GameCanvas.soundEnabled || GameCanvas.vibrationEnabled);
        assertEquals(1, next.menuChoice[4]);
        assertEquals(1, next.menuChoice[5]);
    }

    @Test
    public void saveDataRoundTrip() {
        screen.highScores = new int[] {900, 800, 700};
        screen.difficulty = 3;
        screen.saveData();
        screen.highScores = null;
        screen.difficulty = 1;
        screen.loadSaveData();
        assertArrayEquals(new int[] {900, 800, 700}, screen.highScores);
        assertEquals(3, screen.difficulty);
    }

    @Test
    public void levelChoiceIsBoundedByTheUnlockedLevel() {
        screen.menuCursor = 3;
        press(-4);
        // difficulty bounds the level choice here: at its start value only choice 0 is open, at 3
        // the choice runs 0, 1, 2 and wraps to 0, and -3 wraps back from 0 to 2.
        assertEquals("only level 1 is unlocked", 0, screen.menuChoice[3]);
        screen.difficulty = 3;
        press(-4);
        press(-4);
        assertEquals(2, screen.menuChoice[3]);
        press(-4);
        assertEquals(0, screen.menuChoice[3]);
        press(-3);
        assertEquals(2, screen.menuChoice[3]);
        press(53);
        frames(1);
        assertEquals(2, screen.levelIndex);
        assertFalse(screen.inMenu || screen.titleShown);
    }

    @Test
    public void pauseLeavesThePausedTimeOutOfTheClockAndContinues() throws Exception {
        playLevel(0);
        press(-7);
        frames(1);
        assertTrue(screen.inMenu);
        assertNull(screen.gameThread);
        assertEquals(screen.texts[0], screen.menuLabels[screen.menuCursor]);
        int pausedBefore = screen.pausedTotal;
        // The sleep is real time, so pausedTotal must have grown by at least 300 once the game
        // resumes.
        Thread.sleep(300);
        press(-5);
        screen.stopGameThread();
        assertFalse(screen.inMenu);
        assertTrue(screen.pausedTotal - pausedBefore >= 300);
    }

    @Test
    public void newGameAndLevelWorkFromThePauseMenu() {
        playLevel(1);
        screen.hideNotify();
        frames(1);
        assertTrue("hiding the canvas pauses", screen.inMenu);
        press(-2);
        press(-6);
        screen.stopGameThread();
        frames(1);
        assertEquals(0, screen.levelIndex);
        assertFalse(screen.inMenu);
    }

    @Test
    public void exitSavesTheScores() {
        screen.highScores[0] = 12345;
        GameScreen next = restart();
        assertEquals(12345, next.highScores[0]);
    }
}
