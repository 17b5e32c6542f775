/*
 * Checks the player's melee: the three-blow chain and its cooldown, the finishers full heat
 * unlocks on patrols, chasers and flyers, heat built from hits, grabs from behind, above and a
 * vine, a chaser's hold, and the blink that refuses a second hit. Each fight starts with Play.at
 * at a mode and x next to one enemy, and the chain's states are written in hex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightingTest {
    // presses fire again as soon as the chain has moved to the next state
    static boolean chain(PlayerController player, int next) throws Exception {
        Play.tap(Canvas.KEY_NUM5);
        return Play.until(() -> player.state == next, 20);
    }

    @Test
    public void theChainKillsAPatrolAndFullHeatFinishesOne() throws Exception {
        PlayerController player = Play.at(1, 1676, 351);
        Actor patrol = Play.actor(1);
        Play.tap(Canvas.KEY_NUM5);
        // A fire press starts the chain at 0x3A at once; the first blow leaves the patrol at 20
        // hit points.
        assertEquals(0x3A, player.state);
        assertTrue(Play.until(() -> patrol.hitPoints == 20, 5));
        assertTrue(chain(player, 0x3B));
        // Without full heat the chain runs 0x3A, 0x3B, then 0x41; the three blows kill the patrol
        // and count 3 hits.
        assertTrue("the third blow", chain(player, 0x41));
        assertTrue(Play.until(() -> patrol.slotIndex < 0, 40));
        assertEquals(3, PlayerController.hitCount);

        player = Play.at(1, 1690, 351);
        // With heat at heatMax the step after 0x3B is the finisher 0x3C instead of 0x41, and it
        // leaves a flash, Play.actor(14).
        PlayerController.heat = PlayerController.heatMax;
        Actor next = Play.actor(1);
        Play.tap(Canvas.KEY_NUM5);
        assertTrue(chain(player, 0x3B));
        assertTrue("the finisher", chain(player, 0x3C));
        assertTrue("its flash", Play.actor(14) != null);
        assertTrue(Play.until(() -> next.slotIndex < 0, 20));
    }

    @Test
    public void aBlowThatLandsOnTheOtherSideSparksOnTheActorHit() throws Exception {
        Play.at(1, 1722, 351);
        Actor patrol = Play.actor(1);
        Play.tap(Canvas.KEY_NUM5);
        // The patrol at x 1722 is hit though it stands just left of the player's middle; the
        // spark, Play.actor(12), takes the patrol's x.
        assertTrue("the patrol just left of the player's middle is hit",
                Play.until(() -> Play.actor(12) != null, 5));
        assertEquals(20, patrol.hitPoints);
        assertEquals(patrol.posX, Play.actor(12).posX);
    }

    @Test
    public void aComboPressAfterTheCooldownEndsTheChain() throws Exception {
        PlayerController player = Play.at(1, 1676, 351);
        Play.tap(Canvas.KEY_NUM5);
        // Six idle ticks pass the chain's cooldown, so the second press ends it: subState 0 and
        // state 1.
        Play.ticks(6);
        Play.tap(Canvas.KEY_NUM5);
        assertTrue(Play.until(() -> player.subState == 0, 10));
        assertEquals(1, player.state);
    }

    @Test
    public void heatRisesEveryFourHitsAndCoolsAtTheTop() throws Exception {
        Play.at(1, 40, 351);
        // Four counted hits raise heat by one on the next tick; the HUD then draws its heat bar
        // yellow at (40, 19).
        PlayerController.hitCount = 4;
        Play.ticks(1);
        assertEquals(1, PlayerController.heat);
        assertEquals("the HUD's heat bar", 0xffff00, Play.pixel(40, 19));
        // From heatMax - 1, four hits fill heat to heatMax; heatCooldownMax - 1 ticks later it is
        // still full, and two ticks more drop it to 0.
        PlayerController.heat = PlayerController.heatMax - 1;
        PlayerController.hitCount = 4;
        Play.ticks(PlayerController.heatCooldownMax - 1);
        assertEquals(PlayerController.heatMax, PlayerController.heat);
        Play.ticks(2);
        assertEquals(0, PlayerController.heat);
    }

    @Test
    public void theChaserChainEndsInItsFinisher() throws Exception {
        PlayerController player = Play.at(1, 1960, 351);
        PlayerController.heat = PlayerController.heatMax;
        Actor chaser = Play.actor(2);
        assertTrue(Play.until(() -> player.state == 57, 30));
        // Up breaks the chaser's hold (state 57); once free with targets in reach, fire opens the
        // chaser chain at 0x40, running 0x41 then the finisher 0x42 that leaves the chaser in
        // state 29.
        Play.tap(Canvas.KEY_NUM2);
        assertTrue(Play.until(() -> player.subState == 0 && PlayerController.hasTargets, 10));
        Play.tap(Canvas.KEY_NUM5);
        assertEquals(0x40, player.state);
        assertTrue(chain(player, 0x41));
        assertTrue("the finisher", chain(player, 0x42));
        assertEquals(29, chaser.state);
        assertTrue(Play.until(() -> chaser.slotIndex < 0, 20));
    }

    @Test
    public void grabsFromBehindFromAboveAndFromAVine() throws Exception {
        PlayerController player = Play.at(1, 1790, 351);
        player.turnAround();
        Play.ticks(2);
        Actor patrol = Play.actor(1);
        Play.tap(Canvas.KEY_NUM5);
        assertEquals(23, player.subState);
        // heldIndex 0 and state 53 mark a grab from behind; from above it is 2, from a vine 4 with
        // state 56.
        assertEquals(0, player.heldIndex);
        assertEquals(53, player.state);
        assertTrue(Play.until(() -> patrol.hitPoints <= 0, 12));

        player = Play.at(1, 1950, 351);
        player.turnAround();
        Play.ticks(1);
        Play.tap(Canvas.KEY_NUM1);
        // The lambdas read SpriteManager.player because the local player is reassigned and so
        // cannot be captured; KEY_NUM1 is the up-left jump, onto the patrol's head at x 1880.
        assertTrue("onto its head", Play.until(() -> SpriteManager.player.subState == 23, 20));
        assertEquals(2, player.heldIndex);
        Actor below = player.heldTarget;
        assertEquals(1880, below.posX >> 8);
        assertTrue(Play.until(() -> below.hitPoints <= 0, 12));

        player = Play.at(3, 160, 351);
        // Holding up (bit 1) while tapping up-right reaches for the vine; the release clears bit 1
        // from InputState.heldBits, which only keyUp or clear resets.
        Play.press(Canvas.KEY_NUM2);
        Play.tap(Canvas.KEY_NUM3);
        assertTrue("from the vine", Play.until(() -> SpriteManager.player.subState == 23, 20));
        Play.release(Canvas.KEY_NUM2);
        assertEquals(4, player.heldIndex);
        assertEquals(56, player.state);
        Actor held = player.heldTarget;
        assertTrue(Play.until(() -> held.hitPoints <= 0, 8));
    }

    @Test
    public void fullHeatFinishesAFlyer() throws Exception {
        PlayerController player = Play.at(2, 1260, 351);
        PlayerController.heat = PlayerController.heatMax;
        Actor flyer = Play.actor(3);
        // The flyer starts at 40 hit points; the finisher leaves it in state 42 and it is then
        // removed.
        flyer.hitPoints = 40;
        Play.tap(Canvas.KEY_NUM5);
        assertTrue(chain(player, 0x3B));
        assertTrue("the finisher", chain(player, 0x3C));
        assertEquals(42, flyer.state);
        assertTrue(Play.until(() -> flyer.slotIndex < 0, 20));
    }

    @Test
    public void aChaserHoldsThePlayerUntilItBreaksFree() throws Exception {
        PlayerController player = Play.at(1, 1960, 351);
        assertTrue(Play.until(() -> player.state == 57, 30));
        assertEquals(Play.actor(2), player.heldTarget);
        assertTrue("the companion shows", PlayerController.companion.hasFlag(0x80000008));
        assertTrue("a hold costs hit points", Play.until(() -> player.hitPoints < 100, 10));
        // The hold drains hit points; up breaks it, putting the player in 0x3F and the chaser in
        // state 26.
        Play.tap(Canvas.KEY_NUM2);
        assertEquals(0x3F, player.state);
        assertEquals(26, Play.actor(2).state);
        assertTrue(Play.until(() -> player.subState == 0, 10));
        assertNull(player.heldTarget);
    }

    @Test
    public void aHitLocksThePlayerOnlyWhileItBlinks() throws Exception {
        PlayerController player = Play.at(1, 40, 351);
        assertTrue(player.takeHit(player, 10));
        // A second hit straight after the first is refused while the first one's blink locks the
        // player.
        assertFalse(player.takeHit(player, 10));
        // After hitTimerDuration ticks the lock is off, so a third hit lands: 100 - 10 - 10 = 80.
        Play.ticks(PlayerController.hitTimerDuration);
        assertFalse("unlocked outside stage 6 too", player.isLocked);
        assertTrue(player.takeHit(player, 10));
        assertEquals(80, player.hitPoints);
    }
}
