/*
 * Shows items in a grid, while a listener passed to newInstance owns the data, the reload and the
 * paging. The grid asks the listener for rows and tells it when the user refreshes or reaches the
 * end. After changing the listener's list, its owner calls changeDataSet, which copies the list
 * size into the adapter's count. Each cell binds a title, a price and a cover. Covers load through
 * ImageManager with the cell holder's handler, which shows a bitmap only while the cell still
 * wants that URL.
 */
package com.ralnodor.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketGridFrag extends Fragment implements AbsListView.OnScrollListener {

    /**
     * Supplies data and paging; it is set only by newInstance.
     */
    private OnFragmentMarketGridListener mListener;

    private Context context;
    private Toast toast;
    private HashMap<String,ImageView> imgHash;
    private MarketGridAdapter gridAdapter;
    private SwipeRefreshLayout swipeLayout;

    /**
     * getData gives the list the grid shows; reload and extendData are called for a
     * pull-to-refresh and for the next page.
     */
    interface OnFragmentMarketGridListener
    {
        ArrayList<ItemManager.ItemBasicInfo> getData();
        void reload();
        void extendData();
    }

    /**
     * listview适配器类
     */
    public class MarketGridAdapter extends BaseAdapter {

        /**
         * Kept equal to getData().size() by changeDataSet; the grid never reads the list size
         * itself.
         */
        public int count = 0;
        private LayoutInflater mLayoutInflater;

        public MarketGridAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                convertView = mLayoutInflater.inflate(R.layout.fragment_market_grid_item, null);
                ViewHolder holder = new ViewHolder((TextView)convertView.findViewById(R.id.market_grid_title),
                        (TextView)convertView.findViewById(R.id.market_grid_price),
                        (ImageView)convertView.findViewById(R.id.market_grid_cover));
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            // Rows come straight from the listener's list, so that list must not shrink below
            // count before changeDataSet runs.
            ItemManager.ItemBasicInfo data = mListener.getData().get(position);
            holder.title.setText(data.title);
            // Price is held in hundredths; for example, 999 is formatted from 9.99.
            String price = String.format(getString(R.string.market_price_format),
                    data.price/100.0);
            holder.price.setText(price);
            displayImg(data.coverid, data.coverHash, "md", holder.cover, holder.handler);

            return convertView;
        }
    }

    private static class ViewHolder{

        public TextView title = null;
        public TextView price = null;
        public ImageView cover = null;

        /**
         * Created in getView on the main thread. It applies a bitmap only when the message's URL
         * is the one the cover asked for last and not yet shown, so a recycled cell ignores late
         * results.
         */
        public Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                String url = msg.getData().getString("url");
                if( msg.obj!=null && cover!=null )
                {
                    if( url.equals(cover.getTag(R.id.img_first)) &&
                            !url.equals(cover.getTag(R.id.img_second)) )
                    {
                        cover.setTag(R.id.img_second, url);
                        cover.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            }
        };

        public ViewHolder( TextView title, TextView price, ImageView cover )
        {
            this.title = title;
            this.price = price;
            this.cover = cover;
        }
    }
    private Handler handler=null;

    public static MarketGridFrag newInstance(OnFragmentMarketGridListener fatherFragment) {
        MarketGridFrag fragment = new MarketGridFrag();

        try {
            // The listener is stored directly on the new fragment, not passed through its
            // arguments.
            fragment.mListener = fatherFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fatherFragment.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        return fragment;
    }

    public MarketGridFrag() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imgHash = new HashMap<String, ImageView>();
        gridAdapter = new MarketGridAdapter(getActivity());
        toast = Toast.makeText(getActivity(),null, Toast.LENGTH_SHORT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_market_grid, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_markgrid_content);
        GridView gridView = (GridView) view.findViewById(R.id.market_grid);
        gridView.setAdapter(gridAdapter);
        gridView.setOnScrollListener(this);
        // The listener is cast here, so the object given to newInstance must also implement
        // AdapterView.OnItemClickListener, or this throws ClassCastException.
        gridView.setOnItemClickListener((AdapterView.OnItemClickListener)mListener );
        context = getActivity();
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListener.reload();
                // The spinner is hidden right after reload returns.
                swipeLayout.setRefreshing(false);
            }
        });
        return view;
    }

    public void changeDataSet() {
        if (gridAdapter != null) {
            gridAdapter.count = mListener.getData().size();
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Asks for more once scrolling stops with the last cell visible. With 30 cells and the
        // last visible at 29, 29>=29 triggers it. An empty grid gives -1>=-1, so it triggers too.
        if( view.getLastVisiblePosition()>=view.getCount()-1 &&
                scrollState==SCROLL_STATE_IDLE )
        {
            mListener.extendData();
        }
    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem,
                          int visibleItemCount, int totalItemCount ) {
    }

    private void displayImg( String imageid, String hash, String size,
                             ImageView imgView, Handler handler )
    {
        if( hash.equals("null") ) {
            imgView.setImageResource(R.drawable.default_cover);
        }
        else
        {
            String url = String.format("img.market.example/%s/%s-%s.jpg", imageid, hash, size);
            // Shows the placeholder only when the URL changes, so rebinding a cell to the same
            // image keeps the bitmap it shows.
            if( !url.equals(imgView.getTag(R.id.img_first) ))
            {
                imgView.setImageResource(R.drawable.shape_roundrect_white_up);
            }

            imgView.setTag(R.id.img_first, url );
            ImageManager imageManager = ImageManager.getInstance(context);
            // Loads on every bind; the holder's handler skips a bitmap it already shows for this
            // URL.
            imageManager.loadBitmap(url, handler);
        }
    }
}
