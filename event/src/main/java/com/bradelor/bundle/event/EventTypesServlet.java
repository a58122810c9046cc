/*
 * Serves a page that lists, creates and removes event types, all driven by one "action" request
 * parameter. doPost first calls doAction, which makes any change through the EventService
 * singleton: it creates a type on save and deletes one on confirm. doPost then uses the returned
 * code to render one of three views. These are an add form, a removal confirmation, or the type
 * list for every other code. Each view links or posts back to the same request URI, so removal
 * takes two requests: the remove code shows the confirmation, and its OK link carries the confirm
 * code and the id.
 */
package com.bradelor.bundle.event;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.SimplePageBuilder;
import org.bradelor.utils.html.Table;
import org.bradelor.utils.html.Table.Row;
import org.bradelor.utils.html.UnorderedList;

public class EventTypesServlet extends HttpServlet 
{
	public static final String	ACTION_PARAM = "action";
	
	/**
	 * Codes 2 and 4 change data in doAction, while codes 1 and 3 only choose which view to render.
	 */
	public static final int		ACTION_ADD_TYPE = 1;
	public static final int		ACTION_SAVE_TYPE = 2;
	public static final int		ACTION_REMOVE_TYPE = 3;
	public static final int		ACTION_REMOVE_CONFIRM = 4;
	
	public static final String	PARAM_TYPE_NAME = "evt.type.name";
	public static final String	PARAM_TYPE_ID = "evet.type.id";
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// GET is handled like POST so that query-string links and form posts follow the same path.
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// The change must happen before rendering so that the list shown after a save or confirm
		// already reflects it.
		int action = doAction(request);
		response.setContentType("text/html");
		
		String content = null;
		switch (action)
		{
			case ACTION_ADD_TYPE:
				content = getAddForm(request);
				break;
			case ACTION_REMOVE_TYPE:
				content = getRemoveConfirm(request);
				break;
			// Reached for save, confirm, and absent or unknown codes, so after a type is saved the
			// updated list is shown.
			default:
				content = getContent(request);
		}
		
