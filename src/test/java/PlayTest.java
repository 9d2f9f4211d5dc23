/*
 * Plays level scenes through key presses and frame steps and checks the results on the player,
 * enemies, tiles, score and effects. enemyAhead runs three frames so the level's first enemy
 * exists, switches every spawner off, drops that enemy's scripts and puts it at row 10, column 6,
 * giving a test a still target in a known place. fire holds the attack key for one frame and then
 * runs 25 frames for the shot to play out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameTestSupport {
    private int tile(int row, int col) {
        // Map bytes are signed, so & 255 gives tile numbers 0 to 255.
        return GameScreen.tileView.tileMap[row][col] & 255;
    }

    /** The first enemy of level 1, held still in front of Joe. */
    private Actor enemyAhead() {
        frames(3);
        for (int i = 0; i < screen.spawnerCount; i++) {
            screen.spawners[i].spawning = false;
        }
        Actor enemy = screen.actors[1];
        // Without its scripts the enemy does not move or attack on its own.
        enemy.scripts = null;
        place(enemy, 10, 6);
        return enemy;
    }

    private void fire() {
        hold(53, 1);
        frames(25);
    }

    @Test
    public void newGameOpensTheLevelWithItsDialogue() {
        press(-6);
        frames(1);
        assertFalse(screen.inMenu);
        assertEquals(0, screen.levelIndex);
        assertEquals(0, screen.screenMode);
        assertEquals("the first speaker's portrait", 256, screen.cueCode);
        paint();
        for (int i = 0; i < 4; i++) {
            press(53);
        }
        assertEquals(2, screen.cueIndex);
        paint();
        boolean blink = screen.blinkOn;
        // Moving now by 500 between two paints must flip blinkOn, so the marker's blink follows
        // the screen clock, not the frame count.
        screen.now += 500;
        paint();
        assertNotEquals("the prompt's marker blinks", blink, screen.blinkOn);
        for (int i = 0; i < 10 && screen.screenMode == 0; i++) {
            // Each 1000 step of the clock followed by a paint lets the prompt time out; ten tries
            // bound the loop.
            screen.now += 1000;
            paint();
        }
        assertEquals("the prompt ends by itself", -1, screen.screenMode);
    }

    @Test
    public void joeWalksIsStoppedByWallsAndActorsAndTheViewFollows() {
        playLevel(0);
        int x = player().posX;
        int viewX = GameScreen.tileView.viewX;
        // Holding 54 for 20 frames moves Joe right; the ten frames after it give the view time to
        // follow.
        hold(54, 20);
        assertTrue(player().posX > x);
        frames(10);
        assertTrue(GameScreen.tileView.viewX > viewX);
        place(player(), 5, 3);
        hold(50, 10);
        assertEquals("the back wall stops Joe", 5, GameScreen.toTileRow(player().posY));
        Actor enemy = enemyAhead();
        place(player(), 10, 5);
        x = player().posX;
        hold(54, 10);
        // Joe must stop with his right side no further than the enemy's middle, having moved less
        // than one tile's width.
        assertTrue(player().posX + player().width <= enemy.posX + (enemy.width >> 1));
        assertTrue(player().posX < x + GameScreen.toPixelX(1));
        TileMapView view = GameScreen.tileView;
        // A hand-built map: rows 18 and columns 40 in header bytes 2 and 3, then 18 rows of 40
        // tiles, tile 1 in the first 13 columns of each row and tile 6 after them.
        byte[] wide = new byte[4 + 18 * 40];
        wide[2] = 18;
        wide[3] = 40;
        for (int i = 4; i < wide.length; i++) {
            wide[i] = (byte) ((i - 4) % 40 < 13 ? 1 : 6);
        }
        view.loadMap(wide);
        view.clampVertical = false;
        // 48 and 32 are half the 96 by 65 size the tests paint at; the second target lies 13 * 8 =
        // 104 pixels further right.
        view.setTarget(48 + view.scrollX, 32 + view.scrollY);
        view.refresh(true);
        view.refresh(false);
        view.setTarget(48 + 13 * 8 + view.scrollX, 32 + view.scrollY);
        view.refresh(false);
        // The buffer after the incremental refresh must equal a full redraw at the same place, so
        // a scroll this large repaints everything.
        int[] shown = buffer();
        view.refresh(true);
        assertArrayEquals("a jump of a whole view redraws it all", buffer(), shown);
    }

    private static int[] buffer() {
        // Copies the shared back buffer into one int per pixel, row by row, with the image width
        // as scan length.
        Image image = TileMapView.backBuffer;
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void starTogglesStanceAndHashCyclesWeaponsWithUses() {
        playLevel(0);
        hold(42, 1);
        assertEquals(11, player().mode);
        frames(1);
        hold(42, 1);
        assertEquals(4, player().mode);
        // Slot 3 gets 6 uses while slot 2 gets none, so the cycle 0, 1, 3, 0 checked below shows
        // that a slot without uses is passed.
        screen.slotStates[3] = 6;
        hold(35, 1);
        assertEquals(1, screen.selectedSlot);
        assertEquals(screen.texts[13], screen.toastText);
        frames(13);
        hold(35, 1);
        assertEquals("weapons without uses are passed", 3, screen.selectedSlot);
        assertEquals(3, player().attackKind);
        frames(13);
        hold(35, 1);
        assertEquals(0, screen.selectedSlot);
    }

    @Test
    public void firingHitsAnEnemyAndALimitedWeaponFallsBackWhenEmpty() {
        playLevel(0);
        Actor enemy = enemyAhead();
        fire();
        // One shot takes exactly weapon 0's power off the enemy's health.
        assertEquals(enemy.initialHealth - EffectManager.weaponPowers[0], enemy.health);
        assertSame("its health bar shows", enemy, screen.activeActor);
        screen.selectedSlot = 3;
        player().attackKind = 3;
        // With one use left, a single shot empties slot 3, and selection and attack kind fall back
        // to 0.
        screen.slotStates[3] = 1;
        frames(13);
        fire();
        assertEquals(0, screen.slotStates[3]);
        assertEquals(0, screen.selectedSlot);
        assertEquals(0, player().attackKind);
    }

    @Test
    public void pickUpsRefillHealthAddALifeOrAWeaponAndClearTheirTile() {
        playLevel(0);
        player().health = 5;
        place(player(), 7, 3);
        // Standing on row 7, column 3 refills health from 5 to 10 and turns that tile into 1.
        frames(1);
        assertEquals(10, player().health);
        assertEquals(1, tile(7, 3));
        place(player(), 9, 4);
        frames(1);
        assertEquals(3, screen.lives);
        screen.lives = 9;
        // The tile under Joe is set again so a pick-up there meets lives already at 9.
        GameScreen.tileView.tileMap[9][4] = 31;
        frames(1);
        assertEquals("at most 9 lives", 9, screen.lives);
        place(player(), 9, 17);
        frames(1);
        assertEquals(6, screen.slotStates[3]);
        assertEquals(screen.texts[15], screen.toastText);
        assertEquals(2 + 10 + 10 + 5, screen.score);
    }

    @Test
    public void hazardTilesHurtEveryHalfSecond() {
        playLevel(0);
        place(player(), 11, 7);
        // At 40 ms a frame, the first hurt comes on the first frame, the next 5 frames (200 ms)
        // bring none, and 10 more (600 ms after the first) bring the second.
        frames(1);
        assertEquals(9, player().health);
        frames(5);
        assertEquals(9, player().health);
        frames(10);
        assertEquals(8, player().health);
    }

    @Test
    public void takeDamageRespectsTheHurtTimerAndKillsWithScore() {
        playLevel(0);
        Actor enemy = enemyAhead();
        player().hurtTimer = 5;
        // While hurtTimer is above zero the damage is refused and takeDamage returns false.
        assertFalse(player().takeDamage(3, false));
        assertEquals(10, player().health);
        assertTrue(enemy.takeDamage(enemy.health, false));
        // A killing hit returns true, sets mode 13 and adds the enemy's score at once, while alive
        // clears only after the death animation.
        assertEquals(13, enemy.mode);
        assertEquals(enemy.anim.score, screen.score);
        frames(40);
        assertFalse("the death animation ends it", enemy.alive);
    }

    @Test
    public void spawnersWakeAndSpawnPooledEnemiesUpToTheirLimitsWhoseScriptsAct() {
        playLevel(0);
        Spawner grunts = screen.spawners[0];
        frames(3);
        assertTrue(grunts.ready);
        assertEquals(1, grunts.spawned);
        frames(100);
        // After 100 frames pending is still 2, the spawner's cap on enemies at once.
        assertEquals("at most two at once", 2, grunts.pending);
        Actor first = screen.actors[1];
        assertTrue("its route moved it", first.posX != GameScreen.toMapUnits(grunts.pixelX));
        assertTrue("and made it attack", first.cooldownEnd > 0);
        // Killing the first enemy makes room for the spawner to reach three spawned in all, after
        // which spawning is off.
        first.takeDamage(first.health, false);
        frames(150);
        assertEquals(3, grunts.spawned);
        assertFalse(grunts.spawning);
        assertTrue(screen.score >= first.anim.score);
    }

    @Test
    public void poolHandsOutTenActorsAtMost() {
        // The pool is static and shared with the running game, so it is emptied before counting
        // and again after so later tests find all ten free.
        Spawner.releaseAll();
        for (int i = 0; i < 10; i++) {
            assertTrue(Spawner.acquire() != null);
        }
        assertNull(Spawner.acquire());
        Spawner.releaseAll();
    }

    @Test
    public void theNetCapturesACapturableEnemy() {
        playLevel(0);
        Actor enemy = enemyAhead();
        screen.selectedSlot = 1;
        player().attackKind = 1;
        // With the net selected (slot and attack kind 1), an enemy at health 1 is captured: it is
        // no longer alive and collectedCount rises to 1.
        enemy.health = 1;
        fire();
        assertFalse(enemy.alive);
        assertEquals(1, screen.collectedCount);
    }

    @Test
    public void shotsBreakDestructibleTilesForABonus() {
        playLevel(0);
        place(player(), 8, 5);
        // Fired from row 8, column 5, the shot breaks a destructible tile, adds a bonus and sets
        // the tile at row 8, column 8 to 1.
        fire();
        assertEquals(1, screen.bonusCount);
        assertEquals("the crate takes the tile to its left", 1, tile(8, 8));
        assertFalse("debris flies", EffectManager.idle);
        EffectManager effects = screen.renderer;
        // initArrays resets the effect arrays so only the two groups added below fly; at the first
        // check the first group has had 36 updates and the second 16, and 20 more updates bring
        // the second to 36 as well.
        effects.initArrays();
        effects.addGroup((short) 256, 1, 0, 0, (short) 0);
        for (int i = 0; i < 20; i++) {
            effects.updateParticles(GameScreen.tileView);
        }
        effects.addGroup((short) 256, 1, 0, 0, (short) 0);
        for (int i = 0; i < 16; i++) {
            effects.updateParticles(GameScreen.tileView);
        }
        assertFalse("one group ended, the other still flies", EffectManager.idle);
        for (int i = 0; i < 20; i++) {
            effects.updateParticles(GameScreen.tileView);
        }
        assertTrue(EffectManager.idle);
    }

    @Test
    public void classifyMoveAndTryAttack() {
        playLevel(0);
        EffectManager effects = screen.renderer;
        TileMapView view = GameScreen.tileView;
        // The expected codes: 1 at row 2, column 5 and at x -200 off the map, 2 at a point inside
        // the tile at row 8, column 8, and 0 at row 10, column 5.
        assertEquals(1, effects.classifyMove(GameScreen.toPixelX(5), GameScreen.toRowPixels(2), 0, view));
        assertEquals(1, effects.classifyMove(-200, GameScreen.toRowPixels(8), 0, view));
        assertEquals(2, effects.classifyMove(GameScreen.toPixelX(8) + 50, GameScreen.toRowPixels(8) - 50, 0, view));
        assertEquals(0, effects.classifyMove(GameScreen.toPixelX(5), GameScreen.toRowPixels(10), 0, view));
        Actor enemy = enemyAhead();
        int x = enemy.posX + (enemy.width >> 1);
        int y = enemy.posY - (enemy.height >> 1);
        // A shot placed at the enemy's middle hurts it on the next updateAll; one raised by the
        // enemy's height plus 40 passes over it.
        assertTrue(effects.addEffect((byte) 0, x, y, true, 0, 0, true));
        effects.updateAll(0, view);
        assertTrue(enemy.health < enemy.initialHealth);
        int health = enemy.health;
        effects.addEffect((byte) 0, x, y, true, enemy.height + 40, 0, true);
        effects.updateAll(0, view);
        assertEquals("a shot above its head misses", health, enemy.health);
    }

    @Test
    public void scriptOpcodesReachTheActor() {
        playLevel(2);
        Actor enemy = enemyAhead();
        Globals.currentActor = player();
        // Each event is five bytes with the opcode first: opcode 1 sets mode 1 and makes the
        // player the target, while 14 and 15 show as a later cooldownEnd.
        new ScriptEvent(enemy, new byte[] {1, 0, 0, 0, 0}, 0).execute(player());
        assertEquals(1, enemy.mode);
        assertSame(player(), enemy.target);
        long cooldown = enemy.cooldownEnd;
        new ScriptEvent(enemy, new byte[] {14, 0, 0, 0, 0}, 0).execute(player());
        assertTrue("opcode 14 attacks", enemy.cooldownEnd > cooldown);
        // cooldownEnd is cleared so any positive value afterwards comes from opcode 15.
        enemy.cooldownEnd = 0;
        new ScriptEvent(enemy, new byte[] {15, 0, 0, 3, 0}, 0).execute(player());
        assertTrue("opcode 15 fires the special attack", enemy.cooldownEnd > 0);
    }
}
