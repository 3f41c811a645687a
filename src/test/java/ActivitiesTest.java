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

    // In the street next to the character who stands there (unit 1), the talk menu open.
    static Unit talkInStreet() throws Exception {
        PlayTest.toStreet();
        Phone.hold(57, 8);
        Phone.hold(51, 8);
        Phone.hold(57, 20);
        assertEquals(1, World.targetEntity);
        Phone.press(Phone.FIRE);
        waitMode(7);
        Phone.press(Phone.FIRE);
        waitMode(4);
        return Game.units[1];
    }

    // From the top talk menu: topic child of top (0 up, 1 left, 2 right, 3 down), its answer read.
    static String topic(int top, int child) throws Exception {
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN};
        Phone.press(keys[top], Phone.FIRE);
        waitMode(4);
        Phone.press(keys[child], Phone.FIRE);
        waitMode(13);
        String answer = Unit.currentText;
        Phone.press(Phone.FIRE, Phone.FIRE);
        // Back to the top menu, through any messages the talk brought.
        for (int i = 0; i < 200 && (Game.mode != 4 || Game.nextMode != -1 || Game.frameCounter < 3); i++) {
            if (Game.mode == 17 && Game.frameCounter > 4 || Game.mode == 7 && Game.frameCounter > 2) {
                Phone.press(Phone.FIRE);
            }
            Phone.frame();
        }
        return answer;
    }

    @Test
    public void talkingAnswersChangesTheLikingAndAskingOutAddsAContact() throws Exception {
        Unit npc = talkInStreet();
        assertEquals(-10, npc.stats[39]);
        assertEquals("T601", topic(0, 0));
        assertEquals(0, npc.stats[39]);
        topic(1, 0);
        topic(1, 1);
        assertEquals(20, npc.stats[39]);
        // Liked now: the ask-out answer, and a contact.
        assertEquals("T608", topic(2, 0));
        assertEquals(35, npc.stats[39]);
        assertEquals(1, Unit.contacts[0]);
        // The right soft key on the top menu ends the talk.
        Phone.press(Phone.SOFT_RIGHT);
        waitMode(0);
        assertEquals(0, Game.menuLevel);
    }

    @Test
    public void aCharacterWhoLikesThePlayerALotGivesAGiftCard() throws Exception {
        Unit npc = talkInStreet();
        npc.stats[39] = 55;
        int top = hero().stats[6];
        boolean card = false;
        int gift = -1;
        Phone.press(Phone.RIGHT, Phone.FIRE);
        waitMode(4);
        Phone.press(Phone.UP, Phone.FIRE);
        for (int i = 0; i < 300 && !(card && Game.mode == 4); i++) {
            if (Game.mode == 8 && Game.frameCounter >= 5) {
                card = true;
                gift = hero().stats[6];
                Phone.press(Phone.FIRE);
            } else if ((Game.mode == 13 || Game.mode == 17) && Game.frameCounter > 4 || Game.mode == 7 && Game.frameCounter > 2) {
                Phone.press(Phone.FIRE);
            }
            Phone.frame();
        }
        assertTrue(card);
        // The gift was a new top, now in the wardrobe; the player still wears the old one.
        assertTrue(gift != top);
        assertTrue(Unit.findItem(gift, -1) >= 0);
        assertEquals(top, hero().stats[6]);
    }
}
