/*
 * Reads a text asset by name and resolves content URIs to file paths, either through the media
 * store's DATA column or by copying the content into the app's data directory.
 */
package com.braderel.pro.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

import timber.log.Timber

class OpenFile(val context: Context, private val fileName: String) {

    /**
     * Rereads the asset on every access; lines are joined with no separators, and any read error
     * yields whatever was read before it, possibly an empty string.
     */
    val json: String
        get() = readFile()

    private fun readFile(): String {
        val stringBuilder = StringBuilder()
        try {
            val bufferedReader = BufferedReader(InputStreamReader(context.assets.open(fileName)))
            bufferedReader.useLines { lines -> lines.forEach { stringBuilder.append(it) } }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    companion object {

        fun getRealPathFromURI(context: Context, contentURI: Uri): String? {
            val result: String?
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            // A null cursor falls back to the URI's own path; an empty cursor or a missing DATA
            // column gives null.
            val cursor = context.contentResolver.query(contentURI, projection, null, null, null)
            if (cursor == null) {
                result = contentURI.path
            } else {
                result = cursor.use {
                    val idx = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    if (it.moveToFirst() && idx >= 0) it.getString(idx) else null
                }
            }
            Timber.d("result: $result")
            return result
        }

        fun createCopyAndReturnRealPath(context: Context, uri: Uri): String? {
            val contentResolver = context.contentResolver ?: return null
            // Create file path inside app's data dir
            val filePath = context.applicationInfo.dataDir + File.separator + System.currentTimeMillis()
            val file = File(filePath)
            try {
                val inputStream = contentResolver.openInputStream(uri) ?: return null
                inputStream.use {
                    FileOutputStream(file).use { outputStream ->
                        val buf = ByteArray(1024)
                        var len: Int
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while (inputStream.read(buf).also { len = it } > 0) outputStream.write(buf, 0, len)
                    }
                }
            } catch (ignore: IOException) {
                // Removes a partial copy so a failed call leaves no file and returns null.
                file.delete()
                return null
            }
            return file.absolutePath
        }
    }
}
