/*
 * Checks the order screen that follows the demo: its text layout, a five-second key lock, sending
 * the order code, and the way back to the menu. The emulator's JAD supplies the phone number, code
 * and cost that the screen and the SMS use. Rather than waiting out the lock, the tests move
 * purchaseTime back by 5000 ms. The screen is reached both from the menu and by running out of
 * health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class OrderTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitFor(() -> !MenuCanvas.running);
	}

	/**
	 * statusText is a private static field of GameLoop, read by reflection.
	 */
	static String statusText() throws Exception {
		java.lang.reflect.Field text = GameLoop.class.getDeclaredField("statusText");
		text.setAccessible(true);
		return (String) text.get(null);
	}

	@Test
	public void theOrderScreenTextsStandOneUnderAnotherAndThePriceShows() {
		int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		List<Integer> tops = new ArrayList<>();
		String[] last = new String[1];
		// Takes down where each line of text goes; the order screen's other drawing is left out.
		GameLoop.drawPurchase(new Graphics() {
			public void setColor(int rgb) {}
			public void setFont(Font font) {}
			public void fillRect(int x, int y, int width, int height) {}
			public void drawRect(int x, int y, int width, int height) {}
			// The tests keep only the top y and the text of each line.
			public void drawString(String s, int x, int y, int anchor) {
				tops.add(y);
				last[0] = s;
			}
		});
		assertTrue(last[0].endsWith("9 EUR"));
		// Each line starts at least one font height below the one before, so no two lines overlap.
		// The last line ends within the 128-pixel screen.
		for (int i = 1; i < tops.size(); i++) assertTrue(tops.get(i) >= tops.get(i - 1) + lineHeight);
		assertTrue(tops.get(tops.size() - 1) + lineHeight <= 128);
	}

	@Test
	public void theOrderItemLocksKeysForFiveSecondsThenSendsAndGoesBack() throws Exception {
		Emulator.choose(xform123.MenuMain[1]);
		assertTrue(GameLoop.demoOver);
		assertEquals("9 EUR", xform123.Instance.getAppProperty("Cost"));
		// Both keys land within the five-second lock, so neither starts the order nor leaves the
		// screen.
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.press(Canvas.KEY_NUM1);
		assertFalse(GameLoop.orderStarted || GameLoop.exitToMenu);

		GameLoop.purchaseTime -= 5000;
		Emulator.press(Canvas.KEY_NUM0);
		// Once the lock is over, a key sends the SMS. The status text then shows the code and
		// number from the JAD.
		Emulator.waitFor(() -> GameLoop.orderSent);
		assertEquals("Для получения игры отправьте SMS с кодом ORDER42 на номер 5555."
				+ " Для выхода в меню нажмите любую клавишу.", statusText());

		// Any key now returns to the main menu and clears all three order flags. A new game
		// afterwards starts with a score of 0.
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.waitFor(() -> MenuCanvas.menuActive);
		assertEquals(1, MenuCanvas.menuStatus);
		assertFalse(GameLoop.demoOver || GameLoop.orderStarted || GameLoop.orderSent);

		Emulator.choose(xform123.MenuMain[0]);
		Emulator.waitForPlay();
		assertFalse(GameLoop.demoOver);
		assertEquals(0, Player.score);
	}

	@Test
	public void runningOutOfHealthShowsTheOrderScreenAndAnyKeyGoesBack() throws Exception {
		if (MenuCanvas.menuActive) Emulator.choose(xform123.MenuMain[0]);
		Emulator.waitForPlay();
		// Zero health ends the demo within a tick. purchaseTime is stamped then, so it lies less
		// than a second in the past.
		Player.health = 0;
		Emulator.waitFor(() -> GameLoop.demoOver);
		assertTrue(System.currentTimeMillis() - GameLoop.purchaseTime < 1000);
		assertFalse(MenuCanvas.menuActive);
		GameLoop.purchaseTime -= 5000;
		Emulator.press(Canvas.KEY_STAR);
		Emulator.waitFor(() -> MenuCanvas.menuActive);
		assertEquals(1, MenuCanvas.menuStatus);
	}
}
