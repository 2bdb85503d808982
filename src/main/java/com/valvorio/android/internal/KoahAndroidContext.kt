package com.valvorio.android.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.util.Locale

/**
 * [KoahContext] read from the Android device and the host app's package.
 */
internal class KoahAndroidContext(context: Context) : KoahContext {
    private val appContext: Context = context.applicationContext ?: context

    override val appProperties: KoahAppProperties
        get() {
            val packageName = appContext.packageName
            // A package the package manager cannot describe (some test hosts) still reports its
            // name; the version fields stay null.
            val packageInfo = runCatching { appContext.packageManager.getPackageInfo(packageName, 0) }.getOrNull()
            val appInfo: ApplicationInfo = appContext.applicationInfo
            return KoahAppProperties(
                appBuild = packageInfo?.longVersionCode?.toString(),
                appName = runCatching { appContext.packageManager.getApplicationLabel(appInfo).toString() }.getOrNull(),
                appNamespace = packageName,
                appVersion = packageInfo?.versionName,
                deviceManufacturer = Build.MANUFACTURER,
                deviceName = Build.DEVICE,
                osName = "Android",
                osVersion = Build.VERSION.RELEASE,
                deviceModel = Build.MODEL,
                isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu"),
                userAgent = System.getProperty("http.agent"),
                locale = Locale.getDefault().toLanguageTag(),
            )
        }
}
