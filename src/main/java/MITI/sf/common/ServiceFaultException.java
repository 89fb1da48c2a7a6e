/*
 * Holds a SOAP fault code with its message and turns both into a SOAP 1.1 fault document whose
 * detail holds an empty ServiceFaultException element.
 */
package MITI.sf.common;

import MITI.util.XmlUtil;

import org.w3c.dom.Document;

public class ServiceFaultException extends Exception
{
    private String faultCode;

    public ServiceFaultException(String faultCode, String message)
    {
        super(message);
        this.faultCode = faultCode;
    }

    public Document generateFaultMessage()
    {
        return XmlUtil.prepareFaultMessage(this, faultCode, "ServiceFaultException");
    }
}
