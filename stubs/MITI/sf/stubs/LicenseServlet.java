//stand-in for the licence server: its provider refuses every token, always
package MITI.sf.stubs;

import MITI.sf.common.ServiceFaultException;
import MITI.sf.common.ServiceProvider;
import MITI.sf.common.ServiceProviderEnvironment;
import MITI.sf.servlet.ServiceProviderServlet;

import org.w3c.dom.Element;

public class LicenseServlet extends ServiceProviderServlet implements ServiceProvider
{
    protected ServiceProvider getServiceProvider()
    {
        return this;
    }

    public String getName()
    {
        return "license";
    }

    public void init(ServiceProviderEnvironment environment)
    {
    }

    public void deinit()
    {
    }

    public void executeServiceCall(
            Element requestBody, Element responseBody, String oemPartnerToken)
            throws ServiceFaultException
    {
        throw new ServiceFaultException("LicenseRefused", "The licence token is refused");
    }
}
