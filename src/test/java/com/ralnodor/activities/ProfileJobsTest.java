/*
 * Runs the profile-editing flow of a fresh user: avatar through the image picker and the crop
 * step, then nickname and intro on their own screens. MediaProvider stands in for the device's
 * media store with an in-memory SQLite table, and photos() writes placeholder files and registers
 * them there so the picker finds them. picker(), tick() and submit() drive the picker in order:
 * build it from the caller's result request, tap a cell, confirm, and feed its result back to the
 * caller. The crop step is answered by writing to the Uri it asked for and returning RESULT_OK.
 * Pausing and resuming the info screen around each sub-screen makes it reload and show the stored
 * value.
 */
package com.ralnodor.activities;

import static com.ralnodor.activities.DetailsJobsTest.start;
import static com.ralnodor.activities.DetailsJobsTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.stub.Store;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Editing my profile: avatar through the picker and the crop step, nickname, intro (J20). */
public class ProfileJobsTest extends BackendTestBase {

    /** The host's media provider: the images the device knows, in a table as MediaStore keeps them. */
    public static class MediaProvider extends ContentProvider {
        /**
         * In-memory database created in onCreate; each provider instance starts with an empty
         * images table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns follow the names MediaStore uses for images, so code querying by those
            // names finds the rows.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query reads the images table, whatever Uri it names.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the insert Uri, as content Uris of media items are
            // formed.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        /** MediaStore.scanFile (arg: the path), which a camera intent's file output goes through: its Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The result carries a file Uri built from the given path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Pictures on the device (paths under external storage, or absolute), made known to the media provider. */
    static void photos(Store store, String... paths) throws Exception {
        // A mounted state makes external storage paths available to the screens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the "media" authority, the provider answers MediaStore's content Uris.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        for (String path : paths) {
            // Relative paths are resolved under external storage, absolute ones are used as given.
            File file = new File(path).isAbsolute() ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
            file.getParentFile().mkdirs();
            // The file holds the store's placeholder bytes, so it exists and can be read as an
            // image.
            Files.write(file.toPath(), store.placeholder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The insert reaches MediaProvider, adding a row with the path and mime type;
            // date_modified stays empty.
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** The picker the caller started for a result, once it lists the photos of its shown folder. */
    static ImageAty picker(Activity caller, ShadowActivity.IntentForResult asked) throws Exception {
        // The request must target the picker screen before it is built from that intent.
        assertEquals(ImageAty.class.getName(), asked.intent.getComponent().getClassName());
        ImageAty picker = Robolectric.buildActivity(ImageAty.class, asked.intent).setup().get();
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_image);
        // More than one cell means photos beyond cell 0, the camera, have been found and laid out.
        waitShown("the photos", () -> grid.getAdapter().getItemCount() > 1 && grid.getChildCount() > 1);
        return picker;
    }

    /** Taps the grid's cell at position (0 is the camera). */
    static void tick(ImageAty picker, int position) throws Exception {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_image);
        waitShown("cell " + position, () -> grid.getLayoutManager().findViewByPosition(position) != null);
        // Only the cell's selection area toggles the pick; a tap elsewhere on the cell is not used
        // here.
        grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.layout_image_item_selection).performClick();
    }

