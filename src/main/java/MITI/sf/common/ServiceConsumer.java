package MITI.sf.common;

import org.w3c.dom.Document;

public interface ServiceConsumer
{
    //the partner token is handed on to the called service, null for none
    Document callService(String url, Document request, String oemPartnerToken)
            throws Exception;
}
