/*
 * Tests the two entry points of hook configuration. HookEngine.mount wraps the method a HookSpec
 * matches with an effect that receives the call chain. ConfigStore.loadMerged lays the user's JSON
 * hook specs over the factory list. The first test shows that an effect which throws falls back to
 * the original method's result. The second shows that a user spec replaces a factory spec by id
 * and keeps its place, that new ids are appended, and that a JSON parse failure drops every user
 * spec.
 */
package com.alvidex.liquidglass.hook

import com.alvidex.liquidglass.config.ConfigStore
import com.alvidex.liquidglass.config.DefaultHooksJson
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.hook.spec.ChannelSpec
import com.alvidex.liquidglass.hook.spec.EffectSpec
import com.alvidex.liquidglass.hook.spec.HookSpec
import com.alvidex.liquidglass.hook.spec.MatchSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.RobolectricTestRunner

/**
 * Target with a result that is easy to predict: next(2) is 3, so an effect's change is plain to
 * see.
 */
class Counter {
    fun next(x: Int): Int = x + 1
}

@RunWith(RobolectricTestRunner::class)
class HookEngineTest {
    /**
     * Matches Counter.next by class name, method name and parameter type name int; the channel and
     * effect types are just test labels.
     */
    private val spec = HookSpec(
        id = "test.counter",
        match = MatchSpec(className = Counter::class.java.name, methodName = "next", params = listOf("int")),
        channel = ChannelSpec(type = "test"),
        effect = EffectSpec(type = "test"),
    )

    @Test
    fun mountedEffectRunsAndAThrowingEffectFallsBackToTheOriginal() {
        val framework = Framework.start()
        var fail = false
        // fail is captured by the lambda and read on every call, so flipping it later changes the
        // effect without mounting again.
        HookEngine.mount(framework, javaClass.classLoader!!, HookEngine.MountRequest(
            spec = spec,
            effect = { chain -> if (fail) error("effect broke") else (chain.proceed() as Int) * 10 },
            mountedLog = "mounted", failedLog = "failed",
        ))
        val next = Counter::class.java.getMethod("next", Int::class.javaPrimitiveType)
        // The original returns 2 + 1 = 3 and the effect multiplies it by 10, giving 30.
        assertEquals(30, framework.invoke(next, Counter(), 2))
        fail = true
        // The effect now throws, so the call returns the original's 3 instead of propagating the
        // error.
        assertEquals(3, framework.invoke(next, Counter(), 2))
    }

    @Test
    fun userSpecReplacesFactorySpecByIdAndBadJsonFallsBackToFactory() {
        val prefs = Framework.start().getRemotePreferences(Prefs.GROUP)
        val factory = DefaultHooksJson.DEFAULT_HOOK_SPECS
        // Index 1 rather than 0, so the check below can show the replacement keeps the factory
        // position.
        val id = factory[1].id
        // The first entry reuses that id with enabled set to false; the second has a new id and no
        // match.
        prefs.edit().putString("user_hook_specs", """[{"id":"$id","enabled":false,
            "match":{"className":"x.Y","methodName":"draw"},"channel":{"type":"render"},"effect":{"type":"glassDraw"}},
            {"id":"user.extra","channel":{"type":"t"},"effect":{"type":"t"}}]""").commit()
        val merged = ConfigStore.loadMerged(prefs)
        // The replacement does not change the count; only user.extra adds one.
        assertEquals(factory.size + 1, merged.size)
        assertEquals(id, merged[1].id)
        assertEquals(false, merged[1].enabled)
        assertEquals("user.extra", merged.last().id)

        // Truncated JSON: the whole user list is discarded and the result equals the factory list.
        prefs.edit().putString("user_hook_specs", "[{\"id\":\"broken\"").commit()
        assertEquals(factory, ConfigStore.loadMerged(prefs))
    }
}
