/*
 * A compose box that gathers message text, an optional photo, an optional device location and an
 * optional poll, and turns them into an OutgoingUpdate on request. init binds the layout's views
 * and wires a photo-picking operation and a location service operation. Their callbacks feed
 * setImageAttachment and setLocationState, which own the attachment and location fields and keep
 * the button icons in step with them. Expanding through setExpandMode shows the buttons and, when
 * a pod id is set and that pod's stored preference allows it (default on), starts a location
 * lookup. The send button records any attached location in DataCache before calling the registered
 * listener. The attachment, location and operation state are carried across recreation through the
 * instance-state bundle.
 */
package com.sylaza.beluga.compose;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.ComposableView;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.attachments.Attachment;
import com.sylaza.beluga.attachments.AttachmentFactory;
import com.sylaza.beluga.attachments.UnknownAttachmentTypeException;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.ExpandableShrinkableView;
import com.sylaza.beluga.common.SizeUtil;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.emoji.Emoji;
import com.sylaza.beluga.emoji.EmojiPopup;
import com.sylaza.beluga.emoji.EmojiUtil;
import com.sylaza.beluga.emoji.Emoticon;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserIconPickerActivity;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.location.LocationResult;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.photos.PickPhotoOperation;
import com.sylaza.beluga.photos.PickPhotoParams;
import com.sylaza.beluga.pods.IconTileSize;
import com.sylaza.beluga.pods.Poll;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.prefs.PrefKey;
import com.sylaza.beluga.prefs.PrefKeys;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.OutgoingUpdate;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.google.inject.Inject;

import java.io.File;

public class NewComposeView extends ComposableView implements ExpandableShrinkableView {

    private static final String TAG = "NewComposeView";

    /**
     * Drives the location button's icon and progress bar. NO_LOCATION means sharing is off, and
     * HAS_LOCATION is the only state in which a send records the location in DataCache.
     */
    private enum LocationState {
        HAS_LOCATION,
        FINDING_LOCATION,
        NO_LOCATION,
        LOCATION_ERROR
    }

    private View container;
    private UrlImage userTileImage;
    private EditText editText;
    private View buttonContainer;
    private Button sendButton;
    private ImageButton discardButton;
    private ImageButton attachLocationButton;
    private ProgressBar attachLocationProgressBar;
    private ImageButton attachPhotoButton;
    private ImageView attachPhotoPreview;
    private ImageButton emojiButton;
    private TextView charLimitText;

    private SharedPreferences.OnSharedPreferenceChangeListener listenerToUpdateUserTile;

    /**
     * Starting at NO_LOCATION means location callbacks that arrive before sharing is turned on are
     * dropped by onLocationReceived and onLocationFailed.
     */
    private LocationState locationState = LocationState.NO_LOCATION;
    private LocationResult locationResult;
    /**
     * Limits the location toast to one per expanded session; it is reset when the view shrinks and
     * on every location button click.
     */
    private boolean showedLocationToast;
    /**
     * True only after the user turns location on with the button. It makes the toast always show
     * and makes a failure revert to NO_LOCATION with a message.
     */
    private boolean attachedLocationExplicitUserAction;

    private String podId;
    private Poll poll;
    private Attachment imageAttachment;

    /**
     * With 500 as the limit, the soft warning starts above 450 characters and the strong warning
     * above 480.
     */
    private static int MAX_MESSAGE_SIZE = 500;

    private static int WARNING_SIZE_SOFT = MAX_MESSAGE_SIZE - 50;
    private static int WARNING_SIZE = MAX_MESSAGE_SIZE - 20;

    /**
     * init dereferences these fields, so they must already be set when a constructor calls init.
     */
    @Inject private PickPhotoOperation pickPhotoOperation;
    @Inject private InputMethodManager inputMethodManager;
    @Inject private BelugaServiceOperation getLocationUiOperation;
    @Inject private SharedPreferences sharedPreferences;
    @Inject private DataCache dataCache;
    @Inject private UserTileUtils userTileUtils;
    @Inject private AttachmentFactory attachmentFactory;
    @Inject private EmojiPopup emojiPopup;
    @Inject private ImageScalingUtil imageScalingUtil;
    @Inject private BelugaConfig belugaConfig;
    @Inject private EmojiUtil emojiUtil;

