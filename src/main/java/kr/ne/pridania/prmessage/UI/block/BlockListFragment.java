/*
 * Lists blocked numbers from the database and lets the user add a number through a dialog or
 * delete tap-selected rows after a confirmation. refreshList reloads the list from
 * PrDatabaseHelper each time and builds a new adapter, which clears selection, and it hides the
 * delete menu item. The item click listener toggles a row and shows delete only while at least one
 * row is selected. The delete item reference comes from onCreateOptionsMenu, so
 * updateMenuVisibility has no effect until the menu exists.
 */
package kr.ne.pridania.prmessage.UI.block;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.prmessage.R;
import kr.ne.pridania.prmessage.db.PrDatabaseHelper;
import kr.ne.pridania.prmessage.util.AppHelper;

public class BlockListFragment extends Fragment
{
	private static final String TAG = BlockListFragment.class.getSimpleName();

	private PrDatabaseHelper blockDao;
	private BlockListAdapter adapter;
	private View rootView;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Stays null until onCreateOptionsMenu runs.
	 */
	private MenuItem deleteMenuItem;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Flips the tapped row first, then recounts all selections to decide whether delete
			// should show.
			adapter.toggleSelection(view, position);

			boolean hasSelected = false;
			if(adapter.getSelectedItems().size() > 0) {
				hasSelected = true;
			}
			updateMenuVisibility(hasSelected);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		blockDao = new PrDatabaseHelper(this.getContext());
		// Needed for the options-menu callbacks below to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_auto_block_list, container, false);

		this.listView = rootView.findViewById(R.id.blockListView);
		this.listView.setOnItemClickListener(itemClickListener);
		this.emptyView = rootView.findViewById(R.id.emptyItem);
		// This runs before the menu exists, so its updateMenuVisibility(false) has no effect here;
		// onPrepareOptionsMenu hides delete instead.
		refreshList();

		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides delete each time the menu is prepared.
		MenuItem menuItem = menu.findItem(R.id.menu_delete);
		menuItem.setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.block_list_menu, menu);

		deleteMenuItem = menu.findItem(R.id.menu_delete);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.menu_add:
				showAddDialog();
				return true;
			case R.id.menu_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
				builder.setCancelable(true);
				builder.setTitle(R.string.confirm);
				builder.setMessage(R.string.want_to_delete);
				// Deletion runs only from the positive button; the negative button has no listener
				// and just closes the dialog.
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSelectedBlocks();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteSelectedBlocks() {
		// The adapter is still null if the list has never had rows.
		if(this.adapter == null) return;

		Log.d(TAG, "deleteBlockList");
		final ArrayList<BlockItem> selectedItems = this.adapter.getSelectedItems();
		// Copies the selected numbers into an array for a single bulk delete call.
		final String[] numbers = new String[selectedItems.size()];
		for(int i=0; i<selectedItems.size(); i++) {
			numbers[i] = selectedItems.get(i).number;
		}

		this.blockDao.deleteBlockNumbers(numbers);
		// Rebuilding the list drops the deleted rows, clears remaining selections and hides delete
		// again.
		refreshList();
		Toast.makeText(this.getContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
	}

	private void refreshList() {

		final ArrayList<BlockItem> blocks = this.blockDao.getBlockList();
		// With no rows, the empty-message view replaces the list.
		if(blocks.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
			this.listView.setVisibility(View.GONE);
		}else {
			this.adapter = new BlockListAdapter(this.getContext(), blocks);
			this.listView.setAdapter(this.adapter);
			this.emptyView.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
		}

		updateMenuVisibility(false);
	}

	private void updateMenuVisibility(boolean hasDeletableItem) {
		if(deleteMenuItem != null) {
			deleteMenuItem.setVisible(hasDeletableItem);
		}
	}

	private void showAddDialog()
	{
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.layout_edit_input, null);

		final TextView titleView = view.findViewById(R.id.title);
		final EditText input = view.findViewById(R.id.editText);
		// Phone input type brings up the phone keypad.
		input.setInputType(InputType.TYPE_CLASS_PHONE);

		titleView.setText(R.string.block_add_number);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setCancelable(true);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, null);
		// The positive button gets a null listener here and is rewired in onShow. That way a click
		// does not close the dialog automatically: it stays open on empty input or a duplicate and
		// closes only after a successful insert.
		builder.setPositiveButton(R.string.save, null);
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog) {
				final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) {
						String number;
						// Input is trimmed before checking, so text of only spaces counts as
						// empty.
						if(input.getText().toString().trim().length() == 0) {
							Toast.makeText(BlockListFragment.this.getContext(), R.string.block_input_number, Toast.LENGTH_SHORT).show();
							return;
						}

						number = input.getText().toString().trim();
						// The duplicate check and the stored number both use the trimmed text
						// exactly as typed, with no formatting applied.
						BlockItem item = blockDao.getBlockItem(number);
						if(item == null) {
							item = new BlockItem();
							item.number = number;
							item.registeredTime = AppHelper.formatDateTime(AppHelper.getUtcTimeMillis());

							blockDao.insertBlockItem(item);
							Toast.makeText(BlockListFragment.this.getContext(), R.string.registered, Toast.LENGTH_SHORT).show();

							dialog.dismiss();
							// Reloads so the new number appears and the empty view is replaced by
							// the list.
							refreshList();
						}else {
							Toast.makeText(BlockListFragment.this.getContext(), R.string.already_registered, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		dialog.show();
	}
}
