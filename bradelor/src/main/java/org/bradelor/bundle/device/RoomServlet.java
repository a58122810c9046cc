/*
 * Serves a page for adding and removing rooms. doAction reads the numeric "action" parameter and
 * either creates a Room from the rm.name parameter or removes the room named by rm.id, both
 * through the DeviceManager singleton. getContent builds the page: an add form that posts back to
 * ALIAS with a hidden action of ACTION_ADD_ROOM, then a table of rooms where each row has a remove
 * link back to ALIAS with action ACTION_REMOVE_ROOM and the room id. Both the form and the links
 * therefore feed the same doAction. Room names pass through escapeHtml before being written into
 * the page.
 */
package org.bradelor.bundle.device;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.device.model.Room;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Table;

/**
 * Servlet that provides the ability to add and remove rooms.
 * 
 *  
 */
public class RoomServlet extends AbstractPageServlet {

    /**
     * The form target and every remove link use this path, so both kinds of request return to this
     * servlet.
     */
    public static final String ALIAS = "/editroom";

    /**
     * Constant value to add a room.
     */
    public static final int ACTION_ADD_ROOM = 1;

    /**
     * Constant value to remove a room.
     */
    public static final int ACTION_REMOVE_ROOM = 2;

    /**
     * The name comes from the text box built in getContent, and the id from the query string of
     * each remove link.
     */
    public static final String PARAM_ROOM_NAME = "rm.name";
    public static final String PARAM_ROOM_ID = "rm.id";

    /**
     * Performs the requested add or remove room action.
     */
    protected Object doAction( HTTPContext context, String actionStr )
        throws IOException
        {
        // Zero stays the result when no action is given or the number matches neither case; for
        // example, action "7" changes nothing and returns 0.
        int action = 0;
        DeviceManager mgr = DeviceManager.getInstance();
        HttpServletRequest request = context.getRequest();

        if ( actionStr != null )
            {
            // A non-numeric action string makes Integer.valueOf throw NumberFormatException, which
            // leaves doAction uncaught.
            action = Integer.valueOf( actionStr ).intValue();
            switch ( action )
                {
                case ACTION_ADD_ROOM:
                    {
                    String name = request.getParameter( PARAM_ROOM_NAME );
                    // A blank submission adds nothing, but equalsIgnoreCase("") is true only for
                    // the empty string, so a name made of spaces is still added.
                    if ( name != null && !name.equalsIgnoreCase( "" ) )
                        {
                        Room r = new Room();
                        r.setName( name );
                        mgr.addRoom( r );
                        }
                    break;
                    }
                case ACTION_REMOVE_ROOM:
                    {
                    String idStr = request.getParameter( PARAM_ROOM_ID );
                    if ( idStr != null )
                        {
                        // A non-numeric id throws NumberFormatException here, in the same way as
                        // the action string.
                        int id = Integer.valueOf( idStr ).intValue();
                        mgr.removeRoom( id );
                        }
                    break;
                    }
                }
            }
        return new Integer( action );
        }

    protected String getContent( HTTPContext context, Object action )
        throws IOException
        {
    	
		addMenuGroup( DeviceHTMLUtil.getLocalMenu() );    	

        DeviceManager mgr = DeviceManager.getInstance();
        Div tempDiv = new Div( "box" );
        tempDiv.addChild( new Header( 1, "Organise Rooms" ) );
        tempDiv
            .addChild( "<p>To add a new room enter the name in the box below and press save</p>" );

        // Posting to ALIAS with the hidden action value 1 makes a save go through the
        // ACTION_ADD_ROOM case of doAction.
        Form form = new Form( ALIAS, "post" );
        form.addInput( new Input( "action", "hidden",
            ACTION_ADD_ROOM ) );

        form.setLayout( Form.LAYOUT_TWO_COLUMN );
        Input name = new Input( PARAM_ROOM_NAME, "text" );
        // The 32-character limit holds only in the browser; doAction checks only for null or
        // empty.
        name.setMaxlength( 32 );
        name.setSize( 32 );
        form.addInput( "Name", name );
        
        // The image input works as the submit button, showing save.gif from the shared image path.
        Input sv = new Input("Save", "image", "Save");
        sv.setSource(HTMLUtil.getImagePath() + "save.gif");
        form.addInput("", sv);

        tempDiv.addChild( "<p>" );
        tempDiv.addChild( form );
        tempDiv.addChild( "</p>" );

        tempDiv.addChild( new Header( 1, "Room List" ) );
        List rms = mgr.getRooms();
        if ( rms != null && rms.size() > 1 )
            {
            Table t = new Table();
            t.setStyleClass( "box" );
            String[] heads =
                {
                "Room", "" };
            t.setHeadings( heads );
            int count = 0;
            Iterator iter = rms.iterator();
            while ( iter.hasNext() )
                {
                Room room = (Room)iter.next();
                // Rooms with id 0 get no row. Count still rises for them, so the odd/even class
                // follows each room's position in the list.
                if ( room.getId() != 0 )
                {
	                Table.Row row = t.addRow();
	                // For example, the room at list position 0 gets "odd", and the one at position
	                // 1 gets "even".
	                row.setStyleClass( ( count % 2 == 0 ? "odd" : "even" ) );
	
	                // Names are typed by users into the add form, so they are escaped before going
	                // into the table cell.
	                row.addColumn( escapeHtml( room.getName() ) );
	                
	                HRef rem = new HRef(ALIAS);
	                // For a room with id 5, the link carries action=2 and rm.id=5, which doAction
	                // handles as a removal.
	                rem.setQueryParam("action", ACTION_REMOVE_ROOM);
	                rem.setQueryParam(PARAM_ROOM_ID, room.getId());
	                Img remi = new Img(HTMLUtil.getImagePath() + "remove-sml.gif", "Remove" );
	                Anchor a = new Anchor(rem, remi);
	                row.addColumn(a);
                }
                count++;
                }
            tempDiv.addChild( t );
            }
        else
            {
            tempDiv
                .addChild( "<p>Currently no rooms have been setup. Use the form above to add rooms.</p>" );
            }

        return tempDiv.toString();
        }

    /**
     * Escapes the five characters that are significant in HTML text and quoted attributes. Null
     * becomes an empty string. For example, Tom's <Den> becomes Tom&#39;s &lt;Den&gt;.
     */
    private static String escapeHtml( String text )
    {
        if ( text == null )
            return "";
        // The buffer starts at the input length and grows as longer entities are appended.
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

    public String[] getScripts()
    {
        return null;
    }

    public String getAlias()
    {
        return null;
    }

    protected String getTitle()
    {
        return "Rooms";
    }
}
