package com.rensatro.xjd.bean;

/**
 * A chosen feedback photo: its local path, the name it is uploaded under, and whether its upload failed.
 */
public class PushImgBean {
    private String path;
    private String fileName;
    private boolean pushFailed;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isPushFailed() {
        return pushFailed;
    }

    public void setPushFailed(boolean pushFailed) {
        this.pushFailed = pushFailed;
    }
}
