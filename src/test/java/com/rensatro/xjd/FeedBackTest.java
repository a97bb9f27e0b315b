/*
 * Tests the feedback screen. The user chooses a question type and picks photos through
 * PhotoPickerActivity; the photos are compressed and uploaded by the aliyun or the qiniu path,
 * whichever ossType the backend names. The text is then submitted together with the uploaded image
 * names. setUp writes two random-pixel JPEGs to the public pictures folder, and only the larger
 * one needs compressing. Other cases cover short content, a failed reply without data, a photo
 * that cannot be decoded, and a failed upload recovered either by the photo's own retry or by
 * submitting the whole batch again.
 */
package com.rensatro.xjd;

import static com.rensatro.xjd.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendStandIn;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.ui.activity.FeedBackActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import me.iwf.photopicker.PhotoPickerActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {
    private BackendStandIn backend;
    private FeedBackActivity a;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        TestSupport.signIn();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The 1200 px photo has to exceed 400 KB so that it needs compressing; the 200 px one
        // stays small.
        assertTrue(photo(new File(dir, "a.jpg"), 1200) > 400 * 1024); // goes through Luban
        photo(new File(dir, "b.jpg"), 200);
    }

    /**
     * Writes a square JPEG of random opaque pixels and returns its size in bytes; seeding by side
     * keeps each size the same between runs.
     */
    private static long photo(File f, int side) throws Exception {
        int[] px = new int[side * side];
        Random r = new Random(side);
        // 0xFF000000 sets full alpha, and the low 24 bits are a random colour.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | r.nextInt(0xFFFFFF);
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f.length();
    }

    /** Opens the screen, picks the first type, picks the photos at the given picker rows. */
    private RecyclerView open(String ossType, int... rows) {
        // Set before the screen is built, so its first replies already carry this ossType.
        backend.setOssType(ossType);
        a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // The type list can still be empty while its reply is pending, so each empty dialog is
        // dismissed and the tap is tried again.
        waitUntil(() -> {
            a.findViewById(R.id.rl_question_type).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d.getListView().getCount() > 0) return true;
            d.dismiss();
            return false;
        });
        // Item 0 picks the first question type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RecyclerView rv = a.findViewById(R.id.recylerv);
        // With no rows only the type is chosen and no photo is picked.
        if (rows.length == 0) return rv;
        pick(rows);
        // Waits until every picked photo has reached the adapter.
        waitUntil(() -> rv.getAdapter().getItemCount() == rows.length);
        return rv;
    }

    private void pick(int... rows) {
        a.findViewById(R.id.ll_addview).performClick();
        // ll_addview starts the picker for result; the same intent builds the picker and later
        // carries its result back.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity p = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        ListView list = p.findViewById(android.R.id.list);
        // Rows are positions in the picker's list, clicked in order, and button1 confirms the
        // choice.
        for (int row : rows) shadowOf(list).performItemClick(row);
        p.findViewById(android.R.id.button1).performClick();
        // The picker's result is delivered to the feedback screen by hand, with RESULT_OK.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
    }

    private void submit(String content) {
        ((EditText) a.findViewById(R.id.et_content)).setText(content);
        a.findViewById(R.id.tv_start).performClick();
    }

    /** Submits; returns the stored feedback's image names, each checked to be stored under 400 KB. */
    private String[] submitted() throws Exception {
        submit("借款到账太慢了，请尽快处理一下");
        waitUntil(a::isFinishing);
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        // The names come from the first stored feedback's imgUrl, which holds them
        // comma-separated.
        String[] names = new JSONObject(backend.feedbacks().get(0)).optString("imgUrl").split(",");
        // Each stored upload must be at most 400 * 1024 = 409600 bytes, so the large photo must
        // have been compressed before upload.
        for (String n : names) assertTrue(n, backend.storedUpload(n).length <= 400 * 1024);
        return names;
    }

    private void submitsTwoPhotos(String ossType) throws Exception {
        open(ossType, 0, 1);
        // Picking two photos must give two image names.
        assertEquals(2, submitted().length);
    }

    @Test
    public void submitsByAliyun() throws Exception {
        submitsTwoPhotos("aliyun");
    }

    @Test
    public void submitsByQiniu() throws Exception {
        submitsTwoPhotos("qiniu");
    }

    @Test
    public void refusesShortContent() throws Exception {
        open("qiniu");
        submit("太短了");
        // Three characters is under the 10-character minimum, so nothing reaches the backend.
        assertEquals("内容小于10个字符!", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.feedbacks().isEmpty());
        // Called directly, a fail reply whose JSON lacks data must fall back to the network-error
        // toast.
        a.afterConnectFail(NetConstance.FeedBack, new JSONObject("{\"code\":1}"), null); // no data
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
    }

    /** A photo that can't be compressed is left out, the next one still comes. */
    @Test
    public void skipsPhotoThatCannotBeCompressed() throws Exception {
        // Makes BitmapFactory reject bytes it cannot decode, so the zero-filled file fails to
        // decode instead of giving a blank bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File bad = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "0.jpg");
        try (FileOutputStream os = new FileOutputStream(bad)) {
            // 500 KB of zeros: over the 400 KB limit, so the file goes to compression, and it is
            // not a decodable image.
            os.write(new byte[500 * 1024]);
        }
        RecyclerView rv = open("qiniu");
        pick(0, 2);
        // Of the two picked rows only one photo arrives, and after the failure toast no spinner
        // may be left showing.
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("图片压缩失败~", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        bad.delete();
    }

    @Test
    public void retriesFailedAliyunUpload() throws Exception {
        marksFailedUploadAndRetries("aliyun", true);
    }

    @Test
    public void retriesFailedQiniuUpload() throws Exception {
        marksFailedUploadAndRetries("qiniu", true);
    }

    @Test
    public void resubmitsAfterFailedAliyunUpload() throws Exception {
        marksFailedUploadAndRetries("aliyun", false);
    }

    @Test
    public void resubmitsAfterFailedQiniuUpload() throws Exception {
        marksFailedUploadAndRetries("qiniu", false);
    }

    /** After a failed batch: the photo's own retry (single), or the whole batch sent again. */
    private void marksFailedUploadAndRetries(String ossType, boolean single) throws Exception {
        RecyclerView rv = open(ossType, 1);
        // Only the next upload fails, so any later upload goes through.
        backend.failNextUploads(1);
        submit("借款到账太慢了，请尽快处理一下");
        // The failure shows its toast and marks the photo's row with img_pushfailed.
        waitUntil(() -> "图片上传失败~".equals(ShadowToast.getTextOfLatestToast()));
        View retry = rv.getChildAt(0).findViewById(R.id.img_pushfailed);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // single: tapping the mark uploads that photo again, which must clear the mark and leave
        // no spinner.
        if (single) {
            retry.performClick();
            waitUntil(() -> rv.getChildAt(0).findViewById(R.id.img_pushfailed).getVisibility() != View.VISIBLE);
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no spinner left after the retry
        }
        // Either way, a full submit afterwards stores one image name.
        assertEquals(1, submitted().length);
    }
}
