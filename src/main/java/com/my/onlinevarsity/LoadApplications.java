/*
 * Checks in the background whether the package named in adobPackage is installed, and reports the
 * answer to a listener on the main thread. doInBackground asks the PackageManager for that
 * package. onPostExecute then calls both listener methods in a fixed order, unless the task was
 * cancelled or no listener was given.
 */
package com.my.onlinevarsity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.my.onlinevarsity.Utility.AppLog;

import java.util.ArrayList;

public class LoadApplications extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "LoadApplications";

    private Context mContext;
    private LoadApplicationsListener mLoadApplicationsListener;

    /**
     * Public so callers can refer to the same package name this task checks.
     */
    public static final String adobPackage = "com.adobe.digitaleditions";

    public LoadApplications(Context mContext, LoadApplicationsListener mLoadApplicationsListener) {
        this.mContext = mContext;
        this.mLoadApplicationsListener = mLoadApplicationsListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppLog.d(TAG, "onPreExecute() called");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
        return isAdobAppInstalled(adobPackage);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        AppLog.d(TAG, "onPostExecute() called with: ");
        AppLog.d(TAG, "isCancelled: " + isCancelled());

        // A cancelled task calls neither listener method, so callers that cancel get no result.
        if (!isCancelled()) {
            if (mLoadApplicationsListener != null) {
                // No application list is built here, so onListApplication always gets null, and it
                // is called before the installed flag is delivered.
                mLoadApplicationsListener.onListApplication(null);
                mLoadApplicationsListener.isAdobeDigitalEditions(result);
            }
        } else {
            AppLog.d(TAG, "AsyncTask is cancelled");
        }
    }

    private boolean isAdobAppInstalled(String uri) {
        AppLog.d(TAG, "isAdobAppInstalled() called with: uri = [" + uri + "]");

        PackageManager pm = mContext.getPackageManager();
        try {
            // Only the exception matters: a package that is not found throws
            // NameNotFoundException, which maps to false, and the returned info is discarded.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            AppLog.d(TAG, "return true Adob installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppLog.d(TAG, "Adob not installed return false");
            return false;
        }
    }

    public interface LoadApplicationsListener {
        void onListApplication(ArrayList<ApplicationListModel> mListApplication);
        void isAdobeDigitalEditions(boolean isAvailable);
    }
}
