/*
 * Drives the menu screens by key presses and checks the scene ids, choice prompts and stored
 * settings that follow. Each test starts from the title, scene 0, on the one game that Phone keeps
 * for the whole run. Several tests change a value in memory and then call loadRecord, to prove
 * that an earlier key press already saved it. Two tests reach into the help view's private fields
 * through reflection. As the presses show, scene 1 is the main menu, 2 the settings, 3 the records
 * and 4 the help.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScreensTest {
    @Before
    public void onTheTitle() throws Exception {
        Phone.start();
        // Returning to scene 0 leaves behind whatever scene the previous test ended on.
        Phone.scene(0);
    }

    @Test
    public void titleAsksBeforeExitAndNoReturns() throws Exception {
        // On the title, SOFT_RIGHT asks to exit; the second SOFT_RIGHT answers No.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.CHOICE, Phone.integer("state"));
        assertArrayEquals(new String[] {"Exit application?"}, (String[]) Phone.get("choiceItems"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MAIN, Phone.integer("state"));
        assertEquals(0, Phone.integer("sceneId"));
        // Answering No leaves the game running.
        assertTrue(((Boolean) Phone.get("running")).booleanValue());
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() throws Exception {
        // The first FIRE leaves the title for the main menu; the second chooses the menu's first
        // entry.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("Start Game opens the match settings", 6, Phone.integer("sceneId"));
        Phone.press(Phone.SOFT_RIGHT);
        // Entries 1 to 3 of the main menu open these scenes in order.
        int[] screens = {2, 3, 4};
        for (int i = 0; i < screens.length; i++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(screens[i], Phone.integer("sceneId"));
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(1, Phone.integer("sceneId"));
            // The cursor is back on the first entry after each return, so this loop walks down i +
            // 1 entries and the next iteration's DOWN lands one further, e.g. two here after scene
            // 3, then DOWN makes three.
            for (int down = 0; down <= i; down++) {
                Phone.press(Phone.DOWN);
            }
        }
        // One more DOWN after the loop reaches entry 4, Exit.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertArrayEquals("Exit asks first", new String[] {"Exit application?"}, (String[]) Phone.get("choiceItems"));
        // No returns to the main menu, and a further SOFT_RIGHT goes back to the title.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(0, Phone.integer("sceneId"));
    }

    @Test
    public void soundAndVolumeChangeWithLeftAndRightAndAreSavedAtOnce() throws Exception {
        Phone.scene(2);
        int sound = Phone.option("soundItem");
        // The sound option has two values, so RIGHT turns 0 into 1 and 1 into 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1 - sound, Phone.option("soundItem"));
        Phone.press(Phone.DOWN, Phone.LEFT);
        int volume = Phone.option("volumeItem");
        ((OptionSelector) Phone.get("soundItem")).setIndex(sound);
        ((OptionSelector) Phone.get("volumeItem")).setIndex(4 - volume);
        // Both options were just changed in memory only, so loadRecord has to bring back what the
        // key presses stored.
        Phone.invoke("loadRecord");
        assertEquals("the saved sound", 1 - sound, Phone.option("soundItem"));
        assertEquals("the saved volume", volume, Phone.option("volumeItem"));
    }

    @Test
    public void defaultSettingsAndResetGameActOnlyOnYes() throws Exception {
        Phone.scene(2);
        ((OptionSelector) Phone.get("volumeItem")).setIndex(0);
        // Each array is read only once, so the checks below rely on the reset clearing these same
        // arrays.
        int[] counts = (int[]) Phone.get("recordCounts");
        int[] best = (int[]) Phone.get("bestScores");
        counts[5] = 3;
        best[1] = 4200;

        // Two DOWN presses from the top entry reach Default settings.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new String[] {"Default settings?"}, (String[]) Phone.get("choiceItems"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No keeps the volume", 0, Phone.option("volumeItem"));
        // FIRE asks again, and SOFT_LEFT answers Yes.
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        // The default volume is 3.
        assertEquals("Yes restores the default volume", 3, Phone.option("volumeItem"));
        assertEquals("and returns to the main menu", 1, Phone.integer("sceneId"));

        Phone.scene(2);
        // UP from the top entry reaches Reset all records.
        Phone.press(Phone.UP, Phone.FIRE);
        assertArrayEquals(new String[] {"Reset all records?"}, (String[]) Phone.get("choiceItems"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No keeps the records", 3, counts[5]);
        assertEquals(4200, best[1]);
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals("Yes clears the tallies", 0, counts[5]);
        assertEquals("and the best scores", 0, best[1]);
        // Resetting the records returns to the title, while Default settings returned to the main
        // menu.
        assertEquals(0, Phone.integer("sceneId"));
    }

    @Test
    public void recordsScrollWithinTheirRows() throws Exception {
        Phone.scene(3);
        // UP at the top keeps the offset at 0.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.integer("recordsOffset"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.integer("recordsOffset"));
        // DOWN is pressed each frame until the last offset; with 36 rows and five shown, that is
        // 36 - 5 = 31.
        Phone.await("the last rows", 10000, Phone.DOWN, () -> Phone.integer("recordsOffset") == 31);
        // One more DOWN must not go past 31.
        Phone.press(Phone.DOWN);
        assertEquals("the last five of the 36 rows", 31, Phone.integer("recordsOffset"));
        // FIRE leaves the records for the main menu.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.integer("sceneId"));
    }

    @Test
    public void helpOpensAPageScrollsItAndGoesBackToTheSceneThatOpenedIt() throws Exception {
        Phone.scene(1);
        // From the main menu, three DOWN presses reach Help.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, Phone.integer("sceneId"));
        ScrollTextView help = (ScrollTextView) Phone.get("helpView");
        // Entry 3 of the help list is the Calls page.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("a text page", "Calls", title(help));
        Phone.press(Phone.DOWN);
        assertTrue("the page scrolls", integer(help, "scrollOffset") > 0);
        // SOFT_RIGHT on a page returns to the list with the cursor on that page's entry. A second
        // SOFT_RIGHT leaves help for the scene that opened it, here scene 1.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the list", "Help", title(help));
        assertEquals("on the page's entry", 3, integer(help, "cursor"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.integer("sceneId"));
    }

    @Test
    public void aHelpPageOfMoreThan128RowsOpens() throws Exception {
        Phone.scene(4);
        ScrollTextView help = (ScrollTextView) Phone.get("helpView");
        // The children of entry 4 are replaced by one text node of 200 rows, built as one row
        // followed by 199 more joined by newlines.
        XmlNode page = help.root.children[4];
        XmlNode text = new XmlNode();
        text.type = 2;
        text.parent = page;
        text.text = "row";
        for (int i = 1; i < 200; i++) {
            text.text += "\nrow";
        }
        page.children = new XmlNode[] {text};
        // Four DOWN presses reach entry 4.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The state staying MAIN shows that no error screen opened for a page of more than 128
        // rows.
        assertEquals("no error screen", Phone.MAIN, Phone.integer("state"));
        assertEquals(200, integer(help, "lineCount"));
    }

    private static String title(ScrollTextView view) throws Exception {
        // title is private in ScrollTextView, so it is read through reflection.
        java.lang.reflect.Field field = ScrollTextView.class.getDeclaredField("title");
        field.setAccessible(true);
        return (String) field.get(view);
    }

    private static int integer(ScrollTextView view, String name) throws Exception {
        // Reads any int field of the view by name, e.g. scrollOffset or cursor.
        java.lang.reflect.Field field = ScrollTextView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(view);
    }

    @Test
    public void starTogglesSoundOnAnySceneAndSavesIt() throws Exception {
        int sound = Phone.option("soundItem");
        // STAR flips the sound on the title, and again below on scene 3.
        Phone.press(Phone.STAR);
        assertEquals(1 - sound, Phone.option("soundItem"));
        Phone.scene(3);
        Phone.press(Phone.STAR);
        assertEquals(sound, Phone.option("soundItem"));
        ((OptionSelector) Phone.get("soundItem")).setIndex(1 - sound);
        // After the option is flipped in memory, loadRecord must restore the value that STAR
        // stored.
        Phone.invoke("loadRecord");
        assertEquals("saved", sound, Phone.option("soundItem"));
    }

    @Test
    public void hidingPausesAndAKeyResumesWithTheSoundSettingKept() throws Exception {
        Phone.scene(2);
        ((OptionSelector) Phone.get("soundItem")).setIndex(1);
        // Hiding sets paused and turns the sound option to 0.
        Phone.invoke("hideNotify");
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        assertEquals("sound is off while hidden", 0, Phone.option("soundItem"));
        // Showing again brings back sound 1 and opens the pause screen with Resume as its first
        // line.
        Phone.invoke("showNotify");
        Phone.await("the pause screen", () -> Phone.integer("state") == Phone.PAUSED);
        assertEquals("Resume", Phone.get("msgLine1"));
        assertEquals(1, Phone.option("soundItem"));
        // FIRE leaves the pause for the scene that was open, the settings.
        Phone.press(Phone.FIRE);
        assertEquals(Phone.MAIN, Phone.integer("state"));
        assertEquals(2, Phone.integer("sceneId"));
    }

    @Test
    public void settingsAndRecordsSurviveARestart() throws Exception {
        ((OptionSelector) Phone.get("levelItem")).setIndex(4);
        ((int[]) Phone.get("recordCounts"))[30] = 7;
        ((int[]) Phone.get("bestScores"))[0] = 51000;
        // The save comes first. initDefaults and resetDefaults then put defaults in memory, so
        // loadRecord alone must bring back level 4, tally 7 and best score 51000.
        Phone.invoke("saveRecord");
        Phone.invoke("initDefaults");
        Phone.invoke("resetDefaults");
        Phone.invoke("loadRecord");
        assertEquals(4, Phone.option("levelItem"));
        assertEquals(7, ((int[]) Phone.get("recordCounts"))[30]);
        assertEquals(51000, ((int[]) Phone.get("bestScores"))[0]);
    }
}
