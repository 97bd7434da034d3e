/*
 * Implements SubtitleProvider as a lazily created singleton that searches through the backend held
 * in the provider field. Each search first rebuilds credentials from the SubtitleContext in
 * initProvider, then delegates to whichever backend that step leaves in place. resolveDownload
 * makes no request: it copies the option's own download URL, file name, format, size and count
 * into a SubtitlesDownloadInfo. download writes the file through SubtitleFileWriter.
 */
package unnamed;

import com.bratavex.media.subtitlesapi.SubtitleOption;
import com.bratavex.media.subtitlesapi.SubtitleProvider;

import java.io.File;
import java.util.List;

public class SubtitleService implements SubtitleProvider {
    private static SubtitleService instance = null;
    /**
     * Shared by all searches through the singleton. It is null until initProvider first runs,
     * which search always does before using it.
     */
    private unnamed.SubtitleProvider provider;

    private SubtitleService() {
    }

    /**
     * A new OpenSubtitlesProvider is built when none exists yet, or when the current backend
     * accepts the new credentials. Otherwise the existing backend is kept.
     * MissingCredentialsException propagates to search.
     */
    private void initProvider(SubtitleContext subtitleContext) throws MissingCredentialsException {
        OpenSubtitlesCredentials credentials = new OpenSubtitlesCredentials(subtitleContext);
        // Read into a local so the null test and the accepts call both see the same object.
        unnamed.SubtitleProvider backend = this.provider;
        if (backend == null || backend.accepts(credentials)) {
            this.provider = new OpenSubtitlesProvider(credentials);
        }
    }

    public static final SubtitleService getInstance() {
        if (instance == null) {
            instance = new SubtitleService();
        }
        return instance;
    }

    @Override // com.bratavex.media.subtitlesapi.SubtitleProvider
    public File download(SearchContext searchContext, SubtitlesDownloadInfo subtitlesDownloadInfo, File file) throws SubtitleFileException {
        return SubtitleFileWriter.save(searchContext, subtitlesDownloadInfo, file);
    }

    @Override // com.bratavex.media.subtitlesapi.SubtitleProvider
    public SubtitlesDownloadInfo resolveDownload(SearchContext searchContext, SubtitleOption subtitleOption) throws SubtitleException {
        return SubtitlesDownloadInfo.create(subtitleOption, subtitleOption.getDownloadUrl(), subtitleOption.getFileName(), subtitleOption.getFormat(), subtitleOption.getSize(), subtitleOption.getDownloadCount());
    }

    @Override // com.bratavex.media.subtitlesapi.SubtitleProvider
    public List<SubtitleOption> search(SubtitleContext subtitleContext, SearchContext searchContext, SearchQuery searchQuery) throws SubtitleException {
        initProvider(subtitleContext);
        return this.provider.search(searchQuery);
    }
}
