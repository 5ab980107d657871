/*
 * Lists the signal kinds; RING is the default type in both SignalAlert and SignalHistory.
 */
package com.solritro.signal.data.model

enum class SignalType {
    RING, VIBRATE, FLASH_SCREEN, FLASH_LIGHT, ALL
}
