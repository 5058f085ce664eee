/*
 * Classifies the device maker from Build strings, so code such as the badge helpers can choose
 * vendor-specific behaviour.
 */
package com.lannono.android.utility

import android.os.Build
import android.util.Log

import kotlin.text.contains

class ROMUtility {

    enum class BRAND_TYPE {
        HUAWEI, XIAOMI, OPPO, VIVO, OTHER
    }

    companion object {
        /**
         * Lowercases the brand, model and manufacturer, logs them joined by '|', and tests each
         * for a vendor substring. The first match in the fixed order wins, so a device whose
         * strings contain two names gets the earlier one; no match gives OTHER.
         */
        fun getBrandType(): BRAND_TYPE {
            val brand = Build.BRAND.lowercase()
            val model = Build.MODEL.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            Log.i("getBrandType", "$brand|$model|$manufacturer")
            return if (brand.contains("huawei") || model.contains("huawei") || manufacturer.contains("huawei")) {
                BRAND_TYPE.HUAWEI
            } else if (brand.contains("xiaomi") || model.contains("xiaomi") || manufacturer.contains("xiaomi")) {
                BRAND_TYPE.XIAOMI
            } else if (brand.contains("oppo") || model.contains("oppo") || manufacturer.contains("oppo")) {
                BRAND_TYPE.OPPO
            } else if (brand.contains("vivo") || model.contains("vivo") || manufacturer.contains("vivo")) {
                BRAND_TYPE.VIVO
            } else {
                BRAND_TYPE.OTHER
            }
        }
    }
}
