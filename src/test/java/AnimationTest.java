/*
 * Drives an actor's per-layer frame playback by hand: each test sets a frame on one layer, moves
 * the screen clock on by 200 between calls to advanceFrames, and checks which of the bank's
 * frameIds is current on that layer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationTest extends GameTestSupport {
    @Test
    public void advanceFramesStepsThroughTheAttackFrameAndFallsBackToRest() {
        Actor joe = player();
        BackgroundBank torso = screen.backgroundBanks[joe.anim.bankIds[1]];
        joe.applyLayerFrames(4, true, true);
        assertEquals(torso.frameIds[4], joe.currentFrames[1]);
        int steps = 0;
        // The cap of 20 advances makes a frame that never ends fail the assertion below rather
        // than hang the test.
        while (joe.currentFrames[1] == torso.frameIds[4] && steps < 20) {
            screen.now += 200;
            joe.advanceFrames(0);
            steps++;
        }
        assertEquals(torso.frameIds[0], joe.currentFrames[1]);
        assertTrue("the attack frame took its steps", steps >= torso.repeats[torso.frameIds[4]]);
    }

    @Test
    public void loopingFrameKeepsPlayingUntilAQueuedFrameTakesOver() {
        Actor joe = player();
        BackgroundBank legs = screen.backgroundBanks[joe.anim.bankIds[0]];
        joe.setFrame(0, legs.frameIds[1], false);
        for (int i = 0; i < 10; i++) {
            screen.now += 200;
            joe.advanceFrames(0);
        }
        assertEquals("walking loops", legs.frameIds[1], joe.currentFrames[0]);
        joe.queueFrame(0, legs.frameIds[0]);
        screen.now += 200;
        joe.advanceFrames(0);
        screen.now += 200;
        joe.advanceFrames(0);
        assertEquals(legs.frameIds[0], joe.currentFrames[0]);
    }
}
