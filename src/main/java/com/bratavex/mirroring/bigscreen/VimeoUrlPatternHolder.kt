package com.bratavex.mirroring.bigscreen

import kotlin.jvm.internal.Lambda
import java.util.regex.Pattern

/**
 * Supplies the pattern matching Vimeo player URLs that carry a portfolio id.
 */
internal object VimeoUrlPatternHolder : Lambda<Pattern>(0), Function0<Pattern> {

    /**
     * A new Pattern is compiled on each call. The id parts may be empty, so
     * "player.vimeo.com/video/?h=&portfolio_id=" also matches.
     */
    override fun invoke(): Pattern {
        return Pattern.compile(
            "player\\.vimeo\\.com\\/video\\/[0-9a-zA-Z]*\\?h=[0-9a-zA-Z]*&portfolio_id=[0-9a-zA-Z]*"
        )
    }
}
