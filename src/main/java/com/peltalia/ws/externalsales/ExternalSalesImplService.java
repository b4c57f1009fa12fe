/*
 * JAX-RPC service that reports the external sales address and returns ExternalSalesImpl ports,
 * either without an argument or for a given port URL.
 */
package com.peltalia.ws.externalsales;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ExternalSalesImplService extends Service {
    String getExternalSalesAddress();

    ExternalSalesImpl getExternalSales() throws ServiceException;

    ExternalSalesImpl getExternalSales(URL portAddress) throws ServiceException;
}
