/*
 * Wraps a GridView inflated from emoji_popup_grid and shows a list of Emoji through an
 * EmojiListAdapter. setEmojiRange stores the list and rebuilds the adapter. A tapped cell's
 * position is turned back into its Emoji through that adapter and handed to the registered
 * listener, if one is set. EmojiPopup builds one such grid for each emoji range.
 */
package com.sylaza.beluga.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.sylaza.beluga.R;

import java.util.List;

public class EmojiGrid extends FrameLayout
{
	private GridView gridView;

	private EmojiListAdapter emojiListAdapter;

	private OnEmojiSelectedListener onEmojiSelectedListener;

	private List<Emoji> emojiRange;

	public EmojiGrid(Context context)
	{
		super(context);

		init();
	}

	/**
	 * Inflating with this view as parent makes the grid layout its child, so findViewById can find
	 * emoji_grid. The click listener passes on only the cell position.
	 */
	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.emoji_popup_grid, this);

		gridView = (GridView) findViewById(R.id.emoji_grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				onEmojiSelected(position);
			}
		});
	}

	public OnEmojiSelectedListener getOnEmojiSelectedListener()
	{
		return onEmojiSelectedListener;
	}

	public void setOnEmojiSelectedListener(OnEmojiSelectedListener onEmojiSelectedListener)
	{
		this.onEmojiSelectedListener = onEmojiSelectedListener;
	}


	public List<Emoji> getEmojiRange()
	{
		return emojiRange;
	}

	public void setEmojiRange(List<Emoji> emojiRange)
	{
		this.emojiRange = emojiRange;

		update();
	}

	/**
	 * Each new list gets a fresh adapter. A null list detaches the adapter and leaves the grid
	 * empty.
	 */
	private void update()
	{
		if (emojiRange != null)
		{
			emojiListAdapter = new EmojiListAdapter(getContext(), emojiRange);
			gridView.setAdapter(emojiListAdapter);
		}
		else
		{
			gridView.setAdapter(null);
		}
	}

	/**
	 * Positions come from the adapter that update installed, so they index the current list. With
	 * no listener set, the tap is ignored.
	 */
	private void onEmojiSelected(int position)
	{
		Emoji emoji = emojiListAdapter.getItem(position);

		if (onEmojiSelectedListener != null)
			onEmojiSelectedListener.onEmojiSelected(emoji);
	}

	public static abstract class OnEmojiSelectedListener
	{
		public abstract void onEmojiSelected(Emoji emoji);
	}
}
