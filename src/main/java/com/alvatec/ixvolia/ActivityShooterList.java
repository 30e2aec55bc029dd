/*
 * Shows the shooters of the current match (AppState.currentMatch) in a list with sticky group
 * headers, and lets the user sort, search, edit one shooter or edit many at once.
 * ShooterListAdapter keeps its own sorted copy of match.shooters, and that copy decides row
 * positions, group headers and the checked positions that the bulk editors act on. Every edit
 * changes the shared Shooter objects and calls match.updateShooter where it does so. It then
 * writes the match through saveMatch and redraws, either by resorting the copy or by rebuilding it
 * with updateData. The sort order and direction are kept in the "applicationPREFS" preferences.
 * The squad names and dates from the match schedule are loaded in the background and handed to the
 * adapter once they are ready.
 */
package com.alvatec.ixvolia;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Competitor;
import app.model.Division;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.ScheduleParser;
import app.model.Shooter;
import app.model.Squad;
import app.model.Stage;
import app.model.StageResult;

import app.base.AccessGate;
import app.base.CheckBoxTriStateAdapter;
import app.base.Comparators;
import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.base.SportData;
import app.base.SquadListAdapter;
import app.base.ShooterChoiceAdapter;

import app.util.NfcHelper;
import app.util.StageTextFormatter;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.MultiChoiceBaseAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the shooters of the current match, with sorting, filtering and bulk editing.
 */
