package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Element;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;
import org.bradelor.utils.html.UnorderedList;

/**
 * A dialog used to configure an event with the tabbed elements
 *
 */
public class EventTabDialog
{
	/** Action Parameter */
	public static final String ACTION_PARAM = "evttab.chg";

	/** Action for when tab has changed */
	public static final int ACTION_CHANGE_TAB = 0;
	/** Action for when the save button has been pressed */
	public static final int ACTION_SAVE = 1;
	
	// Page positions
	/** Trigger page */
	public static final int PAGE_TRIGGER = 0;
	/** Condition page */
	public static final int PAGE_CONDITIONS = 1;
	/** Action page */
	public static final int PAGE_ACTIONS = 2;
	/** Summary page */
	public static final int PAGE_SUMMARY = 3;

	/** Parameter for holding current page */
	public static final String PARAM_TAB = "evttab.tab";

	/** Prefix for holding name value pairs for trigger data */
	public static final String TRIG_PREFIX = "trig_";
	/** Prefix for holding name value pairs for condition data */
	public static final String COND_PREFIX = "cond_";
	/** Prefix for holding name value pairs for action data */
	public static final String ACT_PREFIX = "act_";

	// Titles for headings
	private static final String TRIGGER_TAB = "Trigger";
	private static final String CONDITION_TAB = "Condition";
	private static final String ACTION_TAB = "Action";
	private static final String SUMMARY_TAB = "Summary";
	private static final String SAVE_BUTTON = "Save";

	// Members
	private String m_urlalias = null;
	private boolean m_nameAllow = true;
	private Set m_allowedTriggers = null;
	private Set m_allowedConditions = null;
	private Set m_allowedActions = null;
	private int m_currentPage = PAGE_TRIGGER;

	private List m_errors = new ArrayList();

	private HomeEventListener m_event = null;
	private EventService m_service = EventService.getInstance();

	/**
	 * Constructs the tab dialog
	 * @param urlalias The location where this page should be sent to
	 */
	public EventTabDialog( String urlalias)
	{
		m_urlalias = urlalias;
		// Start the event object
		m_event = new HomeEventListener();
	}

	/**
	 * Constructs the tab dialog with an existing event listener
	 * @param urlalias Location where page should be sent
	 * @param event Event to use
	 */
	public EventTabDialog( String urlalias, HomeEventListener event )
	{
		m_urlalias = urlalias;
		m_event = event;
	}

	/**
	 * Sets the trigger types that can be selected
	 * @param trigIds Ids of triggers allowed
	 */
	public void setAllowedTriggerTypes( Set trigIds )
	{
		m_allowedTriggers = trigIds;
	}

	/**
	 * Sets the allowed condition types for the dialog
	 * @param condIds Set of condition ids
	 */
	public void setAllowedConditionTypes( Set condIds )
	{
		m_allowedConditions = condIds;
	}

	/**
	 * Sets the actions allowed for the dialog
	 * @param actionIds Allowed action identifiers
	 */
	public void setAllowedActionTypes( Set actionIds )
	{
		m_allowedActions = actionIds;
	}

	/**
	 * Sets whether a name should be allowed as a field in the dialog
	 * @param nameAllow true to allow name, false to disallow name
	 */
	public void setNameAllowed( boolean nameAllow )
	{
		m_nameAllow = nameAllow;
	}

	/**
	 * Set the current page shown in the dialog
	 * @param page Position of the page to select
	 */
	public void setCurrentPage( int page )
	{
		m_currentPage = page;
	}

	/**
	 * Returns the event listener loaded from the data
	 * @return The home event listener loaded from the data
	 */
	public HomeEventListener getHomeEventListener()
	{
		return( m_event );
	}

	/**
	 * Returns the Div containing the dialog
	 * @return A Div of complete wizard dialog
	 */
	public Div getEventDialog()
	{
		// Set up client wrapper
		Div dia = new Div();
		Div contents = new Div();

		// Set up the form
		Form form = new Form( m_urlalias, "post" );
		form.addAttribute( "name", "theform" );

		// Add the common event elements
		Div evtFrm = m_service.getEventForm( m_event );
		form.addChild( evtFrm );

		// Determine the tabs
		form.addChild( getTabs() );

		// Load any errors
		Div errs = getErrors();
		if( errs != null )
		{
			form.addChild( errs );
		}

		// Add definative wizard pages
		switch( m_currentPage )
		{
			case PAGE_TRIGGER:
				form.addChild( getTriggerDialog() );
				break;
			case PAGE_CONDITIONS:
				form.addChild( getConditionDialog() );
				break;
			case PAGE_ACTIONS:
				form.addChild( getActionDialog() );
				break;
			case PAGE_SUMMARY:
				form.addChild( getSummaryDialog() );
				break;
		}

		// Add a save button
		form.addChild( getSaveButton() );

		// Add the contents of the form to the contents
		contents.addChild( form );

		// Add to dialog
		dia.addChild( contents );
		return( dia );
	}

