package org.bradelor.utils.html.skin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A bean for configuration of skin specific resource bundles for localisation and internationalisation.
 * This bean is only intended as a configuration parameter so it doesnt need any clever loading.
 */
public class Resources {

    private String path = null;

    /**
     * m_skinDir is set by Skinfo after loading, so the bundle directory is resolved relative to
     * the skinfo directory.
     */
    private transient String m_skinDir = null;
    private transient URLClassLoader m_ucl = null;
    
    /**
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    
    /**
     * Gets a resource string for a particular bundle
     * @param baseName the base name of the bundle
     * @param key the key you want the value of
     * @return the resource string
     */
    public String getResource(String baseName, String key) {
        // The class loader is built on the first lookup from m_skinDir/path. If that path does not
        // exist, the loader stays null and the existence check repeats on each call.
        if (m_ucl == null) {
            File res = new File(m_skinDir,path);
            if (res.exists()) {
                URL[] urls = new URL[1];
                try {
                    urls[0] = res.toURL();
                } catch (MalformedURLException e) {
                    //will not happen
                }
                m_ucl = new URLClassLoader(urls);
            }
        }
        if (m_ucl != null ) {
            try {
                // Bundles are looked up for the JVM default locale through the loader built from
                // the skin directory.
                ResourceBundle resources = ResourceBundle.getBundle(baseName, Locale.getDefault(),m_ucl);
                if (resources != null) {
                    return resources.getString(key);
                }
            } catch (MissingResourceException e) {
//              Do nothing the return value will be empty
            }
        }
        // A missing directory, bundle or key all yield "".
        return "";
    }

    public void setSkinDir(String skinDir) {
        m_skinDir= skinDir;
    }
}
