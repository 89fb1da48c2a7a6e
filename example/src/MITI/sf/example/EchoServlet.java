/*
 * Implements the echo service. The framework obtains the provider through getServiceProvider. init
 * then reads the greeting parameter once. Each call looks for the first EchoRequest child of the
 * request body, copies it into the response body and adds the stored greeting to the copy as an
 * attribute. A body with no such element fails with fault code Client, and nothing is written to
 * the response.
 */
package MITI.sf.example;

import MITI.sf.common.ServiceFaultException;
import MITI.sf.common.ServiceProvider;
import MITI.sf.common.ServiceProviderEnvironment;
import MITI.sf.servlet.ServiceProviderServlet;
import MITI.util.XmlUtil;

import org.w3c.dom.Element;

//the example service: the servlet is its own provider
public class EchoServlet extends ServiceProviderServlet implements ServiceProvider
{
    private String greeting;

    protected ServiceProvider getServiceProvider()
    {
        return this;
    }

    public String getName()
    {
        return "echo";
    }

    public void init(ServiceProviderEnvironment environment)
    {
        // The value is read only once, here, so every later call stamps this same greeting.
        greeting = environment.getParameter("greeting");
    }

    public void deinit()
    {
    }

    public void executeServiceCall(
            Element requestBody, Element responseBody, String oemPartnerToken)
            throws ServiceFaultException
    {
        Element request = XmlUtil.getFirstElement(
                        requestBody, XmlUtil.NS_COMMON, "EchoRequest");
        if (request == null)
            throw new ServiceFaultException("Client", "The Body holds no EchoRequest");
        //copy the request into the response, with the greeting
        Element echo = (Element)responseBody.getOwnerDocument().importNode(request, true);
        echo.setAttribute("greeting", greeting);
        responseBody.appendChild(echo);
    }
}
