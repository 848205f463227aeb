/*
 * Runs the game on its own thread as a fixed-step loop of about twenty ticks per second. Each tick
 * reads key bits from MenuCanvas, moves enemies, platforms, the player and the camera, then
 * renders the map, sprites and bars into MenuCanvas.backBuffer. loadLevel reads a level resource
 * into three row-major byte grids of the same size (tile ids, object ids, terrain classes) plus
 * spawn points and platforms, and the collision and drawing methods read those grids. All state is
 * static, so Player, Enemy and the menu code can read and change it between ticks. Scripted map
 * events arrive through triggerEvent, and once endGame sets demoOver, update only tracks keys and
 * render only draws the purchase screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so this thread, Player, Enemy and the menu share one copy; the
 * constructor must run before any level code because it allocates the enemy, platform, message and
 * particle arrays.
 */
public final class GameLoop extends Thread {
  /**
   * Indexed by level and shown on the loading screen; the empty last entry is index 7, the level
   * at which run returns to the menu.
   */
  public static String[] levelNames = {"Демо уровень", "Трудный подъем",
      "Комната молний", "Демо уровень", "Цитадель", "Лабиринт",
      "Господин Дракон", ""};
  /**
   * Five flags: entries 0..3 are set by events 4001..4004, and entry 4 records that tryOpenDoor
   * has already opened the door.
   */
  public static boolean[] runes;
  public static Player player;
  /**
   * Volatile so that writes from other threads are seen by the game thread's loop;
   * restartRequested makes run start over from level 3, and clearing gameActive stops ticking.
   */
  public static volatile boolean restartRequested;
  public static volatile boolean gameActive;
  /**
   * World pixel of the view's top-left corner; the map is drawn hudHeight pixels lower on screen.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Ticks the down key has been held, capped at 64; it also shifts the vertical step limit in
   * updateCamera.
   */
  public static int chargeTime;
  /**
   * run starts at 3, and loadLevel only loads levels up to 3.
   */
  public static int level;
  public static int mapHeight;
  public static int mapWidth;
  /**
   * Per-cell class from classifyTile: 0 empty, 1 solid, 2 and 3 the two slope directions.
   */
  public static byte[] terrainTypes;
  /**
   * Both layers hold raw ids in row-major order, with cell (x, y) at y * mapWidth + x; ids are
   * 1-based because render and loadLevel subtract 1 to index images.
   */
  public static byte[] tileLayer;
  public static byte[] objectLayer;
  /**
   * The HUD bar above and the inventory bar below share the 128-pixel screen, leaving 88 pixels
   * for the map.
   */
  public static int hudHeight = 20;
  public static int bottomHeight = 20;
  public static long lastLeftTime;
  public static long lastKeyTime;
  public static int frameCounter;
  public static long currentTime;
  public static boolean rightHeld;
  public static boolean leftHeld;
  public static boolean downHeld;
  public static boolean upHeld;
  public static boolean rightTapped;
  public static boolean leftTapped;
  public static boolean downTapped;
  public static boolean upTapped;
  /**
   * Object ids that block movement (blocker) and what replaceTile turns them into (open);
   * terrainAt and collisionAt treat a blocker as solid whatever the cell's terrain.
   */
  public static byte openTileA = 59;
  public static byte blockerTileA = 58;
  public static byte openTileB = 61;
  public static byte blockerTileB = 60;
  /**
   * Exit cell in tile coordinates; run advances the level when xform123.len of the offset from the
   * player to its top-left corner falls below 300.
   */
  public static int exitX;
  public static int exitY;
  /**
   * Parallel arrays of up to 20 particles filled by addParticle; only the first particleCount
   * entries are live.
   */
  public static int[] particleX;
  public static int[] particleY;
  public static int[] particleSpeed;
  public static int[] particleDrift;
  public static int[] particleVy;
  public static Image[] particleImages;
  public static int particleCount;
  public static boolean exitToMenu;
  public static boolean restartLevel;
  /**
   * Four parallel hint tables: entry i belongs to level hintLevels[i], sits at tile (hintTileX[i],
   * hintTileY[i]) and shows hintTexts[i].
   */
  public static int[] hintLevels = {0, 0, 1, 1, 4, 4, 6};
  public static int[] hintTileX = {3, 17, 1, 9, 3, 5, 10};
  public static int[] hintTileY = {12, 9, 45, 1, 18, 18, 7};
  public static String[] hintTexts = {
      "Найди рычаг открывающий дверь, и проскочив мимо охранников покинь темницу.",
      "Это рычаг,открывающий дверь выхода. Нажми его клавишей 5.",
      "Прыгая с платформы на платформу, доберись до вершины башни. Будь осторожен, не упади!",
      "Вот меч, твое верное оружие. Атакуй им врага клавишей 5.",
      "Используя трансформу Паук, найди 4 рычага. Нажав их все, отправляйся к открывшемуся выходу.",
      "Теперь ты можешь трансформироваться в Паука, и обратно. Используй для этого клавишу «0». Паук может ползать по стенам и по потолку.",
      "Здесь обитает Франкенштайн, человек-дракон. Уничтожь его для пути к свободе!"};
  /**
   * Cells holding object 56, counted by loadLevel and listed by collectMarkers.
   */
  public static int markerCount;
  public static int[] markerX;
  public static int[] markerY;
  /**
   * Pending hints for the current level, in pixel coordinates; checkMessages removes each one once
   * it is shown.
   */
  public static int messageCount;
  public static int[] messageX;
  public static int[] messageY;
  public static int[] messageIndex;
  /**
   * Only the first enemyCount slots are live; removal moves the last live enemy into the freed
   * slot.
   */
  public static int enemyCount;
  public static Enemy[] enemies;
  public static int platformCount;
  public static Mover[] platforms;
  /**
   * While set, update freezes the world and render draws messageText in a box until key 0x800 is
   * pressed.
   */
  public static boolean messageShowing;
  public static String messageText;
  /**
   * Set by loadLevel while a level is read; meanwhile update clears keys and render shows the
   * loading screen.
   */
  public static boolean loading = false;
  /**
   * Once set by endGame, update only copies key state and render draws the purchase screen.
   */
  public static boolean demoOver;
  public static boolean orderStarted;
  /**
   * Both tables are indexed by objectId - 50 for objectIds 50..60 in graphics mode 1; -1 in
   * altSpriteIds means no fallback image.
   */
  public static int[] altSpriteIds = {-1, -1, -1, -1, -1, 3, 4, 20, 21, 22, 23};
  public static int[] spriteIds = {15, 16, 17, 18, 19, 3, 4, 20, 21, 22, 23};
  /**
   * Sprite ids for decor objectIds 70..76, so an object value of 71 (objectId 70) is drawn with
   * ImgGame[13].
   */
  public static int[] decorSpriteIds = {13, 9, 0, 7, 1, 8, 2};
  /**
   * Index of the platform carrying the player, or -1 for none.
   */
  public static int standingPlatform = -1;
  /**
   * Tile ids that classifyTile treats as solid; for each slope id s, s is one direction and s + 1
   * the other.
   */
  public static int[] solidTileIds = {1, 2, 3, 4, 7, 12, 13, 14, 15, 23, 24, 25,
      26, 29, 34, 35, 36, 37, 40};
  public static int[] slopeTileIds = {5, 16, 27, 38};
  /**
   * On level 4, render shows this as a green bar of half-length dropTimer / 12 pixels.
   */
  public static long dropTimer;
  /**
   * Timers for the boss-level enemies in slots 3, 5 and 7; timer i belongs to slot 3 + 2i.
   */
  public static long[] enemyTimers = {0L, 0L, 0L};
  /**
   * Counts showings of freedomText; updateBoss shows it only while this is 0.
   */
  public static int hintCount;
  public static String freedomText = "Ты на свободе! Если ты не видел первой части игры, то найди ее. В ней тебя подстерегает Фиона, зловещая друидесса. Приключения ждут тебя!";
  public static long purchaseTime;
  public static boolean orderSent;
  private static String statusText = "";

