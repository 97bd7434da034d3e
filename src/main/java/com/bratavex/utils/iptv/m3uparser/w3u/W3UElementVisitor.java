/*
 * Callbacks for walking W3U nodes; each visitGroup is later closed by a matching endGroup.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

interface W3UElementVisitor {
    void visitGroup(W3UGroup w3uGroup);

    void visitStation(W3UStation w3uStation);

    void endGroup();
}
