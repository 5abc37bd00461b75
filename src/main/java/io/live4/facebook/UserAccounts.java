/*
 * Gson target holding the list of page accounts from an accounts response.
 */
package io.live4.facebook;

import java.util.List;

public class UserAccounts {


    /**
     * Each entry is a PageAccount.
     */
    public List<PageAccount> data;
}
