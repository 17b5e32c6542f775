/**
 * Runs one input-driven actor each frame through a two-level state machine: subState picks a
 * handler, and each handler steers the animation state by writing nextState. updateBehavior wraps
 * updatePlayer with movement, arena clamping, camera aiming through applyMovement, clearing of the
 * per-frame neighbour slots, and the heat meter update. updatePlayer handles the respawn
 * countdown, timed and per-frame damage, and the dispatch on subState, then commits nextState once
 * and resolves wall and actor blocking through pendingFlags. Neighbour fields such as leftTarget,
 * frontTarget, grabTarget and touchedSprite are cleared every frame, so they must be filled again
 * before the next update. Static fields hold state the handlers share, such as the companion
 * actor, the heat meter, the arena lock and the hit timer; resetState must run first because it
 * spawns the companion that several handlers dereference.
 */
public final class PlayerController extends Actor {

    /**
     * Faced-side slots: findGrabTarget and handleAttackState use leftTarget when the 0x80000001
     * flag is set and rightTarget otherwise, while tryAttackHit tests both. updateBehavior nulls
     * them after the camera step, so they hold only what was set for the current frame.
     */
    public Actor leftTarget;
    public Actor rightTarget;
    /**
     * Set by tryAttackHit to whichever slot its hit box overlapped; handleAttackState places the
     * spark on it. It is never cleared, so it keeps the last actor hit.
     */
    public Actor hitTarget;
    /**
     * Neighbours used for camera centering, the hasTargets snapshot, nearTarget in handleWalkState
     * and the opening attack choice in setSubState(2). Both are nulled at the end of
     * updateBehavior.
     */
    public Actor frontTarget;
    public Actor backTarget;

    /**
     * Six boxes of four shorts (24 values), picked in findGrabTarget by offsetIndex << 2. They are
     * compared against the player's box after it is translated so x is relative to the target's
     * posX and y to the target's bottom edge.
     */
    public static final short[] grabBoxes = { -104, -1, 104, 0, -136, -1, 136, 0, -48, -128,
            48, -64, -16, -96, 16, 0, -56, -80, 56, 0, -80, 8, 80, 80 };
    /**
     * Inner boxes for offset indexes 0 and 1 only (eight values, two boxes); findGrabTarget
     * rejects the grab when the player also overlaps this box.
     */
    public static final short[] grabInnerBoxes = { -24, -1, 24, 1, -32, -1, 32, 1 };

    /**
     * When non-null, checkInteractions, handleVineState and substate 27 switch to the swing
     * substate 19, whose entry code reads its position and properties. updatePlayer nulls it at
     * the end of each frame.
     */
    public Actor grabTarget;
    /**
     * Set on entry to substate 19 when grabTarget's property 0x400F is 1. In handleSwingState it
     * replaces the button-driven release with an automatic one at tick 3 and disables the drop on
     * key 2.
     */
    public boolean chargingFlag;
    /**
     * InputState.dirBits captured at release time. At tick 12 the value 1 is replaced by the faced
     * jump key, and 32 sends the jump toward lower x; any other value goes toward higher x.
     */
    public int swingDir;
    /**
     * Sprite touched this frame. checkInteractions switches on its state: 0 enters the rail
     * substate 34, 1 the rope substate 20 and 2 substate 27. It is nulled at the end of
     * updatePlayer.
     */
    public Actor touchedSprite;
    /**
     * Pixel limits. On the rail lowBound and highBound are the x range and lockedY the fixed
     * height. On the rope lowBound is the top of the sprite's bounds, which handleRopeState uses
     * as the smallest posY while climbing.
     */
    public int lowBound;
    public int highBound;
    public int lockedY;
    /**
     * Actor found by tryGrab. heldIndex is the grabBoxes index that found it, and setSubState(23)
     * picks the hold sequence from it: 0 gives state 53, 2 gives 50 and 4 gives 56.
     */
    public Actor heldTarget;
    public int heldIndex;
    /**
     * Input window for chaining attacks: resetCooldown sets 6 and updatePlayer counts down. A
     * 0x4000 press while it is positive sets it to -1 and sets flag 0x40800000, which
     * handleAttackState needs to move to the next hit.
     */
    public int cooldown;
    /**
     * Bitmask read at the end of updatePlayer: 0x01 stops on a wall ahead, 0x02 on a wall behind,
     * any of the low three bits runs a move first, and 0x08 resolves overlap with a blocking
     * actor. setSubState resets it to 15, and several handlers set 0 or 8.
     */
    public int pendingFlags;
    /**
     * posY in 24.8 fixed point, taken on entry to substates 4 and 6.
     */
    public int jumpStartY;
    /**
     * Must be non-null before substate 30 is entered, because setSubState(30) and
     * handleLauncherState dereference it.
     */
    public Actor launcher;

    /**
     * Spawned anew by every resetState and moved by the grab, launcher and warp code. Its
     * 0x80000008 flag is toggled by those handlers.
     */
    public static Actor companion;
    /**
     * Heat meter: each hitsPerHeat successful hits in hitCount add one heat, up to heatMax. At
     * heatMax, heatTimer counts frames until heatCooldownMax resets the meter. Full heat unlocks
     * the finishing states in handleAttackState.
     */
    public static int heat;
    public static int heatMax = 6;
    public static int hitCount;
    public static int hitsPerHeat = 4;
    public static int heatCooldownMax = 130;
    public static int heatTimer;
    /**
     * When set, updateBehavior snaps posX and applyMovement clamps the camera to a window chosen
     * by Game.mode.
     */
    public static boolean arenaLocked;
    /**
     * While set, updatePlayer moves the companion to the camera target every frame in modes 1, 2,
     * 3 and 5.
     */
    public static boolean warpPending;

    /**
     * 100 + level * 16, for example 148 at level 3; resetState restores hitPoints to it.
     */
    public short maxHitPoints;

    public static int level;
    /**
     * Treated like groundHit by the walk, run, crouch, guard, hurt and back-step handlers, so
     * those do not start a fall while it is set.
     */
    public static boolean stuck;
    /**
     * Whether frontTarget or backTarget was set during the last update, taken in updateBehavior
     * just before both are nulled.
     */
    public static boolean hasTargets;

    /**
     * cameraCommand is one frame's override and is zeroed by applyMovement. cameraHint is the
     * default layout, which setSubState sets to 0x60C and some substates replace.
     */
    public int cameraCommand;
    public int cameraHint;
    /**
     * Filled by 0x4000 presses in substate 30 and clamped to 0..maxLaunchCharge. It drops back to
     * 0 whenever the player leaves substate 30 through the launcher handler or takeHit.
     */
    public int launchCharge;

    public static int maxLaunchCharge = 40;
    /**
     * Set to hitTimerDuration each time takeHit applies damage. It is zeroed in resetState and not
     * counted down here.
     */
    public static int hitTimer;
    public static int hitTimerDuration = 20;

    // Integrity keys; each handler does nothing unless its key matches Checksums.sums.
    public static int guardKey14 = 25718;
    public static int guardKey15 = 28093;
    public static int guardKey16 = 34326;
    public static int guardKey17 = 6461;

    /**
     * Puts the actor back at its spawn values: position and state come from getProp, the neighbour
     * slots are emptied before super.resetState, and the static meters are zeroed. It ends by
     * aiming the camera so the first frame starts from the new position.
     */
    @Override
    public final void resetState() {
        // Every handler begins with a guard comparing a static key to Checksums.sums. On a
        // mismatch the method does nothing and returns its neutral value (false, 0 or null).
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        stateFlags = 12;
        // getProp returns pixels; the shift by 8 converts them to the 24.8 fixed point used by
        // posX and posY.
        posX = getProp(16392) << 8;
        posY = getProp(16393) << 8;
        animIndex = Game.kindAnim[kind];
        state = getProp(16391);
        grabTarget = null;
        touchedSprite = null;
        frontTarget = backTarget = leftTarget = rightTarget = launcher = null;
        super.resetState();
        // One tile height, expressed in 24.8 fixed point.
        resetPosition(TileMap.tileHeight << 8);
        // setSubState(0) sets nextState to 1, and setState applies it at once instead of waiting
        // for the commit in updatePlayer.
        setSubState(0);
        setState(nextState);
        // The companion is spawned anew on each reset, and the static reference moves to the new
        // actor.
        companion = Actor.spawn(7, 6, 0, 0, false);
        companion.clearFlag(0x80000008);
        heat = 0;
        hitCount = 0;
        heatTimer = 0;
        hitTimer = 0;
        arenaLocked = false;
        warpPending = false;
        // hitPoints is set only after setSubState and setState, so those calls see the previous
        // value.
        maxHitPoints = (short) (100 + level * 16);
        hitPoints = maxHitPoints;
        launchCharge = 0;
        applyMovement();
    }

    /**
     * Per-frame entry. In order it moves the actor, runs the state machine, slides it, applies the
     * arena snap, aims the camera, clears the per-frame neighbour slots and updates heat.
     * updateHeat comes last so hits counted this frame already count.
     */
    @Override
    public final void updateBehavior() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        // Substate 25 moves posX and posY directly by 20 pixels per held key, so the normal move
        // and slide steps are skipped for it.
        if (subState != 25) {
            SpriteManager.moveCurrent(0);
        }
        updatePlayer();
        if (subState != 25) {
            moveWithSlide();
        }

        // While the arena is locked the player is snapped back when the collision box crosses a
        // mode-dependent edge. 95744 and 723456 are 24.8 fixed point, which is 374 and 2826 pixels.
        if (arenaLocked) {
            // copyBox(1, ...) writes the collision box in pixels; the smaller of its two x edges
            // is what the arena test compares.
            copyBox(1, rectA);
            int minX = Math.min(rectA[0], rectA[2]);
            if (Game.mode == 6) {
                if (minX > 384) {
                    posX = 95744;
                }
            } else if (minX < 2816) {
                posX = 723456;
            }
        }

