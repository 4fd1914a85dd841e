/*
 * Supplies the contacts list with two kinds of rows, contact rows and section headers, each with
 * its own recycled layout. It keeps the full list from setRows apart from the rows currently
 * shown, so the filter can search the full list and the adapter can switch back without sorting
 * again. The paired AllContactsListFilter is linked to this adapter in the constructor and calls
 * back into resetFilter or handleFilteredResult with its results. Contact rows show the name, a
 * round avatar loaded from a BelugaConfig URI when a Beluga contact has an image hash, and an icon
 * that tells invite from message.
 */
package com.sylaza.beluga.contacts.tab;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

public class AllContactsListAdapter extends BaseAdapter implements Filterable {

    /**
     * Values returned by getItemViewType; they must stay below getViewTypeCount, which is 2.
     */
    private static final int CONTACT_TYPE = 0;
    private static final int SECTION_HEADER_TYPE = 1;

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final UserTileUtils userTileUtils;
    private final BelugaConfig belugaConfig;

    /**
     * rows is what the list shows. Both fields start empty and share one instance until a filter
     * result replaces rows.
     */
    private ImmutableList<ListRow> rows = ImmutableList.of();
    private ImmutableList<ListRow> originalRows = rows; // the unfiltered rows
    private final UrlImage.ImageLoadedListener imageLoadedListener;
    private final AllContactsListFilter filter;

    @Inject
    AllContactsListAdapter(Context context,
                               BelugaConfig belugaConfig,
                               AllContactsListFilter filter,
                               LayoutInflater layoutInflater,
                               UserTileUtils userTileUtils) {
        this.context = context;
        this.belugaConfig = belugaConfig;
        this.filter = filter;
        this.layoutInflater = layoutInflater;
        this.userTileUtils = userTileUtils;
        this.imageLoadedListener = userTileUtils.getListenerForRoundedImages();
        // Links the filter back to this adapter; the filter reads originalRows through
        // getOriginalRows and sends its results here.
        filter.setAdapter(this);
    }

    /**
     * Installs a new full list: the shown rows switch to it at once, and the filter's search index
     * is dropped so the next search rebuilds it from these rows.
     */
    void setRows(final ImmutableList<ListRow> rows) {
        this.originalRows = rows;
        this.rows = rows;
        filter.reset();
        notifyDataSetChanged();
    }

    /**
     * Shows the full list again, signalling invalidation instead of a change when that list is
     * empty.
     */
    void resetFilter() {
        rows = originalRows;
        if ( rows.size() > 0 ) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }


    /**
     * count is the filter result size; zero matches signals invalidation instead of a change.
     */
    void handleFilteredResult(int count, ImmutableList<ListRow> rows) {
        this.rows = rows;
        if ( count > 0 ) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    ImmutableList<ListRow> getRows() {
        return rows;
    }

    ImmutableList<ListRow> getOriginalRows() {
        return originalRows;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Must classify rows the same way getView does, so a recycled view handed back always has the
     * matching layout.
     */
    @Override
    public int getItemViewType(int position) {
        ListRow row = getItem(position);
        return row instanceof ContactRow ? CONTACT_TYPE : SECTION_HEADER_TYPE;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ListRow getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filtering changes the shown rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRow row = getItem(position);
        // Every row that is not a ContactRow is cast to a section header, so any other ListRow
        // type throws ClassCastException here.
        return (row instanceof  ContactRow)?
                getViewForContact((ContactRow)row, convertView):
                getViewForSectionHeader((ContactSectionHeaderRow)row, convertView);
    }

    /**
     * Fills a contact row, inflating the layout only when the list supplies no recycled view of
     * this type.
     */
    public View getViewForContact(ContactRow row, View convertView){
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contact_list_row, null);
        }

        ContactCluster contactCluster = row.getContactCluster();
        TextView ttName = (TextView)convertView.findViewById(R.id.contact_name);
        ttName.setText(row.getDisplayName());

        ImageView actionIcon = (ImageView)convertView.findViewById(R.id.contact_action_icon);
        UrlImage urlImageUserTile = (UrlImage)convertView.findViewById(R.id.contact_user_tile_image);

        if(!contactCluster.hasBelugaContact()) {
            // stops at the first contact with a parseable Android id
            for(Contact contact : contactCluster.getContacts()) {
                try {
                    if(!contact.hasAndroidId()) {
                        continue;
                    }
                    long id = Long.parseLong(contact.getAndroidId());
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                    break;
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            
            // Non-Beluga contacts always get the generic placeholder, no URL, and the plus icon,
            // so every field a recycled view showed is replaced.
            urlImageUserTile.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultMediumImageResourceForUser());
            urlImageUserTile.setUrl(null);
            
            actionIcon.setImageResource(R.drawable.plus_blue);
        } else {
            Contact belugaContact = contactCluster.getBelugaContact();
            // The placeholder is chosen per Beluga id; the URL is set in both branches below.
            urlImageUserTile.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(belugaContact.getBelugaId()));
            
            if (belugaContact.hasBelugaImageHash()) {
                urlImageUserTile.setImageLoadedListener(imageLoadedListener);
                // Requests the user image at size 100 for this id and image hash; the listener set
                // just before handles the loaded image as a rounded tile.
                Uri imageUri = belugaConfig.getUserImageUri(100,
                        belugaContact.getBelugaId(), belugaContact.getBelugaImageHash()).build();
                urlImageUserTile.setUrl(imageUri);
            } else {
                urlImageUserTile.setUrl(null);
            }

            actionIcon.setImageResource(R.drawable.messages_b_s1);
        }

        return convertView;
    }

    /**
     * Header rows show only their title; the header layout is inflated only when no recycled view
     * is supplied.
     */
    private View getViewForSectionHeader(ContactSectionHeaderRow sectionHeader, View convertView) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contact_picker_section_header, null);
        }

        TextView ttTitle = (TextView) convertView.findViewById(R.id.contact_section_header);
        ttTitle.setText(sectionHeader.getTitle());

        return ttTitle;
    }
}
