/*
 * Lets the user search accounts by nickname and pick one, then opens MessageDetailAty with that
 * user's id and closes itself. Every edit of the search box calls refreshData, which runs
 * MailManager.searchAccount on a new thread and posts the results back to the UI thread into the
 * activity's two lists. AccountListAdapter copies those lists and lays them out as a best-match
 * header and rows, then a similar header and rows, or a single "nothing" hint.
 * OnAccountClickListener maps a clicked position back to a user with the same arithmetic as
 * getView, so the two must change together.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.MailManager;
import com.ralnodor.util.RequireLogin;

import java.util.ArrayList;

public class MessageAddAty extends Activity{
    private EditText edtTxtSearch = null;
    /**
     * Written only on the UI thread after a search succeeds; the adapter reads them only when
     * refresh copies them into its own lists.
     */
    private ArrayList<MailManager.MiniUserInfo> arrayListSimilar;
    private ArrayList<MailManager.MiniUserInfo> arrayListBest;
    private AccountListAdapter accountListAdapter;
    /**
     * Each hint is a single view that getView returns unchanged; hints carry no tag, which is how
     * getView tells them apart from recycled item rows.
     */
    private View hintSimilar;
    private View hintBest;
    private View hintNothing;
    private ListView listView;
    private LayoutInflater inflater;
    private ImageManager imageManager;
    private MailManager mailManager;
    /**
     * One toast is reused for every search error, so repeated failures replace its text instead of
     * creating new toasts.
     */
    private Toast toast;
    /**
     * Created here on the UI thread, so runnables that search threads post to it run on the UI
     * thread.
     */
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_add);

        ((MyApplication)getApplication()).addActivity(this);
        new RequireLogin(this).checkLogin(null);

        //0 初始化成员
        listView = (ListView) findViewById(R.id.message_msgadd_list);
        inflater = getLayoutInflater();

        imageManager = ImageManager.getInstance(this);
        mailManager = MailManager.getInstance(this);
        handler = new Handler();
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);

        //1 初始化适配所需要的成员
        arrayListSimilar = new ArrayList<MailManager.MiniUserInfo>();
        arrayListBest = new ArrayList<MailManager.MiniUserInfo>();

        // The same layout is inflated three times because a view can have only one parent; only
        // the text set below differs.
        hintBest = inflater.inflate(R.layout.layout_message_add_hint, null);
        hintSimilar = inflater.inflate(R.layout.layout_message_add_hint, null);
        hintNothing = inflater.inflate(R.layout.layout_message_add_hint, null);
        ((TextView)hintBest.findViewById(R.id.txt_msgadd_hint)).setText(getResources().getString(R.string.message_hint_best));
        ((TextView)hintSimilar.findViewById(R.id.txt_msgadd_hint)).setText(getResources().getString(R.string.message_hint_similar));
        ((TextView)hintNothing.findViewById(R.id.txt_msgadd_hint)).setText(getResources().getString(R.string.message_hint_nothing));

        //2 初始化列表
        accountListAdapter = new AccountListAdapter(arrayListBest, arrayListSimilar);
        // The adapter's count starts at 0, so the list stays empty until the first successful
        // search calls refresh.
        listView.setAdapter(accountListAdapter);

        listView.setOnItemClickListener(new OnAccountClickListener(accountListAdapter));

        edtTxtSearch = (EditText)findViewById(R.id.edtTxt_msgadd_searchuser);
        edtTxtSearch.addTextChangedListener(new OnSearchTextChangeListener());
    }

    private void refreshData(final String nickname) {
        // A new thread is started on every text change. Each search fills its own lists; results
        // are posted through the handler made on the UI thread, and only there, on success and
        // for the text still in the box, do they replace the adapter's lists and refresh it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MailManager.MiniUserInfo> best = new ArrayList<MailManager.MiniUserInfo>();
                final ArrayList<MailManager.MiniUserInfo> similar = new ArrayList<MailManager.MiniUserInfo>();
                final MailManager.ErrorCode errorCode = mailManager.searchAccount(best, similar, nickname, 1, 30);
                // On failure the lists are left as they were and only the manager's error message
                // is shown.
                if (errorCode != MailManager.ErrorCode.SUCCEED) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(mailManager.getErrorMsg());
                            toast.show();
                        }
                    });
                }
                else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!nickname.equals(edtTxtSearch.getText().toString()))
                                return;
                            arrayListBest.clear();
                            arrayListBest.addAll(best);
                            arrayListSimilar.clear();
                            arrayListSimilar.addAll(similar);
                            accountListAdapter.refresh();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Stored as the tag of each item row so that a recycled row keeps its views, and owns a
     * Handler created on the UI thread during getView that receives the head bitmap.
     */
    private static class ViewHolder {
        public TextView nickname = null;
        public ImageView head = null;

        public ViewHolder(ImageView imgHead, TextView txtNickname) {
            head = imgHead;
            nickname = txtNickname;

        }

        // Sets the loaded bitmap only if the view still expects this url and has not shown it yet
        public Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String url = msg.getData().getString("url");
                    // A bitmap is applied only when its url matches the img_first tag; img_second
                    // then records that url, so a second delivery of the same url does not set the
                    // image again.
                    if ((msg.obj != null) && (null != head) && (url.equals(head.getTag(R.id.img_first))) && !(url.equals(head.getTag(R.id.img_second)))) {

                        head.setTag(R.id.img_second, url);
                        head.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            };
    }

    /**
     * For 2 best and 3 similar results, positions are 0 best header, 1 to 2 best rows, 3 similar
     * header and 4 to 6 similar rows, for a count of 7.
     */
    private class AccountListAdapter extends BaseAdapter {
        boolean hasBest = false;
        boolean hasSimilar = false;
        int count = 0;

        private ArrayList<MailManager.MiniUserInfo> bestInfos = new ArrayList<MailManager.MiniUserInfo>();
        private ArrayList<MailManager.MiniUserInfo> similarInfos = new ArrayList<MailManager.MiniUserInfo>();
        /**
         * These alias the activity's lists; bestInfos and similarInfos are separate copies that
         * change only in refresh.
         */
        private ArrayList<MailManager.MiniUserInfo> tmpBestInfos;
        private ArrayList<MailManager.MiniUserInfo> tmpSimilarInfos;

        AccountListAdapter(ArrayList<MailManager.MiniUserInfo> arrayListBest, ArrayList<MailManager.MiniUserInfo> arrayListSimilar) {
            tmpBestInfos = arrayListBest;
            tmpSimilarInfos = arrayListSimilar;
            count = 0;
        }

        /**
         * getView and the click listener read only the copies, so what they index stays in step
         * with count even if the activity lists change between refreshes.
         */
        private void copy() {
            bestInfos.clear();
            similarInfos.clear();
            for (int i = 0; i < tmpSimilarInfos.size(); i++) {
                similarInfos.add(tmpSimilarInfos.get(i));
            }

            for (int i = 0; i < tmpBestInfos.size(); i++) {
                bestInfos.add(tmpBestInfos.get(i));
            }
        }

        /**
         * Each non-empty group adds its size plus one header row: 2 best and 3 similar give
         * 2+1+3+1 = 7.
         */
        private void refresh() {
            copy();
            hasBest = !bestInfos.isEmpty();
            hasSimilar = !similarInfos.isEmpty();
            count = 0;
            if (hasBest) {
                count += bestInfos.size();
                ++count;
            }
            if (hasSimilar) {
                count += similarInfos.size();
                ++count;
            }

            // With no results at all, the list shows exactly one row, the "nothing" hint.
            if (!hasSimilar && !hasBest)
                count = 1;

            notifyDataSetChanged();
        }

        /**
         * With no best results, position 0 also matches here, so the "nothing" hint at position 0
         * is disabled as well.
         */
        private boolean isSimilarHeadView(int position) {
            return hasBest && position == bestInfos.size() + 1 || !hasBest && position == 0;

        }

        private boolean isBestHeadView(int position) {
            return hasBest && position == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled so they cannot be clicked and onItemClick never receives a
            // header position.
            return !(isBestHeadView(position) || isSimilarHeadView(position)) && super.isEnabled(position);

        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed here; the click listener recomputes the user from the position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;
            // Checked first because in this state the only position is 0, which the header checks
            // below would otherwise claim.
            if (!hasSimilar && !hasBest) {
                root = hintNothing;
                return root;
            }

            if (isSimilarHeadView(position)) {
                root = hintSimilar;
                return root;
            }

            if (isBestHeadView(position)) {
                root = hintBest;
                return root;
            }

            // A recycled hint view has no tag, so a fresh item row is inflated instead of casting
            // its tag to ViewHolder.
            if (root == null || root.getTag() == null) {
                root = inflater.inflate(R.layout.layout_message_add_item, null);
                ViewHolder viewHolder = new ViewHolder((ImageView) root.findViewById(R.id.img_msgadd_list_head),
                                                        (TextView) root.findViewById(R.id.txt_msgadd_name));
                root.setTag(viewHolder);
            }

            final ViewHolder viewHolder = (ViewHolder) root.getTag();

            MailManager.MiniUserInfo listdata;
            Log.v("sb", Integer.toString(position));
            Log.v("count", Integer.toString(count));
            Log.v("best", Integer.toString(bestInfos.size()));
            Log.v("similar", Integer.toString(similarInfos.size()));
            // Subtracting the header rows maps the position to a list index: with 2 best results,
            // position 2 is bestInfos[1] and position 5 is similarInfos[5 - 4] = similarInfos[1].
            if (hasBest) {
                if (position < bestInfos.size() + 1) {
                    listdata = bestInfos.get(position - 1);
                } else {
                    listdata = similarInfos.get(position - (bestInfos.size() + 2));
                }
            } else {
                listdata = similarInfos.get(position - 1);
            }

            viewHolder.nickname.setText(listdata.nickname);


            // Passing the holder's handler routes the loaded bitmap through its url check before
            // it reaches the row's image.
            imageManager.displayImg(listdata.headIconId, listdata.hash, "md", viewHolder.head
                    , viewHolder.handler, R.drawable.default_headicon, R.drawable.default_white);

            return root;
        }
    }


    private class OnAccountClickListener implements AdapterView.OnItemClickListener {
        AccountListAdapter accountListAdapter = null;

        OnAccountClickListener(AccountListAdapter adapter) {
            this.accountListAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MailManager.MiniUserInfo listdata;
            // Same mapping as getView; header positions never arrive here because isEnabled
            // rejects them.
            if (accountListAdapter.hasBest) {
                if (position < accountListAdapter.bestInfos.size() + 1) {
                    listdata = accountListAdapter.bestInfos.get(position - 1);
                } else {
                    listdata = accountListAdapter.similarInfos.get(position - (accountListAdapter.bestInfos.size() + 2));
                }
            } else {
                listdata = accountListAdapter.similarInfos.get(position - 1);
            }

            Intent i = new Intent(MessageAddAty.this, MessageDetailAty.class);
            i.putExtra("userid", listdata.userid);
            startActivity(i);
            // Finishing after the launch means going back from the detail screen does not return
            // to this search screen.
            finish();
        }


    }

    private class OnSearchTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every change, including when the box is cleared, so each keystroke starts
            // its own search thread.
            refreshData(s.toString());
        }
    }
}
