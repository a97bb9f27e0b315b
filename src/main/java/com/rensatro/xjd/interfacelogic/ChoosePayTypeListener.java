/*
 * Callback that reports the chosen pay type together with an aliData string.
 */
package com.rensatro.xjd.interfacelogic;

import com.rensatro.xjd.bean.PayTypeBean;

public interface ChoosePayTypeListener {
    void choosePayType(PayTypeBean payTypeBean, String aliData);
}
