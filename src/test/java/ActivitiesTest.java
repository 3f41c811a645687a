import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** What the player does in play: activities, talking, messages, the phone, gifts, the shop. */
@RunWith(MidletRunner.class)
public class ActivitiesTest {
    static Unit hero() {
        return Game.units[0];
    }

    // Frames until the play mode is m and settled, at most 200.
    static void waitMode(int m) throws Exception {
        for (int i = 0; i < 200 && (Game.mode != m || Game.nextMode != -1 || Game.frameCounter < 3); i++) {
            Phone.frame();
        }
    }

    // At home, in front of the tv, its menu open.
    static void tvMenu() throws Exception {
        Phone.newGame();
        Phone.hold(57, 5);
        Phone.hold(51, 12);
        assertEquals(1, World.selectedObject);
        Phone.press(Phone.FIRE);
        waitMode(3);
    }

    // Chooses the first entry of the four-way menu and runs the action to its end.
    static void doFirstAction() throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 300 && !(Game.mode == 0 && Game.nextMode == -1 || Game.mode == 17); i++) {
            Phone.frame();
        }
    }

    @Test
    public void anActivityCostsTakesTimeChangesStatsAndThenCoolsDown() throws Exception {
        tvMenu();
        assertEquals(2, Game.menuSize);
        long time = World.gameTime;
        int fun = hero().stats[21];
        doFirstAction();
        assertEquals(45, hero().stats[35]);
        assertEquals(fun + 5, hero().stats[21]);
        assertTrue(World.gameTime >= time + 30 * World.MINUTE);
        Phone.readMessages();
        // Again at once: refused with a message, nothing paid.
        Phone.press(Phone.FIRE);
        waitMode(3);
        doFirstAction();
        assertEquals(1, Unit.messageQueue.size());
        assertEquals(45, hero().stats[35]);
    }

    @Test
    public void anActivityAgainAfterItsCooldownRuns() throws Exception {
        tvMenu();
        doFirstAction();
        Phone.readMessages();
        World.gameTime += 31 * World.MINUTE;
        Phone.press(Phone.FIRE);
        waitMode(3);
        doFirstAction();
        assertEquals(40, hero().stats[35]);
    }

    @Test
    public void anActivityThePlayerCannotPayForIsRefused() throws Exception {
        tvMenu();
        hero().stats[35] = 3;
        long time = World.gameTime;
        doFirstAction();
        assertEquals(3, hero().stats[35]);
        assertEquals("T434", Unit.messageQueue.elementAt(0));
        assertTrue(World.gameTime < time + 5 * World.MINUTE);
    }

    @Test
    public void anEffectListChangesExactlyTheStatsItNames() throws Exception {
        Phone.newGame();
        int[] before = (int[]) hero().stats.clone();
        // The tv's cost record: money -5, stat 21 +5.
        int end = World.applyEffects(hero(), World.costTable, World.actionCosts[1] + 6, false, false);
        assertEquals(World.actionCosts[1] + 6 + 7, end);
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i] + (i == 35 ? -5 : i == 21 ? 5 : 0), hero().stats[i]);
        }
        assertEquals(5, World.applyEffects(hero(), World.costTable, World.actionCosts[1] + 6, false, true));
    }

    @Test
    public void aQuestionIsAskedAndAnswered() throws Exception {
        Phone.newGame();
        Unit.showQuestion("T728", (byte) 1);
        waitMode(33);
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertNull(Unit.questionText);
        // Answer yes to question 1 pays 10 and says so.
        assertEquals(40, hero().stats[35]);
        assertEquals(1, World.storyState[12]);
        Phone.readMessages();
        assertEquals(0, Unit.messageQueue.size());
        assertEquals(0, Game.mode);
    }
}
