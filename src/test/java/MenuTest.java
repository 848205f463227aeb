/*
 * Drives the emulated main menu with key taps and checks its screens, the options screen and the
 * single record that holds the scores and settings. All tests share one emulator started once for
 * the class, so each must leave the menu as it found it; @Before brings it back to status 1.
 * Private state is read by reflection: the sound object here and the menu items and cursor through
 * Emulator.selected. Tests that change scores or settings end with setDefault.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	/**
	 * Taken before the menu settles, because the logo image is dropped afterwards, as the first
	 * test asserts.
	 */
	static boolean logoFirst;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		logoFirst = MenuCanvas.menuStatus == 0 && xform123.ImgLogo != null;
		Emulator.waitFor(() -> !MenuCanvas.running);
	}

	@Before
	public void mainMenu() {
		// Help, records and about go back on any key. The options screen, status 3, leaves only
		// through its fourth item, which the options test shows returns to status 1.
		if (MenuCanvas.menuStatus != 1) Emulator.press(Canvas.KEY_NUM1);
		if (MenuCanvas.menuStatus == 3) Emulator.choose(xform123.MenuOption[3]);
		assertEquals(1, MenuCanvas.menuStatus);
	}

	/**
	 * The private static sound field holds the music object; it is null while sound is off.
	 */
	static Object music() throws Exception {
		java.lang.reflect.Field sound = xform123.class.getDeclaredField("sound");
		sound.setAccessible(true);
		return sound.get(null);
	}

	@Test
	public void startShowsTheLogoThenTheMainMenuWithMusic() throws Exception {
		assertTrue(logoFirst);
		assertNull(xform123.ImgLogo);
		assertNotNull(xform123.ImgStart);
		assertEquals(xform123.MenuMain[0], Emulator.selected());
		assertNotNull(music());
	}

	@Test
	public void arrowsAndDigitsCycleTheSevenItemsBothWays() {
		// From item 0, -3 wraps back to item 6 and -4 steps forward to 0, so NUM6 reaches 1. Two
		// NUM4 presses go 1, 0, 6, and seven NUM6 presses come round to 6 again. Three more reach
		// item 2, which -5 selects, opening screen 2. -6 leaves it, and -7 selects the item three
		// NUM6 presses reach, opening screen 4.
		Emulator.press(-3);
		assertEquals(xform123.MenuMain[6], Emulator.selected());
		Emulator.press(-4);
		Emulator.press(Canvas.KEY_NUM6);
		assertEquals(xform123.MenuMain[1], Emulator.selected());
		Emulator.press(Canvas.KEY_NUM4);
		Emulator.press(Canvas.KEY_NUM4);
		assertEquals(xform123.MenuMain[6], Emulator.selected());
		for (int i = 0; i < 7; i++) Emulator.press(Canvas.KEY_NUM6);
		assertEquals(xform123.MenuMain[6], Emulator.selected());
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(-5);
		assertEquals(2, MenuCanvas.menuStatus);
		Emulator.press(-6);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(-7);
		assertEquals(4, MenuCanvas.menuStatus);
	}

	@Test
	public void helpRecordsAndAboutGoBackOnAnyKey() {
		// Items 2, 3 and 5 open screens 2, 4 and 6. Each puts MenuHelp into the menu items with
		// the cursor on its first line, and the star key returns to the main menu.
		String[] items = {xform123.MenuMain[2], xform123.MenuMain[3], xform123.MenuMain[5]};
		int[] screens = {2, 4, 6};
		for (int i = 0; i < items.length; i++) {
			Emulator.choose(items[i]);
			assertEquals(screens[i], MenuCanvas.menuStatus);
			assertEquals(xform123.MenuHelp[0], Emulator.selected());
			Emulator.press(Canvas.KEY_STAR);
			assertEquals(1, MenuCanvas.menuStatus);
		}
	}

	@Test
	public void optionsSwitchSoundResetRecordsCycleGraphicsAndSave() throws Exception {
		Emulator.choose(xform123.MenuMain[4]);
		assertEquals(3, MenuCanvas.menuStatus);
		// On the sound item, NUM5 toggles m_Sound, relabels the item and drops or rebuilds the
		// music object.
		Emulator.press(Canvas.KEY_NUM5);
		assertFalse(xform123.m_Sound);
		assertEquals("<ЗВУК ВЫКЛЮЧЕН>", Emulator.selected());
		assertNull(music());
		Emulator.press(Canvas.KEY_NUM5);
		assertTrue(xform123.m_Sound);
		assertEquals("<ЗВУК ВКЛЮЧЕН>", Emulator.selected());
		assertNotNull(music());

		// One score is set by hand, so the reset has something to clear; all eight entries read
		// zero afterwards.
		xform123.m_Record_Score[2] = 77;
		Emulator.choose(xform123.MenuOption[1]);
		assertArrayEquals(new int[8], xform123.m_Record_Score);

		// NUM5 cycles the graphics setting from middle to minimum to maximum, and the third press
		// brings it back to middle.
		Emulator.choose(xform123.MenuOption[2]);
		assertEquals("<СРЕДНЯЯ>", Emulator.selected());
		assertEquals(xform123.GRAPHICS_MIDDLE, xform123.m_Graphics);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(xform123.GRAPHICS_MIN, xform123.m_Graphics);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals("<МАКСИМАЛЬНАЯ>", Emulator.selected());
		assertEquals(xform123.GRAPHICS_MAX, xform123.m_Graphics);
		Emulator.press(Canvas.KEY_NUM5);

		// Forcing MAX and then calling Read brings back MIDDLE, which proves that leaving through
		// this item saved the settings.
		Emulator.choose(xform123.MenuOption[3]);
		assertEquals(1, MenuCanvas.menuStatus);
		xform123.m_Graphics = xform123.GRAPHICS_MAX;
		xform123.Read();
		assertEquals(xform123.GRAPHICS_MIDDLE, xform123.m_Graphics);
	}

	@Test
	public void settingsAndScoresReadBackFromTheOneRecord() throws Exception {
		// Each saveRecord call inserts the score and writes the record with the settings current
		// at that moment. The fields changed afterwards are not saved, so Read must restore the
		// saved values.
		xform123.m_Sound = false;
		xform123.m_Graphics = xform123.GRAPHICS_MIN;
		xform123.saveRecord(40);
		xform123.saveRecord(90);
		xform123.m_Sound = true;
		xform123.m_Graphics = xform123.GRAPHICS_MAX;
		xform123.m_Record_Score[0] = 0;

		RecordStore store = RecordStore.openRecordStore("xform123", false);
		// The record holds seven scores, highest first, then the sound flag, the graphics value
		// and a zero int: 7 * 4 + 1 + 4 + 4 = 37 bytes.
		assertEquals(1, store.getNumRecords());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		int[] scores = {90, 40, 0, 0, 0, 0, 0};
		for (int score : scores) out.writeInt(score);
		out.writeBoolean(false);
		out.writeInt(xform123.GRAPHICS_MIN);
		out.writeInt(0);
		assertArrayEquals(expected.toByteArray(), store.getRecord(1));

		xform123.Read();
		assertFalse(xform123.m_Sound);
		assertEquals(xform123.GRAPHICS_MIN, xform123.m_Graphics);
		assertEquals(90, xform123.m_Record_Score[0]);
		// Restores the defaults so that later tests start from the default scores and settings.
		xform123.setDefault();
	}

	@Test
	public void saveRecordKeepsTheScoresSortedAndDropsTheLowest() {
		// Seven scores fill the table. 35 goes in between 40 and 30 and pushes 1 off the end,
		// while 0 is below the lowest score, 5, and leaves the table unchanged. Read then shows
		// that 5 was stored as the last entry.
		xform123.setDefault();
		int[] scores = {50, 40, 30, 20, 10, 5, 1};
		for (int score : scores) xform123.saveRecord(score);
		xform123.saveRecord(35);
		xform123.saveRecord(0);
		assertArrayEquals(new int[] {50, 40, 35, 30, 20, 10, 5}, java.util.Arrays.copyOf(xform123.m_Record_Score, 7));
		xform123.Read();
		assertEquals(5, xform123.m_Record_Score[6]);
		xform123.setDefault();
	}
}
