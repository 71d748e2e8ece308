/*
 * Runs one Robolectric session of the real app and dumps what it rendered, for use outside the
 * test suite. main runs AppLauncher through JUnitCore and turns the result into the process exit
 * code. run starts the stub server and sets the API URL before launching the activity, then
 * advances the main looper for run.seconds. It then draws the window to a PNG and walks every
 * Compose root's semantics tree to print its texts. The server is stopped in finally even when the
 * launch or the drawing throws.
 */
package ir.lannetor.barberowner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import ir.lannetor.barberowner.stubs.BarberStubServer
import ir.lannetor.barberowner.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start outside a test report: runs the server of stubs/ in-process on a free loopback
 * port, points barber.api.url at it, launches MainActivity under Robolectric, prints the texts its
 * screen shows and draws it to target/run/screen.png. `main` hands this class to JUnitCore; its
 * name does not end in Test, so surefire leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @Test
    fun run() {
        val server = BarberStubServer().start()
        System.setProperty("barber.api.url", server.baseUrl)
        println("stub server: ${server.baseUrl}")
        grantInternet()
        // Length of the run in seconds, read from the run.seconds system property, with a default
        // of 3.
        val seconds = System.getProperty("run.seconds", "3").toLong()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val until = System.currentTimeMillis() + seconds * 1000
                // Each pass advances the paused main looper by 16 ms of simulated time and sleeps
                // 16 ms of real time. Work posted from background threads, such as stub server
                // replies, therefore gets a chance to reach the UI, at roughly one frame per pass.
                while (System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                    Thread.sleep(16)
                }
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    // Sized to the decor view's laid-out size, which follows the 411x891 dp xhdpi
                    // qualifier on the class.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val out = File("target/run").apply { mkdirs() }.resolve("screen.png")
                    // For PNG the quality argument is ignored, since the format is lossless.
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("${activity.javaClass.simpleName} ${root.width}x${root.height} -> $out")
                    println("texts on screen:")
                    // The unmerged tree is used so each Text node prints on its own line instead
                    // of being folded into its parent.
                    composeRoots(root).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
                }
            }
        } finally {
            server.stop()
        }
    }

    /**
     * Depth-first search of the view hierarchy. A view that is a RootForTest ends its branch; a
     * ViewGroup's children are searched in order; any other view yields nothing.
     */
    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode) {
        // Plain texts print indented; a field's editable content prints in brackets so it can be
        // told apart from labels.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}

fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    // Every failure's stack trace goes to stderr, and the exit code is 1 if any test failed.
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
