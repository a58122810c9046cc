package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Select;

/**
 * Offers a single action that plays an audio file, chosen by name, through SimpleAudioPlayer.
 */
public class SoundActionService implements ActionService {

	/**
	 * Name of the sound play action.
	 */
	public static final String PLAY_SOUND = "Play Sound";
	
	/**
	 * Each name's index here becomes its action's service id, so DO_PLAY_SOUND must stay equal to
	 * the index of PLAY_SOUND.
	 */
	public static final String[] ACTIONS = { PLAY_SOUND };
	
	public static final int DO_PLAY_SOUND = 0;
	
	/**
	 * List of actions for sound events. 
	 */
	public static List m_actions = new ArrayList();
	
	/**
	 * Property for the sound filename
	 */
	private static final String PARAM_SOUND_FILENAME = "filename";
	static {
		for (int i = 0; i < ACTIONS.length; i++) {
			m_actions.add(new EventAction(ACTIONS[i], i, SoundActionService.class.getName(), EventCondition.VIS_USER));
		}
	}

	/**
	 * Get the list of actions this service can perform.
	 * 
	 * @return List of available event actions
	 */
	public List getActions() {
		return m_actions;
	}

	/**
	 * Execute the action.
	 * 
	 * @param action
	 *            The event action to do
	 * @param props
	 *            The properties of this action instance
	 * @param listen
	 *            The listener that triggered the action
	 */
	public void execute(EventAction action, ActionProperties props, HomeEventListener listen) {
		int serviceid = action.getServiceId();
		switch (serviceid) {
			// Only service id 0 is handled; any other id does nothing.
			case DO_PLAY_SOUND :
				// found the sound action
				String filename = props.getProperty(PARAM_SOUND_FILENAME);
				SimpleAudioPlayer player = SimpleAudioPlayer.getInstance();
				player.play(filename);
				break;
		}
	}

	/**
	 * Get the HTML edit panel for the action
	 * 
	 * @param prefix
	 *            Form element prefix
	 * @param action
	 *            The action being edited
	 * @param props
	 *            The properties of this action instance
	 * @return The edit panel, or null for an unknown action
	 */
	public Div getListenerActionEditHTML(String prefix,
			EventAction action, ActionProperties props) {
		int serviceId = action.getServiceId();
		switch (serviceId) {
			case DO_PLAY_SOUND :
				SimpleAudioPlayer player = SimpleAudioPlayer.getInstance();
				String curVal = props.getProperty(PARAM_SOUND_FILENAME);
				Select sel = player.getAudioFileSelect(prefix
						+ PARAM_SOUND_FILENAME, curVal);
				Div box = new Div();
				box.addChild("play sound ");
				box.addChild(sel);
				return box;
		}
		return null;
	}

	/**
	 * Update the properties of the action given new settings from the form
	 * 
	 * @param prefix
	 *            Form element prefix
	 * @param action
	 *            The action being edited
	 * @param props
	 *            The properties of this action instance
	 * @param requestProps
	 *            Properties submitted by the user
	 */
	public void updateListenerActionProperties(String prefix,
			EventAction action, ActionProperties props, Map requestProps) {
		int serviceId = action.getServiceId();
		String[] filename;
		switch (serviceId) {
			case DO_PLAY_SOUND :
				filename = (String[]) requestProps.get(prefix + PARAM_SOUND_FILENAME);
				if (filename != null) {
					// Only the first submitted value is kept, and a missing field leaves the
					// stored filename unchanged.
					props.setProperty(PARAM_SOUND_FILENAME, filename[0]);
				}
				break;
		}
	}

	/**
	 * Get a descriptive text for the action
	 * 
	 * @param action
	 *            The action being performed
	 * @param props
	 *            The properties of this action instance
	 * @return Descriptive text of the action being performed
	 */
	public String getActionText(EventAction action, ActionProperties props) {
		StringBuffer text = new StringBuffer();
		int serviceId = action.getServiceId();
		switch (serviceId) {
			case DO_PLAY_SOUND :
				String filename = props.getProperty(PARAM_SOUND_FILENAME);
				// With no stored filename the text is empty, not null.
				if (filename != null) {
					text.append("play sound file ").append(filename);
				}
				break;
		}
		return text.toString();
	}

}
