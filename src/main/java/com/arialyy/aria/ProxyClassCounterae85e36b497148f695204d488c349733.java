/*
 * Keeps a map from task kind to a set of class names, filled once in the constructor with a single
 * service class under "download". Each getter reads the map by key, so the upload, group and
 * group-sub getters return null because nothing is stored under those keys.
 */
package com.arialyy.aria;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ProxyClassCounterae85e36b497148f695204d488c349733 {
  private Map<String,Set<String>> typeMapping = new HashMap<>();

  public ProxyClassCounterae85e36b497148f695204d488c349733() {
    Set<String> set = new HashSet<>();
    set.add("com.rensatro.xjd.ui.service.DownLoadService");
    typeMapping.put("download",set);
  }

  public final Set<String> getDownloadCounter() {
    return typeMapping.get("download");
  }

  public final Set<String> getUploadCounter() {
    return typeMapping.get("upload");
  }

  public final Set<String> getDownloadGroupCounter() {
    return typeMapping.get("downloadGroup");
  }

  public final Set<String> getDownloadGroupSubCounter() {
    return typeMapping.get("downloadGroupSub");
  }
}
