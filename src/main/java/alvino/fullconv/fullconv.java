/*
 * Runs a unit converter screen. A navigation drawer lists the conversion types, and three text
 * fields show one quantity in three forms: a big unit (with an optional smaller part), a small
 * unit, and a metric unit. Typing in the focused field fires that field's TextWatcher, which
 * dispatches on conversionType to an updateFrom method; that method parses the text and rewrites
 * the other two fields, after which the adjust*Text helpers add unit suffixes. Focus listeners
 * move the watchers so that only the focused field drives conversions. Per-type pick counts are
 * stored as JSON in the activity's private preferences, reported to BackupManager, and used to put
 * up to two favourites at the top of the drawer.
 */
package alvino.fullconv;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import alvino.fullconv.billing.IabUtil;

/**
 * Keeps the current type and its four unit strings as shared state that the parsers and adjusters
 * read. selectConversionType writes labels and hints, so it may only run once onCreate has found
 * those views.
 */
public class fullconv extends Activity {

	private AdView adView;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Drawer row labels, rebuilt from scratch by setupConvertList; row i here pairs with row i of
	 * valueList.
	 */
	private ArrayList<String> convertTypeList = new ArrayList<String>();

	// List of values that correlates to convertTypeList, but allows re-ordering
	private ArrayList<String> valueList = new ArrayList<String>();
	private ActionBarDrawerToggle drawerToggle;
	private EditText stonesPoundsValue;
	private EditText poundsValue;
	private TextView stonesLabel;
	private TextView poundsLabel;
	private TextView kilosLabel;
	private Button clearButton;

	private EditText kiloValue;
	/**
	 * Maps a type index string to the number of times it was picked; it stays an empty object
	 * until loadFaves finds stored JSON.
	 */
	private JSONObject faves = new JSONObject();
	private boolean ready = false;

