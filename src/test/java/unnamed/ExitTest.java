package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pack.KillerVirus;

/** Job 14, in a JVM of its own: the main menu's exit row ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitRowEndsTheMidlet() {
        start();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof KillerVirus);
        press(-1);
        assertEquals(5, MenuScreen.state);
        press(53);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof KillerVirus), 3000);
    }
}
