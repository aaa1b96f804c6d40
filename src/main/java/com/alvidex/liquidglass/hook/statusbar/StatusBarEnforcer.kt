/*
 * Adjusts the system status bar's views in place according to a StatusBarConfig, and can undo
 * those changes. The entry points onStatusBarView, onContainerLayout and onChildAdded keep weak
 * references to the status bar root and the icon container. applyContainer then handles the mobile
 * and WiFi composites, dual-SIM stacking and icon order inside the container. applyRoot handles
 * notification icons, the battery, the duo host, notification area placement, clock seconds and
 * side padding. Before the first change to a view, its original visibility, padding, transform,
 * layout or order is saved in weak-keyed maps or fields, and restoreAll replays and clears those
 * records. publishOrder writes the icon slot order found under the root into SharedPreferences
 * once attachOrderPrefs has supplied them.
 */
package com.alvidex.liquidglass.hook.statusbar

import android.content.SharedPreferences
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alvidex.liquidglass.log.Lg
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 状态栏视图修整：按配置隐藏图标、双卡叠放、图标排序、通知图标区位置、时钟秒与左右边距。
 * 只做 View 操作；所有系统 View id 经 [StatusBarCompat.id] 动态解析（无则跳过）。
 */
object StatusBarEnforcer {

    private const val TAG = "LgStatusBar"

    // ====== 原始值快照：供恢复使用 ======
    private val originalVisibility = WeakHashMap<View, Int>()
    // start/end side 容器的原始 padding
    private val originalPadding = WeakHashMap<View, IntArray>()
    // 副卡原始形变：scaleX/Y + translationX/Y
    private val originalTransform = WeakHashMap<View, FloatArray>()
    // mobile_combo_real 原始快照：信号 gravity、类型 gravity、宽度、clipChildren、clipToPadding
    private val originalTypeLayout = WeakHashMap<FrameLayout, IntArray>()
    /**
     * Last log time per throttle key, in uptime milliseconds; only logThrottled reads and writes
     * it.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()
    /**
     * Set by each entry point and cleared by restoreAll; isApplied reports it.
     */
    @Volatile private var applied = false

    // ===== 图标排序：顺序发布 + 状态栏根 =====
    @Volatile private var orderPrefs: SharedPreferences? = null
    /**
     * The last value written to preferences, so an unchanged order is not written again.
     */
    private var lastPublishedOrder: String? = null
    /**
     * Status bar root, set by onStatusBarView or found by deriveRootFrom; held weakly so a
     * discarded view tree is not kept alive.
     */
    private var rootRef: WeakReference<View>? = null
    /**
     * The last icon container seen; restoreAll uses it to put the original icon order back.
     */
    private var containerRef: WeakReference<ViewGroup>? = null
    // 重排期间的重入保护
    @Volatile private var reorderPending = false
    // 首次重排前记录的容器原始顺序，供恢复
    private var defaultOrder: List<WeakReference<View>>? = null

    // ===== 通知图标区位置：恢复用的原父节点与下标 =====
    private var notifyOriginalParent: WeakReference<ViewGroup?>? = null
    /**
     * Index the notification area had in its original parent; -1 when it had no parent, which
     * restoreNotifyParent clamps to 0.
     */
    private var notifyOriginalIndex = -1

    // ===== 时钟秒：原 showSeconds 快照 + 生效记录（关闭时恢复）=====
    private val clockSecondsApplied = WeakHashMap<View, Boolean>()
    /**
     * Both maps are keyed by the clock view instance, so a newly created clock view counts as not
     * yet changed.
     */
    private val clockSecondsOriginal = WeakHashMap<View, Boolean>()

    // ===== 电池位识别 =====
    // 电池视图无 slot，按 view id 归为 "battery"；Int.MIN_VALUE 表示尚未解析
    private var batterySlotId: Int = Int.MIN_VALUE
    // getSlot() 反射缓存：按实现类缓存方法，无该方法的类记入 miss 缓存
    private val slotMethod = WeakHashMap<Class<*>, Method>()
    /**
     * Negative cache: classes listed here are not searched for getSlot again.
     */
    private val missSlotClasses = WeakHashMap<Class<*>, Boolean>()

    /**
     * The root is recorded before applying, so later container callbacks can reach it without
     * walking up the tree.
     */
    fun onStatusBarView(root: View, cfg: StatusBarConfig) {
        rootRef = WeakReference(root)
        applied = true
        applyRoot(root, cfg)
    }

    /** 图标排序偏好：注入后供 publishOrder 写出当前顺序 */
    fun attachOrderPrefs(prefs: SharedPreferences) { orderPrefs = prefs }

