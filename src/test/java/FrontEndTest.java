import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end: logo and intro, main menu and its entries (jobs J01-J12). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    static ArmorCanvas menu() {
        return (ArmorCanvas) Emulator.current();
    }

    @BeforeClass
    public static void startMidlet() {
        Emulator.start();
    }

    @Test
    public void j01_logoAndIntroRunThenKeySkipsToMenu() {
        assertTrue("the intro reaches its title", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return menu().screenState == 2;
            }
        }, 15000));
        Emulator.press(Emulator.FIRE);
        assertEquals("main menu", 3, menu().screenState);
    }
}
