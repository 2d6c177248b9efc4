/*
 * Shows themes in a list whose rows each hold up to three cells (left, middle, right), each with a
 * preview image, a download-count or author label, a recommend badge and a downloaded marker.
 * updateItems groups a flat theme list into ThemeRow objects and numbers each theme's order.
 * getView inflates or reuses a row view, sizes its three cells from the screen width, and binds
 * the ThemeRow at that position. Icons are requested from the shared ImageLoader, and
 * ImageCallback later scans every holder ever created for cells whose bound theme has the loaded
 * URL. Subclasses adjust layout, download-area height, callback and binding through protected
 * hooks.
 */
package com.telbenex.launcher.theme.base.detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.util.DimenUtils;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.detail.loader.ImageLoader;
import com.telbenex.launcher.theme.base.detail.loader.LoadRequest.BitmapCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ThemeListAdapter extends BaseAdapter {

    /**
     * Holds ThemeRow objects, one per list row; getCount treats a null list as empty.
     */
    protected List items = new ArrayList();
    protected Context context;
    protected ImageCallback imageCallback;
    protected int itemWidth;
    protected int itemHeight;
    protected int imageWidth;
    private int imageHeight;
    protected int middleMargin;
    protected int firstTopMargin;
    protected int topMargin;
    protected int bottomMargin;
    protected int outerMargin;
    protected int innerMargin;
    protected View.OnClickListener clickListener = null;
    private Drawable checkedIcon;
    /**
     * Every ViewHolder created by getView, in creation order; it only grows, and ImageCallback
     * walks it to match loaded URLs to cells.
     */
    private List holders = new ArrayList();
    private boolean initialized = false;

    /**
     * When equal to "DATA_DIY", each cell shows "by " plus the author instead of the formatted
     * download count.
     */
    private String dataType;

    public ThemeListAdapter(Context context, List items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.clickListener = listener;
        // The callback and sizes are built inside the constructor, so an overriding
        // createImageCallback or getDownloadLayoutHeight runs before a subclass's own fields are
        // initialized and must not rely on them.
        this.imageCallback = createImageCallback();
        computeSizes();
        initCheckIcon();
    }

    private void computeSizes() {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        // Worked for a 1080 px wide screen: itemWidth 330, image height 440 (4:3), outerMargin 27,
        // innerMargin and middleMargin 8, so a full row spans 27+330+8 + 8+330+8 + 8+330+27 = 1076
        // px.
        this.itemWidth = (int) (dm.widthPixels * 0.30556F);
        this.itemHeight = getDownloadLayoutHeight() + (int) (this.itemWidth * 4.0F / 3.0F);
        this.outerMargin = (int) (dm.widthPixels * 0.025F);
        this.innerMargin = (int) (dm.widthPixels * 0.00833F);
        this.middleMargin = (int) (dm.widthPixels * 0.00833F);
        // These are density-scaled: at density 3, rows are separated by 3 px top and bottom, and
        // the first row gets 24 px from the top.
        this.topMargin = (int) (dm.density * 1.0F);
        this.bottomMargin = (int) (dm.density * 1.0F);
        this.firstTopMargin = (int) (dm.density * 8.0F);
        this.imageWidth = this.itemWidth;
        this.imageHeight = (int) (this.itemWidth * 4.0F / 3.0F);
    }

    private void initCheckIcon() {
        Resources res = this.context.getResources();
        this.checkedIcon = res.getDrawable(R.Drawable.theme_detail_favorite_btn_checked);
        // SRC_IN paints the icon's drawn pixels light gray while keeping its shape.
        this.checkedIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        int size = DimenUtils.dp2px(this.context, 15.0F);
        // Bounds are needed because bindDownloadCount uses setCompoundDrawables, which uses the
        // drawable's current bounds; without them the icon would have no size. 15 dp is 45 px at
        // density 3.
        this.checkedIcon.setBounds(0, 0, size, size);
    }

    private int getTopMarginIndex(int position) {
        int index;
        // Only list position 0 gets index 0, which setupItemLayout turns into firstTopMargin;
        // every later row gets the normal topMargin.
        if (position == 0) {
            index = 0;
        }else{
            index = 1;
        }
        return index;
    }

    /**
     * Sizes one cell and its image. This runs on every bind, so a recycled view gets the top margin
     * of the position it now shows.
     */
    private void setupItemLayout(View view, Position position, int marginIndex) {
        // A new params object is built on each call; Left puts the outer margin on its left edge,
        // Right on its right edge, and the inner margins face the middle cell.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.itemWidth,
                this.itemHeight);
        int topMargin = this.topMargin;
        if (marginIndex == 0) {
            topMargin = this.firstTopMargin;
        }

        View target = null;
        switch (position) {
            case Left:
                target = view.findViewById(R.Ids.theme_img_left);
                params.setMargins(this.outerMargin, topMargin, this.innerMargin, this.bottomMargin);
                break;
            case Mid:
                target = view.findViewById(R.Ids.theme_img_mid);
                params.setMargins(this.middleMargin, topMargin, this.middleMargin, this.bottomMargin);
                break;
            case Right:
                target =  view.findViewById(R.Ids.theme_img_right);
                params.setMargins(this.innerMargin, topMargin, this.outerMargin, this.bottomMargin);
                break;
        }

        // The image view's existing params are changed in place, so each image keeps the
        // imageWidth by imageHeight box whatever bitmap it shows.
        ViewGroup.LayoutParams lpImage = target.getLayoutParams();
        lpImage.width = this.imageWidth;
        lpImage.height = this.imageHeight;

        view.setLayoutParams(params);
    }

    private void bindDownloadCount(TextView view, int downloadCount) {
        String string = ThemeInfo.formatDownloadCount(downloadCount);
        view.setText(string);
        // The tinted check icon is drawn to the right of the count text.
        view.setCompoundDrawables(null, null, checkedIcon, null);
    }

    public int getCount() {
        return (this.items == null) ? 0 : this.items.size();
    }

    public Object getItem(int position) {
        // Returns the whole ThemeRow for that list row, not a single theme.
        return getRow(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(getItemLayoutId(), null);
            holder = new ViewHolder();

            holder.leftImage = (ImageView) convertView.findViewById(R.Ids.theme_img_left);
            holder.leftDownloadText = (TextView) convertView.findViewById(R.Ids.theme_down_left);
            holder.leftSuggestIcon = (ImageView) convertView.findViewById(R.Ids.suggest_left);
            holder.leftDownload = convertView.findViewById(R.Ids.theme_download_left);
            holder.leftItem = convertView.findViewById(R.Ids.theme_item_left);
            // Each cell and its download area share clickListener; the cell is tagged with its
            // ViewHolder, while the download area view gets no tag here.
            holder.leftItem.setOnClickListener(this.clickListener);
            holder.leftItem.setTag(holder);
            convertView.findViewById(R.Ids.theme_item_download_layout_left).setOnClickListener(clickListener);

            holder.rightImage = (ImageView) convertView.findViewById(R.Ids.theme_img_right);
            holder.rightDownloadText = (TextView) convertView.findViewById(R.Ids.theme_down_right);
            holder.rightSuggestIcon = (ImageView) convertView.findViewById(R.Ids.suggest_right);
            holder.rightDownload = convertView.findViewById(R.Ids.theme_download_right);
            holder.rightItem = convertView.findViewById(R.Ids.theme_item_right);
            holder.rightItem.setOnClickListener(this.clickListener);
            holder.rightItem.setTag(holder);
            convertView.findViewById(R.Ids.theme_item_download_layout_right).setOnClickListener(clickListener);

            holder.midImage = (ImageView) convertView.findViewById(R.Ids.theme_img_mid);
            holder.midDownloadText = (TextView) convertView.findViewById(R.Ids.theme_down_mid);
            holder.midSuggestIcon = (ImageView) convertView.findViewById(R.Ids.suggest_mid);
            holder.midDownload = convertView.findViewById(R.Ids.theme_download_mid);
            holder.midItem = convertView.findViewById(R.Ids.theme_item_mid);
            holder.midItem.setOnClickListener(this.clickListener);
            holder.midItem.setTag(holder);
            convertView.findViewById(R.Ids.theme_item_download_layout_mid).setOnClickListener(clickListener);

            // Runs once per inflated view, after the default lookups and before the holder is
            // stored as the view's tag and in holders.
            onHolderCreated(holder, convertView);

            convertView.setTag(holder);
            this.holders.add(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Layout is reapplied on every bind, including for recycled views.
        setupItemLayout(holder.leftItem, Position.Left, getTopMarginIndex(position));
        setupItemLayout(holder.rightItem, Position.Right, getTopMarginIndex(position));
        setupItemLayout(holder.midItem, Position.Mid, getTopMarginIndex(position));

        // The position must be within items; getRow indexes the list directly.
        ThemeRow row = getRow(position);
        // onBindRow runs before the default binding below, so changes it makes to the same texts,
        // badges, images or visibility are overwritten.
        onBindRow(holder, row);

        // row.left is dereferenced without a check; every row built by updateItems has a left
        // theme.
        holder.leftInfo = row.left;
        // Clearing the bitmap first stops a recycled cell from showing the previous theme's icon;
        // the new bitmap arrives later through imageCallback.
        holder.leftImage.setImageBitmap(null);

        if ("DATA_DIY".equals(dataType)) {
            holder.leftDownloadText.setText("by " + row.left.getAuthor());
        } else {
            bindDownloadCount(holder.leftDownloadText, row.left.getDownloadCount());
        }


        // The same three-way badge choice is repeated for the middle and right cells.
        if (row.left.getRecommendType() == 1) {
            holder.leftSuggestIcon.setVisibility(View.VISIBLE);
            holder.leftSuggestIcon.setImageResource(R.Drawable.theme_recommend);
        } else if (row.left.getRecommendType() == 2) {
            holder.leftSuggestIcon.setVisibility(View.VISIBLE);
            holder.leftSuggestIcon.setImageResource(R.Drawable.theme_recommend_3d);
        } else {
            holder.leftSuggestIcon.setVisibility(View.GONE);
        }

        ((ImageView) holder.leftDownload)
                .setImageResource((row.left.isDownloaded()) ? R.Drawable.theme_downloaded_icon : R.Drawable.theme_downloads_icon);
        // The download icon's tag holds the ThemeInfo the cell now shows, replacing whatever a
        // recycled view carried.
        holder.leftDownload.setTag(row.left);

        // No request is made for an empty URL, so such a cell keeps the cleared image.
        if (!TextUtils.isEmpty(row.left.getIconUrl())) {
            ImageLoader.getInstance().load(row.left.getIconUrl(), this.imageCallback);
        }

        // updateItems leaves mid and right null only in a trailing partial row; INVISIBLE rather
        // than GONE keeps the empty slot's width so the other cells stay in place.
        if (row.mid != null) {
            holder.midItem.setVisibility(View.VISIBLE);
            holder.midInfo = row.mid;
            holder.midImage.setImageBitmap(null);

            if ("DATA_DIY".equals(dataType)) {
                holder.midDownloadText.setText("by " + row.mid.getAuthor());
            } else {
                bindDownloadCount(holder.midDownloadText, row.mid.getDownloadCount());
            }

            if (row.mid.getRecommendType() == 1) {
                holder.midSuggestIcon.setVisibility(View.VISIBLE);
                holder.midSuggestIcon.setImageResource(R.Drawable.theme_recommend);
            } else if (row.mid.getRecommendType() == 2) {
                holder.midSuggestIcon.setVisibility(View.VISIBLE);
                holder.midSuggestIcon.setImageResource(R.Drawable.theme_recommend_3d);
            } else {
                holder.midSuggestIcon.setVisibility(View.GONE);
            }

            ((ImageView) holder.midDownload)
                    .setImageResource((row.mid.isDownloaded()) ? R.Drawable.theme_downloaded_icon : R.Drawable.theme_downloads_icon);
            holder.midDownload.setTag(row.mid);

            if (!TextUtils.isEmpty(row.mid.getIconUrl())) {
                ImageLoader.getInstance().load(row.mid.getIconUrl(), this.imageCallback);
            }
        } else {
            holder.midItem.setVisibility(View.INVISIBLE);
        }

        if (row.right != null) {
            holder.rightItem.setVisibility(View.VISIBLE);
            holder.rightInfo = row.right;
            holder.rightImage.setImageBitmap(null);

            if ("DATA_DIY".equals(dataType)) {
                holder.rightDownloadText.setText("by " + row.right.getAuthor());
            } else {
                bindDownloadCount(holder.rightDownloadText, row.right.getDownloadCount());
            }

            if (row.right.getRecommendType() == 1) {
                holder.rightSuggestIcon.setVisibility(View.VISIBLE);
                holder.rightSuggestIcon.setImageResource(R.Drawable.theme_recommend);
            } else if (row.right.getRecommendType() == 2) {
                holder.rightSuggestIcon.setVisibility(View.VISIBLE);
                holder.rightSuggestIcon.setImageResource(R.Drawable.theme_recommend_3d);
            } else {
                holder.rightSuggestIcon.setVisibility(View.GONE);
            }

            ((ImageView) holder.rightDownload)
                    .setImageResource((row.right.isDownloaded()) ? R.Drawable.theme_downloaded_icon : R.Drawable.theme_downloads_icon);
            holder.rightDownload.setTag(row.right);

            if (!TextUtils.isEmpty(row.right.getIconUrl())) {
                ImageLoader.getInstance().load(row.right.getIconUrl(), this.imageCallback);
            }
        } else {
            holder.rightItem.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Called from the constructor; override to handle loaded bitmaps differently.
     */
    protected ImageCallback createImageCallback() {
        return new ImageCallback();
    }

    /**
     * Override this method if you want to change the height
     */
    protected int getDownloadLayoutHeight() {
        return this.context.getResources().getDimensionPixelSize(R.Dimen.theme_download_layout_height);
    }

    /**
     * A replacement layout must contain every theme_* and suggest_* id looked up in getView for
     * all three positions, or the casts and listener calls there fail.
     */
    protected int getItemLayoutId() {
        return R.Layout.theme_all_item_new_style;
    }

    public ThemeRow getRow(int position) {
        // Returns null only when items is null; an out-of-range position throws from the list.
        return (this.items == null) ? null : (ThemeRow) this.items.get(position);
    }

    /**
     * No-op hook for subclasses to look up extra views once per inflated row.
     */
    protected void onHolderCreated(ViewHolder holder, View convertView) {

    }

    /**
     * No-op hook called on every bind before the default binding.
     */
    protected void onBindRow(ViewHolder holder, ThemeRow row) {
    }

    public void setDataType(String type) {
        this.dataType = type;
    }

    /**
     * Fills the empty slots of the last row, then groups the themes into rows of three.
     * Each theme's order is (row count + 1) * 10 plus its slot number.
     */
    public void updateItems(List rows, List themes) {
        ThemeRow lastRow = null;

        if (rows.size() > 0) {
            lastRow = (ThemeRow) rows.get(rows.size() - 1);
        }

        // The gaps in the last row are filled only while more than one theme remains, and removed
        // themes leave the caller's list. Example: with two themes and an empty middle and right,
        // the first becomes the middle (left order 31 gives 32), and the second then starts a new
        // row because one theme no longer passes the check.
        if (lastRow != null && lastRow.getMid() == null && 1 < themes.size()) {
            ThemeInfo mid = (ThemeInfo) themes.remove(0);
            mid.setOrder(lastRow.getLeft().getOrder() + 1);
            lastRow.setMid(mid);
        }

        if (lastRow != null && lastRow.getRight() == null && 1 < themes.size()) {
            ThemeInfo right = (ThemeInfo) themes.remove(0);
            right.setOrder(lastRow.getLeft().getOrder() + 2);
            lastRow.setRight(right);
        }

        // The start weight is recomputed each pass because rows grows. Example with no rows and
        // seven themes: the first row gets orders 11, 12 and 13, the second gets 21, 22 and 23,
        // and the seventh theme goes to the remainder.
        for (int i = 0; i < themes.size() / 3; ++i) {
            int startWeight = (rows.size() + 1) * 10;
            ThemeInfo left = (ThemeInfo) themes.get(3 * i);
            left.setOrder(startWeight + 1);
            ThemeInfo mid = (ThemeInfo) themes.get(3 * i + 1);
            mid.setOrder(startWeight + 2);
            ThemeInfo right = (ThemeInfo) themes.get(3 * i + 2);
            right.setOrder(startWeight + 3);

            rows.add(new ThemeRow(left, mid, right));
        }

        // Leftovers are the last one or two themes after the full rows; in the seven-theme example
        // the seventh theme starts row three with order 31 and null middle and right.
        int remainder = themes.size() % 3;
        if (remainder != 0) {
            ThemeRow remainRow = null;
            if (remainder == 1) {
                ThemeInfo t = (ThemeInfo) themes.get(themes.size() - 1);
                t.setOrder((rows.size() + 1) * 10 + 1);
                remainRow = new ThemeRow(t, null, null);
            } else if (remainder == 2) {
                // Two leftovers become left and middle, e.g. orders 31 and 32, with the right slot
                // null.
                int startWeight = (rows.size() + 1) * 10;
                ThemeInfo left = (ThemeInfo) themes.get(themes.size() - 2);
                left.setOrder(startWeight + 1);
                ThemeInfo mid = (ThemeInfo) themes.get(themes.size() - 1);
                mid.setOrder(startWeight + 2);
                remainRow = new ThemeRow(left, mid, null);
            }
            rows.add(remainRow);
        }
    }

    /**
     * One list row; left is expected non-null, and mid or right may be null in a partial row.
     */
    public static class ThemeRow {
        ThemeInfo left;
        ThemeInfo mid;
        ThemeInfo right;

        List extras = new ArrayList();

        public ThemeRow(ThemeInfo left, ThemeInfo mid, ThemeInfo right) {
            this.left = left;
            this.mid = mid;
            this.right = right;
        }

        public ThemeInfo getRight() {
            return this.right;
        }

        public ThemeInfo getMid() {
            return this.mid;
        }

        public void setRight(ThemeInfo right) {
            this.right = right;
        }

        public ThemeInfo getLeft() {
            return this.left;
        }

        public void setMid(ThemeInfo mid) {
            this.mid = mid;
        }
    }

    public enum Position {
        Left,
        Mid,
        Right;
    }

    /**
     * The loader's param is cast to a Pair of URL and Bitmap, and both success and failure route
     * into updateBitmap.
     */
    protected class ImageCallback implements BitmapCallback {

        protected void updateBitmap(Pair pair) {
            String imageUrl = (String) pair.first;
            Bitmap bitmap = (Bitmap) pair.second;
            // A failure that carries no bitmap, or an empty URL, returns without touching any
            // view.
            if (TextUtils.isEmpty(imageUrl) || bitmap == null) {
                return;
            }

            // Every holder is checked, since several cells may show the same URL. A holder whose
            // bound theme has changed no longer matches, so a late bitmap does not land on a
            // reused cell.
            for (Object key : ThemeListAdapter.this.holders) {
                ThemeListAdapter.ViewHolder holder = (ThemeListAdapter.ViewHolder) key;
                if ((holder.leftInfo != null) && (imageUrl.equals(holder.leftInfo.getIconUrl()))) {
                    holder.leftImage.setImageBitmap(bitmap);
                }
                if ((holder.rightInfo != null) && (imageUrl.equals(holder.rightInfo.getIconUrl()))) {
                    holder.rightImage.setImageBitmap(bitmap);
                }
                if ((holder.midInfo != null) && (imageUrl.equals(holder.midInfo.getIconUrl()))) {
                    holder.midImage.setImageBitmap(bitmap);
                }
            }
        }


        @Override
        public void onBitmapLoaded(JSONObject data, Object param) {
            // The Object overload only casts and forwards to the Pair overload, which subclasses
            // can override.
            onBitmapLoaded(data, (Pair) param);
        }

        public void onBitmapLoaded(JSONObject data, Pair param) {
            updateBitmap(param);
        }

        @Override
        public void onBitmapFailed(JSONObject data, int statusCode, Object param) {
            onBitmapFailed(data, statusCode, (Pair) param);
        }

        public void onBitmapFailed(JSONObject data, int statusCode, Pair param) {
            updateBitmap(param);
        }
    }

    /**
     * Holds the views found once per inflated row and the ThemeInfo each cell currently shows;
     * ImageCallback compares these infos' icon URLs with the loaded ones.
     */
    public class ViewHolder {
        public ThemeInfo leftInfo;
        public ImageView leftImage;
        public ImageView leftSuggestIcon;
        public TextView leftDownloadText;
        public View leftDownload;
        public View leftItem;
        public ThemeInfo midInfo;
        public ImageView midImage;
        public ImageView midSuggestIcon;
        public TextView midDownloadText;
        public View midDownload;
        public View midItem;
        public ThemeInfo rightInfo;
        public ImageView rightImage;
        public ImageView rightSuggestIcon;
        public TextView rightDownloadText;
        public View rightDownload;
        public View rightItem;
    }
}