    /**
     * 把当前各图标视图的实际顺序写出到偏好（供 GUI 读取当前位置）。
     * 从状态栏根沿视图树采集各槽 slot 序列；根未知时先从容器向上定位，仍未找到则以容器为根。
     */
    fun publishOrder(container: ViewGroup) {
        // Does nothing until attachOrderPrefs has been called.
        val prefs = orderPrefs ?: return
        try {
            // Tries to find the root from the container when none is known or the recorded view
            // has been collected.
            if (rootRef?.get() == null) deriveRootFrom(container)
            val root: View = rootRef?.get() ?: container
            // The battery view id is resolved once; while no battery view is found it stays
            // unresolved and is retried on the next call.
            if (batterySlotId == Int.MIN_VALUE) childView(root, "battery")?.let { batterySlotId = it.id }   // 按 id 定电池位
            val seq = StringBuilder(container.childCount * 12)
            // The walk starts at the root, not the container, so icons outside the container, such
            // as the battery, can appear in the sequence.
            collectSlotSeq(root, seq, HashSet(), 0)
            val order = seq.toString()
            // An empty sequence is not written, which leaves the last published value in place.
            if (order.isEmpty()) return
            if (order != lastPublishedOrder) {
                lastPublishedOrder = order
                // apply() writes asynchronously; for example, icons with slots x and y found in
                // that order are stored as "x,y".
                prefs.edit().putString("statusbar_icon_order_current", order).apply()
                logThrottled("sb-order-pub", "sb-order-pub value=$order")
            }
        } catch (t: Throwable) { logThrottled("sb-order-pub-err", "sb-order-pub 失败 ${t.javaClass.simpleName}") }
    }

    // 从根沿视图树收集 slot 序列（深度封顶 16、最多 64 个、去重）；无 slot 的电池位按 id 归 "battery"
    private fun collectSlotSeq(node: View, seq: StringBuilder, seen: HashSet<String>, depth: Int) {
        // Depth 0 is the start node, so at most 17 levels are visited; once 64 distinct slots are
        // collected, the rest of the tree is skipped.
        if (depth > MAX_COLLECT_DEPTH || seen.size >= MAX_COLLECT_VIEWS) return
        var slot = slotOf(node)
        // The battery view gives no slot name, so it is matched by its id, which publishOrder
        // resolves; the two sentinel ids are excluded.
        if (slot.isEmpty() && node.id == batterySlotId && batterySlotId != Int.MAX_VALUE && batterySlotId != Int.MIN_VALUE) slot = "battery"   // 按 view id 归一电池位
        // Only slots that StatusBarSettings.isIconSlot accepts are kept, and the seen set drops
        // repeats, so each slot appears once, at its first position in depth-first order.
        if (StatusBarSettings.isIconSlot(slot) && seen.add(slot)) {
            if (seq.isNotEmpty()) seq.append(',')
            seq.append(slot)
        }
        if (node is ViewGroup) {
            // Children are visited in index order, which gives a depth-first, pre-order sequence.
            for (i in 0 until node.childCount) node.getChildAt(i)?.let { collectSlotSeq(it, seq, seen, depth + 1) }
        }
    }

    // 图标容器 layout 后调用：处理容器内子视图，再对状态栏根应用配置
    fun onContainerLayout(container: View, cfg: StatusBarConfig) {
        applied = true
        if (container is ViewGroup) containerRef = WeakReference(container)   // 恢复排序时使用
        // The root lookup happens before applyContainer so that applyRoot below can run in the
        // same pass.
        if (rootRef?.get() == null && container is ViewGroup) deriveRootFrom(container)
        applyContainer(container, cfg)
        // Root-level work runs only when a root is known; otherwise only the container is handled.
        rootRef?.get()?.let { applyRoot(it, cfg) }
    }

    /** 容器新增子视图时调用：先发布当前顺序，再处理容器与状态栏根 */
    fun onChildAdded(container: View, cfg: StatusBarConfig) {
        applied = true
        if (container is ViewGroup) {
            containerRef = WeakReference(container)
            publishOrder(container)   // 在 applyContainer 重排前读取顺序
        }
        if (rootRef?.get() == null && container is ViewGroup) deriveRootFrom(container)
        applyContainer(container, cfg)
        rootRef?.get()?.let { applyRoot(it, cfg) }
    }

    // 沿父链上溯定位状态栏根：最多 12 层，含 notification_icon_area / status_bar_contents 即视为根
    private fun deriveRootFrom(container: View) {
        // The search starts at the parent, so the container itself is never taken as the root.
        try {
            var node: View? = container.parent as? View
            var depth = 0
            // Checks at most 12 ancestors (depth 0 to 11).
            while (node != null && depth < 12) {
                // findViewById also searches the node's descendants, so the first ancestor that
                // has either id anywhere below it becomes the root.
                if (childView(node, "notification_icon_area") != null || childView(node, "status_bar_contents") != null) {
                    rootRef = WeakReference(node)
                    logThrottled("sb-root-derive", "sb-root-derive class=${node.javaClass.simpleName}")
                    return
                }
                node = node.parent as? View
                depth++
            }
            // When nothing is found, rootRef is left unchanged; publishOrder then uses the
            // container as the root and the layout callbacks skip applyRoot.
            logThrottled("sb-root-derive-miss", "sb-root-derive 未找到根 depth=$depth")
        } catch (t: Throwable) { logThrottled("sb-root-derive-err", "sb-root-derive 失败 ${t.javaClass.simpleName}") }
    }

    fun isApplied() = applied

