/*
 * Chooses the seventh main menu item once the menu is up, then waits until the emulator's current
 * MIDlet is no longer the game's own instance.
 */
import static org.junit.Assert.assertNotSame;


import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Emulator.start();
		Emulator.waitFor(() -> !MenuCanvas.running);
		Emulator.choose(xform123.MenuMain[6]);
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != xform123.Instance);
		assertNotSame(xform123.Instance, MIDletBridge.getCurrentMIDlet());
	}
}
