package android.app.wallpaper;

/**
 * Test-only stand-in. Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its
 * method signatures, so on the sdk 35 runtime used here WallpaperManager cannot even be loaded
 * without it. Nothing creates or reads it.
 */
public final class WallpaperDescription {
}