    /** 关闭时恢复全部记录：可见性、padding、双卡形变、类型徽章布局，再放回通知图标区、关时钟秒、恢复图标顺序并卸下双卡宿主 */
    fun restoreAll() {
        // Counts restored entries for the log line; entries whose restore throws are removed
        // without being counted.
        var n = 0
        try {
            // 可见性已与记录一致时不重复写入
            val vit = originalVisibility.iterator()
            // Each entry is removed whether or not its restore succeeded, so every record is
            // replayed at most once.
            while (vit.hasNext()) { val (v, vis) = vit.next(); try { if (v.visibility != vis) v.visibility = vis; n++ } catch (_: Throwable) {} ; vit.remove() }
            val pit = originalPadding.iterator()
            // All four sides are written back, which undoes the left and right changes made by
            // applyContainerPadding.
            while (pit.hasNext()) { val (v, p) = pit.next(); try { v.setPadding(p[0], p[1], p[2], p[3]); n++ } catch (_: Throwable) {} ; pit.remove() }
            val tit = originalTransform.iterator()
            while (tit.hasNext()) { val (v, t) = tit.next(); try { v.scaleX = t[0]; v.scaleY = t[1]; v.translationX = t[2]; v.translationY = t[3]; n++ } catch (_: Throwable) {} ; tit.remove() }
            val lit = originalTypeLayout.iterator()
            // Puts back the gravity, width and clipping flags that applyTypeRightOfSignal saved.
            while (lit.hasNext()) { val (fl, g) = lit.next(); try { if (fl is FrameLayout) restoreTypeRightOf(fl, g); n++ } catch (_: Throwable) {} ; lit.remove() }
        } catch (t: Throwable) { Lg.w(TAG, "sb-restore 失败 ${t.javaClass.simpleName}", t) }
        // isApplied reports false from here on, even if the steps below fail.
        applied = false
        // Notification position and clock seconds keep their own records, so they are undone by
        // running their apply methods again with StatusBarConfig.OFF.
        rootRef?.get()?.let { root ->
            try { applyNotificationPosition(root, StatusBarConfig.OFF) } catch (_: Throwable) {}
            try { applyClockSeconds(root, StatusBarConfig.OFF) } catch (_: Throwable) {}
        }
        // Order is restored on the last container seen; if that container has been collected, the
        // recorded order stays.
        try { containerRef?.get()?.let { restoreOrder(it) } } catch (_: Throwable) {}
        try { StatusBarDuoHost.detach() } catch (_: Throwable) {}
        logThrottled("sb-restore", "sb-restore keys=$n")
    }

    // ===== 状态栏根上的修整 =====

    private fun applyRoot(root: View, cfg: StatusBarConfig) {
        // Each feature has its own try block, so a failure in one does not stop the others.
        try {
            val notifyView = childView(root, "notification_icon_area")
            applyVisibility(notifyView, cfg.hideNotificationIcons, "hide_notification_icons")
            // When the option is off, the area is shown again only if this code hid it; see
            // restoreVisibility.
            if (!cfg.hideNotificationIcons) restoreVisibility(notifyView)
        } catch (t: Throwable) { logThrottled("sb-apply-root", "sb-skip root ${t.javaClass.simpleName}") }
        try {
            val batteryView = childView(root, "battery")
            // While the duo host is enabled, the system battery view is hidden.
            applyVisibility(batteryView, cfg.duoEnable, "duo_battery")
            if (!cfg.duoEnable) restoreVisibility(batteryView)
        } catch (t: Throwable) { logThrottled("sb-apply-battery", "sb-skip battery ${t.javaClass.simpleName}") }
        try { StatusBarDuoHost.sync(root, cfg) } catch (t: Throwable) { logThrottled("sb-apply-duo", "sb-skip duo ${t.javaClass.simpleName}") }
        try { applyNotificationPosition(root, cfg) } catch (t: Throwable) { logThrottled("sb-apply-notify-pos", "sb-skip notify_pos ${t.javaClass.simpleName}") }
        try { applyClockSeconds(root, cfg) } catch (t: Throwable) { logThrottled("sb-apply-clock", "sb-skip clock ${t.javaClass.simpleName}") }
        applyMargins(root, cfg)
    }

    /**
     * 通知图标区位置：开启时移到 status_bar_end_side_content 的首位（首次移动时记下原父节点与下标），
     * 关闭时放回原父节点原下标。
     */
    private fun applyNotificationPosition(root: View, cfg: StatusBarConfig) {
        val notifyView = childView(root, "notification_icon_area") ?: return
        val currentParent = notifyView.parent as? ViewGroup
        if (!cfg.notificationIconsRight) {
            // Moves the view back only if an original parent was recorded and is still alive.
            notifyOriginalParent?.let { restoreNotifyParent(notifyView, currentParent, it) }
            return
        }
        val endSide = childView(root, "status_bar_end_side_content") as? ViewGroup ?: return
        // The view is already in place, so no record or move is needed.
        if (currentParent === endSide) return
        // The original parent and index are captured only on the first move, so later moves from
        // elsewhere do not overwrite them.
        if (notifyOriginalParent == null) {
            notifyOriginalParent = WeakReference(currentParent)
            notifyOriginalIndex = currentParent?.indexOfChild(notifyView) ?: -1
        }
        try {
            currentParent?.removeView(notifyView)
            // Index 0 puts the area before the existing end-side children.
            endSide.addView(notifyView, 0)
            logThrottled("sb-apply-notify-pos", "sb-apply notify_pos right")
        } catch (t: Throwable) {
            logThrottled("sb-apply-notify-pos-err", "sb-skip notify_pos ${t.javaClass.simpleName}")
        }
    }

