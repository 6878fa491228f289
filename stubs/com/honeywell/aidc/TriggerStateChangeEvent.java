// Stand-in for the Honeywell AIDC SDK: the event of a hardware trigger press or release.
package com.honeywell.aidc;

public final class TriggerStateChangeEvent {
}
