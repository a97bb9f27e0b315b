/*
 * Gives the OSS SDK a federation token built from a JSON reply passed in at construction. Each
 * request for a token reads the same stored object again.
 */
package com.rensatro.xjd.ui.impl;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import org.json.JSONObject;

/**
 * OSS credentials taken from the upload token reply: accessKeyId, accessKeySecret, securityToken, expiration (GMT).
 */
public class OSSAuthCredentialsProvider extends OSSFederationCredentialProvider {
    private JSONObject object;

    public OSSAuthCredentialsProvider(JSONObject object) {
        this.object = object;
    }

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        String ak = object.optString("accessKeyId");
        // accessKeyId is the only field checked. If it is missing or empty, the call fails with a
        // ClientException instead of building an empty token.
        if (ak.isEmpty()) {
            throw new ClientException("no OSS credentials in the token reply");
        }
        return new OSSFederationToken(ak, object.optString("accessKeySecret"),
                object.optString("securityToken"), object.optString("expiration"));
    }
}
