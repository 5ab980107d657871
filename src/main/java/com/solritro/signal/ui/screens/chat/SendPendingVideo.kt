package com.solritro.signal.ui.screens.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Sends a video with optional caption and extracts a thumbnail using MediaMetadataRetriever.
 * If the caption is empty, it is left out of the content.
 */
suspend fun ChatDetailViewModel.sendPendingVideo(context: Context, uri: Uri, caption: String) {
    // Extract video thumbnail frame
    var thumbUrl: String? = null
    // The thumbnail is best-effort: any failure leaves thumbUrl null and the video is still
    // uploaded and sent.
    try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, uri)
        // Grab frame at 1 second (1_000_000 microseconds)
        val frame = retriever.getFrameAtTime(1_000_000)
        retriever.release()
        
        if (frame != null) {
            // Write thumbnail bitmap to a cache file to upload it
            val thumbFile = java.io.File(context.cacheDir, "vthumb_${System.currentTimeMillis()}.jpg")
            java.io.FileOutputStream(thumbFile).use { out ->
                frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out)
            }
            // The bitmap is recycled once written and must not be used after this.
            frame.recycle()
            
            val thumbUri = android.net.Uri.fromFile(thumbFile)
            val thumbResult = chatRepository.uploadFile(conversationId, context, thumbUri)
            if (thumbResult.isSuccess) {
                val thumbFileId = thumbResult.getOrNull()!!
                thumbUrl = "https://media-host.example/api/messages/media.php?file_id=$thumbFileId"
            }
        }
    } catch (_: Exception) {
        // Thumbnail extraction failed — continue without it
    }

    // Upload the actual video file
    val result = chatRepository.uploadFile(conversationId, context, uri)
    result.onSuccess { fileId ->
        val mediaUrl = "https://media-host.example/api/messages/media.php?file_id=$fileId"

        // VIDEO protocol: [caption|][thumb_url|]media_url
        val content = buildList {
            // Example: caption "hi" with a thumbnail gives "hi|thumbUrl|mediaUrl"; no caption and
            // no thumbnail gives just mediaUrl.
            if (caption.isNotEmpty()) add(caption)
            if (thumbUrl != null) add(thumbUrl)
            add(mediaUrl)
        }.joinToString("|")

        val sendResult = chatRepository.sendMessage(
            conversationId = conversationId,
            content = content,
            type = "VIDEO"
        )
        sendResult.onSuccess { message ->
            val current = _uiState.value.messages.toMutableList()
            // Adds the message only if no message with the same id is already in the list.
            if (!current.any { it.id == message.id }) {
                current.add(message)
            }
            _uiState.value = _uiState.value.copy(messages = current)
        }
    }
    result.onFailure { e ->
        _uiState.value = _uiState.value.copy(error = e.message)
    }
    // Reached after either upload outcome, so isSending is cleared in both cases.
    _uiState.value = _uiState.value.copy(isSending = false)
}
