/*
 * Signals that the file ended before any line matched a format.
 */
package com.bratavex.utils.iptv.m3uparser;

@SuppressWarnings("serial")
class UnknownFormatException extends ParserException {
    @Override
    public String getMessage() {
        return "Format was not detected";
    }
}
