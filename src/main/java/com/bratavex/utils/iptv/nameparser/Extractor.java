package com.bratavex.utils.iptv.nameparser;

public interface Extractor<T extends ParseResult>
{
    /**
     * The shown implementations return an empty result on no match, never null.
     */
    T parse(final String input);
    
    // true: the input is cut off at the match; false: only the match is removed
    boolean truncatesInput();
}
