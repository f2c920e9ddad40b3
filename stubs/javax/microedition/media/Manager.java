/*
 * Stand-in for the device's sound (javax.microedition.media, MMAPI), which no served package has.
 * createPlayer reads the whole stream, as a device would before playing it, and hands back a
 * Player that keeps its state and makes no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new MediaException("no data for " + type);
        }
        while (stream.read() != -1) {
        }
        stream.close();
        return new Player() {
            private int loops = 1;
            private boolean started;

            public void setLoopCount(int count) {
                loops = count;
            }

            public void start() {
                started = loops != 0;
            }

            public void stop() {
                started = false;
            }

            public void deallocate() {
                started = false;
            }

            public void close() {
                started = false;
            }
        };
    }
}
