package com.bradelor.bundle.event;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Element;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;
import org.bradelor.utils.html.SimplePageBuilder;
import org.bradelor.utils.html.Table;
import org.bradelor.utils.html.UnorderedList;

/**
 * This is the servlet responsible for managing event listeners.
 */
public class EventServlet extends HttpServlet
{
	// Request parameters
	/** Action parameter */
	public static final String ACTION_PARAM = "action";

	/** Remove Action ID */
	public static final int ACTION_REMOVE = 1;
	/** Change type ID */
	public static final int ACTION_SET_TYPE = 2;
	/** Enable/Disable event */
	public static final int ACTION_ENABLE = 3;
	
	/** Parameter for event id, to remove */
	public static final String PARAM_EVENT_ID = "evt.id";

	/** Parameter for the event types */
	public static final String PARAM_EVENT_TYPE = "evt.type";

	/** Parameter to enable an event */
	public static final String PARAM_ENABLE = "evt.enable";
	
	// Tags
	private static final String TAG_CURRENT_TYPE = "evt.cur.type";

	// Statics
	private static final Img ENABLE_IMG = new Img( HTMLUtil.getImagePath() + "enable-sml.gif", "Enable" );
	private static final Img DISABLE_IMG = new Img( HTMLUtil.getImagePath() + "disable-sml.gif", "Disable" );

