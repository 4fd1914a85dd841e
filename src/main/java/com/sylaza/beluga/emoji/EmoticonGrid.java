/*
 * Wraps a GridView inflated from emoji_popup_grid, the same layout the emoji grid uses, and shows
 * a list of Emoticon text through an EmoticonListAdapter. setEmoticonRange stores the list and
 * rebuilds the adapter. A tapped cell's position is turned back into its Emoticon through that
 * adapter and passed to the registered listener, if one is set. EmojiPopup builds one such grid
 * for each emoticon range.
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

public class EmoticonGrid extends FrameLayout
{
	private GridView gridView;

	private EmoticonListAdapter emoticonListAdapter;

	private OnEmoticonSelectedListener onEmoticonSelectedListener;

	private List<Emoticon> emoticonRange;

	public EmoticonGrid(Context context)
	{
		super(context);

		init();
	}

	/**
	 * Inflating into this view makes the grid layout its child, so findViewById can find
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
				onEmoticonSelected(position);
			}
		});
	}

	public OnEmoticonSelectedListener getOnEmoticonSelectedListener()
	{
		return onEmoticonSelectedListener;
	}

	public void setOnEmoticonSelectedListener(OnEmoticonSelectedListener onEmoticonSelectedListener)
	{
		this.onEmoticonSelectedListener = onEmoticonSelectedListener;
	}


	public List<Emoticon> getEmoticonRange()
	{
		return emoticonRange;
	}

	public void setEmoticonRange(List<Emoticon> emoticonRange)
	{
		this.emoticonRange = emoticonRange;

		update();
	}

	/**
	 * A null list detaches the adapter and leaves the grid empty. Any other list gets a fresh
	 * adapter, so the grid shows only that list.
	 */
	private void update()
	{
		if (emoticonRange != null)
		{
			emoticonListAdapter = new EmoticonListAdapter(getContext(), emoticonRange);
			gridView.setAdapter(emoticonListAdapter);
		}
		else
		{
			gridView.setAdapter(null);
		}
	}

	/**
	 * Positions come from the adapter that update installed, so they index the list it was built
	 * from. With no listener set, the tap is ignored.
	 */
	private void onEmoticonSelected(int position)
	{
		Emoticon emoticon = emoticonListAdapter.getItem(position);

		if (onEmoticonSelectedListener != null)
			onEmoticonSelectedListener.onEmoticonSelected(emoticon);
	}

	public static abstract class OnEmoticonSelectedListener
	{
		public abstract void onEmoticonSelected(Emoticon emoticon);
	}
}
