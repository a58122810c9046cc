/*
 * Reads skin configuration from a skinfo.xml file in a given directory, using XStream to bind its
 * skinfo, skin, header and parameter elements to these classes. After loading, the directory is
 * recorded so Skin.getPhysicalDir and the Resources bundle path resolve against it. Call getSkinfo
 * first, because a Skinfo built any other way has no directory.
 */
package org.bradelor.utils.html.skin;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * Configuration for a site skin XML datastructure. Uses XStream
 * to bind XML data and object data together.
 */
public class Skinfo {
    
    private static final String SKIN_FILE_NAME = "skinfo.xml";

    private List skins = new ArrayList();
    private Resources resources = null;
    
    /**
     * These fields are not part of the XML. XStream skips transient fields, so both start as null
     * after loading.
     */
    private transient Map    m_skinMap = null;
    private transient String m_fullPath = null;

    /**
     * @return
     */
    public List getSkins() {
        return skins;
    }

    /**
     * @param skins
     */
    public void setSkins(List skins) {
        this.skins = skins;
    }

    
    /**
     * Gets a skin from the skinfo config for a particular type
     * @param type the skin type
     * @return
     */
    public Skin getSkin(int type) {
        // The map is built only on the first call, and that call also gives each skin its parent
        // link. Skins passed in by a later setSkins are not mapped. If two skins share a type, the
        // later one in the list wins, and an unknown type returns null.
        if (m_skinMap == null) {
            m_skinMap = new HashMap();
            Iterator iter = skins.iterator();
            while (iter.hasNext()) {
                Skin s = (Skin)iter.next();
                s.setSkinfo(this);
                m_skinMap.put(new Integer(s.getType()),s);
            }
        }
        return (Skin)m_skinMap.get(new Integer(type));
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }
    
    /**
     * Resources comes from the XML, so its skin directory can only be passed on here, after
     * deserialization.
     */
    private void setFullPath(String path) {
        this.m_fullPath = path;
        if (resources != null) {
            resources.setSkinDir(m_fullPath);
        }
    }
    
    /**
     * Returns null when the file is missing or cannot be parsed. The log may be null, in which
     * case nothing is logged.
     */
    public static Skinfo getSkinfo(String path, LogService log) {
        Skinfo skinfo = null;
        if (log != null) {
            log.log(LogService.LOG_INFO,new StringBuffer("Looking for skinfo file in dir: ").append(path).toString());
        }
        File sf = new File(path,Skinfo.SKIN_FILE_NAME);
        if (sf.exists())  {
            //Load in skinfo from xml
            XStream xstream = new XStream();
            xstream.setClassLoader(Skinfo.class.getClassLoader());
            xstream.alias("skinfo",Skinfo.class);
            xstream.alias("skin",Skin.class);
            xstream.alias("header",Header.class);
            xstream.alias("parameter",Parameter.class);
            // Limits the classes XStream will build from the XML to these five.
            xstream.allowTypes(new Class[] {Skinfo.class, Skin.class, Header.class, Parameter.class, Resources.class});
            try {
                skinfo = (Skinfo)xstream.fromXML(new FileReader(sf));                          
            } catch (Throwable e) {
                if (log != null) {
                    log.log(LogService.LOG_ERROR,"Failed to read skinfo file",e);
                }
            }
            if (skinfo != null) {
                skinfo.setFullPath(path);
            }
        } else {
            if (log != null) {
                log.log(LogService.LOG_ERROR,new StringBuffer("No Skinfo file found in dir: ").append(path).toString());
            }
        }
        return skinfo;
    }

    /**
     * Skin.getPhysicalDir appends its own path to this value with no separator, so "/web/skins"
     * and "/blue" give "/web/skins/blue".
     */
    public String getPhysicalDir() {
        return m_fullPath;
    }
}
