/*
 * Renders a full-screen queue display. The left side is a media panel with a logo, a ticking
 * clock, a YouTube video or rotating photos, and a scrolling ticker; the right side is a stack of
 * queue cards. QtvScreen reads settings, photos, registrations and error from the view model and
 * shows only a status line until settings exist. Sizes go through a Scale built from the screen
 * height and passed down through LocalScale. The first card blinks when its registration asks for
 * it, then hands its key back through onBlinkEnd.
 */
package io.dorrotec.qtv

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Palette for the composables below; Neutral300 and Neutral500 are internal, so they are visible
 * to the rest of the module.
 */
private val Neutral200 = Color(0xFFF9FAFB)
internal val Neutral300 = Color(0xFFEEEEEE)
internal val Neutral500 = Color(0xFF848484)
private val TextColor = Color(0xDE000000)
private val BlinkBg = Color(0xFFFEFCE8)
private val BlinkText = Color(0xFFFACC15)

/**
 * Has no default value: reading it outside the provider in QtvScreen throws, so the internal
 * MediaPanel and QueuePanel must be composed inside that provider.
 */
private val LocalScale = staticCompositionLocalOf<Scale> { error("no scale") }

@Composable
fun QtvScreen(vm: QtvViewModel) {
    val settings = vm.settings
    // Until the settings load, the retry message (or a loading line) shows in place of the panels.
    if (settings == null) {
        Box(modifier = Modifier.fillMaxSize().background(Neutral200), contentAlignment = Alignment.Center) {
            Text(text = vm.error ?: "Loading…", color = Neutral500)
        }
        // Returning early means neither the LocalScale provider nor either panel is composed in
        // this state.
        return
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Neutral200)) {
        val density = LocalDensity.current
        // Rebuilt from the box's maxHeight and the current density whenever this scope recomposes,
        // so a change of screen height reaches every s.px and s.vh call below.
        val scale = Scale(maxHeight, density)
        CompositionLocalProvider(LocalScale provides scale) {
            // Outer padding, a fixed 1280 media panel and a 20 gap are scaled sizes; the queue
            // panel's weight(1f) takes whatever width is left.
            Row(
                modifier = Modifier.fillMaxSize().padding(scale.px(80f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Main media panel
                Box(modifier = Modifier.width(scale.px(1280f)).fillMaxHeight()) {
                    MediaPanel(
                        settings = settings,
                        photoUrls = vm.photos,
                    )
                }
                Spacer(Modifier.width(scale.px(20f)))
                // Queue panel takes the remaining width
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    QueuePanel(
                        registrations = vm.registrations,
                        settings = settings,
                        onBlinkEnd = vm::onBlinkEnd,
                    )
                }
            }
        }
    }
}

@Composable
internal fun MediaPanel(
    settings: QueueSettings,
    photoUrls: List<String>,
) {
    val s = LocalScale.current
    val shape = RoundedCornerShape(s.px(8f))

    Column(
        modifier = Modifier
            .fillMaxSize()
            .shadow(s.px(3f), shape)
            .clip(shape)
            .background(Color.White),
    ) {
        // Top section — logo left, clock right
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = s.px(40f), vertical = s.px(24f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The box is laid out even when logoUrl is empty, so the top row keeps the same height
            // with or without a logo.
            Box(modifier = Modifier.size(width = s.px(240f), height = s.px(120f)), contentAlignment = Alignment.TopStart) {
                if (settings.logoUrl.isNotEmpty()) {
                    AsyncImage(
                        model = settings.logoUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // A null textLanguage becomes an empty string, which Clock treats like any non-"ms"
            // value and formats with Locale.US.
            Clock(language = settings.textLanguage.orEmpty())
        }

        // Center section
        Box(modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black), contentAlignment = Alignment.TopStart) {
            // In video mode the photo list is ignored; the embed URL is recomputed only when
            // videoUrl changes, and a null result leaves the black box empty.
            if (settings.isVideo) {
                val embedUrl = remember(settings.videoUrl) { youtubeEmbedUrl(settings.videoUrl) }
                if (embedUrl != null) {
                    YouTubePlayer(embedUrl = embedUrl, modifier = Modifier.fillMaxSize())
                }
            } else if (photoUrls.isNotEmpty()) {
                // An empty photo list in non-video mode also leaves the black box empty;
                // PhotoCarousel is only called with at least one URL.
                PhotoCarousel(photoUrls = photoUrls)
            }
        }

        // Bottom marquee
        val ticker = settings.scrollingText
        // A null or empty ticker drops the whole bar, so the centre section's weight gives that
        // height to the media.
        if (!ticker.isNullOrEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(parseColor(settings.themeColor))
                    .padding(s.px(16f)),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = ticker,
                    color = Color.White,
                    fontSize = s.vh(3f),
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth().basicMarquee(
                        iterations = Int.MAX_VALUE,
                        repeatDelayMillis = 0,
                        velocity = s.px(80f),
                        initialDelayMillis = 0,
                        spacing = MarqueeSpacing.fractionOfContainer(1f),
                    ),
                )
            }
        }
    }
}

