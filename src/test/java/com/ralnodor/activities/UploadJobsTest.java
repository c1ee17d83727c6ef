/*
 * Publishes and edits items the way a user does: log in, fill the UploadAty form, choose photos in
 * ImageAty, then send. Sending finishes the form and starts UploadIntentService; the test runs
 * that service itself and reads the outcome from the upload notification. That notification's
 * content intent leads to the new item's details on success, or back to a filled-in form on
 * failure. Helpers shared with other tests (start, picker, tick, submit, photos) set up the
 * account and the picker, and the stub store is checked directly for what arrived. Several steps
 * wait on conditions, because images, lists and replies load asynchronously.
 */
package com.ralnodor.activities;

import static android.os.Looper.getMainLooper;
import static com.ralnodor.activities.DetailsJobsTest.start;
import static com.ralnodor.activities.DetailsJobsTest.waitToast;
import static com.ralnodor.activities.ProfileJobsTest.photos;
import static com.ralnodor.activities.ProfileJobsTest.picker;
import static com.ralnodor.activities.ProfileJobsTest.submit;
import static com.ralnodor.activities.ProfileJobsTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.service.UploadIntentService;
import com.ralnodor.stub.Store;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.ui.ExhibitionGalleryView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

/** Publishing an item through UploadIntentService (J22); my items: take down and edit (J23). */
public class UploadJobsTest extends BackendTestBase {

    /** The app's start for a user of school 1: schools, classes, login; the intent GuideEntryFrag's upload entry sends. */
    static Intent loggedIn(String username, String password) throws Exception {
        // The order matters: the account first, then the class list fetched and loaded so the
        // category wheel has entries, then school 1 chosen so the campus wheel lists that school's
        // campuses.
        Application app = RuntimeEnvironment.getApplication();
        // Passing null for both username and password starts the app without an account, which the
        // failed-publish test relies on.
        start(username, password);
        ClassManager.getInstance(app).updateClassesInfoFromHttp();
        ClassManager.getInstance(app).loadClasses();
        SchoolManager.getInstance(app).setLatestSchool("1");
        return new Intent(app, UploadAty.class);
    }

    /** UploadAty opened with the intent, once it lets the authenticated user publish. */
    static UploadAty form(Intent intent) throws Exception {
        UploadAty upload = Robolectric.buildActivity(UploadAty.class, intent).setup().get();
        // The authorise mask covers the form until the user is allowed to publish; it being gone
        // means the form can be used.
        waitShown("the open form", () -> upload.findViewById(R.id.layout_upload_authorise_mask).getVisibility() == View.GONE);
        return upload;
    }

    /** Sets a wheel of the picker dialog that the row opens, then confirms it. */
    static void choose(UploadAty upload, int row, int wheel, int value) {
        upload.findViewById(row).performClick();
        // Running the main looper first lets the picker dialog show before it is read as the
        // latest dialog.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(wheel)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper again lets the confirmed choice reach the form's text field before
        // the caller checks it.
        shadowOf(getMainLooper()).idle();
    }

    static void fill(UploadAty upload, String title) {
        ((TextView) upload.findViewById(R.id.edtTxt_upload_title)).setText(title);
        ((TextView) upload.findViewById(R.id.edtTxt_upload_content)).setText("键程适中，送键帽。");
        ((TextView) upload.findViewById(R.id.edtTxt_upload_price)).setText("45.5");
        // Subclass 1, degree 0 and location 0 show as computers, brand new and the first campus,
        // and the store saves them as class "12", degree 10 and location "11".
        choose(upload, R.id.layout_upload_sort, R.id.picker_upload_subclass, 1);
        choose(upload, R.id.layout_upload_degree, R.id.picker_upload_degree, 0);
        choose(upload, R.id.layout_upload_location, R.id.picker_upload_location, 0);
    }

