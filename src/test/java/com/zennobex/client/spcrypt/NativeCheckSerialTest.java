/*
 * Checks that NativeCheckSerial reports a serial number and a computer ID of exactly nine
 * characters, how it fits longer and shorter serials to that length, and that an empty serial, and
 * the computer ID set here, are replaced by parts of the MAC address.
 */
package com.zennobex.client.spcrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The fingerprint with the CheckSerial stand-in from stubs/ loaded (surefire sets java.library.path). */
class NativeCheckSerialTest {

    @Test
    void serialAndComputerIdAreNineCharactersWithTheMacAddressWhereTheyAreMissing() throws Exception {
        String arch = System.getProperty("os.arch");
        // the class loads CheckSerial on x86 only
        System.setProperty("os.arch", "x86");
        NativeCheckSerial ncs;
        try {
            ncs = new NativeCheckSerial();
        } finally {
            System.setProperty("os.arch", arch);
        }
        assertEquals(9, ncs.getSerialNumber().length());
        assertEquals(9, ncs.getComputerID().length());

        ncs.setSerialNumber("ABCDEFGHIJKL");
        // Twelve characters become nine: the first four, "ABCD", plus the last five, "HIJKL".
        assertEquals("ABCDHIJKL", ncs.getSerialNumber());
        ncs.setSerialNumber("ABC");
        // Three characters are padded on the right with "@" up to nine.
        assertEquals("ABC@@@@@@", ncs.getSerialNumber());

        // This needs a MAC address of at least nine characters; getMacAddress returns "" when no
        // interface has one.
        String mac = NetworkInfo.getMacAddress();
        ncs.setSerialNumber("");
        assertEquals(mac.substring(0, 9), ncs.getSerialNumber());
        ncs.setComputerID(600000000L);
        assertEquals(mac.substring(mac.length() - 9), ncs.getComputerID());
    }
}
