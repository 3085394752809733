/*
 * Adapts a list of Photo records into rows of the photo_item layout, each showing only the photo
 * image. Rows are recycled with a ViewHolder stored in the view tag, and OptimizedImageLoader
 * loads each image from the uploads URL plus the photo's link.
 */
package com.draleza.eateries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.draleza.eateries.library.OptimizedImageLoader;

import java.util.ArrayList;

public class PhotoAdapter extends ArrayAdapter<Photo> {

	/**
	 * Overwritten on every getView call, so it only ever holds the item for the row being bound.
	 */
	private Photo mPhoto;
	private Context mContext;
	private LayoutInflater mInflater;
	private OptimizedImageLoader imageLoader;
	
	public PhotoAdapter(Context context, int textViewResourceId, ArrayList<Photo> photoList) {
		super(context, textViewResourceId, photoList);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		imageLoader = new OptimizedImageLoader(mContext);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        mPhoto = getItem(position);
       
        // check for reused view
        if (convertView == null) {
            convertView = mInflater.inflate(
            		   mContext.getResources().getLayout(R.layout.photo_item), null);
           
            holder = new ViewHolder();
            
            holder.image = (ImageView) convertView.findViewById(R.id.place_image);
            convertView.setTag(holder);
        
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for new and recycled rows alike, so a reused ImageView is re-pointed at the current
        // photo. The link is appended with no separator, so uploads_url must already end where the
        // link begins.
        imageLoader.DisplayImage(mContext.getString(R.string.uploads_url)+mPhoto.getLink(), holder.image, R.drawable.ic_res);

        return convertView;
    }

	private static class ViewHolder {
		ImageView image;
    }
}
