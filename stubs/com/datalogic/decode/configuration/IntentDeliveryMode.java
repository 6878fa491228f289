// Stand-in for the Datalogic decode SDK: how the intent wedge delivers a scan.
package com.datalogic.decode.configuration;

public enum IntentDeliveryMode {
    BROADCAST
}
