/*
 * Remote interface for product catalogs and orders; each call can throw RemoteException. Note the
 * argument order: token comes third in the catalog calls but first in uploadOrders and getOrders.
 */
package com.peltalia.ws.externalsales;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ExternalSalesImpl extends Remote {
    Product[] getProductsCatalog(String cia, String store, String token, String pos, String tran) throws RemoteException;
    ProductPlus[] getProductsPlusCatalog(String cia, String store, String token, String pos, String tran) throws RemoteException;
    boolean uploadOrders(String token, String cia, String store, Order[] order, String pos, String clientNo) throws RemoteException;
    Order[] getOrders(String token, String cia, OrderIdentifier[] identifiers, String pos, String tran) throws RemoteException;    
}
