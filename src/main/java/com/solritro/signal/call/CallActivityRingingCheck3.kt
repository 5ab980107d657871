package com.solritro.signal.call

/**
 * Ends the call and finishes the activity, same as endRingingCheck1.
 */
internal fun CallActivity.endRingingCheck3() {
    endAndFinish()
}
