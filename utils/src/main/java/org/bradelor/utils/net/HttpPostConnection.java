/*
 * Sends an HTTP POST of form-encoded string parameters over a HttpURLConnection. Either
 * constructor stores the connection and sets it up for POST with output enabled. addPostParameter
 * collects key/value pairs in a map, and writeParams URL-encodes them all as UTF-8 and writes them
 * to the connection's output stream in one pass, so every parameter must be added before
 * writeParams is called.
 */
package org.bradelor.utils.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class for doing HttpPost's more easily
 */
public class HttpPostConnection
{
    private static final String POST = "POST";

    private HttpURLConnection m_conn = null;

    /**
     * Keys and values must be Strings, because writeParams casts both; adding an existing key
     * replaces its earlier value.
     */
    private Map m_postParams = new HashMap();

    /**
     * Constructor
     * 
     * @param urlStr
     * @throws IOException
     */
    public HttpPostConnection(String urlStr) throws IOException
    {
        URL url = new URL(urlStr);
        if (url != null)
        {
            m_conn = (HttpURLConnection) url.openConnection();
            setup();
        }
    }

    /**
     * constructor
     * 
     * @param conn
     * @throws ProtocolException
     */
    public HttpPostConnection(HttpURLConnection conn) throws ProtocolException
    {
        m_conn = conn;
        setup();
    }

    /**
     * sets up connection ready to post
     * 
     * @throws ProtocolException
     */
    private void setup() throws ProtocolException
    {
        if (m_conn != null)
        {
            m_conn.setAllowUserInteraction(true);
            m_conn.setRequestMethod(POST);
            // Output must be enabled, or getOutputStream in writeParams fails.
            m_conn.setDoOutput(true);
        }
    }

    /**
     * Add a parameter value to be sent
     * 
     * @param key
     * @param value
     */
    public void addPostParameter(String key, String value)
    {
        m_postParams.put(key, value);
    }

    /**
     * Write all parameters to connection
     * 
     * @throws IOException
     */
    public void writeParams() throws IOException
    {
        // With no connection nothing is written and no error is raised.
        if (m_conn != null)
        {
            // write params out
            StringBuffer buff = new StringBuffer();
            // HashMap iteration order is not fixed, so a=1 and b="x y" may be written as
            // "a=1&b=x+y&" or as "b=x+y&a=1&", followed by the line ending.
            Iterator iter = m_postParams.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                try
                {
                    buff.append(URLEncoder.encode(key, "UTF-8"));
                    buff.append("=");
                    buff.append(URLEncoder.encode(value, "UTF-8"));
                    buff.append("&");
                }
                catch (UnsupportedEncodingException e)
                {

                }
            }
            buff.append("\r\n");
            // After URL encoding every character is ASCII, so writeBytes, which keeps only the low
            // byte of each char, loses nothing.
            DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
            dos.writeBytes(buff.toString());
        }
    }

}
