/*
 * Displays a single pod update. The pod id and position come from the launching intent's URI path
 * and the update from a parcelable extra, and the pod and author are looked up in the data cache;
 * if the pod or the update is missing, the activity finishes at once. It fills the title bar,
 * author avatar and date line, and renders the update's HTML in a WebView. Updates with an image
 * or a location get extra sections whose downloaded bitmaps are reshaped by listener callbacks.
 * The update image can be posted to Facebook, saved to the media store or sent through a chooser,
 * and each path reads the cached copy keyed by the same 600-size image URI.
 */
package com.sylaza.beluga.updateview;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.auth.CookieUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.ChoiceDialog;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.common.UpdateRenderingUtil;
import com.sylaza.beluga.facebook.FacebookPublishPhotoToWallOperation;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.images.ImageCache;
import com.sylaza.beluga.images.ImageIconChoosingUtil;
import com.sylaza.beluga.images.ImageScalingUtil;
import com.sylaza.beluga.images.UrlImage;
import com.sylaza.beluga.images.UserTileUtils;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.client.CookieStore;

public class UpdateViewActivity extends BelugaActivity {
    @Inject private BelugaConfig belugaConfig;
    @Inject private BelugaFlurry belugaFlurry;
    @Inject private DataCache dataCache;
    @Inject private PodDisplayLogic podDisplayLogic;
    @Inject private CookieStore cookieStore;
    @Inject private CookieUtil cookieUtil;
    @Inject private ImageScalingUtil imageScalingUtil;
    @Inject private UserTileUtils userTileUtils;
    @Inject private ImageCache imageCache;
    @Inject private UpdateRenderingUtil updateRenderingUtil;
    @Inject private FacebookPublishPhotoToWallOperation facebookPublishPhotoToWallOperation;
    /**
     * Second path segment of the intent URI; combined with the update's creation time to build
     * every update image URI.
     */
    private String podId;
    private String position;
    /**
     * Set in onActivityCreate from the "podUpdate" extra; the share and save actions read its
     * creation time, so they rely on that setup having run.
     */
    private PodUpdate podUpdate;

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        super.onBeforeActivityCreate(savedInstanceState);
        // The layout is set here, before onActivityCreate runs its findViewById lookups.
        setContentView(R.layout.update_view);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Segments are indexed from zero, so a path shaped like /x/abc/3 gives podId "abc" and
        // position "3"; fewer than three segments throws IndexOutOfBoundsException.
        List<String> pathSegments = uri.getPathSegments();
        podId = pathSegments.get(1);
        position = pathSegments.get(2);
        PodSummary podSummary = dataCache.getPodSummaryById(podId);
        podUpdate = intent.getParcelableExtra("podUpdate");
        // With no cached pod or no update there is nothing to render; the early return also stops
        // the view setup below from dereferencing null.
        if (podSummary == null || podUpdate == null) {
            finish();
            return;
        }
        TitleBar titleBar = (TitleBar) findViewById(R.id.update_toolbar);
        titleBar.setTitle(podDisplayLogic.getPodNameForPodTitlebar(podSummary));
        UrlImage imgUserImage = (UrlImage) findViewById(R.id.update_user_img);
        // The update's user id is resolved through the pod's member list first; a member with no
        // cached User falls to the else branch and gets the generic placeholder.
        PodMember member = podSummary.getMemberById(podUpdate.getUserId());
        User user = null;
        if (member != null)
            user = dataCache.getUserById(member.getUserId());
        if (user != null) {
            // The placeholder is picked per user id, and a remote image is requested only when the
            // user has an image hash; otherwise only the placeholder shows.
            imgUserImage.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultLargeImageResourceForUser(user.getId()));
            if (user.getImageHash() != null) {
                Uri userImageUri = belugaConfig.getUserImageUri(200, user.getId(), user.getImageHash()).build();
                imgUserImage.setImageLoadedListener(userTileUtils.getListenerForRoundedImages());
                imgUserImage.setUrl(userImageUri);
            }
        } else {
            imgUserImage.setPlaceHolderResourceId(ImageIconChoosingUtil.getDefaultLargeImageResourceForUser());
            // A null URL leaves only the generic placeholder on screen.
            imgUserImage.setUrl(null);
        }

        TextView ttUser = (TextView) findViewById(R.id.update_user);
        ttUser.setText(podUpdate.getFullName());
        TextView ttDateAndVia = (TextView) findViewById(R.id.update_date_and_via);
        ttDateAndVia.setText(getDateAndViaText(podUpdate));

        WebView viUpdate = (WebView) findViewById(R.id.update_html);
        String htmlContent = updateRenderingUtil.getHtmlForUpdateContent(podUpdate);
        // The HTML is loaded against the app's resource folder as base URL, so relative references
        // in the markup point into packaged resources; UTF-8 is set both as the default and for
        // the data.
        viUpdate.getSettings().setDefaultTextEncodingName("utf-8");
        viUpdate.loadDataWithBaseURL(
                "file:///android_res/",
                htmlContent,
                "text/html",
                "utf-8",
                null);

        if (podUpdate.getHasImage()) {
            LinearLayout updateImageSection = (LinearLayout) findViewById(R.id.update_image_section);
            final UrlImage updateImage = (UrlImage) findViewById(R.id.update_image);
            // The 600 size must match the one rebuilt in sharePhoto and saveImageToMediaStore,
            // because those look up the cached file by this exact URI.
            Uri updateImageUrl = belugaConfig.getUpdateImageUri(600, podId, podUpdate.getCreationTimeMicroSeconds()).build();
            updateImage.setImageLoadedListener(new UrlImage.ImageLoadedListener() {
                @Override
                public Bitmap onImageLoaded(Bitmap bitmap) {
                    // Each downloaded image is scaled to at most 300 pixels on its longest side,
                    // then given rounded corners before display.
                    return scaleAndAdjustUserImage(bitmap);
                }

                @Override
                public String getCacheKey() {
                    return "update_view_user_image_1";
                }
            });
            // Once the drawable is ready, its container becomes tappable and is sized to the
            // bitmap; the drawable is returned unchanged.
            updateImage.setAfterImageLoadedListener(new UrlImage.AfterImageLoadedListener() {
                @Override
                public Drawable afterImageLoaded(UrlImage image, Drawable resource) {
                    resizeUserImageAndMakeClickable(image, resource);
                    return resource;
                }
            });
            updateImage.setUrl(updateImageUrl);
            updateImageSection.setVisibility(View.VISIBLE);
            TextView imageSharingLink = (TextView) findViewById(R.id.update_image_sharing_link);
            imageSharingLink.setClickable(true);
            // The text link and the tapped image container both open the same share dialog.
            imageSharingLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSharePhotoDialog();
                }
            });
        }
        if (podUpdate.hasLocation()) {
            LinearLayout updateMapSection = (LinearLayout) findViewById(R.id.update_map_section);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.update_map_container);
            frameLayout.setClickable(true);
            frameLayout.setFocusable(true);
            // Declared final so the click listener below can capture it; tapping the preview hands
            // this URI to any app that handles ACTION_VIEW.
            final Uri mapTargetUri = getMapLinkUri(podUpdate);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(mapTargetUri);
                    startActivity(intent);
                }
            });

            UrlImage mapImage = (UrlImage) findViewById(R.id.update_map);
            updateMapSection.setVisibility(View.VISIBLE);
            mapImage.setImageLoadedListener(new UrlImage.ImageLoadedListener() {
                @Override
                public Bitmap onImageLoaded(Bitmap bitmap) {
                    return scaleAndAdjustMapImage(bitmap);
                }

                @Override
                public String getCacheKey() {
                    return "update_view_map_image_5";
                }
            });
            // The preview is a static map image with a labelled marker, requested only for updates
            // that report a location.
            mapImage.setUrl(getMapImageUri(podUpdate));
        }
        // Reached only when the activity did not finish early, so the operation is registered only
        // for a fully built screen.
        addComposableOperation(facebookPublishPhotoToWallOperation);
    }

    @Override
    protected void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);
        // The operation's state is stored under a fixed key and handed back in
        // onRestoreInstanceState, so the operation gets its state back when the activity is
        // recreated.
        out.putParcelable("facebookPublishPhotoToWallOperation",
                facebookPublishPhotoToWallOperation.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle in) {
        super.onRestoreInstanceState(in);
        facebookPublishPhotoToWallOperation.onRestoreInstanceState(
                in.getParcelable("facebookPublishPhotoToWallOperation"));
    }

    private Uri getMapImageUri(PodUpdate plv) {
        // Double.toString gives "lat,lng"; latitude 37.5 and longitude -122.25 give
        // "37.5,-122.25", used both as the map center and as the marker point.
        String locationString = Double.toString(plv.getLatitude()) + "," + Double.toString(plv.getLongitude());
        Uri.Builder builder = Uri.parse("http://maps.google.com/maps/api/staticmap").buildUpon();
        builder.appendQueryParameter("center", locationString);
        // A 300x150 image at zoom 15, the same zoom the tap-through link uses.
        builder.appendQueryParameter("size", "300x150");
        builder.appendQueryParameter("zoom", "15");
        builder.appendQueryParameter("markers", getMarkerString(plv, locationString));
        builder.appendQueryParameter("sensor", "false");
        return builder.build();
    }

    private Uri getMapLinkUri(PodUpdate plv) {
        String locationString = Double.toString(plv.getLatitude()) + "," + Double.toString(plv.getLongitude());
        Uri.Builder builder = Uri.parse("http://maps.google.com/maps").buildUpon();
        // The same coordinate string goes into both q and ll, so the search point and the view
        // center coincide.
        builder.appendQueryParameter("q", locationString);
        builder.appendQueryParameter("ll", locationString);
        builder.appendQueryParameter("z", "15");
        return builder.build();
    }

    /**
     * For first name "jane" at "37.5,-122.25" this builds "color:green|label:J|37.5,-122.25"; with
     * no usable letter the label part is dropped.
     */
    private String getMarkerString(PodUpdate plv, String point) {
        String firstNameChar = getFirstNameChar(plv);
        StringBuilder sbMarker = new StringBuilder();
        sbMarker.append("color:green|");
        if (firstNameChar != null)
            sbMarker.append("label:").append(firstNameChar).append("|");
        sbMarker.append(point);
        return sbMarker.toString();
    }

    private String getFirstNameChar(PodUpdate plv) {
        String name = plv.getFirstName();
        String result;
        if (StringUtil.isEmptyOrNull(name))
            result = null;
        else {
            // Only A to Z pass after uppercasing: "émile" gives 'É', which lies above 'Z', so the
            // result is null, as it is for a leading digit or symbol.
            char c = Character.toUpperCase(name.charAt(0));
            if (c < 'A' || c > 'Z')
                result = null;
            else
                result = Character.toString(c);
        }
        return result;
    }

    private String encodeForWebView(String text) {
        StringBuffer encoded = new StringBuffer();
        for (char c: text.toCharArray()) {
            switch (c) {
                case '\'' :
                    encoded.append("%27");
                    break;
                case '#' :
                    encoded.append("%23");
                    break;
                case '?' :
                    encoded.append("%3f");
                    break;
                case '%' :
                    encoded.append("%25");
                    break;
                default:
                    encoded.append(c);
            }
        }

        return encoded.toString();
    }

    private Bitmap scaleAndAdjustUserImage(Bitmap bitmap) {
        // Scaling runs before rounding, so the corner rounding works on the already reduced
        // bitmap.
        bitmap = imageScalingUtil.scaleToMaxDimension(bitmap, 300);
        bitmap = imageScalingUtil.getRoundedCornerBitmap(bitmap);
        return bitmap;
    }

    private Bitmap scaleAndAdjustMapImage(Bitmap bitmap) {
        // The map preview is only rounded, passing 5 and Color.BLACK, and not rescaled, because it
        // was requested at 300x150.
        return imageScalingUtil.getRoundedCornerBitmap(bitmap, 5, Color.BLACK);
    }

    /**
     * The container gets a tap handler and a button background, and its width is switched to wrap
     * content so the background hugs the image.
     */
    private void resizeUserImageAndMakeClickable(UrlImage urlImage, Drawable resource) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.update_image_container);
        frameLayout.setClickable(true);
        frameLayout.setFocusable(true);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePhotoDialog();
            }
        });
        frameLayout.setBackgroundResource(R.drawable.rounded_image_button_background);
        LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        frameLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        frameLayout.setLayoutParams(frameLayoutParams);
        // The drawable is cast to BitmapDrawable, which throws ClassCastException for any other
        // drawable type.
        BitmapDrawable bd = (BitmapDrawable) resource;
        Bitmap b = bd.getBitmap();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) urlImage.getLayoutParams();
        // Pixel size is the bitmap size times screen density: a 300x200 bitmap at density 1.5
        // gives 450x300.
        params.height = (int) (b.getHeight() * getResources().getDisplayMetrics().density);
        params.width = (int) (b.getWidth() * getResources().getDisplayMetrics().density);
        urlImage.setLayoutParams(params);
    }

    private String getDateAndViaText(PodUpdate plv) {
        StringBuilder builder = new StringBuilder();
        // Produces the locale's date format, a space, then the locale's time format; ", via " and
        // the source are appended only when getVia is not null.
        builder.append(DateFormat.getDateFormat(this).format(plv.getCreationTime()));
        builder.append(" ");
        builder.append(DateFormat.getTimeFormat(this).format(plv.getCreationTime()));
        String via = plv.getVia();
        if (via != null) {
            builder.append(", via ");
            builder.append(via);
        }
        return builder.toString();
    }

    private void showSharePhotoDialog() {
        Resources resources = getResources();
        List<ChoiceDialog.ButtonSpec> buttonSpecList = Lists.newArrayList();
        buttonSpecList.add(new ChoiceDialog.ButtonSpec(resources.getString(R.string.share_image_on_facebook)));
        buttonSpecList.add(new ChoiceDialog.ButtonSpec(resources.getString(R.string.share_image_save_photo)));
        buttonSpecList.add(new ChoiceDialog.ButtonSpec(resources.getString(R.string.share_image_share_photo)));
        ChoiceDialog choiceDialog = new ChoiceDialog(this, resources.getString(R.string.share_image_dialog_title), buttonSpecList);
        choiceDialog.setListener(new ChoiceDialog.Listener(){
            @Override
            public void onDialogFinished(int response) {
                // Responses match the order the buttons were added: 0 is Facebook, 1 is save and 2
                // is share. Any other value does nothing.
                if (response == 0)
                    sharePhotoOnFacebook();
                else if (response == 1 )
                    savePhoto();
                else if (response == 2)
                    sharePhoto();
            }
        });
        choiceDialog.show();
    }

    private void sharePhotoOnFacebook() {
        // The analytics event is reported before the operation starts.
        belugaFlurry.reportStartFacebookImagePost();
        facebookPublishPhotoToWallOperation.start(podUpdate);
    }

    private void savePhoto() {
        // A non-null string from insertImage means the copy succeeded; null covers both an
        // uncached image and a failed insert, and both show the failure toast.
        String imageUri = saveImageToMediaStore();
        Resources resources = this.getResources();
        if (imageUri != null) {
            Dialogs.showToast(this, resources.getString(R.string.share_image_saved_to_media_store_succeeded_toast));
        } else {
            Dialogs.showToast(this, resources.getString(R.string.share_image_saved_to_media_store_failed_toast));
        }
    }

    private void sharePhoto() {
        // Rebuilds the displayed image's URI to find its cached file. The file is copied into the
        // media store, and the returned content URI is sent with read permission granted to the
        // receiver.
        Uri imageUri = belugaConfig.getUpdateImageUri(600, podId, podUpdate.getCreationTimeMicroSeconds()).build();
        ImageCache.Key key = new ImageCache.Key(imageUri);
        Uri cacheUri = imageCache.getCachedImageUri(key);
        try {
            if (cacheUri != null) {
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), cacheUri.getPath(), null, null);
                if (path != null) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The MIME type follows the cached file's extension; for any other extension
                    // no type is set.
                    if (cacheUri.getPath().endsWith(".png")) {
                        sendIntent.setType("image/png");
                    } else if (cacheUri.getPath().endsWith(".jpg")) {
                        sendIntent.setType("image/jpeg");
                    }
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, "Share image"));
                }
            }
        } catch (FileNotFoundException ex) {
        }
    }

    private String saveImageToMediaStore() {
        // Uses the same key as sharePhoto. It returns the media store string from insertImage, or
        // null when nothing is cached or the file cannot be opened.
        Uri imageUri = belugaConfig.getUpdateImageUri(600, podId, podUpdate.getCreationTimeMicroSeconds()).build();
        ImageCache.Key key = new ImageCache.Key(imageUri);
        Uri cacheUri = imageCache.getCachedImageUri(key);
        if (cacheUri != null) {
            try {
                return MediaStore.Images.Media.insertImage(getContentResolver(), cacheUri.getPath(), null, null);
            } catch (FileNotFoundException ex) {
            }
        }
        return null;
    }
}
