package org.bradelor.utils.html;

import java.util.Comparator;

/**
 * A convenience for storing links in sortable containers
 */
public class MenuItem {

    private int     m_order = 0;
    private Anchor  m_link  = null;

    /**
     *
     * @param order The order in which this item should appear.
     * @param link  The link being sorted
     */
    public MenuItem(int order, Anchor link) {
        super();
        m_order = order;
        m_link  = link;
    }

    public Anchor getLink() {
        return m_link;
    }

    public void setLink(Anchor link) {
        m_link = link;
    }

    public int getOrder() {
        return m_order;
    }

    public void setOrder(int order) {
        m_order = order;
    }

    /**
     * Orders items by ascending order value. Equal orders compare as 0, so a stable sort such as
     * Collections.sort keeps their insertion order. Non-MenuItem elements throw
     * ClassCastException.
     */
    public static final Comparator MENU_ORDER_SORT = new Comparator() {

        public int compare(Object item1, Object item2) {
            int o1 = ((MenuItem)item1).getOrder();
            int o2 = ((MenuItem)item2).getOrder();
            if (o1 < o2) {
                return -1;
            } else if (o1 > o2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

}
