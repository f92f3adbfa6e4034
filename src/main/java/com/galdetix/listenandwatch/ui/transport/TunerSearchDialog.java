package com.galdetix.listenandwatch.ui.transport;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.dialog.C4Dialog.C4DialogBuilder;
import com.galdetix.android.ui.dialog.C4Dialog.C4DialogListener;
import com.galdetix.android.ui.dialog.C4Dialog.DIALOG_BUTTON;
import com.galdetix.android.ui.dialog.C4ThemedDialogFragment;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.Director;
import com.galdetix.director.device.Tuner;
import com.galdetix.director.device.XMTuner;
import com.galdetix.director.device.XMTuner.XMCategory;
import com.galdetix.director.device.XMTuner.XMChannel;
import com.galdetix.listenandwatch.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Searchable list of XM stations that switches between all channels, categories and the channels
 * of one category. Picking a channel tunes it and closes the dialog.
 */
public class TunerSearchDialog extends C4ThemedDialogFragment {
	@Inject
	protected Navigator _navigator;
	@Inject
	protected Director _director;

	public static final String TAG = "tunerSearchDialog";
	private ListView mListView;
	private Type mActiveType = Type.ALL_STATIONS;
	private ITunerSearchCallbacks mCallbacks;
	private Button mCategoryButton;
	/**
	 * Set when a category is opened, so onResume can reload that category's channels and title.
	 */
	private XMCategory mCurrentCategory = null;

	public enum Type { ALL_STATIONS, CATEGORIES, CAT_STATIONS }
	
	/**
	 * The host activity must implement this. loadList and the channel listeners call mCallbacks
	 * without a null check.
	 */
	public interface ITunerSearchCallbacks {
		public Tuner getTuner();
		public XMTuner getXMTuner();
	}

