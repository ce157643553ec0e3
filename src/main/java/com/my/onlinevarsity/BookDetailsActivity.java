/*
 * Shows one ebook passed in the intent as "BookObject", loads its component rows from a server,
 * and lets the user download the book or a component's zip under the app's external documents
 * folder. onCreate builds the header and adapter, then AsyncHttpPost fetches a BookDetailsModel
 * and appends its data to mBookAndMeRecordsList, which the adapter displays, while a
 * LoadApplications callback records in isAdobeAvailable whether a reader app is present. Row taps
 * arrive through onItemClicked and are dispatched by title to other activities, to a browser
 * launch or to downloadZip. Downloads pass checkPermission and then run in DownloadFileFromURL,
 * which shares the pd dialog, the error string and the downloadTask field with the Cancel button,
 * the retry dialog and onCancelled. When a book file is present and the reader is available,
 * checkFileExist and openBookDialog offer to open it.
 */
package com.my.onlinevarsity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.BookDetailsAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.BookDetailsModel;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.AlertDialogFragment;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * BookDetailsActivity
 * <BR>
 * This class is for book details.
 */
public class BookDetailsActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "BookDetailsActivity";
    /**
     * Row titles matched exactly, case included, by the switch in onItemClicked; a row whose title
     * matches none of these does nothing when tapped.
     */
    public static final String AUDIO_COMPONENTS = "Audio Components";
    public static final String EEP_VIDEOS = "EEP Videos";
    public static final String SAMPLE_QUESTIONS = "Sample Questions";
    public static final String ASK_TO_LEARN = "Ask to Learn";
    public static final String SHOW_ME_HOW = "Show me how";
    public static final String PRACTICE_WITH_ME = "Practice with Me";
    public static final String TOPIC_LEVEL_ASSESSMENT = "Topic Level Assessment";
    public static final String ADDITIONAL_READING_MATERIAL = "Additional Reading Material";
    public static final String FEEDBACK = "Feedback";
    public static final String DOWNLOAD_CODE = "Download Code";
    public static final String FREQUENTLY_ASKED_QUESTIONS = "Frequently Asked Questions";
    public static final String GLOSSARY = "Glossary";
    public static final String SCENARIO_BASED_ASSIGNMENT = "Scenario Based Assignment";

    /**
     * Download kinds given to DownloadFileFromURL; the kind picks the target path and the success
     * message, and onCancelled uses it again to rebuild the path of the file to delete.
     */
    public final int DOWNLOAD_BOOK = 1;
    public final int DOWNLOAD_ZIP = 2;
    /**
     * Request code checked in onRequestPermissionsResult; only this code together with a granted
     * first result counts as success.
     */
    private final int RC_HANDLE_STORAGE_PERMISSION = 1;
    /**
     * The book received in the intent; its title names the .acsm file under OV, url_path is the
     * book download, and nId is sent as book_id.
     */
    private EbooksRecords mEbooksRecords;
    private SimpleDraweeView mIVBookCover;
    private CustomTextView mTvBookName;
    private CustomButton mIvDownloadBook;
    private ListView mLvBookComponent;
    private Toolbar mToolbar;
    private BookDetailsAdapter mBookDetailsAdapter;

    private ProgressDialog mProgressDialog;
    private MyFunctions mf;
    /**
     * Most recently started download; null until the first one, and replaced by every new download
     * or retry so that Cancel and onCancelled always act on the latest task.
     */
    private DownloadFileFromURL downloadTask = null;
    /**
     * Empty means success. It is cleared in onPreExecute, set in doInBackground on any exception,
     * and read in onPostExecute to choose between the success message and the retry dialog.
     */
    private String error = "";
    /**
     * Final so the adapter built in initView keeps the same list instance; AsyncHttpPost appends
     * to it and then notifies the adapter.
     */
    private final List<BookDetailsModel> mBookAndMeRecordsList = new ArrayList<>();
    /**
     * onDestroy removes the pending runnable and nulls both fields, but only when both are set.
     */
    private Handler handlerToOpenBook = null;
    private Runnable runnableToOpenBook = null;
    /**
     * Stays false until the LoadApplications callback reports; a download finished or tapped
     * before then takes the branch that only shows a message.
     */
    private boolean isAdobeAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);
        // getSerializableExtra returns null when the extra is missing, and initView reads title
        // and img_path without a null check, so callers must always supply BookObject.
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        AppLog.d(TAG, "mEbooksRecords: " + new Gson().toJson(mEbooksRecords));
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, getString(R.string.app_name));
        // Order matters: initView creates mBookDetailsAdapter and prepareProgressDialog creates
        // mProgressDialog, and the request below uses both in onPreExecute and onPostExecute.
        initView();
        prepareProgressDialog();
        // Posting to the main thread's queue starts the request only after onCreate returns; the
        // URL comes from a string resource.
        new Handler().post(() -> new AsyncHttpPost()
                .execute(getResources().getString(R.string.book_details_url)));

        // Only isAdobeDigitalEditions is used; the found-apps list is ignored.
        new LoadApplications(this, new LoadApplications.LoadApplicationsListener() {
            @Override
            public void onListApplication(ArrayList<ApplicationListModel> foundApps) {
            }

            @Override
            public void isAdobeDigitalEditions(boolean isAvailable) {
                AppLog.d(TAG, "isAdobeDigitalEditions() called with: isAdobeAvailable = [" + isAvailable + "]");
                isAdobeAvailable = isAvailable;
            }
        }).execute();
    }

    /**
     * onOptionsItemSelected method is used to handle home icon.
     *
     * @param item is MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply finishes this
        // activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * initView method is used to initialize UI elements
     */
    public void initView() {
        AppLog.d(TAG, "initView() called");
        // Supplies the connectivity check and the uid and token headers used by the request and
        // downloads.
        mf = new MyFunctions(this);
        mLvBookComponent = findViewById(R.id.lvBookComponents);
        // Inflating with the list as parent but attachToRoot false gives the header the list's
        // layout params; added as a header view, it scrolls as the first list item.
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.ebooks_details_header, mLvBookComponent, false);
        mLvBookComponent.addHeaderView(viewGroup);

        mTvBookName = viewGroup.findViewById(R.id.tvBookName);
        mTvBookName.setText(mEbooksRecords.title);

        mIVBookCover = viewGroup.findViewById(R.id.iEBook_ivBookCover);
        mIVBookCover.setImageURI(mEbooksRecords.img_path);
        mIvDownloadBook = viewGroup.findViewById(R.id.ivDownloadBook);
        // The adapter gets this activity, which implements OnClickListener, together with the
        // shared row list and the book.
        mBookDetailsAdapter = new BookDetailsAdapter(this, mBookAndMeRecordsList, mEbooksRecords);
        mLvBookComponent.setAdapter(mBookDetailsAdapter);

        AppLog.d(TAG, "url_path: " + mEbooksRecords.url_path);
        // Asking the parent not to intercept lets the list scroll its own content when it sits
        // inside another scrolling view; returning false keeps normal list handling.
        mLvBookComponent.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        mIvDownloadBook.setOnClickListener(view -> {
            // checkPermission returns false while a request is pending, and a later grant does not
            // resume the download, so the user has to tap again.
            if (checkPermission()) {
                downloadEBook();
            }
        });

        // Set Download button to visible, if book url is available.
        if (mEbooksRecords != null && mEbooksRecords.url_path != null
                && mEbooksRecords.url_path.length() != 0
                && !mEbooksRecords.url_path.equalsIgnoreCase("null")) {
            mIvDownloadBook.setVisibility(View.VISIBLE);
            AppLog.d(TAG, "initView: DownloadBook VISIBLE");
        } else {
            // INVISIBLE keeps the button's space in the header. The test treats null, an empty
            // string and the text "null" in any case as no URL, the same test downloadEBook
            // repeats.
            mIvDownloadBook.setVisibility(View.INVISIBLE);
            AppLog.d(TAG, "initView: DownloadBook INVISIBLE");
        }
    }

    /**
     * Returns true only when the download may proceed now. From API 33 it returns true without
     * checking; below API 23 permissions come with installation, so only API 23 to 32 can request
     * and return false.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (rc != PackageManager.PERMISSION_GRANTED) { // Android 6.0 and above
                requestStoragePermission();
                return false;
            }
        }
        AppLog.d(TAG, "checkPermission: Storage permission is allowed");
        return true;
    }

    /**
     * When the system says no rationale is needed, the request goes out at once; otherwise a
     * non-cancelable dialog is shown first and its Ok button makes the same request. Either way
     * the answer comes back in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        AppLog.i(TAG, "Storage permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);
        builder.setTitle("Permission").setMessage(getString(R.string.permission_phone_rationale)).setPositiveButton("Ok", (dialog, which) -> requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION)).setCancelable(false).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted; that, a denial or any other
        // request code all fall through to the error dialog. A grant only logs.
        if (requestCode == RC_HANDLE_STORAGE_PERMISSION
                && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppLog.d(TAG, "Storage permission granted");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);
        builder.setTitle("Permission Error").setMessage("You have to allow permissions from settings to work with this app.").setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).setCancelable(false).create().show();
    }

    /**
     * downloadEBook method is used to download ebook.
     */
    public void downloadEBook() {
        // The target is OV/<title>.acsm under the app's documents directory, for example
        // .../Documents/OV/Physics.acsm for title Physics. If it already exists nothing is
        // downloaded; otherwise url_path is fetched as DOWNLOAD_BOOK.
        AppLog.d(TAG, "downloadEBook() called");
        // Check internet connection
        if (!mf.isConnectingToInternet()) {
            Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
        } else {
            // Create OV Folder If not exist.
            File f3 = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/");
            if (!f3.exists()) {
                AppLog.d(TAG, "!f3.exists()");
                boolean isMkDir = f3.mkdirs();
                AppLog.d(TAG, "isMkDir: " + isMkDir);
            }

            AppLog.d(TAG, "book title: " + mEbooksRecords.title);
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + mEbooksRecords.title + ".acsm");
            AppLog.d(TAG, "file: " + file.getAbsolutePath());
            if (file.exists()) {
                AppLog.d(TAG, "isAdobeAvailable: " + isAdobeAvailable);
                if (isAdobeAvailable) {
                    // checkFileExist shows the open dialog itself when the file is found, so the
                    // toast here covers only a false result.
                    boolean isFileExist = checkFileExist(mEbooksRecords.title + ".acsm", true);
                    if (!isFileExist) {
                        Toast.makeText(BookDetailsActivity.this, "Please go to OV Folder in SD Card to open this eBook.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(BookDetailsActivity.this, "Please go to OV Folder in SD Card to open this eBook.", Toast.LENGTH_LONG).show();
                }
            } else {
                if (mEbooksRecords != null && mEbooksRecords.url_path != null
                        && mEbooksRecords.url_path.length() != 0
                        && !mEbooksRecords.url_path.equalsIgnoreCase("null")) {
                    AppLog.d(TAG, "mEbooksRecords.url_path: " + mEbooksRecords.url_path);
                    // Kept in downloadTask so the Cancel button on pd and onCancelled can reach
                    // this task.
                    downloadTask = new DownloadFileFromURL(DOWNLOAD_BOOK);
                    downloadTask.execute(mEbooksRecords.url_path);
                } else {
                    Toast.makeText(BookDetailsActivity.this, "This eBook is not available to download. Please contact Onlinevarsity Support.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * onCreateOptionsMenu method is overridden to inflate menu.
     *
     * @param menu is Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * prepareProgressDialog method is used to prepare Progress dialog
     */
    public void prepareProgressDialog() {
        AppLog.d(TAG, "prepareProgressDialog() called");
        // Indeterminate, non-cancelable dialog covering the book details request.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait while loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

        // Horizontal bar for downloads; its max of 100 matches the percentage doInBackground
        // publishes through onProgressUpdate.
        pd = new ProgressDialog(this);
        pd.setMessage("Downloading file. Please wait...");
        pd.setIndeterminate(false);
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        // cancel(true) stops the running download at its next read. AsyncTask then calls
        // onCancelled instead of onPostExecute, so this handler has to dismiss pd itself. It
        // cancels whichever task downloadTask refers to, which is the most recently started
        // download.
        pd.setButton("Cancel", (dialog, which) -> {
            downloadTask.cancel(true);
            pd.dismiss();
            Toast.makeText(BookDetailsActivity.this, "File downloading is cancelled.", Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onItemClicked(int aPosition, Object aObject, View aView) {
        AppLog.d(TAG, "onItemClicked() called with: aPosition = [" + aPosition + "], aObject = [" + aObject + "], aView = [" + aView + "]");
        // Objects of any other type are ignored. Five titles open the viewer with BaseURL joined
        // to getDetails, for example BaseURL plus files/glossary.pdf, while other titles open
        // their own activity, the browser or a zip download.
        if (aObject instanceof BookDetailsModel) {
            BookDetailsModel bookAndMeModel = (BookDetailsModel) aObject;
            AppLog.d(TAG, "onItemClicked() getTitle: " + bookAndMeModel.getTitle());
            // A null title matches no case, as its row shows the layout's default.
            switch (String.valueOf(bookAndMeModel.getTitle())) {
                case AUDIO_COMPONENTS:
                    AppLog.d(TAG, "AUDIO_COMPONENTS AudioComponentListActivity");
                    Intent i = new Intent(this, AudioComponentListActivity.class);
                    i.putExtra("BookObject", mEbooksRecords);
                    startActivity(i);
                    break;
                case EEP_VIDEOS:
                    AppLog.d(TAG, "EEP_VIDEOS PDFWebViewActivity");
                    // A failure to start the video list is caught and printed, so the tap does
                    // nothing instead of crashing the activity.
                    try {
                        Intent intent = new Intent(BookDetailsActivity.this, EEPVideoListActivity.class);
                        intent.putExtra("BookObject", mEbooksRecords);
                        startActivity(intent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                case FREQUENTLY_ASKED_QUESTIONS:
                case SAMPLE_QUESTIONS:
                case SCENARIO_BASED_ASSIGNMENT:
                case ADDITIONAL_READING_MATERIAL:
                case GLOSSARY:
                    AppLog.d(TAG, "SAMPLE_QUESTIONS PDFWebViewActivity");
                    Intent intent = new Intent(this, PDFWebViewActivity.class);
                    // The details value is a path relative to BaseURL here; the row title becomes
                    // the viewer's toolbar title.
                    intent.putExtra("PDF_URL", getString(R.string.BaseURL) + bookAndMeModel.getDetails());
                    intent.putExtra("ACTIONBAR_TITLE", bookAndMeModel.getTitle());
                    startActivity(intent);
                    break;
                case TOPIC_LEVEL_ASSESSMENT:
                    AppLog.d(TAG, "TOPIC_LEVEL_ASSESSMENT PDFWebViewActivity");
                    Intent intent1 = new Intent(this, PDFWebViewActivity.class);
                    // Unlike the grouped case above, details is passed as it stands without
                    // BaseURL, so the server must send a complete URL for this row.
                    intent1.putExtra("PDF_URL", bookAndMeModel.getDetails());
                    intent1.putExtra("ACTIONBAR_TITLE", bookAndMeModel.getTitle());
                    startActivity(intent1);
                    break;
                case ASK_TO_LEARN:
                    AppLog.d(TAG, "ASK_TO_LEARN AskToLearnActivity");
                    Intent i2 = new Intent(this, AskToLearnActivity.class);
                    i2.putExtra("BookObject", mEbooksRecords);
                    startActivity(i2);
                    break;
                case SHOW_ME_HOW:
                case PRACTICE_WITH_ME:
                    AppLog.d(TAG, "SHOW_ME_HOW openSwf");
                    // Both titles pass details to openSwf unchanged.
                    openSwf(bookAndMeModel.getDetails());
                    break;
                case FEEDBACK:
                    AppLog.d(TAG, "FEEDBACK FeedbackActivity");
                    Intent i3 = new Intent(this, FeedbackActivity.class);
                    i3.putExtra("BookObject", mEbooksRecords);
                    startActivity(i3);
                    break;
                case DOWNLOAD_CODE:
                    AppLog.d(TAG, "DOWNLOAD_CODE downloadZip");
                    // A denied or pending permission drops this tap; the zip URL is BaseURL joined
                    // to details.
                    if (checkPermission())
                        downloadZip(getString(R.string.BaseURL) + bookAndMeModel.getDetails());
                    break;
            }
        }
    }

    /**
     * Takes the launch intent of one browser package and turns it into ACTION_VIEW on aURL so that
     * app opens the link. When the package is not installed the launch intent is null, and a
     * dialog offers to open the package's store page instead.
     */
    public void openSwf(String aURL) {
        AppLog.d(TAG, "openSwf() called with: aURL = [" + aURL + "]");

        Intent launchBrowser = getPackageManager().getLaunchIntentForPackage("com.cloudmosa.puffinFree");

        if (launchBrowser != null) {
            launchBrowser.setAction(Intent.ACTION_VIEW);
            launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchBrowser.setData(Uri.parse(aURL));
            startActivity(launchBrowser);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("Please download Puffin browser to view videos.");
            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton("Download", (dialog, which) -> {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cloudmosa.puffinFree"));
                startActivity(intent);
            });

            builder.create().show();
        }
    }

    public void downloadZip(String aURL) {
        AppLog.d(TAG, "downloadZip() called with: aURL = [" + aURL + "]");
        // Check internet connection
        if (!mf.isConnectingToInternet()) {
            Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
        } else {
            // Called with the same URL and no content disposition or MIME type, guessFileName
            // gives the same name here and in DownloadFileFromURL, so both agree on the path; for
            // .../code/lab1.zip the file is OV/zip/lab1.zip.
            String zipFileName = URLUtil.guessFileName(aURL, null, null);

            // Create OV/zip Folder If not exist.
            File zipFileFolder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + "zip");
            if (!zipFileFolder.exists()) {
                zipFileFolder.mkdirs();
            }

            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + "zip" + "/" + zipFileName);
            // An existing file counts as already downloaded, so only a toast is shown and nothing
            // is fetched.
            if (file.exists()) {
                Toast.makeText(BookDetailsActivity.this, "Zip saved in OV/zip Folder.", Toast.LENGTH_LONG).show();
            } else {
                // An empty URL stops here with a support message instead of starting a task.
                if (aURL != null && aURL.length() != 0) {
                    downloadTask = new DownloadFileFromURL(DOWNLOAD_ZIP);
                    downloadTask.execute(aURL);
                } else {
                    Toast.makeText(BookDetailsActivity.this, "This zip is not available to download. Please contact Onlinevarsity Support.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * checkFileExist method is used to check file exist or not.
     *
     * @param fileName     is String
     * @param isDownloaded is boolean
     * @return true if the file exists in the OV folder
     */
    private boolean checkFileExist(String fileName, boolean isDownloaded) {
        // The listing of the documents directory is only logged; the real test is for OV/fileName.
        // When the file exists openBookDialog is shown before returning, so true means the dialog
        // is already up; isDownloaded only selects its wording.
        AppLog.d(TAG, "checkFileExist() called with: fileName = [" + fileName + "], isDownloaded = [" + isDownloaded + "]");
        String path = Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).toString();
        File directory = new File(path);
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            AppLog.d(TAG, "getName        : " + files[i].getName());
            AppLog.d(TAG, "getAbsolutePath: " + files[i].getAbsolutePath());
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        AppLog.d(TAG, "dir: " + Objects.requireNonNull(dir).getAbsoluteFile());
        // File(parent, child) resolves the leading slash against dir, giving
        // .../Documents/OV/<fileName>.
        File yourFile = new File(dir, "/OV/" + fileName);
        AppLog.d(TAG, "yourFile: " + yourFile.getAbsoluteFile());
        if (yourFile.exists()) {
            AppLog.d(TAG, "File exist");
            openBookDialog(yourFile, isDownloaded, fileName);
        } else {
            AppLog.d(TAG, "File not exist");
        }
        AppLog.d(TAG, "checkFileExist() returned: " + yourFile.exists());
        return yourFile.exists();
    }

    /**
     * openAdobAppWithDownloadedFile method is used to open Adob App With Downloaded File.
     *
     * @param fileName is File
     */
    private void openAdobAppWithDownloadedFile(File fileName) {
        AppLog.d(TAG, "openAdobAppWithDownloadedFile() called with: fileName = [" + fileName + "]");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.adobe.digitaleditions");
        if (launchIntent != null) {
            launchIntent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// force it to be read-only on receiving end
                Uri contentUri = FileProvider.getUriForFile(
                        BookDetailsActivity.this,
                        "com.my.onlinevarsity.fileProvider",
                        new File(String.valueOf(fileName)));
                AppLog.d(TAG, "contentUri: " + contentUri.toString());
                launchIntent.setDataAndType(contentUri, "application/vnd.adobe.adept+xml");
            } else {
                launchIntent.setDataAndType(Uri.fromFile(new File(String.valueOf(fileName))), "application/vnd.adobe.adept+xml");
            }
            startActivity(launchIntent);
        } else {
            AppLog.d(TAG, "launchIntent is null to lanuch the book");
        }
    }

    /**
     * showDialog1 method is used to show alert message when some error occurred.
     *
     * @param aTitle       is String
     * @param aMessage     is String
     * @param aURL         is String
     * @param aIsComesFrom is int
     */
    private void showDialog1(String aTitle, String aMessage, final String aURL, final int aIsComesFrom) {
        // Cancel only closes the dialog. Retry builds a new task, since an AsyncTask instance can
        // execute only once and a second execute throws.
        AppLog.d(TAG, "showDialog1() called with: title = [" + aTitle + "], message = [" + aMessage + "], aURL = [" + aURL + "], aIsComesFrom = [" + aIsComesFrom + "]");

        AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A retry starts a new task with the same URL and kind and replaces downloadTask,
                // so Cancel acts on the retry.
                downloadTask = new DownloadFileFromURL(aIsComesFrom);
                downloadTask.execute(aURL);
            }
        });

        builder.create().show();
    }

    /**
     * onDestroy method is called when Activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps it from running after the activity is gone.
        if (handlerToOpenBook != null && runnableToOpenBook != null) {
            handlerToOpenBook.removeCallbacks(runnableToOpenBook);
            runnableToOpenBook = null;
            handlerToOpenBook = null;
        }
        super.onDestroy();
    }

    /**
     * Download progress dialog created in prepareProgressDialog; each download task shows, updates
     * and dismisses this one instance, and its Cancel button acts on downloadTask.
     */
    private ProgressDialog pd;

    /**
     * AsyncHttpPost class is a subclass of AsyncTask, This class is used to
     * call the book details api.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, BookDetailsModel> {

        public AsyncHttpPost() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "1onPreExecute() called");
            // Runs on the main thread before the request; onPostExecute dismisses it only if it is
            // still showing.
            mProgressDialog.show();
        }

        /**
         * In doInBackground method, it establish connection to website and retrieve
         * response from website.
         */
        @Override
        protected BookDetailsModel doInBackground(String... params) {
            AppLog.d(TAG, "1doInBackground() called with: params = [" + params + "]");
            try {
                // System.setProperty changes a process-wide property, so it stays set for later
                // connections anywhere in the app.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpclient = new DefaultHttpClient();

                AppLog.d(TAG, "URL: " + params[0]);
                AppLog.d(TAG, "uid: " + mf.getUserId());

                HttpPost httppost = new HttpPost(params[0]);
                // The user id and token go as headers and the book id as a URL-encoded form body,
                // for example book_id=42.
                httppost.setHeader("uid", mf.getUserId());
                httppost.setHeader("usertoken", mf.getUserToken());

                AppLog.d(TAG, "Request URL" + params[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));

                AppLog.d(TAG, "params book_id :" + mEbooksRecords.nId);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);

                // This variable return JSON data
                StringBuffer buffer = new StringBuffer();
                BufferedReader buffer_reader = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                String inputLine;
                // readLine drops line breaks, so a multi-line response is joined into one string,
                // which parses as the same JSON.
                while ((inputLine = buffer_reader.readLine()) != null) {
                    buffer.append(inputLine);
                }
                buffer_reader.close();
                String result = buffer.toString();

                AppLog.d(TAG, "result: " + result);
                Gson gson = new Gson();
                // Any exception, whether from the network, the stream or JSON parsing, ends in
                // null. An empty body also parses to null, and null leaves the list unchanged and
                // tells the user.
                return gson.fromJson(result, BookDetailsModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(BookDetailsModel bookAndMeModel) {
            AppLog.d(TAG, "1onPostExecute() called with: result = [" + bookAndMeModel + "]");
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (bookAndMeModel != null) {
                // Rows are appended, not replaced, and only for code 200; a non-null model with
                // another code leaves the list unchanged and shows no message.
                if (bookAndMeModel.getCode() == 200) {
                    mBookAndMeRecordsList.addAll(bookAndMeModel.getData());
                    mBookDetailsAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(BookDetailsActivity.this, "Book details could not be loaded. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * openBookDialog method is used to show confirmation alert box for opening the book.
     *
     * @param yourFile     is File
     * @param isDownloaded is boolean
     * @param fileName     is String
     */
    private void openBookDialog(final File yourFile, boolean isDownloaded, final String fileName) {
        // Wording depends on isDownloaded: true, from downloadEBook with the file already present,
        // only asks to open; false, after a fresh download, also reports success. Showing is
        // skipped while the activity is finishing.
        AppLog.d(TAG, "openBookDialog() called with: yourFile = [" + yourFile + "], isDownloaded = [" + isDownloaded + "], fileName = [" + fileName + "]");
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        if (isDownloaded) {
            bundle.putString("MESSAGE", "Would you like to open " + fileName + " ?");
        } else {
            bundle.putString("MESSAGE", "Book " + fileName + " Downloaded successfully.\nWould you like to open " + fileName + " ?");
        }
        bundle.putString("TITLE", "Onlinevarsity");
        bundle.putString("POSITIVE_TEXT", "Open Book");
        bundle.putString("NEGATIVE_TEXT", "No");
        alertDialogFragment.setArguments(bundle);
        if (!isFinishing()) {
            alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
        }

        // show() commits a fragment transaction that runs later, so attaching the listener right
        // after it still precedes any button press.
        alertDialogFragment.setOnButtonClickListener((aDialogIdentifier, aClickedButton, data) -> {
            AppLog.d(TAG, "onDialogClick() called with: aDialogIdentifier = [" + aDialogIdentifier + "], aClickedButton = [" + aClickedButton + "], data = [" + data + "]");
            // Positive closes the dialog and hands the file to openAdobAppWithDownloadedFile;
            // negative only closes; any other value is ignored.
            switch (aClickedButton) {
                case AlertDialogFragment.POSITIVE:
                    alertDialogFragment.dismiss();

                    Toast.makeText(BookDetailsActivity.this, "Please wait we are opening " + fileName + " book in Adobe digital Editions App", Toast.LENGTH_LONG).show();
                    openAdobAppWithDownloadedFile(yourFile);
                    break;
                case AlertDialogFragment.NEGATIVE:
                    alertDialogFragment.dismiss();
                    break;
            }
        });
    }

    /**
     * DownloadFileFromURL class is a subclass of AsyncTask, This class is used to
     * Download the ebook.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground from the first argument, then read on the main thread by
         * onPostExecute, the retry dialog and onCancelled.
         */
        String mDownloadUrl;
        /**
         * DOWNLOAD_BOOK or DOWNLOAD_ZIP; any value other than DOWNLOAD_BOOK takes the zip path in
         * doInBackground and onPostExecute.
         */
        int mIsComesFrom;

        public DownloadFileFromURL(int aIsComeFrom) {
            mIsComesFrom = aIsComeFrom;
            AppLog.d(TAG, "2DownloadFileFromURL() called with: aIsComeFrom = [" + aIsComeFrom + "]");
        }

        /**
         * onPreExecute method is called before doInBackground method starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "2onPreExecute() called");
            pd.show();
            // Clearing error on the main thread before the work starts keeps an earlier failure
            // from marking this download as failed.
            error = "";
        }

        /**
         * In doInBackground method, it establish connection to website and retrieve
         * response from website and save it to sdcard.
         */
        @Override
        protected String doInBackground(String... f_url) {
            AppLog.d(TAG, "2doInBackground() called with: f_url = [" + f_url + "]");
            int count;
            InputStream input = null;
            OutputStream output = null;
            File f2 = null;

            try {
                mDownloadUrl = f_url[0];
                AppLog.d(TAG, "mDownloadUrl: " + mDownloadUrl);
                System.setProperty("http.keepAlive", "false");
                URL url = new URL(mDownloadUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                // getting file length, used to show a 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer, from the connection opened above
                input = new BufferedInputStream(connection.getInputStream(), 8192);

                // Same path rules as downloadEBook and downloadZip, which created the OV or OV/zip
                // folder before starting this task.
                if (DOWNLOAD_BOOK == mIsComesFrom) {
                    f2 = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + mEbooksRecords.title + ".acsm");
                } else {
                    String zipFileName = URLUtil.guessFileName(mDownloadUrl, null, null);
                    f2 = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + "zip" + "/" + zipFileName);
                }

                // Output stream to write file
                output = new FileOutputStream(f2);

                // Each read returns at most 1024 bytes from the 8192-byte buffered stream, and
                // each read publishes one progress update.
                byte data[] = new byte[1024];

                long total = 0;

                // Progress is total * 100 / lenghtOfFile, for example 4096 of 16384 bytes gives
                // 25. total is a long because in int arithmetic total * 100 would overflow past
                // about 21,474,836 bytes.
                // A cancelled download stops here; onCancelled then deletes the part.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception text becomes the message of the retry dialog, and a non-empty
                // error also triggers the delete below.
                error = e.toString();
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception e) {
                    // A failure while closing also marks the download as failed, even when every
                    // byte was read.
                    error = e.toString();
                }
            }
            // A failed download leaves no part behind, which downloadEBook and downloadZip would
            // take for the whole file.
            if (error.length() != 0 && f2 != null) f2.delete();
            // The result is unused; onPostExecute decides from error and mIsComesFrom.
            return null;
        }

        /**
         * Updates the progress dialog with the download percentage.
         **/
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            AppLog.d(TAG, "2onPostExecute() called with: file_url = [" + file_url + "]");
            // pd is dismissed first; an empty error leads to the success path, and anything else
            // opens showDialog1 with the same URL and kind for a retry.
            pd.dismiss();
            if (error.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailsActivity.this);
                builder.setTitle("Message");
                if (DOWNLOAD_BOOK == mIsComesFrom) {
                    builder.setMessage(mEbooksRecords.title + ".acsm eBook file was downloaded to OV Folder. Please go to OV Folder to open the eBook.");
                } else {
                    builder.setMessage(URLUtil.guessFileName(mDownloadUrl, null, null) + " file was downloaded to OV/zip Folder.");
                }

                String fileName;
                if (DOWNLOAD_BOOK == mIsComesFrom) {
                    fileName = mEbooksRecords.title + ".acsm";
                } else {
                    fileName = URLUtil.guessFileName(mDownloadUrl, null, null);
                }
                AppLog.d(TAG, "fileName: " + fileName);
                AppLog.d(TAG, "isAdobeAvailable: " + isAdobeAvailable);
                // With the reader available, checkFileExist looks for OV/<fileName>; a book saved
                // there opens the open dialog instead of this message, while a zip lives in
                // OV/zip, so the lookup normally fails and the message is shown.
                if (isAdobeAvailable) {
                    boolean isFileExist = checkFileExist(fileName, false);
                    if (!isFileExist) {
                        builder.create().show();
                    }
                } else {
                    builder.create().show();
                }
            } else
                showDialog1("Error Message", error, mDownloadUrl, mIsComesFrom);
        }

        /**
         * Deletes the partially downloaded file when the download is cancelled.
         */
        @Override
        protected void onCancelled() {
            // Runs on the main thread in place of onPostExecute once doInBackground returns after
            // cancel(true). doInBackground deletes only when error is set, and a clean cancel
            // leaves error empty, so this method does the cleanup.
            super.onCancelled();
            File file = null;
            // The path is rebuilt from downloadTask, the task the Cancel button cancelled, with
            // the same rules used when the file was created. Deleting the partial file matters
            // because downloadEBook and downloadZip skip the download whenever the target file
            // exists, so a truncated file would otherwise never be fetched again.
            if (DOWNLOAD_BOOK == downloadTask.mIsComesFrom) {
                file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + mEbooksRecords.title + ".acsm");
            } else if (DOWNLOAD_ZIP == downloadTask.mIsComesFrom) {
                file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/OV/" + "zip" + "/" + URLUtil.guessFileName(downloadTask.mDownloadUrl, null, null));
            }
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
