/*
 * Lays out a full Report as section cards in a fixed order: identification, specifications,
 * history, manufacture, original price, market value, comparable sales, one card per venue,
 * caveats, listings and sources. Specifications, history, comparable sales and sources drop their
 * whole card when empty or blank. The other cards always appear, and blank text inside them
 * vanishes through Note. ListingCard adds copy buttons that pass text to copyText, using the
 * context read once at the top.
 */
package com.garrinia.arbitragepro.ui.item

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.garrinia.arbitragepro.data.Report
import com.garrinia.arbitragepro.domain.Pricing.money
import com.garrinia.arbitragepro.domain.Pricing.num
import com.garrinia.arbitragepro.ui.components.Bullets
import com.garrinia.arbitragepro.ui.components.KeyValue
import com.garrinia.arbitragepro.ui.components.SectionCard

/** One card per part of the full report; empty parts are left out. */
@Composable
fun ReportViews(report: Report) {
    // The context is read here during composition because the button onClick lambdas run outside
    // it, where LocalContext can't be read.
    val context = LocalContext.current
    val id = report.identification
    SectionCard("Identification") {
        Text(id.name, style = MaterialTheme.typography.titleMedium)
        Note(id.summary)
        KeyValue("Category", id.category)
        id.brandMaker?.let { KeyValue("Maker", it) }
        id.modelPattern?.let { KeyValue("Model / pattern", it) }
        KeyValue("Confidence", id.confidence)
        Note(id.confidenceNotes)
        id.authenticityNotes?.let { Note(it) }
    }
    // With no specifications the card is skipped, so no heading stands empty.
    if (report.specifications.isNotEmpty()) SectionCard("Specifications") {
        report.specifications.forEach { KeyValue(it.label, it.value) }
    }
    // isNotBlank means whitespace-only history also hides the card.
    if (report.history.isNotBlank()) SectionCard("History") { Note(report.history) }
    SectionCard("Manufacture") {
        // The backticks are needed because when is a Kotlin keyword.
        KeyValue("When", report.manufacture.`when`)
        KeyValue("Where", report.manufacture.where)
        report.manufacture.notes?.let { Note(it) }
        report.designer.name?.let { KeyValue("Designer", it) }
        Note(report.designer.notes)
    }
    val op = report.originalPrice
    SectionCard("Original price") {
        // The row is left out when the amount is null, and the year is added in parentheses when
        // known. For example, year 1985 gives the label "Retail (1985)", and a missing year gives
        // just "Retail".
        op.amountUsd?.let { KeyValue("Retail" + (op.year?.let { y -> " ($y)" } ?: ""), money(it)) }
        op.inflationAdjustedUsd?.let { KeyValue("In today's dollars", money(it)) }
        Note(op.notes)
    }
    val mv = report.marketValue
    SectionCard("Market value") {
        KeyValue("Conservative", money(mv.conservativeUsd))
        KeyValue("Typical", money(mv.typicalUsd))
        KeyValue("High", money(mv.highUsd))
        KeyValue("Market · trend", "${mv.marketDepth} · ${mv.trend}")
        // The condition row appears only when the text isn't blank.
        if (mv.conditionAssumed.isNotBlank()) KeyValue("Condition assumed", mv.conditionAssumed)
        Note(mv.notes)
    }
    if (report.comparableSales.isNotEmpty()) SectionCard("Comparable sales") {
        report.comparableSales.forEach { c ->
            KeyValue(c.title, money(c.priceUsd))
            // Null fields drop out, and the sold flag always adds a word, so the line is never
            // empty. For example, venue "Shop", a null date, condition "good" and sold false give
            // "Shop · good · asking".
            Note(listOfNotNull(c.venue, c.date, c.condition, if (c.sold) "sold" else "asking").joinToString(" · "))
        }
    }
    report.venues.forEach { v ->
        SectionCard("Sell on ${v.name}") {
            Note(v.why)
            KeyValue("Expected sale", money(v.expectedSaleUsd))
            v.fees.forEach { KeyValue(it.label, money(it.amountUsd)) }
            KeyValue("Shipping · packing", "${money(v.shippingUsd)} · ${money(v.packingUsd)}")
            // The row shows only when the two costs sum above zero, so both being zero hides it.
            if (v.marketingUsd + v.otherCostsUsd > 0) KeyValue("Marketing · other", "${money(v.marketingUsd)} · ${money(v.otherCostsUsd)}")
            KeyValue("Labor", "${num(v.laborHours)} h")
            Note(v.laborBreakdown)
            if (v.daysToSell.isNotBlank()) KeyValue("Days to sell", v.daysToSell)
            KeyValue("Net proceeds", money(v.netProceedsUsd))
            Bullets(v.caveats)
        }
    }
    val cv = report.caveats
    SectionCard("Caveats") {
        // All caveat lists are joined into one bullet list in this order, and the card itself is
        // always emitted.
        Bullets(cv.shippingPacking + cv.fees + cv.marketing + cv.legalRestrictions + cv.authenticationGrading)
    }
    // The general listing always shows, followed by one card per venue-specific listing.
    ListingCard("Listing", report.listing.title, report.listing.description, context)
    report.listing.perVenue.forEach { ListingCard("Listing for ${it.venue}", it.title, it.description, context) }
    if (report.sources.isNotEmpty()) SectionCard("Sources") {
        report.sources.forEach { KeyValue(it.title, it.url) }
    }
}

/** A ready-to-paste listing with buttons that copy its title and description. */
@Composable
private fun ListingCard(name: String, title: String, description: String, context: Context) {
    SectionCard(name) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Note(description)
        Row {
            // Each button copies one field under its own clip label. The button contents are
            // prebuilt lambdas, so only the onClick captures the text.
            TextButton(onClick = { copyText(context, "Listing title", title) }, content = copyTitleButtonContent)
            TextButton(onClick = { copyText(context, "Listing description", description) }, content = copyDescriptionButtonContent)
        }
    }
}

/** Body text, skipped when blank. */
@Composable
private fun Note(text: String) {
    if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodyMedium)
}
