/*
 * Result contract: a found flag, the matched text, and a way to copy values into ShowMovieInfo.
 */
package com.bratavex.utils.iptv.nameparser;

interface ParseResult
{
    boolean isFound();
    
    String getMatched();
    
    void applyTo(final ShowMovieInfo showMovieInfo);
}
