/*
 * Lists delivery states of a message, declared from sending to read, so ordinal values follow that
 * order.
 */
package com.solritro.signal.data.model

enum class MessageStatus {
    SENDING, 
    SENT, 
    DELIVERED, 
    READ
}
