/*
 * Renders an ad card in Compose. KoahCard keys a KoahAdViewModel by cacheKey and passes everything
 * to KoahAdInternal. That function measures its slot, asks the view model for an ad, and once a
 * fetch completes with an ad draws the caption, text, image, format section and call to action.
 * User actions go through the view model (tracking, poll votes, expanded content) and then out to
 * the app's onEvent. The browserOpened flag ties a click that opened the browser to the later
 * resume that reports the browser closed.
 */
package com.valvorio.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valvorio.android.internal.KoahCustomTabsHelper
import com.valvorio.android.internal.KoahTrackingEvent
import com.valvorio.android.internal.utils.buildHighlightedAdText
import com.valvorio.android.internal.utils.kModalBottomPadding
import com.valvorio.android.internal.utils.kModalHorizontalPadding
import com.valvorio.android.internal.utils.rememberVisibilityTracker
import com.valvorio.android.internal.viewmodels.FetchState
import com.valvorio.android.internal.viewmodels.KoahAdViewModel
import kotlinx.coroutines.launch

/**
 * An ad card for [adContext]. It asks the ad server for an ad (cached under [cacheKey]), shows it
 * when one is filled, and tells the app what happened through [onEvent]. Place it inside
 * [ProvideKoahTheme] to theme it; [style] overrides the theme's card look.
 *
 * [overrideMaxWidth] and [overrideMaxHeight] bound the slot the ad is requested for; without them
 * the slot is the space the card's parent gives it.
 */
@Composable
fun KoahCard(
    adContext: KoahAdContext,
    cacheKey: String,
    modifier: Modifier = Modifier,
    style: KoahCardStyle? = null,
    options: KoahCardOptions = KoahCardOptions(),
    overrideMaxWidth: Dp? = null,
    overrideMaxHeight: Dp? = null,
    onEvent: ((KoahEvent) -> Unit)? = null,
) {
    // Only a Conversation context carries an external conversation id; any other context leaves it
    // null for both the view model and the card.
    val conversationId = (adContext as? KoahAdContext.Conversation)?.externalConversationId
    // The key includes cacheKey, so cards with different keys in one owner get separate view
    // models, while a repeated key returns the existing one and the factory runs only once.
    val viewModel: KoahAdViewModel = viewModel(key = "koah-card-$cacheKey") {
        KoahAdViewModel(cacheKey, conversationId)
    }
    // Always passes an adContext, so KoahAdInternal takes the requestAd path and the empty query
    // strings go unused. cacheKey doubles as messageId. The optional overrides become a sizeIn
    // cap, which the BoxWithConstraints inside reads back as the slot size.
    KoahAdInternal(
        modifier = modifier.sizeIn(
            maxWidth = overrideMaxWidth ?: Dp.Unspecified,
            maxHeight = overrideMaxHeight ?: Dp.Unspecified,
        ),
        query = "",
        queryResponse = "",
        messageId = cacheKey,
        conversationId = conversationId,
        adContext = adContext,
        isPreview = false,
        style = style,
        onEvent = onEvent,
        viewModel = viewModel,
        enableProductHighlight = options.enableProductHighlight,
    )
}

