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
        // Mode alone is not enough: a set nextMode means a switch is still pending, and the
        // caller's next key waits until three frames into the mode.
        for (int i = 0; i < 200 && (Game.mode != m || Game.nextMode != -1 || Game.frameCounter < 3); i++) {
            Phone.frame();
        }
    }

    // At home, in front of the tv, its menu open.
    static void tvMenu() throws Exception {
        Phone.newGame();
        // The frame counts decide where the hero stops; if they no longer reach the tv, the
        // selectedObject check below fails first.
        Phone.hold(57, 5);
        Phone.hold(51, 12);
        assertEquals(1, World.selectedObject);
        Phone.press(Phone.FIRE);
        waitMode(3);
    }

    // Chooses the first entry of the four-way menu and runs the action to its end.
    static void doFirstAction() throws Exception {
        Phone.press(Phone.FIRE);
        // Mode 17 also ends the wait, since a refused action leaves a message on screen instead of
        // returning to play mode 0.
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
        // stats[35], what the player pays with, starts at 50 in a new game; this activity costs 5,
        // leaving 45.
        assertEquals(45, hero().stats[35]);
        assertEquals(fun + 5, hero().stats[21]);
        // The activity moves game time on by at least 30 minutes.
        assertTrue(World.gameTime >= time + 30 * World.MINUTE);
        Phone.readMessages();
        // Again at once: refused with a message, nothing paid.
        Phone.press(Phone.FIRE);
        waitMode(3);
        doFirstAction();
        // The one queued message is the refusal, and 45 unchanged shows nothing was charged.
        assertEquals(1, Unit.messageQueue.size());
        assertEquals(45, hero().stats[35]);
    }

    @Test
    public void anActivityAgainAfterItsCooldownRuns() throws Exception {
        tvMenu();
        doFirstAction();
        Phone.readMessages();
        // After 31 minutes the cooldown is over; the second run costs another 5, so 45 becomes 40.
        World.gameTime += 31 * World.MINUTE;
        Phone.press(Phone.FIRE);
        waitMode(3);
        doFirstAction();
        assertEquals(40, hero().stats[35]);
    }

    @Test
    public void anActivityThePlayerCannotPayForIsRefused() throws Exception {
        tvMenu();
        // 3 is below the activity's cost of 5.
        hero().stats[35] = 3;
        long time = World.gameTime;
        doFirstAction();
        assertEquals(3, hero().stats[35]);
        assertEquals("T434", Unit.messageQueue.elementAt(0));
        // Under 5 minutes passing, against the 30 the activity takes, shows it never ran.
        assertTrue(World.gameTime < time + 5 * World.MINUTE);
    }

    @Test
    public void aCharacterAsksAQuestionAndYesPays() throws Exception {
        PlayTest.toStreet();
        // The walker (role 18, the one who asks question 1) comes by the end of its route.
        Phone.hold(57, 60);
        Phone.frames(40);
        Phone.press(Phone.FIRE);
        waitMode(33);
        assertEquals("T728", Unit.questionText);
        // LEFT then FIRE answers yes, as in yesIn.
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertNull(Unit.questionText);
        // Yes to question 1 pays 10 and says so.
        assertEquals(40, hero().stats[35]);
        assertEquals(1, World.storyState[12]);
        assertEquals("T750", Unit.messageQueue.elementAt(0));
        Phone.readMessages();
        assertEquals(0, Game.mode);
    }

    // In the street next to the character who stands there (unit 1), the talk menu open.
    static Unit talkInStreet() throws Exception {
        PlayTest.toStreet();
        Phone.hold(57, 8);
        Phone.hold(51, 8);
        Phone.hold(57, 20);
        // Unit 1 must be the target; only these frame counts end the walk beside the standing
        // character.
        assertEquals(1, World.targetEntity);
        talk();
        return Game.units[1];
    }

    // Fire on the character in reach, into the top talk menu.
    static void talk() throws Exception {
        Phone.press(Phone.FIRE);
        waitMode(7);
        Phone.press(Phone.FIRE);
        waitMode(4);
    }

    // The right soft key on the top talk menu ends the talk.
    static void endTalk() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        waitMode(0);
    }

    // The character standing in the street made a contact by talking: one topic makes them like
    // the player.
    static void contactInStreet() throws Exception {
        talkInStreet();
        topic(0, 0);
        endTalk();
    }

    // From beside the character standing in the street, up the street and through its door into
    // the city map.
    static void cityMapFromStreet() throws Exception {
        Phone.hold(51, 30);
        Phone.hold(49, 9);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
    }

    // From the top talk menu: topic child of top (0 up, 1 left, 2 right, 3 down), its answer read.
    static String topic(int top, int child) throws Exception {
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN};
        Phone.press(keys[top], Phone.FIRE);
        waitMode(4);
        Phone.press(keys[child], Phone.FIRE);
        // Mode 13 shows the answer; currentText is read there, before FIRE moves on.
        waitMode(13);
        String answer = Unit.currentText;
        Phone.press(Phone.FIRE, Phone.FIRE);
        // Back to the top menu, through any messages the talk brought.
        for (int i = 0; i < 200 && (Game.mode != 4 || Game.nextMode != -1 || Game.frameCounter < 3); i++) {
            // Messages (mode 17) and the character's screen (mode 7) are pressed through only once
            // frameCounter passes 4 and 2 there.
            if (Game.mode == 17 && Game.frameCounter > 4 || Game.mode == 7 && Game.frameCounter > 2) {
                Phone.press(Phone.FIRE);
            }
            Phone.frame();
        }
        return answer;
    }

    @Test
    public void talkingAnswersAndChangesTheLiking() throws Exception {
        Unit npc = talkInStreet();
        // Liking starts at -10: topic (0, 0) brings it to 0, the two topics under left to 20, and
        // the ask-out adds 15 to reach 35.
        assertEquals(-10, npc.stats[39]);
        assertEquals("T601", topic(0, 0));
        assertEquals(0, npc.stats[39]);
        topic(1, 0);
        topic(1, 1);
        assertEquals(20, npc.stats[39]);
        // Liked now: the ask-out answer.
        assertEquals("T608", topic(2, 0));
        assertEquals(35, npc.stats[39]);
        endTalk();
        assertEquals(0, Game.menuLevel);
    }

    @Test
    public void aCharacterWhoLikesThePlayerALotGivesAGiftCard() throws Exception {
        Unit npc = talkInStreet();
        // A liking of 55 is set directly, above the 35 reached by talking.
        npc.stats[39] = 55;
        int top = hero().stats[6];
        boolean card = false;
        int gift = -1;
        Phone.press(Phone.RIGHT, Phone.FIRE);
        waitMode(4);
        Phone.press(Phone.UP, Phone.FIRE);
        // The loop ends only once the card was seen and the top talk menu (mode 4) is back, at
        // most 300 frames.
        for (int i = 0; i < 300 && !(card && Game.mode == 4); i++) {
            if (Game.mode == 8 && Game.frameCounter >= 5) {
                card = true;
                // While the card shows, stats[6] holds the gift; the asserts below show the old
                // top is back afterwards.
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
        // A colour of 0 or more from getOwnedColor means the player owns that top.
        assertTrue(Unit.getOwnedColor(gift, -1) >= 0);
        assertEquals(top, hero().stats[6]);
    }

    @Test
    public void thePhoneShowsItsTabsAndInvitesAndRemovesContacts() throws Exception {
        // Two contacts made by talking: the character standing in the street, then, at place 32
        // (district 4), the one in the room's back corner.
        contactInStreet();
        cityMapFromStreet();
        // These keys lead from the city map into place 32.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.until(8, 0);
        Phone.hold(49, 20);
        Phone.hold(51, 30);
        // Unit 5 is the character in the back corner.
        assertEquals(5, World.targetEntity);
        talk();
        topic(0, 0);
        endTalk();
        // Place 14, open and visited, can be offered for a date.
        Unit.achieved[14] = 1;
        Unit.achievedSet[14] = false;
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT in play opens the phone, state 16; each RIGHT moves one tab on, to mode 26
        // and then mode 27, where the contacts are.
        assertEquals(16, Game.state);
        assertEquals(24, Game.mode);
        Phone.press(Phone.RIGHT);
        assertEquals(26, Game.mode);
        Phone.press(Phone.RIGHT);
        assertEquals(27, Game.mode);
        Phone.frames(3);
        assertTrue(!Game.noContacts);
        // The first contact, on a date at place 14.
        Phone.press(Phone.FIRE);
        assertEquals(77, Game.mode);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // Place entries are numbered 141 plus the place, so place 14 shows as 155 in the first
        // row.
        assertEquals(141 + 14, Game.menuEntries[0]);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.LEFT, Phone.FIRE);
        // storyState[25] marks the date as set and storyState[24] holds its place.
        assertEquals(1, World.storyState[25]);
        assertEquals(14, World.storyState[24]);
        // Back in play with the news; then the second contact, removed.
        assertEquals(8, Game.state);
        Phone.readMessages();
        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.frames(3);
        // DOWN picks the second contact; mode 77 is its menu and mode 78 the question LEFT and
        // FIRE answer yes.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(77, Game.mode);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(78, Game.mode);
        Phone.press(Phone.LEFT, Phone.FIRE);
        // Only the second slot was cleared; the first still holds unit 1, the street character.
        assertEquals(1, Unit.contacts[0]);
        assertEquals(0, Unit.contacts[1]);
    }

    // At the street's counter, through its menu's entry (0 shop, 1 hair salon), into the shop.
    static void shop(int entry, int mode) throws Exception {
        PlayTest.toStreet();
        Phone.hold(57, 11);
        Phone.hold(55, 6);
        // Object 2 is the street's counter.
        assertEquals(2, World.selectedObject);
        Phone.press(Phone.FIRE);
        waitMode(3);
        Phone.press(entry == 0 ? Phone.UP : Phone.LEFT, Phone.FIRE);
        // State 18 with the entry's mode means that screen is up; 40 frames cap the wait.
        for (int i = 0; i < 40 && !(Game.state == 18 && Game.mode == mode); i++) {
            Phone.frame();
        }
        Phone.frames(3);
    }

    // Frames until the shop's mode is m, then answers its question yes.
    static void yesIn(int m) throws Exception {
        // Waiting for questionText keeps LEFT and FIRE from landing before the question is up.
        for (int i = 0; i < 40 && !(Game.mode == m && Unit.questionText != null); i++) {
            Phone.frame();
        }
        Phone.frames(2);
        Phone.press(Phone.LEFT, Phone.FIRE);
    }

    @Test
    public void theShopSellsClothesAndTheSalonRestylesHair() throws Exception {
        shop(0, 38);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(40, Game.mode);
        Phone.press(Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < 40 && Game.mode != 42; i++) {
            Phone.frame();
        }
        Phone.press(Phone.FIRE);
        // Buying asks twice, in modes 43 and 44; its 10 leaves 40 of 50.
        yesIn(43);
        yesIn(44);
        assertEquals(40, hero().stats[35]);
        assertTrue(Unit.getOwnedColor(0, -1) >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(8, 0);
        // Back in location 9, one frame of UP is enough to face the counter again.
        assertEquals(9, Game.location);
        int hair = hero().stats[5];
        Phone.hold(Phone.UP, 1);
        Phone.press(Phone.FIRE);
        waitMode(3);
        Phone.press(Phone.LEFT, Phone.FIRE);
        for (int i = 0; i < 40 && !(Game.state == 18 && Game.mode == 62); i++) {
            Phone.frame();
        }
        Phone.frames(3);
        Phone.press(Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < 40 && Game.mode != 63; i++) {
            Phone.frame();
        }
        Phone.frames(2);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        yesIn(65);
        Phone.until(8, 0);
        // The salon's new style is the next hair value.
        assertEquals(hair + 1, hero().stats[5]);
        // The new colour cost the 10 its question asked.
        assertEquals(30, hero().stats[35]);
    }

    @Test
    public void theWardrobePutsOnClothesThePlayerOwns() throws Exception {
        // Home from the street: along the door's row to the room's front edge, then along that
        // edge to the wardrobe.
        PlayTest.toStreet();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.until(8, 0);
        // Gives the player top 5 in colour 3, so the wardrobe has something to put on.
        Unit.setOwnedColor(5, -1, (byte) 3);
        Phone.hold(57, 40);
        Phone.hold(55, 20);
        assertEquals(4, World.selectedObject);
        Phone.press(Phone.FIRE);
        waitMode(3);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && !(Game.state == 18 && Game.mode == 59); i++) {
            Phone.frame();
        }
        Phone.frames(3);
        assertEquals(2, Game.work[4]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.frames(12);
        assertEquals(5, hero().stats[6]);
        assertEquals(3, hero().stats[7]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(8, 0);
        // Closing the wardrobe leaves the hero at home, location 1.
        assertEquals(1, Game.location);
    }

    @Test
    public void homeDecorationRecoloursFurniture() throws Exception {
        shop(0, 38);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 60 && Game.mode != 47; i++) {
            Phone.frame();
        }
        Phone.frames(3);
        // Kept as a value, so the check below sees whether the purchase changed it.
        byte colour = Game.objectPalettes[0];
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        yesIn(50);
        // 10 paid leaves 40 of 50.
        assertEquals(40, hero().stats[35]);
        assertTrue(Game.objectPalettes[0] != colour);
    }

    @Test
    public void homeDecorationRedoesWallsAndFloor() throws Exception {
        shop(0, 38);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 60 && Game.mode != 53; i++) {
            Phone.frame();
        }
        Phone.frames(3);
        // A copy, not the array itself: if the game changed the array in place, comparing with it
        // would always find equal entries.
        byte[] styles = (byte[]) Game.roomStyles.clone();
        // Wall style and colour, then floor style and colour.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        yesIn(55);
        assertEquals(40, hero().stats[35]);
        // Entries 0 and 2 must both have changed.
        assertTrue(styles[0] != Game.roomStyles[0] && styles[2] != Game.roomStyles[2]);
    }

    @Test
    public void thePauseMenuOpensTheMapOptionsAndGoesBackToTheMainMenu() throws Exception {
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(32, Game.mode);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(15, Game.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(8, 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(2);
        assertEquals(73, Game.mode);
        byte vibration = Game.vibration;
        Phone.press(Phone.DOWN, Phone.FIRE);
        // 1 - vibration flips 0 and 1, so this holds from either starting setting.
        assertEquals(1 - vibration, Game.vibration);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.frames(2);
        assertEquals(32, Game.mode);
        // Main menu, without saving.
        Phone.choose(3);
        yesIn(74);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        // -2 waits for the state alone; state 6 is the main menu.
        Phone.until(6, -2);
        assertEquals(6, Game.state);
    }

    @Test
    public void thePauseMenuExits() throws Exception {
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(4);
        yesIn(74);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // State -1 is the game after exit.
        assertEquals(-1, Game.state);
    }
}
