/*
 * Follows a level from scene to scene and on to its end: edge and door exits, the boss fight, the
 * level summary that unlocks the next level, game over with rank and saved score, and the run of
 * each dialogue list. changeScene(-1) looks for an exit from the place where Joe stands, and
 * enterBossScene switches with changeScene(2), skipping the dialogue before and after the wait for
 * screen.boss. Player positions are checked in tile columns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest extends GameTestSupport {
    private int column() {
        return GameScreen.toTileColumn(player().posX);
    }

    private Actor enterBossScene() {
        screen.changeScene(2);
        skipDialogue();
        // The boss may appear only after some frames, so up to 50 are run, and null comes back if
        // it never does.
        for (int i = 0; i < 50 && screen.boss == null; i++) {
            frames(1);
        }
        skipDialogue();
        return screen.boss;
    }

    @Test
    public void edgesAndTheDoorLeadToTheLinkedScenes() {
        playLevel(0);
        place(player(), 10, 21);
        // Holding right from column 21 crosses the right edge into scene 1 at column 1; walking
        // left brings Joe back to column mapCols - 2 of scene 0.
        hold(54, 15);
        frames(10);
        assertEquals(1, screen.mapIndex);
        assertEquals(1, column());
        hold(52, 10);
        frames(10);
        assertEquals(0, screen.mapIndex);
        assertEquals("back at the right edge", GameScreen.tileView.mapCols - 2, column());
        screen.changeScene(1);
        place(player(), 6, 11);
        hold(50, 15);
        frames(10);
        assertEquals(2, screen.mapIndex);
        // Comparing frameDeadlines with screen.now shows that the new scene's animation timing
        // follows the game clock.
        assertTrue("Joe's animation runs on the game clock", player().frameDeadlines[0] < screen.now + 1000);
        assertEquals(4, column());
        assertEquals("the last scene's dialogue", 1, screen.screenMode);
    }

    @Test
    public void exitSearchNeedsTheRightEdgeOrTheDoor() {
        playLevel(0);
        place(player(), 10, 3);
        // No exit is found at column 3 of scene 0, and column 13 of scene 1 is not on the left
        // half, so the map stays; at column 11 with atDoor set, the door leads to scene 2.
        screen.changeScene(-1);
        assertEquals("scene 0 has no left exit", 0, screen.mapIndex);
        screen.changeScene(1);
        place(player(), 10, 13);
        screen.changeScene(-1);
        assertEquals("the left edge exit is on the left half", 1, screen.mapIndex);
        place(player(), 10, 11);
        screen.atDoor = true;
        screen.changeScene(-1);
        assertEquals(2, screen.mapIndex);
        screen.changeScene(0);
        assertEquals("the last scene has no exits", 2, screen.mapIndex);
    }

    @Test
    public void beatingTheBossEndsTheLevelWithASummaryAndUnlocksTheNext() {
        playLevel(0);
        screen.difficulty = 1;
        Actor boss = enterBossScene();
        assertNotNull(boss);
        assertEquals(boss.initialHealth, boss.health);
        // This leaves the boss at 1 health; hurtTimer is cleared before the last point because a
        // running hurt timer refuses damage.
        boss.takeDamage(boss.health - 1, false);
        frames(20);
        assertEquals("the boss still lives", -1, screen.screenMode);
        boss.hurtTimer = 0;
        boss.takeDamage(1, false);
        frames(60);
        assertEquals(3, screen.screenMode);
        // The win raises difficulty from 1 to 2, and loadSaveData below shows that the value was
        // saved.
        assertEquals(2, screen.difficulty);
        // Presses step through mode 3's dialogue to the summary in mode 4; one more press starts
        // level 1 in mode 0.
        for (int i = 0; i < 20 && screen.screenMode == 3; i++) {
            press(53);
            frames(1);
        }
        assertEquals(4, screen.screenMode);
        paint();
        press(53);
        frames(2);
        assertEquals(1, screen.levelIndex);
        assertEquals(0, screen.screenMode);
        screen.loadSaveData();
        assertEquals("the unlock is saved", 2, screen.difficulty);
    }

    @Test
    public void losingAllLivesShowsTheRankSavesAndReturnsToTheTitle() {
        playLevel(0);
        screen.score = 4000;
        // One death leaves 1 life and Joe back at health 10 with a running hurt timer; two more
        // deaths, each after that timer is cleared, end the game in mode 6.
        player().takeDamage(10, false);
        frames(60);
        assertEquals(1, screen.lives);
        assertTrue("Joe respawns blinking", player().hurtTimer > 0);
        assertEquals(10, player().health);
        for (int i = 0; i < 2; i++) {
            player().hurtTimer = 0;
            player().takeDamage(10, false);
            frames(60);
        }
        assertEquals(6, screen.screenMode);
        // The banner must end with text 33 with its placeholder filled by 1, the rank of 4000 in
        // the saved table.
        assertTrue(GameScreen.bannerText.endsWith(GameScreen.fillPlaceholder(screen.texts[33], "1")));
        screen.highScores = null;
        screen.loadSaveData();
        assertEquals(4000, screen.highScores[0]);
        press(53);
        frames(2);
        assertTrue(screen.titleShown);
    }

    @Test
    public void afterTheLastLevelTheGameReturnsToTheTitleWithTheScore() {
        playLevel(3);
        screen.score = 7000;
        screen.bonusCount = 2;
        screen.screenMode = 4;
        press(53);
        frames(3);
        assertTrue(screen.titleShown);
        // The top score of 7100 shows that the two bonuses add 100 to the 7000 score when the game
        // ends.
        assertEquals(7100, screen.highScores[0]);
    }

    @Test
    public void recordScoreRanks() {
        screen.highScores = new int[] {3000, 2000, 1000};
        screen.score = 2500;
        // recordScore puts the score into the descending table, pushing lower entries down, and
        // returns its rank counted from 1, here 2; a score below every entry returns -1.
        assertEquals(2, screen.recordScore());
        assertArrayEquals(new int[] {3000, 2500, 2000}, screen.highScores);
        screen.score = 500;
        assertEquals(-1, screen.recordScore());
    }

    @Test
    public void advanceDialogueRunsTheCueListsTheSummaryAndGameOver() {
        playLevel(0);
        for (int list = 0; list < 4; list++) {
            screen.screenMode = list;
            screen.cueIndex = 0;
            screen.advanceDialogue(true);
            int cues = 0;
            while (screen.screenMode == list && cues < 20) {
                screen.advanceDialogue(false);
                cues++;
            }
            short[] cueList = screen.cueLists[list];
            int presses = 0;
            for (int cue = 0; cue < cueList.length; cue++) {
                // The expected count is two presses for a cue whose speaker, cueList[cue] >> 8, is
                // new or differs from the one before, and one press otherwise; list 3 ends in mode
                // 4, the others in -1.
                presses += cue == 0 || cueList[cue] >> 8 != cueList[cue - 1] >> 8 ? 2 : 1;
            }
            assertEquals("a new speaker's portrait, then each cue", presses, cues);
            assertEquals(list == 3 ? 4 : -1, screen.screenMode);
        }
        screen.advanceDialogue(false);
        // From mode 4 the next call sets nextState 8; from mode 6 it sets 3 and leaves mode 6.
        assertEquals(8, screen.nextState);
        screen.screenMode = 6;
        screen.advanceDialogue(false);
        assertEquals(3, screen.nextState);
        assertFalse(screen.screenMode == 6);
    }
}
