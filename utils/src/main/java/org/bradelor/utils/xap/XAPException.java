/*
 * Checked exception for the xAP API, holding a message and optionally an underlying cause.
 */
package org.bradelor.utils.xap;

/**
 * Exception for api
 * 
 */
public class XAPException extends Exception
{

    public XAPException(String message)
    {
        super(message);
    }
    
    public XAPException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