		if (content != null)
		{
			// Every view is wrapped in the same titled page with the shared event menu.
			SimplePageBuilder builder = new SimplePageBuilder(request);
			builder.setTitle("Event Types");
			EventUtil.addMenuItems(builder);
			builder.setContent(content);
			builder.build(request, response);
		}
	}

	private String getRemoveConfirm(HttpServletRequest request) 
	{
		Div content = new Div();
		content.addChild(new Header(1, "Remove Event Type"));
		
		Div inner = new Div("box");
		
		String idStr = request.getParameter(PARAM_TYPE_ID);
		// A missing id, or an id with no matching type, leaves only the heading and an empty box.
		if (idStr != null)
		{
			// A non-numeric id throws NumberFormatException, which propagates out of doPost.
			int id = Integer.valueOf(idStr).intValue();
			
			EventService svc = EventService.getInstance();
			EventType type = svc.getEventType(id);
			if (type != null)
			{
				inner.addChild("<p>Are you sure you want to remove event type <b>"+escapeHtml(type.getTypeName())+"</b>?</p>");
				inner.addChild("<p>Remove this event type will remove all events associated with this type.</p>");
				
				UnorderedList ul = new UnorderedList();
				ul.setStyleClass("inline");
				
				Img ok = new Img(HTMLUtil.getImagePath() + "ok.gif", "Ok");
				Img cancel = new Img(HTMLUtil.getImagePath() + "cancel.gif", "Cancel");
				
				HRef okref = new HRef(request.getRequestURI());
				// OK re-enters this servlet with the confirm code and the same id, so doAction
				// performs the delete.
				okref.setQueryParam(ACTION_PARAM, ACTION_REMOVE_CONFIRM);
				okref.setQueryParam(PARAM_TYPE_ID, id);
				Anchor aok = new Anchor(okref, ok);
				
				// Cancel carries no action parameter, so the next request falls through to the
				// list.
				HRef cancelref = new HRef(request.getRequestURI());
				Anchor acancel = new Anchor(cancelref, cancel);
				
				ul.addItem(aok);
				ul.addItem(acancel);
				
				inner.addChild(ul);
			}
		}
		
		content.addChild(inner);
		
		return content.toString();
	}

	private String getAddForm(HttpServletRequest request) 
	{
		Div content = new Div();
		content.addChild(new Header(1, "Create Event Type"));
		
		Div inner = new Div("box");

		Form f = new Form(request.getRequestURI(), "post");
		// The hidden field makes the submission arrive as the save code, so doAction creates the
		// type and the list is rendered.
		f.addInput(new Input(ACTION_PARAM, "hidden", ACTION_SAVE_TYPE));
		f.setLayout(Form.LAYOUT_TWO_COLUMN);
		
		f.addInput("Type Name", new Input(PARAM_TYPE_NAME, "text"));
		
		Input sv = new Input("Save", "image");
		sv.setSource(HTMLUtil.getImagePath() + "save.gif");
		f.addInput("", sv);
		
		inner.addChild(f);
		
		content.addChild(inner);
		
		return content.toString();
	}

	private int doAction(HttpServletRequest request) throws IOException 
	{
		// Stays -1 when no action parameter is sent, which selects the default list view.
		int action = -1;
		
		EventService svc = EventService.getInstance();
		
		String actionStr = request.getParameter(ACTION_PARAM);
		if (actionStr != null)
		{
			action = Integer.valueOf(actionStr).intValue();
			switch (action)
			{
				case ACTION_SAVE_TYPE:
					String name = request.getParameter(PARAM_TYPE_NAME);
					// Only a missing name skips creation, and the value is passed on unchanged.
					if (name != null) svc.createEventType(name);
					break;
				case ACTION_REMOVE_CONFIRM:
					String idStr = request.getParameter(PARAM_TYPE_ID);
					if (idStr != null)
					{
						// A non-numeric id throws NumberFormatException here, before any removal.
						int id = Integer.valueOf(idStr).intValue();
						
						svc.removeEventType(id);
					}
					break;
			}
		}
		
		return action;
	}

	private String getContent(HttpServletRequest request) 
	{
		EventService service = EventService.getInstance();
		List types = service.getEventTypes();
		
		Div contents = new Div();
		contents.addChild(new Header(1, "Event Types"));

		Div inner = new Div("box");
		
		Table t = new Table();
		t.setStyleClass("box");
		String[] heads = {"Type", "Actions"};
		t.setHeadings(heads);

		int count = 0;
		Iterator iter = types.iterator();
		while (iter.hasNext())
		{
			EventType type = (EventType) iter.next();
			Row r = t.addRow();
			
			r.addColumn(escapeHtml(type.getTypeName()));
			if (type.getId() >= 5) r.addColumn(getActions(type, request)); // only allow removal of non-default types (id 5 and up)
				else r.addColumn("");
			
			// Row styles alternate starting with "odd": count 0 gives "odd" and count 1 gives
			// "even".
			r.setStyleClass((count % 2 == 0)? "odd" : "even");
			
			count++;
		}
		
		inner.addChild(t);
	
		HRef ref = new HRef(request.getRequestURI());
		
		ref.setQueryParam(ACTION_PARAM, ACTION_ADD_TYPE);
		Img add = new Img(HTMLUtil.getImagePath() + "add.gif", "Add New Type");
		Anchor a = new Anchor(ref, add);
		inner.addChild(a);
		
		contents.addChild(inner);
		
		return contents.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities so type names cannot break the
	 * markup. For example, Tom's <x> becomes Tom&#39;s &lt;x&gt;, and null yields an empty string.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null) return "";
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The link carries the remove code and this type's id, which leads to the confirmation view
	 * rather than deleting directly.
	 */
	private Object getActions(EventType type, HttpServletRequest request) 
	{
		HRef ref = new HRef(request.getRequestURI());

		ref.setQueryParam(ACTION_PARAM, ACTION_REMOVE_TYPE);
		ref.setQueryParam(PARAM_TYPE_ID, type.getId());
		
		Img rem = new Img(HTMLUtil.getImagePath() + "remove-sml.gif", "Remove Type");
		Anchor a = new Anchor(ref, rem);
		
		return a;
	}
}
