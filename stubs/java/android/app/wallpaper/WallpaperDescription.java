package android.app.wallpaper;

/** Test-only stand-in: Robolectric 4.18.1's wallpaper shadow names this class, which SDK 35's
 *  android-all lacks; without it WallpaperManager fails with NoClassDefFoundError. Empty on
 *  purpose. */
public final class WallpaperDescription {
}
