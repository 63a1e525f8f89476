/*
 * Static helpers that send form-encoded POST requests and read the response, plus one that reads a
 * URL into bytes. Each post joins the parameters into name=value pairs separated by '&',
 * URI-encoding only the values. It writes them as UTF-8 over a connection with a connect timeout
 * and reads the body only on status 200. The String variants return the UTF-8 decoded body or "".
 * The byte[] variants fill a caller buffer and return nothing, so the byte count is not reported.
 * URL and IO errors are printed and swallowed rather than thrown.
 */
package com.quanetix.android.sync;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnectivity {

	/**
	 * names and values are parallel lists, and values must have at least names.size() entries.
	 * Names are sent as given, while values are URI-encoded. Returns "" on any non-200 response
	 * or IO failure.
	 */
	public static String httpPost(String urlString, ArrayList<String> names, ArrayList<String> values) throws IllegalArgumentException {
		
		InputStream is = null;
		// The response is copied in chunks of up to this many bytes.
		int len = 2048;
  	  	byte[] buffer = new byte[len];
  	  	ByteArrayOutputStream bos;
		String result = "";
  	  	
  	  	try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			// set the post data
			if(names != null && names.size() > 0) {
				
				// Example: names [a, b] and values ["x y", "1"] give "a=x%20y&b=1&" here, and the
				// trailing '&' is cut below to leave "a=x%20y&b=1".
				String p = "";
				for(int i = 0, s = names.size(); i < s; i++) 
					p += names.get(i) + "=" + Uri.encode(values.get(i)) + "&";
				
				// The loop ends every pair with '&', so the string is non-empty and exactly one
				// character is dropped.
				p = p.substring(0, p.length() - 1);
				
				OutputStream os = new BufferedOutputStream(conn.getOutputStream());
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				w.write(p);
				w.flush();
				w.close();
				os.close();
			}
			
			// Starts the query
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				is = conn.getInputStream();
		  	  	bos = new ByteArrayOutputStream();
	    	    int read = 0;
	    	    
	    	    // read returns -1 at end of stream, which ends the loop; the buffer length is
	    	    // never zero, so a zero count cannot occur.
	    	    do {
	    	    	read = is.read(buffer, 0, len);
	    	    	if (read > 0) bos.write(buffer, 0, read);
	    	    }
	    	    while(read > 0);
	    	    
	    	    is.close();
	    	    result = bos.toString("UTF-8");
			}
		} 
		catch (MalformedURLException e) { e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace(); }
		finally {
			// Runs on the error paths too, so the stream opened before a failure is closed.
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
  	  	
		return result;
	}
	
	/**
	 * timeout is the connect timeout in milliseconds. Pairs follow the map's iteration order, and
	 * a null map throws NullPointerException, which neither catch handles.
	 */
	public static String httpPost(String urlString, Map<String, String> params, int timeout) throws UnknownHostException {
		
		String result = "";
		
  	  	try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			// set the post data
			Set<String> keys = params.keySet();
			if(keys != null && keys.size() > 0) {
				
				String p = "";
				
				for(Iterator<String> it = keys.iterator(); it.hasNext();){
			        
					final String key = it.next();
					p += key + "=" + Uri.encode(params.get(key)) + "&";
			    }
				
				p = p.substring(0, p.length() - 1);
				
				OutputStream os = new BufferedOutputStream(conn.getOutputStream());
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				w.write(p);
				w.flush();
				w.close();
				os.close();
			}
			
			// Starts the query
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				byte[] buffer = new byte[2048];
				InputStream is = conn.getInputStream();
		  	  	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	    int read = 0;
	    	    
	    	    do {
	    	    	read = is.read(buffer, 0, 2048);
	    	    	if (read > 0) bos.write(buffer, 0, read);
	    	    }
	    	    while(read > 0);
	    	    
	    	    is.close();
	    	    result = bos.toString("UTF-8");
			}
		} 
		catch (MalformedURLException e) { e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace(); }
  	  	
		return result;
	}

	// the response is read into body; anything beyond body.length is not read
	public static void httpsPost(byte[] body, String urlString,
			Map<String, String> params) throws UnknownHostException {

		try {
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			// set the post data
			Set<String> keys = params.keySet();
			if (keys != null && keys.size() > 0) {

				String p = "";

				for (Iterator<String> it = keys.iterator(); it.hasNext();) {

					final String key = it.next();
					p += key + "=" + Uri.encode(params.get(key)) + "&";
				}

				p = p.substring(0, p.length() - 1);

				OutputStream os = new BufferedOutputStream(
						conn.getOutputStream());
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
						os, "UTF-8"));
				w.write(p);
				w.flush();
				w.close();
			}

			// Starts the query
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				InputStream is = conn.getInputStream();
				// Each read asks only for the room left in body. For example, with a 100-byte
				// buffer and a first read of 60, the next read asks for 40; once the buffer is
				// full, a read of length 0 returns 0 and the loop stops.
				int length = 0, read = is.read(body, length, body.length);

				while (read > 0) {
					length += read;
					read = is.read(body, length, body.length - length);
				}

				is.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other posts, this one builds the body without checking the map. An empty map
	 * leaves p empty, and the substring below then throws StringIndexOutOfBoundsException out of
	 * this method.
	 */
	public static void httpPost(byte[] body, String urlString, Map<String, String> params) throws UnknownHostException {
		
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			
			// set the post data
			Set<String> keys = params.keySet();
			String p = "";
			for(Iterator<String> it = keys.iterator(); it.hasNext();){
		        
				final String key = it.next();
				p += key + "=" + Uri.encode(params.get(key)) + "&";
		    }
			
			p = p.substring(0, p.length() - 1);
			
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			w.write(p);
			w.flush();
			w.close();
			
			
			// Starts the query
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				InputStream is = conn.getInputStream();
  	  	    	int length = 0, 
  	  	    	read = is.read(body, length, body.length);
  	  	    	
	    	    while(read > 0) {
	    	    	
	    	    	length += read;
	    	    	read = is.read(body, length, body.length - length);
	    	    }
	    	    
	    	    is.close();
			}
		} 
		catch (MalformedURLException e) { e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Never returns null: on any failure it returns the bytes read so far, which may be an empty
	 * array. No timeout is set on this connection.
	 */
	public static byte[] readByteArrayFromURL(String urlString) {

	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = null;

	    try {
	        is = new URL(urlString).openStream();
	        byte[] byteChunk = new byte[4096];
	        int n;

	        // Stops when read returns -1 at end of stream.
	        while ((n = is.read(byteChunk)) > 0) {
	            bos.write(byteChunk, 0, n);
	        }

	        if (is != null) { is.close(); }
	    } 
	    catch (IOException e) {
	        System.err.printf ("Failed while reading bytes from %s: %s", urlString, e.getMessage());
	        e.printStackTrace ();
	    }
	    catch (Throwable t) {
	        // any other failure returns whatever was read so far
	    }
	    finally {
	        try { if (is != null) is.close(); } catch (IOException e) { }
	    }

	    return bos.toByteArray();
	}
}
