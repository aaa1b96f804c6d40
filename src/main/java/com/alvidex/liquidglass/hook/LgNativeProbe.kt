/*
 * Declares three native entry points taking a view, class name or radius and returning their
 * results as strings.
 */
package com.alvidex.liquidglass.hook

import android.view.View

/**
 * JNI 探针入口。
 */
@Suppress("KotlinJniMissingFunction")
object LgNativeProbe {
    external fun probe(view: View?, radius: Int): String

    external fun dumpStatics(className: String?): String

    external fun blurFirstWindow(radius: Int): String
}