	/**
	 * Called through for the get method too
	 * @param request Standard Servlet Request
	 * @param response Standard Servlet Response
	 * @throws ServletException if a servlet error occurs
	 * @throws IOException if an IO error occurs
	 */
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		doPost( request, response );
	}

	/**
	 * Serves the event list page
	 * @param request Standard HTTP Request
	 * @param response Standard HTTP Response
	 * @throws ServletException if a servlet exception occurs
	 * @throws IOException if an I/O error occurs
	 */
	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		HttpSession session = request.getSession();

		// Do any action relevant to the request
		if( doAction( session, request ) )
		{
			// Construct the content
			response.setContentType( "text/html" );
			String content = getContent( session, request );

			// Return completed page
			final SimplePageBuilder builder = new SimplePageBuilder( request );
			builder.setTitle( "Events" );
			EventUtil.addMenuItems( builder );
			builder.setContent( content );
			builder.build( request, response );
		}
	}

	/**
	 * Performs any action relevant to the request
	 * @param session The current session
	 * @param request The current request
	 * @return true if a page should be built
	 * @throws IOException if an error occurs with the IO
	 */
	private boolean doAction( HttpSession session, HttpServletRequest request) throws IOException
	{
		String actionStr = request.getParameter( ACTION_PARAM );
		if( actionStr != null )
		{
			int action = Integer.valueOf( actionStr );
			switch(action)
			{
				case ACTION_REMOVE:
					String evtId = request.getParameter( PARAM_EVENT_ID );
					if( evtId != null )
					{
						int id = Integer.valueOf( evtId );
						EventService service = EventService.getInstance();
						service.removeEventListener( id );
					}
					return true;

				case ACTION_SET_TYPE:
					String typeStr = request.getParameter( PARAM_EVENT_TYPE );
					if( typeStr != null )
					{
						session.setAttribute( TAG_CURRENT_TYPE, typeStr );
					}
					return true;
				case ACTION_ENABLE:
					evtId = request.getParameter( PARAM_EVENT_ID );
					String evtEnStr = request.getParameter( PARAM_ENABLE );
					if( evtId != null )
					{
						int id = Integer.valueOf( evtId );
						EventService service = EventService.getInstance();
						if( evtEnStr != null )
						{
							service.enableListener( id, true );
						}
						else
						{
							service.enableListener( id, false );
						}
					}
			}
		}
		return true;
	}

	/**
	 * Retrieves the content for the server page
	 * @param session The current session
	 * @param request The current request
	 * @return A String containing the content
	 */
	private String getContent( HttpSession session, HttpServletRequest request )
	{
		EventService service = EventService.getInstance();

		// Determine a current type
		int type = getCurrentType( session );
		String typeStr = request.getParameter( PARAM_EVENT_TYPE );
		if( typeStr != null )
		{
			type = Integer.valueOf( typeStr );
		}

		List lists = service.getHomeEventListeners( type, true, true );
		Table enabledList = getListenerList( request, lists, type, true );
		Div enContainer = new Div("box");
		enContainer.addChild( enabledList );

		lists = service.getHomeEventListeners( type, false, true );
		Table disabledList = getListenerList( request, lists, type, false );
		Div diContainer = new Div("box");
		diContainer.addChild( disabledList );

		// Create a div to wrap the contents
		Div contents = new Div();
		
		// Add the principle elements
		String typeSel = getTypeSelect( session, request );

		contents.addChild( new Header( 1, "Events" ) );
		contents.addChild( typeSel );
		contents.addChild( new Header( 2, "Enabled" ) );
		contents.addChild( enContainer );
		contents.addChild( new Header( 2, "Disabled" ));
		contents.addChild( diContainer );
		
		return( contents.toString() );
	}
	
	/**
	 * Adds a list to the group
	 * @param request Request
	 * @param lists List of home events
	 * @param type Type of event
	 * @param enabled True is list is of enabled events, false if disabled
	 * @return The table
	 */
	private Table getListenerList( HttpServletRequest request, List lists, int type, boolean enabled )
	{
		Table table = new Table();
		table.setStyleClass("box");
		String headings[] = { "Name", "Event Details", "Actions"};
		table.setHeadings( headings );

		int count = 0;
		if( lists.size() > 0 )
		{
			Iterator iter = lists.iterator();
			while( iter.hasNext() )
			{
				HomeEventListener list = (HomeEventListener)iter.next();
				
				// Determine the remove link
				HRef ref = new HRef(request.getRequestURI());
				ref.setQueryParam( ACTION_PARAM, String.valueOf( ACTION_REMOVE ) );
				ref.setQueryParam( PARAM_EVENT_ID, String.valueOf( list.getId() ) );
				ref.setQueryParam( PARAM_EVENT_TYPE, String.valueOf( type ) );
				Img remi = new Img( HTMLUtil.getImagePath(request) + "remove-sml.gif", "Remove" );
				Anchor rem = new Anchor( ref, remi );

				HRef editRef = new HRef( "/eventadd" );
				editRef.setQueryParam( "evtid", String.valueOf( list.getId() ) );
				Anchor edit = new Anchor( editRef, list.getName() );

				// Determine the enable link
				Anchor endis = null;
				HRef enref = new HRef( request.getRequestURI() );
				enref.setQueryParam( ACTION_PARAM, String.valueOf( ACTION_ENABLE ) );
				enref.setQueryParam( PARAM_EVENT_ID, String.valueOf( list.getId() ) );
				if( !enabled )
				{
					enref.setQueryParam( PARAM_ENABLE, "yes" );
					endis = new Anchor( enref, ENABLE_IMG );
				}
				else
				{
					endis = new Anchor( enref, DISABLE_IMG );
				}

				UnorderedList ul = new UnorderedList();
				ul.setStyleClass( "inline" );
				ul.addAttribute( "style", "white-space: nowrap;" );
				ul.addItem( endis );
				ul.addItem( rem );

				Table.Row row = table.addRow();
				Element col1 = row.addColumn( edit );
				Element col2 = row.addColumn( list.getText(true) );
				Element col3 = row.addColumn( ul );

				col1.addAttribute( "valign", "top" );
				col2.addAttribute( "valign", "top" );
				col3.addAttribute( "valign", "top" );

				if( count % 2 == 0)
				{
					row.setStyleClass("even");
				}
				else
				{
					row.setStyleClass("odd");
				}
				count++;
			}
		}
		else
		{
			String[] rowStr = { "--", "Use add event to add new events.", "--" };
			Table.Row row = table.addRow( rowStr );
			row.setStyleClass( "even" );
		}
		return( table );
	}

	/**
	 * Provides the select for event types
	 * @param session The current session
	 * @param request the HTTP Request
	 * @return the select of event types
	 */
	protected String getTypeSelect( HttpSession session, HttpServletRequest request )
	{
		int type = getCurrentType( session );

		EventService service = EventService.getInstance();
		// Make a select
		Form f = new Form( request.getRequestURI(), "post");
		f.addInput( new Input( ACTION_PARAM, "hidden", ACTION_SET_TYPE ) );
		Select typeSel = service.getEventTypeSelect( PARAM_EVENT_TYPE, type );
		typeSel.addAttribute("onChange", "javascript: this.form.submit();");
		f.addInput( typeSel );

		Table t = new Table();
		Table.Row r = t.addRow();
		r.addColumn("Event Type: ");
		r.addColumn( f );

		Div wrap = new Div("box");
		wrap.addChild( t );
		return( wrap.toString() );
	}

	/**
	 * Determines the current type from the type tag
	 * @param session The current session
	 * @return The current event type identifier
	 */
	private int getCurrentType( HttpSession session )
	{
		// Determine a current type
		int type = HomeEventListener.TYPE_USER;
		String typeStr = (String)session.getAttribute( TAG_CURRENT_TYPE );
		if( typeStr != null )
		{
			type = Integer.valueOf( typeStr );
			session.setAttribute( TAG_CURRENT_TYPE, String.valueOf(type) );
		}
		return( type );
	}
}
