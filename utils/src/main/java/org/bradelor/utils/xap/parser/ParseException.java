package org.bradelor.utils.xap.parser;

/**
 * Thrown by XAPMessageParser when the text is not a well formed xAP message.
 */
public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}
}
