package unnamed;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * The OpenSubtitles REST search: GET {base}/{criteria}, the criteria being path segments such as
 * "moviehash-.../sublanguageid-eng". The service identifies the application by X-User-Agent.
 */
public interface OpenSubtitlesApi {
    @GET("{query}")
    Call<List<OpenSubtitlesResult>> search(@Header("X-User-Agent") String userAgent,
                                           @Path(value = "query", encoded = true) String query);
}
