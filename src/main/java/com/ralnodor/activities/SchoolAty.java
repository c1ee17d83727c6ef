/*
 * Lets the user pick a school from an alphabetised list. The list is fetched on a worker thread
 * and handed to a RecyclerView adapter. The adapter sorts schools by Chinese name with a pinyin
 * comparator, then flattens them into a subhead row for each first letter followed by its school
 * rows, recording each subhead's position. Touching a letter on the AssortView side index looks up
 * that position, scrolls the list there and shows the letter in a centred popup until release.
 * Tapping a school saves it as the latest school on a worker thread and then finishes the
 * activity.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.ui.AssortView;
import com.ralnodor.util.MyPinyinControler;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SchoolAty extends Activity {

    /**
     * The %s slot takes the school id in displayImg.
     */
    private static String SCHOOL_IMAGE_FORMAT = "static.shop.example/image/schools/%s/icon.gif";

    private Toolbar toolbar;
    private TextView txtTitle;

    private LayoutInflater inflater;

    private RecyclerView recyclerView;
    /**
     * Null until the worker thread's result is posted, and the side index ignores touches while it
     * is null.
     */
    private MySchoolRecyclerAdapter adapter;
    private AssortView assortView;
    private LinearLayoutManager layoutManager;

    private SchoolManager schoolManager;
    /**
     * Assigned on the worker thread in show and sorted in place when the adapter is built from it.
     */
    private ArrayList<SchoolManager.SchoolInfo> schoolInfos;
    private ImageManager imageManager;
    /**
     * Pinyin-based comparator used through SchoolInfoComparator to order schools by nameCh.
     */
    private MyPinyinControler.LanguageComparator_CN cnSort;
    private ListView listView;

    private Handler handler;
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school);
        ((MyApplication) getApplication()).addActivity(this);
        WindowsController.setBackIcon(this);


        inflater = getLayoutInflater();
        imageManager = ImageManager.getInstance(this);
        schoolManager = SchoolManager.getInstance(this);
        handler = new Handler();
        // Created once without text and reused with setText for each load error.
        toast = Toast.makeText(this,null,Toast.LENGTH_SHORT);
        cnSort = new MyPinyinControler.LanguageComparator_CN();

        recyclerView = (RecyclerView)findViewById(R.id.recycler_school);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        assortView = (AssortView)findViewById(R.id.ast_school);
        assortView.setOnTouchAssortListener(new MyOnTouchAssortListener());
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(R.string.school_activity_title);

        show();
    }

    private void show() {
        // loadSchoolList runs off the main thread. A null result means failure, so the manager's
        // error text is toasted instead of building an adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                schoolInfos = schoolManager.loadSchoolList();
                if(schoolInfos == null) {
                    final String errMsg = schoolManager.getErrMsg();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(errMsg);
                            toast.show();
                        }
                    });
                }else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new MySchoolRecyclerAdapter(schoolInfos);
                            recyclerView.setAdapter(adapter);
                        }
                    });
                }
            }
        }).start();
    }

    private class MySchoolRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ItemInfo> itemInfos;
        /**
         * Maps a first letter to the index of its subhead row in itemInfos; analysis fills it
         * while the constructor runs.
         */
        private HashMap<String,Integer> hashMap = new HashMap<>();

        /**
         * Returns -1 for a letter that has no subhead, which the touch listener treats as no
         * scroll.
         */
        public int indexOfKey(String key) {
            return hashMap.get(key)  == null ? -1 : hashMap.get(key);
        }

        MySchoolRecyclerAdapter(ArrayList<SchoolManager.SchoolInfo> schools) {
            this.itemInfos = analysis(schools);
        }

        /**
         * Sorts the given list in place, then walks it once, inserting a subhead whenever the
         * first character of nameCh differs from the previous school's. For sorted schools
         * starting B, B, C the rows are subhead B, school, school, subhead C, school, and hashMap
         * holds B→0 and C→3. A null list yields an empty row list.
         */
        public ArrayList<ItemInfo> analysis(ArrayList<SchoolManager.SchoolInfo> schoolInfos) {
            ArrayList<ItemInfo> itemInfos = new ArrayList<>();
            if(schoolInfos != null) {
                Collections.sort(schoolInfos,new SchoolInfoComparator());
                int size = schoolInfos.size();
                String tag = null;
                for(int i = 0; i < size; ++i) {
                    SchoolManager.SchoolInfo info = schoolInfos.get(i);
                    String tagNew = MyPinyinControler.getFirstChar(info.nameCh);
                    // a subhead row starts each new first letter
                    if(tag == null || !tag.equals(tagNew)) {
                        itemInfos.add(new ItemInfo(ItemInfo.TYPE_SUBHEAD, null, tagNew));
                        hashMap.put(tagNew,itemInfos.size() - 1);
                    }
                    itemInfos.add(new ItemInfo(ItemInfo.TYPE_SCHOOL, info, tagNew));
                    tag = tagNew;
                }
            }
            return itemInfos;
        }

        @Override
        public int getItemViewType(int position) {
            return itemInfos.get(position).itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder viewHolder = null;
            switch(type) {
                case ItemInfo.TYPE_SUBHEAD:
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_school_list_subhead, viewGroup, false);
                    viewHolder = new MySubHeadHoder(view);
                    break;
                case ItemInfo.TYPE_SCHOOL:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_school_list_item, viewGroup, false);
                    viewHolder = new MySchoolItemHolder(view);
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            // Subheads show their letter, while school rows show the Chinese name and start an
            // icon load keyed by schoolid.
            int type = itemInfos.get(pos).itemType;
            ItemInfo itemInfo = itemInfos.get(pos);
            switch(type) {
                case ItemInfo.TYPE_SUBHEAD:
                    ((MySubHeadHoder)viewHolder).title.setText(itemInfo.tag);
                    break;
                case ItemInfo.TYPE_SCHOOL:
                    MySchoolItemHolder myHolder = (MySchoolItemHolder)viewHolder;
                    myHolder.name.setText(itemInfo.schoolInfo.nameCh);
                    displayImg(itemInfo.schoolInfo.schoolid, myHolder.cover, myHolder.handler);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return itemInfos.size();
        }

        private class MySubHeadHoder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView title;
            public MySubHeadHoder(View view) {
                super(view);

                title = (TextView)view.findViewById(R.id.txt_school_subhead);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int pos = getPosition();
            }
        }

        private class MySchoolItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView name = null;
            public ImageView cover = null;
            /**
             * Created while the holder is built on the UI thread, so both the bitmap delivery and
             * the finish posted from onClick run there.
             */
            public Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String url = msg.getData().getString("url");
                    // The tag holds the url of the latest request for this view. Comparing it with
                    // the message's url, by reference since == is used, stops a recycled row from
                    // showing an icon requested for an earlier bind.
                    if (msg.obj != null && cover != null && cover.getTag() == url) {
                        cover.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            };

            public MySchoolItemHolder(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.txt_school_name);
                cover = (ImageView) view.findViewById(R.id.img_school_list_head);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The school id is read on the UI thread before the worker starts. finish is
                // posted only after setLatestSchool returns, so the choice is stored before the
                // activity closes.
                int pos = getPosition();
                final String schoolid = itemInfos.get(pos).schoolInfo.schoolid;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        schoolManager.setLatestSchool(schoolid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SchoolAty.this.finish();
                            }
                        });

                    }
                }).start();
            }
        }

        /**
         * Tags the view with the formatted url before requesting it, so the holder's handler can
         * recognise the matching reply. A null id skips both steps and leaves the view's tag and
         * image as they were.
         */
        private void displayImg(String id, ImageView img, Handler handler){
            if(id != null) {
                String url = String.format(SCHOOL_IMAGE_FORMAT, id);
                img.setTag(url);
                imageManager.loadBitmap(url, handler);
            }
        }

        /**
         * Subhead rows carry only a tag and a null schoolInfo, while school rows carry both, with
         * the tag of their letter group.
         */
        private class ItemInfo {
            static final int TYPE_SUBHEAD = 1001;
            static final int TYPE_SCHOOL = 1002;
            public int itemType;
            public String tag;
            public SchoolManager.SchoolInfo schoolInfo;
            public ItemInfo(int type, SchoolManager.SchoolInfo schoolInfo, String tag) {
                this.tag = tag;
                this.schoolInfo = schoolInfo;
                this.itemType = type;
            }
        }
    }



    /**
     * Delegates to the pinyin comparator on nameCh. The groups in analysis depend on this order
     * agreeing with the first letters from getFirstChar.
     */
    private class SchoolInfoComparator implements Comparator<SchoolManager.SchoolInfo> {

        @Override
        public int compare(SchoolManager.SchoolInfo lhs, SchoolManager.SchoolInfo rhs) {
            String nameL = lhs.nameCh;
            String nameR = rhs.nameCh;

            return cnSort.compare(nameL, nameR);
        }
    }

    private class MyOnTouchAssortListener implements AssortView.OnTouchAssortListener {
        private View layoutPopupWindow;
        private TextView txtPopupWindow;
        private PopupWindow popupWindow;
        /**
         * The popup is built once, square, sized from school_popup_window_size, and reused for
         * every touch.
         */
        MyOnTouchAssortListener() {
            layoutPopupWindow = getLayoutInflater().inflate(R.layout.layout_school_popup_window,null);
            txtPopupWindow = (TextView)layoutPopupWindow.findViewById(R.id.txt_school_popup_window);

            popupWindow = new PopupWindow(SchoolAty.this);
            popupWindow.setContentView(layoutPopupWindow);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_stroke_full));
            popupWindow.setHeight((int) getResources().getDimension(R.dimen.school_popup_window_size));
            popupWindow.setWidth((int) getResources().getDimension(R.dimen.school_popup_window_size));
        }
        @Override
        public void onTouchAssortListener(String key) {
            if(adapter != null) {
                int index = adapter.indexOfKey(key);
                if (index != -1) {
                    layoutManager.scrollToPositionWithOffset(index, 0);
                }
                if (popupWindow != null) {
                    txtPopupWindow.setText(key);
                    popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }
        }

        @Override
        public void onTouchAssortUP() {
            if(popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }
}