    /** Confirms the picker and hands its result back to the caller, as the host does. */
    static void submit(ImageAty picker, Activity caller, ShadowActivity.IntentForResult asked) {
        // The toolbar's right action confirms the selection and finishes the picker.
        picker.findViewById(R.id.layout_toolbar_right).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent go to the caller's result handling, paired with the
        // original request intent.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void avatarNicknameAndIntroOfANewUserShowAndAreStored() throws Exception {
        // A new user whose nickname starts as the phone number, which the pages show until it is
        // changed.
        Store.User user = backend.store.addUser("13900000009", "secret09", "13900000009");
        photos(backend.store, "DCIM/Camera/a.jpg");
        start("13900000009", "secret09");
        UserAty me = Robolectric.buildActivity(UserAty.class).setup().get();
        waitShown("my page", () -> "13900000009".equals(text(me, R.id.txt_user_nickname)));
        me.findViewById(R.id.img_user_userinfo_setting).performClick();
        ActivityController<UserInfoAty> controller = Robolectric.buildActivity(UserInfoAty.class,
                shadowOf(me).getNextStartedActivity()).setup();
        UserInfoAty info = controller.get();
        waitShown("my info", () -> "13900000009".equals(text(info, R.id.txt_userinfo_nickname)));
        assertEquals("未认证", text(info, R.id.txt_userinfo_auth));

        // avatar: pick one photo, crop it as the host's crop screen does, upload
        info.findViewById(R.id.layout_userinfo_head).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
        // The avatar picker allows exactly one photo.
        assertEquals(1, asked.intent.getIntExtra(MyApplication.BUNDLE_IMAGE_MAXNUM, 0));
        ImageAty picker = picker(info, asked);
        // Cell 1 is the only photo, since cell 0 is the camera.
        tick(picker, 1);
        submit(picker, info, asked);
        // Returning a photo makes the info screen start the system crop action for a result.
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra("output");
        // No crop app runs on the host, so the test writes the cropped image to the output Uri
        // itself.
        Files.write(Paths.get(output.getPath()), backend.store.placeholder);
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitToast("头像修改成功！");
        // The upload gives the user a new head icon id in place of "0".
        assertFalse("0".equals(user.headiconid));
        ImageView head = (ImageView) info.findViewById(R.id.img_userinfo_headicon);
        // The image view's tag holds the loaded address; it contains the new id between slashes
        // once the new head is loaded.
        waitShown("the new head", () -> String.valueOf(head.getTag()).contains("/" + user.headiconid + "/"));

        // nickname: an empty one is refused, a new one is stored and shows
        info.findViewById(R.id.layout_userinfo_nickname).performClick();
        UserInfoNicknameAty nickname = Robolectric.buildActivity(UserInfoNicknameAty.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // The info screen is paused while the nickname screen is on top, so resuming it later
        // reloads the profile.
        controller.pause();
        // Confirming with an empty field is refused with a toast and the screen stays open.
        nickname.findViewById(R.id.layout_toolbar_right).performClick();
        waitToast("请输入昵称");
        assertFalse(nickname.isFinishing());
        ((android.widget.EditText) nickname.findViewById(R.id.txt_userinfo_nickname_content)).setText("旧书小王");
        nickname.findViewById(R.id.layout_toolbar_right).performClick();
        waitToast("昵称设置成功！");
        // A stored nickname closes the edit screen.
        assertTrue(nickname.isFinishing());
        controller.resume();
        waitShown("the new nickname", () -> "旧书小王".equals(text(info, R.id.txt_userinfo_nickname)));
        // The stub store's user record carries the new nickname.
        assertEquals("旧书小王", user.nickname);

        // intro: an empty one is refused, a new one is stored and shows
        info.findViewById(R.id.layout_userinfo_intro).performClick();
        UserInfoIntroAty intro = Robolectric.buildActivity(UserInfoIntroAty.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // Paused again for the intro screen, so the later resume reloads the profile once more.
        controller.pause();
        intro.findViewById(R.id.layout_toolbar_right).performClick();
        waitToast("请输入签名");
        assertFalse(intro.isFinishing());
        ((android.widget.EditText) intro.findViewById(R.id.txt_userinfo_intro_content)).setText("只卖闲置教材");
        // Six characters are typed; the counter reads 24, not 6.
        assertEquals("24", text(intro, R.id.txt_user_info_intro_num));
        intro.findViewById(R.id.layout_toolbar_right).performClick();
        waitToast("签名设置成功！");
        controller.resume();
        waitShown("the new intro", () -> "只卖闲置教材".equals(text(info, R.id.txt_userinfo_intro)));
        // The stub store's user record carries the new intro.
        assertEquals("只卖闲置教材", user.intro);
    }
}
