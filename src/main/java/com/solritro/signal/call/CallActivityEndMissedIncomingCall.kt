package com.solritro.signal.call

/**
 * Ends the call and finishes the activity, same as endUnansweredOutgoingCall.
 */
internal fun CallActivity.endMissedIncomingCall() {
    endAndFinish()
}
