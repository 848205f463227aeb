/*
 * Plays the demo level in the emulator through key presses and by placing the player directly. The
 * tests cover walking, jumping, slopes, levers, moving platforms, lifts, combat, pickups, the
 * three forms, pausing, flat graphics and the exit. @Before gets back to the main menu from
 * whichever screen a test left up and starts a new game, so each test begins at the level's start.
 * Cells are 22 pixels. place() drops her at a cell and lets three ticks apply falls and pickups.
 * Pixel checks read the canvas back buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitFor(() -> !MenuCanvas.running);
	}

	/** Leaves whatever screen is up for the main menu and starts the demo level anew. */
	@Before
	public void newGame() throws Exception {
		// After the demo ends, zeroing purchaseTime lifts the five-second lock, so NUM1 returns to
		// the menu. In play, -6 is held until the menu is up and then released.
		if (!MenuCanvas.menuActive) {
			if (GameLoop.demoOver) {
				GameLoop.purchaseTime = 0;
				Emulator.press(Canvas.KEY_NUM1);
			} else {
				xform123.Menu.keyPressed(-6);
			}
			Emulator.waitFor(() -> MenuCanvas.menuActive);
			xform123.Menu.keyReleased(-6);
		}
		Emulator.choose(xform123.MenuMain[0]);
		Emulator.waitForPlay();
		Emulator.ticks(2);
		// The demo's end can leave the last level's message up for the next game.
		if (GameLoop.messageShowing) Emulator.hold(Canvas.KEY_NUM5, 100);
	}

	static void place(int tileX, int tileY) throws InterruptedException {
		// Clears any platform she was riding, so that it does not carry her away from the new
		// cell.
		GameLoop.standingPlatform = -1;
		Player.posX = tileX * 22;
		Player.posY = tileY * 22;
		Emulator.ticks(3);
	}

	/**
	 * Returns the first live enemy of that type, or null if none has it.
	 */
	static Enemy enemyOfType(int type) {
		for (int i = 0; i < GameLoop.enemyCount; i++) {
			if (GameLoop.enemies[i].type == type) return GameLoop.enemies[i];
		}
		return null;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		// Reads one pixel and masks off the alpha byte, so the colours compare as plain RGB.
		MenuCanvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void playLoadsTheDemoLevelAndDrawsIt() {
		assertEquals(3, GameLoop.level);
		assertEquals(26, GameLoop.mapWidth);
		assertEquals(10, GameLoop.enemyCount);
		assertEquals(7, GameLoop.platformCount);
		assertEquals(8, GameLoop.markerCount);
		assertEquals(10, Player.health);
		assertTrue(Player.hasItemA);
		assertEquals(0xFF0000, pixel(4 + 9 * 5, 5));
		assertEquals(0xFFD700, pixel(10, 120));
		assertEquals(0xFF69B4, pixel(Player.posX - GameLoop.cameraX + 11, Player.posY - GameLoop.cameraY + 31));
	}

	@Test
	public void sheWalksJumpsFallsAndWallsStopHer() throws Exception {
		int x = Player.posX;
		Emulator.hold(Canvas.KEY_NUM6, 300);
		assertTrue(Player.posX > x);
		assertEquals(1, Player.facing);
		assertTrue(GameLoop.cameraX > 0);
		// Walking left stops at the wall in column 0. At posX 18, the leading edge posX + hitLeft
		// - 1 = 21 is the wall's last pixel column, and moveX stops there.
		Emulator.hold(-3, 1000);
		assertEquals(22 - Player.hitLeft, Player.posX);
		assertEquals(2, Player.facing);

		// Holding NUM2 makes her rise above y 30. After release she lands back at 44, the top of
		// cell row 2, without moving sideways.
		xform123.Menu.keyPressed(Canvas.KEY_NUM2);
		Emulator.waitFor(() -> Player.jumping && Player.posY < 30);
		xform123.Menu.keyReleased(Canvas.KEY_NUM2);
		Emulator.waitFor(() -> !Player.jumping);
		assertEquals(44, Player.posY);
		assertEquals(22 - Player.hitLeft, Player.posX);

		// NUM3 gives a jump with sideways speed: she lands past x 40 on the same row.
		Emulator.hold(Canvas.KEY_NUM3, 300);
		Emulator.waitFor(() -> !Player.jumping);
		assertTrue(Player.posX > 40);
		assertEquals(44, Player.posY);

		// Placed in mid-air at row 13, she falls to the floor at row 18, y 396.
		place(11, 13);
		Emulator.waitFor(() -> !Player.jumping);
		assertEquals(18 * 22, Player.posY);

		// Holding -2 for three ticks starts chargeTime.
		xform123.Menu.keyPressed(-2);
		Emulator.ticks(3);
		assertTrue(GameLoop.chargeTime > 0);
		xform123.Menu.keyReleased(-2);
	}

	@Test
	public void sheWalksUpAndDownTheSlopes() throws Exception {
		// Walking right from cell (6,18), she climbs the slope above the floor and comes back down
		// to y 396 by x 220.
		place(6, 18);
		xform123.Menu.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> Player.posY < 18 * 22);
		Emulator.waitFor(() -> Player.posX > 10 * 22);
		assertEquals(18 * 22, Player.posY);
		xform123.Menu.keyReleased(Canvas.KEY_NUM6);
	}

	@Test
	public void leversOpenTheDoorAndStartThePlatformSheRides() throws Exception {
		// About 450 ms of walking brings her to the lever in cell (3,2). NUM5 turns it to 57, and
		// its event starts platform 6 moving right.
		Emulator.hold(Canvas.KEY_NUM6, 450);
		Emulator.hold(Canvas.KEY_NUM5, 100);
		assertEquals(57, GameLoop.objectAt(3, 2));
		assertEquals(1, GameLoop.platforms[6].dx);

		xform123.Menu.keyPressed(Canvas.KEY_NUM6);
		// While she stands on it, the platform carries her more than 4 pixels in 10 ticks, and her
		// y stays at 44.
		Emulator.waitFor(() -> GameLoop.standingPlatform == 6);
		xform123.Menu.keyReleased(Canvas.KEY_NUM6);
		int x = Player.posX;
		Emulator.ticks(10);
		assertTrue(Player.posX > x + 4);
		assertEquals(44, Player.posY);
		// She rides at the ferry's front, steps onto the ledge at (13,2) and stays as it turns back.
		xform123.Menu.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> Player.posX + 11 >= GameLoop.platforms[6].x + 36);
		xform123.Menu.keyReleased(Canvas.KEY_NUM6);
		// Once the platform reaches x 239, she walks to x 285 and stays there after it turns back:
		// her x is unchanged and she stands on no platform.
		Emulator.waitFor(() -> GameLoop.platforms[6].x >= 239);
		xform123.Menu.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> Player.posX >= 285);
		xform123.Menu.keyReleased(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> GameLoop.platforms[6].dx < 0);
		x = Player.posX;
		Emulator.ticks(10);
		assertEquals(x, Player.posX);
		assertEquals(-1, GameLoop.standingPlatform);

		// A second lever at (14,2) opens the door in cell (16,2). The object becomes openTileA,
		// and the collision at the cell's centre, (363,55), goes from 1 to 0.
		place(14, 2);
		assertEquals(1, xform123.Game.collisionAt(16 * 22 + 11, 2 * 22 + 11));
		Emulator.hold(Canvas.KEY_NUM5, 100);
		assertEquals(GameLoop.openTileA, GameLoop.objectAt(16, 2));
		assertEquals(0, xform123.Game.collisionAt(16 * 22 + 11, 2 * 22 + 11));
	}

	@Test
	public void aLiftAtFloorLevelCarriesHerUpToTheShelf() throws Exception {
		// The lever at (5,18) sets the lift going. Placed at (1,18), she boards lift 1, rides up
		// to row 15, then walks right until she picks up item B.
		place(5, 18);
		Emulator.hold(Canvas.KEY_NUM5, 100);
		place(1, 18);
		// Lift 1 takes her from the floor on its way up, or else on its next way down.
		Emulator.waitFor(() -> GameLoop.standingPlatform == 1);
		Emulator.waitFor(() -> Player.posY <= 15 * 22);
		xform123.Menu.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> Player.hasItemB);
		xform123.Menu.keyReleased(Canvas.KEY_NUM6);
	}

	@Test
	public void enemiesHurtHerAndTheSwordKillsOneForScore() throws Exception {
		// Standing near the enemies at (18,13) costs her health.
		place(18, 13);
		Emulator.waitFor(() -> Player.health < 10);

		Enemy demon = enemyOfType(1);
		Player.health = 10;
		demon.hit = true;
		Player.facing = 1;
		// Standing 10 pixels left of the demon and facing right puts it within attack's reach:
		// ahead is 10, less than 30, and the y difference is under 22. Five sword taps bring its
		// health to 0. It then shows a death frame and is later removed, adding its points to the
		// score.
		place(demon.x / 22 - 1, demon.y / 22);
		Player.posX = demon.x - 10;
		int enemies = GameLoop.enemyCount;
		for (int i = 0; i < 5; i++) Emulator.hold(Canvas.KEY_NUM5, 100);
		assertEquals(0, demon.health);
		assertTrue(demon.frame >= 26 && demon.frame <= 28 || demon.frame >= 35 && demon.frame <= 37);
		Emulator.waitFor(() -> GameLoop.enemyCount == enemies - 1);
		assertEquals(demon.points, Player.score);
	}

	@Test
	public void pickupsScoreHealAndFillTheInventory() throws Exception {
		// Cell (9,13) gives 10 points and (6,10) heals her to 10. Cells (4,15) and (20,18) hold
		// items B and C; C's cell becomes empty. Both items show as HUD colours at y 120.
		place(9, 13);
		assertEquals(10, Player.score);
		Player.health = 3;
		place(6, 10);
		assertEquals(10, Player.health);
		place(4, 15);
		assertTrue(Player.hasItemB);
		place(20, 18);
		assertTrue(Player.hasItemC);
		assertEquals(0, GameLoop.objectAt(20, 18));
		assertEquals(0x9932CC, pixel(30, 120));
		assertEquals(0x32CD32, pixel(50, 120));
	}

	@Test
	public void sheTransformsAndTheSpiderAndTheThirdFormClimb() throws Exception {
		// Picks up item B, then stands against the column 0 wall, where besideWall holds. NUM0
		// turns her into the spider.
		place(4, 15);
		place(1, 18);
		Player.posX = 22 - Player.hitLeft;
		Emulator.hold(Canvas.KEY_NUM0, 100);
		assertEquals(2, Player.form);
		assertEquals(0x9932CC, pixel(120, 8));
		int y = Player.posY;
		// The spider climbs more than 10 pixels. Six idle ticks later she is still up, because
		// update returns early while she touches a wall.
		Emulator.hold(Canvas.KEY_NUM2, 500);
		assertTrue(Player.posY < y - 10);
		Emulator.ticks(6);
		assertTrue(Player.posY < y - 10);

		Player.hasItemC = true;
		Emulator.hold(Canvas.KEY_NUM0, 100);
		assertEquals(3, Player.form);
		// In form 3 she climbs at (8,12) while NUM2 is held.
		place(8, 12);
		int start = Player.posY;
		xform123.Menu.keyPressed(Canvas.KEY_NUM2);
		Emulator.waitFor(() -> Player.posY < start - 10);
		xform123.Menu.keyReleased(Canvas.KEY_NUM2);
	}

	@Test
	public void specialSkipsFormsWithoutTheirItem() {
		// Without B or C, special stays at 1. With only C it goes 1 to 3 and back to 1. With both
		// it goes 1, 2, 3. From 2 without C it falls back to 1.
		Player player = GameLoop.player;
		Player.hasItemB = false;
		Player.hasItemC = false;
		player.special();
		assertEquals(1, Player.form);
		Player.hasItemC = true;
		player.special();
		assertEquals(3, Player.form);
		player.special();
		assertEquals(1, Player.form);
		Player.hasItemB = true;
		player.special();
		player.special();
		assertEquals(3, Player.form);
		Player.hasItemC = false;
		Player.form = 2;
		player.special();
		assertEquals(1, Player.form);
	}

	@Test
	public void pauseShowsTheResumeMenuAndItsFirstItemGoesBack() throws Exception {
		// The pound key pauses: the menu opens at status 5 with resume allowed, and the game
		// stops. Resuming leaves her x unchanged and keeps the tile and game images loaded.
		Emulator.hold(Canvas.KEY_NUM6, 300);
		xform123.Menu.keyPressed(Canvas.KEY_POUND);
		Emulator.waitFor(() -> MenuCanvas.menuActive);
		xform123.Menu.keyReleased(Canvas.KEY_POUND);
		assertTrue(MenuCanvas.canResume);
		assertEquals(5, MenuCanvas.menuStatus);
		assertFalse(GameLoop.gameActive);
		int x = Player.posX;
		Emulator.choose(xform123.MenuMainResume[0]);
		Emulator.waitFor(() -> GameLoop.gameActive);
		assertFalse(MenuCanvas.menuActive);
		assertEquals(x, Player.posX);
		assertTrue(xform123.ImgTile[0] != null && xform123.ImgGame[10] != null);
	}

	@Test
	public void minimumGraphicsDrawsTheMapInFlatFills() throws Exception {
		// Graphics are put back to MAX before the assertion, so a failure cannot leave minimum
		// graphics for the tests that follow.
		xform123.m_Graphics = xform123.GRAPHICS_MIN;
		Emulator.ticks(2);
		int open = pixel(Player.posX - GameLoop.cameraX + 30, Player.posY - GameLoop.cameraY + 25);
		xform123.m_Graphics = xform123.GRAPHICS_MAX;
		assertEquals(8320, open);
	}


	@Test
	public void reachingTheExitEndsTheDemoAndKeepsTheScore() throws Exception {
		// Reaching cell (18,2) ends the demo and returns to the main menu, and her score becomes
		// the top record.
		Player.score = 123;
		place(18, 2);
		Emulator.waitFor(() -> MenuCanvas.menuActive);
		assertEquals(1, MenuCanvas.menuStatus);
		assertEquals(123, xform123.m_Record_Score[0]);
	}
}
