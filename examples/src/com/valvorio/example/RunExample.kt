/*
 * Drives ExampleActivity end to end as a Robolectric test. It registers an activity that answers
 * https view intents, launches the activity with the server URL from the environment, and waits
 * until a node with the text Sponsored appears. It then prints every text node, the event list and
 * a bitmap of the window. The empty compose rule attaches to whatever activity the scenario
 * launches, so the test sets no content itself.
 */
package com.valvorio.example

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the example app under Robolectric, the Android host here: starts ExampleActivity against the
 * ad server at KOAH_SERVER_URL (the stand-in by default), prints what the card shows and the events
 * it raised, and saves a screenshot to target/example-card.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A browser for https links, as a device has.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" } },
        )
        // The environment variable overrides the default URL, and the resulting value reaches the
        // activity as the EXTRA_SERVER_URL extra.
        val serverUrl = System.getenv("KOAH_SERVER_URL") ?: ExampleActivity.DEFAULT_SERVER_URL
        val intent = Intent(context, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_SERVER_URL, serverUrl)
        // use closes the scenario when the block ends.
        ActivityScenario.launch<ExampleActivity>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Sponsored").fetchSemanticsNodes().isNotEmpty() }
            // Moves the compose clock on by 1.5 s so delayed compose work fires. The real
            // one-second sleep covers work that does not follow that clock, and waitForIdle comes
            // last.
            compose.mainClock.advanceTimeBy(1500)
            Thread.sleep(1000)
            compose.waitForIdle()

            // Uses the unmerged tree, so each Text node is listed on its own rather than folded
            // into a parent's semantics.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("The card shows:")
            texts.forEach { println("  $it") }
            scenario.onActivity { activity ->
                println("Events: " + activity.events.joinToString { it.javaClass.simpleName })
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what
                // lets Robolectric draw real pixels into it.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // This is a relative path, so it resolves against the test process's working
                // directory.
                val file = File("target/example-card.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
