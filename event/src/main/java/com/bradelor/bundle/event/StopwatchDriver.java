package com.bradelor.bundle.event;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceType;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * <p>
 * This driver represents a stopwatch device. A stopwatch device can count
 * down once, count down repeatedly, or count up indefinitely.
 * </p>
 */
public class StopwatchDriver implements Job, Driver, BradeLorDriver, StopwatchConstants {

    /**
	 * Logger for debug and error messages
	 */
	private static final Log m_logger = LogFactory.getLog(StopwatchDriver.class);

	/**
	 * The current devices have been requested to start counting. 
	 */
	public void start(DeviceInstance inst) {
		int type = getType(inst);
		// Countdowns fire START only when a new schedule was created. An unknown type leaves this
		// true and fires START without starting anything.
		boolean start = true; 	// flag to indicate whether we should start counting
		switch (type) {
			case TYPE_COUNTDOWN_SINGLE:
			    start = startSchedule(inst, false);
				break;
			case TYPE_COUNTDOWN_REPEAT:
				start = startSchedule(inst, true);
			    break;
			case TYPE_STOPWATCH:
			    String startTime = inst.getProperty(PARAM_START_TIME);
			    long last;
			    if (startTime != null) {
			        last = Long.valueOf(startTime).longValue();
			        if (last > 0) {
			            // A positive start time means it is already running, so the start time is
			            // kept and no START fires. Missing or 0 (after reset) counts as not
			            // started.
			            start = false;
			        }
			    }
			    if (start) {
			        // Stop time is not cleared here, and after stop the start time stays positive,
			        // so a stopped stopwatch only starts again after reset.
			        inst.setProperty(PARAM_START_TIME, String.valueOf(System.currentTimeMillis()));
			        DeviceManager.getInstance().saveDeviceInstance(inst);
			    }
			    break;
		}

		// start any handlers that wait on the timer start
		if (start) {
			fireTimerEvent(inst, StopwatchEvent.EVENT_START);
		}
	}

