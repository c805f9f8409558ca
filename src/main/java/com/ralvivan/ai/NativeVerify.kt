/*
 * Runs a chain of runtime integrity checks at startup and then hands off to native code. Each
 * Kotlin check compares a runtime object with what the framework normally provides: the
 * Application class name, the package manager binder objects, and the PackageInfo.CREATOR class
 * and its parcel round trip. On a mismatch a check throws IllegalStateException. verify calls the
 * checks in a fixed order before loading the native library, so process runs only if no check lets
 * an exception escape.
 */
package com.ralvivan.ai

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Parcel
import java.lang.reflect.Proxy

object NativeVerify {

    fun verify(context: Context) {
        checkApplicationClass(context)
        checkPackageManagerProxy()
        checkMPMProxy(context)
        checkCreatorClassName()
        checkCreatorReParcel(context)

        try {
            // If the library is missing or cannot be loaded, the resulting UnsatisfiedLinkError is
            // caught and process is skipped. Other errors from process are not caught here.
            System.loadLibrary("sigverify")
            process(context)
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    private fun checkApplicationClass(context: Context) {
        val className = context.applicationInfo?.className
        // The check passes when no custom class is declared, when the class lives under the app's
        // package prefix, or when it is the framework's plain Application.
        if (className != null && !className.startsWith("com.ralvivan.ai") && className != "android.app.Application") {
            throw IllegalStateException("Application replaced: $className")
        }
    }

    private fun checkPackageManagerProxy() {
        try {
            // Reads the static sPackageManager cached on the current ActivityThread by reflection.
            // isProxyClass is true only for classes generated by java.lang.reflect.Proxy.
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentActivityThread = activityThreadClass
                .getDeclaredMethod("currentActivityThread", *arrayOfNulls(0))
                .invoke(null)
            val sPackageManagerField = activityThreadClass.getDeclaredField("sPackageManager")
            sPackageManagerField.isAccessible = true
            val pm = sPackageManagerField.get(currentActivityThread)
            if (pm != null && Proxy.isProxyClass(pm.javaClass)) {
                throw IllegalStateException("sPackageManager proxied (NP Manager)")
            }
        } catch (_: Exception) {
        }
    }

    private fun checkMPMProxy(context: Context) {
        try {
            val pm = context.packageManager
            // Looks up mPM on the runtime class of the context's PackageManager, so it finds the
            // field only if that exact class declares it.
            val mPMField = pm.javaClass.getDeclaredField("mPM")
            mPMField.isAccessible = true
            val mPM = mPMField.get(pm)
            if (mPM != null && Proxy.isProxyClass(mPM.javaClass)) {
                throw IllegalStateException("mPM proxied (NP Manager)")
            }
        } catch (_: Exception) {
        }
    }

    private fun checkCreatorClassName() {
        val creator = PackageInfo.CREATOR
        val displayName = creator.javaClass.name
        // Expects the framework's anonymous creator, whose compiled name is PackageInfo$1. Any
        // other class name throws.
        if (displayName != "android.content.pm.PackageInfo\$1") {
            throw IllegalStateException("CREATOR replaced: $displayName")
        }
    }

    // Round-trips a PackageInfo with a dummy signature through a Parcel; a hooked
    // CREATOR that substitutes signatures makes the result differ from the dummy.
    private fun checkCreatorReParcel(context: Context) {
        // Failures from getPackageInfo are not caught here, so they propagate out of verify.
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            64 // PackageManager.GET_SIGNATURES
        )
        // Apps without signature data skip the round trip.
        val signatures = packageInfo.signatures ?: return
        if (signatures.isEmpty()) return

        val tempSig = Signature(byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05))
        signatures[0] = tempSig
        val parcel = Parcel.obtain()
        packageInfo.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val replaced = PackageInfo.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        val replacedSigs = replaced.signatures
        // Compares hash codes of the first signature only. A null or empty result array passes.
        if (replacedSigs != null && replacedSigs.isNotEmpty() && replacedSigs[0].hashCode() != tempSig.hashCode()) {
            throw IllegalStateException("CREATOR proxy detected")
        }
    }

    /**
     * Implemented in the sigverify library. It can be called only after loadLibrary has succeeded.
     */
    private external fun process(context: Context)
}
