/*
 * Runs a paged image search and returns one downloaded image to the caller. The query box, the
 * search button and the paging buttons all go through search(), which clears the grid and starts
 * the image_search operation. The operation's completion listener calls showResult or showError.
 * showResult updates result and pageSize, which the paging buttons read to work out the next start
 * offset. A tapped thumbnail starts a DownloadTask that fetches and stores the image off the UI
 * thread, after which onDownloaded sets the result and finishes the activity.
 */
package com.sylaza.beluga.images;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.ops.TitlebarProgressProgressIndicator;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import roboguice.inject.InjectView;

/**
 * Searches the web for images (op image_search), a page at a time, and shows the thumbnails in a
 * grid. A tap downloads that image into a local file and returns the file's Uri as the result's
 * data.
 */
public class ImageSearchActivity extends BelugaActivity {
  private static final String TAG = "ImageSearchActivity";

  @InjectView(R.id.image_search_toolbar)
  private TitleBar titleBar;
  @InjectView(R.id.image_search_query)
  private EditText queryEdit;
  @InjectView(R.id.image_search_button)
  private View searchButton;
  @InjectView(R.id.image_search_grid)
  private GridView grid;
  @InjectView(R.id.image_search_empty_item)
  private EmptyListViewItem emptyItem;
  @InjectView(R.id.image_search_page_range_container)
  private View pageRangeContainer;
  @InjectView(R.id.image_search_page_range)
  private TextView pageRange;
  @InjectView(R.id.image_search_page_range_prev)
  private View prevButton;
  @InjectView(R.id.image_search_page_range_next)
  private View nextButton;

  @Inject
  private BelugaServiceOperation imageSearchOperation;
  @Inject
  private FetchImageHandler fetchImageHandler;

  private ImageSearchAdapter adapter;
  /** The query of the shown or running search. */
  private String query;
  /** The page shown; null before the first result. */
  private ImageSearchResult result;
  /** The size of a full page: the largest page seen. */
  private int pageSize;
  /**
   * Non-null while a download runs: it blocks further taps and is cleared in onDownloaded or
   * onDestroy.
   */
  private DownloadTask downloadTask;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    setContentView(R.layout.image_search);
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    super.onActivityCreate(savedInstanceState);
    titleBar.setTitle(getString(R.string.image_search_pick_image));

