/*
 * Asks a vendor notch helper class, loaded by reflection through the context's class loader,
 * whether the screen has a notch and how big it is. When the class or method cannot be loaded or
 * called, it falls back to false or a 0, 0 size.
 */
package com.lannono.android.utility

import android.content.Context
import android.util.Log

class NotchUtility(private val context: Context) {

    /**
     * Calls the static hasNotchInScreen, passing the Class as receiver, which static invocation
     * ignores. Exceptions are logged, other Throwables are swallowed by the outer catch, and both
     * cases end in false.
     */
    fun hasNotchAtHuawei(): Boolean {
        try {
            try {
                val cl: ClassLoader = context.classLoader
                val notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                return notchSizeUtil.getMethod("hasNotchInScreen").invoke(notchSizeUtil) as Boolean
            } catch (e: Exception) {
                Log.e("NotchUtility","hasNotchAtHuawei Exception")
            }
        } catch (t:Throwable) { }
        return false
    }

    /**
     * Performs the same lookup for getNotchSize and casts the result to List<Int>; any failure
     * returns [0, 0].
     */
    fun getNotchSizeAtHuawei() : List<Int> {
        val defaultSize = listOf(0, 0)
        try {
            try {
                val cl: ClassLoader = context.classLoader
                val notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                return notchSizeUtil.getMethod("getNotchSize").invoke(notchSizeUtil) as List<Int>
            } catch (e: Exception) {
                Log.e("NotchUtility","getNotchSizeAtHuawei Exception")
            }
        } catch (t:Throwable) { }
        return defaultSize
    }
}