	/**
	 * Gets the div summarizing any errors
	 * @return A div containing the summary of any errors, or null if no errors
	 */
	private Div getErrors()
	{
		Div errDiv = null;
		if( m_errors != null && m_errors.size() > 0 )
		{
			errDiv = new Div( "content" );
			Iterator iter = m_errors.iterator();
			while( iter.hasNext() )
			{
				String error = (String)iter.next();
				errDiv.addChild( "<p class=\"errortext\">" );
				errDiv.addChild( error );
				errDiv.addChild( "</p>" );
			}
			return( errDiv );
		}
		return( errDiv );
	}

	/**
	 * Gets the save, or ok button for the page
	 * @return Div containing the save, or ok button
	 */
	private Div getSaveButton()
	{
		Div save = new Div( "content" );
		Input sv = new Input( PARAM_TAB, "submit", SAVE_BUTTON );
		sv.setStyleClass( "button" );
		save.addChild( sv );
		return( save );
	}

	/**
	 * Gets the summary dialog
	 * @return The div containing the summary dialog
	 */
	private Div getSummaryDialog()
	{
		Div summary = new Div( "content" );
		summary.addChild( m_event.getText( true ) );
		return( summary );
	}

	/**
	 * Gets the dialog providing action data
	 * @return Div containing the action dialog
	 */
	private Div getActionDialog()
	{
		Div actDiv = new Div( "content" );
		Select sel = null;
		// Determine the action currently set
		ActionProperties actProps = null;
		List acts = m_event.getMatchActions();
		if( acts != null && acts.size() == 1 )
		{
			actProps = (ActionProperties)acts.get( 0 );
		}

		// Use the action with the given id, if found
		if( actProps == null )
		{
			// Get the default event
			sel = m_service.getActionSelect();
			// Get the default id
			Set selected = sel.getSelected();
			if( selected != null && selected.size() == 1 )
			{
				String[] actId = (String[])selected.iterator().next();
				EventAction act = m_service.getEventAction( Integer.valueOf(actId[0]).intValue() );
				actProps = new ActionProperties();
				actProps.setCondActId( act.getId() );
				m_event.addMatchAction( actProps );
			}
		}
		else
		{
			sel = m_service.getActionSelect( actProps.getCondActId() );
		}
		sel.addAttribute( "onChange", "javascript: document.theform.submit();");
		actDiv.addChild( "Action: " );
		actDiv.addChild( sel );

		// Determine the action selected
		Div box = m_service.getActionDetails( actProps, ACT_PREFIX );
		if( box != null )
		{
			box.setStyleClass( "withmargin" );
			actDiv.addChild( box );
		}
		return( actDiv );
	}

	/**
	 * Gets the dialog providing condition data
	 * @return Div containing the conditions dialog
	 */
	private Div getConditionDialog()
	{
		Div condDiv = new Div( "content" );
		Select sel = null;
		// Determine the condition currently set
		ConditionProperties condProps = null;
		List conds = m_event.getMatchConditions();
		if( conds != null && conds.size() == 1 )
		{
			condProps = (ConditionProperties)conds.get( 0 );
		}

		// Use the condition with the given id, if found
		if( condProps == null )
		{
			// Get the default event
			sel = m_service.getConditionSelect();
			// Get the default id
			Set selected = sel.getSelected();
			if( selected != null && selected.size() == 1 )
			{
				String[] condId = (String[])selected.iterator().next();
				EventCondition cond = m_service.getEventCondition( Integer.valueOf(condId[0]).intValue() );
				condProps = new ConditionProperties();
				condProps.setCondActId( cond.getId() );
				m_event.addMatchCondition( condProps );
			}
		}
		else
		{
			sel = m_service.getConditionSelect( condProps.getCondActId() );
		}
		sel.addAttribute( "onChange", "javascript: document.theform.submit();");
		condDiv.addChild( "Condition: " );
		condDiv.addChild( sel );

		// Determine the condition selected
		Div box = m_service.getConditionDetails( condProps, COND_PREFIX );
		if( box != null )
		{
			box.setStyleClass( "withmargin" );
			condDiv.addChild( box );
		}
		return( condDiv );
	}

