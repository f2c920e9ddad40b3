/** State shared between the menus and the screens. */
public final class GameState {
    public static int selection;
}
