package org.bradelor.utils.html.skin;

/**
 * A request header that selects a skin: the skin matches when the request's
 * header of this name holds this value. Read from skinfo.xml under the alias "header".
 */
public class Header {

    private String name = null;

    private String value = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
