/*
 * Plain record of zip, city, region and timezone, all required strings.
 */
package com.garrinia.arbitragepro.data

data class Location(
    val zip: String,
    val city: String,
    val region: String,
    val timezone: String
)
