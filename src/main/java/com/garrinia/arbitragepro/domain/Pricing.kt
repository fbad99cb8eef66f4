package com.garrinia.arbitragepro.domain

import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.PricingFormula
import com.garrinia.arbitragepro.data.QuickResult
import com.garrinia.arbitragepro.data.Report
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The buy-price engine.
 *
 * Max buy price is the most you can pay that still reaches the target return
 * multiplier. The recommendation is simple trading language:
 *   BUY    — asking price is at or under your max (works as listed)
 *   OFFER  — it can reach target, but the asking price is above your max
 *   PASS   — can't reach target at any price, or your max is under a quarter of the asking price
 *   NO_ASK — no asking price known; shows what you can pay
 */
object Pricing {
    private val usd0: NumberFormat =
        NumberFormat.getCurrencyInstance(Locale.US).apply { maximumFractionDigits = 0; minimumFractionDigits = 0 }
    private val usd2: NumberFormat =
        NumberFormat.getCurrencyInstance(Locale.US).apply { maximumFractionDigits = 2; minimumFractionDigits = 2 }

    // ── Formula-aware wording ──────────────────────────────────────────
    fun formulaText(f: PricingFormula, m: Double): String = when (f) {
        PricingFormula.A -> "Sale price covers all selling costs plus ${mult(m)} what you pay"
        PricingFormula.B -> "Sale price is ${mult(m)} (what you pay + selling costs)"
    }

    fun formulaExplain(f: PricingFormula, m: Double, laborRate: Double): String {
        val costs = if (laborRate > 0) "selling costs (including your time at ${money(laborRate)}/h)" else "selling costs"
        return when (f) {
            PricingFormula.A -> "Max buy price = (expected sale − $costs) ÷ ${num(m)}. " +
                "At that price, the sale covers every cost and returns ${mult(m)} what you paid."
            PricingFormula.B -> "Max buy price = expected sale ÷ ${num(m)} − $costs. " +
                "At that price, the sale is ${mult(m)} (what you paid + your costs)."
        }
    }

    // ── Core math ──────────────────────────────────────────────────────
    /** Most you can pay for one venue, rounded down to a whole dollar. */
    fun maxBuy(sale: Double, expenses: Double, f: PricingFormula, m: Double): Double {
        // A multiplier of zero or less is treated as 1, so the result is never a division by zero
        // or a sign flip.
        val divisor = if (m <= 0) 1.0 else m
        val raw = when (f) {
            // For sale 100, expenses 20 and m 2: formula A gives (100 − 20) ÷ 2 = 40, and formula
            // B gives 100 ÷ 2 − 20 = 30.
            PricingFormula.A -> (sale - expenses) / divisor
            PricingFormula.B -> sale / divisor - expenses
        }
        // The floor always rounds down, so negative results move further from zero (−2.5 becomes
        // −3).
        return floor(raw)
    }

    /** Round a dollar figure down to a normal offer size ($1 under $20, $5 under $200, $10 under $2000, else $50). */
    fun niceOffer(v: Double): Double {
        if (v <= 0) return 0.0
        return when {
            v < 20 -> floor(v)
            // For example, 187 becomes 185, 1234 becomes 1230, and 2499 becomes 2450.
            v < 200 -> floor(v / 5) * 5
            v < 2000 -> floor(v / 10) * 10
            else -> floor(v / 50) * 50
        }
    }

    /**
     * The order of checks matters. A max of zero or less is PASS before the asking price is looked
     * at, so BUY and OFFER are only returned when asking is non-null. The `!!` calls in build rely
     * on this.
     */
    private fun verdictFor(asking: Double?, best: Double): Pair<Verdict, Double> {
        val offer = niceOffer(best)
        if (best <= 0) return Verdict.PASS to 0.0
        if (asking == null) return Verdict.NO_ASK to offer
        if (asking <= best) return Verdict.BUY to offer
        // This is the quarter rule. For asking 400, a max of 90 is under 100 and gives PASS with
        // offer 90, while a max of 120 gives OFFER 120.
        if (best < asking * 0.25) return Verdict.PASS to offer
        return Verdict.OFFER to offer
    }

    private fun build(
        venues: List<VenuePrice>,
        asking: Double?,
        s: AppSettings,
        m: Double,
        preliminary: Boolean,
    ): PriceCheck {
        // An empty venue list gives null here, which makes maxBuy 0 and the verdict PASS.
        val best = venues.maxByOrNull { it.maxBuy } // the venue that supports the highest buy price
        val maxBuy = best?.maxBuy ?: 0.0
        val (verdict, offer) = verdictFor(asking, maxBuy)
        val where = if (best == null) "" else " selling on ${best.name}"

        val headline = when (verdict) {
            Verdict.BUY -> "Buy"
            Verdict.OFFER -> "Offer ${money(offer)}"
            Verdict.PASS -> "Pass"
            Verdict.NO_ASK -> if (maxBuy > 0.0) "Pay up to ${money(maxBuy)}" else "Pass"
        }
        val explanation = when (verdict) {
            Verdict.BUY -> "The ${money(asking!!)} asking price is at or under your " +
                "${money(maxBuy)} max buy price$where. It meets your ${mult(m)} target."
            Verdict.OFFER -> "The ${money(asking!!)} asking price is over your " +
                "${money(maxBuy)} max$where. Offer ${money(offer)} or less."
            // A PASS with a positive max only comes from the quarter rule, so asking is non-null
            // on the second branch.
            Verdict.PASS -> if (maxBuy <= 0.0)
                "After selling costs, this item can't reach your ${mult(m)} target at any price."
            else "Your max is ${money(maxBuy)}$where, far below the ${money(asking ?: 0.0)} " +
                "asking price. Pass, unless they'll take ${money(offer)} or less."
            Verdict.NO_ASK -> if (maxBuy > 0.0)
                "Paying ${money(maxBuy)} or less meets your ${mult(m)} target$where."
            else "After selling costs, this item can't reach your ${mult(m)} target at any price."
        }

        return PriceCheck(venues, best, maxBuy, asking, verdict, offer, headline, explanation, preliminary)
    }

