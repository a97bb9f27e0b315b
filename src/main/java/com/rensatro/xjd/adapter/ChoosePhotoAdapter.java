/*
 * Shows feedback photos in a RecyclerView and routes each row's delete and retry taps to the
 * FeedBackImpl, identified by the row's position. Data comes only through setList. getItemCount
 * reads that list, so setList must be called before the adapter is first measured. Each row loads
 * its image with Glide, using the add-photo image as a placeholder. A retry icon appears only for
 * beans marked as failed uploads, and the upload path it takes depends on
 * FeedBackActivity.isUseAliyun at the moment of the tap.
 */
package com.rensatro.xjd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rensatro.xjd.R;
import com.rensatro.xjd.bean.PushImgBean;
import com.rensatro.xjd.ui.activity.FeedBackActivity;
import com.rensatro.xjd.ui.impl.FeedBackImpl;

import java.util.List;

public class ChoosePhotoAdapter extends RecyclerView.Adapter<ChoosePhotoAdapter.PhotoHolder> {

    private Context mContext = null;
    private List<PushImgBean> photoList;//bean类自定义

    private FeedBackImpl mImple;
    private LayoutInflater mInflater;

    public ChoosePhotoAdapter(Context mContext,FeedBackImpl imple) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        mImple = imple;
    }

    //设置数据
    public void setList(List list) {
        // Stores the caller's list reference rather than a copy, then rebinds every row so
        // captured positions match the new contents.
        this.photoList=list;
        notifyDataSetChanged();
    }

    public OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.mOnItemClickListener = onItemClickListener;
    }


    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //绑定你要在recyclerview里面展示的列表布局
        View view = mInflater.inflate(R.layout.item_choosephoto, parent, false);
        PhotoHolder holder = new PhotoHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, final int position) {
        // The position comes from the bind call and is captured by the click handlers below. It
        // stays current because each setList triggers a full rebind.
        final PushImgBean bean = photoList.get(position);
        Glide.with(mContext)
                .load(bean.getPath())
                .placeholder(R.mipmap.add_photo)
                .crossFade()
                .into(holder.mImageView);

        holder.mImgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The implementation decides how to remove the photo; the adapter only reports
                // which index was tapped.
                mImple.deleteView(position);
            }
        });

        // INVISIBLE rather than GONE keeps the row layout the same whether or not an upload
        // failed.
        if(bean.isPushFailed())
        {
            holder.mImagePushFailed.setVisibility(View.VISIBLE);
            holder.mImagePushFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static flag is read at click time, so a change after binding still picks
                    // the upload path.
                    if(FeedBackActivity.isUseAliyun)
                    {
                        mImple.asyncPutImageSimple(position,bean);
                    }else {
                        mImple.startPushSimple(position,bean);
                    }

                }
            });
        }else {
            holder.mImagePushFailed.setVisibility(View.INVISIBLE);

        }

    }



    @Override
    public int getItemCount() {
        return photoList.size();
    }

     /**
      * Caches the photo, delete and upload-failed views so binding does not search the row again,
      * and stores itself as the row's tag.
      */
     class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;//图片
        View mImgDelete;
        ImageView mImagePushFailed;//推送失败

        public PhotoHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            mImageView = (ImageView) itemView.findViewById(R.id.img);
            mImgDelete = itemView.findViewById(R.id.img_delete);
            mImagePushFailed = (ImageView) itemView.findViewById(R.id.img_pushfailed);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