  /**
   * Sizes the shared arrays, then starts this thread; run loads a level at once, so everything it
   * touches must be allocated before start is called.
   */
  public GameLoop() {
    messageX = new int[xform123.MAX_BUTTON];
    messageY = new int[xform123.MAX_BUTTON];
    messageIndex = new int[xform123.MAX_BUTTON];
    enemyCount = 0;
    enemies = new Enemy[xform123.MAX_ENEMY];
    platforms = new Mover[xform123.MAX_PLATFORM];
    particleX = new int[20];
    particleY = new int[particleX.length];
    particleDrift = new int[particleX.length];
    particleVy = new int[particleX.length];
    particleImages = new Image[particleX.length];
    particleSpeed = new int[particleX.length];
    particleCount = 0;
    runes = new boolean[5];
    // start throws if the thread was already started, so it is called only when isAlive is false.
    if (!this.isAlive()) {
      this.start();
    }
  }

  /**
   * startTime and tickCount restart every second, and a tick runs whenever tickCount * 50 ms lags
   * the time since startTime, so a slow frame is followed by back-to-back ticks until the loop
   * catches up. Example: 230 ms into the second with 3 ticks done, 150 < 230, so a fourth tick
   * runs at once.
   */
  public final void run() {
    int tickCount = 0;
    long startTime = System.currentTimeMillis();
    restartRequested = false;
    gameActive = true;
    level = 3;
    loadLevel();
    while (true) {
      // A restart runs run again from the top (level 3 and a fresh load) and then returns, so this
      // call's loop ends.
      if (restartRequested) {
        run();
        return;
      }
      while (gameActive) {
        currentTime = System.currentTimeMillis();
        // Resetting each second bounds the catch-up, so a long stall does not turn into a long
        // burst of ticks.
        if (currentTime - startTime > 1000L) {
          tickCount = 0;
          startTime = currentTime;
        }
        yield();
        // one game tick every 50 ms
        if (tickCount * 50 < currentTime - startTime) {
          ++tickCount;
          ++frameCounter;
          currentTime = System.currentTimeMillis();
          update();
          // Hints, the level 4 door and the boss logic run on every third tick only.
          if (frameCounter % 3 == 0) {
            checkMessages();
            if (level == 4) {
              tryOpenDoor();
            }
            if (level == 6) {
              updateBoss();
            }
          }
          render();
          // Reaching the exit moves on to the next level; at level 7 the game frees its images,
          // saves 0 as the last level, shows the main menu and records the score.
          if (xform123.len(exitX * xform123.SIZE_TILE - Player.posX, exitY * xform123.SIZE_TILE - Player.posY)
              < 300) {
            ++level;
            if (level == 7) {
              gameActive = false;
              xform123.unloadImage();
              System.gc();
              try {
                xform123.ImgStart = Image.createImage("/128/s");
                xform123.m_LastLevel = 0;
                xform123.Save();
              } catch (Exception ex) {
              }
              xform123.Menu.showResumeMenu();
              MenuCanvas.menuActive = true;
              xform123.Menu.showMainMenu();
              xform123.Menu.flushRepaint();
              xform123.saveRecord(Player.score);
              System.gc();
            } else {
              loadLevel();
            }
          }
          // Death ends the game through endGame; restartLevel, which update sets on key 0x800,
          // then records the score, zeroes it and reloads the current level.
          if (Player.health <= 0) {
            endGame();
            if (restartLevel) {
              messageShowing = false;
              xform123.saveRecord(Player.score);
              Player.score = 0;
              restartLevel = false;
              loadLevel();
            }
          }
          // If xform123.Menu reports it is not shown and the game has not ended, the music stops
          // and the application pauses.
          if (!xform123.Menu.isShown() && !demoOver) {
            xform123.StopMusic();
            xform123.Instance.pauseApp();
          }
        }
      }
    }
  }

  /**
   * Cells outside the map read as tile 1, which is in solidTileIds, so the map edge behaves as a
   * wall.
   */
  public static final int tileAt(int x, int y) {
    if (x < 0 || x >= mapWidth) {
      return 1;
    } else if (y < 0 || y >= mapHeight) {
      return 1;
    } else {
      return tileLayer[y * mapWidth + x];
    }
  }

  /**
   * Cells outside the map read as object 1 rather than as empty; setObjectAt ignores them.
   */
  public static final int objectAt(int x, int y) {
    if (x < 0 || x >= mapWidth) {
      return 1;
    } else if (y < 0 || y >= mapHeight) {
      return 1;
    }

    return objectLayer[y * mapWidth + x];
  }

  public static final void setObjectAt(int tileX, int tileY, int value) {
    if (tileX < 0 || tileX >= mapWidth) {
      return;
    } else if (tileY < 0 || tileY >= mapHeight) {
      return;
    }
    objectLayer[tileY * mapWidth + tileX] = (byte) value;
  }

  /**
   * Takes pixel coordinates and returns -1 outside the map, 1 for a blocker object, and otherwise
   * the cell's class with no per-pixel slope test.
   */
  public final byte terrainAt(int x, int y) {
    if (x < 0 || x >= mapWidth * xform123.SIZE_TILE) {
      return -1;
    }
    if (y < 0 || y >= mapHeight * xform123.SIZE_TILE) {
      return -1;
    }
    int tileX = x / xform123.SIZE_TILE;
    int tileY = y / xform123.SIZE_TILE;
    if (objectLayer[tileY * mapWidth + tileX] == blockerTileA
        || objectLayer[tileY * mapWidth + tileX] == blockerTileB) {
      return 1;
    } else {
      return terrainTypes[tileY * mapWidth + tileX];
    }
  }

  /**
   * Like terrainAt, but slopes are resolved per pixel. With SIZE_TILE 22, class 2 is empty where
   * localX + localY <= 22, so local (5, 10) gives 15 and is empty while (15, 12) gives 27 and
   * returns 2. Class 3 is empty where localX > localY. A solid slope pixel returns its class, not
   * 1.
   */
  public final byte collisionAt(int x, int y) {
    if (x < 0 || x >= mapWidth * xform123.SIZE_TILE) {
      return -1;
    }
    if (y < 0 || y >= mapHeight * xform123.SIZE_TILE) {
      return -1;
    }

    int tileX = x / xform123.SIZE_TILE;
    int tileY = y / xform123.SIZE_TILE;
    byte terrain = terrainTypes[tileY * mapWidth + tileX];
    if (objectLayer[tileY * mapWidth + tileX] == blockerTileA
        || objectLayer[tileY * mapWidth + tileX] == blockerTileB) {
      return 1;
    }

    if (terrain == 0) {
      return 0;
    }

    if (terrain == 1) {
      return 1;
    }

    if (terrain == 2) {
      if (x % xform123.SIZE_TILE + y % xform123.SIZE_TILE <= xform123.SIZE_TILE) {
        return 0;
      }
      return 2;
    } else if (terrain == 3) {
      if (x % xform123.SIZE_TILE > y % xform123.SIZE_TILE) {
        return 0;
      }
      return 3;
    }
    // Classes outside 0..3 count as empty.
    return 0;

  }

