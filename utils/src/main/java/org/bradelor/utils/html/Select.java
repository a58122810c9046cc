package org.bradelor.utils.html;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to inplement a select dropdown
 * 
 */
public class Select extends Input {

    public static final String SELECT = "select";
    public static final String OPTION = "option";
    public static final String MULTIPLE = "multiple";
    public static final String SELECTED = "selected";
    private boolean            m_isMulti= false;
    private Set                m_currents = null;

    /**
     * Constructs an select, the options need to be keys with values or a string.
     * @param name The name of the attribute
     * @param multiple Whether or not this is a multi select or not
     * @param curValues The current selected values
     * @param options The options, if these are Strings, the will be used for both
     * lable and value. If keyed values are required they will be in a string array
     * like so [value,label]
     */
    public Select(String name, boolean multiple, Object[] curValues, Object[] options) {
        super(Select.SELECT);
        m_currents = new HashSet();
        setName(name);
        if (multiple) {
            m_isMulti = true;
            addAttribute(MULTIPLE,null);
        }
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                Object value = null;
                Object text  = null;
                // An option that is a String[] supplies [value, label]. Any other object is both
                // the value and the label.
                if (String[].class.isAssignableFrom(options[i].getClass())) {
                    String[] opts = (String[]) options[i];
                    value = opts[0];
                    text = opts[1];
                } else {
                    value = options[i];
                    text = options[i];
                }
                Element option = new Element(Select.OPTION);
                option.addAttribute(VALUE_ATT, String
                        .valueOf(value));
                if (curValues != null) {
                    for (int j = 0; j < curValues.length; j++) {
                        // The match uses equals against the option value, so values of different
                        // types never match, e.g. Integer 1 and "1".
                        if (curValues[j] != null
                                && curValues[j].equals(value)) {
                            option.addAttribute(Select.SELECTED, null);
                            // Stores the whole option entry, which is the String[] pair for keyed
                            // options, not just its value.
                            m_currents.add(options[i]);
                        }
                    }
                }
                option.addChild(text);
                addChild(option);
            }
            // With no match, getSelected reports the first option, even though no option carries
            // the selected attribute in the markup.
            if (m_currents.size() == 0 && options.length >= 1) {
                m_currents.add(options[0]);
            }
        }
    }

    public void setName(String name) {
        addAttribute(NAME_ATT,name);
    }

    public boolean isMulti() {
        return m_isMulti;
    }

    /* (non-Javadoc)
     * @see org.bradelor.utils.html.Element#toString(int)
     * @overrides to ensure no HTML is output when all children are removed.
     */
    public String toString(int depth) { 
        // A select with no options renders as an empty string instead of an empty tag.
        if (m_children.size() > 0) {
            return super.toString(depth);
        }
        return "";
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() { 
        return toString(0);
    }
    
    /**
     * Returns a set of selected values
     * @return the selected values
     */
    public Set getSelected() {
        return m_currents;
    }
    
}
