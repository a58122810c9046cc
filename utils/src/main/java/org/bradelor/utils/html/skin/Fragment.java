package org.bradelor.utils.html.skin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bradelor.utils.IOUtil;

/**
 * A bean for configuration for fragments of HTML markup.
 */
public class Fragment {

    private String  name        = null;
    private String  filepath    = null;
    private boolean checkfile   = false;

    /**
     * XStream skips transient fields, so these hold runtime state only and are never read from the
     * configuration.
     */
    private transient String     m_markup = null;
    private transient Properties m_variables = null;
    private transient File       m_fragDir   = null;
    private transient long       m_lastModDate = 0;
    private transient Resources  m_resources = null;


    /**
     * Variables look like ${name}, where name has word characters, dots and underscores. Resources
     * look like ${[bundle]key}, e.g. ${[msgs]page.title}.
     */
    private static final String REGEX_VARIBALE_MATCH = "\\$\\{[\\w\\._]*\\}";
    private static final String REGEX_RESOURCE_MATCH = "\\$\\{\\[[\\w]*\\][\\w\\._]*\\}";
    private static final Pattern RESOURCE_PATTERN  = Pattern.compile(REGEX_RESOURCE_MATCH);
    private static final Pattern VARIABLE_PATTERN  = Pattern.compile(REGEX_VARIBALE_MATCH);


    /**
     * Default Constructor
     */
    public Fragment() {
        m_variables = new Properties();
    }

    /**
     * Sets the markup directly
     * @param markup the markup to set
     */
    public void setMarkup(String markup) {
        m_markup = markup;
    }


    /**
     * @return
     */
    public String getFilepath() {
        return filepath;
    }

    /**
     * @param filepath
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
     * @return
     */
    public boolean isCheckfile() {
        return checkfile;
    }

    /**
     * @param checkfile
     */
    public void setCheckfile(boolean checkfile) {
        this.checkfile = checkfile;
    }

    /**
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets a variable in the fragment with a String value
     * @param name The NAME of the variable
     * @param value The STRING value of the variable
     */
    public void setVariable(String name, String value) {
        // XStream may create instances without running the constructor, which leaves m_variables
        // null. Each setter therefore creates it on demand.
        if (m_variables == null) {
            m_variables = new Properties();
        }
        m_variables.setProperty(name, value);
    }

    /**
     * Sets a variable in the fragment with a int value
     * @param name The NAME of the variable
     * @param value The INT value of the variable
     */
    public void setVariable(String name, int value) {
        if (m_variables == null) {
            m_variables = new Properties();
        }
        m_variables.setProperty(name, String.valueOf(value));
    }

    /**
     * Sets a variable in the fragment with a float value
     * @param name The NAME of the variable
     * @param value The FLOAT value of the variable
     */
    public void setVariable(String name, float value) {
        if (m_variables == null) {
            m_variables = new Properties();
        }
        m_variables.setProperty(name, String.valueOf(value));
    }

    /**
     * Sets a variable in the fragment with an Object value
     * @param name The NAME of the variable
     * @param value The OBJECT value of the variable - the string method should return a nice diplay rep of the object
     */
    public void setVariable(String name, Object value) {
        if (m_variables == null) {
            m_variables = new Properties();
        }
        // A null value is ignored, so any earlier value stored under that name stays in place.
        if (value != null) {
            m_variables.setProperty(name, value.toString());
        }
    }

    /**
     * Clears all vaiables from the fragment
     */
    public void clearVariables() {
        if (m_variables != null) {
            m_variables.clear();
        }
    }

    /**
     * Generates the Markup from this fragment
     * @return the markup for this fragment
     */
    public String toString() {
        // Markup is read from m_fragDir/filepath on first render unless setMarkup supplied it.
        if (m_markup == null) {
            //If it's not set, we need to get it
            getMarkup();
        }
        // The file time is checked on every render. Markup from setMarkup is replaced once the
        // file is newer than the last load time, which is 0 if the file was never loaded.
        if (checkfile) {
            //If checkfile is true, we need to check the actual file
            File chk = new File(m_fragDir,filepath);
            if (chk.lastModified() > m_lastModDate) {
                getMarkup();
            }
        }
        String newStr = m_markup;
        if (m_variables != null && newStr != null) {
            //Add any varibles that need to be added.
            Iterator iter = m_variables.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // The key goes into a regex unescaped, so a '.' in a key matches any character.
                // The value is quoted, so '$' and '\' stay literal.
                newStr = newStr.replaceAll(
                        new StringBuffer("\\$\\{").append(entry.getKey()).append("\\}").toString(), 
                        Matcher.quoteReplacement((String)entry.getValue()));
            }
        }
        // Resources are resolved after variables, so a variable value may itself contain a
        // ${[bundle]key} placeholder.
        if (m_resources != null) {
            //Get any resource strings from the resource bundle
            Matcher m = RESOURCE_PATTERN.matcher(newStr);
            StringBuffer buf = new StringBuffer();
            while (m.find()) {
                //get the resource bundle name
                String grp = m.group();
                // For "${[msgs]page.title}", '[' sits at index 2, so substring(3, end) gives
                // "msgs" and the key is "page.title" without the closing brace.
                int end = grp.lastIndexOf(']');
                String resourceBase = grp.substring(3,end);
                String key          = grp.substring(end + 1,grp.length() - 1);
                // Resources returns "" for a missing bundle or key, so an unknown resource renders
                // as nothing.
                String resVal = m_resources.getResource(resourceBase,key);
                m.appendReplacement(buf, Matcher.quoteReplacement(resVal));
            }
            m.appendTail(buf);
            newStr = buf.toString();
        }
        //Iterate again to remove any remaining variables that havent been explicitly set
        Matcher m = Fragment.VARIABLE_PATTERN.matcher(newStr);
        newStr = m.replaceAll("");
        return newStr;
    }

    private void getMarkup() {
        try {
            // On IOException a visible error paragraph naming the fragment and path is cached as
            // the markup.
            m_markup = getFileAsString(new File(m_fragDir,filepath));
        } catch (IOException e) {
            //Pretty serious cause the frag could not be found....
            m_markup = new StringBuffer("<p>")
                            .append("Error fragment file not found: ")
                            .append(name)
                            .append(" path: ")
                            .append(filepath)
             .append("</p>").toString();
        }
    }

    public void setFragmentDir(File fragDir) {
        m_fragDir = fragDir;
    }


    public void setResources(Resources resources) {
        this.m_resources = resources;
    }
    
    private String getFileAsString(File file) throws IOException {
        InputStream in = null;
        ByteArrayOutputStream baos = null;
        String retVal = null;
        if (file != null) {
            try {
                // The time is recorded before reading, so a change made during the read is picked
                // up on the next render.
                m_lastModDate = file.lastModified();
                in = new FileInputStream(file);
                baos = new ByteArrayOutputStream();
                IOUtil.copy(in, baos, -1L);
                // Bytes are decoded with the platform default charset.
                retVal = baos.toString();
            } finally {
                IOUtil.close(in, baos);
            }
        }
        return retVal;
    }

}
