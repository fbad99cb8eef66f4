// Stand-in for the backend's appraisal AI: plain rules that read the scan request (notes, photo
// count, asking price, round) and answer in the app's QuickResult and Report JSON shapes.
package stubs

import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.obj(key: String) = this[key] as? JsonObject
internal fun Double.r2() = Math.round(this * 100) / 100.0
internal fun Double.r4() = Math.round(this * 10000) / 10000.0
private fun strings(list: List<String>) = JsonArray(list.map { JsonPrimitive(it) })
private fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

/** What a scan request says about the item. */
internal class ScanRequest(body: JsonObject) {
    val photos = (body["photos"] as? JsonArray)?.count { (it as? JsonObject)?.str("data")?.isNotBlank() == true } ?: 0
    val notes = body.str("notes")?.trim().orEmpty()
    val askingPrice = body.num("askingPrice")
    val round = (body.num("round")?.toInt() ?: 1).coerceAtLeast(1)
    val quick = body.obj("quick")
    val place = body.obj("location")?.let { l -> listOfNotNull(l.str("city"), l.str("region")).filter { it.isNotBlank() }.joinToString(", ") }
        ?.takeIf { it.isNotEmpty() }
}

internal object Appraiser {
    private val I = RegexOption.IGNORE_CASE
    private val CATEGORIES = listOf(
        "furniture" to "chair|table|desk|dresser|sofa|cabinet|stool|shelf",
        "lighting" to "lamp|chandelier|sconce|lantern",
        "jewelry & watches" to "ring|necklace|bracelet|brooch|earring|watch",
        "glass & ceramics" to "vase|bowl|plate|glass|pottery|ceramic|porcelain",
        "electronics" to "camera|radio|phone|speaker|stereo|console|laptop",
        "books & media" to "book|record|vinyl|comic",
        "clothing & accessories" to "jacket|coat|dress|shirt|shoe|boot|bag|purse",
        "toys & games" to "toy|lego|doll|puzzle",
    ).map { (name, words) -> name to Regex("\\b($words)(s|es)?\\b", I) }
    private val LOT = Regex("\\blots?\\b", I)
    private val DAMAGE = Regex("\\b(crack|chip|broken|damage|stain|scratch|repair)\\w*", I)
    private val REPRO = Regex("\\b(repro|reproduction|replica|copy|fake)\\b", I)
    private val MAKER = Regex("\\b(?:by|maker:?|brand:?)\\s+([A-Z][\\w&.'-]*(?: [A-Z][\\w&.'-]*)*)")
    private val YEAR = Regex("\\b(1[89]\\d\\d|20[0-2]\\d)s?\\b")
    private val SPEC = Regex("^\\s*([A-Za-z][\\w ]{1,30}):\\s*(.+)$")

    private fun category(notes: String) = CATEGORIES.firstOrNull { it.second.containsMatchIn(notes) }?.first ?: "general"

    private fun money(v: Double) = "$" + "%.2f".format(java.util.Locale.US, v)

    /** A QuickResult worked out from the request; a later round trusts the answer one step more. */
    fun quick(r: ScanRequest): JsonObject {
        val name = r.notes.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.take(80) ?: "Item in ${plural(r.photos, "photo")}"
        val category = category(r.notes)
        val base = when {
            r.notes.isNotEmpty() && r.photos >= 2 -> 2
            r.notes.isEmpty() && r.photos < 2 -> 0
            else -> 1
        }
        // Another round means the user answered the last round's questions.
        val level = minOf(2, base + if (r.round > 1) 1 else 0)
        val asking = r.askingPrice?.takeIf { it > 0 }
        // Thrift pricing rule of thumb: things resell for 2-4x what a sharp buyer pays. Without a
        // price, more description and more photos suggest a more substantial item.
        val low = asking?.let { it * 2 } ?: (10 + r.notes.length * 0.25 + r.photos * 5.0)
        val high = asking?.let { it * 4 } ?: (low * 2.5)
        val basis = if (asking != null) "Typical resale of 2-4x the ${money(asking)} asking price"
        else "Estimated from your description and ${plural(r.photos, "photo")}; no asking price given"
        val bulky = category == "furniture"
        val venue = if (bulky || high < 40) "Facebook Marketplace" else "eBay"
        val lot = LOT.containsMatchIn(r.notes)
        val redFlags = listOfNotNull(
            "Notes mention damage; price for condition".takeIf { DAMAGE.containsMatchIn(r.notes) },
            "Notes suggest a reproduction".takeIf { REPRO.containsMatchIn(r.notes) },
            "No photos to judge condition".takeIf { r.photos == 0 },
            "Asking price is close to the likely resale value".takeIf { asking != null && asking * 1.5 >= high },
        )
        val needs = if (level == 2) emptyList() else listOfNotNull(
            "A few words on what it is and any maker's marks".takeIf { r.notes.isEmpty() },
            "More photos: front, back, and any labels or marks".takeIf { r.photos < 2 },
        )
        return buildJsonObject {
            put("item_name", name)
            put("category", category)
            put("brand_maker", MAKER.find(r.notes)?.groupValues?.get(1))
            put("summary", "$name, seen in ${plural(r.photos, "photo")} (round ${r.round})." +
                (asking?.let { " Asking ${money(it)}." } ?: ""))
            put("confidence", listOf("low", "medium", "high")[level])
            put("confidence_reason", "Based on ${plural(r.photos, "photo")} and " +
                (if (r.notes.isEmpty()) "no notes" else "your notes") + (if (r.round > 1) ", after round ${r.round}" else "") + ".")
            put("needs", strings(needs))
            put("rough_value", buildJsonObject { put("low_usd", low.r2()); put("high_usd", high.r2()); put("basis", basis) })
            put("est_selling_cost_pct", if (venue == "eBay") 18.0 else 3.0)
            put("est_labor_hours", 1.0 + (if (lot) 2.0 else 0.0) + (if (bulky) 1.0 else 0.0))
            put("likely_best_venue", venue)
            put("asking_price_seen_usd", r.askingPrice)
            put("red_flags", strings(redFlags))
            put("is_lot", lot)
        }
    }

