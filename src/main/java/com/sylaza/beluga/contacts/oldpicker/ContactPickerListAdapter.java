/*
 * Backs the contact picker list and keeps three lists. originalRows holds everything passed to
 * setRows. originalRowsAfterFiltering drops rows of contacts outside the visible group that were
 * never selected, along with headers left empty by that. rows is what the list currently shows.
 * The search filter lazily builds a prefix index over lower-cased names and email parts,
 * intersects the matches for each query token, sorts them with the row comparator and publishes
 * them into rows. An empty query restores the unfiltered list.
 */
package com.sylaza.beluga.contacts.oldpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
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
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.google.inject.Inject;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

/**
 * List adapter for the contacts list.
 */
class ContactPickerListAdapter extends BaseAdapter implements Filterable {

  /**
   * Matches a single whitespace character, so two spaces in a row produce an empty token between
   * them.
   */
  private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s");
  private static final Pattern AT_PATTERN = Pattern.compile("@");

  /**
   * View type ids must lie in 0 to getViewTypeCount() - 1, which here is 0 and 1.
   */
  private static final int CONTACT_TYPE = 0;
  private static final int SECTION_HEADER_TYPE = 1;

  private final Context context;
  private final BelugaConfig belugaConfig;
  private final ImageScalingUtil imageScalingUtil;
  /**
   * One listener shared by every user tile; it draws the badge onto each loaded image.
   */
  private final UrlImage.ImageLoadedListener imageLoadedListener;

  private ListFilter filter;
  /**
   * Maps lowercase tokens to matching rows. It is built on the first non-empty query and set back
   * to null by setRows, so the next search rebuilds it from the new rows.
   */
  private TreeMultimap<String, ContactPickerContactRow> index;

  private ImmutableList<ContactPickerRow> rows;
  private ImmutableList<ContactPickerRow> originalRows = ImmutableList.of();
  /**
   * Null means a selection has invalidated this list, and resetFilter must recompute it.
   */
  private ImmutableList<ContactPickerRow> originalRowsAfterFiltering = originalRows;

  private final Bitmap badgeBitmap;

