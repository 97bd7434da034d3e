/*
 * Carries a resolution tag found by ResolutionExtractor and copies it into ShowMovieInfo.
 */
package com.bratavex.utils.iptv.nameparser;

class ResolutionResult extends AbstractResult
{
    private String resolution;
    
    private ResolutionResult(final String matched, final String resolution) {
        super(matched);
        this.resolution = resolution;
    }
    
    static final ResolutionResult of(final String matched, final String resolution) {
        return new ResolutionResult(matched, resolution);
    }
    
    static final ResolutionResult empty() {
        // Null matched text makes isFound false; applyTo would then set a null resolution.
        return new ResolutionResult(null, null);
    }
    
    @Override
    public void applyTo(final ShowMovieInfo showMovieInfo) {
        showMovieInfo.setResolution(this.resolution);
    }
}
