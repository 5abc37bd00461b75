/*
 * Gson-filled page record; snake_case names match the JSON keys Gson maps by default.
 */
package io.live4.facebook;

import java.util.List;

public class PageAccount {
    public List<String> tasks;
    public String access_token;
    public String category;
    public List<Category> category_list;
    public String name;
    public String id;
}
