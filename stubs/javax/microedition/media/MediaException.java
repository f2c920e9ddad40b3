/*
 * Stand-in for the device's sound (javax.microedition.media): the error a Player may raise.
 */
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
