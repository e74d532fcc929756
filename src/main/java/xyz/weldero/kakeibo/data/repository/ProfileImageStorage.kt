/*
 * Copies an image from a content Uri into a profile folder inside the app's files directory and
 * returns the new file's absolute path. It also deletes such a file by its path. Both functions
 * catch every exception and print its stack trace, so saving returns null on failure and deleting
 * fails without notice.
 */
package xyz.weldero.kakeibo.data.repository

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object ProfileImageStorage {

    fun saveProfileImageToInternalStorage(
        context: Context,
        sourceUri: Uri,
    ): String? {
        return try {
            val profileDir = File(context.filesDir, "profile")
            if (!profileDir.exists()) {
                profileDir.mkdirs()
            }

            // The millisecond timestamp makes every save a new file, so an earlier image stays on
            // disk until deleteProfileImage is called with its path.
            val destinationFile = File(
                profileDir,
                "profile_${System.currentTimeMillis()}.jpg"
            )

            // With no stream there is no copy, so no path is returned either.
            context.contentResolver.openInputStream(sourceUri)?.use { inputStream ->
                FileOutputStream(destinationFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: return null

            destinationFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun deleteProfileImage(path: String?) {
        // Null or blank paths are ignored, and the result of file.delete() is not checked.
        if (path.isNullOrBlank()) return

        try {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
