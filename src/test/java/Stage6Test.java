/*
 * Plays mode 6's boss fight and mode 5's objective defence. wakeTheBoss places the player right of
 * the exit, walks left until winFlagB is set, takes the first kind 30 actor and waits for
 * arenaLocked. The tests then steer the fight by writing fields directly (hit points, isLocked,
 * hitCounter, startTime, positions) and tick with Play.until until a state or sub-state changes.
 * The arena is checked by moving the player past its edge and seeing one tick pull them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class Stage6Test {
    // walks into mode 6's exit, which wakes the boss; answers the boss once it has landed
    static Actor wakeTheBoss() throws Exception {
        Play.at(6, 760, 287);
        Play.press(Canvas.KEY_NUM4);
        assertTrue(Play.until(() -> Actor.winFlagB, 20));
        Play.release(Canvas.KEY_NUM4);
        // The boss is looked up after the flag is set, and before the arena locks.
        Actor boss = Play.actor(30);
        assertTrue(Play.until(() -> PlayerController.arenaLocked, 20));
        return boss;
    }

    @Test
    public void theBossWakesFightsAndItsDeathEndsTheGame() throws Exception {
        PlayerController player = Play.load(6);
        Actor boss = wakeTheBoss();
        // Once the boss is awake, the player stands at x 200 and the boss at y 288.
        assertEquals(200, Play.x());
        assertEquals(288, boss.posY >> 8);
        // Positions are 8-bit fixed point, so the shift turns 400 pixels into the stored value.
        // One tick pulls the player back to x 374, and the camera target stays at or left of 264.
        player.posX = 400 << 8;
        Play.ticks(1);
        assertEquals("held in the arena", 374, Play.x());
        assertTrue(SpriteManager.targetX <= 264);
        assertTrue("it attacks", Play.until(() -> player.hitPoints < 100, 150));

        // Lowering the boss to 10 hit points lets a few blows kill it. Each attempt puts the
        // player 40 pixels right of the boss, facing left, and strikes with 5, then waits 8 ticks.
        boss.hitPoints = 10;
        for (int attempt = 0; attempt < 20 && boss.hitPoints > 0; attempt++) {
            player.posX = boss.posX + (40 << 8);
            player.setFacing(-1);
            Play.tap(Canvas.KEY_NUM5);
            Play.ticks(8);
        }
        // A slotIndex below zero means the boss has left the sprite list.
        assertTrue(Play.until(() -> boss.slotIndex < 0, 60));
        // the player may stand in the final door already, and then the game is over at once
        assertTrue("the final door opens", SpriteManager.buffer == null
                || SpriteManager.buffer[SpriteManager.bufferOffsets[1] + 15] == 1);
        // Placing the player at x 300 must end the game within five ticks.
        player.posX = 300 << 8;
        assertTrue("the game is over", Play.until(() -> SpriteManager.buffer == null, 5));
    }

    @Test
    public void theBossRestsOnTheLedgeAfterSevenAttacks() throws Exception {
        PlayerController player = Play.load(6);
        Actor boss = wakeTheBoss();
        // With hitCounter at 6 the next attack is the seventh. The boss must then pass sub-state
        // 10 and reach 11 on the ledge in state 4. It stays there for 60 ticks, then returns to
        // sub-state 4.
        Actor.hitCounter = 6;
        assertTrue(Play.until(() -> boss.subState == 10, 200));
        assertTrue(Play.until(() -> boss.subState == 11, 20));
        // A delta of 8 accepts y from 136 to 152.
        assertEquals("on the ledge", 144, boss.posY >> 8, 8);
        assertEquals(4, boss.state);
        Play.ticks(60);
        assertEquals(11, boss.subState);
        assertTrue(Play.until(() -> boss.subState == 4, 20));
        assertTrue(player.hitPoints >= 0);
    }

    @Test
    public void fourHitsInTheComboWindowDrawACounter() throws Exception {
        Play.load(6);
        Actor boss = wakeTheBoss();
        for (int hit = 0; hit < 3; hit++) {
            // takeHit is called directly, so isLocked is cleared before each call. Each of the
            // three hits must return true, which brings comboCount to 3.
            boss.isLocked = false;
            assertTrue(boss.takeHit(SpriteManager.player, 1));
        }
        assertEquals(3, Actor.comboCount);
        boss.isLocked = false;
        // The fourth hit inside the window sets turnFlag and sub-state 7. Within 20 ticks the boss
        // must reach sub-state 6 in state 7 or 9.
        boss.takeHit(SpriteManager.player, 1);
        assertTrue(boss.turnFlag);
        assertEquals(7, boss.subState);
        assertTrue("the counter", Play.until(() -> boss.subState == 6 && (boss.state == 7 || boss.state == 9), 20));

        Play.load(6);
        Actor again = wakeTheBoss();
        again.isLocked = false;
        again.takeHit(SpriteManager.player, 1);
        // After a single hit, comboWindow + 1 ticks without another resets comboCount to 0.
        Play.ticks(Actor.comboWindow + 1);
        assertEquals("the window closed", 0, Actor.comboCount);
    }

    @Test
    public void theObjectiveMustSurviveItsTime() throws Exception {
        PlayerController player = Play.at(5, 2660, 287);
        Play.press(Canvas.KEY_NUM6);
        // Reaching x 2900 from 2660 shows the exit was used.
        assertTrue("the exit is used", Play.until(() -> Play.x() == 2900, 20));
        Play.release(Canvas.KEY_NUM6);
        Actor objective = Play.actor(31);
        // The kind 31 objective reaches state 1 and locks the arena. Moving the player to 2700 is
        // then pulled back to 2826.
        assertTrue(Play.until(() -> objective.state == 1, 5));
        assertTrue(PlayerController.arenaLocked);
        player.posX = 2700 << 8;
        Play.ticks(1);
        assertEquals("held in the arena", 2826, Play.x());
        assertTrue("its patrol", Play.until(() -> objective.spawnA != null, 60));
        assertTrue("its flyer", objective.spawnB != null);
        assertEquals(30, objective.spawnA.hitPoints);
        assertTrue("the flyer's shots strike it", Play.until(() -> objective.hitPoints < 100, 200));

        // Moving startTime back past timeLimit makes the survival time run out, which sets
        // warpPending and opens record 3's door.
        Actor.startTime -= Actor.timeLimit + 1;
        assertTrue(Play.until(() -> PlayerController.warpPending, 10));
        assertEquals("its door opens", 1, SpriteManager.buffer[SpriteManager.bufferOffsets[3] + 15]);
    }

    @Test
    public void theObjectiveRespawnsItsPartnersAndItsLossKillsThePlayer() throws Exception {
        PlayerController player = Play.at(5, 2660, 287);
        Play.hold(Canvas.KEY_NUM6, 12);
        Actor objective = Play.actor(31);
        assertTrue(Play.until(() -> objective.spawnA != null, 60));
        Actor patrol = objective.spawnA;
        patrol.isLocked = false;
        // A 100-point hit removes the patrol. spawnA clears and is filled again within 60 ticks.
        patrol.takeHit(player, 100);
        assertTrue(Play.until(() -> objective.spawnA == null, 30));
        assertTrue("a new patrol", Play.until(() -> objective.spawnA != null, 60));

        // Ten damage against 5 hit points destroys the objective. The level ends with the player
        // at 0 hit points in state 29.
        objective.hitPoints = 5;
        objective.takeHit(player, 10);
        assertTrue(Play.until(() -> Game.levelDone, 10));
        assertEquals(0, player.hitPoints);
        assertEquals(29, player.state);
    }
}