	/**
	 * Replaces faves with the JSON stored under FAVES. An empty stored string keeps the current
	 * object, and a parse error is only logged, leaving faves as it was.
	 */
	private void loadFaves() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		String jsonString = prefs.getString("FAVES", "");
		Log.d("fullconv", "jsonString for FAVES=" + jsonString);
		try {
			if (!jsonString.equals(""))
				faves = new JSONObject(jsonString);
		} catch (JSONException e) {
			Log.e("fullconv", "Setting up faves, e=" + e.toString());
		}
		Log.d("fullconv", "which gives faves=" + faves.toString());
	}

	/**
	 * Counts the pick before switching type; the drawer order only changes the next time
	 * setupConvertList runs, as it does in onResume.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {

			incrementFave(position);

			selectConversionType(position);
		}

	}

	private void incrementFave(int position) {

			// Counts are keyed by type index, not drawer row, so a type picked from its favourite
			// row and from its normal row adds to one count. Example: with one favourite showing
			// type 3, valueList is 3, 0, 1, ... and both row 0 and the later "3" row increment key
			// "3".
			int valuePos = Integer.parseInt(valueList.get(position));
			int posCount = 0;
			// increment the popularity of this menu option
			String valueKey=String.valueOf(valuePos);
			try {
				if (faves.has(valueKey)) {
					posCount = faves.getInt(valueKey);
				} else {
					posCount = 0;
				}
				++posCount;
				// put replaces the previous count; the whole object is then serialised into FAVES
				// and committed synchronously.
				faves.put(valueKey, posCount);
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("FAVES", faves.toString());
				Log.d("fullconv", "Commiting FAVES");
				ed.commit();
				
				// Reports the preference change to the backup service so the new counts can be
				// included in a backup.
				backupManager.dataChanged();
			} catch (JSONException e) {
				Log.e("TAG", "Commit exception=" + e.toString());
			}

			Log.d("fullconv", "position=" + valuePos + ", posCount=" + posCount);
	}

	/**
	 * Rebuilds both parallel lists and installs a new adapter. Callers then look up the current
	 * type with valueList.indexOf, which returns the first matching row, so a favourite row wins
	 * over the same type's normal row.
	 */
	private void setupConvertList(Context context) {
		Log.d("fullconv", "setting up mConvertTypeList");

		convertTypeList.clear();
		valueList.clear();

		// Position i in this resource array is type number i, the value selectConversionType
		// switches on and the watchers dispatch on.
		String[] values = getResources().getStringArray(R.array.convert_type_array);

		// Reloaded on every rebuild so counts committed by incrementFave since the last rebuild
		// take effect.
		loadFaves();
		{
			// Want to sort faveslist by how popular each item is (descending) so
			// reverse the raw numbers
			Map<String, String> map = new TreeMap<String, String>();

			// TreeMap sorts these String keys as text, so once there are more than ten entries,
			// keys such as "10" and "11" sort between "1" and "2", and the normal part of the
			// drawer follows that order.
			for (int i = 0; i < values.length; i++)
				map.put(Integer.toString(i), values[i]);

			// Keyed by 1000000000 minus the count as text, so ascending order lists the highest
			// counts first; each value is a type index. Two types with equal counts share a key,
			// and the one visited later replaces the earlier.
			Map<String, String> faveList = new TreeMap<String, String>();
			Log.d("fullconv", "Processing faveMap");
			Log.d("fullconv", "...faves=" + faves.toString());
			{
				Set set = map.keySet();
				Iterator i = set.iterator();

				while (i.hasNext()) {
					// get key
					String key = (String) i.next();
					Log.d("fullconv", "key=" + key);
					try {
						if (faves.has(key)) {
							int posCount = faves.getInt(key);
							Log.d("fullconv", "posCount=" + posCount);
							// only more than 5 uses make a favourite
							if (posCount > 5) {
								Log.d("fullconv", "putting into faveMap");
								// Example: counts 12 and 7 give keys "999999988" and "999999993".
								// Both have nine digits, so text order matches numeric order and
								// the type with 12 picks comes first.
								faveList.put(Integer.toString(1000000000 - posCount), key);
							}
						}
					} catch (JSONException e) {
					}
				}
			}

			// Caps the favourites section at two rows; the loop breaks on the third entry instead
			// of walking the rest.
			int faveCount = 0;

			Set set = faveList.keySet();
			Iterator i = set.iterator();
			while (i.hasNext()) {
				++faveCount;
				// Get key
				String key = (String) i.next();
				String value = faveList.get(key);

				Log.d("fullconv", "key=" + key + ", value=" + value);

				// at most two favourites go at the top of the list
				if (faveCount <= 2) {
					Log.d("fullconv", "map.get(value)=" + map.get(value));
					// The favourite's label goes into the row and its type index into the matching
					// valueList slot, keeping the two lists aligned row by row.
					convertTypeList.add(map.get(value));
					valueList.add(value);
				} else {
					break;
				}
			}

			Log.d("fullconv", "Real List");
			{
				// Every type is then listed in map order, including those already shown as
				// favourites, so the drawer holds each type at least once.
				Set set1 = map.keySet();
				Iterator i1 = set1.iterator();
				while (i1.hasNext()) {
					// Get key
					String key = (String) i1.next();
					String value = map.get(key);
					Log.d("fullconv", "mConvertTypeList.add(value=" + value + ")");
					Log.d("fullconv", "valueList.add(key=" + key + ")");
					convertTypeList.add(value);
					valueList.add(key);
				}
			}
		}

		// The adapter wraps convertTypeList itself. The context is the activity when called from
		// onCreate and the application context when called from onResume.
		drawerList.setAdapter(new ArrayAdapter<String>(context,
				R.layout.drawer_list_item, convertTypeList));
		
		Log.d("fullconv", "valueList=" + valueList.toString());
	}

	/**
	 * Setting a field that still has its watcher runs that watcher with empty text, and every
	 * update method blanks the other two fields on empty input.
	 */
	private void clearValues() {
		poundsValue.setText("");
		kiloValue.setText("");
		stonesPoundsValue.setText("");
	}

	/**
	 * Type number currently shown, an index into the resource array rather than a drawer row;
	 * onCreate restores it from the saved state or the CONVTYPE preference.
	 */
	private int conversionType = 0;

	/**
	 * Stores the row's type, checks the row, and sets the unit strings used by the parsers and
	 * adjusters along with the labels and hints. It then closes the drawer and clears the fields
	 * only when the type actually changed.
	 */
	private void selectConversionType(int position) {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		// Kept so that reselecting the current type, as onCreate and onResume do, leaves the
		// user's values in place.
		int prevType = conversionType;

		// position is a drawer row, not a type number. conversionType and the stored "CONVTYPE"
		// always hold the type number.
		conversionType = Integer.parseInt(valueList.get(position));

		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("CONVTYPE", conversionType);
		ed.commit();
		drawerList.setItemChecked(position, true);

		// Setup the basic stuff for the kind we want
		switch (conversionType) {
		case 0:
			bigUnit = getString(R.string.stones_short);
			smallUnit = getString(R.string.pounds_short);
			subUnit = getString(R.string.ounces_short);
			metricUnit = getString(R.string.kilos_short);
			stonesLabel.setText(R.string.StonesPoundsPrompt);
			stonesPoundsValue.setHint(R.string.StonesPoundsHint);
			poundsLabel.setText(R.string.PoundsPrompt);
			poundsValue.setHint(R.string.PoundsOnlyHint);
			kilosLabel.setText(R.string.KiloPrompt);
			kiloValue.setHint(R.string.KiloHint);
			break;
		case 1:
			bigUnit = getString(R.string.pounds_short);
			smallUnit = getString(R.string.ounces_short);
			// An empty subUnit marks a two-unit type; adjustPoundsText and updateFromSecond check
			// it to skip the sub-unit part.
			subUnit = "";
			metricUnit = getString(R.string.grams_short);
			stonesLabel.setText(R.string.PoundsPrompt);
			stonesPoundsValue.setHint(R.string.PoundsOnlyHint);
			poundsLabel.setText(R.string.OuncesPrompt);
			poundsValue.setHint(R.string.OuncesHint);
			kilosLabel.setText(R.string.GramsPrompt);
			kiloValue.setHint(R.string.GramsHint);
			break;
		case 2:
			bigUnit = getString(R.string.miles_short);
			smallUnit = getString(R.string.yards_short);
			subUnit = getString(R.string.feet_short);
			metricUnit = getString(R.string.kilometres_short);
			stonesLabel.setText(R.string.MilesPrompt);
			stonesPoundsValue.setHint(R.string.MilesHint);
			poundsLabel.setText(R.string.YardsPrompt);
			poundsValue.setHint(R.string.YardsHint);
			kilosLabel.setText(R.string.KilometresPrompt);
			kiloValue.setHint(R.string.KilometresHint);
			break;
		case 3:
			bigUnit = getString(R.string.yards_short);
			smallUnit = getString(R.string.feet_short);
			subUnit = getString(R.string.inches_short);
			metricUnit = getString(R.string.metres_short);
			stonesLabel.setText(R.string.YardsPrompt);
			stonesPoundsValue.setHint(R.string.YardsFeetHint);
			poundsLabel.setText(R.string.FeetPrompt);
			poundsValue.setHint(R.string.FeetHint);
			kilosLabel.setText(R.string.MetresPrompt);
			kiloValue.setHint(R.string.MetresHint);
			break;
		case 4:
			bigUnit = getString(R.string.feet_short);
			smallUnit = getString(R.string.inches_short);
			subUnit = "";
			metricUnit = getString(R.string.centimetres_short);
			stonesLabel.setText(R.string.FeetPrompt);
			stonesPoundsValue.setHint(R.string.FeetInchesHint);
			poundsLabel.setText(R.string.InchesPrompt);
			poundsValue.setHint(R.string.InchesHint);
			kilosLabel.setText(R.string.CentimetresPrompt);
			kiloValue.setHint(R.string.CentimetresHint);
			break;
		case 5:
			bigUnit = getString(R.string.fahrenheit_short);
			smallUnit = getString(R.string.gasmark_short);
			subUnit = "";
			metricUnit = getString(R.string.celsius_short);
			stonesLabel.setText(R.string.FahrenheitPrompt);
			stonesPoundsValue.setHint(R.string.FahrenheitHint);
			poundsLabel.setText(R.string.GasMarkPrompt);
			poundsValue.setHint(R.string.GasMarkHint);
			kilosLabel.setText(R.string.CelsiusPrompt);
			kiloValue.setHint(R.string.CelsiusHint);
			break;
		case 6:
		case 10:
			bigUnit = getString(R.string.gallons_short);
			smallUnit = getString(R.string.pints_short);
			subUnit = getString(R.string.fluid_ounces_short);
			metricUnit = getString(R.string.litres_short);
			stonesLabel.setText(R.string.GallonsPrompt);
			stonesPoundsValue.setHint(R.string.GallonsHint);
			poundsLabel.setText(R.string.PintsPrompt);
			poundsValue.setHint(R.string.PintsHint);
			kilosLabel.setText(R.string.LitresPrompt);
			kiloValue.setHint(R.string.LitresHint);
			break;
		case 7:
			bigUnit = getString(R.string.pints_short);
			smallUnit = getString(R.string.fluid_ounces_short);
			subUnit = "";
			metricUnit = getString(R.string.millilitres_short);
			stonesLabel.setText(R.string.PintsPrompt);
			stonesPoundsValue.setHint(R.string.PintsFlOzHint);
			poundsLabel.setText(R.string.FlOzPrompt);
			poundsValue.setHint(R.string.FlOzHint);
			kilosLabel.setText(R.string.MillilitresPrompt);
			kiloValue.setHint(R.string.MillilitresHint);
			break;
		case 8:
			bigUnit = getString(R.string.pints_short);
			smallUnit = getString(R.string.cups_short);
			subUnit = "";
			metricUnit = getString(R.string.millilitres_short);
			stonesLabel.setText(R.string.USPintsPrompt);
			stonesPoundsValue.setHint(R.string.USPintsHint);
			poundsLabel.setText(R.string.CupsPrompt);
			poundsValue.setHint(R.string.CupsHint);
			kilosLabel.setText(R.string.MillilitresPrompt);
			kiloValue.setHint(R.string.MillilitresHint);
			break;
		case 9:
		case 11:
			bigUnit = getString(R.string.tablespoons_short);
			smallUnit = getString(R.string.teaspoons_short);
			subUnit = "";
			metricUnit = getString(R.string.millilitres_short);
			stonesLabel.setText(R.string.TablespoonsPrompt);
			stonesPoundsValue.setHint(R.string.TablespoonsHint);
			poundsLabel.setText(R.string.TeaspoonsPrompt);
			poundsValue.setHint(R.string.TeaspoonsHint);
			kilosLabel.setText(R.string.MillilitresPrompt);
			kiloValue.setHint(R.string.MillilitresHint);
			break;
		}

		// Runs on every selection, including the ones made by onCreate and onResume; onResume may
		// reopen the drawer afterwards.
		drawerLayout.closeDrawer(drawerList);

		if (prevType != conversionType)
			clearValues();
	}

	/**
	 * Clears all three fields; see clearValues for how the focused field's watcher reacts.
	 */
	View.OnClickListener clearListener = new View.OnClickListener() {
		public void onClick(View v) {
			clearValues();
		}
	};
	/**
	 * Passes the text through the "int" and then the "ext" adjustment before copying, and uses the
	 * label text to name the value in the toast.
	 */
	View.OnClickListener copyStonesListener = new View.OnClickListener() {
		public void onClick(View v) {
			String source = stonesPoundsValue.getText().toString();
			String converted = adjustStonesText(source, "int");
			converted = adjustStonesText(converted, "ext");
			copyToClipboard(stonesLabel.getText().toString(), converted);
		}
	};
	View.OnClickListener copyPoundsListener = new View.OnClickListener() {
		public void onClick(View v) {
			String source = poundsValue.getText().toString();
			String converted = adjustPoundsText(source, "int");
			converted = adjustPoundsText(converted, "ext");
			copyToClipboard(poundsLabel.getText().toString(), converted);
		}
	};
	View.OnClickListener copyKilosListener = new View.OnClickListener() {
		public void onClick(View v) {
			String source = kiloValue.getText().toString();
			String converted = adjustKiloText(source, "int");
			converted = adjustKiloText(converted, "ext");
			copyToClipboard(kilosLabel.getText().toString(), converted);
		}
	};
	/**
	 * Only afterTextChanged does any work. It passes per-type arguments: small units per big unit,
	 * sub units per small unit (or -1 when there is none), and metric units per small unit. It is
	 * attached only while the first field has focus, so its setText calls on the other fields
	 * start no further conversions.
	 */
	TextWatcher stonesWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			switch (conversionType) {
			case 0:
				// Example: "2.3" gives 2*14+3 = 31 in the second field and 31*0.45359237 ≈ 14.06
				// in the third, formatted with the R.string._2f pattern.
				updateFromFirst(s.toString(), 14, 16, 0.45359237);
				break;
			case 1:
				updateFromFirst(s.toString(), 16, -1, 28.3495);
				break;
			case 2:
				updateFromFirst(s.toString(), 1760, 3, 0.0009144);
				break;
			case 3:
				updateFromFirst(s.toString(), 3, 12, 0.3048);
				break;
			case 4:
				updateFromFirst(s.toString(), 12, -1, 2.54);
				break;
			case 5:
				updateFromFahrenheit(s.toString());
				break;
			case 6:
				updateFromFirst(s.toString(), 8, 20, 0.568261);
				break;
			case 7:
				updateFromFirst(s.toString(), 20, -1, 28.4131);
				break;
			case 8:
				updateFromFirst(s.toString(), 2, -1, 236.588);
				break;
			case 9:
				updateFromFirst(s.toString(), 3, -1, 5.91939);
				break;
			case 10:
				updateFromFirst(s.toString(), 8, 16, 0.473176);
				break;
			case 11:
				updateFromFirst(s.toString(), 3, -1, 4.92892);
				break;
			}
			// The update methods write bare numbers, so the unit suffixes are added here to the
			// two fields just rewritten.
			poundsValue.setText(adjustPoundsText(poundsValue.getText()
					.toString(), "ext"));
			kiloValue.setText(adjustKiloText(kiloValue.getText().toString(),
					"ext"));
		}
	};

	/**
	 * Uses the same argument table as stonesWatcher but is driven from the second field; type 5
	 * goes to the gas mark lookup instead.
	 */
	TextWatcher poundsWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			switch (conversionType) {
			case 0:
				updateFromSecond(s.toString(), 14, 16, 0.45359237);
				break;
			case 1:
				updateFromSecond(s.toString(), 16, -1, 28.3495);
				break;
			case 2:
				updateFromSecond(s.toString(), 1760, 3, 0.0009144);
				break;
			case 3:
				updateFromSecond(s.toString(), 3, 12, 0.3048);
				break;
			case 4:
				updateFromSecond(s.toString(), 12, -1, 2.54);
				break;
			case 5:
				updateFromGasMark(s.toString());
				break;
			case 6:
				updateFromSecond(s.toString(), 8, 20, 0.568261);
				break;
			case 7:
				updateFromSecond(s.toString(), 20, -1, 28.4131);
				break;
			case 8:
				updateFromSecond(s.toString(), 2, -1, 236.588);
				break;
			case 9:
				updateFromSecond(s.toString(), 3, -1, 5.91939);
				break;
			case 10:
				updateFromSecond(s.toString(), 8, 16, 0.473176);
				break;
			case 11:
				updateFromSecond(s.toString(), 3, -1, 4.92892);
				break;
			}
			stonesPoundsValue.setText(adjustStonesText(stonesPoundsValue
					.getText().toString(), "ext"));
			kiloValue.setText(adjustKiloText(kiloValue.getText().toString(),
					"ext"));
		}
	};
	/**
	 * Uses the same argument table again, driven from the metric field; type 5 converts from
	 * Celsius.
	 */
	TextWatcher kiloWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			switch (conversionType) {
			case 0:
				updateFromThird(s.toString(), 14, 16, 0.45359237);
				break;
			case 1:
				updateFromThird(s.toString(), 16, -1, 28.3495);
				break;
			case 2:
				updateFromThird(s.toString(), 1760, 3, 0.0009144);
				break;
			case 3:
				updateFromThird(s.toString(), 3, 12, 0.3048);
				break;
			case 4:
				updateFromThird(s.toString(), 12, -1, 2.54);
				break;
			case 5:
				updateFromCelsius(s.toString());
				break;
			case 6:
				updateFromThird(s.toString(), 8, 20, 0.568261);
				break;
			case 7:
				updateFromThird(s.toString(), 20, -1, 28.4131);
				break;
			case 8:
				updateFromThird(s.toString(), 2, -1, 236.588);
				break;
			case 9:
				updateFromThird(s.toString(), 3, -1, 5.91939);
				break;
			case 10:
				updateFromThird(s.toString(), 8, 16, 0.473176);
				break;
			case 11:
				updateFromThird(s.toString(), 3, -1, 4.92892);
				break;
			}
			stonesPoundsValue.setText(adjustStonesText(stonesPoundsValue
					.getText().toString(), "ext"));
			poundsValue.setText(adjustPoundsText(poundsValue.getText()
					.toString(), "ext"));
		}
	};

	// check whether the activity result was handled by the billing utility

	IabUtil iabUtil;

	/**
	 * Makes the clear button clickable first, then lets iabUtil claim the result. Only results it
	 * does not handle reach the superclass, and when iabUtil is null nothing is passed on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("fullconv", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		clearButton.setClickable(true);

		if (iabUtil == null) {
			return;
		}

		if (!iabUtil.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("fullconv", "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * The drawer toggle must see configuration changes so its action bar icon matches the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters here. conversionType is read before the list is built, drawerList is found
	 * before setupConvertList installs the adapter, and the fields and labels are found before
	 * selectConversionType writes to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("fullconv", "onCreate()");
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		super.onCreate(savedInstanceState);

		// A recreated activity keeps the type from its saved state; a fresh start uses the stored
		// CONVTYPE, defaulting to 0.
		if (savedInstanceState != null) {
			conversionType = savedInstanceState.getInt("conversionType");
		} else {
			conversionType = prefs.getInt("CONVTYPE", 0);
		}

		setContentView(R.layout.main);
		
		// The request's return value and the observer callbacks are only logged; nothing here
		// reloads faves or the type when a restore ends.
		int restoreValue = backupManager.requestRestore(new RestoreObserver() {
			@Override
			public void restoreFinished(int error) {
				Log.d("fullconv", "restoreFinished with error=" + error + " - (zero is good)");
			}

			@Override
			public void onUpdate(int nowBeingRestored, String currentPackage) {
				Log.d("fullconv", "Restoring nowBeingRestored=" + nowBeingRestored + ", currentPackage"
						+ currentPackage);
			}

			@Override
			public void restoreStarting(int numPackages) {
				Log.d("fullconv", "RestoreObserver() restoreStarting for packageCount=" + numPackages);
			}
		});
		Log.d("fullconv", "restoreValue=" + restoreValue);

		Log.d("fullconv", "setting up mDrawerLayout");
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);

		// Redraws the options menu whenever the drawer opens or closes.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
		Log.d("fullconv", "getActionBar() stuff");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Needs drawerList, found above, because it installs the adapter on it.
		setupConvertList(this);

		drawerList.setOnItemClickListener(new ItemClickListener());

		// Tell our buttons where to listen for clicks
		clearButton = (Button) findViewById(R.id.ClearButton);
		clearButton.setOnClickListener(clearListener);

		ImageButton copyStonesIcon = (ImageButton) findViewById(R.id.copyStones);
		copyStonesIcon.setOnClickListener(copyStonesListener);
		ImageButton copyPoundsIcon = (ImageButton) findViewById(R.id.copyPounds);
		copyPoundsIcon.setOnClickListener(copyPoundsListener);
		ImageButton copyKilosIcon = (ImageButton) findViewById(R.id.copyKilos);
		copyKilosIcon.setOnClickListener(copyKilosListener);

		stonesPoundsValue = (EditText) findViewById(R.id.StonesPoundsValue);

		poundsValue = (EditText) findViewById(R.id.PoundsOnlyValue);

		kiloValue = (EditText) findViewById(R.id.KiloValue);

		Log.d("fullconv", "focus handlers");
		// On focus gain it detaches all three watchers, strips suffixes from this field and
		// reattaches only this field's watcher, so the rewrite starts no conversion. On focus loss
		// it detaches its own watcher before adding suffixes back, so the display text is never
		// parsed.
		stonesPoundsValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					stonesPoundsValue.removeTextChangedListener(stonesWatcher);
					poundsValue.removeTextChangedListener(poundsWatcher);
					kiloValue.removeTextChangedListener(kiloWatcher);
					stonesPoundsValue.setText(adjustStonesText(
							stonesPoundsValue.getText().toString(), "int"));
					stonesPoundsValue.addTextChangedListener(stonesWatcher);
				} else {
					stonesPoundsValue.removeTextChangedListener(stonesWatcher);
					stonesPoundsValue.setText(adjustStonesText(
							stonesPoundsValue.getText().toString(), "ext"));
				}

			}
		});
		// Same watcher hand-over as the first field, for the small-unit field.
		poundsValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					stonesPoundsValue.removeTextChangedListener(stonesWatcher);
					poundsValue.removeTextChangedListener(poundsWatcher);
					kiloValue.removeTextChangedListener(kiloWatcher);
					poundsValue.setText(adjustPoundsText(poundsValue.getText()
							.toString(), "int"));
					poundsValue.addTextChangedListener(poundsWatcher);
				} else {
					poundsValue.removeTextChangedListener(poundsWatcher);
					poundsValue.setText(adjustPoundsText(poundsValue.getText()
							.toString(), "ext"));
				}

			}
		});
		kiloValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Remove the text watchers while the text is rewritten so that
				// setting the text does not trigger further conversions; only
				// the focused field gets its watcher back

				if (hasFocus) {
					stonesPoundsValue.removeTextChangedListener(stonesWatcher);
					poundsValue.removeTextChangedListener(poundsWatcher);
					kiloValue.removeTextChangedListener(kiloWatcher);
					kiloValue.setText(adjustKiloText(kiloValue.getText()
							.toString(), "int"));
					kiloValue.addTextChangedListener(kiloWatcher);
				} else {
					kiloValue.removeTextChangedListener(kiloWatcher);
					kiloValue.setText(adjustKiloText(kiloValue.getText()
							.toString(), "ext"));
				}

			}
		});

		stonesLabel = (TextView) findViewById(R.id.StonesLabel);
		poundsLabel = (TextView) findViewById(R.id.PoundsLabel);
		kilosLabel = (TextView) findViewById(R.id.KilosLabel);

		Log.d("fullconv", "Finding indexof, valueList=" + valueList.toString());
		// indexOf returns the first row holding the type, which is the favourite row when the type
		// is a favourite; -1 means the type is not in the list.
		int convertTypeIndex = valueList.indexOf(Integer.toString(conversionType));
		Log.d("fullconv", "conversionType=" + conversionType + "--> indexOf="
				+ convertTypeIndex);

		// if bogus setting just set it back to zero
		if (convertTypeIndex == -1) {
			convertTypeIndex = 0;
		}

		// prevType already equals conversionType, so this selection does not clear the fields.
		selectConversionType(convertTypeIndex);

	}

	/**
	 * Releases the ad view and billing helper if they exist and clears both references before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		adView = null;
		if (iabUtil != null)
			iabUtil.dispose();
		iabUtil = null;

		super.onDestroy();
	}

	/**
	 * The drawer toggle handles the home button first; any other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle item selection
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Syncs the toggle's indicator with the drawer state once any saved state has been restored.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebuilds the drawer so new favourite counts take effect, then reselects the current type's
	 * row, whose position may have moved.
	 */
	@Override
	public void onResume() {
		Log.d("fullconv", "onResume()");
		super.onResume();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		// The stored count plus one. It is only written back while below 5, so the stored value
		// stops at 4 and the drawer opens on the first four resumes.
		int launchCount = settings.getInt(getString(R.string.launch_count), 0) + 1;
		Log.d("fullconv", "launchCount=" + launchCount);

		setupConvertList(getApplicationContext());
		Log.d("fullconv", "Finding indexof, valueList=" + valueList.toString());
		int convertTypeIndex = valueList.indexOf(Integer.toString(conversionType));
		Log.d("fullconv", "conversionType=" + conversionType + "--> indexOf="
				+ convertTypeIndex);

		if (convertTypeIndex == -1) {
			convertTypeIndex = 0;
		}

		// Must come before openDrawer below, because selectConversionType closes the drawer.
		selectConversionType(convertTypeIndex);

		if (launchCount < 5) {
			SharedPreferences.Editor ed = settings.edit();
			ed.putInt(getString(R.string.launch_count), launchCount);
			ed.commit();
			
			backupManager.dataChanged();

			// show the drawer on the first few launches
			drawerLayout.openDrawer(Gravity.START);
		}
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the type number, not the drawer row, since rows can move when favourites change.
		savedInstanceState.putInt("conversionType", conversionType);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Parses the first field as big units, optionally followed by a separator and small units. It
	 * writes the total in small units to the second field and the metric value to the third. A
	 * period, a period with a space, or the big unit text all become "~" separators, and conv2 is
	 * not used here.
	 */
	public void updateFromFirst(String orig, int conv, int conv2, double factor) {
		if (!orig.equals("")) {
			int bigValue = 0, smallValue = 0;

			String str = orig.toLowerCase();
			// Get rid of the text 'xx st' bit
			str = str.replace(bigUnit + " ", "~").replace(". ", "~")
					.replace(".", "~").replace(bigUnit, "~")
					// Trim off any leading/trail spaces
					.trim();

			// split drops trailing empty strings: "2." gives one part, "." gives none (case 0),
			// and ".3" gives an empty first part and "3".
			String[] splitArray = str.split("~");

			boolean goodValue = false;

			// Three or more parts, as in "1.2.3", leave goodValue false, so both other fields show
			// the bad-value text.
			switch (splitArray.length) {
			case 0:
				str = "";
				goodValue = true;
				break;
			case 1:
				try {
					// Text that trims to nothing gives one empty part; parseInt throws, and the
					// final else branch blanks the other fields.
					bigValue = Integer.parseInt(splitArray[0]);
					goodValue = true;
				} catch (Exception e) {
					// not good
				}
				break;
			case 2:
				try {
					// An empty side counts as zero, so ".3" means 0 big units and 3 small units.
					bigValue = splitArray[0].equals("") ? 0 : Integer
							.parseInt(splitArray[0]);
					smallValue = splitArray[1].equals("") ? 0 : Integer
							.parseInt(splitArray[1]);
					goodValue = true;
				} catch (Exception e) {
					// not good
				}
				break;
			}
			if (goodValue) {

				// big units to small units
				int poundsValue = bigValue * conv + smallValue;
				// small units to metric
				double kiloValue = poundsValue * factor;

				// now make them nicer and chuck at text boxes
				this.poundsValue.setText(String.valueOf(poundsValue));
				this.kiloValue.setText(String.format(
						this.getString(R.string._2f), kiloValue));

			} else if (!str.equals("")) {
				poundsValue.setText(getString(R.string.bad_value));
				kiloValue.setText(getString(R.string.bad_value));
			} else {
				// normally, str would be blank
				poundsValue.setText("");
				kiloValue.setText("");
			}
		} else {
			poundsValue.setText("");
			kiloValue.setText("");
		}
	}

	/**
	 * Parses the second field as small units. Types with sub units take "whole.sub", while types
	 * with conv2 of -1 take a decimal fraction. It writes a "big.small" split to the first field
	 * and the metric value to the third.
	 */
	public void updateFromSecond(String orig, int conv, int conv2, double factor) {

		if (!orig.equals("")) {
			Log.d("fullconv", "smallConvert() small=" + orig);
			int bigValue = 0, smallValue = 0;

			String str = orig.toLowerCase();
			// Get rid of the text 'xx st' bit
			str = str.replace(bigUnit + " ", "~").replace(". ", "~")
					.replace(".", "~");

			if (subUnit != "") {
				str = str.replace(subUnit, "");
			}
			// Trim off any leading/trail spaces
			str = str.trim();

			Log.d("fullconv", "aaa small=" + str);
			String[] smallArray = str.split("~");

			Log.d("fullconv", "smallArray.length=" + smallArray.length);
			boolean goodValue = false;

			double smallValueAsDouble = 0;
			
			switch (smallArray.length) {
			case 0:
				str = "";
				goodValue = true;
				break;
			// A single part is a whole number of small units; an empty part leaves
			// smallValueAsDouble at 0.
			case 1:
				try {
					if (smallArray[0].equals(""))
						smallValue = 0;
					else
						smallValueAsDouble = Integer.parseInt(smallArray[0]);
					goodValue = true;
				} catch (Exception e) {
					goodValue = false;
					// not good
				}
				break;
			case 2:
				try {
					// With no sub unit the two parts are rejoined as a decimal, so "5.5" stays
					// 5.5. Otherwise the second part is a whole count of sub units.
					if (conv2 == -1) {
					   smallValueAsDouble = Double.valueOf(smallArray[0] + "." + smallArray[1]);
					} else {
						if (!smallArray[0].equals(""))
							smallValueAsDouble = Integer.parseInt(smallArray[0]);
						if (!smallArray[1].equals(""))
							smallValue = Integer.parseInt(smallArray[1]);
						
					}
					goodValue = true;
				} catch (Exception e) {
					goodValue = false;
					// not good
				}
				break;
			}


			Log.d("fullconv", "smallPart="+smallValueAsDouble);
			Log.d("fullconv","subPart="+smallValue);
			Log.d("fullconv","subUnit="+conv2);
			Log.d("fullconv","goodValue="+goodValue);
			if (goodValue) {
				
				// Example for type 0: "31.8" gives 31 + 8/16 = 31.5. For conv2 of -1, smallValue
				// is still 0 here, so the added term is zero.
				smallValueAsDouble += (double)smallValue/conv2;
				Log.d("fullconv", "AFTER smallPart="+smallValueAsDouble);

				// small units to whole big units
				bigValue = (int) (smallValueAsDouble / conv);
				
				// remainder
				smallValue = (int)Math.rint(smallValueAsDouble - bigValue*conv);
				
				// Rounding can reach a whole big unit. Example: 27.6 with conv 14 gives 1 and
				// rint(13.6) = 14, which becomes 2 and 0.
				if (smallValue==conv) {
					++bigValue;
					smallValue=0;
				}

				// small units to metric
				double kiloValue = smallValueAsDouble * factor;

				// Written as "big.small" with no suffix; the watcher then adds units through
				// adjustStonesText.
				stonesPoundsValue.setText(bigValue + "." + smallValue);
				this.kiloValue.setText(String.format(
						this.getString(R.string._2f), kiloValue));

			} else if (!str.equals("")) {
				stonesPoundsValue.setText(getString(R.string.bad_value));
				kiloValue.setText(getString(R.string.bad_value));
			} else {
				stonesPoundsValue.setText("");
				kiloValue.setText("");
			}
		} else {
			stonesPoundsValue.setText("");
			kiloValue.setText("");
		}
	}

	/**
	 * Parses the third field as a metric number and divides by factor to get small units. The
	 * whole small units are split into big and small units, and the leftover fraction into sub
	 * units when the type has them.
	 */
	public void updateFromThird(String orig, int conv, int conv2, double factor) {
		if (!orig.equals("")) {

			double metricValue = 0;

			String str = orig.toLowerCase();
			// Get rid of the text 'xx st' bit
			str = str.replace(bigUnit + " ", "~").replace(". ", "~")
					.replace(".", "~").replace(bigUnit, "~")
					// Trim off any leading/trail spaces
					.trim();

			String[] splitArray = str.split("~");

			boolean goodValue = false;

			switch (splitArray.length) {
			case 0:
				str = "";
				goodValue = true;
				break;
			case 1:
				try {
					// Text that trims to nothing gives one empty part, read as 0 metric units, so
					// both other fields show 0-based values rather than blanks.
					if (splitArray[0].equals("")) {
						metricValue = 0;
					} else {
						metricValue = Integer.parseInt(splitArray[0]);
					}
					goodValue = true;
				} catch (Exception e) {
					// not good
				}
				break;
			case 2:
				try {
					// Two parts are rejoined as a decimal, so ".5" becomes Double.valueOf(".5") =
					// 0.5.
					metricValue = Double.valueOf(splitArray[0]+"."+splitArray[1]);
					goodValue = true;
				} catch (Exception e) {
					// not good
				}

				break;
			}

			if (goodValue) {

				// metric to small units
				double poundsValueAsDouble = metricValue / factor;

				// whole small units and the fraction left over
				int poundsInt = (int) poundsValueAsDouble;
				double remainder = poundsValueAsDouble - poundsInt;

				// whole big units, then the small units left over
				int bigInteger = poundsInt / conv;
				int poundsValue = poundsInt - bigInteger * conv;

				int subValue;
				if (conv2 != -1) {
					subValue = (int) (remainder * conv2);
					if (subValue == conv2) {
						++poundsValue;
					}
				} else {
					subValue = 0;
				}

				// Carries a full set of small units into the big count, as in updateFromSecond.
				if (poundsValue == conv) {
					++bigInteger;
					poundsValue = 0;
				}

				stonesPoundsValue.setText(bigInteger + "."
						+ poundsValue);

				// Types with sub units show whole small units and sub units, as in "30.15". Other
				// types show the decimal small-unit value with the _2f pattern.
				if (conv2!=-1)
				   this.poundsValue.setText(poundsInt + "."
						+ subValue);
				else
					this.poundsValue.setText(String.format(
							this.getString(R.string._2f), poundsValueAsDouble));
			} else if (!str.equals("")) {
				stonesPoundsValue.setText(getString(R.string.bad_value));
				poundsValue.setText(getString(R.string.bad_value));
			} else {
				stonesPoundsValue.setText("");
				poundsValue.setText("");
			}
		} else {
			stonesPoundsValue.setText("");
			poundsValue.setText("");
		}

	}

	/**
	 * Set by selectConversionType. The parsers remove bigUnit and subUnit from typed text, and the
	 * adjusters add all four strings for display.
	 */
	private String bigUnit = "";
	private String smallUnit = "";
	private String subUnit = "";
	private String metricUnit = "";

	// Unit adjusters
	// "int" strips the unit text for editing, "ext" adds it back for display
	public String adjustStonesText(String str, String adjustType) {
		// Empty text is returned unchanged in both directions.
		if (!str.equals("")) {
			// Type 5 treats the first field as a single temperature, with bigUnit as a plain
			// suffix and no big/small split.
			if (conversionType == 5) {
				if (adjustType.toLowerCase() == "int") {
					str = str.replace(bigUnit, "");
				} else
					str = str + bigUnit;
			} else {
				if (adjustType.toLowerCase() == "int") {
					// The "int" branch turns text of the form 2, bigUnit, space, 3, smallUnit back
					// into "2.3": the unit followed by a space becomes the period, and the
					// remaining unit texts are removed.
					str = str.replace(bigUnit + " ", ".").replace(bigUnit, "")
							.replace(smallUnit, "");
				} else {

					// The "ext" branch splits on the period. One part gets only bigUnit appended,
					// and two parts become the big value with bigUnit, a space, then the small
					// value with smallUnit.
					str = str.replace(".", "~");
					String[] smallArr = str.split("~");

					Log.d("fullconv", "smallArr.length=" + smallArr.length);
					switch (smallArr.length) {
					case 1:
						// only the big unit part was given

						str = smallArr[0] + bigUnit;
						break;
					case 2:
						// normal
						str = smallArr[0] + bigUnit + " " + smallArr[1]
								+ smallUnit;

						break;
					default:
						break;
					}

				}
			}
		}
		return str;
	}

	public String adjustPoundsText(String str, String adjustType) {
		if (!str.equals("")) {
			// For type 5 the gas mark unit goes in front with a space; the "int" branch removes
			// that prefix.
			if (conversionType == 5) {
				if (adjustType.toLowerCase() == "int") {
					str = str.replace(smallUnit + " ", "");
				} else {
					str = smallUnit + " " + str;
				}
			} else {
				if (adjustType.toLowerCase() == "int") {
					str = str.replace(smallUnit + " ", ".").replace(smallUnit,
							"").replace(subUnit, "");
				} else {

					// Types with a sub unit split on the period as adjustStonesText does, using
					// smallUnit and subUnit. Two-unit types just get smallUnit appended, so a
					// decimal such as "5.5" keeps its period.
					if (subUnit != "") {
						str = str.replace(".", "~");
						String[] smallArr = str.split("~");

						Log.d("fullconv", "smallArr.length=" + smallArr.length);
						switch (smallArr.length) {
						case 1:
							// only the small unit part was given

							str = smallArr[0] + smallUnit;
							break;
						case 2:
							// normal
							str = smallArr[0] + smallUnit + " " + smallArr[1]
									+ subUnit;

							break;
						default:
							break;
						}

					} else {
						// Simple case, just concatenate the text
						str = str + smallUnit;
					}
				}
			}
		}
		return str;
	}

	public String adjustKiloText(String str, String adjustType) {
		if (!str.equals("")) {
			// Both branches of the type check do the same thing: "int" removes every occurrence of
			// metricUnit, and "ext" appends it once.
			if (conversionType == 5) {
				if (adjustType.toLowerCase() == "int") {
					str = str.replace(metricUnit, "");
				} else {
					str += metricUnit;
				}
			} else {
				if (adjustType.toLowerCase() == "int") {
					str = str.replace(metricUnit, "");
				} else {
					str += metricUnit;
				}
			}
		}
		return str;
	}

	/**
	 * Converts a Fahrenheit value in the first field to Celsius in the third field and looks up a
	 * gas mark for the second. Empty input blanks both fields, and unparseable input shows the
	 * bad-value text in both.
	 */
	public void updateFromFahrenheit(String orig) {
		String gasMark = "";
		String degreesCelsius = "";
		if (!orig.equals("")) {

			double bigValue;
			try {
				bigValue = Double.parseDouble(orig);
			} catch (NumberFormatException e) {
				// "-", "." or other text that is not a number
				poundsValue.setText(getString(R.string.bad_value));
				kiloValue.setText(getString(R.string.bad_value));
				return;
			}

			// Example: 350 gives (350-32)/1.8 ≈ 176.67, formatted with the _2f pattern.
			degreesCelsius = String.format(this.getString(R.string._2f), (bigValue - 32) / 1.8);

			String[] splitArray = orig.replace(".", "~").split("~");

			if (splitArray.length > 0) {

				// The checks run from hottest to coolest, and each later match overwrites the
				// earlier one, so the last true test wins. For example, 350 gives "4", 351 gives
				// "5", 200 gives "0.25", and both 199 and anything above 475 give "". The cast
				// truncates, so 350.9 counts as 350.
				int degreesFarenheit = (int) bigValue;

				if (degreesFarenheit <= 475)
					gasMark = "9";
				if (degreesFarenheit <= 450)
					gasMark = "8";
				if (degreesFarenheit <= 425)
					gasMark = "7";
				if (degreesFarenheit <= 400)
					gasMark = "6";
				if (degreesFarenheit <= 375)
					gasMark = "5";
				if (degreesFarenheit <= 350)
					gasMark = "4";
				if (degreesFarenheit <= 325)
					gasMark = "3";
				if (degreesFarenheit <= 300)
					gasMark = "2";
				if (degreesFarenheit <= 275)
					gasMark = "1";
				if (degreesFarenheit <= 250)
					gasMark = "0.5";
				if (degreesFarenheit <= 225)
					gasMark = "0.25";
				if (degreesFarenheit < 200)
					gasMark = "";

			}
		}
		poundsValue.setText(gasMark);
		kiloValue.setText(degreesCelsius);
	}

	/**
	 * Mirrors updateFromFahrenheit from the metric field: it writes Fahrenheit to the first field
	 * and the gas mark to the second.
	 */
	public void updateFromCelsius(String orig) {
		String gasMark = "";
		String degreesFarenheit = "";
		if (!orig.equals("")) {

			double bigValue;
			try {
				bigValue = Double.parseDouble(orig);
			} catch (NumberFormatException e) {
				// "-", "." or other text that is not a number
				poundsValue.setText(getString(R.string.bad_value));
				stonesPoundsValue.setText(getString(R.string.bad_value));
				return;
			}

			// Example: 180 gives 180*1.8+32 = 356.00.
			degreesFarenheit = String.format(this.getString(R.string._2f), bigValue * 1.8 + 32);

			String[] splitArray = orig.replace(".", "~").split("~");

			if (splitArray.length > 0) {

				// The last matching threshold wins here too: 180 gives "4", 181 gives "5", 110
				// gives "0.25", and 109 or anything above 240 gives "".
				int degreesCelsius = (int) bigValue;

				if (degreesCelsius <= 240)
					gasMark = "9";
				if (degreesCelsius <= 230)
					gasMark = "8";
				if (degreesCelsius <= 220)
					gasMark = "7";
				if (degreesCelsius <= 200)
					gasMark = "6";
				if (degreesCelsius <= 190)
					gasMark = "5";
				if (degreesCelsius <= 180)
					gasMark = "4";
				if (degreesCelsius <= 160)
					gasMark = "3";
				if (degreesCelsius <= 150)
					gasMark = "2";
				if (degreesCelsius <= 140)
					gasMark = "1";
				if (degreesCelsius <= 130)
					gasMark = "0.5";
				if (degreesCelsius <= 120)
					gasMark = "0.25";
				if (degreesCelsius < 110)
					gasMark = "";

			}
		}
		poundsValue.setText(gasMark);
		stonesPoundsValue.setText(degreesFarenheit);
	}

	/**
	 * Maps only exact gas marks back to both temperatures. The input times 100, truncated, must
	 * match a case: "0.25" becomes 25, giving 225 and 110, while "4.5" becomes 450 and blanks both
	 * fields. Unparseable or non-positive input also blanks them.
	 */
	public void updateFromGasMark(String orig) {
		String degreesFarenheit = "";
		String degreesCelsius = "";
		if (!orig.equals("")) {

			double bigValue = 0.0;
			try {
				bigValue = Double.parseDouble(orig) * 100;
			} catch (Exception e) {
				// Do nothing, already have a 0 value
			}
			if (bigValue>0) {

			// the gas mark times 100 selects the temperatures
			switch ((int)bigValue) {
				case 25: degreesFarenheit = "225";
					degreesCelsius = "110";
					break;
				case 50: degreesFarenheit = "250";
					degreesCelsius = "120";
					break;
				case 100: degreesFarenheit = "275";
					degreesCelsius = "140";
					break;
				case 200: degreesFarenheit = "300";
					degreesCelsius = "150";
					break;
				case 300: degreesFarenheit = "325";
					degreesCelsius = "160";
					break;
				case 400: degreesFarenheit = "350";
					degreesCelsius = "180";
					break;
				case 500: degreesFarenheit = "375";
					degreesCelsius = "190";
					break;
				case 600: degreesFarenheit = "400";
					degreesCelsius = "200";
					break;
				case 700: degreesFarenheit = "425";
					degreesCelsius = "220";
					break;
				case 800: degreesFarenheit = "450";
					degreesCelsius = "230";
					break;
				case 900: degreesFarenheit = "475";
					degreesCelsius = "240";
					break;
				
				default:
					break;
			}
			
			}
		}
		stonesPoundsValue.setText(degreesFarenheit);
		kiloValue.setText(degreesCelsius);
	}

	/**
	 * Copies the text only when it is non-empty, and shows a short toast naming the label either
	 * way. It uses the android.text ClipboardManager setText call.
	 */
	public void copyToClipboard(String label, String text) {
		String title = "";
		Context context = getApplicationContext();

		if (text.length() == 0) {
			title = label + " " + getString(R.string.clipboard_blank);
		} else {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);

			title = label + " " + text + " " + getString(R.string.clipboard_copied);
		}

		// CopyToast
		Toast toast = Toast.makeText(context, title, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Created in the constructor, before any lifecycle method, so incrementFave, onCreate and
	 * onResume can call it without a null check.
	 */
	BackupManager backupManager; 
	
	public fullconv() {
		backupManager = new BackupManager(this);
	}
}
