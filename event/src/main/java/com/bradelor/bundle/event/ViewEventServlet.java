/*
 * Serves a form-based editor for one home event listener: its event properties, one trigger, and
 * lists of conditions and actions shown on three tabs. Each GET or POST first fetches the listener
 * by id, or takes it from the session, or creates a new one. It then copies submitted form fields
 * into the listener, works out a single action from the parameter names, applies it, and
 * re-renders the form. A successful save renders nothing and redirects instead. The listener being
 * edited and the selected tab live in the HTTP session between requests, so one browser session
 * edits one listener at a time.
 */
package com.bradelor.bundle.event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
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

public class ViewEventServlet extends HttpServlet {

    
    /**
     * Name of the numeric query parameter that getAction falls back to; the remove links built in
     * getActionDetails and getConditionDetails put ACTION_REMOVE under it.
     */
    public static final String ACTION_PARAM = "action";    
    /**
     * Action codes returned by getAction and switched on in doAction; ACTION_NOTHING just
     * re-renders the form after the field update.
     */
    public static final int ACTION_SHOW_PAGE = -1;
    public static final int ACTION_NOTHING = 0;
    public static final int ACTION_SAVE = 1;
    public static final int ACTION_ADD_TRIGGER = 2;
    public static final int ACTION_ADD_CONDITION = 3;
    public static final int ACTION_ADD_ACTION = 4;
    public static final int ACTION_REMOVE = 5;
    /**
     * Names of the tab submit buttons. getAction matches them by prefix to choose
     * ACTION_SHOW_PAGE, and doAction checks which one is present to pick the tab.
     */
    public static final String PARAM_SELECT_TRIGS = "pagetrigs";
    public static final String PARAM_SELECT_CONDS = "pageconds";
    public static final String PARAM_SELECT_ACTS = "pageacts";
    public static final String PARAM_ADD_ACTION = "addaction";
    public static final String PARAM_ADD_CONDITION = "addcond";
    public static final String PARAM_ADD_TRIGGER = "addtrig";
    public static final String PARAM_SAVE = "save";
    /**
     * Row index parameters carried by the remove links; doAction checks the condition index before
     * the action index.
     */
    public static final String PARAM_COND_INDEX = "condindex";
    public static final String PARAM_ACT_INDEX = "actindex";
    
    public static final String PARAM_EVENT_ID = "evtid";
    public static final String PARAM_RETURN_URL = "returl";
    
    /**
     * Session attribute keys: the listener under edit, the selected tab as an Integer, and a
     * condition or action index.
     */
    private static final String TAG_EVENT_LISTENER = "hevtlist";
    private static final String TAG_CUR_PAGE = "hevtpage";
    private static final String TAG_CUR_CONDACT = "hevtcondact";
    
