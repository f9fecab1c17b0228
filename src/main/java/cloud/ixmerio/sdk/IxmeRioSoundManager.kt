/*
 * Builds a SoundPool with up to ten streams, reads an alias and url from each element of the JSON
 * array into sounds, and passes that list to a SoundDownloader. Each time the downloader invokes
 * the callback, the file at the given path is loaded into the pool and its id is stored in
 * soundIds under the first string. So soundIds holds an alias only after the downloader has
 * reported it.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import cloud.ixmerio.sdk.util.SoundDownloader
import org.json.JSONArray
import org.json.JSONException

internal class IxmeRioSoundManager @Throws(JSONException::class) constructor(private val context: Context, sounds: JSONArray) {
    lateinit var soundPool: SoundPool
    lateinit var downloader: SoundDownloader

    val soundIds = HashMap<String, Int>()
    val sounds = ArrayList<IxmeRioSound>()

    init {
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder().run {
                setAudioAttributes(
                    AudioAttributes.Builder().run {
                        setUsage(AudioAttributes.USAGE_MEDIA)
                        setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        build()
                    }
                )
                setMaxStreams(10)
                build()
            }
        } else {
            SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        }

        repeat(sounds.length()) {
            val json = sounds.getJSONObject(it)
            // getString throws JSONException when alias or url is missing, and that exception
            // aborts the constructor.
            val alias = json.getString("alias")
            val url = json.getString("url")
            this.sounds.add(IxmeRioSound(alias, url))
        }

        val listener: (String, String) -> Unit = { alias, path ->
            soundIds[alias] = soundPool.load(path, 1)
        }
        downloader = SoundDownloader(this.context, this.sounds, listener)
        downloader.start()
    }
}
