/*
 * Stores logger settings by dotted category name and resolves a category to a fresh merged config
 * by walking up its name.
 */
package com.vg.slf4j.android;

import java.util.HashMap;
import java.util.Map;

final
class
CategoryMap
{
    private final Map<String,LoggerConfig> categories = new HashMap<String,LoggerConfig>();

    final
    LoggerConfig
    get(String category)
    {
        final LoggerConfig     value = new LoggerConfig();
        if(categories.isEmpty())
        {
            value.merge(LoggerConfig.DEFAULT);
            return value;
        }

        if(category == null)
            category = "";

        // go up the category-hierarchy until you find a defined config
        // or fall back to the empty-category config or the defaults
        int     lastdot;
        // For "a.b.c" it tries "a.b.c", then "a.b", then "a", and stops at the first merge that
        // reports true; a null name is treated as the empty category.
        for(;;)
        {
            lastdot = category.lastIndexOf('.');

            if(value.merge(categories.get(category)))
                break;

            if(lastdot == -1)
            {
                if(!value.merge(categories.get(""))) // first try empty-category as default
                    value.merge(LoggerConfig.DEFAULT);
                break;
            }
            category = category.substring(0, lastdot);
        }
        return value;
    }

    final
    void
    put(final String category, final LoggerConfig config)
    {
        // A repeated category is merged into the stored config instead of replacing it; the first
        // config for a category is stored as the given object itself.
        final LoggerConfig     current = categories.get(category);
        if(current != null)
            current.merge(config);
        else
            categories.put(category, config);
    }
}
