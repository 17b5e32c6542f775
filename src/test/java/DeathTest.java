/*
 * Plays mode 1 from x 1500: walking right past the checkpoint door saves x 1560 in the player
 * record, a patrol kills the weakened player, and it returns at 1560 with 100 hit points, running
 * in until respawnTimer ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DeathTest {
    @Test
    public void thePlayerDiesAndComesBackAtTheLastCheckpoint() throws Exception {
        PlayerController player = Play.at(1, 1500, 351);
        Play.ticks(8);
        Play.hold(Canvas.KEY_NUM6, 16);
        assertEquals("the checkpoint door saved", 1560, SpriteManager.savedBuffer[8]);
        player.hitPoints = 10;
        assertTrue("a patrol kills the player", Play.until(() -> player.state == 29, 120));
        // Game.tick's screen 13 sets respawnTimer to 40 and restores the records saved at the
        // checkpoint.
        assertTrue(Play.until(() -> Game.respawnTimer > 0, 60));
        assertEquals(1560, Play.x());
        assertEquals(100, player.hitPoints);
        assertTrue("runs back in", Play.until(() -> player.state == 3, 40));
        assertTrue(Play.until(() -> Game.respawnTimer == 0 && player.state == 1, 20));
    }
}
