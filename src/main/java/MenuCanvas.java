/*
 * Shows a full-screen logo, then menu screens, and while a game runs it turns key presses into
 * single-bit codes in pressedKeys. The constructor sizes a 128x128 back buffer, centres it on the
 * screen and starts a thread that keeps repainting until SHOW_LOGO_TIME has passed, then installs
 * the main menu. paint draws the current screen into the buffer and copies it through a clip and
 * translate. keyPressed routes keys by state: it ignores them during the logo, sends menu keys to
 * handleMenuKey, handles the ordering flags once the demo is over, and otherwise sets game key
 * codes. Menu choices are found by comparing references against xform123's item arrays, so the
 * items shown must come from those same arrays.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens are drawn into a 128x128 buffer that is centred on screen. menuStatus selects the
 * screen, one of the MENU_STATUS values in xform123; MAIN and RESUME both show the start screen.
 */
public final class MenuCanvas extends FullCanvas implements Runnable {
    public static int menuStatus;
    /**
     * Redrawn on each paint only while menuActive is true; otherwise paint copies the buffer's
     * current contents unchanged.
     */
    public static Image backBuffer;
    /**
     * Only menuItems[selectedIndex] is drawn, near the bottom of each screen; left and right cycle
     * it.
     */
    private static String[] menuItems;
    private static int selectedIndex;
    /**
     * True while the logo thread loops; keyPressed ignores every key and keyReleased does nothing
     * while it is set.
     */
    public static boolean running;
    /**
     * Decides whether leaving help, records, about or options goes back to the resume list or the
     * main list; only showResumeMenu sets it and showMainMenu clears it.
     */
    public static boolean canResume;
    private static Thread logoThread;
    /**
     * Screen position of the buffer's top-left corner, worked out once in the constructor.
     */
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int softKeyLeft;
    public static int softKeyRight;
    /**
     * Set once when the logo ends, so the next paint blacks out a 240x320 area and erases whatever
     * lies outside the 128x128 square.
     */
    public static boolean clearPending;
    public static boolean menuActive;
    /**
     * Holds the code of the last key pressed in game, for example 8 for left or 2048 for fire; 0
     * when no key is held.
     */
    public static int pressedKeys;
    public static int releasedKeys;

    /**
     * These raw codes are compared directly against keyCode in keyPressed and handleMenuKey.
     */
    public final void initSoftKeys() {
        softKeyLeft = -6;
        softKeyRight = -7;
    }

    public MenuCanvas() {
        backBuffer = Image.createImage(128, 128);
        pressedKeys = 0;
        menuStatus = xform123.MENU_STATUS_LOGO;
        initSoftKeys();
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        // On a 176x208 screen this gives offsetX = 88 - 64 = 24 and offsetY = 104 - 64 = 40.
        offsetX = screenWidth / 2 - 64;
        offsetY = screenHeight / 2 - 64;
        // The offset becomes 0 only when the dimension is below 124; at width 126 it stays at 63 -
        // 64 = -1.
        if (screenWidth + 4 < 128) {
            offsetX = 0;
        }
        if (screenHeight + 4 < 128) {
            offsetY = 0;
        }
        // Started last so every field is set before run begins repainting.
        logoThread = new Thread(this);
        logoThread.start();
    }

    public final void paint(Graphics g) {
        if (clearPending) {
            clearPending = false;
            g.setColor(0);
            // Drawn before applyOffset, so it is in raw screen coordinates and ignores the 128x128
            // clip.
            g.fillRect(0, 0, 240, 320);
        }

        // Each screen draws in buffer coordinates 0..127, independent of where the buffer lands on
        // screen.
        Graphics bg = backBuffer.getGraphics();

        if (menuActive) {
            switch (menuStatus) {
            case xform123.MENU_STATUS_LOGO:
                drawLogo(bg);
                break;
            case xform123.MENU_STATUS_MAIN:
            case xform123.MENU_STATUS_RESUME:
                drawStart(bg);
                break;
            case xform123.MENU_STATUS_HELP:
                drawHelp(bg);
                break;
            case xform123.MENU_STATUS_OPTION:
                drawGraphicsOptions(bg);
                break;
            case xform123.MENU_STATUS_RECORDS:
                drawRecords(bg);
                break;
            case xform123.MENU_STATUS_ABOUT:
                drawInfo(bg);
                break;
            default:
                break;
            }

            if (menuStatus != xform123.MENU_STATUS_LOGO) {
                FontRenderer.drawText(bg, "ДЕМО-ВЕРСИЯ", 10, 40, 108, xform123.LEFTTOP, 101);
            }
        }

        // Clip and translate come after the clear, so the blit below is limited to the centred
        // square.
        applyOffset(g);
        // The top-left corner lands at the offset because of the translate.
        g.drawImage(backBuffer, 0, 0, xform123.LEFTTOP);
    }

