/*
 * Binds a list of video records to RecyclerView rows. Each row shows the length text, the on-disk
 * size of the file at the record's path, the thumbnail bitmap, and a check mark when the record is
 * in selected_list. Taps on share, delete or the thumbnail, and long presses on the thumbnail, go
 * to the one registered MyInterface with the adapter position. With no listener set, they are
 * dropped. Both lists are public and held by reference, so callers who change them must notify the
 * adapter for rows to rebind.
 */
package fb.video.downloaderforfacebook.model_adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fb.video.downloaderforfacebook.R;
import fb.video.downloaderforfacebook.utilities.Methods;

import java.io.File;
import java.util.ArrayList;

public class AdapterDownloads extends RecyclerView.Adapter<AdapterDownloads.MyViewHolder> {

    /**
     * Membership is tested with contains, which compares by reference because the record class has
     * no equals. The same instances held in videoDetails must therefore be added here.
     */
    public ArrayList<Model_VideoDetails> selected_list = new ArrayList<>();

    Context context;
    public ArrayList<Model_VideoDetails> videoDetails;

    private MyInterface myInterface;

    /**
     * Reassigned on every bind, so it holds whichever record was bound last, not the record of any
     * particular row.
     */
    Model_VideoDetails details;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public LinearLayout ll_listItem;
        public ImageView thumbnail;
        public TextView videoLength;
        public TextView Video_Size;
        public LinearLayout share;
        public LinearLayout delete;
        public ImageView ivCheck;

        public MyViewHolder(View view) {
            super(view);
            ll_listItem = (LinearLayout) view.findViewById(R.id.ll_listItem);
            videoLength = (TextView) view.findViewById(R.id.Video_Length);
            Video_Size = (TextView) view.findViewById(R.id.Video_Size);
            share = (LinearLayout) view.findViewById(R.id.share);
            share.setOnClickListener(this);
            delete = (LinearLayout) view.findViewById(R.id.delete);
            delete.setOnClickListener(this);
            thumbnail = (ImageView) view.findViewById(R.id.Thumbnail_Video);
            thumbnail.setOnClickListener(this);
            thumbnail.setOnLongClickListener(this);
            ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
        }

        @Override
        public void onClick(View v) {
            // The position may be RecyclerView.NO_POSITION (-1) if the row was removed before
            // layout caught up; it is passed on unchanged.
            if (myInterface != null)
                myInterface.onClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (myInterface != null)
                myInterface.onLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    public AdapterDownloads(Context mContext,
                            ArrayList<Model_VideoDetails> videoDetails) {
        this.videoDetails = videoDetails;
        this.context = mContext;
    }

    public void setClickListener(MyInterface itemClickListener) {
        this.myInterface = itemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_downloaded_video_track_fb, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        details = videoDetails.get(position);
        // Both branches are needed because recycled holders keep the visibility from their
        // previous record.
        if (selected_list.contains(details)) {
            holder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheck.setVisibility(View.GONE);
        }

        holder.videoLength.setText(details.getVideoLength());
        // File.length gives 0 for a missing file, which prints as 0 Byte. The size is read from
        // disk on every bind.
        holder.Video_Size.setText(Methods.bytesToHuman(
                new File(details.getVideoPath()).length()));
        holder.thumbnail.setImageBitmap(details.getThumbnail());
    }

    @Override
    public int getItemCount() {
        return videoDetails.size();
    }

    public interface MyInterface {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
