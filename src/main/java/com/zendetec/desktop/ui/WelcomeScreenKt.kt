/*
 * Renders a full-window welcome screen that starts an unlock session and shows its progress, built
 * from the state the controller exposes. On first composition it calls controller.startUnlock if
 * the state is IDLE. It then draws a header band, a card holding numbered steps and links, and a
 * dismiss button. Inside the card, QrPanel picks what to show from controller.unlockState: a QR
 * code built from the pairing code while waiting, a spinner while idle or creating, a tappable
 * retry tile when expired or offline, and a notice when not configured. The composables only read
 * controller properties and call startUnlock or dismissProScreen, so each composition draws
 * whatever the controller holds at that moment.
 */
package com.zendetec.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.LicenseClient
import com.zendetec.desktop.EditionConfig
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.stringResource

/**
 * QrPanel uses this size for its outer box, the QR code and the retry tile. All states fill the
 * same 264 dp square, so the card layout does not shift when unlockState changes.
 */
private val qrSize = 264.dp

@Composable
fun WelcomeScreen(controller: EmulatorController) {
    // Keyed on Unit, so the effect runs once each time WelcomeScreen enters composition, not on
    // every recomposition. The IDLE check stops it from restarting a session that is already
    // creating, waiting, expired or offline.
    LaunchedEffect(Unit) {
        if (controller.unlockState == EmulatorController.UnlockState.IDLE) {
            controller.startUnlock()
        }
    }
    // Read here in composable scope because a CompositionLocal can't be read inside a click
    // lambda. It is passed to WelcomeContent, which uses it for the developer link.
    val uriHandler = LocalUriHandler.current
    Box(
        modifier = Modifier.fillMaxSize().background(AppTheme.colors.background),
    ) {
        // Accent band behind the header
        Box(Modifier.fillMaxWidth().height(220.dp).background(AppTheme.colors.accent))
        // Box stacks its children in order, so this column draws over the accent band. Vertical
        // scrolling keeps the card and the buttons reachable in short windows.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn(max = 960.dp) comes before fillMaxWidth, so the row fills narrow windows but
            // stops at 960 dp. The Surface below uses the same rule, so the logo lines up with the
            // card's left edge once both are centred.
            Row(
                modifier = Modifier.widthIn(max = 960.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(5),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                )
                Spacer(Modifier.width(10.dp))
                // The text is white because it sits on the accent band rather than on the
                // background.
                Text(
                    EditionConfig.editionName.uppercase(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
            Spacer(Modifier.height(28.dp))
            Surface(
                modifier = Modifier.widthIn(max = 960.dp).fillMaxWidth(),
                shape = RoundedCornerShape(6.dp),
                color = AppTheme.colors.surface,
                shadowElevation = 6.dp,
            ) {
                WelcomeContent(controller, uriHandler)
            }
            Spacer(Modifier.height(28.dp))
            // Dismissal is handed straight to the controller through a method reference; this
            // screen keeps no local state for it.
            OutlinedButton(
                onClick = controller::dismissProScreen,
            ) {
                Text(stringResource(581))
            }
            Spacer(Modifier.height(6.dp))
            // 3 is passed as a format argument to string resource 582.
            Text(
                stringResource(582, 3),
                style = MaterialTheme.typography.labelLarge,
                color = AppTheme.colors.muted,
            )
        }
    }
}

@Composable
private fun WelcomeContent(controller: EmulatorController, uriHandler: UriHandler) {
    Column(modifier = Modifier.padding(horizontal = 48.dp, vertical = 44.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives this column all the width left after QrPanel's fixed 264 dp box.
            // The end padding keeps a 32 dp gap before the QR area.
            Column(modifier = Modifier.weight(1f).padding(end = 32.dp)) {
                Text(
                    stringResource(575),
                    color = AppTheme.colors.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 34.sp,
                )
                Spacer(Modifier.height(32.dp))
                Step(1, stringResource(576))
                Step(2, stringResource(577))
                Step(3, stringResource(578))
                Spacer(Modifier.height(20.dp))
                // The spacer sits inside the condition, so no empty gap is left when there is no
                // purchase session.
                if (controller.hasPurchaseSession) {
                    BuyLink(controller)
                    Spacer(Modifier.height(10.dp))
                }
                // runCatching swallows any exception thrown by openUri, for example when no
                // handler can open the link, so a click cannot crash the screen.
                Text(
                    stringResource(579),
                    modifier =
                        Modifier.clickable { runCatching { uriHandler.openUri(DEVELOPER_URL) } },
                    color = AppTheme.colors.accent,
                    textDecoration = TextDecoration.Underline,
                )
            }
            QrPanel(controller)
        }
        Spacer(Modifier.height(36.dp))
        HorizontalDivider(color = AppTheme.colors.surfaceMuted)
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(583),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            color = AppTheme.colors.muted,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun Step(index: Int, text: String) {
    Row(
        modifier = Modifier.padding(bottom = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(28.dp)
                .background(AppTheme.colors.accent.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                index.toString(),
                color = AppTheme.colors.accent,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(14.dp))
        Text(
            text,
            color = AppTheme.colors.ink,
            fontSize = 17.sp,
        )
    }
}

@Composable
private fun QrPanel(controller: EmulatorController) {
    // The fixed-size, centre-aligned box keeps the spinner and the not-configured text in the
    // middle of the same square the QR code fills.
    Box(modifier = Modifier.size(qrSize), contentAlignment = Alignment.Center) {
        when (controller.unlockState) {
            EmulatorController.UnlockState.WAITING -> {
                // pairingCode is nullable; orEmpty converts null so that buildPcUrl always
                // receives a non-null String.
                val url =
                    LicenseClient.buildPcUrl(controller.pairingCode.orEmpty())
                QrCode(text = url, modifier = Modifier.size(qrSize))
            }
            // IDLE is handled here because the LaunchedEffect in WelcomeScreen calls startUnlock
            // only after the first composition, so the first frame can still see IDLE.
            EmulatorController.UnlockState.IDLE,
            EmulatorController.UnlockState.CREATING -> {
                CircularProgressIndicator()
            }
            // EXPIRED and OFFLINE share one tile. clickable is applied before padding, so the
            // whole 264 dp square, padding included, responds to taps.
            EmulatorController.UnlockState.EXPIRED,
            EmulatorController.UnlockState.OFFLINE -> {
                // Tapping the tile requests a fresh unlock session
                Column(
                    modifier =
                        Modifier.size(qrSize)
                            .background(
                                AppTheme.colors.surfaceMuted.copy(alpha = 0.4f),
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { controller.startUnlock() }
                            .padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(64.dp)
                            .background(AppTheme.colors.accent, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "\u27f3",
                            color = Color.White,
                            fontSize = 30.sp,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // The label is the only part that differs between the two states sharing this
                    // tile: OFFLINE selects resource 572 and EXPIRED selects 580.
                    Text(
                        stringResource(
                            if (
                                controller.unlockState ==
                                EmulatorController.UnlockState.OFFLINE
                            ) {
                                572
                            } else {
                                580
                            }
                        ),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                        color = AppTheme.colors.ink,
                    )
                }
            }
            // This branch shows text only, with no click handler, so no retry is offered from this
            // state.
            EmulatorController.UnlockState.NOT_CONFIGURED -> {
                Text(
                    stringResource(574),
                    textAlign = TextAlign.Center,
                    color = AppTheme.colors.muted,
                )
            }
        }
    }
}

/**
 * Opened by the underlined link text in WelcomeContent when it is clicked.
 */
private const val DEVELOPER_URL =
    "https://play.google.com/store/apps/developer?id=Sample+Studio"
