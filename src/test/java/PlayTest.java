import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The play screen: walking about, doors, the city map and the clock. */
@RunWith(MidletRunner.class)
public class PlayTest {
    /**
     * The player is always unit 0.
     */
    static Unit hero() {
        return Game.units[0];
    }

    // From home through the door to the street.
    static void toStreet() throws Exception {
        Phone.newGame();
        Phone.hold(49, 18);
        Phone.hold(51, 4);
        // The fire presses go through a door only when one is in reach, so the walk must end on
        // it.
        assertTrue(World.doorIndex >= 0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.until(8, 0);
        Phone.frames(2);
        assertEquals(9, Game.location);
    }

    @Test
    public void theArrowsWalkAndWallsAndFurnitureStopThePlayer() throws Exception {
        Phone.newGame();
        // 1 walks along the map's x to the side wall, which stops the player on tile (1, 4).
        Phone.hold(49, 20);
        assertEquals(1, hero().position[0] >> 8);
        // Positions count 256 per tile, so 4 << 8 | 128 is 1152, the middle of tile row 4.
        assertEquals(4 << 8 | 128, hero().position[1]);
        int[] start = {hero().position[0], hero().position[1]};
        Phone.hold(Phone.RIGHT, 8);
        // The right arrow moves along both axes at once: x grows while y shrinks.
        assertTrue(hero().position[0] > start[0] && hero().position[1] < start[1]);
        // Up: the bed at tile (2, 2) holds the player's y, the side wall then their x, on (1, 3).
        Phone.hold(Phone.UP, 30);
        assertEquals(1, hero().position[0] >> 8);
        assertEquals(3, hero().position[1] >> 8);
    }

    @Test
    public void peopleStopThePlayerAndWalkAndTheCameraFollowsIntoTheOtherHalf() throws Exception {
        toStreet();
        Unit npc = Game.units[1];
        int camera = World.cameraX;
        // The other character walks its waypoints meanwhile.
        int walker = Game.units[2].position[0];
        // Along y towards the standing character at (5, 2): the player stops a tile short.
        Phone.hold(57, 8);
        Phone.hold(51, 8);
        Phone.hold(57, 40);
        // Stopped means at least a tile (256) short in x, or on another tile row.
        assertTrue(npc.position[0] - hero().position[0] >= 256 || hero().position[1] >> 8 != npc.position[1] >> 8);
        Phone.hold(54, 30);
        Phone.hold(57, 60);
        Phone.frames(20);
        assertTrue(World.cameraX > camera);
        assertTrue(Game.units[2].position[0] != walker);
    }

    @Test
    public void aDoorLeadsOutAndBackIn() throws Exception {
        toStreet();
        assertEquals(0, World.doorIndex);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.until(8, 0);
        Phone.frames(2);
        assertEquals(1, Game.location);
        assertEquals(3, World.doorIndex);
    }

    @Test
    public void theCityMapTakesThePlayerElsewhereAndTheTripTakesTime() throws Exception {
        toStreet();
        Phone.hold(57, 5);
        Phone.hold(51, 20);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(15, Game.state);
        // To district 4, where location 32 is open by day, 90 minutes away.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(141 + 32, Game.menuEntries[0]);
        long time = World.gameTime;
        Phone.press(Phone.FIRE);
        Phone.until(8, 0);
        assertEquals(32, Game.location);
        assertTrue(World.gameTime - time >= 90 * World.MINUTE);
    }

    @Test
    public void theClockRunsDaysAndNightsAndCooldowns() throws Exception {
        Phone.newGame();
        long time = World.gameTime;
        long cooldown = Unit.cooldowns[24];
        Phone.frames(100);
        // A hundred frames run more than three game minutes.
        assertTrue(World.gameTime > time + 3 * World.MINUTE);
        assertTrue(Unit.cooldowns[24] < cooldown);
        assertFalse(World.isNight());
        // The second day at 23:00. dayIndex counts days from 0, and storyState[2] is expected to
        // hold the hour, 23.
        World.gameTime = World.DAY + 23 * World.HOUR;
        Phone.frames(2);
        assertTrue(World.isNight());
        assertEquals(1, World.dayIndex);
        assertEquals(23, World.storyState[2]);
    }
}
