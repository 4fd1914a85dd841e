package com.sylaza.beluga.contacts.oldpicker;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Control that displays a button that lets the user add/edit members and displays their names,
 * if defined.
 * <p/>
 * Two things to note about this control: (1) it does not pop up the invite screen itself; clients
 * must listen to {@link onMembersClickedListener} and pop up the invite screen if desired;
 * and (2) the user must explicitly call {@link #setSelectedContacts(java.util.List)} to set
 * the names that the combo control displays.
 */
public class AddMembersComboControl extends FrameLayout {

    /**
     * Implement this and attach to an {@code AddMembersComboControl} to listen for when the
     * user clicks Add Members or Edit Members.
     */
    public static abstract class onMembersClickedListener {
        public abstract void onMembersClicked(AddMembersComboControl addMembersComboControl);
    }

    /**
     * Never null; it starts empty so the first render in init shows the add state with the names
     * hidden.
     */
    private ImmutableList<PickedContactWithIdentifiers> pickedContacts = ImmutableList.of();
    private TextView ttAddMembersButton;
    private ImageView imageAddMembersButton;
    private TextView ttNames;
    private View namesContainer;
    private LayoutInflater layoutInflater;
    private onMembersClickedListener onMembersClickedListener;

    public AddMembersComboControl(Context context) {
        super(context);
        init();
    }

    public AddMembersComboControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddMembersComboControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Set up control
        layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children to this control, so the
        // findViewById calls below can find them.
        layoutInflater.inflate(R.layout.add_members_combo_control, this);

        // Bind listeners
        setFocusable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClicked();
            }
        });
        ttAddMembersButton = (TextView) findViewById(R.id.add_member_button);
        imageAddMembersButton = (ImageView) findViewById(R.id.add_member_button_image);
        namesContainer = findViewById(R.id.add_member_names_container);
        ttNames = (TextView) findViewById(R.id.add_member_names);

        // The views must be bound before this call, because it writes to all four of them.
        updateButtonTextAndImages();
    }

    /**
     * Only the base view state is saved here; pickedContacts is not, so the owner must call
     * setSelectedContacts again after the view is recreated.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    // ----------------------------------------------------------------------

    private void updateButtonTextAndImages() {
        ttAddMembersButton.setText(pickedContacts.isEmpty() ? "Add Members" : "Edit Members");
        Context context = getContext();
        imageAddMembersButton.setImageDrawable(pickedContacts.isEmpty()
                ? context.getResources().getDrawable(R.drawable.blue_plus)
                : context.getResources().getDrawable(R.drawable.blue_arrow));
        // An empty selection hides the whole names area rather than showing an empty label.
        namesContainer.setVisibility(pickedContacts.isEmpty() ? View.GONE : View.VISIBLE);
        ttNames.setText(getNameString());
    }

    private void onClicked() {
        // Focus is taken before the listener runs. With no listener set, a click only moves focus.
        requestFocusFromTouch();
        if (onMembersClickedListener != null) {
            onMembersClickedListener.onMembersClicked(this);
        }
    }

    // ----------------------------------------------------------------------

    public List<PickedContactWithIdentifiers> getSelectedContacts() {
        // The list returned is immutable, so callers cannot change the selection through it.
        return pickedContacts;
    }

    /**
     * Sets the selected contacts that the combo control should display.  If set, the button
     * text will be changed accordingly, and their names will be displayed beside it.
     */
    public void setSelectedContacts(List<PickedContactWithIdentifiers> contactsWithMultipleIdentifiers) {
        // A snapshot is taken, so later changes to the caller's list are not shown. Guava's copyOf
        // throws on a null list or on null elements.
        pickedContacts = ImmutableList.copyOf(contactsWithMultipleIdentifiers);
        updateButtonTextAndImages();
    }

    public onMembersClickedListener getOnMembersClickedListener() {
        return onMembersClickedListener;
    }

    public void setOnMembersClickedListener(onMembersClickedListener onMembersClickedListener) {
        this.onMembersClickedListener = onMembersClickedListener;
    }

    // ----------------------------------------------------------------------

    private String getNameString() {
        // Joins display names with a comma, for example "Ann, Bob". An empty selection gives "".
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (PickedContactWithIdentifiers pickedContact : pickedContacts) {
            if (!isFirst) {
                sb.append(", ");
            }
            sb.append(pickedContact.getDisplayName());
            isFirst = false;
        }
        return sb.toString();
    }
}
