package app.discover;

/** Page scopes for MainActivity.openPage: each one is the ViewAction code that opens the page. */
public final class UiStrings {
    public static final int SCOPE_PLAYLIST_SQUARE = 3;
    public static final int SCOPE_CHARTS = 4;
    public static final int SCOPE_SEARCH = 7;
    public static final int SCOPE_EXPLORER = 9;
}
