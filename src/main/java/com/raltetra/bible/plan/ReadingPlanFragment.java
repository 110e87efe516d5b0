/*
 * Shows reading plans as reused rows in a vertical container: either every plan with start, stop
 * and reminder controls, or, in active-only mode, the active plans with one day's passages, check
 * boxes and a progress summary. reload fetches the plan list on a background thread and hands it
 * to bindPlans on the main thread, which fills or recycles rows and hides leftover ones. dayOffset
 * is moved by the navigation arrows and read by currentDayIndex, bindProgress and the date title,
 * so it shifts which plan day is shown. Marking a range goes through PlanProgress before
 * openPassage moves the app navigator and brings MainActivity forward. The start button and the
 * time picker write start and reminder times through the plan DAO, schedule or cancel reminders,
 * and reload.
 */
package com.raltetra.bible.plan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.TextViewCompat;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import com.raltetra.bible.App;
import com.raltetra.bible.Bible;
import com.raltetra.bible.Book;
import com.raltetra.bible.BibleUtils;
import com.raltetra.bible.MainActivity;
import com.raltetra.bible.Part;
import com.raltetra.bible.R;
import com.raltetra.bible.appwidget.WidgetUpdateService;
import com.raltetra.bible.model.Background;
import com.raltetra.bible.model.MainThread;
import com.raltetra.bible.model.PlanProgress;
import com.raltetra.bible.model.ReadingPlan;
import com.raltetra.bible.recievers.ReminderReceiver;
import com.raltetra.bible.util.DensityUtil;
import com.raltetra.bible.util.PlanRepository;
import com.raltetra.bible.widgets.progressbar.WaveProgressView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import yuku.alkitab.util.IntArrayList;

/**
 * Fragment whose rows are bound from the plan DAO and whose per-day passages come from plan files
 * parsed by loadPlan.
 */
public class ReadingPlanFragment extends Fragment {
	/**
	 * Chooses between the active-plan list with day chips and the full list with start and
	 * reminder controls; read from the arguments in onCreate.
	 */
	public boolean activeOnly = false;
	private int magicId = 603012;
	private View.OnClickListener tagClickListener;
	private LinearLayout container;
	/**
	 * Written on the background thread in reload and read on the main thread by the bind it posts.
	 */
	private List<ReadingPlan.PlanEntry> plans;
	private HashMap<Long, ReadingPlan> planCache = new HashMap<>();
	/**
	 * Days added to today when picking the shown plan day and date; the previous and next arrows
	 * step it by one.
	 */
	private int dayOffset = 0;

