import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start shows the splash, which checks the game's licence package and,
 * once that passes, calls initMain() and showMain().
 */
public class Game_TST_2P extends MIDlet {
    private boolean started;

    protected void startApp() {
        if (started) {
            GameUtil.resumeGame();
            return;
        }
        started = true;
        new GameUtil(this, 0).startThread();
    }

    protected void pauseApp() {
        GameUtil.stopGame(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameUtil.stopGame(true);
    }

    /** Creates the main canvas, loads the start-up data and requests the first state. */
    public void initMain() {
        GameUtil.game = this;
        GameUtil.createCanvas();
        GameUtil.initMain();
    }

    public void showMain() {
        GameUtil.display.setCurrent(GameUtil.canvas);
        GameUtil.resumeGame();
    }

    public String getProperty(String key, String defaultValue) {
        String value = getAppProperty(key);
        return value == null ? defaultValue : value;
    }
}
