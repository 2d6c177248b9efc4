/*
 * Feeds a RecyclerView of theme results laid out three to a row, where each entry of the item list
 * is a ResultRow. The first row comes at the top with a larger top margin. While a native ad is
 * loaded, an ad row follows it at position 1, then come the remaining rows and a load-more footer
 * at the end. Cell and image sizes are computed once from the screen width in the constructor and
 * applied to each row's three containers when its holder is created. Binding fills the icons and
 * download-count labels and stores each ResultItem in its icon's tag, which ResultItemViewHolder
 * reads on click. The footer holder is kept so the load-more methods can switch its state.
 */
package com.telbenex.launcher.theme.base.result;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telbenex.base.volley.AppIconImageView;
import com.telbenex.launcher.theme.ad.NativeAdLoader;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.view.ResultAdView;

import java.util.ArrayList;
import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter {

    public enum ItemPosition {
        Left,
        Mid,
        Right
    }

    /**
     * Entries are cast to ResultRow when bound; a null or empty list makes the adapter show
     * nothing, not even the footer.
     */
    private List items;
    private List viewHolders;

    /**
     * The most recently created footer holder; it is null until the footer is first created.
     */
    private ResultFooterViewHolder loadMoreHolder;

    private Context context;
    private LayoutInflater inflater;

    private int topMargin;
    private int firstRowTopMargin;
    private int bottomMargin;
    private int middleMargin;
    private int sideMargin;
    private int innerMargin;
    private int itemWidth;
    private int itemHeight;

    private int imageWidth;
    private int imageHeight;

    /**
     * The highest adapter position bound to an item row so far; because it is an adapter position,
     * it also counts the ad row's slot once rows after it are bound.
     */
    private int maxShownPosition = 0;

    public ResultAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        viewHolders = new ArrayList();
        initDimensions();
    }

    /**
     * All sizes come from the screen width except the vertical margins, which scale with density.
     * On a 1080-pixel-wide screen, itemWidth is 330, the image is 330 by 440, sideMargin is 27 and
     * the inner and middle margins are 8. A row then spends 27+330+8 + 8+330+8 + 8+330+27 = 1076
     * pixels, within the width. itemHeight adds the download-label height below the 3:4 image; at
     * density 3 the top margins are 3 and, for the first row, 24.
     */
    private void initDimensions() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        itemWidth = (int) (dm.widthPixels * 0.30556f);
        itemHeight = (int) (itemWidth * 4f / 3f)
            + context.getResources().getDimensionPixelSize(R.Dimen.theme_download_layout_height);
        sideMargin = (int) (dm.widthPixels * 0.0250f);
        innerMargin = (int) (dm.widthPixels * 0.00833f);
        middleMargin = (int) (dm.widthPixels * 0.00833f);
        topMargin = (int) (dm.density * 1);
        bottomMargin = (int) (dm.density * 1);
        firstRowTopMargin = (int) (dm.density * 8);

        imageWidth = itemWidth;
        imageHeight = (int) (itemWidth * 4f / 3f);
    }

    /**
     * Gives one cell container its fixed size and its margins for its column. The outer columns
     * get the side margin at the screen edge and the inner margin toward the middle, while the
     * middle column gets the middle margin on both sides. The cell's icon is sized to the image
     * dimensions by editing that icon's existing layout params in place.
     */
    private void layoutItem(View view, ItemPosition position, int viewType) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);

        View icon = null;
        int realTopMargin = topMargin;
        // The first row gets a larger top margin
        if (viewType == 3) realTopMargin = firstRowTopMargin;

        switch (position) {
            case Left:
                icon = view.findViewById(R.Ids.theme_result_item_left_view);
                params.setMargins(sideMargin, realTopMargin, innerMargin, bottomMargin);
                break;
            case Mid:
                icon = view.findViewById(R.Ids.theme_result_item_middle_view);
                params.setMargins(middleMargin, realTopMargin, middleMargin, bottomMargin);
                break;
            case Right:
                icon = view.findViewById(R.Ids.theme_result_item_right_view);
                params.setMargins(innerMargin, realTopMargin, sideMargin, bottomMargin);
                break;
        }

        ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
        iconParams.width = imageWidth;
        iconParams.height = imageHeight;

        view.setLayoutParams(params);
    }

    /**
     * Dropping bitmaps and tags first means a slot the new row leaves empty carries no picture or
     * item from an earlier row. Each icon then shows the default color until its new image loads.
     */
    private void resetViewHolder(ResultItemViewHolder holder) {
        holder.leftIcon.setImageBitmap(null);
        holder.midIcon.setImageBitmap(null);
        holder.rightIcon.setImageBitmap(null);

        holder.leftIcon.setTag(null);
        holder.midIcon.setTag(null);
        holder.rightIcon.setTag(null);

        holder.leftIcon.setImageResource(R.Color.theme_result_item_default_background);
        holder.midIcon.setImageResource(R.Color.theme_result_item_default_background);
        holder.rightIcon.setImageResource(R.Color.theme_result_item_default_background);
    }

    /**
     * For example, 5 rows with an ad loaded give 7 positions: the first row at 0, the ad at 1, the
     * other four rows at 2 to 5 and the footer at 6.
     */
    @Override
    public int getItemCount() {
        // The rows, the footer and, while a native ad is loaded, the ad row.
        return items == null || items.isEmpty() ? 0 : items.size() + 1 + adRows();
    }

    /**
     * Reads the loader's current ad on every call, so counts and positions shift as soon as an ad
     * is present.
     */
    private int adRows() {
        return NativeAdLoader.INSTANCE.getNativeAd() != null ? 1 : 0;
    }

    // 1: load-more footer, 2: item row, 3: first item row, 4: ad
    @Override
    public int getItemViewType(int position) {
        // The checks run in order: the footer first, so that it ends even a list of one row.
        int ret = 2;
        if (position == getItemCount() - 1) {
            ret = 1;
        } else if (position == 0) {
            ret = 3;
        } else if (position == 1) {
            // Position 1 becomes the ad row only while an ad is loaded; otherwise it stays a plain
            // row. With one row and an ad, the positions are 0 for the first row, 1 for the ad and
            // 2 for the footer.
            if (NativeAdLoader.INSTANCE.getNativeAd() != null) {
                ret = 4;
            }
        }

        return ret;
    }

    /**
     * Only item rows are bound here; footer and ad holders stay as they were created. For each
     * slot the icon loads from its URL when that URL is non-empty, and the label shows the count
     * from ResultItem.formatCount.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ResultItemViewHolder) {
            // Read back by getShownCount.
            if (position > maxShownPosition) {
                maxShownPosition = position;
            }

            // Rows after the ad row sit one position further down.
            ResultRow resultRow = (ResultRow) items.get(position > 1 ? position - adRows() : position);

            ResultItem left, mid, right;
            left = resultRow.left;
            mid = resultRow.mid;
            right = resultRow.right;

            ResultItemViewHolder viewHolder = (ResultItemViewHolder) holder;
            // ResultItemViewHolder uses this position to choose how a click is reported.
            viewHolder.setPosition(position);
            viewHolder.row = resultRow;
            // The reset has to come before the new tags and images are set, or it would wipe them.
            resetViewHolder(viewHolder);

            // The left item is required: unlike mid and right, it is used without a null check.
            viewHolder.leftIcon.setTag(left);
            String leftDownUrl = left.getIconUrl();
            if (!TextUtils.isEmpty(leftDownUrl)) {
                ((AppIconImageView) viewHolder.leftIcon).loadImageUrl(leftDownUrl, 0, false);
            }
            int downCount = left.getDownloadCount();
            String count = ResultItem.formatCount(downCount);
            viewHolder.leftLabel.setText(count);

            // A missing item hides its icon with INVISIBLE rather than GONE, so the cell keeps its
            // space and the other cells stay in their columns. Its label is cleared, and its tag
            // is already null from the reset.
            if (mid != null) {
                viewHolder.midIcon.setVisibility(View.VISIBLE);
                String midDownUrl = mid.getIconUrl();
                if (!TextUtils.isEmpty(midDownUrl)) {
                    ((AppIconImageView) viewHolder.midIcon).loadImageUrl(midDownUrl, 0, false);
                }
                viewHolder.midIcon.setTag(mid);
                downCount = mid.getDownloadCount();
                count = ResultItem.formatCount(downCount);
                viewHolder.midLabel.setText(count);
            } else {
                viewHolder.midIcon.setVisibility(View.INVISIBLE);
                viewHolder.midLabel.setText(null);
            }

            if (right != null) {
                viewHolder.rightIcon.setVisibility(View.VISIBLE);
                String rightDownUrl = right.getIconUrl();
                if (!TextUtils.isEmpty(rightDownUrl)) {
                    ((AppIconImageView) viewHolder.rightIcon).loadImageUrl(rightDownUrl, 0, false);
                }
                viewHolder.rightIcon.setTag(right);
                downCount = right.getDownloadCount();
                count = ResultItem.formatCount(downCount);
                viewHolder.rightLabel.setText(count);
            } else {
                viewHolder.rightIcon.setVisibility(View.INVISIBLE);
                viewHolder.rightLabel.setText(null);
            }
        }
    }

    /**
     * Types 2 and 3 share one layout and differ only in the top margin that layoutItem applies.
     * RecyclerView pools holders by view type, so a first-row holder is reused only for position
     * 0.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1:
                View footerView =
                    inflater.inflate(R.Layout.theme_result_load_more_view, parent, false);
                // Kept so showLoadMore, showLoadMoreError and hideLoadMore can reach the footer.
                loadMoreHolder = new ResultFooterViewHolder(footerView);
                holder = loadMoreHolder;
                break;
            case 2:
            case 3:
                View itemView = inflater.inflate(R.Layout.theme_result_item_view, parent, false);
                ResultItemViewHolder itemHolder = new ResultItemViewHolder(itemView);
                layoutItem(itemHolder.leftContainer, ItemPosition.Left, viewType);
                layoutItem(itemHolder.midContainer, ItemPosition.Mid, viewType);
                layoutItem(itemHolder.rightContainer, ItemPosition.Right, viewType);
                holder = itemHolder;
                viewHolders.add(holder);
                break;
            case 4:
                if (NativeAdLoader.INSTANCE.getNativeAd() != null) {
                    ResultAdView adView =
                        (ResultAdView) inflater.inflate(R.Layout.result_ad_layout, parent, false);
                    holder = new AdViewHolder(adView);
                }
                break;
            default:
                break;
        }

        return holder;
    }

    /**
     * The three footer methods switch the footer to its loading, failed or no-more state, and they
     * do nothing before the footer exists.
     */
    public void showLoadMore() {
        if (loadMoreHolder != null) {
            loadMoreHolder.showLoading();
        }
    }

    public void showLoadMoreError() {
        if (loadMoreHolder != null) {
            loadMoreHolder.showLoadFailed();
        }
    }

    public void hideLoadMore() {
        if (loadMoreHolder != null) {
            loadMoreHolder.showNoMore();
        }
    }

    /**
     * Returns 1 before any row is bound, because maxShownPosition starts at 0; after binding up to
     * position 5 it returns 6.
     */
    public int getShownCount() {
        return maxShownPosition + 1;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and does not notify the RecyclerView.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * The ad row: shows the loaded native ad.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * The ad is fetched when the holder is created, and binding leaves ad holders untouched,
         * so a reused holder keeps showing that ad.
         */
        AdViewHolder(ResultAdView adView) {
            super(adView);
            adView.showAd(NativeAdLoader.INSTANCE.getNativeAd(), false);
        }
    }

    /**
     * One grid row of up to three items; left must be set for binding, while mid and right may be
     * null.
     */
    public static class ResultRow {
        ResultItem left;
        ResultItem mid;
        ResultItem right;

        boolean expanded = false;
        boolean hidden = false;

        List extras = new ArrayList();

        public ResultItem getRight() {
            return right;
        }

        public ResultItem getMid() {
            return mid;
        }

        public void setRight(ResultItem right) {
            this.right = right;
        }

        public void setMid(ResultItem mid) {
            this.mid = mid;
        }

        public ResultRow(ResultItem left, ResultItem mid, ResultItem right) {
            this.left = left;
            this.mid = mid;
            this.right = right;
        }

        public ResultItem getLeft() {
            return left;
        }
    }
}
