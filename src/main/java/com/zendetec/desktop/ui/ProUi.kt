/*
 * Draws the rotating house-ad banner, the limit and Pro unlock dialogs, and a QR code renderer.
 * HouseBanner fetches a remote feed on an IO thread every six hours and merges it with the
 * built-in ads through AdRepository. It swaps the shown ad every 20 seconds, and a click goes
 * either to the controller's Pro screen or to the system URI handler. ProDialog reads
 * controller.isPro and controller.unlockState on each recomposition and picks its buttons, title
 * and body from them, while the controller's startUnlock, cancelUnlock and closePro calls move
 * that state. In the waiting state LicenseClient turns the pairing code into a URL, and QrCode
 * draws it.
 */
package com.zendetec.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.zendetec.desktop.AdRepository
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.EmulatorController.UnlockState
import com.zendetec.desktop.HouseAd
import com.zendetec.desktop.LicenseClient
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.stringResource
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun HouseBanner(controller: EmulatorController) {
    val strings = LocalStringResources.current
    val console = controller.console
    // Holds the last feed text that loaded; it is null until the first fetch returns something,
    // and mergeRemoteAds receives that null.
    var remoteJson by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the loop starts once when the banner enters composition and is cancelled
    // when it leaves; recomposition never restarts it.
    LaunchedEffect(Unit) {
        while (true) {
            // A failed or empty fetch leaves the previous remoteJson in place, so a feed that once loaded
            // stays in use after later errors.
            withContext(Dispatchers.IO) { FetchStringCoroutine().runSuspend(this) }?.let { remoteJson = it }
            // 6 * 60 * 60 * 1000 = 21,600,000 ms; the first fetch runs at once, before the first
            // wait.
            delay(6 * 60 * 60 * 1000L) // refresh every 6 hours
        }
    }
    // The list is rebuilt whenever the strings, the console or the feed text change. That new list
    // resets the selection and restarts the rotation below.
    val ads = remember(strings, console, remoteJson) { AdRepository.mergeRemoteAds(strings, console, remoteJson) }
    // Keyed on ads, so each rebuilt list starts again at its first entry instead of keeping an ad
    // from the old list.
    var selected by remember(ads) { mutableStateOf(ads.first()) }
    LaunchedEffect(ads) {
        while (true) {
            // The first swap comes 20 seconds after the list is built; pickWeighted is given the
            // current ad, and its result becomes the next one.
            delay(20_000L) // rotate interval
            selected = AdRepository.pickWeighted(ads, selected)
        }
    }
    val uriHandler = LocalUriHandler.current
    // AnimatedContent animates to a new card whenever selected changes to a different value.
    AnimatedContent(targetState = selected, label = "house-ad") { ad ->
        AdCard(ad, getIconIndex(console)) {
            // runCatching drops any failure from openUri, so a link the system can't open does
            // nothing instead of throwing out of the click handler.
            handleAdClick(ad, controller) { runCatching { uriHandler.openUri(it) } }
        }
    }
}

