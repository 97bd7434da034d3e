package com.bratavex.mirroring.bigscreen.local

import android.net.Uri
import android.provider.MediaStore

/** The kinds of media the local tabs list, each with its MediaStore collection. */
enum class LocalMediaType {
    VIDEOS, AUDIOS, IMAGES;

    fun contentUri(): Uri = when (this) {
        VIDEOS -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        AUDIOS -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}
