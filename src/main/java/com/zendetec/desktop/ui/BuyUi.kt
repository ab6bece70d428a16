/*
 * Shows the purchase dialog, and lets a BuyLink text open it through the controller. The
 * controller's purchaseState drives the dialog: four separate `when` blocks read that one value to
 * pick the title, the body, the confirm button and the dismiss button, so changing a state's
 * layout means editing all four. Every button calls back into EmulatorController, and the dialog
 * then shows whatever purchaseState and offers the controller holds. The only local UI state is
 * the selected offer and the typed promo code. OfferRow draws each offer as a selectable row.
 */
package com.zendetec.desktop.ui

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.EmulatorController.PurchaseState
import com.zendetec.desktop.PcStore
import com.zendetec.desktop.PcStore.Offer
import com.zendetec.desktop.resources.LocalStringResources
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.stringResource

@Composable
fun BuyDialog(controller: EmulatorController) {
    val uriHandler = LocalUriHandler.current
    // Wrapping openUri in runCatching swallows any failure to open the browser, so it cannot throw
    // out of the controller call that receives the lambda. Remembering it per uriHandler keeps one
    // lambda instance across recompositions.
    val openUrl: (String) -> Unit = remember(uriHandler) { { url -> runCatching { uriHandler.openUri(url) } } }
    val purchaseState = controller.purchaseState
    val offers = controller.offers
    // Keying on offers resets the choice through defaultOffer whenever the offers list changes, so
    // reloading offers discards the user's earlier pick. Between reloads the pick survives
    // recomposition.
    var selectedOffer by remember(offers) { mutableStateOf(defaultOffer(controller)) }
    // This has no key, so the typed code lasts as long as the dialog stays composed, even across
    // switches between states.
    var promoCode by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = controller::closeBuy,
        icon = { Icon(painterResource(5), contentDescription = null) },
        title = {
            Text(
                stringResource(
                    when (purchaseState) {
                        // RESTORE and RESTORING share a title, DONE has its own, and every other
                        // state falls back to a common one.
                        PurchaseState.RESTORE, PurchaseState.RESTORING -> 644
                        PurchaseState.DONE -> 641
                        else -> 631
                    }
                ),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.widthIn(360.dp, 460.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (purchaseState) {
                    // These busy states show only a spinner and reach the else branch in both
                    // button blocks, so no buttons appear while waiting. onDismissRequest can
                    // still close the dialog.
                    PurchaseState.RESTORING, PurchaseState.LOADING, PurchaseState.OPENING ->
                        CircularProgressIndicator(Modifier.padding(24.dp))
                    PurchaseState.CHOOSE -> {
                        // The sort key is a Boolean and false orders before true, so the "all"
                        // bundle is listed first. sortedBy is stable, so the other offers keep the
                        // controller's order. The highlight is an equality check against
                        // selectedOffer.
                        controller.offers.sortedBy { it.product != "all" }.forEach { offer ->
                            OfferRow(offer, offer == selectedOffer) { selectedOffer = offer }
                        }
                        Text(
                            stringResource(634, 3),
                            style = MaterialTheme.typography.bodySmall,
                            color = AppTheme.colors.muted,
                            textAlign = TextAlign.Center
                        )
                    }
                    PurchaseState.UNAVAILABLE -> Text(stringResource(637), textAlign = TextAlign.Center)
                    PurchaseState.OFFLINE -> Text(stringResource(572), textAlign = TextAlign.Center)
                    // Order code is shown next to a spinner. A null orderCode shows as an empty
                    // argument rather than failing.
                    PurchaseState.PAYING -> {
                        Text(stringResource(638), textAlign = TextAlign.Center)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                stringResource(639, controller.orderCode ?: ""),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Reopening checkout hands the controller the same swallowing openUrl used
                        // when buying.
                        TextButton(onClick = { controller.reopenCheckout(openUrl) }) { Text(stringResource(640)) }
                    }
                    PurchaseState.EXPIRED -> Text(stringResource(643), textAlign = TextAlign.Center)
                    // SelectionContainer makes the order code selectable, so the user can copy it.
                    PurchaseState.DONE -> {
                        Text(stringResource(642), textAlign = TextAlign.Center)
                        SelectionContainer {
                            Text(
                                controller.orderCode ?: "",
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                fontSize = 22.sp,
                                letterSpacing = 2.sp,
                                color = AppTheme.colors.accent,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(AppTheme.colors.accent.copy(alpha = 0.1f))
                                    .padding(horizontal = 16.dp, vertical = 10.dp)
                            )
                        }
                    }
                    PurchaseState.RESTORE -> {
                        Text(stringResource(645), textAlign = TextAlign.Center)
                        OutlinedTextField(
                            value = promoCode,
                            onValueChange = { promoCode = it.uppercase().take(16) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("XXXX-XXXX-XXXX") },
                            isError = controller.restoreError != null,
                            singleLine = true
                        )
                        // Whenever the controller holds a non-null restoreError, its message
                        // appears under the field and the field is also drawn in error style.
                        controller.restoreError?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (purchaseState) {
                // The buy button appears only when an offer is selected. When offers is empty,
                // defaultOffer returns null and CHOOSE shows no confirm button. The price label is
                // formatted with the current UI locale.
                PurchaseState.CHOOSE -> selectedOffer?.let { offer ->
                    Button(onClick = { controller.buyOffer(offer, openUrl) }) {
                        Text(stringResource(635, offer.formatAmount(LocalStringResources.current.locale)))
                    }
                }
                // Both OFFLINE and EXPIRED recover by reloading offers.
                PurchaseState.OFFLINE, PurchaseState.EXPIRED ->
                    Button(onClick = controller::loadOffers) { Text(stringResource(573)) }
                // Restore stays disabled until PcStore.isValidCode accepts the text, so
                // restorePurchase only receives codes that pass that check.
                PurchaseState.RESTORE ->
                    Button(
                        onClick = { controller.restorePurchase(promoCode) },
                        enabled = PcStore.isValidCode(promoCode)
                    ) { Text(stringResource(646)) }
                // In these states the only forward action is closing the dialog.
                PurchaseState.DONE, PurchaseState.UNAVAILABLE, PurchaseState.PAYING ->
                    TextButton(onClick = controller::closeBuy) { Text(stringResource(356)) }
                else -> {}
            }
        },
        dismissButton = {
            when (purchaseState) {
                // The restore entry point is offered only before paying. PAYING instead offers
                // cancelPayment.
                PurchaseState.CHOOSE, PurchaseState.OFFLINE, PurchaseState.UNAVAILABLE ->
                    TextButton(onClick = controller::showRestore) { Text(stringResource(636)) }
                PurchaseState.PAYING ->
                    TextButton(onClick = controller::cancelPayment) { Text(stringResource(23)) }
                // Back from restore reloads offers instead of returning to a remembered earlier
                // state.
                PurchaseState.RESTORE ->
                    TextButton(onClick = controller::loadOffers) { Text(stringResource(22)) }
                else -> {}
            }
        }
    )
}

// Offer for the current console first, then the bundle of all consoles, then any offer.
private fun defaultOffer(controller: EmulatorController): Offer? =
    controller.offers.firstOrNull { it.product == controller.console.key }
        ?: controller.offers.firstOrNull { it.product == "all" }
        ?: controller.offers.firstOrNull()

@Composable
private fun OfferRow(offer: Offer, selected: Boolean, onClick: () -> Unit) {
    val itemShape = RoundedCornerShape(12.dp)
    // The "all" product key marks the bundle, which gets its own title and subtitle strings.
    val isAll = offer.product == "all"
    // This is null when the offer has no products or more than one, and that case falls back to
    // the generic icon and an empty subtitle.
    val singleProduct = offer.products.singleOrNull()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(itemShape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) AppTheme.colors.accent else AppTheme.colors.faint,
                itemShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio button and the whole row share one onClick, so clicking either selects the
        // offer.
        RadioButton(selected = selected, onClick = onClick)
        // A single-product offer uses that product's icon from getIconIndex. Other offers use
        // painter 5, the same one as the dialog icon.
        Image(
            painterResource(if (singleProduct != null) getIconIndex(singleProduct) else 5),
            contentDescription = null,
            modifier = Modifier.size(32.dp)
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the free width, which pushes the price to the row's right edge.
        Column(Modifier.weight(1f)) {
            // Non-bundle offers are titled with the product label followed by " PRO".
            Text(
                if (isAll) stringResource(632) else singleProduct?.label + " PRO",
                color = AppTheme.colors.ink,
                fontWeight = FontWeight.SemiBold
            )
            // The subtitle is either the bundle description string or the product id.
            Text(
                if (isAll) stringResource(633) else singleProduct?.id ?: "",
                color = AppTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.width(8.dp))
        // The price uses the same locale-based formatting as the buy button, so the two amounts
        // match.
        Text(
            offer.formatAmount(LocalStringResources.current.locale),
            color = AppTheme.colors.ink,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun BuyLink(controller: EmulatorController) {
    // The link has no state of its own; it only calls openPurchase on the controller.
    Text(
        stringResource(630),
        color = AppTheme.colors.accent,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = controller::openPurchase)
    )
}
