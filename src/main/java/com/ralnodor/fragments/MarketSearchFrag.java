/*
 * Builds the market search bar, made of an edit box and two shortcuts that open the message list
 * and the trade screen. A search fires when Enter goes down in the box, or when a touch is
 * released over the box's right-hand compound drawable. Both triggers read the current text and
 * pass it to setSearchKey on the listener given to newInstance. notifyNewMsgChange toggles the
 * new-message marker and needs onCreateView to have run first, since that is where the marker view
 * is bound.
 */
package com.ralnodor.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.activities.MessageListAty;
import com.ralnodor.activities.TradeAty;
import com.ralnodor.boxbuy.R;

/**
 * Search bar {@link Fragment}. Search keys are passed to the
 * {@link MarketSearchFrag.OnFragmentMarketSearchListener} given to newInstance.
 */
public class MarketSearchFrag extends Fragment {
    private View layoutGoMail;
    private View layoutGoCart;
    private EditText edtTxtSearchKey;
    private ImageView imgSearch;
    private TextView txtMsgHasnew;

    /**
     * Set only in newInstance, and both search triggers call it directly, so the fragment has to
     * be created through newInstance rather than the bare constructor.
     */
    private OnFragmentMarketSearchListener mListener;

    /**
     * Creates a new instance of this fragment.
     *
     * @param fatherFragment listener that receives the search key.
     * @return A new instance of fragment MarketSearchFrag.
     */
    public static MarketSearchFrag newInstance(OnFragmentMarketSearchListener fatherFragment) {
        MarketSearchFrag fragment = new MarketSearchFrag();
        try {
            fragment.mListener = fatherFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fatherFragment.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_search,
                                     container, false);

        edtTxtSearchKey = (EditText) view.findViewById(R.id.edtTxt_market_searchinfo);
        edtTxtSearchKey.setOnKeyListener(new OnSearchKeyDownListener());
        edtTxtSearchKey.clearFocus();

        layoutGoMail = view.findViewById(R.id.layout_img_gomail);
        layoutGoMail.setOnClickListener(new OnGoMailClickListener());
        layoutGoCart = view.findViewById(R.id.layout_img_gocart);
        layoutGoCart.setOnClickListener(new OnGoCartClickListener());
        edtTxtSearchKey.setOnTouchListener(new EditTextDrawableRightClickListener());
        txtMsgHasnew = (TextView) view.findViewById(R.id.txt_msglist_hasnew);
        return view;
    }

    public void notifyNewMsgChange(boolean hasNew) {

        // Only the view's selected state changes; what that looks like is left to the layout's
        // resources.
        txtMsgHasnew.setSelected(hasNew);
    }

    interface OnFragmentMarketSearchListener {

        public void setSearchKey(String searchKey);
    }

    private class OnGoCartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), TradeAty.class);
            startActivity(intent);
        }
    }

    private class OnGoMailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MessageListAty.class);
            startActivity(intent);
        }
    }

    private class OnSearchKeyDownListener implements EditText.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ans = false;
            // Only the key-down half of an Enter press searches, so one press sends the key once;
            // the matching up event is not consumed.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                String txt = edtTxtSearchKey.getText().toString();
                mListener.setSearchKey(txt);
                ans = true;
            }
            // Returning false for every other key lets the EditText handle normal typing.
            return ans;
        }
    }

    private class EditTextDrawableRightClickListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
            // icon; with none set, the touch is left entirely to the EditText.
            Drawable drawable = ((EditText) v).getCompoundDrawables()[2];
            if (drawable == null) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Hit test on the strip at the right edge. With width 400, right padding 10 and a
                // 48-wide drawable, the threshold is 342: a release at x 350 searches and one at x
                // 300 does not.
                if (event.getX() > v.getWidth() - v.getPaddingRight() - drawable.getIntrinsicWidth()) {
                    String txt = edtTxtSearchKey.getText().toString();
                    mListener.setSearchKey(txt);
                }
            }
            // Always returns false so the EditText still receives the touch for focus and cursor
            // placement, even when the icon was hit.
            return false;
        }
    }
}