    // 把通知图标区放回原父节点原下标
    private fun restoreNotifyParent(v: View, currentParent: ViewGroup?, origRef: WeakReference<ViewGroup?>) {
        val origParent = origRef.get() ?: return
        // The record is cleared even when the view is already back in that parent, so the next
        // enable records afresh.
        notifyOriginalParent = null
        if (currentParent === origParent) return
        try {
            currentParent?.removeView(v)
            // The saved index is clamped: with 3 children now and a saved index of 5, the view is
            // appended at 3; a saved -1 becomes 0.
            origParent.addView(v, notifyOriginalIndex.coerceIn(0, origParent.childCount))
            logThrottled("sb-restore-notify-pos", "sb-restore notify_pos")
        } catch (t: Throwable) {
            logThrottled("sb-restore-notify-pos-err", "sb-skip notify_pos restore ${t.javaClass.simpleName}")
        }
    }

    /** 时钟秒：开启时记下原 mShowSeconds 并打开秒显示，关闭时按记录恢复；档位不支持时跳过 */
    private fun applyClockSeconds(root: View, cfg: StatusBarConfig) {
        val structure = StatusBarCompat.structure()
        // The compatibility profile decides whether the clock supports the seconds setter; without
        // it, the option is only logged.
        if (!structure.profile.hasClockSeconds) {
            if (cfg.clockShowSeconds) logThrottled("sb-clock-sec-unsupported", "sb-skip clock_seconds 档位无该方法")
            return
        }
        val clock = childView(root, "clock") ?: return
        if (cfg.clockShowSeconds) {
            // Seconds are already on for this clock view, so the saved original is not overwritten
            // by the state this code set.
            if (clockSecondsApplied.containsKey(clock)) return
            // A missing or unreadable field counts as false.
            val orig = readBoolField(clock, "mShowSeconds") ?: false
            // The original is stored even if the setter below fails, but the applied flag is set
            // only on success, so a failed attempt is retried on the next pass.
            clockSecondsOriginal[clock] = orig
            if (invokeBool(clock, "setShowSecondsAndUpdate", true)) {
                clockSecondsApplied[clock] = true
                logThrottled("sb-apply-clock-seconds", "sb-apply clock_seconds original=$orig")
            }
        } else if (clockSecondsApplied.remove(clock) == true) {
            val orig = clockSecondsOriginal.remove(clock) ?: false
            invokeBool(clock, "setShowSecondsAndUpdate", orig)
            logThrottled("sb-restore-clock-seconds", "sb-restore clock_seconds original=$orig")
        }
    }

    private fun readBoolField(target: Any, name: String): Boolean? = try {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        val f = target.javaClass.getDeclaredField(name)
        f.isAccessible = true
        f.getBoolean(target)
    } catch (_: Throwable) { null }

    // 反射调用 name(boolean)；方法不存在或调用失败返回 false
    private fun invokeBool(target: Any, name: String, value: Boolean): Boolean = try {
        // getMethod finds public methods, including inherited ones, that take a primitive boolean.
        target.javaClass.getMethod(name, java.lang.Boolean.TYPE).invoke(target, value)
        true
    } catch (_: Throwable) { false }

    /**
     * start/end side 两个容器的左右 padding：按 cfg.marginLeftDp/marginRightDp 设置，
     * 负值保留原始 padding；与当前值一致时不写入。
     */
    private fun applyMargins(root: View, cfg: StatusBarConfig) {
        val density = root.resources.displayMetrics.density
        applyContainerPadding(root, "status_bar_start_side_container", cfg.marginLeftDp, cfg.marginRightDp, density)
        applyContainerPadding(root, "status_bar_end_side_container", cfg.marginLeftDp, cfg.marginRightDp, density)
    }

    private fun applyContainerPadding(root: View, idName: String, leftDp: Int, rightDp: Int, density: Float) {
        val container = childView(root, idName) ?: return
        // The original padding is captured on first use and reused, so later calls work from the
        // original rather than from padding this code already changed.
        val orig = originalPadding.getOrPut(container) {
            intArrayOf(container.paddingLeft, container.paddingTop, container.paddingRight, container.paddingBottom)
        }
        // A negative dp keeps the recorded original; otherwise dp is converted with truncation, so
        // 8 dp at density 2.75 gives 22 px, and -1 keeps orig[2].
        val targetLeft = if (leftDp < 0) orig[0] else (leftDp * density).toInt()
        val targetRight = if (rightDp < 0) orig[2] else (rightDp * density).toInt()
        // Equal values are skipped, which avoids calling setPadding and triggering a new layout on
        // every pass.
        if (container.paddingLeft == targetLeft && container.paddingRight == targetRight) return
        try {
            container.setPadding(targetLeft, container.paddingTop, targetRight, container.paddingBottom)
            logThrottled("sb-apply-margin", "sb-apply margin $idName left=${leftDp}dp right=${rightDp}dp")
        } catch (t: Throwable) {
            logThrottled("sb-apply-margin-err", "sb-skip margin $idName ${t.javaClass.simpleName}")
        }
    }

