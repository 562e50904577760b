/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (no registry here serves ksoap2): holds the
 * request object and, after HttpTransportSE.call, the reply (a SoapObject or a SoapFault).
 */
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
    public Object bodyOut;
    public Object bodyIn;

    /** Only SOAP 1.1 is spoken, whatever the version. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
