import java.lang.reflect.Field;

/**
 * Test only: starts the game behind the licence check, with the two calls the splash makes once
 * its check passes, and with scrambleIndex as a finished splash leaves it.
 */
public class TestMidlet extends Game_TST_2P {
    protected void startApp() {
        try {
            Field f = GameUtil.class.getDeclaredField("scrambleIndex");
            f.setAccessible(true);
            f.setInt(null, 1);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        initMain();
        showMain();
        System.getProperties().put("game.midlet", this);
    }
}