	/**
	 * Passes the mode through the argument bundle so it is read back in onCreate, also when the
	 * fragment is recreated.
	 */
	public static ReadingPlanFragment newInstance(boolean activeOnly) {
		ReadingPlanFragment fragment = new ReadingPlanFragment();
		Bundle args = new Bundle();
		args.putBoolean("arg.active.only", activeOnly);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the zero-based plan day that falls on today shifted by dayOffset, clamped to
	 * 0..days-1. For a 30-day plan started 40 days ago the raw 40 becomes 29; a start after the
	 * shown day gives 0, as does a null plan.
	 */
	private int currentDayIndex(ReadingPlan plan) {
		if (plan == null) {
			return 0;
		}
		// Both calendars are fresh instances, so daysBetween can zero their time fields without
		// touching anything shared.
		Calendar startedAt = GregorianCalendar.getInstance();
		startedAt.setTimeInMillis(plan.entry.startTime);

		Calendar now = GregorianCalendar.getInstance();
		now.add(Calendar.DATE, dayOffset);

		int dayDiff = daysBetween(startedAt, now);
		if (dayDiff >= plan.entry.days) {
			dayDiff = plan.entry.days - 1;
		} else if (dayDiff < 0) {
			dayDiff = 0;
		}
		return dayDiff;
	}

	/**
	 * Read verses are stored under the key derived from the plan id; a null plan gives null.
	 */
	private IntArrayList readVerses(ReadingPlan plan) {
		if (plan == null) {
			return null;
		}
		IntArrayList ari = PlanRepository.getInstance().loadReadVerses(ReadingPlan.keyFor(plan.entry.planId));
		return ari;
	}

	/**
	 * Stores fromAri..toAri as read for this plan, then opens the range; a null plan does nothing.
	 */
	public void onRangeChecked(ReadingPlan plan, int fromAri, int toAri, int[] range, View view) {
		if (plan == null) {
			return;
		}
		PlanProgress.setVersesRead(plan.entry.planId, fromAri, toAri, true);

		openPassage(range);
	}

	/**
	 * reload runs only here, after onCreateView has set container, since bindPlans binds nothing
	 * while the parent is null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			activeOnly = getArguments().getBoolean("arg.active.only");
		}
		tagClickListener = v -> {
			if (v.getTag() != null && v.getTag() instanceof ReadingPlan.PlanEntry) {
				ReadingPlan.PlanEntry readingPlan = (ReadingPlan.PlanEntry) v.getTag();
			}
		};
	}

	@Override
	@SuppressLint("SetTextI18n")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_plans, container, false);
		this.container = view.findViewById(R.id.plans_items);

		TextView emptyView = view.findViewById(R.id.emptyview);
		emptyView.setText(this.getText(R.string.reading_plan_empty) + "\n👇👇👇");

		return view;
	}

	/**
	 * Like onRangeChecked but stores the verses as not read before opening the range.
	 */
	public void onRangeUnchecked(ReadingPlan plan, int fromAri, int toAri, int[] range, View view) {
		if (plan == null) {
			return;
		}
		PlanProgress.setVersesRead(plan.entry.planId, fromAri, toAri, false);

		openPassage(range);
	}

	/**
	 * Shows the loading state first: empty view hidden and plan chooser shown, until the bind
	 * posted below updates both.
	 */
	public void reload() {
		updateEmptyState(true, false);
		Background.execute(() -> {
			plans = getPlans();
			SharedPreferences prefs = App.instance.getAppState().getPrefs();
			// With no plans in all-plans mode, defaults are ensured and the list read again so it
			// is not left empty. Otherwise defaults are ensured again whenever the stored plan
			// version differs from 14, and 14 is then stored so later reloads skip this.
			if (plans.size() == 0 && !activeOnly) {
				App.instance.getAppState().ensureDefaults();
				plans = getPlans();
			} else if (prefs != null && 14 != prefs.getInt(App.instance.getPlanVersionKey(), 0)) {
				App.instance.getAppState().ensureDefaults();
				prefs.edit().putInt(App.instance.getPlanVersionKey(), 14).apply();
			}

			// Views may only be changed on the main thread, so binding is posted there with the
			// plans field just written.
			MainThread.execute(() -> bindPlans(plans, container));
		});
	}

	// Whole days between the two dates at midnight, with a two-hour margin added to the end date.
	private int daysBetween(Calendar startDate, Calendar endDate) {
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);
		// Example: midnight on a day to midnight two days later is 48 h, plus 2 h gives 50 h, so 2
		// days. Across a clock change that shortens a day the span is 47 h; the margin makes it 49
		// h, still 2 rather than 1.
		long end = endDate.getTime().getTime() + TimeUnit.HOURS.toMillis(2);
		long diff = end - startDate.getTime().getTime();
		// 86400 * 1000 fits in an int; the division truncates, so partial days are dropped.
		return (int) (diff / (86400 * 1000));
	}

	/**
	 * Same effect as onRangeChecked: marks the verses read and opens the range.
	 */
	public void onRangeSelected(ReadingPlan plan, int fromAri, int toAri, int[] range, View view) {
		if (plan == null) {
			return;
		}
		PlanProgress.setVersesRead(plan.entry.planId, fromAri, toAri, true);
		openPassage(range);
	}

