/*
 * A service's contract: a name, setup with an environment, teardown, and a call that handles one
 * request body.
 */
package MITI.sf.common;

import org.w3c.dom.Element;

public interface ServiceProvider
{
    String getName();

    void init(ServiceProviderEnvironment environment);

    void deinit();

    //the provider fills the response body
    void executeServiceCall(
            Element requestBody, Element responseBody, String oemPartnerToken)
            throws Exception;
}
