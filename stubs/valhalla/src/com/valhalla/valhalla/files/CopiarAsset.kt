// Stand-in for the Valhalla wrapper's top-level copyAssetFileToStorage (used by ValhallaFile.usingAsset): copies an
// asset of the app into its files dir under the same name, replacing any previous copy.
package com.valhalla.valhalla.files

import android.content.Context
import java.io.File

fun copyAssetFileToStorage(context: Context, fileName: String) {
    context.assets.open(fileName).use { entrada ->
        File(context.filesDir, fileName).outputStream().use { entrada.copyTo(it) }
    }
}