	/**
	 * Tunes to the selected channel from the list of all XM channels and closes the dialog.
	 */
	private OnItemClickListener mAllStationsItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			XMChannel xmChannel = (XMChannel)parent.getItemAtPosition(position);
			mCallbacks.getXMTuner().applyXMChannel(xmChannel);
			dismiss();
		}
	};

	/**
	 * Shows the XM channels within the selected category.
	 */
	private OnItemClickListener mCategoriesItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			XMCategory category = (XMCategory)parent.getItemAtPosition(position);
			// loadList runs before mCurrentCategory is updated, so its own title update sees the
			// previous category or none. The title is therefore set again here.
			loadList(Type.CAT_STATIONS, category.number);
			
			if (mCategoryButton != null) {
				getDialog().setTitle(getString(R.string.law_tuner_title) + " " + category.name);
				mCategoryButton.setText(R.string.law_tuner_category);
			}
			
			mCurrentCategory = category;
		}
	};

	/**
	 * Tunes to the selected channel from the channels within a category and closes the dialog.
	 */
	private OnItemClickListener mCatStationsItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			XMChannel xmChannel = (XMChannel)parent.getItemAtPosition(position);
			mCallbacks.getXMTuner().applyXMChannel(xmChannel);
			dismiss();
		}
	};


	/**
	 * Returns the tuner's categories sorted by name.
	 * @param xmTuner The tuner to read the categories from.
	 * @return The sorted list of categories, or null if the tuner has none.
	 */
	private ArrayList<XMCategory> getCategoryList(XMTuner xmTuner) {
		ArrayList<XMCategory> list = xmTuner.getCategories();
		
		// An empty list is returned as is, not as null. Sorting is skipped for both null and empty
		// lists.
		if (null == list || 0 >= list.size()) {
			return list;
		}
		
		// Sorts the returned list in place with String.compareTo, which is case-sensitive, so
		// "Rock" sorts before "jazz".
		Collections.sort(list, new Comparator<XMCategory>() {
			public int compare(XMCategory left, XMCategory right) {
				return left.name.compareTo(right.name);
			}
		});

		return list;
	}


	/**
	 * Returns the tuner's channels sorted by name, or the list unchanged when it is null or empty.
	 */
	private ArrayList<XMChannel> getChannelList(XMTuner xmTuner) {
		ArrayList<XMChannel> list = xmTuner.getChannels();
		
		if (null == list || 0 >= list.size()) {
			return list;
		}
		
		Collections.sort(list, new Comparator<XMChannel>() {
			public int compare(XMChannel left, XMChannel right) {
				return left.name.compareTo(right.name);
			}
		});

		return list;
	}


	/**
	 * Populate the dialog ListView with new data and adapter. Category queries must use loadList(Type, String)
	 * @param type Whether to show all channels, channel categories, or channels within a category.
	 */
	private void loadList(Type type) {
		loadList(type, null);
	}
	
	
	/**
	 * A convenience method for hosting activities. Removes any existing dialog
	 * with the same tag, then creates a new dialog and shows it.
	 * @param manager Host activity's FragmentManager
	 * @param arguments Any arguments the host activity would have for this dialog
	 */
    public static void showSearchDialog(FragmentManager manager, Bundle arguments) {
		FragmentTransaction ft = manager.beginTransaction();

		// Get existing dialog and remove it.
		Fragment existingDialog = manager.findFragmentByTag(TAG);
		// Removes any dialog already shown under TAG, so only one search dialog exists.
		if (existingDialog != null) {
			ft.remove(existingDialog);
			ft.commit();
			ft = manager.beginTransaction();
		}

		DialogFragment newFragment = new TunerSearchDialog();
		// With no arguments the fragment gets none, rather than an empty Bundle.
		if (arguments != null) {
			newFragment.setArguments(arguments);
		}
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		newFragment.show(ft, TAG);
    }

	public TunerSearchDialog() {
		super();
	}

    @Override
	public void initializeBuilder() {
    	RelativeLayout tuneSearchLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.dialog_tuner_search, null);
		mListView = (ListView)tuneSearchLayout.findViewById(R.id.listView);
		// The empty_text view is shown whenever the adapter is null or has no items, which covers
		// tuners without data.
		mListView.setEmptyView(tuneSearchLayout.findViewById(R.id.empty_text));
	
    	builder = new C4DialogBuilder(getActivity(), tuneSearchLayout);
    	builder.setTitle(getString(R.string.law_tuner_title) + " " + getString(R.string.law_tuner_all_stations))
			.setPositiveButton(getString(R.string.com_close), new C4DialogListener() {
				@Override
				public void onClick(Dialog d, View v) {
					d.dismiss();
				}
		}).setNegativeButton(getString(R.string.law_tuner_category), new C4DialogListener() {
			@Override
			public void onClick(Dialog d, View v) {
				// From either channel view the button opens categories. From categories it returns
				// to all stations.
				if (mActiveType == Type.ALL_STATIONS || mActiveType == Type.CAT_STATIONS) {
					loadList(Type.CATEGORIES);
				} else {
					loadList(Type.ALL_STATIONS);
				}
			}
		});
    	
		C4Dialog alertDialog = (C4Dialog) builder.create();
		// Can be null, so it is checked before every title or label change in loadList and the
		// category listener.
		mCategoryButton = alertDialog.getButton(DIALOG_BUTTON.NEGATIVE);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		 // Only keep the host Activity as callbacks if it implements the interface
		if (activity instanceof ITunerSearchCallbacks) {
			mCallbacks = (ITunerSearchCallbacks) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps fields such as mActiveType and mCurrentCategory across activity recreation.
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroyView() {
		// keep the retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		
		super.onDestroyView();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list for the last shown view, including an open category, after resume or
		// recreation.
		loadList(mActiveType, mCurrentCategory == null ? null : mCurrentCategory.number);	
	}

	
	/** 
	 * Populate the dialog ListView with new data and adapter
	 * @param type Whether to show all channels, channel categories, or channels within a category.
	 * @param category The category number, used when showing channels within a category.
	 */
	private void loadList(Type type, String category) {
		// With no XM tuner the list is left as it was, but the type is still recorded below.
		XMTuner xmTuner = mCallbacks.getXMTuner();
		if (xmTuner != null) {
			switch (type) {
				case ALL_STATIONS:
					ArrayList<XMChannel> xmChanList = getChannelList(xmTuner);
					if (xmChanList != null) {
						XMTunerAdapter adapter = new XMTunerAdapter(getActivity(), android.R.layout.simple_list_item_1, xmChanList, type);
						mListView.setAdapter(adapter);
						mListView.setOnItemClickListener(null);
						mListView.setOnItemClickListener(mAllStationsItemClickListener);
						
						if (mCategoryButton != null) {
							getDialog().setTitle(getString(R.string.law_tuner_title) + " " + getString(R.string.law_tuner_all_stations));
							mCategoryButton.setText(R.string.law_tuner_category);
						}
					}
					else {
						mListView.setAdapter(null);
					}
					
					break;
					
				case CATEGORIES:
					ArrayList<XMCategory> xmCatList = getCategoryList(xmTuner);
					if (xmCatList != null) {
						XMTunerAdapter adapter = new XMTunerAdapter(getActivity(), android.R.layout.simple_list_item_1, xmCatList, type);
						mListView.setAdapter(adapter);
						mListView.setOnItemClickListener(null);
						mListView.setOnItemClickListener(mCategoriesItemClickListener);
						
						if (mCategoryButton != null) {
							getDialog().setTitle(getString(R.string.law_tuner_title) + " " + getString(R.string.law_tuner_category));
							mCategoryButton.setText(R.string.law_tuner_all_stations);
						}
					}
					else {
						mListView.setAdapter(null);
					}
					
					break;
					
				case CAT_STATIONS:
					// A null or empty category leaves the list unchanged.
					if (!TextUtils.isEmpty(category)) {
						ArrayList<XMChannel> xmCategoryChanList = xmTuner.getChannelsForCategory(category);
						if (xmCategoryChanList != null) {
							XMTunerAdapter adapter = new XMTunerAdapter(getActivity(), android.R.layout.simple_list_item_1, xmCategoryChanList, type);
							mListView.setAdapter(adapter);
							mListView.setOnItemClickListener(null);
							mListView.setOnItemClickListener(mCatStationsItemClickListener);

							if (mCurrentCategory != null && mCategoryButton != null) {
								getDialog().setTitle(getString(R.string.law_tuner_title) + " " + mCurrentCategory.name);
								mCategoryButton.setText(R.string.law_tuner_category);
							}
						}
						else {
							mListView.setAdapter(null);
						}
					}
					
					break;
			}
		}
		
		// Recorded even when no tuner or category was available, so the toggle and onResume treat
		// this view as shown.
		mActiveType = type;
	}
	
}
