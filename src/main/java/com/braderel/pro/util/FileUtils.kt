package com.braderel.pro.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Object { @link File } utilities
 */
object FileUtils {

    /**
     * Copy message data to { @link File} using { @link OutputStream}
     *
     * @param inputStream message data
     */
    fun File.copyInputStreamToFile(inputStream: InputStream) {
        this.outputStream().use { fileOut ->
            inputStream.copyTo(fileOut)
        }
    }

    /**
     * Create { @link File} from { @link Uri}
     *
     * @param context the { @link Context}
     * @param uri the { @link Uri}
     *
     * @return new created { @link File} named by the current time, or null if the content can't be opened
     */
    fun createFileFromUri(context: Context, uri: Uri): File? {
        // The file name is the current time in milliseconds. A second call within the same
        // millisecond writes to the same file.
        context.contentResolver?.let { contentResolver ->
            val file = File(context.applicationInfo.dataDir + File.separator + System.currentTimeMillis())

            contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(file).use { output ->
                val buffer = ByteArray(1024)
                var size: Int

                // read returns -1 at end of stream, which ends the loop.
                do {
                    size = inputStream.read(buffer)
                    if (size > 0) {
                        output.write(buffer, 0, size)
                    }
                } while (size > 0)
                }
            } ?: return null

            return file
        }

        return null
    }

}