/**
 * The card itself. With [adContext] it loads through `requestAd` (slot dimensions from the layout,
 * cached under [messageId]); without one, through `fetchAd` with [query] and [queryResponse].
 * [isPreview] keeps it off the network, tracking and the browser: the preview's view model
 * brings its own mock fetcher. With [checkBrowser], a device without a browser gets no ad.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun KoahAdInternal(
    modifier: Modifier = Modifier,
    query: String,
    queryResponse: String,
    messageId: String,
    conversationId: String? = null,
    adContext: KoahAdContext? = null,
    isPreview: Boolean,
    checkBrowser: Boolean = true,
    style: KoahCardStyle? = null,
    onEvent: ((KoahEvent) -> Unit)? = null,
    viewModel: KoahAdViewModel,
    enableProductHighlight: Boolean = true,
) {
    val context = LocalContext.current
    val theme = LocalKoahTheme.current
    // Prefers the instance from ProvideKoah and falls back to the global one. If both are null,
    // koah is null and AdViewed is never reported.
    val koah = LocalKoah.current ?: Koah.instanceOrNull()
    val scope = rememberCoroutineScope()
    // Lets the long-lived effects and click lambdas call the latest onEvent without restarting
    // when the app passes a new lambda.
    val currentOnEvent by rememberUpdatedState(onEvent)
    // Set only after a successful browser launch and cleared on the next resume, so only a resume
    // that follows such a launch reports InAppBrowserClosed.
    val browserOpened = remember { mutableStateOf(false) }

    // Each event the view model raises goes to the app once.
    LaunchedEffect(viewModel.pendingAdEvent) {
        // The effect reruns whenever pendingAdEvent changes; a null value means nothing is waiting
        // to be delivered.
        val event = viewModel.pendingAdEvent ?: return@LaunchedEffect
        currentOnEvent?.invoke(event)
        // Consumption happens only after the app callback has run.
        viewModel.consumeAdEvent()
    }

    // Back from the in-app browser that a click opened.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and view model, so a change of either removes the old observer on dispose
    // and registers a fresh one.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && browserOpened.value) {
                browserOpened.value = false
                // Closing is tracked through the view model first and then reported to the app,
                // the same order open uses.
                viewModel.trackEvent(KoahEvent.InAppBrowserClosed)
                currentOnEvent?.invoke(KoahEvent.InAppBrowserClosed)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Opens the ad link for a click and reports the event only if the launch succeeded. An ad
    // without adLink, or any preview, returns before the browser is touched, so neither sets
    // browserOpened nor raises an event.
    fun open(ad: KoahAd, event: KoahEvent) {
        val link = ad.adLink ?: return
        if (isPreview) return
        if (KoahCustomTabsHelper.getInstance().launchUrlSafely(context, link)) {
            browserOpened.value = true
            viewModel.trackEvent(event)
            currentOnEvent?.invoke(event)
        }
    }

    // Clamps the width between the SDK minimum and maximum before the slot is measured below.
    BoxWithConstraints(modifier.widthIn(min = KoahAdSizeConstraints.MIN_WIDTH, max = KoahAdSizeConstraints.MAX_WIDTH)) {
        // Records the slot in whole dp, capped at the SDK maxima, with null for a side that is
        // unbounded. For example, a parent allowing 312.7 dp of width (below MAX_WIDTH) gives
        // maxWidth 312, because toInt truncates.
        val dimensions = KoahDimensions(
            maxWidth = if (constraints.hasBoundedWidth) minOf(maxWidth, KoahAdSizeConstraints.MAX_WIDTH).value.toInt() else null,
            maxHeight = if (constraints.hasBoundedHeight) minOf(maxHeight, KoahAdSizeConstraints.MAX_HEIGHT).value.toInt() else null,
        )
        // Any change in message, conversation, context or measured whole-dp size restarts this
        // effect and so sends a new request.
        LaunchedEffect(messageId, conversationId, adContext, dimensions) {
            // Null when browser checking is off or for previews.
            val browserContext = if (checkBrowser && !isPreview) context else null
            // A preview always goes through fetchAd, even when it has an adContext.
            if (adContext != null && !isPreview) {
                viewModel.requestAd(adContext, dimensions, messageId, browserContext)
            } else {
                viewModel.fetchAd(query, queryResponse, browserContext)
            }
        }

        val ad = viewModel.ad
        // Nothing is drawn until a fetch has completed with an ad. A completed fetch that returned
        // no ad leaves an empty box.
        if (!viewModel.hasFetchCompleted || ad == null) return@BoxWithConstraints
        // With a style, text that it gives no colour takes the palette that reads on its card background.
        val cardTheme = style?.let { defaultResolvedTheme(isDark = readableOn(it.cardBackgroundColor) == Color.White) }
            ?.let { onCard -> theme.copy(textPrimary = onCard.textPrimary, textSecondary = onCard.textSecondary, surfaceSubtle = onCard.surfaceSubtle) }
            ?: theme
        // A style's primary colour replaces the theme accent; it colours the highlighted product
        // name.
        val accent = style?.primaryColor ?: theme.accent
        val textColor = cardTheme.textPrimary
        val gap = style?.verticalGap ?: theme.gap
        val shape = RoundedCornerShape(style?.cardBorderRadius ?: theme.cornerRadius)

        // Previews get no visibility tracker, so no impression or view is ever reported for them.
        val visibilityModifier = if (isPreview) {
            Modifier
        } else {
            rememberVisibilityTracker {
                scope.launch {
                    // Each event reaches the app only when its tracking call returns true. A view
                    // is tracked only if a Koah instance exists.
                    if (viewModel.trackImpression()) currentOnEvent?.invoke(KoahEvent.ImpressionTracked)
                    if (koah?.trackViewed(ad) == true) currentOnEvent?.invoke(KoahEvent.AdViewed)
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            modifier = Modifier
                .fillMaxWidth()
                .then(visibilityModifier)
                .background(style?.cardBackgroundColor ?: theme.surface, shape)
                .border(1.dp, theme.border, shape)
                .padding(style?.cardPadding ?: theme.cardPadding),
        ) {
            // Caption: advertiser and the report control.
            val showReport = remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Falls back to the advertiser's root domain, and then to an empty string when
                    // neither is set.
                    Text(
                        ad.advertiser?.name ?: ad.advertiser?.rootDomain.orEmpty(),
                        style = TextStyle(color = textColor, fontFamily = theme.fontFamily, fontWeight = FontWeight.SemiBold)
                            .merge(style?.captionStyle),
                    )
                    Text(
                        "Sponsored",
                        style = TextStyle(color = theme.textTertiary, fontFamily = theme.fontFamily, fontSize = 12.sp)
                            .merge(style?.captionSecondaryStyle),
                    )
                }
                // Only flips local state; ReportSheet is composed below while the flag is true.
                IconButton(onClick = { showReport.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Ad options", tint = cardTheme.textSecondary)
                }
            }

            // Ad text, with the product name highlighted and clickable.
            val bodyStyle = TextStyle(color = textColor, fontFamily = theme.fontFamily, fontSize = 15.sp).merge(style?.bodyStyle)
            val adText = ad.adText.orEmpty()
            val productName = ad.product?.name
            // Highlighting needs both the option and a product name; otherwise the ad text is
            // plain and not clickable.
            if (enableProductHighlight && productName != null) {
                val annotated = buildHighlightedAdText(adText, productName, accent)
                // The tap handler checks whether the tapped offset lies inside a HIGHLIGHT
                // annotation, so taps elsewhere in the text do nothing.
                @Suppress("DEPRECATION")
                ClickableText(annotated, style = bodyStyle) { offset ->
                    if (annotated.getStringAnnotations("HIGHLIGHT", offset, offset).isNotEmpty()) {
                        open(ad, KoahEvent.InlineProductNameClicked)
                    }
                }
            } else {
                Text(AnnotatedString(adText), style = bodyStyle)
            }

            // The image and the CTA both open the link as AdClicked; only the product name uses
            // InlineProductNameClicked.
            ad.adImage?.let { image ->
                KoahAdImage(
                    image = image,
                    onClick = { open(ad, KoahEvent.AdClicked) },
                    cornerRadius = style?.imageCornerRadius ?: theme.mediaCornerRadius,
                )
            }

            // Only poll and expandable formats add a section; every other format adds nothing
            // here.
            when (ad.format) {
                KoahSupportedFormats.POLL -> PollOptions(ad, viewModel, cardTheme, bodyStyle, isPreview)
                KoahSupportedFormats.EXPANDABLE -> ExpandableSection(ad, viewModel, cardTheme, bodyStyle, isPreview)
            }

            ad.adCta?.let { cta ->
                Button(
                    onClick = { open(ad, KoahEvent.AdClicked) },
                    shape = RoundedCornerShape(style?.ctaCornerRadius ?: theme.ctaCornerRadius),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = style?.ctaBackgroundColor ?: theme.accentStrong,
                        contentColor = style?.ctaTextColor ?: theme.onAccent,
                    ),
                    modifier = if (style?.ctaFullWidth == true) Modifier.fillMaxWidth() else Modifier,
                ) {
                    Text(cta, fontFamily = theme.fontFamily)
                }
            }

            // Dismissing resets the flag, which removes the sheet and its remembered page state
            // from composition.
            if (showReport.value) {
                ReportSheet(ad, theme, onDismiss = { showReport.value = false })
            }
        }
    }
}

/**
 * Lists poll options by position. Until a result exists, and while no vote is pending, every row
 * is clickable and submits its option id. Once a result exists, a row whose id is in percentages
 * shows its share, e.g. "Trail · 40%" for 40, and the selected option is bold. An option missing
 * from percentages keeps its plain text.
 */
