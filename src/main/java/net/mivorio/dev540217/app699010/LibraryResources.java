package net.mivorio.dev540217.app699010;

/**
 * The resource ids the library views read, taken from the app's generated R.
 */
public final class LibraryResources {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
