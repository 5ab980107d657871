package com.solritro.signal.call

/**
 * Ends the call and finishes the activity, same as endRingingCheck3.
 */
internal fun CallActivity.endRingingCheck1() {
    endAndFinish()
}
