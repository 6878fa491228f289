// Stand-in for the Datalogic decode SDK: the handle through which scanner settings are edited.
// On a device without a Datalogic scanner there is nothing behind it.
package com.datalogic.decode;

public class BarcodeManager {
}