    adapter = new ImageSearchAdapter(this);
    grid.setAdapter(adapter);
    // While the adapter is empty the grid shows emptyItem, whose message and spinner show idle,
    // loading, no results or failure.
    grid.setEmptyView(emptyItem);
    emptyItem.setMessage("");
    emptyItem.enableProgress(false);
    pageRangeContainer.setVisibility(View.GONE);

    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onImageClicked(adapter.getItem(position));
      }
    });
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        search(queryEdit.getText().toString().trim(), 0);
      }
    });
    queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A soft-keyboard search or done action, or a hardware Enter key-down, runs a new search
        // from the first result; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
          search(queryEdit.getText().toString().trim(), 0);
          return true;
        }
        return false;
      }
    });
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (result != null) {
          // Previous page: start minus pageSize, clamped at 0; start 20 with pageSize 10 gives 10,
          // and start 5 gives 0.
          search(query, Math.max(0, result.getStart() - pageSize));
        }
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (result != null) {
          // The next page starts right after the images shown: start 10 with 8 images gives 18.
          search(query, result.getStart() + result.getImages().size());
        }
      }
    });

    imageSearchOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult operationResult) {
        // Both outcomes call reset() before updating the screen; search() starts only while the
        // operation is in state INIT.
        imageSearchOperation.reset();
        showResult((ImageSearchResult) operationResult.getResultDataParcelable());
      }

      @Override
      public void onFailed(ServiceException e) {
        imageSearchOperation.reset();
        showError();
      }
    });
    imageSearchOperation.setOperationProgressIndicator(
        new TitlebarProgressProgressIndicator(titleBar));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The listener is detached so that a completion arriving after destruction no longer reaches
    // this activity's views.
    imageSearchOperation.setOnCompletedListener(null);
    imageSearchOperation.onActivityDestroyed();
    if (downloadTask != null) {
      // After cancel(true), AsyncTask doesn't run onPostExecute, so the dialog has to be dismissed
      // here.
      downloadTask.cancel(true);
      downloadTask.dismissProgress();
      downloadTask = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("imageSearchOperation", imageSearchOperation.onSaveInstanceState());
    outState.putString("query", query);
    // pageSize is not saved; showResult rebuilds it from the restored page's size.
    outState.putParcelable("result", result);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    imageSearchOperation.onRestoreInstanceState(inState.getParcelable("imageSearchOperation"));
    query = inState.getString("query");
    ImageSearchResult savedResult = inState.getParcelable("result");
    if (savedResult != null) {
      showResult(savedResult);
    }
  }

  private void search(String newQuery, int start) {
    if (newQuery == null || newQuery.length() == 0) {
      return;
    }
    // Only one search at a time; a new one waits for the running one to end.
    if (imageSearchOperation.getOperationState() != BelugaServiceOperation.State.INIT) {
      return;
    }
    // query changes only when a search actually starts, so the paging buttons keep using the last
    // query that was started.
    query = newQuery;
    Bundle params = new Bundle();
    params.putString(ImageSearchHandler.PARAM_QUERY, newQuery);
    params.putInt(ImageSearchHandler.PARAM_START, start);

    // Emptying the grid brings up emptyItem with the loading message and spinner while the request
    // runs.
    adapter.setImages(ImmutableList.<ImageSearchResult.Image>of());
    pageRangeContainer.setVisibility(View.GONE);
    emptyItem.setMessage(getString(R.string.image_search_loading));
    emptyItem.enableProgress(true);

    imageSearchOperation.start("image_search", params);
  }

  private void showResult(ImageSearchResult newResult) {
    result = newResult;
    ImmutableList<ImageSearchResult.Image> images = newResult.getImages();
    // pageSize only grows, so a short last page doesn't shrink it: pages of 10 and then 4 keep it
    // at 10, and prev from start 20 goes back to 10.
    pageSize = Math.max(pageSize, images.size());
    adapter.setImages(images);
    emptyItem.enableProgress(false);

    if (images.isEmpty()) {
      emptyItem.setMessage(getString(R.string.image_search_no_results));
    } else {
      emptyItem.setMessage("");
    }
    // Paging is hidden only for an empty first page; an empty later page keeps it visible with a
    // blank range, prev enabled and next disabled.
    if (images.isEmpty() && newResult.getStart() == 0) {
      pageRangeContainer.setVisibility(View.GONE);
    } else {
      pageRangeContainer.setVisibility(View.VISIBLE);
      // The range is 1-based and inclusive: start 10 with 10 images shows 11 to 20.
      pageRange.setText(images.isEmpty() ? "" : getString(R.string.image_search_range,
          newResult.getStart() + 1, newResult.getStart() + images.size()));
      prevButton.setEnabled(newResult.getStart() > 0);
      nextButton.setEnabled(!images.isEmpty());
    }
  }

  private void showError() {
    emptyItem.enableProgress(false);
    emptyItem.setMessage(getString(R.string.image_search_failed_to_load_images));
  }

  private void onImageClicked(ImageSearchResult.Image image) {
    // Taps are ignored while a download is in progress.
    if (downloadTask != null) {
      return;
    }
    downloadTask = new DownloadTask();
    downloadTask.execute(image.getUrl());
  }

  private void onDownloaded(File file) {
    downloadTask = null;
    // Null means fetching or storing failed; the activity stays open so that another image can be
    // picked.
    if (file == null) {
      Dialogs.showErrorDialog(this, "Beluga", getString(R.string.image_search_failed_to_load_images));
      return;
    }
    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    finish();
  }

  /**
   * Fetches the full image and stores it as a JPEG in the cache dir; null on failure.
   */
  private File downloadImage(String url) {
    // Runs on the AsyncTask's background thread; a null bitmap is treated as a failed fetch.
    Bitmap bitmap = fetchImageHandler.handle(Uri.parse(url));
    if (bitmap == null) {
      return null;
    }
    File dir = getExternalCacheDir();
    // getExternalCacheDir returns null when external storage is unavailable, and the internal
    // cache is used instead.
    if (dir == null) {
      dir = getCacheDir();
    }
    File file = null;
    try {
      File photoDir = new File(dir, "photos");
      photoDir.mkdirs();
      // createTempFile picks a unique search_*.jpg name, so repeated picks don't overwrite each
      // other.
      file = File.createTempFile("search_", ".jpg", photoDir);
      OutputStream out = new FileOutputStream(file);
      try {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
          // A false from compress becomes an IOException, so the catch below deletes the
          // half-written file.
          throw new IOException("compress failed");
        }
      } finally {
        // Closed in finally so that the stream is released before any delete in the catch.
        out.close();
      }
      return file;
    } catch (IOException e) {
      BLog.w(TAG, "Failed to store " + url, e);
      if (file != null) {
        file.delete();
      }
      return null;
    }
  }

  private class DownloadTask extends AsyncTask<String, Void, File> {
    private ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      // An indeterminate dialog, shown on the UI thread before the background work begins.
      progressDialog = ProgressDialog.show(ImageSearchActivity.this, null, "Downloading image...",
          true);
    }

    @Override
    protected File doInBackground(String... urls) {
      return downloadImage(urls[0]);
    }

    @Override
    protected void onPostExecute(File file) {
      dismissProgress();
      onDownloaded(file);
    }

    /**
     * Dismisses at most once; the field is cleared, so later calls do nothing.
     */
    void dismissProgress() {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
  }

  /**
   * Each cell is the image_search_item layout, whose root is a UrlImage showing the thumbnail.
   */
  private static class ImageSearchAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Starts empty so that the grid shows emptyItem before the first result arrives.
     */
    private ImmutableList<ImageSearchResult.Image> images = ImmutableList.of();

    ImageSearchAdapter(Context context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void setImages(ImmutableList<ImageSearchResult.Image> images) {
      this.images = images;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return images.size();
    }

    @Override
    public ImageSearchResult.Image getItem(int position) {
      return images.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A convertView passed in is a recycled image_search_item root, and only its URL is changed.
      UrlImage view = (UrlImage) convertView;
      if (view == null) {
        view = (UrlImage) inflater.inflate(R.layout.image_search_item, parent, false);
      }
      view.setUrl(Uri.parse(getItem(position).getThumbUrl()));
      return view;
    }
  }
}
