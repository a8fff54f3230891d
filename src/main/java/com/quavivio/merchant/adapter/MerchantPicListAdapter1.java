/*
 * Binds merchant pictures to square tiles that each carry a delete button and a loading spinner.
 * getView sizes each tile from the constructor's size and margin, loads the picture from a remote
 * path or a local media file, and chooses the visible control from the adapter-wide delete mode
 * and the item's in-progress flag. A delete tap swaps in the spinner, flags the item and passes
 * its position to the listener.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.util.UiCommon;
import com.quavivio.merchant.widget.LoadingView;

import java.util.ArrayList;

public class MerchantPicListAdapter1 extends BaseAdapter {

    private Context context;

    private ArrayList<MerchantPic> merchantPicList;

    private OnDelMerchantPicClickListener onDelMerchantPicClickListener;

    private IMImageDownloader imageDownloader;

    /**
     * Read only in getView, so rows already on screen change only when they are bound again.
     */
    private boolean isDelete;

    /**
     * Used as both width and height of the image; the same value is passed to the image
     * downloader.
     */
    private int childSize = 0;
    private int childMargin = 0;

    public MerchantPicListAdapter1(Context context, ArrayList<MerchantPic> merchantPicList, int size, int margin, OnDelMerchantPicClickListener listener) {
        this.context = context;
        this.merchantPicList = merchantPicList;
        this.imageDownloader = new IMImageDownloader(size);
        this.childSize = size;
        this.childMargin = margin;
        this.onDelMerchantPicClickListener = listener;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    @Override
    public int getCount() {
        return merchantPicList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.merchant_pic_item1, null);
            holder.merchantPicIv = (ImageView) convertView.findViewById(R.id.merchantPicIv);
            holder.delBtn = (LinearLayout) convertView.findViewById(R.id.merchantDelBtn);
            holder.loadingView = (LoadingView) convertView.findViewById(R.id.loadingView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast requires the image's parent in the item layout to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.merchantPicIv.getLayoutParams();
        lp.width=childSize;
        lp.height=childSize;
        lp.leftMargin = childMargin;
        lp.rightMargin = childMargin;
        holder.merchantPicIv.setLayoutParams(lp);


        MerchantPic merchantPic = merchantPicList.get(position);
        // A remote path takes precedence over a local media file and is processed with a fixed
        // 128x96 size token before loading.
        if(merchantPic.path != null) {
            imageDownloader.loadResizeImage(UiCommon.INSTANCE.processURL(merchantPic.path, "128x96"), holder.merchantPicIv, true);
        } else if(merchantPic.mediaFilePath != null) {
            imageDownloader.loadNativeBitmap(merchantPic.mediaFilePath, holder.merchantPicIv);
        }
        // The in-progress flag outranks delete mode, and since it lives on the item it keeps the
        // spinner on this position across recycling and rebinding.
        if(merchantPic.isDeling) {
            holder.delBtn.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.loadingView.startAnimation();
        } else {
            if (isDelete) {
                holder.delBtn.setVisibility(View.VISIBLE);
                holder.loadingView.setVisibility(View.GONE);
                // A new listener per bind carries this row's position and holder, replacing any
                // listener a recycled view held.
                holder.delBtn.setOnClickListener(new DelMerchantPicClickListener(holder, position));
            } else {
                holder.delBtn.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView merchantPicIv;
        LinearLayout delBtn;
        LoadingView loadingView;
    }

    class DelMerchantPicClickListener implements android.view.View.OnClickListener {

        private int position;
        private ViewHolder holder;

        public DelMerchantPicClickListener(ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The spinner appears at once; the callback runs last and only if a listener was
            // given.
            holder.delBtn.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.loadingView.startAnimation();
            merchantPicList.get(position).isDeling = true;
            if (onDelMerchantPicClickListener != null) {
                onDelMerchantPicClickListener.onDelMerchantPicClick(position);
            }
        }

    }

    /**
     * Told the position whose delete was tapped; the adapter itself removes nothing from the list.
     */
    public interface OnDelMerchantPicClickListener {

        void onDelMerchantPicClick(int position);

    }

}
