/*
 * Draws the three-part header of the totem home screen as children of the caller's
 * BoxWithConstraints, using its maxWidth to size a centred title box and two equal side areas
 * pinned to the start and end. All content comes in as parameters. The logo URL and weather are
 * MutableState values read on each recomposition, so changes made elsewhere redraw the header,
 * while time and date arrive already formatted. The only state the header writes is
 * totemModeDialogOpen, set by a long press on the left area. Whether the logo, clock and date are
 * shown follows the optional TotemHeaderAppearance flags.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Header row of the home screen, drawn inside its BoxWithConstraints: the logo or name on the
// left, the title in the centre, and the clock, date and weather on the right.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxWithConstraintsScope.NoraTotemHeader(
    totemModeDialogOpen: MutableState<Boolean>,
    header: TotemHeaderAppearance?,
    headerTextColor: Color,
    liveLogoUrl: MutableState<String>,
    formattedTime: String,
    formattedDate: String,
    configuredWeatherCity: String,
    weatherData: MutableState<TotemWeatherResponse?>
) {
    // The centre title gets 44% of the width, capped at 430dp. Each side column gets half of what
    // is left, less 4dp. At 800dp wide the title is 352dp and each side is (800 - 352) / 2 - 4 =
    // 220dp. At 1200dp the title is 430dp and each side is 381dp.
    val titleWidth = minOf(430.dp, maxWidth * 0.44f)
    // sideWidth depends on titleWidth, so it must be computed after it. The three widths add up to
    // maxWidth minus 8dp. Because each box is aligned on its own inside the same parent, this
    // leaves a 4dp gap between the title and each side area.
    val sideWidth = ((maxWidth - titleWidth) / 2) - 4.dp

    // A plain tap does nothing. Only a long press on the left side opens the totem mode dialog.
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .width(sideWidth)
            .fillMaxHeight()
            .combinedClickable(
                onClick = { },
                onLongClick = { totemModeDialogOpen.value = true }
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        // The `!= false` check shows the logo when the header appearance or its flag is null, so
        // only an explicit false hides it. A blank URL falls back to the text name.
        if (header?.showLogo != false && liveLogoUrl.value.isNotBlank()) {
            // ContentScale.Fit scales the logo to at most the side area's width and 80% of the
            // header height, keeping its aspect ratio and hugging the left edge. AsyncImage loads
            // the URL asynchronously, so the image appears once loading finishes.
            AsyncImage(
                model = liveLogoUrl.value,
                contentDescription = "Logomarca da empresa",
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.80f),
                contentScale = ContentScale.Fit,
                alignment = Alignment.CenterStart
            )
        } else {
            // The negative offset moves the text name 6dp left of the side area's start edge.
            Text(
                text = "Minha Fila",
                color = headerTextColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.offset(x = (-6).dp)
            )
        }
    }

    // The 8dp horizontal padding makes the text area 16dp narrower than titleWidth, for example
    // 336dp inside a 352dp box.
    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .fillMaxHeight()
            .width(titleWidth)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The explicit line break splits the title into two lines. maxLines = 2 cuts off any
        // further wrapping when the box is too narrow.
        Text(
            text = "Painel de\nAtendimento",
            color = headerTextColor,
            fontSize = 36.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 41.sp,
            maxLines = 2
        )
    }

    // The clock, date and two weather lines stack right-aligned and are centred vertically as a
    // group, so hiding any of them re-centres the rest.
    Column(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .width(sideWidth),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End
    ) {
        // As with the logo, a null header or flag still shows the clock, and the same holds for
        // the date below.
        if (header?.showClock != false) {
            Text(
                text = formattedTime,
                color = headerTextColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                lineHeight = 34.sp
            )
        }
        if (header?.showDate != false) {
            Text(
                text = formattedDate,
                color = headerTextColor.copy(alpha = 0.78f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = 13.sp,
                maxLines = 2,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
        // The weather lines appear only when a city is configured. Without weather data, both
        // lines fall back to the city name, so it shows twice.
        if (configuredWeatherCity.isNotBlank()) {
            // Example: content "28°C" with icon "☀" gives "☀ 28°C". With a blank icon the same
            // content gives just "28°C".
            val weatherContent = weatherData.value?.content?.takeIf { it.isNotBlank() } ?: configuredWeatherCity
            // A null or blank icon is dropped, so the text never starts with a space.
            val weatherText = listOfNotNull(
                weatherData.value?.icon?.takeIf { it.isNotBlank() },
                weatherContent
            ).joinToString(" ")
            Text(
                text = weatherText,
                color = headerTextColor.copy(alpha = 0.90f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                lineHeight = 12.sp,
                maxLines = 2,
                modifier = Modifier.padding(top = 2.dp)
            )
            // The subtitle is limited to a single line, while the line above may wrap to two.
            Text(
                text = weatherData.value?.subtitle?.takeIf { it.isNotBlank() } ?: configuredWeatherCity,
                color = headerTextColor.copy(alpha = 0.72f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = 11.sp,
                maxLines = 1,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
    }
}
