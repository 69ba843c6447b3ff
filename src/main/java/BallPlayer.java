/*
 * Simulates and draws the player's ball, one tick at a time, in fixed-point world units where 256
 * is one grid cell and the ball's radius is 128. updateFrame is the per-tick entry. It runs the
 * updateState machine (0 free fall or death, 1 rolling, 4 and 16 path riding, 100 riding an
 * actor), then projects the ball to the screen and shifts the trail. Rolling and riding build
 * nextPos from velocity, trace it against cell walls, and commit x and y. They then snap z to the
 * terrain and apply dash, friction, gravity, input and clamping in a fixed order. Four lock flags
 * and an optional frame-count lock choose which of those steps run. Queued level actions run
 * through dispatchAction, while updateAnimState and paintFrame drive animation and drawing.
 * Several fields are static and read by other code through GameCanvas.ball.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallPlayer extends Sprite
{
    public int                  frameCount = 0;
    /**
     * Incremented once by each restartLevel call and never reset in this class.
     */
    public int                  restartCount;
    /**
     * Player box as min x, min y, min z, max x, max y, max z, filled by updateBounds. Being
     * static, it is shared by every BallPlayer and replaced by each constructor.
     */
    public static int[]         hitBox;
    /**
     * Holds the same six values as hitBox after each updateBounds call.
     */
    public static int[]         boundsB;
    /**
     * When false, paintSprite draws only the checkpoint marker. A deadly landing, event 1 and the
     * end of animation 42 clear it, and resetState sets it again.
     */
    public static boolean       shown = true;
    /**
     * Set when updateIdleTimer starts animation 3. The animation-0 branch of updateAnimState
     * consumes it to pick idle animation 1 or 56 at once, without waiting another second.
     */
    public boolean              idleAnimPending = false;
    public boolean              hasLanded = false;
    public boolean              finished = false;
    /**
     * Candidate x, y, z for the current tick. The move routines trace and clamp it, then copy it
     * into position one axis group at a time.
     */
    public int[]                nextPos;
    /**
     * Per-tick displacement, in the same units as position. Several steps replace this array with
     * the new one returned by GameCanvas vector helpers, so no other code should keep a reference
     * to it across a tick.
     */
    public int[]                velocity;
    /**
     * Surface normal under the ball from GameCanvas. A zero x and y means flat ground, which picks
     * the weaker roll force and skips slope gravity. It is reassigned, not written into.
     */
    public int[]                groundNormal;
    /**
     * Normal value 80. applyFallGravity adds the difference from 80 to its base pull, so a larger
     * value pulls harder and 0 turns gravity off on flat paths.
     */
    public int                  gravity;
    /**
     * Whether the next position is above the ridden actor, as set by resolveActorCollision;
     * scaleVelocity and applyFallGravity use it as the airborne flag while riding.
     */
    public boolean              nextAboveActor;
    public boolean              aboveActor;
    /**
     * Direction vector from the ridden actor's getVelocityFor. It serves as the ground normal for
     * gravity while riding, restricts input on grab actors, and when non-zero sets friction to
     * 9000.
     */
    public int[]                anchorOffset;
    /**
     * Side of the last wall or actor edge crossed, 0 to 3. handleWallBump adds it to 6 to pick the
     * bump animation 6 to 9.
     */
    public int                  lastWallSide;
    /**
     * Input force gathered this tick by applyInputForce and consumed, then zeroed, by
     * integrateAccel. Static, so wall-bump and grab code can read the player's push direction.
     */
    public static int[]         inputAccel;
    /**
     * Gates integrateAccel. When false, gathered input is not added to velocity.
     */
    public boolean              accelerationAllowed;
    /**
     * Gates applyRollForce. When false, any gathered input is discarded each tick.
     */
    public boolean              rollInputAllowed;
    /**
     * Gates clampVelocity, including the dead zone that zeroes speeds below 8.
     */
    public boolean              clampEnabled;
    /**
     * Gates scaleVelocity, so when false the ball keeps its speed each tick.
     */
    public boolean              frictionAllowed;
    /**
     * Spent by dropGems. Reaching zero and being hit again opens the confirm dialog instead.
     */
    public int                  gemCount = 0;
    public int                  specialCount = 0;
    public int                  bonusCount = 0;
    public boolean              initialized;
    /**
     * Guards deflectToNearerDirection so it redirects the ball only once. Entering surface types
     * 6, 8 or the default type clears it.
     */
    public boolean              deflectDone;
    /**
     * Row of GameCanvas.checkpoints used by resetState. The warp cheat and path item type 5 change
     * it before restarting.
     */
    public int                  checkpointIndex = 0;
    /**
     * Selects the updateState branch: 0 free fall or dying, 1 rolling, 4 and 16 path riding, 100
     * riding an actor. checkCellType can also copy a raw surface type into it.
     */
    public int                  state = 1;
    public int                  surfaceType;
    /**
     * Set by checkCellType when the cell has moved the ball into another state. updateState then
     * skips moveStep and dispatchAction for the tick.
     */
    public boolean              inSpecialCell;
    /**
     * Wall-bump sub-mode read by handleWallBump: 2 normal rolling, 1 held against a wall after a
     * slow bump, 3 tipping over the edge, 4 after a fast bump.
     */
    public int                  moveMode = 2;
    /**
     * Frames left before tickTimedLock restores all movement flags. It is only counted while
     * timedLock is true.
     */
    public int                  lockFrames;
    public boolean              timedLock;
    public boolean              actionPending;
    /**
     * Action code read by dispatchAction. It stays in place while actionPending is false.
     */
    public int                  pendingAction;
    /**
     * Parameters for the pending action. The layout differs per action code, and the array is the
     * caller's own, stored by reference.
     */
    public int[]                actionArgs;
    /**
     * Set by updateIdleTimer on the action key. tickDash turns it into an 8-frame dash on the next
     * tick.
     */
    public boolean              dashRequested;
    public boolean              dashAllowed;
    /**
     * Index into GameCanvas.actors of the actor being ridden. It keeps its value after the ball
     * leaves, so releaseActor and the delayed reset can still reach that actor.
     */
    public int                  riddenActorIndex;
    /**
     * Countdown started when the ball drops off a movable, inactive actor. scanActors refreshes
     * that actor when it reaches 1.
     */
    public int                  actorResetFrames;
    /**
     * Index into GameCanvas.pathPoints of the path being followed or about to be followed.
     */
    public int                  currentPath = 0;
    /**
     * False until beginPath sets up the current edge. States 4 and 16 call beginPath on their
     * first tick while this is false.
     */
    public boolean              pathFollowing;
    public int                  pathStep;
    /**
     * Path speed in 63rds: 63 gives the full 300 units per tick along a unit edge direction.
     */
    public int                  pathSpeed;
    /**
     * Signed remainder that ramps pathSpeed. Each axis step moves it 2 toward zero and changes
     * pathSpeed by 2 the same way.
     */
    public int                  pathTimer;
    /**
     * Direction of the current path edge from GameCanvas.getEdgeDirection; stepPath scales it into
     * velocity.
     */
    public int[]                pathVelocity;
    /**
     * Cell index 0 to 35 in the 6 by 6 rolling ball sheet: column is index modulo 6, row is index
     * divided by 6.
     */
    public int                  rollFrame;
    /**
     * Leftover x travel under 67 units, carried between advanceRollFrame calls so slow rolls still
     * turn the sheet.
     */
    private int                 rollTravelX;
    private int                 rollTravelY;
    public Image                ballSprite = null;
    /**
     * Six screen points as x,y pairs, oldest first. Indices 10 and 11 hold the newest point,
     * written by shiftTrail.
     */
    public static int[]         trailPoints = null;
    /**
     * Time in milliseconds of the last input or movement; idle animations start once 1000 ms pass
     * without one.
     */
    public static long          lastInputTime;
    public static long          lastTickTime;
    /**
     * Heading 0 to 7 from computeFacing, using the same numbering as placeAndLaunch: 0 is -y, 2 is
     * +x, 4 is +y and 6 is -x.
     */
    public int                  facingDir;
    /**
     * Tilt on a balance actor. Past plus or minus 80 the ball falls; the meter turns it into a
     * needle angle.
     */
    public int                  balanceOffset;
    /**
     * Balance phase: 0 near upright, 1 and -1 tipping, 2 and -2 fallen.
     */
    public int                  balanceState;
    /**
     * Set by stepFreeMove when the ball lands in free fall; canInteract returns false for that
     * tick.
     */
    public static boolean       touchedSolid;
    /**
     * When true, paintSprite draws overlay animation 36 beside the ball. restartLevel clears it.
     */
    public boolean              showMarker;
    /**
     * When true, updateFrame skips updateState so the ball freezes, though the camera can still
     * scroll. resetControls clears it.
     */
    public boolean              resetPending = false;
    /**
     * Outward wall normal saved at a slow bump, so mode 3 can push the ball the other way, over
     * the edge.
     */
    public int[]                bumpNormal = new int[2];
    /**
     * Value of controlHintOn saved on the first teeter hint of a bump, so endBump can restore it
     * on level 13.
     */
    private boolean             savedControlHint;
    private boolean             controlHintSaved = false;
    public boolean              nextAirborne;
    public boolean              airborne;
    public boolean              ignoreWalls;
    /**
     * Friction parameter of the current cell. The value 32 is neutral and gives the 9000 factor in
     * scaleVelocity.
     */
    public int                  surfaceFriction;
    /**
     * Last friction factor out of 10000 chosen by scaleVelocity.
     */
    public int                  frictionScale;
    /**
     * Set by the first hazard landing of types 2 or 3, so sound 6 plays only once per life;
     * restartLevel clears it.
     */
    public boolean              landedOnHazard;
    public boolean              aiming;
    public boolean              dockedToActor;
    public int                  dashFrames;
    public int                  grabState;
    public int                  grabTarget;
    public int                  grabSide;
    public int                  balanceSpeed;
    /**
     * Colour state passed to ColorUtil.hueToRgb. Element 0 advances by 655 per trail draw and
     * wraps at 65536. Element 1 is reset to 16383 and raised 12288 per ring. Element 2 is left as
     * set.
     */
    public static int[]         hueCycle = { 0, 65535, 32768 };
    public boolean              flashOn = false;
    public boolean              flashFading = false;
    /**
     * Countdown of the fade, starting at 6. paintTrail uses it to decide how many rings to draw.
     */
    public int                  flashFrames = 6;
    /**
     * Frames until a timed flash starts fading, as set by startFlashTimed.
     */
    public int                  delayFrames = 0;
    /**
     * 0 draws trail rings as outlines, 1 draws them filled.
     */
    public int                  ringStyle = 1;
    /**
     * Grace timer. While non-zero the ball is busy, tryStartEvent refuses new hits and odd values
     * make the sprite blink. The invulnerability cheat sets it to Integer.MAX_VALUE.
     */
    public static int           flashTimer;
    /**
     * Ensures the goal animation 3 plays only once, when the ball first comes to rest in game mode
     * 3.
     */
    public boolean              endAnimationPlayed;
    /**
     * 0 off; 1 or 2 wait for the ball to touch down and then apply the penalty in
     * updateLandingMode.
     */
    public static int           landingPenaltyMode = 0;
    private static boolean      airborneNow;
    private static boolean      airborneBefore;
    /**
     * Number of updateAnimState calls made while dead; above 20 the level restarts.
     */
    public static int           deadFrames = 0;
    /**
     * Set while the ball is in a hold, a hit or a flash timer. updateFrame clears it when
     * flashTimer runs out.
     */
    public boolean              busy = false;
    /**
     * Screen position before the last updateScreenPos. paintFrame compares against it to turn the
     * ball sheet only when the ball moved on screen.
     */
    public int                  lastScreenX;
    public int                  lastScreenY;
    /**
     * Created on first use by paintOverlay and reused for every overlay animation.
     */
    public Sprite               overlaySprite;
    public boolean              hintVisible;
    public int                  hintType;
    /**
     * Frames left for a forced hint. While above zero, paintTimedAnim keeps drawing and setHint
     * cannot show another hint.
     */
    public int                  hintTimer;
    public boolean              controlHintOn;
    /**
     * Direction the ball turns in while aiming. setAimDir fills it only for the four straight
     * directions.
     */
    public int[]                aimVector;
    
    public BallPlayer() {
        // The arrays must exist before resetState runs, since it writes into nextPos, velocity,
        // inputAccel and trailPoints. The static ones are replaced each time a BallPlayer is
        // built.
        BallPlayer.trailPoints = new int[12];
        BallPlayer.boundsB = new int[6];
        BallPlayer.hitBox = new int[6];
        this.nextPos = new int[3];
        this.velocity = new int[3];
        BallPlayer.inputAccel = new int[3];
        this.groundNormal = new int[3];
        this.anchorOffset = new int[3];
        this.resetState();
        this.loadSprite();
    }
    
    /**
     * Rebuilds the player at checkpointIndex. Velocity, input force, trail and locks are all
     * cleared, and the ball starts hidden (255) when bit 0 of levelFlags is set.
     */
    public final void resetState() {
        // loadSpawn replaces position with a new array from the checkpoint, so nextPos gets copied
        // values, not a shared array.
        this.loadSpawn(this.checkpointIndex);
        for (int n = 0; n < 3; ++n) {
            this.nextPos[n] = this.position[n];
            this.velocity[n] = 0;
            BallPlayer.inputAccel[n] = 0;
        }
        super.animId = 0;
        if ((GameCanvas.levelFlags & 0x1) != 0x0) {
            super.animId = 255;
        }
        super.animSet = 0;
        BallPlayer.shown = true;
        super.dead = false;
        this.dashAllowed = true;
        this.dockedToActor = false;
        this.hasLanded = false;
        this.actionPending = false;
        // Restoring 80 removes any extra pull left by hold or launch actions, so gravity is back
        // to -80 per tick.
        this.gravity = 80;
        this.ignoreWalls = false;
        this.pathFollowing = false;
        this.pathStep = 0;
        this.balanceOffset = 0;
        this.balanceState = 0;
        this.state = 1;
        this.moveMode = 2;
        BallPlayer.flashTimer = 0;
        this.busy = false;
        // Computes screenX and screenY from the new position before the trail is zeroed, so the
        // first shiftTrail appends the spawn point.
        this.updateScreenPos();
        for (int n2 = 0; n2 < 12; ++n2) {
            BallPlayer.trailPoints[n2] = 0;
        }
        // Clears any timed lock and enables input, acceleration, friction and clamping.
        this.setLockFlags(true, true, true, true);
        this.setAnim(super.animSet, super.animId);
        this.initialized = true;
        BallPlayer.touchedSolid = false;
    }
    
    /**
     * Fills all six trail slots with the current screen position, so a new flash starts as one
     * point and spreads out as the ball moves.
     */
    public final void resetTrail() {
        for (int n = 0; n < 6; ++n) {
            BallPlayer.trailPoints[2 * n] = super.screenX;
            BallPlayer.trailPoints[2 * n + 1] = super.screenY;
        }
    }
    
    public final void updateFrame() {
        if (!this.initialized) {
            this.resetState();
        }
        // While a reset is pending, physics is frozen and only the camera scroll goes on.
        if (!this.resetPending) {
            this.updateState();
        }
        else if (Camera.scrolling) {
            Camera.updateScroll();
        }
        this.updateScreenPos();
        // Depth key for draw ordering, taken from the ball's world position after the move.
        super.depthOffset = GameCanvas.computeDepthKey(this.position);
        this.shiftTrail();
        // busy stays true for every tick of a flash or grace period and drops on the tick the
        // timer reaches 0. Example: flashTimer 1 becomes 0 and busy is cleared in the same call.
        if (BallPlayer.flashTimer > 0) {
            --BallPlayer.flashTimer;
            this.busy = true;
            if (BallPlayer.flashTimer <= 0) {
                this.busy = false;
            }
        }
    }
    
    /**
     * Drops the oldest pair at indices 0 and 1, moves each later pair down one slot, and appends
     * the current screen position.
     */
    public final void shiftTrail() {
        for (int n = 0; n < 5; ++n) {
            BallPlayer.trailPoints[2 * n] = BallPlayer.trailPoints[2 * (n + 1)];
            BallPlayer.trailPoints[2 * n + 1] = BallPlayer.trailPoints[2 * (n + 1) + 1];
        }
        BallPlayer.trailPoints[10] = super.screenX;
        BallPlayer.trailPoints[11] = super.screenY;
    }
    
    public final void updateState() {
        // Cleared at the start of each tick so it reports only this tick's landing.
        BallPlayer.touchedSolid = false;
        switch (this.state) {
            case 0: {
                // Free fall: input and acceleration off, friction and clamping on. stepFreeMove's
                // calls to applyRollForce and integrateAccel therefore add nothing.
                this.setLockFlags(false, false, true, true);
                if (!super.dead) {
                    // A dead ball does not look for actors, so it cannot be caught while falling.
                    this.scanActors();
                }
                this.stepFreeMove();
                // A live ball that comes over a cell of non-zero tile type goes back to rolling,
                // with the rolling sprite and all movement unlocked.
                if (GameCanvas.getTileTypeAt(super.room, this.position[0], this.position[1]) != 0 && !super.dead) {
                    this.setAnimId(255);
                    this.state = 1;
                    this.moveMode = 2;
                    this.setLockFlags(true, true, true, true);
                    return;
                }
                break;
            }
            case 1: {
                for (int n = 0; n < 3; ++n) {
                    // Rolling: the candidate position is the current one plus one tick of
                    // velocity, clamped to the room before any actor or wall test.
                    this.nextPos[n] = this.position[n] + this.velocity[n];
                }
                this.clampToBounds(this.nextPos);
                this.scanActors();
                // scanActors found an actor under nextPos. The ball moves there without wall
                // tracing, and riding starts on the next tick.
                if (this.state == 100) {
                    for (int n2 = 0; n2 < 3; ++n2) {
                        this.position[n2] = this.nextPos[n2];
                    }
                    return;
                }
                // The cell can start a path, change rooms or switch state; in those cases the
                // normal move is skipped for this tick.
                this.checkCellType();
                if (this.inSpecialCell) {
                    return;
                }
                this.moveStep();
                // Actions run after the physics step, so a launch or hold overrides the velocity
                // just computed.
                this.dispatchAction();
                return;
            }
            case 4: {
                if (!this.pathFollowing) {
                    // First tick on a path: beginPath loads the edge for currentPath and pathStep,
                    // then stepPath moves along it each tick.
                    this.beginPath(this.currentPath, this.pathStep);
                }
                this.stepPath(4);
                return;
            }
            case 16: {
                if (!this.pathFollowing) {
                    this.beginPath(this.currentPath, this.pathStep);
                }
                this.stepPath(16);
                return;
            }
            case 100: {
                // Balance hint on a flags-32 actor. At 30 it shows dialog 70 and drops to 29. The
                // timer then stays at 29 and the ride is frozen until one of the listed keys sets
                // it to 0. At 0 the bubbles close and the timer goes to -1, so this block is done.
                if (GameCanvas.actors[this.riddenActorIndex].flags == 32 && GameCanvas.hintsEnabled) {
                    if (GameCanvas.balanceHintTimer > 0) {
                        if (GameCanvas.balanceHintTimer == 30) {
                            GameCanvas.showDialog(70, false, true);
                            --GameCanvas.balanceHintTimer;
                        }
                        if (GameCanvas.isKeyHeld(16416) || GameCanvas.isKeyHeld(16) || GameCanvas.isKeyHeld(64)) {
                            GameCanvas.balanceHintTimer = 0;
                            GameCanvas.clearKeys();
                        }
                        return;
                    }
                    if (GameCanvas.balanceHintTimer == 0) {
                        GameCanvas.closeHintBubbles();
                        --GameCanvas.balanceHintTimer;
                    }
                }
                // attachToActor runs once per ride; releaseActor clears dockedToActor so the next
                // ride attaches again.
                if (!this.dockedToActor) {
                    this.attachToActor();
                }
                this.updateWithActor();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Handles contact with a wall for the current moveMode. A normal component of 2 means a
     * blocked axis: that axis is stopped and nothing else happens.
     */
    public final void handleWallBump(final int[] normal) {
        switch (this.moveMode) {
            case 2: {
                if (normal[0] != 0 || normal[1] != 0) {
                    if (normal[0] == 2) {
                        this.velocity[0] = 0;
                        return;
                    }
                    if (normal[1] == 2) {
                        this.velocity[1] = 0;
                        return;
                    }
                    this.bumpNormal[0] = normal[0];
                    this.bumpNormal[1] = normal[1];
                    // Slow bump, with both horizontal speeds at most 200: the ball stops, dash is
                    // disabled and it holds against the wall in mode 1 with animation 6 to 9 by
                    // side. Example: velocity (150, -180) is slow, while (250, 0) is fast and goes
                    // to mode 4.
                    if (Math.abs(this.velocity[0]) <= 200 && Math.abs(this.velocity[1]) <= 200) {
                        this.velocity[0] = 0;
                        this.velocity[1] = 0;
                        this.dashAllowed = false;
                        this.moveMode = 1;
                        this.setAnim(0, 6 + this.lastWallSide);
                        return;
                    }
                    this.moveMode = 4;
                    this.setAnim(0, 255);
                    return;
                }
                break;
            }
            case 1: {
                // While held, input is still gathered but not integrated. Velocity is zeroed every
                // tick so the ball cannot slide off.
                this.setLockFlags(true, false, true, true);
                this.velocity[0] = (this.velocity[1] = (this.velocity[2] = 0));
                this.busy = true;
                // When the hold animation ends with no teeter hint armed, outside the tutorial,
                // the ball tips over: mode 3 and animation 14 to 17. Example: animation 8 becomes
                // 14 + 8 - 6 = 16.
                if (super.animDone && (!GameCanvas.teeterHintArmed || !GameCanvas.hintsEnabled) && !GameCanvas.isTutorialLevel()) {
                    this.moveMode = 3;
                    this.setAnim(0, 14 + super.animId - 6);
                    this.setHint(false, 0);
                    this.controlHintOn = false;
                    return;
                }
                this.busy = true;
                // Each hold animation watches for input pointing away from its wall, or the listed
                // key, and then calls endBump with 10 to 13. Example: animation 6 is the wall with
                // lastWallSide 0, whose normal is +y, so positive y input backs away.
                switch (super.animId) {
                    case 6: {
                        if (BallPlayer.inputAccel[1] > 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(10);
                            break;
                        }
                        if (GameCanvas.isTutorialLevel() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.showTeeterHint(24);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (BallPlayer.inputAccel[0] < 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(11);
                            break;
                        }
                        if (GameCanvas.isTutorialLevel() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.showTeeterHint(25);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (BallPlayer.inputAccel[1] < 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(12);
                            break;
                        }
                        if (GameCanvas.isTutorialLevel() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.showTeeterHint(26);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (BallPlayer.inputAccel[0] > 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(13);
                            break;
                        }
                        if (GameCanvas.isTutorialLevel() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.showTeeterHint(27);
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The input checked above is dropped, so it does not build up during the hold.
                BallPlayer.inputAccel[1] = (BallPlayer.inputAccel[0] = 0);
                return;
            }
            case 3: {
                // Tipping: nextPos moves one cell against the saved outward normal, toward the
                // edge. The ball gets speed 50 that way and falls as dead in state 0.
                this.nextPos[0] += -this.bumpNormal[0] * 256;
                this.nextPos[1] += -this.bumpNormal[1] * 256;
                this.velocity[0] = -this.bumpNormal[0] * 50;
                this.velocity[1] = -this.bumpNormal[1] * 50;
                this.state = 0;
                super.dead = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Backs the ball off the wall and unlocks it. endAnimation 10 to 13 picks the direction; any
     * other value, such as 0 from resetControls, only clears the input.
     */
    public final void endBump(final int endAnimation) {
        switch (endAnimation) {
            case 10: {
                // Moves 30 units away from the wall and removes input still pushing back into it.
                // Example: for 10, the ball moves +30 in y and negative y input is zeroed.
                this.position[1] += 30;
                if (BallPlayer.inputAccel[1] < 0) {
                    BallPlayer.inputAccel[1] = 0;
                }
                break;
            }
            case 11: {
                this.position[0] -= 30;
                if (BallPlayer.inputAccel[0] > 0) {
                    BallPlayer.inputAccel[0] = 0;
                }
                break;
            }
            case 12: {
                this.position[1] -= 30;
                if (BallPlayer.inputAccel[1] > 0) {
                    BallPlayer.inputAccel[1] = 0;
                }
                break;
            }
            case 13: {
                this.position[0] += 30;
                if (BallPlayer.inputAccel[0] < 0) {
                    BallPlayer.inputAccel[0] = 0;
                }
                break;
            }
            default: {
                BallPlayer.inputAccel[0] = 0;
                BallPlayer.inputAccel[1] = 0;
                break;
            }
        }
        // Caps what is left of the input at 20, keeping its sign. Example: -45 becomes 20 * (-45 /
        // 45) = -20.
        for (int axis = 0; axis < 2; ++axis) {
            if (Math.abs(BallPlayer.inputAccel[axis]) > 20) {
                BallPlayer.inputAccel[axis] = 20 * (BallPlayer.inputAccel[axis] / Math.abs(BallPlayer.inputAccel[axis]));
            }
        }
        this.busy = false;
        this.moveMode = 2;
        this.setAnim(0, endAnimation);
        this.setLockFlags(true, true, true, true);
        // After the immediate unlock, a 10-frame timed lock with dash off stops a dash straight
        // back into the same wall.
        this.setLockTimedFull(true, true, true, true, false, 10);
        // Syncs nextPos with the nudged position, so the next move starts from there and not from
        // the stale candidate.
        this.nextPos[0] = this.position[0];
        this.nextPos[1] = this.position[1];
        this.nextPos[2] = this.position[2];
        if (GameCanvas.teeterHintArmed) {
            GameCanvas.closeHintBubbles();
        }
        GameCanvas.teeterHintArmed = false;
        // On level 13 the control hint shown before the bump comes back and the hint is left as it
        // is; elsewhere the hint is hidden.
        if (GameCanvas.levelNumber == 13) {
            this.controlHintOn = this.savedControlHint;
            this.controlHintSaved = false;
            if (this.controlHintOn) {
                return;
            }
        }
        this.setHint(false, 0);
    }
    
    public final void showTeeterHint(final int hintOffset) {
        // Saves the control hint only on the first call of a hold, since later calls would
        // otherwise save the already-cleared value.
        if (!this.controlHintSaved) {
            this.savedControlHint = this.controlHintOn;
            this.controlHintSaved = true;
        }
        this.controlHintOn = false;
        if (GameCanvas.teeterHintArmed) {
            GameCanvas.showDialog(65, false, false);
        }
        // The hint index is four per control scheme plus the side offset. Example: scheme 1 and
        // offset 25 give 29.
        this.setHint(true, GameCanvas.controlScheme * 4 + hintOffset);
    }
    
    /**
     * Applies a wall normal from tracing to velocity. A component of 2 stops that axis. A
     * component of plus or minus 1 sends the axis back out of the wall at a quarter of its speed,
     * whatever its sign was. Example: vx 200 with normal x -1 gives 200 * -1 * 64 >> 8 = -50.
     */
    public final void dampVelocity(final int[] normal) {
        if (normal[0] != 0) {
            if (normal[0] == 2) {
                this.velocity[0] = 0;
            }
            else {
                this.velocity[0] = Math.abs(this.velocity[0]) * normal[0] * 64 >> 8;
            }
        }
        if (normal[1] != 0) {
            if (normal[1] == 2) {
                this.velocity[1] = 0;
                return;
            }
            this.velocity[1] = Math.abs(this.velocity[1]) * normal[1] * 64 >> 8;
        }
    }
    
    /**
     * Keeps a position inside the current room's grid, zeroing velocity on each axis that was
     * clamped. Animations 23 and 24 are exempt. Example: origin x 0 and width 10 cells allow x
     * from 0 to 2559.
     */
    public final void clampToBounds(final int[] position) {
        if (super.animId != 23 && super.animId != 24) {
            if (position[0] < GameCanvas.gridOrigins[super.room][0]) {
                position[0] = GameCanvas.gridOrigins[super.room][0];
                this.velocity[0] = 0;
            }
            if (position[0] >= (GameCanvas.gridWidths[super.room] << 8) + GameCanvas.gridOrigins[super.room][0]) {
                position[0] = (GameCanvas.gridWidths[super.room] << 8) + GameCanvas.gridOrigins[super.room][0] - 1;
                this.velocity[0] = 0;
            }
            if (position[1] < GameCanvas.gridOrigins[super.room][1]) {
                position[1] = GameCanvas.gridOrigins[super.room][1];
                this.velocity[1] = 0;
            }
            if (position[1] >= (GameCanvas.gridHeights[super.room] << 8) + GameCanvas.gridOrigins[super.room][1]) {
                position[1] = (GameCanvas.gridHeights[super.room] << 8) + GameCanvas.gridOrigins[super.room][1] - 1;
                this.velocity[1] = 0;
            }
        }
    }
    
    /**
     * True when the ball is held or tipping (moveMode 1 or 3). Otherwise it is true only when the
     * current cell is solid and one of its wall bits faces the way the velocity heads, with bits
     * as in wallNormal.
     */
    public final boolean hasWallContact() {
        if (this.moveMode != 1 && this.moveMode != 3) {
            final boolean[] blockedSides = new boolean[4];
            if (GameCanvas.isSolidAt(super.room, this.position[0], this.position[1])) {
                final int wallBits;
                if (((wallBits = GameCanvas.getWallSidesAt(super.room, this.position[0], this.position[1])) & 0x8) != 0x0) {
                    blockedSides[0] = (this.velocity[0] < 0);
                }
                if ((wallBits & 0x2) != 0x0) {
                    blockedSides[1] = (this.velocity[0] > 0);
                }
                if ((wallBits & 0x4) != 0x0) {
                    blockedSides[2] = (this.velocity[1] > 0);
                }
                if ((wallBits & 0x1) != 0x0) {
                    blockedSides[3] = (this.velocity[1] < 0);
                }
                if (blockedSides[0] || blockedSides[1] || blockedSides[2] || blockedSides[3]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    public final void moveStep() {
        if (this.hasWallContact()) {
            // On the ground against a wall with no camera scroll, easy difficulty (0) hands the
            // contact to handleWallBump as a bump. Any other difficulty leaves velocity untouched
            // here.
            if (!Camera.scrolling && !this.isAboveGround(this.position)) {
                if (GameCanvas.difficulty == 0) {
                    this.handleWallBump(this.wallNormalBetween(this.position, this.nextPos));
                }
            }
            else {
                this.dampVelocity(this.wallNormalOfMove());
            }
        }
        else {
            this.dampVelocity(this.wallNormalOfMove());
        }
        // While held against a wall only input is gathered. Position is not committed, so the ball
        // stays where the bump left it.
        if (this.moveMode == 1) {
            this.applyRollForce();
            return;
        }
        // x and y are committed first; z waits until ground contact is known.
        for (int n = 0; n < 2; ++n) {
            this.position[n] = this.nextPos[n];
        }
        this.nextAirborne = this.isAboveGround(this.nextPos);
        // position now has the new x and y but the old z, so this reads the terrain under the new
        // x,y at the old height.
        this.airborne = this.isAboveGround(this.position);
        if (!this.nextAirborne) {
            this.groundNormal = this.groundNormalAt(this.nextPos);
            // A downward speed beyond 512 (one cell every half tick) when leaving the air triggers
            // animation 19 and stops horizontal motion. In updateAnimState, animation 19 restarts
            // the level once it finishes.
            if (Math.abs(this.velocity[2]) > 512 && this.velocity[2] < 0) {
                this.setAnim(0, 19);
                this.velocity[0] = 0;
                this.velocity[1] = 0;
            }
            if (this.airborne) {
                // Coming down from the air onto ground: with bounce false, only nextPos is snapped
                // to the surface.
                this.snapToGroundAndBounce(this.groundNormal, false);
            }
            // A candidate that sank into the terrain is lifted to exactly radius 128 above it.
            if (this.isBelowGround(this.nextPos)) {
                this.snapToGround(this.nextPos);
            }
        }
        this.position[2] = this.nextPos[2];
        // The order matters. Dash and lock expiry come before friction and gravity, and input is
        // integrated before the clamp, so the clamp caps the speed that leaves the tick.
        this.tickDash(this.nextAirborne);
        this.tickTimedLock();
        this.scaleVelocity(this.nextAirborne);
        this.applyFallGravity(this.nextAirborne, this.groundNormal);
        this.applyRollForce();
        this.integrateAccel();
        this.clampVelocity();
    }
    
    public final void checkCellType() {
        // Reads the tile type and cell parameter under the ball and reacts to them.
        // surfaceFriction goes back to the neutral 32 unless the default branch sets another
        // value.
        this.surfaceType = GameCanvas.getTileTypeAt(super.room, this.position[0], this.position[1]);
        final int cellParameter = GameCanvas.getCellParameterAt(super.room, this.position[0], this.position[1]);
        this.inSpecialCell = false;
        this.surfaceFriction = 32;
        switch (this.surfaceType) {
            case 6: {
                // On the ground in a type-6 cell the ball is pushed by the cell. inSpecialCell
                // stays false, so moveStep still runs this tick.
                if (!this.isAboveGround(this.position)) {
                    this.deflectDone = false;
                    this.groundNormal = this.groundNormalAt(this.nextPos);
                    this.pushAway(this.groundNormal);
                    return;
                }
                break;
            }
            case 8: {
                // Type 8 uses the weaker push strength 12 and, as in updateAnimState and
                // applyFallGravity, also changes animation and gravity.
                if (!this.isAboveGround(this.position)) {
                    this.deflectDone = false;
                    this.groundNormal = this.groundNormalAt(this.nextPos);
                    this.applyCellForce(this.groundNormal, 12);
                    return;
                }
                break;
            }
            case 4: {
                // The cell parameter picks the path, starting at its first point. State 4 calls
                // beginPath on the next tick.
                this.currentPath = GameCanvas.getCellParameterAt(super.room, this.position[0], this.position[1]);
                this.pathStep = 0;
                this.state = 4;
                this.inSpecialCell = true;
                return;
            }
            case 3: {
                // The cell parameter is the room to move into; nextPos is clamped again to that
                // room's grid.
                super.room = GameCanvas.getCellParameterAt(super.room, this.position[0], this.position[1]);
                this.clampToBounds(this.nextPos);
                return;
            }
            case 2:
            case 5:
            case 7:
            case 11:
            case 14: {
                return;
            }
            default: {
                // Other types become the state number. Type 1 keeps rolling with the cell
                // parameter as friction; type 0 drops into free-fall state 0.
                this.state = this.surfaceType;
                this.deflectDone = false;
                this.surfaceFriction = cellParameter;
                if (this.state != 1) {
                    this.inSpecialCell = true;
                }
                break;
            }
        }
    }
    
    // Walks the grid cells between two positions and returns the first wall normal met on the way.
    public final int[] traceStepPath(final int[] from, final int[] to) {
        int[] normal = new int[2];
        // If either end is in a solid cell, a zero normal is returned and the move is left as it
        // is.
        if (GameCanvas.isSolidAt(super.room, from[0], from[1]) || GameCanvas.isSolidAt(super.room, to[0], to[1])) {
            return normal;
        }
        final int dx = to[0] - from[0];
        final int dy = to[1] - from[1];
        final int[] startCell = new int[2];
        final int[] endCell = new int[2];
        // Cell coordinates are world coordinates shifted right by 8. Example: 700 >> 8 = 2.
        startCell[0] = from[0] >> 8;
        startCell[1] = from[1] >> 8;
        endCell[0] = to[0] >> 8;
        endCell[1] = to[1] >> 8;
        final int cellStepsX = endCell[0] - startCell[0];
        final int cellStepsY = endCell[1] - startCell[1];
        int cellX = startCell[0];
        int cellY = startCell[1];
        int stepX = 0;
        int stepY = 0;
        if (dx != 0) {
            stepX = dx / Math.abs(dx);
        }
        if (dy != 0) {
            stepY = dy / Math.abs(dy);
        }
        // A four-connected walk from the start cell to the end cell visits exactly this many
        // cells, which bounds every loop below.
        final int cellCount = Math.abs(cellStepsX) + Math.abs(cellStepsY) + 1;
        if (cellStepsX == 0 && cellStepsY == 0) {
            return normal;
        }
        if (cellStepsX == 0) {
            // Straight vertical walk. Each cell is tested with the move's own signs, so only walls
            // facing the move count.
            final int cellDirectionY = cellStepsY / Math.abs(cellStepsY);
            for (int i = 0; i < cellCount; ++i) {
                if ((normal = this.wallNormal(startCell[0], startCell[1] + cellDirectionY * i, stepX, stepY))[0] != 0 || normal[1] != 0) {
                    // A wall before the last cell always cancels the axis. One in the final cell
                    // cancels only a move faster than one cell per tick.
                    this.cancelBlockedAxes(to, from, normal, i < cellCount - 1);
                    return normal;
                }
            }
        }
        else if (cellStepsY == 0) {
            final int cellDirectionX = cellStepsX / Math.abs(cellStepsX);
            for (int j = 0; j < cellCount; ++j) {
                if ((normal = this.wallNormal(startCell[0] + cellDirectionX * j, startCell[1], stepX, stepY))[0] != 0 || normal[1] != 0) {
                    this.cancelBlockedAxes(to, from, normal, j < cellCount - 1);
                    return normal;
                }
            }
        }
        else if (cellStepsX != 0 && cellStepsY != 0) {
            // Diagonal walk. stepX and stepY are both plus or minus 1 here, so pinAxis is true and
            // any wall found cancels the blocked axis whatever the speed.
            final int edge = this.signedDistance((stepX > 0) ? 1 : 0, (stepY > 0) ? 1 : 0, dx, dy, from);
            final boolean pinAxis = Math.abs(stepX) == Math.abs(stepY);
            for (int k = 0; k < cellCount; ++k) {
                if ((normal = this.wallNormal(cellX, cellY, stepX, stepY))[0] != 0 || normal[1] != 0) {
                    this.cancelBlockedAxes(to, from, normal, pinAxis);
                    return normal;
                }
                if (cellX == endCell[0] && cellY == endCell[1]) {
                    return normal;
                }
                // crossTerm is the signed cross product between the move and the current cell's
                // exit corner; its sign tells whether the line leaves through the x side or the y
                // side. Example: from (0,0) to (300,300) the corner is (256,256), crossTerm is 0,
                // and the walk steps x first.
                final int crossTerm = edge + this.edgeValue(cellX, cellY, dx, dy);
                if (stepY == 1) {
                    if (crossTerm >= 0) {
                        cellX += stepX;
                    }
                    else if (crossTerm < 0) {
                        cellY += stepY;
                    }
                }
                else if (crossTerm >= 0) {
                    cellY += stepY;
                }
                else if (crossTerm < 0) {
                    cellX += stepX;
                }
            }
        }
        return normal;
    }
    
    /**
     * Returns the cross-product part that depends on the start point and on which corner of a cell
     * the line exits through. cornerSide 1 is the far edge at 256, 0 the near edge. The sign is
     * flipped when dx > 0, matching edgeValue.
     */
    public final int signedDistance(final int cornerSideX, final int cornerSideY, final int dx, final int dy, final int[] position) {
        final int cornerX = cornerSideX << 8;
        final int cornerY = cornerSideY << 8;
        if (dx > 0) {
            return -(dy * (cornerX - position[0]) + dx * (position[1] - cornerY));
        }
        return dy * (cornerX - position[0]) + dx * (position[1] - cornerY);
    }
    
    /**
     * Returns the part of the same cross product that depends on the cell (cellX, cellY). The caller adds
     * it to signedDistance, so only this part changes from cell to cell.
     */
    public final int edgeValue(final int cellX, final int cellY, final int dx, final int dy) {
        final int originX = cellX << 8;
        final int originY = cellY << 8;
        if (dx > 0) {
            return -(dy * originX - dx * originY);
        }
        return dy * originX - dx * originY;
    }
    
    /**
     * Reads the four wall bits of a cell: 8 = west, 2 = east, 4 = south, 1 = north in y-down
     * terms. A bit only counts when the move heads into that wall, and the returned normal points
     * back out of it. lastWallSide records the side that was hit last, as 0 to 3.
     */
    public final int[] wallNormal(final int cellX, final int cellY, final int dx, final int dy) {
        final int[] normal = new int[2];
        final int wallBits;
        if (((wallBits = GameCanvas.getWallSidesAt(super.room, cellX << 8, cellY << 8)) & 0x8) != 0x0 && dx < 0) {
            this.lastWallSide = 3;
            normal[0] = 1;
        }
        if ((wallBits & 0x2) != 0x0 && dx > 0) {
            normal[0] = -1;
            this.lastWallSide = 1;
        }
        if ((wallBits & 0x4) != 0x0 && dy > 0) {
            normal[1] = -1;
            this.lastWallSide = 2;
        }
        if ((wallBits & 0x1) != 0x0 && dy < 0) {
            normal[1] = 1;
            this.lastWallSide = 0;
        }
        return normal;
    }
    
    /**
     * Normal of the first wall on the way from position to nextPos, or zero when walls are
     * ignored.
     */
    public final int[] wallNormalOfMove() {
        if (this.ignoreWalls) {
            return new int[2];
        }
        return this.traceStepPath(this.position, this.nextPos);
    }
    
    /**
     * Checks only the walls of the start cell, and only when the destination cell has tile type 0.
     * Moving into any other tile type gives a zero normal.
     */
    public final int[] wallNormalBetween(final int[] from, final int[] to) {
        final int[] normal = new int[2];
        final int dx = to[0] - from[0];
        final int dy = to[1] - from[1];
        final int wallBits = GameCanvas.getWallSidesAt(super.room, from[0], from[1]);
        if (GameCanvas.getTileTypeAt(super.room, to[0], to[1]) == 0) {
            if ((wallBits & 0x8) != 0x0 && dx < 0) {
                normal[0] = 1;
                this.lastWallSide = 3;
            }
            if ((wallBits & 0x2) != 0x0 && dx > 0) {
                normal[0] = -1;
                this.lastWallSide = 1;
            }
            if ((wallBits & 0x4) != 0x0 && dy > 0) {
                normal[1] = -1;
                this.lastWallSide = 2;
            }
            if ((wallBits & 0x1) != 0x0 && dy < 0) {
                normal[1] = 1;
                this.lastWallSide = 0;
            }
        }
        return normal;
    }
    
    /**
     * Cancels the move on each blocked axis by copying the start coordinate back into the target.
     * This happens only when the axis is faster than 256 (one cell per tick) or force is set, so
     * slow contacts still slide.
     */
    public final void cancelBlockedAxes(final int[] target, final int[] start, final int[] normal, final boolean force) {
        // Example: vx 300 with a wall on x puts the target x back to the start x, while vx 200
        // still moves unless force is set.
        if (normal[0] != 0 && (Math.abs(this.velocity[0]) > 256 || force)) {
            target[0] = start[0];
        }
        if (normal[1] != 0 && (Math.abs(this.velocity[1]) > 256 || force)) {
            target[1] = start[1];
        }
    }
    
    public final int[] groundNormalAt(final int[] position) {
        return GameCanvas.getSurfaceNormalAt(super.room, position[0], position[1]);
    }
    
    /**
     * Above ground means the centre is more than the radius 128 over the surface. Example: height
     * 512 needs z above 640. While riding, the actor does the test.
     */
    public final boolean isAboveGround(final int[] position) {
        if (this.state == 100) {
            return GameCanvas.actors[this.riddenActorIndex].isAbove(position, 128);
        }
        return position[2] > this.heightAt(position) + 128;
    }
    
    /**
     * A centre exactly at height + 128 is neither above nor below, which is the resting case.
     */
    public final boolean isBelowGround(final int[] position) {
        return position[2] < this.heightAt(position) + 128;
    }
    
    public final void snapToGround(final int[] position) {
        position[2] = this.heightAt(position) + 128;
    }
    
    /**
     * Always snaps nextPos, not the caller's array. bounce is true only for the call in
     * resolveActorCollision.
     */
    public final void snapToGroundAndBounce(final int[] normal, final boolean bounce) {
        this.snapToGround(this.nextPos);
        if (bounce) {
            this.bounceOff(normal, 0);
        }
    }
    
    public final void bounceOff(final int[] normal, final int scale) {
        // Only a downward speed above 8 bounces. Near-flat ground (normal x and y both under 4)
        // simply reflects z scaled by scale, and a result under 8 is zeroed so the ball comes to rest.
        if (Math.abs(this.velocity[2]) > Math.abs(8) && this.velocity[2] <= 0) {
            if (Math.abs(normal[0]) < 4 && Math.abs(normal[1]) < 4) {
                this.velocity[2] = GameCanvas.mulFixed2(-this.velocity[2], scale);
                if (Math.abs(this.velocity[2]) < 8) {
                    this.velocity[2] = 0;
                }
                return;
            }
            if (Math.abs(normal[2]) < 4) {
                return;
            }
            final int[] vec3 = GameCanvas.vec3(0, 0, this.velocity[2]);
            // Reflects the vertical velocity about the surface normal, r = v - 2(v·n)n, computed
            // in GameCanvas fixed point, and then scales it by scale.
            final int[] reflected = GameCanvas.scaleVec3(2 * GameCanvas.dotVec3(GameCanvas.scaleVec3(-256, vec3), normal), normal);
            final int[] bounce = GameCanvas.scaleVec3(scale, GameCanvas.addVec3(reflected, vec3));
            this.velocity[0] += bounce[0];
            this.velocity[1] += bounce[1];
            this.velocity[2] = bounce[2];
        }
    }
    
    /**
     * Counts a timed lock down one frame per call and then restores every movement flag, including
     * dashAllowed, which setLockTimed does not set. Example: lockFrames 10 restores on the
     * eleventh call.
     */
    public final void tickTimedLock() {
        if (!this.timedLock) {
            return;
        }
        if (this.lockFrames > 0) {
            --this.lockFrames;
            return;
        }
        this.rollInputAllowed = true;
        this.accelerationAllowed = true;
        this.dashAllowed = true;
        this.frictionAllowed = true;
        this.clampEnabled = true;
        this.timedLock = false;
    }
    
    public final void setLockFlags(final boolean rollInputAllowed, final boolean accelerationAllowed, final boolean frictionAllowed, final boolean clampEnabled) {
        // An active timed lock is expired first, which sets dashAllowed true, so the new untimed
        // flags replace it rather than being overwritten later.
        if (this.timedLock) {
            this.lockFrames = 0;
            this.tickTimedLock();
        }
        this.rollInputAllowed = rollInputAllowed;
        this.accelerationAllowed = accelerationAllowed;
        this.frictionAllowed = frictionAllowed;
        this.clampEnabled = clampEnabled;
        this.timedLock = false;
    }
    
    public final void setLockTimed(final boolean rollInputAllowed, final boolean accelerationAllowed, final boolean frictionAllowed, final boolean clampEnabled, final int lockFrames) {
        this.rollInputAllowed = rollInputAllowed;
        this.accelerationAllowed = accelerationAllowed;
        this.frictionAllowed = frictionAllowed;
        this.clampEnabled = clampEnabled;
        this.timedLock = true;
        this.lockFrames = lockFrames;
    }
    
    /**
     * Same as setLockTimed but also sets dashAllowed for the locked period.
     */
    public final void setLockTimedFull(final boolean rollInputAllowed, final boolean accelerationAllowed, final boolean frictionAllowed, final boolean clampEnabled, final boolean dashAllowed, final int lockFrames) {
        this.rollInputAllowed = rollInputAllowed;
        this.accelerationAllowed = accelerationAllowed;
        this.frictionAllowed = frictionAllowed;
        this.clampEnabled = clampEnabled;
        this.dashAllowed = dashAllowed;
        this.timedLock = true;
        this.lockFrames = lockFrames;
    }
    
    public final void clampVelocity() {
        if (!this.clampEnabled) {
            return;
        }
        // x and y are capped at 250 and z at 512 per tick. A speed under 8 on any axis then drops
        // to 0 so the ball settles. Example: -300 becomes -250 and 7 becomes 0.
        if (this.velocity[0] > 250) {
            this.velocity[0] = 250;
        }
        else if (this.velocity[0] < -250) {
            this.velocity[0] = -250;
        }
        if (this.velocity[1] > 250) {
            this.velocity[1] = 250;
        }
        else if (this.velocity[1] < -250) {
            this.velocity[1] = -250;
        }
        if (this.velocity[2] > 512) {
            this.velocity[2] = 512;
        }
        else if (this.velocity[2] < -512) {
            this.velocity[2] = -512;
        }
        if (Math.abs(this.velocity[0]) < 8) {
            this.velocity[0] = 0;
        }
        if (Math.abs(this.velocity[1]) < 8) {
            this.velocity[1] = 0;
        }
        if (Math.abs(this.velocity[2]) < 8) {
            this.velocity[2] = 0;
        }
    }
    
    public final void applyRollForce() {
        // The hint is refreshed even when input is locked, so it still follows the player's keys.
        if (this.controlHintOn || this.hintTimer > 0) {
            this.updateInputHint();
        }
        if (!this.rollInputAllowed) {
            BallPlayer.inputAccel[0] = 0;
            BallPlayer.inputAccel[1] = 0;
            return;
        }
        final int force;
        // On flat ground the push is 35, on a slope 60.
        if (this.groundNormal[0] == 0 && this.groundNormal[1] == 0) {
            force = 35;
        }
        else {
            force = 60;
        }
        // Bit 0 of levelFlags forces control mode 0, whatever GameCanvas.controlScheme says.
        if ((GameCanvas.levelFlags & 0x1) != 0x0) {
            this.applyInputForce(0, force);
            return;
        }
        this.applyInputForce(GameCanvas.controlScheme, force);
    }
    
    /**
     * Turns the stored directional input into inputAccel and zeroes inputX and inputY, so each
     * press is used once. Unknown schemes leave the input unused and not cleared.
     */
    public final void applyInputForce(final int controlScheme, final int force) {
        switch (controlScheme) {
            case 0: {
                if (GameCanvas.inputX != 0) {
                    // Scheme 0 turns the axes by 45 degrees: x input adds to x and subtracts from
                    // y. Example: inputX 256 and force 60 add 256 * 60 * 181 >> 16 = 42 to x and
                    // take 42 from y.
                    BallPlayer.inputAccel[0] += GameCanvas.inputX * force * 181 >> 16;
                    BallPlayer.inputAccel[1] -= GameCanvas.inputX * force * 181 >> 16;
                    GameCanvas.inputX = 0;
                }
                if (GameCanvas.inputY == 0) {
                    break;
                }
                BallPlayer.inputAccel[0] += GameCanvas.inputY * force * 181 >> 16;
                BallPlayer.inputAccel[1] += GameCanvas.inputY * force * 181 >> 16;
                GameCanvas.inputY = 0;
                break;
            }
            case 1: {
                if (GameCanvas.inputX != 0) {
                    // Scheme 1 maps input straight onto the axes. Example: inputX 256 and force 35
                    // add 35 to x.
                    BallPlayer.inputAccel[0] += GameCanvas.inputX * force >> 8;
                    GameCanvas.inputX = 0;
                }
                if (GameCanvas.inputY == 0) {
                    break;
                }
                BallPlayer.inputAccel[1] += GameCanvas.inputY * force >> 8;
                GameCanvas.inputY = 0;
                break;
            }
            case 2: {
                if (GameCanvas.inputX != 0) {
                    // Scheme 2 maps x input to -y and y input to +x.
                    BallPlayer.inputAccel[1] -= GameCanvas.inputX * force >> 8;
                    GameCanvas.inputX = 0;
                }
                if (GameCanvas.inputY != 0) {
                    BallPlayer.inputAccel[0] += GameCanvas.inputY * force >> 8;
                    GameCanvas.inputY = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void integrateAccel() {
        if (!this.accelerationAllowed) {
            return;
        }
        // On a grab actor (flag 0x20) only the axis of anchorOffset keeps input, and its sign is
        // forced to match, so the player can only push along that direction.
        if (GameCanvas.actors != null && this.state == 100 && (GameCanvas.actors[this.riddenActorIndex].flags & 0x20) != 0x0) {
            if (this.anchorOffset[0] != 0) {
                BallPlayer.inputAccel[1] = 0;
                BallPlayer.inputAccel[0] = ((this.anchorOffset[0] > 0) ? Math.abs(BallPlayer.inputAccel[0]) : (-Math.abs(BallPlayer.inputAccel[0])));
            }
            if (this.anchorOffset[1] != 0) {
                BallPlayer.inputAccel[0] = 0;
                BallPlayer.inputAccel[1] = ((this.anchorOffset[1] > 0) ? Math.abs(BallPlayer.inputAccel[1]) : (-Math.abs(BallPlayer.inputAccel[1])));
            }
        }
        // Bits 2 and 3 of levelFlags remove x and y acceleration respectively, and also remove
        // any negative speed on that axis.
        if ((GameCanvas.levelFlags & 0x4) != 0x0) {
            BallPlayer.inputAccel[0] = 0;
            if (this.velocity[0] < 0) {
                this.velocity[0] = 0;
            }
        }
        if ((GameCanvas.levelFlags & 0x8) != 0x0) {
            BallPlayer.inputAccel[1] = 0;
            if (this.velocity[1] < 0) {
                this.velocity[1] = 0;
            }
        }
        int maxVel;
        // The limit is 84 when the ball already moves on both axes and 120 otherwise.
        if (Math.abs(this.velocity[0]) > 1 && Math.abs(this.velocity[1]) > 1) {
            maxVel = 84;
        }
        else {
            maxVel = 120;
        }
        // Input is added only while the speed in that direction is under the limit. Faster
        // existing speed is kept, and one step can overshoot. Example: vx 110, input 20, limit 120
        // gives 130; vx 120 gets nothing.
        for (int n = 0; n < 3; ++n) {
            if (BallPlayer.inputAccel[n] > 0) {
                if (this.velocity[n] < maxVel) {
                    this.velocity[n] += BallPlayer.inputAccel[n];
                }
            }
            else if (this.velocity[n] > -maxVel) {
                this.velocity[n] += BallPlayer.inputAccel[n];
            }
            BallPlayer.inputAccel[n] = 0;
        }
    }
    
    /**
     * Friction is applied as a multiplier out of 10000. Example: 9500 keeps 95% of the speed each
     * tick. On ground with surfaceFriction 40 the factor is 9000+8*50 = 9400.
     */
    public final void scaleVelocity(final boolean airborne) {
        if (!this.frictionAllowed) {
            return;
        }
        if (this.anchorOffset[0] == 0 && this.anchorOffset[1] == 0) {
            if (airborne) {
                this.frictionScale = 9500;
            }
            else if (this.state == 100 && GameCanvas.actors[this.riddenActorIndex].flags < 16) {
                this.frictionScale = 8000;
            }
            else {
                this.frictionScale = 9000 + (this.surfaceFriction - 32) * 50;
            }
        }
        else {
            this.frictionScale = 9000;
        }
        for (int n = 0; n < 3; ++n) {
            // Integer division truncates toward zero. Example: 10 * 9500 / 10000 = 9, so small
            // speeds shrink by whole units.
            this.velocity[n] = this.velocity[n] * this.frictionScale / 10000;
        }
    }
    
    /**
     * Gravity is -80 per tick plus any change to gravity from its default of 80. On surface type
     * 8 the base is -28 instead.
     */
    public final void applyFallGravity(final boolean airborne, final int[] normal) {
        // A ball held against a wall that is not rising fast is not pulled down.
        if (this.moveMode == 1 && this.velocity[2] <= 4) {
            return;
        }
        final int downForce;
        if (this.surfaceType == 8) {
            downForce = -28 - (this.gravity - 80);
        }
        else {
            downForce = -80 - (this.gravity - 80);
        }
        if (airborne) {
            this.velocity[2] += downForce;
            return;
        }
        // On flat ground gravity is not applied, since the ball already rests on the surface.
        if (normal[0] == 0 && normal[1] == 0) {
            return;
        }
        final int[] vec3 = GameCanvas.vec3(0, 0, downForce);
        // On a slope gravity is projected onto the surface (g minus (g dot n) n) and added to
        // velocity, so the ball rolls downhill.
        this.velocity = GameCanvas.addVec3(GameCanvas.subVec3(vec3, GameCanvas.scaleVec3(GameCanvas.dotVec3(vec3, normal), normal)), this.velocity);
    }
    
    /**
     * Full restart at checkpointIndex. The ball, actors, items, camera, object tables and hints
     * are reset, a checkpoint marker is spawned, and input is held for 10 frames.
     */
    public final void restartLevel() {
        GameCanvas.clearKeys();
        this.resetState();
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            GameCanvas.actors[i].refresh();
        }
        // resetControls also sets flashTimer to 30 and may call endBump; flashTimer is zeroed
        // again further down.
        this.resetControls();
        GameCanvas.inputX = 0;
        GameCanvas.inputY = 0;
        this.resetTrail();
        // No GameCanvas.inputBlocked = true here: only changeState clears it, and the mid-level
        // restarts (death, checkpoint event, warp cheat) stay in their mode, so the keys would stay
        // blocked. The ball is held for 10 frames by setLockTimedFull below instead.
        for (int j = 0; j < 3; ++j) {
            // All three slide states go back to 3, as set here.
            GameCanvas.counterSlideStates[j] = 3;
        }
        GameCanvas.resetItems();
        ++this.restartCount;
        GameCanvas.setCameraTarget(null, 0);
        this.ignoreWalls = false;
        GameCanvas.shakeCamera(0);
        if (GameCanvas.levelNumber == 13) {
            // On level 13 the control hint shows unless jumping is locked.
            this.controlHintOn = !GameCanvas.jumpLocked;
        }
        BallPlayer.flashTimer = 0;
        GameCanvas.resetCamera();
        Camera.setMode(32);
        this.endFlash(false);
        this.landedOnHazard = false;
        Camera.followEnabled = true;
        this.aiming = false;
        BallPlayer.deadFrames = 0;
        GameCanvas.cameraSnap = true;
        // Object tables are rebuilt with room for 30 before the marker sprite is created in them.
        GameCanvas.freeObjectTables();
        GameCanvas.allocObjectTables(30);
        final int[] markerPosition = new int[3];
        for (int k = 0; k < 3; ++k) {
            markerPosition[k] = this.position[k];
        }
        // The marker appears two cells (512) above the ball, with a parameter from half the facing
        // plus one. Example: facing 4 gives 3.
        markerPosition[2] += 512;
        GameCanvas.createSprite(markerPosition, 28, this.facingDir / 2 + 1);
        this.showMarker = false;
        GameCanvas.resetCamera();
        GameCanvas.closeHintBubbles();
        this.setLockTimedFull(true, true, true, true, false, 10);
        this.dashRequested = false;
        this.dashFrames = 0;
        this.clearMotion();
    }
    
    /**
     * Reads one checkpoint row: element 0 is the room, elements 1 and 2 go to getVertexPosition,
     * and element 3 is the facing.
     */
    public final void loadSpawn(final int checkpoint) {
        final int[] spawn = GameCanvas.checkpoints[checkpoint];
        super.room = spawn[0];
        this.facingDir = GameCanvas.checkpoints[checkpoint][3];
        this.position = GameCanvas.getVertexPosition(spawn[0], spawn[1], spawn[2], 0);
    }
    
    public final int heightAt(final int[] point) {
        // While riding, height comes from the actor's surface at the ball's x,y, except during
        // animations 14 to 17, which use the room terrain.
        if (this.state == 100 && super.animId != 14 && super.animId != 15 && super.animId != 16 && super.animId != 17) {
            return GameCanvas.actors[this.riddenActorIndex].surfaceHeight(this.position[0], this.position[1]);
        }
        return GameCanvas.getInterpolatedHeight(super.room, point[0], point[1]);
    }
    
    /**
     * Riding an actor gives its animation normal when it has flag 0x4, or flat otherwise. Other
     * cases return the stored terrain normal.
     */
    public final int[] currentGroundNormal() {
        if (this.state == 100 && super.animId != 14 && super.animId != 15 && super.animId != 16 && super.animId != 17) {
            if ((GameCanvas.actors[this.riddenActorIndex].flags & 0x4) != 0x0) {
                return GameCanvas.getAnimNormal(GameCanvas.actors[this.riddenActorIndex].animation, GameCanvas.actors[this.riddenActorIndex].animFrame);
            }
            return new int[3];
        }
        else {
            return this.groundNormal;
        }
    }
    
    /**
     * Free-fall move. A dead ball keeps its x,y and only falls. A live one is traced against walls
     * first.
     */
    public final void stepFreeMove() {
        for (int n = 0; n < 3; ++n) {
            this.nextPos[n] = this.position[n] + this.velocity[n];
        }
        this.clampToBounds(this.nextPos);
        if (!super.dead) {
            this.dampVelocity(this.wallNormalOfMove());
            for (int n2 = 0; n2 < 2; ++n2) {
                this.position[n2] = this.nextPos[n2];
            }
        }
        final boolean aboveGround = this.isAboveGround(this.nextPos);
        this.isAboveGround(this.position);
        // Still in the air: z is committed and a fixed 80 of gravity is added, ignoring the
        // gravity field.
        if (aboveGround || !this.isBelowGround(this.position)) {
            this.position[2] = this.nextPos[2];
            this.velocity[2] -= 80;
            this.applyRollForce();
            this.integrateAccel();
            return;
        }
        BallPlayer.touchedSolid = true;
        final int cellParameter;
        // On landing, the cell parameter selects the outcome. 0 kills and ends the game. 1 kills
        // with animation 52. 2 plays animation 32 and sets landedOnHazard. 3 kills with animation 53
        // and plays sound 6 the first time.
        if ((cellParameter = GameCanvas.getCellParameterAt(super.room, this.position[0], this.position[1])) == 0) {
            if (GameCanvas.shakeFrames <= 0 && !super.dead) {
                GameCanvas.shakeCamera(10);
            }
            BallPlayer.shown = false;
            super.dead = true;
        }
        else if (cellParameter == 1) {
            if (GameCanvas.shakeFrames <= 0 && super.animId != 52) {
                GameCanvas.shakeCamera(10);
            }
            this.setAnim(0, 52);
            super.dead = true;
        }
        else if (cellParameter == 2) {
            this.setAnim(0, 32);
            if (!this.landedOnHazard) {
                this.landedOnHazard = true;
            }
        }
        else if (cellParameter == 3) {
            this.setAnim(0, 53);
            super.dead = true;
            if (!this.landedOnHazard) {
                GameCanvas.playSound(6);
                this.landedOnHazard = true;
            }
        }
        // Any landing in free fall ends all motion and pending input.
        this.clearMotion();
    }
    
    /**
     * Places the ball on the anchor just above the surface (radius 128 plus 1) and launches it
     * at the given speed in one of 8 directions (0 = -y, going clockwise). Diagonals use 3/2 of the
     * straight component instead of 1/sqrt(2), so diagonal launches come out faster.
     */
    private void placeAndLaunch(final int speed, final int lift, final int direction, final int[] anchor) {
        // Example: speed 20 in direction 2 gives vx 60, and in direction 1 gives 3 * 20 * 3 / 2 =
        // 90 on each axis, with vy -90. lift 38 gives vz 342.
        this.clampToBounds(this.nextPos);
        this.position[0] = anchor[0];
        this.position[1] = anchor[1];
        this.position[2] = anchor[2] + 128 + 1;
        this.velocity[2] = 9 * lift;
        switch (direction) {
            case 0: {
                this.velocity[0] = 0;
                this.velocity[1] = -3 * speed;
                break;
            }
            case 1: {
                this.velocity[0] = 3 * speed * 3 / 2;
                this.velocity[1] = -3 * speed * 3 / 2;
                break;
            }
            case 2: {
                this.velocity[0] = 3 * speed;
                this.velocity[1] = 0;
                break;
            }
            case 3: {
                this.velocity[0] = 3 * speed * 3 / 2;
                this.velocity[1] = 3 * speed * 3 / 2;
                break;
            }
            case 4: {
                this.velocity[0] = 0;
                this.velocity[1] = 3 * speed;
                break;
            }
            case 5: {
                this.velocity[0] = -3 * speed * 3 / 2;
                this.velocity[1] = 3 * speed * 3 / 2;
                break;
            }
            case 6: {
                this.velocity[0] = -3 * speed;
                this.velocity[1] = 0;
                break;
            }
            case 7: {
                this.velocity[0] = -3 * speed * 3 / 2;
                this.velocity[1] = -3 * speed * 3 / 2;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs only once per entry: deflectDone blocks repeats until it is cleared. Of the two
     * candidate directions in actionArgs[0..1], it keeps the one nearer to the current velocity.
     */
    public final void deflectToNearerDirection() {
        if (this.deflectDone) {
            return;
        }
        GameCanvas.playSound(7);
        // Input is off for 6 frames so the player cannot steer out of the deflection at once.
        this.setLockTimed(false, false, false, false, 6);
        final int[] directionCodes = new int[2];
        final int[][] directionVectors = new int[2][];
        // actionArgs layout: two direction codes, the speed, then the x,y,z the ball is moved to.
        final int speed = this.actionArgs[2];
        for (int i = 0; i < 3; ++i) {
            this.position[i] = this.actionArgs[i + 3];
        }
        for (int j = 0; j < 2; ++j) {
            directionCodes[j] = this.actionArgs[j];
            directionVectors[j] = new int[2];
            switch (directionCodes[j]) {
                case 0: {
                    directionVectors[j][0] = 0;
                    directionVectors[j][1] = -256;
                    break;
                }
                case 1: {
                    directionVectors[j][0] = 256;
                    directionVectors[j][1] = -256;
                    break;
                }
                case 2: {
                    directionVectors[j][0] = 256;
                    directionVectors[j][1] = 0;
                    break;
                }
                case 3: {
                    directionVectors[j][0] = 256;
                    directionVectors[j][1] = 256;
                    break;
                }
                case 4: {
                    directionVectors[j][0] = 0;
                    directionVectors[j][1] = 256;
                    break;
                }
                case 5: {
                    directionVectors[j][0] = -256;
                    directionVectors[j][1] = 256;
                    break;
                }
                case 6: {
                    directionVectors[j][0] = -256;
                    directionVectors[j][1] = 0;
                    break;
                }
                case 7: {
                    directionVectors[j][0] = -256;
                    directionVectors[j][1] = -256;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // squared distance from the current velocity to each candidate direction
        final int firstDistance = (this.velocity[0] - directionVectors[0][0]) * (this.velocity[0] - directionVectors[0][0]) + (this.velocity[1] - directionVectors[0][1]) * (this.velocity[1] - directionVectors[0][1]);
        final int secondDistance = (this.velocity[0] - directionVectors[1][0]) * (this.velocity[0] - directionVectors[1][0]) + (this.velocity[1] - directionVectors[1][1]) * (this.velocity[1] - directionVectors[1][1]);
        int direction;
        // Example: velocity (200, 0) with candidates 2 at (256,0) and 4 at (0,256) gives 3136
        // against 105536, so direction 2 wins and speed 10 sets vx 80. On a tie the second
        // candidate is used.
        if (Math.abs(firstDistance) < Math.abs(secondDistance)) {
            direction = directionCodes[0];
        }
        else {
            direction = directionCodes[1];
        }
        switch (direction) {
            case 0: {
                this.velocity[0] = 0;
                this.velocity[1] = -8 * speed;
                break;
            }
            case 1: {
                this.velocity[0] = 8 * speed * 3 / 2;
                this.velocity[1] = -8 * speed * 3 / 2;
                break;
            }
            case 2: {
                this.velocity[0] = 8 * speed;
                this.velocity[1] = 0;
                break;
            }
            case 3: {
                this.velocity[0] = 8 * speed * 3 / 2;
                this.velocity[1] = 8 * speed * 3 / 2;
                break;
            }
            case 4: {
                this.velocity[0] = 0;
                this.velocity[1] = 8 * speed;
                break;
            }
            case 5: {
                this.velocity[0] = -8 * speed * 3 / 2;
                this.velocity[1] = 8 * speed * 3 / 2;
                break;
            }
            case 6: {
                this.velocity[0] = -8 * speed;
                this.velocity[1] = 0;
                break;
            }
            case 7: {
                this.velocity[0] = -8 * speed * 3 / 2;
                this.velocity[1] = -8 * speed * 3 / 2;
                break;
            }
            default: {
                break;
            }
        }
        this.deflectDone = true;
    }
    
    /**
     * startAim = true snaps the ball to the anchor and freezes it while aiming. startAim = false launches it
     * from the anchor, and actionArgs[5] > 0 gives free flight with no hop.
     */
    public final void aimOrLaunch(final boolean startAim) {
        // actionArgs layout: speed, direction, anchor x,y,z, then the free-flight flag.
        this.dashAllowed = false;
        if (startAim) {
            for (int i = 0; i < 3; ++i) {
                this.position[i] = this.actionArgs[2 + i];
                this.velocity[i] = 0;
            }
            // While aiming all flags are off and the camera stops following. actionPending is
            // cleared below for both branches, since dispatchAction leaves codes 19 and 20
            // pending.
            this.setLockFlags(false, false, false, false);
            this.setAnim(0, 255);
            this.aiming = true;
            Camera.followEnabled = false;
            this.setAimDir(this.actionArgs[1]);
        }
        else {
            GameCanvas.playSound(4);
            this.clampToBounds(this.nextPos);
            final int direction = this.actionArgs[1];
            final int speed = this.actionArgs[0];
            final int[] anchor = new int[3];
            for (int j = 0; j < 3; ++j) {
                anchor[j] = this.actionArgs[2 + j];
            }
            this.placeAndLaunch(speed, 0, direction, anchor);
            if (this.actionArgs[5] > 0) {
                this.setLockFlags(true, true, false, false);
                // Free flight: gravity 0 with friction and clamping off. This lasts until
                // something sets gravity back, such as action 22 or resetState.
                this.gravity = 0;
            }
            else {
                this.setLockTimed(false, false, false, false, 5);
            }
            this.aiming = false;
            Camera.followEnabled = true;
        }
        this.actionPending = false;
    }
    
    public final void holdWithGravity() {
        this.gravity = this.actionArgs[0];
        // Gravity from the action, with everything locked for 999 frames; a release action
        // normally ends it sooner by calling setLockFlags.
        this.setLockTimed(false, false, false, false, 999);
        switch (this.actionArgs[1]) {
            case 1: {
                this.setAnim(0, 21);
                break;
            }
            case 2: {
                this.setAnim(0, 22);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void releaseWithGravity() {
        this.gravity = this.actionArgs[0];
        this.setLockFlags(true, true, true, true);
        switch (this.actionArgs[1]) {
            case 1: {
                this.setAnim(0, 25);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void releaseWithGravityAlt() {
        this.gravity = this.actionArgs[0];
        this.setLockFlags(true, true, true, true);
        switch (this.actionArgs[1]) {
            case 1: {
                this.setAnim(0, 26);
                break;
            }
            case 2: {
                this.setAnim(0, 27);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void playCueD() {
        // Input and acceleration off, friction and clamping on. Animation 43 here is turned into
        // 44 by beginSwing.
        this.setLockFlags(false, false, true, true);
        switch (this.actionArgs[1]) {
            case 2: {
                this.setAnim(0, 43);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void unlockAndRoll() {
        this.setLockFlags(true, true, true, true);
        this.setAnimId(255);
    }
    
    /**
     * actionArgs layout: direction, speed, lift, then anchor x,y,z. All movement is locked for 9
     * frames.
     */
    public final void beginSwing() {
        this.clampToBounds(this.nextPos);
        GameCanvas.playSound(7);
        final int direction = this.actionArgs[0];
        final int speed = this.actionArgs[1];
        final int lift = this.actionArgs[2];
        final int[] anchor = new int[3];
        for (int i = 0; i < 3; ++i) {
            anchor[i] = this.actionArgs[3 + i];
        }
        this.setLockTimed(false, false, false, false, 9);
        this.placeAndLaunch(speed, lift, direction, anchor);
        switch (super.animId) {
            case 43:
            case 44: {
                this.setAnim(0, 44);
                break;
            }
            default: {
                this.setAnim(0, 255);
                break;
            }
        }
    }
    
    /**
     * The anchor comes from actionArgs 4 to 6. Friction and clamping stay on during the 5-frame
     * lock.
     */
    public final void beginPush() {
        this.clampToBounds(this.nextPos);
        final int direction = this.actionArgs[0];
        final int speed = this.actionArgs[1];
        final int lift = this.actionArgs[2];
        final int[] anchor = new int[3];
        for (int i = 0; i < 3; ++i) {
            anchor[i] = this.actionArgs[4 + i];
        }
        this.setLockTimed(false, false, true, true, 5);
        this.placeAndLaunch(speed, lift, direction, anchor);
        this.actionPending = false;
        if (GameCanvas.levelNumber == 7) {
            this.setAnimId(64);
        }
    }
    
    /**
     * Uses the fixed lift 38, so vz starts at 342.
     */
    public final void beginDrop() {
        this.clampToBounds(this.position);
        final int direction = this.actionArgs[0];
        final int speed = this.actionArgs[1];
        final int[] anchor = new int[3];
        for (int i = 0; i < 3; ++i) {
            anchor[i] = this.actionArgs[2 + i];
        }
        this.setAnimId(255);
        this.setLockTimed(false, false, true, true, 5);
        this.placeAndLaunch(speed, 38, direction, anchor);
    }
    
    public final void beginLaunch() {
        this.clampToBounds(this.position);
        final int direction = this.actionArgs[0];
        final int speed = this.actionArgs[1];
        final int lift = this.actionArgs[2];
        final int[] anchor = new int[3];
        for (int i = 0; i < 3; ++i) {
            anchor[i] = this.actionArgs[3 + i];
        }
        // Locks everything for only 2 frames. On level 7 animation 63 is used, which
        // updateAnimState later turns into 64.
        this.setLockTimed(false, false, false, false, 2);
        this.placeAndLaunch(speed, lift, direction, anchor);
        if (GameCanvas.levelNumber == 7) {
            this.setAnimId(63);
            return;
        }
        this.setAnimId(255);
    }
    
    public final void jumpBoostSpring() {
        // The upward kick is given only when tryStartEvent accepts the hit, which needs flashTimer
        // at 0.
        if (this.tryStartEvent(7)) {
            this.velocity[2] = 300;
        }
    }
    
    public final void jumpBoostSpringAlt() {
        if (this.tryStartEvent(13)) {
            this.velocity[2] = 300;
        }
    }
    
    /**
     * actionArgs gives the path and how many of its points to check. The nearest point by squared
     * 3D distance wins, the first one on ties. State 16 starts the path there on the next tick.
     */
    public final void joinNearestPath() {
        this.currentPath = this.actionArgs[0];
        final int pointCount = this.actionArgs[1];
        int nearestIndex = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < pointCount; ++i) {
            final int distance;
            if ((distance = this.squaredDistance3(this.position, GameCanvas.pathPoints[this.currentPath][i])) < nearestDistance) {
                nearestDistance = distance;
                nearestIndex = i;
            }
        }
        this.pathStep = nearestIndex;
        this.setAnim(0, 28);
        this.state = 16;
    }
    
    /**
     * Example: (0,0,0) and (3,4,0) give 25.
     */
    public final int squaredDistance3(final int[] a, final int[] b) {
        int sum = 0;
        for (int i = 0; i < 3; ++i) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return sum;
    }
    
    /**
     * Stronger push than type 8's, with a one-frame lock so input does not cancel it.
     */
    public final void pushAway(final int[] normal) {
        this.applyCellForce(normal, 20);
        this.setLockTimed(false, false, false, false, 1);
    }
    
    public final void applyCellForce(final int[] normal, final int strength) {
        final int cellParameter;
        // The cell parameter packs the power in the tens digit and direction in the units digit (0
        // = -y, 1 = +x, 2 = +y, 3 = -x). Example: 23 pushes +y with power 2, times strength.
        final int power = (cellParameter = GameCanvas.getCellParameterAt(super.room, this.nextPos[0], this.nextPos[1])) / 10;
        final int direction = cellParameter % 10;
        // On a slope the cell's push is replaced by the weaker -28 gravity projected onto the
        // surface.
        if (normal[0] != 0 || normal[1] != 0) {
            final int[] vec3 = GameCanvas.vec3(0, 0, -28);
            this.velocity = GameCanvas.addVec3(GameCanvas.subVec3(vec3, GameCanvas.scaleVec3(GameCanvas.dotVec3(vec3, normal), normal)), this.velocity);
            return;
        }
        // Example: parameter 31 with strength 20 adds 20 to x.
        switch (direction) {
            case 0: {
                this.velocity[1] -= strength * power;
                break;
            }
            case 1: {
                this.velocity[0] += strength * power;
                break;
            }
            case 2: {
                this.velocity[1] += strength * power;
                break;
            }
            case 3: {
                this.velocity[0] -= strength * power;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs once per ball. Outside game modes 12 and 3 it stores actionArgs as the goal, scores and
     * switches to mode 3. Acceleration is then turned off.
     */
    public final void markFinished() {
        if (!this.finished) {
            if (GameCanvas.gameMode != 12 && GameCanvas.gameMode != 3) {
                GameCanvas.goalPosition = this.actionArgs;
                GameCanvas.computeScore();
                GameCanvas.changeState(3);
            }
            this.setLockFlags(true, false, true, true);
            this.finished = true;
        }
    }
    
    /**
     * Marks an action pending but keeps the previous actionArgs.
     */
    public final void setActionCode(final int pendingAction) {
        this.pendingAction = pendingAction;
        this.actionPending = true;
    }
    
    public final void queueAction(final int pendingAction, final int[] actionArgs) {
        this.pendingAction = pendingAction;
        this.actionArgs = null;
        this.actionArgs = actionArgs;
        this.actionPending = true;
    }
    
    /**
     * Runs the pending action once per rolling or riding tick. Each listed case clears
     * actionPending except 19 and 20, which clear it inside aimOrLaunch. Unknown codes stay
     * pending and are seen again every tick.
     */
    public final void dispatchAction() {
        if (!this.actionPending) {
            return;
        }
        switch (this.pendingAction) {
            case 9: {
                this.jumpBoostSpring();
                this.actionPending = false;
                break;
            }
            case 26: {
                this.jumpBoostSpringAlt();
                this.actionPending = false;
                break;
            }
            case 7: {
                this.joinNearestPath();
                this.actionPending = false;
                break;
            }
            case 11: {
                this.holdWithGravity();
                this.actionPending = false;
                break;
            }
            case 12: {
                this.releaseWithGravity();
                this.actionPending = false;
                break;
            }
            case 13: {
                this.releaseWithGravityAlt();
                this.actionPending = false;
                break;
            }
            case 16: {
                this.beginPush();
                this.actionPending = false;
                break;
            }
            case 14: {
                this.beginSwing();
                this.actionPending = false;
                break;
            }
            case 22: {
                // Action 22 ends any hold or free flight: everything is unlocked and gravity goes
                // back to 80.
                this.setLockFlags(true, true, true, true);
                this.gravity = 80;
                this.actionPending = false;
                break;
            }
            case 24: {
                this.unlockAndRoll();
                this.actionPending = false;
                break;
            }
            case 10: {
                this.beginDrop();
                this.actionPending = false;
                break;
            }
            case 8: {
                this.beginLaunch();
                this.actionPending = false;
                break;
            }
            case 21: {
                this.markFinished();
                this.actionPending = false;
                break;
            }
            case 23: {
                this.playCueD();
                this.actionPending = false;
                break;
            }
            case 20: {
                this.aimOrLaunch(false);
                break;
            }
            case 19: {
                this.aimOrLaunch(true);
                break;
            }
            case 0: {
                this.deflectToNearerDirection();
                this.actionPending = false;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Moves along the current path edge. pathSpeed ramps by 2 per axis step, so up to 6 per call,
     * while pathTimer moves toward zero by the same amount.
     */
    public final void stepPath(final int pathState) {
        for (int i = 0; i < 3; ++i) {
            // Example: edge component 256 and pathSpeed 63 give 300 per tick; pathSpeed 31 gives
            // 300 * 31 / 63 = 147.
            this.velocity[i] = this.pathVelocity[i] * 300 >> 8;
            if (this.pathTimer > 0) {
                this.pathSpeed += 2;
                this.pathTimer -= 2;
            }
            else if (this.pathTimer < 0) {
                this.pathSpeed -= 2;
                this.pathTimer += 2;
            }
            this.velocity[i] = this.velocity[i] * this.pathSpeed / 63;
        }
        this.nextPos = GameCanvas.addVec3(this.nextPos, this.velocity);
        // Past the end of the current edge the ball moves to the next one, and that edge's item
        // runs first.
        if (!this.onPathSegment()) {
            ++this.pathStep;
            this.runAction(GameCanvas.getEdgeItem(this.currentPath, this.pathStep));
            // After the last edge, the ball goes back to rolling in the room from path header 2,
            // keeping the path velocity.
            if (this.pathStep >= GameCanvas.pathPoints[this.currentPath].length - 1) {
                this.pathFollowing = false;
                this.state = 1;
                super.room = GameCanvas.getPathHeader(this.currentPath, 2);
                for (int axis = 0; axis < 3; ++axis) {
                    this.position[axis] = this.nextPos[axis];
                }
                return;
            }
            // The edge item changed the state, for example by leaving the path or restarting, so
            // the next edge is not loaded.
            if (this.state != pathState) {
                return;
            }
            this.pathVelocity = GameCanvas.getEdgeDirection(this.currentPath, this.pathStep);
            this.pathTimer = GameCanvas.getEdgeStartValue(this.currentPath, this.pathStep);
            for (int axis = 0; axis < 3; ++axis) {
                // nextPos snaps to the new edge's start point, so any overshoot is dropped.
                this.nextPos[axis] = GameCanvas.pathPoints[this.currentPath][this.pathStep][axis];
            }
        }
        for (int axis = 0; axis < 3; ++axis) {
            this.position[axis] = this.nextPos[axis];
        }
    }
    
    /**
     * Loads an edge. Header 0 gives the starting speed and header 1 the room, and the ball is
     * snapped to the edge's start with zero velocity.
     */
    public final void beginPath(final int currentPath, final int pathStep) {
        this.currentPath = currentPath;
        this.pathStep = pathStep;
        this.pathVelocity = GameCanvas.getEdgeDirection(this.currentPath, this.pathStep);
        this.pathTimer = GameCanvas.getEdgeStartValue(this.currentPath, this.pathStep);
        this.pathSpeed = GameCanvas.getPathHeader(this.currentPath, 0);
        super.room = GameCanvas.getPathHeader(this.currentPath, 1);
        for (int i = 0; i < 3; ++i) {
            this.velocity[i] = 0;
            this.nextPos[i] = GameCanvas.pathPoints[this.currentPath][this.pathStep][i];
        }
        this.pathFollowing = true;
    }
    
    public final void attachToActor() {
        super.room = GameCanvas.getPathHeader(GameCanvas.actors[this.riddenActorIndex].pathId, 1);
        // On a grab actor (flag 0x20) the ball takes its direction from the actor and stops. It
        // plays the ride or grab animation, loses acceleration, and loses any dash in progress.
        if ((GameCanvas.actors[this.riddenActorIndex].flags & 0x20) != 0x0) {
            this.grabState = 0;
            this.anchorOffset = GameCanvas.actors[this.riddenActorIndex].getVelocityFor(this);
            this.clearMotion();
            this.handleActorType(this.riddenActorIndex);
            this.setLockFlags(true, false, true, true);
            if (this.dashFrames > 0) {
                this.dashFrames = 0;
                this.dashAllowed = false;
            }
        }
        else {
            this.setLockFlags(true, true, true, true);
        }
        this.dockedToActor = true;
        // Actors with flag 0x4 advance as soon as the ball lands on them.
        if ((GameCanvas.actors[this.riddenActorIndex].flags & 0x4) != 0x0) {
            GameCanvas.actors[this.riddenActorIndex].triggerNext();
        }
    }
    
    public final void handleActorType(final int actorIndex) {
        final int side = GameCanvas.actors[actorIndex].getRelativeDirection(this);
        if (GameCanvas.actors[actorIndex].flags == 32) {
            if (GameCanvas.actors[actorIndex].rotate) {
                this.startRideAnim(side);
                return;
            }
            this.startRideAnim(side);
            return;
        }
        if (GameCanvas.actors[actorIndex].flags == 33) {
            this.setAnim(0, 61);
        }
    }
    
    public final void requestGrabStep() {
        this.setAnim(0, 62);
    }
    
    public final boolean onPathSegment() {
        return GameCanvas.isEdgeVisible(this.nextPos, this.currentPath, this.pathStep);
    }
    
    /**
     * Runs a path item. -1 means none. Type 3 needs one of its bits in switchFlags and then clears
     * all of them. Type 4 leaves the path only when itemCount reaches the value but locks input 5
     * frames either way. Type 5 restarts at a new checkpoint.
     */
    public final void runAction(final int actionIndex) {
        if (actionIndex == -1) {
            return;
        }
        final int type = GameCanvas.getItemTypeId(actionIndex);
        final int value = GameCanvas.getItemSubtype(actionIndex);
        final int[] args = GameCanvas.getItemPosition(actionIndex);
        switch (type) {
            case 0: {
                return;
            }
            case 1: {
                GameCanvas.triggerScript(args[0]);
                return;
            }
            case 2: {
                this.beginPath(args[0], args[1]);
                return;
            }
            case 3: {
                if ((GameCanvas.switchFlags & value) != 0x0) {
                    this.beginPath(args[0], args[1]);
                    GameCanvas.switchFlags = 0;
                    return;
                }
                break;
            }
            case 4: {
                if (GameCanvas.itemCount >= value) {
                    this.pathFollowing = false;
                    this.state = 1;
                    for (int i = 0; i < 3; ++i) {
                        this.velocity[i] = args[i];
                    }
                }
                this.setLockTimed(false, false, false, false, 5);
                return;
            }
            case 5: {
                this.checkpointIndex = args[0];
                this.restartLevel();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Steps actors near the player and attaches to the last one whose area contains the next
     * position. Thirty frames after being pushed off a movable actor, that actor is reset (see
     * switchOrLeaveActor).
     */
    public final void scanActors() {
        if (GameCanvas.actorCount == 0) {
            return;
        }
        // Example: 30 set on leaving an actor refreshes it on the thirtieth following call, when
        // the count is 1.
        if (this.actorResetFrames > 0) {
            if (this.actorResetFrames == 1) {
                GameCanvas.actors[this.riddenActorIndex].refresh();
            }
            --this.actorResetFrames;
        }
        // The loop runs over the whole actors array. Only engaged actors are stepped, and
        // animations 21 to 24 stop the ball from attaching.
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (GameCanvas.actors[i].isEngaged(this)) {
                if (GameCanvas.actors[i].activated) {
                    GameCanvas.actors[i].updateActive();
                }
                if (GameCanvas.actors[i].animated) {
                    GameCanvas.actors[i].animate();
                }
                if (GameCanvas.actors[i].flags == 16) {
                    GameCanvas.actors[i].stepTowardTargets(12);
                }
                if (super.animId != 21 && super.animId != 22 && super.animId != 23 && super.animId != 24 && !GameCanvas.actors[i].dead && GameCanvas.actors[i].containsPoint(this.nextPos)) {
                    this.riddenActorIndex = i;
                    this.state = 100;
                }
            }
        }
    }
    
    /**
     * Riding tick. The actor state is updated, the next position is built and moved with the
     * actor, and the ball is committed and lifted onto the surface. The same friction, gravity and
     * input steps as rolling follow, with anchorOffset as the ground normal.
     */
    public final void updateWithActor() {
        this.updateActorsNear();
        this.updateActorState();
        for (int axis = 0; axis < 3; ++axis) {
            this.nextPos[axis] = this.position[axis] + this.velocity[axis];
        }
        // Actions run before clamping so an action's new velocity or position is still clamped and
        // carried by the actor this tick.
        this.dispatchAction();
        this.clampToBounds(this.nextPos);
        this.updateActorPhysics();
        for (int horizontalAxis = 0; horizontalAxis < 2; ++horizontalAxis) {
            this.position[horizontalAxis] = this.nextPos[horizontalAxis];
        }
        this.resolveActorCollision();
        this.position[2] = this.nextPos[2];
        this.releaseActor();
        // Grab actors do not run the dash.
        if ((GameCanvas.actors[this.riddenActorIndex].flags & 0x20) == 0x0) {
            this.tickDash(false);
        }
        this.tickTimedLock();
        this.scaleVelocity(this.nextAboveActor);
        this.applyFallGravity(this.nextAboveActor, this.anchorOffset);
        this.applyRollForce();
        this.integrateAccel();
        this.clampVelocity();
    }
    
    /**
     * Runs only on the tick the ball has left state 100. It restores rolling flags and the room. A
     * rotating actor is marked dead unless the ball left by falling into state 0.
     */
    public final void releaseActor() {
        if (this.state == 100) {
            return;
        }
        this.hasLanded = false;
        this.dockedToActor = false;
        this.dashAllowed = true;
        super.room = GameCanvas.getPathHeader(GameCanvas.actors[this.riddenActorIndex].pathId, 1);
        if (GameCanvas.actors[this.riddenActorIndex].rotate && this.state != 0) {
            GameCanvas.actors[this.riddenActorIndex].dead = true;
        }
        this.balanceOffset = 0;
        this.balanceState = 0;
        BallPlayer.inputAccel[0] = 0;
        BallPlayer.inputAccel[1] = 0;
        this.setLockFlags(true, true, true, true);
        for (int i = 0; i < 3; ++i) {
            this.position[i] = this.nextPos[i];
        }
    }
    
    /**
     * dashRequested starts an 8-frame skid that adds 50 along the horizontal heading each frame while
     * airborne. A negative dashFrames disables the whole routine.
     */
    public final void tickDash(final boolean airborne) {
        if (this.dashRequested) {
            this.dashFrames = 8;
            this.dashRequested = false;
            this.dashAllowed = false;
        }
        if (this.dashFrames < 0) {
            return;
        }
        // A dash count of 0 means dash is available again.
        if (this.dashFrames == 0) {
            this.dashAllowed = true;
            return;
        }
        // The push is added only on frames where airborne is false; the count still drops on the
        // others. Example: velocity (100, 0) becomes (150, 0) after one frame.
        if (!airborne) {
            if (this.dashFrames == 8) {
                this.setAnim(26, 0);
            }
            final int[] direction = GameCanvas.vec3(this.velocity[0], this.velocity[1], 0);
            GameCanvas.normalize3(direction);
            this.velocity = GameCanvas.addVec3(this.velocity, GameCanvas.scaleVec3(50, direction));
        }
        --this.dashFrames;
    }
    
    public final void updateActorsNear() {
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (GameCanvas.actors[i].isEngaged(this) && GameCanvas.actors[i].activated) {
                GameCanvas.actors[i].updateActive();
            }
        }
    }
    
    public final void updateActorState() {
        // Flags 32 choose the balance segment, 16 tracks the touch point, and 33 does nothing
        // here. Others start their animation the first time, trigger movable actors and animate.
        switch (GameCanvas.actors[this.riddenActorIndex].flags) {
            case 32: {
                GameCanvas.actors[this.riddenActorIndex].selectSegmentUnder(this);
                break;
            }
            case 16: {
                GameCanvas.actors[this.riddenActorIndex].touchAt(this.position[0], this.position[1]);
                break;
            }
            case 33: {
                break;
            }
            default: {
                if (!this.hasLanded) {
                    if (GameCanvas.actors[this.riddenActorIndex].animId == 0) {
                        GameCanvas.actors[this.riddenActorIndex].setAnimId(1);
                    }
                    this.hasLanded = true;
                }
                if (!GameCanvas.actors[this.riddenActorIndex].activated && GameCanvas.actors[this.riddenActorIndex].movable) {
                    GameCanvas.actors[this.riddenActorIndex].triggerNext();
                }
                if (GameCanvas.actors[this.riddenActorIndex].animated) {
                    GameCanvas.actors[this.riddenActorIndex].animate();
                }
                break;
            }
        }
    }
    
    /**
     * Slides the ball toward the target actor's y by 60 per call until it is within 80. Then it
     * snaps to that y and makes the target active. side is not used.
     */
    public final boolean alignToActor(final int targetIndex, final int side) {
        final int deltaY;
        if ((deltaY = this.nextPos[1] - GameCanvas.actors[targetIndex].position[1]) > 80) {
            this.nextPos[1] -= 60;
            return false;
        }
        if (deltaY < -80) {
            this.nextPos[1] += 60;
            return false;
        }
        this.nextPos[1] = GameCanvas.actors[targetIndex].position[1];
        this.riddenActorIndex = targetIndex;
        return true;
    }
    
    /**
     * Moves the ball with or within the ridden actor by actor type, and sets state 1 or 0 when the
     * ball leaves or falls.
     */
    public final void updateActorPhysics() {
        switch (GameCanvas.actors[this.riddenActorIndex].flags) {
            default: {
                for (int i = 0; i < 2; ++i) {
                    // A plain actor carries the ball by its own x,y velocity before the leave
                    // check.
                    this.nextPos[i] += GameCanvas.actors[this.riddenActorIndex].velocity[i];
                }
                this.switchOrLeaveActor(this.directionBackToActor());
                break;
            }
            case 16: {
                GameCanvas.actors[this.riddenActorIndex].bounceInBounds(this);
                if (!GameCanvas.actors[this.riddenActorIndex].containsPoint(this.nextPos)) {
                    this.state = 1;
                }
                // Bouncing inside a flags-16 actor over a type-0 tile kills the ball.
                if (GameCanvas.getTileTypeAt(super.room, this.position[0], this.position[1]) == 0) {
                    super.dead = true;
                    this.state = 0;
                    return;
                }
                break;
            }
            case 17: {
                GameCanvas.actors[this.riddenActorIndex].bounceInBounds(this);
                if (!GameCanvas.actors[this.riddenActorIndex].containsPoint(this.nextPos)) {
                    this.state = 1;
                    return;
                }
                break;
            }
            case 32: {
                GameCanvas.actors[this.riddenActorIndex].snapTo(this);
                this.updateBalance();
                // Falling off a balance actor resets balance and plays animation 2, unless the
                // ball is already dead.
                if (!GameCanvas.actors[this.riddenActorIndex].containsPoint(this.nextPos) && !super.dead) {
                    this.balanceSpeed = 0;
                    this.balanceState = 0;
                    this.setAnimId(2);
                    this.state = 1;
                    return;
                }
                break;
            }
            case 33: {
                this.updateGrab();
                break;
            }
        }
    }
    
    /**
     * A zero direction means the ball is still on the actor. Otherwise it hops to any other actor
     * containing nextPos, or drops to rolling and starts the 30-frame reset for a movable,
     * inactive actor.
     */
    public final void switchOrLeaveActor(final int[] returnDirection) {
        if (returnDirection[0] == 0 && returnDirection[1] == 0) {
            return;
        }
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (i != this.riddenActorIndex && GameCanvas.actors[i].containsPoint(this.nextPos)) {
                this.riddenActorIndex = i;
                this.state = 100;
                this.attachToActor();
                return;
            }
        }
        this.state = 1;
        if (GameCanvas.actors[this.riddenActorIndex].movable && !GameCanvas.actors[this.riddenActorIndex].activated) {
            this.actorResetFrames = 30;
        }
    }
    
    /**
     * Grab states: 0 holding, where y input picks neighbour 2 or 1 (-1 means none); 1 sliding
     * toward that neighbour; 2 fallen off with animation 58.
     */
    public final void updateGrab() {
        switch (this.grabState) {
            case 0: {
                GameCanvas.actors[this.riddenActorIndex].snapTo(this);
                if (BallPlayer.inputAccel[1] > 0) {
                    this.grabTarget = GameCanvas.actors[this.riddenActorIndex].neighbors[2];
                    if (this.grabTarget != -1) {
                        this.grabSide = 2;
                        this.requestGrabStep();
                        this.grabState = 1;
                    }
                    BallPlayer.inputAccel[1] = 0;
                }
                else if (BallPlayer.inputAccel[1] < 0) {
                    this.grabTarget = GameCanvas.actors[this.riddenActorIndex].neighbors[1];
                    if (this.grabTarget != -1) {
                        this.grabSide = 1;
                        this.requestGrabStep();
                        this.grabState = 1;
                    }
                    BallPlayer.inputAccel[1] = 0;
                }
                if (!GameCanvas.actors[this.riddenActorIndex].containsPoint(this.nextPos)) {
                    this.grabState = 2;
                    return;
                }
                break;
            }
            case 1: {
                if (this.alignToActor(this.grabTarget, this.grabSide)) {
                    BallPlayer.inputAccel[1] = 0;
                    this.grabState = 0;
                    this.setAnim(0, 61);
                    return;
                }
                break;
            }
            case 2: {
                this.setAnim(0, 58);
                this.state = 1;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void resolveActorCollision() {
        // Actors with flags below 16 update the surface direction every tick, since they may tilt.
        if (GameCanvas.actors[this.riddenActorIndex].flags < 16) {
            this.anchorOffset = GameCanvas.actors[this.riddenActorIndex].getVelocityFor(this);
        }
        // A movable actor also carries the ball up or down.
        if (GameCanvas.actors[this.riddenActorIndex].movable) {
            this.nextPos[2] += GameCanvas.actors[this.riddenActorIndex].velocity[2];
        }
        this.nextAboveActor = GameCanvas.actors[this.riddenActorIndex].isAbove(this.nextPos, 128);
        this.aboveActor = GameCanvas.actors[this.riddenActorIndex].isAbove(this.position, 128);
        // Same landing rules as moveStep, but on the actor: a hard fall faster than 512 downward
        // plays animation 19, which restarts the level.
        if (!this.nextAboveActor) {
            if (this.aboveActor) {
                this.snapToGroundAndBounce(this.anchorOffset, true);
            }
            if (GameCanvas.actors[this.riddenActorIndex].isBelow(this.nextPos, 128)) {
                GameCanvas.actors[this.riddenActorIndex].placeAbove(this.nextPos, 128);
                return;
            }
            if (Math.abs(this.velocity[2]) > 512 && this.velocity[2] < 0) {
                this.setAnim(0, 19);
                this.velocity[0] = 0;
                this.velocity[1] = 0;
            }
        }
    }
    
    /**
     * Tilt of a balance actor. The two key groups push it 2 either way. Phase 0 drifts by a random
     * step up to 2. In phase 1 or -1 the speed grows by 1 per tick up to 5 the tipping way.
     * Crossing back over 0 recovers, and past 80 the ball falls.
     */
    public final void updateBalance() {
        if (GameCanvas.isKeyHeld(5142)) {
            this.balanceSpeed -= 2;
            this.balanceOffset -= 2;
        }
        if (GameCanvas.isKeyHeld(11072)) {
            this.balanceSpeed += 2;
            this.balanceOffset += 2;
        }
        switch (this.balanceState) {
            case -1: {
                --this.balanceSpeed;
                if (this.balanceSpeed < -5) {
                    this.balanceSpeed = -5;
                }
                this.balanceOffset += this.balanceSpeed;
                if (this.balanceOffset < -80) {
                    this.balanceState = -2;
                }
                if (this.balanceOffset > 0) {
                    this.balanceState = 0;
                    this.balanceSpeed = 0;
                    return;
                }
                break;
            }
            case 0: {
                this.balanceOffset += this.balanceSpeed;
                this.balanceOffset += GameCanvas.randomRange(-2, 2);
                // Example: offset 1 with drift +1 reaches 2 and enters phase 1. Speed then grows
                // 1, 2, 3, 4, 5 and the offset passes 80 after about 18 ticks unless pushed back.
                if (this.balanceOffset >= 2) {
                    this.balanceState = 1;
                }
                if (this.balanceOffset <= -2) {
                    this.balanceState = -1;
                    return;
                }
                break;
            }
            case 1: {
                ++this.balanceSpeed;
                if (this.balanceSpeed > 5) {
                    this.balanceSpeed = 5;
                }
                this.balanceOffset += this.balanceSpeed;
                if (this.balanceOffset > 80) {
                    this.balanceState = 2;
                }
                if (this.balanceOffset < 0) {
                    this.balanceState = 0;
                    this.balanceSpeed = 0;
                    return;
                }
                break;
            }
            case -2:
            // A fall shakes the camera once, kills the ball and drops it into state 0.
            case 2: {
                this.balanceOffset = 0;
                this.state = 0;
                if (GameCanvas.shakeFrames <= 0 && !super.dead) {
                    GameCanvas.shakeCamera(10);
                }
                super.dead = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Direction from nextPos back into the actor's box, which is centred on its position with
     * half-width and half-height. It is zero while inside. lastWallSide uses the same numbers as
     * wallNormal.
     */
    public final int[] directionBackToActor() {
        final int[] direction = new int[2];
        if (!GameCanvas.actors[this.riddenActorIndex].containsPoint(this.nextPos)) {
            final int minX = GameCanvas.actors[this.riddenActorIndex].position[0] - GameCanvas.actors[this.riddenActorIndex].width / 2;
            final int maxX = GameCanvas.actors[this.riddenActorIndex].position[0] + GameCanvas.actors[this.riddenActorIndex].width / 2;
            final int minY = GameCanvas.actors[this.riddenActorIndex].position[1] - GameCanvas.actors[this.riddenActorIndex].height / 2;
            final int maxY = GameCanvas.actors[this.riddenActorIndex].position[1] + GameCanvas.actors[this.riddenActorIndex].height / 2;
            if (this.nextPos[0] < minX) {
                direction[0] = 1;
                this.lastWallSide = 3;
            }
            if (this.nextPos[0] > maxX) {
                direction[0] = -1;
                this.lastWallSide = 1;
            }
            if (this.nextPos[1] < minY) {
                direction[1] = 1;
                this.lastWallSide = 0;
            }
            if (this.nextPos[1] > maxY) {
                direction[1] = -1;
                this.lastWallSide = 2;
            }
        }
        return direction;
    }
    
    /**
     * If loading fails the exception is printed and ballSprite stays null.
     */
    private void loadSprite() {
        try {
            this.ballSprite = GameCanvas.loadImageFromResource("/ball.bin", 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paintFrame(final Graphics graphics) {
        GameCanvas.drawObjects(graphics, 1);
        this.paintSprite(graphics);
        // Animation 255 means the plain rolling ball. While aiming it turns every frame along the
        // aim; otherwise only when the screen position changed and no input is pending.
        if (super.animId == 255) {
            if (this.aiming) {
                this.rollFrame = this.advanceRollFrame(this.aimVector, this.rollFrame);
                return;
            }
            if ((this.lastScreenX != super.screenX || this.lastScreenY != super.screenY) && BallPlayer.inputAccel[0] == 0 && BallPlayer.inputAccel[1] == 0 && BallPlayer.inputAccel[2] == 0) {
                this.rollFrame = this.advanceRollFrame(this.velocity, this.rollFrame);
            }
            return;
        }
        this.advanceAnim(false);
    }
    
    // Draws the colour-cycling trail behind the ball.
    private void paintTrail(final Graphics graphics, final int cameraX, final int cameraY, final int framesLeft) {
        final int[] rgb = new int[3];
        BallPlayer.hueCycle[0] += 655;
        BallPlayer.hueCycle[0] %= 65536;
        BallPlayer.hueCycle[1] = 16383;
        // Draws the rings from index 6 - framesLeft up to 4, oldest first, so fewer rings are
        // drawn as the fade counts down. Example: framesLeft 6 draws 5 rings and framesLeft 2
        // draws only ring 4. The newest point, at the ball, is never drawn.
        for (int j = 6 - framesLeft; j < 5; ++j) {
            ColorUtil.hueToRgb(BallPlayer.hueCycle, rgb);
            graphics.setColor(rgb[0], rgb[1], rgb[2]);
            switch (this.ringStyle) {
                case 0: {
                    // Each ring is 14 pixels wide, centred on the trail point relative to the
                    // camera.
                    graphics.drawArc(BallPlayer.trailPoints[2 * j] - cameraX - 7, BallPlayer.trailPoints[2 * j + 1] - cameraY - 7, 14, 14, 0, 360);
                    break;
                }
                case 1: {
                    graphics.fillArc(BallPlayer.trailPoints[2 * j] - cameraX - 7, BallPlayer.trailPoints[2 * j + 1] - cameraY - 7, 14, 14, 0, 360);
                    break;
                }
                default: {
                    break;
                }
            }
            BallPlayer.hueCycle[1] += 12288;
        }
    }
    
    private void paintFlash(final Graphics graphics) {
        // A timed flash begins fading when its delay runs out.
        if (this.delayFrames > 0) {
            --this.delayFrames;
            if (this.delayFrames <= 0) {
                this.endFlash(true);
                this.delayFrames = 0;
            }
        }
        // The fade shortens the trail one ring per frame and, after 6 frames, turns the flash off
        // and rearms flashFrames.
        if (this.flashFading) {
            --this.flashFrames;
            if (this.flashFrames <= 0) {
                this.flashOn = false;
                this.flashFrames = 6;
                this.flashFading = false;
            }
        }
        if (!this.flashOn) {
            return;
        }
        this.paintTrail(graphics, GameCanvas.cameraX, GameCanvas.cameraY, this.flashFrames);
    }
    
    /**
     * drawMode picks ring outlines (0) or filled rings (1).
     */
    public final void startFlash(final int drawMode) {
        this.resetTrail();
        this.flashOn = true;
        this.flashFrames = 6;
        this.ringStyle = drawMode;
    }
    
    public final void startFlashTimed(final int delayFrames, final int drawMode) {
        this.startFlash(drawMode);
        this.delayFrames = delayFrames;
    }
    
    /**
     * true starts the fade and leaves the trail showing; false turns it off at once and cancels
     * any delay.
     */
    public final void endFlash(final boolean fadeOut) {
        if (fadeOut) {
            this.flashFading = true;
            return;
        }
        this.flashFading = false;
        this.flashOn = false;
        this.delayFrames = 0;
    }
    
    /**
     * Drawing order: marker, timed hint, flash trail, shadow, then the ball or its animation, the
     * balance meter and the aim hint.
     */
    private void paintSprite(final Graphics graphics) {
        if (this.showMarker) {
            this.paintOverlay(graphics, 36, true, 24, 18);
        }
        if (!BallPlayer.shown) {
            return;
        }
        if (!super.dead && super.animId != 23 && super.animId != 24 && super.animId != 21 && super.animId != 22) {
            this.paintTimedAnim(graphics, this.hintType, this.hintVisible);
        }
        this.paintFlash(graphics);
        this.drawShadow(graphics);
        if (super.animId != 255) {
            GameCanvas.setImageVariant(1, 0);
            super.frameId = GameCanvas.getCellId(super.animSet, super.animId, super.frameIndex);
            // On levels 4 and 7 the animated sprite is skipped on odd flashTimer frames, making it
            // blink.
            if ((GameCanvas.levelNumber == 4 || GameCanvas.levelNumber == 7) && BallPlayer.flashTimer % 2 != 0) {
                return;
            }
            if (super.animSet == 26) {
                graphics.setClip(super.screenX - GameCanvas.cameraX - 7, super.screenY - GameCanvas.cameraY - 7, 15, 15);
                // The sheet cells are 15 pixels square, 6 per row, and the clip shows one cell.
                // Example: rollFrame 8 is column 2, row 1, so the image shifts 30 left and 15 up.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(this.ballSprite, super.screenX - GameCanvas.cameraX - 7 - this.rollFrame % 6 * 15, super.screenY - GameCanvas.cameraY - 7 - this.rollFrame / 6 * 15, 20);
                GameCanvas.resetClip(graphics);
                GameCanvas.drawTileRegion(graphics, super.animSet, super.screenX - GameCanvas.cameraX, super.screenY - GameCanvas.cameraY, super.frameId);
            }
            else {
                GameCanvas.drawTileRegion(graphics, super.animSet, super.screenX - GameCanvas.cameraX + 0, super.screenY - GameCanvas.cameraY + 6, super.frameId);
            }
        }
        else if (BallPlayer.flashTimer % 2 != 0) {
            // On odd flashTimer frames the plain ball is drawn as a white disc instead.
            graphics.setColor(16777215);
            graphics.fillArc(super.screenX - GameCanvas.cameraX - 7, super.screenY - GameCanvas.cameraY - 7, 15, 15, 0, 360);
        }
        else {
            graphics.setClip(super.screenX - GameCanvas.cameraX - 7, super.screenY - GameCanvas.cameraY - 7, 15, 15);
            graphics.drawImage(this.ballSprite, super.screenX - GameCanvas.cameraX - 7 - this.rollFrame % 6 * 15, super.screenY - GameCanvas.cameraY - 7 - this.rollFrame / 6 * 15, 20);
            GameCanvas.resetClip(graphics);
        }
        if (this.isBalancing()) {
            this.paintBalanceMeter(graphics, super.screenX - GameCanvas.cameraX, super.screenY - GameCanvas.cameraY - 40);
        }
        this.paintHint(graphics);
    }
    
    /**
     * True only while riding an actor with flags exactly 32. It returns false before any actors
     * exist.
     */
    public final boolean isBalancing() {
        if (GameCanvas.actors == null) {
            return false;
        }
        return GameCanvas.actors[this.riddenActorIndex].flags == 32 && this.state == 100;
    }
    
    // Advances the rolling frame in the 6x6 ball sheet by the accumulated movement.
    public final int advanceRollFrame(final int[] movement, final int frame) {
        // Maps an accumulated movement onto a 6x6 grid of rolling frames. Each 67 units of travel
        // on an axis advances one column (x) or row (y), and both wrap modulo 6. Example: frame 5
        // (column 5, row 0) with rollTravelX reaching 140 gives two steps, so the column is (5+2)%6 =
        // 1, the result is 1, and 6 units are carried over.
        final int column = frame % 6;
        final int row = frame / 6;
        this.rollTravelX += movement[0];
        this.rollTravelY += movement[1];
        final int columnSteps = this.rollTravelX / 67;
        final int rowSteps = this.rollTravelY / 67;
        this.rollTravelX -= columnSteps * 67;
        int newColumn;
        // Java's % keeps the sign, so negative travel wraps by adding 6. Example: column 0 with
        // one step back gives -1, which becomes 5.
        if ((newColumn = (column + columnSteps) % 6) < 0) {
            newColumn += 6;
        }
        this.rollTravelY -= rowSteps * 67;
        int newRow;
        if ((newRow = (row + rowSteps) % 6) < 0) {
            newRow += 6;
        }
        return newRow * 6 + newColumn;
    }
    
    public final boolean inHazard() {
        // Riding an actor is never a hazard, whatever the tile under it.
        return this.state != 100 && GameCanvas.isTileHazardAt(super.room, this.position[0], this.position[1]);
    }
    
    public final void setPosition(final int x, final int y, final int z) {
        this.setPosition(GameCanvas.vec3(x, y, z));
    }
    
    /**
     * Moves the ball and cancels all motion, so the next tick starts still at p.
     */
    public final void setPosition(final int[] p) {
        super.setPosition(p);
        for (int i = 0; i < 3; ++i) {
            this.nextPos[i] = this.position[i];
            this.velocity[i] = 0;
            BallPlayer.inputAccel[i] = 0;
        }
    }
    
    public final void paintBalanceMeter(final Graphics graphics, final int x, final int y) {
        GameCanvas.drawTileRegion(graphics, 29, x, y, 0);
        // At the balance limit of 80 the needle reaches 37 pixels sideways and drops 9 pixels. The
        // two lines draw it 2 pixels thick.
        final int needleX = x + this.balanceOffset * 74 / 160;
        final int needleY = y - 2 + Math.abs((x - needleX) * 9 / 37);
        graphics.setColor(16777215);
        graphics.drawLine(x, y + 20, needleX, needleY);
        graphics.drawLine(x + 1, y + 20, needleX + 1, needleY);
    }
    
    public final void paintHint(final Graphics graphics) {
        if (super.animId == 28 || this.aiming) {
            int offsetX;
            int offsetY;
            // Two exact screen positions on levels 5 and 6 move the overlay by a fixed offset;
            // everywhere else it sits on the ball.
            if (GameCanvas.levelNumber == 5 && super.screenX == 672 && (super.screenY == 44 || super.screenY == 52)) {
                offsetX = 48;
                offsetY = 36;
            }
            else if (GameCanvas.levelNumber == 6 && super.screenX == 656 && (super.screenY == 68 || super.screenY == 76)) {
                offsetX = 24;
                offsetY = 14;
            }
            else {
                offsetX = 0;
                offsetY = 0;
            }
            this.paintOverlay(graphics, 36, true, offsetX, offsetY);
        }
    }
    
    public final boolean isMoveKeyHeld() {
        return GameCanvas.isKeyHeld(32116) || (GameCanvas.controlScheme == 0 && GameCanvas.isKeyHeld(650));
    }
    
    /**
     * Chooses the next animation from the current one, the surface and the game mode. It also
     * applies the invulnerability and warp cheats, and restarts the level after any death
     * animation or 20 dead frames.
     */
    public final void updateAnimState() {
        // Turning the cheat on gives an endless grace timer and turning it off clears it.
        // invulnerabilityApplied makes each change happen once.
        if (GameCanvas.cheatInvulnerable && !GameCanvas.invulnerabilityApplied) {
            BallPlayer.flashTimer = Integer.MAX_VALUE;
            GameCanvas.invulnerabilityApplied = GameCanvas.cheatInvulnerable;
        }
        if (!GameCanvas.cheatInvulnerable && GameCanvas.invulnerabilityApplied) {
            BallPlayer.flashTimer = 0;
            GameCanvas.invulnerabilityApplied = GameCanvas.cheatInvulnerable;
        }
        if (GameCanvas.warpToNextCheckpoint) {
            // The warp moves to the next checkpoint, wrapping to 0 after the last.
            ++GameCanvas.ball.checkpointIndex;
            GameCanvas.ball.checkpointIndex %= GameCanvas.checkpoints.length;
            GameCanvas.ball.restartLevel();
            GameCanvas.warpToNextCheckpoint = false;
            new StringBuffer().append("CheatMode: Warp to checkpoint ").append(GameCanvas.ball.checkpointIndex).toString();
        }
        this.facingDir = this.computeFacing();
        // On the ground on type 8 outside a cutscene, animation 29 or 58 is used when levelFlags
        // bit 0 is set, depending on the level, and 5 otherwise.
        if (this.surfaceType == 8 && !this.isCutscene() && !this.isAboveGround(this.position)) {
            if ((GameCanvas.levelFlags & 0x1) != 0x0) {
                if (GameCanvas.levelNumber == 4) {
                    this.setAnim(0, 29);
                }
                else {
                    this.setAnim(0, 58);
                }
            }
            else {
                this.setAnim(0, 5);
            }
        }
        // In game mode 3 the goal animation plays once when the ball is fully still; the following
        // block picks the goal sprite as the camera target once.
        if (GameCanvas.gameMode == 3 && (GameCanvas.levelFlags & 0x1) == 0x0 && !this.endAnimationPlayed && this.velocity[0] == 0 && this.velocity[1] == 0 && this.velocity[2] == 0) {
            this.setAnim(0, 3);
            this.endAnimationPlayed = true;
            return;
        }
        if (GameCanvas.gameMode == 3 && !GameCanvas.goalTargetChosen) {
            final int goalIndex;
            if ((goalIndex = GameCanvas.findObjectIndex(GameCanvas.OBJ_GOAL, 0)) != -1) {
                GameCanvas.goalSprite = GameCanvas.visibleSprites[goalIndex];
            }
            if (goalIndex != -1 && (GameCanvas.levelFlags & 0x1) == 0x0 && !GameCanvas.isTutorialLevel()) {
                GameCanvas.setCameraTarget(GameCanvas.visibleSprites[goalIndex], 2);
            }
            GameCanvas.goalTargetChosen = true;
            return;
        }
        switch (super.animSet) {
            case 26: {
                // Dash animations are indexed by facing, and the plain ball comes back when the
                // dash ends.
                this.setAnim(26, 0 + this.facingDir);
                if (this.dashFrames <= 0) {
                    this.setAnim(0, 255);
                }
                break;
            }
            case 0: {
                switch (super.animId) {
                    case 48:
                    case 49: {
                        if (super.animDone) {
                            this.restartLevel();
                        }
                        break;
                    }
                    // These death animations hold the ball still and restart when they end.
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 52: {
                        this.clearMotion();
                        if (super.animDone) {
                            this.restartLevel();
                        }
                        break;
                    }
                    case 53: {
                        this.clearMotion();
                        if (super.animDone) {
                            // A dead ball stays on the last frame of 53; otherwise the ball stands
                            // up with cleared input and unlocked controls.
                            if (super.dead) {
                                super.frameIndex = GameCanvas.getCellCount(super.animSet, super.animId) - 1;
                            }
                            else {
                                this.setAnim(0, 0);
                                GameCanvas.inputX = 0;
                                GameCanvas.inputY = 0;
                                GameCanvas.clearKeys();
                                this.resetControls();
                            }
                        }
                        break;
                    }
                    case 40: {
                        if (super.animDone) {
                            this.setAnimId(255);
                        }
                        break;
                    }
                    case 29: {
                        // Animations 29 and 5 end when the ball leaves type-8 ground outside path
                        // state 16. For 29, vertical motion also swaps in 30 or 31.
                        if (this.surfaceType != 8 && this.state != 16) {
                            this.setAnimId(255);
                            BallPlayer.lastInputTime = System.currentTimeMillis();
                        }
                        if (this.velocity[1] > 0) {
                            this.setAnim(0, 30);
                            break;
                        }
                        if (this.velocity[1] < 0) {
                            this.setAnim(0, 31);
                        }
                        break;
                    }
                    case 30:
                    case 31: {
                        if (this.velocity[1] == 0) {
                            this.setAnim(0, 29);
                        }
                        break;
                    }
                    case 18: {
                        this.clearMotion();
                        if (super.animDone) {
                            this.setAnim(0, 0);
                            this.resetControls();
                            this.busy = false;
                        }
                        break;
                    }
                    case 46:
                    case 47:
                    case 36:
                    case 37:
                    case 38:
                    case 39: {
                        this.updateBalanceAnim();
                        break;
                    }
                    case 63: {
                        if (super.animDone) {
                            this.setAnimId(64);
                        }
                        break;
                    }
                    case 25: {
                        if (super.animDone) {
                            this.setAnim(0, 29);
                        }
                        break;
                    }
                    case 26:
                    case 27: {
                        if (super.animDone) {
                            this.setAnimId(255);
                        }
                        break;
                    }
                    case 19: {
                        if (super.animDone) {
                            this.restartLevel();
                        }
                        break;
                    }
                    case 51:
                    case 4: {
                        if (super.animDone) {
                            this.setAnim(0, 255);
                            this.resetControls();
                        }
                        break;
                    }
                    case 5: {
                        if (this.surfaceType != 8 && this.state != 16) {
                            this.setAnimId(255);
                            BallPlayer.lastInputTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    case 20: {
                        if (!this.isAboveGround(this.position) && super.animDone) {
                            this.setAnim(0, 29);
                        }
                        break;
                    }
                    case 60: {
                        if (!this.isAboveGround(this.position) && super.animDone) {
                            if (this.state == 100) {
                                this.setAnim(0, 61);
                            }
                            else {
                                this.setAnim(0, 58);
                            }
                        }
                        break;
                    }
                    // Standing still: moving or holding a move key starts rolling (2). After more
                    // than 1000 ms idle, idle animation 1 or 56 is picked at random.
                    case 0: {
                        if (this.surfaceType == 6) {
                            this.setAnimId(255);
                        }
                        BallPlayer.lastTickTime = System.currentTimeMillis();
                        if (this.isMoveKeyHeld() || this.velocity[0] != 0 || this.velocity[1] != 0) {
                            this.setAnim(0, 2);
                        }
                        if (super.animDone) {
                            if (this.idleAnimPending) {
                                this.setAnim(0, (GameCanvas.randomRange(0, 1) == 0) ? 1 : 56);
                                this.idleAnimPending = false;
                            }
                            else if (BallPlayer.lastTickTime - BallPlayer.lastInputTime > 1000L) {
                                this.setAnim(0, (GameCanvas.randomRange(0, 1) == 0) ? 1 : 56);
                            }
                        }
                        break;
                    }
                    case 1:
                    case 56: {
                        if (this.isMoveKeyHeld()) {
                            this.setAnim(0, 2);
                        }
                        if (super.animDone) {
                            this.setAnim(0, 0);
                        }
                        break;
                    }
                    case 2: {
                        if (super.animDone) {
                            this.setAnimId(255);
                            BallPlayer.lastInputTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    case 3: {
                        if (super.animDone) {
                            this.setAnim(0, 0);
                            BallPlayer.lastInputTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    case 21:
                    case 22: {
                        if (super.animDone) {
                            // Example: 21 finishes into 23 and 22 into 24. Those two block actor
                            // attachment and room clamping.
                            this.setAnim(0, super.animId + 2);
                        }
                        break;
                    }
                    case 42: {
                        if (super.animDone) {
                            BallPlayer.shown = false;
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        // Leaving a wall hold by moving, except while tipping, goes back to normal
                        // rolling.
                        if (this.moveMode != 3 && (this.velocity[0] != 0 || this.velocity[1] != 0)) {
                            this.setAnim(0, 2);
                            this.moveMode = 2;
                        }
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        if (this.moveMode != 3 && (this.velocity[0] != 0 || this.velocity[1] != 0)) {
                            this.setAnim(0, 2);
                        }
                        if (super.animDone) {
                            this.setAnim(0, 2);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (super.animId == 255 && !GameCanvas.ball.resetPending) {
            this.updateIdleTimer();
        }
        // Each call while dead adds one frame and locks input; the 21st call restarts the level.
        if (super.dead) {
            super.dead = true;
            GameCanvas.inputLocked = true;
            ++BallPlayer.deadFrames;
            if (BallPlayer.deadFrames > 20) {
                this.restartLevel();
            }
        }
    }
    
    /**
     * Static so other code can arm a penalty; the camera stops following until it ends.
     */
    public static final void setLandingMode(final int landingMode) {
        BallPlayer.landingPenaltyMode = landingMode;
        Camera.followEnabled = false;
    }
    
    public final void updateLandingMode() {
        if (BallPlayer.landingPenaltyMode == 0) {
            return;
        }
        // Tracks airborne from one call to the next, so the touchdown shows as true then false.
        if (BallPlayer.landingPenaltyMode >= 1 && BallPlayer.landingPenaltyMode <= 2) {
            BallPlayer.airborneBefore = BallPlayer.airborneNow;
            BallPlayer.airborneNow = this.isAboveGround(this.position);
        }
        switch (BallPlayer.landingPenaltyMode) {
            case 1: {
                // Mode 1 at touchdown plays animation 18, drops gems, shakes the camera and hands
                // control back. Mode 2 only drops gems and brings the camera back.
                if (BallPlayer.airborneBefore && !BallPlayer.airborneNow) {
                    this.setAnim(0, 18);
                    GameCanvas.ball.dropGems();
                    GameCanvas.inputLocked = false;
                    GameCanvas.ball.clearMotion();
                    GameCanvas.clearKeys();
                    BallPlayer.landingPenaltyMode = 0;
                    GameCanvas.shakeCamera(10);
                    this.resetControls();
                    return;
                }
                break;
            }
            case 2: {
                if (BallPlayer.airborneBefore && !BallPlayer.airborneNow) {
                    GameCanvas.ball.dropGems();
                    GameCanvas.clearKeys();
                    GameCanvas.inputLocked = false;
                    GameCanvas.clearKeys();
                    BallPlayer.landingPenaltyMode = 0;
                    Camera.followEnabled = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts the idle animation after 1000 ms without input or motion, and handles the action key:
     * on an actor or on the ground it asks for a dash, otherwise it skips the camera if allowed.
     * It also runs the two-stage countdown.
     */
    public final void updateIdleTimer() {
        BallPlayer.lastTickTime = System.currentTimeMillis();
        // Any held key or motion counts as input and restarts the idle clock.
        if (!GameCanvas.isKeyHeld(268435455) && this.velocity[0] == 0 && this.velocity[1] == 0 && this.velocity[2] == 0) {
            if (BallPlayer.lastTickTime - BallPlayer.lastInputTime > 1000L && GameCanvas.gameMode != 3 && !super.dead && !this.aiming) {
                this.setAnim(0, 3);
                this.idleAnimPending = true;
            }
        }
        else {
            BallPlayer.lastInputTime = System.currentTimeMillis();
        }
        if (Camera.scrolling) {
            return;
        }
        if (GameCanvas.isKeyHeld(16416) && !this.aiming) {
            if (this.state == 100) {
                if (Math.abs(this.velocity[0]) > 4 || Math.abs(this.velocity[1]) > 4 && this.dashAllowed) {
                    this.dashRequested = true;
                }
            }
            else if (Camera.canSkip()) {
                Camera.skip();
            }
            else if (Math.abs(this.velocity[0]) > 4 || Math.abs(this.velocity[1]) > 4 && this.dashAllowed && !this.isAboveGround(this.position)) {
                this.dashRequested = true;
            }
            // Keys are cleared so one press acts once.
            GameCanvas.clearKeys();
        }
        if (Camera.countdown > 0) {
            --Camera.countdown;
        }
        // Each tick the countdown is active and at 0 counts as a finish. Two finishes switch to
        // state 25 and end the countdown.
        if (GameCanvas.countdownActive && Camera.countdown == 0) {
            ++GameCanvas.countdownsFinished;
            Camera.followEnabled = false;
        }
        if (GameCanvas.countdownsFinished >= 2) {
            GameCanvas.changeState(25);
            Camera.followEnabled = true;
            GameCanvas.countdownsFinished = 0;
            GameCanvas.countdownDone = true;
            GameCanvas.countdownActive = false;
        }
    }
    
    /**
     * Starts a hit or event unless a grace period is running. Events 0, 7, 12 and 13 give a
     * 30-frame grace. Events 1, 3, 6, 9 and 11 freeze physics through resetPending and lock input
     * until resetControls. Any accepted id, even unknown, plays sound 6, vibrates and returns
     * true.
     */
    public final boolean tryStartEvent(final int eventId) {
        if (BallPlayer.flashTimer != 0) {
            return false;
        }
        Camera.followEnabled = false;
        switch (eventId) {
            case 0: {
                this.dropGems();
                this.setAnim(0, 4);
                BallPlayer.flashTimer = 30;
                break;
            }
            case 1: {
                BallPlayer.shown = false;
                this.resetPending = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 3: {
                this.resetPending = true;
                this.setAnim(0, 40);
                GameCanvas.inputLocked = true;
                this.moveMode = 2;
                break;
            }
            case 6: {
                this.setAnim(0, 42);
                this.clearMotion();
                this.resetPending = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 7: {
                this.setAnim(0, 20);
                this.dropGems();
                BallPlayer.flashTimer = 30;
                break;
            }
            case 9: {
                this.dropGems();
                this.setAnim(0, 18);
                this.clearMotion();
                this.resetPending = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 11: {
                this.dropGems();
                this.setAnim(0, 53);
                this.clearMotion();
                this.resetPending = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 12: {
                this.dropGems();
                this.setAnim(0, 51);
                BallPlayer.flashTimer = 30;
                break;
            }
            case 13: {
                this.setAnim(0, 60);
                this.dropGems();
                BallPlayer.flashTimer = 30;
                break;
            }
            default: {
                break;
            }
        }
        this.busy = true;
        GameCanvas.playSound(6);
        GameCanvas.vibrate(1);
        return true;
    }
    
    /**
     * Emits one particle pair per spent unit, encoded as the 2-bit value 2 at position i in particleMask. On
     * difficulty 0 the index skips ahead by two, so at most 4 units are spent instead of 8. With
     * no gems it shows message 102 instead.
     */
    public final void dropGems() {
        if (this.gemCount <= 0) {
            GameCanvas.changeState(7);
            GameCanvas.openConfirmDialog(102);
            return;
        }
        int particleMask = 0;
        for (int i = 0; i < 8 && this.gemCount > 0; ++i) {
            // Example: 3 gems on difficulty 1 give 2 | 8 | 32 = 42. On difficulty 0 the bits are 2
            // | 32 | 512 = 546, and all 3 gems are still spent.
            particleMask |= 2 << 2 * i;
            --this.gemCount;
            if (GameCanvas.difficulty == 0) {
                ++i;
            }
        }
        super.emitParticles(this.position, particleMask, 2, false);
    }
    
    /**
     * Zeroes pending directional input, gathered force and velocity on all three axes.
     */
    public final void clearMotion() {
        GameCanvas.inputX = 0;
        GameCanvas.inputY = 0;
        BallPlayer.inputAccel[2] = (BallPlayer.inputAccel[1] = (BallPlayer.inputAccel[0] = 0));
        this.velocity[2] = (this.velocity[1] = (this.velocity[0] = 0));
    }
    
    /**
     * Ends a hit or reset freeze. Input is unlocked, a 30-frame grace starts and a wall hold is
     * released through endBump's default branch.
     */
    public final void resetControls() {
        GameCanvas.inputLocked = false;
        this.resetPending = false;
        BallPlayer.flashTimer = 30;
        Camera.followEnabled = true;
        if (this.moveMode == 1) {
            GameCanvas.ball.endBump(0);
        }
    }
    
    public final void updateBounds() {
        // Box one cell wide centred on x,y, from the ball's z up by one cell.
        BallPlayer.hitBox[0] = this.position[0] - 128;
        BallPlayer.hitBox[1] = this.position[1] - 128;
        BallPlayer.hitBox[2] = this.position[2];
        BallPlayer.hitBox[3] = this.position[0] + 128;
        BallPlayer.hitBox[4] = this.position[1] + 128;
        BallPlayer.hitBox[5] = this.position[2] + 256;
        BallPlayer.boundsB[0] = this.position[0] - 128;
        BallPlayer.boundsB[1] = this.position[1] - 128;
        BallPlayer.boundsB[2] = this.position[2];
        BallPlayer.boundsB[3] = this.position[0] + 128;
        BallPlayer.boundsB[4] = this.position[1] + 128;
        BallPlayer.boundsB[5] = this.position[2] + 256;
    }
    
    /**
     * Animations during which the type-8 ground animation is not forced.
     */
    public final boolean isCutscene() {
        return super.animId == 5 || super.animId == 28 || super.animId == 20 || super.animId == 30 || super.animId == 31 || super.animId == 29 || super.animId == 58 || super.animId == 60 || super.animId == 61 || super.animId == 62;
    }
    
    public final int computeFacing() {
        // Speeds up to 4 on both axes keep the last facing. Otherwise the dominant axis picks 0 to
        // 7. Example: (100, 30) gives 2, (10, 100) gives 4 and (-100, -100) gives 7.
        if (Math.abs(this.velocity[0]) <= 4 && Math.abs(this.velocity[1]) <= 4) {
            return this.facingDir;
        }
        if (this.velocity[0] > 4) {
            if (Math.abs(this.velocity[1]) < Math.abs(this.velocity[0])) {
                return 2;
            }
            if (this.velocity[1] > 4) {
                return 3;
            }
            if (this.velocity[1] < -4) {
                return 1;
            }
        }
        else {
            if (this.velocity[0] >= -4) {
                if (this.velocity[1] > 4) {
                    return 4;
                }
                return 0;
            }
            if (Math.abs(this.velocity[1]) < Math.abs(this.velocity[0])) {
                return 6;
            }
            if (this.velocity[1] > 4) {
                return 5;
            }
            if (this.velocity[1] < -4) {
                return 7;
            }
        }
        return this.facingDir;
    }
    
    /**
     * Animation 36 plus the side reported by the actor.
     */
    public final void startRideAnim(final int side) {
        this.setAnim(0, 36 + side);
    }
    
    public final void updateBalanceAnim() {
        // Only facing 4 has balance animations (38 upright, 47 and 46 tipping). A fall shakes the
        // camera and plays 52, which restarts the level.
        switch (this.balanceState) {
            case 0: {
                switch (this.facingDir) {
                    case 4: {
                        this.setAnim(0, 38);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (this.facingDir) {
                    case 4: {
                        this.setAnim(0, 47);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -1: {
                switch (this.facingDir) {
                    case 4: {
                        this.setAnim(0, 46);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -2:
            case 2: {
                GameCanvas.shakeCamera(10);
                this.setAnim(0, 52);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void updateScreenPos() {
        final int[] position = this.projectPosition();
        // The previous position is saved first; paintFrame compares it to decide whether to turn
        // the ball sheet.
        this.lastScreenX = super.screenX;
        this.lastScreenY = super.screenY;
        super.screenX = position[0] + GameCanvas.offsetX;
        super.screenY = position[1] + GameCanvas.offsetY;
    }
    
    public final boolean canInteract() {
        // shadowInfo is created on first use with frame -1 before the interaction test.
        if (super.shadowInfo == null) {
            super.shadowInfo = new int[3];
            super.shadowInfo[0] = -1;
        }
        return super.animId != 5 && super.animId != 28 && super.animId != 45 && super.animId != 52 && super.animId != 29 && super.animId != 30 && super.animId != 31 && super.animId != 14 && super.animId != 15 && super.animId != 17 && super.animId != 16 && super.animId != 40 && this.state != 0 && !BallPlayer.touchedSolid;
    }
    
    public final boolean isVisible() {
        return true;
    }
    
    /**
     * Picks the shadow frame from the height above the ground in cells, capped at 2, offset into 9
     * groups of 3 frames by the slope direction of currentGroundNormal. Always returns 0; the frame
     * itself goes into shadowInfo[0].
     */
    public final int updateShadow() {
        int groundHeight = this.position[2] - 128;
        // Rolling on the ground or riding: the shadow sits 8 pixels under the ball and the height
        // difference is the radius, so the frame is 0. Otherwise the base class finds the ground
        // height.
        if ((!this.airborne && this.state == 1) || this.state == 100) {
            if (super.shadowInfo == null) {
                super.shadowInfo = new int[3];
            }
            super.shadowInfo[1] = super.screenX - GameCanvas.offsetX;
            super.shadowInfo[2] = super.screenY - GameCanvas.offsetY + 8;
        }
        else {
            groundHeight = super.updateShadow();
        }
        // Example: 600 units above the ground gives 2. On flat ground that is frame 2; with a
        // slope of x > 0 and y 0 it is 2 + 9 = 11.
        int shadowFrame = (this.position[2] - groundHeight) / 256;
        final int[] slope;
        if ((slope = this.currentGroundNormal())[0] == 0 && slope[1] == 0) {
            if (shadowFrame > 2) {
                shadowFrame = 2;
            }
            else {
                shadowFrame = shadowFrame % 4 + 0;
            }
        }
        else if (slope[0] > 0) {
            if (slope[1] == 0) {
                if (shadowFrame > 2) {
                    shadowFrame = 11;
                }
                else {
                    shadowFrame = shadowFrame % 4 + 9;
                }
            }
            else if (slope[1] > 0) {
                if (shadowFrame > 2) {
                    shadowFrame = 14;
                }
                else {
                    shadowFrame = shadowFrame % 4 + 12;
                }
            }
            else if (shadowFrame > 2) {
                shadowFrame = 8;
            }
            else {
                shadowFrame = shadowFrame % 4 + 6;
            }
        }
        else if (slope[0] < 0) {
            if (slope[1] == 0) {
                if (shadowFrame > 2) {
                    shadowFrame = 23;
                }
                else {
                    shadowFrame = shadowFrame % 4 + 21;
                }
            }
            else if (slope[1] > 0) {
                if (shadowFrame > 2) {
                    shadowFrame = 20;
                }
                else {
                    shadowFrame = shadowFrame % 4 + 18;
                }
            }
            else if (shadowFrame > 2) {
                shadowFrame = 26;
            }
            else {
                shadowFrame = shadowFrame % 4 + 24;
            }
        }
        else if (slope[1] > 0) {
            if (shadowFrame > 2) {
                shadowFrame = 17;
            }
            else {
                shadowFrame = shadowFrame % 4 + 15;
            }
        }
        else if (slope[1] < 0) {
            if (shadowFrame > 2) {
                shadowFrame = 5;
            }
            else {
                shadowFrame = shadowFrame % 4 + 3;
            }
        }
        super.shadowInfo[0] = shadowFrame;
        return 0;
    }
    
    /**
     * A request to show waits while a forced hint is timing, but hiding and the hint type always
     * take effect.
     */
    public final void setHint(final boolean hintVisible, final int hintType) {
        if (this.hintTimer <= 0 || !hintVisible) {
            this.hintVisible = hintVisible;
        }
        this.hintType = hintType;
    }
    
    /**
     * Shows hint 0, or hides only when hint 0 is the current one, leaving other hints alone.
     */
    public final void setHintPlayback(final boolean show) {
        if (show) {
            GameCanvas.ball.setHint(true, 0);
            return;
        }
        if (this.hintType == 0) {
            GameCanvas.ball.setHint(false, 0);
        }
    }
    
    public final void paintOverlay(final Graphics graphics, final int overlayAnim, final boolean visible, final int offsetX, final int offsetY) {
        if (!visible) {
            return;
        }
        if (this.overlaySprite == null) {
            this.overlaySprite = new Sprite();
            this.overlaySprite.animSet = 28;
        }
        // The animation is reset only when a different overlay is asked for, so a running one
        // keeps playing.
        if (this.overlaySprite.animId != overlayAnim) {
            this.overlaySprite.setAnimId(overlayAnim);
        }
        this.overlaySprite.screenX = super.screenX + offsetX;
        this.overlaySprite.screenY = super.screenY + offsetY;
        this.overlaySprite.paintFrame(graphics);
    }
    
    public final void updateInputHint() {
        // No input shows hint 5 plus the control scheme.
        if (GameCanvas.inputX == 0 && GameCanvas.inputY == 0) {
            this.setHint(true, GameCanvas.controlScheme + 5);
            return;
        }
        switch (GameCanvas.controlScheme) {
            case 0: {
                if (GameCanvas.inputX > 0) {
                    // Scheme 0 uses eight direction hints, 8 to 15, with y flipped so negative
                    // inputY counts as up.
                    if (-GameCanvas.inputY > 0) {
                        this.setHint(true, 10);
                        return;
                    }
                    if (-GameCanvas.inputY < 0) {
                        this.setHint(true, 15);
                        return;
                    }
                    this.setHint(true, 12);
                    return;
                }
                if (GameCanvas.inputX == 0) {
                    if (-GameCanvas.inputY > 0) {
                        this.setHint(true, 9);
                        return;
                    }
                    if (-GameCanvas.inputY < 0) {
                        this.setHint(true, 14);
                        return;
                    }
                    break;
                }
                if (GameCanvas.inputX < 0) {
                    if (-GameCanvas.inputY > 0) {
                        this.setHint(true, 8);
                        return;
                    }
                    if (-GameCanvas.inputY < 0) {
                        this.setHint(true, 13);
                        return;
                    }
                    this.setHint(true, 11);
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                if (GameCanvas.inputX > 0) {
                    // Schemes 1 and 2 use four hints each: 16 to 19 and 20 to 23.
                    this.setHint(true, 18 + 4 * (GameCanvas.controlScheme - 1));
                    return;
                }
                if (GameCanvas.inputX == 0) {
                    if (-GameCanvas.inputY > 0) {
                        this.setHint(true, 16 + 4 * (GameCanvas.controlScheme - 1));
                        return;
                    }
                    if (-GameCanvas.inputY < 0) {
                        this.setHint(true, 19 + 4 * (GameCanvas.controlScheme - 1));
                        return;
                    }
                    break;
                }
                if (GameCanvas.inputX < 0) {
                    this.setHint(true, 17 + 4 * (GameCanvas.controlScheme - 1));
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void paintTimedAnim(final Graphics graphics, final int hintAnim, final boolean visible) {
        // The forced-hint timer drops once per paint, and the hint is drawn while it is visible or
        // the timer runs.
        if (this.hintTimer > 0) {
            --this.hintTimer;
        }
        if (visible || this.hintTimer > 0) {
            switch (hintAnim) {
                case 36: {
                    this.paintOverlay(graphics, hintAnim, true, 0, 0);
                    return;
                }
                default: {
                    this.paintOverlay(graphics, hintAnim, true, 0, 0);
                    break;
                }
            }
        }
    }
    
    /**
     * Only the straight directions 0, 2, 4 and 6 set a vector. Others keep the previous one, or
     * zero when the array is new.
     */
    public final void setAimDir(final int direction) {
        if (this.aimVector == null) {
            this.aimVector = new int[3];
        }
        switch (direction) {
            case 0: {
                this.aimVector[0] = 0;
                this.aimVector[1] = -256;
                break;
            }
            case 2: {
                this.aimVector[0] = 256;
                this.aimVector[1] = 0;
                break;
            }
            case 4: {
                this.aimVector[0] = 0;
                this.aimVector[1] = 256;
                break;
            }
            case 6: {
                this.aimVector[0] = -256;
                this.aimVector[1] = 0;
                break;
            }
            default: {
                break;
            }
        }
    }
}
