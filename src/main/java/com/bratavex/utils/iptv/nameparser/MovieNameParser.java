/*
 * Passes a name through each extractor of a sequence in turn and records every piece found in one
 * ShowMovieInfo. After each hit it removes the found text, so later extractors see only what is
 * left.
 */
package com.bratavex.utils.iptv.nameparser;

import unnamed.NameParserException;
import unnamed.ParsedNameList;

public class MovieNameParser
{
    private ParsedNameList sequence;
    
    public MovieNameParser() throws NameParserException {
        this(new DefaultExtractorSequence());
    }
    
    /**
     * A null sequence is rejected here, so parse never has to check for it.
     */
    public MovieNameParser(final ParsedNameList sequence) throws NameParserException {
        super();
        if (sequence == null) {
            throw new NameParserException("A Sequence must be provided");
        }
        this.sequence = sequence;
    }
    
    public ShowMovieInfo parse(String name) {
        this.log("==== " + name + " =========");
        final ShowMovieInfo showMovieInfo = new ShowMovieInfo(name);
        for (final Extractor extractor : this.sequence) {
            // Stops once earlier steps have left only whitespace; for example "2010" becomes ""
            // after the year step, so TitleExtractor never runs.
            if (TextUtils2.isBlankText(name)) {
                break;
            }
            this.log("Attempting with " + extractor);
            final ParseResult result = extractor.parse(name);
            if (result.isFound()) {
                this.log(extractor + " found what it was looking for.");
                this.log("String before: " + name);
                if (extractor.truncatesInput()) {
                    // Keeps only the text before the first occurrence of the match; for example
                    // "Show.S01E02.720p" becomes "Show.S01E02." after the resolution step.
                    name = name.substring(0, name.indexOf(result.getMatched()));
                }
                else {
                    // Removes every occurrence of the matched text and keeps what is on both
                    // sides.
                    name = name.replace(result.getMatched(), "");
                }
                this.log("String after: " + name);
                result.applyTo(showMovieInfo);
            }
            else {
                this.log(extractor + " didn't find what it was looking for.");
            }
        }
        return showMovieInfo;
    }
    
    private void log(final String message) {
    }
}
