/*
 * Runs StethoModule.configIfNeeded with the provider's context when Android creates the provider,
 * so the setup happens without any call from app code. Every data operation throws
 * UnsupportedOperationException, so the provider serves no data.
 */
package cloud.ixmerio.sdk.exoplayer.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import cloud.ixmerio.sdk.exoplayer.util.StethoModule

class IxmeRioStethoModuleProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The context can be null, and then the configuration is skipped.
        context?.apply {
            StethoModule.configIfNeeded(this)
        }

        // Returning true reports the provider as loaded even if the configuration was skipped.
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException()
    }
}
