/*
 * Shows a bottom-sheet purchase dialog for one item, where the buyer picks a quantity, a payment
 * way and a delivery way, edits a phone number and a remark, and submits an order. The static
 * builder stores the item, school and user data in fields. onAttach then builds the whole view
 * tree early through initView, which wires the widgets and fills them through setItemInfo, and
 * onCreateView only hands back that prebuilt view. Two small radio groups of ChoiceItem rows and a
 * quantity picker keep the selection state, and the picker reports each change so the total price
 * is redrawn. Submitting creates the trade on a worker thread and comes back to the main thread
 * through the Handler.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.tools.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PurchaseFrag extends DialogFragment {
    private String itemid;
    private MyNumberPicker numberPicker;
    /**
     * Stock count of the item, used as the picker's upper bound.
     */
    private int amount;
    /**
     * Unit price in hundredths of the shown unit: the total label shows price*count/100 before the
     * point and the remainder after it.
     */
    private int price = 1;
    private Context context;
    private LayoutInflater inflater;
    private View rootView;
    private View layoutNumberPicker;
    private TextView txtSchool;
    private TextView txtOldPrice;
    private EditText edtPhone;
    private EditText edtComment;
    private ChoiceItem choicePayWay1;
    private ChoiceItem choicePayWay2;
    private ChoiceItem choiceSendWay1;
    private ChoiceItem choiceSendWay2;
    private MyRadioGroup radioPayWays;
    private MyRadioGroup radioSendWays;
    private ItemManager.ItemExtendedInfo itemExtendedInfo;
    private SchoolManager.SchoolInfo schoolInfo;
    private View layoutCommit;
    private UserManager.UserExtendedInfo userExtendedInfo;
    private TextView txtPriceFront;
    private TextView txtPriceBack;
    private TradeManager tradeManager;
    private Toast toast;
    private View layoutClose;
    private Handler handler;
    private ArrayList<ClassManager.ClassInfo> classInfos;

    /**
     * Returns null instead of a fragment when the item or school is missing, so callers must check
     * the result before showing it. The data is kept only in fields, not in an arguments Bundle.
     */
    public static PurchaseFrag builder(ItemManager.ItemExtendedInfo itemExtendedInfo, SchoolManager.SchoolInfo schoolInfo ,UserManager.UserExtendedInfo userExtendedInfo){
        PurchaseFrag purchaseFrag = new PurchaseFrag();
        purchaseFrag.itemExtendedInfo = itemExtendedInfo;
        purchaseFrag.schoolInfo = schoolInfo;
        purchaseFrag.userExtendedInfo = userExtendedInfo;
        if (itemExtendedInfo == null || schoolInfo == null) {
            purchaseFrag = null;
        }
        return purchaseFrag;
    }

    /**
     * Fills the prebuilt views from the stored item, so initView must have created the widgets
     * first. Always returns true.
     */
    public boolean setItemInfo() {
        itemid = itemExtendedInfo.itemid;
        SchoolManager.CampusInfo campusInfo = schoolInfo.getCampusInfoById(itemExtendedInfo.campus);
        String campusname;
        // A campus id that the school does not know falls back to a fixed label, so the school
        // line is still shown.
        if (campusInfo == null) {
            campusname = "未知校区";
        } else {
            campusname = campusInfo.name;
        }
        txtSchool.setText(String.format("%s%s", schoolInfo.nameCh, campusname));

        price = itemExtendedInfo.price;
        // Called after price is set so the total is redrawn with the new price, because the change
        // listener reads the price field.
        numberPicker.checkStatus();

        // oldprice is in hundredths as well, e.g. 2500 is passed to the format string as 25.0 and
        // then drawn struck through.
        txtOldPrice.setText(String.format(getResources().getString(R.string.pruchase_price_format), itemExtendedInfo.oldprice / 100.0));
        txtOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        amount = itemExtendedInfo.amount;
        // Limits the quantity to 1..stock and resets it to 1. With a stock of 0, setValue still
        // falls back to the lower bound 1, and both buttons turn off since 1 is both <= lower and
        // >= upper.
        numberPicker.setBound(1, amount, 1);

        edtPhone.setText(userExtendedInfo.phone);

        // Bit 1 of payment enables the first way and bit 2 the second, e.g. payment 3 enables both
        // and payment 2 only the second.
        choicePayWay1.setEnable((itemExtendedInfo.payment & 1) > 0);
        choicePayWay2.setEnable((itemExtendedInfo.payment & 2) > 0);
        // -1 selects the first enabled choice, or none if both are off.
        radioPayWays.setSelected(-1);

        // Same bit rule for transport: bit 1 enables the first send way, bit 2 the second.
        choiceSendWay1.setEnable((itemExtendedInfo.transport & 1) > 0);
        choiceSendWay2.setEnable((itemExtendedInfo.transport & 2) > 0);
        radioSendWays.setSelected(-1);

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // Created on the thread that runs lifecycle callbacks, the main thread, so Runnables
        // posted from worker threads run there.
        handler = new Handler();
        inflater = activity.getLayoutInflater();
        // One Toast is reused for every message; later messages replace its text.
        toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        tradeManager = TradeManager.getInstance(activity);
        // Rebuilt by the system (e.g. after a screen turn) through the no-argument constructor,
        // the fragment has no item to show, so it closes.
        if (itemExtendedInfo == null) {
            dismiss();
            return;
        }
        // The view is built here, before onCreateView, which returns rootView as it is.
        initView();
    }

    private void initView() {
        // Inflated with no parent; the dialog attaches it once onCreateView returns it.
        rootView = inflater.inflate(R.layout.fragment_purchase, null, false);
        choicePayWay1 = new ChoiceItem(rootView.findViewById(R.id.layout_purchase_payway1), context.getResources().getString(R.string.pay_way_1));
        choicePayWay2 = new ChoiceItem(rootView.findViewById(R.id.layout_purchase_payway2), context.getResources().getString(R.string.pay_way_2));
        ArrayList<ChoiceItem> payways = new ArrayList<ChoiceItem>();
        payways.add(choicePayWay1);
        payways.add(choicePayWay2);
        // The MyRadioGroup constructor re-enables each row, clears its selection and installs the
        // shared click handler.
        radioPayWays = new MyRadioGroup(payways);

        choiceSendWay1 = new ChoiceItem(rootView.findViewById(R.id.layout_purchase_sendway1),context.getResources().getString(R.string.send_way_1));
        choiceSendWay2 = new ChoiceItem(rootView.findViewById(R.id.layout_purchase_sendway2), context.getResources().getString(R.string.send_way_2));
        ArrayList<ChoiceItem> sendways = new ArrayList<>();
        sendways.add(choiceSendWay1);
        sendways.add(choiceSendWay2);
        radioSendWays = new MyRadioGroup(sendways);

        txtSchool = (TextView) rootView.findViewById(R.id.txt_purchase_school);
        edtComment = (EditText) rootView.findViewById(R.id.edtTxt_purchase_comment);
        edtPhone = (EditText) rootView.findViewById(R.id.edtTxt_purchase_phone);
        txtPriceFront = (TextView) rootView.findViewById(R.id.txt_purchase_price_front);
        txtPriceBack = (TextView) rootView.findViewById(R.id.txt_purchase_price_back);
        txtOldPrice = (TextView) rootView.findViewById(R.id.txt_purchase_oldprice);
        layoutClose = rootView.findViewById(R.id.layout_purchase_close);
        layoutClose.setOnClickListener(new OnCloseClickListener());

        layoutNumberPicker = rootView.findViewById(R.id.layout_purchase_number_picker);
        layoutCommit = rootView.findViewById(R.id.layout_purchase_commit);
        layoutCommit.setOnClickListener(new OnSubmitClickListener());

        // These bounds hold only until setItemInfo replaces them with 1..stock.
        numberPicker = new MyNumberPicker(layoutNumberPicker, 1, 10);
        // The listener is set before setValue so the first value already draws a total.
        numberPicker.setOnNumberChangeListener(new MyOnNumberChangeListener());

        numberPicker.setValue(1);

        setItemInfo();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The window spans the full screen width and its height fits the content.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Anchored at the bottom with the BottomDialogStyle animations; the null background
        // removes the window's own background drawable so only the inflated layout is drawn.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialogStyle);
        window.setBackgroundDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, which is why
        // this happens here and not in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    /**
     * Quantity stepper over a plus button, a minus button and a label, holding the value in number
     * between lower and upper.
     */
    private static class MyNumberPicker {
        private int number;
        private int upper;
        private int lower;
        private View itemView;
        private MyNumberPicker.OnNumberChangeListener onNumberChangeListener = null;
        private View plusButton;
        private View minusButton;
        private TextView txtNumber;

        private MyNumberPicker(View itemView, int lower, int upper) {
            this.upper = upper;
            this.lower = lower;
            this.itemView = itemView;
            plusButton = itemView.findViewById(R.id.img_purchase_number_plus);
            minusButton = itemView.findViewById(R.id.img_purchase_number_minus);
            txtNumber = (TextView) itemView.findViewById(R.id.txt_purchase_number);
            plusButton.setOnClickListener(new OnPlusButtonClickListener());
            minusButton.setOnClickListener(new OnMinusButtonClickListener());
        }

        private void setOnNumberChangeListener(MyNumberPicker.OnNumberChangeListener onNumberChangeListener) {
            this.onNumberChangeListener = onNumberChangeListener;
        }

        /**
         * Every change passes through here. The minus button turns off at or below lower and the
         * plus button at or above upper, so taps cannot step past the bounds; then the number is
         * shown and the listener is told.
         */
        private void checkStatus() {
            if (number <= lower) {
                minusButton.setEnabled(false);
                minusButton.setSelected(false);
            } else {
                minusButton.setEnabled(true);
                minusButton.setSelected(true);
            }

            if (number >= upper) {
                plusButton.setEnabled(false);
                plusButton.setSelected(false);
            } else {
                plusButton.setEnabled(true);
                plusButton.setSelected(true);
            }
            txtNumber.setText(Integer.toString(number));
            if (onNumberChangeListener != null) {
                onNumberChangeListener.onChange(number);
            }
        }

        private void setValue(int value) {
            // Out-of-range values fall back to lower, e.g. with bounds 1..5, setValue(8) gives 1,
            // not 5.
            number = value < lower || value > upper ? lower : value;
            checkStatus();
        }

        /**
         * Replaces both bounds, then resets the value to defaultValue, or to lower if that falls
         * outside.
         */
        public void setBound(int lower, int upper, int defaultValue) {
            this.upper = upper;
            this.lower = lower;
            setValue(defaultValue);
        }

        private class OnMinusButtonClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // No bound check here, since checkStatus has already turned this button off at the
                // lower bound.
                number--;
                checkStatus();
            }
        }

        private class OnPlusButtonClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                number++;
                checkStatus();
            }
        }

        interface OnNumberChangeListener {
            void onChange(int value);
        }
    }

    /**
     * Single choice among ChoiceItem rows. hashMap maps each row's view to its index so one click
     * handler class can find the tapped row.
     */
    private class MyRadioGroup {
        ArrayList<ChoiceItem> choiceItems;
        HashMap<View, Integer> hashMap = new HashMap<>();

        MyRadioGroup(ArrayList<ChoiceItem> choiceItems) {
            this.choiceItems = choiceItems;
            for (int i = 0; i < choiceItems.size(); i++) {
                choiceItems.get(i).setEnable(true);
                choiceItems.get(i).setSelected(false);
                choiceItems.get(i).itemView.setOnClickListener(new MyOnRadioItemClickListener());
                hashMap.put(choiceItems.get(i).itemView, i);
            }
        }

        /**
         * Any other index selects that row and clears the rest. A disabled row keeps its previous
         * state, because ChoiceItem.setSelected ignores it.
         */
        private void setSelected(int position) {  // -1 默认首选
            if (position == -1) {
                for (int i = 0; i < choiceItems.size(); i++) {
                    if (choiceItems.get(i).isEnable) {
                        position = i;
                        break;
                    }
                }
            }
            for (int i = 0; i < choiceItems.size(); i++) {
                if (i == position) {
                    choiceItems.get(i).setSelected(true);
                } else {
                    choiceItems.get(i).setSelected(false);
                }
            }
        }

        /**
         * Returns the 1-based index of the first selected row, e.g. 1 for the first and 2 for the
         * second, or -1 when none is selected; the submit path sends these numbers as they are.
         */
        private int getSelectedPosition() {
            for (int i = 0; i < choiceItems.size(); i++) {
                if (choiceItems.get(i).isSelected) {
                    return i + 1;
                }
            }
            return -1;
        }

        private class MyOnRadioItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                int id = hashMap.get(v);
                // Taps on a disabled row change nothing.
                if (choiceItems.get(id).isEnable) {
                    for (int i = 0; i < choiceItems.size(); i++) {
                        if (i == id) {
                            choiceItems.get(i).setSelected(true);
                        } else {
                            choiceItems.get(i).setSelected(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * One selectable row: a name label and a check icon that is visible only while the row is
     * selected.
     */
    private class ChoiceItem {
        View itemView;
        TextView txtName;
        ImageView imgIcon;
        boolean isEnable;
        boolean isSelected = false;

        ChoiceItem(View itemView, String choiceName) {
            // With a null view or name, all setup is skipped and the view fields stay null.
            if (itemView != null && choiceName != null) {
                this.itemView = itemView;
                txtName = (TextView) itemView.findViewById(R.id.txt_purchase_choice);
                imgIcon = (ImageView) itemView.findViewById(R.id.img_purchase_choice);
                txtName.setText(choiceName);
                isEnable = false;
                isSelected = false;
                setEnable(true);
                setSelected(false);
            }
        }

        /**
         * Enabled state is shown through the label's selected state. The icon is hidden either
         * way, so enabling or disabling also hides a visible check.
         */
        public void setEnable(boolean isEnable) {
            this.isEnable = isEnable;
            if (isEnable) {
                txtName.setSelected(true);
                imgIcon.setVisibility(View.GONE);
            } else {
                txtName.setSelected(false);
                imgIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Does nothing on a disabled row, so both isSelected and the icon keep their values.
         */
        public void setSelected(boolean isSelected) {
            if (isEnable) {
                this.isSelected = isSelected;
                if (isSelected) {
                    imgIcon.setVisibility(View.VISIBLE);
                } else {
                    imgIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    private class MyOnNumberChangeListener implements MyNumberPicker.OnNumberChangeListener {

        @Override
        public void onChange(int value) {
            // Total = price × count in hundredths, e.g. price 1250 and count 3 give 3750, shown as
            // 37 and 50; price 5 and count 1 give 5, shown as 0 and 05.
            txtPriceFront.setText(Integer.toString(price * value / 100));
            txtPriceBack.setText(String.format("%02d", price * value % 100));
        }
    }

    private class OnCloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    private class OnSubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The button stays off while a submit is running, so a second tap sends no second
            // order. A failure turns it back on.
            if (!layoutCommit.isEnabled())
                return;
            layoutCommit.setEnabled(false);
            // All inputs are read on the main thread before the worker starts, so the worker
            // touches no views.
            final int iPayment = radioPayWays.getSelectedPosition();
            final int iTransport = radioSendWays.getSelectedPosition();
            final String strPhone = edtPhone.getText().toString();
            final String strRemark = edtComment.getText().toString();
            // The remark goes both into the trade info and onto the item line; the second
            // constructor argument is null.
            final TradeManager.TradeCreatingInfo tradeCreatingInfo = new TradeManager.TradeCreatingInfo(strPhone, null, iTransport, iPayment, strRemark);
            // number is read straight from the picker, which the buttons keep within 1..stock.
            tradeCreatingInfo.addItem(itemid, numberPicker.number, strRemark);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // createTrade runs off the main thread. Its result comes back through the
                    // Handler because views and the Toast may only be touched on the main thread.
                    final ErrorBase.ErrorCode errorCode = tradeManager.createTrade(tradeCreatingInfo);
                    if(errorCode == ErrorBase.ErrorCode.SUCCEED){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                toast.setText("订单提交成功");
                                toast.show();
                                // On success the dialog closes, and the commit button stays off
                                // until then.
                                dismiss();
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                layoutCommit.setEnabled(true);
                                // The error text is read on the main thread, after createTrade has
                                // returned.
                                toast.setText(tradeManager.getErrMsg());
                                toast.show();
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
