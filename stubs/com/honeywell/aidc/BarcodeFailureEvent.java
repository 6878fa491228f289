// Stand-in for the Honeywell AIDC SDK: the event of a failed decode.
package com.honeywell.aidc;

public final class BarcodeFailureEvent {
}
