/*
 * Gson-filled data holder; toString joins id and name, so "7" and "Cafe" print as "7, Cafe".
 */
package io.live4.facebook;

public class Category {

    public String id;
    public String name;

    @Override
    public String toString() {
        return id + ", " + name;
    }

}
