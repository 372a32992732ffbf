/*
 * Drives the game's menus on the headless phone by pressing keys, then reads the game's static
 * fields and label calls through Phone's reflection to check what each press changed. Most
 * on-phone tests start a fresh emulator through menu(), which reaches the main menu in the first
 * language, so their presses count from the menu's starting cursor. Screens are checked by the
 * number MainCanvas holds in screen. The last two tests call LudoGame directly on the tests' own
 * classes, with no phone, to check the bounds on the player counts and the typing of names key by
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The new-game set-up, player names, options, rules, help and the settings kept across a restart,
 * through MainCanvas's key handling; and the rules of the player counts and of typing names.
 */
public class MenuTest {
    /**
     * Starts a new phone, which first ends any phone a test before left running, and goes to the
     * main menu in the first language of the list.
     */
    private static Phone menu() throws Exception {
        return Phone.start().toMenu(0);
    }

    @Test
    public void newGameSetUpChangesCountsOpensNamesAndGoesBack() throws Exception {
        Phone phone = menu();
        // FIRE on the menu's starting entry opens screen 60, whose rows the later presses walk one
        // DOWN at a time.
        phone.press(Phone.FIRE);
        assertEquals(60, phone.screen());
        // Raising the humans to 2 leaves the computers at 2, so the total stays within four; the
        // counts test below shows 1+3 becoming 2+2 the same way.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(2, phone.getInt("LudoGame", "humanCount"));
        assertEquals(2, phone.getInt("LudoGame", "computerCount"));
        // With two humans, RIGHT on the computer row gives 0: a count that would push the total
        // past four goes round to zero, as setComputerCount does in the counts test.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(0, phone.getInt("LudoGame", "computerCount"));
        // The third row down opens screen 61, where labels 63 and 64 are the first two players'
        // default names.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(61, phone.screen());
        assertEquals("Silvia", phone.call("LudoGame", "menuLabel", 63));
        assertEquals("Gregor", phone.call("LudoGame", "menuLabel", 64));
        // Each UP and FIRE goes back one screen; back on the main menu the cursor is on index 2
        // again.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(60, phone.screen());
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(1, phone.screen());
        assertEquals(2, phone.getInt("MainCanvas", "menuIndex"));
    }

    @Test
    public void playerNameIsTypedWithTheDigitKeysAndAnEmptiedNameIsNotKept() throws Exception {
        Phone phone = menu();
        // FIRE opens the set-up, three DOWNs and FIRE open the names on 61, and DOWN with FIRE
        // opens the editor for the first name, labelled 63.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(63, phone.screen());
        // Two presses of '5' and four of '3' give "kD": repeats of one key step through that key's
        // letters, and a different key starts the next letter.
        phone.press('5', '5', '3', '3', '3', '3');
        // FIRE stores the name in customNames[0] and returns to 61, whose label then shows it.
        phone.press(Phone.FIRE);
        assertEquals(61, phone.screen());
        assertEquals("kD", ((String[]) phone.get("LudoGame", "customNames"))[0]);
        assertEquals("kD", phone.call("LudoGame", "menuLabel", 63));

        // The first key replaces the stored name, LEFT deletes that letter again, and FIRE on the
        // empty name leaves "kD" stored.
        phone.press(Phone.FIRE, '7', Phone.LEFT, Phone.FIRE);
        assertEquals("kD", ((String[]) phone.get("LudoGame", "customNames"))[0]);
        // '#' also ends the edit and returns to 61, keeping the single letter typed with '2'.
        phone.press(Phone.FIRE, '2', '#');
        assertEquals(61, phone.screen());
        assertEquals("a", ((String[]) phone.get("LudoGame", "customNames"))[0]);
    }

