package com.utils.module.packageinterface;

/**
 * Told when a CountDownUtils countdown reaches zero.
 */
public interface OutTimeListener {
    void onTimeCountEnd();
}
