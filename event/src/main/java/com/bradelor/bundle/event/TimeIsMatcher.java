/*
 * Supplies the time and date conditions and the clock-based triggers of the event system. It
 * registers them, tests them against the current clock, renders their HTML edit forms, reads
 * submitted forms back into stored properties, describes them in text and schedules triggers with
 * Quartz. Most entry points dispatch first on the service id of the condition or trigger, then on
 * a type number kept as a string property. Forms, stored properties, matching and text therefore
 * share the PARAM_ keys and the TIME_ and DATE_ type numbers. enable registers a job named by the
 * listener id, and Quartz later runs execute on an instance of this class it creates, which looks
 * the listener up by that name and fires it.
 */
package com.bradelor.bundle.event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;
import org.bradelor.utils.suntimes.SunTimesUtil;
import org.bradelor.utils.suntimes.Time;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Serves as condition service, trigger service and Quartz job at once. All its fields are static,
 * so every instance, including those the scheduler creates to run execute, sees the same
 * registered lists.
 */
public class TimeIsMatcher implements ConditionService,TriggerService, Job
{
	private static final Log m_logger = LogFactory.getLog(TimeIsMatcher.class);
	private static final String DEFAULT_DATE_STRING = "dd/MM/yyyy";

	/**
	 * Day flags, one bit each from Sunday upward. Bit n belongs to Calendar.DAY_OF_WEEK n+1, which
	 * doDayMatch relies on when it computes 2^(day-1). A day mask combines these flags, e.g.
	 * Monday and Friday give 2 + 32 = 34.
	 */
	private static final long SUNDAY = 1;
	private static final long MONDAY = 2;
	private static final long TUESDAY = 4;
	private static final long WEDNESDAY = 8;
	private static final long THURSDAY = 16;
	private static final long FRIDAY = 32;
	private static final long SATURDAY = 64;
	
	/**
	 * Option values of the hour selects; stored hours are padded to two digits before they are
	 * used as the current value, so a stored "7" selects "07".
	 */
	private static final Object[] HOURS = new Object[] {"00","01","02","03","04","05","06",
						"07","08","09","10","11","12","13","14","15","16",
						"17","18","19","20","21","22","23"};
	/**
	 * Minute options in five-minute steps; a stored minute that is not a multiple of five has no
	 * matching option.
	 */
	private static final Object[] MINUTES = new Object[] {"00","05","10","15","20","25","30","35","40","45","50","55"};
	/**
	 * Choices for the every-N trigger; the chosen value goes straight into the minute field of a
	 * cron expression in getScheduledTrigger.
	 */
	private static final Object[] EVERY_MINUTES = new Object[] {"5","10","15","20","30","60"};
	
	/**
	 * All seven flags together, 127; addDaysSelect uses it so that a condition with no stored mask
	 * shows every day checked.
	 */
	private static final long ALL_DAYS_MASK = SUNDAY | MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY;
	/**
	 * ALL_DAYS, ALL_DAYS_STR and ALL_DAYS_SHORT_STR are parallel by index, Sunday first, and index
	 * i also names the checkbox prefix+PARAM_DAY+i.
	 */
	private static final long[] ALL_DAYS = new long[] {SUNDAY,MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY};
	private static final String[] ALL_DAYS_STR = new String[]{"Sunday","Monday","Tuesday","Wednesday",
																		"Thursday","Friday","Saturday"};
	private static final String[] ALL_DAYS_SHORT_STR = new String[]{"S","M","T","W","T","F","S"};
	
	/**
	 * Service ids of the registered conditions and triggers, one id space shared with
	 * CONDITION_DATE_IS and compared with getServiceId in each dispatch. They are separate from
	 * the TIME_ and DATE_ type numbers stored under PARAM_TIMEIS_TYPE and PARAM_DATEIS_TYPE.
	 */
	private static final int TRIGGER_TIME_IS = 0;
	private static final int TRIGGER_EVERY_N = 2;
	
	private static final int CONDITION_DATE_IS = 1;
	
	/**
	 * Registered names. TIME_IS_TRIGGER names both a condition and a trigger, and
	 * getTimeIsMatchTrigger uses it as the key to look the trigger up.
	 */
	public static final String TIME_IS_TRIGGER = "Time Is";
	public static final String EVERY_N_TRIGGER = "Every X Minutes";
	public static final String DATE_IS_CONDITION = "Date Is";
	
	/**
	 * Condition ids are positions in this array, so "Time Is" gets 0 and "Date Is" gets 1,
	 * matching TRIGGER_TIME_IS and CONDITION_DATE_IS; reordering the array would send conditions
	 * down the wrong branches.
	 */
	private static final String[] CONDITIONS = new String[] {TIME_IS_TRIGGER,DATE_IS_CONDITION};
	/**
	 * Filled once by the static block. getConditions and getTriggers hand out these lists
	 * themselves, so a change made by a caller is seen by every instance.
	 */
	private static final List m_conds = new ArrayList();
	private static final List m_trigs = new ArrayList();

	static
	{
		for(int i=0;i < CONDITIONS.length;i++)
		{
			EventCondition cond = new EventCondition(CONDITIONS[i],i,TimeIsMatcher.class.getName());
			m_conds.add(cond);
		}
		
		// Triggers get explicit ids rather than positions. The Time Is trigger shares id 0 and its
		// label with the Time Is condition, so both take the same branches in every dispatch.
		EventTrigger everyTrig = new EventTrigger(EVERY_N_TRIGGER,TRIGGER_EVERY_N,TimeIsMatcher.class.getName());
		m_trigs.add(everyTrig);
		EventTrigger timeTrig = new EventTrigger(TIME_IS_TRIGGER,TRIGGER_TIME_IS,TimeIsMatcher.class.getName());
		m_trigs.add(timeTrig);
	}
	
	public List getTriggers()
	{
		return m_trigs;
	}
	public List getConditions()
	{
		return m_conds;
	}
	
	public String getProducer()
	{
		return "";
	}

	/**
	 * The event is ignored; only the current clock and the stored properties decide.
	 */
	public boolean match(EventCondition condition,ConditionProperties props,HomeEvent event)
	{
		return match(condition,props);
	}
	/**
	 * A trigger and its properties are passed where a condition and condition properties are
	 * expected, so triggers go through the same dispatch as conditions.
	 */
	public boolean matchTrigger(EventTrigger trigger,TriggerProperties props,HomeEvent event)
	{
		return match(trigger,props);
	}

