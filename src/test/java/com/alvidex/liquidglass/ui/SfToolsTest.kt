package com.alvidex.liquidglass.ui

import android.app.Activity
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class SfToolsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun awaitMessage(start: ((String) -> Unit) -> Unit): String {
        var msg: String? = null
        start { msg = it }
        val end = System.currentTimeMillis() + 20_000
        while (msg == null && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return msg!!
    }

    @Test
    fun exportedInstallShInstallsOnColorOsOnly() {
        SfModuleInstaller.attach(Robolectric.buildActivity(Activity::class.java).setup().get())
        val msg = awaitMessage(SfModuleInstaller::exportToDownloads)
        val zip = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        assertTrue(msg, msg.contains(zip.name))
        val unpacked = tmp.newFolder()
        ZipFile(zip).use { z -> z.entries().toList().forEach { e -> File(unpacked, e.name).apply { parentFile!!.mkdirs(); writeBytes(z.getInputStream(e).readBytes()) } } }
        fun install(root: File) = ProcessBuilder("sh", File(unpacked, "install.sh").path).redirectErrorStream(true)
            .apply { environment()["LG_ROOT"] = root.path }.start().inputStream.bufferedReader().readText().trim()

        val colorOs = tmp.newFolder("coloros").also { File(it, "my_product").mkdir() }
        assertEquals("INSTALLED", install(colorOs))
        assertTrue(File(colorOs, "data/adb/modules/lg_sf_channel/module.prop").isFile)
        assertEquals("NOT_COLOROS", install(tmp.newFolder("other")))
    }

    @Test
    fun testBoxSendsOneRegionAndReports() {
        SfGlassTest.attach(Robolectric.buildActivity(Activity::class.java).setup().get())
        val msg = awaitMessage(SfGlassTest::show)
        assertTrue(msg, msg.startsWith("测试框已直调下发"))
    }
}
