/*
 * Immutable record of what is needed to fetch one subtitle file: the originating SubtitleOption
 * plus its URL, file name, format, size and download count. Instances come only from the two
 * static factories: create for a filled record and createEmpty for one that holds just the option.
 */
package unnamed;

import com.bratavex.media.subtitlesapi.ProviderType;
import com.bratavex.media.subtitlesapi.SubtitleFormat;
import com.bratavex.media.subtitlesapi.SubtitleOption;

public class SubtitlesDownloadInfo {
    private final SubtitleOption option;
    private final String downloadUrl;
    private final String fileName;
    private final SubtitleFormat format;
    private final int fileSize;
    private final int downloadCount;

    private SubtitlesDownloadInfo(SubtitleOption subtitleOption, String downloadUrl, String fileName, SubtitleFormat subtitleFormat, int fileSize, int downloadCount) {
        this.option = subtitleOption;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.format = subtitleFormat;
        this.fileSize = fileSize;
        this.downloadCount = downloadCount;
    }

    public static final SubtitlesDownloadInfo create(SubtitleOption subtitleOption, String downloadUrl, String fileName, SubtitleFormat subtitleFormat, int fileSize, int downloadCount) {
        return new SubtitlesDownloadInfo(subtitleOption, downloadUrl, fileName, subtitleFormat, fileSize, downloadCount);
    }

    /**
     * URL, file name and format are null and both counts are 0, so hasFileName returns false for
     * such a record.
     */
    public static final SubtitlesDownloadInfo createEmpty(SubtitleOption subtitleOption) {
        return new SubtitlesDownloadInfo(subtitleOption, null, null, null, 0, 0);
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getFileName() {
        return this.fileName;
    }

    public SubtitleFormat getFormat() {
        return this.format;
    }

    /**
     * Returns false for null, empty or whitespace-only names. For example, "  " trims to "" and
     * counts as absent.
     */
    public boolean hasFileName() {
        String name = this.fileName;
        return (name == null || name.trim().equals("")) ? false : true;
    }

    public SubtitleOption getOption() {
        return this.option;
    }

    /**
     * Delegates to the option, so a record built with a null option throws NullPointerException
     * here.
     */
    public ProviderType getProvider() {
        return this.option.getProvider();
    }

    @Override
    public String toString() {
        return "SubtitlesDownloadInfo{option=" + this.option + ", downloadUrl='" + this.downloadUrl + "', format="
                + this.format + ", fileName=" + this.fileName + ", fileSize=" + this.fileSize + ", downloadCount="
                + this.downloadCount + "}";
    }
}
