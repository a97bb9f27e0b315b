/*
 * Manages up to four feedback photos from picking through upload. Picked paths are processed one
 * at a time by scaleView, which compresses large files with Luban, names each photo from a prefix
 * plus a running counter, and adds a PushImgBean to mPathList for ChoosePhotoAdapter to show.
 * setAdapter and one of setQiNiuTokenObject or initAliyunoss must run before photos are added,
 * because adding uses both the adapter and the name prefix. sendImg or sendImgByAliyun then starts
 * one upload per photo and counts completions down in sendImgNum. When the count reaches zero, the
 * comma-joined names go to the listener unless an upload failed; the Simple methods re-send one
 * photo and only update its failed flag.
 */
package com.rensatro.xjd.ui.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.rensatro.xjd.adapter.ChoosePhotoAdapter;
import com.rensatro.xjd.bean.PushImgBean;
import com.utils.module.FileSizeUtil;
import com.utils.module.StringUtils;
import com.utils.module.android.ToastUtil;

import java.io.File;
import java.util.ArrayList;

import me.iwf.photopicker.PhotoPicker;

import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import view.dialogloading.LoadingDialog;

/**
 * 意见反馈页面回调实现
 */

public class FeedBackImpl {
    /**
     * Running number appended to the file-name prefix. It only grows, so a deleted photo's number
     * is not reused. With prefix fb_ the first two photos become fb_1.png and fb_2.png; after
     * deleting one, the next photo is fb_3.png.
     */
    private int imgCountFlag;
    /**
     * Uploads of the current batch still waiting for a callback. It is set to the list size when a
     * batch starts and lowered by one in every completion, whether it succeeded or failed.
     */
    private int sendImgNum;
    private Activity mActivity;
    private ChoosePhotoAdapter mAdapter;
    /**
     * Photos in display order. The adapter is given this same list, and the upload callbacks keep
     * each failed bean at its index.
     */
    private ArrayList<PushImgBean> mPathList;
    /**
     * The add-photo view, hidden once four photos are held.
     */
    private View ll_addView;
    private LoadingDialog mLoadingDialog;
    /**
     * True while a picked batch is still being compressed and added; false once the last photo is
     * added or dropped.
     */
    private boolean isAddViewing;
    private String path;
    /**
     * Prefix taken from the imageName field of the JSON object passed to setQiNiuTokenObject or
     * initAliyunoss.
     */
    private String mBaseFileName;
    private OSS oss;
    private String bucket;

    private PushImgListener mListener;

    private String qiniuToken;
    private Configuration config;

    /**
     * Qiniu uploader built once from config; every Qiniu upload in this class goes through it.
     */
    private UploadManager uploadManager;

    public FeedBackImpl(Activity activity, View addView, LoadingDialog dialog){
        ll_addView = addView;
        mActivity = activity;
        mLoadingDialog = dialog;
        mPathList = new ArrayList<>();

        // 524288 bytes is 512 KiB per chunk and 1024*1024 is 1 MiB, so files larger than 1 MiB are
        // uploaded in 512 KiB pieces.
        config = new Configuration.Builder()
                .chunkSize(524288)  // 分片上传时，每片的大小
                .putThreshhold(1024*1024)  // 启用分片上传阀值
                .connectTimeout(10) // 链接超时(秒)
                .useHttps(true)  // 是否使用https上传域名
                .responseTimeout(60) // 服务器响应超时(秒)
                .zone(FixedZone.zone0)
                .build();

        uploadManager = new UploadManager(config);
    }

    public void setAdapter(ChoosePhotoAdapter adapter){
        mAdapter = adapter;
    }

    /**
     * Opens the picker for the slots that are still free.
     */
    public void addPhoto() {
        showOptions(mPathList.size());
    }

    /**
     * 拍摄处理
     * @param childCount
     */
    public void showOptions(final int childCount) {
        // The limit is four minus the photos already held. With one photo the picker is allowed
        // three more; with four it is allowed zero.
        int mCount = 4 - childCount;
        PhotoPicker.builder().checkPermission(mActivity,mCount);
    }

