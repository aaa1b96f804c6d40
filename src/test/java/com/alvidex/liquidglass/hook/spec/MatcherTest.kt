/*
 * Checks that Matcher.resolveMethod finds the protected onDraw and onAttachedToWindow targets
 * among the default hook specs, returning the method declared on each spec's own class.
 */
package com.alvidex.liquidglass.hook.spec

import com.alvidex.liquidglass.config.DefaultHooksJson
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatcherTest {
    @Test
    fun protectedSpecTargetsResolve() {
        // onDraw / onAttachedToWindow 为 protected：getMethod 找不到，须退到声明查找
        val specs = DefaultHooksJson.DEFAULT_HOOK_SPECS.filter { it.match.methodName in setOf("onDraw", "onAttachedToWindow") }
        // Exactly four default specs target these two methods, so a change to the defaults must
        // update this count.
        assertEquals(4, specs.size)
        for (s in specs) {
            val m = Matcher.resolveMethod(javaClass.classLoader!!, s.match)
            // The resolved method must belong to the named class itself, not a superclass, and
            // stay protected; the spec id labels any failure.
            assertEquals(s.match.className, m.declaringClass.name)
            assertTrue(s.id, Modifier.isProtected(m.modifiers))
        }
    }
}
