/*
 * Sets up a demo chat screen. It points the SDK at a local ad server and builds Koah with a debug
 * publisher, then composes a fixed question, its answer and a KoahCard for them inside the theme
 * and Koah providers. The environment and Koah are set up before setContent runs, so both exist
 * before the card first composes. Each event the card reports is appended to the public events
 * list, which RunExample reads after launch.
 */
package com.valvorio.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvorio.android.Koah
import com.valvorio.android.KoahAdContext
import com.valvorio.android.KoahCard
import com.valvorio.android.KoahEnvironment
import com.valvorio.android.KoahEnvironmentManager
import com.valvorio.android.KoahEvent
import com.valvorio.android.ProvideKoah
import com.valvorio.android.ProvideKoahTheme

/** A chat screen with one answer and the ad card for it, as an app would show them. */
class ExampleActivity : ComponentActivity() {
    /**
     * Holds every KoahEvent the card reports, in arrival order; RunExample prints their class
     * names through onActivity.
     */
    val events = mutableListOf<KoahEvent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Point the SDK at the ad server on this machine (the stand-in in stubs/).
        KoahEnvironmentManager.init(applicationContext)
        KoahEnvironmentManager.setEnvironment(applicationContext, KoahEnvironment.LOCAL)
        // The server_url extra wins; a launch without it falls back to DEFAULT_SERVER_URL, the
        // same default RunExample uses when KOAH_SERVER_URL is unset.
        KoahEnvironmentManager.setCustomLocalUrl(applicationContext, intent.getStringExtra(EXTRA_SERVER_URL) ?: DEFAULT_SERVER_URL)
        Koah(applicationContext) {
            publisherId = "example-publisher"
            debug = true
        }
        setContent {
            ProvideKoahTheme {
                ProvideKoah {
                    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(QUESTION)
                        Text(ANSWER)
                        // cacheKey also keys the card's view model (koah-card-example-turn-1), so
                        // recomposition reuses the same view model and the ad it holds.
                        KoahCard(
                            adContext = KoahAdContext.Conversation(QUESTION, ANSWER, externalConversationId = "example-chat"),
                            cacheKey = "example-turn-1",
                            onEvent = { events += it },
                        )
                    }
                }
            }
        }
    }

    /**
     * These constants are shared with RunExample, which builds the launch intent from the extra
     * key and the default URL.
     */
    companion object {
        const val EXTRA_SERVER_URL = "server_url"
        const val DEFAULT_SERVER_URL = "http://localhost:8787"
        const val QUESTION = "Which running shoes are best for rocky trails?"
        const val ANSWER = "Look for a grippy outsole, a rock plate and a snug heel."
    }
}
