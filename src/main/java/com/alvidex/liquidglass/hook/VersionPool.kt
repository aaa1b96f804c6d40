/*
 * Resolves a host package and its version code to a profile decision, together with a copy of the
 * patch values noted for that package, and logs each decision at most once per two seconds per
 * key. query finds the package's spec, or a spec with an empty package for unknown ones, and
 * decide resolves it. statusBar uses one shared table of status bar points for every package, so
 * pkg only selects the patches and the log key. notePatch writes into concurrent per-package maps
 * that both queries copy, so a returned decision keeps the patches it was built with.
 */
package com.alvidex.liquidglass.hook

import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.ConcurrentHashMap

object VersionPool {

    const val PKG_SYSTEMUI: String = "com.android.systemui"

    const val PATCH_LEGACY_POSTEFFECT_ARCH: String = "legacyPosteffectArch"

    /**
     * Minor points are listed in ascending order, as validate requires and as the nearest-lower
     * search depends on. The divisor is chosen per package so that ver / majorDivisor gives the
     * major: SystemUI 160014 / 10_000 = 16, launcher 170030012 / 10_000_000 = 17. Specs with no
     * minor points resolve through segmentProfiles.
     */
    private val SPECS: List<VersionSpec> = listOf(
        VersionSpec(
            pkg = "com.android.launcher",
            majorDivisor = 10_000_000L,
            segmentProfiles = mapOf(
                16 to Profiles.LAUNCHER_PRE17,
                17 to Profiles.LAUNCHER_17PLUS,
            ),
            defaultProfile = Profiles.LAUNCHER_PRE17,
            minorPoints = listOf(
                MinorPoint(160040028L, Profiles.LAUNCHER_PRE17),
                MinorPoint(160060011L, Profiles.LAUNCHER_PRE17),
                MinorPoint(170030012L, Profiles.LAUNCHER_17PLUS),
            ),
        ),
        VersionSpec(
            pkg = PKG_SYSTEMUI,
            majorDivisor = 10_000L,
            segmentProfiles = mapOf(
                16 to Profiles.SYSTEMUI_16,
                17 to Profiles.SYSTEMUI_17,
            ),
            defaultProfile = Profiles.SYSTEMUI_16,
            minorPoints = listOf(
                MinorPoint(159913L, Profiles.SYSTEMUI_15),
                MinorPoint(160009L, Profiles.SYSTEMUI_16),
                MinorPoint(160014L, Profiles.SYSTEMUI_16),
                MinorPoint(169906L, Profiles.SYSTEMUI_16),
                MinorPoint(169912L, Profiles.SYSTEMUI_16_MODERN),
                MinorPoint(179902L, Profiles.SYSTEMUI_17),
            ),
        ),
        VersionSpec(
            pkg = "com.coloros.gallery3d",
            majorDivisor = 1_000_000L,
            segmentProfiles = mapOf(16 to Profiles.APPGLASS_16),
            defaultProfile = Profiles.APPGLASS_DEFAULT,
            minorPoints = emptyList(),
        ),
        VersionSpec(
            pkg = "com.coloros.calculator",
            majorDivisor = 1_000_000L,
            segmentProfiles = mapOf(16 to Profiles.APPGLASS_16),
            defaultProfile = Profiles.APPGLASS_DEFAULT,
            minorPoints = emptyList(),
        ),
        VersionSpec(
            pkg = "com.coloros.smartsidebar",
            majorDivisor = 10_000_000L,
            segmentProfiles = mapOf(16 to Profiles.APPGLASS_16),
            defaultProfile = Profiles.APPGLASS_DEFAULT,
            minorPoints = emptyList(),
        ),
        VersionSpec(
            pkg = "com.coloros.assistantscreen",
            majorDivisor = 10_000_000L,
            segmentProfiles = mapOf(17 to Profiles.APPGLASS_17),
            defaultProfile = Profiles.APPGLASS_DEFAULT,
            minorPoints = emptyList(),
        ),
        VersionSpec(
            pkg = "com.heytap.quicksearchbox",
            majorDivisor = 100_000L,
            segmentProfiles = mapOf(11 to Profiles.APPGLASS_11),
            defaultProfile = Profiles.APPGLASS_DEFAULT,
            minorPoints = emptyList(),
        ),
    )

    /**
     * query uses this spec for any package not in SPECS. With no points and no segments, every
     * non-negative version yields a Segment match with Profiles.UNREGISTERED.
     */
    private val UNREGISTERED_SPEC: VersionSpec = VersionSpec(
        pkg = "",
        majorDivisor = 10_000_000L,
        segmentProfiles = emptyMap(),
        defaultProfile = Profiles.UNREGISTERED,
        minorPoints = emptyList(),
    )

