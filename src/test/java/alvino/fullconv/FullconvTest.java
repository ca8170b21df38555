/*
 * Drives the converter activity under Robolectric the way a user would, by typing into its three
 * fields and tapping drawer rows, copy icons and the home button, then checks labels, converted
 * text, stored preferences and drawer state. setUp gives each test a fresh activity. Tests that
 * need stored preferences at launch write them and call start again, and tests that need
 * favourites or launch counts re-read call resume. Every helper that reads the drawer settles the
 * window first, so animations have finished. Typing always focuses the field first, because only
 * the focused field converts.
 */
package alvino.fullconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each thing the activity does, driving it as a user does, then the rules that
 * those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FullconvTest {

	/**
	 * Kept so tests can pause, resume or recreate the same activity; start replaces both fields.
	 */
	private ActivityController<fullconv> controller;
	private fullconv activity;

	/**
	 * The preference file the activity keeps CONVTYPE and FAVES in. Tests read it to check them,
	 * or write it before start or resume to seed them.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("fullconv",
				Context.MODE_PRIVATE);
	}

	private void start() {
		// setup runs create, start and resume and makes the window visible, so the drawer and
		// fields exist; settle then lets the drawer finish opening.
		controller = Robolectric.buildActivity(fullconv.class).setup();
		activity = controller.get();
		Launch.settle(activity);
	}

	@Before
	public void setUp() {
		start();
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	/** Focus a field, as a tap does, then type into it. */
	private void type(int id, String value) {
		EditText field = (EditText) view(id);
		// Focus must come before the text: a field converts only while focused, so setText on an
		// unfocused field changes nothing else.
		field.requestFocus();
		field.setText(value);
	}

	private ListView drawerList() {
		return (ListView) activity.findViewById(R.id.left_drawer);
	}

	private boolean drawerOpen() {
		// Settling first lets a drawer that is still animating reach its end, so the answer is
		// final rather than mid-slide.
		Launch.settle(activity);
		return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawerList());
	}

	private void clickRow(int row) {
		ListView list = drawerList();
		// performItemClick needs a row view, so getView builds a fresh one from the adapter, and
		// the row index doubles as the item id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The drawer row that lists conversion type number type in the full list (after favourites). */
	private int rowOf(int type) {
		String name = activity.getResources().getStringArray(R.array.convert_type_array)[type];
		ListView list = drawerList();
		int row = -1;
		// Keeps the last match, not the first: a favourite shows both at the top and in the full
		// list, and this picks the full-list row. Returns -1 when the name is absent.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(name))
				row = i;
		return row;
	}

	private void pick(int type) {
		clickRow(rowOf(type));
	}

	private void resume() {
		// Pausing then resuming is what rebuilds the favourite rows and advances the launch count
		// that the drawer tests depend on.
		controller.pause().resume();
	}

	// What the user does

	@Test
	public void startOpensOnStoredTypeWithDrawerOpen() {
		// Written before a second start so the new activity reads it on create; commit, unlike
		// apply, finishes the write before returning.
		prefs().edit().putInt("CONVTYPE", 4).commit();
		start();
		assertEquals("Feet", text(R.id.StonesLabel));
		assertEquals("feet.inches", view(R.id.StonesPoundsValue).getHint().toString());
		assertEquals("Inches", text(R.id.PoundsLabel));
		assertEquals("Centimetres", text(R.id.KilosLabel));
		assertTrue(drawerOpen());
	}

	@Test
	public void pickingTypeChangesLabelsClearsStoresAndClosesDrawer() {
		type(R.id.StonesPoundsValue, "10.7");
		// A different type clears the fields, stores the type and closes the drawer; picking the
		// same type again below leaves the typed value.
		pick(5);
		assertEquals("Fahrenheit", text(R.id.StonesLabel));
		assertEquals("gas mark", view(R.id.PoundsOnlyValue).getHint().toString());
		assertEquals("Celsius", text(R.id.KilosLabel));
		assertEquals("", text(R.id.StonesPoundsValue));
		assertEquals("", text(R.id.PoundsOnlyValue));
		assertEquals(5, prefs().getInt("CONVTYPE", -1));
		assertFalse(drawerOpen());
		type(R.id.PoundsOnlyValue, "4");
		pick(5);
		assertEquals("the same type keeps the fields", "4", text(R.id.PoundsOnlyValue));
	}

	@Test
	public void convertsFromFirstField() {
		// The first field reads big.small: 10.7 is 10 st 7 lb = 147 lb, and 147 × 0.45359237 ≈
		// 66.68 kg.
		type(R.id.StonesPoundsValue, "10.7");
		assertEquals("147lb", text(R.id.PoundsOnlyValue));
		assertEquals("66.68kg", text(R.id.KiloValue));
	}

	@Test
	public void convertsFromSecondFieldWithSubUnit() {
		// The second field reads pounds.ounces: 147.8 is 147 lb 8 oz = 147.5 lb, which is 10 st
		// 7.5 lb shown rounded as 10st 8lb, and 66.90 kg.
		type(R.id.PoundsOnlyValue, "147.8");
		assertEquals("10st 8lb", text(R.id.StonesPoundsValue));
		assertEquals("66.90kg", text(R.id.KiloValue));
	}

	@Test
	public void convertsFromThirdField() {
		// 66.68 kg is about 147.004 lb, so the ounce part rounds to 0 and the stones field shows
		// 10st 7lb.
		type(R.id.KiloValue, "66.68");
		assertEquals("10st 7lb", text(R.id.StonesPoundsValue));
		assertEquals("147lb 0oz", text(R.id.PoundsOnlyValue));
	}

	@Test
	public void convertsTemperatureFromEachField() {
		pick(5);
		// (350 − 32) × 5 ⁄ 9 = 176.67°C, and 350°F maps to gas 4.
		type(R.id.StonesPoundsValue, "350");
		assertEquals("Gas 4", text(R.id.PoundsOnlyValue));
		assertEquals("176.67°C", text(R.id.KiloValue));
		// From a gas mark the degrees come out whole (350°F, 180°C), while from °C they are
		// computed: 180 × 9 ⁄ 5 + 32 = 356.00°F.
		type(R.id.PoundsOnlyValue, "4");
		assertEquals("350°F", text(R.id.StonesPoundsValue));
		assertEquals("180°C", text(R.id.KiloValue));
		type(R.id.KiloValue, "180");
		assertEquals("356.00°F", text(R.id.StonesPoundsValue));
		assertEquals("Gas 4", text(R.id.PoundsOnlyValue));
		// a sign or point typed first, alone or before the digits
		String bad = activity.getString(R.string.bad_value);
		// A lone sign or point shows the bad-value text plus unit. Once digits follow it parses:
		// −0.5°C = 31.10°F and −0.5°F = −18.06°C, which is below 200°F, so there is no gas mark.
		type(R.id.KiloValue, "-");
		assertEquals(bad + "°F", text(R.id.StonesPoundsValue));
		type(R.id.KiloValue, "-.5");
		assertEquals("31.10°F", text(R.id.StonesPoundsValue));
		type(R.id.StonesPoundsValue, ".");
		assertEquals(bad + "°C", text(R.id.KiloValue));
		type(R.id.StonesPoundsValue, "-.5");
		assertEquals("-18.06°C", text(R.id.KiloValue));
		assertEquals("", text(R.id.PoundsOnlyValue));
	}

	@Test
	public void focusAddsAndDropsUnitTextAndOnlyFocusedFieldConverts() {
		type(R.id.StonesPoundsValue, "10.7");
		// Moving focus adds unit text to the field left (10st 7lb) and strips it from the field
		// gained (147).
		view(R.id.PoundsOnlyValue).requestFocus();
		assertEquals("10st 7lb", text(R.id.StonesPoundsValue));
		assertEquals("147", text(R.id.PoundsOnlyValue));
		// setText on the now unfocused field converts nothing, so 147 stays.
		view(R.id.StonesPoundsValue).setText("1.0");
		assertEquals("147", text(R.id.PoundsOnlyValue));
		// Refocusing shows the first field's text as set and gives the second its unit back,
		// without reconverting from 1.0.
		view(R.id.StonesPoundsValue).requestFocus();
		assertEquals("1.0", text(R.id.StonesPoundsValue));
		assertEquals("147lb", text(R.id.PoundsOnlyValue));
	}

	@Test
	public void badTextShowsBadValueAndEmptyTextEmpties() {
		String bad = activity.getString(R.string.bad_value);
		// Unparsable input puts the bad-value text, then the unit, in the other fields; empty
		// input leaves them empty rather than bad.
		type(R.id.StonesPoundsValue, "ten");
		assertTrue(text(R.id.PoundsOnlyValue).startsWith(bad));
		assertTrue(text(R.id.KiloValue).startsWith(bad));
		view(R.id.StonesPoundsValue).setText("");
		assertEquals("", text(R.id.PoundsOnlyValue));
		assertEquals("", text(R.id.KiloValue));
		type(R.id.KiloValue, "ten.5");
		assertTrue(text(R.id.StonesPoundsValue).startsWith(bad));
	}

	@Test
	public void clearButtonEmptiesAllFields() {
		type(R.id.StonesPoundsValue, "10.7");
		view(R.id.ClearButton).performClick();
		assertEquals("", text(R.id.StonesPoundsValue));
		assertEquals("", text(R.id.PoundsOnlyValue));
		assertEquals("", text(R.id.KiloValue));
	}

	@Test
	public void copyIconsCopyValueWithUnitTextOrReportBlank() {
		ClipboardManager clipboard = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		type(R.id.StonesPoundsValue, "10.7");
		// The field's text with its unit is copied and the toast shows label plus value. On an
		// empty field the clipboard keeps its old text and the toast says it was blank.
		activity.findViewById(R.id.copyStones).performClick();
		assertEquals("10st 7lb", clipboard.getText().toString());
		assertEquals("Stones 10st 7lb " + activity.getString(R.string.clipboard_copied),
				ShadowToast.getTextOfLatestToast());
		view(R.id.ClearButton).performClick();
		activity.findViewById(R.id.copyKilos).performClick();
		assertEquals("10st 7lb", clipboard.getText().toString());
		assertEquals("Kilograms " + activity.getString(R.string.clipboard_blank),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteRisesToTopOnResumeAndPicksItsType() throws Exception {
		// Six picks take the count to 6, above five, so type 3 qualifies. Picking 0 moves away
		// from it, and the favourite row appears only after resume.
		for (int i = 0; i < 6; i++)
			pick(3);
		assertEquals(6, new JSONObject(prefs().getString("FAVES", "")).getInt("3"));
		pick(0);
		resume();
		String[] names = activity.getResources().getStringArray(R.array.convert_type_array);
		assertEquals(names[3], drawerList().getItemAtPosition(0));
		// Row 0 is now the favourite; choosing it selects type 3 and raises its count to 7, just
		// as a full-list pick does.
		clickRow(0);
		assertEquals("Yards", text(R.id.StonesLabel));
		assertEquals(3, prefs().getInt("CONVTYPE", -1));
		assertEquals(7, new JSONObject(prefs().getString("FAVES", "")).getInt("3"));
	}

	@Test
	public void homeButtonOpensAndClosesDrawer() {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
		assertFalse(drawerOpen());
		// Each home click toggles the drawer: the first opens it, the second closes it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(drawerOpen());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(drawerOpen());
	}

	@Test
	public void recreationKeepsTypeFromSavedState() {
		pick(2);
		// The stored type now says 0, yet the recreated activity shows Miles, type 2: the saved
		// instance state wins over the stored type.
		prefs().edit().putInt("CONVTYPE", 0).commit();
		controller.recreate();
		activity = controller.get();
		assertEquals("Miles", text(R.id.StonesLabel));
	}

	@Test
	public void preferenceChangesTellBackupService() {
		// Reads the activity's backupManager field, counting change notices before and after a
		// pick that writes preferences.
		int before = shadowOf(activity.backupManager).getDataChangedCount();
		pick(1);
		assertTrue(shadowOf(activity.backupManager).getDataChangedCount() > before);
	}

	@Test
	public void activityResultMakesClearButtonClickable() {
		view(R.id.ClearButton).setClickable(false);
		// An OK result, even with a null intent, makes the clear button clickable again.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(view(R.id.ClearButton).isClickable());
	}

	// Rules

	@Test
	public void firstFieldParsesBigDotSmall() {
		String bad = activity.getString(R.string.bad_value);
		// With no point, 10 is 10 st = 140 lb; .7 is 0 st 7 lb; two points make the text
		// unparsable, as does non-numeric third-field text.
		type(R.id.StonesPoundsValue, "10");
		assertEquals("140lb", text(R.id.PoundsOnlyValue));
		type(R.id.StonesPoundsValue, ".7");
		assertEquals("7lb", text(R.id.PoundsOnlyValue));
		type(R.id.StonesPoundsValue, "1.2.3");
		assertTrue(text(R.id.PoundsOnlyValue).startsWith(bad));
		type(R.id.KiloValue, "heavy");
		assertTrue(text(R.id.StonesPoundsValue).startsWith(bad));
	}

	@Test
	public void typeWithoutSubUnitKeepsDecimalsAndCarries() {
		// This type has no sub-unit in the second field, so 11.6 is 11.6 in kept with decimals
		// (29.46 cm), while the feet field rounds it to 12 in, carried as 1ft 0in.
		pick(4);
		type(R.id.PoundsOnlyValue, "11.6");
		assertEquals("1ft 0in", text(R.id.StonesPoundsValue));
		assertEquals("29.46cm", text(R.id.KiloValue));
		// 30.48 cm is exactly 12 in, shown as 12.00in.
		type(R.id.KiloValue, "30.48");
		assertEquals("1ft 0in", text(R.id.StonesPoundsValue));
		assertEquals("12.00in", text(R.id.PoundsOnlyValue));
	}

	private String gasFor(int field, String degrees) {
		type(field, degrees);
		return text(R.id.PoundsOnlyValue);
	}

	@Test
	public void gasMarkThresholdsAndTable() {
		pick(5);
		// Gas marks exist only from 200 to 475°F and from 110 to 240°C, and one degree outside
		// either range leaves the field empty. 200°F already counts as gas 0.25, though that mark
		// converts back to 225°F. Marks 10 and 0 give nothing.
		assertEquals("", gasFor(R.id.StonesPoundsValue, "199"));
		assertEquals("Gas 0.25", gasFor(R.id.StonesPoundsValue, "200"));
		assertEquals("Gas 9", gasFor(R.id.StonesPoundsValue, "475"));
		assertEquals("", gasFor(R.id.StonesPoundsValue, "476"));
		assertEquals("", gasFor(R.id.KiloValue, "109"));
		assertEquals("Gas 0.25", gasFor(R.id.KiloValue, "110"));
		assertEquals("Gas 9", gasFor(R.id.KiloValue, "240"));
		assertEquals("", gasFor(R.id.KiloValue, "241"));
		String[][] table = { { "0.25", "225°F", "110°C" },
				{ "9", "475°F", "240°C" }, { "10", "", "" }, { "0", "", "" } };
		for (String[] row : table) {
			type(R.id.PoundsOnlyValue, row[0]);
			assertEquals(Arrays.toString(row), row[1], text(R.id.StonesPoundsValue));
			assertEquals(Arrays.toString(row), row[2], text(R.id.KiloValue));
		}
	}

	@Test
	public void onlyTypesUsedMoreThanFiveTimesAndAtMostTwoAreFavourites() {
		String[] names = activity.getResources().getStringArray(R.array.convert_type_array);
		// A count of 5 is not above five, so only type 6 qualifies, adding one row.
		prefs().edit().putString("FAVES", "{\"2\":5,\"6\":9}").commit();
		resume();
		assertEquals(names.length + 1, drawerList().getCount());
		// Three types are above five; the top two by count, 6 (9) then 8 (7), are listed, and 7
		// (6) is dropped.
		prefs().edit().putString("FAVES", "{\"2\":5,\"6\":9,\"7\":6,\"8\":7}").commit();
		resume();
		ListView list = drawerList();
		assertEquals(names.length + 2, list.getCount());
		assertEquals(names[6], list.getItemAtPosition(0));
		assertEquals(names[8], list.getItemAtPosition(1));
		// Row 1 is the favourite for type 8; rowOf(7) finds type 7 in the full list.
		clickRow(1);
		assertEquals("US pints", text(R.id.StonesLabel));
		clickRow(rowOf(7));
		assertEquals("Pints", text(R.id.StonesLabel));
	}

	@Test
	public void drawerOpensByItselfOnFirstFourResumesOnly() {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// setup was launch 1, so these resumes are launches 2 to 6; the drawer opens by itself
		// through launch 4 only.
		for (int launch = 2; launch <= 6; launch++) {
			drawer.closeDrawers();
			assertFalse(drawerOpen());
			resume();
			assertEquals("launch " + launch, launch <= 4, drawerOpen());
		}
	}
}
