import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the MIDlet in the emulator without a window, once a JVM, and presses its keys. */
final class Emulator {

	static void start() throws Exception {
		File jad = File.createTempFile("xform123", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		out.write("Phone: 5555\nCode: ORDER42\nCost: 9 EUR\n".getBytes("UTF-8"));
		out.close();
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "--device", "device/device.xml", "xform123"});
		waitFor(() -> xform123.Menu != null && xform123.Menu.isShown());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Waits until a started game has loaded its level and runs. */
	static void waitForPlay() throws InterruptedException {
		waitFor(() -> GameLoop.player != null && !GameLoop.loading && GameLoop.gameActive);
	}

	/** Presses and releases a key, as a tap in the menus. */
	static void press(int keyCode) {
		xform123.Menu.keyPressed(keyCode);
		xform123.Menu.keyReleased(keyCode);
	}

	/** Holds a key for millis and at least two game ticks, then lets two more ticks see it go. */
	static void hold(int keyCode, int millis) throws InterruptedException {
		xform123.Menu.keyPressed(keyCode);
		Thread.sleep(millis);
		ticks(2);
		xform123.Menu.keyReleased(keyCode);
		ticks(2);
	}

	static void ticks(int count) throws InterruptedException {
		int end = GameLoop.frameCounter + count;
		waitFor(() -> GameLoop.frameCounter >= end);
	}

	/** Moves the menu cursor to item and selects it. */
	static void choose(String item) {
		for (int i = 0; i < 10 && !item.equals(selected()); i++) press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
	}

	static String selected() {
		try {
			java.lang.reflect.Field items = MenuCanvas.class.getDeclaredField("menuItems");
			java.lang.reflect.Field index = MenuCanvas.class.getDeclaredField("selectedIndex");
			items.setAccessible(true);
			index.setAccessible(true);
			return ((String[]) items.get(null))[index.getInt(null)];
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}
}
