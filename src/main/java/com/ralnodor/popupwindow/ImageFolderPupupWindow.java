/*
 * A full-width popup, animated from the bottom, that lists image folders in a RecyclerView. Each
 * row shows the folder name, its image count, a mark when any of its images is selected, and a
 * cover decoded from its first image. initData replaces the list, and tapping a row passes that
 * folder to OnImageDirSelectedListener and then dismisses the popup. Covers load in three steps,
 * with the ImageView tag guarding each one: binding tags the cover with a path, a handler task 200
 * ms later starts a decode only if the tag still matches, and the result is shown on the UI thread
 * only if it still matches then. A row rebound during scrolling therefore drops stale loads.
 */
package com.ralnodor.popupwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.activities.ImageAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderPupupWindow extends PopupWindow {
    private ImageManager imageManager;
    private Handler handler;
    private View contentView;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private MyFolderRecyclerAdapter recyclerAdapter;
    private Context context;
    private OnImageDirSelectedListener onImageDirSelectedListener;

    public ImageFolderPupupWindow(Context context) {
        super(context);
        this.context = context;
        // The same inflater is reused by the adapter for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.layout_image_popupwindow, null);
        // Focusable so the popup receives key events, such as back, while it is shown.
        setFocusable(true);
        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.BottomDialogStyle);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_white));
        // Bound to the main looper: it delays cover loads and brings decoded bitmaps back to the
        // UI thread.
        handler = new Handler(context.getMainLooper());
        imageManager = ImageManager.getInstance(context);
        onImageDirSelectedListener = null;
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_image_popupwindow);
        recyclerAdapter = new MyFolderRecyclerAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * Accept the event when the imageDir has been selected.
     *
     * @param onImageDirSelectedListener
     */
    public void setOnImageDirSelectedListener(OnImageDirSelectedListener onImageDirSelectedListener) {
        this.onImageDirSelectedListener = onImageDirSelectedListener;
    }

    /**
     * reset the recyclerAdapter data.
     *
     * @param imageFolders
     */
    public void initData(List<ImageAty.ImageFolder> imageFolders) {
        // The adapter copies the folder references into its own list, so later changes to the
        // caller's list are not seen until the next initData.
        recyclerAdapter.initData(imageFolders);
    }

    /**
     * You should call this method when the data has changed!
     */
    public void notifyDataSetChanged() {
        // Redraws rows from the folder objects already held, for changes inside them such as
        // selected counts.
        recyclerAdapter.notifyDataSetChanged();
    }

    private class MyFolderRecyclerAdapter extends RecyclerView.Adapter {
        private ArrayList<ImageAty.ImageFolder> imageFolders = new ArrayList<>();

        MyFolderRecyclerAdapter() {
        }

        public void initData(List<ImageAty.ImageFolder> folders) {
            // The old count is taken before clearing, so the removal notice covers exactly the old
            // rows. For example, 3 old and 5 new folders give a removal of rows 0 to 2 and an
            // insertion of rows 0 to 4, while an empty input inserts nothing.
            int oldCount = imageFolders.size();
            imageFolders.clear();
            notifyItemRangeRemoved(0, oldCount);
            imageFolders.addAll(folders);
            notifyItemRangeInserted(0, imageFolders.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_image_popupwindow_item, parent, false);
            return new MyFolderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyFolderViewHolder viewHolder = (MyFolderViewHolder) holder;
            viewHolder.setContent(imageFolders.get(position));
        }

        @Override
        public int getItemCount() {
            return imageFolders.size();
        }

        private class MyFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView txtName, txtNum;
            private ImageView imageCover;
            private View layoutSelection, layoutContainer;
            private Bitmap bitmap;
            private int width, height;
            private BitmapDrawable bitmapDrawable;

            public MyFolderViewHolder(final View itemView) {
                super(itemView);
                txtName = (TextView) itemView.findViewById(R.id.txt_image_popupwindow_item_name);
                imageCover = (ImageView) itemView.findViewById(R.id.img_image_popupwindow_item_cover);
                txtNum = (TextView) itemView.findViewById(R.id.txt_image_popupwindow_item_number);
                layoutContainer = itemView.findViewById(R.id.layout_image_popupwindow_container);
                layoutSelection = itemView.findViewById(R.id.layout_image_popupwindow_check);
                layoutContainer.setOnClickListener(this);
                // The cover's layout-param sizes are passed as the requested size when decoding
                // the bitmap.
                width = imageCover.getLayoutParams().width;
                height = imageCover.getLayoutParams().height;
                // The container and the whole row both route taps to the same onClick.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The holder's position when tapped, used to pick the folder from the adapter's
                // current list.
                int index = getPosition();
                if (onImageDirSelectedListener != null) {
                    onImageDirSelectedListener.selected(imageFolders.get(index));
                }
                dismiss();
            }

            private void setContent(ImageAty.ImageFolder imageFolder) {
                txtName.setText(imageFolder.getName());
                // Count followed by the 张 suffix, for example 12 becomes "12张".
                txtNum.setText(String.format("%d张", imageFolder.getCount()));
                // INVISIBLE rather than GONE keeps the mark's space, so row layout does not shift
                // with selection.
                layoutSelection.setVisibility(imageFolder.getSelectedCount() !=
                        0 ? View.VISIBLE : View.INVISIBLE);
                String absoluteFilepath = imageFolder.getFirstImagePath();
                // The tag holds the path last requested for this ImageView. Rebinding with the
                // same path keeps the cover shown (or on its way) and skips the reload.
                if (!absoluteFilepath.equals(imageCover.getTag())) {
                    // Holders are reused, so the placeholder replaces another folder's cover
                    // before this one arrives; that cover's bitmap is no longer shown.
                    imageCover.setImageResource(R.drawable.default_cover);
                    // bitmap is the last bitmap this holder decoded and showed.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    // Creating the task tags the cover with this path at once, so a later bind
                    // replaces the tag and this task then does nothing.
                    handler.postDelayed(new DisplayRunable(absoluteFilepath, imageCover), 200);
                }
            }

            /**
             * One cover load for one path. Each step checks that the ImageView tag still equals
             * that path before it goes on.
             */
            private class DisplayRunable implements Runnable {
                private String filepath;
                private ImageView imageView;

                public DisplayRunable(String filepath, ImageView imageView) {
                    this.filepath = filepath;
                    this.imageView = imageView;
                    // Set before posting, so the most recent bind always owns the tag.
                    imageView.setTag(filepath);
                }

                @Override
                public void run() {
                    // Skips the decode when the row was rebound to another folder within the 200
                    // ms delay.
                    if (filepath.equals(imageView.getTag())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Decoding runs on a new thread to keep it off the UI thread. The
                                // holder's fields are only written on the UI thread, below, as
                                // several loads for one holder may run at once.
                                final Bitmap decoded = ImageManager.getSmallBitmap(filepath, width, height);
                                // Views and holder fields may only be touched on the UI thread, so
                                // the result is posted back through the main-looper handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because the row may have been rebound
                                        // while decoding; a stale bitmap is then not shown.
                                        if (filepath.equals(imageView.getTag())) {
                                            bitmap = decoded;
                                            bitmapDrawable = new BitmapDrawable
                                                    (context.getResources(), bitmap);
                                            // Fades from the current drawable, usually the
                                            // placeholder, to the new cover over 400 ms.
                                            TransitionDrawable td = new TransitionDrawable(new Drawable[]{imageCover.getDrawable(), bitmapDrawable});
                                            imageCover.setImageDrawable(td);
                                            td.startTransition(400);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }

        }
    }

    /**
     * Receives the tapped folder just before the popup dismisses itself.
     */
    public interface OnImageDirSelectedListener {
        void selected(ImageAty.ImageFolder imageFolder);
    }
}
