package com.solritro.signal.call

/**
 * Ends the call and finishes the activity, same as endMissedIncomingCall.
 */
internal fun CallActivity.endUnansweredOutgoingCall() {
    endAndFinish()
}
