/*
 * Fetches pending orders from a remote ordering service and hands them to observers. connect posts
 * the catalog id as JSON with the stored key in the Authorization header, reads the whole reply
 * and parses it as JSON. A successful reply with a non-empty data array sets the connected flag
 * and notifies observers with that array; a failure records a message in lastError and notifies
 * observers with null.
 */
package com.peltalia.pos.sales.online;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreObservableWhatsapp  extends StoreObservable{

	public OrderParserWhatsapp m_OrderParser;
	int retryCount = 1;
	
	public StoreObservableWhatsapp() {
		 m_OrderParser = new OrderParserWhatsapp();
	}
	
	 @Override
	 public boolean connect() {
	        HttpURLConnection httpURLConnection = null;
	        try {
	            String bearerToken = whatsappKey;
	            String catalogId = "YOUR_CATALOG_ID";
	            URL url = new URL("https://whatsapp-orders.example/orders-fn/whatsapp_orders/orders");
	            httpURLConnection = (HttpURLConnection) url.openConnection();
	            
	            httpURLConnection.setRequestMethod("POST");
	            httpURLConnection.setDoOutput(true);
	            httpURLConnection.setRequestProperty("Content-Type", "application/json");
	            httpURLConnection.setRequestProperty("Authorization", bearerToken);
	            
	            String jsonInputString = "{\"catalog_id\": \"" + catalogId + "\"}";
	            try (OutputStream os = httpURLConnection.getOutputStream()) {
	                os.write(jsonInputString.getBytes());
	                os.flush();
	            }
	            
	            StringBuilder response = new StringBuilder();
	            String inputLine;
	            
	            // Reply lines are joined without separators, which still parses as JSON. An HTTP
	            // error status makes getInputStream throw, landing in the general catch.
	            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
	                while ((inputLine = reader.readLine()) != null) response.append(inputLine);
	            }
	            
	            JSONObject jsonResponse = new JSONObject(response.toString());
	            
	            // A reply without success, or with an empty data list, notifies no one and returns
	            // the connected flag as it already stood.
	            if (jsonResponse.optBoolean("success", false)) {
	                JSONArray data = jsonResponse.getJSONArray("data");
	                
	                if(data.length() > 0) {
	                	connected = true;
	                	setChanged();
	                   	notifyObservers(data);
	                }
	            }
	            return connected;
	        } catch (UnknownHostException ex) {
	            // The handlers only record the message; the code after the try then notifies
	            // observers with null and returns false.
	            lastError = "No internet: " + ex.getMessage();
	        } catch (JSONException ex) {
	            lastError = "Invalid response: " + ex.getMessage();
	        } catch (Exception ex) {
	            lastError = "Failed to connect: " + ex.getMessage();
	        } finally {
	            // Runs on every path, so the connection is released before observers hear of a
	            // failure.
	            if (httpURLConnection != null) httpURLConnection.disconnect();
	        }
	        
	        setChanged();
	        notifyObservers(null);
	        
	        return false;
	    }

	
}
