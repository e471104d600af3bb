/*
 * Adapts a list of BlockItem for a ListView, showing each formatted number, its registration time
 * and a check image. The check image's selected state mirrors the item's selected flag. Selection
 * lives in the items themselves: toggleSelection flips a flag and updates the tapped row directly,
 * and getSelectedItems gathers the flagged items for the caller. A null list acts as empty, with a
 * count of 0 and getItem returning null.
 */
package kr.ne.pridania.prmessage.UI.block;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.util.AppHelper;

public class BlockListAdapter extends BaseAdapter
{
	private ArrayList<BlockItem> blocks;
	private Context context;

	public BlockListAdapter(Context context, ArrayList<BlockItem> list) {
		this.context = context;
		// Stores the caller's list reference, so selection flags set here are visible in the
		// caller's items.
		this.blocks = list;
	}

	/**
	 * The view must be a row made by getView, since its tag is read as a ViewHolder. Only that
	 * row's check image is updated, with no notifyDataSetChanged call.
	 */
	public void toggleSelection(View view, int position) {
		if(blocks == null) return;

		if(blocks.get(position).selected) {
			this.blocks.get(position).selected = false;
		} else {
			this.blocks.get(position).selected = true;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.checkBox.setSelected(this.blocks.get(position).selected);
	}

	@Override
	public BlockItem getItem(int position) {
		if(this.blocks != null) {
			return this.blocks.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Returns a new list, in adapter order, and returns it empty when there are no items.
	 */
	public ArrayList<BlockItem> getSelectedItems() {
		ArrayList<BlockItem> selectedItems = new ArrayList<>();
		if(this.blocks == null) {
			return selectedItems;
		}
		for(int i=0; i<this.blocks.size(); i++) {
			if(this.blocks.get(i).selected) {
				selectedItems.add(this.blocks.get(i));
			}
		}
		return selectedItems;
	}

	@Override
	public int getCount() {
		return this.blocks != null ? this.blocks.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Recycles convertView when given one; the ViewHolder stored as the tag avoids repeated
		// findViewById calls.
		if(convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_block_list_item, null);

			holder = new ViewHolder();
			holder.numberView = convertView.findViewById(R.id.blockNumber);
			holder.timeView = convertView.findViewById(R.id.blockTime);
			holder.checkBox = convertView.findViewById(R.id.checkBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BlockItem item = getItem(position);
		holder.numberView.setText(AppHelper.formatPhoneNumber(item.number));
		holder.timeView.setText(item.registeredTime);
		// Set on every bind, because a recycled row still carries the previous item's selected
		// state.
		holder.checkBox.setSelected(item.selected);

		return convertView;
	}

	class ViewHolder
	{
		TextView numberView;
		TextView timeView;
		ImageView checkBox;
	}
}
