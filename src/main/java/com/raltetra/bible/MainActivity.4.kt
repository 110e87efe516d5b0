package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.PlaybackHelper
import com.raltetra.bible.util.SplitHandle
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import dm.audiostreamer.h_2
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * Reading screen with a primary verse list and an optional second list shown side by side or
 * stacked, split by a draggable handle.
 */
class MainActivity : AppCompatActivity() {
	private var prefs: SharedPreferences? = null
	private val hideRunnable: Runnable
	private var prefsEditor: SharedPreferences.Editor? = null
	internal var primaryVerseAdapter: HighlightListAdapter? = null
	private var secondaryVerseAdapter: HighlightListAdapter? = null
	private lateinit var navigator: Navigator
	private var titleView: TextView? = null
	private var subtitleText: TextView? = null
	private var footerText: TextView? = null
	private var currentBible: Bible? = null
	lateinit var recycler2: RecyclerView
	lateinit var recycler: RecyclerView
	private var splitHandle: LabeledSplitHandleButton? = null
	lateinit var splitRoot: SwipeLinearLayout
	private lateinit var tocSlidder: SlidingMenu
	private var bottomsheetView: View? = null
	private var bibleState: SearchResultAdapter? = null
	private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
	private var actionSheet: BottomSheetBehavior<View>? = null
	private var audioIcon: ImageView? = null
	private var audioPlayer: h_2? = null
	private var contentView: View? = null
	private var serchView: View? = null
	private var newTestamentTab: TextView? = null
	private var firstPartTitle: TextView? = null
	private var bookAdapter: NoteAdapter? = null
	private var overlayView: View? = null
	private var headerView: View? = null
	private var bookRecycler: RecyclerView? = null
	private var tocView: View? = null
	private var searchProgress: View? = null
	private var keyboard: PlaybackHelper? = null
	lateinit var colors: IntArray
	private val executor: ExecutorService

	private var dimRatio = 0f
	private val dimAlpha: Float
	private val maxDuration: Int
	private val tutorialTargetTwo: Int
	private val hideMessage: Int
	private var isReady = false
	private val mHandler: MainHandler

