/*
 * Links the POS to an online ordering service and polls it for orders. connect makes three GET
 * requests in order: one to the base link for the API URL, one to that API URL with the app key
 * for a token, and one with the token for the store name. Each step goes on only when "status"
 * equals "1". fetchNewOrders relies on the apiUrl and apiToken set by connect, so connect must
 * succeed first. Failures are reported through errorMessage, and in fetchNewOrders also by
 * clearing valid.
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

public class StoreObservableQayimat extends StoreObservable {
	
	public OrderParserQayimat m_OrderParser;
	/**
	 * Sent as the page number of every order request; nothing here changes it from 1.
	 */
	private int page = 1;

	public StoreObservableQayimat() {
		super();
	}
	
	/**
	 * Returns false with errorMessage set when any step fails. UnknownHostException, JSON errors
	 * and other exceptions each set a different message.
	 */
	public boolean connect() {

		try {
			URL url = new URL(m_sStoreLink + "/getapiurl" + "/" + vendorId + "/" + storeId + "/" + posId);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder("");
			String output;

			try {
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
			} finally {
				br.close();
				conn.disconnect();
			}

			JSONObject resultJSON = new JSONObject(sb.toString());

			// The check compares to the string "1", so a status sent as the number 1 does not
			// pass, and a missing key throws JSONException, reported as a parsing error.
			if (resultJSON.get("status").equals("1")) {

				if (resultJSON.get("apiurl") != null) {

					// The API URL is stored for fetchNewOrders and used as the base for the next
					// two requests.
					apiUrl = resultJSON.get("apiurl").toString();

					url = new URL(apiUrl + "/linkstore" + "/" + appKey + "/" + storeId + "/" + posId);
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);

					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					sb = new StringBuilder("");

					try {
						while ((output = br.readLine()) != null) {
							sb.append(output);
						}
					} finally {
						br.close();
						conn.disconnect();
					}

					resultJSON = new JSONObject(sb.toString());

					if (resultJSON.get("status").equals("1")) {

						if (resultJSON.get("apitoken") != null) {

							// The token identifies this store link in the store info request and
							// in every order fetch.
							apiToken = resultJSON.get("apitoken").toString();

							url = new URL(apiUrl + "/getstoreinfo" + "/" + apiToken);
							conn = (HttpURLConnection) url.openConnection();
							conn.setDoOutput(true);

							br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							sb = new StringBuilder("");

							try {
								while ((output = br.readLine()) != null) {
									sb.append(output);
								}
							} finally {
								br.close();
								conn.disconnect();
							}

							resultJSON = new JSONObject(sb.toString());

							if (resultJSON.get("status").equals("1")) {

								if (resultJSON.get("restorantname") != null) {
									storeName = resultJSON.get("restorantname").toString();
								}

								// Clearing the message marks a successful connection for anyone
								// reading errorMessage.
								errorMessage = "";
								return true;
							} else {
								errorMessage = "Store information error.";
								return false;
							}
						}
					} else {
						errorMessage = "Store information error.";
						System.err.println("Store information error. " + resultJSON.get("description"));
						return false;
					}
				}
			} else {
				errorMessage = "API URL error.";
				System.err.println("API URL error." + resultJSON.get("message"));
				return false;
			}

		} catch (UnknownHostException uhe) {
			errorMessage = "Connection error: " + uhe.getMessage();
			System.err.println(uhe.getMessage());
			return false;
		} catch (JSONException jse) {
			errorMessage = "Response parsing error.";
			System.err.println(jse.getMessage());
			return false;
		} catch (Exception e) {
			errorMessage = "Connection error.";
			System.err.println(e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Asks for orders after lastOrderId and returns the "output" array. A status other than "1",
	 * an empty array and any exception all return null, so null does not by itself mean an error.
	 */
	public JSONArray fetchNewOrders() {

		try {
			URL url = new URL(apiUrl + "/getorders" + "/" + apiToken + "/" + page + "/" + lastOrderId);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder("");
			String output;

			try {
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
			} finally {
				br.close();
				conn.disconnect();
			}

			JSONObject resultJSON = new JSONObject(sb.toString());

			if (!resultJSON.get("status").equals("1")) {
				return null;
			}

			JSONArray resultArray = resultJSON.getJSONArray("output");

			if (resultArray.length() > 0) {
				return resultArray;
			} else {
				return null;
			}

		} catch (UnknownHostException uhe) {
			// Only exceptions clear valid; a non-"1" status or an empty result leaves it
			// unchanged.
			valid = false;
			errorMessage = uhe.getMessage();
			System.err.println(uhe.getMessage());
		} catch (JSONException jse) {
			valid = false;
			errorMessage = jse.getMessage();
			System.err.println(jse.getMessage());
		} catch (Exception e) {
			valid = false;
			errorMessage = e.getMessage();
			System.err.println(e.getMessage());
		}

		return null;
	}

}