@Composable
private fun PollOptions(
    ad: KoahAd,
    viewModel: KoahAdViewModel,
    theme: ResolvedKoahTheme,
    textStyle: TextStyle,
    isPreview: Boolean,
) {
    val result = viewModel.pollVoteResult
    val canVote = result == null && !viewModel.pollVotePending
    ad.pollOptions.orEmpty().sortedBy { it.position }.forEach { option ->
        val label = result?.percentages?.get(option.id)?.let { "${option.text} · $it%" } ?: option.text
        Text(
            label,
            style = textStyle.merge(
                TextStyle(fontWeight = if (result?.selectedOptionId == option.id) FontWeight.SemiBold else null),
            ),
            modifier = Modifier
                .fillMaxWidth()
                .background(theme.surfaceSubtle, RoundedCornerShape(theme.mediaCornerRadius))
                .clickable(enabled = canVote) {
                    viewModel.submitPollVote(option.id)
                    // Preview votes still go to the view model but are never tracked.
                    if (!isPreview) viewModel.trackInternalEvent(KoahTrackingEvent.PollVoted(ad.queryExternalId))
                }
                .padding(theme.gap),
        )
    }
}

/**
 * Toggles a local expanded flag. An expansion while the content state is IDLE loads the content
 * and tracks the expansion; later toggles only show or hide what the view model holds. Below the
 * toggle, text appears only while expanded and only if expandedContent is non-null.
 */
