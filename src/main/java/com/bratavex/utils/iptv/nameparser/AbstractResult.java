/*
 * Shared base for all results: the matched text doubles as the found flag, because each empty
 * factory passes null and isFound tests for it.
 */
package com.bratavex.utils.iptv.nameparser;

abstract class AbstractResult implements ParseResult
{
    private String matched;
    
    protected AbstractResult(final String matched) {
        super();
        this.matched = matched;
    }
    
    @Override
    public final boolean isFound() {
        return this.matched != null;
    }
    
    @Override
    public final String getMatched() {
        return this.matched;
    }
}
