package com.valtator.ahlibrary.entity;

/**
 * Selects the URL set; the tests pass RELEASE to setUrlTypeAndUrls.
 */
public enum UrlType {
    DEBUG, RELEASE
}
