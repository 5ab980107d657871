/*
 * Lists the kinds of content a message can carry.
 */
package com.solritro.signal.data.model

enum class MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    FILE,
    VOICE
}
