/*
 * Checks how play moves between and within modes. Exits stay closed until a byte in the level
 * buffer is set, warps can keep the player in the same mode, and the last door ends the game.
 * Modes 3 and 5 have a timer and mode 3 shakes. A pause holds play until a key, and loading a mode
 * frees animation images the next mode does not use. Each test starts from Play.at, which reloads
 * a mode with the player placed at a given x and y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void anOpenExitDoorLeadsToTheNextModeAndTheLastEndsTheGame() throws Exception {
        Play.at(1, 2560, 351);
        Play.hold(Canvas.KEY_NUM6, 10);
        assertEquals("closed", 1, Game.mode);
        // Setting byte 15 past record 7's offset opens the door. The player first steps back 4
        // ticks, then walks in again.
        SpriteManager.buffer[SpriteManager.bufferOffsets[7] + 15] = 1;
        Play.hold(Canvas.KEY_NUM4, 4);
        Play.press(Canvas.KEY_NUM6);
        // Play.until answers the condition, so the mode must switch to 2 within 10 ticks.
        assertTrue(Play.until(() -> Game.mode == 2, 10));
        Play.release(Canvas.KEY_NUM6);
        assertEquals(2, Game.stage);
        assertEquals(40, Play.x());

        Play.at(6, 260, 287);
        // In mode 6 the same byte on record 1 opens the last door. Walking in clears the buffer,
        // leaves no mode loaded (-1) and drops the player's image.
        SpriteManager.buffer[SpriteManager.bufferOffsets[1] + 15] = 1;
        Play.hold(Canvas.KEY_NUM6, 12);
        assertNull("the game is over", SpriteManager.buffer);
        assertEquals(-1, Game.loadedMode);
        assertNull(Game.anims[0].image);
    }

    @Test
    public void exitsWarpWithinAModeOrToAnother() throws Exception {
        PlayerController player = Play.at(2, 960, 351);
        int flyers = SpriteManager.bufferOffsets[5];
        // Bit 2 in byte 2 of a flyer record is set first, to show that the warp leaves records as
        // they are.
        SpriteManager.buffer[flyers + 2] |= 2;
        Play.hold(Canvas.KEY_NUM6, 10);
        assertEquals(2040, Play.x());
        assertEquals(2, Game.mode);
        assertEquals("records stay as they stand", 2, SpriteManager.buffer[flyers + 2] & 2);
        // Byte 17 of record 19 falls to 0 once the exit has been used.
        assertEquals("the exit is spent", 0, SpriteManager.buffer[SpriteManager.bufferOffsets[19] + 17]);

        Play.at(3, 2760, 351);
        Play.hold(Canvas.KEY_NUM6, 10);
        assertEquals(2, Game.mode);
        assertEquals(2000, Play.x());
        assertEquals(1, player.state);
    }

    @Test
    public void modesThreeAndFiveHaveATenMinuteLimit() throws Exception {
        PlayerController player = Play.at(3, 40, 351);
        assertTrue(Actor.startedAt > 0);
        // Moving the start back by 600001 puts it one past 600000, ten minutes in milliseconds.
        // One tick then takes all the player's hit points and resets the timer to 0.
        Actor.startedAt -= 600001;
        Play.ticks(1);
        assertEquals(0, player.hitPoints);
        assertEquals(0, Actor.startedAt);

        Play.at(2, 40, 351);
        // Mode 2 leaves the timer at 0, while mode 5 starts it.
        assertEquals(0, Actor.startedAt);
        Play.at(5, 40, 351);
        assertTrue(Actor.startedAt > 0);
    }

    @Test
    public void modeThreeShakesNowAndThen() throws Exception {
        Play.at(3, 40, 351);
        assertTrue(Play.until(() -> SpriteManager.shakeTicks > 0, 400));
        assertEquals(1, SpriteManager.shakeAmount);
    }

    @Test
    public void aPauseStopsPlayUntilAKey() throws Exception {
        Play.at(1, 40, 351);
        // After hideNotify, five ticks with 6 held leave x at 40. A tap ends the pause, and the
        // hold after it moves the player.
        Play.game.hideNotify();
        Play.press(Canvas.KEY_NUM6);
        Play.ticks(5);
        assertTrue(Game.paused);
        assertEquals(40, Play.x());
        Play.release(Canvas.KEY_NUM6);
        Play.tap(Canvas.KEY_NUM6);
        Play.hold(Canvas.KEY_NUM6, 5);
        assertTrue(Play.x() > 40);
    }

    @Test
    public void aModeReleasesTheAnimationsTheNextDoesNotUse() throws Exception {
        Play.at(1, 2330, 351);
        Play.ticks(2);
        // Two ticks near x 2330 load the image at slot 17.
        assertNotNull("the mini-boss drawn", Game.anims[17].image);
        Game.loadMode(2, 40, 351);
        assertNull(Game.anims[17].image);
        assertNotNull("the player's set is kept", Game.anims[0].image);
        // Loading every mode from 1 to modeCount - 1 in turn must keep the player as kind 0.
        for (int mode = 1; mode < Game.modeCount; mode++) {
            Game.loadMode(mode, -1, -1);
            assertEquals(mode, Game.loadedMode);
            assertEquals(0, SpriteManager.player.kind);
        }
    }
}
