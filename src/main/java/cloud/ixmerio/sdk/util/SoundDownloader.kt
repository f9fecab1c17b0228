/*
 * Downloads a list of sounds into a per-day folder under the app cache and reports each local path
 * through the callback, keyed by the sound's alias. start moves the work to an IO coroutine.
 * There, downloadSounds deletes folders from other days, then fetches each sound in turn, reusing
 * a file already saved today. resolveFileName and isInsideDirectory choose the local name and
 * reject names that land outside today's folder. A failure on one sound is logged and the loop
 * continues with the next.
 */
package cloud.ixmerio.sdk.util

import android.content.Context
import cloud.ixmerio.sdk.IxmeRioSound
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SoundDownloader(
    context: Context,
    internal var sounds: ArrayList<IxmeRioSound>,
    private val callback: (alias: String, file: String) -> Unit
) {
    /**
     * Ends with a slash because entry names and the date are appended by plain string
     * concatenation.
     */
    private var directory: String = context.cacheDir.absolutePath + "/ixmerio/sound/"

    fun start() {
        // The callback therefore runs on an IO thread, not the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            downloadSounds(this@SoundDownloader)
        }
    }

    private fun resolveFileName(
        contentDispositionHeader: String?,
        url: String
    ): String {
        return if (contentDispositionHeader != null) {
            val index: Int = contentDispositionHeader.indexOf("filename=")
            if (index != -1) {
                // Skips the nine characters of filename= plus one more. A header without filename=
                // yields an empty name, which isInsideDirectory later rejects because it resolves
                // to the folder itself.
                contentDispositionHeader.substring(index + 9 + 1)
            } else {
                return ""
            }
        } else {
            // With no header, the last URL segment is used, so a URL ending in /bell.mp3 gives
            // bell.mp3.
            val index = url.lastIndexOf("/")
            url.substring(index + 1)
        }
    }

    companion object {
        private fun isInsideDirectory(dir: String, fileName: String): Boolean {
            val base = File(dir).canonicalPath
            // Canonical paths resolve .. and links, so a name such as ../x ends outside base and
            // fails. Requiring the separator also rejects a name that resolves to base itself.
            val target = File(dir, fileName).canonicalPath
            return target.startsWith(base + File.separator)
        }

        internal fun downloadSounds(downloader: SoundDownloader) {

            val now = Calendar.getInstance()

            // Calendar months are zero-based, hence the +1. The padded string names today's
            // folder, and every other entry is removed below.
            val today = String.format(
                "%04d-%02d-%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)
            )

            // remove old sounds
            File(downloader.directory).list()?.forEach {
                if (today == it) return@forEach
                val root = File(downloader.directory + it)
                // Only one level is cleared: the files inside go first so that the folder itself
                // can then be deleted.
                root.listFiles()?.forEach { file ->
                    file.delete()
                }
                root.delete()
            }

            val dir = downloader.directory + today
            File(dir).also {
                if (!it.exists()) {
                    logDebug("make sound directory >> ${it.absolutePath}")
                    it.mkdirs()
                }
            }

            downloader.sounds.forEach {
                logDebug("sound=$it")
                val url = it.url
                var inputStream: InputStream? = null
                var out: FileOutputStream? = null
                var urlConnection: HttpURLConnection? = null
                var partial: File? = null

                try {
                    urlConnection = URL(url).openConnection() as HttpURLConnection
                    logDebug("responseCode=${urlConnection.responseCode}")
                    // A non-200 response skips the sound without calling the callback.
                    if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                        urlConnection.disconnect()
                        return@forEach
                    }

                    val contentDispositionHeader = urlConnection.getHeaderField("Content-Disposition")
                    val fileName = downloader.resolveFileName(
                        contentDispositionHeader,
                        url
                    )
                    if (!isInsideDirectory(dir, fileName)) {
                        logDebug("invalid fileName=$fileName")
                        urlConnection.disconnect()
                        return@forEach
                    }
                    // A file already saved today is reported without being downloaded again.
                    if (File("$dir/$fileName").exists()) {
                        logDebug("$fileName exist")
                        urlConnection.disconnect()
                        downloader.callback(it.alias, "$dir/$fileName")
                        return@forEach
                    }
                    logDebug("fileName=$fileName")

                    inputStream = urlConnection.inputStream
                    partial = File(dir, fileName)
                    out = FileOutputStream(partial)

                    var buffer = ByteArray(1024*4)
                    var len: Int
                    while ((inputStream.read(buffer).also { len = it }) != -1) out.write(buffer, 0, len)
                    out.close()
                    inputStream.close()
                    // Cleared after success so that the IOException handler never deletes a
                    // finished file.
                    partial = null
                    logDebug("Download complete >> $fileName")
                    downloader.callback(it.alias, "$dir/$fileName")
                    urlConnection.disconnect()
                } catch (e: MalformedURLException) {
                    logError(e)
                } catch (e: IOException) {
                    inputStream?.close()
                    out?.close()
                    // A download cut short is not kept, so a later run fetches it again.
                    partial?.delete()
                    urlConnection?.disconnect()
                    logError(e)
                } catch (e: Exception) {
                    inputStream?.close()
                    out?.close()
                    logError(e)
                }
            }
        }
    }
}
