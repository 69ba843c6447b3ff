import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
  public static final int[] palette = { 91, 91, 221 };
  
  public static boolean paused;
  
  public static int gameMode = 8;
  
  public static World world;
  
  public static int levelScore;
  
  public static int bonusCount;
  
  public static int enemiesDestroyed;
  
  public static boolean busyFlag;
  
  public static int bonusCounter;
  
  public static int bombCount;
  
  public static int coins;
  
  public static int level;
  
  public static int cameraX;
  
  public static int cameraY;
  
  public static Sprite playerSprite;
  
  public static boolean gameOver;
  
  public static int[] levelOffsets;
  
  public static boolean initialized;
  
  public static int[] ammoCounts = new int[3];
  
  public static int[] heroMaxStats = new int[3];
  
  public static int menuIndex;
  
  public static boolean battleActive;
  
  public static long[] bubbleStartTimes = new long[3];
  
  public static boolean[] bubbleActive = new boolean[3];
  
  public static byte[][][] frameCommands;
  
  public static int offsetX;
  
  public static int offsetY;
  
  public static int[][] animTimings;
  
  public static int[][] itemData;
  
  public static int[][] cellTable;
  
  public static int blinkPhase;
  
  public static int nextState;
  
  public static int reloadTimer;
  
  public static int animationStep;
  
  public static int ammo;
  
  public static int lastScreen;
  
  public static int chainCount;
  
  public static int animFrame;
  
  public static int animationTick;
  
  public static int lastKey;
  
  public static int comboTimer;
  
  public static int[] focusPath;
  
  public static Actor[] actors;
  
  public static short lastTileId;
  
  public static int[][] objectSlots;
  
  public static int[][] animState;
  
  public static int animLimit;
  
  public static int currentLayer;
  
  public static final int spawnBullet(int[] src, int[] dst, int speed, int layer) {
    int slot;
    if ((slot = allocObjectSlot(1)) == -1)
      return -1; 
    objectSlots[slot][0] = 1;
    objectSlots[slot][1] = src[0];
    objectSlots[slot][2] = src[1];
    objectSlots[slot][3] = src[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    int[] delta;
    int dist, timer;
    // The travel time is distance divided by speed, floored to at least one frame so the
    // interpolation in updateEntity never divides by zero; e.g. a distance of 1000 at speed 300
    // gives 3 frames, and a distance of 200 at speed 300 gives 1.
    if ((timer = (dist = vectorLength((delta = subtractVec(dst, src))[0], delta[1], delta[2])) / speed) <= 0)
      timer = 1; 
    objectSlots[slot][10] = timer;
    objectSlots[slot][5] = 35;
    setObjectAnimation(slot, 5);
    animState[slot][3] = dst[0];
    animState[slot][4] = dst[1];
    animState[slot][5] = dst[2];
    animState[slot][0] = src[0];
    animState[slot][1] = src[1];
    animState[slot][2] = src[2];
    animState[slot][6] = 0;
    animState[slot][7] = 0;
    animState[slot][8] = 20;
    return slot;
  }
  
  public static final int spawnPlayerBullet(int[] src, int[] dst, int speed, int layer, int hitFrames, boolean homing) {
    int slot;
    if ((slot = spawnBullet(src, dst, speed, layer)) < 0)
      return slot; 
    setObjectAnimation(slot, 8);
    setSlotState(slot, 7, 1);
    setSlotState(slot, 8, hitFrames);
    // Homing overwrites the state 1 just set in slot 7, so the follow-up after the flight becomes
    // state 2.
    if (homing)
      setSlotState(slot, 7, 2); 
    return slot;
  }
  
  public static final void stopActiveSlots() {
    for (int i = 0; i < animLimit; i++) {
      // Only type-1 slots, the bullets, are freed; every other object kind stays alive.
      if (objectSlots[i] != null && objectSlots[i][0] == 1)
        freeObjectSlot(i); 
    } 
  }
  
  private static void updateEntity(int slot) {
    int[] from;
    int[] to;
    int[] pos;
    (pos = new int[3])[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    // Once the bullet has reached its target (state 1 or 2), it hits the player if the player is
    // within 256 units and is neither invincible nor busy; the hit starts event 11 and removes the
    // bullet at once, so no further ticks run.
    if ((animState[slot][6] == 1 || animState[slot][6] == 2) && 
      !((Sprite)world).invincible && !world.busy && 
      isWithinRange(world.moveDy, pos, 256)) {
      world.tryStartEvent(11);
      freeObjectSlot(slot);
      return;
    } 
    // The frame counter is advanced before interpolating, so the first tick already moves one step
    // away from the source and the last tick lands exactly on the target.
    objectSlots[slot][4] = objectSlots[slot][4] + 1;
    switch (animState[slot][6]) {
      case 0:
        from = new int[3];
        to = new int[3];
        from[0] = animState[slot][0];
        from[1] = animState[slot][1];
        from[2] = animState[slot][2];
        to[0] = animState[slot][3];
        to[1] = animState[slot][4];
        to[2] = animState[slot][5];
        pos = lerpVec(from, to, objectSlots[slot][4], objectSlots[slot][10]);
        objectSlots[slot][1] = pos[0];
        objectSlots[slot][2] = pos[1];
        objectSlots[slot][3] = pos[2];
        // When the flight ends, animState[7] chooses the follow-up: 0 lingers with animation 7, 1
        // plays animation 10 and then lingers, and 2 (the homing kind) lingers without changing
        // animation.
        if (objectSlots[slot][4] >= objectSlots[slot][10]) {
          objectSlots[slot][4] = 0;
          switch (animState[slot][7]) {
            case 0:
              animState[slot][6] = 1;
              setObjectAnimation(slot, 7);
              break;
            case 1:
              animState[slot][6] = 2;
              setObjectAnimation(slot, 10);
              break;
            case 2:
              animState[slot][6] = 1;
              break;
          } 
        } 
        return;
      case 1:
        // The linger state lasts for animState[8] frames, counted from the reset at arrival;
        // spawnBullet sets it to 20.
        if (objectSlots[slot][4] >= animState[slot][8]) {
          freeObjectSlot(slot);
          return;
        } 
        break;
      case 2:
        if (isAnimationFinished(slot)) {
          animState[slot][6] = 1;
          setObjectAnimation(slot, 4);
        } 
        break;
    } 
  }
  
  private static void drawSlotByMode(Graphics g, int slot) {
    int[] pos = new int[3];
    pos[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    switch (currentLayer) {
      case 0:
        // Layer 0 hides a bullet while it lingers at its target, and layer 2 draws a lingering
        // bullet at its live position; in flight it draws frame 6 at the target depth instead.
        if (animState[slot][6] == 1)
          break; 
        pos[2] = objectSlots[slot][3];
        drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]);
        break;
      case 1:
        return;
      case 2:
        if (animState[slot][6] == 1) {
          pos[2] = objectSlots[slot][3];
          drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]);
          return;
        } 
        pos[2] = animState[slot][5];
        drawSprite(g, objectSlots[slot][5], 6, 0, pos, objectSlots[slot][11]);
        return;
    } 
  }
  
  public static final int spawnEffect(int[] src, int[] dst, int speed, int spriteId, int animation, int layer) {
    int slot;
    if ((slot = allocObjectSlot(4)) == -1)
      return -1; 
    objectSlots[slot][0] = 4;
    objectSlots[slot][1] = src[0];
    objectSlots[slot][2] = src[1];
    objectSlots[slot][3] = src[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    int[] delta;
    int dist;
    // Unlike spawnBullet, the timer is not floored here, so a target closer than one speed step
    // leaves a zero timer; updateTimedSlot then frees the slot on its first tick because the frame
    // count of 1 already reaches 0.
    int timer = (dist = vectorLength((delta = subtractVec(dst, src))[0], delta[1], delta[2])) / speed;
    objectSlots[slot][10] = timer;
    objectSlots[slot][5] = spriteId;
    setObjectAnimation(slot, animation);
    animState[slot][3] = dst[0];
    animState[slot][4] = dst[1];
    animState[slot][5] = dst[2];
    animState[slot][0] = src[0];
    animState[slot][1] = src[1];
    animState[slot][2] = src[2];
    return slot;
  }
  
  private static void updateTimedSlot(int slot) {
    int[] from;
    int[] to;
    int[] pos;
    (pos = new int[3])[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    objectSlots[slot][4] = objectSlots[slot][4] + 1;
    from = new int[3];
    to = new int[3];
    from[0] = animState[slot][0];
    from[1] = animState[slot][1];
    from[2] = animState[slot][2];
    to[0] = animState[slot][3];
    to[1] = animState[slot][4];
    to[2] = animState[slot][5];
    int[] next = lerpVec(from, to, objectSlots[slot][4], objectSlots[slot][10]);
    objectSlots[slot][1] = next[0];
    objectSlots[slot][2] = next[1];
    objectSlots[slot][3] = next[2];
    if (objectSlots[slot][4] >= objectSlots[slot][10]) {
      setShakeFrames(6);
      freeObjectSlot(slot);
    } 
  }
  
  public static final int spawnEnemy(int[] src, int[] dst, int moveTiming, int layer, int speed, boolean flipMove) {
    int slot = allocObjectSlot(2);
    // level 1 halves the time the object stays around
    if (level == 1)
      speed /= 2; 
    if (slot == -1)
      return -1; 
    objectSlots[slot][0] = 2;
    objectSlots[slot][1] = src[0] + randomRange(-256, 256);
    objectSlots[slot][2] = src[1] + randomRange(-256, 256);
    objectSlots[slot][3] = src[2] + randomRange(-256, 256);
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    objectSlots[slot][12] = 1;
    int[] direction;
    normalizeVec(direction = subtractVec(dst, src));
    int[] velocity = scaleVec(2, direction);
    velocity[0] = velocity[0] + randomRange(-64, 64);
    velocity[1] = velocity[1] + randomRange(-64, 64);
    // The vertical velocity is random rather than aimed, which gives each spawned object a
    // different arc.
    velocity[2] = randomRange(38, 192);
    animState[slot][0] = velocity[0];
    animState[slot][1] = velocity[1];
    animState[slot][2] = velocity[2];
    animState[slot][3] = dst[0];
    animState[slot][4] = dst[1];
    animState[slot][5] = dst[2];
    animState[slot][6] = speed;
    animState[slot][7] = 50;
    animState[slot][12] = 7;
    animState[slot][13] = flipMove ? 1 : 0;
    objectSlots[slot][5] = 1;
    setObjectAnimation(slot, moveTiming);
    return slot;
  }
  
  private static void updateMovingSlot(int slot) {
    int[] pos;
    (pos = new int[3])[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    switch (objectSlots[slot][6]) {
      case 1:
      case 6: {
        animState[slot][10] = animState[slot][10] + animState[slot][8];
        animState[slot][11] = animState[slot][11] + animState[slot][9];
        int[] screenPos = new int[2];
        int[] hudPos = new int[2];
        screenPos[0] = animState[slot][10];
        screenPos[1] = animState[slot][11];
        hudPos[0] = 138;
        hudPos[1] = 13;
        if (objectSlots[slot][6] == 6)
          hudPos[1] = 55; 
        // animState[12] starts at 7 in spawnEnemy, so the counter is credited after exactly 7
        // flight ticks.
        if (--animState[slot][12] <= 0) {
          if (objectSlots[slot][6] == 1) {
            world.ammo++;
          } else if (objectSlots[slot][6] == 6) {
            world.jumpCounter++;
          } 
          freeObjectSlot(slot);
          return;
        } 
        break;
      }
      case 2:
      case 7: {
        int[] target;
        (target = new int[3])[0] = animState[slot][3];
        target[1] = animState[slot][4];
        target[2] = animState[slot][5];
        // On reaching its target within 512 units, mode 3 takes 2 from a hero stat and frees the
        // object, while mode 2 snaps it onto the target and switches its animation without freeing
        // it.
        if (isWithinRange(pos, target, 512)) {
          if (gameMode == 3) {
            if (objectSlots[slot][6] == 2) {
              if (objectSlots[slot][11] == 0) {
                heroMaxStats[0] = heroMaxStats[0] - 2;
              } else {
                heroMaxStats[1] = heroMaxStats[1] - 2;
              } 
              playerSprite.showDamage(1);
            } else if (objectSlots[slot][6] == 7) {
              heroMaxStats[2] = heroMaxStats[2] - 2;
              playerSprite.showDamage(1);
            } 
            freeObjectSlot(slot);
            return;
          } 
          if (gameMode == 2) {
            objectSlots[slot][1] = target[0];
            objectSlots[slot][2] = target[1];
            objectSlots[slot][3] = target[2];
            if (objectSlots[slot][6] == 2) {
              setObjectAnimation(slot, 4);
              return;
            } 
            if (objectSlots[slot][6] == 7)
              setObjectAnimation(slot, 5); 
          } 
          return;
        } 
        objectSlots[slot][1] = objectSlots[slot][1] + animState[slot][0];
        objectSlots[slot][2] = objectSlots[slot][2] + animState[slot][1];
        objectSlots[slot][3] = objectSlots[slot][3] + animState[slot][2];
        int[] velocity = new int[3];
        int[] current;
        (current = new int[3])[0] = objectSlots[slot][1];
        current[1] = objectSlots[slot][2];
        current[2] = objectSlots[slot][3];
        velocity[0] = animState[slot][0];
        velocity[1] = animState[slot][1];
        velocity[2] = animState[slot][2];
        if (gameMode == 3) {
          steerToward(current, velocity, target, 179, 102);
        } else {
          steerToward(current, velocity, target, 179, 102);
        } 
        animState[slot][0] = velocity[0];
        animState[slot][1] = velocity[1];
        animState[slot][2] = velocity[2];
        return;
      }
      case 4:
      case 5: {
        if ((gameMode == 2 || gameMode == 3) && --animState[slot][6] <= 0) {
          freeObjectSlot(slot);
          return;
        } 
        // Collection starts only when the player comes within 512 units, unless animState[13] is 1
        // (flipMove), which starts it even at a distance.
        if (!isWithinRange(pos, world.moveDy, 512) && animState[slot][13] != 1)
          break; 
        // fly from the current screen position towards the HUD counter in 7 steps
        int[] screen = Sprite.project(pos);
        animState[slot][10] = screen[0] - cameraX + offsetX;
        animState[slot][11] = screen[1] - cameraY + offsetY;
        // The steps are integer divisions by 7, so up to 6 pixels of remainder are dropped and the
        // flight can stop short of the HUD point at 138,13; the counter is credited after 7 ticks
        // no matter where it ends.
        animState[slot][8] = (138 - animState[slot][10]) / 7;
        animState[slot][9] = (13 - animState[slot][11]) / 7;
        if (objectSlots[slot][6] == 4) {
          setObjectAnimation(slot, 1);
          setSpeech(1);
          return;
        } 
        if (objectSlots[slot][6] == 5) {
          setObjectAnimation(slot, 6);
          setSpeech(3);
          // Type 5 flies to the second HUD counter at y 55, matching the hudPos override used
          // while it travels.
          animState[slot][9] = (55 - animState[slot][11]) / 7;
          return;
        } 
        break;
      }
      case 9:
        if (isAnimationFinished(slot))
          setObjectAnimation(slot, 5); 
        break;
    } 
  }
  
  private static void drawSlotSprite(Graphics g, int slot) {
    int[] pos = new int[3];
    pos[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    if (objectSlots[slot][6] == 1 || objectSlots[slot][6] == 6) {
      drawTile(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], animState[slot][10], animState[slot][11], objectSlots[slot][11]);
      return;
    } 
    // blinks on even frames before the pickup delay runs out
    if (gameMode == 3 || animState[slot][6] >= animState[slot][7] || animState[slot][6] % 2 != 0)
      drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]); 
  }
  
  public static final int spawnExplosion(int[] src, int radius, int[] dst, int speed) {
    int slot;
    if ((slot = allocObjectSlot(8)) == -1)
      return -1; 
    objectSlots[slot][0] = 8;
    objectSlots[slot][1] = src[0];
    objectSlots[slot][2] = src[1];
    objectSlots[slot][3] = src[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][10] = speed;
    objectSlots[slot][12] = 2;
    objectSlots[slot][5] = 36;
    setObjectAnimation(slot, 10);
    System.arraycopy(dst, 0, animState[slot], 0, 6);
    int[] base = Sprite.project(src);
    int[] raised = copyVec3(src);
    // Raising the point by 768 world units and projecting both points gives the on-screen offset
    // that drawSlotRepeated adds for each successive tile.
    raised[1] = raised[1] + 768;
    int[] top = Sprite.project(raised);
    // screen step between the repeated tiles
    animState[slot][6] = top[0] - base[0];
    animState[slot][7] = top[1] - base[1];
    animState[slot][8] = radius;
    return slot;
  }
  
  private static void checkPlayerHit(int slot) {
    int[] box = new int[6];
    // The first six animState entries hold box corners relative to the object; adding the position
    // turns them into world coordinates before the overlap test.
    System.arraycopy(animState[slot], 0, box, 0, 6);
    box[0] = box[0] + objectSlots[slot][1];
    box[3] = box[3] + objectSlots[slot][1];
    box[1] = box[1] + objectSlots[slot][2];
    box[4] = box[4] + objectSlots[slot][2];
    box[2] = box[2] + objectSlots[slot][3];
    box[5] = box[5] + objectSlots[slot][3];
    if (!((Sprite)world).invincible && !world.busy && 
      Sprite.intersects(World.boundsA, box))
      world.tryStartEvent(11); 
    tickObjectTimer(slot);
  }
  
  private static void drawSlotRepeated(Graphics g, int slot) {
    int[] pos;
    setVec(pos = new int[3], objectSlots[slot][1], objectSlots[slot][2], objectSlots[slot][3]);
    int[] screen = Sprite.project(pos);
    // radius is used as the number of tiles drawn, each one shifted by the projected step from
    // spawnExplosion.
    for (int j = 0; j < animState[slot][8]; j++)
      drawTile(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], screen[0] + j * animState[slot][6] - cameraX + offsetX, screen[1] + j * animState[slot][7] - cameraY + offsetY, 0); 
  }
  
  public static final int spawnBeam(int[] start, int[] end, int arcLength, int lifetime, int step, int color) {
    int slot;
    if ((slot = allocObjectSlot(7)) == -1)
      return -1; 
    objectSlots[slot][0] = 7;
    objectSlots[slot][1] = start[0];
    objectSlots[slot][2] = start[1];
    objectSlots[slot][3] = start[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][10] = lifetime;
    animState[slot][0] = end[0];
    animState[slot][1] = end[1];
    animState[slot][2] = end[2];
    animState[slot][3] = step;
    // head and tail positions along the span, wrapping at 256
    animState[slot][4] = randomRange(0, 256);
    animState[slot][5] = animState[slot][4] + arcLength;
    if (animState[slot][5] > 256)
      animState[slot][5] = animState[slot][5] - 256; 
    animState[slot][6] = color;
    return slot;
  }
  
  private static void updateBeam(int slot) {
    animState[slot][4] = animState[slot][4] + animState[slot][3];
    // Positions wrap by subtracting 256, so the step must stay below 256 for one subtraction to be
    // enough; a value of exactly 256 is kept as it is.
    if (animState[slot][4] > 256)
      animState[slot][4] = animState[slot][4] - 256; 
    animState[slot][5] = animState[slot][5] + animState[slot][3];
    if (animState[slot][5] > 256)
      animState[slot][5] = animState[slot][5] - 256; 
    tickObjectTimer(slot);
  }
  
  private static void drawBeam(Graphics g, int slot) {
    int[] start = makeVec(objectSlots[slot][1], objectSlots[slot][2], objectSlots[slot][3]);
    int[] end = makeVec(animState[slot][0], animState[slot][1], animState[slot][2]);
    int[] startScreen = Sprite.project(start);
    int[] endScreen = Sprite.project(end);
    int[] span = subtractVec(end, start);
    // Head and tail are 0..256 fractions of the span, so scaleVec is expected to treat 256 as the
    // full length.
    int[] head = addVec(start, scaleVec(animState[slot][4], span));
    int[] tail = addVec(start, scaleVec(animState[slot][5], span));
    int[] headScreen = Sprite.project(head);
    int[] tailScreen = Sprite.project(tail);
    g.setColor(animState[slot][6]);
    // The clip is reset to the full 240x320 screen so that a clip set by earlier drawing cannot
    // cut the line.
    g.setClip(0, 0, 240, 320);
    if (animState[slot][4] < animState[slot][5]) {
      g.drawLine(headScreen[0] - cameraX + offsetX, headScreen[1] - cameraY + offsetY, tailScreen[0] - cameraX + offsetX, tailScreen[1] - cameraY + offsetY);
      return;
    } 
    // the visible part wraps past the end of the span, so draw it in two pieces
    g.drawLine(startScreen[0] - cameraX + offsetX, startScreen[1] - cameraY + offsetY, tailScreen[0] - cameraX + offsetX, tailScreen[1] - cameraY + offsetY);
    g.drawLine(headScreen[0] - cameraX + offsetX, headScreen[1] - cameraY + offsetY, endScreen[0] - cameraX + offsetX, endScreen[1] - cameraY + offsetY);
  }
  
  public static final int spawnRotatingHazard(int[] pos, int baseOffset, int radius, int spinCode, int sweepAngle, int armWidth, int hitDelay, int hitRange, int layer) {
    int slot;
    if ((slot = allocObjectSlot(3)) == -1)
      return -1; 
    objectSlots[slot][0] = 3;
    objectSlots[slot][1] = pos[0];
    objectSlots[slot][2] = pos[1];
    objectSlots[slot][3] = pos[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    objectSlots[slot][10] = 0;
    objectSlots[slot][5] = 35;
    setObjectAnimation(slot, 8);
    animState[slot][1] = baseOffset;
    animState[slot][2] = radius;
    // spinCode: the tens hold the speed, the ones digit the direction (1 adds the speed, 2 subtracts it)
    int spinSpeed = spinCode / 10;
    int spinDirection = spinCode % 10;
    animState[slot][4] = spinDirection;
    int signedSpeed;
    switch (animState[slot][4]) {
      case 1:
        signedSpeed = spinSpeed;
        break;
      case 2:
        signedSpeed = -spinSpeed;
        break;
      default:
        signedSpeed = 0;
        break;
    } 
    // Any direction digit other than 1 or 2 leaves the hazard with zero spin.
    animState[slot][22] = signedSpeed;
    animState[slot][5] = sweepAngle;
    animState[slot][7] = armWidth;
    animState[slot][0] = 0;
    animState[slot][3] = 0;
    animState[slot][10] = hitDelay;
    animState[slot][9] = hitRange;
    // The arc length is the radius scaled by the sweep as a fraction of a full turn; e.g. radius
    // 720 with a 90-degree sweep gives 180.
    animState[slot][6] = radius * sweepAngle / 360;
    animState[slot][8] = 0;
    animState[slot][11] = 0;
    animState[slot][12] = 0;
    return slot;
  }
  
  private static void updateRotatingHazard(int slot) {
    // A hazard does nothing until startHazard sets a non-zero active flag, and readHazardState
    // reports nothing while the flag is zero.
    if (animState[slot][11] == 0)
      return; 
    rotateHazard(slot);
    moveHazard(slot);
    updateHazardShape(slot);
    if (hitsPlayer(slot))
      world.tryStartEvent(11); 
  }
  
  public static final void startHazard(int slot, int state, int activeFlag, int duration) {
    animState[slot][11] = activeFlag;
    animState[slot][12] = duration;
    animState[slot][3] = state;
    // Starting a hazard resets its step counter, so calling this again restarts the run from the
    // new state.
    animState[slot][8] = 0;
  }
  
  public static final boolean readHazardState(int slot, int[] out) {
    if (animState[slot][11] == 0)
      return false; 
    out[0] = animState[slot][3];
    return true;
  }
}
