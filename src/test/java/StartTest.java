/*
 * Checks the first start: loading ends on the title with its bar full, and one FIRE then opens the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingEndsOnTheTitleAndAKeyOpensTheMainMenu() throws Exception {
        Phone.start();
        assertEquals("the loading bar is full", Phone.integer("loadingSteps"), Phone.integer("loadingStep"));
        assertEquals(0, Phone.integer("sceneId"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.integer("sceneId"));
    }
}