  /**
   * pressedKeys is the key state now and releasedKeys is the state copied at the end of the last
   * tick, so a bit clear in releasedKeys and set in pressedKeys means newly pressed, and the
   * reverse means newly released. The copies and clears before early returns keep a held key from
   * being seen as newly pressed again on the next tick.
   */
  public final void update() {
    if (demoOver) {
      MenuCanvas.releasedKeys = MenuCanvas.pressedKeys;
      return;
    }
    if (loading) {
      MenuCanvas.pressedKeys = 0;
      MenuCanvas.releasedKeys = 0;
      return;
    }
    // Key 0x400 pauses: the message closes, both masks are cleared and the application is paused.
    if ((MenuCanvas.releasedKeys & 0x400) == 0)
      if ((MenuCanvas.pressedKeys & 0x400) != 0) {
        MenuCanvas.pressedKeys = 0;
        MenuCanvas.releasedKeys = 0;
        messageShowing = false;
        messageText = "";
        xform123.Instance.pauseApp();
        yield();

        return;
      }

    // While the player is dead, key 0x800 asks run to reload the level, and no other input is
    // processed.
    if ((MenuCanvas.releasedKeys & 0x800) == 0)
      if ((MenuCanvas.pressedKeys & 0x800) != 0)
        if (Player.health <= 0) {
          messageShowing = false;
          messageText = "";
          restartLevel = true;
        }
    if (Player.health <= 0) {
      MenuCanvas.releasedKeys = MenuCanvas.pressedKeys;
      return;
    }

    // Key 0x800 first dismisses a showing message and ends the tick, so the same press does not
    // also reach interact.
    if ((MenuCanvas.releasedKeys & 0x800) == 0)
      if ((MenuCanvas.pressedKeys & 0x800) != 0)
        if (messageShowing) {
          messageShowing = false;
          MenuCanvas.releasedKeys = MenuCanvas.pressedKeys;
          return;
        }
    // Base speed drops by 2 in form 2 and by 3 in form 3.
    int speed = xform123.SPEED_MOVE;
    if (Player.form == 2) {
      speed -= 2;
    }
    if (Player.form == 3) {
      speed -= 3;
    }
    // Held direction keys act on every tick; in form 3, up and down also climb or descend by 2.
    if ((MenuCanvas.pressedKeys & 0x80) != 0) {
      rightHeld = true;
      player.moveRight(speed, true);
    } else {
      rightHeld = false;
    }
    if ((MenuCanvas.pressedKeys & 8) != 0) {
      leftHeld = true;
      player.moveLeft(speed, true);
    } else {
      leftHeld = false;
    }
    if ((MenuCanvas.pressedKeys & 2) != 0) {
      if (Player.form == 3) {
        player.climb(-2);
      }
      upHeld = true;
    } else {
      upHeld = false;
    }
    if ((MenuCanvas.pressedKeys & 0x20) != 0) {
      if (Player.form == 3) {
        player.descend(2);
      }
      downHeld = true;
    } else {
      downHeld = false;
    }
    // In form 3, climbTicks is cleared whenever either up or down is not held.
    if ((MenuCanvas.pressedKeys & 2) == 0) {
      if (Player.form == 3) {
        Player.climbTicks = 0;
      }
    }
    if ((MenuCanvas.pressedKeys & 0x20) == 0) {
      if (Player.form == 3) {
        Player.climbTicks = 0;
      }
    }

    if ((MenuCanvas.releasedKeys & 0x800) == 0)
      if ((MenuCanvas.pressedKeys & 0x800) != 0)
        if (Player.health <= 0) {
          exitToMenu = true;
          return;
        } else {
          player.interact();
        }
    if ((MenuCanvas.releasedKeys & 0x80) == 0
        && (MenuCanvas.pressedKeys & 0x80) != 0) {
      rightTapped = true;
    }
    if ((MenuCanvas.releasedKeys & 8) == 0
        && (MenuCanvas.pressedKeys & 8) != 0) {
      leftTapped = true;
    }
    if ((MenuCanvas.releasedKeys & 0x20) == 0
        && (MenuCanvas.pressedKeys & 0x20) != 0) {
      downTapped = true;
    }
    if ((MenuCanvas.releasedKeys & 2) == 0
        && (MenuCanvas.pressedKeys & 2) != 0) {
      upTapped = true;
    }
    // In form 1, a new bit-1 press sets upward speed SPEED_JUMP if the player is not already
    // jumping and turns facing 1 into 2; releasing the bit calls stopJump. Bit 4 mirrors this with
    // positive velocityY and turns facing 2 into 1.
    if ((MenuCanvas.releasedKeys & 1) == 0
        && (MenuCanvas.pressedKeys & 1) != 0
        && Player.form == 1) {
      if (!Player.jumping) {
        Player.velocityY = -xform123.SPEED_JUMP;
      }
      if (Player.facing == 1) {
        Player.facing = 2;
      }
      player.jump();
    }
    if ((MenuCanvas.releasedKeys & 1) != 0
        && (MenuCanvas.pressedKeys & 1) == 0) {
      player.stopJump();
    }
    if ((MenuCanvas.releasedKeys & 4) == 0
        && (MenuCanvas.pressedKeys & 4) != 0
        && Player.form == 1) {
      if (!Player.jumping) {
        Player.velocityY = xform123.SPEED_JUMP;
      }
      if (Player.facing == 2) {
        Player.facing = 1;
      }
      player.jump();
    }
    if ((MenuCanvas.releasedKeys & 4) != 0
        && (MenuCanvas.pressedKeys & 4) == 0) {
      player.stopJump();
    }
    // A new up press jumps with zero vertical speed if the player is not already jumping.
    if ((MenuCanvas.releasedKeys & 2) == 0
        && (MenuCanvas.pressedKeys & 2) != 0) {
      if (!Player.jumping) {
        Player.velocityY = 0;
      }
      player.jump();
    }
    if ((MenuCanvas.releasedKeys & 2) != 0
        && (MenuCanvas.pressedKeys & 2) == 0) {
      player.stopJump();
    }
    // Form 2 climbs on every tick that up or down is held.
    if ((MenuCanvas.pressedKeys & 2) != 0
        && Player.form == 2) {
      player.climbUp();
    }
    if ((MenuCanvas.pressedKeys & 0x20) != 0
        && Player.form == 2) {
      player.climbDown();
    }
    // Holding down counts chargeTime up to 64; after that, releaseCharge is called on each further
    // tick the key stays down, and letting go resets the count.
    if ((MenuCanvas.pressedKeys & 0x20) != 0) {
      if (chargeTime < 64) {
        ++chargeTime;
      } else {
        player.releaseCharge();
      }
    } else {
      chargeTime = 0;
    }
    if ((MenuCanvas.releasedKeys & 0x200) == 0
        && (MenuCanvas.pressedKeys & 0x200) != 0) {
      player.special();
    }
    // The world is frozen while a message shows. Enemies and platforms move before the player, so
    // player.update sees this tick's platform positions, and the camera then follows the player's
    // new position.
    if (!messageShowing) {
      updateEnemies();
      updatePlatforms();
      player.update();
      updateCamera();
    }
    // Stores this tick's keys as the previous state for the next tick's edge tests.
    MenuCanvas.releasedKeys = MenuCanvas.pressedKeys;
  }

  /**
   * Steps each platform, then moves the player by the dx and dy of the platform in
   * standingPlatform, which isOnPlatform sets. On level 4, standingPlatform is cleared and rebuilt
   * here instead. A player whose posX + 4 is inside a platform's width and whose posY lies between
   * y + 2 and y + 10 moves by its dy, and falling below the map bottom kills the player.
   */
  public final void updatePlatforms() {
    if (level == 4) {
      standingPlatform = -1;
    }
    for (int i = 0; i < platformCount; ++i) {
      platforms[i].step();
      if (i == standingPlatform) {
        Player.posX += platforms[i].dx;
        Player.posY += platforms[i].dy;
      }
      if (level == 4) {
        if (Player.posX + 4 > platforms[i].x
            && Player.posX + 4 < platforms[i].x + platforms[i].width
            && Player.posY > platforms[i].y + 2
            && Player.posY < platforms[i].y + 10) {
          Player.posY += platforms[i].dy;
          standingPlatform = i;
        }
        if (Player.posY > mapHeight * xform123.SIZE_TILE) {
          Player.health = 0;
          standingPlatform = -1;
        }
      }
    }
    // Form 2 carries out a queued attack here.
    if (Player.form == 2 && Player.attackQueued) {
      player.attack();
    }
  }