    private fun applyContainer(container: View, cfg: StatusBarConfig) {
        if (container !is ViewGroup) return
        val n = container.childCount
        val mobiles = ArrayList<View>(2)
        for (i in 0 until n) {
            try {
                // A getChildAt that throws is treated like a missing child.
                val child = try { container.getChildAt(i) } catch (_: Throwable) { null } ?: continue
                when {
                    isMobileComposite(child) -> { mobiles += child; applyMobile(child, cfg) }   // 收集各卡，交给 applyDualSim 统一处理
                    isWifiComposite(child) -> applyWifi(child, cfg)
                }
            } catch (t: Throwable) { logThrottled("sb-apply-child", "sb-skip child[$i] ${t.javaClass.simpleName}") }
        }
        // Stacking runs after all children are handled, so it sees every mobile view in container
        // order.
        try { applyDualSim(mobiles, cfg) } catch (t: Throwable) { logThrottled("sb-apply-dual-err", "sb-skip dual ${t.javaClass.simpleName}") }
        // Ordering runs last, after all per-view changes.
        try { applyOrder(container, cfg) } catch (t: Throwable) { logThrottled("sb-apply-order-err", "sb-skip order ${t.javaClass.simpleName}") }
    }

    private fun applyMobile(v: View, cfg: StatusBarConfig) {
        if (cfg.duoEnable) {   // 双卡宿主接管时隐藏系统移动信号视图
            applyVisibility(v, true, "duo_mobile")
            // Returning here leaves the other hide options untouched until duo is turned off.
            return
        }
        // Undoes a hide recorded earlier (for example by duo); it is applied again below if still
        // needed.
        restoreVisibility(v)
        applyVisibility(view(v, "mobile_type"), cfg.hideNetworkType, "hide_network_type")
        // keepType is true only for a view whose sub id differs from the default data sub id, with
        // both known (non-negative).
        val keepType = cfg.keepSim2FiveG && isSecondarySub(v)
        // 配置关闭时重显此前隐藏过的子视图（副卡强制显示期间保留其记录）
        if (!cfg.hideNetworkType && !keepType) restoreVisibility(view(v, "mobile_type"))
        applyVisibility(view(v, "mobile_roaming"), cfg.hideRoaming, "hide_roaming")
        applyVisibility(view(v, "mobile_roaming_large"), cfg.hideRoaming, "hide_roaming")
        applyVisibility(view(v, "mobile_roaming_space"), cfg.hideRoaming, "hide_roaming")
        if (!cfg.hideRoaming) {
            restoreVisibility(view(v, "mobile_roaming"))
            restoreVisibility(view(v, "mobile_roaming_large"))
            restoreVisibility(view(v, "mobile_roaming_space"))
        }
        applyVisibility(view(v, "data_inout"), cfg.hideDataActivity, "hide_data_activity")
        if (!cfg.hideDataActivity) restoreVisibility(view(v, "data_inout"))
        // 网络类型放到信号图标右侧
        try { applyTypeRightOfSignal(v, cfg.typeRightOfSignal && !cfg.hideNetworkType) } catch (t: Throwable) { logThrottled("sb-type-right-err", "sb-skip type_right ${t.javaClass.simpleName}") }
        // 移动数据关闭或已连 WiFi 时整格隐藏
        val shouldHide = (cfg.hideMobileWhenDataOff && !StatusBarState.dataEnabled()) ||
            (cfg.hideMobileWhenWifi && StatusBarState.wifiConnected())
        // If the view is hidden here, its visibility at this point, after the restore above,
        // becomes the recorded original.
        applyVisibility(v, shouldHide, "hide_mobile_state")
        if (!shouldHide) restoreVisibility(v)
        // 副卡强制显示网络类型
        if (cfg.keepSim2FiveG && !cfg.hideNetworkType) {
            // forceVisible records the original visibility, so restoreVisibility can set it back
            // once the option is off.
            view(v, "mobile_type")
                ?.takeIf { keepType }
                ?.let { forceVisible(it, "keep_sim2_5g") }
        } else if (!cfg.hideNetworkType) {
            restoreVisibility(view(v, "mobile_type"))
        }
    }

    private fun applyWifi(v: View, cfg: StatusBarConfig) {
        if (cfg.duoEnable) {   // 双卡宿主接管时隐藏系统 WiFi 视图
            applyVisibility(v, true, "duo_wifi")
            return
        }
        restoreVisibility(v)
        // Each hide is paired with a restore for when the option is off; restoreVisibility only
        // acts on views this code changed.
        applyVisibility(view(v, "wifi_inout"), cfg.hideWifiActivity, "hide_wifi_activity")
        if (!cfg.hideWifiActivity) restoreVisibility(view(v, "wifi_inout"))
        applyVisibility(view(v, "wifi_left"), cfg.hideWifiTech, "hide_wifi_tech")
        if (!cfg.hideWifiTech) restoreVisibility(view(v, "wifi_left"))
    }

