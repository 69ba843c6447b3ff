import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static final int[] menuColor = { 91, 91, 221 };
  
  public static GameCanvas instance;
  
  public static boolean paused;
  
  public static int screenId = 8;
  
  public static int savedScreen;
  
  public static BallPlayer world;
  
  public static boolean animating;
  
  public static boolean cutsceneActive = false;
  
  public static boolean hasShield;
  
  public static int level;
  
  public static int cameraX;
  
  public static int difficulty = 0;
  
  public static boolean audioReady = true;
  
  public static boolean firstRun = true;
  
  public static boolean gameOver;
  
  public static int frameRate = 30;
  
  public static boolean menuVisited;
  
  public static boolean collisionEnabled;
  
  public static boolean animating2;
  
  public static boolean loadingFlagB;
  
  public static Image background = null;
  
  public static Image[][] spriteSheets = (Image[][])null;
  
  public static int offsetX;
  
  public static int offsetY;
  
  public static int targetX;
  
  public static int targetY;
  
  public static int shakeTimer;
  
  public static byte[][] levelData;
  
  public static int tileCols;
  
  public static int tileRows;
  
  public static int[][][] actorAnims;
  
  public static int score;
  
  public static int menuIndex;
  
  public static int menuState;
  
  public static final byte[][] ENEMY_DATA;
  
  public static boolean savedMusic;
  
  public static boolean savedDoubleJump;
  
  public static boolean savedAudio;
  
  public static int levelIndex;
  
  public static int dialogCount;
  
  public static int itemRow;
  
  public static int hitBonus;
  
  public static int totalMedals;
  
  public static int menuStep;
  
  public static int blinkTimer;
  
  public static int loadState;
  
  public static int anchorX;
  
  public static int anchorY;
  
  public static int pauseTimer;
  
  public static int dragStartX;
  
  public static int dragStartY;
  
  public static int dragX;
  
  public static int dragY;
  
  public static int scrollOffset;
  
  public static int scrollTarget;
  
  public static int shakeX;
  
  public static int shakeY;
  
  public static boolean cutsceneEnded;
  
  public static boolean doubleJump;
  
  public static boolean musicEnabled;
  
  public static Player musicPlayer;
  
  public static final int CHAR_ZERO;
  
  public static final int CHAR_A;
  
  public static byte[][] resourceBlobs;
  
  private static int confirmId;
  
  public static int bestLevel;
  
  public static int bestStage;
  
  public static int levelCount;
  
  public static int[] bestScores;
  
  public static int[] bestStars;
  
  public static int[] bestShots;
  
  public static int[] levelMedals;
  
  public static boolean saveExists;
  
  public static final int SAVE_SIZE;
  
  public static Image[][] iconSheets;
  
  public static final String[][] URL_KEYS;
  
  public static int pagePromptWidth;
  
  public static int offerPromptWidth;
  
  public static int pageIndex;
  
  public static int itemIndex;
  
  public static String[][] appPropertyValues;
  
  public static String[][] helpLabels;
  
  private static Sprite hoverSprite;
  
  private static int animTimerX;
  
  private static final String[][] IMAGE_PATHS;
  
  private static int pageTurnDelay;
  
  private static int cutsceneTimer;
  
  public static boolean popupVisible;
  
  public static int popupIndex;
  
  public static final int[][] CHEAT_CODES;
  
  public static boolean invincible;
  
  public static boolean freezeTimer;
  
  public static boolean infiniteLives;
  
  public static boolean showDebugInfo;
  
  public static boolean skipLevel;
  
  public static boolean slowMotion;
  
  public static boolean showFps;
  
  public static int[] cheatKeys;
  
  public static int cheatKeyCount;
  
  public static boolean cheatInputActive;
  
  public static final int[][] UNIT_STATS;
  
  public static int enemyCount;
  
  public static int bossStage;
  
  public static final void changeState(int state)
  {
    animating = false;
    Camera.playing = false;
    switch (state)
    {
    // Cases 2 and 25 fall through into 26, so all three end with setIcons(-1, 3); 2 and 25
    // additionally set Camera.playing, which was cleared above.
    case 2: 
      Camera.playing = true;
    case 25: 
      Camera.playing = true;
    case 26: 
      setIcons(-1, 3);
      break;
    case 9: 
    // Cases 9 and 21 set animating, then fall through to the shared setIcons(-1, -1) of cases 3
    // and 5.
    case 21: 
      animating = true;
    case 3: 
    case 5: 
      setIcons(-1, -1);
      break;
    case 6: 
      cutsceneActive = false;
      break;
    case 7: 
      setIcons(-1, -1);
      break;
    // Falls through into case 8 after dropping the cached sprites and background, so both end with
    // setIcons(-1, -1).
    case 10: 
      loadState = 0;
      menuIndex = 0;
      spriteSheets = (Image[][])null;
      background = null;
      System.gc();
    case 8: 
      setIcons(-1, -1);
      break;
    case 12: 
      computeScore();
      // bestLevel only advances when the result screen is not reached from the pause menu, and
      // only ever upward.
      if ((!isInPauseMenu()) && (bestLevel < levelIndex + 1)) {
        bestLevel = (levelIndex + 1);
      }
      // Resources are released before saving, so the save runs with the level assets already gone.
      releaseAll();
      saveGame();
      setIcons(-1, -1);
      break;
    case 13: 
    case 24: 
      setIcons(2, 1);
      break;
    case 14: 
      blinkTimer = 0;
      menuStep = 1;
      setIcons(0, -1);
      break;
    case 15: 
      cutsceneEnded = true;
      if ((gameOver) || (levelIndex != 1)) {
        playLevelMusic();
      }
      setIcons(-1, 3);
      break;
    case 28: 
      setIcons(-1, -1);
      break;
    case 30: 
      menuVisited = true;
      saveGame();
      // On a first run the save just written is removed again, so nothing of a first session
      // persists past this menu.
      if (firstRun) {
        deleteSave();
      }
      setIcons(0, 1);
      enterMenu();
      break;
    case 33: 
      blinkTimer = 0;
      setIcons(0, 4);
      // Boss stages 0 to 2 return early and set screenId themselves, skipping the assignment at
      // the end of the method.
      switch (bossStage)
      {
      case 0: 
        playSound(13);
        enemyCount = 0;
        loadStageForKey(2);
        gameOver = true;
        saveGame();
        screenId = state;
        return;
      case 1: 
        enemyCount = 5;
        screenId = state;
        return;
      case 2: 
        if (level == 0) {
          // On level 0 one fewer unit is counted, for example 8 instead of 9 when UNIT_STATS holds
          // 10 rows.
          enemyCount = (UNIT_STATS.length - 2);
        } else {
          enemyCount = (UNIT_STATS.length - 1);
        }
        setIcons(-1, 4);
        screenId = state;
        return;
      default: 
        screenId = state;
        return;
      }
    default: 
      break;
    }
    screenId = state;
  }
  
  public static final void processKey(int menu)
  {
    switch (menu)
    {
    case 0: 
      menuIndex = firstRun ? 0 : 1;
      playSound(11);
      setIcons(-1, 1);
      break;
    case 1: 
      // Falls through to case 4, so the difficulty menu also gets setIcons(0, 1).
      menuIndex = difficulty;
    case 4: 
      setIcons(0, 1);
      break;
    case 2: 
      setIcons(0, 1);
      break;
    case 3: 
      menuIndex = 0;
      setIcons(0, 1);
      break;
    case 5: 
      setIcons(-1, -1);
      break;
    case 7: 
      // keep the current options so they can be restored
      savedMusic = musicEnabled;
      savedDoubleJump = doubleJump;
      savedAudio = audioReady;
      setIcons(0, 1);
      break;
    case 8: 
      setIcons(2, 1);
      break;
    case 9: 
      setIcons(0, 1);
      break;
    default: 
      break;
    }
    menuState = menu;
  }
  
  public static final void openConfirmDialog(int id)
  {
    // Opening the dialog goes through menu state 8 first; confirmId must be set afterwards because
    // processKey does not touch it.
    processKey(8);
    confirmId = id;
  }
  
  public final void handleInput()
  {
    // Key mask 65536 backs out of the confirmation; 49184 accepts it and acts on confirmId.
    if (isKeyHeld(65536))
    {
      if (screenId == 7)
      {
        if (confirmId == 102)
        {
          changeState(21);
          loadState = 0;
        }
        else
        {
          processKey(3);
        }
      }
      else
      {
        processKey(0);
        // Backing out of dialog 79 or 82 returns to the main menu with the cursor placed on the
        // item that opened it.
        if (confirmId == 79) {
          menuIndex = 8;
        } else if (confirmId == 82) {
          menuIndex = 0;
        }
      }
    }
    else if (isKeyHeld(49184)) {
      switch (confirmId)
      {
      case 79: 
        GloftTRMA.exitApp();
        break;
      case 80: 
        // Coming from screen 25 the menu is finished first, before the state changes.
        if (savedScreen == 25) {
          finishMenu();
        }
        changeState(21);
        loadState = 0;
        break;
      case 81: 
      case 102: 
        if (savedScreen == 25) {
          finishMenu();
        }
        menuIndex = 0;
        clearKeys();
        changeState(2);
        enterLevel();
        break;
      case 82: 
        deleteSave();
        processKey(4);
        menuIndex = 0;
        break;
      default: 
        break;
      }
    }
    // Keys are cleared on every call so one press is never handled twice.
    clearKeys();
  }
  
  /**
   * Writes value big-endian into four bytes starting at offset; for example 258 becomes 0, 0, 1,
   * 2. The buffer needs at least offset + 4 bytes.
   */
  public static final void writeInt(byte[] buffer, int offset, int value)
  {
    buffer[(offset++)] = ((byte)(0xFF & value >> 24));
    buffer[(offset++)] = ((byte)(0xFF & value >> 16));
    buffer[(offset++)] = ((byte)(0xFF & value >> 8));
    buffer[offset] = ((byte)(0xFF & value));
  }
  
  public static final void resetSaveSlots()
  {
    bestLevel = 1;
    bestStage = 1;
    // The arrays are reallocated to levelCount entries; -1 marks a level with no recorded score or
    // shot count.
    bestScores = new int[levelCount];
    bestShots = new int[levelCount];
    bestStars = new int[levelCount];
    levelMedals = new int[levelCount];
    for (int i = 0; i < levelCount; i++)
    {
      bestScores[i] = -1;
      bestStars[i] = 0;
      bestShots[i] = -1;
      levelMedals[i] = 0;
    }
    totalMedals = 0;
    frameRate = 30;
    Camera.progressFlag = false;
  }
  
  /**
   * With save false, settings are first reset to defaults, so a missing or unreadable record
   * leaves a fresh profile in place.
   */
  public static final void persistState(boolean save)
  {
    if (!save)
    {
      difficulty = 0;
      level = 0;
      doubleJump = true;
      musicEnabled = true;
      audioReady = true;
      resetSaveSlots();
    }
    try
    {
      // Store "m" holds a single record; the first enumerated record is overwritten, otherwise one
      // is added.
      RecordStore store = RecordStore.openRecordStore("m", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (save)
      {
        // Layout: nine flag and byte fields, levelCount four-byte scores, levelCount star bytes,
        // levelCount four-byte shots, one flag, levelCount medal bytes, one final flag. SAVE_SIZE
        // must cover 11 + 10 * levelCount bytes.
        byte[] data = new byte[SAVE_SIZE];
        int offset = 0;
        data[(offset++)] = (saveExists ? (byte)1 : (byte)0);
        data[(offset++)] = (doubleJump ? (byte)1 : (byte)0);
        data[(offset++)] = (musicEnabled ? (byte)1 : (byte)0);
        data[(offset++)] = (audioReady ? (byte)1 : (byte)0);
        // Values are stored as single signed bytes, so anything outside -128 to 127 does not
        // survive a reload.
        data[(offset++)] = ((byte)difficulty);
        data[(offset++)] = ((byte)level);
        data[(offset++)] = ((byte)bestLevel);
        data[(offset++)] = ((byte)bestStage);
        data[(offset++)] = (gameOver ? (byte)1 : (byte)0);
        for (int i = 0; i < levelCount; i++)
        {
          writeInt(data, offset, bestScores[i]);
          offset += 4;
        }
        for (int i = 0; i < levelCount; i++) {
          data[(offset++)] = ((byte)bestStars[i]);
        }
        for (int i = 0; i < levelCount; i++)
        {
          writeInt(data, offset, bestShots[i]);
          offset += 4;
        }
        data[(offset++)] = (menuVisited ? (byte)1 : (byte)0);
        for (int i = 0; i < levelCount; i++) {
          data[(offset++)] = ((byte)levelMedals[i]);
        }
        data[offset] = (animating2 ? (byte)1 : (byte)0);
        if (records.hasNextElement()) {
          store.setRecord(records.nextRecordId(), data, 0, SAVE_SIZE);
        } else {
          store.addRecord(data, 0, SAVE_SIZE);
        }
      }
      else if (records.hasNextElement())
      {
        byte[] record = store.getRecord(records.nextRecordId());
        int offset = 0;
        saveExists = (record[(offset++)] != 0);
        doubleJump = (record[(offset++)] != 0);
        musicEnabled = (record[(offset++)] != 0);
        audioReady = (record[(offset++)] != 0);
        difficulty = record[(offset++)];
        level = record[(offset++)];
        bestLevel = record[(offset++)];
        bestStage = record[(offset++)];
        // Loaded bestStage is capped at 12.
        if (bestStage > 12) {
          bestStage = 12;
        }
        gameOver = (record[(offset++)] != 0);
        for (int i = 0; i < levelCount; i++)
        {
          bestScores[i] = readIntAt(record, offset);
          offset += 4;
        }
        for (int i = 0; i < levelCount; i++) {
          bestStars[i] = record[(offset++)];
        }
        for (int i = 0; i < levelCount; i++)
        {
          bestShots[i] = readIntAt(record, offset);
          offset += 4;
        }
        menuVisited = (record[(offset++)] != 0);
        // totalMedals is not stored; it is rebuilt as the sum of the per-level medal bytes.
        totalMedals = 0;
        for (int i = 0; i < levelCount; i++)
        {
          levelMedals[i] = record[(offset++)];
          totalMedals += levelMedals[i];
        }
        animating2 = (record[offset] != 0);
        if (saveExists) {
          firstRun = false;
        } else {
          firstRun = true;
        }
      }
      else
      {
        firstRun = true;
      }
      records.destroy();
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void saveGame()
  {
    // saveExists is set before writing so the flag is stored in the record as true.
    saveExists = true;
    persistState(true);
  }
  
  public static final void loadGame()
    throws Exception
  {
    persistState(false);
  }
  
  public static final void deleteSave()
  {
    try
    {
      // The store is deleted, then rewritten with reset values, so a save record always exists
      // afterwards; a failure here is ignored silently.
      RecordStore.deleteRecordStore("m");
      resetSaveSlots();
      firstRun = true;
      gameOver = false;
      saveExists = false;
      persistState(true);
    }
    catch (Exception e) {}
  }
  
  public static final void loadPageImages(int page)
  {
    // Each page is loaded at most once until its slot is cleared; an image that fails to load
    // stays null.
    if (iconSheets[page] == null)
    {
      iconSheets[page] = new Image[IMAGE_PATHS[page].length];
      for (int i = 0; i < IMAGE_PATHS[page].length; i++) {
        try
        {
          iconSheets[page][i] = Image.createImage(IMAGE_PATHS[page][i]);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  // keeps only the current page and its two neighbours loaded
  public static final void reloadNearbyImages(int page)
  {
    // With six pages, page + 2 and page + 3 modulo 6 are the two slots that are not neighbours of
    // page; for page 0 those are 2 and 3. Page 4 is never cleared.
    iconSheets[((page + 2) % 6)] = null;
    iconSheets[((page + 3) % 6)] = null;
    loadPageImages(page);
    loadPageImages((page + 1) % 6);
    loadPageImages((page - 1 + 6) % 6);
  }
  
  public static final void enterMenu()
  {
    iconSheets = (Image[][])null;
    spriteSheets = (Image[][])null;
    System.gc();
    iconSheets = new Image[6][];
    helpLabels = new String[6][];
    for (int page = 0; page < 6; page++)
    {
      helpLabels[page] = new String[URL_KEYS[page].length];
      for (int item = 0; item < URL_KEYS[page].length; item++) {
        // Label indices start at 91 and advance by page + item, so entries of different pages
        // share blobs.
        helpLabels[page][item] = decodeUtf8(resourceBlobs[(91 + page + item)]);
      }
    }
    hoverSprite = new Sprite();
    hoverSprite.speed = 30;
    hoverSprite.setAnimation(3);
    pageIndex = 0;
    // Loops forever if every page is empty; it relies on at least one page being shown.
    while (isPageEmpty(pageIndex)) {
      pageIndex += 1;
    }
  }
  
  public static final void leaveMenu()
  {
    iconSheets = (Image[][])null;
    helpLabels = (String[][])null;
    hoverSprite = null;
    System.gc();
  }
  
  public static final void drawGradientBackground(Graphics g, boolean red, boolean green, boolean blue)
  {
    int r = 0;
    int gr = 0;
    int b = 0;
    // Draws 161 lines upward and 161 downward from y 160, fading from 255 to 34 at the edges; red
    // is at half strength.
    for (int step = 0; step <= 160; step++)
    {
      if (red) {
        r = (255 - 221 * step / 160) / 2;
      }
      if (green) {
        gr = 255 - 221 * step / 160;
      }
      if (blue) {
        b = 255 - 221 * step / 160;
      }
      g.setColor(r, gr, b);
      g.drawLine(0, 160 - step, 240, 160 - step);
      g.drawLine(0, 160 + step, 240, 160 + step);
    }
  }
  
  public final void paintMenu(Graphics g)
  {
    if ((collisionEnabled) && (pageIndex == 5)) {
      clearScreen(g);
    } else {
      drawGradientBackground(g, false, false, true);
    }
    loadPageImages(pageIndex);
    int top = 10;
    int extraY = 0;
    // Pages 0 to 4 are help pages with one picture and text; page 5 is the link list, unless
    // collisionEnabled is set.
    if (pageIndex < 5) {
      top = 20;
    }
    if (pageIndex < 5)
    {
      drawSprite(g, iconSheets[pageIndex][0], (240 - iconSheets[pageIndex][0].getWidth()) / 2, top, 0);
      int lines = countLines(helpLabels[pageIndex][0], 0, 0, true);
      drawText(g, helpLabels[pageIndex][0], 0, 120, 320 - ((lines + 1) / 2 + 1) * 20 + 10 + 0, 1, lines, 30, true, 1, 1);
    }
    else if (collisionEnabled)
    {
      g.drawImage(iconSheets[pageIndex][2], 125, 20, 17);
    }
    else
    {
      g.drawImage(iconSheets[pageIndex][1], 120, 5, 17);
      drawText(g, decodeUtf8(resourceBlobs[100]), 0, 120, iconSheets[pageIndex][1].getHeight() + 24, 1, 1, 30, true, 1, 5);
      int visible = 0;
      for (int item = 0; item < URL_KEYS[pageIndex].length; item++) {
        if (itemStatus(appPropertyValues[pageIndex][item]) == 1) {
          visible++;
        }
      }
      // Centres the visible entries around y 120 at 50 pixels each, with a larger shift when
      // exactly four are shown.
      int y = 120 - (visible * 50 >> 1) + 20 + (visible == 4 ? 30 : 13);
      // The icon sheet holds four square icons side by side, one per item.
      int iconSize = iconSheets[pageIndex][0].getWidth() >> 2;
      for (int item = 0; item < URL_KEYS[pageIndex].length; item++) {
        if (itemStatus(appPropertyValues[pageIndex][item]) == 1)
        {
          String label = helpLabels[pageIndex][item];
          int textY = y + 23;
          int boxHeight = 50;
          int lines;
          if ((lines = countLines(label, 0, 0, true)) == 1) {
            textY += 10;
          }
          // Each line beyond two adds 32 pixels to the entry box.
          if (lines > 2) {
            boxHeight = 50 + (lines - 2) * 32;
          }
          drawText(g, helpLabels[pageIndex][item], 0, 33 + iconSize + 2, textY, 4, lines, 30, true, 1, 1);
          g.drawRegion(iconSheets[pageIndex][0], item * iconSize, 0, iconSize, iconSize, 0, 33, textY - (lines == 1 ? 22 : 12), 20);
          if (item == itemIndex)
          {
            g.setColor(-65536);
            g.drawRect(30, y, 180, boxHeight);
          }
          y += boxHeight + 3;
        }
      }
    }
    drawSelection(g);
    hoverSprite.update(false);
    drawTileRegion(g, 30, 120, 160, hoverSprite.x);
  }
  
  // 1 = usable link, -1 = page marked for removal, 0 = nothing to show
  public static final int itemStatus(String value)
  {
    if (value == null) {
      return 0;
    }
    // "DEL" matches in any case. Values of six characters or fewer never count as links.
    if (value.toUpperCase().equals("DEL")) {
      return -1;
    }
    if (value.length() <= 6) {
      return 0;
    }
    return 1;
  }
  
  public static final boolean isPageEmpty(int page)
  {
    try
    {
      // On the link page, the page counts as empty unless some item is a usable link; itemIndex is
      // left on the first usable item.
      if ((!collisionEnabled) && (page >= 5))
      {
        itemIndex = 0;
        while (itemIndex < appPropertyValues[page].length)
        {
          if (itemStatus(appPropertyValues[page][itemIndex]) == 1) {
            return false;
          }
          itemIndex++;
        }
        return true;
      }
      itemIndex = 0;
      if (itemStatus(appPropertyValues[page][0]) == -1) {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      System.out.println("skipPage ");
      e.printStackTrace();
      return true;
    }
  }
  
  public static final void updateMenu()
  {
    // Page turns restart the hover animation, so its y is kept and restored to avoid a jump.
    animTimerX = hoverSprite.y;
    if (isKeyHeld(1040))
    {
      // Pages wrap from 0 to 5 and back, skipping empty ones; if all are empty this loops forever.
      do
      {
        pageIndex--;
        if (pageIndex < 0) {
          pageIndex = 5;
        }
      } while (isPageEmpty(pageIndex));
      pageTurnDelay = 3;
      hoverSprite.setAnimation(4);
      hoverSprite.y = animTimerX;
    }
    else if (isKeyHeld(2112))
    {
      do
      {
        pageIndex++;
        if (pageIndex > 5) {
          pageIndex = 0;
        }
      } while (isPageEmpty(pageIndex));
      pageTurnDelay = 3;
      hoverSprite.setAnimation(5);
      hoverSprite.y = animTimerX;
    }
    else if (isKeyHeld(4100))
    {
      if (URL_KEYS[pageIndex].length > 1) {
        do
        {
          itemIndex--;
          if (itemIndex < 0) {
            itemIndex = (URL_KEYS[pageIndex].length - 1);
          }
        } while (itemStatus(appPropertyValues[pageIndex][itemIndex]) != 1);
      }
    }
    else if (isKeyHeld(8448))
    {
      if (URL_KEYS[pageIndex].length > 1) {
        do
        {
          itemIndex++;
          if (itemIndex > URL_KEYS[pageIndex].length - 1) {
            itemIndex = 0;
          }
        } while (itemStatus(appPropertyValues[pageIndex][itemIndex]) != 1);
      }
    }
    else if (isKeyHeld(49184))
    {
      if (itemStatus(appPropertyValues[pageIndex][itemIndex]) == 1) {
        try
        {
          System.out.println("download " + appPropertyValues[pageIndex][itemIndex]);
          // The application exits right after handing the link to the platform.
          GloftTRMA.instance.platformRequest(appPropertyValues[pageIndex][itemIndex]);
          GloftTRMA.exitApp();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    else if (isKeyHeld(65536))
    {
      leaveMenu();
      setMode(1);
      changeState(6);
      processKey(0);
      menuIndex = 4;
    }
    else
    {
      reloadNearbyImages(pageIndex);
      if (pageTurnDelay == 0) {
        hoverSprite.setAnimation(3);
      } else {
        pageTurnDelay -= 1;
      }
      hoverSprite.y = animTimerX;
    }
    clearKeys();
  }
  
  public static final void drawOverlay2(Graphics g)
  {
    blinkTimer += 1;
    // Blinks with a 20-frame period: drawn only during frames 10 to 19.
    blinkTimer %= 20;
    if (blinkTimer < 10) {
      return;
    }
    drawTile(g, 30, 6, 0, 225, 178, 0);
  }
  
  public static final void drawSelection(Graphics g)
  {
    if ((appPropertyValues[pageIndex].length > 1) && (!collisionEnabled))
    {
      setIcons(0, 1);
      return;
    }
    if ((appPropertyValues[pageIndex].length == 1) && (itemStatus(appPropertyValues[pageIndex][itemIndex]) != 1))
    {
      setIcons(0, -1);
      return;
    }
    blinkTimer += 1;
    blinkTimer %= 20;
    if (blinkTimer < 10) {
      return;
    }
    setIcons(0, 1);
    g.setColor(16711680);
    if (pageIndex < 5)
    {
      int lines = countLines(decodeUtf8(resourceBlobs[84]), 0, 0, true);
      pagePromptWidth = (measureTextWidth(decodeUtf8(resourceBlobs[84])) + 12);
      g.fillRect((240 - pagePromptWidth) / 2, 137, pagePromptWidth, 46);
      drawText(g, decodeUtf8(resourceBlobs[84]), 0, 120, 160 - (lines - 1) / 2 * 20 - 4, 1, lines, 30, true, 1, 0);
      return;
    }
    g.fillRect((240 - offerPromptWidth) / 2, 192, offerPromptWidth, 23);
    drawText(g, decodeUtf8(resourceBlobs[85]), 0, 120, 210, 1, 1, 30, true, 1, 0);
  }
  
  public static final void startCutscene()
  {
    cutsceneActive = true;
    prepareScene();
    world.setState(0, 45);
    cutsceneTimer = 0;
    playSound(8);
    changeState(32);
  }
  
  public static final void updateCutscene()
  {
    cutsceneTimer++;
    if (cutsceneTimer >= 100)
    {
      cutsceneActive = false;
      stopSound(8);
      requestState(14);
    }
  }
  
  public static final void drawPopup(Graphics g)
  {
    if (popupVisible) {
      Camera.popups[popupIndex].draw(g);
    }
  }
  
  private static void resetCheatInput()
  {
    cheatKeyCount = 0;
    cheatInputActive = false;
    invincible = false;
    freezeTimer = false;
    infiniteLives = false;
    showDebugInfo = false;
    skipLevel = false;
    slowMotion = false;
    showFps = false;
  }
  
  private static void pushCheatKey(int key)
  {
    // Only the last four keys are kept: the count wraps so the fifth key overwrites the first.
    cheatKeyCount %= 4;
    cheatKeys[cheatKeyCount] = key;
    cheatKeyCount++;
  }
  
  public static final boolean matchesSequence(int[] keys, int[] code)
  {
    int length = code.length;
    // A code matches only if exactly as many keys were recorded as it has.
    if (cheatKeyCount != length) {
      return false;
    }
    for (int i = 0; i < cheatKeyCount; i++) {
      if (keys[i] != code[i]) {
        return false;
      }
    }
    return true;
  }
  
  private static void applyCheat()
  {
    int match = -1;
    int length = CHEAT_CODES.length;
    for (int i = 0; i < length; i++) {
      if (matchesSequence(cheatKeys, CHEAT_CODES[i]))
      {
        match = i;
        break;
      }
    }
    if (match == -1) {
      return;
    }
    switch (match)
    {
    case 0: 
      invincible = !invincible;
      return;
    case 1: 
      // Unlocks all levels but the last and sets the medal total to 6.
      bestLevel = levelCount - 1;
      totalMedals = 6;
      firstRun = false;
      return;
    case 2: 
      infiniteLives = !infiniteLives;
      return;
    case 3: 
      showDebugInfo = !showDebugInfo;
      return;
    case 4: 
      showFps = !showFps;
      break;
    case 5: 
      skipLevel = true;
      return;
    case 6: 
      slowMotion = !slowMotion;
      return;
    default: 
      break;
    }
  }
  
  // 262144 starts recording a code, 1 ends it and applies the matching cheat
  private static void handleCheatKey(int key)
  {
    if (key == 262144)
    {
      cheatKeyCount = 0;
      cheatInputActive = true;
      return;
    }
    if ((cheatInputActive) && (key == 1))
    {
      applyCheat();
      cheatKeyCount = 0;
      cheatInputActive = false;
      return;
    }
    if (cheatInputActive) {
      pushCheatKey(key);
    }
  }
}