	/**
	 * Gets the dialog that provides trigger data
	 * @return Div containing all trigger data
	 */
	private Div getTriggerDialog()
	{
		Div triggerDiv = new Div( "content" );

		Select sel = null;

		// Determine the trigger currently set
		TriggerProperties props = m_event.getTrigger();
		if( props == null )
		{
			// Get the default event
			sel = m_service.getTriggerSelect();
			// Get the default id
			Set selected = sel.getSelected();
			if( selected != null && selected.size() == 1 )
			{
				String[] trigId = (String[])selected.iterator().next();
				EventTrigger trig = m_service.getTrigger( Integer.valueOf(trigId[0]).intValue() );
				props = new TriggerProperties();
				props.setCondActId( trig.getId() );
				m_event.setTrigger( props );
			}
		}
		else
		{
			sel = m_service.getTriggerSelect( props.getCondActId() );
		}
		sel.addAttribute( "onChange", "javascript: document.theform.submit();");
		triggerDiv.addChild( "Type:" );
		triggerDiv.addChild( sel );

		// Determine the trigger selected
		Div box = m_service.getTriggerDetails( m_event, TRIG_PREFIX );
		if( box != null )
		{
			box.setStyleClass( "withmargin" );
			triggerDiv.addChild( box );
		}

		return( triggerDiv );
	}

	/**
	 * Gets the row of tabs, and populates the current tabs
	 */
	private Div getTabs()
	{
		Div tabs = new Div();
		UnorderedList ul = new UnorderedList();
		ul.addAttribute( "id", "tabnav");

		// Trigger tab
		Input trig = new Input( PARAM_TAB, "submit", TRIGGER_TAB );
		Element li = ul.addItem( trig );
		if( m_currentPage == PAGE_TRIGGER )
		{
			li.setStyleClass("selected");
		}

		// Condition type tab
		Input cond = new Input( PARAM_TAB, "submit", CONDITION_TAB);
		li = ul.addItem( cond );
		if( m_currentPage == PAGE_CONDITIONS )
		{
			li.setStyleClass("selected");
		}

		// Action tab
		Input act = new Input( PARAM_TAB, "submit", ACTION_TAB);
		li = ul.addItem( act );
		if( m_currentPage == PAGE_ACTIONS )
		{
			li.setStyleClass("selected");
		}

		// Summary tab
		Input sum = new Input( PARAM_TAB, "submit", SUMMARY_TAB);
		li = ul.addItem( sum );
		if( m_currentPage == PAGE_SUMMARY )
		{
			li.setStyleClass("selected");
		}

		UnorderedList ul2 = new UnorderedList();
		ul2.addAttribute("id", "tabbar");
		ul2.addItem( "Event" );

		tabs.addChild( ul );
		tabs.addChild(ul2);

		return( tabs );
	}

	/**
	 * Performs the action relevant to the current data recorded
	 * @param request the current request with the data populated
	 */
	public void doAction( HttpServletRequest request )
	{
		// Perform updates on the event for the current page
		switch( m_currentPage )
		{
			case PAGE_TRIGGER:
				// Update the trigger if new
				m_service.addNewTrigger( request, m_event );

				// Update any trigger properties
				m_service.updateTrigger( request, m_event, TRIG_PREFIX );
				break;
			case PAGE_CONDITIONS:
				// Remove any existing conditions
				m_event.removeConditions();

				// Set the new condition
				m_service.addNewCondition( request, m_event );

				List conds = m_event.getMatchConditions();
				if( conds != null )
				{
					int count = 0;
					Iterator iter = conds.iterator();
					while( iter.hasNext() )
					{
						ConditionProperties props = (ConditionProperties)iter.next();

						m_service.updateCondition( request, props, COND_PREFIX );

						count++;
					}
				}

				break;
			case PAGE_ACTIONS:
				// Remove any existing actions
				m_event.removeActions();

				// Obtain the new action
				m_service.addNewAction( request, m_event );

				List acts = m_event.getMatchActions();
				if( acts != null )
				{
					int count = 0;
					Iterator iter = acts.iterator();
					while( iter.hasNext() )
					{
						ActionProperties props = (ActionProperties)iter.next();

						m_service.updateAction( request, props, ACT_PREFIX );

						count++;
					}
				}
				break;
		}

		// Update the event with the current page
		m_service.updateEvent( request, m_event );

		// Determine the event tab requested, and change page as required
		String tabStr = request.getParameter( PARAM_TAB );
		if( tabStr != null )
		{
			if( tabStr.equals( TRIGGER_TAB ) )
			{
				m_currentPage = PAGE_TRIGGER;
			}
			if( tabStr.equals( CONDITION_TAB ) )
			{
				m_currentPage = PAGE_CONDITIONS;
			}
			if( tabStr.equals( ACTION_TAB ) )
			{
				m_currentPage = PAGE_ACTIONS;
			}
			if( tabStr.equals( SUMMARY_TAB ) )
			{
				m_currentPage = PAGE_SUMMARY;
			}
			if( tabStr.equals( SAVE_BUTTON ) )
			{
				// Attempt to save the event
				m_errors.clear();
				m_service.saveListener( m_event, m_errors );
			}
		}
	}
}
