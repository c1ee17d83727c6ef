/*
 * Shows a grid of categories as the header of a paged list of items for the school picked last.
 * Pages load on background threads and are applied on the main thread. onAttach gets the managers,
 * the page size and the degree labels, and starts loading the school; onCreate then reads the
 * categories. Picking a category in selectClass, or a new school in initData, clears the list and
 * calls extendData, which fetches the next page and appends it. Scrolling to the end of the list
 * calls extendData again. The adapter's count follows data only through changeDataSet, and a row
 * click opens the details screen for that item.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.activities.DetailsAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;

import java.util.ArrayList;

public class ClassesFrag extends Fragment {

    private LayoutInflater inflater;

    private SchoolManager.SchoolInfo schoolInfo;
    private Context context;
    private Toast toast;
    private Handler handler;
    /**
     * Maps each degree code, as a decimal string, to its label; initDegreeMap fills it from two
     * resource arrays kept in matching order.
     */
    private ContentValues degreesCV;
    /**
     * True while a page fetch is running. It is set and cleared only on the main thread, since
     * every caller of extendData and the unlock step run there.
     */
    private boolean boExtendDataLock=false;
    private String classid; //当前类别
    /**
     * Page size, read from a resource in onAttach and passed as the item count of each fetch.
     */
    private int DATA_PERPAGE; //每次载入的数量

    private ArrayList<ClassManager.ClassInfo> classes;
    private GridView gridView;
    /**
     * Count of pages appended to data for the current category. The next fetch asks for page
     * pages+1, so pages are numbered from 1.
     */
    private int pages=0;

    /**
     * Items shown by the list, in page order; the adapter reads rows from it by position.
     */
    private ArrayList<ItemManager.ItemBasicInfo> data;
    /**
     * Result of the latest fetch, written on the worker thread and read by the posted update that
     * appends it.
     */
    private ArrayList<ItemManager.ItemBasicInfo> tmpData;
    private ItemListAdapter listAdapter;
    private ListView lstContainer;

    private SchoolManager schoolManager;
    private ClassManager classManager;
    private ImageManager imageManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // classManager was set in onAttach, which the fragment lifecycle calls before onCreate.
        classes = classManager.getClasses();
        data = new ArrayList<>();
        tmpData = new ArrayList<>();
        // Created on the main thread, so runnables the worker threads post to it run there and may
        // touch data and views.
        handler = new Handler();
        listAdapter = new ItemListAdapter();
        // Stays null until a category is picked.
        classid=null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // Needs context, set on the line above, because it reads resources through it.
        initDegreeMap();
        schoolManager = SchoolManager.getInstance(activity);
        classManager = ClassManager.getInstance(activity);
        DATA_PERPAGE = activity.getResources().getInteger(R.integer.NUMBER_PER_EXTENDED);
        // One toast is reused for every message, so a new text replaces the shown one instead of
        // stacking.
        toast = Toast.makeText(activity, null, Toast.LENGTH_SHORT);
        // The school loads off the main thread, and schoolInfo stays null until it finishes;
        // initData compares against it to decide whether to reload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                schoolInfo = schoolManager.loadSchool(schoolManager.getLatestSchool());
            }
        }).start();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_classes, container, false);

        //创建分类区
        View gridLayout = inflater.inflate(R.layout.layout_classes_grid, null);
        gridView = (GridView)gridLayout.findViewById(R.id.grid_classes_content);
        gridView.setAdapter(new ClassSortAdapter());
        gridView.setOnItemClickListener(new OnSortItemClickListener());


        //创建商品列表
        lstContainer = (ListView) view.findViewById(R.id.classes_list);
        // Every item row is therefore shifted by one list position, which OnItemClickListner
        // allows for.
        lstContainer.addHeaderView(gridLayout);
        lstContainer.setAdapter(listAdapter);
        lstContainer.setOnScrollListener(new OnListScrollListener());
        lstContainer.setOnItemClickListener(new OnItemClickListner());

        // Set here rather than in onAttach; both preReadingImg and displayImg use it.
        imageManager = ImageManager.getInstance(context);
        return view;
    }

    private void initDegreeMap()
    {
        // The arrays are read in parallel, so entry i of degree_str labels code i of degree_int.
        // degree_str needs at least as many entries as degree_int.
        String[] degreesStr = context.getResources().getStringArray(R.array.degree_str);
        int[] degreesInt = context.getResources().getIntArray(R.array.degree_int);
        degreesCV = new ContentValues();
        // For example, codes {1, 2} with labels {a, b} give keys "1" and "2". The adapter looks
        // each row up by Integer.toString of its degree.
        for( int i=0; i<degreesInt.length; i++ )
            degreesCV.put(Integer.toString(degreesInt[i]), degreesStr[i]);
    }

    public void initData()
    {
        // Does nothing before the fragment is attached, since schoolManager is set in onAttach.
        if( context!=null )
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    String id = schoolManager.getLatestSchool();
                    // Reloads only when no school is loaded yet or the latest school id differs.
                    // Otherwise it returns and keeps the list as it is.
                    if(schoolInfo == null || !schoolInfo.schoolid.equals(id) )
                    {
                        schoolInfo = schoolManager.loadSchool(id);
                    }
                    else
                    {
                        return;
                    }
                    // The reset runs on the main thread because data and the adapter are used
                    // there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the page count and data, shows the list empty, then fetches
                            // page 1 for the new school.
                            pages=0;
                            data.clear();
                            changeDataSet();
                            extendData();
                        }
                    });
                }
            }).start();
    }

    public void selectClass(int position){
        String tip;

        // Picking the category already shown reloads it; only the toast text tells the two cases
        // apart.
        if(this.classid==classes.get(position).classid) //再次点击当前分类
        {
            tip="重新加载："+classes.get(position).name;
        }
        else
        {
            tip="当前分类："+classes.get(position).name;
        }
        this.classid=classes.get(position).classid;

        // Same reset as in initData. If a fetch is still running, extendData returns at once, and
        // its unlock step fetches again for this category.
        pages=0;
        data.clear();
        changeDataSet();
        extendData();

        toast.setText(tip);
        toast.show();
    }

    /**
     * Starts at most one fetch at a time. A scroll that arrives while the lock is held is dropped,
     * not queued; a list reset by selectClass meanwhile is fetched again once the lock is released.
     */
    public void extendData()
    {
        if(!boExtendDataLock)
        {
            boExtendDataLock=true;
            // The category and page this fetch is for; a reset meanwhile makes its result stale.
            final String fetchClassid = classid;
            final int fetchPages = pages;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The outcome is read from getErrorCode after the call, not from the returned
                    // list.
                    ItemManager itemManager = ItemManager.getInstance(getActivity());
                    // Asks for page fetchPages+1 of DATA_PERPAGE items in fetchClassid at the
                    // loaded school. For example, with pages at 2 it asks for page 3.
                    tmpData = itemManager.getItemBasics(schoolInfo.schoolid, null, fetchPages+1,DATA_PERPAGE,null,null,fetchClassid,true);
                    // Each of the three codes posts its own reaction. A code matching none of them
                    // posts nothing, but the unlock below still runs.
                    if( itemManager.getErrorCode()== ItemManager.ErrorCode.CONNECTION_FAILED )
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                toast.setText(R.string.market_connect_failed);
                                toast.show();
                            }
                        });
                    }
                    if( itemManager.getErrorCode()== ItemManager.ErrorCode.END_OF_DATA )
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                toast.setText(R.string.market_end_of_data);
                                toast.show();
                            }
                        });
                    }
                    // On success the page is appended on the main thread, and its covers are
                    // requested ahead of display.
                    if( itemManager.getErrorCode()==ItemManager.ErrorCode.SUCCED )
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A page of a list that was reset meanwhile is dropped.
                                if( !TextUtils.equals(fetchClassid, classid) || fetchPages!=pages )
                                    return;
                                // pages counts only appended pages, so a failed fetch or the end
                                // of data leaves the next fetch asking for the same page.
                                pages++;
                                data.addAll(tmpData);
                                // Requests every cover of the new page at once, so rows that
                                // scroll in later find their bitmaps already asked for.
                                preReadingImg(tmpData);

                                // Updates the adapter's count only after data has grown.
                                changeDataSet();
                            }
                        });
                    }
                    // The lock is released on the main thread, after the posted update has run,
                    // and a list reset meanwhile is fetched for its own category and page.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boExtendDataLock=false;
                            // Example: a fetch starts for category A with pages at 2, and the user
                            // picks A again, so pages is 0. Then 2>0 fetches page 1 now. Had pages
                            // already been 0, the fetched page 1 was kept, and nothing is fetched
                            // again.
                            if( !TextUtils.equals(fetchClassid, classid) || fetchPages>pages )
                                extendData();
                        }
                    });
                }
            }).start();
        }
    }

    private void changeDataSet() {
        if (listAdapter != null) {
            // count is copied from data only here, so getCount keeps the old size until this runs
            // after each change to data.
            listAdapter.count = data.size();
            listAdapter.notifyDataSetChanged();
        }
    }

    private void preReadingImg(final ArrayList<ItemManager.ItemBasicInfo> datas)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Items whose coverHash is the text "null" have no cover and are skipped.
                for( int i=0; i<datas.size(); i++ )
                {
                    ItemManager.ItemBasicInfo data = datas.get(i);
                    String urlCover=null;
                    // [图片ID]/[MD5码]-[规格].jpg
                    if( !"null".equals(data.coverHash) )
                        urlCover = "img.market.example/" + data.coverid + "/" + data.coverHash + "-md.jpg";
                    // No handler is passed, as no view is waiting on these covers yet.
                    if( urlCover!=null )
                        imageManager.loadBitmap(urlCover,null);
                }
            }
        }).start();
    }

    private class OnListScrollListener implements AbsListView.OnScrollListener {

        /**
         * List position of the last visible row, with the header counted at 0.
         */
        private int mLastItem = 0;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // Fires when scrolling stops with the last item row visible; with the header at 0, the
            // last of count items sits at position count. Example: with 20 items and rows 12 to 20
            // visible, 12+9-1 gives 20, which equals count, so the next page is fetched.
            if (mLastItem == listAdapter.count && scrollState == SCROLL_STATE_IDLE) {
                extendData();
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            mLastItem = firstVisibleItem + visibleItemCount - 1;
        }
    }

    /**
     * The img_first tag holds the last URL requested for this view. The placeholder is set only
     * when that URL changes, so rebinding a recycled view to the same image keeps the bitmap it
     * already shows. img_second, the URL shown, is cleared with the placeholder; an item with no
     * image clears both.
     */
    private void displayImg( String imageid, String hash, String size,
                             ImageView imgView, Handler handler )
    {
        // A hash equal to the text "null" means no image. The default drawable is chosen by the
        // view's id, cover or seller icon.
        if( "null".equals(hash) )
        {
            imgView.setTag(R.id.img_first, null);
            imgView.setTag(R.id.img_second, null);
            if( imgView.getId()== R.id.classes_list_cover )
                imgView.setImageResource(R.drawable.default_cover);
            if( imgView.getId()==R.id.classes_list_head )
                imgView.setImageResource(R.drawable.default_headicon);
        }
        else
        {
            // The URL joins the image id, hash and size, so a new hash for the same image id gives
            // a new URL and a fresh load.
            String url = String.format("img.market.example/%s/%s-%s.jpg", imageid, hash, size);
            if( !url.equals(imgView.getTag(R.id.img_first) ))
            {
                if( imgView.getId()==R.id.classes_list_head )
                    imgView.setImageResource(R.drawable.default_headicon);
                if( imgView.getId()==R.id.classes_list_cover )
                    imgView.setImageResource(R.drawable.shape_roundrect_white);
                imgView.setTag(R.id.img_second, null);
            }
            imgView.setTag(R.id.img_first, url);
            // Loads on every bind, even when the URL is unchanged; the holder's handler skips the
            // bitmap if img_second already holds this URL.
            imageManager.loadBitmap(url, handler);
        }
    }

    /**
     * Kept as the row view's tag, so a recycled row reuses its child lookups and its handler.
     */
    private static class ViewHolder{

        public TextView nickname = null;
        public TextView date = null;
        public TextView title = null;
        public TextView price = null;
        public TextView campus = null;
        public TextView degree = null;
        public ImageView cover = null;
        public ImageView head = null;

        /**
         * Created with the holder in getView on the main thread. Each message carries the URL
         * under "url" and the bitmap in obj. A bitmap is applied to a view only while that view
         * still asks for the URL and does not show it yet, so late results for a recycled row are
         * dropped.
         */
        public Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                String url = msg.getData().getString("url");
                if( msg.obj!=null )
                {
                    if( cover!=null && url.equals(cover.getTag(R.id.img_first)) &&
                            !url.equals(cover.getTag(R.id.img_second)) )
                    {
                        cover.setTag(R.id.img_second, url);
                        cover.setImageBitmap((Bitmap) msg.obj);
                    }
                    if( head!=null && url.equals(head.getTag(R.id.img_first)) &&
                            !url.equals(head.getTag(R.id.img_second)) )
                    {
                        head.setTag(R.id.img_second, url);
                        head.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            }
        };

        public ViewHolder( TextView nickname, TextView date, TextView title, TextView price,
                            TextView campus, TextView degree, ImageView cover, ImageView head )
        {
            this.head = head;
            this.nickname = nickname;
            this.date = date;
            this.title = title;
            this.price = price;
            this.campus = campus;
            this.degree = degree;
            this.cover = cover;
        }
    }

    /**
     * listview适配器类
     */
    private class ItemListAdapter extends BaseAdapter {

        /**
         * Set only by changeDataSet, which makes it equal to data.size() after each change.
         */
        public int count = 0;

        public ItemListAdapter() {

        }

        @Override
        public int getCount() {
            return count;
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

            if( convertView==null )
            {
                convertView=inflater.inflate(R.layout.layout_classes_list_item, null);
                ViewHolder holder = new ViewHolder((TextView)convertView.findViewById(R.id.classes_list_nickname),
                        (TextView)convertView.findViewById(R.id.classes_list_date),
                        (TextView)convertView.findViewById(R.id.classes_list_title),
                        (TextView)convertView.findViewById(R.id.classes_list_price),
                        (TextView)convertView.findViewById(R.id.classes_list_compus),
                        (TextView)convertView.findViewById(R.id.classes_list_degree),
                        (ImageView)convertView.findViewById(R.id.classes_list_cover),
                        (ImageView)convertView.findViewById(R.id.classes_list_head) );
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            // The list wraps this adapter behind its header, so position counts item rows only and
            // indexes data directly.
            ItemManager.ItemBasicInfo data = ClassesFrag.this.data.get(position);
            holder.nickname.setText(data.nickname);

            holder.date.setText(data.edittime);
            holder.title.setText(data.title);

            // Price is held in hundredths; for example, 1250 is passed to the format as 12.5.
            String price = String.format(getString(R.string.market_price_format),
                    data.price/100.0);
            holder.price.setText(price);

            // Falls back to the school's own name when the item's location id matches no campus of
            // the loaded school.
            SchoolManager.CampusInfo campus = schoolInfo.getCampusInfoById(data.locationid);
            String campusName;
            if( campus==null )
                campusName = schoolInfo.nameCh;
            else
                campusName = campus.name;
            holder.campus.setText(campusName);

            // A degree missing from the map shows a fixed label meaning the condition is not
            // specified.
            String degree = degreesCV.getAsString(Integer.toString(data.degree));
            if( degree==null )
                degree = "未指定成色";
            holder.degree.setText(degree);

            // Covers load at size md and seller icons at sm. Both use the holder's handler, which
            // matches each result to its view by URL.
            displayImg(data.coverid,  data.coverHash,  "md", holder.cover, holder.handler);
            displayImg(data.sellerHeadIconId, data.sellerHeadIconHash, "sm", holder.head, holder.handler);

            return convertView;
        }
    }

    /**
     * 分类grid重写类
     */
    private class ClassSortAdapter extends BaseAdapter {
        @Override
        public int getCount(){
            return classes.size();
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.layout_classes_grid_item, null);
            ((TextView) convertView.findViewById(R.id.txt_classes_content)).setText(classes.get(position).name);//获取一级类的文字
            return convertView;
        }
    }

    /**
     * 监听事件
     */
    private class OnSortItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position is the index into classes.
            selectClass(position);
        }
    }
    private class OnItemClickListner implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //因为position是从1开始的，程序务必不能弄错position
            //以下都是为DetailsAty
            if(position>0 && position-1<data.size()){ //防止data还未载入数据，却点击List；position 0 是分类表头
                String itemid=data.get(position-1).itemid;
                // The item id goes in a Bundle under "itemid", and the activity is started for a
                // result with request code 0.
                Intent intent = new Intent(getActivity(),DetailsAty.class);
                Bundle bundle = new Bundle(); //使用Bundle传入数据
                bundle.putString("itemid",itemid); //第二个参数是需要传递的内容
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);

            }



        }
    }
}
