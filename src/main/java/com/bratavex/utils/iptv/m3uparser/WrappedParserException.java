/*
 * Adapts any exception into a ParserException that reports the cause's own message.
 */
package com.bratavex.utils.iptv.m3uparser;

@SuppressWarnings("serial")
class WrappedParserException extends ParserException {
    public WrappedParserException(Exception cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return getCause().getMessage();
    }
}