    // 网络类型放到信号图标右侧：两者改为左对齐并纵向居中，类型右移 信号宽+间距，组合框加宽并关闭裁剪；关闭时按快照恢复
    private fun applyTypeRightOfSignal(mobile: View, on: Boolean) {
        // All three views must exist; otherwise nothing is changed.
        val frame = view(mobile, "mobile_combo_real") as? FrameLayout ?: return
        val signal = view(mobile, "mobile_signal") ?: return
        val type = view(mobile, "mobile_type") ?: return
        if (!on) {   // 仅恢复我们改过的
            // Restores only when a snapshot exists, that is, when this code changed the layout.
            originalTypeLayout.remove(frame)?.let { g -> restoreTypeRightOf(frame, g) }
            return
        }
        val signalW = signal.width
        val typeW = type.width
        if (signalW <= 0 || typeW <= 0) return   // 尚未测量时不动
        val sLp = signal.layoutParams as? FrameLayout.LayoutParams ?: return
        val tLp = type.layoutParams as? FrameLayout.LayoutParams ?: return
        val cLp = frame.layoutParams ?: return
        // 间距 = max(2, 类型宽×0.1)
        val gap = maxOf(2, (typeW * 0.1f).toInt())
        val delta = signalW + gap
        val width = typeW + delta
        val t0 = cLp.width
        // The snapshot is taken once, before any change; clip flags are stored as 1 or 0 so they
        // fit in the IntArray.
        if (!originalTypeLayout.containsKey(frame)) originalTypeLayout[frame] = intArrayOf(sLp.gravity, tLp.gravity, t0, if (frame.clipChildren) 1 else 0, if (frame.clipToPadding) 1 else 0)
        var changed = false
        val gravity = Gravity.START or Gravity.CENTER_VERTICAL
        if (sLp.gravity != gravity) { sLp.gravity = gravity; signal.layoutParams = sLp; changed = true }
        if (tLp.gravity != gravity) { tLp.gravity = gravity; type.layoutParams = tLp; changed = true }
        // translationX moves the type after layout so it is drawn right of the signal; clipping is
        // turned off below so the shifted part is not cut at the frame edge.
        val shift = delta.toFloat()
        if (type.translationX != shift) { type.translationX = shift; changed = true }
        if (frame.clipChildren) { frame.clipChildren = false; changed = true }
        if (frame.clipToPadding) { frame.clipToPadding = false; changed = true }
        // The frame is widened to hold both: the type's own width plus the shift.
        if (cLp.width != width) { cLp.width = width; frame.layoutParams = cLp; changed = true }
        // Logs only when something changed, so passes that find the target state already in place
        // stay quiet.
        if (changed) logThrottled("sb-apply-type-right", "sb-apply type_right w=$width gap=$gap")
    }

    // 按快照恢复信号/类型 gravity、组合框宽度与裁剪标志，并清除类型的 translationX
    private fun restoreTypeRightOf(combo: FrameLayout, g: IntArray) {
        try {
            val sLp = view(combo, "mobile_signal")?.layoutParams as? FrameLayout.LayoutParams
            // Setting layoutParams again makes the view request a new layout with the changed
            // gravity.
            sLp?.let { it.gravity = g[0]; view(combo, "mobile_signal")?.layoutParams = it }
            (view(combo, "mobile_type")?.layoutParams as? FrameLayout.LayoutParams)?.let { it.gravity = g[1]; view(combo, "mobile_type")?.layoutParams = it }
            view(combo, "mobile_type")?.translationX = 0f
            combo.layoutParams?.let { it.width = g[2]; combo.layoutParams = it }
            combo.clipChildren = g[3] == 1
            combo.clipToPadding = g[4] == 1
        } catch (_: Throwable) {}
    }

    /**
     * 双卡叠放：开启且至少两卡时，以默认数据卡（找不到则第一张）为主卡并恢复其形变，
     * 其余卡缩放后叠放在主卡下方；否则恢复全部卡的形变。
     */
    private fun applyDualSim(mobiles: List<View>, cfg: StatusBarConfig) {
        // Turning merge off, or having fewer than two mobiles, undoes any stacking;
        // restoreTransform ignores views with no record.
        if (!cfg.dualSimMerge || mobiles.size < 2) {
            mobiles.forEach { restoreTransform(it) }
            return
        }
        val defaultSub = StatusBarState.defaultDataSubId()
        // A negative default data sub id means unknown, so no view matches and the first mobile
        // becomes the primary.
        val primary = mobiles.firstOrNull { defaultSub >= 0 && subIdOf(it) == defaultSub } ?: mobiles.first()
        // The primary is restored in case it was stacked under another view on an earlier pass.
        mobiles.forEach { if (it === primary) restoreTransform(it) }
        mobiles.forEach { if (it !== primary) applyStacked(primary, it, cfg) }
    }

