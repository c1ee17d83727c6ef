/*
 * Shows the signed-in user's profile and the items that user has posted, and offers logout,
 * settings, trade and message shortcuts. onCreate checks the login, creates the shared managers,
 * shows a progress dialog and starts initData. initData loads data on a worker thread, then posts
 * showItem to the main thread to fill the views. Each image is fetched through ImageManager and
 * delivered by an ImageHandler bound to the main looper and the target ImageView. A long press on
 * an item opens MyItemMenu, whose delete entry removes the item and reloads. Activity results
 * either finish the host or reload everything.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.activities.DetailsAty;
import com.ralnodor.activities.LoginAty;
import com.ralnodor.activities.MessageListAty;
import com.ralnodor.activities.SchoolAty;
import com.ralnodor.activities.TradeAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.RequireLogin;

import java.util.ArrayList;

public class UserFrag extends Fragment {
    /**
     * The host activity; it is cast to UserFragInterface for the login callback and to Activity to
     * finish it, so the host must be both.
     */
    private Context context;
    private LayoutInflater inflater;
    ImageManager imageManager;
    private UserManager userManager;
    private SchoolManager schoolManager;
    /**
     * Filled by the worker thread in initData and read by showItem on the main thread after the
     * post.
     */
    private SchoolManager.SchoolInfo schoolInfo;
    private UserManager.UserExtendedInfo userExtendedInfo;
    private ItemManager itemManager;
    private MyItemMenu myItemMenu;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread.
     */
    private Handler handler;
    private Toast toast;
    private AlertDialog.Builder alertDialog;
    private ProgressDialog progressDialog;
    /**
     * The main looper; each ImageHandler is built on it so bitmaps are set on the UI thread.
     */
    private Looper looper;
    private boolean preReadingEnable;
    /**
     * Two labels indexed by showItem: 0 when authstate is 0 or less, 1 when it is positive.
     */
    private String[] strsAuthState;

    private LinearLayout glyUpload;
    private ImageView imgTop;
    private ImageView imgHeadIcon;
    private TextView txtNickname;
    private TextView txtContent;
    private TextView txtAuthState;
    private TextView txtSex;
    private TextView txtSchoolState;
    private View layoutLogout;
    private ImageView imgGoCart;
    private ImageView imgGoMail;
    private View layoutTop;
    private View layoutSetting;
    private View layoutTrade;
    private View layoutHint;
    private View hrzLayout;
    /**
     * The user's items as loaded by initData; null makes showItem show the hint instead of the
     * gallery.
     */
    private ArrayList<ItemManager.ItemBasicInfo> arrayList;

    //启动其他activity时使用的请求码
    private final int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        RequireLogin requireLogin = new RequireLogin(context);
        // If the user is not logged in, the dialog's button asks the host to go back through
        // UserFragInterface.
        requireLogin.checkLogin(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((UserFragInterface) context).backtrack();
            }
        });
        toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        imageManager = ImageManager.getInstance(context);
        itemManager = ItemManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        schoolManager = SchoolManager.getInstance(context);
        strsAuthState = getResources().getStringArray(R.array.authstate);
        handler = new Handler();
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(false);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.user_load_info));
        // Stays up until the worker thread in initData dismisses it, on both the failure and
        // success paths.
        progressDialog.show();
        looper = context.getMainLooper();
        initData();

    }

    /**
     * Loads the user, school and item list off the main thread, then posts showItem. It runs again
     * after every activity result that is not RESULT_LOGIN_BACK, and after an item is deleted.
     */
    public void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetches the profile for the current user by the "me" identifier; a null result
                // ends the load with only the dialog dismissed, so showItem never runs and the
                // views keep their layout defaults.
                userExtendedInfo = userManager.loadUserInfoFromInternet("me");
                if (userExtendedInfo == null) {
                    progressDialog.dismiss();
                } else {
                    // The school comes from getLatestSchool, not from the profile's schoolid, so a
                    // change made in SchoolAty shows up on reload.
                    schoolInfo = schoolManager.loadSchool(schoolManager.getLatestSchool());
                    // Items are filtered by both the profile's school id and its user id, so only
                    // this user's listings in that school come back.
                    arrayList = itemManager.getItemBasics(userExtendedInfo.schoolid,
                                                          null, 1, 100, userExtendedInfo.userid, null, null, false);
                    progressDialog.dismiss();
                    // showItem touches views, so it is posted to the main-thread handler instead
                    // of being called from the worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showItem();
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for showItem, which inflates one gallery cell per item later, after the data
        // arrives.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        glyUpload = (LinearLayout) view.findViewById(R.id.gly_user_upload_image);
        imgGoMail = (ImageView) view.findViewById(R.id.img_user_goMail);
        imgHeadIcon = (ImageView) view.findViewById(R.id.img_user_headicon);
        imgTop = (ImageView) view.findViewById(R.id.img_user_top);
        layoutTrade = view.findViewById(R.id.layout_user_bill);
        layoutHint = view.findViewById(R.id.layout_user_hint);
        txtAuthState = (TextView) view.findViewById(R.id.txt_user_authstate);
        txtContent = (TextView) view.findViewById(R.id.txt_user_content);
        txtNickname = (TextView) view.findViewById(R.id.txt_user_nickname);
        layoutTop = view.findViewById(R.id.layout_user_top);
        layoutLogout = view.findViewById(R.id.btn_user_logout);
        layoutSetting = view.findViewById(R.id.layout_user_setting);
        txtSchoolState = (TextView) view.findViewById(R.id.txt_school_state);
        // Built here because it needs the inflater; each call to onCreateView replaces the menu
        // and its dialog.
        myItemMenu = new MyItemMenu(inflater, getActivity());
        hrzLayout = view.findViewById(R.id.hrzView_user_upload_image);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onCreate runs only once, so the login is checked again whenever the fragment is shown
        // after being hidden.
        if (!hidden) {
            RequireLogin requireLogin = new RequireLogin(context);
            requireLogin.checkLogin(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((UserFragInterface) context).backtrack();
                }
            });
        }
    }

    /**
     * 显示物品
     */
    private void showItem() {
        // Clearing first keeps a reload from appending a second copy of every cell.
        glyUpload.removeAllViews();
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); ++i) {
                View view = inflater.inflate(R.layout.imgview_user_gallery_item, null);
                glyUpload.addView(view);
                ImageView imgView = (ImageView) view.findViewById(R.id.img_user_item);
                // Each cell gets its own listeners holding that item's id and info, so taps act on
                // the right item regardless of position.
                view.setOnClickListener(new OnGlyImageClickListener(arrayList.get(i).itemid));
                view.setOnLongClickListener(new OnUserItemLongClickListener(arrayList.get(i)));
                // Covers use the "lg" size; displayImg picks the default cover when this view has
                // no stored image.
                displayImg(arrayList.get(i).coverid, arrayList.get(i).coverHash, "lg", imgView, new ImageHandler(looper, imgView));
            }
            // An empty but non-null list still takes this branch and shows the strip with no
            // cells.
            hrzLayout.setVisibility(View.VISIBLE);
        } else {
            layoutHint.setVisibility(View.VISIBLE);
        }
        // The same head icon is requested twice, "xl" for the top banner and "sm" for the round
        // icon.
        displayImg(userExtendedInfo.headiconid, userExtendedInfo.hash, "xl", imgTop, new ImageHandler(looper, imgTop));
        displayImg(userExtendedInfo.headiconid, userExtendedInfo.hash, "sm", imgHeadIcon, new ImageHandler(looper, imgHeadIcon));
        txtNickname.setText(userExtendedInfo.nickname);
        txtContent.setText(userExtendedInfo.intro);
        // For example, authstate 2 selects strsAuthState[1], and authstate 0 selects
        // strsAuthState[0].
        txtAuthState.setText(strsAuthState[userExtendedInfo.authstate > 0 ? 1 : 0]);
        // The buttons get their listeners only here, so they do nothing until the first successful
        // load.
        layoutLogout.setOnClickListener(new OnLogoutClickListener());
        imgGoMail.setOnClickListener(new OnGoMailClickListener());
        layoutSetting.setOnClickListener(new OnSettingClickListener());
        layoutTrade.setOnClickListener(new OnTradeClickLister());
        txtSchoolState.setText(schoolInfo.nameCh);
    }

    private void displayImg(String imageid, String hash, String size, ImageView imgView, Handler handler) {
        // A hash equal to the text "null" means there is no stored image; the fallback depends on
        // the view: the item cell gets the default cover, any other view the default head icon.
        if ("null".equals(hash)) {
            if (imgView.getId() == R.id.img_user_item) {
                imgView.setImageResource(R.drawable.default_cover);
            } else {
                imgView.setImageResource(R.drawable.default_headicon);
            }
        } else {
            // Builds the path as image id, then hash and size joined by a dash: id 42, hash ab and
            // size sm give ".../42/ab-sm.jpg".
            String url = String.format("img.market.example/%s/%s-%s.jpg", imageid, hash, size);
            imgView.setTag(url);
            // The bitmap arrives later as a Message to the given handler, which sets it on the
            // view it was built with.
            imageManager.loadBitmap(url, handler);
        }
    }

    private class OnGlyImageClickListener implements View.OnClickListener {
        private String itemid;

        public OnGlyImageClickListener(String itemid) {
            this.itemid = itemid;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), DetailsAty.class);
            Bundle bundle = new Bundle();
            bundle.putString("itemid", itemid);
            intent.putExtras(bundle);
            // Request code 0 still routes through onActivityResult, so returning from the details
            // screen reloads the profile.
            startActivityForResult(intent, 0);

        }
    }

    /**
     * 登出
     */
    private class OnLogoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Logout runs on a worker thread; the confirmation dialog is posted back to the main
            // thread through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OAuthManager oAuthManager = OAuthManager.getInstance(context);
                    oAuthManager.logout();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.setMessage("登出成功！");
                            alertDialog.setCancelable(false);
                            // needReturn false means the button opens login and finishes the host
                            // rather than waiting for a result.
                            alertDialog.setPositiveButton("确定", new OnDialogGoLoginClickListener(false));
                            alertDialog.show();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * With needReturn false, it opens login and finishes the host activity. With true, it passes
     * REQUEST_CODE under request_attr and waits for the result.
     */
    private class OnDialogGoLoginClickListener implements DialogInterface.OnClickListener {
        boolean needReturn = false;

        public OnDialogGoLoginClickListener(boolean needReturn) {
            this.needReturn = needReturn;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(context, LoginAty.class);
            Bundle bundle = new Bundle();
            bundle.putInt(getString(R.string.request_attr), REQUEST_CODE);
            if (needReturn) {
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                // Finishing the host removes it from the back stack, so leaving the login screen
                // does not return to this profile.
                startActivity(intent);
                ((Activity) context).finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_LOGIN_BACK closes the host activity. Any other result code, including cancel,
        // reloads everything.
        if (resultCode == RequireLogin.RESULT_LOGIN_BACK) {
            ((Activity) context).finish();
        } else {
            initData();
        }
    }

    /**
     * 进入消息界面
     */
    private class OnGoMailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Started without a request code, so returning from the message list does not reload
            // this screen.
            Intent intent = new Intent(context, MessageListAty.class);
            startActivity(intent);

        }
    }

    private class OnSettingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, SchoolAty.class);
            // The result comes back through onActivityResult, which reruns initData and picks up
            // the school chosen there.
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private class OnTradeClickLister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, TradeAty.class);
            Bundle bundle = new Bundle();
            // The trade screen gets REQUEST_CODE under the request_attr key and is also started
            // for a result, so returning reloads.
            bundle.putInt(getString(R.string.request_attr), REQUEST_CODE);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Each instance is tied to one ImageView and expects msg.obj to be a Bitmap; building it on
     * the main looper makes setImageBitmap run on the UI thread.
     */
    private class ImageHandler extends Handler {
        private ImageView img;

        ImageHandler(Looper looper, ImageView img) {
            super(looper);
            this.img = img;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            img.setImageBitmap((Bitmap) (msg.obj));

        }
    }

    /**
     * Implemented by the host; backtrack is called when the user dismisses the not-logged-in
     * dialog.
     */
    public interface UserFragInterface {
        public void backtrack();
    }

    public class OnUserItemLongClickListener implements View.OnLongClickListener {
        ItemManager.ItemBasicInfo itemInfo;

        OnUserItemLongClickListener(ItemManager.ItemBasicInfo itemInfo) {
            this.itemInfo = itemInfo;
        }

        @Override
        public boolean onLongClick(View v) {
            // Stores the item for the delete action and shows the menu dialog titled with it.
            myItemMenu.setItemInfo(itemInfo);
            // The long press is consumed, so the view's click listener does not also run on
            // release and open the details over the menu.
            return true;
        }
    }

    private class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The non-selectable title header sits at position 0, so the only option, "删除" at
            // index 0 of the adapter list, arrives as position 1.
            switch (position) {
                //删除
                case 1:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the item stored by setItemInfo, so the menu must have been
                            // opened through a long press first.
                            itemManager.removeItem(myItemMenu.itemInfo.itemid);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows whatever message the ItemManager reports after the
                                    // removal, then reloads so the deleted cell disappears.
                                    toast.setText(itemManager.getErrMsg());
                                    toast.show();
                                    initData();
                                }
                            });
                        }
                    }).start();
                    // The dialog closes at once, while the removal is still running on the worker
                    // thread.
                    myItemMenu.alertDialogMyItemMenu.dismiss();
                    break;
            }
        }
    }

    /**
     * A dialog holding a ListView of item actions under a title header; setItemInfo fills the
     * title and shows it, and OnItemClickListener acts on the stored item.
     */
    private class MyItemMenu {
        private LayoutInflater inflater;
        private ItemManager.ItemBasicInfo itemInfo;
        private ListView listView;
        /**
         * Option labels for the menu, distinct from the outer item list of the same name; the
         * adapter reads this one.
         */
        private ArrayList<String> arrayList;
        private AlertDialog alertDialogMyItemMenu;
        private View layout;
        private TextView txtTitle;

        public MyItemMenu(LayoutInflater inflater, Context context) {

            this.inflater = inflater;
            arrayList = new ArrayList<String>();
            layout = inflater.inflate(R.layout.layout_user_item_menu, null);
            listView = (ListView) layout.findViewById(R.id.layout_user_item_menu);
            arrayList.add("删除");
            View view = inflater.inflate(R.layout.layout_user_item_menu_title, null);
            txtTitle = (TextView) view.findViewById(R.id.layout_user_item_menu_title);
            // Passing false makes the header unselectable, so tapping the title does nothing, but
            // it still shifts option positions by one.
            listView.addHeaderView(view, null, false);
            listView.setOnItemClickListener(new OnItemClickListener());
            listView.setAdapter(new ListAdapter());
            // Created once and shown again on each long press instead of being rebuilt.
            alertDialogMyItemMenu = new AlertDialog.Builder(context).setView(layout).create();
        }

        public void setItemInfo(ItemManager.ItemBasicInfo info) {
            itemInfo = info;
            txtTitle.setText(itemInfo.title);
            alertDialogMyItemMenu.show();
        }

        private class ListAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return arrayList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_user_item_menu_selection, null);
                    // The title TextView is cached in the tag, so findViewById runs only when a
                    // new row is inflated, not when a row is reused.
                    convertView.setTag(convertView.findViewById(R.id.layout_user_item_menu_selection));
                }
                TextView textView = (TextView) convertView.getTag();
                textView.setText(arrayList.get(position));
                return convertView;
            }
        }
    }
}
