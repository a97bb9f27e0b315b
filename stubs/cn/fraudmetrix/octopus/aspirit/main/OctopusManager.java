// Stand-in for the Octopus (Mohe) operator-data SDK (not served): keeps the partner code and key it is given.
package cn.fraudmetrix.octopus.aspirit.main;

import android.content.Context;

public class OctopusManager {
    private static final OctopusManager INSTANCE = new OctopusManager();
    private Context mContext;
    private String mPartnerCode;
    private String mPartnerKey;

    public static OctopusManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String partnerCode, String partnerKey) {
        mContext = context;
        mPartnerCode = partnerCode;
        mPartnerKey = partnerKey;
    }
}
