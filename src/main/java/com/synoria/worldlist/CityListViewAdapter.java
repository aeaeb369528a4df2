/*
 * Renders CityItemInfo rows of several kinds (country entries, subject headers, section titles and
 * a no-map tip) from one recycled row layout. Each getView first hides every optional view, then
 * shows only the ones that fit the item's type and, for country rows, its download state. A row's
 * cancel button posts a message to the supplied Handler with what set to STATE_DOWNLOADCANCEL and
 * arg1 set to the city ID.
 */
package com.synoria.worldlist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synoria.my.chinese.R;
import com.synoria.worldlist.cityinfo.CityItemInfo;

import java.util.List;

public class CityListViewAdapter extends ArrayAdapter<CityItemInfo> {
	private static final String TAG = "CityListViewAdapter";
	private Context mContext = null;
	private Handler mHandler = null;

	public CityListViewAdapter(Context context, int viewResourcesId, List<CityItemInfo> list, Handler handler) {
		super(context, viewResourcesId, list);
		mContext = context;
		mHandler = handler;
	}
	/**
	 * Caches the findViewById results for a row and is stored as the row's tag, so recycled rows
	 * skip the lookups.
	 */
	public class ViewHolder{
		public TextView mTitleView;
		public ImageView mImageView;
		public TextView mMapSizeView;
		public TextView mDescriptionView;
		public ImageButton mCancelButton;
		public TextView mProcessTextView;
		public ProgressBar mProgressBar;
		public TextView mCommonTitleView;
		public TextView mCommonTipView;
		public TextView mNoMapTipView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = convertView;
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.file_download_row, parent, false);
			holder = new ViewHolder();
			holder.mTitleView = (TextView) row.findViewById(R.id.downloadTitle);
			holder.mImageView = (ImageView) row.findViewById(R.id.downloadImage);
			holder.mMapSizeView = (TextView) row.findViewById(R.id.downloadFileSize);
			holder.mDescriptionView = (TextView) row.findViewById(R.id.downloadDescription);
			holder.mCancelButton = (ImageButton) row.findViewById(R.id.cancelButton);
			holder.mProcessTextView = (TextView) row.findViewById(R.id.downloadStateText);
			holder.mProgressBar = (ProgressBar) row.findViewById(R.id.downloadProgressBar);
			holder.mCommonTitleView = (TextView) row.findViewById(R.id.commontitle);
			holder.mCommonTipView = (TextView) row.findViewById(R.id.commontip);
			holder.mNoMapTipView = (TextView) row.findViewById(R.id.nomaptip);
			row.setTag(holder);
		}
		else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Recycled rows keep whatever visibility the previous item set, so all optional views are
		// hidden before the current item shows its own.
		holder.mMapSizeView.setVisibility(View.GONE);
		holder.mDescriptionView.setVisibility(View.GONE);
		holder.mCancelButton.setVisibility(View.GONE);
		holder.mProcessTextView.setVisibility(View.GONE);
		holder.mProgressBar.setVisibility(View.GONE);
		holder.mCommonTitleView.setVisibility(View.GONE);
		holder.mCommonTipView.setVisibility(View.GONE);
		holder.mNoMapTipView.setVisibility(View.GONE);
		
		CityItemInfo cityItemInfo = getItem(position);
		
		int type = cityItemInfo.getType();
		if(type == CityItemInfo.TYPE_DOWNLOAD_COUNTRY) {
			holder.mTitleView.setVisibility(View.VISIBLE);
			holder.mImageView.setVisibility(View.VISIBLE);
			// Decodes the image file on the calling thread on every bind, with no cache.
			holder.mImageView.setImageBitmap(BitmapFactory.decodeFile(cityItemInfo.getImagePath()));
			holder.mTitleView.setTextColor(mContext.getResources().getColor(R.color.dark_blue));
			holder.mTitleView.setText(cityItemInfo.getTitle());
			row.setBackgroundColor(Color.WHITE);

			int state = cityItemInfo.getState();
			// not downloaded: show the map size and description
			if(state == CityItemInfo.STATE_NODOWNLOAD || state == CityItemInfo.STATE_READYTOOPEN || state == CityItemInfo.STATE_NEEDUPDATEMAP) {
				holder.mMapSizeView.setVisibility(View.VISIBLE);
				holder.mDescriptionView.setVisibility(View.VISIBLE);
				
				int mapSize = cityItemInfo.getMapSize();
				// Whole megabytes with truncation: 52,428,800 bytes / 1024 = 51,200, then / 1000 =
				// 51, shown as "51 MB".
				holder.mMapSizeView.setText((mapSize/1024/1000)+" MB");

				// The need-update state replaces the item's description with a fixed prompt in
				// red, while the other two states show the item's own description in gray.
				if(state == CityItemInfo.STATE_NEEDUPDATEMAP) {
					holder.mDescriptionView.setText("离线地图需要更新，点击更新");
					holder.mDescriptionView.setTextColor(0xffb42828);
				}
				else {
					holder.mDescriptionView.setText(cityItemInfo.getDescription());
					holder.mDescriptionView.setTextColor(0xff7b7979);
				}
			} 
			// downloading, waiting or paused: show progress and the cancel button
			else if(state == CityItemInfo.STATE_DOWNLOADING || state == CityItemInfo.STATE_DOWNLOAD || 
				state == CityItemInfo.STATE_DOWNLOADCONNECTING || state == CityItemInfo.STATE_DOWNLOADSTARTED || state == CityItemInfo.STATE_DOWNLOADPAUSED || state == CityItemInfo.STATE_DOWNLOADFAILED) {
				
				holder.mCancelButton.setVisibility(View.VISIBLE);
				holder.mProcessTextView.setVisibility(View.VISIBLE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
				
				// Copied to a final local so the listener can capture it. The listener is
				// reassigned on every bind, so a recycled button always cancels the current row's
				// city.
				final int cityID = cityItemInfo.getCityID();
				holder.mCancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendState(CityItemInfo.STATE_DOWNLOADCANCEL, cityID, 0);
					}
				});
				
				// STATE_DOWNLOADSTARTED and STATE_DOWNLOADPAUSED both reach the last branch and
				// share its text and color.
				String state_title = null;
				if(state == CityItemInfo.STATE_DOWNLOADING) {
					holder.mProcessTextView.setTextColor(0xff00a5eb);
					state_title = "下载中";
				}
				else if(state == CityItemInfo.STATE_DOWNLOAD) {
					holder.mProcessTextView.setTextColor(0xff00a5eb);
					state_title = "等待下载";
				}
				else if(state == CityItemInfo.STATE_DOWNLOADCONNECTING) {
					holder.mProcessTextView.setTextColor(0xff00a5eb);
					state_title = "即将开始下载";
				}
				else if(state == CityItemInfo.STATE_DOWNLOADFAILED) {
					holder.mProcessTextView.setTextColor(0xffa0783c);
					state_title = "下载出错，已暂停";
				}
				else {
					holder.mProcessTextView.setTextColor(0xffa0783c);
					state_title = "已暂停";
				}
				
				int progress = cityItemInfo.getProgress();
				int mapSize = cityItemInfo.getMapSize();
				
				// Two decimal places from integer math. For progress 3,145,728: / 1024 / 1000 = 3,
				// and / 1024 / 10 = 307, % 100 = 7, formatted as "07", giving "3.07 MB". A map
				// size of 52,428,800 gives "51.20 MB".
				String txt = state_title + " " + progress/1024/1000 + "." + String.format("%02d", progress/1024/10%100) + " MB" + " / ";
				txt += mapSize/1024/1000 + "." + String.format("%02d", mapSize/1024/10%100) + " MB";
				holder.mProcessTextView.setText(txt);
				// The bar uses raw map size and progress, so both must be in the same unit. Only
				// the text is scaled to MB.
				holder.mProgressBar.setMax(cityItemInfo.getMapSize());
				holder.mProgressBar.setProgress(cityItemInfo.getProgress());
			}
			// unzipping
			else if(state == CityItemInfo.STATE_UNZIPPING) {
				holder.mProcessTextView.setVisibility(View.VISIBLE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
				holder.mProcessTextView.setTextColor(0xff00a5eb);
				holder.mProcessTextView.setText("解压中，请稍候 ");
				// Unzipping reuses the same progress and map-size fields for its bar, and shows no
				// cancel button.
				holder.mProgressBar.setMax(cityItemInfo.getMapSize());
				holder.mProgressBar.setProgress(cityItemInfo.getProgress());
			}
		}
		else {
			// Non-country rows hide the title and image first. Only the subject type shows the
			// title again.
			holder.mTitleView.setVisibility(View.GONE);
			holder.mImageView.setVisibility(View.GONE);
			
			if(type == CityItemInfo.TYPE_DOWNLOAD_SUBJECT) {
				holder.mTitleView.setVisibility(View.VISIBLE);
				holder.mTitleView.setText(cityItemInfo.getTitle());
				holder.mTitleView.setTextColor(Color.BLACK);
				row.setBackgroundColor(0xffebebeb);
			}
			else if(type == CityItemInfo.TYPE_DOWNLOADED_TITLE) {
				holder.mCommonTitleView.setVisibility(View.VISIBLE);
				holder.mCommonTipView.setVisibility(View.VISIBLE);
				holder.mCommonTitleView.setText(cityItemInfo.getTitle());
				holder.mCommonTipView.setText(cityItemInfo.getDescription());
				row.setBackgroundColor(0xff46b487);
			}
			else if(type == CityItemInfo.TYPE_NOMAP_TIP) {
				holder.mNoMapTipView.setVisibility(View.VISIBLE);
				holder.mNoMapTipView.setText(cityItemInfo.getTitle());
				row.setBackgroundColor(0xffebebeb);
			}
			else if(type == CityItemInfo.TYPE_NODOWNLOAD_TITLE) {
				holder.mCommonTitleView.setVisibility(View.VISIBLE);
				holder.mCommonTipView.setVisibility(View.VISIBLE);
				holder.mCommonTitleView.setText(cityItemInfo.getTitle());
				holder.mCommonTipView.setText(cityItemInfo.getDescription());
				row.setBackgroundColor(0xff00aaa5);
			}
		}
		return row;
	}
	
	/**
	 * Does nothing when no Handler was given. Otherwise it posts what = state, arg1 = cityID, arg2
	 * = progress.
	 */
	private void sendState(int state, int cityID, int progress) {
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(state, cityID, progress));
		}
	}
}