	/**
	 * Dispatches on service id and then on the stored type. Unknown types and TRIGGER_EVERY_N
	 * have no case here, so they return false.
	 */
	private boolean match(EventCondition condition, ConditionProperties props)
	{
		int serviceId = condition.getServiceId();
		
		switch(serviceId)
		{
			case TRIGGER_TIME_IS:
				String typeStr = props.getProperty(PARAM_TIMEIS_TYPE);
				int type = getTimeIsType(typeStr);
				switch(type)
				{
					case TIME_IS:
						return doTimeMatch(props);
					case TIME_BETWEEN:
						return doTimeBetweenMatch(props);
					case TIME_SUNSET:
					case TIME_SUNRISE:
						return doSunMatch(type == TIME_SUNRISE);
				}
				break;
			case CONDITION_DATE_IS:
				// Each date check gets a fresh Calendar, so the changes doDateMatch and
				// doDateBetween make to it go no further.
				typeStr = props.getProperty(PARAM_DATEIS_TYPE);
				type = getDateIsType(typeStr);
				switch(type)
				{
					case DATE_IS:
						return doDateMatch(Calendar.getInstance(),props);
					case DATE_BETWEEN:
						return doDateBetween(Calendar.getInstance(),props);
					case DATE_DAYS:
						return doDayMatch(Calendar.getInstance(),props);
				}
				break;
		}
		return false;
	}
	
