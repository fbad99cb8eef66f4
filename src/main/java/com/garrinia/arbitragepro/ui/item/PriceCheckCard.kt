/*
 * Renders a price check as a tinted summary surface whose colours follow the verdict, then one
 * section card per venue. The palette comes from LocalVerdictColors, so a provider must sit above
 * this in the tree. The surface and venue cards are emitted side by side into the caller's layout,
 * not wrapped in a column of their own.
 */
package com.garrinia.arbitragepro.ui.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.domain.PriceCheck
import com.garrinia.arbitragepro.domain.Pricing.money
import com.garrinia.arbitragepro.domain.Pricing.num
import com.garrinia.arbitragepro.domain.Verdict
import com.garrinia.arbitragepro.ui.components.KeyValue
import com.garrinia.arbitragepro.ui.components.SectionCard
import com.garrinia.arbitragepro.ui.theme.LocalVerdictColors
import com.garrinia.arbitragepro.ui.theme.MoneyStyle

/** The buy advice in its verdict colour, then each venue's numbers behind it. */
@Composable
fun PriceCheckCard(check: PriceCheck) {
    val v = LocalVerdictColors.current
    // The when has no else branch, so a new Verdict value won't compile until it gets a pair here.
    // The first colour fills the surface and the second tints the headline.
    val (container, color) = when (check.verdict) {
        Verdict.BUY -> v.buyContainer to v.buy
        Verdict.OFFER -> v.offerContainer to v.offer
        Verdict.PASS -> v.passContainer to v.pass
        Verdict.NO_ASK -> v.noAskContainer to v.noAsk
    }
    Surface(color = container, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the headline takes the verdict colour; the other texts keep the surface's
            // content colour.
            Text(check.headline, style = MoneyStyle, color = color)
            Text(check.explanation, style = MaterialTheme.typography.bodyMedium)
            // The asking row appears only when an asking price is known, while max buy always
            // shows.
            check.asking?.let { KeyValue("Asking", money(it)) }
            KeyValue("Max buy", money(check.maxBuy))
            if (check.preliminary) {
                Text("Preliminary: from a quick look. The full report prices each venue.",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // An empty venue list leaves just the summary surface.
    check.venues.forEach { p ->
        SectionCard(p.name) {
            KeyValue("Sale", money(p.expectedSale))
            KeyValue("Selling costs", money(p.sellingCosts))
            // Hours and labour cost share one row, joined by a middle dot.
            KeyValue("Labor", "${num(p.laborHours)} h · ${money(p.laborCost)}")
            KeyValue("Net", money(p.net))
            KeyValue("Max buy", money(p.maxBuy))
        }
    }
}
