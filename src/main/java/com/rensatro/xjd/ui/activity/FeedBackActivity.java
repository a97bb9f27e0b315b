/*
 * Collects a feedback report and submits it: a question type chosen from a server-supplied list,
 * text of 10 to 200 characters, an optional numeric QQ field and photos. beforeInitView asks for
 * an image-upload credential and the type list. afterConnectSuccess then dispatches on the request
 * flag to fill the type lists, configure FeedBackImpl for the returned storage type, or finish
 * once the report is accepted. On submit, onClick validates the input and has FeedBackImpl upload
 * the images. Its listener callback then sends the feedback request with the resulting image URL.
 * The static isUseAliyun flag, set when the credential arrives, picks which upload path is used.
 */
package com.rensatro.xjd.ui.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatro.xjd.R;
import com.rensatro.xjd.adapter.ChoosePhotoAdapter;
import com.rensatro.xjd.base.BaseActivity;
import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.ui.impl.FeedBackImpl;
import com.rensatro.xjd.view.wheelPicker.picker.OptionPicker;
import com.utils.module.StringUtils;
import com.utils.module.android.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

    private EditText et_content, et_qq;
    private TextView tv_count, que_info;
    private FeedBackImpl imple;
    private ChoosePhotoAdapter adapter;

    /**
     * Parallel lists filled from the FeedBackType response: titles feed the picker, ids are what
     * gets submitted.
     */
    private ArrayList<String> listQuestion = new ArrayList<>();
    private ArrayList<String> listTypeId = new ArrayList<>();
    /**
     * Stays null until a type is picked in chooseQuestionType, and submission is refused while it
     * is null.
     */
    private String typeId;
    /**
     * Static, so the value set by the last credential response is shared by every instance of this
     * activity.
     */
    public static boolean isUseAliyun = false;


    @Override
    protected int setContentView() {
        return R.layout.ac_feedback;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void beforeInitView() {
        this.getIntent().getExtras();

        // Covers the two startup requests below; afterConnectSuccess dismisses it on the first
        // successful response, whichever comes first.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.setMessage("请求中...");
            mLoadingDialog.show();
        }

        // The success handler matches this flag with contains rather than equals, because the
        // token and app name are appended to the URL as a query string.
        mService.getPushImgToken(NetConstance.GetPushImgToken + "?" + "token=" + User.getInstance().getToken() + "&appName=" + "哆哆有米");

        mService.getFeedBackType(NetConstance.FeedBackType);
    }

    @Override
    protected void initView() {
        initTitle("意见反馈");
        mLoadingDialog.setMessage("提交中...");
        et_content = (EditText) findViewById(R.id.et_content);
        et_qq = (EditText) findViewById(R.id.et_qq);
        findViewById(R.id.tv_start).setOnClickListener(this);
        findViewById(R.id.rl_question_type).setOnClickListener(this);
        tv_count = (TextView) findViewById(R.id.tv_count);
        que_info = (TextView) findViewById(R.id.que_info);

        et_content.addTextChangedListener(mTextWatcher);
        View ll_addview = findViewById(R.id.ll_addview);
        ll_addview.setOnClickListener(this);
        findViewById(R.id.img_delete).setVisibility(View.GONE);
        // FeedBackImpl must exist before initRe, since the adapter is built with it; setAdapter
        // then links it back to that adapter.
        imple = new FeedBackImpl(mActivity, ll_addview, mLoadingDialog);
        initRe();

        imple.setAdapter(adapter);
    }

    @Override
    protected void bindData2View() {
    }

    /**
     * Caps et_content at charMaxNum characters and keeps the tv_count counter in step with the
     * text.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;//当前文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        private final int charMaxNum = 200;//最大字符数

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the latest text is kept; afterTextChanged reads its length.
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = et_content.getSelectionStart();
            editEnd = et_content.getSelectionEnd();
            // Example: typing a 201st character at the end leaves the cursor at 201, so the range
            // 200 to 201 is deleted and the text is back to 200 characters.
            if (temp.length() > charMaxNum) {
                Toast.makeText(mActivity, "你输入的字数已经超过了限制！",
                        Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                et_content.setText(s);
                et_content.setSelection(tempSelection);
            }
            // Shows the current length against the cap, for example "57/200".
            tv_count.setText(temp.length() + "/" + charMaxNum);
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_addview:
                imple.addPhoto();
                break;
            case R.id.rl_question_type:
                chooseQuestionType();
                break;
            case R.id.tv_start:
                // Declared final so the upload callbacks below can use the values captured at tap
                // time.
                final String content = et_content.getText().toString().trim();
                final String qq = et_qq.getText().toString().trim();
                // Checks run in order: type chosen, content present, at least 10 characters, QQ
                // numeric if given, upload credential available; the first failure shows a toast
                // and stops.
                if (typeId == null) {
                    ToastUtil.showToast(mActivity, "请选择问题类型!");
                    return;
                }
                if (StringUtils.isEmpty(content)) {
                    ToastUtil.showToast(mActivity, "内容请填完整!");
                    return;
                }

                // For example "hello" (5 characters) is rejected here.
                if (content.length() < 10) {
                    ToastUtil.showToast(mActivity, "内容小于10个字符!");
                    return;
                }
                if (!StringUtils.isEmpty(qq)) {
                    if (!StringUtils.isNumber(qq)) {
                        ToastUtil.showToast(mActivity, "QQ号码错误");
                        return;
                    }
                }
                // Without a token in Qiniu mode, the credential is requested again and the tap is
                // abandoned, so the user must tap submit once more after it arrives.
                if (StringUtils.isEmpty(imple.getQiNiuToken()) && !isUseAliyun) {
                    ToastUtil.showToast(mActivity, "网络异常,开始刷新~");
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                        mLoadingDialog.show();
                    }
                    mService.getPushImgToken(NetConstance.GetPushImgToken);
                    return;
                }
                // Both branches submit the same way once the upload callback fires; only the
                // upload method differs.
                if(isUseAliyun){
                    imple.sendImgByAliyun(new FeedBackImpl.PushImgListener() {
                        @Override
                        public void afterPushImg(String imgUrl) {
                            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                                mLoadingDialog.setMessage("提交中...");
                                mLoadingDialog.show();
                            }
                            // The feedback request goes out only after the images are uploaded,
                            // carrying the URL the upload produced.
                            mService.feedBack(NetConstance.FeedBack, content, qq, typeId, imgUrl);
                        }
                    });
                } else {
                    imple.sendImg(new FeedBackImpl.PushImgListener() {
                        @Override
                        public void afterPushImg(String imgUrl) {
                            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                                mLoadingDialog.setMessage("提交中...");
                                mLoadingDialog.show();
                            }
                            mService.feedBack(NetConstance.FeedBack, content, qq, typeId, imgUrl);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void afterConnectSuccess(String flag, JSONObject request) throws JSONException {
        super.afterConnectSuccess(flag, request);
        // Any successful response closes the loading dialog, whichever request it belongs to.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (request != null) {
            if (NetConstance.FeedBackType.equals(flag)) {
                // Each element of data is expected to be an object with title and id fields.
                JSONArray array = request.optJSONArray("data");
                // Titles and ids are appended in step, so the same index refers to the same type
                // in both lists; chooseQuestionType relies on this.
                for (int i = 0; i < array.length(); i++) {
                    listQuestion.add(array.optJSONObject(i).optString("title"));
                    listTypeId.add(array.optJSONObject(i).optString("id"));
                }
                Log.i("=======", listQuestion.toString() + "  " + listTypeId);
            } else if (flag.contains(NetConstance.GetPushImgToken)) {
                // An ossType other than the two handled values leaves the upload configuration and
                // isUseAliyun unchanged.
                if("qiniu".equals(request.optJSONObject("data").optString("ossType"))){
                    imple.setQiNiuTokenObject(request.optJSONObject("data"));
                    isUseAliyun = false;
                } else if ("aliyun".equals(request.optJSONObject("data").optString("ossType"))){
                    imple.initAliyunoss(request.optJSONObject("data"));
                    isUseAliyun = true;
                }
            } else if (NetConstance.FeedBack.equals(flag)) {
                ToastUtil.showToast(mActivity, "提交成功!");
                finish();
            }
        }
    }

    @Override
    public void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException {
        super.afterConnectFail(flag, result, cache);
        // The server's data.msg is shown when present; otherwise a generic network-error toast is
        // shown.
        if (result != null && result.optJSONObject("data") != null) {
            JSONObject object = result.optJSONObject("data");
            ToastUtil.showToast(mActivity, object.optString("msg"));
        } else {
            ToastUtil.showToast(mActivity, "网络异常");
        }
    }

    /**
     * Sets up a horizontal photo strip that starts with an empty list; it relies on imple already
     * being set.
     */
    private void initRe() {
        ArrayList list = new ArrayList<>();
        RecyclerView recyler = (RecyclerView) findViewById(R.id.recylerv);
        adapter = new ChoosePhotoAdapter(mActivity, imple);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyler.setLayoutManager(manager);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyler.setAdapter(adapter);
        adapter.setList(list);
    }

    //处理图片返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to FeedBackImpl, which handles the photos picked after
        // addPhoto.
        imple.afterChoosePhoto(requestCode, resultCode, data);
    }

    public void chooseQuestionType() {
        // The picker lists titles, and the index it reports is used to read the matching id from
        // listTypeId.
        OptionPicker picker = new OptionPicker(this, listQuestion);
        picker.setOffset(1);
        picker.setSelectedIndex(0);
        picker.setTextSize(18);
        picker.setTitleText("请选择反馈问题类型");
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {
                que_info.setText(item);
                typeId = listTypeId.get(index);
                Log.i("=======", typeId + "   " + item);
            }
        });
        picker.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Clearing the field makes the null checks in late network callbacks skip the dialog once
        // the activity is gone.
        mLoadingDialog = null;
    }

}
