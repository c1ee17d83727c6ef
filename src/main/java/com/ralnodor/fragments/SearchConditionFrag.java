/*
 * Shows two lists for a search screen: the user's past searches, vertical with dividers, and the
 * hottest keywords, horizontal. Each list is loaded from the SearchManager on its own worker
 * thread, and the result is posted back through a Handler to the adapter, which swaps in the new
 * list. The school and user ids come from the arguments Bundle when the view is created, or later
 * through notifyArgumentChanged, which reloads both lists; insertSearchHistory saves a search and
 * then reloads the history. Row taps go to the host activity when it implements
 * SearchConditionFragListener, and a history row's delete button removes the entry in the store
 * and then in the list.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.SearchManager;
import com.ralnodor.ui.DividerItemDecoration;

import java.util.ArrayList;

public class SearchConditionFrag extends Fragment {
    private RecyclerView recyclerViewHistory;
    private RecyclerView recyclerViewHotSearch;
    private MyHistoryAdapter adapterHistory;
    private MyHotAdapter adapterHot;
    private RecyclerView.LayoutManager layoutManagerHistory;
    private RecyclerView.LayoutManager layoutManagerHot;
    private Context context;
    private LayoutInflater inflater;
    private SearchConditionFragListener mListener;
    private String schoolid;
    private String userid;
    private Toast toast;
    private SearchManager searchManager;
    private Handler handler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        inflater = activity.getLayoutInflater();
        searchManager = SearchManager.getInstance(context);
        toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        // Created on the main thread, so results posted from worker threads reach the adapters
        // there.
        handler = new Handler();
        try {
            // A host that does not implement the listener makes the cast fail; mListener is then
            // null and row taps are ignored.
            mListener = (SearchConditionFragListener) activity;
        } catch (Exception e) {
            mListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_condition, container, false);
        recyclerViewHistory = (RecyclerView) view.findViewById(R.id.recycler_search_history);
        recyclerViewHotSearch = (RecyclerView) view.findViewById(R.id.recycler_search_hot);
        layoutManagerHistory = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        layoutManagerHot = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewHistory.setLayoutManager(layoutManagerHistory);
        recyclerViewHotSearch.setLayoutManager(layoutManagerHot);
        // Draws a divider between history rows; the last argument is twice the eight_dip dimension
        // in pixels.
        recyclerViewHistory.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL, R.drawable.search_divider_bg, 2 * getResources().getDimension(R.dimen.eight_dip)));
        adapterHistory = new MyHistoryAdapter();
        adapterHot = new MyHotAdapter();
        recyclerViewHistory.setAdapter(adapterHistory);
        recyclerViewHotSearch.setAdapter(adapterHot);

        // Without arguments nothing loads until notifyArgumentChanged is called.
        Bundle bundle = getArguments();
        if (bundle != null) {
            schoolid = bundle.getString(MyApplication.BUNDLE_SCHOOLID);
            userid = bundle.getString(MyApplication.BUNDLE_USERID);
            notifyArgumentChanged(schoolid, userid);
        }
        return view;
    }

    /**
     * Saves the search for the current userid on a worker thread. Success reloads the history
     * list, and failure shows the manager's error message instead.
     */
    public void insertSearchHistory(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SearchManager.ErrorCode errorCode = searchManager.insertHistory(userid, content);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode != SearchManager.ErrorCode.SUCCEED) {
                            toast.setText(searchManager.getStrErrMsg());
                            toast.show();
                        } else {
                            refreshSearchHistory();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Stores the new ids, then starts both reloads. Each runs on its own thread, so the two lists
     * may update in either order.
     */
    public void notifyArgumentChanged(String schoolid, String userid) {
        this.schoolid = schoolid;
        this.userid = userid;
        refreshSearchHistory();
        refreshHottestSearch();
    }

    /**
     * A null result leaves the old keywords in place, because refreshData ignores null.
     */
    private void refreshHottestSearch(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> keys = searchManager.getHottestSearch();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapterHot.refreshData(keys);
                    }
                });
            }
        }).start();
    }

    private void refreshSearchHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loads for the current userid with 0 and 100 as the last two arguments; a null
                // result keeps the old list, since refreshData ignores null.
                final ArrayList<SearchManager.SearchInfo> searchInfos = searchManager.getHistory(userid, 0, 100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapterHistory.refreshData(searchInfos);
                    }
                });
            }
        }).start();
    }

    public interface SearchConditionFragListener {
        void onClickHistory(String content);
        void onClickHottest(String keyword);
    }

    private class MyHotAdapter extends RecyclerView.Adapter {
        private ArrayList<String> keys = new ArrayList<>();

        public MyHotAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_search_hottest_item, parent, false);
            return new MyHottestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyHottestViewHolder viewHolder = (MyHottestViewHolder) holder;
            viewHolder.setContent(keys.get(position));
        }

        @Override
        public int getItemCount() {
            return keys.size();
        }

        /**
         * Swaps in the given list reference and redraws every row.
         */
        public void refreshData(ArrayList<String> keys) {
            if (keys != null) {
                this.keys = keys;
                notifyDataSetChanged();
            }
        }

        /**
         * A tap reports the key field last set by setContent, so a recycled holder reports the row
         * it shows now.
         */
        private class MyHottestViewHolder extends RecyclerView.ViewHolder {
            private TextView txtContent;
            private String key;
            private View layoutHottest;

            public MyHottestViewHolder(View itemView) {
                super(itemView);
                txtContent = (TextView) itemView.findViewById(R.id.txt_search_hottest);
                layoutHottest = itemView.findViewById(R.id.layout_search_hottest);
                layoutHottest.setOnClickListener(new OnHottestClickListener());
            }

            private class OnHottestClickListener implements View.OnClickListener{

                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        mListener.onClickHottest(key);
                    }
                }
            }

            private void setContent(String key) {
                // A null key leaves the earlier text and key in place.
                if (key != null) {
                    txtContent.setText(key);
                    this.key = key;
                }
            }
        }
    }

    private class MyHistoryAdapter extends RecyclerView.Adapter {
        private ArrayList<SearchManager.SearchInfo> searchInfos = new ArrayList<>();

        MyHistoryAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_search_history_item, parent, false);
            return new MyHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyHistoryViewHolder viewHolder = (MyHistoryViewHolder) holder;
            viewHolder.setContent(searchInfos.get(position));
        }

        @Override
        public int getItemCount() {
            return searchInfos.size();
        }

        /**
         * Swaps in the given list reference and redraws every row.
         */
        public void refreshData(ArrayList<SearchManager.SearchInfo> searchInfos) {
            if (searchInfos != null) {
                this.searchInfos = searchInfos;
                notifyDataSetChanged();
            }
        }

        /**
         * content and id are rebound each time a row is bound. The delete listener is set once in
         * the constructor, while the row click listener is set in setContent.
         */
        private class MyHistoryViewHolder extends RecyclerView.ViewHolder {
            private TextView txtContent;
            private View layoutDelete;
            private View layoutHistory;
            private String content;
            private int id;

            public MyHistoryViewHolder(View itemView) {
                super(itemView);
                txtContent = (TextView) itemView.findViewById(R.id.txt_search_history_content);
                layoutDelete = itemView.findViewById(R.id.layout_search_history_delete);
                layoutDelete.setOnClickListener(new OnDeleteClickListener());
                layoutHistory = itemView.findViewById(R.id.layout_search_history);
            }

            private class OnItemClickListener implements View.OnClickListener{

                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        mListener.onClickHistory(content);
                    }
                }
            }

            private class OnDeleteClickListener implements View.OnClickListener {

                @Override
                public void onClick(View v) {
                    // The id is taken at click time. After the background delete the row is
                    // looked up by that id, since rows may have moved, been reloaded or been
                    // removed meanwhile.
                    final int deleteId = id;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            searchManager.delete(deleteId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Searches the adapter's current list when the post runs; if
                                    // no row carries the id any more, nothing changes.
                                    for (int position = 0; position < searchInfos.size(); position++) {
                                        if (searchInfos.get(position).id == deleteId) {
                                            searchInfos.remove(position);
                                            // Removes just that one row instead of reloading the
                                            // whole list.
                                            notifyItemRangeRemoved(position, 1);
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }

            private void setContent(SearchManager.SearchInfo searchInfo) {
                // A null entry leaves the earlier content, id and click handler in place.
                if (searchInfo != null) {
                    content = searchInfo.content;
                    id = searchInfo.id;
                    txtContent.setText(content);
                    layoutHistory.setOnClickListener(new OnItemClickListener());
                }
            }

        }
    }
}