        applyMovement();
        leftTarget = null;
        rightTarget = null;
        // Taken before the two slots are nulled, so hasTargets describes the frame that just ran.
        hasTargets = (frontTarget != null) || (backTarget != null);
        frontTarget = null;
        backTarget = null;
        updateHeat();
    }

    public final void applyMovement() {
        if (guardKey16 != Checksums.sums[16]) {
            return;
        }
        // The top byte of cameraCommand holds mode bits: 0x01000000 keeps the current camera X,
        // 0x02000000 keeps the current camera Y, and 0x80000000 lets the camera rise but never
        // drop. A nonzero cameraCommand with no mode bits is used as is.
        int highBits = cameraCommand & 0xFF000000;
        int cmd;
        if (cameraCommand != 0 && highBits == 0) {
            cmd = cameraCommand;
        } else {
            // Otherwise the low byte (vertical) and the second byte (horizontal) are each taken
            // from cameraCommand when set, else from cameraHint. For example, cameraCommand
            // 0x03000000 with cameraHint 0x60C gives cmd 0x0300060C.
            int lowByte = (cameraCommand & 0xFF) != 0 ? cameraCommand : cameraHint;
            int highWord = (cameraCommand & 0xFF00) != 0 ? cameraCommand : cameraHint;
            cmd = highBits | (lowByte & 0xFF) | (highWord & 0xFF00);
        }

        int targetY;
        if ((cmd & 0x02000000) != 0) {
            targetY = SpriteManager.targetY;
        } else {
            // Vertical layout: each step of the low byte away from 8 moves the camera 20 pixels.
            // The default hint 0x60C has low byte 12, giving a target 80 pixels above the player;
            // 0x602 gives 120 pixels below.
            targetY = (posY >> 8) - 20 * ((cmd & 0xFF) - 8);
            if ((cmd & 0x80000000) != 0 && SpriteManager.targetY < targetY) {
                targetY = SpriteManager.targetY;
            }
        }

        // With a neighbour present that is not kind 3, the horizontal byte is ignored and the
        // camera centres on the pair.
        if (frontTarget != null && frontTarget.kind != 3 || backTarget != null && backTarget.kind != 3) {
            // Center the camera between the player and the nearby target
            int centerX;
            if (frontTarget == null) {
                // The sum is shifted by 9, which halves it and converts it to pixels. For example,
                // posX 256000 and 260000 give 516000 >> 9 = 1007, between 1000 and 1015.
                centerX = backTarget.posX + posX >> 9;
            } else if (backTarget == null) {
                centerX = frontTarget.posX + posX >> 9;
            } else {
                // With both neighbours present the camera keeps the player's own x.
                centerX = posX >> 8;
            }
            SpriteManager.setCameraTarget(centerX, targetY);
        } else {
            int offsetX;
            if ((cmd & 0x01000000) != 0) {
                // Keeping the current camera X means choosing the offset that leaves posX >> 8
                // minus offsetX equal to the current targetX.
                offsetX = (posX >> 8) - SpriteManager.targetX;
            } else {
                // Horizontal lead of 15 pixels per step of the second byte away from 8. With hint
                // 0x60C, (0x600 - 0x800) >> 8 is -2, so the offset is -30 and the camera sits 30
                // pixels toward higher x; 0x807 gives no lead.
                offsetX = 15 * ((cmd & 0xFF00) - 0x800 >> 8);
            }
            // The horizontal lead is mirrored only when the offset came from cameraHint; an
            // explicit cameraCommand horizontal byte keeps its sign.
            if ((cmd & 0x01000000) == 0 && (cameraCommand & 0xFF00) == 0 && hasFlag(0x80000001)) {
                offsetX = -offsetX;
            }
            SpriteManager.setCameraTarget((posX >> 8) - offsetX, targetY);
        }
        // cameraCommand applies to a single frame; handlers set it again each tick if they need it.
        cameraCommand = 0;

        if (arenaLocked) {
            // While the arena is locked the camera X is clamped to a fixed window that depends on
            // Game.mode, in step with the posX snaps done in updateBehavior.
            if (Game.mode == 6) {
                if (SpriteManager.targetX > 264) {
                    SpriteManager.targetX = 264;
                }
            } else {
                if (SpriteManager.targetX < 2936) {
                    SpriteManager.targetX = 2936;
                }
                if (SpriteManager.targetX > 3080) {
                    SpriteManager.targetX = 3080;
                }
            }
        }
    }

    /**
     * Besides calling super.setSubState, every change resets cameraHint to 0x60C and pendingFlags
     * to 15, then sets the entry state and flags for the new substate. Substates without a case
     * keep the nextState chosen by the caller. Entries 19, 20, 23 and 30 dereference grabTarget,
     * touchedSprite, heldTarget and launcher, so those must be set first.
     */
    @Override
    public final void setSubState(int sub) {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        super.setSubState(sub);
        cameraHint = 0x60C;
        pendingFlags = 15;

        switch (sub) {
            case 0:
                nextState = 1;
                break;
            // The opening attack depends on the neighbour on the faced side: a kind 2 target not
            // in state 22 or 23 starts the 0x40 chain, anything else the 0x3A chain. resetCooldown
            // then opens a fresh six-frame input window.
            case 2: {
                Actor target;
                if (hasFlag(0x80000001)) {
                    target = frontTarget;
                } else {
                    target = backTarget;
                }
                if (target != null && target.kind == 2
                        && target.state != 22 && target.state != 23) {
                    nextState = 0x40;
                } else {
                    nextState = 0x3A;
                }
                resetCooldown();
                break;
            }
            case 4:
                nextState = 4;
                // jumpStartY records the height at jump start; the landing in substate 22 measures
                // fall distance from it.
                jumpStartY = posY;
                break;
            case 5:
                nextState = 8;
                break;
            case 6:
                nextState = 9;
                // A fall started from substate 6 measures its landing from here rather than from
                // the earlier jump.
                jumpStartY = posY;
                break;
            case 8:
                break;
            case 12:
                nextState = 0x1E;
                break;
            // The player snaps onto grabTarget. The later property reads choose the swing
            // behaviour: 0x400F set makes the release automatic, and 0x4010 mirrors into flag
            // 0x40002000, which sends the release at tick 9 to state 36. pendingFlags 0 stops all
            // blocking while attached.
            case 19:
                cameraHint = 0x609;
                clearFlag(0x44000000);
                setFlag(0x42000000);
                nextState = 0x22;
                posX = grabTarget.posX;
                posY = grabTarget.posY;
                clearFlag(0x40000200);
                clearFlag(0x40020000);
                chargingFlag = false;
                if (grabTarget.getProp(0x400F) == 1) {
                    // The turn flag 0x40000200 is set only when the target's 0x400E property, read
                    // as a boolean, differs from the player's 0x80000001 flag and its 0x4011
                    // property is 0.
                    if ((grabTarget.getProp(0x400E) == 1) != hasFlag(0x80000001)
                            && grabTarget.getProp(0x4011) == 0) {
                        setFlag(0x40000200);
                    } else {
                        clearFlag(0x40000200);
                    }
                    chargingFlag = true;
                }
                if (grabTarget.getProp(0x4010) == 1) {
                    setFlag(0x40002000);
                } else {
                    clearFlag(0x40002000);
                }
                pendingFlags = 0;
                break;
            case 20:
                // rectA[1] is the top of the touched sprite's bounds; handleRopeState keeps posY
                // at or below it.
                SpriteManager.readBounds(touchedSprite.recordIndex, rectA);
                lowBound = rectA[1];
                pendingFlags = 0;
                changeStateWithOffset(19, (short) -1, (short) 1);
                cameraHint = 0x807;
                clearFlag(0x40000200);
                break;
            case 21:
                nextState = 0x15;
                break;
            case 22: {
                Actor.spawn(8, 1, posX, posY, getFacing() == -1);
                // The fall is measured in 24.8 units: more than 0xA0 (160) pixels below jumpStartY
                // costs 10 hit points, and more than 0xC0 (192) pixels, or no hit points left,
                // ends in the death substate 12. takeHit applies the damage here but returns
                // before any hurt change, because the substate is already 22.
                if (posY > jumpStartY + 0xA0 * 256) {
                    takeHit(this, 10);
                }
                if (posY > jumpStartY + 0xC0 * 256 || hitPoints <= 0) {
                    hitPoints = 0;
                    setSubState(12);
                    setFlag(0x44000000);
                } else {
                    nextState = 7;
                    clearFlag(0x41000000);
                }
                break;
            }
            // Only indexes 0, 2 and 4 have a sequence. The calls shown use tryGrab(1), tryGrab(4)
            // and tryGrab(16), which can only yield those three indexes.
            case 23: {
                pendingFlags = 0;
                // group is lowered by 10 during a hold; states 52 and 56 restore it from
                // Game.kindGroup.
                group -= 10;
                switch (heldIndex) {
                    case 0:
                        nextState = 53;
                        break;
                    case 2:
                        nextState = 50;
                        setState(nextState);
                        // The velocity covers a quarter of the gap to the top of heldTarget's box
                        // per frame. handleHoldState state 50 waits four scaled ticks and then
                        // snaps the rest.
                        velX = (heldTarget.posX - posX) / 4;
                        velY = (heldTarget.posY - posY
                                + ((heldTarget.bounds[1] - bounds[3]) << 8)) / 4;
                        break;
                    case 4:
                        nextState = 56;
                        clearFlag(0x42000000);
                        setFlag(0x44000000);
                        break;
                }
                break;
            }
            case 27:
                cameraHint = 0x602;
                nextState = 39;
                clearFlag(0x44000000);
                break;
            case 28:
                clearFlag(0x44000000);
                nextState = 40;
                break;
            case 29:
                nextState = 23;
                clearFlag(0x44000000);
                clearFlag(0x40080000);
                break;
            case 30:
                // Flag 0x80000008 is set on the companion, and it is placed on the player for the
                // launcher pose, while the launcher itself is moved to its state 5.
                companion.setFlag(0x80000008);
                // The companion is placed 25 pixels below the top of the player's box. launcher
                // must be non-null; handleWalkState enters substate 30 only when it is.
                companion.posY = posY + ((bounds[1] - 25) << 8);
                companion.posX = posX;
                companion.state = 16;
                nextState = 38;
                launcher.setState(5);
                launcher.spawnReady = false;
                break;
            case 32:
                changeStateWithOffset(9, (short) 8, (short) 3);
                break;
            case 34:
                nextState = 44;
                clearFlag(0x44000000);
                cameraHint = 0x606;
                break;
        }
    }

    /**
     * Substate 29 handler. It drops to a ledge when there is no ground under the centre. On the
     * ground, state 23 lasts while key 1 is held and any other state ends at the animation flag
     * 0x48000000. Off the ground it falls in state 9.
     */
    public final void handleGuardState() {
        if (guardKey16 != Checksums.sums[16]) {
            return;
        }
        // ledgeBelow with no ground under the centre means the player stands over an edge: it
        // snaps to the ledge point, faces ledgeBelowDir and starts the drop (substate 15, state
        // 13). Flag 0x40008000 makes handleLedgeState wait for input once hanging.
        if (ledgeBelow && !groundCenter) {
            setFacing(ledgeBelowDir);
            posX = ledgeBelowX;
            posY = ledgeBelowY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
        }

        if (groundHit || stuck) {
            if (state == 23) {
                if (!InputState.held(1)) {
                    setSubState(0);
                }
            } else if (hasFlag(0x48000000)) {
                setSubState(0);
            }
        } else {
            setSubState(6);
            setState(9);
            // 16 * getFacing() << 8 is 16 pixels in 24.8 fixed point (4096), stepping the player
            // off the edge in the facing direction.
            posX += (16 * getFacing() << 8);
        }
    }

    /**
     * Carries heldTarget while holding it. In state 0x39 the player faces the target and stays
     * next to it, pushing the target instead when a wall is behind. A press of the forward jump
     * key or key 1 releases it into state 0x3F, which lands a zero-damage hit and then turns the
     * player away.
     */
    public final void handleGrabbedState() {
        if (guardKey16 != Checksums.sums[16]) {
            return;
        }
        companion.clearFlag(0x80000008);
        // The companion is shown 10 pixels below the top of the player's box before the ledge or
        // hold checks run, so it appears even on frames that leave this substate.
        companion.posY = posY + ((bounds[1] - 10) << 8);
        companion.posX = posX;
        companion.state = 2;

        if (ledgeBelow && !groundCenter) {
            setFacing(ledgeBelowDir);
            posX = ledgeBelowX;
            posY = ledgeBelowY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
        } else if (heldTarget == null) {
            setSubState(0);
        } else {
            if (state == 0x3F) {
                // tryAttackHit(0) deals no damage, but a successful takeHit on the target still
                // knocks it into state 26 and turns it.
                posX = offsetAway(heldTarget);
                if (tryAttackHit(0)) {
                    heldTarget.setState(26);
                    heldTarget.clearFlag(0x44000000);
                    heldTarget.turnAround();
                }
                if (hasFlag(0x48000000)) {
                    turnAround();
                    // The bracket adds bounds[8] and bounds[9] before the shift, so the step is
                    // half their sum in pixels.
                    posX += (bounds[8] + bounds[9] << 8) / 2;
                    setSubState(0);
                    heldTarget = null;
                }
            } else if (state == 0x39) {
                faceTowards(heldTarget);
                applyFrameBox();
                posX = offsetToward(heldTarget);
                SpriteManager.moveCurrent(0);
                if (wallBehind) {
                    heldTarget.posX = heldTarget.offsetToward(this);
                }
                if (InputState.pressed(jumpKey(true) | 1)) {
                    heldTarget.setState(26);
                    heldTarget.stateTimer = 0;
                    heldTarget.isLocked = false;
                    nextState = 0x3F;
                    setFlag(0x44000000);
                    pendingFlags = 0;
                } else {
                    // The companion's flag, cleared at the top of this method, is set again on
                    // every state 0x39 frame without a release press.
                    companion.setFlag(0x80000008);
                }
            }
        }
    }

    /**
     * Substate 23 handler for the three grab sequences: 50 to 52 when landing on a target, 53 to
     * 55 after a ground grab, and 56 after a grab from the vine. armed is read once, so all cases
     * test the animation flag as it was on entry.
     */
    public final void handleHoldState() {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        boolean armed = hasFlag(0x48000000);

        switch (state) {
            case 50:
                // Four ticks scaled by getTickStep, matching the quarter-gap velocity set on
                // entry, after which the player is snapped to the top of the target's box.
                if (stateTimer >= 4 * getTickStep()) {
                    nextState = 51;
                    setState(nextState);
                    posY = heldTarget.posY + (heldTarget.bounds[1] << 8);
                    heldTarget.takeHit(this, 99);
                }
                break;
            case 51:
                if (armed) {
                    // -3 makes the player jump on toward a target ahead. -2 means findNearbyTarget
                    // already switched to the swing substate. Any other result (-1 or a target x)
                    // ends on state 52 with resetPosition.
                    int dir = findNearbyTarget();
                    if (dir == -3) {
                        setFlag(0x40000400);
                        setSubState(4);
                        nextState = 5;
                    } else if (dir != -2) {
                        nextState = 52;
                        // resetPosition receives 60 pixels in 24.8 fixed point.
                        resetPosition(60 * 256);
                    }
                }
                break;
            case 52:
                if (armed) {
                    group = Game.kindGroup[kind];
                    heldTarget = null;
                    setSubState(0);
                    clearFlag(0x41000000);
                }
                break;
            case 53:
                if (hasFlag(0x48000000)) {
                    nextState = 54;
                }
                break;
            case 54:
                if (hasFlag(0x48000000)) {
                    nextState = 55;
                    // Damage equal to the target's whole hit points.
                    heldTarget.takeHit(this, heldTarget.hitPoints);
                    setFlag(0x44000000);
                }
                break;
            case 55:
                if (hasFlag(0x48000000)) {
                    setSubState(0);
                    changeStateWithOffset(1, (short) 8, (short) 3);
                    clearFlag(0x44000000);
                }
                break;
            case 56: {
                boolean handled = tryLeaveVine();
                // The check is on tick 12 exactly, and after it heldTarget is null, so the hit
                // happens at most once.
                if (stateTimer == 12) {
                    group = Game.kindGroup[kind];
                    heldTarget.takeHit(this, 99);
                    heldTarget = null;
                }
                // tryLeaveVine is called every frame and returns false only while grabbing the
                // vine in the air. When the animation then ends, the player falls with velX saved
                // across the substate and state change and restored afterwards.
                if (armed && !handled) {
                    int savedVel = velX;
                    setSubState(6);
                    setState(nextState);
                    velX = savedVel;
                }
                break;
            }
        }
    }

    /**
     * Substate 34 handler for moving along a horizontal rail. posX is held to the pixel range
     * lowBound..highBound, tested with the position the current velocity would reach, and posY is
     * pinned to lockedY. States: 0x2C idle, 0x2D moving, 0x2E attacking, 0x31 after key 1.
     */
    public final void handleRailState() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        int minX = lowBound << 8;
        int maxX = highBound << 8;
        // For example lowBound 100 gives minX 25600; posX 25700 with velX -200 would reach 25500,
        // so the player is set to 25600 and stopped.
        if (posX + velX < minX) {
            posX = minX;
            velX = 0;
        } else if (posX + velX > maxX) {
            posX = maxX;
            velX = 0;
        }
        posY = lockedY << 8;

        if (state == 0x2C) {
            if (InputState.pressed(walkKey(true)) || InputState.held(walkKey(true))) {
                nextState = 0x2D;
            } else if (InputState.pressed(walkKey(false))) {
                turnAround();
            } else if (InputState.pressed(0x4000)) {
                nextState = 0x2E;
            } else if (InputState.pressed(2) || touchedSprite == null) {
                setSubState(6);
                changeStateWithOffset(9, (short) -1, (short) 1);
            } else if (InputState.pressed(1)) {
                nextState = 49;
            }
        } else if (state == 0x2D) {
            fallIfNotTouching();
            if (!InputState.held(walkKey(true))) {
                nextState = 44;
            }
        } else if (state == 0x2E) {
            if (tryAttackHit(99)) {
                // Only a hit accepted by the target's takeHit raises hitCount for the heat meter.
                hitCount++;
            }
            if (hasFlag(0x48000000)) {
                nextState = 44;
            }
        } else if (state == 0x31) {
            if (hasFlag(0x48000000)) {
                nextState = 44;
            }
        }
    }

    /**
     * Substate 20 handler for the rope. pendingFlags is zeroed each frame and set to 8 in states
     * 17, 19 and 20, so only actor blocking applies there. States: 17 climbing, 18 turning, 19
     * hanging, 20 sliding down while key 2 is held, 41 attacking.
     */
    public final void handleRopeState() {
        if (guardKey17 != Checksums.sums[17]) {
            return;
        }
        pendingFlags = 0;

        switch (state) {
            case 17: {
                // lowBound is the top of the rope in pixels, so climbing never goes above it.
                int minY = lowBound << 8;
                if (posY < minY) {
                    posY = minY;
                }
                pendingFlags = 8;
                if (hasFlag(0x48000000) && !InputState.held(1)) {
                    nextState = 19;
                } else if (ceilingHit) {
                    velY = 0;
                }
                break;
            }
            case 18:
                if (hasFlag(0x48000000)) {
                    turnAround();
                    nextState = 19;
                }
                break;
            case 19:
                pendingFlags = 8;
                // Mask 12 covers both keys walkKey can return (4 and 8).
                if (InputState.pressed(12)) {
                    nextState = 18;
                } else if (InputState.pressed(jumpKey(false)) || hasFlag(0x40000200)) {
                    clearFlag(0x40000200);
                    turnAround();
                    setFlag(0x40000400);
                    setSubState(4);
                    changeStateWithOffset(6, (short) -1, (short) 1);
                    setFlag(0x44000000);
                } else if (InputState.pressed(jumpKey(true))) {
                    nextState = 18;
                    setFlag(0x40000200);
                } else if (InputState.pressed(1)) {
                    nextState = 17;
                    clearFlag(0x44000000);
                } else if (InputState.pressed(2)) {
                    // When the rope sprite is gone, fallIfNotTouching has already started the
                    // fall, and returning keeps nextState from being overwritten.
                    if (fallIfNotTouching()) {
                        return;
                    }
                    nextState = 20;
                    clearFlag(0x44000000);
                } else if (InputState.pressed(0x4000)) {
                    nextState = 41;
                }
                break;
            case 20:
                pendingFlags = 8;
                if (fallIfNotTouching()) {
                    return;
                }
                if (!InputState.held(2)) {
                    nextState = 19;
                }
                break;
            case 41:
                if (tryAttackHit(0xFFFFFFFF)) {
                    hitCount++;
                }
                if (hasFlag(0x48000000)) {
                    nextState = 19;
                }
                break;
        }
    }

    /**
     * Returns true, after starting a fall (substate 6, state 9), when no sprite is touched this
     * frame; otherwise it returns false and changes nothing.
     */
    public final boolean fallIfNotTouching() {
        if (guardKey15 != Checksums.sums[15]) {
            return false;
        }
        if (touchedSprite == null) {
            setSubState(6);
            changeStateWithOffset(9, (short) 8, (short) 1);
            return true;
        }
        return false;
    }

    /**
     * Core of the frame. Early exits come first: the respawn countdown and a fatal hit. Then timed
     * damage, the warp and the cooldown are handled, nextState is reset to the current state, and
     * the handler for subState runs. Whatever nextState the handler leaves is committed once,
     * blocking is resolved, and grabTarget and touchedSprite are cleared. Substates 25 and 28 can
     * return before the commit.
     */
    public final void updatePlayer() {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        // While the respawn timer runs, nothing else is processed. At 10 or below the player is
        // put in substate 1 state 3 facing getFacing() 1; when it reaches 0 it returns to walking.
        // For example a timer of 12 switches on the second frame and finishes ten frames later.
        if (Game.respawnTimer > 0) {
            Game.respawnTimer--;
            if (Game.respawnTimer <= 10 && state != 3) {
                setSubState(1);
                setState(3);
                SpriteManager.player.setFlag(0x80000008);
                if (getFacing() == -1) {
                    turnAround();
                }
            }
            if (Game.respawnTimer <= 0) {
                setSubState(0);
                setState(1);
            }
            return;
        }

        // A fatal hit ends the frame by switching Game to mode 13 through notifyDeath.
        if (fatalHit) {
            notifyDeath();
            return;
        }
        // In modes 3 and 5 the player loses all hit points once more than 600000 ms (ten minutes)
        // have passed since Actor.startedAt. Zeroing startedAt makes this fire once, even when
        // takeHit rejects the hit because of the substate or isLocked.
        if (Game.mode == 3 && Actor.startedAt > 0) {
            if (System.currentTimeMillis() - Actor.startedAt > 600000) {
                takeHit(this, hitPoints);
                Actor.startedAt = 0;
            }
        } else if (Game.mode == 5 && Actor.startedAt > 0) {
            if (System.currentTimeMillis() - Actor.startedAt > 600000) {
                takeHit(this, hitPoints);
                Actor.startedAt = 0;
            }
        }
        // hurtHit deals 10 on every frame it is set, subject to takeHit's substate and isLocked
        // checks.
        if (hurtHit) {
            takeHit(this, 10);
        }

        // Modes 1, 2 and 5 get the same companion placement at the camera target; mode 3 also sets
        // its facing to -1. Other modes skip it.
        if (warpPending) {
            switch (Game.mode) {
                case 1:
                case 2:
                    companion.state = 7;
                    companion.posX = SpriteManager.targetX << 8;
                    companion.posY = SpriteManager.targetY << 8;
                    companion.setFlag(0x80000008);
                    break;
                case 3:
                    companion.state = 7;
                    companion.posX = SpriteManager.targetX << 8;
                    companion.posY = SpriteManager.targetY << 8;
                    companion.setFlag(0x80000008);
                    companion.setFacing(-1);
                    break;
                case 5:
                    companion.state = 7;
                    companion.posX = SpriteManager.targetX << 8;
                    companion.posY = SpriteManager.targetY << 8;
                    companion.setFlag(0x80000008);
                    break;
            }
        }

        if (cooldown > 0) {
            cooldown--;
            if (InputState.pressed(0x4000)) {
                cooldown = -1;
                setFlag(0x40800000);
            }
        }

        // Handlers compare against and overwrite nextState; starting it at the current state means
        // nothing changes unless a handler asks for it.
        nextState = state;
        // stateTimer advances before the handlers, so their tick checks see the new value on the
        // frame it is reached.
        stateTimer += getTickStep();

        // nextInt() % 100 lies in -99..99, and the test passes only for -2..2, so mode 3 gets a
        // short one-pixel shake on roughly one frame in forty.
        if (Game.mode == 3 && Math.abs(SpriteManager.random.nextInt() % 100) < 3) {
            SpriteManager.shakeTicks = 4;
            SpriteManager.shakeAmount = 1;
        }

        switch (subState) {
            case 0:
                handleWalkState();
                break;
            case 1:
                handleRunState();
                break;
            case 2:
                handleAttackState();
                break;
            case 4:
                handleJumpState();
                break;
            case 5:
                handleCrouchState();
                break;
            case 6:
                checkInteractions();
                break;
            case 8:
                handleHurtState();
                break;
            // Death substate. Deaths on the rail (state 0x30) or rope (state 0x2B) wait until the
            // player lands and then go to 0x1E. State 0x1D stops sliding when there is no ground
            // behind. After state 0x1E has run more than 90 ticks and the animation flag is set,
            // the death notice is sent.
            case 12:
                SpriteManager.moveCurrent(0);
                if ((state == 0x30 || state == 0x2B) && groundHit) {
                    nextState = 0x1E;
                    changeStateWithOffset(30, (short) -1, (short) 3);
                } else if (state == 0x1D && !groundBehind) {
                    velX = 0;
                }
                if (hasFlag(0x48000000)) {
                    if (state == 0x1D) {
                        nextState = 0x1E;
                    } else if (state == 0x1E && stateTimer > 90) {
                        notifyDeath();
                    }
                }
                break;
            // Ledge drop (state 0x0D) and climb (state 0x0C). tryAttackHit(10) runs every frame,
            // so actors overlapped during the move take damage. The drop ends hanging in substate
            // 16 state 11, and the climb ends standing with a state 1 offset.
            case 15:
                tryAttackHit(10);
                if (state == 0x0D) {
                    if (hasFlag(0x48000000)) {
                        setSubState(0x10);
                        nextState = 11;
                    }
                } else if (state == 0x0C && hasFlag(0x48000000)) {
                    setSubState(0);
                    changeStateWithOffset(1, (short) 8, (short) -1);
                }
                break;
            case 16:
                handleLedgeState();
                break;
            case 17:
                handleVaultState();
                break;
            // Ends a wall or ledge move with a jump: flag 0x40000100, set by the backward jump in
            // handleLedgeState, picks state 6, otherwise state 5.
            case 18:
                if (hasFlag(0x48000000)) {
                    turnAround();
                    setSubState(4);
                    clearFlag(0x41000000);
                    if (hasFlag(0x40000100)) {
                        clearFlag(0x40000100);
                        nextState = 6;
                    } else {
                        nextState = 5;
                    }
                }
                break;
            case 19:
                handleSwingState();
                break;
            case 20:
                handleRopeState();
                break;
            case 21:
                handleVineState();
                break;
            case 22:
                handleWalkState();
                break;
            case 23:
                handleHoldState();
                break;
            // Free movement of 5120 units (20 pixels) per frame on keys 4, 8, 1 and 2. Returning
            // skips the commit, the blocking and the clearing of grabTarget and touchedSprite.
            case 25:
                if (InputState.held(4)) {
                    posX -= 5120;
                } else if (InputState.held(8)) {
                    posX += 5120;
                } else if (InputState.held(1)) {
                    posY -= 5120;
                } else if (InputState.held(2)) {
                    posY += 5120;
                }
                return;
            // Entered from a touched sprite in state 2. A grabTarget starts the swing; a wall
            // ahead drops the player four tile heights into a fall.
            case 27:
                if (grabTarget != null) {
                    setSubState(19);
                } else if (wallAhead) {
                    setSubState(6);
                    nextState = 9;
                    posY += (4 * TileMap.tileHeight) << 8;
                }
                break;
            // Back-step next to a target. It returns to walking when the animation ends with the
            // backward key no longer held. Off the ground it steps 16 pixels against the facing
            // direction and returns before the commit, so state 9 set here stays.
            case 28:
                if (hasFlag(0x48000000)) {
                    if (!InputState.held(walkKey(false))) {
                        setSubState(0);
                    }
                }
                if (ledgeBelow && !groundCenter) {
                    setFacing(ledgeBelowDir);
                    posX = ledgeBelowX;
                    posY = ledgeBelowY;
                    nextState = 13;
                    setSubState(15);
                    setFlag(0x44000000);
                    setFlag(0x40008000);
                }
                if (!groundHit && !stuck) {
                    setSubState(6);
                    setState(9);
                    posX += (-(16 * getFacing()) << 8);
                    return;
                }
                break;
            case 29:
                handleGuardState();
                break;
            case 30:
                handleLauncherState();
                break;
            case 31:
                handleGrabbedState();
                break;
            // Entered when a hang is ended by a lethal hit; the player falls until groundHit and
            // then lies in death state 0x1E.
            case 32:
                SpriteManager.moveCurrent(0);
                if (groundHit) {
                    setSubState(12);
                    setState(0x1E);
                }
                break;
            case 33:
                if (hasFlag(0x48000000)) {
                    setSubState(0);
                }
                break;
            case 34:
                handleRailState();
                break;
        }

        // setState runs only on a real change, so a handler leaving nextState alone does not
        // restart the animation.
        if (nextState != state) {
            setState(nextState);
        }

        boolean blocked = false;
        // Any of the low three bits forces a move so the wall sensors are fresh; a wall found on a
        // requested side marks the player blocked and drops that bit.
        if ((pendingFlags & 0x07) != 0) {
            SpriteManager.moveCurrent(0);
            if ((pendingFlags & 0x01) != 0 && wallAhead) {
                blocked = true;
                pendingFlags &= ~0x01;
            }
            if ((pendingFlags & 0x02) != 0 && wallBehind) {
                blocked = true;
                pendingFlags &= ~0x02;
            }
        }
        if ((pendingFlags & 0x08) != 0) {
            // velX >> 8 is whole pixels per frame, so velX -100 gives -1, while +100 gives 0 and
            // the facing direction is used instead.
            int dir = velX >> 8;
            if (dir == 0) {
                dir = getFacing();
            }
            Actor hit = findBlockingActor(dir);
            // Against a blocking actor, the player pushes it away when a wall already blocks the
            // player or in state 12, except for kinds 10, 25 and 28; otherwise the player moves
            // back. State 0x34 skips this.
            if (hit != null && state != 0x34) {
                if ((blocked || state == 12)
                        && hit.kind != 10 && hit.kind != 25 && hit.kind != 28) {
                    hit.posX = hit.relativeOffset(this);
                } else {
                    posX = relativeOffset(hit);
                }
            }
        }

        // Both are per-frame inputs and must be set again before the next update.
        grabTarget = null;
        touchedSprite = null;
    }

    /**
     * Airborne step shared by the fall, jump and swing code. It returns true once it has moved the
     * player to another substate or handled the frame, so callers stop. The order sets priority:
     * grab, touched sprite, grabTarget, then after a move the fatal hit, ledge catch, floor above,
     * wall climb, landing and ceiling.
     */
    public final boolean checkInteractions() {
        if (guardKey15 != Checksums.sums[15]) {
            return false;
        }
        // Flag 0x40004000 lets tryGrab commit without a 0x4000 press, so falling onto a target
        // grabs it with offset index 2. The flag is cleared whatever the result.
        setFlag(0x40004000);
        if (tryGrab(4)) {
            clearFlag(0x40004000);
            return true;
        }
        clearFlag(0x40004000);

        if (touchedSprite != null) {
            // Each prevSubState test stops the player from catching the same kind of sprite within
            // 9 ticks of leaving that substate.
            if (touchedSprite.state == 0
                    && (prevSubState != 34 || stateTimer > 9)) {
                posY = touchedSprite.posY;
                SpriteManager.readBounds(touchedSprite.recordIndex, rectA);
                lowBound = rectA[0];
                highBound = rectA[2];
                lockedY = touchedSprite.posY >> 8;
                // posX is clamped into the rail's x range before the rail substate starts.
                if (posX < rectA[0] << 8) {
                    posX = rectA[0] << 8;
                } else if (posX > rectA[2] << 8) {
                    posX = rectA[2] << 8;
                }
                setSubState(34);
            } else if (touchedSprite.state == 2
                    && (prevSubState != 27 || stateTimer > 9)) {
                posX = touchedSprite.posX;
                posY = touchedSprite.posY;
                setFacing(touchedSprite.getFacing());
                setSubState(27);
                nextState = 39;
            } else if (touchedSprite.state == 1
                    && (prevSubState != 20 || stateTimer > 9)) {
                posX = touchedSprite.posX;
                setSubState(20);
                // Property 0x400B is a pixel height; the player is pushed down to it when starting
                // on the rope above it.
                int floorY = touchedSprite.getProp(0x400B) << 8;
                if (posY < floorY) {
                    posY = floorY;
                }
            }
            // Any touched sprite ends the step, even one in a state that matched none of the
            // branches.
            return true;
        }

        if (grabTarget != null) {
            setSubState(19);
            return true;
        }

        SpriteManager.moveCurrent(0);

        if (fatalHit) {
            takeHit(this, hitPoints);
            nextState = 30;
            return true;
        }

        // The catch needs the fall to be slower than two tile heights per frame (tileHeight << 9),
        // for example 8192 with 16-pixel tiles, and 15 ticks since leaving the hang substate 16.
        if (ledgeAhead && (prevSubState != 16 || stateTimer > 15)
                && velY < (TileMap.tileHeight << 9)) {
            posX = ledgeAheadX;
            posY = ledgeAheadY;
            nextState = 11;
            setSubState(16);
            return true;
        }

        // A floor above starts substate 33 but does not return, so the wall and ground checks
        // still run this frame.
        if (floorAbove) {
            setSubState(33);
            nextState = 0x43;
            changeStateWithOffset(0x43, (short) -1, (short) 1);
            posY = floorAboveY << 8;
        }

        if (wallAhead) {
            velX = 0;
            // A wall climb needs wallAtFoot together with key 1, the backward jump key or flag
            // 0x41000000.
            if ((InputState.pressed(1 | jumpKey(false)) || hasFlag(0x41000000))
                    && wallAtFoot) {
                setSubState(18);
                changeStateWithOffset(16, (short) 8, (short) -1);
                return true;
            }
        }

        if (groundHit) {
            // A ledge grab needs ledgeBelow, an unsupported side and a fall slower than two
            // tiles per frame; otherwise landing goes to substate 22.
            if (ledgeBelow
                    && (!groundAhead && !groundCenter || !groundBehind)
                    && velY < (TileMap.tileHeight << 9)) {
                posX = ledgeBelowX;
                posY = ledgeBelowY;
                setFacing(ledgeBelowDir);
                setSubState(15);
                nextState = 13;
                clearFlag(0x40008000);
            } else if (groundHit) {
                setSubState(22);
            }
            return true;
        }

        if (ceilingHit && velY < 0) {
            velY = 0;
        }
        return false;
    }

    /**
     * Looks for a target with findNearestTarget. It returns -2 after grabbing it into the swing
     * substate, the target's pixel x when it faces the same way and is behind, -3 when it lies
     * within five tiles on the faced side, and -1 otherwise. The guard returns 0.
     */
    public final int findNearbyTarget() {
        if (guardKey15 != Checksums.sums[15]) {
            return 0;
        }
        Actor found = findNearestTarget(13, 0, 240, 0, -1);
        if (found != null) {
            int dx = Math.abs(found.posX - posX);
            int dy = Math.abs(found.posY - posY);
            // Grab range: under two tile widths across and six tile heights up or down, compared
            // in 24.8 units.
            if (dx < 2 * TileMap.tileWidth << 8 && dy < 6 * TileMap.tileHeight << 8) {
                if (found.hasFlag(0x80000008)) {
                    grabTarget = found;
                    setSubState(19);
                    return -2;
                }
                if (found.getFacing() == getFacing() && isBehind(found)) {
                    return found.posX >> 8;
                }
            } else if ((hasFlag(0x80000001)) == found.posX < posX
                    && dx < 5 * TileMap.tileWidth << 8 && dy < 5 * TileMap.tileHeight << 8) {
                return -3;
            }
        }
        return -1;
    }

    /**
     * Tries the grab offsets chosen by indexMask; the lowest set bit that finds a target wins, and
     * heldTarget holds the result or null. The grab commits only on a 0x4000 press or flag
     * 0x40004000. Committing moves the target into a held state by kind, records heldIndex and
     * enters substate 23. For example indexMask 16 shifts four times and tries index 4 only.
     */
    public final boolean tryGrab(int indexMask) {
        if (guardKey14 != Checksums.sums[14]) {
            return false;
        }
        int dir = 0;
        int mask = indexMask;
        while (mask != 0) {
            // Bit n of indexMask tries offset index n. The lowest set bit that finds a target
            // wins, and dir keeps its index.
            if ((mask & 1) != 0 && (heldTarget = findGrabTarget(dir)) != null) {
                break;
            }
            mask >>= 1;
            dir++;
        }
        if (heldTarget == null) {
            return false;
        }

        // Without the press or flag, heldTarget stays set but the method returns false and the
        // substate is unchanged.
        if (InputState.pressed(0x4000) || hasFlag(0x40004000)) {
            clearFlag(0x40004000);
            if (heldTarget.kind == 1) {
                heldTarget.setState(0);
            } else if (heldTarget.kind == 3) {
                heldTarget.setState(34);
            } else if (heldTarget.kind == 2) {
                heldTarget.setState(21);
            }
            heldTarget.setFlag(0x40000800);
            heldIndex = dir;
            setSubState(23);
            return true;
        }
        return false;
    }

    /**
     * Returns the living faced-side target if the player's box overlaps the grab box for
     * offsetIndex. Except for index 3, the target must be kind 1 or 2, share the player's
     * 0x80000001 flag, and lie on the side that flag requires. A clear line at box-top height is
     * also needed.
     */
    public final Actor findGrabTarget(int offsetIndex) {
        if (guardKey14 != Checksums.sums[14]) {
            return null;
        }
        Actor target = null;
        if (hasFlag(0x80000001)) {
            target = leftTarget;
        } else {
            target = rightTarget;
        }
        if (target == null) {
            return null;
        }
        if (target.hitPoints <= 0) {
            return null;
        }
        if (offsetIndex != 3 && (target.kind != 1 && target.kind != 2
                || target.hasFlag(0x80000001) != hasFlag(0x80000001)
                || target.hasFlag(0x80000001) != posX > target.posX)) {
            return null;
        }
        if (!SpriteManager.isLineClear(target.posX >> 8, (target.posY >> 8) + bounds[1],
                posX >> 8, (posY >> 8) + bounds[1])) {
            return null;
        }

        // Subtracting the target's x and bottom edge puts the player's box in the same coordinates
        // as the grabBoxes entries.
        copyBox(1, rectA);
        int targetBottom = (target.posY >> 8) + target.bounds[3];
        rectA[0] -= (target.posX >> 8);
        rectA[1] -= targetBottom;
        rectA[2] -= (target.posX >> 8);
        rectA[3] -= targetBottom;

        // Each offset index selects four shorts (a box) from grabBoxes. For indexes 0 and 1,
        // grabInnerBoxes gives an inner box that must not also overlap; if it does, the target turns
        // and is not grabbed.
        System.arraycopy(grabBoxes, offsetIndex << 2, rectB, 0, 4);
        // For example offsetIndex 2 copies grabBoxes[8..11]; indexes other than 0 and 1 succeed on
        // this overlap alone.
        if (SpriteManager.intersects(rectA, rectB)) {
            if (offsetIndex != 0 && offsetIndex != 1) {
                return target;
            }
            System.arraycopy(grabInnerBoxes, offsetIndex << 2, rectB, 0, 4);
            if (!SpriteManager.intersects(rectA, rectB)) {
                return target;
            }
            target.turnAround();
        }
        return null;
    }

    /**
     * Substate 19 handler while attached to grabTarget. stateTimer is wrapped to 0..29, so the
     * checks on ticks 3, 9, 12 and 18 repeat each 30-tick cycle. State 0x22 hangs and waits for a
     * release; 0x23 and 0x24 are the two release arcs, which go back to checkInteractions.
     */
    public final void handleSwingState() {
        if (guardKey16 != Checksums.sums[16]) {
            return;
        }
        stateTimer %= 30;
        switch (state) {
            case 0x22: {
                // One damage point per frame to an overlapped actor while hanging.
                tryAttackHit(1);

                if (chargingFlag) {
                    if (stateTimer == 3 && !hasFlag(0x40000200)) {
                        setFlag(0x40020000);
                        swingDir = InputState.dirBits;
                    }
                } else {
                    // Mask 0x61 is key 1 with both jump keys; the direction bits at that moment
                    // decide where the release goes.
                    if (InputState.pressed(0x61)) {
                        swingDir = InputState.dirBits;
                        setFlag(0x40020000);
                    }
                    if (InputState.pressed(12)) {
                        setFlag(0x40000200);
                    }
                }

                if (hasFlag(0x40020000)) {
                    // Flag 0x40002000 turns the release at tick 9 into state 36; otherwise it
                    // becomes state 35 at tick 12.
                    if (stateTimer == 9 && hasFlag(0x40002000)) {
                        stateTimer = 0;
                        clearFlag(0x44000000);
                        nextState = 36;
                    }
                    if (stateTimer == 12) {
                        clearFlag(0x44000000);
                        nextState = 35;
                        stateTimer = 0;
                        int dir = swingDir;
                        if (dir == 1) {
                            // Direction 1 is read as forward: with the 0x80000001 flag set,
                            // forward is 32 (the jump key that moves toward lower x), otherwise
                            // 64.
                            dir = hasFlag(0x80000001) ? 32 : 64;
                        }
                        if ((dir == 32) != hasFlag(0x80000001)) {
                            turnAround();
                        }
                        // The player moves one and a half tiles toward the jump side, for example
                        // 24 pixels with 16-pixel tiles.
                        posX += (dir == 32 ? -(3 * TileMap.tileWidth) / 2 : (3 * TileMap.tileWidth) / 2) << 8;
                        setFlag(0x41000000);
                    }
                }

                if (stateTimer == 18 && hasFlag(0x40000200)) {
                    clearFlag(0x40000200);
                    turnAround();
                    setState(0x22);
                    // After a turn the swing state restarts and skips 6 frames, or 18 when
                    // SpriteManager.dirty is set.
                    for (int i = 0; i < 6 * (SpriteManager.dirty ? 3 : 1); i++) {
                        advanceFrame();
                    }
                }

                if (InputState.pressed(2) && !chargingFlag) {
                    setSubState(6);
                    setState(9);
                    // The drop places the box top one pixel below grabTarget's box, so grabTarget
                    // must be set for this frame.
                    posY += (grabTarget.bounds[3] + 1 - bounds[1]) << 8;
                }
                break;
            }
            case 0x23:
                if (stateTimer > 12) {
                    checkInteractions();
                }
                if (hasFlag(0x48000000)) {
                    setSubState(6);
                    nextState = 10;
                }
                break;
            case 0x24:
                if (stateTimer > 9 && checkInteractions()) {
                    return;
                }
                break;
        }
    }

    /**
     * Substate 17 handler while vaulting: a ledge ahead is caught into the hang, a ceiling starts
     * a fall, and otherwise the animation end leads to substate 18 with state 15.
     */
    public final void handleVaultState() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        SpriteManager.moveCurrent(0);
        if (ledgeAhead) {
            posX = ledgeAheadX;
            posY = ledgeAheadY;
            setSubState(16);
            nextState = 11;
            clearFlag(0x40008000);
        } else if (ceilingHit) {
            setSubState(6);
            changeStateWithOffset(9, (short) 8, (short) -1);
        } else if (hasFlag(0x48000000)) {
            setSubState(18);
            nextState = 15;
        }
    }

    /**
     * Substate 21 handler while on the vine. In order it tries the swing, a grab with index 4, and
     * leaving the vine. It then lets go when neither key 1 nor the forward jump key is held or the
     * animation flag is set.
     */
    public final void handleVineState() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        if (grabTarget != null) {
            setSubState(19);
            return;
        }
        setFlag(0x40004000);
        // A grab is allowed only in the first 12 ticks on the vine, scaled by getTickStep.
        if (stateTimer < 12 * getTickStep() && tryGrab(16)) {
            return;
        }
        clearFlag(0x40004000);
        if (tryLeaveVine()) {
            return;
        }
        if (!InputState.held(1 | jumpKey(true)) || hasFlag(0x48000000)) {
            // velX is halved in place and kept; upward speed is dropped so the fall starts at rest
            // or moving down. For example velX -300 becomes -150.
            int savedVelX = velX >>= 1;
            int savedVelY = velY > 0 ? velY : 0;
            setSubState(6);
            pendingFlags |= 8;
            velX = savedVelX;
            velY = savedVelY;
        }
    }

    /**
     * Returns false only while the player is still on the vine in the air, with vineHit, no
     * ceiling, no ground ahead and no groundHit. Every other case has already moved the player to
     * substate 27, the landing substate 22 or a fall in state 10.
     */
    public final boolean tryLeaveVine() {
        if (guardKey14 != Checksums.sums[14]) {
            return false;
        }
        if (touchedSprite != null && touchedSprite.state == 2) {
            posX = touchedSprite.posX;
            posY = touchedSprite.posY;
            setSubState(27);
        } else if (vineHit && !ceilingHit && !groundAhead) {
            if (!groundHit) {
                return false;
            }
            setSubState(22);
            changeStateWithOffset(nextState, (short) -1, (short) 3);
        } else {
            setSubState(6);
            nextState = 10;
        }
        return true;
    }

    /**
     * Substate 16 handler while hanging from a ledge. Losing the ledge or pressing key 2 drops
     * into a fall. With flag 0x40008000 set and key 1 not pressed, it waits, and the backward jump
     * leaves through substate 18. Otherwise it climbs up in substate 15 state 12.
     */
    public final void handleLedgeState() {
        if (guardKey17 != Checksums.sums[17]) {
            return;
        }
        SpriteManager.moveCurrent(0);
        if (!ledgeAhead) {
            setSubState(6);
            changeStateWithOffset(9, (short) 8, (short) 3);
        } else if (InputState.pressed(2)) {
            setSubState(6);
            changeStateWithOffset(9, (short) 8, (short) 3);
            clearFlag(0x40008000);
        } else if (!InputState.pressed(1) && hasFlag(0x40008000)) {
            if (InputState.pressed(jumpKey(false))) {
                setSubState(18);
                nextState = 15;
                setFlag(0x40000100);
                clearFlag(0x40008000);
            }
        } else {
            setSubState(15);
            setFlag(0x44000000);
            nextState = 12;
            clearFlag(0x40008000);
        }
    }

    public final void notifyDeath() {
        if (guardKey16 != Checksums.sums[16]) {
            return;
        }
        Game.changeMode(13);
    }

    /**
     * Handler for substate 0 and the landing substate 22. Checks run in priority order, and most
     * return after choosing a new substate: idle timeout, ground grab, falling off, ledge drop,
     * turn or back-step, run, jumps, guard, attack or launcher, crouch or ledge drop. Finished
     * landing and stop animations go back to idle.
     */
    public final void handleWalkState() {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        Actor nearTarget;
        boolean hasNear = (frontTarget != null || backTarget != null);
        // nearTarget is frontTarget when the 0x80000001 flag is set and backTarget otherwise;
        // hasNear counts either.
        nearTarget = hasFlag(0x80000001) ? frontTarget : backTarget;

        // 150 ticks idle with no neighbour switches to state 0.
        if (stateTimer >= 150 && !hasNear) {
            nextState = 0;
        }

        if (tryGrab(1)) {
            return;
        }

        if (!groundHit && !stuck) {
            if (velX != 0) {
                // Moving off an edge pushes the player 16 pixels further in the direction of velX.
                posX += ((velX > 0 ? 1 : -1) * 16 << 8);
            } else {
                // Step away from the edge depending on the tile beside the player's feet
                copyBox(1, rectA);
                // Standing still, the player checks the tile one column to the right of the tile
                // under its feet (one pixel below the box, centre x). A value below 9 steps 16
                // pixels toward higher x, anything else 16 pixels back. For example box bottom 95
                // with 16-pixel tiles gives row 6.
                rectA[3]++;
                int tileRow = rectA[3] / TileMap.tileHeight;
                int tileCol = (rectA[0] + rectA[2]) / 2 / TileMap.tileWidth;
                int tileIdx = tileRow * TileMap.columns + tileCol;
                if (TileMap.tiles[tileIdx + 1] < 9) {
                    posX += 4096;
                } else {
                    posX -= 4096;
                }
            }

            setSubState(6);
            setState(9);
            return;
        }

        if (ledgeBelow && !groundCenter) {
            setFacing(ledgeBelowDir);
            posX = ledgeBelowX;
            posY = ledgeBelowY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
            return;
        }

        // A backward press turns the player, or starts the back-step substate 28 when a target is
        // on the faced side. Landing frames (substate 22) ignore it.
        if (InputState.pressed(walkKey(false)) && subState != 22) {
            if (nearTarget != null) {
                setSubState(28);
                return;
            }
            turnAround();
            return;
        }
        if (InputState.held(walkKey(true))) {
            setSubState(1);
            clearFlag(0x44000000);
            nextState = 3;
            return;
        }
        if (InputState.pressed(jumpKey(false))) {
            setSubState(4);
            turnAround();
            setFlag(0x44000000);
            return;
        }
        if (InputState.pressed(jumpKey(true))) {
            setSubState(4);
            setFlag(0x44000000);
            return;
        }
        // The guard substate is chosen without returning, so a 0x4000 or key 2 press checked below
        // can replace it on the same frame.
        if ((InputState.pressed(1) || InputState.held(1)) && nearTarget != null) {
            setSubState(29);
        }
        if (InputState.pressed(1) && nearTarget == null) {
            setSubState(4);
            setFlag(0x44000000);
            return;
        }
        if (InputState.pressed(0x4000)) {
            // Substate 30 needs a non-spawning launcher facing the same way as the player;
            // otherwise the press starts a normal attack.
            if (launcher == null || launcher.getFacing() != getFacing() || launcher.isSpawning) {
                setSubState(2);
            } else {
                setSubState(30);
            }
            return;
        }
        // Key 2 crouches unless the player is over an edge with ground missing on one side, in
        // which case it starts the ledge drop.
        if (InputState.pressed(2)) {
            if (!ledgeBelow || (groundAhead && groundBehind)) {
                setSubState(5);
            } else {
                setFacing(ledgeBelowDir);
                posX = ledgeBelowX;
                posY = ledgeBelowY;
                nextState = 13;
                setSubState(15);
                setFlag(0x44000000);
                setFlag(0x40008000);
            }
            return;
        }
        if (subState == 22 && hasFlag(0x48000000)) {
            setSubState(0);
        }
        // State 31 is the stop pose chosen by handleRunState; it returns to state 1 when the
        // animation ends.
        if (state == 31 && hasFlag(0x48000000)) {
            nextState = 1;
        }
    }

    /**
     * Substate 30 handler beside the launcher. The backward key turns and leaves, the forward key
     * starts running, and otherwise 0x4000 presses build launchCharge. Every exit path here zeroes
     * the charge and clears the companion's flag. Launcher must be non-null.
     */
    public final void handleLauncherState() {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        if (InputState.pressed(walkKey(false))) {
            setSubState(0);
            turnAround();
            launchCharge = 0;
            companion.clearFlag(0x80000008);
        } else if (InputState.held(walkKey(true))) {
            setSubState(1);
            clearFlag(0x44000000);
            nextState = 3;
            companion.clearFlag(0x80000008);
            launchCharge = 0;
        } else {
            if (InputState.pressed(0x4000)) {
                // Each press adds 7 and every frame takes 1; the value is clamped to
                // 0..maxLaunchCharge.
                launchCharge += 7;
            }
            // For example one press from 0 gives 7 - 1 = 6, and with no further presses the value
            // falls by 1 per frame until 0.
            launchCharge--;
            launchCharge = Math.max(0, launchCharge);
            launchCharge = Math.min(maxLaunchCharge, launchCharge);
            if (launcher.isSpawning) {
                setSubState(0);
                launchCharge = 0;
                companion.clearFlag(0x80000008);
            }
        }
    }

    /**
     * Substate 5 handler. While crouched (state 8), a press in mask 97 (key 1 and both jump keys)
     * stands up, the forward key moves to state 14, the backward key turns, and 0x4000 attacks.
     * Standing and attacking wait while a ceiling is hit. State 14 returns to 8 when its animation
     * ends.
     */
    public final void handleCrouchState() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        if (ledgeBelow && !groundCenter) {
            setFacing(ledgeBelowDir);
            posX = ledgeBelowX;
            posY = ledgeBelowY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
        } else if (groundHit || stuck) {
            if (state == 8) {
                if (!InputState.pressed(97)) {
                    if (InputState.pressed(walkKey(true))) {
                        nextState = 14;
                    } else if (InputState.pressed(walkKey(false))) {
                        turnAround();
                    } else if (InputState.pressed(0x4000)) {
                        if (!ceilingHit) {
                            setSubState(2);
                        }
                    }
                } else {
                    SpriteManager.moveCurrent(0);
                    if (!ceilingHit) {
                        setSubState(0);
                    }
                }
            } else if (state == 14 && hasFlag(0x48000000)) {
                nextState = 8;
            }
        } else {
            setSubState(6);
            setState(9);
            posX += (16 * getFacing() << 8);
        }
    }

    /**
     * Substate 1 handler. It checks the ledge drop, then a vault while forward is held, jumps on
     * key 1 or the forward jump key, and a stop when forward is released. Off the ground it starts
     * a fall.
     */
    public final void handleRunState() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        if (ledgeBelow && !groundCenter) {
            setFacing(ledgeBelowDir);
            posX = ledgeBelowX;
            posY = ledgeBelowY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
        } else if (vaultHit && InputState.held(walkKey(true))) {
            setSubState(17);
            // The player is placed so that its box edge bounds[8] lines up with vaultX.
            posX = vaultX - (bounds[8] << 8);
            changeStateWithOffset(22, (short) 8, (short) -1);
        } else if (groundHit || stuck) {
            if (InputState.pressed(1) || InputState.pressed(jumpKey(true))) {
                setSubState(4);
                setFlag(0x44000000);
            } else {
                // The animation flag latches 0x40010000, so releasing forward after a full run
                // cycle plays stop state 31 instead of going straight to idle.
                if (hasFlag(0x48000000)) {
                    setFlag(0x40010000);
                }
                if (!InputState.held(walkKey(true))) {
                    if (hasFlag(0x40010000)) {
                        setSubState(0);
                        nextState = 31;
                        clearFlag(0x40010000);
                    } else {
                        setSubState(0);
                    }
                }
            }
        } else {
            setSubState(6);
            setState(9);
            posX += (16 * getFacing() << 8);
        }
    }

    /**
     * Substate 8 handler after a non-lethal hit. Hurt on the rope (state 42) returns to substate
     * 20, and hurt on the rail (state 47) to substate 34. Other hurt states drop at a ledge, fall
     * without ground, or recover when the animation ends, to the crouch after state 28 or to idle.
     */
    public final void handleHurtState() {
        if (guardKey15 != Checksums.sums[15]) {
            return;
        }
        boolean armed = hasFlag(0x48000000);
        switch (state) {
            case 42:
                if (armed) {
                    setSubState(20);
                }
                break;
            case 47:
                if (armed) {
                    setSubState(34);
                }
                break;
            default:
                if (ledgeBelow && !groundCenter) {
                    setFacing(ledgeBelowDir);
                    posX = ledgeBelowX;
                    posY = ledgeBelowY;
                    nextState = 13;
                    setSubState(15);
                    setFlag(0x44000000);
                    setFlag(0x40008000);
                    return;
                }
                if (!groundHit && !stuck) {
                    setSubState(6);
                    setState(9);
                    posX += (16 * getFacing() << 8);
                    return;
                }
                if (armed) {
                    if (state == 28) {
                        setSubState(5);
                    } else if (state == 47) {
                        setSubState(34);
                    } else {
                        setSubState(0);
                    }
                }
                break;
        }
        // The hurt substate locks the camera on both axes (0x03000000) for this frame.
        cameraCommand |= 0x03000000;
    }

    /**
     * Substate 4 handler. State 4 is the takeoff and becomes 5 when its animation ends. States 5
     * and 6 are airborne: checkInteractions comes first, then a vine catch while rising or at the
     * peak, then ceiling and landing. When both ceiling and ground are hit, the landing set later
     * wins.
     */
    public final void handleJumpState() {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        switch (state) {
            case 4:
                if (hasFlag(0x48000000)) {
                    nextState = 5;
                }
                break;
            case 5:
            case 6:
                setFlag(0x44000000);
                if (checkInteractions()) {
                    return;
                }
                if (InputState.held(1 | jumpKey(true)) && vineHit && velY <= 0) {
                    setSubState(21);
                    return;
                }
                if (ceilingHit) {
                    setSubState(6);
                    nextState = 9;
                }
                if (groundHit) {
                    setSubState(0);
                    nextState = 1;
                    clearFlag(0x44000000);
                }
                break;
        }
    }

    /**
     * Returns false without damage in substates 12, 8, 32, 6 and 15 or while isLocked. The guard
     * substate 29 turns the hit into state 24 with no damage. Otherwise damage is applied,
     * isLocked and hitTimer are set, and the prevSubState checks select the death or hurt state
     * for where the hit landed. Landing frames (22) take the damage but return false and keep
     * their substate.
     */
    @Override
    public final boolean takeHit(Actor attacker, int damage) {
        if (guardKey14 != Checksums.sums[14]) {
            return false;
        }
        if (subState == 12 || subState == 8 || subState == 32 || subState == 6
                || subState == 15 || isLocked) {
            return false;
        }
        if (subState == 29) {
            nextState = 24;
            setState(24);
            return true;
        }

        hitPoints -= damage;
        isLocked = true;
        hitTimer = hitTimerDuration;

        if (subState == 22) {
            return false;
        }

        // A lethal hit on a hanging player goes to the falling death substate 32; otherwise
        // substate 12 with state 48 on the rail, 43 on the rope, or 29.
        if (hitPoints <= 0) {
            if (subState == 30) {
                launchCharge = 0;
                companion.clearFlag(0x80000008);
            }
            if (subState == 16) {
                setSubState(32);
            } else {
                setSubState(12);
                if (prevSubState == 34) {
                    setState(48);
                    cameraHint = 0x606;
                } else if (prevSubState == 20) {
                    setState(43);
                    cameraHint = 0x807;
                } else {
                    setState(29);
                }
                setFlag(0x44000000);
            }
            return true;
        }

        if (subState == 30) {
            launchCharge = 0;
            companion.clearFlag(0x80000008);
        }

        // A surviving hit enters substate 8 with a state chosen by where it happened; a hit while
        // hanging leaves at once for a fall instead.
        setSubState(8);
        if (prevSubState == 5) {
            setState(28);
        } else if (prevSubState == 16) {
            setSubState(6);
            changeStateWithOffset(9, (short) 8, (short) 3);
        } else if (prevSubState == 34) {
            setState(47);
        } else if (prevSubState == 20) {
            setState(42);
        } else if (prevSubState == 4 || prevSubState == 6) {
            clearFlag(0x42000000);
            setState(26);
        } else if (attacker.kind == 22 && attacker.state == 2) {
            if (prevSubState != 4 && prevSubState != 6) {
                setState(26);
                velX = 8 * (attacker.posX - posX > 0 ? -1 : 1) << 8;
            } else {
                velX = 8 * -getFacing() << 8;
                velY = -7 * 256;
                accY = 3 * 256;
                clearFlag(0x42000000);
            }
        } else {
            setState(26);
        }
        return true;
    }

    /**
     * Runs once per frame from updateBehavior. With the defaults, every 4 counted hits add one
     * heat; at 6 the timer runs for 130 frames and then empties the meter. hitCount keeps rising
     * while the meter is full and is zeroed by that reset.
     */
    public final void updateHeat() {
        if (guardKey14 != Checksums.sums[14]) {
            return;
        }
        if (hitCount >= hitsPerHeat && heat < heatMax) {
            hitCount = 0;
            heat = Math.min(heatMax, heat + 1);
            if (heat == heatMax) {
                heatTimer = 0;
            }
        }
        if (heat == heatMax) {
            heatTimer++;
            if (heatTimer >= heatCooldownMax) {
                heat = 0;
                hitCount = 0;
            }
        }
    }

    /**
     * Substate 2 handler for the combo chains. Each frame tryAttackHit(10) may land a hit; flag
     * 0x40080000 records that a hit landed during the current swing. When the swing ends, flag
     * 0x40800000 from the cooldown press moves the chain on: 0x40 to 0x42 against kind 2, or 0x3A
     * to 0x3C against others, with the last step needing full heat.
     */
    public final void handleAttackState() {
        if (guardKey17 != Checksums.sums[17]) {
            return;
        }
        Actor target;
        if (hasFlag(0x80000001)) {
            target = leftTarget;
        } else {
            target = rightTarget;
        }

        if (tryAttackHit(10)) {
            setFlag(0x40080000);
            hitCount++;
            // The spark goes at the actor that tryAttackHit hit, which need not be the target
            // faced, at the vertical middle of its box (sum << 7 is half of the sum, shifted to
            // 24.8).
            Actor.spawn(12, 0, hitTarget.posX,
                    hitTarget.posY + ((hitTarget.bounds[1] + hitTarget.bounds[3]) << 7),
                    getFacing() == -1);
        }

        if (hasFlag(0x48000000)) {
            if (target != null && target.hitPoints > 0
                    && hasFlag(0x40800000)) {
                if (target.kind == 2) {
                    if (state == 0x40) {
                        // Moving to the next hit also restarts the six-frame input window through
                        // resetCooldown.
                        nextState = state + 1;
                        resetCooldown();
                        target.setState(27);
                    } else if (state == 0x41) {
                        if (heat == heatMax) {
                            nextState = state + 1;
                            setFlag(0x42000000);
                            setState(state + 1);
                            target.setFlag(0x42000000);
                            target.changeStateWithOffset(29,
                                    (short) 9, (short) -1);
                            pendingFlags = 0;
                            posX = offsetToward(target);
                        } else {
                            setSubState(0);
                        }
                    }
                } else {
                    // The second hit of the 0x3A chain advances only if the first one landed;
                    // without a landed hit the chain ends.
                    if (state == 0x3A) {
                        nextState = 0x3B;
                        resetCooldown();
                    } else if (state == 0x3B) {
                        if (hasFlag(0x40080000)) {
                            if (target.kind == 1) {
                                if (heat == heatMax) {
                                    nextState = 0x3C;
                                    target.setSubState(7);
                                    target.setState(5);
                                    target.setFlag(0x44000000);
                                    posX = offsetToward(target);
                                    Actor.spawn(14, 0, posX, posY, getFacing() == -1);
                                } else {
                                    nextState = 0x41;
                                }
                            } else if (target.kind == 3) {
                                if (heat == heatMax) {
                                    nextState = 0x3C;
                                    target.setState(42);
                                    target.setFlag(0x44000000);
                                    posX = offsetToward(target);
                                    Actor.spawn(14, 0, posX, posY, getFacing() == -1);
                                } else {
                                    nextState = 0x41;
                                }
                            } else if (target.kind == 29
                                    || target.kind == 28
                                    || target.kind == 25
                                    || target.kind == 30) {
                                // These kinds, and kinds 1 and 3 without full heat, get state
                                // 0x41, which returns to walking when its animation ends.
                                nextState = 0x41;
                            }
                        } else {
                            setSubState(0);
                        }
                    } else if (state == 0x41) {
                        setSubState(0);
                    }
                }
            } else if (state == 0x42) {
                changeStateWithOffset(1, (short) 8, (short) -1);
                setSubState(0);
            } else {
                setSubState(0);
            }
            // Both chain flags clear at each animation end, so each hit needs its own landed hit
            // and its own button press.
            clearFlag(0x40080000);
            clearFlag(0x40800000);
        }
    }

    /**
     * Gap in pixels between the facing box edges of the two actors, negative when they overlap.
     * For example x 100 with bounds[2] 10 against x 130 with bounds[0] -10 gives 120 - 110 = 10.
     */
    public final int horizontalGap(Actor other) {
        if (guardKey16 != Checksums.sums[16]) {
            return 0;
        }
        if (posX < other.posX) {
            return (other.posX >> 8) + other.bounds[0] - ((posX >> 8) + bounds[2]);
        }
        return (posX >> 8) + bounds[0] - ((other.posX >> 8) + other.bounds[2]);
    }

    /**
     * Opens the six-frame chain window, clears any earlier chain press and restarts the state
     * timer.
     */
    public final void resetCooldown() {
        if (guardKey17 != Checksums.sums[17]) {
            return;
        }
        cooldown = 6;
        clearFlag(0x40800000);
        stateTimer = 0;
    }

    /**
     * Compares the attack box (copyBox 2) with each slot's collision box (copyBox 1). It returns
     * the hit actor's takeHit result, so a hit the target rejects counts as a miss for the
     * callers' hitCount.
     */
    public final boolean tryAttackHit(int damage) {
        if (guardKey14 != Checksums.sums[14]) {
            return false;
        }
        copyBox(2, rectA);
        if (leftTarget != null) {
            leftTarget.copyBox(1, rectB);
            if (SpriteManager.intersects(rectA, rectB)) {
                // Only the first overlapping target is hit, with the left slot checked first, and
                // the result of its takeHit is returned; hitTarget keeps the actor hit.
                hitTarget = leftTarget;
                return leftTarget.takeHit(this, damage);
            }
        }
        if (rightTarget != null) {
            rightTarget.copyBox(1, rectB);
            if (SpriteManager.intersects(rectA, rectB)) {
                hitTarget = rightTarget;
                return rightTarget.takeHit(this, damage);
            }
        }
        return false;
    }

    /**
     * Maps forward or backward to a horizontal key: with the 0x80000001 flag clear, forward is 8
     * and backward 4; with it set they swap. Substate 25 moves toward lower x on key 4, so the
     * flag marks facing toward lower x.
     */
    public final int walkKey(boolean forward) {
        if (guardKey14 != Checksums.sums[14]) {
            return 0;
        }
        if (forward ^ hasFlag(0x80000001)) {
            return 8;
        }
        return 4;
    }

    /**
     * Maps forward or backward to a jump key in the same way: with the 0x80000001 flag clear,
     * forward is 64 and backward 32, and setting the flag swaps them.
     */
    public final int jumpKey(boolean forward) {
        if (guardKey17 != Checksums.sums[17]) {
            return 0;
        }
        if (forward != hasFlag(0x80000001)) {
            return 64;
        }
        return 32;
    }
}