    /**
     * Send clicks are ignored while this is null.
     */
    private OnSendClickedListener onSendClickedListener;

    public NewComposeView(Context context) {
        super(context);
        init(null);
    }

    public NewComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NewComposeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * All three constructors end here. The view starts SHRUNK, and because podId is still null at
     * this point, no location work is triggered.
     */
    private void init(AttributeSet attrs) {
        setContentView(R.layout.new_compose_view);

        container = findViewById(R.id.new_compose_container);
        userTileImage = (UrlImage) findViewById(R.id.new_compose_user_tile);
        editText = (EditText) findViewById(R.id.new_compose_edit);
        buttonContainer = findViewById(R.id.new_compose_button_area);
        attachLocationButton = (ImageButton) findViewById(
                R.id.new_compose_button_location);
        attachLocationProgressBar = (ProgressBar) findViewById(
                R.id.new_compose_button_location_progress);
        attachPhotoButton = (ImageButton) findViewById(
                R.id.new_compose_button_camera);
        attachPhotoPreview = (ImageView) findViewById(
                R.id.new_compose_button_photo);
        sendButton = (Button) findViewById(R.id.new_compose_button_send);
        discardButton = (ImageButton) findViewById(R.id.new_compose_discard);
        emojiButton = (ImageButton) findViewById(R.id.new_compose_emoji_button);
        charLimitText = (TextView) findViewById(R.id.new_compose_chars_left);


        // The placeholder tile depends on the current user's id, so getMeUser must return a user
        // here.
        User meUser = dataCache.getMeUser();
        userTileImage.setPlaceHolderResourceId(
                ImageIconChoosingUtil.getDefaultMediumImageResourceForUser(meUser.getId()));

        userTileImage.setImageLoadedListener(userTileUtils.getListenerForRoundedImages());

        userTileImage.setFocusable(true);
        userTileImage.setClickable(true);
        userTileImage.setScaleType(ImageView.ScaleType.CENTER);

        userTileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),
                        UserIconPickerActivity.class);
                getContext().startActivity(intent);
            }
        });

        // The returned listener is kept in a field for the life of the view.
        listenerToUpdateUserTile = userTileUtils.keepUserTileUpdaded(userTileImage,
                IconTileSize.MEDIUM);
        setExpandMode(Mode.SHRUNK);

        discardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        attachLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLocationButtonClicked();
            }
        });

        attachPhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhotoButtonClicked();
            }
        });

        emojiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmojiButtonClicked();
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last-location record is written only with a pod id and a resolved location.
                // It feeds the 30-minute and 1 km checks in shouldShowLocationToast the next time
                // location is attached.
                if (onSendClickedListener != null) {
                    if (podId != null && locationState == LocationState.HAS_LOCATION) {
                        dataCache.setLastAttachedLocation(podId, locationResult,
                                System.currentTimeMillis());
                    }
                    onSendClickedListener.onSendClicked();
                }
            }
        });

        pickPhotoOperation.setOnPhotoPickedListener(
                new PickPhotoOperation.OnPhotoPickedListener() {
                    @Override
                    public void onPhotoPicked(File file) {
                        // A file that yields no attachment is ignored without any message.
                        Attachment attachment = attachmentFactory.createAttachmentOrNull(
                                Uri.fromFile(file));
                        if (attachment != null) {
                            setImageAttachment(attachment, true);
                        }
                    }

                    @Override
                    public void onPhotoError() {
                        showNotificationToast("Image attachment failed. Check your network connection.");
                    }

                    @Override
                    public void onCancelled() {
                    }

                    // Removing the photo from the pick dialog clears the attachment and resets the
                    // photo icon.
                    @Override
                    public void onRemoved() {
                        removePhoto();
                    }
                });
        // Registered with the ComposableView base alongside this view's own handling of the
        // operation.
        addComposableOperation(pickPhotoOperation);

        getLocationUiOperation.setOnCompletedListener(
                new BelugaServiceOperation.OnCompletedListener() {
                    @Override
                    public void onSucceeded(OperationResult result) {
                        // Resetting before handling the result returns the operation to INIT,
                        // which findAndShareLocation requires before it will start another lookup.
                        getLocationUiOperation.reset();
                        // The service result is cast directly to LocationResult.
                        LocationResult locationResult = (LocationResult) result.getResultDataParcelable();
                        onLocationReceived(locationResult);
                    }

                    @Override
                    public void onFailed(ServiceException e) {
                        getLocationUiOperation.reset();
                        onLocationFailed(e);
                    }
                });

        // Only onTextChanged is used, to refresh the remaining-characters counter.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onEditTextChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The popup takes focus but declares that it needs no input method, and it leaves the soft
        // keyboard state unchanged.
        emojiPopup.setFocusable(true);
        emojiPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        emojiPopup.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        emojiPopup.setOnEmojiSelectedListener(new EmojiPopup.OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                NewComposeView.this.onEmojiSelected(emoji);
            }

            @Override
            public void onEmoticonSelected(Emoticon emotion) {
                NewComposeView.this.onEmoticonSelected(emotion);
            }
        });
    }

    @Override
    protected void onActivityDestroyed() {
        super.onActivityDestroyed();
        // Detaching the completion listener keeps a lookup that finishes after the activity is
        // gone from touching this view's widgets.
        getLocationUiOperation.setOnCompletedListener(null);
        getLocationUiOperation.onActivityDestroyed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The image is saved only as its URI; the preview bitmap is rebuilt from it on restore.
        outState.putParcelable("imageUri", (imageAttachment != null) ? imageAttachment.getUri() : null);
        outState.putParcelable("pickPhotoOperation", pickPhotoOperation.onSaveInstanceState());
        outState.putString("locationState", locationState.name());
        outState.putBoolean("attachedLocationExplicitUserAction", attachedLocationExplicitUserAction);
        outState.putBoolean("showedLocationToast", showedLocationToast);
        outState.putParcelable("location", locationResult);
        outState.putParcelable("getLocationUiOperation", getLocationUiOperation.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // This expects a bundle written by onSaveInstanceState: LocationState.valueOf throws if
        // the saved name is missing.
        Uri imageUri = inState.getParcelable("imageUri");
        Attachment attachment = (imageUri != null) ? attachmentFactory.createAttachmentOrNull(imageUri) : null;
        LocationState locationState = LocationState.valueOf(inState.getString("locationState"));
        LocationResult locationResult = inState.getParcelable("location");

        pickPhotoOperation.onRestoreInstanceState(inState.getParcelable("pickPhotoOperation"));
        // fromUserAction is false, so a restored image shows no "Image attached" toast. A URI that
        // no longer yields an attachment leaves the field null.
        setImageAttachment(attachment, false);
        getLocationUiOperation.onRestoreInstanceState(inState.getParcelable("getLocationUiOperation"));

        // The flags are restored before setLocationState so that any toast decision uses the saved
        // values.
        attachedLocationExplicitUserAction = inState.getBoolean("attachedLocationExplicitUserAction");
        showedLocationToast = inState.getBoolean("showedLocationToast");
        setLocationState(locationState, locationResult);
        // Any saved state other than NO_LOCATION, including HAS_LOCATION, restarts a lookup.
        // findAndShareLocation clears the restored result and moves to FINDING_LOCATION, and it
        // starts the service only if the restored operation is back at INIT.
        if (locationState != LocationState.NO_LOCATION) {
            findAndShareLocation();
        }
    }

    public String getPodId() {
        return podId;
    }

    /**
     * The pod id keys the per-pod location preference and the DataCache location records. While it
     * is null, neither is read or written.
     */
    public void setPodId(String podId) {
        this.podId = podId;
    }

    @Override
    public void setExpandMode(Mode mode) {
        if (mode == Mode.EXPANDED || mode == Mode.EXPANDED_SIZE_TO_FIT) {
            buttonContainer.setVisibility(View.VISIBLE);
            editText.setLines(mode == Mode.EXPANDED ? 4 : 3);
            editText.setMaxLines(mode == Mode.EXPANDED ? 4 : 4);
            emojiButton.setVisibility(View.VISIBLE);
            initLocationState();
        } else {
            buttonContainer.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
            editText.setLines(1);
            attachedLocationExplicitUserAction = false;
            showedLocationToast = false;
        }
        // Fresh layout params are built for each mode. RelativeLayout rules added to the existing
        // params object would otherwise carry over from the previous mode.
        editText.setLayoutParams(createEditLayoutParams(mode));
        buttonContainer.setLayoutParams(createButtonLayoutParams(mode));
        userTileImage.setLayoutParams(createUserTileLayoutParams(mode));
    }

    public OnSendClickedListener getOnSendClickedListener() {
        return onSendClickedListener;
    }

    public void setOnSendClickedListener(OnSendClickedListener onSendClickedListener) {
        this.onSendClickedListener = onSendClickedListener;
    }

    /**
     * Location lookup on send is off because the location is resolved while composing. The
     * location is null unless a result is held, so an update built during FINDING_LOCATION carries
     * no location.
     */
    public OutgoingUpdate createOutgoingUpdate() {
        OutgoingUpdate update = new OutgoingUpdateBuilder()
                .setPodId(podId)
                .setText(editText.getText().toString())
                .setDoLocationLookupOnSend(false)
                .setLocation((locationResult != null) ? locationResult.getLocation() : null)
                .setImageUri((imageAttachment != null) ? imageAttachment.getUri() : null)
                .setPoll(poll)
                .build();

        return update;
    }

    /**
     * An attached location alone does not count as content; a poll does.
     */
    public boolean isEmpty() {
        return StringUtil.isEmptyOrNull(editText.getText().toString()) && imageAttachment == null
                && poll == null;
    }

    /**
     * Empties the draft and turns location off for it without changing the pod's stored location
     * preference.
     */
    public void clear() {
        editText.setText(null);
        removePhoto();
        poll = null;
        setLocationState(LocationState.NO_LOCATION, null);
        discardButton.setVisibility(GONE);
    }

    /**
     * Width 0 with RIGHT_OF the tile and LEFT_OF the discard button stretches the field between
     * them. The margins are copied from the inflated layout's params. This method also sets the
     * discard button and the character counter for the mode.
     */
    private RelativeLayout.LayoutParams createEditLayoutParams(Mode mode) {
        RelativeLayout.LayoutParams proto = (RelativeLayout.LayoutParams) editText.getLayoutParams();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(proto.leftMargin, proto.topMargin,
                proto.rightMargin, proto.bottomMargin);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.new_compose_user_tile);
        params.addRule(RelativeLayout.LEFT_OF, R.id.new_compose_discard);
        // When the discard button is GONE, the LEFT_OF anchor is missing, so the field aligns to
        // the parent's edge instead.
        params.alignWithParent = true;
        if (mode == Mode.EXPANDED) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // EXPANDED fills the space between the top and the button area. EXPANDED_SIZE_TO_FIT
            // only pins the top and lets the buttons sit below the text.
            params.addRule(RelativeLayout.ABOVE, R.id.new_compose_button_area);
            editText.setBackgroundResource(R.drawable.compose_bubble_expanded);
            discardButton.setVisibility(GONE);
            charLimitText.setVisibility(View.VISIBLE);
        } else if (mode == Mode.EXPANDED_SIZE_TO_FIT) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            discardButton.setVisibility(GONE);
            editText.setBackgroundResource(R.drawable.compose_bubble_expanded);
            charLimitText.setVisibility(View.VISIBLE);
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            // In shrunk mode the discard button appears only when there is text, a photo or a
            // poll.
            discardButton.setVisibility(isEmpty() ? GONE : VISIBLE);
            editText.setBackgroundResource(R.drawable.compose_bubble_collapsed);
            charLimitText.setVisibility(View.GONE);
        }
        return params;
    }

    /**
     * In SHRUNK mode neither vertical rule is added, since the container is GONE in that mode.
     */
    private RelativeLayout.LayoutParams createButtonLayoutParams(Mode mode) {
        RelativeLayout.LayoutParams proto = (RelativeLayout.LayoutParams) buttonContainer.getLayoutParams();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(proto.leftMargin, proto.topMargin,
                proto.rightMargin, proto.bottomMargin);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.new_compose_user_tile);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (mode == Mode.EXPANDED) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (mode == Mode.EXPANDED_SIZE_TO_FIT) {
            params.addRule(RelativeLayout.BELOW, R.id.new_compose_edit);
        }
        return params;
    }

    /**
     * The tile is centred vertically beside the one-line shrunk field and aligned with the top of
     * the edit field when expanded.
     */
    private RelativeLayout.LayoutParams createUserTileLayoutParams(Mode mode) {
        RelativeLayout.LayoutParams proto = (RelativeLayout.LayoutParams) userTileImage.getLayoutParams();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(proto.width, proto.height);
        params.setMargins(proto.leftMargin, proto.topMargin, proto.rightMargin, proto.bottomMargin);
        if (mode == Mode.SHRUNK) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.new_compose_edit);
        }
        return params;
    }

    /**
     * Reads the extras "share_text" and "share_photo_uri". The text is set before the photo is
     * tried, so a photo whose type is unknown still leaves the shared text in place, followed by a
     * toast.
     */
    public void initFromSharingIntent(Intent intent) {
        try {
            String text = intent.getStringExtra("share_text");
            if (text != null) {
                editText.setText(text);
            }

            Uri sharePhotoUri = intent.getParcelableExtra("share_photo_uri");
            if (sharePhotoUri != null) {
                // The throwing factory method is used here, unlike the OrNull variant elsewhere,
                // so that an unknown type reaches the catch below.
                Attachment attachment = attachmentFactory.createAttachment(sharePhotoUri);
                setImageAttachment(attachment, true);
            }
        } catch (UnknownAttachmentTypeException e) {
            showNotificationToast("Image attachment failed.");
        }
    }

    /**
     * The poll has no UI of its own. It makes isEmpty false and is sent with createOutgoingUpdate.
     */
    public void initFromPoll(Poll poll) {
        this.poll = poll;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    private void onPhotoButtonClicked() {
        PickPhotoParams params = PickPhotoParams.newBuilder()
                .setSource(PickPhotoParams.Source.CAMERA)
                .setPickTitle(getContext().getString(R.string.image_search_attach_image))
                .build();
        // The second argument tells the operation whether a photo is already attached.
        pickPhotoOperation.pickWithDialog(params, imageAttachment != null);
    }

    private void removePhoto() {
        imageAttachment = null;
        attachPhotoButton.setImageResource(R.drawable.photo_off_s1);
        attachPhotoPreview.setVisibility(View.GONE);
    }

    /**
     * The field is cleared first, so a null argument only drops the current attachment and leaves
     * the icon and preview as they were. The image is decoded at size 600, then scaled to a
     * 50-pixel preview. If decoding fails, the attachment is still kept but only a warning is
     * logged, so the icon does not change.
     */
    private void setImageAttachment(Attachment imageAttachment, final boolean fromUserAction) {
        this.imageAttachment = null;

        if (imageAttachment != null) {
            Bitmap originalBitmap = imageScalingUtil.decodeAttachment(imageAttachment, 600);
            if (originalBitmap != null) {
                Bitmap previewBitmap = imageScalingUtil.scaleToMaxDimension(originalBitmap, 50);
                BitmapDrawable bmd = new BitmapDrawable(previewBitmap);
                attachPhotoButton.setImageResource(R.drawable.photo_on_s1);
                attachPhotoPreview.setImageDrawable(bmd);
                attachPhotoPreview.setVisibility(View.VISIBLE);
            } else {
                BLog.w(TAG, "Failed to load bitmap from file " + imageAttachment.getUri());
            }
            this.imageAttachment = imageAttachment;

            if (fromUserAction) {
                // Posting the toast runs it after the current work on the UI thread has finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationToast("Image attached");
                    }
                });
            }
        }
    }

    /**
     * Reads the same default SharedPreferences that onLocationButtonClicked writes. A missing key
     * counts as enabled, so location is looked up on expand until the user turns it off for that
     * pod.
     */
    private void initLocationState() {
        if (podId != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            PrefKey locationPrefKey = PrefKeys.getPodShareLocationPreference(podId);
            boolean enableLocation = sharedPreferences.getBoolean(locationPrefKey.getKey(), true);
            if (enableLocation) {
                findAndShareLocation();
            }
        }
    }

    /**
     * Clicking turns sharing on only from NO_LOCATION. FINDING_LOCATION, HAS_LOCATION and a
     * non-explicit LOCATION_ERROR all count as on, so a click in those states turns sharing off.
     * The choice is stored per pod with a synchronous commit.
     */
    private void onLocationButtonClicked() {
        boolean share = locationState == LocationState.NO_LOCATION;
        if (podId != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            PrefKey locationPrefKey = PrefKeys.getPodShareLocationPreference(podId);
            editor.putBoolean(locationPrefKey.getKey(), share);
            editor.commit();
        }

        showedLocationToast = false;

        if (share) {
            attachedLocationExplicitUserAction = true;
            findAndShareLocation();
        } else {
            attachedLocationExplicitUserAction = false;
            stopSharingLocation();
        }
    }

    /**
     * A result that arrives after the user switched sharing off is dropped.
     */
    private void onLocationReceived(LocationResult locationResult) {
        if (locationState != LocationState.NO_LOCATION) {
            setLocationState(LocationState.HAS_LOCATION, locationResult);
        }
    }

    private void onLocationFailed(Throwable t) {
        if (locationState != LocationState.NO_LOCATION) {
            setLocationState(LocationState.LOCATION_ERROR, null);
        }
    }

    /**
     * The state moves to FINDING_LOCATION even if a lookup is already running. The service is
     * started only from INIT, so repeated expands do not issue a second request.
     */
    private void findAndShareLocation() {
        setLocationState(LocationState.FINDING_LOCATION, null);
        if (getLocationUiOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
            getLocationUiOperation.start("get_device_location", null);
        }
    }

    private void stopSharingLocation() {
        locationResult = null;
        setLocationState(LocationState.NO_LOCATION, null);
    }

    /**
     * Writes both fields and brings the location button and progress bar in line with the new
     * state.
     */
    private void setLocationState(LocationState locationState, LocationResult locationResult) {
        this.locationState = locationState;
        this.locationResult = locationResult;
        if (locationState == LocationState.NO_LOCATION) {
            attachLocationButton.setImageResource(R.drawable.geo_off_s1);
            attachLocationProgressBar.setVisibility(View.GONE);
        } else if (locationState == LocationState.FINDING_LOCATION) {
            attachLocationButton.setImageResource(R.drawable.geo_blank_loading_s1);
            attachLocationProgressBar.setVisibility(View.VISIBLE);
        } else if (locationState == LocationState.HAS_LOCATION) {
            attachLocationButton.setImageResource(R.drawable.geo_on_s1);
            attachLocationProgressBar.setVisibility(View.GONE);

            String addressText = null;
            if (locationResult != null) {
                Address address = locationResult.getAddress();
                if (address != null) {
                    // Builds a short place name, for example locality "Portland" and admin area
                    // "Oregon" give "Portland, Oregon". With only one of the two, that one is
                    // used; with neither, the toast falls back to "Location attached".
                    if (address.getLocality() != null && address.getAdminArea() != null) {
                        addressText = address.getLocality() + ", " + address.getAdminArea();
                    } else if (address.getLocality() != null) {
                        addressText = address.getLocality();
                    } else if (address.getAdminArea() != null) {
                        addressText = address.getAdminArea();
                    }
                }
            }

            if (shouldShowLocationToast()) {
                String toastText;
                if (addressText != null) {
                    toastText = "Location: " + addressText;
                } else {
                    toastText = "Location attached";
                }
                showNotificationToast(toastText);
                showedLocationToast = true;
            }
        } else if (locationState == LocationState.LOCATION_ERROR) {
            // After an explicit attempt fails, the state reverts to NO_LOCATION so that the next
            // click turns sharing back on. Otherwise the state stays LOCATION_ERROR with the
            // loading icon, and only the progress bar is hidden.
            if (attachedLocationExplicitUserAction) {
                showNotificationToast("Failed to attach location");
                this.locationState = LocationState.NO_LOCATION;
                attachLocationButton.setImageResource(R.drawable.geo_off_s1);
                attachLocationProgressBar.setVisibility(View.GONE);
            } else {
                attachLocationProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * No toast is shown twice in one session, and one is always shown after an explicit attach.
     * Otherwise a toast is shown if the last recorded attach was more than 1,800,000 ms (30
     * minutes) ago, if no earlier location is recorded, or if the new fix is over 1000 m from it.
     * For example, an attach 10 minutes ago 400 m away shows no toast.
     */
    private boolean shouldShowLocationToast() {
        boolean shouldShowToast = false;
        if (!showedLocationToast) {
            if (attachedLocationExplicitUserAction) {
                shouldShowToast = true;
            } else {
                long now = System.currentTimeMillis();
                long lastTimeStamp = dataCache.getLastTimeAttachedLocation(podId);
                if (now - lastTimeStamp > 1000 * 60 * 30) {
                    // If it's been more than 30 minutes since we last attached a location, show
                    // the toast again.
                    shouldShowToast = true;
                } else {
                    // If the new location is not close to the last location used, show the toast
                    // again.
                    LocationResult lastLocationResult = dataCache.getLastAttachedLocation(podId);
                    if (lastLocationResult == null) {
                        shouldShowToast = true;
                    } else {
                        Location lastLocation = lastLocationResult.getLocation();
                        Location currentLocation = locationResult.getLocation();
                        float distance = lastLocation.distanceTo(currentLocation);
                        shouldShowToast = distance > 1000.0f;  // distance over 1 km
                    }
                }
            }
        }
        return shouldShowToast;
    }

    /**
     * Every notification toast is anchored at the location button's window position, shifted 10 dp
     * down.
     */
    private void showNotificationToast(String text) {
        int[] location = new int[2];
        attachLocationButton.getLocationInWindow(location);

        Context context = getContext();
        int extraYPadding = SizeUtil.convertDipsToPixels(context, 10);

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1] + extraYPadding);
        toast.show();
    }

    /**
     * For example, 460 characters shows "40" in the soft colour, and 490 shows "10" in the limit
     * colour. At 450 or fewer the counter is cleared. Past 500 it shows a negative count.
     */
    private void onEditTextChanged() {
        Editable e = editText.getText();
        int length = e.length();
        if (length > WARNING_SIZE_SOFT) {
            if (length > WARNING_SIZE) {
                charLimitText.setTextColor(getResources().getColor(R.color.new_compose_view_text_limit_color));
            } else {
                charLimitText.setTextColor(getResources().getColor(R.color.new_compose_view_text_limit_soft_color));
            }
            charLimitText.setText(Integer.toString(MAX_MESSAGE_SIZE - length));
        } else {
            charLimitText.setText(null);
        }
    }

    /**
     * The popup is as tall as its parent allows and as wide as this view, and it is placed 5 dp
     * below the edit field's bottom edge.
     */
    private void onEmojiButtonClicked() {
        emojiPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        emojiPopup.setWidth(getWidth());

        int[] location = new int[2];
        editText.getLocationInWindow(location);
        int x = location[0];
        int y = location[1] + editText.getHeight() +
                SizeUtil.convertDipsToPixels(getContext(), 5);

        emojiPopup.showAtLocation(
                editText,
                Gravity.DISPLAY_CLIP_VERTICAL | Gravity.TOP | Gravity.LEFT,
                x,
                y);
    }

    private void onEmojiSelected(Emoji emoji) {
        // The emoji goes in as a drawable span aligned to the text baseline.
        emojiUtil.insertEmojiAtSelection(editText, emoji, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    private void onEmoticonSelected(Emoticon emoticon) {
        // Taking min and max handles a selection made backwards, where start is greater than end.
        // The selection is replaced by the emoticon text plus a trailing space.
        int selectionStart = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int selectionEnd = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        Editable editable = editText.getEditableText();
        editable.replace(selectionStart, selectionEnd,
                emoticon.getEmoticonText() + " ");
    }

    /**
     * Callback the host sets to react to the send button.
     */
    public static abstract class OnSendClickedListener {
        public abstract void onSendClicked();
    }

}
