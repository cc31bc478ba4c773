/*
 * Drives the photo editor and the GIF preview through each share target and checks two things for
 * each: the request that went out, read from the newest log line under that service's tag, and the
 * toast and finishing that its answer causes. shareFromEditor is the shared first half: it saves
 * through the share button, dismisses the saved dialog and returns the editor, and savedPath then
 * reads the saved file's path by reflection. Answers arrive in one of two ways: a freshly built
 * WXEntryActivity, or onActivityResult forced through result. Each step idles the paused main
 * looper so that posted work has run before anything is asserted.
 */
package com.welvatia.photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welvatia.photoeditor.ui.GifPreviewActivity;
import com.welvatia.photoeditor.ui.PictureEditActivity;
import com.welvatia.photoeditor.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import util.MediaUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTest {

    /**
     * The cast lets tests read the application's mTencent and mSinaToken fields.
     */
    private static PEApplication app() {
        return (PEApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Returns an empty string when the tag has no entries, so the callers' startsWith and contains
     * checks fail as assertions instead of throwing.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    /**
     * Robolectric's main looper is paused, so posted tasks run only when asked; this runs every
     * task that is due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the editor, picks a share target: the picture is saved, the dialog confirms it and
     * the saved file goes to the share layout. Returns the editor.
     */
    private PictureEditActivity shareFromEditor(int target) throws Exception {
        File picture = writeJpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "p.jpg"), 300, 200);
        PictureEditActivity editor = Robolectric.buildActivity(PictureEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PictureEditActivity.class).putExtra("ImagePath", picture.getPath())).setup().get();
        // Lets the editor's posted loading finish before the share button is clicked.
        idle();
        editor.findViewById(R.id.btn_share).performClick();
        View share = editor.findViewById(R.id.share_layout);
        assertEquals(View.VISIBLE, share.getVisibility());
        // Clicking a target starts the save; the wait ends when the progress bar is gone, and only
        // then is the latest dialog the saved confirmation.
        editor.findViewById(target).performClick();
        idle();
        idleUntil(() -> editor.findViewById(R.id.save_progress_bar).getVisibility() == View.GONE);
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已保存到系统相册", shadowOf(saved).getMessage().toString());
        // The idle after the click lets whatever the confirmation starts run before the caller
        // reads the logs.
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return editor;
    }

    /**
     * onActivityResult is protected, so it is called by reflection with RESULT_OK; the idle runs
     * anything the result handlers post.
     */
    private static void result(Activity activity, int requestCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data));
        idle();
    }

    /**
     * mCompositeFile is the file the save wrote; tests compare its path with the logged request or
     * decode it.
     */
    private static String savedPath(Activity editor) {
        return ((File) ReflectionHelpers.getField(editor, "mCompositeFile")).getAbsolutePath();
    }

    @Test
    public void weChatSharesTheSavedPictureAndItsAnswerReachesTheShareLayout() throws Exception {
        PictureEditActivity editor = shareFromEditor(R.id.share_weixin);
        String sent = lastLog("WeChatStandIn");
        assertTrue(sent, sent.startsWith("sendReq scene=session"));
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(savedPath(editor));
        // The expected size comes from decoding the saved file, so the check follows whatever size
        // the save produced rather than the 300x200 source.
        assertTrue(sent, sent.contains("image=" + saved.getWidth() + "x" + saved.getHeight() + " thumb="));
        // The editor stays open until an answer arrives.
        assertFalse(editor.isFinishing());

        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("errCode", 0);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // The answer screen finishes itself as soon as it is created, shows the toast and also
        // finishes the editor that shared.
        assertTrue(entry.isFinishing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        // A second editor shares to the other target, which sends scene timeline; the reused
        // answer intent now carries errCode -2.
        PictureEditActivity second = shareFromEditor(R.id.share_friend);
        assertTrue(lastLog("WeChatStandIn").startsWith("sendReq scene=timeline"));
        Robolectric.buildActivity(WXEntryActivity.class, answer.putExtra("errCode", -2)).setup();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        // A failed answer still closes the editor.
        assertTrue(second.isFinishing());
    }

    @Test
    public void completeAfterAShareIsAPlainSave() throws Exception {
        PictureEditActivity editor = shareFromEditor(R.id.share_weixin);
        editor.findViewById(R.id.btn_complete).performClick();
        idleUntil(() -> editor.findViewById(R.id.save_progress_bar).getVisibility() == View.GONE);
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        // After a share, complete shows the ordinary save dialog with its own positive button
        // text, so share mode does not carry over.
        assertEquals("继续编辑", saved.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void qqAndQzoneShareTheLocalPicture() throws Exception {
        PictureEditActivity editor = shareFromEditor(R.id.share_qq);
        assertEquals("shareToQQ cflag=2 imageLocalUrl=" + savedPath(editor), lastLog("TencentStandIn"));
        // QQ reports success at once, with no activity result, and closes the editor.
        assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        PictureEditActivity qzone = shareFromEditor(R.id.share_qzone);
        // The Qzone target differs from QQ only in cflag.
        assertEquals("shareToQQ cflag=1 imageLocalUrl=" + savedPath(qzone), lastLog("TencentStandIn"));
        // activity results go to the login listener for 11101, to the share listener otherwise
        JSONObject login = new JSONObject().put("access_token", "t").put("expires_in", "60").put("openid", "o");
        result(qzone, 11101, new Intent().putExtra("response", login.toString()));
        // The login JSON makes the session valid, and the picture is then sent again as a pic-text
        // post under the openid from that response.
        assertTrue(app().mTencent.isSessionValid());
        assertEquals("sendPicText openid=o text=来自AOAO pic=" + savedPath(qzone), lastLog("TencentStandIn"));
        // Reset so that the next assertion sees only the toast raised by the share result.
        ShadowToast.reset();
        result(qzone, 10103, new Intent().putExtra("response", "{\"ret\":0}"));
        assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tencentWeiboLogsInThenPosts() throws Exception {
        PictureEditActivity editor = shareFromEditor(R.id.share_tencentwb);
        // No login result is fed here, yet the session is valid and the post uses openid
        // local-openid.
        assertTrue(app().mTencent.isSessionValid());
        assertEquals("sendPicText openid=local-openid text=来自AOAO pic=" + savedPath(editor), lastLog("TencentStandIn"));
        assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void sinaWeiboLogsInAndUploadsTheGifsFirstFrameFromPreview() throws Exception {
        File gif = new File(MediaUtil.getAppAlbumFolder(RuntimeEnvironment.getApplication()), "1.gif");
        // The preview takes a File[] extra, so the GIF is first copied into the app album folder.
        Files.copy(new File(System.getProperty("stubs.dir"), "server/art/bg/rain.gif").toPath(), gif.toPath());
        GifPreviewActivity preview = Robolectric.buildActivity(GifPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifPreviewActivity.class).putExtra("PreviewFiles", new File[]{gif})).setup().get();
        preview.findViewById(R.id.btn_share).performClick();
        preview.findViewById(R.id.share_cancel).performClick();
        // Cancel hides the share layout; the second open is the one that shares.
        assertEquals(View.GONE, preview.findViewById(R.id.share_layout).getVisibility());
        preview.findViewById(R.id.btn_share).performClick();
        preview.findViewById(R.id.share_sinawb).performClick();
        idle();
        // The Sina target leaves a valid token on the application without any activity result
        // being fed.
        assertNotNull(app().mSinaToken);
        assertTrue(app().mSinaToken.isSessionValid());
        String upload = lastLog("SinaStandIn");
        assertTrue(upload, upload.startsWith("POST https://api.weibo.com/2/statuses/upload.json"));
        // The upload carries a bitmap and not the GIF file itself.
        assertTrue(upload, upload.contains("access_token=" + app().mSinaToken.getToken()) && upload.contains("pic=bitmap 200x300"));
        assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
        // the Sina answer to an activity result goes through the SsoHandler
        result(preview, 32973, new Intent().putExtra("access_token", "x").putExtra("expires_in", "3600"));
        // The token from the result replaces the earlier one, and the next upload uses it.
        assertEquals("x", app().mSinaToken.getToken());
        assertTrue(lastLog("SinaStandIn").contains("access_token=x"));
    }
}
