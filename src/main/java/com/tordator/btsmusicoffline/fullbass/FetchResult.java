package com.tordator.btsmusicoffline.fullbass;

/**
 * What a fetch ended with: the local file of the uri, or no path when it failed.
 */
public class FetchResult {

    final String uri;
    final String path;

    FetchResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }

}
