/*
 * Lists the mounted storage directories as rows, with each one's label and free space, and marks
 * the one saved as the cache location. Tapping another directory shows a progress dialog, stops
 * downloads and runs SetScopedDirectoryTask; its callback hides the dialog, refreshes the host's
 * data and reloads this list. The host Activity must implement ActionListener, and the directory
 * list is rebuilt at construction and on each notifyDataSetChanged.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.tasks.SetScopedDirectoryTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDCardListAdapter extends BaseAdapter {

	public static final String TAG = "SDCardListAdapter";

	private Activity activity;
	private View view;

	ActionListener actionListener;

	/**
	 * storageLocations holds the absolute paths of the non-null entries of externalFileDirs, in
	 * order, so its positions shift from the array's once a null slot is skipped.
	 */
	List<String> storageLocations;
	File[] externalFileDirs;

	/**
	 * Constructor
	 *
	 * @param activity Activity
	 */
	public SDCardListAdapter(Activity activity)
	{
		this.activity = activity;

		// Checked at construction, so the cast below cannot fail.
		if(!(activity instanceof ActionListener)){
			throw new RuntimeException("Parent must implement ActionListener");
		}

		this.actionListener = (ActionListener)activity;

		loadData();
	}

	@Override
	public void notifyDataSetChanged() {
		// The mount list is re-read before notifying, so a card inserted or removed since the last
		// load shows up.
		loadData();

		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return storageLocations.size();
	}

	@Override
	public Object getItem(int position)
	{
		return storageLocations.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		view = convertView;

		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(this.activity);

			if (inflater != null)
			{
				view = inflater.inflate(R.layout.sd_card_item, null);
			}
		}

		TextView sdCardNameTextView = (TextView) view.findViewById(R.id.sd_card_name);
		TextView sdCardSpaceTextView = (TextView) view.findViewById(R.id.sd_card_space);
		ImageView sdCardSelectedImageView = (ImageView) view.findViewById(R.id.sd_card_selected_icon);

		// get file objects
		File location = new File(getItem(position).toString());
		String label = FileUtil.getCacheStorageLabel(location);
		String spacelabel = FileUtil.getFileSpaceLabel(SystemUtil.getUsableSpace(location), false) + " available";

		// A label containing a hyphen gets an "SD Card: " prefix, and the same test sets the isSD
		// flag that the task receives on tap.
		sdCardNameTextView.setText(label.contains("-") ? "SD Card: " + label : label);
		sdCardSpaceTextView.setText(spacelabel);

		if (Application.preferences().getCacheLocation().equals(getItem(position))) {
			sdCardSelectedImageView.setVisibility(View.VISIBLE);
		} else {
			sdCardSelectedImageView.setVisibility(View.GONE);
		}

		view.setOnClickListener((view) -> {
			Application.log().addUI(TAG, "Storage location", DebugLogLevel.INFO);
			if (externalFileDirs != null && position < externalFileDirs.length) {
				// use the displayed location, empty slots are skipped in the list
				final String selectedLocation = location.getAbsolutePath();
				final boolean isSD = label.contains("-");

				// Tapping the current location does nothing: the absolute path is compared with
				// the stored preference string.
				if (selectedLocation.equals(Application.preferences().getCacheLocation()) == false) {
					actionListener.showProgressDialog(R.string.ib_changing_cache, null);
					actionListener.stopDownloads(false);
					new SetScopedDirectoryTask(selectedLocation, isSD, () -> {
						if (actionListener != null) {
							actionListener.hideProgressDialog();
							actionListener.refreshData(false);
						}
						notifyDataSetChanged();
					}).execute();
				}
			}
		});

		return view;
	}

	/**
	 * Load data
	 */
	private void loadData() {
		// Null directories are logged and left out, so the list can be shorter than the array.
		externalFileDirs = Downloader.getMountedDirectories();
		storageLocations = new ArrayList<>();

		if (externalFileDirs != null) {
			for (File item : externalFileDirs) {

				if (item != null) {
					storageLocations.add(item.getAbsolutePath());
				} else {
					BroadcastApplication.log().addGeneral(TAG, "Empty SD card slot detected", DebugLogLevel.INFO);
				}
			}
		}
	}
}
