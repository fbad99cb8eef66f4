/*
 * Exception that carries an error message and an integer code, which is zero unless given.
 */
package com.garrinia.arbitragepro.data

class ApiException(
    message: String,
    val code: Int = 0
) : Exception(message)
