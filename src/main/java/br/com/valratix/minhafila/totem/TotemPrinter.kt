/*
 * Holds one printer's configuration as exchanged in JSON, with snake_case keys mapped to camelCase
 * properties through Gson's SerializedName; every property is nullable, so an object can be built
 * even when any field is absent.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * Without explicit values, auto_cut defaults to true, print_logo to false, copies to 1 and active
 * to false; every other property defaults to null.
 */
data class TotemPrinter(
    val id: String? = null,
    val name: String? = null,
    val type: String? = null,
    val host: String? = null,
    val port: Int? = null,
    @SerializedName("bluetooth_name") val bluetoothName: String? = null,
    @SerializedName("bluetooth_address") val bluetoothAddress: String? = null,
    @SerializedName("paper_width") val paperWidth: Int? = null,
    @SerializedName("character_encoding") val characterEncoding: String? = null,
    @SerializedName("auto_cut") val autoCut: Boolean? = true,
    @SerializedName("print_logo") val printLogo: Boolean? = false,
    val copies: Int? = 1,
    val active: Boolean? = false,
    @SerializedName("last_test_at") val lastTestAt: String? = null,
    @SerializedName("last_test_status") val lastTestStatus: String? = null,
    @SerializedName("last_test_message") val lastTestMessage: String? = null
)
