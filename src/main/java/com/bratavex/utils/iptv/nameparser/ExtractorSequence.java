/*
 * Keeps extractors in the order they were given and hands them out through iterator(), which is
 * how MovieNameParser walks them.
 */
package com.bratavex.utils.iptv.nameparser;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import unnamed.ParsedNameList;

class ExtractorSequence implements ParsedNameList
{
    private List<Extractor<?>> extractors;
    
    protected ExtractorSequence(final Extractor<?>... extractors) {
        super();
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.extractors = Arrays.asList(extractors);
    }
    
    @Override
    public Iterator<Extractor<?>> iterator() {
        return this.extractors.iterator();
    }
}
