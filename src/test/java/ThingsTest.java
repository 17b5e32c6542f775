/*
 * Checks the level's objects: breakable props and their pickups, crumbling blocks, traps and
 * hazards, grab points with ropes, rails and lines, and camera zones. Tests place the player with
 * Play.at, act through keys, then assert hit points, states, tiles or camera values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ThingsTest {
    /**
     * Each strike taps 5, then waits 8 ticks so the attack finishes before the next.
     */
    static void strike() throws Exception {
        Play.tap(Canvas.KEY_NUM5);
        Play.ticks(8);
    }

    @Test
    public void propsDropPickupsThatHealAndRaiseTheLevel() throws Exception {
        PlayerController player = Play.at(2, 250, 351);
        Actor prop = Play.actor(25);
        strike();
        // The first prop is broken in state 2. Walking right for 14 ticks picks up its drop, which
        // heals the player from 50 to 100.
        assertEquals("broken", 2, prop.state);
        player.hitPoints = 50;
        Play.hold(Canvas.KEY_NUM6, 14);
        assertEquals("the heal it dropped", 100, player.hitPoints);
        Actor other = Play.actor(25);
        // With 20 hit points the second prop survives one blow and shows state 1, and the next
        // strike breaks it. Its drop raises the level to 1 and the maximum hit points to 116.
        other.hitPoints = 20;
        player.posX = 340 << 8;
        Play.ticks(10);
        Play.tap(Canvas.KEY_NUM5);
        assertTrue("the hit reaction", Play.until(() -> other.state == 1, 6));
        Play.ticks(8);
        strike();
        Play.hold(Canvas.KEY_NUM6, 12);
        assertEquals(1, PlayerController.level);
        assertEquals(116, player.maxHitPoints);
        assertEquals("the HUD's level bar", 0xffff00, Play.pixel(12, 8));

        // load resets level to 0, so it is set again after at. With level 5, the pickup near x 980
        // must leave it at 5.
        PlayerController.level = 5;
        Play.at(2, 980, 351);
        PlayerController.level = 5;
        Play.hold(Canvas.KEY_NUM6, 16);
        assertEquals("at most 5", 5, PlayerController.level);
    }

    @Test
    public void blocksCrumbleUnderThePlayer() throws Exception {
        Play.at(4, 1330, 351);
        // The tile at column 87 (1392 / 16), row 22 reads 11 until the player walks onto it, then
        // becomes 0 within 20 ticks.
        assertEquals("stamped", 11, TileMap.tileAt(1392 / 16, 22));
        Play.hold(Canvas.KEY_NUM6, 14);
        assertTrue(Play.until(() -> TileMap.tileAt(1392 / 16, 22) == 0, 20));
    }

    @Test
    public void trapsAndHazardsHurt() throws Exception {
        PlayerController player = Play.at(3, 2000, 351);
        // The first pass over the trap near x 2000 costs nothing, but walking back over it takes 3
        // hit points.
        Play.hold(Canvas.KEY_NUM6, 20);
        Play.ticks(10);
        assertEquals(100, player.hitPoints);
        Play.hold(Canvas.KEY_NUM4, 8);
        assertTrue("stepped on again it hurts", Play.until(() -> player.hitPoints == 97, 10));

        Play.at(3, 2200, 351);
        Play.hold(Canvas.KEY_NUM6, 8);
        // The weight near x 2200 takes 10 hit points within 40 ticks.
        assertTrue("the weight drops", Play.until(() -> player.hitPoints == 90, 40));

        Play.at(3, 2490, 351);
        Actor hazard = Play.actor(24);
        // The kind 24 hazard stays harmless for 40 ticks, then reaches state 0 and burns for 10.
        Play.ticks(40);
        assertEquals("dormant", 100, player.hitPoints);
        assertTrue(Play.until(() -> hazard.state == 0, 20));
        assertTrue("burning", Play.until(() -> player.hitPoints == 90, 5));
    }

    @Test
    public void grabPointsRopesRailsAndLines() throws Exception {
        PlayerController player = Play.at(3, 370, 351);
        // Key 3 grabs: the player hangs in state 0x22 at x 400. A second tap dashes in state 0x23
        // at least 24 pixels on, a tile and a half of 16.
        Play.tap(Canvas.KEY_NUM3);
        assertTrue("hangs", Play.until(() -> player.state == 0x22, 10));
        assertEquals(400, Play.x());
        Play.tap(Canvas.KEY_NUM3);
        assertTrue("dashes", Play.until(() -> player.state == 0x23, 10));
        assertTrue("a tile and a half on", Play.x() >= 400 + 24);

        Play.at(3, 770, 351);
        Play.tap(Canvas.KEY_NUM3);
        assertTrue("on the rope", Play.until(() -> player.subState == 20, 10));
        // On the rope (sub-state 20), holding 2 for 10 ticks climbs above y 300 into state 19. Key
        // 1 then leaves in state 6.
        Play.hold(Canvas.KEY_NUM2, 10);
        assertTrue("climbed", Play.y() < 300);
        assertTrue(Play.until(() -> player.state == 19, 10));
        Play.tap(Canvas.KEY_NUM1);
        assertEquals("jumps off backwards", 6, player.state);

        Play.at(3, 990, 351);
        Play.tap(Canvas.KEY_NUM3);
        assertTrue("on the rail", Play.until(() -> player.subState == 34, 10));
        // On the rail (sub-state 34), holding 6 keeps y at 250 while x passes 1010.
        Play.hold(Canvas.KEY_NUM6, 8);
        assertEquals(250, Play.y());
        assertTrue(Play.x() > 1010);

        Play.at(3, 1270, 351);
        Play.tap(Canvas.KEY_NUM3);
        // The line carries the player in sub-state 27 until they drop in sub-state 6 past x 1500.
        assertTrue("rides the line", Play.until(() -> player.subState == 27, 10));
        assertTrue("to the wall, then drops", Play.until(() -> player.subState == 6, 60));
        assertTrue(Play.x() > 1500);
    }

    @Test
    public void cameraZonesHoldOrLeadTheCamera() throws Exception {
        Play.at(3, 1640, 351);
        Play.ticks(10);
        int held = SpriteManager.cameraX;
        // The screen is 240 wide, so 1700 - 120 = 1580 centres the zone's x 1700, with a tolerance
        // of 1.
        assertEquals("at the zone's x", 1700 - 120, held, 1);
        Play.hold(Canvas.KEY_NUM6, 30);
        assertEquals("held while the player is in the zone", held, SpriteManager.cameraX);
        Play.at(3, 1900, 351);
        Play.ticks(20);
        // From x 1900 the target is 1870 and 351 - 120 = 231.
        assertEquals("led behind by the zone's field 14", 1900 - 30, SpriteManager.targetX);
        assertEquals("and up by its field 15", 351 - 120, SpriteManager.targetY);
    }
}
