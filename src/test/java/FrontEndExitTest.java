/*
 * Starts its own MIDlet and walks from the intro to the main menu's exit prompt. It checks that
 * '2' and right soft both return to the menu, then answers '1' and checks that the MIDlet, its
 * loop thread and the static image archive are gone. The second test runs after the MIDlet has
 * ended and reads the settings stores left behind: ArmorSys with first-start values, and no
 * Armor_config since options were never opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A MIDlet of its own that the front end's exit ends (J11), and the settings stores it leaves (J49). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndExitTest {
    static ArmorCanvas menu() {
        return (ArmorCanvas) Emulator.current();
    }

    @BeforeClass
    public static void startMidlet() {
        Emulator.start();
    }

    @Test
    public void j11_exitPromptGoesBackOnNoAndEndsTheMidletOnYes() {
        // Taken before the exit, because MIDletBridge no longer returns this MIDlet once it has
        // ended.
        Armor armor = (Armor) MIDletBridge.getCurrentMIDlet();
        assertTrue("the intro", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return menu().screenState >= 0;
            }
        }, 15000));
        Emulator.press(Emulator.FIRE);
        // UP wraps the cursor from New game to Exit, the only row where '3' opens the exit prompt
        // (state 4).
        Emulator.press(Emulator.UP);
        Emulator.press('3');
        assertEquals("the exit prompt", 4, menu().screenState);
        assertTrue(FrontEndTest.shown().endsWith("Do you exit\nthe game?\n1.YES\n2.NO\n"));
        Emulator.press('2');
        assertEquals("'2' goes back", 3, menu().screenState);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("right soft goes back", 3, menu().screenState);
        Emulator.press(Emulator.FIRE);
        // The release can fail once the MIDlet and its display are gone; pressToEnd swallows that.
        FrontEndTest.pressToEnd('1');
        assertTrue("the MIDlet ends", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Armor);
            }
        }, 5000));
        assertFalse("its loop has ended", armor.thread.isAlive());
        assertNull("destroyApp released the archive", Armor.imageArchive);
    }

    @Test
    public void j49_theMenuCreatesArmorSysWithDefaultsAndOnlyOptionsWriteArmorConfig() {
        assertArrayEquals("sound 0, speed 4, vibration 1", new byte[] {0, 4, 1}, Emulator.record("ArmorSys"));
        assertNull("options never opened", Emulator.record("Armor_config"));
    }
}
