/*
 * Stand-in for android-gif-drawable's native library load: its .so is built for Android's libc
 * and cannot load on this JVM, so loading is skipped (ShadowGifInfoHandle does the decoding).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
public class ShadowGifLibraryLoader {
    @Implementation
    protected static void loadLibrary() {
    }
}
