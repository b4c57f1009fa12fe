/*
 * Links the POS to an online store service through three chained GET requests that carry their
 * parameters in the URL path, then polls it for orders. connect first asks m_sStoreLink for the
 * API base URL, which it keeps in waiterappApiUrl. It then links apiKey with serial and mac to get
 * a token kept in whatsappKey, and finally reads the store name into connectedUrl. fetchNewOrders
 * builds its request from waiterappApiUrl and whatsappKey, so it depends on a successful connect.
 * Each step closes the previous reader and connection before opening the next, and the finally
 * blocks close whatever is still open.
 */
package com.peltalia.pos.sales.online;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreObservableWaiterapp extends StoreObservable {

	public OrderParserWaiterapp m_OrderParser;
	
	/**
	 * The page number sent with each order request; nothing in this class changes it from 1.
	 */
	int page=1;
	
	public StoreObservableWaiterapp(){
		
	}
	
	@Override
	public boolean connect(){
		HttpURLConnection urlConnection = null;
		BufferedReader in = null;
		try{
			// kayit yapan kurumun adresine gider
			// portal bilgilerini alir
			String  tmpuri = m_sStoreLink+"/getapiurl";
			
			// Example: portal "p", serial "s" and mac "m" give ".../getapiurl/p/s/m"; the values
			// are inserted without URL encoding.
			String parameters = "/"+portal+"/"+serial+"/"+mac;
			
			URL url = null;

			url = new URL(tmpuri+parameters);
			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);		
				
			in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder inputStr = new StringBuilder("");
			String temp;
			
			while ((temp = in.readLine()) != null){
			  inputStr.append(temp);			  
			}	
			
			JSONObject obj = new JSONObject(inputStr.toString());
			
			// get throws a JSONException when "status" is missing, which ends in the parsing
			// catch; the value must equal the string "1".
			if(obj.get("status").equals("1")){
				
				if(obj.get("apiurl")!=null){
					
					this.waiterappApiUrl = obj.get("apiurl").toString();
					
					// portalda token olup olmadığını öğrenmek için sorgu atar
					
					String endpoint = waiterappApiUrl+"/linkstore";	
					String parametrs= "/"+apiKey+"/"+serial+"/"+mac;
					// The reader and connection are closed here because their variables are
					// reassigned, and the finally block only sees the last ones.
					in.close();
					urlConnection.disconnect();
						
					url = new URL(endpoint+parametrs);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
						
						 in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream())); 
						
						inputStr = new StringBuilder("");
						
						while ((temp = in.readLine()) != null){
							inputStr.append(temp);							
						}
						
						obj = new JSONObject(inputStr.toString());
						
						if(obj.get("status").equals("1")){
						
							if(obj.get("apitoken")!=null){
								this.whatsappKey = obj.get("apitoken").toString();
							}
							else
								return true;
							
							endpoint = waiterappApiUrl+"/getstoreinfo";	
							parametrs= "/"+whatsappKey;
							in.close();
							urlConnection.disconnect();
								
							url = new URL(endpoint+parametrs);
							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setDoOutput(true);
								
								in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream())); 
								
								inputStr = new StringBuilder("");
								
								while ((temp = in.readLine()) != null){
									inputStr.append(temp);							
								}
	
								obj = new JSONObject(inputStr.toString());
								
								if(obj.get("status").equals("1")){
								
									if(obj.get("restorantname")!=null){
										this.connectedUrl = obj.get("restorantname").toString();
									}							
									
									this.lastError = "";
									
									return true;
								}
								else{
									// This failure is not logged, unlike the linking failure
									// below.
									this.lastError = "Store information error.";
									
									return false;								
								}
						}
						else{
							
							this.lastError = "Store information error.";
							
							System.err.println("Store information error. " + obj.get("description"));
							return false;
						}
					}
					else
						return true;
			}
			else{
				
				this.lastError = "API URL error.";
				
				System.err.println("API URL error." + obj.get("message"));
				return false;
			}			
		}
		catch(UnknownHostException ue){
			lastError = "Connection error: " + ue.getMessage();
			
			System.err.println(ue.getMessage());
			
			return false;
		}
		
		catch(JSONException je){
			lastError = "Response parsing error.";
			
			System.err.println(je.getMessage());
			
			return false;
		}
		catch(Exception e){
			lastError = "Connection error.";
			
			System.err.println(e.getMessage());
			
			return false;
		}
		finally{
			try{
				if(in != null) in.close();
			}
			catch(Exception ce){
			}
			if(urlConnection != null) urlConnection.disconnect();
		}
	}


	@Override
	public JSONArray fetchNewOrders(){
		HttpURLConnection urlConnection = null;
		BufferedReader in = null;
		try{

			// Example: base "b", key "k", page 1 and lastOrderId 17 request "b/getorders/k/1/17";
			// lastOrderId is not advanced in this class.
			URL url = new URL(this.waiterappApiUrl + "/getorders/" + this.whatsappKey + "/" + this.page + "/" + this.lastOrderId);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			
			StringBuilder inputStr = new StringBuilder("");
			String temp;
			
			while ((temp = in.readLine()) != null){
				inputStr.append(temp);							
			}
			
			JSONObject obj = new JSONObject(inputStr.toString());
			// A non-"1" status returns null without marking the store disconnected, whereas any
			// exception sets connected to false.
			if(!obj.get("status").equals("1")){
				return null;
			}

			// getJSONArray throws when "output" is missing, which disconnects through the
			// JSONException catch.
			JSONArray payloadOrders = obj.getJSONArray("output");
			if(payloadOrders.length() <= 0){
				return null;
			}

			return payloadOrders;
		}
		catch(UnknownHostException ue){
			connected = false;
			lastError = ue.getMessage();
			
			System.err.println(ue.getMessage());
			
			return null;
		}
		
		catch(JSONException je){
			connected = false;
			lastError = je.getMessage();
			
			System.err.println(je.getMessage());
			
			return null;
		}
		catch(Exception e){
			connected = false;
			lastError = e.getMessage();
			
			System.err.println(e.getMessage());
			
			return null;
		}
		finally{
			try{
				if(in != null) in.close();
			}
			catch(Exception ce){
			}
			if(urlConnection != null) urlConnection.disconnect();
		}
	}	

}
