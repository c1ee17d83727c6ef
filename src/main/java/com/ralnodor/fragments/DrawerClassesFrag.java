/*
 * Shows the product category tree as a single flat RecyclerView list inside the drawer. The
 * adapter keeps the rows in a list of class entries plus a parallel list of expanded flags, always
 * kept the same length, and a row counter. Tapping a top-level row expands or collapses its
 * subclasses in place. Tapping a sub row, or the fixed row at the end, reports a class id to the
 * host activity through the listener interface and asks it to close the drawer. The host activity
 * must implement the listener, and onAttach must run before onCreateView so the adapter and layout
 * manager exist when the view is built.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ClassManager;

import java.util.ArrayList;

public class DrawerClassesFrag extends Fragment {

    /**
     * The host activity, cast to the listener interface in onAttach, so a host that does not
     * implement it fails there with a ClassCastException.
     */
    private Context context;
    private DrawerClassesFragListener drawerClassesFragListener;
    private RecyclerView recyclerView;
    private ClassManager classManager;
    private ArrayList<ClassManager.ClassInfo> classes;
    /**
     * One toast reused for every selection, so quick taps update the text shown instead of
     * queueing several toasts.
     */
    private Toast toast;

    private LinearLayoutManager layoutManager;
    private MyClassesRecyclerAdapter recyclerAdapterClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_classes, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_drawer_classes);

        //initialize recyclerview
        recyclerView.setAdapter(recyclerAdapterClasses);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // This cast ties the fragment to its host; clicks later call back through this reference.
        drawerClassesFragListener = (DrawerClassesFragListener) context;
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        classManager = ClassManager.getInstance(context);
        // The adapter is given this list but copies its entries into its own list, so expanding
        // and collapsing never change the manager's list.
        classes = classManager.getClasses();
        recyclerAdapterClasses = new MyClassesRecyclerAdapter(classes);
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public interface DrawerClassesFragListener {
        public void changeDrawerStatus(boolean status);
        public void searchClasses(String classId);
    }

    /**
     * Flattens a two-level tree: data holds the visible rows in screen order, selectFlag marks
     * which top-level rows are expanded, and count mirrors data.size(). Every insert or remove has
     * to touch data, selectFlag and count together, or positions and flags drift apart.
     */
    private class MyClassesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ClassManager.ClassInfo> data;
        private ArrayList<ClassManager.ClassInfo> classInfos;
        private ArrayList<Boolean> selectFlag;
        private final int BASE_HIERARCHY = 1;
        private final int SUB_HIERARCHY = 2;
        private int count = 0;

        /**
         * With a null list, data and selectFlag stay null and count stays 0, so the RecyclerView
         * asks for no rows and never binds.
         */
        public MyClassesRecyclerAdapter(ArrayList<ClassManager.ClassInfo> classInfos) {
            if (classInfos != null) {
                this.classInfos = classInfos;
                // One more than the input for the synthetic row appended below; with 5 classes
                // count is 6 and that row sits at position 5.
                count = classInfos.size() + 1;
                data = new ArrayList<>();
                selectFlag = new ArrayList<>();
                for (int i = 0; i < classInfos.size(); ++i) {
                    this.data.add(classInfos.get(i));
                    this.selectFlag.add(false);
                }
                // A synthetic row whose ids are all "0". Its fatherid of "0" makes it a top-level
                // row, and MyItemHolder treats the last position as this row, searching with a
                // null id.
                this.data.add(new ClassManager.ClassInfo("0", "0", "0", "全部商品"));
                this.selectFlag.add(false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Rows whose fatherid is "0" are top level; all others are sub rows.
            return data.get(position).fatherid.equals("0") ? BASE_HIERARCHY : SUB_HIERARCHY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewtype) {
            // Any view type other than BASE_HIERARCHY falls through to the sub-row layout.
            RecyclerView.ViewHolder holder = null;

            switch (viewtype) {
                case BASE_HIERARCHY:
                    View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_drawer_item, viewGroup, false);
                    holder = new MyItemHolder(itemView);
                    break;
                case SUB_HIERARCHY:
                default:
                    View subItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_drawer_subitem, viewGroup, false);
                    holder = new MySubItemHolder(subItemView);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Each case casts the holder to the class that onCreateViewHolder made for the same
            // view type, so the casts match.
            switch (viewHolder.getItemViewType()) {
                case BASE_HIERARCHY:
                    MyItemHolder myItemHolder = (MyItemHolder) viewHolder;
                    ClassManager.ClassInfo classInfo = data.get(position);

                    myItemHolder.title.setText(classInfo.name);
                    // The open icon is visible only while this row is expanded; openSubItem and
                    // closeSubItem call notifyItemChanged to rebind it.
                    if (selectFlag.get(position))
                        myItemHolder.layoutIcon.setVisibility(View.VISIBLE);
                    else
                        myItemHolder.layoutIcon.setVisibility(View.INVISIBLE);

                    // Joins up to four subclass names with "/" and adds the trailing marker after
                    // the last one; five names A to E give "A/B/C/D" plus the marker. A row with
                    // no subclasses gets an empty subtitle.
                    String subtitle = "";
                    int n = classInfo.subclass.size();
                    if (n > 4)
                        n = 4;
                    for (int k = 0; k < n; ++k) {
                        subtitle += classInfo.subclass.get(k).name;
                        if (k != n - 1)
                            subtitle += "/";
                        else
                            subtitle += "等";
                    }
                    myItemHolder.subtitles.setText(subtitle);
                    break;

                case SUB_HIERARCHY:
                default:
                    MySubItemHolder subItemHolder = (MySubItemHolder) viewHolder;
                    ClassManager.ClassInfo subClassInfo = data.get(position);

                    subItemHolder.title.setText(subClassInfo.name);
                    break;
            }
        }

        /**
         * Kept in step with data.size() by the constructor, openSubItem and closeSubItem.
         */
        @Override
        public int getItemCount() {
            return count;
        }

        private class MySubItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView title = null;
            public LinearLayout layout = null;

            public MySubItemHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.layout_drawer_subitem);
                title = (TextView) itemView.findViewById(R.id.txt_drawer_item_title);
                layout.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Reads the holder's current position, which accounts for rows inserted or removed
                // above it since binding.
                int position = getPosition();
                //add toast
                toast.setText("选择分类：" + data.get(position).name);
                toast.show();
                //update listview
                drawerClassesFragListener.searchClasses(data.get(position).classid);
                drawerClassesFragListener.changeDrawerStatus(false);
            }
        }

        private class MyItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView title = null;
            public TextView subtitles = null;
            public LinearLayout layoutIcon = null;

            public MyItemHolder(View itemView) {
                super(itemView);

                title = (TextView) itemView.findViewById(R.id.txt_drawer_item_title);
                subtitles = (TextView) itemView.findViewById(R.id.txt_drawer_item_subtitles);
                layoutIcon = (LinearLayout) itemView.findViewById(R.id.layout_drawer_item_open_icon);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The synthetic row always stays last, because expanded rows are inserted directly
                // after a row that comes before it.
                int position = getPosition();

                /**deal with last "all" button*/
                if (position == count - 1) {
                    //add toast
                    toast.setText("选择分类：" + data.get(position).name);
                    toast.show();
                    //update listview
                    drawerClassesFragListener.searchClasses(null);
                    drawerClassesFragListener.changeDrawerStatus(false);
                    return;
                }

                // The flag decides the toggle, so a second tap on an expanded row collapses it.
                if (!selectFlag.get(position)) {
                    openSubItem(position);
                } else {
                    closeSubItem(position);
                }
            }
        }

        /**
         * Example: at position 2 with three subclasses, they first go to 3, 4 and 5, then the
         * "all" row is inserted at 3 and pushes them to 4, 5 and 6; count grows by 4, rows 3 to 6
         * are reported inserted, and row 2 is rebound to show its icon.
         */
        private void openSubItem(int position) {
            //saved expanded flag
            layoutManager.scrollToPositionWithOffset(position, 0);
            selectFlag.set(position, true);
            ClassManager.ClassInfo classInfo = data.get(position);
            ArrayList<ClassManager.ClassInfo> subclass = classInfo.subclass;
            //add subItems
            for (int i = 0; i < subclass.size(); ++i) {
                data.add(position + i + 1, subclass.get(i));
                selectFlag.add(position + i + 1, false);
            }
            /**add 'all' button*/
            data.add(position + 1, new ClassManager.ClassInfo(
                    classInfo.classid,
                    classInfo.classid,
                    classInfo.groupid,
                    "全部" + classInfo.name));
            selectFlag.add(position + 1, false);
            //update counter
            count += subclass.size() + 1;
            //update ui
            notifyItemRangeInserted(position + 1, subclass.size() + 1);
            notifyItemChanged(position);
        }

        /**
         * Assumes the subclass.size() + 1 rows directly below are the ones openSubItem inserted;
         * removing at position + 1 repeatedly shifts the next one up, so the loop index is never
         * used as a position.
         */
        private void closeSubItem(int position) {
            //saved expanded flag
            selectFlag.set(position, false);
            ArrayList<ClassManager.ClassInfo> subclass = data.get(position).subclass;
            //delete subItems
            for (int i = 0; i < subclass.size() + 1; ++i) {
                data.remove(position + 1);
                selectFlag.remove(position + 1);
            }
            //update counter
            count -= subclass.size() + 1;
            //update ui
            notifyItemChanged(position);
            // Reports the same range openSubItem reported, so the adapter and RecyclerView agree
            // on the row count.
            notifyItemRangeRemoved(position + 1, subclass.size() + 1);
        }
    }
}
