/*
 * Holds login credentials that Gson serializes, sending companyName under the key company_name.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemLoginRequest(
    @SerializedName("company_name")
    val companyName: String,
    val username: String,
    val password: String
)