public class ActivityShooterList extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Fills the whole row background when a shooter has its ifPrefix flag set. The field is public
	 * and static, so other classes can read or replace it for every list.
	 */
	public static int highlightColor = Color.parseColor("#F7AEAE");

	/**
	 * Adapter for shooter list.
	 *
	 */
	public final class ShooterListAdapter extends MultiChoiceBaseAdapter implements Filterable  {

		/**
		 * The adapter's own ordered copy of the shooters. Row positions, header positions and the
		 * checked item ids from getCheckedItems all index this list, not match.shooters, so code
		 * that needs the match index maps back with indexOf.
		 */
		public ArrayList<Shooter> shooters;
		public boolean editable;
		public boolean showCheckins;
		public boolean showCategories;
		/**
		 * Holds only the check-ins that have a non-black color, in the iteration order of the
		 * match's check-in set. Row text takes its color from here, and so do the check-in
		 * checkboxes.
		 */
		public LinkedHashMap<String, Integer> checkinColors = new LinkedHashMap<>();
		/**
		 * Squad numbers read from AppState for this match. The squad header shows the locked mark
		 * only for the squads in this set.
		 */
		public HashSet<Integer> lockedSquadIds;
		/**
		 * Stays empty until the background schedule task in onCreate delivers its map. Until then,
		 * squad headers use the plain numbered label.
		 */
		public Map<Integer,Squad> squadById = Collections.emptyMap();

		/**
		 * Copies and sorts the list at once, using the activity's sortOrder and ascending fields.
		 * Those fields must therefore be set before the adapter is built, as onCreate does. The
		 * saved state bundle goes to MultiChoiceBaseAdapter.
		 */
		public ShooterListAdapter(boolean editable, boolean showCheckins, boolean showCategories, ArrayList<Shooter> shooters, LinkedHashSet<String> checkins, HashMap<String, String> checkinColorStrs, HashSet<Integer> lockedSquadIds, Bundle savedInstanceState) {
			super(savedInstanceState);
			this.editable = editable;
			this.showCheckins = showCheckins;
			this.showCategories = showCategories;
			this.lockedSquadIds = lockedSquadIds;
			this.shooters = new ArrayList<Shooter>(shooters);
			Collections.sort(this.shooters, sortOrder.comparatorFor(AppState.currentMatch, null, ascending));
			for (String checkin : checkins) {
				int color = StageTextFormatter.parseHexColor(checkinColorStrs.get(checkin));
				// A color that parses to black is treated as no color. Such a check-in gets no
				// entry, so rows and checkboxes keep their default text color for it.
				if (color != Color.BLACK) {
					checkinColors.put(checkin, color);
				}
			}
		}

		@Override
		public String getActionModeTitle(int itemCount) {
			// The count is placed directly in front of the resource text. Three checked rows give
			// "3" followed by that text.
			return itemCount + getString(R.string.shooter_list_selected);
		}

		/**
		 * Counts the block of neighbours around pos that compare equal to key, and pos itself
		 * counts without being compared. The count is correct only while the list is sorted by a
		 * comparator that keeps equal items next to each other. Example: for groups [A,A,B,B,B]
		 * with pos 2 and key B, the forward scan adds indices 3 and 4, the backward scan stops at
		 * A, and the result is 3.
		 */
		public int countEqualRun(int pos, Shooter key, Comparator<Shooter> cmp) {
			int count = 1;
			for (int i = pos + 1; i < shooters.size() && cmp.compare(key, shooters.get(i)) == 0; ++i) {
				++count;
			}
			for (int i = pos - 1; i >= 0 && cmp.compare(key, shooters.get(i)) == 0; --i) {
				++count;
			}
			return count;
		}

		/**
		 * Unlike countEqualRun, the forward scan starts at pos, so pos is compared too and is
		 * checked only if it matches. The scans run both ways, so a header tap works from any
		 * position inside the group.
		 */
		public void selectEqualRun(int pos, Shooter key, Comparator<Shooter> cmp) {
			for (int i = pos; i < shooters.size() && cmp.compare(key, shooters.get(i)) == 0; ++i) {
				setItemChecked(i, true);
			}
			for (int i = pos - 1; i >= 0 && cmp.compare(key, shooters.get(i)) == 0; --i) {
				setItemChecked(i, true);
			}
		}

		@Override
		public long getHeaderId(final int pos) {
			if (ActivityShooterList.this.sortOrder == Comparators.squad) {
				int squad = this.shooters.get(pos).squad;
				// Squad 0 and negative squad numbers all map to header id 0, so they fall into one
				// unsquadded group.
				return (squad > 0) ? squad : 0L;
			} else if (ActivityShooterList.this.sortOrder == Comparators.division) {
				Shooter s = this.shooters.get(pos);
				// The division group uses the shooter's name field. The team group below uses
				// divisionName. Headers and bulk editors use the fields exactly as they are
				// written here.
				return StringUtils.isBlank(s.name) ? R.string.shooter_list_no_division : s.name.hashCode();
			} else if (ActivityShooterList.this.sortOrder == Comparators.clazz) {
				Shooter s = this.shooters.get(pos);
				return StringUtils.isBlank(s.classification) ? R.string.shooter_list_no_class : s.classification.hashCode();
			} else if (ActivityShooterList.this.sortOrder == Comparators.team) {
				Shooter s = this.shooters.get(pos);
				return StringUtils.isBlank(s.divisionName) ? R.string.shooter_list_no_team : s.divisionName.hashCode();
			} else if (ActivityShooterList.this.sortOrder == Comparators.country) {
				Shooter s = this.shooters.get(pos);
				return StringUtils.isBlank(s.country) ? R.string.shooter_list_no_country : s.country.hashCode();
			} else if (ActivityShooterList.this.sortOrder == Comparators.state) {
				Shooter s = this.shooters.get(pos);
				return StringUtils.isBlank(s.state) ? R.string.shooter_list_no_state : s.state.hashCode();
			} else {
				return 0L;
			}
		}

		@Override
		public View getHeaderView(final int pos, View convertView, ViewGroup parent) {
			Match match = AppState.currentMatch;
			// Each branch builds a probe Shooter that carries only the grouping field, plus empty
			// first and last names. It uses the probe with the matching comparator to count the
			// group for the title and to check the group when the header image is tapped.
			if (ActivityShooterList.this.sortOrder == Comparators.squad) {
				final Shooter key0 = this.shooters.get(pos);
				Squad squad;
				// Squad number 0 is looked up through getSquad(-2). Any other number comes from
				// the getSquads map, which can return null, and then the count and the lock mark
				// are left out.
				if (key0.squad == 0) {
					squad = match.getSquad(-2);
				} else {
					squad = match.getSquads().get(key0.squad);
				}
				StringBuilder sb = new StringBuilder();
				if (key0.squad > 0) {
					Squad si = this.squadById.get(key0.squad);
					// The schedule entry's own label is used if it has a name or a date. With
					// neither, or with no entry at all, the header shows the numbered label for
					// the squad.
					boolean squadLabelIsGeneric = si == null || StringUtils.isBlank(si.name);
					boolean squadDateIsGeneric = si == null || StringUtils.isBlank(si.date);
					if (squadLabelIsGeneric && squadDateIsGeneric) {
						sb.append(getString(R.string.shooter_list_squad_label, Integer.toString(key0.squad)));
					} else {
						sb.append(si.label());
					}
				} else {
					sb.append(getString(R.string.shooter_list_unsquadded));
				}
				if (squad != null) {
					// The count comes from the match squad's shooter list, not from the visible
					// rows. A search that hides part of a squad still shows the squad's full size
					// here.
					sb.append(" (").append(Integer.toString(squad.shooters.size())).append(")");
					if (this.lockedSquadIds.contains(squad.number)) {
						sb.append(getString(R.string.shooter_list_locked_squad));
					}
				}
				// The squad header's title already holds its count, so this probe is used only
				// when the header's select image is tapped.
				int squadNum = this.shooters.get(pos).squad;
				final Shooter key = new Shooter(0);
				key.squad = squadNum;
				key.firstName = "";
				key.lastName = "";
				return makeHeader(sb, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShooterListAdapter.this.selectEqualRun(pos, key, Shooter.bySquad);
					}
				});
			} else if (ActivityShooterList.this.sortOrder == Comparators.division) {
				final String div = this.shooters.get(pos).name;
				final Shooter key = new Shooter(0);
				key.name = div;
				key.firstName = "";
				key.lastName = "";
				final int count = countEqualRun(pos, key, Shooter.byDivision);
				// The title is the group value, or the "no division" text when it is blank, then
				// the group size in brackets. Example: five shooters named "Open" give "Open (5)".
				return makeHeader((StringUtils.isBlank(div) ? getContext().getString(R.string.shooter_list_no_division) : div) + " (" + count +")", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShooterListAdapter.this.selectEqualRun(pos, key, Shooter.byDivision);
					}
				});
			} else if (ActivityShooterList.this.sortOrder == Comparators.clazz) {
				final String cls = this.shooters.get(pos).classification;
				final Shooter key = new Shooter(0);
				key.classification = cls;
				key.firstName = "";
				key.lastName = "";
				final int count = countEqualRun(pos, key, Shooter.byClassDesc);
				return makeHeader((StringUtils.isBlank(cls) ? getContext().getString(R.string.shooter_list_no_class) : cls) + " (" + count + ")", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShooterListAdapter.this.selectEqualRun(pos, key, Shooter.byClassDesc);
					}
				});
			} else if (ActivityShooterList.this.sortOrder == Comparators.team) {
				final String div = this.shooters.get(pos).divisionName;
				final Shooter key = new Shooter(0);
				key.divisionName = div;
				key.firstName = "";
				key.lastName = "";
				// The team group is compared with Shooter.byName, and its probe carries only
				// divisionName, so the count covers neighbours that comparator judges equal.
				final int count = countEqualRun(pos, key, Shooter.byName);
				return makeHeader((StringUtils.isBlank(div) ? getContext().getString(R.string.shooter_list_no_team) : div) + " (" + count +")", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShooterListAdapter.this.selectEqualRun(pos, key, Shooter.byName);
					}
				});
			} else if (ActivityShooterList.this.sortOrder == Comparators.country) {
				final String div = this.shooters.get(pos).country;
				final Shooter key = new Shooter(0);
				key.country = div;
				key.firstName = "";
				key.lastName = "";
				final int count = countEqualRun(pos, key, Shooter.byCountry);
				return makeHeader((StringUtils.isBlank(div) ? getContext().getString(R.string.shooter_list_no_country) : div) + " (" + count +")", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShooterListAdapter.this.selectEqualRun(pos, key, Shooter.byCountry);
					}
				});
			} else if (ActivityShooterList.this.sortOrder == Comparators.state) {
				final String div = this.shooters.get(pos).state;
				final Shooter key = new Shooter(0);
				key.state = div;
				key.firstName = "";
				key.lastName = "";
				// The state group uses byCountryThenState, but its probe sets only state, so the
				// count and the selection depend on how that comparator treats the probe's
				// country.
				final int count = countEqualRun(pos, key, Shooter.byCountryThenState);
				return makeHeader((StringUtils.isBlank(div) ? getContext().getString(R.string.shooter_list_no_state) : div) + " (" + count + ")", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShooterListAdapter.this.selectEqualRun(pos, key, Shooter.byCountryThenState);
					}
				});
			} else {
				// Sort orders without groups still need a header view, so a 1-pixel-high empty
				// TextView keeps the header from taking up space.
				TextView dummy = new TextView(ActivityShooterList.this);
				dummy.setHeight(1);
				return dummy;
			}
		}

		/**
		 * Child 0 of the inflated layout is the title, and child 1 is the image. The image is
		 * shown and wired only when a listener is given. The layout is inflated without a parent
		 * on every call, so header views are never reused.
		 */
		public LinearLayout makeHeader(CharSequence text, View.OnClickListener click) {
			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.shooter_list_header, null);
			TextView tv = (TextView) ll.getChildAt(0);
			tv.setText(text);
			if (click != null) {
				ImageView img = (ImageView) ll.getChildAt(1);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(click);
			}
			return ll;
		}

		@Override
		public View getViewImpl(int pos, View convertView, ViewGroup parent) {
			// Builds a fresh row on every call and never reuses convertView. This lets the bind
			// methods add their checkboxes without first removing old ones.
			final Shooter key =  this.shooters.get(pos);
			final View row;
			final TextView mainColor;
			final TextView mainLabel;
			final TextView leftLabel;
			final TextView rightLabel;

			row = ActivityShooterList.this.getLayoutInflater().inflate(R.layout.shooter_list_item, parent, false);

			// On Nook devices in squad order, rows 9, 18, 27 and so on get 25 extra pixels of top
			// padding. Row 0 is left out by the pos != 0 test.
			if (DisplayUtils.isNookDevice()) {
				if (ActivityShooterList.this.sortOrder == Comparators.squad) {
					if (pos != 0 && pos % 9 == 0) {
						int paddingTop = row.getPaddingTop();
						int paddingBottom = row.getPaddingBottom();
						row.setPadding(row.getPaddingLeft(), paddingTop + 25, row.getPaddingRight(), paddingBottom);
					}
				}
			}

			mainColor = (TextView) row.findViewById(ViewIds.mainColor);
			final Match match = AppState.currentMatch;
			final MatchType matchType = match.type;
			// The per-row menu button stays hidden for Mixed and Combined matches. For those types
			// no ShooterMenuListener is attached.
			if (matchType != MatchType.Mixed) {
				if (matchType != MatchType.Combined) {
					View button1 = row.findViewById(ViewIds.menuButton);
					button1.setVisibility(View.VISIBLE);
					button1.setOnClickListener(new ShooterMenuListener(key));
				}
			}

			bindCategories(row, match, key);
			bindCheckins(row, match, key);

			ArrayList<Stage> stages = match.getStages();
			// The code uses counts like this: index 0 is stages completed, 1 is total hits shown
			// as a red badge, 2 is warnings and 3 is penalties.
			int[] counts = key.sumCounts(stages, match);
			String display = key.buildLabel(matchType, match.nameFormat);

			// The left label joins the NFC mark, the squad label and the walk-in label with two
			// spaces. The stage, warning and penalty figures join with "; ". Example: a shooter
			// with an NFC id in squad 4 who has done 2 of 6 stages shows "NFC", two spaces, the
			// squad label, then "; " and the stages label.
			String siInfo = "";
			if (key.properties != null && key.properties.containsKey("nfc_id")) {
				siInfo += "NFC";
			}
			if (key.squad > 0) {
				if (siInfo.length() > 0) {
					siInfo += "  ";
				}
				siInfo += getString(R.string.shooter_list_squad_label, Integer.toString(key.squad));
			}
			if (key.walk) {
				if (siInfo.length() > 0) {
					siInfo += "  ";
				}
				siInfo += getString(R.string.shooter_list_walkin_label);
			}

			if (key.ifPrefix) {
				row.setBackgroundColor(highlightColor);
			}

			// Deleted is checked before disqualified, and both replace the progress figures with a
			// text prefix and the deleted color bar. The stage, warning and penalty figures show
			// only for active shooters.
			if (key.deleted) {
				display = getString(R.string.shooter_list_del_label) + display;
				mainColor.setBackgroundColor(AccessGate.deletedColor);
			} else if (key.disqualifiedFlag) {
				display = getString(R.string.shooter_list_dq_label) + display;
				mainColor.setBackgroundColor(AccessGate.deletedColor);
			} else {
				int shooterStagesComplete = counts[0];
				if (shooterStagesComplete > 0) {
					if (siInfo.length() > 0) {
						siInfo += "; ";
					}
					siInfo += getString(R.string.shooter_list_stages_label, Integer.toString(shooterStagesComplete), Integer.toString(stages.size()));
				}
				int shooterWarnings = counts[2];
				if (shooterWarnings > 0) {
					if (siInfo.length() > 0) {
						siInfo += "; ";
					}
					siInfo += "Warns:" + shooterWarnings;
				}
				int shooterPenalties = counts[3];
				if (shooterPenalties > 0) {
					if (siInfo.length() > 0) {
						siInfo += "; ";
					}
					siInfo += "Apens:" + shooterPenalties;
				}
				// The bar is green when every stage is done, red when some are done and white when
				// none are. A match with no stages gives 0 == 0, so every active shooter shows
				// green.
				if (shooterStagesComplete == stages.size()) {
					mainColor.setBackgroundColor(Color.GREEN);
				} else if (shooterStagesComplete > 0) {
					mainColor.setBackgroundColor(Color.RED);
				} else {
					mainColor.setBackgroundColor(Color.WHITE);
				}
			}

			SpannableStringBuilder displayText = new SpannableStringBuilder(display);
			// A black result means no tag matched a colored check-in, so the name keeps the
			// default color.
			int textColor = StageTextFormatter.firstMatchingColor(this.checkinColors, key.tags);
			if (textColor != Color.BLACK) {
				displayText.setSpan(new ForegroundColorSpan(textColor), 0, displayText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			StageTextFormatter.appendShooterInfo(displayText, key, match);
			// Country and state are joined with a dash, as in "US-TX". When the country is blank,
			// the state alone follows a single space.
			if (!StringUtils.isBlank(key.country)) {
				displayText.append(' ').append(key.country);
				if (!StringUtils.isBlank(key.state)) {
					displayText.append('-').append(key.state);
				}
			} else if (!StringUtils.isBlank(key.state)) {
				displayText.append(' ').append(key.state);
			}

			SpannableStringBuilder finalInfo = new SpannableStringBuilder();
			if (!StringUtils.isBlank(key.memberId)) {
				finalInfo.append(key.memberId);
			}
			// The place is shown only in USPSA_Pistol matches and only when it is neither -1 nor
			// 0. It is joined to the member id with " / ".
			if ((matchType == MatchType.USPSA_Pistol) && key.place != -1 && key.place != 0) {
				if (finalInfo.length() != 0) {
					finalInfo.append(" / ");
				}
				finalInfo.append(Integer.toString(key.place));
			}
			String cls = key.classification;
			// The classification is added after a space even when finalInfo is still empty, so the
			// right label then starts with a space.
			if (cls != null && cls.length() > 0) {
				finalInfo.append(' ').append(key.classification);
			}
			int totalHits = counts[1];
			if (totalHits > 0) {
				// The span starts one past the current length, which skips the first of the two
				// added spaces. Example: finalInfo "A123" has length 4; appending "  7 " makes the
				// length 8, and the red, white and bold spans cover indices 5 to 8, which is " 7
				// ".
				int spanStart = finalInfo.length() + 1;
				finalInfo.append("  ").append(Integer.toString(totalHits)).append(' ');
				finalInfo.setSpan(new BackgroundColorSpan(Color.RED), spanStart, finalInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				finalInfo.setSpan(new ForegroundColorSpan(Color.WHITE), spanStart, finalInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				finalInfo.setSpan(new StyleSpan(Typeface.BOLD), spanStart, finalInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			mainLabel = (TextView) row.findViewById(ViewIds.mainLabel);
			leftLabel = (TextView) row.findViewById(ViewIds.leftLabel);
			rightLabel = (TextView) row.findViewById(ViewIds.rightLabel);

			mainLabel.setText(displayText);
			leftLabel.setText(siInfo);
			rightLabel.setText(finalInfo);
			return row;
		}

		/**
		 * Fills the row's category checkboxes, or hides them when categories are not shown.
		 *
		 * @param row A LinearLayout that contains the checkins and categories, among other things.
		 */
		public void bindCategories(View row, final Match match, final Shooter key) {
			// Shows the categories only when the user turned them on and the match defines at
			// least one category. A hidden layout gets no checkboxes at all.
			boolean visible = this.showCategories && !match.categories.isEmpty();
			ViewGroup categoriesLayout = (ViewGroup) row.findViewById(ViewIds.categoriesLayout);
			categoriesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (!visible) {
				return;
			}
			for (final String category : match.categories) {
				CheckBox box = new CheckBox(ActivityShooterList.this);
				box.setText(category);
				box.setChecked(key.isInCategory(category));
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// While the action mode is active, a tap is undone at once, so rows cannot
						// be edited while shooters are selected for a bulk edit.
						if (ShooterListAdapter.this.actionModeActive) {
							buttonView.setChecked(!isChecked);
						} else {
							if (isChecked) {
								key.addCategory(category);
							} else {
								key.removeCategory(category);
							}
							// Each toggle stamps createdAt, hands the shooter back to the match by
							// its key and saves the whole match at once. A failed save shows a
							// toast through saveMatch, and the change stays in memory.
							key.createdAt = StringUtils.nowTimestamp();
							match.updateShooter(key, key.getKey());
							saveMatch();
						}
						// Runs in both branches, so the list redraws even after a tap was undone.
						// The rows are rebuilt from the Shooter object the listener captured.
						notifyDataSetChanged();
					}
				});
				categoriesLayout.addView(box);
			}
		}

		/**
		 * Fills the row's checkin checkboxes, or hides them when checkins are not shown.
		 *
		 * @param row A LinearLayout that contains the checkins and categories, among other things.
		 */
		public void bindCheckins(View row, final Match match, final Shooter key) {
			// Works like bindCategories, but on the shooter's tags. Each box also takes its
			// check-in's color when checkinColors holds one.
			boolean visible = this.showCheckins && !match.checkins.isEmpty();
			ViewGroup checkinsLayout = (ViewGroup) row.findViewById(ViewIds.checkinsLayout);
			checkinsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (!visible) {
				return;
			}
			for (final String checkin : match.checkins) {
				CheckBox box = new CheckBox(ActivityShooterList.this);
				box.setText(checkin);
				box.setChecked(key.hasTag(checkin));
				Integer color = this.checkinColors.get(checkin);
				if (color != null) {
					box.setTextColor(color);
				}
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (ShooterListAdapter.this.actionModeActive) {
							buttonView.setChecked(!isChecked);
						} else {
							if (isChecked) {
								key.addTag(checkin);
							} else {
								key.removeTag(checkin);
							}
							// Check-in toggles stamp createdAt here. The bulk check-in editor
							// stamps tagsUpdated as well.
							key.createdAt = StringUtils.nowTimestamp();
							match.updateShooter(key, key.getKey());
							saveMatch();
						}
						notifyDataSetChanged();
					}
				});
				checkinsLayout.addView(box);
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return this.shooters.size();
		}

		/**
		 * Replaces the list with a fresh full copy of the given shooters. Any search result that
		 * was showing is dropped; onActivityResult applies the query again after calling this.
		 * resort also clears the selection. The check-in colors are then rebuilt from the given
		 * color strings.
		 */
		public void updateData(ArrayList<Shooter> shooters, LinkedHashSet<String> checkins, HashMap<String, String> checkinColors, HashSet<Integer> lockedSquadIds, boolean showCheckins, boolean showCategories) {
			this.lockedSquadIds = lockedSquadIds;
			this.showCheckins = showCheckins;
			this.showCategories = showCategories;
			this.shooters = new ArrayList<Shooter>(shooters);
			resort();
			this.checkinColors = new LinkedHashMap<String, Integer>();
			for (String checkin : checkins) {
				int color = StageTextFormatter.parseHexColor(checkinColors.get(checkin));
				if (color != Color.BLACK) {
					this.checkinColors.put(checkin, color);
				}
			}
		}

		/**
		 * Created on first use and reused afterwards, so the search box and the other callers
		 * share one Filter.
		 */
		private Filter filter;

		@Override
		public Filter getFilter() {
			if (filter == null)
			filter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// When the results carry no list, the adapter falls back to an unsorted copy
					// of every shooter in the match.
					ArrayList<Shooter> list = (ArrayList<Shooter>) results.values;
					if (list == null) {
						list = new ArrayList<Shooter>(AppState.currentMatch.shooters);
					}
					ShooterListAdapter.this.shooters = list;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// android.widget.Filter runs this method on a worker thread and publishResults
					// on the UI thread. This method reads the current match's shooter list from
					// the worker thread.
					Match scores = AppState.currentMatch;
					ArrayList<Shooter> shooters = scores.shooters;
					// A query that gives no parsed filter, for example an empty one, keeps every
					// shooter. Either way the result is sorted in the current order before it is
					// published.
					Shooter.Filter filt = Shooter.parseFilter(constraint.toString());
					ArrayList<Shooter> newShooters;
					if (filt == null) {
						newShooters = new ArrayList<Shooter>(shooters);
					} else {
						newShooters = filt.selectMatches(shooters, scores, scores.getStages());
					}
					Collections.sort(newShooters, sortOrder.comparatorFor(scores, null, ascending));
					FilterResults results = new FilterResults();
					results.values = newShooters;
					results.count = newShooters.size();

					return results;
				}
			};
			return filter;
		}

		/**
		 * The checked positions are taken when the menu item is tapped and are used in the confirm
		 * handler. The dialog cannot be cancelled by a touch outside it, so only Yes or No closes
		 * it.
		 */
		public boolean deleteSelected(final ActionMode mode){
			final Set<Long> checked = getCheckedItems();
			if (!checked.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityShooterList.this);
				builder.setTitle(R.string.shooter_list_delete_shooters);
				builder.setMessage(getString(R.string.shooter_list_delete_selected, Integer.toString(checked.size())));
	            builder.setCancelable(false);
	            builder.setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						Match match = AppState.currentMatch;
						// While the match is being created, the shooters are removed from the
						// match. Otherwise they are only marked deleted with a new lastUpdated
						// stamp, and ones already deleted are skipped.
						boolean creating = AppState.isMatchCreationMode(match.id);
						for (Long pos : checked) {
							// Skips positions that no longer exist in the adapter list.
							if (pos.intValue() < shooters.size() && !shooters.isEmpty()) {
								Shooter shooter = shooters.get(pos.intValue());
								if (shooter != null) {
									if (creating) {
										match.removeShooter(shooter);
									} else if (!shooter.deleted) {
										shooter.deleted = true;
										shooter.lastUpdated = StringUtils.nowTimestamp();
										match.updateShooter(shooter, shooter.getKey());
									}
								}
							}
						}
						saveMatch();
						ActivityShooterList.this.updateAddButtonText();
						// Rebuilds from match.shooters, so shooters removed in creation mode
						// disappear and any search result is replaced by the full list.
						ShooterListAdapter.this.updateData(match.shooters, match.checkins, match.checkinColors, ShooterListAdapter.this.lockedSquadIds, ShooterListAdapter.this.showCheckins, ShooterListAdapter.this.showCategories);
						mode.finish();
					}
	            });
	            builder.setNegativeButton(R.string.dialogs_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
                AlertDialog alert = builder.create();
                alert.show();
			}
			return true;
		}

		/**
		 * Clears the deleted flag only on shooters that have it. The Shooter objects are the ones
		 * the adapter already holds, so a redraw is enough and the list is not rebuilt.
		 */
		public boolean undeleteSelected(final ActionMode mode){
			final Set<Long> checked = getCheckedItems();
			if (!checked.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityShooterList.this);
				builder.setTitle(R.string.shooter_list_undelete_shooters);
				builder.setMessage(getString(R.string.shooter_list_undelete_selected, Integer.toString(checked.size())));
	            builder.setCancelable(false);
	            builder.setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						for (Long pos : checked) {
							if (pos.intValue() < shooters.size() && !shooters.isEmpty()) {
								Shooter shooter = shooters.get(pos.intValue());
								if (shooter != null && shooter.deleted) {
									shooter.deleted = false;
									shooter.lastUpdated = StringUtils.nowTimestamp();
									AppState.currentMatch.updateShooter(shooter, shooter.getKey());
								}
							}
						}
						saveMatch();
						ActivityShooterList.this.updateAddButtonText();
						// Goes through the activity's adapter field rather than this. After
						// onRestoreInstanceState builds a new adapter, these can be different
						// objects.
						ActivityShooterList.this.shooterAdapter.notifyDataSetChanged();
						mode.finish();
					}
	            });
	            builder.setNegativeButton(R.string.dialogs_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
                AlertDialog alert = builder.create();
                alert.show();
			}
			return true;
		}

		/**
		 * Shows the match's squads in a dialog. When the list is not editable, the item listener
		 * is null, so tapping a squad assigns nothing and only OK closes the dialog.
		 */
		public void selectSquad(final ActionMode mode){
			final Match match = AppState.currentMatch;
			final SquadListAdapter squadAdapter = new SquadListAdapter(ActivityShooterList.this, match, new HashSet<>(), true, true, true, shooterAdapter.squadById);
			DialogInterface.OnClickListener listener = !this.editable ? null : new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										final Set<Long> checked = getCheckedItems();
										if (!checked.isEmpty() && !shooters.isEmpty()) {
											// which is the tapped row of the squad dialog, so it
											// indexes squadAdapter.squads, not the shooter list.
											int squadId = squadAdapter.squads.get(which).number;
											for (Long pos : checked) {
												if (pos.intValue() < shooters.size()) {
													Shooter shooter = shooters.get(pos.intValue());
													// Sets squadUpdated and createdAt from separate
													// calls to nowTimestamp, so the two stamps can
													// differ slightly.
													shooter.squad = squadId;
													shooter.squadUpdated = StringUtils.nowTimestamp();
													shooter.createdAt = StringUtils.nowTimestamp();
													AppState.currentMatch.updateShooter(shooter, shooter.getKey());
												}
											}
											saveMatch();
											// The selection must be cleared before resort changes
											// the order. Otherwise the checked positions would
											// point at different shooters after sorting.
											shooterListView.getWrappedList().clearChoices();
											resort();
										}
										mode.finish();
									}
								};
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityShooterList.this).setTitle(R.string.shooter_list_match_squads)
			                        .setPositiveButton(R.string.dialogs_ok, null)
			                        .setCancelable(true)
			                        .setAdapter(squadAdapter, listener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * The chosen radio text goes into each shooter's name field. The division object is
		 * replaced with the match default for that name only when the current one is missing or
		 * not eligible for it. Example: a shooter whose division is not eligible for the chosen
		 * name gets getDefaultPowerFactor of that name, stamped with the same time as nameUpdated.
		 */
		public void selectDivision(final ActionMode mode){
			final Match match = AppState.currentMatch;
			Dialog dialog = Dialogs.createRadioDialogFromCollection(
			        ActivityShooterList.this, 
			        null, 
			        match.divisions, 
			        "", 
			        new View.OnClickListener() {
			            public void onClick(View v) {
			            	final Set<Long> checked = getCheckedItems();
							if (!checked.isEmpty() && !shooters.isEmpty()) {
								String divName = ((RadioButton)v).getText().toString();
								for (Long pos : checked) {
									Shooter shooter = shooters.get(pos.intValue());
									shooter.name = divName;
									shooter.nameUpdated = StringUtils.nowTimestamp();
									if (shooter.division == null || !shooter.division.isEligible(divName, match.nameFormat)) {
										shooter.division = match.getDefaultPowerFactor(divName);
										shooter.divisionUpdated = shooter.nameUpdated;
									}
									shooter.createdAt = shooter.nameUpdated;
									match.updateShooter(shooter, shooter.getKey());
								}
								saveMatch();
								shooterListView.getWrappedList().clearChoices();
								resort();
							}
							mode.finish();
						}
		        });
			dialog.show();
		}


		/**
		 * The options come from match.getNames(). A shooter is changed only if the found division
		 * is eligible for that shooter's name. Others keep their division, and nothing is applied
		 * when findDivision returns null.
		 */
		public void selectPf(final ActionMode mode){
			final Match match = AppState.currentMatch;
			Dialog dialog = Dialogs.createRadioDialogFromCollection(
			        ActivityShooterList.this, 
			        null, 
			        match.getNames(), 
			        "", 
			        new View.OnClickListener() {
			            public void onClick(View v) {
			            	String divName = ((RadioButton)v).getText().toString();
			            	Division div = match.findDivision(divName);
			            	final Set<Long> checked = getCheckedItems();
							if (div != null && !checked.isEmpty() && !shooters.isEmpty()) {
								for (Long pos : checked) {
									Shooter shooter = shooters.get(pos.intValue());
									if (div.isEligible(shooter.name, match.nameFormat)) {
										shooter.division = div;
										shooter.divisionUpdated = StringUtils.nowTimestamp();
									}
								}
								saveMatch();
								shooterListView.getWrappedList().clearChoices();
								resort();
							}
							mode.finish();
						}
		        });
			dialog.show();
		}
		/**
		 * Writes the classification and stamps memberIdUpdated and createdAt on every checked
		 * shooter.
		 */
		public void selectClass(final ActionMode mode){
            Match match = AppState.currentMatch;
			Dialog dialog = Dialogs.createRadioDialogFromCollection(
			        ActivityShooterList.this, 
			        null, 
			        match.classes, 
			        "", 
			        new View.OnClickListener() {
			            public void onClick(View v) {
			            	final Set<Long> checked = getCheckedItems();
							if (!checked.isEmpty() && !shooters.isEmpty()) {
								String cls = ((RadioButton)v).getText().toString();
								for (Long pos : checked) {
									Shooter shooter = shooters.get(pos.intValue());
									shooter.classification = cls;
									shooter.memberIdUpdated = StringUtils.nowTimestamp();
									shooter.createdAt = StringUtils.nowTimestamp();
									AppState.currentMatch.updateShooter(shooter, shooter.getKey());
								}
								saveMatch();
								shooterListView.getWrappedList().clearChoices();
								resort();
							}
							mode.finish();
						}
			        });
			dialog.show();
		}


		/**
		 * Pre-fills the box with the first non-blank team among the checked shooters, in the set's
		 * iteration order. On confirm, the text goes to every shooter checked at that moment, so
		 * an empty box clears their team.
		 */
		public void selectTeam(final ActionMode mode){
		    final Set<Long> checked = getCheckedItems();
		    if (!checked.isEmpty()) {
			    final EditText input = new EditText(ActivityShooterList.this);
			    input.setHint(R.string.shooter_edit_team_hint);
			    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    input.setSingleLine(true);
			    for (Long idx: checked) {
				    Shooter s = shooters.get(idx.intValue());
				    if (!StringUtils.isBlank(s.divisionName)) {
					    input.setText(s.divisionName);
					    break;
				    }
			    }
	            AlertDialog dialog = new AlertDialog.Builder(ActivityShooterList.this)
	            .setTitle(R.string.shooter_list_select_team)
	            .setView(input)
	            .setNegativeButton(R.string.dialogs_cancel, null)
	            .setPositiveButton(R.string.shooter_list_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String team = input.getText().toString();
						for (Long idx: getCheckedItems()) {
							Shooter s = shooters.get(idx.intValue());
							s.divisionName = team;
							s.memberIdUpdated = StringUtils.nowTimestamp();
							s.createdAt = StringUtils.nowTimestamp();
							AppState.currentMatch.updateShooter(s, s.getKey());
						}
						saveMatch();
				        shooterListView.getWrappedList().clearChoices();
				        resort();
						mode.finish();
					}
	            }).create();
	            dialog.show();
			    // The focus listener is attached after show because it uses the dialog's window.
			    // When the box gains focus, the soft keyboard is forced visible.
			    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    public void onFocusChange(View v, boolean hasFocus) {
					    if (hasFocus) {
						    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					    }
				    }
			    });
				input.requestFocus();
		    }
        }


		/**
		 * Works like selectTeam, but on the country field. The input is written exactly as typed,
		 * so an empty box clears the country.
		 */
		public void selectCountry(final ActionMode mode){
		    final Set<Long> checked = getCheckedItems();
		    if (!checked.isEmpty()) {
			    final EditText input = new EditText(ActivityShooterList.this);
			    input.setHint(R.string.shooter_edit_country_hint);
			    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    input.setSingleLine(true);
			    for (Long idx: checked) {
				    Shooter s = shooters.get(idx.intValue());
				    if (!StringUtils.isBlank(s.country)) {
					    input.setText(s.country);
					    break;
				    }
			    }
	            AlertDialog dialog = new AlertDialog.Builder(ActivityShooterList.this)
	            .setTitle(R.string.shooter_list_select_country)
	            .setView(input)
	            .setNegativeButton(R.string.dialogs_cancel, null)
	            .setPositiveButton(R.string.shooter_list_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String country = input.getText().toString();
						for (Long idx: getCheckedItems()) {
							Shooter s = shooters.get(idx.intValue());
							s.country = country;
							s.memberIdUpdated = StringUtils.nowTimestamp();
							s.createdAt = StringUtils.nowTimestamp();
							AppState.currentMatch.updateShooter(s, s.getKey());
						}
						saveMatch();
				        shooterListView.getWrappedList().clearChoices();
				        resort();
				        mode.finish();
					}
	            }).create();
	            dialog.show();
			    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    public void onFocusChange(View v, boolean hasFocus) {
					    if (hasFocus) {
						    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					    }
				    }
			    });
			    input.requestFocus();
		    }
        }

		/**
		 * Works like selectCountry, but on the state field.
		 */
		public void selectState(final ActionMode mode){
		    final Set<Long> checked = getCheckedItems();
		    if (!checked.isEmpty()) {
			    final EditText input = new EditText(ActivityShooterList.this);
			    input.setHint(R.string.shooter_edit_state_hint);
			    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    input.setSingleLine(true);
			    for (Long idx: checked) {
				    Shooter s = shooters.get(idx.intValue());
				    if (!StringUtils.isBlank(s.state)) {
					    input.setText(s.state);
					    break;
				    }
			    }
	            AlertDialog dialog = new AlertDialog.Builder(ActivityShooterList.this)
	            .setTitle(R.string.shooter_list_select_state)
	            .setView(input)
	            .setNegativeButton(R.string.dialogs_cancel, null)
	            .setPositiveButton(R.string.shooter_list_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String state = input.getText().toString();
						for (Long idx: getCheckedItems()) {
							Shooter s = shooters.get(idx.intValue());
							s.state = state;
							s.memberIdUpdated = StringUtils.nowTimestamp();
							s.createdAt = StringUtils.nowTimestamp();
							AppState.currentMatch.updateShooter(s, s.getKey());
						}
						saveMatch();
				        shooterListView.getWrappedList().clearChoices();
				        resort();
				        mode.finish();
					}
	            }).create();
	            dialog.show();
			    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    public void onFocusChange(View v, boolean hasFocus) {
					    if (hasFocus) {
						    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					    }
				    }
			    });
			    input.requestFocus();
		    }
        }


		/**
		 * Does nothing when no shooter is checked, so the dialog below always has at least one
		 * shooter to compute its states from.
		 */
		public void selectCategories(final ActionMode mode){
            final Set<Long> checked = getCheckedItems();
            if (checked.isEmpty()) {
	            return;
            }
            final Match match = AppState.currentMatch;
			final CharSequence[] categories = match.categories.toArray(new CharSequence[match.categories.size()]);
			// per category: 1 = all selected shooters have it, 0 = none, -1 = mixed
			final int[] state = new int[categories.length];
			// For each category, adds +1 per checked shooter in it and -1 per shooter not in it.
			// The total equals the checked count only when all shooters are in it, and its
			// negative only when none are.
			for (Long pos : checked) {
				Shooter shooter = shooters.get(pos.intValue());
				for (int j = 0; j < categories.length; ++j) {
					boolean checkbox = shooter.isInCategory(categories[j].toString());
					state[j] += checkbox ? 1 : -1;
				}
			}
			// Example: with 3 shooters checked, a category held by 2 sums to 1, which is neither 3
			// nor -3, so it becomes -1 (mixed). A category held by all 3 sums to 3 and becomes 1.
			for (int i = 0; i < categories.length; ++i) {
				if (state[i] == checked.size()) {
					state[i] = 1;
				} else if (state[i] == -checked.size()) {
					state[i] = 0;
				} else {
					state[i] = -1;
				}
			}
			AlertDialog dialog = new AlertDialog.Builder(ActivityShooterList.this)
			        .setTitle(R.string.shooter_list_select_categories)
			        .setAdapter(new CheckBoxTriStateAdapter(ActivityShooterList.this, categories, state), null)
			        .setNegativeButton(R.string.dialogs_cancel, null)
			        .setPositiveButton(R.string.shooter_list_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean updated = false;
							for (int i = 0; i < state.length; ++i) {
								String category = categories[i].toString();
								// 0 removes the category from every checked shooter, 1 adds it to
								// all of them, and any other value, such as a category left mixed,
								// leaves every shooter as it was.
								if (state[i] == 0) {
									for (Long pos : checked) {
										if (pos.intValue() < shooters.size() && !shooters.isEmpty()) {
											Shooter shooter = shooters.get(pos.intValue());
											shooter.removeCategory(category);
											shooter.notesUpdated = StringUtils.nowTimestamp();
											shooter.memberIdUpdated = shooter.notesUpdated;
											shooter.createdAt = shooter.notesUpdated;
											match.updateShooter(shooter, shooter.getKey());
											updated = true;
										}
									}
								} else if (state[i] == 1) {
									for (Long pos : checked) {
										if (pos.intValue() < shooters.size() && !shooters.isEmpty()) {
											Shooter shooter = shooters.get(pos.intValue());
											shooter.addCategory(category);
											shooter.notesUpdated = StringUtils.nowTimestamp();
											shooter.memberIdUpdated = shooter.notesUpdated;
											shooter.createdAt = shooter.notesUpdated;
											match.updateShooter(shooter, shooter.getKey());
											updated = true;
										}
									}
								}
							}
							// The match is saved only if at least one shooter changed. The
							// selection is still cleared and the list resorted in either case.
							if (updated) {
								saveMatch();
							}
							shooterListView.getWrappedList().clearChoices();
							resort();
							mode.finish();
						}
			        }).create();
			dialog.show();
		}

		/**
		 * The dialog starts with every check-in unchecked. On OK, each checked shooter's tags are
		 * replaced by exactly the chosen check-ins, so confirming with nothing chosen clears all
		 * their tags.
		 */
		public void editCheckins(final ActionMode mode){
			final Match match = AppState.currentMatch;
			final CharSequence[] checkins = match.checkins.toArray(new CharSequence[match.checkins.size()]);
			final boolean[] state = new boolean[checkins.length];
			AlertDialog dialog = new AlertDialog.Builder(ActivityShooterList.this)
			        .setTitle(R.string.shooter_list_select_checkins)
			        .setMultiChoiceItems(checkins, null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							state[which] = isChecked;
						}
			        })
			        .setNegativeButton(R.string.dialogs_cancel, null)
			        .setPositiveButton(R.string.shooter_list_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Set<Long> checked = getCheckedItems();
							if (!checked.isEmpty() && !shooters.isEmpty()) {
								ArrayList<String> newCheckins = new ArrayList<String>();
								for (int i = 0; i < checkins.length; ++i) {
									if (state[i]) {
										newCheckins.add(checkins[i].toString());
									}
								}
								for (Long pos : checked) {
									Shooter shooter = shooters.get(pos.intValue());
									// Each shooter gets its own new set. A shared set would tie
									// the shooters' tags together for later single edits.
									shooter.tags = new LinkedHashSet<String>(newCheckins);
									shooter.tagsUpdated = StringUtils.nowTimestamp();
									shooter.createdAt = StringUtils.nowTimestamp();
									match.updateShooter(shooter, shooter.getKey());
								}
								saveMatch();
								shooterListView.getWrappedList().clearChoices();
								resort();
							}
							mode.finish();
						}
			        }).create();
			dialog.show();
		}

		/**
		 * Only the squad, delete and undelete items return true. Every other item returns false
		 * after opening its dialog, or after checking every row in the case of select-all.
		 */
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			if (ViewIds.menu_squad == item.getItemId()) {
				selectSquad(mode);
				return true;
			} else if (ViewIds.menu_division == item.getItemId()) {
				selectDivision(mode);
			} else if (ViewIds.menu_pf == item.getItemId()) {
				selectPf(mode);
			} else if (ViewIds.menu_class == item.getItemId()) {
				selectClass(mode);
			} else if (ViewIds.menu_categories == item.getItemId()) {
				selectCategories(mode);
			} else if (ViewIds.menu_checkins == item.getItemId()) {
				editCheckins(mode);
			} else if (ViewIds.menu_teams == item.getItemId()) {
				selectTeam(mode);
			} else if (ViewIds.menu_country == item.getItemId()) {
				selectCountry(mode);
			} else if (ViewIds.menu_state == item.getItemId()) {
				selectState(mode);
			} else if (ViewIds.menu_delete == item.getItemId()) {
				return deleteSelected(mode);
			} else if (ViewIds.menu_undelete == item.getItemId()) {
				return undeleteSelected(mode);
			} else if (ViewIds.menu_select_all == item.getItemId()) {
				for (int i = 0; i < this.shooters.size(); ++i) {
					setItemChecked(i, true);
				}
			}
			return false;
		}

		/**
		 * Set while the selection action mode is open. The row checkboxes read it to refuse edits
		 * during that time.
		 */
		public boolean actionModeActive = false;
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.actionModeActive = true;
			if (this.editable) {
				MenuItem squadMenu = menu.add(0, ViewIds.menu_squad, 0, R.string.shooter_list_squad_menu);
				// The squad item shows as an action unless the list is sorted by division or
				// class. In those sorts the division or class item is shown instead.
				squadMenu.setShowAsAction(ActivityShooterList.this.sortOrder != Comparators.division && ActivityShooterList.this.sortOrder != Comparators.clazz ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
				Match match = AppState.currentMatch;
				if (!match.divisions.isEmpty()) {
					MenuItem mi = menu.add(0, ViewIds.menu_division, 0, R.string.shooter_list_division_menu);
					mi.setShowAsAction(ActivityShooterList.this.sortOrder != Comparators.division ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
				if (match.type == MatchType.USPSA_Pistol) {
					MenuItem mi = menu.add(0, ViewIds.menu_pf, 0, R.string.shooter_list_pf_menu);
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				if (!match.classes.isEmpty()) {
					MenuItem mi = menu.add(0, ViewIds.menu_class, 0, R.string.shooter_list_class_menu);
					mi.setShowAsAction(ActivityShooterList.this.sortOrder != Comparators.clazz ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
				if (!match.categories.isEmpty()) {
					MenuItem mi = menu.add(0, ViewIds.menu_categories, 0, R.string.shooter_list_categories_menu);
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				if (!match.checkins.isEmpty()) {
					MenuItem mi = menu.add(0, ViewIds.menu_checkins, 0, R.string.shooter_list_checkins_menu);
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				if (match.teamSize != null && match.teamSize > 0) {
					menu.add(0, ViewIds.menu_teams, 0, R.string.shooter_edit_team_hint).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				menu.add(0, ViewIds.menu_country, 0, R.string.shooter_list_country_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, ViewIds.menu_state, 0, R.string.shooter_list_state_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, ViewIds.menu_delete, 0, R.string.shooter_list_delete_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, ViewIds.menu_undelete, 0, R.string.shooter_list_undelete_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			menu.add(0, ViewIds.menu_select_all, 0, R.string.shooter_list_select_all_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu never changes after onCreateActionMode built it.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			super.onDestroyActionMode(mode);
			// Runs after the base class has handled the end of the action mode, and unlocks the
			// row checkboxes.
			this.actionModeActive = false;
		}

		/**
		 * Sorts the list as it now stands, so a search result stays filtered and is only
		 * reordered. Checked positions are cleared first, since after the sort they would point at
		 * other shooters.
		 */
		public void resort() {
            shooterListView.getWrappedList().clearChoices();
			Collections.sort(ShooterListAdapter.this.shooters, sortOrder.comparatorFor(AppState.currentMatch, null, ascending));
			notifyDataSetChanged();
		}
	}

	/**
	 * Create the sort dialog.
	 */
	@SuppressWarnings("deprecation")
	public Dialog showSortDialog() {
		
		final AlertDialog dialog = (new AlertDialog.Builder(ActivityShooterList.this)).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

        dialog.setTitle(getString(R.string.shooter_list_set_sort_order));
		
    	int black = Color.BLACK;
    	
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        4);

		int outerPadding = 10;
		int outerPadding2 = 5;
		LinearLayout scroll = new LinearLayout(ActivityShooterList.this);
		scroll.setOrientation(LinearLayout.VERTICAL);
		scroll.setBackgroundColor(Color.WHITE);
		scroll.setPadding(outerPadding2, outerPadding, outerPadding, outerPadding2);
		
		final CheckBox checkInAscending = new CheckBox(ActivityShooterList.this);
		checkInAscending.setText(ascending == 1 ? R.string.shooter_list_sort_ascending : R.string.shooter_list_sort_descending);
		checkInAscending.setTextColor(black);
		checkInAscending.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Checked means descending. ascending holds 1 or -1, and comparatorFor receives that
		// value.
		checkInAscending.setChecked(ascending != 1);
		scroll.addView(checkInAscending);
		checkInAscending.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (checkInAscending.isChecked()) {
					checkInAscending.setText(R.string.shooter_list_sort_descending);
					ascending = -1;
				} else {
					checkInAscending.setText(R.string.shooter_list_sort_ascending);
					ascending = 1;
				}
				SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("shooterListAscendingPref", ascending);
				// commit writes synchronously, so the direction is stored before the resort runs.
				editor.commit();
				shooterAdapter.resort();
			}
		});
		
		View spacer = new View(ActivityShooterList.this);
		spacer.setBackgroundColor(AccessGate.dividerColor);
		spacer.setLayoutParams(lp2);
		scroll.addView(spacer);
		
		// The alias option is offered only for matches whose nameFormat is "sass", ignoring case.
		List<Comparators> comparators = new ArrayList(sortOptions);
		if (!"sass".equalsIgnoreCase(AppState.currentMatch.nameFormat)) {
			comparators.remove(Comparators.alias);
		}
		
        LayoutInflater inflater = getLayoutInflater();

        final ArrayList<RadioButton> radios = new ArrayList<RadioButton>();
        // The radios live in separate layouts, so no RadioGroup links them. This listener unchecks
        // all of them itself before checking the tapped one.
        View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				for (int i = 0; i < radios.size(); ++i) {
					radios.get(i).setChecked(false);
				}
				RadioButton r = (RadioButton) v;
				r.setChecked(true);
				// The Comparators value is read from the radio's tag, which the loop below sets.
				sortOrder = (Comparators) r.getTag();
				saveSortPref(sortOrder.code);
				shooterAdapter.resort();
			}
		};

		for (int i = 0; i < comparators.size(); ++i) {
			if (i != 0) {				
				View spacer1 = new View(ActivityShooterList.this);
				spacer1.setBackgroundColor(Color.GRAY);
				spacer1.setLayoutParams(lp1);
				scroll.addView(spacer1);
			}

			LinearLayout check = (LinearLayout) inflater.inflate(R.layout.sort_order_scores, null);
			scroll.addView(check);
			
			Comparators comparator = comparators.get(i);
			
			final RadioButton r = (RadioButton) check.getChildAt(0);
			r.setOnClickListener(click);
			r.setText(comparator.label);
			r.setTag(comparator);
			r.setChecked(sortOrder == comparator);
			radios.add(r);

			// Only the randomize row shows the redo image. It shuffles the adapter's current list
			// in place, saves the match, selects randomize and stores it, then resorts with the
			// randomize comparator.
			if (comparator == Comparators.randomize) {
				ImageView img = (ImageView)check.getChildAt(1);
				img.setImageResource(DrawableIds.redo);
				img.setBackgroundColor(Color.TRANSPARENT);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						Match.shuffle(shooterAdapter.shooters);
						saveMatch();
						for (int i = 0; i < radios.size(); ++i) {
							radios.get(i).setChecked(false);
						}
						r.setChecked(true);
						sortOrder = Comparators.randomize;
						saveSortPref(sortOrder.code);
						shooterAdapter.resort();
					}
				});
			}
		}
		
		ScrollView scrollView = new ScrollView(ActivityShooterList.this);
		scrollView.addView(scroll);
		
		dialog.setView(scrollView);
		
		return dialog;
	}

    /**
     * Lists the sort options in the order the sort dialog shows them. The dialog copies it and
     * removes alias for matches that are not in sass format.
     */
    public static final List<Comparators> sortOptions = Arrays.<Comparators>asList(
			Comparators.regular,
			Comparators.alias,
	        Comparators.lastName,
	        Comparators.firstName,
	        Comparators.shooterNum,
			Comparators.memberNum,
			Comparators.randomize,
			Comparators.squad,
			Comparators.division,
			Comparators.clazz,
			Comparators.team,
			Comparators.country,
			Comparators.state
		);
	
	/**
	 * Set in onCreate before the adapter is built. Both the comparators and the header logic read
	 * it, so changing it without calling resort leaves the order and the headers out of step.
	 */
	public Comparators sortOrder;
    public boolean editable;
    public boolean showCheckins = false;
    public boolean showCategories = false;
	public StickyListHeadersListView shooterListView;
	public ShooterListAdapter shooterAdapter;
	public Button addShooterButton;
	public MenuItem searchMenuItem;
	public FirebaseAnalytics analytics;
	public String sortPref = "";
	/**
	 * 1 for ascending, -1 for descending. It is loaded from and saved to
	 * "shooterListAscendingPref".
	 */
	public int ascending = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shooter_list);

		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		this.setSupportActionBar(toolbar);

		// When access is blocked, onCreate stops here with the toolbar set but with no adapter and
		// no list wired up.
		if(AccessGate.isBlocked(this.getApplication())) return;

		final Match match = AppState.currentMatch;
		ActionBar ab = this.getSupportActionBar();
		ab.setTitle(R.string.shooter_list_shooters);
		ab.setSubtitle(match.name);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		Intent intent = getIntent();
        // With no extra, the list is editable. Passing false turns it into a picker that returns a
        // shooter index.
        this.editable = intent.getBooleanExtra("shooterListEdit", true);
		sortPref = intent.getStringExtra("shooterSort");
		SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
        showCheckins = prefs.getBoolean("shooterListCheckinsPref", false);
        showCategories = prefs.getBoolean("shooterListCategoriesPref", false);
        ascending = prefs.getInt("shooterListAscendingPref", 1);
        // The sort comes from the intent extra first, then from the last saved choice, and lastly
        // from the regular order.
        if (StringUtils.isBlank(sortPref)) {
			// Use the most recently used sort
			sortPref = prefs.getString("shooterListSortPref", Comparators.regular.code);
		}
        sortOrder = Comparators.fromCode(sortPref, false);

		HashSet<Integer> lockedSquadIds = AppState.readLockedSquads(match.id);
		// The adapter is built only after sortOrder and ascending are set, because its constructor
		// sorts with them.
		this.shooterAdapter = new ShooterListAdapter(this.editable, this.showCheckins, this.showCategories, match.shooters, match.checkins, match.checkinColors, lockedSquadIds, savedInstanceState);
		this.shooterListView = (StickyListHeadersListView) findViewById(ViewIds.list);
		this.shooterListView.setEmptyView(findViewById(ViewIds.empty));
		this.shooterAdapter.setAdapterView(shooterListView);
		this.addShooterButton = (Button) findViewById(ViewIds.addShooter);
		View editMore = findViewById(ViewIds.editMore);
		
		// In edit mode, tapping a row opens the editor. Otherwise the editing controls are hidden
		// and a tap returns the shooter's index in match.shooters.
		if (this.editable) {
			this.shooterAdapter.setOnItemClickListener(this);
			editMore.setVisibility(View.VISIBLE);
			updateAddButtonText();
		} else {
			editMore.setVisibility(View.GONE);
			addShooterButton.setVisibility(View.GONE);
			shooterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Shooter shooter = shooterAdapter.shooters.get(position);
					// Maps the adapter position back to the match list. The result is sent only if
					// the shooter is still in the match.
					int realPos = match.shooters.indexOf(shooter);
					if (realPos > -1) {
						Intent intent = new Intent();
						intent.putExtra("shooterIndex", realPos);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
		}

	    analytics = FirebaseAnalytics.getInstance(this);


		// Loads the match type's sport data in the background. Nothing waits for it here.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SportData.ensureLoaded(match);  // load data required for the match type
				return null;
			}
		}.execute();
		
		new AsyncTask<Void, Void, TreeMap<Integer, Squad>>() {
			@Override
			protected TreeMap<Integer, Squad> doInBackground(Void... params) {
				TreeMap<Integer, Squad> sis;
				try {
					// Any failure while reading or flattening the schedule gives an empty map, so
					// headers fall back to numbered labels.
					sis = ScheduleParser.flattenSquads(AppState.readMatchInfo(match.id));
				} catch (Exception x) {
					sis = new TreeMap<Integer,Squad>();
				}
				return sis;
			}
			@Override
			protected void onPostExecute(TreeMap<Integer, Squad> osis) {
				TreeMap<Integer,Squad> sis = osis;
				// onPostExecute runs on the UI thread, so the adapter's map can be replaced here
				// and the headers redrawn.
				shooterAdapter.squadById = sis;
				shooterAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	public void updateAddButtonText() {
		// Shows the number the next shooter would get: with 12 shooters in the match, the button
		// names shooter 13.
		String num = Integer.toString(AppState.currentMatch.shooters.size() + 1);
		addShooterButton.setText(getString(R.string.shooter_list_add_shooter, num));
	}

	/**
	 * Records the choice in this activity's sortPref and in preferences, so the next visit opens
	 * in the same order when no intent extra is given.
	 */
	public void saveSortPref(String sortKey) {
        sortPref = sortKey;
		SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("shooterListSortPref", sortKey);
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final int searchStrId = R.string.shooter_list_search;
		this.searchMenuItem = menu.add(searchStrId);
		this.searchMenuItem.setIcon(DrawableIds.ic_magnify);
		this.searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Each text change filters at once. Submitting also hides the keyboard and drops focus, so
		// the list can be scrolled at full height.
		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(searchStrId));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// query submitted
			@Override
			public boolean onQueryTextSubmit(String newText) {
				InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				shooterAdapter.getFilter().filter(newText);
				searchView.clearFocus();
		        return true;
			}
			// query text changed
			@Override
			public boolean onQueryTextChange(String newText) {
				shooterAdapter.getFilter().filter(newText);
				return true;
			}
		});
		this.searchMenuItem.setActionView(searchView);

		MenuItem sort = menu.add(R.string.shooter_list_sort);
		sort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		sort.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Dialog dialog = showSortDialog();
				dialog.show();
				return true;
			}
		});

		MenuItem squads = menu.add(R.string.shooter_list_squads);
		squads.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		squads.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final Match match = AppState.currentMatch;
				HashSet<Integer> lockedSquadIds = AppState.readLockedSquads(match.id);
				// This squad dialog gets the stored locked squads, and it is built with a
				// different last flag than the one the bulk squad assignment uses.
				final SquadListAdapter squadAdapter = new SquadListAdapter(ActivityShooterList.this, match, lockedSquadIds, true, true, false, shooterAdapter.squadById);
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityShooterList.this);
				// Tapping a squad toggles it in the adapter. OK re-reads the locked squads from
				// AppState, so headers show the current lock marks.
				builder.setTitle(R.string.shooter_list_match_squads)
                .setAdapter(squadAdapter, null)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shooterAdapter.updateData(match.shooters, match.checkins, match.checkinColors,
								AppState.readLockedSquads(match.id), showCheckins, showCategories);
					}
				});

                AlertDialog alert = builder.create();
				// The listener is set on the dialog's ListView after create, in place of the
				// builder's null item listener, so taps do not close the dialog.
				alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						squadAdapter.toggleSquadSelection(position);
					}
				});
				alert.show();
				return true;
			}
		});
		
		final int printStrId = R.string.results_list_print;
		MenuItem print = menu.add(printStrId);
		print.setTitle(printStrId);
		print.setTitleCondensed(getString(printStrId));
		print.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		print.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(ActivityShooterList.this, ActivitySquadList.class));
				return true;
			}
		});
		
		MenuItem breakdown = menu.add(R.string.match_breakdown);
		breakdown.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		breakdown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(ActivityShooterList.this, ActivityMatchBreakdown.class));
				return true;
			}
		});
		
		final int checkinPageId = R.string.results_list_match_progress;
		MenuItem checkinPage = menu.add(checkinPageId);
		checkinPage.setIcon(DrawableIds.ic_progress_clock);
		checkinPage.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		checkinPage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Returns false after starting the progress screen for a result, which leaves the
				// normal menu handling free to run as well.
				startActivityForResult(new Intent(ActivityShooterList.this, ActivityMatchProgress.class), 0);
				return false;
			}
		});
		
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Maps the adapter position to the match index. A shooter missing from the match gives -1,
		// and then editShooter does nothing.
		final Shooter key = this.shooterAdapter.shooters.get(position);
		final Match match = AppState.currentMatch;
		int pos = match.shooters.indexOf(key);
		editShooter(pos);
	}
	
	/**
	 * Opens the editor only for a valid match index. It is started for a result, so
	 * onActivityResult refreshes the list afterwards.
	 */
	public void editShooter(int pos) {
		if (pos > -1) {
			Intent intent = new Intent(ActivityShooterList.this, ActivityModifyShooter.class);
			intent.putExtra("index", pos);
	        intent.putExtra("private", false);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 11 with a query switches to squad order for this session only, without
		// saving it. The list is resorted and then filtered with the query.
		if (resultCode == 11 && data != null) {
			// Called when the shooter list page is supposed to be filtered by a query string.
			String query = data.getStringExtra("shooterQuery");
			if (!StringUtils.isBlank(query)) {
				this.sortOrder = Comparators.squad;
				this.shooterAdapter.resort();
				this.shooterAdapter.getFilter().filter(query);
			}
		} else if (resultCode == 10) {
			// Add a new shooter, passing on the walk-on flag
			boolean walkon = data.getBooleanExtra("walkon", false);
			Intent intent = new Intent(ActivityShooterList.this, ActivityModifyShooter.class);
			intent.putExtra("walkon", walkon);
			intent.putExtra("private", false);
			startActivityForResult(intent, 0);
		} else {
			// For any other result, the preferences, locked squads and shooters are read again and
			// the adapter is rebuilt. An open search is then applied again, because updateData
			// drops the filtered list.
			updateAddButtonText();
			Match match;
			SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
            showCheckins = prefs.getBoolean("shooterListCheckinsPref", false);
            showCategories = prefs.getBoolean("shooterListCategoriesPref", false);
			HashSet<Integer> lockedSquadIds;
			match = AppState.currentMatch;
			lockedSquadIds = AppState.readLockedSquads(match.id);
            this.shooterAdapter.updateData(match.shooters, match.checkins, match.checkinColors, lockedSquadIds, this.showCheckins, this.showCategories);
			if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
				SearchView searchView = (SearchView) searchMenuItem.getActionView();
				searchView.requestFocus();
				shooterAdapter.getFilter().filter(searchView.getQuery());
			}
			ActivityScoresShootersList.handleActivityResult(resultCode, data, this, match, match.getStages(), -1, -1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onAddShooter(View source) {
		Intent intent = new Intent(ActivityShooterList.this, ActivityModifyShooter.class);
	    intent.putExtra("private", false);
		startActivityForResult(intent, 0);
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first closes an open search and clears its filter. Only a second press leaves the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Collapse the search view first, if it's expanded
			if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
				shooterAdapter.getFilter().filter("");
				return true;
			} else {
				finish();
				return true;
			}
        } else if (searchMenuItem != null && !searchMenuItem.isActionViewExpanded()) {
	        if (keyCode == KeyEvent.KEYCODE_A) {
		        onAddShooter(null);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_F) {
				searchMenuItem.expandActionView();
		        return true;
	        }
        }
        return super.onKeyUp(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button acts like back: it closes an open search first, and otherwise finishes.
		if (item.getItemId() == android.R.id.home) {
			// Collapse the search view first, if it's expanded
			if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
				shooterAdapter.getFilter().filter("");
			} else {
				finish();
			}
			return true;
		} else {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			final String nfcId = StringUtils.bytesToHex(tag.getId());
			Match match = AppState.currentMatch;
			Shooter found = match.findByNfcTag(nfcId);
			if (found != null) {
				editShooter(match.shooters.indexOf(found));
			} else {
				ArrayList<Competitor> competitors = SportData.searchCompetitors(3, nfcId, match);
				if (!competitors.isEmpty()) {
					Competitor competitor = competitors.get(0);
					Shooter shooter = competitor.toShooter(match, match.shooters.size());
					shooter.computeKey();
					AppState.currentMatch.addShooter(shooter);
					// If saving fails, the new shooter is removed again. indexOf then returns -1,
					// so editShooter opens nothing.
					if (!saveMatch()) {
						AppState.currentMatch.removeShooter(shooter);
					}
					editShooter(match.shooters.indexOf(shooter));
				} else {
					Toast.makeText(this, R.string.match_unknown_nfc_tag, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Throwable x) {
			Log.e("Ixvolia", "NFC error or unsupported", x);
		}
	}
	
	/**
	 * Shows a toast with the error and returns false when saving throws. Callers that ignore the
	 * result keep their changes in memory only.
	 */
	public boolean saveMatch() {
		try {
			AppState.saveCurrentDefinition();
		} catch (Exception x) {
			Toast.makeText(this, getString(R.string.error_save_match, x.toString()), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses NFC foreground dispatch. The flag passed is whether the app is unlocked.
		NfcHelper.disableNfcForegroundDispatch(this, !((AccessGate) getApplication()).isLocked());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Builds a new adapter from the current match with the restored state bundle. It keeps the
		// sortOrder and ascending values that onCreate already set, and it reads editable again
		// from the intent.
		super.onRestoreInstanceState(savedInstanceState);
		boolean editable = this.getIntent().getBooleanExtra("shooterListEdit", true);
		SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
		this.showCheckins = prefs.getBoolean("shooterListCheckinsPref", false);
		this.showCategories = prefs.getBoolean("shooterListCategoriesPref", false);
		HashSet<Integer> lockedSquadIds;
		Match match = AppState.currentMatch;
		lockedSquadIds = AppState.readLockedSquads(match.id);
		this.shooterAdapter = new ShooterListAdapter(editable, this.showCheckins, this.showCategories, match.shooters, match.checkins, match.checkinColors, lockedSquadIds, savedInstanceState);
		this.shooterAdapter.setAdapterView(this.shooterListView);
		if (editable) {
			this.shooterAdapter.setOnItemClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Goes through onConfigurationChanged with the current configuration each time the screen
		// resumes, then shows the device info and turns NFC dispatch on.
		onConfigurationChanged(getResources().getConfiguration());
		AccessGate app = (AccessGate)getApplication();
		app.showDeviceInfo(
				(TextView) this.findViewById(ViewIds.deviceSyncCode),
				(TextView) findViewById(ViewIds.deviceSSID));
		NfcHelper.enableNfcForegroundDispatch(this, !app.isLocked());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's state, which onRestoreInstanceState hands to the new adapter.
        this.shooterAdapter.save(outState);
	}

    /**
     * Categories and check-ins are edited for a result, so the list rebuilds with the new sets
     * when the user returns. The class and division editors below are started plainly.
     */
    public void onEditCategories(MenuItem item) {
        Intent intent = new Intent(ActivityShooterList.this, ActivityModifyCategories.class);
        startActivityForResult(intent, 0);
    }

    public void onEditCheckins(MenuItem item) {
        Intent intent = new Intent(ActivityShooterList.this, ActivityModifyCheckins.class);
        startActivityForResult(intent, 0);
    }

	public void onEditClasses(MenuItem item) {
		Intent intent = new Intent(ActivityShooterList.this, ActivityModifyClasses.class);
		startActivity(intent);
	}

    public void onEditDivisions(MenuItem item) {
        Intent intent = new Intent(ActivityShooterList.this, ActivityModifyDivisions.class);
        startActivity(intent);
    }

	/**
	 * Shows the extra edit menu. Its four editor entries are hidden when the list is not editable.
	 */
	public void onEditMore(View view) {
		PopupMenu pm = new PopupMenu(this, view);
		Menu m = pm.getMenu();
		pm.getMenuInflater().inflate(R.menu.shooter_list_menu, m);
		m.findItem(ViewIds.editDivisions).setVisible(this.editable);
		m.findItem(ViewIds.editClasses).setVisible(this.editable);
		m.findItem(ViewIds.editCategories).setVisible(this.editable);
		m.findItem(ViewIds.editCheckins).setVisible(this.editable);
		pm.show();
	}
	
	/**
	 * Holds the row's Shooter object, so the row menu acts on that shooter even after the list has
	 * been sorted again.
	 */
	public class ShooterMenuListener implements View.OnClickListener {
		public final Shooter key;
		
		public ShooterMenuListener(Shooter key) {
			this.key = key;
		}
		
		@Override
		public void onClick(View v) {
			PopupMenu pm = new PopupMenu(ActivityShooterList.this, v);
			Menu m = pm.getMenu();
			if (ActivityShooterList.this.editable) {
				MenuItem edit = m.add(R.string.shooter_list_edit_menu);
				edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Match match = AppState.currentMatch;
						// The edit item looks up the shooter's current index in the match when it
						// is tapped, not when the row was drawn.
						int pos = match.shooters.indexOf(key);
						editShooter(pos);
						return true;
					}
				});
				if (!this.key.deleted) {
					MenuItem delete = m.add(R.string.shooter_list_delete_menu);
					delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Dialogs.showMessageDialog(
								getOuter(), 
								getOuter().getString(R.string.shooter_list_delete_shooter, ShooterMenuListener.this.key.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat)), 
								R.string.dialogs_no,
								R.string.dialogs_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Match match = AppState.currentMatch;
										// In creation mode the shooter is removed and the add
										// button is renumbered. Otherwise the shooter is only
										// marked deleted and stamped. Both paths then save and
										// rebuild the list.
										if (AppState.isMatchCreationMode(match.id)) {
											match.removeShooter(ShooterMenuListener.this.key);
											updateAddButtonText();
										} else {
											ShooterMenuListener.this.key.deleted = true;
											ShooterMenuListener.this.key.lastUpdated = StringUtils.nowTimestamp();
										}
										saveMatch();
										shooterAdapter.updateData(match.shooters, match.checkins, match.checkinColors, AppState.readLockedSquads(match.id), ActivityShooterList.this.showCheckins, ActivityShooterList.this.showCategories);
									}
								});
							return true;
						}
					});
				} else {
					MenuItem undelete = m.add(R.string.shooter_list_undelete_menu);
					undelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Dialogs.showMessageDialog(
								getOuter(), 
								getOuter().getString(R.string.shooter_list_undelete_shooter, ShooterMenuListener.this.key.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat)), 
								R.string.dialogs_no,
								R.string.dialogs_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Clears the flag on the same object the list shows, then
										// saves and rebuilds the list.
										ShooterMenuListener.this.key.deleted = false;
										ShooterMenuListener.this.key.lastUpdated = StringUtils.nowTimestamp();
										saveMatch();
										Match match = AppState.currentMatch;
										shooterAdapter.updateData(match.shooters, match.checkins, match.checkinColors, AppState.readLockedSquads(match.id), ActivityShooterList.this.showCheckins, ActivityShooterList.this.showCategories);
									}
								});
							return true;
						}
					});
				}
			}
			
			// Lists the stages for this shooter. Picking one opens score entry when the stage has
			// no scorecard under the shooter's key, and the review screen when it has one.
			MenuItem stages = m.add(R.string.shooter_list_stages);
			stages.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final ShooterChoiceAdapter adapter = new ShooterChoiceAdapter(getOuter(), AppState.currentMatch, ShooterMenuListener.this.key);
					AlertDialog alert = new AlertDialog.Builder(ActivityShooterList.this)
						.setTitle(ShooterMenuListener.this.key.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat))
						.setCancelable(true)
						.setNegativeButton(R.string.dialogs_ok, null)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ArrayList<Stage> stages = AppState.currentMatch.getStages();
								HashSet<String> scorecardsToSave = AppState.currentMatch.getScorecardNames();
								Stage stage = stages.get(which);
								StageResult scorecard = stage.getScorecard(ShooterMenuListener.this.key.getKey());
								if (scorecard == null) {
									ActivityScoresShootersList.openScoreEntry(getOuter(), ShooterMenuListener.this.key, null, -1, which, false, scorecardsToSave);
								} else {
									ActivityScoresShootersList.startReviewActivity(getOuter(), ShooterMenuListener.this.key.getKey(), null, stage, scorecard, -1, which, false, scorecardsToSave);
								}
							}
						})
						.create();
					alert.show();
					return true;
				}
			});
			pm.show();
		}

		/**
		 * Gives the inner listeners the activity, which the dialog and score-entry helpers need as
		 * their context.
		 */
		final ActivityShooterList getOuter() {
			return ActivityShooterList.this;
		}
	}
}