	/**
	 * Reuses existing children of parent by position, inflates only the rows it lacks, and hides
	 * rows left over from a longer earlier list.
	 */
	private void bindPlans(List<ReadingPlan.PlanEntry> plans, LinearLayout parent) {
		updateEmptyState(false, plans != null && plans.size() > 0);
		if (plans == null || parent == null || getActivity() == null) {
			return;
		}
		// The hosting activity's navigation bar is shown only in active-only mode, with a date
		// title and arrows that move dayOffset.
		LinearLayout current = getActivity().findViewById(R.id.navigation);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.bottomMargin = DensityUtil.dpToPx(12.0F, getResources());
		if (activeOnly) {
			View.OnClickListener onClickListener = v -> {
				if (v == null) {
					return;
				}
				switch (v.getId()) {
					case R.id.next:
						dayOffset++;
						reload();
						break;
					case R.id.previous:
						dayOffset--;
						reload();
						break;
				}
			};
			current.setVisibility(View.VISIBLE);
			ImageButton previous = current.findViewById(R.id.previous);
			ImageButton next = current.findViewById(R.id.next);
			TextView title = current.findViewById(R.id.formatdate);
			Locale locale = new Locale(getString(R.string.locale_tag), getString(R.string.locale_region));
			// Joda style "F-" prints a full date without time, in the locale built from string
			// resources, for today plus dayOffset.
			org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forStyle("F-").withLocale(locale).withChronology(WidgetUpdateService.Companion.forLocale(locale));
			title.setOnClickListener(onClickListener);
			title.setText(formatter.print(new org.joda.time.DateTime().plusDays(dayOffset)));
			previous.setOnClickListener(onClickListener);
			next.setOnClickListener(onClickListener);
		} else {
			current.setVisibility(View.GONE);
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());

		Bible bible;
		// When no Bible is loaded, loadBible(false) runs before the current Bible is read; its
		// parts and books are looked up per passage below.
		if (App.instance.getAppState().isBibleLoaded() && App.instance.getAppState().getCurrentBibleInfo() != null) {
			bible = App.instance.getAppState().getCurrentBibleInfo().getBible();
		} else {
			App.instance.getAppState().loadBible(false);
			bible = App.instance.getAppState().getCurrentBibleInfo().getBible();
		}

		for (int i = 0; i < plans.size(); i++) {
			View jadwal;
			// Rows are reused by index; new rows get full width and a 12 dp bottom margin.
			if (i < parent.getChildCount()) {
				jadwal = parent.getChildAt(i);
				jadwal.setVisibility(View.VISIBLE);
			} else {
				jadwal = inflater.inflate(R.layout.item_reading_plan, null);
				parent.addView(jadwal, p);

			}
			ReadingPlan.PlanEntry entry = plans.get(i);
			// A null entry hides its row but keeps its index, so later rows stay at their
			// positions.
			if (entry == null) {
				jadwal.setVisibility(View.GONE);
			} else {
				// The entry is tagged on the row under the itemdate id as well as on its buttons
				// below.
				jadwal.setTag(R.id.itemdate, entry);
				((TextView) jadwal.findViewById(R.id.itemtitle)).setText(entry.title);
				if (activeOnly) {
					((TextView) jadwal.findViewById(R.id.itemsummary)).setVisibility(View.GONE);
				} else {
					((TextView) jadwal.findViewById(R.id.itemsummary)).setText(entry.summary);
				}

				TextView[] passages;
				CheckBox[] checkboxes;
				if (activeOnly) {
					ConstraintLayout chips = jadwal.findViewById(R.id.progresslayout);
					chips.setVisibility(View.VISIBLE);
					passages = new TextView[]{
						chips.findViewById(R.id.p_itemr1),
						chips.findViewById(R.id.p_itemr2),
						chips.findViewById(R.id.p_itemr3),
						chips.findViewById(R.id.p_itemr4)
					};
					TextView complete = chips.findViewById(R.id.progress_days_complete);
					TextView delta = chips.findViewById(R.id.progress_days_delta);
					TextView planned = chips.findViewById(R.id.progress_days_planned);
					checkboxes = new CheckBox[]{
						chips.findViewById(R.id.cb_itemr1),
						chips.findViewById(R.id.cb_itemr2),
						chips.findViewById(R.id.cb_itemr3),
						chips.findViewById(R.id.cb_itemr4)
					};
					WaveProgressView done = chips.findViewById(R.id.progress_view);
					IOException bibleLoadException = null;
					try {
						ReadingPlan plan = loadPlan(entry.id);

						// startDiff picks the day; that day's ranges are a flat array of from/to
						// pairs.
						int startDiff = currentDayIndex(plan);

						int[] passagesInDay = plan.ranges[startDiff];

						IntArrayList cdls = readVerses(plan);

						// One flag per from/to pair, filled by PlanProgress.fillChecked from the
						// stored read verses for that day.
						boolean[] values = new boolean[passagesInDay.length / 2];

						PlanProgress.fillChecked(cdls, values, startDiff);

						// range is the pair count. Example: 6 ints gives length 4 and range 3, so
						// three rows show and the fourth hides. One pair or none shows only the
						// first row; four or more show all four, and pairs past the fourth bind no
						// row.
						int length = passagesInDay.length / 2 + 1;
						int range = length - 1;
						if (range <= 1) {
							checkboxes[3].setVisibility(View.GONE);
							passages[3].setVisibility(View.GONE);
							checkboxes[2].setVisibility(View.GONE);
							passages[2].setVisibility(View.GONE);
							checkboxes[1].setVisibility(View.GONE);
							passages[1].setVisibility(View.GONE);
							passages[0].setVisibility(View.VISIBLE);
							checkboxes[0].setVisibility(View.VISIBLE);
						} else if (range == 2) {
							checkboxes[3].setVisibility(View.GONE);
							passages[3].setVisibility(View.GONE);
							checkboxes[2].setVisibility(View.GONE);
							passages[2].setVisibility(View.GONE);
							checkboxes[1].setVisibility(View.VISIBLE);
							passages[1].setVisibility(View.VISIBLE);
							passages[0].setVisibility(View.VISIBLE);
							checkboxes[0].setVisibility(View.VISIBLE);
						} else if (range == 3) {
							checkboxes[3].setVisibility(View.GONE);
							passages[3].setVisibility(View.GONE);
							checkboxes[2].setVisibility(View.VISIBLE);
							passages[2].setVisibility(View.VISIBLE);
							checkboxes[1].setVisibility(View.VISIBLE);
							passages[1].setVisibility(View.VISIBLE);
							passages[0].setVisibility(View.VISIBLE);
							checkboxes[0].setVisibility(View.VISIBLE);
						} else {
							checkboxes[3].setVisibility(View.VISIBLE);
							passages[3].setVisibility(View.VISIBLE);
							checkboxes[2].setVisibility(View.VISIBLE);
							passages[2].setVisibility(View.VISIBLE);
							checkboxes[1].setVisibility(View.VISIBLE);
							passages[1].setVisibility(View.VISIBLE);
							passages[0].setVisibility(View.VISIBLE);
							checkboxes[0].setVisibility(View.VISIBLE);
						}

						bindProgress(done, plan, startDiff, complete, planned, delta);
						// For each pair, result is its first value; the first two elements of
						// resultRange index the Bible's parts and that part's books. Each row
						// shows the formatted from/to range, and its click listener gets the plan,
						// day, pair index and resultRange.
						for (int rangeIndex = 0; rangeIndex < range; rangeIndex++) {
							int result = passagesInDay[rangeIndex * 2];
							int[] resultRange = yuku.alkitab.util.a_2.e(result);

							Part book = (Part) bible.getParts().get(resultRange[0]);
							Book verse = (Book) book.getBooks().get(resultRange[1]);
							if (rangeIndex == 0) {
								TextView itemr1 = passages[0];
								itemr1.setText(bible.formatRange(passagesInDay[rangeIndex * 2], passagesInDay[rangeIndex * 2 + 1]));

								// Clearing the listener first keeps setChecked from firing a
								// listener left by an earlier binding of a reused row.
								checkboxes[0].setOnCheckedChangeListener(null);
								checkboxes[0].setChecked(values[rangeIndex]);

								itemr1.setOnClickListener(new PassageClickListener1(this, plan, startDiff, rangeIndex, resultRange));
							} else if (rangeIndex == 1) {
								TextView itemr2 = passages[1];
								itemr2.setText(bible.formatRange(passagesInDay[rangeIndex * 2], passagesInDay[rangeIndex * 2 + 1]));
								checkboxes[1].setOnCheckedChangeListener(null);
								checkboxes[1].setChecked(values[rangeIndex]);

								itemr2.setOnClickListener(new PassageClickListener2(this, plan, startDiff, rangeIndex, resultRange));
							} else if (rangeIndex == 2) {
								TextView oldchip = passages[2];
								oldchip.setText(bible.formatRange(passagesInDay[rangeIndex * 2], passagesInDay[rangeIndex * 2 + 1]));

								checkboxes[2].setOnCheckedChangeListener(null);
								checkboxes[2].setChecked(values[rangeIndex]);

								oldchip.setOnClickListener(new PassageClickListener3(this, plan, startDiff, rangeIndex, resultRange));
							} else if (rangeIndex == 3) {
								TextView oldchip = passages[3];
								oldchip.setText(bible.formatRange(passagesInDay[rangeIndex * 2], passagesInDay[rangeIndex * 2 + 1]));

								checkboxes[3].setOnCheckedChangeListener(null);
								checkboxes[3].setChecked(values[rangeIndex]);

								oldchip.setOnClickListener(new PassageClickListener4(this, plan, startDiff, rangeIndex, resultRange));
							}
						}

					} catch (IOException e) {
						bibleLoadException = e;
					}
					// A plan file that fails to load is logged and its passages and progress are
					// hidden, so a reused row shows nothing of the earlier binding.
					if (bibleLoadException != null) {
						bibleLoadException.printStackTrace();
						chips.setVisibility(View.GONE);
					}
				}
				// Both buttons carry the entry as their tag.
				Button itemstart = jadwal.findViewById(R.id.itemstart);
				Button itemreminder = jadwal.findViewById(R.id.itemreminder);
				TextView itemprogress = jadwal.findViewById(R.id.itemprogress);
				itemstart.setTag(entry);
				itemreminder.setTag(entry);

				setReminderClick(itemreminder, entry);
				itemstart.setOnClickListener(v -> {

					// A started plan asks for confirmation and then sets start time to -1, deletes
					// its stored progress, cancels its reminder and reloads. An unstarted plan
					// opens the time picker, whose OK also starts it.
					if (entry.startTime > 0) {
						MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
						dialog.title(R.string.reading_plan_stop_plan);
						dialog.content(R.string.reading_plan_stop_plan_content);
						dialog.negativeText("No");
						dialog.positiveText("Yes");
						dialog.onPositive((s1, dialogAction) -> {
							App.instance.getAppState().getPlanDao().setStartTime(entry.id, -1L);
							App.instance.getAppState().getPlanDao().deletePlan(ReadingPlan.keyFor(entry.planId));
							ReminderReceiver.cancel(entry);
							reload();
						});
						dialog.show();

					} else {
						showTimePicker(entry);
					}
				});

				// Started rows show progress; active-only mode hides the start button, the full
				// list turns it into a red STOP. Unstarted rows hide progress and reminder.
				if (entry.startTime > 0) {
					itemprogress.setVisibility(View.VISIBLE);
					if (activeOnly) {
						itemstart.setVisibility(View.GONE);
					} else {
						itemreminder.setVisibility(View.VISIBLE);
						itemstart.setVisibility(View.VISIBLE);
						itemstart.setText("STOP");
						itemstart.setTextColor(Color.RED);
					}
					if (entry.reminderTime > 0) {
						Calendar calendar = (Calendar) Calendar.getInstance().clone();
						calendar.setTimeInMillis(entry.reminderTime);
						// Calendar.HOUR is the 12-hour field 0..11 and AM_PM 0 means AM; a
						// reminder at 19:05 reads hour 7, minute 5, PM.
						itemreminder.setText(
							BibleUtils.Companion.formatHour12(calendar.get(Calendar.HOUR)) +
								":" +
								BibleUtils.Companion.padTwoDigits(calendar.get(Calendar.MINUTE)) +
								' ' +
								(calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM")
						);
						TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemreminder, R.drawable.ic_notifications_active_black_24dp, 0, 0, 0);
					} else {
						itemreminder.setText("OFF");
						TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemreminder, R.drawable.ic_notifications_off_black_24dp, 0, 0, 0);
					}
				} else {
					itemprogress.setVisibility(View.GONE);
					itemreminder.setVisibility(View.GONE);
					itemstart.setText("START");
					itemstart.setTextColor(App.colors.getAccentColor());
				}

				TextView itemdays = jadwal.findViewById(R.id.itemdays);
				itemdays.setText(entry.days + "");
			}
		}

