/*
 * Renders each Emoticon as a padded TextView with black text and reuses recycled views when the
 * GridView offers one. Item ids are simply positions.
 */
package com.sylaza.beluga.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class EmoticonListAdapter extends BaseAdapter
{
	private final Context context;

	private final List<Emoticon> emoticonList;

	private final int textColor;

	public EmoticonListAdapter(Context context, List<Emoticon> emoticonList)
	{
		this.context = context;
		this.emoticonList = emoticonList;

		// Fixed to black, and applied only when a new TextView is created.
		this.textColor = Color.rgb(0x00, 0x00, 0x00);
	}

	@Override
	public int getCount()
	{
		return emoticonList.size();
	}

	@Override
	public Emoticon getItem(int position)
	{
		return emoticonList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are the positions themselves, so an id points to a different emoticon if the list
		// changes.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		TextView tv;

		// A new view gets layout params, 8 pixels of padding on each side and the text color. A
		// recycled view already has these, so only its text is replaced.
		if (convertView == null)
		{
			tv = new TextView(context);
			tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setPadding(8, 8, 8, 8);
			tv.setTextColor(textColor);
		}
		else
		{
			tv = (TextView) convertView;
		}

		Emoticon emoticon = emoticonList.get(position);
		tv.setText(emoticon.getEmoticonText());

		return tv;
	}
}
