import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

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

    /**
     * Reads one pixel as an ARGB int; a scan length of 1 fits the one-entry buffer.
     */
    static int rgb(Image image, int x, int y) {
        int[] c = new int[1];
        image.getRGB(c, 0, 1, x, y, 1, 1);
        return c[0];
    }

    @Test
    public void aCharacterReactsWithinItsRangeAndShowsItsOverlayInReach() throws Exception {
        PlayTest.toStreet();
        Image screen = Image.createImage(240, 320);
        // The frames that follow draw through Phone.g into this image, whose pixels are read
        // below.
        Phone.g = screen.getGraphics();
        Unit npc = Game.units[1];
        // Four tiles away the standing character stands; next to the player it cheers, its icon
        // over its head.
        Phone.frames(3);
        assertEquals(0, npc.memory[2]);
        Phone.hold(57, 8);
        Phone.hold(51, 8);
        Phone.hold(57, 20);
        assertEquals(3, npc.memory[2]);
        Image alone = Image.createImage(240, 320);
        npc.body.draw(alone.getGraphics());
        int[] b = npc.body.getBounds();
        // Bounds count 256 per pixel, so the two edges are added and shifted by 9 to halve and
        // scale: 2560 and 5120 give pixel 15.
        int x = (b[0] + b[2]) >> 9;
        int y = (b[1] + b[3]) >> 9;
        // The screen matches the body drawn alone at its centre, so nothing covers the character
        // there.
        assertEquals(rgb(alone, x, y), rgb(screen, x, y));
    }

    @Test
    public void theOneTalkedToPlaysItsAnswerAndEachRowOfAListItsOwnTopic() throws Exception {
        int actor = ActivitiesTest.talkInStreet().memory[5];
        Actor npc = Game.actors[actor];
        // Top 0, its list, the third row.
        Phone.press(Phone.UP, Phone.FIRE);
        ActivitiesTest.waitMode(4);
        Phone.press(Phone.LEFT, Phone.FIRE);
        ActivitiesTest.waitMode(16);
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Pressed and released by hand, so fire is held for exactly one frame.
        Phone.game.keyPressed(Phone.FIRE);
        Phone.frame();
        Phone.game.keyReleased(Phone.FIRE);
        // Capped at 20 frames, so a mode that never comes fails the assert below instead of
        // hanging.
        for (int i = 0; i < 20 && Game.mode != 12; i++) {
            Phone.frame();
        }
        assertEquals(World.npcAnim, npc.anim);
        ActivitiesTest.waitMode(13);
        assertEquals("T607", Unit.currentText);
    }

    @Test
    public void theDecorationPreviewOfTheHomeLeavesThePlayerAtTheCounter() throws Exception {
        ActivitiesTest.shop(0, 38);
        // Walls and floor of the second home, then back out of the shop.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < 60 && Game.mode != 53; i++) {
            Phone.frame();
        }
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        Phone.choose(2);
        Phone.until(8, 0);
        Phone.frames(2);
        assertEquals(9, Game.location);
        assertEquals(2, World.selectedObject);
    }

    @Test
    public void onTheStreetsGroundAboveBit14ThePlayerMovesInMode91() throws Exception {
        PlayTest.toStreet();
        // Down to the street's front row, then along it to (3, 5).
        Phone.hold(55, 12);
        Phone.hold(57, 12);
        assertEquals(3, Game.units[0].position[0] >> 8);
        assertEquals(91, Unit.moveMode);
    }

    @Test
    public void aFullTopBarShowsTheIconsOfLayouts27And29() throws Exception {
        Phone.newGame();
        Image screen = Image.createImage(240, 320);
        Phone.g = screen.getGraphics();
        // The whole bar is drawn every 40 frames; icons 39 and 40 stand at its top left.
        Phone.frames(45);
        Image alone = Image.createImage(240, 320);
        // The icons sit at x 4 and 24; the checked pixels are 13 across into each, at y 15.
        Game.sprites[1].paintFrame(alone.getGraphics(), 39, 0, 4, 0, 0, 0, 0);
        Game.sprites[1].paintFrame(alone.getGraphics(), 40, 0, 24, 0, 0, 0, 0);
        assertEquals(rgb(alone, 17, 15), rgb(screen, 17, 15));
        assertEquals(rgb(alone, 37, 15), rgb(screen, 37, 15));
    }
}
