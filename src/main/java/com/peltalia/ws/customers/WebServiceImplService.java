/*
 * JAX-RPC service that reports its web service address and returns WebServiceImpl ports, either
 * without an argument or for a given port URL.
 */
package com.peltalia.ws.customers;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WebServiceImplService extends Service {
    String getWebServiceAddress();

    WebServiceImpl getWebService() throws ServiceException;

    WebServiceImpl getWebService(URL portAddress) throws ServiceException;
}
