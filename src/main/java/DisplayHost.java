/*
 * Connects the MIDP canvas to GameUtil. Painting goes to GameUtil.render, and key presses in state
 * 101 go to the playing stage, else to GameUtil. Releases always go to GameUtil. Visibility
 * changes stop or resume the game. run loops, passing each frame's elapsed milliseconds to
 * GameUtil.runFrame until it returns false or the thread is interrupted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The main canvas: paints GameUtil's screens, hands on the keys and runs the frame loop. */
public final class DisplayHost extends Canvas implements Runnable {
    /** Milliseconds a frame, as the splash runs. */
    private static final int PERIOD = 64;

    public DisplayHost() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        GameUtil.render(g);
    }

    protected void keyPressed(int keyCode) {
        // In play (101) the stage takes its keys.
        if (GameUtil.currentState == 101 && GameUtil.currentScreen != null) {
            GameUtil.currentScreen.onKey(keyCode);
        } else {
            GameUtil.handleKey(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        GameUtil.handleKey(keyCode, false);
    }

    protected void hideNotify() {
        GameUtil.stopGame(true);
    }

    protected void showNotify() {
        GameUtil.resumeGame();
    }

    protected void sizeChanged(int width, int height) {
        GameUtil.setCanvasSize(width, height);
    }

    public void run() {
        long last = System.currentTimeMillis();
        for (;;) {
            long now = System.currentTimeMillis();
            if (!GameUtil.runFrame((int) (now - last))) {
                return;
            }
            last = now;
            // The sleep tops the frame up to 64 ms. If a frame's work takes 70 ms, there is no
            // sleep, and the next elapsed time covers the overrun.
            long rest = PERIOD - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