		// Surplus rows are hidden from the end, not removed, so later binds can reuse them.
		// Example: 5 children and 3 plans hide indices 4 and 3.
		int childCount = parent.getChildCount();
		if (childCount > plans.size()) {
			for (int i = 1; i <= childCount - plans.size(); i++) {
				parent.getChildAt(childCount - i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same effect as onRangeChecked: marks the verses read and opens the range.
	 */
	public void onRangeTapped(ReadingPlan plan, int fromAri, int toAri, int[] range, View view) {
		if (plan == null) {
			return;
		}
		PlanProgress.setVersesRead(plan.entry.planId, fromAri, toAri, true);
		openPassage(range);
	}

	/**
	 * Does nothing without a navigator. A missing label is first set to the one resolved from the
	 * random string.
	 */
	private void openPassage(int[] range) {
		if (App.instance.getAppState().getNavigator() == null) {
			return;
		}
		if (App.instance.getAppState().getNavigator().getLabel() == null) {
			App.instance.getAppState().getNavigator().setLabel(App.instance.getAppState().resolveLabel(getString(R.string.random)));
		}
		// The first three range values go to setPosition; the fourth is sent as a string text
		// extra.
		App.instance.getAppState().getNavigator().setPosition(range[0], range[1], range[2], 0);

		Intent readIntent = new Intent(getActivity(), MainActivity.class);
		readIntent.putExtra(MainActivity.Companion.getTextExtraKey(), range[3] + "");
		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and clears activities
		// above it instead of stacking a new one.
		readIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(readIntent);
	}

	/**
	 * Shows read and expected progress as percentages of all pairs in the plan, picks the on time,
	 * ahead or behind text and icon, and animates the wave view.
	 */
	private void bindProgress(WaveProgressView progress, ReadingPlan plan, int dayIndex, TextView readdays, TextView doneHead, TextView deltadays) {
		IntArrayList vr = readVerses(plan);
		float versesRead = vr.y();
		float versesTotal = countAllVerses(plan);
		float alreadyRead = 100.0f * versesRead / versesTotal;
		// Expected share counts pairs up to dayIndex minus dayOffset. Example: days with 2, 1 and
		// 1 pairs total 4; day 0 gives 2 / 4, so 50.
		float shouldRead = 100.f * countVersesUpTo(plan, dayIndex - dayOffset) / countAllVerses(plan);

		if (readdays != null) {
			readdays.setText(String.format(Locale.US, getString(R.string.reading_plan_progress_shouldbe), shouldRead));
		}

		if (doneHead != null) {
			doneHead.setText(String.format(Locale.US, getString(R.string.reading_plan_progress_currently), alreadyRead));
		}

		if (deltadays != null) {
			// Equal only when both floats match exactly; otherwise the gap is shown in percentage
			// points as ahead or behind.
			if (shouldRead == alreadyRead) {
				deltadays.setText(R.string.reading_plan_progress_ontime);
				deltadays.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_check_circle_black_24dp), null, null, null);
			} else if (alreadyRead > shouldRead) {
				deltadays.setText(String.format(Locale.US, getString(R.string.reading_plan_progress_ahead), alreadyRead - shouldRead));
				deltadays.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_thumb_up_black_24dp), null, null, null);
			} else {
				deltadays.setText(String.format(Locale.US, getString(R.string.reading_plan_progress_behind), shouldRead - alreadyRead));
				deltadays.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_thumb_down_black_24dp), null, null, null);
			}
		}

		if (progress != null) {
			// Animates to both values over 2500 ms.
			progress.animateTo(alreadyRead, shouldRead, 2500);
		}
	}

	/**
	 * Counts from/to pairs over days 0..day inclusive, stopping at the end of ranges; a negative
	 * day gives 0. Example: days of 4 and 2 ints up to day 1 give 6 / 2 = 3.
	 */
	private int countVersesUpTo(ReadingPlan plan, int day) {
		int count = 0;
		for (int i = 0; i <= day; i++) {
			if (i == plan.ranges.length) {
				break;
			}
			count += plan.ranges[i].length;
		}
		return count / 2;
	}

	/**
	 * Same count over all entry.days days; ranges must hold at least that many days or the index
	 * throws.
	 */
	private int countAllVerses(ReadingPlan plan) {
		int sum = 0;
		for (int i = 0; i < plan.entry.days; i++) {
			sum += plan.ranges[i].length;
		}
		return sum / 2;
	}

	/**
	 * Active plans in active-only mode, every plan otherwise.
	 */
	public List<ReadingPlan.PlanEntry> getPlans() {
		return activeOnly ? App.instance.getAppState().getPlanDao().getActivePlans() : App.instance.getAppState().getPlanDao().getAllPlans();
	}

	/**
	 * Loading hides the empty view and shows the plan chooser only while there are no plans; after
	 * loading, the empty view shows only when there are no plans and the chooser hides.
	 */
	private void updateEmptyState(boolean isLoading, boolean hasPlans) {
		if (getActivity() == null) {
			return;
		}
		View emptyView = getActivity().findViewById(R.id.emptyview);
		View listView = getActivity().findViewById(R.id.plan_chooser);
		if (emptyView != null) {
			emptyView.setVisibility(hasPlans || isLoading ? View.GONE : View.VISIBLE);
		}

		if (listView != null) {
			listView.setVisibility(!hasPlans && isLoading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Parses the plan file for planId and stamps it with the resolved id and start time; parse or
	 * read failures reach the caller as IOException.
	 */
	private ReadingPlan loadPlan(int planId) throws IOException {
		// The repository entries are read into a local list. An empty repository yields null.
		List<ReadingPlan.PlanEntry> plans = PlanRepository.getInstance().getEntries();
		if (plans.size() == 0) {
			return null;
		}
		Pair<String, byte[]> bi = PlanRepository.getInstance().loadPlanFile(planId);
		long startTime = 0;
		// Id 0 or a missing file falls back to the first repository entry, taking its id and start
		// time.
		if (planId == 0 || bi == null) {
			planId = plans.get(0).id;
			startTime = plans.get(0).startTime;
			bi = PlanRepository.getInstance().loadPlanFile(planId);
		} else {
			// Otherwise the start time comes from the entry with the same id, staying 0 when none
			// matches.
			for (ReadingPlan.PlanEntry planf : plans) {
				if (planId == planf.id) {
					startTime = planf.startTime;
				}
			}
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(bi.second);
		ReadingPlan rpv2 = PlanProgress.parse(bais, bi.first);
		rpv2.entry.id = planId;
		rpv2.entry.startTime = startTime;
		bais.close();
		return rpv2;
	}

	/**
	 * Tapping the reminder button opens the time picker for this entry.
	 */
	public void setReminderClick(View v, final ReadingPlan.PlanEntry entry) {
		v.setOnClickListener(vx -> showTimePicker(entry));
	}

	/**
	 * Preselects the stored reminder time, or now when none is set, in 24-hour mode when the
	 * system uses it; API 23 and later use setHour and setMinute, older levels the deprecated
	 * setters.
	 */
	public void showTimePicker(ReadingPlan.PlanEntry entry) {
		Calendar calendar = Calendar.getInstance();
		if (entry.reminderTime > 0) {
			calendar.setTimeInMillis(entry.reminderTime);
		}
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		View dialogLayout = getLayoutInflater().inflate(R.layout.widget_timepicker, null);
		TimePicker timePicker = dialogLayout.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		timePicker.setOnTimeChangedListener((view, hourOfDay, minute1) -> {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute1);
		});
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker.setHour(hour);
			timePicker.setMinute(minute);
		} else {
			//noinspection deprecation
			timePicker.setCurrentHour(hour);
			//noinspection deprecation
			timePicker.setCurrentMinute(minute);
		}
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
		builder.customView(dialogLayout, false);
		builder.title(R.string.reading_plan_reminder_change);
		builder.positiveText(R.string.ok);
		// OK builds today at the picked hour and minute with seconds zeroed.
		builder.onPositive((dialog1, which) -> {
			Calendar mCalendar = Calendar.getInstance();
			Calendar mCalendarX = (Calendar) mCalendar.clone();
			mCalendarX.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			mCalendarX.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			mCalendarX.set(Calendar.SECOND, 0);
			mCalendarX.set(Calendar.MILLISECOND, 0);
			// A time not after now moves to tomorrow: at 21:30 picking 07:00 gives tomorrow 07:00,
			// and picking 21:30 at 21:30:15 also goes to tomorrow.
			if (mCalendarX.compareTo(mCalendar) <= 0) {
				mCalendarX.add(Calendar.DATE, 1);
			}
			entry.reminderTime = mCalendarX.getTimeInMillis();
			// Setting a reminder on an unstarted plan starts it now.
			if (entry.startTime <= 0) {
				App.instance.getAppState().getPlanDao().setStartTime(entry.id, System.currentTimeMillis());
			}
			App.instance.getAppState().getPlanDao().setReminder(entry, entry.reminderTime);

			// The saved reminder is scheduled, then the list reloads to show the new time.
			ReminderReceiver.schedule(entry);
			reload();
		});
		builder.show();
	}

}
