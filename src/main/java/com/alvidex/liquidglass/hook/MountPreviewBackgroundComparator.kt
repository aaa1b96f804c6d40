/*
 * Orders Method overloads so two-parameter ones whose second parameter is exactly View sort first;
 * all others compare equal.
 */
package com.alvidex.liquidglass.hook

import android.view.View
import java.lang.reflect.Method
import kotlin.comparisons.compareValues

/** mountPreviewBackground 重载排序：第二个参数为 View 的双参重载优先。 */
class MountPreviewBackgroundComparator<T : Method> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val score = { m: Method ->
            if (m.parameterTypes.size == 2 && m.parameterTypes[1] == View::class.java) 0 else 1
        }
        return compareValues(score(a), score(b))
    }
}