    // 副卡按 secondaryScale 缩放，水平中心对齐主卡，纵向下移 主卡高×dualRowGap
    private fun applyStacked(primary: View, other: View, cfg: StatusBarConfig) {
        val pw = primary.width
        val ph = primary.height
        val ow = other.width
        val oh = other.height
        if (pw <= 0 || ph <= 0 || ow <= 0 || oh <= 0) return   // 尚未测量时不动
        // Scale is clamped to 0.1..1.0, so 1.5 becomes 1.0 and 0.05 becomes 0.1.
        val s = cfg.secondaryScale.coerceIn(0.1f, 1.0f)
        var changed = false
        // 首次改动前记录原始形变
        if (originalTransform[other] == null) {
            originalTransform[other] = floatArrayOf(other.scaleX, other.scaleY, other.translationX, other.translationY)
        }
        // Scaling around the view's centre keeps that centre in place, which the horizontal
        // alignment below relies on.
        other.pivotX = ow / 2f
        other.pivotY = oh / 2f
        // Example: with a 40 px tall primary and dualRowGap 0.5, the other view moves down 20 px.
        val yShift = ph * cfg.dualRowGap
        // Difference of the centres: primary left 100, width 60 and no translation gives 130;
        // other left 170, width 60 gives 200; tx is -70, so the centres line up.
        val tx = (primary.left + primary.width / 2f + primary.translationX) - (other.left + other.width / 2f)
        if (other.scaleX != s || other.scaleY != s) { other.scaleX = s; other.scaleY = s; changed = true }
        if (other.translationX != tx) { other.translationX = tx; changed = true }
        if (other.translationY != yShift) { other.translationY = yShift; changed = true }
        if (changed) logThrottled("sb-apply-dual", "sb-apply dual_stack scale=$s tx=$tx ty=$yShift center=${primary.left + primary.width / 2f + primary.translationX}")
    }

    private fun restoreTransform(v: View) {
        // Only views with a recorded transform are touched, and their record is dropped.
        originalTransform.remove(v)?.let { t ->
            try { v.scaleX = t[0]; v.scaleY = t[1]; v.translationX = t[2]; v.translationY = t[3] } catch (_: Throwable) {}
        }
    }

    /**
     * 图标排序：iconOrder 为空时恢复原始顺序；非空时按其顺序把列出的图标置前，
     * 未列出者保持相对顺序排在后面。
     */
    private fun applyOrder(container: ViewGroup, cfg: StatusBarConfig) {
        if (cfg.iconOrder.isEmpty()) {
            restoreOrder(container)
            return
        }
        // With fewer than two children there is nothing to order and no snapshot is taken; the
        // block below records the order only before the first reorder, so later reorders keep the
        // original.
        if (container.childCount < 2) return
        // 首次重排前记录容器当前顺序
        collectOrderChildren(container).takeIf { it.size >= 2 }?.let { cached ->
            if (defaultOrder == null) defaultOrder = cached.map { WeakReference(it) }
        } ?: return
        val orderMap = HashMap<String, Int>()
        // Maps each slot to its position in iconOrder; a slot listed twice keeps its last index.
        for ((i, slot) in cfg.iconOrder.withIndex()) orderMap[slot] = i
        // 电池不在该容器内，不参与排序
        if (cfg.iconOrder.contains("battery")) logThrottled("sb-order-battery-unsupported", "sb-order battery 不参与容器排序(系统测量协议不兼容)")
        val children = collectOrderChildren(container)
        if (children.size < 2) return
        // Example: iconOrder x, y and children with slots z, y, x map to MAX, 1, 0, giving x, y,
        // z; unlisted children keep their relative order.
        val sorted = children.sortedBy { orderMap[slotOf(it)] ?: Int.MAX_VALUE }   // 稳定排序
        // List equality compares the views at each index, so a container already in order is left
        // alone.
        if (sorted == children) return   // 已是目标顺序
        if (reorderPending) return
        reorderPending = true
        try {
            // All children are removed first and then added back at rising indexes, which rebuilds
            // the container exactly in sorted order.
            for (child in children) container.removeView(child)
            for ((i, child) in sorted.withIndex()) container.addView(child, i)
            logThrottled("sb-apply-order", "sb-apply order=${sorted.joinToString(",") { slotOf(it) }}")
        } finally {
            // Cleared in finally, so an exception during the remove and add loop does not block
            // later reorders.
            reorderPending = false
        }
    }

    /**
     * Null children and children whose lookup throws are skipped.
     */
    private fun collectOrderChildren(container: ViewGroup): ArrayList<View> = ArrayList<View>(container.childCount).apply { for (i in 0 until container.childCount) { try { container.getChildAt(i)?.let { add(it) } } catch (_: Throwable) {} } }

    // 把容器恢复为记录的原始顺序，并清除记录
    private fun restoreOrder(container: ViewGroup) {
        // No record means the order was never changed.
        val def = defaultOrder ?: return
        val n = container.childCount
        if (n < 2) {
            // The record is dropped even when nothing is reordered.
            defaultOrder = null
            return
        }
        val index = HashMap<View, Int>()
        for ((i, ref) in def.withIndex()) ref.get()?.let { index[it] = i }   // 已回收的视图不入表
        val cur = collectOrderChildren(container)
        if (cur.size < 2) {
            defaultOrder = null
            return
        }
        // Example: recorded A, B, C and current C, A, D, B map to 2, 0, MAX, 1, giving A, B, C, D.
        val target = cur.sortedBy { index[it] ?: Int.MAX_VALUE }   // 稳定排序：不在记录中的排在最后
        // Cleared before reordering, so a later applyOrder takes a fresh snapshot.
        defaultOrder = null
        if (target != cur && !reorderPending) {
            reorderPending = true
            try {
                for (ch in cur) container.removeView(ch)
                for ((i, ch) in target.withIndex()) container.addView(ch, i)
                logThrottled("sb-restore-order", "sb-restore order=${target.joinToString(",") { slotOf(it) }}")
            } finally {
                reorderPending = false
            }
        }
    }

