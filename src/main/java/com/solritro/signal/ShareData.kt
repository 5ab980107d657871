/*
 * A process-wide mutable holder for one image Uri and one text, both null until set.
 */
package com.solritro.signal

import android.net.Uri

object ShareData {
    var pendingImageUri: Uri? = null
    var pendingText: String? = null
}
