import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The scene around the player: who is in reach, how the characters react and talk, and the ground. */
@RunWith(MidletRunner.class)
public class SceneTest {
    @Test
    public void aCharacterWhoWalksUpToThePlayerStandingStillCanBeTalkedTo() throws Exception {
        PlayTest.toStreet();
        // By the end of the walker's route, out of its reach; then it comes by.
        Phone.hold(57, 60);
        Phone.frames(40);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(Game.units[2], Unit.markedUnit);
    }
}
