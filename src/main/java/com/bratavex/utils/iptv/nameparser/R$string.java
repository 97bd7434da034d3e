/*
 * Has no members, and its private constructor prevents instantiation.
 */
package com.bratavex.utils.iptv.nameparser;

public final class R$string
{
    
    private R$string() {
        super();
    }
}
