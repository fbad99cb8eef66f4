// Stand-in for the backend's appraisal AI: plain rules over the scan request (notes, photo count,
// asking price, round) that answer in the app's QuickResult and Report JSON shapes.
package stubs

import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal fun money(v: Double) = (if (v < 0) "-$" else "$") + "%,.2f".format(java.util.Locale.US, Math.abs(v))
private fun photos(n: Int) = if (n == 1) "1 photo" else "$n photos"

/** What a scan request says about the item. */
internal class ScanRequest(body: JsonObject) {
    val photos = (body["photos"] as? JsonArray)?.count { (it as? JsonObject)?.str("data")?.isNotBlank() == true } ?: 0
    val notes = body.str("notes")?.trim().orEmpty()
    val askingPrice = body.num("askingPrice")
    val round = body.num("round")?.toInt()?.coerceAtLeast(1) ?: 1
    val quick = body.obj("quick")
    val city = body.obj("location")?.str("city")?.takeIf { it.isNotBlank() }
}

internal object Appraiser {
    private val I = RegexOption.IGNORE_CASE
    private val CATEGORIES = listOf(
        "lighting" to "lamp|chandelier|sconce", "furniture" to "chair|table|desk|dresser|sofa|cabinet",
        "jewelry" to "ring|necklace|bracelet|brooch|watch", "glass & ceramics" to "vase|bowl|plate|glass|pottery",
        "electronics" to "camera|radio|speaker|stereo", "books & media" to "book|record|vinyl|comic",
    ).map { (name, words) -> name to Regex("\\b($words)s?\\b", I) }
    private val DAMAGE = Regex("crack|chip|broken|damage|stain|scratch", I)
    private val MAKER = Regex("\\b(?:by|[Mm]aker:?|[Bb]rand:?)\\s+([A-Z][\\w&.'-]*(?: [A-Z][\\w&.'-]*)*)")

    /** A QuickResult from the request; a later round trusts the answer one step more. */
    fun quick(r: ScanRequest): JsonObject {
        val name = r.notes.lines().first().trim().take(80).ifEmpty { "Item in ${photos(r.photos)}" }
        val category = CATEGORIES.firstOrNull { it.second.containsMatchIn(r.notes) }?.first ?: "general"
        val base = if (r.notes.isNotEmpty() && r.photos >= 2) 2 else if (r.notes.isEmpty() && r.photos < 2) 0 else 1
        // A later round means the user has answered the last round's questions.
        val level = minOf(2, base + if (r.round > 1) 1 else 0)
        val asking = r.askingPrice?.takeIf { it > 0 }
        // Rule of thumb: finds resell for 2-4x what a sharp buyer pays. Without a price, a fuller
        // description and more photos suggest a more substantial item.
        val low = asking?.times(2) ?: (10 + r.notes.length * 0.25 + r.photos * 5.0)
        val high = asking?.times(4) ?: (low * 2.5)
        val bulky = category == "furniture"
        val venue = if (bulky || high < 40) "Facebook Marketplace" else "eBay"
        val lot = Regex("\\blots?\\b", I).containsMatchIn(r.notes)
        return jsonOf(
            "item_name" to name, "category" to category, "brand_maker" to MAKER.find(r.notes)?.groupValues?.get(1),
            "summary" to "$name, seen in ${photos(r.photos)} (round ${r.round})." + (asking?.let { " Asking ${money(it)}." } ?: ""),
            "confidence" to listOf("low", "medium", "high")[level],
            "confidence_reason" to "From ${photos(r.photos)}, ${if (r.notes.isEmpty()) "no notes" else "your notes"}, round ${r.round}.",
            "needs" to if (level == 2) emptyList() else listOfNotNull(
                "What it is and any maker's marks".takeIf { r.notes.isEmpty() },
                "More photos: front, back and any labels".takeIf { r.photos < 2 },
            ),
            "rough_value" to jsonOf(
                "low_usd" to low.r2(), "high_usd" to high.r2(),
                "basis" to (asking?.let { "2-4x the ${money(it)} asking price" } ?: "Your notes and ${photos(r.photos)}"),
            ),
            "est_selling_cost_pct" to if (venue == "eBay") 18.0 else 3.0,
            "est_labor_hours" to 1.0 + (if (lot) 2.0 else 0.0) + (if (bulky) 1.0 else 0.0),
            "likely_best_venue" to venue, "asking_price_seen_usd" to r.askingPrice,
            "red_flags" to listOfNotNull(
                "Notes mention damage".takeIf { DAMAGE.containsMatchIn(r.notes) }, "No photos".takeIf { r.photos == 0 },
                "Asking price is near the likely resale value".takeIf { asking != null && asking * 1.5 >= high },
            ),
            "is_lot" to lot,
        )
    }

