/*
 * Holds the raw matched remainder and its cleaned form; only the cleaned title reaches
 * ShowMovieInfo.
 */
package com.bratavex.utils.iptv.nameparser;

class TitleResult extends AbstractResult
{
    private String title;
    
    private TitleResult(final String matched, final String title) {
        super(matched);
        this.title = title;
    }
    
    /**
     * matched stays raw so MovieNameParser can remove it from the name, while title is the display
     * form.
     */
    static final TitleResult of(final String matched, final String title) {
        return new TitleResult(matched, title);
    }
    
    static final TitleResult empty() {
        return new TitleResult(null, null);
    }
    
    @Override
    public void applyTo(final ShowMovieInfo showMovieInfo) {
        showMovieInfo.setTitle(this.title);
    }
}
