/*
 * Checks every address in the shared StringUtils.networkprinterpool list in order and returns a
 * NetworkPrinterConnectionState of true only if each one resolves and answers isReachable within
 * 5000 ms. The first unreachable printer, or any exception, ends the check with false.
 */
package com.peltalia.pos.util;

import java.net.ConnectException;
import java.net.InetAddress;

public class NetworkPrinterConnection {

	public NetworkPrinterConnection(){
		}
    public static NetworkPrinterConnectionState isAvailable() {
       try {
    	 
    	for(int i=0;i<StringUtils.networkprinterpool.size();i++){
    		
       InetAddress target=InetAddress.getByName(StringUtils.networkprinterpool.get(i));

        // any unreachable printer makes the whole pool unavailable
        if (!target.isReachable(5000)){
            return new NetworkPrinterConnectionState(false);
        }
    } 
       }catch(ConnectException ce){
    	   return new NetworkPrinterConnectionState(false);
       }catch(Exception ex){
           return new NetworkPrinterConnectionState(false);
      }
    
       // An empty pool skips the loop and also reports true.
       return new NetworkPrinterConnectionState(true);
  
    
   }
    
}