    /** A full Report built on the request's quick result (or a fresh one), every section filled. */
    fun report(r: ScanRequest): JsonObject {
        // Building on the quick look the user already saw keeps the two in agreement.
        val q = r.quick?.takeIf { (it.obj("rough_value")?.num("high_usd") ?: 0.0) > 0 } ?: quick(r)
        val name = q.str("item_name") ?: "Unidentified item"
        val category = q.str("category") ?: category(r.notes)
        val low = q.obj("rough_value")?.num("low_usd") ?: 0.0
        val high = q.obj("rough_value")?.num("high_usd") ?: low
        val typical = ((low + high) / 2).r2()
        val lot = q.bool("is_lot") ?: false
        val labor = q.num("est_labor_hours") ?: 1.5
        val maker = q.str("brand_maker") ?: MAKER.find(r.notes)?.groupValues?.get(1)
        val year = YEAR.find(r.notes)?.groupValues?.get(1)
        val damaged = DAMAGE.containsMatchIn(r.notes)
        val condition = if (damaged) "used, with the flaws your notes describe" else "good used condition"
        val bulky = category == "furniture"
        val venues = listOfNotNull(
            venue("eBay", "Widest pool of buyers for $category; ships nationwide.", typical,
                listOf("Final value fee (13.25%)" to typical * 0.1325, "Per-order fee" to 0.40),
                if (bulky) 60.0 else if (lot) 18.0 else 10.0, if (bulky) 15.0 else 3.0, labor, "7-21 days"),
            venue("Facebook Marketplace", "Local pickup ${r.place?.let { "around $it" } ?: "nearby"}: no fees or shipping, lower price.",
                typical * 0.8, listOf("Selling fee (local pickup)" to 0.0), 0.0, 0.0, labor + 0.5, "3-14 days"),
            // Consignment only pays off once the shop's cut leaves something worth the wait.
            if (typical < 50) null else venue("Local consignment shop", "Hands-off: the shop prices, shows and sells it.",
                typical * 0.9, listOf("Commission (35%)" to typical * 0.9 * 0.35), 0.0, 0.0, 0.5, "30-90 days"),
        )
        val specs = r.notes.lines().mapNotNull { SPEC.find(it) }.take(8).map { it.groupValues[1].trim() to it.groupValues[2].trim() } +
            listOfNotNull("Category" to category, "Photos reviewed" to r.photos.toString(), "Sold as" to (if (lot) "Lot" else "Single item"),
                r.askingPrice?.let { "Asking price" to money(it) })
        val search = URLEncoder.encode(name, Charsets.UTF_8)
        val description = "$name. " + r.notes.lines().drop(1).joinToString(" ") { it.trim() }.trim() +
            " Condition: $condition. ${plural(r.photos, "photo")} show the details."
        return buildJsonObject {
            put("identification", buildJsonObject {
                put("name", name); put("category", category); put("brand_maker", maker)
                put("model_pattern", r.notes.lines().getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() && !SPEC.matches(it) })
                put("summary", q.str("summary") ?: name); put("confidence", q.str("confidence") ?: "medium")
                put("confidence_notes", q.str("confidence_reason") ?: "")
                put("authenticity_notes", if (REPRO.containsMatchIn(r.notes)) "Notes suggest a reproduction; sell it as one."
                    else maker?.let { "Check the $it mark before calling it authentic." } ?: "No maker's mark noted.")
            })
            put("specifications", JsonArray(specs.map { (l, v) -> buildJsonObject { put("label", l); put("value", v) } }))
            put("history", "A $category piece" + (maker?.let { " by $it" } ?: "") + (year?.let { ", dated to about $it" } ?: "") +
                ". Written from your notes and ${plural(r.photos, "photo")}; no outside records were checked.")
            put("manufacture", buildJsonObject {
                put("when", year?.let { "Around $it" } ?: "Unknown")
                put("where", Regex("made in ([A-Z][a-zA-Z]+(?: [A-Z][a-zA-Z]+)*)", I).find(r.notes)?.groupValues?.get(1) ?: "Unknown")
                put("notes", if (year == null) "No date in the notes; look for marks or patent numbers." else "Date taken from your notes.")
            })
            put("designer", buildJsonObject { put("name", maker); put("notes", if (maker == null) "No designer or maker named." else "Named in your notes.") })
            put("original_price", buildJsonObject {
                put("amount_usd", null as Double?); put("year", year); put("inflation_adjusted_usd", null as Double?)
                put("notes", "No original retail price was found for this item.")
            })
            put("market_value", buildJsonObject {
                put("conservative_usd", low.r2()); put("typical_usd", typical); put("high_usd", high.r2())
                put("market_depth", if (category == "general") "thin" else "moderate"); put("trend", "steady")
                put("condition_assumed", condition); put("notes", q.obj("rough_value")?.str("basis") ?: "")
            })
            put("comparable_sales", JsonArray(listOf(0.85 to 12L, 1.0 to 30L, 1.15 to 55L).mapIndexed { i, (f, days) ->
                buildJsonObject {
                    put("title", "$name (similar)"); put("price_usd", (typical * f).r2())
                    put("date", LocalDate.now().minusDays(days).toString())
                    put("venue", if (i == 1) "Facebook Marketplace" else "eBay"); put("condition", condition); put("sold", true)
                }
            }))
            put("venues", JsonArray(venues))
            put("caveats", buildJsonObject {
                put("shipping_packing", strings(listOf(if (bulky) "Bulky: local pickup avoids freight." else "Pad every side by at least 2 inches.")))
                put("fees", strings(listOf("eBay fees are 13.25% plus $0.40 an order; a store plan lowers them.")))
                put("marketing", strings(listOf("Lead with the clearest of your ${plural(r.photos, "photo")}.", "Put the maker and era in the title.")))
                put("legal_restrictions", strings(listOf(if (category == "jewelry & watches") "Disclose metal and stone content."
                    else "No selling restrictions expected for $category.")))
                put("authentication_grading", strings(listOfNotNull(if (maker != null) "Confirm the $maker mark." else "Sell it as unattributed.",
                    "Disclose the damage your notes mention.".takeIf { damaged })))
            })
            put("listing", buildJsonObject {
                put("title", (name + if (lot) " - lot" else "").take(80)); put("description", description)
                put("per_venue", JsonArray(venues.map { v ->
                    val venue = v.str("name")!!
                    buildJsonObject {
                        put("venue", venue)
                        put("title", (if (venue == "Facebook Marketplace") "$name - local pickup" else name).take(80))
                        put("description", description + if (venue == "eBay") " Ships well packed." else "")
                    }
                }))
            })
            put("sources", JsonArray(listOf(
                "eBay sold listings" to "https://www.ebay.com/sch/i.html?_nkw=$search&LH_Sold=1",
                "Facebook Marketplace search" to "https://www.facebook.com/marketplace/search/?query=$search",
            ).map { (t, u) -> buildJsonObject { put("title", "$t: $name"); put("url", u) } }))
        }
    }

    /** One venue with totals that add up: expenses = fees + shipping + packing, net = sale - expenses. */
    private fun venue(name: String, why: String, sale: Double, fees: List<Pair<String, Double>>, shipping: Double,
                      packing: Double, labor: Double, days: String): JsonObject {
        val feeList = fees.map { (l, a) -> l to a.r2() }
        val totalFees = feeList.sumOf { it.second }.r2()
        val expenses = (totalFees + shipping + packing).r2()
        return buildJsonObject {
            put("name", name); put("why", why); put("expected_sale_usd", sale.r2())
            put("fees", JsonArray(feeList.map { (l, a) -> buildJsonObject { put("label", l); put("amount_usd", a) } }))
            put("shipping_usd", shipping); put("packing_usd", packing); put("marketing_usd", 0.0); put("other_costs_usd", 0.0)
            put("labor_hours", labor); put("labor_breakdown", "Photos, listing and messages; ${labor} h in all")
            put("days_to_sell", days); put("caveats", strings(listOf("Prices are estimates from your notes, not live sales.")))
            put("total_fees_usd", totalFees); put("total_expenses_usd", expenses); put("net_proceeds_usd", (sale.r2() - expenses).r2())
        }
    }
}
