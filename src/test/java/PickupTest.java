import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    static final int POUND = 35;

    @Test
    public void pickupsAddAChargeFifteenRoundsAndAKeyAndAChargeHeals() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // A new game starts with 3 charges, 10 in the clip, 20 in reserve and no key.
        assertEquals(3, Game.stat("healCharges"));
        // The healing pickup (slot 4) at (136, 40), then the ammo pickup (slot 5) at (152, 40).
        Game.placeAndWait(128, 40);
        Game.walk(Game.RIGHT, () -> Game.stat("healCharges") == 4);
        assertTrue(inactive(4));
        Game.walk(Game.RIGHT, () -> Game.stat("ammo") == 35);
        assertEquals(10, Game.stat("clipAmmo"));
        assertTrue(inactive(5));
        // The key (slot 6) in the closed room at (48, 116).
        Game.placeAndWait(48, 106);
        Game.walk(Game.DOWN, () -> Game.stat("keyCount") == 1);
        assertTrue(inactive(6));

        // With the meter full, pound spends nothing.
        Game.press(POUND);
        assertEquals(4, Game.stat("healCharges"));
        // The boss at (320, 150) lunges at a player 40 pixels away and takes 10 off the meter.
        Game.placeAndWait(280, 150);
        assertTrue(Game.waitFor(() -> Game.meter() == 90));
        // Away from it, pound spends a charge: 90 + 40 stops at 100.
        Game.placeAndWait(200, 24);
        Game.press(POUND);
        assertEquals(3, Game.stat("healCharges"));
        assertEquals(100, Game.meter());
    }

    private static boolean inactive(int slot) throws Exception {
        Object actor = Game.actor(slot);
        return Game.field(actor, "inactive").getBoolean(actor);
    }
}
