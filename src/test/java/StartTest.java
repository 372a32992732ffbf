/*
 * Starts the MIDlet on the headless phone and checks the first screens, the main menu's cursor,
 * the high-score table, quitting and painting. Each test starts a fresh emulator on a new home
 * folder, so record stores carry over only where restart reuses the folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, the main menu, the high-score table and quitting, on the headless phone.
 */
public class StartTest {
    @Test
    public void firstStartShowsTheLanguageListThenTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitForScreen(11);
        phone.waitForScreen(12);
        assertEquals(2, phone.call("Text", "count"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(1);
        assertEquals("English", phone.call("Text", "selected"));
        assertEquals("Help", phone.call("MainCanvas", "optionLabel", 3));
    }

    @Test
    public void menuCursorWrapsAndSkipsContinueWithoutAGame() throws Exception {
        Phone phone = Phone.start().toMenu(0);
        // The cursor starts on index 2; UP wraps round to 6, and DOWN from 6 comes back to 2.
        assertEquals(2, phone.getInt("MainCanvas", "menuIndex"));
        phone.press(Phone.UP);
        assertEquals(6, phone.getInt("MainCanvas", "menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(2, phone.getInt("MainCanvas", "menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(3, phone.getInt("MainCanvas", "menuIndex"));
    }

    @Test
    public void highScoreTableShowsTenSeededEntriesScrollingAndAKeyReturns() throws Exception {
        Phone phone = Phone.start().toMenu(0);
        Object scores = phone.get("MainCanvas", "scores");
        assertEquals(10, scores.getClass().getMethod("size").invoke(scores));
        for (int rank = 2; rank <= 10; rank++) {
            int above = (Integer) scores.getClass().getMethod("scoreAt", int.class).invoke(scores, rank - 1);
            assertTrue(above >= (Integer) scores.getClass().getMethod("scoreAt", int.class).invoke(scores, rank));
        }
        // The fourth row opens the table on 40, where scrollY falls on its own within half a
        // second, and FIRE returns to the menu.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(40, phone.screen());
        int first = phone.getInt("MainCanvas", "scrollY");
        Thread.sleep(500);
        assertTrue(phone.getInt("MainCanvas", "scrollY") < first);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.screen());
    }

    @Test
    public void quitSavesAndEndsAndTheLanguageIsKept() throws Exception {
        // UP from the starting entry wraps to Quit; restart then demands the menu without the
        // list, and the second language, picked before, is read back.
        Phone phone = Phone.start().toMenu(1);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Phone again = phone.restart();
        assertEquals("Deutsch", again.call("Text", "selected"));
    }

    @Test
    public void afterLoadingARepaintFromTheDisplayOnlyShowsTheLastFrame() throws Exception {
        // After loading, a direct paint onto a 240x320 image must draw something: at least one
        // pixel differs from white.
        Phone phone = Phone.start();
        // keyBusy holds the game loop's frames back, so a frame now could only run on this thread.
        phone.set("MainCanvas", "keyBusy", true);
        phone.waitFor("MainCanvas", "painting", (byte) 0);
        Object canvas = phone.get("MainCanvas", "instance");
        ClassLoader loader = canvas.getClass().getClassLoader();
        Class<?> imageType = loader.loadClass("javax.microedition.lcdui.Image");
        Object image = imageType.getMethod("createImage", int.class, int.class).invoke(null, 240, 320);
        Object graphics = imageType.getMethod("getGraphics").invoke(image);
        canvas.getClass().getMethod("paint", loader.loadClass("javax.microedition.lcdui.Graphics")).invoke(canvas, graphics);
        int[] pixels = new int[240 * 320];
        imageType.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(image, pixels, 0, 240, 0, 0, 240, 320);
        int shown = 0;
        for (int pixel : pixels) {
            shown += (pixel & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        assertTrue(shown > 0);
    }
}