    /**
     * associateBy keeps the last spec if a package appeared twice; the packages listed here are
     * distinct.
     */
    private val specByPkg: Map<String, VersionSpec> = SPECS.associateBy { it.pkg }

    private val STATUSBAR_V1: StatusBarProfile = StatusBarProfile(1, true, true, true, "mobile", "wifi")
    /**
     * Variant without the fragment entry and clock seconds, used only by the highest point.
     */
    private val STATUSBAR_V1_COMPOSE_ENTRY: StatusBarProfile = STATUSBAR_V1.copy(hasFragmentEntry = false, hasClockSeconds = false)

    /**
     * Same version codes as the SystemUI minor points, in ascending order, because statusBar takes
     * the last point at or below the version.
     */
    private val STATUSBAR_POINTS: List<StatusBarMinorPoint> = listOf(
        StatusBarMinorPoint(versionCode = 159913L, profile = STATUSBAR_V1),
        StatusBarMinorPoint(versionCode = 160009L, profile = STATUSBAR_V1),
        StatusBarMinorPoint(versionCode = 160014L, profile = STATUSBAR_V1),
        StatusBarMinorPoint(versionCode = 169906L, profile = STATUSBAR_V1),
        StatusBarMinorPoint(versionCode = 169912L, profile = STATUSBAR_V1),
        StatusBarMinorPoint(versionCode = 179902L, profile = STATUSBAR_V1_COMPOSE_ENTRY),
    )

    val statusBarPoints: List<StatusBarMinorPoint>
        get() = STATUSBAR_POINTS

    /**
     * Example: ver 175000 has no exact point, and the last point at or below it is 169912, giving
     * STATUSBAR_V1 as Nearest. ver 100 is below every point, so it falls back to the first point.
     * A negative ver gives VerUnknown with the first profile.
     */
    fun statusBar(pkg: String, ver: Long): StatusBarDecision {
        val patch = snapshotPatches(pkg)
        val d = if (ver < 0L) {
            StatusBarDecision(MatchKind.VerUnknown, STATUSBAR_POINTS.first().profile, patch)
        } else {
            val exact = STATUSBAR_POINTS.firstOrNull { it.versionCode == ver }
            if (exact != null) {
                StatusBarDecision(MatchKind.Exact, exact.profile, patch)
            } else {
                val nearest = STATUSBAR_POINTS.lastOrNull { it.versionCode <= ver } ?: STATUSBAR_POINTS.first()
                StatusBarDecision(MatchKind.Nearest, nearest.profile, patch)
            }
        }
        logStatusBarQuery(pkg, ver, d)
        return d
    }

    /**
     * Inner maps are created on first notePatch for a package. ConcurrentHashMap rejects null
     * values, which is why a null value means removal.
     */
    private val patchesByPkg: ConcurrentHashMap<String, ConcurrentHashMap<String, Any>> = ConcurrentHashMap()

    /**
     * Shared by both log functions. Status bar entries use the "sb:" key prefix so they are
     * throttled apart from plain queries for the same package.
     */
    private val throttleAt: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    private const val THROTTLE_MS: Long = 2000L

    val specs: List<VersionSpec>
        get() = SPECS

    fun readVersion(pkg: String): Long = HostVersion.hostVersionCode(pkg)

    fun query(pkg: String, ver: Long): VDecision {
        val spec = specByPkg[pkg] ?: UNREGISTERED_SPEC
        val patch = snapshotPatches(pkg)
        val decision = decide(spec, ver, patch)
        logQuery(pkg, ver, decision)
        return decision
    }

