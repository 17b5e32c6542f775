/*
 * Drives the player through walking, turning, jumping and ducking in mode 1, one tick at a time
 * through Play, and checks position, facing, state and the collision box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MovingTest {
    @Test
    public void walkTurnJumpAndDuck() throws Exception {
        PlayerController player = Play.load(1);
        // From the start at x 40, holding 6 for 20 ticks must end at x 120, which is 80 pixels in
        // 20 ticks.
        Play.hold(Canvas.KEY_NUM6, 20);
        assertEquals(120, Play.x());
        assertTrue("the camera leads", SpriteManager.cameraX > 0);
        Play.ticks(5);
        assertEquals(1, player.state);
        Play.tap(Canvas.KEY_NUM4);
        assertEquals(-1, player.getFacing());
        Play.tap(Canvas.KEY_NUM1);
        int top = Play.y();
        // Y grows downward, so the smallest y seen over 30 ticks is the jump's peak.
        for (int i = 0; i < 30; i++) {
            Play.ticks(1);
            top = Math.min(top, Play.y());
        }
        assertTrue("rose", top < 351 - 40);
        assertEquals("landed", 351, Play.y());
        assertTrue("forward is left now", Play.x() < 120 - 40);
        Play.press(Canvas.KEY_NUM8);
        Play.ticks(2);
        // Two ticks after 8 is pressed, bounds[1] reads -24.
        assertEquals("ducked", -24, player.bounds[1]);
        Play.release(Canvas.KEY_NUM8);
    }
}