    /** A full Report built on the request's quick result (or a fresh one), every section filled. */
    fun report(r: ScanRequest): JsonObject {
        // Building on the quick look the user already saw keeps the two in agreement.
        val q = r.quick?.takeIf { (it.obj("rough_value")?.num("high_usd") ?: 0.0) > 0 } ?: quick(r)
        val name = q.str("item_name") ?: "Unidentified item"
        val category = q.str("category") ?: "general"
        val rough = q.obj("rough_value")!!
        val low = rough.num("low_usd") ?: 0.0
        val high = rough.num("high_usd") ?: low
        val typical = ((low + high) / 2).r2()
        val labor = q.num("est_labor_hours") ?: 1.5
        val maker = q.str("brand_maker")
        val year = Regex("\\b(1[89]|20)\\d\\d\\b").find(r.notes)?.value
        val condition = if (DAMAGE.containsMatchIn(r.notes)) "used, with the flaws in your notes" else "good used condition"
        val bulky = category == "furniture"
        val venues = listOfNotNull(
            venue("eBay", "Most buyers; ships nationwide.", typical,
                listOf("Final value fee (13.25%)" to typical * 0.1325, "Order fee" to 0.4),
                if (bulky) 60.0 else 10.0, if (bulky) 15.0 else 3.0, labor),
            venue("Facebook Marketplace", "Local pickup ${r.city?.let { "in $it" } ?: "nearby"}, no fees.", typical * 0.8,
                listOf("Selling fee" to 0.0), 0.0, 0.0, labor + 0.5),
            // Consignment only pays once the shop's cut leaves something worth the wait.
            if (typical < 50) null else venue("Consignment shop", "Hands-off; the shop sells it.", typical * 0.9,
                listOf("Commission (35%)" to typical * 0.9 * 0.35), 0.0, 0.0, 0.5),
        )
        val description = "$name. ${r.notes.lines().drop(1).joinToString(" ")} Condition: $condition.".replace(Regex("\\s+"), " ")
        return jsonOf(
            // The app leaves defaults out of its JSON, so a sent-back low-confidence look has no "confidence".
            "identification" to jsonOf(
                "name" to name, "category" to category, "brand_maker" to maker, "summary" to (q.str("summary") ?: name),
                "confidence" to (q.str("confidence") ?: "low"), "confidence_notes" to q.str("confidence_reason"),
                "authenticity_notes" to (maker?.let { "Check the $it mark." } ?: "No maker's mark noted."),
            ),
            "specifications" to listOfNotNull(
                "Category" to category, "Photos" to "${r.photos}", "Condition" to condition,
                r.askingPrice?.let { "Asking price" to money(it) },
            ).map { jsonOf("label" to it.first, "value" to it.second) },
            "history" to "A $category piece${maker?.let { " by $it" } ?: ""}, judged from your notes and ${photos(r.photos)}.",
            "manufacture" to jsonOf("when" to (year ?: "Unknown"), "where" to "Unknown", "notes" to "Only what your notes say."),
            "designer" to jsonOf("name" to maker, "notes" to if (maker == null) "No maker named." else "Named in your notes."),
            "original_price" to jsonOf("year" to year, "notes" to "No original retail price found."),
            "market_value" to jsonOf(
                "conservative_usd" to low, "typical_usd" to typical, "high_usd" to high,
                "market_depth" to if (category == "general") "thin" else "moderate", "trend" to "steady",
                "condition_assumed" to condition, "notes" to rough.str("basis"),
            ),
            "comparable_sales" to listOf(0.85, 1.0, 1.15).mapIndexed { i, f ->
                jsonOf("title" to "$name (similar)", "price_usd" to (typical * f).r2(),
                    "date" to LocalDate.now().minusDays(12L + 20 * i), "venue" to "eBay", "condition" to condition)
            },
            "venues" to venues,
            "caveats" to jsonOf(
                "shipping_packing" to listOf(if (bulky) "Bulky: local pickup avoids freight." else "Pad every side."),
                "fees" to listOf("eBay takes 13.25% plus \$0.40 an order."),
                "marketing" to listOf("Lead with your clearest photo."),
                "legal_restrictions" to listOf("None expected for $category."),
                "authentication_grading" to listOf(maker?.let { "Confirm the $it mark." } ?: "Sell it as unattributed."),
            ),
            "listing" to jsonOf("title" to name.take(80), "description" to description, "per_venue" to venues.map {
                jsonOf("venue" to it.str("name"), "title" to name.take(80), "description" to "$description ${it.str("why")}")
            }),
            "sources" to listOf(jsonOf("title" to "eBay sold listings",
                "url" to "https://www.ebay.com/sch/i.html?LH_Sold=1&_nkw=" + URLEncoder.encode(name, Charsets.UTF_8))),
        )
    }

    /** One venue whose totals add up: expenses = fees + shipping + packing, net = sale - expenses. */
    private fun venue(
        name: String, why: String, sale: Double, fees: List<Pair<String, Double>>, ship: Double, pack: Double, labor: Double,
    ): JsonObject {
        val totalFees = fees.sumOf { it.second.r2() }.r2()
        val expenses = (totalFees + ship + pack).r2()
        return jsonOf(
            "name" to name, "why" to why, "expected_sale_usd" to sale.r2(),
            "fees" to fees.map { (label, amount) -> jsonOf("label" to label, "amount_usd" to amount.r2()) },
            "shipping_usd" to ship, "packing_usd" to pack, "labor_hours" to labor,
            "labor_breakdown" to "Photos, listing and buyers", "days_to_sell" to if (ship > 0) "1-3 weeks" else "1-2 weeks",
            "total_fees_usd" to totalFees, "total_expenses_usd" to expenses, "net_proceeds_usd" to (sale.r2() - expenses).r2(),
        )
    }
}
