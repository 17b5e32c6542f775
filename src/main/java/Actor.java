/*
 * Runs the game's objects. On each update, updateBehavior picks a per-kind state machine by kind.
 * The machine reads the player through SpriteManager.player, chooses nextState, applies it with
 * setState, and moves the object in 8.8 fixed point through scaleSpeed. Animation runs through
 * setState, advanceFrame and applyFrameBox, and the finished flag that advanceFrame raises is what
 * many machines poll to leave a state. Contacts between actors compare copyBox boxes with
 * SpriteManager.intersects. Tile contacts come from computeSlideTiles, computeSlide and
 * countFreeCells, which share static scratch boxes and result fields, so a caller must read each
 * result before the next scan. Persistent per-object data sits in a shared record buffer reached
 * through getProp and setProp, while spawn creates actors at runtime that have no record.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Index of this actor's slot in SpriteManager's lists while it is active. A negative value
     * marks it inactive, and tryDeactivate and despawn then do nothing.
     */
    public int slotIndex;

    /**
     * Index of the level record behind getProp and setProp. It is negative for actors made by
     * spawn, and for those reads return 0 and writes are dropped.
     */
    public int recordIndex;
    /**
     * Selects the branch in resetState, updateBehavior, draw and takeHit. updateDropper rewrites
     * it from 4 to 2 to turn a landed dropper into a chaser.
     */
    public int kind;

    /**
     * Position in 8.8 fixed point, that is pixels shifted left by 8, so 100 << 8 is pixel 100.
     * Comparisons with pixel values shift right by 8 first.
     */
    public int posX;
    public int posY;

    /**
     * Per-update velocity and acceleration in the same 8.8 units. The update code adds the scaled
     * velocity to the position before it adds the scaled acceleration to the velocity.
     */
    public int velX;
    public int velY;

    public int accX;
    public int accY;
    /**
     * Copied from Game.kindGroup for the current kind on every resetState.
     */
    public int group;

    /**
     * Grows by getTickStep, which is 3 per update normally and 1 in dirty mode, so a threshold of
     * 36 is passed after 12 normal updates. The machines reset it when the state or sub-state
     * changes, so it measures time spent in the current one.
     */
    public int stateTimer;
    /**
     * Scratch target for the state machines. Each update starts it at state, branches overwrite
     * it, and a single setState at the end applies it only if it differs.
     */
    public int nextState;
    /**
     * Second level of state used by the patrol, mini-boss and boss machines. setSubState saves the
     * old value in prevSubState.
     */
    public int subState;
    public int prevSubState;
    public short hitPoints;
    /**
     * While true, takeHit ignores all damage and returns false. The machines set it during grabs,
     * leaps, knock-downs and the timed event's timeout.
     */
    public boolean isLocked;

    /**
     * Frame boxes relative to the position, in pixels, filled by applyFrameBox and mirrored by
     * turnAround.
     */
    public short[] bounds = new short[10];
    /**
     * Keeps a shot moving in updateShot after its body box has left the view.
     */
    public boolean isHoming;
    /**
     * Launcher flags. isSpawning holds the launcher in state 4 after it fires until its shot
     * releases it, and spawnReady keeps the charge frame at 4 once it has been reached.
     */
    public boolean isSpawning;
    public boolean spawnReady;
    /**
     * Actor a projectile is aimed at. While it is set, updateShot damages only this actor and
     * never the player.
     */
    public Actor shotTarget;
    /**
     * Launcher that fired this shot, used to release the launcher's isSpawning.
     */
    public Actor parent;
    /**
     * Sentry patrol limits in pixels, taken from a record box in resetState. Kind 4 reuses maxX as
     * a Y limit.
     */
    public short minX;
    public short maxX;

    /**
     * Set by updateExit in modes 2 and 6 and cleared when an exit actor is reset. updateBoss waits
     * on winFlagB before it enters.
     */
    public static boolean winFlagA;
    public static boolean winFlagB;


    public boolean wasTriggered;
    public boolean turnFlag;
    /**
     * Boss counters. hitCounter counts finished attack animations. comboCount counts hits landed
     * close together, and comboTimer counts down the comboWindow updates allowed between them.
     */
    public static int hitCounter;
    public static int comboCount;
    public static int comboTimer;
    public static int comboWindow = 40;
    /**
     * Minions created by the timed event. Each dying minion clears its own slot so a replacement
     * can be spawned.
     */
    public Actor spawnA;
    public Actor spawnB;
    /**
     * System.currentTimeMillis value at which the timed event's countdown began, or 0 before it
     * starts.
     */
    public static long startTime;
    /**
     * Countdown length in milliseconds. 120000 is two minutes.
     */
    public static long timeLimit = 120000L;
    /**
     * Second timer of the timed event, used to space out respawns of spawnA.
     */
    public int idleTicks;
    /**
     * Lets a patrol actor attack at once after it gets up from a knock-down, without the usual
     * wait.
     */
    public boolean isWaiting;
    /**
     * Timed event that created this minion. A flyer with a partner fires homing shots at it, and a
     * dying minion resets the partner's spawn timer and slot.
     */
    public Actor partner;

    /**
     * Index into Game.anims. A negative value means no animation, so setState, advanceFrame and
     * draw do no animation work.
     */
    public int animIndex;
    public int state;
    public int frame;
    public int frameTick;

    public static boolean endFlag;
    /**
     * Start time of the ten-minute countdown drawn for kind 0. Drawing skips the countdown while
     * this is 0.
     */
    public static long startedAt;
    /**
     * Output of computeSlide: the push, in 8.8 fixed point, that keeps a moved box out of solid
     * tiles.
     */
    public static int slideX;
    public static int slideY;
    /**
     * Shared scratch boxes, each holding left, top, right and bottom in pixels. Many methods
     * overwrite rectA and rectB, so a caller must use their contents before it calls another
     * method that fills them. moveBy keeps rectD and rectE for its before and after boxes.
     */
    public static short[] rectA = new short[4];
    public static short[] rectB = new short[4];
    public static short[] rectC = new short[4];
    public static short[] rectD = new short[4];
    public static short[] rectE = new short[4];
    /**
     * Parameters for countFreeCells, set by computeSlide before each call. They hold the step
     * between lines, the stride between cells on a line, the number of lines, the cells per line,
     * and the index that the scan starts one step beyond.
     */
    public static int scanStep;
    public static int scanStride;
    public static int scanCount;
    public static int scanLength;
    public static int scanIndex;
    /**
     * Results of computeSlideTiles, all cleared at its start. They describe the last box scanned,
     * whichever actor that box belonged to.
     */
    public static boolean fatalHit;
    public static boolean wallAhead;
    public static boolean wallBehind;
    public static boolean ceilingHit;
    public static boolean groundHit;
    public static boolean groundCenter;
    public static boolean groundAhead;
    public static boolean groundBehind;
    public static boolean wallAtFoot;
    public static boolean ledgeAhead;
    public static boolean floorAbove;
    public static int ledgeAheadX;
    public static int ledgeAheadY;
    public static boolean ledgeBelow;
    public static int ledgeBelowX;
    public static int ledgeBelowY;
    public static int ledgeBelowDir;
    public static int floorAboveY;
    public static boolean vaultHit;
    public static int vaultX;
    public static boolean vineHit;
    public static boolean hurtHit;

    /**
     * Bit set used only through hasFlag, setFlag and clearFlag, which drop the top two bits of
     * each mask. The bits used in this class are: 0x1 facing left, 0x2 despawned, 0x8 set by spawn
     * and used as a busy or armed mark, 0x10 an extra despawn mark, 0x80 refuses tryDeactivate,
     * 0x02000000 load the state's velocity, 0x04000000 hold the last frame, and 0x08000000
     * animation finished.
     */
    public int stateFlags;
    /**
     * Each method compares one of these keys with the matching entry of Checksums.sums. When they
     * differ, it returns at once with 0, false or null, or does nothing.
     */
    public static int integrityKey0 = 7012;
    public static int integrityKey1 = 15382;
    public static int integrityKey2 = 6459;
    public static int integrityKey3 = 14381;
    public static int integrityKey4 = 14525;
    public static int integrityKey5 = 42151;
    public static int integrityKey6 = 11935;
    public static int integrityKey7 = 61494;

    /**
     * Clears motion and timers, restarts the current state's animation and velocity, then applies
     * per-kind setup from the record. spawn calls it after setting kind and state, and
     * updateDropper calls it after changing kind, so both fields must already hold their final
     * values.
     */
    public void resetState() {
        if (integrityKey2 != Checksums.sums[2]) return;
        velY = velX = 0;
        accY = accX = 0;
        group = Game.kindGroup[kind];
        stateTimer = 0;
        idleTicks = 0;
        // Setting 0x02000000 first makes the setState call below load the state's velocity from
        // the animation's motion table.
        setFlag(1107296256);
        isLocked = false;
        endFlag = false;
        setState(state);
        switch (kind) {
            case 1:
                setSubState(1);
                hitPoints = getProp(16398);
                // 0x3c00 is 60 pixels in 8.8. resetPosition moves the actor down that far through
                // moveBy, so tile collision leaves it on the first floor below its spawn point.
                resetPosition(0x3c00);
                partner = null;
                isWaiting = false;
                break;
            case 2:
                hitPoints = getProp(16398);
                resetPosition(0x3c00);
                break;
            case 3:
                hitPoints = getProp(16398);
                resetPosition(0x3c00);
                partner = null;
                break;
            case 4:
                hitPoints = getProp(16400);
                // For kind 4, field 14 names another record whose box is read, and hit points come
                // from field 16 instead.
                short spriteId = getProp(16398);
                SpriteManager.readBounds(spriteId, rectA);
                // For kind 4, the bottom edge of the referenced box becomes the Y limit tested in
                // updateDropper, even though the field is named maxX.
                maxX = rectA[3];
                break;
            case 5:
                hitPoints = getProp(16399);

                spriteId = getProp(16398);
                SpriteManager.readBounds(spriteId, rectA);
                // Kind 5 takes its patrol range from the left and right edges of the record named
                // by field 14. updateSentry clamps posX between them.
                minX = rectA[0];
                maxX = rectA[2];
                break;
            case 25:
                hitPoints = getProp(16398);
                break;
            case 19:
            case 35:
                copyBox(1, rectA);
                // Kinds 19 and 35 stamp tile value 11 over their body box, so the map treats the
                // area as solid until updateBlock clears it.
                fillTiles(rectA, 11, true);
                break;
            case 31:
                spawnA=spawnB=null;
                hitPoints = getProp(16398);
                // A startTime of 0 means the countdown has not begun. updateTimedEvent sets it
                // when it enters state 1.
                startTime =0;
                break;
            case 30:
                setSubState(13);
                hitPoints = getProp(16398);
                // These boss counters are static, so resetting any kind 30 actor clears them for
                // all of them.
                hitCounter =comboCount =comboTimer=0;
                break;
            case 29:
                setSubState(1);
                hitPoints = getProp(16398);
                resetPosition(0x3c00);
                break;
            case 32:
            case 33:
            case 34:
                // The exit flags are static, so resetting any exit actor clears them and the start
                // time for the whole game.
                winFlagA = winFlagB = false;
                startedAt = 0;
                break;
            case 27:
                isHoming = false;
                shotTarget = null;
                break;
            case 26:
                parent = shotTarget = null;
                break;
            case 22:
                wasTriggered = false;
                break;
            case 28:
                hitPoints = getProp(16398);
                break;

            case 9:
                isSpawning = spawnReady = false;
                break;

            case 10:
                if (state == 0) break;
            default:
                break;
        }
    }

    /**
     * Writes a pixel box into record fields 10 to 13, which are the low bytes of keys 16394 to
     * 16397.
     */
    public final void saveBox(short[] box) {
        if (integrityKey7 != Checksums.sums[7]) return;
        setProp((short) 16394, box[0]);
        setProp((short) 16395, box[1]);
        setProp((short) 16396, box[2]);
        setProp((short) 16397, box[3]);
    }

    /**
     * This returns the actor for record id and loads it on first use when it is not resident. When
     * mergeBox is true, its saved box becomes the union of its own bounds and this actor's record
     * bounds.
     */
    public final Actor acquireSprite(int id, boolean mergeBox) {
        if (integrityKey4 != Checksums.sums[4]) return null;
        if (id < 0) {
            return null;
        }
        // A negative spriteIndex entry means the record has no live actor yet, so getSprite is
        // asked to create one. Its tile mask is computed from rectA whether or not the box was
        // merged.
        if (SpriteManager.spriteIndex[id] < 0) {
            Actor sprite;
            if ((sprite = SpriteManager.getSprite(id)) == null) {
                return null;
            }

            SpriteManager.readBounds(id, rectA);
            if (mergeBox) {
                SpriteManager.readBounds(recordIndex, rectB);
                SpriteManager.union(rectA, rectB);
                sprite.saveBox(rectA);
            }
            SpriteManager.slotMasks[sprite.recordIndex] = SpriteManager.computeTileMask(rectA);
        }
        // An actor that is already resident is returned directly, without touching its box or
        // mask.
        return SpriteManager.sprites[SpriteManager.spriteIndex[id]];
    }

    /**
     * Frees the slot index only for an active actor that does not have bit 0x80, and returns
     * whether it did. updateBlock and updateDoor set 0x80 while they are busy, so they stay
     * active.
     */
    public final boolean tryDeactivate() {
        if (integrityKey1 != Checksums.sums[1]) return false;
        if (slotIndex < 0) {
            return false;
        }
        if (hasFlag(-2147483520)) {
            return false;
        }
        slotIndex = -1;
        return true;
    }

    /**
     * Removes this actor from the player's nearest-left and nearest-right slots so a freed actor
     * does not stay there. claimNearestSide fills the slots again on later updates.
     */
    public final void clearPlayerRefs() {
        if (integrityKey6 != Checksums.sums[6]) return;
        if (SpriteManager.player.leftTarget == this) {
            SpriteManager.player.leftTarget = null;
        }
        if (SpriteManager.player.rightTarget == this) {
            SpriteManager.player.rightTarget = null;
        }
    }

    /**
     * Marks the actor with bit 0x2, plus 0x10 when b is true. It then saves the persisted flag
     * bits into record field 2, so initFromRecord refuses to reload the actor, and frees its slot.
     */
    public final void despawn(boolean b) {
        if (integrityKey6 != Checksums.sums[6]) return;
        if (slotIndex < 0) {
            return;
        }
        setFlag(-2147483646);
        if (b) {
            setFlag(-2147483632);
        }
        velX = 0;
        if (recordIndex >= 0) {
            // The mask keeps the low 12 bits and bits 0x30000000, so the animation bits 0x02000000
            // to 0x08000000 are never saved.
            setProp((short) 16386, stateFlags & 805310463);
        }
        // The next link is read before free so that, if the draw cursor points at this slot, it
        // can be moved on to the following actor.
        int slot = slotIndex;
        int nextIndex = SpriteManager.nextIndex[slot];
        if (SpriteManager.free(slotIndex) != null) {
            clearPlayerRefs();
            if (SpriteManager.drawCursor == slot) {
                SpriteManager.drawCursor = nextIndex;
            }
        }
    }

    /**
     * Runs one update for this actor by kind. Kinds without a case do nothing, and each case
     * returns at once, so at most one machine runs per call.
     */
    public void updateBehavior() {
        if (integrityKey5 != Checksums.sums[5]) return;

        switch (kind) {
            case 1:
                updatePatrol();
                return;
            case 2:
                updateChaser();
                return;
            case 3:
                updateFlyer();
                return;
            case 4:
                updateDropper();
                return;
            case 5:
                updateSentry();
                return;
            case 7:
                updateDoor();
                return;
            case 8:
                updateEffect();
                return;
            case 9:
                updateLauncher();
                return;
            case 10:
                updateRoll();
                return;
            case 12:
                // Kinds 12 and 14 play one animation and are removed as soon as the finished flag
                // appears.
                if (hasFlag(1207959552)) {
                    despawn(false);
                }
                return;
            case 13:
                // Kind 13 offers itself as the player's grabTarget while their bodies overlap. The
                // field is not cleared here when they part.
                if (SpriteManager.player.grabTarget != this && overlapsActor(SpriteManager.player)) {
                    SpriteManager.player.grabTarget = this;
                }
                return;
            case 14:
                // Kind 14 reports through SpriteManager.ready whether it is still on its first
                // frame.
                SpriteManager.ready = (frame < 1);
                if (hasFlag(1207959552)) {
                    despawn(false);
                }
                return;
            case 15:
                updateCameraZone();
                return;
            case 19:
            case 35:
                updateBlock();
                return;
            case 21:
                // Kind 21 tests the player against its record box, not its animated box.
                if (overlapsWith(SpriteManager.player)) {
                    SpriteManager.player.touchedSprite = this;
                }
                return;
            case 22:
                updateTrigger();
                return;
            case 24:
                updateHazard();
                return;


            case 25:
                // Kinds 25 and 28 share a pattern. State 1 is a hit reaction that returns to 0
                // when its animation ends, and state 2 is a break animation after which the actor
                // is removed; takeHit picks between them.
                if (hitPoints > 0) {
                    claimNearestSide();
                }
                if (state == 1) {
                    if (hasFlag(1207959552)) {
                        state = 0;
                        return;
                    }
                } else if (state == 2 && hasFlag(1207959552)) {
                    despawn(false);
                    return;
                }
                return;
            case 26:
                updateLaunchedShot();
                return;
            case 27:
                updateShot();
                return;
            case 28:
                if (hitPoints > 0) {
                    claimNearestSide();
                }
                if (state == 1) {
                    if (hasFlag(1207959552)) {
                        state = 0;
                        return;
                    }
                } else if (state == 2 && hasFlag(1207959552)) {
                    despawn(false);
                    return;
                }
                return;
            case 29:
                updateMiniBoss();
                return;
            case 30:
                updateBoss();
                return;
            case 31:
                updateTimedEvent();
                return;
            case 32:
            case 33:
            case 34:
                updateExit();
                return;
            default:
        }
    }

    /**
     * Acts only while the player's pixel position lies inside this zone's record box.
     */
    public final void updateCameraZone() {
        if (integrityKey1 != Checksums.sums[1]) return;
        SpriteManager.readBounds(recordIndex, rectA);
        if (!SpriteManager.contains(rectA, ((SpriteManager.player.posX) >> 8), ((SpriteManager.player.posY) >> 8))) {
            return;
        }
        // State bit 1 locks the camera X to this zone, and state bit 2 locks the camera Y. An axis
        // that is not locked instead adds the zone's record value to the player's cameraCommand.
        if ((state & 0x1) != 0) {
            SpriteManager.setCameraTarget((posX >> 8), SpriteManager.targetY);
        } else {
            // Field 14 goes into the second byte and field 15 into the low bits. Every write is an
            // OR, so nothing here clears bits already present.
            SpriteManager.player.cameraCommand |= (getProp(16398) << 8);
        }
        if ((state & 0x2) != 0) {
            SpriteManager.setCameraTarget(SpriteManager.targetX, (posY >> 8));
        } else {
            SpriteManager.player.cameraCommand |= getProp(16399);
        }
        // The zone state also goes into the top byte of cameraCommand.
        SpriteManager.player.cameraCommand |= (state << 24);

    }

    /**
     * Moves a projectile and resolves its hit. A shot with a target damages only that target, any
     * other shot damages only the player, each hit deals 10, and the shot is then removed.
     */
    public final void updateShot() {
        if (integrityKey5 != Checksums.sums[5]) return;
        if (shotTarget != null) {
            if (overlapsActor(shotTarget)) {
                shotTarget.takeHit(this, 10);
                despawn(false);
                return;
            }

        } else if (touchesPlayer()) {
            SpriteManager.player.takeHit(this, 10);
            despawn(false);
            return;
        }

        // A projectile keeps flying while its body box is in view or while it is homing on its
        // shotTarget.
        if (isInView() || isHoming) {
            posX += scaleSpeed(velX);
            velX += scaleSpeed(accX);
            posY += scaleSpeed(velY);
            velY += scaleSpeed(accY);
            // A shot never turns back: once velX points against its facing, it is held at 0.
            if ((getFacing() * velX) < 0) velX = 0;
        } else {
            despawn(false);
        }
    }

    /**
     * Handles effect and pickup actors by state. Pickups act on overlap with the player, and the
     * other listed states are removed when their animation finishes.
     */
    public final void updateEffect() {
        if (integrityKey3 != Checksums.sums[3]) return;
        switch (state) {
            case 4:
                if (overlapsActor(SpriteManager.player)) {
                    // Each pickup spawns effect state 6 at its own position before it is removed.
                    spawn(8, 6, posX, posY, getFacing() == -1);
                    // Each pickup raises the level, capped at 5, and maxHitPoints becomes
                    // 100 + 16 × level, for example 164 at level 4.
                    PlayerController.level = Math.min(PlayerController.level + 1, 5);
                    SpriteManager.player.maxHitPoints = (short) (100+PlayerController.level*16);
                    despawn(false);
                }

                break;
            case 3:
                if (overlapsActor(SpriteManager.player)) {
                    spawn(8, 6, posX, posY, getFacing() == -1);
                    // This pickup fills the player's hit points up to maxHitPoints.
                    SpriteManager.player.hitPoints = SpriteManager.player.maxHitPoints;
                    despawn(false);
                }

                break;

            case 0:
            case 1:
            case 2:
            case 7:
                if (hasFlag(1207959552)) despawn(false);
                break;
            case 6:

                if (hasFlag(1207959552)) {
                    despawn(false);
                }
                break;
        }

    }

    /**
     * Charges and fires a shot while the player stands inside the launcher's record box. The
     * launcher is held in state 4 while isSpawning is true, that is until its shot releases it.
     */
    public final void updateLauncher() {
        if (integrityKey5 != Checksums.sums[5]) return;
        if (isSpawning) {
            setState(4);
        } else
        if (overlapsWith(SpriteManager.player)) {
            // draw clears player.launcher again for kind 0, so it stays set only while this
            // overlap holds on each update.
            SpriteManager.player.launcher = this;
            if (!spawnReady) {
                // The charge frame follows the player's launchCharge, with one frame per 10
                // units. Frame 4 means fully charged.
                frame = SpriteManager.player.launchCharge / 10;
                applyFrameBox();
            } else frame = 4;
            // Any frame other than 4 resets stateTimer, so the charge must stay at frame 4 without
            // a break. Because stateTimer grows by 3, it passes 21 on the seventh normal update.
            if (frame == 4) {
                spawnReady = true;
                stateTimer += getTickStep();
                if (stateTimer >= 21) {
                    Actor shot;
                    // The shot starts 50 pixels ahead of the launcher and 50 pixels above it,
                    // since 12800 is 50 << 8.
                    if ((shot = spawn(26, 6, posX + (50 * getFacing() << 8), posY - 12800, getFacing() == -1)) != null) {
                        isSpawning = true;
                        setState(4);
                        spawnReady = false;
                        // Field 15 names the target record, which is loaded with its box merged
                        // with this launcher's record box.
                        shot.shotTarget = acquireSprite(getProp(16399), true);
                        shot.parent = this;
                        // Field 14 picks the arc. A value of 0 gives a faster, flatter throw of 15
                        // pixels across, 12 up and gravity 3 per update. Any other value gives a
                        // higher lob of 9 across, 21 up and gravity 2.
                        if (getProp(16398) == 0) {
                            shot.velX = 3840 * getFacing();
                            shot.velY = -3072;
                            shot.accY = 768;
                        } else {
                            shot.velX = 2304 * getFacing();
                            shot.velY = -5376;
                            shot.accY = 512;
                        }
                        // Clearing 0x02000000 stops the shot's next setState from replacing these
                        // velocities with its state's motion data.
                        shot.clearFlag(1107296256);
                    }
                }
            } else stateTimer = 0;


        }
    }

    /**
     * Makes the camera follow the shot. The command puts 3 in the top byte, the same byte where
     * updateCameraZone writes its zone state with bit 1 locking X and bit 2 locking Y.
     */
    public final void updateLaunchedShot() {
        if (integrityKey5 != Checksums.sums[5]) return;
        SpriteManager.setCameraTarget(posX >> 8, posY >> 8);
        SpriteManager.player.cameraCommand = 50331648;
        // A shot whose target has been freed is removed once bit 0x8 is clear, which the end of
        // the state-7 animation arranges. For the lob variant the launcher's isSpawning is also
        // released so it can charge again.
        if (!hasFlag(-2147483640) && shotTarget != null && shotTarget.slotIndex == -1) {
            despawn(false);
            shotTarget = null;
            if (parent.getProp(16398) != 0) {
                parent.isSpawning = false;
            }
        }
        // State 6 is flight. With a target, hitting it deals 1000 and shakes the screen. Without
        // one, the nearest actor of group bit 1 within two tile heights is hit instead. Kind 10
        // victims also spawn effect state 3.
        if (state == 6) {
            if (shotTarget != null) {
                if (shotTarget.overlapsActor(this) && state == 6) {

                    if (shotTarget.kind == 28) {
                        shotTarget.takeHit(this, 1000);
                    } else if (shotTarget.kind == 10) {
                        shotTarget.takeHit(this, 1000);
                        spawn(10, 3, posX, posY, shotTarget.hasFlag(-2147483647));

                    }
                    SpriteManager.shakeTicks = 4;
                    SpriteManager.shakeAmount = 3;
                    setState(7);
                    return;
                }
            } else {
                Actor target = findNearestTarget(-1, Game.kindMask[1], TileMap.tileHeight * 2, 0, 0);
                if (target != null && target.kind != 26 && overlapsActor(target)) {
                    target.takeHit(this, 1000);
                    if (target.kind == 10) {
                        spawn(10, 3, posX, posY, target.hasFlag(-2147483647));

                    }
                    setState(7);
                }
            }
            // Touching ground or a wall ends the flight. Otherwise the shot moves, and its fall
            // speed is capped at 3840, which is 15 pixels per update.
            SpriteManager.moveCurrent(0);
            if (groundHit | wallAhead) {
                setState(7);
            } else {
                posX += scaleSpeed(velX);
                velX += scaleSpeed(accX);
                posY += scaleSpeed(velY);
                velY += scaleSpeed(accY);
                if (velY > 3840) velY = 3840;

            }
        } else if (state == 7) {
            // State 7 is the impact animation, and it can still damage a nearby actor on every
            // update.
            Actor target = findNearestTarget(-1, Game.kindMask[1], TileMap.tileHeight * 2, 0, 0);
            if (target != null && target.kind != 26 && overlapsActor(target)) {
                target.takeHit(this, 1000);
                if (target.kind == 10) {
                    spawn(10, 3, posX, posY, target.hasFlag(-2147483647));

                }
            }
            // At the end of impact, a shot with no target is removed and releases a lob launcher.
            // A shot with a target only clears bit 0x8, so the check at the top removes it once
            // that target is freed.
            if (hasFlag(1207959552)) {
                if (shotTarget == null) {
                    despawn(false);
                    if (parent != null)
                        if (parent.getProp(16398) != 0) {
                            parent.isSpawning = false;
                        }
                } else clearFlag(-2147483640);
                return;
            }
        }

    }

    /**
     * True while the body box overlaps SpriteManager.viewRect in world pixels.
     */
    public final boolean isInView() {
        if (integrityKey0 != Checksums.sums[0]) return false;
        copyBox(1, rectA);
        return SpriteManager.intersects(rectA, SpriteManager.viewRect);
    }

    /**
     * Sight test. The player must be on the side this actor faces or at the same X, within two
     * tile heights vertically and 240 pixels horizontally. A clear line must also run from this
     * actor's top edge to the player's bottom edge or top edge.
     */
    public final boolean isNearPlayer() {
        if (integrityKey5 != Checksums.sums[5]) return false;
        Actor p = SpriteManager.player;
        int x = posX >> 8;
        int y = posY >> 8;
        int px = p.posX >> 8;
        int py = p.posY >> 8;
        // A kind 2 actor never sees a player who is in state 11.
        if (p.state == 11 && kind == 2) return false;
        if ((px - x) * getFacing() >= 0 && Math.abs(py - y) < TileMap.tileHeight * 2) {
            if (Math.abs(px - x) > 240) return false;
            if (!SpriteManager.isLineClear(x, y + bounds[1], px, py + p.bounds[3]) && !SpriteManager.isLineClear(x, y + bounds[1], px, py + p.bounds[1])) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Looser sight test used by the boss, with no line-of-sight check. The player must be in
     * front, within 240 pixels horizontally, and overlapping vertically with this body box after
     * 10 pixels are trimmed from its top and 15 from its bottom.
     */
    public final boolean overlapsPlayerX() {
        if (integrityKey7 != Checksums.sums[7]) return false;
        Actor p = SpriteManager.player;
        int x = posX >> 8, playerX = p.posX >> 8;
        if (((playerX - x) * getFacing()) < 0) return false;
        copyBox(1, rectA);
        rectA[1] += 10;
        rectA[3] -= 15;
        p.copyBox(1, rectB);
        if (rectA[1] > rectB[3] || rectA[3] < rectB[1]) return false;
        if (Math.abs(playerX - x) > 240) return false;
        return true;
    }

    /**
     * Tests this actor's attack box, bounds 4 to 7, against the player's body box.
     */
    public final boolean touchesPlayer() {
        if (integrityKey3 != Checksums.sums[3]) return false;
        copyBox(2, rectA);
        SpriteManager.player.copyBox(1, rectB);
        return SpriteManager.intersects(rectA, rectB);
    }

    /**
     * Cycles between an active state 0, which hurts an overlapping player for 10 on every update,
     * and a resting state 1. With stateTimer growing by 3, state 0 lasts 10 normal updates and
     * state 1 lasts 50.
     */
    public final void updateHazard() {
        if (integrityKey3 != Checksums.sums[3]) return;
        stateTimer += getTickStep();
        if (state == 1) {
            if (stateTimer >= 150) {
                setState(0);
                stateTimer = 0;
            }
        } else if (state == 0) {
            if (overlapsActor(SpriteManager.player)) {
                SpriteManager.player.takeHit(this, 10);
            }
            if (stateTimer >= 30) {
                setState(1);
                stateTimer = 0;
            }
        }
    }

    /**
     * Steps from state 1 to state 2. When state 2 ends, the tiles under the body box are set to 0
     * before the actor is removed, which opens the map there. State 3 is removed without touching
     * tiles.
     */
    public final void updateRoll() {
        if (integrityKey2 != Checksums.sums[2]) return;
        if (state == 1) {
            if (hasFlag(1207959552)) {
                setState(2);
            }
        } else if (state == 2) {
            if (hasFlag(1207959552)) {
                copyBox(1, rectA);
                fillTiles(rectA, 10, false);
                despawn(false);
            }
        } else if (state == 3) {
            if (hasFlag(1207959552)) {
                despawn(false);
            }

        }
    }

    /**
     * Crumbling block for kinds 19 and 35. A waiting state advances when the player enters the
     * record box. The next state counts 18 updates with bit 0x80 set, then clears the tiles that
     * resetState stamped and advances again. The state after that clears 0x8 and 0x80 when its
     * animation ends. Kind 35 uses states 0 to 2, while kind 19 also accepts the same three steps
     * in states 2 to 4, 6 to 8 and 10 to 12.
     */
    public final void updateBlock() {
        if (integrityKey1 != Checksums.sums[1]) return;
        if (
                ((state == 2 || state == 6 || state == 10) && kind == 19) ||
                        (state == 0)
        ) {
            if (overlapsWith(SpriteManager.player)) {
                setState((state + 1));
            }
        } else if (
                ((state == 3 || state == 7 || state == 11) && kind == 19)
                        ||
                        state == 1
        ) {
            setFlag(-2147483520);
            // This counter grows by 1 per update rather than by getTickStep, so the delay is 18
            // updates in either speed mode.
            stateTimer++;
            if (stateTimer >= 18) {
                stateTimer = 0;
                copyBox(1, rectA);
                fillTiles(rectA, 11, false);
                setState(state + 1);
            }
        } else if (
                ((state == 4 || state == 8 || state == 12) && kind == 19)
                        || state == 2) {
            if (hasFlag(1207959552)) {
                clearFlag(-2147483640);
                clearFlag(-2147483520);
            }
        }
    }

    /**
     * Chaser for kind 2. State 21 stands, 22 approaches and can grab, 23 holds the player, and 25
     * attacks. States 26 and 27 recover, 31 gets up, and 32 and 33 fall and then either get up or
     * are removed. The chaser also claims the player's target slots while it is alive.
     */
    public final void updateChaser() {
        if (integrityKey0 != Checksums.sums[0]) return;
        stateTimer += getTickStep();
        if (hitPoints > 0) {
            claimNearestSide();
            if (isNearPlayer()) {
                claimInView();
            }
        }
        PlayerController player = SpriteManager.player;
        nextState = state;
        switch (state) {
            case 21:
                // stateTimer restarts at 0 on entering 21 and reaches only 3 on the first update,
                // so an approach can start from the second update on.
                if (stateTimer > 3 && isNearPlayer() && player.state != 12 && player.hitPoints > 0) {
                    nextState = 22;
                }
                break;
            case 22:
                if (isNearPlayer() && player.hitPoints > 0) {
                    // A grab needs the body boxes within 1 pixel horizontally and an exactly equal
                    // posY. Being close but misaligned drops the chaser back to 21.
                    if (player.hitPoints > 0 && horizontalGap(player) <= 1) {
                        if (posY == player.posY) {
                            nextState = 23;
                            isLocked = true;
                            clearFlag(1140850688);
                            // The player is turned to face the chaser and put into its held
                            // states, with heldTarget pointing back here.
                            player.setFacing(hasFlag(-2147483647) ? 1 : -1);
                            player.setSubState(31);
                            player.setState(57);
                            player.heldTarget = this;
                            break;
                        }
                        nextState = 21;
                    }
                    break;
                }
                nextState = 21;
                break;
            case 23:
                // Each finished hold animation drains 2 hit points, and the finished flag is
                // cleared by hand because the state does not change. Math.abs of nextInt % 100
                // lies in 0 to 99, so > 85 gives a 14 in 100 chance of switching to state 25.
                if (hasFlag(1207959552)) {
                    player.hitPoints -= 2;
                    clearFlag(1207959552);
                    if (Math.abs(SpriteManager.random.nextInt() % 100) > 85) {
                        nextState = 25;
                    }
                }
                if (!isNearPlayer()) {
                    nextState = 21;
                    player.heldTarget = null;
                }
                break;
            case 25:
                if (touchesPlayer()) {
                    player.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    nextState = 21;
                }
                break;
            case 26:
                // State 26 ends after 45 timer units, which is 15 normal updates.
                if (stateTimer > 45) {
                    nextState = 21;
                }
                break;
            case 27:
                if (hasFlag(1207959552)) {
                    nextState = 21;
                }
                break;
            case 29:
                if (hasFlag(1207959552)) {
                    despawn(false);
                    return;
                }
                break;
            case 31:
                if (hasFlag(1207959552)) {
                    isLocked = false;
                    nextState = 21;
                }
                break;
            case 32:
                // The test ignores frameTick, so effect 1 is spawned on every update spent on
                // frame 3.
                if (frame == 3) {
                    spawn(8, 1, posX, posY, getFacing() == -1);
                }
                if (hasFlag(1207959552)) {
                    nextState = 33;
                }
                break;
            case 33:
                if (hasFlag(1207959552)) {
                    // A chaser that is still alive after the fall gets up through a locked state
                    // 31, and a dead one is removed.
                    if (hitPoints > 0) {
                        nextState = 31;
                        isLocked = true;
                        break;
                    }
                    despawn(false);
                    return;
                }
                break;
            default:
                break;
        }
        if (nextState != state) {
            setState(nextState);
            stateTimer = 0;
        }
        SpriteManager.moveCurrent(0);
        // Horizontal motion stops against a wall ahead or at a drop ahead, whichever way velX
        // points.
        if (wallAhead || !groundAhead) {
            accX = 0;
            velX = 0;
        }
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Sentry for kind 5. It idles in state 17, walks toward the player in 18 while more than 30
     * pixels away, strikes in 19 and falls dead in 20. After moving, posX is clamped into the
     * range set in resetState.
     */
    public final void updateSentry() {
        if (integrityKey7 != Checksums.sums[7]) return;
        stateTimer += getTickStep();
        PlayerController player = SpriteManager.player;
        nextState = state;
        if (hitPoints > 0) {
            claimNearestSide();
            if (isNearPlayer()) {
                claimInView();
            }
        }
        switch (state) {
            case 17:
                // When the sentry overlaps a player who is behind it, it turns round.
                if (overlapsActor(player) && !isBehind(player)) {
                    turnAround();
                }
                if (!isNearPlayer()) {
                    break;
                }
                if (horizontalGap(player) > 30) {
                    nextState = 18;
                    break;
                }
                // 3840 is 15 pixels, so a strike needs the player within 15 pixels vertically or
                // in player sub-state 16, after 12 normal updates in state 17.
                if (stateTimer > 36 && (Math.abs(posY - player.posY) < 3840 || player.subState == 16)) {
                    nextState = 19;
                }
                break;
            case 18:
                if (!isNearPlayer()) {
                    nextState = 17;
                    break;
                }
                if (horizontalGap(player) < 30) {
                    nextState = 17;
                }
                break;
            case 19:
                if (touchesPlayer()) {
                    player.faceTowards(this);
                    player.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    nextState = 17;
                }
                break;
            case 20:
                // takeHit always sends kind 5 to state 20. Setting hitPoints to 0 here makes later
                // updates skip the target claims at the top.
                hitPoints = 0;
                SpriteManager.moveCurrent(0);
                if (groundHit) {
                    despawn(false);
                    return;
                }
                if (!isInView()) {
                    despawn(false);
                    return;
                }
                break;
            default:
                break;
        }
        if (nextState != state) {
            setState(nextState);
            stateTimer = 0;
        }
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
        // keep the sentry inside its patrol range
        int left = minX << 8;
        int right = maxX << 8;
        // For example, a minX of 100 gives a left limit of 25600, so a posX of 25000 is set back
        // to 25600.
        if (posX < left) {
            posX = left;
            return;
        }
        if (posX > right) {
            posX = right;
        }
    }

    /**
     * Dropper for kind 4. It waits in state 12 until the player enters its record box, drops in 13
     * and hurts on contact until posY reaches the Y limit from resetState, then falls in 15
     * holding its last frame. With field 15 set it lands in 16 and becomes a chaser; without it,
     * it is removed on leaving the view or touching ground.
     */
    public final void updateDropper() {
        if (integrityKey0 != Checksums.sums[0]) return;
        stateTimer += getTickStep();
        PlayerController player = SpriteManager.player;
        nextState = state;
        if (hitPoints > 0) {
            claimNearestSide();
        }
        switch (state) {
            case 12:
                if (overlapsWith(SpriteManager.player)) {
                    nextState = 13;
                }
                break;
            case 13:
                if (touchesPlayer()) {
                    player.takeHit(this, 10);
                }
                if (posY >= maxX << 8) {
                    nextState = 15;
                    // The hold flag keeps the falling frame, and clearing 0x02000000 keeps the
                    // drop velocity through the setState to 15.
                    setFlag(1140850688);
                    clearFlag(1107296256);
                }
                break;
            case 14:
                if (hasFlag(1207959552)) {
                    despawn(false);
                }
                break;
            case 15:
                SpriteManager.moveCurrent(0);
                if (getProp(16399) != 0) {
                    if (groundHit) {
                        nextState = 16;
                    }
                    break;
                }
                if (isInView() && !groundHit) {
                    break;
                }
                despawn(false);
                return;
            case 16:
                if (hasFlag(1207959552)) {
                    // The steps of the conversion have an order. kind changes first so resetState
                    // takes the kind-2 branch, and state 21 is set before resetState because
                    // resetState reapplies the current state. Hit points come last so that field
                    // 16 replaces the field 14 value loaded by resetState.
                    kind = 2;
                    faceTowards(player);
                    setState(21);
                    resetState();
                    hitPoints = getProp(16400);
                    return;
                }
                break;
            default:
                break;
        }
        // Unlike the other machines, this one does not reset stateTimer when the state changes.
        if (nextState != state) {
            setState(nextState);
        }
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Flyer for kind 3. Idle state 34 chooses one of five shooting states by where the player is.
     * States 41 and 45 are recoveries, 47 and 48 are the fall and then getting up or removal, and
     * 42 is removal. A flyer with a partner shoots at the partner instead.
     */
    public final void updateFlyer() {
        if (integrityKey4 != Checksums.sums[4]) return;
        stateTimer += getTickStep();
        nextState = state;
        Actor player = SpriteManager.player;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        int x = posX >> 8;
        int y = posY >> 8;
        if (hitPoints > 0) {
            claimNearestSide();
            if (isNearPlayer()) {
                claimInView();
            }
        }
        // If there is no clear line from its top edge to a point halfway between the player's
        // origin and top edge, a flyer with no partner goes to idle state 34 and skips the
        // machine.
        if (!SpriteManager.isLineClear(x, y + bounds[1], playerX, playerY + player.bounds[1] / 2) && partner == null) {
            nextState = 34;
        } else {
            switch (state) {
                case 34:
                    if (partner != null) {
                        // A flyer with a partner fires state 36 after 60 timer units, which is 20
                        // normal updates, unless a warp is pending.
                        if (stateTimer >= 60 && !PlayerController.warpPending) {
                            nextState = 36;
                        }
                        break;
                    }
                    if (!isBehind(player)) {
                        turnAround();
                    }
                    if (stateTimer < 60) {
                        break;
                    }
                    // The shot choice, once 60 units have passed, works as follows. Within 15
                    // pixels horizontally, the player's feet above this flyer's top give 39, and
                    // the player's top below the flyer's origin gives 40. Otherwise, within 40
                    // pixels vertically gives 36, a lower player gives 38 and a higher player
                    // gives 37.
                    if (Math.abs(playerX - x) < 15) {
                        if (playerY + player.bounds[3] < y + bounds[1]) {
                            nextState = 39;
                            break;
                        }
                        if (playerY + player.bounds[1] > y) {
                            nextState = 40;
                        }
                        break;
                    }
                    if (Math.abs(playerY - y) < 40) {
                        nextState = 36;
                        break;
                    }
                    if (playerY > y) {
                        nextState = 38;
                        break;
                    }
                    nextState = 37;
                    break;
                case 35:
                    if (posX <= 794624) {
                        nextState = 34;
                    }
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    // Firing happens on frame 11 when frameTick is 1, which is a single update of
                    // that frame. The shot's state is state - 36, from 0 to 4, and it starts at
                    // the attack box's left and bottom offsets.
                    if (frame == 11 && frameTick == 1) {
                        Actor shot;
                        if ((shot = spawn(27, state - 36, posX + (bounds[4] << 8), posY + (bounds[7] << 8), getFacing() == -1)) != null) {
                            // The shot holds its last frame rather than looping.
                            shot.setFlag(1140850688);
                            if (partner != null) {
                                shot.shotTarget = partner;
                                shot.isHoming = true;
                            }
                        }
                        break;
                    }
                    if (hasFlag(1207959552)) {
                        nextState = 34;
                    }
                    break;
                case 41:
                    if (hasFlag(1207959552)) {
                        if (state == 47) {
                            nextState = 48;
                            break;
                        }
                        nextState = 34;
                    }
                    break;
                case 42:
                    if (hasFlag(1207959552)) {
                        if (partner != null) {
                            // Resetting the partner's stateTimer delays its next flyer spawn.
                            partner.stateTimer = 0;
                        }
                        despawn(false);
                    }
                    break;
                case 45:
                    if (hasFlag(1207959552)) {
                        nextState = 34;
                        isLocked = false;
                    }
                    break;
                case 47:
                    if (frame == 2) {
                        spawn(8, 1, posX, posY, getFacing() == -1);
                    }
                    if (hasFlag(1207959552)) {
                        nextState = 48;
                    }
                    break;
                case 48:
                    if (hasFlag(1207959552)) {
                        if (hitPoints > 0) {
                            nextState = 45;
                            isLocked = true;
                            break;
                        }
                        if (partner != null) {
                            partner.stateTimer = 0;
                            // Clearing partner.spawnB lets updateTimedEvent spawn a replacement
                            // flyer.
                            partner.spawnB = null;
                        }
                        despawn(false);
                    }
                    break;
                default:
                    break;
            }
        }
        if (nextState != state) {
            setState(nextState);
            stateTimer = 0;
        }
        SpriteManager.moveCurrent(0);
        // Motion stops only when velX points toward a wall or a drop on that side, so the flyer
        // can still move away from one.
        if ((wallAhead || !groundAhead) && velX * getFacing() > 0 || (wallBehind || !groundBehind) && velX * getFacing() < 0) {
            accX = 0;
            velX = 0;
        }
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Doors, checkpoints and exits for kind 7. Actors with no record do nothing, since every
     * decision here depends on record data.
     */
    public final void updateDoor() {
        if (integrityKey5 != Checksums.sums[5]) return;
        if (recordIndex < 0) return;
        // State 22 is an exit. Once field 15 is non-zero, which the mini-boss and boss set when
        // they die, a player entering its box changes mode: to 16 from the last mode, otherwise to
        // 10.
        if (state == 22) {
            if (getProp(16399) != 0) {
                if (overlapsWith(SpriteManager.player)) {
                    if (Game.mode == (Game.modeCount - 1))
                        Game.changeMode(16);
                    else
                        Game.changeMode(10);
                }
            }
            return;
        }
        // At the end of each animation the door counts a cycle, restarts its state and drops its
        // busy bits, so it can trigger again.
        if (hasFlag(1207959552)) {
            stateTimer++;
            setState(state);
            clearFlag(-2147483520);
            clearFlag(-2147483640);
        }
        if (!hasFlag(-2147483640)) {
            if (overlapsWith(SpriteManager.player)) {
                // State 19 is a checkpoint. The player's record receives this door's pixel
                // position, the player's persisted flags and its kind, and then the door removes
                // itself and the game is saved. despawn writes bit 0x2 into the door's record, so
                // the door is not loaded again.
                if (state == 19) {
                    SpriteManager.player.setProp((short) 16392, posX >> 8);
                    SpriteManager.player.setProp((short) 16393, posY >> 8);
                    SpriteManager.player.setProp((short) 16386, SpriteManager.player.stateFlags & 805310463);
                    SpriteManager.player.setProp((short) 16384, SpriteManager.player.kind);
                    despawn(false);
                    SpriteManager.save();
                } else {

                    // Other states only arm bit 0x8, which blocks another trigger until the
                    // animation ends.
                    setFlag(-2147483640);
                }

                stateTimer = 0;

                // Restarting the state replays its animation from frame 0, and 0x80 keeps
                // tryDeactivate from freeing the door meanwhile.
                setState(state);
                setFlag(-2147483520);
            }
        }

    }

    /**
     * Moves by dx and dy in 8.8, then lets computeSlide push the actor out of solid tiles. It
     * depends on SpriteManager.current being this actor, as resetPosition arranges.
     */
    public final void moveBy(int dx, int dy) {
        if (integrityKey5 != Checksums.sums[5]) return;
        copyBox(1, rectD);
        this.posX += dx;
        this.posY += dy;
        copyBox(1, rectE);
        // The before box is squeezed to its center column so the horizontal scans start from the
        // middle of the body. Its vertical extent is kept.
        rectD[0] = rectD[2] = (short) ((rectD[0] + rectD[2]) / 2);
        computeSlide(rectD, rectE, true);
        if (slideX != 0) {
            posX += slideX;
            // A slide snaps the position to a whole pixel by clearing the fraction, and a vertical
            // slide also stops vertical motion. For example, posY 0x1280 with slideY -0x200
            // becomes 0x1080 and then 0x1000.
            posX &= ~0xff;
        }
        if (slideY != 0) {
            posY += slideY;
            posY &= ~0xff;
            velY = 0;
        }
    }

    /**
     * Returns the first actor in the active list that would block a move of dx pixels, or null
     * when dx is 0.
     */
    public final Actor findBlockingActor(int dx) {
        if (integrityKey7 != Checksums.sums[7]) return null;
        if (dx == 0) return null;
        for (int id = SpriteManager.head; id >= 0; id = SpriteManager.nextIndex[id]) {
            Actor a = SpriteManager.sprites[id];
            // Only actors in group bit 2 that lie on the side given by the sign of dx, and that
            // have bit 0x8 set, can block. The body box is extended by dx pixels in the direction of
            // travel.
            if ((0 != (2 & Game.kindMask[a.kind])) && a != this && (dx ^ (a.posX - posX)) >= 0 && a.hasFlag(-2147483640)) {
                copyBox(1, rectA);
                a.copyBox(1, rectB);
                if (dx > 0) rectA[2] += dx;
                else rectA[0] += dx;
                if (SpriteManager.intersects(rectA, rectB)) return a;
            }
        }
        return null;

    }

    /**
     * This scans the tiles around the box and sets the static contact flags. dir must be -1 or 1
     * because it is used as a tile step. The flags are shared, so they describe
     * only the most recent call.
     */
    public static final void computeSlideTiles(short[] box, int dir, int reserved) {
        if (integrityKey0 != Checksums.sums[0]) return;

        wallBehind = wallAhead = fatalHit = ceilingHit = groundHit = groundCenter = groundAhead = groundBehind = wallAtFoot = floorAbove = ledgeAhead = vaultHit = vineHit = hurtHit = ledgeBelow = false;
        // A box touching the map's bottom row, or above row 1, returns with only fatalHit set,
        // so the scans below never index outside the tile array.
        if (box[3] >= TileMap.pixelHeight - 1 || box[3] < 1) {
            fatalHit = true;
            return;
        }
        // Clamping the top to pixel 1 keeps the scan of the row above at a valid index. The
        // caller's box array is changed.
        if (box[1] < 1) box[1] = 1;
        if (box[0] <= 1) {
            if (dir > 0) wallBehind = true;
            else wallAhead = true;
        }
        if (box[2] >= (TileMap.pixelWidth - 2)) {
            if (dir < 0) wallBehind = true;
            else wallAhead = true;
        }
        // tx1 and tx2 are the box's columns, tx3 its center column, and ty1 and ty2 its rows. tx4,
        // tx5, ty4 and ty5 hold the pixel just outside each edge.
        int tx1 = box[0] / TileMap.tileWidth;
        int tx2 = box[2] / TileMap.tileWidth;
        int ty1 = box[1] / TileMap.tileWidth;
        int ty2 = box[3] / TileMap.tileWidth;
        int tx3 = (box[0] + box[2]) / (TileMap.tileWidth << 1);
        int tx4 = (box[0] - 1) / TileMap.tileWidth;
        int tx5 = (box[2] + 1) / TileMap.tileWidth;
        int ty4 = (box[1] - 1) / TileMap.tileWidth;
        int ty5 = (box[3] + 1) / TileMap.tileWidth;
        int c = 0;
        int tx = 0;
        int ta = 0, tb = 0, tc = 0;
        int edgeAdjust = 0;
        // With dir 1, the leading column tx is the right one, the trailing column ta the left, the
        // column ahead tb lies right of the box and the column behind tc lies left; dir -1 mirrors
        // this. edgeAdjust makes a reported X the tile's right pixel when moving right and its
        // left pixel when moving left.
        if (dir > 0) {
            tx = tx2;
            ta = tx1;
            tb = tx5;
            tc = tx4;
            edgeAdjust = TileMap.tileWidth - 1;
        } else {
            tx = tx1;
            ta = tx2;
            tb = tx4;
            tc = tx5;
            edgeAdjust = 0;
        }
        // Offsets of the top and bottom rows in the flat tiles array, which is indexed as row *
        // columns + column.
        int tyTop = ty1 * TileMap.columns;
        int tyBottom = ty2 * TileMap.columns;

        c = tyBottom + tx3;
        // The low nibble is the tile type, and tile type 1 under the feet center sets vineHit.
        if ((TileMap.tiles[c] & 0xf) == 1) {
            vineHit = true;
        }

        c = tyBottom + tx;
        // A type-7 tile at the leading foot with a solid neighbour in the direction of travel
        // reports vaultHit. Solid means (tile & 0x4f) >= 10.
        if ((TileMap.tiles[c] & 0xf) == 7 && (TileMap.tiles[c + dir] & 0x4f) >= 10) {
            vaultHit = true;
            vaultX = tx * TileMap.tileWidth + edgeAdjust << 8;

        }

        // column in front of the leading edge
        int orthogonalOffset = tyTop + tb;
        // The loop visits rows ty1 to ty2 inclusive, because ty starts one above and is
        // incremented before each check.
        for (int ty = ty1 - 1; ty != ty2; ) {
            ty++;
            int tile = TileMap.tiles[orthogonalOffset];
            // A type-11 tile ahead whose tile above is not solid marks a step that can be climbed.
            // ledgeAheadX and ledgeAheadY are its corner in 8.8 fixed point.
            if ((tile & 0xf) == 11 && (TileMap.tiles[orthogonalOffset - TileMap.columns] & 0x4f) < 10) {
                ledgeAhead = true;
                ledgeAheadX = tx * TileMap.tileWidth + edgeAdjust << 8;
                ledgeAheadY = ty * TileMap.tileHeight - 1 << 8;
            }
            if ((tile & 0x4f) >= 10) {
                wallAhead = true;
                if (ty == ty2) wallAtFoot = true;
            }
            orthogonalOffset += TileMap.columns;
        }

        // row under the feet
        int scanOffset = tyBottom + tx;
        // When the pixel under the box falls in the next row, the scan uses that row. Otherwise it
        // uses the box's own bottom row.
        if (ty5 > ty2) scanOffset += TileMap.columns;
        // Columns are visited from the leading tx back to the trailing ta inclusive, with the
        // offset moving by -dir each step.
        for (int cx = tx + dir; cx != ta; ) {
            cx -= dir;
            int tile = TileMap.tiles[scanOffset];
            if ((tile & 0xf) == 11) {
                ledgeBelow = true;
                // ledgeBelowDir points away from the travel direction when the next tile on has a
                // type below 9. ledgeBelowX is the pixel just left of the tile for a positive
                // direction and just right of it otherwise.
                ledgeBelowDir = ((TileMap.tiles[scanOffset + dir] & 0xf) < 9) ? -dir : dir;
                ledgeBelowY = ty5 * TileMap.tileHeight - 1 << 8;
                ledgeBelowX = cx * TileMap.tileWidth + ((ledgeBelowDir > 0) ? -1 : TileMap.tileWidth) << 8;

            }
            // The kind tested belongs to SpriteManager.current, so current must be the actor whose
            // box is scanned. Kind 27 passes through type-9 tiles, every other kind stands on
            // them, type 14 underfoot sets fatalHit and type 12 sets hurtHit.
            if ((tile & 0x4f) >= ((SpriteManager.current.kind != 27) ? 9 : 10)) {
                groundHit = true;
                if (cx == tx) groundAhead = true;
                if (cx == ta) groundBehind = true;
                if (cx == tx3) groundCenter = true;
                if ((tile & 0xf) == 14) fatalHit = true;
                if ((tile & 0xf) == 12) hurtHit = true;
            }
            scanOffset -= dir;
        }

        // column behind the trailing edge
        int edgeOffset = tyTop + tc;
        // Same row walk as the column ahead, reporting only walls behind.
        for (int ty = ty1 - 1; ty != ty2; ) {
            ty++;
            if ((TileMap.tiles[edgeOffset] & 0x4f) >= 10) {
                wallBehind = true;
            }
            edgeOffset += TileMap.columns;
        }
        // row above the head
        edgeOffset = tyTop + tx;
        // This is the mirror of the ground scan for the row above the head, used for ceilings and
        // for one-way floors above, where the tile type is 9.
        if (ty4 < ty1) edgeOffset -= TileMap.columns;
        for (int cx = tx + dir; cx != ta; ) {
            cx -= dir;
            int tile = TileMap.tiles[edgeOffset];
            if ((tile & 0xf) == 11 && (TileMap.tiles[edgeOffset + dir] & 0xf) >= 10 && cx != ta) {
                ledgeAhead = true;
                ledgeAheadY = ty4 * TileMap.tileHeight - 1 << 8;
                ledgeAheadX = cx * TileMap.tileWidth + ((dir > 0) ? -1 : TileMap.tileWidth) << 8;
            }
            if ((tile & 0x4f) >= 10) {
                ceilingHit = true;
            }
            if ((tile & 0x4f) == 9 && cx == tx3) {
                floorAbove = true;
                floorAboveY = ty1 * TileMap.tileHeight;
            }
            edgeOffset -= dir;
        }

    }


    /**
     * This computes the push, in 8.8 fixed point, needed to move from fromBox to
     * toBox without entering solid tiles. The results go to slideX and slideY.
     */
    public static final void computeSlide(short[] fromBox, short[] toBox, boolean adjustRange) {
        // The axes are handled in a set order: map clamp first, then horizontal pushes, then
        // vertical pushes over the horizontal range of the target box.
        if (integrityKey2 != Checksums.sums[2]) return;
        if (toBox == null) return;
        // Without a from box, a point is built in rectD. It is the box center when both top
        // corners are equally solid, and otherwise the top corner on the free side.
        if ((fromBox) == null) {
            fromBox = rectD;
            boolean leftSolid = TileMap.tileAt(toBox[0] / TileMap.tileWidth, toBox[1] / TileMap.tileHeight) >= 10;
            boolean rightSolid = TileMap.tileAt(toBox[2] / TileMap.tileWidth, toBox[1] / TileMap.tileHeight) >= 10;
            if (leftSolid == rightSolid) {
                fromBox[0] = fromBox[2] = (short) ((toBox[0] + toBox[2]) / 2);
                fromBox[1] = fromBox[3] = (short) ((toBox[1] + toBox[3]) / 2);
            } else {
                if (leftSolid) {
                    fromBox[0] = fromBox[2] = (toBox[2]);
                    fromBox[1] = fromBox[3] = (toBox[1]);
                } else {
                    fromBox[0] = fromBox[2] = (toBox[0]);
                    fromBox[1] = fromBox[3] = (toBox[1]);
                }
            }
        }
        slideY = slideX = 0;
        // This clamps the box inside the map's horizontal limits of 1 to pixelWidth - 2 first,
        // and adds the shift to slideX.
        if (toBox[0] < 1) {
            slideX += 1 - toBox[0];
            toBox[0] = 0;
            toBox[2] += slideX;
        } else if (toBox[2] >= (TileMap.pixelWidth - 1)) {
            slideX += TileMap.pixelWidth - 2 - toBox[2];
            toBox[2] = (short) (TileMap.pixelWidth - 2);
            toBox[0] += slideX;
        }
        boolean checkTop = true;
        boolean checkBottom = true;
        // The from range is in tiles. Rows above the map turn off the upward check, and rows below
        // it turn off the downward check.
        int tx1 = fromBox[0] / TileMap.tileWidth;
        int tx2 = fromBox[2] / TileMap.tileWidth;
        int ty1 = fromBox[1] / TileMap.tileHeight;
        int ty2 = fromBox[3] / TileMap.tileHeight;
        if (ty1 < 0) {
            checkTop = false;
            ty1 = 0;
        }
        if (ty2 >= TileMap.mapRows) {
            checkBottom = false;
            ty2 = TileMap.mapRows - 1;
        }
        if (ty1 > ty2) return;
        int cx1 = toBox[0] / TileMap.tileWidth;
        int cx2 = toBox[2] / TileMap.tileWidth;
        int cy1 = toBox[1] / TileMap.tileHeight;
        int cy2 = toBox[3] / TileMap.tileHeight;
        if (cy1 < 0) {
            cy1 = 0;
        }
        if (cy2 >= TileMap.mapRows) {
            cy2 = TileMap.mapRows - 1;
        }
        // Moving left, columns from tx1 - 1 down to cx1 are scanned over the from rows, and the
        // left edge is pushed to the left pixel of the last free column. For example, with
        // 16-pixel tiles, tx1 5 and cx1 3 with column 4 solid give free 0 and edge 80, so a
        // toBox[0] of 60 yields a slideX of 20.
        if (cx1 < tx1) {
            scanStep = -1;
            scanStride = TileMap.columns;
            scanCount = tx1 - cx1;
            scanLength = ty2 - ty1 + 1;
            scanIndex = ty1 * TileMap.columns + tx1;
            int free;
            if ((free = countFreeCells()) < scanCount) {
                int edge = (tx1 - free) * TileMap.tileWidth;
                slideX += edge - toBox[0];
                // With adjustRange, the column range used by the vertical scans follows the pushed
                // box: cx1 becomes the last free column and cx2 shifts by the same count.
                if (adjustRange) {
                    cx2 += scanCount - free;
                    cx1 = tx1 - free;
                }
            }

        }
        if (cx2 > tx2) {
            scanStep = 1;
            scanStride = TileMap.columns;
            scanCount = cx2 - tx2;
            scanLength = ty2 - ty1 + 1;
            scanIndex = ty1 * TileMap.columns + tx2;
            int free;
            if ((free = countFreeCells()) < scanCount) {
                int edge = (tx1 + free) * TileMap.tileWidth + TileMap.tileWidth - 1;
                slideX += edge - toBox[2];
                if (adjustRange) {
                    cx1 -= scanCount - free;
                    cx2 = tx2 + free;
                }
            }
        }
        // The vertical scans use the horizontal range of the target box and push the top or bottom
        // edge the same way, adding the shift to slideY.
        if (cy1 < ty1 && checkTop) {
            scanStep = -TileMap.columns;
            scanStride = 1;
            scanCount = ty1 - cy1;
            scanLength = cx2 - cx1 + 1;
            scanIndex = ty1 * TileMap.columns + cx1;

            int free;
            if ((free = countFreeCells()) < scanCount) {
                int edge = (ty1 - free) * TileMap.tileHeight;
                slideY += edge - toBox[1];

            }
        }
        if (cy2 > ty2 && checkBottom) {
            scanStep = TileMap.columns;
            scanStride = 1;
            scanCount = cy2 - ty2;
            scanLength = cx2 - cx1 + 1;
            scanIndex = ty2 * TileMap.columns + cx1;

            int free;
            if ((free = countFreeCells()) < scanCount) {
                int edge = (ty2 + free) * TileMap.tileHeight + TileMap.tileHeight - 1;
                slideY += edge - toBox[3];

            }
        }
        // Both results are converted from pixels to 8.8 at the end.
        slideX <<= 8;
        slideY <<= 8;


    }

    /**
     * Counts how many of the scanCount lines next to scanIndex are free before the first line
     * holding a cell whose tile & 0x4f is at least 10. Each line starts one scanStep past the one
     * before and has scanLength cells stepped by scanStride.
     */
    public static final int countFreeCells() {
        if (integrityKey2 != Checksums.sums[2]) return 0;
        int lineStart = scanIndex;

        int c;
        for (c = 0; (c < scanCount); c++) {
            int scanOffset = lineStart += scanStep;
            int i = 0;
            while (true) {
                i++;
                int tile;
                if (i > scanLength || (tile = TileMap.tiles[scanOffset] & 0x4f) >= 10
                        || SpriteManager.current.kind != 27 && SpriteManager.current.velY >= 0 && tile == 9 && scanStep == TileMap.columns) {
                    break;
                }
                scanOffset += scanStride;
            }
            // If i is still within scanLength, the inner loop stopped on a blocking cell and c
            // lines were free. If every line is free, scanCount is returned.
            if (i <= scanLength) return c;
        }
        return c;

    }

    /**
     * Writes value into each tile covered by box, or 0 when set is false. The box is turned into
     * tile indices in place, so the caller's array holds tile units afterwards. The end indices
     * are exclusive: with 16-pixel tiles, pixels 32 to 63 give columns 2 to 3, and only column 2
     * is written.
     */
    public static final void fillTiles(short[] box, int value, boolean set) {
        if (integrityKey7 != Checksums.sums[7]) return;
        box[0] /= TileMap.tileWidth;
        box[2] /= TileMap.tileWidth;
        box[1] /= TileMap.tileHeight;
        box[3] /= TileMap.tileHeight;
        int c = TileMap.columns * box[1] + box[0], c2 = c;
        for (int i = box[1]; i < box[3]; i++) {
            c = c2;
            for (int j = box[0]; j < box[2]; j++) {
                if (set) {
                    TileMap.tiles[c] = (byte) value;
                } else {
                    TileMap.tiles[c] = 0;
                }
                c++;
            }
            c2 += TileMap.columns;
        }
    }

    /**
     * Returns the posX at which this actor's bound box lines up with bound otherBox of a. For
     * example, a.posX 100 << 8, a.bounds[9] of -8 and bounds[8] of 10 give (100 - 18) << 8, which
     * puts this edge 8 at pixel 92, the same pixel as a's edge 9.
     */
    public final int offsetOf(short box, Actor a, short otherBox) {
        if (integrityKey4 != Checksums.sums[4]) return 0;
        return a.posX + (a.bounds[otherBox] - bounds[box] << 8);
    }

    /**
     * Aligns this actor's edge 8 with a's edge 9 when both face the same way, and with a's edge 8
     * otherwise.
     */
    public final int offsetToward(Actor a) {
        if (integrityKey6 != Checksums.sums[6]) return 0;
        return offsetOf((short) 8, a, getFacing() == a.getFacing() ? (short) 9 : (short) 8);

    }

    /**
     * Aligns this actor's edge 9 with a's edge 9 when they face opposite ways, and with a's edge 8
     * otherwise.
     */
    public final int offsetAway(Actor a) {
        if (integrityKey4 != Checksums.sums[4]) return 0;
        return offsetOf((short) 9, a, getFacing() != a.getFacing() ? (short) 9 : (short) 8);

    }

    /**
     * Pixel gap between the two body boxes on X, measured from whichever actor has the smaller
     * posX, and negative when the boxes overlap. For example, this actor at 100 with right offset
     * 10 and a at 130 with left offset -10 give 120 - 110 = 10.
     */
    public int horizontalGap(Actor a) {
        if (integrityKey7 != Checksums.sums[7]) return 0;
        int gap;
        if (posX < a.posX)
            gap = ((a.posX) >> 8) + a.bounds[0] - (((posX) >> 8) + bounds[2]);
        else
            gap = ((posX) >> 8) + bounds[0] - (((a.posX) >> 8) + a.bounds[2]);
        return gap;
    }

    /**
     * Mini-boss for kind 29, driven by sub-state. 1 waits, 4 chooses a move, 5 leaps, 6 attacks, 7
     * reacts to a hit, 8 performs a follow-up move and 10 dies. Sub-state changes restart
     * stateTimer, and entering state 1 spawns an effect.
     */
    public final void updateMiniBoss() {
        if (integrityKey4 != Checksums.sums[4]) return;
        Actor door;
        stateTimer += getTickStep();
        nextState = state;
        PlayerController playerController = SpriteManager.player;
        int previousSubState = subState;
        if (hitPoints > 0) {
            claimNearestSide();

            // The mini-boss also claims a view slot while leaping in sub-state 5, even when the
            // player is out of sight.
            if (isNearPlayer() || subState == 5) {
                claimInView();
            }
        }

        switch (subState) {
            case 1:
                if (isNearPlayer() || overlapsActor(playerController)) {
                    subState = 4;
                }
                break;
            case 4:
                SpriteManager.moveCurrent(0);
                if (hasFlag(1207959552) && !isBehind(playerController)) {
                    turnAround();
                }

                if (isNearPlayer() && playerController.subState != 15 && playerController.subState != 12) {
                    // With the player in sight, in front and not in player sub-state 15 or 12, the
                    // choice works as follows. More than 50 pixels away with ground ahead, it
                    // walks in state 1. More than 30 pixels away, each update has a 14 in 100
                    // chance of starting a leap. Otherwise, after 12 normal updates, it attacks,
                    // using state 2 when the player is lower or in sub-state 16.
                    if (horizontalGap(playerController) > 50 && isBehind(playerController) && groundAhead) nextState = 1;
                    else if (horizontalGap(playerController) > 30 && isBehind(playerController)) {
                        if (Math.abs(SpriteManager.random.nextInt() % 100) < 14) {
                            subState = 5;
                            nextState = 4;
                            isLocked = true;
                        }

                    } else if (stateTimer > 36) {
                        subState = 6;
                        if (((posY >> 8) + bounds[1]) < (playerController.posY >> 8) || playerController.subState == 16)
                            nextState = 2;

                    }


                } else nextState = 0;

                break;
            case 5:
                if (touchesPlayer()) {
                    playerController.takeHit(this, 10);
                }
                SpriteManager.moveCurrent(0);
                // The leap's wind-up state 4 ends into state 5, with velX set to one sixteenth of
                // the X distance to the player and the last frame held. Touching ground ends the
                // leap with a shake and effect 1.
                if (state == 4 && hasFlag(1207959552)) {
                    nextState = 5;
                    setState(5);
                    velX = (playerController.posX - posX) / 16;
                    setFlag(1140850688);

                } else if (state == 5 && groundHit) {
                    nextState = 6;
                    clearFlag(1140850688);
                    spawn(8, 1, posX, posY, getFacing() == -1);
                    SpriteManager.shakeTicks = 4;
                    SpriteManager.shakeAmount = 2;


                } else if (state == 6 && hasFlag(1207959552)) {
                    subState =4;
                    nextState=0;
                    setState(nextState);
                    isLocked = false;
                }
                break;

            case 6:

                if ((frame == 6))  {
                    SpriteManager.shakeTicks = 4;
                    SpriteManager.shakeAmount = 3;
                }
                if (touchesPlayer()) {
                    playerController.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    SpriteManager.moveCurrent(0);
                    // After a finished attack, the mini-boss moves to sub-state 8 in state 3 when
                    // all of these hold: a roll below 70 (70 in 100), the player within 50 pixels,
                    // state 2, and free ground behind. Otherwise it returns to sub-state 4.
                    if (Math.abs(SpriteManager.random.nextInt() % 100) < 70 && horizontalGap(playerController) < 50 && state == 2 && !wallBehind && groundBehind && groundHit) {
                        subState = 8;
                        nextState = 3;
                        isLocked = true;
                    }
                    else {subState =4;
                        nextState=0;}
                }



                break;
            case 7:
                if (hasFlag(1207959552)) {
                    SpriteManager.moveCurrent(0);
                    // turnFlag comes from takeHit when the attacker was in state 65 on frame 5,
                    // and it makes the recovery lead straight into a state-7 attack.
                    if( turnFlag) {
                        subState = 6;
                        nextState = 7;
                        turnFlag = false;
                        break;
                    }
                    // A roll of 61 to 99, a 39 in 100 chance, leads to sub-state 8 when the space
                    // behind allows it.
                    if (Math.abs(SpriteManager.random.nextInt() % 100) > 60 && horizontalGap(playerController) < 50&&!wallBehind && groundBehind && groundHit)  {
                        subState = 8;
                        nextState = 3;
                        isLocked = true;
                    }
                    else {subState =4;
                        nextState=0;}

                }

                break;
            case 8:
                SpriteManager.moveCurrent(0);
                // Horizontal motion stops when there is a wall or a drop behind.
                if (wallBehind || !groundBehind) velX = 0;
                if (hasFlag(1207959552)) {subState =4;
                    nextState=0;
                isLocked=false;
                }

                break;
            case 10:
                if (hasFlag(1207959552)) {
                    if (state == 9) {

                        nextState = 10;
                    } else if (state == 10) {
                        // On death, a warp is requested and field 15 of the record named by this
                        // actor's field 15 is set to 1. updateDoor's state 22 reads that field as
                        // the exit being open.
                        PlayerController.warpPending = true;
                        if ((door = acquireSprite(getProp(16399), true)) != null) {
                            door.setProp((short) 16399, 1);
                        } else System.out.println("Can't load levelClear !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                        despawn(false);

                    }
                }
                break;
        }

        // stateTimer restarts whenever the sub-state changed during this update, even if the state
        // did not.
        if (previousSubState != subState) {
            stateTimer = 0;
        }

        if (nextState != state) {
            setState(nextState);
            if (state == 1) {
                spawn(8, 2, posX, posY, getFacing() == -1);
            }
        }

        SpriteManager.moveCurrent(0);
        if (wallAhead) velX = accX = 0;
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);

    }

    /**
     * Boss for kind 30, which runs only on stage 6. Sub-state 13 waits for its entrance and 4
     * chooses moves. 5, 9, 10 and 14 are leaps toward fixed points, 6 attacks, 7 reacts to hits,
     * 11 and 12 rest, and 8 dies. While the arena is locked, its X is capped.
     */
    private void updateBoss() {
        if (integrityKey4 != Checksums.sums[4]) return;
        if (Game.stage != 6) return;
        stateTimer += getTickStep();
        // comboTimer counts down one per update, and when it runs out the combo is forgotten.
        // takeHit's four-hit count therefore needs each hit within comboWindow updates of the
        // previous one.
        if (comboTimer > 0) {
            comboTimer--;
            if (comboTimer <= 0) {
                comboCount = 0;
                comboTimer = 0;
            }
        }
        nextState = state;
        PlayerController player = SpriteManager.player;
        int previousSubState = subState;
        if (hitPoints > 0) {
            claimNearestSide();
        }
        int x = posX >> 8;
        int y = posY >> 8;
        int playerY = player.posY >> 8;
        switch (subState) {
            case 3:
                // Sub-state 3 rests for 60 timer units in state 4 and for 36 otherwise.
                if (state == 4) {
                    if (stateTimer > 60) {
                        subState = 4;
                    }
                    break;
                }
                if (stateTimer > 36) {
                    subState = 4;
                }
                break;
            case 4:
                if (hasFlag(1207959552) && !isBehind(player)) {
                    turnAround();
                }
                if (!overlapsPlayerX()) {
                    nextState = 0;
                    // When the player is out of reach, the boss first rests once in sub-state 3.
                    // Only if the previous sub-state was already 3 does it choose a move.
                    if (prevSubState != 3) {
                        subState = 3;
                        if (isBehind(player)) {
                            nextState = 4;
                        }
                        break;
                    }
                    // For player sub-state 20 the choice depends on height. With the player below
                    // 7 tile heights, the boss walks, attacks from near y 288, or leaps toward
                    // pixel (96, 288). With the player higher, it leaps up toward (160, 144) when
                    // it is near y 288.
                    if (player.subState == 20) {
                        if (playerY > 7 * TileMap.tileHeight) {
                            if (Math.abs(y - 288) < 5) {
                                if (x > 96) {
                                    nextState = 1;
                                    break;
                                }
                                subState = 6;
                                nextState = 8;
                                break;
                            }
                            if (player.hitPoints > 0) {
                                subState = 5;
                                nextState = 2;
                                setState(2);
                                // The velocities are a seventh of the remaining distance, so
                                // without acceleration the boss covers it in seven full-speed
                                // updates. Sub-state 5 ends the leap on reaching y 288.
                                velX = (24576 - posX) / 7;
                                velY = (73728 - posY) / 7;
                                setFacing(-1);
                                spawn(8, 1, posX, posY, getFacing() == -1);
                            }
                            break;
                        }
                        if (Math.abs(y - 288) < 5) {
                            subState = 10;
                            nextState = 2;
                            setState(2);
                            velX = (40960 - posX) / 7;
                            velY = (36864 - posY) / 7;
                            if ((40960 - posX) * getFacing() < 0) {
                                setFacing(-getFacing());
                            }
                            spawn(8, 1, posX, posY, getFacing() == -1);
                            break;
                        }
                        if (x > 112) {
                            nextState = 1;
                            break;
                        }
                        subState = 6;
                        nextState = 8;
                        break;
                    }
                    if (player.subState == 34) {
                        if (Math.abs(y - 288) < 5) {
                            subState = 10;
                            nextState = 2;
                            setState(2);
                            velX = (40960 - posX) / 7;
                            velY = (36864 - posY) / 7;
                            if ((40960 - posX) * getFacing() < 0) {
                                setFacing(-getFacing());
                            }
                            spawn(8, 1, posX, posY, getFacing() == -1);
                            break;
                        }
                        if (!isBehind(player)) {
                            turnAround();
                        }
                        subState = 6;
                        nextState = 6;
                        break;
                    }
                    if (playerY <= 160) {
                        if (y == 288) {
                            subState = 10;
                            nextState = 2;
                            setState(2);
                            velX = (40960 - posX) / 7;
                            velY = (36864 - posY) / 7;
                            if ((40960 - posX) * getFacing() < 0) {
                                setFacing(-getFacing());
                            }
                            spawn(8, 1, posX, posY, getFacing() == -1);
                        }
                        break;
                    }
                    if (player.subState != 6 && y == 144) {
                        subState = 9;
                        nextState = 2;
                        setState(2);
                        // The target X is the middle of viewRect in 8.8, since (left + right) << 7
                        // is their average shifted by 8, capped at 20 tile heights.
                        velX = (Math.min(SpriteManager.viewRect[0] + SpriteManager.viewRect[2] << 7, 20 * TileMap.tileHeight << 8) - posX) / 7;
                        velY = (73728 - posY) / 7;
                        if (((SpriteManager.viewRect[0] + SpriteManager.viewRect[2] << 7) - posX) * getFacing() < 0) {
                            setFacing(-getFacing());
                        }
                        spawn(8, 1, posX, posY, getFacing() == -1);
                    }
                    break;
                }
                // With the player near, the boss walks when more than 95 pixels away (24320 is 95
                // << 8) and otherwise attacks after 36 timer units.
                if (player.subState != 4 && player.state != 36 && player.subState != 19) {
                    if (Math.abs(posX - player.posX) > 24320 && player.subState != 34 && player.subState != 19) {
                        nextState = 1;
                        break;
                    }
                    if (stateTimer > 36) {
                        subState = 6;
                        nextState = 5;
                    }
                }
                break;
            case 5:
                // While it leaps, the boss is locked against damage until it reaches the target
                // height.
                isLocked = true;
                if (y >= 288) {
                    subState = 12;
                    nextState = 3;
                    setState(3);
                    isLocked = false;
                    spawn(8, 1, posX, posY, getFacing() == -1);
                }
                break;
            case 6:
                if (touchesPlayer()) {
                    player.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    // hitCounter counts finished attacks. After 7, if the boss is near y 288, it
                    // leaps up and sets hitCounter to -1 to mark the leap.
                    hitCounter++;
                    if (hitCounter >= 7 && Math.abs(y - 288) < 5) {
                        subState = 10;
                        nextState = 2;
                        setState(2);
                        velX = (40960 - posX) / 7;
                        velY = (36864 - posY) / 7;
                        if ((40960 - posX) * getFacing() < 0) {
                            setFacing(-getFacing());
                        }
                        spawn(8, 1, posX, posY, getFacing() == -1);
                        hitCounter = -1;
                        break;
                    }
                    subState = 4;
                    nextState = 0;
                }
                break;
            case 7:
                // The contact scan runs directly on the body box so the boss stops at a drop
                // behind it while reacting to a hit.
                copyBox(1, rectA);
                computeSlideTiles(rectA, getFacing(), 0);
                if (!groundBehind) {
                    velX = 0;
                }
                if (hasFlag(1207959552)) {
                    if (turnFlag) {
                        subState = 6;
                        // With turnFlag from a four-hit combo it attacks back at once: a roll of
                        // 51 to 99 gives state 9 and anything else gives state 7.
                        if (Math.abs(SpriteManager.random.nextInt()) % 100 > 50) {
                            nextState = 9;
                        } else {
                            nextState = 7;
                        }
                        turnFlag = false;
                        break;
                    }
                    subState = 4;
                    nextState = 0;
                }
                break;
            case 8:
                if (hasFlag(1207959552)) {
                    // On death, state 11 ends into 12, and the end of 12 sets field 15 of the
                    // record named by field 15 and removes the boss.
                    if (state == 11 && hitPoints <= 0) {
                        nextState = 12;
                        break;
                    }
                    if (state == 12) {
                        acquireSprite(getProp(16399), false).setProp((short) 16399, 1);
                        despawn(false);
                    }
                }
                break;
            case 9:
                isLocked = true;
                if (y >= 288) {
                    subState = 12;
                    nextState = 3;
                    setState(3);
                    isLocked = false;
                    spawn(8, 1, posX, posY, getFacing() == -1);
                }
                break;
            case 10:
                isLocked = true;
                if (y <= 144) {
                    // A hitCounter of -1 means this leap followed seven attacks. The counter is
                    // reset and the boss rests in sub-state 11 for 210 timer units (70 normal
                    // updates) with its animation looping.
                    if (hitCounter == -1) {
                        hitCounter = 0;
                        subState = 11;
                        nextState = 4;
                        setState(4);
                        clearFlag(1140850688);
                    } else {
                        subState = 12;
                        nextState = 3;
                        setState(3);
                    }
                    isLocked = false;
                    spawn(8, 1, posX, posY, getFacing() == -1);
                }
                break;
            case 11:
                if (stateTimer > 210) {
                    nextState = 0;
                    subState = 4;
                }
                break;
            case 12:
                if (hasFlag(1207959552)) {
                    nextState = 0;
                    subState = 4;
                }
                break;
            case 13:
                // Sub-state 13 is the entrance. The boss waits for winFlagB, which updateExit sets
                // in mode 6, then jumps in at 8 pixels left and 3 up per update with gravity 2.
                if (winFlagB) {
                    subState = 14;
                    nextState = 2;
                    velX = -2048;
                    velY = -768;
                    accY = 512;
                    clearFlag(1107296256);
                }
                break;
            case 14:
                isLocked = true;
                // Landing at pixel 288 snaps posY, turns velocity loading back on and locks the
                // arena.
                if (posY >= 73728) {
                    subState = 12;
                    nextState = 3;
                    setFlag(1107296256);
                    setState(3);
                    posY = 73728;
                    isLocked = false;
                    spawn(8, 1, posX, posY, getFacing() == -1);
                    PlayerController.arenaLocked = true;
                }
                break;
            default:
                break;
        }
        // Unlike the mini-boss, this machine updates prevSubState, so sub-state 4 can tell whether
        // it has just rested.
        if (previousSubState != subState) {
            prevSubState = previousSubState;
            stateTimer = 0;
        }
        if (nextState != state) {
            setState(nextState);
        }
        if (PlayerController.arenaLocked) {
            copyBox(1, rectA);
            // While the arena is locked the boss cannot move right of pixel 369.
            if (Math.min(rectA[0], rectA[2]) > 369) {
                posX = 369 << 8;
                velX = 0;
            }
        }
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Timed event for kind 31, which runs only on stage 6 and not while a warp is pending. State 0
     * waits for its start, state 1 runs the countdown and keeps two minion slots filled, and state
     * 2 is a hit reaction whose end can finish the level.
     */
    public final void updateTimedEvent() {
        if (integrityKey2 != Checksums.sums[2]) return;

        if(Game.stage!=6)
        return;
        if (PlayerController.warpPending)
            return;

        stateTimer += getTickStep();
        idleTicks += getTickStep();
        Actor other;
        switch (state) {
            case 0:
                // State 0 waits until the record named by field 15 has field 17 at 0. updateExit
                // zeroes its own field 17 when the player uses it.
                if ((other = acquireSprite(getProp(16399), false)).getProp(16401) == 0) {
                    setState(1);
                    PlayerController.arenaLocked = true;
                    startTime = System.currentTimeMillis();
                }
                break;
            case 1:
                // If the event survives until timeLimit, it locks itself, requests a warp and sets
                // field 15 of the record named by field 16 to 1.
                if ((System.currentTimeMillis() - startTime) > timeLimit) {
                    if (hitPoints > 0) {
                        setState(0);
                        isLocked = true;
                        PlayerController.warpPending = true;
                        if ((other = acquireSprite(getProp(16400), false)) != null) {
                            other.setProp((short) 16399, 1);

                        }
                    }
                }
                // spawnA, a kind 1 actor with 30 hit points, is replaced once idleTicks passes
                // 165, which is 55 normal updates. The new minion links back through partner, so
                // its death clears the slot.
                if (spawnA == null && idleTicks > ((30 * 5) + 15)) {

                    if ((other = spawn(1, 2, 2816 << 8, 69632, false)) != null) {
                        other.hitPoints = 30;
                        idleTicks = 0;
                        spawnA = other;
                        other.partner = this;
                    }

                }
                // spawnB, a kind 3 actor with 1 hit point spawned facing left, is replaced once
                // stateTimer passes 135, which is 45 normal updates.
                if (spawnB == null && stateTimer > ((30 * 4) + 15)) {

                    if ((other = spawn(3, 35, 3200 << 8, 36864, true)) != null) {
                        other.hitPoints = 1;
                        stateTimer = 0;
                        spawnB = other;
                        other.partner = this;
                    }

                }
                break;
            case 2:
                // If no hit points remain when the hit reaction ends, the player is forced into
                // its dead state and the level is marked done.
                if (hasFlag(1207959552)) {
                    if (hitPoints <= 0) {
                        despawn(false);
                        SpriteManager.player.setSubState(12);
                        SpriteManager.player.setState(29);
                        SpriteManager.player.hitPoints = 0;
                        Game.levelDone = true;
                    } else {
                        setState(1);
                    }
                }
                break;
        }

    }

    /**
     * Exit for kinds 32 to 34. When the player enters its record box, it sends the player back to
     * a stored mode and position.
     */
    public final void updateExit() {
        if (integrityKey6 != Checksums.sums[6]) return;
        // Nothing happens on an update where frameTick is 1.
        if (frameTick == 1) return;
        if (overlapsWith(SpriteManager.player)) {
            // Field 17 enables the exit and is cleared after use, so each exit fires once until
            // something sets the field again. Fields 14 to 16 become the return X, Y and mode.
            if (getProp(16401) != 0 && SpriteManager.player.subState!=12) {
                SpriteManager.player.resetPosition(20480);
                SpriteManager.player.faceTowards(this);
                SpriteManager.player.setSubState(0);
                SpriteManager.player.setState(1);
                Game.changeMode(14);
                Game.returnX = getProp(16398);
                Game.returnY = getProp(16399);
                Game.returnMode = getProp(16400);
                InputState.clear();
                setProp((short) 16401, 0);
            // The mode-specific flags depend on this exit's position. In mode 2, beyond 200 tile
            // heights in X sets winFlagA. In mode 3, below 48 tile heights, and in mode 5, left of
            // 15 tile heights, endFlag is set. In mode 6, winFlagB is always set.
            if (Game.mode == 2 && posX > ((200*TileMap.tileHeight)) << 8)
                    winFlagA = true;

                else if (Game.mode == 3 && posY > (48*TileMap.tileHeight) << 8) {
                    endFlag = true;
                }
                else if (Game.mode == 5 && posX <( TileMap.tileHeight*15) << 8) endFlag = true;
                if(Game.mode==6)
                winFlagB = true;

            }
        }
    }

    /**
     * Patrol actor for kind 1, driven by sub-state. 1 idles, 3 is alerted, 4 chooses moves, 5 is
     * knocked down, 6 attacks, 7 reacts to a hit and 10 dies.
     */
    public final void updatePatrol() {
        if (integrityKey0 != Checksums.sums[0]) return;
        stateTimer += getTickStep();
        nextState = state;
        PlayerController playerController = SpriteManager.player;
        int previousSubState = subState;
        if (hitPoints > 0) {
            claimNearestSide();

            if (isNearPlayer()) {
                claimInView();
            }
        }
        boolean touching = overlapsActor(playerController);


        switch (subState) {
            case 1:
                // Sub-state 1 sets idle state 0 only when the actor has no partner. Seeing or
                // touching the player moves it to alert sub-state 3.
                if (isNearPlayer() || touching) {
                    subState = 3;

                } else {if (partner == null)
                    nextState = 0;

                }

                break;

            case 3:
                // stateTimer restarts at 0 on a sub-state change and steps by 3 or 1, so 9 is
                // reached exactly once in either mode. Effect 7 appears above the head on the
                // third normal update, and the alert ends at 18.
                if (stateTimer == 9) {
                    spawn(8, 7, posX, posY + ((bounds[1] - 15) << 8), false);
                }
                if (stateTimer >= 18) {
                    subState = 4;
                    nextState = 0;
                }
                if (!isBehind(SpriteManager.player)) {
                    turnAround();
                }
                break;
            case 4:
                SpriteManager.moveCurrent(0);
                if (isNearPlayer()) {
                   // More than 35 pixels away with ground ahead, it walks in state 2. Closer than
                   // that, it idles until 36 timer units pass, unless isWaiting is set, and then
                   // attacks in sub-state 6. The attack uses state 3, clearing isWaiting, when the
                   // player is lower or in sub-state 16.
                   if(horizontalGap(playerController) > 35&&groundAhead) nextState = 2;
                    else if (stateTimer <= 36 && !isWaiting) nextState = 0;
                    else {
                        subState = 6;
                        if (((posY >> 8) + bounds[1]) < (playerController.posY >> 8) || playerController.subState == 16) {
                            nextState = 3;
                            isWaiting = false;
                        }

                    }


                } else subState = 1;

                break;
            case 5:

                if (hasFlag(1207959552)) {
                    // In a knock-down, state 11 ends into a locked state 9. The end of state 9
                    // unlocks the actor and sets isWaiting so it may attack at once.
                    if (state == 11) {
                        isLocked = true;
                        nextState = 9;
                    } else if (state == 9) {
                        isLocked = false;
                        subState = 4;
                        isWaiting = true;
                        nextState=0;
                    }

                }

                break;
            case 6:
                if(hasFlag(1207959552)) {
                subState = 4;
                nextState = 0;
                }
                else
                { if (touchesPlayer()) {
                    // takeHit is called with 15 on every update of contact during the attack.
                    playerController.takeHit(this, 15);
                }
                }
                break;
            case 7:
                // Hit reactions come from takeHit. State 10 is the heavier one: it spawns effect 1
                // on frame 2 and, when it ends, leads to knock-down sub-state 5. Any other
                // reaction returns to sub-state 4.
                if (state == 10 && frame == 2) {
                    spawn(8, 1, posX, posY, getFacing() == -1);
                }
                if (hasFlag(1207959552)) {
                    if (state == 5) {
                        subState = 10;
                        hitPoints = 0;
                    } else if (state == 10) {
                        subState = 5;
                        nextState = 11;


                    } else {subState =4;
                        nextState = 0;}
                }

                break;
            case 10:
                // On death, state 10 finishes into 11. When 11 ends, the partner's spawnA slot and
                // idleTicks are reset so a replacement can appear, and the actor is removed.
                if (hasFlag(1207959552)) {
                    if (state == 10) {
                        nextState = 11;
                    } else {
                        if (partner != null) {
                            partner.idleTicks = 0;
                            partner.spawnA = null;
                        }
                        despawn(false);
                    }
                }
                break;
        }
        if (previousSubState != subState) {
            stateTimer = 0;
        }

        if (nextState != state) {
            setState(nextState);
        }

        SpriteManager.moveCurrent(0);
        if ((wallAhead || !groundAhead) && velX * getFacing() > 0 || (wallBehind || !groundBehind) && velX * getFacing() < 0) velX = accX = 0;
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Same motion step as the state machines, but the position change goes through moveBy so tiles
     * stop the actor.
     */
    public final void moveWithSlide() {
        if (integrityKey6 != Checksums.sums[6]) return;
        moveBy(scaleSpeed(velX), scaleSpeed(velY));
        velX += scaleSpeed(accX);
        velY += scaleSpeed(accY);
    }

    /**
     * Trap for kind 22. States 0 to 2 arm it and then hurt on contact. States 3 to 5 wait for the
     * player, drop, and hurt until their animation ends.
     */
    public final void updateTrigger() {
        if (integrityKey5 != Checksums.sums[5]) return;
        stateTimer += getTickStep();
        switch (state) {
            case 0:
                // While the player is outside the record box, the idle animation restarts on every
                // update and the trap arms. Once armed, it fires only after the player has stayed
                // inside for a whole animation.
                if (!overlapsWith(SpriteManager.player)) {
                    wasTriggered = true;
                    setState(0);
                    break;
                }
                if (wasTriggered && hasFlag(1207959552)) {
                    setState(1);
                }
                break;
            case 1:
                if (hasFlag(1207959552)) {
                    setState(2);
                }
                break;
            case 2:
                if (overlapsActor(SpriteManager.player)) {
                    SpriteManager.player.takeHit(this, 3);
                    stateTimer = 0;
                    // Writing 2 to record field 7 stores state 2 as the persisted state that
                    // initFromRecord reads back.
                    setProp((short) 16391, 2);
                }
                break;
            case 3:
                // State 3 with no vertical speed waits for the player. After 60 timer units in
                // state 4, about 20 normal updates, it falls at 12 pixels per update with 1 pixel
                // of gravity per update.
                if (velY == 0) {
                    if (overlapsWith(SpriteManager.player)) {
                        setState(4);
                        stateTimer = 0;
                    }
                    break;
                }
                if (velY > 0) {
                    SpriteManager.moveCurrent(0);
                    if (overlapsActor(SpriteManager.player)) {
                        SpriteManager.player.takeHit(this, 10);
                        stateTimer = 0;
                    }
                    if (groundHit) {
                        setState(5);
                    }
                }
                break;
            case 4:
                if (stateTimer > 60) {
                    setState(3);
                    velY = 3072;
                    accY = 256;
                }
                break;
            case 5:
                if (overlapsActor(SpriteManager.player)) {
                    SpriteManager.player.takeHit(this, 10);
                    stateTimer = 0;
                }
                if (hasFlag(1207959552)) {
                    despawn(false);
                }
                break;
            default:
                break;
        }
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Chooses edges by facing. Each actor uses edge 8 when the other one is on the side it faces,
     * as isBehind reports, and edge 9 otherwise.
     */
    public final int relativeOffset(Actor a) {
        if (integrityKey6 != Checksums.sums[6]) return 0;
        return offsetOf(isBehind(a) ? (short) 8 : (short) 9, a, a.isBehind(this) ? (short) 8 : (short) 9);
    }

    /**
     * Competes for the player's leftTarget or rightTarget. The side comes from comparing body-box
     * centers, and the slot is taken unless its holder is at least as close to the player by
     * approxDistance.
     */
    public final void claimNearestSide() {
        if (integrityKey2 != Checksums.sums[2]) return;
        Actor t;
        PlayerController p = SpriteManager.player;
        boolean left;
        // (left + right) << 7 is the box center offset in 8.8. Offsets -10 and 10 give 0, and
        // offsets 0 and 20 give 10 << 8.
        if (left = ((posX + ((bounds[2] + bounds[0]) << 7)) < (p.posX + ((p.bounds[2] + p.bounds[0]) << 7)))) {
            t = p.leftTarget;
        } else t = p.rightTarget;
        if (t != null && (SpriteManager.approxDistance(p.posX - t.posX, p.posY - t.posY) <= SpriteManager.approxDistance(p.posX - this.posX, p.posY - this.posY))) {
            return;
        }
        if (left) {
            p.leftTarget = this;
        } else {
            p.rightTarget = this;
        }

    }

    /**
     * Only actors whose pixel position lies inside viewRect qualify. The slots are chosen by the X
     * side relative to the player, named frontTarget and backTarget.
     */
    public final void claimInView() {
        if (integrityKey6 != Checksums.sums[6]) return;
        int px = posX >> 8, py = posY >> 8;
        int left = SpriteManager.viewRect[0], right = SpriteManager.viewRect[2];
        if (px < left || px > right) return;
        int top = SpriteManager.viewRect[1], bottom = SpriteManager.viewRect[3];
        if (py < top || py > bottom) return;
        Actor t;
        PlayerController p = SpriteManager.player;
        // The side is chosen by posX alone, not by the box center as in claimNearestSide. A tie in
        // distance keeps the current holder.
        if (posX < p.posX) {
            t = p.frontTarget;
        } else t = p.backTarget;
        if (t != null && (SpriteManager.approxDistance(p.posX - t.posX, p.posY - t.posY) <= SpriteManager.approxDistance(p.posX - this.posX, p.posY - this.posY))) {
            return;
        }
        if ((posX < p.posX)) {
            p.frontTarget = this;
        } else {
            p.backTarget = this;

        }

    }

    /**
     * current must be set first because countFreeCells and computeSlideTiles read
     * SpriteManager.current's kind and velY while moveBy slides the actor.
     */
    public final void resetPosition(int dy) {
        if (integrityKey6 != Checksums.sums[6]) return;
        SpriteManager.setCurrent(this);
        moveBy(0, dy);
    }

    /**
     * Draws screen overlays for kinds 0 and 31, then the animation frame at the actor's screen
     * position, which is its world pixel position minus the camera.
     */
    public final void draw(Graphics g) {
        if (integrityKey1 != Checksums.sums[1]) return;
        if (animIndex < 0) return;
        AnimSet anim = Game.anims[animIndex];
        switch (kind) {

            case 0:

                // While the player is in state 38 and the launcher is not ready, this draws a
                // charge bar and a red line from this actor's attack box corner to the launcher's.
                if (SpriteManager.player.state == 38&&!SpriteManager.player.launcher.spawnReady) {
                    g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);

                    g.setColor(255);
                    // The bar frame is maxLaunchCharge tall with its bottom at y 160, and the fill
                    // grows upward from 160 by launchCharge pixels.
                    g.drawRect(120, 160 - PlayerController.maxLaunchCharge, 10, PlayerController.maxLaunchCharge);
                    g.fillRect(120, 160 - SpriteManager.player.launchCharge, 10, SpriteManager.player.launchCharge);
                    g.setColor(0x00ff0000);
                    g.drawLine((posX >> 8) + bounds[4] - SpriteManager.cameraX, (posY >> 8) + bounds[5] - SpriteManager.cameraY, (((SpriteManager.player.launcher.posX) >> 8) + SpriteManager.player.launcher.bounds[4] - SpriteManager.cameraX), (((SpriteManager.player.launcher.posY) >> 8) + SpriteManager.player.launcher.bounds[5] - SpriteManager.cameraY));
                    g.drawLine((posX >> 8) + bounds[4] - SpriteManager.cameraX, (posY >> 8) + bounds[5] - SpriteManager.cameraY + 1, (((SpriteManager.player.launcher.posX) >> 8) + SpriteManager.player.launcher.bounds[4] - SpriteManager.cameraX), (((SpriteManager.player.launcher.posY) >> 8) + SpriteManager.player.launcher.bounds[5] - SpriteManager.cameraY + 1));
                    g.drawLine((posX >> 8) + bounds[4] - SpriteManager.cameraX, (posY >> 8) + bounds[5] - SpriteManager.cameraY + 1, (((SpriteManager.player.launcher.posX) >> 8) + SpriteManager.player.launcher.bounds[4] - SpriteManager.cameraX), (((SpriteManager.player.launcher.posY) >> 8) + SpriteManager.player.launcher.bounds[5] - SpriteManager.cameraY + 1));
                }
                // Clearing launcher here means updateLauncher must set it again before the next
                // draw.
                SpriteManager.player.launcher = null;

                g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
                if (hitPoints > 0&&Game.stage==6) {
                    g.setColor(0x00ff0000);

                    if (startedAt > 0) {
                        // Both branches give ten minutes. The text is minutes:seconds without zero
                        // padding, so 125000 ms remaining shows 2:5.
                        long remaining = ((Game.mode == 3) ? 60 * 10 * 1000L : 60 * 10 * 1000L) - (System.currentTimeMillis() - startedAt);
                        g.drawString(remaining / 60000
                                + ":" + (remaining % 60000) / 1000, TileMap.viewWidth, 0, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                if (hitPoints > 0) {
                    // While the player is locked after a hit, each draw counts hitTimer down and
                    // unlocks the player at 0. On even counts the method returns before drawing,
                    // so the actor blinks every other draw.
                    if (SpriteManager.player.isLocked) {
                        PlayerController.hitTimer--;
                        if (PlayerController.hitTimer <= 0) {
                            SpriteManager.player.isLocked = false;
                            PlayerController.hitTimer = 0;
                        }
                        if ((PlayerController.hitTimer % 2 == 0)) {
                            return;
                        }
                    }
                }
                break;
            case 31:

                g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
                if (state == 1 || state == 2) {
                    g.setColor(0x00ff0000);

                    // The timed event shows a 40-pixel bar under itself, filled 2 pixels per 5 hit
                    // points and full at 100, along with its remaining time.
                    g.drawRect((posX >> 8) - 20 - SpriteManager.cameraX, (posY >> 8) + 15 - SpriteManager.cameraY, 20 * 2, 6);
                    g.fillRect((posX >> 8) - 20 - SpriteManager.cameraX, (posY >> 8) + 15 - SpriteManager.cameraY, (hitPoints / 5) * 2, 6);
                    long remaining = timeLimit - (System.currentTimeMillis() - startTime);
                    g.drawString(remaining / 60000
                            + ":" + (remaining % 60000) / 1000, TileMap.viewWidth, 0, Graphics.TOP | Graphics.RIGHT);

                }
                break;
        }
        try {
            // Failures inside the animation draw are printed and not rethrown.
            anim.draw(g, state, frame, (posX >> 8) - SpriteManager.cameraX, (posY >> 8) - SpriteManager.cameraY, hasFlag(-2147483647));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The new actor is reset before the facing is set, so resetState works with the default
     * facing. The state is then applied again after the facing, so boxes and velocity come out
     * mirrored correctly. A value of -1 for state keeps the allocator's state.
     */
    public static final Actor spawn(int kind, int state, int x, int y, boolean facingLeft) {
        if (integrityKey3 != Checksums.sums[3]) return null;
        Actor actor;
        // Returns null when no slot is free, so callers check the result before using it.
        if ((actor = SpriteManager.allocate(-1, true)) == null) return null;
        actor.posX = x;
        actor.posY = y;
        actor.kind = kind;
        if (state != -1) actor.state = state;
        actor.animIndex = (kind < 0) ? -1 : Game.kindAnim[actor.kind];

        actor.resetState();
        actor.setFacing(facingLeft ? -1 : 1);
        if (state != -1) actor.setState(state);
        // Bit 0x8 marks the actor as spawned at runtime. updateLaunchedShot and updateBlock clear
        // it to release the actor.
        actor.setFlag(-2147483640);
        return actor;
    }

    /**
     * Advances the current state's animation by one update. It sets the finished flag at the end
     * of the sequence and then either loops or holds the last frame.
     */
    public final void advanceFrame() {
        if (integrityKey4 != Checksums.sums[4]) return;
        if (animIndex < 0) return;
        if (state < 0) return;
        AnimSet anim = Game.anims[animIndex];
        frameTick++;
        short index = anim.stateIndex[state];

        // Each frame has two entries in frameData, starting at stateIndex[state]. Bits 10 to 14 of
        // the first entry give the frame's duration in updates, which is tripled in dirty mode to
        // match the slower motion.
        int frameTicks = (anim.frameData[index + (frame << 1)] >> 10) & 0x1f;

        int ticks = (SpriteManager.dirty) ? frameTicks * 3 : frameTicks;
        if (frameTick < ticks) {
            return;
        }
        frameTick = 0;
        if (++frame < anim.frameCounts[state]) {
            applyFrameBox();
            return;
        }
        // Passing the last frame sets the finished flag that the state machines poll. With the
        // hold flag the last frame stays; otherwise playback wraps to frame 0. The flag stays set
        // until setState or a machine clears it.
        setFlag(1207959552);
        if (hasFlag(1140850688)) {
            frame--;
            return;
        }
        frame = 0;
        applyFrameBox();
    }

    /**
     * The bounds layout is 0 to 3 for the body box (left, top, right, bottom), 4 to 7 for the
     * attack box, and 8 and 9 for the body's leading and trailing edges. If getFrameBox throws, body
     * stays null and the next line throws outside the catch.
     */
    public final void applyFrameBox() {
        if (integrityKey0 != Checksums.sums[0]) return;
        short[] body = null;
        short[] attack = null;
        try {
            AnimSet anim = Game.anims[animIndex];
            body = anim.getFrameBox(1, state, frame);
            attack = anim.getFrameBox(2, state, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Vertical values are copied as they are. When the actor faces left, the horizontal edges
        // are negated and swapped so the box mirrors around the origin: body left -5 and right 12
        // become left -12 and right 5.
        setBoxValue(1, body[1]);
        setBoxValue(3, body[3]);
        setBoxValue(5, attack[1]);
        setBoxValue(7, attack[3]);
        if (hasFlag(-2147483647)) {
            setBoxValue(0, -body[2]);
            setBoxValue(2, -body[0]);
            setBoxValue(4, -attack[2]);
            setBoxValue(6, -attack[0]);
            setBoxValue(8, -body[2]);
            setBoxValue(9, -body[0]);
        } else {
            setBoxValue(0, body[0]);
            setBoxValue(2, body[2]);
            setBoxValue(4, attack[0]);
            setBoxValue(6, attack[2]);
            setBoxValue(8, body[2]);
            setBoxValue(9, body[0]);
        }


    }

    /**
     * This finds the closest actor of the given kind, or in the group mask, within range pixels
     * when range > 0. A positive sideX or sideY limits the search to the positive side on X or Y,
     * a negative one to the negative side, and 0 allows both sides.
     */
    public final Actor findNearestTarget(int kind, int mask, int range, int sideX, int sideY) {
        if (integrityKey1 != Checksums.sums[1]) return null;
        Actor nearest = null;
        // Ranges compare pixel distances from approxDistance of the 8.8 offsets shifted down. A
        // side limit is an open interval, so an actor at exactly the same X or Y is excluded when
        // that side is limited.
        int best = ((range > 0) ? range : Integer.MAX_VALUE), lowY, lowX, highY, highX;
        lowY = lowX = highY = highX = 0;
        if (sideX >= 0) highX = Integer.MAX_VALUE;
        if (sideX <= 0) lowX = Integer.MIN_VALUE;
        if (sideY >= 0) highY = Integer.MAX_VALUE;
        if (sideY <= 0) lowY = Integer.MIN_VALUE;
        Actor a;
        int dx, dy;
        for (int slot = SpriteManager.head; slot >= 0; slot = SpriteManager.nextIndex[slot]) {
            a = SpriteManager.sprites[slot];
            try {
                // Comparing slot indices keeps this actor out of its own search.
                if ((a.kind == kind || 0 != (mask & Game.kindMask[a.kind])) && (a.slotIndex != this.slotIndex)) {
                    dx = (a.posX - posX);
                    dy = (a.posY - posY);
                    int distance;
                    if ((dx > lowX && dx < highX) && (dy > lowY && dy < highY) && (((distance = SpriteManager.approxDistance(dx >> 8, dy >> 8)) < best))) {
                        nearest = a;
                        best = distance;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return nearest;
    }

    /**
     * Copies the body box for boundType 1, or the attack box for any other value, and translates
     * it to world pixels.
     */
    public final void copyBox(int boundType, short[] result) {
        if (integrityKey2 != Checksums.sums[2]) return;
        int offset = (boundType == 1) ? 0 : 4;
        System.arraycopy(bounds, offset, result, 0, 4);
        SpriteManager.translate(result, (posX) >> 8, (posY) >> 8);
    }

    /**
     * Unlike overlapsActor, this tests a's body box against this actor's record box from the level
     * data, so a zone need not match the animation.
     */
    public final boolean overlapsWith(Actor a) {
        if (integrityKey2 != Checksums.sums[2]) return false;
        a.copyBox(1, rectA);

        SpriteManager.readBounds(recordIndex, rectB);
        return SpriteManager.intersects(rectA, rectB);
    }

    public final void setBoxValue(int boundOffset, int value) {
        if (integrityKey2 != Checksums.sums[2]) return;
        bounds[boundOffset] = (short) value;
    }

    public final boolean hasFlag(int mask) {
        if (integrityKey3 != Checksums.sums[3]) return false;
        // the two top bits of a mask are ignored
        int bits = mask & 0x3fffffff;
        // True only when every bit of the mask is set. For example, -2147483640, which is
        // 0x80000008, tests bit 0x8.
        if ((stateFlags & bits) == bits) {
            return true;
        }
        return false;
    }

    public final void setFlag(int mask) {
        if (integrityKey2 != Checksums.sums[2]) return;
        stateFlags |= mask & 0x3fffffff;
    }

    public final void clearFlag(int mask) {
        if (integrityKey6 != Checksums.sums[6]) return;
        stateFlags &= ~(mask & 0x3fffffff);
    }

    /**
     * The low byte of key selects the field in this actor's record, so 16399 writes field 15.
     * Values are stored as shorts.
     */
    public final void setProp(short key, int value) {
        if (integrityKey7 != Checksums.sums[7]) return;
        if (recordIndex >= 0) {
            SpriteManager.buffer[(key & 0xff) + SpriteManager.bufferOffsets[recordIndex]] = (short) value;
        }
    }

    /**
     * Reads field key & 0xff of the record. Actors without a record get 0.
     */
    public final short getProp(int key) {
        if (integrityKey0 != Checksums.sums[0]) return 0;
        if (recordIndex < 0) {
            return 0;
        }
        return SpriteManager.buffer[(key & 0xff) + SpriteManager.bufferOffsets[recordIndex]];
    }

    public final void turnAround() {
        if (integrityKey2 != Checksums.sums[2]) return;
        short left = bounds[0];
        short right = bounds[2];
        // posX moves by left + right pixels so the mirrored body box covers the same pixels. At x
        // 100 with left -5 and right 15, the box spans 95 to 115; after the turn posX is 110, and
        // the box of -15 to 5 still spans 95 to 115.
        posX += left + right << 8;
        setBoxValue(0, -right);
        setBoxValue(2, -left);
        short hitLeft = bounds[8];
        short hitRight = bounds[9];
        // Edges 8 and 9 are negated in place, not swapped.
        setBoxValue(8, -hitLeft);
        setBoxValue(9, -hitRight);
        short attackLeft = bounds[4];
        short attackRight = bounds[6];
        setBoxValue(4, -attackRight);
        setBoxValue(6, -attackLeft);
        setFacing(-getFacing());
        // Velocity and acceleration flip with the facing, so motion continues in the new
        // direction.
        velX = -velX;
        accX = -accX;
    }

    public final boolean overlapsActor(Actor a) {
        if (integrityKey1 != Checksums.sums[1]) return false;
        copyBox(1, rectA);
        a.copyBox(1, rectB);
        return SpriteManager.intersects(rectA, rectB);
    }

    /**
     * Stores the state even for actors with no animation. For an animated actor with a
     * non-negative state, it restarts at frame 0, clears the finished flag and applies the first
     * frame's boxes. The state's velocity loads only if 0x02000000 was set before the call, and
     * the flag is then set again, so clearing it keeps the current velocity for exactly one
     * setState.
     */
    public final void setState(int state) {
        if (integrityKey1 != Checksums.sums[1]) return;
        this.state = state;
        if (animIndex >= 0 && state >= 0) {
            frame = 0;
            frameTick = 0;
            clearFlag(1207959552);
            applyFrameBox();
            if (hasFlag(1107296256)) {
                loadStateVelocity();
            }
            setFlag(1107296256);
        }
    }

    /**
     * Each state has a five-byte motion entry. The first four bytes give velX, velY, accX and accY
     * in whole pixels, shifted into 8.8, and the X values are negated for an actor facing left.
     */
    public final void loadStateVelocity() {
        if (integrityKey6 != Checksums.sums[6]) return;
        AnimSet anim = Game.anims[animIndex];
        byte[] motion = anim.motionData;
        int i = anim.motionIndex[state] * 5;
        velX = motion[i + 0] << 8;
        velY = motion[i + 1] << 8;
        accX = motion[i + 2] << 8;
        accY = motion[i + 3] << 8;
        if (hasFlag(-2147483647)) {
            velX = -velX;
            accX = -accX;
        }
    }

    /**
     * A negative direction faces left and a positive one faces right. 0 leaves the facing
     * unchanged, so faceTowards keeps it when both actors share the same posX.
     */
    public final void setFacing(int direction) {
        if (integrityKey7 != Checksums.sums[7]) return;
        if (direction < 0) {
            setFlag(-2147483647);
            return;
        }
        if (direction > 0) {
            clearFlag(-2147483647);
        }
    }

    public final void faceTowards(Actor a) {
        if (integrityKey3 != Checksums.sums[3]) return;
        setFacing(a.posX - posX);
    }

    public final int getFacing() {
        if (integrityKey0 != Checksums.sums[0]) return 0;
        if (hasFlag(-2147483647)) {
            return -1;
        }
        return 1;
    }

    /**
     * True when a lies on the side this actor faces. XOR with 1 keeps a negative difference
     * negative, and XOR with -1 flips the sign bit. So an actor facing right gets true for a to
     * its right, and one facing left gets true for a to its left or at the same X.
     */
    public final boolean isBehind(Actor a) {
        if (integrityKey0 != Checksums.sums[0]) return false;
        if (((posX - a.posX) ^ getFacing()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * In dirty mode, speeds are divided by 3, truncating toward zero so 5 gives 1, and getTickStep
     * adds 1 instead of 3. Timers and motion therefore slow down together.
     */
    public final int scaleSpeed(int value) {
        if (integrityKey3 != Checksums.sums[3]) return 0;
        return SpriteManager.dirty ? value / 3 : value;
    }

    public final int getTickStep() {
        if (integrityKey4 != Checksums.sums[4]) return 0;
        return SpriteManager.dirty ? 1 : 3;
    }

    /**
     * The record stores the actor's persisted fields: flags at field 2, kind at 0, position in
     * pixels at 8 and 9, animation at 6 and state at 7. The flag word is read first because an
     * actor already marked despawned (bit 0x2) is refused unless isPlayer is true.
     */
    public final boolean initFromRecord(int slot, int record, boolean isPlayer) {
        // A negative record makes an actor with no record and bit 0x8 set, the same bit that spawn
        // sets. slotIndex is set only when the method returns true.
        if (integrityKey4 != Checksums.sums[4]) return false;
        if ((recordIndex = record) >= 0) {

            stateFlags = getProp(16386);
            if (!isPlayer && hasFlag(-2147483646)) {
                return false;
            }
            kind = getProp(16384);
            posX = getProp(16392) << 8;
            posY = getProp(16393) << 8;
            animIndex = getProp(16390);
            state = getProp(16391);

        } else {

            stateFlags = -2147483640;
        }

        slotIndex = slot;
        return true;
    }

    /**
     * Keeps the pixel edge named by boxX, and by boxY, fixed in the world while the new state's
     * frame box replaces bounds. A value of -1 leaves that axis alone. For example, bounds[8]
     * changing from 10 to 14 at pixel 100 moves posX to 96, so the edge stays at 110.
     */
    public final void changeStateWithOffset(int newState, short boxX, short boxY) {
        if (integrityKey3 != Checksums.sums[3]) return;
        if (boxX != -1) posX += (bounds[boxX] << 8);
        if (boxY != -1) posY += (bounds[boxY] << 8);
        nextState = newState;
        setState(newState);
        if (boxX != -1) posX -= (bounds[boxX] << 8);
        if (boxY != -1) posY -= (bounds[boxY] << 8);
    }

    /**
     * Also restarts stateTimer. Machines that assign subState directly rely on their own reset at
     * the end of the update instead.
     */
    public void setSubState(int sub) {
        if (integrityKey4 != Checksums.sums[4]) return;
        prevSubState = subState;
        subState = sub;
        stateTimer = 0;
    }

    /**
     * Applies damage by kind and starts the matching reaction. It returns false when the actor is
     * locked, when a kind 1 is already in sub-state 10, or when a kind 2 is hit during player
     * states 58 and 59. Every other case returns true, including kinds with no case.
     */
    public boolean takeHit(Actor attacker, int damage) {
        if (integrityKey3 != Checksums.sums[3]) return false;
        if(isLocked) return false;
        switch (kind) {

            case 1:
                if (subState == 10) return false;
                if (state == 10) return true;
                hitPoints -= damage;
                setFacing(-SpriteManager.player.getFacing());
                if (hitPoints <= 0) {
                    setSubState(10);
                    setState(10);
                } else {
                    setSubState(7);
                    // A hit from an attacker in state 65 on frame 5 gives the heavier reaction
                    // state.
                    if (attacker.state == 65 && attacker.frame == 5) {

                        setState(10);
                    } else {
                        setState(4);
                    }
                }
                break;
            case 2:
                if (SpriteManager.player.state == 58 || SpriteManager.player.state == 59) {
                    setState(21);
                    return false;
                }
                hitPoints -= damage;
                setFacing(-SpriteManager.player.getFacing());
                if (hitPoints <= 0) {
                    setSubState(10);
                    setState(32);
                } else {
                    if (attacker.state == 65 && attacker.frame == 5) setState(32);
                    else setState(27);

                }
                break;
            case 3:
                // A kind 3 already in its fall state 47 takes no more damage.
                if(this.state==47)return true;
                hitPoints -= damage;
                setFacing(-SpriteManager.player.getFacing());
                if (hitPoints <= 0) {
                    setState(47);
                } else {
                    if (attacker.state == 65 && attacker.frame == 5) setState(47);
                    else setState(41);

                }
                break;
            // Kinds 5 and 10 lose no hit points. Any hit sends them straight to states 20 and 1.
            case 5:
                setState(20);
                break;
            case 10:
                setState(1);
                break;
            case 25:

                hitPoints -= damage;
                if (hitPoints <= 0) {
                    setState(2);
                    // A broken kind 25 drops a pickup 8 pixels lower. It is state 3, which refills
                    // hit points in updateEffect, when field 15 is set, and otherwise state 4,
                    // which raises the level.
                    spawn(8, getProp(16399) != 0 ? 3 : 4, posX, posY + 2048, getFacing() == -1);
                } else setState(1);
                break;
            case 28:

                hitPoints -= damage;
                if (hitPoints <= 0) {
                    setState(2);
                } else setState(1);
                break;
            case 29:
                hitPoints -= damage;
                setFacing(-SpriteManager.player.getFacing());
                if (hitPoints <= 0) {
                    setSubState(10);
                    setState(9);
                } else {
                    setSubState(7);
                    setState(8);
                    if (attacker.state == 65 && attacker.frame == 5) {

                        turnFlag = true;
                    }
                }
                break;
            case 30:
                hitPoints -= damage;
                setFacing(-SpriteManager.player.getFacing());
                if (hitPoints <= 0) {
                    setSubState(8);
                    setState(11);
                } else {
                    setSubState(7);
                    setState(10);
                    // Hits within comboWindow updates of each other build comboCount. The fourth
                    // hit sets turnFlag so sub-state 7 attacks back at once, and the combo resets.
                    comboCount++;
                    comboTimer = comboWindow;
                    if (comboCount >= 4) {

                        turnFlag = true;
                        comboCount=comboTimer=0;

                    }
                }
                break;
            case 31:
                hitPoints -= damage;
                setState(2);
               return true;
        }
        return true;
    }


}