    /**
     * 图片处理
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void afterChoosePhoto(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Results with any other request code, or a result code other than RESULT_OK, are
            // ignored.
            if (requestCode == 233||requestCode == 666) {
                if (data != null) {
                    // The log's photos.get(0) needs at least one selected path, so an empty list
                    // throws here.
                    final ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    Log.d("photos",photos.get(0)+","+Uri.parse(photos.get(0)));
                    isAddViewing = true;
                    mLoadingDialog.setMessage("压缩中...");
                    // Processing begins at index 0. scaleView moves on to each later photo itself
                    // once the current one has been added.
                    scaleView(photos,0);
                }
                Log.e("failedImgG", "------------------------");
            }
        }
    }

    /**
     * Handles the photo at position. A file over 400 in FileSizeUtil unit type 2 is compressed,
     * and this method is re-entered at the same position with the smaller file. Otherwise the
     * photo is added to mPathList and processing steps to position + 1. Each step starts only
     * after the previous one finishes, so photos are added in pick order.
     */
    private void scaleView(final ArrayList<String> photos,final int position){
        path = photos.get(position);
        if(FileSizeUtil.getFileOrFilesSize(path,2)>400){
            // Shown only for large files; small ones are added without the loading dialog.
            if (mLoadingDialog != null&&!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
            Luban.get(mActivity).load(new File(path))
                    .putGear(3)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // The compressed file replaces the original at the same index and is
                            // size-checked again, so a file still over the limit is compressed
                            // once more.
                            photos.set(position, file.toString());
                            scaleView(photos,position);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The photo that can't be compressed is left out; the rest go on.
                            ToastUtil.showToast(mActivity, "图片压缩失败~");
                            // Removing shifts the later photos down, so the same position now
                            // names the next one. When none is left, the dialog closes and
                            // processing ends.
                            photos.remove(position);
                            if (position < photos.size()) {
                                scaleView(photos, position);
                            } else {
                                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                }
                                isAddViewing = false;
                            }
                        }
                    }).launch();
        }else {
            photos.set(position,path);
            PushImgBean bean = new PushImgBean();
            bean.setPath(path);
            // The counter rises before it is used, so numbering starts at 1.
            imgCountFlag+=1;
            bean.setFileName(mBaseFileName+imgCountFlag+".png");
            mPathList.add(bean);
            notifyView();

            // Closed after every added photo; the next large file shows it again.
            if (mLoadingDialog != null&&mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            // A position at or past the last index ends the batch.
            if(position>=photos.size()-1){
                isAddViewing = false;
            }else{
                int tempPosition;
                if((position+1)>=photos.size()){
                    tempPosition = photos.size()-1;
                }else{
                    tempPosition = position+1;
                }
                // An empty path stops processing, and the photos after it are not added.
                if(StringUtils.isEmpty(photos.get(tempPosition))){
                    isAddViewing = false;
                }else{
                    scaleView(photos,tempPosition);
                }
            }
        }
    }

    /**
     * 刷新
     */
    private void notifyView() {
        // Visibility follows the list size: at four or more photos the add view is gone, and below
        // four it shows again.
        mAdapter.setList(mPathList);
        if (mPathList.size() >= 4) {
            ll_addView.setVisibility(View.GONE);
        } else {
            ll_addView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 删除
     *
     * @param position
     */
    public void deleteView(int position) {
        // position is an index into mPathList, and an out-of-range value throws
        // IndexOutOfBoundsException. After the removal, notifyView can make the add view visible
        // again.
        mPathList.remove(position);
        mAdapter.setList(mPathList);
        mAdapter.notifyDataSetChanged();
        notifyView();
    }

    /**
     * 上传图片
     *
     */
    public void startPush(){
        // The counter is set to the full list size before the first upload starts, so the
        // countdown covers every photo. Each upload is started with its index so that a failure
        // can keep the bean in place.
        if (mLoadingDialog != null&&!mLoadingDialog.isShowing()) {
            mLoadingDialog.setMessage("提交中...");
            mLoadingDialog.show();
        }
        sendImgNum = mPathList.size();
        for(int i = 0;i<mPathList.size();i++){
            PushImgBean bean = mPathList.get(i);
            startSendEach(i,bean);
        }
    }

    /**
     * 使用阿里云上传
     */
    public void startPushByAliyun(){
        // Same countdown setup as startPush, but every photo goes to OSS through asyncPutImage.
        if (mLoadingDialog != null&&!mLoadingDialog.isShowing()) {
            mLoadingDialog.setMessage("提交中...");
            mLoadingDialog.show();
        }
        sendImgNum = mPathList.size();
        for(int i = 0;i<mPathList.size();i++){
            PushImgBean bean = mPathList.get(i);
            asyncPutImage(i,bean);
        }
    }

    /**
     * 采用阿里云异步上传
     * @param position
     * @param bean
     */
    public void asyncPutImage(final int position,final PushImgBean bean) {
        // A photo with an empty file name or a missing local file is only logged, and no upload is
        // started for it.
        if (bean.getFileName().equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
        }else{
            File file = new File(bean.getPath());
            if (!file.exists()) {
                Log.w("AsyncPutImage", "FileNotExist");
                Log.w("LocalFile", bean.getPath());
            }else{
                // The object key in the bucket is the generated file name, so the names passed to
                // the listener match the stored objects.
                PutObjectRequest put = new PutObjectRequest(bucket, bean.getFileName(), bean.getPath());
                // Wrapped by onMain so that the callback body runs on the main thread.
                oss.asyncPutObject(put, onMain(new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.d("PutObject", "UploadSuccess");
                        Log.d("ETag", result.getETag());
                        Log.d("RequestId", result.getRequestId());
                        // A success clears the flag left by an earlier failed batch.
                        bean.setPushFailed(false);
                        mAdapter.notifyDataSetChanged();
                        // 标记当前图片上传完毕
                        sendImgNum -= 1;
                        // 判断是否全部上传完毕
                        if(sendImgNum==0){
                            //拼接上传图片信息
                            String imgUrl = "";
                            PushImgBean beanTemp;
                            boolean isPushSuccess = true;
                            // Joins every file name with commas; for example, fb_1.png and
                            // fb_2.png give fb_1.png,fb_2.png. Meanwhile isPushSuccess turns false
                            // if any bean is still marked failed.
                            for(int i= 0;i<mPathList.size();i++){
                                beanTemp = mPathList.get(i);
                                isPushSuccess = isPushSuccess && !beanTemp.isPushFailed();
                                if(i==(mPathList.size()-1)){
                                    imgUrl += beanTemp.getFileName();
                                }else{
                                    imgUrl += beanTemp.getFileName()+",";
                                }
                            }

                            // If any upload failed, the listener is not called. The failed beans
                            // stay flagged for the adapter and for the single-photo methods.
                            if(isPushSuccess){
                                // 回调上传图片信息
                                mListener.afterPushImg(imgUrl);
                            }else{
                                ToastUtil.showToast(mActivity,"图片上传失败~");
                            }

                            if (mLoadingDialog != null&&mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }else{
                            // Uploads remain, so the loading dialog is shown again if it was
                            // closed.
                            if (mLoadingDialog != null&&!mLoadingDialog.isShowing()) {
                                mLoadingDialog.show();
                            }
                        }
                    }
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        if (clientException != null) {
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }

                        // 标记当前图片上传完毕
                        sendImgNum -= 1;
                        // Flagging the bean and re-inserting it at position keeps the failed photo
                        // at the slot it was uploaded from. With three photos, a failure at
                        // position 1 leaves it at index 1.
                        bean.setPushFailed(true);
                        mPathList.remove(bean);
                        mPathList.add(position,bean);
                        mAdapter.notifyDataSetChanged();

                        // 判断是否全部上传完毕
                        if (sendImgNum == 0) {
                            //拼接上传图片信息
                            String imgUrl = "";
                            PushImgBean beanTemp;
                            boolean isPushSuccess = true;
                            for (int i = 0; i < mPathList.size(); i++) {
                                beanTemp = mPathList.get(i);
                                isPushSuccess = isPushSuccess && !beanTemp.isPushFailed();
                                if (i == (mPathList.size() - 1)) {
                                    imgUrl += beanTemp.getFileName();
                                } else {
                                    imgUrl += beanTemp.getFileName() + ",";
                                }
                            }

                            if(isPushSuccess){
                                // 回调上传图片信息
                                mListener.afterPushImg(imgUrl);
                            }else{
                                ToastUtil.showToast(mActivity,"图片上传失败~");
                            }

                            if (mLoadingDialog != null&&mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }else{
                            if (mLoadingDialog != null&&!mLoadingDialog.isShowing()) {
                                mLoadingDialog.show();
                            }
                        }
                    }
                }));
            }
        }
    }

    /**
     * OSS calls back on its own threads; the callbacks update the list and toast, so they run on
     * the main thread.
     */
    private OSSCompletedCallback<PutObjectRequest, PutObjectResult> onMain(
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        return new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(final PutObjectRequest request, final PutObjectResult result) {
                mActivity.runOnUiThread(() -> callback.onSuccess(request, result));
            }

            @Override
            public void onFailure(final PutObjectRequest request, final ClientException c, final ServiceException s) {
                mActivity.runOnUiThread(() -> callback.onFailure(request, c, s));
            }
        };
    }

    /**
     * 开始发送
     * @param position
     * @param bean
     */
    private void startSendEach(final int position,final PushImgBean bean){
        // qiniuToken must be set through setQiNiuTokenObject before uploading.
        uploadManager.put(bean.getPath(), bean.getFileName(), qiniuToken,
                new UpCompletionHandler() {
                    // Qiniu completion for one batch image, called with the key, the response info
                    // and the JSON body.
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        // Counted down before the result check, so failures also move the batch
                        // toward completion.
                        sendImgNum -= 1;
                        if (info.isOK()) {
                            // A success clears the flag left by an earlier failed batch.
                            bean.setPushFailed(false);
                            mAdapter.notifyDataSetChanged();
                            Log.i("qiniu", "Upload Success");
                        } else {
                            Log.i("qiniu", "Upload Fail");
                            // A failed bean is flagged and put back at its original index, as in
                            // the OSS path.
                            bean.setPushFailed(true);
                            mPathList.remove(bean);
                            mPathList.add(position,bean);
                            mAdapter.notifyDataSetChanged();
                        }
                        // Same join and success check as the OSS callbacks: the listener gets the
                        // comma-separated names only if no bean is flagged failed.
                        if(sendImgNum==0){
                            //拼接上传图片信息
                            String imgUrl = "";
                            PushImgBean beanTemp;
                            boolean isPushSuccess = true;
                            for(int i= 0;i<mPathList.size();i++){
                                beanTemp = mPathList.get(i);
                                isPushSuccess = isPushSuccess && !beanTemp.isPushFailed();
                                if(i==(mPathList.size()-1)){
                                    imgUrl += beanTemp.getFileName();
                                }else{
                                    imgUrl += beanTemp.getFileName()+",";
                                }
                            }

                            if(isPushSuccess){
                                // 回调上传图片信息
                                mListener.afterPushImg(imgUrl);
                            }else{
                                ToastUtil.showToast(mActivity,"图片上传失败~");
                            }

                            if (mLoadingDialog != null&&mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }else{
                            if (mLoadingDialog != null&&!mLoadingDialog.isShowing()) {
                                mLoadingDialog.show();
                            }
                        }
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                    }
                }, null);
    }

    /**
     * 七牛方式上传单张图片
     */
    public void startPushSimple(final int position,final PushImgBean bean){
        // Re-sends one photo without touching sendImgNum, the loading dialog or the listener. A
        // success clears the failed flag and refreshes only when the photo had failed before; a
        // failure flags the photo and keeps it at position.
        uploadManager.put(bean.getPath(), bean.getFileName(), qiniuToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        if (info.isOK()) {
                            if(bean.isPushFailed()){
                                bean.setPushFailed(false);
                                mPathList.remove(bean);
                                mPathList.add(position,bean);
                                mAdapter.notifyDataSetChanged();
                            }
                            Log.i("qiniu", "Upload Success");
                        } else {
                            Log.i("qiniu", "Upload Fail");
                            bean.setPushFailed(true);
                            mPathList.remove(bean);
                            mPathList.add(position,bean);
                            mAdapter.notifyDataSetChanged();
                        }
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                    }
                }, null);
    }

    /**
     * 采用阿里云异步上传单张图片
     * @param position
     * @param bean
     */
    public void asyncPutImageSimple(final int position,final PushImgBean bean) {
        // OSS counterpart of startPushSimple. It applies the same empty-name and missing-file
        // checks as asyncPutImage and the same flag handling, with no countdown or listener call.
        if (bean.getFileName().equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
        }else{
            File file = new File(bean.getPath());
            if (!file.exists()) {
                Log.w("AsyncPutImage", "FileNotExist");
                Log.w("LocalFile", bean.getPath());
            }else{
                PutObjectRequest put = new PutObjectRequest(bucket, bean.getFileName(), bean.getPath());
                oss.asyncPutObject(put, onMain(new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        if(bean.isPushFailed()){
                            bean.setPushFailed(false);
                            mPathList.remove(bean);
                            mPathList.add(position,bean);
                            mAdapter.notifyDataSetChanged();
                        }
                        Log.d("PutObject", "UploadSuccess");
                        Log.d("ETag", result.getETag());
                        Log.d("RequestId", result.getRequestId());
                    }
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        if (clientException != null) {
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }
                        bean.setPushFailed(true);
                        mPathList.remove(bean);
                        mPathList.add(position,bean);
                        mAdapter.notifyDataSetChanged();
                    }
                }));
            }
        }
    }

    /**
     * 七牛方式发送图片
     */
    public void sendImg(PushImgListener listener){
        // The listener is stored before uploading so the batch callbacks can reach it. With no
        // photos it is called at once with an empty string and nothing is uploaded.
        mListener = listener;
        if(mPathList.size()<=0){
            listener.afterPushImg("");
        }else{
            startPush();
        }
    }

    /**
     * 使用阿里云的方式上传图片
     * @param listener
     */
    public void sendImgByAliyun(PushImgListener listener){
        mListener = listener;
        // Same empty-list shortcut as sendImg, followed by the OSS batch.
        if(mPathList.size()<=0){
            listener.afterPushImg("");
        }else{
            startPushByAliyun();
        }
    }


    public String getQiNiuToken() {
        return qiniuToken;
    }

    public void setQiNiuTokenObject(JSONObject object) {
        // uploadToken is the token every Qiniu put in this class sends.
        qiniuToken = object.optString("uploadToken");
        String temp = object.optString("imageName");
        // The prefix is everything before the first 0.png; for example, fb_0.png gives fb_, and
        // later names are fb_1.png, fb_2.png. If imageName is absent, optString yields an empty
        // string, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        mBaseFileName = temp.substring(0,temp.indexOf("0.png"));
    }

    /**
     * 初始化阿里云配置
     * @param object
     */
    public void initAliyunoss(JSONObject object) {
        // Credentials, endpoint, bucket and the name prefix all come from this one JSON object.
        OSSCredentialProvider credentialProvider = new OSSAuthCredentialsProvider(object);
        String endpoint = object.optString("endpoint");
        bucket = object.optString("bucket");
        ClientConfiguration conf = new ClientConfiguration();
        // 15 * 1000 is 15000 ms for both timeouts. With up to five concurrent requests, a batch of
        // four photos runs at once, and a failed request is retried up to twice before onFailure.
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        // oss must exist before any OSS upload, since asyncPutImage and asyncPutImageSimple use it
        // without a check.
        oss = new OSSClient(mActivity, endpoint, credentialProvider,conf);
        String temp = object.optString("imageName");
        mBaseFileName = temp.substring(0,temp.indexOf("0.png"));
    }

    /**
     * imgUrl is the comma-joined file names of a fully successful batch, or an empty string when
     * there were no photos.
     */
    public interface PushImgListener{
        /**
         * 上传完成
         */
        public void afterPushImg(String imgUrl);
    }
}
