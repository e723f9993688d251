/*
 * Defines the string keys under which video counts, account id and public flag are stored in
 * metadata bundles.
 */
package io.privobex.android.sdk.media;

public interface VideoCustomMetadata {
    String CUSTOM_METADATA_VIEWS_COUNT = "VIEWS_COUNT";
    String CUSTOM_METADATA_VIEWERS_COUNT = "VIEWERS_COUNT";
    String CUSTOM_METADATA_ACCOUNT = "ACCOUNT_ID";
    String CUSTOM_METADATA_IS_PUBLIC = "IS_PUBLIC";
}