    /** Sends the form and runs the service it starts, as the host does; the notification the upload ends with. */
    static Notification send(UploadAty upload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Old notifications are cleared so the wait below cannot match the notification of an
        // earlier upload.
        notifications.cancelAll();
        upload.findViewById(R.id.layout_toolbar_right).performClick();
        // A valid form finishes itself on send, and the upload carries on in the service it
        // started.
        assertTrue(upload.isFinishing());
        // The service is not run automatically here, so the intent the form started is taken and
        // its command is run by hand.
        Robolectric.buildIntentService(UploadIntentService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        waitShown("the upload's end", () -> {
            Notification n = shadowOf(notifications).getNotification(MyApplication.NOTIFICATION_ID_UPLOAD);
            // The upload notification is ongoing while the work runs; it counts as ended once that
            // flag is gone.
            return n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0;
        });
        return shadowOf(notifications).getNotification(MyApplication.NOTIFICATION_ID_UPLOAD);
    }

    static String says(Notification notification) {
        // The notification's body text holds the outcome, either the success text or the failure
        // reason.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** DetailsAty as the success notification opens it, once it shows the title; the number of its photos. */
    static int details(Notification done, String title) throws Exception {
        // The saved intent behind the notification's PendingIntent is what a tap would open.
        DetailsAty details = Robolectric.buildActivity(DetailsAty.class, shadowOf(done.contentIntent).getSavedIntent())
                .setup().get();
        waitShown("the details", () -> title.equals(text(details, R.id.txt_details_title)));
        ExhibitionGalleryView gallery = (ExhibitionGalleryView) details.findViewById(R.id.exhibitions_details_gallery);
        // The gallery's first child is a ViewPager, and its adapter's count is the number of
        // photos shown.
        return ((ViewPager) gallery.getChildAt(0)).getAdapter().getCount();
    }

    /** Is the item among the first page of the market of school 1? */
    static boolean inMarket(String itemid) {
        // Asks for page 1 with 30 rows of school 1's market and no other filters, so an item
        // further down would not be found.
        for (ItemManager.ItemBasicInfo row : ItemManager.getInstance(RuntimeEnvironment.getApplication())
                .getItemBasics("1", null, 1, 30, null, null, null, false)) {
            if (row.itemid.equals(itemid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void publishWithTwoImagesShowsInMarketAndDetails() throws Exception {
        // Two photos go in the camera folder and one elsewhere, which gives the picker two
        // folders.
        photos(backend.store, "DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/c.jpg");
        UploadAty upload = form(loggedIn("13800000001", "secret01"));
        upload.findViewById(R.id.layout_toolbar_right).performClick();
        // Checks run in a fixed order, title first; each send with a gap shows only the first
        // problem found.
        waitToast("商品名不能为空");
        ((TextView) upload.findViewById(R.id.edtTxt_upload_title)).setText("机械键盘");
        ((TextView) upload.findViewById(R.id.edtTxt_upload_content)).setText("键程适中");
        upload.findViewById(R.id.layout_toolbar_right).performClick();
        waitToast("请选择分类");

        // one photo of the camera folder, one of another folder chosen in the folder popup
        upload.findViewById(R.id.layout_upload_image).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
        // The form asks the picker for the primary action, the one used to choose the item's
        // photos.
        assertEquals(ImageAty.ACTION_NEED_PRIMARY, asked.intent.getAction());
        ImageAty picker = picker(upload, asked);
        // The picker opens on the camera folder; position 1 of the popup is the second folder,
        // holding one photo.
        assertEquals("Camera", text(picker, R.id.txt_image_folder));
        tick(picker, 1);
        picker.findViewById(R.id.layout_image_folder).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView folders = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_image_popupwindow);
        waitShown("the folders", () -> folders.getLayoutManager().findViewByPosition(1) != null);
        View pictures = folders.getLayoutManager().findViewByPosition(1);
        assertEquals("1张", text(pictures, R.id.txt_image_popupwindow_item_number));
        pictures.performClick();
        // Choosing a folder closes the popup and switches the grid, while the pick made in the
        // first folder still counts, giving 2 out of a maximum of 5.
        assertFalse(popup.isShowing());
        assertEquals("Pictures", text(picker, R.id.txt_image_folder));
        tick(picker, 1);
        assertEquals("已选 2/5", text(picker, R.id.txt_image_hint));
        // the popup again: a loaded cover stays, and the second folder now marks its pick
        ImageView cover = (ImageView) folders.getLayoutManager().findViewByPosition(0).findViewById(R.id.img_image_popupwindow_item_cover);
        // A loaded cover shows as a TransitionDrawable; the test waits for it so it can check that
        // reopening the popup does not reload it.
        waitShown("the first cover", () -> cover.getDrawable() instanceof TransitionDrawable);
        picker.findViewById(R.id.layout_image_folder).performClick();
        waitShown("the folders again", () -> !folders.hasPendingAdapterUpdates());
        assertTrue(cover.getDrawable() instanceof TransitionDrawable);
        assertEquals(View.VISIBLE, folders.getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.layout_image_popupwindow_check).getVisibility());
        popup.dismiss();
        submit(picker, upload, asked);
        // The form's count shows the two returned photos against the limit of 5.
        waitShown("the thumbnails", () -> "2/5".equals(text(upload, R.id.txt_upload_imagesnumber)));

        ((TextView) upload.findViewById(R.id.edtTxt_upload_price)).setText("45.5");
        choose(upload, R.id.layout_upload_sort, R.id.picker_upload_subclass, 1);
        choose(upload, R.id.layout_upload_degree, R.id.picker_upload_degree, 0);
        upload.findViewById(R.id.layout_toolbar_right).performClick();
        // With the price and category valid, the missing campus is the next check, and the form
        // stays open.
        waitToast("请选择校区");
        assertFalse(upload.isFinishing());
        ((TextView) upload.findViewById(R.id.edtTxt_upload_price)).setText(".");
        upload.findViewById(R.id.layout_toolbar_right).performClick();
        // A price of a lone "." does not parse, so even with a campus it fails the format check.
        waitToast("价格或数量格式不正确");
        // the campus wheel confirmed as it opens: the first campus
        upload.findViewById(R.id.layout_upload_location).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming the wheel without turning it still sets a campus, the first one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("燕园校区", text(upload, R.id.edtTxt_upload_location));
        fill(upload, "机械键盘");
        assertEquals("数码产品-电脑", text(upload, R.id.edtTxt_upload_sort));
        assertEquals("全新", text(upload, R.id.edtTxt_upload_degree));
        assertEquals("燕园校区", text(upload, R.id.edtTxt_upload_location));
        Notification done = send(upload);
        assertEquals("上传成功！", says(done));
        String itemid = shadowOf(done.contentIntent).getSavedIntent().getStringExtra(MyApplication.BUNDLE_ITEMID);
        Store.Item item = backend.store.item(itemid);
        assertEquals(2, item.images.size());
        assertEquals(item.images.get(0), item.cover);
        assertEquals("12", item.classid);
        // The price is stored in cents: 45.5 times 100 is 4550.
        assertEquals(4550, item.price);
        assertEquals(10, item.degree);
        assertEquals("11", item.location);
        assertTrue(inMarket(itemid));
        assertEquals(2, details(done, "机械键盘"));
    }

    @Test
    public void pickerOpenWhenTheScreenTurnsLeavesAWorkingForm() throws Exception {
        ActivityController<UploadAty> screen = Robolectric.buildActivity(UploadAty.class,
                loggedIn("13800000001", "secret01")).setup();
        // Each picker dialog is opened and the activity recreated while it shows. The dialog must
        // not still be showing afterwards, which the loop checks for all three rows.
        for (int row : new int[] {R.id.layout_upload_location, R.id.layout_upload_sort, R.id.layout_upload_degree}) {
            waitShown("the open form", () -> screen.get().findViewById(R.id.layout_upload_authorise_mask).getVisibility() == View.GONE);
            screen.get().findViewById(row).performClick();
            shadowOf(getMainLooper()).idle();
            screen.recreate();
            shadowOf(getMainLooper()).idle();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        UploadAty upload = screen.get();
        waitShown("the open form", () -> upload.findViewById(R.id.layout_upload_authorise_mask).getVisibility() == View.GONE);
        // After the three recreations the form still works: location 1 gives the second campus.
        choose(upload, R.id.layout_upload_location, R.id.picker_upload_location, 1);
        assertEquals("昌平校区", text(upload, R.id.edtTxt_upload_location));
    }

    @Test
    public void pickerWithoutStorageSaysSoAndLeavesNoLoadingDialog() throws Exception {
        // With external storage unmounted, the picker can only report that it cannot read photos.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.buildActivity(ImageAty.class, new Intent(RuntimeEnvironment.getApplication(), ImageAty.class)).setup();
        waitToast("暂时无法访问外部储存");
        // The loading dialog shown during the scan must be gone as well, not left on screen behind
        // the toast.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraPhotoJoinsItsListedFolderOnceAndABoundAgainCellKeepsItsPhoto() throws Exception {
        // The one photo sits in the folder the app itself writes to, so a camera shot joins an
        // already listed folder.
        photos(backend.store, ImageManager.IMAGE_FILE_DIR + "/a.jpg");
        ImageAty picker = Robolectric.buildActivity(ImageAty.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageAty.class).putExtra(MyApplication.BUNDLE_IMAGE_MAXNUM, 5)).setup().get();
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_image);
        // Grid position 0 is the camera cell and position 1 is the photo; the photo counts as
        // shown once its cover is a TransitionDrawable.
        Callable<Boolean> shown = () -> grid.getLayoutManager().findViewByPosition(1) != null && ((ImageView) grid.getLayoutManager()
                .findViewByPosition(1).findViewById(R.id.img_image_item_cover)).getDrawable() instanceof TransitionDrawable;
        waitShown("the photo", shown);
        // the cell is bound again to the photo it shows, as the list does with its holders
        grid.getAdapter().bindViewHolder(grid.findViewHolderForAdapterPosition(1), 1);
        waitShown("the photo still", shown);

        grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.layout_image_camera_container).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(picker).getNextStartedActivityForResult();
        // The camera is not run, so the test writes image bytes to the path the picker passed in
        // the "output" extra, then returns RESULT_OK.
        Files.write(Paths.get(((Uri) shot.intent.getParcelableExtra("output")).getPath()), backend.store.placeholder);
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        // The new shot is picked right away, giving 1 of 5.
        assertEquals("已选 1/5", text(picker, R.id.txt_image_hint));
        picker.findViewById(R.id.layout_image_folder).performClick();
        RecyclerView folders = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.recycler_image_popupwindow);
        // The shot is added to the existing folder, so the popup still lists just one folder.
        assertEquals(1, folders.getAdapter().getItemCount());
    }

    /** On a device set to German, whose numbers have a decimal comma. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void myItemsTakeOneDownAndEditAnother() throws Exception {
        photos(backend.store, "DCIM/Camera/a.jpg");
        loggedIn("13800000001", "secret01");
        UserAty me = Robolectric.buildActivity(UserAty.class).setup().get();
        me.findViewById(R.id.layout_user_store).performClick();
        StoreAty store = Robolectric.buildActivity(StoreAty.class, shadowOf(me).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) store.findViewById(R.id.recycler_store);
        // The user's store lists 13 items; the test also waits for position 1 to be laid out
        // before reading it.
        waitShown("my items", () -> list.getAdapter().getItemCount() == 13 && list.getLayoutManager().findViewByPosition(1) != null);
        View thinkpad = list.getLayoutManager().findViewByPosition(1);
        assertEquals("ThinkPad X220", text(thinkpad, R.id.txt_store_item_title));
        assertEquals("燕园校区", text(thinkpad, R.id.txt_store_item_location));

        thinkpad.findViewById(R.id.layout_store_item_delete).performClick();
        // While the test holds the backend's lock, the removal cannot finish, so the scroll to the
        // list's end happens before the row is taken out.
        synchronized (backend) { // the list scrolls on while the removal waits for the stand-in
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            list.scrollBy(0, 10000);
            waitShown("the list's end", () -> list.getLayoutManager().findViewByPosition(12) != null);
        }
        waitToast("成功下架商品");
        // Removal leaves 12 rows without the deleted title, and in the store item 102 is marked
        // removed and gone from the market.
        assertEquals(12, list.getAdapter().getItemCount());
        assertFalse(SchoolJobsTest.rows(list, 0, R.id.txt_store_item_title).contains("ThinkPad X220"));
        assertTrue(backend.store.item("102").removed);
        assertFalse(inMarket("102"));

        list.scrollToPosition(0);
        waitShown("the list's start", () -> list.getLayoutManager().findViewByPosition(0) != null);
        View phone = list.getLayoutManager().findViewByPosition(0);
        assertEquals("小米手机 4", text(phone, R.id.txt_store_item_title));
        phone.findViewById(R.id.layout_store_item_edit).performClick();
        waitShown("the edit form", () -> shadowOf(store).peekNextStartedActivity() != null);
        Intent edit = shadowOf(store).getNextStartedActivity();
        UploadAty upload;
        // Holding the lock keeps the item's photos from loading, so a send now is refused with the
        // loading toast and the form stays open.
        synchronized (backend) { // the item's photos are still on their way
            upload = form(edit);
            upload.findViewById(R.id.layout_toolbar_right).performClick();
            waitToast("图片加载中，请稍候");
        }
        assertFalse(upload.isFinishing());
        waitShown("the item's photos", () -> "2/5".equals(text(upload, R.id.txt_upload_imagesnumber)));
        assertEquals("小米手机 4", text(upload, R.id.edtTxt_upload_title));
        // Even with a German locale, whose decimal mark is a comma, the price shows with a dot.
        assertEquals("599.00", text(upload, R.id.edtTxt_upload_price));
        assertEquals("数码产品-手机", text(upload, R.id.edtTxt_upload_sort));
        assertEquals("燕园校区", text(upload, R.id.edtTxt_upload_location));
        ((TextView) upload.findViewById(R.id.edtTxt_upload_title)).setText("小米手机 4 降价");
        // a third photo added through the picker; the item's two keep their ids
        List<String> images = new ArrayList<>(backend.store.item("101").images);
        upload.findViewById(R.id.layout_upload_image).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
        ImageAty picker = picker(upload, asked);
        tick(picker, 1);
        submit(picker, upload, asked);
        // Two existing photos plus the one ticked make 3 of 5.
        waitShown("three photos", () -> "3/5".equals(text(upload, R.id.txt_upload_imagesnumber)));
        Notification done = send(upload);
        assertEquals("上传成功！", says(done));
        assertEquals("小米手机 4 降价", backend.store.item("101").title);
        assertEquals(3, backend.store.item("101").images.size());
        // The edit updates item 101 in place, keeping its old images and adding one.
        assertTrue(backend.store.item("101").images.containsAll(images));
        assertEquals(3, details(done, "小米手机 4 降价"));
    }

    @Test
    public void failedPublishReopensTheFormWhoseRetryPublishes() throws Exception {
        // browsing without an account, the login gate asks first; the form goes on with the user
        UploadAty upload = Robolectric.buildActivity(UploadAty.class, loggedIn(null, null)).setup().get();
        // Without an account, the form first shows a login dialog; its positive button starts
        // LoginAty for a result.
        waitShown("the gate's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
        LoginAty login = Robolectric.buildActivity(LoginAty.class, asked.intent).setup().get();
        LoginJobsTest.logIn(login, "13800000001", "secret01");
        waitShown("the login to return", login::isFinishing);
        // The login's result code and intent are handed back to the form, which then lifts its
        // mask for the user now logged in.
        shadowOf(upload).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitShown("the open form", () -> upload.findViewById(R.id.layout_upload_authorise_mask).getVisibility() == View.GONE);
        fill(upload, "机械键盘");
        // Turning the user's authentication off after the form opened makes the service's request
        // fail on the backend, not in the form.
        backend.store.user("1").authstate = 0; // the school withdrew the authentication meanwhile
        Notification failed = send(upload);
        // The failure notification's text is a fixed prefix followed by the backend's reason.
        assertEquals("上传失败：请先通过本校的校园认证再发布商品", says(failed));

        backend.store.user("1").authstate = 1;
        // The failure notification reopens the form with the earlier input, so a retry needs no
        // new typing.
        UploadAty retry = form(shadowOf(failed.contentIntent).getSavedIntent());
        assertEquals("机械键盘", text(retry, R.id.edtTxt_upload_title));
        assertEquals("数码产品-电脑", text(retry, R.id.edtTxt_upload_sort));
        Notification done = send(retry);
        assertEquals("上传成功！", says(done));
        // The retry publishes, and its details report one photo even though none were chosen in
        // this form.
        assertEquals(1, details(done, "机械键盘"));
    }
}