    public final void run() {
        long startTime = System.currentTimeMillis();
        running = true;

        while (running) {
            // After the delay the main menu is installed before running is cleared, so keyPressed
            // starts accepting keys only once a menu list exists; the loop then makes one last
            // pass, which clears the screen.
            if (System.currentTimeMillis() - startTime > xform123.SHOW_LOGO_TIME) {
                showMainMenu();
                xform123.ImgLogo = null;
                running = false;
                clearPending = true;
            }
            // serviceRepaints blocks until paint finishes, so each loop pass paints one frame.
            flushRepaint();
        }
    }

    private void drawHelp(Graphics g) {
        g.setColor(xform123.COLOR_FON);
        g.fillRect(0, 0, 200, 300);

        // Rows are 11 px apart, with row 2 at centerY; for a length of 5, centerY = 64 - 2*8 = 48,
        // so row 0 is at 26 and row 4 at 70.
        int centerY = 64 - xform123.Info.length / 2 * 8;

        for (int i = 0; i < xform123.Help.length; i++) {
            xform123.drawStringImage(g, xform123.Help[i], 64, centerY + (i - 2) * 11, xform123.HCENTERVCENTER);
        }

        // The selected item sits at y = 120 on every non-logo screen.
        xform123.drawStringImage(g, menuItems[selectedIndex], 64, 120, xform123.HCENTERVCENTER);
    }

    private void drawInfo(Graphics g) {
        g.setColor(xform123.COLOR_FON);
        g.fillRect(0, 0, 200, 300);

        int centerY = 64 - xform123.Info.length / 2 * 8;

        for (int i = 0; i < xform123.Info.length; i++) {
            xform123.drawStringImage(g, xform123.Info[i], 64, centerY + (i - 2) * 11, xform123.HCENTERVCENTER);
        }

        xform123.drawStringImage(g, menuItems[selectedIndex], 64, 120, xform123.HCENTERVCENTER);
    }

    private void drawStart(Graphics g) {
        g.setColor(0);
        // The buffer is only 128x128, so this fill is clipped to the buffer whatever the screen
        // size.
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(xform123.ImgStart, 0, 0, xform123.LEFTTOP);
        xform123.drawStringImage(g, menuItems[selectedIndex], 64, 120, xform123.HCENTERVCENTER);
    }

    private void drawLogo(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 300);

