/*
 * Searches OpenSubtitles through a Retrofit service and turns each JSON result into a
 * SubtitleOption. The constructor refuses null credentials and builds the Retrofit client once
 * from the static baseUrl. search() turns the query into a string via OpenSubtitlesQuery, sends it
 * with the credentials' user agent, treats any status other than 200 as failure, and maps the
 * results. Every failure reaches the caller as a SubtitleSearchException.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.bratavex.media.subtitlesapi.ProviderType;
import com.bratavex.media.subtitlesapi.SubtitleOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Subtitles provider for opensubtitles.org.
 */
public class OpenSubtitlesProvider implements SubtitleProvider {

    private final OpenSubtitlesCredentials credentials;
    private OpenSubtitlesApi service;
    private Retrofit retrofit;

    private static final String TAG = OpenSubtitlesProvider.class.getSimpleName();
    /** The search endpoint; tests point it at a local server. */
    public static String baseUrl = "https://rest.opensubtitles.org/search/";

    public OpenSubtitlesProvider(OpenSubtitlesCredentials credentials) throws MissingCredentialsException {
        if (credentials == null) {
            throw new MissingCredentialsException("Credentials must be supplied");
        }
        this.credentials = credentials;
        initRetrofit();
    }

    private List<SubtitleOption> toSubtitles(List<OpenSubtitlesResult> osResults) {
        // Keeps result order. The display name is the release name, falling back to the movie name
        // when the release name is null or empty.
        List<SubtitleOption> subList = new ArrayList<>();
        for (OpenSubtitlesResult osResult : osResults) {
            SubtitleOption sub = SubtitleOption.createFull(ProviderType.OPENSUBTITLES,
                    osResult.getMovieHash(), osResult.getMovieByteSize(), TextUtils.isEmpty(osResult.getReleaseName()) ?
                            osResult.getMovieName() : osResult.getReleaseName(),
                    osResult.getMovieKind(), osResult.getMovieYear(), osResult.getSeriesEpisode(),
                    osResult.getSeriesSeason(), osResult.getLanguage(), osResult.getDownloadLink(),
                    osResult.getFileName(), osResult.getFormat(), osResult.getSize(),
                    osResult.getDownloadCount());
            subList.add(sub);
        }
        return subList;
    }

    private void initRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(OpenSubtitlesApi.class);
    }

    private List<OpenSubtitlesResult> fetchResults(SearchQuery searchQuery) throws IOException, HttpStatusException {
        final String query = OpenSubtitlesQuery.buildQuery(searchQuery);
        // execute() runs the call synchronously on the calling thread, so this must not be called
        // from the Android main thread.
        Response<List<OpenSubtitlesResult>> response =
                service.search(credentials.getUserAgent(), query)
                        .execute();
        final int statusCode = response.code();
        Log.i(TAG, "Got response from opensubtitles.org " + statusCode);
        // Only exactly 200 counts as success; e.g. a 204 or a 301 also throws HttpStatusException
        // carrying the response's status text.
        if (statusCode != 200) {
            throw new HttpStatusException(statusCode, response.message());
        }
        List<OpenSubtitlesResult> osResults = response.body();
        Log.i(TAG, "Opensubtitles subtitles were obtained");
        return osResults;
    }

    @Override
    public List<SubtitleOption> search(SearchQuery searchQuery) throws SubtitleException {
        try {
            List<OpenSubtitlesResult> osResults = fetchResults(searchQuery);
            return toSubtitles(osResults);
        } catch (Exception e) {
            Log.w(TAG, "Error searching ", e);
            throw new SubtitleSearchException(e);
        }
    }

    @Override
    public boolean accepts(OpenSubtitlesCredentials credentials) {
        return false;
    }
}
