/*
 * Three-valued enum with the constants ALWAYS, NEVER and ASK, and no fields or methods.
 */
package com.garrinia.arbitragepro.data

enum class PhotoPolicy { ALWAYS, NEVER, ASK }
