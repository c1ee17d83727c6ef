/*
 * Lists, page by page, the users who follow the user whose id arrives in the intent, and lets the
 * viewer follow or unfollow each one. An AsyncPageRequester drives loading. MyPageAdapter asks
 * FollowManager for a page, appends it to the recycler adapter, and turns empty or end-of-data
 * codes into toasts, while the scroll listener asks for the next page when scrolling stops at the
 * last row. Row holders check and change follow status on worker threads and post results through
 * a handler on the main looper. They compare the fan id, so a reused row ignores results for a fan
 * it no longer shows.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.FollowManager;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.util.AsyncPageRequester;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

public class FansAty extends Activity {
    private Toolbar toolbar ;
    private TextView txtTitle ;

    private Looper looper ;
    private Handler handler ;
    private String userid ;
    private Toast toast ;

    private FollowManager followManager ;
    private ImageManager imageManager ;
    private AsyncPageRequester asyncPageRequester;
    private LayoutInflater inflater ;

    private RecyclerView recyclerView  ;
    private LinearLayoutManager layoutManager ;
    private MyFansRecyclerAdapter recyclerAdapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        WindowsController.setBackIcon(this);
        ((MyApplication)getApplication()).addActivity(this);

        Intent intent = getIntent();
        // Without the user id extra, onCreate returns before the toast, handler, list and
        // requester are built, so the screen shows only its layout and loads nothing.
        if(intent == null || intent.getStringExtra(MyApplication.BUNDLE_USERID) == null)
            return ;
        userid = intent.getStringExtra(MyApplication.BUNDLE_USERID);

        toast = Toast.makeText(this,null,Toast.LENGTH_SHORT);
        handler = new Handler();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(getResources().getString(R.string.title_activity_fan));

        // The main looper is kept so each row holder can build its own image handler on it.
        looper = getMainLooper() ;
        inflater = getLayoutInflater() ;
        asyncPageRequester = new AsyncPageRequester(1,12,true,handler) ;
        asyncPageRequester.setAdapter(new MyPageAdapter());
        followManager = FollowManager.getInstance(this);
        imageManager = ImageManager.getInstance(this) ;
        recyclerAdapter = new MyFansRecyclerAdapter();

        recyclerView = (RecyclerView)findViewById(R.id.recycler_fans);
        recyclerView.setAdapter(recyclerAdapter);
        layoutManager = new LinearLayoutManager(this) ;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new MyOnScrollListener());

        // The first request is made only after the recycler view and its adapter exist, so the
        // first page's appendData has a list to fill.
        initData();
    }


    private void initData()
    {
        // Rows are cleared before the requester is reset and the first page is requested, so old
        // rows never mix with the new pages.
        recyclerAdapter.initData();
        asyncPageRequester.init();
        asyncPageRequester.requestPage();
    }



    private class MyFansRecyclerAdapter extends RecyclerView.Adapter
    {
        ArrayList<FollowManager.FollowFansInfo> fansInfos = new ArrayList<FollowManager.FollowFansInfo>();
        public void initData()
        {
            // The count is taken before clear so the removal notice covers every old row. With 24
            // rows, positions 0 to 23 are reported removed; with none, the notice covers an empty
            // range.
            int originalCount = fansInfos.size() ;
            fansInfos.clear();
            this.notifyItemRangeRemoved(0,originalCount);
        }

        public void appendData(ArrayList<FollowManager.FollowFansInfo> followInfos)
        {
            // New rows are reported from the old end. For example, 12 existing rows plus 12
            // fetched gives an insertion at position 12 with count 12, that is rows 12 to 23. The
            // passed list must not be null, since its size is read.
            int originalCount = fansInfos.size();
            for(int i = 0 ; i<followInfos.size() ;i++)
                fansInfos.add(followInfos.get(i));
            this.notifyItemRangeInserted(originalCount,followInfos.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_fans_item,parent,false) ;
            return new MyItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((MyItemHolder)holder).setContent(fansInfos.get(position));
        }

        @Override
        public int getItemCount() {
            return fansInfos.size();
        }

        private class MyItemHolder extends RecyclerView.ViewHolder
        {
            private View layoutSetFollowed ;
            private View layoutUnSetFollowed ;
            private TextView txtNickname ;
            private TextView txtContent ;
            private ImageView imgHead ;
            private Handler handler ;
            private String userid ;

            public MyItemHolder(View itemView) {
                super(itemView);
                layoutSetFollowed = itemView.findViewById(R.id.layout_fans_item_fans);
                layoutUnSetFollowed = itemView.findViewById(R.id.layout_fans_item_defollow);
                txtNickname = (TextView)itemView.findViewById(R.id.layout_fans_item_nickname);
                txtContent = (TextView)itemView.findViewById(R.id.layout_fans_item_content);
                imgHead = (ImageView)itemView.findViewById(R.id.img_fans_item_head);
                // Each holder gets its own ImageHandler on the main looper, tied to its head
                // image. The same handler also carries the follow-status and follow-change results
                // back to the UI thread.
                handler = new ImageManager.ImageHandler(looper,imgHead) ;

                // A fresh holder starts with the unfollow control shown until its first status
                // check reports otherwise.
                layoutSetFollowed.setVisibility(View.GONE);
                layoutUnSetFollowed.setVisibility(View.VISIBLE);

                // The listeners read userid when clicked, so a recycled holder acts on its fan.
                layoutSetFollowed.setOnClickListener(new OnClickSetFollowListener());
                layoutUnSetFollowed.setOnClickListener(new OnClickUnsetFollowListener());
                itemView.setOnClickListener(new OnClickItemListener());
            }

            public void setContent(FollowManager.FollowFansInfo followFansInfo)
            {
                txtContent.setText(followFansInfo.content);
                txtNickname.setText(followFansInfo.nickname);
                imageManager.displayImg(followFansInfo.headiconid,followFansInfo.hash,"md",imgHead,handler,R.drawable.default_headicon,R.drawable.default_white);
                // userid is replaced on every bind. The click listeners read this current value,
                // and showFollowed compares results against it.
                userid = followFansInfo.userid ;

                // Whether the user follows this fan is checked off the main thread; a failed check
                // leaves the control as it is.
                final String fanid = userid ;
                // fanid is copied before the thread starts, so the result carries the id it was
                // checked for even if the holder is rebound meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // checkFollow runs on this worker thread, keeping its wait off the UI
                        // thread; only the visibility change is posted back.
                        final FollowManager.FollowStatus status = followManager.checkFollow(fanid) ;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(status != null)
                                    showFollowed(fanid, status == FollowManager.FollowStatus.FOLLOW_YES);
                            }
                        });
                    }
                }).start();
            }

            /**
             * Shows the unfollow control for a followed fan and the follow control otherwise, if
             * the row still shows that fan.
             */
            private void showFollowed(String fanid, boolean followed)
            {
                // Example: a holder bound to fan A starts a check, is scrolled and rebound to fan
                // B, and then A's result arrives. fanid A differs from userid B, so B's row keeps
                // its controls.
                if(fanid.equals(userid))
                {
                    // The two controls are always set as a pair, so exactly one of them is visible
                    // after each update.
                    layoutSetFollowed.setVisibility(followed ? View.GONE : View.VISIBLE);
                    layoutUnSetFollowed.setVisibility(followed ? View.VISIBLE : View.GONE);
                }
            }

            /**
             * Follows or unfollows the fan off the main thread. On failure the manager's message
             * shows and the controls stay; on success the row swaps to the other control.
             */
            private void changeFollow(final boolean follow)
            {
                // The id is fixed at click time, so the request and the later showFollowed both
                // use the clicked fan, even if the row is rebound before the reply.
                final String fanid = userid ;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // setFollow and unsetFollow run on the worker thread and return an
                        // ErrorBase code; only SUCCEED counts as success.
                        final ErrorBase.ErrorCode code = follow ? followManager.setFollow(fanid) : followManager.unsetFollow(fanid) ;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both branches only set the text of the shared toast, and the
                                // single show call after them displays whichever message was
                                // chosen.
                                if(code != ErrorBase.ErrorCode.SUCCEED)
                                    toast.setText(followManager.getErrMsg());
                                else
                                {
                                    toast.setText(follow ? "关注成功" : "成功取消关注");
                                    showFollowed(fanid, follow);
                                }
                                toast.show();
                            }
                        });
                    }
                }).start();
            }

            private class OnClickUnsetFollowListener implements View.OnClickListener
            {
                @Override
                public void onClick(View v) {
                    changeFollow(false);
                }
            }

            private class OnClickSetFollowListener implements View.OnClickListener
            {
                @Override
                public void onClick(View v) {
                    changeFollow(true);
                }
            }

            private class OnClickItemListener implements View.OnClickListener
            {
                @Override
                public void onClick(View v) {
                    // The profile screen opens for the holder's current userid, read at click
                    // time, under the same BUNDLE_USERID key this screen reads.
                    Intent intent = new Intent(FansAty.this,LatticeAty.class);
                    intent.putExtra(MyApplication.BUNDLE_USERID,userid);
                    FansAty.this.startActivity(intent);
                }
            }
        }
    }


    private class MyOnScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // A next page is asked for each time scrolling stops at the last row, as long as the
            // requester has not reached the end.
            if(newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                // findLastCompletelyVisibleItemPosition gives the index of the last fully shown
                // row, or -1 when there is none. With an empty list, getItemCount()-1 is also -1,
                // so coming to rest on an empty list asks for a page too.
                int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() ;
                // Example: with 12 rows loaded and row 11 fully visible at rest, 11 equals 12-1
                // and the next page is requested. A last row that is only partly visible does not
                // match.
                if(lastVisibleItem == recyclerAdapter.getItemCount()-1)
                {
                    if(!asyncPageRequester.isEnding())
                    {
                        asyncPageRequester.requestPage();
                    }
                }
            }
        }
    }

    private class MyPageAdapter implements AsyncPageRequester.PageRequestAdapter
    {
        @Override
        public Object onPageRequest(int page, int perpage) {
            // Fetches fans of the user from the intent, using the page number and page size the
            // requester passes in.
            return followManager.getFansList(userid,page,perpage);
        }

        @Override
        public boolean onRequestSucceeded(Object object) {
            // The result is cast unchecked to a FollowFansInfo list, and appending it notifies the
            // recycler adapter of the new range.
            ArrayList<FollowManager.FollowFansInfo> followFansInfo = (ArrayList<FollowManager.FollowFansInfo>)object;
            recyclerAdapter.appendData(followFansInfo);
            return false ;
        }

        @Override
        public boolean onRequestFailed() {
            // Returns true only when the manager's current code is EMPTY_DATA or END_OF_DATA; any
            // other failure code gives false.
            return (ErrorBase.ErrorCode.EMPTY_DATA.equals(followManager.getErrCode()) ||
                    ErrorBase.ErrorCode.END_OF_DATA.equals(followManager.getErrCode())) ;
        }

        @Override
        public void onEndOfData() {
            // The code is read from the manager when this runs. EMPTY_DATA gets a "nobody follows
            // you yet" toast, END_OF_DATA a "bottom of the fans list" toast, and any other code
            // shows the manager's own message.
            if(ErrorBase.ErrorCode.EMPTY_DATA.equals(followManager.getErrCode()))
            {
                toast.setText("暂时没有人关注你哦");
                toast.show();
            }
            else if(ErrorBase.ErrorCode.END_OF_DATA.equals(followManager.getErrCode()))
            {
                toast.setText("已经到达粉丝列表底端");
                toast.show();
            }
            else
            {
                toast.setText(followManager.getErrMsg());
                toast.show();
            }
        }
    }
}
