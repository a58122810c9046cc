package org.bradelor.utils.xap;

import org.bradelor.utils.xap.parser.XAPMessage;

/**
 * Interface for classes who want to be notified of xAP events
 * 
 *
 */
public interface XAPListener
{

    /**
     * The notification of message
     * 
     * @param message
     */
    public void notifyMessage(XAPMessage message);
}
