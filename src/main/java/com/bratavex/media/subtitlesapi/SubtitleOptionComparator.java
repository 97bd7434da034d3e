/*
 * Orders subtitle options for one query. An exact movie-hash match comes first, then an exact
 * movie byte-size match, then the higher download count. A rule decides only when one option
 * matches and the other does not; when both or neither match, the next rule is tried.
 */
package com.bratavex.media.subtitlesapi;

import java.util.Comparator;

import unnamed.SearchQuery;

class SubtitleOptionComparator implements Comparator<SubtitleOption> {

    // search filter
    private final SearchQuery filter;


    SubtitleOptionComparator(SearchQuery filter) {

        this.filter = filter;
    }

    @Override
    public int compare(SubtitleOption a, SubtitleOption b) {

        // A hash match outranks a size match. When both options match, the next rule decides.
        if (filter.hasMovieHash()) {

            if (a.hasMovieHash()) {

                if (filter.getMovieHash().equals(a.getMovieHash()) && !filter.getMovieHash().equals(b.getMovieHash())) {
                    return -1;
                }
            }
            if (b.hasMovieHash()) {

                if (filter.getMovieHash().equals(b.getMovieHash()) && !filter.getMovieHash().equals(a.getMovieHash())) {
                    return 1;
                }
            }
        }

        // Sizes count only when the query has a size and the option's size is known. Options with
        // equal sizes fall through to the download count.
        if (filter.hasMovieByteSize()) {

            if (a.isMovieSizeKnown()) {

                if (filter.getMovieByteSize() == a.getMovieByteSize() && filter.getMovieByteSize() != b.getMovieByteSize()) {
                    return -1;
                }
            }
            if (b.isMovieSizeKnown()) {

                if (filter.getMovieByteSize() == b.getMovieByteSize() && filter.getMovieByteSize() != a.getMovieByteSize()) {
                    return 1;
                }
            }
        }

        // by download quantity, descending

        int downloadDiff = b.getDownloadCount() - a.getDownloadCount();

        // Subtracting a from b sorts in descending order: if a has 120 downloads and b has 80, the
        // result is -40, so a comes first.
        if (downloadDiff != 0) return downloadDiff;

        // Reached only on a full tie.
        filter.logQuery();

        return 0;
    }
}