    /**
     * getOrPut creates an empty map for the package even when the call only removes a key.
     * Decisions built afterwards see the change, while ones already returned keep their own copy.
     */
    fun notePatch(pkg: String, key: String, value: Any?) {
        val map = patchesByPkg.getOrPut(pkg) { ConcurrentHashMap() }
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = value
        }
    }

    fun patches(pkg: String): Map<String, Any> = snapshotPatches(pkg)

    /**
     * Returns messages instead of throwing, and an empty list means the spec passed. Example:
     * points 160009, 160009 give one "strictly ascending" error at 160009.
     */
    fun validate(spec: VersionSpec): List<String> {
        val errors = ArrayList<String>()
        val tag = spec.pkg.ifEmpty { "<unregistered>" }
        if (spec.majorDivisor <= 0L) errors.add("$tag: majorDivisor must be > 0")
        if (spec.minorPoints.any { it.versionCode < 0L }) errors.add("$tag: minorPoint must be >= 0")
        for (i in 1 until spec.minorPoints.size) {
            if (spec.minorPoints[i].versionCode <= spec.minorPoints[i - 1].versionCode) {
                errors.add("$tag: minorPoints must be strictly ascending at ${spec.minorPoints[i].versionCode}")
            }
        }
        if (spec.segmentProfiles.keys.any { it < 0 }) errors.add("$tag: segment major must be >= 0")
        return errors
    }

    // An exact minor point wins, then the nearest lower point, then the profile of the major segment.
    private fun decide(spec: VersionSpec, ver: Long, patch: Map<String, Any>): VDecision {
        // A negative ver means the version is unknown. SystemUI then reports its first point
        // 159913, major 15 and SYSTEMUI_15. Specs without points report major 0, point 0 and the
        // default profile.
        if (ver < 0L) {
            val fallback = spec.minorPoints.firstOrNull()
            val point = fallback?.versionCode ?: 0L
            val profile = fallback?.profile ?: spec.defaultProfile
            val major = fallback?.let { (point / spec.majorDivisor).toInt() } ?: 0
            return VDecision(
                major = major,
                point = point,
                match = MatchKind.VerUnknown,
                profile = profile,
                patch = patch,
            )
        }
        // Integer division truncates, so SystemUI 165000 gives major 16.
        val major = (ver / spec.majorDivisor).toInt()
        val exact = spec.minorPoints.firstOrNull { it.versionCode == ver }
        if (exact != null) {
            return VDecision(
                major = major,
                point = exact.versionCode,
                match = MatchKind.Exact,
                profile = exact.profile,
                patch = patch,
            )
        }
        // Whenever a spec has points, this branch always returns. Example for SystemUI: ver 169910
        // picks 169906 (SYSTEMUI_16). ver 100000 is below every point, so it picks 159913
        // (SYSTEMUI_15) while major stays 10.
        if (spec.minorPoints.isNotEmpty()) {
            val nearest = spec.minorPoints.lastOrNull { it.versionCode <= ver }
                ?: spec.minorPoints.first()
            return VDecision(
                major = major,
                point = nearest.versionCode,
                match = MatchKind.Nearest,
                profile = nearest.profile,
                patch = patch,
            )
        }
        // Reached only when the spec has no minor points, and point 0 then means no point matched.
        // Example: gallery ver 16_123_456 / 1_000_000 = 16 gives APPGLASS_16, and any other major
        // gives APPGLASS_DEFAULT.
        val segProfile = spec.segmentProfiles[major] ?: spec.defaultProfile
        return VDecision(
            major = major,
            point = 0L,
            match = MatchKind.Segment,
            profile = segProfile,
            patch = patch,
        )
    }

    /**
     * Copies the live map so a decision does not change when notePatch runs later.
     */
    private fun snapshotPatches(pkg: String): Map<String, Any> {
        val snapshot = patchesByPkg[pkg] ?: return emptyMap()
        return HashMap(snapshot)
    }

    /**
     * Skips logging if this package was logged under 2000 ms ago. When the table exceeds 16
     * entries it is cleared entirely, which bounds its size but also resets throttling for every
     * key. Any exception is swallowed so logging cannot break a query.
     */
    private fun logQuery(pkg: String, ver: Long, d: VDecision) {
        try {
            val now = System.currentTimeMillis()
            val last = throttleAt[pkg]
            if (last != null && now - last < THROTTLE_MS) return
            throttleAt[pkg] = now
            if (throttleAt.size > 16) throttleAt.clear()
            val patchStr = if (d.patch.isEmpty()) "none"
            else d.patch.entries.joinToString(",") { "${it.key}=${it.value}" }
            Lg.i(TAG, "lg-vermatch pkg=$pkg ver=$ver major=${d.major} point=${d.point} match=${d.match} profile=${d.profile.name} patch=$patchStr")
        } catch (_: Throwable) {
        }
    }

    /**
     * Same throttling as logQuery under the "sb:" key, but the table is cleared above 32 entries.
     */
    private fun logStatusBarQuery(pkg: String, ver: Long, d: StatusBarDecision) {
        try {
            val now = System.currentTimeMillis()
            val key = "sb:$pkg"
            val last = throttleAt[key]
            if (last != null && now - last < THROTTLE_MS) return
            throttleAt[key] = now
            if (throttleAt.size > 32) throttleAt.clear()
            val patchStr = if (d.patch.isEmpty()) "none"
            else d.patch.entries.joinToString(",") { "${it.key}=${it.value}" }
            Lg.i(TAG, "lg-vermatch-sb pkg=$pkg ver=$ver match=${d.match} rev=${d.profile.layoutRev} patch=$patchStr")
        } catch (_: Throwable) {
        }
    }

    private const val TAG: String = "lg-hook"
}
