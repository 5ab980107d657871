/*
 * Pairs a signal type with its data, both plain strings that default to empty.
 */
package com.solritro.signal.data.remote

data class CallSignal(val signalType: String = "", val signalData: String = "")
