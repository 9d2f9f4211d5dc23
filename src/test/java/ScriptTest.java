/*
 * Exercises trigger conditions and their event chains directly on Globals and ScriptEvent objects,
 * with a throwaway enemy two tiles right of Joe on his row. Globals reads its test, chance and
 * range from bytes 0, 1 and 3, and ScriptEvent reads five bytes from the given offset, so one
 * array can hold several events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest extends GameTestSupport {
    private Actor enemy() {
        Actor enemy = new Actor();
        enemy.init(1, player().posX + GameScreen.toPixelX(2), player().posY, 99);
        enemy.setAnimation(screen.spriteBanks[1]);
        return enemy;
    }

    @Test
    public void conditionsHoldByTheirTestAndRange() {
        Actor joe = player();
        // Range 3 tiles: Joe's own spot counts as nearer, a point 6 tiles to his right as farther,
        // and test 0 holds anywhere.
        Globals nearer = new Globals(new byte[] {1, 0, 0, 3}, 0);
        Globals farther = new Globals(new byte[] {2, 0, 0, 3}, 0);
        Globals.currentActor = null;
        assertTrue(nearer.isOpenAt(joe.posX, joe.posY));
        assertSame(joe, Globals.currentActor);
        assertFalse(farther.isOpenAt(joe.posX, joe.posY));
        int far = joe.posX + GameScreen.toPixelX(6);
        assertFalse(nearer.isOpenAt(far, joe.posY));
        assertTrue(farther.isOpenAt(far, joe.posY));
        assertTrue(new Globals(new byte[] {0, 0, 0, 0}, 0).isOpenAt(far, joe.posY));
    }

    @Test
    public void routeTestsItsOwnersPlaceAndCopiesItsChain() {
        Globals route = new Globals(new byte[] {1, 0, 0, 3}, 0);
        route.firstEvent = new ScriptEvent(null, new byte[] {5, -1, 0, 0, 0}, 0);
        route.firstEvent.next = new ScriptEvent(null, new byte[] {14, 0, 0, 0, 0}, 0);
        Actor enemy = enemy();
        Globals copy = route.copyFor(enemy);
        assertSame(enemy, copy.firstEvent.next.owner);
        // (-1, -1) makes the check use the owner's place: at 2 tiles from Joe the enemy is within
        // range 3, at 10 tiles it is not.
        assertTrue(copy.isTriggeredAt(-1, -1));
        enemy.posX += GameScreen.toPixelX(8);
        assertFalse(copy.isTriggeredAt(-1, -1));
    }

    @Test
    public void chainRunsThroughActivateAndTick() {
        Actor enemy = enemy();
        // Two events in one array: at offset 0, opcode 6 sets mode 6 with targetX at toPixelX(4);
        // at offset 5, opcode 14 sets mode 4 and wantsAttack.
        byte[] data = {6, -1, 0, 4, 10, 14, 4, 0, 0, 0};
        Globals route = new Globals(new byte[] {0, 0, 0, 0}, 0).copyFor(enemy);
        route.firstEvent = new ScriptEvent(enemy, data, 0);
        route.firstEvent.next = new ScriptEvent(enemy, data, 5);
        long now = screen.now;
        assertTrue(route.isTriggeredAt(-1, -1));
        route.firstEvent.activate(route, now);
        assertEquals(6, enemy.mode);
        assertEquals(GameScreen.toPixelX(4), enemy.targetX);
        assertSame(route.firstEvent, route.activeEvent);
        route.activeEvent.tick(route, now + 100);
        assertSame("a move holds until it ends", route.firstEvent, route.activeEvent);
        // The move event holds until reachedTarget is set, and the next tick then moves on to the
        // attack event; by now + 1300, wantsAttack is off and the chain has ended.
        enemy.reachedTarget = true;
        route.activeEvent.tick(route, now + 200);
        assertEquals(4, enemy.mode);
        assertTrue(enemy.wantsAttack);
        assertSame(route.firstEvent.next, route.activeEvent);
        route.activeEvent.tick(route, now + 1300);
        assertFalse(enemy.wantsAttack);
        assertNull(route.activeEvent);
    }
}
