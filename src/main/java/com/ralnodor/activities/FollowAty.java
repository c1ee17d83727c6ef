/*
 * Lists, page by page, the users followed by the user whose id arrives in the intent, with a
 * control on each row to unfollow or follow again. Loading runs through an AsyncPageRequester. Its
 * MyPageAdapter asks FollowManager for follow pages, appends them to the recycler adapter, and
 * turns empty or end-of-data codes into toasts, while the scroll listener asks for the next page
 * when scrolling stops on the last row. Rows take a followed state on every bind. Their click
 * listeners change the follow on a worker thread, then post the toast and the control swap through
 * a handler on the main looper.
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

public class FollowAty extends Activity {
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
    private MyFollowRecyclerAdapter recyclerAdapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        WindowsController.setBackIcon(this);
        ((MyApplication)getApplication()).addActivity(this);

        Intent intent = getIntent();
        // Without the user id extra, onCreate returns before the toast, handler, list and
        // requester are built, so only the layout shows and nothing is loaded.
        if(intent == null || intent.getStringExtra(MyApplication.BUNDLE_USERID) == null)
            return ;
        userid = intent.getStringExtra(MyApplication.BUNDLE_USERID);

        toast = Toast.makeText(this,null,Toast.LENGTH_SHORT);
        handler = new Handler();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(getResources().getString(R.string.title_activity_follow));

        // The main looper is kept so each row holder can build its own image handler on it.
        looper = getMainLooper() ;
        inflater = getLayoutInflater() ;
        asyncPageRequester = new AsyncPageRequester(1,12,true,handler) ;
        asyncPageRequester.setAdapter(new MyPageAdapter());
        followManager = FollowManager.getInstance(this);
        imageManager = ImageManager.getInstance(this) ;
        recyclerAdapter = new MyFollowRecyclerAdapter();

        recyclerView = (RecyclerView)findViewById(R.id.recycler_follow);
        recyclerView.setAdapter(recyclerAdapter);
        layoutManager = new LinearLayoutManager(this) ;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new MyOnScrollListener());

        // The first request is made only after the recycler view and its adapter are set up, so
        // the first page's appendData has a list to fill.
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



    private class MyFollowRecyclerAdapter extends RecyclerView.Adapter
    {
        ArrayList<FollowManager.FollowFansInfo> followInfos = new ArrayList<FollowManager.FollowFansInfo>();
        public void initData()
        {
            // The count is taken before clear so the removal notice covers every old row. With 24
            // rows, positions 0 to 23 are reported removed; with none, the range is empty.
            int originalCount = followInfos.size() ;
            followInfos.clear();
            this.notifyItemRangeRemoved(0,originalCount);
        }

        /**
         * The parameter shares the field's name, so the field is reached through this, while the
         * insertion count uses the parameter's size. Example: 12 held rows and 12 fetched give an
         * insertion at 12 with count 12. The passed list must not be null.
         */
        public void appendData(ArrayList<FollowManager.FollowFansInfo> followInfos)
        {
            int originalCount = this.followInfos.size();
            for(int i = 0 ; i<followInfos.size() ;i++)
                this.followInfos.add(followInfos.get(i));
            this.notifyItemRangeInserted(originalCount,followInfos.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching lets the row take layout parameters
            // from the recycler while RecyclerView adds it itself.
            View view = inflater.inflate(R.layout.layout_follow_item,parent,false) ;
            return new MyItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((MyItemHolder)holder).setContent(followInfos.get(position));
        }

        @Override
        public int getItemCount() {
            return followInfos.size();
        }

        private class MyItemHolder extends RecyclerView.ViewHolder
        {
            private View layoutSetFollowed ;
            private View layoutUnSetFollowed ;
            private TextView txtNickname ;
            private TextView txtContent ;
            private ImageView imgHead ;
            private Handler handler ;
            private String followid ;
            /**
             * The listener objects are made once per holder and attached again on each bind. They
             * hold no id of their own and read followid when clicked.
             */
            private OnClickSetFollowListener setFollowListener ;
            private OnClickUnsetFollowListener unsetFollowListener ;
            private OnClickItemListener onClickItemListener ;

            public MyItemHolder(View itemView) {
                super(itemView);
                layoutSetFollowed = itemView.findViewById(R.id.layout_follow_item_follow);
                layoutUnSetFollowed = itemView.findViewById(R.id.layout_follow_item_defollow);
                txtNickname = (TextView)itemView.findViewById(R.id.layout_follow_item_nickname);
                txtContent = (TextView)itemView.findViewById(R.id.layout_follow_item_content);
                imgHead = (ImageView)itemView.findViewById(R.id.img_follow_item_head);
                // Each holder gets its own ImageHandler on the main looper, tied to its head
                // image. The click results are also posted through it, so they run on the UI
                // thread.
                handler = new ImageManager.ImageHandler(looper,imgHead) ;

                setFollowListener = new OnClickSetFollowListener();
                unsetFollowListener = new OnClickUnsetFollowListener();
                onClickItemListener = new OnClickItemListener();
                itemView.setOnClickListener(onClickItemListener);
            }

            public void setContent(FollowManager.FollowFansInfo followFansInfo)
            {
                txtContent.setText(followFansInfo.content);
                txtNickname.setText(followFansInfo.nickname);
                imageManager.displayImg(followFansInfo.headiconid,followFansInfo.hash,"md",imgHead,handler,R.drawable.default_headicon,R.drawable.default_white);
                // followid takes the followed user's id from followedid, the id that both follow
                // controls and the profile link act on.
                followid = followFansInfo.followedid ;
                // Each bound row starts in the followed state, so only the unfollow control is
                // shown, whatever the holder showed before.
                layoutSetFollowed.setVisibility(View.GONE);
                layoutUnSetFollowed.setVisibility(View.VISIBLE);
                // The listeners are the same objects on every bind, so reattaching them only
                // ensures both controls are wired after the reset above.
                layoutSetFollowed.setOnClickListener(setFollowListener);
                layoutUnSetFollowed.setOnClickListener(unsetFollowListener);
            }

            private class OnClickUnsetFollowListener implements View.OnClickListener
            {
                @Override
                public void onClick(View v) {
                    // A holder that was never bound has a null followid, and the click then does
                    // nothing.
                    if(followid != null)
                    {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // followid is read when the worker runs rather than at click time,
                                // so it is the holder's id at that moment.
                                final ErrorBase.ErrorCode code = followManager.unsetFollow(followid) ;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only SUCCEED swaps the controls. On any other code the
                                        // manager's message shows and the unfollow control stays
                                        // visible.
                                        if(code != ErrorBase.ErrorCode.SUCCEED)
                                        {
                                            toast.setText(followManager.getErrMsg());
                                            toast.show();
                                        }
                                        else
                                        {
                                            toast.setText("成功取消关注");
                                            toast.show();
                                            // After unfollowing, the follow control replaces the
                                            // unfollow one, so the same row can follow again
                                            // without a reload.
                                            layoutSetFollowed.setVisibility(View.VISIBLE);
                                            layoutUnSetFollowed.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }

            private class OnClickSetFollowListener implements View.OnClickListener
            {
                @Override
                public void onClick(View v) {
                    // A holder that was never bound has a null followid, and the click then does
                    // nothing.
                    if(followid != null)
                    {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // setFollow runs on the worker thread and reads followid when the
                                // worker starts; only its SUCCEED code changes the row.
                                final ErrorBase.ErrorCode code = followManager.setFollow(followid) ;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(code != ErrorBase.ErrorCode.SUCCEED)
                                        {
                                            toast.setText(followManager.getErrMsg());
                                            toast.show();
                                        }
                                        else
                                        {
                                            toast.setText("关注成功");
                                            toast.show();
                                            // A successful follow puts the row back in its bound
                                            // state, with the unfollow control shown and the
                                            // follow control hidden.
                                            layoutSetFollowed.setVisibility(View.GONE);
                                            layoutUnSetFollowed.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }

            private class OnClickItemListener implements View.OnClickListener
            {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FollowAty.this,LatticeAty.class);
                    // The profile opens for followid, the followed user rather than the list
                    // owner, under the BUNDLE_USERID key.
                    intent.putExtra(MyApplication.BUNDLE_USERID,followid);
                    FollowAty.this.startActivity(intent);
                }
            }
        }
    }


    private class MyOnScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if(newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                // findLastCompletelyVisibleItemPosition gives the last fully shown row, or -1 when
                // there is none. With an empty list, getItemCount()-1 is also -1, so coming to
                // rest on an empty list requests a page too.
                int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() ;
                // A next page is asked for each time scrolling stops at the last row, as long as
                // the requester has not reached the end.
                if(lastVisibleItem == recyclerAdapter.getItemCount()-1)
                {
                    // Example: with 12 rows loaded and row 11 fully visible at rest, 11 equals
                    // 12-1, so the next page is requested unless the requester reports it has
                    // ended.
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
            // Fetches users followed by the user from the intent, using the page number and page
            // size the requester passes in.
            return followManager.getFollowList(userid,page,perpage);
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
            // The code is read from the manager when this runs. EMPTY_DATA gets a "you follow
            // nobody yet" toast, END_OF_DATA a "bottom of the follow list" toast, and any other
            // code shows the manager's own message.
            if(ErrorBase.ErrorCode.EMPTY_DATA.equals(followManager.getErrCode()))
            {
                toast.setText("您暂时没有关注别人哦");
                toast.show();
            }
            else if(ErrorBase.ErrorCode.END_OF_DATA.equals(followManager.getErrCode()))
            {
                toast.setText("已经到达关注列表底端");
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
