/*
 * Gives the SDK one wall-clock reading in milliseconds, taken afresh on every access.
 */
package com.taptap.sdk.kit.internal.time

// The SDK's clock. Nothing in this project sets another time source, so it is the system's.
internal object TapTime {
    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}