@Composable
private fun Clock(language: String) {
    val s = LocalScale.current
    // Only the exact string "ms" selects Malay (Malaysia); every other value, including an empty
    // one, uses US formatting.
    val locale = if (language == "ms") Locale("ms", "MY") else Locale.US
    var now by remember { mutableStateOf(Date()) }
    // sync to the top of each second
    LaunchedEffect(Unit) {
        while (true) {
            now = Date()
            // Waits until the next whole second: if the clock reads …250 ms, the delay is 1000 −
            // 250 = 750 ms. The loop stops only when Clock leaves composition and the effect is
            // cancelled.
            val nextSecond = 1000 - (System.currentTimeMillis() % 1000)
            delay(nextSecond)
        }
    }
    // Formatters are remembered per locale so they are not rebuilt on every tick; "hh" is the
    // 12-hour field and "a" adds AM/PM.
    val dateFormat = remember(locale) { SimpleDateFormat("EEEE, dd MMM yyyy", locale) }
    val timeFormat = remember(locale) { SimpleDateFormat("hh:mm:ss a", locale) }
    Column(horizontalAlignment = Alignment.End) {
        Text(dateFormat.format(now), color = TextColor, fontSize = s.vh(3f), fontWeight = FontWeight.SemiBold)
        Text(timeFormat.format(now), color = TextColor, fontSize = s.vh(3f), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun PhotoCarousel(photoUrls: List<String>) {
    // Cycles through the photo list on a fixed timer.
    var index by remember(photoUrls) { mutableIntStateOf(0) }
    LaunchedEffect(photoUrls) {
        // With one photo the loop never runs and no timer starts. With three photos and index 2,
        // the next step is (2 + 1) % 3 = 0.
        while (photoUrls.size > 1) {
            delay(6_000)
            index = (index + 1) % photoUrls.size
        }
    }
    // photoUrls must be non-empty here, since % 0 would throw; the modulo keeps the read inside
    // the list's bounds.
    val current = photoUrls[index % photoUrls.size]
    // Crossfade is keyed on the URL itself, so two consecutive entries with the same URL show no
    // fade.
    Crossfade(targetState = current, label = "photo") { url ->
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
internal fun QueuePanel(
    registrations: List<Registration>,
    settings: QueueSettings,
    onBlinkEnd: (String) -> Unit,
) {
    val s = LocalScale.current
    // An empty list shows a message and returns before the BoxWithConstraints is composed.
    if (registrations.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "No queue available",
                color = Neutral500,
                fontSize = s.vh(2f),
            )
        }
        return
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val maxHeight = this.maxHeight
        // The first card takes a larger share of the panel height; the spacing between
        // cards is subtracted from each card's height.
        Column(verticalArrangement = Arrangement.spacedBy(s.px(8f)), horizontalAlignment = Alignment.Start) {
            registrations.forEachIndexed { i, reg ->
                val isLatest = i == 0
                // Each card gives up one gap, and spacedBy adds one fewer gap than there are
                // cards, so five cards fit: 0.34 + 4 × 0.165 = 1.0 of the height, minus one gap.
                // For a 1000 height, the first card is 340 minus a gap and the others are 165
                // minus a gap.
                val h = if (isLatest) maxHeight * 0.34f - s.px(8f) else maxHeight * 0.165f - s.px(8f)
                // key ties each card's remembered blink state to its cardKey, so when the list
                // shifts a card keeps its own animation rather than the one at its old index.
                key(reg.cardKey) {
                    QueueCard(
                        registration = reg,
                        isLatest = isLatest,
                        settings = settings,
                        onBlinkEnd = onBlinkEnd,
                        modifier = Modifier.fillMaxWidth().height(h),
                    )
                }
            }
        }
    }
}

@Composable
private fun QueueCard(
    registration: Registration,
    isLatest: Boolean,
    settings: QueueSettings,
    modifier: Modifier,
    onBlinkEnd: (String) -> Unit,
) {
    val s = LocalScale.current
    val shape = RoundedCornerShape(s.px(8f))
    // 0 is the resting look (white card, normal text), 1 is full blink colours; the value drives
    // the lerps below.
    val blinkProgress = remember { Animatable(0f) }

    // The effect restarts when the key, the blink flag or isLatest changes, which cancels a
    // running blink; a cancelled run never reaches onBlinkEnd.
    LaunchedEffect(registration.cardKey, registration.blink, isLatest) {
        if (!registration.blink || !isLatest) {
            // Snapping to 0 returns a card to white at once, for example when it stops being first
            // partway through a blink.
            blinkProgress.snapTo(0f)
            return@LaunchedEffect
        }
        // Three 500 ms rises and three 500 ms falls take three seconds; only after all of them is
        // the card's key passed to onBlinkEnd.
        repeat(3) {
            blinkProgress.animateTo(1f, tween(500))
            blinkProgress.animateTo(0f, tween(500))
        }
        onBlinkEnd(registration.cardKey)
    }

    val t = blinkProgress.value
    // At t = 0.5 the background is halfway between white and BlinkBg, and the text is halfway
    // between TextColor and BlinkText.
    val bg = lerp(Color.White, BlinkBg, t)
    val textColor = lerp(TextColor, BlinkText, t)

    Column(
        modifier = modifier
            .shadow(s.px(3f), shape)
            .clip(shape)
            .background(bg)
            .padding(s.px(8f)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Patient name / queue no, centered
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = s.px(8f)),
            contentAlignment = Alignment.Center,
        ) {
            // Call-by-number mode shows queueNo on a single line; otherwise the patient name is
            // sized by its length.
            if (settings.isCallByNumber) {
                Text(
                    text = registration.queueNo,
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    fontSize = s.vh(if (isLatest) 11f else 5f),
                    lineHeight = s.vh(if (isLatest) 10f else 5f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                val name = registration.patientName
                // Longer names get smaller text and two lines: a 20-character name on a non-first
                // card matches the ≥14 branch and gets size 3, line height 3.5 and 2 lines, while
                // a name under 14 characters gets one line.
                val (size, lineHeight, lines) = when {
                    name.length >= 30 -> if (isLatest) Triple(4.5f, 6f, 2) else Triple(2.8f, 3.5f, 2)
                    name.length >= 14 -> if (isLatest) Triple(5f, 6f, 2) else Triple(3f, 3.5f, 2)
                    else -> if (isLatest) Triple(6f, 7.2f, 1) else Triple(3.5f, 4.2f, 1)
                }
                Text(
                    text = name,
                    color = textColor,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    fontSize = s.vh(size),
                    lineHeight = s.vh(lineHeight),
                    maxLines = lines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Seat name
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = s.px(8f))
                .clip(shape)
                .background(themeGradient(settings.themeColor))
                .padding(vertical = if (isLatest) s.px(12f) else s.px(4f)),
            contentAlignment = Alignment.Center,
        ) {
            // The seat name is always white on the theme gradient and is cut to one line with an
            // ellipsis.
            Text(
                text = registration.seatName,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                fontSize = s.vh(if (isLatest) 4f else 2.5f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Vertical gradient for the seat banner, keyed by the theme color.
 */
private fun themeGradient(themeColor: String): Brush {
    // Uppercasing lets "#198f51" match "#198F51"; any colour not listed, including a malformed
    // one, gets the dark gray gradient. Some entries start from a colour that differs from their
    // key.
    val (start, end) = when (themeColor.uppercase()) {
        "#198F51" -> Color(0xFF198F51) to Color(0xFF43CD85)
        "#39A2EE" -> Color(0xFF249CF1) to Color(0xFF69C0FF)
        "#3B64F8" -> Color(0xFF3B64F8) to Color(0xFF7391FF)
        "#79C96C" -> Color(0xFF79C96C) to Color(0xFFC0FBB7)
        "#8A38F5" -> Color(0xFF7C2BE5) to Color(0xFFB073FF)
        "#DC64FA" -> Color(0xFFD545FA) to Color(0xFFE88AFF)
        "#E03E1A" -> Color(0xFFE03E1A) to Color(0xFFDF6E55)
        "#F3C11B" -> Color(0xFFF3C11B) to Color(0xFFFEE9A3)
        "#F79722" -> Color(0xFFF79722) to Color(0xFFFFCA89)
        else -> Color(0xFF333333) to Color(0xFF656565)
    }
    return Brush.verticalGradient(listOf(start, end))
}

/**
 * Passes the string to Android's colour parser; any throwable it raises yields 0xFF333333, the
 * same gray that themeGradient uses as its fallback start colour.
 */
private fun parseColor(argbOrRGB: String): Color {
    return try {
        Color(android.graphics.Color.parseColor(argbOrRGB))
    } catch (_: Throwable) {
        Color(0xFF333333)
    }
}
