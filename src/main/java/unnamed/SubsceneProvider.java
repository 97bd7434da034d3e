/*
 * Implements SubtitleProvider for the Subscene source as a lazily created singleton. search
 * delegates to a new SubsceneSearcher, resolveDownload to a new SubsceneParser, and download to
 * SubtitleFileWriter.save. IOExceptions from the first two are wrapped in SubtitleSearchException,
 * so callers handle only the interface's exceptions.
 */
package unnamed;

import com.bratavex.media.subtitlesapi.SubtitleOption;
import com.bratavex.media.subtitlesapi.SubtitleProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SubsceneProvider implements SubtitleProvider {
    private static SubsceneProvider instance = null;

    private SubsceneProvider() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static final SubsceneProvider getInstance() {
        if (instance == null) {
            instance = new SubsceneProvider();
        }
        return instance;
    }

    @Override // com.bratavex.media.subtitlesapi.SubtitleProvider
    public File download(SearchContext searchContext, SubtitlesDownloadInfo subtitlesDownloadInfo, File file) throws SubtitleFileException {
        return SubtitleFileWriter.save(searchContext, subtitlesDownloadInfo, file);
    }

    @Override // com.bratavex.media.subtitlesapi.SubtitleProvider
    public SubtitlesDownloadInfo resolveDownload(SearchContext searchContext, SubtitleOption subtitleOption) throws SubtitleException {
        try {
            // A fresh parser for each call, so no parser state carries over between resolves.
            return new SubsceneParser().fetchSubtitle(searchContext, subtitleOption);
        } catch (IOException e) {
            throw new SubtitleSearchException(e);
        }
    }

    @Override // com.bratavex.media.subtitlesapi.SubtitleProvider
    public List<SubtitleOption> search(SubtitleContext subtitleContext, SearchContext searchContext, SearchQuery searchQuery) throws SubtitleException {
        try {
            return new SubsceneSearcher().search(searchContext, searchQuery);
        } catch (IOException e) {
            throw new SubtitleSearchException(e);
        }
    }
}
