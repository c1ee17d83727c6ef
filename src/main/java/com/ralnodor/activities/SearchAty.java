/*
 * Search screen that shows a condition picker with hot keywords and history first, then on the
 * first search swaps a market result list into the same container. The toolbar's search field and
 * right button drive search(), and the condition fragment calls back through
 * SearchConditionFragListener. schoolid and userid come from the launching intent's extras and are
 * passed to both fragments.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.fragments.MarketFrag;
import com.ralnodor.fragments.SearchConditionFrag;
import com.ralnodor.util.WindowsController;

public class SearchAty extends Activity implements SearchConditionFrag.SearchConditionFragListener {

    private Toolbar toolbar;
    private View layoutToolbarSearch;
    private View layoutToolbarRight;
    private EditText edtSearch;
    private TextView txtCommit;
    private LayoutInflater inflater;
    private Toast toast;
    private Handler handler;
    private String schoolid;
    private String userid;

    // 两个Fragment，分别为搜索内容选择和搜索结果
    private FragmentManager fm;
    private SearchConditionFrag fragCondition;
    private MarketFrag fragMarket;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication)getApplication()).addActivity(this);
        setContentView(R.layout.activity_search);
        WindowsController.setBackIcon(this);

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.txt_toolbar_title).setVisibility(View.GONE);
        layoutToolbarRight=toolbar.findViewById(R.id.layout_toolbar_right);
        layoutToolbarSearch=toolbar.findViewById(R.id.layout_toolbar_search);
        layoutToolbarRight.setOnClickListener(new OnSearchClickListener());
        layoutToolbarSearch.setVisibility(View.VISIBLE);
        layoutToolbarRight.setVisibility(View.VISIBLE);
        edtSearch=(EditText)toolbar.findViewById(R.id.edtTxt_toolbar_search);
        edtSearch.setHint("请输入您感兴趣的宝贝关键字");
        txtCommit=(TextView)layoutToolbarRight.findViewById(R.id.txt_toolbar_right);
        txtCommit.setText("搜索");

        toast=Toast.makeText(this, null, Toast.LENGTH_SHORT);
        Bundle bundle=getIntent().getExtras();
        // The launching intent must carry extras, or this call throws a NullPointerException on
        // the null bundle.
        userid=bundle.getString(MyApplication.BUNDLE_USERID);
        schoolid=bundle.getString(MyApplication.BUNDLE_SCHOOLID);
        inflater=getLayoutInflater();
        handler=new Handler();

        fragCondition=new SearchConditionFrag();
        fragMarket=new MarketFrag();
        fm=getFragmentManager();

        // The same extras bundle becomes the condition fragment's arguments.
        fragCondition.setArguments(bundle);
        FragmentTransaction ft=fm.beginTransaction();
        ft.replace(R.id.layout_search_container, fragCondition);
        ft.commit();
        fm.executePendingTransactions();// 立即执行挂起的Fragment事务
        // Called only after the transaction has run, so the fragment is already added when it is
        // notified.
        fragCondition.notifyArgumentChanged(schoolid, userid);
    }

    private class OnSearchClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            String search=edtSearch.getText().toString();
            search(search);
        }
    }

    /**
     * 点击搜索的时候调用的函数，如果Fragment还在条件挑选处，则将跳转至搜索结果界面，否则刷新搜索结果界面
     * @param text 搜索词
     */
    private void search(String text){
        // Empty input only shows a toast and leaves both the history and the fragments unchanged.
        if(text==null || text.equals("")){
            toast.setText("请输入搜索内容");
            toast.show();
            return;
        }
        // Every non-empty search is saved to history, including repeated searches from the results
        // screen.
        fragCondition.insertSearchHistory(text);
        // An empty back stack means the conditions are still showing, so the first search pushes
        // the results fragment and Back returns to the conditions; later searches find one entry
        // and only refresh the results.
        if(fm.getBackStackEntryCount()==0) {
            FragmentTransaction ft=fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.layout_search_container, fragMarket);
            ft.addToBackStack(null);
            ft.commit();
            fm.executePendingTransactions();// 立即执行挂起的Fragment事务
        }

        // Runs in both cases, so a repeated search reloads the results with the new keyword.
        fragMarket.notifyArgumentChanged(false, false, schoolid, text);
    }

    @Override
    public void onClickHottest(String keyword) {
        // A hot keyword fills the field and searches at once.
        if(keyword!=null){
            edtSearch.setText(keyword);
            search(keyword);
        }
    }

    @Override
    public void onClickHistory(String history) {
        // A history entry only fills the field; the user still has to press search.
        if(history!=null){
            edtSearch.setText(history);
        }
    }
}
