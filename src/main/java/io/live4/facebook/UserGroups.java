/*
 * Gson target for a groups response: one page of groups plus paging links and cursors for the
 * adjacent pages.
 */
package io.live4.facebook;

import java.util.List;

public class UserGroups {

    public List<Group> data;
    /**
     * Nested as non-static inner classes, so instances depend on an enclosing UserGroups.
     */
    public GroupsPaging paging;

    public class GroupsPaging {
        public String previous;
        public String next;
        public Cursors cursors;

        public class Cursors {
            public String before;
            public String after;
        }
    }

}