	/**
	 * Start a countdown timer running.
	 * 
	 * @param inst The device instance whose max or current value we are counting down
	 * @param repeat A flag to indicate whether by repeat the countdown should repeat.
	 * @return Flag to indicate whether the schedule was successfully started
	 */
	private boolean startSchedule(DeviceInstance inst, boolean repeat) {
	    boolean start = false;
		String periodStr = inst.getProperty(PARAM_MAX_VALUE);
		
		// Without a max value nothing is scheduled and false is returned, so no START event fires.
		if (periodStr != null) {
			Scheduler sched = EventActivator.getScheduler();
			Trigger trig = null;
			// look for old trigger
			if (sched != null) {
	            try {
	                // Job and trigger are both keyed by the device id in one fixed group, so each
	                // device has at most one countdown. An existing trigger means it is already
	                // running; a SchedulerException counts as no trigger.
	                trig = sched.getTrigger(inst.getId(), 
	                        "org.bradelor.bundle.scheduler.stopwatch");
	            } catch (SchedulerException e) {
	                // no trigger so we're all set to create a new one
	            }
			}
			if (trig == null) {
			    start = true;
				// Period is in seconds, e.g. "30" first fires 30 s from now and then every 30 *
				// 1000 = 30000 ms. A non-numeric value throws NumberFormatException before the
				// try.
				int seconds = Integer.valueOf(periodStr).intValue();
				// schedule a new job
				JobDetail jobDetail =  new JobDetail(inst.getId(),
	                    "org.bradelor.bundle.scheduler.stopwatch", this.getClass());
				try {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.SECOND, seconds);
					if (repeat) {
						trig = new SimpleTrigger(inst.getId(),
						    "org.bradelor.bundle.scheduler.stopwatch", cal.getTime(), 
						    null, SimpleTrigger.REPEAT_INDEFINITELY, seconds * 1000); 
					} else {
						// A repeat count of 0 fires exactly once.
						trig = new SimpleTrigger(inst.getId(),
						        "org.bradelor.bundle.scheduler.stopwatch", cal.getTime(), 
							    null, 0, seconds * 1000);
					}
					sched.scheduleJob(jobDetail, trig);	                 
				} catch (Exception e) {
					m_logger.fatal(
					        "Failed to schedule stopwatch event for " + inst.getName(), e);
					start = false;
				}
			}
		}		
		return start;
	}

	/**
	 * The current device has been requested to stop.
	 */
	public void stop(DeviceInstance inst) {
		int type = getType(inst);
		boolean stopped = true;		// say we stopped the timer unless below says different
		switch (type) {
			case TYPE_COUNTDOWN_SINGLE:
			    // A countdown counts as stopped only if a job was actually deleted.
			    stopped = stopSchedule(inst);
				break;
			case TYPE_COUNTDOWN_REPEAT:
				stopped = stopSchedule(inst);
			    break;
			case TYPE_STOPWATCH:
			    String strtTime = inst.getProperty(PARAM_START_TIME);
			    long last;
			    if (strtTime != null) {
			        last = Long.valueOf(strtTime).longValue();
			        // Never started (missing), reset (0) or already stopped (a stop time) means
			        // nothing to stop: no STOP event and the stop time is left alone.
			        String stopTime = inst.getProperty(PARAM_STOP_TIME);
			        stopped = !(last == 0) && (stopTime == null || Long.valueOf(stopTime).longValue() == 0);
			    } else {
			        stopped = false;
			    }
			    if (stopped) {
			        inst.setProperty(PARAM_STOP_TIME, String.valueOf(System.currentTimeMillis()));
			        DeviceManager.getInstance().saveDeviceInstance(inst);
			    }
			    break;
		}
		if (stopped) {
			fireTimerEvent(inst, StopwatchEvent.EVENT_STOP);
		}
	}

	/**
	 * The current devices should be reset.
	 */
	public void reset(DeviceInstance inst) {
		int type = getType(inst);
		switch (type) {
			case TYPE_COUNTDOWN_SINGLE:
				stopSchedule(inst);
			    break;
			case TYPE_COUNTDOWN_REPEAT:
			    stopSchedule(inst);
			    break;
			case TYPE_STOPWATCH:
			    // Reset writes 0 instead of removing the values; start and isCounting treat 0 as
			    // not started. RESET always fires, even if nothing was running.
			    inst.setProperty(PARAM_START_TIME, String.valueOf(0));
			    inst.setProperty(PARAM_STOP_TIME, String.valueOf(0));
			    DeviceManager.getInstance().saveDeviceInstance(inst);
			    break;
		}
		fireTimerEvent(inst, StopwatchEvent.EVENT_RESET);
	}

	/**
	 * Stop a running schedule.
	 * 
	 * @param inst The device whose schedule should be stopped
	 */
	private boolean stopSchedule(DeviceInstance inst) {
	    Scheduler sched = EventActivator.getScheduler();
		if (sched != null) {
			try {
                // Returns false when no job existed for this device, and also when no scheduler is
                // available.
                return sched.deleteJob(inst.getId(), 
                        "org.bradelor.bundle.scheduler.stopwatch");
            } catch (SchedulerException e) {
                // job doesn't exist or something else went wrong.
            }
		}
		return false;
	}

	/**
	 * Get the type of stopwatch
	 * 
	 * @param inst The instance to get the type for
	 * @return The type of timer
	 */
	public int getType(DeviceInstance inst) {
		// A missing type means a count-up stopwatch.
		int type = TYPE_STOPWATCH;
		String typeStr = inst.getProperty(PARAM_STOPWATCH_TYPE);
		if (typeStr != null) {
			type = Integer.valueOf(typeStr).intValue();
		}
		return type;
	}
	
	/**
	 * Set the type of the stopwatch
	 * 
	 * @param inst The instance to set the type for
	 * @param type The type of stopwatch
	 */
	public void setType(DeviceInstance inst, int type) {
		inst.setProperty(PARAM_STOPWATCH_TYPE, String.valueOf(type));
	}

	/**
	 * Get the current stopwatch count.
	 * 
	 * @param inst The instance to get the count for
	 * @return The stopwatch count
	 */
	public int getCount(DeviceInstance inst) {
		// Unlike getType, a missing type gives -1 here.
		String typeStr = inst.getProperty(PARAM_STOPWATCH_TYPE);
		if (typeStr != null) {
			int type = Integer.valueOf(typeStr).intValue();
			switch (type) {
                case TYPE_STOPWATCH:
                    String startStr = inst.getProperty(PARAM_START_TIME);
                    String endStr = inst.getProperty(PARAM_STOP_TIME);
                    if (startStr != null) {
                        long start = Long.valueOf(startStr).longValue();
                        long end = 0;
                        if (endStr != null) {
                            end = Long.valueOf(endStr).longValue();
                        }
                        long diff = 0;
                        // Once stopped, elapsed time is stop minus start; while running it is the
                        // time so far. E.g. start 1000, stop 66000 gives 65000 ms.
                        if (end > 0) {
                            diff = end - start;
                        } else {
                            diff = System.currentTimeMillis() - start;
                        }
                        if (start > 0 && diff > 0) {
                            // Truncated to whole seconds (65000 ms gives 65); a reset stopwatch
                            // (start 0), zero or negative elapsed time, and any countdown type,
                            // give -1.
                            return (int) (diff / 1000);
                        } 
                    }
                    break;
			    case TYPE_COUNTDOWN_SINGLE:
			    case TYPE_COUNTDOWN_REPEAT:
				break;
			}
		}
		return -1;
	}

	/**
	 * Get whether the stopwatch is counting down
	 * @param inst The instance in question
	 * @return Whether it is counting y
	 */
	public boolean isCounting(DeviceInstance inst) {
		boolean counting = false;
		int type = getType(inst);
		Scheduler sched;
		switch (type) {
			case TYPE_COUNTDOWN_SINGLE:
			case TYPE_COUNTDOWN_REPEAT:
			    sched = EventActivator.getScheduler();
				if (sched != null) {
		            try {
		                int state = sched.getTriggerState(inst.getId(), 
		                        "org.bradelor.bundle.scheduler.stopwatch");
		                switch (state) {
		                	// Only STATE_NORMAL counts; any other state, including no trigger,
		                	// means not counting.
		                	case Trigger.STATE_NORMAL:
		                		counting = true;
		                		break;
		                	default:
		                		break;
		                }
		            } catch (SchedulerException e) {
		                // trigger state unavailable, treat as not counting
		            }
				}
			    break;
			case TYPE_STOPWATCH:
			    String startStr = inst.getProperty(PARAM_START_TIME);
			    String endStr = inst.getProperty(PARAM_STOP_TIME);
			    if (startStr != null) {
			        long start = Long.valueOf(startStr).longValue();
			        if (start > 0) {
			            long end = 0;
			            if (endStr != null) {
			                end = Long.valueOf(endStr).longValue();
			            }
			            // Running means started (start > 0) with no stop time recorded (missing or
			            // 0).
			            if (end == 0) {
			                counting = true;
			            }
			        }
			    }
			    break;
		}
		return counting;
	}

	/**
	 * Set the maximum count for this timer.
	 * 
	 * @param inst The instance to set the max count for
	 * @param maxcount The maximum count
	 */
	public void setMaxCount(DeviceInstance inst, int maxcount) {
		inst.setProperty(PARAM_MAX_VALUE, String.valueOf(maxcount));
	}

	/**
	 * Fire stopwatch, reset or other events.
	 * @param inst The stopwatch instance that is sending the event
	 * @param type The type of event
	 */
	private void fireTimerEvent(DeviceInstance inst, int type) {
		// Throwable is caught so a failing listener cannot break start, stop, reset or the
		// scheduled job; it is only logged. Without a registered producer the event is dropped.
		try {
			EventService svc = EventService.getInstance();
			StopwatchProducer prod = (StopwatchProducer)svc.getProducer(StopwatchProducer.NAME);
			if (prod != null) {
				StopwatchEvent te = new StopwatchEvent(type, inst.getId());				
				prod.fireTimerEvent(te);
			}
		} catch (Throwable t) {
			m_logger.fatal("Unexpected error in firw stopwatch event",t);
		}
	}

    /**
     * This method is called by the job scheduler to execute a stopwatch 
     * event instance.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The job name is the device id set in startSchedule, which maps the job back to its
        // instance; a deleted device fires nothing.
        String devId = context.getJobDetail().getName();
        if (devId != null) {
           DeviceManager mgr = DeviceManager.getInstance();
           DeviceInstance inst = mgr.getDeviceInstance(devId);
           if (inst != null) {
               fireTimerEvent(inst, StopwatchEvent.EVENT_EXPIRED);
           }
        }
    }

    /**
     * @see org.bradelor.bundle.device.BradeLorDriver#canTest()
     */
    public boolean canTest() {
        return false;
    }

    /**
     * @see org.bradelor.bundle.device.BradeLorDriver#doTest(
     * org.bradelor.bundle.device.DeviceInstance)
     */
    public String doTest(DeviceInstance inst) {
        return null;
    }

    /**
     * @see org.bradelor.bundle.device.BradeLorDriver#removeDevice(
     * org.bradelor.bundle.device.DeviceInstance)
     */
    public void removeDevice(DeviceInstance inst) {
        // nothing to do when a device is removed
    }

    /**
     * @see org.osgi.service.device.Driver#match(
     * org.osgi.framework.ServiceReference)
     */
    public int match(ServiceReference ref) throws Exception {
        // nothing to do when matching devices
        return 0;
    }

    /**
     * @see org.osgi.service.device.Driver#attach(
     * org.osgi.framework.ServiceReference)
     */
    public String attach(ServiceReference ref) throws Exception {
        // nothing to do on attaching devices
        return null;
    }

    /**
     * @see org.bradelor.bundle.device.BradeLorDriver#getDeviceInfo()
     */
    public DeviceInfo[] getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.setId(StopwatchDriver.class.getName());
        info.setName("Stopwatch");
        info.setDescription("Counts down once, counts down repeatedly or counts up");
        info.setDriverName(StopwatchDriver.class.getName());
        info.setHelperName(StopwatchDriverHTML.class.getName());
        info.addType(getDeviceType()[0]);
        return new DeviceInfo[] { info };
    }

    /**
     * @see org.bradelor.bundle.device.BradeLorDriver#getDeviceType()
     */
    public DeviceType[] getDeviceType() {
        // The id is the name StopwatchActionService looks stopwatch devices up by.
        DeviceType type = new DeviceType();
        type.setId(StopwatchDriver.class.getName());
        type.setType("Stopwatch");
        type.setDescription("A software stopwatch or countdown timer");
        return new DeviceType[] { type };
    }

}
