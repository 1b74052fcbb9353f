/*
 * Classifies the running device from package features, screen configuration, memory and ABI to
 * pick safe defaults. isTelevision and preferRemoteBrowse decide whether the device is
 * remote-driven, and isLowRam and isArm32 flag weak hardware. isWeakTv, needsStableLive and
 * preloadConcurrency combine those results. preloadConcurrency takes a precomputed preferRemote so
 * the configuration checks need not be repeated.
 */
package space.renlenia.player.data

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

/** Weak hardware detection for safe defaults and bounded workers. */
object DevicePerf {
    fun isTelevision(context: Context): Boolean {
        val pm = context.packageManager
        return pm.hasSystemFeature(LEANBACK) || pm.hasSystemFeature(LEANBACK) ||
            pm.hasSystemFeature(TELEVISION)
    }

    /** True when the UI should be driven by a remote / D-pad rather than touch. */
    fun preferRemoteBrowse(context: Context): Boolean {
        if (isTelevision(context)) return true
        val pm = context.packageManager
        val cfg = context.resources.configuration
        val uiType = cfg.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        val swdp = cfg.smallestScreenWidthDp
        val hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
            cfg.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH
        // Order matters: a touchless device of at least 480dp is remote-driven, and any device
        // under 480dp counts as touch-driven, so the HDMI-CEC and D-pad checks only apply at 480dp
        // and above.
        if (!hasTouch && swdp >= 480) return true
        if (swdp < 480) return false
        if (pm.hasSystemFeature(HDMI_CEC)) return true
        if (cfg.navigation == Configuration.NAVIGATION_DPAD) return true
        if (!hasTouch) return true
        return swdp >= 600 && (!hasTouch || cfg.navigation == Configuration.NAVIGATION_DPAD) ||
            swdp >= 720 && pm.hasSystemFeature(HDMI_CEC)
    }

    private const val LEANBACK = "android.software.leanback"
    private const val TELEVISION = "android.hardware.type.television"
    private const val HDMI_CEC = "android.hardware.hdmi.cec"

    fun isLowRam(context: Context): Boolean {
        // A missing ActivityManager or a failed memory query counts as not low-RAM.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        if (am.isLowRamDevice) return true
        val mi = ActivityManager.MemoryInfo()
        return try {
            am.getMemoryInfo(mi)
            // Total memory from 1 byte up to 2 GiB counts as low RAM; a total of 0 does not.
            mi.totalMem in 1L..2_147_483_648L
        } catch (_: Exception) {
            false
        }
    }

    fun isArm32(): Boolean {
        // Only the primary ABI is checked: armeabi-v7a first gives true, arm64-v8a first gives
        // false, and an empty list gives false.
        val abi = Build.SUPPORTED_ABIS.firstOrNull()?.lowercase() ?: return false
        return abi.contains("armeabi") && !abi.contains("arm64")
    }

    /**
     * Weak only when remote-driven and also low-RAM or ARM32; without an argument,
     * preferRemoteBrowse runs again.
     */
    fun isWeakTv(context: Context, preferRemote: Boolean = preferRemoteBrowse(context)): Boolean =
        preferRemote && (isLowRam(context) || isArm32())

    /** True for remote-driven, ARM32 or low-RAM devices. */
    fun needsStableLive(context: Context): Boolean =
        preferRemoteBrowse(context) || isArm32() || isLowRam(context)

    /** Background preload workers: 0 on weak TVs and ARM32 devices, otherwise 1. */
    fun preloadConcurrency(context: Context, preferRemote: Boolean): Int {
        return when {
            // ARM32 devices get 0 workers even when they are not remote-driven.
            isWeakTv(context, preferRemote) -> 0
            isArm32() -> 0
            else -> 1
        }
    }
}
