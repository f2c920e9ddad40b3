import java.lang.reflect.Field;

/** Test only: runs TestMidlet in MicroEmulator headless and reads the game's statics. */
final class Emulator {
    private static Object midlet;

    static synchronized Object start() throws Exception {
        if (midlet == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
                            "--appclasspath", System.getProperty("game.classes", "target/classes") + java.io.File.pathSeparator + "target/test-classes",
                            "TestMidlet" });
                }
            });
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 20000;
            while ((midlet = System.getProperties().get("game.midlet")) == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        return midlet;
    }

    static Object get(String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass("GameUtil").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int v;
        while ((v = ((Integer) get(name)).intValue()) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return v;
    }
}