	override fun onPause() {
		super.onPause()
		clearPendingCallbacks()
		clearKeepScreenOn()
		val mLayoutManager = recycler.layoutManager
		// This is the first fully visible row, not the last. It is -1 when no row is fully
		// visible.
		val lastCompletelyVisibleItem = (mLayoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
		if (prefsEditor != null) {
			// Positions of 0 or below are stored as 1, so -1 and 0 both save 1 and 7 saves 7. The
			// value is saved only when an editor exists.
			prefsEditor!!.putInt(App.Companion.verseIndexKey(), if (lastCompletelyVisibleItem > 0) lastCompletelyVisibleItem else 1)
			prefsEditor!!.apply()
		}
		// The head of the recents list gets the same index before the list is written out.
		if (App.Companion.instance().recentList().size > 0) {
			val firstelement = App.Companion.instance().recentList()[0]
			firstelement.setVerseIndex(if (lastCompletelyVisibleItem > 0) lastCompletelyVisibleItem else 1)
		}
		App.Companion.instance().saveRecents()
	}

	override fun onResume() {
		super.onResume()
		// Posted rather than run directly, so the scroll is queued behind the current resume work.
		recycler.post(RecyclerScrollTask(this))
		if (splitHandle != null && splitHandle!!.isShown) {
			// The second list's position is restored only while the split handle is showing.
			recycler2.post(Recycler2ScrollTask(this))
		}
		// Clearing first keeps repeated resumes from stacking copies of hideRunnable, so it fires
		// once, 1 s after the latest resume.
		mHandler.removeCallbacks(hideRunnable)
		mHandler.postDelayed(hideRunnable, 1000)
		val bible = navigator.getBible()
		if (bible != null && bible.hasAudio()) {
			resetAudioDownload()
		}
		if (audioPlayer != null) {
			showToast(audioPlayer!!.p)
			if (audioPlayer!!.i()) {
				val index = audioPlayer!!.c()
				// The chapter moves on only when c() is not the last index. With 50 chapters, c()
				// of 49 stays put and 48 moves to 49.
				if (index != navigator.getChapterCount() - 1) {
					navigator.moveToChapter(audioPlayer!!.c() + 1)
					navigator.refreshChapter(true, true, 0)
				}
			}
		}
		updateAudioVisibility()
		// Dropping any pending message restarts the 600_000 ms (10 minute) window that keeps the
		// screen on after each resume.
		mHandler.removeMessages(hideMessage)
		// FLAG_KEEP_SCREEN_ON, cleared again by the delayed message
		window.addFlags(128)
		mHandler.sendEmptyMessageDelayed(hideMessage,
				600_000)
	}

	fun setBottomsheetView(view: View?) {
		this.bottomsheetView = view
	}

	fun setSearchProgress(progress: View?) {
		this.searchProgress = progress
	}

	fun setSerchView(view: View?) {
		this.serchView = view
	}

	fun setTocView(view: View?) {
		this.tocView = view
	}

	override fun onStart() {
		super.onStart()
		if (audioPlayer != null) {
			audioPlayer!!.a(AudioStateListener(this))
		}
	}

	override fun onStop() {
		super.onStop()
		if (audioPlayer != null) {
			audioPlayer!!.s()
		}
	}

	private fun applyReadingSettings() {
		// If prefs is null, both values are null and the !! below throws whenever an adapter
		// exists.
		val textSize = prefs?.getInt(App.Companion.fontSizeKey(), 15)
		val lineSpacing = prefs?.getFloat(App.Companion.lineSpacingKey(), 1.0f)
		if (primaryVerseAdapter != null) {
			primaryVerseAdapter!!.applyStyle(textSize!!.toFloat(),
					App.Companion.instance().getTypeface(App.Companion.fontName()), lineSpacing!!)
		}
		if (secondaryVerseAdapter != null) {
			secondaryVerseAdapter!!.applyStyle(textSize!!.toFloat(),
					App.Companion.instance().getTypeface(App.Companion.fontName()), lineSpacing!!)
		}
		this.bookAdapter?.applyTypeface(App.Companion.instance().getTypeface(App
				.Companion.fontName()))
		this.bookAdapter?.notifyDataSetChanged()
		bibleState?.setTheme(App.Companion.fontName())
		this.newTestamentTab?.typeface = App.Companion.instance().getTypeface(App.Companion.fontName())
		this.firstPartTitle?.typeface = App.Companion.instance().getTypeface(App.Companion.fontName())
		this.footerText?.typeface = App.Companion.instance().getTypeface(App.Companion.fontName())
	}

	private fun launchTitleScreen() {
		startActivity(Intent(this, TitleActivity::class.java))
	}

	private fun clearKeepScreenOn() {
		window.clearFlags(128)
	}

	private fun closeToc() {
		tocSlidder.e()
	}

	private fun collapseSplitView() {
		// Returns early only when the handle exists and is already gone. With a null handle the
		// collapse still runs.
		if (splitHandle != null && splitHandle!!.visibility == View.GONE) {
			return
		}
		this.splitHandle?.visibility = View.GONE
		this.recycler2.visibility = View.GONE
		val lp = recycler.layoutParams
		lp?.width = LinearLayout.LayoutParams.MATCH_PARENT
		lp?.height = LinearLayout.LayoutParams.MATCH_PARENT
		recycler.layoutParams = lp
		this.titleView?.visibility = View.INVISIBLE
		this.headerView?.visibility = View.VISIBLE
		// The stored split flag is removed along with the layout change.
		prefsEditor?.remove(App.Companion.splitKey())
		prefsEditor?.apply()
		animateBottomBar(0.5f)
		applyRecyclerPadding()
	}

	private fun applySplitLayout() {
		splitHandle?.visibility = View.VISIBLE
		// The Float.MIN_VALUE default is positive but below 0.06, so a missing ratio falls back to
		// 0.5. The ?: applies only when prefs is null.
		dimRatio = prefs?.getFloat(App.Companion.splitRatioKey(), Float.MIN_VALUE) ?: 0.5f
		// The accepted ratios are 0.06..0.94. For example, 0.97 or 0.03 becomes 0.5.
		if (isAtEdge(dimRatio)) {
			dimRatio = 0.5f
		} else if (dimRatio > 0.94f) {
			dimRatio = 0.5f
		} else if (dimRatio < 0.06f) {
			dimRatio = 0.5f
		}
		val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dragger_length)
		if (splitHandle?.orientation == SplitHandle
						.Orientation.vertical) {
			splitRoot.setOrientation(LinearLayout.VERTICAL)
			// The handle length is taken out before splitting. A 1000 px root, 40 px handle and
			// ratio 0.5 give 480 px. This needs splitRoot to be laid out already, since its size
			// is 0 before that.
			val height = ((splitRoot.height - dimensionPixelSize) * dimRatio).toInt()
			val lp = recycler.layoutParams
			if (lp != null) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT
				lp.height = height
				recycler.layoutParams = lp
			}
			recycler2.visibility = View.VISIBLE
			val handle = splitHandle
			if (handle != null) {
				val lp2 = handle.layoutParams
				if (lp2 != null) {
					lp2.width = ViewGroup.LayoutParams.MATCH_PARENT
					lp2.height = dimensionPixelSize
					(lp2 as LinearLayout.LayoutParams).bottomMargin = 0
					handle.layoutParams = lp2
				}
			}
		} else {
			splitRoot.setOrientation(LinearLayout.HORIZONTAL)
			val width = ((splitRoot.width - dimensionPixelSize) * dimRatio).toInt()
			val lp = recycler.layoutParams
			if (lp != null) {
				lp.width = width
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT
				recycler.layoutParams = lp
			}
			recycler2.visibility = View.VISIBLE
			val handle = splitHandle
			if (handle != null) {
				val lp2 = handle.layoutParams
				if (lp2 != null) {
					lp2.width = dimensionPixelSize
					lp2.height = ViewGroup.LayoutParams.MATCH_PARENT
					(lp2 as LinearLayout.LayoutParams).bottomMargin = resources.getDimension(R.dimen.divider_height).toInt()
					handle.layoutParams = lp2
				}
			}
		}
	}

	private fun copyVerses() {
		// A null adapter counts as having a selection here. Both texts are copied when both lists
		// qualify, otherwise only the one with a selection. The app name is always appended.
		if (primaryVerseAdapter == null || primaryVerseAdapter!!.selectedCount() != 0) {
			if (secondaryVerseAdapter == null || secondaryVerseAdapter!!.selectedCount() != 0) {
				val data = StringBuilder()
				copyToClipboard(this,
						data.append(primaryVerseAdapter
								?.buildText(navigator, navigator.getBible()!!))
								.append("\n")
								.append(secondaryVerseAdapter?.buildText(navigator, currentBible!!))
								.append("\n").append(getString(R.string.app_name)).toString())
			} else {
				val data = StringBuilder()
				copyToClipboard(this, data.append(primaryVerseAdapter
						?.buildText(navigator, navigator.getBible()!!)).append("\n").append(
						getString(R.string.app_name)).toString())
			}
		} else if (secondaryVerseAdapter == null || secondaryVerseAdapter!!.selectedCount() != 0) {
			val data = StringBuilder()
			copyToClipboard(this, data.append(secondaryVerseAdapter
					?.buildText(navigator, currentBible!!)).append("\n").append(getString(R.string.app_name)).toString())
		}

		// The sheet is hidden and the toast shown even when neither list had a selection and
		// nothing was copied.
		bottomSheetBehavior?.c(BottomSheetBehavior.STATE_HIDDEN)
		val toast = Toast
				.makeText(this, "Verses Copied !!", Toast.LENGTH_SHORT)
		toast.show()
	}

	private fun hideAudioControls() {
		val audioView = findViewById<AutoHideLinearLayout>(R.id.audio_control)
		if (audioView.isShown) {
			audioView.animate().alpha(0f).setDuration(500).setListener(AudioHideListener(this))
		}
	}

	private fun currentVerse(): Verse? {
		// The primary selection wins. The result is null only when both adapters exist and neither
		// has a selection.
		if (primaryVerseAdapter != null && primaryVerseAdapter!!.selectedCount() == 0) {
			if (secondaryVerseAdapter != null && secondaryVerseAdapter!!.selectedCount() == 0) {
				return null
			}
			return secondaryVerseAdapter!!.selectedVerse()
		}
		return primaryVerseAdapter!!.selectedVerse()
	}

	private fun hideKeyboard() {
		val imm = getSystemService(
				Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val view = currentFocus
		// hideSoftInputFromWindow needs a window token, so it is called only with a focused view.
		// The keyboard view is hidden either way.
		if (view != null) {
			imm.hideSoftInputFromWindow(view.windowToken, 0)
		}
		keyboard?.visibility = View.GONE
	}

	private fun setupColorBar() {
		// These are color resource ids, resolved per swatch below with ContextCompat.getColor.
		colors = intArrayOf(R.color.highlight_color, R.color.amber_colorPrimaryDark, R.color.special_color6, R.color.orange_colorPrimary, R.color.green_colorPrimary, R.color.pink_color_1, R.color.pink_color_2, R.color.dark_yellow_color, R.color.red_colorPrimary, R.color.blue_colorPrimary, R.color.indigo_colorPrimary, R.color.purple_colorPrimary, R.color.yellow_colorPrimary)
		val colorbar = findViewById<View>(R.id.color_bar) as LinearLayout
		// One LayoutParams instance is shared by every child of the bar, giving each 8 dp side
		// margins.
		val paramsToggle = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)
		paramsToggle.leftMargin = DensityUtils.dpToPx(resources, 8f)
		paramsToggle.rightMargin = DensityUtils.dpToPx(resources, 8f)
		paramsToggle.gravity = Gravity.CENTER_VERTICAL
		val isCircle = resources.getBoolean(R.bool.circle_color_view)
		val font = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
		val map = TextView(this)
		map.setBackgroundResource(2131231049)
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(map, 0, R.drawable.ic_layers_black_24dp, 0, 0)
		map.textSize = 11.0f
		map.setTextColor(Color.BLACK)
		map.setText(R.string.map)
		map.typeface = font
		map.setOnClickListener(FirstButtonClickListener(this))
		map.isClickable = true
		subtitleText = TextView(this)
		subtitleText!!.setBackgroundResource(2131231049)
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(subtitleText!!, 0, R.drawable.language, 0, 0)
		subtitleText!!.textSize = 11.0f
		subtitleText!!.setTextColor(Color.BLACK)
		subtitleText!!.text = "Strong's"
		subtitleText!!.typeface = font
		subtitleText!!.setOnClickListener(StrongsClickListener(this))
		subtitleText?.isClickable = true
		// This id lets the button be looked up by id.
		subtitleText?.id = tutorialTargetTwo

		val palette = TextView(this)
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(palette, 0, R.drawable.color_lens_black_24dp, 0, 0)
		palette.setBackgroundResource(2131231049)
		palette.textSize = 11.0f
		palette.setTextColor(Color.BLACK)
		palette.isClickable = true
		palette.typeface = font
		palette.setText(R.string.color)
		palette.setOnClickListener(SecondButtonClickListener(this))
		// The custom-color swatch starts with color 0.
		val ph = ReaderEvent(this, null)
		ph.setColor(0)
		ph.setBackgroundResource(2131231049)
		ph.setCircle(isCircle)
		ph.setOnClickListener(CustomColorClickListener(this))
		ph.isClickable = true
		// Bar order: Strong's, color, map, custom swatch, then the fixed swatches.
		colorbar.addView(subtitleText, paramsToggle)
		colorbar.addView(palette, paramsToggle)
		colorbar.addView(map, paramsToggle)
		colorbar.addView(ph, paramsToggle)
		val availableColors = colors
		for (color in availableColors) {
			val v = ReaderEvent(this, null)
			v.setCircle(isCircle)
			// This compares resource ids, so only the swatch for colors[1] gets the maxDuration
			// id.
			if (color == colors[1]) {
				v.setId(maxDuration)
			}
			v.setBackgroundResource(2131231049)
			v.setColor(ContextCompat.getColor(this, color))
			v.setOnClickListener(ColorSwatchClickListener(this))
			v.isClickable = true
			colorbar.addView(v, paramsToggle)
		}
	}

	companion object {
		private var lastBookName: String? = null
		private var bibleName: String? = null
		private val storageDir: File
	}

}
