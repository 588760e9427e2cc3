/*
 * Wraps one named file under a directory, by default the context's files directory, and forwards
 * writes, deletion, existence checks and path lookups to it.
 */
package com.valhalla.valhalla.files

import android.content.Context
import java.io.File

class ValhallaFile(
    private val context: Context,
    private val fileName: String,
    private val filesDir: File = context.filesDir
) {

    /**
     * Built on first use, so constructing the wrapper alone touches no file.
     */
    private val file by lazy { File(filesDir, fileName) }

    fun writeText(text: String) {
        file.writeText(text)
    }

    fun writeBytes(bytes: ByteArray) {
        file.writeBytes(bytes)
    }

    fun absolutePath() = file.absolutePath

    fun delete() {
        file.delete()
    }

    fun exists() = file.exists()

    companion object {
        // Runs copyAssetFileToStorage with the same name before returning a wrapper for that name.
        fun usingAsset(context: Context, fileName: String): ValhallaFile {
            copyAssetFileToStorage(context, fileName)
            return ValhallaFile(context, fileName)
        }
    }
}