    /** 通过反射调用视图的 getSlot() 取槽名；没有该方法或取不到时返回空串 */
    internal fun slotOf(v: View): String {
        val cls = v.javaClass
        // Positive cache per class: one reflective lookup per view class, after which only invoke
        // runs.
        slotMethod[cls]?.let { return invokeSlot(it, v) }
        if (missSlotClasses.containsKey(cls)) return ""
        val m = try { cls.getMethod("getSlot") } catch (_: Throwable) { null }
        // Classes without a public getSlot are remembered and not looked up again.
        if (m == null) { missSlotClasses[cls] = true; return "" }
        slotMethod[cls] = m
        return invokeSlot(m, v)
    }

    /**
     * A non-String result, or a call that throws, gives an empty slot.
     */
    private fun invokeSlot(m: Method, v: View): String = try { m.invoke(v) as? String ?: "" } catch (_: Throwable) { "" }

    /** 视图的 getSubId()；取不到返回 -1 */
    private fun subIdOf(v: View): Int {
        // The method is looked up on every call, without caching; a non-Int result counts as
        // unknown.
        try { val s = v.javaClass.getMethod("getSubId").invoke(v); if (s is Int) return s } catch (_: Throwable) {}
        return -1
    }
    private fun isSecondarySub(v: View): Boolean {
        val sub = subIdOf(v)
        val pri = StatusBarState.defaultDataSubId()
        // If either sub id is unknown, the view does not count as secondary.
        return sub >= 0 && pri >= 0 && sub != pri
    }

    // ===== 视图识别 / 查找 / 可见性 =====

    private fun isMobileComposite(v: View) = v.javaClass.name.endsWith("ModernStatusBarMobileView")
    private fun isWifiComposite(v: View) = v.javaClass.name.endsWith("ModernStatusBarWifiView")

    private fun view(v: View, name: String): View? {
        val id = StatusBarCompat.id(name)
        // An id of 0 means the name could not be resolved, so the lookup is skipped.
        if (id == 0) return null
        // findViewById also checks v itself before its descendants.
        return try { v.findViewById(id) } catch (_: Throwable) { null }
    }

    private fun childView(root: View, name: String): View? = view(root, name)

    private fun applyVisibility(v: View?, hide: Boolean, feature: String) {
        try {
            // Does nothing when hide is false or the view is already gone, so a view that was
            // already gone is not recorded and this code never changes it back.
            if (v != null && hide && v.visibility != View.GONE) {
                originalVisibility.getOrPut(v) { v.visibility }   // 仅首次改写前记录原值
                v.visibility = View.GONE
                logThrottled("sb-apply-$feature", "sb-apply $feature")
            }
        } catch (t: Throwable) { logThrottled("sb-apply-$feature-err", "sb-skip $feature ${t.javaClass.simpleName}") }
    }

    /** 强制显示（applyVisibility 的反向）：首次改写前记录原可见性 */
    private fun forceVisible(v: View, feature: String) {
        try {
            // Does nothing when the view is already visible, so there is nothing to record.
            if (v.visibility != View.VISIBLE) {
                originalVisibility.getOrPut(v) { v.visibility }
                v.visibility = View.VISIBLE
                logThrottled("sb-apply-$feature", "sb-apply $feature")
            }
        } catch (t: Throwable) { logThrottled("sb-apply-$feature-err", "sb-skip $feature ${t.javaClass.simpleName}") }
    }

    private fun restoreVisibility(v: View?) {
        if (v == null) return
        val orig = try { originalVisibility.remove(v) } catch (_: Throwable) { null } ?: return   // 未记录即未改写过
        // Example: recorded VISIBLE and now GONE sets VISIBLE; recorded INVISIBLE and now GONE
        // sets INVISIBLE; a view that is now INVISIBLE is left as is, but its record is still
        // removed.
        try {
            // 仅当视图仍处于隐藏（或被强制显示）状态时恢复原值
            if ((v.visibility == View.GONE && orig != View.GONE) || (v.visibility == View.VISIBLE && orig != View.VISIBLE)) v.visibility = orig
        } catch (_: Throwable) {}
    }

    // 同一 key 的日志 2 s 内只打一次
    private const val THROTTLE_MS = 2_000L
    private const val MAX_COLLECT_VIEWS = 64

    private const val MAX_COLLECT_DEPTH = 16

    private fun logThrottled(key: String, msg: String) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        // Example: a first log at 1000 ms means a call at 2500 ms is dropped (1500 < 2000) and a
        // call at 3000 ms is logged.
        if (last != null && now - last < THROTTLE_MS) return
        throttleAt[key] = now
        // All keys are dropped once there are more than 256, which bounds the map; cleared keys
        // may log again at once.
        if (throttleAt.size > 256) throttleAt.clear()
        Lg.i(TAG, "$key: $msg")
    }
}
