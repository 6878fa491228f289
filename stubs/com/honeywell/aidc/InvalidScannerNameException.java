// Stand-in for the Honeywell AIDC SDK: thrown when a reader is asked for by an unknown name.
package com.honeywell.aidc;

public class InvalidScannerNameException extends Exception {
}
