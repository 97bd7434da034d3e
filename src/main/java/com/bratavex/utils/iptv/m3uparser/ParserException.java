/*
 * Abstract checked base for format-detection failures, with an optional wrapped cause.
 */
package com.bratavex.utils.iptv.m3uparser;

@SuppressWarnings("serial")
abstract class ParserException extends Exception {
    protected ParserException() {
    }

    protected ParserException(Exception e) {
        super(e);
    }
}
