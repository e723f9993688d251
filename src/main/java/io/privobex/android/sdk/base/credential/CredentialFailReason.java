package io.privobex.android.sdk.base.credential;

/**
 * Why a credential validation failed.
 */
public enum CredentialFailReason {
    /*** Credential.setContext was never called. */
    NO_CONTEXT,
    /*** The app's manifest has no non-empty credential meta-data. */
    NO_CREDENTIAL
}
