import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The play screen: walking about, doors, the city map and the clock. */
@RunWith(MidletRunner.class)
public class PlayTest {
    static Unit hero() {
        return Game.units[0];
    }

    // From home through the door to the street.
    static void toStreet() throws Exception {
        Phone.newGame();
        Phone.hold(49, 18);
        Phone.hold(51, 4);
        assertTrue(World.doorIndex >= 0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.until(8, 0);
        Phone.frames(2);
        assertEquals(9, Game.location);
    }

    @Test
    public void theArrowsWalkAndWallsStopThePlayer() throws Exception {
        Phone.newGame();
        int[] start = {hero().position[0], hero().position[1]};
        Phone.hold(Phone.RIGHT, 8);
        assertTrue(hero().position[0] > start[0] && hero().position[1] < start[1]);
        // Up goes towards the back walls (x 0 and y 0) and stops in front of them.
        Phone.hold(Phone.UP, 80);
        assertTrue(hero().position[0] > 256 && hero().position[1] > 256);
        assertEquals(0, World.tileAt(hero().position[0], hero().position[1]) & 1);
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
        assertTrue(World.gameTime > time + 3 * World.MINUTE);
        assertTrue(Unit.cooldowns[24] < cooldown);
        assertFalse(World.isNight());
        World.gameTime = World.DAY + 23 * World.HOUR;
        Phone.frames(2);
        assertTrue(World.isNight());
        assertEquals(1, World.dayIndex);
        assertEquals(23, World.storyState[2]);
    }

    @Test
    public void theMinuteTickTurnsTheDayAtMidnight() throws Exception {
        Phone.newGame();
        World.gameTime = World.DAY - World.MINUTE;
        World.drawHud(null, true);
        assertEquals(0, World.dayIndex);
        World.gameTime += 2 * World.MINUTE;
        World.drawHud(null, true);
        assertEquals(1, World.dayIndex);
        assertEquals(0, World.storyState[2]);
    }

    @Test
    public void aGateHoldsThePointsInsideItOnly() throws Exception {
        toStreet();
        int[] p = {64 - World.cameraX, 100 - World.cameraY};
        int right = World.findGateAt(p);
        p[0] -= 1;
        int left = World.findGateAt(p);
        assertTrue(right >= 0 && left >= 0 && right != left);
        p[0] = -200 - World.cameraX;
        assertEquals(-1, World.findGateAt(p));
    }

    @Test
    public void aBlockedTileStopsAMove() throws Exception {
        Phone.newGame();
        assertTrue(World.areaBlocked(128, 3 << 8, 127));
        assertFalse(World.areaBlocked(3 << 8 | 128, 4 << 8 | 128, 127));
        hero().setPosition(384, 4 << 8 | 128);
        hero().move(-768, 0, 4, 0);
        assertEquals(384, hero().position[0]);
    }
}