  /**
   * Only enemies near the player are updated: within 256 pixels horizontally (512 on level 6) and
   * 128 vertically. Type 9 is updated at any distance.
   */
  public final void updateEnemies() {
    for (int i = 0; i < enemyCount; ++i) {
      int range = 2;
      if (level == 6) {
        range = 4;
      }
      if (xform123.abs(enemies[i].x - Player.posX) < range * 128
          && xform123.abs(enemies[i].y - Player.posY) < 128
          || enemies[i].type == 9) {
        enemies[i].update();
        // Dead enemies add their points to the score and are removed by moving the last enemy into
        // their slot, so order in the array is not kept.
        if (enemies[i].dead) {
          Player.score += enemies[i].points;
          // After the move, slot i holds the former last enemy, which this loop skips until the
          // next tick.
          enemies[i] = enemies[enemyCount - 1];
          enemies[enemyCount - 1] = null;
          --enemyCount;
        }
      }
    }
  }

  /**
   * Aims the 128-pixel-wide view at the player's centre, shifted 32 pixels toward +x for facing 1
   * and toward -x for facing 2. It then clamps the view to the map and limits each axis to
   * SCREEN_SCROLL_SPEED per tick.
   */
  public final void updateCamera() {
    int oldCameraX = cameraX;
    // The vertical step limit is applied around the old cameraY plus chargeTime, so while down is
    // held the camera may move down by chargeTime more than SCREEN_SCROLL_SPEED in one tick.
    int targetY = cameraY + chargeTime;
    int facingOffset = 0;
    if (Player.facing == 1) {
      facingOffset = 32;
    }
    if (Player.facing == 2) {
      facingOffset = -32;
    }
    int verticalOffset = 0;
    if (Player.facing == 4) {
      verticalOffset = 22;
    }
    if (Player.facing == 3) {
      verticalOffset = 0;
    }
    cameraX = Player.posX - 64 + Player.width / 2 + facingOffset;
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraX + 128 >= mapWidth * xform123.SIZE_TILE) {
      cameraX = mapWidth * xform123.SIZE_TILE - 128;
    }
    // With both bars at 20 pixels, the player sits 46 pixels below the view top, or 24 with facing
    // 4.
    cameraY = Player.posY - (64 - bottomHeight - hudHeight) - 22
        + verticalOffset;
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraY + 22 >= mapHeight * xform123.SIZE_TILE) {
      cameraY = mapHeight * xform123.SIZE_TILE + 22;
    }
    // limit how far the camera moves per tick
    if (abs(oldCameraX - cameraX) > xform123.SCREEN_SCROLL_SPEED) {
      if (oldCameraX - cameraX < 0) {
        cameraX = oldCameraX + xform123.SCREEN_SCROLL_SPEED;
      } else {
        cameraX = oldCameraX - xform123.SCREEN_SCROLL_SPEED;
      }
    }
    if (abs(targetY - cameraY) > xform123.SCREEN_SCROLL_SPEED) {
      if (targetY - cameraY < 0) {
        cameraY = targetY + xform123.SCREEN_SCROLL_SPEED;
      } else {
        cameraY = targetY - xform123.SCREEN_SCROLL_SPEED;
      }
    }
    // Keeps the view top at or above posY, so the player is never drawn above the map area.
    if (cameraY > Player.posY) {
      cameraY = Player.posY;
    }
    // Keeps the 88-pixel map area from showing rows past the map's last row.
    if (cameraY + 128 - (bottomHeight + hudHeight) >= xform123.SIZE_TILE * mapHeight) {
      cameraY = -128 + xform123.SIZE_TILE * mapHeight + (bottomHeight + hudHeight);
    }
  }

  /**
   * Draws a black bar from x 0 to 118, a frame icon right-aligned at 128 with the current form's
   * icon ImgGame[5 + form] over it, and one pip per health point 5 pixels apart from x 4, so 10
   * health ends at x 49.
   */
  public final void drawHud(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 118, hudHeight);
    graphics.drawImage(xform123.ImgGame[5], 128, 0, xform123.RIGHTTOP);
    graphics.drawImage(xform123.ImgGame[5 + Player.form], 128, 1, xform123.RIGHTTOP);
    for (int i = 0; i < Player.health; ++i) {
      graphics.drawImage(xform123.ImgGame[9], i * 5 + 4, 2, xform123.LEFTTOP);
    }
  }

  /**
   * Relies on drawHud having left the colour black. Anchor 36 is Graphics.BOTTOM | Graphics.LEFT,
   * so the three item icons stand on y 127 at x 4, 24 and 44, and the score is right-aligned at
   * 126.
   */
  public final void drawInventory(Graphics graphics) {
    graphics.fillRect(0, 128 - bottomHeight, 128, bottomHeight);
    if (Player.hasItemA) {
      graphics.drawImage(xform123.ImgGame[0], 4, 127, 36);
    }
    if (Player.hasItemB) {
      graphics.drawImage(xform123.ImgGame[7], 24, 127, 36);
    }
    if (Player.hasItemC) {
      graphics.drawImage(xform123.ImgGame[8], 44, 127, 36);
    }
    xform123.drawStringImage(graphics, Integer.toString(Player.score), 126, 116,
        xform123.RIGHTTOP);
  }

  /**
   * Draws one frame into MenuCanvas.backBuffer and pushes it with repaint and serviceRepaints; the
   * purchase, loading and message screens each replace the whole frame and return early.
   */
  public final void render() {
    if (!gameActive) {
      return;
    }
    Graphics graphics = MenuCanvas.backBuffer.getGraphics();
    if (demoOver) {
      drawPurchase(graphics);
      xform123.Menu.repaint();
      xform123.Menu.serviceRepaints();
      return;
    }
    if (loading) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      xform123.drawStringImage(graphics, "Загрузка уровня", 64, 56, xform123.HCENTERVCENTER);
      xform123.drawStringImage(graphics, levelNames[level], 64, 72, xform123.HCENTERVCENTER);
      xform123.Menu.repaint();
      xform123.Menu.serviceRepaints();
      return;
    }

    if (messageShowing) {
      drawMessage(graphics);
      xform123.Menu.repaint();
      xform123.Menu.serviceRepaints();
      return;
    }

    graphics.setColor(0x8080FF);

    // These give the first visible cell and a negative sub-tile offset: cameraX 50 with 22-pixel
    // tiles gives column 2, drawn from x -6.
    int tileX = cameraX / xform123.SIZE_TILE;
    int tileY = cameraY / xform123.SIZE_TILE;
    int offX = tileX * xform123.SIZE_TILE - cameraX;
    int offY = tileY * xform123.SIZE_TILE - cameraY;
    graphics.setColor(0x002080);

    for (int row = tileY; row < tileY + xform123.TILE_Y; ++row) {
      for (int col = tileX; col < tileX + xform123.TILE_X; ++col) {
        // Layer ids are 1-based, so subtracting 1 gives image indices, and empty cells become -1.
        int tileId = tileAt(col, row) - 1;
        int objectId;
        // ObjectIds 1..43 on a non-empty tile are drawn as an image under the tile image, or as a
        // filled square in graphics mode 3.
        if ((objectId = objectAt(col, row) - 1) <= 43 && objectId > 0
            && tileId > 0) {
          if (xform123.m_Graphics != 3) {
            if (xform123.ImgTile[objectId] != null) {
              graphics.drawImage(xform123.ImgTile[objectId],
                  offX + (col - tileX) * xform123.SIZE_TILE,
                  hudHeight + offY + (row - tileY) * xform123.SIZE_TILE, xform123.LEFTTOP);
            }
          } else {
            graphics.fillRect(offX + (col - tileX) * xform123.SIZE_TILE,
                hudHeight + offY + (row - tileY) * xform123.SIZE_TILE, xform123.SIZE_TILE, xform123.SIZE_TILE);
          }
          if (xform123.ImgTile[tileId] != null) {
            graphics.drawImage(xform123.ImgTile[tileId],
                offX + (col - tileX) * xform123.SIZE_TILE,
                hudHeight + offY + (row - tileY) * xform123.SIZE_TILE, xform123.LEFTTOP);
          }
        } else {
          // Otherwise, in mode 3, cells whose corner has collision 0 are filled with the
          // background colour and the others get their tile image.
          if (xform123.m_Graphics == 3) {
            if (xform123.Game.collisionAt(col * xform123.SIZE_TILE, row * xform123.SIZE_TILE) == 0) {
              graphics.fillRect(offX + (col - tileX) * xform123.SIZE_TILE,
                  hudHeight + offY + (row - tileY) * xform123.SIZE_TILE, xform123.SIZE_TILE, xform123.SIZE_TILE);
            } else {
              graphics.drawImage(xform123.ImgTile[tileId],
                  offX + (col - tileX) * xform123.SIZE_TILE,
                  hudHeight + offY + (row - tileY) * xform123.SIZE_TILE, xform123.LEFTTOP);
            }
          } else {
            if (xform123.ImgTile[tileId] != null) {
              graphics.drawImage(xform123.ImgTile[tileId],
                  offX + (col - tileX) * xform123.SIZE_TILE,
                  hudHeight + offY + (row - tileY) * xform123.SIZE_TILE, xform123.LEFTTOP);
            }
          }
          // Objects 70..76 map onto decorSpriteIds, which has 7 entries, drawn centred in the cell.
          if (objectId >= 70 && objectId <= 76
              && xform123.ImgGame[decorSpriteIds[objectId - 70]] != null) {
            graphics.drawImage(xform123.ImgGame[decorSpriteIds[objectId - 70]],
                offX + (col - tileX) * xform123.SIZE_TILE + 11,
                hudHeight + offY + (row - tileY) * xform123.SIZE_TILE + 11, xform123.HCENTERVCENTER);
          }
          // Only graphics mode 1 draws objectIds 50..60, trying spriteIds first and altSpriteIds
          // when that image is absent; continue moves to the next cell once one is drawn.
          if (xform123.m_Graphics == 1) {
            if (objectId >= 50 && objectId <= 60) {
              if (xform123.ImgGame[spriteIds[objectId - 50]] != null) {
                graphics.drawImage(xform123.ImgGame[spriteIds[objectId - 50]],
                    offX + (col - tileX) * xform123.SIZE_TILE + 11,
                    hudHeight + offY + (row - tileY) * xform123.SIZE_TILE + 11, xform123.HCENTERVCENTER);
                continue;
              }
              if (objectId >= 50 && objectId <= 60
                  && altSpriteIds[objectId - 50] != -1
                  && xform123.ImgGame[altSpriteIds[objectId - 50]] != null) {
                graphics.drawImage(
                    xform123.ImgGame[altSpriteIds[objectId - 50]],
                    offX + (col - tileX) * xform123.SIZE_TILE + 11,
                    hudHeight + offY + (row - tileY) * xform123.SIZE_TILE + 11, xform123.HCENTERVCENTER);
              }
            }
          }
        }
      }
    }
    // The order sets the layering: enemies and platforms over tiles, then the player, then the two
    // bars on top. collectPickup changes game state but runs here, once per rendered frame.
    drawEnemies(graphics);
    drawPlatforms(graphics);
    collectPickup();
    if (player != null) {
      player.draw(graphics, Player.posX - cameraX,
          Player.posY + hudHeight - cameraY);
    }
    drawHud(graphics);
    drawInventory(graphics);
    if (level == 4 && dropTimer > 0L) {
      graphics.setColor(0x00FF00);
      graphics.drawLine(64 - (int) (dropTimer / 12L), hudHeight + 5,
          64 + (int) (dropTimer / 12L), hudHeight + 5);
    }
    FontRenderer.drawText(graphics, "ДЕМО-ВЕРСИЯ", 6, 12, 108, xform123.LEFTTOP, 101);
    xform123.Menu.repaint();
    xform123.Menu.serviceRepaints();
  }

  /**
   * Checks the cell under the point (posX + 11, posY + 11) and removes any object 71..80 there. 71
   * adds 10 points and 72 restores health to 10. 73, 74 and 76 give items A, B and C, or 40, 60
   * and 70 points if the item is already held. The other ids in the range vanish with no effect.
   */
  public final void collectPickup() {
    int pickupId;
    if ((pickupId = objectAt((Player.posX + 11) / xform123.SIZE_TILE, (Player.posY + 11) / xform123.SIZE_TILE))
        >= 71
        && pickupId <= 80) {
      setObjectAt((Player.posX + 11) / xform123.SIZE_TILE, (Player.posY + 11) / xform123.SIZE_TILE, 0);
      if (pickupId == 71) {
        Player.score += 10;
        return;
      } else if (pickupId == 72) {
        Player.health = 10;
        return;
      } else if (pickupId == 73) {
        if (Player.hasItemA) {
          Player.score += 40;
          return;
        }
        Player.hasItemA = true;
        return;
      } else if (pickupId == 74) {
        if (Player.hasItemB) {
          Player.score += 60;
        } else {
          Player.hasItemB = true;
        }
      }
      // Also reached by 74, which fails this test.
      if (pickupId == 76) {
        if (Player.hasItemC) {
          Player.score += 70;
          return;
        }
        Player.hasItemC = true;
      }
    }
  }

  /**
   * Level 6 draws every enemy; elsewhere only enemies whose position lies between camera - 128 and
   * camera + 256 on both axes are drawn.
   */
  public final void drawEnemies(Graphics graphics) {
    for (int i = 0; i < enemyCount; ++i) {
      if (level == 6) {
        enemies[i].render(graphics, -cameraX, -cameraY + hudHeight);
      } else if (enemies[i].x > cameraX - 128 && enemies[i].y > cameraY - 128
          && xform123.abs(enemies[i].x - cameraX) < 256
          && xform123.abs(enemies[i].y - cameraY) < 256) {
        enemies[i].render(graphics, -cameraX, -cameraY + hudHeight);
      }
    }
  }

  /**
   * Tests the point 22 pixels below (x, y) against each platform's top strip, widened by 3 pixels
   * on each side and 8 pixels deep. On the first hit it snaps posY so the player stands on that
   * platform and records its index; with no hit it clears standingPlatform. Example: a platform at
   * y 100 catches feet from 100 to 108 and sets posY to 78.
   */
  public final boolean isOnPlatform(int x, int y) {
    y += 22;
    for (int i = 0; i < platformCount; ++i) {
      if (x >= platforms[i].x - 3
          && x <= platforms[i].x + platforms[i].width + 3
          && y >= platforms[i].y && y <= platforms[i].y + 8) {
        Player.posY = platforms[i].y - 22;
        standingPlatform = i;
        return true;
      }
    }
    standingPlatform = -1;
    return false;
  }

  private void drawPlatforms(Graphics graphics) {
    for (int i = 0; i < platformCount; ++i) {
      if (platforms[i].x > cameraX - 128 && platforms[i].y > cameraY - 128
          && xform123.abs(platforms[i].x - cameraX) < 256
          && xform123.abs(platforms[i].y - cameraY) < 256) {
        graphics.setColor(0);
        // The platform's width is drawn in 22-pixel pieces, so a width of 66 gives 3 pieces.
        for (int segment = 0; segment < platforms[i].width; segment += xform123.SIZE_TILE) {
          graphics.drawImage(xform123.ImgGame[10], platforms[i].x - cameraX
              + segment, platforms[i].y - cameraY + hudHeight, xform123.LEFTTOP);
        }
      }
    }
  }

  /**
   * Maps a tile id to a terrain class: 1 for ids in solidTileIds, 2 for a slope id and 3 for the
   * id after it, so 5 gives 2 and 6 gives 3; any other id gives 0.
   */
  public final byte classifyTile(byte tile) {
    for (int i = 0; i < solidTileIds.length; ++i) {
      if (tile == solidTileIds[i]) {
        return 1;
      }
    }
    for (int i = 0; i < slopeTileIds.length; ++i) {
      if (tile == slopeTileIds[i]) {
        return 2;
      }
      if (tile == slopeTileIds[i] + 1) {
        return 3;
      }
    }
    return 0;
  }

  /**
   * Levels above 3 end the game instead of loading. Otherwise it saves the level number, shows the
   * loading screen and reads /128/<level>: a height byte, a width byte, height * width tile ids,
   * as many object ids, the exit's x and y bytes, and the platform list. readByte is signed, so
   * dimensions and ids above 127 read as negative.
   */
  private void loadLevel() {
    if (level > 3) {
      endGame();
      return;
    }
    xform123.m_LastLevel = level;
    try {
      xform123.Save();
    } catch (Exception ex) {
    }
    // loading must be set before render so that render draws the loading screen and update ignores
    // keys while the level is read.
    loading = true;
    render();
    Enemy.spawnCount = 0;
    // The old grids and enemies are released before reading so their memory can be reclaimed.
    tileLayer = null;
    objectLayer = null;
    terrainTypes = null;
    for (int i = 0; i < enemies.length; ++i) {
      enemies[i] = null;
    }
    DataInputStream stream = new DataInputStream(
        xform123.Instance.getClass().getResourceAsStream("/128/"
            + Integer.toString(level)));
    try {
      xform123.unMark();
      xform123.loadImageRes(xform123.ImgGame, xform123.bLoadImgGame,
          "/128/game_res");
      mapHeight = stream.readByte();
      mapWidth = stream.readByte();
      tileLayer = new byte[mapHeight * mapWidth];
      objectLayer = new byte[mapHeight * mapWidth];
      terrainTypes = new byte[mapHeight * mapWidth];

      // Each tile id marks its image for loading, so ids must be 1 or more; the id's class is
      // cached in terrainTypes.
      for (int i = 0; i < terrainTypes.length; ++i) {
        tileLayer[i] = stream.readByte();
        xform123.bLoadImgTile[tileLayer[i] - 1] = true;
        terrainTypes[i] = classifyTile(tileLayer[i]);
      }
      enemyCount = 0;
      markerCount = 0;
      if (level == 6) {
        enemies[enemyCount++] = new Enemy(0, 132, 20, 7);
      }

      for (int i = 0; i < objectLayer.length; ++i) {
        objectLayer[i] = stream.readByte();
        // Object ids 91..100 spawn an enemy of type id - 90 at the cell's pixel corner, 90 spawns
        // type 1 with hit set, 111 marks the player start and 56 a marker. Other non-zero ids
        // below the image table's length mark a tile image to load.
        if (objectLayer[i] >= 91 && objectLayer[i] <= 100) {
          int tileX = i % mapWidth;
          int tileY = i / mapWidth;
          enemies[enemyCount] = new Enemy(tileX * xform123.SIZE_TILE, tileY * xform123.SIZE_TILE, 5,
              objectLayer[i] - 90);

          enemyCount++;
        } else if (objectLayer[i] == 90) {
          int tileX = i % mapWidth;
          int tileY = i / mapWidth;
          enemies[enemyCount] = new Enemy(tileX * xform123.SIZE_TILE, tileY * xform123.SIZE_TILE, 5, 1);
          enemies[enemyCount++].hit = true;

        } else if (objectLayer[i] == 111) {
          Player.posX = xform123.SIZE_TILE * (i % mapWidth);
          Player.posY = xform123.SIZE_TILE * (i / mapWidth);
        } else if (objectLayer[i] == 56) {
          ++markerCount;
        } else if (objectLayer[i] < xform123.bLoadImgTile.length
            && objectLayer[i] != 0) {
          xform123.bLoadImgTile[objectLayer[i] - 1] = true;
        }
      }
      exitX = stream.readByte();
      exitY = stream.readByte();
      readPlatforms(stream);
      stream.close();
    } catch (Exception ex) {
      System.out.println("Load level failed");
      System.out.println(ex);
    }
    if (player == null) {
      player = new Player();
    }
    player.reset();
    // Unless the score is 0, leftover health is banked at 5 points each, so 7 health adds 35.
    if (Player.score != 0) {
      Player.score += Player.health * 5;
    }
    Player.health = 10;
    player.animTick = 0;
    // The cases fall through: level 5 gets item B and then A, levels 2, 3, 4 and 6 get A, and
    // every level then runs the default block.
    switch (level) {
      case 5:
        Player.hasItemB = true;
      case 2:
      case 3:
      case 4:
      case 6:
        Player.hasItemA = true;
      default:
        if (level == 3) {
          Player.facing = 2;
        }
        collectMarkers();
        setupHints(level);
        // The camera starts 44 pixels up and left of the player, and updateCamera moves it to its
        // aim at a limited speed.
        cameraX = Player.posX - 44;
        cameraY = Player.posY - 44;
        // Tile images load here, after both grid passes have set bLoadImgTile.
        xform123.loadImageRes(xform123.ImgTile, xform123.bLoadImgTile,
            "/128/tile_res");
        xform123.loadImageRes(xform123.ImgEnemy, xform123.bLoadImgEnemy,
            "/128/enemy_res");
        loading = false;
        xform123.ReplayMusic();
    }
  }

  public static final int abs(int value) {
    if (value < 0) {
      return -value;
    } else {
      return value;
    }
  }

  /**
   * There is no bounds check, so (x, y) must lie inside the map; a cell that holds no blocker is
   * left unchanged.
   */
  public static final void replaceTile(int x, int y) {
    if (objectLayer[y * mapWidth + x] == blockerTileA) {
      objectLayer[y * mapWidth + x] = openTileA;
    }
    if (objectLayer[y * mapWidth + x] == blockerTileB) {
      objectLayer[y * mapWidth + x] = openTileB;
    }
  }

  /**
   * markerCount must equal the number of 56 cells, as loadLevel counted them; markers are listed
   * in row-major order.
   */
  public static final void collectMarkers() {
    markerX = new int[markerCount];
    markerY = new int[markerCount];
    int index = 0;

    for (int i = 0; i < mapHeight * mapWidth; ++i) {
      if (objectLayer[i] == 56) {
        markerX[index] = i % mapWidth;
        markerY[index++] = i / mapWidth;
      }
    }
  }

  /**
   * hintLevels, hintTileX, hintTileY and hintTexts are parallel tables indexed by i. Positions
   * become pixel centres, so tile (3,12) becomes (77,275).
   */
  public static final void setupHints(int levelNumber) {
    messageCount = 0;

    // Level 4 gets entries 4 and 5, and level 6 gets entry 6; the message arrays hold at most
    // MAX_BUTTON entries.
    for (int i = 0; i < hintLevels.length; ++i) {
      if (hintLevels[i] == levelNumber) {
        messageX[messageCount] = hintTileX[i] * xform123.SIZE_TILE + 11;
        messageY[messageCount] = hintTileY[i] * xform123.SIZE_TILE + 11;
        messageIndex[messageCount++] = i;
      }
    }
  }

  /**
   * Reads an int count, then seven ints per platform: x, y, width, dx, dy, limit and phase. The
   * count must fit the platforms array, which is sized MAX_PLATFORM. An error is swallowed,
   * leaving the platforms read so far.
   */
  public static final void readPlatforms(DataInputStream inputStream) {
    try {
      platformCount = inputStream.readInt();
      for (int i = 0; i < platformCount; ++i) {
        platforms[i] = new Mover();
        platforms[i].x = inputStream.readInt();
        platforms[i].y = inputStream.readInt();
        platforms[i].width = inputStream.readInt();
        platforms[i].dx = inputStream.readInt();
        platforms[i].dy = inputStream.readInt();
        platforms[i].limit = inputStream.readInt();
        platforms[i].phase = inputStream.readInt();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Draws a grey box from y 25, 78 pixels tall with 20-pixel bars, with a divider at y 35, the
   * title centred at x 64 above it, and messageText from (10, 40) within 108 pixels.
   */
  private void drawMessage(Graphics graphics) {
    graphics.setColor(0x888888);
    graphics.fillRect(5, hudHeight + 5, 118, 128 - bottomHeight - hudHeight
        - 10);
    graphics.setColor(0);
    graphics.drawRect(5, hudHeight + 5, 118, 128 - bottomHeight - hudHeight
        - 10);
    graphics.drawLine(5, hudHeight + 15, 123, hudHeight + 15);
    FontRenderer.drawText(graphics, messageText, 10, hudHeight + 20, 108, xform123.LEFTTOP,
        101);
    FontRenderer.drawText(graphics, "Сообщение", 64, hudHeight + 10, 1000, xform123.HCENTERVCENTER,
        101);
  }

  /**
   * Shows a hint when the point 11 pixels right of and 22 pixels below posX/posY is within len 200
   * of it, with the vertical gap halved before the test. Each shown hint is removed by moving the
   * last entry into its slot, which this pass then skips; if several hints are in range, the last
   * one checked sets messageText.
   */
  public final void checkMessages() {
    for (int i = 0; i < messageCount; ++i) {
      if (xform123.len(messageX[i] - Player.posX - 11,
          (messageY[i] - Player.posY - 22) / 2) < 200) {
        messageText = hintTexts[messageIndex[i]];
        messageShowing = true;
        if (i != messageCount - 1) {
          messageX[i] = messageX[messageCount - 1];
          messageY[i] = messageY[messageCount - 1];
          messageIndex[i] = messageIndex[messageCount - 1];
        }
        --messageCount;
      }
    }
  }

  /**
   * Ignored once all 20 slots are full. Java's % keeps the sign of its left operand, so drift can
   * come out negative, between -3 and 3.
   */
  public final void addParticle(int x, int y, Image image) {
    if (particleCount < particleX.length) {
      particleX[particleCount] = x;
      particleY[particleCount] = y;
      particleSpeed[particleCount] = 1 + xform123.abs(xform123.Rnd.nextInt())
          % 2;
      particleDrift[particleCount] = xform123.Rnd.nextInt() % 4;
      particleVy[particleCount] = -3
          - (xform123.abs(xform123.Rnd.nextInt()) % 3);
      particleImages[particleCount] = image;
      ++particleCount;
    }
  }

  /**
   * Handles map events by id. Most platform events set a speed, a limit and a phase and reset
   * stepCount, but only while that axis speed is still 0, so a repeated trigger does not restart a
   * moving platform. Door events turn a blocker into an open tile with replaceTile, 4001..4004 set
   * runes 0..3, and 6001..6003 pass phase 0..2 to resetEnemyTimers. Unknown ids do nothing.
   */
  public static final void triggerEvent(int eventId, boolean flag) {
    switch (eventId) {
      case 1:
        replaceTile(18, 4);
        return;
      case 1001:
        if (platforms[9].dy != 0) {
          return;
        }
        platforms[9].dy = -1;
        platforms[9].limit = 154;
        platforms[9].stepCount = 0;
        platforms[9].phase = Mover.PHASE_LOOP;
        return;
      case 1002:
        if (platforms[8].dx != 0) {
          return;
        }
        platforms[8].dx = -1;
        platforms[8].limit = 154;
        platforms[8].stepCount = 0;
        platforms[8].phase = Mover.PHASE_LOOP;
        return;
      case 1003:
        if (platforms[7].dy != 0) {
          return;
        }
        platforms[7].dy = -1;
        platforms[7].limit = 154;
        platforms[7].stepCount = 0;
        platforms[7].phase = Mover.PHASE_LOOP;
        return;
      case 1004:
        if (platforms[6].dy != 0) {
          return;
        }
        platforms[6].dy = -1;
        platforms[6].limit = 198;
        platforms[6].stepCount = 0;
        platforms[6].phase = Mover.PHASE_LOOP;
        return;
      case 1005:
        replaceTile(14, 1);
        return;
      // Unlike the other platform events, 1006 has no speed check and resets platform 5 each time
      // it fires.
      case 1006:
        platforms[5].dx = -1;
        platforms[5].limit = 132;
        platforms[5].stepCount = 0;
        platforms[5].phase = Mover.PHASE_IDLE;
        return;
      case 3001:
        if (platforms[6].dx != 0) {
          return;
        }
        platforms[6].dx = 1;
        platforms[6].limit = 154;
        platforms[6].stepCount = 0;
        platforms[6].phase = Mover.PHASE_LOOP;
        return;
      case 3002:
        replaceTile(16, 2);
        return;
      case 3003:
        if (platforms[2].dx != 0) {
          return;
        }
        platforms[2].dx = 1;
        platforms[2].limit = 99;
        platforms[2].stepCount = 0;
        platforms[2].phase = Mover.PHASE_LOOP;
        return;
      case 3004:
        replaceTile(18, 18);
        return;
      case 3005:
        if (platforms[3].dy != 0) {
          return;
        }
        platforms[3].dy = -1;
        platforms[3].limit = 67;
        platforms[3].stepCount = 0;
        platforms[3].phase = Mover.PHASE_LOOP;
        return;
      case 3006:
        if (platforms[1].dy != 0) {
          return;
        }
        platforms[1].dy = -1;
        platforms[1].limit = 67;
        platforms[1].stepCount = 0;
        platforms[1].phase = Mover.PHASE_LOOP;
        return;
      case 3007:
        if (platforms[5].dy != 0) {
          return;
        }
        platforms[5].dy = -1;
        platforms[5].limit = 112;
        platforms[5].stepCount = 0;
        platforms[5].phase = Mover.PHASE_IDLE;
        return;
      case 3008:
        if (platforms[0].dy != 0) {
          return;
        }
        platforms[0].dy = -1;
        platforms[0].limit = 110;
        platforms[0].stepCount = 0;
        platforms[0].phase = Mover.PHASE_LOOP;
        return;
      case 4001:
      case 4002:
      case 4003:
      case 4004:
        runes[eventId - 4001] = true;
        return;
      case 5001:
        replaceTile(32, 18);
        return;
      case 5002:
        replaceTile(26, 5);
        return;
      case 5003:
        replaceTile(19, 1);
        return;
      case 5004:
        replaceTile(7, 6);
        return;
      case 5005:
        replaceTile(26, 18);
        return;
      case 5006:
        replaceTile(6, 17);
        return;
      case 5007:
        replaceTile(38, 18);
        return;
      case 6001:
      case 6002:
      case 6003:
        resetEnemyTimers(eventId - 6001);
        return;
    }
  }

  /**
   * Returns true only on the call that opens the door, which needs all four runes set and runes[4]
   * still clear. That call sets runes[4] so later calls return false, opens tile (19, 16) and
   * shows a message.
   */
  public static final boolean tryOpenDoor() {
    for (int i = 0; i < 4; ++i) {
      if (!runes[i]) {
        return false;
      }
    }
    if (runes[4]) {
      return false;
    } else {
      runes[4] = true;
      replaceTile(19, 16);
      messageShowing = true;
      messageText = "Дверь в следующий уровень открыта";
      return true;
    }
  }

  /**
   * Phase p keeps slot 3 + 2p and hides the other two of slots 3, 5 and 7, stamping their timers
   * so updateBoss shows them again after 15 seconds. Example: phase 0 hides slots 5 and 7 and
   * stamps timers 1 and 2.
   */
  public static final void resetEnemyTimers(int phase) {
    if (phase == 0) {
      enemies[5].visible = false;
      enemies[7].visible = false;
      enemyTimers[1] = System.currentTimeMillis();
      enemyTimers[2] = System.currentTimeMillis();
    }
    if (phase == 1) {
      enemies[3].visible = false;
      enemies[7].visible = false;
      enemyTimers[0] = System.currentTimeMillis();
      enemyTimers[2] = System.currentTimeMillis();
    }
    if (phase == 2) {
      enemies[3].visible = false;
      enemies[5].visible = false;
      enemyTimers[0] = System.currentTimeMillis();
      enemyTimers[1] = System.currentTimeMillis();
    }
  }

  /**
   * Runs every third tick on level 6. While slot 0 holds the type-7 enemy, it shows hidden enemies
   * again 15 s after their stamp, kills a player below y 286, and with a 15 in 1000 chance drops a
   * pickup at a random cell in rows 5 to 7.
   */
  public static final boolean updateBoss() {
    // Once slot 0 is no longer type 7, the first call shows freedomText. Later calls, while no
    // message is up, move the exit onto the player's cell, so run's exit test is measured from the
    // player's own position.
    if (enemies[0].type != 7) {
      if (hintCount != 0) {
        if (!messageShowing) {
          exitX = Player.posX / xform123.SIZE_TILE;
          exitY = Player.posY / xform123.SIZE_TILE;
        }
        return false;
      }
      messageShowing = true;
      ++hintCount;
      messageText = freedomText;
      return false;
    }
    for (int i = 0; i < 3; ++i) {
      if (System.currentTimeMillis() - enemyTimers[i] > 15000L
          && !enemies[3 + i * 2].visible) {
        enemies[3 + i * 2].visible = true;
      }
    }
    if (Player.posY > 286) {
      Player.health = 0;
    }
    if (xform123.abs(xform123.Rnd.nextInt()) % 1000 < 15) {
      int col = 5 + xform123.abs(xform123.Rnd.nextInt()) % 11;
      int row = 5 + xform123.abs(xform123.Rnd.nextInt()) % 3;
      // Column 10 gets nothing. Otherwise col + row - 10 is compared with health: col 12 and row 6
      // give 8, which places a score pickup (71) at health 5 and a health pickup (72) at health 9.
      if (col == 10) {
        return true;
      }
      if (col + row - 10 > Player.health) {
        objectLayer[row * mapWidth + col] = 71;
        return true;
      }
      objectLayer[row * mapWidth + col] = 72;
    }
    return true;
  }

  /**
   * Adds six type-8 enemies along y 22 at x 4, 92, ..., 444; enemyCount + 6 must fit the enemies
   * array.
   */
  public static final void spawnRow() {
    for (int i = 0; i < 6; ++i) {
      enemies[enemyCount++] = new Enemy(4 + i * 88, 22, 100, 8);
    }
  }

  /**
   * Only the first call takes effect: it sets demoOver and stamps purchaseTime, and later calls
   * return at once.
   */
  public static final void endGame() {
    if (demoOver) {
      return;
    }
    demoOver = true;
    purchaseTime = System.currentTimeMillis();
  }

  /**
   * Draws the end screen on each frame. Phone, Code and Cost come from the application properties,
   * with defaults when a property is absent. exitToMenu tears the game down and shows the main
   * menu. Otherwise the screen shows the description and price until orderStarted is set, then
   * sends one order through SmsSender and keeps showing statusText.
   */
  public static final void drawPurchase(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(8947848);
    graphics.fillRect(5, 5, 118, 118);
    graphics.setColor(0);
    graphics.drawRect(5, 5, 118, 118);

    String phoneNumber;
    if ((phoneNumber = xform123.Instance.getAppProperty("Phone")) == null) {
      phoneNumber = "0000";
    }

    String smsCode;
    if ((smsCode = xform123.Instance.getAppProperty("Code")) == null) {
      smsCode = "SMS_CODE";
    }

    String price;
    if ((price = xform123.Instance.getAppProperty("Cost")) == null) {
      price = "3 USD";
    }

    // Leaving clears demoOver, orderStarted, orderSent and exitToMenu, so the next game starts
    // from fresh flags; clearing gameActive stops the tick loop.
    if (exitToMenu) {
      gameActive = false;
      xform123.unloadImage();
      System.gc();
      try {
        xform123.ImgStart = Image.createImage("/128/s");
      } catch (Exception ex) {
      }

      MenuCanvas.menuActive = true;
      demoOver = false;
      orderStarted = false;
      orderSent = false;
      exitToMenu = false;
      xform123.Menu.showMainMenu();
      MenuCanvas.clearPending = true;
      MenuCanvas.menuActive = true;
      xform123.Menu.flushRepaint();
      return;
    } else {
      if (!orderStarted) {
        FontRenderer.drawText(graphics, "Трансформа-123", 10, 10, 108, 20, 101);
        FontRenderer
            .drawText(
                graphics,
                "Элиза, человек-шейпер модификация 123, живая боевая машина, сбежала из подземелий Дитриха Франкенштайна.",
                10, 22, 108, 20, 101);
        FontRenderer
            .drawText(
                graphics,
                "Для заказа игры нажмите клавишу 0."
                    + " Убедитесь, что у вас настроен wap. Стоимость"
                    + " полной версии игры - " + price, 10, 71, 108, 20, 101);
        return;
      }
      if (!orderSent) {
        FontRenderer.drawText(graphics, "Идет отправка заказа.", 40, hudHeight
            + 20, 108, 20, 101);
        // orderSent is set right after the sender is created, so each order is tried once; the box
        // is then redrawn and statusText chosen by sms.sent.
        SmsSender sms = new SmsSender(phoneNumber, smsCode);
        MenuCanvas.clearPending = true;
        orderSent = true;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(8947848);
        graphics.fillRect(5, 5, 118, 118);
        graphics.setColor(0);
        graphics.drawRect(5, 5, 118, 118);
        if (sms.sent) {
          statusText = "Сообщение отправлено. Дождитесь ответного сообщения и следуйте инструкциям в нем. Для выхода в меню нажмите любую клавишу.";
        } else {
          statusText = "Для получения игры отправьте SMS с кодом " + smsCode
              + " на номер " + phoneNumber
              + ". Для выхода в меню нажмите любую клавишу.";
        }
      }
      // After the sending pass, only this text is drawn on each frame.
      FontRenderer.drawText(graphics, statusText, 10, hudHeight + 20, 108, 20,
          101);
      MenuCanvas.clearPending = true;
      return;

    }
  }
}
