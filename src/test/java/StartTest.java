/*
 * Loads mode 1, ticks once and checks the start. The map is 170 tiles of 16 pixels, 2720 wide, and
 * the player sits in slot 0 at 40, 351. Sample pixels of the painted frame check the player, floor
 * and HUD colours.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheFirstMode() throws Exception {
        Play.load(1);
        Play.ticks(1);
        assertEquals(1, Game.mode);
        assertEquals(170 * 16, TileMap.pixelWidth);
        assertEquals(SpriteManager.player, SpriteManager.sprites[0]);
        assertEquals(0, SpriteManager.player.slotIndex);
        assertEquals(40, Play.x());
        assertEquals(351, Play.y());
        // Screen coordinates are world coordinates minus the camera.
        int screenX = Play.x() - SpriteManager.cameraX;
        int screenY = Play.y() - SpriteManager.cameraY;
        assertEquals("player", 0x3080ff, Play.pixel(screenX, screenY - 20));
        assertEquals("floor", 0x808080, Play.pixel(screenX, screenY + 8));
        assertEquals("health bar", 0xff0000, Play.pixel(40, 8));
        assertEquals("level", 0xffff00, Play.pixel(6, 8));
        assertEquals("no target mark", 0xffff00, Play.pixel(225, 12));
        assertEquals("no heat", 0, Play.pixel(40, 19));
    }
}
