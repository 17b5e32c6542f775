/*
 * Places the player beside one enemy at a time and follows that enemy through its states: the
 * patrol's strike, the chaser's hold and throw, the flyer's shot, droppers landing, the sentry's
 * range and the mini-boss's death and door. Positions are read with >> 8 to get pixels, so 1700 <<
 * 8 = 435200 is x 1700.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void aPatrolSeesClosesInAndStrikes() throws Exception {
        PlayerController player = Play.at(1, 1600, 351);
        Actor patrol = Play.actor(1);
        Play.ticks(1);
        // The pixel 20 above the patrol's feet, moved from map to screen by subtracting the
        // camera, must show the patrol's colour 0xe04040 after one tick.
        assertEquals("drawn", 0xe04040, Play.pixel((patrol.posX >> 8) - SpriteManager.cameraX,
                (patrol.posY >> 8) - 20 - SpriteManager.cameraY));
        // subState 3 is the patrol having seen the player; its mark, Play.actor(8), appears next.
        assertTrue(Play.until(() -> patrol.subState == 3, 10));
        assertTrue("its mark", Play.until(() -> Play.actor(8) != null, 5));
        // Walking right for 12 ticks closes the gap so the patrol strikes; its blow takes 15 of
        // the player's 100 hit points.
        Play.hold(Canvas.KEY_NUM6, 12);
        assertTrue(Play.until(() -> patrol.state == 3, 40));
        assertTrue(Play.until(() -> player.hitPoints == 85, 10));
    }

    @Test
    public void aMapTallerThanWideSpawnsActorsInItsLowerRows() throws Exception {
        // Loads mode 1 only so SpriteManager has state, then fakes a 240 by 1024 pixel map, taller
        // than wide.
        Play.load(1);
        TileMap.pixelWidth = 240;
        TileMap.pixelHeight = 1024;
        // A 240 by 320 view box, the size of TileMap's view, from y 560 to 880, given as left,
        // top, right, bottom.
        long view = SpriteManager.computeTileMask(new short[] { 0, 560, 240, 880 });
        // An actor box at y 600 to 650 lies inside the view's rows, so the two masks must share a
        // bit.
        assertTrue((SpriteManager.computeTileMask(new short[] { 100, 600, 132, 650 }) & view) != 0);
    }

    @Test
    public void aChaserHoldsAndThrows() throws Exception {
        PlayerController player = Play.at(1, 1960, 351);
        Actor chaser = Play.actor(2);
        // State 23 is the chaser's hold, during which it is locked; state 25, up to 800 ticks
        // later, throws the player into state 26.
        assertTrue(Play.until(() -> chaser.state == 23, 30));
        assertTrue(chaser.isLocked);
        assertTrue(Play.until(() -> chaser.state == 25, 800));
        assertTrue(Play.until(() -> player.state == 26, 10));
    }

    @Test
    public void aFlyerShootsAtThePlayer() throws Exception {
        PlayerController player = Play.at(2, 1400, 351);
        Actor flyer = Play.actor(3);
        // State 36 is the flyer attacking; its shot, Play.actor(27), takes 10 hit points and is
        // gone once it hits.
        assertTrue(Play.until(() -> flyer.state == 36, 30));
        assertTrue("its shot", Play.until(() -> Play.actor(27) != null, 20));
        assertTrue(Play.until(() -> player.hitPoints == 90, 30));
        assertTrue(Play.actor(27) == null);
    }

    @Test
    public void droppersFallToTheirLimit() throws Exception {
        Play.at(2, 500, 351);
        Actor dropper = Play.actor(4);
        // Walking right for 12 ticks puts the dropper in its falling state 13; it lands on the
        // floor at y 351 and carries on as kind 2 with 20 hit points.
        Play.hold(Canvas.KEY_NUM6, 12);
        assertEquals(13, dropper.state);
        assertTrue("lands as a chaser", Play.until(() -> dropper.kind == 2, 40));
        assertEquals(351, dropper.posY >> 8);
        assertEquals(20, dropper.hitPoints);

        // The dropper near x 860 is removed on landing instead of turning into a chaser.
        Play.at(2, 860, 351);
        Actor other = Play.actor(4);
        Play.hold(Canvas.KEY_NUM6, 12);
        assertTrue("gone on landing", Play.until(() -> other.slotIndex < 0, 40));
    }

    @Test
    public void aSentryKeepsToItsRangeAndFallsToOneBlow() throws Exception {
        PlayerController player = Play.at(2, 1740, 351);
        Actor sentry = Play.actor(5);
        assertTrue(Play.until(() -> sentry.state == 18, 10));
        // Moving the sentry to x 1700 puts it 100 pixels left of its range; one tick clamps it
        // back to 1800.
        sentry.posX = 1700 << 8;
        Play.ticks(1);
        assertEquals("its range's left end", 1800, sentry.posX >> 8);
        // The player 40 pixels left of the sentry at 1800, so one fire press reaches it and takes
        // all its hit points.
        player.posX = 1760 << 8;
        Play.tap(Canvas.KEY_NUM5);
        assertTrue(Play.until(() -> sentry.slotIndex < 0, 10));
        assertEquals(0, sentry.hitPoints);
    }

    @Test
    public void theMiniBossDiesAndOpensItsDoor() throws Exception {
        PlayerController player = Play.at(1, 2330, 351);
        Actor boss = Play.actor(29);
        boss.hitPoints = 10;
        // Each try puts the player 40 pixels left of the boss with facing 1 and strikes, for at
        // most 20 tries or until subState 10, the beaten boss.
        for (int attempt = 0; attempt < 20 && boss.subState != 10; attempt++) {
            player.posX = boss.posX - (40 << 8);
            player.setFacing(1);
            Play.tap(Canvas.KEY_NUM5);
            Play.ticks(8);
        }
        assertEquals(10, boss.subState);
        assertTrue(Play.until(() -> PlayerController.warpPending, 30));
        // Record 7's field 15 turns to 1 once the door opens.
        assertEquals(1, SpriteManager.buffer[SpriteManager.bufferOffsets[7] + 15]);
        Play.ticks(1);
        // A tick after the warp the companion stands at the camera target and carries flag
        // 0x80000008.
        assertEquals("the companion at the camera", SpriteManager.targetX, PlayerController.companion.posX >> 8);
        assertTrue(PlayerController.companion.hasFlag(0x80000008));
        // The boss is either gone from its slot or no longer of kind 29.
        assertFalse(boss.slotIndex >= 0 && boss.kind == 29);
    }
}
