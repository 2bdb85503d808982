/*
 * Tests the SDK's Compose-facing rules against a mock server and in-memory compositions. They
 * cover the state sequence from rememberKoahAdState, theme resolution through ProvideKoahTheme and
 * LocalKoahTheme under night mode or an explicit scheme, responsive image variant choice, and
 * product highlighting in ad text. tearDown runs after every test, so a test that starts the SDK
 * never leaves it set up for the next.
 */
package com.valvorio.android

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.font.FontWeight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valvorio.android.internal.utils.ImageVariantSelector
import com.valvorio.android.internal.utils.buildHighlightedAdText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class KoahUiRulesTest {
    @get:Rule
    val compose = createComposeRule()

    @After
    fun tearDown() {
        Koah.installForTesting(null)
    }

    @Suppress("DEPRECATION")
    @Test
    fun rememberKoahAdStateGoesFromLoadingToFilled() {
        val server = AdServer()
        // The 300 ms delay keeps the query pending long enough for a frame to compose with
        // Loading, so that state shows up in the recorded sequence.
        server.routes["/query"] = {
            Thread.sleep(300)
            okhttp3.mockwebserver.MockResponse().setBody(adJson())
        }
        startKoah(server)
        val seen = mutableListOf<KoahAdState>()
        compose.setContent {
            val state by rememberKoahAdState("Best phone?", "This one", "msg-1")
            // Adds a state only when it differs from the last one, so recompositions with an
            // unchanged state add no duplicates.
            if (seen.lastOrNull() != state) seen += state
            // The wait below matches this text on the state's class name, "Filled".
            Text(state.javaClass.simpleName)
        }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Filled").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(KoahAdState.Idle, KoahAdState.Loading, KoahAdState.Filled), seen)
        server.close()
    }

    private fun resolved(vararg themes: KoahTheme): List<ResolvedKoahTheme> {
        val result = arrayOfNulls<ResolvedKoahTheme>(themes.size)
        // Composes one ProvideKoahTheme per theme and stores what LocalKoahTheme resolves to in
        // slot i; waitForIdle lets that composition run before the slots are read.
        compose.setContent { themes.forEachIndexed { i, theme -> ProvideKoahTheme(theme) { result[i] = LocalKoahTheme.current } } }
        compose.waitForIdle()
        return result.map { it!! }
    }

    @Test
    @Config(qualifiers = "night")
    fun themeFollowsTheSystemOnAutoAndSoftensTheAccentInDark() {
        val auto = resolved(KoahTheme(accentColor = Color.Yellow)).single()
        assertTrue(auto.isDark)
        assertEquals(DarkPalette.surface, auto.surface)
        assertEquals(Color.Yellow, auto.accent)
        assertTrue(auto.accentStrong != Color.Yellow)
        assertEquals(Color.Black, auto.onAccent)
    }

    @Test
    fun explicitSchemesOverrideTheSystem() {
        // Both schemes resolve in one composition; in light, accentStrong equals the palette's
        // primary text color and onAccent is white.
        val (dark, light) = resolved(KoahTheme(colorScheme = KoahColorScheme.DARK), KoahTheme(colorScheme = KoahColorScheme.LIGHT))
        assertTrue(dark.isDark)
        assertTrue(dark.accentStrong != dark.accent)
        assertFalse(light.isDark)
        assertEquals(LightPalette.textPrimary, light.accentStrong)
        assertEquals(Color.White, light.onAccent)
    }

    @Test
    fun imageVariantIsTheSmallestCoveringTheWidth() {
        // A 1200x600 full image with 800- and 400-wide variants.
        val image = KoahResponsiveImage(
            "full", 1200, 600, "image/png",
            listOf(KoahImageVariant("w800", 800, 400), KoahImageVariant("w400", 400, 200)),
        )
        // 200 px at density 2.5 needs 500 pixels; w400 is too narrow, so w800 is the smallest that
        // covers.
        assertEquals("w800", ImageVariantSelector.selectBestVariant(image, 200, 2.5f))
        // 400 x 1 = 400, which w400 covers exactly.
        assertEquals("w400", ImageVariantSelector.selectBestVariant(image, 400, 1f))
        // 1000 x 3 = 3000 exceeds every entry, and the expected pick is w800, not the 1200-wide
        // full image.
        assertEquals("w800", ImageVariantSelector.selectBestVariant(image, 1000, 3f))
        // With no variants, the full image's own URL is returned.
        assertEquals("full", ImageVariantSelector.selectBestVariant(image.copy(variants = emptyList()), 100, 1f))
        // A zero height gives a ratio of 1 instead of a division by zero.
        assertEquals(1f, ImageVariantSelector.calculateAspectRatio(image.copy(height = 0)))
    }

    @Test
    fun highlightedTextMarksTheFirstProductMatch() {
        // "zephyr 14" at index 4 matches "Zephyr 14" regardless of case; "Zephyr 13" later does
        // not match.
        val text = buildHighlightedAdText("The zephyr 14 beats Zephyr 13", "Zephyr 14", Color.Red)
        assertEquals("The zephyr 14 beats Zephyr 13", text.text)
        val span = text.spanStyles.single()
        // The span covers indices 4 to 13 (end exclusive), the nine characters of the match.
        assertEquals(4 to 13, span.start to span.end)
        assertEquals(FontWeight.SemiBold, span.item.fontWeight)
        assertEquals(listOf(4 to 13), text.getStringAnnotations("HIGHLIGHT", 0, text.length).map { it.start to it.end })
        // With no match, no span is added and the text is unchanged.
        assertTrue(buildHighlightedAdText("No match", "Zephyr", Color.Red).spanStyles.isEmpty())
    }
}
