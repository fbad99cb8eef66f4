package com.garrinia.arbitragepro.data

/**
 * User settings: account, server, location, pricing and report defaults.
 */
data class AppSettings(
    val token: String? = null,
    val accountName: String = "",
    val isAdmin: Boolean = false,
    val serverUrl: String = "https://api.example",

    // Location information
    val zip: String = "",
    val city: String = "",
    val region: String = "",

    // Pricing rules
    val formula: PricingFormula = PricingFormula.A,
    val multiplier: Double = 3.0,
    val rejectionMin: Double = 25.0,
    val lowConfidence: LowConfidenceMode = LowConfidenceMode.ASK,
    val laborRate: Double = 0.0,

    // Reporting defaults
    val photosInReports: PhotoPolicy = PhotoPolicy.ASK,
    val exportFormat: ExportFormat = ExportFormat.ASK,

    // Setup complete flag
    val setupDone: Boolean = false
) {
    /** A "City, Region ZIP" label, skipping blank parts; empty if all are blank. */
    val placeLabel: String
        get() {
            // Blank parts are dropped before joining, so a lone city or region gets no stray comma.
            val locality = listOfNotNull(
                city.takeIf { it.isNotBlank() },
                region.takeIf { it.isNotBlank() }
            ).joinToString(", ")

            // The zip follows the locality after one space, so "Austin", "TX", "78701" gives "Austin,
            // TX 78701". A blank zip falls through to the locality alone.
            return when {
                zip.isNotBlank() && locality.isNotBlank() -> "$locality $zip"
                zip.isNotBlank() -> zip
                else -> locality
            }
        }
}
