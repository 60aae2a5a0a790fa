/*
 * The serial service the scanners look up in the default Lookup: it tells whether it drives the
 * ports natively and which port numbers are present now.
 */
package org.ldautomation.ksenia.serial.library.service;

import java.util.HashSet;

public interface SerialPortServiceInterface {

    /** Matched against the NativeRS232 preference when a scanner picks a service. */
    boolean isNative();

    /** Numbers of the serial ports present now; port n is stored under the key "COM"+n. */
    HashSet<Integer> getAvailableSerialPorts();
}