    /**
     * Tab numbers stored under TAG_CUR_PAGE; when none is stored, getCurrentPage falls back to
     * PAGE_TRIGGER.
     */
    private static final int PAGE_TRIGGER = 0;
    private static final int PAGE_CONDITIONS = 1;
    private static final int PAGE_ACTIONS = 2;
    

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // GET and POST are handled the same, so remove links with query parameters and form posts
        // both go through doAction.
        doPost(request, response);
        
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
	    // A null result means the save succeeded and no page should be drawn; any other result is
	    // the form HTML to wrap in the standard page.
	    String content = doAction(request);
	    if (content != null) {
		    response.setContentType("text/html");
	        
	        SimplePageBuilder builder = new SimplePageBuilder(request);
	        builder.setTitle("Add Event");
	        EventUtil.addMenuItems(builder);
	        builder.setContent(content);
	        builder.build(request, response);
	    } else {
	        String retURL = request.getParameter(PARAM_RETURN_URL);
	        // The return URL comes from the request, so it is followed only if isLocalPath accepts
	        // it; otherwise the user goes back to the event list.
	        if (retURL != null && isLocalPath(retURL)) {
	            response.sendRedirect(retURL);
	        } else {
	            HomeEventListener listener = 
	                (HomeEventListener) request.getSession().getAttribute(TAG_EVENT_LISTENER);
	            if (listener != null) {
	                // Builds a link back to the list filtered by the saved listener's type, e.g.
	                // "/event/?action=" + ACTION_SET_TYPE + "&evt.type=" + the type. With no
	                // listener in session it goes to plain "/event".
	                StringBuffer buff = new StringBuffer("/event");
	                buff.append("/?").append(ACTION_PARAM).append("=").append(EventServlet.ACTION_SET_TYPE);
	                buff.append("&").append("evt.type").append("=").append(listener.getType());
	                response.sendRedirect(buff.toString());
	            } else {
	                response.sendRedirect("/event");
	            }
	        }
	    }
    }
    
    private static boolean isLocalPath(String url) {
        return url.startsWith("/") && !url.startsWith("//")
                && !url.startsWith("/\\");
    }

    private String doAction(HttpServletRequest request)
			throws IOException {

		StringBuffer buff = new StringBuffer();
		buff.append(new Header(1, "Add New Event"));
		EventService service = EventService.getInstance();

		HttpSession session = request.getSession();
		HomeEventListener listener = null;
		// An explicit event id replaces whatever listener is in the session. A non-numeric id
		// makes Integer.valueOf throw NumberFormatException.
		String evtId = request.getParameter(PARAM_EVENT_ID);
		if (evtId != null) {
			int id = Integer.valueOf(evtId).intValue();
			listener = service.getHomeEventListener(id);
			session.setAttribute(TAG_EVENT_LISTENER, listener);
		} else {
			listener = (HomeEventListener) session
					.getAttribute(TAG_EVENT_LISTENER);
		}

		// Neither an id nor a session entry means a brand-new listener, which is stored at once so
		// later requests keep editing it.
		if (listener == null) {
			listener = new HomeEventListener();
			session.setAttribute(TAG_EVENT_LISTENER, listener);
		}

		// Submitted field values are copied into the listener before any action runs, so a save or
		// tab switch keeps edits made on the current page.
		doListenerPropsUpdate(service, request, listener);

		List errors = new ArrayList();
		int action = getAction(request);
		switch (action) {
		case ACTION_SAVE:
			// The page is suppressed only when the save reports no errors; otherwise the form is
			// redrawn with the error messages.
			listener = doSave(service, session, listener, errors);
			if (errors == null || errors.size() == 0) {
				return null;
			}
			break;
		case ACTION_ADD_TRIGGER:
			service.addNewTrigger(request, listener);
			// Choosing a trigger saves right away, so the new trigger's settings show on the
			// redrawn page.
			listener = doSave(service, session, listener, errors);
			break;
		case ACTION_ADD_CONDITION:
			service.addNewCondition(request, listener);
			break;
		case ACTION_ADD_ACTION:
			service.addNewAction(request, listener);
			break;
		case ACTION_REMOVE:
			String condId = request.getParameter(PARAM_COND_INDEX);
			String actId = request.getParameter(PARAM_ACT_INDEX);
			// The index is the row position used when the remove link was drawn, so removing a row
			// shifts the indexes of the rows after it.
			if (condId != null) {
				int index = Integer.valueOf(condId).intValue();
				listener.removeCondition(index);
			} else if (actId != null) {
				int index = Integer.valueOf(actId).intValue();
				listener.removeAction(index);
			}
			break;
		case ACTION_SHOW_PAGE:
			// save, then remember which tab was selected
			listener = doSave(service, session, listener, errors);
			String trigs = request.getParameter(PARAM_SELECT_TRIGS);
			String conds = request.getParameter(PARAM_SELECT_CONDS);
			String acts = request.getParameter(PARAM_SELECT_ACTS);
			// Only one tab button is submitted; if none of the three names is present, the stored
			// tab stays the same.
			if (trigs != null) {
				session
						.setAttribute(TAG_CUR_PAGE, new Integer(PAGE_TRIGGER));
			} else if (conds != null) {
				session.setAttribute(TAG_CUR_PAGE, new Integer(
						PAGE_CONDITIONS));
			} else if (acts != null) {
				session
						.setAttribute(TAG_CUR_PAGE, new Integer(PAGE_ACTIONS));
			}
			break;
		}

		return createView(errors, service, request, listener);
	}

    /**
     * Stores whatever saveListener returns in the session, so later requests edit that object and
     * not the one passed in. Errors are appended to the caller's list.
     */
    private HomeEventListener doSave(EventService service, HttpSession session,
            HomeEventListener listener, List errors) {
        listener = service.saveListener(listener, errors);
        session.removeAttribute(TAG_EVENT_LISTENER);
        session.setAttribute(TAG_EVENT_LISTENER, listener);
        return listener;
    }

    private String createView(List errors, EventService service, HttpServletRequest request, HomeEventListener listener) {
        StringBuffer buff = new StringBuffer();
        buff.append(new Header(1, "Add Event"));
        
        Div saveDiv = getSaveDiv(service, request, listener, errors);
        // The form posts back to this servlet's own URI and carries the return URL along as a
        // hidden field, so it survives every redraw.
        Form theForm = new Form(request.getRequestURI(), "post");
        addReturnURL(theForm, request);
        theForm.addChild(saveDiv);
        
        buff.append(theForm);
        
        return buff.toString();
    }

    /**
     * The tabs are submit buttons, not links, so switching tabs posts the form and saves current
     * edits. The button matching curpage gets the "selected" class.
     */
    private Div getTabsDiv(int curpage) {
        Div tabs = new Div();
        UnorderedList ul = new UnorderedList();
        ul.addAttribute("id", "tabnav");
        
        Input selpage = new Input(PARAM_SELECT_TRIGS, "submit", "Trigger");
        Element li = ul.addItem(selpage);
        if (curpage == PAGE_TRIGGER) {
            li.setStyleClass("selected");
        }

        selpage = new Input(PARAM_SELECT_CONDS, "submit", "Conditions");
        li = ul.addItem(selpage);
        if (curpage == PAGE_CONDITIONS) {
            li.setStyleClass("selected");
        }

        selpage = new Input(PARAM_SELECT_ACTS, "submit", "Actions");
        li = ul.addItem(selpage);
        if (curpage == PAGE_ACTIONS) {
            li.setStyleClass("selected");
        }
        
        tabs.addChild(ul);
        return tabs;
    }

    private int getCurrentPage(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Integer page = (Integer) session.getAttribute(TAG_CUR_PAGE);
        if (page != null) {
            return page.intValue();
        }
        
        return PAGE_TRIGGER;
    }
    
    /**
     * Reads a condition or action index from the session, with -1 meaning none is stored.
     */
    private int getCurrentCondAct(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Integer ca = (Integer) session.getAttribute(TAG_CUR_CONDACT);
        if (ca != null) {
            return ca.intValue();
        }
        
        return -1;
    }
    
    /**
     * Form and link versions both pass the return URL on unchanged when it is present; isLocalPath
     * checks it only when the redirect happens.
     */
    private void addReturnURL(Form form, HttpServletRequest request) {
        String retURL = request.getParameter(PARAM_RETURN_URL);
        if (retURL != null) {
            form.addInput(new Input(PARAM_RETURN_URL,
                    "hidden", retURL));
        }
    }
    
    private void addReturnURL(HRef ref, HttpServletRequest request) {
        String retURL = request.getParameter(PARAM_RETURN_URL);
        if (retURL != null) {
            ref.setQueryParam(PARAM_RETURN_URL, retURL);
        }
    }
    
    /**
     * Scans parameter names in whatever order the container lists them and uses prefix matches,
     * because image inputs submit names like "save.x" and "save.y". For add-action, add-condition,
     * tab and save, the first match ends the scan. An add-trigger name counts only when its value
     * is non-empty, since the hidden field is always sent as "". Any other name loads the numeric
     * "action" parameter but keeps scanning, so a later button match wins. For example,
     * "?action=5&actindex=2" gives ACTION_REMOVE.
     */
    private int getAction(HttpServletRequest request) {
        int action = ACTION_NOTHING;

        Enumeration enumer = request.getParameterNames();
        while (enumer.hasMoreElements()) {
            String pName = (String) enumer.nextElement();
            if (pName.startsWith(PARAM_ADD_ACTION)) {
                action = ACTION_ADD_ACTION;
                break;
            } else if (pName.startsWith(PARAM_ADD_TRIGGER)) {
                String val = request.getParameter(pName);
                if (val == null || val.equalsIgnoreCase("")) {
                    continue;
                }
                action = ACTION_ADD_TRIGGER;
            } else if (pName.startsWith(PARAM_ADD_CONDITION)) {
                action = ACTION_ADD_CONDITION;
            } else if (pName.startsWith(PARAM_SELECT_TRIGS) 
                    || pName.startsWith(PARAM_SELECT_CONDS)
                    || pName.startsWith(PARAM_SELECT_ACTS)) {
                action = ACTION_SHOW_PAGE;
            } else if (pName.startsWith(PARAM_SAVE)) {
                action = ACTION_SAVE;
            } else {
                // A non-numeric "action" value makes Integer.valueOf throw NumberFormatException.
                if (request.getParameter(ACTION_PARAM) != null) {
                    action = Integer.valueOf(request.getParameter(ACTION_PARAM))
                            .intValue();
                }
                continue;
            }
            break;
        }
        return action;
	}

    /**
     * Fields are read with index-based prefixes such as "0_cond_" or "1_act_". These must be the
     * same prefixes getConditionDetails and getActionDetails used to render the rows, or values
     * would land on the wrong condition or action.
     */
    private void doListenerPropsUpdate(EventService service,
            HttpServletRequest request, HomeEventListener listener) {
	    service.updateEvent(request, listener);
	    
	    List conds = listener.getMatchConditions();
	    if (conds != null) {
	        int count = 0;
	        Iterator iter = conds.iterator();
	        while (iter.hasNext()) {
	            ConditionProperties props = (ConditionProperties) iter.next();
	            String prefix = getCondPrefix(count);
	            service.updateCondition(request, props, prefix);
	            count ++;
	        }
	    }

	    List acts = listener.getMatchActions();
	    if (acts != null) {
	        int count = 0;
	        Iterator iter = acts.iterator();
	        while (iter.hasNext()) {
	            ActionProperties props = (ActionProperties) iter.next();
	            String prefix = getActionPrefix(count);
	            service.updateAction(request, props, prefix);
	            count ++;
	        }
	    }
	    
	    // The trigger is updated last, after the event, condition and action fields.
	    String prefix = getTriggerPrefix();
	    service.updateTrigger(request, listener, prefix);
	}

    private Div getSaveDiv(EventService service, HttpServletRequest request, HomeEventListener listener, List errors) {
        // The tab comes from the session, so it reflects any ACTION_SHOW_PAGE choice already made
        // in this request.
        int curpage = getCurrentPage(request);
        String eventProps = getEventProperties(service, listener);

        Div save = new Div("box");

        save.addChild(new Header(3, "Event Details"));
        
		// getErrors returns null for an empty list, so the error block appears only when the save
		// reported problems.
		Div errorDiv = getErrors(errors);
		if (errorDiv != null) {
	        save.addChild(errorDiv);
		}
	    save.addChild(eventProps);
	    
        save.addChild(getTabsDiv(curpage));

        // Only the selected tab's content is rendered. Fields on the other tabs are not in the
        // form, so doListenerPropsUpdate finds no values for them on the next post.
        switch (curpage) {
            case PAGE_TRIGGER:
                Div trigs = new Div("box");
                trigs.addChild(getTriggerBox(service, request));
                trigs.addChild("<hr/>");
                Div trigConts = getTriggerDetails(service, listener);
                // getTriggerDetails returns null when the service gives no details, e.g. before a
                // trigger is chosen; a prompt is shown instead.
                if (trigConts != null) {
                    trigs.addChild("<p>");
                    trigs.addChild(trigConts);
                    trigs.addChild("</p>");
                } else {
                    trigs.addChild("<p>Click select above to choose a trigger for this event. Events must have a trigger.</p>");
                }
                save.addChild(trigs);
                break;
			case PAGE_CONDITIONS:
				Div simple = new Div("box");
				simple.addChild(getConditionBox(service));
				simple.addChild("<hr/>");
				Table whenConts = getConditionDetails(service, listener, request);
				if (whenConts != null) {
				    whenConts.setStyleClass("box");
				    simple.addChild(whenConts);
				} else {
				    simple.addChild("<p>Click add above to add conditions to this event. Conditions are optional.</p>");
				}
				
				save.addChild(simple);
				break;
            case PAGE_ACTIONS:
                Div simple2 = new Div("box");
                simple2.addChild(getActionBox(service));
                simple2.addChild("<hr/>");
                Table whatConts = getActionDetails(service, listener, request);
                if (whatConts != null) {
                    simple2.addChild(whatConts);
                } else {
                    simple2.addChild("<p>Click add above to add actions to this event</p>");
                }
                
                save.addChild(simple2);
                break;

        }
        

        return save;
    }

    /**
     * Puts the service's event form and an image Save button side by side, both aligned to the
     * top. The result is a string because Div.addChild is given it directly.
     */
    private String getEventProperties(EventService service, HomeEventListener listener) {
        Table t = new Table();
        Table.Row r = t.addRow();
        Input saveButton = new Input(PARAM_SAVE, "image", "Save");
        saveButton.setSource(HTMLUtil.getImagePath() + "save.gif");
        Element col1 = r.addColumn(service.getEventForm(listener));
        col1.addAttribute("valign", "top");
        Element col2 = r.addColumn(saveButton);
        col2.addAttribute("valign", "top");
        
        return t.toString();
    }

    /**
     * Builds one row per action: the service's detail fields under prefix "<index>_act_", and a
     * remove link carrying that same index. Returns null for a null or empty list so the caller
     * can show a hint instead.
     */
    private Table getActionDetails(EventService service, HomeEventListener listener, HttpServletRequest request) {
        List acts = listener.getMatchActions();
        if (acts != null && acts.size() > 0) {
            int count = 0;
            Table whatConts = new Table();
            whatConts.setStyleClass("box");
            whatConts.addAttribute("width", "100%");
            String[] heads = {"", ""};
            whatConts.setHeadings(heads);
            Iterator iter = acts.iterator();
            while (iter.hasNext()) {
                ActionProperties props = (ActionProperties) iter.next();
                String prefix = getActionPrefix(count);
                Div box = service.getActionDetails(props, prefix);
                
                HRef remRef = new HRef(request.getRequestURI());
                addReturnURL(remRef, request);
                remRef.setQueryParam(ACTION_PARAM, String.valueOf(ACTION_REMOVE));
                remRef.setQueryParam(PARAM_ACT_INDEX, String.valueOf(count));
                Img remi = new Img(HTMLUtil.getImagePath(request) + "remove-sml.gif", "Remove");
                Anchor a = new Anchor(remRef, remi);
                
                Object[] row = new Object[2];
                row[0] = box;
                row[1] = a;
                
                Element rowElem = whatConts.addRow(row);
                // Count 0 gets "odd", so row styles follow 1-based numbering: the first row is odd
                // and the second even.
                rowElem.setStyleClass((count % 2 == 0) ? "odd" : "even"); 
                count ++;
            }
            return whatConts;
        }
        return null;
    }

    /**
     * Builds the same layout as getActionDetails but for conditions, using the "<index>_cond_"
     * prefix and the condindex link parameter. An empty list also returns null.
     */
    private Table getConditionDetails(EventService service,
            HomeEventListener listener, HttpServletRequest request) {
        List conds = listener.getMatchConditions();
        if (conds != null && conds.size() > 0) {
            Table whenConts = new Table();
            whenConts.setStyleClass("box");
            whenConts.addAttribute("width", "100%");
            String[] heads = {"",""};
            whenConts.setHeadings(heads);

            int count = 0;
            Iterator iter = conds.iterator();
            while (iter.hasNext()) {
                ConditionProperties props = (ConditionProperties) iter.next();
                String prefix = getCondPrefix(count);
                Div box = service.getConditionDetails(props, prefix);

                HRef remRef = new HRef(request.getRequestURI());
                addReturnURL(remRef, request);
                remRef.setQueryParam(ACTION_PARAM, String.valueOf(ACTION_REMOVE));
                remRef.setQueryParam(PARAM_COND_INDEX, String.valueOf(count));
                Img remi = new Img(HTMLUtil.getImagePath(request) + "remove-sml.gif", "Remove");
                Anchor a = new Anchor(remRef, remi);
                
                Object[] row = new Object[2];
                row[0] = box;
                row[1] = a;
                
                Element rowElem = whenConts.addRow(row);
                rowElem.setStyleClass((count % 2 == 0) ? "odd" : "even");
                count ++;
            }
            return whenConts;
        }
        return null;
    }

    /**
     * The trigger prefix is fixed because a listener has at most one trigger. Returns null when
     * the service has no trigger details.
     */
    private Div getTriggerDetails(EventService service,
            HomeEventListener listener) {
        Div trigConts = new Div("box");
        trigConts.addAttribute("style", "background: white");
        String prefix = getTriggerPrefix();
        Div box = service.getTriggerDetails(listener, prefix);
        if (box != null) {                                   
            trigConts.addChild(box);
            return trigConts;
        }
        return null;
    }

    /**
     * Each error object is added between paragraph tags with the errortext class; a null or empty
     * list gives null, not an empty Div.
     */
    private Div getErrors(List errors) {
        Div contents = null;
        if (errors != null && errors.size() > 0) {
            contents = new Div();
            Iterator iter = errors.iterator();
            while (iter.hasNext()) {
		        contents.addChild("<p class=\"errortext\">");
				contents.addChild(iter.next());
		        contents.addChild("</p>");
            }
            return contents;
        }
        return contents;
    }

    /**
     * Prefix shared by rendering and updating, e.g. count 2 gives "2_cond_".
     */
    private String getCondPrefix(int count) {
        return count + "_cond_";
    }

    private String getActionPrefix(int count) {
        return count + "_act_";
    }
    
    private String getTriggerPrefix() {
        return "trig_";
    }
    
	/**
	 * The select and the image button go in one form, so clicking Add posts the chosen condition
	 * type together with an "addcond.x" name, which getAction maps to ACTION_ADD_CONDITION.
	 */
	private Div getConditionBox(EventService service) {
		Div contents = new Div();

		Table t = new Table();
		Table.Row r = t.addRow();
		r.addColumn("Add Condition: ");
		r.addColumn(service.getConditionSelect());
		Input add = new Input(PARAM_ADD_CONDITION,
				"image", "Add");
		add.setSource(HTMLUtil.getImagePath() + "add.gif");
		r.addColumn(add);

		contents.addChild(t);

		return contents;
	}

	private Div getTriggerBox(EventService service, HttpServletRequest request) {
		Div contents = new Div();

		Table t = new Table();
		Table.Row r = t.addRow();
		r.addColumn("Trigger: ");
		Select tsel = null;
		// The session listener preselects the current trigger's id; with no listener or no
		// trigger, the plain select is used.
		HttpSession session = request.getSession();
		HomeEventListener hevt = (HomeEventListener) session
				.getAttribute(TAG_EVENT_LISTENER);
		if (hevt != null) {
			TriggerProperties trig = hevt.getTrigger();
			if (trig != null) {
				int id = trig.getCondActId();
				tsel = service.getTriggerSelect(id);
			}
		}
		if (tsel == null) {
			tsel = service.getTriggerSelect();
		}

		// hidden field filled in by the select's onchange handler so that
		// the submit is recognised as a trigger change
		Input addTrig = new Input(PARAM_ADD_TRIGGER, "hidden",
				"");
		r.addColumn(addTrig);

		r.addColumn(tsel);
		// The onchange script writes "select" into the hidden field named "addtrig" and submits
		// the form. Only then does getAction see a non-empty add-trigger value and pick
		// ACTION_ADD_TRIGGER. The script's field name must stay equal to PARAM_ADD_TRIGGER.
		tsel
				.addAttribute(
						"onchange",
						"javascript: this.form.addtrig.value='select'; this.form.submit()");

		contents.addChild(t);

		return contents;
	}

	/**
	 * Works the same way as getConditionBox: Add submits the chosen action type, and the
	 * "addaction" prefix makes getAction pick ACTION_ADD_ACTION, checked before any other name.
	 */
	private Div getActionBox(EventService service) {
	    Div contents = new Div();

	    Table t = new Table();
	    Table.Row r = t.addRow();
	    r.addColumn("Add Action: ");
	    r.addColumn(service.getActionSelect());
	    Input add = new Input(PARAM_ADD_ACTION, "image", "Add");
	    add.setSource(HTMLUtil.getImagePath() + "add.gif");
	    r.addColumn(add);

	    contents.addChild(t);

	    return contents;
	}

}
