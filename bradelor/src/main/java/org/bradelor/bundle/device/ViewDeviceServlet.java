/*
 * Renders a table of all device instances known to the DeviceManager singleton. For each instance,
 * it looks up the DeviceInfo by the instance's device id and skips instances whose info or info
 * name is missing. Each row shows an icon and escaped name that link to the edit page, the room
 * name, the type name with its description as a tooltip, and the actions supplied by the inherited
 * getDeviceActions. Rows are striped by a counter of the rows shown. This servlet defines no
 * action handling of its own.
 */
package org.bradelor.bundle.device;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.Room;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Span;
import org.bradelor.utils.html.Table;

/**
 * Servlet to allow interaction with all devices.
 * 
 *  
 */
public class ViewDeviceServlet extends AbstractDeviceEditServlet {

    public static final String ALIAS = "/devicemanager";


    protected String getContent( HTTPContext context, Object action )
        throws IOException
        {    	
    	addMenuGroup( DeviceHTMLUtil.getLocalMenu() );
    	        // now manage devices
        StringBuffer content = new StringBuffer();
        content.append( new Header( 1, "Devices" ) );
        DeviceManager mgr = DeviceManager.getInstance();
        List insts = mgr.getDeviceInstances();
        // A null or empty list produces only the message below and no table.
        if ( insts != null && insts.size() > 0 )
            {
            Table t = new Table();
            t.setStyleClass( "box" );
            String[] heads =
                {
                "Name", "Room", "Type", "Actions" };
            t.setHeadings( heads );
            Iterator iter = insts.iterator();
            int count = 0;
            while ( iter.hasNext() )
                {
                DeviceInstance inst = (DeviceInstance)iter.next();
                DeviceInfo info = mgr.getDeviceInfo( inst.getDeviceId() );
                if ( info != null && info.getName() != null )
                {	                
	                Table.Row row = t.addRow();
	                Img icon = null;
	                String iconurl = info.getIconURL();
	                // A blank icon URL falls back to 1px.gif, so every name cell still starts with
	                // a 16x16 image and the names stay aligned.
	                if ( iconurl != null && !iconurl.equalsIgnoreCase( "" ) )
	                    icon = new Img( HTMLUtil.getImagePath() + iconurl, info
	                        .getName() );
	                else
	                    icon = new Img( HTMLUtil.getImagePath() + "1px.gif", "" );
	                icon.setHeight( 16 );
	                icon.setWidth( 16 );
	                HRef ref = new HRef( "/editdevice" );
	                // The link opens the edit page for this exact instance by passing its id as
	                // dev.instid.
	                ref.setQueryParam( "dev.instid", inst.getId() );
	                // The icon markup is joined to the escaped instance name, so both form one
	                // link; the icon's alt text is the info name.
	                Anchor aUse = new Anchor( ref, icon.toString() + escapeHtml( inst.getName() ), "Use Device" );
	                
	                row.addColumn( aUse );               
	                
	                int roomId = inst.getRoomId();
	                // An id with no matching room gives null, and the cell then shows "- Not Set
	                // -".
	                Room r = mgr.getRoom( roomId );
	                if ( r != null )
	                    row.addColumn( escapeHtml( r.getName() ) );
	                else
	                    row.addColumn( "- Not Set -" );
	                Span sp = new Span();
	                // Without a description, the span gets neither the help class nor a title and
	                // shows just the type name.
	                if ( info.getDescription() != null )
	                    {
	                    sp.setStyleClass( "help" );
	                    sp.addAttribute( "title", info.getDescription() );
	                    }
	                row.addColumn( sp );
	                sp.addChild( info.getName() );
	                

	                row.addColumn( getDeviceActions( inst ) );
	                // Count rises only for rows actually added, so the first shown device is
	                // always "odd".
	                row.setStyleClass( ( count % 2 == 0 ? "odd" : "even" ) );
	                count++;
                }
                }
            content.append( t );
            }
        else
            {
            content
                .append( "<p>There are currently no devices installed.</p>" );
            }
        return content.toString();
        }

    /**
     * Same escaping as the room page: & < > " and ' become entities, and null becomes "". For
     * example, a&b becomes a&amp;b.
     */
    private static String escapeHtml( String text )
    {
        if ( text == null )
            return "";
        // As in the room page, the buffer grows beyond the input length whenever an entity is
        // appended.
        StringBuffer sb = new StringBuffer( text.length() );
        for ( int i = 0; i < text.length(); i++ )
            {
            char c = text.charAt( i );
            switch ( c )
                {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
                }
            }
        return sb.toString();
    }

    protected String getTitle()
    {
        return "Devices";
    }

    public String[] getScripts()
    {
        return null;
    }

    public String getAlias()
    {
        return null;
    }
}
