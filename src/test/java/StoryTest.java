import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The story's own flows: the intro, the status line, the savings and the date. */
@RunWith(MidletRunner.class)
public class StoryTest {
    @Test
    public void theIntroPlaysItsStepsAndMessagesAtItsPlaceThenGoesHome() throws Exception {
        Phone.boot();
        Phone.toMenu();
        Phone.choose(0);
        Phone.until(17, -2);
        Phone.frames(2);
        Phone.press(Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE);
        Phone.until(8, 67);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < 300 && Game.mode != 17; i++) {
            Phone.frame();
        }
        // Step 30 of the intro's place, the player held in its pose.
        assertEquals(36, Game.location);
        assertEquals(30, Game.eventParams[6]);
        assertEquals("T742", Unit.messageQueue.elementAt(0));
        assertEquals("T743", Unit.messageQueue.elementAt(1));
        Phone.intro();
        assertEquals(1, Game.location);
    }
}
