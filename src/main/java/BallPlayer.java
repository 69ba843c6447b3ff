import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallPlayer extends Sprite
{
    public int                  frameCount = 0;
    public int                  restartCount;
    public static int[]         boundsA;
    public static int[]         boundsB;
    public static boolean       alive = true;
    public boolean              pendingRetry = false;
    public boolean              hasLanded = false;
    public boolean              finished = false;
    public int[]                nextPos;
    public int[]                velocity;
    public int[]                contactDir;
    public int                  hopHeight;
    public boolean              onPlatform;
    public boolean              overlapping;
    public int[]                anchorOffset;
    public int                  lastDirection;
    public static int[]         inputAccel;
    public boolean              allowDriftY;
    public boolean              allowDriftX;
    public boolean              clampEnabled;
    public boolean              allowSpeedScale;
    public int                  ammo = 0;
    public int                  idleCounter = 0;
    public int                  jumpCounter = 0;
    public boolean              initialized;
    public boolean              moveComplete;
    public int                  checkpointIndex = 0;
    public int                  state = 1;
    public int                  surfaceType;
    public boolean              inSpecialCell;
    public int                  moveMode = 2;
    public int                  lockFrames;
    public boolean              timedLock;
    public boolean              actionPending;
    public int                  pendingAction;
    public int[]                actionArgs;
    public boolean              hitFlag;
    public boolean              frictionOn;
    public int                  activeIndex;
    public int                  sleepFrames;
    public int                  currentPath = 0;
    public boolean              pathFollowing;
    public int                  pathStep;
    public int                  pathSpeed;
    public int                  pathTimer;
    public int[]                pathVelocity;
    public int                  animFrame;
    private int                 wobbleX;
    private int                 wobbleY;
    public Image                ballSprite = null;
    public static int[]         trailPoints = null;
    public static long          lastInputTime;
    public static long          lastTickTime;
    public int                  facingDir;
    public int                  steerOffset;
    public int                  steerState;
    public static boolean       touchedSolid;
    public boolean              showMarker;
    public boolean              resetPending = false;
    public int[]                inputDir = new int[2];
    private boolean             savedOnGround;
    private boolean             savedValid = false;
    public boolean              nextBlocked;
    public boolean              currentBlocked;
    public boolean              noSteer;
    public int                  hitHeight;
    public int                  frictionScale;
    public boolean              reachedGoal;
    public boolean              cheatGivenAlt;
    public boolean              dockedToActor;
    public int                  skidFrames;
    public int                  grabState;
    public int                  grabTarget;
    public int                  grabSide;
    public int                  steerVelocity;
    public static int[]         hueCycle = { 0, 65535, 32768 };
    public boolean              flashOn = false;
    public boolean              flashFading = false;
    public int                  flashFrames = 6;
    public int                  delayFrames = 0;
    public int                  drawMode = 1;
    public static int           flashTimer;
    public boolean              cheatGiven;
    public static int           cheatMode = 0;
    private static boolean      cheatNow;
    private static boolean      cheatPrev;
    public static int           stuckFrames = 0;
    public boolean              busy = false;
    public int                  lastScreenX;
    public int                  lastScreenY;
    public Sprite               shadow;
    public boolean              hintVisible;
    public int                  hintType;
    public int                  hintTimer;
    public boolean              jumpQueued;
    public int[]                aimVector;
    
    public BallPlayer() {
        BallPlayer.trailPoints = new int[12];
        BallPlayer.boundsB = new int[6];
        BallPlayer.boundsA = new int[6];
        this.nextPos = new int[3];
        this.velocity = new int[3];
        BallPlayer.inputAccel = new int[3];
        this.contactDir = new int[3];
        this.anchorOffset = new int[3];
        this.resetState();
        this.loadSprite();
    }
    
    /**
     * Rebuilds the player at checkpointIndex. Velocity, input force, trail and locks are all
     * cleared, and the ball starts hidden (255) when bit 0 of cycleLength is set.
     */
    public final void resetState() {
        this.loadSpawn(this.checkpointIndex);
        for (int n = 0; n < 3; ++n) {
            this.nextPos[n] = this.position[n];
            this.velocity[n] = 0;
            BallPlayer.inputAccel[n] = 0;
        }
        super.animId = 0;
        if ((GameCanvas.cycleLength & 0x1) != 0x0) {
            super.animId = 255;
        }
        super.animSet = 0;
        BallPlayer.alive = true;
        super.dead = false;
        this.frictionOn = true;
        this.dockedToActor = false;
        this.hasLanded = false;
        this.actionPending = false;
        this.hopHeight = 80;
        this.noSteer = false;
        this.pathFollowing = false;
        this.pathStep = 0;
        this.steerOffset = 0;
        this.steerState = 0;
        this.state = 1;
        this.moveMode = 2;
        BallPlayer.flashTimer = 0;
        this.busy = false;
        this.updateScreenPos();
        for (int n2 = 0; n2 < 12; ++n2) {
            BallPlayer.trailPoints[n2] = 0;
        }
        this.setLockFlags(true, true, true, true);
        this.setAnim(super.animSet, super.animId);
        this.initialized = true;
        BallPlayer.touchedSolid = false;
    }
    
    public final void resetTrail() {
        for (int n = 0; n < 6; ++n) {
            BallPlayer.trailPoints[2 * n] = super.screenX;
            BallPlayer.trailPoints[2 * n + 1] = super.screenY;
        }
    }
    
    /**
     * While a reset is pending, physics is skipped and only the camera keeps scrolling.
     */
    public final void updateFrame() {
        if (!this.initialized) {
            this.resetState();
        }
        if (!this.resetPending) {
            this.updateState();
        }
        else if (Camera.scrolling) {
            Camera.updateScroll();
        }
        this.updateScreenPos();
        super.depthOffset = GameCanvas.computeDepthKey(this.position);
        this.shiftTrail();
        if (BallPlayer.flashTimer > 0) {
            --BallPlayer.flashTimer;
            this.busy = true;
            if (BallPlayer.flashTimer <= 0) {
                this.busy = false;
            }
        }
    }
    
    /**
     * The trail is a 6-point ring, stored as x,y pairs with the oldest first. Each frame drops the
     * oldest point and appends the current screen position.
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
        BallPlayer.touchedSolid = false;
        switch (this.state) {
            case 0: {
                this.setLockFlags(false, false, true, true);
                if (!super.dead) {
                    this.scanActors();
                }
                this.stepFreeMove();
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
                    this.nextPos[n] = this.position[n] + this.velocity[n];
                }
                this.clampToBounds(this.nextPos);
                this.scanActors();
                if (this.state == 100) {
                    for (int n2 = 0; n2 < 3; ++n2) {
                        this.position[n2] = this.nextPos[n2];
                    }
                    return;
                }
                this.checkCellType();
                if (this.inSpecialCell) {
                    return;
                }
                this.moveStep();
                this.dispatchAction();
                return;
            }
            case 4: {
                if (!this.pathFollowing) {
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
                if (GameCanvas.actors[this.activeIndex].flags == 32 && GameCanvas.hintsEnabled) {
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
                        GameCanvas.resetBubbles();
                        --GameCanvas.balanceHintTimer;
                    }
                }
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
     * Mode 2 is rolling. A bump at low speed (200 or less on both axes) starts the bump animation
     * (mode 1). A faster bump turns into mode 4. A normal component of 2 stops that axis instead.
     */
    public final void handleInput(final int[] array) {
        switch (this.moveMode) {
            case 2: {
                if (array[0] != 0 || array[1] != 0) {
                    if (array[0] == 2) {
                        this.velocity[0] = 0;
                        return;
                    }
                    if (array[1] == 2) {
                        this.velocity[1] = 0;
                        return;
                    }
                    this.inputDir[0] = array[0];
                    this.inputDir[1] = array[1];
                    if (Math.abs(this.velocity[0]) <= 200 && Math.abs(this.velocity[1]) <= 200) {
                        this.velocity[0] = 0;
                        this.velocity[1] = 0;
                        this.frictionOn = false;
                        this.moveMode = 1;
                        this.setAnim(0, 6 + this.lastDirection);
                        return;
                    }
                    this.moveMode = 4;
                    this.setAnim(0, 255);
                    return;
                }
                break;
            }
            case 1: {
                this.setLockFlags(true, false, true, true);
                // While bumping, the ball is held in place until the animation ends. It then
                // either rebounds (mode 3) or is pushed back out by endBump.
                this.velocity[0] = (this.velocity[1] = (this.velocity[2] = 0));
                this.busy = true;
                if (super.animDone && (!GameCanvas.teeterHintArmed || !GameCanvas.hintsEnabled) && !GameCanvas.isInPauseMenu()) {
                    this.moveMode = 3;
                    this.setAnim(0, 14 + super.animId - 6);
                    this.setHint(false, 0);
                    this.jumpQueued = false;
                    return;
                }
                this.busy = true;
                switch (super.animId) {
                    case 6: {
                        if (BallPlayer.inputAccel[1] > 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(10);
                            break;
                        }
                        if (GameCanvas.isInPauseMenu() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.startMove(24);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (BallPlayer.inputAccel[0] < 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(11);
                            break;
                        }
                        if (GameCanvas.isInPauseMenu() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.startMove(25);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (BallPlayer.inputAccel[1] < 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(12);
                            break;
                        }
                        if (GameCanvas.isInPauseMenu() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.startMove(26);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (BallPlayer.inputAccel[0] > 0 || GameCanvas.isKeyHeld(16416)) {
                            this.endBump(13);
                            break;
                        }
                        if (GameCanvas.isInPauseMenu() || (GameCanvas.teeterHintArmed && GameCanvas.hintsEnabled)) {
                            this.startMove(27);
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                BallPlayer.inputAccel[1] = (BallPlayer.inputAccel[0] = 0);
                return;
            }
            case 3: {
                // The rebound starts one cell back from the wall, with speed 50 away from it, and
                // the ball starts falling (state 0).
                this.nextPos[0] += -this.inputDir[0] * 256;
                this.nextPos[1] += -this.inputDir[1] * 256;
                this.velocity[0] = -this.inputDir[0] * 50;
                this.velocity[1] = -this.inputDir[1] * 50;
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
     * Ends a bump by backing off 30 units from the wall and removing input force toward it. The
     * remaining force is capped at 20 per axis.
     */
    public final void endBump(final int n) {
        switch (n) {
            case 10: {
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
        for (int n6 = 0; n6 < 2; ++n6) {
            if (Math.abs(BallPlayer.inputAccel[n6]) > 20) {
                // Keeps the sign of the input force while capping its size at 20.
                BallPlayer.inputAccel[n6] = 20 * (BallPlayer.inputAccel[n6] / Math.abs(BallPlayer.inputAccel[n6]));
            }
        }
        this.busy = false;
        this.moveMode = 2;
        this.setAnim(0, n);
        this.setLockFlags(true, true, true, true);
        this.setLockTimedFull(true, true, true, true, false, 10);
        this.nextPos[0] = this.position[0];
        this.nextPos[1] = this.position[1];
        this.nextPos[2] = this.position[2];
        if (GameCanvas.teeterHintArmed) {
            GameCanvas.resetBubbles();
        }
        GameCanvas.teeterHintArmed = false;
        // Level 13 restores the jump hint that was saved when the bump started.
        if (GameCanvas.menuIndex == 13) {
            this.jumpQueued = this.savedOnGround;
            this.savedValid = false;
            if (this.jumpQueued) {
                return;
            }
        }
        this.setHint(false, 0);
    }
    
    /**
     * Saves the jump-hint state only once per bump, so repeated calls don't overwrite it.
     */
    public final void startMove(final int n) {
        if (!this.savedValid) {
            this.savedOnGround = this.jumpQueued;
            this.savedValid = true;
        }
        this.jumpQueued = false;
        if (GameCanvas.teeterHintArmed) {
            GameCanvas.showDialog(65, false, false);
        }
        this.setHint(true, GameCanvas.difficulty * 4 + n);
    }
    
    /**
     * Each wall-normal component of 1 or -1 turns that axis into a rebound at 64/256 = 25% of the
     * current speed, in the normal's direction. Example: vx = -200 against a west wall (normal 1)
     * becomes 200*1*64>>8 = 50. A component of 2 stops the axis outright.
     */
    public final void dampVelocity(final int[] array) {
        if (array[0] != 0) {
            if (array[0] == 2) {
                this.velocity[0] = 0;
            }
            else {
                this.velocity[0] = Math.abs(this.velocity[0]) * array[0] * 64 >> 8;
            }
        }
        if (array[1] != 0) {
            if (array[1] == 2) {
                this.velocity[1] = 0;
                return;
            }
            this.velocity[1] = Math.abs(this.velocity[1]) * array[1] * 64 >> 8;
        }
    }
    
    /**
     * Keeps a position inside the current room, whose size is counted in cells (<<8 turns cells
     * into position units). The upper limit is exclusive, so a coordinate is clamped to the last
     * unit inside. Any axis that is clamped also has its velocity zeroed. Animations 23 and 24
     * skip the clamp.
     */
    public final void clampToBounds(final int[] array) {
        if (super.animId != 23 && super.animId != 24) {
            if (array[0] < GameCanvas.animTimings[super.room][0]) {
                array[0] = GameCanvas.animTimings[super.room][0];
                this.velocity[0] = 0;
            }
            if (array[0] >= (GameCanvas.enemyY[super.room] << 8) + GameCanvas.animTimings[super.room][0]) {
                array[0] = (GameCanvas.enemyY[super.room] << 8) + GameCanvas.animTimings[super.room][0] - 1;
                this.velocity[0] = 0;
            }
            if (array[1] < GameCanvas.animTimings[super.room][1]) {
                array[1] = GameCanvas.animTimings[super.room][1];
                this.velocity[1] = 0;
            }
            if (array[1] >= (GameCanvas.enemyType[super.room] << 8) + GameCanvas.animTimings[super.room][1]) {
                array[1] = (GameCanvas.enemyType[super.room] << 8) + GameCanvas.animTimings[super.room][1] - 1;
                this.velocity[1] = 0;
            }
        }
    }
    
    /**
     * Reports true while in move mode 1 or 3 without checking the map. Otherwise it is true only
     * when the current cell has a wall bit on the side the velocity is heading into.
     */
    public final boolean hasWallContact() {
        if (this.moveMode != 1 && this.moveMode != 3) {
            final boolean[] array = new boolean[4];
            if (GameCanvas.isSolidAt(super.room, this.position[0], this.position[1])) {
                final int n;
                if (((n = GameCanvas.getGroundHeight(super.room, this.position[0], this.position[1])) & 0x8) != 0x0) {
                    array[0] = (this.velocity[0] < 0);
                }
                if ((n & 0x2) != 0x0) {
                    array[1] = (this.velocity[0] > 0);
                }
                if ((n & 0x4) != 0x0) {
                    array[2] = (this.velocity[1] > 0);
                }
                if ((n & 0x1) != 0x0) {
                    array[3] = (this.velocity[1] < 0);
                }
                if (array[0] || array[1] || array[2] || array[3]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * One normal-movement tick. The order matters: wall response first, then commit x/y, then
     * ground contact, then z, and last the velocity updates that will be used on the next tick.
     */
    public final void moveStep() {
        if (this.hasWallContact()) {
            // On the ground against a wall with no camera scroll, easy difficulty (0) hands the
            // contact to handleInput as a bump. Any other difficulty leaves velocity untouched
            // here.
            if (!Camera.scrolling && !this.isAboveGround(this.position)) {
                if (GameCanvas.level == 0) {
                    this.handleInput(this.wallNormalBetween(this.position, this.nextPos));
                }
            }
            else {
                this.dampVelocity(this.desiredStep());
            }
        }
        else {
            this.dampVelocity(this.desiredStep());
        }
        // Mode 1 freezes position updates entirely. Only roll-force input is still collected.
        if (this.moveMode == 1) {
            this.applyRollForce();
            return;
        }
        for (int n = 0; n < 2; ++n) {
            this.position[n] = this.nextPos[n];
        }
        this.nextBlocked = this.isAboveGround(this.nextPos);
        this.currentBlocked = this.isAboveGround(this.position);
        if (!this.nextBlocked) {
            this.contactDir = this.findSlideTarget(this.nextPos);
            // A downward speed beyond 512 (one cell every half tick) when leaving the air triggers
            // animation 19 and stops horizontal motion. In updateFromInput, animation 19 restarts
            // the level once it finishes.
            if (Math.abs(this.velocity[2]) > 512 && this.velocity[2] < 0) {
                this.setAnim(0, 19);
                this.velocity[0] = 0;
                this.velocity[1] = 0;
            }
            if (this.currentBlocked) {
                this.snapAndSlide(this.contactDir, false);
            }
            // A position below the surface is lifted to ground height plus the 128-unit ball
            // radius.
            if (this.isBelowGround(this.nextPos)) {
                this.snapToGround(this.nextPos);
            }
        }
        this.position[2] = this.nextPos[2];
        this.tickDecel(this.nextBlocked);
        this.tickTimedLock();
        this.scaleVelocity(this.nextBlocked);
        this.applyFallGravity(this.nextBlocked, this.contactDir);
        this.applyRollForce();
        this.integrateAccel();
        this.clampVelocity();
    }
    
    /**
     * Reads the cell type under the ball each tick. Types 4 (path) and any unlisted type switch
     * state. Type 3 changes room to the cell parameter.
     */
    public final void checkCellType() {
        this.surfaceType = GameCanvas.getTileTypeAt(super.room, this.position[0], this.position[1]);
        final int hitHeight = GameCanvas.getGridIndexAt(super.room, this.position[0], this.position[1]);
        this.inSpecialCell = false;
        this.hitHeight = 32;
        switch (this.surfaceType) {
            case 6: {
                if (!this.isAboveGround(this.position)) {
                    this.moveComplete = false;
                    this.contactDir = this.findSlideTarget(this.nextPos);
                    this.pushAway(this.contactDir);
                    return;
                }
                break;
            }
            case 8: {
                if (!this.isAboveGround(this.position)) {
                    this.moveComplete = false;
                    this.contactDir = this.findSlideTarget(this.nextPos);
                    this.applyCellForce(this.contactDir, 12);
                    return;
                }
                break;
            }
            case 4: {
                this.currentPath = GameCanvas.getGridIndexAt(super.room, this.position[0], this.position[1]);
                this.pathStep = 0;
                this.state = 4;
                this.inSpecialCell = true;
                return;
            }
            case 3: {
                super.room = GameCanvas.getGridIndexAt(super.room, this.position[0], this.position[1]);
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
                this.state = this.surfaceType;
                this.moveComplete = false;
                this.hitHeight = hitHeight;
                if (this.state != 1) {
                    this.inSpecialCell = true;
                }
                break;
            }
        }
    }
    
    // Walks the grid cells between two positions and returns the first wall normal met on the way.
    public final int[] traceStepPath(final int[] array, final int[] array2) {
        // Walks the grid cells between two positions and returns the first wall normal met on the
        // way. If either end point is solid, or both lie in the same cell, the result is {0,0} and
        // nothing is traced.
        int[] array3 = new int[2];
        if (GameCanvas.isSolidAt(super.room, array[0], array[1]) || GameCanvas.isSolidAt(super.room, array2[0], array2[1])) {
            return array3;
        }
        final int n3 = array2[0] - array[0];
        final int n4 = array2[1] - array[1];
        final int[] array4 = new int[2];
        final int[] array5 = new int[2];
        // Positions carry 8 fractional bits, so shifting right by 8 gives the cell index. Example:
        // 0x350 lies in cell 3.
        array4[0] = array[0] >> 8;
        array4[1] = array[1] >> 8;
        array5[0] = array2[0] >> 8;
        array5[1] = array2[1] >> 8;
        final int n10 = array5[0] - array4[0];
        final int n11 = array5[1] - array4[1];
        int n7 = array4[0];
        int n9 = array4[1];
        int n = 0;
        int n2 = 0;
        if (n3 != 0) {
            n = n3 / Math.abs(n3);
        }
        if (n4 != 0) {
            n2 = n4 / Math.abs(n4);
        }
        // Counts the cells visited on a Manhattan walk from start to end cell, both ends included.
        // Example: a move of 2 cells in x and 1 in y visits 4 cells.
        final int n12 = Math.abs(n10) + Math.abs(n11) + 1;
        if (n10 == 0 && n11 == 0) {
            return array3;
        }
        // Pure vertical or pure horizontal moves step one axis at a time. Diagonal moves take the
        // edge-crossing walk further down.
        if (n10 == 0) {
            final int n13 = n11 / Math.abs(n11);
            for (int i = 0; i < n12; ++i) {
                if ((array3 = this.wallNormal(array4[0], array4[1] + n13 * i, n, n2))[0] != 0 || array3[1] != 0) {
                    // The last argument is true for every cell except the final one. A wall hit
                    // before the end then pins the blocked axis back to its start even at low
                    // speed.
                    this.adoptAxes(array2, array, array3, i < n12 - 1);
                    return array3;
                }
            }
        }
        else if (n11 == 0) {
            final int n14 = n10 / Math.abs(n10);
            for (int j = 0; j < n12; ++j) {
                if ((array3 = this.wallNormal(array4[0] + n14 * j, array4[1], n, n2))[0] != 0 || array3[1] != 0) {
                    this.adoptAxes(array2, array, array3, j < n12 - 1);
                    return array3;
                }
            }
        }
        else if (n10 != 0 && n11 != 0) {
            // The sign of this cross-product term, plus edgeValue for the current cell, tells
            // whether the segment leaves the cell through its vertical or its horizontal edge
            // next. That decides which axis to step.
            final int edge = this.signedDistance((n > 0) ? 1 : 0, (n2 > 0) ? 1 : 0, n3, n4, array);
            final boolean b = Math.abs(n) == Math.abs(n2);
            for (int k = 0; k < n12; ++k) {
                if ((array3 = this.wallNormal(n7, n9, n, n2))[0] != 0 || array3[1] != 0) {
                    this.adoptAxes(array2, array, array3, b);
                    return array3;
                }
                // Reaching the end cell without meeting a wall ends the walk with {0,0}.
                if (n7 == array5[0] && n9 == array5[1]) {
                    return array3;
                }
                final int n16 = edge + this.edgeValue(n7, n9, n3, n4);
                // The tie rule (>= 0 or < 0) is mirrored when moving in negative y, so exact
                // corner crossings still pick a single axis.
                if (n2 == 1) {
                    if (n16 >= 0) {
                        n7 += n;
                    }
                    else if (n16 < 0) {
                        n9 += n2;
                    }
                }
                else if (n16 >= 0) {
                    n9 += n2;
                }
                else if (n16 < 0) {
                    n7 += n;
                }
            }
        }
        return array3;
    }
    
    /**
     * Returns the 2D cross product of the move direction with the offset from the position to the
     * chosen cell corner, using coordinates in 1/256 cell. The sign is flipped for positive x
     * moves so that a single >= 0 test works in the caller.
     */
    public final int signedDistance(final int n, final int n2, final int n3, final int n4, final int[] array) {
        final int n5 = n << 8;
        final int n6 = n2 << 8;
        if (n3 > 0) {
            return -(n4 * (n5 - array[0]) + n3 * (array[1] - n6));
        }
        return n4 * (n5 - array[0]) + n3 * (array[1] - n6);
    }
    
    /**
     * Returns the part of the same cross product that depends on the cell (n, n2). The caller adds
     * it to signedDistance, so only this part changes from cell to cell.
     */
    public final int edgeValue(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n << 8;
        final int n6 = n2 << 8;
        if (n3 > 0) {
            return -(n4 * n5 - n3 * n6);
        }
        return n4 * n5 - n3 * n6;
    }
    
    /**
     * Reads the four wall bits of a cell: 8 = west, 2 = east, 4 = south, 1 = north in y-down
     * terms. A bit only counts when the move heads into that wall, and the returned normal points
     * back out of it. lastDirection records the side that was hit last, as 0 to 3.
     */
    public final int[] wallNormal(final int n, final int n2, final int n3, final int n4) {
        final int[] array = new int[2];
        final int n5;
        if (((n5 = GameCanvas.getGroundHeight(super.room, n << 8, n2 << 8)) & 0x8) != 0x0 && n3 < 0) {
            this.lastDirection = 3;
            array[0] = 1;
        }
        if ((n5 & 0x2) != 0x0 && n3 > 0) {
            array[0] = -1;
            this.lastDirection = 1;
        }
        if ((n5 & 0x4) != 0x0 && n4 > 0) {
            array[1] = -1;
            this.lastDirection = 2;
        }
        if ((n5 & 0x1) != 0x0 && n4 < 0) {
            array[1] = 1;
            this.lastDirection = 0;
        }
        return array;
    }
    
    public final int[] desiredStep() {
        if (this.noSteer) {
            return new int[2];
        }
        return this.traceStepPath(this.position, this.nextPos);
    }
    
    public final int[] wallNormalBetween(final int[] array, final int[] array2) {
        final int[] array3 = new int[2];
        final int n = array2[0] - array[0];
        final int n2 = array2[1] - array[1];
        final int n3 = GameCanvas.getGroundHeight(super.room, array[0], array[1]);
        if (GameCanvas.getTileTypeAt(super.room, array2[0], array2[1]) == 0) {
            if ((n3 & 0x8) != 0x0 && n < 0) {
                array3[0] = 1;
                this.lastDirection = 3;
            }
            if ((n3 & 0x2) != 0x0 && n > 0) {
                array3[0] = -1;
                this.lastDirection = 1;
            }
            if ((n3 & 0x4) != 0x0 && n2 > 0) {
                array3[1] = -1;
                this.lastDirection = 2;
            }
            if ((n3 & 0x1) != 0x0 && n2 < 0) {
                array3[1] = 1;
                this.lastDirection = 0;
            }
        }
        return array3;
    }
    
    /**
     * Cancels the move on each blocked axis by copying the start coordinate back into the target.
     * This happens only when the axis is faster than 256 (one cell per tick) or b forces it, so
     * slow contacts still slide.
     */
    public final void adoptAxes(final int[] array, final int[] array2, final int[] array3, final boolean b) {
        if (array3[0] != 0 && (Math.abs(this.velocity[0]) > 256 || b)) {
            array[0] = array2[0];
        }
        if (array3[1] != 0 && (Math.abs(this.velocity[1]) > 256 || b)) {
            array[1] = array2[1];
        }
    }
    
    public final int[] findSlideTarget(final int[] array) {
        return GameCanvas.getPointPosition(super.room, array[0], array[1]);
    }
    
    /**
     * 128 is the ball's radius in position units. The ball is airborne when its centre is more
     * than that above the surface. While riding an actor (state 100), the actor decides.
     */
    public final boolean isAboveGround(final int[] array) {
        if (this.state == 100) {
            return GameCanvas.actors[this.activeIndex].isAbove(array, 128);
        }
        return array[2] > this.heightAt(array) + 128;
    }
    
    public final boolean isBelowGround(final int[] array) {
        return array[2] < this.heightAt(array) + 128;
    }
    
    public final void snapToGround(final int[] array) {
        array[2] = this.heightAt(array) + 128;
    }
    
    public final void snapAndSlide(final int[] array, final boolean b) {
        this.snapToGround(this.nextPos);
        if (b) {
            this.bounceOff(array, 0);
        }
    }
    
    public final void bounceOff(final int[] array, final int n) {
        // Only a downward speed above 8 bounces. Near-flat ground (normal x and y both under 4)
        // simply reflects z scaled by n, and a result under 8 is zeroed so the ball comes to rest.
        if (Math.abs(this.velocity[2]) > Math.abs(8) && this.velocity[2] <= 0) {
            if (Math.abs(array[0]) < 4 && Math.abs(array[1]) < 4) {
                this.velocity[2] = GameCanvas.mulFixed2(-this.velocity[2], n);
                if (Math.abs(this.velocity[2]) < 8) {
                    this.velocity[2] = 0;
                }
                return;
            }
            if (Math.abs(array[2]) < 4) {
                return;
            }
            final int[] vec3 = GameCanvas.vec3(0, 0, this.velocity[2]);
            // Reflects the vertical velocity about the surface normal, r = v - 2(v·n)n, computed
            // in GameCanvas fixed point, and then scales it by n.
            final int[] reflected = GameCanvas.scaleVec3(2 * GameCanvas.dotVec3(GameCanvas.scaleVec3(-256, vec3), array), array);
            final int[] bounce = GameCanvas.scaleVec3(n, GameCanvas.addVec3(reflected, vec3));
            this.velocity[0] += bounce[0];
            this.velocity[1] += bounce[1];
            this.velocity[2] = bounce[2];
        }
    }
    
    /**
     * Counts down a lock set by setLockTimed. When it expires, all movement permissions and
     * friction return to on.
     */
    public final void tickTimedLock() {
        if (!this.timedLock) {
            return;
        }
        if (this.lockFrames > 0) {
            --this.lockFrames;
            return;
        }
        this.allowDriftX = true;
        this.allowDriftY = true;
        this.frictionOn = true;
        this.allowSpeedScale = true;
        this.clampEnabled = true;
        this.timedLock = false;
    }
    
    public final void setLockFlags(final boolean allowDriftX, final boolean allowDriftY, final boolean allowSpeedScale, final boolean clampEnabled) {
        // Setting flags by hand first expires any running timed lock at once, so its expiry cannot
        // later overwrite the new flags.
        if (this.timedLock) {
            this.lockFrames = 0;
            this.tickTimedLock();
        }
        this.allowDriftX = allowDriftX;
        this.allowDriftY = allowDriftY;
        this.allowSpeedScale = allowSpeedScale;
        this.clampEnabled = clampEnabled;
        this.timedLock = false;
    }
    
    public final void setLockTimed(final boolean allowDriftX, final boolean allowDriftY, final boolean allowSpeedScale, final boolean clampEnabled, final int lockFrames) {
        this.allowDriftX = allowDriftX;
        this.allowDriftY = allowDriftY;
        this.allowSpeedScale = allowSpeedScale;
        this.clampEnabled = clampEnabled;
        this.timedLock = true;
        this.lockFrames = lockFrames;
    }
    
    public final void setLockTimedFull(final boolean allowDriftX, final boolean allowDriftY, final boolean allowSpeedScale, final boolean clampEnabled, final boolean frictionOn, final int lockFrames) {
        this.allowDriftX = allowDriftX;
        this.allowDriftY = allowDriftY;
        this.allowSpeedScale = allowSpeedScale;
        this.clampEnabled = clampEnabled;
        this.frictionOn = frictionOn;
        this.timedLock = true;
        this.lockFrames = lockFrames;
    }
    
    /**
     * Horizontal speed is capped at 250 and vertical at 512. Any axis whose magnitude is under 8
     * is snapped to 0, so the ball stops instead of creeping.
     */
    public final void clampVelocity() {
        if (!this.clampEnabled) {
            return;
        }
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
        if (this.jumpQueued || this.hintTimer > 0) {
            this.updateInputHint();
        }
        if (!this.allowDriftX) {
            BallPlayer.inputAccel[0] = 0;
            BallPlayer.inputAccel[1] = 0;
            return;
        }
        final int n;
        if (this.contactDir[0] == 0 && this.contactDir[1] == 0) {
            n = 35;
        }
        else {
            n = 60;
        }
        // Bit 0 of cycleLength forces control mode 0, whatever GameCanvas.difficulty says.
        if ((GameCanvas.cycleLength & 0x1) != 0x0) {
            this.applyInputForce(0, n);
            return;
        }
        this.applyInputForce(GameCanvas.difficulty, n);
    }
    
    public final void applyInputForce(final int n, final int n2) {
        switch (n) {
            case 0: {
                if (GameCanvas.inputX != 0) {
                    // Mode 0 rotates input 45 degrees for an isometric view. 181/256 is about
                    // 1/sqrt(2), and >>16 also removes the 8-bit scale of the input. Example:
                    // inputX = 256 with force 60 adds 256*60*181>>16 = 42 to x and subtracts 42
                    // from y.
                    BallPlayer.inputAccel[0] += GameCanvas.inputX * n2 * 181 >> 16;
                    BallPlayer.inputAccel[1] -= GameCanvas.inputX * n2 * 181 >> 16;
                    // Input is consumed once it is applied, so each press adds force only once.
                    GameCanvas.inputX = 0;
                }
                if (GameCanvas.frameCounter == 0) {
                    break;
                }
                BallPlayer.inputAccel[0] += GameCanvas.frameCounter * n2 * 181 >> 16;
                BallPlayer.inputAccel[1] += GameCanvas.frameCounter * n2 * 181 >> 16;
                GameCanvas.frameCounter = 0;
                break;
            }
            case 1: {
                if (GameCanvas.inputX != 0) {
                    BallPlayer.inputAccel[0] += GameCanvas.inputX * n2 >> 8;
                    GameCanvas.inputX = 0;
                }
                if (GameCanvas.frameCounter == 0) {
                    break;
                }
                BallPlayer.inputAccel[1] += GameCanvas.frameCounter * n2 >> 8;
                GameCanvas.frameCounter = 0;
                break;
            }
            // Mode 2 rotates input by 90 degrees: x input drives -y and y input drives +x.
            case 2: {
                if (GameCanvas.inputX != 0) {
                    BallPlayer.inputAccel[1] -= GameCanvas.inputX * n2 >> 8;
                    GameCanvas.inputX = 0;
                }
                if (GameCanvas.frameCounter != 0) {
                    BallPlayer.inputAccel[0] += GameCanvas.frameCounter * n2 >> 8;
                    GameCanvas.frameCounter = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void integrateAccel() {
        if (!this.allowDriftY) {
            return;
        }
        // On a kind-0x20 actor, acceleration is forced onto the anchor axis and given the anchor's
        // sign, so the ball can only move along the direction it is attached in.
        if (GameCanvas.actors != null && this.state == 100 && (GameCanvas.actors[this.activeIndex].flags & 0x20) != 0x0) {
            if (this.anchorOffset[0] != 0) {
                BallPlayer.inputAccel[1] = 0;
                BallPlayer.inputAccel[0] = ((this.anchorOffset[0] > 0) ? Math.abs(BallPlayer.inputAccel[0]) : (-Math.abs(BallPlayer.inputAccel[0])));
            }
            if (this.anchorOffset[1] != 0) {
                BallPlayer.inputAccel[0] = 0;
                BallPlayer.inputAccel[1] = ((this.anchorOffset[1] > 0) ? Math.abs(BallPlayer.inputAccel[1]) : (-Math.abs(BallPlayer.inputAccel[1])));
            }
        }
        // Bits 2 and 3 of cycleLength remove x and y acceleration respectively, and also remove
        // any negative speed on that axis.
        if ((GameCanvas.cycleLength & 0x4) != 0x0) {
            BallPlayer.inputAccel[0] = 0;
            if (this.velocity[0] < 0) {
                this.velocity[0] = 0;
            }
        }
        if ((GameCanvas.cycleLength & 0x8) != 0x0) {
            BallPlayer.inputAccel[1] = 0;
            if (this.velocity[1] < 0) {
                this.velocity[1] = 0;
            }
        }
        int maxVel;
        // Diagonal motion gets a lower acceleration ceiling (84 instead of 120), which is roughly
        // 120/sqrt(2), so diagonal speed gain stays close to straight-line gain.
        if (Math.abs(this.velocity[0]) > 1 && Math.abs(this.velocity[1]) > 1) {
            maxVel = 84;
        }
        else {
            maxVel = 120;
        }
        for (int n = 0; n < 3; ++n) {
            if (BallPlayer.inputAccel[n] > 0) {
                // Acceleration is only added while speed is below the ceiling. It is not clamped
                // afterwards, so one tick can overshoot by the size of the push.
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
     * tick. On ground with hitHeight 40 the factor is 9000+8*50 = 9400.
     */
    public final void scaleVelocity(final boolean b) {
        if (!this.allowSpeedScale) {
            return;
        }
        if (this.anchorOffset[0] == 0 && this.anchorOffset[1] == 0) {
            if (b) {
                this.frictionScale = 9500;
            }
            else if (this.state == 100 && GameCanvas.actors[this.activeIndex].flags < 16) {
                this.frictionScale = 8000;
            }
            else {
                this.frictionScale = 9000 + (this.hitHeight - 32) * 50;
            }
        }
        else {
            this.frictionScale = 9000;
        }
        for (int n = 0; n < 3; ++n) {
            this.velocity[n] = this.velocity[n] * this.frictionScale / 10000;
        }
    }
    
    /**
     * Gravity is -80 per tick plus any change to hopHeight from its default of 80. On surface type
     * 8 the base is -28 instead.
     */
    public final void applyFallGravity(final boolean b, final int[] array) {
        if (this.moveMode == 1 && this.velocity[2] <= 4) {
            return;
        }
        final int n;
        if (this.surfaceType == 8) {
            n = -28 - (this.hopHeight - 80);
        }
        else {
            n = -80 - (this.hopHeight - 80);
        }
        if (b) {
            this.velocity[2] += n;
            return;
        }
        // On the ground with no slope, gravity is dropped. On a slope only the part along the
        // surface is kept: g - (g·n)n.
        if (array[0] == 0 && array[1] == 0) {
            return;
        }
        final int[] vec3 = GameCanvas.vec3(0, 0, n);
        // The velocity array is replaced with a new vector here, so earlier references to the old
        // array no longer see updates.
        this.velocity = GameCanvas.addVec3(GameCanvas.subVec3(vec3, GameCanvas.scaleVec3(GameCanvas.dotVec3(vec3, array), array)), this.velocity);
    }
    
    public final void restartLevel() {
        GameCanvas.clearKeys();
        this.resetState();
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            GameCanvas.actors[i].refresh();
        }
        this.resetControls();
        GameCanvas.inputX = 0;
        GameCanvas.frameCounter = 0;
        this.resetTrail();
        // No GameCanvas.animating = true here: only changeState clears it, and the mid-level
        // restarts (death, checkpoint event, warp cheat) stay in their mode, so the keys would stay
        // blocked. The ball is held for 10 frames by setLockTimedFull below instead.
        for (int j = 0; j < 3; ++j) {
            GameCanvas.ammoLimits[j] = 3;
        }
        GameCanvas.resetItems();
        // The restart counter is only ever increased here.
        ++this.restartCount;
        GameCanvas.setCameraTarget(null, 0);
        this.noSteer = false;
        GameCanvas.shakeCamera(0);
        if (GameCanvas.menuIndex == 13) {
            this.jumpQueued = !GameCanvas.jumpLocked;
        }
        BallPlayer.flashTimer = 0;
        GameCanvas.resetCamera();
        Camera.setMode(32);
        this.setFlashing(false);
        this.reachedGoal = false;
        Camera.followEnabled = true;
        this.cheatGivenAlt = false;
        BallPlayer.stuckFrames = 0;
        GameCanvas.firstRun = true;
        GameCanvas.freeObjectTables();
        GameCanvas.allocObjectTables(30);
        final int[] array = new int[3];
        for (int k = 0; k < 3; ++k) {
            array[k] = this.position[k];
        }
        // The respawn marker appears 512 units (two ball diameters) above the ball.
        array[2] += 512;
        GameCanvas.createSprite(array, 28, this.facingDir / 2 + 1);
        this.showMarker = false;
        GameCanvas.resetCamera();
        GameCanvas.resetBubbles();
        this.setLockTimedFull(true, true, true, true, false, 10);
        this.hitFlag = false;
        this.skidFrames = 0;
        this.clearMotion();
    }
    
    public final void loadSpawn(final int n) {
        final int[] array2 = GameCanvas.cellTable[n];
        super.room = array2[0];
        this.facingDir = GameCanvas.cellTable[n][3];
        this.position = GameCanvas.getVertexPosition(array2[0], array2[1], array2[2], 0);
    }
    
    /**
     * While riding an actor, ground height comes from the actor, except during animations 14 to
     * 17.
     */
    public final int heightAt(final int[] array) {
        if (this.state == 100 && super.animId != 14 && super.animId != 15 && super.animId != 16 && super.animId != 17) {
            return GameCanvas.actors[this.activeIndex].surfaceHeight(this.position[0], this.position[1]);
        }
        return GameCanvas.getInterpolatedHeight(super.room, array[0], array[1]);
    }
    
    public final int[] currentAnchor() {
        if (this.state == 100 && super.animId != 14 && super.animId != 15 && super.animId != 16 && super.animId != 17) {
            if ((GameCanvas.actors[this.activeIndex].flags & 0x4) != 0x0) {
                return GameCanvas.getShadeColor(GameCanvas.actors[this.activeIndex].animation, GameCanvas.actors[this.activeIndex].animFrame);
            }
            return new int[3];
        }
        else {
            return this.contactDir;
        }
    }
    
    /**
     * Movement in state 0 (falling out of the level). A ball marked dead no longer moves in x/y
     * and only falls.
     */
    public final void stepFreeMove() {
        for (int n = 0; n < 3; ++n) {
            this.nextPos[n] = this.position[n] + this.velocity[n];
        }
        this.clampToBounds(this.nextPos);
        if (!super.dead) {
            this.dampVelocity(this.desiredStep());
            for (int n2 = 0; n2 < 2; ++n2) {
                this.position[n2] = this.nextPos[n2];
            }
        }
        final boolean aboveGround = this.isAboveGround(this.nextPos);
        this.isAboveGround(this.position);
        // While the ball is still above the ground, it keeps falling at 80 per tick.
        if (aboveGround || !this.isBelowGround(this.position)) {
            this.position[2] = this.nextPos[2];
            this.velocity[2] -= 80;
            this.applyRollForce();
            this.integrateAccel();
            return;
        }
        BallPlayer.touchedSolid = true;
        final int h;
        // On landing, the cell parameter selects the outcome. 0 kills and ends the game. 1 kills
        // with animation 52. 2 plays animation 32 and sets reachedGoal. 3 kills with animation 53
        // and plays sound 6 the first time.
        if ((h = GameCanvas.getGridIndexAt(super.room, this.position[0], this.position[1])) == 0) {
            if (GameCanvas.totalScore <= 0 && !super.dead) {
                GameCanvas.shakeCamera(10);
            }
            BallPlayer.alive = false;
            super.dead = true;
        }
        else if (h == 1) {
            if (GameCanvas.totalScore <= 0 && super.animId != 52) {
                GameCanvas.shakeCamera(10);
            }
            this.setAnim(0, 52);
            super.dead = true;
        }
        else if (h == 2) {
            this.setAnim(0, 32);
            if (!this.reachedGoal) {
                this.reachedGoal = true;
            }
        }
        else if (h == 3) {
            this.setAnim(0, 53);
            super.dead = true;
            if (!this.reachedGoal) {
                GameCanvas.playSound(6);
                this.reachedGoal = true;
            }
        }
        this.clearMotion();
    }
    
    /**
     * Places the ball on the anchor just above the surface (radius 128 plus 1) and launches it
     * with speed n in one of 8 directions (0 = -y, going clockwise). Diagonals use 3/2 of the
     * straight component instead of 1/sqrt(2), so diagonal launches come out faster.
     */
    private void placeAtAnchor(final int n, final int n2, final int n3, final int[] array) {
        this.clampToBounds(this.nextPos);
        this.position[0] = array[0];
        this.position[1] = array[1];
        this.position[2] = array[2] + 128 + 1;
        this.velocity[2] = 9 * n2;
        switch (n3) {
            case 0: {
                this.velocity[0] = 0;
                this.velocity[1] = -3 * n;
                break;
            }
            case 1: {
                this.velocity[0] = 3 * n * 3 / 2;
                this.velocity[1] = -3 * n * 3 / 2;
                break;
            }
            case 2: {
                this.velocity[0] = 3 * n;
                this.velocity[1] = 0;
                break;
            }
            case 3: {
                this.velocity[0] = 3 * n * 3 / 2;
                this.velocity[1] = 3 * n * 3 / 2;
                break;
            }
            case 4: {
                this.velocity[0] = 0;
                this.velocity[1] = 3 * n;
                break;
            }
            case 5: {
                this.velocity[0] = -3 * n * 3 / 2;
                this.velocity[1] = 3 * n * 3 / 2;
                break;
            }
            case 6: {
                this.velocity[0] = -3 * n;
                this.velocity[1] = 0;
                break;
            }
            case 7: {
                this.velocity[0] = -3 * n * 3 / 2;
                this.velocity[1] = -3 * n * 3 / 2;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs only once per entry: moveComplete blocks repeats until it is cleared. Of the two
     * candidate directions in actionArgs[0..1], it keeps the one nearer to the current velocity.
     */
    public final void setupSlide() {
        if (this.moveComplete) {
            return;
        }
        GameCanvas.playSound(7);
        this.setLockTimed(false, false, false, false, 6);
        final int[] array = new int[2];
        final int[][] array2 = new int[2][];
        final int n = this.actionArgs[2];
        for (int i = 0; i < 3; ++i) {
            this.position[i] = this.actionArgs[i + 3];
        }
        for (int j = 0; j < 2; ++j) {
            array[j] = this.actionArgs[j];
            array2[j] = new int[2];
            switch (array[j]) {
                case 0: {
                    array2[j][0] = 0;
                    array2[j][1] = -256;
                    break;
                }
                case 1: {
                    array2[j][0] = 256;
                    array2[j][1] = -256;
                    break;
                }
                case 2: {
                    array2[j][0] = 256;
                    array2[j][1] = 0;
                    break;
                }
                case 3: {
                    array2[j][0] = 256;
                    array2[j][1] = 256;
                    break;
                }
                case 4: {
                    array2[j][0] = 0;
                    array2[j][1] = 256;
                    break;
                }
                case 5: {
                    array2[j][0] = -256;
                    array2[j][1] = 256;
                    break;
                }
                case 6: {
                    array2[j][0] = -256;
                    array2[j][1] = 0;
                    break;
                }
                case 7: {
                    array2[j][0] = -256;
                    array2[j][1] = -256;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // squared distance from the current velocity to each candidate direction
        final int n15 = (this.velocity[0] - array2[0][0]) * (this.velocity[0] - array2[0][0]) + (this.velocity[1] - array2[0][1]) * (this.velocity[1] - array2[0][1]);
        final int n24 = (this.velocity[0] - array2[1][0]) * (this.velocity[0] - array2[1][0]) + (this.velocity[1] - array2[1][1]) * (this.velocity[1] - array2[1][1]);
        int n25;
        // On a tie the second candidate wins.
        if (Math.abs(n15) < Math.abs(n24)) {
            n25 = array[0];
        }
        else {
            n25 = array[1];
        }
        switch (n25) {
            case 0: {
                this.velocity[0] = 0;
                this.velocity[1] = -8 * n;
                break;
            }
            case 1: {
                this.velocity[0] = 8 * n * 3 / 2;
                this.velocity[1] = -8 * n * 3 / 2;
                break;
            }
            case 2: {
                this.velocity[0] = 8 * n;
                this.velocity[1] = 0;
                break;
            }
            case 3: {
                this.velocity[0] = 8 * n * 3 / 2;
                this.velocity[1] = 8 * n * 3 / 2;
                break;
            }
            case 4: {
                this.velocity[0] = 0;
                this.velocity[1] = 8 * n;
                break;
            }
            case 5: {
                this.velocity[0] = -8 * n * 3 / 2;
                this.velocity[1] = 8 * n * 3 / 2;
                break;
            }
            case 6: {
                this.velocity[0] = -8 * n;
                this.velocity[1] = 0;
                break;
            }
            case 7: {
                this.velocity[0] = -8 * n * 3 / 2;
                this.velocity[1] = -8 * n * 3 / 2;
                break;
            }
            default: {
                break;
            }
        }
        this.moveComplete = true;
    }
    
    /**
     * b = true snaps the ball to the anchor and freezes it while aiming. b = false launches it
     * from the anchor, and actionArgs[5] > 0 gives free flight with no hop.
     */
    public final void handleSlide(final boolean b) {
        this.frictionOn = false;
        if (b) {
            for (int i = 0; i < 3; ++i) {
                this.position[i] = this.actionArgs[2 + i];
                this.velocity[i] = 0;
            }
            this.setLockFlags(false, false, false, false);
            this.setAnim(0, 255);
            this.cheatGivenAlt = true;
            Camera.followEnabled = false;
            this.setAimDir(this.actionArgs[1]);
        }
        else {
            GameCanvas.playSound(4);
            this.clampToBounds(this.nextPos);
            final int n = this.actionArgs[1];
            final int n2 = this.actionArgs[0];
            final int[] array = new int[3];
            for (int j = 0; j < 3; ++j) {
                array[j] = this.actionArgs[2 + j];
            }
            this.placeAtAnchor(n2, 0, n, array);
            if (this.actionArgs[5] > 0) {
                this.setLockFlags(true, true, false, false);
                this.hopHeight = 0;
            }
            else {
                this.setLockTimed(false, false, false, false, 5);
            }
            this.cheatGivenAlt = false;
            Camera.followEnabled = true;
        }
        // actionPending is cleared here rather than in dispatchAction, which returns without
        // clearing for codes 19 and 20.
        this.actionPending = false;
    }
    
    public final void playCueA() {
        this.hopHeight = this.actionArgs[0];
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
    
    public final void playCueB() {
        this.hopHeight = this.actionArgs[0];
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
    
    public final void playCueC() {
        this.hopHeight = this.actionArgs[0];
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
    
    public final void clearLockAndFlash() {
        this.setLockFlags(true, true, true, true);
        this.setAnimId(255);
    }
    
    public final void beginSwing() {
        this.clampToBounds(this.nextPos);
        GameCanvas.playSound(7);
        final int n = this.actionArgs[0];
        final int n2 = this.actionArgs[1];
        final int n3 = this.actionArgs[2];
        final int[] array = new int[3];
        for (int i = 0; i < 3; ++i) {
            array[i] = this.actionArgs[3 + i];
        }
        this.setLockTimed(false, false, false, false, 9);
        this.placeAtAnchor(n2, n3, n, array);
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
    
    public final void beginPush() {
        this.clampToBounds(this.nextPos);
        final int n = this.actionArgs[0];
        final int n2 = this.actionArgs[1];
        final int n3 = this.actionArgs[2];
        final int[] array = new int[3];
        for (int i = 0; i < 3; ++i) {
            array[i] = this.actionArgs[4 + i];
        }
        this.setLockTimed(false, false, true, true, 5);
        this.placeAtAnchor(n2, n3, n, array);
        this.actionPending = false;
        if (GameCanvas.menuIndex == 7) {
            this.setAnimId(64);
        }
    }
    
    public final void beginDrop() {
        this.clampToBounds(this.position);
        final int n = this.actionArgs[0];
        final int n2 = this.actionArgs[1];
        final int[] array = new int[3];
        for (int i = 0; i < 3; ++i) {
            array[i] = this.actionArgs[2 + i];
        }
        this.setAnimId(255);
        this.setLockTimed(false, false, true, true, 5);
        this.placeAtAnchor(n2, 38, n, array);
    }
    
    public final void beginLaunch() {
        this.clampToBounds(this.position);
        final int n = this.actionArgs[0];
        final int n2 = this.actionArgs[1];
        final int n3 = this.actionArgs[2];
        final int[] array = new int[3];
        for (int i = 0; i < 3; ++i) {
            array[i] = this.actionArgs[3 + i];
        }
        this.setLockTimed(false, false, false, false, 2);
        this.placeAtAnchor(n2, n3, n, array);
        if (GameCanvas.menuIndex == 7) {
            this.setAnimId(63);
            return;
        }
        this.setAnimId(255);
    }
    
    public final void jumpBoostSpring() {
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
     * Joins path actionArgs[0] at whichever of its first actionArgs[1] points is nearest, by
     * squared 3D distance. Ties keep the lower index.
     */
    public final void beginLockOn() {
        this.currentPath = this.actionArgs[0];
        final int n = this.actionArgs[1];
        int n2 = 0;
        int n3 = Integer.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            final int squaredDistance3;
            if ((squaredDistance3 = this.squaredDistance3(this.position, GameCanvas.animSequences[this.currentPath][i])) < n3) {
                n3 = squaredDistance3;
                n2 = i;
            }
        }
        this.pathStep = n2;
        this.setAnim(0, 28);
        this.state = 16;
    }
    
    /**
     * Squared distance without overflow checks. A coordinate difference of about 26700 units or
     * more per axis overflows int.
     */
    public final int squaredDistance3(final int[] array, final int[] array2) {
        int n = 0;
        for (int i = 0; i < 3; ++i) {
            n += (array[i] - array2[i]) * (array[i] - array2[i]);
        }
        return n;
    }
    
    public final void pushAway(final int[] array) {
        this.applyCellForce(array, 20);
        this.setLockTimed(false, false, false, false, 1);
    }
    
    public final void applyCellForce(final int[] array, final int n) {
        final int h;
        // The cell parameter packs strength in the tens digit and direction in the units digit (0
        // = -y, 1 = +x, 2 = +y, 3 = -x). Example: 23 pushes +y with strength 2*n.
        final int n2 = (h = GameCanvas.getGridIndexAt(super.room, this.nextPos[0], this.nextPos[1])) / 10;
        final int n3 = h % 10;
        // On a slope the conveyor direction is ignored and a reduced gravity of -28 is projected
        // along the surface instead.
        if (array[0] != 0 || array[1] != 0) {
            final int[] vec3 = GameCanvas.vec3(0, 0, -28);
            this.velocity = GameCanvas.addVec3(GameCanvas.subVec3(vec3, GameCanvas.scaleVec3(GameCanvas.dotVec3(vec3, array), array)), this.velocity);
            return;
        }
        switch (n3) {
            case 0: {
                this.velocity[1] -= n * n2;
                break;
            }
            case 1: {
                this.velocity[0] += n * n2;
                break;
            }
            case 2: {
                this.velocity[1] += n * n2;
                break;
            }
            case 3: {
                this.velocity[0] -= n * n2;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs once per level, guarded by finished. It does not switch game state if already in state
     * 3 or 12.
     */
    public final void markFinished() {
        if (!this.finished) {
            if (GameCanvas.gameMode != 12 && GameCanvas.gameMode != 3) {
                GameCanvas.cellFlags = this.actionArgs;
                GameCanvas.computeScore();
                GameCanvas.changeState(3);
            }
            this.setLockFlags(true, false, true, true);
            this.finished = true;
        }
    }
    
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
     * Every code except 19 and 20 clears actionPending after running. Unknown codes stay pending
     * and are tried again each tick.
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
                this.beginLockOn();
                this.actionPending = false;
                break;
            }
            case 11: {
                this.playCueA();
                this.actionPending = false;
                break;
            }
            case 12: {
                this.playCueB();
                this.actionPending = false;
                break;
            }
            case 13: {
                this.playCueC();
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
                this.setLockFlags(true, true, true, true);
                this.hopHeight = 80;
                this.actionPending = false;
                break;
            }
            case 24: {
                this.clearLockAndFlash();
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
                this.handleSlide(false);
                break;
            }
            case 19: {
                this.handleSlide(true);
                break;
            }
            case 0: {
                this.setupSlide();
                this.actionPending = false;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Path speed eases by 2 per axis iteration while pathTimer counts toward 0, so one tick can
     * change speed by 6. Velocity is pathVelocity scaled by 300/256 and then by pathSpeed/63.
     */
    public final void stepPath(final int n) {
        for (int i = 0; i < 3; ++i) {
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
        // On leaving the current segment, the ball moves to the next point. The last point returns
        // to free movement in the path's exit room.
        if (!this.pathComplete()) {
            ++this.pathStep;
            this.runAction(GameCanvas.getEdgeEndValue(this.currentPath, this.pathStep));
            if (this.pathStep >= GameCanvas.animSequences[this.currentPath].length - 1) {
                this.pathFollowing = false;
                this.state = 1;
                super.room = GameCanvas.getPaletteEntry(this.currentPath, 2);
                for (int n3 = 0; n3 < 3; ++n3) {
                    this.position[n3] = this.nextPos[n3];
                }
                return;
            }
            // An event run by runAction may have changed state, for example by restarting the
            // level. In that case the path is not continued.
            if (this.state != n) {
                return;
            }
            this.pathVelocity = GameCanvas.getEdgeMidpoint(this.currentPath, this.pathStep);
            this.pathTimer = GameCanvas.getEdgeStartValue(this.currentPath, this.pathStep);
            for (int n4 = 0; n4 < 3; ++n4) {
                this.nextPos[n4] = GameCanvas.animSequences[this.currentPath][this.pathStep][n4];
            }
        }
        for (int n5 = 0; n5 < 3; ++n5) {
            this.position[n5] = this.nextPos[n5];
        }
    }
    
    public final void beginPath(final int currentPath, final int pathStep) {
        this.currentPath = currentPath;
        this.pathStep = pathStep;
        this.pathVelocity = GameCanvas.getEdgeMidpoint(this.currentPath, this.pathStep);
        this.pathTimer = GameCanvas.getEdgeStartValue(this.currentPath, this.pathStep);
        this.pathSpeed = GameCanvas.getPaletteEntry(this.currentPath, 0);
        super.room = GameCanvas.getPaletteEntry(this.currentPath, 1);
        for (int i = 0; i < 3; ++i) {
            this.velocity[i] = 0;
            this.nextPos[i] = GameCanvas.animSequences[this.currentPath][this.pathStep][i];
        }
        this.pathFollowing = true;
    }
    
    /**
     * Kind bit 0x20 means an anchored ride with no free y drift. Other actors allow full movement.
     * Kind bit 0x4 makes the actor tilt.
     */
    public final void attachToActor() {
        super.room = GameCanvas.getPaletteEntry(GameCanvas.actors[this.activeIndex].pathId, 1);
        if ((GameCanvas.actors[this.activeIndex].flags & 0x20) != 0x0) {
            this.grabState = 0;
            this.anchorOffset = GameCanvas.actors[this.activeIndex].getVelocityFor(this);
            this.clearMotion();
            this.handleActorType(this.activeIndex);
            this.setLockFlags(true, false, true, true);
            if (this.skidFrames > 0) {
                this.skidFrames = 0;
                this.frictionOn = false;
            }
        }
        else {
            this.setLockFlags(true, true, true, true);
        }
        this.dockedToActor = true;
        if ((GameCanvas.actors[this.activeIndex].flags & 0x4) != 0x0) {
            GameCanvas.actors[this.activeIndex].triggerNext();
        }
    }
    
    public final void handleActorType(final int n) {
        final int rideAnim = GameCanvas.actors[n].getRelativeDirection(this);
        if (GameCanvas.actors[n].flags == 32) {
            if (GameCanvas.actors[n].rotate) {
                this.startRideAnim(rideAnim);
                return;
            }
            this.startRideAnim(rideAnim);
            return;
        }
        if (GameCanvas.actors[n].flags == 33) {
            this.setAnim(0, 61);
        }
    }
    
    public final void requestGrabStep() {
        this.setAnim(0, 62);
    }
    
    public final boolean pathComplete() {
        return GameCanvas.isEdgeVisible(this.nextPos, this.currentPath, this.pathStep);
    }
    
    /**
     * -1 means no event. Type 3 branches only if a matching switch flag is set and then clears all
     * switch flags. Type 4 ejects the ball only when enough items have been collected, but it
     * always sets the 5-tick lock.
     */
    public final void runAction(final int n) {
        if (n == -1) {
            return;
        }
        final int type = GameCanvas.getItemTypeId(n);
        final int value = GameCanvas.getItemSubtype(n);
        final int[] args = GameCanvas.getItemPosition(n);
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
     * applyNudge).
     */
    public final void scanActors() {
        if (GameCanvas.actorCount == 0) {
            return;
        }
        if (this.sleepFrames > 0) {
            if (this.sleepFrames == 1) {
                GameCanvas.actors[this.activeIndex].refresh();
            }
            --this.sleepFrames;
        }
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
                    this.activeIndex = i;
                    this.state = 100;
                }
            }
        }
    }
    
    /**
     * Same ordering as moveStep, but actor motion and collision replace the terrain checks.
     */
    public final void updateWithActor() {
        this.updateActorsNear();
        this.updateActorState();
        for (int n = 0; n < 3; ++n) {
            this.nextPos[n] = this.position[n] + this.velocity[n];
        }
        this.dispatchAction();
        this.clampToBounds(this.nextPos);
        this.updateActorPhysics();
        for (int n2 = 0; n2 < 2; ++n2) {
            this.position[n2] = this.nextPos[n2];
        }
        this.resolveActorCollision();
        this.position[2] = this.nextPos[2];
        this.releaseActor();
        if ((GameCanvas.actors[this.activeIndex].flags & 0x20) == 0x0) {
            this.tickDecel(false);
        }
        this.tickTimedLock();
        this.scaleVelocity(this.onPlatform);
        this.applyFallGravity(this.onPlatform, this.anchorOffset);
        this.applyRollForce();
        this.integrateAccel();
        this.clampVelocity();
    }
    
    /**
     * Does nothing while still attached. On leaving, a breakable actor is destroyed unless the
     * ball is falling out (state 0).
     */
    public final void releaseActor() {
        if (this.state == 100) {
            return;
        }
        this.hasLanded = false;
        this.dockedToActor = false;
        this.frictionOn = true;
        super.room = GameCanvas.getPaletteEntry(GameCanvas.actors[this.activeIndex].pathId, 1);
        if (GameCanvas.actors[this.activeIndex].rotate && this.state != 0) {
            GameCanvas.actors[this.activeIndex].dead = true;
        }
        this.steerOffset = 0;
        this.steerState = 0;
        BallPlayer.inputAccel[0] = 0;
        BallPlayer.inputAccel[1] = 0;
        this.setLockFlags(true, true, true, true);
        for (int i = 0; i < 3; ++i) {
            this.position[i] = this.nextPos[i];
        }
    }
    
    /**
     * hitFlag starts an 8-frame skid that adds 50 along the horizontal heading each frame while
     * airborne. A negative skidFrames disables the whole routine.
     */
    public final void tickDecel(final boolean b) {
        if (this.hitFlag) {
            this.skidFrames = 8;
            this.hitFlag = false;
            this.frictionOn = false;
        }
        if (this.skidFrames < 0) {
            return;
        }
        if (this.skidFrames == 0) {
            this.frictionOn = true;
            return;
        }
        if (!b) {
            if (this.skidFrames == 8) {
                this.setAnim(26, 0);
            }
            final int[] direction = GameCanvas.vec3(this.velocity[0], this.velocity[1], 0);
            GameCanvas.normalize3(direction);
            this.velocity = GameCanvas.addVec3(this.velocity, GameCanvas.scaleVec3(50, direction));
        }
        --this.skidFrames;
    }
    
    public final void updateActorsNear() {
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (GameCanvas.actors[i].isEngaged(this) && GameCanvas.actors[i].activated) {
                GameCanvas.actors[i].updateActive();
            }
        }
    }
    
    public final void updateActorState() {
        switch (GameCanvas.actors[this.activeIndex].flags) {
            case 32: {
                GameCanvas.actors[this.activeIndex].selectSegmentUnder(this);
                break;
            }
            case 16: {
                GameCanvas.actors[this.activeIndex].touchAt(this.position[0], this.position[1]);
                break;
            }
            case 33: {
                break;
            }
            default: {
                if (!this.hasLanded) {
                    if (GameCanvas.actors[this.activeIndex].animId == 0) {
                        GameCanvas.actors[this.activeIndex].setAnimId(1);
                    }
                    this.hasLanded = true;
                }
                if (!GameCanvas.actors[this.activeIndex].activated && GameCanvas.actors[this.activeIndex].movable) {
                    GameCanvas.actors[this.activeIndex].triggerNext();
                }
                if (GameCanvas.actors[this.activeIndex].animated) {
                    GameCanvas.actors[this.activeIndex].animate();
                }
                break;
            }
        }
    }
    
    /**
     * Slides the ball toward the target actor's y by 60 per call until it is within 80. Then it
     * snaps to that y and makes the target active. n2 is not used.
     */
    public final boolean alignToActor(final int n, final int n2) {
        final int n3;
        if ((n3 = this.nextPos[1] - GameCanvas.actors[n].position[1]) > 80) {
            this.nextPos[1] -= 60;
            return false;
        }
        if (n3 < -80) {
            this.nextPos[1] += 60;
            return false;
        }
        this.nextPos[1] = GameCanvas.actors[n].position[1];
        this.activeIndex = n;
        return true;
    }
    
    public final void updateActorPhysics() {
        switch (GameCanvas.actors[this.activeIndex].flags) {
            default: {
                for (int n = 0; n < 2; ++n) {
                    this.nextPos[n] += GameCanvas.actors[this.activeIndex].velocity[n];
                }
                this.applyNudge(this.actorPush());
                break;
            }
            case 16: {
                GameCanvas.actors[this.activeIndex].bounceInBounds(this);
                if (!GameCanvas.actors[this.activeIndex].containsPoint(this.nextPos)) {
                    this.state = 1;
                }
                if (GameCanvas.getTileTypeAt(super.room, this.position[0], this.position[1]) == 0) {
                    super.dead = true;
                    this.state = 0;
                    return;
                }
                break;
            }
            case 17: {
                GameCanvas.actors[this.activeIndex].bounceInBounds(this);
                if (!GameCanvas.actors[this.activeIndex].containsPoint(this.nextPos)) {
                    this.state = 1;
                    return;
                }
                break;
            }
            case 32: {
                GameCanvas.actors[this.activeIndex].snapTo(this);
                this.updateSteering();
                if (!GameCanvas.actors[this.activeIndex].containsPoint(this.nextPos) && !super.dead) {
                    this.steerVelocity = 0;
                    this.steerState = 0;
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
     * After the ball is pushed off one actor, it tries to hand over to another actor under the
     * next position. Otherwise it falls back to free movement.
     */
    public final void applyNudge(final int[] array) {
        if (array[0] == 0 && array[1] == 0) {
            return;
        }
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (i != this.activeIndex && GameCanvas.actors[i].containsPoint(this.nextPos)) {
                this.activeIndex = i;
                this.state = 100;
                this.attachToActor();
                return;
            }
        }
        this.state = 1;
        if (GameCanvas.actors[this.activeIndex].movable && !GameCanvas.actors[this.activeIndex].activated) {
            this.sleepFrames = 30;
        }
    }
    
    public final void updateGrab() {
        switch (this.grabState) {
            case 0: {
                GameCanvas.actors[this.activeIndex].snapTo(this);
                if (BallPlayer.inputAccel[1] > 0) {
                    this.grabTarget = GameCanvas.actors[this.activeIndex].neighbors[2];
                    if (this.grabTarget != -1) {
                        this.grabSide = 2;
                        this.requestGrabStep();
                        this.grabState = 1;
                    }
                    BallPlayer.inputAccel[1] = 0;
                }
                else if (BallPlayer.inputAccel[1] < 0) {
                    this.grabTarget = GameCanvas.actors[this.activeIndex].neighbors[1];
                    if (this.grabTarget != -1) {
                        this.grabSide = 1;
                        this.requestGrabStep();
                        this.grabState = 1;
                    }
                    BallPlayer.inputAccel[1] = 0;
                }
                if (!GameCanvas.actors[this.activeIndex].containsPoint(this.nextPos)) {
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
        if (GameCanvas.actors[this.activeIndex].flags < 16) {
            this.anchorOffset = GameCanvas.actors[this.activeIndex].getVelocityFor(this);
        }
        if (GameCanvas.actors[this.activeIndex].movable) {
            this.nextPos[2] += GameCanvas.actors[this.activeIndex].velocity[2];
        }
        this.onPlatform = GameCanvas.actors[this.activeIndex].isAbove(this.nextPos, 128);
        this.overlapping = GameCanvas.actors[this.activeIndex].isAbove(this.position, 128);
        if (!this.onPlatform) {
            if (this.overlapping) {
                this.snapAndSlide(this.anchorOffset, true);
            }
            if (GameCanvas.actors[this.activeIndex].isBelow(this.nextPos, 128)) {
                GameCanvas.actors[this.activeIndex].placeAbove(this.nextPos, 128);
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
     * A drift state machine for balancing. The offset random-walks near 0, and once it tips past
     * ±2 it accelerates (speed up to 5) until it returns past 0 or exceeds ±80. At ±80 the state
     * becomes ±2 and the ball falls off.
     */
    public final void updateSteering() {
        if (GameCanvas.isKeyHeld(5142)) {
            this.steerVelocity -= 2;
            this.steerOffset -= 2;
        }
        if (GameCanvas.isKeyHeld(11072)) {
            this.steerVelocity += 2;
            this.steerOffset += 2;
        }
        switch (this.steerState) {
            case -1: {
                --this.steerVelocity;
                if (this.steerVelocity < -5) {
                    this.steerVelocity = -5;
                }
                this.steerOffset += this.steerVelocity;
                if (this.steerOffset < -80) {
                    this.steerState = -2;
                }
                if (this.steerOffset > 0) {
                    this.steerState = 0;
                    this.steerVelocity = 0;
                    return;
                }
                break;
            }
            case 0: {
                this.steerOffset += this.steerVelocity;
                this.steerOffset += GameCanvas.randomRange(-2, 2);
                if (this.steerOffset >= 2) {
                    this.steerState = 1;
                }
                if (this.steerOffset <= -2) {
                    this.steerState = -1;
                    return;
                }
                break;
            }
            case 1: {
                ++this.steerVelocity;
                if (this.steerVelocity > 5) {
                    this.steerVelocity = 5;
                }
                this.steerOffset += this.steerVelocity;
                if (this.steerOffset > 80) {
                    this.steerState = 2;
                }
                if (this.steerOffset < 0) {
                    this.steerState = 0;
                    this.steerVelocity = 0;
                    return;
                }
                break;
            }
            case -2:
            case 2: {
                this.steerOffset = 0;
                this.state = 0;
                if (GameCanvas.totalScore <= 0 && !super.dead) {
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
     * Returns the direction back toward the actor's rectangle (width along x, length along y) when
     * the next position lies outside it, and {0,0} when it is inside.
     */
    public final int[] actorPush() {
        final int[] array = new int[2];
        if (!GameCanvas.actors[this.activeIndex].containsPoint(this.nextPos)) {
            final int n = GameCanvas.actors[this.activeIndex].position[0] - GameCanvas.actors[this.activeIndex].width / 2;
            final int n2 = GameCanvas.actors[this.activeIndex].position[0] + GameCanvas.actors[this.activeIndex].width / 2;
            final int n3 = GameCanvas.actors[this.activeIndex].position[1] - GameCanvas.actors[this.activeIndex].height / 2;
            final int n4 = GameCanvas.actors[this.activeIndex].position[1] + GameCanvas.actors[this.activeIndex].height / 2;
            if (this.nextPos[0] < n) {
                array[0] = 1;
                this.lastDirection = 3;
            }
            if (this.nextPos[0] > n2) {
                array[0] = -1;
                this.lastDirection = 1;
            }
            if (this.nextPos[1] < n3) {
                array[1] = 1;
                this.lastDirection = 0;
            }
            if (this.nextPos[1] > n4) {
                array[1] = -1;
                this.lastDirection = 2;
            }
        }
        return array;
    }
    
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
        if (super.animId == 255) {
            if (this.cheatGivenAlt) {
                this.animFrame = this.wrapCell(this.aimVector, this.animFrame);
                return;
            }
            if ((this.lastScreenX != super.screenX || this.lastScreenY != super.screenY) && BallPlayer.inputAccel[0] == 0 && BallPlayer.inputAccel[1] == 0 && BallPlayer.inputAccel[2] == 0) {
                this.animFrame = this.wrapCell(this.velocity, this.animFrame);
            }
            return;
        }
        this.advanceAnim(false);
    }
    
    // Draws the colour-cycling trail behind the ball.
    private void paintRing(final Graphics graphics, final int n, final int n2, final int n3) {
        final int[] array = new int[3];
        BallPlayer.hueCycle[0] += 655;
        BallPlayer.hueCycle[0] %= 65536;
        BallPlayer.hueCycle[1] = 16383;
        for (int j = 6 - n3; j < 5; ++j) {
            ColorUtil.hueToRgb(BallPlayer.hueCycle, array);
            graphics.setColor(array[0], array[1], array[2]);
            switch (this.drawMode) {
                case 0: {
                    graphics.drawArc(BallPlayer.trailPoints[2 * j] - n - 7, BallPlayer.trailPoints[2 * j + 1] - n2 - 7, 14, 14, 0, 360);
                    break;
                }
                case 1: {
                    graphics.fillArc(BallPlayer.trailPoints[2 * j] - n - 7, BallPlayer.trailPoints[2 * j + 1] - n2 - 7, 14, 14, 0, 360);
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
        if (this.delayFrames > 0) {
            --this.delayFrames;
            if (this.delayFrames <= 0) {
                this.setFlashing(true);
                this.delayFrames = 0;
            }
        }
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
        this.paintRing(graphics, GameCanvas.cameraX, GameCanvas.cameraY2, this.flashFrames);
    }
    
    public final void startFlash(final int drawMode) {
        this.resetTrail();
        this.flashOn = true;
        this.flashFrames = 6;
        this.drawMode = drawMode;
    }
    
    public final void startFlashTimed(final int delayFrames, final int drawMode) {
        this.startFlash(drawMode);
        this.delayFrames = delayFrames;
    }
    
    public final void setFlashing(final boolean flashFading) {
        if (flashFading) {
            this.flashFading = true;
            return;
        }
        this.flashFading = false;
        this.flashOn = false;
        this.delayFrames = 0;
    }
    
    private void paintSprite(final Graphics graphics) {
        if (this.showMarker) {
            this.paintOnActor(graphics, 36, true, 24, 18);
        }
        if (!BallPlayer.alive) {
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
            // flashTimer flickers the ball on odd frames.
            if ((GameCanvas.menuIndex == 4 || GameCanvas.menuIndex == 7) && BallPlayer.flashTimer % 2 != 0) {
                return;
            }
            if (super.animSet == 26) {
                graphics.setClip(super.screenX - GameCanvas.cameraX - 7, super.screenY - GameCanvas.cameraY2 - 7, 15, 15);
                // The ball sheet is a 6x6 grid of 15-pixel cells. The clip rectangle shows one
                // cell, and the image is shifted so the wanted cell sits under it. Anchor 20 is
                // TOP|LEFT.
                graphics.drawImage(this.ballSprite, super.screenX - GameCanvas.cameraX - 7 - this.animFrame % 6 * 15, super.screenY - GameCanvas.cameraY2 - 7 - this.animFrame / 6 * 15, 20);
                GameCanvas.resetClip(graphics);
                GameCanvas.drawTileRegion(graphics, super.animSet, super.screenX - GameCanvas.cameraX, super.screenY - GameCanvas.cameraY2, super.frameId);
            }
            else {
                GameCanvas.drawTileRegion(graphics, super.animSet, super.screenX - GameCanvas.cameraX + 0, super.screenY - GameCanvas.cameraY2 + 6, super.frameId);
            }
        }
        else if (BallPlayer.flashTimer % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillArc(super.screenX - GameCanvas.cameraX - 7, super.screenY - GameCanvas.cameraY2 - 7, 15, 15, 0, 360);
        }
        else {
            graphics.setClip(super.screenX - GameCanvas.cameraX - 7, super.screenY - GameCanvas.cameraY2 - 7, 15, 15);
            graphics.drawImage(this.ballSprite, super.screenX - GameCanvas.cameraX - 7 - this.animFrame % 6 * 15, super.screenY - GameCanvas.cameraY2 - 7 - this.animFrame / 6 * 15, 20);
            GameCanvas.resetClip(graphics);
        }
        if (this.isActorTarget()) {
            this.paintShadow(graphics, super.screenX - GameCanvas.cameraX, super.screenY - GameCanvas.cameraY2 - 40);
        }
        this.paintHint(graphics);
    }
    
    public final boolean isActorTarget() {
        if (GameCanvas.actors == null) {
            return false;
        }
        return GameCanvas.actors[this.activeIndex].flags == 32 && this.state == 100;
    }
    
    // Advances the rolling frame in the 6x6 ball sheet by the accumulated movement.
    public final int wrapCell(final int[] array, final int n) {
        // Maps an accumulated movement onto a 6x6 grid of rolling frames. Each 67 units of travel
        // on an axis advances one column (x) or row (y), and both wrap modulo 6. Example: frame 5
        // (column 5, row 0) with wobbleX reaching 140 gives two steps, so the column is (5+2)%6 =
        // 1, the result is 1, and 6 units are carried over.
        final int n2 = n % 6;
        final int n3 = n / 6;
        this.wobbleX += array[0];
        this.wobbleY += array[1];
        final int n4 = this.wobbleX / 67;
        final int n5 = this.wobbleY / 67;
        // Only whole 67-unit steps are removed, so leftover movement carries into the next call
        // instead of being lost.
        this.wobbleX -= n4 * 67;
        int n6;
        // Java's % keeps the sign of the dividend, so backward movement can give a negative
        // remainder. Adding 6 brings it back into 0..5.
        if ((n6 = (n2 + n4) % 6) < 0) {
            n6 += 6;
        }
        this.wobbleY -= n5 * 67;
        int n7;
        if ((n7 = (n3 + n5) % 6) < 0) {
            n7 += 6;
        }
        return n7 * 6 + n6;
    }
    
    public final boolean inHazard() {
        return this.state != 100 && GameCanvas.isTileHazardAt(super.room, this.position[0], this.position[1]);
    }
    
    public final void setAnchorCell(final int n, final int n2, final int n3) {
        this.setPosition(GameCanvas.vec3(n, n2, n3));
    }
    
    public final void setPosition(final int[] array) {
        super.setPosition(array);
        for (int i = 0; i < 3; ++i) {
            this.nextPos[i] = this.position[i];
            this.velocity[i] = 0;
            BallPlayer.inputAccel[i] = 0;
        }
    }
    
    public final void paintShadow(final Graphics graphics, final int n, final int n2) {
        GameCanvas.drawTileRegion(graphics, 29, n, n2, 0);
        // Draws the balance needle: a steer offset of ±80 tilts it by ±37 pixels (74/160).
        final int n3 = n + this.steerOffset * 74 / 160;
        final int n4 = n2 - 2 + Math.abs((n - n3) * 9 / 37);
        graphics.setColor(16777215);
        graphics.drawLine(n, n2 + 20, n3, n4);
        graphics.drawLine(n + 1, n2 + 20, n3 + 1, n4);
    }
    
    public final void paintHint(final Graphics graphics) {
        if (super.animId == 28 || this.cheatGivenAlt) {
            int n;
            int n2;
            if (GameCanvas.menuIndex == 5 && super.screenX == 672 && (super.screenY == 44 || super.screenY == 52)) {
                n = 48;
                n2 = 36;
            }
            else if (GameCanvas.menuIndex == 6 && super.screenX == 656 && (super.screenY == 68 || super.screenY == 76)) {
                n = 24;
                n2 = 14;
            }
            else {
                n = 0;
                n2 = 0;
            }
            this.paintOnActor(graphics, 36, true, n, n2);
        }
    }
    
    public final boolean shouldRemainIdle() {
        return GameCanvas.isKeyHeld(32116) || (GameCanvas.difficulty == 0 && GameCanvas.isKeyHeld(650));
    }
    
    /**
     * Per-frame animation state machine, driven by the current animation id. A dead ball locks
     * input and restarts the level after 20 frames.
     */
    public final void updateFromInput() {
        if (GameCanvas.cheatInvulnerable && !GameCanvas.invulnerabilityApplied) {
            BallPlayer.flashTimer = Integer.MAX_VALUE;
            GameCanvas.invulnerabilityApplied = GameCanvas.cheatInvulnerable;
        }
        if (!GameCanvas.cheatInvulnerable && GameCanvas.invulnerabilityApplied) {
            BallPlayer.flashTimer = 0;
            GameCanvas.invulnerabilityApplied = GameCanvas.cheatInvulnerable;
        }
        if (GameCanvas.warpToNextCheckpoint) {
            ++GameCanvas.world.checkpointIndex;
            GameCanvas.world.checkpointIndex %= GameCanvas.cellTable.length;
            GameCanvas.world.restartLevel();
            GameCanvas.warpToNextCheckpoint = false;
            new StringBuffer().append("CheatMode: Warp to checkpoint ").append(GameCanvas.world.checkpointIndex).toString();
        }
        this.facingDir = this.computeFacing();
        if (this.surfaceType == 8 && !this.isCutscene() && !this.isAboveGround(this.position)) {
            if ((GameCanvas.cycleLength & 0x1) != 0x0) {
                if (GameCanvas.menuIndex == 4) {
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
        // At the end of a level, a stopped ball plays animation 3 once.
        if (GameCanvas.gameMode == 3 && (GameCanvas.cycleLength & 0x1) == 0x0 && !this.cheatGiven && this.velocity[0] == 0 && this.velocity[1] == 0 && this.velocity[2] == 0) {
            this.setAnim(0, 3);
            this.cheatGiven = true;
            return;
        }
        if (GameCanvas.gameMode == 3 && !GameCanvas.goalTargetChosen) {
            final int o;
            if ((o = GameCanvas.findObjectIndex(4, 0)) != -1) {
                GameCanvas.playerSprite = GameCanvas.spritePool[o];
            }
            if (o != -1 && (GameCanvas.cycleLength & 0x1) == 0x0 && !GameCanvas.isInPauseMenu()) {
                GameCanvas.setCameraTarget(GameCanvas.spritePool[o], 2);
            }
            GameCanvas.goalTargetChosen = true;
            return;
        }
        switch (super.animSet) {
            case 26: {
                this.setAnim(26, 0 + this.facingDir);
                if (this.skidFrames <= 0) {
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
                            if (super.dead) {
                                super.frameIndex = GameCanvas.getCellCount(super.animSet, super.animId) - 1;
                            }
                            else {
                                this.setAnim(0, 0);
                                GameCanvas.inputX = 0;
                                GameCanvas.frameCounter = 0;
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
                        this.updateSteerState();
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
                    case 0: {
                        if (this.surfaceType == 6) {
                            this.setAnimId(255);
                        }
                        BallPlayer.lastTickTime = System.currentTimeMillis();
                        if (this.shouldRemainIdle() || this.velocity[0] != 0 || this.velocity[1] != 0) {
                            this.setAnim(0, 2);
                        }
                        if (super.animDone) {
                            if (this.pendingRetry) {
                                this.setAnim(0, (GameCanvas.randomRange(0, 1) == 0) ? 1 : 56);
                                this.pendingRetry = false;
                            }
                            else if (BallPlayer.lastTickTime - BallPlayer.lastInputTime > 1000L) {
                                this.setAnim(0, (GameCanvas.randomRange(0, 1) == 0) ? 1 : 56);
                            }
                        }
                        break;
                    }
                    case 1:
                    case 56: {
                        if (this.shouldRemainIdle()) {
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
                            this.setAnim(0, super.animId + 2);
                        }
                        break;
                    }
                    case 42: {
                        if (super.animDone) {
                            BallPlayer.alive = false;
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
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
        if (super.animId == 255 && !GameCanvas.world.resetPending) {
            this.updateIdleTimer();
        }
        if (super.dead) {
            super.dead = true;
            GameCanvas.inputLocked = true;
            ++BallPlayer.stuckFrames;
            if (BallPlayer.stuckFrames > 20) {
                this.restartLevel();
            }
        }
    }
    
    public static final void setCheatMode(final int cheatMode) {
        BallPlayer.cheatMode = cheatMode;
        Camera.followEnabled = false;
    }
    
    public final void updateCheat() {
        if (BallPlayer.cheatMode == 0) {
            return;
        }
        if (BallPlayer.cheatMode >= 1 && BallPlayer.cheatMode <= 2) {
            BallPlayer.cheatPrev = BallPlayer.cheatNow;
            BallPlayer.cheatNow = this.isAboveGround(this.position);
        }
        switch (BallPlayer.cheatMode) {
            case 1: {
                if (BallPlayer.cheatPrev && !BallPlayer.cheatNow) {
                    this.setAnim(0, 18);
                    GameCanvas.world.spendAmmo();
                    GameCanvas.inputLocked = false;
                    GameCanvas.world.clearMotion();
                    GameCanvas.clearKeys();
                    BallPlayer.cheatMode = 0;
                    GameCanvas.shakeCamera(10);
                    this.resetControls();
                    return;
                }
                break;
            }
            case 2: {
                if (BallPlayer.cheatPrev && !BallPlayer.cheatNow) {
                    GameCanvas.world.spendAmmo();
                    GameCanvas.clearKeys();
                    GameCanvas.inputLocked = false;
                    GameCanvas.clearKeys();
                    BallPlayer.cheatMode = 0;
                    Camera.followEnabled = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void updateIdleTimer() {
        BallPlayer.lastTickTime = System.currentTimeMillis();
        // 268435455 (0x0FFFFFFF) tests every key bit at once.
        if (!GameCanvas.isKeyHeld(268435455) && this.velocity[0] == 0 && this.velocity[1] == 0 && this.velocity[2] == 0) {
            if (BallPlayer.lastTickTime - BallPlayer.lastInputTime > 1000L && GameCanvas.gameMode != 3 && !super.dead && !this.cheatGivenAlt) {
                this.setAnim(0, 3);
                this.pendingRetry = true;
            }
        }
        else {
            BallPlayer.lastInputTime = System.currentTimeMillis();
        }
        if (Camera.scrolling) {
            return;
        }
        if (GameCanvas.isKeyHeld(16416) && !this.cheatGivenAlt) {
            if (this.state == 100) {
                if (Math.abs(this.velocity[0]) > 4 || Math.abs(this.velocity[1]) > 4 && this.frictionOn) {
                    this.hitFlag = true;
                }
            }
            else if (Camera.canSkip()) {
                Camera.skip();
            }
            else if (Math.abs(this.velocity[0]) > 4 || Math.abs(this.velocity[1]) > 4 && this.frictionOn && !this.isAboveGround(this.position)) {
                this.hitFlag = true;
            }
            GameCanvas.clearKeys();
        }
        if (Camera.countdown > 0) {
            --Camera.countdown;
        }
        if (GameCanvas.countdownActive && Camera.countdown == 0) {
            ++GameCanvas.countdownsFinished;
            Camera.followEnabled = false;
        }
        // Two completed countdowns end the sequence and switch to game state 25.
        if (GameCanvas.countdownsFinished >= 2) {
            GameCanvas.changeState(25);
            Camera.followEnabled = true;
            GameCanvas.countdownsFinished = 0;
            GameCanvas.countdownDone = true;
            GameCanvas.countdownActive = false;
        }
    }
    
    /**
     * Refused while flashTimer is running, so a new event cannot start during the 30-frame grace
     * period. Any other id still marks the player busy and plays the sound.
     */
    public final boolean tryStartEvent(final int n) {
        if (BallPlayer.flashTimer != 0) {
            return false;
        }
        Camera.followEnabled = false;
        switch (n) {
            case 0: {
                this.spendAmmo();
                this.setAnim(0, 4);
                BallPlayer.flashTimer = 30;
                break;
            }
            case 1: {
                BallPlayer.alive = false;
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
                this.spendAmmo();
                BallPlayer.flashTimer = 30;
                break;
            }
            case 9: {
                this.spendAmmo();
                this.setAnim(0, 18);
                this.clearMotion();
                this.resetPending = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 11: {
                this.spendAmmo();
                this.setAnim(0, 53);
                this.clearMotion();
                this.resetPending = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 12: {
                this.spendAmmo();
                this.setAnim(0, 51);
                BallPlayer.flashTimer = 30;
                break;
            }
            case 13: {
                this.setAnim(0, 60);
                this.spendAmmo();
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
     * Emits one particle pair per spent unit, encoded as the 2-bit value 2 at position i in n. On
     * difficulty 0 the index skips ahead by two, so at most 4 units are spent instead of 8. With
     * no ammo it shows message 102 instead.
     */
    public final void spendAmmo() {
        if (this.ammo <= 0) {
            GameCanvas.changeState(7);
            GameCanvas.openConfirmDialog(102);
            return;
        }
        int n = 0;
        for (int i = 0; i < 8 && this.ammo > 0; ++i) {
            n |= 2 << 2 * i;
            --this.ammo;
            if (GameCanvas.level == 0) {
                ++i;
            }
        }
        super.emitParticles(this.position, n, 2, false);
    }
    
    public final void clearMotion() {
        GameCanvas.inputX = 0;
        GameCanvas.frameCounter = 0;
        BallPlayer.inputAccel[2] = (BallPlayer.inputAccel[1] = (BallPlayer.inputAccel[0] = 0));
        this.velocity[2] = (this.velocity[1] = (this.velocity[0] = 0));
    }
    
    /**
     * Also starts the 30-frame grace timer, which blocks tryStartEvent until it runs out.
     */
    public final void resetControls() {
        GameCanvas.inputLocked = false;
        this.resetPending = false;
        BallPlayer.flashTimer = 30;
        Camera.followEnabled = true;
        if (this.moveMode == 1) {
            GameCanvas.world.endBump(0);
        }
    }
    
    /**
     * Both boxes are a cell wide (±128) and two radii tall, starting at the ball centre.
     */
    public final void updateBounds() {
        BallPlayer.boundsA[0] = this.position[0] - 128;
        BallPlayer.boundsA[1] = this.position[1] - 128;
        BallPlayer.boundsA[2] = this.position[2];
        BallPlayer.boundsA[3] = this.position[0] + 128;
        BallPlayer.boundsA[4] = this.position[1] + 128;
        BallPlayer.boundsA[5] = this.position[2] + 256;
        BallPlayer.boundsB[0] = this.position[0] - 128;
        BallPlayer.boundsB[1] = this.position[1] - 128;
        BallPlayer.boundsB[2] = this.position[2];
        BallPlayer.boundsB[3] = this.position[0] + 128;
        BallPlayer.boundsB[4] = this.position[1] + 128;
        BallPlayer.boundsB[5] = this.position[2] + 256;
    }
    
    public final boolean isCutscene() {
        return super.animId == 5 || super.animId == 28 || super.animId == 20 || super.animId == 30 || super.animId == 31 || super.animId == 29 || super.animId == 58 || super.animId == 60 || super.animId == 61 || super.animId == 62;
    }
    
    /**
     * Returns 8 compass directions, 0 = -y going clockwise. Speeds within ±4 on both axes keep the
     * previous facing, and an axis counts as moving only beyond 4.
     */
    public final int computeFacing() {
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
    
    public final void startRideAnim(final int n) {
        this.setAnim(0, 36 + n);
    }
    
    public final void updateSteerState() {
        switch (this.steerState) {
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
        this.lastScreenX = super.screenX;
        this.lastScreenY = super.screenY;
        super.screenX = position[0] + GameCanvas.offsetX;
        super.screenY = position[1] + GameCanvas.offsetY;
    }
    
    public final boolean canInteract() {
        if (super.shadowInfo == null) {
            super.shadowInfo = new int[3];
            super.shadowInfo[0] = -1;
        }
        // Blocks interaction during cutscene, death and bump animations, while falling (state 0),
        // and on the tick the ball touched a solid landing.
        return super.animId != 5 && super.animId != 28 && super.animId != 45 && super.animId != 52 && super.animId != 29 && super.animId != 30 && super.animId != 31 && super.animId != 14 && super.animId != 15 && super.animId != 17 && super.animId != 16 && super.animId != 40 && this.state != 0 && !BallPlayer.touchedSolid;
    }
    
    public final boolean isVisible() {
        return true;
    }
    
    /**
     * Picks the shadow frame from the height above the ground in cells, capped at 2, offset into 9
     * groups of 3 frames by the slope direction of currentAnchor. Always returns 0; the frame
     * itself goes into shadowInfo[0].
     */
    public final int updateShadow() {
        int n = this.position[2] - 128;
        if ((!this.currentBlocked && this.state == 1) || this.state == 100) {
            if (super.shadowInfo == null) {
                super.shadowInfo = new int[3];
            }
            super.shadowInfo[1] = super.screenX - GameCanvas.offsetX;
            super.shadowInfo[2] = super.screenY - GameCanvas.offsetY + 8;
        }
        else {
            n = super.updateShadow();
        }
        int n2 = (this.position[2] - n) / 256;
        final int[] currentAnchor;
        if ((currentAnchor = this.currentAnchor())[0] == 0 && currentAnchor[1] == 0) {
            if (n2 > 2) {
                n2 = 2;
            }
            else {
                n2 = n2 % 4 + 0;
            }
        }
        else if (currentAnchor[0] > 0) {
            if (currentAnchor[1] == 0) {
                if (n2 > 2) {
                    n2 = 11;
                }
                else {
                    n2 = n2 % 4 + 9;
                }
            }
            else if (currentAnchor[1] > 0) {
                if (n2 > 2) {
                    n2 = 14;
                }
                else {
                    n2 = n2 % 4 + 12;
                }
            }
            else if (n2 > 2) {
                n2 = 8;
            }
            else {
                n2 = n2 % 4 + 6;
            }
        }
        else if (currentAnchor[0] < 0) {
            if (currentAnchor[1] == 0) {
                if (n2 > 2) {
                    n2 = 23;
                }
                else {
                    n2 = n2 % 4 + 21;
                }
            }
            else if (currentAnchor[1] > 0) {
                if (n2 > 2) {
                    n2 = 20;
                }
                else {
                    n2 = n2 % 4 + 18;
                }
            }
            else if (n2 > 2) {
                n2 = 26;
            }
            else {
                n2 = n2 % 4 + 24;
            }
        }
        else if (currentAnchor[1] > 0) {
            if (n2 > 2) {
                n2 = 17;
            }
            else {
                n2 = n2 % 4 + 15;
            }
        }
        else if (currentAnchor[1] < 0) {
            if (n2 > 2) {
                n2 = 5;
            }
            else {
                n2 = n2 % 4 + 3;
            }
        }
        super.shadowInfo[0] = n2;
        return 0;
    }
    
    /**
     * A running hint timer keeps a visible hint from being replaced by another visible one, but it
     * can always be hidden.
     */
    public final void setHint(final boolean hintVisible, final int hintType) {
        if (this.hintTimer <= 0 || !hintVisible) {
            this.hintVisible = hintVisible;
        }
        this.hintType = hintType;
    }
    
    public final void setHintPlayback(final boolean hintPlayback) {
        if (hintPlayback) {
            GameCanvas.world.setHint(true, 0);
            return;
        }
        if (this.hintType == 0) {
            GameCanvas.world.setHint(false, 0);
        }
    }
    
    public final void paintOnActor(final Graphics graphics, final int t, final boolean b, final int n, final int n2) {
        if (!b) {
            return;
        }
        if (this.shadow == null) {
            this.shadow = new Sprite();
            this.shadow.animSet = 28;
        }
        if (this.shadow.animId != t) {
            this.shadow.setAnimId(t);
        }
        this.shadow.screenX = super.screenX + n;
        this.shadow.screenY = super.screenY + n2;
        this.shadow.paintFrame(graphics);
    }
    
    public final void updateInputHint() {
        if (GameCanvas.inputX == 0 && GameCanvas.frameCounter == 0) {
            this.setHint(true, GameCanvas.difficulty + 5);
            return;
        }
        switch (GameCanvas.difficulty) {
            case 0: {
                if (GameCanvas.inputX > 0) {
                    if (-GameCanvas.frameCounter > 0) {
                        this.setHint(true, 10);
                        return;
                    }
                    if (-GameCanvas.frameCounter < 0) {
                        this.setHint(true, 15);
                        return;
                    }
                    this.setHint(true, 12);
                    return;
                }
                if (GameCanvas.inputX == 0) {
                    if (-GameCanvas.frameCounter > 0) {
                        this.setHint(true, 9);
                        return;
                    }
                    if (-GameCanvas.frameCounter < 0) {
                        this.setHint(true, 14);
                        return;
                    }
                    break;
                }
                if (GameCanvas.inputX < 0) {
                    if (-GameCanvas.frameCounter > 0) {
                        this.setHint(true, 8);
                        return;
                    }
                    if (-GameCanvas.frameCounter < 0) {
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
                    // Modes 1 and 2 use four hint ids each, starting at 16 and 20.
                    this.setHint(true, 18 + 4 * (GameCanvas.difficulty - 1));
                    return;
                }
                if (GameCanvas.inputX == 0) {
                    if (-GameCanvas.frameCounter > 0) {
                        this.setHint(true, 16 + 4 * (GameCanvas.difficulty - 1));
                        return;
                    }
                    if (-GameCanvas.frameCounter < 0) {
                        this.setHint(true, 19 + 4 * (GameCanvas.difficulty - 1));
                        return;
                    }
                    break;
                }
                if (GameCanvas.inputX < 0) {
                    this.setHint(true, 17 + 4 * (GameCanvas.difficulty - 1));
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void paintTimedAnim(final Graphics graphics, final int n, final boolean b) {
        if (this.hintTimer > 0) {
            --this.hintTimer;
        }
        if (b || this.hintTimer > 0) {
            switch (n) {
                case 36: {
                    this.paintOnActor(graphics, n, true, 0, 0);
                    return;
                }
                default: {
                    this.paintOnActor(graphics, n, true, 0, 0);
                    break;
                }
            }
        }
    }
    
    public final void setAimDir(final int n) {
        if (this.aimVector == null) {
            this.aimVector = new int[3];
        }
        switch (n) {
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
