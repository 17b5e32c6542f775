/*
 * Drives the mode 4 launcher: fire mounts it (subState 30, state 38), repeated taps raise
 * launchCharge past 30, and its shot, Play.actor(26), flies to the record its field 15 names while
 * the camera follows and the screen shakes on impact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LauncherTest {
    /**
     * Ten fire taps, enough to push launchCharge over 30.
     */
    static void charge() throws Exception {
        for (int i = 0; i < 10; i++) {
            Play.tap(Canvas.KEY_NUM5);
        }
    }

    @Test
    public void theLauncherChargesAndFiresAtItsTarget() throws Exception {
        PlayerController player = Play.at(4, 300, 351);
        Play.tap(Canvas.KEY_NUM5);
        assertEquals(30, player.subState);
        assertEquals(38, player.state);
        assertEquals("the charge bar", 0x0000ff, Play.pixel(120, 140));
        charge();
        assertTrue(player.launchCharge > 30);
        assertTrue("fired", Play.until(() -> Play.actor(26) != null, 10));
        Actor shot = Play.actor(26);
        Actor target = shot.shotTarget;
        assertEquals("its field 15's record", 1, target.recordIndex);
        Play.ticks(2);
        // The delta 16 widens the ints to doubles in JUnit's assertEquals, so the camera target
        // may trail the shot by up to one 16 pixel tile.
        assertEquals("the camera follows", shot.posX >> 8, SpriteManager.targetX, 16);
        assertTrue("hits its target and shakes", Play.until(() -> SpriteManager.shakeTicks > 0, 40));
        assertEquals(3, SpriteManager.shakeAmount);
        assertTrue(Play.until(() -> target.slotIndex < 0, 20));
    }

    @Test
    public void aHighArcBreaksTheRollAndTheLauncherFiresAgain() throws Exception {
        PlayerController player = Play.at(4, 840, 351);
        // Cell (68, 20) covers x 1088 to 1103 and y 320 to 335 with 16 pixel tiles; its code 10 is
        // the roll the shot must clear to 0.
        assertEquals(10, TileMap.tileAt(68, 20));
        Play.tap(Canvas.KEY_NUM5);
        charge();
        assertTrue(Play.until(() -> Play.actor(26) != null, 10));
        assertTrue("the roll's cells cleared", Play.until(() -> TileMap.tileAt(68, 20) == 0, 60));
        assertTrue("ready again", Play.until(() -> Play.actor(9) != null && !Play.actor(9).isSpawning, 60));
        Play.tap(Canvas.KEY_NUM5);
        assertEquals(30, player.subState);
    }
}
