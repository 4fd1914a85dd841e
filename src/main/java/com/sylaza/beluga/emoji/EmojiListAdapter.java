/*
 * Adapts a caller-owned List of Emoji to an AdapterView and reads that list on every call, so the
 * count and images follow whatever it holds at that moment.
 */
package com.sylaza.beluga.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows each emoji as an ImageView of its bundled drawable. The item id is just the position.
 */
public class EmojiListAdapter extends BaseAdapter
{
	private final Context context;

	private final List<Emoji> emojiList;

	public EmojiListAdapter(Context context, List<Emoji> emojiList)
	{
		this.context = context;
		this.emojiList = emojiList;
	}

	@Override
	public int getCount()
	{
		return emojiList.size();
	}

	@Override
	public Emoji getItem(int position)
	{
		return emojiList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		ImageView iv;

		// A recycled view already has its layout params, padding and scale type, so only the image
		// is replaced below.
		if (convertView == null)
		{
			iv = new ImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// setPadding takes raw pixels, so this is 8 px on each side whatever the screen
			// density.
			iv.setPadding(8, 8, 8, 8);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		else
		{
			iv = (ImageView) convertView;
		}

		Emoji emoji = emojiList.get(position);
		iv.setImageResource(emoji.getImageResId());

		return iv;
	}
}
