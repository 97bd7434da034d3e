/*
 * Entry point for subtitle searches and downloads across providers, returning RxJava Singles that
 * do their work on the io scheduler. search sends one query to every connection, gathers all
 * options into one list and wraps it in a SortedSubtitleList ranked by SubtitleOptionComparator. A
 * chosen option then goes through requestDownloadLink to get download info, and that info goes
 * through download to get the file. Each public method checks its arguments and picks the provider
 * before building the Single, so those errors are thrown at call time rather than emitted.
 */
package com.bratavex.media.subtitlesapi;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import unnamed.MissingCredentialsException;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import unnamed.SearchContext;
import unnamed.SubtitleSearchConnection;
import unnamed.SearchQuery;
import io.reactivex.Single;
import unnamed.SortedSubtitleList;
import unnamed.SubsceneProvider;
import unnamed.SubtitleException;
import unnamed.SubtitleFileException;
import unnamed.SubtitleService;
import unnamed.SubtitlesDownloadInfo;

public class SubtitleSearchService {
    private static final String TAG = "a";

    private static final void checkConnections(Set<SubtitleSearchConnection> connections) throws MissingCredentialsException {
        if (connections == null || connections.isEmpty()) {
            throw new MissingCredentialsException("Connection must be supplied");
        }
    }

    private static final void checkSearchCriteria(SearchQuery query) throws MissingCredentialsException {
        if (query == null) {
            throw new MissingCredentialsException("Search Criteria must be supplied");
        }
    }

    private static final void checkDownload(SubtitlesDownloadInfo download) throws MissingDownloadException {
        if (download == null) {
            throw new MissingDownloadException();
        }
    }

    private static final void checkOption(SubtitleOption subtitleOption) throws MissingOptionException {
        if (subtitleOption == null) {
            throw new MissingOptionException();
        }
    }

    /**
     * Maps a provider type to that provider's shared instance. A null source fails in the switch
     * with a NullPointerException before any case is tried.
     */
    @NonNull
    private static final SubtitleProvider providerFor(ProviderType source) throws MissingCredentialsException {

        switch (source) {
            case OPENSUBTITLES:
                return SubtitleService.getInstance();
            case SUBSCENE:
                return SubsceneProvider.getInstance();
            default:
                // Reached only by a ProviderType constant that has no case here.
                throw new MissingCredentialsException("Provider not configured: " + source);
        }
    }

    /**
     * Downloads the specified {@link SubtitlesDownloadInfo} into the specified {@link File}.
     */
    @NonNull
    public static final Single<File> download(@NonNull SearchContext searchContext, @NonNull final SubtitlesDownloadInfo option, @NonNull final File destFile) throws SubtitleException {

        // This log runs before the null check, so a null download is logged as null and then fails
        // in checkDownload.
        Log.i(TAG, "Request to Download: " + option);

        checkDownload(option);

        final SubtitleProvider subtitleProvider = providerFor(option.getProvider());

        // fromCallable defers the provider call until subscription, so nothing is downloaded if
        // the Single is never subscribed.
        Single<File> observable = Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws SubtitleFileException {

                Log.i(TAG, "Downloading: " + option);

                // A SubtitleFileException thrown here reaches the subscriber as an error.
                File subtitleFile = subtitleProvider.download(searchContext, option, destFile);

                Log.i(TAG, "Subtitles were written to File: " + subtitleFile.getAbsolutePath());

                return subtitleFile;
            }
        }).subscribeOn(Schedulers.io());

        return observable;
    }

    /**
     * Requests the download link of the specified {@link SubtitleOption}
     */
    @NonNull
    public static final Single<SubtitlesDownloadInfo> requestDownloadLink(@NonNull final SearchContext context, @NonNull final SubtitleOption option) throws SubtitleException {

        checkOption(option);

        final SubtitleProvider subtitleProvider = providerFor(option.getProvider());

        // Runs resolveDownload on an io thread when subscribed; provider errors arrive as the
        // Single's error.
        Single<SubtitlesDownloadInfo> observable = Single.fromCallable(new Callable<SubtitlesDownloadInfo>() {
            @Override
            public SubtitlesDownloadInfo call() throws SubtitleException {

                return subtitleProvider.resolveDownload(context, option);
            }
        }).subscribeOn(Schedulers.io());

        return observable;
    }

    /**
     * Search all providers in the specified {@link Set} of {@link SubtitleSearchConnection} objects
     * using the information in {@link SearchQuery}
     */
    @NonNull
    public static final Single<SortedSubtitleList> search(@NonNull Set<SubtitleSearchConnection> connections, @NonNull final SearchQuery searchQuery) throws SubtitleException {

        // Both checks throw MissingCredentialsException, even when the query is what is missing.
        checkConnections(connections);
        checkSearchCriteria(searchQuery);

        // flatMap subscribes to one callable per connection. With no scheduler on the inner
        // sources, they run one after another on the io thread chosen by subscribeOn below.
        Observable<List<SubtitleOption>> subtitleOptions = Observable.fromIterable(connections)
                .flatMap(new Function<SubtitleSearchConnection, ObservableSource<List<SubtitleOption>>>() {
                    @Override
                    public ObservableSource<List<SubtitleOption>> apply(final SubtitleSearchConnection context) throws Exception {

                        return Observable.fromCallable(new Callable<List<SubtitleOption>>() {
                            @Override
                            public List<SubtitleOption> call() throws Exception {

                                // Any failure, including an unconfigured provider, is logged and
                                // turned into an empty list, so one failing provider does not fail
                                // the whole search.
                                try {
                                    SubtitleProvider subtitleProvider = providerFor(context.getSource());

                                    Log.i(TAG, "Going to search subtitles with provider " + context.getSource());

                                    List<SubtitleOption> list = subtitleProvider.search(context.getCredentials(), context.getSession(), searchQuery);

                                    // A null result counts as no options.
                                    if (list != null) return list;

                                } catch (Exception ex) {
                                    Log.w(TAG, "Exception searching for subtitles ", ex);
                                }

                                return Collections.emptyList();
                            }
                        });
                    }
                });

        // reduceWith makes a fresh list for each subscription, so subscribing twice does not mix
        // the results of both runs.
        return subtitleOptions
                .reduceWith(new Callable<ArrayList<SubtitleOption>>() {
                    @Override
                    public ArrayList<SubtitleOption> call() throws Exception {
                        return new ArrayList<SubtitleOption>();
                    }
                }, new BiFunction<ArrayList<SubtitleOption>, List<SubtitleOption>, ArrayList<SubtitleOption>>() {
                    @Override
                    public ArrayList<SubtitleOption> apply(ArrayList<SubtitleOption> options1, List<SubtitleOption> options2) throws Exception {

                        // Appends each provider's list to the accumulator in the order the lists
                        // arrive.
                        options1.addAll(options2);
                        return options1;
                    }
                }).map(new Function<ArrayList<SubtitleOption>, SortedSubtitleList>() {
                    @Override
                    public SortedSubtitleList apply(ArrayList<SubtitleOption> subtitleOptions) throws Exception {

                        // The comparator is built from the same query, so hash and size matches
                        // are judged against what was searched.
                        return new SortedSubtitleList(subtitleOptions, new SubtitleOptionComparator(searchQuery));
                    }
                }).subscribeOn(Schedulers.io());
    }


}