        g.drawImage(xform123.ImgLogo, 64, 64, xform123.HCENTERVCENTER);
    }

    private void drawGraphicsOptions(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 200, 300);

        g.drawImage(xform123.ImgStart, 0, 0, xform123.LEFTTOP);

        // Index 2 is the graphics-quality entry of MenuOption, so the heading appears above it
        // only.
        if (selectedIndex == 2) {
            xform123.drawStringImage(g, "ГРАФИКА", 64, 108, xform123.HCENTERVCENTER);
        }

        xform123.drawStringImage(g, menuItems[selectedIndex], 64, 120, xform123.HCENTERVCENTER);
    }

    private void drawRecords(Graphics g) {
        g.setColor(xform123.COLOR_FON);
        g.fillRect(0, 0, 200, 300);

        xform123.drawStringImage(g, "РЕКОРДЫ", 64, 12, xform123.HCENTERVCENTER);

        // With 7 scores centerY = 64 - 56 = 8, so row i is at 8 + (i-1)*13 + 40: row 0 at 35 and
        // row 6 at 113.
        int centerY = 64 - xform123.m_Record_Score.length * 8;

        // Always draws exactly seven scores, so m_Record_Score needs at least seven entries.
        for (int i = 0; i < 7; i++) {
            xform123.drawStringImage(g, Integer.toString(xform123.m_Record_Score[i]),
                                   64, centerY + (i - 1) * 13 + 40, xform123.HCENTERVCENTER);
        }

        xform123.drawStringImage(g, menuItems[selectedIndex], 64, 120, xform123.HCENTERVCENTER);
    }

    private void applyOffset(Graphics g) {
        // The clip is set before translate, so it is in screen coordinates; after translate,
        // buffer point (0,0) maps to the offset.
        g.setClip(offsetX, offsetY, 128, 128);
        g.translate(offsetX, offsetY);
    }

    public final void showMainMenu() {
        menuActive = true;
        canResume = false;
        menuStatus = xform123.MENU_STATUS_MAIN;
        // Releases the logo image; this runs on every return to the main menu, not only after the
        // logo.
        xform123.ImgLogo = null;
        setMenu(xform123.MenuMain);
    }

    private void setMenu(String[] items) {
        menuItems = items;
        // Resetting to 0 on every list change keeps selectedIndex in range for the new array.
        selectedIndex = 0;
    }

    public final void keyPressed(int keyCode) {
        if (running) return;
        
        if (menuActive) {
            switch (menuStatus) {
            case xform123.MENU_STATUS_RESUME:
            case xform123.MENU_STATUS_MAIN:
            case xform123.MENU_STATUS_OPTION:
                handleMenuKey(keyCode);
                break;
            case xform123.MENU_STATUS_HELP:
            case xform123.MENU_STATUS_RECORDS:
            case xform123.MENU_STATUS_ABOUT:
                // Any key leaves these read-only screens.
                if (canResume) {
                    showResumeMenu();
                } else {
                    showMainMenu();
                }
                flushRepaint();
                break;
            default:
                break;
            }
        } else if (GameLoop.demoOver) {
            // Keys pressed within 5000 ms of purchaseTime are ignored.
            if (System.currentTimeMillis() - GameLoop.purchaseTime >= 5000L) {
                if (keyCode == Canvas.KEY_NUM0) {
                    // The first 0 only starts the order; a later 0 exits only once orderSent is
                    // set, and until then further 0 presses do nothing.
                    if (!GameLoop.orderStarted) {
                        GameLoop.orderStarted = true;
                    } else if (GameLoop.orderSent) {
                        GameLoop.exitToMenu = true;
                    }
                } else {
                    System.out.println("Press other key for exit");
                    GameLoop.exitToMenu = true;
                }
            }
        } else {
            GameLoop.lastKeyTime = System.currentTimeMillis();
            int gameAction = getGameAction(keyCode);
            
            // Soft keys pause the app before any game-action mapping. They press # for it, so the
            // game thread pauses between its frames instead of freeing images it is drawing.
            if (keyCode == softKeyLeft || keyCode == softKeyRight) {
                pressedKeys = 1024;
                return;
            }

            // Game actions are tested first and return, so the keyCode switch below only sees keys
            // without an action. pressedKeys takes single-bit values and is assigned, not ORed, so only
            // the latest key is held.
            switch (gameAction) {
            case Canvas.LEFT:
                pressedKeys = 8;
                GameLoop.lastLeftTime = System.currentTimeMillis();
                return;
                
            case Canvas.RIGHT:
                pressedKeys = 128;
                return;
                
            case Canvas.UP:
                pressedKeys = 2;
                return;
                
            case Canvas.DOWN:
                pressedKeys = 32;
                return;
                
            case Canvas.FIRE:
                pressedKeys = 2048;
                return;
            }

            // Reached only when getGameAction gave no direction or fire, so 2, 4, 6, 8 and 5 land
            // here only on devices that do not map them; they give the same codes as up, left,
            // right, down and fire.
            switch (keyCode) {
            case Canvas.KEY_POUND:
                pressedKeys = 1024;
                break;
            case Canvas.KEY_STAR:
                pressedKeys = 256;
                break;
            case Canvas.KEY_NUM0:
                pressedKeys = 512;
                break;
            case Canvas.KEY_NUM1:
                pressedKeys = 1;
                break;
            case Canvas.KEY_NUM2:
                pressedKeys = 2;
                break;
            case Canvas.KEY_NUM4:
                pressedKeys = 8;
                // lastLeftTime is recorded on both left paths, the game action and the 4 key.
                GameLoop.lastLeftTime = System.currentTimeMillis();
                break;
            case Canvas.KEY_NUM6:
                pressedKeys = 128;
                break;
            case Canvas.KEY_NUM3:
                pressedKeys = 4;
                break;
            case Canvas.KEY_NUM5:
                pressedKeys = 2048;
                break;
            case Canvas.KEY_NUM8:
                pressedKeys = 32;
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Only in-game: releasedKeys keeps the released key's value and pressedKeys goes back to 0.
        if (!menuActive && !running) {
            // keyCode is not checked, so releasing any key clears whichever key is held.
            releasedKeys = pressedKeys;
            pressedKeys = 0;
        }
    }

    private void handleMenuKey(int keyCode) {
        if (!menuActive) return;

        int gameAction = getGameAction(keyCode);

        // Софт-клавиши и '5' работают как выбор
        if (keyCode == softKeyLeft || keyCode == softKeyRight || keyCode == '5') {
            gameAction = Canvas.FIRE;
        }

        // '4' and '6' equal the KEY_NUM4 and KEY_NUM6 codes and override whatever action the
        // device mapped.
        if (keyCode == '4') gameAction = Canvas.LEFT;
        if (keyCode == '6') gameAction = Canvas.RIGHT;

        switch (gameAction) {
        case Canvas.LEFT:
            // Adding the length keeps the left operand non-negative, since Java's % can return a
            // negative result; with 7 items, index 0 goes to (0 + 6) % 7 = 6.
            selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
            flushRepaint();
            break;

        case Canvas.RIGHT:
            selectedIndex = (selectedIndex + 1) % menuItems.length;
            flushRepaint();
            break;

        case Canvas.FIRE:
            // Обработка выбора в меню
            if (menuItems[selectedIndex] == xform123.MenuMain[0]) {
                // Shows the loading text and frees the start image, running garbage collection
                // before and after loading the game images, to keep memory low.
                showLoading();
                xform123.ImgStart = null;
                System.gc();
                pressedKeys = 0;
                xform123.loadGameImage();
                System.gc();
                // The first start creates the GameLoop; later starts drop the player and ask the
                // existing loop to restart.
                if (xform123.Game == null) {
                    xform123.Game = new GameLoop();
                    menuActive = false;
                } else {
                    GameLoop.player = null;
                    GameLoop.restartRequested = true;
                    menuActive = false;
                }
                GameLoop.demoOver = false;
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMain[1]) {
                showLoading();
                xform123.ImgStart = null;
                System.gc();
                pressedKeys = 0;
                xform123.loadGameImage();
                System.gc();
                if (xform123.Game == null) {
                    xform123.Game = new GameLoop();
                    menuActive = false;
                } else {
                    GameLoop.player = null;
                    GameLoop.restartRequested = true;
                    menuActive = false;
                }
                // Same setup as the first entry, but ends with GameLoop.endGame() instead of
                // clearing demoOver.
                GameLoop.endGame();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMain[2]) {
                menuStatus = xform123.MENU_STATUS_HELP;
                setMenu(xform123.MenuHelp);
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMain[3]) {
                menuStatus = xform123.MENU_STATUS_RECORDS;
                setMenu(xform123.MenuRecords);
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMain[4]) {
                menuStatus = xform123.MENU_STATUS_OPTION;
                // Labels are rebuilt from the current settings each time options opens; an
                // m_Graphics value outside 1 to 3 leaves the previous label.
                if (xform123.m_Sound) {
                    xform123.MenuOption[0] = "<ЗВУК ВКЛЮЧЕН>";
                } else {
                    xform123.MenuOption[0] = "<ЗВУК ВЫКЛЮЧЕН>";
                }
                if (xform123.m_Graphics == 1) {
                    xform123.MenuOption[2] = "<МАКСИМАЛЬНАЯ>";
                }
                if (xform123.m_Graphics == 2) {
                    xform123.MenuOption[2] = "<СРЕДНЯЯ>";
                }
                if (xform123.m_Graphics == 3) {
                    xform123.MenuOption[2] = "<МИНИМАЛЬНАЯ>";
                }
                setMenu(xform123.MenuOption);
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMain[5]) {
                menuStatus = xform123.MENU_STATUS_ABOUT;
                // The about screen reuses MenuHelp as its item list.
                setMenu(xform123.MenuHelp);
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMain[6]) {
                xform123.Instance.destroyApp(false);
                xform123.Instance.notifyDestroyed();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuOption[0]) {
                if (xform123.m_Sound) {
                    xform123.m_Sound = false;
                    xform123.MenuOption[0] = "<ЗВУК ВЫКЛЮЧЕН>";
                    xform123.StopMusic();
                } else {
                    xform123.m_Sound = true;
                    xform123.MenuOption[0] = "<ЗВУК ВКЛЮЧЕН>";
                    xform123.ReplayMusic();
                }
                // Exceptions from Save are discarded, so the sound change stays in effect even
                // when saving fails.
                try {
                    xform123.Save();
                } catch (Exception e) {
                }
                // Reinstalling the list also moves the selection back to index 0.
                setMenu(xform123.MenuOption);
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuOption[1]) {
                xform123.setDefault();
                flushRepaint();
                return;
            }

            // Graphics quality cycles 1, 2, 3, 1; the new label is written into menuItems, which
            // is the MenuOption array itself.
            if (menuItems[selectedIndex] == "<МАКСИМАЛЬНАЯ>") {
                menuItems[selectedIndex] = "<СРЕДНЯЯ>";
                xform123.m_Graphics = 2;
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == "<СРЕДНЯЯ>") {
                menuItems[selectedIndex] = "<МИНИМАЛЬНАЯ>";
                xform123.m_Graphics = 3;
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == "<МИНИМАЛЬНАЯ>") {
                menuItems[selectedIndex] = "<МАКСИМАЛЬНАЯ>";
                xform123.m_Graphics = 1;
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuOption[3]) {
                if (canResume) {
                    showResumeMenu();
                } else {
                    showMainMenu();
                }
                // Settings are saved on leaving options; save errors are discarded.
                try {
                    xform123.Save();
                } catch (Exception e) {
                }
                flushRepaint();
                return;
            }

            if (menuItems[selectedIndex] == xform123.MenuMainResume[0]) {
                // Unlike a new game, resuming runs no garbage collection and requests no restart;
                // it restarts music and marks the game active.
                showLoading();
                xform123.ImgStart = null;
                xform123.loadGameImage();
                xform123.ReplayMusic();
                GameLoop.gameActive = true;
                menuActive = false;
                return;
            }
            break;
        }
    }

    /**
     * MENU_STATUS_RESUME draws the same screen as MENU_STATUS_MAIN but uses the resume item list.
     */
    public final void showResumeMenu() {
        canResume = true;
        // Game start paths set ImgStart to null, and the start screen that follows draws ImgStart.
        xform123.loadMenuImage();
        menuStatus = xform123.MENU_STATUS_RESUME;
        setMenu(xform123.MenuMainResume);
    }

    public final void flushRepaint() {
        repaint();
        // Blocks until the pending paint completes, so state changes are on screen before the
        // caller continues.
        serviceRepaints();
    }

    private void showLoading() {
        // A one-entry list puts the loading text in the item slot; menuStatus is unchanged, so the
        // current screen's background stays, and the frame is painted before the slow image load
        // begins.
        String[] loadingMessage = new String[1];
        loadingMessage[0] = "ЗАГРУЗКА...";
        menuItems = loadingMessage;
        selectedIndex = 0;
        flushRepaint();
    }
}
