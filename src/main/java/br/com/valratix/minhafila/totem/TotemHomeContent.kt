/*
 * Shows one of two views in a single column, chosen by whether ticket holds a value. The selection
 * view lists services or a single issue button, and the ticket view shows the issued code. Service
 * options come from liveServices and are filtered, split six to a page and shown two per row. A
 * tap turns an option into a TotemSelfService passed to onIssueTicket. When no usable option
 * exists, servicesLoaded chooses between a loading spinner and a fallback button. A remembered
 * PagerState holds the current page, and the arrow buttons move it from coroutines launched in a
 * remembered scope.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Home screen of the totem. It only writes to ticket and ticketError, and only from the bottom
 * button. The other state holders are read-only here, and issuing is left to onIssueTicket.
 */
@Composable
fun TotemHomeContent(
    selfService: TotemSelfService?,
    accentColor: Color,
    generalTextColor: Color,
    numberColor: Color,
    issuingTicket: MutableState<Boolean>,
    ticket: MutableState<TotemTicket?>,
    ticketError: MutableState<String>,
    printerMessage: MutableState<String>,
    liveServices: MutableState<List<TotemServiceOption>>,
    onIssueTicket: (TotemSelfService?) -> Unit,
    servicesLoaded: MutableState<Boolean>
) {
    // Because this is a Column, the children below can use weight to share the height left over.
    // The pager and the weighted spacers in the loading and fallback branches depend on this.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // With no ticket this shows the selection screen; once ticket holds a value it
        // shows the issued ticket instead.
        if (ticket.value == null) {
            // A null or blank title from selfService falls back to the default heading,
            // and the same applies to the instruction below.
            val startTitle = selfService?.title?.takeIf { it.isNotBlank() } ?: "Retire sua senha"
            // The heading is upper-cased before drawing, so a mixed-case title always shows in
            // capitals. For example, "Retire sua senha" becomes "RETIRE SUA SENHA".
            Text(
                startTitle.uppercase(),
                color = numberColor,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 52.sp,
                textAlign = TextAlign.Center
            )

            val startInstruction = selfService?.instruction?.takeIf { it.isNotBlank() } ?: "Toque abaixo para iniciar seu atendimento"
            // Unlike the title, the instruction is drawn exactly as given, without upper-casing.
            Text(
                startInstruction,
                modifier = Modifier.padding(top = 12.dp),
                color = generalTextColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            // A fixed 32dp gap separates the heading block from the grid, spinner or button below
            // it.
            Spacer(modifier = Modifier.height(32.dp))

            // Only options with both a non-blank id and name reach the grid. A blank list
            // here leads to the spinner or single-button branches below.
            val categoryOptions = liveServices.value.filter { !it.id.isNullOrBlank() && !it.name.isNullOrBlank() }

            // Example: eight options, two of them with a blank name, leave six. Six options fill
            // exactly one page, so the page dots, arrows and hint are not shown.
            if (categoryOptions.isNotEmpty()) {
                // Six services per pager page
                val pages = categoryOptions.chunked(6)
                // Each page holds up to six services, so 13 services give pages of 6, 6
                // and 1, which is 3 pages.
                val pagerState = rememberPagerState(pageCount = { pages.size })
                // The scope is tied to this composable, so a page jump launched from the arrow
                // buttons is cancelled if the grid leaves the composition.
                val coroutineScope = rememberCoroutineScope()

                // weight(1f) lets the pager take the height left after the title block,
                // which keeps the paging controls below it on screen.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) { page ->
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Each page is split into rows of two, so a page of 5 gives rows
                        // of 2, 2 and 1.
                        pages[page].chunked(2).forEach { rowItems ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.58.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // Each tap builds a TotemSelfService from the option,
                                // using its id as both id and categoryId. Buttons stay
                                // disabled while issuingTicket is true, so a second tap
                                // can't start another issue.
                                rowItems.forEach { option ->
                                    Button(
                                        onClick = {
                                            onIssueTicket(
                                                TotemSelfService(
                                                    id = option.id,
                                                    title = option.name ?: "Senha",
                                                    categoryId = option.id,
                                                    enabled = true,
                                                    instruction = option.description ?: "Pressione para gerar sua senha"
                                                )
                                            )
                                        },
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(100.dp),
                                        enabled = !issuingTicket.value,
                                        shape = MaterialTheme.shapes.large,
                                        colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                                    ) {
                                        // Names longer than three lines are cut at the third. The
                                        // same name also becomes the title of the TotemSelfService
                                        // built on tap.
                                        Text(
                                            option.name ?: "Senha",
                                            textAlign = TextAlign.Center,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Black,
                                            lineHeight = 21.sp,
                                            maxLines = 3
                                        )
                                    }
                                }
                                // A lone item in a row gets an equal-weight empty partner,
                                // so it keeps half the width instead of stretching across
                                // the whole row.
                                if (rowItems.size == 1) {
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }

                // Dots, arrows and the hint only appear when there is more than one page.
                if (pages.size > 1) {
                    // Page indicator dots
                    Row(
                        modifier = Modifier.padding(top = 18.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The current page's dot is drawn wider (28 dp against 10 dp) and
                        // in the accent colour.
                        repeat(pages.size) { index ->
                            Surface(
                                modifier = Modifier
                                    .width(if (pagerState.currentPage == index) 28.dp else 10.dp)
                                    .height(10.dp),
                                shape = MaterialTheme.shapes.small,
                                color = if (pagerState.currentPage == index) accentColor else Color(0xFFD1D5DB)
                            ) {}
                        }
                    }
                    // The previous and next buttons share the row equally through weight(1f), each
                    // 56dp tall.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        OutlinedButton(
                            onClick = {
                                coroutineScope.launch {
                                    // scrollToPage jumps without animation. The clamp
                                    // keeps the target at 0 or above, on top of the button
                                    // being disabled on the first page.
                                    pagerState.scrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                                }
                            },
                            modifier = Modifier.weight(1f).height(56.dp),
                            enabled = pagerState.currentPage > 0
                        ) {
                            // This label colour is fixed and does not follow accentColor, unlike
                            // the next button, which uses the accent as its fill.
                            Text("Anterior", fontWeight = FontWeight.Black, color = Color(0xFF7D2739))
                        }
                        // nextPage is worked out at tap time, before launching. Example: with 3
                        // pages, lastIndex is 2, so a tap on page 1 targets page 2, and the clamp
                        // keeps any target at or below lastIndex.
                        Button(
                            onClick = {
                                val nextPage = (pagerState.currentPage + 1).coerceAtMost(pages.lastIndex)
                                coroutineScope.launch {
                                    pagerState.scrollToPage(nextPage)
                                }
                            },
                            modifier = Modifier.weight(1f).height(56.dp),
                            enabled = pagerState.currentPage < pages.lastIndex,
                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                        ) {
                            Text("Proximo", color = Color.White, fontWeight = FontWeight.Black)
                        }
                    }
                    Text(
                        "Deslize ou use os botões para ver mais serviços",
                        modifier = Modifier.padding(top = 10.dp),
                        color = generalTextColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            } else if (!servicesLoaded.value) {
                // Equal weights above and below centre the spinner in the free space. This
                // branch only shows while the list is empty and loading hasn't finished,
                // because a non-empty list takes the first branch even before
                // servicesLoaded is set.
                Spacer(modifier = Modifier.weight(1f))
                // The spinner takes the accent colour so it matches the buttons it stands in for.
                androidx.compose.material3.CircularProgressIndicator(color = accentColor)
                Spacer(modifier = Modifier.weight(1f))
                // The fixed spacer below the lower weighted spacer is subtracted from the free
                // height first. The spinner is then centred in the space above it, which raises it
                // by half of TOTEM_TITLE_BLOCK_HEIGHT compared with centring in all the leftover
                // space.
                Spacer(modifier = Modifier.height(TOTEM_TITLE_BLOCK_HEIGHT))
            } else {
                Spacer(modifier = Modifier.weight(1f))
                // Fallback when loading finished with no usable options. It passes selfService
                // as is, which may be null. It is disabled only while issuing or when enabled
                // is explicitly false, so a null selfService leaves it enabled.
                Button(
                    onClick = { onIssueTicket(selfService) },
                    enabled = !issuingTicket.value && (selfService?.enabled != false),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                ) {
                    // While a ticket is being issued, a spinner replaces the label.
                    if (issuingTicket.value) {
                        // The white spinner sits on the accent-coloured face while issuingTicket
                        // is true. The same flag disables the button, so it can't be pressed again
                        // during that time.
                        androidx.compose.material3.CircularProgressIndicator(color = Color.White)
                    } else {
                        // The label falls back to "GERAR SENHA" when buttonLabel is null or blank.
                        Text(selfService?.buttonLabel?.takeIf { it.isNotBlank() } ?: "GERAR SENHA", fontSize = 34.sp, fontWeight = FontWeight.Black)
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                // As in the loading branch, this fixed spacer raises the button above the centre
                // of the free space by half of TOTEM_TITLE_BLOCK_HEIGHT.
                Spacer(modifier = Modifier.height(TOTEM_TITLE_BLOCK_HEIGHT))
            }
            // Errors show under whichever branch was drawn, and only on the selection
            // screen.
            if (ticketError.value.isNotBlank()) {
                // The error is drawn in the theme's error colour and centred under whichever
                // branch appears above it.
                Text(ticketError.value, modifier = Modifier.padding(top = 18.dp), color = MaterialTheme.colorScheme.error, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        } else {
            // The ticket view shows a fixed caption, then the code in large type, the optional
            // service and destination lines, the waiting notice, any printer message and a bottom
            // button.
            Text("SUA SENHA É", color = generalTextColor, fontSize = 19.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            // "---" stands in when the ticket has no code or a blank one.
            Text(
                ticket.value?.code?.takeIf { it.isNotBlank() } ?: "---",
                modifier = Modifier.padding(top = 12.dp),
                color = numberColor,
                fontSize = 78.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            // The service and destination lines appear only when their names are
            // non-blank.
            ticket.value?.category?.name?.takeIf { it.isNotBlank() }?.let { serviceName ->
                Text(
                    serviceName,
                    modifier = Modifier.padding(top = 6.dp),
                    color = generalTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // The destination gets the "Local: " prefix and uses numberColor, the same colour as
            // the code. For example, a destination named "Guichê 3" shows as "Local: Guichê 3".
            ticket.value?.destination?.name?.takeIf { it.isNotBlank() }?.let { destinationName ->
                Text(
                    "Local: $destinationName",
                    modifier = Modifier.padding(top = 4.dp),
                    color = numberColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
            // The waiting notice is always shown, whatever the ticket contains.
            Text("Aguarde sua chamada no painel.", modifier = Modifier.padding(top = 18.dp), color = generalTextColor, fontSize = 19.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            if (printerMessage.value.isNotBlank()) {
                // Here only "sucesso" turns the message green. Unlike the settings panel,
                // "selecionada" has no effect, and any other text uses generalTextColor rather
                // than an amber warning colour.
                Text(
                    printerMessage.value,
                    modifier = Modifier.padding(top = 14.dp),
                    color = if (printerMessage.value.contains("sucesso", ignoreCase = true)) Color(0xFF15803D) else generalTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // A fixed 28dp gap separates the messages above from the full-width 58dp button at the
            // bottom.
            Spacer(modifier = Modifier.height(28.dp))
            // The click handler clears both ticket and ticketError, which returns the
            // screen to the selection view.
            Button(
                onClick = {
                    ticket.value = null
                    ticketError.value = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = false,
                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
            ) { Text("ENVIAR SENHA PARA O MEU WHATSAPP", fontWeight = FontWeight.Black, color = Color(0xFF10343C)) }
        }
    }
}
