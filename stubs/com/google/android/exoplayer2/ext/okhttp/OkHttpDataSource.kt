// Stand-in for ExoPlayer's extension-okhttp, which Maven Central serves at no version: the factory
// the player builds from an OkHttp client hands every request on to ExoPlayer's own
// DefaultHttpDataSource.
package com.google.android.exoplayer2.ext.okhttp

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import okhttp3.Call

class OkHttpDataSource private constructor() {
    class Factory(@Suppress("UNUSED_PARAMETER") callFactory: Call.Factory) :
        HttpDataSource.Factory by DefaultHttpDataSource.Factory()
}
