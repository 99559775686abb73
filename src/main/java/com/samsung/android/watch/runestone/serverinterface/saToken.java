package com.samsung.android.watch.runestone.serverinterface;

/**
 * The Samsung account access token with its user id and API server url. mSaTokenCreatedTime is
 * when the token was issued and mSaTokenExpiresTime how long it lives from then, both in
 * milliseconds, so the token expires at their sum; zeroed times read as expired.
 */
public class saToken {
    public String mSaToken = "";
    public String mSaUserID = "";
    public String mSaApiServerUrl = "";
    public long mSaTokenExpiresTime = 0;
    public long mSaTokenCreatedTime = 0;

    public String getMSaToken() {
        return mSaToken;
    }

    public void setMSaToken(String token) {
        mSaToken = token;
    }

    public void setMSaUserID(String userId) {
        mSaUserID = userId;
    }

    public void setMSaApiServerUrl(String apiServerUrl) {
        mSaApiServerUrl = apiServerUrl;
    }

    public void setMSaTokenExpiresTime(long expiresTime) {
        mSaTokenExpiresTime = expiresTime;
    }

    public void setMSaTokenCreatedTime(long createdTime) {
        mSaTokenCreatedTime = createdTime;
    }

    /**
     * A token is valid when one is held; whether it has expired is told by isTokenExpired.
     */
    public boolean isTokenValid() {
        return mSaToken != null && !mSaToken.isEmpty();
    }

    public boolean isTokenExpired() {
        return System.currentTimeMillis() >= mSaTokenCreatedTime + mSaTokenExpiresTime;
    }

    /**
     * Zeroes both times, so the token reads as expired until new times are set.
     */
    public void forceTokenExpired() {
        mSaTokenExpiresTime = 0;
        mSaTokenCreatedTime = 0;
    }

    public void clearValue() {
        mSaToken = "";
        mSaUserID = "";
        mSaApiServerUrl = "";
        mSaTokenExpiresTime = 0;
        mSaTokenCreatedTime = 0;
    }
}