	/**
	 * Compares only the hour and minute of now with the stored time. Before and After both include
	 * the stored minute: with 07:30 stored, Before holds through 07:30:59 and After holds from
	 * 07:30:00 on, while Exactly holds only within that minute. A missing hour or minute, or a
	 * missing or unrecognised condition word, gives false. Non-numeric values make Integer.valueOf
	 * throw.
	 */
	private boolean doTimeMatch(ConditionProperties props)
	{
		String condStr = props.getProperty(PARAM_TIME_CONDITION);
		String hrsStr = props.getProperty(PARAM_HOURS);
		String minStr = props.getProperty(PARAM_MINUTES);
		if(hrsStr != null && minStr != null)
		{
			int hrs = Integer.valueOf(hrsStr).intValue();
			int mins = Integer.valueOf(minStr).intValue();

			Calendar now = Calendar.getInstance();
			int curHrs = now.get(Calendar.HOUR_OF_DAY);
			int curMins = now.get(Calendar.MINUTE);

			if(condStr != null && condStr.equals(BEFORE))
			{
				if(curHrs < hrs)
				{
					return true;
				}
				if(curHrs == hrs)
				{
					if(curMins <= mins)
					{
						return true;
					}
				}
			}
			else if(condStr != null && condStr.equals(AFTER))
			{
				if(curHrs > hrs)
				{
					return true;
				}
				if(curHrs == hrs)
				{
					if(curMins >= mins)
					{
						return true;
					}
				}
			}
			else if(condStr != null && condStr.equals(EXACTLY))
			{
				if(curHrs == hrs && curMins == mins)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Holds in the minute of today's sunrise or sunset at SunTrigger's location, compared as
	 * EXACTLY compares hour and minute. Never holds on a day without one.
	 */
	private boolean doSunMatch(boolean rise)
	{
		Time sun = SunTimesUtil.getSunTime(rise,SunTrigger.getLongitude(),SunTrigger.getLattitude());
		if(sun == null)
		{
			return false;
		}
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) == sun.getHour() && now.get(Calendar.MINUTE) == sun.getMinute();
	}
	
	/**
	 * Holds when now lies in the half-open span [from, to) built on today's date. A span whose end
	 * comes before its start crosses midnight, and one end is moved by a day. Equal start and end
	 * give an empty span that never holds. PARAM_TIME_CONDITION is not read here.
	 */
	private boolean doTimeBetweenMatch(ConditionProperties props)
	{
		String hrsStr = props.getProperty(PARAM_HOURS_FROM);
		String minStr = props.getProperty(PARAM_MINUTES_FROM);
		String hrsStrto = props.getProperty(PARAM_HOURS_TO);
		String minStrto = props.getProperty(PARAM_MINUTES_TO);
		
		if(hrsStr != null && minStr != null && hrsStrto != null && minStrto != null)
		{
			int hrs = Integer.valueOf(hrsStr).intValue();
			int mins = Integer.valueOf(minStr).intValue();
			int hrsto = Integer.valueOf(hrsStrto).intValue();
			int minsto = Integer.valueOf(minStrto).intValue();

			Calendar now = Calendar.getInstance();

			// Seconds and milliseconds are zeroed so that the span starts exactly at the from
			// minute and ends exactly at the to minute; now keeps its seconds.
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY,hrs);
			from.set(Calendar.MINUTE,mins);
			from.set(Calendar.SECOND,0);
			from.set(Calendar.MILLISECOND,0);
			Calendar to = Calendar.getInstance();
			to.set(Calendar.HOUR_OF_DAY,hrsto);
			to.set(Calendar.MINUTE,minsto);
			to.set(Calendar.SECOND,0);
			to.set(Calendar.MILLISECOND,0);
			if(hrs > hrsto || (hrs == hrsto && mins > minsto))
			{
				// the range spans midnight
				if(now.before(from))
				{
					// Being before today's start means the span began yesterday. With 22:00 to
					// 06:00 at 03:00, from becomes yesterday 22:00 and to stays today 06:00, so
					// the check holds. At 12:00 the same shift leaves now past to, so it fails.
					from.add(Calendar.DAY_OF_YEAR,-1);
				}
				else
				{
					// At or after today's start the span ends tomorrow: at 23:00, to becomes
					// tomorrow 06:00 and the check holds.
					to.add(Calendar.DAY_OF_YEAR,1);
				}
			}
			
			long nowtime = now.getTimeInMillis();
			long fromtime = from.getTimeInMillis();
			long totime = to.getTimeInMillis();
			
			if(nowtime >= fromtime && nowtime < totime)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Both dates parse as midnight at the start of their day in the default time zone, and
	 * matchTime is cut to its own midnight, so the test is by whole days with both ends included.
	 * matchTime is changed in place. A start later than the end never holds. A parse failure is
	 * logged and gives false.
	 */
	private boolean doDateBetween(Calendar matchTime,ConditionProperties props)
	{
		String stDate = props.getProperty(PARAM_DATE_START);
		String edDate = props.getProperty(PARAM_DATE_END);
		if(stDate != null && edDate != null)
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_STRING);
				Date start = sdf.parse(stDate);
	
				long st = start.getTime();
	
				Date end = sdf.parse(edDate);
	
				long ed = end.getTime();
				
				// Without zeroing, any moment after midnight on the end date would exceed ed,
				// which is that day's midnight, and the end day would fail.
				matchTime.set(Calendar.HOUR_OF_DAY,0);
				matchTime.set(Calendar.MINUTE,0);
				matchTime.set(Calendar.SECOND,0);
				matchTime.set(Calendar.MILLISECOND,0);
	
				long cd = matchTime.getTimeInMillis();
				if(cd >= st && cd <= ed)
				{
					return true;
				}
			}
			catch(ParseException pe)
			{
				m_logger.warn("Unable to parse date string in date condition",pe);
			}
		}
		return false;
	}
	/**
	 * Compares the year and day of year of matchTime with those of the parsed date, so the time of
	 * day plays no part.
	 */
	private boolean doDateMatch(Calendar matchTime,ConditionProperties props)
	{
		String date = props.getProperty(PARAM_DATE);
		if(date != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_STRING);
			try
			{
				Date matchDate = sdf.parse(date);
				
				// The current day and year must be read before setTime below overwrites matchTime
				// with the parsed date; the caller's Calendar is left holding that date.
				int curDay = matchTime.get(Calendar.DAY_OF_YEAR);
				int curYear = matchTime.get(Calendar.YEAR);
				
				matchTime.setTime(matchDate);

				int matchDay = matchTime.get(Calendar.DAY_OF_YEAR);
				int matchYear = matchTime.get(Calendar.YEAR);
				if(curDay == matchDay && curYear == matchYear)
				{
					return true;
				}
			}
			catch(ParseException pe)
			{
				m_logger.warn("Unable to parse date string in date condition",pe);
			}
		}
		return false;
	}
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 2^(day-1) is today's flag:
	 * a Wednesday gives 4, then 8, the WEDNESDAY bit. With mask 34, Mondays and Fridays hold; a
	 * mask of 0 never holds.
	 */
	private boolean doDayMatch(Calendar matchTime, ConditionProperties props)
	{
		String dayMask = props.getProperty(PARAM_DAY_MASK);
		if(dayMask != null)
		{
			long mask = Long.valueOf(dayMask).longValue();
			
			int day = matchTime.get(Calendar.DAY_OF_WEEK);
			
			//round it out in case
			long tMask = Math.round(Math.pow(2,(day-1)));
			
			if((mask & tMask) > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Conditions get the full form, with the Between choice and a Before/After/Exactly select.
	 */
	public Div getListenerConditionEditHTML(String prefix,EventCondition condition,ConditionProperties props)
	{
		return getEditHTML(prefix,condition,props,false);
	}

	
	/**
	 * Copies the submitted form into props. Fields come from requestProps as String[] keyed by
	 * prefix plus a PARAM_ suffix, and only the first value of each is used. Triggers arrive here
	 * too through updateListenerTriggerProperties. Where a branch checks for its fields, a missing
	 * one leaves props unchanged.
	 */
	public void updateListenerConditionProperties(String prefix, EventCondition condition,
								 ConditionProperties props, Map requestProps)
	{
		int serviceId = condition.getServiceId();
		switch(serviceId)
		{
			case TRIGGER_TIME_IS:
				String[] timeIsStr = (String[])requestProps.get(prefix+PARAM_TIMEIS_TYPE);

				// A request without the type radio is taken as TIME_IS.
				int type = TIME_IS;
				if(timeIsStr != null)
				{
					type = getTimeIsType(timeIsStr[0]);
				}
				
				String[] cond = null;
				String[] hours = null;
				String[] mins = null;
				
				String[] hoursfrom = null;
				String[] minsfrom = null;
				String[] hoursto = null;
				String[] minsto = null;
								
				switch(type)
				{
					case TIME_IS:
						cond = (String[])requestProps.get(prefix+PARAM_TIME_CONDITION);
						hours = (String[])requestProps.get(prefix+PARAM_HOURS);
						mins = (String[])requestProps.get(prefix+PARAM_MINUTES);
						if(cond != null && hours != null && mins != null)
						{
							// Clearing first drops keys left over from another type, so the stored
							// set holds exactly the four keys of this type.
							props.getProperties().clear();
							props.setProperty(PARAM_HOURS,hours[0]);
							props.setProperty(PARAM_MINUTES,mins[0]);
							props.setProperty(PARAM_TIME_CONDITION,cond[0]);
							props.setProperty(PARAM_TIMEIS_TYPE,String.valueOf(type));
						}
						break;
					case TIME_BETWEEN:
						cond = (String[])requestProps.get(prefix+PARAM_TIME_CONDITION);
						hoursfrom = (String[])requestProps.get(prefix+PARAM_HOURS_FROM);
						minsfrom = (String[])requestProps.get(prefix+PARAM_MINUTES_FROM);
						hoursto = (String[])requestProps.get(prefix+PARAM_HOURS_TO);
						minsto = (String[])requestProps.get(prefix+PARAM_MINUTES_TO);
						
						if(hoursto != null && minsto != null && hoursfrom != null && minsfrom != null)
						{
							// This branch does not clear props, so keys from an earlier type
							// remain next to the new ones; the stored type number decides which
							// keys matching reads.
							props.setProperty(PARAM_HOURS_FROM,hoursfrom[0]);
							props.setProperty(PARAM_MINUTES_FROM,minsfrom[0]);
							props.setProperty(PARAM_HOURS_TO,hoursto[0]);
							props.setProperty(PARAM_MINUTES_TO,minsto[0]);
							props.setProperty(PARAM_TIME_CONDITION,cond[0]);
							props.setProperty(PARAM_TIMEIS_TYPE,String.valueOf(type));
						}
						break;
					case TIME_SUNSET:
					case TIME_SUNRISE:
						// Sun types need no time values, only the type number.
						props.getProperties().clear();
						props.setProperty(PARAM_TIMEIS_TYPE,String.valueOf(type));
						break;
				}
				break;
			case CONDITION_DATE_IS:
				String[] dateIsStr = (String[])requestProps.get(prefix+PARAM_DATEIS_TYPE);
				
				// A request without the type radio is taken as DATE_IS here, whereas getDateIsType
				// reads a missing stored type as DATE_DAYS.
				type = DATE_IS;
				if(dateIsStr != null)
				{
					type = getDateIsType(dateIsStr[0]);
				}

				switch(type)
				{
					case DATE_IS:
						String[] date = (String[])requestProps.get(prefix+PARAM_DATE);
						// A date is stored only if it parses as dd/MM/yyyy.
						if(date != null && checkValidDate(date[0]))
						{
							props.getProperties().clear();
							props.setProperty(PARAM_DATE,date[0]);
							props.setProperty(PARAM_DATEIS_TYPE,String.valueOf(type));
						}
						break;
					case DATE_BETWEEN:
						String[] strt = (String[])requestProps.get(prefix+PARAM_DATE_START);
						String[] end = (String[])requestProps.get(prefix+PARAM_DATE_END);
						if(strt != null && end != null && checkValidDate(strt[0]) && checkValidDate(end[0]))
						{
							props.getProperties().clear();
							props.setProperty(PARAM_DATE_START,strt[0]);
							props.setProperty(PARAM_DATE_END,end[0]);
							props.setProperty(PARAM_DATEIS_TYPE,String.valueOf(type));
						}
						break;
					case DATE_DAYS:
						// getDayMaskStr adds up the values of the day checkboxes present in the
						// request. With none present it yields "0", which is stored and then
						// matches no day.
						String dayMask = getDayMaskStr(prefix,requestProps);
						
						if(dayMask != null)
						{
							props.getProperties().clear();
							props.setProperty(PARAM_DAY_MASK,dayMask);
							props.setProperty(PARAM_DATEIS_TYPE,String.valueOf(type));
						}
						break;
				}
				break;
			case TRIGGER_EVERY_N:
				// Only PARAM_EVERY_N is written; other keys already in props stay.
				String[] everyStr = (String[])requestProps.get(prefix+PARAM_EVERY_N);
				if(everyStr != null)
				{
					props.setProperty(PARAM_EVERY_N,everyStr[0]);					
				}
				break;
		}			
	}

	/**
	 * Adds the value of every request key that starts with prefix+PARAM_DAY. The checkbox values
	 * are distinct day flags, so the sum equals their bitwise OR: Monday (2) and Friday (32) give
	 * "34". The values must be numeric strings.
	 */
	private String getDayMaskStr(String prefix, Map requestProps)
	{
		long mask = 0;
		Iterator iter = requestProps.keySet().iterator();
		while(iter.hasNext())
		{
			String param = (String)iter.next();
			if(param.startsWith(prefix+PARAM_DAY))
			{
				String[] maskStr = (String[])requestProps.get(param);
				if(maskStr != null)
				{
					long l = Long.valueOf(maskStr[0]).longValue();
					mask += l;
				}
			}
		}
		return String.valueOf(mask);
	}
	/**
	 * True when the string parses with the dd/MM/yyyy pattern. Stored dates pass through here
	 * first, so doDateMatch and doDateBetween later parse text that has already parsed once.
	 */
	private boolean checkValidDate(String string)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_STRING);
		try
		{
			sdf.parse(string);
		}
		catch(ParseException pe)
		{
			return false;
		}
		return true;
	}
	/**
	 * Triggers get the reduced form: no Between choice, and a hidden Exactly in place of the
	 * condition select. This matches what getScheduledTrigger can schedule.
	 */
	public Div getListenerTriggerEditHTML(String prefix,EventTrigger trigger,TriggerProperties props)
	{
		return getEditHTML(prefix,trigger,props,true);
	}

	/**
	 * Builds the form as a Div of text and controls named prefix plus a PARAM_ suffix, which are
	 * the names updateListenerConditionProperties reads back. Radio values are the TIME_ or DATE_
	 * type numbers, and the radio equal to the stored type, or to its default, is checked.
	 */
	private Div getEditHTML(String prefix,EventCondition cond,ConditionProperties props,boolean fromTrig)
	{
		int serviceId = cond.getServiceId();
		Div contents = new Div();
		switch(serviceId)
		{
			case TRIGGER_EVERY_N:
				// The stored every-N value preselects its option; with nothing stored the select
				// gets a null current value.
				String curvalStr = props.getProperty(PARAM_EVERY_N);
				Object[] curval = new Object[]{curvalStr};
				Select evrSel = new Select(prefix+PARAM_EVERY_N,false,curval,EVERY_MINUTES);
				contents.addChild("Trigger this event every ");
				contents.addChild(evrSel);
				contents.addChild(" minutes");
				break;
			case TRIGGER_TIME_IS:
				String typeStr = props.getProperty(PARAM_TIMEIS_TYPE);
				int type = getTimeIsType(typeStr);
				
				Input timeis1 = new Input(prefix+PARAM_TIMEIS_TYPE,"radio",TIME_IS);
				if(type == TIME_IS)
				{
					timeis1.setChecked(true);
				}

				// timeis2 stays null for triggers and is added to the form only when fromTrig is
				// false.
				Input timeis2 = null;
				if(!fromTrig)
				{
					timeis2 = new Input(prefix+PARAM_TIMEIS_TYPE,"radio",TIME_BETWEEN);
					if(type == TIME_BETWEEN)
					{
						timeis2.setChecked(true);
					}
				}

				Input timeis3 = new Input(prefix+PARAM_TIMEIS_TYPE,"radio",TIME_SUNSET);
				if(type == TIME_SUNSET)
				{
					timeis3.setChecked(true);
				}

				Input timeis4 = new Input(prefix+PARAM_TIMEIS_TYPE,"radio",TIME_SUNRISE);
				if(type == TIME_SUNRISE)
				{
					timeis4.setChecked(true);
				}
				
				// Markup strings and controls are added in order, so each pair of paragraph tags
				// brackets one radio with its own fields.
				contents.addChild("<p>");
				contents.addChild(timeis1);
				addTimeIsSelects(prefix,props,fromTrig,contents);
				
				contents.addChild("</p><p>");
				
				if(!fromTrig)
				{
					contents.addChild(timeis2);
					addTimeBetween(prefix,props,contents);
					contents.addChild("</p><p>");
				}
				
				contents.addChild(timeis3);
				contents.addChild("the time is Sunset</p><p>");
				contents.addChild(timeis4);
				contents.addChild("the time is Sunrise</p>");

				break;
			case CONDITION_DATE_IS:
				typeStr =props.getProperty(PARAM_DATEIS_TYPE);
				// With no stored type the day-of-week radio is checked, because getDateIsType
				// defaults to DATE_DAYS.
				type = getDateIsType(typeStr);

				Input dateis1 = new Input(prefix+PARAM_DATEIS_TYPE,"radio",DATE_DAYS);
				if(type == DATE_DAYS)
				{
					dateis1.setChecked(true);
				}

				Input dateis2 = new Input(prefix+PARAM_DATEIS_TYPE,"radio",DATE_IS);
				if(type == DATE_IS)
				{
					dateis2.setChecked(true);
				}
				
				Input dateis3 = new Input(prefix+PARAM_DATEIS_TYPE,"radio",DATE_BETWEEN);
				if(type == DATE_BETWEEN)
				{
					dateis3.setChecked(true);
				}

				contents.addChild("<p>");
				contents.addChild(dateis1);
				contents.addChild("the day is");
				addDaysSelect(prefix,props,contents);
				
				contents.addChild("</p><p>");
				contents.addChild(dateis2);
				contents.addChild("the date is");
				addDateSelect(prefix,props,contents);

				contents.addChild("</p><p>");
				contents.addChild(dateis3);
				contents.addChild("the date is between ");
				addDateRangeSelect(prefix,props,contents);
				contents.addChild("</p>");

				break;
		}
		return contents;
	}

	/**
	 * Stored values may be single digits, e.g. "7" or "0", so they are padded to match the
	 * two-digit HOURS and MINUTES options. A missing hour shows 12; a missing minute leaves its
	 * select without a current value.
	 */
	private void addTimeBetween(String prefix, ConditionProperties props, Div contents)
	{
		contents.addChild("the time is between ");
		
		Object[] curHrs = new Object[]{props.getProperty(PARAM_HOURS_FROM)};
		Object[] curMins = new Object[]{props.getProperty(PARAM_MINUTES_FROM)};
		Object[] curHrsto = new Object[]{props.getProperty(PARAM_HOURS_TO)};
		Object[] curMinsto = new Object[]{props.getProperty(PARAM_MINUTES_TO)};

		if(curHrs[0] != null && ((String)curHrs[0]).length() == 1)
		{
			curHrs[0] = "0" + curHrs[0];
		}
		if(curMins[0] != null && ((String)curMins[0]).length() == 1)
		{
			curMins[0] = "0" + curMins[0];
		}
		if(curHrs[0] == null)
		{
			curHrs[0] = "12";
		}
		
		if(curHrsto[0] != null && ((String)curHrsto[0]).length() == 1)
		{
			curHrsto[0] = "0" + curHrsto[0];
		}
		if(curMinsto[0] != null && ((String)curMinsto[0]).length() == 1)
		{
			curMinsto[0] = "0" + curMinsto[0];
		}
		if(curHrsto[0] == null)
		{
			curHrsto[0] = "12";
		}

		contents.addChild(getHoursSelect(prefix,PARAM_HOURS_FROM,curHrs));
		contents.addChild(getMinsSelect(prefix,PARAM_MINUTES_FROM,curMins));
		contents.addChild(" and ");
		contents.addChild(getHoursSelect(prefix,PARAM_HOURS_TO,curHrsto));
		contents.addChild(getMinsSelect(prefix,PARAM_MINUTES_TO,curMinsto));
	}

	/**
	 * A missing start or end shows today's date in dd/MM/yyyy; the size and maximum length of 10
	 * fit that format exactly.
	 */
	private void addDateRangeSelect(String prefix, ConditionProperties props, Div contents)
	{
		String dteProp = props.getProperty(PARAM_DATE_START);
		if(dteProp == null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_STRING);
			dteProp = sdf.format(new Date());
		}
		Input dteStr = new Input(prefix+PARAM_DATE_START,"text",dteProp);
		dteStr.setSize(10);
		dteStr.setMaxlength(10);
		contents.addChild(dteStr);
		contents.addChild(" and ");
		
		String dteEndProp = props.getProperty(PARAM_DATE_END);
		if(dteEndProp == null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_STRING);
			dteEndProp = sdf.format(new Date());
		}
		Input dteEnd = new Input(prefix+PARAM_DATE_END,"text",dteEndProp);
		dteEnd.setSize(10);
		dteEnd.setMaxlength(10);
		contents.addChild(dteEnd);
	}

	/**
	 * Same default of today's date as the range fields.
	 */
	private void addDateSelect(String prefix, ConditionProperties props, Div contents)
	{
		String dteProp = props.getProperty(PARAM_DATE);
		if(dteProp == null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_STRING);
			dteProp = sdf.format(new Date());
		}
		Input dte = new Input(prefix+PARAM_DATE,"text",dteProp);
		dte.setSize(10);
		dte.setMaxlength(10);
		contents.addChild(dte);
	}

	/**
	 * One checkbox per day, named prefix+PARAM_DAY+i with the day's flag as its value, is checked
	 * when that flag is in the stored mask. With no mask stored, ALL_DAYS_MASK checks all seven.
	 * getDayMaskStr reads these back.
	 */
	private void addDaysSelect(String prefix, ConditionProperties props, Div contents)
	{
		String dMask = props.getProperty(PARAM_DAY_MASK);
		long maskVal = ALL_DAYS_MASK;
		
		if(dMask != null)
		{
			maskVal = Long.valueOf(dMask).longValue();
		}

		for(int i=0;i < ALL_DAYS.length;i++)
		{
			Input chk = new Input(prefix+PARAM_DAY+i,"checkbox",String.valueOf(ALL_DAYS[i]));
			contents.addChild(chk);
			contents.addChild(ALL_DAYS_SHORT_STR[i]);
			
			if((maskVal & ALL_DAYS[i]) > 0)
			{
				chk.setChecked(true);
			}
		}
	}
	/**
	 * A missing type reads as DATE_DAYS; a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int getDateIsType(String typeStr)
	{
		int type = DATE_DAYS;
		if(typeStr != null)
		{
			type = Integer.valueOf(typeStr).intValue();
		}
		return type;
	}

	/**
	 * A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
	 */
	private static int getTimeIsType(String propVal)
	{
		//defaults to TIME_IS when no type is stored
		int type = TIME_IS;
		if(propVal != null)
		{
			type = Integer.valueOf(propVal).intValue();
		}
		return type;
	}
	
	/**
	 * For a trigger, a hidden field fixes the condition to Exactly, so a saved trigger always
	 * stores Exactly. A condition instead gets a Before/After/Exactly select, preselected with the
	 * stored word. Hours and minutes get the same padding and the same default hour of 12 as in
	 * addTimeBetween.
	 */
	private void addTimeIsSelects(String prefix,ConditionProperties props,boolean fromTrig,Div contents)
	{
		if(fromTrig)
		{
			contents.addChild("When the time is exactly ");
		}
		else
		{
			contents.addChild("the time is");
		}
		
		Object[] curHrs = new Object[]{props.getProperty(PARAM_HOURS)};
		Object[] curMins = new Object[]{props.getProperty(PARAM_MINUTES)};
		Object[] curCond = new Object[]{props.getProperty(PARAM_TIME_CONDITION)};
			
		if(curHrs[0] != null && ((String)curHrs[0]).length() == 1)
		{
			curHrs[0] = "0" + curHrs[0];
		}
		if(curMins[0] != null && ((String)curMins[0]).length() == 1)
		{
			curMins[0] = "0" + curMins[0];
		}
		if(fromTrig)
		{
			contents.addChild(new Input(prefix+PARAM_TIME_CONDITION,"hidden",EXACTLY));
		}
		else
		{
			contents.addChild(getTimeConditionSelect(prefix,curCond));
		}
		if(curHrs[0] == null)
		{
			curHrs[0] = "12";
		}
		contents.addChild(getHoursSelect(prefix,PARAM_HOURS,curHrs));
		contents.addChild(getMinsSelect(prefix,PARAM_MINUTES,curMins));
	}

	public Select getHoursSelect(String prefix,String param,Object[]curHours)
	{
		return		new Select(prefix+param,false,curHours,HOURS);
	}

	public Select getMinsSelect(String prefix,String param,Object[]curMins)
	{
		return 		new Select(prefix+param,false,curMins,MINUTES);
	}

	/**
	 * Triggers share the condition update, with the TriggerProperties passed as
	 * ConditionProperties.
	 */
	public void updateListenerTriggerProperties(String prefix,EventTrigger trigger,TriggerProperties props,Map requestProps)
	{
		updateListenerConditionProperties(prefix,trigger,props,requestProps);
	}

	/**
	 * Condition words stored under PARAM_TIME_CONDITION and compared by equals in doTimeMatch and
	 * getText; TIME_CONDITION_VALUES fixes their select order, with Exactly first.
	 */
	private static final String BEFORE = "Before";
	private static final String AFTER = "After";
	private static final String EXACTLY = "Exactly";
	private static final String[] TIME_CONDITION_VALUES = new String[]{EXACTLY,BEFORE,AFTER};

	/**
	 * Property keys, which are also the request field suffixes after the prefix. PARAM_DAY is only
	 * a field prefix, followed by a day index from 0 to 6.
	 */
	private static final String PARAM_TIME_CONDITION = "tim.timecond";
	private static final String PARAM_TIMEIS_TYPE = "tim.timetype";
	private static final String PARAM_DATEIS_TYPE = "tim.datetype";
	private static final String PARAM_HOURS = "tim.hours";
	private static final String PARAM_MINUTES = "tim.minutes";
	private static final String PARAM_HOURS_FROM = "tim.hours.from";
	private static final String PARAM_MINUTES_FROM = "tim.minutes.from";
	private static final String PARAM_HOURS_TO = "tim.hours.to";
	private static final String PARAM_MINUTES_TO = "tim.minutes.to";
	private static final String PARAM_DAY_MASK = "tim.daymask";
	private static final String PARAM_DAY = "tim.day";
	private static final String PARAM_DATE = "tim.date";
	private static final String PARAM_DATE_START = "tim.datestrt";
	private static final String PARAM_DATE_END = "tim.dateend";
	private static final String PARAM_EVERY_N = "tim.everyn";

	/**
	 * Type numbers stored as strings under PARAM_TIMEIS_TYPE and used as radio values. The TIME_
	 * and DATE_ numbers overlap but are read from different keys.
	 */
	private static final int TIME_IS = 1;
	private static final int TIME_SUNSET = 2;
	private static final int TIME_SUNRISE = 3;
	private static final int TIME_BETWEEN = 4;

	private static final int DATE_IS = 1;
	private static final int DATE_BETWEEN = 2;
	private static final int DATE_DAYS = 3;

	private static Select getTimeConditionSelect(String prefix,Object[] curVals)
	{
		return		new Select(prefix+PARAM_TIME_CONDITION,false,curVals,TIME_CONDITION_VALUES);
	}

	/**
	 * Conditions begin their exact and sun texts with a space and triggers begin them with "When
	 * "; the between and date texts leave the lead out.
	 */
	public String getConditionText(EventCondition condition,ConditionProperties props)
	{
		return getText(" ",condition,props);
	}
	public String getTriggerText(EventTrigger trigger,TriggerProperties props)
	{
		return getText("When ",trigger,props);
	}
	/**
	 * Builds a readable summary from the stored properties. A trigger of type TIME_IS with hours
	 * "7", minutes "5" and Exactly gives "When the time is exactly 7:05"; only minutes are padded.
	 * A day mask lists the matching day names in Sunday-first order, so 34 gives "the day is a
	 * Monday, Friday".
	 */
	private String getText(String startText,EventCondition condition,ConditionProperties props)
	{
		StringBuffer timeis = new StringBuffer();
		int serviceId = condition.getServiceId();
		switch(serviceId)
		{
			case TRIGGER_EVERY_N:
				String evryStr = props.getProperty(PARAM_EVERY_N);
				timeis.append("This event will trigger every ").append(evryStr).append(" minutes");
				break;
			case TRIGGER_TIME_IS:
				String typeStr = props.getProperty(PARAM_TIMEIS_TYPE);
				int type = getTimeIsType(typeStr);
				switch(type)
				{
					case TIME_IS:
						timeis.append(startText);
						timeis.append("the time is ");
						String hours = props.getProperty(PARAM_HOURS);
						String minutes = props.getProperty(PARAM_MINUTES);
						String condStr = props.getProperty(PARAM_TIME_CONDITION);
						if(condStr != null)
						{
							if(condStr.equals(BEFORE))
							{
								timeis.append("before ");
							}
							else if(condStr.equals(AFTER))
							{
								timeis.append("after ");
							}
							else if(condStr.equals(EXACTLY))
							{
								timeis.append("exactly ");
							}
						}
						
						// A trigger saved before its time is chosen has no time to show yet.
						if(hours == null || minutes == null)
						{
							break;
						}
						if(minutes.length() == 1)
						{
							minutes = "0" + minutes;
						}

						timeis.append(hours).append(":").append(minutes);
						break;
					case TIME_BETWEEN:
						timeis.append("the time is between ");
						String hoursfrm = props.getProperty(PARAM_HOURS_FROM);
						String minutesfrm = props.getProperty(PARAM_MINUTES_FROM);
						String hoursto = props.getProperty(PARAM_HOURS_TO);
						String minutesto = props.getProperty(PARAM_MINUTES_TO);
						
						if(hoursfrm != null && minutesfrm != null && hoursto != null && minutesto != null)
						{
							if(minutesfrm.length() == 1)
							{
								minutesfrm = "0" + minutesfrm;
							}

							timeis.append(hoursfrm).append(":").append(minutesfrm);
							timeis.append(" and ");
	
							if(minutesto.length() == 1)
							{
								minutesto = "0" + minutesto;
							}

							timeis.append(hoursto).append(":").append(minutesto);
						}
						break;
					case TIME_SUNSET:
						timeis.append(startText);
						timeis.append("the sun sets");
						break;
					case TIME_SUNRISE:
						timeis.append(startText);
						timeis.append("the sun rises");
						break;
				}
				break;
			case CONDITION_DATE_IS:
				typeStr =props.getProperty(PARAM_DATEIS_TYPE);
				type = getDateIsType(typeStr);
				switch(type)
				{
					case DATE_IS:
						timeis.append("the date is ");
						timeis.append(props.getProperty(PARAM_DATE));
						break;
					case DATE_BETWEEN:
						timeis.append("the date is between ");
						timeis.append(props.getProperty(PARAM_DATE_START));
						timeis.append(" and ");
						timeis.append(props.getProperty(PARAM_DATE_END));
						break;
					case DATE_DAYS:
						timeis.append("the day is a ");
						String dMaskStr = props.getProperty(PARAM_DAY_MASK);
						long mask = 0;
						if(dMaskStr != null)
						{
							mask = Long.valueOf(dMaskStr).longValue();
						}
						boolean matched = false;
						for(int i=0;i < ALL_DAYS.length;i++)
						{
							// A comma goes before every day name after the first.
							if((mask & ALL_DAYS[i]) > 0)
							{
								if(matched)
								{
									timeis.append(", ");
								}
								timeis.append(ALL_DAYS_STR[i]);
								matched = true;
							}
						}
						break;
				}
				break;
		}
		return timeis.toString();
	}

	/**
	 * Returns the hour at which a Time Is trigger fires: the stored hour for TIME_IS, or today's
	 * sunset or sunrise hour at SunTrigger's location. Any other service or type, a missing hour,
	 * or a day without that sun event gives null.
	 */
	public Integer getHours(EventTrigger trigger,TriggerProperties props)
	{
		int serviceId = trigger.getServiceId();
		if(serviceId == TRIGGER_TIME_IS)
		{
			String typeStr =props.getProperty(PARAM_TIMEIS_TYPE);
			int type = getTimeIsType(typeStr);
	
			switch(type)
			{
				case TIME_IS:
					String hours = props.getProperty(PARAM_HOURS);
					if(hours != null)
					{
						return new Integer(hours);
					}
					break;
				case TIME_SUNSET:
					Time set = SunTimesUtil.getSunTime(
						false,SunTrigger.getLongitude(),SunTrigger.getLattitude());
					if(set != null)
					{
						return new Integer(set.getHour());
					}
					break;
				case TIME_SUNRISE:
					Time rise = SunTimesUtil.getSunTime(
						true,SunTrigger.getLongitude(),SunTrigger.getLattitude());
					if(rise != null)
					{
						return new Integer(rise.getHour());
					}
					break;
			}
		}
		return null;
	}
	/**
	 * Same date test as the date branch of match, but against a Calendar the caller supplies, so
	 * any moment can be tested. DATE_IS and DATE_BETWEEN change that Calendar in place.
	 */
	public boolean getDateMatch(Calendar matchTime, ConditionProperties props)
	{
		String typeStr = props.getProperty(PARAM_DATEIS_TYPE);
		int type = getDateIsType(typeStr);
		switch(type)
		{
			case DATE_IS:
				return doDateMatch(matchTime,props);
			case DATE_BETWEEN:
				return doDateBetween(matchTime,props);
			case DATE_DAYS:
				return doDayMatch(matchTime,props);
		}
		return false;
	}

	/**
	 * Builds properties for an exact daily Time Is trigger, rounding minutes to the nearest five
	 * so they stay among the MINUTES options. For 7:57, 57/5 = 11.4 rounds to 11, giving 7:55. For
	 * 7:58, 11.6 rounds to 12, giving 60, which carries to 8:00, and 23:58 wraps to 0:00. Values
	 * are stored unpadded, e.g. "8" and "0".
	 */
	public static TriggerProperties getTimeIsMatchTrigger(int hours, int mins)
	{
		TriggerProperties props = new TriggerProperties();
		
		//round to nearest 5 minutes
		int minRound = Math.round(((float)mins)/5f);
		mins = minRound * 5;
		if(mins == 60)
		{
			mins = 0;
			hours++;
			if(hours == 24)
			{
				hours = 0;
			}
		}

		EventService service = EventService.getInstance();
		// Looked up by its registered name.
		EventTrigger trig = service.getTrigger(TIME_IS_TRIGGER);
		
		// Links the properties to the registered trigger by id; enable later resolves that id back
		// to the trigger and its service id.
		props.setCondActId(trig.getId());
		props.setProperty(PARAM_TIMEIS_TYPE,String.valueOf(TIME_IS));
		props.setProperty(PARAM_HOURS,String.valueOf(hours));
		props.setProperty(PARAM_MINUTES,String.valueOf(mins));
		props.setProperty(PARAM_TIME_CONDITION,EXACTLY);
		
		return props;
	}

	/**
	 * Schedules the listener's trigger as a Quartz job named by the listener id in a fixed group.
	 * An existing job of that name is removed first, together with its triggers, so rescheduling
	 * replaces it. Nothing is scheduled when the listener has no trigger properties or
	 * getScheduledTrigger returns null. Scheduler errors are logged, not thrown.
	 */
	public void enable(HomeEventListener listener)
	{
		Scheduler sched = EventActivator.getScheduler();
		Trigger trig = null;
		try
		{
			// If this lookup fails, trig stays null and no removal happens before scheduling.
			trig = sched.getTrigger(String.valueOf(listener.getId()),"org.bradelor.bundle.scheduler.timer");
		}
		catch(SchedulerException se)
		{
			m_logger.fatal("Failed to get scheduled trigger",se);
		}
		
		TriggerProperties trigprops = listener.getTrigger();
		
		if(trig != null)
		{
			removeJob(listener);
		}
		
		// The job class is this class; Quartz creates an instance of it and calls execute when the
		// trigger fires.
		JobDetail jobDetail = new JobDetail(String.valueOf(listener.getId()),
											"org.bradelor.bundle.scheduler.timer",
											this.getClass());

		if(trigprops != null)
		{
			int id = trigprops.getCondActId();
			EventService es = EventService.getInstance();
			EventTrigger eTrig = es.getTrigger(id);
			int serviceId = eTrig.getServiceId();
	
			Trigger trigger = getScheduledTrigger(listener, trigprops, serviceId);
			if(trigger != null)
			{			
				try
				{
					sched.scheduleJob(jobDetail,trigger);
				}
				catch(SchedulerException se)
				{
					m_logger.fatal("Failed to schedule event "+listener.getName(),se);
				}
			}
		}
	}

	/**
	 * Turns stored trigger properties into a Quartz trigger named by the listener id. Returns null
	 * when the type has no case here, such as TIME_BETWEEN, or when its values are missing.
	 */
	private Trigger getScheduledTrigger(HomeEventListener listener, TriggerProperties trigprops, int serviceId)
	{
		Trigger trigger = null;
		switch(serviceId)
		{
			case TRIGGER_TIME_IS:
				String typeStr = trigprops.getProperty(PARAM_TIMEIS_TYPE);
				int type = getTimeIsType(typeStr);
				switch(type)
				{
					case TIME_IS:
						String hrsStr = trigprops.getProperty(PARAM_HOURS);
						String minsStr = trigprops.getProperty(PARAM_MINUTES);
						if(hrsStr != null && minsStr != null)
						{
							int hrs = Integer.valueOf(hrsStr).intValue();
							int mins = Integer.valueOf(minsStr).intValue();
							
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY,hrs);
							cal.set(Calendar.MINUTE,mins);
							cal.set(Calendar.SECOND,0);
							
							try
							{
								// Quartz cron fields are seconds, minutes, hours, day of month,
								// month and day of week. Hours 7 and minutes 30 give "0 30 7 * *
								// ?", which fires at 07:30:00 every day.
								trigger = new CronTrigger(String.valueOf(listener.getId()),
															"org.bradelor.bundle.scheduler.timer",
															"0 "+mins+" "+hrs+" * * ?");
							}
							catch(ParseException pe)
							{
								m_logger.fatal("Failed to create daily time is trigger",pe);
							}
						}
						break;
					case TIME_SUNRISE:
						// Sun triggers are SunTrigger instances, built with true for sunrise and
						// false for sunset.
						trigger = new SunTrigger(String.valueOf(listener.getId()),"org.bradelor.bundle.scheduler.timer",true);
						break;
					case TIME_SUNSET:
						trigger = new SunTrigger(String.valueOf(listener.getId()),"org.bradelor.bundle.scheduler.timer",false);
				}
				break;
			case TRIGGER_EVERY_N:
				String every = trigprops.getProperty(PARAM_EVERY_N);
				if(every != null)
				{
					try
					{
						// The stored value becomes a minute increment starting from 0: "15" gives
						// "0 0/15 * * * ?", which fires at minutes 0, 15, 30 and 45 of every hour.
						trigger = new CronTrigger(String.valueOf(listener.getId()),
												"org.bradelor.bundle.scheduler.timer",
												"0 0/"+every+" * * * ?");
					}
					catch(ParseException pe)
					{
						m_logger.fatal("Failed to create trigger for every N event",pe);
					}
				}
				break;
		}
		return trigger;
	}

	public void disable(HomeEventListener listener)
	{
		removeJob(listener);
	}

	/**
	 * Runs when a scheduled trigger fires. The job name set in enable is the listener id, which is
	 * parsed back to find the listener. A listener no longer known to EventService is skipped;
	 * otherwise it is fired with a new HomeEvent stamped with the current time.
	 */
	public void execute(JobExecutionContext jobContext) throws JobExecutionException
	{
		String evtIdStr = jobContext.getJobDetail().getName();
		if(evtIdStr != null)
		{
			int id = Integer.valueOf(evtIdStr).intValue();
			EventService es = EventService.getInstance();
			HomeEventListener listener = es.getHomeEventListener(id);
			if(listener != null)
			{
				HomeEvent evt = new HomeEvent(new Date());
				listener.fireEvent(evt, false);
			}
		}
	}
	
	/**
	 * In Quartz, deleting a job also removes its triggers, and a job that does not exist is not an
	 * error; failures are only logged.
	 */
	private void removeJob(HomeEventListener listener)
	{
		Scheduler sched = EventActivator.getScheduler();

		try
		{
			sched.deleteJob(String.valueOf(listener.getId()),"org.bradelor.bundle.scheduler.timer");
		}
		catch(SchedulerException se)
		{
			m_logger.fatal("Failed to remove job from scheduler",se);
		}
	}

}