    @Test
    public void optionsToggleAndTheLanguageChangesTheLabels() throws Exception {
        Phone phone = menu();
        // The third row of the main menu opens the options on 80; each FIRE there flips the flag
        // of the row under the cursor, and its label follows the flag.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(80, phone.screen());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt("MainCanvas", "soundDisabled"));
        assertEquals("Sound off", phone.call("LudoGame", "menuLabel", 10));
        // The next three rows flip turnBoard and showHints to 0 and fastComputers to 1.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.getInt("LudoGame", "turnBoard"));
        assertEquals(0, phone.getInt("LudoGame", "showHints"));
        assertEquals(1, phone.getInt("LudoGame", "fastComputers"));
        assertEquals("Fast computers on", phone.call("LudoGame", "menuLabel", 83));
        // The fifth row opens the language list on 12; picking its second entry returns to the
        // options, whose labels then read in that language.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(12, phone.screen());
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(80);
        assertEquals("Regeln", phone.call("LudoGame", "menuLabel", 84));
        assertEquals("Ton aus", phone.call("LudoGame", "menuLabel", 10));
        // Two rows above the row the language list returned to, FIRE opens the rules on 84.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(84, phone.screen());
    }

    @Test
    public void rulesToggleAndTheirHintsShowScrollAndClose() throws Exception {
        Phone phone = menu();
        // Reaches the rules on 84 by the same path the options test ends with.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(84, phone.screen());
        // FIRE turns on the rule under the cursor and DOWN moves on, so optionBits[rule] reads 1
        // after each pair of presses for all five rules.
        for (int rule = 0; rule < 5; rule++) {
            phone.press(Phone.FIRE, Phone.DOWN);
            assertEquals(1, ((byte[]) phone.get("LudoGame", "optionBits"))[rule]);
        }
        // Back on the fifth rule, its hint shows once ruleHintTimer reaches 30; the box lines
        // joined with spaces equal the text stored under key mi4.
        phone.press(Phone.UP);
        phone.waitFor("LudoGame", "ruleHintTimer", 30);
        assertEquals(phone.call("Text", "get", "mi4"), phone.boxText().replace('\n', ' '));
        // DOWN past the five rules lands on index 5; FIRE there drops ruleHintTimer below 25 and
        // leaves the fifth rule on.
        phone.press(Phone.DOWN);
        assertEquals(5, phone.getInt("MainCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        assertTrue(phone.getInt("LudoGame", "ruleHintTimer") < 25);
        assertEquals(1, ((byte[]) phone.get("LudoGame", "optionBits"))[4]);
        // The next row returns to the options with the cursor at index 7.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(80, phone.screen());
        assertEquals(7, phone.getInt("MainCanvas", "menuIndex"));
    }


    @Test
    public void helpPageScrollsTurnsPagesAndReturns() throws Exception {
        Phone phone = menu();
        // The second row of the main menu opens help on screen 3; menuInit back at 0 marks the
        // page as set up, and scrollPos is a public field of the dialog box.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, phone.screen());
        phone.waitFor("LudoGame", "menuInit", (byte) 0);
        Object box = phone.get("LudoGame", "dialogBox");
        Field scroll = box.getClass().getField("scrollPos");
        // DOWN and UP scroll by one line, while RIGHT jumps forward by more than two lines and
        // LEFT goes back by more than one, so page turns move farther than line steps.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, scroll.getInt(box));
        phone.press(Phone.UP);
        assertEquals(1, scroll.getInt(box));
        phone.press(Phone.RIGHT);
        int turned = scroll.getInt(box);
        assertTrue(turned > 2);
        phone.press(Phone.LEFT);
        assertTrue(scroll.getInt(box) < turned - 1);
        // FIRE leaves help for the main menu with the cursor on the help row, index 3.
        phone.press(Phone.FIRE);
        phone.waitForScreen(1);
        assertEquals(3, phone.getInt("MainCanvas", "menuIndex"));
    }

    @Test
    public void optionsRulesNamesAndLanguageAreKeptAcrossARestart() throws Exception {
        // Starts in the second language; the presses below turn sound and board turning off, turn
        // on the first rule, raise the humans to two, name the first player "a" and end with Quit.
        Phone phone = Phone.start().toMenu(1);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, '2', Phone.FIRE);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        // restart waits for the MIDlet to save and end, then starts a new class loader on the same
        // home folder, so every value read after it came back from the record stores.
        Phone again = phone.restart();
        assertEquals("Deutsch", again.call("Text", "selected"));
        assertEquals(1, again.getInt("MainCanvas", "soundDisabled"));
        assertEquals(0, again.getInt("LudoGame", "turnBoard"));
        assertEquals(1, ((byte[]) again.get("LudoGame", "optionBits"))[0]);
        assertEquals(2, again.getInt("LudoGame", "humanCount"));
        assertEquals("a", ((String[]) again.get("LudoGame", "customNames"))[0]);
    }

    @Test
    public void playerCountsKeepAHumanAndTwoToFourPlayers() throws Exception {
        // Runs without a phone: for each start with at least one human and two to four players, it
        // moves the humans or the computers by one each way and checks that a human and two to
        // four players remain.
        Phone local = Phone.local();
        for (byte humans = 1; humans <= 4; humans++) {
            for (byte computers = 0; humans + computers <= 4; computers++) {
                if (humans + computers < 2) {
                    continue;
                }
                // change / 2 turns -2 and 2 into a step of one on the computers, so -1 and 1 move
                // the humans and -2 and 2 the computers.
                for (int change : new int[]{-1, 1, -2, 2}) {
                    local.set("LudoGame", "humanCount", humans);
                    local.set("LudoGame", "computerCount", computers);
                    if (Math.abs(change) == 1) {
                        local.call("LudoGame", "setHumanCount", (byte) (humans + change));
                    } else {
                        local.call("LudoGame", "setComputerCount", (byte) (computers + change / 2));
                    }
                    int h = local.getInt("LudoGame", "humanCount");
                    int c = local.getInt("LudoGame", "computerCount");
                    // The message names the start, the change and the result, such as "1+3 by 1:
                    // 2+2", for the failing case.
                    String from = humans + "+" + computers + " by " + change + ": " + h + "+" + c;
                    assertTrue(from, h >= 1 && h + c >= 2 && h + c <= 4 && c >= 0);
                }
            }
        }
        // From 1+3, two humans make the computers give way to 2; with two humans, asking for three
        // computers gives 0 rather than a total of five.
        local.set("LudoGame", "humanCount", (byte) 1);
        local.set("LudoGame", "computerCount", (byte) 3);
        local.call("LudoGame", "setHumanCount", (byte) 2);
        assertEquals(2, local.getInt("LudoGame", "computerCount"));
        local.call("LudoGame", "setComputerCount", (byte) 3);
        assertEquals(0, local.getInt("LudoGame", "computerCount"));
    }

    @Test
    public void typingCyclesAKeysLettersStopsAtSixAndDeletes() throws Exception {
        Phone local = Phone.local();
        // keyLetters is filled with the usual phone letters for keys 2 to 9, so the results below
        // don't rest on the letters the game loads; 50 to 57 are the character codes of '2' to
        // '9'.
        String[] letters = (String[]) local.get("LudoGame", "keyLetters");
        String[] given = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        System.arraycopy(given, 0, letters, 0, 8);
        local.set("LudoGame", "nameInitPending", true);
        local.set("LudoGame", "lastKey", 0);
        // With nameInitPending set and lastKey 0, the first '2' gives just "a"; repeats of '2'
        // step to b, then c, and back to a in the same place.
        assertEquals("a", local.call("LudoGame", "typeNameKey", 50));
        assertEquals("b", local.call("LudoGame", "typeNameKey", 50));
        local.call("LudoGame", "typeNameKey", 50);
        assertEquals("a", local.call("LudoGame", "typeNameKey", 50));
        // A different key, '3', adds a new letter instead of changing the last one.
        assertEquals("ad", local.call("LudoGame", "typeNameKey", 51));
        // -1 removes the last letter; the answer carries a trailing underscore, down to "_" once
        // the name is empty.
        assertEquals("a_", local.call("LudoGame", "typeNameKey", -1));
        assertEquals("_", local.call("LudoGame", "typeNameKey", -1));
        // Keys '4' to '9' add g, j, m, p, t and w, six letters, and commitName answers them
        // without the underscore.
        for (int key = 52; key < 58; key++) {
            local.call("LudoGame", "typeNameKey", key);
        }
        assertEquals("gjmptw", local.call("LudoGame", "commitName"));
    }
}
