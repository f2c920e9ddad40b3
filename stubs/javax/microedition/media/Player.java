/*
 * Stand-in for the device's sound (javax.microedition.media, MMAPI), which no served package has.
 * It holds the members the game calls and plays nothing: the game runs silent.
 */
package javax.microedition.media;

public interface Player {
    void setLoopCount(int count);

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();
}