    /** Price check from a full report. */
    fun forReport(report: Report, asking: Double?, s: AppSettings, multiplierOverride: Double?): PriceCheck {
        val m = multiplierOverride ?: s.multiplier
        val venues = report.venues.map { v ->
            val hours = v.laborHours
            val laborCost = hours * s.laborRate
            // Labor is added into the expenses the formula uses. sellingCosts keeps only the
            // report's own expenses.
            val expenses = v.totalExpensesUsd + laborCost
            VenuePrice(
                name = v.name,
                expectedSale = v.expectedSaleUsd,
                sellingCosts = v.totalExpensesUsd,
                laborHours = hours,
                laborCost = laborCost,
                totalExpenses = expenses,
                net = v.expectedSaleUsd - expenses,
                maxBuy = maxBuy(v.expectedSaleUsd, expenses, s.formula, m),
            )
        }
        return build(venues, asking, s, m, preliminary = false)
    }

    /** Price check from a quick estimate (low end of the rough value, always flagged preliminary). */
    fun forQuick(q: QuickResult, asking: Double?, s: AppSettings, multiplierOverride: Double?): PriceCheck {
        val m = multiplierOverride ?: s.multiplier
        // A quick check prices from the low end of the rough value. The fee is a percentage of
        // that sale, so for sale 200 at 15 the fee is 30.
        val sale = q.roughValue.lowUsd
        val feeAmount = sale * q.estSellingCostPct / 100.0
        val laborCost = q.estLaborHours * s.laborRate
        val expenses = feeAmount + laborCost
        val center = VenuePrice(
            name = q.likelyBestVenue,
            expectedSale = sale,
            sellingCosts = feeAmount,
            laborHours = q.estLaborHours,
            laborCost = laborCost,
            totalExpenses = expenses,
            net = sale - feeAmount - laborCost,
            maxBuy = maxBuy(sale, expenses, s.formula, m),
        )
        return build(listOf(center), asking, s, m, preliminary = true)
    }

    /** Convenience: price from an [Item] (report first, then quick), or null if unanalyzed. */
    fun forItem(item: Item, s: AppSettings): PriceCheck? {
        var asking = item.askingPrice
        // If the item has no asking price of its own, the one seen during the quick estimate is
        // used.
        if (asking == null) asking = item.quick?.askingPriceSeenUsd
        // A report takes priority over a quick result. The return inside let leaves forItem with
        // the report's check.
        item.report?.let { return forReport(it, asking, s, item.multiplierOverride) }
        return item.quick?.let { forQuick(it, asking, s, item.multiplierOverride) }
    }

    /** Below your minimum: a quick result whose high end is under the floor (never for "low" confidence). */
    fun belowMinimum(q: QuickResult, s: AppSettings): Boolean =
        q.confidence != "low" && q.roughValue.highUsd < s.rejectionMin

    // ── Export JSON ────────────────────────────────────────────────────
    fun exportJson(check: PriceCheck, s: AppSettings, multiplierOverride: Double?): JsonObject {
        // The multiplier is resolved the same way the check was priced, so the exported text
        // matches its numbers.
        val m = multiplierOverride ?: s.multiplier
        return buildJsonObject {
            put("formula", s.formula.name)
            put("multiplier", m)
            put("laborRate", s.laborRate)
            put("location", s.placeLabel)
            put("formulaText", formulaText(s.formula, m))
            put("formulaExplain", formulaExplain(s.formula, m, s.laborRate))
            put("venues", buildJsonArray {
                for (v in check.venues) add(buildJsonObject {
                    put("name", v.name)
                    put("expectedSale", v.expectedSale)
                    put("totalExpenses", v.totalExpenses)
                    put("laborCost", v.laborCost)
                    put("net", v.net)
                    put("maxBuy", v.maxBuy)
                })
            })
            put("best", buildJsonObject {
                // With no venue, the name is exported as an empty string.
                put("name", check.best?.name ?: "")
                put("maxBuy", check.maxBuy)
            })
            put("verdict", check.verdict.name)
            put("verdictText", check.explanation)
        }
    }

    // ── Formatting ─────────────────────────────────────────────────────
    fun money(v: Double): String {
        // Cents are shown only for non-whole amounts under $100 in size. For example, 12.5 gives
        // "$12.50" and 1234 gives "$1,234".
        val fmt = if (v != floor(v) && abs(v) < 100) usd2 else usd0
        // Negatives are formatted from their absolute value behind a "−" sign, so −12.5 gives
        // "−$12.50".
        return if (v < 0) "−" + fmt.format(-v) else fmt.format(v)
    }

    /**
     * Trimming runs only on non-whole values, so 10 keeps its zero. For example, 1.5 gives "1.5"
     * and 1.25 gives "1.25".
     */
    fun num(v: Double): String = if (v == floor(v)) v.toLong().toString() else "%.2f".format(Locale.US, v).trimEnd('0').trimEnd('.')

    fun mult(v: Double): String = num(v) + "×"
}
