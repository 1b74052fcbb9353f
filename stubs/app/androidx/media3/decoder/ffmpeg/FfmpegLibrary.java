/*
 * Stand-in for the FFmpeg extension of media3 (androidx.media3:media3-decoder-ffmpeg), which no
 * registry serves: it is built from source with the native ffmpegJNI library. This device has no
 * such library, so the stand-in reports what the real class reports when the native load fails:
 * not available, no version, no decoder, no format supported. Only the members the app calls.
 */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private static final String LOAD_ERROR =
            "java.lang.UnsatisfiedLinkError: ffmpegJNI is not part of this build";

    private FfmpegLibrary() {
    }

    /** Tries to load the native library; there is none, so this is always false. */
    public static boolean probeNativeLoad() {
        return false;
    }

    /** The error of the last native load attempt. */
    public static String getLastLoadError() {
        return LOAD_ERROR;
    }

    public static boolean isAvailable() {
        return false;
    }

    /** The FFmpeg version, or null when the library isn't available. */
    public static String getVersion() {
        return null;
    }

    public static boolean hasDecoder(String codecName) {
        return false;
    }

    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
