/*
 * Backs a filterable contact-picker list. setRows stores the full row list, and rows points either
 * to that list or to a narrowed subset installed by handleFilteredResult. An optional
 * add-by-phone-or-email row can follow the contact rows. resetFilter restores the full list and
 * drops that extra row. getFilter builds a database-backed filter when phone contacts were
 * truncated and an in-memory one otherwise, handing it this adapter through init. Contact tiles
 * load remote images through UrlImage, and every loaded bitmap is composited with a small badge
 * and rounded by onUrlImageLoaded.
 */
package com.sylaza.beluga.contacts.picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactIdentifierType;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class NewContactPickerViewListAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = NewContactPickerViewListAdapter.class.getSimpleName();

	private final Context context;
	private final BelugaConfig belugaConfig;
	private final Provider<NewContactPickerDbListFilter> newContactPickerDbListFilterProvider;
	private final Provider<NewContactPickerInMemoryListFilter> newContactPickerInMemoryListFilterProvider;
	private final ImageScalingUtil imageScalingUtil;
	/**
	 * One listener instance is shared by every contact tile; it routes loaded bitmaps through
	 * onUrlImageLoaded and reports a fixed cache key.
	 */
	private final UrlImage.ImageLoadedListener imageLoadedListener;

	/**
	 * originalRows holds the full list from setRows; rows is what the list shows, either
	 * originalRows itself or a filtered subset.
	 */
	private ImmutableList<NewContactPickerRow> originalRows = ImmutableList.of();
	private ImmutableList<NewContactPickerRow> rows = ImmutableList.of();
	/**
	 * Null means no trailing extra row; getCount adds one position only when this is set.
	 */
	private NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow;
	/**
	 * Created lazily by getFilter and cleared by setRows, so the next getFilter picks the
	 * implementation matching the new truncation flag.
	 */
	private NewContactPickerListFilter filter;
	private boolean phoneContactsTruncated;
	private final Bitmap badgeBitmap;

	@Inject
	NewContactPickerViewListAdapter(Context context,
			BelugaConfig belugaConfig,
			Provider<NewContactPickerDbListFilter> newContactPickerDbListFilterProvider,
			Provider<NewContactPickerInMemoryListFilter> newContactPickerInMemoryListFilterProvider,
			ImageScalingUtil imageScalingUtil) {
		this.context = context;
		this.belugaConfig = belugaConfig;
		this.newContactPickerDbListFilterProvider = newContactPickerDbListFilterProvider;
		this.newContactPickerInMemoryListFilterProvider = newContactPickerInMemoryListFilterProvider;
		this.imageScalingUtil = imageScalingUtil;
		this.imageLoadedListener = new UrlImage.ImageLoadedListener() {
			@Override
			public Bitmap onImageLoaded(Bitmap bitmap) {
				return NewContactPickerViewListAdapter.this.onUrlImageLoaded(bitmap);
			}
			@Override
			public String getCacheKey() {
				return "contact_picker_list_1";
			}
		};
		// The badge is decoded once per adapter, passed through scaleToMaxDimension with 35, and
		// reused for every tile.
		Bitmap badgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.whale35);
		this.badgeBitmap = imageScalingUtil.scaleToMaxDimension(badgeBitmap, 35);
	}

	/**
	 * Replaces both lists and drops the current filter, but sends no change notification and
	 * leaves addPhoneOrEmailRow as it was.
	 */
	void setRows(ImmutableList<NewContactPickerRow> rows, boolean phoneContactsTruncated) {
		this.originalRows = rows;
		this.rows = this.originalRows;
		this.filter = null;
		this.phoneContactsTruncated = phoneContactsTruncated;
	}

	ImmutableList<NewContactPickerRow> getOriginalRows() {
		return originalRows;
	}

	void resetFilter() {
		this.rows = this.originalRows;
		this.addPhoneOrEmailRow = null;
		// An empty original list invalidates the data set rather than reporting a change.
		if (this.rows.size() > 0)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}

	void handleFilteredResult(int count, ImmutableList<NewContactPickerRow> filteredRows, NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow) {
		this.rows = filteredRows;
		this.addPhoneOrEmailRow = addPhoneOrEmailRow;
		// The notification is chosen by count, not by filteredRows.size().
		if (count > 0)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}

	/**
	 * View type values must stay in the range 0 to getViewTypeCount() - 1.
	 */
	private static int ROW_TYPE_CONTACT_ROW = 0;
	private static int ROW_TYPE_ADD_PHONE_OR_EMAIL = 1;

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// With 3 rows and an extra row, positions 0 to 2 are contact rows and position 3 is the
		// add row.
		return (position < rows.size()) ? ROW_TYPE_CONTACT_ROW : ROW_TYPE_ADD_PHONE_OR_EMAIL;
	}

	@Override
	public int getCount() {
		return rows.size() + ((this.addPhoneOrEmailRow != null) ? 1 : 0);
	}

	@Override
	public Object getItem(int i) {
		return (i < rows.size()) ? rows.get(i) : addPhoneOrEmailRow;
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so the same contact gets a different id after filtering
		// moves it.
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		return(i < rows.size()) ?
				getViewForContactRow(rows.get(i), convertView) :
					getViewForAddRow(addPhoneOrEmailRow, convertView);
	}

	private View getViewForContactRow(NewContactPickerRow row, View convertView) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.new_contact_picker_list_item, null);
		}

		Contact contact = row.getContact();

		TextView ttName = (TextView) v.findViewById(R.id.contact_name);
		ttName.setText(contact.getDisplayName());

		TextView ttEmailOrPhone = (TextView) v.findViewById(R.id.contact_email_or_phone);
		ttEmailOrPhone.setText(row.getIdentifier().getDisplayString(this.context.getResources()));

		UrlImage urlImageUserTile = (UrlImage) v.findViewById(R.id.contact_user_tile_image);
		// A contact without a Beluga id hides the tile but keeps its space. One with an id but no
		// image hash clears the URL so a recycled view does not keep a previous contact's image.
		if (contact.hasBelugaId()) {
			if (contact.hasBelugaImageHash()) {
				urlImageUserTile.setImageLoadedListener(this.imageLoadedListener);
				// If the image arrives at the requested 100 px, the 35 px badge drawn at offset 65
				// ends at its corner (65 + 35 = 100).
				Uri uri = belugaConfig.getUserImageUri(100, contact.getBelugaId(), contact.getBelugaImageHash()).build();
				urlImageUserTile.setUrl(uri);
			} else {
				urlImageUserTile.setUrl(null);
			}
			urlImageUserTile.setVisibility(View.VISIBLE);
		} else {
			urlImageUserTile.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	private View getViewForAddRow(NewContactPickerAddPhoneOrEmailRow addPhoneOrEmailRow, View convertView) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.new_contact_picker_additional_list_item, null);
		}

		TextView textView = (TextView)v.findViewById(R.id.additional_text_field);
		Resources resources = context.getResources();
		int resourceId;
		// Any type other than EMAIL_ADDRESS gets the phone wording.
		if (addPhoneOrEmailRow.getType() == ContactIdentifierType.EMAIL_ADDRESS) {
			resourceId = R.string.add_person_by_email_auto_complete_text;
		}
		else {
			resourceId = R.string.add_person_by_phone_auto_complete_text;
		}
		// The prefix is formatted into the string resource, and the result is parsed as HTML.
		String msg = resources.getString(resourceId, addPhoneOrEmailRow.getPrefix());
		textView.setText(Html.fromHtml(msg));

		return v;
	}

	private Bitmap onUrlImageLoaded(Bitmap bitmap) {
		// Drawing onto a new ARGB_8888 bitmap leaves the incoming bitmap unmodified before the
		// badge is added.
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(this.badgeBitmap, 65, 65, null);
		return imageScalingUtil.getRoundedCornerBitmap(out);
	}

	@Override
	public Filter getFilter() {
		if (this.filter == null) {
			if (this.phoneContactsTruncated)
				this.filter = this.newContactPickerDbListFilterProvider.get();
			else
				this.filter = this.newContactPickerInMemoryListFilterProvider.get();
			this.filter.init(this);
		}
		return this.filter;
	}
}
