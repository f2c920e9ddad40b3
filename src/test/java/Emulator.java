import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test only: runs TestMidlet in MicroEmulator headless, once a test run, and drives the game as a
 * player would: keys go to the main canvas, and the game's statics are read back.
 */
final class Emulator {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', SELECT = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Object midlet;

    static synchronized Object start() throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclasspath", "target/classes" + java.io.File.pathSeparator + "target/test-classes", "TestMidlet" });
            long end = System.currentTimeMillis() + 20000;
            while ((midlet = System.getProperties().get("game.midlet")) == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        return midlet;
    }

    /**
     * Starts the game again as the MIDlet does after the splash (initMain): the start-up loads
     * read the record stores anew.
     */
    static void restart() throws Exception {
        call(midlet, "initMain");
        frames(1);
    }

    static Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field("GameUtil", name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field("GameUtil", name).set(null, value);
    }

    /** Calls a method of the game's, static when target is a class name; ints, booleans and objects as given. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class : args[i] instanceof Character ? char.class : args[i].getClass();
        }
        while (!hasMethod(c, name, types)) {
            c = c.getSuperclass();
        }
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof String ? null : target, args);
    }

    private static boolean hasMethod(Class c, String name, Class[] types) {
        try {
            c.getDeclaredMethod(name, types);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static Object make(String type) throws Exception {
        return type(type).newInstance();
    }

    /**
     * Stops the game's own frame thread and lets the test run the frames, 64 ms each, with the
     * same per-frame driver (GameUtil.runFrame), so that a test sees every frame.
     */
    static void takeClock() throws Exception {
        start();
        if (get("gameThread") != Thread.currentThread()) {
            Thread.sleep(300);
            call("GameUtil", "stopGame", Boolean.TRUE);
            set("paused", Boolean.FALSE);
            set("dirty", Boolean.FALSE);
            set("interrupted", Boolean.FALSE);
            set("demoRunning", Boolean.FALSE);
            set("gameThread", Thread.currentThread());
        }
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("GameUtil", "runFrame", 64);
        }
    }

    /** Presses and releases a key on the main canvas, then runs the frame that sees it. */
    static void press(int key) throws Exception {
        Object canvas = get("canvas");
        Method down = canvas.getClass().getDeclaredMethod("keyPressed", new Class[] { int.class });
        Method up = canvas.getClass().getDeclaredMethod("keyReleased", new Class[] { int.class });
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, new Object[] { Integer.valueOf(key) });
        up.invoke(canvas, new Object[] { Integer.valueOf(key) });
        frames(1);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static int state() throws Exception {
        return getInt("currentState");
    }

    /** Runs frames until the game shows state, 400 at most; returns the state it shows. */
    static int waitFor(int state) throws Exception {
        for (int i = 0; i < 400 && state() != state; i++) {
            frames(1);
        }
        return state();
    }

    /** Brings the game to its main menu: through the boot the first time, else back from where it is. */
    static void mainMenu() throws Exception {
        takeClock();
        if (state() < 14 || state() == 53) {
            waitFor(53);
            press(SELECT);
            waitFor(55);
            press(SELECT);
            waitFor(14);
            frames(10);
            press(SELECT);
        }
        if (state() == 101) {
            press(LEFT_SOFT);
            waitFor(32);
        }
        if (state() == 32) {
            // Quit, from the pause menu.
            press(UP);
            press(SELECT);
            waitFor(33);
            press(SELECT);
            waitFor(45);
        }
        for (int i = 0; i < 5 && state() != 22; i++) {
            press(RIGHT_SOFT);
            frames(2);
        }
        waitFor(22);
        frames(5);
    }

    /** Selects the main menu's entry with this text. */
    static void open(String text) throws Exception {
        mainMenu();
        String[] items = (String[]) get("menuItems");
        int i = 0;
        while (!items[i].equals(text)) {
            i++;
        }
        int from = getInt("frameStamp");
        press(i > from ? DOWN : UP, Math.abs(i - from));
        press(SELECT);
    }
}
