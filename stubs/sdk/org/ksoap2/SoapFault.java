/*
 * Keeps only the faultstring.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault: the Fault a SOAP service answered with; its message is the
 * faultstring.
 */
public class SoapFault extends IOException {
    public String faultstring;

    public String getMessage() {
        return faultstring;
    }
}