  @Inject
  ContactPickerListAdapter(final Context context, BelugaConfig belugaConfig,
      ImageScalingUtil imageScalingUtil) {
    // Start with the empty list so getCount and getItem work before setRows is called.
    this.rows = originalRows;
    this.context = context;
    this.belugaConfig = belugaConfig;
    this.imageScalingUtil = imageScalingUtil;

    imageLoadedListener = new UrlImage.ImageLoadedListener() {
      @Override
      public Bitmap onImageLoaded(Bitmap bitmap) {
        return onUrlImageLoaded(bitmap);
      }

      @Override
      public String getCacheKey() {
        return "contact_picker_list_1";
      }
    };

    // The badge is decoded and scaled once, then reused for every tile.
    Bitmap badgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.whale35);
    this.badgeBitmap = imageScalingUtil.scaleToMaxDimension(badgeBitmap, 35);
  }

  /**
   * Replaces the whole data set and shows the unfiltered rows, but does not notify observers
   * itself.
   */
  void setRows(ImmutableList<ContactPickerRow> rows) {
    this.originalRows = rows;
    this.index = null;
    this.originalRowsAfterFiltering = filterOutRowsNotInVisibleGroupThatWereNeverSelected(
        originalRows);
    this.rows = originalRowsAfterFiltering;
  }

  ImmutableList<ContactPickerRow> getRows() {
    return this.rows;
  }

  void resetFilter() {
    if (originalRowsAfterFiltering == null) {
      originalRowsAfterFiltering = filterOutRowsNotInVisibleGroupThatWereNeverSelected(originalRows);
    }

    rows = originalRowsAfterFiltering;
    // An empty list is reported as invalidated rather than changed.
    if (rows.size() > 0) {
      notifyDataSetChanged();
    } else {
      notifyDataSetInvalidated();
    }
  }

  void onSelectionChanged(ContactPickerContactRow row, View rowView, boolean checked) {
    // This check must come before setSelected: afterwards getWasEverSelected is always true. A
    // hidden contact selected for the first time will now survive filtering, so the cached list is
    // out of date.
    if (checked && !row.getWasEverSelected() && !row.getContact().getIsInVisibleGroup()) {
      originalRowsAfterFiltering = null;
    }

    row.setSelected(checked);

    // Updates the checkmark on the visible view directly instead of rebinding the whole row.
    ImageView selectedImage = (ImageView) rowView.findViewById(R.id.contact_selected_img);
    selectedImage.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // Anything that is not a contact row is treated as a section header.
    Object o = getItem(position);
    return (o instanceof ContactPickerContactRow) ? CONTACT_TYPE : SECTION_HEADER_TYPE;
  }

  @Override
  public int getCount() {
    return rows.size();
  }

  @Override
  public Object getItem(int i) {
    return rows.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The position itself is the id, so ids shift whenever the filter changes rows.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    Object object = getItem(i);

    if (object instanceof ContactPickerContactRow) {
      return getViewForContact((ContactPickerContactRow) object, view);
    } else {
      return getViewForSectionHeader((ContactPickerSectionHeader) object, view);
    }
  }

  private View getViewForContact(ContactPickerContactRow row, View view) {
    // A recycled view can be reused as-is because getItemViewType keeps contact and header views
    // apart.
    if (view == null) {
      LayoutInflater viewInflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = viewInflater.inflate(R.layout.contact_picker_list_item, null);
    }

    Contact contact = row.getContact();

    TextView ttName = (TextView) view.findViewById(R.id.contact_name);
    ttName.setText(row.getDisplayName());
    TextView ttEmailOrPhone = (TextView) view.findViewById(R.id.contact_email_or_phone);
    ttEmailOrPhone.setText(row.getEmailAndOrPhoneField(context.getResources()));

    ImageView selectedImg = (ImageView) view.findViewById(R.id.contact_selected_img);
    selectedImg.setVisibility(row.getSelected() ? View.VISIBLE : View.INVISIBLE);

    UrlImage urlImageUserTile = (UrlImage) view.findViewById(R.id.contact_user_tile_image);
    // Beluga users get a visible tile, either their image or the default empty tile; other
    // contacts keep the tile hidden.
    if (contact.hasBelugaId()) {
      if (contact.hasBelugaImageHash()) {
        // Load in the contact's image; the listener adds the Beluga badge.
        urlImageUserTile.setImageLoadedListener(imageLoadedListener);

        // The image URL is built from the contact's Beluga id and image hash.
        Uri imageUriBuilt = belugaConfig.getUserImageUri(
            100, contact.getBelugaId(), contact.getBelugaImageHash()).build();
        urlImageUserTile.setUrl(imageUriBuilt);
      } else {
        // The contact is a Beluga user, but doesn't have a defined avatar, so load in the
        // empty default tile.
        urlImageUserTile.setUrl(null);
      }

      urlImageUserTile.setVisibility(View.VISIBLE);
    } else {
      // The contact isn't a Beluga user, so keep the user tile image hidden.
      urlImageUserTile.setVisibility(View.INVISIBLE);
    }

    return view;
  }

  /**
   * Copies the loaded image into a new ARGB_8888 bitmap of the same size. It then draws the badge
   * at pixel offset (65, 65) from the top-left and returns a rounded-corner version.
   */
  private Bitmap onUrlImageLoaded(Bitmap original) {
    Bitmap output = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    canvas.drawBitmap(original, 0, 0, null);
    canvas.drawBitmap(badgeBitmap, 65, 65, null);
    return imageScalingUtil.getRoundedCornerBitmap(output);
  }

  private View getViewForSectionHeader(ContactPickerSectionHeader sectionHeader, View view) {
    if (view == null) {
      LayoutInflater viewInflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = viewInflater.inflate(R.layout.contact_picker_section_header, null);
    }

    TextView ttTitle = (TextView) view.findViewById(R.id.contact_section_header);
    ttTitle.setText(sectionHeader.getTitle());

    return ttTitle;
  }

  /**
   * Headers are held back in prevRow and only emitted just before the first kept contact after
   * them. A header whose contacts were all removed therefore disappears. Example: [H_A, a1 hidden
   * and never selected, H_B, b1] becomes [H_B, b1].
   */
  private ImmutableList<ContactPickerRow> filterOutRowsNotInVisibleGroupThatWereNeverSelected(
      ImmutableList<ContactPickerRow> unfilteredRows) {
    ImmutableList.Builder<ContactPickerRow> listBuilder = ImmutableList.builder();

    ContactPickerRow prevRow = null;

    for (ContactPickerRow row : unfilteredRows) {
      if (row.getType() == ContactPickerRow.Type.SECTION_HEADER) {
        prevRow = row;
        continue;
      }

      ContactPickerContactRow contactRow = (ContactPickerContactRow) row;
      Contact contact = contactRow.getContact();

      if (!contact.getIsInVisibleGroup() && !contactRow.getWasEverSelected()) {
        // Filter this row out.
        continue;
      }

      if (prevRow != null) {
        listBuilder.add(prevRow);

        prevRow = null;
      }

      listBuilder.add(contactRow);
    }

    return listBuilder.build();
  }

  @Override
  public Filter getFilter() {
    // Created once on first request and reused afterwards.
    if (filter == null) {
      filter = new ListFilter();
    }

    return filter;
  }

  private class ListFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence searchQuery) {
      FilterResults results = new FilterResults();
      ImmutableList<ContactPickerRow> localRows = originalRows;

      // values null with count -1 tells publishResults to restore the unfiltered list.
      if (searchQuery == null || searchQuery.length() == 0) {
        results.values = null;
        results.count = -1;
      } else {
        if (index == null) {
          index = indexRows(localRows);
        }

        Set<ContactPickerContactRow> matchedContacts = null;
        String searchQueryStr = searchQuery.toString().toLowerCase();
        // The -1 limit keeps trailing empty tokens. An empty token is a prefix of every key, so it
        // matches all rows and never narrows the result. Example: "ann smi" keeps a row only if
        // one of its keys starts with "ann" and one starts with "smi".
        String[] queries = WHITE_SPACE_PATTERN.split(searchQueryStr, -1);
        SortedMap<String, Collection<ContactPickerContactRow>> indexMap = index.asMap();

        for (String query : queries) {
          Set<ContactPickerContactRow> resultsForQuery = Sets.newHashSet();
          // tailMap returns keys that sort at or after the query; the loop below then keeps only
          // the keys that the query prefixes.
          SortedMap<String, Collection<ContactPickerContactRow>> matches =
              indexMap.tailMap(query);

          for (Map.Entry<String, Collection<ContactPickerContactRow>> entry : matches.entrySet()) {
            // The entry set is sorted by key, so once a key is not prefixed by the query
            // there are no more matches.
            String key = entry.getKey();
            if (!key.startsWith(query)) {
              break;
            }

            resultsForQuery.addAll(entry.getValue());
          }

          // Merge the results set of this query Q with the results from the previous query.
          if (matchedContacts != null) {
            // Sets.intersection returns a live view, so it is copied into a new set before the
            // next round.
            matchedContacts = Sets.newHashSet(Sets.intersection(matchedContacts, resultsForQuery));
          } else {
            matchedContacts = resultsForQuery;
          }
        }

        // The search result holds only contact rows, with no section headers.
        List<ContactPickerContactRow> filteredRows = Lists.newArrayList(matchedContacts);
        // Collator.getInstance() uses the default locale, so the order follows that locale's
        // rules.
        Collections.sort(filteredRows, new ContactPickerContactRowComparator(Collator
            .getInstance()));

        results.values = ImmutableList.copyOf(filteredRows);
        results.count = filteredRows.size();
      }

      return results;
    }

    private TreeMultimap<String, ContactPickerContactRow> indexRows(List<ContactPickerRow> rows) {
      // Keys sort naturally so tailMap prefix scans work. Rows are not Comparable, so values use
      // an arbitrary but consistent ordering. A token that appears twice for the same row is
      // stored once.
      TreeMultimap<String, ContactPickerContactRow> newIndex =
          TreeMultimap.create(Ordering.natural(), Ordering.arbitrary());

      for (ContactPickerRow row : rows) {
        if (!(row instanceof ContactPickerContactRow)) {
          continue;
        }

        ContactPickerContactRow contactRow = (ContactPickerContactRow) row;
        Contact contact = contactRow.getContact();

        // The display name, first name and last name are each split into words, so a query can
        // match any single word.
        addToIndex(newIndex, contact.getDisplayName(), contactRow);

        if (contact.hasFirstName()) {
          addToIndex(newIndex, contact.getFirstName(), contactRow);
        }

        if (contact.hasLastName()) {
          addToIndex(newIndex, contact.getLastName(), contactRow);
        }

        ContactIdentifier identifier = contactRow.getContactWithIdentifier().getIdentifier();
        if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL) {
          ContactEmailAddress emailAddress = (ContactEmailAddress) identifier;
          // Only email identifiers are indexed; a phone row is found through its contact's names
          // alone.
          addEmailAddressToIndex(newIndex, emailAddress, contactRow);
        }
      }

      return newIndex;
    }

    private void addToIndex(TreeMultimap<String, ContactPickerContactRow> newIndex, String token,
        ContactPickerContactRow contactRow) {
      // Without a limit, split drops trailing empty strings but keeps a leading one when the token
      // starts with whitespace.
      String[] parts = WHITE_SPACE_PATTERN.split(token.toLowerCase());
      for (String part : parts) {
        newIndex.put(part, contactRow);
      }
    }

    private void addEmailAddressToIndex(TreeMultimap<String, ContactPickerContactRow> newIndex,
        ContactEmailAddress emailAddress, ContactPickerContactRow contactRow) {
      // Email parts are lower-cased to match the lower-cased query.
      String[] parts = AT_PATTERN.split(emailAddress.getEmailAddress().toLowerCase());
      for (String part : parts) {
        newIndex.put(part, contactRow);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // A null result comes only from an empty query.
      if (results.values == null) {
        resetFilter();
      } else {
        rows = (ImmutableList<ContactPickerRow>) results.values;

        // A search with no matches reports the list as invalidated.
        if (results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    }

  }
}
