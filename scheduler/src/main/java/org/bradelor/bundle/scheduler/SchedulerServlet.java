/*
 * Renders an HTML status page for the shared scheduler with one section per trigger group, timer
 * then stopwatch. getContent fetches the trigger names of each group, and addSchedulerInfo looks
 * each trigger up, sorts them with TRIG_COMPARE and adds one table row per trigger. A
 * SchedulerException is logged, and the content built up to that point is still returned.
 */
package org.bradelor.bundle.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Table;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class SchedulerServlet extends AbstractPageServlet {
	public static final String ALIAS = "/scheduler";
	private static final Log m_logger = LogFactory.getLog(SchedulerServlet.class);
	/**
	 * Orders by next fire time, earliest first. If either date is null, the result is the null
	 * flag of d1 minus that of d2: d1 null and d2 set gives 1-0=1, so d1 sorts after; both null
	 * gives 0.
	 */
	public static final Comparator TRIG_COMPARE = new Comparator() {
		public int compare(Object trig1, Object trig2) {
			Date d1 = ((Trigger)trig1).getNextFireTime();
			Date d2 = ((Trigger)trig2).getNextFireTime();
			// a trigger with no next fire time goes last
			if (d1 == null || d2 == null) {
				return (d1 == null ? 1 : 0) - (d2 == null ? 1 : 0);
			}
			return d1.compareTo(d2);
		}
	};

	protected String getContent(HTTPContext context, Object action) {
		Div content = new Div();
		
		Scheduler sched = SchedulerActivator.getScheduler();
		try {
			content.addChild(new Header(1, "Timer Events"));
			String[] names = sched.getTriggerNames(SchedulerActivator.SCHED_GROUP_TIMER);
			addSchedulerInfo(content, sched, names, SchedulerActivator.SCHED_GROUP_TIMER);
			
			content.addChild(new Header(1, "Stopwatch Events"));
			names = sched.getTriggerNames(SchedulerActivator.SCHED_GROUP_STOPWATCH);
			addSchedulerInfo(content, sched, names, SchedulerActivator.SCHED_GROUP_STOPWATCH);
		}
		catch(SchedulerException ex) {
			m_logger.fatal("Failed to get jobs from scheduler", ex);
		}
		
		return content.toString();
	}

	private void addSchedulerInfo(Div content, Scheduler sched, String[] names, String group) throws SchedulerException {
		// Created per call because SimpleDateFormat keeps mutable state; the pattern is
		// hour:minute followed by day, short month name and four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		// With null names no table is added, and the section shows only its header.
		if(names != null) {
			Table t = new Table();
			t.setStyleClass("box");
			
			String[] heads = new String[]{"Name", "Next Trigger Time"};
			t.setHeadings(heads);
			
			List triggers = new ArrayList();
			for(int i=0;i<names.length;i++) {
				Trigger trig = sched.getTrigger(names[i], group);
				triggers.add(trig);
			}
			
			Collections.sort(triggers, TRIG_COMPARE);
			int count = 0;
			for(Iterator iter = triggers.iterator(); iter.hasNext(); ) {
				Trigger trig = (Trigger)iter.next();
				String evtIdStr = trig.getName();
				Date next = trig.getNextFireTime();
				
				// A trigger with no next fire time gets an empty cell and was sorted to the
				// bottom.
				String nStr = (next != null) ? sdf.format(next) : "";
				Table.Row r = t.addRow();
				r.addColumn(evtIdStr);
				r.addColumn(nStr);
				
				// Counting starts at 0, so the first row gets "odd", which matches row numbers
				// counted from one.
				r.setStyleClass((count % 2 == 0) ? "odd" : "even");
				count++;
			}
			
			content.addChild(t);
		}
	}

	/**
	 * The page has no actions, so there is no action result to pass on.
	 */
	protected Object doAction(HTTPContext context, String action) {
		return null;
	}

	/**
	 * No scripts are needed for this page.
	 */
	public String[] getScripts() {
		return null;
	}

	public String getAlias() {
		return ALIAS;
	}
	
	protected String getTitle() {
		return "Scheduler";
	}
}
