/*
 * Checks movement against the cell codes of mode 1's map: fall damage by height, a wall, the
 * camera's bounds, the vaulting, hanging, one-way floor and vine cells, and cells that hurt or
 * kill. Each case restarts with Play.at at a fixed spot, and y 351 is the floor the player stands
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MovingRulesTest {
    static PlayerController at(int x, int y) throws Exception {
        return Play.at(1, x, y);
    }

    @Test
    public void landingHurtsPast160AndKillsPast192() throws Exception {
        // From y 159 the walk off the ledge drops 351 - 159 = 192 pixels: 10 hit points lost and
        // no respawn.
        PlayerController player = at(1300, 159);
        Play.hold(Canvas.KEY_NUM6, 6);
        Play.ticks(30);
        assertEquals("a fall of 192 pixels", 351, Play.y());
        assertEquals(90, player.hitPoints);
        assertEquals(0, Game.respawnTimer);

        // From y 140 the drop is 211 pixels, which kills; the player comes back at x 1000, where
        // this start placed it.
        at(1000, 140);
        Play.ticks(30);
        assertEquals(0, player.hitPoints);
        Play.ticks(40);
        assertTrue("dead and back at the checkpoint", Game.respawnTimer > 0);
        assertEquals(1000, Play.x());
    }

    @Test
    public void aWallStopsTheWalk() throws Exception {
        at(100, 351);
        Play.hold(Canvas.KEY_NUM6, 20);
        // Walking right stops at x 151, 9 pixels short of the step's side at 160.
        assertEquals("the step's side at 160", 151, Play.x());
    }

    @Test
    public void theCameraStaysInTheMap() throws Exception {
        at(40, 351);
        assertEquals(0, SpriteManager.cameraX);
        Game.loadMode(2, 2540, 351);
        Play.ticks(20);
        // The camera's x and y stop at the map size less the 240 by 320 view less 1, at the map's
        // right and bottom edge.
        assertEquals(TileMap.pixelWidth - 241, SpriteManager.cameraX);
        assertEquals(TileMap.pixelHeight - 321, SpriteManager.cameraY);
    }

    @Test
    public void ledgesStepsOneWayFloorsAndVines() throws Exception {
        PlayerController player = at(250, 351);
        Play.hold(Canvas.KEY_NUM6, 5);
        assertEquals("cell 7 vaults", 22, player.state);
        Play.ticks(12);
        // 319 is 32 pixels, two 16 pixel rows, above the floor at 351.
        assertEquals("on the wall", 319, Play.y());

        at(640, 287);
        Play.hold(Canvas.KEY_NUM6, 6);
        Play.ticks(6);
        assertEquals("hangs from the cell 11 corner", 11, player.state);
        Play.tap(Canvas.KEY_NUM2);
        Play.ticks(10);
        // Up from the hang climbs to y 287, 64 pixels or four rows above the floor, at the same x.
        assertEquals("climbed back", 287, Play.y());
        assertEquals(640, Play.x());

        at(730, 351);
        Play.tap(Canvas.KEY_NUM3);
        Play.ticks(10);
        // The up-right jump passes up through the cell 9 floor and lands on it at y 271, five rows
        // up.
        assertEquals("up through the cell 9 floor", 271, Play.y());

        at(880, 351);
        Play.press(Canvas.KEY_NUM2);
        Play.tap(Canvas.KEY_NUM3);
        Play.ticks(6);
        assertEquals("climbs the cell 1 vine", 21, player.state);
        // Up stays set in InputState.heldBits until keyUp, so it is released before the next case.
        Play.release(Canvas.KEY_NUM2);
    }

    @Test
    public void hurtingAndDeadlyCells() throws Exception {
        PlayerController player = at(940, 351);
        Play.hold(Canvas.KEY_NUM6, 4);
        assertEquals("cell 12", 90, player.hitPoints);

        at(1360, 351);
        Play.hold(Canvas.KEY_NUM6, 3);
        // Cell 14 kills at once: respawnTimer is set and the player is back at x 1360.
        assertTrue("cell 14", Game.respawnTimer > 0);
        assertEquals(1360, Play.x());
    }
}
