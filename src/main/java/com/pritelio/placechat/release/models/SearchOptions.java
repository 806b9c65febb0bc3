/*
 * Holds the state of one search: a name prefix, a paging offset and a map of extra filters, and
 * turns it into the JSON request body. The two adapt methods copy the stored filters into the
 * people or places filter widgets, and the two apply methods read the widgets back into the map
 * and restart paging. A screen therefore calls adapt when it opens and apply when the user
 * confirms. Paging advances through incrementSkip and restarts on setPrefix or any apply.
 */
package com.pritelio.placechat.release.models;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.SettingsAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchOptions {
	/**
	 * Maps each filter key to its value, and getJSON writes every entry, so values must be types
	 * JSONObject accepts. The map is shared with whoever passed it to the constructor or reads it
	 * through getAdditionalOpts.
	 */
	private HashMap<String, Object> additionalOpts = new HashMap<String, Object>();
	private String prefix = "";
	/**
	 * Offset of the next batch; 0 means the first page.
	 */
	private int skip = 0;
	public static final int SEARCH_LIMIT = 20;

	public static final String AGE_MAX = "ageMax";
	public static final String AGE_MIN = "ageMin";
	public static final String SKIP = "skip";
	public static final String LIMIT = "limit";
	public static final String SEX = "sex";
	public static final String ONLINE = "online";
	public static final String CATEGORY = "category";
	public static final String SORT_TYPE = "sort_type";

	public static final String NAME = "name";
	public static final String MALE = "male";
	public static final String FEMALE = "female";
	public static final String SORT_TYPE_POP = "pop";
	public static final String SORT_TYPE_DIST = "dist";

	// Range
	public static final int AGE_MIN_LIMIT = 12;
	public static final int AGE_MAX_LIMIT = 99;

	public SearchOptions() {
	}

	public SearchOptions(HashMap<String, Object> additionalOpts) {
		super();
		this.additionalOpts = additionalOpts;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * A new prefix starts a new search, so paging goes back to the first batch.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
		this.skip = 0;
	}

	/**
	 * True once any batch has been counted, so the next request asks for more results instead of a
	 * fresh list.
	 */
	public boolean isAdditionalResults() {
		return skip != 0;
	}

	public void incrementSkip(int numberOfNew) {
		this.skip += numberOfNew;
	}

	public HashMap<String, Object> getAdditionalOpts() {
		return additionalOpts;
	}

	public boolean isEmpty() {
		return additionalOpts.isEmpty();
	}

	public void putOption(String key, Object value) {
		additionalOpts.put(key, value);
	}

	public void removeOption(String key) {
		additionalOpts.remove(key);
	}

	public Object getOption(String key) {
		return additionalOpts.get(key);
	}

	/**
	 * Copies only the filter map, and shallowly; the copy's prefix is empty and its skip is 0.
	 */
	public SearchOptions copyAdditionalOptions() {
		return new SearchOptions(new HashMap<String, Object>(this.additionalOpts));
	}

	/**
	 * Writes name first and the options after it, so an option keyed name replaces the prefix,
	 * while skip and limit come last and override any option with those keys. Example: prefix
	 * "an", sex female and skip 40 give name "an", sex female, skip 40, limit 20. A JSONException
	 * is only printed, and the partly filled object is returned.
	 */
	public JSONObject getJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(NAME, prefix);
			Iterator it = additionalOpts.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it.next();
				jsonObject.put(pairs.getKey(), pairs.getValue());
			}
			if (skip != -1) {
				jsonObject.put(SKIP, skip);
			} else {
				jsonObject.put(SKIP, 0);
			}
			jsonObject.put(LIMIT, SEARCH_LIMIT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("SEARCH_JSON : " + jsonObject.toString());
		return jsonObject;
	}

	public void adaptPeopleSearchView(NumberPicker ageMinPicker, NumberPicker ageMaxPicker,
			RadioButton sexChooserRadioButtonMALE, RadioButton sexChooserRadioButtonFEMALE, TextView from,
			TextView to, TextView years, CheckBox sexChooserCB, CheckBox ageChooserCB, CheckBox onlineOnlyChooserCB) {
		Context context = ageChooserCB.getContext();

		// Either bound alone turns on the age toggle, and both pickers are enabled together;
		// applyAdditionalSettings later reads enabled as on.
		boolean isContainsAge = false;
		isContainsAge = (this.additionalOpts.containsKey(SearchOptions.AGE_MAX) || this.additionalOpts
				.containsKey(SearchOptions.AGE_MIN));
		ageChooserCB.setChecked(isContainsAge);

		ageMaxPicker.setEnabled(isContainsAge);
		ageMinPicker.setEnabled(isContainsAge);
		from.setEnabled(isContainsAge);
		to.setEnabled(isContainsAge);
		years.setEnabled(isContainsAge);

		if (this.additionalOpts.containsKey(SearchOptions.AGE_MAX)) {
			// The stored value must be an Integer, as applyAdditionalSettings stores it; any other
			// type fails the cast.
			ageMaxPicker.setValue((Integer) (this.additionalOpts.get(SearchOptions.AGE_MAX)));
		}
		if (this.additionalOpts.containsKey(SearchOptions.AGE_MIN)) {
			ageMinPicker.setValue((Integer) (this.additionalOpts.get(SearchOptions.AGE_MIN)));
		}

		boolean containsSex = this.additionalOpts.containsKey(SearchOptions.SEX);

		sexChooserRadioButtonFEMALE.setEnabled(containsSex);
		sexChooserRadioButtonMALE.setEnabled(containsSex);
		sexChooserCB.setChecked(containsSex);

		// With no sex filter the radios still show a default read from settings; any value other
		// than MALE checks the female button.
		String sex = containsSex ? ((String) this.additionalOpts.get(SearchOptions.SEX)) : SettingsAdapter
				.ReadSearchAdaptedMaleFemale(context);
		if (sex.contentEquals(SearchOptions.MALE)) {
			sexChooserRadioButtonMALE.setChecked(true);
		} else {
			sexChooserRadioButtonFEMALE.setChecked(true);
		}

		Boolean isOnlineOnly = (Boolean) this.additionalOpts.get(ONLINE);
		isOnlineOnly = isOnlineOnly == null ? false : isOnlineOnly;
		onlineOnlyChooserCB.setChecked(isOnlineOnly);
	}

	public void applyAdditionalSettings(NumberPicker ageMinPicker, NumberPicker ageMaxPicker,
			RadioButton sexChooserRadioButtonMALE, RadioButton sexChooserRadioButtonFEMALE, CheckBox onlineOnlyChooserCB) {
		// Each picker's enabled state decides whether its bound is kept, so a disabled picker
		// removes the stored bound.
		if (ageMinPicker.isEnabled()) {
			int ageMin = ageMinPicker.getValue();
			this.putOption(SearchOptions.AGE_MIN, ageMin);
		} else {
			this.removeOption(SearchOptions.AGE_MIN);
		}

		if (ageMaxPicker.isEnabled()) {
			int ageMax = ageMaxPicker.getValue();
			this.putOption(SearchOptions.AGE_MAX, ageMax);
		} else {
			this.removeOption(SearchOptions.AGE_MAX);
		}

		// Get sex Checked
		if (sexChooserRadioButtonFEMALE.isEnabled() && sexChooserRadioButtonMALE.isEnabled()) {
			if (sexChooserRadioButtonMALE.isChecked()) {
				this.putOption(SearchOptions.SEX, SearchOptions.MALE);
			} else if (sexChooserRadioButtonFEMALE.isChecked()) {
				this.putOption(SearchOptions.SEX, SearchOptions.FEMALE);
			}
		} else {
			this.removeOption(SearchOptions.SEX);
		}

		// Update online only value
		boolean isOnlineOnly = onlineOnlyChooserCB.isChecked();
		// ONLINE is stored even when false, so after this call the map is never empty.
		this.putOption(ONLINE, isOnlineOnly);

		// Pull to top as new condition applied
		skip = 0;
	}

	public void adaptPlacesSearchView(Context context, RadioButton popBtn, RadioButton distBtn,
			Spinner allCategory) {
		// Without a category filter, the spinner is filled from the all-category label; otherwise
		// it is filled from the stored category's name, and the selection moves to that category's
		// index.
		if (getOption(CATEGORY) == null) {
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
					R.layout.search_dropdown_category, ModRoom.getStringArrayCategory(context.getResources()
							.getString(R.string.search_parameters_all_category)));
			allCategory.setAdapter(adapter);
		} else {
			String categoryId = (String) getOption(CATEGORY);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
					R.layout.search_dropdown_category, ModRoom.getStringArrayCategory(ModRoom.getCategoryName(
							categoryId, context)));
			allCategory.setAdapter(adapter);
			allCategory.setSelection(ModRoom.getIndexCat(categoryId, context));
		}

		// Popularity is checked only for a stored sort type other than SORT_TYPE_DIST; with no
		// sort type, the distance button is checked.
		if (getOption(SearchOptions.SORT_TYPE) != null
				&& !((String) getOption(SearchOptions.SORT_TYPE)).contentEquals(SearchOptions.SORT_TYPE_DIST)) {
			popBtn.setChecked(true);
		} else {
			distBtn.setChecked(true);
		}
	}

	public void applyAdditionalSettingsPlaces(Context context, RadioButton popBtn, RadioButton distBtn,
			Spinner allCategory) {
		String categoryId;
		String selectedItem = (String) allCategory.getSelectedItem();
		// The selected spinner label is mapped back to a category id; a null or empty id means no
		// category filter.
		categoryId = ModRoom.getBindModelsAlt().getFromMap(selectedItem).categoryId; // empty
		// string
		// is ok
		// here
		if (categoryId == null || categoryId.contentEquals("")) {
			this.removeOption(CATEGORY);
		} else {
			this.putOption(CATEGORY, categoryId);
		}

		// With neither button checked, the stored sort type is left as it was.
		if (popBtn.isChecked()) {
			this.putOption(SORT_TYPE, SORT_TYPE_POP);
		} else if (distBtn.isChecked()) {
			this.putOption(SORT_TYPE, SORT_TYPE_DIST);
		}

		this.skip = 0;
	}
}
