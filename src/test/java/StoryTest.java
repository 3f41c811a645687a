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
        Phone.startNewGame();
        // Capped at 300 frames, so a missing mode 17 fails the asserts instead of hanging.
        for (int i = 0; i < 300 && Game.mode != 17; i++) {
            Phone.frame();
        }
        // Step 30 of the intro's place, the player held in its pose, the clock stopped at 9:00.
        assertEquals(36, Game.location);
        assertEquals(30, Game.eventParams[6]);
        assertEquals(2, Game.actors[0].anim);
        assertEquals(9 * World.HOUR, World.gameTime);
        assertEquals("T742", Unit.messageQueue.elementAt(0));
        assertEquals("T743", Unit.messageQueue.elementAt(1));
        Phone.intro();
        assertEquals(1, Game.location);
    }

    @Test
    public void aNoteShowsAWhileAndGivesWayAndAnActionsNameShowsWhileItRuns() throws Exception {
        Phone.newGame();
        // Next to the tv, tired (a note, after its message), then hungry (a second note).
        Phone.hold(57, 5);
        Phone.hold(51, 12);
        Game.units[0].changeStat(29, 60);
        Phone.readMessages();
        Game.units[0].changeStat(28, 40);
        Phone.frames(2);
        assertEquals("T801", World.messageQueue.elementAt(0));
        // After 130 frames the tired note has given way to the hungry one.
        Phone.frames(130);
        assertEquals("T798", World.messageQueue.elementAt(0));
        // Watching tv: its name while it runs, gone after.
        Phone.press(Phone.FIRE);
        ActivitiesTest.waitMode(3);
        Phone.press(Phone.FIRE);
        ActivitiesTest.waitMode(5);
        assertEquals("T903", World.messageQueue.elementAt(0));
        ActivitiesTest.waitMode(0);
        assertTrue(World.messageQueue.indexOf("T903") < 0);
    }

    // A restarted MIDlet: the savings and messages once the saved game is continued, then the
    // savings of a new game started from the main menu.
    public static String continuedThenNew() throws Exception {
        Phone.boot();
        Phone.toMenu();
        Phone.choose(1);
        Phone.until(8, 0);
        Phone.frames(4);
        String seen = World.money + " " + Unit.messageQueue.size();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(3);
        ActivitiesTest.yesIn(74);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        // State 6 is the main menu, where the new game starts.
        Phone.until(6, -2);
        Phone.startNewGame();
        Phone.intro();
        return seen + " " + World.money;
    }

    @Test
    public void theSavingsComeBackWithTheSaveAndStartAfreshWithANewGame() throws Exception {
        Phone.newGame();
        // The chapter whose days report the savings; the next morning's report read.
        World.storyState[0] = 30;
        // DAY plus 9 hours is 9:00 on the second day, the next morning.
        World.gameTime = World.DAY + 9 * World.HOUR;
        Phone.frames(2);
        Phone.readMessages();
        // Work at the desk earns 40, then the pause menu saves.
        Phone.hold(55, 8);
        Phone.press(Phone.FIRE);
        ActivitiesTest.waitMode(3);
        ActivitiesTest.doFirstAction();
        assertEquals(40, World.money);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.until(8, 0);
        // "40 0 0" means the 40 earned is kept, no message waits after continuing, and a new game
        // starts at 0.
        assertEquals("40 0 0", MidletRunner.load("StoryTest").getMethod("continuedThenNew").invoke(null));
    }

    @Test
    public void theContactInvitedToADateIsAtThePlaceAndTalks() throws Exception {
        // A contact made by talking, and place 14 open and visited; the phone's invitation there
        // accepted.
        ActivitiesTest.contactInStreet();
        Unit.achieved[14] = 1;
        Unit.achievedSet[14] = false;
        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.frames(3);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.readMessages();
        // Up the street to the city map, to district 5's third place, 14, and up to the contact.
        ActivitiesTest.cityMapFromStreet();
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.until(8, 0);
        assertEquals(14, Game.location);
        Phone.hold(57, 5);
        Phone.hold(51, 6);
        assertEquals(1, World.targetEntity);
        Phone.press(Phone.FIRE);
        ActivitiesTest.waitMode(7);
        assertEquals(7, Game.mode);
    }
}