@Composable
private fun ExpandableSection(
    ad: KoahAd,
    viewModel: KoahAdViewModel,
    theme: ResolvedKoahTheme,
    textStyle: TextStyle,
    isPreview: Boolean,
) {
    val expanded = remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable {
            expanded.value = !expanded.value
            if (expanded.value && viewModel.expandedContentState == FetchState.IDLE) {
                viewModel.fetchExpandedContent()
                if (!isPreview) viewModel.trackInternalEvent(KoahTrackingEvent.ExpandableExpanded(ad.queryExternalId))
            }
        },
    ) {
        Text(if (expanded.value) "Show less" else "Read more", color = theme.textSecondary, fontFamily = theme.fontFamily)
        Spacer(Modifier.weight(1f, fill = false))
        ExpandToggleIcon(expanded)
    }
    if (expanded.value) {
        viewModel.expandedContent?.let { Text(it, style = textStyle) }
    }
}

/**
 * Shows the report flow in a bottom sheet. The page, submit status, chosen reason and error
 * message live in remembered state here. KoahReportSheetPageContent receives that state and the
 * scope, and draws each page. AnimatedContent switches pages whenever pageState changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportSheet(ad: KoahAd, theme: ResolvedKoahTheme, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val pageState = remember { mutableStateOf(ReportPage.ENTRY) }
    val statusState = remember { mutableStateOf(ReportStatus.FORM) }
    val selectedReasonState = remember { mutableStateOf<KoahAdReportReason?>(null) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // Rebuilt only when the ad or theme changes, and always over the same state holders, so the
    // current page and selection survive the rebuild.
    val pageContent = remember(ad, theme) {
        KoahReportSheetPageContent(
            theme, pageState, statusState, selectedReasonState, errorMessageState, scope, ad,
            errorFallback = "Something went wrong. Please try again.",
        )
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = theme.surface) {
        AnimatedContent(
            targetState = pageState.value,
            label = "report-page",
            modifier = Modifier.padding(start = kModalHorizontalPadding, end = kModalHorizontalPadding, bottom = kModalBottomPadding),
        ) { page ->
            pageContent(this, page)
        }
    }
}