@Composable
private fun AdCard(ad: HouseAd, iconRes: Int, onClick: () -> Unit) {
    // Starts as null, so the card shows the console icon until the ad image decodes, and keeps the
    // icon if the ad has no image or decoding gives null.
    val image = rememberAdImage(ad.image)
    // Modifier order matters: the outer padding sits outside the card, clip comes before
    // background so the fill is rounded, and clickable comes before the inner padding so the
    // padded area also takes clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AppTheme.colors.surface)
            .border(1.dp, AppTheme.colors.muted, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (image != null) {
            Image(bitmap = image, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
        } else {
            Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(40.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the image and arrow, so long names
        // and notes are ellipsized instead of pushing the arrow out.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge text comes from one of two string resources, chosen by ad.sponsored,
                // and Locale.ROOT keeps the upper-casing independent of the user's locale.
                Text(
                    stringResource(if (ad.sponsored) 650 else 557).uppercase(Locale.ROOT),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = AppTheme.colors.muted,
                    modifier = Modifier
                        .border(1.dp, AppTheme.colors.muted, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    ad.name,
                    fontWeight = FontWeight.SemiBold,
                    color = AppTheme.colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                ad.note,
                color = AppTheme.colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text("›", color = AppTheme.colors.accent, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun rememberAdImage(url: String?): ImageBitmap? {
    // produceState restarts its block when url changes, and the old image stays shown until the
    // new result is assigned; a null url sets the value to null without decoding.
    val image by produceState<ImageBitmap?>(null, url) {
        value = if (url != null) withContext(Dispatchers.IO) { DecodeImageCoroutine(url).runSuspend(this) } else null
    }
    return image
}

// A "pro:" ad opens the Pro screen instead of a link.
private fun handleAdClick(ad: HouseAd, controller: EmulatorController, onAdUrl: (String) -> Unit) {
    // The url must match "pro:" exactly; every other ad, sponsored or not, hands its url to the
    // caller.
    if (ad.url == "pro:") controller.openProScreen()
    else onAdUrl(ad.trackedUrl)
}

/**
 * Dismissing outside the dialog and pressing Not now both clear controller.limitDialogVisible; Go
 * Pro only calls openProScreen.
 */
@Composable
fun LimitDialog(controller: EmulatorController) {
    AlertDialog(
        onDismissRequest = { controller.limitDialogVisible = false },
        confirmButton = { TextButton(onClick = controller::openProScreen) { Text("Go Pro") } },
        dismissButton = { TextButton(onClick = { controller.limitDialogVisible = false }) { Text("Not now") } },
        title = { Text("Limit reached") },
        text = { Text("Upgrade to Pro to remove the limit.") },
    )
}

@Composable
fun ProDialog(controller: EmulatorController) {
    val uriHandler = LocalUriHandler.current
    // The state is read once per recomposition and shared by every slot below, so buttons, title
    // and body always reflect the same state.
    val state = controller.unlockState
    // Confirm button by case: a Pro user sees OK, IDLE links to the console's store page, and
    // EXPIRED and OFFLINE restart the unlock; CREATING, WAITING and NOT_CONFIGURED get no confirm
    // button.
    AlertDialog(
        onDismissRequest = controller::closePro,
        confirmButton = {
            if (controller.isPro) {
                TextButton(onClick = controller::closePro) { Text("OK") }
            } else if (state == UnlockState.IDLE) {
                Button(onClick = { runCatching { uriHandler.openUri(controller.console.storeUrl) } }) {
                    Text(stringResource(553, controller.console.label))
                }
            } else if (state == UnlockState.EXPIRED) {
                Button(onClick = controller::startUnlock) { Text("New code") }
            } else if (state == UnlockState.OFFLINE) {
                Button(onClick = controller::startUnlock) { Text("Retry") }
            }
        },
        dismissButton = {
            if (!controller.isPro) {
                // A Pro user gets no dismiss button; otherwise IDLE offers Activate to begin
                // pairing, and every other state, EXPIRED and NOT_CONFIGURED included, offers
                // Cancel.
                if (state == UnlockState.IDLE) {
                    TextButton(onClick = controller::startUnlock) { Text("Activate") }
                } else {
                    TextButton(onClick = controller::cancelUnlock) { Text("Cancel") }
                }
            }
        },
        icon = {
            Image(
                painter = painterResource(getIconIndex(controller.console)),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
            )
        },
        title = {
            val title = if (state == UnlockState.IDLE) controller.console.label + " PRO" else stringResource(566)
            Text(title, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The Pro check comes before every state branch, so a Pro user sees the
                // confirmation whatever the unlock state holds.
                if (controller.isPro) {
                    Text(stringResource(555), color = AppTheme.colors.accent, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(556))
                } else if (state == UnlockState.IDLE) {
                    Text(stringResource(556))
                } else if (state == UnlockState.CREATING) {
                    CircularProgressIndicator(Modifier.padding(24.dp))
                } else if (state == UnlockState.WAITING) {
                    // A null pairing code becomes an empty string, so the QR code and the code
                    // text still render.
                    val code = controller.pairingCode ?: ""
                    // buildPcUrl turns the code into the text that the QR code encodes.
                    QrCode(LicenseClient.buildPcUrl(code), Modifier.size(220.dp))
                    Text(stringResource(569, code), fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
                    Text(
                        stringResource(567, controller.console.label),
                        color = AppTheme.colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(568), style = MaterialTheme.typography.bodySmall)
                    }
                } else if (state == UnlockState.EXPIRED) {
                    Text(stringResource(570))
                } else if (state == UnlockState.OFFLINE) {
                    Text(stringResource(572))
                } else if (state == UnlockState.NOT_CONFIGURED) {
                    Text(stringResource(574))
                }
            }
        },
    )
}

@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    val matrix = remember(text) {
        // A requested size of 0 by 0 makes the writer return the code at its natural size, one
        // matrix cell per module, with the 2-module quiet zone from MARGIN included;
        // remember(text) re-encodes only when the text changes.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    // The white background supplies the quiet zone and every light module, since only dark cells
    // are drawn.
    Canvas(modifier.clip(RoundedCornerShape(8.dp)).background(Color.White)) {
        drawQrModules(matrix, this)
    }
}

// Cells overlap by half a pixel so no seams show between modules.
private fun drawQrModules(matrix: BitMatrix, scope: DrawScope) {
    // The cell side comes from the width alone, so a square canvas is assumed; for example, a 440
    // px canvas and a 29-cell matrix give a side of about 15.17, and cell x = 3 then starts at
    // 45.5 px and is drawn 15.67 px wide.
    val side = scope.size.width / matrix.width
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            // A true entry marks a dark module; false entries are left to the background.
            if (matrix[x, y]) {
                scope.drawRect(Color.Black, Offset(x * side, y * side), Size(side + 0.5f, side + 0.5f))
            }
        }
    }
}
