/*
 * Plain arithmetic tests of Pricing. They cover maxBuy for each formula and multiplier, niceOffer
 * rounding, and the verdict and headline forReport gives against an asking price. They also cover
 * forItem preferring the full report over the quick result and subtracting labor, and the location
 * and multiplier fields of exportJson.
 */
package com.garrinia.arbitragepro.domain

import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.PricingFormula
import com.garrinia.arbitragepro.data.QuickResult
import com.garrinia.arbitragepro.data.Report
import com.garrinia.arbitragepro.data.RoughValue
import com.garrinia.arbitragepro.data.Venue
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PricingTest {
    /**
     * Multiplier 2 unless an item overrides it.
     */
    private val s = AppSettings(multiplier = 2.0)

    /** One venue selling for [sale] with [costs] of expenses. */
    private fun report(sale: Double, costs: Double, hours: Double = 0.0) =
        Report(venues = listOf(Venue("eBay", expectedSaleUsd = sale, totalExpensesUsd = costs, laborHours = hours)))

    @Test
    fun formulasRoundDownAndAZeroMultiplierCountsAsOne() {
        // Formula A: (100 − 20) ÷ 2 = 40. At 3×, 80 ÷ 3 = 26.67 rounds down to 26. A zero
        // multiplier divides by 1, giving 80.
        assertEquals(40.0, Pricing.maxBuy(100.0, 20.0, PricingFormula.A, 2.0), 0.0)
        assertEquals(30.0, Pricing.maxBuy(100.0, 20.0, PricingFormula.B, 2.0), 0.0)
        assertEquals(26.0, Pricing.maxBuy(100.0, 20.0, PricingFormula.A, 3.0), 0.0)
        assertEquals(80.0, Pricing.maxBuy(100.0, 20.0, PricingFormula.A, 0.0), 0.0)
        // A negative price gives 0. Larger prices round down to coarser steps: 19.9 to 19, 187 to
        // 185, 1234 to 1230, 2499 to 2450.
        assertEquals(listOf(0.0, 19.0, 185.0, 1230.0, 2450.0), listOf(-5.0, 19.9, 187.0, 1234.0, 2499.0).map(Pricing::niceOffer))
    }

    @Test
    fun verdictsFollowTheAskingPriceAndTheQuarterRule() {
        // Max buy (500 − 100) ÷ 2 = 200.
        fun check(asking: Double?) = Pricing.forReport(report(500.0, 100.0), asking, s, null)
        // Asking exactly the max buy of 200 is still a BUY.
        assertEquals(Verdict.BUY, check(200.0).verdict)
        // An asking price of 300, above the max buy, gives OFFER with the max buy as the offer.
        // 900 is too far above and gives PASS.
        assertEquals(Verdict.OFFER, check(300.0).verdict.also { assertEquals("Offer $200", check(300.0).headline) })
        assertEquals(Verdict.PASS, check(900.0).verdict)
        // With no asking price the verdict is NO_ASK and the headline states the max buy.
        assertEquals(Verdict.NO_ASK, check(null).verdict)
        assertEquals("Pay up to $200", check(null).headline)
        // Costs above the sale: no price reaches the target.
        assertEquals(Verdict.PASS, Pricing.forReport(report(50.0, 80.0), 10.0, s, null).verdict)
        // A report with no venues also gives PASS.
        assertEquals(Verdict.PASS, Pricing.forReport(Report(), null, s, null).verdict)
    }

    @Test
    fun itemsPriceFromTheReportFirstWithLaborAndTheOverride() {
        val quick = QuickResult(roughValue = RoughValue(100.0, 300.0), estSellingCostPct = 20.0, estLaborHours = 1.0,
            askingPriceSeenUsd = 10.0)
        val withLabor = s.copy(laborRate = 20.0)
        // No report, so the quick result's low value of 100 is priced and the result is marked
        // preliminary.
        val quickOnly = Pricing.forItem(Item("a", 1, quick = quick), withLabor)!!
        // (100 − 20 fee − 20 labor) ÷ 2 = 30, against the 10 asked during the quick check.
        assertEquals(30.0, quickOnly.maxBuy, 0.0)
        assertEquals(Verdict.BUY, quickOnly.verdict)
        assertTrue(quickOnly.preliminary)
        // multiplierOverride 4 replaces the settings' 2, and the report's 2 labor hours replace
        // the quick estimate.
        val full = Pricing.forItem(Item("a", 1, quick = quick, report = report(500.0, 100.0, 2.0), multiplierOverride = 4.0), withLabor)!!
        // (500 − 100 − 40 labor) ÷ 4 = 90.
        assertEquals(90.0, full.maxBuy, 0.0)
        assertEquals(false, full.preliminary)
        val json = Pricing.exportJson(full, withLabor.copy(city = "Austin", region = "TX", zip = "78701"), 4.0)
        assertEquals("Austin, TX 78701", json["location"]!!.jsonPrimitive.content)
        assertEquals(4.0, json["multiplier"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // Neither a quick result nor a report, so there is nothing to price and the result is
        // null.
        assertEquals(null, Pricing.forItem(Item("b", 1), s))
    }
}
