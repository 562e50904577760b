/*
 * Stand-in for ksoap2's SoapFault (no registry here serves ksoap2): the SOAP Fault of a reply,
 * with the only member the app reads.
 */
package org.ksoap2;

/**
 * Not an IOException here, unlike ksoap2's SoapFault, so it cannot be thrown.
 */
public class SoapFault {
    public String faultstring;
}
