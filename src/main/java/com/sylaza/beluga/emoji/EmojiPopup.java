/*
 * A popup window that shows emoji and emoticon grids behind a row of tabs and reports the picked
 * item to one listener. init inflates emoji_popup and then takes one of two paths. With a single
 * emoji range and no emoticon ranges, it shows one grid with no tabs. Otherwise it adds a tab and
 * a grid for each emoticon range, followed by one for each emoji range. Tabs go into tabContainer
 * in the same order as grids, so one index, activeIndex, addresses both, and only the active grid
 * is visible. Picks from every grid pass through onEmojiSelected or onEmoticonSelected to the
 * OnEmojiSelectedListener.
 */
package com.sylaza.beluga.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sylaza.beluga.R;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;

public class EmojiPopup extends PopupWindow
{
	private final Context context;

	private final List<EmojiRange> emojiRanges;

	private final List<EmoticonRange> emoticonRanges;

	private View rootLayout;

	private LinearLayout tabContainer;

	private FrameLayout tabContentContainer;

	/**
	 * Position, in both grids and tabContainer, of the tab whose grid is showing. It starts at 0,
	 * which is the first range added.
	 */
	private int activeIndex;

	/**
	 * Grids in tab order, typed as View because it stores both EmojiGrid and EmoticonGrid. It
	 * stays empty in the single-grid layout.
	 */
	private List<View> grids;

	private OnEmojiSelectedListener onEmojiSelectedListener;

	/**
	 * Guice injects the context and both range lists. The fields are assigned before init because
	 * init reads them to build every tab and grid.
	 */
	@Inject
	public EmojiPopup(Context context, List<EmojiRange> emojiRanges, List<EmoticonRange> emoticonRanges)
	{
		super(context);

		this.context = context;

		this.emojiRanges = emojiRanges;
		this.emoticonRanges = emoticonRanges;

		init();
	}

	public OnEmojiSelectedListener getOnEmojiSelectedListener()
	{
		return onEmojiSelectedListener;
	}

	public void setOnEmojiSelectedListener(OnEmojiSelectedListener onEmojiSelectedListener)
	{
		this.onEmojiSelectedListener = onEmojiSelectedListener;
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the popup window takes ownership of it through
		// setContentView.
		rootLayout = inflater.inflate(R.layout.emoji_popup, null, false);

		setContentView(rootLayout);

		tabContainer = (LinearLayout) rootLayout.findViewById(R.id.emoji_tabs);
		tabContentContainer = (FrameLayout) rootLayout.findViewById(R.id.emoji_tab_content);

		activeIndex = 0;
		grids = Lists.newArrayList();

		// With exactly one emoji range and no emoticon ranges, only its grid is added, and no tabs or click handling are built.
		if (emojiRanges.size() == 1 && emoticonRanges.isEmpty())
		{
			EmojiGrid grid = createEmojiGrid(emojiRanges.get(0));
			grid.setOnEmojiSelectedListener(new EmojiGrid.OnEmojiSelectedListener()
			{
				@Override
				public void onEmojiSelected(Emoji emoji)
				{
					EmojiPopup.this.onEmojiSelected(emoji);
				}
			});

			tabContentContainer.addView(grid);
		}
		else
		{
			// Emoticon ranges are added first, so they take the lowest indexes. With two emoticon
			// and three emoji ranges, the emoticon tabs are 0 and 1 and the emoji tabs are 2 to 4.
			addEmoticonRanges();
			addEmojiRanges();

			// Moves child 0, which is the first range's grid, to the top of the frame's stacking
			// order so it draws over the other grids.
			tabContentContainer.bringChildToFront(tabContentContainer.getChildAt(0));
		}
	}

