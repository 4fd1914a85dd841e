/*
 * A tab view inflated from emoji_popup_tab that shows either an icon or a text label and sets its
 * background by active state. setTabIconResource and setActive store their value and call update,
 * which rebuilds the whole display from the stored fields. setTabText only stores its value.
 */
package com.sylaza.beluga.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;

public class EmojiTab extends LinearLayout
{
	private FrameLayout tabContainer;

	private ImageView tabImageView;

	private TextView tabTextView;

	/**
	 * Zero, the default, means there is no icon, which switches update to text mode.
	 */
	private int tabIconResource;

	private String tabText;

	private boolean isActive;

	public EmojiTab(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.emoji_popup_tab, this);

		tabContainer = (FrameLayout) findViewById(R.id.tab);
		tabImageView = (ImageView) findViewById(R.id.tab_image);
		tabTextView = (TextView) findViewById(R.id.tab_text);

		update();
	}

	public int getTabIconResource()
	{
		return tabIconResource;
	}

	public void setTabIconResource(int tabIconResource)
	{
		this.tabIconResource = tabIconResource;

		update();
	}

	public String getTabText()
	{
		return tabText;
	}

	/**
	 * Does not refresh the view. The text appears on the next update, which EmojiPopup triggers by
	 * calling setActive right after this.
	 */
	public void setTabText(String tabText)
	{
		this.tabText = tabText;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean active)
	{
		isActive = active;

		update();
	}

	private void update()
	{
		// A nonzero icon takes priority: the text view is hidden even when text has been set.
		if (tabIconResource != 0)
		{
			tabImageView.setVisibility(VISIBLE);
			tabTextView.setVisibility(GONE);
			tabImageView.setImageResource(tabIconResource);
		}
		else
		{
			tabImageView.setVisibility(GONE);
			tabTextView.setVisibility(VISIBLE);
			tabTextView.setText(tabText);
		}

		// Active tabs get a white background and inactive ones a tinted background, so the
		// selected tab stands out.
		tabContainer.setBackgroundColor(isActive ? Color.rgb(0xFF, 0xFF, 0xFF) : Color.rgb(0xA0, 0xB8, 0xCC));
	}
}
