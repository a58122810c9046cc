/*
 * Builds skeleton xAP BSC messages and holds the keyword and value strings they use. Each public
 * builder starts from getCommonHeads, which fills in the fixed version and hop and the uid,
 * vendor, device and instance read from XAPProperties. The builder then sets the message type,
 * plus either a target header (command, query) or an optional sub-address (event, info). Callers
 * add their own data blocks afterwards, except to the query, which already carries an empty
 * request block.
 */
package org.bradelor.utils.xap;

import org.bradelor.utils.xap.parser.XAPMessage;
import org.bradelor.utils.xap.parser.XAPMessageBlock;

/**
 * Constants and skeleton message builders for xAP BSC messages
 */
public class XAPBSC
{

    // define some useful constants

    // The class string
    public static final String CLASS_NAME 					= "xapbsc";
    
    // Available message types
    public static final String MESSAGE_TYPE_CMD_STR 		= "cmd";
    public static final String MESSAGE_TYPE_QUERY_STR 		= "query";
    public static final String MESSAGE_TYPE_EVENT_STR 		= "event";
    public static final String MESSAGE_TYPE_INFO_STR 		= "info";
    
    // keys
    
    public static final String KEY_ID 						= "ID";
    /**
     * Of these header and block key names, only KEY_TARGET is used by the builders here.
     */
    public static final String KEY_STATE 					= "state";
    public static final String KEY_TARGET 					= "target";
    public static final String KEY_LEVEL 					= "level";
    public static final String KEY_TEXT 					= "text";
    public static final String KEY_DISPLAY_TEXT 			= "displaytext";
    
    // common Blocks
    public static final String BLK_INPUT 					= "input.state";
    /**
     * Block keywords; only BLK_REQUEST is used here, by getQueryMessage.
     */
    public static final String BLK_OUTPUT					= "output.state";
    public static final String BLK_REQUEST 					= "request";
    
    // values
    public static final String VAL_BINARY_ON 					= "on";
    /**
     * Values for a binary state; the unknown value is a single question mark.
     */
    public static final String VAL_BINARY_OFF 					= "off";
    public static final String VAL_BINARY_UNKNOWN 				= "?";
    
    // Level separator
    public static final String LEVEL_SEP 					= "/";
	
	
    /**
     * return a skeleton message
     * @param target
     * @return
     */
    public static XAPMessage getCommandMessageHeader(String target)
    {
        XAPMessage onmsg = getCommonHeads();
        onmsg.setMessageType(MESSAGE_TYPE_CMD_STR);
        onmsg.addHeaderValue(KEY_TARGET, target);
        return onmsg;
    }
   
    /**
     * return a skeleton event Message
     * 
     * @param subAddress
     * @return
     */
    public static XAPMessage getEventMessageHeader(String subAddress)
    {
        XAPMessage onmsg = getCommonHeads();
        onmsg.setMessageType(MESSAGE_TYPE_EVENT_STR);
        // A null sub-address leaves the sub-address unset, rather than setting it to null.
        if (subAddress != null)
            onmsg.setSubAddress(subAddress);
        return onmsg;
    }
    
    /**
     * return a skeleton info Message
     * 
     * @param subAddress
     * @return
     */
    public static XAPMessage getInfoMessageHeader(String subAddress)
    {
        XAPMessage onmsg = getCommonHeads();
        onmsg.setMessageType(MESSAGE_TYPE_INFO_STR);
        if (subAddress != null)
            onmsg.setSubAddress(subAddress);
        return onmsg;
    }
    
    /**
     * Query for a message
     * 
     * @param target
     * @return
     */
    public static XAPMessage getQueryMessage(String target)
    {
        XAPMessage msg = getCommonHeads();
        msg.addHeaderValue(KEY_TARGET, target);
        msg.setMessageType(MESSAGE_TYPE_QUERY_STR);
        // The request block gets its keyword and no key/value pairs.
        XAPMessageBlock req = new XAPMessageBlock();
        req.setKeyword(BLK_REQUEST);
        msg.addXAPMessageBlock(req);
        return msg;
    }
    
    /**
     * private utility to make skeleton common headers
     * @return
     */
    private static XAPMessage getCommonHeads()
    {
        XAPMessage onmsg = new XAPMessage();
        onmsg.setVersion(12);
        onmsg.setHop(1);
        // XAPProperties sets these values once, when that class is first loaded, so every message
        // built by this process carries the same identity.
        onmsg.setUid(XAPProperties.getUID());
        onmsg.setMessageClass(CLASS_NAME);
        onmsg.setVendor(XAPProperties.getVendor());
        onmsg.setDevice(XAPProperties.getDevice());
        onmsg.setInstance(XAPProperties.getInstance());

        return onmsg;
    }

}
