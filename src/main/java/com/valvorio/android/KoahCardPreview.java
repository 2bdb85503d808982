/*
 * Renders a preview of the card by calling KoahAdInternal with fixed sample text, an accent id and
 * a view model backed by a MockAdFetcher that serves a custom-styled mock ad. The single INSTANCE
 * serves as a composable lambda. Its generic Function2 invoke unboxes the composer and flag
 * arguments and forwards them to the typed invoke. The view model is kept in the composer's
 * remembered slot inside a replace group, so it is built once and reused on recomposition.
 */
package com.valvorio.android;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.valvorio.android.internal.KoahAdMockData;
import com.valvorio.android.internal.MockAdFetcher;
import com.valvorio.android.internal.viewmodels.KoahAdViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class KoahCardPreview implements Function2 {
    /**
     * Holds no state, so one shared object can stand in wherever this preview lambda is needed.
     */
    public static final KoahCardPreview INSTANCE = new KoahCardPreview();

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C1079@41682L98,1074@41406L396:KoahCard.kt#6davc1");
        // When the flags masked with 0xb equal 2 and the composer is skipping, the earlier output
        // is kept; for example, changed 0 masks to 0 and forces a full run.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Preview view model backed by mock data, kept across recompositions
            composer.startReplaceGroup(192681080);
            ComposerKt.sourceInformation(composer, "CC(remember):KoahCard.kt#9igjgp");
            Object cached = composer.rememberedValue();
            KoahAdViewModel model;
            // Empty means the slot has no stored value yet; storing the new model sends later
            // passes to the else branch.
            if (cached == Composer.Companion.getEmpty()) {
                model = new KoahAdViewModel("preview-accent", null,
                        new MockAdFetcher(KoahAdMockData.INSTANCE.getCustomStyledAd(), null, null));
                composer.updateRememberedValue(model);
            } else {
                model = (KoahAdViewModel) cached;
            }
            composer.endReplaceGroup();
            // Trailing ints are the change flags and the default-argument mask
            KoahCardKt.KoahAdInternal(null, "tech gadgets", "Here are some great tech deals", "preview-accent",
                    null, null, true, false, null, null, model, false,
                    composer, 1576368, 8, 2993);
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        // An argument that is not a Composer or a Number throws ClassCastException; Unit is
        // returned to satisfy Function2.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
