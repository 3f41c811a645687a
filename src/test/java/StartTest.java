import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The front end and a game's start, save and continue, as a player goes through them. */
@RunWith(MidletRunner.class)
public class StartTest {
    @Test
    public void startGoesThroughTheSoundPromptAndTitleToTheMenu() throws Exception {
        Phone.boot();
        assertNotNull(Game.font);
        // The left soft key answers the sound prompt with sound on.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GLoftMMN.soundEnabled);
        assertEquals(5, Game.state);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(6, Game.state);
        // New game, more games, options, help, credits, exit: no save yet, so no continue.
        assertEquals(6, Game.menuInfo[1]);
        assertEquals(3, Game.menuEntries[0]);
    }

    @Test
    public void aNewGameMakesTheCharacterAndStartsAtHome() throws Exception {
        Phone.boot();
        Phone.toMenu();
        Phone.choose(0);
        Phone.until(17, -2);
        Phone.frames(2);
        Unit hero = Game.units[0];
        // Right switches stats[0] from 1 to 0; saved() later uses stats[0] to pick the unit sheet.
        assertEquals(1, hero.stats[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, hero.stats[0]);
        // Row 1, key 5 starts typing the name: 2 is A, 2 2 is B, then 3 is D and 4 is G; the
        // left soft key ends it.
        Phone.press(Phone.DOWN, 53, 50, 50, 51, 52);
        Phone.frames(20);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("BDG", Game.playerName);
        // Row 3 (hair style) and row 6 (hair colour) to the right.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(1, hero.stats[4]);
        assertEquals(10, hero.stats[5]);
        Phone.press(Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE);
        Phone.until(8, 67);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(1, World.storyState[29]);
        Phone.intro();
        assertEquals(1, Game.location);
        assertEquals("BDG", Game.playerName);
        assertTrue(hero.isActive());
        // At the home's start, the middle of tile (3, 4).
        assertEquals(3 << 8 | 128, hero.position[0]);
        assertEquals(4 << 8 | 128, hero.position[1]);
    }

    // What a save keeps, as text.
    static String saved() {
        Unit hero = Game.units[0];
        StringBuffer out = new StringBuffer();
        // Time counts only in thousands, so a small drift between save and continue doesn't show
        // unless it crosses a thousand.
        out.append(Game.location).append(' ').append(hero.stats[35]).append(' ').append(World.gameTime / 1000).append(' ')
                .append(hero.position[0]).append(',').append(hero.position[1]).append(' ').append(Game.playerName);
        for (int i = 0; i < 32; i++) {
            out.append(' ').append(World.storyState[i]);
        }
        for (int i = 0; i < 3; i++) {
            out.append(" c").append(Unit.contacts[i]);
        }
        // The player's look, pixel by pixel: its parts in the player's own colours.
        Image[] look = Game.unitSheets[hero.stats[0]].imageCache[hero.memory[15]];
        for (int f = 0; f < look.length; f++) {
            int[] pixels = new int[look[f].getWidth() * look[f].getHeight()];
            look[f].getRGB(pixels, 0, look[f].getWidth(), 0, 0, look[f].getWidth(), look[f].getHeight());
            // A hash per frame is enough to tell whether the look came back.
            out.append(' ').append(java.util.Arrays.hashCode(pixels));
        }
        // Unit 3 joined the party with stats[39] set to 30, and that value must survive the save
        // too.
        return out.append(" s39=").append(Game.units[3].stats[39]).toString();
    }

    // A restarted MIDlet continuing the saved game.
    public static String continued() throws Exception {
        Phone.boot();
        Phone.toMenu();
        assertEquals(7, Game.menuInfo[1]);
        Phone.choose(1);
        Phone.until(8, 0);
        assertFalse(World.continueGame);
        return saved();
    }

    @Test
    public void aSavedGameContinuesAfterARestart() throws Exception {
        Phone.newGame();
        Phone.hold(49, 10);
        Unit.addToParty(Game.units[3]);
        Game.units[3].stats[39] = 30;
        Game.units[0].changeStat(35, 123);
        World.storyState[7] = 5;
        // The pause menu's second row saves, after a question that starts on yes.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(32, Game.mode);
        Phone.choose(1);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.until(8, 0);
        String before = saved();
        // Runs continued() on the class that MidletRunner.load returns; its text must equal the
        // one taken before the restart.
        String after = (String) MidletRunner.load("StartTest").getMethod("continued").invoke(null);
        assertEquals(before, after);
    }

    @Test
    public void aShortSaveIsNotOffered() throws Exception {
        Phone.boot();
        Phone.toMenu();
        // The menu has made the options and save stores; the save's name ends in 0.
        String name = RecordStore.listRecordStores()[0];
        RecordStore store = RecordStore.openRecordStore(name.substring(0, name.length() - 1) + 0, true);
        // A 100-byte record is too short to count as a save, so the menu keeps 6 rows.
        store.addRecord(new byte[100], 0, 100);
        store.closeRecordStore();
        // Help and back builds the menu again.
        Phone.choose(3);
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        assertEquals(6, Game.menuInfo[1]);
    }

    @Test
    public void optionsHelpCreditsAndMoreGamesGoBackToTheMenuAndExitQuits() throws Exception {
        Phone.boot();
        Phone.toMenu();
        // Without a save the rows are: new game, more games, options, help, credits, exit.
        Phone.choose(2);
        assertEquals(19, Game.state);
        boolean sound = GLoftMMN.soundEnabled;
        // Fire flips sound; a row down, fire sets vibration to 1; another row down, fire sets
        // auto-save to 0.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(!sound, GLoftMMN.soundEnabled);
        assertEquals(1, Game.vibration);
        assertEquals(0, Game.autoSaveMode);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, Game.state);
        // These are paired by index: help gives state 21, credits 20 and more games 23, and each
        // returns to 6 on the right soft key.
        int[] screens = {21, 20, 23};
        int[] rows = {3, 4, 1};
        for (int i = 0; i < 3; i++) {
            Phone.frames(2);
            Phone.choose(rows[i]);
            assertEquals(screens[i], Game.state);
            Phone.frames(3);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.frames(2);
            assertEquals(6, Game.state);
        }
        Phone.frames(2);
        Phone.choose(5);
        // Exit asks first: left then fire confirms, leaving state -1.
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(-1, Game.state);
    }

    @Test
    public void hidingThePhonePausesAndShowingItBringsThePauseMenu() throws Exception {
        Phone.newGame();
        long time = World.gameTime;
        // While the game is hidden, the clock stands still through ten frames.
        Phone.game.hideNotify();
        Phone.frames(10);
        assertEquals(time, World.gameTime);
        // Showing it again resumes the clock and opens the pause menu, mode 32.
        Phone.game.showNotify();
        Phone.frames(3);
        assertEquals(32, Game.mode);
        assertTrue(World.gameTime > time);
    }
}
