package org.bradelor.utils.html;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Class that constructs a table of a list of objects. The objects methods given
 * in tha method array must have an empty argument list and should return a
 * string for display.
 */
public class ObjectTable {

    private List m_objs = null;
    private String[] m_methods = null;
    private String[] m_columnHeadings = null;

    /**
     * Constructor to build the object table
     * 
     * @param objs The list of objects to iterate over.
     * @param methods An array of names of methods to use to extract data.
     * @param columnHeadings An array of strings to use as column headings
     */
    public ObjectTable(List objs, String[] methods, String[] columnHeadings) {
        m_objs = objs;
        m_methods = methods;
        m_columnHeadings = columnHeadings;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        Table table = new Table();
        Element headingRow = new Element(Table.ROW);

        for (int i = 0; i < m_columnHeadings.length; i++) {
            Element th = new Element(Table.HEADING);
            th.addChild(m_columnHeadings[i]);
            headingRow.addChild(th);
        }
        // Rows are added directly to the table element, after the thead, tfoot and tbody children
        // that the Table constructor creates.
        table.addChild(headingRow);

        Iterator iter = m_objs.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            Element objRow = new Element(Table.ROW);
            for (int i = 0; i < m_methods.length; i++) {
                Object value = callMethod(obj, i);
                // A null result gives an empty cell, so later values stay under their headings.
                Element td = new Element(Table.COLUMN);
                if (value != null) {
                    td.addChild(value);
                }
                objRow.addChild(td);
            }
            table.addChild(objRow);
        }
        return table.toString();
    }

    private Object callMethod(Object obj, int i) {
        Object value = null;
        try {
            // Looks up a public no-argument method by name on the runtime class. Any lookup or
            // invocation exception gives null.
            Method meth = obj.getClass().getMethod(m_methods[i]);
            value = meth.invoke(obj);
        } catch (Exception e) {
            //TODO add log call here, no good nulls in table!!
        }
        return value;
    }
}