	private void addEmojiRanges()
	{
		for (int i = 0; i < emojiRanges.size(); i++)
		{
			EmojiRange emojiRange = emojiRanges.get(i);

			// Taken from grids.size() before the add below, so emoji indexes continue after any
			// emoticon tabs. It is final so the click listener can capture it.
			final int index = grids.size();

			EmojiTab tab = createTab(index, emojiRange);
			tabContainer.addView(tab);

			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onTabClicked(index);
				}
			});

			EmojiGrid grid = createEmojiGrid(emojiRange);
			grid.setOnEmojiSelectedListener(new EmojiGrid.OnEmojiSelectedListener()
			{
				@Override
				public void onEmojiSelected(Emoji emoji)
				{
					EmojiPopup.this.onEmojiSelected(emoji);
				}
			});
			tabContentContainer.addView(grid);

			// Only the grid at activeIndex, which is 0 while building, starts visible.
			grid.setVisibility(index == activeIndex ? View.VISIBLE : View.GONE);

			grids.add(grid);
		}
	}

	private void addEmoticonRanges()
	{
		for (int i = 0; i < emoticonRanges.size(); i++)
		{
			EmoticonRange emoticonRange = emoticonRanges.get(i);

			final int index = grids.size();

			EmojiTab tab = createTab(index, emoticonRange);
			tabContainer.addView(tab);

			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onTabClicked(index);
				}
			});

			EmoticonGrid grid = createEmoticonGrid(emoticonRange);
			grid.setOnEmoticonSelectedListener(new EmoticonGrid.OnEmoticonSelectedListener()
			{
				@Override
				public void onEmoticonSelected(Emoticon emoticon)
				{
					EmojiPopup.this.onEmoticonSelected(emoticon);
				}
			});
			tabContentContainer.addView(grid);

			grid.setVisibility(index == activeIndex ? View.VISIBLE : View.GONE);

			grids.add(grid);
		}
	}

	private EmojiGrid createEmojiGrid(EmojiRange emojiRange)
	{
		// subList's end is exclusive, so endRange + 1 makes the range inclusive: start 0 and end 9
		// give ten emojis. Indexes outside the list make subList throw.
		List<Emoji> emojisForRange = Emojis.EMOJIS.subList(emojiRange.getStartRange(), emojiRange.getEndRange() + 1);

		EmojiGrid grid = new EmojiGrid(context);
		grid.setEmojiRange(emojisForRange);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		grid.setLayoutParams(layoutParams);

		return grid;
	}


	private EmojiTab createTab(int index, EmojiRange emojiRange)
	{
		EmojiTab tab = new EmojiTab(context);
		tab.setTabIconResource(emojiRange.getImageResId());
		// Only index 0 starts highlighted, which matches activeIndex's starting value.
		tab.setActive(index == 0);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		tab.setLayoutParams(layoutParams);

		return tab;
	}

	private EmojiTab createTab(int index, EmoticonRange emoticonRange)
	{
		EmojiTab tab = new EmojiTab(context);
		// With no icon set, EmojiTab shows this header. setTabText does not refresh the view, so
		// the setActive call below is what makes the text appear.
		tab.setTabText(emoticonRange.getTabHeader());
		tab.setActive(index == 0);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		tab.setLayoutParams(layoutParams);

		return tab;
	}

	private EmoticonGrid createEmoticonGrid(EmoticonRange emoticonRange)
	{
		// Applies the same inclusive-end rule as createEmojiGrid, over Emoticons.EMOTICONS.
		List<Emoticon> emoticonsForRange = Emoticons.EMOTICONS.subList(emoticonRange.getStartRange(), emoticonRange.getEndRange() + 1);

		EmoticonGrid grid = new EmoticonGrid(context);
		grid.setEmoticonRange(emoticonsForRange);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		grid.setLayoutParams(layoutParams);

		return grid;
	}

	/**
	 * Clicking the tab that is already active does nothing. Otherwise the old tab and grid are
	 * switched off before the new ones are switched on, and then the new index is recorded.
	 */
	private void onTabClicked(int index)
	{
		if (index != activeIndex)
		{
			setTabActive(activeIndex, false);
			setTabActive(index, true);

			activeIndex = index;
		}
	}

	private void setTabActive(int index, boolean active)
	{
		// Expects tab i of tabContainer and entry i of grids to belong together, which is how the
		// add methods build them.
		EmojiTab tab = (EmojiTab) tabContainer.getChildAt(index);
		View grid = grids.get(index);

		tab.setActive(active);
		grid.setVisibility(active ? View.VISIBLE : View.GONE);

		// Moves the shown grid to the top of the frame's stacking order so it draws above the
		// hidden grids.
		if (active)
			tabContentContainer.bringChildToFront(grid);
	}

	/**
	 * Emoji and emoticon picks both go to the same popup listener. If none is set, the pick is
	 * dropped.
	 */
	private void onEmojiSelected(Emoji emoji)
	{
		if (onEmojiSelectedListener != null)
			onEmojiSelectedListener.onEmojiSelected(emoji);
	}

	private void onEmoticonSelected(Emoticon emoticon)
	{
		if (onEmojiSelectedListener != null)
			onEmojiSelectedListener.onEmoticonSelected(emoticon);
	}


	/**
	 * Implementers must supply both callbacks, since one popup can hold both kinds of grid.
	 */
	public static abstract class OnEmojiSelectedListener
	{
		public abstract void onEmojiSelected(Emoji emoji);

		public abstract void onEmoticonSelected(Emoticon emoticon);
	}
}
