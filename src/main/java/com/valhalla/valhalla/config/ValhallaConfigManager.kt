/*
 * Serializes a ValhallaConfig to JSON with Moshi and writes it to a file in the app's files
 * directory, by default valhalla.json, whose absolute path it also exposes.
 */
package com.valhalla.valhalla.config

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.valhalla.config.models.ValhallaConfig
import com.valhalla.valhalla.files.ValhallaFile

class ValhallaConfigManager(
    private val context: Context,
    private val file: ValhallaFile = ValhallaFile(context, "valhalla.json"),
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
) {

    fun writeConfig(config: ValhallaConfig) {
        // Each call replaces the whole file content with the new JSON.
        file.writeText(moshi.adapter(ValhallaConfig::class.java).toJson(config))
    }

    fun getAbsolutePath() = file.absolutePath()
}
